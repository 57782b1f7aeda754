/*
 * Runs background sync between the local library and the server from a singleton. A single-thread
 * executor runs one worker job at a time. The job loops over batches of SyncTask entries:
 * consecutive "bulk" tasks for one collection are pushed together as a CollectionBulkRequest, and
 * every other task (pulls, uploads, full text, subscription and pending checks) runs on its own
 * through syncTask. Pulled objects are applied through the document classes, and the touched ids
 * are gathered in _changedSyncData until finalizeSyncChanges broadcasts them through
 * Notifications. Failed requests become exceptions in handleReqError; the worker's catch handles
 * the "maintance" and "internet" messages, and SyncException is handled by the handleSyncErrorFor
 * methods. Shared flags (worker and upload blocks, maintenance, reset, interrupt) gate
 * startSyncWorker and are read between steps of the running job.
 */
package com.renvira.mobile.sync;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.CollectionListObject;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.document.CollectionSmartListObject;
import com.renvira.mobile.document.ItemFileObject;
import com.renvira.mobile.document.ItemTagsObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.document.SyncedObject;
import com.renvira.mobile.downloader.CollectionDownloader;
import com.renvira.mobile.downloader.DownloadObject;
import com.renvira.mobile.downloader.FullTextDownloader;
import com.renvira.mobile.downloader.SyncPushUpload;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.migration.MigrationManager;
import com.renvira.mobile.misc.AppReview;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.InstitutionProxies;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.ReferenceTypeParser;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.protocol.AliasesRequest;
import com.renvira.mobile.protocol.CollectionAllRequest;
import com.renvira.mobile.protocol.CollectionBulkRequest;
import com.renvira.mobile.protocol.CollectionFetchRequest;
import com.renvira.mobile.protocol.CollectionFilePendingReq;
import com.renvira.mobile.protocol.CollectionItemRequest;
import com.renvira.mobile.protocol.CollectionListsRequest;
import com.renvira.mobile.protocol.CollectionRequest;
import com.renvira.mobile.protocol.CollectionSmartListsRequest;
import com.renvira.mobile.protocol.CollectionTagsRequest;
import com.renvira.mobile.protocol.DataRequest;
import com.renvira.mobile.protocol.GetInstProxiesRequest;
import com.renvira.mobile.protocol.RegisterAppRequest;
import com.renvira.mobile.protocol.UserDetailsRequest;
import com.renvira.mobile.protocol.WebFiltersRequest;
import com.renvira.mobile.queryparser.QueryGenerator;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.views.MenuView;

import io.sentry.Sentry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncManager {
    /**
     * Keep-alive handed to the executor in SECONDS. Core and maximum pool size are both one and
     * allowCoreThreadTimeOut is not called here, so this value does not end the single worker
     * thread.
     */
    private static final int KEEP_ALIVE_TIME = 1200000;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * Set by syncItemFullText when it hands an item to the full-text downloader, and cleared at
     * every startSyncWorker. While it is set, finalizeSyncChanges removes the type-1 menu
     * notification.
     */
    private boolean _fulltextTriggered = false;
    /**
     * Toggled through setEnabled. When false, startSync, startSyncWorker and startFileUpload
     * refuse to start, and a running worker leaves its loop at the next flag check.
     */
    private boolean _syncEnabled = true;
    /**
     * Holds the last SyncPushUpload started by startFileUpload.
     */
    private SyncPushUpload _currentUploadReq;
    /**
     * Id of the "toupload" task whose binary upload is in flight. While it is non-null,
     * syncUploadObjectFile starts no second upload. The upload listener uses it to find that task
     * when the transfer ends, then clears it.
     */
    private String _currentUploadTaskId;
    /**
     * When true, the alerts in startSync, updateSubscription, handleReqError and the worker's
     * catch are suppressed. The four-argument startSync forces it to false while the user's
     * "firstsync" flag is still set.
     */
    private boolean _doSilentCollection = true;
    /**
     * Read by the worker at the start of each pass and inside the idle wait; when set,
     * queueStartTask is called once and the flag is cleared.
     */
    private boolean _doQueueStartTasks = true;
    /**
     * Stored from the displaySubAlerts argument of the four-argument startSync.
     */
    private boolean _doDisplaySubAlerts = true;
    private boolean _maintanceMode = false; //  Set when a maintance status error occurs and stops sync activity.
    private boolean _resetMode = false; //  Set when a collection is being reset
    /**
     * When true, the worker sleeps 0.01 s before its first pass instead of the requested delay,
     * skips the 500 ms idle sleeps, and waits 300 ms instead of 2000 ms between passes.
     */
    private boolean _alreadyBlocking = false; //  If there is already a blocking library operation, it makes it easier to not wait in synchronous growning loops
    /**
     * Set by disableBlocked and cleared by waitBlocked unless _alreadyBlocking is set.
     */
    private boolean _disableBlocking = false;

    /**
     * True from the moment startSyncWorker submits a job until syncEnd or the job's finally clears
     * it. While it is set, startSyncWorker and startSync return early, so at most one worker job
     * is queued or running. requestFinish polls it to know when the worker has stopped.
     */
    private boolean _syncWorkerBlocked = false;
    /**
     * True while a binary upload runs. startSync refuses while it is set. The upload listener's
     * downloadEnd and endSyncUpload clear it.
     */
    private boolean _syncUploadBlocked = false;
    /**
     * Maps a change type ("menu", "collection", "list", "smartlist", "tags", "itemView") to the
     * ids touched during sync. Access is synchronized on the map itself. addSyncChange fills it
     * and finalizeSyncChanges drains it.
     */
    private final HashMap<String, Vector<String>> _changedSyncData = new HashMap<>();
    /**
     * Built in the constructor with one core and one maximum thread over _collWorkQueue, so worker
     * jobs run strictly one after another.
     */
    private ThreadPoolExecutor _syncQueue = null;
    /**
     * Persistent queue of SyncTask entries. The worker fetches from it, and syncTasks and the
     * error handlers close tasks in it.
     */
    private SyncTasks _syncTasks = new SyncTasks();
    private boolean _appMetadataStarted = false;
    /**
     * Signatures of messages already sent by captureMessage, so each distinct report reaches
     * Sentry at most once per manager instance.
     */
    private HashMap<String, String> _messageControl = new HashMap<>();

    /**
     * Shared out-parameter for PdfDocObject.handleSyncData. Each caller sets it to false right
     * before the call and reads it right after to decide whether to record a "tags" change.
     */
    private AtomicBoolean _tagsChanged = new AtomicBoolean();
    private AtomicBoolean _uiChanged = new AtomicBoolean();

    /**
     * Ids of collections currently marked busy; a key is present only while busy, and "*" stands
     * for the worker job as a whole. Access is synchronized on the map.
     */
    private HashMap<String, String> _collectionStatus = new HashMap<>();
    /**
     * When set, the worker's next pass calls fixPendingUploads once and clears it. startSync sets
     * it, and the four-argument startSync sets it from its resetPending argument.
     */
    private boolean _resetPendingOnSync = false;
    /**
     * Set by requestInterrupt. syncObjectsFor, handlePostprocess, syncTasks and syncTask check it
     * to stop early. syncTasks clears it when it consumes the interrupt.
     */
    private boolean _interruptSyncJob = false;
    /**
     * Makes the first worker job call ReferenceTypeParser.preload; the flag is then cleared so
     * later jobs skip it.
     */
    private boolean _doPreload = true;

    private boolean _syncStepPullBlocked = false;
    private boolean _syncStepPushBlocked = false;
    private boolean _syncStepUploadBlocked = false;
    private boolean _syncStepShareBlocked = false;
    /**
     * Unbounded queue behind _syncQueue. Submitted worker jobs wait here while the single thread
     * is busy.
     */
    private BlockingQueue<Runnable> _collWorkQueue = new LinkedBlockingQueue<>();

    /**
     * Lazily created by defaultManager.
     */
    private static SyncManager _instance;

    /**
     * Receives callbacks from the SyncPushUpload started in startFileUpload. It forwards byte
     * progress to the jobProgress notifications and, when the transfer ends, moves the owning task
     * to "uploaded" or back to "toupload".
     */
    private DownloadObject.Listener _uploadListener = new DownloadObject.Listener() {
        @Override
        public void downloadStart(DownloadObject download, boolean binary){
            // Only binary transfers raise the upload block, which startSync checks before
            // launching a sync.
            if (binary){
                _syncUploadBlocked = true;
            }
        }

        @Override
        public void downloadProgress(DownloadObject download, long done, long total, boolean startperc, long amount) {

            // startperc marks the first progress report of a transfer. The job-progress bar is
            // restarted with the total byte count before the first amount is added.
            if (startperc){
                jobProgressStart(total);
            }
            jobProgressAdd(amount);
        }

        @Override
        public void downloadPdfVerify(DownloadObject download, boolean success) {
        }

        @Override
        public void downloadEnd(DownloadObject download, boolean success) {
            // The progress bar is closed and the upload block lifted before the task lookup, so
            // both happen even when no task id is recorded or the task no longer exists.
            jobProgressEnd();
            _syncUploadBlocked = false;
            if (_currentUploadTaskId == null){
                return;
            }
            SyncTask task = _syncTasks.taskWithId(_currentUploadTaskId);
            if (task == null){
                _currentUploadTaskId = null;
                return;
            }
            // The id is cleared before the task is saved so syncUploadObjectFile may start the
            // next upload. On success the task becomes "uploaded" and the worker restarts after
            // 0.05 s to handle that state. On failure it returns to "toupload", and a later pass
            // starts the upload again.
            _currentUploadTaskId = null;
            if (success){
                task.action = "uploaded";
                task.save();
                startSyncWorker(.05f);
            }else{
                task.action = "toupload";
                task.save();
                endSyncUpload(false);
            }
        }
    };

    public SyncManager() {
        // One core thread and one maximum thread, so queued jobs in _collWorkQueue never run in
        // parallel.
        _syncQueue = new ThreadPoolExecutor(1, 1, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, _collWorkQueue);
    }

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static SyncManager defaultManager() {
        if (_instance == null){
            _instance = new SyncManager();
        }
        return _instance;
    }

    public void setEnabled(boolean enabled){
        _syncEnabled = enabled;
    }

    public boolean isDisabled(){
        return !_syncEnabled;
    }

    //  Public syncing launch entry
    public boolean startSync() {
        // Returns false without starting anything when the login is invalid, sync is disabled, an
        // upload is running, or a worker job is already active. A true result only means syncAll
        // was called; startSyncWorker can still decline, for example during migration, in
        // read-only mode or in reset mode.
        if (!Settings.validateLogin() || !_syncEnabled || _syncUploadBlocked || _syncWorkerBlocked) { return false; }

        // In maintenance mode the request is refused, and the user is told only when the sync is
        // not silent.
        if (_maintanceMode) {
            if (!_doSilentCollection) {
                Helpers.showAlert(R.string.sync_waitmaintance, R.string.network_general_title);
            }
            return false;
        }

        // Only syncs that are not silent add 40 to the app review score.
        if (!_doSilentCollection){
            AppReview.addReviewScore(40);
        }

        // Makes the next worker pass call fixPendingUploads, which re-queues file uploads left
        // over from earlier runs.
        _resetPendingOnSync = true;

        syncAll();

        return true;
    }

    public void netStatusOnWifi(boolean isMeteringOn, boolean mobileConnected) {
        // Starts the worker only when the connection is metered or mobile, a user is logged in,
        // and the main view has started. Metered connections wait 15 s before the first pass,
        // other accepted connections 9 s.
        if ((isMeteringOn || mobileConnected) && Settings.isUserLogged() && MainActivity.main().mainViewStarted()){
            if (isMeteringOn) {
                startSyncWorker(15);
            }else{
                startSyncWorker(9);
            }
        }
    }

    public void queueStartTasks(){
        // The interrupt makes a running syncTasks stop at its next check. If a worker is already
        // active, startSyncWorker returns early, and the running loop queues the start tasks on
        // its next pass through _doQueueStartTasks.
        requestInterrupt();
        _doQueueStartTasks = true;
        startSyncWorker(3);
    }

    /**
     * Sets the mode flags and then delegates to startSync(), which reads _doSilentCollection and
     * _resetPendingOnSync, so the assignments must come before the call. A silent request also
     * triggers registerApp.
     */
    public boolean startSync(boolean silent, boolean displaySubAlerts, boolean resetPending, boolean queueStartTasks) {
        if (!Settings.validateLogin()){
            return false;
        }

        if (silent){
            registerApp();
        }

        _doQueueStartTasks = queueStartTasks;
        _doSilentCollection = silent;
        _resetPendingOnSync = resetPending;

        // "firstsync" defaults to true for the user id, so a user's syncs stay non-silent until
        // syncCollectionsPull clears the flag after a successful pull.
        if (Settings.getUserBool("firstsync", true, Settings.getUserId(), false)){
            _doSilentCollection = false;
        }
        _doDisplaySubAlerts = displaySubAlerts;

        return startSync();
    }

    public void endSyncUpload(boolean success){
        // Lifts the upload block whatever the success value is.
        _syncUploadBlocked = false;
    }

    public void disableMaintance() {
        // Clears maintenance and removes the menu notification of type 3, the type that
        // putintoMaintance appends.
        _maintanceMode = false;

        RCJSONObject notObj = new RCJSONObject();
        notObj.put("type", 3);
        MainActivity.main().menu().removeNotification(notObj);
    }

    private void putintoMaintance(final float timesec) {
        // The flag is set on the caller's thread at once, so startSyncWorker and the running loop
        // stop before the UI work runs. The notification and the timer run on the UI thread. The
        // Handler created there calls disableMaintance after timesec seconds; the worker passes
        // 10, which gives a 10000 ms delay.
        _maintanceMode = true;
        MainActivity.main().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RCJSONObject notObj = new RCJSONObject();
                notObj.put("title", MainActivity.main().getString(R.string.sync_waitmaintance_title));
                notObj.put("action", "maintance");
                notObj.put("type", 3);
                notObj.put("persistent", 1);
                MainActivity.main().menu().appendNotification(notObj);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        disableMaintance();
                    }
                }, (long)(timesec * 1000));
            }
        });
    }

    /**
     * Static guard against overlapping update checks. It is set before the fetch thread starts and
     * cleared when the fetch returns nothing or when the UI callback begins.
     */
    static boolean checkingForUpdate = false;

    private boolean updateSubscription() throws Exception{
        // Marks all collections busy while the user details request runs; the busy state is turned
        // off again on both the success and the failure path.
        Notifications.defaultNot().notify("collections:busy", "*", new HashMap<String, Object>(){{ put("busy", true); }});

        UserDetailsRequest userDetailReq = UserDetailsRequest.request(null);
        // Blocks the calling thread, which is the worker thread when the call comes from syncTask.
        int statusCode = userDetailReq.startBlocked();

        if (statusCode == 1){
            boolean lastSyncEnabled = Settings.syncLicenseEnabled();
            Settings.setupUserFromData(userDetailReq.responseJSONObject(false));
            boolean newSyncEnabled = Settings.syncLicenseEnabled();

            // When the sync license turns from off to on, every stored collection tip is reset, so
            // the following pulls start again from the saved-tip baseline of each collection.
            if(!lastSyncEnabled && newSyncEnabled) {
                resetCollectionTips();
            }

            // Any change of license state records a change for the user's collection and for the
            // menu, so both are refreshed when finalizeSyncChanges runs.
            if (lastSyncEnabled != newSyncEnabled){
                addSyncChange("collection", Settings.getUserId());
                addSyncChange("menu", "*");
            }

            // The subscriber alert is shown only for non-silent syncs and only when the license is
            // not enabled after the refresh.
            if (!_doSilentCollection && !newSyncEnabled){
                displaySubscriberAlert();
            }

            Notifications.defaultNot().notify("collections:busy", "*", new HashMap<String, Object>(){{ put("busy", false); }});
        }else{
            Notifications.defaultNot().notify("collections:busy", "*", new HashMap<String, Object>(){{ put("busy", false); }});
            // handleReqError throws for any status other than 1, so this branch ends the method by
            // exception after the busy state is cleared.
            handleReqError(statusCode, userDetailReq);
        }

        // Keeps the persistent type-2 menu notification in step with the license: appended while
        // sync is not licensed, removed once it is.
        MenuView menu = MainActivity.main().menu();
        if (menu != null) {
            RCJSONObject notObj = new RCJSONObject();
            notObj.put("title", MainActivity.main().getString(R.string.sync_notenabled));
            notObj.put("action", "noacc");
            notObj.put("type", 2);
            notObj.put("persistent", 1);

            if (!Settings.syncLicenseEnabled()) {
                menu.appendNotification(notObj);
            }else{
                menu.removeNotification(notObj);
            }
        }

        // syncTask takes the task's result from Settings.syncLicenseEnabled, not from this value,
        // so an unlicensed user ends the current batch.
        return true;
    }

    private void displaySubscriberAlert(){
        // Reads the "licence" object from the stored user data. An active license removes the
        // type-2 notification and shows no alert. An inactive one shows the expired alert when
        // "used_trial" is true and the not-enabled alert otherwise.
        RCJSONObject userData = Settings.getUserData();
        if (userData == null){
            return;
        }

        RCJSONObject licObj = userData.getJSONObject("licence");
        if (!licObj.valid()){
            return;
        }

        boolean active = licObj.getBoolean("active");
        boolean usedTrial = licObj.getBoolean("used_trial");

        if (active){
            MenuView menu = MainActivity.main().menu();
            if (menu != null) {
                RCJSONObject notObj = new RCJSONObject();
                notObj.put("type", 2);
                menu.removeNotification(notObj);
            }
            return;
        }

        if (usedTrial) {
            Helpers.showAlert(R.string.sync_push_expired_message, R.string.sync_push_expired_title);
        }else{
            Helpers.showAlert(R.string.sync_push_notenabled_message, R.string.sync_push_notenabled_title);
        }
    }

    public static void checkUpdate(){
        // Fetches the version document on a background thread and compares it on the UI thread.
        // Both version strings are parsed as floats: "3.2" on the server against "3.1" installed
        // gives 3.2 > 3.1, so the dialog and the type-4 notification are shown; equal or lower
        // versions remove that notification.
        if (checkingForUpdate || !Settings.validateLogin()){
            return;
        }
        checkingForUpdate = true;
        Thread getThread = new Thread(new Runnable() {
            @Override
            public void run() {
                checkingForUpdate = true;
                final String verdata = Helpers.getUriContent(Settings.getVersionUri(), true);
                // An empty or failed fetch clears the guard and ends the check without touching
                // the UI.
                if (verdata == null || verdata.length() == 0){
                    checkingForUpdate = false;
                    return;
                }
                final MainActivity main = MainActivity.main();
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkingForUpdate = false;
                        if (verdata == null){
                            return;
                        }
                        RCJSONObject jsn = RCJSONObject.create(verdata);
                        if (jsn == null) {
                            return;
                        }

                        Integer minRequiredOsVer = jsn.numberForKey("minOSVersion");
                        // A positive "minOSVersion" above the device API level ends the check
                        // silently, so devices that cannot install the update are not prompted.
                        if (minRequiredOsVer != null && minRequiredOsVer > 0 && Build.VERSION.SDK_INT < minRequiredOsVer){
                            return;
                        }

                        String currentVersion = jsn.getString("currentVersion");
                        final String updateUrl = jsn.getString("updateUrl");

                        String appVersion;
                        try {
                             appVersion = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            return;
                        }
                        final String noticeText = jsn.getString("noticeText");
                        if (currentVersion == null || appVersion == null) {
                            checkingForUpdate = false;
                            return;
                        }

                        // A string that fails to parse leaves its number at 0, and the zero check
                        // below then ends the check.
                        float currentVersionNumber = 0, appVersionNumber = 0;
                        try {
                            currentVersionNumber = Float.parseFloat(currentVersion);
                            appVersionNumber = Float.parseFloat(appVersion);
                        } catch (NumberFormatException e) {
                        }
                        if (currentVersionNumber == 0 || appVersionNumber == 0) {
                            return;
                        }

                        if (currentVersionNumber <= appVersionNumber) {
                            final MenuView menu = MainActivity.main().menu();
                            if (menu != null) {
                                RCJSONObject notObj = new RCJSONObject();
                                notObj.put("type", 4);
                                menu.removeNotification(notObj);
                            }
                            return;
                        }

                        String alertMessage = noticeText;
                        if (alertMessage == null){
                            // Used when the version document has no "noticeText"; the text is
                            // passed through Helpers.fromHtml like a server-supplied notice.
                            alertMessage = "An update to RenviRa is available.";
                        }
                        // A dialog needs a live activity, so the check ends when the main activity
                        // has been destroyed.
                        if (MainActivity.isMainDestroyed()){
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(main);

                        builder.setMessage(Helpers.fromHtml(alertMessage));
                        // Not cancelable, so the user must choose. The positive button opens
                        // updateUrl through an ACTION_VIEW intent.
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.update_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                Intent update_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                                main.startActivity(update_intent);
                            }
                        });
                        builder.setNegativeButton(R.string.update_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                        builder.show();

                        final MenuView menu = MainActivity.main().menu();
                        // The non-persistent type-4 notification carries the update URL as its
                        // data, and it is added only when a URL is present.
                        if (menu != null && updateUrl != null) {
                            RCJSONObject notObj = new RCJSONObject();
                            notObj.put("title", MainActivity.main().getString(R.string.update_rc));
                            notObj.put("action", "appupdate");
                            notObj.put("data", updateUrl);
                            notObj.put("type", 4);
                            notObj.put("persistent", 0);
                            menu.appendNotification(notObj);
                        }
                    }
                });
            }
        });
        getThread.start();
    }

    public void disableBlocked(){
        // disableBlocked sets _disableBlocking; waitBlocked clears it unless _alreadyBlocking is
        // set.
        _disableBlocking = true;
    }

    public void waitBlocked(){
        if (_alreadyBlocking){
            return;
        }
        _disableBlocking = false;
    }

    private void registerApp(){
        // Registers the app once per user and app version. The storage key
        // "registerappdone_<user>_<version>" is written on the UI thread only after the request
        // returns 1, so a failed attempt is retried on the next silent startSync.
        final MainActivity main = MainActivity.main();
        if (!Settings.isUserLogged() || MainActivity.isMainDestroyed()){
            return;
        }

        Settings settings = Settings.storage();
        boolean registerDone = settings.getBoolean(String.format(Locale.ENGLISH, "registerappdone_%s_%s", Settings.getUserId(), Helpers.stringWithAppVersion(main, false)), false);

        if (registerDone){
            return;
        }

        Thread getThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread checks again because the activity may have been destroyed after the
                // thread was created.
                if (MainActivity.isMainDestroyed()){
                    return;
                }

                RegisterAppRequest req = RegisterAppRequest.request(null);
                int statusCode = req.startBlocked();

                if (statusCode == 1){
                    main.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Settings settings = Settings.storage();
                            settings.set(String.format(Locale.ENGLISH, "registerappdone_%s_%s", Settings.getUserId(), Helpers.stringWithAppVersion(main, false)), true);
                            settings.save();
                        }
                    });
                }
            }
        });
        getThread.start();
    }

    private boolean syncWebCollectionPull(String collectionId) throws Exception{
        // Pulls a web collection in three blocking steps in a fixed order: lists, smart lists,
        // then tags. Each step sends a "collection:busy" notification with busy false on failure.
        // A null or empty id returns true without any request. On success the collection's
        // "firstsync" flag is cleared and the menu is reloaded.
        if (collectionId == null || collectionId.length() == 0){
            return true;
        }

        Notifications.defaultNot().notify("collection:busy", collectionId, new HashMap<String, Object>(){{ put("busy", true); put("webOnly", true); }});

        CollectionListsRequest listsReq = CollectionListsRequest.requestFor(null, collectionId);
        int statusCode = listsReq.startBlocked();
        // handleReqError throws for any status other than 1, so the error reaches the caller as an
        // exception after the busy state is cleared.
        if (statusCode != 1){
            Notifications.defaultNot().notify("collection:busy", collectionId, new HashMap<String, Object>(){{ put("busy", false); }});
            handleReqError(statusCode, listsReq);
            return true;
        }
        RCJSONObject listsData = listsReq.responseJSONObject(true);

        if (listsData == null){
            Notifications.defaultNot().notify("collection:busy", collectionId, new HashMap<String, Object>(){{ put("busy", false); }});
            // A status of 1 with no JSON body is passed as 0, which makes handleReqError throw as
            // well.
            handleReqError(0, listsReq);
            return true;
        }

        RCJSONArray itemsData = listsData.arrayForKey("lists");
        if (itemsData != null && itemsData.length() > 0){
            for (int i = 0; i < itemsData.length(); i++){
                RCJSONObject itemData = itemsData.getJSONObject(i);
                String itemId = SyncedObject.buildId(itemData);
                // handleSyncData returns true only when it changed local data; only then are the
                // list and its collection recorded for refresh.
                if (CollectionListObject.handleSyncData(itemData, collectionId)){
                    addSyncChange("list", itemId);
                    addSyncChange("collection", collectionId);
                }
            }
        }

        final CollectionSmartListsRequest smartListsReq = CollectionSmartListsRequest.requestFor(null, collectionId);
        statusCode = smartListsReq.startBlocked();
        if (statusCode != 1){
            Notifications.defaultNot().notify("collection:busy", collectionId, new HashMap<String, Object>(){{ put("busy", false); }});
            handleReqError(statusCode, smartListsReq);
            return true;
        }
        final RCJSONObject smartListsData = smartListsReq.responseJSONObject(true);

        if (smartListsData == null){
            Notifications.defaultNot().notify("collection:busy", collectionId, new HashMap<String, Object>(){{ put("busy", false); }});
            handleReqError(0, smartListsReq);
            return true;
        }

        final RCJSONArray smartListsItems = smartListsData.arrayForKey("smartlists");
        if (smartListsItems != null && smartListsItems.length() > 0){
            for (int i = 0; i < smartListsItems.length(); i++){
                RCJSONObject itemData = smartListsItems.getJSONObject(i);
                String itemId = SyncedObject.buildId(itemData);
                if (CollectionSmartListObject.handleSyncData(itemData, collectionId)){
                    addSyncChange("smartlist", itemId);
                    addSyncChange("collection", collectionId);
                }
            }
        }

        CollectionTagsRequest tagsReq = CollectionTagsRequest.requestFor(null, collectionId);
        statusCode = tagsReq.startBlocked();
        if (statusCode != 1){
            Notifications.defaultNot().notify("collection:busy", collectionId, new HashMap<String, Object>(){{ put("busy", false); }});
            handleReqError(statusCode, tagsReq);
            return false;
        }
        RCJSONObject tagsData = tagsReq.responseJSONObject(true);

        if (tagsData == null){
            Notifications.defaultNot().notify("collection:busy", collectionId, new HashMap<String, Object>(){{ put("busy", false); }});
            handleReqError(0, tagsReq);
            return true;
        }

        // All local tags of the collection are removed before the server's tags are added back, so
        // the server list replaces the local one. An empty server list leaves the collection with
        // no tags and records no tags change.
        ItemTagsObject.tagsEmptyColl(collectionId);

        RCJSONArray tagsItems = tagsData.arrayForKey("tags");
        if (tagsItems != null && tagsItems.length() > 0){
            for (int i = 0; i < tagsItems.length(); i++){
                String tagItem = tagsItems.getString(i);
                // Null and empty tag strings are skipped.
                if (tagItem != null && tagItem.length() > 0){
                    ItemTagsObject.tagAdd(tagItem, collectionId);
                }
            }
            _tagsChanged.set(true);
            addSyncChange("tags", collectionId);
            addSyncChange("collection", collectionId);
        }

        Settings.setUserBool("firstsync", false, collectionId, false);
        Notifications.defaultNot().notify("menu:reload", collectionId, new HashMap<String, Object>(){{ put("clear", true); }});
        Notifications.defaultNot().notify("collection:busy", collectionId, new HashMap<String, Object>(){{ put("busy", false); put("webOnly", true); }});

        return true;
    }

    public boolean syncCollectionsPull(String collectionId) throws Exception{
        // Pulls every collection whose server tip is ahead of its saved tip. A null, empty or "*"
        // id means all collections from CollectionObject.getAllIdsByName; any other id is pulled
        // alone. The user's own collection, whose id equals the user id, is pulled in a first pass
        // before all others.
        Vector<String> collIds;
        if (collectionId == null || collectionId.length() == 0 || collectionId.equals("*")) {
            collIds = CollectionObject.getAllIdsByName(true, false, false);
        }else {
            collIds = new Vector<String>() {{ add(collectionId); }};
        }

        Vector<RCJSONObject> pressedColls = new Vector<>();

        float totalSteps = 0;
        for(String collId : collIds){
            RCJSONObject collObj = SQLDB.colls().jsonFromTable(collId);
            // Collections missing from the table, web-only ones, and those whose server tip is
            // null or not above the saved tip are skipped.
            if (collObj == null){
                continue;
            }

            Boolean webOnly = collObj.booleanForKey("web_only");
            if (webOnly != null && webOnly){
                continue;
            }

            Integer tip = collObj.numberForKey("tip");
            Integer savedTip = Settings.readSyncCollectionTip(collId);

            if (tip == null || (savedTip != null && tip <= savedTip)){
                continue;
            }

            pressedColls.add(collObj);
            // Progress total is the sum of the tip gaps. With server tips 120 and 40 and saved
            // tips 100 and none, the steps are 20 + 40 = 60; syncObjectsFor then adds the seq
            // differences it crosses.
            totalSteps += tip - (savedTip != null ? savedTip : 0);
        }

        // Nothing is ahead, so the pull counts as done without opening the progress bar.
        if (pressedColls.size() == 0){
            return true;
        }

        if (totalSteps > 0){
            jobProgressStart((float)totalSteps);
        }

        final String userId = Settings.getUserId();
        if (userId == null){
            jobProgressEnd();
            return false;
        }

        for (RCJSONObject collObj : pressedColls){
            String collId = collObj.stringForKey("id");

            // The first pass handles only the collection whose id equals the user id, so the
            // personal library is pulled before any shared collection.
            if (!collId.equals(userId)){
                continue;
            }
            int tip = 0;
            int endTip = 0;
            Integer itipNumber = collObj.numberForKey("tip");
            Integer savedTip = Settings.readSyncCollectionTip(collId);
            if (savedTip != null){
                tip = savedTip;
            }
            if (itipNumber != null){
                endTip = itipNumber;
            }

            // A failed pull closes the progress bar and returns false at once; collections later
            // in the list are not pulled.
            if (!syncCollectionPull(collId, tip, endTip)){
                if (totalSteps > 0){
                    jobProgressEnd();
                }
                return false;
            }
        }
        for (RCJSONObject collObj : pressedColls){
            String collId = collObj.stringForKey("id");
            if (collId.equals(userId)){
                continue;
            }

            Integer itipNumber = collObj.numberForKey("tip");
            int endTip = 0;
            int tip = 0;
            Integer savedTip = Settings.readSyncCollectionTip(collId);
            if (savedTip != null){
                tip = savedTip;
            }
            if (itipNumber != null){
                endTip = itipNumber;
            }

            if (!syncCollectionPull(collId, tip, endTip)){
                if (totalSteps > 0){
                    jobProgressEnd();
                }
                return false;
            }

            // Each shared collection's "firstsync" flag is cleared after its own pull succeeds;
            // the user-level flag is cleared only after both passes finish.
            Settings.setUserBool("firstsync", false, collId, false);
        }

        if (totalSteps > 0){
            jobProgressEnd();
        }

        Settings.setUserBool("firstsync", false, Settings.getUserId(), false);

        return true;
    }

    public boolean handleCollDownload(SyncTask task) {
        // "start" resumes the collection downloader and "wait" pauses it. Returning false means
        // syncTask does not mark the task executed, so syncTasks does not close it.
        if (task.action.equals("start")){
            CollectionDownloader.defaultDownloader().resume();
        }else if (task.action.equals("wait")) {
            CollectionDownloader.defaultDownloader().pause();
        }
        return false;
    }

    public boolean handlePostprocess(SyncTask task) {
        // Post-processes up to 50 items of the task's parent collection that are not deleted and
        // have the 262144 bit set in "tag", newest "created" first. It returns false when 50 items
        // were processed or an interrupt arrives, which leaves the task open for another pass. For
        // example, 30 matches give true and the task closes.
        final int maxItems = 50;
        String collId = task.parent;
        String stateCond = String.format(Locale.ENGLISH, "(tag & %d) > 0", 262144);

        Vector<Object> queryCriteria = new Vector<Object>(){{
            add(new Vector<Object>(){{
                add("collection_id");
                add("=");
                add(collId);
            }});
            add("AND");
            add(new Vector<Object>(){{
                add("deleted");
                add("=");
                add(0);
            }});
            add("AND");
            add(new Vector<Object>(){{
                add(stateCond);
            }});
        }};

        // The ordering column is looked up through the items table map, so the ORDER BY clause
        // uses the stored column name for "created".
        String modFld = SQLDB.items().map("created");

        Vector<Object> itemIds = SQLDB.items().request(queryCriteria, maxItems, null, new Vector<Object>(){{ add(String.format(Locale.ENGLISH, "%s DESC", modFld)); }});
        // An empty result, or a first element that is not a String id, counts as done.
        if (itemIds == null || itemIds.size() == 0 || !(itemIds.get(0) instanceof String)){
            return true;
        }

        int processed = 0;
        for (Object pdfObj : itemIds){
            PdfDocManager.PdfDocPtr docPtr = PdfDocManager.defaultManager().itemWithId((String)pdfObj, -1);
            // Items that cannot be loaded are skipped and do not count toward the 50.
            if (docPtr == null || docPtr.doc == null){
                continue;
            }

            PdfDocObject pdfDoc = docPtr.doc;
            processed++;

            pdfDoc.handlePostprocess();

            if (processed >= maxItems){
                return false;
            }
            if (_interruptSyncJob) {
                return false;
            }
        }
        return true;
    }

    public int syncItemFullText(SyncTask task) throws Exception{
        // Returns -1 while the user has not yet answered the full-text question. The dialog is
        // shown on the UI thread and the method returns at once, so syncTask reports false and the
        // batch stops. Either answer stores "fulltext_asked", enables or disables full text, and
        // restarts the worker after 0.05 s.
        FullTextDownloader ftDown;
        boolean fulltextEnabledBySettings = Settings.getUserBool("fulltext_asked", false, null, false);

        if (!fulltextEnabledBySettings){
            if (MainActivity.isMainDestroyed()){
                return -1;
            }
            final MainActivity main = MainActivity.main();
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String aMessage = main.getString(R.string.fulltext_info_message);
                    final String aTitle = main.getString(R.string.fulltext_info_title);

                    // Screen rotation stays locked while the dialog is visible, and the dismiss
                    // listener unlocks it.
                    Helpers.setScreeRotationLock(1, 1);
                    AlertDialog.Builder builder = new AlertDialog.Builder(main);
                    builder.setTitle(aTitle);
                    builder.setMessage(Helpers.fromHtml(aMessage));
                    builder.setPositiveButton(R.string.fulltext_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Settings.setUserBool("fulltext_asked", true, null, false);
                            FullTextDownloader.defaultDownloader().enableFullText();
                            FullTextDownloader.defaultDownloader().setActiveForColls(true);
                            SyncManager.defaultManager().startSyncWorker(.05f);
                        }
                    });
                    builder.setNegativeButton(R.string.fulltext_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Settings.setUserBool("fulltext_asked", true, null, false);
                            FullTextDownloader.defaultDownloader().disableFullText();
                            FullTextDownloader.defaultDownloader().setActiveForColls(false);
                            SyncManager.defaultManager().startSyncWorker(.05f);
                        }
                    });
                    builder.setCancelable(false);
                    AlertDialog ad = builder.show();
                    ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Helpers.setScreeRotationLock(0, 0);
                        }
                    });
                }
            });
            return -1;
        }

        RCJSONObject itemObj = task.jsonData();
        String collId = task.collectionId;
        // Missing item data or an empty collection id returns 1, which syncTask treats as
        // executed, so the task is closed.
        if (itemObj == null || collId.length() == 0) {
            return 1;
        }

        _fulltextTriggered = true;
        ftDown = FullTextDownloader.defaultDownloader();
        // syncTask maps the downloader's result: 0 leaves the task unexecuted, -1 stops the batch,
        // and any other value marks the task executed.
        return ftDown.download(itemObj, collId);
    }

    public boolean syncItemPull(String aLocalId) throws Exception{
        // The local id is split into collection id and remote id; if either is empty, false is
        // returned with no request.
        String collId = SyncedObject.collId(aLocalId);
        String itemId = SyncedObject.remoteId(aLocalId);
        if (collId == null || collId.length() == 0 || itemId == null || itemId.length() == 0) {
            return false;
        }

        CollectionItemRequest itemReq = CollectionItemRequest.requestForId(null, collId, itemId);
        int statusCode = itemReq.startBlocked();

        // Each failure path notifies "item:updated" with empty info before handleReqError, which
        // throws for these inputs, so the caller receives an exception.
        if (statusCode != 1 || itemReq.responseObject() == null){
            Notifications.defaultNot().notify("item:updated", itemId, new HashMap<String, Object>());
            handleReqError(statusCode, itemReq);
            return false;
        }

        if (itemReq.resultItem == null){
            Notifications.defaultNot().notify("item:updated", itemId, new HashMap<String, Object>());
            handleReqError(0, itemReq);
            return true;
        }
        _tagsChanged.set(false);
        // A positive return means local data changed; the collection is then recorded for refresh
        // and "item:updated" is sent for the item.
        int syncTipIncr = PdfDocObject.handleSyncData(itemReq.resultItem, _tagsChanged, true);

        if (syncTipIncr > 0){
            addSyncChange("collection", collId);
            Notifications.defaultNot().notify("item:updated", itemId, new HashMap<String, Object>());
        }
        if (_tagsChanged.get()){
            addSyncChange("tags", collId);
        }
        return true;
    }

    public boolean syncCollectionPull(String collId, Integer tip, Integer endTip) throws Exception{
        // Returns true without a request when the id is empty, the collection is unknown, web-only
        // or archived, the server tip is missing, or the server tip is not above the saved tip.
        // Otherwise the paged fetch in syncObjectsFor runs from tip.
        if (collId == null || collId.length() == 0){
            return true;
        }

        RCJSONObject collObj = SQLDB.colls().jsonFromTable(collId);
        if (collObj == null){
            return true;
        }

        Boolean webOnly = collObj.booleanForKey("web_only");
        if (webOnly != null && webOnly){
            return true;
        }

        String status = collObj.stringForKey("status");
        if (status != null && status.equals("archived")){
            return true;
        }

        Integer itipNumber = collObj.numberForKey("tip");
        Integer savedTip = Settings.readSyncCollectionTip(collId);

        // A saved tip of null does not stop the pull; only equal or lower server tips end it here.
        if (itipNumber != null && savedTip != null){
            if (itipNumber.intValue() == savedTip.intValue()){
                return true;
            }
            if (itipNumber < savedTip){
                return true;
            }
        }

        if (itipNumber == null){
            return true;
        }

        if (webOnly != null && webOnly){
            return syncWebCollectionPull(collId);
        }

        return syncObjectsFor(collId, tip, endTip);
    }

    /**
     * Resets the stored sync tip of every collection returned by CollectionObject.getAllIds.
     */
    public void resetCollectionTips() {
        Vector<String> collections = CollectionObject.getAllIds(true, false, false);
        for (String coll : collections){
            Settings.resetSyncCollectionTip(coll);
        }
    }

    public boolean syncObjectsFor(final String collId, Integer tip, Integer endTip) throws Exception {
        // Fetches the collection's changes in pages and applies them item by item. After every
        // applied item the saved tip moves forward to that item's seq, so a stopped sync resumes
        // right after the last applied item. The loop ends when a page is shorter than the page
        // size. The finally block clears the busy state of both the collection and "*" on every
        // exit, including exceptions.
        try {
            int displayItemLoadLimitStd = 50;
            int displayItemLoadLimitFirst = 100;
            int displayItemLoadLimit;
            float fprogress = 0;
            float total = -1;
            String scrollId = null;
            Integer ftip;
            int statusCode;

            updateBusy(true, collId);

            // Page size is 100 for a collection with a saved tip of 0, so a first sync fetches 100
            // items per request; later syncs fetch 50.
            int savedTip = Settings.readSyncCollectionTip(collId);
            if (savedTip == 0){
                displayItemLoadLimit = displayItemLoadLimitFirst;
            }else{
                displayItemLoadLimit = displayItemLoadLimitStd;
            }
            boolean repeat = true;

            ftip = tip;
            while (repeat) {
                // A finish request returns false without notifying. An interrupt also sends an
                // empty "syncProgress", which views can take as the end of progress.
                if (finishRequested()){
                    return false;
                }

                if (_interruptSyncJob) {
                    Notifications.defaultNot().notify("syncProgress", collId, new HashMap<String, Object>());
                    return false;
                }

                // Waits for the UI busy hint to drop before each request; the wait is bounded in
                // waitForBusy.
                waitForBusy();
                int iSavedTip = Settings.readSyncCollectionTip(collId);

                // The saved tip is re-read for each page, and the scroll id from the previous
                // response is passed along, so each request continues where the last applied item
                // left off.
                CollectionFetchRequest fetchReq = CollectionFetchRequest.requestForId(null, collId, displayItemLoadLimit, iSavedTip, scrollId);
                statusCode = fetchReq.startBlocked();

                if (statusCode != 1 || fetchReq.responseObject() == null){
                    updateBusy(false, collId);
                    handleReqError(statusCode, fetchReq);
                    return false;
                }
                if (finishRequested()) {
                    Notifications.defaultNot().notify("syncProgress", collId, new HashMap<String, Object>());
                    return false;
                }

                RCJSONObject respJson = fetchReq.responseJSONObject(false);
                if (respJson == null){
                    updateBusy(false, collId);
                    handleReqError(0, fetchReq);
                    return true;
                }

                scrollId = respJson.stringForKey("scroll_id");
                Integer totalNumber = respJson.numberForKey("total");

                // total keeps its -1 sentinel until the first response that carries "total"; that
                // first value is kept and announced as progress from 0.
                if (totalNumber != null && total == -1){
                    total = totalNumber;

                    final float ftotal = total;
                    final float frogress = fprogress;
                    HashMap<String, Object> progInfo = new HashMap<String, Object>(){{ put("from", frogress); put("to", ftotal); }};
                    Notifications.defaultNot().notify("syncProgress", collId, progInfo);
                }

                RCJSONObject syncData = respJson.getJSONObject("collection");
                RCJSONArray itemsData = respJson.arrayForKey("result");

                // A response without "collection" or "result" ends the pull as success without
                // saving the busy state here; the finally block clears it.
                if (syncData == null || itemsData == null){
                    Notifications.defaultNot().notify("syncProgress", collId, new HashMap<String, Object>());
                    return true;
                }

                for (int itemIndex = 0; itemIndex < itemsData.length(); itemIndex++){
                    RCJSONObject item = itemsData.getJSONObject(itemIndex);

                    String itemType = item.stringForKey("type");
                    String itemId = SyncedObject.buildId(item);

                    // Items without a buildable id are skipped before their seq is read, so they
                    // never advance the saved tip.
                    if (itemId.length() == 0) {
                        continue;
                    }

                    Integer itemTip = item.numberForKey("seq");

                    if (itemType.equals("item")){
                        _tagsChanged.set(false);
                        int syncTipIncr = PdfDocObject.handleSyncData(item, _tagsChanged, true);

                        if (syncTipIncr > 0){
                            addSyncChange("collection", collId);
                        }

                        if (_tagsChanged.get()){
                            addSyncChange("tags", collId);
                        }
                    }else if (itemType.equals("list")){
                        if (CollectionListObject.handleSyncData(item, collId)){
                            addSyncChange("list", itemId);
                            addSyncChange("collection", collId);
                        }
                    }else if (itemType.equals("smartlist")){
                        if (CollectionSmartListObject.handleSyncData(item, collId)){
                            addSyncChange("smartlist", itemId);
                            addSyncChange("collection", collId);
                        }
                    }

                    if (finishRequested()){
                        return false;
                    }

                    // The saved tip only moves forward: a seq at or below the current tip is
                    // applied but not stored.
                    if (itemTip > iSavedTip) {
                        Settings.saveSyncCollectionTip(itemTip, collId);
                        iSavedTip = itemTip;
                    }

                    fprogress++;
                    //  Report progress every 5 items
                    if ((int)fprogress % 5 == 0){
                        final float ftotal = total;
                        final float fcurrent = fprogress;
                        HashMap<String, Object> progInfo = new HashMap<String, Object>(){{ put("from", fcurrent); put("to", ftotal); }};
                        Notifications.defaultNot().notify("syncProgress", collId, progInfo);

                        // Every fifth item adds the seq gap since the last report. If ftip starts
                        // at 100 and the fifth item's seq is 112, 12 is added and ftip becomes
                        // 112, in the same units as totalSteps in syncCollectionsPull.
                        jobProgressAdd(itemTip - ftip);
                        ftip = itemTip;
                    }

                }

                // A short page is the last page. With a limit of 50, a page of 37 items ends the
                // loop; exactly 50 asks again, and the next page may be empty.
                if (itemsData.length() < displayItemLoadLimit){
                    repeat = false;
                }
            }

            // Broadcasts the gathered list, smart list, tags and collection changes before the
            // finally block clears the busy state.
            finalizeSyncChanges();
            return true;
        }finally {
            updateBusy(false, "*");
            updateBusy(false, collId);
        }
    }

    protected boolean finalizeSyncItem(String taskItemId, SyncTask task, RCJSONObject resultItem) {
        // Applies one bulk result for an item task. A saved result is applied locally; when the
        // server merged the item under a different id, the local item's tasks are moved to the
        // server id and the local copy is wiped. An unsaved result hands file actions to
        // ItemFileObject.finalizeSync and, for "destroy", clears the local copy. A null action
        // returns true without change.
        String taskAction = task.action;
        String itemId = taskItemId;
        if (taskAction == null){
            return true;
        }
        RCJSONObject itemData = resultItem.getJSONObject("object");
        boolean saved = resultItem.getBoolean("saved");
        boolean mrg = false;
        if (resultItem.has("merged")){
            mrg = resultItem.booleanForKey("merged");
        }
        String collId = itemData.stringForKey("collection_id");

        if (saved){
            String serverId = SyncedObject.buildId(itemData);

            _tagsChanged.set(false);
            PdfDocObject.handleSyncData(itemData, _tagsChanged, true);

            if (_tagsChanged.get()){
                addSyncChange("tags", collId);
            }
            // For example, a local item "tmp1" merged into server item "abc" has its tasks
            // reparented to "abc", then "tmp1" is wiped, its PDF view destroyed and
            // "collection:items" sent.
            if(mrg && !itemId.equals(serverId)){
                _syncTasks.reparentItemTasks(itemId, serverId);
                if (PdfDocObject.wipeItem(itemId)){
                    MainActivity.views().destroyPdfView(itemId, ViewTypeImpl.ViewType_None);
                    if (collId != null && collId.length() > 0){
                        Notifications.defaultNot().notify("collection:items", collId, null);
                    }
                }
            }
        }else if (taskAction.equals("add_file") || taskAction.equals("remove_file")){
            ItemFileObject file = ItemFileObject.fileForId(task.parent, 0);
            if (file != null){
                // Only file actions take their executed state from the file object; the other
                // paths return true.
                return file.finalizeSync(resultItem, task);
            }
        }else if (taskAction.equals("destroy")) {
            PdfDocObject pItem;
            PdfDocManager.PdfDocPtr docPtr = PdfDocManager.defaultManager().itemWithId(itemId, -1);
            if (docPtr != null && docPtr.doc != null) {
                pItem = docPtr.doc;

                // A destroyed item's seq is reset to 0 and saved before its downloaded data is
                // cleared.
                pItem.syncSeq = 0;
                pItem.save();
                pItem.clearDownloadedData(true, true);
            }
        }
        return true;
    }

    protected boolean finalizeSyncList(String taskItemId, RCJSONObject taskData, RCJSONObject resultItem) {
        // Applies a saved list result and records a change under the id built from the server
        // object. It returns true in every case, so each list task in a bulk response is marked
        // executed.
        String taskAction = taskData.getString("action");
        if (taskAction == null){
            return true;
        }
        boolean saved = resultItem.getBoolean("saved");
        if (!saved){
            return true;
        }
        RCJSONObject itemData = resultItem.getJSONObject("object");

        String collId = itemData.getString("collection_id");
        String serverId = SyncedObject.buildId(itemData);

        if(CollectionListObject.handleSyncData(itemData, collId)){
            addSyncChange("list", serverId);
        }
        return true;
    }

    public boolean finalizeSyncSmartList(String taskItemId, RCJSONObject taskData, RCJSONObject resultItem) {
        // Same flow as finalizeSyncList for smart lists, recording a "smartlist" change under the
        // server-built id; it also returns true in every case.
        String taskAction = taskData.getString("action");
        if (taskAction == null){
            return true;
        }
        boolean saved = resultItem.getBoolean("saved");
        if (!saved){
            return true;
        }
        RCJSONObject itemData = resultItem.getJSONObject("object");

        String collId = itemData.stringForKey("collection_id");
        String serverId = SyncedObject.buildId(itemData);

        if (CollectionSmartListObject.handleSyncData(itemData, collId)){
            addSyncChange("smartlist", serverId);
        }

        return true;
    }

    protected boolean finalizeSync(final CollectionBulkRequest req) {
        // A "collection_reset" error sets reset mode and starts a library reset of the request's
        // collection on the UI thread. The false result makes syncBulkRequest return false.
        if (req.resultError != null && req.resultError.equals("collection_reset")){
            MainActivity.main().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _resetMode = true;
                    MainActivity.main().doLibraryReset(new Vector<String>() {{
                        add(req.collId);
                    }});
                }
            });
            return false;
        }

        Vector<SyncTask> taskList = req.reqTasks();
        RCJSONArray items = req.reqData();

        RCJSONArray results = req.resultArray;
        // No results at all is reported for debug and developer users and counts as success. No
        // task is marked executed, so none is closed and all are fetched again.
        if (results == null || results.length() == 0){
            RCJSONObject dbgObj = new RCJSONObject();
            String reqUri = req.getReqUri();
            if (reqUri != null){
                dbgObj.setObjectForKey(reqUri, "reqUri");
            }
            if (req.reqData() != null){
                dbgObj.setObjectForKey(req.reqData(), "reqData");
            }
            if (req.resultData() != null){
                dbgObj.setObjectForKey(req.resultData(), "resultData");
            }
            defaultManager().notifyError("finalizeSync", dbgObj, true, true);
            return true;
        }

        // Results are matched to the request by position: result i answers request item i and task
        // i.
        for (int i = 0; i < results.length(); i++){
            RCJSONObject itemData = items.getJSONObject(i);
            RCJSONObject result = results.getJSONObject(i);
            SyncTask task = taskList.get(i);
            boolean executed = false;

            String err = result.stringForKey("error");
            // A per-item error is handled for that task alone and does not stop the remaining
            // results.
            if (err != null && err.length() > 0){
                handleSyncErrorForRequest(req, task, err);
                continue;
            }

            String itemType = itemData.getString("type");
            String itemId = SyncedObject.buildId(result);

            if (itemType.equals("item")){
                // When the result carries no id, the task's parent is used as the item id.
                if (itemId == null || itemId.length() == 0){
                    itemId = task.parent;
                }
                executed = finalizeSyncItem(itemId, task, result);
            }else if (itemType.equals("list")){
                executed = finalizeSyncList(itemId, itemData, result);
            }else if (itemType.equals("smartlist")){
                executed = finalizeSyncSmartList(itemId, itemData, result);
            }

            // executed decides whether syncTasks closes the task at the end of the batch.
            task.executed = executed;
        }

        finalizeSyncChanges();
        return true;
    }

    public void startSyncWorker(float timeDelay) {
        // Guard order matters: read-only mode stops everything; reset mode first asks the activity
        // to reset the library; running migrations stop the start; then maintenance, reset,
        // disabled and an active worker stop it.
        if (MainActivity.readOnly()){
            return;
        }

        if (_resetMode){
            MainActivity.main().doLibraryReset(null);
        }

        if (MigrationManager.migrateV30() || MigrationManager.upgradeV31()){
            //  Disable sync during migration
            return;
        }

        if (_maintanceMode || _resetMode || !_syncEnabled){
            return;
        }

        if (_syncWorkerBlocked){
            return;
        }

        // The block is set before the job is queued, so a call made while the job still waits in
        // the executor also returns early.
        _syncWorkerBlocked = true;
        _fulltextTriggered = false;
        _syncQueue.execute(() -> {
            boolean running = true;
            float timeDeltaSec = timeDelay;
            // Sampled once when the job starts; with _alreadyBlocking set, the initial delay
            // shrinks to 0.01 s.
            boolean immediateBlock = _alreadyBlocking;
            try {
                if (immediateBlock){
                    timeDeltaSec = 0.01f;
                }
                if (_doPreload){
                    ReferenceTypeParser.preload();
                    _doPreload = false;
                }
                // The requested delay is in seconds: startSyncWorker(3) sleeps 3000 ms before the
                // first pass.
                Thread.sleep((long) (1000 * timeDeltaSec));

                while (running) {
                    updateBusy(true, "*");

                    // Start tasks are queued on the worker thread at the start of a pass, then the
                    // flag is cleared so they are queued only once.
                    if (_doQueueStartTasks) {
                        _syncTasks.queueStartTask();
                        _doQueueStartTasks = false;
                    }

                    if (_resetPendingOnSync) {
                        fixPendingUploads();
                        _resetPendingOnSync = false;
                    }

                    PdfDocManager.defaultManager().initReset();

                    //  Check if shoud stop because of maitance mode
                    if (_maintanceMode || _resetMode || !_syncEnabled){
                        syncEnd();
                        return;
                    }

                    // SyncTasks.queuePending is called with 2 when SyncTasks reports pending
                    // uploads, before tasks are fetched.
                    if (_syncTasks.hasPendingUploads()) {
                        _syncTasks.queuePending(2);
                    }

                    // Takes at most 50 tasks per pass.
                    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection") Vector<SyncTask> changedTasks = _syncTasks.fetchTask(50);
                    // Returning here still runs the finally block, which ends the sync and lifts
                    // the worker block.
                    if (MainActivity.main().isDestroyed() || MainActivity.readOnly()) {
                        return;
                    }
                    if (changedTasks == null || changedTasks.size() == 0){
                        // With no tasks, the worker polls up to 10 times (500 ms apart unless
                        // _alreadyBlocking) for new work, about 5 s in all. If the queue is still
                        // empty afterwards, running becomes false and the loop ends after this
                        // pass.
                        int maxTries = 10;
                        while (maxTries-- > 0){
                            if (!_alreadyBlocking){
                                Thread.sleep(500);
                            }
                            if (finishRequested()) {
                                syncEnd();
                                _syncWorkerBlocked = false;
                                return;
                            }

                            if (!_syncTasks.isEmpty(false)){
                                break;
                            }
                            if (_doQueueStartTasks) {
                                _syncTasks.queueStartTask();
                                _doQueueStartTasks = false;
                            }
                        }
                        if (_syncTasks.isEmpty(false)){
                            running = false;
                        }
                    }

                    if (finishRequested()) {
                        syncEnd();
                        _syncWorkerBlocked = false;
                        return;
                    }

                    if (changedTasks != null && changedTasks.size() > 0) {
                        // A false result with pending uploads queues the pending check and keeps
                        // looping; without pending uploads it ends the worker.
                        boolean finishStatus = syncTasks(changedTasks);
                        waitForBusy();
                        if (MainActivity.main().isDestroyed() || MainActivity.readOnly()) {
                            return;
                        }

                        if (!finishStatus) {
                            if (_syncTasks.hasPendingUploads()) {
                                _syncTasks.queuePending(2);
                            } else {
                                break;
                            }
                        }
                        // Pause between passes: 300 ms when _alreadyBlocking is set, 2000 ms
                        // otherwise.
                        if (_alreadyBlocking){
                            Thread.sleep(300);
                        }else {
                            Thread.sleep(2000);
                        }
                    }else if (running){
                        if (_alreadyBlocking){
                            Thread.sleep(300);
                        }else {
                            Thread.sleep(2000);
                        }
                    }
                    // The loop continues only while no maintenance or reset is active and sync is
                    // enabled; with running false, the while condition ends it.
                    if (!_maintanceMode && !_resetMode && _syncEnabled) {
                        continue;
                    }
                    break;
                }
            } catch (Exception e) {
                boolean handled = false;
                boolean loggedError = false;
                String errMsg = e.getMessage();
                // Exception messages come from handleReqError: "maintance" pauses sync for 10 s,
                // and "internet" alerts the user when the sync is not silent. "sync" alerts when
                // not silent, then, like any other exception, is reported to debug and developer
                // users before returning.
                if ("maintance".equals(errMsg)){
                    handled = true;
                    loggedError = true;
                    putintoMaintance(10);
                }else if ("internet".equals(errMsg)){
                    if (!_doSilentCollection){
                        Helpers.showAlert(R.string.network_general_message, R.string.network_general_title);
                    }
                    handled = true;
                    loggedError = true;
                }else if ("sync".equals(errMsg)){
                    loggedError = true;
                    if (!_doSilentCollection){
                        Helpers.showAlert(R.string.sync_generalerror_message, R.string.sync_generalerror_title);
                    }
                }
                if (!handled){
                    if (Settings.isCurrentUserDebug() || Settings.isCurrentUserDeveloper()){
                        defaultManager().notifyError("syncWorker", e, true, true);
                    }
                    return;
                }
                if (!loggedError){
                    if (Settings.isCurrentUserDebug() || Settings.isCurrentUserDeveloper()){
                        MainActivity.sentryError(e);
                    }
                }
            } finally {
                // Runs on every exit from the job, so the next startSyncWorker call is not
                // refused.
                syncEnd();
                _syncWorkerBlocked = false;
            }
        });
    }

    public boolean syncBulkRequest(CollectionBulkRequest bulkReq) throws Exception{
        // A null request or one without data counts as success.
        if (bulkReq == null){
            return true;
        }
        try {
            if (!bulkReq.hasData()) {
                return true;
            }

            // A failed status makes handleReqError throw. A SyncException is caught below and
            // resolved by handleSyncErrorForException; "maintance" and "internet" exceptions pass
            // through to the worker.
            int statusCode = bulkReq.startBlocked();
            if (statusCode != 1) {
                handleReqError(statusCode, bulkReq);
                return false;
            } else {
                // finalizeSync returns false only for a collection reset.
                if (!finalizeSync(bulkReq)){
                    return false;
                }
            }
        }catch (SyncException e){
            return handleSyncErrorForException(e, null);
        }
        // The request is cleared only after a successful send and finalize.
        bulkReq.clear();
        return true;
    }

    public boolean syncTasks(Vector<SyncTask> pendingTasks) throws Exception{
        // Runs one fetched batch. Consecutive "bulk" tasks of one collection go into a single
        // CollectionBulkRequest, which is sent when a non-bulk task or another collection's task
        // arrives, or after the loop. For example, [bulk A, bulk A, upload, bulk B] sends A's
        // batch at the upload, runs the upload, then sends B's batch at the end. Only tasks before
        // the stopping index that are marked executed are closed.
        SyncTask task;
        String currentCollId = null;
        CollectionBulkRequest reqBulk = null;
        boolean isLast = false;
        boolean result = true;

        int i = 0;
        for (; i < pendingTasks.size(); i++){
            if (MainActivity.main().isDestroyed() || MainActivity.readOnly()) {
                return false;
            }
            // An interrupt is consumed here and reported as success. The open batch is not sent
            // and only tasks already executed are closed, so the rest are fetched again.
            if (_interruptSyncJob) {
                _interruptSyncJob = false;
                reqBulk = null;
                break;
            }
            try {
                // Pauses 100 ms before every task.
                Thread.sleep(100);
            }catch (InterruptedException e){}

            task = pendingTasks.get(i);
            // && binds tighter than ||: the open batch is sent when the task is not bulk, or when
            // it belongs to a different collection than the batch.
            if (reqBulk != null && (!task.name.equals("bulk") || currentCollId != null && !task.collectionId.equals(currentCollId))){
                isLast = true;
            }
            if (isLast){
                result = syncBulkRequest(reqBulk);
                if (!result){
                    // A failed send stops the loop; the current task is not run and stays queued.
                    break;
                }
                isLast = false;
                reqBulk = null;
                currentCollId = null;
            }

            if (task.name.equals("bulk")){
                // A collection that cannot change returns false at once; no batch is sent and no
                // task is closed.
                if (!CollectionObject.canChange(task.collectionId)){
                    return false;
                }
                boolean accepted = false;
                if (reqBulk == null){
                    reqBulk = CollectionBulkRequest.request(null, task.collectionId);
                    currentCollId = task.collectionId;
                }
                accepted = reqBulk.addTask(task, true);
                // Terminated tasks are marked executed so they are closed. A live task refused by
                // addTask stops the loop, and the batch gathered so far is sent after the loop.
                if (task.terminated){
                    task.executed = true;
                } else if (!accepted) {
                    break;
                }
            }else {
                if (MainActivity.main().isDestroyed() || MainActivity.readOnly()) {
                    return false;
                }
                result = syncTask(task);

                // An interrupt raised during a non-bulk task returns before the closing loop. No
                // task of this batch is closed, including executed ones, so they are fetched again
                // on the next pass.
                if (_interruptSyncJob) {
                    _interruptSyncJob = false;
                    return true;
                }

                if (!result){
                    break;
                }
            }
        }
        if (MainActivity.main().isDestroyed() || MainActivity.readOnly()) {
            return false;
        }

        // The trailing batch is sent only when every earlier step succeeded.
        if (result && reqBulk != null && reqBulk.hasData()){
            result = syncBulkRequest(reqBulk);
        }

        //  Close the executed tasks among the ones processed
        for (int closeIndex = 0; closeIndex < i; closeIndex++){
            task = pendingTasks.get(closeIndex);
            if (task.executed){
                _syncTasks.closeTask(task.objectId);
            }
        }
        return result;
    }

    public boolean syncTask(SyncTask task) throws Exception {
        // Runs one non-bulk task. executed marks the task for closing, and result false stops the
        // batch. Subscription tasks stop the batch when the license is off, and pull or collection
        // tasks stop it when they fail. Item tasks other than "pull" and unknown task names are
        // marked executed, so they are simply closed.
        try {
            boolean executed = false;
            boolean result = true;

            RCJSONObject data = task.jsonData();
            String taskName = task.name;

            String collId = data.getString("collid");
            if (taskName.equals("fulltext")) {
                // -1 stops the batch without executing, 0 leaves the task open, and any other
                // value marks it executed.
                int execRes = syncItemFullText(task);
                if (execRes == -1) {
                    result = false;
                }else if (execRes != 0){
                    executed = true;
                }
            }else if (taskName.equals("colldown")) {
                executed = handleCollDownload(task);
            }else if (taskName.equals("postprocess")) {
                executed = handlePostprocess(task);
            }else if (taskName.equals("subscription")) {
                executed = updateSubscription();
                result = Settings.syncLicenseEnabled();
            }else if (taskName.equals("collection_pull")) {
                executed = syncCollectionsPull(collId);
                result = executed;
            }else if (taskName.equals("webcollection_pull")) {
                executed = syncWebCollectionPull(collId);
                result = executed;
            }else if (taskName.equals("item")) {
                if (task.action.equals("pull")) {
                    executed = syncItemPull(task.parent);
                }else{
                    executed = true;
                }
            }else if (taskName.equals("collections")) {
                executed = syncCollections();
                result = executed;
            }else if (taskName.equals("upload")) {
                executed = syncUploadObjectFile(task);
            }else if (taskName.equals("pending")) {
                executed = checkPendingUploads();
            }else{
                executed = true;
            }

            if (executed) {
                task.executed = true;
            }
            // After an interrupt the batch continues as success, and syncTasks consumes the flag.
            if (_interruptSyncJob) {
                return true;
            }
            return result;
        } catch (SyncException e) {
            // A SyncException is resolved by the error handler, which closes or keeps the task,
            // and the batch goes on.
            handleSyncErrorForException(e, task);
            return true;
        }
    }

    /**
     * The upload block is set once the checks pass. The call returns false for an unknown file, an
     * "uploaded" value of 1 or below -2, or a resolved path that does not exist.
     */
    protected boolean startFileUpload(RCJSONObject obj){
        // Reads "file_id", "upload_id" and "url" from the object built by syncUploadObjectFile. A
        // null resolved path passes the existence check and is handed to SyncPushUpload as it is.
        if (obj == null || !_syncEnabled){
            return false;
        }
        String fileId = obj.stringForKey("file_id");
        String uploadId = obj.stringForKey("upload_id");
        String uploadUrl = obj.stringForKey("url");

        ItemFileObject file = ItemFileObject.fileForId(fileId, 0);
        if (file == null){
            return false;
        }
        int uploaded = file.getObjectValueInt("uploaded");
        if (uploaded == 1 || uploaded < -2){
            //  Already uploaded, or shouldn't trigger
            return false;
        }

        String resolvedPath = file.getFilePathFromData();
        if (resolvedPath != null && !Helpers.fileExists(resolvedPath)){
            return false;
        }

        // Raised before the transfer starts, so startSync refuses while it runs; the listener's
        // downloadEnd lifts it.
        _syncUploadBlocked = true;

        SyncPushUpload upl = new SyncPushUpload(uploadUrl, _uploadListener, resolvedPath, uploadId);
        upl.requestedItemId = file.itemId;
        upl.requestedCollId = file.collectionId;
        upl.binaryUpload = true;
        upl.startUpload();

        _currentUploadReq = upl;
        return true;
    }

    protected boolean syncUploadObjectFile(SyncTask task) {
        // Moves a file upload through task states: "toupload" becomes "uploading" (saved) when the
        // transfer starts, and the listener later sets "uploaded" or "toupload". Only "uploaded"
        // returns true, which lets syncTasks close the task. Every other action, including
        // "uploading", returns false so the task stays until the listener changes it.
        String action = task.action;

        if (action.equals("toupload")) {
            if (_currentUploadTaskId != null){
                //  Upload workflow already started. Wait for closure
                return false;
            }
            String fileId = task.parent;
            String collId = task.collectionId;
            RCJSONObject jsonData = task.jsonData();
            // A task without a file id, collection id or data is returned as executed so syncTasks
            // closes it.
            if (fileId == null || collId == null || jsonData == null) {
                //  Close the task, something is wrong
                return true;
            }
            String uploadUrl = jsonData.stringForKey("upload_url");
            String uplId = jsonData.stringForKey("upload_id");
            RCJSONObject issued = new RCJSONObject();
            issued.setObjectForKey(uploadUrl, "url");
            issued.setObjectForKey(uplId, "upload_id");
            issued.setObjectForKey(fileId, "file_id");
            issued.setObjectForKey(collId, "coll_id");

            //  Update to show the action is in progress
            task.action = "uploading";
            task.save();

            // If the transfer does not start, the task is closed here directly, because the false
            // result keeps syncTasks from closing it.
            boolean didStart = this.startFileUpload(issued);
            if (didStart){
                _currentUploadTaskId = task.objectId;
            }else{
                _syncTasks.closeTask(task.objectId);
            }
            return false;
        }else if (action.equals("uploaded")) {
            task.executed = true;

            ItemFileObject file = ItemFileObject.fileForId(task.parent, 0);
            if (file != null){
                // Marks the file as pending with the task's data, queues a pending check after
                // 0.5, and restarts the worker after 0.05 s so the server-side status is polled.
                SyncTask.filePending(file, task.jsonData());
            }

            _syncTasks.queuePending(.5f);
            startSyncWorker(.05f);
            return true;
        }
        return false;
    }

    protected boolean shouldDoLibraryReset(Vector<RCJSONObject> collObjects, Vector<String> foundCollIds) {
        // Compares each non-web collection's server "last_reset_at" with the stored value. A
        // stored value of at least 0 that is lower than the server's puts the collection on the
        // reset list and leaves the stored value unchanged. Otherwise the server value is stored.
        // For example, stored 5 and server 7 give a reset, while a first sync with nothing stored
        // only stores 7.
        for (RCJSONObject collObj : collObjects){
            String collId = collObj.stringForKey("id");

            Boolean webOnly = collObj.booleanForKey("web_only");
            if (webOnly != null && webOnly){
                continue;
            }

            Integer savedReset = Settings.readSyncCollectionLastReset(collId);
            Integer itipNumber = collObj.numberForKey("last_reset_at");

            if (savedReset != null && itipNumber != null){
                long savedResetLong = savedReset;
                long currentReset = itipNumber;
                if (savedResetLong >= 0 && currentReset > savedResetLong) {
                    foundCollIds.add(collId);
                    continue;
                }
            }
            if (itipNumber != null) {
                Settings.saveSyncCollectionLastReset(itipNumber, collId);
            }
        }

        if (foundCollIds.size() > 0) {
            // Any collection found switches the manager into reset mode, which stops
            // startSyncWorker and the worker loop.
            _resetMode = true;
        }

        return foundCollIds.size() > 0;
    }

    protected boolean syncCollections() throws Exception{
        // Refreshes the collection list. App metadata is updated first, once per user and app
        // version. Collection signatures taken before and after processing detect collections
        // added or removed. A needed reset starts the library reset on the UI thread and returns
        // false so the batch stops.
        Notifications.defaultNot().notify("collections:busy", "*", new HashMap<String, Object>(){{ put("busy", true); }});

        updateAppMetadataFn(false);

        Vector<String> currentSigs = CollectionObject.getAllSignatures(true);

        CollectionAllRequest collectionsReq = CollectionAllRequest.requestForId(null);
        int statusCode = collectionsReq.startBlocked();
        if (statusCode != 1 || collectionsReq.responseObject() == null){
            handleReqError(statusCode, collectionsReq);
            Notifications.defaultNot().notify("collections:busy", "*", new HashMap<String, Object>(){{ put("busy", false); }});
            return false;
        }

        RCJSONObject collData = collectionsReq.responseJSONObject(false);
        if (collData == null){
            handleReqError(0, collectionsReq);
            Notifications.defaultNot().notify("collections:busy", "*", new HashMap<String, Object>(){{ put("busy", false); }});
            return false;
        }

        // processCollections reports whether collections were added; that alone records a menu
        // change.
        boolean didAdd = CollectionObject.processCollections(collData);
        if (didAdd){
            addSyncChange("menu", "*");
        }

        Vector<RCJSONObject> sysCollections = CollectionObject.getAll(true, true);

        final Vector<String> toReset = new Vector<>();
        if (shouldDoLibraryReset(sysCollections, toReset)){

            MainActivity.main().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SyncManager.this._resetMode = true;
                    MainActivity.main().doLibraryReset(toReset);
                }
            });
            Notifications.defaultNot().notify("collections:busy", "*", new HashMap<String, Object>(){{ put("busy", false); }});
            return false;
        }

        Vector<String> newSigs = CollectionObject.getAllSignatures(true);
        Vector<String> addedIds = new Vector<>();
        Vector<String> removedIds = new Vector<>();

        // Fills the added and removed lists; any difference records a menu change when
        // processCollections did not already.
        Helpers.arrayDiff(newSigs, currentSigs, addedIds, removedIds);
        if (!didAdd && (addedIds.size() > 0 || removedIds.size() > 0)){
            addSyncChange("menu", "*");
        }

        finalizeSyncChanges();
        Notifications.defaultNot().notify("collections:busy", "*", new HashMap<String, Object>(){{ put("busy", false); }});

        return true;
    }

    public void syncAll() {
        // Queues start tasks and starts the worker after 0.05 s.
        _doQueueStartTasks = true;
        startSyncWorker(.05f);
    }

    public void fixPendingUploads(){
        // Every task returned by restartFiles is closed, even when its file no longer exists. An
        // existing file is re-queued as a bulk file add: merge and resolve come from its "_custom"
        // dictionary with missing keys as false, or merge true and resolve false when there is no
        // dictionary.
        Vector<SyncTask> pendingUploads = _syncTasks.restartFiles();
        for(SyncTask task : pendingUploads){
            String fileId = task.parent;
            ItemFileObject file = ItemFileObject.fileForId(fileId, 0);
            if (file != null){
                RCJSONObject customInfo = file.getObjectDict("_custom");
                if (customInfo != null){
                    Boolean merge = customInfo.booleanForKey("merge");
                    Boolean resolve = customInfo.booleanForKey("resolve");
                    SyncTask.bulkAddFile(file, (merge != null ? merge : false), (resolve != null ? resolve : false));
                }else{
                    SyncTask.bulkAddFile(file, true, false);
                }
            }
            _syncTasks.closeTask(task.objectId);
        }
    }

    public boolean checkPendingUploads() throws Exception {
        // Asks the server for the status of uploads, keyed by upload id, for the user's
        // collection. Tasks without an upload id stay open. "uploading" keeps the task and queues
        // another check after 1.0. "failed" closes the task without re-adding the file. Any other
        // status, or an id missing from the response, closes the task and re-adds the file as a
        // bulk add.
        CollectionFilePendingReq pendingReq = CollectionFilePendingReq.request(null, Settings.getUserId());
        RCJSONObject statsObj = null;
        int statusCode = pendingReq.startBlocked();

        if (statusCode != 1 || pendingReq.responseObject() == null){
            handleReqError(statusCode, pendingReq);
        }else{
            statsObj = pendingReq.responseJSONObject(false);
        }

        // A failed request makes handleReqError throw; false is returned only when a status of 1
        // came back without a JSON object.
        if (statsObj == null){
            return false;
        }
        Vector<SyncTask> pendingFiles = _syncTasks.pendingFiles();
        Vector<String> completedIds = new Vector<>();

        boolean stillUploading = false;

        for (SyncTask task : pendingFiles){
            String fileId = task.parent;
            String uploadIdStr = task.jsonData().stringForKey("upload_id");
            if (uploadIdStr == null || uploadIdStr.length() == 0){
                continue;
            }

            RCJSONObject upload = statsObj.getJSONObject(uploadIdStr);
            if (upload != null){
                String uplStatus = upload.stringForKey("status");
                if (uplStatus != null && uplStatus.equals("uploading")){
                    stillUploading = true;
                    continue;
                }else if (uplStatus != null && uplStatus.equals("failed")){
                    _syncTasks.closeTask(task.objectId);
                    continue;
                }
            }
            _syncTasks.closeTask(task.objectId);
            completedIds.add(fileId);
        }
        for (String fileId : completedIds){
            ItemFileObject file = ItemFileObject.fileForId(fileId, 0);
            if (file != null){
                RCJSONObject customInfo = file.getObjectDict("_custom");
                if (customInfo != null){
                    Boolean merge = customInfo.booleanForKey("merge");
                    Boolean resolve = customInfo.booleanForKey("resolve");
                    SyncTask.bulkAddFile(file, (merge != null ? merge : false), (resolve != null ? resolve : false));
                }else{
                    SyncTask.bulkAddFile(file, true, false);
                }
            }
        }

        if (stillUploading){
            _syncTasks.queuePending(1.0f);
        }

        return true;
    }

    public void addSyncChange(String objectType, String objectId) {
        // Null type or id is ignored. Ids keep their first insertion order and are stored once:
        // adding "collection"/"c1" twice leaves ["c1"].
        if (objectType == null || objectId == null){
            return;
        }

        synchronized (_changedSyncData) {
            Vector<String> objectList = _changedSyncData.get(objectType);
            if (objectList == null) {
                objectList = new Vector<String>();
                _changedSyncData.put(objectType, objectList);
            }
            int found = objectList.indexOf(objectId);
            if (found < 0) {
                objectList.add(objectId);
            }
        }
    }

    public void syncEnd() {
        // Hides the activity view, clears the user's busy state, flushes pending changes and lifts
        // the worker block.
        MainActivity.main().showActivityView(false);
        updateBusy(false, Settings.getUserId());

        finalizeSyncChanges();
        _syncWorkerBlocked = false;
    }

    public void finalizeSyncChanges() {
        // Sends one notification per change type with the full id list; menu, collection, list and
        // smartlist carry "clear" true. Types without a mapping are dropped when the map is
        // cleared.
        synchronized (_changedSyncData) {
            Iterator it = _changedSyncData.keySet().iterator();
            while (it.hasNext()) {
                String objectType = (String)it.next();
                Vector<String> objectList = _changedSyncData.get(objectType);
                if (objectType.equals("menu")) {
                    Notifications.defaultNot().notify("menu:reload", objectList, new HashMap<String, Object>(){{ put("clear", true); }});
                }else if (objectType.equals("collection")) {
                    Notifications.defaultNot().notify("collection:update", objectList, new HashMap<String, Object>(){{ put("clear", true); }});
                }else if (objectType.equals("list")) {
                    Notifications.defaultNot().notify("list:update", objectList, new HashMap<String, Object>(){{ put("clear", true); }});
                }else if (objectType.equals("smartlist")) {
                    Notifications.defaultNot().notify("smartlist:update", objectList, new HashMap<String, Object>(){{ put("clear", true); }});
                }else if (objectType.equals("itemView")) {
                    Notifications.defaultNot().notify("item:recreate", objectList, new HashMap<String, Object>());
                }else if (objectType.equals("tags")) {
                    Notifications.defaultNot().notify("tags:update", objectList, null);
                }
            }
            _changedSyncData.clear();
        }
        // The full-text flag stays set until the next worker start, so each flush in that run
        // removes the type-1 notification again.
        if (_fulltextTriggered) {
             MenuView menu = MainActivity.main().menu();
            if (menu != null) {
                RCJSONObject notObj = new RCJSONObject();
                notObj.put("type", 1);
                menu.removeNotification(notObj);
            }
        }
    }

    public void jobProgressStart(final float total) {
        // Totals and steps are sent as strings. Steps are increments, for example the seq gaps
        // from syncObjectsFor or the byte amounts from the upload listener.
        Notifications.defaultNot().notify("jobProgress", new HashMap<String, Object>(){{ put("type", "start"); put("data", String.valueOf(total)); }});
    }

    public void jobProgressAdd(final float progress) {
        Notifications.defaultNot().notify("jobProgress", new HashMap<String, Object>(){{ put("type", "step"); put("data", String.valueOf(progress)); }});
    }

    public void jobProgressEnd() {
        Notifications.defaultNot().notify("jobProgress", new HashMap<String, Object>(){{ put("type", "end"); put("data", "0"); }});
    }

    public boolean handleSyncErrorForException(SyncException e, SyncTask task) {
        // An HTTP 400 whose result error is "collection_reset" empties all queued tasks and starts
        // a library reset on the UI thread, returning false. Every other exception is handed to
        // handleSyncErrorForRequest, and true is returned whatever that call returns.
        CollectionRequest req = e.req;

        int statusCode = 0;
        if (req != null){
            statusCode = req.statusCode();
        }

        if (req != null && statusCode == 400 && req.resultError != null && req.resultError.equals("collection_reset")){
            _resetMode = true;
            MainActivity.main().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SyncTasks.empty();
                    _resetMode = true;
                    MainActivity.main().doLibraryReset(new Vector<String>() {{add(req.collId);}});
                }
            });
            return false;
        }else{
            handleSyncErrorForRequest(req, task, null);
            return true;
        }
    }

    public boolean handleSyncErrorForRequest(CollectionRequest req, SyncTask task, String errorCode) {
        // Resolves a failed request. The error code comes from the argument, else the response's
        // "code", else its "error". A bulk request without a task acts on all of its tasks;
        // otherwise only the given task is affected. The result is false only for 5xx statuses.
        boolean isAut = false;
        boolean isSubs = false;
        boolean doNotify = false;
        boolean handled = true;

        RCJSONObject errObj = new RCJSONObject();
        if (req != null && req.responseJSONObject(false) != null){
            errObj = req.responseJSONObject(false);
        }

        if (errorCode == null && errObj != null){
            errorCode = errObj.stringForKey("code");
            if (errorCode == null){
                errorCode = errObj.stringForKey("error");
            }
        }

        if (task == null && req != null && req instanceof CollectionBulkRequest) {
            CollectionBulkRequest bulkReq = (CollectionBulkRequest)req;
            // For a bulk request, HTTP 400 closes every task and reports the error before the
            // error code is looked at.
            if (bulkReq.statusCode() == 400){
                Vector<SyncTask> bTasks = bulkReq.reqTasks();
                for (SyncTask tsk : bTasks) {
                    _syncTasks.closeTask(tsk.objectId);
                    tsk.executed = true;
                }
                doNotify = true;
            }
            // "collection_not_found" closes the tasks and queues a collection refresh. "not_found"
            // and "deleted" wipe the anchored tasks and local objects; only "not_found" also
            // refreshes collections and reports. "inactive_subscription" keeps the tasks
            // unexecuted and queues a subscription check. "collection_not_accessible" closes the
            // tasks and queues both. Any other code closes the tasks and reports.
            if (errorCode != null && errorCode.equals("collection_not_found")){
                Vector<SyncTask> bTasks = bulkReq.reqTasks();
                for (SyncTask tsk : bTasks) {
                    _syncTasks.closeTask(tsk.objectId);
                    tsk.executed = true;
                }
                isAut = true;
            }else if (errorCode != null && (errorCode.equals("not_found") || errorCode.equals("deleted"))){
                Vector<SyncTask> bTasks = bulkReq.reqTasks();
                for (SyncTask tsk : bTasks) {
                    _syncTasks.wipeTaskWithAnchor(tsk.anchor);
                    PdfDocManager.defaultManager().wipeObject(tsk.anchor);
                    _syncTasks.closeTask(tsk.objectId);

                    tsk.executed = true;
                }
                isAut = errorCode.equals("not_found");
                doNotify = errorCode.equals("not_found");
            }else if (errorCode != null && errorCode.equals("inactive_subscription")){
                Vector<SyncTask> bTasks = bulkReq.reqTasks();
                for (SyncTask tsk : bTasks) {
                    tsk.executed = false;
                }
                isSubs = true;
            }else if (errorCode != null && errorCode.equals("collection_not_accessible")) {
                Vector<SyncTask> bTasks = bulkReq.reqTasks();
                for (SyncTask tsk : bTasks) {
                    _syncTasks.closeTask(tsk.objectId);
                    tsk.executed = true;
                }
                isSubs = true;
                isAut = true;
            }else {
                if (errorCode != null) {
                    Vector<SyncTask> bTasks = bulkReq.reqTasks();
                    for (SyncTask tsk : bTasks) {
                        _syncTasks.closeTask(tsk.objectId);
                        tsk.executed = true;
                    }
                    doNotify = true;
                }
            }
        }else {
            // The single-task branch follows the same code table as the bulk branch, with every
            // step skipped when task is null.
            if (req != null && req.statusCode == 400 && task != null) {
                _syncTasks.closeTask(task.objectId);
                task.executed = true;
            }
            if (errorCode != null && errorCode.equals("collection_not_found")) {
                isAut = true;
                if (task != null){
                    _syncTasks.closeTask(task.objectId);
                    task.executed = true;
                }
            }else if (errorCode != null && (errorCode.equals("not_found") || errorCode.equals("deleted"))){
                if (task != null) {
                    _syncTasks.wipeTaskWithAnchor(task.anchor);
                    PdfDocManager.defaultManager().wipeObject(task.anchor);
                    _syncTasks.closeTask(task.objectId);
                    task.executed = true;
                }
                isAut = errorCode.equals("not_found");
                doNotify = errorCode.equals("not_found");
            }else if (errorCode != null && errorCode.equals("inactive_subscription")){
                isSubs = true;
                if (task != null){
                    task.executed = false;
                }
            }else if (errorCode != null && errorCode.equals("collection_not_accessible")) {
                isSubs = true;
                isAut = true;
                if (task != null){
                    _syncTasks.closeTask(task.objectId);
                    task.executed = true;
                }
            }else {
                if (errorCode != null) {
                    if (task != null){
                        _syncTasks.closeTask(task.objectId);
                        task.executed = true;
                    }
                    doNotify = true;
                }
            }
        }

        // Both follow-up checks may be queued for "collection_not_accessible".
        if (isSubs) {
            _syncTasks.queueSubscription();
        }
        if (isAut) {
            _syncTasks.queueCollections();
        }

        // The report holds the error object and either the task's name, action and data, or the
        // prepared request string when no task is given.
        if (doNotify) {
            RCJSONObject obj = new RCJSONObject();
            if (errObj != null){
                obj.setObjectForKey(errObj, "error");
            }

            if (task != null) {
                if (task.name != null) {
                    obj.setObjectForKey(task.name, "taskName");
                }
                if (task.action != null) {
                    obj.setObjectForKey(task.action, "taskAction");
                }
                if (task.jsonData() != null) {
                    obj.setObjectForKey(task.jsonData(), "taskData");
                }
            }else if (req != null) {
                String str = req.prepareData();
                if (str != null) {
                    obj.setObjectForKey(str, "reqString");
                }
            }

            defaultManager().notifyError("handleSyncErrorForException",obj, true, true);
        }

        // A task whose data is empty is closed whatever the error code.
        if (task != null && task.isEmpty()){
            _syncTasks.closeTask(task.objectId);
        }

        // 5xx statuses give false; the other handled errors give true.
        if (req != null && req.statusCode >= 500 && req.statusCode < 600){
            handled = false;
        }

        return handled;
    }

    public void handleReqError(int reqStatusCode, DataRequest req) throws Exception{
        // Turns a failed request into an exception, so every failure branch that calls it ends by
        // exception. The HTTP status from the request selects maintenance (503), while the
        // caller's code selects no connection (-4). Other failures throw a SyncException with the
        // response text, or "sync" when there is none, carrying the request when it is a
        // CollectionRequest.
        int statusCode;
        statusCode = req.statusCode();
        if (reqStatusCode != 1 || req.responseObject() == null) {
            // Handle special error codes
            if (statusCode == 503){
                throw new Exception("maintance");
            }else if (reqStatusCode == -4){
                if (!_doSilentCollection){
                    Helpers.showAlert(R.string.network_general_message, R.string.network_general_title);
                }
                throw new Exception("internet");
            }else {
                String errorText = req.responseString(true);
                SyncException e = new SyncException(errorText != null ? errorText : "sync");
                e.req = (req instanceof CollectionRequest) ? (CollectionRequest)req : null;
                throw e;
            }
        }else if (Settings.isCurrentUserDebug() && req.responseObject() != null) {
            RCJSONObject dbgObj = new RCJSONObject();
            String reqUri = req.getReqUri();
            if (reqUri != null){
                dbgObj.setObjectForKey(reqUri, "reqUri");
            }
            String resStr = req.responseString(true);
            if (resStr != null){
                dbgObj.setObjectForKey(resStr, "resData");
            }
            defaultManager().notifyError("handleReqError",resStr, true, true);
        }
    }

    public void closeTasksWithAnchor(String anchor) {
        // Wipes every queued task carrying this anchor.
        _syncTasks.wipeTaskWithAnchor(anchor);
    }

    public void syncAddTask(String taskName, String action, String parentName, String collId, final RCJSONObject data) {
        // Queues under the _syncTasks lock with an empty anchor, then asks the worker to start in
        // 3 s; if a worker is active, the running loop picks the task up.
        synchronized (_syncTasks) {
            _syncTasks.queueTask(taskName, action, parentName, collId, "", data, 2);
        }
        startSyncWorker(3);
    }

    public void syncAddTask(String taskName, String action, String parentName, String collId, String anchor, final RCJSONObject data) {
        synchronized (_syncTasks) {
            _syncTasks.queueTask(taskName, action, parentName, collId, anchor, data, 2);
        }
        startSyncWorker(3);
    }

    public void syncAddTask(String taskName, String action, String parentName, String collId, final Vector<RCJSONObject> dataArray) {
        // Queues one task per data object, all under one lock, then starts the worker once.
        synchronized (_syncTasks) {
            for (RCJSONObject data : dataArray){
                _syncTasks.queueTask(taskName, action, parentName, collId, data, 2);
            }
        }
        startSyncWorker(3);
    }

    /**
     * Busy means the id is present as a key; the stored value is not read.
     */
    public boolean isCollectionBusy(String collId) {
        synchronized (_collectionStatus) {
            if (_collectionStatus.containsKey(collId)) {
                return true;
            }
            return false;
        }
    }

    public void updateBusy(boolean busy, String collId) {
        // Does nothing once the main activity is destroyed. A null id means the user id, and "*"
        // also shows or hides the activity view. Every accepted call sends "collection:busy" for
        // that id.
        if (MainActivity.isMainDestroyed()){
            return;
        }
        if (collId == null){
            collId = Settings.getUserId();
        }
        synchronized (_collectionStatus) {
            if (!busy) {
                _collectionStatus.remove(collId);
            } else {
                _collectionStatus.put(collId, "busy");
            }
        }

        if(collId.equals("*")){
            MainActivity.main().showActivityView(busy);
        }

        Notifications.defaultNot().notify("collection:busy", collId, new HashMap<String, Object>(){{ put("busy", busy); }});
    }

    public void loadAppMetadata() {
        // Loads query aliases from the user's "aliases.json". When the file is missing or not
        // valid JSON, the bundled "default_aliases.json" asset is loaded instead.
        final String path = Settings.getUserBasePath() + "/aliases.json";
        String jsonContents = Helpers.stringFromPath(path);
        boolean loaded = false;
        if (jsonContents != null){
            RCJSONObject jsn = RCJSONObject.create(jsonContents);
            if (jsn != null){
                QueryGenerator.loadAliasesWithData(jsn);
                loaded = true;
            }
        }

        if (!loaded){
            RCJSONObject jsn = RCJSONObject.createFromAsset("default_aliases.json");
            if (jsn != null){
                QueryGenerator.loadAliasesWithData(jsn);
            }
        }
    }

    private void updateAppMetadataFn(boolean forceUpdate) {
        // Runs three blocking requests in order, for aliases, institution proxies and web filters,
        // on the caller's thread. It is skipped when the "metadata_<user>_<version>" key is set
        // unless forceUpdate is true. A -4 status at any step sends "appmeta:end" with "error" and
        // returns without storing the key, so a later call retries. Other failures skip only their
        // step, and the key is still stored.
        final String metaSignature = String.format(Locale.ENGLISH, "metadata_%s_%s", Settings.getUserId(), Helpers.stringWithAppVersion(MainActivity.main(), true));

        if (!forceUpdate) {
            Settings settings = Settings.storage();
            boolean didMeta = settings.getBoolean(metaSignature, false);

            if (didMeta) {
                return;
            }
        }

        _appMetadataStarted = true;
        AliasesRequest req = AliasesRequest.request(null);
        int statusCode = req.startBlocked();
        if (statusCode == -4){
            Notifications.defaultNot().notify("appmeta:end", new HashMap<String, Object>(){{ put("status", "error"); }});
            _appMetadataStarted = false;
            return;
        }else if (statusCode == 1){
            Notifications.defaultNot().notify("appmeta:aliases", new HashMap<String, Object>(){{ put("status", "ok"); }});

            RCJSONObject data = req.responseJSONObject(true);
            QueryGenerator.loadAliasesWithData(data);
        }

        GetInstProxiesRequest instReq = GetInstProxiesRequest.request(null);
        statusCode = instReq.startBlocked();
        if (statusCode == -4){
            Notifications.defaultNot().notify("appmeta:end", new HashMap<String, Object>(){{ put("status", "error"); }});
            _appMetadataStarted = false;
            return;
        }else if (statusCode == 1){
            String jsonData = instReq.responseString(false);
            boolean result = InstitutionProxies.instance().importProxies(jsonData);

            if (result) {
                Notifications.defaultNot().notify("appmeta:proxies", new String[]{}, new HashMap<String, Object>(){{ put("status", "ok"); }});
            }
        }

        WebFiltersRequest webReq = WebFiltersRequest.request(null);
        statusCode = webReq.startBlocked();
        if (statusCode == -4){
            Notifications.defaultNot().notify("appmeta:end", new HashMap<String, Object>(){{ put("status", "error"); }});
            _appMetadataStarted = false;
            return;
        }else if (statusCode == 1){
            Notifications.defaultNot().notify("appmeta:filters", new HashMap<String, Object>(){{ put("status", "ok"); }});
        }

        Settings settings = Settings.storage();
        settings.set(metaSignature, true);
        settings.save();

        // Reloads aliases from the stored file or the asset, so the loaded aliases reflect what is
        // on disk after the run.
        loadAppMetadata();
        _appMetadataStarted = false;
    }
    public void updateAppMetadata(final boolean forceUpdate) {
        // Runs the metadata update on a new thread with "appmeta:start" and "appmeta:end" around
        // it. It returns early when not logged in, when the key is already stored and not forced,
        // or while another run has set _appMetadataStarted.
        if (!Settings.validateLogin()){
            return;
        }

        final String metaSignature = String.format(Locale.ENGLISH, "metadata_%s_%s", Settings.getUserId(), Helpers.stringWithAppVersion(MainActivity.main(), true));
        if (!forceUpdate) {

            Settings settings = Settings.storage();

            boolean didMeta = settings.getBoolean(metaSignature, false);
            if (didMeta) {
                return;
            }
        }
        if (_appMetadataStarted){
            return;
        }

        Notifications.defaultNot().notify("appmeta:start", "*", new HashMap<String, Object>(){{ put("status", "ok"); }});
        Thread syncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                updateAppMetadataFn(forceUpdate);
                Notifications.defaultNot().notify("appmeta:end", "*", new HashMap<String, Object>(){{ put("status", "done"); }});
            }
        });
        syncThread.start();
    }

    public void cancelFinish(){
        _syncTasks.cancelFinish();
    }

    public boolean finishRequested(){
        // Delegates to the task queue; a null queue means no finish was requested.
        if (_syncTasks != null){
            return _syncTasks.isFinishRequested();
        }
        return false;
    }

    /**
     * Callback for requestFinish; success reports whether the worker stopped in time.
     */
    public static abstract class FinishListener{
        public abstract void onFinish(boolean success);
    }

    public void requestFinish(final FinishListener listener){
        // With a worker active, it shows progress, asks the full-text downloader and the task
        // queue to finish, then polls the worker block once a second for up to 100 seconds. For
        // example, a worker that stops after 7 s leaves waitCount at 93, and the listener receives
        // true on the UI thread. With no active worker the listener is called at once with true on
        // the caller's thread.
        if (_syncWorkerBlocked){
            Helpers.showProgress(true, MainActivity.main().getString(R.string.logout_wait_title));
            FullTextDownloader.defaultDownloader().requestFinish();
            _syncTasks.requestFinish();

            Thread finishThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    int waitCount = 100;

                    while (_syncWorkerBlocked && waitCount > 0){
                        waitCount--;
                        try {
                            Thread.sleep(1000);
                        }catch (InterruptedException e){
                        }
                    }
                    final int fwaitCount = waitCount;

                    MainActivity.main().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Helpers.showProgress(false, MainActivity.main().getString(R.string.logout_wait_title));
                            listener.onFinish(fwaitCount > 0);
                        }
                    });
                }
            });
            finishThread.start();
        }else{
            listener.onFinish(true);
        }

    }

    public boolean isBusy() {
        // Non-short-circuit OR of the blocking, worker and upload flags; true while any of them is
        // set.
        return (_alreadyBlocking | _syncWorkerBlocked | _syncUploadBlocked);
    }

    public void captureMessage(String context, String data, String stackTrace, HashMap<String, String> uniqueControl){
        // Builds the message as "Name:<context>", the data and the stack trace, each part only
        // when non-null. With a uniqueControl map, the message's SHA-256 is recorded and repeats
        // are dropped; without a map, every message is sent to Sentry.
        StringBuilder sb = new StringBuilder();
        if (context != null) {
            sb.append("Name:");
            sb.append(context);
            sb.append("\n");
        }
        if (data != null) {
            sb.append(data);
            sb.append("\n");
        }
        if (stackTrace != null) {
            sb.append(stackTrace);
        }
        String message = sb.toString();
        String msgSig = null;

        if (uniqueControl != null){
            msgSig = Helpers.stringWithSha256(message);
            if (msgSig != null) {
                if (uniqueControl.containsKey(msgSig)) {
                    return;
                }
                uniqueControl.put(msgSig, msgSig);
            }
        }
        Sentry.captureMessage(message);
    }

    public void notifyError(String context, RCJSONObject obj, boolean devOnly, boolean debugEnabled){
        // The developer check takes precedence when devOnly is set; otherwise debug users report
        // when debugEnabled is true. The current thread's stack frames, with commas turned into
        // newlines, form the trace.
        String textStr = "";
        if (obj != null){
            textStr = obj.toString();
        }
        String stackTrace = Arrays.toString(Thread.currentThread().getStackTrace()).replace(',', '\n');
        if (devOnly && Settings.isCurrentUserDeveloper()){
            captureMessage(context, textStr, stackTrace, _messageControl);
        }else if (debugEnabled && Settings.isCurrentUserDebug()){
            captureMessage(context, textStr, stackTrace, _messageControl);
        }
    }

    public void notifyError(String context, Exception e, boolean devOnly, boolean debugEnabled){
        // Uses the exception's message and its own stack trace rather than the current thread's.
        String textStr = e.getMessage();
        String stackTrace = Arrays.toString(e.getStackTrace()).replace(',', '\n');
        if (devOnly && Settings.isCurrentUserDeveloper()){
            captureMessage(context, textStr, stackTrace, _messageControl);
        }else if (debugEnabled && Settings.isCurrentUserDebug()){
            captureMessage(context, textStr, stackTrace, _messageControl);
        }
    }

    public void notifyError(String context, String textStr, boolean devOnly, boolean debugEnabled){
        String stackTrace = Arrays.toString(Thread.currentThread().getStackTrace()).replace(',', '\n');
        if (devOnly && Settings.isCurrentUserDeveloper()){
            captureMessage(context, textStr, stackTrace, _messageControl);
        }else if (debugEnabled && Settings.isCurrentUserDebug()){
            captureMessage(context, textStr, stackTrace, _messageControl);
        }
    }

    public void disableResetMode() {
        _resetMode = false;
    }

    private void waitForBusy() throws InterruptedException {
        // Polls the main activity's hintBusy every 10 ms, for at most 10000 polls (about 100 s),
        // logging each wait.
        int count = 10000;
        while (MainActivity.main().hintBusy > 0 && count > 0){
            Thread.sleep(10);
            count--;
            Helpers.log("wait", "waitForBusy(); " + count);
        }
    }

    public void queueWebCollection(String collId){
        // The interrupt makes the running job yield so the queued web collection is reached
        // sooner.
        _syncTasks.queueWebCollection(collId);
        requestInterrupt();
    }

    public void requestInterrupt(){
        _interruptSyncJob = true;
    }

    /**
     * Thrown by handleReqError for failures other than maintenance and no connection. req lets
     * handleSyncErrorForException read the status, result error and collection id.
     */
    public static class SyncException extends Exception {
        public CollectionRequest req;
        int statusCode;

        public SyncException(String str){
            super(str);
        }
    }
}
