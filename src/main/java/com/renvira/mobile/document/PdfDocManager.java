/*
 * Keeps one shared manager that caches loaded PdfDocObject items under both their object id and
 * their row id, with a use count on each entry. It also runs imports, copies, merges and moves of
 * items between collections. File and reference imports are queued on a single-thread executor and
 * report back on the UI thread through ActionListener. Copies check permissions on the origin and
 * destination collections, look for duplicates by external ids or file hash, and then merge, clone
 * or move the item. PdfDocPtr handles release their cache count when they are finalized, and most
 * access to the two cache maps locks the itemsCacheObjectIds monitor. The manager also owns the
 * local storage folders, per-item validity flags, the list popovers and the background jobs that
 * measure or delete downloaded files.
 */
package com.renvira.mobile.document;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.SecMode;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.metrics.RCMixpanel;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.pdfviewer.PDFTools;
import com.renvira.mobile.popups.ListPropertiesView;
import com.renvira.mobile.popups.SmartListPropertiesView;
import com.renvira.mobile.protocol.DataRequest;
import com.renvira.mobile.protocol.MetadataRequest;
import com.renvira.mobile.sqldb.DBManager;
import com.renvira.mobile.sqldb2.SQLCondition;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sync.SyncTask;
import com.renvira.mobile.views.ViewFragment;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reach it through defaultManager so that every caller shares the same item caches, validity flags
 * and reload queue.
 */
public class PdfDocManager {
    /**
     * Created lazily on the first defaultManager call and kept for the life of the process.
     */
    private static PdfDocManager _instance = null;

    /**
     * Row id to the same PdfDocRef that itemsCacheObjectIds holds for that item. The code adds and
     * removes entries in both maps as a pair, so an entry reachable by one key is also reachable
     * by the other.
     */
    private final HashMap<Integer , PdfDocRef> itemsCacheRowIds = new HashMap<Integer, PdfDocRef>();
    /**
     * Object id to cache entry. Its monitor is also the lock used for itemsCacheRowIds, so both
     * maps change under one lock.
     */
    private final HashMap<String, PdfDocRef> itemsCacheObjectIds = new HashMap<String, PdfDocRef>();
    /**
     * Object id to the string "invalid"; an id with no entry counts as valid. Guarded by its own
     * monitor, separate from the item caches.
     */
    private final HashMap<String, String> itemObjectStates = new HashMap<String, String>();
    /**
     * A single worker thread, so imports submitted by copyFile and copyReference run one at a time
     * in submission order and never overlap each other's duplicate checks.
     */
    private final ExecutorService _viewReloadService = Executors.newSingleThreadExecutor();

    /**
     * Set by buildDirectories during init; null until init has run.
     */
    private String _imagesPath;
    private String _pdfsPath;
    /**
     * Makes initReset run its body once per process.
     */
    private boolean _initReset = false;
    /**
     * Makes init run its body once; it is set only after the database has been opened.
     */
    private boolean _init = false;

    /**
     * Set while a size computation thread runs, so sizeOfDownloadedPdfsFor refuses to start a
     * second one.
     */
    static boolean calculatingSize = false;
    /**
     * Set by cancelSizeOfDownloadedPdfsFor; the running size thread checks it and clears both
     * flags when it stops early.
     */
    static boolean calculatingSizeStop = false;
    /**
     * Read by mInfoListener.requestEnd to decide whether an end event with a type other than 1
     * shows the fetch error alert.
     */
    private static boolean _gettingPfdInfo = false;

    /**
     * Creates the manager on the first call and returns that same instance on every later call.
     */
    static public PdfDocManager defaultManager() {
        if(_instance == null) {
            _instance = new PdfDocManager();
        }

        return _instance;
    }

    /**
     * Runs once per process. It sets user flags asking for the recommendation and search data to
     * be cleared, then records whether the item table is empty.
     */
    public void initReset() {
        if(_initReset) return;
        //reset status
        _initReset = true;
        Settings.Companion.setUserBool("clear_recom", true, null, false);
        Settings.Companion.setUserBool("clear_search", true, null, false);

        // 1 when the "items" table has no rows, otherwise 0.
        MainActivity.hintIsEmpty = SQLDB.isEmpty("items") ? 1:0;
    }

    /**
     * Runs once. Directories are built first so pdfsPathForStorage and imagesPathForStorage return
     * real paths before any item code runs.
     */
    public void init(Context context) {
        if(_init) return;
        //build required directories
        this.buildDirectories(context);
        //open db
        if(DBManager.exists()) {
            // An existing database is opened as the global database, together with the "v3" store
            // for the current user.
            DBManager.openGlobalDb();
            SQLDB.open("v3", Settings.Companion.getUserId());
        } else {
            // With no existing database, the "migratev30" user flag is set before the "v3" store
            // is opened.
            Settings.Companion.setUserBool("migratev30", true, null, false);
            SQLDB.open("v3", Settings.Companion.getUserId());
        }

        // Set last, so if opening the database throws, _init stays false and a later call tries
        // again.
        _init = true;
    }

    /**
     * Merges a new file and its metadata into an existing item instead of creating a new one. It
     * imports the file only when needed, merges the json info, resets the file ready status and
     * syncs the item. Returns null when docId does not load.
     */
    private PdfDocObject mergeFile(String localPdfPath, final RCJSONObject json, String docId) {
        // The handle returned by itemWithId is dropped right away; only its doc is kept, and the
        // cache count it took is released when the handle is finalized.
        final PdfDocObject doc = defaultManager().itemWithId(docId, 0).doc;
        if(doc != null) {
            doc.importFileIfNeeded(localPdfPath, false);
            doc.addInfo(json, null, null);
            doc.resetReadyStatus(true);
            doc.syncObject();
        }

        // Null when the target item could not be loaded, so callers treat null as a failed merge.
        return doc;
    }

    /**
     * Builds a new item in collection collId from the init json. The order is: fill the object,
     * register it in the cache, add metadata, save, queue the sync, copy the file and notify.
     * Returns null when the object cannot be registered, and then nothing is saved or synced.
     */
    private PdfDocObject createFromFile(String localPdfPath, RCJSONObject json, String collId) {
        // A fresh object; registration fails when initWithDict leaves its object id empty or marks
        // it destroyed, or when another instance is already cached under the same id.
        PdfDocObject doc = new PdfDocObject();
        //register file in db
        doc.initWithDict(json, 0, true, null, collId);
        //if doc failed registration, return null
        if(defaultManager().registerCachedItem(doc).doc == null) return null;
        //add extra info
        doc.addInfo(json, null, null);
        // Reached only after registration succeeded. The extra info, hash check, unresolved flag
        // and creation date are all set before save, so the saved record and the bulk sync carry
        // them.
        doc.verifyHash();
        doc.markNotResolved();
        doc.setCreatedDate();
        //save everything
        doc.save();
        //bulk sync
        SyncTask.bulkCreate(doc, true, true);
        //copy file
        if(localPdfPath != null) {
            // Skipped when localPdfPath is null, which is how copyReference creates a
            // metadata-only item.
            doc.copyLocalFile(localPdfPath, true);
            doc.resetReadyStatus(true);
        }
        //flush metrics session
        doc.flushMetricsSession();
        //notify views
        Notifications.defaultNot().notify("collection:items", doc.collectionId, null);

        // The object returned here is the cached instance, but the caller gets no PdfDocPtr, so
        // this path adds no handle of its own.
        return doc;
    }

    /**
     * Reports whether an undeleted item with the same primary file hash already exists, in libId
     * or in any collection when libId is null. When one is found and allowAddFile is true, a
     * two-choice alert offers to open the existing item. It also returns true when the main
     * activity is destroyed, so callers stop as if a duplicate had been found.
     */
    public boolean fileInLibrary(String hash, final String filePath, final String libId, boolean allowAddFile) {
        //it's empty?
        if(hash == null || hash.length() == 0) {
            // An empty or null hash is computed from the file; if hashing still gives nothing the
            // file cannot be matched and false is returned.
            hash = Helpers.sha256ForFile(filePath);
            if(hash == null || hash.length() == 0)
                return false;
        }
        //look for duplicate objects
        Vector<Object> condition = null;
        // The condition is a vector of [column, operator, value] triples joined by "AND" strings,
        // for example [[collection_id,=,lib],AND,[deleted,=,0],AND,[primary_file_hash,=,h]].
        if(libId != null) {
            // Copied into a final local because the anonymous Vector initializer can only read
            // effectively final values.
            final String finalHash = hash;
            condition = new Vector<Object>() {{
                add(new Vector<Object>() {{
                    add("collection_id"); add("="); add(libId);
                }});
                add("AND");
                add(new Vector<Object>() {{
                    add("deleted"); add("="); add(0);
                }});
                add("AND");
                add(new Vector<Object>() {{
                    add("primary_file_hash"); add("="); add(finalHash);
                }});
            }};

        } else {
            final String finalHash = hash;
            // Without a library id, the same hash in any collection counts as a duplicate.
            condition = new Vector<Object>() {{
                add(new Vector<Object>() {{
                    add("primary_file_hash"); add("="); add(finalHash);
                }});
                add("AND");
                add(new Vector<Object>() {{
                    add("deleted"); add("="); add(0);
                }});
            }};
        }

        //select object based on condition
        final MainActivity activity = MainActivity.main();
        // Checked before the query, so nothing is looked up or shown once the activity is gone.
        if(activity.isDestroyed()) return true;

        // idVal returns one matching id, or null when no row matches.
        final String docid = SQLDB.items().idVal(condition);
        //if found, show alert
        if(docid != null) {
            // Only the alert depends on allowAddFile; the return value depends only on whether a
            // match was found.
            if(allowAddFile) {
                final String choices[] = new String [2];
                choices[0] = activity.getString(R.string.import_exists_viewarticle);
                choices[1] = activity.getString(R.string.import_exists_ok);

                Helpers.showChoicesAlert(R.string.import_exists_extids, R.string.import_exists, choices, new Helpers.Action() {
                    public void action(int index) {
                        if (index == 0) {
                            // Index 0 opens the collection view of the item's own collection with
                            // that item selected; index 1 just closes the alert.
                            String viewId = ViewTypeImpl.collViewId("", SyncedObject.collId(docid), ViewTypeImpl.ViewType_Collection);
                            MainActivity.main().activateView(viewId, docid, null);
                        }
                    }
                }, false);
            }
            //docd found
            return true;
        } else {
            //doc not found
            return false;
        }
    }

    /**
     * Returns without calling the listener when any argument is null, before progress is shown.
     * All later work runs on the single-thread reload queue, so imports are processed one at a
     * time. The listener is called on the UI thread at most once. It is not called when the
     * activity is destroyed. A caught exception is reported and the listener gets a failure.
     */
    public void copyFile(final String localPdfPath, final RCJSONObject initInfo, final String collId, final RCJSONObject options, final ActionListener listener) {
        //check params
        if(localPdfPath == null || collId == null || options == null || listener == null) return;
        // Progress is shown on the caller's thread before the job is queued. Every branch below
        // that calls the listener hides it first, on the UI thread.
        MainActivity.main().showProgress(true, R.string.copyitem_working);
        //call service asynchronously
        defaultManager().reloadQueue().submit(new Runnable() {
            // Runs on the reload queue. Permission, hash and external-id checks and item creation
            // all happen on this worker thread, but alerts and listener calls are sent to the UI
            // thread.
            @Override
            public void run() {
                final MainActivity activity;
                try {
                    //operation is allowed ?
                    if (defaultManager().isOperationAllowed2("create_item", "manage_item", collId, true) == false) {
                        // isOperationAllowed2 was called with bAlert true, so the user has already
                        // been shown why the import is refused.
                        MainActivity.main().runOnUiThread(() -> {
                                MainActivity.main().hideProgress();
                                listener.completed(false, null);
                        });
                        return;
                    }
                    //activity is running ?
                    activity = MainActivity.main();
                    // A destroyed activity ends the job with no listener call.
                    if (activity.isDestroyed()) return;
                    //check options
                    final boolean allowView = (options.has("allowView")?options.booleanForKey("allowView"):false);
                    boolean allowAddFile = (options.has("allowAddFile")?options.booleanForKey("allowAddFile"):false);
                    String hash = (options.has("fileSha256")?options.stringForKey("fileSha256"):null);

                    // localPdfPath is known to be non-null from the check at entry, so only an
                    // empty path skips the hash duplicate check.
                    if (localPdfPath != null && localPdfPath.length() > 0) {
                        //calculate hash
                        if (hash == null) {
                            // Hashing the whole file happens on the worker thread.
                            hash = Helpers.sha256ForFile(localPdfPath);
                        }
                        //if a file with the same hash already exists, don't import it, return true
                        if (fileInLibrary(hash, localPdfPath, collId, allowView)) {
                            // A hash duplicate is reported as success with a null doc id. Nothing
                            // is imported, and any alert came from fileInLibrary, which receives
                            // allowView as its allowAddFile.
                            MainActivity.main().runOnUiThread(() -> {
                                MainActivity.main().hideProgress();
                                listener.completed(true, null);
                            });
                            return;
                        }
                    }
                    //check ext id duplicates for current collection
                    final RCJSONObject extIdsDict = initInfo.jsonObjectFor("extIds");
                    // Items in collId that share any external id with the incoming metadata,
                    // newest row first; null when initInfo has no "extIds".
                    final Vector<String> array = defaultManager().duplicateExtIds(extIdsDict, collId);
                    //if not found create new object
                    if (array == null || array.size() == 0) {
                        //create new object using init info
                        final PdfDocObject doc = createFromFile(localPdfPath, initInfo, collId);
                        // doc is null when createFromFile could not register the new object.
                        if (doc != null) {
                            //copy file
                            doc.importFileIfNeeded(localPdfPath, true);
                            //reset status for files
                            doc.resetReadyStatus(true);
                            //notify collection view
                            Notifications.defaultNot().notify("collection:items", collId, null);
                        }
                        //return
                        MainActivity.main().runOnUiThread(() -> {
                                MainActivity.main().hideProgress();
                                listener.completed(true, doc.objectId);
                        });
                    } else if (allowAddFile == false) {
                        MainActivity.main().runOnUiThread(() -> {
                                MainActivity.main().hideProgress();
                                listener.completed(false, null);
                        });
                    } else {
                        //object with this extId already exists in destination collection
                        //find existing merge
                        final String docId = array.firstElement();
                        // Resolved on the worker thread so the UI callback only builds the alert.
                        final String docCollId = SyncedObject.collId(docId);
                        // The choice alert has to be shown on the UI thread. Its callbacks also
                        // run there, so merging or creating from the alert happens on the UI
                        // thread, not on the reload queue.
                        MainActivity.main().runOnUiThread(() -> {
                                MainActivity.main().hideProgress();

                            // allowView adds a fourth choice that opens the existing item.
                            if (allowView) {
                                final String choices[] = new String[4];
                                choices[0] = activity.getString(R.string.import_exists_add);
                                choices[1] = activity.getString(R.string.import_exists_newarticle);
                                choices[2] = activity.getString(R.string.import_exists_viewarticle);
                                choices[3] = activity.getString(R.string.import_exists_cancel);

                                // Index 0 merges the file and metadata into the newest duplicate,
                                // 1 creates a separate item, 2 opens the duplicate and retries,
                                // and 3 cancels with a failure.
                                Helpers.showChoicesAlert(R.string.import_exists_addfile, R.string.import_exists_add, choices, new Helpers.Action() {
                                    public void action(int index) {
                                        if (index == 0) {
                                            //merge files / metadata
                                            boolean ok = mergeFile(localPdfPath, initInfo, docId) != null;
                                            listener.completed(ok, docId);
                                        } else if (index == 1) {
                                            PdfDocObject doc = createFromFile(localPdfPath, initInfo, collId);
                                            if (doc != null) {
                                                //copy file
                                                doc.importFileIfNeeded(localPdfPath, true);
                                                //reset status for files
                                                doc.resetReadyStatus(true);
                                                //notify collection view
                                                Notifications.defaultNot().notify("collection:items", collId, null);
                                            }
                                            //return
                                            listener.completed(true, doc.objectId);
                                        } else if (index == 2) {
                                            //open existant object
                                            String viewId = ViewTypeImpl.collViewId("", docCollId, ViewTypeImpl.ViewType_Collection);
                                            MainActivity.main().activateView(viewId, docId, null);
                                            //empty options
                                            RCJSONObject options2 = RCJSONObject.create(options);
                                            // The retry runs with allowView false. It repeats the
                                            // hash and external-id checks, finds the same
                                            // duplicate and shows the three-choice alert, so
                                            // "view" is offered only once.
                                            options2.setObjectForKey(false, "allowView");
                                            //call copy again
                                            copyFile(localPdfPath, initInfo, collId, options2, listener);
                                        } else if (index == 3) {
                                            listener.completed(false, null);
                                        }
                                    }
                                }, false);
                            } else {
                                // Without allowView: index 0 merges, 1 creates a new item, 2
                                // cancels.
                                final String choices[] = new String[3];
                                choices[0] = activity.getString(R.string.import_exists_add);
                                choices[1] = activity.getString(R.string.import_exists_newarticle);
                                choices[2] = activity.getString(R.string.import_exists_cancel);

                                Helpers.showChoicesAlert(R.string.import_exists_addfile, R.string.import_exists_add, choices, new Helpers.Action() {
                                    public void action(int index) {
                                        if (index == 0) {
                                            //merge files / metadata
                                            boolean ok = mergeFile(localPdfPath, initInfo, docId) != null;
                                            listener.completed(ok, docId);
                                        } else if (index == 1) {
                                            PdfDocObject doc = createFromFile(localPdfPath, initInfo, collId);
                                            if (doc != null) {
                                                //copy file
                                                doc.importFileIfNeeded(localPdfPath, true);
                                                //reset status for files
                                                doc.resetReadyStatus(true);
                                                //notify collection view
                                                Notifications.defaultNot().notify("collection:items", collId, null);
                                            }
                                            //return
                                            listener.completed(true, doc.objectId);
                                        } else if (index == 2) {
                                            listener.completed(false, null);
                                        }
                                    }
                                }, false);
                            }
                        });
                    }
                } catch(Exception e) {
                    // Any exception on the worker is reported and turned into a failure on the UI
                    // thread, so the progress view is hidden and the listener still gets one
                    // answer.
                    MainActivity.sentryError(e);
                    MainActivity.main().runOnUiThread(() -> {
                            MainActivity.main().hideProgress();
                            listener.completed(false, null);
                    });
                }
            }
        });
    }

    /**
     * Callback for the import and copy methods. docId is null on most failures and when a hash
     * duplicate ends an import as a success.
     */
    public abstract static class ActionListener {
        public abstract void completed(boolean ok, String docId);
    }

    /**
     * Imports a metadata-only item with no file into collId. The flow matches copyFile without
     * hashing, and it needs only the "manage_item" permission. When an external-id duplicate
     * exists, the listener is called only from the alert, and the alert appears only when options
     * has "allowView" set to true.
     */
    public void copyReference(final RCJSONObject initInfo, final String collId, final RCJSONObject options, final ActionListener listener) {
        //check params
        if(initInfo == null || collId == null || options == null || listener == null) return;
        MainActivity.main().showProgress(true, R.string.copyitem_working);
        //call service asynchronously
        defaultManager().reloadQueue().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    //operation is allowed ?
                    if (defaultManager().isOperationAllowed("manage_item", collId, true) == false) {
                        MainActivity.main().runOnUiThread(() -> {
                                MainActivity.main().hideProgress();
                                listener.completed(false, null);
                        });
                        return;
                    }
                    // Kept for the alert strings, which are read inside the UI callback.
                    MainActivity activity = MainActivity.main();
                    //check options
                    final boolean allowView = (options.has("allowView") ? options.getBoolean("allowView") : false);
                    //check ext id duplicates for current collection
                    final RCJSONObject extIdsDict = initInfo.jsonObjectFor("extIds");
                    // Newest duplicate first, or null when initInfo has no "extIds".
                    final Vector<String> array = defaultManager().duplicateExtIds(extIdsDict, collId);
                    //if not found create new object
                    if (array == null || array.size() == 0) {
                        //create new object using init info
                        final PdfDocObject doc = createFromFile(null, initInfo, collId);
                        // null from createFromFile means registration failed; no collection notice
                        // is sent then.
                        if (doc != null) {
                            //notify collection view
                            Notifications.defaultNot().notify("collection:items", collId, null);
                        }
                        //return
                        MainActivity.main().runOnUiThread(() -> {
                                // Runs after the worker has finished creating the item, so the
                                // returned id is already saved.
                                MainActivity.main().hideProgress();
                                listener.completed(true, doc.objectId);
                        });
                    } else {
                        //object with this extId already exists in destination collection
                        //find existing merge
                        final String docId = array.firstElement();
                        // Resolved on the worker thread before switching to the UI thread.
                        final String docCollId = SyncedObject.collId(docId);
                        // Progress is hidden whether or not the alert is shown.
                        MainActivity.main().runOnUiThread(() -> {
                            //always hide progress
                            MainActivity.main().hideProgress();
                            //show alert
                            if (allowView) {
                                // Two choices: open the existing item, or cancel.
                                final String choices[] = new String[2];
                                choices[0] = activity.getString(R.string.import_exists_viewarticle);
                                choices[1] = activity.getString(R.string.import_exists_cancel);

                                // Index 0 opens the existing item and retries; index 1 fails and
                                // shows a second "exists" alert.
                                Helpers.showChoicesAlert(R.string.import_exists_extids, R.string.import_exists_add, choices, new Helpers.Action() {
                                    public void action(int index) {
                                        if (index == 0) {
                                            //open existant object
                                            String viewId = ViewTypeImpl.collViewId("", docCollId, ViewTypeImpl.ViewType_Collection);
                                            MainActivity.main().activateView(viewId, docId, null);
                                            //empty options
                                            RCJSONObject options2 = RCJSONObject.create(options);
                                            // On the retry the same duplicate is found and, with
                                            // allowView false, no alert is shown.
                                            options2.setObjectForKey(false, "allowView");
                                            //call copy again
                                            copyReference(initInfo, collId, options2, listener);
                                        } else if (index == 1) {
                                            // Reported before the informational alert is shown.
                                            listener.completed(false, null);

                                            Helpers.showAlert(R.string.import_exists, 0);
                                        }
                                    }
                                }, false);
                            }
                        });
                    }
                } catch(Exception e) {
                    MainActivity.sentryError(e);
                    MainActivity.main().runOnUiThread(() -> {
                            MainActivity.main().hideProgress();
                            listener.completed(false, null);
                    });
                }
            }
        });
    }

    /**
     * Web-only destination collections get a full clone; all others go through the duplicate
     * checks and can have the item moved.
     */
    public void copyItem(final PdfDocObject object, final String collId, final RCJSONObject options, final ActionListener listener) {
        boolean isShared = CollectionObject.webOnly(collId);
        //dispatch based on shared or not
        if(isShared) {
            copyItemWebOnly(object, collId, options, listener);
        } else {
            copyItemNormal(object, collId, options, listener);
        }
    }


    /**
     * Copies object into a web-only collection by cloning it on the activity executor and reports
     * the result on the UI thread. A missing argument, copying into the same collection or a
     * refused permission ends at once with a failure; the last two pass the source id back.
     */
    public void copyItemWebOnly(final PdfDocObject object, final String collId, final RCJSONObject options, final ActionListener listener) {
        //check params
        if(object == null || collId == null || options == null || listener == null) {
            listener.completed(false, null);
            return;
        }
        //check if we can import to itself
        if(object.collectionId.equals(collId)) {
            // The source id is returned so the caller can still refer to the item it tried to
            // copy.
            listener.completed(false, object.objectId);
            return;
        }
        //operation is allowed ?
        if(defaultManager().isOperationAllowed2("create_item", "manage_item", collId, true) == false) {
            listener.completed(false, object.objectId);
            return;
        }
        //check options
        final boolean includeAnnots = (options.has("includeAnnots")?options.getObjectBoolean("includeAnnots"):true);
        final boolean includePdfs = (options.has("includePdfs")?options.getObjectBoolean("includePdfs"):true);
        final boolean includeCopyrighted = (options.has("includeCopyrighted")?options.getObjectBoolean("includeCopyrighted"):true);
        final boolean mergeDuplicates = (options.has("mergeDuplicates")?options.getObjectBoolean("mergeDuplicates"):true);

        final MainActivity activity = MainActivity.main();
        // Progress is shown before the clone is queued and hidden on the UI thread when it
        // finishes.
        activity.showProgress(true, activity.getString(R.string.copyitem_working));
        //clone in background
        MainActivity.main().executor().execute(() -> {
                //copy document to local db object
                final PdfDocObject newDoc = cloneToCollection(object, collId, includeAnnots, includePdfs, includeCopyrighted, mergeDuplicates);
                // cloneToCollection returns null when a permission check fails, the source has no
                // json data, or the sync or reload of the new item fails.
                activity.runOnUiThread(() -> {
                        activity.hideProgress();
                        if(newDoc != null) {
                            //notify ui
                            Notifications.defaultNot().notify("collection:items", collId, null);
                            //return
                            listener.completed(true, newDoc.objectId);
                        } else {
                            // The collection is notified on failure as well, so its view reloads.
                            Notifications.defaultNot().notify("collection:items", collId, null);
                            //return
                            listener.completed(false, null);
                        }
                });
        });
    }

    /**
     * Copies or moves object into a normal collection. It needs "copy_item" on the origin and
     * "create_item" or "manage_item" on the destination. If mergeDuplicates is set and a duplicate
     * exists there, the user is asked to merge. Otherwise createNewItem chooses between cloning
     * and moving the original with changeCollection.
     */
    public void copyItemNormal(final PdfDocObject object, final String collId, final RCJSONObject options, final ActionListener listener) {
        //check params
        if(object == null || collId == null || options == null || listener == null) {
            // Reached also when listener itself is null, since the check includes it.
            listener.completed(false, null);
            return;
        }
        //check if we can import to itself
        if(object.collectionId.equals(collId)) {
            // Copying into the item's own collection is refused and reports the source id.
            listener.completed(false, object.objectId);
            return;
        }
        //operation is allowed on origin collection?
        if(defaultManager().isOperationAllowed("copy_item", object.collectionId, true) == false) {
            listener.completed(false, object.objectId);
            return;
        }
        //operation is allowed on destination collection?
        if(defaultManager().isOperationAllowed2("create_item", "manage_item", collId, true) == false) {
            listener.completed(false, object.objectId);
            return;
        }
        //check options
        final boolean allowView = (options.has("allowView")?options.getObjectBoolean("allowView"):false);
        final boolean includeAnnots = (options.has("includeAnnots")?options.getObjectBoolean("includeAnnots"):true);
        final boolean allowImport = (options.has("allowImport")?options.getObjectBoolean("allowImport"):false);
        final boolean createNewItem = (options.has("createNewItem")?options.getObjectBoolean("createNewItem"):false);
        final boolean includePdfs = (options.has("includePdfs")?options.getObjectBoolean("includePdfs"):true);
        final boolean includeCopyrighted = (options.has("includeCopyrighted")?options.getObjectBoolean("includeCopyrighted"):true);
        final boolean mergeDuplicates = (options.has("mergeDuplicates")?options.getObjectBoolean("mergeDuplicates"):true);
        //check duplicate based on identifiers
        MainActivity main = MainActivity.main();
        // Runs on the caller's thread. It matches by the object's "ext_ids" or "primary_file_hash"
        // in collId and excludes the object itself.
        final Vector<String> array = defaultManager().duplicateItems(object, collId);
        // With mergeDuplicates false, duplicates are ignored and the copy or move below goes
        // ahead.
        if(mergeDuplicates && array != null && array.size() > 0) {
            // Without allowImport nothing is merged; the caller gets ok false with the newest
            // duplicate's id, so it can still open it.
            if(allowImport == false) {
                //check if we need to show alert
                if(allowView) {
                    //show alert
                    Helpers.showAlert(R.string.import_exists, 0);
                }
                //return existing object
                listener.completed(false, array.firstElement());
                return;
            }
            //object with this extId already exists in destination collection
            //find existing merge
            final String docId = array.firstElement();
            // Used only by the "view" choice to build the view id.
            final String docCollId = SyncedObject.collId(docId);
            // allowView adds the "view existing" choice to the merge alert.
            if(allowView) {
                // Index 0 merges into the newest duplicate, 1 opens it, 2 cancels.
                final String choices[] = new String[3];
                choices[0] = main.getString(R.string.import_exists_merge);
                choices[1] = main.getString(R.string.import_exists_viewarticle);
                choices[2] = main.getString(R.string.import_exists_cancel);
                Helpers.showChoicesAlert(R.string.import_exists_extids, R.string.import_exists_copyarticle, choices, new Helpers.Action() {
                    public void action(int index) {
                        // Merging runs on the activity executor, off the UI thread, and the result
                        // comes back through runOnUiThread.
                        if (index == 0) {
                            //merge items in background
                            MainActivity.main().executor().execute(() -> {
                                // Returns false only when the target item cannot be loaded.
                                final boolean ok = mergeArticles(object, docId, includeAnnots, includePdfs, includeCopyrighted, mergeDuplicates);
                                //return
                                MainActivity.main().runOnUiThread(() -> listener.completed(ok, docId));
                            });
                        } else if (index == 1) {
                            //open existant object
                            String viewId = ViewTypeImpl.collViewId("", docCollId, ViewTypeImpl.ViewType_Collection);
                            // Opening the existing item still reports a failure, since nothing was
                            // copied.
                            main.acivateViewForType(viewId, docId, null);
                            //return
                            listener.completed(false, null);
                        } else {
                            // Index 2 and any other index count as cancel.
                            listener.completed(false, null);
                        }
                    }
                }, false);
            }  else {
                //empty message
                final String choices[] = new String[2];
                // Without allowView there are only merge and cancel.
                choices[0] = main.getString(R.string.import_exists_merge);
                choices[1] = main.getString(R.string.import_exists_cancel);
                // Index 0 merges in the background; any other index cancels.
                Helpers.showChoicesAlert(R.string.import_exists_extids, R.string.import_exists_copyarticle, choices, new Helpers.Action() {
                    public void action(int index) {
                        if (index == 0) {
                            MainActivity.main().executor().execute(() -> {
                                final boolean ok = mergeArticles(object, docId, includeAnnots, includePdfs, includeCopyrighted, mergeDuplicates);
                                //return
                                MainActivity.main().runOnUiThread(() -> listener.completed(ok, docId));
                            });
                        } else {
                            listener.completed(false, null);
                        }
                    }
                }, false);
            }
            //stop here..alert will do rest of the work
            return;
        }
        //copy full object into destination collection
        main.showProgress(true, main.getString(R.string.copyitem_working));
        //create new article in library
        MainActivity.main().executor().execute(() -> {
                //notify ui
                if(createNewItem) {
                    // createNewItem clones into a new object id and leaves the original in place.
                    final PdfDocObject newDoc = cloneToCollection(object, collId, includeAnnots, includePdfs, includeCopyrighted, mergeDuplicates);
                    //return
                    main.runOnUiThread(() -> {
                            // Hidden before notifying, whether or not the clone succeeded.
                            main.hideProgress();
                            if (newDoc != null) {
                                //notify collection view
                                Notifications.defaultNot().notify("collection:items", collId, null);
                                listener.completed(true, newDoc.objectId);
                            } else {
                                //error
                                listener.completed(false, null);
                            }
                    });
                } else {
                    //move original object to another collection
                    object.changeCollection(collId, true);
                    //return
                    main.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs after changeCollection has finished on the executor.
                            main.hideProgress();
                            //notify collection view
                            Notifications.defaultNot().notify("collection:items", collId, null);
                            // Reports object.objectId as read after changeCollection has run.
                            listener.completed(true, object.objectId);
                        }
                    });
                }
            });
    }

    /**
     * Merges the source item's sync data into the existing item docId, then copies related data
     * and notifies views. With includeAnnots, the source json is copied and its user_data gets
     * fresh dates and annotations rebuilt from the source's current annotations. Returns false
     * only when docId does not load; otherwise true.
     */
    private boolean mergeArticles(final PdfDocObject object, final String docId, final boolean includeAnnots, final boolean includePdfs, final boolean includeCopyrighted, final boolean mergeDuplicates) {
        //merge files / metadata before copy
        final PdfDocPtr ptr = defaultManager().itemWithId(docId, 0);
        // A missing target stops the merge before any data is touched.
        if(ptr == null || ptr.doc == null) return false;
        //lock on target object
        synchronized(ptr.doc) {
            //merge source data to final object
            if(includeAnnots) {
                //copy annotations first
                final ItemAnnotations annotCopyData = object.getDocumentAnnots();
                //build json with include annots options
                RCJSONObject jsonData = RCJSONObject.create(object.jsonData());
                // Read from the copy, so the source object's own json stays unchanged.
                RCJSONObject userData = jsonData.jsonObjectFor("user_data");
                // Without user_data the copy is merged as it is, dates and annotations included.
                if (userData != null) {
                    //build new user data object
                    RCJSONObject newUserData = RCJSONObject.create(userData);
                    // Both dates are set to now, so the merged user data counts as newly created
                    // and modified.
                    newUserData.setObjectForKey(Helpers.dateNow(), "created");
                    newUserData.setObjectForKey(Helpers.dateNow(), "modified");
                    RCJSONArray annotArray = annotCopyData.buildData();
                    // A null annotation array leaves user_data unchanged in the copy, so the merge
                    // uses the original user data.
                    if (annotArray != null) {
                        newUserData.setObjectForKey(annotArray, "annotations");

                        // Replaces user_data only in the copied json used for the merge.
                        jsonData.setObjectForKey(newUserData, "user_data");
                    }
                }

                //merge sync data
                ptr.doc.mergeOtherSyncData(jsonData, includeAnnots, includePdfs, includeCopyrighted);
            } else  {
                //build json with include annots options
                RCJSONObject jsonData = object.jsonData();
                //merge sync data
                ptr.doc.mergeOtherSyncData(jsonData, includeAnnots, includePdfs, includeCopyrighted);
            }
            //sync and upload destination objects
            SyncTask.bulkCreateCopy(ptr.doc, object, includeAnnots, includePdfs, includeCopyrighted, true);
            //notify ui
            Notifications.defaultNot().notify("item:recreated", docId, null);
            //notify collection view
            Notifications.defaultNot().notify("collection:items", ptr.doc.collectionId, null);
            //forece reload on ui
            final HashMap<String,Object> updateParams = new HashMap<>();
            // "clear" asks collection views to drop their cached rows before reloading.
            updateParams.put("clear", true);
            Notifications.defaultNot().notify("collection:update", ptr.doc.collectionId, updateParams);
        }

        // Reached for every loaded target; a failure inside the merge or sync steps does not
        // change the result.
        return true;
    }

    /**
     * Creates a copy of source in collId under a new object id and returns the loaded copy, or
     * null on failure. The source json gets the new id and collection, fresh user-data dates,
     * annotations kept or removed, and files kept, filtered or dropped. It is then saved through
     * the web-only or normal sync handler, and the copy's related data is copied with
     * bulkCreateCopy.
     */
    public PdfDocObject cloneToCollection(final PdfDocObject source, final String collId, final boolean includeAnnots, final boolean includePdfs, final boolean includeCopyrighted, final boolean mergeDuplicates) {
        //operation is allowed on origin collection?
        if(defaultManager().isOperationAllowed("copy_item", source.collectionId, true) == false)
            return null;
        //operation is allowed on destination collection?
        if(defaultManager().isOperationAllowed2("create_item", "manage_item", collId, true) == false)
            return null;
        //we don't copy to the same collection
        if(collId.equals(source.collectionId)) {
            // Same-collection copies are refused, matching copyItemWebOnly and copyItemNormal.
            return null;
         }
        //build new json
        RCJSONObject dict = source.jsonData();
        // A source with no json data cannot be cloned.
        if(dict == null) {
            return null;
        }

        // A fresh GUID makes the copy a separate object instead of an update to the source.
        String newObjectId = Settings.Companion.generateNewGUID();
        //update with new collection
        dict.setObjectForKey(newObjectId, "id");
        // The collection id in the json decides which collection the sync handler stores the copy
        // in.
        dict.setObjectForKey(collId, "collection_id");
        //adjust sync data
        if(dict.has("user_data")) {
            RCJSONObject userData = dict.jsonObjectFor("user_data");
            //copy annotations first
            ItemAnnotations annotCopyData = includeAnnots ? source.getDocumentAnnots() : null;
            if(userData != null) {
                //build new user data object
                RCJSONObject newUserData = RCJSONObject.create(userData);
                newUserData.setObjectForKey(Helpers.dateNow(), "created");
                newUserData.setObjectForKey(Helpers.dateNow(), "modified");

                // Without annotations the stamped copy replaces user_data with "annotations"
                // removed.
                if(includeAnnots == false) {
                    newUserData.remove("annotations");

                    dict.setObjectForKey(newUserData, "user_data");
                } else {
                    // When buildData returns null, user_data is left as in the source, with its
                    // original dates.
                    RCJSONArray annotArray = annotCopyData.buildData();
                    if(annotArray != null) {
                        newUserData.setObjectForKey(annotArray, "annotations");
                        dict.setObjectForKey(newUserData, "user_data");
                    }
                }
            }
        }

        // Removing "files" clones only metadata; then includeCopyrighted has no effect.
        if(includePdfs == false) {
            //remove all files
            dict.removeObjectForKey("files");
        } else  if(includePdfs && includeCopyrighted == false) {
            // A null result keeps the source file list as it is.
            RCJSONArray array = PdfDocObject.removeCopyRightFiles(dict.arrayForKey("files"));
            if(array != null)
                dict.setObjectForKey(array, "files");
        }
        //execute handle sync
        boolean shared = CollectionObject.webOnly(collId);
        //new object
        int rowId = 0;
        // Set by the sync handler when the copy adds or changes tags.
        AtomicBoolean tagsChanged = new AtomicBoolean(false);
        //execute handle sync
        if(shared) {
            rowId = PdfDocObject.handleWebOnlyData(dict, tagsChanged, false);
        } else {
            rowId = PdfDocObject.handleSyncData(dict, tagsChanged, false);
        }
        //notify tag changes
        if(tagsChanged.get()) {
            // Tag views are told about new tags before the copy itself is loaded.
            Notifications.defaultNot().notify("tags:update", collId, null);
        }
        //if item is null, clone failed
        if(rowId == 0) return null;
        //lookup new object path
        String localObjectId = SyncedObject.localId(newObjectId, collId);
        //load new object
        final PdfDocPtr ptr = defaultManager().itemWithId(localObjectId, 0);
        // The new row is loaded through the cache under its local id; a copy that cannot be loaded
        // counts as a failed clone.
        if(ptr == null || ptr.doc == null)
            return null;
        //copy files
        SyncTask.bulkCreateCopy(ptr.doc, source, includeAnnots, includePdfs, includeCopyrighted, mergeDuplicates);
        //send item added mixpanel metric
        sendMixPanelItemSaveEvent(collId);
        //return new object
        return ptr.doc;
    }

    /**
     * Sends a metrics event for an item saved into collId from a collection view.
     */
    protected void sendMixPanelItemSaveEvent(String collId) {
        RCMixpanel.Companion.instance().sendCollView(RCMixpanel.Event.ITEM_SAVED_TO_LIB, "Library", collId, RCMixpanel.ViewType.COLLECTION);
    }

    /**
     * Imports a local PDF into the user's personal collection, whose id is the user id. The
     * metadata comes from the file itself. allowView true lets a hash duplicate raise its alert,
     * and allowAddFile false turns an external-id duplicate into a failure with no dialog.
     */
    public void addLocalPdfFromFile(String filePath) {
        //activity is running ?
        if(MainActivity.main().isDestroyed()) return;
        //create options
        final RCJSONObject options = new RCJSONObject();
        options.setObjectForKey(true, "allowView");
        options.setObjectForKey(false, "allowAddFile");

        final RCJSONObject reference = new RCJSONObject();
        // Metadata read from the PDF becomes the init info for the new item.
        reference.addEntriesFromDictionary(PdfDocObject.infoFromFile(filePath, null, null));

        //import into the user library
        String collId = Settings.Companion.getUserId();
        // Runs asynchronously on the reload queue; this method returns at once.
        defaultManager().copyFile(filePath, reference, collId, options, new PdfDocManager.ActionListener() {
            @Override
            public void completed(boolean ok, String docId) {
                // A hash duplicate also reports ok true, with docId null, so this branch then runs
                // with a null id.
                if(ok == false) return;
                //notify collView
                Notifications.defaultNot().notify("collection:items", docId, null);
                //force view
                MainActivity.main().acivateViewForTypeMain(ViewTypeImpl.ViewType_Collection, docId);
                //add mixpanel
                RCMixpanel.Companion.instance().sendPropCollView(RCMixpanel.Event.ITEM_IMPORTED, "Library Collection", "import_type", "pdf", Settings.Companion.getUserId(), ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Collection));
            }
        });
    }

    /**
     * If the personal collection already has an undeleted item with this DOI, that item is opened.
     * Otherwise a metadata request is started, and mInfoListener turns its result into a new
     * reference. The item is created asynchronously, and every return here is null.
     */
    private PdfDocObject addLocalPdfFromDoi(String doi) {
        if(doi == null || doi.length() == 0) return null;
        // Uses the map form of a condition, column to required value, all of which must match.
        final HashMap<String,Object> conditions = new HashMap<String, Object>() {{
            put("doi", doi);
            put("deleted", 0);
            put("collection_id", Settings.Companion.getUserId());
        }};
        String docId = SQLDB.items().idVal(conditions);
        // An existing match is opened in the personal collection view instead of fetching again.
        if(docId != null) {
            MainActivity.main().acivateViewForType(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Collection), docId, null);
            return null;
        }

        // Hidden by mInfoListener.requestEnd when the request finishes.
        MainActivity.main().showProgress(true, null);
        //execute DOI request
        MetadataRequest.metadataForDoi2(doi, mInfoListener).start();

        return null;
    }

    /**
     * Creates "localpdfs" and "images" under the user base path when missing, and stores their
     * paths. The names are appended to the base path without adding a separator.
     */
    private void buildDirectories(Context context) {
        String path = Settings.Companion.getUserBasePath() + "localpdfs";
        //create directory is missing
        if(Helpers.fileExists(path) == false)
            Helpers.createDirectory(path);
        _pdfsPath = path;
        //build images directory
        path = Settings.Companion.getUserBasePath() + "images";
        //create directory is missing
        if(Helpers.fileExists(path) == false)
            Helpers.createDirectory(path);
        _imagesPath = path;
    }

    /**
     * Returns the pdfs folder whatever type is passed.
     */
    public String pathFor(int type) {
        return _pdfsPath;
    }

    /**
     * Adds jsonObject as a metadata-only item in the personal collection, then opens the
     * collection view on success. Only "allowView" is set, so a duplicate shows the view or cancel
     * alert.
     */
    void addReferenceToRenvira(RCJSONObject jsonObject) {
        //create options
        final RCJSONObject options = new RCJSONObject();
        options.setObjectForKey(true, "allowView");

        //create destination collection
        final String collId = Settings.Companion.getUserId();

        // copyReference runs on the reload queue; the listener runs later on the UI thread.
        defaultManager().copyReference(jsonObject, collId, options, new ActionListener() {
            @Override
            public void completed(boolean ok, String docId) {
                // Failures return quietly; any alert was shown inside copyReference.
                if(ok == false) return;
                //notify item:add
                Notifications.defaultNot().notify("collection:items", collId, null);
                //force view
                MainActivity.main().acivateViewForTypeMain(ViewTypeImpl.ViewType_Collection, docId);
            }
        });
    }

    /**
     * Imports from an incoming URL. A URL ending in "pdf" is treated as a local file path. A URL
     * of the app's own scheme is read as a DOI, which starts a metadata lookup.
     */
    public String addItemFromUrl(String url, boolean fromOnCreate, boolean tryToOpenDoc) {
        //local file
        if(url.endsWith("pdf")) {
            addLocalPdfFromFile(url.replace("file://", ""));
        } else if(url.startsWith("renvira://")) {
            String tmpurl = url.replace("renvira://", "");
            // With both "&" and "?" as separators, the body "10.1000%2Fxyz?open=1&download=1"
            // splits into "10.1000%2Fxyz", "open=1" and "download=1".
            StringTokenizer tokensUrl = new StringTokenizer(tmpurl, "&?");
            // The first token is the DOI; a URL with an empty body would make nextToken throw.
            String doiTmp = tokensUrl.nextToken();
            // Percent-decoded, so "10.1000%2Fxyz" becomes "10.1000/xyz".
            String doi = Uri.decode(doiTmp);
            //other tokens
            while(tokensUrl.hasMoreTokens()) {
                // The remaining tokens are read but do not change what happens.
                String opt = tokensUrl.nextToken();
                if(opt.equals("open=1")) continue;
                opt.equals("download=1");
            }
            //try to add doc
            PdfDocObject doc = addLocalPdfFromDoi(doi);
            // addLocalPdfFromDoi returns null, and the new item appears later through the metadata
            // listener.
            if(doc != null) {
                //add mixpanel
                RCMixpanel.Companion.instance().sendPropCollView(RCMixpanel.Event.ITEM_IMPORTED, "Library Collection", "import_type", "doi", Settings.Companion.getUserId(), ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Collection));
                //return doc id
                return doc.objectId;
            }
        }

        // Null for file URLs and unrecognized URLs; the file import finishes asynchronously.
        return null;
    }

    /**
     * Null until init has called buildDirectories.
     */
    public String imagesPathForStorage() { return _imagesPath; }
    public String pdfsPathForStorage() { return _pdfsPath; }

    /**
     * Returns "<base>metrics13", creating the folder on first use.
     */
    public String pathForMetrics() {
        String metricPath = String.format(Locale.ENGLISH, "%smetrics13", Settings.Companion.getUserBasePath());
        if(Helpers.fileExists(metricPath)) return metricPath;
        //create interrim metrics file path
        Helpers.createDirectory(metricPath);

        return metricPath;
    }

    /**
     * Receives the DOI metadata requests started by addLocalPdfFromDoi.
     */
    private DataRequest.DataRequestListener mInfoListener = new DataRequest.DataRequestListener() {
        public void requestStart(final DataRequest request, final int type) {
        }

        // Every finished request hides the progress shown when the lookup started.
        public void requestEnd(DataRequest request, final int type) {
            MainActivity.main().showProgress(false, null);
            //check if we have error messages to show
            if(type != 1 && _gettingPfdInfo) {
                Helpers.showAlert(R.string.error_gettingdoc_int);
            }
        }

        public void requestData(DataRequest request, Object data) {
            //service request
            if(request instanceof MetadataRequest) {
                MetadataRequest mRequest = (MetadataRequest)request;
                // A response with details becomes a new reference in the personal collection.
                if(mRequest.responseDetails != null) {
                    addReferenceToRenvira(mRequest.responseDetails);
                }
            }
        }
    };

    /**
     * Deletes files in the pdfs folder that belong to collId: a file whose name, minus its
     * extension, contains collId without dashes, or equals the hash of one of the collection's
     * file rows. Example: collId "ab-cd" matches "abcd" and "x_abcd.pdf"; a file "h1.pdf" is
     * deleted when "h1" is a hash in that collection.
     */
    public void removeLocalFilesForColl(String collId) {
        // A single nested [column, operator, value] condition.
        Vector<Object> filter = new Vector<Object>();
        filter.add(new Vector<Object>() {{
            add("collection_id"); add("="); add(collId);
        }});
        //collect file hashes of the collection
        Vector<String> syncedObjects = SQLDB.files().columnVals("hash", filter, null);
        // Used as a set: each hash maps to itself so containsKey gives a quick lookup.
        HashMap<String, String> localObjects = new HashMap<String, String>();
        for(int i=0; i < syncedObjects.size(); i++) {
            localObjects.put(syncedObjects.elementAt(i), syncedObjects.elementAt(i));
        }
        //filter files named after the collection id or one of its file hashes
        String mobileId = collId.replace("-", "");
        String path = pdfsPathForStorage();
        File file = new File(path);
        Vector<File> dirfiles = new Vector<File>();
        // Only plain files are checked; subfolders are skipped.
        for (File fileIter : file.listFiles()) {
            if (fileIter.isFile()) {
                String name = fileIter.getName();
                //remove extension
                int ext = name.lastIndexOf('.');
                // lastIndexOf must be above 0, so a name that starts with a dot, such as ".x", is
                // compared whole.
                if(ext > 0)
                    name = name.substring(0, ext);
                //check if contains token
                if (name.indexOf(mobileId) >= 0) {
                    //we can delete this
                    dirfiles.add(fileIter);
                } else {
                    //check this file is a local file
                    if(localObjects.containsKey(name)) {
                        //delete this
                        dirfiles.add(fileIter);
                    }
                }
            }
        }
        //delete all
        for(int i=0; i < dirfiles.size(); i++) {
            // Files are collected first and deleted after the listing is finished.
            File p = dirfiles.elementAt(i);
            p.delete();
        }
    }

    /**
     * Deletes each existing file path of the item and the cached copy that PDFTools derives from
     * that path and the object id.
     */
    public void removeLocalFiles(final PdfDocObject object) {
        Vector<String> paths = object.filesExistingPath();
        for(int i=0; i < paths.size(); i++) {
            String path = paths.elementAt(i);
            //remove local file
            Helpers.deleteFile(path);
            //remove cached file
            Helpers.deleteFile(PDFTools.cachedPath(path, object.objectId));
        }
    }

    /**
     * Deletes only the PDFTools cached copies and keeps the item's files.
     */
    public void removeCachedFiles(final PdfDocObject object) {
        Vector<String> paths = object.filesExistingPath();
        for(int i=0; i < paths.size(); i++) {
            String path = paths.elementAt(i);
            //remove cached file
            Helpers.deleteFile(PDFTools.cachedPath(path, object.objectId));
        }
    }

    /**
     * Ids of items matching sha, and extId when given, in collId only, or in any collection when
     * collId is null. Returns null when sha is null.
     */
    Vector<String> allItemsWithSha(String sha, String extId, String collId) {
        if(sha == null) return null;
        Vector<Object> condition = null;

        if(collId != null) {
            Vector<String> colIds = new Vector<String>();
            colIds.add(collId);
            condition = SQLCondition.existsForSha(sha, extId, colIds);
        } else {
            condition = SQLCondition.existsForSha(sha, extId, null);
        }
        //select
        Vector<String> array = SQLDB.items().idsVal(condition);
        return array;
    }

    /**
     * Ids of items in collId sharing any external id with extIdsValue, newest row first. Returns
     * null when there are no ids or no condition can be built.
     */
    Vector<String> duplicateExtIds(RCJSONObject extIdsValue, String collId) {
        if(extIdsValue == null || extIdsValue.length() <= 0) return null;

        //look for existing object using identifiers
        Vector<Object> condition = SQLCondition.existsForExtIds(extIdsValue, null, collId , null);
        if(condition == null) {
            //error
            return null;
        }
        //sort by rowid
        Vector<Object> orderCond = new Vector<>();
        // Sorting by descending rowid puts the most recently inserted duplicate first, which
        // callers read with firstElement.
        orderCond.add("rowid desc");
        //select
        Vector<String> array = SQLDB.items().idsValOrdered(condition, orderCond);
        return array;
    }

    /**
     * Ids of items in collId that match object's external ids or primary file hash, excluding
     * object itself, newest row first. Returns null when object has neither value.
     */
    private Vector<String> duplicateItems(final PdfDocObject object, String collId) {
        if(object == null) return null;

        //check ext id duplicates for current collection
        RCJSONObject extId = object.getObjectDict("ext_ids");
        //get primary file hash
        String hash = object.getObjectValue("primary_file_hash");
        //no data to check duplicates.
        if(((extId == null || extId.length() <= 0) && (hash == null || hash.length() <= 0))) {
            //error
            return null;
        }
        //build array with doc id to exclude
        Vector<String> exArray = new Vector<String>();
        // Excluding the source id keeps an item from matching itself when the lookup runs in its
        // own collection.
        exArray.add(object.objectId);
        //look for existing object using identifiers
        Vector<Object> condition = SQLCondition.existsForExtIds(extId, hash, collId, exArray);
        if(condition == null) {
            //error
            return null;
        }
        //sort by rowid
        Vector<Object> orderCond = new Vector<Object>();
        orderCond.add("rowid desc");
        //select
        Vector<String> array = SQLDB.items().idsValOrdered(condition, orderCond);
        return array;
    }

    /**
     * Id of an item in collId that matches object's doi, pmid or primary file hash, or null when
     * there is none or no identifier to match on.
     */
    public String exists(PdfDocObject object, String collId) {
        if(object == null) return null;
        if(collId == null || collId.length() == 0) return null;

        String doi = object.getObjectValue("doi");
        String pmid = object.getObjectValue("pmid");
        String hash = object.getObjectValue("primary_file_hash");

        // Empty strings become null so that an empty identifier cannot match items with an empty
        // value.
        if(doi != null && doi.length() == 0) doi = null;
        if(pmid != null && pmid.length() == 0) pmid = null;
        if(hash != null && hash.length() == 0) hash = null;

        if(doi == null && pmid == null && hash == null)
            return null;

        //look for existing object using identifiers
        Vector<Object> condition = SQLCondition.existsFor(doi, pmid, hash, collId);
        // idVal gives a single id even if several items match.
        String docId = SQLDB.items().idVal(condition);

        return docId;
    }

    /**
     * Moves object into the personal collection unless an item with the same doi, pmid or hash is
     * already there. On a move it notifies views, returns the UI to the root view and opens the
     * item. Both paths return null.
     */
    public PdfDocObject addLocalPdfFromDoc(PdfDocObject object) {
        String doi = object.getObjectValue("doi");
        String pmid = object.getObjectValue("pmid");
        String hash = object.getObjectValue("primary_file_hash");

        if(doi != null && doi.length() == 0) doi = null;
        if(pmid != null && pmid.length() == 0) pmid = null;
        if(hash != null && hash.length() == 0) hash = null;
        String collId = Settings.Companion.getUserId();

        // With no identifiers at all, the move goes ahead without a duplicate check.
        if(doi != null || pmid != null || hash != null) {
            //look for existing object using identifiers
            Vector<Object> condition = SQLCondition.existsFor(doi, pmid, hash, collId);
            String docId = SQLDB.items().idVal(condition);
            // A match leaves object where it is.
            if (docId != null) {
                return null;
            }
        }
        //change article collection and remove current object
        object.changeCollection(Settings.Companion.getUserId(), false);
        //notify collection view
        Notifications.defaultNot().notify("collection:items", object.collectionId, null);
        //notify ui
        Notifications.defaultNot().notify("item:recreated", object.objectId, null);
        //force view
        String viewId = ViewTypeImpl.collViewId("", object.collectionId, ViewTypeImpl.ViewType_Collection);
        // Pops to the root first so the item opens on a fresh view stack.
        MainActivity.main().popToRoot(viewId, false);
        MainActivity.main().acivateViewForType(viewId, object.objectId, null);

        return null;
    }

    /**
     * Creates "<base>temppdfs" when missing, otherwise deletes it recursively; getTempDownloadPath
     * creates the folder again when it is missing.
     */
    public void clearTempPath() {
        String path = Settings.Companion.getUserBasePath() + "temppdfs";
        if(Helpers.fileExists(path) == false)
            Helpers.createDirectory(path);
        else
            Helpers.deleteRecursive(new File(path));
    }

    /**
     * Returns a new "<base>temppdfs/<guid>.pdf" path on each call and creates the folder if
     * needed; the file itself is not created.
     */
    public String getTempDownloadPath() {
        String path = Settings.Companion.getUserBasePath() + "temppdfs";
        //create directory is missing
        if(Helpers.fileExists(path) == false)
            Helpers.createDirectory(path);

        String fileName = String.format(Locale.ENGLISH, "%s/%s.pdf", path, Settings.Companion.generateNewGUID());

        return fileName;
    }

    /**
     * Adds a metadata-only reference with just a title and URL; both must be non-empty.
     */
    public void addReferenceWithTitle(String title, String url, String source) {
        if(title == null || title.length() == 0 || url == null || url.length() == 0) return;
        RCJSONObject jsonObject = new RCJSONObject();
        jsonObject.setObjectForKey(title, "title");
        jsonObject.setObjectForKey(url, "url");
        //add reference urls
        addReferenceToRenvira(jsonObject);
    }

    /**
     * Finds a synced object by type name: "item", "list", "smartlist", "annot", "file" or
     * "collection". Every lookup passes flags -1. Unknown types and empty arguments give null.
     */
    public SyncedObject lookupObject(String objectId, String objectType) {
        if(objectId == null || objectId.length() == 0 || objectType == null || objectType.length() == 0) return null;
        //select based on params
        if(objectType.equals("item")) {
            // The handle is dropped after its doc is read, so the cache count it took is released
            // when the handle is finalized.
            PdfDocPtr ptr = defaultManager().itemWithId(objectId, -1);
            return ptr.doc;
        } else if(objectType.equals("list")) {
            return CollectionListObject.listForId(objectId, -1);
        } else if(objectType.equals("smartlist")) {
            return CollectionSmartListObject.listForId(objectId, -1);
        } else if(objectType.equals("annot")) {
            return ItemAnnotationObject.annotationForId(objectId, -1);
        } else if(objectType.equals("file")) {
            return ItemFileObject.fileForId(objectId, -1);
        } else if(objectType.equals("collection")) {
            return CollectionObject.collectionForId(objectId, -1);
        }

        return null;
    }

    /**
     * Returns a handle to the cached item with this id, loading and caching it on a miss. Each
     * non-empty handle adds one to the entry's counter and gives it back when finalized. A failed
     * load returns an empty handle and caches nothing. Example: two callers get handles and the
     * counter is 2; once both handles are collected it reaches 0 and the entry is removed.
     */
    public PdfDocPtr itemWithId(final String objectId, int nFlags) {
        synchronized (itemsCacheObjectIds) {
            // A hit returns the cached instance, so every caller shares one object per id.
            if(itemsCacheObjectIds.containsKey(objectId)) {
                PdfDocPtr docPtr = new PdfDocPtr();
                //if exists return
                PdfDocRef ref = itemsCacheObjectIds.get(objectId);
                docPtr.doc = ref.doc;
                // Increased under the lock to match the release in PdfDocPtr.finalize.
                ref.counter += 1;

                return docPtr;
            }
            //otherwise load it and add to cache
            PdfDocObject doc = new PdfDocObject();
            // The load runs while holding the cache lock, so two threads cannot load the same id
            // twice, but all other cache users wait for it.
            boolean bLoaded = doc.load(objectId, nFlags);
            if(bLoaded) {
                //register doc
                PdfDocRef ref = new PdfDocRef();
                ref.counter = 1;
                ref.doc = doc;
                // Stored under the loaded object's own id and row id, and added to both maps.
                itemsCacheObjectIds.put(doc.objectId, ref);
                itemsCacheRowIds.put(doc.rowId, ref);
                //init ptr
                PdfDocPtr docPtr = new PdfDocPtr();
                docPtr.doc = doc;

                return docPtr;
            } else {
                //return empty doc ptr
                return new PdfDocPtr();
            }
        }
    }

    /**
     * Returns a handle for the item with this row id, from the cache or loaded and registered.
     * Both the lookup and the load happen under one lock.
     */
    public PdfDocPtr itemWithRowId(final Integer rowid, int nFlags) {
        synchronized (itemsCacheObjectIds) {
            // Adds one to the counter on a hit. cachedItemForRowId_ takes no lock itself and
            // relies on the lock held here.
            PdfDocPtr docPtr = defaultManager().cachedItemForRowId_(rowid);
            if(docPtr.doc != null) {
                return docPtr;
            }

            PdfDocObject doc = new PdfDocObject();
            // Java monitors are reentrant, so registerCachedItem can take the same lock again from
            // inside this block.
            boolean bLoaded = doc.loadWithRowId(rowid, nFlags);
            if(bLoaded) {
                //register doc
                return defaultManager().registerCachedItem(doc);
            } else {
                //return empty doc ptr
                return new PdfDocPtr();
            }
        }
    }

    /**
     * Counted handle to a cached item. Its count is given back only when the garbage collector
     * finalizes the handle, so an entry can stay cached well after its last use.
     */
    public static class PdfDocPtr {
        public PdfDocObject doc;

        public PdfDocPtr() {
            doc = null;
        }

        /**
         * Releases by the doc's current object id; an entry whose count falls to zero leaves both
         * maps.
         */
        protected void finalize() throws Throwable {
            if(doc != null) {
                PdfDocManager.defaultManager().releaseCachedItemWithObjectId(doc.objectId);
            }

            super.finalize();
        }
    }

    /**
     * Cache entry shared by both maps. counter is the number of live handles plus locks. locked
     * keeps the entry when releaseCachedItemWithRowId brings the count to zero.
     */
    public static class PdfDocRef {
        protected int counter;
        protected boolean locked;
        protected PdfDocObject doc=null;

        public PdfDocRef() {
            counter = 0; locked = false;
        }
    }

    /**
     * Drops cached items and stored rows for every collection whose id starts with "search".
     */
    public void clearSearchData() {
        //clear cache
        defaultManager().forceReleaseCachedItemsForColl("search");
        //clear sql database entries for temp views
        Vector<Object> filter = new Vector<Object>();
        // A flat [column, operator, value] triple; "search%" matches every collection id starting
        // with "search".
        filter.add("collection_id");
        filter.add("LIKE");
        filter.add("search%");
        SQLDB.items().delete(filter);
    }

    public void clearSearchItems(String collId) {
        // The id is used as the LIKE pattern, so without wildcards it matches that id, and any "%"
        // or "_" in it would act as a wildcard.
        if(collId == null || collId.length() == 0) return;
        //clear sql database entries for temp views
        Vector<Object> filter = new Vector<Object>();
        filter.add("collection_id");
        filter.add("LIKE");
        filter.add(collId);
        SQLDB.items().delete(filter);
        //clear cache once the rows are gone: a row cached in between would show for the new row taking its number
        defaultManager().forceReleaseCachedItemsForColl(collId);
    }

    /**
     * Uses "=" for an exact collection match. The cache is cleared by prefix, so cached items of
     * collections whose ids start with collId are dropped too.
     */
    public void clearCollectionItems(String collId) {
        if(collId == null || collId.length() == 0) return;
        //clear cache
        defaultManager().forceReleaseCachedItemsForColl(collId);
        //clear sql database entries for temp views
        Vector<Object> filter = new Vector<Object>();
        filter.add("collection_id");
        filter.add("=");
        filter.add(collId);
        SQLDB.items().delete(filter);
    }

    /**
     * Same steps as clearSearchData, for collections whose ids start with "recom".
     */
    public void clearRecomData() {
        //clear cache
        defaultManager().forceReleaseCachedItemsForColl("recom");
        //clear sql database entries for temp views
        Vector<Object> filter = new Vector<Object>();
        filter.add("collection_id");
        filter.add("LIKE");
        filter.add("recom%");
        SQLDB.items().delete(filter);
    }

    /**
     * Decides whether items may move from collId to targetCollId. It refuses in read-only mode,
     * when SecMode blocks, for empty ids, for the same collection, and for recommendation or
     * search targets. Only then does it ask whether the target can be changed.
     */
    public boolean canChangeCollection(String collId, String targetCollId) {
        //disable items in live mode
        if(MainActivity.readOnly()) return false;
        //no access -> no change
        if(SecMode.rootEmuBlocked()) return false;
        //null params -> no change
        if(collId == null || collId.length() == 0 || targetCollId == null || targetCollId.length() == 0)
            return false;
        //we cannot change to the same collection
        if(collId.equals(targetCollId)) return false;
        //no recommendation mode
        if(targetCollId.startsWith("recom") || targetCollId.startsWith("search")) return false;

        return CollectionObject.canChange(targetCollId);
    }

    /**
     * Opens the create-list popover for the view's collection, preselecting objIds. new Handler()
     * binds to the calling thread's Looper, so call it from a thread that has one, normally the UI
     * thread.
     */
    public void createListInViewId(final String viewId, final Vector<String> objIds) {
        //get list popover view
        Handler handler = new Handler();
        // The 10 ms delay lets the current UI event finish before the popover is attached.
        handler.postDelayed(new Runnable() {
            public void run() {
                // The activity may be gone by the time the delayed task runs.
                if(MainActivity.isMainDestroyed()) return;
                //show popup
                ListPropertiesView listPopover = new ListPropertiesView();
                //get drawer layout
                View view = MainActivity.main().findViewById(R.id.drawer_layout);
                //get collection reference
                final String tmpColl = ViewTypeImpl.getCollId(viewId);
                //show popover
                listPopover.show(view, viewId, null, tmpColl, true, null, objIds);
            }

        }, 10);
    }

    /**
     * Asks for confirmation and deletes the list named by the view's menu id. It returns quietly
     * when the view has no menu id, and after an alert when the collection cannot be changed.
     */
    public void removeListInViewId(String viewId) {
        String objectId = ViewTypeImpl.getMenuId(viewId);
        if(objectId == null) return;
        //get list data
        CollectionListObject listObject = CollectionListObject.listForId(objectId, 0);
        // The list is looked up with flags 0 and its fields are read straight away.
        final String listName = listObject.getObjectValue("name");
        // The permission check uses the list's own collection, not the view's.
        final String collId = listObject.collectionId;
        final CollectionListObject winList = listObject;
        //first check if we can change collection
        if(defaultManager().isChangeAllowed(collId, true) == false)
            return;
        //all good
        String title = MainActivity.context().getResources().getString(R.string.list_remove_title);
        String message1 = MainActivity.context().getResources().getString(R.string.list_remove_message);
        String message2 = null;
        //if list has a name, use it
        if(listName != null && listName.length() > 0) {
            // For a list named "Reading" the message is the first string, then 'Reading' in
            // quotes, then the second string.
            message2 = String.format(Locale.ENGLISH, "%s '%s' %s", MainActivity.main().getString(R.string.list_remove_message1), listName, MainActivity.main().getString(R.string.list_remove_message2));
        } else {
            // An unnamed list gets the plain message.
            message2 = message1;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main());
        builder.setTitle(title);
        builder.setMessage(message2);
        //set positive
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            // Switches to the main collection view before deleting, so the view for the deleted
            // list is no longer open when "list:delete" is sent.
            public void onClick(DialogInterface dialog, int which) {
                //take object id
                String objectId = winList.objectId;
                //activate all view
                MainActivity.main().acivateViewForTypeMain(ViewTypeImpl.ViewType_Collection, null);
                //delete list into collection
                CollectionListObject.listDelete(objectId, false, true);
                //notify views
                Notifications.defaultNot().notify("list:delete", objectId, null);
                //hide keyboard
                ViewFragment.hideKeyboard();
                //dismiss dialog
                dialog.dismiss();
            }
        });
        //set negative
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //hide keyboard
                ViewFragment.hideKeyboard();
                //dismiss dialog
                dialog.dismiss();
            }
        });
        //show dialog
        builder.show();
    }

    /**
     * Opens the properties popover for an existing list after the permission check, passing its
     * parent id so the popover starts with that parent.
     */
    public void editListInViewId(String viewId) {
        if(viewId == null || viewId.length() == 0) return;
        //get object id
        final String objectId = ViewTypeImpl.getMenuId(viewId);
        if(objectId == null) return;
        //get list data
        final CollectionListObject listObject = CollectionListObject.listForId(objectId, 0);
        listObject.getObjectValue("name");
        final String collId = listObject.collectionId;
        final String listParent = listObject.getObjectValue("parent_id");
        //first check if we can change collection
        if(defaultManager().isChangeAllowed(collId, true) == false)
            return;
        //show list properties
        Handler handler = new Handler();
        // Delayed 10 ms, like createListInViewId.
        handler.postDelayed(new Runnable() {
            public void run() {
                if(MainActivity.isMainDestroyed()) return;
                //show popup
                ListPropertiesView listPopover = new ListPropertiesView();
                //get drawer layout
                View view = MainActivity.main().findViewById(R.id.drawer_layout);
                //show popover
                listPopover.show(view, viewId, objectId, collId, false, listParent, null);
            }

        }, 10);
    }

    /**
     * Opens the create-smart-list popover for the view's collection, filled with queryString.
     */
    public void createSmartListInViewId(final String viewId, final String queryString) {
        //get list popover view
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if(MainActivity.isMainDestroyed()) return;
                //show popup
                SmartListPropertiesView listPopover = new SmartListPropertiesView();
                //get collection reference
                final String tmpColl = ViewTypeImpl.getCollId(viewId);
                //show popver at middle of screen
                listPopover.show(viewId, null, tmpColl, true, queryString);
            }

        }, 10);
    }

    /**
     * Asks for confirmation and deletes the smart list named by the view's menu id, after checking
     * that its collection can be changed.
     */
    public void removeSmartListInViewId(String viewId) {
        String objectId = ViewTypeImpl.getMenuId(viewId);
        if(objectId == null) return;
        //get list data
        final CollectionSmartListObject listObject = CollectionSmartListObject.listForId(objectId, 0);
        final String listName = listObject.getObjectValue("name");
        // The permission check uses the smart list's own collection.
        final String collId = listObject.collectionId;
        //first check if we can change collection
        if(defaultManager().isChangeAllowed(collId, true) == false)
            return;
        //all good
        String title = MainActivity.main().getResources().getString(R.string.smartlist_remove_title);
        String message1 = String.format(Locale.ENGLISH, "%s '%s' %s", MainActivity.main().getResources().getString(R.string.smartlist_remove_message1),
                listName, MainActivity.main().getResources().getString(R.string.smartlist_remove_message2));
        String message2 = null;
        //if list has a name, use it
        if(listName != null && listName.length() > 0) {
            message2 = String.format(Locale.ENGLISH, "%s '%s' %s", MainActivity.main().getString(R.string.smartlist_remove_message1), listName, MainActivity.main().getString(R.string.smartlist_remove_message2));
        } else {
            message2 = message1;
        }

        // The positive button switches to the main collection view, deletes the smart list and
        // sends "smartlist:delete".
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main());
        builder.setTitle(title);
        builder.setMessage(message2);
        //set positive
        builder.setPositiveButton(R.string.delete, (dialog, which) -> {
            //take object id
            String objectId1 = listObject.objectId;
            //activate all view
            MainActivity.main().acivateViewForTypeMain(ViewTypeImpl.ViewType_Collection, null);
            //delete list into collection
            CollectionSmartListObject.listDelete(objectId1, false);
            //notify views
            Notifications.defaultNot().notify("smartlist:delete", objectId1, null);
            //hide keyboard
            ViewFragment.hideKeyboard();
            //dismiss dialog
            dialog.dismiss();
        });

        //set negative
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // Cancel only hides the keyboard and closes the dialog.
            public void onClick(DialogInterface dialog, int which) {
                //hide keyboard
                ViewFragment.hideKeyboard();
                //dismiss dialog
                dialog.dismiss();
            }
        });
        //show dialog
        builder.show();
    }

    /**
     * Opens the properties popover for the smart list named by the view's menu id, with no
     * permission check before it is shown.
     */
    public void editSmartListInViewId(final String viewId) {
        //show list popover view
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if(MainActivity.isMainDestroyed()) return;
                //show popup
                SmartListPropertiesView listPopover = new SmartListPropertiesView();
                //get collection reference
                final String tmpColl = ViewTypeImpl.getCollId(viewId);
                //get object id
                String tmpObj = ViewTypeImpl.getMenuId(viewId);
                //show popver at middle of screen
                listPopover.show(viewId, tmpObj, tmpColl, false, null);
            }

        }, 10);
    }

    /**
     * Drops every cache entry. Handles already given out keep their objects, and their later
     * releases find no entry unless the same id has been cached again.
     */
    public void resetItemsCache() {
        synchronized (itemsCacheObjectIds) {
            //clear all items
            itemsCacheObjectIds.clear();
            itemsCacheRowIds.clear();
        }
    }

    /**
     * Reports only cache membership; nothing is loaded or counted.
     */
    public boolean hasCachedItemWithObjectId(String objectId) {
        if(objectId == null || objectId.length() == 0) return false;

        synchronized (itemsCacheObjectIds) {
            return itemsCacheObjectIds.containsKey(objectId);
        }
    }

    public boolean hasCachedItemWithRowId(Integer rowId) {
        if(rowId == null) return false;

        // Locks the object-id monitor because it guards both maps.
        synchronized (itemsCacheObjectIds) {
            return itemsCacheRowIds.containsKey(rowId);
        }
    }

    /**
     * Removes the entry whatever its counter or locked flag, so the next itemWithId loads a fresh
     * object.
     */
    public void forceReleaseCachedItemWithObjectId(final String objectId) {
        if(objectId == null || objectId.length() == 0) return;

        synchronized (itemsCacheObjectIds) {
            if (itemsCacheObjectIds.containsKey(objectId)) {
                //get ref
                PdfDocRef ref = itemsCacheObjectIds.get(objectId);
                //remove references
                itemsCacheRowIds.remove(ref.doc.rowId);
                itemsCacheObjectIds.remove(objectId);
            }
        }
    }

    /**
     * Drops cached items whose collection id starts with coll, so "search" also drops "search1".
     * Keys are collected in one pass and removed in a second, because removing from a HashMap
     * while iterating its key set throws ConcurrentModificationException.
     */
    public void forceReleaseCachedItemsForColl(String coll) {
        if(coll == null) return;

        Vector<String> array = new Vector<>();
        //build objects to delete
        synchronized (itemsCacheObjectIds) {
            Set<String> set = itemsCacheObjectIds.keySet();
            Iterator<String> iter = set.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                PdfDocRef ref = itemsCacheObjectIds.get(key);
                if (ref != null && ref.doc != null) {
                    if (ref.doc.collectionId.startsWith(coll)) {
                        array.add(key);
                    }
                }
            }
        }

        //delete all elements
        synchronized (itemsCacheObjectIds) {
            for(int i=0; i < array.size(); i++) {
                String objectId = array.elementAt(i);
                PdfDocRef ref = itemsCacheObjectIds.get(objectId);
                if (ref != null && ref.doc != null) {
                    itemsCacheRowIds.remove(ref.doc.rowId);
                    itemsCacheObjectIds.remove(objectId);
                }
            }
        }
    }

    /**
     * Removes both keys of the entry for rowId, ignoring its counter and locked flag.
     */
    public void forceReleaseCachedItemWithRowId(Integer rowId) {
        if(rowId == null) return;

        synchronized (itemsCacheObjectIds) {
            if (itemsCacheRowIds.containsKey(rowId)) {
                //get ref
                PdfDocRef ref = itemsCacheRowIds.get(rowId);
                //remove references
                itemsCacheRowIds.remove(ref.doc.rowId);
                itemsCacheObjectIds.remove(ref.doc.objectId);
            }
        }
    }


    /**
     * Same rules as registerCachedItem but takes no lock. Call it only while holding the
     * itemsCacheObjectIds monitor, or the two maps can get out of step.
     */
    public PdfDocPtr registerCachedItem_(PdfDocObject doc) {
        //check if id is loaded
        if(doc == null || doc.objectId == null || doc.objectId.length() == 0) {
            //return empty doc ptr
            return new PdfDocPtr();
        }
        // Destroyed objects are never cached.
        if(doc._docDestoryed) {
            //we don't add destroyed objects to cache
            return new PdfDocPtr();
        }
        //item is loaded?
        if(itemsCacheObjectIds.containsKey(doc.objectId)) {
            //get current obj ref
            PdfDocRef ref = itemsCacheObjectIds.get(doc.objectId);
            //sanity check
            if(ref.doc != doc) {
                // Another instance is already cached under this id; the caller gets an empty
                // handle and the count stays the same.
                return new PdfDocPtr();
            }
            //doc and ref match
            PdfDocPtr docPtr = new PdfDocPtr();
            //init ptr
            docPtr.doc = doc;
            //add reference
            ref.counter += 1;

            return docPtr;
        } else {
            //register doc
            PdfDocRef ref = new PdfDocRef();
            ref.counter = 1;
            ref.doc = doc;
            itemsCacheObjectIds.put(doc.objectId, ref);
            itemsCacheRowIds.put(doc.rowId, ref);
            //init ptr
            PdfDocPtr docPtr = new PdfDocPtr();
            docPtr.doc = doc;

            return docPtr;
        }
    }


    /**
     * Adds doc to the cache or takes one more count on its existing entry, under the cache lock.
     * Example: a new doc with id "x" and row 5 goes into both maps with counter 1. Registering the
     * same instance again raises it to 2. A different instance with id "x" gets an empty handle,
     * and the counter stays the same.
     */
    public PdfDocPtr registerCachedItem(PdfDocObject doc) {
        //check if id is loaded
        synchronized (itemsCacheObjectIds) {
            // An object without an id cannot be keyed, so it is not cached.
            if (doc == null || doc.objectId == null || doc.objectId.length() == 0) {
                //return empty doc ptr
                return new PdfDocPtr();
            }
            if (doc._docDestoryed) {
                //we don't add destroyed objects to cache
                return new PdfDocPtr();
            }
            //item is loaded?
            if (itemsCacheObjectIds.containsKey(doc.objectId)) {
                //get current obj ref
                PdfDocRef ref = itemsCacheObjectIds.get(doc.objectId);
                //sanity check
                if (ref.doc != doc) {
                    return new PdfDocPtr();
                }
                //doc and ref match
                PdfDocPtr docPtr = new PdfDocPtr();
                //init ptr
                docPtr.doc = doc;
                //add reference
                ref.counter += 1;

                return docPtr;
            } else {
                //register doc
                PdfDocRef ref = new PdfDocRef();
                // The count starts at 1 for the handle returned below.
                ref.counter = 1;
                ref.doc = doc;
                itemsCacheObjectIds.put(doc.objectId, ref);
                itemsCacheRowIds.put(doc.rowId, ref);
                //init ptr
                PdfDocPtr docPtr = new PdfDocPtr();
                docPtr.doc = doc;

                return docPtr;
            }
        }
    }

    /**
     * Pins a cached entry: sets locked and adds one to the counter. Call unlockCachedItem once for
     * each call. Ids that are not cached are ignored.
     */
    public void lockCachedItem(String objectId) {
        synchronized (itemsCacheObjectIds) {
            //item is loaded?
            if (objectId != null && itemsCacheObjectIds.containsKey(objectId)) {
                //get current obj ref
                PdfDocRef ref = itemsCacheObjectIds.get(objectId);
                //lock current item
                if (ref != null) {
                    ref.locked = true;
                    ref.counter += 1;
                }
            }
        }
    }

    /**
     * Undoes lockCachedItem: clears locked and takes one off the counter, but does not remove the
     * entry even if the count reaches zero.
     */
    public void unlockCachedItem(String objectId) {
        synchronized (itemsCacheObjectIds) {
            //item is loaded?
            if (objectId != null && itemsCacheObjectIds.containsKey(objectId)) {
                //get current obj ref
                PdfDocRef ref = itemsCacheObjectIds.get(objectId);
                //unlock current item
                if (ref != null) {
                    ref.locked = false;
                    ref.counter -= 1;
                }
            }
        }
    }

    /**
     * Called from PdfDocPtr.finalize. It takes one off the counter and removes both keys once it
     * reaches zero or less.
     */
    private void releaseCachedItemWithObjectId(String objectId) {
        synchronized (itemsCacheObjectIds) {
            if (objectId == null) return;
            //item is loaded?
            if (itemsCacheObjectIds.containsKey(objectId)) {
                //get current obj ref
                PdfDocRef ref = itemsCacheObjectIds.get(objectId);
                //sanity check
                if (ref == null) return;
                //decrease counter
                ref.counter -= 1;
                //if counter is zero, remove from cache
                if (ref.counter <= 0) {
                    itemsCacheObjectIds.remove(objectId);
                    itemsCacheRowIds.remove(ref.doc.rowId);
                }
            }
        }
    }

    /**
     * Like releaseCachedItemWithObjectId but found by row id; an entry that reaches zero stays
     * cached while locked is set.
     */
    private void releaseCachedItemWithRowId(Integer rowId) {
        synchronized (itemsCacheObjectIds) {
            if (rowId == null) return;
            //item is loaded?
            if (itemsCacheRowIds.containsKey(rowId)) {
                //get current obj ref
                PdfDocRef ref = itemsCacheRowIds.get(rowId);
                //sanity check
                if (ref == null) return;
                //decrease counter
                ref.counter -= 1;
                //if counter is zero, remove from cache
                if (ref.counter <= 0 && ref != null) {
                    if(ref.locked == false) {
                        //release object
                        itemsCacheObjectIds.remove(ref.doc.objectId);
                        itemsCacheRowIds.remove(ref.doc.rowId);
                    }
                }
            }
        }
    }

    /**
     * Takes no lock, so call it while holding the itemsCacheObjectIds monitor; itemWithRowId does.
     * A hit adds one to the counter, like any returned handle.
     */
    private PdfDocPtr cachedItemForRowId_(Integer rowId) {
        if(rowId == null) return new PdfDocPtr();

        //item is loaded?
        if(itemsCacheRowIds.containsKey(rowId)) {
            PdfDocPtr docPtr = new PdfDocPtr();
            //init ptr
            PdfDocRef ref = itemsCacheRowIds.get(rowId);
            docPtr.doc = ref.doc;
            //add reference
            ref.counter += 1;

            return docPtr;
        } else {
            //return empty doc ptr
            return new PdfDocPtr();
        }
    }

    /**
     * Moves an existing entry from old ids to new ones, keeping the same ref, counter and locked
     * flag. Returns false when oldObjectId is not cached.
     */
    public boolean registerNewId(final String newObjectId, final String oldObjectId,
                                 final int newRowId, final int oldRowId) {
        synchronized(itemsCacheObjectIds) {
            //get current object
            PdfDocRef ref = itemsCacheObjectIds.get(oldObjectId);
            if (ref != null) {
                // The old keys are removed before the new ones are added, so the entry never
                // appears under both ids.
                itemsCacheObjectIds.remove(oldObjectId);
                itemsCacheObjectIds.put(newObjectId, ref);
                itemsCacheRowIds.remove(oldRowId);
                itemsCacheRowIds.put(newRowId, ref);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a counted handle only when the item is already cached; it never loads.
     */
    public PdfDocPtr cachedItemForObjectId(String objectId) {
        if(objectId == null) return new PdfDocPtr();
        synchronized (itemsCacheObjectIds) {
            //item is loaded?
            if (itemsCacheObjectIds.containsKey(objectId)) {
                PdfDocPtr docPtr = new PdfDocPtr();
                //init ptr
                PdfDocRef ref = itemsCacheObjectIds.get(objectId);
                docPtr.doc = ref.doc;
                //add reference
                ref.counter += 1;

                return docPtr;
            } else {
                //return empty doc ptr
                return new PdfDocPtr();
            }
        }
    }

    /**
     * Allows an action when either perm1 or perm2 is granted on collId. It refuses without an
     * alert in read-only mode, when SecMode blocks, or for a null id. With bAlert, a refusal shows
     * the shared-collection message for other collections and the personal message for the user's
     * own, search or recommendation collections.
     */
    public boolean isOperationAllowed2(String perm1, String perm2, String collId, boolean bAlert) {
        //disable items in live mode
        if(MainActivity.readOnly()) return false;
        //no access -> no change
        if(SecMode.rootEmuBlocked()) return false;
        //null params -> no change
        if(collId == null)
            return false;
        //OK, check main collection
        boolean grantAccess = CollectionObject.canDo2(perm1, perm2, collId);
        //don't have access? show alert
        if(grantAccess == false && bAlert) {
            //check shared collection
            if(collId.length() > 1 &&
                    Settings.Companion.getUserId().equals(collId) == false &&
                    collId.startsWith("search") == false &&
                    collId.startsWith("recom") == false) {
                Helpers.showAlert(R.string.shared_notenabled_message, R.string.shared_notenabled_title);
            } else {
                Helpers.showAlert(R.string.personal_notenabled_message, R.string.personal_notenabled_title);
            }
        }

        return grantAccess;
    }

    /**
     * Same checks and alerts as isOperationAllowed2 for a single permission.
     */
    public boolean isOperationAllowed(String perm, String collId, boolean bAlert) {
        //disable items in live mode
        if(MainActivity.readOnly()) return false;
        //no access -> no change
        if(SecMode.rootEmuBlocked()) return false;
        //null params -> no change
        if(collId == null)
            return false;
        //OK, check main collection
        boolean grantAccess = CollectionObject.canDo(perm, collId);
        //don't have access? show alert
        if(grantAccess == false && bAlert) {
            //check shared collection
            if(collId.length() > 1 &&
                    Settings.Companion.getUserId().equals(collId) == false &&
                    collId.startsWith("search") == false &&
                    collId.startsWith("recom") == false ) {
                Helpers.showAlert(R.string.shared_notenabled_message, R.string.shared_notenabled_title);
            } else {
                Helpers.showAlert(R.string.personal_notenabled_message, R.string.personal_notenabled_title);
            }
        }

        return grantAccess;
    }

    /**
     * Same checks as isOperationAllowed but asks whether the collection can be changed. The alert
     * strings are resolved from the main activity first.
     */
    public boolean isChangeAllowed(String collId, boolean bAlert) {
        //disable items in live mode
        if(MainActivity.readOnly()) return false;
        //no access -> no change
        if(SecMode.rootEmuBlocked()) return false;
        //null params -> no change
        if(collId == null)
            return false;
        //OK, check main collection
        boolean grantAccess = CollectionObject.canChange(collId);
        //don't have access? show alert
        if(grantAccess == false && bAlert) {
            //check shared collection
            if(collId.length() > 1 &&
                    Settings.Companion.getUserId().equals(collId) == false &&
                    collId.startsWith("search") == false &&
                    collId.startsWith("recom") == false) {
                Helpers.showAlert(MainActivity.main().getString(R.string.shared_notenabled_message),
                        MainActivity.main().getString(R.string.shared_notenabled_title));
            } else {
                Helpers.showAlert(MainActivity.main().getString(R.string.personal_notenabled_message),
                        MainActivity.main().getString(R.string.personal_notenabled_title));
            }
        }

        return grantAccess;
    }

    /**
     * Closes the global database, waits half a second and then stashes it. An interrupt ends the
     * wait early and the stash still runs.
     */
    public void closeDBV2() {
        DBManager.closeGlobalDb(true);
        //give the database time to close
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {

        }
        //stash database
        DBManager.stashDB();
    }

    /**
     * For every item with this primary file hash, in fromCollId or in any collection when it is
     * null, resets the file ready status and sends "item:updated". Items that fail to load are
     * skipped.
     */
    public void updateAllItemsWith(String hash, String fromCollId) {
        if(hash == null || hash.length() <= 0) return;
        //select all items that matches this hash
        Vector<String> array = allItemsWithSha(hash, null, fromCollId);
        //reset the ready status of each item
        for(int i=0; i < array.size(); i++) {
            //get item
            String objectId = array.elementAt(i);
            //load doc
            PdfDocPtr ptr = defaultManager().itemWithId(objectId, 0);
            if(ptr == null || ptr.doc == null) continue;
            //ask doc to reset files / ready status
            ptr.doc.resetReadyStatus(true);
            //notify item ui
            Notifications.defaultNot().notify("item:updated", objectId, null);
        }
    }

    /**
     * Permanently removes the object with this id, trying it as an item, then a list, then a smart
     * list. The first match is wiped and its collection view notified. Returns false when the id
     * has no collection or no kind matches.
     */
    public boolean wipeObject(final String objectId, AtomicBoolean tagsChanged) {
        //get collection
        final String collId = SyncedObject.collId(objectId);
        if(collId == null || collId.length() == 0) return false;
        //is object an item?
        PdfDocPtr ptr = defaultManager().itemWithId(objectId, 0);
        // An item lookup that fails to load gives an empty handle, so the list checks are tried
        // next.
        if(ptr != null && ptr.doc != null) {
            //delete doc
            PdfDocObject.wipeItem(ptr.doc.objectId, tagsChanged);
            //notify collection view
            Notifications.defaultNot().notify("collection:items", collId, null);
            return true;
        }
        //is object a list?
        CollectionListObject obj = CollectionListObject.listForId(objectId, 0);
        if(obj != null && obj.objectId != null) {
            //delete list
            CollectionListObject.wipeList(obj.objectId);
            //notify collection view
            Notifications.defaultNot().notify("collection:items", collId, null);
            return true;
        }
        //is object a smart list?
        CollectionSmartListObject obj1 = CollectionSmartListObject.listForId(objectId, 0);
        if(obj1 != null && obj1.objectId != null) {
            //delete smart list
            CollectionSmartListObject.wipeList(obj1.objectId);
            //notify collection view
            Notifications.defaultNot().notify("collection:items", collId, null);
            return true;
        }

        return false;
    }

    /**
     * Only flags a stop while a computation runs; the running thread clears both flags when it
     * sees it.
     */
    public void cancelSizeOfDownloadedPdfsFor() {
        if(calculatingSize) {
            calculatingSizeStop = true;
        }
    }

    /**
     * Measures downloaded file sizes in KB on a new thread and reports them through
     * "collection:filesSize" with a "sizekb" value, where -1 means measuring. For "*", each
     * collection gets -1 and then its size, and "*" gets the total. Example: A is 100 KB and B is
     * 250 KB, so the messages are *:-1, A:-1, A:100, B:-1, B:250, *:350. For one id, only "*"
     * messages are sent, with that collection's size.
     */
    public void sizeOfDownloadedPdfsFor(final String collId) {
        if(collId == null || collId.length() == 0 || calculatingSize == true) return;
        //set calculating flag
        calculatingSize = true;
        //compute
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                //compute all files size
                if(calculatingSizeStop) {
                    // A stop asked for before the thread begins ends it with no messages.
                    calculatingSize = false;
                    calculatingSizeStop = false;
                    return;
                }
                if(collId.equals("*")){
                    //request size of collections on a thread
                    final HashMap<String,Object> updateParams = new HashMap<>();
                    updateParams.put("sizekb", -1);
                    MainActivity.main().runOnUiThread(() -> Notifications.defaultNot().notify("collection:filesSize", "*", updateParams));
                    //compute all files size in this thread
                    long fsize = 0;
                    Vector<String> array = CollectionObject.getAllIdsCached(true, false, false, -2);
                    for(int i=0; i < array.size(); i++) {
                        final String collectionId = array.elementAt(i);
                        // Checked before each collection; a stop clears both flags and sends no
                        // total.
                        if(calculatingSizeStop) {
                            calculatingSize = false;
                            calculatingSizeStop = false;
                            return;
                        }
                        // The same -1 map is sent for each collection before its size is measured.
                        MainActivity.main().runOnUiThread(() -> Notifications.defaultNot().notify("collection:filesSize",  collectionId, updateParams));
                        long collSize = ItemFiles.downloadedSizeForCollKb(collectionId);
                        fsize += collSize;
                        // A new map for each message, because the UI posts run later and must not
                        // see a later value.
                        final HashMap<String,Object> updateParams2 = new HashMap<>();
                        updateParams2.put("sizekb", collSize);
                        MainActivity.main().runOnUiThread(() -> Notifications.defaultNot().notify("collection:filesSize", collectionId, updateParams2));
                    }
                    final HashMap<String,Object> updateParams3 = new HashMap<>();
                    updateParams3.put("sizekb", fsize);
                    MainActivity.main().runOnUiThread(() -> Notifications.defaultNot().notify("collection:filesSize", "*", updateParams3));
                } else {
                    //request size of collections on a thread
                    final HashMap<String,Object> updateParams = new HashMap<>();
                    updateParams.put("sizekb", -1);
                    MainActivity.main().runOnUiThread(() -> Notifications.defaultNot().notify("collection:filesSize",  "*", updateParams));
                    //compute all files size in this thread
                    long fsize = ItemFiles.downloadedSizeForCollKb(collId);
                    final HashMap<String,Object> updateParams2 = new HashMap<>();
                    updateParams2.put("sizekb", fsize);
                    // A single-collection result is sent under "*", not under the collection's id.
                    MainActivity.main().runOnUiThread(() -> Notifications.defaultNot().notify("collection:filesSize", "*", updateParams2));
                }
                //unset calculating flag
                calculatingSize = false;
            }
        });

        t.start();
    }

    /**
     * Deletes downloaded data for items in collId whose status has bit 1 set, on a new thread,
     * with a cancelable progress view. The percent in the text is updated only when its integer
     * value changes. Example: with 200 items, the second item gives 1% and the text is updated on
     * every second item.
     */
    public void deleteDownloadedPdfsFor(final String collId, final boolean bRecalcSize) {
        // A one-element array so the cancel callback can change a value the worker thread reads.
        final boolean[] bRunning = {true};
        MainActivity activity = MainActivity.main();
        MainActivity.main().showProgressWithCancel(true, activity.getString(R.string.document_removing_files), new MainActivity.ProgressEnd() {
            @Override
            public void onEnd(boolean bCanceled) {
                bRunning[0] = false;
            }
        });
        //remove files in background
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                //construct description
                Vector<Object> condition = new Vector<Object>() {{
                    add(new Vector<Object>() {{
                       // "status & 1" selects rows whose lowest status bit is set.
                       add("status"); add("&"); add(1);
                    }});
                    add("AND");
                    add(new Vector<Object>() {{
                        add("collection_id"); add("="); add(collId);
                    }});
                }};
                //track tag changes
                AtomicBoolean tagsChanged = new AtomicBoolean(false);
                //collect all docs to delete
                Vector<String> array = SQLDB.items().idsVal(condition);
                //delete one by one
                String baseMessage = String.format(Locale.ENGLISH, MainActivity.main().getString(R.string.document_removing_files)) + " ( ";
                // total is a float, so 100*n/total divides without truncation. With no items the
                // loop does not run, so there is no division by zero.
                float total = array.size();
                float n = 0;
                int progressn=0;
                for(String objectId : array)
                {
                    PdfDocPtr ptr = defaultManager().itemWithId(objectId, 0);
                    if (ptr == null || ptr.doc == null) continue;
                    // Only items that loaded count toward the percentage.
                    if (ptr != null) n++;
                    int newn = (int)(100*n/total);
                    if(newn != progressn) {
                        //update view
                        String per = String.format(Locale.ENGLISH, "%s%d%% )", baseMessage, newn);
                        MainActivity.main().updateProgressView(per);
                        //update progress n
                        progressn = newn;
                    }
                    //check if we were asked to cancel operation
                    if(bRunning[0] == false) break;
                    //lock object
                    synchronized(ptr.doc) {
                        //stop download
                        ptr.doc.stopDownload();
                        //clear downloaded data
                        ptr.doc.clearDownloadedData(false, false, tagsChanged);
                    }
                }
                // Runs on the UI thread after the loop, whether it finished or was canceled.
                MainActivity.main().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final HashMap<String,Object> updateParams = new HashMap<>();
                        updateParams.put("clear", true);
                        //notify item cache of a complete delete here
                        Notifications.defaultNot().notify("collection:items", collId, null);
                        //hide progress view
                        MainActivity.main().showProgress(false, "");
                        //fire new request to get size
                        if(bRecalcSize)
                            PdfDocManager.defaultManager().sizeOfDownloadedPdfsFor("*");

                        //notify tag changes
                        if(tagsChanged.get()) {
                            Notifications.defaultNot().notify("tags:update", collId, null);
                        }
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Same as deleteDownloadedPdfsFor for every collection, without locking each item. Views are
     * refreshed with "*" and a "clear" flag, and the menu is reloaded if tags changed.
     */
    public void deleteAllDownloadedPdfs(final boolean bRecalcSize) {
        final boolean[] bRunning = {true};
        MainActivity activity = MainActivity.main();
        MainActivity.main().showProgressWithCancel(true, activity.getString(R.string.document_removing_files), new MainActivity.ProgressEnd() {
            @Override
            public void onEnd(boolean bCanceled) {
                bRunning[0] = false;
            }
        });
        //remove files in background
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                //construct description
                Vector<Object> condition = new Vector<Object>() {{
                    add(new Vector<Object>() {{
                        // The only condition is the status bit, so items from every collection are
                        // included.
                        add("status"); add("&"); add(1);
                    }});
                }};
                //track tag changes
                AtomicBoolean tagsChanged = new AtomicBoolean(false); tagsChanged.set(false);
                //collect all docs to delete
                Vector<String> array = SQLDB.items().idsVal(condition);
                //delete one by one
                String baseMessage = String.format(Locale.ENGLISH, MainActivity.main().getString(R.string.document_removing_files)) + " ( ";
                float total = array.size();
                float n = 0;
                int progressn=0;
                for(String objectId : array)
                {
                    PdfDocPtr ptr = defaultManager().itemWithId(objectId, 0);
                    if (ptr.doc == null) continue;
                    n++;
                    int newn = (int)(100*n/total);
                    if(newn != progressn) {
                        //update view
                        String per = String.format(Locale.ENGLISH, "%s%d%% )", baseMessage, newn);
                        MainActivity.main().updateProgressView(per);
                        //update progress n
                        progressn = newn;
                    }
                    //check if we were asked to cancel operation
                    if(bRunning[0] == false) break;
                    //stop download
                    ptr.doc.stopDownload();
                    //clear downloaded data
                    ptr.doc.clearDownloadedData(false, false, tagsChanged);
                }
                MainActivity.main().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //reload menu on tag changes
                        if(tagsChanged.get()) {
                            // Tag changes here reload the menu rather than one collection's tags.
                            Notifications.defaultNot().notify("menu:reload", "*", null);
                        }
                        //notify item cache of a complete delete here
                        Notifications.defaultNot().notify("collection:items", "*", new HashMap<String,Object>() {{
                            put("clear", true);
                        }});
                        //hide progress view
                        MainActivity.main().showProgress(false, "");
                        //fire new request to get size
                        if(bRecalcSize)
                            PdfDocManager.defaultManager().sizeOfDownloadedPdfsFor("*");
                    }
                });
            }
        });

        t.start();
    }

    /**
     * Marks the item named by the view's group id invalid; views with no group id are ignored.
     */
    public void invalidObjectStateForViewId(String viewId) {
        String objectId = ViewTypeImpl.getGroupId(viewId);
        if(objectId == null || objectId.length() <= 0) return;
        invalidObjectStateForItemId(objectId);
    }

    /**
     * The mark stays until validObjectStateForItemId removes it.
     */
    public void invalidObjectStateForItemId(String objectId) {
        synchronized(itemObjectStates) {
            //set invalid
            itemObjectStates.put(objectId, "invalid");
        }
    }

    /**
     * Clears the invalid mark for the item named by the view's group id.
     */
    public void validObjectStateForViewId(String viewId) {
        String objectId = ViewTypeImpl.getGroupId(viewId);
        if(objectId == null || objectId.length() <= 0) return;
        validObjectStateForItemId(objectId);
    }

    /**
     * Removing the entry makes the item valid again, since a missing entry counts as valid.
     */
    public void validObjectStateForItemId(final String objectId) {
       synchronized(itemObjectStates) {
           itemObjectStates.remove(objectId);
       }
    }

    /**
     * A view with no group id counts as valid.
     */
    public boolean isObjectValidFromViewId(String viewId) {
        String objectId = ViewTypeImpl.getGroupId(viewId);
        if(objectId == null || objectId.length() <= 0) return true;
        return isObjectValidFromItemId(objectId);
    }

    /**
     * Only the exact value "invalid" makes an item invalid; a missing or empty entry is valid.
     */
    public boolean isObjectValidFromItemId(final String objectId) {
        synchronized(itemObjectStates) {
            String aState = itemObjectStates.get(objectId);
            if(aState == null || aState.length() == 0) return true;
            if(aState.equals("invalid"))
                return false;
        }

        return true;
    }

    /**
     * Flushes the metrics session of every cached item while holding the cache lock, so entries
     * cannot be added or removed during the walk.
     */
    public void flush() {
        synchronized (itemsCacheObjectIds) {
            for (String objectId : itemsCacheObjectIds.keySet()) {
                PdfDocRef ref = itemsCacheObjectIds.get(objectId);
                if (ref != null && ref.doc != null) {
                    ref.doc.flushMetricsSession();
                }
            }
        }
    }

    /**
     * The single-thread executor that copyFile and copyReference queue their work on; other
     * callers sharing it wait behind those imports.
     */
    public ExecutorService reloadQueue() {
        return _viewReloadService;
    }
}
