/*
 * Lists the supplementary files of the open PDF in the action sidebar and downloads their
 * thumbnails one at a time. show() attaches the adapter, fills the list at once from cached data
 * through loadSupplements(), resumes any pending thumbnail queue, and starts
 * loadSupplementsData(). That method requests metadata on a background thread and rebuilds the
 * list on the UI thread. loadSupplements() joins the document's own supplement files with the
 * metadata's "supplements" array, drops entries that have no key or a repeated key, and queues
 * entries whose thumbnail file is not on disk. startDownloadThumbs() downloads the head of that
 * queue, _notListener advances it on each download notification, and hide() removes the pending
 * download and its subscription.
 */
package com.renvira.mobile.pdfactionbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.document.MetadataManager;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.downloader.Downloads;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public class PDFSupplementsView extends PDFActionBaseView implements View.OnClickListener {
    private PdfDocManager.PdfDocPtr _docPtr;
    /**
     * Last metadata object from MetadataManager. It is null until loaded and again after a
     * refresh, and while it is null or empty the adapter renders every row as an empty view.
     */
    private RCJSONObject _metaReaderMetrics;
    private boolean _reqStarted = false;
    /**
     * Rows shown by the adapter. loadSupplements replaces the whole vector, and mergeSupplements
     * then deduplicates it in place.
     */
    private Vector<RCJSONObject> _articleSupplements = new Vector<>();
    /**
     * Thumbnail work queue whose element 0 is the one being downloaded. It stays null until
     * queueThumbs first builds it, and once it is non-null queueThumbs leaves it alone.
     */
    private Vector<RCJSONObject> _thumbsToDownload;
    /**
     * Id of the running download; cleanup removes it from the download manager.
     */
    private String _downloadId;
    /**
     * Id of the notification subscription for that download; cleanup and startDownloadThumbs
     * remove it before it is replaced.
     */
    private String _downloadNot;

    private View.OnClickListener _supplementsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            touchedNavigateSupplement(view);
        }
    };

    /**
     * Moves the thumbnail queue forward. Missing "result" and "statusCode" keys read as false and
     * 0. On "download:start", a false result with a status other than -4 drops the head and starts
     * the next one. On "download:end", every case except a false result with status -4 drops the
     * head and, while visible, starts the next download and redraws so the new image shows.
     */
    protected Notifications.NotificationEntryListener _notListener = new Notifications.NotificationEntryListener() {
        @Override
        public void notification(Notifications.NotificationEntry not, String notName, Object obj, HashMap<String, Object> userData) {

            if (notName.equals("download:start")) {
                // get result
                boolean rv = userData.containsKey("result")?((Boolean)userData.get("result")):false;
                int sc = userData.containsKey("statusCode")?((Integer)userData.get("statusCode")):0;
                if (sc!=-4) {
                    // The size check keeps remove(0) off an empty queue.
                    if (!rv && _thumbsToDownload.size()>0) {
                        // no images - remove & get the next one
                        _thumbsToDownload.remove(0);
                        startDownloadThumbs();
                    }
                }
            }
            else if (notName.equals("download:end")) {
                // check error
                boolean rv = userData.containsKey("result")?((Boolean)userData.get("result")):false;
                int sc = userData.containsKey("statusCode")?((Integer)userData.get("statusCode")):0;
                if (!rv && sc==-4) {
                    // no connection - do nothing
                }
                else {
                    // remove
                    if (_thumbsToDownload.size()>0) {
                        _thumbsToDownload.remove(0);
                    }

                    // continue if still visible
                    if (!_isHidden) {
                        startDownloadThumbs();
                        reloadList();
                    }
                }
            }
        }
    };

    public PDFSupplementsView(PdfDocManager.PdfDocPtr pdfDocPtr, String viewTag) {
        super(pdfDocPtr, viewTag);

        // set data
        _docPtr = pdfDocPtr;
    }

    private RCJSONObject getSupplement(int idx) {
        if (_articleSupplements==null || _articleSupplements.size()==0) return null;
        if (_articleSupplements.size()<idx) return null;
        return _articleSupplements.get(idx);
    }

    /**
     * Besides the parent's hide, cleanup cancels the running thumbnail download, but the queue
     * itself is kept so show can resume it.
     */
    @Override
    protected void hide(FrameLayout hideParent) {
        // do the parent
        super.hide(hideParent);

        // cleanup
        cleanup();
    }

    protected void show(FrameLayout pvtSidebar) {

        // do the parent
        super.show();

        // check the activity
        MainActivity main = MainActivity.main();
        if (main.isDestroyed()) return;

        // get the layout
        LayoutInflater inflater = main.getLayoutInflater();
        View cview = inflater.inflate(R.layout.pdf_action_supplements, null);
        if (cview==null) return;

        // add it
        pvtSidebar.addView(cview);

        // get components
        loadComponents(cview);

        // setup the action
        ListView lvSupplements = cview.findViewById(R.id.pdf_action_supplements_list);
        if (lvSupplements != null) {
            // list adapter
            GridItemAdapter adp = new GridItemAdapter(MainActivity.main());
            lvSupplements.setAdapter(adp);

            // load metadata if need
            boolean resumeThumbs = _thumbsToDownload!=null;
            // Fills the list right away from the document's files and any cached metadata, before
            // the network request below finishes.
            loadSupplements();
            // thumbnails cancelled by a hide start again
            if (resumeThumbs) startDownloadThumbs();
            loadSupplementsData();

            // update other data
            updateData(cview);
        }
    }

    protected void updateData(View cview) {

        // bail out
        if (_isHidden) return;

        // check doc
        if (_docPtr==null || _docPtr.doc==null) return;
        if (cview==null) {
            // get the root view
            cview = MainActivity.main().findViewById(R.id.pdf_action_view);
        }
        if (cview==null) return;

        // work
        final ListView lvSupplements = cview.findViewById(R.id.pdf_action_supplements_list);
        if (lvSupplements != null) {
            // refresh the list adapter
            GridItemAdapter adp = (GridItemAdapter)lvSupplements.getAdapter();
            if (adp!=null) adp.notifyDataSetChanged();
        }
    }

    /**
     * Clearing both ids after removal makes a second call a no-op.
     */
    private void cleanup() {

        // notifications
        if (_downloadNot!=null) {
            Notifications.defaultNot().removeId(_downloadNot);
            _downloadNot = null;
        }

        // downloads
        if (_downloadId!=null) {
            Downloads.defaultManager().remove(_downloadId);
            _downloadId = null;
        }
    }

    /**
     * The flag is set only after the document and DOI checks pass, so those early returns leave it
     * clear.
     */
    private void loadSupplementsData() {

        // bail out
        if (_isHidden || _reqStarted) return;

        // check doc
        if (_docPtr.doc==null) return;
        String doi = _docPtr.doc.getObjectValue("doi");
        if (doi==null || doi.length()==0) return;

        // we started
        _reqStarted = true;

        // busy
        setErrorMessage(null, false);
        setBusy(true, true);

        // start load meta in thread
        new Thread(new Runnable() {
            @Override
            public void run() {

                // check hidden
                if (_isHidden) {
                    _reqStarted = false;
                    return;
                }

                // result map
                HashMap<String, Object> oRet = new HashMap<>();
                int noMeta = 0;
                boolean showError = false;

                // call metareader
                MetadataManager manager = MetadataManager.defaultManager();
                // requestMeta places its object under "result" in oRet. A return of -4 counts as a
                // connection failure and shows an error; any other return without a result only
                // clears the busy state.
                int rv1 = manager.requestMeta(oRet, _docPtr.doc, true, false);
                if (rv1 == -4) {
                    // connection
                    noMeta = 1;
                    showError = true;
                }
                else {
                    // set the metrics on call
                    RCJSONObject rObj = (RCJSONObject) oRet.get("result");
                    if (rObj != null) {
                        _metaReaderMetrics = rObj;
                    } else {
                        // no metadata
                        noMeta = 1;
                    }
                }

                // hidden
                if (_isHidden) {
                    _reqStarted = false;
                    return;
                }

                // load now?
                if (noMeta == 0) {
                    // load on main thread
                    MainActivity.main().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // hidden ?
                            if (_isHidden) return;
                            loadSupplements();
                        }
                    });
                } else {
                    // clear busy (and show error) on main thread
                    final boolean fShowError = showError;
                    MainActivity.main().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // hidden ?
                            if (_isHidden) return;
                            setBusy(false, true);
                            if (fShowError) {
                                setErrorMessage(MainActivity.main().getString(R.string.error_gettingdoc_connection), false);
                            }
                        }
                    });
                }

                // done
                _reqStarted = false;
            }
        }).start();
    }

    /**
     * Rebuilds the rows from scratch on the UI thread: document files first, then metadata
     * supplements. When both hold the same key, mergeSupplements keeps the document's entry
     * because it comes first.
     */
    private void loadSupplements() {

        // bail out
        if (_isHidden) return;

        // set our meta read
        setBusy(false, true);

        // get article supplements
        Vector<RCJSONObject> supplements = new Vector<>();

        // get files
        _docPtr.doc.getDocumentFiles().appendSupplements(supplements);

        // use info
        HashMap<String, Object> oRet = new HashMap<>();
        MetadataManager manager = MetadataManager.defaultManager();
        // loadMeta reads stored metadata. A return of 1 with a result replaces _metaReaderMetrics;
        // otherwise the object from an earlier request is kept.
        int rv1 = manager.loadMeta(oRet, _docPtr.doc);
        if (rv1 == 1) {
            // set the metrics on call
            RCJSONObject rObj = (RCJSONObject) oRet.get("result");
            if (rObj != null) {
                _metaReaderMetrics = rObj;
            }
        }

        // get from metrics
        if (_metaReaderMetrics!=null) {
            RCJSONArray aSupplements = _metaReaderMetrics.arrayForKey("supplements");
            if (aSupplements != null && aSupplements.length() > 0) {
                for (int i = 0; i < aSupplements.length(); i++) {
                    RCJSONObject rSup = aSupplements.jsonObjectFor(i);
                    supplements.add(rSup);
                }
            }
        }

        // save
        _articleSupplements = supplements;

        // if no supps, empty
        if (_articleSupplements.size()==0) {
            setErrorMessage(MainActivity.main().getString(R.string.pdfaction_messsage_supplements), false);
        }
        else {
            // merge
            mergeSupplements();
        }

        // download thumbs
        queueThumbs();

        // reload views
        reloadList();
    }

    /**
     * Returns the first non-empty value of sha256, hash, download_url, first thumb, description
     * and caption as the entry's identity key, or null when all are empty. For example, an entry
     * with an empty sha256 and hash "abc" gets the key "abc".
     */
    private String descriptionForSupplement(RCJSONObject sup) {
        String desKey = null;

        // sha256
        desKey = sup.getString("sha256");

        // hash
        if (desKey==null || desKey.length()==0) {
            desKey = sup.getString("hash");
        }

        // download url
        if (desKey==null || desKey.length()==0) {
            desKey = sup.getString("download_url");
        }

        // thumb
        if (desKey==null || desKey.length()==0) {
            RCJSONArray thumbs2 = sup.arrayForKey("thumb");
            if (thumbs2!=null && thumbs2.length()!=0) {
                desKey = thumbs2.stringAt(0);
            }
        }

        // description
        if (desKey==null || desKey.length()==0) {
            desKey = sup.getString("description");
        }

        // caption
        if (desKey==null || desKey.length()==0) {
            desKey = sup.getString("caption");
        }

        // done
        return desKey;
    }

    /**
     * Keeps the first entry for each key and drops entries without a key. idx only advances when
     * an entry is kept, because remove shifts the following entry into idx; for example, keys [a,
     * b, a, none] become [a, b].
     */
    private void mergeSupplements() {

        // working set
        HashMap<String, Object> wkSet = new HashMap<>();

        // run thru them
        int idx = 0;
        while (idx < _articleSupplements.size()) {

            // get a supplement
            RCJSONObject rSup = _articleSupplements.get(idx);

            // get id
            String sha256 = descriptionForSupplement(rSup);
            if (sha256==null || sha256.length()==0) {
                // no id
                _articleSupplements.remove(idx);
            }
            else {
                // is it in set
                if (wkSet.containsKey(sha256)) {
                    // remove from supplement
                    _articleSupplements.remove(idx);
                }
                else {
                    // add to set
                    wkSet.put(sha256, sha256);

                    // next
                    idx++;
                }
            }
        }
    }

    /**
     * Finds the list through the activity's root view, so nothing happens while the panel is off
     * screen; it only redraws existing rows.
     */
    protected void reloadList() {

        // bail out
        if (_isHidden) return;

        // get the main view
        View cview = MainActivity.main().findViewById(R.id.pdf_action_view);
        if (cview==null) return;

        // refresh the list adapter
        final ListView lvSupplements = cview.findViewById(R.id.pdf_action_supplements_list);
        if (lvSupplements==null) return;

        // show
        lvSupplements.setVisibility(View.VISIBLE);

        // load adapter
        GridItemAdapter adp = (GridItemAdapter)lvSupplements.getAdapter();
        if (adp==null) return;

        // notify
        adp.notifyDataSetChanged();
    }

    /**
     * Uses the first "thumb" URL. When localImageOnly is true and there is none, it builds a
     * prerendered-image URL from sha256, or from hash if sha256 is empty. It returns null if
     * neither exists, or if the flag is false and there is no thumb.
     */
    private String thumbForSupplement(RCJSONObject sup, boolean localImageOnly) {
        String supThumb = null;
        RCJSONArray supThumbs = sup.arrayForKey("thumb");
        if (supThumbs!=null && supThumbs.length()!=0) {
            supThumb = supThumbs.stringAt(0);
        }
        if (localImageOnly) {
            if (supThumb==null) {
                String pref = sup.getString("sha256");
                if (pref==null || pref.length() == 0) {
                    pref = sup.getString("hash");
                }
                if (pref != null && pref.length() > 0) {
                    supThumb = String.format(Locale.ENGLISH, "https://images.cdn-host.example/prerendered/%s/1.jpg", pref);
                }
            }
        }
        return supThumb;
    }

    /**
     * A sha256 that articleIdFor maps to an id that is neither negative nor Integer.MAX_VALUE
     * opens that article of the document; anything else, including a missing sha256, opens the
     * supplement object as a temporary article.
     */
    private void touchedNavigateSupplement(View view) {

        // check the doc
        if (_docPtr==null || _docPtr.doc==null) return;

        // check button
        if (view instanceof RCButton) {
            RCButton btn = (RCButton) view;
            if (btn.userData != null) {
                RCJSONObject rSup = (RCJSONObject)btn.userData;
                if (rSup!=null) {

                    // get hash
                    String hash = rSup.stringForKey("sha256");

                    // try article
                    if (hash!=null && hash.length()>0) {
                        // try to get
                        int artId = _docPtr.doc.articleIdFor(hash);
                        if (artId>=0 && artId!=Integer.MAX_VALUE) {
                            // push
                            MainActivity.views().pushArticle(_docPtr.doc.objectId, artId);
                            return;
                        }
                    }

                    // open as temporary article
                    _docPtr.doc.openTempArticle(rSup);
                }
            }
        }
    }

    /**
     * Only the metadata is dropped; the list keeps its rows until loadSupplementsData rebuilds
     * them from fresh metadata.
     */
    @Override
    protected void touchedRefresh(View rfWrap) {

        // clear meta
        _metaReaderMetrics = null;

        // load
        loadSupplementsData();
    }

    /**
     * Runs only once metadata is loaded and while no queue exists. It queues supplements whose
     * thumbnail URL gives a non-empty image name and path and whose file is not already on disk,
     * then starts the first download.
     */
    private void queueThumbs() {
        if (_thumbsToDownload==null && _metaReaderMetrics!=null && !_isHidden) {
            _thumbsToDownload = new Vector<>();

            Vector<RCJSONObject> supps = _articleSupplements;
            if (supps!=null && supps.size()!=0) {
                for (int i=0; i<supps.size(); i++) {
                    RCJSONObject sup = supps.get(i);
                    String supThumb = thumbForSupplement(sup, true);
                    if (supThumb!=null && supThumb.length()!=0) {
                        String thumbName =  Helpers.imageNameFromUrl(supThumb);
                        String thumbPath =  Helpers.imagePathFromUrl(supThumb);

                        if (thumbName!=null && thumbName.length()>0 && thumbPath!=null && thumbPath.length()>0) {
                            if (!Helpers.fileExists(thumbPath)) {
                                _thumbsToDownload.add(sup);
                            }
                        }
                    }
                }

                // start download
                if (_thumbsToDownload.size()>0) {
                    startDownloadThumbs();
                }
            }
        }
    }

    /**
     * Each call first drops the previous download subscription, so only one download is tracked at
     * a time. A head with no thumbnail URL is removed and the method recurses, so a run of such
     * entries is used up in a single call.
     */
    private void startDownloadThumbs() {

        // cleanup
        if (_downloadNot!=null) {
            Notifications.defaultNot().removeId(_downloadNot);
            _downloadId = _downloadNot = null;
        }

        // check size
        if (_thumbsToDownload.size()==0 || _isHidden) return;

        // get the thumb
        RCJSONObject sup = _thumbsToDownload.get(0);
        // Uses the same URL choice as queueThumbs and getView, so the file written here is the
        // path getView later loads.
        String supThumb = thumbForSupplement(sup, true);
        if (supThumb==null || supThumb.length()==0) {
            _thumbsToDownload.remove(0);
            startDownloadThumbs();
            return;
        }

        // path
        String thumbPath = Helpers.imagePathFromUrl(supThumb);

        // download info
        Downloads.DownloadInfo dInfo = new Downloads.DownloadInfo();
        dInfo.downloadUrl = supThumb;
        dInfo.downloadPath = thumbPath;
        dInfo.addAccept = false;
        dInfo.addEncoding = false;
        dInfo.size = 0;
        dInfo.referer = "https://www.app-host.example/";

        // start
        _downloadId = Downloads.defaultManager().add(dInfo, Downloads.DOWNLOAD_PLAIN);

        // listen for download notifications
        if (_downloadId!=null) {
            // The subscription is limited to this download's id, so _notListener only hears about
            // the current thumbnail.
            _downloadNot = Notifications.defaultNot().addFor("download:*",
                    new String[]{ _downloadId }, _notListener);
        }
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Holds no state of its own: the count comes from _articleSupplements and rows are identified
     * by position; getItem returns null.
     */
    public class GridItemAdapter extends BaseAdapter {

        public GridItemAdapter(Context m) {
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }

        @Override
        public int getCount() {
            return _articleSupplements.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // get a view
            View ret = null;

            if (_docPtr==null || _docPtr.doc==null) return Helpers.emptyView();
            // Rows render empty until metadata is present, even when document files already
            // supplied entries.
            if (_metaReaderMetrics==null || _metaReaderMetrics.length()==0) return Helpers.emptyView();

            // get meta
            RCJSONObject docObj = PDFSupplementsView.this.getSupplement(i);
            if (docObj!=null && docObj.valid()) {
                ret = MetadataManager.buildMetaView(docObj, 5, _supplementsListener, false, i);

                // resolv image
                ImageView img = ret.findViewById(R.id.metadata_info_item_image);
                if (img != null) {
                    img.setVisibility(View.VISIBLE);

                    boolean foundImg = false;
                    String thumbUrl = thumbForSupplement(docObj, true);
                    if (thumbUrl!=null) {
                        String thumbName =  Helpers.imageNameFromUrl(thumbUrl);
                        String thumbPath =  Helpers.imagePathFromUrl(thumbUrl);
                        if (thumbName!=null && thumbName.length()>0 && thumbPath!=null && thumbPath.length()>0) {

                            // load
                            Bitmap bmp = Helpers.imageBitmapFromFile2(thumbPath);
                            if (bmp!=null) {
                                img.setImageBitmap(bmp);
                                foundImg = true;
                            }
                        }
                    }

                    if (!foundImg) {
                        img.setImageResource(R.drawable.badges_noimage);
                    }
                }
            }
            else {
                ret = Helpers.emptyView();
            }

            return ret;
        }
    }
}
