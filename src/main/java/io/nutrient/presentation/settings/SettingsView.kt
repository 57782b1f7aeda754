/*
 * Renders the settings screen as a composable: a caller-supplied top bar above a weighted,
 * scrollable list of sections. The list holds a presets section, page and misc sections and a
 * footer, in that order. Visible items from the state are intersected with each section's default
 * list, so every section shows only its own visible entries. No state is kept here: changes flow
 * out through updateOptions, and the caller is expected to feed back a new SettingsState. The list
 * state and coroutine scope are created once and shared with the footer.
 */
package io.nutrient.presentation.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.DeviceFontFamilyName
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.pspdfkit.R
import com.pspdfkit.compose.theme.SettingsColorScheme
import com.pspdfkit.compose.theme.UiTheme
import com.pspdfkit.configuration.settings.SettingsMenuItemType
import com.pspdfkit.internal.utilities.toDp

@Composable
fun SettingsView(
    settingsState: SettingsState,
    settingsTopBar: @Composable () -> Unit,
    updateOptions: (SettingsOptions) -> Unit,
) {
    val context = LocalContext.current
    val scroll = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val currentDensity = LocalDensity.current

    val settingsColorScheme: SettingsColorScheme = UiTheme.colors.settingsColorScheme

    // The dimension resource is read in pixels and converted to dp with the current density, so
    // padding matches across screens.
    val padding =
        context.resources.getDimension(R.dimen.pspdf__settings_mode_popup_window_padding).toDp(
            currentDensity,
        )

    // Intersection keeps the visible items that also belong to this section. If visible is {A, B}
    // and the section default is {B, C}, the result is {B}; if none match, the set is empty.
    val pageSectionList: Set<SettingsMenuItemType> =
        settingsState.options.visibleItems.intersect(settingsState.defaultPageSectionList)
    val miscSectionList: Set<SettingsMenuItemType> =
        settingsState.options.visibleItems.intersect(settingsState.defaultMiscSectionList)
    val font = FontFamily(
        Font(
            DeviceFontFamilyName("sans-serif-medium"),
            FontWeight.Medium,
        ),
    )
    // Falls back to a theme built from the context when the state carries none.
    val theme = settingsState.theme ?: SettingsThemeConfiguration(context)

    Column(
        modifier = Modifier.background(color = settingsColorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        settingsTopBar()

        // A weight of 1f gives the list the height left below the top bar, so long content scrolls
        // inside it instead of pushing the bar away.
        LazyColumn(
            modifier = Modifier.weight(weight = 1f).background(color = settingsColorScheme.background),
            state = scroll,
        ) {
            item {
                // When PRESETS is hidden, this item emits nothing and the divider is skipped as
                // well.
                if (settingsState.options.visibleItems.contains(SettingsMenuItemType.PRESETS)) {
                    SettingsPresetSection(
                        settingsState,
                        { preset ->
                            val newOptions = settingsState.options.copy()
                            // Only scroll mode, layout mode and scroll direction are taken from
                            // the chosen preset; every other option comes from the copied current
                            // options.
                            newOptions.setScrollMode(preset.scrollMode)
                            newOptions.setLayoutMode(preset.layoutMode)
                            newOptions.setScrollDirection(preset.scrollDirection)
                            updateOptions(newOptions)
                        },
                    )

                    SettingsDivider()
                }
            }

            item {
                settingsPageSection(
                    pageSectionList,
                    padding,
                    context,
                    currentDensity,
                    settingsColorScheme,
                    font,
                    settingsState,
                    theme,
                    updateOptions,
                )
            }

            item {
                settingsMiscSection(
                    miscSectionList,
                    padding,
                    settingsState,
                    updateOptions,
                    context,
                    currentDensity,
                    settingsColorScheme,
                    font,
                )
            }

            // The footer gets the same scope and list state the LazyColumn uses, so it acts on
            // this list's scroll position.
            item {
                settingsFooter(
                    padding,
                    settingsState,
                    updateOptions,
                    scope,
                    scroll,
                )
            }
        }
    }
}
