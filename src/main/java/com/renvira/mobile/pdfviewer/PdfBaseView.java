/*
 * Base fragment for a PDF reader screen that hosts a PdfFragment as a child under R.id.pdfviewctrl
 * and wraps it with toolbar, page-label and thumbnail-bar behaviour. Reader settings are read from
 * per-user "pdfsett" storage in loadComponents, cycled by the toggle methods, and applied by
 * copying the current PdfConfiguration into a new PdfFragment handed to setFragment. The toolbar
 * fade is driven by setHUDVisible and animateFade, which share _hudVisible, _animRunning and one
 * Handler. Saved annotation records in RCJSONObject form are turned back into page annotations by
 * type. Many hooks here return null, false or nothing, and subclasses supply the real behaviour.
 */
package com.renvira.mobile.pdfviewer;

import android.animation.ObjectAnimator;
import android.content.pm.ActivityInfo;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.annotations.InkAnnotation;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.annotations.StrikeOutAnnotation;
import com.pspdfkit.annotations.UnderlineAnnotation;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.configuration.activity.ThumbnailBarMode;
import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageLayoutMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.datastructures.Range;
import com.pspdfkit.datastructures.TextSelection;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.PdfThumbnailBar;
import com.pspdfkit.ui.search.SearchResultHighlighter;
import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocViews;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.pdfactionbar.PDFActionView;
import com.renvira.mobile.pdfcontrols.MatcherDataView;
import com.renvira.mobile.popups.BaseDialogView;
import com.renvira.mobile.popups.BasePopupView;
import com.renvira.mobile.views.ViewFragment;

import java.util.Locale;
import java.util.Vector;

/**
 * Most methods reach the document through getPDFFragment and quietly do nothing while no
 * PdfFragment is attached, so calls made before the child is in place are dropped rather than
 * failing.
 */
public class PdfBaseView extends ViewFragment {
    protected long _lastToolbarChange;
    /**
     * Cached copies of the boolean "pdfsett" values, filled by loadComponents and flipped by the
     * toggle methods, which write each new value straight back to storage.
     */
    protected boolean _settingReadMode, _settingRotationLocked, _settingNightMode, _settingPageFit;

    /**
     * Cyclic integer settings; the toggles keep _settingVScroll in 0..2, _settingPageTrans in
     * 0..1, _settingTwoPage in 0..2, _settingThumbMode in 0..3 and _settingPageTurnMode in 0..2,
     * but a stored value outside those ranges is passed through as read.
     */
    protected int _settingVScroll, _settingPageTrans, _settingTwoPage, _settingThumbMode, _settingPageTurnMode;
    /**
     * Key used with PdfDocViews.getDocumentObject to find the loaded document record.
     */
    protected String _articleDocId;
    /**
     * _pageCount gates the thumbnail slider; _articleId selects which file hash is used, and 0 is
     * the only value for which flushViewCount adds a view.
     */
    protected int _pageCount, _articleId;
    protected PdfThumbnailBar _thumbnailBar;
    /**
     * _toolbarFirstStage picks between the two phone toolbars; _hudVisible is the requested
     * toolbar state and can differ from what is on screen while a fade is blocked. Both survive
     * instance-state saves.
     */
    protected boolean _toolbarFirstStage, _hudVisible;
    protected int _actionViewPage, _actionViewShown;

    protected int _actionViewAnnotSortMode;
    protected boolean _actionViewAnnotSortAsc;

    protected String _actionViewAnnotSearchStr;
    /**
     * Annotation names, not objects; _selectedAnnotationLast keeps the most recent non-null
     * selection after _selectedAnnotation is cleared.
     */
    protected String _selectedAnnotation, _selectedAnnotationLast;
    protected PDFActionView _actionView;
    protected RCJSONObject _actionViewState;

    protected MatcherDataView _matchView;
    protected BasePopupView _popupView;
    protected BaseDialogView _popupDialog;

    // screen state
    protected float _defaultZoom;
    /**
     * Default view state, reset to -1/null by clearViewState.
     */
    protected RectF _defaultVisRect;
    protected int _defaultPageNum;
    protected String _lastSearchQuery;
    /**
     * _initialScreenRot and _initialScreenLock mirror the rotation-lock and read-mode settings and
     * are kept in step by the two toggles.
     */
    protected boolean _viewClosed, _initialScreenRot, _initialScreenLock;
    /**
     * Set together by annotationAppendN when an annotation record is built.
     */
    protected boolean hasAnnotChanges, flushAnnotChanges;

    /**
     * _thumbListenerSet stops the thumbnail bar's document listener being registered twice;
     * _viewCountFlushed makes flushViewCount count at most once per instance.
     */
    protected boolean _thumbListenerSet, _viewCountFlushed;
    /**
     * Static, so the thumbnail height captured from the first bar seen is reused by every later
     * instance as the base for the mode sizes.
     */
    private static int _thumbnailHeightDef = 1;
    private static boolean _thumbnailHeightDefSet;
    /**
     * Documents with fewer pages than this never get the thumbnail slider shown or hidden by
     * setThumbsliderVisible.
     */
    private static final int MIN_PAGE_NUMBER_FOR_THUMBSLIDER = 4;
    protected boolean isReaderView, isMatcherView;

    public String itemFileHash;

    /**
     * Fade length in milliseconds, shared by the alpha animation and the delayed runnables so both
     * finish together.
     */
    private final long _animDur;
    private final Handler _animHan;
    /**
     * _animRunnable hides the toolbar after a fade-out; _animRunnableSet clears _animRunning when
     * a fade ends.
     */
    private Runnable _animRunnable, _animRunnableSet;
    private boolean _animRunning;
    /**
     * First page number given to showPagesLabel, used when a later call passes a page of 0 or
     * less.
     */
    int lastpage;
    /**
     * Created lazily by getHighlighter; removeSearchHighlights does nothing while it is still
     * null.
     */
    private SearchResultHighlighter _highlighter;

    public PdfBaseView() {
        super();
        _lastToolbarChange = 0;
        _articleDocId = null;
        _pageCount = 0;
        _articleId = 0;

        _toolbarFirstStage = true;
        _hudVisible = false;
        _actionViewPage = -1;
        _actionViewShown = -1;

        _actionViewAnnotSortMode = 0;
        _actionViewAnnotSortAsc = false;
        _actionViewAnnotSearchStr = "";
        _selectedAnnotation = null;
        _selectedAnnotationLast = null;
        _actionView = null;
        _actionViewState = null;

        _matchView = null;
        _popupView = null;
        _popupDialog = null;

        _defaultZoom = -1;
        _defaultVisRect = null;
        _defaultPageNum = -1;
        _lastSearchQuery = "";
        _viewClosed = false;
        _initialScreenRot = false;
        _initialScreenLock = false;
        hasAnnotChanges = false;
        flushAnnotChanges = false;
        _thumbListenerSet = false;
        _viewCountFlushed = false;
        isReaderView = false;
        isMatcherView = false;
        itemFileHash = null;
        this._animDur = 200;
        // The no-argument Handler binds to the constructing thread's Looper, so the fragment must
        // be created on a thread that has one, normally the main thread.
        this._animHan = new Handler();
        this._animRunnable = null;
        this._animRunnableSet = null;
        this._animRunning = false;
        lastpage = -1;
        // Starting true lets the first non-forced removeSearchHighlights clear results.
        remsearchh = true;
    }

    /**
     * Returns whatever child sits in the pdfviewctrl container, or null when the fragment is not
     * added.
     */
    protected Fragment getFragment() {
        FragmentManager fm = fragmentManager();
        if (fm == null) return null;

        return fm.findFragmentById(R.id.pdfviewctrl);
    }

    protected FragmentManager fragmentManager() {
        // getChildFragmentManager throws once the fragment is not attached, so the isAdded check
        // turns that case into a null return.
        if (!isAdded()) {
            return null;
        }

        return getChildFragmentManager();
    }


    public PdfFragment getPDFFragment() {
        Fragment frag = getFragment();
        // A child of any other type in that container is treated the same as no child.
        if (frag == null || !(frag instanceof PdfFragment)) return null;

        return (PdfFragment) frag;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only these two flags are saved; onViewCreated restores them.
        outState.putBoolean("_toolbarFirstStage", _toolbarFirstStage);
        outState.putBoolean("_hudVisible", _hudVisible);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            // containsKey keeps the constructor default when the bundle lacks the key.
            _toolbarFirstStage = savedInstanceState.containsKey("_toolbarFirstStage") ? savedInstanceState.getBoolean("_toolbarFirstStage") : _toolbarFirstStage;
            _hudVisible = savedInstanceState.containsKey("_hudVisible") ? savedInstanceState.getBoolean("_hudVisible") : _hudVisible;
        }
    }

    /**
     * Must run before any toggle, since the toggles flip the cached values read here rather than
     * re-reading storage.
     */
    public void loadComponents(View view) {
        if ( _thumbnailBar != null ) {
            _thumbnailBar.setBackgroundColor(MainActivity.context().getResources().getColor(R.color.RENVIRA_COLOR_RCPLIGHT));
            _thumbnailBar.setDrawingCacheEnabled(false);
        }

        // view settings
        _settingReadMode = Settings.Companion.getUserBool("pdfsett", false, "readmode", false);
        _settingRotationLocked = Settings.Companion.getUserBool("pdfsett", false, "lockrot", false);
        _settingNightMode = Settings.Companion.getUserBool("pdfsett", false, "nightmode", false);
        _settingPageFit = Settings.Companion.getUserBool("pdfsett", false, "fitmode", false);
        _settingVScroll = Settings.Companion.getUserInt("pdfsett", 0, "vscroll", false);
        _settingPageTrans = Settings.Companion.getUserInt("pdfsett", 0, "contscroll", false);
        _settingTwoPage = Settings.Companion.getUserInt("pdfsett", 0, "twopage", false);
        _settingThumbMode = Settings.Companion.getUserInt("pdfsett", 0, "thumbmode", false);
        _settingPageTurnMode = Settings.Companion.getUserInt("pdfsett", 0, "pagesturn", false);

        // Remembered so the toggle methods can keep these mirrors in line with the settings.
        _initialScreenRot = _settingRotationLocked;
        _initialScreenLock = _settingReadMode;

        if ( _initialScreenRot ) {
            // Rotation lock uses the first argument and read mode the second; each call passes -1
            // in the slot of the setting it does not change.
            Helpers.setScreenRotationLock(1, -1);
        }

        if ( _initialScreenLock ) {
            Helpers.setScreenRotationLock(-1, 1);
        }
    }

    public boolean viewClosed() {
        // Reports closed once the main activity is destroyed, even if this view never set
        // _viewClosed.
        if ( MainActivity.isMainDestroyed() ) return true;
        return _viewClosed;
    }

    /**
     * pageNumber is 1-based. forceOff clears _hudVisible and then asks setHUDVisible to show, so
     * the show path passes its early return and runs a full fade-in.
     */
    public void toogleHudElements(int pageNumber, boolean deselectAnnotOnHVisible, boolean forceOff) {
        MainActivity.main();
        
        PdfFragment pdfFrag = getPDFFragment();
        // Without a loaded document the page count is unknown, so nothing changes.
        if ( pdfFrag == null || pdfFrag.getDocument() == null ) return;

        if ( forceOff ) {
            _hudVisible = false;
            setHUDVisible(true, false, pageNumber);
        } else {
            int pageCount = pdfFrag.getDocument().getPageCount();
            // With this flag the HUD is shown only on the first or last page; in a 10-page
            // document page 1 or 10 shows it and page 5 hides it. Without the flag the call
            // toggles the current state.
            if ( deselectAnnotOnHVisible ) {
                if ( (pageNumber != 1 && pageNumber != pageCount) ) {
                    setHUDVisible(false, false, pageNumber);
                    return;
                }
                
                setHUDVisible(true, false, pageNumber);
            } else if ( _hudVisible ) {
                setHUDVisible(false, false, pageNumber);
            } else {
                setHUDVisible(true, false, pageNumber);
            }
        }
    }

    /**
     * Tablets and the matcher view always use the tablet toolbar; phones switch between two
     * layouts by _toolbarFirstStage. Returns null before the view exists.
     */
    public View getToolbarView() {
        View view = getView();
        if ( view == null ) return null;

        LinearLayout toptoolbarlayout_tablet = view.findViewById(R.id.pdfview_toolbar_tablet);
        LinearLayout toptoolbarlayout_phone1 = view.findViewById(R.id.pdfview_toolbar_phone1);
        LinearLayout toptoolbarlayout_phone2 = view.findViewById(R.id.pdfview_toolbar_phone2);

        if (MainActivity.isTablet || isMatcherView) {
            return toptoolbarlayout_tablet;
        }

        if ( _toolbarFirstStage ) {
            return toptoolbarlayout_phone1;
        }

        return toptoolbarlayout_phone2;
    }

    /**
     * page is 1-based; -1 means the fragment's current page. instant=true forces the fade even when
     * _hudVisible already matches the request.
     */
    public void setHUDVisible(boolean visible, boolean instant, int page) {
        MainActivity.main();
        View hudv = getToolbarView();
        PdfFragment pdfFrag = getPDFFragment();
        if ( hudv == null || pdfFrag == null || pdfFrag.getDocument() == null ) return;
        
        int cpindex = -1;
        if ( page == -1 ) {
            // getPageIndex is 0-based, so index 0 becomes label page 1.
            cpindex = pdfFrag.getPageIndex() + 1;
        } else {
            cpindex = page;
        }

        if ( visible ) {
            // Already visible: only the page label is refreshed, no fade is restarted.
            if ( _hudVisible && !instant ) {
                showPagesLabel(true, cpindex);
                return;
            }
            _hudVisible = true;
            // animateFade returns early while another fade runs, yet on this path the flag, label
            // and thumbnail bar are still updated.
            animateFade(hudv, 0.0f, 1.0f);
            showPagesLabel(true, cpindex);
            if ( _thumbnailBar != null ) {
                _thumbnailBar.setVisibility(View.VISIBLE);
            }
        } else {
            if ( !_hudVisible && !instant ) return;
            // A fade still running would drop this request, so the flag is left as it is.
            if ( _animRunning ) return;
            _hudVisible = false;
            animateFade(hudv, 1.0f, 0.0f);
            showPagesLabel(false, cpindex);
            if ( _thumbnailBar != null ) {
                _thumbnailBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows with a fade-in only when the bar is not already shown; hiding fades out first and
     * changes visibility afterwards.
     */
    public void setThumbsliderVisible(boolean visible, long animationDuration) {
        if ( _pageCount < MIN_PAGE_NUMBER_FOR_THUMBSLIDER ) return;
        if ( _thumbnailBar == null ) return;

        if ( visible ) {
            if ( !_thumbnailBar.isShown() ) {
                _thumbnailBar.setVisibility(View.VISIBLE);
                // -1 makes showPagesLabel fall back to lastpage, or to 1.
                showPagesLabel(true, -1);
                ObjectAnimator fade = ObjectAnimator.ofFloat(_thumbnailBar, "alpha",  0f, 1f);
                fade.setDuration(animationDuration);
                fade.start();
            }
        } else {
            ObjectAnimator fade = ObjectAnimator.ofFloat(_thumbnailBar, "alpha",  1f, 0f);
            fade.setDuration(animationDuration);
            fade.start();

            // The delay equals the fade duration so the bar turns INVISIBLE only after its alpha
            // reaches 0; INVISIBLE keeps its layout space.
            Handler handle = new Handler();
            handle.postDelayed(() -> {
                if ( _thumbnailBar != null ) {
                    _thumbnailBar.setVisibility(View.INVISIBLE);
                    showPagesLabel(false, -1);
                }
            }, animationDuration);
        }
    }

    /**
     * Fades the toolbar's alpha from op1 to op2 over _animDur; a call made while a fade runs is
     * ignored entirely.
     */
    private void animateFade(final View hudv, final float op1, final float op2) {
        if ( _animRunning ) return;
        // Drops a hide still queued from an earlier fade-out so it cannot hide the view after this
        // call starts.
        if ( _animRunnable != null ) {
            _animHan.removeCallbacks(_animRunnable);
        }
        // Built once and reused for every fade.
        if ( _animRunnableSet == null ) {
            _animRunnableSet = () -> _animRunning = false;
        }

        // Rebuilt on each call, so it hides the view passed to this call.
        _animRunnable = () -> {
            hudv.setVisibility(View.GONE);
            if ( _thumbnailBar != null ) {
                _thumbnailBar.setVisibility(View.INVISIBLE);
            }
        };

        // On fade-in the views must be made visible first, or the alpha change would not be seen
        // on a GONE view.
        if ( op2 == 1.0 ) {
            hudv.setVisibility(View.VISIBLE);
            if ( _thumbnailBar != null ) {
                _thumbnailBar.setVisibility(View.VISIBLE);
            }
        }

        _animRunning = true;
        ObjectAnimator fade = ObjectAnimator.ofFloat(hudv, "alpha",  op1, op2);
        fade.setDuration(_animDur);
        fade.start();

        // Both runnables are posted with the same delay, so _animRunning clears when the alpha
        // animation ends.
        _animHan.postDelayed(_animRunnableSet, _animDur);
        // Only a fade-out hides the views afterwards; a fade-in leaves them visible.
        if ( op2 == 0.0 ) {
            _animHan.postDelayed(_animRunnable, _animDur);
        }
    }


    /**
     * Height of the child PdfFragment's view, or 0 when the fragment or its view is missing.
     */
    public int getHeight() {
        PdfFragment pdfFrag = getPDFFragment();
        if ( pdfFrag != null ) {
            View fragView = pdfFrag.getView();
            if ( fragView != null ) {
                return fragView.getHeight();
            }
        }

        return 0;
    }

    /**
     * Width of the child PdfFragment's view, or 0 when the fragment or its view is missing.
     */
    public int getWidth() {
        PdfFragment pdfFrag = getPDFFragment();
        if ( pdfFrag != null ) {
            View fragView = pdfFrag.getView();
            if ( fragView != null ) {
                return fragView.getWidth();
            }
        }

        return 0;
    }

    /**
     * Shows or hides the "X of N" label held by the activity. page is 1-based; values of 0 or less
     * fall back to lastpage, then to 1.
     */
    public void showPagesLabel(boolean visible, int page) {
        PdfFragment pdfFrag = getPDFFragment();
        if ( pdfFrag != null ) {
            // lastpage is only taken while still -1, so later pages never replace it; a first call
            // with page 3 makes every later -1 call show "3 of N".
            if ( lastpage == -1 ) {
                lastpage = page;
            }
            int cpindex = page;
            if ( cpindex <= 0 ) cpindex = lastpage;
            if ( cpindex <= 0 ) cpindex = 1;

            try {
                MainActivity main = MainActivity.main();
                // The label is looked up on the activity, not on this fragment's view, and a
                // missing label ends the call silently.
                View label = main.findViewById(R.id.pdfview_label_pages_container);
                TextView labelText = main.findViewById(R.id.pdfview_label_pages);

                if (labelText == null || label == null) return;

                if ( !visible ) {
                    label.setVisibility(View.INVISIBLE);
                    return;
                }

                // Without a document the label is left unchanged rather than shown with a wrong
                // count.
                if ( pdfFrag.getDocument() != null ) {
                    // Locale.ENGLISH keeps the digits in ASCII whatever the device language.
                    labelText.setText(String.format(Locale.ENGLISH, "%d of %d", cpindex, pdfFrag.getDocument().getPageCount()));
                    label.setVisibility(View.VISIBLE);
                }
            }  catch (Exception e) {
                // Any failure is reported through MainActivity.sentryError instead of propagating
                // to the caller.
                MainActivity.sentryError(e);
            }
        }
    }


    /**
     * Adds at most one view per instance and only for _articleId 0 with a valid document. The flag
     * is set only once the document record exists, so an early call before loading does not use up
     * the single count.
     */
    protected void flushViewCount() {
        PdfDocManager.PdfDocPtr docptr = PdfDocViews.getDocumentObject(_articleDocId);
        if ( docptr != null && docptr.doc != null )  {
            if ( _viewCountFlushed ) return;
            _viewCountFlushed = true;

            if ( _articleId == 0 && docptr.doc.isValid ) {
                docptr.doc.addViewCount();
            }
        }
    }

    /**
     * Stores page index, zoom and visible rectangle under keys built from the user id and the file
     * hash for _articleId, such as "psdfview_<user>_<sha>_zoom". Also flushes the view count
     * first.
     */
    protected void savePdfViewState() {
        PdfDocManager.PdfDocPtr docptr = PdfDocViews.getDocumentObject(_articleDocId);
        if ( docptr == null || docptr.doc == null ) return;

        PdfFragment pdfFrag = getPDFFragment();
        if ( pdfFrag == null ) return;

        flushViewCount();

        String sha = docptr.doc.getDocumentFiles().shaFor(_articleId);
        String var_s_filePageId = String.format(Locale.ENGLISH, "psdfview_%s_%s_page", Settings.Companion.getUserId(), sha);
        String var_s_fileZoomId = String.format(Locale.ENGLISH, "psdfview_%s_%s_zoom", Settings.Companion.getUserId(), sha);
        String var_s_fileDocR1 = String.format(Locale.ENGLISH, "psdfview_%s_%s_rect_l", Settings.Companion.getUserId(), sha);
        String var_s_fileDocR2 = String.format(Locale.ENGLISH, "psdfview_%s_%s_rect_r", Settings.Companion.getUserId(), sha);
        String var_s_fileDocR3 = String.format(Locale.ENGLISH, "psdfview_%s_%s_rect_t", Settings.Companion.getUserId(), sha);
        String var_s_fileDocR4 = String.format(Locale.ENGLISH, "psdfview_%s_%s_rect_b", Settings.Companion.getUserId(), sha);
        Settings sett = Settings.Companion.storage();

        int page = pdfFrag.getPageIndex();
        // A negative index writes nothing, but storage is still saved below.
        if ( page >= 0 ) {
            RectF rect = new RectF();
            // getVisiblePdfRect fills the rect passed in, so the four edges are read from it
            // afterwards.
            pdfFrag.getVisiblePdfRect(rect, page);
            float scale = pdfFrag.getZoomScale(page);

            // The stored page is the 0-based index, not the 1-based label number.
            sett.set(var_s_filePageId, page);
            sett.set(var_s_fileZoomId, scale);
            sett.set(var_s_fileDocR1, rect.left);
            sett.set(var_s_fileDocR2, rect.right);
            sett.set(var_s_fileDocR4, rect.bottom);
            sett.set(var_s_fileDocR3, rect.top);
        }
        sett.save();
    }

    /**
     * Matches by annotation name, so an annotation without a name is never reported as selected.
     */
    public boolean isAnnotationSelected(@Nullable Annotation annot) {
        if ( annot == null ) return false;
        String sid = annot.getName();
        if ( sid == null || sid.length() == 0 || _selectedAnnotation == null ) return false;

        return sid.equals(_selectedAnnotation);
    }

    public void clearSelection() {
        _selectedAnnotation = null;
    }


    /**
     * Caches the hash of the file for _articleId from the document record; the passed document is
     * not read.
     */
    public void documentLoad(PdfDocument document) {
        PdfFragment pdfFrag = getPDFFragment();
        if ( pdfFrag == null ) return;

        PdfDocManager.PdfDocPtr docptr = PdfDocViews.getDocumentObject(_articleDocId);
        if ( docptr != null && docptr.doc != null ) {
            itemFileHash = docptr.doc.getDocumentFiles().shaFor(_articleId);
        }
    }

    /**
     * A nameless annotation clears the current selection but leaves _selectedAnnotationLast at the
     * previous name.
     */
    public void selectAnnotation(@NonNull Annotation annot) {
        String sid = annot.getName();
        if ( sid == null ) {
            _selectedAnnotation = null;
            return;
        }

        _selectedAnnotationLast = _selectedAnnotation = sid;
    }

    /**
     * Builds a JSON record for the annotation through PDFTools and attaches user info; only a
     * non-null record marks changes pending. A missing or empty file hash ends the call with
     * nothing marked.
     */
    public void annotationAppendN(Annotation annot) {
        PdfDocManager.PdfDocPtr docptr = PdfDocViews.getDocumentObject(_articleDocId);
        if ( docptr == null || docptr.doc == null ) return;

        String sha = docptr.doc.shaFor(_articleId);
        if ( sha == null || sha.length() == 0 ) return;

        RCJSONObject data = PDFTools.annotationDataFrom(getPDFFragment().getDocument(), annot, annot.getPageIndex(), null, sha, -1, null, null);
        if ( data != null ) {
            PDFTools.setUserInfo(data, null, null, -1, annot);
            hasAnnotChanges = true;
            flushAnnotChanges = true;
        }
    }

    /**
     * Flips, stores and applies the rotation lock, keeping _initialScreenRot in step.
     */
    public void toogleLockRotation() {
        _settingRotationLocked = !_settingRotationLocked;
        Settings.Companion.setUserBool("pdfsett", _settingRotationLocked, "lockrot", false);
        Helpers.setScreenRotationLock(_settingRotationLocked ? 1 : 0, -1);
        _initialScreenRot = _settingRotationLocked;
    }

    /**
     * Flips, stores and applies read mode through the second lock argument, keeping
     * _initialScreenLock in step.
     */
    public void toogleReadMode() {
        _settingReadMode = !_settingReadMode;
        Settings.Companion.setUserBool("pdfsett", _settingReadMode, "readmode", false);
        Helpers.setScreenRotationLock(-1, _settingReadMode ? 1 : 0);
        _initialScreenLock = _settingReadMode;
    }

    /**
     * Hook for subclasses; returns null here.
     */
    public Annotation doAnnotationFromRange(final int start_page, final int char_start, final int end_page, String note, Range range, RCJSONObject extraProperties) {
        return null;
    }

    /**
     * Hook for subclasses; the create methods call addLoadedAnnotation on the provider returned
     * here.
     */
    public RCAnnotationProvider annotProvider() {
        return null;
    }

    /**
     * Rebuilds an annotation from a saved record by its "type" value: highlight, underline,
     * strikethrough, note or freehand. Any other type, or a record without "sha256", gives null;
     * any exception is reported and also gives null.
     */
    Annotation doAnnotationFromData(RCJSONObject object) {
        int pageStart = object.getObjectInt("page_start");
        String sha256 = object.stringForKey("sha256");
        if (sha256 != null) {
            sha256 = sha256.toLowerCase();
        }
        if ( sha256 != null ) {
            try {
                PdfDocument document = getPDFFragment().getDocument();
                String type = object.stringForKey("type");
                if ( type.equals("highlight") ) {
                    return createHighlightAnnotation(object, document, pageStart);
                } else if ( type.equals("underline") ) {
                    return createUnderlineAnnotation(object, document, pageStart);
                } else if ( type.equals("strikethrough") ) {
                    return createStrikeoutAnnotation(object, document, pageStart);
                } else if ( type.equals("note") ) {
                    return createNoteAnnotation(object, document, pageStart);
                } else if ( type.equals("freehand") ) {
                    return createFreeHandAnnotation(object, document, pageStart);
                }
            } catch ( Exception err ) {
                MainActivity.sentryError(err);
            }
        }

        return null;
    }

    /**
     * Builds the highlight from the "rects" array. The annotation is registered and placed on the
     * page only when the merge succeeds and the view is still open, but it is returned in every
     * case once rects exist.
     */
    private Annotation createHighlightAnnotation(RCJSONObject object, PdfDocument document, int pageStart) {
        RectF bounds = new RectF();
        RCJSONArray rectArr = object.getObjectJSONArray("rects");

        Vector<RectF> rects = null;
        if ( rectArr != null && rectArr.length() > 0 ) {
            rects = PDFTools.rectsFromJsonArray(rectArr, bounds);
        }
        if ( rects == null ) {
            return null;
        }

        // The creator tag marks annotations rebuilt from saved records.
        HighlightAnnotation annot = new HighlightAnnotation(pageStart, rects);
        annot.setCreator("rcpdf");

        if ( PDFTools.mergeHighlightData(annot, object, 0, 0, pageStart) ) {
            // add (annotation) to page (from here)
            if ( getPDFFragment() != null && !viewClosed() ) {
                annotProvider().addLoadedAnnotation(annot);
                addAnnotationToPage(getPDFFragment(), annot);
                addAnnotationNoteImage(annot, true);
            }
        }
        return annot;
    }

    /**
     * Same steps as the highlight path, but the "rects" array is checked with valid() rather than
     * a null test.
     */
    private Annotation createUnderlineAnnotation(RCJSONObject object, PdfDocument document, int pageStart) {
        RectF bounds = new RectF();
        RCJSONArray rectArr = object.getObjectJSONArray("rects");

        Vector<RectF> rects = null;
        if ( rectArr.valid() && rectArr.length() > 0 ) {
            rects = PDFTools.rectsFromJsonArray(rectArr, bounds);
        }
        if ( rects == null ) {
            return null;
        }

        UnderlineAnnotation annot = new UnderlineAnnotation(pageStart, rects);
        annot.setCreator("rcpdf");

        if ( PDFTools.mergeUnderlineData(annot, object, 0, 0, pageStart) ) {
            // add (annotation) to page (from here)
            if ( getPDFFragment() != null && !viewClosed() ) {
                annotProvider().addLoadedAnnotation(annot);
                addAnnotationToPage(getPDFFragment(), annot);
                addAnnotationNoteImage(annot, true);
            }
        }
        return annot;
    }

    /**
     * Same steps as the underline path, producing a strike-out.
     */
    private Annotation createStrikeoutAnnotation(RCJSONObject object, PdfDocument document, int pageStart) {
        RectF bounds = new RectF();
        RCJSONArray rectArr = object.getObjectJSONArray("rects");

        Vector<RectF> rects = null;
        if ( rectArr.valid() && rectArr.length() > 0 ) {
            rects = PDFTools.rectsFromJsonArray(rectArr, bounds);
        }
        if ( rects == null ) {
            return null;
        }

        StrikeOutAnnotation annot = new StrikeOutAnnotation(pageStart, rects);
        annot.setCreator("rcpdf");

        if ( PDFTools.mergeStrikeoutData(annot, object, 0, 0, pageStart) ) {
            // add (annotation) to page (from here)
            if ( getPDFFragment() != null && !viewClosed() ) {
                annotProvider().addLoadedAnnotation(annot);
                addAnnotationToPage(getPDFFragment(), annot);

                addAnnotationNoteImage(annot, true);
            }
        }
        return annot;
    }

    /**
     * Freehand records need a non-empty "paths" array; the ink itself comes from
     * mergeFreehandData. No note image is added for this type.
     */
    private Annotation createFreeHandAnnotation(RCJSONObject object, PdfDocument document, int pageStart) {
        RCJSONArray paths = object.getObjectJSONArray("paths");
        if ( paths == null || paths.length() == 0 ) {
            return null;
        }

        InkAnnotation annot = new InkAnnotation(pageStart);
        annot.setCreator("rcpdf");

        if ( PDFTools.mergeFreehandData(annot, object, 0, 0, pageStart) ) {
            // add (annotation) to page (from here)
            if ( getPDFFragment() != null && !viewClosed() ) {
                annotProvider().addLoadedAnnotation(annot);
                addAnnotationToPage(getPDFFragment(), annot);
            }
        }
        return annot;
    }

    /**
     * Note records need a non-empty "position" array, whose point becomes the centre of the note's
     * box.
     */
    private Annotation createNoteAnnotation(RCJSONObject object, PdfDocument document, int pageStart) {
        RCJSONArray var_arrPositionData = object.getObjectJSONArray("position");
        if ( var_arrPositionData == null || var_arrPositionData.length() == 0 ) {
            return null;
        }

        PointF var_poiPosition = PDFTools.pointFromJsonArray(var_arrPositionData);
        String var_sText = object.stringForKey("note");

        // 32x32 box centered on the note position
        RectF var_recBounds = new RectF(var_poiPosition.x - 16.0f, var_poiPosition.y - 16.0f, var_poiPosition.x + 16.0f, var_poiPosition.y + 16.0f);

        NoteAnnotation annot = new NoteAnnotation(pageStart, var_recBounds, var_sText, "Note");
        annot.setCreator("rcpdf");

        // As with ink, no note image is added for notes.
        if ( PDFTools.mergeNoteData(annot, object, 0, 0, pageStart) ) {
            // add (annotation) to page from here
            if ( getPDFFragment() != null && !viewClosed() ) {
                annotProvider().addLoadedAnnotation(annot);
                addAnnotationToPage(getPDFFragment(), annot);
            }
        }
        return annot;
    }

    /**
     * Merges saved data into an existing annotation according to its runtime class, using the
     * annotation's own page index, then always calls the one-argument hook, even when no class
     * matched.
     */
    void doAnnotationUpdate(Annotation annot, RCJSONObject object) {
        if ( annot instanceof HighlightAnnotation) {
            PDFTools.mergeHighlightData((HighlightAnnotation) annot, object, 0, 0, annot.getPageIndex() );
        } else if ( annot instanceof UnderlineAnnotation) {
            PDFTools.mergeUnderlineData((UnderlineAnnotation) annot, object, 0, 0, annot.getPageIndex());
        } else if ( annot instanceof StrikeOutAnnotation) {
            PDFTools.mergeStrikeoutData((StrikeOutAnnotation) annot, object, 0, 0, annot.getPageIndex());
        } else if ( annot instanceof InkAnnotation) {
            PDFTools.mergeFreehandData((InkAnnotation) annot, object, 0, 0, annot.getPageIndex());
        } else if ( annot instanceof NoteAnnotation) {
            PDFTools.mergeNoteData((NoteAnnotation) annot, object, 0, 0, annot.getPageIndex());
        }

        doAnnotationUpdate(annot);
    }

    /**
     * Hook for subclasses; empty here.
     */
    public void doAnnotationUpdate(Annotation annot) {
    }

    /**
     * Hook for subclasses; empty here.
     */
    public void doAnnotationRemove(Annotation annot) {
    }


	/**
	 * Hook for subclasses; empty here.
	 */
	public void handleSelectedText(TextSelection text, float[] draw_point, float orig_x, float orig_y) {
    }

    /**
     * Hook for subclasses; reports false here.
     */
    public boolean hideMenus() {
        return false;
    }

    /**
     * In this base class only closes menus.
     */
    public void handleAddNote(final Annotation annot, final float[] draw_point) {
        hideMenus();
    }

    /**
     * Hook for subclasses; empty here.
     */
    public void handleAnnotTouched(final Annotation annot, String type, RectF rect) {
    }

    /**
     * Hook for subclasses; reports false here. updateReaderSettings calls it before rebuilding the
     * fragment.
     */
    public boolean hideAllPopupsNow() {
        return false;
    }


	/**
	 * Hook for subclasses; returns null here.
	 */
	public RCJSONObject setAnnotationData(Annotation annot, int pageIndex)  {
        return null;
    }

    /**
     * Static so callers can pass any PdfFragment; a failure is reported and swallowed, so the
     * create methods still return their annotation.
     */
    public static void addAnnotationToPage(PdfFragment pdfFrag, Annotation annot) {
        // add (annotation) to page (from here)
        try {
            pdfFrag.addAnnotationToPage( annot, false);
        } catch (Exception e) {
            MainActivity.sentryError(e);
        }
    }

    /**
     * Hook for subclasses; called by the text-markup create methods after placing the annotation.
     */
    public boolean addAnnotationNoteImage(Annotation annot, boolean pre_note) {
        return false;
    }


    /**
     * Hook for subclasses; 0 here.
     */
    public int annotationMode() {
        return 0;
    }


    /**
     * Hook for subclasses; reports false here.
     */
    public boolean hideActionView() {
        return false;
    }

    /**
     * Receives the rebuilt PdfFragment from updateReaderSettings; in this base class the new
     * fragment is dropped.
     */
    protected void setFragment(PdfFragment frag) {

    }

    private void clearViewState() {
        _defaultZoom = -1;
        _defaultVisRect = null;
        _defaultPageNum = -1;
    }

    /**
     * Copies the current configuration, overrides scroll direction, scroll mode, inverted colours,
     * fit mode and layout mode from the cached settings, and builds a new PdfFragment for the same
     * document. Popups are closed and the default view state cleared first.
     */
    private void updateReaderSettings() {
        PdfFragment pdfFrag = getPDFFragment();
        if ( pdfFrag == null || pdfFrag.getDocument() == null ) return;

        hideAllPopupsNow();
        clearViewState();
        PdfConfiguration.Builder conf = new PdfConfiguration.Builder ( pdfFrag.getConfiguration() );
        conf.scrollDirection(pdfScrollDir());
        conf.scrollMode(pdfScrollMode());
        conf.invertColors(_settingNightMode);
        conf.fitMode(pdfPageFit());
        conf.layoutMode(pdfLayoutMode());

        setFragment(PdfFragment.newInstance(pdfFrag.getDocument(), conf.build()));

        // Leaves an empty rect rather than null once a rebuild has happened.
        _defaultVisRect = new RectF();
    }

    /**
     * Re-reads the thumbnail mode from storage, so the stored value wins over the cached field.
     * The bar's document listener is removed before reconfiguring and added back only for modes 0
     * to 2.
     */
    void updateThumbnailBar() {
        _settingThumbMode = Settings.Companion.getUserInt("pdfsett", 0, "thumbmode", false);
        boolean setThumbView = false;
        PdfFragment pdfFrag = getPDFFragment();
        if (_thumbnailBar == null) {
            return;
        }

        // Captured once for the whole process, before any mode has resized the bar.
        if (!_thumbnailHeightDefSet) {
            _thumbnailHeightDef = _thumbnailBar.getThumbnailHeight();
            _thumbnailHeightDefSet = true;
        }

        if ( pdfFrag != null && _thumbListenerSet ) {
            pdfFrag.removeDocumentListener(_thumbnailBar.getDocumentListener());
            _thumbListenerSet = false;
        }

        if ( _settingThumbMode == 0 ) {
            _thumbnailBar.setThumbnailBarMode(ThumbnailBarMode.THUMBNAIL_BAR_MODE_FLOATING);
            _thumbnailBar.setThumbnailHeight(_thumbnailHeightDef);
            setThumbView = true;
        } else if ( _settingThumbMode == 1 ) {
            _thumbnailBar.setThumbnailBarMode(ThumbnailBarMode.THUMBNAIL_BAR_MODE_PINNED);
            // A default height of 120 gives 80 here and 180 in mode 2; the int cast truncates, so
            // 100 gives 66.
            _thumbnailBar.setThumbnailHeight((int)(_thumbnailHeightDef / 1.5f));
            setThumbView = true;
        } else if ( _settingThumbMode == 2 ) {
            _thumbnailBar.setThumbnailBarMode(ThumbnailBarMode.THUMBNAIL_BAR_MODE_PINNED);
            _thumbnailBar.setThumbnailHeight((int)(_thumbnailHeightDef * 1.5f));
            setThumbView = true;
        } else if ( _settingThumbMode == 3 ) {
            // Mode 3 hides the bar and leaves its document listener detached.
            _thumbnailBar.setThumbnailBarMode(ThumbnailBarMode.THUMBNAIL_BAR_MODE_NONE);
        }

        if ( pdfFrag != null && setThumbView && !_thumbListenerSet ) {
            pdfFrag.addDocumentListener(_thumbnailBar.getDocumentListener());
            _thumbListenerSet = true;
        }
    }

    /**
     * Created once against the main activity and reused afterwards.
     */
    public SearchResultHighlighter getHighlighter() {
        if(_highlighter != null)
            return _highlighter;
        return _highlighter = new SearchResultHighlighter(MainActivity.main());
    }

    /**
     * i is a 0-based page index. Clearing remsearchh lets the next non-forced
     * removeSearchHighlights keep the results once.
     */
    public void changeCurrentPage(int i) {
        remsearchh = false;
        PdfFragment pdfFrag = getPDFFragment();
        if(pdfFrag == null)
            return;
        pdfFrag.setPageIndex(i);
    }
    /**
     * One-shot flag: false skips a single non-forced clear, and every removeSearchHighlights call
     * sets it back to true.
     */
    public boolean remsearchh;
    /**
     * After changeCurrentPage, a first removeSearchHighlights(false) keeps the results and a
     * second one clears them; force always clears.
     */
    public void removeSearchHighlights(boolean force) {
        SearchResultHighlighter r = _highlighter;
        if(r == null)
            return;
        if (force) {
            r.clearSearchResults();
            remsearchh = true;
            return;
        }

        if(remsearchh)
            r.clearSearchResults();
        remsearchh = true;
    }

    /**
     * Only records the query; nothing here reads it back.
     */
    public void setLastSearch(String search) {
        _lastSearchQuery = search;
    }


    /**
     * Cycles 0 to 1 and back, stores it, then rebuilds the fragment.
     */
    public void toogleContScroll() {
        _settingPageTrans++;
        if (_settingPageTrans > 1) _settingPageTrans = 0;
        Settings.Companion.setUserInt("pdfsett", _settingPageTrans, "contscroll", false);
        updateReaderSettings();
    }

    /**
     * Cycles 0, 1, 2, 3, 0, updates the bar from the stored value, then rebuilds the fragment.
     */
    public void toogleThumbMode() {
        _settingThumbMode++;
        if (_settingThumbMode > 3) _settingThumbMode = 0;
        Settings.Companion.setUserInt("pdfsett", _settingThumbMode, "thumbmode", false);
        updateThumbnailBar();
        updateReaderSettings();
    }

    /**
     * Cycles 0, 1, 2, 0: automatic, vertical, horizontal.
     */
    public void toogleVScroll() {
        _settingVScroll++;
        if (_settingVScroll > 2) _settingVScroll = 0;
        Settings.Companion.setUserInt("pdfsett", _settingVScroll, "vscroll", false);
        updateReaderSettings();
    }


    /**
     * Inverted colours are applied through the rebuilt configuration.
     */
    public void toogleNightMode() {
        _settingNightMode = !_settingNightMode;
        Settings.Companion.setUserBool("pdfsett", _settingNightMode, "nightmode", false);
        updateReaderSettings();
    }

    /**
     * true means fit to width, false fit to screen.
     */
    public void toogleFitPage() {
        _settingPageFit = !_settingPageFit;
        Settings.Companion.setUserBool("pdfsett", _settingPageFit, "fitmode", false);
        updateReaderSettings();
    }

    /**
     * Cycles 0, 1, 2, 0: automatic, double, single page.
     */
    public void toogleTwoPage() {
        _settingTwoPage++;
        if (_settingTwoPage > 2) _settingTwoPage = 0;
        Settings.Companion.setUserInt("pdfsett", _settingTwoPage, "twopage", false);
        updateReaderSettings();
    }

    /**
     * 0 is per page and 1 continuous; any other stored value follows the orientation, continuous
     * in landscape and per page otherwise.
     */
    protected PageScrollMode pdfScrollMode() {
        if (_settingPageTrans == 0) return PageScrollMode.PER_PAGE;
        if (_settingPageTrans == 1) return PageScrollMode.CONTINUOUS;

        int var_nOrientation = MainActivity.getScreenOrientation();
        if (var_nOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || var_nOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            return PageScrollMode.CONTINUOUS;
        }

        return PageScrollMode.PER_PAGE;
    }

    /**
     * Setting 0 picks by device: tablets scroll vertically only on a wide screen in landscape,
     * phones in any landscape; everything else is horizontal. 1 is vertical and any other value
     * horizontal.
     */
    protected PageScrollDirection pdfScrollDir() {
        if (_settingVScroll == 0) {
            int var_nOrientation = MainActivity.getScreenOrientation();
            if (MainActivity.isTablet) {
                if ( Helpers.isWideScreen() ) {
                    if (var_nOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || var_nOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                        return PageScrollDirection.VERTICAL;
                    }
                }

                return PageScrollDirection.HORIZONTAL;
            }

            if (var_nOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || var_nOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                return PageScrollDirection.VERTICAL;
            }
            return PageScrollDirection.HORIZONTAL;
        }

        if (_settingVScroll == 1) return PageScrollDirection.VERTICAL;
        return PageScrollDirection.HORIZONTAL;
    }

    /**
     * 0 is automatic, 1 double and any other value single page.
     */
    protected PageLayoutMode pdfLayoutMode() {
        if (_settingTwoPage == 0) return PageLayoutMode.AUTO;
        if (_settingTwoPage == 1) return PageLayoutMode.DOUBLE;
        return PageLayoutMode.SINGLE;
    }


    protected PageFitMode pdfPageFit() {
        if (_settingPageFit) return PageFitMode.FIT_TO_WIDTH;
        return PageFitMode.FIT_TO_SCREEN;
    }


    /**
     * Only stores the mode; onKeyVolume reads the cached field on each key press.
     */
    public void tooglePagesTurnMode() {
        _settingPageTurnMode++;
        if (_settingPageTurnMode > 2) _settingPageTurnMode = 0;
        Settings.Companion.setUserInt("pdfsett", _settingPageTurnMode, "pagesturn", false);
    }


    @Override
    public boolean onKeyVolume(boolean down, boolean up) {
        if ( _settingPageTurnMode != 0 ) {
            PdfFragment pdfFrag = getPDFFragment();
            if ( pdfFrag != null ) {
                boolean fwd_allowed, rev_allowed;
                fwd_allowed = rev_allowed = true;

                // mode 2 swaps the volume key directions
                if ( _settingPageTurnMode == 2 ) {
                    boolean tdown = down;
                    down = up;
                    up = tdown;
                }

                // In a 5-page document at index 4, down gives 5, which is not below the count, so
                // the page stays put. If both keys are set the two steps cancel and the same index
                // is set again.
                int cur_page = pdfFrag.getPageIndex();
                if ( down ) {
                    cur_page++;
                    if ( cur_page >= pdfFrag.getPageCount() ) {
                        fwd_allowed = false;
                    }
                }
                if ( up ) {
                    cur_page--;
                    if ( cur_page < 0 ) {
                        rev_allowed = false;
                    }
                }

                if ( !fwd_allowed || !rev_allowed ) {
                    return true;
                }

                pdfFrag.setPageIndex(cur_page, false);
                return true;
            }
        }
        return false;
    }

}
