/*
 * Keeps tag rows, each holding a tag id, a name and a list of item ids, in a table chosen by type
 * through DBManager.getTagTableStr. Type 0 uses DBManager.tagsCache, and any other type uses
 * DBManager.tagsCacheShared. tagItems fills the matching cache, tagItemsForTag answers from it
 * when it can, and every writer sets it to null. tagRemoveItem reloads one tag's ids, removes a
 * document id, then rewrites the tag with tagUpdate or deletes its row once it is empty.
 */
package com.renvira.mobile.sqldb;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;

import java.util.Locale;
import java.util.Vector;

public class DBManagerTags
{
	
	/**
	 * Builds one object per row from tagid, name and items, parsing the items string as a JSON
	 * array. A row with an empty items string is skipped, so such tags never appear in the list or
	 * the cache. counter rises with each added item and so equals items.size().
	 */
	public static class TagItemsSQLDb extends DBManager.SQLCb
	{
		public Vector<RCJSONObject> items = new Vector<>();
		
		int counter = 0;
	
		@Override
		protected boolean onCursor(Cursor cursor)
		{
			final String tagid	= cursor.getString(0);
			final String name	= cursor.getString(1);
			final String itms	= cursor.getString(2);

			if(itms.length() == 0)
			{
				return true;
			}
			
			
			RCJSONObject	item = new RCJSONObject();
			
			item.putObject("tagid", tagid);
			item.putObject("name", name);
			item.putObject("items", RCJSONArray.create(itms));

			counter++;
			
			items.add(item);
			
			return true;
		}
	}
	
	public static Vector<RCJSONObject> tagItems(int type)
	{
		if(type == 0)	
		{	
			if(DBManager.tagsCache != null)
			{
				return DBManager.tagsCache;
			}
		}
		else
		{
			if(DBManager.tagsCacheShared != null)
			{
				return DBManager.tagsCacheShared;
			}
		}
		
		String tagTable = DBManager.getTagTableStr(type);
		
		// Without a named collation, SQLite sorts names case-sensitively, unlike the share lists.
		String sql = String.format(Locale.ENGLISH,"SELECT tagid, name, items  from %s ORDER BY name;", tagTable);
		
		final TagItemsSQLDb db = new TagItemsSQLDb();
		
		DBManager.sqlGetAll(sql, db, Integer.MAX_VALUE);
		
		if(type == 0)	{	DBManager.tagsCache = db.items;			}
		else			{	DBManager.tagsCacheShared = db.items;	}
		
		return db.items;	
	}
	
	
	/**
	 * Flattens the parsed items array of every returned row into one list of strings and drops
	 * null entries. With no matching row, the list stays empty.
	 */
	public static class TagItemsForTagSQLDb extends DBManager.SQLCb
	{
		public Vector<String> result = new Vector<String>();
		
		@Override
		protected boolean onCursor(Cursor cursor)
		{
			final String	itms	= cursor.getString(0);
			
			RCJSONArray	items = RCJSONArray.create(itms);
			
			for(int i=0; i < items.length(); i++)
			{
				String value = items.stringAt(i);
				if(value != null)
				{
					result.add(value);
				}
			}
			
			return true;
		}
	}
	
	/**
	 * On a cache hit, returns a new Vector copied from the cached array, so callers may change it
	 * without touching the cache. When the cache is null or lacks the tag, the cache for this type
	 * is dropped and the tag is read from the table. The result is never null.
	 */
	public static Vector<String> tagItemsForTag(String tagid, int type)
	{
		Vector<RCJSONObject> cache = (type == 0)? DBManager.tagsCache : DBManager.tagsCacheShared;
		
		if(cache != null)
		{
			for(RCJSONObject rcObj: cache)
			{
				String id = rcObj.getString("tagid");
				if(id != null && id.equals(tagid))
				{
					RCJSONArray rcArray = rcObj.getObjectJSONArray("items");
					
					Vector<String> res = new Vector<String>();
					
					for(int i=0; i < rcArray.length(); i++)
					{
						String docid = rcArray.stringAt(i);
						if(docid != null)
						{
							res.add(docid);
						}
					}
					
					return res;
				}
			}
		}
		
		if(type == 0) 	{	DBManager.tagsCache = null;			}
		else			{	DBManager.tagsCacheShared = null;	}
		
		String tagTable = DBManager.getTagTableStr(type);
		
		String sql = String.format(Locale.ENGLISH,"select items from %s where tagid = %s", tagTable, DatabaseUtils.sqlEscapeString(String.valueOf(tagid)));
		
		final TagItemsForTagSQLDb db = new TagItemsForTagSQLDb();
		
		DBManager.sqlGetAll(sql, db, Integer.MAX_VALUE);		
			
		return db.result;
	}
	
	/**
	 * Stores the ids joined with commas as the items text. The statement gives no column list, so
	 * the table must have exactly nine columns with tagid, name and items first. The other six are
	 * reset to 0 or empty text each time a tag is rewritten.
	 */
	public static void tagUpdate(String tagid, Vector<String> items, String name, int type)
	{
		if(type == 0)	{	DBManager.tagsCache = null;			}
		else			{	DBManager.tagsCacheShared = null;	}
		
		String itemJoined   = DBManager.stringJoin(",", items);
		String nameSql = DatabaseUtils.sqlEscapeString(name);
		
		String tagTable = DBManager.getTagTableStr(type);
		String sql = String.format(Locale.ENGLISH,"INSERT OR REPLACE INTO %s VALUES (%s, %s, %s, 0, 0, 0, '', '', 0)", tagTable,
				DatabaseUtils.sqlEscapeString(String.valueOf(tagid)), nameSql, DatabaseUtils.sqlEscapeString(String.valueOf(itemJoined)));
		
		DBManager.sqlExec(sql);
	}
	
	/**
	 * Clearing the cache first makes tagItemsForTag read the stored ids from the table. If the
	 * items are a and b, removing b rewrites the tag with just a. If the items are a alone,
	 * removing a deletes the row. A tag with no stored ids is left unchanged.
	 */
	public static void tagRemoveItem(String docid, String tagid, String tagname, int type)
	{
		if(type == 0)	{	DBManager.tagsCache = null;			}
		else			{	DBManager.tagsCacheShared = null;	}
		
		Vector<String> current = tagItemsForTag(tagid, type);
		
		if(current == null)
		{
			return;
		}
		
		if(current.size() == 0)
		{
			return;
		}
		
		Helpers.removeString(current, docid);
		
		String tagTable = DBManager.getTagTableStr(type);
		
		if(current.size() == 0)
		{
			DBManager.sqlExec(String.format(Locale.ENGLISH,"DELETE FROM %s where tagid = %s;", tagTable, DatabaseUtils.sqlEscapeString(String.valueOf(tagid))));
		}
		else
		{
			tagUpdate(tagid, current, tagname, type);
		}	
		
	}
	
	/**
	 * Unlike the other writers, this method and tagRemoveAll drop the cache after the delete
	 * rather than before it.
	 */
	public static void tagRemove(String tagid,  int type)
	{
		String tagTable = DBManager.getTagTableStr(type);
		
		String sql = String.format("DELETE FROM %s where tagid = %s;",tagTable, DatabaseUtils.sqlEscapeString(String.valueOf(tagid)));
		
		DBManager.sqlExec(sql);	
		
		if(type == 0) 	{	DBManager.tagsCache = null;			}
		else			{	DBManager.tagsCacheShared = null;	}
	}
	
	public static void tagRemoveAll(int type)
	{
		String tagTable = DBManager.getTagTableStr(type);
		
		String sql = String.format(Locale.ENGLISH,"DELETE FROM %s;", tagTable);
		
		DBManager.sqlExec(sql);	
		
		if(type == 0) 	{	DBManager.tagsCache = null;			}
		else			{	DBManager.tagsCacheShared = null;	}
	}
}
