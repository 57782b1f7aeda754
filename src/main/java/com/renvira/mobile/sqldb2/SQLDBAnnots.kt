/*
 * Defines the annotsdata table for the shared SQLDBTable code. It holds three pieces: a CREATE
 * TABLE statement, a map from real columns to default values, and a map from field names to JSON
 * paths inside the json column. setup() copies all three into the base class fields, along with
 * the Annotations table id.
 */
package com.renvira.mobile.sqldb2

class SQLDBAnnots : SQLDBTable() {
    /**
     * Only id, collection_id, item_id and the deleted/tosync/syncseq flags are real columns. Every
     * other annotation field lives inside the json text.
     */
    var _sqlTableAnnots: String = "CREATE TABLE annotsdata (id TEXT PRIMARY KEY NOT NULL,collection_id TEXT, item_id TEXT,deleted INTEGER DEFAULT 0, tosync INTEGER DEFAULT 1,syncseq INTEGER DEFAULT 0,json TEXT);"

    // Column name -> default value
    var _tableAnnotsStruct: HashMap<String, Any> = object : HashMap<String, Any>() {
        init {
            // rowid is not declared in the CREATE statement because SQLite provides it implicitly
            // for an ordinary table like this one.
            put("rowid", 0)
            put("id", "")
            put("collection_id", "")
            put("item_id", "")
            put("deleted", 0)
            put("tosync", 0)
            put("syncseq", 0)
            put("json", "")
        }
    }

    // Field name -> JSON path inside the json column; empty for real table columns
    var _jsonAnnotsPath: HashMap<String, String> = object : HashMap<String, String>() {
        init {
            put("created", "$.created")
            put("modified", "$.modified")
            put("color_id", "$.color_id")
            put("page_start", "$.page_start")
            put("page_end", "$.page_end")
            put("has_note", "$.has_note")
            put("note", "$.note")
            put("rects", "$.rects")
            put("paths", "$.paths")
            put("position", "$.position")
            put("type", "$.type")
            put("source", "$.source")
            put("sha256", "$.sha256")
            put("preceeding_text", "$.preceeding_text")
            put("text", "$.text")
            put("stroke_width", "$.stroke_width")
            put("stroke_opacity", "$.stroke_opacity")
            put("user_id", "$.user_id")
            put("user_name", "$.user_name")
            // An empty path marks a name stored as a column rather than inside json. id has no
            // entry in this map at all.
            put("collection_id", "")
            put("item_id", "")
            put("deleted", "")
            put("tosync", "")
            put("syncseq", "")
            put("json", "")
        }
    }

    override fun setup() {
        // The base setup runs first. The assignments after it point the shared fields at this
        // table's definitions.
        super.setup()
        _table = SQLDBDatabase.Table.Annotations
        _sqlTable = _sqlTableAnnots
        _tableStruct = _tableAnnotsStruct
        _jsonPath = _jsonAnnotsPath
    }
}
