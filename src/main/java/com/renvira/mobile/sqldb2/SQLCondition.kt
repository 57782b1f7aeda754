/*
 * Turns condition structures into SQL WHERE text. It handles keyed maps (`dict2Query`,
 * `dict2QueryFTS`) and token vectors. A token vector is read by a small state machine, shared by
 * `_array2Query`, `_array2Query_v2` and `_array2QueryFTS`, that passes an `AtomicInteger` state
 * into `val2Oper` so the operator decides how the next token is read. Values reach the SQL through
 * `val2Str` (escaped literals), `val2Str_v2` (bound placeholders collected into a caller vector,
 * in order) or `val2StrFts` (text inside an already opened MATCH quote). The `existsFor*` helpers
 * build the token vectors for duplicate lookups. The JSON helpers log and swallow exceptions,
 * returning empty values.
 */
package com.renvira.mobile.sqldb2

import android.database.DatabaseUtils
import com.renvira.mobile.json.RCJSONArray
import com.renvira.mobile.json.RCJSONObject
import com.renvira.mobile.misc.Helpers
import java.util.Vector
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

object SQLCondition {

    // Appends an operator; IN and LIKE expect a plain value next (state 4), others a value or sub-condition (state 2)
    fun val2Oper(_val: Any?, state: AtomicInteger): String {
        // Non-string operators produce " ?? " and leave the state untouched, so the following
        // token is read in the same state as this one.
        if (_val is String) {
            if ((_val == "IN") || (_val == "LIKE")) {
                state.set(4)
            } else {
                state.set(2)
            }

            // The operator is padded with spaces, so "=" becomes " = ".
            return " " + _val + " "
        }

        return " ?? "
    }

    /**
     * Each string is not inlined but appended to fetch and replaced by "?", so bind arguments line
     * up with placeholders in the order they are met. For example, Vector("a", 3) gives "(?, 3 )"
     * and adds "a" to fetch. Non-strings are inlined with toString, and null becomes ''.
     */
    fun val2Str_v2(_val: Any?, fetch: Vector<String>): String {
        if (_val is String) {
            fetch.add(_val)
            return "?"
        } else if (_val is Vector<*>) {
            var str = ""
            for (item in _val) {
                if (str.length > 0) {
                    str += ","
                }

                str += val2Str_v2(item, fetch)
            }
            return "(" + str + ")"
        }
        val str: String = if (_val != null) {
            _val.toString()
        } else {
            "''"
        }

        return " " + str + " "
    }

    /**
     * Strings become SQL literals through sqlEscapeString, so O'Neil becomes 'O''Neil'. The exact
     * marker "//?//" is passed through as a bare "?" placeholder. Vectors recurse into a
     * parenthesised, comma-separated list, such as ('a','b') for IN.
     */
    fun val2Str(_val: Any?): String {
        if (_val is String) {
            if (_val == "//?//") {
                return "?"
            }

            return DatabaseUtils.sqlEscapeString(_val)
        } else if (_val is Vector<*>) {
            var str = ""
            for (item in _val) {
                if (str.length > 0) {
                    str += ","
                }
                str += val2Str(item)
            }
            return "(" + str + ")"
        }
        val str: String = if (_val != null) {
            _val.toString()
        } else {
            "''"
        }

        return " " + str + " "
    }

    /**
     * Only single quotes are doubled and no surrounding quotes are added, because the preceding
     * "MATCH '" operator already opened the literal. For example, it's becomes it''s. Vector items
     * still go through val2Str and are therefore fully quoted.
     */
    fun val2StrFts(_val: Any): String {
        if (_val is String) {
            return "" + _val.replace("'", "''")
        } else if (_val is Vector<*>) {
            var str = ""
            for (item in _val) {
                if (str.length > 0) {
                    str += ","
                }
                str += val2Str(item)
            }
            return "(" + str + ")"
        }
        return " " + _val + " "
    }

    @Suppress("unused")
    fun dict2Query(
        condition: HashMap<String, Any>,
        operation: String,
        table: String,
        jsonMap: HashMap<String, String>,
        tableStruct: HashMap<String, Any>
    ): String {
        // An empty map yields a single space, so callers can always concatenate the result into a
        // statement.
        if (condition.size == 0) {
            return " "
        } else {
            return " WHERE (" + _dict2Query(condition, operation, table, jsonMap, tableStruct) + ")"
        }
    }

    /**
     * Joins every non-null, non-empty entry with operation. The counter i counts only emitted
     * terms, so the separator never precedes the first term, even when earlier keys were skipped.
     */
    fun _dict2Query(
        condition: HashMap<String, Any>,
        operation: String,
        table: String,
        jsonMap: HashMap<String, String>,
        tableStruct: HashMap<String, Any>
    ): String {
        if (condition.size == 0) {
            return " "
        }

        val keys: Set<String> = condition.keys

        var where = ""

        var i = 0
        for (key in keys) {
            // Null values are skipped rather than rendered.
            val _val: Any = condition[key] ?: continue

            if (_val is String && _val.isEmpty()) {
                continue
            }

            if (i > 0) {
                where += " " + operation + " "
            }

            // The key is mapped to a column expression through SQLDB.column2Value with the table
            // and jsonMap.
            val colName: String = SQLDB.column2Value(table, key, jsonMap)

            // A Vector value holds an operator and an optional operand, appended unescaped. For
            // example, [">", 5] gives "(col > 5)" and ["IS NULL"] gives "(col IS NULL)". A Vector
            // with no elements adds nothing, but the separator has already been appended.
            if (_val is Vector<*>) {
                if (_val.size == 1) {
                    where += "(" + colName
                    where += " " + _val[0] + ")"
                } else if (_val.size >= 2) {
                    where += "(" + colName
                    where += " " + _val[0] + " "
                    where += _val[1].toString() + ")"
                }
            } else if (_val is String) {
                // A string starting with "& " is appended raw after the column, so the caller
                // supplies the whole comparison.
                if (_val.indexOf("& ") == 0) {
                    where += colName + " " + _val
                } else {
                    where += if (!tableStruct.containsKey(colName) && colName != "id" && colName != "rowid") {
                        colName + " LIKE "
                    } else {
                        colName + " = "
                    }
                    where += val2Str(_val)
                }
            } else {
                where += colName + " = "
                where += val2Str(_val)
            }

            i++
        }

        return where
    }

    /**
     * Delegates to _array2Query, which adds its own outer parentheses.
     */
    fun array2Query(condition: Vector<Any?>, table: String, jsonMap: HashMap<String, String>): String {
        if (condition.size == 0) {
            return " "
        } else {
            return " WHERE " + _array2Query(condition, table, jsonMap)
        }
    }

    /**
     * Same walk as _dict2Query, but keys are used verbatim as columns, there is no LIKE choice,
     * and the result carries its own " WHERE (" ... ")".
     */
    fun dict2QueryFTS(
        condition: HashMap<String, Any>,
        operation: String,
        table: String?
    ): String {
        if (condition.size == 0) {
            return " "
        }

        val keys: Set<String> = condition.keys

        var where = " WHERE ("

        var i = 0
        for (key in keys) {
            // Nulls are not skipped here: a null value ends up as "key =  '' " through val2Str.
            val _val: Any? = condition[key]

            if (_val is String && _val.isEmpty()) {
                continue
            }

            if (i > 0) {
                where += " " + operation + " "
            }

            if (_val is Vector<*>) {
                if (_val.size == 1) {
                    where += "(" + key
                    where += " " + _val[0] + ")"
                } else if (_val.size >= 2) {
                    where += "(" + key
                    where += " " + _val[0] + " "
                    where += _val[1].toString() + ")"
                }
            } else if (_val is String) {
                if (_val.indexOf("& ") == 0) {
                    where += key + " " + _val
                } else {
                    where += key + " = "
                    where += val2Str(_val)
                }
            } else {
                where += key + " = "
                where += val2Str(_val)
            }

            i++
        }

        where += ")"

        return where
    }

    /**
     * Starts the FTS walk outside any MATCH literal.
     */
    @JvmStatic
    fun array2QueryFTS(condition: Vector<Any?>, table: String): String {
        if (condition.size == 0) {
            return " "
        } else {
            return " WHERE " + _array2QueryFTS(condition, table, false)
        }
    }

    /**
     * The state machine works as follows. 0 reads a left operand (nested vector recursed, or
     * column name mapped). 1 reads an operator. 2 reads a right operand (vector recursed, or
     * value). 3 reads a connector such as AND. 4 reads a plain value after IN or LIKE. After a
     * connector, val2Oper sets state 2, so conditions must be nested vectors, as in
     * [[a,=,x],"AND",[b,=,y]]. globalFetch is shared down the recursion, keeping placeholder
     * order.
     */
    @Suppress("UNCHECKED_CAST")
    fun _array2Query_v2(condition: Vector<Any?>, table: String, jsonMap: HashMap<String, String>, globalFetch: Vector<String>): String {
        val state = AtomicInteger(0)
        val s = condition.size
        var q = "("

        for (i in 0 until s) {
            val subj: Any? = condition[i]
            if (state.get() == 0) {
                q += if (subj is Vector<*>)
                    _array2Query_v2(subj as Vector<Any?>, table, jsonMap, globalFetch)
                else if (subj is String)
                    SQLDB.column2Value(table, subj, jsonMap)
                else
                    " ?? "
                state.set(1)
            } else if (state.get() == 1) {
                q += val2Oper(subj, state)
            } else if (state.get() == 2) {
                // A value here becomes a "?" placeholder if it is a string; a nested vector
                // becomes a bracketed subcondition.
                q += if (subj is Vector<*>)
                    _array2Query_v2(subj as Vector<Any?>, table, jsonMap, globalFetch)
                else
                    val2Str_v2(subj, globalFetch)

                state.set(3)
            } else if (state.get() == 3) {
                q += val2Oper(subj, state)
            } else if (state.get() == 4) {
                // After IN, a vector value renders as a placeholder list such as "(?,?)" rather
                // than a subcondition.
                q += val2Str_v2(subj, globalFetch)
                state.set(3)
            }
        }

        q += ")"

        return q
    }

    /**
     * Same state machine as _array2Query_v2, but values are inlined as escaped literals through
     * val2Str. Tracing [[hash,LIKE,"abc"],"AND",[deleted,=,0]]: the first vector recurses to
     * "(<hash col> LIKE 'abc')", AND moves to state 2, and the second vector recurses.
     */
    @Suppress("UNCHECKED_CAST")
    fun _array2Query(condition: Vector<Any?>, table: String, jsonMap: HashMap<String, String>): String {
        val state = AtomicInteger(0)
        val s = condition.size
        var q = "("

        for (i in 0 until s) {
            val subj: Any? = condition[i]
            if (state.get() == 0) {
                q += if (subj is Vector<*>)
                    _array2Query(subj as Vector<Any?>, table, jsonMap)
                else if (subj is String)
                    SQLDB.column2Value(table, subj, jsonMap)
                else
                    " ?? "
                state.set(1)
            } else if (state.get() == 1) {
                q += val2Oper(subj, state)
            } else if (state.get() == 2) {
                q += if (subj is Vector<*>)
                    _array2Query(subj as Vector<Any?>, table, jsonMap)
                else if (subj is String && subj.indexOf("(") == 0)
                    subj
                else
                    val2Str(subj)

                state.set(3)
            } else if (state.get() == 3) {
                q += val2Oper(subj, state)
            } else if (state.get() == 4) {
                q += val2Str(subj)
                state.set(3)
            }
        }

        q += ")"

        return q
    }

    /**
     * Column names are used as given, without column2Value. inMatch is copied into each recursive
     * call, so nested vectors inherit match mode from their parent, but changes made inside a
     * child never propagate back.
     */
    private fun _array2QueryFTS(condition: Vector<*>, table: String?, inMatch: Boolean): String {
        var inMatch = inMatch
        val state = AtomicInteger(0)
        val s = condition.size
        var q = "("

        for (i in 0 until s) {
            val subj: Any? = condition[i]
            if (state.get() == 0) {
                q += if (subj is Vector<*>)
                    _array2QueryFTS(subj, table, inMatch)
                else if (subj is String)
                    subj
                else
                    " ?? "
                state.set(1)
            } else if (state.get() == 1) {
                q += val2Oper(subj, state)
                // Only the exact operator token "MATCH '" switches on match mode, and it stays on
                // for the rest of this level.
                if (subj is String && subj == "MATCH '") {
                    inMatch = true
                }
            } else if (state.get() == 2) {
                var inMatchStr = ""
                if (subj is Vector<*>) {
                    inMatchStr = _array2QueryFTS(subj, table, inMatch)
                } else {
                    // In match mode, a null value throws a NullPointerException from the !!
                    // operator.
                    if (inMatch) inMatchStr =
                        val2StrFts(subj!!) else inMatchStr = val2Str(subj)
                }
                q += inMatchStr

                state.set(3)
            } else if (state.get() == 3) {
                q += val2Oper(subj, state)
                if (subj is String && subj == "MATCH '") {
                    inMatch = true
                }
            } else if (state.get() == 4) {
                var inMatchStr = ""
                // After IN or LIKE, match mode likewise decides between val2StrFts and val2Str.
                if (inMatch) inMatchStr =
                    val2StrFts(subj!!) else inMatchStr = val2Str(subj)
                q += inMatchStr

                state.set(3)
            }
        }

        q += ")"

        return q
    }

    /**
     * Only RCJSONArray and RCJSONObject are serialized, escaped with Helpers.sqlEscapeString and
     * wrapped in single quotes. Every other input, including null, returns "", and so does any
     * exception, which is logged first.
     */
    @JvmStatic
    fun json2StrQuoted(jsonVal: Any?): String {
        try {
            if (jsonVal is RCJSONArray) {
                return "'" + Helpers.sqlEscapeString(jsonVal.toString()) + "'"
            } else if (jsonVal is RCJSONObject) {
                return "'" + Helpers.sqlEscapeString(jsonVal.toString()) + "'"
            }
        } catch (e: Exception) {
            Helpers.log("sqldb ", e.toString())
        }

        return ""
    }

    /**
     * Same as json2StrQuoted, but the escaped text is returned without the surrounding quotes.
     */
    @JvmStatic
    fun json2StrPlain(jsonVal: Any?): String {
        try {
            if (jsonVal is RCJSONArray) {
                return Helpers.sqlEscapeString(jsonVal.toString())
            } else if (jsonVal is RCJSONObject) {
                return Helpers.sqlEscapeString(jsonVal.toString())
            }
        } catch (e: Exception) {
            Helpers.log("sqldb ", e.toString())
        }

        return ""
    }

    /**
     * Handles the org.json types instead of the RC wrappers and returns toString output without
     * any escaping.
     */
    @Suppress("unused")
    @JvmStatic
    fun json2StrPlain_(jsonVal: Any?): String {
        try {
            if (jsonVal is JSONArray) {
                return jsonVal.toString()
            } else if (jsonVal is JSONObject) {
                return jsonVal.toString()
            }
        } catch (e: Exception) {
            Helpers.log("sqldb ", e.toString())
        }

        return ""
    }

    /**
     * Never throws: any parse failure is logged and an empty RCJSONArray is returned.
     */
    @JvmStatic
    fun str2JsonA(jsonStr: String?): RCJSONArray {
        try {
            return RCJSONArray.create(jsonStr)
        } catch (e: Exception) {
            Helpers.log("sqldb ", e.toString())
        }

        return RCJSONArray()
    }

    /**
     * Never throws: any parse failure is logged and an empty RCJSONObject is returned.
     */
    @JvmStatic
    fun str2Json(jsonStr: String?): RCJSONObject {
        try {
            return RCJSONObject.create(jsonStr)
        } catch (e: Exception) {
            Helpers.log("sqldb ", e.toString())
        }

        return RCJSONObject()
    }

    /**
     * Builds a token vector for _array2Query that matches non-deleted rows by file hash. It adds
     * an optional collection restriction and one id != term per ignored id. Returns null when the
     * hash is null or empty.
     */
    @JvmStatic
    fun existsForSha(sha256: String?, inColl: String?, ignore: Vector<String>?): Vector<Any?>? {
        if (sha256 == null || sha256.isEmpty()) {
            return null
        }

        val query = Vector<Any?>()
        val cond1 = Vector<Any>()

        cond1.add("primary_file_hash")
        cond1.add("LIKE")
        // Because LIKE puts the state machine in state 4, the hash is rendered with val2Str and
        // escaped.
        cond1.add(sha256)
        query.add(cond1)

        if (inColl != null && inColl.length > 0) {
            query.add("AND")

            val cond2 = Vector<Any>()
            cond2.add("collection_id")
            cond2.add("LIKE")
            cond2.add(inColl)
            query.add(cond2)
        }

        if (ignore != null && ignore.size > 0) {
            for (ign in ignore) {
                query.add("AND")

                val cond = Vector<Any>()
                cond.add("id")
                cond.add("!=")
                cond.add(ign)
                query.add(cond)
            }
        }

        // The deleted = 0 term is always last and always joined with AND.
        query.add("AND")
        val cond2 = Vector<Any>()
        cond2.add("deleted")
        cond2.add("=")
        cond2.add(0)
        query.add(cond2)

        return query
    }

    /**
     * Matches rows by any of the external identifiers (OR'd together) and/or by file hash, then
     * narrows by collection, ignored ids and deleted = 0.
     */
    @JvmStatic
    fun existsForExtIds(extIds: RCJSONObject?, sha256: String?, inColl: String?, ignore: Vector<String>?): Vector<Any?>? {
        val query = Vector<Any?>()

        if (extIds != null && extIds.length() > 0) {

            val extIdQuery = Vector<Any?>()
            var first = true

            val keys = extIds.keys()
            var hasValues = false
            while (keys.hasNext()) {
                val id = keys.next() as String

                // Only the keys doi, pmid, pmcid, arxiv, gsid and patent_id are considered. Any
                // other key is ignored.
                if (id != "doi" && id != "pmid" && id != "pmcid" && id != "arxiv" && id != "gsid" && id != "patent_id") {
                    continue
                }

                val value = extIds.get(id)

                val valueStr: String

                if (value is String) {
                    valueStr = value
                } else if (value is Int || value is Long || value is Double || value is Float) {
                    valueStr = "" + value
                } else {
                    continue
                }

                hasValues = true

                if (!first) {
                    extIdQuery.add("OR")
                }
                // Each identifier is its own [id, =, value] vector, and the OR tokens sit between
                // them inside extIdQuery.
                val extIdTmpQuery = Vector<String>()
                extIdTmpQuery.add(id)
                extIdTmpQuery.add("=")
                extIdTmpQuery.add(valueStr)
                extIdQuery.add(extIdTmpQuery)
                first = false
            }

            // The OR group is added as one nested vector, so it binds together before the later
            // AND terms. It is left out when no usable value was found, avoiding an empty group.
            if (hasValues) {
                query.add(extIdQuery)
            }
        }

        if (sha256 != null) {
            if (sha256.length > 0) {
                if (query.size > 0) {
                    query.add("AND")
                }

                val cond = Vector<String>()
                cond.add("primary_file_hash")
                cond.add("=")
                cond.add(sha256)
                query.add(cond)
            }
        }

        // Without any identifier or hash, the result is null, so the collection and ignore filters
        // never form a query on their own.
        if (query.size == 0) {
            return null
        }

        if (inColl != null && inColl.length > 0) {
            query.add("AND")

            val cond = Vector<String>()
            cond.add("collection_id")
            cond.add("=")
            cond.add(inColl)
            query.add(cond)
        }

        if (ignore != null && ignore.size > 0) {
            for (ign in ignore) {
                query.add("AND")

                val cond = Vector<String>()
                cond.add("id")
                cond.add("!=")
                cond.add(ign)
                query.add(cond)
            }
        }

        query.add("AND")
        val cond = Vector<Any>()
        cond.add("deleted")
        cond.add("=")
        cond.add(0)
        query.add(cond)

        return query
    }

    /**
     * Returns null unless at least one of doi, pmid or sha256 is non-empty. Otherwise it produces
     * [collection cond, "AND", idsGroup, "AND", deleted cond], with the collection part present
     * only when inColl is set.
     */
    @JvmStatic
    fun existsFor(doi: String?, pmid: String?, sha256: String?, inColl: String?): Vector<Any?>? {
        if ((doi == null || doi.isEmpty()) && (pmid == null || pmid.isEmpty()) && (sha256 == null || sha256.isEmpty())) {
            return null
        }

        val query = Vector<Any?>()
        val idsQuery = Vector<Any?>()

        if (inColl != null && inColl.length > 0) {
            val cond = Vector<Any>()
            cond.add("collection_id")
            cond.add("=")
            cond.add(inColl)
            query.add(cond)
            // The connector follows the collection condition, so in the state machine the ids
            // group is read as the right operand after AND.
            query.add("AND")
        }

        if (doi != null && doi.length > 0) {
            val cond = Vector<String>()
            cond.add("doi")
            cond.add("=")
            cond.add(doi)
            idsQuery.add(cond)
        }

        if (pmid != null && pmid.length > 0) {
            // OR is added only between identifiers. For example, doi "d" and pmid "7" give
            // [[doi,=,d],"OR",[pmid,=,7]].
            if (idsQuery.isNotEmpty()) {
                idsQuery.add("OR")
            }

            val cond = Vector<String>()
            cond.add("pmid")
            cond.add("=")
            cond.add(pmid)
            idsQuery.add(cond)
        }

        if (sha256 != null && sha256.length > 0) {
            if (idsQuery.isNotEmpty()) {
                idsQuery.add("OR")
            }

            val cond = Vector<String>()
            cond.add("primary_file_hash")
            cond.add("=")
            cond.add(sha256)
            idsQuery.add(cond)
        }

        query.add(idsQuery)

        query.add("AND")
        val cond = Vector<Any>()
        cond.add("deleted")
        cond.add("=")
        cond.add(0)
        query.add(cond)

        return query
    }

    /**
     * Unlike the other existsFor helpers, this one returns finished SQL text rather than a token
     * vector, and it uses only doi and pmid.
     */
    @JvmStatic
    fun existsForFTS(doi: String?, pmid: String?): String? {
        if ((doi == null || doi.isEmpty()) && (pmid == null || pmid.isEmpty())) {
            return null
        }

        val q = StringBuilder(" WHERE ")

        var added = false
        if (doi != null && doi.length > 0) {
            // The identifier is wrapped in double quotes to form an FTS phrase, and the result is
            // then escaped as a SQL literal. For example, abc becomes doi MATCH '"abc"'.
            q.append(" doi  MATCH ").append(DatabaseUtils.sqlEscapeString("\"" + doi + "\""))
            added = true
        }

        if (pmid != null && pmid.length > 0) {
            // OR is emitted only when a doi term precedes the pmid term.
            if (added) {
                q.append(" OR ")
            }
            q.append(" pmid  MATCH ").append(DatabaseUtils.sqlEscapeString("\"" + pmid + "\""))
        }

        return q.toString()
    }

}
