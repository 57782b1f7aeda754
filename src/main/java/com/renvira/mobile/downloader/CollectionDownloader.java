package com.renvira.mobile.downloader;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.document.ItemFiles;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.document.SyncedObject;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.popups.CollectionDownloaderView;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sync.SyncTask;
import com.renvira.mobile.sync.SyncTasks;
import com.renvira.mobile.views.MenuView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CollectionDownloader {
    static CollectionDownloader _instance;
    private final Object _collectionsLocker = new Object();
    private RCJSONArray _collections = new RCJSONArray();
    private RCJSONObject _collsStat = new RCJSONObject();
    private String _activeFile;
    private PdfDocManager.PdfDocPtr _activeDoc;
    private String _activeCollName;
    private String _activeFileName;
    private boolean _calculatingSize = false;
    private String _notUpdated;
    private boolean _destroyed = false;
    private boolean _restartCalc = false;
    private float _remainingKB = -1;
    private boolean _downloadActive = false;
    private boolean _stateLoaded = false;

    private CollectionDownloader() {
        _notUpdated = Notifications.defaultNot().addFor("item:downloadend", new String[]{"*"}, _notListener);
    }

    /**
     * Lazy singleton without synchronization. restoreState is attempted on every call but loads
     * only once, and only after a valid login; until then each call tries again.
     */
    public static CollectionDownloader defaultDownloader() {
        if (_instance == null) {
            _instance = new CollectionDownloader();
        }
        _instance.restoreState();
        return _instance;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Notifications.defaultNot().removeId(_notUpdated);
    }

    public boolean active() {
        return (_activeFile != null);
    }

    /**
     * -1 marks the total as unknown; the first such call starts a background count and "
     * (calculating) " is shown until it finishes.
     */
    public String sizeStringForCollections() {
        if (_remainingKB <= -1)
            fireCalcSize();
        return stringWithSize(_remainingKB);
    }

    /**
     * Sizes are in KB with 1024 steps: 500 gives "500.0 KB", 1536 gives "1.50 MB", 2097152 gives
     * "2.00 GB". Negative means not yet known.
     */
    public static String stringWithSize(float _kb) {
        if (_kb < 0)
            return (" (calculating) ");
        if (_kb < 1024)
            return String.format(Locale.ENGLISH, "%.1f KB", _kb);
        if (_kb < 1024 * 1024)
            return String.format(Locale.ENGLISH, "%.2f MB", _kb / 1024);
        return String.format(Locale.ENGLISH, "%.2f GB", _kb / 1024 / 1024);
    }

    /**
     * Shown on the UI thread after a 10 ms delay; skipped if the activity was destroyed meanwhile.
     * Always returns true.
     */
    public boolean toggleInfo(final String viewId) {
        MainActivity.main().runOnUiThread(new Runnable() {
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (MainActivity.main().isDestroyed())
                            return;
                        new CollectionDownloaderView().show(viewId);
                    }
                }, 10);
            }
        });
        return true;
    }

    /**
     * Linear scan of the queue; callers hold _collectionsLocker.
     */
    protected int collectionIndex(String _id) {
        for (int ai = 0; ai < _collections.length(); ++ai) {
            String itId = _collections.stringAt(ai);
            if (itId.equals(_id))
                return (ai);
        }
        return (-1);
    }

    /**
     * Returns false for an empty id, a web-only collection, one already queued, one that does not
     * resolve, or when alive turns false. "*" queues every collection not yet queued. A new entry
     * starts with count 0 and sizekb 0 until the next count fills them in.
     */
    public boolean queueCollection(final String _id, AtomicBoolean alive) {
        if (_id == null || _id.length() == 0)
            return (false);
        if (CollectionObject.webOnly(_id))
            return (false);
        if (alive != null && !alive.get())
            return false;
        synchronized (_collectionsLocker) {
            if (_id.equals("*")) {
                Vector<String> ids = CollectionObject.getAllIdsByNameCached(true, false, false, -2);
                if (alive != null && !alive.get())
                    return false;

                for (String itId : ids) {
                    if (collectionIndex(itId) == -1) {
                        if (CollectionObject.webOnly(_id))
                            continue;
                        // The recursive call takes _collectionsLocker again; Java monitors are
                        // reentrant, so this does not deadlock.
                        queueCollection(itId, alive);
                    }
                    if (alive != null && !alive.get())
                        return false;
                }
                doRestartCalc();
                notifyForStatus();
                updateTaskState();
                return (true);
            } else if (collectionIndex(_id) == -1) {
                CollectionObject coll = CollectionObject.collectionForId(_id, 0);
                if (coll != null && coll.objectId != null) {
                    if (alive != null && !alive.get())
                        return false;

                    RCJSONObject stat = new RCJSONObject();
                    // The user's own library id is listed under the localized provider name
                    // instead of its stored name.
                    if (coll.objectId.equals(Settings.Companion.getUserId())) {
                        stat.setObjectForKey(MainActivity.main().getString(R.string.provider_localib), "name");
                    } else {
                        stat.setObjectForKey(coll.getObjectValue("name"), "name");
                    }
                    stat.setObjectForKey(coll.objectId, "id");
                    stat.setObjectForKey(0, "count");
                    stat.setObjectForKey(0.0, "sizekb");
                    _collsStat.setObjectForKey(stat, coll.objectId);

                    _collections.put(coll.objectId);
                    doRestartCalc();
                    notifyForStatus();
                    updateTaskState();
                    return (true);
                }
                return (false);
            }
        }
        return (false);
    }

    /**
     * pause runs first so the active document stops before the queue is emptied.
     */
    public void clearAll() {
        pause();
        _collections.removeAllObjects();
        _activeFile = null;
        resetActiveFile();
        _remainingKB = -1;
        _downloadActive = false;
    }

    /**
     * "*" empties everything. Otherwise, if the active item belongs to the removed collection,
     * judged by its id containing the collection id, the download is paused and restarted on the
     * new head; an empty queue clears all. startDownload passes recalc false when a collection
     * simply ran out of items.
     */
    public boolean removeCollection(String _id, boolean recalc) {
        if (_id == null || _id.length() == 0)
            return (false);
        boolean ret = false;
        if (_id.equals("*")) {
            synchronized (_collectionsLocker) {
                clearAll();
            }
            ret = true;
            doRestartCalc();
            notifyForStatus();
            clearProgressFor(null);
        } else {
            int cnt;
            synchronized (_collectionsLocker) {
                int index = collectionIndex(_id);
                if (index != -1) {
                    _collections.remove(index);
                    _collsStat.remove(_id);
                }
                cnt = _collections.length();
            }

            boolean restart = (_activeFile != null) && _activeFile.contains(_id);
            if (restart)
                pause();
            ret = true;
            if (recalc) {
                doRestartCalc();
            }
            if (restart && cnt > 0)
                startDownload();
            else
                if (cnt == 0)
                    clearAll();

            notifyForStatus();
            clearProgressFor(_id);
        }
        updateTaskState();
        return ret;
    }

    /**
     * Swaps with the previous entry; the head or an unknown id returns false. startDownload always
     * takes the head, so an active download in the moved collection is paused and restarted.
     */
    public boolean moveCollectionUp(String _id) {
        if (_id == null || _id.length() == 0)
            return (false);
        boolean ret = false;
        synchronized (_collectionsLocker) {
            int index = collectionIndex(_id);
            if (index == -1 || index == 0)
                return (false);

            String id1 = _collections.stringAt(index);
            String id2 = _collections.stringAt(index - 1);
            _collections.put(index, id2);
            _collections.put(index - 1, id1);
        }
        boolean restart = (_activeFile != null) && (_activeFile.contains(_id));
        if (restart)
            pause();
        ret = true;

        if (restart)
            startDownload();
        notifyForStatus();
        clearProgressFor(_id);
        updateTaskState();
        return ret;
    }

    /**
     * Swaps with the next entry; the last entry or an unknown id returns false.
     */
    public boolean moveCollectionDown(String _id) {
        if (_id == null || _id.length() == 0)
            return (false);
        boolean ret = false;
        synchronized (_collectionsLocker) {
            int index = collectionIndex(_id);
            if (index == -1 || index >= _collections.length() - 1)
                return false;
            String id1 = _collections.stringAt(index);
            String id2 = _collections.stringAt(index + 1);
            _collections.put(index, id2);
            _collections.put(index + 1, id1);
        }

        boolean restart = (_activeFile != null) && (_activeFile.contains(_id));
        if (restart)
            pause();
        ret = true;
        if (restart)
            startDownload();
        notifyForStatus();
        clearProgressFor(_id);
        updateTaskState();
        return ret;
    }

    protected float calculateRemaining() {
        Vector<String> ids;
        synchronized (_collectionsLocker) {
            if (_collections == null || _collections.length() == 0)
                return 0;
            ids = _collections.toVector();
        }
        Vector<String> dels = new Vector<String>();
        // a restart request reloads the queued collections and starts counting again
        restart:
        for (; ; ) {
            float sizeKb = 0.0f;
            for (String cid : ids) {
                if (_restartCalc) {
                    synchronized (_collectionsLocker) {
                        if (_collections == null || _collections.length() == 0)
                            return 0;
                        ids = _collections.toVector();
                        dels = new Vector<String>();
                    }
                    _restartCalc = false;
                    continue restart;
                }
                CollectionObject coll = CollectionObject.collectionForId(cid, 0);
                // A collection that no longer resolves is dropped from the queue.
                if (coll == null) {
                    dels.add(cid);
                    continue;
                }
                if (_destroyed)
                    return 0;
                Pair<Integer, Float> items = calculateRemainingFor(cid);
                // calculateRemainingFor returns (0, 0) when a restart was requested, so the flag
                // must be checked before a zero count is read as "nothing left", or a non-empty
                // collection would be dropped. The flag is not cleared here; the first id of the
                // next pass sees it, reloads the ids and clears it.
                if (_restartCalc)
                    continue restart;
                if (_destroyed)
                    return 0;
                // A collection with nothing left to fetch is dropped from the queue and its
                // progress row is zeroed.
                if (items.first <= 0) {
                    dels.add(cid);
                    notifyCollection(null, cid);
                } else {
                    sizeKb += items.second;
                    RCJSONObject rec = new RCJSONObject();
                    if (cid.equals(Settings.Companion.getUserId()))
                        rec.setObjectForKey(MainActivity.main().getString(R.string.provider_localib), "name");
                    else
                        rec.setObjectAtPath(coll.getObjectValue("name"), "name");
                    rec.setObjectForKey(items.first, "count");
                    rec.setObjectForKey((double) items.second, "sizekb");

                    _collsStat.setObjectForKey(rec, cid);
                    notifyCollection(rec, cid);
                }
            }
            // Removals are applied together under the lock; if the queue ends up empty the whole
            // downloader state is cleared.
            synchronized (_collectionsLocker) {
                for (String it : dels) {
                    _collsStat.removeObjectForKey(it);
                    _collections.removeObject(it);
                }
                if (_collections.length() == 0)
                    clearAll();
                return sizeKb;
            }
        }
    }

    /**
     * Picks the single next item of a collection: in that collection, deleted = 0, the tagUnread
     * bit set, the tagLocal bit clear and the statDeleted status bit clear, newest last_read
     * first, then newest created. The filter and order must match calculateRemainingFor, or the
     * size estimate covers different items than the ones downloaded.
     */
    protected String getNextItemFor(final String collId) {
        int tagUnread = 128;
        int tagLocal = 131072;
        int statDeleted = 1;

        Vector<Object> excludeItem = new Vector<Object>() {{
            add("collection_id");
            add("=");
            add(collId);
        }};
        Vector<Object> excludeDeleted = new Vector<Object>() {{
            add("deleted");
            add("=");
            add(0);
        }};
        final String mustTagsExists = String.format(Locale.ENGLISH, "(tag & %d) > 0", tagUnread);
        final String mustTagsNotExists = String.format(Locale.ENGLISH, "(tag & %d) == 0", tagLocal);
        final String mustStatusNotExists = String.format(Locale.ENGLISH, "(status & %d) == 0", statDeleted);

        Vector<Object> where = new Vector<Object>() {{
            add(excludeItem);
            add("AND");
            add(excludeDeleted);
            add("AND");
            add(new Vector<Object>() {{
                add(mustTagsExists);
            }});
            add("AND");
            add(new Vector<Object>() {{
                add(mustTagsNotExists);
            }});
            add("AND");
            add(new Vector<Object>() {{
                add(mustStatusNotExists);
            }});
        }};

        String fldLastRead = SQLDB.items().map("last_read");
        final String sortDesc1 = String.format(Locale.ENGLISH, "%s DESC", fldLastRead);
        String fldCreated = SQLDB.items().map("created");
        final String sortDesc2 = String.format(Locale.ENGLISH, "%s DESC", fldCreated);

        Vector<Object> order = new Vector<Object>() {{
            add(sortDesc1);
            add(sortDesc2);
        }};

        Vector<Object> ids = SQLDB.items().request(where, 1, null, order);
        if (ids.size() > 0) {
            return (String) ids.get(0);
        }

        return null;
    }

    /**
     * Returns (count, total KB) over the same items getNextItemFor walks; items whose download
     * size is not positive are not counted. Returns (0, 0) at once if destroyed or a restart is
     * requested, so callers must check those flags before trusting the result.
     */
    protected Pair<Integer, Float> calculateRemainingFor(final String collId) {
        int tagUnread = 128;
        int tagLocal = 131072;
        int statDeleted = 1;

        Vector<Object> excludeItem = new Vector<Object>() {{
            add("collection_id");
            add("=");
            add(collId);
        }};

        Vector<Object> excludeDeleted = new Vector<Object>() {{
            add("deleted");
            add("=");
            add(0);
        }};

        final String mustTagsExists = String.format(Locale.ENGLISH, "(tag & %d) > 0", tagUnread);
        final String mustTagsNotExists = String.format(Locale.ENGLISH, "(tag & %d) == 0", tagLocal);
        final String mustStatusNotExists = String.format(Locale.ENGLISH, "(status & %d) == 0", statDeleted);

        Vector<Object> where = new Vector<Object>() {{
            add(excludeItem);
            add("AND");
            add(excludeDeleted);
            add("AND");
            add(new Vector<Object>() {{
                add(mustTagsExists);
            }});
            add("AND");
            add(new Vector<Object>() {{
                add(mustTagsNotExists);
            }});
            add("AND");
            add(new Vector<Object>() {{
                add(mustStatusNotExists);
            }});
        }};

        String fldLastRead = SQLDB.items().map("last_read");
        final String sortDesc1 = String.format(Locale.ENGLISH, "%s DESC", fldLastRead);
        String fldCreated = SQLDB.items().map("created");
        final String sortDesc2 = String.format(Locale.ENGLISH, "%s DESC", fldCreated);

        Vector<Object> order = new Vector<Object>() {{
            add(sortDesc1);
            add(sortDesc2);
        }};

        float sizeKb = 0.0f;
        int cnt = 0;
        for (String it : SQLDB.items().idsValOrdered(where, order)) {
            if (_destroyed || _restartCalc)
                return new Pair<Integer, Float>(0, 0.0f);
            float sz = ItemFiles.downloadSizeForKb(it);
            if (sz > 0) {
                sizeKb += sz;
                cnt++;
            }
        }
        return new Pair<Integer, Float>(cnt, sizeKb);
    }

    public void stopDownload() {
        if (_activeFile == null)
            return;
        synchronized (_collectionsLocker) {
            PdfDocManager.PdfDocPtr ptr = PdfDocManager.defaultManager().itemWithId(_activeFile, 0);
            if (ptr.doc != null)
                ptr.doc.stopDownload();
        }
        clearAll();
        notifyForStatus();
    }

    /**
     * Releases the cache lock taken in startDownload; every lockCachedItem must be matched here.
     */
    private void resetActiveFile() {
        _activeFile = null;
        if (_activeDoc != null) {
            PdfDocManager.defaultManager().unlockCachedItem(_activeDoc.doc.objectId);
            _activeDoc = null;
        }
    }

    private boolean isDownloading() {
        return _downloadActive;
    }

    /**
     * Always serves the head collection of the queue. Stops entirely if the queue is empty or the
     * download storage check fails.
     */
    private void startDownload() {
        synchronized (_collectionsLocker) {
            if (_collections.length() == 0) {
                stop();
                return;
            }
        }
        if (!MainActivity.main().validateDownloadStorage(true)) {
            stop();
            return;
        }
        if (_activeFile != null) {
            // While the current document reports status 2 or 6 it is left running and nothing new
            // is started.
            if (_activeDoc != null && _activeDoc.doc != null && (_activeDoc.doc.docStatus() == PdfDocObject.PdfStatusDownloading || _activeDoc.doc.docStatus() == PdfDocObject.PdfStatusPreparing))
                return;
        }
        resetActiveFile();
        String cid = _collections.stringAt(0);
        String next = getNextItemFor(cid);
        // A head collection with no next item is removed without a recount.
        if (next == null) {
            removeCollection(cid, false);
            if (_collections.length() > 0)
                startDownload();
            return;
        }
        PdfDocManager.PdfDocPtr pdfDocPtr = PdfDocManager.defaultManager().itemWithId(next, 0);
        _downloadActive = true;
        // Document not available yet: retried after 1 s on the UI thread, only while
        // _downloadActive is still set, so a pause in between cancels the retry.
        if (pdfDocPtr.doc == null) {
            MainActivity.main().runOnUiThread(new Runnable() {
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (_downloadActive)
                                startDownload();
                        }
                    }, 1000);
                }
            });
            return;
        }
        // Status 1 is retried the same way.
        if (pdfDocPtr.doc.docStatus() == PdfDocObject.PdfStatusReady) {
            MainActivity.main().runOnUiThread(new Runnable() {
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (_downloadActive)
                                startDownload();
                        }
                    }, 1000);
                }
            });
            return;
        }
        // The active id, the flag and the cache lock are set together; resetActiveFile undoes the
        // lock.
        _activeFile = next;
        _downloadActive = true;
        String viewId = ViewTypeImpl.collViewId("", pdfDocPtr.doc.collectionId, ViewTypeImpl.ViewType_Collection);
        pdfDocPtr.doc.startDownload(viewId, false);
        _activeDoc = pdfDocPtr;
        PdfDocManager.defaultManager().lockCachedItem(next);
        _activeFileName = pdfDocPtr.doc.getDisplayTitle();
        RCJSONObject stat = _collsStat.getJSONObject(pdfDocPtr.doc.collectionId);
        if (stat != null)
            _activeCollName = stat.getString("name");
        else
            _activeCollName = "";

        notifyForStatus();
    }

    //Cached status for collections
    protected void removeItem(String id, float sizeKb) {
        if (id == null || id.length() == 0)
            return;
        String collId = SyncedObject.collId(id);
        if (collId == null || collId.length() == 0)
            return;

        RCJSONObject stat = _collsStat.getJSONObject(collId);
        if (stat == null)
            return;
        Double sizeLeft = stat.getObjectDouble("sizekb");
        if (sizeLeft != null)
            sizeLeft -= sizeKb;
        else
            sizeLeft = 0.0;
        int count = stat.getObjectInt("count");
        --count;
        if (count <= 0) {
            _collsStat.removeObjectForKey(collId);
            notifyCollection(null, collId);
            return;
        }
        stat.setObjectForKey(count, "count");
        stat.setObjectForKey(sizeLeft.doubleValue(), "sizekb");
        notifyCollection(stat, collId);
    }

    /**
     * Status precedence is downloading, then busy, then none, then paused. Besides building the
     * info it updates the menu notification and may call stop when space runs short; it can also
     * start a background size count.
     */
    public RCJSONObject infoStatus(boolean recalc) {
        if (recalc)
            doRestartCalc();

        RCJSONObject ret = new RCJSONObject();
        ret.setObjectForKey(String.format(Locale.ENGLISH, "Free Space %s", stringWithSize(Helpers.freeDiskspaceKB())), "free");
        if (_activeFile != null)
            ret.setObjectForKey("downloading", "status");
        else if (_calculatingSize)
            ret.setObjectForKey("busy", "status");
        else if (_collections == null || _collections.length() <= 0) {
            ret.setObjectForKey("none", "status");
            ret.setObjectForKey("", "message");
            ret.setObjectForKey("", "title");
            RCJSONObject obj = new RCJSONObject();
            obj.putObject("type", MenuView.MENU_NOTIF_COLLDOWN);
            MenuView menu = MainActivity.main().menu();
            if (menu != null)
                menu.removeNotification(obj);
            return ret;
        } else
            ret.setObjectForKey("paused", "status");
        String title;
        if (active())
            title = String.format(Locale.ENGLISH, "Downloading: %s", sizeStringForCollections());
        else
            title = String.format(Locale.ENGLISH, "To download: %s", sizeStringForCollections());
        ret.setObjectForKey(title, "title");

        // Only checked while something is queued; stops the downloader when the remaining size
        // does not fit.
        if (_collections.length() > 0 && !checkFreeSpace(false, _remainingKB)) {
            ret.setObjectForKey("Not enough free space to download all articles!", "message");
            ret.setObjectForKey("idle", "status");
            stop();
        } else {
            String message = new String();
            // A message is built only while an item is being downloaded.
            if (_activeFile != null) {
                if (_activeFileName != null)
                    message += String.format(Locale.ENGLISH, "Downloading: %s ", _activeFileName);
                if (_activeCollName != null)
                    message += String.format(Locale.ENGLISH, " from %s ", _activeCollName);
            }
            ret.setObjectForKey(message, "message");
        }

        RCJSONArray colls = new RCJSONArray();
        synchronized (_collectionsLocker) {
            for (int ai = 0; ai < _collections.length(); ++ai) {
                String itId = _collections.stringAt(ai);
                RCJSONObject rec = new RCJSONObject();
                rec.setObjectForKey(itId, "id");
                if (itId.equals(Settings.Companion.getUserId()))
                    rec.setObjectForKey(MainActivity.main().getString(R.string.provider_localib), "name");
                else {
                    CollectionObject coll = CollectionObject.collectionForId(itId, 0);
                    // Collections that no longer resolve are left out of the list but stay queued.
                    if (coll == null)
                        continue;
                    rec.setObjectAtPath(coll.getObjectValue("name"), "name");
                }
                RCJSONObject stat = _collsStat.getJSONObject(itId);
                if (stat != null)
                    rec.addEntriesFromDictionary(stat);
                colls.put(rec);
            }
        }
        ret.setObjectForKey(colls, "collections");

        // No rows removes the menu notification; otherwise one is appended under the same type
        // value used for removal.
        if (colls.length() == 0) {
            RCJSONObject obj = new RCJSONObject();
            obj.putObject("type", MenuView.MENU_NOTIF_COLLDOWN);
            MenuView menu = MainActivity.main().menu();
            if (menu != null)
                menu.removeNotification(obj);
        } else {
            RCJSONObject obj = new RCJSONObject();
            obj.putObject("title", title);
            obj.putObject("action", "colldown");
            obj.putObject("type", MenuView.MENU_NOTIF_COLLDOWN);
            obj.putObject("overwrite", 1);
            obj.putObject("persistent", 0);

            MenuView menu = MainActivity.main().menu();
            if (menu != null)
                menu.appendNotification(obj);
        }
        return ret;
    }

    /**
     * Setting _destroyed first makes running counts and pending status posts give up. Also
     * unregisters the download-end listener.
     */
    public boolean destroy() {
        _destroyed = true;
        if (_activeFile != null) {
            PdfDocManager.PdfDocPtr ptr = PdfDocManager.defaultManager().itemWithId(_activeFile, 0);
            if (ptr.doc != null)
                ptr.doc.stopDownload();
            _activeFile = null;
        }
        _activeCollName = null;
        _activeFileName = null;
        Notifications.defaultNot().removeId(_notUpdated);
        _notUpdated = null;
        return true;
    }

    /**
     * The task state is recorded as stopped at once; the rest runs on the UI thread. Always
     * returns true.
     */
    public boolean stop() {
        SyncTask.collectionDownload(new RCJSONObject(), "stop");
        MainActivity.main().runOnUiThread(new Runnable() {
            public void run() {
                if (_activeFile != null) {
                    PdfDocManager.PdfDocPtr ptr = PdfDocManager.defaultManager().itemWithId(_activeFile, 0);
                    if (ptr.doc != null)
                        ptr.doc.stopDownload();
                    resetActiveFile();
                }
                _activeCollName = null;
                _activeFileName = null;
                clearAll();
                notifyForStatus();
                _downloadActive = false;
            }
        });
        return true;
    }

    /**
     * An unknown size (negative) passes. Otherwise a 30 MB margin is required: 100 MB to fetch
     * needs more than 133120 KB free.
     */
    protected boolean checkFreeSpace(boolean dontstop, float sizeKb) {
        if (sizeKb < 0)
            return true;
        return (Helpers.freeDiskspaceKB() > sizeKb + 30 * 1024); //30 Mb
    }

    /**
     * Records "paused" and stops the active document on a new thread, so the calling thread is not
     * blocked.
     */
    public boolean setPaused() {
        if (_activeFile == null)
            return true;
        final String activeFile = _activeFile;
        new Thread(new Runnable() {
            public void run() {
                SyncTask.collectionDownload(downloadState(), "paused");
                _downloadActive = false;
                if (activeFile == null)
                    return;

                PdfDocManager.PdfDocPtr ptr = PdfDocManager.defaultManager().itemWithId(activeFile, 0);
                if (ptr.doc != null)
                    ptr.doc.stopDownload();
                resetActiveFile();
                _activeCollName = null;
                _activeFileName = null;
                notifyForStatus();
                clearProgressFor(null);
            }
        }).start();
        return (true);
    }

    /**
     * From the main thread the work moves to a background thread and is recorded as "paused"; from
     * any other thread it runs inline and is recorded as "wait".
     */
    public boolean pause() {
        if (Looper.getMainLooper().isCurrentThread())
            return (setPaused());
        return (pauseFn());
    }

    public boolean pauseFn() {
        SyncTask.collectionDownload(downloadState(), "wait");
        _downloadActive = false;
        if (_activeFile == null)
            return (true);
        if (_activeFile != null) {
            PdfDocManager.PdfDocPtr ptr = PdfDocManager.defaultManager().itemWithId(_activeFile, 0);
            if (ptr.doc != null)
                ptr.doc.stopDownload();
        }
        resetActiveFile();
        _activeCollName = null;
        _activeFileName = null;
        notifyForStatus();
        clearProgressFor(null);
        return (true);
    }

    /**
     * A null, empty or "*" id zeroes progress for every queued collection; otherwise only for that
     * one. Always runs on the UI thread.
     */
    public void clearProgressFor(final String _id) {
        if (_id == null || _id.length() == 0 || _id.equals("*")) {
            MainActivity.main().runOnUiThread(new Runnable() {
                public void run() {
                    synchronized (_collectionsLocker) {
                        //notify zero
                        for (int ci = 0; ci < _collections.length(); ++ci) {
                            String cid = _collections.stringAt(ci);
                            notifyCollection(null, cid);
                        }
                    }
                }
            });
        } else {
            MainActivity.main().runOnUiThread(new Runnable() {
                public void run() {
                    notifyCollection(null, _id);
                }
            });
        }
    }

    /**
     * Returns false if a download is already active. The "start" state is recorded before the
     * first item is picked on the UI thread.
     */
    public boolean resume() {
        if (_downloadActive)
            return false;
        SyncTask.collectionDownload(downloadState(), "start");

        MainActivity.main().runOnUiThread(new Runnable() {
            public void run() {
                startDownload();
            }
        });
        return (true);
    }

    /**
     * "none" maps to a stop with empty state; otherwise "start" or "wait" by whether an item is
     * active, followed by a sync ping.
     */
    protected void updateTaskState() {
        RCJSONObject status = infoStatus(false);
        if (status == null)
            return;
        if (status.stringForKey("status").equals("none"))
            SyncTask.collectionDownload(new RCJSONObject(), "stop");
        else
            SyncTask.collectionDownload(downloadState(), _activeFile != null ? "start" : "wait");
        SyncTasks.ping();
    }

    /**
     * Posted to the UI thread with a 10 ms delay; _destroyed is checked again because destroy can
     * run before the post fires.
     */
    protected void notifyForStatus() {
        if (_destroyed)
            return;
        MainActivity.main().runOnUiThread(new Runnable() {
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (_destroyed)
                            return;
                        final RCJSONObject info = infoStatus(false);
                        if (info == null)
                            return;
                        Notifications.defaultNot().notify("downloader:status", "*", new HashMap<String, Object>() {{
                            put("info", info);
                        }});
                    }
                }, 10);
            }
        });
    }

    /**
     * A running count starts over on seeing the flag; -1 makes the next size request start a new
     * count.
     */
    protected void doRestartCalc() {
        _restartCalc = true;
        _remainingKB = -1;
    }

    /**
     * Only one count runs at a time, and none while a known total is cached.
     */
    protected void fireCalcSize() {
        if (_calculatingSize || _remainingKB >= 0)
            return;
        _calculatingSize = true;
        new Thread(new Runnable() {
            public void run() {
                _remainingKB = calculateRemaining();
                _calculatingSize = false;
                notifyForStatus();
            }
        }).start();
    }

    public boolean collectionQueued(String id) {
        if (id == null || id.length() == 0)
            return false;
        synchronized (_collectionsLocker) {
            return (collectionIndex(id) != -1);
        }
    }

    protected RCJSONObject downloadState() {
        RCJSONObject obj = new RCJSONObject();
        obj.setObjectForKey(_collections, "collections");
        obj.setObjectForKey(_collsStat, "collsStat");
        return obj;
    }

    /**
     * Loads the queue and the cached rows from the "colldown" job row in the tasks table once per
     * instance. The queue is appended to, while the rows replace the current ones.
     */
    protected void restoreState() {
        if (!Settings.Companion.validateLogin() || _stateLoaded)
            return;
        synchronized (_collectionsLocker) {
            Vector<Object> where = new Vector<Object>() {{
                add(new Vector<Object>() {{
                    add("type");
                    add("=");
                    add("job");
                }});
                add("AND");
                add(new Vector<Object>() {{
                    add("name");
                    add("=");
                    add("colldown");
                }});
            }};
            RCJSONObject task = SQLDB.tasks().dictVal(where);
            if (task != null) {
                RCJSONObject json = task.jsonObjectFor("json");
                if (json != null) {
                    RCJSONArray colls = json.arrayForKey("collections");
                    if (colls != null)
                        _collections.append(colls);
                    RCJSONObject stats = json.jsonObjectFor("collsStat");
                    if (stats != null)
                        _collsStat = stats;
                }
            }
            _stateLoaded = true;
        }
    }

    public boolean isBusy() {
        return (_calculatingSize || active());
    }

    /**
     * Destroys and drops the instance, so the next defaultDownloader call builds a new one.
     */
    public static void reset() {
        if (_instance != null) {
            _instance.destroy();
            _instance = null;
        }
    }

    /**
     * A null record always sends size 0; a real record is sent only while a download is active.
     */
    protected void notifyCollection(RCJSONObject rec, final String cid) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (rec == null) {
            params.put("size", 0);
        } else {
            if (!_downloadActive)
                return;

            double sizeKb = rec.getObjectDouble("sizekb");
            int count = rec.getObjectInt("count");
            params.put("size", stringWithSize((float) sizeKb));
            params.put("count", String.valueOf(count));
        }

        Notifications.defaultNot().notify("downloaderProgress", cid, params);
    }

    /**
     * Handles item:downloadend. The options may carry "status" and "sizekb"; obj is either one
     * item id or an array of them.
     */
    Notifications.NotificationEntryListener _notListener = new Notifications.NotificationEntryListener() {
        public void notification(Notifications.NotificationEntry entry, String name, Object obj, HashMap<String, Object> options) {
            synchronized (_collectionsLocker) {
                if (name.equals("item:downloadend")) {
                    String status = "";
                    Double size = 0.0;
                    if (options != null) {
                        if (options.containsKey("status"))
                            status = (String) options.get("status");
                        if (options.containsKey("sizekb"))
                            size = (Double) options.get("sizekb");
                    }
                    // The finished size is taken off the total only when the total is known; -1
                    // stays as the marker for unknown.
                    if (size > 0)
                        if (_remainingKB > 0)
                            _remainingKB -= size;
                    boolean restart = false;
                    // "pause" stops the downloader; "error" tries again after 1 s if still active.
                    if (status.equals("pause")) {
                        setPaused();
                        _downloadActive = false;
                    } else if (status.equals("error")) {
                        MainActivity.main().runOnUiThread(new Runnable() {
                            public void run() {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (_downloadActive) {
                                            resetActiveFile();
                                            startDownload();
                                        }
                                    }
                                }, 1000);
                            }
                        });
                    } else if (status.equals("ok")) {
                        if (obj instanceof String) {
                            String id = (String) obj;
                            PdfDocManager.PdfDocPtr ptr = PdfDocManager.defaultManager().itemWithId(id, 0);
                            // Only items whose document reports status 1 are counted off. If the
                            // active item is among them, the next item starts after 1 s; otherwise
                            // only the status is refreshed.
                            if (ptr.doc.docStatus() == PdfDocObject.PdfStatusReady) {
                                removeItem(id, size.floatValue());
                                if (_activeFile != null && _activeFile.equals(id))
                                    restart = true;
                            }
                        } else {
                            for (String id : (String[]) obj) {
                                PdfDocManager.PdfDocPtr ptr = PdfDocManager.defaultManager().itemWithId(id, 0);
                                if (ptr.doc.docStatus() == PdfDocObject.PdfStatusReady) {
                                    removeItem(id, size.floatValue());
                                    if (_activeFile != null && _activeFile.equals(id))
                                        restart = true;
                                }
                            }
                        }
                        if (restart) {
                            MainActivity.main().runOnUiThread(new Runnable() {
                                public void run() {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (_downloadActive) {
                                                resetActiveFile();
                                                startDownload();
                                            }
                                        }
                                    }, 1000);
                                }
                            });
                        } else
                            notifyForStatus();
                    }
                }
            }
        }
    };
}
