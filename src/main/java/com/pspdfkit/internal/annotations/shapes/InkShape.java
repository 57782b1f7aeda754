/*
 * Draws freehand ink as stroked spline paths, keeping the raw point lines next to one combined
 * Path built from them. Points arrive one at a time through movePoint, which grows the current
 * line and appends its spline, or all at once through setLines, which replaces the lines and
 * rebuilds the path. Single-point lines have no spline and are drawn as dots. Both entry points
 * set a dirty flag that stays set until markClean is called.
 */
package com.pspdfkit.internal.annotations.shapes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.utilities.MatrixUtils;
import com.pspdfkit.internal.utilities.RectUtils;
import com.pspdfkit.utils.PdfUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders ink annotation lines as smooth spline paths.
 */
public final class InkShape extends Shape {

    @NonNull
    private final List<List<PointF>> lines = new ArrayList<>();
    @NonNull
    private final Path path;
    @NonNull
    private final Path scratchPath = new Path();
    @NonNull
    private final Matrix scaleMatrix = new Matrix();
    /**
     * Receives the points from movePoint. The constructor adds this same list to lines, so its
     * points are filled and drawn along with the rest.
     */
    @NonNull
    private List<PointF> currentPoints = new ArrayList<>(500);

    private boolean dirty;

    public InkShape() {
        // Sets stroke and fill color to 0, width to 1 and opacity to 1. The zero fill color makes
        // drawShape skip the bounding-box fill.
        this(0, 0, 1, 1);
    }

    /**
     * Sets lines for the current ink shape. This replaces any previous existing lines.
     *
     * @param lines       list of ink lines. Lines with only one point inside are drawn as single points.
     * @param viewMatrix  view matrix
     * @param currentZoom current zoom value
     */
    public void setLines(@NonNull List<List<PointF>> lines, @NonNull Matrix viewMatrix, float currentZoom) {
        this.lines.clear();
        dirty = true;
        path.reset();
        this.lines.addAll(lines);
        for (List<PointF> line : lines) {
            // appendSpline throws for fewer than two knots. One-point lines stay in lines and are
            // drawn as dots by drawShape.
            if (line.size() < 2) {
                continue;
            }
            SplinePathBuilder.appendSpline(path, line);
        }
    }

    public void markClean() {
        dirty = false;
    }

    @NonNull
    public List<List<PointF>> getLines() {
        return lines;
    }

    public boolean isDirty() {
        return dirty;
    }

    public InkShape(int strokeColor, int fillColor, float strokeWidth, float strokeOpacity) {
        super(strokeColor, fillColor, strokeWidth, strokeOpacity);
        path = new Path();
        lines.add(currentPoints);
    }

    @Override
    public void movePoint(@NonNull PointF point, @NonNull Matrix viewTransform, float pdfScale) {
        dirty = true;
        // A single point cannot form a spline, so the first point only moves the pen. While the
        // line holds one point, it is drawn as a dot.
        if (currentPoints.isEmpty()) {
            path.moveTo(point.x, point.y);
            currentPoints.add(point);
        } else {
            PointF lastPoint = currentPoints.get(currentPoints.size() - 1);
            currentPoints.add(point);
            SplinePathBuilder.appendSpline(path, currentPoints);
        }
    }

    @Override
    public boolean isReady() {
        return !currentPoints.isEmpty();
    }

    @Override
    protected void applyStrokeStyle(@NonNull Paint strokePaint, @Nullable Paint fillPaint, float relativeScale) {
        super.applyStrokeStyle(strokePaint, fillPaint, relativeScale);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setPathEffect(null);
    }

    @Override
    protected void drawShape(@NonNull Canvas canvas, @NonNull Paint strokePaint, @Nullable Paint fillPaint, float relativeScale) {

        // The fill covers the bounding box of every line, computed with the stroke width, rather
        // than the stroke outline. A fill color of 0 skips it.
        if (fillPaint != null && getFillColor() != 0) {
            // Compute the bounding box of all lines and scale it if needed.
            final RectF boundingBox = PdfUtils.boundingBoxFromLines(lines, strokePaint.getStrokeWidth());
            if (relativeScale != 1) {
                scaleMatrix.setScale(relativeScale, relativeScale);
                MatrixUtils.mapRect(boundingBox, scaleMatrix);
            }
            canvas.drawRect(boundingBox, fillPaint);
        }

        for (List<PointF> line : lines) {
            if (line.size() == 1) {
                final PointF point = line.get(0);
                // Points are kept unscaled, so their coordinates are multiplied by relativeScale
                // here. The round cap set in applyStrokeStyle makes each dot a circle.
                canvas.drawPoint(point.x * relativeScale, point.y * relativeScale, strokePaint);
            }
        }

        if (!path.isEmpty()) {
            if (relativeScale == 1) {
                canvas.drawPath(path, strokePaint);
            } else {
                // The stored path stays unscaled. A scaled copy is written into the reused
                // scratchPath for this draw only.
                scaleMatrix.setScale(relativeScale, relativeScale);
                RectUtils.transformPath(path, scratchPath, scaleMatrix);
                canvas.drawPath(scratchPath, strokePaint);
            }
        }
    }
}
