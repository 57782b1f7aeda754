/*
 * Base for annotation tool handlers on a page: it turns touch events into confirmed taps, hands
 * them to a subclass's onTapAt, and reports lifecycle steps to the SpecialModeController it was
 * built with. The constructor wires a gesture detector with a tap listener, and onTouchEvent feeds
 * every event into it. onPageAttached must run before taps arrive, because it fills pageView,
 * document and pageIndex, which the tap listener and subclasses read. Exit and finish run onReset
 * before notifying the controller, while cancel resets and deactivates without notifying it.
 */
package com.pspdfkit.internal.views.page.handler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.pspdfkit.R;
import com.pspdfkit.annotations.StampAnnotation;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.internal.specialMode.handler.SpecialModeController;
import com.pspdfkit.internal.utilities.ResourceUtils;
import com.pspdfkit.internal.utilities.ViewUtils;
import com.pspdfkit.internal.vendor.google.ProgressDialog;
import com.pspdfkit.internal.views.page.PageView;
import com.pspdfkit.internal.views.page.SpecialModeView;
import com.pspdfkit.internal.views.utils.gestures.GestureDetectorListener;
import com.pspdfkit.internal.views.utils.gestures.GestureDetectorWrapper;
import com.pspdfkit.internal.views.utils.gestures.GestureType;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;

/**
 * Implements all boilerplate for handlers.
 */
public abstract class AbstractPageModeHandler implements AnnotationToolHandler {

    /**
     * Fixed at construction and returned unchanged by getVariant.
     */
    @NonNull private final AnnotationToolVariant variant;

    /**
     * Shared controller that supplies the context, the list of handlers used to switch the active
     * one, and the fragment that receives stamps.
     */
    @NonNull protected final SpecialModeController modeHandler;

    @NonNull protected PdfDocument document;

    @NonNull protected Context context;

    /**
     * Assigned in onPageAttached together with document and pageIndex; the tap listener and
     * subclasses assume that call has already happened.
     */
    @NonNull protected PageView pageView;
    protected int pageIndex;
    /**
     * Used to handle tap gesture for handlers.
     */
    @NonNull private final GestureDetectorWrapper gestureDetector;

    /**
     * Non-null only while a dialog opened by showLoadingDialog has not been dismissed.
     */
    private ProgressDialog loadingDialog;

    protected AbstractPageModeHandler(@NonNull final SpecialModeController modeHandler,
            @NonNull final AnnotationToolVariant variant) {
        context = modeHandler.getContext();
        this.modeHandler = modeHandler;
        this.variant = variant;
        gestureDetector = new GestureDetectorWrapper(context);
        gestureDetector.addListener(GestureType.Tap, new TapGestureListener());
    }

    @Override
    public boolean cancelCreation() {
        // Subclass state is reset before the handler is marked inactive; the result is always
        // false.
        onReset();
        setActive(false);
        return false;
    }

    @NonNull
    @Override
    public AnnotationToolVariant getVariant() {
        return variant;
    }

    @Override
    public boolean exitMode() {
        // Exiting reuses the cancel path, so the handler is reset and deactivated before the
        // controller hears that it left.
        cancelCreation();
        modeHandler.onHandlerExited(this);
        return false;
    }

    /**
     * Called when tap is detected.
     */
    protected abstract void onTapAt(final float x, final float y);

    @Override
    public void onPageAttached(@NonNull final SpecialModeView specialModeView) {
        pageView = specialModeView.getParentView();
        document = pageView.getState().getDocument();
        pageIndex = pageView.getState().getPageIndex();

        // The controller is notified last, once the page-derived fields are ready.
        modeHandler.onHandlerAttached(this);
    }

    /**
     * Called with whether this handler is the one that was tapped, or with false when creation is cancelled.
     */
    protected void setActive(final boolean active) {

    }

    @Override
    public boolean onTouchEvent(@NonNull final MotionEvent motionEvent) {
        return gestureDetector.onTouchEvent(motionEvent);
    }

    protected void addStampAnnotation(@NonNull StampAnnotation stampAnnotation) {
        modeHandler.getFragment().addAnnotationToPage(stampAnnotation, true, null);
    }

    @Override
    public void onMatrixChanged(@NonNull final Matrix matrix) {
        // Do nothing by default.
    }

    @Override
    public void onDraw(@NonNull final Canvas canvas) {
        // Do nothing by default.
    }

    /**
     * Called when creation is cancelled and when the mode is finished.
     */
    protected void onReset() {
    }

    protected void showLoadingDialog() {
        // A second call while a dialog is open does nothing, so repeated calls never stack
        // dialogs.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setProgressStyle(0);
            loadingDialog.setMessage(ResourceUtils.getString(context, R.string.pspdf__loading));
            loadingDialog.show();
        }
    }

    protected void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Clearing the field lets the next showLoadingDialog create a fresh dialog.
            loadingDialog = null;
        }
    }

    @Override
    public boolean finishMode() {
        // Unlike cancelCreation, finishing does not call setActive(false).
        onReset();
        modeHandler.onHandlerFinished(this);
        return false;
    }

    /**
     * Used to implement shared logic for handling when a specific/generic tap is detected.
     */
    protected class TapGestureListener extends GestureDetectorListener {
        /**
         * Position of the last down event; a tap without a preceding down event is ignored.
         */
        private Point downPoint;

        @Override
        public void onDown(@NonNull final MotionEvent motionEvent) {
            // Raw screen coordinates are stored so they can be compared with the raw position of
            // the confirmation.
            downPoint = new Point((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
        }

        @Override
        public void onUp(@NonNull final MotionEvent motionEvent) {
            // The down point is kept: the single-tap confirmation arrives after the lift and is
            // checked against it.
        }

        @Override
        public boolean onTapDown(@NonNull final MotionEvent motionEvent) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(@NonNull final MotionEvent motionEvent) {
            // The tap counts only if a down was recorded and the confirmation lies within touch
            // slop of it.
            final boolean tappedOnSamePosition =
                    downPoint != null && !ViewUtils.isDistanceGreaterThanTouchSlop(context, downPoint.x, downPoint.y, (int) motionEvent.getRawX(),
                            (int) motionEvent.getRawY());
            // A tap that moved too far, or one the page editor claims, is left alone and reported
            // as not handled.
            if (!tappedOnSamePosition || pageView.getPageEditor().handleTap(motionEvent)) {
                return false;
            }

            // Each AbstractPageModeHandler in the controller gets setActive: true for this one and
            // false for the rest. With three handlers, one is activated and two are deactivated.
            for (final AnnotationToolHandler handler : modeHandler.getHandlers()) {
                if (handler instanceof AbstractPageModeHandler) {
                    ((AbstractPageModeHandler) handler).setActive(handler == AbstractPageModeHandler.this);
                }
            }
            // The subclass receives view-relative x and y, unlike the raw values used for the slop
            // check.
            onTapAt(motionEvent.getX(), motionEvent.getY());
            // Clearing the down point means a later confirmation without a new down event is
            // ignored.
            downPoint = null;
            return true;
        }
    }

}
