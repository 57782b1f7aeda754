/*
 * Shows a three-button floating menu (copy, in-document search, web scholar search) over a text
 * selection in a PdfMatcherView. show() inflates the menu, adds it to the given RelativeLayout
 * parent and positions it with margins computed from the selection box: clamped sideways, and
 * placed above or below the selection. loadComponents then wires each button to onClick. The
 * selected text, box and view are kept in fields so the later click handlers can act on them, and
 * close() removes the inflated menu from that same parent.
 */
package com.renvira.mobile.pdfcontrols;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.pdfviewer.PdfMatcherView;

import java.util.Locale;

public class PdfMatchTextMenuView implements View.OnClickListener {
    private String _selectedText;
    /**
     * Selection box in view pixels, read as left, top, right, bottom: indices 0 and 2 give the
     * horizontal centre, and 1 and 3 give the vertical extent.
     */
    private float _bbox[];
    private RelativeLayout mParentView;
    private int _totalHeightPx = 0;
    private int _totalWidthPx = 0;
    /**
     * Filled from the PDF view's size, not the display's, so positioning is relative to that
     * view's bounds.
     */
    private int _screenHeightPx = 0;
    private int _screenWidthPx = 0;
    private PdfMatcherView _pdfview;
    View _inflatedView = null;

    public void show(View parent, PdfMatcherView pdfview, int x0, int y0, int x1, float bbox[], String selectedText) {
        // The cast requires the parent to be a RelativeLayout, since the menu is placed through
        // RelativeLayout margins.
        mParentView = (RelativeLayout)parent;
        _pdfview = pdfview;
        _selectedText = selectedText;
        _bbox = bbox;

        // Inflate Brand New View
        LayoutInflater inflater = MainActivity.main().getLayoutInflater();
        _inflatedView = inflater.inflate(R.layout.pdf_match_text_menu, null, false);

        Display display = MainActivity.main().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        _screenHeightPx = _pdfview.getHeight();
        _screenWidthPx = _pdfview.getWidth();
        // Menu size comes from dimension resources rather than measurement, because the inflated
        // view has not been laid out yet; the width assumes three icons side by side.
        _totalHeightPx = (int)MainActivity.context().getResources().getDimension(R.dimen.toolbar_annicon_wh);
        _totalWidthPx = (int)MainActivity.context().getResources().getDimension(R.dimen.toolbar_icon_wh) * 3; // 3 icons

        // Add and move to position
        mParentView.addView(_inflatedView);
        RelativeLayout rcontainer = _inflatedView.findViewById(R.id.match_text_container);
        RelativeLayout.LayoutParams rparams = (RelativeLayout.LayoutParams)rcontainer.getLayoutParams();
        rparams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        rparams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;

        // Clamped to the screen
        int margx = adjustXPositionPx( (int)((bbox[0] + bbox[2])/2) );
        int margy = adjustYPositionPx( (int)(bbox[1]), (int)(bbox[3])  );

        rparams.setMargins(margx, margy, 0, 0);
        rcontainer.setLayoutParams(rparams);

        loadComponents(_inflatedView);
    }

    public void close() {
        if (mParentView != null) {
            mParentView.removeView(_inflatedView);
            // Only acts when show() has set a parent, so calling close() before show() does
            // nothing.
            _inflatedView = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Click failures are reported through sentryError instead of propagating out of the
        // listener.
        try {
            int id = v.getId();
            if (id == R.id.match_text_copy) {
                onTouchedCopy();
            } else if (id == R.id.match_text_search) {
                onTouchedSearch();
            } else if (id == R.id.match_text_gssearch) {
                onTouchedSearchWeb();
            }
        } catch (Exception e) {
            MainActivity.sentryError(e);
        }
    }

    private void loadComponents(View titleView) {
        RCStyle.stylePdfPopup( titleView );

        RCButton btn = titleView.findViewById(R.id.match_text_copy);
        btn.setOnClickListener(this);
        RCStyle.styleAnnotationButton(btn, "copy_regular");

        btn = titleView.findViewById(R.id.match_text_search);
        btn.setOnClickListener(this);
        RCStyle.styleAnnotationButton(btn, "search_regular");

        btn = titleView.findViewById(R.id.match_text_gssearch);
        RCStyle.styleAnnotationButton(btn, "searchglobe_regular");
        btn.setOnClickListener(this);
    }

    // Try to keep on screen
    int adjustXPositionPx(int x0) {
        int margx = (int)(x0 - ((float)_totalWidthPx)/2);

        // Get extra area
        int minx = (int)MainActivity.context().getResources().getDimension(R.dimen.drawer_size_width);
        if (margx < minx)
            margx = minx;
        if (margx + _totalWidthPx > _screenWidthPx - minx) {
            margx = _screenWidthPx - _totalWidthPx - minx;
        }
        // Applied last so that when the menu is wider than the space between the margins, the left
        // edge wins over the right.
        if (margx < minx)
            margx = minx;

        return margx;
    }

    /**
     * Returns a top margin: above the selection if the menu fits there, else below it, else at the
     * selection top minus the gap, overlapping it. Example with height 48 and 2dp as 4px: top 300
     * gives 296-48 = 248. Top 30 would go negative, so with bottom 70 it returns 74 when 74+48 is
     * under the view height.
     */
    int adjustYPositionPx(int y0, int y1) {
        int totalHeightPx = _totalHeightPx, totalHeightTopPx = _totalHeightPx;
        int screenHeightPx = _screenHeightPx;
        int testY = y1, testYTop = y0;

        // Add some extra space
        testY = (int)( testY + Helpers.convertDpToPixel(2f) );
        testYTop = (int)( testYTop - Helpers.convertDpToPixel(2f) );

        // See if it fits above first
        if (testYTop - totalHeightTopPx > 0) {
            return testYTop - totalHeightTopPx;
        } else  {
            // Will try the bottom
            if (testY + totalHeightPx < screenHeightPx) {
                return testY;
            } else {
                // Ok, not fit in any place. Return top and let it grow to push what is under it
                return testYTop;
            }
        }
    }

    private void onTouchedCopy() {
        if (_selectedText != null) {
            Helpers.copyToClipboard(this._selectedText);

            // The selection is cleared right away, but the menu switch is posted 10 ms later so it
            // runs after the current click handling returns.
            _pdfview.clearSelection();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    _pdfview.hideMenus();
                    _pdfview.showMatcherView(true);
                }
            }, 10);
        }
    }

    private void onTouchedSearch() {
        // Without a view nothing happens; otherwise the selection is cleared even when the text
        // turns out to be empty.
        if (_pdfview == null)
            return;

        _pdfview.clearSelection();

        // Copied into a local so the posted runnable can capture it.
        String text = _selectedText;
        if (_selectedText == null || _selectedText.length() <= 0)
            return;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                _pdfview.tooglePdfSearch(text);
            }
        }, 10);

    }

    private void onTouchedSearchWeb() {
        _pdfview.clearSelection();

        // Search
        if (_selectedText == null || _selectedText.length() <= 0)
            return;

        // Uri.encode percent-encodes the text for the query string; the raw text is used only if
        // encoding yields null.
        String encoded = Uri.encode(_selectedText);
        if (encoded == null) encoded = _selectedText;
        String url = String.format(Locale.ENGLISH, "https://scholar.google.com/scholar?q=%s", encoded);

        if (url == null || url.length() <= 0)
            return;

        // Browsing is requested through a local "appevent" broadcast rather than started here; the
        // title extra is added only when the view has a loaded document.
        Intent intent = new Intent("appevent");
        intent.putExtra("operation", "StartBrowse");
        if (_pdfview.getDoc().doc != null) {
            intent.putExtra("title", _pdfview.getDoc().doc.getDisplayTitle());
        }
        intent.putExtra("url", url);
        LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(intent);

    }

}
