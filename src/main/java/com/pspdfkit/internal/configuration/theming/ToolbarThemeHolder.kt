/*
 * Builds each toolbar theme lazily on first access and reuses it afterwards, so attribute
 * resolution runs at most once per holder.
 */
package com.pspdfkit.internal.configuration.theming

import android.content.Context

/**
 * Themes for the default toolbars.
 */
internal class ToolbarThemeHolder(private val context: Context) {
    /**
     * The default lazy is synchronized, so concurrent first reads still build a single instance.
     */
    private val mainToolbarLazy = lazy { createMainToolbar(context) }
    val mainToolbar: MainToolbarTheme get() = mainToolbarLazy.value

    private val contextualToolbarLazy = lazy { createContextualToolbar(context) }
    val contextualToolbar: ContextualToolbarTheme get() =  contextualToolbarLazy.value

    private fun createMainToolbar(context: Context): MainToolbarTheme {
        return MainToolbarTheme(context)
    }

    private fun createContextualToolbar(context: Context): ContextualToolbarTheme {
        return ContextualToolbarTheme(context)
    }
}
