/*
 * Turns a parsed search-query tree into SQL builders over the items table and its JSON column.
 * Parser nodes are wrapped in QueryPart subclasses that are linked through children and parent.
 * build on a node first builds every child into the parts vector and then calls transformParts to
 * fold those parts into one value. Leaf nodes yield strings, field names or range terms. Atom
 * combines a field name and a value into an SQLBuilder, or wraps plain text as an FtsQuery. And,
 * Or and Not merge sibling full-text queries into one MATCH and join the remaining builders on
 * rowid, and Query at the root turns a lone FtsQuery into a builder. StringPart separately
 * rebuilds the query as text or as QueryComponent lists, which depends on the specialCaseFirstNot
 * flags that testSpecialNot sets.
 */
package com.renvira.mobile.queryparser

import com.renvira.mobile.misc.Helpers
import com.renvira.mobile.sqldb2.SQLBuilder
import com.renvira.mobile.sqldb2.SQLDBTable

import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Vector
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

import org.antlr.v4.runtime.ParserRuleContext

object rcQuery {
    /**
     * Thrown by TwoSided.build when the range has neither a usable bound nor two usable bounds;
     * build methods declare it so it can travel up through nested builds.
     */
    class QueryError( override var message: String ) : Exception()

    /**
     * Plain name/value carrier used as a part value; the subclass type, not the name string, is
     * what Atom and Not test for when they pick parts apart.
     */
    open class QueryTerm {
        var name = ""
        var value = ""
        protected var parent: QueryTerm? = null
        var childs: Vector<QueryTerm> = Vector()
        protected var currentPos = -1

        constructor( name: String, value: String ) {
            this.name = name
            this.value = value
        }
    }

    /**
     * One token of the structured form produced by StringPart.buildStruct. It is either an
     * operator (type "OPER" with a value), a term (type set to the part name with a field or
     * value), or a bare bracket carrying only prefix or postfix.
     */
    class QueryComponent {
        // Related to query part
        @JvmField var level = 0
        @JvmField var id = ""
        var name = ""
        @JvmField var field = ""
        @JvmField var type = ""
        @JvmField var hint = ""
        // Related to value
        @JvmField var value = ""
        @JvmField var value_left = ""
        @JvmField var value_right = ""
        @JvmField var value_operator = ""
        // Related to prefix/postfix
        @JvmField var prefix = ""
        @JvmField var postfix = ""
        @JvmField var ingroup = false

        /**
         * Copies every field one by one, so a field added to this class must also be added here
         * and in merge, or it will be lost.
         */
        fun clone(): QueryComponent {
            val s = QueryComponent()
            s.id = this.id
            s.name = this.name
            s.field = this.field
            s.level = this.level
            s.type = this.type
            s.hint = this.hint
            s.value = this.value
            s.value_left = this.value_left
            s.value_right = this.value_right
            s.value_operator = this.value_operator
            s.prefix = this.prefix
            s.postfix = this.postfix
            s.ingroup = this.ingroup
            return s
        }

        /**
         * Overlays inVal onto this component: each string field is taken from inVal only when it
         * is non-empty, so merging a component that carries only a hint keeps the existing value
         * and type.
         */
        fun merge( inVal: QueryComponent ) {
            this.id = if( inVal.id.length > 0 ) inVal.id else this.id
            this.name = if( inVal.name.length > 0 ) inVal.name else this.name
            this.field = if( inVal.field.length > 0 ) inVal.field else this.field
            // level and ingroup are always overwritten, even with 0 or false, unlike the string
            // fields around them.
            this.level = inVal.level
            this.type = if( inVal.type.length > 0 ) inVal.type else this.type
            this.hint = if( inVal.hint.length > 0 ) inVal.hint else this.hint
            this.value = if( inVal.value.length > 0 ) inVal.value else this.value
            this.value_left = if( inVal.value_left.length > 0 ) inVal.value_left else this.value_left
            this.value_right = if( inVal.value_right.length > 0 ) inVal.value_right else this.value_right
            this.value_operator = if( inVal.value_operator.length > 0 ) inVal.value_operator else this.value_operator
            this.prefix = if( inVal.prefix.length > 0 ) inVal.prefix else this.prefix
            this.postfix = if( inVal.postfix.length > 0 ) inVal.postfix else this.postfix
            this.ingroup = inVal.ingroup
        }
    }

    /**
     * Base node of the query tree. It holds the parser context it came from, its child nodes, and
     * the parts built from them; subclasses override build or transformParts to change what the
     * node yields.
     */
    open class QueryPart {
        var name = ""
        var parser: QueryStringBaseVisitor<QueryPart?>
        var ctx: ParserRuleContext
        var children: Vector<QueryPart> = Vector()
        /**
         * Results of the children's build calls in child order, with NullTerm results left out;
         * entries can be Strings, SQLBuilders, FtsQuery, FieldName or range terms, so readers test
         * types.
         */
        var parts: Vector<Any> = Vector()
        var extId = ""
        var extType = ""
        var patentId = ""
        /**
         * Fresh per-node lists; membership of a field name here decides whether array or exact
         * matching is used in fieldSqlBuilder, propertyFieldSqlBuilder and arrayFieldSqlBuilder.
         */
        var arrayField: Vector<String> = ArrayFieldNames()
        var exact: Vector<String> = ExactFieldNames()
        var parent: QueryPart? = null

        constructor(name: String, parser: QueryStringBaseVisitor<QueryPart?>, ctx: ParserRuleContext, parent: QueryPart?) {
            this.name = name
            this.parser = parser
            this.ctx = ctx
            this.parent = parent
        }

        var lookForSpecialCaseFirstNot = false
        /**
         * Set by testSpecialNot on the NOT node reached first; StringPart then wraps its output in
         * NOT ( … ), and Not negates its first operand.
         */
        var specialCaseFirstNot = false

        /**
         * Walks down the tree looking for a NOT node. With two or more children it skips a leading
         * leaf child and follows the second child; with one child it follows that child. For
         * children [leaf, NOT] the NOT is flagged, count rises by 1 and the walk stops; with no
         * children it returns false.
         */
        fun testSpecialNot( count: AtomicInteger ): Boolean {
            var first = -1
            if (children.size > 1 ) {
                first = if( children[0].children.size == 0 ) 1 else 0
            } else if (children.size > 0 ) {
                first = 0
            }
            if (first >= 0 ) {
                val t: QueryPart = children[first]
                if( t.name == "NOT" ) {
                    count.addAndGet( 1 )
                    t.specialCaseFirstNot = true
                    return true
                } else {
                    return t.testSpecialNot( count )
                }
            }
            return false
        }

        @Throws(QueryError::class)
        open fun build(db: SQLDBTable?): Any {
            buildParts( db )
            return transformParts( db )
        }

        open fun transformParts( db: SQLDBTable? ): Any {
            // Default fold: the first built part passes through unchanged, and an empty node
            // yields an empty string.
            return if (parts.size == 0) "" else parts[0]
        }

        @Throws(QueryError::class)
        fun buildParts( db: SQLDBTable? ) {
            // Children are built depth-first in order; a Noop child, or any child yielding
            // NullTerm, leaves no entry, so part indices do not line up with child indices.
            for (t in children) {
                val s = t.build( db )
                if ( s !is NullTerm ) {
                    parts.add( s )
                }
            }
        }

        open fun buildStruct( resArr: Vector<Any?>, hint: StringBuilder ) { return }
        open fun buildString( str: StringBuilder, appendSep: Boolean, replaceGreek: Boolean ) { return }

        /**
         * Wraps one term in FTS5 phrase syntax. For example, cell biology becomes "cell biology"*,
         * protein* becomes "protein"*, and title:"x" becomes "title:x".
         */
        fun  asFtsSyntax( query: String ): String {
            val regex = Regex("\"")
            // Text with spaces and no field-quote marker is taken whole as a prefix phrase; its
            // inner quotes are kept as they are.
            if( !query.contains(":\"") && query.contains( " ") ) {
                return "\"" + query + "\"*"
            }

            var fquery = query
            // All double quotes are removed so that the only quotes left are the wrapping ones
            // added below.
            fquery = regex.replace( fquery, "" )

            if( fquery.endsWith( "*" ) ) {
                fquery = fquery.substring( 0, fquery.length - 1 )
                return "\"" +fquery+ "\"*"
            }
            else {
                return "\"" +fquery+ "\""
            }
        }

        /**
         * Joins the phrase-wrapped terms with op, so ["a", "b*"] with " AND " gives "a" AND "b"*;
         * an empty list gives an empty string.
         */
        fun finalQ( queries: Vector<String>, op: String ): String {
            var query = ""
            for( i in queries.indices ) {
                val t = queries[i]
                query += asFtsSyntax( t )
                if( i < queries.size - 1) { query += op }
            }
            if( query.isEmpty() ) { return "" }
            return "" + query
        }

        /**
         * Unions every SQLBuilder in builders into one rowid select and ignores entries of other
         * types. Each builder becomes a subquery aliased or_<partid>_<n>, where n counts only
         * builders, so aliases stay unique within one call.
         */
        fun orBuilder( db: SQLDBTable?, builders: Vector<Any>, partid: String ): SQLBuilder {
            var builder: SQLBuilder? = null
            var i = 0
            for( ar in builders ) {
                when (ar) {
                    is SQLBuilder -> {
                        if( builder == null ) {
                            builder = SQLBuilder( "items" ).select( "rowid" ).from(ar.asTerm("or_" + partid + "_" + i))
                        } else {
                            builder.union( SQLBuilder( "items" ).select( "rowid" ).from(ar.asTerm("or_" + partid + "_" + i)) )
                        }
                        i++
                    }
                }
            }
            if( builder != null ) {
                return builder
            }
            // With no SQLBuilder among the inputs, an empty SQLBuilder is returned instead of
            // null.
            return SQLBuilder( "" )
        }

        /**
         * Intersects builders by inner-joining each one to items on rowid. For partid "3" this
         * selects i3.rowid from items as i3 and joins and_3_0, and_3_1, … with and_3_n.rowid =
         * i3.rowid, so only rows present in every subquery survive.
         */
        fun andBuilder( db: SQLDBTable, builders: Vector<Any>, partid: String ): SQLBuilder {
            val selectStr = "i" + partid + ".rowid"
            val builder = db.builder().select(selectStr).from("items as i" + partid)

            var i = 0
            for( ar in builders ) {
                when (ar) {
                    is SQLBuilder -> {
                        builder.innerJoin( ar.asTerm("and_" + partid + "_" + i), "and_" + partid + "_" + i.toString() + ".rowid", " = ", "i" + partid + ".rowid" )
                        i++
                    }
                }
            }

            return builder
        }

        /**
         * Every character above U+FFFF is stored as a surrogate pair, so the high-surrogate test
         * already catches those; the BMP ranges cover symbols, dingbats and variation selectors.
         */
        fun stringContainsEmoji(text: String): Boolean {
            var i = 0
            while (i < text.length) {
                val ch = text[i]
                when {
                    // Any high surrogate (characters above U+FFFF)
                    Character.isHighSurrogate(ch) -> return true
                    // Check common emoji ranges
                    ch.code in 0x1F600..0x1F64F -> return true  // Emoticons
                    ch.code in 0x1F300..0x1F5FF -> return true  // Miscellaneous symbols
                    ch.code in 0x1F680..0x1F6FF -> return true  // Transport and map symbols
                    ch.code in 0x2600..0x26FF -> return true    // Miscellaneous symbols
                    ch.code in 0x2700..0x27BF -> return true    // Dingbats
                    ch.code in 0xFE00..0xFE0F -> return true    // Variation selectors
                    ch.code in 0x1F900..0x1F9FF -> return true  // Supplemental symbols
                    ch.code in 0x1F1E0..0x1F1FF -> return true  // Regional indicators
                }
                i++
            }
            return false
        }

        /**
         * True as soon as any query term contains an emoji; this alone decides whether
         * multiQueryFtsSqlBuilder uses the full-text index.
         */
        fun containsEmoji(items: Vector<String>): Boolean {
            for (i in items.indices) {
                val item = items.elementAt(i)
                if (stringContainsEmoji(item)) {
                    return true
                }
            }
            return false
        }
        
        /**
         * Builds one search for several terms joined by op. Without emoji the terms become a
         * single MATCH expression from finalQ; with emoji each term becomes its own LIKE subquery,
         * and those are combined by orBuilder or andBuilder.
         */
        fun multiQueryFtsSqlBuilder( db: SQLDBTable, queries: Vector<String>, op: String ): SQLBuilder {
            if (!containsEmoji(queries)) {
                val query = finalQ( queries, op )
                // The MATCH runs on ftsItems and is joined back to items by rowid; rows without a
                // matching item are dropped, and results are ranked with the bm25 function.
                return db.builder()
                    .select("items.rowid")
                    .leftJoin("items", "items.rowid", "ftsItems.rowid")
                    .whereRaw("ftsItems MATCH ", query)
                    .whereRaw("items.rowid IS NOT NULL")
                    .orderByRaw("bm25(ftsItems, 1.2, 1.1)")
            } else {
                // the full-text index is not used for emoji, match the article json instead
                val builders = Vector<Any>()

                for( i in queries.indices ) {
                    val builder = db.builder()
                    builder.select("items.rowid")
                    // json_each yields one row per value under $.article, so a term matches when
                    // any article value contains it.
                    builder.from("items, json_each(items.json, '\$.article')")
                    val t = queries.elementAt(i) as String
                    // The term is stripped of * and wrapped in %, so 🔥* becomes %🔥%, a substring
                    // match that ignores case.
                    var term = "%"
                    var pullWith = t
                    pullWith = pullWith.replace( "*", "" )
                    term += pullWith
                    term += "%"
                    builder.whereRaw("json_each.value like ", term, " collate nocase")
                    builders.add( builder )
                }

                // op is compared after trimming, so " OR " selects the union; any other op,
                // including " AND ", gives the intersection.
                return if( op.trim() == "OR" ) orBuilder( db, builders, "emoji" ) else andBuilder( db, builders, "emoji" )
            }
        }

        /**
         * Single-term form of multiQueryFtsSqlBuilder, used where one FtsQuery has to become a
         * builder on its own.
         */
        fun ftsSqlBuilder( db: SQLDBTable, query: String ): SQLBuilder {
            val queries = object : Vector<String>() {
                init {
                    add( query )
                }
            }
            return multiQueryFtsSqlBuilder( db, queries, " AND " )
        }

        /**
         * Builds a rowid select for field:_exists_ queries. Two fields are handled through
         * annotation rows; every other field requires its JSON value to be non-null and, if it is
         * an array, non-empty.
         */
        fun existsSqlBuilder( db: SQLDBTable, field: String ): SQLBuilder {
            if (field == "highlighted_text") {
                // An item counts as having highlighted text when it has at least one annotation
                // whose JSON type is highlight.
                val builder = db.builder().select( "items.rowid" ).from( "items" )
                      .join( "annotsdata", "annotsdata.item_id = items.id" )
                      .whereRaw("json_extract(annotsdata.json, '$.type') = 'highlight'")
                return builder
            }
            if( field == "annotations" ) {
                // Any joined annotation row is enough, so an item with several annotations can
                // appear more than once.
                return db.builder().select( "items.rowid" ).from( "items" )
                      .join( "annotsdata", "annotsdata.item_id = items.id" )
            }
            // Mapped through fieldMap, so tag becomes $.user_data.tags, and unknown names fall
            // back to $.<field>.
            val path = jsonPath( field )
            // return rowid items where field is not null and array is not empty; the path goes in as a value
            // (each inner vector binds its second element)
            return SQLBuilder( "items" ).select( "items.rowid" )
                  .whereRaw("json_extract(items.json,", path, ") is not null ")
                  .whereRaw(Vector<Any>(listOf(Vector<Any>(listOf("((json_type(items.json,", path, ") != 'array') or")),
                        Vector<Any>(listOf("(json_array_length(items.json,", path, ") != 0) ) ")))))
        }

        /**
         * Dispatches a field:value query to its builder. File, highlight, annotation, note and
         * author fields have their own SQL; other fields go to array or scalar matching depending
         * on arrayField membership.
         */
        fun fieldSqlBuilder(db: SQLDBTable, field: String, query: String): SQLBuilder {
            return when (field) {
                "note", "notes" -> noteSqlBuilder(db, field, query)
                "file_name" -> fileSearchSqlBuilder(db, "$.name", query)
                "file_type" -> fileSearchSqlBuilder(db, "$.file_type", query)
                "purchased" -> fileSearchSqlBuilder(db, "$.purchased", query)
                "highlighted_text" -> highlightSqlBuilder(db, query)
                "annotations" -> annotationsSqlBuilder(db, query)
                "first_author", "last_author",
                "author_first", "author_last" -> authorSurnameSqlBuilder(db, field, "%" + query + "%")
                else -> {
                    if( arrayField.contains( field ) ) {
                        arrayFieldSqlBuilder( db, field, query )
                    }
                    else {
                        propertyFieldSqlBuilder(db, field, query)
                    }
                }
            }
        }

        /**
         * Matches a scalar JSON field, checking in order: flag-like fields as 0/1, exact fields by
         * equality, numeric fields by equality, and all other fields by substring LIKE.
         */
        fun propertyFieldSqlBuilder( db: SQLDBTable?, field: String, query: String ): SQLBuilder {
            val selectstr = "items.rowid"
            val builder = SQLBuilder( "items" ).select( selectstr )
            val field_meta = getFieldMeta( field )

            if( asNumBool.contains( field ) ) {
                // The field value is coalesced to 0 so a missing flag equals false; query "true"
                // gives = 1, and any other text gives = 0.
                builder.whereRaw( "coalesce(" + jsonField(field) + ", 0) = " + boolAsNumStr( query ) + " collate nocase ")
                return builder
            }
            else if( exact.contains( field ) ) {
                // Exact fields go through transformQuery first, so color:red compares against the
                // colorMap value for red rather than the word itself.
                builder.whereRaw(jsonField(field) + " = '" + Helpers.sqlEscapeString( transformQuery( field, query ) ) + "' collate nocase")
                return builder
            }
            else if( field_meta != null && field_meta.forceNum ) {
                // For forceNum fields jsonField casts to integer, so year:2020 is compared as
                // cast(...) = '2020' without LIKE.
                builder.whereRaw(jsonField(field) + " = '" + Helpers.sqlEscapeString( query ) + "'")
                return builder
            }

            // Fallback substring match: gene* becomes '%gene%' and is inlined, escaped, against
            // the lowercased field.
            var s = Helpers.sqlEscapeString( stripWild(query) )
            builder.whereRaw(jsonField(field) + " like '"+s+"' collate nocase")
            return builder
        }

        /**
         * Matches the surname part of the first-author or last-author column with LIKE; any other
         * field name leaves the column expression empty.
         */
        fun authorSurnameSqlBuilder( db: SQLDBTable?, field: String, query: String? ): SQLBuilder {
            var fieldValue = ""
            when (field) {
                "first_author", "author_first" -> {
                    fieldValue = "items.authors_first"
                }
                "last_author", "author_last" -> {
                    fieldValue = "items.authors_last"
                }
            }

            // keeps the last word of the author string (the surname)
            fieldValue = "lower( trim ( replace ( " + fieldValue + ", rtrim( trim( " + fieldValue + " ), replace( " + fieldValue + ", ' ', '') ), '') ) ) collate nocase "

            val selectstr = "items.rowid"
            val builder = SQLBuilder( "items" ).select( selectstr )
            // For 'Jane Doe', rtrim removes trailing characters found in 'JaneDoe', which leaves
            // 'Jane ', and replacing that prefix leaves 'doe'. A single word such as 'Doe' rtrims
            // to '' and comes back whole.
            builder.whereRaw( fieldValue + " collate nocase like ", query!! )

            return builder
        }

        /**
         * A note query matches either the item's own notes JSON field or any annotation of type
         * note whose text contains the term; both sides use the %term% form of stripWild.
         */
        fun noteSqlBuilder( db: SQLDBTable?, field: String, query: String ): SQLBuilder {
            val selectstr = "items.rowid"
            val builder = SQLBuilder( "items" ).select( selectstr )
            val s = Helpers.sqlEscapeString( stripWild(query) )
            builder.whereRaw(jsonField(field) + " like '"+s+"' collate nocase")

            val fullselectstr = "items.rowid"
            // The annotation search is ORed in as a rowid IN subquery, so items matching either
            // side are returned.
            builder.orWhereIn( "items.rowid",
                SQLBuilder( "" ).select(fullselectstr).from("items")
                    .join("annotsdata", "annotsdata.item_id = items.id")
                    .whereRaw("json_extract(annotsdata.json, '\$.type') = 'note'")
                    .whereRaw("json_extract(annotsdata.json, '\$.note') like ", stripWild(query) ) )

            return builder
        }

        /**
         * Searches one property of each entry in the item's files array. The query is bound as
         * given, without % or * handling, so LIKE acts as a whole-value match that ignores ASCII
         * case unless the user typed %.
         */
        fun fileSearchSqlBuilder(db: SQLDBTable?, jsonPath: String, query: String?) : SQLBuilder {
            val builder = SQLBuilder("items")
                .distinct("items.rowid") // distinct is necessary here because join with json_each will duplicate results
                .from("items, json_each(items.json, '\$.files')")
                .whereRaw("json_extract(value, '"+jsonPath+"') like ", query!!)

            return builder
        }

        fun highlightSqlBuilder(db: SQLDBTable, query: String) : SQLBuilder {
            // distinct collapses the duplicates caused by an item that has several matching
            // highlight annotations.
            val builder = db.builder().distinct( "items.rowid" )
                .from( "items" )
                .join( "annotsdata", "annotsdata.item_id = items.id" )
                .whereRaw( "json_extract(annotsdata.json, '\$.type') = 'highlight'" )
                .whereRaw( "json_extract(annotsdata.json, '\$.text') like ", stripWild(query) )

            return builder
        }

        /**
         * Matches an annotation's text, or its note when it has no text, as a substring;
         * annotations of any type count.
         */
        fun annotationsSqlBuilder(db: SQLDBTable, query: String) : SQLBuilder {
            val builder = db.builder().distinct( "items.rowid" )
                .from( "items" )
                .join( "annotsdata", "annotsdata.item_id = items.id" )
                .whereRaw( "IFNULL(json_extract(annotsdata.json, '\$.text'), json_extract(annotsdata.json, '\$.note')) like ", stripWild(query) )

            return builder
        }
        /**
         * Matches when any element of a JSON array field is LIKE the query, ignoring case;
         * json_each supplies one row per element.
         */
        fun arrayFieldSqlBuilder( db: SQLDBTable, field: String, query: String ): SQLBuilder {
            var selects = "items.rowid"
            var s: String
            // Exact array fields turn * into %, so tag:bio* matches elements starting with bio and
            // tag:bio only an element equal to bio. Other array fields match any element
            // containing the term.
            s = if( exact.contains( field ) )
                wildToSqlWild(query)
            else {
                // use LIKE and surrounding too
                stripWild(query)
            }
            return db.builder()
                .select( selects )
                .from("items, json_each(" + jsonField(field) + ")")
                .whereRaw("value like", s, "collate nocase")
        }

        /**
         * Builds a one-bound comparison such as year >= 2020; the value goes through translateNow,
         * so date expressions like now-1y are turned into dates first.
         */
        fun oneSidedRangeBuilder(db: SQLDBTable?, field: String, op: String, value: String): SQLBuilder {
            val sel_str = "items.rowid"
            return SQLBuilder( "items" ).select( sel_str )
                    .whereRaw(jsonField( field ) + " " + op, translateNow(value))
        }

        /**
         * Selects the field as twoterm, filters it to the inclusive range [start, end], and wraps
         * the result as the subquery twoterm_select so that the outer select yields only rowid.
         */
        fun twoSidedRangeBuilder(db: SQLDBTable, field: String, start: String, end: String): SQLBuilder {
            val sel_str = "items.rowid, " + jsonField( field ) + " as twoterm"
            val sel_p = SQLBuilder( "items" ).select( sel_str )
                    .whereRaw( "twoterm >=", translateNow(start)).whereRaw("twoterm <=", translateNow(end))
            val sel_term = sel_p.asTerm( "twoterm_select" )
            val final_select = db.builder().select( "rowid" ).from( sel_term )
            return final_select
        }

        /**
         * Complements a builder: returns every item rowid not produced by it; the builder must be
         * non-null.
         */
        fun notBuilder( db: SQLDBTable?, builder: Any? ): SQLBuilder {
            return SQLBuilder( "items" ).select( "items.rowid" )
                .whereNotIn( "items.rowid", builder!! )
        }

        fun formatNow( d: Date? ): String {
            return Helpers.dateNow()
        }

        /**
         * Replaces every literal "now" in the expression with the string from formatNow.
         */
        fun replaceNow( searchExp : String?): String {
            val p = Pattern.compile("now")
            val m = p.matcher( searchExp )
            val formatted = formatNow(Date())
            return m.replaceAll(formatted)
        }

        fun replaceNowOp( searchExp: String ): String {
            // to support relative dates:
            //pattern can be something like:
            //now-3M
            //now-2d
            //now-34m
            //now-50s
            //now-3y
            val p = Pattern.compile("now-(\\d+)([dMmys])")
            var replaced = searchExp
            val m = p.matcher(searchExp)
            m.region(0, searchExp.length)
            m.reset()
            // Each match is replaced in the accumulated string, so repeated identical tokens are
            // all replaced at the first find. For example, now-2d becomes the formatted date two
            // days before the current time.
            while (m.find()) {
                val orig: String = m.group(0)
                val amount: String = m.group(1).lowercase(Locale.getDefault())
                val what = m.group(2)

                when (what) {
                    "d" -> {
                        // Each unit branch steps a current Calendar back by the amount and formats
                        // it with Helpers.stringFromDate; only the calendar field differs.
                        val cal = Calendar.getInstance()
                        cal.add(Calendar.DAY_OF_YEAR, -amount.toInt())
                        cal.setFirstDayOfWeek(Calendar.MONDAY)
                        val date = Helpers.stringFromDate(cal.getTime())
                        replaced = replaced.replace(orig, date)
                    }
                    "M" -> {
                        val cal = Calendar.getInstance()
                        cal.add(Calendar.MONTH, -amount.toInt())
                        cal.setFirstDayOfWeek(Calendar.MONDAY)
                        val date = Helpers.stringFromDate(cal.getTime())
                        replaced = replaced.replace(orig, date)
                    }
                    "m" -> {
                        val cal = Calendar.getInstance()
                        cal.add(Calendar.MINUTE, -amount.toInt())
                        cal.setFirstDayOfWeek(Calendar.MONDAY)
                        val date = Helpers.stringFromDate(cal.getTime())
                        replaced = replaced.replace(orig, date)
                    }
                    "y" -> {
                        val cal = Calendar.getInstance()
                        cal.add(Calendar.YEAR, -amount.toInt())
                        cal.setFirstDayOfWeek(Calendar.MONDAY)
                        val date = Helpers.stringFromDate(cal.getTime())
                        replaced = replaced.replace(orig, date)
                    }
                    "s" -> {
                        val cal = Calendar.getInstance()
                        cal.add(Calendar.SECOND, -amount.toInt())
                        cal.setFirstDayOfWeek(Calendar.MONDAY)
                        val date = Helpers.stringFromDate(cal.getTime())
                        replaced = replaced.replace(orig, date)
                    }
                }
            }
            return replaced
        }
        /**
         * Round-trips the string through Helpers.dateFromString and stringFromDate, so every range
         * value reaches SQL in one date format.
         */
        fun translateDate( dateStr: String): String {
            val date = Helpers.dateFromString( dateStr )
            return Helpers.stringFromDate( date )
        }
        /**
         * Turns a range bound into a comparable value. Plain numbers such as 2020 or 3.5 are
         * returned untouched, and anything else goes through the relative-date, now and
         * date-normalising steps in turn.
         */
        fun translateNow( searchExp: String): String {
            try {
                val n = searchExp.toDouble()
                if (!n.isNaN())
                    return searchExp
            }
            catch (e: Exception) {
                // ignore
            }
            // Relative forms must be replaced before bare now; otherwise now-3y would become
            // <date>-3y and no longer match the relative pattern.
            var replaced = replaceNowOp( searchExp )
            replaced = replaceNow( replaced )
            replaced = translateDate( replaced )

            return replaced
        }

        protected fun boolAsNum( t: String ): Int {
            return if( t == "true" ) 1 else 0
        }

        protected fun boolAsNumStr( t: String ): String {
            return if( t == "true" ) "1" else "0"
        }

        protected fun stripWild( t: String ): String {
            // Removes every * and wraps the term in %, so gen*e becomes %gene%.
            return "%"+t.replace(Regex("\\*"), "")+"%"
        }

        protected fun wildToSqlWild( t: String ): String {
            // Turns each * into the SQL wildcard %, so gen* becomes gen% and the match stays
            // anchored at both ends otherwise.
            return t.replace(Regex("\\*"), "%")
        }

        /**
         * Rewrites parts in place: every non-empty FtsQuery is collected into one
         * multiQueryFtsSqlBuilder joined by op, and that builder is appended after all other
         * parts. Empty FtsQuery entries are dropped, and the relative order of the FTS and non-FTS
         * parts changes.
         */
        protected fun mergeFtsQueries( db: SQLDBTable, parts: Vector<Any>, op: String ) {
            val ftsQueries = Vector<Any>()
            val allOthers = Vector<Any>()

            for( part in parts ) {
                when (part) {
                    is FtsQuery -> {
                        if( part.query.isNotEmpty() ) {
                            ftsQueries.add( part )
                        }
                    }
                    else -> allOthers.add( part )
                }
            }

            if( ftsQueries.size > 0 ) {
                val queries = Vector<String>()
                for( fts in ftsQueries ) { queries.add( (fts as FtsQuery ).query ) }
                allOthers.add( multiQueryFtsSqlBuilder(db, queries, op) )
            }

            parts.clear()
            parts.addAll( allOthers )
        }

        /**
         * Uses this node's own parser text, or descends through first children until some node has
         * non-empty text; empty when none does.
         */
        fun getText(): String {
            val t = ctx.text
            if( t.isNotEmpty() ) { return t }
            if( children.size > 0 )
                return children[0].getText()

            return ""
        }

        /**
         * Lookup tables shared by every QueryPart; they are plain mutable vars and maps, so a
         * change affects all later queries.
         */
        companion object {
            /**
             * Maps query field names, including aliases such as flagged/favorite and colour/color,
             * to JSON paths under items.json; the boolean marks fields compared as integers.
             */
            var fieldMap = object : HashMap<String, fieldMapEntry>() {
                init {
                    put("doi", fieldMapEntry("ext_ids.doi"))
                    put("pmid", fieldMapEntry("ext_ids.pmid"))
                    put("pmcid", fieldMapEntry("ext_ids.pmcid"))
                    put("arxiv", fieldMapEntry("ext_ids.arxiv"))
                    put("patentid", fieldMapEntry("ext_ids.patent_id"))
                    put("patent_id", fieldMapEntry("ext_ids.patent_id"))

                    put("title", fieldMapEntry("article.title"))
                    put("journal", fieldMapEntry("article.journal"))
                    put("year", fieldMapEntry("article.year", true))
                    put("issn", fieldMapEntry("article.issn"))
                    put("isbn", fieldMapEntry("article.isbn"))
                    put("volume", fieldMapEntry("article.volume"))
                    put("issue", fieldMapEntry("article.issue"))
                    put("pagination", fieldMapEntry("article.pagination"))

                    put("added", fieldMapEntry("user_data.created"))
                    put("last_opened", fieldMapEntry("user_data.last_read"))
                    put("times_opened", fieldMapEntry("user_data.view_count", true))
                    put("unread", fieldMapEntry("user_data.unread"))
                    put("favorite", fieldMapEntry("user_data.star"))
                    put("flagged", fieldMapEntry("user_data.star"))
                    put("printed", fieldMapEntry("custom_metadata.printed"))
                    put("author", fieldMapEntry("article.authors"))
                    put("tag", fieldMapEntry("user_data.tags"))
                    put("tags", fieldMapEntry("user_data.tags"))
                    put("note", fieldMapEntry("user_data.notes"))
                    put("notes", fieldMapEntry("user_data.notes"))
                    put("abstract", fieldMapEntry("article.abstract"))
                    put("rating", fieldMapEntry("user_data.rating", true))
                    put("citekey", fieldMapEntry("user_data.citekey"))
                    put("type", fieldMapEntry("item_type"))

                    put("all_last_opened", fieldMapEntry("user_data.last_read_total"))
                    put("all_times_opened", fieldMapEntry("user_data.view_count_total", true))

                    put("color", fieldMapEntry("user_data.color"))
                    put("colour", fieldMapEntry("user_data.color"))
                }
            }

            /**
             * Fields stored as 0/1 flags; propertyFieldSqlBuilder compares them numerically, and
             * jsonField leaves them un-lowered.
             */
            var asNumBool = object : Vector<String>() {
                init {
                    add("unread")
                    add("favorite")
                    add("flagged")
                    add("printed")
                }
            }

            /**
             * Lookup used only by transformQuery to turn color names into the stored color values.
             */
            var colorMap = object : HashMap<String, String>() {
                init {
                    put("red", "#fe3018")
                    put("orange", "#fe8e23")
                    put("yellow", "#fed12f")
                    put("green", "#00d127")
                    put("blue", "#1ea4fc")
                    put("pink", "#fd8afc")
                    put("gray", "#bfbfbf")
                }
            }

            /**
             * Looks up the lowercased field and returns a fresh copy of its entry, so callers
             * can't change fieldMap through the result; null for unknown fields.
             */
            protected fun getFieldMeta(field: String): fieldMapEntry? {
                if ( fieldMap.containsKey( field.lowercase(Locale.getDefault()) ) ) {
                    return fieldMapEntry(
                        fieldMap[ field.lowercase(Locale.getDefault()) ]!!.jsonPath,
                        fieldMap[ field.lowercase(Locale.getDefault()) ]!!.forceNum
                    )
                }
                return null
            }

            /**
             * Returns the JSONPath string for a field, using the mapped path when one exists.
             */
            protected fun jsonPath(field: String): String {
                val field_meta = getFieldMeta( field )
                val path = "$." + field
                return if( field_meta != null ) "$." + field_meta.jsonPath else path
            }

            /**
             * Builds the SQL expression for a field's value. For year it gives cast
             * (json_extract(items.json, '$.article.year') as integer); for unread,
             * json_extract(items.json, '$.user_data.unread'); for title,
             * lower(json_extract(...'$.article.title')). The asNumBool test uses the field exactly
             * as written, unlike the mapping lookup.
             */
            protected fun jsonField( field: String ): String {
                val field_meta = getFieldMeta( field )
                val path = "$." + field
                val exp: String = "json_extract(items.json, '" + (if (field_meta != null) "$." + field_meta.jsonPath else path) + "')"
                if( field_meta != null && field_meta.forceNum ) {
                    return "cast ($exp as integer)"
                }
                return if( asNumBool.indexOf( field ) >= 0 ) exp else "lower($exp)"
            }

            /**
             * Only color and colour are rewritten, using a case-insensitive name lookup; unknown
             * names and all other fields pass through unchanged.
             */
            protected fun transformQuery( field: String, query: String ): String {
                if( field == "color" || field == "colour" ) {
                    if( colorMap.containsKey( query.lowercase(Locale.getDefault()) ) ) {
                        return colorMap[ query.lowercase(Locale.getDefault()) ] ?: query
                    }
                }
                return query
            }
        }

        /**
         * JSON path of a query field plus whether its value is cast to integer and compared by
         * equality.
         */
        class fieldMapEntry {
            var jsonPath = ""
            var forceNum = false

            constructor( path: String ) {
                jsonPath = path
            }

            constructor( path: String, force: Boolean ) {
                jsonPath = path
                forceNum = force
            }
        }
    }

    /**
     * Node for one search term, bare or as field:value. After its children are built,
     * transformParts looks at the shapes of parts to decide what SQL or FtsQuery it stands for.
     */
    class Atom( parser: QueryStringBaseVisitor<QueryPart?>,
                ctx: ParserRuleContext,
                parent: QueryPart?) : QueryPart( "ATOM", parser, ctx, parent ) {

        /**
         * Each find helper returns the first part of its type in parts order, or null, and ignores
         * any later parts of the same type.
         */
        protected fun findPartFieldName(): rcQuery.FieldName? {
            for( t in parts ) {
                when (t) {
                    is rcQuery.FieldName -> return t
                }
            }
            return null
        }

        fun findPartBuilder(): SQLBuilder? {
            for( t in parts ) {
                when (t) {
                    is SQLBuilder -> return t
                }
            }
            return null
        }

        fun findPartStringTerm(): String? {
            for( t in parts ) {
                when (t) {
                    is String -> return t
                }
            }
            return null
        }

        fun findPartTwoSidedRangeTerm(): rcQuery.TwoSidedRangeTerm? {
            for( t in parts ) {
                when (t) {
                    is rcQuery.TwoSidedRangeTerm -> return t
                }
            }
            return null
        }

        fun findPartOneSidedRangeTerm(): rcQuery.OneSidedRangeTerm? {
            for( t in parts ) {
                when (t) {
                    is rcQuery.OneSidedRangeTerm -> return t
                }
            }
            return null
        }

        /**
         * A field query has exactly two parts, a FieldName and a String; the type checks don't fix
         * the order, but transformParts reads them as [name, value].
         */
        fun isFieldQuery(): Boolean {
            return parts.size == 2 && findPartFieldName() != null && findPartStringTerm() != null
        }

        fun isSingleTextTerm() : Boolean {
            return parts.size == 1 && parts[0] is String
        }

        fun isOneSidedRangeQuery(): Boolean {
            return parts.size == 2 && findPartFieldName() != null && findPartOneSidedRangeTerm() != null
        }

        /**
         * field:_exists_ is parsed as a field query whose field name is _exists_ and whose value
         * is the field to test, so title:_exists_ style input is matched here by parts[0].
         */
        fun isExistsQuery(): Boolean {
            if( parts.size == 2 && parts[0] is rcQuery.FieldName ) {
                val s = parts[0] as rcQuery.FieldName
                return s.value == "_exists_"
            }
            return false
        }

        fun isTwoSidedRangeQuery(): Boolean {
            return parts.size == 2 && findPartFieldName() != null && findPartTwoSidedRangeTerm() != null
        }

        // Turns the atom's parts into an fts query, a field or range builder, or passes the first part through
        override fun transformParts( db: SQLDBTable? ): Any {
            // Bare text is not turned into SQL here; it stays an FtsQuery so that And, Or or Query
            // can merge it with other full-text terms into one MATCH.
            if( isSingleTextTerm() ) {
                val term = parts[0] as String
                return rcQuery.FtsQuery( term )
            }
            else if( isFieldQuery() ) {
                if( isExistsQuery() ) {
                    val field = parts[1] as String
                    return existsSqlBuilder( db!!, field )
                }

                val fieldname = parts[0] as rcQuery.FieldName
                val field = fieldname.value
                val query = parts[1] as String
                return fieldSqlBuilder( db!!, field, query )
            }
            else if( isOneSidedRangeQuery() ) {
                // The order is checked again here; a one-sided range with its parts the other way
                // round yields false instead of a builder.
                if (parts.size > 1 && parts[0] is rcQuery.FieldName && parts[1] is rcQuery.OneSidedRangeTerm) {
                    val fieldname = parts[0] as rcQuery.FieldName
                    val querypart = parts[1] as rcQuery.OneSidedRangeTerm
                    return oneSidedRangeBuilder(db, fieldname.value, querypart.op,querypart.value)
                }
                return false
            }
            else if( isTwoSidedRangeQuery() ) {
                if( parts.size > 1 && parts[0] is rcQuery.FieldName && parts[1] is rcQuery.TwoSidedRangeTerm ) {
                    val fieldname = parts[0] as rcQuery.FieldName
                    val querypart = parts[1] as rcQuery.TwoSidedRangeTerm
                    return twoSidedRangeBuilder(db!!, fieldname.value, querypart.start, querypart.end)
                }
                return false
            }

            // Anything else passes through: the first SQLBuilder among the parts, otherwise the
            // first part; an atom with no parts yields NullTerm, which the parent then drops.
            var b: Any? = findPartBuilder()
            if( b == null ) {
                b = if( parts.size > 0 ) parts[0] else NullTerm( "none", "" )
            }

            return b!!
        }
    }

    /**
     * Marker for a node with no contribution; QueryPart.buildParts filters it out of the parent's
     * parts.
     */
    class NullTerm( name: String, value: String ) : QueryTerm( name, value )
    class BuilderTerm( name: String, value: String ) : QueryTerm( name, value )
    class StringTerm( value: String ) : QueryTerm( "StringTerm", value )
    class FieldName( value: String ) : QueryTerm( "FieldName", value )
    /**
     * A single-bound range such as >= 2020; op keeps the comparison text that oneSidedRangeBuilder
     * places before the bound value.
     */
    class OneSidedRangeTerm( op: String, value: String ) : QueryTerm( "OneSidedRangeTerm", value ) {
        var op: String = ""
        init {
            this.op = op
            this.value = value
        }
    }

    /**
     * An inclusive range with both bounds as raw strings; they pass through translateNow only
     * inside twoSidedRangeBuilder.
     */
    class TwoSidedRangeTerm( start: String, end: String ) : QueryTerm( "TwoSidedRangeTerm", "" ) {
        var start: String = ""
        var end: String = ""
        init {
            this.start = start
            this.end = end
        }
    }

    /**
     * Deferred full-text term; it is kept as text so that sibling terms can be merged into a
     * single MATCH before any SQL is built.
     */
    class FtsQuery( query: String ) {
        var query: String = query
    }

    /**
     * Text-producing node used to rebuild the query string or its component structure; partname
     * tells its role (OR, AND, NOT, FIELD, TWOSIDED or a term type), and data holds its own text.
     */
    class StringPart : QueryPart {

        constructor( name: String, data: String, parser: QueryStringBaseVisitor<QueryPart?>, ctx: ParserRuleContext, parent: QueryPart?  ) : super(
            "STRPART", parser, ctx, parent ) {
            this.partname = name
            this.data = data
        }
        constructor( name: String, data: String, separator: String, parser: QueryStringBaseVisitor<QueryPart?>, ctx: ParserRuleContext, parent: QueryPart?  ) : super(
            "STRPART", parser, ctx, parent ) {
            this.partname = name
            this.data = data
            this.separator = separator
        }
        constructor( parser: QueryStringBaseVisitor<QueryPart?>, ctx: ParserRuleContext, parent: QueryPart?  ) : super(
            "STRPART", parser, ctx, parent )

        /**
         * Appends one vector for this part to resArr: an optional prefix component, one nested
         * vector per child with output, this part's own component, and an optional postfix
         * component. Parts with nothing to emit add nothing.
         */
        override fun buildStruct( resArr: Vector<Any?>, hint: StringBuilder ) {
            var prefix = this.prefix
            val strings = Vector<Any>()
            var addedNot = false

            // The first NOT is rendered as an OPER NOT component followed by an opening bracket.
            // This clears the part's own prefix and postfix fields, so later buildString calls on
            // this part omit them.
            if( specialCaseFirstNot ) {
                val notComponent = QueryComponent()
                notComponent.type = "OPER"
                notComponent.value = "NOT"

                prefix += "NOT"
                strings.add(notComponent)
                this.prefix = ""

                val openComponent = QueryComponent()
                openComponent.prefix = "("
                strings.add(openComponent)
                prefix = ""

                postfix = ""
                addedNot = true
            }

            // The prefix local, empty after the NOT case, is placed before the data; greek text
            // replaces data whenever it is set.
            val data = prefix + if( greek.isNotEmpty() ) greek else this.data

            if( this.prefix.isNotEmpty() ) {
                val c = QueryComponent()
                c.prefix = this.prefix
                strings.add( c )
            }

            for( i in children.indices ) {
                val child = children[i]
                val t = Vector<Any?>()
                child.buildStruct( t, hint )
                if( t.size > 0 ) {
                    strings.add( t )
                }
            }

            // Trims characters up to and including space from both ends, so data "  foo " gives s
            // = 2, e = 4 and partdata "foo"; all-blank data gives an empty string.
            var s = 0
            var e = data.length - 1
            var ending = false

            // trim leading and trailing whitespace one character at a time
            while( s <= e ) {
                val check = if( ending ) e else s
                val curr = data[check]
                val whitespace = (curr <= ' ')

                if( !ending ) {
                    if (whitespace) {
                        s++
                    } else
                        ending = true
                }
                else {
                    if( !whitespace ) break
                    e--
                }
            }

            val partdata = data.substring( s, e + 1 )

            // The TWOSIDED marker goes into the shared hint buffer and is attached to the next
            // component this or a later part emits, after which the buffer is cleared.
            if( partname == "TWOSIDED" ) {
                hint.append( partname )
            }

            // A part's own value is emitted only when it has neither prefix nor postfix and no NOT
            // wrapping; such parts yield just brackets and their children's components.
            val nowrapping_postfix = (this.prefix.isEmpty() && this.postfix.isEmpty() && !addedNot)
            if( nowrapping_postfix && partdata.isNotEmpty() ) {
                val c = QueryComponent()

                if( hint.isNotEmpty() ) {
                    c.hint = hint.toString()
                    hint.setLength(0)
                }

                if( partname == "OR" || partname == "AND" || partname == "NOT" ) {
                    c.value = partname
                    c.type = "OPER"
                } else {
                    // FIELD parts carry their text in field; operator parts carry their name as
                    // the value and type OPER; other parts carry text in value, with the part name
                    // as type.
                    if( partname === "FIELD" ) {
                        c.field = partdata
                        c.type = partname
                    } else {
                        c.value = partdata
                        c.type = partname
                    }
                }
                strings.add(c)
            }

            // Closes the bracket opened for the first NOT in place of the normal postfix.
            if( addedNot ) {
                // add ) for "NOT (xxx) AND
                val closeComponent = QueryComponent()
                closeComponent.postfix = ")"
                strings.add(closeComponent)
            }
            else if( this.postfix.isNotEmpty() ) {
                val c = QueryComponent()
                c.postfix = postfix
                strings.add( c )
            }

            if( strings.size > 0 ) {
                resArr.add( strings )
            }
        }

        /**
         * Writes prefix, an optional NOT ( wrapper, the data (greek when replaceGreek is set and
         * greek exists), and then the children separated by separator, followed by the closing )
         * and the postfix.
         */
        override fun buildString( str: StringBuilder, appendSep: Boolean, replaceGreek: Boolean )
        {
            str.append( prefix )

            if( specialCaseFirstNot ) {
                str.append( "NOT (" )
            }

            if( replaceGreek ) {
                str.append( if( greek.isNotEmpty() ) greek else data )
            }
            else {
                str.append( data )
            }

            for( i in children.indices ) {
                val charCount = str.length
                val child = children[i]
                child.buildString( str, appendSep, replaceGreek )

                // A separator follows a child only if that child wrote something and is not last,
                // so children a, b and c with "," give a,b,c.
                if( separator.isNotEmpty() && str.length > charCount && i < children.size - 1 ) {
                    // don't add trailing , on last one
                    if( children.size > 1 )
                        str.append( separator )
                }
            }

            if( specialCaseFirstNot ) {
                str.append( ")" )
            }

            str.append( postfix )
        }

        /**
         * partname, data, greek, prefix, postfix and separator are set by the constructors or
         * later assignment; all start empty, and empty values are left out of the output.
         */
        var partname = ""
        var data: String = ""
        var greek: String = ""
        var prefix: String = ""
        var postfix: String = ""
        var separator: String = ""
    }

    /**
     * Conjunction node. A single part passes through unchanged, so a lone FtsQuery reaches the
     * parent still unmerged; two or more are intersected after their full-text terms are merged
     * with AND.
     */
    class And( parser: QueryStringBaseVisitor<QueryPart?>, ctx: ParserRuleContext, parent: QueryPart?  ) : QueryPart("AND", parser, ctx, parent) {
        override fun transformParts( db: SQLDBTable? ): Any {

            if( parts.size <= 1 ) {
                return parts[0]
            }

            mergeFtsQueries( db!!, parts, " AND " )
            // The parse-tree depth makes the join aliases, such as i3 and and_3_0, distinct
            // between nested And nodes at different depths.
            return andBuilder( db, parts, ctx.depth().toString() )
        }
    }

    /**
     * Disjunction node; like And, except that full-text terms are merged with OR and the resulting
     * builders are unioned.
     */
    class Or( parser: QueryStringBaseVisitor<QueryPart?>, ctx: ParserRuleContext, parent: QueryPart?  ) : QueryPart("OR", parser, ctx, parent) {

        override fun transformParts( db: SQLDBTable? ): Any {
            if( parts.size <= 1 ) {
                return parts[0]
            }

            mergeFtsQueries( db!!, parts, " OR " )
            return orBuilder( db, parts, ctx.depth().toString() )
        }
    }

    /**
     * Handles sequences with NOT or OR separators. parts alternate between operands and NotSeps
     * markers, which transformParts splits and folds from left to right.
     */
    class Not( parser: QueryStringBaseVisitor<QueryPart?>, ctx: ParserRuleContext, parent: QueryPart?  ) : QueryPart("NOT", parser, ctx, parent) {

        /**
         * Collects the separator markers, in order, from parts.
         */
        protected fun findNotSeps(): Vector<Any> {
            val arr = Vector<Any>()

            for( t in parts ) {
                when (t) {
                    is NotSeps -> arr.add( t )
                }
            }
            return arr
        }

        /**
         * Collects the operands, without the separator markers, in order.
         */
        protected fun filterNotSeps(): Vector<Any> {
            val arr = Vector<Any>()

            for( t in parts ) {
                when (t) {
                    is NotSeps -> {}
                    else -> arr.add( t )
                }
            }
            return arr
        }

        fun isNotSeps( p: Any?): Boolean {
            return( p is NotSeps )
        }

        /**
         * A bare FtsQuery has to become a builder here, because notBuilder and the join builders
         * only combine SQLBuilders.
         */
        fun partAsFtsOrDefault( db: SQLDBTable?, part: Any ): Any {
            return if (part is rcQuery.FtsQuery) ftsSqlBuilder( db!!, part.query ) else part
        }

        /**
         * Example: parts [A, NotSeps(["NOT"]), B] give current = A and then andBuilder(A, NOT B).
         * Folding stops when either operands or separators run out, and when specialCaseFirstNot
         * is set the first operand is negated first.
         */
        override fun transformParts( db: SQLDBTable? ): Any {
            if( parts.size == 0 )
                return ""

            val realParts = filterNotSeps()
            val seps = findNotSeps()

            var current = realParts[0]
            realParts.removeAt( 0 )

            if( specialCaseFirstNot ) {
                current = notBuilder( db, partAsFtsOrDefault(db, current) )
            }

            while( realParts.size > 0 && seps.size > 0 ) {
                val part = realParts[0]
                realParts.removeAt( 0 )

                val sep = seps[0] as NotSeps
                seps.removeAt( 0 )

                // A separator holding NOT negates the following operand, and one holding OR unions
                // instead of intersects; both can apply together.
                val sepIndex = sep.seps.indexOf( "NOT" )
                val orIndex = sep.seps.indexOf( "OR" )


                val i_str = if( sepIndex >= 0 ) notBuilder( db, partAsFtsOrDefault( db, part ) ) else partAsFtsOrDefault( db, part )

                // The alias suffix uses the count of operands still left, so each fold step gets a
                // different subquery alias.
                current = if( orIndex >= 0 ) {
                    orBuilder( db, Vector<Any>().apply {
                        add(partAsFtsOrDefault( db, current ))
                        add(i_str)
                    }, "not_or_builder_" + realParts.size)
                } else {
                    andBuilder( db!!, Vector<Any>().apply {
                        add(partAsFtsOrDefault(db, current))
                        add(i_str)
                    }, "and_or_builder_" + realParts.size)
                }
            }

            return current
        }
    }

    /**
     * Separator words collected by NotContext; Not reads only whether they contain NOT or OR.
     */
    class NotSeps( seps: Vector<String> ) : QueryTerm( "NotSeps", "" ) {
        var seps = Vector<String>()


        init {
            this.seps = seps
        }
    }

    /**
     * Quoted text yields its inner text with the first and last characters removed, so "gene x"
     * becomes gene x as a plain String part.
     */
    class QuotedText : QueryPart {
        constructor( parser: QueryStringBaseVisitor<QueryPart?>, ctx: ParserRuleContext, parent: QueryPart?) : super("QUOTEDTEXT", parser, ctx, parent  )
        @Throws(QueryError::class)
        override fun build(db: SQLDBTable? ): Any {
            return ctx.text.substring( 1, ctx.text.length - 1 )
        }
    }

    /**
     * Yields the raw token text; inside an Atom a lone text becomes an FtsQuery.
     */
    class Text : QueryPart {
        constructor( parser: QueryStringBaseVisitor<QueryPart?>, ctx: ParserRuleContext, parent: QueryPart?) : super("TEXT", parser, ctx, parent  )
        @Throws(QueryError::class)
        override fun build(db: SQLDBTable? ): Any {
            return ctx.text
        }
    }

    /**
     * A bare DOI token builds a doi field query directly, without needing a field prefix.
     */
    class Doi : QueryPart {
        constructor( parser: QueryStringBaseVisitor<QueryPart?>, ctx: ParserRuleContext, parent: QueryPart?) : super("DOI", parser, ctx, parent  )
        @Throws(QueryError::class)
        override fun build(db: SQLDBTable? ): Any {
            return fieldSqlBuilder( db!!, "doi", ctx.text )
        }
    }

    class Pmcid : QueryPart {
        constructor( parser: QueryStringBaseVisitor<QueryPart?>, ctx: ParserRuleContext, parent: QueryPart?) : super("PMCID", parser, ctx, parent  )
        @Throws(QueryError::class)
        override fun build(db: SQLDBTable? ): Any {
            return fieldSqlBuilder( db!!, "pmcid", ctx.text )
        }
    }

    class Pmid : QueryPart {
        constructor( parser: QueryStringBaseVisitor<QueryPart?>, ctx: ParserRuleContext, parent: QueryPart?) : super("PMID", parser, ctx, parent  )
        @Throws(QueryError::class)
        override fun build(db: SQLDBTable? ): Any {
            return fieldSqlBuilder( db!!, "pmid", ctx.text )
        }
    }

    class Arxiv : QueryPart {
        constructor( parser: QueryStringBaseVisitor<QueryPart?>, ctx: ParserRuleContext, parent: QueryPart?) : super("ARXIV", parser, ctx, parent  )
        @Throws(QueryError::class)
        override fun build(db: SQLDBTable? ): Any {
            // the id is stored without the "arXiv:" prefix that the token may carry
            return fieldSqlBuilder( db!!, "arxiv", ctx.text.substringAfter( ':' ) )
        }
    }

    /**
     * Unlike Doi or Pmid, a patent id yields only its text, so as a lone atom it is searched
     * through full text.
     */
    class PatentId : QueryPart {
        constructor( parser: QueryStringBaseVisitor<QueryPart?>, ctx: ParserRuleContext, parent: QueryPart?) : super("PATENTID", parser, ctx, parent  )
        @Throws(QueryError::class)
        override fun build(db: SQLDBTable? ): Any {
            return ctx.text
        }
    }

    /**
     * Yields the field name from the first child token of the context; Atom pairs it with the
     * following value part.
     */
    class Field : QueryPart {

        constructor( parser: QueryStringBaseVisitor<QueryPart?>, ctx: ParserRuleContext, parent: QueryPart?) : super("FIELD", parser, ctx, parent  )

        @Throws(QueryError::class)
        override fun build(db: SQLDBTable? ): Any {
            return FieldName( this.ctx.getChild( 0 ).text )
        }
    }

    /**
     * Reads the operator and value tokens from the one-sided range context and yields a
     * OneSidedRangeTerm; any other context type yields an error NullTerm, which the parent drops.
     */
    class OneSided : QueryPart {
        constructor( parser: QueryStringBaseVisitor<QueryPart?>, ctx: ParserRuleContext, parent: QueryPart?  ) : super("ONESIDED", parser, ctx, parent )

        override fun transformParts( db: SQLDBTable? ): Any {
            if( ctx !is QueryStringParser.One_sided_range_termContext ) {
                return NullTerm( "error", "" )
            }
            val orterm = ctx as QueryStringParser.One_sided_range_termContext
            var op = orterm.op!!.text
            if( op == null ) {
                return rcQuery.QueryTerm( "", "" )
            }
            val avalue = orterm.avalue!!.text
            return OneSidedRangeTerm( op, avalue )
        }
    }

    /**
     * Builds a range from the first and last children. [* TO 2020] gives <= 2020, [2010 TO *]
     * gives >= 2010, and [2010 TO 2020] gives a TwoSidedRangeTerm; the bounds must build to
     * Strings.
     */
    class TwoSided : QueryPart {
        constructor( parser: QueryStringBaseVisitor<QueryPart?>, ctx: ParserRuleContext, parent: QueryPart?  ) : super("TWOSIDED", parser, ctx, parent )

        @Throws(QueryError::class)
        override fun build(db: SQLDBTable? ): Any {
            val left = if (children.size >= 1) children[0] else null
            val right = if (children.size >= 2) children[children.size - 1] else null

            if (left != null || right != null) {

                if (left != null && left.getText() == "*") {
                    val t = right!!.build(db) as String
                    return OneSidedRangeTerm("<=", t)
                } else if (right != null && right.getText() == "*") {
                    val t = left!!.build(db) as String
                    return OneSidedRangeTerm(">=", t)
                } else if (left != null && right != null) {
                    val start = left.build(db) as String
                    val end = right.build(db) as String
                    return TwoSidedRangeTerm(start, end)
                }
            }

            throw QueryError( "TwoSided build" )
        }
    }

    /**
     * Contributes nothing to its parent, because NullTerm is filtered out of parts.
     */
    class Noop : QueryPart {
        constructor( parser: QueryStringBaseVisitor<QueryPart?>, ctx: ParserRuleContext, parent: QueryPart?  ) : super("NOOP", parser, ctx, parent )

        @Throws(QueryError::class)
        override fun build(db: SQLDBTable? ): Any {
            return NullTerm( "", "" )
        }
    }

    /**
     * Keeps the default build, so it yields its first built part unchanged.
     */
    class Passthrough : QueryPart {
        constructor( parser: QueryStringBaseVisitor<QueryPart?>, ctx: ParserRuleContext, parent: QueryPart?  ) : super("PASSTHROUGH", parser, ctx, parent )
    }

    /**
     * Turns a run of negation tokens into separator words for Not: one NOT per child, or a single
     * NOT when it has no children.
     */
    class NotContext : QueryPart {

        constructor( parser: QueryStringBaseVisitor<QueryPart?>, ctx: ParserRuleContext, parent: QueryPart?  ) : super("NOTC", parser, ctx, parent )

        protected fun filterFalsy(): Vector<String> {
            val arr = Vector<String>()

            for( t in children ) {
                arr.add( "NOT" )
            }

            return arr
        }

        @Throws(QueryError::class)
        override fun build(db: SQLDBTable?): Any {
            val arr = filterFalsy()
            if( arr.size > 0 )
                return NotSeps( arr )

            arr.add( "NOT" )
            return NotSeps( arr )
        }
    }

    /**
     * Root node. A top-level FtsQuery is converted to a full-text builder here, because no And or
     * Or above it will merge it; an empty query yields an empty string.
     */
    class Query : QueryPart {

        constructor( parser: QueryStringBaseVisitor<QueryPart?>, ctx: ParserRuleContext, parent: QueryPart?  ) : super("QUERY", parser, ctx, parent )

        override fun transformParts( db: SQLDBTable? ): Any {

            return if (parts.size == 0) "" else {
                val b = parts[0]

                if( b is rcQuery.FtsQuery ) {
                    ftsSqlBuilder( db!!, b.query )
                }
                else
                    b
            }
        }

        @Throws(QueryError::class)
        override fun build( db: SQLDBTable? ): Any {
            // The NOT search runs only if this root's own flag was set beforehand; it flags the
            // first NOT below before the children are built, so Not and StringPart see it.
            if( specialCaseFirstNot ) {
                val count = AtomicInteger( 0 )
                testSpecialNot( count )
            }
            return super.build( db )
        }
    }

    const val v2Mode = true
}
