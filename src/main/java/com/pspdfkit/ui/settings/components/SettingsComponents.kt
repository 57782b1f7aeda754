/*
 * Shows the existing DialogTopbarView as the settings top bar inside Compose, and its back button
 * calls the caller's close callback. A status-bar spacer in the same Box measures its height into
 * shared state. The view's update block reads that state and applies it as a top inset only in
 * fullscreen.
 */
package com.pspdfkit.ui.settings.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.viewinterop.AndroidView

import com.pspdfkit.R
import com.pspdfkit.internal.ui.dialog.utils.DialogStyle
import com.pspdfkit.internal.ui.dialog.utils.DialogTopbarView
import com.pspdfkit.ui.settings.SettingsDialog

@Composable
internal fun SettingsTopbar(
    modifier: Modifier = Modifier,
    dialogStyle: DialogStyle,
    onSettingsClose: () -> Unit
) {
    // Starts at 0. The update block reads this state, so each new measured height re-runs update
    // with the new inset.
    var topInset by remember {
        mutableIntStateOf(0)
    }
    Box(
        contentAlignment = Alignment.TopStart,
    ) {
        // The factory builds the view once, while update runs again on recomposition and reapplies
        // the id, title, listener and flags.
        AndroidView(
            factory = { ctx ->
                DialogTopbarView(ctx, dialogStyle)
            },
            modifier = modifier,
            update = { view ->
                view.id = R.id.pspdf__electronic_signatures_layout_title_view
                view.setTitle(R.string.pspdf__activity_menu_settings)
                view.setBackButtonOnClickListener {
                    onSettingsClose()
                }
                view.setTopbarFlags(
                    backButton = true,
                    showTopInset = false,
                )
                if (SettingsDialog.isFullscreen(view.resources)) {
                    // Outside fullscreen, the measured status-bar height is never passed to the
                    // view.
                    view.setTopInset(topInset)
                }
            },
        )
        // Measures the status bar height so the top bar can be inset by it in fullscreen mode.
        Box(
            modifier = Modifier.onSizeChanged {
                // Height is in pixels: a 63 px status bar sets topInset to 63 and re-runs the
                // update block.
                topInset = it.height
            },
            contentAlignment = Alignment.TopStart,
        ) {
            Spacer(
                modifier = Modifier.statusBarsPadding()
            )
        }

    }
}
