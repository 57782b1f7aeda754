package com.pspdfkit.internal.configuration.theming

import android.content.Context
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.pspdfkit.R

/**
 * The theme of the contextual toolbar.
 */
class ContextualToolbarTheme(private val context: Context) {
    /**
     * The color tint for the background of the normal contextual toolbar.
     */
    @ColorInt
    val backgroundColor: Int

    /**
     * The border color of the normal contextual toolbar.
     */
    @ColorInt
    val borderColor: Int

    /**
     * The color tint for the background of the submenu which is overlaying the normal contextual toolbar.
     */
    @ColorInt
    val submenuBackgroundColor: Int

    /**
     * The border color of the submenu which is overlaying the normal contextual toolbar.
     */
    @ColorInt
    val submenuBorderColor: Int

    /**
     * The color of icons within the submenu.
     */
    @ColorInt
    val iconsColor: Int

    /**
     * The color of activated icons within the submenu.
     */
    @ColorInt
    val iconsColorActivated: Int

    /**
     * The alternate color tint for the background of the normal contextual toolbar to highlight selected tool button.
     */
    @ColorInt
    val alternateBackgroundColor: Int

    init {
        // The safe call allows a missing theme; every colour then takes its fixed resource
        // fallback in the else branch.
        val styledAttrs = this.context.theme
            ?.obtainStyledAttributes(null, R.styleable.pspdf__ContextualToolbar, R.attr.pspdf__contextualToolbarStyle, R.style.PSPDFKit_ContextualToolbar)

        if (styledAttrs != null) {
            // Background and border fall back to the theme's colorPrimaryDark, and the submenu
            // colours to colorPrimary, before the library colours.
            backgroundColor = styledAttrs.getThemeColor(context, R.styleable.pspdf__ContextualToolbar_pspdf__backgroundColor, androidx.appcompat.R.attr.colorPrimaryDark, R.color.pspdf__color_dark)
            borderColor = styledAttrs.getThemeColor(context, R.styleable.pspdf__ContextualToolbar_pspdf__borderColor, androidx.appcompat.R.attr.colorPrimaryDark, R.color.pspdf__color_dark)
            submenuBackgroundColor = styledAttrs.getThemeColor(context, R.styleable.pspdf__ContextualToolbar_pspdf__submenuBackgroundColor, androidx.appcompat.R.attr.colorPrimary, R.color.pspdf__color)
            submenuBorderColor = styledAttrs.getThemeColor(context, R.styleable.pspdf__ContextualToolbar_pspdf__submenuBorderColor, androidx.appcompat.R.attr.colorPrimary, R.color.pspdf__color)
            // These three skip the theme attribute and go straight from the style value to the
            // resource colour.
            iconsColor = styledAttrs.getColorWithDefault(context, R.styleable.pspdf__ContextualToolbar_pspdf__iconsColor, R.color.pspdf__color_white)
            iconsColorActivated = styledAttrs.getColorWithDefault(context, R.styleable.pspdf__ContextualToolbar_pspdf__iconsColorActivated, R.color.pspdf__color_white)
            alternateBackgroundColor =
                styledAttrs.getColorWithDefault(context, R.styleable.pspdf__ContextualToolbar_pspdf__alternateBackgroundColor, R.color.pspdf__gray_10)
            // Recycled only on this branch, the only one that obtained an array.
            styledAttrs.recycle()
        } else {
            // These match the last fallback of each lookup above, so a context without a theme
            // ends up like a theme that sets nothing; keep both in step.
            backgroundColor = ContextCompat.getColor(context, R.color.pspdf__color_dark)
            borderColor = ContextCompat.getColor(context, R.color.pspdf__color_dark)
            submenuBackgroundColor = ContextCompat.getColor(context, R.color.pspdf__color)
            submenuBorderColor = ContextCompat.getColor(context, R.color.pspdf__color)
            iconsColor = ContextCompat.getColor(context, R.color.pspdf__color_white)
            iconsColorActivated = ContextCompat.getColor(context, R.color.pspdf__color_white)
            alternateBackgroundColor = ContextCompat.getColor(context, R.color.pspdf__gray_10)
        }
    }
}
