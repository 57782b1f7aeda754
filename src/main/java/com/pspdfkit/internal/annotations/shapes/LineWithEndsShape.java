package com.pspdfkit.internal.annotations.shapes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.pspdfkit.annotations.LineEndType;
import com.pspdfkit.annotations.measurements.MeasurementMode;
import com.pspdfkit.internal.utilities.MatrixUtils;
import com.pspdfkit.internal.utilities.RectUtils;
import com.pspdfkit.ui.inspector.views.BorderStylePreset;

import java.util.ArrayList;
import java.util.List;

/**
 * Line or polyline whose first and last points can carry end shapes; under closed ends the line is
 * shortened so it stops at the shape.
 */
public class LineWithEndsShape extends PointShape {

    protected final Path linePath = new Path();
    /**
     * Scratch path, reused for the transformed end shapes and for the scaled line.
     */
    private final Path lineEndPath = new Path();

    /** The angle of the line at the start point. In Radians. */
    protected float startAngle = 0f;

    /** The angle of the line at the end point. In Radians. */
    protected float endAngle = 0f;

    /** Line end types at the start and the end of the line. */
    private Pair<LineEndType, LineEndType> lineEnds;

    /** The scale factor applied to the border width when computing the end offset. */
    private final float lineEndScale = 1.75f;

    /** The constant spacing between the line end and the next point. */
    private float lineEndSpacing = 12;

    public LineWithEndsShape(final int annotationType, final int borderColor,
                             final float borderWidth, final float borderAlpha, final BorderStylePreset borderStylePreset,
                             final Pair<LineEndType, LineEndType> lineEnds) {
        super(annotationType, borderColor, borderWidth, borderAlpha, borderStylePreset);
        this.lineEnds = lineEnds;
    }

    public LineWithEndsShape() {
        this(0, 0, 1f, 1f, BorderStylePreset.SOLID, Pair.create(LineEndType.NONE, LineEndType.NONE));
    }

    public Pair<LineEndType, LineEndType> getLineEnds() {
        return lineEnds;
    }

    public void setLineEnds(Pair<LineEndType, LineEndType> lineEnds) {
        this.lineEnds = lineEnds;
    }

    @Override
    protected void onTransformChanged() {
        super.onTransformChanged();

        // Keeps the spacing at 12 mapped through the page matrix, divided by scale because drawing
        // multiplies by scale again.
        lineEndSpacing = MatrixUtils.mapLength(12, matrix) / scale;
    }

    /**
     * Computes the end point of a line based on the current border width, end type and the direction of the line.
     *
     * @param lineEnd The line end type
     * @param anchor  The anchor point is the end of the polyline that belongs to the line end.
     * @param toPoint The next neighbour point in the polyline which connects to the anchor point.
     *
     * @return The calculated end point.
     */
    private EndPoint computeEndPoint(final LineEndType lineEnd, final PointF anchor, final PointF toPoint) {
        // Starts as the anchor with angle 0, which NONE ends return unchanged.
        final EndPoint result = new EndPoint();
        result.pointX = anchor.x;
        result.pointY = anchor.y;
        float toPointX = toPoint.x;
        float toPointY = toPoint.y;

        if (lineEnd == LineEndType.NONE) {
            // If line end is none, we do not need any other calculations. We do not apply rotation to
            // the none line end nor do we offset the anchor point.
            return result;
        }

        final float endOffset = computeEndOffset(anchor, toPoint);

        float centerX = result.pointX;
        float centerY = result.pointY;

        if (centerX == toPointX) {
            // If the two points are in same vertical or horizontal axis we alter one of the
            // coordinates by an insignificant amount to avoid NaN angle results.
            toPointX += 0.01f;
        }

        if (centerY == toPointY) {
            toPointY += 0.01f;
        }

        // Example: anchor (0, 0) and neighbour (3, 4) give distance 5 and direction (0.6, 0.8).
        final float distance = (float) Math.sqrt(Math.pow(toPointX - centerX, 2) + Math.pow(toPointY - result.pointY, 2));
        // To be sure that distance will not be 0
        final float safeNorm = distance <= 0.001f ? 0.001f : distance;

        final float dirX = (toPointX - result.pointX) / safeNorm;
        final float dirY = (toPointY - result.pointY) / safeNorm;

        // Angle pointing away from the neighbour, so the end path's +x side faces outward; anchor
        // (0, 0) and neighbour (10, 0) give about PI.
        result.angle = (float) (Math.PI - Math.atan2(centerY - toPointY, toPointX - centerX));
        centerX = result.pointX;
        centerY = result.pointY;

        // Open ends keep the line reaching the anchor, since their strokes do not cover it.
        if (LineEndUtils.isOpenEnd(lineEnd)) {
            result.pointX = centerX;
            result.pointY = centerY;
        } else {
            centerX = anchor.x;
            centerY = anchor.y;

            // Closed ends move the line's end toward the neighbour by the end offset, e.g. offset
            // 19 along (0.6, 0.8) gives (11.4, 15.2), so the line does not show through the shape.
            result.pointX = centerX + dirX * endOffset;
            result.pointY = centerY + dirY * endOffset;
        }

        return result;
    }

    private float computeEndOffset(PointF anchor, PointF toPoint) {
        // Same formula as the default LineEndUtils overload, but with the zoom-dependent spacing.
        return LineEndUtils.computeEndOffset(anchor, toPoint, scaledBorderWidth, lineEndScale, lineEndSpacing);
    }

    private void drawLineEnd(final Canvas canvas, final Paint borderPaint, final Paint fillPaint,
                             final float scale, final LineEndType lineEnd, final PointF anchor,
                             final float endOffset, final float angle) {

        if (points.size() < 2) {
            // If we don't have enough points to represent a line
            // we leave quickly.
            return;
        }

        // scaledBorderWidth is passed as endSize and the end offset as the extent along x, so the
        // end shape grows with the offset.
        final Path endPath = LineEndUtils.createEndPath(lineEnd, scaledBorderWidth, endOffset);

        final Matrix m = new Matrix();
        // Scale, then rotate about the origin where the end sits, then move to the scaled anchor;
        // another order would swing the end away from the anchor.
        m.setScale(scale, scale);
        // The angle is in radians; Matrix takes degrees.
        m.postRotate((float) Math.toDegrees(angle));
        m.postTranslate(anchor.x * scale, anchor.y * scale);

        RectUtils.transformPath(endPath, lineEndPath, m);

        // Disable the path effect so that the end path is fully visible.
        PathEffect oldEffect = borderPaint.getPathEffect();
        Paint.Cap oldStrokeCap = borderPaint.getStrokeCap();
        // Dashes would break up the small end shape; the paint is shared with the line, so both
        // settings are restored below.
        borderPaint.setPathEffect(null);
        borderPaint.setStrokeCap(Paint.Cap.SQUARE);

        // Draw the line end fill color if one is set.
        if (fillPaint != null && LineEndUtils.isClosedEnd(lineEnd) && fillPaint.getColor() != Color.TRANSPARENT) {
            // Fill goes first so the outline stays on top.
            canvas.drawPath(lineEndPath, fillPaint);
        }

        canvas.drawPath(lineEndPath, borderPaint);

        // Restore cap and path effect.
        borderPaint.setPathEffect(oldEffect);
        borderPaint.setStrokeCap(oldStrokeCap);
    }

    @Override
    protected void drawShape(Canvas canvas, @Nullable final Paint borderPaint, @Nullable final Paint backgroundPaint, final float scale) {
        PointF startPoint;
        PointF secondPoint;
        PointF lastPoint;
        PointF penultimatePoint;
        EndPoint startEndPoint;
        EndPoint endEndPoint;

        if (points.size() < 2) {
            return;
        } else {
            startPoint = points.get(0);
            secondPoint = points.get(1);
            // With two points, secondPoint and lastPoint are the same object and penultimatePoint
            // is startPoint; the reference comparisons below rely on this.
            penultimatePoint = points.get(points.size() - 2);
            lastPoint = points.get(points.size() - 1);
        }

        // The stored angles are read later by the label drawing.
        startEndPoint = computeEndPoint(lineEnds.first, startPoint, secondPoint);
        startAngle = startEndPoint.angle;

        endEndPoint = computeEndPoint(lineEnds.second, lastPoint, penultimatePoint);
        endAngle = endEndPoint.angle;

        if (!hasCloudyBorder()) {
            linePath.reset();
            linePath.moveTo(startEndPoint.pointX, startEndPoint.pointY);
            // Same object means exactly two points: draw straight between the two adjusted end
            // points.
            if (secondPoint == lastPoint) {
              linePath.lineTo(endEndPoint.pointX, endEndPoint.pointY);
            } else {
                // Interior points keep their positions; only the first and last are moved by the
                // end offsets.
                linePath.lineTo(secondPoint.x, secondPoint.y);
            }
            if (points.size() > 3) {
                // If we have more than 3 points we iterate over them,
                // ignoring the first two and the last element, since they are
                // added separately.
                for (int i = 2; i < points.size() - 1; i++) {
                    linePath.lineTo(points.get(i).x, points.get(i).y);
                }
            }
            if (secondPoint != lastPoint) {
                linePath.lineTo(endEndPoint.pointX, endEndPoint.pointY);
            }
        } else {
            // A separate list so the adjusted end points do not overwrite the shape's own points.
            List<PointF> points = new ArrayList<>(this.points.size());
            points.add(new PointF(startEndPoint.pointX, startEndPoint.pointY));
            if (secondPoint == lastPoint) {
                points.add(new PointF(endEndPoint.pointX, endEndPoint.pointY));
            } else {
                points.add(new PointF(secondPoint.x, secondPoint.y));
            }
            if (this.points.size() > 3) {
                // If we have more than 3 points we iterate over them,
                // ignoring the first two and the last element, since they are
                // added separately.
                for (int i = 2; i < this.points.size() - 1; i++) {
                    points.add(this.points.get(i));
                }
            }
            if (secondPoint != lastPoint) {
                points.add(new PointF(endEndPoint.pointX, endEndPoint.pointY));
            }

            ShapePathBuilder.createPolygonPath(points, scaledEffectIntensity, linePath, false);
        }

        // linePath stays unscaled; the scaled copy goes into the scratch path.
        if (scale != 1f) {
            final Matrix m = new Matrix();
            m.setScale(scale, scale);
            RectUtils.transformPath(linePath, lineEndPath, m);
            canvas.drawPath(lineEndPath, borderPaint);
        } else {
            canvas.drawPath(linePath, borderPaint);
        }

        // Drawn before the ends so the ends paint over the label.
        drawMeasurementLabel(canvas, scale);

        // Draw the start and end point line ends.
        if (lineEnds.first != LineEndType.NONE) {
            // Ends are drawn at the original anchor, not the shifted point, so the end shape
            // covers the gap the line leaves.
            final float endOffset = computeEndOffset(startPoint, secondPoint);
            drawLineEnd(canvas, borderPaint, backgroundPaint, scale, lineEnds.first, startPoint, endOffset, startEndPoint.angle);
        }

        if (lineEnds.second != LineEndType.NONE) {
            // The point order differs from computeEndPoint, but PointF.equals is symmetric, so the
            // offset is the same.
            final float endOffset = computeEndOffset(penultimatePoint, lastPoint);
            drawLineEnd(canvas, borderPaint, backgroundPaint, scale, lineEnds.second, lastPoint, endOffset, endEndPoint.angle);
        }
    }

    private void drawMeasurementLabel(Canvas canvas, float scale) {
        if (measurementScale == null || textPaint == null || label == null) {
            return;
        }

        // Distance labels follow the line; other modes place the label at the last point.
        if (measurementScale.getMode() == MeasurementMode.DISTANCE) {
            drawRotatedLabel(label, canvas, scale);
        } else {
            drawEndLabel(label, canvas, scale);
        }
    }

    private void drawRotatedLabel(final String label, Canvas canvas, float scale) {
        // Only the first segment is used, so on a polyline the label follows that segment.
        final PointF startPoint = points.get(0);
        final PointF secondPoint = points.get(1);

        // Flip angles pointing to the left so that the label is never upside down.
        double angle = startAngle;
        // Example: a line drawn rightwards from its start has startAngle about PI, which becomes
        // about 0, so the text reads left to right.
        if (angle < 3f / 2 * Math.PI && angle > Math.PI / 2) {
            angle = angle > Math.PI ? angle - Math.PI : angle + Math.PI;
        }

        // The angle to which the label will be rotated.
        final double angleDeg = Math.toDegrees(angle);

        final double labelOffset = computeLabelOffset(0);

        // Offset the label perpendicular to the line, from the line's midpoint.
        double labelXOffset = labelOffset * Math.cos(angle - Math.PI / 2);
        double labelYOffset = labelOffset * Math.sin(angle - Math.PI / 2);
        double labelX = (startPoint.x + secondPoint.x) / 2f + labelXOffset;
        double labelY = (startPoint.y + secondPoint.y) / 2f + labelYOffset;

        // Get the polar coordinates of the new point.
        double r = Math.sqrt(labelX * labelX + labelY * labelY);
        double t = Math.atan2(labelY, labelX);

        // Express the point in the rotated canvas coordinates.
        double angleDxy = t - angle;
        labelX = r * Math.cos(angleDxy);
        labelY = r * Math.sin(angleDxy);

        canvas.save();

        canvas.rotate((float) angleDeg);
        drawScaledText(canvas, scale, label, (float) labelX, (float) labelY);

        canvas.restore();
    }

    private void drawEndLabel(final String label, Canvas canvas, float scale) {
        final PointF endPoint = points.get(points.size() - 1);

        final float distance;
        if (endAngle > Math.PI && endAngle < 2 * Math.PI) {
            // If the end angle is between PI and 2 PI, the label is put above the last point.
            distance = -computeLabelOffset(0);
        } else {
            // In all other cases, put the label below the last point.
            distance = computeLabelOffset(-6) + textPaint.getTextSize();
        }

        final float labelX = endPoint.x;
        final float labelY = endPoint.y + distance;

        canvas.save();
        drawScaledText(canvas, scale, label, labelX, labelY);
        canvas.restore();
    }

    /**
     * Computes the label offset from the stroke width.
     * @param additionalOffset Additional offset.
     * @return Offset for the label.
     */
    private float computeLabelOffset(final float additionalOffset) {
        // Example: with no extra offset and stroke width 2, the length 16 is mapped through the
        // page matrix and scale; drawEndLabel passes -6 for the label below the point.
        final float offset = 14 + additionalOffset;
        return MatrixUtils.mapScaledLength(offset + getStrokeWidth(), matrix, scale);
    }

    /**
     * Result of computeEndPoint: where the line starts or ends, and the end's rotation in radians.
     */
    private static class EndPoint {
        public float pointX = 0f;
        public float pointY = 0f;
        public float angle = 0f;
    }

}
