/*
 * Turns a tap on the page into a sound annotation and then starts audio recording for it.
 * onPageAttached must run first: it stores the parent page, its document and page index, which
 * onTouchEvent and addSoundAnnotation rely on. ACTION_DOWN records the raw screen position; an
 * ACTION_UP within touch slop of it converts the view point to PDF coordinates, grows it into a
 * small rectangle and adds the annotation. The handler draws nothing and never blocks scrolling.
 */
package com.pspdfkit.internal.views.page.handler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.SoundAnnotation;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.internal.specialMode.handler.SpecialModeController;
import com.pspdfkit.internal.utilities.MatrixUtils;
import com.pspdfkit.internal.utilities.ViewUtils;
import com.pspdfkit.internal.views.page.PageView;
import com.pspdfkit.internal.views.page.SpecialModeView;
import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;

/**
 * A handler for the sound annotations to allow correctly consuming touch events.
 */
public class SoundHandler implements AnnotationToolHandler {

    /** The document that is currently rendered. */
    @Nullable
    PdfDocument document;

    /** Parent view. */
    @Nullable
    private PageView pageView;

    /** Index of the current page. */
    private int pageIndex;

    /** Place of last touch down event. */
    private Point lastTapPoint;

    /** Context used for the touch slop check. */
    @NonNull
    private final Context context;

    /** Host controller. Used for adding annotations. */
    @NonNull
    private final SpecialModeController host;

    /**
     * Returned by getVariant, which SpecialModeView compares to decide whether re-entering the
     * tool needs a new handler.
     */
    private final AnnotationToolVariant variant;

    public SoundHandler(
        @NonNull final SpecialModeController host, @NonNull final AnnotationToolVariant variant) {
        this.host = host;
        this.context = host.getContext();
        this.variant = variant;
    }

    @Override
    public AnnotationToolVariant getVariant() {
        return variant;
    }

    /**
     * Reports the exit to the host and returns false, so SpecialModeView schedules no redraw.
     */
    @Override
    public boolean exit() {
        host.onHandlerExited(this);
        return false;
    }

    @NonNull
    @Override
    public AnnotationTool getTool() {
        return AnnotationTool.SOUND;
    }

    @NonNull
    @Override
    public AnnotationHandlerType getHandlerType() {
        return AnnotationHandlerType.SOUND_ANNOTATIONS;
    }

    /**
     * Reports recycling to the host and returns false, so no redraw is scheduled.
     */
    @Override
    public boolean onRecycle() {
        host.onHandlerRecycled(this);
        return false;
    }

    @Override
    public void onPageAttached(@NonNull final SpecialModeView specialModeView) {
        this.pageView = specialModeView.getParentView();
        this.document = this.pageView.getState().getDocument();

        // Read once at attach time; every annotation this handler creates uses this page index.
        this.pageIndex = this.pageView.getState().getPageIndex();
        host.onHandlerAttached(this);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // nothing to draw for now
    }

    @Override
    public void onMatrixChanged(Matrix matrix) {
        // nothing to change for now
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The slop test compares raw screen coordinates on both sides, matching lastTapPoint,
        // while the rectangle below starts from view-relative coordinates. An UP that moved too
        // far, or came without a recorded DOWN, falls through and returns false.
        if (event.getActionMasked() == MotionEvent.ACTION_UP
            && this.lastTapPoint != null
            && !ViewUtils.isDistanceGreaterThanTouchSlop(
            this.context,
            this.lastTapPoint.x,
            this.lastTapPoint.y,
            (int) event.getRawX(),
            (int) event.getRawY())) {
            // Treat touches having not more than the touch slop as tap events.

            RectF boundingBox = new RectF(event.getX(), event.getY(), event.getX(), event.getY());
            // Converts the zero-size rectangle in place into PDF coordinates using the page's
            // current matrix.
            MatrixUtils.convertViewRectToPdfRect(boundingBox, pageView.getPdfToViewMatrix((Matrix) null));

            // Grow the tapped point into a 20 x 15 rectangle.
            boundingBox.inset(-10.0f, -7.5f);

            // Example: a tap mapping to PDF point (100, 200) becomes left 90, top 192.5, right
            // 110, bottom 207.5.
            addSoundAnnotation(boundingBox);

            // Clearing the point means a second UP without a new DOWN creates nothing.
            lastTapPoint = null;
            return true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Returning true for DOWN claims the gesture, so the matching UP is delivered to this
            // view.
            lastTapPoint = new Point((int) event.getRawX(), (int) event.getRawY());
            return true;
        }
        return false;
    }

    @Override
    public boolean isBlockingScroll() {
        return false;
    }

    private void addSoundAnnotation(@NonNull RectF startPointRect) {
        final SoundAnnotation soundAnnotation = new SoundAnnotation(this.pageIndex, startPointRect);

        // The host is told about the annotation before it is added to the page.
        host.onAnnotationCreated(soundAnnotation);

        // Audio recording starts only in the callback passed to addAnnotationToPage, not right
        // away.
        host.getFragment()
            .addAnnotationToPage(
                soundAnnotation,
                true,
                () -> host.getAudioModeManager().enterAudioRecordingMode(soundAnnotation));
    }
}
