/*
 * Draws a polygon from the inherited point list onto a canvas, with an optional fill, a border and
 * a measurement label. drawShape rebuilds the path from the points, then, if the shape has
 * transparency, opens an offscreen layer. It draws the label, then the fill, then the border, and
 * restores the canvas to the save count it recorded. The path, the scaled copy and the matrix are
 * reused fields, so each draw overwrites what the previous draw built. Any scale other than 1 is
 * applied by copying the path through scaleMatrix rather than by changing the points.
 */
package com.pspdfkit.internal.annotations.shapes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import androidx.annotation.Nullable;

import com.pspdfkit.internal.utilities.MatrixUtils;
import com.pspdfkit.internal.utilities.RectUtils;
import com.pspdfkit.ui.inspector.views.BorderStylePreset;

public class PolygonShape extends PointShape {

    /**
     * Holds the path in point coordinates; scaledPath receives a scaled copy of it during each
     * draw that uses a scale other than 1.
     */
    private final Path shapePath = new Path();
    private final Path scaledPath = new Path();

    private final Matrix scaleMatrix = new Matrix();

    /**
     * Reused on every draw to receive the canvas clip bounds for the transparency layer.
     */
    private final Rect clipRect = new Rect();

    public PolygonShape(final int annotationType,
                        final int borderColor,
                        final float borderWidth,
                        final float borderAlpha,
                        final BorderStylePreset borderStylePreset) {
        super(annotationType, borderColor, borderWidth, borderAlpha, borderStylePreset);
    }

    public PolygonShape() {
        this(0, 0, 1f, 1f, BorderStylePreset.SOLID);
    }

    @Override
    protected void drawShape(Canvas canvas, @Nullable final Paint borderPaint, @Nullable final Paint backgroundPaint, final float scale) {
        // With fewer than two points the method returns before saving, so the canvas is left
        // untouched.
        if (points.size() < 2) {
            return;
        }

        // Create path
        updatePath();

        // The count is taken before saveLayer, so restoreToCount at the end also removes the
        // offscreen layer.
        int saved = canvas.save();
        // If the shape has transparency, we draw into a separate layer so that
        // PorterDuff.Mode.CLEAR only affects this shape.
        if (hasTransparency()) {
            // getClipBounds returns false when the clip is empty; the layer then spans the whole
            // canvas instead.
            if (canvas.getClipBounds(clipRect)) {
                canvas.saveLayer(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom, null);
            } else {
                canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null);
            }
        }

        drawLabel(canvas, scale);

        drawPathFill(canvas, backgroundPaint, scale);

        // Draws the border path, clearing the area under it first when the shape has transparency.
        drawShape2(canvas, borderPaint, backgroundPaint, scale);

        // Restores the canvas, including a layer created for transparency.
        canvas.restoreToCount(saved);
    }

    private void updatePath() {
        // Cloudy borders use the builder's path with WINDING fill, while plain outlines use
        // EVEN_ODD, so areas enclosed twice by a self-crossing polygon are left unfilled.
        if (hasCloudyBorder()) {
            ShapePathBuilder.createPolygonPath(points, scaledEffectIntensity, shapePath, isFinished());
            shapePath.setFillType(Path.FillType.WINDING);
        } else {
            // Create path
            shapePath.reset();
            shapePath.moveTo(points.get(0).x, points.get(0).y);
            for (int i = 0; i < points.size(); i++) {
                shapePath.lineTo(points.get(i).x, points.get(i).y);
            }
            // Only a finished shape is closed; while it is still being drawn it stays an open
            // polyline.
            if (isFinished()) {
                shapePath.close();
            }

            shapePath.setFillType(Path.FillType.EVEN_ODD);
        }
    }

    private float getLabelOffset() {
        // Adds the stroke width to a base offset of 14 and maps the sum through the view matrix
        // and scale.
        return MatrixUtils.mapScaledLength(14 + getStrokeWidth(), matrix, scale);
    }

    private void drawPathFill(Canvas canvas, @Nullable Paint backgroundPaint, final float scale) {
        // Two points form only a segment with no area.
        if (backgroundPaint == null || points.size() <= 2) {
            // Without a fill paint or with fewer than three points there is nothing to fill.
            return;
        }

        if (scale != 1.f) {
            scaleMatrix.setScale(scale, scale);
            RectUtils.transformPath(shapePath, scaledPath, scaleMatrix);
            canvas.drawPath(scaledPath, backgroundPaint);
        } else {
            canvas.drawPath(shapePath, backgroundPaint);
        }
    }

    private void drawLabel(Canvas canvas, float scale) {
        if (label == null || measurementScale == null || textPaint == null) {
            return;
        }

        // Until the shape has three points and is finished or DONE, an empty string is passed, so
        // no visible text appears.
        if (points.size() > 2 && (isFinished() || getState() == ShapeRenderer.RenderState.DONE)) {
            drawLabelAtTop(label, canvas, scale);
        } else {
            drawLabelAtTop("", canvas, scale);
        }
    }

    private void drawLabelAtTop(final String label, Canvas canvas, float scale) {
        PointF topMostPoint = points.get(0);
        for (PointF point : points) {
            // The top-most point has the smallest y, and ties go to the smaller x; for example,
            // from (5,2), (1,2) and (3,4) the point (1,2) is chosen.
            if (point.y < topMostPoint.y || (point.y == topMostPoint.y && point.x < topMostPoint.x)) {
                topMostPoint = point;
            }
        }
        final float offset = getLabelOffset();
        float x = topMostPoint.x;
        // Subtracting the offset moves the label above the point, because y grows downward on an
        // Android canvas.
        float y = topMostPoint.y - offset;
        canvas.save();
        drawScaledText(canvas, scale, label, x, y);
        canvas.restore();
    }

    private void drawShape2(final Canvas canvas, @Nullable final Paint borderPaint, @Nullable final Paint backgroundPaint, float scale) {
        if (shouldBeDrawn()) {
            if (scale != 1f) {
                scaleMatrix.setScale(scale, scale);
                RectUtils.transformPath(shapePath, scaledPath, scaleMatrix);
                drawPathWithClear(canvas, scaledPath, borderPaint, backgroundPaint);
            } else {
                drawPathWithClear(canvas, shapePath, borderPaint, backgroundPaint);
            }
        }
    }

    private void drawPathWithClear(Canvas canvas, Path path, Paint borderPaint, Paint backgroundPaint) {
        // The CLEAR pass erases the layer's pixels under the border, including fill, so a
        // translucent border does not blend with the fill beneath it; the xfermode is then reset
        // because the paint is shared with other draws.
        if (backgroundPaint != null && points.size() > 2 && hasTransparency()) {
            // Clear the area under the path before drawing it again.
            borderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPath(path, borderPaint);
            borderPaint.setXfermode(null);
        }
        canvas.drawPath(path, borderPaint);
    }
}
