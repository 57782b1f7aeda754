/*
 * Keeps one SQLite file per user and runs every query through static helpers that open, use and
 * release a connection while holding dbLocker. Each helper gets a DBManager from getDatabase. That
 * is the shared global instance when openGlobalDb has opened one, and otherwise a private instance
 * opened just for that call; closeDatabase then either closes the private instance or drops one
 * reference from the global count. Read helpers wrap the query in a transaction and pass rows to
 * an SQLCb subclass, whose public data field the caller reads afterwards. The table-name helpers
 * map an integer document type to the table family it uses, and upgrade brings an older schema
 * forward once per user, recording that in Settings storage.
 */
package com.renvira.mobile.sqldb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Each instance wraps one connection handle in _sqlDb; the static helpers below create and release
 * instances themselves, so running a query needs no instance from the caller.
 */
public class DBManager extends SQLiteOpenHelper {
    /**
     * Cleared by openGlobalDb after the first successful open, so upgrade runs at most once per
     * process through that path; a failed first open leaves it true so the next open tries again.
     */
    static boolean firstInit = true;

    /**
     * Return codes of opendb; getDatabase treats anything other than SQLITE_OK as failure and
     * returns null.
     */
    static final int SQLITE_OK = 0;
    static final int SQLITE_ERROR = -1;

    /**
     * Base file name; the user prefix from Settings is appended everywhere the file is named, so
     * each user gets a separate database file.
     */
    static String _dbname = "renvira";
    /**
     * Absolute path of the database file, set by exists() and by the first openGlobalDb; stashDB
     * returns false while it is still null.
     */
    public static String _fullPathV2 = null;
    /**
     * Null until opendb succeeds and again after closedb; sqlDb() reopens lazily when it finds it
     * null.
     */
    private SQLiteDatabase _sqlDb;

    /**
     * Shared instance opened by openGlobalDb; while it is non-null every helper reuses it instead
     * of opening its own file handle.
     */
    private static DBManager globalDb;
    /**
     * Reference count for globalDb: openGlobalDb and getDatabase add one, closeGlobalDb removes
     * one, and the connection is closed only when it reaches zero or below.
     */
    private static int _globalDbCounter;
    /**
     * Every static query helper and the global open and close run inside this lock, so queries are
     * serialized and globalDb and its counter are only touched by one thread at a time.
     */
    protected static final Object dbLocker = new Object();
    /**
     * A separate lock object from dbLocker; holding one does not hold the other.
     */
    public static final Object dbListLocker = new Object();

    /**
     * Schema for a new database. The document, recdocument, prvdocument and sharedocument tables
     * share an identical column list, and the metadata, syncdata, recmetadata and prvmetadata
     * tables key rows by a unique documid, while sharemetadata and sharesyncdata have no
     * uniqueness constraint. The statements in upgrade repeat many of these so that an older file
     * ends up with the same tables.
     */
    static String[] _sqlcreate = new String[]{
            "CREATE TABLE document (metadata_printable_b NUMERIC, doc_referer_type TEXT, metadata_purchased_b NUMERIC, metadata_free_b NUMERIC, metadata_authorlast TEXT, metadata_authorfirst TEXT, doc_tag NUMERIC, metadata_publisher TEXT, hash TEXT, version_i INTEGER, metadata_issn TEXT, metadata_pagination TEXT, metadata_url TEXT,metadata_pdf_url TEXT, purchase_personalpurchase_b INTEGER, documid TEXT,metadata_doi TEXT,metadata_authors TEXT, metadata_id_i INTEGER, purchase_institutionid TEXT, metadata_pmid TEXT, metadata_abstract TEXT, purchase_date TEXT, metadata_volume_i INTEGER, metadata_eissn TEXT, metadata_article TEXT, metadata_issue TEXT, metadata_journal TEXT, purchase_expiresat TEXT, metadata_year_i INTEGER, doc_status INTEGER, doc_type INTEGER, doc_id TEXT, metadata_articleid TEXT, purchase_rental_b INTEGER, metadata_title TEXT,metadata_affiliation TEXT, doc_todelete_i INTEGER DEFAULT 0, doc_tosync_i INTEGER, doc_syncid_i INTEGER, doc_syncfileid TEXT, doc_toupload_i INTEGER, doc_sha256 TEXT, doc_sha1 TEXT, doc_created TEXT, doc_modified TEXT , doc_read TEXT, metadata_purchasedat TEXT, metadata_month_i NUMERIC, metadata_data TEXT, metadata_journalissue TEXT, metadata_journalvol TEXT, purchase_data TEXT, doc_view_count_i NUMERIC, metadata_data1 TEXT, metadata_data2 TEXT, metadata_data3 TEXT, metadata_data1_i TEXT, metadata_data2_i TEXT, metadata_data3_i TEXT, metadata_journalisoabb TEXT, doc_listcount NUMBER, metadata_isbn TEXT, metadata_eisbn TEXT, metadata_chapter TEXT);",
            "CREATE TABLE recdocument (metadata_printable_b NUMERIC, doc_referer_type TEXT, metadata_purchased_b NUMERIC, metadata_free_b NUMERIC, metadata_authorlast TEXT, metadata_authorfirst TEXT, doc_tag NUMERIC, metadata_publisher TEXT, hash TEXT, version_i INTEGER, metadata_issn TEXT, metadata_pagination TEXT, metadata_url TEXT,metadata_pdf_url TEXT, purchase_personalpurchase_b INTEGER, documid TEXT,metadata_doi TEXT,metadata_authors TEXT, metadata_id_i INTEGER, purchase_institutionid TEXT, metadata_pmid TEXT, metadata_abstract TEXT, purchase_date TEXT, metadata_volume_i INTEGER, metadata_eissn TEXT, metadata_article TEXT, metadata_issue TEXT, metadata_journal TEXT, purchase_expiresat TEXT, metadata_year_i INTEGER, doc_status INTEGER, doc_type INTEGER, doc_id TEXT, metadata_articleid TEXT, purchase_rental_b INTEGER, metadata_title TEXT,metadata_affiliation TEXT, doc_todelete_i INTEGER DEFAULT 0, doc_tosync_i INTEGER, doc_syncid_i INTEGER, doc_syncfileid TEXT, doc_toupload_i INTEGER, doc_sha256 TEXT, doc_sha1 TEXT, doc_created TEXT, doc_modified TEXT , doc_read TEXT, metadata_purchasedat TEXT, metadata_month_i NUMERIC, metadata_data TEXT, metadata_journalissue TEXT, metadata_journalvol TEXT, purchase_data TEXT, doc_view_count_i NUMERIC, metadata_data1 TEXT, metadata_data2 TEXT, metadata_data3 TEXT, metadata_data1_i TEXT, metadata_data2_i TEXT, metadata_data3_i TEXT, metadata_journalisoabb TEXT, doc_listcount NUMBER, metadata_isbn TEXT, metadata_eisbn TEXT, metadata_chapter TEXT);",
            "CREATE TABLE prvdocument (metadata_printable_b NUMERIC, doc_referer_type TEXT, metadata_purchased_b NUMERIC, metadata_free_b NUMERIC, metadata_authorlast TEXT, metadata_authorfirst TEXT, doc_tag NUMERIC, metadata_publisher TEXT, hash TEXT, version_i INTEGER, metadata_issn TEXT, metadata_pagination TEXT, metadata_url TEXT,metadata_pdf_url TEXT, purchase_personalpurchase_b INTEGER, documid TEXT,metadata_doi TEXT,metadata_authors TEXT, metadata_id_i INTEGER, purchase_institutionid TEXT, metadata_pmid TEXT, metadata_abstract TEXT, purchase_date TEXT, metadata_volume_i INTEGER, metadata_eissn TEXT, metadata_article TEXT, metadata_issue TEXT, metadata_journal TEXT, purchase_expiresat TEXT, metadata_year_i INTEGER, doc_status INTEGER, doc_type INTEGER, doc_id TEXT, metadata_articleid TEXT, purchase_rental_b INTEGER, metadata_title TEXT,metadata_affiliation TEXT, doc_todelete_i INTEGER DEFAULT 0, doc_tosync_i INTEGER, doc_syncid_i INTEGER, doc_syncfileid TEXT, doc_toupload_i INTEGER, doc_sha256 TEXT, doc_sha1 TEXT, doc_created TEXT, doc_modified TEXT , doc_read TEXT, metadata_purchasedat TEXT, metadata_month_i NUMERIC, metadata_data TEXT, metadata_journalissue TEXT, metadata_journalvol TEXT, purchase_data TEXT, doc_view_count_i NUMERIC, metadata_data1 TEXT, metadata_data2 TEXT, metadata_data3 TEXT, metadata_data1_i TEXT, metadata_data2_i TEXT, metadata_data3_i TEXT, metadata_journalisoabb TEXT, doc_listcount NUMBER, metadata_isbn TEXT, metadata_eisbn TEXT, metadata_chapter TEXT);",
            "CREATE TABLE metadata (id INTEGER PRIMARY KEY  NOT NULL , documid TEXT NOT NULL  UNIQUE , data TEXT NOT NULL );",
            "CREATE TABLE syncdata (id INTEGER PRIMARY KEY  NOT NULL , documid TEXT NOT NULL  UNIQUE , data TEXT NOT NULL );",
            "CREATE TABLE recmetadata (id INTEGER PRIMARY KEY  NOT NULL , documid TEXT NOT NULL  UNIQUE , data TEXT NOT NULL );",
            "CREATE TABLE prvmetadata (id INTEGER PRIMARY KEY  NOT NULL , documid TEXT NOT NULL  UNIQUE , data TEXT NOT NULL );",
            "CREATE TABLE listdata (id INTEGER PRIMARY KEY  NOT NULL, listid TEXT, name TEXT, items TEXT , syncid_i INTEGER, tosync_i INTEGER, todelete_i INTEGER DEFAULT 0, modified TEXT, parentid TEXT, collapsed NUMERIC DEFAULT 1, collid TEXT DEFAULT '', data TEXT);",
            "CREATE TABLE metrics (documid TEXT, data TEXT);",
            "CREATE INDEX 'documid' ON 'document' ('documid');",
            "CREATE INDEX 'documidmeta' ON 'metadata' ('documid');",
            "CREATE INDEX 'documidmetrics' ON 'metrics' ('documid');",
            "CREATE INDEX 'documidsync' ON 'syncdata' ('documid');",
            "CREATE TABLE tagdata (tagid TEXT UNIQUE, name TEXT, items TEXT , syncid_i INTEGER, tosync_i INTEGER, todelete_i INTEGER DEFAULT 0, modified TEXT, parentid TEXT, collapsed NUMBER);",
            "CREATE UNIQUE INDEX 'tagid' ON 'tagdata' ('tagid');",
            "CREATE TABLE manrefdata (documid TEXT, data TEXT);",
            "CREATE UNIQUE INDEX 'refid' ON 'manrefdata' ('documid');",

            "CREATE TABLE sharedocument (metadata_printable_b NUMERIC, doc_referer_type TEXT, metadata_purchased_b NUMERIC, metadata_free_b NUMERIC, metadata_authorlast TEXT, metadata_authorfirst TEXT, doc_tag NUMERIC, metadata_publisher TEXT, hash TEXT, version_i INTEGER, metadata_issn TEXT, metadata_pagination TEXT, metadata_url TEXT,metadata_pdf_url TEXT, purchase_personalpurchase_b INTEGER, documid TEXT,metadata_doi TEXT,metadata_authors TEXT, metadata_id_i INTEGER, purchase_institutionid TEXT, metadata_pmid TEXT, metadata_abstract TEXT, purchase_date TEXT, metadata_volume_i INTEGER, metadata_eissn TEXT, metadata_article TEXT, metadata_issue TEXT, metadata_journal TEXT, purchase_expiresat TEXT, metadata_year_i INTEGER, doc_status INTEGER, doc_type INTEGER, doc_id TEXT, metadata_articleid TEXT, purchase_rental_b INTEGER, metadata_title TEXT,metadata_affiliation TEXT, doc_todelete_i INTEGER DEFAULT 0, doc_tosync_i INTEGER, doc_syncid_i INTEGER, doc_syncfileid TEXT, doc_toupload_i INTEGER, doc_sha256 TEXT, doc_sha1 TEXT, doc_created TEXT, doc_modified TEXT , doc_read TEXT, metadata_purchasedat TEXT, metadata_month_i NUMERIC, metadata_data TEXT, metadata_journalissue TEXT, metadata_journalvol TEXT, purchase_data TEXT, doc_view_count_i NUMERIC, metadata_data1 TEXT, metadata_data2 TEXT, metadata_data3 TEXT, metadata_data1_i TEXT, metadata_data2_i TEXT, metadata_data3_i TEXT, metadata_journalisoabb TEXT, doc_listcount NUMBER, metadata_isbn TEXT, metadata_eisbn TEXT, metadata_chapter TEXT);",
            "CREATE TABLE sharemetadata (documid TEXT , data TEXT);",
            "CREATE TABLE sharesyncdata (documid TEXT, data TEXT);",
            "CREATE TABLE sharegroupdata (sharegroupid TEXT UNIQUE , tosync_i INTEGER, todelete_i INTEGER DEFAULT 0, data TEXT, modified TEXT, name TEXT);",
            "CREATE TABLE sharecolldata (sharecollid TEXT UNIQUE , sharegroupid TEXT , tosync_i INTEGER, todelete_i INTEGER DEFAULT 0, data TEXT, modified TEXT, name TEXT);",
            "CREATE INDEX 'sharegroupid' ON 'sharegroupdata' ('sharegroupid');",
            "CREATE INDEX 'sharecollid' ON 'sharecolldata' ('sharecollid');",
            "CREATE TABLE sharedtagdata (tagid TEXT UNIQUE, name TEXT, items TEXT , syncid_i INTEGER, tosync_i INTEGER, todelete_i INTEGER DEFAULT 0, modified TEXT, parentid TEXT, collapsed NUMBER);",
            "CREATE UNIQUE INDEX 'sharedtagid' ON 'sharedtagdata' ('tagid');",
    };
    /**
     * Four fts4 virtual tables, one per document table family, each indexing a subset of the
     * document columns; getFtsTableStr picks among them by document type.
     */
    static String _sqlCreateFts1 = "CREATE VIRTUAL TABLE docsearch USING fts4(documid, metadata_doi, metadata_pmid, doc_status, doc_type, doc_tag, doc_referer_type, metadata_authorfirst, metadata_authorlast, metadata_authors, metadata_title, metadata_abstract, metadata_journal, metadata_year_i , doc_todelete_i , doc_created, doc_read);";
    static String _sqlCreateFts2 = "CREATE VIRTUAL TABLE recdocsearch USING fts4(documid, metadata_doi, metadata_pmid, doc_status, doc_type, doc_tag, doc_referer_type, metadata_authorfirst, metadata_authorlast, metadata_authors, metadata_title, metadata_abstract, metadata_journal, metadata_year_i, doc_todelete_i , doc_created, doc_read);";
    static String _sqlCreateFts3 = "CREATE VIRTUAL TABLE prvdocsearch USING fts4(documid, metadata_doi, metadata_pmid, doc_status, doc_type, doc_tag, doc_referer_type, metadata_authorfirst, metadata_authorlast, metadata_authors, metadata_title, metadata_abstract, metadata_journal, metadata_year_i, doc_todelete_i , doc_created, doc_read);";
    static String _sqlCreateFts4 = "CREATE VIRTUAL TABLE sharedocsearch USING fts4(documid, metadata_doi, metadata_pmid, doc_status, doc_type, doc_tag, doc_referer_type, metadata_authorfirst, metadata_authorlast, metadata_authors, metadata_title, metadata_abstract, metadata_journal, metadata_year_i, doc_todelete_i , doc_created, doc_read);";

    /**
     * Row callback for sqlGetFirst and sqlGetAll. A subclass overrides onCursor to copy values out
     * of the current row and keeps them in its own public field for the caller to read once the
     * query returns.
     */
    public static class SQLCb {
        /**
         * sqlGetAll sets this to true before reading and checks it before each row; setting it to
         * false while rows are being read stops the loop and makes sqlGetAll return false.
         */
        public boolean active = false;

        /**
         * Called once per row with the cursor already positioned on that row; returning false
         * stops sqlGetAll early, and for sqlGetFirst the value becomes the method's result. The
         * base version reads nothing and returns true.
         */
        protected boolean onCursor(Cursor cursor) {
            return true;
        }

        /**
         * Hook for subclasses to reset their collected data so one callback object can be reused
         * for another query.
         */
        public void clear() {

        }
    }

    /**
     * Collects column 0 of every row in cursor order, so a query selecting a single column yields
     * one vector entry per row.
     */
    public static class StringVecDataSQLDb extends SQLCb {
        public Vector<String> data = new Vector<>();

        @Override
        protected boolean onCursor(Cursor cursor) {
            data.add(cursor.getString(0));
            return true;
        }

        @Override
        public void clear() {
            super.clear();

            data.clear();
        }
    }

    /**
     * Keeps column 0 of the row it was last given; with sqlGetAll only the final row's value
     * survives, and data stays null when the query returns no rows.
     */
    public static class StringDataSQLDb extends SQLCb {
        public String data = null;

        @Override
        protected boolean onCursor(Cursor cursor) {
            data = cursor.getString(0);
            return true;
        }
    }

    /**
     * Reads column 0 as an int; data keeps its starting 0 when no row is delivered, so a caller
     * cannot tell an empty result from a stored 0 by this field alone.
     */
    public static class IntDataSQLDb extends SQLCb {
        public int data = 0;

        @Override
        protected boolean onCursor(Cursor cursor) {
            data = cursor.getInt(0);
            return true;
        }
    }

    /**
     * Turns a whole row into a JSON object keyed by column name.
     */
    public static class DictDataSQLDb extends SQLCb {
        public RCJSONObject data = new RCJSONObject();

        @Override
        protected boolean onCursor(Cursor cursor) {
            // Replaces the object instead of merging into it, so after sqlGetAll only the last
            // row's columns remain.
            data = createDictFromCursor(cursor);
            return true;
        }

        @Override
        public void clear() {
            super.clear();

            data = new RCJSONObject();
        }
    }

    public static class ModifiedSync {
        public int tosync;
        public String modified;
    }

    /**
     * Static caches held across calls; resetUserSpecificData sets all six back to null together.
     */
    public static Vector<RCJSONObject> listsCache = null;
    public static HashMap<String, RCJSONObject> listsCacheDict = null;
    public static Vector<RCJSONObject> tagsCache = null;
    public static Vector<RCJSONObject> tagsCacheShared = null;
    public static Vector<RCJSONObject> sharedCollectionsCache = null;
    public static Vector<RCJSONObject> sharedGroupsCache = null;

    /**
     * Renames the current database file by appending "old" to its path, so the next open under the
     * same name starts without the previous data; the file is only moved, not deleted.
     */
    public static boolean stashDB() {
        if (_fullPathV2 == null)
            return false;
        return Helpers.moveFile(_fullPathV2, _fullPathV2+"old");
    }

    /**
     * Besides answering whether the file exists, records its absolute path in _fullPathV2; any
     * exception while resolving the path yields false.
     */
    public static boolean exists() {
        try {
            File file = MainActivity.main().getDatabasePath(_dbname + Settings.Companion.getUserPrefix());
            _fullPathV2 = file.getAbsolutePath();
            return file.exists();
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Deletes only the file at the database path and reports the result of File.delete; it does
     * not close an open connection first, and an exception yields false.
     */
    public static boolean remove() {
        try {
            return MainActivity.main().getDatabasePath(_dbname + Settings.Companion.getUserPrefix()).delete();
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Maps a document type to its per-document data table: 0 metadata, 1 recmetadata, 2 syncdata,
     * 3 prvmetadata, 4 sharemetadata, 5 sharesyncdata. Any other value falls through to metadata.
     */
    public static String getMetadataTableStr(int docType) {
        if (docType == 0) {
            return "metadata";
        } else if (docType == 1) {
            return "recmetadata";
        } else if (docType == 2) {
            return "syncdata";
        } else if (docType == 5) {
            return "sharesyncdata";
        } else if (docType == 3) {
            return "prvmetadata";
        } else if (docType == 4) {
            return "sharemetadata";
        }
        return "metadata";
    }

    /**
     * Maps a document type to its full-text table: 1 recdocsearch, 3 prvdocsearch, 4
     * sharedocsearch; 0 and every other value, including 2 and 5, give docsearch.
     */
    public static String getFtsTableStr(int docType) {
        if (docType == 0) {
            return "docsearch";
        } else if (docType == 1) {
            return "recdocsearch";
        } else if (docType == 3) {
            return "prvdocsearch";
        } else if (docType == 4) {
            return "sharedocsearch";
        }
        return "docsearch";
    }

    /**
     * Only types 0 and 4 have a tag table; every other type returns null, so a caller building SQL
     * from the result has to handle null itself.
     */
    public static String getTagTableStr(int docType) {
        if (docType == 0) {
            return "tagdata";
        } else if (docType == 4) {
            return "sharedtagdata";
        }

        return null;
    }

    /**
     * Maps a document type to its main row table: 1 recdocument, 3 prvdocument, 4 sharedocument; 0
     * and any other value, such as 2 or 5, give document.
     */
    public static String getTableStr(int docType) {
        if (docType == 0) {
            return "document";
        } else if (docType == 1) {
            return "recdocument";
        } else if (docType == 3) {
            return "prvdocument";
        } else if (docType == 4) {
            return "sharedocument";
        }

        return "document";
    }

    /**
     * Empties the three prv tables with three separate sqlExec calls, each in its own transaction,
     * so a failure part way through leaves the earlier tables already emptied.
     */
    public static void clearSearchData() {
        sqlExec("DELETE FROM prvdocument;");
        sqlExec("DELETE FROM prvdocsearch;");
        sqlExec("DELETE FROM prvmetadata;");
    }

    /**
     * Same pattern as clearSearchData for the rec tables: three independent deletes, not one
     * atomic step.
     */
    public static void clearRecomendations() {
        sqlExec("DELETE FROM recdocument;");
        sqlExec("DELETE FROM recdocsearch;");
        sqlExec("DELETE FROM recmetadata;");
    }

    /**
     * True when no row of the type's table has doc_todelete_i other than 1. A row whose
     * doc_todelete_i is NULL also does not count, because in SQL NULL != 1 is not true. If the
     * query fails, sqlExists returns false and this method returns true.
     */
    public static boolean tableEmpty(int docType) {
        // LIMIT 1 stops the query at the first match, since only whether a row exists matters.
        return !sqlExists(String.format(Locale.ENGLISH, "SELECT %s FROM %s where doc_todelete_i != 1 LIMIT 1;", "documid", getTableStr(docType)));
    }

    /**
     * Drops the static list, tag and shared caches so nothing from one user is served to the next;
     * the database connection itself is left as it is.
     */
    public static void resetUserSpecificData() {
        DBManager.listsCache = null;
        DBManager.tagsCache = null;
        DBManager.tagsCacheShared = null;
        DBManager.listsCacheDict = null;
        DBManager.sharedCollectionsCache = null;
        DBManager.sharedGroupsCache = null;
    }

    /**
     * Joins the string forms of the arguments with the delimiter placed only between them:
     * stringJoin(", ", "a", 2, null) gives "a, 2, null", and no arguments give "".
     */
    public static String stringJoin(String delimiter, Object... objects) {
        StringBuilder sb = new StringBuilder();
        Iterator<Object> iterator = Arrays.asList(objects).iterator();
        while (iterator.hasNext()) {
            // hasNext is checked after taking the element, so the delimiter is skipped after the
            // last one.
            sb.append(iterator.next())
                    .append(iterator.hasNext() ? delimiter : "");
        }

        return sb.toString();
    }

    /**
     * One-shot schema migration for the current user, run from the first openGlobalDb. Statements
     * are applied one at a time directly on the connection, with no surrounding transaction.
     */
    private static void upgrade(DBManager sqldb) {
        // Marker name; the full storage key combines it with the user id, so each user on the
        // device migrates separately.
        final String metaUpgrade = "upgrade301";
        // For user id "u1" the key is "u1_upgrade301"; a missing key reads as -1, so the migration
        // runs, and once 1 has been stored it is skipped.
        if (Settings.Companion.storage().getInteger(String.format(Locale.ENGLISH, "%s_%s", Settings.Companion.getUserId(), metaUpgrade), -1) > 0)
            return;

        // Becomes true if at least one statement succeeds, meaning the file really gained a table
        // or column and derived data needs rebuilding.
        boolean succesfullyUpgraded = false;
        // Each entry adds a column, table or index that an older file may lack. An entry that is
        // already present raises an error and is skipped, so the list can be replayed on any
        // schema version.
        final String[] upgrades = new String[] {
                "ALTER TABLE listdata ADD COLUMN collapsed NUMBER;",
                "ALTER TABLE document ADD COLUMN doc_listcount NUMBER;",
                "ALTER TABLE recdocument ADD COLUMN doc_listcount NUMBER;",
                "ALTER TABLE prvdocument ADD COLUMN doc_listcount NUMBER;",
                "CREATE TABLE metrics (documid TEXT, data TEXT);",
                "CREATE INDEX 'documid' ON 'document' ('documid');",
                "CREATE INDEX 'documidmeta' ON 'metadata' ('documid');",
                "CREATE INDEX 'documidmetrics' ON 'metrics' ('documid');",
                "CREATE INDEX 'documidsync' ON 'syncdata' ('documid');",
                "CREATE TABLE tagdata (tagid TEXT UNIQUE, name TEXT, items TEXT , syncid_i INTEGER, tosync_i INTEGER, todelete_i INTEGER DEFAULT 0, modified TEXT, parentid TEXT, collapsed NUMBER);",
                "CREATE UNIQUE INDEX 'tagid' ON 'tagdata' ('tagid');",

                "ALTER TABLE document ADD COLUMN metadata_isbn TEXT;",
                "ALTER TABLE document ADD COLUMN metadata_eisbn TEXT;",
                "ALTER TABLE document ADD COLUMN metadata_chapter TEXT;",
                "ALTER TABLE document ADD COLUMN metadata_tags TEXT;",
                "ALTER TABLE recdocument ADD COLUMN metadata_isbn TEXT;",
                "ALTER TABLE recdocument ADD COLUMN metadata_eisbn TEXT;",
                "ALTER TABLE recdocument ADD COLUMN metadata_chapter TEXT;",
                "ALTER TABLE recdocument ADD COLUMN metadata_tags TEXT;",
                "ALTER TABLE prvdocument ADD COLUMN metadata_isbn TEXT;",
                "ALTER TABLE prvdocument ADD COLUMN metadata_eisbn TEXT;",
                "ALTER TABLE prvdocument ADD COLUMN metadata_chapter TEXT;",
                "ALTER TABLE prvdocument ADD COLUMN metadata_tags TEXT;",
                "CREATE TABLE manrefdata (documid TEXT, data TEXT);",
                "CREATE UNIQUE INDEX 'refid' ON 'manrefdata' ('documid');",

                "CREATE TABLE sharedocument (metadata_printable_b NUMERIC, doc_referer_type TEXT, metadata_purchased_b NUMERIC, metadata_free_b NUMERIC, metadata_authorlast TEXT, metadata_authorfirst TEXT, doc_tag NUMERIC, metadata_publisher TEXT, hash TEXT, version_i INTEGER, metadata_issn TEXT, metadata_pagination TEXT, metadata_url TEXT,metadata_pdf_url TEXT, purchase_personalpurchase_b INTEGER, documid TEXT,metadata_doi TEXT,metadata_authors TEXT, metadata_id_i INTEGER, purchase_institutionid TEXT, metadata_pmid TEXT, metadata_abstract TEXT, purchase_date TEXT, metadata_volume_i INTEGER, metadata_eissn TEXT, metadata_article TEXT, metadata_issue TEXT, metadata_journal TEXT, purchase_expiresat TEXT, metadata_year_i INTEGER, doc_status INTEGER, doc_type INTEGER, doc_id TEXT, metadata_articleid TEXT, purchase_rental_b INTEGER, metadata_title TEXT,metadata_affiliation TEXT, doc_todelete_i INTEGER DEFAULT 0, doc_tosync_i INTEGER, doc_syncid_i INTEGER, doc_syncfileid TEXT, doc_toupload_i INTEGER, doc_sha256 TEXT, doc_sha1 TEXT, doc_created TEXT, doc_modified TEXT , doc_read TEXT, metadata_purchasedat TEXT, metadata_month_i NUMERIC, metadata_data TEXT, metadata_journalissue TEXT, metadata_journalvol TEXT, purchase_data TEXT, doc_view_count_i NUMERIC, metadata_data1 TEXT, metadata_data2 TEXT, metadata_data3 TEXT, metadata_data1_i TEXT, metadata_data2_i TEXT, metadata_data3_i TEXT, metadata_journalisoabb TEXT, doc_listcount NUMBER, metadata_isbn TEXT, metadata_eisbn TEXT, metadata_chapter TEXT);",
                "CREATE TABLE sharemetadata (documid TEXT , data TEXT);",
                "CREATE TABLE sharesyncdata (documid TEXT, data TEXT);",
                "CREATE TABLE sharegroupdata (sharegroupid TEXT UNIQUE , tosync_i INTEGER, todelete_i INTEGER DEFAULT 0, data TEXT, modified TEXT, name TEXT);",
                "CREATE TABLE sharecolldata (sharecollid TEXT UNIQUE , sharegroupid TEXT , tosync_i INTEGER, todelete_i INTEGER DEFAULT 0, data TEXT, modified TEXT, name TEXT);",
                "CREATE INDEX 'sharegroupid' ON 'sharegroupdata' ('sharegroupid');",
                "CREATE INDEX 'sharecollid' ON 'sharecolldata' ('sharecollid');",
                "ALTER TABLE listdata ADD COLUMN collid TEXT DEFAULT ''",
                "ALTER TABLE listdata ADD COLUMN data TEXT",
                "CREATE VIRTUAL TABLE sharedocsearch USING fts4(documid, metadata_doi, metadata_pmid, doc_status, doc_type, doc_tag, doc_referer_type, metadata_authorfirst, metadata_authorlast, metadata_authors, metadata_title, metadata_abstract, metadata_journal, metadata_year_i, doc_todelete_i , doc_created, doc_read);",
                "CREATE TABLE sharedtagdata (tagid TEXT UNIQUE, name TEXT, items TEXT , syncid_i INTEGER, tosync_i INTEGER, todelete_i INTEGER DEFAULT 0, modified TEXT, parentid TEXT, collapsed NUMBER);",
                "CREATE UNIQUE INDEX 'sharedtagid' ON 'sharedtagdata' ('tagid');",
                "ALTER TABLE sharedocument ADD COLUMN metadata_tags TEXT;",
                "ALTER TABLE document ADD COLUMN migrated_i INTEGER DEFAULT 0;",
                "ALTER TABLE listdata ADD COLUMN migrated_i INTEGER DEFAULT 0;",
                "ALTER TABLE tagdata ADD COLUMN migrated_i INTEGER DEFAULT 0;",
        };
        // Returns before writing the marker, so a later call will attempt the migration again.
        if (sqldb == null)
            return;

        // each statement may fail when the schema already has it
        for (String upgrade : upgrades) {
            try {
                // Uses the handle directly, without sqlDb(), because openGlobalDb only calls this
                // after checking that _sqlDb is non-null.
                sqldb._sqlDb.execSQL(upgrade);
                succesfullyUpgraded = true;
            } catch (Exception e) {
            }
        }

        // Written whether or not any statement succeeded, so a file that already had every change
        // is not checked again.
        Settings.Companion.storage().set(String.format(Locale.ENGLISH, "%s_%s", Settings.Companion.getUserId(), metaUpgrade), 1);
        if (succesfullyUpgraded) {
            // flag the unsorted collection and the tags to be rebuilt
            Settings.Companion.storage().set(String.format(Locale.ENGLISH,"%s_buildunsorted", Settings.Companion.getUserId()), 1);
            // With user id "u1" this key is "u1_buildtags_u1", a tag rebuild flag for the user's
            // own tags.
            Settings.Companion.storage().set(String.format(Locale.ENGLISH,"%s_buildtags_%s", Settings.Companion.getUserId(), Settings.Companion.getUserId()), 1);
            // With user id "u1" this key is "u1_buildtags_allshared", a rebuild flag for the
            // shared tags.
            Settings.Companion.storage().set(String.format(Locale.ENGLISH,"%s_buildtags_%s", Settings.Companion.getUserId(), "allshared"), 1);
        }
        // Persists the marker and flags together after all the sets above.
        Settings.Companion.storage().save();
    }

    /**
     * Copies each column of the current row into a JSON object under its column name, using the
     * SQLite storage type of that cell to choose the getter.
     */
    private static RCJSONObject createDictFromCursor(Cursor cursor) {
        RCJSONObject dict = new RCJSONObject();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            int type = cursor.getType(i);
            // Only INTEGER, FLOAT and TEXT cells are copied; NULL and BLOB cells are left out, so
            // such a column is absent from the object rather than present with an empty value.
            if (type == Cursor.FIELD_TYPE_INTEGER) {
                int val = cursor.getInt(i);
                dict.putObject(name, val);
            } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                float val = cursor.getFloat(i);
                dict.putObject(name, val);
            } else if (type == Cursor.FIELD_TYPE_STRING) {
                String val = cursor.getString(i);
                dict.putObject(name, val);
            }
        }

        return dict;
    }

    /**
     * Creates no tables; the exception is thrown and caught inside the method, so nothing reaches
     * the caller.
     */
    public void onCreate(SQLiteDatabase db) { try { throw new Exception("onCreate"); } catch (Exception e) {  }}
    /**
     * Left empty; the helper version passed to the constructor never changes.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
    /**
     * One file per user: the name is "renvira" plus the user prefix. The helper version is fixed
     * at 1, so schema changes go through upgrade() rather than onUpgrade.
     */
    public DBManager() {
        super(MainActivity.main(), _dbname + Settings.Companion.getUserPrefix(), null, 1);
    }

    /**
     * Loads the sqliteX native library and opens the file read-only as a check; any failure is
     * reported and gives false.
     */
    private boolean validdb() {
        try {
            System.loadLibrary("sqliteX");
            _sqlDb = getReadableDatabase();

            // Asks for the path only so that a broken handle raises here, inside the try block.
            _sqlDb.getPath();
        } catch (Exception e) {
            MainActivity.sentryError(e);
            return false;
        }

        return (_sqlDb != null);
    }

    public static void init() {
    }

    /**
     * Lazily reopens the connection after closedb; it can still return null when opendb fails, and
     * only sqlExec checks for that case.
     */
    protected SQLiteDatabase sqlDb() {
        if (_sqlDb == null)
            opendb();

        return _sqlDb;
    }

    /**
     * Opens the file for writing, turns on write-ahead logging and sets synchronous to NORMAL. On
     * any error the error is reported and SQLITE_ERROR is returned, leaving _sqlDb as it was
     * before the call.
     */
    protected int opendb() {
        try {
            _sqlDb = getWritableDatabase();
            _sqlDb.enableWriteAheadLogging();
            // With write-ahead logging, NORMAL syncs less often than FULL, so writes are faster.
            _sqlDb.execSQL("PRAGMA synchronous=NORMAL;");
        } catch (Exception e) {
            MainActivity.sentryError(e);
            return SQLITE_ERROR;
        }

        return SQLITE_OK;
    }

    /**
     * Closing goes through the helper so that its cached database is released; nulling _sqlDb
     * afterwards makes the next sqlDb() call open a fresh one.
     */
    protected void closedb() {
        if (_sqlDb != null) {
            this.close();
            _sqlDb = null;
        }
    }

    /**
     * Opens the shared connection on the first call and counts every call. Each call must be
     * matched by closeGlobalDb(false), or the connection stays open.
     */
    public static void openGlobalDb() {
        synchronized (dbLocker) {
            // The instance is kept even when opendb fails; its later sqlDb() calls retry the open
            // lazily.
            if (globalDb == null) {
                globalDb = new DBManager();
                globalDb.opendb();
                // Runs the migration only on the first successful open in the process, and
                // captures the file path at the same moment.
                if (firstInit && globalDb._sqlDb != null) {
                    _fullPathV2 = globalDb._sqlDb.getPath();
                    upgrade(globalDb);
                    firstInit = false;
                }
            }

            _globalDbCounter++;
        }
    }

    /**
     * Drops one reference to the shared connection. Example: after two openGlobalDb calls, the
     * first closeGlobalDb(false) leaves the count at 1 and the connection open, and the second
     * brings it to 0 and closes it.
     */
    public static void closeGlobalDb(boolean force) {
        synchronized (dbLocker) {
            _globalDbCounter--;
            if (force) {
                // Forcing resets the count so the connection closes at once, whatever number of
                // opens are still outstanding.
                _globalDbCounter = 0;
            }
            if (globalDb != null && _globalDbCounter <= 0) {
                globalDb.closedb();
                globalDb = null;
            }
        }
    }

    /**
     * Returns the shared instance with its count raised by one, or a newly opened private
     * instance, or null if that open fails. Callers hold dbLocker and pass the result to
     * closeDatabase when done, which undoes exactly this step.
     */
    protected static DBManager getDatabase() {
        if (globalDb != null) {
            // The extra reference keeps the shared connection open while this call uses it, even
            // if another holder releases theirs in the meantime.
            _globalDbCounter++;
            return globalDb;
        } else {
            // Without a shared connection each query opens and closes its own, paying the open
            // cost on every call.
            DBManager sqldb = new DBManager();
            int success = sqldb.opendb();
            if (success == SQLITE_OK)
                return sqldb;
        }

        return null;
    }

    /**
     * Undoes getDatabase: a private instance is closed outright, while the shared one only loses
     * the reference that getDatabase added.
     */
    protected static void closeDatabase(DBManager db) {
        if (globalDb == null || db != globalDb) {
            db.close();
        } else if (db == globalDb) {
            closeGlobalDb(false);
        }
    }

    /**
     * Closes the shared connection immediately, ignoring outstanding opens.
     */
    public static void clear() {
        closeGlobalDb(true);
    }

    /**
     * Runs the query and passes only its first row to the callback, returning the callback's
     * result. It returns false when no database is available, when there are no rows, or when the
     * query throws, since the catch does not return and falls through to the final false.
     */
    static boolean sqlGetFirst(String sql, SQLCb callback) {
        synchronized (dbLocker) {
            DBManager sqldb = getDatabase();
            if (sqldb == null)
                return false;

            Cursor cursor = null;
            try {
                // The transaction starts before the query, so the finally block must always end
                // it, even on the early return when the cursor is null.
                sqldb.sqlDb().beginTransaction();
                cursor = sqldb.sqlDb().rawQuery(sql, null);
                if (cursor == null)
                    return false;

                boolean res = false;
                if (cursor.moveToFirst()) {
                    // With rows a, b and c only a is delivered; the remaining rows are never read.
                    res = callback.onCursor(cursor);
                }
                // Marked successful only once the callback has returned; on an exception
                // endTransaction rolls back instead.
                sqldb.sqlDb().setTransactionSuccessful();
                return res;
            } catch (Exception e) {
                MainActivity.sentryError(e);
            } finally {
                if (cursor != null)
                    cursor.close();
                // The cursor is closed before the transaction ends and before the connection may
                // be closed, so nothing still reads from a closed handle.
                sqldb.sqlDb().endTransaction();
                closeDatabase(sqldb);
            }

            return false;
        }
    }

    /**
     * Streams up to maxCount rows into the callback and returns true when the loop runs to its
     * end. It returns false when no database is available, when active is cleared, when onCursor
     * returns false, or when an exception is thrown.
     */
    static boolean sqlGetAll(String sql, SQLCb callback, int maxCount) {
        synchronized (dbLocker) {
            // Set before the database is opened, so a cancellation can only take effect between
            // rows once reading has begun.
            callback.active = true;

            DBManager sqldb = getDatabase();
            if (sqldb == null)
                return false;

            Cursor cursor = null;
            try {
                sqldb.sqlDb().beginTransaction();
                cursor = sqldb.sqlDb().rawQuery(sql, null);
                // A null cursor counts as success with no rows, unlike sqlGetFirst, which returns
                // false for it.
                if (cursor == null)
                    return true;

                int count = 0;
                // With 5 rows and maxCount 3, the callback runs for the first three rows; a
                // maxCount of 0 delivers nothing and still returns true.
                while (cursor.moveToNext() && count < maxCount) {
                    // Stopping here skips setTransactionSuccessful, so endTransaction in the
                    // finally block rolls the read transaction back.
                    if (!callback.active) {
                        return false;
                    }

                    if (!callback.onCursor(cursor)) {
                        return false;
                    }
                    count++;
                }
                // Reached only when the loop ended normally: rows ran out or maxCount was hit.
                sqldb.sqlDb().setTransactionSuccessful();
            } catch (Exception e) {
                MainActivity.sentryError(e);
                return false;
            } finally {
                if (cursor != null)
                    cursor.close();
                sqldb.sqlDb().endTransaction();
                closeDatabase(sqldb);
            }

            return true;
        }
    }

    /**
     * True only when the query returns at least one row; any failure, or having no database, gives
     * false.
     */
    static boolean sqlExists(String sql) {
        boolean doesExists = false;
        synchronized (dbLocker) {
            DBManager sqldb = getDatabase();
            if (sqldb == null)
                return false;

            Cursor cursor = null;
            try {
                sqldb.sqlDb().beginTransaction();
                cursor = sqldb.sqlDb().rawQuery(sql, null);
                if (cursor == null)
                    return false;

                // getCount steps through the whole result, so adding a LIMIT, as tableEmpty does,
                // keeps this cheap.
                doesExists = (cursor.getCount() > 0);
                sqldb.sqlDb().setTransactionSuccessful();
            } catch (Exception e) {
                MainActivity.sentryError(e);
            } finally {
                if (cursor != null)
                    cursor.close();
                sqldb.sqlDb().endTransaction();
                closeDatabase(sqldb);
            }

            return doesExists;
        }
    }

    /**
     * Runs one statement in its own transaction; errors are reported and turn into false, with the
     * change rolled back.
     */
    static boolean sqlExec(String sql) {
        synchronized (dbLocker) {
            DBManager sqldb = getDatabase();
            if (sqldb == null)
                return false;
            // Releases the reference taken by getDatabase before bailing out, so a failed open
            // does not leave the shared count raised.
            if (sqldb.sqlDb() == null) {
                closeDatabase(sqldb);
                return false;
            }

            try {
                sqldb.sqlDb().beginTransaction();
                sqldb.sqlDb().execSQL(sql);
                sqldb.sqlDb().setTransactionSuccessful();
            } catch (Exception e) {
                MainActivity.sentryError(e);
                return false;
            } finally {
                sqldb.sqlDb().endTransaction();
                closeDatabase(sqldb);
            }

            return true;
        }
    }

    /**
     * Same as sqlExec except that errors are not reported, which suits statements that are
     * expected to fail; it also skips the null check on sqlDb().
     */
    static boolean sqlExecNoAirbrake(String sql) {
        synchronized (dbLocker) {
            DBManager sqldb = getDatabase();
            if (sqldb == null)
                return false;

            try {
                sqldb.sqlDb().beginTransaction();
                sqldb.sqlDb().execSQL(sql);
                sqldb.sqlDb().setTransactionSuccessful();
            } catch (Exception e) {
                return false;
            } finally {
                sqldb.sqlDb().endTransaction();
                closeDatabase(sqldb);
            }

            return true;
        }
    }

    /**
     * Runs the statements in array order with no explicit transaction, so statements before a
     * failing one remain applied. The first failure stops the loop and returns false.
     */
    static boolean sqlExecArr(String[] queries) {
        synchronized (dbLocker) {
            DBManager sqldb = getDatabase();
            if (sqldb == null)
                return false;

            try {
                // An empty array runs nothing and returns true.
                for (int i = 0; i < queries.length; i++) {
                    sqldb.sqlDb().execSQL(queries[i]);
                }
            } catch (Exception e) {
                MainActivity.sentryError(e);
                return false;
            } finally {
                closeDatabase(sqldb);
            }

            return true;
        }
    }
}
