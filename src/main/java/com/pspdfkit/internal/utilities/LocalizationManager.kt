/*
 * Holds one process-wide LocalizationListener and creates a DefaultLocalizationListener on first
 * read when none was set.
 */
package com.pspdfkit.internal.utilities

import com.pspdfkit.listeners.DefaultLocalizationListener
import com.pspdfkit.listeners.LocalizationListener

object LocalizationManager {

    private var localizationListener: LocalizationListener? = null

    fun setLocalizationListener(localizationListener: LocalizationListener) {
        this.localizationListener = localizationListener
    }

    /**
     * Synchronized so that concurrent first reads create only one default; a listener set earlier
     * is returned unchanged.
     */
    @Synchronized
    fun getLocalizationListener(): LocalizationListener {
        if (localizationListener == null) {
            localizationListener = DefaultLocalizationListener()
        }
        return localizationListener!!
    }
}
