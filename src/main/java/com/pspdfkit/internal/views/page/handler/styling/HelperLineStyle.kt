package com.pspdfkit.internal.views.page.handler.styling

import android.content.Context
import android.content.res.Resources
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.pspdfkit.R

/**
 * Helper class to obtain the right style to use for helper lines.
 */
internal class HelperLineStyle(context: Context) {

    /** The color of helper lines. */
    @ColorInt val helperLineColor: Int

    init {
        val theme: Resources.Theme? = context.theme
        val sa = theme?.obtainStyledAttributes(null, R.styleable.pspdf__HelperLine, R.attr.pspdf__helperLineStyle, R.style.PSPDFKit_HelperLine)
        // Without a theme no attributes are read and the red color resource is used, the same as
        // when the style leaves the attribute unset.
        helperLineColor = sa?.getColor(R.styleable.pspdf__HelperLine_pspdf__helperLineColor, ContextCompat.getColor(context, R.color.pspdf__red))
            ?: ContextCompat.getColor(context, R.color.pspdf__red)
        sa?.recycle()
    }
}
