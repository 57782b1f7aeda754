/*
 * Keeps the app's queue of pending sync work in the tasks table and decides what gets queued and
 * what runs next. queueTask is the single entry point for adding work: it works out the access
 * level and notbefore time, then sends fulltext, bulk and other tasks through their own merge or
 * duplicate checks before inserting a new row. fetchTask and fetchJobs read due rows back as
 * SyncTask objects in notbefore order, and isEmpty tells whether anything is left to run. The
 * _finishRequested flag is shared by these paths and stops new queueing and job fetching once set.
 * The wipe and reparent helpers remove or rewrite queued rows when their target changes.
 */
package com.renvira.mobile.sync;

import android.database.DatabaseUtils;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.SyncedObject;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.sqldb2.SQLDB;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

// SyncTask objects
public class SyncTasks extends SyncedObject
{

    public SyncTasks()
    {
        super(SQLDB.tasks(), "tasks");
    }

    //////////////////////////////////////
    // Task Joblist

    public SyncTask taskWithId(final String id)
    {
        SyncTask task = null;
        if(id != null && id.length() != 0)
        {
            // Looks the row up by its id column; returns null both for a null or empty id and when
            // no row is valid for that id.
            RCJSONObject taskjson = objectTable.dictVal(new HashMap<String,Object>(){{ put("id", id); }});
            if(taskjson.valid())
            {
                task = new SyncTask();
                task.parseLocalData(taskjson);
            }
        }
        return task;
    }

    /**
     * Returns the id of a task with this name and parent, whatever its type or collection, or null
     * when either argument is null or empty.
     */
    public String findTask(final String name, final String objectid)
    {
        if(name == null || objectid == null || name.length() == 0 || objectid.length() == 0)
            return null;

        return objectTable.idVal(new HashMap<String,Object>(){{ put("name", name); put("parent", objectid); }});
    }

	// Remove from the queue
	public void closeTask(String taskid)
	{
		if(taskid != null && taskid.length() > 0)
		{
			objectTable.remove(taskid);
		}
	}

    /**
     * Duplicate check for plain sync tasks: true only when a row of type sync already has the same
     * name, parent and collection, so queueTask drops the new one.
     */
    public boolean syncTaskExits(final String name, final String parentid, final String collid)
    {
        if(name == null || parentid == null || collid == null)
            return false;

        String id = objectTable.idVal(new Vector<Object>(){{ add(new Vector<String>(){{ add("type"); add("="); add("sync"); }});
        add("AND");
        add(new Vector<String>(){{ add("name"); add("="); add(name); }});
        add("AND");
        add(new Vector<String>(){{ add("parent"); add("="); add(parentid); }});
        add("AND");
        add(new Vector<String>(){{ add("collection_id"); add("="); add(collid); }});
        }});

        if(id != null && id.length() > 0)
        {
            return true;
        }
        return false;
    }
    // Optimize sync actions to reduce unnecessary job loading and saving
    // Always add if action is view
    // Don't add if destroy is queued
    // If a create is queued, drop it on destroy or patch it with the new data instead of queueing
    public boolean isBulkNeeded(final String action, final String parent, final String collid, RCJSONObject chainOp)
    {
        // Returns true when a new bulk row should be inserted and false when the request was
        // absorbed or is not needed. For example, an update while a bulk create for the same
        // parent and collection is queued merges its data into that create and returns false.
        // Actions other than destroy, add_items, remove_items and update still return true even
        // when a create is pending.
        if(action == null || parent == null || collid == null)
            return false;

        if(action.equals("view"))
            return true;

        String id1 = objectTable.idVal(new Vector<Object>(){{ add(new Vector<String>(){{ add("type"); add("="); add("sync"); }});
        add("AND");
        add(new Vector<String>(){{ add("name"); add("="); add("bulk"); }});
        add("AND");
        add(new Vector<String>(){{ add("action"); add("="); add("destroy"); }});
        add("AND");
        add(new Vector<String>(){{ add("parent"); add("="); add(parent); }});
        add("AND");
        add(new Vector<String>(){{ add("collection_id"); add("="); add(collid); }});
        }});
        if(id1 != null && id1.length() > 0) // Already pending destroy, so don't add
            return false;

        String id2 = objectTable.idVal(new Vector<Object>(){{ add(new Vector<String>(){{ add("type"); add("="); add("sync"); }});
        add("AND");
        add(new Vector<String>(){{ add("name"); add("="); add("bulk"); }});
        add("AND");
        add(new Vector<String>(){{ add("action"); add("="); add("create"); }});
        add("AND");
        add(new Vector<String>(){{ add("parent"); add("="); add(parent); }});
        add("AND");
        add(new Vector<String>(){{ add("collection_id"); add("="); add(collid); }});
        }});

        if(id2 != null && id2.length() > 0)
        {
            SyncTask task = taskWithId(id2);
            if(action.equals("destroy"))
            {
                closeTask(id2); // close pending create op
                return false; // do not requeue destroy item
            }

            // The queued create's payload is replaced with the object's current local data, so the
            // separate item change needs no row of its own.
            if(action.equals("add_items") || action.equals("remove_items")) // patch the queued create item with newest local data
            {
                String objecttype = chainOp.stringForKey("type");
                SyncedObject item = PdfDocManager.defaultManager().lookupObject(task.parent, objecttype);
                if(item != null)
                    task.swapData(item.jsonData());
                return false;
            }
            else if(action.equals("update"))
            {
                // When the pending create has no json data, nothing is merged and the method falls
                // through to true, so the update is queued normally.
                RCJSONObject existingData = task.jsonData();
                if(existingData != null)
                {
                    RCJSONObject newData = chainOp.jsonObjectFor("data");
                    newData = RCJSONObject.extend(existingData.jsonObjectFor("data"), newData);
                    existingData.setObjectForKey(newData, "data");
                    task.saveWithJson(existingData);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns true only when the change was folded into an already queued bulk row with the same
     * action, parent and collection; false means the caller must insert its own row.
     */
    public boolean isBulkMerged(final String action, final String parent, final String collid, RCJSONObject chainOp, String notbefore)
    {
        if(action == null || parent == null || collid == null)
            return false;

        boolean mergingactions = false;
        for(String s : new Vector<String>(){{ add("update"); add("update_annotation"); }}) // list actions here that merge calls
            if(action.equals(s))
                mergingactions = true;

        if(!mergingactions) // allows non-merge calls to pass through
            return false;

        RCJSONObject bulkjob = objectTable.dictVal(new Vector<Object>(){{ add(new Vector<String>(){{ add("type"); add("="); add("sync"); }});
        add("AND");
        add(new Vector<String>(){{ add("name"); add("="); add("bulk"); }});
        add("AND");
        add(new Vector<String>(){{ add("action"); add("="); add(action); }});
        add("AND");
        add(new Vector<String>(){{ add("parent"); add("="); add(parent); }});
        add("AND");
        add(new Vector<String>(){{ add("collection_id"); add("="); add(collid); }});
        }});

        if(bulkjob == null || bulkjob.length() == 0)
            return false;

        // The stored json is rebuilt from its string form, so the extend call starts from a
        // separate object rather than the one held inside bulkjob.
        RCJSONObject existingjson = RCJSONObject.create(bulkjob.jsonObjectFor("json").toString());
        RCJSONObject newjson = RCJSONObject.extend(existingjson, chainOp);
        // Passing a notbefore moves the merged row's run time to the newest request's time.
        if(notbefore != null)
            bulkjob.setObjectForKey(notbefore, "notbefore");
        bulkjob.setObjectForKey(newjson, "json");
        // A result of zero from insertOrUpdate reports a failed save, and then the caller queues a
        // fresh row instead.
        if(objectTable.insertOrUpdate(bulkjob) != 0)
        {
            return true;
        }
        return false;
    }

    // Merges the new items into a queued fulltext job; the job takes the new notbefore and becomes "full" once it holds enough items
    public boolean isFullTextMerged(final String action, final String parent, final String collid, RCJSONObject chainOp, String notbefore)
    {
        // Unlike the bulk case, the lookup ignores parent and matches only on type job, name
        // fulltext, action and collection, so items from different parents share one queued row.
        if(action == null || parent == null || collid == null)
            return false;

        RCJSONObject fts = objectTable.dictVal(new Vector<Object>(){{ add(new Vector<String>(){{ add("type"); add("="); add("job"); }});
        add("AND");
        add(new Vector<String>(){{ add("name"); add("="); add("fulltext"); }});
        add("AND");
        add(new Vector<String>(){{ add("action"); add("="); add(action); }});
        add("AND");
        add(new Vector<String>(){{ add("collection_id"); add("="); add(collid); }});
        }});

        if(fts == null || fts.length() == 0)
            return false;

        RCJSONObject ftjson = fts.jsonObjectFor("json");
        // A queued row without an item_ids array is not merged, so the caller inserts a new
        // fulltext job.
        RCJSONArray itemidarr = ftjson.arrayForKey("item_ids");
        if(itemidarr == null)
            return false;

        RCJSONObject newjson = RCJSONObject.extend2(ftjson, chainOp);
        if(notbefore != null)
            fts.setObjectForKey(notbefore, "notbefore");
        fts.setObjectForKey(newjson, "json");

        // The count tested is that of the array read before merging, so for example a row already
        // holding 9 ids has its action changed to full.
        if(itemidarr.length() >= 9)
        {
            fts.setObjectForKey("full", "action");
        }

        if(objectTable.insertOrUpdate(fts) != 0)
        {
            return true;
        }

        return false;
    }

    // Queue a task in the sync queue
    public boolean queueTask(String name, String action, String parent, String collectionid, RCJSONObject chainOp, final float delay)
    {
        return queueTask(name, action, parent, collectionid, "", chainOp,  delay);
    }

    // delay is in seconds
    public boolean queueTask(String name, String action, String parent, String collectionid, String anchor, RCJSONObject chainOp, final float delay)
    {
        // The finish flag is checked again after the argument checks, so a finish requested in
        // between still blocks the insert.
        if(_finishRequested)
            return false;

        if(name == null || parent == null || action == null || collectionid == null || collectionid.length() == 0)
            return false;

        if(Settings.Companion.getUserId() == null || _finishRequested)
            return false;

        // With no anchor the parent is used, so wipeTaskWithAnchor(parent) can later remove the
        // task.
        if(anchor == null || anchor.length() == 0)
            anchor = parent;

        String type = "sync";
        String access = "write";

        // Only these names are marked read; when the sync license is off, isEmpty and the fetch
        // methods keep only read rows, so other tasks wait.
        if(name.equals("subscription") || name.equals("collections") || name.equals("collection_pull"))
            access = "read";

        // Collection ids of one character, such as "*", skip the canChange check.
        if(collectionid.length() > 1 && name.equals("bulk") && !CollectionObject.canChange(collectionid)) // community collection changes not allowed
            return false;

        // The delay is added in milliseconds, for example 2.5 becomes a notbefore 2500 ms from
        // now; a negative delay gives a past time, so the task is due at once and sorts ahead of
        // later rows.
        Date time = new Date(new Date().getTime()+(long)(delay*1000));
        Helpers.stringFromDate(time);
        String notbefore = Helpers.stringFromDate(time);
        if(notbefore == null)
            notbefore = Helpers.dateNow();

        // Handle FTS merging

        if(name.equals("fulltext"))
        {
            // A merged fulltext request returns false, so false here does not always mean failure.
            if(isFullTextMerged(action, parent, collectionid, chainOp, notbefore))
                return false;
            type = "job";
        }
        else if(name.equals("bulk"))
        {
            if(!isBulkNeeded(action, parent, collectionid, chainOp)) // destroy logic here
                return false;

            if(isBulkMerged(action, parent, collectionid, chainOp, notbefore))
                return false;
        }
        else
        {
            if(syncTaskExits(name, parent, collectionid))
                return false;
        }

        // The new row gets a freshly generated GUID, so two calls that pass every merge and
        // duplicate check make two rows.
        RCJSONObject js = new RCJSONObject();

        js.putObject("id", Settings.Companion.generateNewGUID());
        js.putObject("type", type);
        js.putObject("name", name);
        js.putObject("action", action);
        js.putObject("parent", parent);
        js.putObject("anchor", anchor);
        js.putObject("collection_id", collectionid);
        js.putObject("notbefore", notbefore);
        js.putObject("access", access);
        js.putObject("json", chainOp);

        if(objectTable.insertOrUpdate(js) != 0)
        {
            return true;
        }

        return false;
    }

    public static void empty() { SQLDB.tasks().empty(); }

    public static void ping()
    {
        // A start delay of 0 asks the sync worker to start at once.
        RCSyncManager.defaultManager().startSyncWorker(0f);
    }

    /**
     * Returns true when no runnable row is left, with upcoming limiting the check to rows already
     * due. Rows whose action is wait or paused never count, and once a finish is requested only
     * sync rows are considered, because fetchJobs then returns no jobs.
     */
    public boolean isEmpty(boolean upcoming)
    {
        Vector<Object> filter = new Vector<>();

        if(_finishRequested)
            filter.add(new Vector<Object>(){{ add("type"); add("="); add("sync"); }});
        else
            filter.add(new Vector<Object>(){{ add(new Vector<Object>(){{ add("type"); add("="); add("sync"); }}); add("OR"); add(new Vector<Object>(){{ add("type"); add("="); add("job"); }}); }});

        filter.add("AND");

        filter.add(new Vector<Object>(){{ add("action"); add("!="); add("wait"); }});

        filter.add("AND");

        filter.add(new Vector<Object>(){{ add("action"); add("!="); add("paused"); }});

        if(upcoming)
        {
            filter.add("AND");
            // This single-entry condition is a SQLite expression that keeps only rows whose
            // notbefore time has passed.
            filter.add(new Vector<Object>(){{ add("datetime(notbefore) <= datetime('now')"); }});
        }

        if(!Settings.Companion.syncLicenseEnabled())
        {
            filter.add("AND");
            filter.add(new Vector<Object>(){{ add("access"); add("="); add("read"); }});
        }
        if(!Settings.Companion.getUserBool("fulltext_active", true, null, false))
        {
            filter.add("AND");
            filter.add(new Vector<Object>(){{ add("name"); add("!="); add("fulltext"); }});
        }

        String test = objectTable.idVal(filter);
        return (test == null || test.length() == 0);
    }

    /**
     * Set by requestFinish and cleared by cancelFinish; read by queueTask, isEmpty and fetchJobs.
     */
    protected boolean _finishRequested = false;
    public boolean isFinishRequested() { return _finishRequested; }

    /**
     * Returns due rows of type job, oldest notbefore first, stopping at count. A count of zero or
     * less never equals the list size after an add, so in that case every due job is returned.
     */
    public Vector<SyncTask> fetchJobs(int count)
    {
        RCJSONObject anchorsDone = new RCJSONObject();

        Vector<SyncTask> jobs = new Vector<SyncTask>();
        if(_finishRequested)
            return jobs;

        Vector<Object> filter = new Vector<>();

        filter.add(new Vector<Object>(){{ add("type"); add("="); add("job"); }});
        filter.add("AND");
        filter.add(new Vector<Object>(){{ add("datetime(notbefore) <= datetime('now')"); }});
        filter.add("AND");
        filter.add(new Vector<Object>(){{ add("action"); add("!="); add("wait"); }});

        if(!Settings.Companion.syncLicenseEnabled())
        {
            filter.add("AND");
            filter.add(new Vector<Object>(){{ add("access"); add("="); add("read"); }});
        }
        if(!Settings.Companion.getUserBool("fulltext_active", true, null, false))
        {
            filter.add("AND");
            filter.add(new Vector<Object>(){{ add("name"); add("!="); add("fulltext"); }});
        }

        // Load all tasks in the next sync
        Vector<RCJSONObject> tjobs = objectTable.dictVals(filter, null, new Vector<Object>(){{ add("notbefore ASC"); }});
        if(tjobs == null)
            return new Vector<SyncTask>();

        for(RCJSONObject tjson : tjobs)
        {
            SyncTask st = new SyncTask();
            st.parseLocalData(tjson);

            // The filter already drops wait rows, so in effect this skips colldown rows whose
            // action is paused; paused rows with other names are still returned.
            if(st.name.equals("colldown") && (st.action.equals("wait") || st.action.equals("paused")))
                continue;

            jobs.add(st);
            anchorsDone.setObjectForKey(st.parent, st.anchor);

            if(jobs.size() == count)
                return jobs;
        }
        return jobs;
    }

    // Returns the due sync tasks, or the next job when none are due
    public Vector<SyncTask> fetchTask(int count)
    {
        // Returns null instead of a list once the main activity is destroyed, so callers must
        // handle null.
        if (MainActivity.main().isDestroyed()) return null;
        RCJSONObject anchorsDone = new RCJSONObject();

        Vector<SyncTask> jobs = new Vector<SyncTask>();
        Vector<Object> filter = new Vector<>();

        // Unlike fetchJobs, this query neither checks _finishRequested nor filters out fulltext,
        // so due sync rows are returned during a finish.
        filter.add(new Vector<Object>(){{ add("type"); add("="); add("sync"); }});
        filter.add("AND");
        filter.add(new Vector<Object>(){{ add("datetime(notbefore) <= datetime('now')"); }});
        filter.add("AND");
        filter.add(new Vector<Object>(){{ add("action"); add("!="); add("wait"); }});

        if(!Settings.Companion.syncLicenseEnabled())
        {
            filter.add("AND");
            filter.add(new Vector<Object>(){{ add("access"); add("="); add("read"); }});
        }

        // Load all tasks in the next sync
        Vector<RCJSONObject> tjobs = objectTable.dictVals(filter, null, new Vector<Object>(){{ add("notbefore ASC"); }});
        // When no sync row is due, at most one job is handed out, so jobs run one per call while
        // sync tasks take priority.
        if(tjobs == null || tjobs.size() == 0)
            return fetchJobs(1);

        for(RCJSONObject tjson : tjobs)
        {
            SyncTask st = new SyncTask();
            st.parseLocalData(tjson);

            jobs.add(st);
            anchorsDone.setObjectForKey(st.parent, st.anchor);

            if(jobs.size() == count)
                return jobs;
        }
        return jobs;
    }

    /**
     * True when any row named filepending exists, whatever its type or due time.
     */
    public boolean hasPendingUploads()
    {
        Vector<Object> filter = new Vector<>();

        filter.add(new Vector<Object>(){{ add("name"); add("="); add("filepending"); }});
        return objectTable.exists(filter);
    }

    /**
     * Loads every row named upload, of any type, oldest created first, and does not check due time
     * or the finish flag.
     */
    public Vector<SyncTask> restartFiles()
    {
        Vector<SyncTask> files = new Vector<SyncTask>();

        Vector<Object> filter = new Vector<>();
        filter.add(new Vector<Object>(){{ add("name"); add("="); add("upload"); }});

        Vector<RCJSONObject> tjobs = objectTable.dictVals(filter, null, new Vector<Object>(){{ add("created ASC"); }});
        for(RCJSONObject tjson : tjobs)
        {
            SyncTask st = new SyncTask();
            Helpers.log("synctask", "Sync Task --- ");
            Helpers.log("synctask", "Sync task "+tjson.toString());
            Helpers.log("synctask", "Sync Task +++ ");
            st.parseLocalData(tjson);
            files.add(st);
        }

        return files;
    }

    /**
     * Unlike hasPendingUploads, this only returns filepending rows of type sync, ordered by
     * creation time.
     */
    public Vector<SyncTask> pendingFiles()
    {
        Vector<SyncTask> files = new Vector<SyncTask>();

        Vector<Object> filter = new Vector<>();

        filter.add(new Vector<Object>(){{ add("type"); add("="); add("sync"); }});
        filter.add("AND");
        filter.add(new Vector<Object>(){{ add("name"); add("="); add("filepending"); }});

        Vector<RCJSONObject> tjobs = objectTable.dictVals(filter, null, new Vector<Object>(){{ add("created ASC"); }});
        for(RCJSONObject tjson : tjobs)
        {
            SyncTask st = new SyncTask();
            st.parseLocalData(tjson);
            files.add(st);
        }

        return files;
    }

    /**
     * Removes every sync row with this name through closeTask; job rows with the same name are
     * left.
     */
    public void wipeTaskWithName(String name)
    {
        if(name == null || name.length() == 0)
            return;

        Vector<Object> filter = new Vector<>();

        filter.add(new Vector<Object>(){{ add("type"); add("="); add("sync"); }});
        filter.add("AND");
        filter.add(new Vector<Object>(){{ add("name"); add("="); add(name); }});

        for(String id : objectTable.idsVal(filter))
            closeTask(id);
    }

    /**
     * Removes rows of any type or name whose anchor matches, which covers tasks queued without an
     * explicit anchor since their anchor is their parent.
     */
    public void wipeTaskWithAnchor(String anchor)
    {
        if(anchor == null || anchor.length() == 0)
            return;

        Vector<Object> filter = new Vector<>();

        filter.add(new Vector<Object>(){{ add("anchor"); add("="); add(anchor); }});

        for(String id : objectTable.idsVal(filter))
            closeTask(id);
    }

    /**
     * Static form for callers without an instance, removing the matching rows directly through
     * SQLDB.tasks().
     */
    static public void wipeTaskWithAnchor2(String anchor)
    {
        if(anchor == null || anchor.length() == 0)
            return;

        Vector<Object> filter = new Vector<>();

        filter.add(new Vector<Object>(){{ add("anchor"); add("="); add(anchor); }});

        for(String id : SQLDB.tasks().idsVal(filter))
            SQLDB.tasks().remove(id);
    }

    public boolean reparentItemTasks(String oldparentid, String newparentid)
    {
        if(oldparentid == null || oldparentid.length() == 0 || newparentid == null || newparentid.length() == 0)
            return false;

        // sqlEscapeString quotes and escapes both ids, so they are inserted into the SQL below as
        // string literals.
        String oldid = DatabaseUtils.sqlEscapeString(oldparentid);
        String newid = DatabaseUtils.sqlEscapeString(newparentid);

        // The parent column is rewritten last because all three statements select rows by the old
        // parent; updating it first would leave the json and anchor statements matching no rows.
        // REPLACE swaps every occurrence of the old id inside the stored json text.
        SQLDB.exec(String.format(Locale.ENGLISH, "UPDATE tasks SET json = REPLACE(json, %s,%s) WHERE parent = %s", oldid, newid, oldid));
        SQLDB.exec(String.format(Locale.ENGLISH, "UPDATE tasks SET anchor = REPLACE(anchor, %s,%s) WHERE parent = %s", oldid, newid, oldid));
        SQLDB.exec(String.format(Locale.ENGLISH, "UPDATE tasks SET parent = REPLACE(parent, %s,%s) WHERE parent = %s", oldid, newid, oldid));

        return true;
    }
    public void queuePending(float delay)
    {
        // The delay is multiplied by four, so queuePending(1.0f) gives a notbefore 4 seconds
        // ahead; the pending row goes through the plain duplicate check, so only one is queued.
        queueTask("pending", "", "", "*", new RCJSONObject(), delay*4f);
    }

    public void queueStartTask()
    {
        // Existing start rows are wiped first because syncTaskExits would otherwise reject the new
        // ones as duplicates and leave the old times in place.
        wipeTaskWithName("subscription");
        wipeTaskWithName("collections");
        wipeTaskWithName("collection_pull");
        wipeTaskWithName("webcollection_pull");
        // The negative delays put these rows far in the past, about 9,999,900 ms ago for
        // subscription, and their small differences make them run in order: subscription, then
        // collections, then collection_pull.
        queueTask("subscription", "update", "*", "*", new RCJSONObject(), -9999.9f);
        queueTask("collections", "pull", "*", "*", new RCJSONObject(), -9999.8f);
        queueTask("collection_pull", "pull", "*", "*", new RCJSONObject(), -9999.0f);
        if(hasPendingUploads())
            queuePending(1.0f);
    }
    public void queueSubscription()
    {
        queueTask("subscription", "update", "*", "*", new RCJSONObject(), -9999.9f);
    }

    public void queueWebCollection(String collid)
    {
        // Rows anchored to this collection id are wiped first, so a queued pull for the same
        // collection does not block the new one.
        wipeTaskWithAnchor(collid);

        RCJSONObject chainOp = new RCJSONObject();
        chainOp.putObject("collid", collid);

        // The delay of about -99999.7 s is earlier than the start tasks' times, so this pull sorts
        // ahead of them.
        queueTask("webcollection_pull", "pull", "*", "*", collid, chainOp, -99999.7f);
    }

    public void queueCollections()
    {
        wipeTaskWithName("collections");
        wipeTaskWithName("collection_pull");
        queueTask("collections", "pull", "*", "*", new RCJSONObject(), -9999.8f);
        queueTask("collection_pull", "pull", "*", "*", new RCJSONObject(), -9999.0f);
    }

    public void requestFinish()
    {
        // stops queueing new tasks and fetching jobs while the sync finishes what it's already doing
        _finishRequested = true;
    }

    public void cancelFinish()
    {
        _finishRequested = false;
    }

}
