/*
 * Configures the tags table: a map of per-column defaults, a CREATE statement and a map of column
 * names. setup hands all of them to the base table.
 */
package com.renvira.mobile.sqldb2

import com.renvira.mobile.json.RCJSONArray

import java.util.HashMap

class SQLDBTags() : SQLDBTable() {

    /**
     * item_ids is the only non-scalar default, an empty RCJSONArray, although the column is
     * declared TEXT.
     */
    var _tableTagsStruct : HashMap<String,Any> = object : HashMap<String, Any>() {
        init {
            put("rowid", 0)
            put("id", "")
            put("item_ids", RCJSONArray())
            put("collection_id", "")
            put("seq", 0)
            put("name", "")
            put("modified", "")
            put("created", "")
            put("collapsed", 0)
            put("deleted", 0)
            put("tosync", 0)
            put("json", "")
        }
    }

    /**
     * Schema defaults differ from the struct: collapsed and tosync start at 1 here but at 0 in the
     * struct. SQLite fills created with the current UTC time when no value is given.
     */
    var _sqlTableTags : String  = "CREATE TABLE tags (id TEXT PRIMARY KEY NOT NULL, item_ids TEXT," +
            "collection_id TEXT, " +
            "name TEXT, " +
            "modified TEXT, created TEXT DEFAULT (DATETIME('now'))," +
            "collapsed INTEGER DEFAULT 1, " +
            "deleted INTEGER DEFAULT 0, " +
            "tosync INTEGER DEFAULT 1, " +
            "seq INTEGER DEFAULT 0," +
            "json TEXT);"


    var _jsonTagsPath : HashMap<String,String> = object: HashMap<String,String>() {
        init {
            put("id","")
            put("item_ids","")
            put("collection_id","")
            put("name","")
            put("modified","")
            put("created","")
            put("collapsed","")
            put("deleted","")
            put("tosync","")
            put("seq","")
            put("json","")
        }
    }

    /**
     * super.setup runs first, so the assignments below take precedence over anything the parent
     * set.
     */
    override fun setup() {
        super.setup()
        _table = SQLDBDatabase.Table.Tags
        _sqlTable = _sqlTableTags
        _tableStruct = _tableTagsStruct
        _jsonPath = _jsonTagsPath
    }
}
