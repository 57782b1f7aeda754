/*
 * Keeps named lists of item ids that sync and can nest through parent_id inside a collection. The
 * lists are stored in the lists table. Server records enter through importList and parseSyncData,
 * which turn remote ids into local ones before saving. Local rows are rebuilt through
 * parseLocalData. The static helpers query the table by collection, parent or item, load single
 * lists with listForId to change their item_ids, and queue each change with SyncTask when asked.
 * In most collection queries an empty or "." collection id falls back to the user id from
 * Settings, and the per-list collapsed flag lives in per-user settings rather than in the row.
 */
package com.renvira.mobile.document;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sync.SyncTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CollectionListObject extends SyncedObject {
    /**
     * The values the constructor installs as syncKeys: membership, title and nesting.
     */
    private static final String[] _syncKeys = {
            "item_ids",
            "name",
            "parent_id"
    };

    /**
     * Per-list collapsed flag; filled from user settings in parseLocalData and written as the
     * collapsed value by storeObjects, not read from the row itself.
     */
    public Integer collapsed;

    public CollectionListObject() {
        // Binds the object to the lists table under the type name "list", the same name wipeList
        // uses when unmarking sync records.
        super(SQLDB.lists(), "list");
        // Filled only when still null, so keys already set are kept.
        if (syncKeys == null) {
            syncKeys = _syncKeys;
        }
    }

    @Override
    public boolean parseLocalData(RCJSONObject row) {
        boolean result = super.parseLocalData(row);
        if (result) {
            // item_ids is dropped from the caller's row only after the superclass has parsed it,
            // so the row passed in is changed and a caller reusing it won't find item_ids there.
            row.remove("item_ids");
            // The collapsed state comes from per-user settings keyed by this list's id, with 1 as
            // the fallback when none is stored.
            collapsed = Settings.Companion.getUserInt("collapsed", 1, objectId, false);
        }
        return result;
    }

    @Override
    public void storeObjects() {
        super.storeObjects();
        // Runs after the superclass so collapsed is added on top of the base values.
        storeObjectValue(collapsed, "collapsed");
    }

    /**
     * Turns one server record into this object and, when store is true, into the database. The row
     * data gets the id from buildId, seq (0 when absent) and collection_id (the user id when
     * absent). The record itself is kept as the json value, with item_ids and parent_id turned
     * into local ids through localIds and localId. Returns false only when buildId yields no id,
     * before anything is changed; otherwise true, whatever the superclass or the saves do.
     */
    @Override
    public boolean parseSyncData(RCJSONObject json, boolean store, AtomicBoolean db_ok) {
        RCJSONObject obj = new RCJSONObject();

        String objId = buildId(json);
        if (objId == null) {
            return false;
        }

        obj.setObjectForKey(objId, "id");
        // rowId is cleared so no row number from an earlier load stays on this object once
        // objectId points at the new id.
        objectId = objId;
        rowId = null;

        Integer seq = json.numberForKey("seq");
        if (seq == null) {
            seq = 0;
        }

        obj.setObjectForKey(seq, "seq");

        String collectionId = json.stringForKey("collection_id");
        if (collectionId == null) {
            collectionId = Settings.Companion.getUserId();
        }

        this.collectionId = collectionId;
        obj.setObjectForKey(collectionId, "collection_id");

        syncSeq = seq;
        setObjectData(obj);

        // itemObj starts from the record and receives the local ids; super.parseSyncData below
        // still receives json itself.
        RCJSONObject itemObj = RCJSONObject.create(json);
        RCJSONArray is = json.arrayForKey("item_ids");
        // A missing item_ids becomes an empty array, so the stored json always holds an item_ids
        // array.
        if (is == null) {
            is = new RCJSONArray();
        }
        is = localIds(is, collectionId);
        itemObj.setObjectForKey(is, "item_ids");
        itemObj.setObjectForKey(objId, "id");

        String parent_id = json.stringForKey("parent_id");
        // An empty parent_id is left unset, which objectsInCollection treats like NULL, as a
        // top-level list.
        if (parent_id != null && parent_id.length() > 0) {
            String parent_obj_id = localId(parent_id, collectionId);
            itemObj.setObjectForKey(parent_obj_id, "parent_id");
        }

        // Stored before the superclass call, which gets the raw json and the same db_ok flag.
        storeObjectValue(itemObj, "json");

        super.parseSyncData(json, store, db_ok);

        if (store) {
            // storeSync and then saveWithJson both receive the converted itemObj, not the server
            // record.
            storeSync(itemObj);
            saveWithJson(itemObj);
        }
        return true;
    }

    /**
     * Returns a loaded list, or null when load finds no match for objId with the deleted value
     * passed through; callers in this class pass 0 or -1.
     */
    static public CollectionListObject listForId(final String objId, int deleted) {
        CollectionListObject list = new CollectionListObject();

        if (list.load(objId, deleted)) {
            return list;
        }

        return null;
    }

    /**
     * Removes each stored id that equals any requested id and writes the result back through
     * jsonData and saveWithJson. Returns false for a null or empty request. Otherwise it returns
     * true exactly when the stored array was non-empty, and then the array is rewritten even if no
     * id matched.
     */
    public boolean removeItems(final RCJSONArray itemIds) {
        if (itemIds == null || itemIds.length() == 0) {
            return false;
        }

        RCJSONArray i_ids = getObjectValueArray("item_ids");
        if (i_ids.length() > 0) {
            RCJSONArray new_is = new RCJSONArray();
            for (int j = 0; j < i_ids.length(); j++) {
                String itemId2 = i_ids.stringAt(j);
                boolean removed = false;
                for (int i = 0; i < itemIds.length(); i++) {
                    String itemId = itemIds.stringAt(i);
                    if (itemId2.equals(itemId)) {
                        removed = true;
                    }
                }
                // Rebuilds the array by copying every stored id that matches no requested id
                // and isn't the literal "(null)". With one requested id,
                // ["a","b","(null)"] minus "a" becomes ["b"].
                if (!removed && !itemId2.equals("(null)")) {
                    new_is.put(itemId2);
                }
            }

            RCJSONObject j = jsonData();
            // Writing by path into the full json keeps the other stored fields as they were.
            j.setObjectAtPath(new_is, "$.item_ids");
            saveWithJson(j);
        }

        if (i_ids.length() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Merges the requested ids into the stored item_ids and saves only when the result differs.
     * Returns false for a null or empty request or when the merge changes nothing, and true after
     * a save; listAddItemToList uses that result to decide whether to sync.
     */
    public boolean addItems(final RCJSONArray itemIds) {
        if (itemIds == null || itemIds.length() == 0) {
            return false;
        }

        RCJSONArray i_ids = getObjectValueArray("item_ids");
        // The merge works on mergeItems while i_ids is kept as the before value for the comparison
        // below.
        RCJSONArray mergeItems = RCJSONArray.create(i_ids);
        RCJSONArray result_ids = Helpers.mergeArrayItems(mergeItems, itemIds, null, null);
        if (i_ids.equals(result_ids)) {
            return false;
        }

        RCJSONObject j = jsonData();
        j.setObjectAtPath(result_ids, "$.item_ids");
        saveWithJson(j);
        return true;
    }

    /**
     * Applies one server list record. A missing list is created unless the record is marked
     * deleted; an existing one is removed when deleted and re-parsed otherwise. Any non-zero
     * deleted counts, e.g. 2 as well as 1. Returns true on every path.
     */
    static public boolean importList(RCJSONObject obj, String collectionId) {
        Integer deleted = obj.numberForKey("deleted");
        boolean del = (deleted != null && obj.numberForKey("deleted").intValue() != 0);

        String objId = buildId(obj);
        CollectionListObject list = listForId(objId, -1);

        if (list == null) {
            if (!del) { /* doesn't exist, create it. */
                list = new CollectionListObject();
                list.parseSyncData(obj, true, null);
                // When syncedItem() reports false after parsing, the new list is queued with
                // bulkCreate.
                if (!list.syncedItem()) {
                    SyncTask.bulkCreate(list, null, null);
                }
            }
            return true;
        }

        if (del) {
            list.remove();
            // Removal and update also mark the id invalid or valid in PdfDocManager's object
            // state.
            PdfDocManager.defaultManager().invalidObjectStateForItemId(objId);
        } else {
            PdfDocManager.defaultManager().validObjectStateForItemId(objId);
            list.parseSyncData(obj, true, null);
        }

        return true;
    }

    /**
     * Returns raw rows, not objects, for one collection, sorted by name without regard to case.
     * The nested vectors read as collection_id = id AND deleted = 0, plus AND (parent_id IS NULL
     * OR parent_id = '') when onlyFirstLevel is set, so both NULL and empty parents count as top
     * level. item_ids is read only when includeItemIds is true.
     */
    static public Vector<RCJSONObject> objectsInCollection(
            String collectionId,
            boolean includeItemIds,
            boolean onlyFirstLevel
    ) {
        // An empty id or "." means the user's own collection; if Settings has no user id either,
        // an empty vector comes back without a query.
        if (collectionId == null || collectionId.length() == 0 || collectionId.equals(".")) {
            collectionId = Settings.Companion.getUserId();
        }

        if (collectionId == null || collectionId.length() == 0) {
            return new Vector<>();
        }

        String collIdVal = collectionId;
        Vector<Object> condition = new Vector<Object>() {{
            add(new Vector<Object>() {{ add("collection_id"); add("="); add(collIdVal); }});
            add("AND");
            add(new Vector<Object>() {{ add("deleted"); add("="); add(0); }});
        }};

        if (onlyFirstLevel) {
            condition.add("AND");
            Vector<Object> pc = new Vector<Object>();
            pc.add(new Vector<Object>() {{ add("parent_id IS NULL"); }});
            pc.add("OR");
            pc.add(new Vector<Object>() {{ add("parent_id = ''"); }});
            condition.add(pc);
        }

        Set<String> columns;
        if (includeItemIds) {
            columns = new HashSet<String>() {{
                add("rowid"); add("id"); add("collapsed"); add("name"); add("parent_id"); add("item_ids");
            }};
        } else {
            columns = new HashSet<String>() {{
                add("rowid"); add("id"); add("collapsed"); add("name"); add("parent_id");
            }};
        }

        return SQLDB.lists().dictVals(condition, columns, new Vector<Object>() {{
            add("name COLLATE NOCASE");
        }});
    }

    /**
     * Uses the same filter as objectsInCollection without the top-level option, but turns each row
     * into a CollectionListObject through parseLocalData, keeping the name order of the query.
     * all_data adds the json column.
     */
    static public Vector<SyncedObject> listsInCollection(
            String collectionId,
            boolean includeItemIds,
            boolean all_data
    ) {
        if (collectionId == null || collectionId.length() == 0 || collectionId.equals(".")) {
            collectionId = Settings.Companion.getUserId();
        }

        if (collectionId == null || collectionId.length() == 0) {
            return new Vector<>();
        }

        String collIdVal = collectionId;
        HashMap<String, Object> condition = new HashMap<String, Object>() {{
            put("collection_id", collIdVal);
            put("deleted", 0);
        }};

        Set<String> columns;
        if (includeItemIds) {
            columns = new HashSet<String>() {{
                add("rowid"); add("id"); add("collapsed"); add("name"); add("parent_id");
                add("item_ids"); add("collection_id");
            }};
        } else {
            columns = new HashSet<String>() {{
                add("rowid"); add("id"); add("collapsed"); add("name"); add("parent_id"); add("collection_id");
            }};
        }
        if (all_data) {
            columns.add("json");
        }

        Vector<RCJSONObject> lists = SQLDB.lists().dictVals(condition, columns, new Vector<Object>() {{
            add("name COLLATE NOCASE");
        }});

        Vector<SyncedObject> ret = new Vector<>();
        for (RCJSONObject json : lists) {
            CollectionListObject list = new CollectionListObject();
            list.parseLocalData(json);
            ret.add(list);
        }

        return ret;
    }

    /**
     * Like listsInCollection but keyed by objectId. A HashMap keeps no order, so the ids in name
     * order go under the extra key "__$order$__". Callers walking the map must skip that key,
     * whose value is a Vector of strings rather than a list.
     */
    static public HashMap<String, Object> listsInCollectionDict(
            String collectionId,
            boolean includeItemIds,
            boolean all_data
    ) {
        if (collectionId == null || collectionId.length() == 0 || collectionId.equals(".")) {
            collectionId = Settings.Companion.getUserId();
        }

        if (collectionId == null || collectionId.length() == 0) {
            return new HashMap<>();
        }

        String collIdVal = collectionId;
        HashMap<String, Object> condition = new HashMap<String, Object>() {{
            put("collection_id", collIdVal);
            put("deleted", 0);
        }};

        Set<String> columns;
        if (includeItemIds) {
            columns = new HashSet<String>() {{
                add("rowid"); add("id"); add("collapsed"); add("name"); add("parent_id");
                add("item_ids"); add("collection_id");
            }};
        } else {
            columns = new HashSet<String>() {{
                add("rowid"); add("id"); add("collapsed"); add("name"); add("parent_id"); add("collection_id");
            }};
        }
        if (all_data) {
            columns.add("json");
        }

        Vector<RCJSONObject> lists = SQLDB.lists().dictVals(condition, columns, new Vector<Object>() {{
            add("name COLLATE NOCASE");
        }});

        HashMap<String, Object> ret = new HashMap<>();
        Vector<String> order = new Vector<>();
        for (RCJSONObject json : lists) {
            CollectionListObject list = new CollectionListObject();
            list.parseLocalData(json);
            ret.put(list.objectId, list);
            order.add(list.objectId);
        }
        ret.put("__$order$__", order);
        return ret;
    }

    /**
     * Counts the non-deleted lists of the collection by fetching their ids. Returns 0 when no user
     * id can stand in for a missing collection id or when the query returns null.
     */
    static public int numberOfLists(String collectionId) {
        if (collectionId == null || collectionId.length() == 0 || collectionId.equals(".")) {
            collectionId = Settings.Companion.getUserId();
        }

        if (collectionId == null || collectionId.length() == 0) {
            return 0;
        }

        String collIdVal = collectionId;
        HashMap<String, Object> condition = new HashMap<String, Object>() {{
            put("collection_id", collIdVal);
            put("deleted", 0);
        }};

        Vector<String> list_ids = SQLDB.lists().idsVal(condition);

        if (list_ids != null) {
            return list_ids.size();
        }

        return 0;
    }

    /**
     * Unlike the other collection queries, only "." is replaced by the user id; null or empty
     * values go into the condition as they are.
     */
    static public boolean existsInCollection(String collectionId) {
        if (collectionId != null && collectionId.equals(".")) {
            collectionId = Settings.Companion.getUserId();
        }

        String collIdVal = collectionId;
        HashMap<String, Object> condition = new HashMap<String, Object>() {{
            put("collection_id", collIdVal);
            put("deleted", 0);
        }};

        return SQLDB.lists().exists(condition);
    }

    static public boolean handleSyncData(RCJSONObject listObj, String collid) {
        // The result is importList's, so it is always true.
        return importList(listObj, collid);
    }

    /**
     * Reads the per-user collapsed setting that parseLocalData loads, here with 0 as the fallback,
     * so a list with no stored value reports not collapsed. Any positive value counts as
     * collapsed.
     */
    static public boolean listCollapsed(final String objId) {
        int c = Settings.Companion.getUserInt("collapsed", 0, objId, false);
        return c > 0;
    }

    static public void listCollapse(final String objId, int flag, boolean save) {
        // Writes flag to the per-user setting that listCollapsed and parseLocalData read.
        Settings.Companion.setUserInt("collapsed", flag, objId, false);
    }

    static public void listAddItem(final String itemId, final String lid, boolean sync) {
        CollectionListObject l = listForId(lid, 0);
        // Returns without change when no valid list loads for lid with deleted 0, or when itemId
        // is null or empty.
        if (l == null || !l.valid() || itemId == null || itemId.length() == 0) {
            return;
        }
        listAddItemToList(itemId, l, sync);
    }

    static public void listAddItemToList(final String itemId, CollectionListObject l, boolean sync) {
        RCJSONArray iids = new RCJSONArray();
        iids.put(itemId);
        // Sync runs only when addItems reports a change, so an add that leaves the merged array
        // equal to the stored one sends nothing.
        if (l.addItems(iids) && sync) {
            SyncTask.bulkAddItems(l, iids);
        }
    }

    /**
     * Returns false when the list can't be loaded or isn't valid, or when itemId is null or empty;
     * otherwise it returns what listRemoveItemFromList reports.
     */
    static public boolean listRemoveItem(final String itemId, final String lid, boolean sync) {
        CollectionListObject l = listForId(lid, 0);
        if (l == null || !l.valid() || itemId == null || itemId.length() == 0) {
            return false;
        }
        return listRemoveItemFromList(itemId, l, sync);
    }

    /**
     * Removes itemId from this list when it holds the id directly, and then stops without looking
     * at child lists. Otherwise it walks every non-deleted child list of the same collection
     * through listRemoveItem, which recurses in turn. It returns true if any descendant removed
     * the id; e.g. with A > B > C and the id only in C, the call on A reaches C through B.
     */
    static public boolean listRemoveItemFromList(final String itemId, CollectionListObject l, boolean sync) {
        RCJSONArray iids = l.getObjectValueArray("item_ids");
        for (int i = 0; i < iids.length(); i++) {
            String iid = iids.stringAt(i);
            if (iid.equals(itemId)) {
                RCJSONArray iids2 = new RCJSONArray();
                iids2.put(itemId);
                boolean ret = l.removeItems(iids2);
                if (ret && sync) {
                    SyncTask.bulkRemoveItems(l, iids2);
                }
                return ret;
            }
        }

        HashMap<String, Object> condition = new HashMap<String, Object>() {{
            put("parent_id", l.objectId);
            put("deleted", 0);
            put("collection_id", l.collectionId);
        }};
        Vector<String> child_lists = SQLDB.lists().idsVal(condition);
        boolean ret = false;
        for (String list_id : child_lists) {
            // |= keeps the loop going after the first success, so every child branch is searched.
            ret |= listRemoveItem(itemId, list_id, sync);
        }
        return ret;
    }

    /**
     * Deletes, with sync and recursion, every non-deleted list in the collection whose parent_id
     * names no non-deleted list. The parent lookup filters by id and deleted only, not by
     * collection. Ids are gathered first and deleted afterwards, so the scan never sees rows it
     * has just changed.
     */
    static public void purgeWithoutParent(String collectionId) {
        if (collectionId == null || collectionId.length() == 0 || collectionId.equals(".")) {
            collectionId = Settings.Companion.getUserId();
        }

        if (collectionId == null || collectionId.length() == 0) {
            return;
        }

        String collIdVal = collectionId;
        HashMap<String, Object> condition = new HashMap<String, Object>() {{
            put("collection_id", collIdVal);
            put("deleted", 0);
        }};
        Set<String> columns = new HashSet<String>() {{
            add("rowid"); add("id"); add("parent_id");
        }};
        Vector<RCJSONObject> lists = SQLDB.lists().dictVals(condition, columns, null);

        Vector<String> dels = new Vector<>();
        for (RCJSONObject d : lists) {
            String parent_id = d.stringForKey("parent_id");
            if (parent_id == null || parent_id.length() <= 0) {
                continue;
            }
            String pId = parent_id;
            HashMap<String, Object> pcondition = new HashMap<String, Object>() {{
                put("id", pId);
                put("deleted", 0);
            }};
            if (!SQLDB.lists().exists(pcondition)) {
                dels.add(d.stringForKey("id"));
            }
        }

        for (String dl_id : dels) {
            // An id already deleted as the child of an earlier orphan no longer loads with deleted
            // 0, so listDelete returns at once for it.
            listDelete(dl_id, true, true);
        }
    }

    /**
     * Marks a list deleted and queues bulkDestroy when syncedItem() is true. With recursive, each
     * non-deleted child is deleted the same way first, depth first. Without it, each child moves
     * to the top level: its parent_id is set to "" and that update is queued. sync is only passed
     * down the recursion; the destroy and the child updates are queued whatever its value.
     */
    static public void listDelete(final String listid, boolean sync, boolean recursive) {
        CollectionListObject list = listForId(listid, 0);
        if (list == null) {
            return;
        }

        String listVal = listid;
        HashMap<String, Object> condition = new HashMap<String, Object>() {{
            put("parent_id", listVal);
            put("deleted", 0);
        }};
        if (recursive) {
            Vector<String> list_ids = SQLDB.lists().idsVal(condition);
            for (String lid : list_ids) {
                listDelete(lid, sync, recursive);
            }
        } else {
            Vector<String> list_ids = SQLDB.lists().idsVal(condition);
            for (String lid : list_ids) {
                CollectionListObject cl = listForId(lid, 0);
                cl.storeObjectValue("", "parent_id");
                // The cleared parent_id is saved locally before the same change is queued with
                // bulkUpdate.
                cl.saveWithJson(null);
                RCJSONObject u = new RCJSONObject();
                u.putObject("parent_id", "");
                SyncTask.bulkUpdate(cl, u);
            }
        }
        list.markDeleted();
        if (list.syncedItem()) {
            SyncTask.bulkDestroy(list);
        }
    }

    /**
     * Loads the list with deleted -1 and does nothing if that fails. name is sent only when
     * newName is given, but parent_id always is. A null parent_id is written as JSON NULL, so a
     * rename without a parent also leaves the list at the top level.
     */
    static public void listRename(final String listId, final String newName, final String parent_id) {
        CollectionListObject list = new CollectionListObject();
        if (list.load(listId, -1)) {
            RCJSONObject up = new RCJSONObject();
            if (newName != null) {
                up.setObjectForKey(newName, "name");
            }
            if (parent_id != null) {
                up.setObjectForKey(parent_id, "parent_id");
            } else {
                up.setObjectForKey(RCJSONObject.NULL, "parent_id");
            }
            list.updateData(up);
            // The same update object goes to updateData and to bulkUpdate, so the local change and
            // the queued change match.
            SyncTask.bulkUpdate(list, up);
        }
    }

    static public void copyTo(final String objId, final String newId) {
        // The pattern matches newId anywhere in the stored item_ids text: "abc" becomes "%abc%".
        // Every matched list that holds newId as an item gets objId added, without syncing.
        Vector<Object> condition = new Vector<Object>() {{
            add("item_ids");
            add("like");
            add(String.format(Locale.ENGLISH, "%%%s%%", newId));
        }};

        Vector<String> list_ids = SQLDB.lists().idsVal(condition);
        for (String list_id : list_ids) {
            if (listHasItem(list_id, newId)) {
                listAddItem(objId, list_id, false);
            }
        }
    }

    /**
     * Loads the list with deleted -1 and looks for an exact string match in item_ids. The LIKE
     * queries in this class match substrings of the stored text, so "12" also hits a list holding
     * "123"; this check drops such rows.
     */
    private static boolean listHasItem(final String listId, final String itemId) {
        CollectionListObject l = listForId(listId, -1);
        if (l == null) {
            return false;
        }
        RCJSONArray iids = l.getObjectValueArray("item_ids");
        for (int i = 0; i < iids.length(); i++) {
            String iid = iids.stringAt(i);
            if (iid != null && iid.equals(itemId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds lists whose item_ids text contains documentId, with no collection or deleted filter,
     * and removes the id from each through listRemoveItem. A list that matches only as a substring
     * holds no exact id, so listRemoveItemFromList then searches its child lists instead.
     */
    static public void listRemoveItemFromAll(final String documentId, boolean sync) {
        Vector<Object> condition = new Vector<Object>() {{
            add("item_ids");
            add("like");
            add(String.format(Locale.ENGLISH, "%%%s%%", documentId));
        }};

        Vector<String> list_ids = SQLDB.lists().idsVal(condition);
        for (String lid : list_ids) {
            listRemoveItem(documentId, lid, sync);
        }
    }

    /**
     * Removes the row for listid and unmarks its "list" records in both tosync and sync; the
     * result is true whatever those calls do.
     */
    static boolean wipeList(String listid) {
        SQLDB.lists().remove(listid);
        SQLDB.tosync().unmark(listid, "list");
        SQLDB.sync().unmark(listid, "list");

        return true;
    }

    @Override
    public Set<String> mainColumns() {
        // Every plain column of the lists table counts as a main column here.
        return objectTable.plainColumns();
    }

    /**
     * Returns the ids of lists that hold itemId exactly, limited to one collection when
     * collectionId is non-empty. Unlike the collection queries, an empty id here means no
     * collection filter rather than the user's own collection. A null query result is passed back
     * as null, not as an empty vector.
     */
    static public Vector<String> listsForItem(String itemId, String collectionId) {
        Vector<Object> condition = new Vector<>();
        condition.add(new Vector<Object>() {{ add("item_ids"); add("like"); add(String.format(Locale.ENGLISH, "%%%s%%", itemId)); }});
        if (collectionId != null && collectionId.length() > 0) {
            condition.add("AND");
            condition.add(new Vector<Object>() {{ add("collection_id"); add("="); add(collectionId); }});
        }
        Vector<String> ids = SQLDB.lists().idsVal(condition);
        if (ids == null) {
            return ids;
        }
        Vector<String> ret = new Vector<>();
        for (String lid : ids) {
            if (listHasItem(lid, itemId)) {
                ret.add(lid);
            }
        }
        return ret;
    }

    /**
     * Runs the same search as listsForItem but returns id and name rows sorted by name without
     * regard to case. The filtering happens after the query with removeIf, so each row costs
     * another load through listHasItem.
     */
    static public Vector<RCJSONObject> listsDataForItem(String itemId, String collectionId) {
        Vector<Object> condition = new Vector<>();
        condition.add(new Vector<Object>() {{ add("item_ids"); add("like"); add(String.format(Locale.ENGLISH, "%%%s%%", itemId)); }});
        if (collectionId != null && collectionId.length() > 0) {
            condition.add("AND");
            condition.add(new Vector<Object>() {{ add("collection_id"); add("="); add(collectionId); }});
        }
        Vector<Object> order = new Vector<>();
        order.add("name COLLATE NOCASE");
        Set<String> columns = new HashSet<>();
        columns.add("id");
        columns.add("name");
        Vector<RCJSONObject> lists = SQLDB.lists().dictVals(condition, columns, order);
        if (lists != null) {
            lists.removeIf(l -> !listHasItem(l.stringForKey("id"), itemId));
        }
        return lists;
    }

    /**
     * Deletes every list row of collection objId, deleted or not. It then deletes every tosync and
     * sync row whose id contains objId anywhere. A null or empty objId returns before any delete.
     */
    static public void wipeListsForColl(String objId) {
        if (objId == null || objId.length() == 0) {
            return;
        }

        Vector<Object> condition = new Vector<>();
        condition.add(new Vector<Object>() {{ add("collection_id"); add("="); add(objId); }});
        SQLDB.lists().delete(condition);

        Vector<Object> condition3 = new Vector<>();
        condition3.add(new Vector<Object>() {{ add("id"); add("like"); add(String.format(Locale.ENGLISH, "%%%s%%", objId)); }});

        SQLDB.tosync().delete(condition3);
        SQLDB.sync().delete(condition3);
    }
}
