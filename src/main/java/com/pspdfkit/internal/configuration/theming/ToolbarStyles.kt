/*
 * Obtains the main toolbar and activity overlay attribute arrays for the theme classes and
 * resolves the toolbar theme overlay; callers of the obtaining functions must recycle the
 * TypedArray they get back.
 */
package com.pspdfkit.internal.configuration.theming

import android.content.Context
import android.content.res.TypedArray
import com.pspdfkit.R

internal fun getMainToolbarAttributes(context: Context) = obtainMainToolbarAttributes(context)

internal fun getOverlayAttributes(context: Context) = obtainOverlayAttributes(context)

private fun obtainMainToolbarAttributes(context: Context): TypedArray =
    context.theme.obtainStyledAttributes(null, R.styleable.pspdf__MainToolbar, R.attr.pspdf__mainToolbarStyle, R.style.PSPDFKit_MainToolbar)

/**
 * The default style resource is 0, so only the theme's overlay style attribute can supply values
 * here.
 */
private fun obtainOverlayAttributes(context: Context): TypedArray =
    context.theme.obtainStyledAttributes(null, R.styleable.pspdf__PdfActivityOverlay, R.attr.pspdf__PdfActivityOverlayStyle, 0)

internal fun getToolbarThemeResId(context: Context): Int {
    val styledAttrs = obtainMainToolbarAttributes(context)
    val themeResId = styledAttrs.getResourceId(R.styleable.pspdf__MainToolbar_pspdf__toolbarTheme, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark_ActionBar)
    styledAttrs.recycle()
    return themeResId
}
