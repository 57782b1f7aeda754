/*
 * Turns a search string into a validity flag, a sanitized string, a nested structure or an SQL
 * builder by parsing it with the generated QueryString lexer and parser and walking the tree with
 * a visitor. The SQL visitor is bound to a table name and yields its builder through rootBuilder
 * after the walk, while the sanitizing visitor builds a string or a Vector. defaultOper is set on
 * each visitor before visit, so it applies across the whole tree.
 */
package com.renvira.mobile.queryparser

import com.renvira.mobile.json.RCJSONObject
import com.renvira.mobile.misc.Helpers
import com.renvira.mobile.sqldb2.SQLBuilder
import com.renvira.mobile.sqldb2.SQLDBTable
import java.util.Calendar
import java.util.Locale
import java.util.Vector
import java.util.regex.Pattern
import org.antlr.v4.runtime.CharStreams
import org.antlr.v4.runtime.CommonTokenStream

class QueryGenerator {
    /**
     * Runs the same pipeline as generate but discards the builder. Only rcQuery.QueryError is
     * caught, logged and turned into false, so any other exception from parsing or building
     * reaches the caller.
     */
    fun isValid(
        query: String?,
        forTable: String,
        defaultOper: String,
        db: SQLDBTable?
    ): Boolean {
        return try {
            val tokens = CommonTokenStream(QueryStringLexer(CharStreams.fromString(query)))
            val tree = QueryStringParser(tokens).query()
            val visitor = QueryStringSQLVisitor(forTable).apply {
                this.defaultOper = defaultOper
            }
            visitor.visit(tree)
            visitor.rootBuilder(db)
            true
        } catch (e: rcQuery.QueryError) {
            Helpers.log("query", e.toString())
            false
        }
    }

    /**
     * Unlike its siblings, this has no catch, so a rcQuery.QueryError raised during the walk
     * propagates to the caller.
     */
    fun getStruct(query: String?, defaultOper: String): Vector<Any?> {
        val tokens = CommonTokenStream(QueryStringLexer(CharStreams.fromString(query)))
        val tree = QueryStringParser(tokens).query()
        val visitor = QueryStringSanitazeVisitor().apply {
            this.defaultOper = defaultOper
        }
        visitor.visit(tree)
        return visitor.buildStruct()
    }

    /**
     * Returns an empty string on rcQuery.QueryError, so a failed query looks the same as one that
     * sanitizes to nothing.
     */
    fun sanitaze(query: String?, defaultOper: String, appendDefOper: Boolean, replaceGreek: Boolean): String {
        return try {
            val tokens = CommonTokenStream(QueryStringLexer(CharStreams.fromString(query)))
            val tree = QueryStringParser(tokens).query()
            val visitor = QueryStringSanitazeVisitor().apply {
                this.defaultOper = defaultOper
            }
            visitor.visit(tree)
            visitor.buildString(appendDefOper, replaceGreek)
        } catch (e: rcQuery.QueryError) {
            Helpers.log("query", e.toString())
            ""
        }
    }

    fun generate(query: String?, forTable: String, defaultOper: String, db: SQLDBTable?): SQLBuilder {
        return try {
            val tokens = CommonTokenStream(QueryStringLexer(CharStreams.fromString(query)))
            val tree = QueryStringParser(tokens).query()
            val visitor = QueryStringSQLVisitor(forTable).apply {
                this.defaultOper = defaultOper
            }
            visitor.visit(tree)
            visitor.rootBuilder(db)
        } catch (e: rcQuery.QueryError) {
            Helpers.log("query", e.toString())
            // On a query error the caller gets a builder made from an empty string, not null.
            SQLBuilder("")
        }
    }

    companion object {
        /**
         * Replaces each now-N<unit> token with the date N units before the current time, formatted
         * by Helpers.stringFromDate. For example, now-7d becomes the date seven days ago. The unit
         * letter is case-sensitive, so M means months and m means minutes.
         */
        fun replaceNowOp(searchExp: String): String {
            val pattern = "now-(\\d+)([dMmys])"
            val relativeDateRegexp = Pattern.compile(pattern)
            val matcher = relativeDateRegexp.matcher(searchExp)
            matcher.region(0, searchExp.length)
            matcher.reset()

            var fixedSearchExp = searchExp
            var searching = true
            while (searching) {
                if (matcher.find()) {
                    val fullExp = matcher.group(0)
                    val number = matcher.group(1).lowercase(Locale.getDefault())
                    val pivot = matcher.group(2)

                    var calType = 0
                    when(pivot) {
                        "d" -> calType = Calendar.DAY_OF_YEAR
                        "y" -> calType = Calendar.YEAR
                        "M" -> calType = Calendar.MONTH
                        "m" -> calType = Calendar.MINUTE
                        "s" -> calType = Calendar.SECOND
                    }

                    val c = Calendar.getInstance()
                    // A digit run too long for Int makes toInt throw NumberFormatException, which
                    // is not caught here.
                    c.add(calType, -1*number.toInt())
                    c.firstDayOfWeek = Calendar.MONDAY;

                    // replace rewrites every occurrence of this text at once, so later matches of
                    // a repeated token find nothing left to change. The matcher keeps scanning the
                    // original input, not this copy.
                    fixedSearchExp = fixedSearchExp.replace(fullExp, Helpers.stringFromDate(c.time))
                }
                else {
                    searching = false
                }
            }

            return fixedSearchExp
        }

        /**
         * Registers each alias under its key with whitespace turned into underscores, so first
         * author becomes first_author. A field already in the shared map is left untouched, so
         * earlier entries win over later ones.
         */
        fun loadAliasesWithData(aliases: RCJSONObject) {
            for (key in aliases.keys()) {
                val value = aliases.getString(key)
                val field = key.replace("\\s".toRegex(), "_")
                if (!rcQuery.QueryPart.fieldMap.containsKey(field)) {
                    rcQuery.QueryPart.fieldMap[field] = rcQuery.QueryPart.fieldMapEntry(value)
                }
            }
        }
    }
}
