/*
 * Builds SQLite query text from a recorded list of clauses. Each fluent call appends a small
 * Vector whose first element names the clause and whose other elements are its arguments, and
 * nothing is rendered until sql, sql_v2 or a parent builder asks. Rendering writes the select
 * chunks first, then walks the other chunks in call order, sending each to an append method that
 * writes into one shared StringBuilder and checks per-instance flags so FROM, WHERE and ORDER BY
 * appear once and later clauses join with AND or commas. In statement mode string values become ?
 * and are collected in localVValues, and nested builders used as subqueries, joins or unions are
 * rendered recursively with the same mode and limits, their values merged into the parent's. A
 * SQLBuilderLimits object is passed through every render so the whole query becomes an empty
 * string once canGrow returns false.
 */
package com.renvira.mobile.sqldb2

import com.renvira.mobile.misc.Helpers
import java.util.HashMap
import java.util.Vector
import org.sqlite.database.sqlite.SQLiteStatement

class SQLBuilder(table: String) {

    companion object {
        /**
         * Creates a builder with statement and inject mode both set to forStatement; an empty
         * table name recurses with "items", the same default that init applies when the
         * constructor gets an empty string.
         */
        fun builder(forTable: String, forStatement: Boolean): SQLBuilder {
            if (forTable.isEmpty()) {
                return builder("items", forStatement)
            } else {
                val q = SQLBuilder(forTable)
                q.statementMode = forStatement
                q.injectMode = forStatement
                return q
            }
        }
    }

    /**
     * Render-time flags set by the append methods and never cleared by _sql or _sql_v2, so
     * rendering the same instance again starts with SELECT, FROM, WHERE and ORDER BY already
     * marked as written.
     */
    var selectAdded = false
    var fromAdded = false
    var whereAdded = false
    var orderByAppend = false

    /**
     * Non-select clauses in call order; for example where2("age", ">", "30") stores ["where",
     * "age", ">", "30"].
     */
    var chunks = Vector<Any>()
    /**
     * Written verbatim at the very start and end of the rendered text when non-null.
     */
    var prefix:String? = null
    var postfix:String? = null
    /**
     * Kept apart from chunks so selects always render before every other clause, whatever order
     * the fluent calls were made in.
     */
    var selectChunks = Vector<Any>()

    /**
     * Bound values in the order their ? placeholders are produced; sql_v2 hands them to the caller
     * and clears the list.
     */
    var localVValues = Vector<String>()
    /**
     * Source for an implicit FROM; in inject mode an explicit from() replaces it, and in statement
     * mode rawselect moves the query text into it.
     */
    var table: String = ""
    /**
     * When true, from() sets table, select() fills localColumns and orderByRaw fills localOrderBy
     * instead of writing output, and a space is written where WHERE would go.
     */
    var injectMode: Boolean = false
    /**
     * When true, value positions are written as ? and their strings collected in localVValues.
     */
    var statementMode: Boolean = false
    var localOrderBy: String = ""
    var localColumns = Vector<String>()

    init {
        this.table = if (table.isEmpty()) "items" else table
    }

    /**
     * builder may be a table name String or a nested SQLBuilder, which is rendered as a subquery
     * when the FROM is written.
     */
    fun from(builder: Any): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("from")
        vec.add(builder)

        chunks.add(vec)
        return this
    }

    /**
     * The text is written verbatim; in statement mode everything written up to that point is then
     * moved into table and the buffer emptied.
     */
    fun rawSelect(query: String): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("rawselect")
        vec.add(query)

        chunks.add(vec)
        return this
    }

    fun distinct(field: String): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("distinct")
        vec.add(field)

        chunks.add(vec)
        return this
    }

    /**
     * The nested builder is rendered after UNION with this builder's mode and limits.
     */
    fun union(query: SQLBuilder): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("union")
        vec.add(query)

        chunks.add(vec)
        return this
    }

    /**
     * Stores a three-element chunk; appendSelect writes text only for two-element chunks, so this
     * form adds no output when rendered.
     */
    fun select(subquery: String, alias: String): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("select")
        vec.add(subquery)
        vec.add(alias)

        this.selectChunks.add(vec)
        return this
    }

    /**
     * When rendered, wraps everything written so far in parentheses and follows it with AS and the
     * alias.
     */
    fun asTerm(alias: String): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("asTerm")
        vec.add(alias)

        chunks.add(vec)
        return this
    }

    fun select(field: String): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("select")
        vec.add(field)

        this.selectChunks.add(vec)
        return this
    }

    fun leftJoin(table: String, key1: String, key2: String): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("leftJoin")
        vec.add(table)
        vec.add(key1)
        vec.add(key2)

        chunks.add(vec)
        return this
    }

    /**
     * Rendered as INNER JOIN table ON followed by key1, key2 and eq joined with no spaces between
     * them, so any spacing has to be inside the arguments.
     */
    fun innerJoin(table: SQLBuilder, key1: String, key2: String, eq: String): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("innerJoin")
        vec.add(table)
        vec.add(key1)
        vec.add(key2)
        vec.add(eq)

        chunks.add(vec)
        return this
    }

    /**
     * Shares the innerJoin action but stores three elements, rendered as INNER JOIN table ON cond.
     */
    fun innerJoin2(table: String, cond: String): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("innerJoin")
        vec.add(table)
        vec.add(cond)

        chunks.add(vec)
        return this
    }

    fun join(table: String, cond: String): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("join")
        vec.add(table)
        vec.add(cond)

        chunks.add(vec)
        return this
    }

    /**
     * In every whereRaw form only the chunk element at index 2 is bound; here args is written raw,
     * or, when it is a Vector, space-joined with its own index 1 element bound.
     */
    fun whereRaw(args: Any): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("whereRaw")
        vec.add(args)

        chunks.add(vec)
        return this
    }

    /**
     * clause is written verbatim and values sits at index 2, so it is the part bound in statement
     * mode.
     */
    fun whereRaw(clause: String, values: String): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("whereRaw")
        vec.add(clause)
        vec.add(values)

        chunks.add(vec)
        return this
    }

    /**
     * Here eq sits at index 2 and is the bound element, while clause and values are written
     * verbatim.
     */
    fun whereRaw(clause: String, eq: String, values: String): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("whereRaw")
        vec.add(clause)
        vec.add(eq)
        vec.add(values)

        chunks.add(vec)
        return this
    }

    /**
     * Rendered as key and value separated by one space with no operator between them; value is the
     * bound element.
     */
    fun where2(key: String, value: String): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("where")
        vec.add(key)
        vec.add(value)

        chunks.add(vec)
        return this
    }

    /**
     * For ("age", ">", "30") this renders WHERE age > ? and binds "30" in statement mode.
     */
    fun where2(key: String, eq: String, value: String): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("where")
        vec.add(key)
        vec.add(eq)
        vec.add(value)

        chunks.add(vec)
        return this
    }

    /**
     * args may be a single term or a Vector of terms, each written after a space.
     */
    fun orderByRaw(args: Any): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("orderByRaw")
        vec.add(args)

        chunks.add(vec)
        return this
    }

    /**
     * Stores a two-element chunk; appendOrWhereIn writes a key and IN list only for three-element
     * chunks, so this form renders as just OR and spaces.
     */
    fun orWhereIn(subQuery: SQLBuilder): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("orWhereIn")
        vec.add(subQuery)

        chunks.add(vec)
        return this
    }

    fun whereIn(key: String, subQuery: SQLBuilder): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("whereIn")
        vec.add(key)
        vec.add(subQuery)

        chunks.add(vec)
        return this
    }

    /**
     * arrArgs goes through chunk2Str as a value: a String becomes one bound ?, a Vector is
     * space-joined with its index 1 element bound, and a SQLBuilder becomes a subquery.
     */
    fun whereNotIn(key: String, arrArgs: Any): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("whereNotIn")
        vec.add(key)
        vec.add(arrArgs)

        chunks.add(vec)
        return this
    }

    fun orWhereIn(key: String, subQuery: SQLBuilder): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("orWhereIn")
        vec.add(key)
        vec.add(subQuery)

        chunks.add(vec)
        return this
    }

    /**
     * Produces a three-element chunk, for which appendAndWhereRaw writes only the implicit FROM;
     * the clause itself is written only by the one-argument form.
     */
    fun andWhereRaw(clause: String, values: String): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("andWhereRaw")
        vec.add(clause)
        vec.add(values)

        chunks.add(vec)
        return this
    }

    fun andWhereRaw(clause: String): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("andWhereRaw")
        vec.add(clause)

        chunks.add(vec)
        return this
    }

    /**
     * Only a Vector condition yields text after the WHERE or AND keyword; it is translated by
     * SQLCondition.
     */
    fun andWhere(condition: Any): SQLBuilder {

        val vec = Vector<Any>()
        vec.add("andWhere")
        vec.add(condition)

        chunks.add(vec)
        return this
    }

    /**
     * Forces statement mode, which stays on afterwards, renders the query, copies the text into
     * resQuery if given, moves the collected values into out and clears them, and compiles through
     * SQLDB._compile only when asStatement is true, otherwise returning null.
     */
    fun sql_v2(limit: SQLBuilderLimits, out: Vector<String>, resQuery: StringBuilder?, asStatement: Boolean): SQLiteStatement? {
        statementMode = true
        val result = _sql_v2(limit).toString()
        resQuery?.append(result)
        out.addAll(localVValues)
        localVValues.clear()
        if (asStatement) {
            return SQLDB._compile(result)
        }
        return null
    }

    /**
     * Renders with the current mode; chunk2Str uses this for nested builders and then reads their
     * bound values from localVValues.
     */
    fun sql(limit: SQLBuilderLimits): String {
        return _sql(limit).toString()
    }

    fun _sql_v2(limit: SQLBuilderLimits):StringBuilder {
        // A false canGrow(1) before anything is written yields an empty result.
        if(!limit.canGrow(1)) return StringBuilder()

        val res = StringBuilder()
        if(prefix != null) res.append(prefix)

        // Only the select action is handled here; other names are logged and skipped.
        selectChunks.forEach{
            if (it !is Vector<*>) { return@forEach }
            @Suppress("UNCHECKED_CAST") it as Vector<Any>

            val action = it[0]
            if(!(action is String)) return@forEach

            when (action) {
                "select" -> appendSelect(it, res, limit)
                else -> Helpers.log("sqldb", "Unknown chunk $action")
            }
        }

        chunks.forEach {
            if (it is Vector<*>) {
                @Suppress("UNCHECKED_CAST") it as Vector<Any>

                val action = it[0]
                if (action is String) {
                    // The length before the append lets a chunk that wrote nothing be logged;
                    // inject-mode clauses that store into fields instead of res also trigger this
                    // log.
                    val resLen = res.length

                    when (action) {
                        "distinct" -> appendDistinct(it, res, limit)
                        "from" -> appendFrom(it, res, limit)
                        "innerJoin" -> appendInnerJoin(it, res, limit)
                        "join" -> appendJoin(it, res, limit)
                        "whereRaw" -> appendWhereRaw(it, res, limit)
                        "where" -> appendWhere(it, res, limit)
                        "leftJoin" -> appendLeftJoin(it, res, limit)
                        "whereIn" -> appendWhereIn(it, res, limit)
                        "whereNotIn" -> appendWhereNotIn(it, res, limit)
                        "andWhere" -> appendAndWhere(it, res, limit)
                        "andWhereRaw" -> appendAndWhereRaw(it, res, limit)
                        "rawselect" -> appendRawSelect(it, res)
                        "orderByRaw" -> appendOrderByRaw(it, res, limit)
                        "asTerm" -> appendAs(it, res)
                        "union" -> appendUnion(it, res, limit)
                        "orWhereIn" -> appendOrWhereIn(it, res, limit)
                        else -> Helpers.log("sqldb", "Unknown chunk $action")
                    }

                    if (resLen == res.length) {
                        Helpers.log("sqldb", "Unhandled chunk $action")
                    }
                }
            }
            // forEach is inline, so this return leaves _sql_v2 itself: once the limits refuse
            // growth, the whole query is discarded as an empty builder, not just this chunk.
            if(!limit.canGrow(0)) return StringBuilder()
        }
        if(postfix != null) res.append(postfix)
        return res
    }

    /**
     * Same rendering as _sql_v2, except that chunks writing nothing are not logged while in
     * statement mode.
     */
    fun _sql(limit: SQLBuilderLimits):StringBuilder {
        if(!limit.canGrow(1)) return StringBuilder()

        val res = StringBuilder()
        if(prefix != null) res.append(prefix)

        selectChunks.forEach{
            if (it !is Vector<*>) { return@forEach }
            @Suppress("UNCHECKED_CAST") it as Vector<Any>

            val action = it[0]
            if(!(action is String)) return@forEach

            when (action) {
                "select" -> appendSelect(it, res, limit)
                else -> Helpers.log("sqldb", "Unknown chunk $action")
            }
        }

        chunks.forEach {
            if (it is Vector<*>) {
                @Suppress("UNCHECKED_CAST") it as Vector<Any>

                val action = it[0]
                if (action is String) {
                    val resLen = res.length

                    when (action) {
                        "distinct" -> appendDistinct(it, res, limit)
                        "from" -> appendFrom(it, res, limit)
                        "innerJoin" -> appendInnerJoin(it, res, limit)
                        "join" -> appendJoin(it, res, limit)
                        "whereRaw" -> appendWhereRaw(it, res, limit)
                        "where" -> appendWhere(it, res, limit)
                        "leftJoin" -> appendLeftJoin(it, res, limit)
                        "whereIn" -> appendWhereIn(it, res, limit)
                        "whereNotIn" -> appendWhereNotIn(it, res, limit)
                        "andWhere" -> appendAndWhere(it, res, limit)
                        "andWhereRaw" -> appendAndWhereRaw(it, res, limit)
                        "rawselect" -> appendRawSelect(it, res)
                        "orderByRaw" -> appendOrderByRaw(it, res, limit)
                        "asTerm" -> appendAs(it, res)
                        "union" -> appendUnion(it, res, limit)
                        "orWhereIn" -> appendOrWhereIn(it, res, limit)
                        else -> Helpers.log("sqldb", "Unknown chunk $action")
                    }
                    if ((resLen == res.length)&&(!statementMode)) {
                        Helpers.log("sqldb", "Unhandled chunk $action")
                    }
                }
            }
            // As in _sql_v2, this returns from _sql and drops everything built so far.
            if(!limit.canGrow(0)) return StringBuilder()
        }
        if(postfix != null) res.append(postfix)
        return res
    }

    /**
     * Turns one chunk argument into SQL text; isValue marks the position the caller treats as a
     * value.
     */
    fun chunk2Str(chunk: Any?, limit: SQLBuilderLimits, isValue: Boolean): String {
        if (chunk is String) {
            // In statement mode values are collected as bound parameters
            return if (isValue && statementMode) {
                localVValues.add(chunk)
                "?"
            } else {
                chunk
            }
        }

        // The nested builder takes this builder's statement mode and the same limits, and its
        // bound values are appended after those already collected here.
        if (chunk is SQLBuilder) {
            chunk.statementMode = this.statementMode
            val res = chunk.sql(limit)
            localVValues.addAll(chunk.localVValues)
            return res
        }
        // Elements are joined with single spaces and only the one at index 1 is a value; ["price",
        // "10", "DESC"] in statement mode gives price ? DESC and binds "10".
        if (chunk is Vector<*>) {
            var result = ""

            chunk.forEachIndexed { ix, it ->
                val value = chunk2Str(it, limit, (ix == 1))
                if (result.isNotEmpty()) {
                    result += " "
                }
                result += value
            }
            return result
        }
        // Any other type, including null, renders as an empty string.
        return ""
    }

    /**
     * Returns the source text instead of writing it: an empty string once FROM was written, the
     * rendered argument for a two-element chunk, else table. It adds to limit.fromCount but,
     * unlike appendFrom, leaves fromAdded unset.
     */
    fun getFrom(chunk:Vector<Any>, res: StringBuilder?, limit: SQLBuilderLimits):String {

        if (this.fromAdded) {
            return ""
        }
        limit.fromCount ++

        if (chunk.size == 2) {
            return chunk2Str(chunk[1], limit, false)
        }

        return table
    }

    /**
     * Writes FROM at most once per instance. The where and join methods call this with an empty
     * Vector, so table is used when no from() came earlier, and an explicit from() chunk after
     * that is ignored.
     */
    fun appendFrom(chunk:Vector<Any>, res: StringBuilder, limit: SQLBuilderLimits) {

        if (this.fromAdded) {
            return
        }
        limit.fromCount ++

        if (chunk.size == 2) {
            val table = chunk2Str(chunk[1], limit, false)
            // Inject mode records the source in table instead of writing it.
            if (injectMode) {
                this.table = table
            } else {
                res.append(" FROM ")
                res.append(table)
            }
        } else if (!injectMode) {
            res.append(" FROM ")
            res.append(table)
        }
        this.fromAdded = true
    }

    /**
     * The first field opens with SELECT and later ones are joined with a comma; in inject mode
     * fields go to localColumns and nothing is written.
     */
    fun appendSelect(chunk:Vector<Any>, res: StringBuilder, limit: SQLBuilderLimits) {

        if (chunk.size < 2) return

        if (chunk.size == 2) {
            val field = chunk2Str(chunk[1], limit, false)
            if (injectMode) {
                localColumns.add(field)
            } else {
                if (this.selectAdded) {
                    res.append(" , ")
                } else {
                    res.append(" SELECT ")
                    this.selectAdded = true
                }
                res.append(field)
            }
        }
    }

    /**
     * Writes SELECT DISTINCT every time it runs and does not set selectAdded, so a later select
     * would open its own SELECT.
     */
    fun appendDistinct(chunk:Vector<Any>, res: StringBuilder, limit: SQLBuilderLimits) {

        if (chunk.size < 2) return

        if (chunk.size == 2) {
            val field = chunk2Str(chunk[1], limit, false)
            res.append(" SELECT DISTINCT ")
            res.append(field)
        }
    }

    /**
     * The whole join is skipped when limit.canGrow(5) is false; there is no appendFrom call, so a
     * FROM must come from an earlier chunk.
     */
    fun appendInnerJoin(chunk:Vector<Any>, res: StringBuilder, limit: SQLBuilderLimits) {

        if (!limit.canGrow(5)) return

        res.append(" INNER JOIN ")

        if (chunk.size == 3) {
            res.append(chunk2Str(chunk[1], limit, false))
            res.append(" ON ")
            res.append(chunk2Str(chunk[2], limit, false))
        } else if (chunk.size == 5) {
            res.append(chunk2Str(chunk[1], limit, false))
            res.append(" ON ")
            res.append(chunk2Str(chunk[2], limit, false))
            res.append(chunk2Str(chunk[3], limit, false))
            res.append(chunk2Str(chunk[4], limit, false))
        }
        res.append(" ")
    }

    /**
     * Same layout as appendInnerJoin with a plain JOIN; join() stores only three-element chunks.
     */
    fun appendJoin(chunk:Vector<Any>, res: StringBuilder, limit: SQLBuilderLimits) {

        if (!limit.canGrow(5)) return

        res.append(" JOIN ")

        if (chunk.size == 3) {
            res.append(chunk2Str(chunk[1], limit, false))
            res.append(" ON ")
            res.append(chunk2Str(chunk[2], limit, false))
        } else if (chunk.size == 5) {
            res.append(chunk2Str(chunk[1], limit, false))
            res.append(" ON ")
            res.append(chunk2Str(chunk[2], limit, false))
            res.append(chunk2Str(chunk[3], limit, false))
            res.append(chunk2Str(chunk[4], limit, false))
        }
        res.append(" ")
    }

    // In statement mode the query built so far becomes the table source
    private fun flushStatementMode(res: StringBuilder) {
        // For example, after rawSelect("SELECT * FROM t") in statement mode, res becomes empty and
        // table holds everything written so far, including prefix and select output, so a later
        // implicit FROM outside inject mode writes FROM followed by that text without parentheses.
        if (!statementMode) return
        val value = "$res"
        res.delete(0, res.length)
        table = value
    }

    /**
     * Unlike the other where methods this does not call appendFrom, so a FROM has to come from an
     * earlier chunk.
     */
    fun appendWhere(chunk:Vector<Any>, res: StringBuilder, limit: SQLBuilderLimits) {
        if (chunk.size < 2) return

        // The first condition opens the clause and later ones are joined with AND; inject mode
        // writes a space in place of WHERE.
        if (!whereAdded) {
            if (!injectMode) {
                res.append(" WHERE ")
            } else {
                res.append(" ")
            }
            whereAdded = true
        } else {
            res.append(" AND ")
        }

        for(it in 1 until chunk.size) {
            // Only the last element is a value, and only when it is not the key; for ["where",
            // "age", ">", "30"] indexes 1 and 2 are raw and index 3 is bound.
            val isValue = (it >= 2 && it == chunk.size - 1)
            val value = chunk[it]

            res.append(chunk2Str(value, limit, isValue))
            if (it < chunk.size - 1) {
                res.append(" ")
            }
        }
    }

    fun appendWhereRaw(chunk:Vector<Any>, res: StringBuilder, limit: SQLBuilderLimits) {
        if (chunk.size < 2) return
        // Writes the default FROM first if none has been written.
        appendFrom(Vector(), res, limit)

        if (!whereAdded) {
            if (!injectMode) {
                res.append(" WHERE ")
            } else {
                res.append(" ")
            }
            whereAdded = true
        } else {
            res.append(" AND ")
        }

        for(it in 1 until chunk.size) {
            // Index 2 is the only value position, whatever the chunk length.
            val isValue = (it == 2)
            val value = chunk[it]

            res.append(chunk2Str(value, limit, isValue))
            if (it < chunk.size - 1) {
                res.append(" ")
            }
        }
    }

    /**
     * Renders LEFT JOIN table ON key1 = key2 after making sure a FROM exists; there is no canGrow
     * check.
     */
    fun appendLeftJoin(chunk:Vector<Any>, res: StringBuilder, limit: SQLBuilderLimits) {

        if (chunk.size < 4) return

        appendFrom(Vector(), res, limit)

        res.append(" LEFT JOIN  ")

        if (chunk.size == 4) {
            val table = chunk2Str(chunk[1], limit, false)
            val key1  = chunk2Str(chunk[2], limit, false)

            res.append(table)
            res.append(" ON ")
            res.append(key1)

            val key2 = chunk2Str(chunk[3], limit, false)

            res.append(" = ")
            res.append(key2)
        }
    }

    /**
     * In inject mode the terms build up in localOrderBy with no ORDER BY prefix and with commas
     * between calls.
     */
    fun appendOrderByRaw(chunk:Vector<Any>, res: StringBuilder, limit: SQLBuilderLimits) {

        if (chunk.size < 2) return

        if (chunk.size == 2) {
            val args = chunk[1]

            if (orderByAppend) {
                if (!injectMode)
                    res.append(" , ")
                else
                    localOrderBy += " , "
            } else {
                if (!injectMode)
                    res.append(" ORDER BY ")
                orderByAppend = true
            }

            // For example orderByRaw(Vector("name", "DESC")) on the first call writes ORDER BY,
            // then a space and name, then a space and DESC.
            if (args is Vector<*>) {
                args.forEach {it->
                    val arg = chunk2Str(it, limit, false)
                    if(!injectMode) {
                        res.append(" ")
                        res.append(arg)
                    } else
                        localOrderBy += " $arg"

                }
            } else {
                val arg = chunk2Str(args, limit, false)
                if(!injectMode)
                    res.append(arg)
                else
                    localOrderBy += arg
            }
        }
    }

    fun appendAndWhere(chunk:Vector<Any>, res: StringBuilder, limit: SQLBuilderLimits) {
        val innerChunk = chunk
        if (innerChunk.size < 2) return
        // Nothing is written, not even FROM, when limit.canGrow(2) is false.
        if (!limit.canGrow(2))return

        appendFrom(Vector(), res, limit)
        if (innerChunk.size == 2) {
            if (!whereAdded) {
                if (!injectMode) {
                    res.append(" WHERE ")
                } else {
                    res.append(" ")
                }
                whereAdded = true
            } else {
                res.append(" AND ")
            }

            // Inject mode uses _array2Query_v2, which is given localVValues for collecting bound
            // values; otherwise _array2Query is used. Both get table and an empty map.
            if (innerChunk[1] is Vector<*>) {
                if (injectMode) {
                    res.append(SQLCondition._array2Query_v2(innerChunk[1] as Vector<Any?>, table, HashMap(), localVValues))
                } else {
                    res.append(SQLCondition._array2Query(innerChunk[1] as Vector<Any?>, table, HashMap()))
                }
            }
        }
    }

    fun appendWhereIn(chunk:Vector<Any>, res: StringBuilder, limit: SQLBuilderLimits) {

        // Needs a key and a subquery; shorter chunks write nothing.
        if (chunk.size < 3) return

        // Nothing is written, not even FROM, when limit.canGrow(3) is false.
        if(!limit.canGrow(3)) return
        appendFrom(Vector(), res, limit)

        if (chunk.size == 3) {
            // whereAdded is saved and set before writing, so the keyword is chosen from the state
            // before this chunk.
            val wasAdded = whereAdded
            whereAdded = true

            val key = chunk[1]

            if (wasAdded) {
                res.append(" AND ")
            } else if (!injectMode) {
                res.append(" WHERE ")
            } else {
                res.append(" ")
            }

            res.append(chunk2Str(key, limit, false))
            res.append(" IN (")

            // A SQLBuilder ignores isValue; it is rendered in full and its values merged, so
            // whereIn("id", sub) gives WHERE id IN (sub text).
            res.append(chunk2Str(chunk[2], limit, true))

            res.append(") ")
        }
    }

    fun appendAndWhereRaw(chunk:Vector<Any>, res: StringBuilder, limit: SQLBuilderLimits) {

        // Only two-element chunks write a condition, and the clause is always written raw, never
        // bound.
        if (chunk.size < 2) return

        // Nothing is written, not even FROM, when limit.canGrow(2) is false.
        if(!limit.canGrow(2)) return
        appendFrom(Vector(), res, limit)

        if (chunk.size == 2) {

            if (!whereAdded) {
                if (!injectMode) {
                    res.append(" WHERE ")
                } else {
                    res.append(" ")
                }
                whereAdded = true
            } else {
                res.append(" AND ")
            }

            if (chunk[1] is String) {
                res.append(chunk[1] as String)
            }
        }
    }

    /**
     * There is no limit check here; the text is written as given.
     */
    fun appendRawSelect(chunk:Vector<Any>, res: StringBuilder) {
        if (chunk.size < 2) return

        if (chunk.size == 2) {
            if (chunk[1] is String) {
                res.append(chunk[1] as String)
            }
        }
        flushStatementMode(res)
    }

    // Wraps the query built so far as an aliased subquery
    fun appendAs(chunk:Vector<Any>, res: StringBuilder) {
        if (chunk.size < 2) return

        // For example, with res holding SELECT a FROM t and alias x, the result is (SELECT a FROM
        // t) AS x, prefix included; with nothing written yet only the alias is appended.
        if (res.isNotEmpty()) {
            res.insert(0, "(")
            res.append(") AS ")
        }

        if (chunk.size == 2) {
            if (chunk[1] is String) {
                res.append(chunk[1] as String)
            }
        }
        res.append("")
    }

    /**
     * The nested builder uses the same limits and mode, and its bound values follow this
     * builder's.
     */
    fun appendUnion(chunk:Vector<Any>, res: StringBuilder, limit: SQLBuilderLimits) {
        if (chunk.size < 2) return

        res.append(" UNION ")

        if (chunk.size == 2) {
            res.append(chunk2Str(chunk[1], limit, false))
        }
    }

    /**
     * Writes OR without checking whereAdded or calling appendFrom, so an earlier condition must
     * already be in res for the output to be a valid condition.
     */
    fun appendOrWhereIn(chunk:Vector<Any>, res: StringBuilder, limit: SQLBuilderLimits) {
        res.append(" OR ")

        if (chunk.size == 3) {
            val key = chunk[1]

            res.append(chunk2Str(key, limit, false))
            res.append(" IN (")

            res.append(chunk2Str(chunk[2], limit, true))

            res.append(")")
        }
        res.append(" ")
    }

    /**
     * Same shape as appendWhereIn with NOT IN, but without the canGrow(3) check.
     */
    fun appendWhereNotIn(chunk:Vector<Any>, res: StringBuilder, limit: SQLBuilderLimits) {

        if (chunk.size < 3) return
        appendFrom(Vector(), res, limit)

        if (chunk.size == 3) {
            val wasAdded = whereAdded
            whereAdded = true
            val key = chunk[1]

            if (wasAdded) {
                res.append(" AND ")
            } else if (!injectMode) {
                res.append(" WHERE ")
            } else {
                res.append(" ")
            }

            res.append(chunk2Str(key, limit, false))
            res.append(" NOT IN (")

            res.append(chunk2Str(chunk[2], limit, true))

            res.append(") ")
        }
    }
}
