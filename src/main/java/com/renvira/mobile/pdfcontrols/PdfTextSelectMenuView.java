/*
 * Shows a floating action menu over a text selection in the PDF reader and turns each button tap
 * into an action on the PdfReaderView: creating highlight, underline or strikeout annotations,
 * adding a note, copying, searching the document, or requesting a scholar web search. show() must
 * run first, because it stores the selection text, its bounding box and the read-only flag in
 * fields that every click handler reads later. The menu is inflated into the given RelativeLayout
 * and placed with margins that adjustXPositionPx and adjustYPositionPx compute from an estimated
 * menu size. Handlers that open another view or menu post that work 10 ms later on a Handler, so
 * it runs after the current click has finished.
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

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.datastructures.TextSelection;
import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.pdfviewer.PdfReaderView;

import java.util.Locale;

public class PdfTextSelectMenuView implements View.OnClickListener {
    private RelativeLayout _parentView;
    private PdfReaderView _pdfview;
    View _inflatedView = null;
    private String _selectedText;
    /**
     * _totalHeightPx and _totalWidthPx are the menu's size as estimated from icon dimensions in
     * show(), not measured from the inflated layout; both positioning methods rely on them.
     */
    private int _totalHeightPx = 0;
    private int _totalWidthPx = 0;
    /**
     * Despite their names, these hold the PdfReaderView's height and width, which bound where the
     * menu may be placed.
     */
    private int _screenHeightPx = 0;
    private int _screenWidthPx = 0;
    /**
     * Selection rectangle as [left, top, right, bottom]: show() centres the menu on indices 0 and
     * 2 and places it above index 1 or below index 3, and the same array later anchors the
     * annotation menu and the note popup.
     */
    private float[] _bbox;
    private boolean _readOnly;

    /**
     * v is cast to RelativeLayout unconditionally. Each call overwrites every field, including
     * _inflatedView, so close() only removes the most recently shown menu.
     */
    public void show(@NonNull View v, @NonNull PdfReaderView doc, int loc_x, int loc_y, int invertColor, @NonNull float[] bbox, @NonNull String selectedText, boolean isReadOnly) {
        _parentView = (RelativeLayout) v;
        _readOnly = isReadOnly;
        _pdfview = doc;
        _selectedText = selectedText;
        _bbox = bbox;

        LayoutInflater inflater = MainActivity.main().getLayoutInflater();
        // Read-only documents use a separate layout, and loadComponents then wires only the copy,
        // search and web search buttons.
        if (_readOnly) {
            _inflatedView = inflater.inflate(R.layout.pdf_selected_text_menu_readonly, null, false);
        } else {
            _inflatedView = inflater.inflate(R.layout.pdf_selected_text_menu, null, false);
        }

        Display display = MainActivity.main().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        _screenHeightPx = _pdfview.getHeight();
        _screenWidthPx = _pdfview.getWidth();
        _totalHeightPx = (int) MainActivity.context().getResources().getDimension(R.dimen.toolbar_annicon_wh);

        if (_readOnly) {
            // The width allows one icon size per button: 3 in read-only mode (copy, search, web
            // search) and 7 otherwise, matching the buttons that loadComponents wires.
            _totalWidthPx = (int) MainActivity.context().getResources().getDimension(R.dimen.toolbar_icon_wh)*3;

        } else {
            _totalWidthPx = (int) MainActivity.context().getResources().getDimension(R.dimen.toolbar_icon_wh)*7;
        }



        _parentView.addView(_inflatedView);
        RelativeLayout container  = (RelativeLayout) _inflatedView.findViewById(R.id.selected_text_container);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        // The horizontal anchor is the selection's centre; for example, left 200 and right 400
        // give 300, which adjustXPositionPx turns into the menu's left edge.
        int xc = (int) ((bbox[2] + bbox[0]) / 2);
        xc = adjustXPositionPx(xc);
        int yc = adjustYPositionPx((int)bbox[1],(int)bbox[3]);
        // Left and top margins inside the RelativeLayout place the container at absolute
        // coordinates.
        params.setMargins(xc, yc, 0, 0);
        container.setLayoutParams(params);

        loadComponents(_inflatedView);
    }

    /**
     * Does nothing if show() has never run; after removal _inflatedView is null while _parentView
     * is kept.
     */
    public void close() {
        if (_parentView != null) {
            _parentView.removeView(_inflatedView);
            _inflatedView = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Any exception thrown by an action is reported through MainActivity.sentryError instead
        // of propagating to the view system.
        try {
            int id = view.getId();

            if (id == R.id.selected_text_highlight) {
                onTouchedHiglight();
            } else if (id == R.id.selected_text_underline ) {
                onTouchedUnderline();
            } else if (id == R.id.selected_text_strikethrough ) {
                onTouchedStrikeThrough();
            } else if (id == R.id.selected_text_copy ) {
                onTouchedCopy();
            } else if (id == R.id.selected_text_search ) {
                onTouchedSearch();
            } else if (id == R.id.selected_text_addnote ) {
                onTouchedAddAnn();
            } else if (id == R.id.selected_text_searchweb ) {
                onTouchedSearchWeb();
            }

        } catch (Exception e) {
            MainActivity.sentryError(e);
        }
    }

    /**
     * Each button gets its icon style name and this object as its click listener. The four
     * annotation buttons are only looked up when the document is not read-only, so their ids need
     * not exist in the read-only layout.
     */
    private void loadComponents(View v) {
        RCStyle.stylePdfPopup(v);
        RCButton button;
        if (!_readOnly ) {
            button = (RCButton) v.findViewById(R.id.selected_text_highlight);
            button.setOnClickListener(this);
            RCStyle.styleAnnotationButton(button, "highl_regular");

            button = (RCButton) v.findViewById(R.id.selected_text_underline);
            button.setOnClickListener(this);
            RCStyle.styleAnnotationButton(button, "underline_regular");

            button = (RCButton) v.findViewById(R.id.selected_text_strikethrough);
            RCStyle.styleAnnotationButton(button, "striket_regular");
            button.setOnClickListener(this);

            button = (RCButton) v.findViewById(R.id.selected_text_addnote);
            RCStyle.styleAnnotationButton(button, "note_regular");
            button.setOnClickListener(this);
        }

        button = (RCButton) v.findViewById(R.id.selected_text_copy);
        RCStyle.styleAnnotationButton(button, "copy_regular");
        button.setOnClickListener(this);

        button = (RCButton) v.findViewById(R.id.selected_text_search);
        RCStyle.styleAnnotationButton(button, "search_regular");
        button.setOnClickListener(this);

        button = (RCButton) v.findViewById(R.id.selected_text_searchweb);
        RCStyle.styleAnnotationButton(button, "searchglobe_regular");
        button.setOnClickListener(this);
    }
    /**
     * Turns the desired centre x into a left edge that keeps minPos pixels clear on both sides of
     * the PDF view. Example with width 300, minPos 40 and view width 1000: xc 900 gives 750, and
     * since 750+300 exceeds 960 it becomes 660; xc 100 gives -50, which is raised to 40. If the
     * view is narrower than the menu plus both margins, the final check pins the edge to minPos.
     */
    int adjustXPositionPx(int xc) {
        int pos = (int) (xc - _totalWidthPx/2.0F);
        int minPos = (int) MainActivity.context().getResources().getDimension(R.dimen.drawer_size_width);
        if (pos<minPos ) pos = minPos;
        if (pos+_totalWidthPx >  _screenWidthPx-minPos) {
            pos = _screenWidthPx-_totalWidthPx-minPos;
        }
        if (pos<=minPos ) pos = minPos;
        return pos;
    }
    /**
     * Prefers placing the menu above the selection with a 2 dp gap. If that does not fit, it goes
     * below the selection when it fits within the view height; otherwise it returns the gap
     * position above the selection's top as the menu's top. Example with menu height 48, view
     * height 800 and a 2 px gap: yt 30 gives 28, and 28-48 is not above 0, so with yb 60 the menu
     * goes below at 62 because 62+48 < 800.
     */
    int adjustYPositionPx(int yt, int yb) {
        int lheight = _totalHeightPx;
        int maxh = _screenHeightPx;
        float spacing = Helpers.convertDpToPixel(2);
        int ypup = (int) (yt - spacing);
        int ypdown = (int) (yb + spacing);

        if (ypup-lheight>0) {
            return ypup-lheight;
        }
        if (ypdown + lheight< maxh) {
            return ypdown;
        }
        return ypup;
    }
    /**
     * Creates a highlight from the live selection, then opens the note editor on that new
     * annotation, anchored at the stored selection box. Nothing happens if no text is selected or
     * if creation returns null.
     */
    private void onTouchedAddAnn() {
        if (_pdfview == null) {
            return;
        }
        TextSelection ts = _pdfview.getPDFFragment().getTextSelection();
        if (ts==null || ts.text == null) {
            return;
        }
        // 0 = highlight
        int color = Settings.Companion.getDefaultColorFor(0);
        Annotation annon = _pdfview.doAnnotationFromSel(0,ts.pageIndex,color);

        if (annon != null) {
            _pdfview.clearSelection();
            _pdfview.handleAddNote(annon, _bbox);
        }


    }
    /**
     * Copies the text captured in show() rather than the live selection, and hides the menus 10 ms
     * later instead of during this click.
     */
    private void onTouchedCopy() {
        if (_selectedText != null) {
            Helpers.copyToClipboard(_selectedText);
            _pdfview.clearSelection();

            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run() {
                    _pdfview.hideMenus();
                }
            },10);
        }
    }
    /**
     * The selection is cleared even when there is no text to search; the text is copied into a
     * final local for the posted runnable.
     */
    private void onTouchedSearch() {
        if (_pdfview == null) {
            return;
        }
        _pdfview.clearSelection();

        if (_selectedText == null || _selectedText.length() <= 0) {
            return;
        }
        final String text = _selectedText;
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run() {
                _pdfview.tooglePdfSearch(text);
            }
        },10);

    }
    private void onTouchedSearchWeb() {
        _pdfview.clearSelection();
        if (_selectedText == null || _selectedText.length() <= 0) {
            return;
        }

        String url = null;
        // Uri.encode percent-escapes the text for the query parameter; if it returns null, the raw
        // text is used instead.
        String q = Uri.encode(_selectedText);
        if (q==null) q = _selectedText;
        url = String.format(Locale.ENGLISH,"https://scholar.google.com/scholar?q=%s", q);

        if (url != null && url.length() > 0) {
            // broadcast a request to open the url in the app's browser
            String title = null;
            // The request is sent as a local broadcast with action appevent and operation
            // StartBrowse, and the document's display title is attached only when a document
            // object is loaded.
            Intent intent = new Intent("appevent");
            intent.putExtra("operation", "StartBrowse");
            if (_pdfview.getDoc().doc != null) {
                title = _pdfview.getDoc().doc.getDisplayTitle();
                intent.putExtra("title", title);
            }
            intent.putExtra("url", url);
            LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(intent);

        }

    }
    /**
     * Highlight, underline and strikeout share one flow: read the live selection, return if it has
     * no text, create the annotation on its page with that type's default colour, then clear the
     * selection and hand over to the annotation menu.
     */
    private void onTouchedHiglight() {
        TextSelection ts = _pdfview.getPDFFragment().getTextSelection();
        if (ts==null || ts.text == null) {
            return;
        }
        // 0 = highlight
        int color = Settings.Companion.getDefaultColorFor(0);

        Annotation annon = _pdfview.doAnnotationFromSel(0,ts.pageIndex,color);

        if (annon != null) {
            _pdfview.clearSelection();
            showAnnMenu(annon);
        }
    }
    private void onTouchedUnderline() {
        TextSelection ts = _pdfview.getPDFFragment().getTextSelection();
        if (ts==null || ts.text == null) {
            return;
        }
        // 1 = underline
        int color = Settings.Companion.getDefaultColorFor(1);
        Annotation annon = _pdfview.doAnnotationFromSel(1,ts.pageIndex,color);
        if (annon != null) {
            _pdfview.clearSelection();
            showAnnMenu(annon);
        }
    }
    private void onTouchedStrikeThrough() {
        TextSelection ts = _pdfview.getPDFFragment().getTextSelection();
        if (ts==null || ts.text == null) {
            return;
        }
        // 2 = strikeout
        int color = Settings.Companion.getDefaultColorFor(2);
        Annotation annon = _pdfview.doAnnotationFromSel(2,ts.pageIndex,color);
        if (annon != null) {
            _pdfview.clearSelection();
            showAnnMenu(annon);
        }
    }
    /**
     * Closes this menu at once and opens the annotation menu for the new annotation 10 ms later,
     * anchored at the selection box's left and top.
     */
    private void showAnnMenu(final Annotation annon) {
        final float[] bbox = _bbox;

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run() {
                _pdfview.handleSelectedAnnotation(annon, bbox[0] , bbox[1], bbox);

            }
        },10);

        close();
    }


}
