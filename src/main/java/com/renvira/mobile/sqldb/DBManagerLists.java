/*
 * Reads and updates rows in the listdata table: it counts and fetches lists still awaiting
 * migration, flags one as migrated, and loads a list either as its raw row or as a sync document.
 * The sync form is built by ListSyncDataSQLDb, a cursor callback that merges the row's stored JSON
 * with its columns. It removes empty and repeated item ids, fills in timestamps and signatures,
 * and numbers each row in the order it is handled.
 */
package com.renvira.mobile.sqldb;

import android.database.Cursor;

import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public class DBManagerLists {

    // Escapes single quotes for use inside an SQL string literal
    private static String sqlQuote(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Counts lists with migrated_i 0 that are not flagged for deletion, and returns the count from
     * the first result row.
     */
    public static int listNotMigratedTotal() {
        String SqlPdfGetMeta = "select count (*) from listdata where migrated_i = 0 and todelete_i = 0";
        DBManager.IntDataSQLDb db = new DBManager.IntDataSQLDb();
        DBManager.sqlGetFirst(SqlPdfGetMeta, db);
        return db.data;
    }

    /**
     * Returns the id of the first pending list, or null when none was read or it is empty;
     * listMarkMigrated then takes that id out of this query's results.
     */
    public static String listNotMigrated() {
        String SqlPdfGetMeta = "select listid from listdata where migrated_i = 0 and todelete_i = 0";
        DBManager.StringDataSQLDb db = new DBManager.StringDataSQLDb();
        DBManager.sqlGetFirst(SqlPdfGetMeta, db);
        if(db.data==null || db.data.length()==0) { return null; }
        return db.data;
    }

    public static boolean listMarkMigrated(String listId) {
        // A null or empty id runs no SQL and returns false; other ids have single quotes doubled
        // before they go into the literal.
        if(listId==null || listId.length()==0) { return false; }
        String SqlUpdPdfTrackDoc = "UPDATE listdata SET migrated_i = 1 WHERE listid = '%s'";
        SqlUpdPdfTrackDoc = String.format(Locale.ENGLISH, SqlUpdPdfTrackDoc, sqlQuote(listId));
        return DBManager.sqlExec(SqlUpdPdfTrackDoc);
    }

    /**
     * Loads the raw row for one list as a JSON object through the dictionary callback.
     */
    public static RCJSONObject getListV2(String listId) {
        final String SqlPdfGetMeta = "select * from listdata where listid = '%s'";
        String sql = String.format(Locale.ENGLISH,SqlPdfGetMeta, sqlQuote(listId));
        DBManager.DictDataSQLDb db = new DBManager.DictDataSQLDb();
        DBManager.sqlGetFirst(sql, db);
        return db.data;
    }

    public static RCJSONObject getListSyncdataV2(String listId) {
        // This column order fixes the indexes ListSyncDataSQLDb reads. syncid_i at index 4 is
        // selected but not read there.
        final String SqlPdfGetMeta = "select listid,name,items,todelete_i, syncid_i, modified, parentid, data " +
                "from listdata WHERE listid = '%s'";
        String sql = String.format(Locale.ENGLISH, SqlPdfGetMeta, sqlQuote(listId));
        // A fresh callback is made for each call, so the returned object's seq is 0; the method
        // returns the first built object, or null when no row produced one.
        ListSyncDataSQLDb db = new ListSyncDataSQLDb();
        DBManager.sqlGetFirst(sql, db);
        if(db.items!=null && db.items.size()>0) {
            return db.items.get(0);
        }
        return null;
    }

    /**
     * Cursor callback that turns each row into a JSON object and appends it to items. forseq
     * counts the rows handled by this instance, starting from 0.
     */
    public static class ListSyncDataSQLDb extends DBManager.SQLCb {

        Vector<RCJSONObject> items = new Vector<RCJSONObject>();
        int forseq;

        @Override
        protected boolean onCursor(Cursor cur) {
            // items, modified and parentid are dereferenced below without null checks, so those
            // columns must hold strings, empty when unset.
            String ct_id = cur.getString(0);
            String ct_nombre = cur.getString(1);
            String ct_items = cur.getString(2);
            int ct_deleted = cur.getInt(3);
            String ct_modified = cur.getString(5);
            String ct_parentid = cur.getString(6);
            String strdata = cur.getString(7);

            // Starts from the stored data JSON when present, so fields kept there survive; the
            // column values below then overwrite _id and name.
            RCJSONObject object = null;
            if(strdata!=null && strdata.length()>0) {
                object = RCJSONObject.create(strdata);
            }
            else {
                object = new RCJSONObject();
            }

            object.putObject("_id", ct_id);
            object.putObject("name", ct_nombre);
            // Only lists that are not deleted get items from the column; for a deleted list, any
            // items value stays as the stored JSON had it.
            if(ct_deleted==0) {
                if(ct_items.length()>0) {
                    RCJSONArray jitems = RCJSONArray.create(ct_items);
                    RCJSONArray njitems = new RCJSONArray();
                    HashMap<String,String> fields = new HashMap<String,String>();
                    // Keeps the order of first occurrence while dropping empty and repeated ids,
                    // using the HashMap as a seen set; for example ["a","","b","a"] becomes
                    // ["a","b"].
                    for(int i=0;i<jitems.length();i++) {
                        String one = jitems.stringAt(i);
                        if(one.length()==0) { continue; }
                        if (fields.containsKey(one)) {
                            continue;
                        }
                        njitems.put(one);
                        fields.put(one, one);
                    }
                    object.putObject("items", njitems);
                }
                else {
                    // An empty column yields an empty string rather than an empty array.
                    object.putObject("items", "");
                }
            }
            // A stored modified time is kept, and the current time is used otherwise. Deleted rows
            // also get _modified with that time.
            if(ct_modified.length()>0) {
                object.putObject("modified", ct_modified);
                if(ct_deleted>0) {
                    object.putObject("_modified", ct_modified);
                }
            }
            else {
                object.putObject("modified", Helpers.dateNow());
                if(ct_deleted>0) {
                    object.putObject("_modified", Helpers.dateNow());
                }
            }
            // modifiedby is always set to the app signature, while created and createdby are set
            // only when the stored JSON has no created field.
            object.putObject("modifiedby", Helpers.appSignatureStr());
            if (!object.has("created")) {
                object.putObject("created", Helpers.dateNow());
                object.putObject("createdby", Helpers.appSignatureStr());
            }
            object.putObject("deleted", ct_deleted>0);
            // seq is 0 for the first row handled by this instance and rises by one for each row
            // after it.
            object.putObject("seq", forseq++);
            // parent_id is written only for lists that are not deleted and have a non-empty parent
            // id.
            if(ct_deleted==0 && ct_parentid.length()>0) {
                object.putObject("parent_id",ct_parentid);
            }
            object.putObject("_type", "list");
            items.add(object);
            return true;
        }
    }
}
