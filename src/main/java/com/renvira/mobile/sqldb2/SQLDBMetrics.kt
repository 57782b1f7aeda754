/*
 * Defines the metrics table for the shared table base class: setup turns off the deleted flag and
 * sets the schema, where created defaults to the current time and each row holds a json blob.
 */
package com.renvira.mobile.sqldb2

class SQLDBMetrics: SQLDBTable()
{
	override fun setup()
	{
		super.setup()
		_hasDeleted = false
		_table = SQLDBDatabase.Table.Metrics
		_sqlTable = _sqlTableMetrics
		_tableStruct = _tableMetricsStruct
	}

	var _tableMetricsStruct = object : java.util.HashMap<String, Any>()
	{
		init {
			put("rowid", 0)
			put("id", "")
			put("modified", "")
			put("created", "")
			put("json", "")
		}
	}

	var _sqlTableMetrics = "CREATE TABLE metrics (" +
										 "id TEXT PRIMARY KEY NOT NULL, " +
										 "created TEXT DEFAULT (DATETIME('now')), " +
										 "modified TEXT, " +
										 "json TEXT);"
}
