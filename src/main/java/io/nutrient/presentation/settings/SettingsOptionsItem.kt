/*
 * Renders the snapping section of the settings list as two switches, plus a third that appears
 * only while snap-to-self is on. Each switch reads its value from settingsState.options. On
 * change, it calls copy() on the current options, sets the changed field on the result and passes
 * it to updateOptions, so the switches show new values only after the caller updates
 * settingsState. Turning snap-to-self on also launches a list scroll on the supplied coroutine
 * scope.
 */
package io.nutrient.presentation.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pspdfkit.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content for the [SettingsOptions] section.
 */
internal class SettingsOptionsItem(
    private val windowPadding: Dp,
    private val settingsState: SettingsState,
    private val updateOptions: (SettingsOptions) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
) {

    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier
                .padding(vertical = windowPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SettingsFieldWithSwitch(
                checked = settingsState.options.snapToPoint,
                name = R.string.pspdf__snap_to_point,
                windowPadding = windowPadding
            ) {
                updateOptions(settingsState.options.copy().apply { snapToPoint = it })
            }
            Spacer(Modifier.height(24.dp))
            SettingsFieldWithSwitch(
                checked = settingsState.options.snapToSelf,
                name = R.string.pspdf__snap_to_self,
                windowPadding = windowPadding
            ) {
                // Both turning snap-to-self on and turning it off reset showSmartGuides to false,
                // so the smart-guides switch always starts unchecked when it reappears.
                updateOptions(
                    settingsState.options.copy().apply {
                        snapToSelf = it
                        showSmartGuides = false
                    }
                )
                if (it) // Scroll to make the new option visible
                    coroutineScope.launch {
                        // Moves one item past the current first visible item, for example from
                        // index 3 to index 4, to bring the revealed switch into view.
                        listState.animateScrollToItem(listState.firstVisibleItemIndex + 1)
                    }
            }
            // Visibility follows the stored snapToSelf value rather than the callback argument, so
            // the block expands or collapses only after updateOptions leads to a recomposition.
            AnimatedVisibility(settingsState.options.snapToSelf) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Spacer(Modifier.height(24.dp))
                    SettingsFieldWithSwitch(
                        checked = settingsState.options.showSmartGuides,
                        name = R.string.pspdf__show_smart_guides,
                        windowPadding = windowPadding
                    ) {
                        updateOptions(settingsState.options.copy().apply { showSmartGuides = it })
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
