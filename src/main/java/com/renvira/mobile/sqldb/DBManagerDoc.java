/*
 * Reads and updates document rows in the SQL store: it counts and fetches documents still awaiting
 * migration, flags one as migrated, and loads a document's full row or the JSON text kept in the
 * metadata tables. Each query is built with String.format from a table name resolved through
 * DBManager and, where an id is involved, a quoted id. The query then runs through
 * DBManager.sqlGetFirst with a typed callback whose data field holds the result.
 */
package com.renvira.mobile.sqldb;

import com.renvira.mobile.json.RCJSONObject;

import java.util.Locale;

public class DBManagerDoc {

    /**
     * Table selectors passed to DBManager.getTableStr or getMetadataTableStr to resolve a table
     * name. Only PdfDocumentsTable and PdfCollSyncTable are used in this file.
     */
    public static final int PdfDocumentsTable = 0;
    public static final int PdfRecomendationsTable = 1;
    public static final int PdfCollSyncTable = 2;
    public static final int PdfProviderTable = 3;
    public static final int PdfSharedTable = 4;
    public static final int PdfSharedSyncTable = 5;

    public static final int PdfTypeNone = 0;
    public static final int PdfTypeLocal = 1;
    public static final int PdfTypePurchase = 2;
    public static final int PdfTypeRecomendation = 3;
    public static final int PdfTypeCollection = 4;
    public static final int PdfTypeSearch = 5;
    public static final int PdfTypeShared = 6;
    public static final int PdfTypeGroupContent = 7;

    // Escapes single quotes for use inside an SQL string literal
    private static String sqlQuote(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Counts documents with migrated_i 0 that are not flagged for deletion, and returns the count
     * read from the first result row.
     */
    public static int pdfNotMigratedTotal() {
        String SqlPdfGetMeta = "select count(*) from %s where migrated_i = 0 and doc_todelete_i = 0";
        SqlPdfGetMeta = String.format(Locale.ENGLISH, SqlPdfGetMeta, DBManager.getTableStr(PdfDocumentsTable));
        DBManager.IntDataSQLDb db = new DBManager.IntDataSQLDb();
        DBManager.sqlGetFirst(SqlPdfGetMeta, db);
        return db.data;
    }

    /**
     * Returns the id from the first pending row, or null when no id was read or it is empty. A
     * caller can loop by handling that id and calling pdfMarkMigrated, which removes it from this
     * query's results.
     */
    public static String pdfNotMigrated() {
        String SqlPdfGetMeta = "select documid from %s where migrated_i = 0 and doc_todelete_i = 0";
        SqlPdfGetMeta = String.format(Locale.ENGLISH, SqlPdfGetMeta, DBManager.getTableStr(PdfDocumentsTable));
        DBManager.StringDataSQLDb db = new DBManager.StringDataSQLDb();
        DBManager.sqlGetFirst(SqlPdfGetMeta, db);
        if(db.data==null || db.data.length()==0) { return null; }
        return db.data;
    }

    public static boolean pdfMarkMigrated(String docId) {
        // A null or empty id runs no SQL and returns false.
        if(docId==null || docId.length()==0) { return false; }
        String SqlUpdPdfTrackDoc = "UPDATE %s SET migrated_i = 1 WHERE documid = '%s'";
        SqlUpdPdfTrackDoc = String.format(Locale.ENGLISH, SqlUpdPdfTrackDoc,
                DBManager.getTableStr(PdfDocumentsTable), sqlQuote(docId));
        return DBManager.sqlExec(SqlUpdPdfTrackDoc);
    }

    public static RCJSONObject getDocumentV2(String docId) {
        final String SqlPdfGetMeta = "select * from %s where documid = ";
        // The inner format puts the table name into the prefix, and the outer one appends the
        // quoted id and a semicolon. For id a'b the tail reads documid = 'a''b';, and a null id
        // becomes the text null inside the quotes.
        String sql = String.format(Locale.ENGLISH,"%s '%s';", String.format(Locale.ENGLISH,SqlPdfGetMeta,
                DBManager.getTableStr(DBManagerDoc.PdfDocumentsTable)), sqlQuote(docId));
        DBManager.DictDataSQLDb db = new DBManager.DictDataSQLDb();
        DBManager.sqlGetFirst(sql, db);
        return db.data;
    }

    /**
     * Reads the data column of the sync metadata table for this id and parses it into JSON;
     * returns null when no text was read.
     */
    public static RCJSONObject getDocumentSyncdataV2(String docId) {
        final String SqlPdfGetMeta = "SELECT data from %s where documid = ";
        String sql = String.format("%s '%s'",String.format(Locale.ENGLISH, SqlPdfGetMeta,
                DBManager.getMetadataTableStr(DBManagerDoc.PdfCollSyncTable)), sqlQuote(docId));
        DBManager.StringDataSQLDb db = new DBManager.StringDataSQLDb();
        DBManager.sqlGetFirst(sql, db);
        if(db.data!=null) {
            return RCJSONObject.create(db.data);
        }
        return null;
    }

    /**
     * Same lookup as the sync data, but against the metadata table of the documents table.
     */
    public static RCJSONObject getDocumentMetadataV2(String docId) {
        final String SqlPdfGetMeta = "SELECT data from %s where documid = ";
        String sql = String.format("%s '%s'",String.format(Locale.ENGLISH, SqlPdfGetMeta,
                DBManager.getMetadataTableStr(DBManagerDoc.PdfDocumentsTable)), sqlQuote(docId));
        DBManager.StringDataSQLDb db = new DBManager.StringDataSQLDb();
        DBManager.sqlGetFirst(sql, db);
        if(db.data!=null) {
            return RCJSONObject.create(db.data);
        }
        return null;
    }
}
