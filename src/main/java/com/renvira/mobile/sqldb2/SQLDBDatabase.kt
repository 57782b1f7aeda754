package com.renvira.mobile.sqldb2

import android.database.CharArrayBuffer
import android.database.Cursor
import com.renvira.mobile.MainActivity
import com.renvira.mobile.config.Settings
import com.renvira.mobile.json.RCJSON
import com.renvira.mobile.json.RCJSONArray
import com.renvira.mobile.json.RCJSONObject
import com.renvira.mobile.misc.Helpers
import com.renvira.mobile.sync.RCSyncManager
import java.util.HashMap
import java.util.Locale
import java.util.Vector
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.sqlite.database.SQLException
import org.sqlite.database.sqlite.SQLiteDatabase
import org.sqlite.database.sqlite.SQLiteDoneException
import org.sqlite.database.sqlite.SQLiteOpenHelper
import org.sqlite.database.sqlite.SQLiteStatement

/**
 * The SQLDBDatabase Class.
 * Opens and close the SQLite database. Create tables if needed
 */
class SQLDBDatabase(dbName: String?) :
    SQLiteOpenHelper(MainActivity.main().applicationContext, dbName, null, 1) {
    /**
     * Table name strings for callers; the companion's Table field holds the one instance that is
     * shared.
     */
    class TableDef {
        var none = ""
        @JvmField var Items = "items"
        var itemsFts = "ftsItems"
        @JvmField var Annotations = "annotsdata"
        @JvmField var List = "lists"
        var Collections = "collections"
        @JvmField var Metadata = "metadata"
        @JvmField var Metrics = "metrics"
        @JvmField var Files = "filesdata"
        @JvmField var Tags = "tags"
        @JvmField var Tasks = "tasks"
        @JvmField var SyncStore = "syncstore"
        @JvmField var ToSyncStore = "tosyncstore"
        @JvmField var SmartList = "smartlists"
        @JvmField var FullText = "fulltext"
    }

    /**
     * The open connection handle. Null means closed, and most instance methods then return false,
     * null, 0 or an empty result without touching SQLite.
     */
    private var _sqlDb: SQLiteDatabase? = null
    var upgradeKey = "3_000"

    /**
     * Opens the connection lazily when needed. The result is still null when opendb failed before
     * the handle was assigned.
     */
    protected fun sqlDb(): SQLiteDatabase? {
        if (_sqlDb == null) opendb()
        return _sqlDb
    }

    /**
     * Returns SQLITE_OK or SQLITE_ERROR and reports exceptions through sentryError. Reading
     * writableDatabase makes SQLiteOpenHelper call onCreate when the file is new, so tables exist
     * before _configure and setup run. If _configure or setup throws, the handle stays assigned
     * but the result is SQLITE_ERROR.
     */
    protected fun opendb(): Int {
        return try {
            // The org.sqlite classes need the native library before any database call. Loading a
            // library that is already loaded returns without effect, so repeated opens are
            // harmless.
            System.loadLibrary("sqliteX")
            _sqlDb = writableDatabase
            _configure()
            setup()
            SQLITE_OK
        } catch (e: Exception) {
            MainActivity.sentryError(e)
            SQLITE_ERROR
        }
    }

    protected fun _configure() {
        if (_sqlDb != null) {
            for (pragma in arrayOf("PRAGMA journal_mode=DELETE", "PRAGMA synchronous=NORMAL", "PRAGMA recursive_triggers=ON", "PRAGMA locking_mode=EXCLUSIVE")) {
                val cursor =
                    _sqlDb!!.rawQuery(pragma, arrayOf<String>() )
                cursor?.moveToFirst()
                cursor?.close()
            }
        }
    }

    /**
     * Closes the helper and clears the handle, so a later sqlDb() call opens the database again.
     */
    protected fun _closedb() {
        if (_sqlDb != null) {
            close()
            _sqlDb = null
        }
    }

    protected fun setup() {
        SQLDB.items().setup()
        SQLDB.itemsFts().setup()
        SQLDB.colls().setup()
        SQLDB.lists().setup()
        SQLDB.tags().setup()
        SQLDB.tasks().setup()
        SQLDB.metrics().setup()
        SQLDB.metadata().setup()
        SQLDB.sync().setup()
        SQLDB.tosync().setup()
        SQLDB.files().setup()
        SQLDB.smartlists().setup()
        SQLDB.fulltext().setup()
    }

    /**
     * Gathers every table's CREATE statements and runs them in order on the handle that onCreate
     * stored. It then writes the user flags that make upgrade() skip its update queries for this
     * fresh schema. For user id "42", the key is "42_upgrade210".
     */
    fun createTables() {
        if (_sqlDb == null) return
        val creates = Vector<Vector<String>?>()
        creates.add(SQLDB.annots().createQueries())
        creates.add(SQLDB.lists().createQueries())
        creates.add(SQLDB.items().createQueries())
        creates.add(SQLDB.itemsFts().createQueries())
        creates.add(SQLDB.colls().createQueries())
        creates.add(SQLDB.tags().createQueries())
        creates.add(SQLDB.tasks().createQueries())
        creates.add(SQLDB.metadata().createQueries())
        creates.add(SQLDB.metrics().createQueries())
        creates.add(SQLDB.sync().createQueries())
        creates.add(SQLDB.tosync().createQueries())
        creates.add(SQLDB.files().createQueries())
        creates.add(SQLDB.smartlists().createQueries())
        creates.add(SQLDB.fulltext().createQueries())
        try {
            for (q in creates) {
                // Each table's createQueries must return a non-null list, because a null list
                // throws here and that error is not an SQLException.
                for (ss in q!!) {
                    _sqlDb!!.execSQL(ss)
                }
            }
        } catch (e: SQLException) {
            // One failing statement skips all remaining creates, since the try wraps both loops.
            // The flag writes below still run.
            Helpers.log("sqldb", e.toString())
        }
        Settings.Companion.setUserBool("upgradev31", true, null, false)
        val key = String.format(Locale.ENGLISH, "%s_upgrade210", Settings.Companion.getUserId())
        val ss = Settings.Companion.storage()
        ss.set(key, 1)
        ss.save()
    }

    /**
     * Called by SQLiteOpenHelper from inside writableDatabase when the file is new. The handle is
     * stored first because createTables reads _sqlDb.
     */
    override fun onCreate(db: SQLiteDatabase) {
        _sqlDb = db
        if (_sqlDb != null) {
            createTables()
        }
    }

    /**
     * Runs when a user id is set and the settings key "<userId>_upgrade210" is missing (read as
     * -1) or not positive. Each update statement runs on its own, so one that fails, for example
     * by adding a column that already exists, does not stop the others. Setting the key to 1
     * afterwards keeps the queries from running again. The caller must make sure the handle is
     * open, because _sqlDb is dereferenced with !!.
     */
    fun upgrade() {
        if (SQLDB.userId == null) return
        val key = String.format(Locale.ENGLISH, "%s_upgrade210", Settings.Companion.getUserId())
        val ss = Settings.Companion.storage()
        val exists = ss.getInteger(key, -1)
        if (exists <= 0) {
            val queries = Vector<Vector<String>?>()
            queries.add(SQLDB.annots().updateQueries())
            queries.add(SQLDB.lists().updateQueries())
            queries.add(SQLDB.items().updateQueries())
            queries.add(SQLDB.itemsFts().updateQueries())
            queries.add(SQLDB.colls().updateQueries())
            queries.add(SQLDB.tags().updateQueries())
            queries.add(SQLDB.tasks().updateQueries())
            queries.add(SQLDB.metadata().updateQueries())
            queries.add(SQLDB.metrics().updateQueries())
            queries.add(SQLDB.sync().updateQueries())
            queries.add(SQLDB.tosync().updateQueries())
            queries.add(SQLDB.files().updateQueries())
            queries.add(SQLDB.smartlists().updateQueries())
            for (q in queries) {
                for (ss2 in q!!) {
                    try {
                        _sqlDb!!.execSQL(ss2)
                    } catch (e: SQLException) {
                    }
                }
            }
            ss.set(key, 1)
            ss.save()
        }
    }

    /**
     * Appends the column keys of data to keys and their raw values to bindValues, and returns how
     * many it added. It skips id and rowid, keys with a non-empty jsonMap entry, and keys that
     * tableStruct lacks or maps to null. Callers may pre-fill bindValues. For example, with data
     * {id:"a", title:"T", extra:1}, a tableStruct containing title, and an empty jsonMap, it adds
     * [title] and ["T"] and returns 1.
     */
    @Throws(JSONException::class)
    fun values2Str_v2(
        data: RCJSONObject,
        keys: Vector<String>,
        bindValues: Vector<Any?>,
        tableStruct: HashMap<String, Any>,
        jsonMap: HashMap<String, String>
    ): Int {
        var nVals = 0
        val iter = data.keys()
        while (iter.hasNext()) {
            val key = iter.next()
            if (key == "id" || key == "rowid") continue
            val val_ = data[key]
            val format = jsonMap[key]
            // && binds tighter than ||, so a key is skipped if it has a non-empty format or if it
            // is not a column of the table.
            if (format != null && !format.isEmpty() || tableStruct[key] == null) continue
            keys.add(key)
            bindValues.add(val_)
            nVals++
        }
        return nVals
    }

    /**
     * Applies the same filter as values2Str_v2 but writes SQL literal text: comma-separated column
     * names into keys and matching literals into values, with the trailing commas removed. For
     * data {title:"Tom", n:3}, iterated in that order, keys becomes "title,n" and values becomes
     * "'Tom',3".
     */
    @Throws(JSONException::class)
    fun values2Str(
        data: RCJSONObject,
        keys: StringBuilder,
        values: StringBuilder,
        tableStruct: HashMap<String, Any>,
        jsonMap: HashMap<String, String>
    ): Int {
        var nVals = 0
        val iter = data.keys()
        while (iter.hasNext()) {
            val key = iter.next()
            if (key == "id" || key == "rowid") continue
            val val_ = data[key]
            val format = jsonMap[key]
            if (format != null && !format.isEmpty() || tableStruct[key] == null) continue
            keys.append(key)
            keys.append(",")

            // Strings are escaped with Helpers.sqlEscapeString and wrapped in single quotes. JSON
            // arrays and objects are quoted by SQLCondition.json2StrQuoted. Any other value is
            // inserted as its toString text.
            if (val_ is String) values.append("'" + Helpers.sqlEscapeString(val_) + "'") else if (val_ is RCJSONArray || val_ is RCJSONObject) values.append(
                SQLCondition.json2StrQuoted(
                    val_
                )
            ) else values.append(val_.toString())
            values.append(",")
            nVals++
        }
        // drop the trailing separators
        if (keys.length > 0) keys.deleteCharAt(keys.length - 1)
        if (values.length > 0) values.deleteCharAt(values.length - 1)
        return nVals
    }

    /**
     * Returns null when the connection is closed or SQLite rejects the query, after logging the
     * error and notifying the sync manager, so callers must check for null.
     */
    fun compile(query: String?): SQLiteStatement? {
        if (_sqlDb == null) return null
        try {
            return _sqlDb!!.compileStatement(query)
        } catch (e: SQLException) {
            Helpers.log("sqldb", e.toString())
            RCSyncManager.defaultManager().notifyError("SQL", e.toString(), true, true)
        }
        return null
    }

    /**
     * Only clears the parameter bindings so the compiled statement can be reused. It takes a
     * parameter, so it is an overload and not the JVM's no-argument finalizer.
     */
    fun finalize(statement: SQLiteStatement) {
        if (_sqlDb == null) return
        try {
            statement.clearBindings()
        } catch (e: SQLException) {
            Helpers.log("sqldb", e.toString())
            RCSyncManager.defaultManager().notifyError("SQL", e.toString(), true, true)
        }
    }

    /**
     * Binds the single value at index 1, then runs executeInsert or executeUpdateDelete. A bind
     * failure is only logged, and the statement still executes with whatever is bound at that
     * index. Bindings are not cleared afterwards.
     */
    fun execSValue(statement: SQLiteStatement?, value: Any, insert: Boolean) {
        if (_sqlDb == null || statement == null) return
        try {
            if (!bindValue(_sqlDb!!, statement, value, null)) Helpers.log(
                "sqldb",
                "sqlite bind error"
            )
            if (insert) statement.executeInsert()
            else statement.executeUpdateDelete()
        } catch (e: SQLException) {
            Helpers.log("sqldb", e.toString())
            RCSyncManager.defaultManager().notifyError("SQL", e.toString(), true, true)
        }
    }

    /**
     * Binds values starting at index 1 through bindValues, which stops at the first value it
     * cannot bind. It then executes as an insert or an update/delete. SQL errors are logged and
     * reported, not thrown.
     */
    fun execSValues(statement: SQLiteStatement, values: Vector<Any?>, insert: Boolean) {
        if (_sqlDb == null) return
        try {
            val i = AtomicInteger(1)
            if (!bindValues(_sqlDb, statement, values, i)) Helpers.log(
                "sqldb",
                "sqlite bind error"
            )
            if (insert) statement.executeInsert()
            else statement.executeUpdateDelete()
        } catch (e: SQLException) {
            Helpers.log("sqldb", e.toString())
            RCSyncManager.defaultManager().notifyError("SQL", e.toString(), true, true)
        }
    }

    /**
     * Same binding as the insert/update variant, but it uses execute(), which returns no row id or
     * change count.
     */
    fun execSValue(statement: SQLiteStatement?, value: Any) {
        if (_sqlDb == null || statement == null) return
        try {
            if (!bindValue(_sqlDb!!, statement, value, null)) Helpers.log(
                "sqldb",
                "sqlite bind error"
            )
            statement.execute()
        } catch (e: SQLException) {
            Helpers.log("sqldb", e.toString())
            RCSyncManager.defaultManager().notifyError("SQL", e.toString(), true, true)
        }
    }

    /**
     * Binds every value from index 1, then runs execute(). A partial bind is logged, and the
     * statement still runs.
     */
    fun execSValues(statement: SQLiteStatement, values: Vector<Any?>) {
        if (_sqlDb == null) return
        try {
            val i = AtomicInteger(1)
            if (!bindValues(_sqlDb, statement, values, i)) Helpers.log(
                "sqldb",
                "sqlite bind error"
            )
            statement.execute()
        } catch (e: SQLException) {
            Helpers.log("sqldb", e.toString())
            RCSyncManager.defaultManager().notifyError("SQL", e.toString(), true, true)
        }
    }

    /**
     * Lets execSQL bind the argument array. Returns false if the connection is closed or the
     * statement fails, after logging and notifying the sync manager.
     */
    fun exec(query: String?, values: Array<Any?>?): Boolean {
        if (_sqlDb == null) return false
        try {
            _sqlDb!!.execSQL(query, values)
            return true
        } catch (e: SQLException) {
            Helpers.log("sqldb", e.toString())
            RCSyncManager.defaultManager().notifyError("SQL", e.toString(), true, true)
        }
        return false
    }

    fun exec(query: String?): Boolean {
        if (_sqlDb == null) return false
        try {
            _sqlDb!!.execSQL(query)
            return true
        } catch (e: SQLException) {
            Helpers.log("sqldb", e.toString())
            RCSyncManager.defaultManager().notifyError("SQL", e.toString(), true, true)
        }
        return false
    }

    /**
     * Resets the counter to 1 and binds each parameter in turn. It returns false when the store or
     * statement is null, or at the first value that cannot be bound. For example, ["a", 5, 2.5]
     * binds a string at 1, the long 5 at 2 and the double 2.5 at 3, leaving the counter at 4.
     */
    private fun bindValues(
        store: SQLiteDatabase?,
        statement: SQLiteStatement?,
        params: Vector<out Any?>,
        paramsIndx: AtomicInteger
    ): Boolean {
        if (store == null || statement == null) return false
        paramsIndx.set(1)
        for (value in params) {
            if (!bindValue(store, statement, value, paramsIndx)) return false
        }
        return true
    }

    /**
     * Supports String, Int (bound as a long), Double, and org.json arrays and objects (bound as
     * text from json2StrPlain_). Every other type, including null, Long and Boolean, is logged and
     * returns false.
     */
    private fun bindValue(
        store: SQLiteDatabase,
        statement: SQLiteStatement,
        value: Any?,
        paramsIndx: AtomicInteger?
    ): Boolean {
        // bind this item at the current index (1 without a counter)
        try {
            if (value is String) {
                statement.bindString(paramsIndx?.get() ?: 1, value)
            } else if (value is Int) {
                statement.bindLong(paramsIndx?.get() ?: 1, value.toLong())
            } else if (value is Double) {
                statement.bindDouble(paramsIndx?.get() ?: 1, value)
            } else if (value is JSONArray || value is JSONObject) {
                val str: String = SQLCondition.json2StrPlain_(value)
                statement.bindString(paramsIndx?.get() ?: 1, str)
            } else {
                Helpers.log("sqldb", "can't bind $value")
                return false
            }
        } catch (e: Exception) {
            Helpers.log("sqldb", "can't bind $e")
            RCSyncManager.defaultManager().notifyError("SQL", e.toString(), true, true)
            return false
        }
        // The counter advances only after a successful bind, so the next value takes the next
        // placeholder.
        paramsIndx?.incrementAndGet()
        return true
    }

    fun getAll_v2(
        table: String?, columns: Array<String>?, sel: String?, selVal: Array<String>?,
        orderVals: String?, cb: SQLCb, max: Int
    ): Boolean {
        // synchronized is inline, so the returns inside this block leave getAll_v2 directly, and
        // the finally block still closes the cursor and ends the transaction.
        synchronized(dbLocker, block = {
            if (_sqlDb == null) return false
            cb.active = true
            var cursor: Cursor? = null
            try {
                // Passes the query arguments without GROUP BY or HAVING. It reads at most max rows
                // and stops early, returning false, when cb.active is cleared or onCursor returns
                // false. A max of zero or less reads no rows.
                _sqlDb!!.beginTransaction()
                cursor = _sqlDb!!.query(
                    table,
                    columns,
                    sel,
                    selVal,
                    null,
                    null,
                    orderVals
                )
                if (cursor != null) {
                    var numRows = 0
                    while (cursor.moveToNext() && numRows < max) {
                        if (!cb.active) return false
                        if (!cb.onCursor(cursor)) return false
                        numRows++
                    }
                    // The transaction is marked successful only after the loop ends normally.
                    // Early returns and exceptions end it unmarked.
                    _sqlDb!!.setTransactionSuccessful()
                }
            } catch (e: Exception) {
                MainActivity.sentryError(e)
                return false
            } finally {
                cursor?.close()
                _sqlDb!!.endTransaction()
            }
            return true
        })
    }

    /**
     * Runs raw SQL under dbLocker and feeds rows to cb, the same way getAll_v2 does. Unlike
     * sqlGetAll, it never calls cb.allocSize.
     */
    fun getAll(query: String?, cb: SQLCb, max: Int): Boolean {
        var query = query
        // A limit within 1 to Int.MAX_VALUE-1 is also pushed into the SQL. For example, max 1
        // turns "SELECT id FROM items" into "SELECT id FROM items LIMIT 1". The query must
        // therefore not already end with LIMIT or a semicolon.
        if (max in 1..<Int.MAX_VALUE) query += " LIMIT " + max
        synchronized(dbLocker, block = {
            if (_sqlDb == null) return false
            cb.active = true
            var cursor: Cursor? = null
            try {
                _sqlDb!!.beginTransaction()
                cursor = _sqlDb!!.rawQuery(query, null)
                if (cursor != null) {
                    var numRows = 0
                    while (cursor.moveToNext() && numRows < max) {
                        if (!cb.active) return false
                        if (!cb.onCursor(cursor)) return false
                        numRows++
                    }
                    _sqlDb!!.setTransactionSuccessful()
                }
                return true
            } catch (e: Exception) {
                MainActivity.sentryError(e)
                return false
            } finally {
                cursor?.close()
                _sqlDb!!.endTransaction()
            }
        })
    }

    /**
     * Checks this instance's handle, but the query goes through sqlGetAll, which uses the global
     * database when one exists. The result of sqlGetAll is ignored, so a failed read may return a
     * partial array.
     */
    fun getIntArray(query: String?): IntArray? {
        if (_sqlDb == null) return null
        val cb: SQLIntArrDataCb = SQLIntArrDataCb()
        sqlGetAll(query, cb, Int.Companion.MAX_VALUE)
        if (cb.data != null) return cb.data
        return IntArray(0)
    }

    /**
     * Returns an empty vector when the read fails or is stopped, and otherwise the first-column
     * strings in row order.
     */
    fun getStringVec_v2(
        table: String?,
        columns: Array<String>?,
        sel: String?,
        selVals: Array<String>?,
        orderVal: String?,
        max: Int
    ): Vector<String?>? {
        if (_sqlDb == null) return null
        val cb: SQLStringVecDataCb = SQLStringVecDataCb()
        if (!getAll_v2(
                table,
                columns,
                sel,
                selVals,
                orderVal,
                cb,
                max
            )
        ) return Vector()
        return cb.data
    }

    /**
     * getAll_v2 does not call allocSize, so SQLIntArrDataCb sizes its array from cursor.getCount()
     * at the first row. No rows or a failed read gives an empty array.
     */
    fun getIntArray_v2(
        table: String?,
        columns: Array<String>?,
        sel: String?,
        selVals: Array<String>?,
        orderVal: String?
    ): IntArray? {
        if (_sqlDb == null) return null
        val cb: SQLIntArrDataCb = SQLIntArrDataCb()
        if (!getAll_v2(
                table,
                columns,
                sel,
                selVals,
                orderVal,
                cb,
                Int.Companion.MAX_VALUE
            )
        ) return IntArray(0)
        if (cb.data != null) return cb.data
        return IntArray(0)
    }

    /**
     * sqlGetAll presizes the array to the row count. Cells that are not integer, float or string
     * become 0.
     */
    fun getObjectsArray(query: String?): Array<Any?>? {
        if (_sqlDb == null) return null
        val cb: SQLObjectArrDataCb = SQLObjectArrDataCb()
        sqlGetAll(query, cb, Int.Companion.MAX_VALUE)
        return cb.data
    }

    /**
     * NULL and BLOB cells are skipped, so the vector can be shorter than the number of rows.
     */
    fun getObjectVec(query: String?): Vector<Any?>? {
        if (_sqlDb == null) return null
        val cb: SQLObjectVecDataCb = SQLObjectVecDataCb()
        sqlGetAll(query, cb, Int.Companion.MAX_VALUE)
        return cb.data
    }

    /**
     * When max is below Int.MAX_VALUE, sqlGetAll does not presize and stops after max rows.
     */
    fun getObjectVec(query: String?, max: Int): Vector<Any?>? {
        if (_sqlDb == null) return null
        val cb: SQLObjectVecDataCb = SQLObjectVecDataCb()
        sqlGetAll(query, cb, max)
        return cb.data
    }

    fun getStringVec(query: String?): Vector<String?>? {
        if (_sqlDb == null) return null
        val cb: SQLStringVecDataCb = SQLStringVecDataCb()
        sqlGetAll(query, cb, Int.Companion.MAX_VALUE)
        return cb.data
    }

    /**
     * A max of -1 means no limit. The query runs on this instance through getAll, and a failed
     * read returns an empty vector. A max of 0 adds no LIMIT and reads no rows.
     */
    fun getIntVec(query: String?, max: Int): Vector<Int?>? {
        if (_sqlDb == null) return null
        val cb: SQLIntVecDataCb = SQLIntVecDataCb()
        val __max = if (max == -1) Int.Companion.MAX_VALUE else max
        if (!getAll(query, cb, __max)) return Vector()
        return cb.data
    }

    fun getStringVec(query: String?, max: Int): Vector<String?>? {
        if (_sqlDb == null) return null
        val cb: SQLStringVecDataCb = SQLStringVecDataCb()
        sqlGetAll(query, cb, max)
        return cb.data
    }

    /**
     * Reads the first column of the first row. A missing row and a failed read both return 0, the
     * same as a stored 0.
     */
    fun getInt(query: String?): Int {
        if (_sqlDb == null) return 0
        val cb: IntDataSQLDb = IntDataSQLDb()
        if (!getAll(query, cb, 1)) return 0
        return cb.data
    }

    /**
     * Binds all values from index 1 and reads the first column of the first row as a long,
     * narrowed to Int. It returns null on a bind failure or when the query yields no row, which
     * SQLite signals with SQLiteDoneException. Bindings are cleared afterwards so the statement
     * can be reused.
     */
    fun getInt_v2_(statement: SQLiteStatement, values: Vector<Any?>): Int? {
        if (_sqlDb == null) return null
        var result: Int? = null
        val pIndex = AtomicInteger(1)
        if (!bindValues(_sqlDb, statement, values, pIndex)) return null
        try {
            result = statement.simpleQueryForLong().toInt()
        } catch (e: SQLiteDoneException) {
        } finally {
            statement.clearBindings()
        }
        return result
    }

    /**
     * Binds the id at index 1 and ignores the bind result. It returns null when no row matches.
     */
    fun getInt_v2_(statement: SQLiteStatement, entryId: Any): Int? {
        if (_sqlDb == null) return null
        bindValue(_sqlDb!!, statement, entryId, null)
        try {
            return statement.simpleQueryForLong().toInt()
        } catch (e: SQLiteDoneException) {
            return null
        } finally {
            statement.clearBindings()
        }
    }

    /**
     * Same pattern as getInt_v2_, but for text. It returns null when no row matches.
     */
    fun getString_v2_(statement: SQLiteStatement, entryId: Any): String? {
        if (_sqlDb == null) return null
        bindValue(_sqlDb!!, statement, entryId, null)
        try {
            return statement.simpleQueryForString()
        } catch (e: SQLiteDoneException) {
            return null
        } finally {
            statement.clearBindings()
        }
    }

    /**
     * Returns null when there is no row, when the read fails, or when the first cell is NULL.
     */
    fun getString(query: String?): String? {
        if (_sqlDb == null) return null
        val cb: StringDataSQLDb = StringDataSQLDb()
        if (!getAll(query, cb, 1)) return null
        return cb.data
    }

    /**
     * Each row becomes an RCJSONObject keyed by column name, with types adjusted through format. A
     * failed read returns an empty vector.
     */
    fun getDictVec(query: String?, format: HashMap<String, Any>?): Vector<RCJSONObject> {
        if (_sqlDb == null) return Vector()
        val cb: SQLDictVecDataCb = SQLDictVecDataCb()
        if (format != null) cb.format = format
        if (!getAll(query, cb, Int.Companion.MAX_VALUE)) return Vector()
        return cb.data
    }

    /**
     * Reads at most one row. It returns an empty object when no row matches or the read fails.
     */
    fun getDict_v2(
        table: String?,
        columns: Array<String>?,
        sel: String?,
        selVal: Array<String>?,
        format: HashMap<String, Any>?
    ): RCJSONObject {
        if (_sqlDb == null) return RCJSONObject()
        val cb: SQLDictVecDataCb = SQLDictVecDataCb()
        if (format != null) cb.format = format
        if (!getAll_v2(
                table,
                columns,
                sel,
                selVal,
                null,
                cb,
                1
            ) || cb.data.size == 0
        ) return RCJSONObject()
        return cb.data.get(0)
    }

    /**
     * The query must select exactly one column holding JSON text, because SQLJsonDataCb rejects
     * any other shape and the result is then an empty object.
     */
    fun getJson(query: String?): RCJSONObject {
        if (_sqlDb == null) return RCJSONObject()
        val cb: SQLJsonDataCb = SQLJsonDataCb()
        if (!getAll(query, cb, 1) || cb.data.size == 0) return RCJSONObject()
        return cb.data.get(0)
    }

    /**
     * Reads the first row only, and returns an empty object when there is none.
     */
    fun getDict(query: String?, format: HashMap<String, Any>?): RCJSONObject {
        if (_sqlDb == null) return RCJSONObject()
        val cb: SQLDictVecDataCb = SQLDictVecDataCb()
        if (format != null) cb.format = format
        if (!getAll(query, cb, 1) || cb.data.size == 0) return RCJSONObject()
        return cb.data.get(0)
    }

    /**
     * Builds "UPDATE <table> SET f1 = ?,f2 = ? WHERE id= ?" from the column keys that
     * values2Str_v2 keeps, further narrowed by forFields and withoutField, and binds the id last.
     * For example, fields [title, note] with forFields {title} produce "UPDATE items SET title = ?
     * WHERE id= ?" with params ["T", id]. Bindings are left on the statement.
     */
    @Throws(JSONException::class)
    fun update_v2_(
        withId: String,
        inTable: SQLDBTable,
        tableStruct: HashMap<String, Any>,
        jsonMap: HashMap<String, String>,
        data: RCJSONObject,
        forFields: Set<String>?,
        withoutField: Set<String>?
    ): Boolean {
        val values = Vector<Any?>()
        val fields = Vector<String>()
        values2Str_v2(data, fields, values, tableStruct, jsonMap)
        // values2Str_v2 adds keys and values in pairs, so the two lists must have equal sizes for
        // index i to match.
        if (values.size != fields.size) return false
        var query = "UPDATE " + inTable.table() + " SET "
        var begin = false
        val params = Vector<Any?>()
        var i = 0
        val vCount = values.size
        while (i < vCount) {
            var insertThis = true
            val f = fields.get(i)
            if (forFields != null) insertThis = forFields.contains(f)
            // This check runs after forFields, so when both sets are given a field must pass both.
            if (withoutField != null && withoutField.contains(f)) insertThis = false
            if (f == "id" || f == "rowid") insertThis = false
            if (insertThis) {
                if (begin) query += ","
                begin = true
                query += fields.get(i)
                query += " = ?"
                params.add(values.get(i))
            }
            ++i
        }
        // The id is appended after all field values, so its placeholder is always last.
        query += " WHERE id= ?"
        params.add(withId)
        val statement: SQLiteStatement? = SQLDB._compile(query)
        if (statement == null) return false
        val pIndex = AtomicInteger(1)
        if (!bindValues(_sqlDb, statement, params, pIndex)) return false
        statement.executeUpdateDelete()
        return true
    }

    /**
     * Binds values from index 1 and runs an update or delete. It returns false when binding fails,
     * which includes a closed connection because _sqlDb is then null.
     */
    fun execUpdate(values: Vector<out Any?>, statement: SQLiteStatement): Boolean {
        val pIndex = AtomicInteger(1)
        if (!bindValues(_sqlDb, statement, values, pIndex)) return false
        statement.executeUpdateDelete()
        return true
    }

    /**
     * The insert counterpart of execUpdate, with the same binding and the same false result on
     * failure.
     */
    fun execInsert(values: Vector<out Any?>, statement: SQLiteStatement): Boolean {
        val pIndex = AtomicInteger(1)
        if (!bindValues(_sqlDb, statement, values, pIndex)) return false
        statement.executeInsert()
        return true
    }

    /**
     * Builds a literal INSERT with the escaped id as the first column, and returns false when data
     * has no column keys. For example, entryid "e1" and data {title:"T", n:2} produce "INSERT INTO
     * items(id, title,n) VALUES('e1' , 'T',2);".
     */
    @Throws(JSONException::class)
    fun insert(entryid: String, inTable: String?, tableStruct: HashMap<String, Any>, jsonMap: HashMap<String, String>, data: RCJSONObject): Boolean {
        if (_sqlDb == null) return false
        val fields = StringBuilder()
        val values = StringBuilder()
        val nVals =
            values2Str(
                data,
                fields,
                values,
                tableStruct,
                jsonMap
            )
        if (nVals == 0 || fields.length == 0 || values.length == 0) return false
        var query = "INSERT INTO $inTable"
        query += "(id, "
        query += fields
        query += ") VALUES("
        query += "'" + Helpers.sqlEscapeString(entryid) + "' , "
        query += values
        query += ");"
        return exec(query)
    }

    /**
     * The id is put first in values, so the bind list is [entryid, v1..vn], matching the leading
     * "?" and the nVals markers from Helpers.stringRepeated. The statement is executed without
     * clearing its bindings.
     */
    @Throws(JSONException::class)
    fun insert_v2_(
        entryid: String,
        inTable: SQLDBTable,
        tableStruct: HashMap<String, Any>,
        jsonMap: HashMap<String, String>,
        data: RCJSONObject
    ): Boolean {
        if (_sqlDb == null) return false
        val values = Vector<Any?>()
        values.add(entryid)
        val fields = Vector<String>()
        val nVals = values2Str_v2(data, fields, values, tableStruct, jsonMap)
        if (nVals == 0 || fields.size == 0) return false
        val ___markers = Helpers.stringRepeated("?", nVals)
        var query = "INSERT INTO " + inTable.table()
        query += "(id, "
        query += Helpers.joined(fields, ",")
        query += ") VALUES("
        query += "? , "
        query += ___markers
        query += ");"
        val statement: SQLiteStatement = SQLDB._compile(query)
            ?: return false
        val pIndex = AtomicInteger(1)
        if (!bindValues(_sqlDb, statement, values, pIndex)) return false
        statement.executeInsert()
        return true
    }

    /**
     * Same statement as insert_v2_, except INSERT OR REPLACE. In SQLite, a uniqueness conflict
     * then deletes the existing row before inserting, so columns absent from data get their
     * default values.
     */
    @Throws(JSONException::class)
    fun insertOrReplace(
        entryid: String,
        inTable: SQLDBTable,
        tableStruct: HashMap<String, Any>,
        jsonMap: HashMap<String, String>,
        data: RCJSONObject
    ): Boolean {
        if (_sqlDb == null) return false
        val values = Vector<Any?>()
        values.add(entryid)
        val fields = Vector<String>()
        val nVals = values2Str_v2(data, fields, values, tableStruct, jsonMap)
        if (nVals == 0 || fields.size == 0) return false
        val ___markers = Helpers.stringRepeated("?", nVals)
        var query = "INSERT OR REPLACE INTO " + inTable.table()
        query += "(id, "
        query += Helpers.joined(fields, ",")
        query += ") VALUES("
        query += "? , "
        query += ___markers
        query += ");"
        val statement: SQLiteStatement = SQLDB._compile(query)
            ?: return false
        val pIndex = AtomicInteger(1)
        if (!bindValues(_sqlDb, statement, values, pIndex)) return false
        statement.executeInsert()
        return true
    }

    /**
     * False when the handle is null or the connection reports that it is closed.
     */
    val isOpen: Boolean
        get() {
            if (_sqlDb == null) return false
            return _sqlDb!!.isOpen
        }

    fun tableExists(name: String): Boolean {
        if (_sqlDb == null) return false
        // The name is escaped, and the closing quote is appended in the getString call below. The
        // returned name must equal the argument exactly.
        val q = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + Helpers.sqlEscapeString(name)
        val str = getString(q + "'")
        return str != null && str == name
    }

    /**
     * Per-row callback for the query helpers. onCursor returning false stops the read and makes
     * the helper return false. Clearing active stops the read before the next row. sqlGetAll calls
     * allocSize with the row count only when it reads without a limit.
     */
    open class SQLCb {
        var active: Boolean = false
        open fun allocSize(size: Int) {
        }

        @Throws(JSONException::class)
        open fun onCursor(cursor: Cursor): Boolean {
            return true
        }

        open fun clear() {}

        companion object {
            /**
             * Maps a value to a type category: String 1, Int 2, Double 3, any JSON array or object
             * 4, and null or any other type 0. adjustStruct compares these categories for a row
             * value and for the table's sample value.
             */
            private fun typeOf(javaObject: Any?): Int {
                return if (javaObject == null) {
                    0
                } else if (javaObject as? String != null) {
                    1
                } else if (javaObject as? Int != null) {
                    2
                } else if (javaObject as? Double != null) {
                    3
                } else if (javaObject as? JSONArray != null) {
                    4
                } else if (javaObject as? JSONObject != null) {
                    4
                } else {
                    0
                }
            }

            // converts the row values to the types declared in the table structure
            @Throws(JSONException::class)
            fun adjustStruct(data: RCJSONObject, tableStruct: HashMap<String, Any>?) {
                // Only keys present in a non-empty tableStruct are touched. A CharArrayBuffer is
                // parsed into an RCJSONObject, and a String in the "json" column is parsed with
                // str2Json. Any other value whose category differs from the sample's is converted
                // according to what RCJSON.toRC returns for the sample. For example, if toRC gives
                // an Int and the row holds "5", it becomes 5. A non-numeric string in an Int or
                // Double column throws NumberFormatException.
                if (tableStruct != null && tableStruct.size != 0) {
                    val iter = data.keys()
                    while (iter.hasNext()) {
                        val key = iter.next()
                        val val_ = data.get(key)
                        if (!tableStruct.containsKey(key)) continue
                        if (val_ is CharArrayBuffer) {
                            data.putObject(key, RCJSONObject.create(val_))
                            continue
                        }
                        val sqliteType: Any? = tableStruct.get(key)
                        if (key == "json") {
                            data.putObject(key, SQLCondition.str2Json(val_ as String))
                            continue
                        }
                        val jsType = typeOf(val_)
                        val sqlType = typeOf(sqliteType)
                        val valCasted = RCJSON.toRC(sqliteType)
                        if (jsType == sqlType) continue
                        if (valCasted is Int) data.putObject(
                            key,
                            val_.toString().toInt()
                        ) else if (valCasted is Double) data.putObject(
                            key,
                            val_.toString().toDouble()
                        ) else if (valCasted is RCJSONArray) data.putObject(
                            key,
                            RCJSONArray.create(val_ as String)
                        ) else
                            data.putObject(key, val_.toString())
                    }
                }
            }
        }
    }

    /**
     * Keeps the first column of the last row it sees. getString limits the read to one row, so
     * that row is the first.
     */
    class StringDataSQLDb : SQLCb() {
        var data: String? = null

        override fun onCursor(cursor: Cursor): Boolean {
            data = cursor.getString(0)
            return true
        }
    }

    /**
     * Stays 0 when no row arrives.
     */
    class IntDataSQLDb : SQLCb() {
        var data: Int = 0

        override fun onCursor(cursor: Cursor): Boolean {
            data = cursor.getInt(0)
            return true
        }
    }

    /**
     * Fills an int array by slot, using counter as the next index. The array comes from allocSize
     * or, at the first row, from cursor.getCount(). Non-integer cells are stored as 0.
     */
    class SQLIntArrDataCb : SQLCb() {
        var data: IntArray? = null
        private var counter = 0
        override fun allocSize(size: Int) {
            data = IntArray(size)
        }

        override fun onCursor(cursor: Cursor): Boolean {
            if (data == null) data = IntArray(cursor.getCount())
            if (cursor.getType(0) == Cursor.FIELD_TYPE_INTEGER) {
                val info = cursor.getInt(0)
                data!![counter] = info
            } else {
                data!![counter] = 0
            }
            counter++
            return true
        }

        override fun clear() {
            super.clear()
            data = null
        }
    }

    /**
     * Same slot filling as SQLIntArrDataCb, keeping Int, Double or String by column type and
     * storing 0 for NULL and BLOB cells.
     */
    class SQLObjectArrDataCb : SQLCb() {
        var data: Array<Any?>? = null
        private var counter = 0
        override fun allocSize(size: Int) {
            data = arrayOfNulls<Any>(size)
        }

        override fun onCursor(cursor: Cursor): Boolean {
            if (data == null) data = arrayOfNulls<Any>(cursor.getCount())
            when (cursor.getType(0)) {
                Cursor.FIELD_TYPE_INTEGER -> {
                    val int_ = cursor.getInt(0)
                    data!![counter] = int_
                }

                Cursor.FIELD_TYPE_FLOAT -> {
                    val f = cursor.getDouble(0)
                    data!![counter] = f
                }

                Cursor.FIELD_TYPE_STRING -> {
                    val info = cursor.getString(0)
                    data!![counter] = info
                }

                else -> data!![counter] = 0
            }
            counter++
            return true
        }

        override fun clear() {
            super.clear()
            data = null
        }
    }

    /**
     * Appends Int, Double or String cells and drops others, so positions need not match row
     * numbers.
     */
    class SQLObjectVecDataCb : SQLCb() {
        var data: Vector<Any?> = Vector<Any?>()
        override fun allocSize(size: Int) {
            data = Vector<Any?>(size)
        }

        override fun onCursor(cursor: Cursor): Boolean {
            when (cursor.getType(0)) {
                Cursor.FIELD_TYPE_INTEGER -> {
                    val int_ = cursor.getInt(0)
                    data.add(int_)
                }

                Cursor.FIELD_TYPE_FLOAT -> {
                    val f = cursor.getDouble(0)
                    data.add(f)
                }

                Cursor.FIELD_TYPE_STRING -> {
                    val info = cursor.getString(0)
                    data.add(info)
                }

                else -> {}
            }
            return true
        }

        override fun clear() {
            super.clear()
            data.clear()
        }
    }

    /**
     * Appends the first column of each row as a string.
     */
    class SQLStringVecDataCb : SQLCb() {
        var data: Vector<String?> = Vector<String?>()
        override fun allocSize(size: Int) {
            data = Vector<String?>(size)
        }

        override fun onCursor(cursor: Cursor): Boolean {
            val info = cursor.getString(0)
            data.add(info)
            return true
        }

        override fun clear() {
            super.clear()
            data.clear()
        }
    }

    /**
     * Appends the first column of each row read as an int.
     */
    class SQLIntVecDataCb : SQLCb() {
        var data: Vector<Int?> = Vector<Int?>()
        override fun allocSize(size: Int) {
            data = Vector<Int?>(size)
        }

        override fun onCursor(cursor: Cursor): Boolean {
            val info = cursor.getInt(0)
            data.add(info)
            return true
        }

        override fun clear() {
            super.clear()
            data.clear()
        }
    }

    /**
     * Turns each row into an RCJSONObject keyed by column name. NULL and BLOB columns are left out
     * of the row. format serves as the table structure passed to adjustStruct.
     */
    class SQLDictVecDataCb : SQLCb() {
        var data: Vector<RCJSONObject> = Vector<RCJSONObject>()
        var format: HashMap<String, Any> = HashMap<String, Any>()
        override fun allocSize(size: Int) {
            data = Vector<RCJSONObject>(size)
        }

        @Throws(JSONException::class)
        override fun onCursor(cursor: Cursor): Boolean {
            val columns = cursor.getColumnCount()
            // A row with no columns stops the read and makes the helper return false.
            if (columns == 0) return false
            val row = RCJSONObject()
            for (i in 0..<columns) {
                when (cursor.getType(i)) {
                    Cursor.FIELD_TYPE_INTEGER -> {
                        val int_ = cursor.getInt(i)
                        row.putObject(cursor.getColumnName(i), int_)
                    }

                    Cursor.FIELD_TYPE_FLOAT -> {
                        val double_ = cursor.getDouble(i)
                        row.putObject(cursor.getColumnName(i), double_)
                    }

                    Cursor.FIELD_TYPE_STRING -> {
                        val key = cursor.getColumnName(i)
                        // The "json" column is copied into a CharArrayBuffer, starting at 1024
                        // chars, and parsed later in adjustStruct when format lists it, or here
                        // otherwise, instead of being read as a String.
                        if (key == "json") {
                            val str = CharArrayBuffer(1024)
                            cursor.copyStringToBuffer(i, str)
                            row.putObject(key, if (format.containsKey(key)) str else RCJSONObject.create(str))
                        } else {
                            val s = cursor.getString(i)
                            row.putObject(key, s)
                        }
                    }

                    else -> {}
                }
            }
            // An empty format leaves the row as read.
            SQLCb.adjustStruct(row, format)
            data.add(row)
            return true
        }

        override fun clear() {
            super.clear()
            data.clear()
        }
    }

    /**
     * Parses the single selected column of each row as a JSON object. Any other column count stops
     * the read.
     */
    class SQLJsonDataCb : SQLCb() {
        var data: Vector<RCJSONObject> = Vector<RCJSONObject>()
        override fun onCursor(cursor: Cursor): Boolean {
            val columns = cursor.getColumnCount()
            if (columns != 1) return false
            val str = CharArrayBuffer(1024)
            cursor.copyStringToBuffer(0, str)
            val jstr = RCJSONObject.create(str)
            data.add(jstr)
            return true
        }

        override fun clear() {
            super.clear()
            data.clear()
        }
    }

    /**
     * The helper is created with version 1, so schema changes go through upgrade() and its
     * settings key instead of this callback.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        const val SQLITE_OK: Int = 0
        const val SQLITE_ERROR: Int = -1

        /**
         * Guards globalDb, the user counter and every query helper that uses this lock.
         */
        protected val dbLocker = Any()
        /**
         * Number of outstanding users from openGlobalDb and getDatabase. The global database
         * closes only when the count falls to 0 or below.
         */
        private var _globalDbCounter = 0
        private var globalDb: SQLDBDatabase? = null

        @JvmField
        var Table = TableDef()
        /**
         * Makes upgrade() run only on the first global open in a process that ends with an open
         * handle.
         */
        var firstInit = true
        var _dbname = "readcubev3"

        fun dbName(): String {
            return _dbname
        }

        /**
         * Creates and opens the global instance at its per-user path once, then counts this caller
         * as a user. Every call needs a matching closeGlobalDb.
         */
        fun openGlobalDb(): SQLDBDatabase? {
            synchronized(dbLocker, block = {
                System.loadLibrary("sqliteX")
                if (globalDb == null) {
                    val _dbpath: String =
                        Settings.Companion.getUserBasePath() + _dbname + Settings.Companion.userPrefix
                    globalDb = SQLDBDatabase(_dbpath)
                    globalDb!!.opendb()
                    if (firstInit && globalDb!!._sqlDb != null) {
                        globalDb!!.upgrade()

                        // global db is opened anyway so only first time it should be handled
                        firstInit = false
                    }
                }
                SQLDBDatabase._globalDbCounter++
                return globalDb
            })
        }

        /**
         * Releases one user, or all users when force is true. For example, after two opens,
         * close(false) leaves one user and the database stays open, while close(true) resets the
         * count to 0 and closes it.
         */
        fun closeGlobalDb(force: Boolean) {
            synchronized(dbLocker, block = {
                SQLDBDatabase._globalDbCounter--
                if (force) SQLDBDatabase._globalDbCounter = 0
                if (globalDb != null && SQLDBDatabase._globalDbCounter <= 0) {
                    globalDb!!._closedb()
                    globalDb = null
                }
            })
        }

        /**
         * Borrows the global instance and counts a user when one exists. Otherwise it opens a
         * private instance at the same path, returning null if opening fails. It does not lock, so
         * callers hold dbLocker.
         */
        protected fun getDatabase(): SQLDBDatabase? {
            if (globalDb != null) {
                SQLDBDatabase._globalDbCounter++
                return globalDb
            }
            val basePath: String = Settings.Companion.getUserBasePath() + _dbname + Settings.Companion.userPrefix
            val db = SQLDBDatabase(basePath)
            val ret: Int = db.opendb()
            if (ret != SQLITE_OK) return null
            return db
        }

        /**
         * A global instance is released through the counter, while a private instance is closed
         * directly.
         */
        protected fun closeDatabase(sqlDb: SQLDBDatabase) {
            if (globalDb != null && sqlDb === globalDb) {
                if (sqlDb === globalDb) closeGlobalDb(false)
                return
            }
            sqlDb.close()
        }

        /**
         * Passes only the first row to the callback and returns the callback's result. The finally
         * block closes the cursor, ends the transaction and releases the database, even on early
         * returns.
         */
        fun sqlGetFirst(sqlStatement: String?, cb: SQLCb): Boolean {
            synchronized(dbLocker, block = {
                val db = getDatabase()
                if (db == null) return false
                var cursor: Cursor? = null
                try {
                    db.sqlDb()!!.beginTransaction()
                    cursor = db.sqlDb()!!.rawQuery(sqlStatement, null)
                    if (cursor == null) return false
                    var ok: Boolean = false
                    if (cursor.moveToFirst()) ok = cb.onCursor(cursor)
                    db.sqlDb()!!.setTransactionSuccessful()
                    return ok
                } catch (e: Exception) {
                    MainActivity.sentryError(e)
                } finally {
                    cursor?.close()
                    db.sqlDb()!!.endTransaction()
                    closeDatabase(db)
                }
                return false
            })
        }

        /**
         * Sets cb.active before the database opens, so a callback cleared from another thread
         * stops only at the next row. It returns true even when the cursor is null, and false on a
         * stopped read or an exception.
         */
        fun sqlGetAll(sqlStatement: String?, cb: SQLCb, max: Int): Boolean {
            synchronized(dbLocker, block = {
                cb.active = true
                val db = getDatabase()
                if (db == null) return false
                var cursor: Cursor? = null
                try {
                    db.sqlDb()!!.beginTransaction()
                    cursor = db.sqlDb()!!.rawQuery(sqlStatement, null)
                    if (cursor != null) {
                        // With no limit, cursor.getCount() gives the full row count, so the
                        // callback can presize its storage.
                        if (max == Int.Companion.MAX_VALUE) cb.allocSize(cursor.getCount())
                        var numRows = 0
                        while (cursor.moveToNext() && numRows < max) {
                            if (!cb.active) return false
                            if (!cb.onCursor(cursor)) return false
                            numRows++
                        }
                        db.sqlDb()!!.setTransactionSuccessful()
                    }
                    return true
                } catch (e: Exception) {
                    MainActivity.sentryError(e)
                } finally {
                    cursor?.close()
                    db.sqlDb()!!.endTransaction()
                    closeDatabase(db)
                }
                return false
            })
        }

        /**
         * True when the query yields at least one row. Errors are reported and return false.
         */
        fun sqlExists(sqlStatement: String?): Boolean {
            synchronized(dbLocker, block = {
                val db = getDatabase()
                if (db == null) return false
                var cursor: Cursor? = null
                var exists = false
                try {
                    db.sqlDb()!!.beginTransaction()
                    cursor = db.sqlDb()!!.rawQuery(sqlStatement, null)
                    if (cursor == null) return false
                    val count = cursor.getCount()
                    db.sqlDb()!!.setTransactionSuccessful()
                    if (count > 0) exists = true
                } catch (e: Exception) {
                    MainActivity.sentryError(e)
                } finally {
                    cursor?.close()
                    db.sqlDb()!!.endTransaction()
                    closeDatabase(db)
                }
                return exists
            })
        }

        /**
         * Runs one statement inside a transaction. An exception leaves the transaction unmarked,
         * so SQLite rolls it back, and the method returns false.
         */
        fun sqlExec(sqlStatement: String?): Boolean {
            synchronized(dbLocker, block = {
                val db: SQLDBDatabase = getDatabase()
                    ?: return false
                if (db.sqlDb() == null) return false
                try {
                    db.sqlDb()!!.beginTransaction()
                    db.sqlDb()!!.execSQL(sqlStatement)
                    db.sqlDb()!!.setTransactionSuccessful()
                    return true
                } catch (e: Exception) {
                    MainActivity.sentryError(e)
                } finally {
                    db.sqlDb()!!.endTransaction()
                    closeDatabase(db)
                }
                return false
            })
        }

        /**
         * Same as sqlExec, but exceptions return false without being reported.
         */
        fun sqlExecNoAirbrake(sqlStatement: String?): Boolean {
            synchronized(dbLocker, block = {
                val db: SQLDBDatabase = getDatabase()
                    ?: return false
                try {
                    db.sqlDb()!!.beginTransaction()
                    db.sqlDb()!!.execSQL(sqlStatement)
                    db.sqlDb()!!.setTransactionSuccessful()
                    return true
                } catch (e: Exception) {
                    return false
                } finally {
                    db.sqlDb()!!.endTransaction()
                    closeDatabase(db)
                }
            })
        }

        /**
         * The statements run without an explicit transaction, so each one commits by itself. The
         * first failure stops the rest, and the statements before it stay applied.
         */
        fun sqlExecArr(statements: Array<String>): Boolean {
            synchronized(dbLocker, block = {
                val db: SQLDBDatabase = getDatabase()
                    ?: return false
                try {
                    for (s in statements) {
                        db.sqlDb()!!.execSQL(s)
                    }
                    return true
                } catch (e: Exception) {
                    MainActivity.sentryError(e)
                } finally {
                    closeDatabase(db)
                }
                return false
            })
        }
    }
}
