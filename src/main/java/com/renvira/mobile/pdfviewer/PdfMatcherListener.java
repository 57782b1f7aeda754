/*
 * Relays PDF viewer events from a PdfFragment to the PdfMatcherView given at construction. It does
 * this once attach registers the object and until detach removes it. Page changes record a
 * one-based page number, clear search highlights, close menus and queue the page on the view's
 * annotation provider, while taps only hide the HUD. Text selection callbacks share one Handler
 * and one scheduled Runnable, so each new selection event cancels the previous one. Only a
 * selection left unchanged for 500 ms reaches handleTextSelection, which hands the view one
 * bounding rectangle in view coordinates.
 */
package com.renvira.mobile.pdfviewer;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.datastructures.TextSelection;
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

import java.util.List;

/**
 * Forwards viewer callbacks to its PdfMatcherView. Text selections are debounced and passed on as
 * one view-space rectangle. Only annotations whose names carry a RenviRa marker may be selected.
 */
public class PdfMatcherListener
        extends PdfListener
        implements AnnotationManager.OnAnnotationSelectedListener, AnnotationManager.OnAnnotationDeselectedListener, DocumentListener, TextSelectionManager.OnTextSelectionChangeListener,DocumentEditingManager.OnDocumentEditingModeChangeListener, OnDocumentLongPressListener, TextSelectionManager.OnTextSelectionModeChangeListener {

    /**
     * One-based number of the most recent page, or -1 before any page change; it is passed to
     * toogleHudElements on taps.
     */
    int _lastChangedPage = -1;
    /**
     * Counts pageChanged calls; because the check comes before the increment, the HUD is only
     * toggled on from the third call.
     */
    private int _hitCount = 0;
    PdfMatcherView _parent = null;
    /**
     * Handler bound to the looper of the thread that built this listener; all debounced selection
     * work is posted here.
     */
    private Handler _selectionHandler = new Handler();
    /**
     * Last scheduled debounce task; any scheduled one is cancelled before a new one is posted, so
     * at most one is pending.
     */
    private Runnable _selectionRunnable;

    public PdfMatcherListener(PdfMatcherView parent)
    {
        _parent = parent;
    }

    @Override
    public void onDocumentLoaded(PdfDocument pdfDocument) {
        // The loaded document is handed to the view; this listener keeps no reference to it.
        _parent.documentLoad(pdfDocument);
    }

    @Override
    public void onDocumentLoadFailed(Throwable throwable) {
        // Every load failure, whatever the throwable, shows the same unsupported-file alert.
        Helpers.showAlert(R.string.open_filenotsupported_message,R.string.open_filenotsupported_title);
    }

    private PointF toPdf(PointF in, int pageIndex)
    {
        PointF view = new PointF();
        view.x = in.x;
        view.y = in.y;
        _parent.getPDFFragment().getViewProjection().toViewPoint(view,pageIndex);
        PointF out = new PointF();
        out.x = view.x;
        out.y = view.y;
        _parent.getPDFFragment().getViewProjection().toPdfPoint(out,pageIndex);
        return out;
    }

    @Override
    public boolean onPageClick(PdfDocument document, int pageIndex, MotionEvent event, PointF point, Annotation annotationAtPoint)
    {
        // Returning true consumes every page tap after the HUD is hidden.
        _parent.toogleHudElements(_lastChangedPage,false, false);
        return true;
    }
    @Override
    public boolean onDocumentClick()
    {
        // Taps outside pages also hide the HUD but return false, leaving the event to the viewer.
        _parent.toogleHudElements(_lastChangedPage,false, false);
        return false;
    }
    public void pageChanged(PdfDocument document, int pageIndex)
    {
        if(_parent != null) {
            // Stores the page one-based, so index 0 becomes 1. With _hitCount starting at 0, the
            // first two calls skip the HUD toggle and the third and later show it; menus are
            // hidden on every call.
            _lastChangedPage = pageIndex + 1;
            if (_hitCount > 1)
                _parent.toogleHudElements(_lastChangedPage, true, false);
            _parent.hideMenus();
            _hitCount++;
        }
    }
    @Override
    public void onPageChanged(PdfDocument document, int pageIndex) {

        if(_parent != null){
            // Highlights are removed before pageChanged runs. The zero-based index, unlike
            // _lastChangedPage, is then queued on the annotation provider when one exists.
            _parent.removeSearchHighlights(false);
            pageChanged(document,pageIndex);
            if(_parent.annotProvider() != null)
                _parent.annotProvider().queue(pageIndex,2,document);
        }
    }
    @Override
    public boolean onPrepareAnnotationSelection(AnnotationSelectionController controller,Annotation annotation, boolean providedThroughToolbar)
    {
        // Selections requested from the toolbar are always refused.
        if(providedThroughToolbar)
            return false;
        // Refuses the annotation whose name is already stored in _selectedAnnot, so it is not
        // selected twice.
        if(annotation != null && _selectedAnnot != null) {
            String annotName = annotation.getName();
            if(annotName != null && _selectedAnnot.equals(annotName))
                return false;
        }
        String annotName = annotation.getName();
        // Only names containing one of the two RenviRa markers are accepted. Unnamed and
        // empty-named annotations are refused.
        if (annotName != null && annotName.length() > 0) {
            try {
                if (annotName.contains("|RENVIRA_ANNOT_ENCH"))
                    return true;
                else if (annotName.contains("|RENVIRA_ANNOT_ITEM"))
                    return true;
            } catch (Exception e) {
                MainActivity.sentryError(e);
            }
        }
        return false;
    }
    @Override
    public void onAnnotationDeselected(Annotation annotation, boolean b){
        // Clearing the stored name lets the same annotation be selected again later.
        _selectedAnnot = null;
    }

    @Override
    public void onExitTextSelectionMode(TextSelectionController textSelectionController) {
        textSelectionController.getTextSelection();
        // Cancels any pending debounce so a selection made before leaving the mode is never
        // handled, then closes the menus.
        if(_selectionRunnable != null) {
            _selectionHandler.removeCallbacks(_selectionRunnable);
            _selectionRunnable = null;
        }
        _parent.hideMenus();
    }

    @Override
    public void onEnterTextSelectionMode(TextSelectionController textSelectionController) {
        textSelectionController.getTextSelection();
        // Any pending task is unscheduled first. An existing task object is reused and only
        // rescheduled. A fresh one, which reads the controller's selection when it runs rather
        // than now, is built only when none exists.
        if(_selectionRunnable != null) {
            _selectionHandler.removeCallbacks(_selectionRunnable);
        }
        if(_selectionRunnable == null) {
            _selectionRunnable = new Runnable() {
                @Override
                public void run() {
                    TextSelection selection = textSelectionController.getTextSelection();
                    handleTextSelection(selection);
                }
            };
        }
        // Debounce: handle the selection once it has stopped changing
        _selectionHandler.postDelayed(_selectionRunnable,500);
    }

    public void detach(PdfFragment pdfFragment, boolean removeSelectionListeners)
    {
        // A null fragment is ignored. The annotation, document and selection-mode listeners are
        // removed only with the flag set; the text-change and document-action listeners always
        // are. Calling with false leaves the document and selection-mode listeners registered.
        if(pdfFragment == null)
            return;
        if(removeSelectionListeners) {
            pdfFragment.removeOnAnnotationSelectedListener(this);
            pdfFragment.removeDocumentListener(this);
            pdfFragment.removeOnTextSelectionModeChangeListener(this);
        }
        pdfFragment.removeOnTextSelectionChangeListener(this);
        pdfFragment.removeDocumentActionListener(this);
    }
    public void attach(PdfFragment pdfFragment, boolean addSelectionListeners)
    {
        // Document, selection-mode and text-change listeners are always added, and annotation
        // selection and document actions only with the flag, so detach(true) undoes everything
        // attach(true) adds.
        pdfFragment.addDocumentListener(this);
        pdfFragment.addOnTextSelectionModeChangeListener(this);
        pdfFragment.addOnTextSelectionChangeListener(this);


        if(addSelectionListeners) {
            pdfFragment.addOnAnnotationSelectedListener(this);
            pdfFragment.addDocumentActionListener(this);
        }
    }
    @Override
    public void onAfterTextSelectionChange(TextSelection toSelect, TextSelection toDeselect) {
        // A null selection means the selection was cleared, so the pending task is dropped and the
        // menus are hidden at once without waiting.
        if(toSelect == null) {
            if(_selectionRunnable != null) {
                _selectionHandler.removeCallbacks(_selectionRunnable);
                _selectionRunnable = null;
            }
            _parent.hideMenus();
            return;
        }
        // Each change cancels the previous task and posts a new one holding this selection. For
        // changes at 0, 200 and 400 ms, only the 400 ms selection is handled, at 900 ms.
        if(_selectionRunnable != null) {
            _selectionHandler.removeCallbacks(_selectionRunnable);
        }
        _selectionRunnable = new Runnable() {
            public void run()
            {
                handleTextSelection(toSelect);
            }
        };
        _selectionHandler.postDelayed(_selectionRunnable,500);
    }
    private void handleTextSelection(TextSelection selection)
    {
        // Nothing happens for a null selection, one with no text blocks, or when the view or its
        // fragment is gone; exceptions are reported through MainActivity.sentryError.
        if(selection != null) {
            try {
                List<RectF> rects = selection.textBlocks;
                if(rects.size() > 0)
                {
                    if(_parent != null && _parent.getPDFFragment() != null) {
                        // Builds the union of all text blocks in PDF space, with the smallest left
                        // and bottom in startPoint and the largest right and top in endPoint.
                        // Blocks (left 40, bottom 686, right 180, top 698) and (left 50, bottom
                        // 700, right 200, top 712) give start (40, 686) and end (200, 712).
                        PointF startPoint = new PointF(Float.MAX_VALUE,Float.MAX_VALUE);
                        PointF endPoint = new PointF(Float.MIN_VALUE,Float.MIN_VALUE);
                        for (RectF rec : rects) {
                            if(startPoint.x > rec.left)
                                startPoint.x = rec.left;
                            if(endPoint.x < rec.right)
                                endPoint.x = rec.right;
                            if(startPoint.y > rec.bottom)
                                startPoint.y = rec.bottom;
                            if(endPoint.y < rec.top)
                                endPoint.y = rec.top;
                        }
                        // Both corners are projected in place to view space on the selection's
                        // page.
                        _parent.getPDFFragment().getViewProjection().toViewPoint(startPoint,selection.pageIndex);
                        _parent.getPDFFragment().getViewProjection().toViewPoint(endPoint,selection.pageIndex);
                        // PDF y grows upwards, view y downwards
                        float tempValue = startPoint.y;
                        startPoint.y = endPoint.y;
                        endPoint.y = tempValue;
                        // After the swap the array holds left, top, right, bottom in view
                        // coordinates, and the top-left corner is also passed on its own.
                        float positionRect[] = {startPoint.x, startPoint.y, endPoint.x, endPoint.y};
                        _parent.handleSelectedText(selection,positionRect, startPoint.x, startPoint.y);
                    }
                }
            } catch (Exception e) {
                MainActivity.sentryError(e);
            }
        }
    }


    @Override
    public void onAnnotationSelected(Annotation annotation, boolean providedThroughToolbar) {

    }

    @Override
    public boolean onBeforeTextSelectionChange(TextSelection toSelect, TextSelection toDeselect) {
        // Every text selection change is allowed.
        return true;
    }

    @Override
    public boolean onDocumentLongPress(PdfDocument pdfDocument, int i, MotionEvent motionEvent, PointF pointF, Annotation annotation) {
        // Long presses are not consumed.
        return false;
    }

    @Override
    public boolean onDocumentSave(PdfDocument pdfDocument, DocumentSaveOptions documentSaveOptions) {
        // Returning true lets every save go ahead.
        return true;
    }

    @Override
    public void onDocumentSaveCancelled(PdfDocument pdfDocument) {

    }

    @Override
    public void onDocumentSaveFailed(PdfDocument pdfDocument, Throwable throwable) {

    }

    @Override
    public void onDocumentSaved(PdfDocument pdfDocument) {

    }

    @Override
    public void onDocumentZoomed(PdfDocument pdfDocument, int i, float v) {

    }

    @Override
    public void onEnterDocumentEditingMode(DocumentEditingController documentEditingController) {

    }

    @Override
    public void onExitDocumentEditingMode(DocumentEditingController documentEditingController) {

    }

    @Override
    public void onPageUpdated(PdfDocument pdfDocument, int i) {

    }
}
