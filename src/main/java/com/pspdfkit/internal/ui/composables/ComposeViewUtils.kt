package com.pspdfkit.internal.ui.composables

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy

/**
 * Creates and configures a [ComposeView] with the specified [content] as its composition.
 *
 * This function sets the composition strategy to [ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed],
 * ensuring that the composition is automatically cleaned up when the view tree's lifecycle is destroyed.
 *
 * @param context The context to be used for creating the [ComposeView].
 * @param content The composable content to be displayed within the [ComposeView].
 * @return A [ComposeView] instance containing the provided composable content.
 */
internal fun createComposeView(
    context: Context,
    content: @Composable () -> Unit = {},
): ComposeView =
    ComposeView(context).apply {
        // Disposes the composition only when the view tree's lifecycle is destroyed, not on
        // detach, so the view can be detached and reattached without losing state.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent { content() }
    }
