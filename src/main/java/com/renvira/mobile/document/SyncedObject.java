/*
 * Wraps one row of a SQLDBTable as an in-memory record. The record holds a flat column map
 * (_objectData) and a nested JSON document under that map's "json" key, and objectTable.jsonPath
 * redirects some keys to paths inside that document. The load methods query the table and pass the
 * row to parseLocalData, which fills the identity fields; the accessor and store methods then read
 * or write either the flat map or the nested document. The save methods push the identity fields
 * back into the map, write through insertOrUpdate, then resolve rowId. syncObject uses syncseq and
 * the deleted flag to pick a SyncTask create, destroy or diff-based update; _objectData is guarded
 * by _locker, the other fields are not.
 */
package com.renvira.mobile.document;

import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sqldb2.SQLDBTable;
import com.renvira.mobile.sync.SyncTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncedObject {
	/**
	 * Key list passed to Helpers.dictionaryDiff by diffWith; nothing in this class assigns it.
	 */
	public String[] syncKeys;
	public boolean isValid = false;	
	/**
	 * Server sequence number from the syncseq column; syncObject treats null or 0 as a record not
	 * yet created on the server.
	 */
	public Integer syncSeq = 0;
	public String objectId;
	/**
	 * When true, loadWithCondition adds the json column to the requested columns so the nested
	 * document arrives with the row.
	 */
	public boolean loadJsonColumn = true;
	public String collectionId;
	
	/**
	 * Table row id; null until a load or loadRowId resolves it, and jsonData passes it with
	 * objectId when fetching the document.
	 */
	public Integer rowId;

	public String dateModified;
	public String objectType;
	public SQLDBTable objectTable;
	/**
	 * Flat column map of the row, with the nested document under "json"; parseLocalData,
	 * setObjectData and reload replace it wholesale.
	 */
	private RCJSONObject _objectData = new RCJSONObject();
	/**
	 * Only whether this is above zero matters; see touched.
	 */
	private int touchVal = 0;
	private final Object _locker = new Object();

	
	public SyncedObject(SQLDBTable table, String typ)
	{
		objectTable = table;
		objectType = typ;
		touchVal = 0;
	}
	
	/**
	 * Adopts data itself as the record's map and copies the id, rowid, syncseq and collection_id
	 * columns into fields; always returns true.
	 */
	public boolean parseLocalData(RCJSONObject data)
	{
		synchronized(_locker)
		{
            rowId = data.getObjectInt("rowid");
            objectId = data.stringForKey("id");
            syncSeq = data.getObjectInt("syncseq");
            collectionId = data.stringForKey("collection_id");

            _objectData = data;
            isValid = true;
		}

        return true;
	}

	public Set<String> mainColumns() {
		return objectTable.plainColumns();
	}
	
	public Set<String> minimalColumns() {
		return objectTable.minimalColumns();
	}
	
	/**
	 * tab picks the deleted filter: 0 loads only live rows, 1 only deleted rows, any other value
	 * adds none. For example, row 42 with tab 1 queries rowid=42 and deleted=1 over the minimal
	 * column set.
	 */
	public boolean loadMinimalWithRowId(Integer rwId, int tab)
	{
		if(rwId!=null && objectTable!=null && objectType!=null)
		{
			HashMap<String, Object> condReg = new HashMap<String, Object>();
			condReg.put("rowid", rwId);
			
			if( tab == 0 )
				condReg.put("deleted", 0);
			else if( tab == 1 )
				condReg.put("deleted", 1);
			
			return loadWithCondition(condReg, minimalColumns());
		}
		return false;
	}
	
	/**
	 * Returns false without querying when the row id, table or type is missing.
	 */
	public boolean loadWithRowId(Integer rwId, int tab)
	{
		if(rwId!=null && objectTable!=null && objectType!=null)
			return fetchDataWithRowId(rwId, tab);
		return false;
	}
	
	
	/**
	 * A null or -1 tab uses the one-argument lookup; any other value is passed to the table. A
	 * null or empty result leaves the current state untouched and returns false.
	 */
	boolean fetchDataWithRowId(Integer rwId, Integer tab)
	{
		RCJSONObject data = null;

		if(tab==null || tab==-1)
			data = objectTable.dictValForRowId(rwId);
		else
			data = objectTable.dictValForRowId(rwId, tab);

		if(data!=null && data.length()!=0)
		{
			rowId = data.getObjectInt("rowid");
			parseLocalData(data);
			isValid = true;
			return true;
		}

		return false;
	}
	
	/**
	 * Same flow as fetchDataWithRowId, keyed by the string id instead of the row id.
	 */
	boolean fetchDataWithId(String cid, Integer tab)
	{
		RCJSONObject data = null;
		if(tab==null || tab==-1)
			data = objectTable.dictValForId(cid);  
		else
			data = objectTable.dictValForId(cid, tab);

		if(data!=null && data.length()!=0)
		{
			if(data!=null && data.length()!=0)
			{
				rowId = data.getObjectInt("rowid");
                parseLocalData(data);
                isValid = true;
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Always requests id and rowid as well, so parseLocalData can fill objectId and rowId. When
	 * loadJsonColumn is set, json is added to the caller's own set. columns must not be null,
	 * since contains is called on it.
	 */
	public boolean loadWithCondition(HashMap<String, Object> condReg, Set<String> columns) {
		
		if(loadJsonColumn && columns!=null)
			columns.add("json");
		
		Set<String> loadColumns = new HashSet<String>();
		if(!columns.contains("id"))
			loadColumns.add("id");
		
		if(!columns.contains("rowid"))
			loadColumns.add("rowid");
		
		loadColumns.addAll(columns);
		
		RCJSONObject data = objectTable.dictVal(condReg, loadColumns);
		if(data!=null && data.length()!=0)
		{
			rowId = data.getObjectInt("rowid");
            parseLocalData(data);
            isValid = true;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Entry point by string id; tab has the same meaning as in fetchDataWithId.
	 */
	boolean load(String cid, int tab)
	{
		if(cid!=null && objectTable!=null && objectType!=null)
			return fetchDataWithId(cid, tab);
		return false;
	}

	/**
	 * Drops the loaded map, then re-reads by objectId with tab -1, which applies no deleted
	 * filter; if no row is found, the fresh map stays in place.
	 */
	public void reload() {
		synchronized(_locker)
		{
			_objectData = new RCJSONObject();
		}
		
		load(objectId, -1);
	}
	
	/**
	 * Records data as the server copy for this id and type; syncAddUpdate reads it back through
	 * storedSync to diff against.
	 */
	public void storeSync(RCJSONObject data)
	{
		if(objectId!=null && objectTable!=null && objectType!=null)
			SQLDB.sync().mark(objectId, objectType, data);
	}
	
	/**
	 * Sets tosync to 0, routed through jsonPath like any key, and records obj as the server copy
	 * only when store is set; the result is always true.
	 */
	public boolean parseSyncData(RCJSONObject obj, boolean store, AtomicBoolean flag)
	{
		storeObjectValue(0, "tosync");
        isValid = true;

        if(store)
            storeSync(obj);
		
		return true;
	}
	
	/**
	 * Diffs obj against the current nested document over syncKeys; jsonData may query the table if
	 * the document is not loaded yet.
	 */
	public RCJSONObject diffWith(RCJSONObject obj)
	{
		return Helpers.dictionaryDiff(obj, jsonData(), syncKeys);
	}

    /**
     * Needs the three identity fields and a non-empty map. Unlike isValid, which only records that
     * some load succeeded, this reflects the current map.
     */
    public boolean valid(){

        if(objectId == null || objectTable==null || objectType==null)
            return false;

        synchronized(_locker)
        {
            return (_objectData!=null && _objectData.length()!=0);
        }

    }

	/**
	 * Server copy stored for this id and type, as written by storeSync.
	 */
	public RCJSONObject storedSync()
	{
		return SQLDB.sync().data(objectId, objectType);
	}

	public void setObjectData(RCJSONObject obj)
	{
		synchronized(_locker)
		{
			_objectData = obj;
		}
	}

    /**
     * Writes the identity fields into the map before each save, so direct changes to objectId,
     * syncSeq or collectionId reach the table. A null syncSeq leaves any existing syncseq entry
     * unchanged.
     */
    public void storeObjects(){

        synchronized(_locker)
        {
            if(_objectData == null)
                _objectData = new RCJSONObject();

            _objectData.setObjectAtPath(objectId, "id");

            if(syncSeq != null)
                _objectData.setObjectAtPath(syncSeq, "syncseq");

            _objectData.setObjectAtPath(collectionId, "collection_id");
        }

    }
	
	
	/**
	 * Detaches the nested document before insertOrUpdate, so the table gets the map without its
	 * json entry, then puts it back; all of this runs under _locker. Returns insertOrUpdate's
	 * result, or 0 when objectId is null. A positive result calls loadRowId, which queries only
	 * while rowId is still null.
	 */
	public int save()
	{
		if(objectId==null)
			return 0;

        storeObjects();
		
		RCJSONObject data = null;

		synchronized(_locker)
		{			
			if(_objectData == null)
				_objectData = new RCJSONObject();
			
			if(!_objectData.has("id"))
				_objectData.setObjectAtPath(objectId, "id");
			
			if(_objectData.has("json"))
				data = _objectData.jsonObjectFor("json");
			
			if(data!=null)
				_objectData.remove("json");
			
			int res = objectTable.insertOrUpdate(_objectData);
			
			if(data!=null)
				_objectData.putObject("json", data);

			if(res > 0)
				loadRowId();

            return res;
		}
	}
	
	/**
	 * Unlike save, writes the map with its json entry included. A non-null jsonDat is first stored
	 * under json through storeObjectValue. A null argument uses the current document, which
	 * jsonData loads into the map if needed. Returns 0 without writing when objectId is null.
	 */
	public int saveWithJson(RCJSONObject jsonDat)
	{
		int store = 0;
		if(objectId==null)
			return 0;

        storeObjects();
		
		RCJSONObject data = jsonDat;
		
		if(data == null)
		{
			data = jsonData();
		}
		else
		{
			store = 1;
		}
		
		if(data==null)
			return 0;
		
		if(store!=0)
			storeObjectValue(data, "json");

		
		synchronized(_locker)
		{
			if(!_objectData.has("id"))
				_objectData.setObjectAtPath(objectId, "id");

            int res = objectTable.insertOrUpdate(_objectData);
			
			if(res > 0)
				loadRowId();
		
            return res;
		}
	}
	
	/**
	 * Returns the map's nested document when it is valid. Otherwise it fetches the document from
	 * the table by objectId and rowId, or falls back to a new empty object, and stores it under
	 * json so later calls find it. The table fetch runs outside _locker.
	 */
	public RCJSONObject jsonData()
	{

		synchronized (_locker)
        {
            RCJSONObject data = _objectData.jsonObjectFor("json");

            if(data.valid())
                return data;
        }

        RCJSONObject data = objectTable.jsonVal(objectId, rowId);

        if(data!=null)
        {
            storeObjectValue(data, "json");
        }
        else
        {
            data = new RCJSONObject();
            storeObjectValue(data, "json");
        }

        return data;
	}
	
	/**
	 * Each key of obj goes through storeObjectValue, so keys with a jsonPath land in the nested
	 * document, and the record is then saved with its json; a null obj does nothing.
	 */
	public void updateData(RCJSONObject obj)
	{
		if(obj==null)
			return;
		
		Iterator<String> iterator = obj.keys();
		while(iterator.hasNext()) {
			String hKey = iterator.next();        		
			Object objectValue = obj.getObject(hKey);
			
			storeObjectValue(objectValue, hKey);
		}
		
		saveWithJson(null);
	}
	
	/**
	 * True only for a positive syncseq; zero, negative or missing values give false.
	 */
	public boolean syncedItem()
	{
		Integer val = getObjectValueInt("syncseq");
		if(val == null)
			return false;
		
		if(val > 0)
			return true;
		
		return false;
	}
	
	public void addData(Object val, String key)
	{
		storeObjectValue(val, key);
	}
	
	/**
	 * touched reports true after any number of touch calls, until a single touchReset clears the
	 * count.
	 */
	public void touch()
	{
		touchVal++;
	}
	
	public boolean touched()
	{
		if(touchVal > 0)
			return true;
		
		return false;
	}
	
	public void touchReset()
	{
		touchVal = 0;
	}
	
	/**
	 * Deletes the row by objectId, unlike markDeleted, which keeps the row with deleted=1 so
	 * syncObject can send a destroy.
	 */
	public void remove()
	{
        objectTable.remove(objectId);
	}

	/**
	 * Sets the deleted flag and writes the row through save, whose insertOrUpdate gets the map
	 * without its json entry.
	 */
	public void markDeleted()
	{
		storeObjectValue(1, "deleted");
		save();
	}
	
	public boolean deleted()
	{
		Integer val = getObjectValueInt("deleted");
		if(val != null && val > 0)
			return true;
			
		return false;
	}
	
	/**
	 * For keys with a jsonPath, a JSON null returns an empty string and non-string values return
	 * toString(); the flat map is used only when the path holds nothing. Unmapped keys read the
	 * flat map. Example: a stored number 5 returns "5", where getObjectValue would fall back to
	 * the flat map.
	 */
	public String getObjectValueAsStr(String key)
	{
		if(key == null || key.length() == 0)
			return null;
		
		String objKey = objectTable.jsonPath(key);


		RCJSONObject json = jsonData();
		if(objKey!=null && json!=null)
		{
			Object val = json.objectAtPath(objKey);
			if(val!=null && val.equals(RCJSONObject.NULL))
				return "";
			
			if(val!=null && val instanceof String)
				return (String)val;
			
			if(val != null)
				return val.toString();
			
			if(_objectData!=null)
				return _objectData.stringForKey(key);
		}
		else
		{
			synchronized(_locker)
			{
				if(_objectData!=null)
					return _objectData.stringForKey(key);
			}
		}
		
		return null;
	}
	
	/**
	 * Keeps the first maxLength characters, so "abcdef" with 3 gives "abc"; a negative maxLength
	 * with a non-null value throws from substring.
	 */
	public String getObjectValue(String key, int maxLength)
	{
		String value = getObjectValue(key);
		if (value!=null && value.length()>maxLength) {
			value = value.substring(0, maxLength);
		}
		return value;
	}
	
	/**
	 * Only a String found at the key's jsonPath is returned from the nested document; any other
	 * type, or a missing path, falls through to the flat-map entry for the same key.
	 */
	public String getObjectValue(String key)
	{
		if(key == null || key.length() == 0)
			return null;
		
		String objKey = objectTable.jsonPath(key);

		RCJSONObject json = jsonData();
		if(objKey!=null && json!=null)
		{
			Object val = json.objectAtPath(objKey);
			if(val!=null && val instanceof String)
				return (String)val;
		}
		
		synchronized(_locker)
		{
			if(_objectData!=null)
				return _objectData.stringForKey(key);
		}
		
		return null;
	}
	
	/**
	 * Checks the flat map first, accepting an object or a string parsed as JSON, even for keys
	 * that have a jsonPath; only then does it check the nested document. Returns null when neither
	 * holds an object.
	 */
	public RCJSONObject getObjectDict(String key)
	{
		if(key == null || key.length() == 0)
			return null;
		
		synchronized(_locker)
		{
			if(_objectData == null)
				_objectData = new RCJSONObject();
			
			Object obj = _objectData.objectForKey(key);
			if(obj instanceof JSONObject)
				return RCJSONObject.create((JSONObject)obj);
            else if(obj instanceof RCJSONObject)
                return (RCJSONObject)obj;
            else if(obj instanceof String)
                return RCJSONObject.create((String)obj);
		}
		
		String objKey = objectTable.jsonPath(key);

		if(objKey!=null)
		{
			Object obj = jsonData().objectAtPath(objKey);
            if(obj instanceof RCJSONObject)
                return (RCJSONObject)obj;
            else if(obj instanceof JSONObject)
                return RCJSONObject.create((JSONObject)obj);
            else if(obj instanceof String)
                return RCJSONObject.create((String)obj);
		}
		return null;
	}
	
	/**
	 * Same order as getObjectDict. The flat map accepts an RCJSONArray or a string, while the
	 * nested document also accepts a plain JSONArray; returns null otherwise.
	 */
	public RCJSONArray getObjectValueArray(String key)
	{
		if(key == null || key.length() == 0)
			return null;

		synchronized(_locker)
		{
			if(_objectData == null)
				_objectData = new RCJSONObject();
			
			Object obj = _objectData.objectForKey(key);
			if(obj instanceof RCJSONArray)
				return (RCJSONArray)obj;
            else if(obj instanceof String)
                return RCJSONArray.create((String)obj);
		}
		
		String intKey = objectTable.jsonPath(key);

		RCJSONObject json = jsonData();
		if(intKey!=null && json!=null)
		{
			Object obj = json.objectAtPath(intKey);
			if(obj instanceof RCJSONArray)
				return (RCJSONArray)obj;
            else if(obj instanceof JSONArray)
                return RCJSONArray.create((JSONArray)obj);
            else if(obj instanceof String)
                return RCJSONArray.create((String)obj);
		}
	
		return null;
    }
	
	/**
	 * For mapped keys, Integer 1 is true and other integers are false. Strings use
	 * Boolean.valueOf, so only "true" in any case is true. A missing value gives false, and any
	 * other type reaches the final false. Unmapped keys return the map's booleanForKey result as
	 * is.
	 */
	public Boolean getObjectValueBool(String key)
	{
		String objKey = objectTable.jsonPath(key);
		
        if(objKey!=null)
        {
            Object obj = jsonData().objectAtPath(objKey);
            if(obj!=null)
            {
                if(obj instanceof Integer)
                    return (Integer)obj==1;
                else if(obj instanceof Boolean)
                    return ((Boolean)obj).booleanValue();
                else if(obj instanceof String)
                    return Boolean.valueOf((String)obj);
            }
            else
                return false;
        }
        else
        {
            synchronized(_locker)
            {
                if(_objectData!=null)
                    return _objectData.booleanForKey(key);
            }
        }

        return false;
	}
	
	/**
	 * For mapped keys, an Integer is returned as is and Boolean true becomes 1; "12" parses to 12,
	 * and a non-numeric string throws NumberFormatException. Missing values, false and other types
	 * give 0. Unmapped keys return the map's numberForKey result as is.
	 */
	public Integer getObjectValueInt(String key)
	{
		Integer result = 0;
		
		String objKey = objectTable.jsonPath(key);
		
		if(objKey!=null)
		{
			Object obj = jsonData().objectAtPath(objKey);
			
			if(obj!=null)
			{
				if(obj instanceof Integer)
				{
					result = (Integer)obj;
					return result;
				}
				else if(obj instanceof Boolean)
				{
					if(((Boolean)obj).booleanValue()==true)
					{
						result = 1;
						return result;
					}
				}
				else if(obj instanceof String)
				{
					result = Integer.parseInt((String)obj);
					return result;
				}
			}
			else
				return result;
		}
		else
		{
			synchronized(_locker)
			{
				if(_objectData!=null)
					return _objectData.numberForKey(key);
			}					
		}
		
		return result;		
	}
	
	/**
	 * Queries the table only while rowId is null and objectId is set, caching the answer in rowId;
	 * returns -1 when no row id is found.
	 */
	public int loadRowId()
	{
		if(rowId!=null)
			return rowId;
		
		if(objectId!=null)
			rowId = objectTable.rowId(objectId);
	
		if(rowId==null)
			return -1;
		
		return rowId;
	}
	
	/**
	 * Counterpart of loadRowId for the string id; returns null when neither id is known.
	 */
	public String loadObjectId()
	{
		if(objectId!=null)
			return objectId;
		
		if(rowId!=null)
			objectId = objectTable.objectId(rowId);
		
		return objectId;
	}
	
	/**
	 * Returns -1 for null arguments or for a negative result from intVal.
	 */
	public static Integer loadRowId(String localId, SQLDBTable table)
    {
        if(localId!=null && table!=null)
        {
            HashMap<String, Object> condReg = new HashMap<String, Object>();
            condReg.put("id", localId);

            Integer res = table.intVal("rowid", condReg);

            if(res >= 0)
                return res;
        }

        return -1;
    }
	
	/**
	 * Returns an empty string rather than null when no row matches.
	 */
	public static String loadObjectId(Integer rwId, SQLDBTable table)
    {
        if(rwId != null && table != null)
        {
            HashMap<String, Object> condReg = new HashMap<String, Object>();
            condReg.put("rowid", rwId);

            String res = table.stringVal("id", condReg);

            if(res!=null)
                return res;
        }
        return "";
    }	


	/**
	 * Builds "collId:itemId", so "c7" and "42" give "c7:42". An itemId that already contains a
	 * colon is returned unchanged; a missing collection id or a null itemId gives an empty string.
	 */
	public static String localId(String itemId, String collId)
	{
		if(collId==null || collId.length()==0 || itemId==null)
		{
            return "";
		}
		
		if(itemId.indexOf(':') >= 0)
			return itemId;
	
		String component = String.format(Locale.ENGLISH, "%s:%s", collId, itemId);
        return component;
	}

	/**
	 * Instance method, unlike its siblings; maps each entry through collId and keeps order and
	 * size.
	 */
	public Vector<String> collIds(Vector<String> list)
	{
        Vector<String> resList = new Vector<String>();
		
		for (String string : list) {
			resList.add(collId(string));
		}
		
		return resList;
	}

	
	/**
	 * Strips the collection prefix from each entry through remoteId and returns the new
	 * RCJSONArray.
	 */
	protected static Object remoteIds(RCJSONArray list)
	{
		RCJSONArray resList = new RCJSONArray();
		
		for (int i = 0; i < list.length(); i++) {
			String object = list.stringAt(i);
			resList.put(remoteId(object));
		}
		
		return resList;
	}
	
	public static Vector<String> remoteIds(Vector<String> list)
	{
        Vector<String> resList = new Vector<String>();
		
		for (String string : list) {
			resList.add(remoteId(string));
		}
		
		return resList;
	}
	
	/**
	 * Qualifies each entry with collId through localId; an entry becomes empty when collId is
	 * empty.
	 */
	public static Vector<String> localIds(Vector<String> list, String collId)
	{
        Vector<String> resList = new Vector<String>();
		
		for (String string : list) {
			resList.add(localId(string, collId));
		}
		
		return resList;
	}
	
	public static RCJSONArray localIds(RCJSONArray list, String collId)
	{
		RCJSONArray resList = new RCJSONArray();
		
		for (int i = 0; i < list.length(); i++) {
			String string = list.stringAt(i);
			resList.put(localId(string, collId));
		}
		
		return resList;
	}

	/**
	 * Returns the second colon-separated component when a colon appears after index 0, so "c7:42"
	 * gives "42". An id with no colon or a leading colon is returned unchanged, and a null itemId
	 * throws.
	 */
	public static String remoteId(String itemId)
	{
		if(itemId.indexOf(':') > 0)
		{
			itemId = Helpers.components(itemId, ":").get(1);
		}
		
		return itemId;
	}
	
	/**
	 * First component of a qualified id, so "c7:42" gives "c7"; ids without a colon after index 0
	 * are returned as is.
	 */
	public static String collId(String itemId)
	{
		if(itemId.indexOf(':') > 0)
		{
			itemId = Helpers.components(itemId, ":").get(0);
		}
		
		return itemId;
	}
	
	/**
	 * Rewrites the id in place to its unqualified form, so "c7:42" becomes "42".
	 */
	public static void modifyId(RCJSONObject data)
	{
		String itemId = data.stringForKey("id");
		if(itemId!=null)
        {
			data.setObjectForKey(remoteId(itemId), "id");
        }
	}	
	
	/**
	 * Returns an empty string when id is missing or contains the text "null" anywhere, as "null"
	 * or "nullable" do. Otherwise it qualifies id with collection_id, so a missing collection id
	 * also yields an empty string.
	 */
	public static String buildId(RCJSONObject data)
	{
		String cid = data.stringForKey("id");
		
		if(cid==null || cid.indexOf("null") >= 0)
			return "";
		
		String collId = data.stringForKey("collection_id");
		cid = localId(cid, collId);
		return cid;
	}

	/**
	 * A null map is replaced by an empty one and the call ends. Unmapped keys are removed from the
	 * flat map without saving. Mapped keys are removed from the nested document, which is then
	 * written at once through saveWithJson.
	 */
	public void removeObjectValueForKey(String key)
    {
		synchronized(_locker)
		{
			if(_objectData == null)
			{
				_objectData = new RCJSONObject();
				return;
			}
		}
		
		String intKey = objectTable.jsonPath(key);
		
		if(intKey==null || intKey.length()==0)
		{
			synchronized(_locker)
			{
				_objectData.removeObjectForKey(key);
			}
		}
		else
        {
            RCJSONObject jsonData = jsonData();
            jsonData.removeObjectAtPath(intKey);
            saveWithJson(jsonData);
        }
	}

	// PLEASE DON"T USE COLLECTION_ID AS STORE KEY!!!!
	public void storeObjectValue(Object value, String key)
	{
		// Keys with a jsonPath are written into the object jsonData returns, outside _locker and
		// without storing it again; other keys go into the flat map. Nothing is saved here.
		synchronized(_locker)
		{
			if(_objectData == null)
				_objectData = new RCJSONObject();
		}
		
		String intKey = objectTable.jsonPath(key);
		
		if(intKey==null || intKey.length()==0)
		{
			synchronized(_locker)
			{
                _objectData.setObjectForKey(value, key);
			}
		} 
		else 
		{
            RCJSONObject data = jsonData();
            data.setObjectAtPath(value, intKey);
		}
	}
	
	/**
	 * Skips keys whose value is null, so a null in source never clears an existing value; other
	 * keys are routed like storeObjectValue.
	 */
	public void copyObjectValues(RCJSONObject source)
	{
		Iterator<String> iterator = source.keys();
		while(iterator.hasNext())
		{
			String key = iterator.next();        		
			
			Object objectVal = source.objectForKey(key);
			if(objectVal == null)
				continue;
			
			storeObjectValue(objectVal, key);
		}
	}
	
	/**
	 * Merges obj straight into the flat map with no jsonPath routing, unlike copyObjectValues.
	 */
	public void storeObjectData(RCJSONObject obj)
	{
		synchronized(_locker)
		{
			if(_objectData == null)
				_objectData = new RCJSONObject();
			
			_objectData.addEntriesFromDictionary(obj);
		}
	}

    /**
     * Returns the map object itself, so callers share it, and any use made through it is outside
     * _locker.
     */
    public RCJSONObject getObjectData()
	{
        synchronized(_locker)
        {
            if(_objectData==null)
                _objectData = new RCJSONObject();

            return _objectData;
        }
	}

	/**
	 * A null or zero syncSeq picks a create call. Item, list and smartlist share bulkCreate, while
	 * annot and file cast this to their subclasses, so those records must be built as those
	 * classes. Otherwise deleted=1 picks a destroy, which file lacks, and any other value goes to
	 * syncAddUpdate. Unknown types return false.
	 */
	public boolean syncObject()
    {
        if(syncSeq==null || syncSeq.intValue()==0)
        {
            if(objectType.equals("item") || objectType.equals("list") || objectType.equals("smartlist"))
            {
                return SyncTask.bulkCreate(this, true, false);
            }
            else if(objectType.equals("annot"))
            {
                return SyncTask.bulkAddAnnot((ItemAnnotationObject)this);
            }
            else if(objectType.equals("file"))
            {
                // An optional _custom dictionary supplies the merge and resolve flags; a missing
                // dictionary or flag counts as false.
                RCJSONObject custom = getObjectDict("_custom");
                if(custom==null)
                    return SyncTask.bulkAddFile((ItemFileObject)this, false, false);
                Boolean merge = custom.booleanForKey("merge");
                Boolean resolve = custom.booleanForKey("resolve");
                return SyncTask.bulkAddFile((ItemFileObject)this, merge!=null ? merge:false, resolve!=null ? resolve:false);
            }
            return false;
        }
        
        Integer deleted = getObjectValueInt("deleted");
        if(deleted!=null && deleted==1)
        {
            if(objectType.equals("item") || objectType.equals("list") || objectType.equals("smartlist"))
                return SyncTask.bulkDestroy(this);
            else if(objectType.equals("annot"))
                return SyncTask.bulkRemoveAnnot((ItemAnnotationObject) this);
        }
        else
            return syncAddUpdate();

        return false;
    }
	
	/**
	 * Needs a valid stored server copy with a valid json document, and sends only the diff.
	 * Returns false when nothing differs, and for types other than item, list, smartlist and
	 * annot.
	 */
	public boolean syncAddUpdate()
    {
        RCJSONObject serverObj = storedSync();
        if(serverObj == null || !serverObj.valid())
           return false;

        RCJSONObject obj = serverObj.jsonObjectFor("json");
        if(!obj.valid())
        {
            return false;
        }

        RCJSONObject diff = diffWith(obj);
        if(diff!=null && diff.length()!=0)
        {
            if(objectType.equals("item") || objectType.equals("list") || objectType.equals("smartlist"))
                return SyncTask.bulkUpdate(this, diff);
            else if(objectType.equals("annot"))
                return  SyncTask.bulkUpdateAnnot((ItemAnnotationObject) this, diff);
        }

        return false;
    }


}
