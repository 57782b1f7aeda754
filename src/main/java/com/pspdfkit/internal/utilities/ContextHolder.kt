/*
 * Stores one application Context for global use; the setter must run before any read, because
 * reading while unset throws IllegalStateException.
 */
package com.pspdfkit.internal.utilities

import android.content.Context

/**
 * Allows easy access to the application [Context].
 */
object ContextHolder {
    private var appContext: Context? = null

    var context: Context
        get() {
            return appContext
                ?: throw IllegalStateException("The application context should not be null. Please call fun setApplicationContext(context: Context) first")
        }
        set(value) {
            appContext = value
        }
}
