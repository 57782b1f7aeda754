/*
 * Keeps the ftsItems FTS5 search table in step with the items table, one search row per
 * items.rowid, with most columns pulled from items.json by JSON_EXTRACT. The table definition and
 * its delete trigger come from createQueries, and migrateQueries gives the steps that copy items
 * into it and then drop the older fts table and trigger. Four write methods fill separate groups
 * of columns: the JSON-derived fields, the annotation columns, and fts_text built from the
 * fulltext table. Each write takes SQLDB.locker(), opens the raw connection, binds a Vector in
 * placeholder order and runs a statement compiled on first use and cached until releaseAll_ closes
 * it.
 */
package com.renvira.mobile.sqldb2

import com.renvira.mobile.MainActivity
import java.util.Vector
import org.sqlite.database.sqlite.SQLiteStatement

class SQLDBItemsFts : SQLDBTable()
{
    /**
     * Cached compiled statements, null until their _precompiled getter first runs and set back to
     * null by releaseAll_.
     */
    protected var _compiledItemsFtsInsert: SQLiteStatement? = null
    protected var _compiledItemsFtsInsertReplace: SQLiteStatement? = null
    protected var _compiledItemsFtsUpdate: SQLiteStatement? = null
    protected var _compiledItemsFtsFullTextUpdate: SQLiteStatement? = null
    protected var _compiledItemsFtsAnnotsUpdate2: SQLiteStatement? = null

    /**
     * Column name to default value, with text columns defaulting to an empty string and integer
     * flags to 0; setup hands it to the base class as _tableStruct.
     */
    var _tableItemsStruct = hashMapOf<String, Any>(
        "rowid" to 0,
        "id" to "",
        "item_type" to "item",
        "seq" to 0,
        "collection_id" to "",
        "title" to "",//text
        "abstract" to "", //text
        "authors_last" to "", //text
        "authors_first" to "", //text
        "authors" to "", //text
        "notes" to "", //text
        "issn" to "", //text
        "eissn" to "", //text
        "isbn" to "", //text
        "eisbn" to "", //text
        "doi" to "", //text
        "pmid" to "",//text
        "pmcid" to "",//text
        "referer_type" to "", //text
        "affiliation" to "", //text
        "year" to "",//text
        "month" to "", //text
        "journal" to "", //text
        "volume" to "", //text
        "issue" to "",//text
        "abbrev" to "", //text
        "chapter" to "", //text
        "publisher" to "",//text
        "pagination" to "",//text
        "created" to "",
        "modified" to "",
        "sha256" to "",
        "url" to "", //text
        "deleted" to 0,//int
        "tosync" to 0,//int
        "toupload" to 0,//int
        "tag" to 0,//int
        "type" to 0,//int
        "status" to 0,
        "read" to "",
        "view_count" to 0,
        "itemtag" to "",
        "listcount" to 0,
        "purchased" to 0,
        "purchase_json" to "",
        "json" to ""
    )

    /**
     * The porter tokenizer wraps unicode61, which splits words and folds case; porter then stems
     * them, so a search for "run" also matches "running" and "runs".
     */
    var _sqlTableItemsFts = "CREATE VIRTUAL TABLE ftsItems USING fts5(id,collection_id,title,abstract,journal,authors,isbn,eisbn,issn,eissn,doi,pmid,pmcid,annotations_text,annotations_note,notes,tags,fts_text,tokenize='porter unicode61');"

    /**
     * Only deletions are mirrored automatically: deleting the items row with rowid 42 removes
     * ftsItems row 42, while inserts and edits must go through the methods below.
     */
    var _sqlTableItemsFtsTriggerDelete = "CREATE TRIGGER fts_delete2 AFTER DELETE ON items BEGIN  DELETE FROM ftsItems WHERE ftsItems.rowid = old.rowid;END;"

    /**
     * Placeholders bind annotations_text, annotations_note and then items.rowid, the order
     * insertFts uses; fts_text is not in the column list, so the new row has no full text until
     * updateFullText runs, and no row is written if items has no such rowid.
     */
    var _sqlTableItemsFtsInsertReplace_v2 ="INSERT OR REPLACE INTO ftsItems( rowid, id, collection_id,title, abstract, journal, authors, isbn, eisbn, issn, eissn, doi, pmid, pmcid, notes, tags, annotations_text, annotations_note ) SELECT items.rowid, items.id, items.collection_id, JSON_EXTRACT(items.json, '\$.article.title'),JSON_EXTRACT(items.json, '\$.article.abstract'),JSON_EXTRACT(items.json, '\$.article.journal'),JSON_EXTRACT(items.json, '\$.article.authors'),JSON_EXTRACT(items.json, '\$.article.isbn'),JSON_EXTRACT(items.json, '\$.article.eisbn'),JSON_EXTRACT(items.json, '\$.article.issn'),JSON_EXTRACT(items.json, '\$.article.eissn'),JSON_EXTRACT(items.json, '\$.ext_ids.doi'),JSON_EXTRACT(items.json, '\$.ext_ids.pmid'),JSON_EXTRACT(items.json, '\$.ext_ids.pmcid'),JSON_EXTRACT(items.json, '\$.user_data.notes'), JSON_EXTRACT(items.json, '\$.user_data.tags'), ?,? FROM items WHERE items.rowid = ?"

    /**
     * The first placeholder picks the items row inside the subquery and the second picks the
     * search row, so updateFts binds the same id twice; annotation columns and fts_text are left
     * as they were.
     */
    var _sqlTableItemsFtsUpdate_v2 ="UPDATE ftsItems SET (id, collection_id,title, abstract, journal, authors, isbn, eisbn, issn, eissn, doi, pmid, pmcid, notes, tags )  = (SELECT items.id, items.collection_id, JSON_EXTRACT(items.json, '\$.article.title'),JSON_EXTRACT(items.json, '\$.article.abstract'),JSON_EXTRACT(items.json, '\$.article.journal'),JSON_EXTRACT(items.json, '\$.article.authors'),JSON_EXTRACT(items.json, '\$.article.isbn'),JSON_EXTRACT(items.json, '\$.article.eisbn'),JSON_EXTRACT(items.json, '\$.article.issn'),JSON_EXTRACT(items.json, '\$.article.eissn'),JSON_EXTRACT(items.json, '\$.ext_ids.doi'),JSON_EXTRACT(items.json, '\$.ext_ids.pmid'),JSON_EXTRACT(items.json, '\$.ext_ids.pmcid'),JSON_EXTRACT(items.json, '\$.user_data.notes'), JSON_EXTRACT(items.json, '\$.user_data.tags') FROM items WHERE items.rowid = ?) WHERE ftsItems.rowid = ?"

    /**
     * Binds text, note and rowid in that order, matching updateAnnotsData.
     */
    var _sqlTableItemsFtsUpdateAnnots2_v2 ="UPDATE ftsItems SET annotations_text =(?),annotations_note =(?)WHERE ftsItems.rowid = ?"
    /**
     * Collects the sha256 of each entry in the item's $.files array, joins them to fulltext and
     * concatenates the matching txt values with commas; two matches "a" and "b" give "a,b", and no
     * match makes group_concat return NULL, which clears fts_text.
     */
    var _sqlTableItemsFullTextFtsUpdate_v2 ="UPDATE ftsItems SET fts_text = (SELECT group_concat(txt) from ( select json_extract(value, '\$.sha256') as sha256 from items,json_each(json_extract(items.json, '\$.files')) where items.rowid = ? ) as files join fulltext on files.sha256 = fulltext.sha256) WHERE ftsItems.rowid = ?"

    /**
     * Copies every item that has no search row yet; annotations_text joins the text of annotations
     * whose type is 'highlight', and annotations_note joins the note of those whose type is
     * 'note'.
     */
    var _sqlTableItemsFtsMigrate_v31_1 ="INSERT INTO ftsItems( rowid, id, collection_id,title, abstract, journal, authors, isbn, eisbn, issn, eissn, doi, pmid, pmcid, annotations_text, annotations_note, notes, tags, fts_text ) SELECT items.rowid, items.id, items.collection_id, JSON_EXTRACT(items.json, '\$.article.title'),JSON_EXTRACT(items.json, '\$.article.abstract'),JSON_EXTRACT(items.json, '\$.article.journal'),JSON_EXTRACT(items.json, '\$.article.authors'),JSON_EXTRACT(items.json, '\$.article.isbn'),JSON_EXTRACT(items.json, '\$.article.eisbn'),JSON_EXTRACT(items.json, '\$.article.issn'),JSON_EXTRACT(items.json, '\$.article.eissn'),JSON_EXTRACT(items.json, '\$.ext_ids.doi'),JSON_EXTRACT(items.json, '\$.ext_ids.pmid'),JSON_EXTRACT(items.json, '\$.ext_ids.pmcid'),( select group_concat(txt) from ( select json_extract(value, '\$.text') as txt from json_each(json_extract(items.json, '\$.user_data.annotations')) where json_extract(value, '\$.type') = 'highlight' ) ), ( select group_concat(nt) from ( select json_extract(value, '\$.note') as nt from json_each(json_extract(items.json, '\$.user_data.annotations')) where json_extract(value, '\$.type') = 'note' ) ), JSON_EXTRACT(items.json, '\$.user_data.notes'), JSON_EXTRACT(items.json, '\$.user_data.tags'), (select group_concat(txt) from ( select json_extract(value, '\$.sha256') as sha256 from json_each(json_extract(items.json, '\$.files'))) as files join fulltext on files.sha256 = fulltext.sha256 )  FROM items WHERE NOT EXISTS (SELECT rowid FROM ftsItems WHERE ftsItems.rowid = items.rowid)"

    /**
     * Runs after the copy above, in the order migrateQueries returns, so the old trigger and table
     * are dropped only once the data sits in ftsItems.
     */
    var _sqlTableItemsFtsMigrate_v31_2 ="DROP TRIGGER fts_delete;"

    var _sqlTableItemsFtsMigrate_v31_3 ="DROP TABLE fts"



    /**
     * Sets the base-class fields that describe this table; createQueries calls it first so they
     * are in place whenever the creation SQL is built.
     */
    override fun setup()
    {
        this._hasDeleted=false

        isFts = true
        this._isContentless = true

        this._table = SQLDBDatabase.Table.itemsFts
        this._sqlTable = this._sqlTableItemsFts
        this._tableStruct = this._tableItemsStruct
    }


    /**
     * Returns the statements in the order they must run; any type other than "v31" gives an empty
     * vector.
     */
    fun migrateQueries(type:String):Vector<String>
    {
        var retQueries = Vector<String>()
        if (type=="v31") {
            retQueries.add(_sqlTableItemsFtsMigrate_v31_1)
            retQueries.add(_sqlTableItemsFtsMigrate_v31_2)
            retQueries.add(_sqlTableItemsFtsMigrate_v31_3)
        }
        return retQueries;
    }

    /**
     * Builds the virtual table first and the trigger second, because the trigger names ftsItems.
     */
    override fun createQueries():Vector<String>
    {
        setup()
        var vect = Vector<String>()
        vect.apply{
            add(_sqlTableItemsFts)
            add(_sqlTableItemsFtsTriggerDelete)
        }
        return vect
    }

    /**
     * Returns false for a null or zero rowId or a null text or note, when the raw open fails, or
     * when an exception is caught and passed to MainActivity.sentryError.
     */
    fun updateAnnotsData(rowId:Int?, text:String?, note:String?): Boolean
    {
         if(rowId==null || rowId==0 || text==null || note==null){
            return false
        }
        try {
            // Holding SQLDB.locker() across open, bind and run stops two threads that take this
            // lock from binding the shared cached statement at once.
            synchronized(SQLDB.locker()) {
                if (SQLDB.openRaw())
                {
                    // Vector order must match the placeholders: text, note, rowid.
                    var vect = Vector<Any>()
                    vect.apply {
                        add(text)
                        add(note)
                        add(rowId!!)
                    }
                    return SQLDB._execUpdate_v2(
                        vect,
                        _precompiledItemsFtsAnnotsUpdate2()
                    )
                }
            }
        } catch (e: Exception) {
            MainActivity.sentryError(e)
        }

        return  false
    }

    /**
     * Unlike updateAnnotsData, only a null rowid is refused here; null or empty annotation strings
     * are passed on to the statement.
     */
    fun insertFts(withRowId:Int?,annText:String?,annNotes:String?):Boolean
    {
        if(withRowId==null){
            return false
        }

        try {
            synchronized(SQLDB.locker()) {
                 if (SQLDB.openRaw())
                {
                    var vect = Vector<Any>()
                    vect.apply {
                        add(annText)
                        add(annNotes)
                        add(withRowId!!)
                    }
                    return SQLDB._execInsert_v2(
                        vect,
                        _precompiledItemsFtsInsertReplace()
                    )
                }
            }
        } catch (e: Exception) {
            MainActivity.sentryError(e)
        }
        return  false
    }

    /**
     * Refreshes the JSON-derived search columns for one item, for use after its items.json
     * changes.
     */
    fun updateFts(withRowId:Int?):Boolean
    {
        if(withRowId==null){
            return false
        }

        try {
            synchronized(SQLDB.locker()) {
                if (SQLDB.openRaw())
                {
                    // The id goes in twice, once for the items subquery and once for the ftsItems
                    // WHERE.
                    var vect = Vector<Any>()
                    vect.apply {
                        add(withRowId!!)
                        add(withRowId!!)
                    }
                    return SQLDB._execUpdate_v2(
                        vect,
                        _precompiledItemsFtsUpdate()
                    )
                }
            }
        } catch (e: Exception) {
            MainActivity.sentryError(e)
        }
        return  false
    }

    //sync files to items_fts filling fts_text

    fun updateFullText(withRowId:Int?):Boolean
    {
        if(withRowId==null){
            return false
        }

        try {
            synchronized(SQLDB.locker()) {
                if (SQLDB.openRaw())
                {
                    // The first copy selects the item whose files are read, the second the search
                    // row that receives fts_text.
                    var vect = Vector<Any>()
                    vect.apply {
                        add(withRowId!!)
                        add(withRowId!!)
                    }
                    return SQLDB._execUpdate_v2(
                        vect,
                        _precompiledItemsFtsFullTextUpdate()
                    )
                }
            }
        } catch (e: Exception) {
            MainActivity.sentryError(e)
        }
        return  false
    }

    /**
     * Compiles on the first call and reuses the statement afterwards; after releaseAll_ has nulled
     * the field, the next call compiles it again.
     */
    protected fun _precompiledItemsFtsAnnotsUpdate2(): SQLiteStatement
    {
        if (_compiledItemsFtsAnnotsUpdate2 == null)
        {

            _compiledItemsFtsAnnotsUpdate2 =
                SQLDB._compile(_sqlTableItemsFtsUpdateAnnots2_v2)
        }

        return _compiledItemsFtsAnnotsUpdate2!!
    }

    protected fun _precompiledItemsFtsFullTextUpdate(): SQLiteStatement
    {
        if (_compiledItemsFtsFullTextUpdate == null)
        {

            _compiledItemsFtsFullTextUpdate =
                SQLDB._compile(_sqlTableItemsFullTextFtsUpdate_v2)
        }

        return _compiledItemsFtsFullTextUpdate!!
    }

    protected fun _precompiledItemsFtsUpdate(): SQLiteStatement
    {
        if (_compiledItemsFtsUpdate == null)
        {

            _compiledItemsFtsUpdate =
                SQLDB._compile(_sqlTableItemsFtsUpdate_v2)
        }

        return _compiledItemsFtsUpdate!!
    }

    /**
     * Same lazy pattern as the getters above, for the insert-or-replace statement used by
     * insertFts.
     */
    protected fun _precompiledItemsFtsInsertReplace(): SQLiteStatement
    {
        if (_compiledItemsFtsInsertReplace == null)
        {

            _compiledItemsFtsInsertReplace =
                SQLDB._compile(_sqlTableItemsFtsInsertReplace_v2)
        }

        return _compiledItemsFtsInsertReplace!!
    }

    /**
     * Runs the base release first, then closes each cached statement that exists and nulls every
     * field, so later writes compile fresh statements instead of reusing closed ones.
     */
    override fun releaseAll_()
    {
        super.releaseAll_()

        if (_compiledItemsFtsInsert != null)
        {
            _compiledItemsFtsInsert!!.close()
        }
        if (_compiledItemsFtsInsertReplace != null)
        {
            _compiledItemsFtsInsertReplace!!.close()
        }
        if (_compiledItemsFtsUpdate != null)
        {
            _compiledItemsFtsUpdate!!.close()
        }
        if (_compiledItemsFtsFullTextUpdate != null)
        {
            _compiledItemsFtsFullTextUpdate!!.close()
        }
        if (_compiledItemsFtsAnnotsUpdate2 != null)
        {
            _compiledItemsFtsAnnotsUpdate2!!.close()
        }

        _compiledItemsFtsInsert = null
        _compiledItemsFtsInsertReplace = null
        _compiledItemsFtsUpdate = null
        _compiledItemsFtsFullTextUpdate = null
        _compiledItemsFtsAnnotsUpdate2 = null
    }
}
