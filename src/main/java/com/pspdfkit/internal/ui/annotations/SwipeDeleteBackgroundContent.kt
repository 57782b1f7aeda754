/*
 * Draws the background shown behind a row while it is swiped, but only when showBackground is set.
 * It uses the current dismiss direction, the theme's delete colour and icon, and the header height
 * from headerValues.
 */
package com.pspdfkit.internal.ui.annotations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.DismissState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pspdfkit.internal.annotations.AnnotationHeaderValues
import com.pspdfkit.internal.configuration.theming.OutlineViewTheme
import io.nutrient.presentation.utils.touch.SwipeDeleteBackground
import io.nutrient.presentation.utils.touch.SwipeDeleteBackgroundStyling

/**
 * Built per row around that row's DismissState, so the drawn direction follows the live swipe.
 */
internal class SwipeDeleteBackgroundContent(
    private val showBackground: Boolean,
    private val dismissState: DismissState,
    private val theme: OutlineViewTheme,
    private val headerValues: AnnotationHeaderValues,
) {

    @Composable
    fun RowScope.drawSwipeBackground() {
        // When false nothing is emitted, so the area behind the row stays empty.
        if (showBackground) {
            // The colour comes from the theme's bookmarks delete entry and the icon from its
            // annotations entry; the height equals headerValues.headerHeight and the width fills
            // the row.
            SwipeDeleteBackground(
                dismissDirection = dismissState.dismissDirection,
                backgroundColor = theme.bookmarksDeleteBackgroundColor,
                icon = theme.annotationsDeleteIcon,
                styling = SwipeDeleteBackgroundStyling(),
                modifier = Modifier
                    .height(headerValues.headerHeight)
                    .fillMaxWidth(),
            )
        }
    }
}
