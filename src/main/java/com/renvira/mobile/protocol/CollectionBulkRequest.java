/*
 * Batches collection sync tasks into one POST to the sync server's bulk endpoint. Callers add
 * tasks through addTask until it reports that the batch is full, then send the request, whose body
 * prepareData wraps as {"data":[...]}, and call clear() before reusing it. _requestData and
 * _requestTasks grow in step, so entry i of the array and task i of the vector describe the same
 * task. Failed replies are reported to the sync manager together with the request URI and payload.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.sync.RCSyncManager;
import com.renvira.mobile.sync.SyncTask;

import io.sentry.Sentry;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class CollectionBulkRequest extends CollectionRequest {

    public RCJSONArray resultArray;
    public String syncTime;
    protected RCJSONArray _requestData;
    protected Vector<SyncTask> _requestTasks;
    protected String _resultData;

    /**
     * Soft cap on the number of tasks per request; addTask ignores it when called with force.
     */
    public static final int COLLECTION_BULK_MAX_ITEMS = 50;

    public CollectionBulkRequest(DataRequest.DataRequestListener listener, String method) {
        super(listener, method, ResponseJSONObject);
    }

    static public CollectionBulkRequest request(DataRequest.DataRequestListener listener, String collId) {
        CollectionBulkRequest req  = new CollectionBulkRequest(listener, "POST");
        req.collId = collId;
        req._requestData = new RCJSONArray();
        req._requestTasks = new Vector<SyncTask>();
        return req;
    }

    /**
     * Only "add_file" actions are checked. A task without a non-empty "hash", or with a missing or
     * zero "file_size", yields null, which addTask turns into a terminated task. Any exception,
     * including the one from action.equals when "action" is missing, is reported to Sentry and the
     * task is passed on unchanged.
     */
    private RCJSONObject validateAndFixData(RCJSONObject task) {
        try  {
            String action = task.stringForKey("action");
            if (action.equals("add_file")) {
                RCJSONObject data = task.jsonObjectFor("data");

                if (data == null) {
                    return task;
                }

                String file_name = data.stringForKey("file_name");
                String file_hash = data.stringForKey("hash");

                if (file_hash == null || file_hash.length() == 0) {
                    // task is invalid, do not add this task to the sync job
                    return null;
                }

                // Trims the name and strips newlines, carriage returns and tabs, so "
                // report.pdf\n" becomes "report.pdf". An empty result becomes "Article file". The
                // data object is rewritten only when the cleaned name differs from the stored one.
                String fileName = (file_name != null ? file_name : "").trim().replace("\n", "").replace("\r", "").replace("\t", "");
                String fileNameClean = fileName;
                fileNameClean.replaceAll("^[\\p{L}\\p{N}_\\-.~]+$", "");
                if (fileNameClean.length()<=0) fileNameClean = "Article file";
                if (!fileNameClean.equals(file_name)) {
                    data.setObjectForKey(fileNameClean, "file_name");
                    task.setObjectForKey(data, "data");
                }

                Integer file_size = data.numberForKey("file_size");

                if (file_size == null || file_size == 0) {
                    // task is invalid, do not add this task to the sync job
                    return null;
                }
            }
        } catch (Exception e) {
            // ignore task checking and fixing if it fails due to an unexpected error
            String errorMessage = "Name:CollectionBulkRequest:validateAndFixData\n" + e.toString();
            Sentry.captureMessage(errorMessage + "\n");
        }
        return task;
    }

    /**
     * Returns true when the task was consumed, either queued or marked terminated because it
     * cannot run in a bulk request. Returns false when the batch already holds 50 entries and
     * force is off, or when the task yields no data or fails validation. For example, with 50
     * queued and force off nothing is added, so the caller should send this batch first.
     */
    public boolean addTask(SyncTask task, boolean force) {
        if (force || _requestData.length() < COLLECTION_BULK_MAX_ITEMS) {
            if (!task.canExecAsBulk()) {
                // not good to continue, set task final ...
                task.terminated = true;
                return true;
            }

            RCJSONObject taskData = task.jsonData();
            if (task != null && taskData != null) {
                taskData = validateAndFixData(taskData);
                if (taskData != null && taskData.length() > 0) {
                    _requestData.put(taskData);
                    _requestTasks.add(task);
                    return true;
                } else {
                    task.terminated = true;
                }
            }
        }
        return false;
    }

    @Override
    protected String getUri() {
        String itemUrl = "";

        itemUrl += String.format(Locale.ENGLISH, "%scollections/%s/bulk",
                Settings.Companion.getSyncServerAddress(), collId);

        // A stored positive reset marker is sent as collection_last_reset; when it is zero or
        // absent, no query string is added.
        Integer syncLastReset = Settings.Companion.readSyncCollectionLastReset(collId);
        if (syncLastReset != null && syncLastReset > 0) {
            itemUrl += String.format(Locale.ENGLISH, "?collection_last_reset=%d", syncLastReset);
        }

        return itemUrl;
    }

    @Override
    public String prepareData() {
        if (_requestData != null) {
            RCJSONObject bulk = new RCJSONObject();
            bulk.setObjectForKey(_requestData, "data");
            return bulk.toString();
        }
        return null;
    }

    @Override
    protected boolean validateResult(Activity activity, Map<String, List<String>> headers) {
        // The server time is read before the body check, so it is kept even when the reply reports
        // an error.
        List<String> v = headers.get("X-Renvira-Sync-Server-Time");
        if (v != null && v.size() > 0) {
            syncTime = v.get(0);
        }

        RCJSONObject z = responseJSONObject(false);
        if (z == null) {
            return false;
        }

        String status = z.getString("status");
        if (status != null && status.equals("error")) {
            // {"status":"error","code":"collection_reset","result":{"collection_last_reset":1573042710772,"noaction":[40,41,56]}}
            String code = z.getString("code");
            // A "collection_reset" code is recorded in resultError so it can be told apart from
            // other failures; both paths still return false.
            if (code != null && code.equals("collection_reset")) {
                resultError = "collection_reset";
            }
            logError();
            return false;
        }

        // Any status other than "ok", including a missing one, counts as a failure and is logged.
        if (status == null || !status.equals("ok")) {
            // FIXME: set error message?
            logError();
            return false;
        }

        resultArray = z.arrayForKey("result");
        return true;
    }

    public RCJSONArray reqData() {
        return _requestData;
    }
    public Vector<SyncTask> reqTasks() { return _requestTasks; }
    public boolean hasData() {
        return _requestData.length() > 0;
    }
    /**
     * Replaces both lists together so they stay aligned, after which the object can collect a new
     * batch.
     */
    public void clear() {
        _requestData = new RCJSONArray();
        _requestTasks = new Vector<SyncTask>();
    }
    private void logError() {
        RCJSONObject params = new RCJSONObject();
        String uri = getUri();
        if (uri != null)
            params.setObjectForKey(uri, "reqUri");
        if (_requestData != null)
            params.setObjectForKey(_requestData, "reqData");
        if (_resultData != null)
            params.setObjectForKey(_resultData, "resultData");
        RCSyncManager.defaultManager().notifyError("CollectionBulkRequest", params, true, true);
    }
    public String resultData() {
        return _resultData;
    }

}
