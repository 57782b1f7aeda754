/*
 * Defines the metadata table for the shared table base class: setup turns off the deleted flag and
 * sets the schema, where created defaults to the current time and each row holds a json blob.
 */
package com.renvira.mobile.sqldb2

class SQLDBMetadata: SQLDBTable()
{
	override fun setup()
	{
		super.setup()
		_hasDeleted = false
		_table = SQLDBDatabase.Table.Metadata
		_sqlTable = _sqlTableMetadata
		_tableStruct = _tableMetadataStruct
	}

	var _tableMetadataStruct = object : java.util.HashMap<String, Any>()
	{
		init {
			put("rowid", 0)
			put("id", "")
			put("modified", "")
			put("created", "")
			put("json", "")
		}
	}

	var _sqlTableMetadata = "CREATE TABLE metadata (" +
										 "id TEXT PRIMARY KEY NOT NULL, " +
										 "created TEXT DEFAULT (DATETIME('now')), " +
										 "modified TEXT, " +
										 "json TEXT);"
}
