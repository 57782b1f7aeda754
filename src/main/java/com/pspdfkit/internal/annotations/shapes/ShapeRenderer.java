package com.pspdfkit.internal.annotations.shapes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import androidx.annotation.Nullable;

/**
 * Renderer for a shape drawn on a canvas; its state and point moves are driven through this
 * interface.
 */
public interface ShapeRenderer {
    /**
     * Renderer state
     */
     enum RenderState {
        IN_PROGRESS,
        /**
         * PolygonShape shows its measurement label in this state even when the shape is not
         * finished.
         */
        DONE,
        RENDERED
    }

    /**
     * State of Shape Renderer
     *
     * @return Get current state.
     */
     RenderState getState();

    /**
     * State of Shape Renderer
     *
     * @param state new value.
     */
     void setState(RenderState state);

    /**
     * Moves a point of the shape.
     *
     * @param point The new point.
     * @param invertedMatrix The matrix used for the point.
     * @param scale The current scale.
     */
     void movePoint(PointF point, Matrix invertedMatrix, float scale);

    /**
     * @return True if is ready for rendering, false otherwise.
     */
     boolean isReady();

    /**
     * Apply a zoom.
     *
     * @param zoom  zoom value
     * @param rotationMatrix rotation matrix
     * @return True if need an update, false otherwise.
     */
     boolean applyZoom(float zoom, Matrix rotationMatrix);

    /**
     * Hides view.
     */
     void hide();

    /**
     * Draws the shape.
     *
     * @param canvas Canvas to draw.
     * @param paint paint used to create the shape
     * @param fillPaint fill paint used to create the shape
     */
     void drawShape(Canvas canvas, final Paint paint, final Paint fillPaint);

    /**
     * Draws an overlay for the current shape.
     *
     * @param canvas Canvas to draw on.
     * @param paint paint used to create the shape
     * @param fillPaint fill paint used to create the shape
     */
     void drawOverlay(Canvas canvas, @Nullable final Paint paint, @Nullable final Paint fillPaint);
}
