/*
 * Configures the table base for tasks and adds queries that count, pause and resume tasks by name,
 * optionally narrowed to one collection. Each query reads _table, which setup() assigns, inlines
 * its values through sqlQuote and hands the SQL to SQLDB: getInt for counts, exec for updates.
 * Pausing overwrites action with 'wait' and keeps no copy of the old value, so resuming needs the
 * caller to pass back the action to restore.
 */
package com.renvira.mobile.sqldb2

class SQLDBTasks: SQLDBTable() {
    /**
     * Maps each column to a default of its own type: Int 0 for rowid and syncseq, and empty
     * strings elsewhere. rowid appears here but not in the CREATE statement or in _jsonTasksPath.
     */
    var _tableTasksStruct = hashMapOf<String, Any>(
        "rowid" to 0,
        "id" to "",
        "collection_id" to "",
        "type" to "",
        "name" to "",
        "action" to "",
        "parent" to "",
        "anchor" to "",
        "created" to "",
        "notbefore" to "",
        "taskstage" to "",
        "access" to "",
        "syncseq" to 0,
        "json" to "",
        )

    /**
     * created and notbefore default to SQLite's current UTC datetime. id is the primary key, so
     * SQLite rejects a second row with the same id.
     */
    var _sqlTableTasks =
        "CREATE TABLE tasks (id TEXT PRIMARY KEY NOT NULL, collection_id TEXT DEFAULT '', type TEXT,name TEXT, action TEXT, parent TEXT,anchor TEXT DEFAULT '',created TEXT DEFAULT (DATETIME('now')),notbefore TEXT DEFAULT (DATETIME('now')),syncseq INTEGER DEFAULT 0,taskstage TEXT DEFAULT '',access TEXT DEFAULT '', json TEXT);"

    var _jsonTasksPath = hashMapOf<String, String>(
        "id" to "",
        "collection_id" to "",
        "type" to "",
        "name" to "",
        "action" to "",
        "parent" to "",
        "anchor" to "",
        "created" to "",
        "notbefore" to "",
        "syncseq" to "",
        "taskstage" to "",
        "access" to "",
        "json" to "",
    )

    override fun setup() {
        // Base setup runs first, so the tasks values below replace anything it assigns.
        // _hasDeleted is false because this schema has no deleted column.
        super.setup()
        _hasDeleted = false
        _table = SQLDBDatabase.Table.Tasks
        _sqlTable = _sqlTableTasks
        _tableStruct = _tableTasksStruct
        _jsonPath = _jsonTasksPath
    }

    // Escapes single quotes so a value can be embedded in a quoted SQL literal
    private fun sqlQuote(value: String): String = value.replace("'", "''")

    fun countTasks(name: String): Int {
        // Example: the name O'Hara becomes WHERE name = 'O''Hara'.
        val sql = "SELECT COUNT (*) FROM $_table WHERE name = '${sqlQuote(name)}'"
        return SQLDB.getInt(sql)
    }

    fun countTasks2(name: String, collId: String): Int {
        val sql = "SELECT COUNT (*) FROM $_table WHERE name = '${sqlQuote(name)}' AND collection_id = '${sqlQuote(collId)}'"
        return SQLDB.getInt(sql)
    }

    fun pauseTasks(name: String) {
        val sql = "UPDATE $_table SET action = 'wait' WHERE name = '${sqlQuote(name)}'"
        SQLDB.exec(sql)
    }

    fun resumeTasks(name: String, action: String) {
        val sql = "UPDATE $_table SET action = '${sqlQuote(action)}' WHERE name = '${sqlQuote(name)}'"
        SQLDB.exec(sql)
    }

    fun pauseTasks2(name: String, collId: String) {
        val sql = "UPDATE $_table SET action = 'wait' WHERE name = '${sqlQuote(name)}' AND collection_id = '${sqlQuote(collId)}'"
        SQLDB.exec(sql)
    }

    fun resumeTasks2(name: String, collId: String, action: String) {
        val sql = "UPDATE $_table SET action = '${sqlQuote(action)}' WHERE name = '${sqlQuote(name)}' AND collection_id = '${sqlQuote(collId)}'"
        SQLDB.exec(sql)
    }
}
