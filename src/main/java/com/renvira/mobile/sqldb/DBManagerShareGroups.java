/*
 * Reads and writes share-group rows in sharegroupdata and deletes a group's documents from
 * sharedocument, all through DBManager's SQL helpers. Reads pass each row to
 * SharedGroupsGetSQLDb.onCursor, which builds an RCJSONObject with shareItemColumnData. The list
 * without local fields is kept in DBManager.sharedGroupsCache. Create, update and remove set that
 * cache to null before running their statements, and an update also clears the shared-collections
 * cache. clearGroupData leaves both caches as they are.
 */
package com.renvira.mobile.sqldb;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.renvira.mobile.json.RCJSONObject;

import java.util.Locale;
import java.util.Vector;

public class DBManagerShareGroups
{
    /**
     * Adds one item per row in cursor order. includeLocal must be set before the query runs,
     * because each onCursor call reads it.
     */
    public static class SharedGroupsGetSQLDb extends DBManager.SQLCb
    {
        public Vector<RCJSONObject> items = new Vector<RCJSONObject>();
        boolean                     includeLocal;

        @Override
        protected boolean onCursor( Cursor cursor)
        {
            final RCJSONObject shareItem = shareItemColumnData( cursor, includeLocal);
            if (shareItem != null) items.add(shareItem);

            return true;
        }
    }

    /**
     * Reads columns by position in the order sharegroupid, tosync, todelete, data, modified, name.
     * Unlike collection rows, data is kept as the raw string rather than parsed. A null text
     * column leaves its key out.
     */
    private static RCJSONObject shareItemColumnData(Cursor cursor, boolean b_includeLocal)
    {
        RCJSONObject	item = new RCJSONObject();
        String			sToPut;

        if((sToPut = cursor.getString(0)) != null)	{	item.putObject("sharegroupid", sToPut); }

        int toSync	= cursor.getInt(1);
        if(b_includeLocal)	{	item.putObject("tosync", toSync);	}

        final int toDelete	= cursor.getInt(2);
        if(b_includeLocal)	{	item.putObject("todelete",toDelete);	}

        if((sToPut = cursor.getString(3)) != null)	{	item.putObject("data", sToPut);	}
        if((sToPut = cursor.getString(4)) != null)	{	item.putObject("modified",sToPut);		}
        if((sToPut = cursor.getString(5)) != null)	{	item.putObject("name",sToPut);			}

        return item;
    }

    public static Vector<RCJSONObject> sharedGroupsGet(boolean b_includeLocal)
    {
        // The cache holds only the list without local fields, and every caller that does not ask
        // for them gets the same instance.
        if(!b_includeLocal && DBManager.sharedGroupsCache != null)	{	return DBManager.sharedGroupsCache;	}

        final SharedGroupsGetSQLDb db = new SharedGroupsGetSQLDb();
        db.includeLocal = b_includeLocal;
        // Rows marked for deletion are skipped, and the list is sorted by name ignoring case.
        DBManager.sqlGetAll("SELECT * FROM sharegroupdata where todelete_i = 0 ORDER BY name COLLATE NOCASE;", db, Integer.MAX_VALUE);

        if(!b_includeLocal)	{	DBManager.sharedGroupsCache = db.items;	}

        return db.items;
    }

    public static RCJSONObject sharedGroupGet( String groupId)
    {
        // A null id becomes the text null through String.valueOf. This lookup also returns rows
        // marked for deletion, with the local fields included.
        String sSelect = String.format(Locale.ENGLISH,"SELECT * FROM sharegroupdata where sharegroupid = %s", DatabaseUtils.sqlEscapeString(String.valueOf(groupId)));

        final SharedGroupsGetSQLDb db = new SharedGroupsGetSQLDb();
        db.includeLocal = true;
        DBManager.sqlGetFirst(sSelect, db);

        return (db.items.size() > 0)? db.items.get(0) : null;
    }

    /**
     * Both caches are dropped before the checks, so even a rejected call makes the next list reads
     * query again. Only data is changed, and true means only that the statement was issued.
     */
    public static boolean sharedGroupUpdate( RCJSONObject rcObj)
    {
        DBManager.sharedCollectionsCache = null;
        DBManager.sharedGroupsCache = null;

        final String 	sharegroupid	= rcObj.getString("sharegroupid");
        final String 	data		 	= rcObj.getString("data");

        if(sharegroupid != null && sharegroupid.length() != 0 && data != null)
        {
            String sql = String.format(Locale.ENGLISH,"UPDATE sharegroupdata SET data=%s where sharegroupid = %s", DatabaseUtils.sqlEscapeString(data), DatabaseUtils.sqlEscapeString(sharegroupid));
            DBManager.sqlExec(sql);

            return true;
        }

        return false;
    }

    /**
     * Only a non-empty id and non-null data are checked; the name is optional here. INSERT OR
     * REPLACE overwrites a row that conflicts on a unique key.
     */
    public static boolean sharedGroupCreate( RCJSONObject shObj)
    {
        DBManager.sharedGroupsCache = null;

        final String sharegroupid	= shObj.getString("sharegroupid");
        final String data			= shObj.getString("data");
        final String name			= shObj.getString("name");

        if(sharegroupid != null && sharegroupid.length() != 0 && data != null)
        {
            String     sql      = "INSERT OR REPLACE into sharegroupdata ";
            final String sColumns = "(sharegroupid, data, name) ";
            String       sVal     = String.format(Locale.ENGLISH,"VALUES (%s , %s, %s)", DatabaseUtils.sqlEscapeString(sharegroupid), DatabaseUtils.sqlEscapeString(data), DatabaseUtils.sqlEscapeString(name));

            sql += sColumns + sVal;

            DBManager.sqlExec(sql);

            return true;
        }

        return false;
    }

    /**
     * Returns sqlExec's result. The id "*" empties the table, and a null id throws from equals.
     */
    public static boolean sharedGroupRemove( String groupId)
    {
        DBManager.sharedGroupsCache = null;

        if( groupId.equals( "*"))
        {
            return DBManager.sqlExec(String.format(Locale.ENGLISH, "DELETE FROM sharegroupdata;"));
        }

        String sql = String.format(Locale.ENGLISH, "DELETE FROM sharegroupdata where sharegroupid = %s;", DatabaseUtils.sqlEscapeString(groupId));
        return DBManager.sqlExec( sql);
    }

    /**
     * Deletes documents of type 7 whose metadata_data3_i holds this group id. groupIdLiteral
     * writes the id as a bare number when it parses as one.
     */
    public static boolean clearGroupData( String shareGroupId)
    {
        final String query = String.format( Locale.ENGLISH,"DELETE FROM sharedocument where metadata_data3_i = %s AND doc_type = 7;" , groupIdLiteral( shareGroupId));
        return DBManager.sqlExec( query);
    }

    /**
     * Emits a bare number when the id parses as a long, and a quoted SQL string otherwise. For
     * example, "42" gives 42 and "007" gives 7. " 42", "abc" or a value beyond the long range fall
     * back to a quoted literal such as 'abc'. A null id makes parseLong throw, so it becomes the
     * quoted text 'null'.
     */
    private static String groupIdLiteral( String shareGroupId)
    {
        try
        {
            return String.valueOf( Long.parseLong( shareGroupId));
        }
        catch( NumberFormatException e)
        {
            return DatabaseUtils.sqlEscapeString( String.valueOf( shareGroupId));
        }
    }
}
