/*
 * Defines a full-text table's CREATE statement and default-valued column template, which setup
 * copies into the inherited fields; createQueries runs setup before returning the statement.
 */
package com.renvira.mobile.sqldb2

import java.util.Vector

class SQLDBFullText: SQLDBTable() {
    /**
     * A second row with an existing sha256 replaces the earlier one instead of failing.
     */
    var _sqlTableFullText = "CREATE TABLE fulltext ( " +
            "id TEXT NOT NULL, " +
            "sha256 TEXT NOT NULL, " +
            "txt TEXT NOT NULL, " +
            "UNIQUE(sha256) ON CONFLICT REPLACE " +
            ");"
    var _tableFullTextStruct : HashMap<String, Any> = object : HashMap<String?, Any?>() {
        init {
            put("rowid", 0)
            put("id", "")
            put("sha256", "")
            put("txt", "")
        }
    } as HashMap<String, Any>

    override fun createQueries(): Vector<String> {
        setup()

        return object : Vector<String?>() {
            init {
                add(_sqlTableFullText)
            }
        } as Vector<String>
    }

    override fun setup() {
        super.setup()
        _hasDeleted = false
        _table = SQLDBDatabase.Table.FullText
        _sqlTable = _sqlTableFullText
        _tableStruct = _tableFullTextStruct
    }
}
