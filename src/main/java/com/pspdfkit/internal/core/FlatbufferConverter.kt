/*
 * Converts values between flatbuffer tables and SDK types in both directions. Each reader takes a
 * table accessor and returns null when the table is absent, and each add method writes a value
 * into the caller's FlatBufferBuilder and returns its offset, or null when the value is null.
 * Enums travel as their ordinals and enum sets as bitmasks, so the reading and writing sides must
 * agree on constant order. Measurement precision travels as a type code plus a number, and the add
 * method and the two decoders must stay in step.
 */
package com.pspdfkit.internal.core

import android.graphics.RectF
import com.pspdfkit.annotations.measurements.MeasurementPrecision
import com.pspdfkit.annotations.measurements.Scale
import com.pspdfkit.internal.datastructures.Quad
import com.pspdfkit.internal.fbs.AnnotationDate
import com.pspdfkit.internal.fbs.Color2
import com.pspdfkit.internal.fbs.ColorTable
import com.pspdfkit.internal.fbs.FloatRect
import com.pspdfkit.internal.fbs.FloatValue
import com.pspdfkit.internal.fbs.Precision
import com.pspdfkit.internal.fbs.QuadPointsTable
import com.pspdfkit.internal.fbs.StringValue
import com.pspdfkit.internal.fbs.UnitRange
import com.pspdfkit.internal.vendor.flatbuffers.FlatBufferBuilder
import com.pspdfkit.utils.EdgeInsets
import com.pspdfkit.utils.PdfLog
import java.util.Date
import java.util.EnumSet
import org.json.JSONException
import org.json.JSONObject

object FlatbufferConverter {
    fun colorToInteger(color: ColorTable?): Int? {
        return color?.getColor()
    }

    fun addColor(
        color: Int?,
        builder: FlatBufferBuilder,
    ): Int? {
        if (color == null) {
            return null
        }

        // toUInt keeps the same 32 bits, so a negative ARGB Int such as -1 is stored as
        // 0xFFFFFFFF.
        return ColorTable.createColorTable(builder, color.toUInt())
    }

    fun toFloat(value: FloatValue?): Float? {
        if (value == null) {
            return null
        }

        return value.getValue()
    }

    fun addFloat(
        value: Float?,
        builder: FlatBufferBuilder,
    ): Int? {
        if (value == null) {
            return null
        }

        return FloatValue.createFloatValue(builder, value)
    }

    fun toDate(date: AnnotationDate?): Date? {
        if (date == null) {
            return null
        }

        // The table holds whole seconds, so the value is scaled back to the milliseconds Date
        // expects.
        return Date(date.getValue() * 1000L)
    }

    fun addDate(
        date: Date?,
        builder: FlatBufferBuilder,
    ): Int? {
        if (date == null) {
            return null
        }

        // Integer division drops the sub-second part: a time of 1500 ms is stored as 1 and reads
        // back as 1000 ms.
        return AnnotationDate.createAnnotationDate(builder, (date.time / 1000L).toULong())
    }

    fun toRectF(rect: Color2?): RectF? {
        if (rect == null) {
            return null
        }

        return RectF(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom())
    }

    fun addRect(
        rect: RectF?,
        builder: FlatBufferBuilder,
    ): Int? {
        if (rect == null) {
            return null
        }

        return Color2.createColor2(builder, rect.left, rect.bottom, rect.right, rect.top)
    }

    /**
     * The eight coordinates are copied in corner order, 1 through 4, with no reordering.
     */
    fun toQuadPoints(q: QuadPointsTable?): Quad? {
        if (q == null) {
            return null
        }
        return Quad(
            q.getX1(),
            q.getY1(),
            q.getX2(),
            q.getY2(),
            q.getX3(),
            q.getY3(),
            q.getX4(),
            q.getY4(),
        )
    }

    /**
     * Converts a flatbuffer short value into the enum constant with that ordinal.
     */
    fun <T : Enum<T>> shortToEnum(
        enumValue: Short,
        tClass: Class<T>,
    ): T =
        tClass.enumConstants?.get(enumValue.toInt())
            ?: throw IllegalArgumentException("Flatbuffer enum conversion failure. ")

    /**
     * The stored value is the ordinal, so reordering the enum's constants changes what existing
     * data decodes to.
     */
    fun <T : Enum<T>> enumToShort(enumValue: T?): Short? = enumValue?.ordinal?.toShort()

    /**
     * If enumValue is null, defaultEnumValue must be non-null, or the !! throws a
     * NullPointerException.
     */
    fun <T : Enum<T>> enumToShortOrDefault(
        enumValue: T?,
        defaultEnumValue: T?,
    ): Short = (enumValue?.ordinal ?: defaultEnumValue!!.ordinal).toShort()

    /**
     * Decodes flags into an enum set, where bit i stands for the enum constant with ordinal i.
     * @param flags the flags to decode into enum set
     * @param tClass the class of the enum
     * @param noneFlag if not null, added to the set when no flag is set
     * @return the decoded set, or null if it is empty
     */
    fun <T : Enum<T>> flagsToEnumSet(
        flags: Long,
        tClass: Class<T>,
        noneFlag: T?,
    ): EnumSet<T>? {
        val set = EnumSet.noneOf(tClass)
        val es = tClass.enumConstants ?: throw IllegalArgumentException("Flatbuffer enum conversion failure.")
        val length = es.size
        // Bit i selects the constant with ordinal i: with constants A, B, C, flags 5 (binary 101)
        // gives {A, C}. Bits at or above the number of constants are ignored.
        for (i in 0 until length) {
            if (((1 shl i).toLong() and flags) != 0L) {
                set.add(es[i])
            }
        }

        // With flags 0 and a noneFlag, the result is {noneFlag} and never empty.
        if (noneFlag != null && set.isEmpty()) {
            set.add(noneFlag)
        }

        // An empty set is reported as null, so callers get null rather than an empty set.
        if (set.isEmpty()) {
            return null
        }

        return set
    }

    /**
     * This is the inverse of flagsToEnumSet: {A, C} gives 1 or 4 = 5. A null set gives null and an
     * empty set gives 0, which are two distinct results.
     */
    fun <T : Enum<T>> enumSetToFlags(enumSet: EnumSet<T>?): Long? {
        if (enumSet == null) {
            return null
        }

        if (enumSet.isEmpty()) {
            return 0
        }

        // Java enum ordinals are in definition order, so each ordinal maps to one bit
        var flags = 0L
        for (flag in enumSet) {
            flags = flags or (1 shl flag.ordinal).toLong()
        }
        return flags
    }

    fun toEdgeInsets(edgeInsets: FloatRect?): EdgeInsets? =
        edgeInsets?.let {
            EdgeInsets(
                edgeInsets.getTop(),
                edgeInsets.getLeft(),
                edgeInsets.getBottom(),
                edgeInsets.getRight(),
            )
        }

    fun customDataToJson(customData: StringValue?): JSONObject? {
        if (customData == null) {
            return null
        }
        // A table that has no string value is treated the same as a missing table.
        val jsonString = customData.getValue() ?: return null
        try {
            return JSONObject(jsonString)
        } catch (e: JSONException) {
            PdfLog.d("PSPDF.FlatbuffConverter", e, "Can't parse custom data json: %s", jsonString)
            return null
        }
    }

    fun toScale(scale: UnitRange?): Scale? {
        if (scale == null) {
            return null
        }

        // Both unit fields are decoded by ordinal through shortToEnum, so an ordinal beyond either
        // unit enum throws instead of returning null.
        return Scale(
            scale.getFrom(),
            shortToEnum(
                scale.getUnitFrom(),
                Scale.UnitFrom::class.java,
            ),
            scale.getTo(),
            shortToEnum(scale.getUnitTo(), Scale.UnitTo::class.java),
        )
    }

    @Throws(IllegalArgumentException::class)
    fun toMeasurementPrecision(measurementPrecision: Precision?): MeasurementPrecision? {
        if (measurementPrecision == null) {
            return null
        }
        // The type code has to be read first, because the same number means different things: 1 is
        // ONE_DP under type 0 and WHOLE_INCH under type 1.
        return when (measurementPrecision.getPrecisionType().toInt()) {
            0 -> decimalPrecisionFromFlatbuffer(measurementPrecision)
            1 -> fractionPrecisionFromFlatbuffer(measurementPrecision)
            else -> throw IllegalArgumentException(
                "Received invalid measurement precision type" + measurementPrecision,
            )
        }
    }

    @Throws(IllegalArgumentException::class)
    private fun decimalPrecisionFromFlatbuffer(measurementPrecision: Precision) =
        when (measurementPrecision.getPrecision()) {
            0 -> {
                MeasurementPrecision.WHOLE
            }

            1 -> {
                MeasurementPrecision.ONE_DP
            }

            2 -> {
                MeasurementPrecision.TWO_DP
            }

            3 -> {
                MeasurementPrecision.THREE_DP
            }

            4 -> {
                MeasurementPrecision.FOUR_DP
            }

            else -> throw IllegalArgumentException(
                "Received invalid decimal measurement precision $measurementPrecision",
            )
        }

    @Throws(IllegalArgumentException::class)
    private fun fractionPrecisionFromFlatbuffer(measurementPrecision: Precision) =
        when (measurementPrecision.getPrecision()) {
            1 -> {
                MeasurementPrecision.WHOLE_INCH
            }

            2 -> {
                MeasurementPrecision.HALVES_INCH
            }

            4 -> {
                MeasurementPrecision.QUARTERS_INCH
            }

            8 -> {
                MeasurementPrecision.EIGHTHS_INCH
            }

            16 -> {
                MeasurementPrecision.SIXTEENTHS_INCH
            }

            else -> throw IllegalArgumentException(
                "Received invalid fraction measurement precision $measurementPrecision",
            )
        }

    fun addScale(
        scale: Scale?,
        builder: FlatBufferBuilder,
    ): Int? {
        if (scale == null) {
            return null
        }

        // Here the unit ordinals are passed before the values, which is a different order from the
        // one Scale's constructor takes in toScale.
        return UnitRange.createUnitRange(
            builder,
            enumToShort(scale.unitFrom)!!,
            enumToShort(scale.unitTo)!!,
            scale.valueFrom,
            scale.valueTo,
        )
    }

    fun addMeasurementPrecision(
        measurementPrecision: MeasurementPrecision?,
        builder: FlatBufferBuilder,
    ): Int? {
        if (measurementPrecision == null) {
            return null
        }
        // Decimal precisions keep type 0. Only the inch branches switch it to 1.
        var precisionType = 0
        val precisionPlaces =
            when (measurementPrecision) {
                MeasurementPrecision.WHOLE -> 0

                MeasurementPrecision.ONE_DP -> 1

                MeasurementPrecision.TWO_DP -> 2

                MeasurementPrecision.THREE_DP -> 3

                MeasurementPrecision.FOUR_DP -> 4

                MeasurementPrecision.WHOLE_INCH -> {
                    precisionType = 1
                    1
                }

                MeasurementPrecision.HALVES_INCH -> {
                    precisionType = 1
                    2
                }

                MeasurementPrecision.QUARTERS_INCH -> {
                    precisionType = 1
                    4
                }

                MeasurementPrecision.EIGHTHS_INCH -> {
                    precisionType = 1
                    8
                }

                MeasurementPrecision.SIXTEENTHS_INCH -> {
                    precisionType = 1
                    16
                }
            }
        // For example, EIGHTHS_INCH is written as precision 8 with type 1, which
        // fractionPrecisionFromFlatbuffer maps back to EIGHTHS_INCH.
        return Precision.createPrecision(builder, precisionPlaces, precisionType.toShort())
    }
}
