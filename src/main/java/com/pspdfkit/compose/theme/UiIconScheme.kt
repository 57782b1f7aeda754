package com.pspdfkit.compose.theme

import androidx.compose.runtime.Immutable
import io.nutrient.presentation.theme.getDefaultUiIcons

/**
 * Configures the UI elements' icons of the viewer.
 */
@Immutable
public data class UiIconScheme(
    val documentInfoIconScheme: DocumentInfoIconScheme
) {
    /**
     * Unlike the theme default, this is not composable, so it can be called outside composition.
     */
    public companion object {

        /**
         * Default UI icons.
         */
        public fun default(): UiIconScheme = getDefaultUiIcons()
    }
}
