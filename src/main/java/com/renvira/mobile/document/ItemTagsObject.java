/*
 * Keeps tags as rows of the tags table, each holding a name, a collection_id and an item_ids JSON
 * array of document ids. The row id is derived from the tag name and the collection, so the same
 * name in two collections gives two rows. The static helpers build conditions as nested vectors of
 * [column, operator, value] triples joined by "AND", then pass them to SQLDB.tags(). Adding an
 * item merges its id into the array and writes the row back. Removing the last item deletes the
 * row and marks its object state invalid through PdfDocManager. Adding a tag or an item marks that
 * state valid again.
 */
package com.renvira.mobile.document;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.sqldb2.SQLDB;

import java.util.HashSet;
import java.util.Vector;

public class ItemTagsObject extends SyncedObject {

	public ItemTagsObject() {
		super(SQLDB.tags(), "tags");
	}
	
	/**
	 * Returns null for a null or empty name, or when no row loads. A null or empty collection
	 * falls back to the user id from Settings before the id is derived.
	 */
	public static ItemTagsObject tagsForName(String tagName, String collectionId)
	{
		if(tagName == null || tagName.length()==0)
			return null;
		
		if(collectionId == null || collectionId.length() == 0)
			collectionId = Settings.Companion.getUserId();
		
		String tagId = ItemTagsObject.tagId(tagName,collectionId);
		
		ItemTagsObject tagsObj = new ItemTagsObject(); 
		if( tagsObj.load(tagId, -1) == true )
			return tagsObj;
		
		return null;
	}

	/**
	 * Loads the tag whose id is tagId and returns null when the load fails.
	 */
	public static ItemTagsObject tagForId( String tagId, int rowId )
	{
		ItemTagsObject tagsObj = new ItemTagsObject(); 
		if( tagsObj.load(tagId, -1) == true )
			return tagsObj;
		
		return null;
	}
	
	/**
	 * The id is the string Helpers.stringWithSha256 gives for the name, followed by the collection
	 * id as is. For example, name "x" in collection "c1" gives hash("x") + "c1". A null collection
	 * leaves the hash alone.
	 */
	public static String tagId( final String tagName, String collectionId )
	{
		String tagId = Helpers.stringWithSha256(tagName);
		
		if(collectionId != null )
			tagId += collectionId;
		
		return tagId;
	}
	
	/**
	 * True when the collection has at least one row with deleted = 0. A null collection gives
	 * false without a query.
	 */
	public static boolean hasTags( final String collectionId )
	{
		if( collectionId == null )
			return false;
		
		Vector<Object> condition = new Vector<Object>()
		{{
			add(new Vector<Object>()
					{{
						add("collection_id");
						add("=");
						add(collectionId);
					}});
			add("AND");
			add(new Vector<Object>()
					{{
						add("deleted");
						add("=");
						add(0);
					}});
		
		}};
		return SQLDB.tags().exists(condition);
	}
	
	/**
	 * Returns the collection's non-deleted tags, sorted by name without regard to case. Each row
	 * has name, rowid and id, plus item_ids only when requestItemIds is true. A null collection
	 * gives an empty vector, not null.
	 */
	public static Vector<RCJSONObject> tagsGet(final String collectionId, boolean requestItemIds)
	{
		if( collectionId == null )
			return new Vector<RCJSONObject>();
		
		Vector<Object> condition = new Vector<Object>()
		{{
			add(new Vector<Object>()
					{{
						add("collection_id");
						add("=");
						add(collectionId);
					}});
			add("AND");
			add(new Vector<Object>()
					{{
						add("deleted");
						add("=");
						add(0);
					}});
		
		}};
		
		HashSet<String> requestedValues = null;
		if(requestItemIds == true)
			requestedValues = new HashSet<String>()
			{{
				add("name");
				add("rowid");
				add("id");
				add("item_ids");
			}};
		else
			requestedValues = new HashSet<String>()
			{{
				add("name");
				add("rowid");
				add("id");
			}};
		
		
		return SQLDB.tags().dictVals(condition, requestedValues, new Vector<Object>()
		{{
			add("name COLLATE NOCASE");
		}});
	}
	
	/**
	 * Reads the stored item_ids, merges documentid into them and upserts the whole row. Name and
	 * collection_id are written each time, so a row first created here is complete.
	 */
	public static void tagAddItem( String documentid, final String tagName, String collectionId )
	{
		final String tagId = tagId(tagName,collectionId);
		Vector<Object> condition = new Vector<Object>()
		{{
			add(new Vector<Object>()
					{{
						add("id");
						add("=");
						add(tagId);
					}});		
		}};
		
		RCJSONArray arr = SQLDB.tags().arrayVal("item_ids", condition );
		
		RCJSONArray arr2 = new RCJSONArray();
		arr2.put(documentid);
		
		arr = Helpers.mergeArrayItems(arr, arr2, null, null);
		
	
		RCJSONObject x = new RCJSONObject();
		x.putObject( "name", tagName );
		x.putObject( "item_ids", arr );
		x.putObject( "id", tagId );
		x.putObject( "collection_id", collectionId );
		
		SQLDB.tags().insertOrUpdate(x);
		
		// A tag whose row tagItemRemove deleted is valid again once written.
		PdfDocManager.defaultManager().validObjectStateForItemId(tagId);
	}
	
	/**
	 * Does nothing when the tag has no item_ids array. An array left empty invalidates the object
	 * state, then removes the row. Otherwise only item_ids is updated, and name and collection_id
	 * stay as stored.
	 */
	public static void tagItemRemove( String documentid, final String tagName, String collectionId )
	{
		final String tagId = tagId(tagName,collectionId);
		Vector<Object> condition = new Vector<Object>()
		{{
			add(new Vector<Object>()
					{{
						add("id");
						add("=");
						add(tagId);
					}});		
		}};
		
		RCJSONArray arr = SQLDB.tags().arrayVal("item_ids", condition );
		
		if( arr == null )
			return;
		
		arr.removeObject(documentid);
		
		if( arr.length() == 0 ){
			PdfDocManager.defaultManager().invalidObjectStateForItemId(tagId);
			SQLDB.tags().remove( tagId );
		}
		else
		{
			RCJSONObject x = new RCJSONObject();
			x.putObject( "item_ids", arr );
			SQLDB.tags().update( tagId, x );
		}
	}
	
	/**
	 * Writes the tag with an empty item_ids array. For a tag that already exists, that empty list
	 * is what insertOrUpdate receives.
	 */
	public static void tagAdd( final String tagName, String collectionId )
	{
		final String tagId = tagId(tagName,collectionId);
		
		RCJSONArray arr = new RCJSONArray();
		
	
		RCJSONObject x = new RCJSONObject();
		x.putObject( "name", tagName );
		x.putObject( "item_ids", arr );
		x.putObject( "id", tagId );
		x.putObject( "collection_id", collectionId );
		
		SQLDB.tags().insertOrUpdate(x);
		
		PdfDocManager.defaultManager().validObjectStateForItemId(tagId);
	}
	
	/**
	 * Deletes rows by collection_id alone, with no deleted filter, using a single flat condition
	 * triple.
	 */
	public static void tagsEmptyColl( final String collectionId )
	{
		Vector<Object> condition = new Vector<Object>()
		{{
			add("collection_id");
			add("=");
			add(collectionId);
		}};
		
		SQLDB.tags().delete(condition);
	}
	
	/**
	 * Unlike tagsForName, there is no user-id fallback: an empty collection gives false.
	 */
	public static boolean existsForName(String tagName, String collId )
	{
		if( tagName == null || tagName.length() == 0 || collId == null || collId.length() == 0 )
			return false;
		
		String tagId = ItemTagsObject.tagId(tagName,collId);
		
		return SQLDB.tags().exists( tagId, -1 );
	}
	
	/**
	 * mark, sync and unmark are empty, so tags do no work through these overrides.
	 */
	public void mark() {
		
	}
	
	public void sync(){
		
	}
	
	public void unmark() {
		
	}
}
