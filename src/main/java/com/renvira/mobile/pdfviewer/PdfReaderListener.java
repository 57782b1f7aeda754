/*
 * Relays PDF viewer events from a PdfFragment to the PdfReaderView given at construction, between
 * attach and detach. Web link actions become a local "appevent" broadcast. Page taps first close
 * an open action view or menu, then place a note, select the nearest RenviRa annotation or hide
 * the HUD. Selecting a RenviRa annotation stores its name in _selectedAnnot, which
 * onPrepareAnnotationSelection and onAnnotationSelected use to ignore repeats until a deselect or
 * page tap clears it. Text selection events share one Handler and one scheduled Runnable, so only
 * a selection unchanged for 500 ms reaches handleTextSelection and the view.
 */
package com.renvira.mobile.pdfviewer;

import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.ActionType;
import com.pspdfkit.annotations.actions.UriAction;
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
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;

import java.util.List;

/**
 * Forwards viewer callbacks to its PdfReaderView. It handles web links, taps on RenviRa
 * annotations, note placement and debounced text selection.
 */
public class PdfReaderListener
        extends PdfListener
        implements AnnotationManager.OnAnnotationSelectedListener, AnnotationManager.OnAnnotationDeselectedListener, DocumentListener, TextSelectionManager.OnTextSelectionChangeListener,DocumentEditingManager.OnDocumentEditingModeChangeListener, OnDocumentLongPressListener, TextSelectionManager.OnTextSelectionModeChangeListener {

    /**
     * One-based number of the last page shown, or -1 until the first page change.
     */
    int _lastChangedPage = -1;
    /**
     * These two flags record what attach registered, so detach removes only listeners that were
     * added; each is reset on removal.
     */
    boolean _documentListenerAdded = false;
    boolean _documentActionListenerAdded = false;
    /**
     * Name of the RenviRa annotation last reported to the view, or null. It is set in
     * onAnnotationSelected and cleared on deselection and on each page tap that gets past the menu
     * checks.
     */
    String _selectedAnnot = null;
    /**
     * Counts pageChanged calls; the first call leaves the HUD alone and every later one shows it.
     */
    private int _hitCount = 0;
    PdfReaderView _parent = null;
    /**
     * Handler bound to the looper of the thread that built this listener; at most one selection
     * task is pending on it.
     */
    private final Handler _selectionHandler = new Handler();
    private Runnable _selectionRunnable;

    public PdfReaderListener(PdfReaderView parent)
    {
        _parent = parent;
    }

    @Override
    public boolean onExecuteAction(Action action) {
        // Only URI actions with an http or https link are taken over; everything else returns
        // false and is left to the viewer.
        if(action.getType() == ActionType.URI && action instanceof UriAction)
        {
            String url = ((UriAction)action).getUri();
            if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                // The link is not opened here. A local broadcast with operation StartBrowse, the
                // url and a title carries the request to the receivers of "appevent".
                Intent wintent = new Intent("appevent");
                wintent.putExtra("operation", "StartBrowse");
                String title = "";
                // The title is the last path segment, or the whole url when that segment is empty.
                // A path ending in /docs/guide.pdf gives guide.pdf. A url with no path makes
                // getLastPathSegment return null, the exception is swallowed and the title stays
                // empty.
                try {
                    Uri myUri = Uri.parse(url);
                    if (myUri.getLastPathSegment().length() > 0)
                        title = myUri.getLastPathSegment();
                    else
                        title = url;
                } catch (Exception e) {
                }
                // Titles under three characters are dropped, so a path ending in /a sends an empty
                // title.
                if (title.length() < 3)
                    title = "";
                wintent.putExtra("title", title);
                wintent.putExtra("url", url);
                LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(wintent);
                // Returning true consumes the action so the viewer does not handle the link
                // itself.
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDocumentLoaded(PdfDocument pdfDocument) {
        _parent.documentLoad(pdfDocument);
    }

    @Override
    public void onDocumentLoadFailed(Throwable throwable) {
        // Every load failure shows the same unsupported-file alert.
        Helpers.showAlert(R.string.open_filenotsupported_message,R.string.open_filenotsupported_title);
    }

    private PointF toPdf(PointF in, int pageIndex)
    {
        PointF view = new PointF();
        view.x = in.x;
        view.y = in.y;
        PointF out = new PointF();
        out.x = view.x;
        out.y = view.y;
        _parent.getPDFFragment().getViewProjection().toPdfPoint(out,pageIndex);
        return out;
    }

    // Nearest RenviRa annotation whose padded bounds contain the point
    private Annotation getActionAnnot(PdfDocument document, int pageIndex, Annotation annotationAtPoint, PointF point)
    {
        // Without a point, the annotation the viewer found under the tap is returned unchanged.
        if(point == null)
            return annotationAtPoint;
        Annotation actionAnnot = null;
        float actualDist = Float.MAX_VALUE;
        // Only annotations whose custom data holds a numeric "type" and whose name is non-null are
        // considered.
        for(Annotation annot : document.getAnnotationProvider().getAnnotations(pageIndex)) {
            RCJSONObject customData = PDFTools.getUserInfoForAnnotation(annot);
            if (customData != null && customData.numberForKey("type") != null) {
                String annotName = annot.getName();
                if (annotName != null) {
                    RectF box = annot.getBoundingBox();
                    // The box is normalised with min and max so either edge order works, then
                    // padded by 5 units on each side, and the tap must lie strictly inside. For
                    // left 100, right 120, bottom 200, top 210 the area is 95..125 by 195..215
                    // with centre (110, 205), and a tap at (123, 207) is inside at a distance of
                    // about 13.2.
                    final float tolerance = 5;
                    final float bottom = Math.min(box.top ,box.bottom) - tolerance;
                    final float top = Math.max(box.top ,box.bottom) + tolerance;
                    final float left = Math.min(box.left ,box.right) - tolerance;
                    final float right = Math.max(box.left, box.right) + tolerance;
                    final float actOrigX = (left + right) / 2;
                    final float actOrigY = (top + bottom) / 2;
                    if(point.y > bottom && point.y < top && point.x > left && point.x < right)
                    {
                        final float dist = (float) Math.sqrt((point.x - actOrigX) * (point.x - actOrigX) + (point.y - actOrigY) * (point.y - actOrigY));
                        // Among hits whose names carry the ITEM or ENCH marker, the closest centre
                        // wins. On equal distance the first one found is kept, and null is
                        // returned when none matches.
                        if (annotName != null && (annotName.contains("|RENVIRA_ANNOT_ITEM") || annotName.contains("|RENVIRA_ANNOT_ENCH"))) {
                            if(dist < actualDist){
                                actualDist = dist;
                                actionAnnot = annot;
                            }
                        }
                    }
                }
            }

        }
        return actionAnnot;
    }

    @Override
    public boolean onPageClick(PdfDocument document, int pageIndex, MotionEvent event, PointF point, Annotation annotationAtPoint)
    {
        // An open action view, then an open menu, is closed first and the tap consumed, so the
        // same tap never also selects or places anything.
        if(_parent.hideActionView(true))
            return true;
        if(_parent.hideMenus())
            return true;
        // The lookup runs before the mode check. The stored name is cleared so the next selection
        // is not taken for a repeat.
        Annotation annot = getActionAnnot(document,pageIndex,annotationAtPoint,point);
        _selectedAnnot = null;
        // In annotation mode 3 every tap places a note at the tap point with size 1 by 1 and is
        // consumed, even over an annotation or when handleAddNote throws.
        if (_parent.annotationMode() == 3) {
                try {
                    float positionRect[] = {point.x, point.y, 1, 1};
                    _parent.handleAddNote(null,positionRect);
                } catch (Exception e) {
                    MainActivity.sentryError(e);
                }
            return true;
        }
        // A name with the generic RenviRa prefix is selected through the view and the tap
        // consumed; a found annotation without it returns false to the viewer.
        if(annot != null) {
            String annotName = annot.getName();
            if (annotName != null && annotName.length() > 0) {
                try {
                    if (annotName.contains("|RENVIRA_ANNOT_")) {
                        _parent.selectAnnotation(annot);
                        return true;
                    }
                } catch (Exception e) {
                    MainActivity.sentryError(e);
                }
            }
            return false;
        }
        else
        {
            // Taps on empty space hide the HUD and are left to the viewer.
            _parent.toogleHudElements(_lastChangedPage,false, false);
            return false;
        }
    }
    @Override
    public boolean onDocumentClick()
    {
        // Returns false either way; the HUD is hidden only when no action view was closed.
        if(_parent.hideActionView(true))
            return false;
        _parent.toogleHudElements(_lastChangedPage,false, false);
        return false;
    }
    public void pageChanged(PdfDocument document, int pageIndex)
    {
        if(_parent != null) {
            // Stores the page one-based and skips the HUD toggle on the first call only. Menus and
            // the action view are closed and the viewer state is set again from the view's mode on
            // every call.
            _lastChangedPage = pageIndex + 1;
            if (_hitCount > 0)
                _parent.toogleHudElements(_lastChangedPage,true, false);
            _parent.hideMenus();
            _parent.hideActionView(true);
            _hitCount++;
            _parent.pspdfStateFromMode();
        }
    }
    @Override
    public void onPageChanged(PdfDocument document, int pageIndex) {

        if(_parent != null){
            // Search highlights go before pageChanged, then the zero-based index is queued on the
            // annotation provider when one exists.
            _parent.removeSearchHighlights(false);
           pageChanged(document,pageIndex);
            if(_parent.annotProvider() != null)
                _parent.annotProvider().queue(pageIndex,2,document);
        }
    }
    @Override
    public boolean onPrepareAnnotationSelection(AnnotationSelectionController controller,Annotation annotation, boolean providedThroughToolbar)
    {
        // Toolbar-initiated selections are refused, as is the annotation already stored in
        // _selectedAnnot.
        if(providedThroughToolbar)
            return false;
        if(annotation != null && _selectedAnnot != null) {
            String annotName = annotation.getName();
            if(annotName != null && _selectedAnnot.equals(annotName))
                return false;
        }
        String annotName = annotation.getName();
        if (annotName != null && annotName.length() > 0) {
            try {
                // ENCH annotations can be selected but not moved, resized or rotated, and ITEM
                // annotations can only be dragged. ENCH is checked first, so a name with both
                // markers is locked. Names with neither marker are refused.
                if (annotName.contains("|RENVIRA_ANNOT_ENCH"))
                {
                    controller.setDraggingEnabled(false);
                    controller.setResizeEnabled(false);
                    controller.setRotationEnabled(false);
                    return true;
                }
                else
                {
                    if (annotName.contains("|RENVIRA_ANNOT_ITEM"))
                    {
                            controller.setDraggingEnabled(true);
                            controller.setResizeEnabled(false);
                            controller.setRotationEnabled(false);
                            return true;
                    }
                }
            } catch (Exception e) {
                MainActivity.sentryError(e);
            }
        }
        return false;
    }
    @Override
    public void onAnnotationDeselected(Annotation annotation, boolean b){
        // Clearing the name lets the same annotation be reported to the view again.
        _selectedAnnot = null;
    }

    @Override
    public void onAnnotationSelected(Annotation annotation, boolean b)
    {

        // Only selections with b false are handled; with b true nothing happens.
        if(!b)
        {
            // A selection of the annotation already stored is ignored, so the view is not notified
            // twice.
            if(_selectedAnnot != null) {
                String annotName = annotation.getName();
                if(_selectedAnnot.equals(annotName))
                    return;
            }

            String annotName = annotation.getName();
            if (annotName != null && annotName.length() > 0) {
                try {
                    if (annotName.contains("|RENVIRA_ANNOT_")) {
                        // The name is stored before the view is told, so
                        // onPrepareAnnotationSelection refuses this annotation until a deselection
                        // or page tap clears it.
                        _selectedAnnot = annotation.getName();
                        // The (left, top) and (right, bottom) corners are projected to view space
                        // separately on the annotation's page and joined into the rectangle handed
                        // to handleAnnotTouched.
                        RectF annotBox = annotation.getBoundingBox();
                        PointF min = new PointF(annotBox.left,annotBox.top);
                        PointF max = new PointF(annotBox.right,annotBox.bottom);
                        _parent.getPDFFragment().getViewProjection().toViewPoint(min,annotation.getPageIndex());
                        _parent.getPDFFragment().getViewProjection().toViewPoint(max,annotation.getPageIndex());
                        RectF viewBox = new RectF(min.x,min.y,max.x,max.y);

                        _parent.handleAnnotTouched(annotation, annotName, viewBox);
                    }
                } catch (Exception e) {
                    MainActivity.sentryError(e);
                }
            }
        }
    }

    @Override
    public void onExitTextSelectionMode(TextSelectionController textSelectionController) {
        textSelectionController.getTextSelection();
        // Cancelling here means a selection made just before leaving the mode is never handled;
        // the menus are then closed.
        if(_selectionRunnable != null) {
            _selectionHandler.removeCallbacks(_selectionRunnable);
            _selectionRunnable = null;
        }
        _parent.hideMenus();
    }

    @Override
    public void onEnterTextSelectionMode(TextSelectionController textSelectionController) {
        textSelectionController.getTextSelection();
        if(_selectionRunnable != null) {
            _selectionHandler.removeCallbacks(_selectionRunnable);
        }
        // A new task is built on each entry. It reads the controller's selection when it runs, 500
        // ms later, not at entry.
        _selectionRunnable = new Runnable() {
            @Override
            public void run() {
                TextSelection selection = textSelectionController.getTextSelection();
                handleTextSelection(selection);
            }
        };
        // Debounce: handle the selection once it has stopped changing
        _selectionHandler.postDelayed(_selectionRunnable,500);
    }

    public void detach(PdfFragment pdfFragment, boolean removeSelectionListeners)
    {
        // A null fragment is ignored. Document and action listeners are removed only when their
        // flags show attach added them, and a failure removing the action listener is swallowed.
        // With the flag false, the annotation, document and selection-mode listeners stay
        // registered.
        if(pdfFragment == null)
            return;
        if(removeSelectionListeners) {
            pdfFragment.removeOnAnnotationSelectedListener(this);
            if(_documentListenerAdded)
            {
                pdfFragment.removeDocumentListener(this);
                _documentListenerAdded = false;
            }
            pdfFragment.removeOnTextSelectionModeChangeListener(this);
        }
        pdfFragment.removeOnTextSelectionChangeListener(this);
        if(_documentActionListenerAdded) {
            try {
                pdfFragment.removeDocumentActionListener(this);
            }
            catch(Exception e)
            {}
            _documentActionListenerAdded = false;
        }
    }
    public void attach(PdfFragment pdfFragment, boolean addSelectionListeners)
    {
        // Document, selection-mode and text-change listeners are always added and the document
        // flag set. Annotation selection and document actions are added only with the flag, which
        // is then recorded for detach.
        _documentListenerAdded = true;
        pdfFragment.addDocumentListener(this);
        pdfFragment.addOnTextSelectionModeChangeListener(this);
        pdfFragment.addOnTextSelectionChangeListener(this);
        if(addSelectionListeners) {
            pdfFragment.addOnAnnotationSelectedListener(this);
            pdfFragment.addDocumentActionListener(this);
            _documentActionListenerAdded = true;
        }
    }
    @Override
    public void onAfterTextSelectionChange(TextSelection toSelect, TextSelection toDeselect) {
        // A cleared selection drops the pending task and hides the menus at once.
        if(toSelect == null) {
            if(_selectionRunnable != null) {
                _selectionHandler.removeCallbacks(_selectionRunnable);
                _selectionRunnable = null;
            }
            _parent.hideMenus();
            return;
        }
        // Each change replaces the pending task, so only a selection left unchanged for 500 ms is
        // handled.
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
        // Nothing happens for a null or empty selection or a missing fragment; exceptions go to
        // MainActivity.sentryError.
        if(selection != null) {
            try {
                List<RectF> rects = selection.textBlocks;
                if(rects.size() > 0)
                {
                    if(_parent != null && _parent.getPDFFragment() != null) {
                        // Collects the smallest left and bottom and the largest right and top over
                        // all blocks in PDF space.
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
                        // Projects both corners in place to view space on the selection's page.
                        _parent.getPDFFragment().getViewProjection().toViewPoint(startPoint,selection.pageIndex);
                        _parent.getPDFFragment().getViewProjection().toViewPoint(endPoint,selection.pageIndex);
                        // PDF y grows upwards, view y downwards
                        float tempValue = startPoint.y;
                        startPoint.y = endPoint.y;
                        endPoint.y = tempValue;
                        // After the swap the array is left, top, right, bottom in view
                        // coordinates.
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
