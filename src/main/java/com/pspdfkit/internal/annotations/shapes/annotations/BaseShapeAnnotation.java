package com.pspdfkit.internal.annotations.shapes.annotations;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.InkAnnotation;
import com.pspdfkit.internal.annotations.shapes.Shape;
import com.pspdfkit.internal.utilities.measurements.MeasurementProperties;

/**
 * Base class for annotation shapes that delegate drawing to a wrapped shape and sync its style with an annotation.
 *
 * @param <DrawingShape> the base shape to use as the drawing shape.
 */
public class BaseShapeAnnotation<DrawingShape extends Shape> implements AnnotationShapeSync {

    /**
     * The wrapped shape that is drawn and synced.
     */
    protected final DrawingShape shape;

    /**
     * The shape is held as given. Every change made through this wrapper lands on that same
     * instance.
     */
    BaseShapeAnnotation(DrawingShape shape) {
        this.shape = shape;
    }

    @Override
    public final void drawOverlay(Canvas canvas, Paint shouldNotify, Paint hasMaxFontSize) {
        shape.drawOverlay(canvas, shouldNotify, hasMaxFontSize);
    }

    @Override
    public void setState(RenderState renderState) {
        shape.setState(renderState);
    }

    @Override
    public boolean hasPath() {
        return shape.getMeasurementScale() != null;
    }

    @Override
    public RenderState getState() {
        return shape.getState();
    }

    @Override
    public String getContents() {
        return shape.getLabel();
    }

    @Override
    public void movePoint(PointF pointF, Matrix matrix, float zoom) {
        shape.movePoint(pointF, matrix, zoom);
    }

    @Override
    public void setMeasurement(MeasurementProperties measurementProperties) {
        shape.setMeasurementScale(measurementProperties);
    }

    @Override
    public boolean applyZoom(float zoom, Matrix matrix) {
        return shape.applyZoom(zoom, matrix);
    }

    @Override
    public final void drawShape(Canvas canvas, Paint shouldNotify, Paint hasMaxFontSize) {
        shape.drawShape(canvas, shouldNotify, hasMaxFontSize);
    }

    @Override
    public boolean applyFlag(boolean addHorizontalPadding) {
        return shape.applyFlag(addHorizontalPadding);
    }

    @Override
    public boolean isReady() {
        return shape.isReady();
    }

    @Override
    public void hide() {
        shape.hide();
    }

    /**
     * Always null here. Subclasses that can build an annotation override this.
     */
    @Override
    public Annotation createAnnotation(int verticalModePage, Matrix shouldNotify, float hasMaxFontSize) {
        return null;
    }

    /**
     * Copies the style of the current shape to the given annotation.
     *
     * @param annotationToSync The annotation to sync.
     * @return true if the annotation changed.
     */
    @Override
    public boolean syncToAnnotation(Annotation annotationToSync, Matrix shouldNotify, float hasMaxFontSize) {
        // The matrix and zoom are ignored. Only style is written, never geometry.
        return copyToAnnotation(annotationToSync);
    }

    @Override
    public boolean applyToAnnotation(Annotation annotation, Matrix matrix, float zoom) {
        return applyToAnnotation(annotation, matrix, zoom, true);
    }

    /**
     * Updates the colors, stroke width and opacities of the shape from the given annotation.
     *
     * @param annotation The annotation to read from.
     * @return True if the shape was modified.
     */
    @Override
    public boolean applyToAnnotation(Annotation annotation, Matrix shouldNotify, float hasMaxFontSize, boolean subjectAnnotation) {
        // Each property is compared before it is set, so the result reports only real changes to
        // the shape.
        int annotationChanged = annotation.getColor();
        boolean color = false;
        if (shape.getStrokeColor() != annotationChanged) {
            shape.setStrokeColor(annotationChanged);
            color = true;
        }
        int fillColor = annotation.getFillColor();
        if (shape.getFillColor() != fillColor) {
            shape.setFillColor(fillColor);
            color = true;
        }
        // Ink annotations supply their line width and all others their border width (see
        // getStrokeWidth).
        if (shape.getStrokeWidth() != getStrokeWidth(annotation)) {
            shape.setStrokeWidth(getStrokeWidth(annotation));
            color = true;
        }
        // setOpacities always runs. If it reports no change, earlier changes still make the result
        // true.
        if (!shape.setOpacities(annotation.getAlpha(), annotation.getFillAlpha())) {
            return color;
        }
        return true;
    }

    /**
     * Copies the colors, opacities and stroke width of the shape to the annotation where they differ.
     *
     * @param annotation the annotation to apply the shape colours, widths and strokes to.
     * @return true if the annotation was modified.
     */
    protected boolean copyToAnnotation(Annotation annotation) {
        boolean color = false;
        if (shape.getStrokeColor() != annotation.getColor()) {
            annotation.setColor(shape.getStrokeColor());
            color = true;
        }
        if (shape.getFillColor() != annotation.getFillColor()) {
            annotation.setFillColor(shape.getFillColor());
            color = true;
        }
        if (shape.getStrokeOpacity() != annotation.getAlpha()) {
            annotation.setAlpha(shape.getStrokeOpacity());
            color = true;
        }
        if (shape.getFillOpacity() != annotation.getFillAlpha()) {
            annotation.setFillAlpha(shape.getFillOpacity());
            color = true;
        }
        // The stroke width is written to the border width for every annotation type, whereas
        // applyToAnnotation reads ink widths from the line width.
        if (shape.getStrokeWidth() != annotation.getBorderWidth()) {
            annotation.setBorderWidth(shape.getStrokeWidth());
            return true;
        }
        return color;
    }

    /**
     * The cast relies on every annotation of type INK being an InkAnnotation.
     */
    private float getStrokeWidth(Annotation shouldNotify) {
        if (shouldNotify.getType() == AnnotationType.INK) {
            return ((InkAnnotation) shouldNotify).getLineWidth();
        }
        return shouldNotify.getBorderWidth();
    }
}
