package com.pspdfkit.internal.utilities

import android.graphics.Paint
import android.text.BoringLayout
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import kotlin.math.max
import kotlin.math.min

/**
 * Binary search in fitTextSize assumes these sizes are in ascending order.
 */
val FONT_SIZES = floatArrayOf(
    1F, 2F, 3F, 4F, 6F, 8F, 9F, 10F, 12F, 14F, 16F, 18F, 20F, 25F, 30F, 35F, 40F, 45F, 50F, 55F, 60F, 70F, 80F, 90F, 100F, 110F, 120F,
    130F, 144F
)

@JvmOverloads
fun fitTextSize(
    text: String,
    paint: Paint,
    maxWidth: Float,
    maxHeight: Float,
    isMultiLine: Boolean = false,
    isSizeToFit: Boolean = false,
    useSmallerFontsForMultiline: Boolean = true,
    fontSizes: FloatArray = FONT_SIZES
): Float {
    // Quit if there is no width/height.
    if (maxWidth <= 0 || maxHeight <= 0) {
        // No room at all gives size 0 rather than any entry of the list.
        return 0F
    }

    // Use the whole font size range for a single line.
    // For multiline we limit to the smallest quarter of the font sizes.
    val range = if (isMultiLine && useSmallerFontsForMultiline) fontSizes.size / 4 else fontSizes.size
    var low = 0
    var high = range - 1
    var sizeIndex = range / 2
    // Stays 0 if no size fits, so the smallest size is the fallback.
    var bestIndex = low
    val testPaint = TextPaint(paint)
    // Binary search for the largest font size that still fits.
    while (low <= high) {
        testPaint.textSize = fontSizes[sizeIndex]
        val layout = createStaticLayout(text, testPaint, maxWidth)
        val actualTextWidth = if (isMultiLine) {
            min(
                maxWidth,
                (0 until layout.lineCount).map { i -> layout.getLineWidth(i) }.maxOrNull()!!
            )
        } else {
            Layout.getDesiredWidth(text, testPaint)
        }
        // Simple single-line text gets its height from a BoringLayout, everything else from the
        // StaticLayout.
        val (textWidth, textHeight) = BoringLayout.isBoring(text, testPaint)
            ?.let {
                val width = actualTextWidth
                val height = if (isMultiLine) layout.height else BoringLayout(
                    text,
                    testPaint,
                    maxWidth.toInt(),
                    Layout.Alignment.ALIGN_NORMAL,
                    1F,
                    1F,
                    it,
                    false,
                ).height
                width to height
            }
            ?: (actualTextWidth to layout.height)
        // Too large: search the smaller half. Fits: remember it and try larger sizes.
        if (textWidth > maxWidth || textHeight > maxHeight) {
            high = sizeIndex - 1
            sizeIndex = (low + high) / 2
        } else {
            bestIndex = sizeIndex
            low = sizeIndex + 1
            sizeIndex = (low + high) / 2
        }
    }
    // If the hosting rect can shrink update its size to fit the text.
    // Otherwise, populate the view with the maximum size possible.
    return if (isSizeToFit) fontSizes[bestIndex] else fontSizes[max(bestIndex, 3)]
}

private fun createStaticLayout(text: String, textPaint: Paint, maxWidth: Float): StaticLayout =
    StaticLayout.Builder.obtain(text, 0, text.length, TextPaint(textPaint), maxWidth.toInt())
        .build()
