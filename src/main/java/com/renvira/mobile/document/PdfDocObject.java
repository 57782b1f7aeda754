/*
 * Models one library item on top of SyncedObject. Its JSON goes through the base object-value
 * store, while download status (_docStatus), a bitmask of flags (_docTag) and a soft-delete marker
 * are kept in fields, written by storeObjects and restored by parseLocalData. Metadata, file
 * records and annotations are loaded lazily into caches that resetDbData and reload drop. A
 * download runs startDownload, then an optional metadata refresh on the manager's reload queue,
 * then continueDownloadProcedure and resumeDownload, which starts one DownloadVerifier per file;
 * the verifier's listener calls continueDownloadProcedure after each finished file until nothing
 * is left, then confirmDownload and post-processing run. Server records enter through
 * handleSyncData, which routes them to a web-only or a collection handler; user edits are saved
 * locally and queued as SyncTask updates.
 */
package com.renvira.mobile.document;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.downloader.DownloadVerifier;
import com.renvira.mobile.itemviews.ItemBaseView;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.listviews.PdfListView;
import com.renvira.mobile.listviews.TagsListView;
import com.renvira.mobile.metrics.MetricsBuffer;
import com.renvira.mobile.metrics.MetricsSession;
import com.renvira.mobile.metrics.RCMixpanel;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.pdfviewer.PDFTools;
import com.renvira.mobile.pdfviewer.PdfReaderView;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sync.RCSyncManager;
import com.renvira.mobile.sync.SyncTask;
import com.renvira.mobile.views.ViewFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class PdfDocObject extends SyncedObject
{
    /**
     * Serves two roles: appendMetadata writes it as the size of the default pdf_files entry it
     * adds, and totalFileSizeKb returns it while _totalFileSizeKb is still 0, so progress has a
     * non-zero total before real sizes are known.
     */
    public static final int PDF_TEMP_DOWNLOAD_SIZE = 10000000;

    /**
     * Flag bits OR-ed into _docTag, which storeObjects persists under "tag". Every constant here
     * is a distinct single bit, so any mix can be held at once; code tests them with & and clears
     * them with &= ~, as resetDocTag does. They are listed out of numeric order, so check the
     * value, not the position, before adding a new one.
     */
    public final static int PdfDocTagNone         = 0x0000;
    public final static int PdfDocTagFavorite     = 0x0001;
    public final static int PdfDocTagPROXY        = 0x0002;
    public final static int PdfDocTagPurchase     = 0x0008;
    public final static int PdfDocTagHasNotes     = 0x0020;
    public final static int PdfDocTagMeta2Downloaded= 0x0010;
    public static final int PdfDocTagHasFiles     = 0x0080;
    public static final int PdfDocTagNotResolved  = 0x0040;
    public static final int PdfDocTagSorted  = 0x0400;
    public static final int PdfDocTagWebHit  = 0x0800;
    public static final int PdfDocTagMainDownloaded  = 0x1000;
    public static final int PdfDocFullTextResolved  = 0x10000;

    public static final int PdfDocTagAnnotsChecked = 0x4000;
    public static final int PdfDocTagAnnotsHasCount = 0x8000;

    public static final int PdfDocTagSyncError      = 0x0200;
    public static final int PdfDocTagSyncPending    = 0x0100;

    public static final int PdfDocTagMainFailed      = 0x020000;
    public static final int PdfDocTagPostprocess      = 0x040000;
    public static final int PdfDocTagWebOnly      = 0x080000;
    public static final int PdfDocTagSyncItemChanged = 0x100000;
    public static final int PdfDocTagSyncNotesChanged = 0x200000;
    public static final int PdfDocTagSyncAnnotChanged = 0x400000;

    /**
     * Values of _docStatus, persisted under "status". Downloading and Preparing are transient:
     * parseLocalData turns them back into None, resetReadyStatus refuses to recompute while either
     * is set, and isDownloading reports both as busy.
     */
    public final static int PdfStatusNone           = 0;
    public final static int PdfStatusReady          = 1;
    public final static int PdfStatusDownloading    = 2;
    public final static int PdfStatusError          = 3;
    public final static int PdfStatusPaused         = 4;
    public final static int PdfStatusPreparing      = 6;

    /**
     * Message kinds for getErrorMessage and getErrorTitle; any value other than Generic or
     * Connection falls through to the server wording.
     */
    public final static int MessageErrorGeneric     = 1;
    public final static int MessageErrorServer      = 2;
    public final static int MessageErrorConnection  = 3;

    public final static int SearchByRelevance       = 0;
    public final static int SearchByAltmetric       = 1;
    public final static int SearchByCitationCount   = 2;
    public final static int SearchByYearPub         = 3;

    public static final int AccessTypeAny = 0;
    public static final int AccessTypeOpen = 1;
    public static final int AccessTypeNonOpen = 2;

    public static final int SortModeNone =-1;
    public static final int SortModeByPubYear =0;
    public static final int SortModeByCreated =1;
    public static final int SortModeByTitle =2;
    public static final int SortModeByFirstAuthor =3;
    public static final int SortModeByJournal =4;
    public static final int SortModeByWeight =5;
    public static final int SortModeByLastAuthor =6;
    public static final int SortModeByDoi= 8;
    public static final int SortModeByRowId= 9;
    public static final int SortModeByColorLabel= 10;
    public static final int SortModeByRecRead= 11;
    public static final int SortModeByRating= 12;
    public static final int SortModeByType= 13;
    public static final int SortModeByFile= 14;
    public static final int SortModeByFlag= 15;
    public static final int SortModeByNotes= 16;
    public static final int SortModeDescending= 20;
    public static final int SortModeAscending= 21;
    public static final int SortModeMax= 22;

    public static final int OnlineTypeStandard = 0;
    public static final int OnlineTypeOrganization = 1;

    /**
     * The non-zero values are distinct powers of two, so several filters can be combined in one
     * int.
     */
    public static final int FilterModeNone = 0;
    public static final int FilterModeHasPDF = 1;
    public static final int FilterModePDFCloud = 2;
    public static final int FilterModeHasNote = 4;
    public static final int FilterModeFavorite = 8;

    /**
     * Values produced by displayStatus from _docStatus and _downloadInProgress.
     */
    public static final int PdfDisplayStatusIdle = 0;
    public static final int PdfDisplayStatusActive = 1;
    public static final int PdfDisplayStatusInProgress = 2;
    public static final int PdfDisplayStatusError = 3;

    public static final int PdfRefererNone = 0;
    public static final int PdfRefererImport = 9;
    public static final int PdfRefererSearch = 10;
    public static final int PdfRefererRecom = 11;

    /**
     * Keys compared when sync diffs are built by diffWith, importData and applyMatchData; the
     * constructor installs this list as syncKeys when no list is set.
     */
    private static final String[] _syncKeys = {"article", "pagination", "volume", "authors", "eissn", "journal", "issn",
            "isbn", "eisbn", "chapter", "abstract", "issue", "year", "title", "ext_ids", "doi", "pmid", "pcmid", "gsid",
            "arxiv", "patent_id", "user_data", "star", "notes", "tags", "custom_metadata", "item_type", "custom_type",
            "rating", "color", "citekey"};

    /**
     * SHA-256 of the first file, set only by verifyHash.
     */
    public String docSha256;
    /**
     * When statusDefinedUri is non-null, resumeDownload uses it and statusDefinedUseProxy for the
     * entry it builds for an item with no file records.
     */
    protected String statusDefinedUri;
    protected boolean statusDefinedUseProxy;

    /**
     * Set by continueDownloadProcedure and cleared by confirmDownload, pauseDownload, stopDownload
     * and clearDownload; displayStatus reports Active while it is set and the status is not yet
     * Downloading.
     */
    private boolean _downloadInProgress = false;

    /**
     * Read by confirmDownload: a value above 0 records the access method as referrer_token in the
     * metrics session.
     */
    private int _verificationStatus = 0;

    /**
     * Set once showMoreData has opened the detail pane; exposed by isAccessed.
     */
    private boolean _accessed = false;

    private int _docStatus;

    /**
     * Soft-delete marker persisted under "deleted"; docDeleted treats any value above 0 as
     * deleted, markForDeletion writes 1.
     */
    protected int _docDeleted = 0;
    /**
     * View the item was opened from; handed to each DownloadVerifier and to the detail pane.
     */
    private String _referentViewId = ViewTypeImpl.ViewType_None;

    public boolean _docDestoryed = false;
    private int _docTag;

    /**
     * Supplement download mode. resumeDownload reloads it from the "suppMode" user setting
     * (default -1) before choosing files, so -2 only holds until the first download.
     */
    private int _fileDownloadMode = -2;

    /**
     * Which file to fetch: -1 means every file in order, a positive id means that file first, and
     * Integer.MAX_VALUE selects the temporary entry that openTempArticle creates. stopDownload and
     * a finished run reset it to -1.
     */
    private int _fileDownloadId = -1;
    protected boolean _objectDestroyed = false;
    /**
     * Size counters in KB. The total and the finished-file sum are rebuilt by resumeDownload on
     * each pass; _downloadedSizeKb adds the running file's progress on top of the finished-file
     * sum.
     */
    protected int _totalFileSizeKb = 0;
    /**
     * URI strategy that remoteUrlFor uses when resumeDownload builds an entry for an item with no
     * file records; searchForArticle sets it.
     */
    private int _currentRemoteUriType = ItemFileObject.DOWNLOAD_URI_NONE;
    public String downloadUriForced;
    protected int _downloadedFileSizeKb = 0;
    protected int _downloadedSizeKb = 0;

    public String _currentDownloadPath;
    /**
     * Size of the last finished file, sent with the "item:downloadend" ok notification.
     */
    protected double _downloadedSizeLastKb = 0;

    /**
     * Marks that indexed fields changed; updateIntoFts refreshes the full-text row only while it
     * is set and then clears it, and wipeItem clears it before teardown.
     */
    protected boolean _itemUpdated = false;
    /**
     * Persisted under "itemtag"; parseSyncData resets it to an empty string.
     */
    protected String itemtag;

    /**
     * At most one active verifier; every path that replaces or drops it calls clear() on the old
     * one first.
     */
    private DownloadVerifier _downloadVerifier;

    /**
     * Web-only items skip every full-text index write. enableWebOnlyMode sets this together with
     * PdfDocTagWebOnly, and parseLocalData derives it back from that bit.
     */
    protected boolean _webOnlyMode = false;
    protected String _pdfRemotePath;


    /**
     * Lazily loaded caches: each getter fills its cache on first use, and resetDbData or reload
     * set them back to null.
     */
    private ItemAnnotations _documentAnnotsdata;
    private ItemFiles _documentFilesdata;
    private RCJSONObject _documentMetadata;
    protected String _docPdfHash;
    private RCJSONObject _documentMetrics;

    protected int version;
    /**
     * Collections this item was moved into; clearDocument notifies each of them so their lists
     * refresh.
     */
    protected Vector<String> itemOrigins;
    /**
     * Annotation text and note text kept for the full-text row, with flags marking unsaved
     * changes. A null pair means not loaded; loadAnnotsData fills them, and flushAnnotsData writes
     * them out and clears the flags.
     */
    protected boolean annotsUpdatedText = false;
    protected String annotsText = null;
    protected String collectionOrigin;
    protected boolean annotsUpdatedNote = false;
    protected String annotsNote = null;
    /**
     * Created on demand by metricsSession and dropped by flushMetricsSession.
     */
    private MetricsSession _metricsSession;
    public long _fileSize;
    /**
     * True when the main article is part of the current run, not a supplement alone; the listener
     * uses it to decide which error alert to show.
     */
    protected boolean _downloadingArticleData = false;

    /**
     * Receives DownloadVerifier callbacks for the current file. downloadEnd either chains to the
     * next file through continueDownloadProcedure or tears the download down and picks an alert
     * from the error data.
     */
    private DownloadVerifier.Listener _verifierListner = new DownloadVerifier.Listener()
    {
        @Override
        public void downloadStart(DownloadVerifier.DownloadData data)
        {
            // Reset first so a failed start does not leave the previous file's size behind; an
            // ERROR status returns before the item is shown as downloading.
            _downloadedSizeLastKb = 0;
            if (data.status == DownloadVerifier.DownloadStatus.DOWNLOAD_STATUS_ERROR)
                return;

            _docStatus = PdfStatusDownloading;
            refreshViews(true, true);
            save();
        }

        @Override
        public void downloadProgress(DownloadVerifier.DownloadData data)
        {
            // Progress counts across files: with 300 KB already finished in earlier files and 120
            // KB of the current one, _downloadedSizeKb becomes 420.
            _downloadedSizeKb = (int) data.downloadedSizeKb + _downloadedFileSizeKb;
            refreshViews(false, true);
        }

        @Override
        public void downloadEnd(DownloadVerifier.DownloadData data)
        {
            // The finished verifier is released here, before continueDownloadProcedure may start
            // the next one.
            _downloadedSizeLastKb = data.fileSizeKb;
            if (_downloadVerifier != null)
            {
                _downloadVerifier.clear();
                _downloadVerifier = null;
            }

            // A finished temporary download (file id Integer.MAX_VALUE) is not imported into the
            // item's files; any other finished file is, and the chain then moves on to the next
            // pending file or finishes.
            if (data.status == DownloadVerifier.DownloadStatus.DOWNLOAD_STATUS_DONE)
            {
                if (data.fileid != Integer.MAX_VALUE)
                    importIfNeeded(data);
                continueDownloadProcedure();
                return;
            }

            // Every end other than DONE stops the download and recomputes status from the files on
            // disk; only ERROR goes on to notify and alert.
            stopDownload();
            resetReadyStatus(true);

            if (data.status != DownloadVerifier.DownloadStatus.DOWNLOAD_STATUS_ERROR)
                return;

            // Error code 403 marks the main file as failed and persists the flag, with no alert.
            if (data.errorCode == 403)
            {
                _docTag |= PdfDocTagMainFailed;
                save();
                Notifications.defaultNot().notify("item:downloadend", objectId, new HashMap<String, Object>() {{ put("status", "error"); }});
                return;
            }

            // Non-positive error codes always notify, and they alert only in two cases while the
            // main article is being fetched: a trusted PDF answered 404, or a 403 arrived for a
            // positive file id.
            if (data.errorCode <= 0)
            {
                Notifications.defaultNot().notify("item:downloadend", objectId, new HashMap<String, Object>() {{ put("status", "error"); }});
                if (_downloadingArticleData && data.pdfTrusted && data.statusCode == 404)
                {
                    Helpers.showAlert(R.string.error_gettingmain_message, R.string.error_gettingdoc_title);
                    return;
                }
                if (data.statusCode == 403 && data.fileid > 0 && _downloadingArticleData)
                {
                    Helpers.showAlert(R.string.error_gettingmain_message, R.string.error_gettingdoc_title);
                    return;
                }
            }
            else
            {
                // Positive error codes other than 403: during a main-article run the alert says
                // supplements failed if the main file is already present, or reports a connection
                // problem otherwise. The notification status here is "stop", not "error".
                if (_downloadingArticleData)
                {
                    if (isMainFileReady())
                        Helpers.showAlert(R.string.error_gettingsup_message, R.string.error_gettingdoc_title);
                    else
                        Helpers.showAlert(R.string.error_gettingdoc_connection, R.string.error_gettingdoc_connection_title);
                }
                Notifications.defaultNot().notify("item:downloadend", objectId, new HashMap<String, Object>() {{ put("status", "stop"); }});
            }
        }
    };

    /**
     * Binds the object to the items table under the "item" type and installs _syncKeys when no key
     * list is set.
     */
    public PdfDocObject()
    {
        super(SQLDB.items(), "item");
        if (syncKeys == null)
            syncKeys = _syncKeys;
    }

    /**
     * Any exception from parseDict is reported and swallowed, so a bad entry can leave the object
     * partly filled.
     */
    public void initWithDict(RCJSONObject dictEntry, int weight, boolean withLocalId, String localId, String containerId)
    {
        try
        {
            parseDict(dictEntry, withLocalId, localId, containerId);
        }
        catch (Exception e)
        {
            MainActivity.sentryError(e);
        }
    }

    /**
     * Writes the four values kept outside the JSON into the object store, under the keys
     * parseLocalData reads back.
     */
    @Override
    public void storeObjects()
    {
        super.storeObjects();
        storeObjectValue(itemtag, "itemtag");
        storeObjectValue(_docDeleted, "deleted");
        storeObjectValue(_docStatus, "status");
        storeObjectValue(_docTag, "tag");
    }

    public boolean docDeleted()
    {
        return (_docDeleted > 0);
    }

    /**
     * Only flags the item as paused and saves; the running verifier is not touched, which is why
     * stopDownload also clears it.
     */
    public void pauseDownload()
    {
        _downloadInProgress = false;
        _docStatus = PdfStatusPaused;
        save();
        refreshViews(false, true);
    }

    /**
     * The id must be set before startDownload, because prepareForDownload reads it and a positive
     * id sends startDownload straight to continueDownloadProcedure without the metadata step.
     */
    public void startDownloadSupplement(int fileId, String viewId)
    {
        _fileDownloadId = fileId;
        startDownload(viewId, true);
    }

    /**
     * Acts only on a live item that is Ready or has its main file. articleRentalExpired may remove
     * expired files; when it reports expiry the user gets the expiry alert instead of the match
     * screen.
     */
    public void matchDocument(String viewId, HashMap moreData)
    {
        if (!_objectDestroyed && (_docStatus == PdfStatusReady || isMainFileReady()))
        {
            if (!articleRentalExpired())
            {
                // The match screen opens on the UI thread with the group id of the originating
                // view.
                MainActivity.main().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        String groupId = ViewTypeImpl.getGroupId(viewId);
                        MainActivity.main().matchArticle(objectId, 0, groupId, false, moreData);
                    }
                });
            }
            else
            {
                save();
                refreshViews(true, true);
                Helpers.showAlert(R.string.expired_message, R.string.expired_title);
            }
        }
    }
    /**
     * Same gate as matchDocument. When refreshMetadataAndReopen returns false it has already
     * scheduled a background refresh that reopens the article itself, so nothing more happens
     * here.
     */
    public void openDocument(String viewId, HashMap moreData)
    {
        if (!_objectDestroyed && (_docStatus == PdfStatusReady || isMainFileReady()))
        {
            if (!articleRentalExpired())
            {
                if (refreshMetadataAndReopen(viewId, false, moreData))
                {
                    MainActivity.main().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            // Status is set to None first so resetReadyStatus is not blocked by a
                            // leftover Preparing and can recompute from disk before the article
                            // opens.
                            _docStatus = PdfStatusNone;
                            resetReadyStatus(true);
                            refreshViews(true, true);
                            MainActivity.main().openArticle(objectId, 0, "", false, moreData);
                        }
                    });
                }
            }
            else
            {
                save();
                refreshViews(true, true);
                Helpers.showAlert(R.string.expired_message, R.string.expired_title);
            }
        }
    }

    /**
     * collection_origin lives in a field, so it is refreshed after every successful load.
     */
    @Override
    public boolean loadWithCondition(HashMap<String, Object> wherePairs, Set<String> keys)
    {
        boolean result = super.loadWithCondition(wherePairs, keys);
        if (result)
        {
            collectionOrigin = getObjectValue("collection_origin");

        }
        return result;
    }
    /**
     * Builds or refreshes the stored JSON from a flat metadata dict. A null containerId means the
     * signed-in user's own collection. With hasPaprentId the item gets a new local id from
     * objectId (a fresh GUID if null) and collectionId, and its cached rowId is dropped.
     */
    public void parseDict(RCJSONObject dictEntry, boolean hasPaprentId, String objectId, String containerId)
    {
        if (containerId == null)
            containerId = Settings.Companion.getUserId();
        collectionId = containerId;

        // collectionOrigin is replaced only when it already had a value.
        if (collectionId != null && collectionOrigin != null)
        {
            collectionOrigin = collectionId;
        }
        if (hasPaprentId)
        {
            if (objectId == null)
                objectId = Settings.Companion.generateNewGUID();
            this.objectId = localId(objectId, collectionId);
            rowId = null;
        }

        // setup info
        this.getObjectData();
        // prepareInfoDict reshapes the flat dict into ext_ids, article and primary_file_hash,
        // which are then laid over the existing JSON.
        RCJSONObject infoDict = prepareInfoDict(dictEntry);

        RCJSONObject data = jsonData();
        data.addEntriesFromDictionary(infoDict);

        // user_data is copied before editing; created and modified are both stamped with the
        // current time, so a re-parse also moves the created date.
        RCJSONObject userData = data.jsonObjectFor("user_data");
        if (userData != null)
            userData = RCJSONObject.create(userData);
        else
            userData = new RCJSONObject();

        userData.setObjectForKey(Helpers.dateNow(), "modified");
        userData.setObjectForKey(Helpers.dateNow(), "created");
        userData.setObjectForKey(Helpers.appSignatureStr(), "createdby");
        userData.setObjectForKey(Helpers.appSignatureStr(), "modifiedby");

        data.setObjectForKey(userData, "user_data");

        storeObjectValue(this.collectionId, "collection_id");

        // The id is written only once, so an existing id survives a re-parse.
        if (getObjectValue("id") == null)
            storeObjectValue(this.objectId, "id");

        // mergeSyncData runs before the save so the change bits, purchase flag, sequence,
        // collection id and deleted value are in place when the row is written.
        mergeSyncData(data, false);

        saveWithJson(data);
    }

    /**
     * Returns the seconds left before file fileIndex expires, or -1 when the item has no such
     * file. With resetStart the file's expires value is first set to now.
     */
    public long rentalTime(int fileIndex, boolean resetStart)
    {
        getDocumentFiles();
        if (_documentFilesdata!=null && _documentFilesdata.getFile(fileIndex)==null)
            return -1;

        ItemFileObject fileObject = _documentFilesdata.getFile(fileIndex);

        if (resetStart)
        {
            fileObject.storeObjectValue(Helpers.dateNow(), "expires");
        }
        long seconds = fileObject.timeToExpireSec();

        return seconds;
    }

    /**
     * Never returns null: a missing database entry is cached as an empty object, so callers can
     * test length() instead.
     */
    public RCJSONObject getDocumentMetadata()
    {
        if (_documentMetadata == null)
        {
            RCJSONObject metadata = SQLDB.items().metadata(objectId);
            if (metadata!=null)
                _documentMetadata = metadata;
            else
                _documentMetadata = new RCJSONObject();
        }

        return _documentMetadata;
    }
    /**
     * Loaded once per cache lifetime from the item's id and collection; resetDbData and reload
     * force a re-read.
     */
    public ItemFiles getDocumentFiles()
    {
        if (_documentFilesdata == null)
        {
            _documentFilesdata = ItemFiles.filesForItem(objectId, collectionId);
        }

        return _documentFilesdata;
    }
    /**
     * Drops and re-reads the annotations so later calls see the database state.
     */
    public void resetDocumentAnnots()
    {
        _documentAnnotsdata = null;
        getDocumentAnnots();
    }
    public ItemAnnotations getDocumentAnnots()
    {
        if (_documentAnnotsdata == null)
        {
            _documentAnnotsdata = ItemAnnotations.annotationsForItem(objectId, collectionId);
        }

        return _documentAnnotsdata;
    }

    /**
     * Called at download start and again after every finished file. It marks the download active,
     * refreshes the supplements mode and hands off to resumeDownload; only when that finds nothing
     * left to fetch do the finishing steps below run.
     */
    private void continueDownloadProcedure()
    {
        _downloadInProgress = true;
        _fileDownloadMode = Settings.Companion.supplementsMode();
        // Expired rental files abort the whole run with an alert.
        if (articleRentalExpired())
        {
            stopDownload();
            refreshViews(true, true);
            Helpers.showAlert(R.string.expired_message, R.string.expired_title);
            return;
        }

        // true means another file has started; its downloadEnd will call back here.
        if (resumeDownload())
        {
            refreshViews(false, true);
            return;
        }
        // All files are done: confirm, reset the selector to all files, recompute status, queue
        // post-processing and release the cache lock taken by startDownload before notifying
        // listeners.
        confirmDownload(true);
        _fileDownloadId = -1;
        resetReadyStatus(true);

        queuePostprocess();
        PdfDocManager.defaultManager().unlockCachedItem(objectId);
        Notifications.defaultNot().notify("item:updated", objectId, null);
        Notifications.defaultNot().notify("item:downloadend", objectId, new HashMap() {{
            put("status", "ok");
            put("sizekb", _downloadedSizeLastKb);
        }});
        HashMap filterData = new HashMap();
        filterData.put("filter", 1);
        filterData.put("clear", true);
        Notifications.defaultNot().notify("collection:update", collectionId, filterData);
        refreshViews(true, true);
    }

    /**
     * With refresh false it only stops the download. Otherwise it marks the item Ready, records a
     * download in the metrics session with an access method (referrer_token plus proxy name when
     * _verificationStatus > 0, purchase when the purchase bit is set, open_access otherwise) and
     * stores the primary file hash.
     */
    private void confirmDownload(boolean refresh)
    {
        // While _docStatus is still Downloading this call returns at once; the explicit Ready
        // below and the resetReadyStatus that follows in continueDownloadProcedure settle the
        // final status.
        resetReadyStatus(true);
        if(!refresh)
        {
            stopDownload();
            return;
        }

        _docStatus = PdfStatusReady;
        RCJSONObject statData = new RCJSONObject();
        statData.putObject("access_denied", false);

        RCJSONObject access = new RCJSONObject();
        if (_verificationStatus > 0)
        {
            String proxy = Settings.Companion.getProxyName();
            if (proxy != null)
                access.putObject("proxy", proxy);
            access.putObject("method", "referrer_token");
        }
        else if ((_docTag & PdfDocTagPurchase) > 0)
        {
            access.putObject("method", "purchase");
        }
        else
            access.putObject("method", "open_access");
        statData.putObject("access", access);

        statData.putObject("download", true);
        metricsSession().updateWithData(statData);
        storePdfHash();

        save();
        _downloadInProgress = false;
        refreshViews(true, true);
    }

    /**
     * Remaining size of the first file only. With totalSize 2097152 and downloadedSize 524288 the
     * result is (2097152 - 524288) / 1024 = 1536. Returns 0 when the item has no files.
     */
    public float toDownloadSizeKb()
    {
        getDocumentFiles();
        float total = 0;
        // The supplements mode is reloaded because downloadDataFor passes it on.
        _fileDownloadMode = Settings.Companion.getUserInt("suppMode", -1, null, false);
        RCJSONObject data = downloadDataFor(0);
        if (data != null)
        {
            total += (data.getObjectDouble("totalSize")-data.getObjectDouble("downloadedSize"))/1024;
        }
        return total;
    }

    /**
     * null when the item has no file records, otherwise the files helper's download data for that
     * index under the current supplements mode.
     */
    protected RCJSONObject downloadDataFor(int fileIndex)
    {
        getDocumentFiles();
        if (!_documentFilesdata.hasFiles())
        {
            return null;
        }

        return _documentFilesdata.downloadDataFor(fileIndex, _fileDownloadMode);
    }

    /**
     * Fills the current local and remote paths for _fileDownloadId; with no file records both keep
     * their previous values.
     */
    public void prepareForDownload()
    {
        RCJSONObject data = downloadDataFor(_fileDownloadId);
        if (data == null)
        {
            return;
        }

        _currentDownloadPath = data.stringForKey("path");
        _pdfRemotePath = data.stringForKey("url");
    }

    public int filesCount()
    {
        getDocumentFiles();
        return _documentFilesdata.files.size();
    }

    /**
     * Read means a non-empty last_read value; setIsReaded(false) stores JSON null there.
     */
    public boolean isReaded()
    {
        String lastRead = getObjectValue("last_read");
        return (lastRead != null && lastRead.length() > 0);
    }

    /**
     * Runs only for items not marked deleted and still valid. The local counter view_count_add is
     * raised and sent with the same timestamp, so the server receives the running count;
     * parseSyncData later resets it to 0.
     */
    public void addViewCount()
    {
        if (_docDeleted != 1 && isValid)
        {
            String when = Helpers.dateNow();
            int count = getObjectValueInt("view_count_add") + 1;
            storeObjectValue(when, "last_read");
            storeObjectValue(count, "view_count_add");
            RCJSONObject dict = new RCJSONObject();
            dict.setObjectForKey(when, "last_view_at");
            dict.setObjectForKey(count, "view_count");

            SyncTask.bulkItemView(this, dict);
            saveWithJson(null);
        }
    }

    /**
     * Marking read stamps now and queues a view with the counter plus one, without storing the
     * counter; marking unread stores JSON null and queues an unview.
     */
    public void setIsReaded(boolean readed)
    {
        Object lastRead;

        if (readed)
            lastRead = Helpers.dateNow();
        else
            lastRead = JSONObject.NULL;
        int count = getObjectValueInt("view_count_add") + 1;

        storeObjectValue(lastRead, "last_read");


        if (readed)
        {
            RCJSONObject dict = new RCJSONObject();
            dict.setObjectForKey(lastRead, "last_view_at");
            dict.setObjectForKey(count, "view_count");

            SyncTask.bulkItemView(this, dict);
        }
        else
            SyncTask.bulkItemUnView(this);
        saveWithJson(null);
    }

    public boolean isFavorite()
    {
        return getObjectValueInt("star") > 0;

    }

    /**
     * Flips star locally, queues a partial user_data update holding only the new value, flags the
     * full-text row for refresh, saves and notifies views.
     */
    public void toggleFavorite()
    {
        boolean previousValue = isFavorite();
        boolean newValue = !previousValue;
        storeObjectValue(newValue, "star");
        RCJSONObject data = new RCJSONObject();
        data.setObjectForKey(new RCJSONObject() {{ putObject("star", newValue); }}, "user_data");
        SyncTask.bulkUpdate(this, data);

        _itemUpdated = true;
        saveWithJson(null);
        refreshViews(true, true);
        Notifications.defaultNot().notify("item:updated", objectId, null);
        return;
    }

    /**
     * Opens the detail pane for the item; a null view id falls back to the item's collection view.
     */
    public void showMoreData(String viewIdticle)
    {

        if (viewIdticle == null)
            _referentViewId = ViewTypeImpl.collViewId("", collectionId, ViewTypeImpl.ViewType_Collection);

        else
            _referentViewId = viewIdticle;

        // Expired rental files stop the pane from opening.
        if (articleRentalExpired())
            return;

        try {

            // When the referred view and the active view are both PDF lists with the same id, the
            // active view's id is kept as the referent.
            Object viewRef = MainActivity.main().viewFromType(_referentViewId);
            PdfListView listRef = viewRef instanceof PdfListView ? (PdfListView) viewRef : null;
            ViewFragment activeView = MainActivity.main().activeView();
            if (listRef instanceof PdfListView && activeView instanceof PdfListView)
            {
                if (activeView.viewId().equals(listRef.viewId()))
                {
                    _referentViewId = activeView.viewId();
                }
            }

            // Any failure while resolving views is reported and the pane is not shown.
            _accessed = true;
            refreshViews(true, false);
            ItemBaseView.showPane(1, objectId, collectionId, _referentViewId);
        } catch (Exception e) {
            MainActivity.sentryError(e);
        }
    }

    /**
     * Returns the id under which the item is, or will be, in the user's own collection. A
     * collection item returns its own id; otherwise a match found by otherItemInCollection in the
     * personal collection is returned. Failing that, search and recommendation items are copied
     * with addLocalPdfFromDoc, any other item is added through an app-scheme URL built from its
     * id, and this object's id is returned.
     */
    public String importIntoRenvira()
    {
        if (isCollectionItem())
        {
            return objectId;
        }
        String itemId  = otherItemInCollection(Settings.Companion.getUserId());
        if (itemId != null)
            return itemId;

        if (isSearchItem() || isRecommItem())
        {
            PdfDocManager.defaultManager().addLocalPdfFromDoc(this);
        }
        else {
            final String fileUrl = String.format(Locale.ENGLISH, "renvira://%s", objectId);
            PdfDocManager.defaultManager().addItemFromUrl(fileUrl, true, false);
        }
        return objectId;
    }

    public String filePath(int fileIndex)
    {
        getDocumentFiles();
        String filePath  = _documentFilesdata.getPath(fileIndex);
        return filePath;
    }

    public String fileType(int fileIndex)
    {
        getDocumentFiles();
        String fileType  = _documentFilesdata.getType(fileIndex);
        return fileType;
    }
    /**
     * Returns the path only when the file is on disk, else null.
     */
    public String fileExistingPath(int fileIndex)
    {
        String path = filePath(fileIndex);

        if (Helpers.fileExists(path))
            return path;
        return null;
    }

    public boolean isSyncPending()
    {
        return (_docTag & PdfDocTagSyncPending) > 0;
    }

    /**
     * Changes only the in-memory bit; callers save.
     */
    public void markSyncPending(boolean pending)
    {
        if (pending)
            _docTag |= PdfDocTagSyncPending;
        else
            _docTag &= ~PdfDocTagSyncPending;
    }

    /**
     * Checks the item and refreshes PdfDocTagHasFiles as a side effect. Invalid when the id is
     * empty or the item is soft-deleted. Search and recommendation items also need a doi or pmid:
     * both null, or both present but empty, makes them invalid.
     */
    public boolean isValidDoc()
    {
        if (objectId == null || objectId.length() == 0)
            return false;

        if (_docDeleted > 0)
            return false;

        String title = getObjectValue("title");
        int titleLen = 0;
        if (title != null)
            titleLen = title.length();

        if (isSearchItem() || isRecommItem())
        {
            String doi = getObjectValue("doi");
            String pmid = getObjectValue("pmid");

            if (doi == null && pmid==null)
                return false;
            if (doi != null && doi.length()==0 && pmid!=null && pmid.length()==0)
                return false;

        }
        // For non-collection items the files bit follows the cached metadata's pdf_files list, and
        // only when metadata is already loaded: an empty list clears it, a first entry without
        // "temp" sets it, a temporary first entry leaves it as it was.
        if (!isCollectionItem())
        {
            if ( _documentMetadata != null)
            {
                RCJSONArray files = _documentMetadata.getObjectJSONArray("pdf_files");
                if (files == null || files.length() == 0)
                {
                    _docTag &= ~PdfDocTagHasFiles;
                }
                else if (files!=null && files.length() > 0 && files.jsonObjectFor(0).getObject("temp")== null)
                {
                    _docTag |= PdfDocTagHasFiles;
                }
            }
        }
        else
        {

            // Collection items must have file records to be valid; the bit is set or cleared to
            // match.
            ItemFiles fileObjs = getDocumentFiles();

            if (fileObjs.hasFiles())
                _docTag |= PdfDocTagHasFiles;
            else
            {
                _docTag &= ~PdfDocTagHasFiles;
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for confirmation, then removes the item. The dialog names the title, doi or pmid,
     * whichever is set first, cut to 64 characters plus "...": a 100-character title shows its
     * first 64. The active view's row is highlighted while the dialog is open, and that view's id
     * is kept for the analytics event.
     */
    public void clearDocument(boolean refreshList)
    {
        if (MainActivity.isMainDestroyed())
            return;
        ViewFragment activeview = MainActivity.main().activeView();
        String referredViewId = activeview==null ? "" : activeview.viewId();
        if (activeview != null)
        {
            PdfDocViews.views().highlightView(rowId, activeview.viewId());
        }

        String title = getObjectValue("title");
        if (title == null)
            title = getObjectValue("doi");
        if (title == null)
            title = getObjectValue("pmid");
        if (title != null && title.length() > 64)
            title =String.format(Locale.ENGLISH, "%s...", title.substring(0, 64));

        if(title== null)
            title = MainActivity.main().getString(R.string.deftitle_collection);

        final String fText = String.format(MainActivity.context().getResources().getString(R.string.document_clear), title);

        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.main());
        dialog.setTitle(MainActivity.context().getResources().getString(R.string.document_clear_title));
        dialog.setMessage(fText);


        final PdfDocObject self = this;
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // The download is stopped before the removal is posted to the UI thread.
                stopDownload();

                MainActivity.main().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        AtomicBoolean tagsChanged = new AtomicBoolean(false);

                        // remove=true and clean=false: the item is deleted, with no global list
                        // refresh.
                        clearDownloadedData(true, false, tagsChanged);

                        if (tagsChanged.get())
                        {
                            Notifications.defaultNot().notify("tags:update", collectionId, null);
                        }

                        ViewFragment activeView = MainActivity.main().activeView();
                        // Computed before popToRootControllers, so it is true only when there was
                        // no active view to begin with; the last view is then activated.
                        boolean removeActiveView = activeView == null;

                        MainActivity.main().popToRootControllers();
                        // Web-only items lose their row directly; other items notify their
                        // collection and every collection they were moved into.
                        if (_webOnlyMode)
                        {
                            MainActivity.views().removeItemForRowid(self.collectionId, self.loadRowId());
                        }
                        else {
                            Notifications.defaultNot().notify("collection:items", self.collectionId, null);

                            if (itemOrigins != null && itemOrigins.size() > 0)
                            {
                                Notifications.defaultNot().notify("collection:items", itemOrigins, null);
                            }

                        }
                        PdfDocViews.removeHighlight(loadRowId());

                        // activate last view
                        if (removeActiveView)
                            MainActivity.main().acivateViewForType("lastorpop", null, null);

                        // A tags list view is reloaded and its tag items refreshed so the removed
                        // item leaves it.
                        if (activeView != null && (activeView instanceof TagsListView))
                        {
                            MainActivity.main().reloadTagsItems();
                            ((TagsListView) activeView).clearView(true, false, false);
                            ((TagsListView) activeView).reloadListView(MainActivity.main());
                        }
                        // The analytics event names the referring view when refreshList is set,
                        // otherwise the item view.
                        String displayName = refreshList ? MainActivity.views().stringDescriptionForType(referredViewId)  : "Item View";
                        RCMixpanel.Companion.instance().send(RCMixpanel.Event.ITEM_DELETED, displayName);
                    }
                });
            }
        });

        dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
    public void clearPdfCache()
    {
        PdfDocManager.defaultManager().removeLocalFiles(this);
    }


    /**
     * Confirms, then drops the downloaded data while keeping the item (remove=false), and sends
     * "item:recreated" so views rebuild it.
     */
    public void clearDocumentContent()
    {
        if (MainActivity.isMainDestroyed())
            return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.main());
        String title = MainActivity.context().getResources().getString(R.string.document_cleardata_title);
        dialog.setTitle(title);
        dialog.setMessage(MainActivity.context().getResources().getString(R.string.document_clear_data));
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                AtomicBoolean tagsChanged = new AtomicBoolean(false);
                clearDownloadedData(false, true, tagsChanged);

                if (tagsChanged.get())
                {
                    Notifications.defaultNot().notify("tags:update", collectionId, null);
                }
                Notifications.defaultNot().notify("item:recreated", objectId, null);
            }
        });

        dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Tears down local content. Every call closes open viewer and match views, stops the download,
     * deletes local files, passes the primary hash to the manager, zeroes the size counters and
     * drops the metadata cache. With remove the item goes too: collection items are soft-deleted
     * for sync and their tags unindexed, others are wiped locally. Without remove the item stays,
     * reset to status None so it can be downloaded again. clean matters only with remove.
     */
    public void clearDownloadedData(boolean remove, boolean clean, AtomicBoolean hasTagsChanged)
    {
        MainActivity.views().destroyPdfView(objectId, ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Collection));
        MainActivity.views().destroyMatchView(objectId, ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Collection));

        stopDownload();
        clearPdfCache();
        PdfDocManager.defaultManager().removeLocalFiles(this);
        // A non-empty primary hash is handed to the manager together with this item's id.
        String hash = getObjectValue("primary_file_hash");
        if (hash!=null && hash.length() > 0)
        {
            PdfDocManager.defaultManager().updateAllItemsWith(hash, objectId);
        }

        _documentMetadata = null;
        _totalFileSizeKb =0;
        _downloadedSizeKb = 0;
        _downloadedSizeLastKb = 0;
        _downloadedFileSizeKb = 0;

        // reset status bits
        _docTag &= ~PdfDocTagMeta2Downloaded;

        if (remove)
        {
            // Marked destroyed so matchDocument and openDocument refuse the item from now on.
            _objectDestroyed = true;
            _docStatus = PdfStatusNone;

            // reset status bits
            _docTag &= ~(PdfDocTagMainFailed | PdfDocTagMainDownloaded);

            save();
            CollectionListObject.listRemoveItemFromAll(objectId, false);

            if (isCollectionItem())
            {
                _docStatus = PdfStatusNone;
                if ((_docTag & PdfDocTagWebHit) > 0)
                {
                    _docTag &= ~PdfDocTagWebHit;
                }

                // markForDeletion saves deleted=1 and queues the server destroy; removeTags then
                // drops the item from the tag index.
                markForDeletion();
                removeTags(hasTagsChanged);

                // update tags list
                Notifications.defaultNot().notify("tags:update", collectionId, null);
            }
            else
            {
                // Non-collection items are wiped locally with wipeItem instead of being marked for
                // deletion.
                wipeItem(objectId, hasTagsChanged);
            }

            if (clean)
            {
                // update items list
                Notifications.defaultNot().notify("collection:items", "*", null);
            }

        }
        else
        {
            if (isCollectionItem())
            {
                // prepare item for a new download on web
                _docPdfHash = "";
            }

            _docStatus = PdfStatusNone;
            _docTag &=~(PdfDocTagMainFailed|PdfDocTagMainDownloaded);

            save();
            refreshViews(true, true);
        }
    }

    /**
     * Sends nothing once the item is deleted. itemUpdated sends "item:updated" and itemDownloading
     * sends "item:downloading"; both may go out.
     */
    private void refreshViews(boolean itemUpdated, boolean itemDownloading)
    {
        if (deleted())
            return;

        if (itemUpdated)
            Notifications.defaultNot().notify("item:updated", objectId, null);
        if (itemDownloading)
            Notifications.defaultNot().notify("item:downloading", objectId, null);
    }
    /**
     * Lays incoming metadata over a copy of the cached metadata and writes it to the database;
     * null metadata is a no-op that returns true. The cache is replaced before the write, so it
     * holds the new values even when updateMetadata returns false.
     */
    public boolean appendMetadata(RCJSONObject metadata) {
        if (metadata == null)
            return true;

        getDocumentMetadata();

        RCJSONObject sourceData;
        if (_documentMetadata != null )
            sourceData = RCJSONObject.create(_documentMetadata);
        else
            sourceData = new RCJSONObject();

        sourceData.addEntriesFromDictionary(metadata);

        // With no pdf_files entry, a single article entry marked default and sized
        // PDF_TEMP_DOWNLOAD_SIZE is added.
        if (!sourceData.has("pdf_files"))
        {
            RCJSONArray array = new RCJSONArray();
            RCJSONObject jsonObject = new RCJSONObject();
            jsonObject.setObjectForKey("true", "default");
            jsonObject.setObjectForKey(String.format(Locale.ENGLISH, "%d", PDF_TEMP_DOWNLOAD_SIZE), "size");
            jsonObject.setObjectForKey("article", "type");
            array.put(jsonObject);
            sourceData.setObjectForKey(array, "pdf_files");
        }

        if (metadata.has("pdf_url"))
        {
            String pdfPath = metadata.stringForKey("pdf_url");
            if (pdfPath != null && getObjectValue("pdf_url")==null)
                sourceData.setObjectForKey(pdfPath, "pdf_url");
        }

        _documentMetadata = sourceData;

        return SQLDB.items().updateMetadata(objectId, sourceData);
    }

    /**
     * The incoming id is turned into the local id form before lookup.
     */
    public void markAnnotationForDelete(String annotationId)
    {
        annotationId = localId(annotationId, collectionId);
        getDocumentAnnots();
        _documentAnnotsdata.markForDelete(annotationId);
    }

    /**
     * A stored primary_file_hash wins and only fills _docPdfHash; otherwise the first file is
     * hashed and the hash stored.
     */
    public void storePdfHash()
    {
        String hash;
        String localPath = filePath(0);

        hash = getObjectValue("primary_file_hash");
        if (hash != null && hash.length() !=0 )
        {
            _docPdfHash = hash;
            return;
        }
        else
        {
            hash = Helpers.sha256ForFile(localPath);
            _docPdfHash = hash;
            storeObjectValue(hash, "primary_file_hash");
        }
    }

    /**
     * Soft delete: saves deleted=1, removes the item from every list and queues a destroy for the
     * server; the row and files are not removed here.
     */
    public void markForDeletion()
    {
        _docDeleted = 1;
        save();

        CollectionListObject.listRemoveItemFromAll(objectId, false);

        SyncTask.bulkDestroy(this);
    }

    /**
     * The order of checks matters: Preparing, or the active flag before downloadStart has set
     * Downloading, reads as Active; Downloading reads as InProgress; Ready, Paused and None read
     * as Idle; any other status, such as Error, reads as Error.
     */
    public int displayStatus()
    {
        if (_docStatus == PdfStatusPreparing)
            return PdfDisplayStatusActive;
        else if (_downloadInProgress && _docStatus != PdfStatusDownloading)
            return PdfDisplayStatusActive;
        else if (_docStatus == PdfStatusDownloading)
            return PdfDisplayStatusInProgress;
        else if (_docStatus == PdfStatusReady ||
                _docStatus == PdfStatusPaused ||
                _docStatus == PdfStatusNone)
            return PdfDisplayStatusIdle;

        return PdfDisplayStatusError;
    }
    /**
     * Only toggles between Preparing and None and notifies; nothing is saved.
     */
    public void setStatusToPrepare(boolean prepare)
    {
        if (prepare)
            _docStatus = PdfStatusPreparing;
        else
            _docStatus = PdfStatusNone;
        refreshViews(false, true);
    }

    public long fileSizeKb(int fileIndex)
    {
        getDocumentFiles();
        return _documentFilesdata.fileSizeKb(fileIndex);
    }

    /**
     * Blocks only a missing or empty type; every named type passes.
     */
    public boolean isFileTypeBlocked(String fileType)
    {
        return ((fileType == null) || (fileType.length() == 0));
    }

    private String getInternetErrorMessage()
    {
        return getErrorMessage(MessageErrorConnection);
    }

    private String getErrorTitle(int messageType)
    {
        String errorTitle;

        if (messageType == MessageErrorGeneric)
            errorTitle = MainActivity.main().getString(R.string.error_gettingdoc_generic_title);
        else if (messageType == MessageErrorConnection)
            errorTitle = MainActivity.main().getString(R.string.error_gettingdoc_connection_title);
        else
            errorTitle = MainActivity.main().getString(R.string.error_gettingdoc_server_title);

        return errorTitle;
    }

    /**
     * Builds the alert text around the item's title, doi or pmid, cut to 32 characters plus "...",
     * so a 40-character title keeps its first 32. Generic and server messages use fixed fallback
     * text when none is set; the connection message does not name the item.
     */
    private String getErrorMessage(int messageType)
    {
        MainActivity self = MainActivity.main();

        String docString = getObjectValue("title");
        if (docString == null)
            docString = getObjectValue("doi");
        if (docString == null)
            docString = getObjectValue("pmid");

        if (docString != null && docString.length() > 32)
            docString = String.format(Locale.ENGLISH, "%s...", docString.substring(0, 32));

        String errorMessage;
        if (messageType == MessageErrorGeneric)
        {
            String suffix = docString==null || docString.length()==0 ? self.getString(R.string.error_gettingdoc_generic2) : docString;
            errorMessage = String.format(Locale.ENGLISH, "%s %s %s", self.getString(R.string.error_gettingdoc_generic1),
                    suffix, self.getString(R.string.error_gettingdoc_generic3));
        }
        else if (messageType == MessageErrorConnection)
        {
            errorMessage = self.getString(R.string.error_gettingdoc_connection);
        }
        else
        {
            String suffix = docString == null || docString.length() == 0 ? self.getString(R.string.error_gettingdoc_server2) : docString;
            errorMessage = String.format(Locale.ENGLISH, "%s %s %s", self.getString(R.string.error_gettingdoc_server1),
                    suffix, self.getString(R.string.error_gettingdoc_server3));
        }
        return errorMessage;
    }

    public boolean isAccessed()
    {
        return _accessed;
    }


    /**
     * Item kind comes from the collection id prefix; collectionId must be non-null here.
     */
    public boolean isSearchItem()
    {
        return collectionId.startsWith("search");
    }

    public boolean isRecommItem()
    {
        return collectionId.startsWith("recom");
    }

    /**
     * Exactly one of isSearchItem, isRecommItem and isCollectionItem holds for an id, since this
     * is the negation of the other two prefixes.
     */
    public boolean isCollectionItem()
    {
        return !(collectionId.startsWith("recom") || collectionId.startsWith("search"));
    }

    /**
     * Personal means the collection id equals the signed-in user's id.
     */
    public boolean isPersonalItem()
    {
        return (collectionId.equals(Settings.Companion.getUserId()));
    }

    /**
     * Always false for search and recommendation items.
     */
    public boolean isCollectionFile(int index)
    {
        if (!isCollectionItem())
            return false;
        getDocumentFiles();
        return _documentFilesdata.hasFile(index);
    }


    /**
     * Ready counts whatever file is present; with status None the PdfDocTagMainDownloaded bit
     * decides; Paused, Preparing, Downloading and Error return false.
     */
    public boolean isMainFileReady()
    {
        if (_docStatus == PdfStatusReady)
            return true;
        if (_docStatus == PdfStatusNone)
            return (_docTag & PdfDocTagMainDownloaded) > 0;
        return false;
    }
    /**
     * Prefers the stored hash for the file; otherwise hashes the file on disk, and returns null
     * when neither exists.
     */
    public String findShaFor(int index)
    {
        String ath = shaFor(index);
        if (ath == null)
        {
            ath = fileExistingPath(index);
            if (ath!=null)
                ath = Helpers.sha256ForFile(ath);
        }
        return ath;
    }
    /**
     * Moves the item to collection dest under a new local id and queues it to be created on the
     * server. Returns false when the manager forbids the move or dest is the current collection.
     * The old id and row are passed to the manager with the new ones, and a reparent notification
     * later tells listeners the new id.
     */
    public boolean changeCollection(String dest, boolean renewId)
    {
        if (!PdfDocManager.defaultManager().canChangeCollection(collectionId, dest))
            return false;
        String collectionIdOld = this.collectionId;
        if (dest.equals(collectionIdOld))
            return false;
        if (itemOrigins == null)
            itemOrigins = new Vector<>();
        // dest is recorded so clearDocument can later refresh that collection too.
        itemOrigins.add(dest);

        this.collectionId = dest;
        String oldObjectId = this.objectId;
        Integer oldRow = this.rowId;

        RCJSONObject data = jsonData();
        if (data == null)
            data = new RCJSONObject();

        // renewId takes a fresh GUID. Otherwise, when the id starts with the old collection id,
        // every occurrence of that id and every ':' is removed and the rest combined with dest:
        // with old collection c1 and id c1:abc the stripped id is abc. Any other id is passed to
        // localId whole.
        if (renewId)
            this.objectId = SyncedObject.localId(Settings.Companion.generateNewGUID(), dest);
        else
        {
            if (objectId.startsWith(collectionIdOld))
            {
                String updObjectId = this.objectId.replaceAll(collectionIdOld, "").replaceAll(":", "");
                this.objectId = SyncedObject.localId(updObjectId, dest);
            }
            else
                this.objectId = localId(this.objectId, dest);

        }

        // Row id, the stored rowid and id values, and the caches are dropped before saving under
        // the new id.
        this.rowId = null;
        removeObjectValueForKey("rowid");
        removeObjectValueForKey("id");
        resetDbData();

        // The JSON carries the new collection and remote id; the server sequence is removed,
        // syncSeq reset to 0 and the item marked as pending sync.
        data.setObjectForKey(collectionId, "collection_id");
        data.setObjectForKey(remoteId(objectId), "id");
        data.removeObjectForKey("seq");
        syncSeq = 0;

        storeObjectValue(Helpers.dateNow(), "created");
        storeObjectValue(Helpers.dateNow(), "modified");

        markSyncPending(true);

        saveWithJson(data);
        // The full-text row is inserted after the save, then reload re-reads the object and its
        // caches before the manager is told about the new id.
        insertIntoFts();

        reload();

        // tell docmanager
        PdfDocManager.defaultManager().registerNewId(objectId, oldObjectId, rowId, oldRow);

        SyncTask.bulkCreate(this, false, true);

        final String oid = oldObjectId;

        final PdfDocObject self = this;

        // The two notifications are posted to the UI thread and delayed by 200 ms; they are
        // skipped when there was no old id.
        if (oldObjectId != null && oldObjectId.length()>0 )
            MainActivity.main().runOnUiThread(() -> new Handler().postDelayed(() -> {
                Notifications.defaultNot().notify("item:reparent", oid, new HashMap() {{ put("newid", self.objectId); }});
                Notifications.defaultNot().notify("item:updated", self.objectId, null);
            }, 200));
        return true;
    }


    /**
     * Applies server annotations. clearFirst deletes every stored annotation of the item first.
     * The texts are reset to empty, then parse returns change info or null; with change info the
     * full-text texts are replaced and flagged for writing, listeners are told to reload, and the
     * annotation-changed bit is set.
     */
    public void updateAnnotsData(RCJSONArray arrayOfIds, boolean clearFirst)
    {
        if (clearFirst)
        {
            _documentAnnotsdata = null;
            String valueId = localId(objectId, collectionId);
            HashMap propsHash = new HashMap(){{ put("item_id", valueId); }};
            SQLDB.annots().removeFor(propsHash);
        }

        getDocumentAnnots();

        annotsText = "";
        annotsNote = "";

        // A null syncSeq is passed as 0.
        RCJSONObject updated = _documentAnnotsdata.parse(arrayOfIds, syncSeq == null ? 0 : (int)syncSeq);
        if (updated != null)
        {
            annotsText = updated.stringForKey("annotsText");
            annotsNote = updated.stringForKey("annotsNote");
            annotsUpdatedNote = true;
            annotsUpdatedText = true;

            RCJSONObject finalUpdated = updated;
            Notifications.defaultNot().notify("annots:reload", objectId, new HashMap() {{ put("info", finalUpdated); }});
            _docTag |= PdfDocTagSyncAnnotChanged;
        }
    }

    /**
     * Applies server file records to collection items. forceOnServer first empties the files
     * helper (clear for web-only items, reset otherwise). After parsing, resetReadyStatus(true)
     * recomputes status from disk and saves the item.
     */
    public void updateFilesData(RCJSONArray array, boolean forceOnServer)
    {

        // we don't sync files for non-collection items
        if (isSearchItem() || isRecommItem())
        {
            return;
        }
        getDocumentFiles();
        if (_documentFilesdata == null)
            return;

        if (forceOnServer)
        {
            if (_webOnlyMode)
                _documentFilesdata.clear();
            else
                _documentFilesdata.reset();
        }

        getDocumentFiles();
        if (_documentFilesdata != null)
            _documentFilesdata.parse(array, syncSeq ==null ? 0 : (int)syncSeq);
        resetReadyStatus(true);
    }


    public int currentRemoteUrl()
    {
        return _currentRemoteUriType;
    }

    /**
     * Fills both vectors with four slots in a fixed order (metadata URL, doi, pmid, web search),
     * using empty strings for a missing URL so index i always matches that order, and returns the
     * number of non-empty slots. An item with only a doi gives ["", doi link, "", search link] and
     * returns 2, since the search link can always be built.
     */
    public int remoteUrls(Vector<String> remoteUrls, Vector<String> descriptions)
    {
        remoteUrls.clear();

        descriptions.clear();

        final Vector<Integer> urlTypes = new Vector<Integer>()
        {{
            add (ItemFileObject.DOWNLOAD_URI_METADATA_URL);
            add (ItemFileObject.DOWNLOAD_URI_CONSTRUCT_DOI);
            add (ItemFileObject.DOWNLOAD_URI_CONSTRUCT_PMID);
            add (ItemFileObject.DOWNLOAD_URI_CONSTRUCT_SEARCH);
        }};

        int count = 0;
        MainActivity self = MainActivity.main();

        for (int i = 0; i < urlTypes.size(); i++)
        {
            Integer mode = urlTypes.get(i);
            String remoteUrl = remoteUrlFor(mode);
            if (remoteUrl == null || remoteUrl.length() <= 0 )
            {
                remoteUrls.add("");
                descriptions.add("");
                continue;
            }
            remoteUrls.add(remoteUrl);
            if (i == 0)
                descriptions.add(self.getString(R.string.doc_uri_mainpage));
            else if (i == 1)
                descriptions.add(self.getString(R.string.doc_uri_doi));
            else if (i == 2)
                descriptions.add(self.getString(R.string.doc_uri_pmid));
            else if (i == 3)
                descriptions.add(self.getString(R.string.doc_uri_web));

            count++;
        }

        return count;
    }
    /**
     * NONE and AUTO try, in order, the item's url field, a doi link, a PubMed link and a web
     * search, returning the first that can be built; any other mode tries only itself. Returns ""
     * instead of null when nothing can be built, which under AUTO cannot happen because the search
     * link always exists.
     */
    public String remoteUrlFor(int mode)
    {
        final Vector<Integer> urlTypes;
        if (mode == ItemFileObject.DOWNLOAD_URI_NONE || mode == ItemFileObject.DOWNLOAD_URI_AUTO)
        {
            urlTypes = new Vector<Integer>()
            {{
                add(ItemFileObject.DOWNLOAD_URI_METADATA_URL);
                add(ItemFileObject.DOWNLOAD_URI_CONSTRUCT_DOI);
                add(ItemFileObject.DOWNLOAD_URI_CONSTRUCT_PMID);
                add(ItemFileObject.DOWNLOAD_URI_CONSTRUCT_SEARCH);
            }};
        }
        else
        {
            urlTypes = new Vector<Integer>() {{ add (mode); }};
        }

        String finalUri = null;
        String doi = getObjectValue("doi");
        String pmid = getObjectValue("pmid");
        String pdfUrl = getObjectValue("url");

        // A url that fails Helpers.isUriCorrect is ignored, so the doi link is tried next.
        if (!Helpers.isUriCorrect(pdfUrl))
            pdfUrl = null;

        for (int i = 0; i < urlTypes.size(); i++)
        {
            Integer mode1 = urlTypes.get(i);

            if (mode1 == ItemFileObject.DOWNLOAD_URI_METADATA_URL)
            {
                if (pdfUrl != null && pdfUrl.length() > 0)
                {
                    finalUri = pdfUrl;
                }
            }
            else if (mode1 == ItemFileObject.DOWNLOAD_URI_CONSTRUCT_DOI)
            {
                if (doi != null && doi.length() > 0)
                {
                    String doiParam = Helpers.stringWithEscapeChars(doi);
                    finalUri = String.format("https://dx.doi.org/%s", doiParam);
                }
            }
            else if (mode1 == ItemFileObject.DOWNLOAD_URI_CONSTRUCT_PMID)
            {
                if (pmid!=null && pmid.length()>0)
                {
                    String pmidParam = Helpers.stringWithEscapeChars(pmid);
                    finalUri = String.format(Locale.ENGLISH, "https://www.ncbi.nlm.nih.gov/pubmed/%s", pmidParam);
                }
            }
            else if (mode1 == ItemFileObject.DOWNLOAD_URI_CONSTRUCT_SEARCH)
            {
                finalUri = webSearchUri();
            }

            if (finalUri != null)
                break;
        }
        if (finalUri == null)
            return "";

        return finalUri;
    }

    /**
     * The path depends only on objectId: <storage>/<objectId>.temp in the manager's PDF directory.
     */
    public String localUrlForArticleId(int fileId)
    {
        String shortName = String.format(Locale.ENGLISH, "%s.temp", objectId);
        return PdfDocManager.defaultManager().pdfsPathForStorage() + "/" + shortName;
    }

    /**
     * Files are stored by content hash: hash ab12 with file_type pdf maps to <storage>/ab12.pdf, a
     * missing type uses the extension "file", and a missing hash gives "".
     */
    public String localUrlFrom(ItemFileObject fileData)
    {
        String fileHash = fileData.fileHash;

        if (fileHash == null || fileHash.length() == 0)
            return "";

        String extension = fileData.getObjectValue("file_type");
        if (extension == null || extension.length() == 0)
            extension = "file";

        String shortName = String.format(Locale.ENGLISH, "%s.%s", fileHash, extension);

        return PdfDocManager.defaultManager().pdfsPathForStorage() + "/" + shortName;
    }

    /**
     * Builds the server download URL from the file's collection, this item's remote id and the
     * file hash; the server address must end with '/', since the format adds none. A missing hash
     * gives "".
     */
    public String remoteUrlFrom(ItemFileObject fileData)
    {
        String collectionId = fileData.collectionId;
        String fileHash = fileData.fileHash;

        if (fileHash == null || fileHash.length() == 0)
            return "";

        String urlStr;
        String domain = Settings.Companion.getSyncServerAddress();

        urlStr = String.format(Locale.ENGLISH, "%scollections/%s/items/%s/download?hash=%s", domain, collectionId, remoteId(this.objectId), fileHash);

        return urlStr;
    }


    /**
     * One DownloadData per file record in stored order, with only the first marked primary. Sizes
     * are bytes divided by 1024, so 2048000 becomes 2000 KB, and a file already on disk is
     * reported DONE with its full size downloaded.
     */
    public Vector<DownloadVerifier.DownloadData> filesStat()
    {
        getDocumentFiles();
        Vector <ItemFileObject> allFiles = _documentFilesdata.files;
        if (allFiles == null || allFiles.size() == 0)
            return new Vector<>();

        int iCount = allFiles.size();
        Vector<DownloadVerifier.DownloadData> statVec = new Vector<>();
        DownloadVerifier.DownloadData data;

        ItemFileObject iFileData;
        for(int i = 0; i < iCount; i++)
        {
            data = new DownloadVerifier.DownloadData();
            iFileData = allFiles.get(i);

            data.remoteUri = iFileData.remoteUrl();
            data.localUri = iFileData.localUrl();
            data.fileType = iFileData.getObjectValue("file_type");
            data.fileSizeKb = iFileData.getObjectValueInt("size").floatValue()/1024.0f;
            data.fileid = iFileData.getObjectValueInt("file_id");
            data.primary = (i == 0);

            boolean fileExists = Helpers.fileExists(data.localUri);
            data.status = fileExists ? DownloadVerifier.DownloadStatus.DOWNLOAD_STATUS_DONE : DownloadVerifier.DownloadStatus.DOWNLOAD_STATUS_NONE;
            data.downloadedSizeKb  = fileExists ? data.fileSizeKb : 0;
            statVec.add(data);
        }
        return statVec;
    }

    /**
     * Like filesStat for the temporary entry only: cached files are reloaded first so a new temp
     * entry is seen, null is returned when there is none, and forceDownload is set.
     */
    protected DownloadVerifier.DownloadData tempFileStat()
    {
        if (_documentFilesdata ==null)
            getDocumentFiles();
        else
            _documentFilesdata.reload();

        DownloadVerifier.DownloadData data =  new DownloadVerifier.DownloadData();

        ItemFileObject iFileData = _documentFilesdata.tempFileObj();
        if (iFileData==null)
            return null;

        data.remoteUri = iFileData.remoteUrl();
        data.localUri = iFileData.localUrl();
        data.fileType = iFileData.getObjectValue("file_type");
        data.fileSizeKb = iFileData.getObjectValueInt("size").floatValue() / 1024.0f;
        data.fileid = iFileData.getObjectValueInt("file_id");
        data.primary = false;
        data.forceDownload = true;

        boolean fileExists = Helpers.fileExists(data.localUri);
        data.status = fileExists ? DownloadVerifier.DownloadStatus.DOWNLOAD_STATUS_DONE : DownloadVerifier.DownloadStatus.DOWNLOAD_STATUS_NONE;
        data.downloadedSizeKb = fileExists ? data.fileSizeKb : 0;

        return data;
    }

    /**
     * Entry point for downloads. An item with files and unsynced changes is refused with an alert,
     * as is a failed storage check. The cache lock taken here is released by stopDownload or when
     * continueDownloadProcedure finishes.
     */
    public void startDownload(String referredViewId, boolean downloadMain)
    {
        if ((_docTag & PdfDocTagHasFiles) > 0 && isSyncPending())
        {
            Helpers.showAlert(R.string.sync_messsage_item_message, R.string.sync_messsage_item_title);
            return;
        }

        if (referredViewId != null)
            _referentViewId = referredViewId;

        if (!MainActivity.main().validateDownloadStorage(true))
            return;
        prepareForDownload();
        PdfDocManager.defaultManager().lockCachedItem(objectId);
        _docStatus = PdfStatusPreparing;

        _downloadingArticleData = downloadMain;

        // A selected supplement or a non-main download goes straight to the file chain; a main
        // download first fetches article metadata on a background queue.
        if (_fileDownloadId > 0 || !downloadMain)
            continueDownloadProcedure();
        else
            downloadArticleData();

        return;
    }

    /**
     * Starts the next pending file and returns true, or returns false when nothing is left so
     * continueDownloadProcedure can finish.
     */
    private boolean resumeDownload()
    {
        // The temporary entry is handled on its own: false if it is already on disk, otherwise its
        // verifier is created and started on the UI thread.
        if (_fileDownloadId == Integer.MAX_VALUE)
        {
            final DownloadVerifier.DownloadData downloadData = tempFileStat();

            if (downloadData.status == DownloadVerifier.DownloadStatus.DOWNLOAD_STATUS_DONE)
            {
                return false;
            }

            clearDownload();

            final PdfDocObject self = this;

            MainActivity.main().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    _downloadVerifier = new DownloadVerifier(_verifierListner, downloadData, _referentViewId, self.objectId, false);
                    String title = getObjectValue("title");
                    String pmid = getObjectValue("pmid");
                    String doi = getObjectValue("doi");
                    _downloadVerifier.setData(title, doi, pmid);
                    _downloadVerifier.start();
                }
            });

            return true;
        }

        // Totals are rebuilt from the file records on every pass, so they include files finished
        // in earlier passes.
        DownloadVerifier.DownloadData mainDownloadEntry = null;
        Vector<DownloadVerifier.DownloadData> toVerifyStat = filesStat();
        _totalFileSizeKb = 0;
        _downloadedFileSizeKb = 0;
        _downloadedSizeKb = 0;

        _fileDownloadMode = Settings.Companion.getUserInt("suppMode", -1, null, false);

        if ((toVerifyStat != null) && (toVerifyStat.size() > 0))
        {
            // get main file
            for(DownloadVerifier.DownloadData data : toVerifyStat)
            {
                if (!data.primary)
                    continue;

                // Sizes count toward the totals only when every file is wanted (-1) or this is the
                // selected file; the first primary file not yet on disk becomes the candidate.
                if ((_fileDownloadId == -1) || (_fileDownloadId == data.fileid))
                    _totalFileSizeKb+= data.fileSizeKb;


                if(data.status == DownloadVerifier.DownloadStatus.DOWNLOAD_STATUS_DONE)
                {
                    if ((_fileDownloadId == -1) || (_fileDownloadId == data.fileid))
                        _downloadedFileSizeKb += data.fileSizeKb;
                }
                else if (mainDownloadEntry == null)
                    mainDownloadEntry = data;
            }

            // get supp file
            for(DownloadVerifier.DownloadData data : toVerifyStat)
            {
                // Supplements are scanned after primaries, so under the mode rules one is taken
                // only when no primary is pending. Mode -1 takes any supplement; modes 1 to 5 take
                // one below 1, 2, 5, 20 or 50 MB; any other mode never picks one by itself. Under
                // mode 2 a 1.5 MB file is taken and a 3 MB file skipped.
                if (data.primary)
                    continue;

                if ((_fileDownloadId == -1) || (_fileDownloadId == data.fileid))
                    _totalFileSizeKb+= data.fileSizeKb;

                if(data.status == DownloadVerifier.DownloadStatus.DOWNLOAD_STATUS_DONE)
                {
                    if ((_fileDownloadId == -1) || (_fileDownloadId == data.fileid))
                        _downloadedFileSizeKb+= data.fileSizeKb;
                }
                else
                {
                    // size in MB, compared against the supplements mode limit
                    float currentSize = data.fileSizeKb/1024.0f;
                    // always run first in the queue
                    if (_fileDownloadId >=0 && data.fileid == _fileDownloadId)
                    {
                        mainDownloadEntry = data;
                    }
                    else if (_fileDownloadMode == -1 && mainDownloadEntry==null)
                    {
                        mainDownloadEntry = data;
                    }
                    else if(_fileDownloadMode == 1 &&
                            currentSize < 1.0 && mainDownloadEntry==null)
                    {
                        mainDownloadEntry = data;
                    }
                    else if(_fileDownloadMode == 2 &&
                            currentSize < 2.0 && mainDownloadEntry==null)
                    {
                        mainDownloadEntry = data;
                    }
                    else if(_fileDownloadMode == 3 &&
                            currentSize < 5.0 && mainDownloadEntry==null)
                    {
                        mainDownloadEntry = data;
                    }
                    else if(_fileDownloadMode == 4 &&
                            currentSize < 20.0 && mainDownloadEntry==null)
                    {
                        mainDownloadEntry = data;
                    }
                    else if(_fileDownloadMode == 5 &&
                            currentSize < 50.0 && mainDownloadEntry==null)
                    {
                        mainDownloadEntry = data;
                    }
                }
            }
        }

        // Progress starts from the size of files already on disk.
        _downloadedSizeKb = _downloadedFileSizeKb;
        // An item with no file records at all gets one built entry: the remote URL from the
        // current URI type, or statusDefinedUri when set, saved to the .temp path.
        if (mainDownloadEntry == null && (toVerifyStat==null || toVerifyStat.size()==0))
        {
            mainDownloadEntry = new DownloadVerifier.DownloadData();
            String pdfUrl = remoteUrlFor(_currentRemoteUriType);
            String localPath;

            localPath = localUrlForArticleId(-1);


            mainDownloadEntry.fileType = "pdf";
            mainDownloadEntry.itemId = objectId;
            mainDownloadEntry.remoteUri = pdfUrl;
            mainDownloadEntry.localUri = localPath;
            if (statusDefinedUri != null)
                mainDownloadEntry.remoteUri = statusDefinedUri;
            mainDownloadEntry.useProxy = statusDefinedUseProxy;
            mainDownloadEntry.primary = true;
        }

        // Files exist but none is pending under the current mode: status is recomputed and the
        // chain ends.
        if(mainDownloadEntry == null)
        {
            resetReadyStatus(true);
            return false;
        }

        // clearDownload also resets _downloadInProgress, so from here displayStatus follows
        // _docStatus alone.
        clearDownload();
        _downloadVerifier = new DownloadVerifier(_verifierListner, mainDownloadEntry, _referentViewId, objectId, false);
        String title = getObjectValue("title");
        String pmid = getObjectValue("pmid");
        String doi = getObjectValue("doi");
        _downloadVerifier.setData(title, doi, pmid);
        _downloadVerifier.start();
        return true;
    }

    /**
     * Drops the verifier and the active flag only; status, file selector and cache lock stay as
     * they are, unlike stopDownload.
     */
    public void clearDownload()
    {
        if (_downloadVerifier != null)
        {
            _downloadVerifier.clear();
            _downloadVerifier = null;
        }
        _downloadInProgress = false;
    }

    /**
     * Full stop: releases the cache lock, drops the verifier, resets the file selector to all
     * files, leaves the status None and notifies views.
     */
    public void stopDownload()
    {
        PdfDocManager.defaultManager().unlockCachedItem(objectId);
        pauseDownload();
        if (_downloadVerifier != null)
        {
            _downloadVerifier.clear();
            _downloadVerifier = null;
        }
        _fileDownloadId = -1;
        _docStatus = PdfStatusNone;
        _downloadInProgress = false;
        refreshViews(true, true);
    }


    /**
     * Merges identifiers and bibliographic fields from a metadata lookup into the item and
     * re-parses it. Current values form the base and fields present in metaData overwrite them.
     * The result goes through parseDict with a null container, which sets collectionId to the
     * signed-in user's id.
     */
    public void addInfo(RCJSONObject metaData, String doi, String pmid)
    {
        RCJSONObject dataObject = new RCJSONObject();
        String existingValue = getObjectValue("title");
        if (existingValue != null)
        {
            dataObject.putObject("title", existingValue);
        }
        RCJSONArray aArrays = getObjectValueArray("authors");
        if (aArrays != null && aArrays.length() > 0)
        {
            dataObject.putObject("authors", aArrays);
        }
        existingValue = getObjectValue("journal");
        if (existingValue != null)
            dataObject.putObject("journal", existingValue);

        existingValue = getObjectValue("abbrev");
        if (existingValue != null)
            dataObject.putObject("journalisoabb", existingValue);
        int yearValue = getObjectValueInt("year");
        if (yearValue != 0)
        {
            dataObject.putObject("year", yearValue);
        }
        existingValue = getObjectValue("publisher");
        if (existingValue != null)
            dataObject.putObject("publisher", existingValue);
        existingValue = getObjectValue("abstract");
        if (existingValue != null)
            dataObject.putObject("abstract", existingValue);
        existingValue = getObjectValue("issn");
        if (existingValue != null)
            dataObject.putObject("issn", existingValue);
        existingValue = getObjectValue("eissn");
        if (existingValue != null)
            dataObject.putObject("eissn", existingValue);
        existingValue = getObjectValue("eisbn");
        if (existingValue != null)
            dataObject.putObject("eisbn", existingValue);
        existingValue = getObjectValue("isbn");
        if (existingValue != null)
            dataObject.putObject("isbn", existingValue);
        existingValue = getObjectValue("chapter");
        if (existingValue != null)
            dataObject.putObject("chapter", existingValue);

        // Stored pmid and doi are written after the arguments, so a stored value replaces a passed
        // one.
        if (doi != null)
            dataObject.putObject("doi", doi);
        if (pmid != null)
            dataObject.putObject("pmid", pmid);
        String existingPmid = getObjectValue("pmid");
        if (existingPmid != null)
            dataObject.putObject("pmid", existingPmid);
        if (doi != null)
            dataObject.putObject("doi", doi);
        String existingDoi = getObjectValue("doi");
        if (existingDoi != null)
            dataObject.putObject("doi", existingDoi);

        // Identifiers from metaData fill only empty ones: from the extIds object when present,
        // otherwise from the top-level pmid and doi.
        if (metaData != null && metaData.has("extIds"))
        {
            RCJSONObject eids = metaData.jsonObjectFor("extIds");
            if ((existingPmid == null || existingPmid.length() == 0) && eids.has("PMID"))
            {
                existingPmid = eids.getString("PMID");
                dataObject.putObject("pmid", existingPmid);
            }
            if ((existingDoi == null || existingDoi.length() == 0) && eids.has("DOI"))
            {
                existingDoi = eids.getString("DOI");
                dataObject.putObject("doi", existingDoi);
            }
        }
        else if (metaData != null)
        {
            if (existingPmid == null || existingPmid.length() == 0)
            {
                existingPmid = metaData.getString("pmid");
                dataObject.putObject("pmid", existingPmid);
            }
            if (existingDoi == null || existingDoi.length() == 0)
            {
                existingDoi = metaData.getString("doi");
                dataObject.putObject("doi", existingDoi);
            }
        }

        if (metaData!= null && metaData.has("abstract"))
            dataObject.putObject("abstract", metaData.getString("abstract"));

        // Authors given as a string are split with putStringArray; when the string form is null
        // the array form is used if valid.
        if (metaData!=null && metaData.has("authors"))
        {
            String authorsValue = metaData.getString("authors");
            if (authorsValue != null)
            {
                if (authorsValue.length() > 0)
                    dataObject.putStringArray("authors", authorsValue);
            }
            else
            {
                RCJSONArray preAuthors = metaData.getObjectJSONArray("authors");
                if (preAuthors.valid())
                    dataObject.putObject("authors", preAuthors);
            }
        }

        if (metaData != null && metaData.has("eissn"))
            dataObject.putObject("eissn", metaData.getString("eissn"));
        if (metaData != null && metaData.has("issn"))
            dataObject.putObject("issn", metaData.getString("issn"));
        if (metaData != null && metaData.has("eisbn"))
            dataObject.putObject("eisbn", metaData.getString("eisbn"));
        if (metaData != null && metaData.has("isbn"))
            dataObject.putObject("isbn", metaData.getString("isbn"));
        if (metaData != null && metaData.has("chapter"))
            dataObject.putObject("chapter", metaData.getString("chapter"));
        if (metaData != null && metaData.has("journal"))
            dataObject.putObject("journal", metaData.getString("journal"));
        if (metaData != null && metaData.has("publisher"))
            dataObject.putObject("publisher", metaData.getString("publisher"));
        if (metaData != null && metaData.has("title"))
            dataObject.putObject("title", metaData.getString("title"));
        if (metaData != null && metaData.has("volume"))
            dataObject.putObject("volume", metaData.getString("volume"));
        if (metaData != null && metaData.has("issue"))
            dataObject.putObject("issue", metaData.getString("issue"));
        if (metaData != null && metaData.has("year"))
            dataObject.putObject("year", metaData.getObjectInt("year"));

        boolean hasPdfUrl = false;

        // The first pdf_urls entry wins and pdf_url is used only without that list. Only pdf_urls
        // and url count as having a link.
        RCJSONArray pdfUrls = metaData != null ? metaData.getObjectJSONArray("pdf_urls") : null;
        if (pdfUrls != null && pdfUrls.valid() && pdfUrls.length() > 0)
        {
            final String pdfCandidate = pdfUrls.stringAt(0);
            if (pdfCandidate != null)
            {
                dataObject.putObject("pdf_url", pdfCandidate);
                hasPdfUrl = true;
            }
        }
        else if (metaData != null)
        {
            final String pdfCandidate = metaData.getString("pdf_url");
            if (pdfCandidate != null)
                dataObject.putObject("pdf_url", pdfCandidate);
        }

        final String urlCandidate = metaData != null ? metaData.getString("url") : null;
        if (urlCandidate != null)
        {
            dataObject.putObject("url", urlCandidate);
            hasPdfUrl = true;
        }

        // Without such a link a landing URL is built from the doi, URL-encoded, or failing that
        // from the pmid.
        if (!hasPdfUrl)
        {
            if (existingDoi != null && existingDoi.length() > 0)
            {
                try
                {
                    String url = String.format(Locale.ENGLISH, "https://dx.doi.org/%s", URLEncoder.encode(existingDoi, "UTF-8"));
                    dataObject.putObject("url", url);
                }
                catch (UnsupportedEncodingException exce) {}
            }
            else if (existingPmid != null && existingPmid.length() > 0)
            {
                String url = String.format(Locale.ENGLISH, "https://www.ncbi.nlm.nih.gov/pubmed/%s", existingPmid);
                dataObject.putObject("url", url);
            }
        }

        _itemUpdated = true;
        parseDict(dataObject, false, objectId, null);
    }

    /**
     * Runs on the manager's reload queue. Purchased items and collection items refresh metadata
     * first when they have a doi; an item with only a pmid asks the PMC id converter for one,
     * which only decides on the refresh and is not stored here. A failed refresh ends the run,
     * since refreshMetadata has already stopped the download. Any exception is reported.
     */
    private void downloadArticleData()
    {
        setStatusToPrepare(true);
        PdfDocManager.defaultManager().reloadQueue().submit(new Runnable()
        {
            public void run()
            {
                try {

                    _docStatus = PdfStatusPreparing;
                    getDocumentMetadata();

                   String uri;
                   String doi = null, pmid = null;

                    if ((_docTag & PdfDocTagPurchase)>0 || isCollectionItem())
                    {
                        doi = getObjectValue("doi");
                        pmid = getObjectValue("pmid");

                        if ((doi == null || doi.length() == 0) && pmid!=null && pmid.length()>0)
                        {
                            uri = String.format(Locale.ENGLISH,"https://www.ncbi.nlm.nih.gov/pmc/utils/idconv/v1.0/?ids=%s&format=json", pmid);
                            String result = Helpers.getUriContent(uri, false);
                            RCJSONObject dataObject = null;
                            if (result!=null)
                                dataObject = RCJSONObject.create(result);

                            if (dataObject != null)
                            {
                                RCJSONArray array = dataObject.getObjectJSONArray("records");
                                if (array!= null && array.length() > 0)
                                {
                                    RCJSONObject firstItem = array.jsonObjectFor(0);
                                    if (firstItem != null)
                                        doi = firstItem.stringForKey("doi");
                                }
                            }
                        }
                        if (doi != null && doi.length() > 0)
                        {
                            if (!refreshMetadata(false))
                                return;
                        }
                    }

                    // Status moves to Downloading and is saved before the file chain starts.
                    _docStatus = PdfStatusDownloading;
                    save();
                    getDocumentMetadata();
                    try {
                        continueDownloadProcedure();
                    } catch (Exception e) {
                        MainActivity.sentryError(e);
                    }
                }
                catch (Exception exception)
                {
                    MainActivity.sentryError(exception);
                }
            }
        });
    }

    /**
     * One path per file record. A file without a hash contributes "", since localUrlFrom returns
     * "" and only null is skipped; resetReadyStatus counts such entries as files.
     */
    public Vector<String> allFilesLocalPaths()
    {
        Vector<String> result = new Vector<>();
        int iCount;

        getDocumentFiles();

        iCount = _documentFilesdata.files.size();

        for(int i = 0; i < iCount; i++)
        {
            String tempPath = localUrlFrom(_documentFilesdata.files.get(i));
            if (tempPath != null)
                result.add(tempPath);
        }

        return result;
    }

    /**
     * Only paths whose files exist on disk.
     */
    public Vector<String> filesExistingPath()
    {
        Vector<String> allPaths = new Vector<>();
        String tempPath;

        int iCount;

        getDocumentFiles();

        iCount = _documentFilesdata.files.size();

        for(int i = 0; i < iCount; i++)
        {
            tempPath = localUrlFrom(_documentFilesdata.files.get(i));
            if (tempPath != null && Helpers.fileExists(tempPath))
                allPaths.add(tempPath);
        }

        return allPaths;
    }

    public int articleIdFor(String shaCheck)
    {
        getDocumentFiles();
        return _documentFilesdata.articleIdFor(shaCheck);
    }

    public String shaFor(int index)
    {
        getDocumentFiles();
        return _documentFilesdata.shaFor(index);
    }

    public boolean hasNote()
    {
        return (_docTag & PdfDocTagHasNotes) > 0;
    }

    /**
     * Recomputes PdfDocTagHasNotes. Non-empty notes set it. Otherwise a cached annotation check
     * decides: checked with annotations sets it, checked without annotations leaves it unchanged.
     * With no check cached, annotations are loaded and the checked, count and notes bits are set
     * or cleared together. With checkRemote the item is saved only when the tag changed.
     */
    public void setHasNotes(boolean checkRemote)
    {
        String notes;
        int status = _docTag;
        notes = getObjectValue("notes");
        if (notes != null)
        {
            if (notes.length()>0)
            {
                _docTag |= PdfDocTagHasNotes;
                if (checkRemote && status != _docTag)
                    save();
                return;
            }
        }
        if ((_docTag & PdfDocTagAnnotsChecked) > 0 && (_docTag & PdfDocTagAnnotsHasCount) > 0)
        {
            _docTag |= PdfDocTagHasNotes;
            if (checkRemote && status != _docTag)
                save();
            return;
        }
        else if ((_docTag & PdfDocTagAnnotsChecked) > 0)
        {
            if (checkRemote && status != _docTag)
                save();
            return;
        }
        else
        {
            ItemAnnotations annotations;
            annotations = getDocumentAnnots();

            _docTag |= PdfDocTagAnnotsChecked;

            if (annotations!= null && annotations.hasAnnots())
                _docTag |= (PdfDocTagHasNotes|PdfDocTagAnnotsHasCount);
            else
                _docTag &=~(PdfDocTagHasNotes|PdfDocTagAnnotsHasCount);
            if (checkRemote && status != _docTag)
                save();
        }
    }

    /**
     * Makes the next setHasNotes load annotations again.
     */
    public void clearAnnotsTag()
    {
        _docTag &=~PdfDocTagAnnotsChecked;
    }
    public void setAnnotsTag(boolean hasAnnots)
    {
        _docTag |=PdfDocTagAnnotsChecked;
        if (hasAnnots)
        {
            _docTag |= PdfDocTagAnnotsHasCount;
            return;
        }

        _docTag &= ~PdfDocTagAnnotsHasCount;
    }
    /**
     * Sets the note bits from a server record: empty or missing user_data means checked with no
     * notes; otherwise the count bit follows the annotations array, and notes are flagged when the
     * notes text is non-empty or any annotation exists.
     */
    public void setHasNotesFromData(RCJSONObject original)
    {
        RCJSONObject dataObject;
        RCJSONArray notesArray;
        dataObject = original.jsonObjectFor("user_data");
        if (dataObject == null||dataObject.length()==0)
        {
            _docTag |= PdfDocTagAnnotsChecked;
            _docTag &= ~(PdfDocTagHasNotes | PdfDocTagAnnotsHasCount);
            return;
        }

        notesArray = dataObject.getObjectJSONArray("annotations");
        _docTag |= PdfDocTagAnnotsChecked;
        if (notesArray != null && notesArray.length()> 0 )
            _docTag |= PdfDocTagAnnotsHasCount;
        else
            _docTag &= ~PdfDocTagAnnotsHasCount;

        String notes = dataObject.stringForKey("notes");

        if (notes!=null && notes.length()>0)
        {
            _docTag |= PdfDocTagHasNotes;
            return;
        }
        if (notesArray != null && notesArray.length()> 0 )
        {
            _docTag |= PdfDocTagHasNotes;
            return;
        }
        _docTag  &= ~PdfDocTagHasNotes;
    }

    /**
     * Imports the file, then hashes the item's first file and marks the item Ready. The status is
     * set after any save the import makes, so it stays in memory until the next save.
     */
    public void copyLocalFile(String localUri, boolean merge)
    {
        DownloadVerifier.DownloadData data = new DownloadVerifier.DownloadData();
        data.localUri = localUri;
        importIfNeeded(data);

        String localPath = filePath(0);
        if (localPath == null)
            return;

        _docPdfHash = Helpers.sha256ForFile(localPath);
        storeObjectValue(_docPdfHash, "primary_file_hash");
        _docStatus = PdfStatusReady;
    }

    /**
     * Title precedence: the PDF's own title, then the given title, then the last path segment,
     * then the hash. A missing file gives an empty object. For a file with no embedded title and a
     * null title, /x/paper.pdf gives paper.pdf.
     */
    public static RCJSONObject infoFromFile(String filePath, String hash, String title)
    {
        if (!Helpers.fileExists(filePath))
            return new RCJSONObject();

        RCJSONObject info = new RCJSONObject();
        PdfReaderView.addDocInfo(filePath, info);

        String docTitle = info.stringForKey("title");
        if (docTitle != null && docTitle.length() != 0)
            title = docTitle;

        if (title == null || title.length() == 0)
        {
            try
            {
                String lastPathSegment = Uri.parse(filePath).getLastPathSegment();
                if (lastPathSegment != null && lastPathSegment.length() > 0)
                    title = lastPathSegment;
            }
            catch (Exception e) {}
        }

        info.putObject("title", title == null || title.length() == 0 ? hash : title);
        info.putObject("hash", hash);
        info.setObjectForKey(Helpers.fileSize(filePath), "filesize");
        return info;
    }

    public void markNotResolved()
    {
        _docTag |= PdfDocTagNotResolved;
    }

    /**
     * Called when resolution finishes. Ready is set before resetReadyStatus so a leftover
     * Preparing or Downloading cannot block the recompute, then isValidDoc refreshes the files bit
     * before the save.
     */
    private void finalizeResolving(boolean silent)
    {
        Helpers.log("renvira", String.format(Locale.ENGLISH, "finalizeResolving %s %d %s ", objectId, _docTag, getDisplayTitle()));
        try
        {
            _docTag &= ~PdfDocTagNotResolved;
            _docStatus = PdfStatusReady;
            resetReadyStatus(false);
            isValidDoc();
            save();
            Notifications.defaultNot().notify("item:updated", objectId, null);
            MainActivity.main().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Notifications.defaultNot().notify("item:recreated", objectId, null);
                }
            });
        }
        catch (Exception e)
        {
            MainActivity.sentryError(e);
        }
    }

    /**
     * Builds a Scholar search from up to 10 title words; when that yields fewer than 5 words, up
     * to 10 abstract words are added, then up to 10 author names if still fewer than 5. A
     * four-word title therefore brings in abstract words. Words are escaped and joined with '+'.
     */
    public String webSearchUri()
    {
        String title = getObjectValue("title");
        RCJSONArray authors = getObjectValueArray("authors");
        String abstractVal = getObjectValue("abstract", 256);

        Vector<String> words = new Vector<>();

        if (title != null && title.length() > 0)
        {
            Vector<String> titleWords = Helpers.components(title, " ");
            for (int i = 0; i < 10 && i < titleWords.size(); i++)
                words.add(titleWords.get(i));
        }

        if (words.size() < 5 && abstractVal != null && abstractVal.length() > 0)
        {
            Vector<String> abstractWords = Helpers.components(abstractVal, " ");
            for (int i = 0; i < 10 && i < abstractWords.size(); i++)
                words.add(abstractWords.get(i));
        }

        if (words.size() < 5 && authors != null && authors.length() > 0)
        {
            for (int i = 0; i < 10 && i < authors.length(); i++)
                words.add(authors.stringAt(i));
        }

        Vector<String> escapedWords = new Vector<>();
        for (String word : words)
            escapedWords.add(Helpers.stringWithEscapeChars(word));

        return "https://scholar.google.com/scholar?hl=en&btnG=&as_sdt=1.&as_sdtp=on&q=" + Helpers.joined(escapedWords, "+");
    }

    /**
     * Returns false when no URL exists for uriType. Search and recommendation items are imported
     * first, but this object stays non-collection, so only collection items start a download here.
     */
    public boolean searchForArticle(String viewId, int uriType)
    {
        String remoteUrl = remoteUrlFor(uriType);
        if (remoteUrl == null || remoteUrl.length() == 0)
            return false;

        // The URI type is kept for the entry resumeDownload builds when the item has no file
        // records.
        _currentRemoteUriType = uriType;
        _referentViewId = viewId;

        if (isSearchItem() || isRecommItem())
            importIntoRenvira();

        if (isCollectionItem())
        {
            startSearch(viewId);
            return true;
        }
        return false;
    }

    public void startSearch(String viewId)
    {
        startDownload(viewId, true);
    }

    /**
     * Adds a downloaded or copied PDF as a file record unless the item is a search or
     * recommendation item, the file cannot be hashed, or its hash is already attached. In an item
     * without a primary file the new file's hash becomes the primary hash. The new record is
     * flagged with merge and resolve and queued for upload.
     */
    public void finalizeFileImport(String filePath, boolean merge)
    {
        if (isSearchItem() || isRecommItem() || filePath == null)
            return;

        String hash = Helpers.sha256ForFile(filePath);
        if (hash == null)
            return;

        getDocumentFiles();
        boolean hasPrimary = false;
        // Notes whether a primary file exists; a matching hash ends the import.
        for (ItemFileObject fileObject : _documentFilesdata.files)
        {
            if (fileObject.isPrimary())
                hasPrimary = true;
            // already imported
            if (hash.equals(fileObject.fileHash))
                return;
        }

        String lastPathSegment = Uri.parse(filePath).getLastPathSegment();
        RCJSONObject fileInfo = new RCJSONObject();
        fileInfo.putObject("file_type", "pdf");
        fileInfo.putObject("name", lastPathSegment);
        fileInfo.putObject("sha256", Helpers.sha256ForFile(filePath));
        fileInfo.putObject("size", (int) Helpers.fileSize(filePath));
        PDFTools.addPagesInfo(fileInfo, filePath);
        fileInfo.setObjectForKey(Helpers.dateNow(), "created");
        fileInfo.setObjectForKey(Helpers.dateNow(), "modified");

        String title = getObjectValue("title");
        if (title != null && title.length() > 0)
            title = title.trim();

        if (!fileInfo.has("name"))
        {
            if (title != null && title.length() > 0)
                fileInfo.setObjectForKey(title, "name");
            else
                fileInfo.setObjectForKey(lastPathSegment, "name");
            fileInfo.setObjectForKey(hash, "sha256");
            fileInfo.setObjectForKey(Helpers.fileSize(filePath), "size");
            fileInfo.setObjectForKey("article", "type");
        }

        ItemFileObject newFile = _documentFilesdata.addFile(fileInfo, true);
        if (newFile == null)
            return;

        if (!hasPrimary)
        {
            storeObjectValue(hash, "primary_file_hash");
            saveWithJson(null);
        }

        RCJSONObject custom = new RCJSONObject();
        custom.setObjectForKey(merge, "merge");
        custom.setObjectForKey(true, "resolve");
        newFile.storeObjectValue(custom, "_custom");
        SyncTask.bulkAddFile(newFile, merge, true);
    }

    /**
     * Any doi, pmid or title is enough; otherwise stored files decide.
     */
    public boolean canBeDownloaded()
    {
        String doi = getObjectValue("doi");
        String pmid = getObjectValue("pmid");

        if (doi != null && doi.length() > 0)
            return true;
        if (pmid != null && pmid.length() > 0)
            return true;

        String title = getObjectValue("title");
        if (title != null && title.length() > 0)
            return true;

        return getDocumentFiles().hasFiles();
    }

    /**
     * Reads doi and pmid from extIds when valid, else from the top level, writes them into ids[0]
     * and ids[1] (ids needs two slots), and looks up a non-deleted personal-collection item with
     * the non-empty ones. Returns null when neither is set.
     */
    private String checkForDuplicate(RCJSONObject metaData, String[] ids)
    {
        RCJSONObject eids = metaData.jsonObjectFor("extIds");
        String pmid;
        String doi;
        if (!eids.valid())
        {
            pmid = metaData.getString("pmid");
            doi = metaData.getString("doi");
        }
        else
        {
            pmid = eids.getString("PMID");
            doi = eids.getString("DOI");
        }
        ids[0] = doi;
        ids[1] = pmid;

        if (doi == null && pmid == null)
            return null;

        HashMap<String, Object> criteria = new HashMap<>();
        if (doi != null && doi.length() > 0)
            criteria.put("doi", doi);
        if (pmid != null && pmid.length() > 0)
            criteria.put("pmid", pmid);

        if (criteria.size() == 0)
            return null;

        criteria.put("deleted", 0);
        criteria.put("collection_id", Settings.Companion.getUserId());
        return SQLDB.items().idVal(criteria);
    }

    /**
     * Drops the three caches; the next getter call reloads from the database.
     */
    public void resetDbData()
    {
        _documentMetadata = null;
        _documentFilesdata = null;
        _documentAnnotsdata = null;
    }

    public boolean isBook()
    {
        String eisbn = getObjectValue("eisbn");
        String isbn = getObjectValue("isbn");
        return (eisbn != null && eisbn.length() > 0) || (isbn != null && isbn.length() > 0);
    }

    /**
     * Prefixes book titles with the localized book label and appends ": " plus the chapter when
     * set, giving "<label> Atlas: 3" for title Atlas and chapter 3.
     */
    String bookTitle(String title)
    {
        String eisbn = getObjectValue("eisbn");
        String isbn = getObjectValue("isbn");
        String chapter = getObjectValue("chapter");

        if ((eisbn != null && eisbn.length() > 0) || (isbn != null && isbn.length() > 0))
        {
            String prefix = MainActivity.context().getResources().getString(R.string.document_book) + " ";
            title = prefix + title;
            if (chapter != null && chapter.length() > 0)
            {
                title = title + ": ";
                title = title + chapter;
            }
        }
        return title;
    }

    /**
     * Shows the trimmed, HTML-decoded title when hasValidTitle accepts the stored one; otherwise a
     * default title chosen by kind, synced items first, then collection, recommendation and search
     * items.
     */
    public String getDisplayTitle()
    {
        String title = getObjectValue("title");
        if (title != null)
        {
            title = title.trim();
            if (title.length() > 0)
                title = Helpers.fromHtml(title).toString();
        }

        if (hasValidTitle() && title != null && title.length() > 0)
            return bookTitle(title);

        if (syncedItem())
            return MainActivity.main().getString(R.string.deftitle_collection);
        if (isCollectionItem())
            return MainActivity.main().getString(R.string.deftitle_local);
        if (isRecommItem())
            return MainActivity.main().getString(R.string.deftitle_recomm);
        if (isSearchItem())
            return MainActivity.main().getString(R.string.deftitle_search);

        String path = filePath(0);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Derives status and bits from the files on disk, unless a download is preparing or running.
     * Any file record sets HasFiles, any file on disk makes the item Ready, and the first file on
     * disk sets MainDownloaded. With three files and only the second present: HasFiles set, Ready,
     * MainDownloaded cleared.
     */
    public void resetReadyStatus(boolean save)
    {
        if (_docStatus == PdfStatusPreparing || _docStatus == PdfStatusDownloading)
            return;

        Vector<String> paths = allFilesLocalPaths();
        int count = 0;
        boolean anyExists = false;
        boolean mainExists = false;

        for (String path : paths)
        {
            boolean fileExists = Helpers.fileExists(path);
            anyExists |= fileExists;
            if (count == 0)
                mainExists |= fileExists;
            count++;
        }

        if (count > 0)
            _docTag |= PdfDocTagHasFiles;
        else
            _docTag &= ~PdfDocTagHasFiles;

        if (anyExists)
            _docStatus = PdfStatusReady;
        else
            _docStatus = PdfStatusNone;

        if (mainExists)
            _docTag |= PdfDocTagMainDownloaded;
        else
            _docTag &= ~PdfDocTagMainDownloaded;

        if (save)
            save();
    }

    /**
     * Hashes the first file when it exists and stores the result as primary hash and in docSha256.
     */
    public void verifyHash()
    {
        String localPath = filePath(0);
        if (localPath == null || !Helpers.fileExists(localPath))
            return;

        String hash = Helpers.sha256ForFile(localPath);
        if (hash != null)
        {
            docSha256 = hash;
            storeObjectValue(hash, "primary_file_hash");
        }
    }

    /**
     * Returns true only when the notes changed and an update was queued. An equal value does
     * nothing; a null note when none exists only refreshes the notes bit. A change is stored, the
     * bit recomputed without its own save, the full-text row flagged and the item saved before the
     * partial update is queued.
     */
    public boolean updateDocumentNotes(String note)
    {
        boolean updated = false;
        String oldValue = getObjectValue("notes");
        if (oldValue != null && oldValue.equals(note))
            return updated;
        if ((note == null) && ((oldValue == null) || (oldValue.length() == 0)))
        {
            setHasNotes(true);
            return updated;
        }

        storeObjectValue(note, "notes");
        this.setHasNotes(false);
        updated = true;
        this._itemUpdated = true;
        saveWithJson(null);
        final String finalNote = note;
        RCJSONObject finalData = new RCJSONObject();
        finalData.setObjectForKey(new RCJSONObject() {{ putObject("notes", finalNote); }}, "user_data");
        SyncTask.bulkUpdate(this, finalData);
        return updated;
    }

    /**
     * Rejects null and empty titles, and any title of exactly 76 characters ending in ".pdf".
     */
    public boolean hasValidTitle()
    {
        String title = getObjectValue("title");
        if (title==null)
            return false;
        if (title.length()==0)
            return false;

        if (title.endsWith(".pdf") && title.length() == 76)
            return false;
        return true;
    }

    /**
     * Expired when the item's expires date is now or earlier; no date means not expired.
     */
    private boolean fileExpired(RCJSONObject fileData)
    {
        boolean isExpired;
        String expireDate = getObjectValue("expires");
        if (expireDate == null || expireDate.length() == 0)
            return false;
        Date toExpire = Helpers.dateFromString(expireDate);
        isExpired = !toExpire.after(new Date());

        return isExpired;
    }

    private boolean haveExpiredFiles()
    {
        RCJSONArray jar;
        jar =  getObjectValueArray("files");
        if (jar == null || jar.length() == 0)
            return false;
        int iCount = jar.length();
        RCJSONObject tempObject;

        for(int i = 0; i < iCount; i++)
        {
            tempObject = jar.jsonObjectFor(i);
            if (fileExpired(tempObject))
                return true;
        }

        return false;
    }
    /**
     * Search and recommendation items never count as expired.
     */
    public boolean articleRentalExpired()
    {
        boolean d_ex = false;

        if (isSearchItem() || isRecommItem())
            return false;

        if (haveExpiredFiles())
            return d_ex;

        // When removeExpiredFiles drops any file, a running download stops and status is
        // recomputed, saved and shown; the result says whether files were removed.
        d_ex = getDocumentFiles().removeExpiredFiles();

        if (d_ex)
        {
            if (_docStatus == PdfStatusDownloading)
                stopDownload();
            resetReadyStatus(false);
            save();
            refreshViews(true, true);
        }

        return d_ex;
    }

    /**
     * Never returns null: creation failures are reported and an empty session is used.
     */
    public MetricsSession metricsSession()
    {
        try
        {
            if (_metricsSession == null)
                _metricsSession = MetricsBuffer.buffer().createSessionFromDoc(this);

        }
        catch (Exception e)
        {
            MainActivity.sentryError(e);
        }
        if (_metricsSession == null)
            _metricsSession = new MetricsSession();

        return _metricsSession;
    }

    /**
     * A valid session is stored and the buffer sent; the session is dropped either way, so the
     * next call creates a new one.
     */
    public void flushMetricsSession()
    {
        boolean valid = false;
        if (_metricsSession != null && _metricsSession.isValid())
        {
            _metricsSession.store();
            valid = true;
        }
        _metricsSession = null;
        if (valid)
            MetricsBuffer.buffer().send();
    }
    /**
     * Applies the difference between two tag lists to the tag index. With new [a, b] and old [b,
     * c], a is added and c removed while b is untouched. Removed tags also drop the item's row
     * from the tag view. Returns true and sets hasTagsChanged when anything changed.
     */
    public boolean mergeHashTags(RCJSONArray newTags, RCJSONArray oldTags, AtomicBoolean hasTagsChanged)
    {

        if (collectionId == null)
            return false;
        boolean changed = false;
        Vector<String> addData = new Vector<>();
        Vector<String> removeData = new Vector<>();

        Helpers.arrayDiff(newTags, oldTags, addData, removeData);

        if (removeData.size() > 0 || addData.size() > 0)
            changed = true;
        else
            return false;

        HashMap processed = new HashMap();
        String itemId;

        itemId = objectId;

        // process first what we need to add
        for (String tag: addData)
        {
            // A tag is handled at most once and adds go first, so a tag in both lists is only
            // added.
            if (processed.containsKey(tag))
                continue;
            processed.put(tag, "");
            ItemTagsObject.tagAddItem(itemId, tag, collectionId);
        }

        for (String tag: removeData)
        {
            if (processed.containsKey(tag))
                continue;
            processed.put(tag, "");
            ItemTagsObject.tagItemRemove(itemId, tag, collectionId);
            MainActivity.views().removeViewItemForRowid(_webOnlyMode ? ViewTypeImpl.ViewType_WebOnlyTags : ViewTypeImpl.ViewType_Tags,
                    collectionId, this.loadRowId());
        }

        if (collectionId != null && ((removeData.size() > 0) || (addData.size() > 0)) && hasTagsChanged != null)
            hasTagsChanged.set(true);

        return changed;
    }

    /**
     * The cache is replaced only when the database update succeeds.
     */
    public boolean updateMetrics(RCJSONObject values)
    {
        if (values == null)
            return false;

        boolean updated = SQLDB.metrics().update(objectId, values);
        if (updated)
        {
            _documentMetrics = values;
        }

        return updated;

    }
    /**
     * Unlike getDocumentMetadata this may return null when nothing is stored.
     */
    public RCJSONObject getDocumentMetrics()
    {
        if (_documentMetrics == null)
        {
            RCJSONObject metrics = SQLDB.items().metrics(objectId);
            if (metrics!=null)
                _documentMetrics = metrics;
        }

        return _documentMetrics;
    }
    /**
     * Removes the item from the index entry of every stored tag, each name once, without changing
     * the item's own tag list. Sets hasTagsChanged when there was any tag.
     */
    public void removeTags(AtomicBoolean hasTagsChanged)
    {

        if (collectionId == null)
            return;

        RCJSONObject addedItems = new RCJSONObject();
        RCJSONObject data = this.jsonData();

        RCJSONArray array = null;
        if (data != null)
            array = data.jsonObjectFor("user_data").getObjectJSONArray("tags");
        if (array == null || array.length() == 0)
            return;

        String collectionIdLocal = collectionId;

        for (int i = 0; i < array.length(); i++)
        {
            String iValue = array.stringAt(i);
            if (addedItems.has(iValue))
                continue;
            addedItems.setObjectForKey("", iValue);

            ItemTagsObject.tagItemRemove(objectId, iValue, collectionIdLocal);
        }

        if (collectionIdLocal != null && array.length() > 0 && hasTagsChanged != null)
            hasTagsChanged.set(true);
    }
    /**
     * Shared means a collection item whose collection id does not start with the user's id.
     */
    public boolean isSharedItem()
    {
        String collectionIdLocal = collectionId;

        if (collectionIdLocal.startsWith("search"))
            return false;
        if (collectionIdLocal.startsWith("recom"))
            return false;
        if (!collectionIdLocal.startsWith(Settings.Companion.getUserId()))
            return true;
        return false;
    }

    /**
     * Temporary downloads (file id Integer.MAX_VALUE) are never imported.
     */
    public boolean importIfNeeded(DownloadVerifier.DownloadData data)
    {
        if (data.fileid == Integer.MAX_VALUE)
            return false;
        return importFileIfNeeded(data.localUri, false);
    }

    /**
     * Returns true only when a new file record was added. A file whose hash matches a record is
     * moved to that record's path when nothing is there yet, and false is returned either way. A
     * new file is moved, or copied when the move fails, to <storage>/<hash>.pdf and registered by
     * finalizeFileImport.
     */
    public boolean importFileIfNeeded(String filePath, Boolean merge)
    {
        String hash = Helpers.sha256ForFile(filePath);
        if (hash == null || hash.length() == 0)
            return false;

        Vector<ItemFileObject> files = getDocumentFiles().files;
        ItemFileObject existingFile = null;
        if (files != null && files.size() > 0)
        {
            for (ItemFileObject fileObject : files)
            {
                RCJSONObject fileData = fileObject.jsonData();
                String fileHash = fileData.stringForKey("sha256");
                if (fileHash != null && fileHash.equals(hash))
                    existingFile = fileObject;
                String fileType = fileData.stringForKey("type");
                if (fileType != null)
                    fileType.equals("article");
            }
        }

        if (existingFile != null)
        {
            String existingPath = existingFile.getFilePathFromData();
            if (existingPath != null && existingPath.length() != 0)
            {
                if (Helpers.fileExists(existingPath))
                    return false;
                Helpers.moveFile(filePath, existingPath);
            }
            return false;
        }

        String shortName = String.format(Locale.ENGLISH, "%s.%s", hash, "pdf");
        String destPath = String.format("%s/%s", PdfDocManager.defaultManager().pdfsPathForStorage(), shortName);
        if (!Helpers.moveFile(filePath, destPath))
            Helpers.fileCopy(filePath, destPath);

        finalizeFileImport(destPath, merge);
        return true;
    }

    /**
     * Restores the values storeObjects wrote, plus the web-only mode from its tag bit.
     */
    @Override
    public boolean parseLocalData(RCJSONObject data)
    {
        boolean result = super.parseLocalData(data);
        if (result)
        {
            itemtag = getObjectValue("itemtag");
            _docStatus = getObjectValueInt("status");
            // a download can't survive a reload
            if (_docStatus == PdfStatusDownloading || _docStatus == PdfStatusPreparing)
                _docStatus = PdfStatusNone;
            _docTag = getObjectValueInt("tag");
            _docDeleted = getObjectValueInt("deleted");
            _webOnlyMode = (_docTag & PdfDocTagWebOnly) > 0;
            collectionOrigin = data.stringForKey("collection_origin");
        }
        return result;
    }

    public void setCreatedDate()
    {
        storeObjectValue(Helpers.dateNow(), "created");
        storeObjectValue(Helpers.dateNow(), "modified");
    }

    /**
     * Works on a clone of the stored tags. Returns false for an empty tag or one already present;
     * otherwise stores, saves, queues the full tag list as a partial update and notifies the
     * collection's tag views.
     */
    public boolean tagAdd(String tag)
    {
        if (tag == null || tag.length() == 0)
            return false;

        RCJSONArray existingTags = getObjectValueArray("tags");
        RCJSONArray tagsNew;
        if (existingTags != null)
            tagsNew = RCJSONArray.clone(existingTags);
        else
            tagsNew = new RCJSONArray();

        if (tagsNew.indexOf(tag) >= 0)
            return false;

        tagsNew.put(tag);
        storeObjectValue(tagsNew, "tags");
        _itemUpdated = true;
        saveWithJson(null);

        RCJSONObject finalData = new RCJSONObject();
        finalData.setObjectForKey(new RCJSONObject() {{ putObject("tags", tagsNew); }}, "user_data");
        SyncTask.bulkUpdate(this, finalData);

        if (collectionId != null)
            Notifications.defaultNot().notify("tags:update", collectionId, null);
        return true;
    }

    /**
     * Mirror of tagAdd: false when there are no tags or the tag is absent.
     */
    public boolean tagRemove(String tag)
    {
        if (tag == null || tag.length() == 0)
            return false;

        RCJSONArray existingTags = getObjectValueArray("tags");
        if (existingTags == null)
            return false;

        RCJSONArray tagsNew = RCJSONArray.clone(existingTags);
        if (tagsNew.indexOf(tag) < 0)
            return false;

        tagsNew.removeObject(tag);
        storeObjectValue(tagsNew, "tags");
        _itemUpdated = true;
        saveWithJson(null);

        RCJSONObject finalData = new RCJSONObject();
        finalData.setObjectForKey(new RCJSONObject() {{ putObject("tags", tagsNew); }}, "user_data");
        SyncTask.bulkUpdate(this, finalData);

        if (collectionId != null)
            Notifications.defaultNot().notify("tags:update", collectionId, null);
        return true;
    }

    /**
     * Brings the tag index in line with a new list, a null list counting as empty. merge with
     * stored tags diffs against them; merge without stored tags, or no merge after every stored
     * tag is removed from the index, adds all new tags.
     */
    public void updateTagsData(RCJSONArray tags, boolean merge, AtomicBoolean hasTagsChanged)
    {
        if (tags == null)
            tags = new RCJSONArray();

        RCJSONArray newTags = new RCJSONArray();
        if (tags != null && tags.length() > 0)
            newTags.append(tags);

        if (merge)
        {
            RCJSONObject data = jsonData();
            if (data != null)
            {
                RCJSONArray oldTags = data.jsonObjectFor("user_data").arrayForKey("tags");
                if (oldTags != null && oldTags.length() > 0)
                {
                    mergeHashTags(newTags, oldTags, hasTagsChanged);
                    return;
                }
            }
        }
        else
            removeTags(hasTagsChanged);

        mergeHashTags(newTags, new RCJSONArray(), hasTagsChanged);
    }

    /**
     * Records what a server record changes and takes over its bookkeeping fields. Changes in
     * user_data other than view and modification bookkeeping set PdfDocTagSyncItemChanged; a notes
     * change sets PdfDocTagSyncNotesChanged instead. The purchase bit follows a non-empty
     * purchased value.
     */
    public void mergeSyncData(RCJSONObject data, boolean full)
    {
        if (data == null)
            return;

        RCJSONObject diff = diffWith(data);
        if (diff.valid() && diff.has("user_data"))
        {
            RCJSONObject userDiff = diff.jsonObjectFor("user_data");
            userDiff.removeObjectForKey("last_annotated");
            userDiff.removeObjectForKey("last_read");
            userDiff.removeObjectForKey("last_read_total");
            userDiff.removeObjectForKey("modifiedby");
            userDiff.removeObjectForKey("view_count");
            userDiff.removeObjectForKey("view_count_total");
            userDiff.removeObjectForKey("modified");
            if (userDiff.has("notes"))
            {
                _docTag |= PdfDocTagSyncNotesChanged;
                userDiff.removeObjectForKey("notes");
            }
            if (userDiff.length() > 0)
                _docTag |= PdfDocTagSyncItemChanged;
        }

        RCJSONObject userData = data.jsonObjectFor("user_data");
        // With an id in the record, a built id is used only when the object has none yet; when no
        // id can be built a fresh GUID replaces objectId. rowId is dropped either way.
        if (data.has("id"))
        {
            String builtId = SyncedObject.buildId(data);
            if (builtId != null)
            {
                if (objectId == null || objectId.length() == 0)
                    objectId = builtId;
            }
            else
                objectId = Settings.Companion.generateNewGUID();
            rowId = null;
        }

        String purchased = data.stringForKey("purchased");
        if (purchased != null && purchased.length() > 0)
            _docTag |= PdfDocTagPurchase;
        else
            _docTag &= ~PdfDocTagPurchase;

        storeObjectValue(_docStatus, "status");
        storeObjectValue(_docTag, "tag");

        // A sequence in the record becomes syncSeq, which later annotation and file parsing
        // receive.
        Integer seq = data.numberForKey("seq");
        if (seq != null)
            syncSeq = seq;

        // A non-empty collection id moves the object to that collection both in memory and in
        // storage.
        String collId = data.stringForKey("collection_id");
        if (collId != null && collId.length() > 0)
        {
            storeObjectValue(collId, "collection_id");
            collectionId = collId;
        }

        // A missing deleted value is stored as 0.
        Integer deletedValue = data.numberForKey("deleted");
        if (deletedValue != null)
            storeObjectValue(deletedValue, "deleted");
        else
            storeObjectValue(0, "deleted");

        // data must carry user_data, as its modified date is read here.
        dateModified = userData.stringForKey("modified");
    }

    /**
     * Removes the paths key from each annotation in user_data and drops null entries.
     */
    private void stripAnnotPaths(RCJSONObject data)
    {
        RCJSONObject userData = data.jsonObjectFor("user_data");
        if (userData == null)
            return;

        RCJSONArray annotations = userData.getObjectJSONArray("annotations");
        if (annotations == null || annotations.length() == 0)
            return;

        RCJSONArray stripped = new RCJSONArray();
        for (int i = 0; i < annotations.length(); i++)
        {
            RCJSONObject annot = annotations.jsonObjectFor(i);
            if (annot == null)
                continue;
            if (annot.objectForKey("paths") != null)
                annot.removeObjectForKey("paths");
            stripped.put(annot);
        }
        userData.putObject("annotations", stripped);
        data.setObjectForKey(userData, "user_data");
    }

    @Override
    public int saveWithJson(RCJSONObject data)
    {
        // null saves the current JSON; with no JSON at all, 0 is returned without saving.
        if (data == null)
            data = jsonData();
        if (data == null)
            return 0;

        // annotations are stored separately
        RCJSONObject userData = data.jsonObjectFor("user_data");
        if (userData != null && userData.has("annotations"))
            userData.remove("annotations");

        int result = super.saveWithJson(data);
        if (!_webOnlyMode)
        {
            // 2: existing row updated, 1: new row inserted
            if (result == 2)
                updateIntoFts();
            else if (result == 1)
                insertIntoFts();
        }
        return result;
    }

    /**
     * Inserts the full-text row for rowId with the pending annotation texts when both are loaded
     * and flagged, otherwise with empty texts; a no-op for web-only items.
     */
    public void insertIntoFts()
    {
        if (_webOnlyMode)
            return;

        if ((annotsUpdatedNote || annotsUpdatedText) && annotsNote != null && annotsText != null)
        {
            SQLDB.itemsFts().insertFts(rowId, annotsText, annotsNote);
            annotsUpdatedNote = false;
            annotsUpdatedText = false;
        }
        else
            SQLDB.itemsFts().insertFts(rowId, "", "");

        flushAnnotsData();
    }

    /**
     * Refreshes the full-text row only after a change flagged by _itemUpdated, then writes any
     * pending annotation texts.
     */
    public void updateIntoFts()
    {
        if (_webOnlyMode)
            return;

        if (_itemUpdated)
        {
            SQLDB.itemsFts().updateFts(rowId);
            _itemUpdated = false;
        }
        flushAnnotsData();
    }

    /**
     * Stores the first and last entries of article.authors; with [A, B, C] they are A and C, and a
     * single author fills both.
     */
    public void updateFirstLastAuthor(RCJSONObject data)
    {
        RCJSONObject article = data.jsonObjectFor("article");
        if (article == null)
            return;

        RCJSONArray authors = article.arrayForKey("authors");
        if (authors == null || authors.length() == 0)
            return;

        String firstAuthor = authors.stringAt(0);
        if (firstAuthor != null)
            storeObjectValue(firstAuthor, "authors_first");

        String lastAuthor = authors.stringAt(authors.length() - 1);
        if (lastAuthor != null)
            storeObjectValue(lastAuthor, "authors_last");
    }

    /**
     * mergeSyncData runs before the base parse, so its diff compares the record with the values
     * held so far. The local unsent view counter restarts at 0. A full record also replaces files,
     * primary hash, note bits, annotations and tags.
     */
    @Override
    public boolean parseSyncData(RCJSONObject data, boolean full, AtomicBoolean hasTagsChanged)
    {
        mergeSyncData(data, full);
        super.parseSyncData(data, false, hasTagsChanged);
        itemtag = "";
        updateFirstLastAuthor(data);
        storeObjectValue(0, "view_count_add");

        if (full)
        {
            RCJSONArray files = data.arrayForKey("files");
            if (files != null && files.length() > 0)
            {
                // The first file's sha256 becomes the primary hash; no files clears it to "".
                String hash = files.jsonObjectFor(0).stringForKey("sha256");
                if (hash != null)
                {
                    _docPdfHash = hash;
                    storeObjectValue(hash, "primary_file_hash");
                }
            }
            else
            {
                _docPdfHash = "";
                storeObjectValue("", "primary_file_hash");
            }
            updateFilesData(files, true);
            setHasNotesFromData(data);

            RCJSONObject userData = data.jsonObjectFor("user_data");
            RCJSONArray annotations = userData.arrayForKey("annotations");
            // Annotations are merged without clearing; without any, the cached texts become empty
            // strings.
            if (annotations != null)
                updateAnnotsData(annotations, false);
            else
            {
                annotsNote = new String();
                annotsText = new String();
            }
            // Tags replace the stored ones instead of being merged.
            updateTagsData(userData.arrayForKey("tags"), false, hasTagsChanged);
            storeSync(data);
        }

        _itemUpdated = true;
        return true;
    }

    /**
     * Applies one server record to a web-only item. Returns 0 for a record without id, -1 when the
     * item is deleted or skipped, else the item's row id. A record marked deleted wipes the local
     * copy; a locally deleted item only loses its row in views. A download running before the
     * update is stopped when the item now has files.
     */
    public static int handleWebOnlyData(RCJSONObject data, AtomicBoolean hasTagsChanged, boolean syncDone)
    {
        String itemId = data.stringForKey("id");
        if (itemId == null || itemId.length() == 0)
            return 0;

        Boolean deletedValue = data.booleanForKey("deleted");
        boolean isDeleted = deletedValue != null && deletedValue;
        String collId = data.stringForKey("collection_id");
        String localItemId = SyncedObject.localId(itemId, collId);

        PdfDocManager.PdfDocPtr ptr = PdfDocManager.defaultManager().itemWithId(localItemId, -1);
        if (ptr.doc != null)
        {
            PdfDocObject doc = ptr.doc;
            doc.enableWebOnlyMode();
            if (isDeleted)
            {
                Integer row = doc.loadRowId();
                wipeItem(localItemId, hasTagsChanged);
                MainActivity.views().removeItemForRowid(collId, row);
                return -1;
            }
            if (doc.docDeleted())
            {
                Integer row = doc.loadRowId();
                MainActivity.views().removeItemForRowid(collId, row);
                return -1;
            }

            // The download state is sampled before the record is parsed.
            boolean downloading = doc.isDownloading();
            doc.parseSyncData(data, true, hasTagsChanged);
            if (syncDone)
                doc.markSyncPending(false);
            doc.resetReadyStatus(false);
            doc.saveWithJson(data);
            if (downloading && (doc.docTag() & PdfDocTagHasFiles) > 0)
                doc.stopDownload();

            Notifications.defaultNot().notify("item:updated", doc.objectId, null);
            Notifications.defaultNot().notify("item:recreated", doc.objectId, null);
            return doc.loadRowId();
        }

        if (isDeleted)
            return -1;

        PdfDocObject newDoc = new PdfDocObject();
        newDoc.enableWebOnlyMode();
        newDoc.parseSyncData(data, true, hasTagsChanged);
        if (syncDone)
            newDoc.markSyncPending(false);
        newDoc.resetReadyStatus(false);
        newDoc.saveWithJson(data);
        newDoc.queueFullText(false);
        return newDoc.loadRowId();
    }

    /**
     * Routes a server record by whether its collection is web-only; an empty record returns 0.
     */
    public static int handleSyncData(RCJSONObject data, AtomicBoolean hasTagsChanged, boolean syncDone)
    {
        if (data == null || data.length() == 0)
            return 0;

        if (CollectionObject.webOnly(data.stringForKey("collection_id")))
            return handleWebOnlyData(data, hasTagsChanged, syncDone);

        return handleCollectionSyncData(data, hasTagsChanged, syncDone);
    }

    /**
     * Same flow for regular collections, except that an existing item has its annotation texts set
     * to null first, and both paths queue full-text extraction and post-processing afterwards.
     */
    protected static int handleCollectionSyncData(RCJSONObject data, AtomicBoolean hasTagsChanged, boolean syncDone)
    {
        String itemId = data.stringForKey("id");
        if (itemId == null || itemId.length() == 0)
            return 0;

        Boolean deletedValue = data.booleanForKey("deleted");
        boolean isDeleted = deletedValue != null && deletedValue;
        String localItemId = SyncedObject.localId(itemId, data.stringForKey("collection_id"));

        PdfDocManager.PdfDocPtr ptr = PdfDocManager.defaultManager().itemWithId(localItemId, -1);
        if (ptr.doc != null)
        {
            PdfDocObject doc = ptr.doc;
            if (isDeleted)
            {
                wipeItem(localItemId, hasTagsChanged);
                return -1;
            }

            boolean downloading = doc.isDownloading();
            doc.annotsNote = null;
            doc.annotsText = null;
            doc.parseSyncData(data, true, hasTagsChanged);
            if (syncDone)
                doc.markSyncPending(false);
            doc.resetReadyStatus(false);
            doc.saveWithJson(data);
            if (downloading && (doc.docTag() & PdfDocTagHasFiles) > 0)
                doc.stopDownload();
            doc.queueFullText(false);
            doc.handlePostprocess();

            Notifications.defaultNot().notify("item:recreated", doc.objectId, null);
            return doc.loadRowId();
        }

        if (isDeleted)
            return -1;

        PdfDocObject newDoc = new PdfDocObject();
        newDoc.parseSyncData(data, true, hasTagsChanged);
        if (syncDone)
            newDoc.markSyncPending(false);
        newDoc.resetReadyStatus(false);
        // parseSyncData has saved the row already (updateFilesData), so saveWithJson only updates
        // it: the new item's full-text row is inserted here
        newDoc.insertIntoFts();
        newDoc.saveWithJson(data);
        newDoc.queueFullText(false);
        newDoc.handlePostprocess();
        return newDoc.loadRowId();
    }

    public int docTag()
    {
        return _docTag;
    }

    /**
     * Preparing counts as downloading.
     */
    public boolean isDownloading()
    {
        return _docStatus == PdfStatusDownloading || _docStatus == PdfStatusPreparing;
    }

    /**
     * Removes every item of a collection: annotations, local files, file records and cached
     * objects go before the item rows.
     */
    public static void wipeItemsForColl(String collId)
    {
        Vector criteria = new Vector();
        criteria.add(new Vector<Object>() {{
            add("collection_id");
            add("=");
            add(collId);
        }});
        SQLDB.items().idsVal(criteria);
        ItemAnnotations.wipeAnnotsForColl(collId);
        PdfDocManager.defaultManager().removeLocalFilesForColl(collId);
        ItemFiles.wipeFilesForColl(collId);
        PdfDocManager.defaultManager().forceReleaseCachedItemsForColl(collId);
        SQLDB.items().removeFor(criteria);
        new Vector<Object>().add(new Vector<Object>() {{
            add("id");
            add("like");
            add(String.format(Locale.ENGLISH, "%%%s%%", collId));
        }});
    }

    /**
     * Hard-deletes one item from every local store. The object is marked deleted and invalid
     * first, its viewer closed and download stopped; then full-text rows, files, annotations, the
     * item row, tag index entries, pending sync tasks and the cache entry are removed. Returns
     * false when the id is empty or no item is found.
     */
    public static boolean wipeItem(String itemId, AtomicBoolean hasTagsChanged)
    {
        if (itemId == null || itemId.length() == 0)
            return false;

        PdfDocManager.PdfDocPtr ptr = PdfDocManager.defaultManager().itemWithId(itemId, -1);
        if (ptr == null || ptr.doc == null)
            return false;

        PdfDocObject doc = ptr.doc;
        doc.markDeleted();
        doc._itemUpdated = false;
        doc.isValid = false;
        MainActivity.views().destroyPdfView(itemId, null);
        doc.stopDownload();
        doc.clearPdfCache();
        CollectionListObject.listRemoveItemFromAll(itemId, false);
        // Full-text rows are keyed by file hash, so each file's rows are deleted before the file
        // records go.
        for (ItemFileObject fileObject : doc.getDocumentFiles().files)
        {
            if (fileObject.fileHash != null)
                SQLDB.fulltext().delete(new HashMap<String, Object>() {{ put("sha256", fileObject.fileHash); }});
        }
        ItemFiles.wipeFiles(itemId);
        ItemAnnotations.wipeAnnots(itemId);
        SQLDB.items().clear(itemId, false);
        SQLDB.fulltext().delete(new HashMap<String, Object>() {{ put("id", itemId); }});
        doc.removeTags(hasTagsChanged);
        PdfDocManager.defaultManager().removeLocalFiles(doc);
        RCSyncManager.defaultManager().closeTasksWithAnchor(doc.objectId);
        SQLDB.sync().unmark(itemId, "item");
        PdfDocManager.defaultManager().forceReleaseCachedItemWithObjectId(itemId);
        Notifications.defaultNot().notify("item:destroyed", itemId, null);
        return true;
    }

    /**
     * Read-only when the app is, or when the manager disallows changes to this collection.
     */
    public boolean readOnlyMode()
    {
        if (MainActivity.readOnly())
            return true;
        return !PdfDocManager.defaultManager().isChangeAllowed(collectionId, false);
    }

    /**
     * Saves new JSON and queues only the changed sync keys. Returns null for empty input,
     * otherwise the diff, which may be empty. Tags in user_data replace the stored tag index
     * entries.
     */
    public RCJSONObject importData(RCJSONObject data)
    {
        if (data == null || data.length() == 0)
            return null;

        RCJSONObject oldData = RCJSONObject.create(jsonData());
        _itemUpdated = true;
        updateFirstLastAuthor(data);
        saveWithJson(data);

        RCJSONObject diff = Helpers.dictionaryDiff(oldData, data, syncKeys);
        if (diff != null && diff.length() > 0)
            SyncTask.bulkUpdate(this, diff);

        RCJSONObject userData = data.jsonObjectFor("user_data");
        if (userData != null)
        {
            RCJSONArray tags = userData.arrayForKey("tags");
            AtomicBoolean tagsChanged = new AtomicBoolean();
            updateTagsData(tags, false, tagsChanged);
            if (tagsChanged.get())
                Notifications.defaultNot().notify("tags:update", collectionId, null);
        }
        return diff;
    }

    /**
     * Returns the id of another non-deleted item in collId matching this item's doi, pmid and
     * primary hash, or null when none is found, all three are empty, or the match is this item.
     * Null values are left out of the criteria but empty strings are kept.
     */
    public String otherItemInCollection(String collId)
    {
        String doi = getObjectValue("doi");
        String pmid = getObjectValue("pmid");
        String pHash = getObjectValue("primary_file_hash");

        boolean emptyDoi = (doi == null) || (doi.length() == 0);
        boolean emptyPmid = (pmid == null) || (pmid.length() == 0);
        boolean emptyHash = (pHash == null) || (pHash.length() == 0);

        if (emptyDoi && emptyPmid && emptyHash)
            return null;


        HashMap<String, Object> criteria = new HashMap<>();

        if (doi != null)
            criteria.put("doi", doi);

        if (pmid != null)
            criteria.put("pmid", pmid);

        if (pHash != null)
            criteria.put("primary_file_hash", pHash);

        if (collId != null)
            criteria.put("collection_id", collId);
        criteria.put("deleted", 0);

        String foundId = SQLDB.items().idVal(criteria);

        if (foundId != null && !foundId.equals(objectId))
            return foundId;
        else
            return null;
    }

    /**
     * Reshapes a flat metadata dict into the stored layout: ext_ids with doi and pmid, article
     * with the bibliographic fields, plus primary_file_hash. Authors become plain strings: strings
     * are kept, objects give name or else short_name, anything else is dropped, so ["A", {name:
     * "B"}, {short_name: "C"}] becomes [A, B, C].
     */
    public RCJSONObject prepareInfoDict(RCJSONObject dict)
    {
        RCJSONObject intDict = new RCJSONObject();
        intDict.copyObjectSafe(dict, "doi");
        intDict.copyObjectSafe(dict, "pmid");

        RCJSONObject articleDict = new RCJSONObject();

        articleDict.copyObjectSafe(dict, "abstract");
        articleDict.copyObjectSafe(dict, "title");
        articleDict.copyObjectSafe(dict, "url");

        Integer number = dict.numberForKey("year");
        if (number != null)
            articleDict.setObjectForKey(number, "year");

        articleDict.copyObjectSafe(dict, "publisher");
        articleDict.copyObjectSafe(dict, "pagination");
        articleDict.copyObjectSafe(dict, "volume");
        articleDict.copyObjectSafe(dict, "issue");

        number = dict.numberForKey("month");
        if (number != null)
            articleDict.setObjectForKey(number, "month");

        articleDict.copyObjectSafe(dict, "abbrev", "journal_abbrev");
        articleDict.copyObjectSafe(dict, "journal");
        articleDict.copyObjectSafe(dict, "issn");

        RCJSONArray authorsArray = dict.arrayForKey("authors");
        if (authorsArray != null)
        {
            RCJSONArray safeAuthorsArray = new RCJSONArray();

            for (int i = 0; i < authorsArray.length(); i++)
            {
                Object author = authorsArray.get(i);
                if (author instanceof String)
                {
                    safeAuthorsArray.put(author);
                }
                else if (author instanceof RCJSONObject)
                {
                    RCJSONObject aItem = ((RCJSONObject)author);
                    String uname = aItem.stringForKey("name");
                    String name = aItem.stringForKey("short_name");
                    if (uname != null && uname.length() > 0)
                        safeAuthorsArray.put(uname);
                    else if (name != null && name.length() > 0)
                        safeAuthorsArray.put(name);
                }
            }
            articleDict.setObjectForKey(safeAuthorsArray, "authors");
        }

        RCJSONObject finalDict = new RCJSONObject();
        finalDict.copyObjectSafe(dict, "primary_file_hash");

        finalDict.setObjectForKey(intDict, "ext_ids");
        finalDict.setObjectForKey(articleDict, "article");

        return finalDict;
    }

    /**
     * The caches are rebuilt right after the base reload, not on next use.
     */
    @Override
    public void reload()
    {
        super.reload();
        _documentAnnotsdata =null;
        _documentFilesdata = null;
        _documentMetadata = null;
        getDocumentAnnots();
        getDocumentFiles();
        getDocumentMetadata();
    }

    /**
     * Never null; an empty array when no tags are stored.
     */
    public RCJSONArray getTags()
    {
        RCJSONArray array = getObjectValueArray("tags");
        if (array == null)
            array = new RCJSONArray();
        return array;
    }

    /**
     * An empty or null color is stored and sent as JSON null.
     */
    public void setItemColor(String color)
    {
        Object colorVal = (color!=null&&color.length()>0) ? color : JSONObject.NULL;
        storeObjectValue(colorVal, "color");
        this._itemUpdated = true;
        saveWithJson(null);
        RCJSONObject finalData = new RCJSONObject();
        finalData.setObjectForKey(new RCJSONObject() {{ putObject("color", colorVal); }}, "user_data");

        SyncTask.bulkUpdate(this, finalData);

    }

    public void setItemRating(int rating)
    {
        storeObjectValue(rating, "rating");
        this._itemUpdated = true;
        saveWithJson(null);
        RCJSONObject finalData = new RCJSONObject();
        finalData.setObjectForKey(new RCJSONObject() {{ putObject("rating", rating); }}, "user_data");
        SyncTask.bulkUpdate(this, finalData);
    }

    /**
     * Queues an update when a sync sequence is stored and a create otherwise, then syncs each file
     * record and the annotations. Returns false in all cases.
     */
    @Override
    public boolean syncObject()
    {
        Integer seq = getObjectValueInt("syncseq");
        boolean updateOnly = seq != null && seq != 0;

        if (updateOnly)
        {
            syncAddUpdate();
        }
        else
        {
            SyncTask.bulkCreate(this, false, false);
        }

        getDocumentFiles();
        getDocumentAnnots();

        for (ItemFileObject object:_documentFilesdata.files)
        {
            object.syncObject();
        }
        _documentAnnotsdata.syncObjects();

        return false;
    }

    /**
     * Plain-text share body, in order: title when valid, authors, abstract, identifiers, link and
     * a closing line. Each block ends with \n\r\n\r; with both pmid and doi the pmid line ends
     * with a single \n\r. Without a valid url field the link is a doi link, else a PubMed link.
     */
    public String articleShareInfo()
    {
        String doi = getObjectValue("doi");
        String pmid = getObjectValue("pmid");
        String pdfUrl = getObjectValue("url");
        String title = getObjectValue("title");
        RCJSONArray authors = getObjectValueArray("authors");
        String abstractVal = getObjectValue("abstract", 4096);
        String url;

        if (!Helpers.isUriCorrect(pdfUrl))
            pdfUrl = null;

        url = pdfUrl;

        String messageBody = "";

        if ((title != null && title.length()>0 ) && hasValidTitle())
        {
            messageBody = messageBody + String.format(Locale.ENGLISH, "%s %s \n\r\n\r",MainActivity.main().getString(R.string.rcshare_title), title);
        }

        if (authors != null && authors.length() > 0)
        {
            String authStr = PdfDocView.adjustAuthorText(authors, false, 740);
            messageBody = messageBody + String.format(Locale.ENGLISH, "%s %s \n\r\n\r", MainActivity.main().getString(R.string.rcshare_authors), authStr);
        }

        if (abstractVal != null && abstractVal.length()>0)
        {
            String aLabel = MainActivity.main().getString(R.string.rcshare_abstract);
            messageBody = messageBody + String.format(Locale.ENGLISH, "%s %s \n\r\n\r", aLabel, abstractVal);

        }

        if ((pmid != null && pmid.length() > 0) && (doi != null && doi.length() > 0))
        {
            String aLabel = MainActivity.main().getString(R.string.rcshare_pmid);
            messageBody = messageBody + String.format(Locale.ENGLISH, "%s %s \n\r", aLabel, pmid);
            aLabel = MainActivity.main().getString(R.string.rcshare_doi);
            messageBody = messageBody + String.format(Locale.ENGLISH, "%s %s \n\r\n\r", aLabel, doi);
        }
        else if (pmid != null && pmid.length() > 0)
        {
            String aLabel = MainActivity.main().getString(R.string.rcshare_pmid);
            messageBody = messageBody + String.format(Locale.ENGLISH, "%s %s \n\r\n\r", aLabel, pmid);
        }
        else if (doi != null && doi.length() > 0)
        {
            String aLabel = MainActivity.main().getString(R.string.rcshare_doi);
            messageBody = messageBody + String.format(Locale.ENGLISH, "%s %s \n\r\n\r", aLabel, doi);
        }

        if (url == null)
        {
            if (doi != null && doi.length() > 0)
                url = String.format(Locale.ENGLISH, "https://dx.doi.org/%s", Uri.encode(doi));
            else if (pmid != null && pmid.length() > 0)
                url = String.format(Locale.ENGLISH, "https://www.ncbi.nlm.nih.gov/pubmed/%s", pmid);
        }

        if (url != null && url.length() > 0)
        {
            String aLabel = MainActivity.main().getString(R.string.rcshare_url);
            messageBody = messageBody + String.format(Locale.ENGLISH, "%s %s \n\r\n\r", aLabel, url);
        }

        messageBody = messageBody + String.format(Locale.ENGLISH, "%s\n\r", MainActivity.main().getString(R.string.rcshare_advert));

        return messageBody;
    }
    /**
     * Runs on the UI thread. Closes the item's viewer and match views, resets caches and clears
     * the stored metadata, then rebuilds the JSON with an article holding only a title and with
     * empty custom_metadata and ext_ids, saves it and queues the clear for the server.
     */
    public void clearMetadata()
    {

        PdfDocObject self = this;
        MainActivity.main().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RCJSONObject content = jsonData();
                if (content == null || content.length() == 0)
                    return;

                MainActivity.views().destroyPdfView(self.objectId, ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Collection));
                MainActivity.views().destroyMatchView(self.objectId, ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Collection));

                resetDbData();
                SQLDB.items().clear(self.objectId, true);

                String docTitle;

                // The title is the article title, replaced by the first file's name when that is
                // set.
                RCJSONObject article = content.jsonObjectFor("article");
                if (article != null)
                    docTitle = article.stringForKey("title");
                else
                    docTitle = "";

                RCJSONArray files = content.arrayForKey("files");
                // A first file named Report.PDF gives the title Report, as the suffix check
                // ignores case.
                if (files!=null && files.length()>0)
                {
                    RCJSONObject fInfo = files.jsonObjectFor(0);
                    String fTitle = fInfo.stringForKey("name");
                    if (fTitle!=null && fTitle.length()>0)
                        docTitle = fTitle;
                    // removing .pdf issue
                    if (docTitle.toLowerCase().endsWith(".pdf"))
                        docTitle = docTitle.substring(0, docTitle.length() - 4);
                }

                RCJSONObject article0 = new RCJSONObject();
                article0.setObjectForKey(docTitle, "title");
                content.setObjectForKey(new RCJSONObject(), "custom_metadata");
                content.setObjectForKey(article0, "article");
                content.setObjectForKey(new RCJSONObject(), "ext_ids");

                _itemUpdated = true;
                saveWithJson(content);
                Notifications.defaultNot().notify("item:updated", objectId, null);

                SyncTask.bulkClearMetadata(self);
            }
        });
    }

    /**
     * Requests metadata and maps the status: -4 stops the download and, unless silent, shows a
     * connection alert; -1 stops silently; 0 stops, shows a generic alert unless silent and resets
     * status to None. Any other value sets PdfDocTagMeta2Downloaded and returns true.
     */
    public boolean refreshMetadata(boolean silent)
    {
        HashMap<String, Object> result = new HashMap<>();
        int metaStatus = MetadataManager.defaultManager().requestMeta(result, this, true, true);

        String errorMessage;

        if (metaStatus == -4)
        {
            stopDownload();
            if (!silent)
            {
                errorMessage = getErrorMessage(MessageErrorConnection);
                Helpers.showAlert(errorMessage, getErrorTitle(MessageErrorConnection));
            }

            return false;

        }

        if (metaStatus == -1)
        {
            stopDownload();
            return false;
        }

        if (metaStatus == 0)
        {
            stopDownload();
            if (!silent)
            {
                errorMessage = getErrorMessage(MessageErrorGeneric);
                Helpers.showAlert(errorMessage, getErrorTitle(MessageErrorGeneric));
            }

            _docStatus = PdfStatusNone;
            return false;
        }

        _docTag |= PdfDocTagMeta2Downloaded;
        return true;
    }

    /**
     * Returns true when the caller can open at once: no doi, or metadata already loaded. Otherwise
     * it returns false, refreshes in the background, and opens the article on the UI thread when a
     * view id was given, with moreData.
     */
    public boolean refreshMetadataAndReopen(String referredViewId, boolean forceRefresh, HashMap moreData)
    {
        String doi = getObjectValue("doi");
        getDocumentMetadata();

        // Items without a doi open at once.
        if (doi == null || doi.length() == 0)
            return true;

        // Without forceRefresh, the refresh is skipped only when the bit is set and the cache is
        // non-empty.
        if (!forceRefresh && (_docTag & PdfDocTagMeta2Downloaded) > 0 )
        {
            // check if metadata already loaded
            if (_documentMetadata.length() > 0)
                return true;
        }

        // Preparing makes displayStatus show activity while the background refresh runs.
        _docStatus = PdfStatusPreparing;
        refreshViews(true, true);

        // The bit is set or cleared from the result and saved before the UI update.
        PdfDocManager.defaultManager().reloadQueue().submit(() -> {

            if (refreshMetadata(true))
                _docTag |= PdfDocTagMeta2Downloaded;
            else
                _docTag &= ~PdfDocTagMeta2Downloaded;

            save();
            MainActivity.main().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Status goes back to None before recomputing, since resetReadyStatus skips
                    // Preparing.
                    _docStatus = PdfStatusNone;
                    resetReadyStatus(true);
                    refreshViews(true, true);
                    if (referredViewId != null) {
                        MainActivity.main().openArticle(objectId, 0, "", false, moreData);
                    }
                }
            });
        });

        return false;
    }

    public int docStatus()
    {
        return _docStatus;
    }

    public void addItemOrigin(String collectionId)
    {
        if (itemOrigins == null)
            itemOrigins = new Vector<>();
        itemOrigins.add(collectionId);
    }
    /**
     * The bit is saved before the task is queued; handlePostprocess clears it.
     */
    public void queuePostprocess()
    {
        _docTag |= PdfDocTagPostprocess;
        save();
        SyncTask.postprocessAdd(this);

    }
    /**
     * Clears the post-process bit and, for a Ready item without resolved full text, extracts it
     * before saving.
     */
    public void handlePostprocess()
    {
        int oldStatus = _docTag;
        _docTag &= ~PdfDocTagPostprocess;
        if (_docStatus == PdfStatusReady && (oldStatus & PdfDocFullTextResolved)== 0)
            addFullText(false);

        save();

    }
    /**
     * Returns the queueing result when a task is queued. Web-only and already resolved items are
     * skipped unless forced. With force the first synced file with a hash queues a task; without
     * force the first synced hashed file whose text is missing does. If none needs text the item
     * is marked resolved and saved; files not yet synced are ignored.
     */
    public boolean queueFullText(boolean force)
    {
        if (_webOnlyMode)
            return false;
        if (!force && (_docTag & PdfDocFullTextResolved) > 0)
            return false;

        getDocumentFiles();
        if (_documentFilesdata.files.size()==0)
            return false;
        for (ItemFileObject item : _documentFilesdata.files)
        {
            if (!item.syncedItem())
                continue;
            String fileId = item.fileHash;
            if (fileId == null)
                continue;
            if (force)
            {
                return SyncTask.fullText(this, force);
            }

            boolean exists = SQLDB.fulltext().exists(fileId, -1);
            if (!exists)
            {
                return SyncTask.fullText(this, force);
            }
        }

        _docTag |= PdfDocFullTextResolved;
        save();
        return false;
    }
    /**
     * Not saved here; storeObjects writes it.
     */
    public void setItemTag(String tagUuid)
    {
        itemtag = tagUuid;
    }

    /**
     * Falls back to PDF_TEMP_DOWNLOAD_SIZE while no total is known.
     */
    public int totalFileSizeKb()
    {
        if (_totalFileSizeKb > 0)
            return _totalFileSizeKb;
        return PDF_TEMP_DOWNLOAD_SIZE;
    }

    public int downloadedSizeKb()
    {
        return _downloadedSizeKb;
    }

    /**
     * Compares copies of both JSONs with annotations and files removed, so those never show as
     * changes; only syncKeys are compared.
     */
    @Override
    public RCJSONObject diffWith(RCJSONObject content)
    {
        RCJSONObject myData = RCJSONObject.create(jsonData());
        RCJSONObject userData = myData.jsonObjectFor("user_data");
        userData.removeObjectForKey("annotations");
        myData.setObjectForKey(userData, "user_data");
        myData.removeObjectForKey("files");
        RCJSONObject otherData = RCJSONObject.create(content);
        userData = otherData.jsonObjectFor("user_data");
        userData.removeObjectForKey("annotations");
        otherData.setObjectForKey(userData, "user_data");
        otherData.removeObjectForKey("files");

        return Helpers.dictionaryDiff(otherData, myData, syncKeys);
    }

    /**
     * Merges another copy of this item into the stored JSON. Type, ids, article and custom
     * metadata are merged; an empty article takes the other one whole, otherwise authors are
     * merged. files replaces the file list and reapplies it. Without local user_data the other is
     * taken whole; otherwise created is merged, and with annotations the annotations, notes, tags,
     * star, color, rating and citekey too.
     */
    public void mergeOtherSyncData(RCJSONObject source, boolean annotations, boolean files, boolean forceMerge)
    {
        RCJSONObject data = jsonData();
        data.mergeObject(source, "item_type");
        data.mergeObject(source, "ext_ids");
        data.mergeObject(source, "article");
        data.mergeObject(source, "custom_metadata");

        RCJSONObject input = data.jsonObjectFor("article");
        RCJSONObject otherArticle = source.jsonObjectFor("article");

        if (input == null || input.length() ==0)
            data.setObjectForKey(otherArticle, "article");
        else
        {
            input.mergeObject(otherArticle, "authors");
        }

        if (files)
        {
            RCJSONArray updatedFiles = source.getObjectJSONArray("files");
            if (!forceMerge)
                updatedFiles = PdfDocObject.removeCopyRightFiles(updatedFiles);
            data.setObjectForKey(updatedFiles, "files");
            updateFilesData(updatedFiles, true);
        }

        boolean getAnnots = false;
        RCJSONObject selfData = data.jsonObjectFor("user_data");
        RCJSONObject otherData = source.jsonObjectFor("user_data");
        if (selfData == null || selfData.length()==0)
        {
            data.setObjectForKey(otherData, "user_data");
            saveWithJson(data);
        }
        else
        {
            selfData.mergeObject(otherData, "created");
            if (annotations)
            {
                RCJSONArray updatedAnnotations = otherData.arrayForKey("annotations");
                if (updatedAnnotations!=null)
                {
                    updateAnnotsData(updatedAnnotations, false);
                    getAnnots = true;
                }
            }
            if (annotations)
            {
                selfData.mergeObject(otherData, "notes");
                selfData.mergeObject(otherData, "tags");
                selfData.mergeObject(otherData, "star");
                selfData.mergeObject(otherData, "color");
                selfData.mergeObject(otherData, "rating");
                selfData.mergeObject(otherData, "citekey");

                String oldMod = selfData.stringForKey("last_annotated");
                String newMod = otherData.stringForKey("last_annotated");
                // last_annotated takes the incoming date when none is stored or datePriority
                // prefers it.
                if (oldMod == null || Helpers.datePriority(newMod, oldMod))
                {
                    selfData.setObjectForKey(newMod, "last_annotated");
                }
            }

            data.setObjectForKey(selfData, "user_data");


            // After new annotations, the full-text texts are loaded if not in memory before the
            // save.
            if (getAnnots)
                loadAnnotsData();
            saveWithJson(data);
        }
    }

    /**
     * Acts only when full text is marked resolved: deletes the stored text of each hashed file and
     * clears the bit. Returns false in all cases.
     */
    public boolean clearFullText()
    {
        if ((_docTag & PdfDocFullTextResolved)>0 == false)
            return false;

        getDocumentFiles();
        if (_documentFilesdata.filesCount()==0)
            return false;
        for (int i = 0; i < _documentFilesdata.filesCount(); i++)
        {
            ItemFileObject item = _documentFilesdata.fileFor(i);
            String fileId = item.fileHash;
            if (fileId == null)
                continue;

            boolean exists = SQLDB.fulltext().exists(fileId, -1);
            if (exists)
            {
                HashMap<String, Object> criteria = new HashMap<>();
                criteria.put("sha256", fileId);
                SQLDB.fulltext().delete(criteria);
            }
        }

        _docTag &=~PdfDocFullTextResolved;
        save();
        return false;
    }

    /**
     * Current values offered to the match screen, with authors condensed by
     * PdfDocView.adjustAuthorText.
     */
    public RCJSONObject defaultMatchData()
    {
        RCJSONObject data = new RCJSONObject();

        data.setObjectForKey(getDisplayTitle(), "title");

        RCJSONArray authors = getObjectValueArray("authors");
        String authorsStr = PdfDocView.adjustAuthorText(authors, false, 256);

        data.setObjectForKey(authorsStr, "authors");

        data.setObjectForKey(getObjectValue("isbn"), "isbn");
        data.setObjectForKey(getObjectValue("year"), "year");

        data.setObjectForKey(getObjectValue("journal"), "journal");
        data.setObjectForKey(getObjectValue("doi"), "doi");
        data.setObjectForKey(getObjectValue("pmid"), "pmid");

        return data;
    }

    /**
     * Applies metadata chosen on the match screen to a collection item. After saving with fresh
     * modified stamps, an empty ext_ids queues a resolve request; otherwise the changed sync keys
     * are queued as an update.
     */
    public boolean applyMatchData(RCJSONObject metadata, boolean forceOnServer)
    {
        if (!isCollectionItem())
            return false;

        RCJSONObject dataObject = prepareInfoDict(metadata);
        RCJSONObject oldData = RCJSONObject.create(jsonData());
        RCJSONObject data = jsonData();
        data.addEntriesFromDictionary(dataObject);

        RCJSONObject userData = data.jsonObjectFor("user_data");
        if (userData != null)
            userData = RCJSONObject.create(userData);
        else
            userData = new RCJSONObject();

        userData.setObjectForKey(Helpers.dateNow(), "modified");
        userData.setObjectForKey(Helpers.appSignatureStr(), "modifiedby");

        data.setObjectForKey(userData, "user_data");

        _itemUpdated = true;

        saveWithJson(data);

        refreshViews(true, false);

        RCJSONObject eids = getObjectDict("ext_ids");
        // A null ext_ids takes the update path.
        if (eids!= null && eids.length() == 0)
        {
            SyncTask.bulkResolve(this, eids);
        }
        else
        {
            RCJSONObject dict = Helpers.dictionaryDiff(oldData, data, _syncKeys);
            if (dict != null && dict.length() > 0)
            {
                SyncTask.bulkUpdate(this, dict);
            }
        }

        return true;
    }

    public void addNotesToSearch()
    {
    }
    /**
     * Sets mode and tag bit together; nothing is saved here.
     */
    public void enableWebOnlyMode()
    {
        _webOnlyMode = true;
        _docTag |=PdfDocTagWebOnly;
    }

    protected boolean webOnly()
    {
        return _webOnlyMode ||(_docTag & PdfDocTagWebOnly) > 0;
    }

    /**
     * Loads annotation texts from the item's full-text row unless both are already in memory; a
     * missing column becomes an empty string, and a missing row leaves them as they are.
     */
    protected void loadAnnotsData()
    {
        if (annotsNote != null && annotsText != null)
            return;

        Set<String> keys = new HashSet<String>() {{
            add("annotations_note");
            add("annotations_text");
        }};

        HashMap<String, Object> params = new HashMap<>();
        params.put("rowid", loadRowId());
        RCJSONObject result = SQLDB.itemsFts().dictVal(params, keys);
        if (result != null)
        {
            if (result.has("annotations_note"))
                annotsNote = result.stringForKey("annotations_note");
            else
                annotsNote = new String();
            if (result.has("annotations_text"))
                annotsText = result.stringForKey("annotations_text");
            else
                annotsText = new String();
        }
    }

    /**
     * Edits the indexed annotation texts. Adding appends a space and the text. Removing deletes
     * every occurrence of a space plus the text: " alpha beta" minus "beta" becomes " alpha".
     * Either way the text is flagged for the next flushAnnotsData, even when nothing matched.
     */
    public void updateAnnotsData(boolean needAdd, String annotsToAdd, String notesToAdd)
    {

        loadAnnotsData();

        if (needAdd)
        {
            if (annotsToAdd != null && annotsToAdd.length() > 0)
            {
                if (annotsText == null)
                    annotsText = new String();
                annotsText += " ";
                annotsText += annotsToAdd;
                annotsUpdatedText = true;
            }
            if (notesToAdd != null && notesToAdd.length() > 0)
            {
                if (annotsNote == null)
                    annotsNote = new String();
                annotsNote += " ";
                annotsNote += notesToAdd;
                annotsUpdatedNote = true;
            }
        }
        else
        {
            if (annotsToAdd != null && annotsToAdd.length() > 0 && annotsText != null)
            {
                String searchStr = " "+annotsToAdd;
                if (annotsText.indexOf(searchStr) >=0)
                {
                    annotsText = annotsText.replace(searchStr, "");
                }
                annotsUpdatedText = true;
            }
            if (notesToAdd != null && notesToAdd.length() > 0 && annotsNote !=null)
            {
                String searchStr = " "+notesToAdd;
                if (annotsNote.indexOf(searchStr) >=0)
                {
                    annotsNote = annotsNote.replace(searchStr, "");
                }
                annotsUpdatedNote = true;
            }
        }
    }

    /**
     * Writes pending texts to the full-text row and clears the flags; needs both texts loaded.
     */
    public void flushAnnotsData()
    {
        if (!annotsUpdatedNote && !annotsUpdatedText)
            return;

        if (annotsNote == null || annotsText == null)
            return;

        SQLDB.itemsFts().updateAnnotsData(rowId, annotsText, annotsNote);

        annotsUpdatedNote = false;
        annotsUpdatedText = false;
    }

    public static RCJSONArray removeCopyRightFiles(RCJSONArray array)
    {
        RCJSONArray updatedFiles = new RCJSONArray();
        for (int i = 0; i < array.length(); i++)
        {
            updatedFiles.put(array.jsonObjectFor(i));
        }
        return updatedFiles;
    }

    /**
     * Replaces the temporary file entry and opens the viewer with file id Integer.MAX_VALUE, the
     * id that marks the temporary entry in resumeDownload and importIfNeeded.
     */
    public boolean openTempArticle(RCJSONObject fileData)
    {
        getDocumentFiles();
        _documentFilesdata.deleteTempEntry(false);
        boolean result = _documentFilesdata.createTempEntry(fileData);
        if (!result)
            return false;
        MainActivity.views().pushArticle(objectId, Integer.MAX_VALUE);
        return result;
    }

    /**
     * Builds a search clause for one custom field: text, lookup, textarea and date give
     * custom_metadata.<field>:"value", number and bool give an unquoted value, bool defaulting to
     * false. Arrays give one quoted clause per element joined with AND, so field lab with [x, y]
     * gives custom_metadata.lab:"x" AND custom_metadata.lab:"y". Missing field data gives "".
     */
    public String customFieldSearchStringFor(RCJSONObject fieldData)
    {
        String fieldName = fieldData.stringForKey("field");
        if (fieldName == null || fieldName.length() == 0)
            return "";

        String fieldType = fieldData.stringForKey("type");
        if (fieldType == null || fieldType.length()==0)
            return "";

        RCJSONObject data = jsonData().jsonObjectFor("custom_metadata");
        if (data == null || data.length() == 0)
            return "";

        String result = "";


        if (fieldType.equals("text"))
        {
            result = String.format(Locale.ENGLISH, "custom_metadata.%s:\"%s\"", fieldName, data.stringForKey(fieldName));
        }
        else if (fieldType.equals("number"))
        {
            Integer numValue = data.numberForKey(fieldName);
            if (numValue == null)
                return "";
            result = String.format(Locale.ENGLISH, "custom_metadata.%s:%s", fieldName, numValue.toString());
        }
        else if (fieldType.equals("bool"))
        {
            String boolFieldValue = data.stringForKey(fieldName);
            String boolValue = "false";
            if (boolFieldValue != null && boolFieldValue.length() > 0)
            {
                boolValue = boolFieldValue.toLowerCase(Locale.ROOT);
            }

            result = String.format(Locale.ENGLISH, "custom_metadata.%s:%s", fieldName, boolValue);
        }
        else if (fieldType.equals("lookup"))
        {
            result = String.format(Locale.ENGLISH, "custom_metadata.%s:\"%s\"", fieldName, data.stringForKey(fieldName));

        }
        else if (fieldType.equals("textarea"))
        {
            result = String.format(Locale.ENGLISH, "custom_metadata.%s:\"%s\"", fieldName, data.stringForKey(fieldName));
        }
        else if (fieldType.equals("date"))
        {
            String dateString = data.stringForKey(fieldName);
            if (dateString != null)
            result = String.format(Locale.ENGLISH,"custom_metadata.%s:\"%s\"", fieldName, dateString);
            else
                result = "";
        }
        else if (fieldType.equals("array") || fieldType.equals("array-lookup"))
        {
            String rawString = data.stringForKey(fieldName);
            if (rawString != null)
            {
                RCJSONArray strArr = Helpers.str2Array(rawString);
                String realSearch = new String();
                for (int i = 0; i < strArr.length(); i++)
                {
                    String iSValue = strArr.stringAt(i);
                    if (realSearch.length()> 0)
                        realSearch += " AND ";
                    realSearch += String.format(Locale.ENGLISH, "custom_metadata.%s:\"%s\"", fieldName, iSValue);
                }
                result = realSearch;
            }
            else
                result = "";
        }
        else if (fieldType.equals("array-lookup"))
        {
            String rawString = data.stringForKey(fieldName);
            if (rawString != null)
                result = Helpers.joined(Helpers.str2Array(rawString), ",");
        }
        else
            result = "";

        return result;
    }

    /**
     * Only an explicit true shows the field.
     */
    public boolean customFieldVisible(RCJSONObject fieldData)
    {
        Boolean visible = fieldData.booleanForKey("show_in_details");

        return visible !=null && visible;
    }
    /**
     * Display text for one custom field. Bool shows the localized yes for true and no for false or
     * a missing value, and "" for anything else; textarea turns line breaks into spaces; date uses
     * the styled form when available; arrays are joined with commas.
     */
    public String customFieldStringValue(RCJSONObject fieldData)
    {
        String fieldName = fieldData.stringForKey("field");
        if (fieldName == null || fieldName.length() == 0)
            return "";

        String fieldType = fieldData.stringForKey("type");
        if (fieldType == null || fieldType.length()==0)
            return "";

        RCJSONObject data = jsonData().jsonObjectFor("custom_metadata");
        if (data == null || data.length() == 0)
            return "";

        String result = "";


        if (fieldType.equals("text"))
        {
            String value = data.stringForKey(fieldName);
            if (value != null)
                result = value;
            else
                result = "";
        }
        else if (fieldType.equals("number"))
        {
            Integer num = data.numberForKey(fieldName);
            if (num == null)
                result = "";
            else if (num !=null)
                result =num.toString();
            else
                result = "";
        }
        else if (fieldType.equals("bool"))
        {

            String value = data.stringForKey(fieldName);
            if (value != null && value.length()>0)
            {
                String shortLabel = value.toLowerCase(Locale.ROOT);
                if (shortLabel.equals("true"))
                    result = MainActivity.main().getString(R.string.renvira_yes);
                else if (shortLabel.equals("false"))
                    result = MainActivity.main().getString(R.string.renvira_no);
                else
                    result = "";
            }
            else
            {
                result = MainActivity.main().getString(R.string.renvira_no);
            }

        }
        else if (fieldType.equals("lookup"))
        {
            String value = data.stringForKey(fieldName);
            if (value != null)
                result = value;
            else
                result = "";

        }
        else if (fieldType.equals("textarea"))
        {
            String value = data.stringForKey(fieldName);
            if (value != null)
                value = value.replace('\n', ' ').replace('\r',' ');
            if (value != null)
                result = value;
            else
                result = "";
        }
        else if (fieldType.equals("date"))
        {
            String dateString = data.stringForKey(fieldName);
            if (dateString != null)
            {
                String styledDate = Helpers.styledDateString(dateString);
                if (styledDate != null && styledDate.length()> 0)
                {
                    return styledDate;
                }
            }
            if (dateString != null)
                result = dateString;
            else
                result = "";
        }
        else if (fieldType.equals("array"))
        {
            String rawString = data.stringForKey(fieldName);
            if (rawString != null)
                result = Helpers.joined(Helpers.str2Array(rawString), ",");
            else
                result = "";
        }
        else if (fieldType.equals("array-lookup"))
        {
            String rawString = data.stringForKey(fieldName);
            if (rawString != null)
                result = Helpers.joined(Helpers.str2Array(rawString), ",");
        }
        else
            result = "";

        return result;
    }


    /**
     * Extracts text from each PDF on disk into the full-text table. Returns true without work for
     * web-only items, resolved items, or when full text is disabled globally or for the
     * collection. The resolved bit is set only when every file record produced text: with two
     * files where one is not a PDF, one of two is indexed and false is returned.
     */
    public boolean addFullText(boolean force)
    {
        if (_webOnlyMode) {
            return true;
        }
        if (!force && (_docTag & PdfDocFullTextResolved) > 0)
            return true;

        if (!Settings.Companion.getUserBool("fulltext_active", true, null, false))
            return true;

        if (!Settings.Companion.getUserBool("fulltext_active", true, collectionId, false))
            return true;

        getDocumentFiles();

        int updated = 0;
        for (int i = 0; i < _documentFilesdata.filesCount(); i++)
        {
            String filePath = fileExistingPath(i);
            if (filePath != null && filePath.length() != 0 && filePath.toLowerCase(Locale.ROOT).endsWith(".pdf"))
            {
                String hash = Helpers.sha256ForFile(filePath);
                String info = PdfReaderView.resolverInfo(filePath, 20);
                if (info != null && info.length() > 0)
                {
                    final String fHash = hash;
                    final String fText = Helpers.stringForFullText(info);
                    RCJSONObject data = new RCJSONObject() {{
                        putObject("id", fHash);
                        putObject("sha256", fHash);
                        putObject("txt", fText);

                    }};
                    SQLDB.fulltext().insertOrUpdate(data);
                    updated++;
                }
            }
        }
        if (updated == _documentFilesdata.filesCount())
            _docTag |= PdfDocFullTextResolved;
        else
            return false;

        return true;
    }

    /**
     * Clears the given bits when any of them is set and returns whether it did. With tag 0x0301
     * and value 0x0300 the tag becomes 0x0001 and true is returned.
     */
    public boolean resetDocTag(int docTagValue, boolean save)
    {

        if (((_docTag & docTagValue) > 0) == false)
            return false;

        _docTag &= ~docTagValue;

        if (save)
            save();

        return true;
    }

}
