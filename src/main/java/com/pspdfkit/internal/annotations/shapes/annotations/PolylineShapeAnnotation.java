/*
 * Adds polyline creation, point write-back and line-end syncing to point-based shapes. Points go
 * from the shape to an annotation through getScaledPoints(matrix, zoom), and fewer than two mapped
 * points means nothing is created or written. Line ends are read from the annotation only when
 * they are non-null and differ. They are written back with any missing end replaced by NONE.
 */
package com.pspdfkit.internal.annotations.shapes.annotations;

import android.graphics.Matrix;
import android.graphics.PointF;

import androidx.core.util.Pair;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.BorderEffect;
import com.pspdfkit.annotations.BorderStyle;
import com.pspdfkit.annotations.LineEndType;
import com.pspdfkit.annotations.PolylineAnnotation;
import com.pspdfkit.internal.annotations.shapes.LineWithEndsShape;
import com.pspdfkit.internal.utilities.AnnotationUtils;

import java.util.List;
import java.util.Objects;

/**
 * Base for annotation shapes that are synced with a {@link PolylineAnnotation} and carry line ends.
 *
 * @param <ShapeDelegate> The shape that is drawn.
 */
abstract class PolylineShapeAnnotation<ShapeDelegate extends LineWithEndsShape> extends LinePointsAnnotation<ShapeDelegate> {

    protected PolylineShapeAnnotation(ShapeDelegate instantCore) {
        super(instantCore);
    }

    @Override
    public Annotation createAnnotation(int verticalModePage, Matrix zoom, float shouldNotify) {
        // A polyline needs at least two points; with fewer, no annotation is returned.
        List<PointF> synchronous = getScaledPoints(zoom, shouldNotify);
        if (synchronous.size() < 2) {
            return null;
        }
        PolylineAnnotation hasMaxFontSize = new PolylineAnnotation(verticalModePage, synchronous);
        // The new annotation receives style, border, measurement and line-end values through the
        // copyToAnnotation chain.
        copyToAnnotation(hasMaxFontSize);
        return hasMaxFontSize;
    }

    @Override
    public boolean syncToAnnotation(Annotation annotationToSync, Matrix shouldNotify, float hasMaxFontSize) {
        if (!(annotationToSync instanceof PolylineAnnotation)) {
            throw new IllegalArgumentException("You need to pass a PolylineAnnotation to this shape.");
        }
        List<PointF> verticalModePage = getScaledPoints(shouldNotify, hasMaxFontSize);
        // With fewer than two points the method returns false before copying any style, so the
        // annotation is left untouched.
        if (verticalModePage.size() < 2) {
            return false;
        }
        boolean zoom = false;
        PolylineAnnotation synchronous = (PolylineAnnotation) annotationToSync;
        if (!synchronous.getPoints().equals(verticalModePage)) {
            synchronous.setPoints(verticalModePage);
            zoom = true;
        }
        // The non-short-circuit | makes the style copy run even when the points were already
        // replaced.
        return zoom | copyToAnnotation(annotationToSync);
    }

    /**
     * Updates the shape from the given annotation, including its line ends.
     *
     * @param annotation The annotation to read from.
     * @return True if the shape was modified.
     */
    @Override
    public boolean applyToAnnotation(Annotation annotation, Matrix shouldNotify, float hasMaxFontSize, boolean subjectAnnotation) {
        boolean b = super.applyToAnnotation(annotation, shouldNotify, hasMaxFontSize, subjectAnnotation);
        Pair<LineEndType, LineEndType> lineEnds = AnnotationUtils.getLineEnds(annotation);
        // Null line ends from the annotation are ignored. The early return comes after the
        // inherited sync, so those changes are already applied.
        if (!Objects.equals(lineEnds, shape.getLineEnds()) && lineEnds != null) {
            shape.setLineEnds(lineEnds);
            return true;
        }
        return b;
    }

    @Override
    public boolean matchesStyle(int strokeColor, int borderWidth, float borderStyle, BorderStyle dashArray, BorderEffect borderIntensity, float borderEffectIntensity, List<Integer> opacity, float fillColor,
                                Pair<LineEndType, LineEndType> lineEnds) {
        // Extends the inherited style match with equality of the line ends.
        return super.matchesStyle(strokeColor, borderWidth, borderStyle, dashArray, borderIntensity, borderEffectIntensity, opacity, fillColor, lineEnds) &&
                Objects.equals(shape.getLineEnds(), lineEnds);
    }

    @Override
    protected boolean copyToAnnotation(Annotation annotation) {
        boolean lineEnds = super.copyToAnnotation(annotation);
        Pair<LineEndType, LineEndType> annotationPair = AnnotationUtils.getLineEnds(annotation);
        Pair<LineEndType, LineEndType> shapePair = shape.getLineEnds();
        // When the pairs differ, each null end is written as NONE; for example, shape ends (X,
        // null) are written as (X, NONE), and the setter's result is ORed with the earlier
        // changes.
        return !Objects.equals(annotationPair, shapePair) ?
                AnnotationUtils.setLineEnds(annotation, shapePair.first != null ? shapePair.first : LineEndType.NONE, shapePair.second != null ? shapePair.second : LineEndType.NONE) | lineEnds :
                lineEnds;
    }

}
