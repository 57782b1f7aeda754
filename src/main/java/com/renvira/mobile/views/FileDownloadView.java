/*
 * Shows one file that belongs to a PDF document article and lets the user download it or stop its
 * download. The document id and article id come from the fragment arguments, and each method looks
 * the document up again through the default PdfDocManager. loadComponents styles the back and
 * action buttons, fills in the file name and starts setupActionButton. setupActionButton reposts
 * itself every 100 ms while a download may be in progress, updating the button's animation,
 * progress, text and click action. Once the document reports ready and the file exists with a
 * nonzero size, the screen replaces itself with the article view.
 */
package com.renvira.mobile.views;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.customcontrols.CustomRoundedButton;
import com.renvira.mobile.document.ItemFileObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.misc.ViewTypeImpl;

import java.util.Locale;

public class FileDownloadView extends ViewFragment implements OnClickListener {
    /**
     * Key used on every PdfDocManager lookup. When no document matches it, every method here
     * returns without acting.
     */
    private String _docId = null;
    /**
     * Selects which file inside the document is shown, sized, checked and downloaded.
     */
    private int _articleId = 0;
    /**
     * A value of 1 or 2 keeps the button animating but stops the polling loop. The initial -1 lets
     * the document status decide.
     */
    private int _lastDownloadStatus = -1;

    @Override
    protected void loadFromState(Bundle bundle) {
        super.loadFromState(bundle);
        Bundle args = getArguments();
        if (args != null) {
            // Only keys present in the arguments overwrite the fields. A missing key keeps the
            // value the field already holds.
            _docId = (args.containsKey("_docId")) ? args.getString("_docId") : _docId;
            _articleId = (args.containsKey("_articleId")) ? args.getInt("_articleId") : _articleId;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_download_view, null);

        // Must run here, before onViewCreated calls loadComponents, because that method reads
        // _docId and _articleId.
        loadFromState(savedInstanceState);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadComponents(view);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {

    }

    private void loadComponents(View view) {

        RCButton button = (RCButton) view.findViewById(R.id.file_download_toolbarback);
        button.setTextSize(17);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                touchedBack();
            }
        });
        button.setText(R.string.detail_backtoarticle);
        RCStyle.styleButtonWithRCColor(button, "left_regular", RCColor.RENVIRA_COLOR_DARKGRAY);

        CustomRoundedButton actionButton = (CustomRoundedButton) view.findViewById(R.id.file_download_button);
        RCStyle.styleActionButton(actionButton, "download_solid", true);
        actionButton.setTextSize(15);
        actionButton.setText(MainActivity.main().getString(R.string.detail_getcloud));

        PdfDocObject pdfDoc = null;
        // If no document matches, the file name text keeps its layout default. setupActionButton
        // then also returns early.
        PdfDocManager.PdfDocPtr ptr = PdfDocManager.defaultManager().itemWithId(_docId, 0);
        if (null != ptr.doc) {
            pdfDoc = ptr.doc;
            ItemFileObject fileObj = pdfDoc.getDocumentFiles().getFile(_articleId);
            if (null != fileObj) {
                String fileName = fileObj.getObjectValue("name");
                if (null != fileName) {
                    TextView textView = (TextView) view.findViewById(R.id.file_download_text);
                    textView.setText(fileName);
                }
            }
        }

        // The first call starts the polling loop that keeps the button in step with the download.
        setupActionButton(actionButton, true);
    }

    private void setupActionButton(CustomRoundedButton actionButton, boolean firstCall) {
        boolean startupAnimationTimer = firstCall;

        // Once the view is destroyed, this return ends the loop, because the repost below is the
        // only way it continues.
        if (getView() == null) return;
        // Polling calls pass null, so the button is found again in the current view.
        CustomRoundedButton button = (actionButton == null) ? (CustomRoundedButton) getView().findViewById(R.id.file_download_button) : actionButton;

        // Only an idle collection item sets this to 1. In every other state a click stops the
        // download.
        int actionMode = 0; // 0-stop button, 1-download button

        PdfDocManager.PdfDocPtr ptr = PdfDocManager.defaultManager().itemWithId(_docId, 0);
        if (null == ptr.doc)
            return;

        PdfDocObject pdfDoc = ptr.doc;

        int docStatus = pdfDoc.displayStatus();
        int realStatus = pdfDoc.docStatus();

        boolean isCollectionFile = pdfDoc.isCollectionFile(_articleId);

        if (PdfDocObject.PdfStatusReady == realStatus) {
            // file is downloaded - check if file exists and has length
            String path = pdfDoc.filePath(_articleId);
            // A ready status with a missing or empty file is reset to prepare and treated as none,
            // so the screen does not open a file that is not there.
            if (!Helpers.fileExists(path) || Helpers.fileSize(path) == 0) {
                // file is missing
                pdfDoc.setStatusToPrepare(false);
                realStatus = PdfDocObject.PdfStatusNone;
            }
        }

        if (PdfDocObject.PdfStatusReady == realStatus) {
            // file downloaded
            button.stopAnimate();

            // Opens the article and returns before any repost or listener change, which ends the
            // polling.
            reopenPdf();
            return;
        } else if (_lastDownloadStatus == 2 ||
                _lastDownloadStatus == 1) {
            // file is preparing
            if (!button.isAnimating()) {
                button.startAnimate();
            }
            // Animates without scheduling another update.
            startupAnimationTimer = false;
        } else if (PdfDocObject.PdfDisplayStatusIdle == docStatus) {
            // ready to download
            long fileSize = pdfDoc.fileSizeKb(_articleId);
            if (pdfDoc.isCollectionItem()) {
                button.stopAnimate();
                if (isCollectionFile) {
                    RCStyle.styleActionButton(button, "download_solid", true);
                    if (fileSize > 0) {
                        // For example, the label followed by a newline and the formatted size in
                        // parentheses. Locale.ENGLISH fixes the formatting whatever the device
                        // locale.
                        button.setText(String.format(Locale.ENGLISH, "%s\n(%s)", MainActivity.main().getString(R.string.detail_getcloud), Helpers.stringWithSize(fileSize)));
                    } else {
                        button.setText(MainActivity.main().getString(R.string.detail_getcloud));
                    }
                } else {
                    RCStyle.styleActionButton(button, "search_regular", true);
                    if (fileSize > 0) {
                        button.setText(String.format(Locale.ENGLISH, "%s\n(%s)", MainActivity.main().getString(R.string.detail_download), Helpers.stringWithSize(fileSize)));
                    } else {
                        button.setText(MainActivity.main().getString(R.string.detail_download));
                    }
                }
                // Keeps polling so the button reacts when a download begins.
                startupAnimationTimer = true;
                actionMode = 1;
            } else {
                button.stopAnimate();

                RCStyle.styleActionButton(button, "search_regular", true);
                button.setText(MainActivity.main().getString(R.string.detail_download));
            }

            // Clears any progress left from an earlier download.
            button.setProgressValue(0);
        } else if (PdfDocObject.PdfDisplayStatusInProgress == docStatus ||
                PdfDocObject.PdfDisplayStatusActive == docStatus) {

            // preparing or downloading
            if (!button.isAnimating()) {
                button.startAnimate();
            }

            if (PdfDocObject.PdfDisplayStatusInProgress == docStatus) {
                // Ratio of downloaded to total size in kilobytes. For example, 500 of 1000 gives
                // 0.5.
                float progressValue = (float) pdfDoc.downloadedSizeKb() / (float) (pdfDoc.totalFileSizeKb());
                // If more has arrived than the reported total, for example 1500 of 1000 kb, the
                // total is padded by 10,000,000 kb. That gives 1500 / 10,001,000, about 0.00015,
                // so the bar never exceeds full. A zero total with data downloaded gives infinity,
                // which also takes this path.
                if (progressValue > 1.0) {
                    long padding = 10 * 1000000;
                    float approxTotalSize = padding + pdfDoc.totalFileSizeKb();
                    progressValue = (float) pdfDoc.downloadedSizeKb() / approxTotalSize;
                }
                button.setProgressValue(progressValue);
            }

            if (pdfDoc.isCollectionItem()) {
                button.setText(MainActivity.main().getString(R.string.detail_gettingcloud));
            } else {
                button.setText(MainActivity.main().getString(R.string.detail_downloading));
            }

            // Keeps polling until the status leaves the in-progress states.
            startupAnimationTimer = true;
        } else if (PdfDocObject.PdfDisplayStatusError == docStatus) {
            // failure
            button.stopAnimate();
            // On failure the polling stops, and the button keeps its last text with the animation
            // stopped.
            startupAnimationTimer = false;
        } else {
            button.stopAnimate();
        }

        if (startupAnimationTimer) {
            // The no-argument Handler uses the calling thread's looper, so every update runs on
            // the thread that started the loop.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupActionButton(null, true);
                }
            }, 100);
        }

        // The listener is replaced on every pass, so a click always matches the state found by the
        // latest check.
        if (actionMode != 0) {
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startDownload();
                }
            });
        } else {
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopDownload();
                }
            });
        }
    }

    protected void startDownload() {
        PdfDocManager.PdfDocPtr ptr = PdfDocManager.defaultManager().itemWithId(_docId, 0);
        final PdfDocObject pdfDocument = ptr.doc;
        if (null == pdfDocument)
            return;

        // A file outside the collection first switches the main screen to the collection view at
        // 100 ms. It then loads more data and starts the download at 500 ms, and these delays set
        // that order. Both steps are skipped if the main activity has been destroyed.
        if (!pdfDocument.isCollectionFile(_articleId)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!MainActivity.isMainDestroyed()) {
                        MainActivity.main().acivateViewForTypeMain(ViewTypeImpl.ViewType_Collection, pdfDocument.objectId);
                    }
                }
            }, 100);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!MainActivity.isMainDestroyed()) {
                        pdfDocument.showMoreData(null);
                        pdfDocument.startDownloadSupplement(_articleId, _viewId);
                    }
                }
            }, 500);
        } else {
            // Collection files start downloading at once. The polling loop then picks up the new
            // status.
            pdfDocument.startDownloadSupplement(_articleId, _viewId);
        }
    }

    protected void stopDownload() {
        PdfDocManager.PdfDocPtr ptr = PdfDocManager.defaultManager().itemWithId(_docId, 0);
        PdfDocObject pdfDoc = ptr.doc;
        if (null == pdfDoc)
            return;

        // Called from the action button and from touchedBack, so leaving the screen cancels the
        // transfer.
        pdfDoc.stopDownload();
    }

    protected void reopenPdf() {
        // The document is looked up again after the 10 ms delay, so nothing happens if it has
        // disappeared by then. This view is popped without animation before the article is pushed
        // in its place.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PdfDocManager.PdfDocPtr ptr = PdfDocManager.defaultManager().itemWithId(_docId, 0);
                if (null != ptr.doc) {
                    MainActivity.views().popViewController(_viewId, false);
                    MainActivity.views().pushArticle(ptr.doc.objectId, _articleId);
                }
            }
        }, 10);
    }

    protected void touchedBack() {
        // Stops the download before popping, so going back never leaves a transfer running for a
        // screen that is gone.
        stopDownload();
        MainActivity.main().popViewController(_viewId, true);
    }
}
