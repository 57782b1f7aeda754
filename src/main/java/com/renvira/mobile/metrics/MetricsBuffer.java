/*
 * Uploads locally queued metrics files to the server in batches from one shared instance. send
 * starts a background thread that holds the articleSessionIds lock and alternates between posting
 * up to 20 create_ files and up to 20 update_ files, for at most 50 rounds. After a create batch
 * succeeds, the returned server ids are paired with the local article session ids. finishUpload
 * then rewrites the matching update_ files under the server id before deleting the uploaded files.
 * activeFiles and articleSessionIds are shared state that each batch fills and finishUpload
 * clears.
 */
package com.renvira.mobile.metrics;

import android.util.Log;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.protocol.MetricsCreateBatchSessionRequest;
import com.renvira.mobile.protocol.MetricsUpdateBatchSessionRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class MetricsBuffer {

    private static MetricsBuffer metricsBuffer = null; // metrics singleton
    /**
     * Creates the shared instance on the first call and returns that same instance on later calls.
     */
    public static MetricsBuffer buffer() {
        if (metricsBuffer == null) {
            metricsBuffer = new MetricsBuffer();
        }
        return metricsBuffer;
    }

    private final int metricsSendFreq = 15;
    /**
     * Set true in send before the thread starts and false when the thread finishes; a send call in
     * between returns at once.
     */
    private boolean metricsSending = false; // do not send metrics if already sending

    private int metricsCounter = 0;
    private Object locker = new Object();

    /**
     * Maps the local article session ids sent in a create batch to the ids the server returned for
     * them. The upload thread also locks on this map for its whole run.
     */
    final HashMap<String, String> articleSessionIds = new HashMap<String, String>();

    /**
     * Paths of the files in the batch being uploaded now; finishUpload deletes exactly these.
     */
    Vector<String> activeFiles = new Vector<String>();

    /**
     * Returns a built session only when the document has a non-empty doi and the session came out
     * valid. Otherwise it returns an empty, invalid session, so callers never get null.
     */
    public MetricsSession createSessionFromDoc(PdfDocObject pdfDocObject) {
        String doi = pdfDocObject.getObjectValue("doi");
        if (doi == null || doi.length() == 0) return new MetricsSession();

        MetricsSession session = new MetricsSession(pdfDocObject);
        if (session.isValid()) {
            return session;
        }

        return new MetricsSession();
    }
    
    // gets all files with prefix path
    private Vector<String> findFilesWithPrefix(String prefix, int max) {
        // Collects full paths in the metrics directory whose names start with prefix. The loop
        // stops at max only when max is positive.
        Vector<String> files = new Vector<String>();

        String pathMetrics = PdfDocManager.defaultManager().pathForMetrics();
        Vector<String> allFiles = Helpers.listDirectory(pathMetrics, prefix, null, max);
        if (allFiles.size() == 0) return files;

        for (String nextFile : allFiles) {
            // Re-checks the prefix on each name instead of relying only on the listing's filter.
            if (nextFile.startsWith(prefix) == false) continue;

            // Example: directory /m and name create_a.json give /m/create_a.json.
            String pathFile = String.format(Locale.ENGLISH, "%s/%s", pathMetrics, nextFile);
            files.add(pathFile);

            if (max > 0 && files.size() >= max) return files;
        }

        return files;
    }

    /**
     * Clears any earlier batch's state, then sends up to 20 create_ files in one gzip POST and
     * blocks until it gets a status. Returns false only on status -4; every other outcome,
     * including finding no files, returns true.
     */
    private boolean startSendingCreate() {
        boolean moreFiles = true;
        activeFiles.removeAllElements();
        articleSessionIds.clear();

        Vector<String> files = findFilesWithPrefix("create_", 20);
        if (files.size() > 0) {
            moreFiles = true;

            activeFiles = new Vector<String>(files);

            MetricsCreateBatchSessionRequest createRequest = 
                MetricsCreateBatchSessionRequest.requestWithFiles(files, null);
            createRequest.enableGzipForPost = true;
            int status = createRequest.startBlocked();

            if (status == -4) {
                moreFiles = false;
            } else {
                // On status 1 or 0, pairs each sent id with the returned id at the same index. A
                // sent id with no returned id at its index is left unmapped, so its update files
                // keep the local id. Other statuses leave the files on disk for a later round.
                if (status == 1 || status == 0) {
                    // build map of previous article session ids and new ones
                    for (int i=0;i<createRequest.inputArticleSessionGuids.size();i++) {       
                        String oldArticleSessionId = createRequest.inputArticleSessionGuids.get(i);                 
                        if (i<createRequest.returnedArticleSessionids.size()) {
                            String newArticleSessionId = createRequest.returnedArticleSessionids.get(i);    
                            articleSessionIds.put(oldArticleSessionId, newArticleSessionId);
                        }
                    }

                    finishUpload(true);
                }
            }
        }

        return moreFiles;
    }

    /**
     * Returns true when update files were found and the status was not -4, and false when none
     * were found. Files are deleted only on status 1 or 0.
     */
    private boolean startSendingUpdate() {
        boolean moreFiles = false;

        Vector<String> files = findFilesWithPrefix("update_", 20);
        if (files.size() > 0) {
            moreFiles = true;

            activeFiles = new Vector<String>(files);

            MetricsUpdateBatchSessionRequest updateRequest = 
                MetricsUpdateBatchSessionRequest.requestWithFiles(files, null);
            updateRequest.enableGzipForPost = true;
            int status = updateRequest.startBlocked();
            
            if (status == -4) {
                moreFiles = false;
            } else if (status == 1 || status == 0) {
                finishUpload(false);
            }
        }        

        return moreFiles;
    }
  
    // pushes metrics to server
    public void send() {
        // Returns at once if an upload thread is already running or no user is logged in.
        if (metricsSending) return;
        if (!Settings.Companion.isUserLogged()) return;

        metricsSending = true;

        // The blocking requests run off the calling thread, and the loop ends after 50 rounds even
        // if files remain.
        new Thread(() -> {
            synchronized (articleSessionIds) {
                boolean moreFiles = true;
                int n=0;

                while (moreFiles && n < 50) {
                    n++;
                    moreFiles = startSendingCreate();
                    if (moreFiles) {
                        boolean moreCreate = findFilesWithPrefix("create_", 1).size() > 0;
                        boolean hasUpdate = findFilesWithPrefix("update_", 1).size() > 0;
                        // Another round runs if update files were sent, or if create files remain
                        // while no update files wait. Example: create files left and no update
                        // files gives true.
                        moreFiles = startSendingUpdate() || (moreCreate && !hasUpdate);
                    }
                }

                metricsSending = false;
            }
        }).start();
    }

    /**
     * For a create batch, first moves each mapped session's update files to the server id, then
     * deletes every file in activeFiles and resets the shared state.
     */
    private void finishUpload(boolean isCreate) {
        if (isCreate == true) {
            for (String localSessionId : articleSessionIds.keySet()) {
                String serverSessionId = articleSessionIds.get(localSessionId);

                // check how many update sessions we are expecting
                String pathMetrics = PdfDocManager.defaultManager().pathForMetrics();

                // Finds the first missing index of update_<localId>_<n>.json. Example: _0 and _1
                // exist, so the search stops at 2 and the rename loop walks from 1 down to 0.
                int startIndex = 0;
                boolean startIndexFound = false;
                for (startIndex = 0; startIndex < Integer.MAX_VALUE; startIndex++) {
                    String pathMetricsUpdate = String.format(Locale.ENGLISH, "%s/update_%s_%d.json", pathMetrics, localSessionId, startIndex);
                    if (Helpers.fileExists(pathMetricsUpdate)) continue;

                    startIndexFound = true;
                    break;
                }

                // now rename all update sessions with new article session id
                for (int i = startIndexFound ? startIndex - 1 : startIndex; i >= 0; i--) {
                    String oldFilePath = String.format(Locale.ENGLISH, "%s/update_%s_%d.json", pathMetrics, localSessionId, i);
                    if (Helpers.fileExists(oldFilePath) == false) {
                        continue;
                    }
 
                    // The new path swaps the local id for the server id, and the body's
                    // article_session_id is set to match.
                    String newFilePath = oldFilePath.replace(localSessionId, serverSessionId);

                    String oldFileData = Helpers.readFromFile(MainActivity.main(), oldFilePath);
                    // unreadable file: leave the rest of this session untouched
                    if (oldFileData == null) break;

                    // A body that is not valid JSON writes no new file, yet the old file is still
                    // deleted below.
                    try {
                        JSONObject oldFileJson = new JSONObject(oldFileData);
                        oldFileJson.put("article_session_id", serverSessionId);
 
                        String newFileData = oldFileJson.toString();
                        Helpers.writeToFile(MainActivity.main(), newFilePath, newFileData);
                    } catch (JSONException ignored) {
                    }

                    boolean deleted1 = Helpers.deleteFile(oldFilePath);
                    if (deleted1) { 
                        Log.d("metrics", "deleted1 OK " + oldFilePath);
                    } else {
                        Log.d("metrics", "deleted1 ERROR " + oldFilePath);
                    }
                }
            }
        }

        // A failed delete is only logged, so that file stays on disk and a later round sends it
        // again.
        for (String nextFilePath : activeFiles) {
            boolean deleted = Helpers.deleteFile(nextFilePath);
            if (deleted) {
                Log.d("metrics", "deleted OK " + nextFilePath);
            } else {
                Log.d("metrics", "deleted ERROR " + nextFilePath);                
            }
        }
        
        // Clearing both here lets the next batch start from empty state.
        activeFiles.removeAllElements();
        articleSessionIds.clear();
    }

}
