/*
 * Binds the store behaviour to the syncstore table: the parent's setup installs the row struct,
 * then this sets the table enum and its CREATE statement.
 */
package com.renvira.mobile.sqldb2

class SQLDBSyncStore() : SQLDBStore() {

    /**
     * id is the primary key and holds the composite type:id key.
     */
    var _sqlTableSyncStore : String = "CREATE TABLE syncstore (id TEXT PRIMARY KEY NOT NULL," +
            "type TEXT, " +
            " modified TEXT, created TEXT DEFAULT (DATETIME('now')), " +
            "deleted INTEGER default 0," +
            "from_collection_id TEXT DEFAULT '', " +
            "from_id TEXT DEFAULT ''," +
            "json TEXT);"

    override fun setup() {
        super.setup()
        _sqlTable = _sqlTableSyncStore
        _table = SQLDBDatabase.Table.SyncStore
    }
}
