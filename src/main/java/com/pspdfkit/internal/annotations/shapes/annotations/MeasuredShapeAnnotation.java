/*
 * Adds border and measurement syncing to the base style sync. applyToAnnotation reads colours,
 * width and opacity through the base class, then border style, effect, intensity and dash array,
 * and finally the measurement data and label. copyToAnnotation writes the same fields in the other
 * direction, and touches font, precision, scale and contents only when the shape carries
 * measurement properties. The lastSecondaryUnit field holds the document's secondary unit from the
 * last measurement rebuild, so a change in that unit alone also triggers a rebuild.
 */
package com.pspdfkit.internal.annotations.shapes.annotations;

import android.graphics.Matrix;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.BorderStyle;
import com.pspdfkit.annotations.measurements.MeasurementPrecision;
import com.pspdfkit.annotations.measurements.Scale;
import com.pspdfkit.annotations.measurements.SecondaryMeasurementUnit;
import com.pspdfkit.internal.annotations.shapes.StyledShape;
import com.pspdfkit.internal.model.InternalDocument;
import com.pspdfkit.internal.utilities.AnnotationUtils;
import com.pspdfkit.internal.utilities.ListUtils;
import com.pspdfkit.internal.utilities.measurements.MeasurementProperties;

import java.util.Objects;

/**
 * An annotation shape that also syncs border properties and measurement properties with the annotation.
 *
 * @param <DrawingShape> the shape to synchronize with the annotation.
 */
class MeasuredShapeAnnotation<DrawingShape extends StyledShape> extends BaseShapeAnnotation<DrawingShape> {

    /**
     * Null until the first rebuild; it is compared with Objects.equals, so null against null does
     * not count as a change.
     */
    private SecondaryMeasurementUnit lastSecondaryUnit = null;

    MeasuredShapeAnnotation(DrawingShape instantCore) {
        super(instantCore);
    }

    /**
     * Synchronizes the measurement properties and label from the annotation to the shape.
     *
     * @param annotation The annotation to read from.
     * @return true if the shape was modified.
     */
    private boolean syncMeasurement(Annotation annotation) {
        // Shapes without measurement properties skip both the measurement and the label sync.
        MeasurementProperties shapeScale = shape.getMeasurementScale();
        if (shapeScale == null) {
            return false;
        }
        MeasurementPrecision shapePrecision = annotation.getInternal().getMeasurementPrecision();
        Scale shapeScale1 = annotation.getInternal().getMeasurementScale();
        SecondaryMeasurementUnit lastSecondaryUnit = null;
        // When the annotation has no internal document, the secondary unit is treated as null.
        InternalDocument shouldNotifyStateChange = annotation.getInternal().getInternalDocument();
        if (shouldNotifyStateChange != null) {
            lastSecondaryUnit = shouldNotifyStateChange.getSecondaryMeasurementUnit();
        }
        boolean hasMaxFontSize = false;
        // Rebuilds when precision, scale or secondary unit differ, but only if the annotation has
        // both a scale and a precision; the mode is kept from the shape. Example: a different
        // scale with a null precision changes nothing, and the remembered unit is not updated
        // either.
        if ((!shapeScale.getPrecision().equals(shapePrecision) ||
                !shapeScale.getScale().equals(shapeScale1) || !Objects.equals(lastSecondaryUnit, this.lastSecondaryUnit)) && shapeScale1 != null && shapePrecision != null) {
            this.lastSecondaryUnit = lastSecondaryUnit;
            shape.setMeasurementScale(new MeasurementProperties(shapeScale1, shapePrecision, shapeScale.getMode(), lastSecondaryUnit));
            hasMaxFontSize = true;
        }
        // Null contents never clear the label; only a non-null, different value replaces it.
        String content = annotation.getContents();
        if (content != null && !Objects.equals(shape.getLabel(), content)) {
            shape.setLabel(content);
            return true;
        }
        return hasMaxFontSize;
    }

    @Override
    public boolean applyToAnnotation(Annotation annotation, Matrix borderStyle, float borderWidth, boolean hasMaxFontSize) {
        boolean borderDashArray = super.applyToAnnotation(annotation, borderStyle, borderWidth, hasMaxFontSize);
        if (shape.getBorderStyle() != annotation.getBorderStyle()) {
            shape.setBorderStyle(annotation.getBorderStyle());
            borderDashArray = true;
        }
        if (shape.getBorderEffect() != annotation.getBorderEffect()) {
            shape.setBorderEffect(annotation.getBorderEffect());
            borderDashArray = true;
        }
        if (shape.getBorderEffectIntensity() != annotation.getBorderEffectIntensity()) {
            shape.setBorderEffectIntensity(annotation.getBorderEffectIntensity());
            borderDashArray = true;
        }
        if (!Objects.equals(shape.getDashArray(), annotation.getBorderDashArray())) {
            shape.setDashArray(annotation.getBorderDashArray());
            borderDashArray = true;
        }
        // The non-short-circuit | makes syncMeasurement run even when border fields already
        // changed.
        return syncMeasurement(annotation) | borderDashArray;
    }

    /**
     * Copies the shape to the given annotation.
     *
     * @param annotation the annotation to copy the shape state to.
     * @return true if any changes were made.
     */
    @Override
    protected boolean copyToAnnotation(Annotation annotation) {
        boolean fillAlpha = super.copyToAnnotation(annotation);
        if (shape.getBorderStyle() != annotation.getBorderStyle()) {
            annotation.setBorderStyle(shape.getBorderStyle());
            fillAlpha = true;
        }
        if (shape.getBorderEffect() != annotation.getBorderEffect()) {
            annotation.setBorderEffect(shape.getBorderEffect());
            fillAlpha = true;
        }
        if (shape.getBorderEffectIntensity() != annotation.getBorderEffectIntensity()) {
            annotation.setBorderEffectIntensity(shape.getBorderEffectIntensity());
            fillAlpha = true;
        }
        if (!Objects.equals(shape.getDashArray(), annotation.getBorderDashArray())) {
            // The shape's dash list is converted to a float array for the annotation setter.
            annotation.setBorderDashArray(ListUtils.toFloatArray(shape.getDashArray()));
            fillAlpha = true;
        }
        MeasurementProperties hasMaxFontSize = shape.getMeasurementScale();
        // Without measurement properties the shape has no label or scale to write, so only style
        // and border fields are copied.
        if (hasMaxFontSize == null) {
            return fillAlpha;
        }
        // Measurement annotations that have no font name get the default one.
        if (annotation.getFontName() == null) {
            AnnotationUtils.setDefaultFontName(annotation);
            fillAlpha = true;
        }
        if (!hasMaxFontSize.getPrecision().equals(annotation.getInternal().getMeasurementPrecision())) {
            annotation.getInternal().setMeasurementPrecision(hasMaxFontSize.getPrecision());
            fillAlpha = true;
        }
        if (!hasMaxFontSize.getScale().equals(annotation.getInternal().getMeasurementScale())) {
            annotation.getInternal().setMeasurementScale(hasMaxFontSize.getScale());
            fillAlpha = true;
        }
        // Contents follow the label even when the label is null, since null and non-null contents
        // compare as different.
        if (!Objects.equals(annotation.getContents(), shape.getLabel())) {
            annotation.setContents(shape.getLabel());
            return true;
        }
        return fillAlpha;
    }
}
