/*
 * Renders the miscellaneous part of the settings screen as one lazy-list item, showing a theme
 * picker and a keep-screen-on switch depending on which item types are in miscSectionSet. The
 * class only reads settingsState.options and never changes it directly. Every user choice is sent
 * out through updateOptions as the result of options.copy() with one field set. Reading options
 * during composition lets the item redraw whenever the state holder replaces them. A divider
 * closes the section.
 */
package io.nutrient.presentation.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pspdfkit.R
import com.pspdfkit.compose.theme.SettingsColorScheme
import com.pspdfkit.configuration.settings.SettingsMenuItemType
import com.pspdfkit.configuration.theming.ThemeMode
import com.pspdfkit.internal.utilities.B
import com.pspdfkit.internal.utilities.S

/**
 * The constructor holds everything Content needs: which items to show, layout spacing, current
 * options, the change callback, and resources for text and dimensions.
 */
internal class MiscSectionContent(
    private val miscSectionSet: Set<SettingsMenuItemType>,
    private val windowPadding: Float,
    private val settingsState: SettingsState,
    private val updateOptions: (options: SettingsOptions) -> Unit,
    private val context: Context,
    private val density: Density,
    private val colorScheme: SettingsColorScheme,
    private val titleFontFamily: FontFamily,
) {
    @Composable
    fun LazyItemScope.Content() {
        // With an empty set nothing is emitted, not even the trailing divider, so the section
        // disappears entirely.
        if (!miscSectionSet.isEmpty()) {
            Column(
                modifier = Modifier.padding(vertical = windowPadding.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {

                if (miscSectionSet.contains(SettingsMenuItemType.THEME)) {
                    Row(
                        modifier = Modifier.padding(end = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f, true) makes the title column fill whatever width the icon
                        // buttons leave, which pushes the buttons to the row's end.
                        Column(
                            modifier = Modifier.weight(1f, true),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Only ThemeMode.DEFAULT gets the default label; every other mode
                            // shows the night label.
                            val selectedThemeStringRes = if (
                                settingsState.options.themeMode == ThemeMode.DEFAULT
                            ) {
                                R.string.pspdf__settings_menu_default
                            } else {
                                R.string.pspdf__settings_menu_night
                            }

                            // The title's bottom padding comes from S.b applied to the dimension
                            // resource and the current density.
                            val sectionTitleMarginBottom = S.b(
                                context.resources.getDimension(
                                    R.dimen.pspdf__settings_mode_section_title_margin_bottom,
                                ),
                                density,
                            )
                            Text(
                                text = B.a(
                                    context,
                                    R.string.pspdf__settings_menu_theme,
                                ),
                                modifier = Modifier.padding(
                                    start = windowPadding.dp,
                                    end = windowPadding.dp,
                                    bottom = sectionTitleMarginBottom,
                                ),
                                color = colorScheme.titleTextColor,
                                fontSize = 16.sp,
                                fontFamily = titleFontFamily,
                            )

                            Text(
                                text = B.a(
                                    context,
                                    selectedThemeStringRes,
                                ),
                                modifier = Modifier.padding(horizontal = windowPadding.dp),
                                color = colorScheme.labelTextColor,
                            )
                        }
                        // One button is drawn per ThemeMode entry, in declaration order. DEFAULT
                        // gets the default-theme icon and each other entry gets the night icon.
                        ThemeMode.entries.forEach { themeMode ->
                            val imageDrawableRes =
                                if (ThemeMode.DEFAULT == themeMode) {
                                    R.drawable.pspdf__ic_settings_default_theme2
                                } else {
                                    R.drawable.pspdf__ic_settings_night_theme2
                                }
                            // Only the entry equal to the current themeMode gets the selected
                            // ring; the rest get the unselected one.
                            val selectedBackground =
                                when (settingsState.options.themeMode) {
                                    themeMode -> R.drawable.pspdf__ic_settings_selected_circular
                                    else -> R.drawable.pspdf__ic_settings_not_selected_circular
                                }

                            // The 48 dp box stacks its children, so the background image drawn
                            // after the 40 dp button is layered over it and frames the icon.
                            Box(
                                modifier = Modifier.size(48.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Tapping sends updateOptions the result of copy() with themeMode
                                // set to this entry. Tapping the already selected mode still
                                // triggers the callback.
                                IconButton(
                                    onClick = {
                                        updateOptions(settingsState.options.copy().apply { this.themeMode = themeMode })
                                    },
                                    modifier = Modifier.size(40.dp),
                                ) {
                                    ThemeModeIcon(
                                        id = imageDrawableRes,
                                    )
                                }
                                ImageView(
                                    id = selectedBackground,
                                )
                            }

                            // An 8 dp gap follows every button, including the last, so it adds to
                            // the row's 8 dp end padding.
                            Spacer(modifier = Modifier.width(8.dp))
                        }
                    }
                }

                // The gap depends only on the count. For example, a set holding THEME and
                // SCREEN_AWAKE gives size 2, so a 24 dp space separates the theme row from the
                // switch. With one item, no space is added.
                if (miscSectionSet.size == 2) {
                    Spacer(modifier = Modifier.height(24.dp))
                }

                if (miscSectionSet.contains(SettingsMenuItemType.SCREEN_AWAKE)) {
                    // The switch is on only when the timeout is exactly Long.MAX_VALUE; any other
                    // value, including 0, shows it off.
                    val keepScreenAwake = settingsState.options.screenTimeoutMillis == Long.MAX_VALUE

                    SettingsFieldWithSwitch(
                        checked = keepScreenAwake,
                        labelTextResource = R.string.pspdf__settings_menu_keep_screen_on,
                        windowPadding = windowPadding.dp,
                        onCheckedChange = { keepScreenAwake ->
                            updateOptions(
                                settingsState.options.copy().apply {
                                    // Turning the switch on stores Long.MAX_VALUE and turning it
                                    // off stores 0L, whatever timeout was set before.
                                    this.screenTimeoutMillis =
                                        if (keepScreenAwake) {
                                            Long.MAX_VALUE
                                        } else {
                                            0L
                                        }
                                },
                            )
                        },
                    )
                }
            }

            // The divider sits outside the column, so the column's vertical padding does not apply
            // around it.
            SettingsDivider()
        }
    }
}
