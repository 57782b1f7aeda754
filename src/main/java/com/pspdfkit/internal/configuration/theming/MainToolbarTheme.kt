package com.pspdfkit.internal.configuration.theming

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.StyleRes
import com.pspdfkit.R

/**
 * The theme of the main toolbar within the PDF activity.
 */
class MainToolbarTheme(private val context: Context) {
    /**
     * The background color of the main toolbar.
     */
    @ColorInt
    val backgroundColor: Int

    /**
     * The text color for the toolbar.
     */
    @ColorInt
    val textColor: Int

    /**
     * The theme used for the toolbar popups.
     */
    @StyleRes
    val popupTheme: Int

    /**
     * The tint color for the overlay of the activity title.
     */
    @ColorInt
    val activityTitleOverlayColor: Int

    init {
        // The toolbar array is recycled before the overlay array is obtained, so no toolbar reads
        // may move below that recycle.
        val styledAttrs = getMainToolbarAttributes(context)

        backgroundColor = styledAttrs.getThemeColor(context, R.styleable.pspdf__MainToolbar_pspdf__backgroundColor, androidx.appcompat.R.attr.colorPrimary, R.color.pspdf__color)
        textColor = styledAttrs.getColorWithDefault(context, R.styleable.pspdf__MainToolbar_pspdf__textColor, R.color.pspdf__color_white)
        // The light AppCompat overlay applies when the style names no popup theme.
        popupTheme =
            styledAttrs.getResourceId(R.styleable.pspdf__MainToolbar_pspdf__toolbarPopupTheme, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Light)

        styledAttrs.recycle()

        // The overlay style has no fallback style resource, so an unset title colour comes out
        // white.
        val overlayAttrs = getOverlayAttributes(context)
        activityTitleOverlayColor = overlayAttrs.getColorWithDefault(context, R.styleable.pspdf__PdfActivityOverlay_pspdf__activityTitleOverlayColor, R.color.pspdf__color_white)

        overlayAttrs.recycle()
    }
}
