/*
 * Manages the annotations stored for one document item in the annotations table, keyed by item and
 * collection. Query methods build id lists with optional hash, text and sort filters. parse
 * reconciles a list received from sync against stored rows, adding, updating or removing them and
 * reporting the ids and collected text. update and markForDelete apply local edits, keep the open
 * PDF document's annotation text data in step and queue the change for sync. findAnnot is the
 * lookup these three share, and an optional in-memory map, switched by setAnnotsCacheEnabled, lets
 * it skip database reads.
 */
package com.renvira.mobile.document;

import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sync.SyncTask;

import java.util.HashMap;
import java.util.Vector;

public class ItemAnnotations extends SyncedObject
{
    /**
     * Sort modes for annotationIds. NONE passes a null ordering, while any value outside these
     * four passes an empty ORDER BY string.
     */
    public static final int ANNOT_SORT_NONE = -1;
    public static final int ANNOT_SORT_POSITION = 0;
    public static final int ANNOT_SORT_MODIFIED = 1;
    public static final int ANNOT_SORT_CREATED = 2;

    /**
     * Set to the same value as objectId by annotationsForItem. parse, markForDelete, update,
     * buildData, syncObjects, hasAnnots and countAnnots key on it, while annotations,
     * annotationIds and empty key on localId(objectId, collectionId).
     */
    private String itemId;

    /**
     * Cache of loaded annotations keyed by the normalized id that findAnnot computes. Every access
     * synchronizes on the map itself, and it is only read or written while _cacheEnabled is true.
     */
    private final HashMap<String, ItemAnnotationObject> annotations = new HashMap<String, ItemAnnotationObject>();
    private boolean _cacheEnabled = false;

    public ItemAnnotations()
    {
        super(SQLDB.annots(), "annot");
    }

    /**
     * Returns the ids of every row for this item, deleted ones included, since no deleted filter
     * is applied.
     */
    public Vector<String> annotations()
    {
        final String annotItemId = SyncedObject.localId(objectId, collectionId);

        final HashMap<String, Object> params = new HashMap<String, Object>()
        {{
            put("item_id", annotItemId);
        }};

        return SQLDB.annots().idsVal(params);
    }

    /**
     * Builds a condition list of nested [column, operator, placeholder] triples joined by "AND"
     * strings, with values added in the same order as the placeholders, so any new condition must
     * add its value at the matching point. The md5 argument is matched against the sha256 column,
     * and deleted rows are always excluded.
     */
    public Vector<String> annotationIds(String md5, int preSort, boolean sortAsc, String filterWord)
    {
        final String annotItemId = SyncedObject.localId(objectId, collectionId);

        // With no local id no query runs and an empty vector comes back, unlike the static
        // overload, which returns null for a missing item id.
        if(annotItemId == null) return new Vector<String>();

        Vector<String> values = new Vector<String>();
        Vector<Object> conds = new Vector<Object>();

        conds.add(new Vector<Object>()
        {{
            add("item_id");
            add("=");
            add("//?//");
        }});

        values.add(annotItemId);

        conds.add("AND");

        conds.add(new Vector<Object>()
        {{
            add("deleted");
            add("=");
            add("//?//");
        }});

        values.add("0");

        if(md5 != null && md5.length() > 0)
        {
            conds.add("AND");

            conds.add(new Vector<Object>()
            {{
                add("sha256");
                add("=");
                add("//?//");
            }});

            values.add(md5);
        }

        if(filterWord != null && filterWord.length() > 0)
        {
            // Matches on the text field, falling back to note and then to an empty string, so an
            // annotation with neither still takes part in the match.
            Helpers.appendConditions(conds, "//?//", "IFNULL(JSON_EXTRACT(annotsdata.json, '$.text'),IFNULL(JSON_EXTRACT(annotsdata.json, '$.note') , '')) ");
            values.add(filterWord);
        }

        if(preSort == ANNOT_SORT_NONE)
            return SQLDB.annots().idsValOrdered_v2(conds, values, null);

        String orderBy = new String();

        if(preSort == ANNOT_SORT_CREATED)
        {
            orderBy = orderBy.concat("JSON_EXTRACT(annotsdata.json, '$.created') ");

            orderBy += (sortAsc ? "asc" : "desc");
        }
        else if(preSort == ANNOT_SORT_MODIFIED)
        {
            orderBy = orderBy.concat("JSON_EXTRACT(annotsdata.json, '$.modified') ");

            orderBy += (sortAsc ? "asc" : "desc");
        }
        else if(preSort == ANNOT_SORT_POSITION)
        {
            // page order is opposite to the vertical position order
            orderBy = orderBy.concat("JSON_EXTRACT(annotsdata.json, '$.page_start') ");

            // With sortAsc true this yields "JSON_EXTRACT(annotsdata.json, '$.page_start') desc ,"
            // followed by the vertical key and "asc".
            orderBy += (sortAsc ? "desc" : "asc") + " ,";

            // The vertical key falls back from position[1] to the first rect's second value, then
            // the first path point's second value, then 0, so annotations of any shape get a key
            // within a page.
            orderBy += "IFNULL(JSON_EXTRACT(annotsdata.json, '$.position[1]')," + "IFNULL(JSON_EXTRACT(annotsdata.json, '$.rects[0][1]') , "
                    + "IFNULL( JSON_EXTRACT(annotsdata.json, '$.paths[0][0][1]') , 0)) ) ";

            orderBy += (sortAsc ? "asc" : "desc");
        }

        return SQLDB.annots().idsValOrdered_v2(conds, values, orderBy);
    }

    /**
     * Matches page_start exactly, and adds the hash filter only when md5 is non-empty. Deleted
     * rows are not excluded here.
     */
    public static Vector<String> annotationIds(String itemId, int page, String md5)
    {
        if(itemId == null || itemId.length() == 0) return null;

        final String annotItemId = itemId;
        final int pageStart = page;
        final String pdfMd5 = md5;

        HashMap<String, Object> params;

        if(md5 != null && md5.length() > 0)
            params = new HashMap<String, Object>()
            {{
                put("item_id", annotItemId);
                put("sha256", pdfMd5);
                put("page_start", pageStart);
            }};
        else
            params = new HashMap<String, Object>()
            {{
                put("item_id", annotItemId);
                put("page_start", pageStart);
            }};

        return SQLDB.annots().idsVal(params);
    }

    /**
     * Returns null when either id is empty. objectId and itemId get the same value, so both keying
     * schemes start from it.
     */
    public static ItemAnnotations annotationsForItem(String objectId, String collectionId)
    {
        if(objectId == null || objectId.length() == 0
           || collectionId == null || collectionId.length() == 0) return null;

        ItemAnnotations o = new ItemAnnotations();

        o.objectId = objectId;
        o.itemId = objectId;
        o.collectionId = collectionId;

        return o;
    }

    /**
     * Ids of at most 72 characters are first passed through localId with this collection, and
     * longer ones are used as given. The cache is read and written under that key, and
     * markForDelete evicts with the same rule. A cached deleted entry gives null under onlyActive
     * without touching the database. A load that is missing or fails isValid returns null and is
     * not cached, and neither is a deleted one requested with onlyActive.
     */
    public ItemAnnotationObject findAnnot(String annotId, boolean onlyActive)
    {
        if(annotId == null || annotId.length() == 0) return null;

        if(annotId.length() <= 72)
            annotId = SyncedObject.localId(annotId, collectionId);

        if(_cacheEnabled)
        {
            synchronized (annotations)
            {
                ItemAnnotationObject o = annotations.get(annotId);

                if (o != null)
                {
                    if (onlyActive && o.deleted()) return null;

                    return o;
                }
            }
        }

        ItemAnnotationObject o = ItemAnnotationObject.annotationForId(annotId, -1);

        if(o == null || !o.isValid) return null;

        if(onlyActive && o.deleted()) return null;

        if(_cacheEnabled)
        {
            synchronized (annotations)
            {
                annotations.put(annotId, o);
            }
        }

        return o;
    }

    /**
     * Reconciles a full server list for this item. An entry is stored as new, overwritten when
     * local data is empty, given only the new syncSeq when its sync keys are unchanged, or
     * overwritten when the local copy lacks priority by the entry's modified date. Stored rows
     * missing from the list are removed if syncedItem() holds. Returns null when nothing was
     * added, updated or removed; otherwise the id arrays plus the space-joined text and note of
     * each entry that was stored or matched unchanged.
     */
    public RCJSONObject parse(RCJSONArray annots, int syncSeq)
    {
        if(annots == null) annots = new RCJSONArray();

        RCJSONObject res = new RCJSONObject();
        RCJSONArray aRemoved = new RCJSONArray();
        RCJSONArray aUpdated = new RCJSONArray();
        RCJSONArray aAdded = new RCJSONArray();

        final String annotItemId = itemId;

        final HashMap<String, Object> params = new HashMap<String, Object>()
        {{
              put("item_id", annotItemId);
        }};

        // Snapshot of stored ids taken before the loop, so annotations added below are not treated
        // as removals.
        Vector<String> objectIds = SQLDB.annots().idsVal(params);

        HashMap<String, String> received = new HashMap<String, String>();
        boolean keyParsed = false;

        StringBuilder sbText = new StringBuilder();
        StringBuilder sbNote = new StringBuilder();

        for(int i=0; i<annots.length(); ++i)
        {
            RCJSONObject annotData = annots.jsonObjectFor(i);

            if(annotData == null || annotData.valid() == false) continue;

            RCJSONObject annotDataNormalized = RCJSONObject.create(annotData);

            if(annotDataNormalized.objectForKey("collection_id") == null)
                annotDataNormalized.setObjectForKey(collectionId, "collection_id");

            // An empty built id skips the lookup, and the entry is then handled as new.
            String annotId = SyncedObject.buildId(annotDataNormalized);
            String annotModified = annotDataNormalized.stringForKey("modified");

            boolean annotNewer = false;
            ItemAnnotationObject a = null;

            if(annotId.length() > 0)
                a = findAnnot(annotId, false);

            if(a != null)
            {
                // Only matched entries are recorded; the removal pass compares stored ids against
                // these keys.
                received.put(annotId, annotId);

                RCJSONObject annotDataCurrent = a.jsonData();

                // existing annot without stored data;
                if(annotDataCurrent == null || annotDataCurrent.length() == 0)
                {
                    a.syncSeq = syncSeq;
                    a.parseSyncData(annotDataNormalized, false, null);
                    a.saveWithJson(annotDataNormalized);

                    aUpdated.put(a.objectId);

                    String annotText = annotDataNormalized.stringForKey("text");
                    String annotNote = annotDataNormalized.stringForKey("note");

                    if(annotText != null && annotText.length() > 0)
                    {
                        sbText.append(annotText);
                        sbText.append(" ");
                    }

                    if(annotNote != null && annotNote.length() > 0)
                    {
                        sbNote.append(annotNote);
                        sbNote.append(" ");
                    }

                    annotNewer = true;

                }
                else
                {
                    // Compares only the fields in a.syncKeys, so a null or empty diff means none
                    // of the synced fields differ.
                    RCJSONObject diff = Helpers.dictionaryDiff(annotDataCurrent, annotDataNormalized, a.syncKeys);

                    if(diff == null || diff.length() == 0)
                    {
                        a.syncSeq = syncSeq;
                        // Unchanged entries take the new syncSeq but are not reported as updated
                        // and do not by themselves make the result non-null.
                        a.save();

                        String annotText = annotDataNormalized.stringForKey("text");
                        String annotNote = annotDataNormalized.stringForKey("note");

                        if(annotText != null && annotText.length() > 0)
                        {
                            sbText.append(annotText);
                            sbText.append(" ");
                        }

                        if(annotNote != null && annotNote.length() > 0)
                        {
                            sbNote.append(annotNote);
                            sbNote.append(" ");
                        }
                    }
                    else    // we have difference;
                        if(!a.hasPriority(annotModified))   // local copy has no priority over the received data
                        {
                            a.parseSyncData(annotDataNormalized, false, null);
                            a.syncSeq = syncSeq;
                            a.saveWithJson(annotDataNormalized);

                            aUpdated.put(a.objectId);

                            String annotText = annotDataNormalized.stringForKey("text");
                            String annotNote = annotDataNormalized.stringForKey("note");

                            if(annotText != null && annotText.length() > 0)
                            {
                                sbText.append(annotText);
                                sbText.append(" ");
                            }

                            if(annotNote != null && annotNote.length() > 0)
                            {
                                sbNote.append(annotNote);
                                sbNote.append(" ");
                            }

                            annotNewer = true;
                        }
                }
            }
            else
            {
                a = ItemAnnotationObject.annotationFromData(annotDataNormalized);
                // Entries that annotationFromData cannot build are skipped and not recorded as
                // received.
                if(a == null) continue;

                a.syncSeq = syncSeq;
                a.setItemId(objectId, collectionId);
                a.touch();
                a.saveWithJson(annotDataNormalized);
                aAdded.put(a.objectId);

                annotNewer = true;

                String annotText = annotDataNormalized.stringForKey("text");
                String annotNote = annotDataNormalized.stringForKey("note");

                if(annotText != null && annotText.length() > 0)
                {
                    sbText.append(annotText);
                    sbText.append(" ");
                }

                if(annotNote != null && annotNote.length() > 0)
                {
                    sbNote.append(annotNote);
                    sbNote.append(" ");
                }
            }

            if(annotNewer)
            {
                keyParsed = true;
            }
        }

        Vector<ItemAnnotationObject> removed = new Vector<ItemAnnotationObject>();

        if(objectIds != null)
        {
            for(String annotId : objectIds)
            {
                if(!received.containsKey(annotId))
                {
                    ItemAnnotationObject a = ItemAnnotationObject.annotationForId(annotId, -1);

                    // Rows that fail to load, or for which syncedItem() is false, are kept even
                    // though the server list lacks them.
                    if(a == null || !a.syncedItem()) continue;

                    removed.add(a);
                }
            }
        }

        for(ItemAnnotationObject a : removed)
        {
            a.remove();

            keyParsed = true;

            aRemoved.put(a.objectId);
        }

        if(keyParsed)
        {
            res.setObjectForKey(sbText.toString(), "annotsText");
            res.setObjectForKey(sbNote.toString(), "annotsNote");

            res.setObjectForKey(aAdded, "added");
            res.setObjectForKey(aRemoved, "removed");
            res.setObjectForKey(aUpdated, "updated");

            return res;
        }

        return null;
    }

    /**
     * Marks the annotation deleted rather than removing its row. For note and highlight types with
     * text, or with a note when itemId is set, it passes the text to the open document with false,
     * as update does with the old text before an edit. The cache entry is evicted using the same
     * id normalization as findAnnot, and the removal is queued through SyncTask.bulkRemoveAnnot.
     */
    public void markForDelete(String annotId)
    {
        ItemAnnotationObject a = findAnnot(annotId, false);
        if(a == null)return;

        a.markDeleted();

        String type = a.getObjectValue("type");

        if(type.equals("note") || type.equals("highlight"))
        {
            String text = a.getObjectValue("text");
            String note = a.getObjectValue("note");

            if((text != null && text.length() > 0) || (note != null && note.length() > 0 && itemId != null && itemId.length() > 0))
            {
                PdfDocManager.PdfDocPtr p = PdfDocManager.defaultManager().itemWithId(itemId, 0);

                if (p != null && p.doc != null)
                    p.doc.updateAnnotsData(false, text, note);
            }
        }

        if(_cacheEnabled)
        {
            synchronized (annotations)
            {
                annotations.remove(annotId.length() <= 72 ? SyncedObject.localId(annotId, collectionId) : annotId);
            }
        }

        SyncTask.bulkRemoveAnnot(a);
    }

    /**
     * Applies a local edit only while the item's PDF document is open. A missing itemId, no open
     * document, or a missing type or id returns null. The id is made local before lookup, and only
     * an active annotation counts as existing, so a deleted one is wiped and created afresh.
     */
    public ItemAnnotationObject update(RCJSONObject annotData)
    {
        if(itemId == null || itemId.length() == 0) return null;

        PdfDocManager.PdfDocPtr p = PdfDocManager.defaultManager().itemWithId(itemId, 0);

        if(p == null || p.doc == null) return null;

        RCJSONObject annotDataNormalized = RCJSONObject.create(annotData);

        if(annotDataNormalized.stringForKey("collection_id") == null)
            annotDataNormalized.setObjectForKey(collectionId, "collection_id");

        String annotType = annotDataNormalized.stringForKey("type");
        String annotId = annotDataNormalized.stringForKey("id");

        if(annotType == null || annotId == null) return null;

        annotId = SyncedObject.localId(annotId, collectionId);

        ItemAnnotationObject a = findAnnot(annotId, true);

        if(a == null)
        {
            // A row marked removed (an undone annotation brought back by redo) gives way to the new one.
            ItemAnnotationObject.wipeAnnot(annotId);
            RCJSONObject annotJson = RCJSONObject.create(annotDataNormalized);
            // item_id is set in the JSON the new object is built from, and setItemId then assigns
            // objectId and collectionId.
            annotJson.setObjectForKey(itemId, "item_id");

            a = ItemAnnotationObject.annotationFromData(annotJson);
            if(a == null) return null;
            a.setItemId(objectId, collectionId);

            if(annotType.equals("note") || annotType.equals("highlight"))
            {
                String text = a.getObjectValue("text");
                String note = a.getObjectValue("note");

                if(text != null && text.length() > 0 || note != null && note.length()> 0)
                    p.doc.updateAnnotsData(true, text, note);
            }

            a.saveWithJson(null);
            // New annotations are queued with bulkAddAnnot, while edits below go through
            // bulkUpdateAnnot with the previous JSON.
            SyncTask.bulkAddAnnot(a);

            return a;
        }

        String text = a.getObjectValue("text");
        String note = a.getObjectValue("note");

        // For an edit, the document gets the old text with false before updateData and the new
        // text with true after it, for any annotation type; creation above limits this to notes
        // and highlights.
        if((text != null && text.length() > 0 || (note != null && note.length() > 0)))
            p.doc.updateAnnotsData(false, text, note);

        // Copy taken before updateData so that bulkUpdateAnnot receives the JSON as it was before
        // the edit.
        RCJSONObject oldJson = RCJSONObject.create(a.jsonData());

        a.updateData(annotDataNormalized);

        // sync

        SyncTask.bulkUpdateAnnot(a, oldJson);

        text = a.getObjectValue("text");
        note = a.getObjectValue("note");

        if(text != null && text.length() > 0 || (note != null && note.length() > 0))
            p.doc.updateAnnotsData(true, text, note);

        return a;
    }

    /**
     * Returns false only for an empty item id; having no matching rows still counts as success.
     * Each row goes through ItemAnnotationObject.wipeAnnot.
     */
    public static boolean wipeAnnots(final String itemId)
    {
        if(itemId == null || itemId.length() == 0) return false;

        final HashMap<String, Object> params = new HashMap<String, Object>()
        {{
            put("item_id", itemId);
        }};

        Vector<String> objectIs = SQLDB.annots().idsVal(params);

        if(objectIs == null) return true;               // we have no annots on that; ok

        for(String annotId : objectIs)
            ItemAnnotationObject.wipeAnnot(annotId);

        return true;
    }

    /**
     * Collects the stored JSON of every annotation row for this item, deleted rows included since
     * no filter is applied. Rows that fail to load or have no JSON are left out, and no rows gives
     * an empty array.
     */
    public RCJSONArray buildData()
    {
        final HashMap<String, Object> params = new HashMap<String, Object>()
        {{
            put("item_id", itemId);
        }};

        Vector<String> objectIds = SQLDB.annots().idsVal(params);

        RCJSONArray a = new RCJSONArray();

        if(objectIds == null) return a;

        for(String annotId : objectIds)
        {
            ItemAnnotationObject annotObject = ItemAnnotationObject.annotationForId(annotId, 0);

            if(annotObject == null)
            {
                continue;
            }

            RCJSONObject o = annotObject.jsonData();
            if(o == null) continue;

            a.put(o);
        }

        return a;
    }

    /**
     * Calls syncObject on each annotation of the item that loads, and returns at once when there
     * are none.
     */
    public void syncObjects()
    {
        final HashMap<String, Object> params = new HashMap<String, Object>()
        {{
            put("item_id", itemId);
        }};

        Vector<String> objectIds = SQLDB.annots().idsVal(params);
        if(objectIds == null || objectIds.size() == 0) return;

        for(String annotId : objectIds)
        {
            ItemAnnotationObject a = ItemAnnotationObject.annotationForId(annotId, -1);
            if(a == null) continue;

            a.syncObject();
        }
    }

    public boolean hasAnnots()
    {
        final HashMap<String, Object> params = new HashMap<String, Object>()
        {{
            put("item_id", itemId);
        }};

        return SQLDB.annots().exists(params);
    }

    public int countAnnots()
    {
        final HashMap<String, Object> params = new HashMap<String, Object>()
        {{
            put("item_id", itemId);
        }};

        Integer count = SQLDB.annots().countIds(params);

        // A null count is reported as 0.
        if(count == null) return 0;

        return (int) count;
    }

    /**
     * Deletes every annotation row of the collection in one delete, without loading the objects or
     * touching any cache.
     */
    public static void wipeAnnotsForColl(final String collId)
    {
        if(collId == null || collId.length() == 0) return;

        Vector<Object> conds = new Vector<Object>();

        conds.add(new Vector<Object>()
        {{
            add("collection_id");
            add("=");
            add(collId);
        }});

        SQLDB.annots().delete(conds);
    }

    /**
     * Counts on localId(objectId, collectionId), unlike hasAnnots and countAnnots, which key on
     * itemId.
     */
    public boolean empty()
    {
        final String aItemId = SyncedObject.localId(objectId, collectionId);

        final HashMap<String, Object> params = new HashMap<String, Object>()
        {{
            put("item_id", aItemId);
        }};

        return SQLDB.annots().count(params) == 0;
    }

    /**
     * Enabling keeps any entries already cached. Disabling clears them under the map's lock, so
     * later lookups go to the database.
     */
    public void setAnnotsCacheEnabled(boolean cacheEnabled)
    {
        if(cacheEnabled)
        {
            _cacheEnabled = true;
            return;
        }

        _cacheEnabled = false;

        synchronized (annotations)
        {
            annotations.clear();
        }
    }
}
