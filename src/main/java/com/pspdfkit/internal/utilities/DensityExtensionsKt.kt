/*
 * Converts between Compose Dp, pixels and sp by running each conversion inside the given Density
 * scope.
 */
package com.pspdfkit.internal.utilities

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit

fun Dp.toPx(density: Density): Float {
    return with(density) { toPx() }
}

/**
 * this@intToDp selects Density's Int.toDp, which reads the Int as pixels.
 */
fun Int.intToDp(density: Density): Dp {
    return with(density) { this@intToDp.toDp() }
}

fun Float.toDp(density: Density): Dp {
    return with(density) { this@toDp.toDp() }
}

fun Float.toSp(density: Density): TextUnit {
    return with(density) { this@toSp.toSp() }
}
