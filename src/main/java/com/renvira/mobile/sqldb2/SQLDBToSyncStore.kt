/*
 * Points the store base at the tosyncstore table, whose rows carry a deleted flag and the source
 * collection and id.
 */
package com.renvira.mobile.sqldb2

class SQLDBToSyncStore: SQLDBStore() {
    var _sqlTableToSyncStore ="CREATE TABLE tosyncstore (" +
        "id TEXT PRIMARY KEY NOT NULL," +
        "type TEXT, " +
        " modified TEXT, " +
        "created TEXT DEFAULT (DATETIME('now'))," +
        " deleted INTEGER default 0," +
        "from_collection_id TEXT DEFAULT '', " +
        "from_id TEXT DEFAULT ''," +
        "json TEXT" +
        ");"

    override fun setup() {
        // Base setup runs first, so these two assignments take effect.
        super.setup()
        _sqlTable = _sqlTableToSyncStore
        _table = SQLDBDatabase.Table.ToSyncStore
    }
}
