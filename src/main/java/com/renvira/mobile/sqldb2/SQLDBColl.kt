/*
 * Defines the collections table for SQLDBTable: its CREATE statement, column defaults and JSON
 * paths, which setup() installs into the base class fields with the Collections table id. It also
 * adds hasNoItems, which asks SQLDB whether the items table holds anything for a given collection.
 */
package com.renvira.mobile.sqldb2

class SQLDBColl : SQLDBTable() {
    var _sqlTableCollections: String = "CREATE TABLE collections (id TEXT PRIMARY KEY NOT NULL,collection_id TEXT,deleted INTEGER DEFAULT 0,tosync INTEGER DEFAULT 1,syncseq INTEGER DEFAULT 0,collapsed INTEGER DEFAULT 0,json TEXT);"

    // Column name -> default value
    var _tableCollStruct: HashMap<String, Any> = object : HashMap<String, Any>() {
        init {
            put("rowid", 0)
            put("id", "")
            put("collection_id", "")
            put("deleted", 0)
            put("tosync", 0)
            put("syncseq", 0)
            // collapsed is a column only this table has, so it appears both among the defaults and
            // with an empty JSON path.
            put("collapsed", 0)
            put("json", "")
        }
    }

    // Field name -> JSON path inside the json column; empty for real table columns
    var _jsonCollPath: HashMap<String, String> = object : HashMap<String, String>() {
        init {
            put("name", "$.name")
            put("role", "$.role")
            put("shared", "$.shared")
            put("last_reset_at", "$.last_reset_at")
            // collection_id is also a real column, yet here it maps to a path inside json rather
            // than to an empty path as in the annotation and file tables.
            put("collection_id", "$.collection_id")
            put("modified", "$.modified")
            put("created", "$.created")
            put("status", "$.status")
            put("user", "$.user")
            put("custom_type_schema", "$.custom_type_schema")
            put("custom_fields", "$.custom_fields")
            put("web_only", "$.web_only")
            put("id", "")
            put("deleted", "")
            put("tosync", "")
            put("syncseq", "")
            put("collapsed", "")
            put("json", "")
        }
    }

    override fun setup() {
        super.setup()
        _table = SQLDBDatabase.Table.Collections
        _sqlTable = _sqlTableCollections
        _tableStruct = _tableCollStruct
        _jsonPath = _jsonCollPath
    }

    fun hasNoItems(collectionId: String?): Boolean {
        // The !! makes a null collectionId throw NullPointerException before any query runs.
        // Otherwise the answer comes from SQLDB.isEmptyForColl over the items table.
        return SQLDB.isEmptyForColl(SQLDB.items().table(), collectionId!!)
    }
}
