package io.nutrient.presentation.utils.modifier

import androidx.compose.ui.Modifier

/**
 * Returns the receiver unchanged; [tag] is not applied.
 */
internal fun Modifier.debugTestTag(tag: String): Modifier = this
