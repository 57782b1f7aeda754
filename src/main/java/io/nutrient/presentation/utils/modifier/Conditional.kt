/*
 * Picks one of two modifier builders by a boolean, keeping the chain fluent.
 */
package io.nutrient.presentation.utils.modifier

import androidx.compose.ui.Modifier

internal fun Modifier.conditional(
    condition: Boolean,
    ifTrue: Modifier.() -> Modifier,
    ifFalse: Modifier.() -> Modifier = { this },
): Modifier =
    if (condition) {
        ifTrue(this)
    } else {
        // Default ifFalse returns the receiver unchanged.
        ifFalse(this)
    }
