/*
 * Defines the lists table for the shared table base class. setup points the base class at this
 * table's CREATE statement, its column defaults and the map from field names to JSON paths inside
 * the json column. anyWithParent checks whether any non-deleted list has a given parent_id. It
 * uses a statement compiled on first use and kept until releaseAll_ closes it, and each lookup
 * runs under the shared SQLDB lock.
 */
package com.renvira.mobile.sqldb2

class SQLDBLists : SQLDBTable()
{
	override fun setup()
	{
		super.setup()
		_table = SQLDBDatabase.Table.List
		_sqlTable = _sqlTableLists
		_tableStruct = _tableListsStruct
		_jsonPath = _jsonListsPath
	}

	var _tableListsStruct = object : java.util.HashMap<String, Any>()
	{
		init
		{
			put("rowid", 0)
			put("id", "")
			put("collection_id", "")
			put("collapsed", 0)
			put("deleted", 0)
			put("tosync", 0)
			put("syncseq", 0)
			put("json", "")
		}
	}

	var _jsonListsPath = object : java.util.HashMap<String, String>()
	{
		init {
			put("item_ids", "$.item_ids")
			put("parent_id", "$.parent_id")
			put("modified", "$.modified")
			put("created", "$.created")
			put("modifiedby", "$.modifiedby")
			put("createdby", "$.createdby")
			put("name", "$.name")
			// The entries with an empty path are exactly the fields that are real columns in the
			// CREATE statement below, not keys inside json.
			put("collection_id", "")
			put("id", "")
			put("tosync", "")
			put("syncseq", "")
			put("deleted", "")
			put("collapsed", "")
			put("json", "")
		}
	}

	var _sqlTableLists = "CREATE TABLE lists (" +
								 "id TEXT PRIMARY KEY NOT NULL," +
								 "collection_id TEXT," +
								 "collapsed INTEGER DEFAULT 1," +
								 "deleted INTEGER DEFAULT 0," +
								 "tosync INTEGER DEFAULT 1," +
								 "syncseq INTEGER DEFAULT 0," +
								 "json TEXT);"





	protected var _compiledAnyWithParent: org.sqlite.database.sqlite.SQLiteStatement? = null

	// Compiles the lookup statement once and reuses it afterwards
	protected fun _precompiledAnyWithParent(): org.sqlite.database.sqlite.SQLiteStatement?
	{
		if (_compiledAnyWithParent == null)
		{
			_compiledAnyWithParent = SQLDB._compile(_anyWithParentQuery)
		}

		return _compiledAnyWithParent
	}

	fun anyWithParent(parentId: String?): Boolean
	{
		synchronized(SQLDB.locker())
		{
			if (SQLDB.openRaw() == false) return false

			var retval = false

			// A null or empty parent id answers false without compiling or running the query.
			if (parentId == null) return false
			if (parentId.isEmpty()) return false

			val compiledStatement: org.sqlite.database.sqlite.SQLiteStatement
			compiledStatement = _precompiledAnyWithParent()!!

			val result: Int? = SQLDB.getInt_v2_o(compiledStatement, parentId)

			// Only a positive result counts as a match, so null or zero leaves the answer false.
			if ((result != null) && (result > 0)) retval = true

			return retval
		}
	}

	public override fun releaseAll_()
	{
		super.releaseAll_()

		// Closing and then nulling the field makes the next anyWithParent call compile a fresh
		// statement.
		if (_compiledAnyWithParent != null) _compiledAnyWithParent!!.close()
		_compiledAnyWithParent = null
	}

	companion object
	{
		// JSON_EXTRACT reads parent_id from each row's json and compares it with the bound id, and
		// LIMIT 1 stops at the first live match.
		private const val _anyWithParentQuery = ("SELECT rowid from lists WHERE (deleted =  0 "
														 + " AND JSON_EXTRACT(lists.json, '$.parent_id') = ?)"
														 + " LIMIT 1;")
	}
}
