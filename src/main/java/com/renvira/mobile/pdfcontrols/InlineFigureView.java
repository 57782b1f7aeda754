/*
 * Shows a popup listing the figures that an inline reference points to, and fetches their
 * thumbnails in the background. show() turns the reference ids into a key set, and loadComponents
 * requests the document metadata and picks the figures with those 1-based numbers. While building
 * each row, addFigure adds its measured height to _totalHeight, which adjustYPosition then uses
 * for placement. After the window opens, queueThumbs queues thumbnails that are not yet on disk,
 * and startDownloadThumbs downloads them one at a time. The notification listener moves the queue
 * forward and rebuilds the list, so a finished thumb is read from its file. destroy() drops the
 * pending notification and download.
 */
package com.renvira.mobile.pdfcontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.pdfviewer.PdfReaderView;
import com.renvira.mobile.popups.BasePopupView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class InlineFigureView extends BasePopupView implements View.OnClickListener
{
    private PdfDocManager.PdfDocPtr _pdfObjectPtr;
    private PdfReaderView _pdfview;
    private RCJSONArray _figures;
    private RCJSONArray _filteredFigures;
    private RCJSONObject _refids;

    private String _downloadNot;
    private String _downloadId;
    private Vector<RCJSONObject> _thumbsToDownload;

    private int _totalHeight = 0;
    private int _screenHeight = 0;
    private int _screenWidth = 0;

    /**
     * Tapping a figure row starts a metadata search for the figure object held in the view's tag.
     * A referral metric is recorded only when that search returns true and the object has an "id"
     * object, whose doi is used.
     */
    private View.OnClickListener _figureHandler = new View.OnClickListener() {
        public void onClick(View view)
        {
            RCJSONObject meta = (RCJSONObject) view.getTag();

            if (meta != null && MetadataManager.doSearchFor(meta))
            {
                RCJSONObject ids = meta.jsonObjectFor("id");
                if (ids != null)
                {
                    String doi = ids.stringForKey("doi");
                    updateMetricsReferral(doi);
                }
            }
        }
    };

    /**
     * Drives the one-at-a-time thumbnail queue, whose head is always the item being downloaded.
     * The integer values of "statusCode", such as -4, are compared as they arrive and are not
     * given meaning here.
     */
    protected Notifications.NotificationEntryListener _notListener = new Notifications.NotificationEntryListener() {
        public void notification(Notifications.NotificationEntry entry, String type, Object who, HashMap<String, Object> data)
        {
            if (type.equals("download:start"))
            {
                // The start event's "result" flag is read into cancelled; a true value, status -4
                // or an empty queue leaves the queue as it is.
                boolean cancelled = data.containsKey("result") ? (boolean)data.get("result") : false;
                int downloadStatus = data.containsKey("statusCode") ? (int)data.get("statusCode") : 0;

                if (downloadStatus == -4 ||
                    cancelled || _thumbsToDownload.size() == 0)
                {
                    return;
                }

                // Otherwise the head is dropped and the next thumb is started straight away.
                _thumbsToDownload.remove(0);

                startDownloadThumbs();
            }

            if (type.equals("download:end"))
            {
                boolean result = data.containsKey("result") ? (boolean)data.get("result") : false;
                int downloadStatus = data.containsKey("statusCode") ? (int)data.get("statusCode") : 0;

                // On end, the head is dropped when the result is true or the status is not -4,
                // provided the queue still has entries.
                if ((result || downloadStatus != -4) &&
                    _thumbsToDownload.size() != 0)
                {
                    _thumbsToDownload.remove(0);
                }

                // Once the popup is gone, nothing further is downloaded and the list is not
                // rebuilt.
                if (_popup == null)
                {
                    return;
                }

                if (result)
                {
                    startDownloadThumbs();
                    // The list is rebuilt only after a successful download, so the new file is
                    // picked up by addFigure.
                    reloadList();
                }
            }
        }
    };

    public void show(View anchorView, PdfDocManager.PdfDocPtr pdf, PdfReaderView pdffrag, int x, int y, RCJSONArray refids)
    {
        _pdfObjectPtr = pdf;

        // reorganize refids to dict
        _refids = new RCJSONObject();
        for (int i = 0; i < refids.length(); i++)
        {
            Object obj = refids.get(i);
            String refId = null;

            if (obj instanceof RCJSONObject)
            {
                RCJSONObject refObj = (RCJSONObject) obj;
                refId = refObj.getString("reference");
                _refids.putObject(refId, refId);
            }
            else
            { if (obj instanceof JSONObject)
            {
                JSONObject refObj = (JSONObject) obj;
                // A JSONObject entry without "reference" leaves refId null, and the put runs with
                // that null key.
                try { refId = refObj.getString("reference"); } catch (JSONException ex) { }
                _refids.putObject(refId, refId);
            }}
        }

        _pdfview = pdffrag;

        LayoutInflater inflater = MainActivity.main().getLayoutInflater();
        View popupView = inflater.inflate(R.layout.inline_figures_popup, null,false);

        // The reader view's size is stored in converted units; both adjust methods convert it back
        // when clamping.
        _screenHeight = (int) Helpers.convertDpToPixel(_pdfview.getHeight());
        _screenWidth = (int) Helpers.convertDpToPixel(_pdfview.getWidth());

        // get style info
        RCStyle.stylePdfPopup(popupView);

        LinearLayout refs = popupView.findViewById(R.id.inline_figures_list);
        // Must run before adjustYPosition, because it computes the _totalHeight that the vertical
        // placement uses.
        loadComponents(refs);

        RelativeLayout rl = (RelativeLayout) popupView.findViewById(R.id.inline_figures_container);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl.getLayoutParams();
        layoutParams.setMargins(adjustXPosition(x), adjustYPosition(y), 0, 0);
        rl.setLayoutParams(layoutParams);

        // Creating the PopupWindow
        _popup = new PopupWindow(popupView, _pdfview.getWidth(), _pdfview.getHeight(), true);

        _popup.setFocusable(true);

        _popup.showAtLocation(anchorView, Gravity.TOP,0,0);

        // bind event to close on tap
        View closeView = popupView.findViewById(R.id.inline_figures_parent);
        closeView.setClickable(true);
        closeView.setOnClickListener(this);

        // Runs after _popup is set, because queueThumbs returns at once while _popup is null.
        queueThumbs();
    }

    /**
     * Unregisters the listener before removing the download, so no event for the removed download
     * reaches this object.
     */
    public void destroy()
    {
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

        super.destroy();
    }

    public void onClick(View view)
    {
        try
        {
            int vid = view.getId();

            if (vid == R.id.inline_figures_parent)
            {
                _pdfview.hideMenus();
            }
        }
        catch (Exception ex)
        {
            MainActivity.sentryError(ex);
        }
    }

    /**
     * Clears the list and rebuilds it from fresh metadata, so reloadList can call it again. It
     * returns before clearing when the document has no metadata.
     */
    protected void loadComponents(LinearLayout figList)
    {
        PdfDocObject pdfDoc = _pdfview.getDoc().doc;
        if (pdfDoc.getDocumentMetadata() == null)
        {
            return;
        }

        figList.removeAllViews();
        _figures = null;

        HashMap<String, Object> args = new HashMap<String, Object>();
        // A return code of 1 means the "result" entry of args holds the metadata object; any other
        // code leaves _figures null and the list empty.
        int rc = MetadataManager.defaultManager().requestMeta(args, _pdfObjectPtr.doc, false, false);
        if (rc == 1)
        {
            RCJSONObject figures = (RCJSONObject)args.get("result");
            _figures = figures.arrayForKey("figures");
        }

        // try to fill the list with the referenced figures
        boolean isLast = false;
        _filteredFigures = new RCJSONArray();

        if (_refids != null && _figures != null)
        {
            // get keys
            Iterator<String> fit = _refids.keys();
            while (fit.hasNext())
            {
                String id = fit.next();
                // Ids are 1-based figure numbers, so "3" selects index 2; out-of-range ids are
                // skipped, and an id that is not a decimal integer makes parseInt throw.
                int figureIndex = Integer.parseInt(id) - 1;
                if (figureIndex >= 0 && figureIndex < _figures.length())
                {
                    RCJSONObject figure = _figures.jsonObjectFor(figureIndex);
                    _filteredFigures.put(figure);
                }
            }
        }

        // The height is reset to a 20dp base on every rebuild; each addFigure call then adds to
        // it.
        _totalHeight = (int) Helpers.convertDpToPixel(20);

        for (int i = 0; i < _filteredFigures.length(); i++)
        {
            RCJSONObject figure = _filteredFigures.jsonObjectFor(i);
            // Only the final row gets isLast set, which buildMetaView receives as an argument.
            isLast = (i == (_filteredFigures.length() - 1)) ? true : false;
            addFigure(figList, figure, isLast);
        }
    }

    private void addFigure(LinearLayout figList, RCJSONObject refData, boolean isLast)
    {
        int textTypePadding = 10;

        final View metaView = MetadataManager.buildMetaView(refData, 4, _figureHandler, isLast, -1);

        // textual data meta, measure the height and add this to our total
        final TextView metaTextView = (TextView) metaView.findViewById(R.id.metadata_info_item_text);
        // Measures the text at most as wide as the references panel and with unlimited height, to
        // estimate how tall the row will be.
        metaTextView.measure(View.MeasureSpec.makeMeasureSpec((int) MainActivity.context().getResources().getDimension(R.dimen.pdfview_references_width),
                                  View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));

        // For example, a measured height of 120 px at density 2 gives 120 + 20 for the padding,
        // plus 10 more below, adding 150 to _totalHeight.
        int viewHeight = metaTextView.getMeasuredHeight() + (int) Helpers.convertDpToPixel(textTypePadding);
                _totalHeight += viewHeight;

        _totalHeight += (int) Helpers.convertDpToPixel(5);

        // find the thumbnail - it shows the downloaded thumb once it is on disk
        final ImageView figureImage = metaView.findViewById(R.id.metadata_info_item_image);

        if (figureImage != null)
        {
            figureImage.setVisibility(View.VISIBLE);

            String imageurl = refData.stringForKey("thumb");
            if (imageurl != null)
            {
                String imageName = Helpers.imageNameFromUrl(imageurl);
                String imageloc = Helpers.imagePathFromUrl(imageurl);

                if (imageName == null || imageName.length() <= 0 ||
                    imageloc == null || imageloc.length() <= 0)
                {
                    figureImage.setImageResource(R.drawable.empty);
                }
                else
                {
                    // The bitmap is read from the cache path; a thumb still being downloaded is
                    // shown when reloadList rebuilds the row.
                    Bitmap bmp = Helpers.imageBitmapFromFile(imageloc);
                    figureImage.setImageBitmap(bmp);
                }
            }
        }

        figList.addView(metaView);
    }

    /**
     * Same centring and edge clamping as the author popup, using the references panel width as the
     * menu width.
     */
    int adjustXPosition(int x)
    {
        Context context = MainActivity.context();
        int menuWidth = (int) context.getResources().getDimension(R.dimen.pdfview_references_width);
        int nx = x - (menuWidth / 2);

        if (nx < 10) {
            nx = 10;
        }

        int screenWidthDp = (int) Helpers.convertPixelsToDp(_screenWidth);

        if ((nx + menuWidth) > (screenWidthDp - 20)) {
            nx = screenWidthDp - menuWidth - 20;
        }

        return nx;
    }

    /**
     * Places the popup just below y, or lifts it when y + th would pass the usable height. With a
     * usable height of 700, th of 200 and 30 px converting to 15: y=600 gives 485, and y=100 gives
     * 110.
     */
    int adjustYPosition(int y)
    {
        int th = _totalHeight;

        if (_totalHeight > _screenHeight) {
            _totalHeight = _screenHeight;
        }

        th = _totalHeight;
        int ny;

        int adj = 30;

        // Subtracts 30 from the height before converting, leaving a margin at the bottom.
        int screenHeightDp = (int) Helpers.convertPixelsToDp(_screenHeight - 30);

        // if it would run past the bottom, move up
        if ((y + th) > screenHeightDp) {
            ny = screenHeightDp - th - (int) Helpers.convertPixelsToDp(adj);

            if (ny < 10) {
                ny = 10;
            }
        }
        // move down otherwise
        else {
            ny = y + 10;

            if ((ny + th) > screenHeightDp) {
                ny = screenHeightDp - th;
            }
        }

        return ny;
    }

    //////////////////////////////////////////////////////////////////
    //////// metrics
    //////////////////////////////////////////////////////////////////
    private void updateMetricsReferral(String doi)
    {
        PdfDocObject pdfDoc = _pdfview.getDoc().doc;
        if (pdfDoc == null || doi == null || doi.length() == 0)
            return;

        RCJSONObject data = new RCJSONObject();

        // referral
        RCJSONArray referrals = new RCJSONArray();
        RCJSONObject ref = new RCJSONObject();

        ref.putObject("doi", doi);
        ref.putObject("source", "reference");

        referrals.put(-1, ref);
        data.putObject("referrals", referrals);

        pdfDoc.metricsSession().updateWithData(data);
    }


    //////////////////////////////////////////////////////////////////
    //////// thumbnail helpers
    //////////////////////////////////////////////////////////////////
    private void queueThumbs()
    {
        // A non-null queue means thumbs were already queued, so this instance queues them once at
        // most.
        if (_thumbsToDownload != null || _popup == null)
        {
            return;
        }

        _thumbsToDownload = new Vector<RCJSONObject>();

        RCJSONArray refData = _filteredFigures;
        if (refData == null || refData.length() == 0)
        {
            return;
        }

        for (int i = 0; i < refData.length(); i++)
        {
            RCJSONObject ref = refData.jsonObjectFor(i);

            String imageurl = ref.stringForKey("thumb");

            if (imageurl == null || imageurl.length() == 0)
            {
                continue;
            }

            String imageName = Helpers.imageNameFromUrl(imageurl);
            String imageloc = Helpers.imagePathFromUrl(imageurl);

            if (imageName == null || imageName.length() <= 0 ||
                imageloc == null || imageloc.length() <= 0)
            {
                continue;
            }

            // Thumbs that are already cached are skipped; only missing files are downloaded.
            if (Helpers.fileExists(imageloc))
            {
                continue;
            }

            _thumbsToDownload.add(ref);
        }

        if (_thumbsToDownload.size() > 0)
        {
            startDownloadThumbs();
        }
    }

    private void startDownloadThumbs()
    {
        // Each download has its own registration, so the previous one is removed before the next
        // starts.
        if (_downloadNot != null)
        {
            Notifications.defaultNot().removeId(_downloadNot);
            _downloadNot = null;
            _downloadId = null;
        }

        if (_thumbsToDownload.size() == 0 || _popup == null)
        {
            return;
        }

        // get the url of the next thumb to download
        RCJSONObject de = _thumbsToDownload.get(0);
        String imgurl = de.stringForKey("thumb");
        if (imgurl == null || imgurl.length() == 0)
        {
            _thumbsToDownload.remove(0);
            startDownloadThumbs();
        }

        // prepare the download
        String loc = Helpers.imagePathFromUrl(imgurl);
        Downloads.DownloadInfo downloadInfo = new Downloads.DownloadInfo();
        downloadInfo.downloadUrl = imgurl;
        downloadInfo.downloadPath = loc;
        downloadInfo.addAccept = false;
        downloadInfo.addEncoding = false;
        downloadInfo.size = 0;
        downloadInfo.referer = "https://www.renvira.com/";

        // start the download
        _downloadId = Downloads.defaultManager().add(downloadInfo, Downloads.DOWNLOAD_PLAIN);
        if (_downloadId != null)
        {
            // The listener receives every "download:*" event for this download id only.
            _downloadNot = Notifications.defaultNot().addFor("download:*", new String[]{_downloadId}, _notListener);
        }

        return;
    }

    /**
     * Rebuilds the rows in the popup that is already showing, but does not reposition it.
     */
    protected void reloadList()
    {
        if (_popup == null)
        {
            return;
        }

        View popupView = _popup.getContentView();
        if (popupView == null)
        {
            return;
        }

        LinearLayout figList = popupView.findViewById(R.id.inline_figures_list);
        if (figList == null)
        {
            return;
        }

        loadComponents(figList);
    }
}
