package com.pspdfkit.internal.utilities

import android.graphics.PointF
import android.graphics.RectF
import com.pspdfkit.internal.model.PdfRect

fun RectF.flipVertically() {
    val top = this.top
    this.top = bottom
    this.bottom = top
}

fun RectF.center(): PointF {
    return PointF((left + right) / 2, (top + bottom) / 2)
}

/**
 * Sorts the rect and flips it vertically so that top is not below bottom.
 */
fun RectF.normalize() {
    sort()
    if (top < bottom) {
        flipVertically()
    }
}

fun RectF.toModelRect(): PdfRect {
    return PdfRect(left, top, right, bottom)
}
