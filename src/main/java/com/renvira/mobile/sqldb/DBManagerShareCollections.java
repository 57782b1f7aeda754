/*
 * Reads and writes shared-collection rows in the sharecolldata table through DBManager's SQL
 * helpers and turns each row into an RCJSONObject. List and single reads pass each row to
 * SharedCollGetSQLDb.onCursor, which builds the item with shareCollectionItemColumnData. The list
 * without local fields is kept in DBManager.sharedCollectionsCache. Create, update and remove each
 * set that cache to null before touching the table, so the next list read queries again.
 */
package com.renvira.mobile.sqldb;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.renvira.mobile.json.RCJSONObject;

import java.util.Locale;
import java.util.Vector;

public class DBManagerShareCollections
{
	/**
	 * Reads columns by position, so the table must hold sharecollid, sharegroupid, tosync,
	 * todelete, data, modified and name in that order. A null text column leaves its key out, and
	 * data is parsed into a nested JSON object rather than kept as text.
	 */
	private static RCJSONObject shareCollectionItemColumnData(Cursor cursor, boolean b_includeLocal)
	{
		RCJSONObject	item = new RCJSONObject();
		String			sToPut;
		
		if((sToPut = cursor.getString(0)) != null)	{	item.putObject("sharecollid",	sToPut);	}
		if((sToPut = cursor.getString(1)) != null)	{	item.putObject("sharegroupid",	sToPut); 	}
		
		final int toSync	= cursor.getInt(2);
		if(b_includeLocal)	{	item.putObject("tosync",	toSync);	}
		
		final int toDelete	= cursor.getInt(3);
		if(b_includeLocal)	{	item.putObject("todelete",toDelete);	}
		
		if((sToPut = cursor.getString(4)) != null)				{	item.putObject("data",	RCJSONObject.create(sToPut));	}
		if((sToPut = cursor.getString(5)) != null)				{	item.putObject("modified",sToPut);						}
		if((sToPut = cursor.getString(6)) != null)				{	item.putObject("name",sToPut);								}
		
		return item;
	}
	
	/**
	 * Adds one item per row in cursor order. includeLocal must be set before the query runs,
	 * because each onCursor call reads it.
	 */
	public static class SharedCollGetSQLDb extends DBManager.SQLCb
	{
		public Vector<RCJSONObject>	items = new Vector<RCJSONObject>();
		boolean						includeLocal;
		
		protected boolean 	onCursor(Cursor cursor)
		{
			final RCJSONObject shareItem = shareCollectionItemColumnData(cursor, includeLocal);
			if(shareItem != null)  items.add(shareItem);
			
			return true;
		}
	}
	
	public static Vector<RCJSONObject> sharedCollectionsGet(boolean b_includeLocal)
	{
		// The cache holds only the list without local fields, and every caller that does not ask
		// for them gets the same instance.
		if(!b_includeLocal && DBManager.sharedCollectionsCache != null)	{	return DBManager.sharedCollectionsCache;	}
		
		final SharedCollGetSQLDb db = new SharedCollGetSQLDb();
		db.includeLocal = b_includeLocal;
		// Rows marked for deletion are left out, and the list is sorted by name ignoring case.
		DBManager.sqlGetAll("SELECT * FROM sharecolldata where todelete_i = 0 ORDER BY name COLLATE NOCASE;", db, Integer.MAX_VALUE);
		
		if(!b_includeLocal)	{	DBManager.sharedCollectionsCache = db.items;	}
		
		return db.items;
	}
	
	public static RCJSONObject sharedCollectionGet(String collid)
	{
		// String.valueOf turns a null id into the text null, so the query looks for that literal
		// id. Unlike the list read, this lookup also returns rows marked for deletion and always
		// includes the local fields.
		String sSelect = String.format(Locale.ENGLISH,"SELECT * FROM sharecolldata where sharecollid = %s", DatabaseUtils.sqlEscapeString(String.valueOf(collid)));
		
		final SharedCollGetSQLDb db = new SharedCollGetSQLDb();
		db.includeLocal = true;
		DBManager.sqlGetFirst(sSelect, db);
		
		return (db.items.size() > 0)? db.items.get(0) : null;
	}
	
	/**
	 * Changes only the data column of an existing row. The id must be non-empty and data non-null,
	 * but empty data is accepted. The cache is cleared even when the checks fail, and true means
	 * only that the statement was issued.
	 */
	public static boolean sharedCollectionUpdate(RCJSONObject rcObj)
	{
		DBManager.sharedCollectionsCache = null;
		
		final String 	sharecollid	= rcObj.getString("sharecollid");
		final String 	data		= rcObj.getString("data");
		
		if(	sharecollid != null && sharecollid.length() != 0 && data != null)
		{	
			String sql = String.format(Locale.ENGLISH,"UPDATE sharecolldata SET data=%s where sharecollid = %s", DatabaseUtils.sqlEscapeString(data), DatabaseUtils.sqlEscapeString(sharecollid));
			DBManager.sqlExec(sql);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * All four fields are required, and the id, group id and name must be non-empty. INSERT OR
	 * REPLACE replaces a row that conflicts on a unique key instead of failing, and unlisted
	 * columns take their defaults in the new row.
	 */
	public static boolean sharedCollectionCreate(RCJSONObject rcObj)
	{
		DBManager.sharedCollectionsCache = null;
		
		final String sharecollid	= rcObj.getString("sharecollid");
		final String sharegroupid	= rcObj.getString("sharegroupid");
		final String data			= rcObj.getString("data");
		final String name			= rcObj.getString("name");
		
		if(	sharecollid != null && sharecollid.length() != 0 && data != null &&  	
			sharegroupid != null && sharegroupid.length() != 0 && name != null && name.length() != 0)
		{	
			String sql = "INSERT OR REPLACE into sharecolldata ";
			final String sColumns = "(sharecollid, sharegroupid, data, name) ";
			String sVal = String.format(Locale.ENGLISH,"VALUES (%s , %s ,%s, %s)", DatabaseUtils.sqlEscapeString(sharecollid), DatabaseUtils.sqlEscapeString(sharegroupid),
						DatabaseUtils.sqlEscapeString(data), DatabaseUtils.sqlEscapeString(name));
			
			sql += sColumns + sVal;
			
			DBManager.sqlExec(sql);
			
			return true;
		}
		
		return false;
	}
	
	public static boolean sharedCollectionRemove(String collid)
	{
		DBManager.sharedCollectionsCache = null;

		if(DBManager.getDatabase() == null)
		{
			return false;
		}
		
		// The id "*" deletes every row. A null id throws from equals, so callers must pass a
		// value.
		if(collid.equals("*"))
		{
			DBManager.sqlExec(String.format(Locale.ENGLISH, "DELETE FROM sharecolldata;"));
		}
		else
		{
			String sql = String.format(Locale.ENGLISH, "DELETE FROM sharecolldata where sharecollid = %s;", DatabaseUtils.sqlEscapeString(collid));
			DBManager.sqlExec(sql);
		}
		
		return true;
	}

}
