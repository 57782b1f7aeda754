/*
 * Hosts the handler that owns touch input on a page while a special mode is active, plus an
 * optional overlay handler that only draws. enterAnnotationMode, startTextSelection and
 * enterSelectionMode each install a new current handler and call its onPageAttached so it can bind
 * to this view; exitSpecialMode and recycle tear the handler down through exit or onRecycle and
 * drop the reference. Touches go only to the current handler, and onDraw paints the current
 * handler first with the overlay on top. invalidateHandlers gives both handlers the parent page's
 * PDF-to-view matrix before scheduling a redraw, and does nothing until that page is initialized.
 */
package com.pspdfkit.internal.views.page;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.pspdfkit.datastructures.TextSelection;
import com.pspdfkit.internal.annotations.shapes.BoxShape;
import com.pspdfkit.internal.instant.views.page.InstantCommentMarkerHandler;
import com.pspdfkit.internal.instant.views.page.InstantHighlightCommentToolHandler;
import com.pspdfkit.internal.specialMode.handler.SelectionCallback;
import com.pspdfkit.internal.specialMode.handler.SpecialModeController;
import com.pspdfkit.internal.specialMode.handler.TextSelectionHandler;
import com.pspdfkit.internal.ui.SystemUiController;
import com.pspdfkit.internal.utilities.ViewUtils2;
import com.pspdfkit.internal.utilities.recycler.Recyclable;
import com.pspdfkit.internal.views.page.handler.AnnotationHandlerType;
import com.pspdfkit.internal.views.page.handler.AnnotationToolHandler;
import com.pspdfkit.internal.views.page.handler.AreaShapeHandler;
import com.pspdfkit.internal.views.page.handler.CameraAnnotationModeHandler;
import com.pspdfkit.internal.views.page.handler.CircleAnnotationModeHandler;
import com.pspdfkit.internal.views.page.handler.EraserHandler;
import com.pspdfkit.internal.views.page.handler.FreeTextHandler;
import com.pspdfkit.internal.views.page.handler.HighlightHandler;
import com.pspdfkit.internal.views.page.handler.ImageHandler;
import com.pspdfkit.internal.views.page.handler.InkHandler;
import com.pspdfkit.internal.views.page.handler.LineHandler;
import com.pspdfkit.internal.views.page.handler.LineMeasurementHandler;
import com.pspdfkit.internal.views.page.handler.MagicInkHandler;
import com.pspdfkit.internal.views.page.handler.MultiSelectionHandler;
import com.pspdfkit.internal.views.page.handler.NoneHandler;
import com.pspdfkit.internal.views.page.handler.NoteHandler;
import com.pspdfkit.internal.views.page.handler.PageModeHandler;
import com.pspdfkit.internal.views.page.handler.PageTextBlockHandler;
import com.pspdfkit.internal.views.page.handler.PerimeterHandler;
import com.pspdfkit.internal.views.page.handler.PolygonAreaHandler;
import com.pspdfkit.internal.views.page.handler.PolygonHandler;
import com.pspdfkit.internal.views.page.handler.PolylineHandler;
import com.pspdfkit.internal.views.page.handler.RedactionHandler;
import com.pspdfkit.internal.views.page.handler.SignatureHandler;
import com.pspdfkit.internal.views.page.handler.SoundHandler;
import com.pspdfkit.internal.views.page.handler.SquareHandler;
import com.pspdfkit.internal.views.page.handler.SquigglyHandler;
import com.pspdfkit.internal.views.page.handler.StampPlacementHandler;
import com.pspdfkit.internal.views.page.handler.StrikeOutHandler;
import com.pspdfkit.internal.views.page.handler.TextSelectionModeHandler;
import com.pspdfkit.internal.views.page.handler.UnderlineHandler;
import com.pspdfkit.internal.views.page.handler.utils.SpecialModeHelper;
import com.pspdfkit.internal.views.page.helpers.AnnotationHitTester;
import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;
import com.pspdfkit.utils.PdfLog;

/**
 * View that ultimately forwards touches to one of the other annotation handler classes.
 * <p>
 * Based on the annotation mode, a different shape draw or annotation view handler is used.
 * Shape drawer classes are in package {@link com.pspdfkit.internal.views.page.handler}.
 *
 * @see com.pspdfkit.internal.views.page.handler.BaseShapeHandler
 * @see EraserHandler
 */
public class SpecialModeView extends View implements Recyclable {

    /** Logcat tag used for logging. */
    private final String logTag = "PSPDF.SpecialModeView";

    /**
     * Obtained from the context; onTouchEvent checks it for null before hiding the system UI on
     * ACTION_DOWN.
     */
    private final SystemUiController toolbarController;
    /**
     * Hit tester supplied by the creator of this view; of all the tools, only the signature
     * handler receives it.
     */
    private final AnnotationHitTester pageHelper;

    /** ShapeDrawing mode handler that gets to handle touch events. If it's null then we're not in any ShapeDrawing mode. */
    private PageModeHandler currentHandler;

    /** In contrast to the current handler, this handler doesn't handle touch events, but draws on the view. */
    private PageModeHandler overlayHandler;

    /**
     * The view starts with no handler, so it ignores touches and draws nothing until a mode is
     * entered.
     */
    public SpecialModeView(final Context context, final AnnotationHitTester tester) {
        super(context);
        this.toolbarController = ViewUtils2.getSystemUiController(context);
        this.pageHelper = tester;
    }

    /**
     * Installs a handler built for the given tool and variant, passing host so the handler can
     * report attachment, created annotations and exit. Several tools share a class: FREETEXT and
     * FREETEXT_CALLOUT both use FreeTextHandler with the tool passed through, the distance and
     * scale calibration tools share LineMeasurementHandler, and the rect and ellipse area tools
     * share AreaShapeHandler with a SQUARE or CIRCLE shape type.
     */
    public void enterAnnotationMode(
        final AnnotationTool annotationTool, final AnnotationToolVariant variant, SpecialModeController host) {
        PdfLog.d(logTag, "Entering annotation creation mode for " + annotationTool + ".");

        // If this old handler is a text selection, we exit the old handler and enter the new handler.
        if (currentHandler != null && currentHandler.getHandlerType() == AnnotationHandlerType.TEXT_SELECTION) {
            // The text selection handler gets its exit call and its reference is cleared, and then
            // a tool handler is built below.
            exitSpecialMode();
        }
        // If we already have a handler for exactly the right variant we can return immediately.
        else if (currentHandler != null && ((AnnotationToolHandler) currentHandler).getTool().equals(annotationTool)
            && ((AnnotationToolHandler) currentHandler).getVariant().equals(variant)) {
            // Re-entering the same tool and variant keeps the existing handler and its state, and
            // skips onPageAttached.
            return;
        }
        // Invalidate if the old handler was blocking scroll.
        else if (currentHandler != null && currentHandler.isBlockingScroll()) {
            // The old handler is not exited on this path; the redraw runs while it is still
            // current, and it is then overwritten by the switch below.
            invalidateHandlers();
        }

        // ERASER, ANNOTATION_MULTI_SELECTION and NONE are built without the variant; the eraser
        // instead receives a paint and an overlay created from the host.
        switch (annotationTool) {
            case NOTE:
                currentHandler = new NoteHandler(host, variant);
                break;
            case INK:
                currentHandler = new InkHandler(host, variant);
                break;
            case MAGIC_INK:
                currentHandler = new MagicInkHandler(host, variant);
                break;
            case SIGNATURE:
                currentHandler = new SignatureHandler(host, variant, pageHelper);
                break;
            case STAMP:
                currentHandler = new StampPlacementHandler(host, variant);
                break;
            case REDACTION:
                currentHandler = new RedactionHandler(host, variant);
                break;
            case HIGHLIGHT:
                currentHandler = new HighlightHandler(host, variant);
                break;
            case UNDERLINE:
                currentHandler = new UnderlineHandler(host, variant);
                break;
            case STRIKEOUT:
                currentHandler = new StrikeOutHandler(host, variant);
                break;
            case SQUIGGLY:
                currentHandler = new SquigglyHandler(host, variant);
                break;
            case LINE:
                currentHandler = new LineHandler(host, variant);
                break;
            case FREETEXT:
            case FREETEXT_CALLOUT:
                currentHandler = new FreeTextHandler(host, annotationTool, variant);
                break;
            case SQUARE:
                currentHandler = new SquareHandler(host, variant);
                break;
            case CIRCLE:
                currentHandler = new CircleAnnotationModeHandler(host, variant);
                break;
            case POLYGON:
                currentHandler = new PolygonHandler(host, variant);
                break;
            case POLYLINE:
                currentHandler = new PolylineHandler(host, variant);
                break;
            case SOUND:
                currentHandler = new SoundHandler(host, variant);
                break;
            case INSTANT_COMMENT_MARKER:
                currentHandler = new InstantCommentMarkerHandler(host, variant);
                break;
            case IMAGE:
                currentHandler = new ImageHandler(host, variant);
                break;
            case CAMERA:
                currentHandler = new CameraAnnotationModeHandler(host, variant);
                break;
            case ERASER:
                currentHandler = new EraserHandler(host, SpecialModeHelper.createHandlerPaint(host), SpecialModeHelper.createHandlerOverlay(host));
                break;
            case INSTANT_HIGHLIGHT_COMMENT:
                currentHandler = new InstantHighlightCommentToolHandler(host, variant);
                break;
            case MEASUREMENT_DISTANCE:
            case MEASUREMENT_SCALE_CALIBRATION:
                currentHandler = new LineMeasurementHandler(host, variant, annotationTool);
                break;
            case MEASUREMENT_PERIMETER:
                currentHandler = new PerimeterHandler(host, variant);
                break;
            case MEASUREMENT_AREA_POLYGON:
                currentHandler = new PolygonAreaHandler(host, variant);
                break;
            case MEASUREMENT_AREA_RECT:
                currentHandler = new AreaShapeHandler(host, variant, BoxShape.ShapeType.SQUARE);
                break;
            case MEASUREMENT_AREA_ELLIPSE:
                currentHandler = new AreaShapeHandler(host, variant, BoxShape.ShapeType.CIRCLE);
                break;
            case ANNOTATION_MULTI_SELECTION:
                currentHandler = new MultiSelectionHandler(host);
                break;
            case NONE:
                currentHandler = new NoneHandler(host);
                break;
        }

        // Attaching binds the new handler to this view's page; the invalidate that follows hands
        // it the current PDF-to-view matrix and schedules a redraw.
        currentHandler.onPageAttached(this);
        invalidateHandlers();
    }

    /**
     * Indicate if there is an active handler in this view and the enclosing layout has special mode enabled.
     *
     * @return if there is an active handler.
     */
    public boolean hasActiveHandler() {
        // Both conditions must hold: a handler alone does not count as active when the page's own
        // parent has special mode turned off.
        return currentHandler != null && getParentView().getParentView().isSpecialModeEnabled();
    }

    /**
     * Clears the reference to the overlay handler.
     */
    public void clearOverlayHandler() {
        // Only the overlay reference is dropped; the current handler is untouched and no redraw is
        // posted.
        this.overlayHandler = null;
    }

    /**
     * Each call asks the page for a fresh matrix. Before the parent page exists or is initialized
     * it does nothing, so the handlers keep their previous matrix and no frame is scheduled.
     */
    public void invalidateHandlers() {
        if (getParentView() != null && getParentView().isInitialized()) {
            // Pass the current page matrix to both handlers.
            if (currentHandler != null) {
                // The cast selects the page method overload that takes a Matrix parameter.
                currentHandler.onMatrixChanged(getParentView().getPdfToViewMatrix((Matrix) null));
            }
            if (overlayHandler != null) {
                overlayHandler.onMatrixChanged(getParentView().getPdfToViewMatrix((Matrix) null));
            }

            // The redraw is scheduled for the next animation frame rather than drawn immediately.
            postInvalidateOnAnimation();
        }
    }

    /**
     * Returns null when no mode is active.
     */
    public PageModeHandler getCurrentMode() {
        return currentHandler;
    }

    @NonNull
    public PageView getParentView() {
        // Before this view is attached, getParent() returns null, which is why invalidateHandlers
        // checks the result; any parent other than a PageView makes the cast throw
        // ClassCastException.
        return (PageView) getParent();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currentHandler != null) {
            currentHandler.onDraw(canvas);
        }

        // Drawn after the current handler, so the overlay paints on top of it.
        if (overlayHandler != null) {
            overlayHandler.onDraw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Hide the toolbar when a touch starts.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && toolbarController != null) {
            // Only ACTION_DOWN hides the system UI, so it happens once per gesture; moves and
            // lifts go straight to the handler.
            toolbarController.updateUiVisibility(false);
        }

        // With no handler this returns false, so the event is not consumed here and can go to
        // other views.
        return currentHandler != null && currentHandler.onTouchEvent(motionEvent);
    }

    /**
     * Unlike exitSpecialMode, this calls onRecycle instead of exit, and a redraw is scheduled only
     * when onRecycle returns true. The overlay handler is kept.
     */
    @Override
    public void recycle() {
        if (currentHandler != null) {
            PdfLog.d(logTag, "Exiting special mode.");
            if (currentHandler.onRecycle()) {
                invalidateHandlers();
            }
            currentHandler = null;
        }
    }

    /**
     * Sets an overlay handler that draws on this view without handling touch events.
     */
    public void setPageModeHandlerViewHolder(final PageModeHandler pageModeHandler) {
        // Replaces any earlier overlay without notifying it; the new overlay gets no matrix until
        // the next invalidateHandlers call.
        this.overlayHandler = pageModeHandler;
    }

    /**
     * Start text selection on top of the page view.
     * Reuses the current handler if it already is a text selection handler.
     *
     * @param textSelection The text selection to begin with.
     */
    public void startTextSelection(
        @NonNull final TextSelection textSelection,
        @NonNull final TextSelectionHandler textSelectionHandler) {
        // An existing text selection handler is kept and only given the new selection, so it is
        // not attached again.
        if (currentHandler instanceof TextSelectionModeHandler) {
            ((TextSelectionModeHandler) this.currentHandler).updateTextSelection(textSelection);
        } else {
            if (currentHandler != null) {
                // The exit result is not checked on this path, so no redraw is posted for the old
                // handler, unlike in exitSpecialMode.
                currentHandler.exit();
            }
            currentHandler = new TextSelectionModeHandler(textSelection, textSelectionHandler);
            currentHandler.onPageAttached(this);
        }
    }

    /**
     * Enters a selection mode handled by a {@link PageTextBlockHandler}.
     *
     * @param listener The callback passed to the selection handler.
     */
    public void enterSelectionMode(@NonNull final SelectionCallback listener) {
        if (currentHandler != null) {
            currentHandler.exit();
        }
        // The page index is read from the parent page once, when the handler is built.
        currentHandler =
            new PageTextBlockHandler(listener, this.getContext(), getParentView().getState().getPageIndex());
        currentHandler.onPageAttached(this);
    }

    /**
     * Leaving the current special mode view.
     */
    public void exitSpecialMode() {
        if (currentHandler != null) {
            PdfLog.d(logTag, "Exiting special mode.");
            // When exit returns true, invalidateHandlers runs while the old handler is still
            // current, so it receives the fresh matrix before the reference is cleared.
            if (currentHandler.exit()) {
                invalidateHandlers();
            }
            currentHandler = null;
        }
    }
}
