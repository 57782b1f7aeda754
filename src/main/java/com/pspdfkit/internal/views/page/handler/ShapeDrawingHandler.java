/*
 * Builds a multi-point shape annotation one point at a time as the user taps the page, drawing a
 * preview from the last placed point to the pointer. A touch-down turns on drawing mode and takes
 * the annotation's first point as the anchor. Each pointer move checks whether the pointer is
 * within the snap threshold of that anchor; while it is, the anchor replaces the pointer and a
 * cross marks it. A complete annotation with enough vertices is closed at the anchor and
 * committed. From attach to detach or destroy, the handler listens for creation settings and
 * commits the in-progress annotation once its style no longer matches.
 */
package com.pspdfkit.internal.views.page.handler;

import android.graphics.Canvas;
import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.annotations.shapes.ShapeRenderer;
import com.pspdfkit.internal.annotations.shapes.annotations.LinePointsAnnotation;
import com.pspdfkit.internal.specialMode.handler.SpecialModeController;
import com.pspdfkit.internal.views.page.SpecialModeView;
import com.pspdfkit.internal.views.page.handler.utils.SnapToSelfRenderer;
import com.pspdfkit.internal.views.utils.PointUtils;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;
import com.pspdfkit.ui.special_mode.manager.AnnotationManager;

/**
 * Base class for multi-point shape drawing handlers.
 */
public abstract class ShapeDrawingHandler<T extends LinePointsAnnotation> extends BaseShapeHandler<T> implements AnnotationManager.OnAnnotationCreationModeSettingsChangeListener {

    // In page coords.
    private PointF anchorPoint;
    /**
     * True while the last pointer position, in page coordinates, lies within the snap threshold of
     * the anchor; cleared on each touch-down.
     */
    private boolean isSnapped = false;
    /**
     * Created in onAttachedToPage; onPointerMove and onDraw use it without a null check, so they
     * rely on the handler being attached first.
     */
    @Nullable private SnapToSelfRenderer snapHelper;

    protected ShapeDrawingHandler(@NonNull SpecialModeController modeHandler, @NonNull AnnotationToolVariant variant) {
        super(modeHandler, variant);
    }

    protected abstract T createAnnotation();

    private void removeSettingsListener() {
        modeHandler.getAnnotationManager().removeOnAnnotationCreationModeSettingsChangeListener(this);
    }

    /**
     * More than three points are needed, so a shape with exactly three is still too few; with no
     * annotation the answer is false.
     */
    private boolean hasEnoughVertices() {
        if (annotation == null) {
            return false;
        }
        return annotation.getPointCount() > 3;
    }

    private void updateAnnotationShape() {
        // Returns early unless the annotation is complete and has enough vertices, so callers can
        // run it after every point.
        if (annotation == null || !annotation.isComplete() || !hasEnoughVertices()) {
            return;
        }
        // Finish the annotation.
        annotation.setFlag(false);
        annotation.clearPoints();
        // After clearing, the anchor is handed to movePoint with the current view matrix and zoom,
        // so the last point is placed at the first point.
        annotation.movePoint(anchorPoint, viewMatrix, zoom);
        commitAnnotation();
    }

    private void refreshState() {
        // Updates the annotation, repaints, then refreshes the preview and shape from the updated
        // state.
        updateAnnotation();
        invalidatePage();
        refreshPreview();
        updateShape();
    }

    @Override
    protected final T getOrCreateAnnotation() {
        if (annotation == null) {
            annotation = createAnnotation();
        }
        // Even a reused annotation is put back into the in-progress render state on every call.
        annotation.setState(ShapeRenderer.RenderState.IN_PROGRESS);
        return annotation;
    }

    protected void commitAnnotation() {
        if (annotation == null) {
            return;
        }
        // Reset and repaint come before the reference is dropped; the next getOrCreateAnnotation
        // then builds a fresh annotation.
        annotation.reset();
        invalidatePage();
        annotation = null;
    }

    protected boolean settingsChanged() {
        // A change is reported when there is no annotation, or when color, fill, thickness, any
        // border preset field, alpha or line ends differ from the controller's values.
        return annotation == null
                || !annotation.matchesStyle(
                modeHandler.getColor(), modeHandler.getFillColor(), modeHandler.getThickness(),
                modeHandler.getBorderStylePreset().getBorderStyle(), modeHandler.getBorderStylePreset().getBorderEffect(),
                modeHandler.getBorderStylePreset().getBorderEffectIntensity(), modeHandler.getBorderStylePreset().getDashArray(),
                modeHandler.getAlpha(), modeHandler.getLineEnds());
    }

    @Override
    public final void onAttachedToPage(@NonNull SpecialModeView pageView) {
        super.onAttachedToPage(pageView);
        // This registration is undone in both onDetach and onDestroy.
        modeHandler.getAnnotationManager().addOnAnnotationCreationModeSettingsChangeListener(this);
        snapHelper = new SnapToSelfRenderer(modeHandler.getConfiguration());
    }

    @Override
    public final boolean onDetach() {
        removeSettingsListener();
        return super.onDetach();
    }

    @Override
    protected void onPointerMove(float x, float y) {
        // View coordinates are divided by zoom to compare with the page-space anchor; x = 300 at
        // zoom 1.5 gives 200.
        PointF pageCoords = new PointF(x / zoom, y / zoom);
        isSnapped = snapHelper.isSnapToSelfEnabled() &&
                PointUtils.arePointsWithinDistance(pageCoords,
                        anchorPoint,
                        snapHelper.getSnapThreshold());
        // The snap state is set before delegating, so any getSnappedPoint call made during the
        // superclass move sees it.
        super.onPointerMove(x, y);
    }

    @Override
    public final boolean onDestroy() {
        removeSettingsListener();
        return super.onDestroy();
    }

    @Override
    public final void onAnnotationCreationModeSettingsChange(@NonNull AnnotationCreationController controller) {
        // Commit the annotation if any creation related settings changed during it's creation.
        if (annotation != null && settingsChanged()) {
            commitAnnotation();
        }
    }

    @Override
    protected final void onFinish() {
        if (annotation == null) {
            return;
        }
        annotation.clearPoints();
        refreshState();
    }

    @Override
    protected final void onReset() {
        if (annotation == null) {
            return;
        }
        // Stop drawing mode.
        annotation.setFlag(false);
        refreshState();
        // The shape is closed and committed only if the last move ended snapped on the anchor,
        // after drawing mode is off and the state is refreshed.
        if (isSnapped) {
            updateAnnotationShape();
        }
    }

    @Override
    boolean addPoint(float x, float y) {
        // Safety check.
        if (annotation == null) {
            return false;
        }
        // The raw coordinates go to movePoint together with the view matrix and zoom.
        PointF newPoint = new PointF(x, y);
        // Add the point to the shape.
        updateShape();
        invalidatePage();
        annotation.movePoint(newPoint, viewMatrix, zoom);
        // Finish the shape if it has been closed.
        updateAnnotationShape();
        return true;
    }

    @Override
    protected final void onTouchDown(float x, float y) {
        super.onTouchDown(x, y);
        // Safety check.
        if (annotation == null) {
            return;
        }
        annotation.setFlag(true);
        // The anchor stays fixed for this gesture, and clearing isSnapped keeps a snap from an
        // earlier gesture from closing the shape.
        anchorPoint = annotation.getFirstPoint();
        isSnapped = false;
    }

    @Override
    void updatePreview(PointF firstPoint, PointF secondPoint) {
        if (annotation == null) {
            return;
        }
        PointF endPoint = annotation.getEndPoint();
        // Without an end point the preview is only the line between the two given points.
        if (endPoint == null) {
            previewHelper.updatePreviewLine(firstPoint, secondPoint);
            return;
        }
        // Note: The endpoint is in page coordinates - scale it.
        PointF pointScaled = new PointF();
        pointScaled.set(endPoint.x * zoom, endPoint.y * zoom);
        // An end point of (100, 50) at zoom 2 becomes (200, 100) before the preview line and point
        // markers are drawn to the pointer.
        previewHelper.updatePreviewLine(pointScaled, secondPoint);
        previewHelper.updatePreviewPoints(pointScaled, secondPoint, annotation.getPoints(), zoom);
    }

    @NonNull
    @Override
    protected PointF getSnappedPoint(@NonNull final PointF point) {
        // While snapped, the anchor scaled by zoom replaces the pointer: anchor (40, 60) at zoom 2
        // returns (80, 120).
        if (anchorPoint != null && isSnapped) {
            return new PointF(anchorPoint.x * zoom, anchorPoint.y * zoom);
        }
        return super.getSnappedPoint(point);
    }

    @Override
    public void onDraw(@NonNull final Canvas canvas) {
        super.onDraw(canvas);
        // The cross appears only when snapped and the shape has more than three points, and it
        // uses the page view's zoom scale rather than the zoom field.
        if (annotation != null && isSnapped && hasEnoughVertices()) {
            snapHelper.drawCross(canvas, anchorPoint, pageView.getZoomScale());
        }
    }
}
