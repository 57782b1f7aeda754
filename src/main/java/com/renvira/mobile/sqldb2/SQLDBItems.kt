/*
 * Describes the items table: default values per column, a map from field names to JSON paths
 * inside the json column, the CREATE statement and one upgrade statement. setup() copies these
 * into the inherited fields _table, _sqlTable, _tableStruct and _jsonPath, and createQueries()
 * calls it before returning, so those fields are set whenever create queries are built. Metrics
 * and metadata for an item are read and written through the separate tables returned by
 * SQLDB.metrics() and SQLDB.metadata(), keyed by the item id. clear() deletes an item's rows
 * across several tables, matching on "id" or "item_id" depending on the table.
 */
package com.renvira.mobile.sqldb2

import com.renvira.mobile.json.RCJSONObject
import com.renvira.mobile.misc.Helpers

import java.util.HashMap
import java.util.Vector

class SQLDBItems : SQLDBTable() {

    /**
     * Default value for each column, numeric columns as 0 and text columns as "".
     */
    var _tableItemsStruct = object : HashMap<String, Any>() {
        init {
            put("rowid", 0)
            put("id", "")
            put("collection_id", "")
            put("collection_origin", "")
            put("authors_last", "")
            put("authors_first", "")
            put("deleted", 0)
            put("tag", 0)
            put("status", 0)
            put("itemtag", "")
            put("tosync", 0)
            put("syncseq", 0)
            put("view_count_add", 0)
            put("json", "")
        }
    }

    /**
     * Maps a field name to where it sits inside the item's JSON, for example "doi" to
     * $.ext_ids.doi and "notes" to $.user_data.notes.
     */
    var _jsonItemsPath = object : HashMap<String, String>() {

        init {
            put("type", "$.type")
            put("item_type", "$.item_type")
            put("custom_type", "$.custom_type")

            put("title", "$.article.title")
            put("abstract", "$.article.abstract")
            put("authors", "$.article.authors")

            put("notes", "$.user_data.notes")
            put("tags", "$.user_data.tags")

            put("doi", "$.ext_ids.doi")
            put("pmid", "$.ext_ids.pmid")
            put("pmcid", "$.ext_ids.pmcid")
            put("arxiv", "$.ext_ids.arxiv")
            put("gsid", "$.ext_ids.gsid")
            put("patent_id", "$.ext_ids.patent_id")

            put("issn", "$.article.issn")
            put("eissn", "$.article.eissn")

            put("isbn", "$.article.isbn")
            put("eisbn", "$.article.eisbn")

            put("year", "$.article.year")
            put("month", "$.article.month")

            put("journal", "$.article.journal")
            put("url", "$.article.url")

            put("volume", "$.article.volume")
            put("issue", "$.article.issue")
            put("abbrev", "$.article.journal_abbrev")
            put("chapter", "$.article.chapter")
            put("publisher", "$.article.publisher")

            put("pagination", "$.article.pagination")

            put("created", "$.user_data.created")
            put("modified", "$.user_data.modified")
            put("createdby", "$.user_data.createdby")
            put("modifiedby", "$.user_data.modifiedby")
            put("last_read", "$.user_data.last_read")
            put("view_count", "$.user_data.view_count")
            put("rating", "$.user_data.rating")
            put("color", "$.user_data.color")
            put("star", "$.user_data.star")
            put("unread", "$.user_data.unread")
            put("citekey", "$.user_data.citekey")
            put("purchased", "$.purchased")

            put("ext_ids", "$.ext_ids")
            put("primary_file_hash", "$.primary_file_hash")
            put("primary_file_type", "$.primary_file_type")
            put("seq", "$.seq")

            put("files", "$.files")

            put("article", "$.article")

            // fillables
            put("id", "")
            // Each of these names is also a column of the items table and maps to an empty string
            // rather than a JSON path.
            put("collection_id", "")
            put("collection_origin", "")
            put("tag", "")
            put("status", "")
            put("deleted", "")
            put("itemtag", "")
            put("authors_first", "")
            put("authors_last", "")
            put("tosync", "")
            put("view_count_add", "")
            put("syncseq", "")
            put("json", "")
        }
    }

    /**
     * id is the primary key, so two rows cannot share an item id; tosync defaults to 1, so a row
     * inserted without it starts flagged for sync.
     */
    var _sqlTableItems =
            "CREATE TABLE items (" +
                    "id TEXT PRIMARY KEY NOT NULL," +
                    "collection_id TEXT," +
                    "collection_origin TEXT," +
                    "tag INTEGER," +
                    "status INTEGER," +
                    "deleted INTEGER DEFAULT 0," +
                    "tosync INTEGER DEFAULT 1," +
                    "view_count_add INTEGER DEFAULT 0," +
                    "syncseq INTEGER DEFAULT 0," +
                    "itemtag TEXT," +
                    "authors_first TEXT," +
                    "authors_last TEXT," +
                    "json TEXT" +
                    ");"

    /**
     * Adds view_count_add with the same type and default the CREATE statement gives it, so an
     * items table without that column gets the same column.
     */
    var _sqlTableItemsUpgrade = object : java.util.Vector<String>() {
        init {
            add("ALTER TABLE items ADD COLUMN view_count_add INTEGER DEFAULT 0")
        }
    }

    /**
     * setup() runs first so the inherited table fields are filled before the create statement is
     * handed out.
     */
    override fun createQueries(): Vector<String> {
        setup()
        return object : Vector<String>() {
            init {
                add(_sqlTableItems)
            }
        }
    }

    /**
     * Returns the field's own vector, so any change a caller makes to it also changes
     * _sqlTableItemsUpgrade.
     */
    override fun updateQueries(): Vector<String> {
        return _sqlTableItemsUpgrade
    }

    override fun setup() {
        _table = SQLDBDatabase.Table.Items
        _sqlTable = _sqlTableItems
        _tableStruct = _tableItemsStruct
        _jsonPath = _jsonItemsPath
    }

    /**
     * Writes the metrics through updateTable on the metrics table for withId; a false result is
     * logged and passed back unchanged.
     */
    fun updateMetrics(withId: String, data: RCJSONObject): Boolean {
        var ok = updateTable(withId, data, SQLDB.metrics())
        if (!ok) {
            Helpers.log("sqldb", " error in updateMetrics ")
        }
        return ok
    }

    /**
     * The id, which may be null, is passed as is to the metrics table's jsonFromTable.
     */
    fun metrics(forId: String?): RCJSONObject? {
        return SQLDB.metrics().jsonFromTable(forId)
    }

    fun updateMetadata(withId: String, data: RCJSONObject): Boolean {
        var ok = updateTable(withId, data, SQLDB.metadata())
        if (!ok) {
            Helpers.log("sqldb", " error in updateMetadata ")
        }
        return ok
    }

    fun metadata(forId: String?): RCJSONObject? {
        return SQLDB.metadata().jsonFromTable(forId)
    }

    /**
     * With onlyData true only the metadata and metrics rows whose id equals itemId are removed and
     * the item row stays. Otherwise the items, itemsFts, metadata and metrics rows go by id, then
     * annotations and files by item_id. A null itemId throws at the first !! before anything is
     * removed.
     */
    fun clear(itemId: String?, onlyData: Boolean) {

        if (onlyData) {

            remove(itemId!!, object : Vector<String>() {
                init {
                    add(SQLDBDatabase.Table.Metadata)
                    add(SQLDBDatabase.Table.Metrics)
                }
            }, "id")

        } else {

            remove(itemId!!, object : Vector<String>() {
                init {
                    add(SQLDBDatabase.Table.Items)
                    add(SQLDBDatabase.Table.itemsFts)
                    add(SQLDBDatabase.Table.Metadata)
                    add(SQLDBDatabase.Table.Metrics)
                }
            }, "id")

            remove(itemId, object : Vector<String>() {
                init {
                    add(SQLDBDatabase.Table.Annotations)
                }
            }, "item_id")

            remove(itemId, object : Vector<String>() {
                init {
                    add(SQLDBDatabase.Table.Files)
                }
            }, "item_id")
        }
    }

    /**
     * Every status except 1 becomes 0, so rows with status 1 keep it. Under SQL comparison rules a
     * NULL status makes the WHERE test NULL, so those rows are not updated.
     */
    fun resetStatus() {
        var query = "UPDATE " + _table + " SET status = 0 WHERE status != 1"
        SQLDB.exec_(query)
    }
}
