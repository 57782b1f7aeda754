/*
 * Resolves the four content-editing frame colors once, at construction, from the content-editing
 * style with theme fallbacks, and exposes them as read-only properties.
 */
package com.pspdfkit.internal.configuration.theming

import android.content.Context
import androidx.annotation.ColorInt
import com.pspdfkit.R
import com.pspdfkit.internal.utilities.RectUtils
import com.pspdfkit.internal.utilities.ThemeUtils

/**
 * The theme of content editing.
 */
class ContentEditingTheme(context: Context) {
    /**
     * The color for block frames.
     */
    val frameColor: Int

    /**
     * The inverted color for block frames.
     */
    @ColorInt
    val invertedFrameColor: Int

    /**
     * The color for edited block frames.
     */
    val editedFrameColor: Int

    /**
     * The inverted color for edited block frames.
     */
    @ColorInt
    val editedInvertedFrameColor: Int

    init {
        // Attributes come from the theme's pspdf__contentEditingStyle when it is set, and
        // otherwise from the PSPDFKit_ContentEditing default style.
        val styledAttrs = context.theme.obtainStyledAttributes(null, R.styleable.pspdf__ContentEditing, R.attr.pspdf__contentEditingStyle, R.style.PSPDFKit_ContentEditing)
        frameColor = styledAttrs.getColor(R.styleable.pspdf__ContentEditing_pspdf__textBlockFrameColor, ThemeUtils.resolveColorAttribute(context, R.attr.colorPrimary))
        editedFrameColor = styledAttrs.getColor(R.styleable.pspdf__ContentEditing_pspdf__editedTextBlockFrameColor, ThemeUtils.resolveColorAttribute(context, R.attr.colorPrimary))
        // Must run after the normal colors are assigned: when no inverted-mode color is styled,
        // the inverted color is derived from the already-resolved frame color.
        invertedFrameColor = styledAttrs.getColor(R.styleable.pspdf__ContentEditing_pspdf__textBlockFrameColorInvertedMode, RectUtils.invertColor(frameColor))
        editedInvertedFrameColor = styledAttrs.getColor(R.styleable.pspdf__ContentEditing_pspdf__editedTextBlockFrameColorInvertedMode, RectUtils.invertColor(editedFrameColor))
        // Releases the TypedArray, so every read from it has to come before this call.
        styledAttrs.recycle()
    }
}
