package com.pspdfkit.internal.configuration.theming

import android.content.Context
import android.content.res.TypedArray
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.pspdfkit.R

/**
 * The theme of measurement tool's toolbar and overlay.
 */
class MeasurementToolTheme(private val context: Context) {
    /**
     * Must stay above the init block, since property initializers and init blocks run in
     * declaration order.
     */
    private val styledAttributes: TypedArray = context.theme
        .obtainStyledAttributes(null,
            R.styleable.pspdf__MeasurementTool,
            R.attr.pspdf__measurementToolsStyle,
            R.style.PSPDFKit_MeasurementTools
        )

    /**
     * The color of the popup displaying the value of the measurement annotation, next to it.
     */
    @ColorInt
    val measurementValuePopupBackgroundColor: Int

    /**
     * Background color of scale selection list item in the toolbar.
     */
    @ColorInt
    val scaleListItemBackgroundColor: Int

    /**
     * The color of the check icon that appears on the selected scale in the scale selection list.
     */
    @ColorInt
    val scaleListItemCheckColor: Int

    init {
        // Each colour takes its resource fallback only when neither the theme's measurement style
        // nor the default style sets it; the fallback is resolved even when unused.
        measurementValuePopupBackgroundColor = styledAttributes.getColor(
            R.styleable.pspdf__MeasurementTool_pspdf__measurementValuePopupBackgroundColor,
            ContextCompat.getColor(context, R.color.pspdf__measurement_popup_value_background)
        )
        scaleListItemBackgroundColor = styledAttributes.getColor(
            R.styleable.pspdf__MeasurementTool_pspdf__scaleListItemBackgroundColor,
            ContextCompat.getColor(context, R.color.pspdf__color_white)
        )
        // The check colour defaults to dark blue, set apart from the white item background.
        scaleListItemCheckColor = styledAttributes.getColor(
            R.styleable.pspdf__MeasurementTool_pspdf__scaleListItemCheckColor,
            ContextCompat.getColor(context, R.color.pspdf__color_dark_blue)
        )
        styledAttributes.recycle()
    }
}
