package com.pspdfkit.internal.utilities.measurements

/**
 * Represents a single measurement value and its label.
 *
 * @property label calculated measurement label, as a string.
 * @property value calculation result, as a numeric value.
 */
internal data class MeasurementLabelValue(
    val label: String,
    val value: Float,
)
