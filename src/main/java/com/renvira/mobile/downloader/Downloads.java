/*
 * Keeps one shared list of download tasks, each pairing a DownloadInfo request with the
 * DownloadObject that performs it, and turns that object's listener callbacks into app
 * notifications keyed by download id. A caller gets the manager from defaultManager, then add
 * builds and starts a task, and remove or clear cancels and drops tasks. Access to the task list
 * goes through synchronized blocks on the list itself. startTask picks a PDF or plain downloader
 * and sets request headers before resuming it. Progress and results reach the rest of the app only
 * through the "download:*" notifications.
 */
package com.renvira.mobile.downloader;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class Downloads {

    /**
     * Task type codes; startTask builds a PdfDownload only for DOWNLOAD_PDF, and any other value
     * gives a plain DownloadObject.
     */
    public static int DOWNLOAD_PLAIN = 0;
    public static int DOWNLOAD_PDF = 1;

    /**
     * Request description supplied by the caller; downloadId is filled with a fresh GUID by add
     * when left null.
     */
    public static class DownloadInfo {

        public String downloadId = null;
        public String title = null;
        public String parentViewId = null;
        public String parentItemId = null;

        public String downloadUrl = null;
        public String downloadPath = null;
        public String referer = null;

        /**
         * Extra request headers, name to value; entries with an empty value are logged and skipped
         * in startTask.
         */
        public HashMap<String, String> headers = new HashMap<String, String>();

        public long size = 0;
        /**
         * When true, startTask adds "Accept-Encoding: gzip" (and "Accept: application/pdf" for
         * PDFs) unless the downloader already has that header.
         */
        public boolean addEncoding = true;
        public boolean addAccept = true;
    }

    /**
     * Live entry in the manager's list; download is null until startTask runs and again after
     * endTask or clear.
     */
    public static class DownloadTask {

        public DownloadInfo info;
        public DownloadObject download;
        public boolean started;
        public int type;
    }

    /* instance manager */
    private static Downloads _instance;

    private Vector<DownloadTask> _downloads = new Vector<DownloadTask>();

    /**
     * Lazily creates the shared manager; reset drops it so the next call builds a new, empty one.
     */
    public static Downloads defaultManager() {

        if(_instance == null) {
            _instance = new Downloads();
        }

        return _instance;
    }

    /**
     * Returns the download id on success, or null when the id is already queued or the task could
     * not start. Example: with downloadUrl null, startTask calls remove, which drops the task, so
     * download stays null and add returns null.
     */
    public String add(DownloadInfo info, int type) {

        if(info.downloadId == null) {
            info.downloadId = Settings.Companion.generateNewGUID();
        }

        DownloadTask task = null;

        synchronized (_downloads) {

            // Searching and appending under the same lock means two adds with one id cannot both
            // be queued.
            task = findDownload_(info.downloadId);

            if (task != null) {
                return null;
            }

            task = new DownloadTask();
            task.info = info;
            task.type = type;

            _downloads.add(task);

            // startTask may call remove, which locks the same list again; Java monitors are
            // reentrant, so this thread does not block itself.
            startTask(task);

            if (task.download == null) {
                return null;
            }
        }

        return info.downloadId;
    }

    /**
     * Removes the task from the list before cancelling it, so lookups by this id fail from that
     * point on.
     */
    public boolean remove(String downloadId) {

        if(downloadId == null) {
            return false;
        }

        DownloadTask dt = null;

        synchronized (_downloads) {

            dt = findDownload_(downloadId);

            if (dt == null) {
                return false;
            }

            _downloads.remove(dt);
            endTask(dt);

            return true;
        }
    }

    /**
     * Linear scan by id that takes no lock of its own; add and remove call it while holding the
     * list lock.
     */
    public DownloadTask findDownload_(String downloadId) {

        if(downloadId == null || downloadId.length() == 0) {
            return null;
        }

        DownloadTask dt = null;

        for(Iterator<DownloadTask> iterator = _downloads.iterator(); iterator.hasNext(); ) {
            dt = iterator.next();
            if(dt.info != null && dt.info.downloadId != null && dt.info.downloadId.equals(downloadId)) {
                return dt;
            }
        }

        return null;
    }

    /**
     * Unlike endTask, this calls removeDownload rather than cancel on each downloader before
     * emptying the list.
     */
    public void clear() {
        synchronized (_downloads) {

            DownloadTask dt = null;

            for(Iterator<DownloadTask> iterator = _downloads.iterator(); iterator.hasNext(); ) {

                dt = iterator.next();
                if(dt.download != null) {
                    dt.download.removeDownload();
                    dt.download.clear();
                    dt.download = null;
                }
            }

            _downloads.clear();
        }
    }

    public static void reset() {

        if(_instance != null) {
            _instance.clear();
            _instance = null;
        }
    }

    /**
     * Restarting a task first cancels and discards its old downloader, then builds a new one from
     * the stored info.
     */
    public void startTask(DownloadTask task) {

        if(task.download != null) {
            endTask(task);
        }

        if(task.info.downloadUrl == null) {
            remove(task.info.downloadId);
            return;
        }

        if(task.type == DOWNLOAD_PDF) {
            task.download = new PdfDownload(task.info.downloadUrl, this._downloadListener, task.info.downloadPath, task.info.size);
            if(task.info.addAccept && !task.download.hasHeader("Accept")) {
                // addHeader takes the value first and the header name second.
                task.download.addHeader("application/pdf", "Accept");
            }
        } else {
            task.download = new DownloadObject(task.info.downloadUrl, this._downloadListener, task.info.downloadPath, task.info.size);
        }

        task.download.downloadId = task.info.downloadId;
        if(task.info.addEncoding && !task.download.hasHeader("Accept-Encoding")) {
            task.download.addHeader("gzip", "Accept-Encoding");
        }

        if(task.info.referer != null && !task.download.hasHeader("Referer")) {
            task.download.addHeader(task.info.referer, "Referer");
        }

        // PDFs fetched from the sync server get Accept, Sync-Version and App-Platform with no
        // hasHeader check.
        String syncServer = Settings.Companion.getSyncServerAddress();
        if(syncServer != null && task.info.downloadUrl.startsWith(syncServer) && task.type == DOWNLOAD_PDF) {
            task.download.addHeader("application/pdf", "Accept");
            task.download.addHeader("3", "Sync-Version");
            task.download.addHeader("mobile", "App-Platform");
        }

        // Caller headers are applied last, after all the built-in headers above.
        for(String key : task.info.headers.keySet()) {
            String value = task.info.headers.get(key);

            if(value.length() > 0) {
                task.download.addHeader(value, key);
            } else {
                Helpers.log("download", "Header empty " + key);
            }
        }

        // Headers must all be set before this call, which begins the transfer.
        task.download.resumeDownload();
    }

    public void endTask(DownloadTask task) {

        if(task.download == null) {
            return;
        }

        task.download.cancel();
        task.download.clear();
        task.download = null;
    }

    /**
     * True when any queued task belongs to the given parent item, whether or not its transfer has
     * started.
     */
    public boolean isActive(String parentItemId) {

        if(parentItemId == null || parentItemId.length() == 0) {
            return false;
        }

        synchronized (_downloads) {

            DownloadTask task = null;

            for(Iterator<DownloadTask> iterator = _downloads.iterator(); iterator.hasNext(); ) {
                task = iterator.next();
                if(parentItemId.equals(task.info.parentItemId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Does not remove tasks itself; it only asks the matching PDF documents to stop their
     * downloads.
     */
    public void clearDownloadsForColl(String collId) {

        if(collId == null || collId.length() == 0) {
            return;
        }

        Vector<String> deleteItems = new Vector<String>();

        // collect parent items of downloads whose id does not contain the collection id, then stop their downloads
        synchronized (_downloads) {

            DownloadTask task = null;
            for(Iterator<DownloadTask> iterator = _downloads.iterator(); iterator.hasNext(); ) {
                task = iterator.next();
                if(task.info != null && task.info.parentItemId != null && !task.info.parentItemId.contains(collId)) {
                    deleteItems.add(task.info.parentItemId);
                }
            }
        }

        // The lookups and stopDownload calls run after the list lock has been released. A parent
        // id queued twice is looked up twice.
        PdfDocManager.PdfDocPtr d = null;

        for(Iterator<String> iterator = deleteItems.iterator(); iterator.hasNext(); ) {

            d = PdfDocManager.defaultManager().itemWithId(iterator.next(), -1);
            // Items that are not known to PdfDocManager, or whose document has no row id, are
            // skipped.
            if(d == null || d.doc == null || d.doc.rowId == null) {
                continue;
            }

            d.doc.stopDownload();
        }
    }

    /**
     * Shared by every downloader this manager creates; each callback posts a notification named
     * for the event, with the task's downloadId as its key.
     */
    private DownloadObject.Listener _downloadListener = new DownloadObject.Listener() {

        @Override
        public void downloadStart(final DownloadObject download, final boolean success) {

            HashMap<String, Object> info = new HashMap<String, Object>() {{
                put("result", success);
            }};

            Notifications.defaultNot().notify("download:start", download.downloadId, info);
        }

        @Override
        public void downloadPdfVerify(final DownloadObject download, final boolean success) {

            HashMap<String, Object> info = new HashMap<String, Object>() {{
                put("result", success);
                put("url", download._downloadUri);
            }};

            Notifications.defaultNot().notify("download:pdfverify", download.downloadId, info);
        }

        @Override
        public void downloadProgress(final DownloadObject download, final long currentKb, final long maxKb, final boolean firstProgress, final long kbytes) {

            // Kilobyte counts are sent as Float values.
            HashMap<String, Object> info = new HashMap<String, Object>() {{
                put("currentKb", (float)currentKb);
                put("maxKb", (float)maxKb);
                put("kbytes", (float)kbytes);
                // The first-progress flag is sent under the key "first".
                put("first", firstProgress);
            }};

            Notifications.defaultNot().notify("download:progress", download.downloadId, info);
        }

        @Override
        public void downloadEnd(final DownloadObject download, final boolean success) {

            // Final report with the outcome, the source and target, the HTTP status and error
            // codes, and the downloader's pdfTrustDownload flag.
            HashMap<String, Object> info = new HashMap<String, Object>() {{
                put("result", success);
                put("url", download._downloadUri);
                put("path", download._downloadPath);
                put("statusCode", download.statusCode);
                put("errorCode", download.errorCode);
                put("trusted", download.pdfTrustDownload);
            }};

            Notifications.defaultNot().notify("download:end", download.downloadId, info);
        }
    };
}
