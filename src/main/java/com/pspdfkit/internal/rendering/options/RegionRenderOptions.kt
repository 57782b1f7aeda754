/*
 * Holds where a rendered region sits within the full page and how large that page is.
 */
package com.pspdfkit.internal.rendering.options

import android.graphics.Point
import android.util.Size

internal data class RegionRenderOptions(
    val offset: Point = Point(0, 0),
    val fullPageSize: Size = Size(0, 0)
)
