package com.pspdfkit.internal.annotations.shapes;

import android.graphics.Matrix;
import android.graphics.PointF;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.utilities.measurements.MeasurementCalculations;
import com.pspdfkit.internal.utilities.measurements.MeasurementLabelValue;
import com.pspdfkit.ui.inspector.views.BorderStylePreset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shape defined by an ordered list of points. It is drawn and counts as ready only with at least
 * two points.
 */
public abstract class PointShape extends StyledShape {

    @NonNull
    protected final List<PointF> points = new ArrayList<>();

    private boolean editingLast = false;

    private boolean finished = false;

    /**
     * Used by isReady, in the same units as the points.
     */
    private float tolerance = 1.f;

    PointShape(int strokeColor, int fillColor, float strokeWidth, float strokeOpacity, @NonNull BorderStylePreset borderPreset) {
        super(strokeColor, fillColor, strokeWidth, strokeOpacity, borderPreset);
    }

    public boolean isFinished() {
        return finished;
    }

    public void removeLastPoint() {
        if (!points.isEmpty()) {
            points.remove(points.size() - 1);
        }
    }

    @Override
    public void movePoint(@NonNull PointF point, @NonNull Matrix viewTransform, float pdfScale) {
        // With editing-last on and two or more points, the last point is overwritten in place so
        // earlier points stay anchored. With fewer points the point is appended, so the first drag
        // creates the second point.
        if (editingLast && points.size() >= 2) {
            points.get(points.size() - 1).set(point);
        } else {
            // The passed PointF object itself is stored, not a copy, so later changes the caller
            // makes to it move the shape.
            points.add(point);
        }
        // Re-measures after every point change so the label follows the geometry.
        onMeasurementChanged();
    }

    public void setPoints(@NonNull List<PointF> points) {
        this.points.clear();
        this.points.addAll(points);
        onMeasurementChanged();
    }

    @Override
    protected boolean isVisible() {
        return points.size() >= 2 && super.isVisible();
    }

    @Override
    public void onMeasurementChanged() {
        // Measures only once a scale is set and a positive zoom has been applied (scale starts at
        // -1). A null result keeps the previous label.
        if (measurementScale != null && scale > 0) {
            final MeasurementLabelValue measurementValue = MeasurementCalculations.calculateFromViewPoints(measurementScale, scale, points, matrix);
            if (measurementValue != null) {
                label = measurementValue.getLabel();
            }
        }
    }

    /**
     * Declares that this point-based shape is finished.
     */
    public void finish() {
        editingLast = false;
        finished = true;
        setState(RenderState.DONE);
        setTextVisible(true);
    }

    /**
     * @return original points set. Changes in this list will be propagated to rendered shape.
     */
    @NonNull
    public List<PointF> getPoints() {
        return points;
    }

    /**
     * Changes behavior of {@code movePoint}. When set to {@code true} and the shape already has at least two points,
     * {@code movePoint} moves the last point to the new position instead of appending a new point.
     *
     * @param editingLast {@code true} to move the last point instead of appending new ones
     */
    public void setEditingLast(boolean editingLast) {
        this.editingLast = editingLast;
    }

    public void setPoints(@NonNull PointF... points) {
        setPoints(Arrays.asList(points));
    }

    @Override
    public boolean isReady() {
        if (points.size() < 2) {
            return false;
        }

        // The first two points closer than tolerance on both axes count as a tap, not a shape. For
        // example, (10,10) and (10.5,10.4) with tolerance 1 are not ready.
        if (Math.abs(points.get(0).x - points.get(1).x) < tolerance && Math.abs(
            points.get(0).y - points.get(1).y) < tolerance) {
            return false;
        }

        return true;
    }
}
