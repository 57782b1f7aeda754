package com.pspdfkit.internal.utilities.measurements

import android.graphics.Matrix
import android.graphics.PointF
import com.pspdfkit.annotations.AnnotationType
import com.pspdfkit.annotations.measurements.MeasurementMode
import com.pspdfkit.annotations.measurements.Scale
import com.pspdfkit.internal.core.toNativeScale
import com.pspdfkit.internal.jni.NativeMeasurementCalculator
import com.pspdfkit.internal.utilities.MatrixUtils
import com.pspdfkit.internal.utilities.toArrayList
import kotlin.math.abs

internal object MeasurementCalculations {

    /**
     * Formats a unit suffix preceded by a thin space, adding a square sign for area measurements.
     *
     * @param measurementMode measurement mode.
     * @param unit measurement unit.
     * @return a formatted string with a unit symbol.
     */
    fun formatUnitLabel(
        measurementMode: MeasurementMode,
        unit: Scale.UnitTo,
    ) = "\u2009${buildUnitSuffix(measurementMode, unit)}"

    /**
     * Checks whether the provided annotation type describes an area (square or circle).
     *
     * @param annotationType annotation type to check.
     * @return true if this annotation is a square or a circle, false otherwise.
     */
    fun isAreaAnnotation(annotationType: AnnotationType) = annotationType == AnnotationType.SQUARE || annotationType == AnnotationType.CIRCLE

    /**
     * Calculates a measurement (length or area) given the particular measurement properties and a list of all points on an annotation.
     *
     * @param measurementProperties properties describing scale, precision and unit of this measurement.
     * @param pdfPoints points describing an area or distance, in PDF coordinates.
     * @return [MeasurementLabelValue] describing the measurement or `null` if no points are given.
     */
    fun calculateMeasurement(
        measurementProperties: MeasurementProperties,
        pdfPoints: kotlin.collections.List<PointF>,
    ): MeasurementLabelValue? {
        // An empty list returns null before the native calculator is reached, so it only ever sees
        // at least one point.
        if (pdfPoints.isEmpty()) return null

        val measurementScale = measurementProperties.scale
        // The native calculator takes an ArrayList, so the points are copied in their original
        // order.
        val pointList = pdfPoints.toArrayList()
        val nativeScale = measurementScale.toNativeScale()

        val measurementValue = when (measurementProperties.mode) {
            // Distance and perimeter share the distance calculation; only area mode uses the area
            // calculation.
            MeasurementMode.DISTANCE, MeasurementMode.PERIMETER -> NativeMeasurementCalculator.getMeasurementDistance(pointList, nativeScale)
            MeasurementMode.AREA -> NativeMeasurementCalculator.getMeasurementArea(pointList, nativeScale)
        }

        // The native calculation may return NaN; treat it as zero.
        val ensuredMeasurementValue = if (measurementValue.isNaN()) 0.0 else measurementValue
        // The label and the returned value come from this same float, so the displayed text always
        // matches the numeric value.
        val floatMeasurementValue = ensuredMeasurementValue.toFloat()

        return MeasurementLabelValue(MeasurementLabelFormatter.formatLabel(measurementProperties, floatMeasurementValue), floatMeasurementValue)
    }

    private fun buildUnitSuffix(measurementMode: MeasurementMode, unit: Scale.UnitTo) = when (measurementMode) {
        // Area units get a superscript two, so "m" becomes "m²". Every other mode uses the unit
        // text unchanged.
        MeasurementMode.AREA -> "$unit\u00B2"
        else -> unit.toString()
    }

    /**
     * Copies a given [Scale], changing its valueTo.
     *
     * @param valueTo new valueTo value.
     * @param sourceScale scale to be copied.
     */
    fun withValueTo(valueTo: Float, sourceScale: Scale) =
        Scale(sourceScale.valueFrom, sourceScale.unitFrom, valueTo, sourceScale.unitTo)

    /**
     * Copies a given [Scale], changing its valueFrom.
     *
     * @param valueFrom new valueFrom value.
     * @param sourceScale scale to be copied.
     */
    fun withValueFrom(valueFrom: Float, sourceScale: Scale) =
        Scale(valueFrom, sourceScale.unitFrom, sourceScale.valueTo, sourceScale.unitTo)

    /**
     * Builds a new Scale with only unitFrom replaced and leaves the source scale as it is.
     */
    fun withUnitFrom(unitFrom: Scale.UnitFrom, sourceScale: Scale) =
        Scale(sourceScale.valueFrom, unitFrom, sourceScale.valueTo, sourceScale.unitTo)

    /**
     * Builds a new Scale with only unitTo replaced and leaves the source scale as it is.
     */
    fun withUnitTo(unitTo: Scale.UnitTo, sourceScale: Scale) =
        Scale(sourceScale.valueFrom, sourceScale.unitFrom, sourceScale.valueTo, unitTo)

    /**
     * Calculates an area given the specific circle's width and height, in PDF units.
     *
     * @param measurementProperties properties describing scale, precision and unit of this measurement.
     * @param width width of a circle, in PDF units.
     * @param height height of a circle, in PDF units.
     * @return [MeasurementLabelValue] describing the measurement.
     */
    fun calculateCircularArea(measurementProperties: MeasurementProperties, width: Float, height: Float): MeasurementLabelValue {
        val measurementScale = measurementProperties.scale
        // Absolute values keep the area positive when width or height is negative, for example
        // when the corners are inverted; a width of -20 counts as 20.
        val measurementValue = NativeMeasurementCalculator.getMeasurementCircularArea(abs(width.toDouble()), abs(height.toDouble()), measurementScale.toNativeScale())

        val floatMeasurementValue = measurementValue.toFloat()
        return MeasurementLabelValue(MeasurementLabelFormatter.formatLabel(measurementProperties, floatMeasurementValue), floatMeasurementValue)
    }

    /**
     * Maps each view point to PDF coordinates without the page scale, then measures them as
     * calculateMeasurement does; returns null for an empty list.
     */
    fun calculateFromViewPoints(
        measurementProperties: MeasurementProperties,
        pageScale: Float,
        viewPoints: kotlin.collections.List<PointF>,
        viewPointsToPdfPointsTransformationMatrix: Matrix,
    ): MeasurementLabelValue? {
        if (viewPoints.isEmpty()) return null

        val pdfPoints = mutableListOf<PointF>()
        for (viewPoint in viewPoints) {
            // Points are mapped one by one and keep their input order, because distance and area
            // depend on that order.
            val pdfPoint = MatrixUtils.getUnscaledViewPointAsPdfPoint(viewPoint, viewPointsToPdfPointsTransformationMatrix, pageScale)
            pdfPoints.add(pdfPoint)
        }

        return calculateMeasurement(measurementProperties, pdfPoints)
    }

    /**
     * Returns [MeasurementMode] mode that should be used by default for a given annotation type, or null if annotation is not eligible for measurements.
     *
     * @param annotationType annotation type
     */
    fun getModeForAnnotationType(annotationType: AnnotationType): MeasurementMode? {
        // These five types are the same set as MeasurementFormatter.measurementAnnotationTypes;
        // circle and square are the types isAreaAnnotation accepts.
        return when (annotationType) {
            AnnotationType.LINE -> MeasurementMode.DISTANCE
            AnnotationType.POLYLINE -> MeasurementMode.PERIMETER
            AnnotationType.POLYGON -> MeasurementMode.AREA
            AnnotationType.CIRCLE -> MeasurementMode.AREA
            AnnotationType.SQUARE -> MeasurementMode.AREA
            else -> null
        }
    }
}
