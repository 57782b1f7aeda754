package com.pspdfkit.internal.views.page.subview

import com.pspdfkit.internal.datastructures.PixelSize
import com.pspdfkit.internal.datastructures.SizeUtils
import kotlin.math.sqrt

/**
 * This helper class includes utility methods to determine the page view rendering
 * sizes, based on total available pixel count.
 */
object SubviewSizing {

    /** Scales [pageViewSize] down so that it covers at most [maximumPixelCount] pixels. */
    @JvmStatic
    fun limitToPixelCount(
        pageViewSize: PixelSize,
        maximumPixelCount: Int,
    ): PixelSize {
        // Callers must check for the returned zero size.
        if (SizeUtils.area(pageViewSize) == 0 || maximumPixelCount == 0) {
            return PixelSize.ZERO
        }

        // Pixel count needed for the full page view size.
        val requestedPixelCount = pageViewSize.width().toLong() * pageViewSize.height()
        // Sizes within the budget are returned unchanged and never upscaled.
        if (requestedPixelCount <= maximumPixelCount) {
            return pageViewSize
        }

        // Calculate ratio
        val ratio = sqrt(
            maximumPixelCount.toFloat() / requestedPixelCount.toFloat(),
        )

        return SizeUtils.scale(pageViewSize, ratio)
    }
}
