package com.pspdfkit.internal.utilities

import android.view.Gravity
import com.pspdfkit.annotations.VerticalTextAlignment

/**
 * Converts a [VerticalTextAlignment] to a [Gravity] constant.
 *
 * @return The [Gravity] constant that corresponds to the vertical alignment.
 */
fun toGravity(verticalTextAlignment: VerticalTextAlignment): Int = when (verticalTextAlignment) {
    // The when has no else, so a new enum value will not compile until it is mapped.
    VerticalTextAlignment.TOP -> Gravity.TOP
    // Sets vertical centering only, leaving horizontal gravity unset.
    VerticalTextAlignment.CENTER -> Gravity.CENTER_VERTICAL
    VerticalTextAlignment.BOTTOM -> Gravity.BOTTOM
}
