/*
 * Immutable snapshot of the settings screen: the chosen options, whether saving is enabled, and
 * the resolved theme, which stays null until the view model's init fills it in.
 */
package io.nutrient.presentation.settings

import com.pspdfkit.configuration.page.PageLayoutMode
import com.pspdfkit.configuration.page.PageScrollDirection
import com.pspdfkit.configuration.page.PageScrollMode
import com.pspdfkit.configuration.settings.SettingsMenuItemType
import com.pspdfkit.configuration.theming.ThemeMode
import java.util.EnumSet

/**
 * Defaults are a vertical, continuous, auto-layout setup with no visible menu items and the
 * default timeout.
 */
data class SettingsState(
    val options: SettingsOptions = SettingsOptions(
        scrollDirection = PageScrollDirection.VERTICAL,
        scrollMode = PageScrollMode.CONTINUOUS,
        layoutMode = PageLayoutMode.AUTO,
        themeMode = ThemeMode.DEFAULT,
        screenTimeoutMillis = TIMEOUT_DEFAULT,
        visibleItems = EnumSet.noneOf(SettingsMenuItemType::class.java),
        fitToWidthEnabled = false,
        inlineSearchEnabled = false,
        shouldHideSystemUi = false,
    ),
    val saveEnabled: Boolean = false,
    val theme: SettingsThemeConfiguration? = null
) {
    /**
     * Fixed groupings of menu item types for the page and misc sections; they are not derived from
     * options.visibleItems.
     */
    val defaultPageSectionList: Set<SettingsMenuItemType> = setOf(
        SettingsMenuItemType.PAGE_TRANSITION,
        SettingsMenuItemType.PAGE_LAYOUT,
        SettingsMenuItemType.SCROLL_DIRECTION
    )
    val defaultMiscSectionList: Set<SettingsMenuItemType> = setOf(
        SettingsMenuItemType.THEME,
        SettingsMenuItemType.SCREEN_AWAKE
    )

    companion object {
        // Fallback animation URLs used by SettingsThemeConfiguration when the theme sets no URL
        // attribute.
        const val VERTICAL_ANIMATION_PATH =
            "https://appassets.androidplatform.net/assets/pspdfkit/settings-animations/vertical-single-scroll-light.html"
        const val HORIZONTAL_ANIMATION_PATH =
            "https://appassets.androidplatform.net/assets/pspdfkit/settings-animations/horizontal-single-scroll-light.html"
    }
}
