/*
 * Models a rectangle or ellipse annotation shape held as a sorted RectF, set directly through
 * setRect or built by dragging through movePoint. On its first call movePoint records a start
 * point, and on later calls it enforces a minimum size. Each movement recomputes a measurement
 * label through onMeasurementChanged when a measurement scale is set. drawShape turns the rect
 * into a path inset by half the border and draws the outline, then the fill, clearing under the
 * fill for transparent shapes inside an offscreen layer. It finishes with the label, shrunk until
 * it fits inside the rect.
 */
package com.pspdfkit.internal.annotations.shapes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.annotations.shapes.helpers.RoundedRectPathBuilder;
import com.pspdfkit.internal.utilities.MatrixUtils;
import com.pspdfkit.internal.utilities.RectUtils;
import com.pspdfkit.internal.utilities.measurements.MeasurementCalculations;
import com.pspdfkit.internal.utilities.measurements.MeasurementLabelValue;
import com.pspdfkit.ui.inspector.views.BorderStylePreset;

import java.util.Arrays;

public class BoxShape extends StyledShape {
    private final RectF rect = new RectF();
    @NonNull
    private final Path path = new Path();
    /**
     * Receives the path transformed by scaleMatrix when drawShape gets a scale other than 1, so
     * path itself stays in unscaled rect coordinates.
     */
    @NonNull
    private final Path scaledPath = new Path();
    @NonNull
    private final Matrix scaleMatrix = new Matrix();
    @NonNull
    private final RectF insetRect = new RectF();

    /**
     * -1 marks that no drag start point has been recorded yet; the first movePoint call fills
     * both.
     */
    private float startX = -1;
    private float startY = -1;

    /**
     * Set once the rect has a usable size; isReady reports it, and it stops the minimum-size
     * fallback in movePoint from overwriting a real drag.
     */
    private boolean dragFinished = false;

    /**
     * Reused on each transparent draw to size the offscreen layer to the current clip.
     */
    private final Rect clipBounds = new Rect();

    @NonNull
    private final ShapeType shapeType;

    public enum ShapeType {
        SQUARE,
        CIRCLE
    }

    public BoxShape(@NonNull ShapeType shapeType) {
        this(Color.TRANSPARENT, Color.TRANSPARENT, 1f, 1f, BorderStylePreset.SOLID, shapeType);
    }

    public BoxShape(int strokeColor, int fillColor, float strokeWidth, float fillOpacity, @NonNull BorderStylePreset borderStylePreset, @NonNull ShapeType shapeType) {
        super(strokeColor, fillColor, strokeWidth, fillOpacity, borderStylePreset);
        this.shapeType = shapeType;
    }

    public void setRect(RectF rect) {
        this.setRect(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Sorting orders the edges for any corner order, e.g. (50,80,10,20) becomes (10,20,50,80);
     * marking the drag finished makes the shape ready without any movePoint call.
     */
    public void setRect(float left, float top, float right, float bottom) {
        rect.set(left, top, right, bottom);
        rect.sort();
        dragFinished = true;
    }

    @Override
    public void onMeasurementChanged() {
        // Skipped without a measurement scale or with a non-positive zoom scale, which the
        // divisions below rely on; the negated test also rejects NaN, and label keeps its previous
        // value.
        if (measurementScale != null && !(scale <= 0)) {
            final MeasurementLabelValue labelValue;
            switch (shapeType) {
                case CIRCLE:
                    // scaledRect to normalize dimensions on current zoom level
                    final float s = MatrixUtils.getScaleFactor(matrix) / scale;
                    final float scaledWidth = rect.width() / s;
                    final float scaledHeight = rect.height() / s;

                    labelValue = MeasurementCalculations.calculateCircularArea(measurementScale, scaledWidth, scaledHeight);
                    break;
                case SQUARE:
                    // The four corners go clockwise from the top-left, forming a closed polygon
                    // that is measured together with the zoom scale and matrix.
                    labelValue = MeasurementCalculations.calculateFromViewPoints(measurementScale, scale, Arrays.asList(
                        new PointF(rect.left, rect.top),
                        new PointF(rect.right, rect.top),
                        new PointF(rect.right, rect.bottom),
                        new PointF(rect.left, rect.bottom)
                    ), matrix);
                    break;
                default:
                    labelValue = null;
            }

            // A null result leaves the previous label in place.
            if (labelValue != null) {
                label = labelValue.getLabel();
            }
        }
    }

    public RectF getRect() {
        return rect;
    }

    @NonNull
    public ShapeType getShapeType() {
        return shapeType;
    }

    @Override
    public void movePoint(PointF p, Matrix matrix, float currentZoomScale) {
        if (startX == -1 || startY == -1) {
            startX = p.x;
            startY = p.y;
            return;
        }

        // Make sure that the deltas are at least 32 pixels long on the screen.
        final float minThreshold = MatrixUtils.scaleValue(32f, matrix) / currentZoomScale;

        final float maxThreshold;
        final float borderWidth = MatrixUtils.scaleValue(getStrokeWidth(), matrix) / currentZoomScale;
        if (hasCloudyBorder()) {
            float cloudyBorderStroke = ShapePathBuilder.intensityToStrokeWidth(scaledEffectIntensity);
            // Cloudy borders also need room for the cloud stroke; the threshold is twice the
            // combined width but never below minThreshold, e.g. border 3 and minThreshold 10 give
            // 10 without clouds.
            maxThreshold = Math.max((borderWidth + cloudyBorderStroke) * 2.f, minThreshold);
        } else {
            maxThreshold = Math.max(borderWidth * 2f, minThreshold);
        }

        // Both axes must span the threshold; a long but thin drag falls to the fallback below or,
        // once a rect exists, leaves it unchanged.
        if (Math.abs(p.x - startX) >= maxThreshold && Math.abs(p.y - startY) >= maxThreshold) {
            rect.set(startX, startY, p.x, p.y);
            rect.sort();
            dragFinished = true;
        } else if (!dragFinished) {
            // If the first swipe is too small, set the rect to the minimum allowed
            // user-defined size.
            float deltaX = p.x - startX;
            // A zero delta counts as positive, so the square then grows right or down.
            float signX = deltaX < 0 ? -1f : 1f;

            float deltaY = p.y - startY;
            float signY = deltaY < 0 ? -1f : 1f;

            // The square grows from the start point toward the drag direction, e.g. start
            // (100,100), point (95,104) and threshold 10 give (90,100,100,110) after sorting.
            rect.set(startX, startY, startX + maxThreshold * signX, startY + maxThreshold * signY);
            rect.sort();
            dragFinished = true;
        }

        // Runs on every call after the first, even when the rect was left unchanged.
        onMeasurementChanged();
    }

    @Override
    public boolean isReady() {
        return dragFinished;
    }

    @Override
    protected void drawShape(Canvas canvas, @Nullable Paint fillPaint, @Nullable Paint outlinePaint, float scale) {
        // Nothing is drawn for an empty rect, not even the label.
        if (rect.width() <= 0 || rect.height() <= 0) {
            return;
        }

        path.reset();

        insetRect.set(rect);
        // Inset the box a bit, so that the box is inside of the bounding box.
        insetRect.inset(scaledBorderWidth / 2f, scaledBorderWidth / 2f);

        // We do not allow shapes with zero radius, they are not visible or clickable.
        if (insetRect.width() <= 0) {
            // Insetting by width minus 1 grows a collapsed rect to a width of 2 minus its old
            // width, e.g. width 0 becomes 2 and width -3 becomes 5.
            insetRect.inset(insetRect.width() - 1f, 0);
        }

        if (insetRect.height() <= 0) {
            insetRect.inset(0, insetRect.height() - 1f);
        }

        insetRect.sort();

        if (this.shapeType == ShapeType.CIRCLE) {
            if (hasCloudyBorder()) {
                ShapePathBuilder.createEllipsePath(insetRect, scaledEffectIntensity, path);
            } else {
                // Corner radii of half the width and height turn the rounded rect into a full
                // ellipse.
                RoundedRectPathBuilder.createRoundedRectPath(insetRect, insetRect.width() / 2f, insetRect.height() / 2f, path);
            }
        } else if (this.shapeType == ShapeType.SQUARE) {
            if (hasCloudyBorder()) {
                ShapePathBuilder.createRectanglePath(insetRect, scaledEffectIntensity, path);
            } else {
                // Zero radii give sharp corners.
                RoundedRectPathBuilder.createRoundedRectPath(insetRect, 0f, 0f, path);
            }
        } else {
            throw new IllegalStateException("Shape type is not implemented: " + shapeType);
        }

        // Restoring to this id also pops the layer, if one was pushed.
        int id = canvas.save();
        // Transparent shapes are drawn to a separate layer.
        if (hasTransparency()) {
            // getClipBounds returns false for an empty clip; the layer then covers the whole
            // canvas.
            if (canvas.getClipBounds(clipBounds)) {
                canvas.saveLayer(clipBounds.left, clipBounds.top, clipBounds.right, clipBounds.bottom, null);
            } else {
                canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null);
            }
        }

        // Only the drawn copy is scaled, so path stays in rect coordinates for the next call.
        if (scale != 1.f) {
            scaleMatrix.setScale(scale, scale);
            RectUtils.transformPath(path, scaledPath, scaleMatrix);
            if (outlinePaint != null) {
                canvas.drawPath(scaledPath, outlinePaint);
            }
            drawPathWithClear(canvas, scaledPath, fillPaint, outlinePaint);
        } else {
            if (outlinePaint != null) {
                canvas.drawPath(path, outlinePaint);
            }
            drawPathWithClear(canvas, path, fillPaint, outlinePaint);
        }
        canvas.restoreToCount(id);

        drawLabel(label, canvas, scale);
    }

    private void drawPathWithClear(@NonNull Canvas canvas, @NonNull Path path, @Nullable Paint fillPaint, @Nullable Paint outlinePaint) {
        // Returns early when hasBorder is false, so this method then draws neither the clear pass
        // nor the fill.
        if (!hasBorder()) {
            return;
        }

        // Within the transparent layer, a CLEAR pass first erases the outline pixels under the
        // fill area, so the translucent fill is not blended on top of the stroke.
        if (outlinePaint != null && hasTransparency()) {
            fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            canvas.drawPath(path, fillPaint);
            // The xfermode is reset because the same paint is used again right after and on later
            // draws.
            fillPaint.setXfermode(null);
        }

        canvas.drawPath(path, fillPaint);
    }

    private void drawLabel(@Nullable String labelValue, Canvas canvas, float scale) {
        // A label needs a text paint, a measurement scale and a computed value.
        if (textPaint != null && measurementScale != null && labelValue != null) {
            canvas.save();

            // Concatenating the same scale keeps the label aligned with the scaled path.
            if (scale != 1.f) {
                Matrix scaleMatrix = new Matrix();
                scaleMatrix.setScale(scale, scale);
                canvas.concat(scaleMatrix);
            }

            updateTextSize();
            fitTextSize(labelValue, textPaint);
            // The baseline sits half the text size below the rect centre, less one scaled unit, so
            // the glyphs sit roughly centred vertically.
            final float yOffset = MatrixUtils.scaleValue(1f, matrix, this.scale);
            canvas.drawText(labelValue, rect.centerX(), rect.centerY() + textPaint.getTextSize() / 2 - yOffset, textPaint);
            canvas.restore();
        }
    }

    private void fitTextSize(String measurementValue, Paint textPaint) {
        if (textPaint == null || measurementValue == null) {
            return;
        }

        // Seven scaled units of padding on each side, plus the border width on both sides, are
        // reserved from the rect.
        final float extraAccepts = 2 * MatrixUtils.scaleValue(7f, matrix, scale) + (2 * scaledBorderWidth);
        boolean doesTextFit = fitsText(measurementValue, textPaint, extraAccepts);
        float currentTextSize = textPaint.getTextSize();
        // Shrinks in 0.1 steps until the text fits or the size drops below 1, e.g. from size 12
        // this can take about 110 passes, each measuring the text again.
        while (!doesTextFit && currentTextSize >= 1) {
            currentTextSize -= 0.1f;
            textPaint.setTextSize(currentTextSize);
            doesTextFit = fitsText(measurementValue, textPaint, extraAccepts);
        }
    }

    private boolean fitsText(String measurementValue, Paint textPaint, final float extraAccepts) {
        Rect textBounds = new Rect();
        textPaint.getTextBounds(measurementValue, 0, measurementValue.length(), textBounds);
        // The comparisons are strict, so text exactly as wide as the remaining space does not fit.
        return rect.width() - extraAccepts > textBounds.width() && rect.height() - extraAccepts > textBounds.height();
    }
}
