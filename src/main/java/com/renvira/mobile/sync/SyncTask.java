/*
 * Queued sync tasks are modelled here as rows of the tasks table, and jobs for the sync manager
 * are built from local objects. Each static bulk helper checks its input and assembles a JSON job
 * with "type", "action", an optional remote "id" and a "data" object, changing local ids to remote
 * form with SyncedObject.remoteId or remoteIds. It then hands the job to
 * RCSyncManager.defaultManager().syncAddTask, keyed by the object's local id and collection.
 * collectionDownload and postprocessAdd instead write job rows straight into SQLDB.tasks(),
 * reusing an existing row's id so that each job stays a single row. The instance side persists and
 * reloads the task fields, rounds stored bulk geometry once in jsonData, and checks in
 * canExecAsBulk that a task's anchor still exists locally.
 */
package com.renvira.mobile.sync;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.ItemAnnotationObject;
import com.renvira.mobile.document.ItemFileObject;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.document.SyncedObject;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.pdfviewer.PDFTools;
import com.renvira.mobile.sqldb2.SQLDB;

import java.util.Vector;

import org.json.JSONObject;

public class SyncTask extends SyncedObject {

    public String action;
    /**
     * Task name, such as "bulk"; jsonData compares it to "bulk", and when it is null or empty
     * isEmpty reports the task as empty.
     */
    public String name;
    public String parent;
    /**
     * Local id of the object the task acts on; canExecAsBulk looks it up in the local tables that
     * match the job's type.
     */
    public String anchor;
    public String created;
    public String notbefore;
    /**
     * Current stage of the task; setStage changes it and saves the row in one step.
     */
    public String taskstage;

    boolean executed = false;
    public boolean terminated = false;
    /**
     * Set once jsonData has rounded and stored this task's bulk data, so that the rounding and
     * write-back happen at most once per instance.
     */
    boolean decimalsUpdated = false;

    /**
     * Binds every task to the tasks table under the "tasks" key, which is what the superclass
     * stores and loads through.
     */
    public SyncTask() {
        super(SQLDB.tasks(), "tasks");
    }

    /**
     * Writes the superclass values first and then the seven task fields, under the same keys that
     * parseLocalData reads, so that a store followed by a parse restores every field.
     */
    public void storeObjects() {
        super.storeObjects();
        storeObjectValue(name, "name");
        storeObjectValue(action, "action");
        storeObjectValue(parent, "parent");
        storeObjectValue(anchor, "anchor");
        storeObjectValue(created, "created");
        storeObjectValue(notbefore, "notbefore");
        storeObjectValue(taskstage, "taskstage");
    }

    /**
     * Fills the task fields from the same keys that storeObjects writes; it returns false whatever
     * the input holds.
     */
    public boolean parseLocalData(RCJSONObject jo) {
        super.parseLocalData(jo);
        this.name = jo.stringForKey("name");
        this.action = jo.stringForKey("action");
        this.parent = jo.stringForKey("parent");
        this.anchor = jo.stringForKey("anchor");
        this.created = jo.stringForKey("created");
        this.notbefore = jo.stringForKey("notbefore");
        this.taskstage = jo.stringForKey("taskstage");
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Common

    public void setStage(String stage) {
        // The row is saved straight away, so every stage change is persisted without a separate
        // save call.
        this.taskstage = stage;
        this.save();
    }

    /**
     * Replaces only the item_ids of the queued job's "data" with those of jData, in remote form
     * as bulkCreate sends them, and saves. It does nothing if either side is null.
     */
    public void swapData(RCJSONObject jData) {
        RCJSONObject json = jsonData();
        if (json == null || jData == null) return;
        json.jsonObjectFor("data").setObjectForKey(SyncedObject.remoteIds(jData.arrayForKey("item_ids")), "item_ids");
        this.saveWithJson(json);
    }

    /**
     * Appends the job to the caller's bulkJobs vector instead of the sync manager; an empty or
     * null type or action adds nothing and returns false.
     */
    static boolean bulkQueue(String type, String action, String id, RCJSONObject sdata, Vector<RCJSONObject> bulkJobs) {
        if (type == null || type.length() == 0 ||
                action == null || action.length() == 0) {
            return false;
        }

        RCJSONObject jo = new RCJSONObject();
        jo.setObjectForKey(type, "type");
        jo.setObjectForKey(action, "action");
        if (id != null) {
            jo.setObjectForKey(SyncedObject.remoteId(id), "id");
        }
        if (sdata != null) {
            // parent_id is rewritten on the object returned by create, so the job carries the
            // remote parent id while other keys pass through unchanged.
            sdata = RCJSONObject.create(sdata);
            String parent = sdata.stringForKey("parent_id");
            if (parent != null && parent.length() > 0) {
                sdata.setObjectForKey(SyncedObject.remoteId(parent), "parent_id");
            }
            jo.setObjectForKey(sdata, "data");
        }
        if(jo.length() > 1) {
            bulkJobs.add(jo);
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Bulk

    // view items request
    static public boolean bulkItemView(SyncedObject document, RCJSONObject data) {
        if (document == null || data == null || data.length() == 0) {
            return false;
        }
        RCJSONObject jo = new RCJSONObject();
        jo.setObjectForKey(document.objectType, "type");
        jo.setObjectForKey("view", "action");
        if (document.objectId != null) {
            jo.setObjectForKey(SyncedObject.remoteId(document.objectId), "id");
        }
        if (data != null) {
            jo.setObjectForKey(data, "data");
        }
        if(jo.length() == 0) {
            return false;
        }

        RCSyncManager.defaultManager().syncAddTask("bulk", "view", document.objectId, document.collectionId, jo);
        return true;
    }

    /**
     * Queues a job with no data, only the object's type, the "unview" action and its remote id,
     * keyed by the document's local id and collection.
     */
    static public boolean bulkItemUnView(SyncedObject document) {
        if (document == null) {
            return false;
        }

        RCJSONObject jo = new RCJSONObject();
        jo.setObjectForKey(document.objectType, "type");
        jo.setObjectForKey("unview", "action");
        if (document.objectId != null) {
            jo.setObjectForKey(SyncedObject.remoteId(document.objectId), "id");
        }
        if(jo.length() == 0) {
            return false;
        }
        RCSyncManager.defaultManager().syncAddTask("bulk", "view", document.objectId, document.collectionId, jo);
        return true;
    }

    // update request
    static public boolean bulkUpdate(SyncedObject obj, RCJSONObject sdata) {
        if (obj == null || sdata == null || sdata.length() == 0) {
            return false;
        }
        RCJSONObject jo = new RCJSONObject();
        jo.setObjectForKey(obj.objectType, "type");
        jo.setObjectForKey("update", "action");
        if (obj.objectId != null) {
            jo.setObjectForKey(SyncedObject.remoteId(obj.objectId), "id");
        }
        if (sdata != null) {
            // create is called on sdata before parent_id is rewritten, and that rewrite is done on
            // the returned object.
            sdata = RCJSONObject.create(sdata);
            String parent = sdata.stringForKey("parent_id");
            if (parent != null && parent.length() > 0) {
                sdata.setObjectForKey(SyncedObject.remoteId(parent), "parent_id");
            }
            jo.setObjectForKey(sdata, "data");
        }
        if(jo.length() == 0) {
            return false;
        }

        RCSyncManager.defaultManager().syncAddTask("bulk", "update", obj.objectId, obj.collectionId, jo);
        return true;
    }

    // add items to folder request
    static public boolean bulkAddItems(SyncedObject obj, RCJSONArray ids) {
        if (obj == null || ids == null || ids.length() == 0) {
            return false;
        }

        RCJSONObject jo = new RCJSONObject();
        jo.setObjectForKey(obj.objectType, "type");
        jo.setObjectForKey("add_items", "action");
        if (obj.objectId != null) {
            jo.setObjectForKey(SyncedObject.remoteId(obj.objectId), "id");
        }
        if (ids != null) {
            RCJSONObject sdata = new RCJSONObject();
            sdata.setObjectForKey(SyncedObject.remoteIds(ids), "item_ids");
            jo.setObjectForKey(sdata, "data");
        }
        if(jo.length() == 0) {
            return false;
        }

        RCSyncManager.defaultManager().syncAddTask("bulk", "add_items", obj.objectId, obj.collectionId, jo);
        return true;
    }

    // remove items from folder request
    static public boolean bulkRemoveItems(SyncedObject obj, RCJSONArray ids) {
        if (obj == null || ids == null || ids.length() == 0) {
            return false;
        }
        RCJSONObject jo = new RCJSONObject();
        jo.setObjectForKey(obj.objectType, "type");
        jo.setObjectForKey("remove_items", "action");
        if (obj.objectId != null) {
            jo.setObjectForKey(SyncedObject.remoteId(obj.objectId), "id");
        }
        if (ids != null) {
            RCJSONObject sdata = new RCJSONObject();
            sdata.setObjectForKey(SyncedObject.remoteIds(ids), "item_ids");
            jo.setObjectForKey(sdata, "data");
        }
        if(jo.length() == 0) {
            return false;
        }
        RCSyncManager.defaultManager().syncAddTask("bulk", "remove_items", obj.objectId, obj.collectionId, jo);
        return true;
    }

    // add annotation request
    static public boolean bulkAddAnnot(ItemAnnotationObject annot) {
        RCJSONObject json = annot != null ? annot.jsonData() : null;
        if (annot == null || json == null || json.length() == 0) {
            return false;
        }

        RCJSONObject jo = new RCJSONObject();
        jo.setObjectForKey("item", "type");
        jo.setObjectForKey("add_annotation", "action");
        if (annot.itemId != null) {
            jo.setObjectForKey(SyncedObject.remoteId(annot.itemId), "id");
        }
        if (json != null) {
            // The data starts from the annotation's full jsonData, then its "id" key is set to the
            // annotation's remote id.
            RCJSONObject sdata = RCJSONObject.create(annot.jsonData());
            sdata.setObjectForKey(SyncedObject.remoteId(annot.objectId), "id");
            jo.setObjectForKey(sdata, "data");
        }
        if(jo.length() == 0) {
            return false;
        }

        // The task is keyed by the annotation's local id, not the item's, so tasks for different
        // annotations on one item carry different keys.
        RCSyncManager.defaultManager().syncAddTask("bulk", "add_annotation", annot.objectId, annot.collectionId, jo);
        return true;
    }

    // remove annotation request
    static public boolean bulkRemoveAnnot(ItemAnnotationObject annot) {
        if (annot == null) {
            return false;
        }

        RCJSONObject jo = new RCJSONObject();
        jo.setObjectForKey("item", "type");
        jo.setObjectForKey("remove_annotation", "action");
        if (annot.itemId != null) {
            jo.setObjectForKey(SyncedObject.remoteId(annot.itemId), "id");
        }
        RCJSONObject jData = new RCJSONObject();
        jData.setObjectForKey(SyncedObject.remoteId(annot.objectId), "id");
        jo.setObjectForKey(jData, "data");
        if(jo.length() == 0) {
            return false;
        }

        RCSyncManager.defaultManager().syncAddTask("bulk", "remove_annotation", annot.objectId, annot.collectionId, jo);
        return true;
    }

    // clear metadata request
    static public boolean bulkClearMetadata(SyncedObject item) {
        if (item == null || item.objectId == null || item.objectId.length() == 0) {
            return false;
        }

        RCJSONObject jo = new RCJSONObject();
        jo.setObjectForKey("item", "type");
        jo.setObjectForKey("clear_metadata", "action");
        jo.setObjectForKey(SyncedObject.remoteId(item.objectId), "id");
        jo.setObjectForKey(new RCJSONObject(), "data");

        RCSyncManager.defaultManager().syncAddTask("bulk", "clear_metadata", item.objectId, item.collectionId, jo);
        return true;
    }

    // item external ids resolve request
    static public boolean bulkResolve(SyncedObject item, RCJSONObject data) {
        if (item == null || data == null || data.length() == 0 ||
                item.objectId == null || item.objectId.length() == 0) {
            return false;
        }

        RCJSONObject jo = new RCJSONObject();
        jo.setObjectForKey("item", "type");
        jo.setObjectForKey("resolve", "action");
        jo.setObjectForKey(SyncedObject.remoteId(item.objectId), "id");
        if (data != null) {
            RCJSONObject sdata = new RCJSONObject();
            sdata.setObjectForKey(data, "ext_ids");
            jo.setObjectForKey(sdata, "data");
        }
        if(jo.length() == 0) {
            return false;
        }

        RCSyncManager.defaultManager().syncAddTask("bulk", "resolve", item.objectId, item.collectionId, jo);
        return true;
    }

    // update annotation request
    static public boolean bulkUpdateAnnot(ItemAnnotationObject annot, RCJSONObject data) {
        if (annot == null || data == null || data.length() == 0) {
            return false;
        }
        RCJSONObject jo = new RCJSONObject();
        jo.setObjectForKey("item", "type");
        jo.setObjectForKey("update_annotation", "action");
        if (annot.itemId != null) {
            jo.setObjectForKey(SyncedObject.remoteId(annot.itemId), "id");
        }
        if (data != null) {
            // Only the fields that diffWith reports as differing are sent; if nothing differs, no
            // job is queued and the method returns false.
            RCJSONObject sdata = annot.diffWith(data);
            if(sdata.length() == 0) {
                return false;
            }
            sdata.setObjectForKey(SyncedObject.remoteId(annot.objectId), "id");
            jo.setObjectForKey(sdata, "data");
        }

        if(jo.length() == 0) {
            return false;
        }

        RCSyncManager.defaultManager().syncAddTask("bulk", "update_annotation", annot.objectId, annot.collectionId, jo);
        return true;
    }

    // create copy request
    static public boolean bulkCreateCopy(PdfDocObject doc, PdfDocObject targetObj, boolean copyUserData, boolean copyRights, boolean full, boolean merge) {
        RCJSONObject json = doc != null ? doc.jsonData() : null;
        if (doc == null || json == null || json.length() == 0 || targetObj == null ||
                targetObj.objectId == null || targetObj.collectionId == null ||
                targetObj.isRecommItem() || targetObj.isSearchItem() ||
                targetObj.collectionId.equals(doc.collectionId)) {
            return false;
        }

        RCJSONObject jo = new RCJSONObject();
        jo.setObjectForKey(doc.objectType, "type");
        jo.setObjectForKey("create_copy", "action");
        if (doc.objectId != null) {
            jo.setObjectForKey(SyncedObject.remoteId(doc.objectId), "id");
        }
        // Collection items get fresh data that holds only the copy options, while other targets
        // start from doc's own JSON.
        if (targetObj.isCollectionItem()) {
            RCJSONObject sdata = new RCJSONObject();
            sdata.setObjectForKey(copyUserData, "copy_user_data");

            if(copyRights && full) {
                sdata.setObjectForKey("all", "copy_files");
            } else if(copyRights && !full) {
                sdata.setObjectForKey("copyright_covered", "copy_files");
            } else {
                sdata.setObjectForKey(JSONObject.NULL, "copy_files");
            }
            sdata.setObjectForKey(merge, "merge");
            sdata.setObjectForKey(false, "resolve");
            sdata.setObjectForKey(targetObj.collectionId, "from_collection_id");
            sdata.setObjectForKey(SyncedObject.remoteId(targetObj.objectId), "item_id");
            jo.setObjectForKey(sdata, "data");
        } else if (json != null) {
            RCJSONObject sdata = RCJSONObject.create(json);
            sdata.setObjectForKey(copyUserData, "copy_user_data");

            if(copyRights && full) {
                sdata.setObjectForKey("all", "copy_files");
            } else if(copyRights && !full) {
                sdata.setObjectForKey("copyright_covered", "copy_files");
            } else {
                sdata.setObjectForKey(JSONObject.NULL, "copy_files");
            }
            sdata.setObjectForKey(targetObj.collectionId, "from_collection_id");
            sdata.setObjectForKey(SyncedObject.remoteId(targetObj.objectId), "item_id");
            // In this branch, merge and resolve from doc's JSON take priority; the arguments only
            // fill them in when the keys are absent.
            if (!sdata.has("merge"))
                sdata.setObjectForKey(merge, "merge");
            if (!sdata.has("resolve"))
                sdata.setObjectForKey(false, "resolve");
            jo.setObjectForKey(sdata, "data");
        }
        if(jo.length() == 0) {
            return false;
        }
        // doc is marked sync-pending and saved before the task is added.
        doc.markSyncPending(true);
        doc.save();
        RCSyncManager.defaultManager().syncAddTask("bulk", "import", doc.objectId, doc.collectionId, jo);
        return true;
    }

    // create item request
    static public boolean bulkCreate(SyncedObject obj, Boolean merge, Boolean resolve) {
        RCJSONObject json = obj != null ? obj.jsonData() : null;
        if (obj == null || json == null || json.length() == 0) {
            return false;
        }
        RCJSONObject jo = new RCJSONObject();
        jo.setObjectForKey(obj.objectType, "type");
        jo.setObjectForKey("create", "action");
        if (obj.objectId != null) {
            jo.setObjectForKey(SyncedObject.remoteId(obj.objectId), "id");
        }
        if (json != null) {
            RCJSONObject sdata = RCJSONObject.create(json);

            String parent = sdata.stringForKey("parent_id");
            if (parent != null && parent.length() > 0) {
                sdata.setObjectForKey(SyncedObject.remoteId(parent), "parent_id");
            }

            // Only a non-empty item_ids array is converted to remote ids; otherwise it is left as
            // it is.
            RCJSONArray itemIds = sdata.arrayForKey("item_ids");
            if (itemIds != null && itemIds.length() > 0) {
                sdata.setObjectForKey(SyncedObject.remoteIds(itemIds), "item_ids");
            }

            // The object's id is dropped from data because the job's top-level id already carries
            // it in remote form.
            sdata.removeObjectForKey("id");
            if (merge != null) {
                sdata.setObjectForKey(merge, "merge");
            }
            if (resolve != null) {
                sdata.setObjectForKey(resolve, "resolve");
            }
            jo.setObjectForKey(sdata, "data");
        }
        if(jo.length() == 0) {
            return false;
        }

        RCSyncManager.defaultManager().syncAddTask("bulk", "create", obj.objectId, obj.collectionId, jo);
        return true;
    }

    // destroy item request
    static public boolean bulkDestroy(SyncedObject obj) {
        if (obj == null) {
            return false;
        }
        RCJSONObject jo = new RCJSONObject();
        jo.setObjectForKey(obj.objectType, "type");
        jo.setObjectForKey("destroy", "action");
        if (obj.objectId != null) {
            jo.setObjectForKey(SyncedObject.remoteId(obj.objectId), "id");
        }
        if(jo.length() == 0) {
            return false;
        }

        RCSyncManager.defaultManager().syncAddTask("bulk", "destroy", obj.objectId, obj.collectionId, jo);
        return true;
    }

    // add file request
    static public boolean bulkAddFile(ItemFileObject fileobj, boolean merge, boolean resolve) {
        RCJSONObject fileJson = fileobj != null ? fileobj.jsonData() : null;
        if (fileobj == null || fileJson == null || fileJson.length() == 0) {
            return false;
        }

        RCJSONObject jo = new RCJSONObject();
        jo.setObjectForKey("item", "type");
        jo.setObjectForKey("add_file", "action");
        if (fileobj.itemId != null) {
            jo.setObjectForKey(SyncedObject.remoteId(fileobj.itemId), "id");
        }
        if (fileJson != null) {
            RCJSONObject sdata = new RCJSONObject();
            String fn = fileJson.stringForKey("name");
            String fh = fileJson.stringForKey("sha256");
            if (fn == null || fh == null || fn.length() == 0 || fh.length() == 0 ) {
                return false;
            }
            sdata.setObjectForKey(fn, "file_name");
            sdata.setObjectForKey(fileJson.stringForKey("file_type"), "file_type");
            sdata.setObjectForKey(fh, "hash");
            Integer size = fileJson.numberForKey("size");
            // A missing or zero size in the JSON falls back to the size of the file on disk. For
            // example, if size is 0 and the file is 2048 bytes, file_size becomes 2048, while a
            // missing or empty file returns false.
            if (size == null || size.intValue() == 0) {
                long lsize = Helpers.fileSize(fileobj.getFilePathFromData());
                if (lsize > 0) {
                    size = (int)lsize;
                } else {
                    return false;
                }
            }
            sdata.setObjectForKey(size, "file_size");
            Integer pages = fileJson.numberForKey("pages");
            // When pages is missing or 0, PDFTools.addPagesInfo is asked to add page data to sdata
            // from the file instead.
            if (pages != null && pages.intValue() != 0) {
                sdata.setObjectForKey(pages, "pages");
            } else {
                PDFTools.addPagesInfo(sdata, fileobj.getFilePathFromData());
            }
            boolean isPrimary = fileobj.isPrimary();
            // "primary" is set only when true, so a non-primary file's data has no "primary" key.
            if (isPrimary) {
                sdata.setObjectForKey(isPrimary, "primary");
            }
            sdata.setObjectForKey(merge, "merge");
            sdata.setObjectForKey(resolve, "resolve");
            jo.setObjectForKey(sdata, "data");
        }
        if(jo.length() == 0) {
            return false;
        }
        String itemId = fileobj.itemId;
        // This overload also passes the parent item id, next to the file's local id and
        // collection.
        RCSyncManager.defaultManager().syncAddTask("bulk", "add_file", fileobj.objectId, fileobj.collectionId, itemId, jo);
        return true;
    }

    /**
     * Keeps one "colldown" job row in the tasks table. "start", "wait" and "paused" write that row
     * with the given action, "stop" removes it, and any other action returns false without
     * touching the table.
     */
    public static boolean collectionDownload(RCJSONObject info, String action) {
        if (info == null || action == null) return false;

        // The query is a list of [field, operator, value] triples joined by "AND", matching rows
        // of type job named "colldown".
        Vector query = new Vector<Object>() {{
            add(new Vector<Object>() {{
                add("type"); add("="); add("job");
            }});
            add("AND");
            add(new Vector<Object>() {{
                add("name"); add("="); add("colldown");
            }});
        }};
        String gid = SQLDB.tasks().idVal(query);
        // Reusing the found id makes insertOrUpdate overwrite the existing row; without a match, a
        // fresh GUID starts a new row.
        if (gid == null || gid.length() == 0) { gid = Settings.Companion.generateNewGUID(); }

        if (action.equals("start")) {

            // The user id is used as parent, anchor and collection_id, and notbefore is now, so
            // the job can run at once.
            RCJSONObject obj = new RCJSONObject();
            obj.putObject("id", gid);
            obj.putObject("type", "job");
            obj.putObject("name", "colldown");
            obj.putObject("action", action);
            obj.putObject("parent", Settings.Companion.getUserId());
            obj.putObject("anchor", Settings.Companion.getUserId());
            obj.putObject("collection_id", Settings.Companion.getUserId());
            obj.putObject("notbefore", Helpers.dateNow());
            obj.putObject("access", "read");
            obj.putObject("json", info);

            SQLDB.tasks().insertOrUpdate(obj);

        } else if (action.equals("stop")) {

            if (gid != null && gid.length() > 0) {
                SQLDB.tasks().remove(gid);
            }

        } else if (action.equals("wait") || action.equals("paused")) {

            RCJSONObject obj = new RCJSONObject();
            obj.putObject("id", gid);
            obj.putObject("type", "job");
            obj.putObject("name", "colldown");
            obj.putObject("action", action);
            obj.putObject("parent", Settings.Companion.getUserId());
            obj.putObject("anchor", Settings.Companion.getUserId());
            obj.putObject("collection_id", Settings.Companion.getUserId());
            obj.putObject("notbefore", Helpers.dateNow());
            obj.putObject("access", "read");
            obj.putObject("json", info);

            // Only the wait and paused path logs the full task object before it is written.
            Helpers.log("down", " adding download task " + obj.toString());
            SQLDB.tasks().insertOrUpdate(obj);

        } else {
            return false;
        }

        return true;
    }

    /**
     * Keeps one "postprocess" job row per collection, found by parent = item's collection id. Each
     * call resets it to "start" with notbefore set to now; item must be non-null because its
     * collectionId is read first.
     */
    public static boolean postprocessAdd(PdfDocObject item) {
        if (Settings.Companion.getUserId() == null || item.collectionId == null) return false;

        Vector query = new Vector<Object>() {{
            add(new Vector<Object>() {{
                add("type"); add("="); add("job");
            }});
            add("AND");
            add(new Vector<Object>() {{
                add("name"); add("="); add("postprocess");
            }});
            add("AND");
            add(new Vector<Object>() {{
                add("parent"); add("="); add(item.collectionId);
            }});
        }};
        String gid = SQLDB.tasks().idVal(query);
        if (gid == null || gid.length() == 0) { gid = Settings.Companion.generateNewGUID(); }

        RCJSONObject obj = new RCJSONObject();
        obj.putObject("id", gid);
        obj.putObject("type", "job");
        obj.putObject("name", "postprocess");
        obj.putObject("action", "start");
        obj.putObject("parent", item.collectionId);
        obj.putObject("anchor", item.collectionId);
        obj.putObject("collection_id", Settings.Companion.getUserId());
        obj.putObject("notbefore", Helpers.dateNow());
        obj.putObject("access", "read");
        obj.putObject("json", new RCJSONObject());

        // An empty json object is written because this job carries no extra data.
        SQLDB.tasks().insertOrUpdate(obj);
        return true;
    }

    /**
     * Requests full text for one item under the wildcard task id "*". obj must be non-null; an
     * empty remote id returns false.
     */
    public static boolean fullText(SyncedObject obj, boolean force) {
        final String itemId = SyncedObject.remoteId(obj.objectId);
        if (itemId == null || itemId.length() == 0){
            return false;
        }
        final RCJSONObject syncData = new RCJSONObject();
        syncData.putObject("item_ids", new RCJSONArray(){{put(itemId);}});
        syncData.putObject("force", force);
        // The user-level fulltext_active value, true by default, serves as the default for the
        // collection-level lookup. A collection with no own setting therefore follows the user's
        // choice: "get" when active, otherwise "wait".
        Boolean isActive = Settings.Companion.getUserBool("fulltext_active", true, null, false);
        if (Settings.Companion.getUserBool("fulltext_active", isActive, obj.collectionId, false)){
            RCSyncManager.defaultManager().syncAddTask("fulltext", "get", "*", obj.collectionId, obj.collectionId, syncData);
        } else {
            RCSyncManager.defaultManager().syncAddTask("fulltext", "wait", "*", obj.collectionId, obj.collectionId, syncData);
        }
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Standalone

    public static boolean filePending(ItemFileObject fileObject, RCJSONObject responseJSON) {
        RCSyncManager.defaultManager().syncAddTask("filepending", "wait", fileObject.objectId, fileObject.collectionId, fileObject.itemId, responseJSON);
        return true;
    }

    /**
     * Queues an upload of the file's local path and hash to the given upload URL; a missing path,
     * hash, upload id or URL queues nothing.
     */
    public static boolean fileUpload(ItemFileObject obj, String uploadId, String url) {
        String filepath = obj.getFilePathFromData();
        String filehash = obj.fileHash;
        if (filepath == null || filepath.length() == 0 || uploadId == null || url == null || filehash == null) {
            return false;
        }
        RCJSONObject jo = new RCJSONObject();
        jo.setObjectForKey(filepath, "file_path");
        jo.setObjectForKey(filehash, "hash");
        jo.setObjectForKey(uploadId, "upload_id");
        jo.setObjectForKey(url, "upload_url");

        RCSyncManager.defaultManager().syncAddTask("upload", "toupload", obj.objectId, obj.collectionId, obj.itemId, jo);
        return true;
    }

    // get item request
    static public boolean itemGet(PdfDocObject obj) {
        String itemId = obj.objectId;
        String colId = obj.collectionId;
        if (colId != null && colId.length() > 0 && itemId != null && itemId.length() > 0) {
            RCSyncManager.defaultManager().syncAddTask("item", "pull", itemId, colId, new RCJSONObject());
            return true;
        } else {
            return false;
        }
    }

    public RCJSONObject jsonData() {
        // name must be non-null here, and for bulk tasks the stored JSON must hold a "data"
        // object.
        RCJSONObject jo = super.jsonData();
        // bulk tasks get their path and rect numbers rounded once, then stored back
        if (this.name.equals("bulk") && !this.decimalsUpdated) {
            RCJSONObject data = jo.jsonObjectFor("data");

            if (data.has("paths")) {
                data.arrayForKey("paths").roundNumbers();
            }

            if (data.has("rects")) {
                data.arrayForKey("rects").roundNumbers();
            }

            // The rounded JSON is written back under "json", so later loads of this row already
            // hold rounded numbers.
            this.storeObjectValue(jo, "json");
            this.decimalsUpdated = true;
        }
        return jo;
    }

    public boolean isEmpty() {
        if (this.name == null || this.name.length() == 0) return true;
        return false;
    }

    /**
     * Decides whether a queued bulk job can still run. A job without a type cannot, a job without
     * an anchor always can, and otherwise the anchor must exist in the local table for its type.
     */
    public boolean canExecAsBulk() {
        String itemId = this.anchor;
        String type = this.jsonData().stringForKey("type");
        if (type == null || type.length() == 0) { return false; }
        if (itemId == null || itemId.length() == 0) { return true; }

        if (type.equals("item")) {
            // For "item" jobs the anchor may be an item or an annotation, since annotation jobs
            // use type "item"; an anchor missing from items but present in annots still counts as
            // valid.
            boolean valid = SQLDB.items().exists(itemId, -1);
            if (!valid) { valid = SQLDB.annots().exists(itemId, -1); }
            return valid;
        } else if (type.equals("list")) {
            return SQLDB.lists().exists(itemId, -1);
        } else if (type.equals("smartlist")) {
            return SQLDB.smartlists().exists(itemId, -1);
        } else {
            // Types other than item, list and smartlist are not checked against any table and are
            // always allowed.
            return true;
        }
    }

}
