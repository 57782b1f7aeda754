/*
 * Draws the stamp creator's floating action button, coloured from the styling object. When
 * pressed, it hands the current stamp preview to the onClick callback.
 */
package com.pspdfkit.internal.ui.dialog.stamps.composables

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import com.pspdfkit.annotations.stamps.StampPickerItem

internal class StampFabLambda(
    private val styling: StampCreatorStyling,
    private val onClick: (StampPickerItem) -> Unit,
    private val stampItem: MutableState<StampPickerItem>
) {

    @Composable
    fun renderFab(visibilityScope: AnimatedVisibilityScope) {

        // stampItem.value is read inside the click lambda, so the callback gets the preview as it
        // is at tap time, not as it was at composition.
        FloatingActionButton(onClick = { onClick(stampItem.value) },
            backgroundColor = Color(styling.fabColor()),
            content = {
                styling.icon()?.toBitmap()?.asImageBitmap()?.let {
                    // Drawn only when styling.icon() is non-null; otherwise the button renders
                    // empty.
                    Icon(
                        it,
                        "",
                        tint =  Color(styling.iconTint()))
                }

            })
    }

}
