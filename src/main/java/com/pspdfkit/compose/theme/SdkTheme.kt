package com.pspdfkit.compose.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable

/**
 * Configures the theme of the viewer through the [colors] and [icons] of the UI elements.
 */
@Immutable
public data class SdkTheme(
    val colors: UiColorScheme,
    val icons: UiIconScheme
) {
    public companion object {

        /**
         * SDK default UI theme.
         */
        @Composable
        public fun default(
            colors: UiColorScheme = UiColorScheme.default(),
            icons: UiIconScheme = UiIconScheme.default()
        ): SdkTheme = SdkTheme(
            colors = colors,
            icons = icons
        )
    }
}
