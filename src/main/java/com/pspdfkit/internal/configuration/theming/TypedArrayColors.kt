package com.pspdfkit.internal.configuration.theming

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.TypedValue
import androidx.core.content.ContextCompat

/**
 * Returns the color from the [styleAttributeResId]. If it is not set, it returns from the theme attribute [themeAttributeResId].
 * If the theme color is not set, use the [fallbackColorResId].
 */
internal fun TypedArray.getThemeColor(context: Context, styleAttributeResId: Int, themeAttributeResId: Int, fallbackColorResId: Int): Int {
    // First use colour specified in style, if any.
    if (hasValue(styleAttributeResId) && hasColorValue(styleAttributeResId)) {
        // Both checks above have passed, so the transparent default is not expected to be used
        // here.
        return getColor(styleAttributeResId, Color.TRANSPARENT)
    }

    // Otherwise try using theme attribute.
    val themeColorAttribute = TypedValue()
    // Passing true follows references, so an attribute pointing at a colour resource yields the
    // colour itself in data.
    if (context.theme.resolveAttribute(themeAttributeResId, themeColorAttribute, true)) {
        return themeColorAttribute.data
    }

    // Return the fallback colour.
    return ContextCompat.getColor(context, fallbackColorResId)
}

/**
 * Returns the color from the [styleAttributeResId]. If it is not set, return the [fallbackColorResId].
 */
internal fun TypedArray.getColorWithDefault(context: Context, styleAttributeResId: Int, fallbackColorResId: Int): Int {
    // Use colour specified in style, if any.
    if (hasValue(styleAttributeResId) && hasColorValue(styleAttributeResId)) {
        return getColor(styleAttributeResId, Color.TRANSPARENT)
    }

    // Return the fallback colour.
    return ContextCompat.getColor(context, fallbackColorResId)
}

/**
 * Returns whether the value at [resId] is null, an integer or a string.
 */
internal fun TypedArray.hasColorValue(resId: Int): Boolean {
    val resolvedValue = TypedValue()
    if (this.getValue(resId, resolvedValue)) {
        val type = resolvedValue.type
        // The integer range includes the colour literal types; any other type, such as a dimension
        // or float, counts as no colour.
        return type == TypedValue.TYPE_NULL || type >= TypedValue.TYPE_FIRST_INT && type <= TypedValue.TYPE_LAST_INT || type == TypedValue.TYPE_STRING
    }
    return false
}
