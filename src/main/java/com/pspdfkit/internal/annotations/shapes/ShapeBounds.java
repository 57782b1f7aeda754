package com.pspdfkit.internal.annotations.shapes;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.BorderEffect;
import com.pspdfkit.annotations.LineEndType;

/**
 * Static helpers for the area a shape and its line ends cover.
 */
public class ShapeBounds {

    /**
     * Returns the absolute bounds of the end, which is the actual area that the end covers.
     * The bounds are computed from the transformed path.
     *
     * @param startPoint The start point of the end.
     * @param endPoint The next point from the start point.
     * @param lineEndType The type of the line end.
     * @param borderWidth The current width of the end's border.
     *
     * @return The absolute bounds of the end area.
     */
    public static RectF computeEndBounds(PointF startPoint, PointF endPoint, LineEndType lineEndType, float borderWidth) {
        double angle = Math.atan2(startPoint.y - endPoint.y, endPoint.x - startPoint.x);

        Matrix m = new Matrix();
        m.setRotate((float) Math.toDegrees(Math.PI - angle));
        m.postTranslate(startPoint.x, startPoint.y);

        RectF bounds = new RectF();
        // Uses the default spacing 1.75 and 12, with the same argument roles as drawing:
        // borderWidth as endSize and the offset as the extent.
        final Path endPath = LineEndUtils.createEndPath(lineEndType, borderWidth, LineEndUtils.computeEndOffset(startPoint, endPoint, borderWidth));
        // NONE gives an empty path, and the result is then an empty rect at the origin.
        if (!endPath.isEmpty()) {
            endPath.transform(m);
            endPath.computeBounds(bounds, true);
            // The negative inset grows each side by half the diagonal of a border-wide square,
            // e.g. about 2.83 for width 4, so the stroke's corners fit.
            final float offset = (float) -(Math.sqrt(2) * borderWidth / 2f);
            bounds.inset(offset, offset);
        }

        return bounds;
    }

    /**
     * Defines the padding that extends each shape's path
     * in the area they occupy in the document view.
     *
     * @param type Annotation type.
     * @param borderWidth Width of the border.
     * @param borderEffectIntensity Intensity of a cloudy border, or 0.
     * @return Padding for the shape bounds.
     */
    public static float computeAnnotationPadding(final AnnotationType type, final float borderWidth, final float borderEffectIntensity) {
        // Any positive cloudy intensity overrides the per-type padding.
        if (borderEffectIntensity > 0) {
            return (borderWidth + ShapePathBuilder.intensityToStrokeWidth(borderEffectIntensity)) * 2f;
        }

        switch (type) {
            case LINE:
                // Example: width 4 gives about 5.66.
                return (float) (Math.sqrt(2) * borderWidth);
            case POLYLINE:
            case POLYGON:
                // For any positive width the second term, five times the width, is larger, e.g. 20
                // against 5.66 for width 4.
                return Math.max((float) Math.sqrt(2) * borderWidth, borderWidth * 10 / 2);
            default:
                return borderWidth;
        }
    }

    /**
     * Defines the padding that extends each shape's path
     * in the area they occupy in the document view.
     *
     * @param annotation The annotation whose padding is computed.
     * @return The padding for the annotation.
     */
    public static float computeAnnotationPadding(final Annotation annotation) {
        // Intensity counts only for a cloudy border effect; any other effect passes 0.
        return computeAnnotationPadding(annotation.getType(), annotation.getBorderWidth(), annotation.getBorderEffect() == BorderEffect.CLOUDY ? annotation.getBorderEffectIntensity() : 0);
    }

}
