package com.pspdfkit.internal.utilities.measurements

import com.pspdfkit.annotations.AnnotationType
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.EnumSet

/**
 * Values keep up to five decimals and drop trailing zeros, so 2.50 gives "2.5" and 3.0 gives "3".
 * The decimal separator follows the default locale.
 */
@Suppress("MemberVisibilityCanBePrivate")
internal object MeasurementFormatter {
    /**
     * Annotations that support measurements.
     */
    val measurementAnnotationTypes = EnumSet.of(
        AnnotationType.LINE,
        AnnotationType.POLYLINE,
        AnnotationType.POLYGON,
        AnnotationType.CIRCLE,
        AnnotationType.SQUARE
    )

    /**
     * A decimal format used for formatting measurement value numbers: up to 5 decimal digits, use rounding half up.
     */
    private val decimalFormat = DecimalFormat("#.#####")
        .apply { roundingMode = RoundingMode.HALF_UP }

    /**
     * Formats a single float value so it can be displayed in any location.
     *
     * @param value number to be formatted.
     * @return formatted number as a string.
     */
    @JvmStatic
    fun formatValue(value: Float) = decimalFormat.format(value)
}
