package io.nutrient.presentation.utils.touch

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Styling for the [SwipeDeleteBackground] component.
 *
 * @param itemHorizontalPadding The horizontal padding for the background of the item.
 * @param itemVerticalPadding The vertical padding for the background of the item.
 */
public data class SwipeDeleteBackgroundStyling(
    val itemHorizontalPadding: Dp = 0.dp,
    val itemVerticalPadding: Dp = 0.dp,
)
