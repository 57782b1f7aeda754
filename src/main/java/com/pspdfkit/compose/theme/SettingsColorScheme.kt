package com.pspdfkit.compose.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Contains the static colors of a settings list.
 */
@Immutable
public data class SettingsColorScheme(

    /**
     * The color of the picked item.
     */
    val selectedColor: Color,
    /**
     * The color of the un-picked item.
     */
    val unselectedColor: Color,

    /**
     * The color of the un-picked item text.
     */
    val unselectedTextColor: Color,

    /**
     *  Background color.
     */
    val background: Color,

    /**
     * Divider color between sections in picker list.
     */
    val dividerColor: Color,
    val titleTextColor: Color,
    val labelTextColor: Color,
)
