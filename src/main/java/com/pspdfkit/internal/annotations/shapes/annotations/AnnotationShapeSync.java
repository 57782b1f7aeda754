package com.pspdfkit.internal.annotations.shapes.annotations;

import android.graphics.Matrix;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.internal.annotations.shapes.ShapeRenderer;
import com.pspdfkit.internal.utilities.measurements.MeasurementProperties;

/**
 * A shape renderer that is kept in sync with an annotation.
 */
public interface AnnotationShapeSync extends ShapeRenderer {

    /**
     * Defaults to false. BaseShapeAnnotation returns true only while its shape has a measurement
     * scale.
     */
    default boolean hasPath() {
        return false;
    }

    /**
     * Defaults to false, meaning nothing changed. BaseShapeAnnotation passes the flag on to its
     * shape.
     */
    default boolean applyFlag(boolean addHorizontalPadding) {
        return false;
    }

    /**
     * Same as the four-argument variant, called with {@code true} as the last argument.
     */
    default boolean applyToAnnotation(Annotation annotation, Matrix matrix, float shouldNotify) {
        return applyToAnnotation(annotation, matrix, shouldNotify, true);
    }

    /**
     * Updates this shape from the given annotation.
     *
     * @param annotation The annotation to read from.
     * @param matrix Matrix used to transform between the annotation and the shape.
     * @return True if the shape was modified.
     */
    boolean applyToAnnotation(Annotation annotation, Matrix matrix, float shouldNotify, boolean synchronous);

    default void setMeasurement(MeasurementProperties measurementProperties) {}

    /**
     * Writes the state of this shape to the given annotation.
     *
     * @return True if the annotation was modified.
     */
    boolean syncToAnnotation(Annotation annotation, Matrix matrix, float zoom);

    /**
     * Returns null by default, so callers must handle a shape without a label.
     */
    default String getContents() {
        return null;
    }

    /**
     * Implementations may return null when no annotation can be built from the shape.
     */
    Annotation createAnnotation(int pageIndex, Matrix matrix, float zoom);

}
