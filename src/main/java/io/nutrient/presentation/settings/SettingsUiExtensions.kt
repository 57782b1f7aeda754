/*
 * Maps settings state and page configuration enums to drawable and string resource IDs for the
 * settings UI; every mapping ends in an else branch, so unlisted enum values get a default icon or
 * 0.
 */
package io.nutrient.presentation.settings

import com.pspdfkit.R
import com.pspdfkit.configuration.page.PageLayoutMode
import com.pspdfkit.configuration.page.PageScrollDirection
import com.pspdfkit.configuration.page.PageScrollMode
import com.pspdfkit.configuration.settings.SettingsMenuItemType

/**
 * Per-page mode always gets the jump icon regardless of direction; otherwise the icon follows the
 * state's scroll direction, e.g. CONTINUOUS with HORIZONTAL gives the horizontal continuous icon.
 */
internal fun SettingsState.getDirectionIcon(it: PageScrollMode): Int {
    return when {
        it === PageScrollMode.PER_PAGE -> R.drawable.pspdf__ic_settings_jump
        this.options.scrollDirection === PageScrollDirection.HORIZONTAL -> R.drawable.pspdf__ic_settings_continuous_horizontal
        else -> R.drawable.pspdf__ic_settings_continuous_vertical
    }
}

internal fun PageLayoutMode.getIcon() =
    when (this) {
        PageLayoutMode.SINGLE -> R.drawable.pspdf__ic_settings_single_layout
        PageLayoutMode.DOUBLE -> R.drawable.pspdf__ic_settings_double_layout
        else -> R.drawable.pspdf__ic_settings_automatic_layout
    }

/**
 * Describes the current value of a page-section item from options; types outside PAGE_TRANSITION,
 * PAGE_LAYOUT and SCROLL_DIRECTION return 0, which Android never uses as a resource ID.
 */
internal fun SettingsState.getLabel(type: SettingsMenuItemType): Int {
    return when (type) {
        SettingsMenuItemType.PAGE_TRANSITION -> {
            when (options.scrollMode) {
                PageScrollMode.PER_PAGE -> R.string.pspdf__settings_menu_jump
                else -> R.string.pspdf__settings_menu_continuous
            }
        }

        SettingsMenuItemType.PAGE_LAYOUT -> {
            when (options.layoutMode) {
                PageLayoutMode.SINGLE -> R.string.pspdf__settings_menu_single
                PageLayoutMode.DOUBLE -> R.string.pspdf__settings_menu_double
                else -> R.string.pspdf__settings_menu_auto
            }
        }

        SettingsMenuItemType.SCROLL_DIRECTION -> {
            when (options.scrollDirection) {
                PageScrollDirection.HORIZONTAL -> R.string.pspdf__settings_menu_horizontal
                else -> R.string.pspdf__settings_menu_vertical
            }
        }

        else -> 0
    }
}

/**
 * Section title for the same three item types as getLabel, with 0 for every other type.
 */
internal fun SettingsMenuItemType.getTitle() =
    when (this) {
        SettingsMenuItemType.PAGE_TRANSITION -> R.string.pspdf__settings_menu_page_transition
        SettingsMenuItemType.PAGE_LAYOUT -> R.string.pspdf__settings_menu_page_layout
        SettingsMenuItemType.SCROLL_DIRECTION -> R.string.pspdf__settings_menu_scroll_direction
        else -> 0
    }

/**
 * Any direction other than HORIZONTAL maps to the vertical icon.
 */
internal fun PageScrollDirection.getIcon() =
    when (this) {
        PageScrollDirection.HORIZONTAL -> R.drawable.pspdf__ic_settings_horizontal
        else -> R.drawable.pspdf__ic_settings_vertical
    }
