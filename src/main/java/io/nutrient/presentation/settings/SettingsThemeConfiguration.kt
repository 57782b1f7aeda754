/*
 * Reads the settings dialog's styling from the context theme once, at construction, into plain
 * properties, then recycles both typed arrays. Each value falls back to a hard-coded number, a
 * SettingsState URL constant or a color resource when the theme leaves the attribute unset.
 */
package io.nutrient.presentation.settings

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.pspdfkit.R

class SettingsThemeConfiguration(
    context: Context
) {
    /**
     * Still public after construction, but recycled by init, so only the property initializers
     * below may read from it.
     */
    val typedArray: TypedArray =
        context.theme.obtainStyledAttributes(R.styleable.pspdf__SettingsDialog)

    val horizontalDrawable: Drawable? =
        typedArray.getDrawable(R.styleable.pspdf__SettingsDialog_pspdf__settings_preset_still_image_horizontal)
    val verticalDrawable: Drawable? =
        typedArray.getDrawable(R.styleable.pspdf__SettingsDialog_pspdf__settings_preset_still_image_vertical)
    /**
     * The defaults of 3 and 1 are returned unchanged when the attribute is missing, while themed
     * values come back converted to pixels by getDimension.
     */
    val selectedBorderWidth = typedArray.getDimension(
        R.styleable.pspdf__SettingsDialog_pspdf__settings_preset_selected_border_width, 3f
    )
    val unselectedBorderWidth = typedArray.getDimension(
        R.styleable.pspdf__SettingsDialog_pspdf__settings_preset_unselected_border_width, 1f
    )
    val animationUrlVertical = typedArray.getString(
        R.styleable.pspdf__SettingsDialog_pspdf__settings_preset_animation_url_vertical
    ) ?: SettingsState.VERTICAL_ANIMATION_PATH
    val animationUrlHorizontal = typedArray.getString(
        R.styleable.pspdf__SettingsDialog_pspdf__settings_preset_animation_url_horizontal
    ) ?: SettingsState.HORIZONTAL_ANIMATION_PATH

    /**
     * Resolved through the picker item style attribute, falling back to the default picker item
     * style when the theme sets none.
     */
    private val settingsModePickerItemTypedArray: TypedArray = context.theme.obtainStyledAttributes(
        null,
        R.styleable.pspdf__SettingsModePickerItem,
        R.attr.pspdf__settingsModePickerItemStyle,
        R.style.PSPDFKit_SettingsModePickerItem
    )
    val colorStateList: ColorStateList? =
        settingsModePickerItemTypedArray.getColorStateList(R.styleable.pspdf__SettingsModePickerItem_pspdf__itemTint)
            ?: ContextCompat.getColorStateList(
                context,
                R.color.pspdf__settings_mode_picker_item
            )
    val ignoreTint: Boolean =
        settingsModePickerItemTypedArray.getBoolean(R.styleable.pspdf__SettingsModePickerItem_pspdf__ignoreTint, false)

    /**
     * Runs after every property initializer above, so all attributes are already copied out before
     * recycling.
     */
    init {
        typedArray.recycle()
        settingsModePickerItemTypedArray.recycle()
    }

}
