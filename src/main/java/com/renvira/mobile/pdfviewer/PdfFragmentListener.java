/*
 * Routes events from a PSPDFKit PdfFragment to a PdfBaseView parent: document load, page changes,
 * taps, annotation selection and updates, text selection and link actions each end in calls on the
 * parent. attach registers this object on a fragment and detach removes it, with the onlyActive
 * flag deciding which listener kinds are involved. Annotation create, update and remove events
 * arrive through the document's annotation provider, which is hooked up in onDocumentLoaded.
 * _selectedAnnot holds the UUID of the custom annotation being handled and guards against handling
 * it twice. Text selection is debounced through one Handler so only the latest pending selection
 * reaches the parent.
 */
package com.renvira.mobile.pdfviewer;

import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.annotations.InkAnnotation;
import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.ActionType;
import com.pspdfkit.annotations.actions.UriAction;
import com.pspdfkit.datastructures.TextSelection;
import com.pspdfkit.document.DocumentActionListener;
import com.pspdfkit.document.DocumentSaveOptions;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.listeners.OnDocumentLongPressListener;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.special_mode.controller.AnnotationSelectionController;
import com.pspdfkit.ui.special_mode.controller.DocumentEditingController;
import com.pspdfkit.ui.special_mode.controller.TextSelectionController;
import com.pspdfkit.ui.special_mode.manager.AnnotationManager;
import com.pspdfkit.ui.special_mode.manager.DocumentEditingManager;
import com.pspdfkit.ui.special_mode.manager.TextSelectionManager;
import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.misc.Helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class PdfFragmentListener implements
        AnnotationManager.OnAnnotationSelectedListener,
        AnnotationManager.OnAnnotationDeselectedListener,
        DocumentListener,
        AnnotationProvider.OnAnnotationUpdatedListener,
        TextSelectionManager.OnTextSelectionChangeListener,
        DocumentEditingManager.OnDocumentEditingModeChangeListener,
        DocumentActionListener,
        OnDocumentLongPressListener,
        TextSelectionManager.OnTextSelectionModeChangeListener
{
    /**
     * Receives every forwarded event; most handlers dereference it without a null check.
     */
    PdfBaseView _parent;
    /**
     * One-based page number of the last page change, or -1 before the first one; reused when a tap
     * toggles the HUD.
     */
    int _lastChangedPage = -1;
    /**
     * UUID of the selected "|RENVIRA_ANNOT_" annotation, set in onAnnotationSelected and cleared
     * on deselect, on any page tap, on clearSelected, or when an "rcpapp" update for it is
     * handled.
     */
    String _selectedAnnot = null;
    /**
     * Annotations whose creator is "pspdfkit", keyed by UUID; the handlers that write it do so
     * inside a synchronized block.
     */
    protected final HashMap<String, Annotation> _annotationCache = new HashMap<String, Annotation>();
    /**
     * Number of pageChanged calls so far; the first two use a different HUD toggle than later
     * ones.
     */
    private int _hitCount = 0;
    /**
     * Built with no Looper argument, so delayed jobs run on the looper of the thread that created
     * this listener.
     */
    private Handler _selectionHandler = new Handler();
    /**
     * The pending debounced selection job, or null when none is queued; each new post cancels the
     * previous one first.
     */
    private Runnable _selectionRunnable;

    public PdfFragmentListener(PdfBaseView parent) {
        _parent = parent;
    }

    /**
     * Caches new "pspdfkit" annotations only while annotationMode is not -1; errors go to
     * sentryError instead of propagating into the SDK callback.
     */
    @Override
    public void onAnnotationCreated(Annotation annotation) {
        try {
            int mode = _parent.annotationMode();
            if(mode == -1) return;
            String creator = annotation.getCreator();

            if(creator != null && creator.equals("pspdfkit")) {
                synchronized (_annotationCache) {
                    _annotationCache.put(annotation.getUuid(), annotation);
                }
            }
        } catch(Exception e) {
            MainActivity.sentryError(e);
        }
    }

    /**
     * An "rcpapp" annotation is acted on only when annotationMode is -1 and its UUID matches the
     * current selection; a "pspdfkit" one refreshes its cache entry whatever the mode is.
     */
    @Override
    public void onAnnotationUpdated(Annotation annotation) {
        try {
            String creator = annotation.getCreator();
            if (creator != null) {
                if (creator.equals("rcpapp")) {
                    int mode = _parent.annotationMode();
                    if (mode != -1) return;
                    if(_selectedAnnot != null && _selectedAnnot.equals(annotation.getUuid())){
                        _parent.setAnnotationData(annotation, annotation.getPageIndex());
                        // Menu and selection changes are posted to the main thread, and are
                        // skipped if the view has been closed or the activity destroyed by the
                        // time they run.
                        MainActivity.main().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(_parent!=null && !_parent.viewClosed()) { // if still active
                                    if(!MainActivity.main().isDestroyed()) {
                                        _parent.hideMenus();
                                        _parent.clearSelection();
                                    }
                                }
                            }
                        });
                        // Cleared at once rather than inside the posted job, so a second update
                        // for the same UUID arriving before the job runs is ignored.
                        _selectedAnnot = null;
                    }
                    return;
                }
                if (creator.equals("pspdfkit")) {
                    synchronized (_annotationCache) {
                        _annotationCache.put(annotation.getUuid(), annotation);
                    }
                }
            }
        } catch(Exception e) {
            MainActivity.sentryError(e);
        }
    }

    /**
     * Mirrors onAnnotationCreated: with a mode other than -1, a removed "pspdfkit" annotation is
     * dropped from the cache.
     */
    @Override
    public void onAnnotationRemoved(Annotation annotation) {
        int mode = _parent.annotationMode();
        if(mode == -1) return;
        String creator = annotation.getCreator();
        if (creator != null && creator.equals("pspdfkit")) {
            synchronized (_annotationCache) {
                _annotationCache.remove(annotation.getUuid());
            }
        }
    }

    /**
     * Only URI actions with an http or https scheme are handled here, by broadcasting a local
     * "appevent" with operation "StartBrowse"; returning false leaves every other action to the
     * SDK.
     */
    @Override
    public boolean onExecuteAction(@NonNull Action action) {
        if(action.getType() == ActionType.URI) {
            if(action instanceof UriAction) {
                UriAction ua = (UriAction)action;
                String url = ua.getUri();
                if(url!=null) {
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        Intent intent = new Intent("appevent");
                        intent.putExtra("operation", "StartBrowse");
                        String title = "";
                        try {
                            Uri aUri = Uri.parse(url);
                            String lastSegment = aUri.getLastPathSegment();
                            // The title is the last path segment, or the whole URL when there is
                            // none.
                            if(lastSegment != null && lastSegment.length()>0) title = lastSegment; else title = url;
                        } catch(Exception e) {}
                        // Titles shorter than three characters are sent empty; a path ending in
                        // "/ab" gives "ab", length 2, so the title becomes "".
                        intent.putExtra("title", title.length()<3 ? "" : title);
                        intent.putExtra("url", url);
                        LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(intent);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onDocumentLoaded(@NonNull PdfDocument pdfDocument) {
        // The parent receives the document before annotation events start, so its state is ready
        // when they arrive.
        _parent.documentLoad(pdfDocument);

        // attach does not register for annotation updates; this provider listener is what reaches
        // onAnnotationCreated, onAnnotationUpdated and onAnnotationRemoved.
        pdfDocument.getAnnotationProvider().addOnAnnotationUpdatedListener(this);
    }

    @Override
    public void onDocumentLoadFailed(@NonNull Throwable throwable) {
        Helpers.showAlert(R.string.open_filenotsupported_message, R.string.open_filenotsupported_title);
    }

    @Override
    public boolean onDocumentLongPress(@NonNull PdfDocument pdfDocument, int i, @NonNull MotionEvent motionEvent, @NonNull PointF pointF, @Nullable Annotation annotation) {
        // Returning false leaves long presses unconsumed.
        return false;
    }

    /**
     * Copies the PDF-space point, projects it to view space and back to PDF space with the
     * fragment's current projection, and returns the result; the caller's point is left untouched.
     */
    private PointF toPdf(PointF viewPdfPoint, int pageIdx) {
        PointF pdfPoint = new PointF();
        pdfPoint.x = viewPdfPoint.x;
        pdfPoint.y = viewPdfPoint.y;
        _parent.getPDFFragment().getViewProjection().toViewPoint(pdfPoint,pageIdx);
        PointF interpoint = new PointF();
        interpoint.x = pdfPoint.x;
        interpoint.y = pdfPoint.y;
        _parent.getPDFFragment().getViewProjection().toPdfPoint(interpoint,pageIdx);
        return interpoint;
    }

    // Returns the RENVIRA annotation whose padded bounds contain the point and whose center is closest to it
    private Annotation getActionAnnot(@NonNull PdfDocument pdfDocument, int pageIdx, @Nullable Annotation annotation, @Nullable PointF topLeft) {
        // With no touch point the SDK's own hit is returned unchanged, even when it is not a
        // RENVIRA annotation.
        if(topLeft==null) return annotation;

        PointF ci = toPdf(topLeft, pageIdx);

        List<Annotation> allAnnots = pdfDocument.getAnnotationProvider().getAnnotations(pageIdx);
        float minDist = Float.MAX_VALUE;
        Annotation minAnnot = null;
        boolean validAnnotHit;
        for (Annotation annot : allAnnots) {
            validAnnotHit = false;
            String getname = annot.getName();
            // Unnamed annotations can never be RENVIRA items and are skipped.
            if (getname == null) continue;

            RectF rf = annot.getBoundingBox();
            // Pads the box by 10 units on each side, with min and max handling either order of top
            // and bottom. A box with left 100, right 200, bottom 50 and top 80 becomes x 90..210
            // and y 40..90, centred at (150, 65).
            float th = 10;
            float lowY = Math.min(rf.top, rf.bottom) - th;
            float highY = Math.max(rf.top, rf.bottom) + th;
            float lowX = Math.min(rf.left, rf.right) - th;
            float highX = Math.max(rf.left, rf.right) + th;

            float dCX = (lowX + highX) / 2f;
            float dCY = (lowY + highY) / 2f;

            // Bounds are strict, so a point exactly on a padded edge is no hit. For the box above,
            // point (205, 60) hits at distance sqrt(55²+5²), about 55.2.
            if (lowY < ci.y && highY > ci.y) {
                if (lowX < ci.x && highX > ci.x) {
                    float dist = (float) Math.sqrt(
                        (ci.x - dCX) * (ci.x - dCX) + (ci.y - dCY) * (ci.y - dCY)
                    );
                    if(getname != null) {
                        if (getname.contains("|RENVIRA_ANNOT_ITEM") || getname.contains("|RENVIRA_ANNOT_ENCH")) {
                            validAnnotHit = true;
                        }
                    }
                    if(validAnnotHit && dist < minDist) {
                        minDist = dist;
                        minAnnot = annot;
                    }
                }
            }
        }

        // Null when no ITEM or ENCH annotation covers the point, which onPageClick treats as a tap
        // on empty page.
        return minAnnot;
    }

    @Override
    public boolean onPageClick(@NonNull PdfDocument pdfDocument, int pageIdx, @NonNull MotionEvent motionEvent, @Nullable PointF topLeft, @Nullable Annotation _annotation) {
        // Remembers whether any menu was open so that a tap that only closes menus does not also
        // toggle the HUD.
        boolean hidden = _parent.hideMenus();

        Annotation annotation = getActionAnnot(pdfDocument,pageIdx,_annotation,topLeft);

        // Reset on every tap so that selecting the same annotation again is not rejected as a
        // duplicate by onPrepareAnnotationSelection and onAnnotationSelected.
        _selectedAnnot = null;

        int mode = _parent.annotationMode();

        // In mode 3 every tap adds a note at the tapped point, and annotation hits are ignored.
        if(mode == 3) {
                // add a note at the clicked point
                try {
                    PointF interpoint = toPdf(topLeft,pageIdx);
                    float rect[] = new float[4];
                    rect[0] = interpoint.x;
                    rect[1] = interpoint.y;
                    // Width and height of 1 give the note rectangle a nonzero size at the tapped
                    // point.
                    rect[2] = 1; // min size is needed
                    rect[3] = 1;
                    _parent.handleAddNote(null, rect);
                } catch(Exception e) {
                    MainActivity.sentryError(e);
                }
            return true;
        }

        if(annotation != null) {
            String annotName = annotation.getName();
            if(annotName!=null && annotName.length()>0) {
                try {
                    // Clicks on annotations without a "|RENVIRA_ANNOT_" name return false and
                    // leave the HUD as it is.
                    if (annotName.contains("|RENVIRA_ANNOT_")) {
                        _parent.selectAnnotation(annotation);
                        return true;
                    }
                } catch(Exception e) {
                    MainActivity.sentryError(e);
                }
            }
            // A named or unnamed non-RENVIRA hit returns false without touching the HUD.
            return false;
        }
        // An empty tap toggles the HUD only if no menu was just closed, so one tap dismisses menus
        // and the next one toggles.
        if(!hidden) {
            _parent.toogleHudElements(_lastChangedPage, false,false);
        }
        return false;
    }

    @Override
    public boolean onDocumentClick() {
        // Uses the last one-based page number recorded by pageChanged.
        _parent.toogleHudElements(_lastChangedPage, false, false);
        return false;
    }

    /**
     * Converts the index to a one-based page number. The first two calls toggle the HUD with
     * (false, true) and every later call with (true, false): for calls on pages 0, 0 and 1 the
     * third call passes (2, true, false).
     */
    public void pageChanged(@NonNull PdfDocument pdfDocument, int pageIdx) {
        if(_parent!=null) {
            _lastChangedPage = pageIdx+1;
            if(_hitCount>1)
                _parent.toogleHudElements(pageIdx+1,true,false);
            else
                _parent.toogleHudElements(pageIdx+1,false,true);
            _parent.hideMenus();
            _hitCount++;
            if(_parent instanceof PdfReaderView) ((PdfReaderView)_parent).pspdfStateFromMode();
        }
    }

    @Override
    public void onPageChanged(@NonNull PdfDocument pdfDocument, int pageIdx) {
        if(_parent!=null) {

            // For a reader view, its annotation cache is flushed and search highlights are removed
            // before pageChanged, then the new page index is queued with the annotation provider
            // when one exists.
            if(_parent instanceof PdfReaderView) ((PdfReaderView)_parent).flushAnnotsCache();
            _parent.removeSearchHighlights(false);
            pageChanged(pdfDocument,pageIdx);

            if(_parent.annotProvider()!=null)
                _parent.annotProvider().queue(pageIdx, 2, pdfDocument);
        }
    }

    @Override
    public boolean onPrepareAnnotationSelection(@NonNull AnnotationSelectionController annotationSelectionController, @NonNull Annotation annotation, boolean b) {
        // When the boolean argument is true, selection is refused.
        if(b)
            return false;
        // avoid be processed twice
        if(annotation != null && _selectedAnnot != null) {
            String uuid2 = annotation.getUuid();
            if (uuid2 != null && _selectedAnnot.equals(uuid2)) {
                return false;
            }
        }
        String annotName = annotation.getName();
        if(annotName!=null && annotName.length()>0) {
            try {
                // ENCH annotations can be selected but not dragged, resized or rotated; ITEM
                // annotations can only be dragged; every other annotation is refused.
                if (annotName.contains("|RENVIRA_ANNOT_ENCH")) {
                    annotationSelectionController.setDraggingEnabled(false);
                    annotationSelectionController.setResizeEnabled(false);
                    annotationSelectionController.setRotationEnabled(false);
                    return true;
                } else if (annotName.contains("|RENVIRA_ANNOT_ITEM")) {
                    annotationSelectionController.setDraggingEnabled(true);
                    annotationSelectionController.setResizeEnabled(false);
                    annotationSelectionController.setRotationEnabled(false);
                    return true;
                }
            } catch(Exception e) {
                MainActivity.sentryError(e);
            }
        }
        return false;
    }

    @Override
    public void onAnnotationZOrderChanged(int i, @NonNull List<Annotation> list, @NonNull List<Annotation> list1) {

    }

    @Override
    public void onAnnotationDeselected(@NonNull Annotation annotation, boolean b) {
        _selectedAnnot = null;
    }

    @Override
    public void onAnnotationSelected(@NonNull Annotation annotation, boolean b) {
        // Same guards as onPrepareAnnotationSelection: a true flag or the already tracked UUID
        // stops processing.
        if(b)
            return;

        if(annotation != null && _selectedAnnot != null) {
            String uuid2 = annotation.getUuid();
            if (uuid2 != null && _selectedAnnot.equals(uuid2)) {
                return;
            }
        }
        String annotName = annotation.getName();
        // only rc and annot items can be selected
        if(annotName!=null && annotName.length()>0) {
            try {
                if (annotName.contains("|RENVIRA_ANNOT_")) {

                    _selectedAnnot = annotation.getUuid();

                    // Projects the PDF bounding box corners into view coordinates, where y grows
                    // downward, so the frame handed to the parent is in screen space.
                    RectF bb = annotation.getBoundingBox();
                    PointF tl = new PointF(bb.left, bb.top);
                    PointF br = new PointF(bb.right, bb.bottom);
                    _parent.getPDFFragment().getViewProjection().toViewPoint(tl, annotation.getPageIndex());
                    _parent.getPDFFragment().getViewProjection().toViewPoint(br, annotation.getPageIndex());
                    RectF frame = new RectF(tl.x, tl.y, br.x, br.y);

                    _parent.handleAnnotTouched(annotation, annotName, frame);
                }
            } catch(Exception e) {
                MainActivity.sentryError(e);
            }
        }
    }

    @Override
    public boolean onBeforeTextSelectionChange(@Nullable TextSelection textSelection, @Nullable TextSelection textSelection1) {
        // Every selection change is allowed to go ahead.
        return true;
    }

    @Override
    public void onAfterTextSelectionChange(@Nullable TextSelection textSelection, @Nullable TextSelection textSelection1) {
        // A null selection cancels any pending job and hides the menus right away.
        if(textSelection == null) {
            if(_selectionRunnable != null) {
                _selectionHandler.removeCallbacks(_selectionRunnable);
                _selectionRunnable = null;
            }
            _parent.hideMenus();
            return;
        }

        if(_selectionRunnable != null) _selectionHandler.removeCallbacks(_selectionRunnable);

        _selectionRunnable = new Runnable() {
            @Override
            public void run() {
                handleTextSelection(textSelection);
            }
        };
        // Only the last change within 500 ms is delivered: changes at 0, 200 and 400 ms lead to
        // one handleTextSelection call at about 900 ms.
        _selectionHandler.postDelayed(_selectionRunnable, 500);
    }

    private void handleTextSelection(TextSelection textSelection) {
        if(textSelection==null) return;
        try {
            List<RectF> rects = textSelection.textBlocks;

            // An empty block list produces no callback to the parent.
            if (rects.size() > 0) {

                if (_parent != null && _parent.getPDFFragment() != null) {
                    PointF topLeft = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
                    PointF bottomRight = new PointF(Float.MIN_VALUE, Float.MIN_VALUE);

                    // generate enclosing box
                    for (RectF block : rects) {
                        if (topLeft.x > block.left) topLeft.x = block.left;
                        if (bottomRight.x < block.right) bottomRight.x = block.right;
                        if (topLeft.y > block.bottom) topLeft.y = block.bottom;
                        if (bottomRight.y < block.top) bottomRight.y = block.top;
                    }

                    int pageIdx = textSelection.pageIndex;

                    _parent.getPDFFragment().getViewProjection().toViewPoint(topLeft, pageIdx);
                    _parent.getPDFFragment().getViewProjection().toViewPoint(bottomRight, pageIdx);

                    // Projection flips the y axis, so the PDF top ends up with the smaller view y;
                    // swapping puts it in topLeft. Blocks spanning y 80..100 and 100..120 give PDF
                    // y 80 and 120, and after the swap topLeft.y holds the view y of 120.
                    float swap = topLeft.y;
                    topLeft.y = bottomRight.y;
                    bottomRight.y = swap;

                    // Bounds are passed as left, top, right, bottom in view coordinates.
                    float bounds[] = new float[4];
                    bounds[0] = topLeft.x;
                    bounds[1] = topLeft.y;
                    bounds[2] = bottomRight.x;
                    bounds[3] = bottomRight.y;

                    _parent.handleSelectedText(textSelection, bounds, topLeft.x, topLeft.y);
                }
            }
        } catch(Exception e) {
            MainActivity.sentryError(e);
        }
    }

    @Override
    public void onEnterDocumentEditingMode(@NonNull DocumentEditingController documentEditingController) {

    }

    @Override
    public void onExitDocumentEditingMode(@NonNull DocumentEditingController documentEditingController) {

    }

    @Override
    public boolean onDocumentSave(@NonNull PdfDocument pdfDocument, @NonNull DocumentSaveOptions documentSaveOptions) {
        // Returning true lets every save go ahead.
        return true;
    }

    @Override
    public void onPageUpdated(@NonNull PdfDocument pdfDocument, int i) {

    }

    @Override
    public void onDocumentSaved(@NonNull PdfDocument pdfDocument) {

    }

    @Override
    public void onDocumentSaveFailed(@NonNull PdfDocument pdfDocument, @Nullable Throwable e) {

    }

    @Override
    public void onDocumentSaveCancelled(@NonNull PdfDocument pdfDocument) {

    }

    @Override
    public void onDocumentZoomed(@NonNull PdfDocument pdfDocument, int i, float v) {

    }

    /**
     * Null is ignored. With onlyActive false, only the text selection change and document action
     * listeners are removed.
     */
    public void detach(PdfFragment fragment, boolean onlyActive) {
        if(fragment == null) return;
        if(onlyActive) {
            fragment.removeOnAnnotationSelectedListener(this);
            fragment.removeDocumentListener(this);
            fragment.removeOnTextSelectionModeChangeListener(this);
        }
        fragment.removeOnTextSelectionChangeListener(this);
        fragment.removeDocumentActionListener(this);
    }

    /**
     * The document listener and both text selection listeners are always added; annotation
     * selection and document action listeners are added only when onlyActive is true.
     */
    public void attach(PdfFragment fragment, boolean onlyActive) {
        fragment.addDocumentListener(this);

        fragment.addOnTextSelectionModeChangeListener(this);
        fragment.addOnTextSelectionChangeListener(this);

        if(onlyActive) {
            fragment.addOnAnnotationSelectedListener(this);
            fragment.addDocumentActionListener(this);
        }
    }

    /**
     * Splits a multi-stroke ink annotation into one stroke per annotation. The original keeps only
     * the last stroke, and each earlier stroke becomes a new "rcpapp" annotation copying colour,
     * alpha and line width, added to the page only when forward is true. Three strokes give the
     * order stroke 1, stroke 2, then the original; with no strokes the vector is empty and the
     * original is untouched.
     */
    private Vector<InkAnnotation> transformToSingle(InkAnnotation annot, boolean forward) {
        List<List<PointF>> newlineData;
        List<List<PointF>> lines = annot.getLines();
        Vector<InkAnnotation> annotList = new Vector<>();
        for(int k=0;k<lines.size();k++) {
            List<PointF> line = lines.get(k);
            newlineData = new ArrayList<>();
            newlineData.add(line);
            if(k==lines.size()-1) {
                annot.setLines(newlineData);
                annotList.add(annot);
            } else {
                InkAnnotation q = new InkAnnotation(annot.getPageIndex());
                q.setLines(newlineData);
                q.setColor(annot.getColor());
                q.setAlpha(annot.getAlpha());
                q.setLineWidth(annot.getLineWidth());
                q.setCreator("rcpapp");
                if(forward)
                    _parent.getPDFFragment().addAnnotationToPage(q, false);
                annotList.add(q);
            }
        }
        return annotList;
    }

    
    public void clearAnnotCache(boolean sendInvalidate) {
        try {
            // Empties the whole cache, whatever the argument is.
            _annotationCache.clear();
        }
        catch(Exception e) {
            MainActivity.sentryError(e);
        }
    }

    @Override
    public void onEnterTextSelectionMode(@NonNull TextSelectionController c) {
        // The controller's selection is read when the delayed job runs, not on entry, so it
        // reflects the selection 500 ms later; any pending job is replaced.
        if(_selectionRunnable != null) _selectionHandler.removeCallbacks(_selectionRunnable);
        _selectionRunnable = new Runnable() {
            @Override
            public void run() {
                TextSelection ts = c.getTextSelection();

                handleTextSelection(ts);
            }
        };
        _selectionHandler.postDelayed(_selectionRunnable, 500);
    }

    @Override
    public void onExitTextSelectionMode(@NonNull TextSelectionController textSelectionController) {
        TextSelection ts = textSelectionController.getTextSelection();

        // Cancels any pending selection job so no menu reappears after the mode has ended.
        if(_selectionRunnable != null) {
            _selectionHandler.removeCallbacks(_selectionRunnable);
            _selectionRunnable = null;
        }
        _parent.hideMenus();
    }

    /**
     * Lets callers reset the tracked selection so the same annotation is processed again on its
     * next selection.
     */
    public void clearSelected() {
        _selectedAnnot = null;
    }
}
