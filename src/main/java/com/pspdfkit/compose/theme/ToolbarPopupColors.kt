package com.pspdfkit.compose.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Represents color configuration for a toolbar popup.
 */
@Immutable
public data class ToolbarPopupColors(
    /**
     * The color of the popup container.
     */
    val backgroundColor: Color,
)
