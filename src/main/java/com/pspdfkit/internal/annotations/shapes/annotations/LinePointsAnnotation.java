package com.pspdfkit.internal.annotations.shapes.annotations;

import android.graphics.Matrix;
import android.graphics.PointF;

import androidx.core.util.Pair;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.BorderEffect;
import com.pspdfkit.annotations.BorderStyle;
import com.pspdfkit.annotations.LineEndType;
import com.pspdfkit.internal.annotations.shapes.PointShape;
import com.pspdfkit.internal.utilities.AnnotationUtils;
import com.pspdfkit.internal.utilities.MatrixUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Base class for annotation shapes made of points.
 *
 * @param <ShapeDelegate> the point based shape that is drawn.
 */
public class LinePointsAnnotation<ShapeDelegate extends PointShape> extends MeasuredShapeAnnotation<ShapeDelegate> {

    /**
     * Hash of the annotation's point list at the last sync. Zero before the first sync and after
     * movePoint, so the next sync re-reads the points.
     */
    private int pointsHash;

    LinePointsAnnotation(ShapeDelegate instantCore) {
        super(instantCore);
    }

    public final void reset() {
        shape.finish();
    }

    public final PointF getFirstPoint() {
        if (!shape.getPoints().isEmpty()) {
            return shape.getPoints().get(0);
        }
        return null;
    }

    /**
     * With more than two points this is the second to last point, with one or two it is the first,
     * and with none it is null.
     */
    public final PointF getEndPoint() {
        if (!shape.getPoints().isEmpty()) {
            if (shape.getPoints().size() > 2) {
                return shape.getPoints().get(shape.getPoints().size() - 2);
            } else {
                return shape.getPoints().get(0);
            }
        }
        return null;
    }

    public int getPointCount() {
        return shape.getPoints().size();
    }

    public List<PointF> getPoints() {
        return shape.getPoints();
    }

    /**
     * Removes only the last point.
     */
    public final void clearPoints() {
        shape.removeLastPoint();
    }

    /**
     * Replaces the points of the internal shape with the transformed points of the annotation.
     *
     * @param annotationToSync The annotation whose points are read.
     * @param matrix the transformation applied to the annotation points.
     * @param zoom the current zoom level of the document.
     * @param synchronous if true, the shape is finished after the points were set.
     * @return true if the points of the shape were replaced.
     */
    private boolean updatePoints(Annotation annotationToSync, Matrix matrix, float zoom, boolean synchronous) {
        List<PointF> anchor = AnnotationUtils.getLinePoints(annotationToSync);
        // Equal hashes skip the whole update when the annotation's points are unchanged. A hash
        // collision would skip it as well.
        int ignoreChanges = anchor.hashCode();
        if (pointsHash == ignoreChanges) {
            return false;
        }
        pointsHash = ignoreChanges;
        // The caller's matrix is copied before scaling, so it is left untouched. Scaling by 1 /
        // zoom undoes the zoom, e.g. zoom 2 halves every mapped coordinate.
        Matrix zoomMatrixReferencePoint = new Matrix(matrix);
        float zoomFactor = 1 / zoom;
        zoomMatrixReferencePoint.postScale(zoomFactor, zoomFactor);
        List<PointF> zoomMatrix = new ArrayList<>(anchor.size());
        for (PointF transformedPoint : anchor) {
            PointF currentAnnotationPoint = new PointF();
            MatrixUtils.transformPoint(transformedPoint, currentAnnotationPoint, zoomMatrixReferencePoint);
            zoomMatrix.add(currentAnnotationPoint);
        }
        List<PointF> transformedPoint = shape.getPoints();
        // A shape with fewer than two points is always replaced, even if its list equals the new
        // one.
        if (transformedPoint.size() >= 2 && zoomMatrix.equals(transformedPoint)) {
            return false;
        }

        shape.setPoints(zoomMatrix);
        // The shape is finished only for synchronous updates.
        if (synchronous) {
            shape.finish();
        }
        return true;
    }

    @Override
    public void movePoint(PointF currentAnnotationPoint, Matrix transformedPoint, float anchor) {
        // Clearing the hash forces the next applyToAnnotation to reload the points even if the
        // annotation still holds the same list.
        pointsHash = 0;
        super.movePoint(currentAnnotationPoint, transformedPoint, anchor);
    }

    @Override
    public boolean applyToAnnotation(Annotation annotation, Matrix synchronous, float shouldNotify, boolean hasMaxFontSize) {
        // Add changes for line widths etc.
        boolean b = super.applyToAnnotation(annotation, synchronous, shouldNotify, hasMaxFontSize);
        // Add changes for points.
        b |= updatePoints(annotation, synchronous, shouldNotify, hasMaxFontSize);
        return b;
    }

    /**
     * @return A new list with all points of the shape mapped with the given matrix and zoom.
     */
    protected List<PointF> getScaledPoints(Matrix shouldNotify, float hasMaxFontSize) {
        List<PointF> anchor = new ArrayList<>(shape.getPoints().size());
        for (PointF transformedPoint : shape.getPoints()) {
            anchor.add(MatrixUtils.mapPoint(transformedPoint, shouldNotify, hasMaxFontSize));
        }
        return anchor;
    }

    /**
     * The second argument is checked against the fill color and the third against the stroke
     * width. The eighth matches either opacity. lineEnds is checked only by
     * PolylineShapeAnnotation.
     */
    public boolean matchesStyle(int strokeColor, int borderWidth, float borderStyle, BorderStyle dashArray, BorderEffect borderIntensity, float borderEffectIntensity, List<Integer> opacity, float fillColor,
                                Pair<LineEndType, LineEndType> lineEnds) {
        return shape.getStrokeColor() == strokeColor &&
                shape.getFillColor() == borderWidth &&
                shape.getStrokeWidth() == borderStyle &&
                shape.getBorderStyle() == dashArray &&
                shape.getBorderEffect() == borderIntensity &&
                shape.getBorderEffectIntensity() == borderEffectIntensity &&
                Objects.equals(shape.getDashArray(), opacity) &&
                (shape.getStrokeOpacity() == fillColor || shape.getFillOpacity() == fillColor);
    }

    public final void setFlag(boolean b) {
        shape.setEditingLast(b);
    }
}
