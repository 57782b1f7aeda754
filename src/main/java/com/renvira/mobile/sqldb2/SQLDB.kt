/*
 * Wraps one shared SQLite database behind a companion object that holds the handle, a lock and one
 * object per table. Callers open the database with open(), then fetch table objects through
 * accessors that run setup() on first use. Reads and writes go through openRaw(), which reopens
 * the handle when it reports closed; most of these calls run inside synchronized(_locker). A
 * second group of helpers turns filters, column sets, JSON field maps and data objects into SQL
 * text, mapping logical fields to JSON_EXTRACT or json_set on a table's json column. exec, exec_,
 * exec_v2 and insertOrReplace refuse to write once read-only mode is entered, and pass
 * SQLiteFullException to the main activity.
 */
package com.renvira.mobile.sqldb2

import com.renvira.mobile.MainActivity
import com.renvira.mobile.json.RCJSONArray
import com.renvira.mobile.json.RCJSONObject
import com.renvira.mobile.misc.Helpers
import java.util.HashMap
import java.util.Vector
import org.json.JSONException
import org.sqlite.database.sqlite.SQLiteFullException
import org.sqlite.database.sqlite.SQLiteStatement

/**
 * An instance carries only compile(); all state and the other entry points live in the companion
 * object, so every SQLDB instance works on the same handle and lock.
 */
class SQLDB {

    /**
     * Unlike the companion's _compile, this takes _locker first, and returns null when openRaw()
     * cannot produce an open handle.
     */
    fun compile(query: String?): SQLiteStatement? {
        synchronized(_locker) {
            if (!openRaw()) return null
            return _sqlDb!!.compile(query)
        }
    }


    /**
     * Every field here is process-wide, so opening, closing and read-only mode affect all callers
     * at once.
     */
    companion object {

        @JvmField var userId: String? = null // userId of the DB to open

        /**
         * Each table object starts with _table == Table.none, gets set up lazily by its accessor
         * below, and has releaseAll_() called on it by close_().
         */
        var _colls = SQLDBColl() // our colls table representation

        var _items = SQLDBItems() // our items table representation

        var _itemsFts = SQLDBItemsFts() // our itemsFts table representation

        var _lists = SQLDBLists() // our lists table representation

        var _tags = SQLDBTags() // our tags table representation

        var _tasks = SQLDBTasks()  // our tasks table representation

        var _metrics = SQLDBMetrics() // our metrics table representation

        var _metadata = SQLDBMetadata() // our metadata table representation

        /**
         * The sync stores follow the same lifecycle as the table objects: sync() and tosync() set
         * them up lazily, and close_() releases them.
         */
        var _sync = SQLDBSyncStore()
        var _tosync = SQLDBToSyncStore()

        var _files = SQLDBFiles() // our files table representation

        var _annots = SQLDBAnnots() // our annots table representation
        var _smartlists = SQLDBSmartLists() // our smartlists table representation
        var _fulltext = SQLDBFullText() // our fulltext table representation

        /**
         * open() and setupDb() assign this before SQLDBDatabase.openGlobalDb() is called.
         * closeDb() clears it, and setupDb() clears it again once it has finished.
         */
        var _sqlDbFilePath: String? = null

        /**
         * Null means no handle. openRaw() creates one lazily and replaces it when isOpen reports
         * false, and close_() nulls it before the global database is closed.
         */
        var _sqlDb: SQLDBDatabase? = null // our sqlDb global object


        /**
         * Nothing in this class ever resets this once enterReadOnlyMode() sets it.
         */
        private var _readOnlyMode = false

        /**
         * Most entry points synchronize on this lock. locker() hands it out, so code elsewhere can
         * hold the same monitor across several calls, for example around _compile and
         * _execInsert_v2.
         */
        protected val _locker = Any()


        /**
         * The first call, seen by _table still being Table.none, runs setup(); every later call
         * returns the same object without touching it. The test and setup() run outside _locker.
         */
        @JvmStatic fun annots(): SQLDBAnnots {
            if (_annots._table == SQLDBDatabase.Table.none)   _annots.setup()
            return _annots
        }

        @JvmStatic fun fulltext(): SQLDBFullText {
            if (_fulltext._table == SQLDBDatabase.Table.none)   _fulltext.setup()
            return _fulltext
        }

        @JvmStatic fun items(): SQLDBItems {
            if (_items._table == SQLDBDatabase.Table.none)   _items.setup()
            return _items
        }

        @JvmStatic fun itemsFts(): SQLDBItemsFts {
            if (_itemsFts._table == SQLDBDatabase.Table.none) _itemsFts.setup()
            return _itemsFts
        }

        @JvmStatic fun colls(): SQLDBColl {
            if (_colls._table == SQLDBDatabase.Table.none)   _colls.setup()
            return _colls
        }

        @JvmStatic fun lists(): SQLDBLists {
            if (_lists._table == SQLDBDatabase.Table.none)   _lists.setup()
            return _lists
        }

        @JvmStatic fun smartlists(): SQLDBSmartLists {
            if (_smartlists._table == SQLDBDatabase.Table.none)    _smartlists.setup()
            return _smartlists
        }

        @JvmStatic fun tags(): SQLDBTags {
            if (_tags._table == SQLDBDatabase.Table.none)   _tags.setup()
            return _tags
        }

        @JvmStatic fun tasks(): SQLDBTasks {
            if (_tasks._table == SQLDBDatabase.Table.none)   _tasks.setup()
            return _tasks
        }

        @JvmStatic fun metadata(): SQLDBMetadata {
            if (_metadata._table == SQLDBDatabase.Table.none)    _metadata.setup()
            return _metadata
        }

        @JvmStatic fun metrics(): SQLDBMetrics {
            if (_metrics._table == SQLDBDatabase.Table.none)    _metrics.setup()
            return _metrics
        }

        @JvmStatic fun sync(): SQLDBSyncStore {
            if (_sync._table == SQLDBDatabase.Table.none)    _sync.setup()
            return _sync
        }

        @JvmStatic fun tosync(): SQLDBToSyncStore {
            if (_tosync._table == SQLDBDatabase.Table.none)    _tosync.setup()
            return _tosync
        }

        @JvmStatic fun files(): SQLDBFiles {
            // Like the other accessors, this one calls setup() while _table is still Table.none.
            if (_files._table == SQLDBDatabase.Table.none)   _files.setup()
            return _files
        }


        // ---------------------------------------------------------------------
        // closeDb
        // ---------------------------------------------------------------------
        @JvmStatic fun closeDb(force: Boolean) {
            // close_() releases the table objects and closes the global database with the given
            // force flag. The path, handle and userId are then cleared, all while _locker is held.
            synchronized(_locker) {
                close_(force)
                _sqlDbFilePath = null
                _sqlDb = null
                userId = null
            }
        }

        // ---------------------------------------------------------------------
        // open
        // ---------------------------------------------------------------------
        @JvmStatic fun open(path: String?, withUser: String?): Boolean {
            // Returns false only for a null path or user. Otherwise it returns true even when
            // openGlobalDb() gave back null, so the result does not show whether a handle now
            // exists.
            if (withUser == null || path == null) return false
            synchronized(_locker) {
                // When a handle already exists, userId keeps its earlier value and only the path
                // is overwritten. A second open() with another user therefore keeps the first
                // user's handle.
                if (_sqlDb == null) {
                    _sqlDbFilePath = path
                    userId = withUser
                    _sqlDb = SQLDBDatabase.openGlobalDb()
                }

                // we must have opened it by now
                if (_sqlDb != null) _sqlDbFilePath = path
            }

            return true
        }

        // ---------------------------------------------------------------------
        // openRaw
        // ---------------------------------------------------------------------
        @JvmStatic fun openRaw(): Boolean {
            // A handle that reports !isOpen is dropped with a forced close_(), which also releases
            // every table object, before a new one is requested. openRaw() takes no lock itself;
            // most callers here invoke it inside synchronized(_locker).
            if (_sqlDb != null && !_sqlDb!!.isOpen) close_(true)
            if (_sqlDb == null) _sqlDb = SQLDBDatabase.openGlobalDb()

            // True only when a handle exists and is open. The _sqlDb!! dereferences that follow a
            // true result therefore rely on nothing else changing _sqlDb, which is what the
            // surrounding lock is for.
            return _sqlDb != null && _sqlDb!!.isOpen
        }

        // ---------------------------------------------------------------------
        // close_
        // ---------------------------------------------------------------------
        private fun close_(force: Boolean) {

            // _sqlDb is nulled first so nothing here reuses it. Every table object then runs
            // releaseAll_() before closeGlobalDb() is called.
            _sqlDb = null
            _colls.releaseAll_()
            _items.releaseAll_()
            _itemsFts.releaseAll_()
            _lists.releaseAll_()
            _tags.releaseAll_()
            _tasks.releaseAll_()
            _metrics.releaseAll_()
            _metadata.releaseAll_()
            _sync.releaseAll_()
            _tosync.releaseAll_()
            _files.releaseAll_()
            _annots.releaseAll_()
            _smartlists.releaseAll_()
            _fulltext.releaseAll_()

            SQLDBDatabase.closeGlobalDb(force)
        }


        // ---------------------------------------------------------------------
        // composeQuery
        // ---------------------------------------------------------------------
        fun composeQueryS(operation: String, filter: Any?, columns: Set<String>?, orderedBy: Vector<Any>?, table: String, jsonMap: HashMap<String, String>, tableStruct: HashMap<String, Any>?): String  {
            // Example: "SELECT" with columns {abstract, collections}, where jsonMap maps
            // collections to "$.collections", on table items gives "SELECT abstract ,
            // JSON_EXTRACT(items.json, '$.collections') as collections  FROM items " followed by
            // the condition and ORDER BY. Other operations get nothing between the operation and
            // FROM, as in "DELETE  FROM items ".
            val query: StringBuilder = StringBuilder("$operation ")
            if (operation == "SELECT") {
                if (columns != null && columns.isNotEmpty()) {
                    query.append(columns2Name(table, columns, jsonMap))
                } else {
                    query.append("*")
                }
            }
            query.append(" FROM $table ")
                    .append(_composeQuery(filter, orderedBy, table, jsonMap, tableStruct))
            return query.toString()
        }

        /**
         * Returns only the condition part, joined with AND through condition_v2. It has no
         * operation, FROM or ORDER BY.
         */
        fun composeQuery_v2(filter: Any?, table: String, jsonMap: HashMap<String, String>, tableStruct: HashMap<String, Any>?): String {
            return _composeQuery_v2(filter, table, jsonMap, tableStruct)
        }

        fun composeQuery(operation: String, filter: Any?, column: String?, orderedBy: Vector<Any>?, table: String, jsonMap: HashMap<String, String>, tableStruct: HashMap<String, Any>?): String {
            // A single column goes through column2Name, so a null column yields "SELECT  from
            // items". The output of _composeQuery is appended directly after the table name.
            var query = "$operation ${column2Name(table, column, jsonMap)} from $table"
            query += _composeQuery(filter, orderedBy, table, jsonMap, tableStruct)
            return query
        }

        @JvmStatic fun composeQueryFTS(operation: String, filter: Any?, column: String, orderedBy: Vector<Any>?, table: String): String {
            // The column is qualified with the table name and is not looked up in any jsonMap.
            // Table t with column id gives "SELECT t.id from t" plus the FTS condition and
            // ordering.
            var query = "$operation $table.$column from $table"
            query += _composeQueryFTS(filter, orderedBy, table)
            return query
        }

        fun _composeQueryFTS(filter: Any?, orderedBy: Vector<Any>?, table: String?): String {

            // Unlike _composeQuery, the first ordering entry may be a Vector of names joined with
            // commas, and no name is mapped to JSON. Later entries are used only when they are
            // Strings. Example: ["title", "created DESC"] gives " ORDER BY title,  created DESC".
            // If the first entry is neither a String nor a Vector, nbdone stays 0 and the next
            // String follows ORDER BY with no comma.
            val query = StringBuilder()
            query.append(conditionFTS(filter, table))
            if (orderedBy != null && orderedBy.isNotEmpty()) {
                query.append(" ORDER BY ")
                var nbdone = 0
                val first = orderedBy.first()
                if (first is String) {
                    query.append(first)
                    nbdone++
                } else if (first is Vector<*>) {
                    query.append(Helpers.joined(first as Vector<String>, ","))
                    nbdone++
                }

                for (i in 1 until orderedBy.size) {
                    val obj = orderedBy[i]
                    if (obj is String) {
                        if (nbdone > 0) query.append(", ")
                        query.append(" $obj")
                        nbdone++
                    }
                }
            }
            return query.toString()
        }

        fun _composeQuery(filter: Any?, orderedBy: Vector<Any>?, table: String, jsonMap: HashMap<String, String>, tableStruct: HashMap<String, Any>?): String {

            val query = StringBuilder()
            // Uses the four-argument condition(), so a String filter is pasted in verbatim and a
            // map is joined with AND.
            query.append(condition(filter, table, jsonMap, tableStruct))
            if (orderedBy != null && orderedBy.isNotEmpty()) {
                query.append(" ORDER BY ")
                var nbdone = 0
                val first = orderedBy.first()
                // Only the first entry is mapped through jsonMap; later entries are copied raw.
                // Example: with collections mapped to "$.collections", ["collections", "title"] on
                // items gives " ORDER BY JSON_EXTRACT(items.json, '$.collections'),  title". A Set
                // as first entry becomes a " , " separated list of mapped names.
                when (first) {
                    is String -> {
                        query.append(column2Value(table, first, jsonMap))
                        nbdone++
                    }
                    is Set<*> -> {
                        query.append(columns2Values(table, first as Set<String>, jsonMap))
                        nbdone++
                    }
                }

                for (i in 1 until orderedBy.size) {
                    val obj = orderedBy[i]
                    if (obj is String) {
                        if (nbdone > 0) query.append(", ")
                        query.append(" $obj")
                        nbdone++
                    }
                }
            }
            return query.toString()
        }

        fun _composeQuery_v2(filter: Any?, table: String, jsonMap: HashMap<String, String>, tableStruct: HashMap<String, Any>?): String {
            var query = ""
            query += condition_v2(filter, true, table, jsonMap, tableStruct)
            return query
        }

        // ---------------------------------------------------------------------
        // column2Value
        // if "abstract"  => "abstract"
        // if "collections" => "JSON_EXTRACT(table.json, '$.collections')"
        // ---------------------------------------------------------------------
        fun column2Value(table: String, column: String, jsonMap: HashMap<String, String>): String {
            // A missing or empty mapping means a real column, returned unchanged. Otherwise the
            // mapping text is used as the JSON path inside single quotes, exactly as stored.
            val value: String? = jsonMap[column]
            if (value == null || value.isEmpty()) return column

            return "JSON_EXTRACT($table.json, '$value')"
        }

        // ---------------------------------------------------------------------
        // columns2Values
        // if "abstract",  "collections" => "abstract , JSON_EXTRACT(table.json, '$.collections')"
        // ---------------------------------------------------------------------
        fun columns2Values(table: String, columns: Set<String>, jsonMap: HashMap<String, String>): String {
            // Entries come in the Set's own iteration order, with " , " between them and none
            // after the last. An empty set gives "".
            val query = StringBuilder()
            var index = 0
            for (column in columns) {
                query.append(column2Value(table, column, jsonMap))
                if (index < columns.size - 1) query.append(" , ")
                index++
            }
            return query.toString()
        }

        // ---------------------------------------------------------------------
        // column2Name
        // if null  => <empty>
        // if "abstract"  => "abstract"
        // if "collections" => "JSON_EXTRACT(table.json, '$.collections') as collections"
        // ---------------------------------------------------------------------
        fun column2Name(table: String, column: String?, jsonMap: HashMap<String, String>): String {
            // Differs from column2Value by adding " as column ", so a JSON-mapped field comes back
            // under its logical name in the result set. The alias ends with a trailing space.
            if (column == null) return ""

            val value: String? = jsonMap[column]
            if (value == null || value.isEmpty())
                return column
            else
                return  ("JSON_EXTRACT($table.json, '$value')" + " as $column ")
        }

        // ---------------------------------------------------------------------
        // columns2Name
        // ---------------------------------------------------------------------
        fun columns2Name(table: String, columns: Set<String>, jsonMap: HashMap<String, String>): String  {
            val query = StringBuilder()
            var index = 0
            for (column in columns) {
                query.append(column2Name(table, column, jsonMap))
                if (index < columns.size - 1) query.append(" , ")
                index++
            }
            return query.toString()
        }
        // ---------------------------------------------------------------------
        // column2Empty
        // Used when updating/inserting. If correspond to a json field,
        //  we don't use it.
        // ---------------------------------------------------------------------
        fun column2Empty(table: String?, key: String, jsonMap: HashMap<String, String>): String {
            // update() reads the empty result as "this field lives in JSON" and writes "json = "
            // followed by the json_set expression that column2Set built for the same key.
            val value: String? = jsonMap[key]
            return if (value == null || value.isEmpty()) {
                key
            } else ""
        }

        // ---------------------------------------------------------------------
        // column2Set
        // Used when updating/inserting. If correspond to a json field,
        //  we use this:
        //     json_set(table.json, '$.modified', valueres)
        // ---------------------------------------------------------------------
        fun column2Set(table: String, key: String, valueres: String, jsonMap: HashMap<String, String>): String {
            // Example: key modified mapped to "$.modified" on items, with valueres 'x', gives
            // "json_set(items.json, '$.modified', 'x')". Assigned to json in update(), this writes
            // back the whole document with that one field changed.
            val value: String? = jsonMap[key]
            return if (value == null || value.isEmpty())
            // no json field. assume this is not json. return unchanged.
                valueres
            else {
                val res = StringBuilder("json_set($table.json")
                res.append(", '$value', $valueres").append(")")
                res.toString()
            }
        }

        // ---------------------------------------------------------------------
        // data2Values
        // ---------------------------------------------------------------------
        @Throws(JSONException::class)
        fun data2Values(data: RCJSONObject, dataStruct: HashMap<String, Any>, jsonMap: HashMap<String, String>, table: String): Vector<String> {
            // update() pairs the vector returned here with those from data2Keys and data2Oper by
            // index, and gives up when the lengths differ. The "+" or "-" suffix is removed only
            // for the dataStruct lookup; the value is still read under the original key.
            var key: String
            var value: Any
            var valueType: Any?
            val values = Vector<String>()

            val keys = data.keys()
            while (keys.hasNext()) {
                val rawKey = keys.next()
                key = rawKey
                // The "+" or "-" suffix is dropped before the dataStruct lookup here, as in
                // data2Keys and data2Oper; the value is read under the key as sent.
                if (key.endsWith("+") || key.endsWith("-"))
                    key = key.substring(0, key.length-1)
                // The id is never written as a value, and keys with no entry in dataStruct are
                // dropped. Fields in data that the table does not describe are therefore ignored.
                if (key == "id" || dataStruct[key] == null) continue
                value = data.get(rawKey)
                valueType = dataStruct[key]

                // Whatever value was sent for modified is replaced by Helpers.dateNow(), quoted,
                // and routed through column2Set so a JSON-mapped modified is updated inside json.
                if (key == "modified")
                    values.add(column2Set(table, key, "'" + Helpers.sqlEscapeString(Helpers.dateNow()) + "'", jsonMap))
                else if (key == "json") {
                    if (value is String) values.add("'" + Helpers.sqlEscapeString(value) + "'")
                    else values.add(SQLCondition.json2StrQuoted(value))
                } else if (valueType != null) {
                    // Under a String type marker, strings are quoted, RCJSONArray values are
                    // wrapped in SQLite's json() so they are stored as JSON rather than text, and
                    // anything else is quoted from its toString().
                    if (valueType is String) {
                        if (value is String) values.add(column2Set(table, key, "'" + Helpers.sqlEscapeString(value) + "'", jsonMap))
                        else {
                            if (value is RCJSONArray)
                                values.add(column2Set(table, key, "json(" + SQLCondition.json2StrQuoted(value) + ")", jsonMap))
                            else
                                values.add(column2Set(table, key, "'" + Helpers.sqlEscapeString(value.toString()) + "'", jsonMap))
                        }
                    } else if (valueType is RCJSONArray) {
                        // An RCJSONArray marker takes the value from json2StrQuoted without extra
                        // quoting. Any other marker, such as a number, writes the escaped
                        // toString() unquoted, so a value of 5 becomes 5.
                        values.add(column2Set(table, key, SQLCondition.json2StrQuoted(value), jsonMap))
                    } else {
                        val sValue = Helpers.sqlEscapeString(value.toString())
                        values.add(column2Set(table, key, sValue, jsonMap))
                    }
                } else values.add(column2Set(table, key, "'" + Helpers.sqlEscapeString(value.toString()) + "'", jsonMap))
            }
            return values
        }

        // ---------------------------------------------------------------------
        // data2Keys
        // ---------------------------------------------------------------------
        fun data2Keys(data: RCJSONObject, dataStruct: HashMap<String, Any>, jsonMap: HashMap<String, String>, table: String?): Vector<String> {
            // Keys lose a trailing + or -, and JSON-mapped keys become "" through column2Empty.
            // Example: {title, count+, collections} with collections mapped gives [title, count,
            // ""] in the object's iteration order. Both branches make the same call once the
            // suffix is removed.
            var key: String
            val keys = Vector<String>()

            val keysIterator = data.keys()
            while (keysIterator.hasNext()) {
                key = keysIterator.next()
                if (key == "id" || !dataStruct.containsKey(stripOper(key))) continue
                if (key.endsWith("+") || key.endsWith("-")) {
                    key = key.substring(0, key.length-1)
                    keys.add(column2Empty(table, key, jsonMap))
                } else {
                    keys.add(column2Empty(table, key, jsonMap))
                }
            }
            return keys
        }

        /**
         * Drops a single trailing + or -, so "count+" becomes "count" and "count--" becomes
         * "count-".
         */
        private fun stripOper(key: String): String {
            return if (key.endsWith("+") || key.endsWith("-")) key.substring(0, key.length-1) else key
        }

        // ---------------------------------------------------------------------
        // data2Oper
        // ---------------------------------------------------------------------
        fun data2Oper(data: RCJSONObject, dataStruct: HashMap<String, Any>, jsonMap: HashMap<String, String>?, table: String?): Vector<Int> {
            // Uses the same skip test as data2Keys. Example: keys title, count+, rank- give [0, 1,
            // -1]. update() adds the ifnull(...) + prefix only for 1.
            var key: String
            val ops = Vector<Int>()
            val keysIterator = data.keys()
            while (keysIterator.hasNext()) {
                key = keysIterator.next()
                if (key == "id" || !dataStruct.containsKey(stripOper(key))) continue
                if (key.endsWith("-"))
                    ops.add(-1)
                else if (key.endsWith("+"))
                    ops.add(1)
                else
                    ops.add(0)
            }
            return ops
        }

        @Throws(JSONException::class)
        fun insertOrReplace(entryid: String, inTable: SQLDBTable, tableStruct: HashMap<String, Any>, jsonMap: HashMap<String, String>, data: RCJSONObject): Boolean {
            // When the database has never been opened, this returns false without trying to open
            // it. Once a handle exists, openRaw() under the lock may reopen it. A full database is
            // reported through MainActivity.main().onSQLiteFull and ends in false, while
            // JSONException still propagates to the caller.
            if (_sqlDb == null) return false
            if (_readOnlyMode) return false
            try {
                synchronized(_locker) {
                    return if (openRaw()) {
                        _sqlDb!!.insertOrReplace(entryid, inTable, tableStruct, jsonMap, data)
                    } else false
                }
            } catch (ex: SQLiteFullException) {
                val mainActivity = MainActivity.main()
                mainActivity.onSQLiteFull(ex)
            }

            return false
        }


        /**
         * Never opens the handle: with a null _sqlDb it returns false, and a handle that is set is
         * used as is. Callers that need serialization can hold locker() around it.
         */
        @JvmStatic fun exec_(query: String?): Boolean {
            if (_readOnlyMode) return false
            // No lock taken here
            try {
                if (_sqlDb != null) return _sqlDb!!.exec(query)
            } catch (ex: SQLiteFullException) {
                val mainActivity = MainActivity.main()
                mainActivity.onSQLiteFull(ex)
            }
            return false
        }
        /**
         * Returns false in read-only mode, when no open handle can be obtained, or after a
         * full-database exception has been reported. Otherwise it returns SQLDBDatabase.exec's own
         * result.
         */
        @JvmStatic fun exec(query: String?): Boolean {
            if (_readOnlyMode) return false
            try {
                synchronized(_locker) {
                    if (openRaw()) return _sqlDb!!.exec(query)
                }
            } catch (ex: SQLiteFullException) {
                val mainActivity = MainActivity.main()
                mainActivity.onSQLiteFull(ex)
            }

            return false
        }

        /**
         * Same flow as exec, with the values array passed along to SQLDBDatabase.exec.
         */
        @JvmStatic fun exec_v2(query: String?, values: Array<Any?>?): Boolean {
            if (_readOnlyMode) return false
            try {
                synchronized(_locker) {
                    if (openRaw()) return _sqlDb!!.exec(query, values)
                }
            } catch (ex: SQLiteFullException) {
                val mainActivity = MainActivity.main()
                mainActivity.onSQLiteFull(ex)
            }

            return false
        }

        /**
         * _compile, _execUpdate_v2 and _execInsert_v2 run without _locker and do not consult
         * read-only mode. They open lazily through openRaw() and return null or false when no open
         * handle can be obtained.
         */
        @JvmStatic fun _compile(query: String?): SQLiteStatement? {
            if (!openRaw()) return null
            return _sqlDb!!.compile(query)
        }
        @JvmStatic fun _execUpdate_v2(values: Vector<Any>,  statement: SQLiteStatement): Boolean {
            if (!openRaw()) return false
            return _sqlDb!!.execUpdate(values, statement)
        }
        @JvmStatic fun _execInsert_v2(values: Vector<Any>,  statement: SQLiteStatement): Boolean {
            if (!openRaw()) return false
            return _sqlDb!!.execInsert(values, statement)
        }

        /**
         * A database that cannot be opened reports false, the same answer as a table that does not
         * exist.
         */
        @JvmStatic fun tableExists(name: String): Boolean {
            synchronized(_locker) { return if (!openRaw()) false else _sqlDb!!.tableExists(name) }
        }


        @Throws(JSONException::class)
        fun update(withId: String?, inTable: String, tableStruct: HashMap<String, Any>, data: RCJSONObject, jsonMap: HashMap<String, String>, forFields: Set<String>?, withoutField: Set<String>?): Boolean {
            var key: String
            val values = data2Values(data, tableStruct, jsonMap, inTable)
            val keys = data2Keys(data, tableStruct, jsonMap, inTable)
            val opers = data2Oper(data, tableStruct, jsonMap, inTable)
            val nbValues = values.size
            val nbKeys = keys.size
            if (nbValues != nbKeys) return false
            var firstone = true
            var nbdone = 0
            var doIt = true

            val query = StringBuilder()
            query.append("UPDATE $inTable SET ")
            for (i in 0 until nbValues) {
                key = keys[i]
                val oper = opers[i]
                doIt = true
                // Keys here are the column2Empty results, so a JSON-mapped field is matched
                // against forFields and withoutField as "" rather than by its name.
                if (forFields != null) doIt = forFields.contains(key)
                // When both sets are given, a key must pass both.
                if (withoutField != null && withoutField.contains(key)) doIt = false
                if (doIt) {
                    if (!firstone) query.append(",")
                    firstone = false
                    query.append(key)
                    if (key.isNotEmpty()) {
                        query.append(" = ")
                        // "+" suffixed keys increment the current value
                        if (oper == 1) query.append("ifnull($key,0) + ")
                    } else  // need to be set in JSON
                        query.append(" json = ")
                    query.append(values[i])
                    nbdone++
                }
            }
            // When every key was filtered out, this returns false without running a statement.
            if (nbdone == 0) return false
            // A null withId becomes the text "null" through toString(), giving WHERE id='null'.
            query.append(" WHERE id='" + Helpers.sqlEscapeString(withId.toString()) + "';")
            // Running through exec() brings the lock, lazy opening, the read-only refusal and
            // full-database handling along.
            return exec(query.toString())
        }

        // ****************************************************************************************
        // conditions
        // ****************************************************************************************

        // ---------------------------------------------------------------------
        // condtion
        // ---------------------------------------------------------------------
        fun condition(conditionVal: Any?, and: Boolean, table: String, jsonMap: HashMap<String, String>, tableStruct: HashMap<String, Any>?): String {
            // A map filter needs a non-null tableStruct or the !! throws. The and flag chooses
            // between AND and OR. Unlike the four-argument overload, a String filter is not
            // accepted here and yields "".
            if (conditionVal is HashMap<*, *>) { // we have a dict
                return SQLCondition.dict2Query(conditionVal as HashMap<String, Any>, if (and) "AND" else "OR", table, jsonMap, tableStruct!!)
            } else if (conditionVal is Vector<*>) { // we have an array
                return SQLCondition.array2Query(conditionVal as Vector<Any?>, table, jsonMap)
            }
            return ""
        }

        /**
         * Same dispatch as condition(), but it calls the underscore-prefixed SQLCondition
         * builders; composeQuery_v2 reaches it through _composeQuery_v2.
         */
        fun condition_v2(conditionVal: Any?, and: Boolean, table: String, jsonMap: HashMap<String, String>, tableStruct: HashMap<String, Any>?): String {
            if (conditionVal is HashMap<*, *>) { // we have a dict
                return SQLCondition._dict2Query(conditionVal as HashMap<String, Any>, if (and) "AND" else "OR", table, jsonMap, tableStruct!!)
            } else if (conditionVal is Vector<*>) { // we have an array
                return SQLCondition._array2Query(conditionVal as Vector<Any?>, table, jsonMap)
            }
            return ""
        }

        /**
         * A String filter is returned verbatim, and map filters are always joined with AND. Any
         * other type, including null, gives "".
         */
        fun condition(conditionVal: Any?, table: String, jsonMap: HashMap<String, String>, tableStruct: HashMap<String, Any>?): String {
            if (conditionVal is String) {
                return conditionVal
            } else if (conditionVal is HashMap<*, *>) { // we have a dict
                return SQLCondition.dict2Query(conditionVal as HashMap<String, Any>, "AND", table, jsonMap, tableStruct!!)
            } else if (conditionVal is Vector<*>) { // we have an array
                return SQLCondition.array2Query(conditionVal as Vector<Any?>, table, jsonMap)
            }
            return ""
        }

        /**
         * No jsonMap is involved. A Vector filter needs a non-null table or the !! throws.
         */
        fun conditionFTS(conditionVal: Any?, table: String?): String {
            if (conditionVal is HashMap<*, *>) { // we have a dict
                return SQLCondition.dict2QueryFTS(conditionVal as HashMap<String, Any>, "AND", table)
            } else if (conditionVal is Vector<*>) { // we have an array
                return SQLCondition.array2QueryFTS(conditionVal as Vector<Any?>, table!!)
            }
            return ""
        }

        // ****************************************************************************************
        // getIds
        // ****************************************************************************************

        // ------------------------------------------------------------------------
        // isEmptyForColl
        // ---------------------------------------------------------------------
        @JvmStatic fun isEmptyForColl(table: String, collId: String): Boolean {
            // Returns false when no handle has ever been set, so an unopened database never
            // reports itself empty. It returns true only when an open database gives a null or
            // empty id for the first match.
            if (_sqlDb == null) return false
            synchronized(_locker) {
                val query = "SELECT id from " + table + " WHERE collection_id = '" + Helpers.sqlEscapeString(collId) + "'"
                if (openRaw()) {
                    val itemId = _sqlDb!!.getString(query)
                    if (itemId == null || itemId.isEmpty()) return true
                }
                return false
            }
        }

        // ---------------------------------------------------------------------
        // isEmpty
        // ---------------------------------------------------------------------
        @JvmStatic fun isEmpty(table: String): Boolean {
            // Same rule as isEmptyForColl without the collection filter: true only when an open
            // database yields no id at all.
            if (_sqlDb == null) return false
            synchronized(_locker) {
                val query = "SELECT id from $table"
                if (openRaw()) {
                    val itemId = _sqlDb!!.getString(query)
                    if (itemId == null || itemId.isEmpty()) return true
                }
                return false
            }
        }

        @JvmStatic fun empty(table: String): Boolean {
            // Removes every row through exec(), so read-only mode makes it return false with
            // nothing deleted.
            return exec("DELETE FROM $table")
        }

        // ****************************************************************************************
        // get general
        // ****************************************************************************************

        // ---------------------------------------------------------------------
        @JvmStatic fun getStringVec(query: String?): Vector<String>? {
            // Each general getter opens lazily under _locker and returns null when no open handle
            // can be obtained. A null result can therefore mean either no database or whatever
            // SQLDBDatabase returns for the query.
            synchronized(_locker) {
                return if (!openRaw()) null else _sqlDb!!.getStringVec(query) as Vector<String>?
            }
        }
        @JvmStatic fun getStringVec_v2_v(table: String?, columns: Array<String>?, sel: String?, values: Array<String>?, orderBy: String?, max: Int): Vector<String>? {
            synchronized(_locker) {
                return if (!openRaw()) null else _sqlDb!!.getStringVec_v2(table, columns, sel, values, orderBy, max) as Vector<String>?
            }
        }

        @JvmStatic fun getIntVec(query: String?, max: Int): Vector<Int>? {
            synchronized(_locker) {
                return if (!openRaw()) null else _sqlDb!!.getIntVec(query, max) as Vector<Int>?
            }
        }

        @JvmStatic fun getInt(query: String?): Int {
            synchronized(_locker) {
                // 0 stands for both "no database" and a genuine zero result.
                return if (!openRaw()) 0 else _sqlDb!!.getInt(query)
            }
        }

        fun getStringVec(query: String?, max: Int): Vector<String>? {
            synchronized(_locker) {
                return if (!openRaw()) null else _sqlDb!!.getStringVec(query, max) as Vector<String>?
            }
        }

        @JvmStatic fun getObjectVec(query: String?, max: Int): Vector<Any>? {
            synchronized(_locker) {
                return if (!openRaw()) null else _sqlDb!!.getObjectVec(query, max) as Vector<Any>?
            }
        }

        @JvmStatic fun getObjectsArray(query: String): Array<Any?>? {
            synchronized(_locker) {
                return if (!openRaw()) null else _sqlDb!!.getObjectsArray(query)
            }
        }

        @JvmStatic fun getIntArray(query: String?): IntArray? {
            synchronized(_locker) {
                return if (!openRaw()) null else _sqlDb!!.getIntArray(query)
            }
        }

        @JvmStatic fun getIntArray_v2_v(table: String?, columns: Array<String>?, sel: String?, values: Vector<String>?, orderBy: String?): IntArray? {
            synchronized(_locker) {
                if (!openRaw()) return null
                // The Vector of values is turned into an array with Helpers.vec2Arr while the lock
                // is held, then passed to getIntArray_v2.
                val valuesArr = Helpers.vec2Arr(values)
                return _sqlDb!!.getIntArray_v2(table, columns, sel, valuesArr, orderBy)
            }
        }

        @JvmStatic fun getString(query: String?): String? {
            synchronized(_locker) {
                return if (!openRaw()) null else _sqlDb!!.getString(query)
            }
        }

        fun getJson(query: String?): RCJSONObject? {
            synchronized(_locker) {
                return if (!openRaw()) null else _sqlDb!!.getJson(query)
            }
        }

        /**
         * update_v2_ and the pass-throughs down to getInt_v2_o use the current _sqlDb as is, with
         * no lock and no openRaw(). They return false or null when no handle has been set.
         */
        @Throws(JSONException::class)
        fun update_v2_(withId: String, inTable: SQLDBTable, tableStruct: HashMap<String, Any>, jsonMap: HashMap<String, String>, data: RCJSONObject, forFields: Set<String>?, withoutField: Set<String>?): Boolean {
            if (_sqlDb != null) return _sqlDb!!.update_v2_(withId, inTable, tableStruct, jsonMap, data, forFields, withoutField)
            return false
        }
        @Throws(JSONException::class)
        fun insert_v2_(entryid: String, inTable: SQLDBTable, tableStruct: HashMap<String, Any>, jsonMap: HashMap<String, String>, data: RCJSONObject): Boolean {
            if (_sqlDb != null) return _sqlDb!!.insert_v2_(entryid, inTable, tableStruct, jsonMap, data)
            return false
        }
        fun getDict_v2_v(table: String?, columns: Array<String>?, sel: String?, selVals: Array<String>?, format: HashMap<String, Any>?): RCJSONObject? {
            if (_sqlDb != null) return _sqlDb!!.getDict_v2(table, columns, sel, selVals, format)
            return null
        }
        @JvmStatic fun getString_v2_o(statement: SQLiteStatement, value: Any): String? {
            if (_sqlDb != null) return _sqlDb!!.getString_v2_(statement, value)
            return null
        }
        @JvmStatic fun getInt_v2_v(statement: SQLiteStatement, values: Vector<Any>): Int? {
            if (_sqlDb != null) return _sqlDb!!.getInt_v2_(statement, values)
            return null
        }
        @JvmStatic fun getInt_v2_o(statement: SQLiteStatement, value: Any): Int? {
            if (_sqlDb != null) return _sqlDb!!.getInt_v2_(statement, value)
            return null
        }

        fun getDictVec(query: String?, format: HashMap<String, Any>?): Vector<RCJSONObject>? {
            synchronized(_locker) {
                return if (!openRaw()) null else _sqlDb!!.getDictVec(query, format)
            }
        }

        fun getDict(query: String?, format: HashMap<String, Any>?): RCJSONObject? {
            // Opens lazily like the other getters but does not take _locker, unlike getDictVec.
            return if (openRaw()) _sqlDb!!.getDict(query, format)  else null
        }


        // utils
        @JvmStatic fun locker():  Any { return _locker }
        @JvmStatic fun inReadOnlyMode() = _readOnlyMode
        /**
         * No method here leaves read-only mode; from then on the write paths that check
         * _readOnlyMode return false.
         */
        @JvmStatic fun enterReadOnlyMode() { _readOnlyMode = true }


        // ---------------------------------------------------------------------
        // setupDb
        // ---------------------------------------------------------------------
        fun setupDb(path: String?, withUser: String?) {
            // Sets the path and user and opens the global database once, without storing the
            // returned handle. It then force-closes through close_(), which also nulls any
            // existing _sqlDb and releases every table object, and clears the path while leaving
            // userId set. None of this takes _locker.
            _sqlDbFilePath = path
            userId = withUser
            SQLDBDatabase.openGlobalDb()

            close_(true)
            _sqlDbFilePath = null
        }
    }
}
