/*
 * Defines the filesdata table for SQLDBTable: its CREATE statement, column defaults and JSON
 * paths, which setup() installs into the base class fields with the Files table id. Besides the
 * sync flags, this table keeps upload state (uploaded, file_id, upload_id), the owning item_id and
 * a hash as real columns. File metadata such as name, size and pages stays in the json text.
 */
package com.renvira.mobile.sqldb2

class SQLDBFiles : SQLDBTable() {
    /**
     * upload_id defaults to an empty string in SQL, matching its entry in the defaults map. The
     * INTEGER columns default to 0, except tosync, which defaults to 1.
     */
    var _sqlTableFiles: String = "CREATE TABLE filesdata (id TEXT PRIMARY KEY NOT NULL, collection_id TEXT,deleted INTEGER DEFAULT 0, uploaded INTEGER DEFAULT 0, file_id INTEGER DEFAULT 0,tosync INTEGER DEFAULT 1,syncseq INTEGER DEFAULT 0,item_id TEXT, hash TEXT, upload_id TEXT default '', json TEXT);"

    // Column name -> default value
    var _tableFilesStruct: HashMap<String, Any> = object : HashMap<String, Any>() {
        init {
            put("rowid", 0)
            put("id", "")
            put("collection_id", "")
            put("deleted", 0)
            put("uploaded", 0)
            put("file_id", 0)
            put("tosync", 0)
            put("syncseq", 0)
            put("item_id", "")
            put("hash", "")
            put("upload_id", "")
            put("json", "")
        }
    }

    // Field name -> JSON path inside the json column; empty for real table columns
    var _jsonFilesPath: HashMap<String, String> = object : HashMap<String, String>() {
        init {
            put("created", "$.created")
            put("modified", "$.modified")
            put("expires", "$.expires")
            put("purchased", "$.purchased")
            put("name", "$.name")
            put("sha256", "$.sha256")
            put("pages", "$.pages")
            put("file_type", "$.file_type")
            put("pdf_text_url", "$.pdf_text_url")
            put("type", "$.type")
            put("size", "$.size")
            // Keys beginning with an underscore are read from json under that same name,
            // underscore included.
            put("_custom", "$._custom")
            put("_download_url", "$._download_url")
            put("id", "")
            put("collection_id", "")
            put("deleted", "")
            put("uploaded", "")
            put("file_id", "")
            put("item_id", "")
            put("upload_id", "")
            // hash is a table column, separate from sha256, which is read from json.
            put("hash", "")
            put("tosync", "")
            put("syncseq", "")
            put("json", "")
        }
    }

    override fun setup() {
        // The base setup runs first. The assignments after it point the shared fields at this
        // table's definitions.
        super.setup()
        _table = SQLDBDatabase.Table.Files
        _sqlTable = _sqlTableFiles
        _tableStruct = _tableFilesStruct
        _jsonPath = _jsonFilesPath
    }
}
