package com.pspdfkit.internal.utilities.measurements

import com.pspdfkit.annotations.measurements.MeasurementMode
import com.pspdfkit.annotations.measurements.MeasurementPrecision
import com.pspdfkit.annotations.measurements.Scale
import com.pspdfkit.annotations.measurements.ScaleAndPrecision
import com.pspdfkit.annotations.measurements.SecondaryMeasurementUnit

/**
 * Represents properties of a measurement.
 *
 * @property measurementScale a measurement scale.
 * @property measurementPrecision a measurement precision.
 * @property mode a measurement mode.
 * @property secondaryUnit secondary measurement unit.
 */
internal data class MeasurementProperties(
    private val measurementScale: Scale,
    private val measurementPrecision: MeasurementPrecision,
    val mode: MeasurementMode,
    val secondaryUnit: SecondaryMeasurementUnit?,
) : ScaleAndPrecision() {
    /**
     * Scale and precision come from private constructor fields, so they still take part in data
     * class equality and copy.
     */
    override val scale: Scale
        get() = measurementScale
    override val precision: MeasurementPrecision
        get() = measurementPrecision
}
