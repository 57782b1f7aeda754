/*
 * Shows the figures listed in a document's reader metadata in a PDF action panel. The metadata is
 * fetched on a worker thread only when the document has a non-empty "doi" value, and figure
 * thumbnails missing from disk are downloaded one at a time. show inflates the layout and attaches
 * a GridItemAdapter that reads the "figures" array straight from the shared _metaReaderMetrics
 * field, so refreshing the list is only a notifyDataSetChanged call. After metadata arrives,
 * queueThumbs fills _thumbsToDownload, startDownloadThumbs downloads its head, and the download
 * listener pops the head and starts the next. Tapping a figure posts an "annots:focus"
 * notification carrying its caption.
 */
package com.renvira.mobile.pdfactionbar;

import android.content.Context;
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
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.downloader.Downloads;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;

import java.util.HashMap;
import java.util.Vector;

public class PDFFiguresView extends PDFActionBaseView implements View.OnClickListener
{
    /**
     * Kept alongside the pointer passed to the base class so the adapter, the worker thread and
     * the tap handler can reach the current document.
     */
    private PdfDocManager.PdfDocPtr _docPtr;
    /**
     * Loaded reader metadata, or null when nothing is loaded. It is written on the worker thread
     * and read by the adapter on the UI thread.
     */
    private RCJSONObject _metaReaderMetrics;
    /**
     * Queue of figures whose thumbnail file is not yet on disk; the head is the one being
     * downloaded. It stays null until the first queueThumbs after a load, and queueThumbs never
     * rebuilds it once it exists.
     */
    private Vector<RCJSONObject> _thumbsToDownload;

    /**
     * Set while a metadata request thread is running so a second loadFiguresData call returns
     * early.
     */
    private boolean _reqStarted = false;

    /**
     * Passed to every row built by the adapter, so a tap on any figure row ends up in
     * touchedNavigateFigure.
     */
    private View.OnClickListener _figureListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touchedNavigateFigure(v);
            }
        };

    /**
     * Id returned by the download manager for the thumbnail download in progress.
     */
    private String _downloadId;
    /**
     * Id of the "download:*" listener registration for _downloadId; both ids are cleared together.
     */
    private String _downloadNot;

    // Constructor
    public PDFFiguresView(PdfDocManager.PdfDocPtr docPtr, String parent)
    {
        super(docPtr, parent);
        _docPtr = docPtr;
    }

    protected Notifications.NotificationEntryListener _notListener = new Notifications.NotificationEntryListener()
    {
        @Override
        public void notification(Notifications.NotificationEntry entry, String name, Object sender, HashMap<String, Object> params)
        {
            // Only a failed start with a non-empty queue drops the head and moves on; a successful
            // start waits for "download:end".
            if (name.equals("download:start"))
            {
                boolean result = false;
                if (params.containsKey("result"))
                    result = ((Boolean)params.get("result")).booleanValue();

                int statusCode = 0;
                if (params.containsKey("statusCode"))
                    statusCode = ((Integer)params.get("statusCode")).intValue();
                // Status -4 stops handling here and leaves the queue head in place, so the same
                // thumbnail is tried again the next time startDownloadThumbs runs.
                if (statusCode == -4)
                    return;

                if (result || statusCode == -4 || _thumbsToDownload.size() <= 0)
                    return;

                // We already failed this one, but try others
                _thumbsToDownload.remove(0);
                startDownloadThumbs();
            }
            else if (name.equals("download:end"))
            {
                boolean result = false;
                if (params.containsKey("result"))
                    result = ((Boolean)params.get("result")).booleanValue();

                int statusCode = 0;
                if (params.containsKey("statusCode"))
                    statusCode = ((Integer)params.get("statusCode")).intValue();
                // Any end other than a -4 failure pops the head, whether it succeeded or not, so
                // one bad thumbnail does not block the rest.
                if (!result && statusCode == -4)
                    return;

                if (_thumbsToDownload.size() > 0)
                    _thumbsToDownload.remove(0);

                // While hidden, the queue still advances but no new download is started.
                if (_isHidden)
                    return;

                // startDownloadThumbs first drops the finished download's listener before
                // registering one for the next head; reloadList then redraws rows so a newly saved
                // thumbnail appears.
                startDownloadThumbs();

                reloadList();
            }
        }
    };


    //--------------------------------------------
    // getFigure
    //--------------------------------------------
    private RCJSONObject getFigure(int index)
    {
        // Any missing metadata, missing array or out-of-range index gives null, which the adapter
        // turns into an empty view.
        if (_metaReaderMetrics == null)
            return null;

        RCJSONArray figures = _metaReaderMetrics.arrayForKey("figures");
        if (figures == null || index < 0 || index >= figures.length())
            return null;

        RCJSONObject figure = figures.jsonObjectFor(index);
        return figure;
    }

    //----------------------------------------
    // hide
    //----------------------------------------
    protected void hide(FrameLayout layout)
    {
        super.hide(layout);
        // Stops the in-flight thumbnail download and its listener; the metadata and the queue are
        // kept for the next show.
        cleanup();
    }

    //----------------------------------------
    // show
    //----------------------------------------
    protected void show(FrameLayout layout)
    {
        super.show();

        MainActivity main = MainActivity.main();

        if (main.isDestroyed())
            return;

        // Inflated with no parent and then added to the given layout.
        View view = main.getLayoutInflater().inflate(R.layout.pdf_action_figures, null);
        if (view == null)
            return;

        layout.addView(view);

        loadComponents(view);

        // Setup list adapter
        ListView list = (ListView)view.findViewById(R.id.pdf_action_figures_list);
        if (list != null)
        {
            // The adapter holds no data of its own; it reads the outer fields on every call.
            BaseAdapter adapter = new GridItemAdapter(MainActivity.main());
            list.setAdapter(adapter);
        }

        // Loaded metadata is kept across hide and show, so showing again only refreshes the list
        // and resumes pending thumbnails; a refresh clears it to force a new request.
        if (_metaReaderMetrics == null)
            loadFiguresData();
        else if (_thumbsToDownload != null)
            startDownloadThumbs();

        // Passing the inflated view avoids looking the panel up through the activity.
        updateData(view);
    }

    //----------------------------------------
    // updateData
    //----------------------------------------
    protected void updateData(View baseView)
    {
        // With a null baseView the panel is looked up from the activity by pdf_action_view.
        if (_docPtr == null || _docPtr.doc == null)
            return;

        View view = baseView != null ? baseView : MainActivity.main().findViewById(R.id.pdf_action_view);
        if (view == null)
            return;

        ListView list = (ListView)view.findViewById(R.id.pdf_action_figures_list);
        if (list != null)
        {
            GridItemAdapter adapter = (GridItemAdapter)list.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    //--------------------------------------------
    // cleanup
    //--------------------------------------------
    private void cleanup()
    {
        // Clearing both ids leaves later calls with nothing pending to remove.
        if (_downloadNot != null)
        {
            Notifications.defaultNot().removeId(_downloadNot);
            _downloadNot = null;
        }
        if (_downloadId != null)
        {
            Downloads.defaultManager().remove(_downloadId);
            _downloadId = null;
        }
    }

    //----------------------------------------
    // loadFiguresData
    //----------------------------------------
    private void loadFiguresData()
    {
        // Only one metadata request at a time; the flag is cleared at every exit of the worker
        // thread.
        if (_reqStarted)
            return;

        PdfDocObject doc = _docPtr.doc;
        if (doc == null)
            return;

        String doi = doc.getObjectValue("doi");
        // With no doi no request is made and the busy state is left unchanged.
        if (doi == null || doi.length() == 0)
            return;

        // Set before the thread starts so a call made during the request returns early.
        _reqStarted = true;
        setErrorMessage(null, false);
        setBusy(true, true);

        (new Thread(new Runnable() {
            @Override
            public void run() {
                if (_isHidden)
                {
                    _reqStarted = false;
                    return;
                }

                HashMap<String, Object> results = new HashMap<String, Object>();
                boolean load = false;
                boolean error = false;
                // Blocks this worker thread until the request finishes; the metadata comes back
                // under the "result" key of results.
                int status = MetadataManager.defaultManager().requestMeta(results, _docPtr.doc, false, false);
                // Status -4 is reported as a connection error; any other status with no "result"
                // clears the busy indicator with no message.
                if (status == -4)
                    error = true;
                else
                {
                    RCJSONObject json = (RCJSONObject)results.get("result");
                    if (json != null)
                    {
                        // Assigned on the worker thread before any UI work is posted, so the
                        // adapter sees it once loadFigures runs.
                        _metaReaderMetrics = json;
                        load = true;
                    }
                }

                // If the panel was hidden during the request, any loaded metadata stays in the
                // field but no UI work is posted.
                if (_isHidden)
                {
                    _reqStarted = false;
                    return;
                }

                if (load)
                {
                    // loadFigures touches views, so it is posted to the UI thread, where it also
                    // clears the busy indicator.
                    MainActivity.main().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (_isHidden)
                                return;
                            loadFigures();
                        }
                    });
                }
                else
                {
                    if (_isHidden)
                    {
                        _reqStarted = false;
                        return;
                    }

                    final boolean connError = error;
                    MainActivity.main().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (_isHidden)
                                return;
                            setBusy(false, true);
                            if (connError)
                            {
                                MainActivity main = MainActivity.main();
                                String errorStr = main.getString(R.string.error_gettingdoc_connection);
                                setErrorMessage(errorStr, false);
                            }
                        }
                    });
                }

                // Cleared on the worker thread, possibly before the posted UI runnable has run.
                _reqStarted = false;
            }
        })).start();
    }

    //--------------------------------------------
    // loadFigures
    //--------------------------------------------
    private void loadFigures()
    {
        if (_isHidden)
            return;

        // Runs before the empty check so the queue exists even when there are no figures.
        queueThumbs();

        setBusy(false, true);

        // An empty or missing figures array shows a message instead of reloading the list.
        if (_metaReaderMetrics != null)
        {
            RCJSONArray figures = _metaReaderMetrics.arrayForKey("figures");
            if (figures == null || figures.length() == 0)
            {
                MainActivity main = MainActivity.main();
                setErrorMessage(main.getString(R.string.pdfaction_messsage_figures), false);
                return;
            }
        }

        reloadList();
    }

    //--------------------------------------------
    // reloadList
    //--------------------------------------------
    protected void reloadList()
    {
        if (_isHidden)
            return;

        // Looks up the panel through the activity, so it only refreshes while the panel's layout
        // is attached; it also makes the list visible.
        View view = MainActivity.main().findViewById(R.id.pdf_action_view);
        if (view == null)
            return;

        ListView list = (ListView)view.findViewById(R.id.pdf_action_figures_list);
        if (list != null)
        {
            list.setVisibility(View.VISIBLE);
            GridItemAdapter adapter = (GridItemAdapter)list.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    //--------------------------------------------
    // touchedNavigateFigure
    //--------------------------------------------
    private void touchedNavigateFigure(View view)
    {
        // Rows are expected to carry their figure JSON in the button's userData; without a
        // non-empty caption the tap is ignored.
        if (_docPtr == null || _docPtr.doc == null)
            return;
        if (!(view instanceof RCButton))
            return;

        RCButton button = (RCButton)view;
        if (button.userData == null)
            return;

        RCJSONObject figure = (RCJSONObject)button.userData;
        String caption = figure.stringForKey("caption");
        if (caption == null || caption.length() <= 0)
            return;

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("text", caption);
        // The caption goes out as "text" with the document's objectId as sender.
        Notifications.defaultNot().notify("annots:focus", _docPtr.doc.objectId, params);
    }

    //----------------------------------------
    // touchedRefresh
    //----------------------------------------
    @Override
    protected void touchedRefresh(View view)
    {
        // Clearing the metadata makes the adapter report zero rows and lets loadFiguresData
        // request again; if a request is already running it returns early. The thumbnail queue is
        // not reset.
        _metaReaderMetrics = null;
        loadFiguresData();
    }

    //--------------------------------------------
    // queueThumbs
    //--------------------------------------------
    private void queueThumbs()
    {
        // Builds the queue only once per loaded metadata.
        if (_thumbsToDownload != null || _metaReaderMetrics == null || _isHidden)
            return;

        _thumbsToDownload = new Vector<RCJSONObject>();

        RCJSONArray figures = _metaReaderMetrics.arrayForKey("figures");
        if (figures == null || figures.length() == 0)
            return;

        for (int i = 0; i < figures.length(); i++)
        {
            RCJSONObject figure = figures.jsonObjectFor(i);
            // A figure is queued only when it has a thumb URL, a name and path can be derived, and
            // no file exists at that path. For example, with three figures where one has no thumb
            // and one is already on disk, the queue holds one.
            String thumbUrl = figure.stringForKey("thumb");
            if (thumbUrl == null || thumbUrl.length() == 0)
                continue;

            String iname = Helpers.imageNameFromUrl(thumbUrl);
            String ipath = Helpers.imagePathFromUrl(thumbUrl);
            if (iname != null && iname.length() > 0 && ipath != null && ipath.length() > 0)
            {
                if (!Helpers.fileExists(ipath))
                    _thumbsToDownload.add(figure);
            }
        }

        if (_thumbsToDownload.size() > 0)
            startDownloadThumbs();
    }

    //--------------------------------------------
    // startDownloadThumbs
    //--------------------------------------------
    private void startDownloadThumbs()
    {
        // Unregisters the previous listener; the previous download itself is not removed from the
        // manager here.
        if (_downloadNot != null)
        {
            Notifications.defaultNot().removeId(_downloadNot);
            _downloadNot = null;
            _downloadId = null;
        }

        if (_thumbsToDownload.size() == 0 || _isHidden)
            return;

        // Only the head is started; the rest wait until a notification pops it.
        RCJSONObject figure = _thumbsToDownload.get(0);
        String url = figure.stringForKey("thumb");
        if (url == null || url.length() == 0)
        {
            _thumbsToDownload.remove(0);
            startDownloadThumbs();
        }
        String path = Helpers.imagePathFromUrl(url);

        Downloads.DownloadInfo info = new Downloads.DownloadInfo();
        info.downloadUrl = url;
        info.downloadPath = path;
        info.addAccept = false;
        info.addEncoding = false;
        info.size = 0L;
        info.referer = "https://www.referer.example/";

        // If add returns null, no listener is registered and the queue does not advance until
        // startDownloadThumbs is called again.
        _downloadId = Downloads.defaultManager().add(info, Downloads.DOWNLOAD_PLAIN);
        if (_downloadId != null)
        {
            _downloadNot = Notifications.defaultNot().addFor(
                "download:*",
               new String[] { _downloadId },
               _notListener);
        }
    }

    //--------------------------------------------
    // GridItemAdapter
    //--------------------------------------------
    public class GridItemAdapter extends BaseAdapter
    {
        public GridItemAdapter(Context c)
        {
            super();
        }
        @Override
        protected void finalize() throws Throwable
        {
            super.finalize();
        }
        @Override
        public int getCount()
        {
            // Row count is the length of the "figures" array, or zero when there is no metadata or
            // no array.
            if (_metaReaderMetrics == null || _metaReaderMetrics.length() == 0)
                return 0;

            RCJSONArray figures = _metaReaderMetrics.arrayForKey("figures");
            if (figures != null)
               return figures.length();
            return 0;
        }
        @Override
        public Object getItem(int position)
        {
            // Rows are built from getFigure by position, so no item object is returned.
            return null;
        }
        @Override
        public long getItemId(int position)
        {
            // The position doubles as the row id.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (_docPtr == null || _docPtr.doc == null)
                return Helpers.emptyView();
            if (_metaReaderMetrics == null || _metaReaderMetrics.length() == 0)
                return Helpers.emptyView();

            RCJSONObject figure = getFigure(position);
            if (figure == null || !figure.valid())
                return Helpers.emptyView();

            // A new row view is built on every call; convertView is not reused.
            View view = MetadataManager.buildMetaView(figure, 4, _figureListener, false, position);

            // Update image
            ImageView image = (ImageView)view.findViewById(R.id.metadata_info_item_image);
            if (image != null)
            {
                image.setVisibility(View.VISIBLE);

                String url = figure.stringForKey("thumb");
                if (url != null)
                {
                    String iname = Helpers.imageNameFromUrl(url);
                    String ipath = Helpers.imagePathFromUrl(url);
                    // The bitmap is loaded from the cache path whenever a name and path can be
                    // derived; the no-image badge is shown only when the URL is missing or those
                    // are empty.
                    if (iname != null && iname.length() > 0 && ipath != null && ipath.length() > 0)
                    {
                        image.setImageBitmap(Helpers.imageBitmapFromFile(ipath));
                        return view;
                    }
                }

                image.setImageResource(R.drawable.badges_noimage);
            }

            return view;
        }
    }//<-- PDFFiguresView.GridItemAdapter -->

    /**
     * Figure taps are handled by _figureListener, not by this method.
     */
    @Override
    public void onClick(View view)
    {
        // Do nothing
    }

}
