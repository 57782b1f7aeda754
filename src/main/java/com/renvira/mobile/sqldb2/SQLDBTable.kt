/*
 * Wraps one SQLite table. The protected fields _tableStruct, _jsonPath and _sqlTable describe the
 * table, and setup() is an overridable hook that createQueries runs first. Condition objects
 * become SQL through SQLDB, and results come back as strings, ints, vectors, dictionaries or JSON.
 * Id and rowid lookups, existence checks and most dictionary reads take SQLDB.locker() and need
 * SQLDB.openRaw() to succeed; they reuse statements compiled once per instance and cached until
 * releaseAll_ closes them. Writes go through SQLDB insert and update helpers, and insertOrUpdate
 * picks one by first probing whether the id exists. Most failures are sent to
 * MainActivity.sentryError and turned into null, zero, false or empty results, while the
 * builder-based request methods can move the query onto the executor and hand results to a
 * callback on the UI thread.
 */
package com.renvira.mobile.sqldb2

import com.renvira.mobile.MainActivity
import com.renvira.mobile.json.RCJSONArray
import com.renvira.mobile.json.RCJSONObject
import com.renvira.mobile.misc.Helpers
import java.util.Vector
import org.sqlite.database.sqlite.SQLiteFullException
import org.sqlite.database.sqlite.SQLiteStatement

/**
 * Open so that setup, createQueries, updateQueries and releaseAll_ can be overridden.
 */
open class SQLDBTable {

  /**
   * Lazily built cache for plainColumns; it stays null until the first call and is not rebuilt
   * afterwards.
   */
  protected var _plainColumns : MutableSet<String>? = null
  /**
   * Column names are the keys; allColumns, allColumns_v2 and plainColumns derive their column
   * lists from this key set, and the map is handed to SQLDB to compose and decode queries.
   */
  @JvmField protected var _tableStruct = HashMap<String, Any>()
  /**
   * Maps a key to a JSON path; the key "json" is dropped from plainColumns, and jsonPath() reports
   * a missing or empty path as null.
   */
  @JvmField protected var _jsonPath = HashMap<String, String>()
  /**
   * SQL text that createQueries returns after setup has run.
   */
  @JvmField protected var _sqlTable = ""

  /**
   * Prepared statements compiled on first use by the _preCompiled getters and kept until
   * releaseAll_ closes them; each is built from _table, so _table must be set before the first
   * call.
   */
  protected var _compiledRowIdForId  : SQLiteStatement? = null
  protected var _compiledIdForRowId : SQLiteStatement? = null
  protected var _compiledExistsId : SQLiteStatement? = null
  protected var _compiledExistsIdDel : SQLiteStatement? = null


  /**
   * When true, request composes its query with composeQueryFTS instead of composeQuery; only this
   * class or a subclass can change it.
   */
  var isFts = false
    protected set
  /**
   * For FTS tables, makes request select rowid rather than id.
   */
  @JvmField protected var _isContentless = false

  /**
   * Table name that is spliced directly into SQL text and into the compiled statements.
   */
  @JvmField var _table = SQLDBDatabase.Table.none
  /**
   * Whether the table has a deleted column; when false, the deleted-aware methods fall back to
   * id-only lookups or return false.
   */
  @JvmField protected var _hasDeleted = true

  /**
   * setup runs before _sqlTable is read, so anything it assigns ends up in the returned list.
   */
  open fun createQueries() : Vector<String> {
    this.setup()
    val sql = Vector<String>()
    sql.add(_sqlTable)
    return sql
  }

  /**
   * By default there are no upgrade statements, so this returns a fresh empty Vector.
   */
  open fun updateQueries() : Vector<String> {
    val queries = Vector<String>()
    return queries
  }

  open fun setup() { }

  /**
   * These convenience overloads forward to the four-argument update with the field filters left
   * null.
   */
  fun update(withId : String? , data : RCJSONObject?) : Boolean {
    return this.update(withId , data , null , null)
  }

  fun update(withId : String? , data : RCJSONObject? , forFields : Set<String>? ) : Boolean {
    return this.update(withId , data , forFields , null)
  }

  /**
   * Deletes the rows whose given field equals itemId from every listed table. Only itemId is
   * bound; the table and field names go into the SQL text exactly as given. An exception ends the
   * loop, so tables after the failing one are left untouched, and the error is reported rather
   * than thrown.
   */
  fun remove(itemId : String, tables : Vector<String>, field:String) {
    try {
      for (table in tables) {
        val sql = "DELETE FROM " + table + " WHERE " + field + " = ?"
        val values = arrayOf<Any?>(itemId)
        SQLDB.exec_v2(sql, values)
      }
    } catch (e: Exception) {
      MainActivity.sentryError(e)
    }
  }

  /**
   * Runs remove against this table only.
   */
  fun clear(itemId: String, field: String) {
    val tables = Vector<String>()
    tables.add(_table)
    remove(itemId, tables, field);
  }

  /**
   * Writes data as a serialized JSON row: id, the json text and a modified time from
   * Helpers.dateNow go through insertOrReplace into the given table, while the column and path
   * maps come from this instance. Returns false when nothing was written or on any exception.
   */
  fun updateTable(withId : String, data : RCJSONObject, table : SQLDBTable) : Boolean {
    try {
      val oData = RCJSONObject()
      oData.putObject("id", withId)
      oData.putObject("json", SQLCondition.json2StrPlain(data))
      oData.putObject("modified", Helpers.dateNow())


      val inserted = SQLDB.insertOrReplace(withId, table, _tableStruct, _jsonPath, oData);
      if (!inserted)
        Helpers.log("renvira", " error in updateTable ")
      return inserted
    } catch (e:Exception) {
      MainActivity.sentryError(e)
      return false
    }
  }

  /**
   * Compiles the exists-by-id statement once and caches it; the caller binds its single
   * placeholder.
   */
  protected fun _preCompiledExistsId() : SQLiteStatement  {
    if (_compiledExistsId == null) {
      val sql = "SELECT EXISTS(SELECT 1 FROM " + _table + " WHERE id= ? LIMIT 1);"
      _compiledExistsId = SQLDB._compile(sql)
    }
    return _compiledExistsId!!
  }

  /**
   * Like _preCompiledExistsId, but with a second placeholder for deleted; ExistsValues supplies
   * the id first and the deleted flag second to match.
   */
  protected fun _preCompiledExistsIdDel() : SQLiteStatement  {
    if (_compiledExistsIdDel == null) {
      val sql = "SELECT EXISTS(SELECT 1 FROM " + _table + " WHERE id= ? AND deleted = ? LIMIT 1);"
      _compiledExistsIdDel = SQLDB._compile(sql)
    }
    return _compiledExistsIdDel!!
  }

  /**
   * Cached statement that maps a rowid to its id, used by objectId.
   */
  protected fun _preCompiledIdForRowId() : SQLiteStatement  {
    if (_compiledIdForRowId == null) {
      val sql = "SELECT id FROM " + _table + " WHERE rowid = ?"
      _compiledIdForRowId = SQLDB._compile(sql)
    }
    return _compiledIdForRowId!!
  }

  /**
   * Cached statement that maps an id to its rowid, used by rowId.
   */
  protected fun _preCompileRowIdForId() : SQLiteStatement  {
    if (_compiledRowIdForId == null) {
      val sql = "SELECT rowid FROM " + _table + " WHERE id = ?"
      _compiledRowIdForId = SQLDB._compile(sql)
    }
    return _compiledRowIdForId!!
  }

  /**
   * Closes each cached statement that exists and nulls all four, so the next getter call compiles
   * a fresh one.
   */
  open fun releaseAll_() {
    if (_compiledExistsId != null)
      _compiledExistsId!!.close()

    if (_compiledExistsIdDel != null)
      _compiledExistsIdDel!!.close()

    if (_compiledIdForRowId != null)
      _compiledIdForRowId!!.close()

    if (_compiledRowIdForId != null)
      _compiledRowIdForId!!.close()

    _compiledExistsId = null
    _compiledExistsIdDel = null
    _compiledIdForRowId = null
    _compiledRowIdForId = null
  }

  /**
   * Reads only the json column by id; see jsonVal for the null and empty cases.
   */
  fun jsonFromTable(forId : String?) : RCJSONObject? {
    val json = this.jsonVal(forId , null)
    return json
  }

  /**
   * data!! turns a null data into an exception that is caught here, so null data returns false;
   * forFields and withoutField pass through to SQLDB.update unchanged.
   */
  fun update(withId : String? , data : RCJSONObject?, forFields : Set<String>? , withoutField : Set<String>? ) : Boolean {
    try {
      val updated = SQLDB.update(withId, _table, _tableStruct, data!!, _jsonPath, forFields, withoutField);
      return updated
    } catch (e:Exception) {
      MainActivity.sentryError(e);
      return false;
    }
  }

  /**
   * Uses the cached exists statement; a null result counts as 0, so it reads as not existing.
   */
  private fun exists_v2_(entryid: String) : Boolean {

    val compiled = _preCompiledExistsId()
    val existsId = SQLDB.getInt_v2_o(compiled, entryid)
    return (existsId ?: 0) > 0
  }

  /**
   * Result codes: 1 for an insert and 2 for an update. The result is 0 when the database is
   * read-only, when openRaw fails, when the database is full or when the write fails. This method
   * takes SQLDB.locker() and opens the database before delegating. It sends SQLiteFullException to
   * MainActivity.onSQLiteFull, while other exceptions reach the caller.
   */
  fun insertOrUpdate_v2(entryid : String,data : RCJSONObject,  tableStruct : HashMap<String , Any> , jsonPath: HashMap<String, String> )  : Int {
    var result = 0

    if (SQLDB.inReadOnlyMode())
      return result

    try {
      synchronized(SQLDB.locker()) {
        if (SQLDB.openRaw()) {
          result = insertOrUpdate_v2_(entryid,data, tableStruct,jsonPath )
        }
      }
    }
    catch (exception:SQLiteFullException) {
      MainActivity.main().onSQLiteFull(exception)
    }

    return result
  }

  /**
   * Probes for the id first: an existing id is updated (2), otherwise the row is inserted (1), and
   * a failed write leaves 0. insertOrUpdate_v2 calls this while holding SQLDB.locker() and after
   * openRaw has succeeded.
   */
  fun insertOrUpdate_v2_(entryid : String, data : RCJSONObject,  tableStruct : HashMap<String , Any> , jsonPath: HashMap<String, String> ) : Int  {
    var result = 0

    if (SQLDB.inReadOnlyMode())
      return result

    if (exists_v2_(entryid)) {
      val updated = SQLDB.update_v2_(entryid, this, tableStruct, jsonPath, data, null, null)
      if (updated)
        result = 2
    }
    else {
      val inserted = SQLDB.insert_v2_(entryid, this, tableStruct, jsonPath, data)
      if (inserted)
        result = 1
    }

    return result
  }

  /**
   * Takes the id from the data itself. Returns -1 when there is no "id" key, and 0 when the id is
   * not a String or on any exception, so {"id": 5} gives 0. Otherwise it returns the 0/1/2 code
   * from insertOrUpdate_v2.
   */
  fun insertOrUpdate(data : RCJSONObject) : Int {

    try {
      if (!data.has("id"))
        return -1
      else {
        val idobj = data.get("id")
        if (idobj is String)
          return this.insertOrUpdate_v2(idobj, data , _tableStruct, _jsonPath)
      }

    } catch (e: Exception) {
      MainActivity.sentryError(e)
    }

    return 0
  }

  /**
   * Selects one column under the condition and returns it as text, or null on error.
   */
  fun stringVal(forColumn : String? , condition : Any? ) : String? {
    try {
      val sql = SQLDB.composeQuery("SELECT", condition, forColumn, null, _table, _jsonPath, _tableStruct);

      var val1 = SQLDB.getString(sql)
      return val1
    } catch (e:Exception) {
      MainActivity.sentryError(e)
    }
    return null
  }

  /**
   * Selects the rowid of the first match and treats any positive value as found; no match or an
   * error gives false.
   */
  fun any(forCondition : Any?) : Boolean {
    try {
      val sql = SQLDB.composeQuery("SELECT rowid", forCondition, null, null, _table, _jsonPath, _tableStruct) + " LIMIT 1;"
      val counter = SQLDB.getInt(sql)
      return if (counter > 0) true else false
    } catch (e:Exception) {
      MainActivity.sentryError(e)
    }

    return false
  }

  /**
   * Errors are reported and counted as 0, so 0 means either no rows or a failed query.
   */
  fun count(forCondition : Any?) : Int {
    try {
      val sql = SQLDB.composeQuery("SELECT COUNT(*)", forCondition, null, null, _table, _jsonPath, _tableStruct);

      var val1 = SQLDB.getInt(sql)
      return val1!!
    } catch (e:Exception) {
      MainActivity.sentryError(e)
    }
    return 0
  }

  /**
   * Same as count, but passes "id" as the column to composeQuery.
   */
  fun countIds(forCondition : Any?) : Int {
    try {
      val sql = SQLDB.composeQuery("SELECT COUNT(*)", forCondition, "id", null, _table, _jsonPath, _tableStruct);

      val val1 = SQLDB.getInt(sql)
      return val1!!
    } catch (e:Exception) {
      MainActivity.sentryError(e)
    }
    return 0
  }

  /**
   * Returns 0 both for a stored 0 and for any failure.
   */
  fun intVal(forColumn : String?, forCondition : Any?) : Int {
    try {
      val sql = SQLDB.composeQuery("SELECT", forCondition, forColumn, null, _table, _jsonPath, _tableStruct);
      val val1 = SQLDB.getInt(sql)
      return val1!!
    } catch (e:Exception) {
      MainActivity.sentryError(e);
      return 0
    }
  }

  /**
   * Binds the rowid to the cached id statement under the SQLDB lock. It returns an empty string,
   * not null, when the database cannot be opened or the lookup throws; for a missing row it
   * returns whatever getString_v2_o gives.
   */
  fun objectId(byRowId : Int) : String? {
    synchronized(SQLDB.locker()) {
      if (SQLDB.openRaw()) {

        try {
          val compiled = _preCompiledIdForRowId()
          val objId = SQLDB.getString_v2_o(compiled, byRowId)
          return objId
        } catch (ex:Exception) {
          MainActivity.sentryError(ex);
        }
      }
    }
    return ""
  }

  /**
   * Returns 0 when the database cannot be opened or the lookup throws; otherwise it returns
   * whatever getInt_v2_o yields, which may be null.
   */
  fun rowId(byObjectId: String) : Int? {
    try {
      synchronized(SQLDB.locker()) {
        if (SQLDB.openRaw()) {
          val compiled = _preCompileRowIdForId()
          return SQLDB.getInt_v2_o(compiled, byObjectId)
        }
      }
    } catch (ex:Exception) {
      MainActivity.sentryError(ex);
    }
    return 0
  }

  /**
   * Errors give an empty Vector rather than null.
   */
  fun intVecVal(forColumn : String?, forCondition : Any?) : Vector<Int>? {
    try {
      val sql = SQLDB.composeQuery("SELECT", forCondition, forColumn, null, _table, _jsonPath, _tableStruct);
      val vec = SQLDB.getIntVec(sql, -1)
      return vec
    } catch (e:Exception) {
      MainActivity.sentryError(e);
      return Vector()
    }
  }

    /**
     * A non-negative deleted on a table that has a deleted column requires both id and deleted to
     * match; a negative deleted, or no deleted column, checks the id alone. For example,
     * exists("a", -1) ignores the flag, while exists("a", 0) finds only rows whose deleted is 0.
     * Returns false when the database cannot be opened or on error.
     */
    fun exists(forId : String , deleted : Int) : Boolean {
        synchronized(SQLDB.locker()) {
            if (SQLDB.openRaw()) {
                try {
                    if (deleted >= 0 && _hasDeleted) {
                        val values = ExistsValues(forId,deleted)

                      val compiled = _preCompiledExistsIdDel()
                      val counter = SQLDB.getInt_v2_v(compiled, values)
                      if (counter != null && counter > 0)
                          return true
                    } else {
                      val compiled = _preCompiledExistsId()
                      val counter = SQLDB.getInt_v2_o(compiled, forId)


                    if (counter != null && counter > 0)
                      return true

                    }
                } catch (ex:Exception) {
                    MainActivity.sentryError(ex)
                }
            }
            return false
        }
    }

  /**
   * Builds the EXISTS query from a composed condition instead of a cached statement and takes no
   * lock here; a failure reads as false.
   */
  fun exists(forCondition : Any?) : Boolean {

    try {

      var sql = "SELECT EXISTS(SELECT 1  FROM " + _table
      sql = sql + SQLDB.condition(forCondition, true, _table, _jsonPath, _tableStruct)

      sql = sql + " LIMIT 1);"

      val counter = SQLDB.getInt(sql)
      if (counter > 0)
        return true

    } catch (e:Exception) {
      MainActivity.sentryError(e);
    }
    return false
  }


    /**
     * Without a deleted column the flag is ignored and the row is looked up by id alone through
     * dictVal; otherwise id and deleted are both bound as strings. Null means the database could
     * not be opened or the query failed.
     */
    fun dictValForId(objId : String, deleted : Int) : RCJSONObject? {

        if (!_hasDeleted)
            return dictVal(objId)

        synchronized(SQLDB.locker()) {
            if (SQLDB.openRaw()) {

                try {

                    val columns = allColumns_v2()
                    val values = arrayOf(objId, deleted.toString())
                    val dict = SQLDB.getDict_v2_v(_table, columns, "id = ? AND deleted = ?", values, _tableStruct)
                    return dict
                } catch (ex:Exception) {
                    MainActivity.sentryError(ex);
                }
            }
            return null
        }
    }

  /**
   * Fetches rowid plus every declared column for one id.
   */
  fun dictValForId(objId : String) : RCJSONObject? {
    synchronized(SQLDB.locker()) {
      if (SQLDB.openRaw()) {

        try {
          val columns = allColumns_v2()
          val values = arrayOf(objId)
          val dict = SQLDB.getDict_v2_v(_table, columns, "id = ?", values, _tableStruct)
          return dict
        } catch (ex:Exception) {
          MainActivity.sentryError(ex);
        }
      }
    }
    return null
  }

  /**
   * Same lookup, keyed on rowid, which is bound as a string.
   */
  fun dictValForRowId(rowId : Int) : RCJSONObject? {

    synchronized(SQLDB.locker()) {
      if (SQLDB.openRaw()) {

        try {

          val columns = allColumns_v2()
          val values = arrayOf(rowId.toString())
          val dict = SQLDB.getDict_v2_v(_table, columns, "rowid = ?", values, _tableStruct)
          return dict
        } catch (ex:Exception) {
          MainActivity.sentryError(ex);
        }
      }
    }

    return null
  }

    /**
     * Falls back to the rowid-only lookup when the table has no deleted column.
     */
    fun dictValForRowId(rowId : Int, deleted: Int) : RCJSONObject? {

        if (!_hasDeleted)
            return dictValForRowId(rowId)


        synchronized(SQLDB.locker()) {
            if (SQLDB.openRaw()) {

                try {

                  val columns = allColumns_v2()
                  val values = arrayOf(rowId.toString(), deleted.toString())
                  val dict = SQLDB.getDict_v2_v(_table, columns, "rowid = ? AND deleted = ?", values, _tableStruct)
                  return dict
                } catch (ex:Exception) {
                    MainActivity.sentryError(ex);
                }
            }

        }

        return null
    }

    /**
     * Same query as dictValForId(objId); dictValForId with a deleted flag falls back to this one.
     */
    fun dictVal(forId : String) : RCJSONObject? {
      synchronized(SQLDB.locker()) {
        if (SQLDB.openRaw()) {
          try {

            val columns = allColumns_v2()
            val values = arrayOf(forId)
            val dict = SQLDB.getDict_v2_v(_table, columns, "id = ?", values, _tableStruct)
            return dict
          } catch (ex:Exception) {
            MainActivity.sentryError(ex);
          }
        }
      }
      return null
    }

    /**
     * Condition-based read without the lock; it selects the key set of _tableStruct without rowid,
     * unlike the _v2 lookups.
     */
    fun dictVal(forCondition : Any?) : RCJSONObject? {
        try {
            val columns = this.allColumns()
            val sql = SQLDB.composeQueryS("SELECT", forCondition, columns, null, _table, _jsonPath, _tableStruct)
            val dict = SQLDB.getDict(sql, _tableStruct)
            return dict
        } catch (e:Exception) {
            MainActivity.sentryError(e);
        }
        return null
    }

    /**
     * Returns an empty object when both keys are null or the row has no json field. Returns null
     * when the database cannot be opened or the query throws, including a null result hitting
     * dict!!. objectId wins when both are given, and rowId is used only when objectId is null; for
     * example, jsonVal(null, 7) binds "7" to rowid = ?.
     */
    fun jsonVal(objectId : String?, rowId : Int?  ) : RCJSONObject? {

      if (objectId == null && rowId == null)
        return RCJSONObject()

      synchronized(SQLDB.locker()) {
        if (SQLDB.openRaw()) {
          try {

            val columns = arrayOf("json")
            var condition = "id = ?"
            val values : Array<String>

            if (objectId != null) {
              values = arrayOf(objectId)
            }
            else {
              condition = "rowid = ?"
              values = arrayOf(rowId.toString())
            }

            val dict = SQLDB.getDict_v2_v(_table, columns, condition, values, _tableStruct)

            if (dict!!.has("json")) {
              val jsonObject = dict.jsonObjectFor("json")
              return jsonObject
            }
            else {
              return RCJSONObject()
            }
          } catch (ex:Exception) {
            MainActivity.sentryError(ex);
          }
        }
      }
      return null
    }

    /**
     * Currently returns the same set as plainColumns.
     */
    fun minimalColumns() : Set<String> {
        return this.plainColumns()
    }

    fun map(column : String) : String? {
        val map = SQLDB.column2Value(_table, column, _jsonPath)
        return map
    }

    /**
     * Builds the set once from the _tableStruct keys and caches it, so later changes to either map
     * are not reflected. The "json" key is removed, and for any other _jsonPath key that is itself
     * a column, its mapped path value is removed from the set.
     */
    fun plainColumns() : Set<String> {

        var plainCol = _plainColumns
        if (plainCol!= null)
            return plainCol

        plainCol = HashSet(_tableStruct.keys)
        _plainColumns = plainCol

        if (_jsonPath.size>0) {
            for (key in _jsonPath.keys) {
                val path = _jsonPath[key]

                if (key == "json") {
                    plainCol.remove(key)
                }
                else if (plainCol.contains(key)) {
                    plainCol.remove(path)
                }
            }
        }

        return plainCol
    }

    /**
     * A null or empty columns set means all columns from allColumns.
     */
    fun dictVal(forCondition : Any? , columns : Set<String>? ) : RCJSONObject? {
        try {

            val sql = if (columns != null && columns.count() != 0)
                SQLDB.composeQueryS("SELECT", forCondition, columns, null, _table, _jsonPath, _tableStruct)
            else
                SQLDB.composeQueryS("SELECT", forCondition, allColumns(), null, _table, _jsonPath, _tableStruct)

            val dict = SQLDB.getDict(sql, _tableStruct)
            return dict
        } catch (e:Exception) {
            MainActivity.sentryError(e);
        }
        return null
    }

    /**
     * Returns every matching row as a dictionary, in orderedBy order when given; null on error.
     */
    fun dictVals(forCondition : Any? , columns : Set<String>? , orderedBy : Vector<Any>?) : Vector<RCJSONObject>? {
        try {

            val sql = if (columns != null && columns.count() != 0)
                SQLDB.composeQueryS("SELECT", forCondition, columns, orderedBy, _table, _jsonPath, _tableStruct)
            else
                SQLDB.composeQueryS("SELECT", forCondition, allColumns(), orderedBy, _table, _jsonPath, _tableStruct)

            val vector = SQLDB.getDictVec(sql, _tableStruct)
            return vector
        } catch (e:Exception) {
            MainActivity.sentryError(e);
        }
        return null
    }

  /**
   * An empty result becomes a new empty Vector, while a null from the query stays null.
   */
  fun idsValOrdered(forCondition : Any?, orderedBy : Vector<Any>?) : Vector<String>? {
    try {
      val vec = this.stringVecValOrdered("id", forCondition , orderedBy)

      if (vec != null && vec.size == 0)
        return Vector()

      return vec
    } catch(e:Exception) {
      MainActivity.sentryError(e);
    }
    return null
  }

  /**
   * ids are turned into an array and passed along with the condition from composeQuery_v2, and
   * orderBy is passed as plain text.
   */
  fun idsValOrdered_v2(forCondition : Any?, ids: Vector<String>?, orderBy : String?) : Vector<String>? {
    try {
      val vec = this.stringVecValOrdered_v2("id", forCondition, ids , orderBy)

      if (vec != null && vec.size == 0)
        return Vector()

      return vec
    } catch(e:Exception) {
      MainActivity.sentryError(e);
    }
    return null
  }

  fun idsVal_v2(forCondition : Any?, ids: Vector<String>?) : Vector<String>? {
    try {
      val vec = this.stringVecVal_v2("id", forCondition, ids )

      if (vec != null && vec.size == 0)
        return Vector()

      return vec
    } catch(e:Exception) {
      MainActivity.sentryError(e);
    }
    return null
  }

    /**
     * A null condition returns an empty Vector without querying; errors give null.
     */
    fun idsVal(forCondition : Any? ) : Vector<String>? {
        try {
            if (forCondition == null)
                return Vector()

            val vec = this.stringVecVal("id", forCondition)

            if (vec != null && vec.size == 0)
                return Vector()

            return vec

        } catch(e:Exception) {
            MainActivity.sentryError(e);
        }
        return null
    }

    /**
     * A null condition, an empty id string or an error all return null, so callers see either a
     * non-empty id or null.
     */
    fun idVal(forCondition : Any? ) : String? {

        if (forCondition == null)
            return null

        try {
            val str = this.stringVal("id", forCondition)
            if (str != null && str.length == 0)
                return null
            return str
        } catch(e:Exception) {
            MainActivity.sentryError(e);
        }
        return null
    }

    /**
     * intVal already catches failures and returns 0, so a failed lookup normally yields 0 rather
     * than null.
     */
    fun rowidVal(forCondition : Any? ) : Int? {

        try {
            val int = this.intVal("rowid", forCondition)
            return int
        } catch(e:Exception) {
            MainActivity.sentryError(e);
        }
        return null
    }

    /**
     * Errors inside intVecVal already become an empty Vector.
     */
    fun rowidsVal(forCondition : Any? ) : Vector<Int>? {

        try {
            val vec = this.intVecVal("rowid", forCondition)
            return vec
        } catch(e:Exception) {
            MainActivity.sentryError(e);
        }
        return null
    }

    fun stringVecValOrdered(forColumn : String?, forCondition : Any?, order : Vector<Any>? ) : Vector<String>? {
        try {
            val sql = SQLDB.composeQuery("SELECT", forCondition, forColumn, order, _table, _jsonPath, _tableStruct);
            val vec = SQLDB.getStringVec(sql)
            return vec
        } catch (e:Exception) {
            MainActivity.sentryError(e);
        }
        return null
    }

  /**
   * Selects only the one column; ids go through Helpers.vec2Arr and are passed with the composed
   * condition text.
   */
  fun stringVecVal_v2(forColumn: String, forCondition: Any?, ids: Vector<String>?): Vector<String>? {
    try {
      val sql = SQLDB.composeQuery_v2(forCondition, _table, _jsonPath, _tableStruct);
      val columns = arrayOf(forColumn)
      val vec = SQLDB.getStringVec_v2_v(_table, columns, sql, Helpers.vec2Arr(ids), null, Int.MAX_VALUE)
      return vec
    } catch (e:Exception) {
      MainActivity.sentryError(e);
    }
    return null
  }
  fun stringVecValOrdered_v2(forColumn: String, forCondition: Any?, ids : Vector<String>?,  orderBy: String?): Vector<String>? {
    try {
      val sql = SQLDB.composeQuery_v2(forCondition, _table, _jsonPath, _tableStruct);
      val columns = arrayOf(forColumn)
      val vec = SQLDB.getStringVec_v2_v(_table, columns, sql, Helpers.vec2Arr(ids), orderBy, Int.MAX_VALUE)
      return vec
    } catch (e:Exception) {
      MainActivity.sentryError(e);
    }
    return null
  }

    fun stringVecVal(forColumn : String?, forCondition : Any?) : Vector<String>? {
        try {
            val sql = SQLDB.composeQuery("SELECT", forCondition, forColumn, null, _table, _jsonPath, _tableStruct);
            val vec = SQLDB.getStringVec(sql)
            return vec
        } catch (e:Exception) {
            MainActivity.sentryError(e);
        }
        return null
    }

    fun empty() : Boolean {
        return SQLDB.empty(_table)
    }

    /**
     * Deletes by id with a bound value; errors are reported, not thrown.
     */
    fun remove(entryId : String) {
        try {
          val sql = "DELETE FROM " + _table + " WHERE id = ? "
          val values = arrayOf<Any?>(entryId)
          SQLDB.exec_v2(sql, values)
        } catch (e: Exception) {
          MainActivity.sentryError(e);
        }
    }


    /**
     * Condition-based delete whose WHERE text comes from SQLDB.condition.
     */
    fun removeFor(forCondition : Any?) {
        try {
            var sql = "DELETE FROM " + _table
            sql = sql + SQLDB.condition(forCondition, true, _table, _jsonPath, _tableStruct)
            SQLDB.exec(sql)
        } catch (e:Exception) {
            MainActivity.sentryError(e);
        }
    }

    /**
     * Builds the DELETE through composeQuery instead of SQLDB.condition.
     */
    fun delete(condition : Any?  ) {
        try {
            val sql = SQLDB.composeQuery("DELETE", condition, null, null, _table, _jsonPath, _tableStruct)
            SQLDB.exec(sql)
        } catch (e:Exception) {
            MainActivity.sentryError(e);
        }
    }

    /**
     * Unlike stringVecValOrdered, returns null straight from the catch.
     */
    fun columnVals(forColumn : String?, forCondition : Any? , orderedBy : Vector<Any>? ) : Vector<String>? {
        try {
            val sql = SQLDB.composeQuery("SELECT", forCondition, forColumn, orderedBy, _table, _jsonPath, _tableStruct);

            val vec = SQLDB.getStringVec(sql)
            return vec

        } catch (e:Exception) {
            MainActivity.sentryError(e);
            return null
        }
    }

    fun arrayVal(forColumn : String?, forCondition : Any?) : RCJSONArray? {
        return this.arrayVal(forColumn , forCondition, null)
    }

    /**
     * Three outcomes: a parsed array for parseable text, an empty array when the stored text is
     * empty, and null when the value is null, cannot be parsed or the query throws. For example,
     * stored "" gives [] while a null value gives null.
     */
    fun arrayVal(forColumn : String?, forCondition : Any?, orderedBy : Vector<Any>?) : RCJSONArray? {
        var queryExecutedOk = false
        try {
            val sql = SQLDB.composeQuery("SELECT", forCondition, forColumn, orderedBy, _table, _jsonPath, _tableStruct)

            val str = SQLDB.getString(sql)
            if (str != null) {
                if (str.length == 0) {
                    queryExecutedOk = true
                } else {
                    val jsonArray = SQLCondition.str2JsonA(str)
                    if (jsonArray != null) {
                        queryExecutedOk = true
                        return jsonArray
                    }
                }
            }

        } catch (e:Exception) {
            MainActivity.sentryError(e);
            return null
        }

        if (queryExecutedOk) {
            return RCJSONArray()
        }

        return null
    }

    /**
     * Callback for object results; request and requestFromBuilder call itemsArray on the UI
     * thread.
     */
    class SQLDBItemData {
        fun itemsArray( elements : Array<Any?>) {

        }
    }

  /**
   * Open callback for rowid results; requestRowIdsFromBuilder calls itemsArray on the UI thread,
   * with an empty array when the query returned null.
   */
  open class SQLDBItemDataRowIds {
    open fun itemsArray( elements : IntArray) {

    }
  }

  /**
   * Without a delegate, the query runs on the calling thread and its array is returned, or null on
   * error. With a delegate, it runs on MainActivity's executor, the results go to
   * delegate.itemsArray on the UI thread only when they are non-null, and the empty array is
   * returned at once. hintBusy is raised around each query and lowered in finally.
   */
  fun requestFromBuilder(builder:SQLBuilder, max:Int, delegate:SQLDBItemData? ) : Array<Any?>? {
    val result = arrayOf<Any?>()
      val sql = builder.sql(SQLBuilderLimits())

      if (delegate == null) {
          try {
              MainActivity.main().hintBusy++
              val items = SQLDB.getObjectsArray(sql)
              return items
          }
          catch (e:Exception) {
              MainActivity.sentryError(e);
          }
          finally {
              MainActivity.main().hintBusy--
          }
      }
      else {
          MainActivity.main().executor().execute (Runnable()
          {
              try {
                  // The emptiness hint is computed only while hintIsEmpty is still negative; after
                  // that it stays 1 or 0.
                  if(MainActivity.hintIsEmpty < 0) {
                      MainActivity.hintIsEmpty = if (SQLDB.isEmpty("items")) 1 else 0
                  }

                  MainActivity.main().hintBusy++
                  val items = SQLDB.getObjectsArray(sql)

                  if (items != null) {
                      if (delegate != null) {
                          MainActivity.main().runOnUiThread(Runnable() { delegate.itemsArray(items) })
                      }
                  }
              }
              catch (e:Exception) {
                  MainActivity.sentryError(e);
              }
              finally {
                  MainActivity.main().hintBusy--
              }
          })
      }

    return result
  }

  /**
   * statementMode chooses between inline SQL from builder.sql and sql_v2, which writes the SQL
   * into a StringBuilder and collects bound values in values; getIntArray_v2_v receives those
   * values with the builder's table, columns and order. Without a delegate, the rowids are
   * returned directly, or null on error. With a delegate, the work moves to the executor and the
   * empty array is returned immediately.
   */
  fun requestRowIdsFromBuilder(builder:SQLBuilder, max:Int, delegate:SQLDBItemDataRowIds? ) : IntArray? {
    val result = intArrayOf()

    val limits = SQLBuilderLimits()
    val values = Vector<String>()

    if (delegate == null) {
      try {
        var sql : String
        if (builder.statementMode) {
          val sb = StringBuilder()
          builder.sql_v2(limits, values, sb,false)
          sql = sb.toString()
        }
        else {
          sql = builder.sql(limits)
        }

        MainActivity.main().hintBusy++
        if (!builder.statementMode) {
          return SQLDB.getIntArray(sql)
        }
        else {
          return SQLDB.getIntArray_v2_v(builder.table, Helpers.vec2Arr(builder.localColumns), sql, values, builder.localOrderBy)
        }
      }
      catch (e:Exception) {
        MainActivity.sentryError(e);
      }
      finally {
        MainActivity.main().hintBusy--
      }
    }
    else {
      MainActivity.main().executor().execute (Runnable()
      {
        try {
          var sql : String
          if (builder.statementMode) {
            val sb = StringBuilder()
            builder.sql_v2(limits, values, sb, false)
            sql = sb.toString()
          }
          else {
            sql = builder.sql(limits)
          }

          // Same one-time emptiness hint as in requestFromBuilder.
          if(MainActivity.hintIsEmpty < 0) {
            MainActivity.hintIsEmpty = if (SQLDB.isEmpty("items")) 1 else 0
          }

          MainActivity.main().hintBusy++

          val inRowIds = if (!builder.statementMode) {
            SQLDB.getIntArray(sql)
          }
          else {
            SQLDB.getIntArray_v2_v(builder.table, Helpers.vec2Arr(builder.localColumns), sql, values, builder.localOrderBy)
          }

          if (inRowIds != null) {
            if (delegate != null) {
              MainActivity.main().runOnUiThread(Runnable() { delegate.itemsArray(inRowIds) })
            }
          }
          else {
            // A null result still notifies the delegate with an empty array, so the callback fires
            // unless something throws.
            if (delegate != null) {
              val rowIds = intArrayOf()
              MainActivity.main().runOnUiThread(Runnable() { delegate.itemsArray(rowIds) })
            }
          }
        }
        catch (e:Exception) {
          MainActivity.sentryError(e);
        }
        finally {
          MainActivity.main().hintBusy--
        }
      })
    }

    return result
  }

  /**
   * For FTS tables the query comes from composeQueryFTS, selecting rowid when the table is
   * contentless and id otherwise; other tables select id through composeQuery. An empty SQL string
   * returns null. Without a delegate, max is passed to getObjectVec and that vector is returned.
   * With a delegate, or on any error, an empty Vector is returned.
   */
  fun request(forCondition : Any? , max : Int , delegate : SQLDBItemData? , orderedBy : Vector<Any>? ) : Vector<Any>? {


    var result : Vector<Any>? = null
    var sql : String


    try {
      if (this.isFts) {

        if (_isContentless) {
          sql = SQLDB.composeQueryFTS("SELECT", forCondition, "rowid", orderedBy, _table)
        }
        else {
          sql = SQLDB.composeQueryFTS("SELECT", forCondition, "id", orderedBy, _table)
        }


      } else {
        sql = SQLDB.composeQuery("SELECT", forCondition, "id", orderedBy, _table, _jsonPath, _tableStruct)
      }

      if (sql.length == 0)
        return null


      if (delegate == null) {

        result = SQLDB.getObjectVec(sql, max)
        return result
      } else {


      // run() executes this at once on the current thread; only the delegate call is posted to the
      // UI thread.
      Runnable {

          try {

            if (!_isContentless) {

              val data = SQLDB.getObjectsArray(sql)
              if (data != null) {
                if (delegate != null) {
                  MainActivity.main().runOnUiThread(Runnable() {
                    delegate.itemsArray(data)
                  })
                }
              }
            } else {

              val items = SQLDB.getObjectsArray(sql)

              if (items != null) {
                MainActivity.main().runOnUiThread(Runnable() {
                  delegate.itemsArray(items)
                })
              }

            }

          } catch (e: Exception) {
            MainActivity.sentryError(e);
          }
        }.run()

        return Vector()
      }
    } catch (e:Exception) {
        MainActivity.sentryError(e);
        return Vector()
    }
  }

    /**
     * Sets deleted to 1 through update; returns false without writing when the table has no
     * deleted column.
     */
    fun markDeleted(forId : String?) : Boolean {

        if (!_hasDeleted)
            return false

        var data = RCJSONObject()
        data.putObject("deleted", 1)

        val updated = this.update(forId, data)
        return updated
    }

    /**
     * Counterpart of markDeleted that writes 0.
     */
    fun clearDeleted(forId : String?) : Boolean {

        if (!_hasDeleted)
            return false

        var data = RCJSONObject()
        data.putObject("deleted", 0)

        val updated = this.update(forId, data)
        return updated
    }

    fun builder() : SQLBuilder {
        val builder = SQLBuilder(_table)
        return builder
    }

    /**
     * Returns the live key set of _tableStruct, not a copy.
     */
    fun allColumns() : Set<String> {
        val set = _tableStruct.keys
        return set
    }

  var _allColumns : Array<String>? = null

    /**
     * Builds and caches rowid followed by the _tableStruct keys; for example, keys id and json
     * give [rowid, id, json] in map iteration order. The cache lasts for the life of the instance,
     * so later column changes are not picked up.
     */
    fun allColumns_v2() : Array<String> {

      val allC = _allColumns
      if (allC != null)
        return allC

      val set = _tableStruct.keys
      val columns = Array( set.size + 1 ) { "" }

      var i = 1
      columns[0] = "rowid"
      for (title in set) {
        columns[i] = title
        i++
      }

      _allColumns = columns

      return columns
    }

    fun table() : String {
        return _table
    }

    /**
     * Missing keys and empty paths both return null, so callers get either a usable path or null.
     */
    fun jsonPath(forKey : String) : String? {
        if (!_jsonPath.containsKey(forKey))
            return null

        var path = _jsonPath[forKey]
        if (path!= null && path.length == 0)
            return null

        return path
    }

}
