/*
 * Defines the smartlists table for the shared table base class. setup points the base class at
 * this table's CREATE statement, its column defaults and the map from field names to JSON paths,
 * so query, sort, name and similar fields live inside the json column.
 */
package com.renvira.mobile.sqldb2

class SQLDBSmartLists : SQLDBTable()
{
	override fun setup()
	{
		super.setup()
		_table = SQLDBDatabase.Table.SmartList
		_sqlTable = _sqlTableSmartLists
		_tableStruct = _tableSmartListsStruct
		_jsonPath = _jsonSmartListsPath
	}

	var _tableSmartListsStruct = object : java.util.HashMap<String, Any>()
	{
		init {
			put("rowid", 0)
			put("id", "")
			put("collection_id", "")
			put("deleted", 0)
			put("tosync", 0)
			put("syncseq", 0)
			put("json", "")
		}
	}

	var _jsonSmartListsPath = object : java.util.HashMap<String, String>()
	{
		init {
			put("query", "$.query")
			put("parent_id", "$.parent_id")
			put("modified", "$.modified")
			put("created", "$.created")
			put("name", "$.name")
			put("seq", "$.seq")
			put("incomplete", "$.incomplete")
			put("sort", "$.sort")
			// An empty path marks a field kept in its own column rather than inside json.
			put("collection_id", "")
			put("id", "")
			put("tosync", "")
			put("syncseq", "")
			put("deleted", "")
			put("json", "")
		}
	}

	/**
	 * tosync starts at 1, so a newly inserted row counts as pending sync unless it is set
	 * otherwise.
	 */
	var _sqlTableSmartLists = "CREATE TABLE smartlists (" +
										 "id TEXT PRIMARY KEY NOT NULL, " +
										 "seq INTEGER," +
										 "collection_id TEXT," +
										 "deleted INTEGER DEFAULT 0," +
										 "tosync INTEGER DEFAULT 1," +
										 "syncseq INTEGER DEFAULT 0," +
										 "json TEXT);"
}
