/*
 * Renders a single line of text into a bitmap sized to fit the measured text.
 */
package com.pspdfkit.internal.utilities

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface

fun textToBitmap(text: String, textSize: Float, textColor: Int, font: Typeface, textAlpha: Float): Bitmap {
    // Accepted alpha is scaled to 0..255 and truncated, so 0.5 becomes 127.
    if (textAlpha !in (0.0..1.0)) throw IllegalArgumentException("TextToBitmapUtils: Text alpha must be between 0 and 1.")

    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    textPaint.textSize = textSize
    textPaint.color = textColor
    textPaint.typeface = font
    textPaint.alpha = (textAlpha * 255).toInt()
    // ascent() is negative, so its negation is the distance from the bitmap top to the baseline.
    val baseline = -textPaint.ascent()
    // Adding 0.5 before toInt rounds each size to the nearest pixel.
    val image = Bitmap.createBitmap((textPaint.measureText(text) + 0.5f).toInt(), (baseline + textPaint.descent() + 0.5f).toInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(image)
    canvas.drawText(text, 0f, baseline, textPaint)
    return image
}
