package com.pspdfkit.internal.preferences

import android.content.Context
import android.content.SharedPreferences
import com.pspdfkit.internal.utilities.StrictModeHelper

/**
 * Utility to store preferences values in an Application isolated manner.
 *
 * Uses a MODE_PRIVATE shared preference instance.
 *
 * @param context A Context, preferably an Application Context.
 * @param name The preferences store name.
 */
internal class PreferenceStore(context: Context, name: String) {
    /**
     * Getting the preferences may read the file from disk, so the StrictMode disk-read check is
     * suppressed for this call.
     */
    private val prefs: SharedPreferences = StrictModeHelper.ignoreDiskReadsStrictModeViolation { context.getSharedPreferences(name, Context.MODE_PRIVATE) }
    /**
     * Unlike the typed getters, this read is not wrapped in the StrictMode suppression.
     */
    fun getAllEntries(): Map<String, Any?> {
        return prefs.all
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        StrictModeHelper.ignoreDiskReadsStrictModeViolation { prefs.getBoolean(key, defaultValue) }

    fun getInt(key: String, defaultValue: Int): Int =
        StrictModeHelper.ignoreDiskReadsStrictModeViolation { prefs.getInt(key, defaultValue) }

    fun getFloat(key: String, defaultValue: Float): Float =
        StrictModeHelper.ignoreDiskReadsStrictModeViolation { prefs.getFloat(key, defaultValue) }

    fun getString(key: String, defaultValue: String?): String? =
        StrictModeHelper.ignoreDiskReadsStrictModeViolation { prefs.getString(key, defaultValue) }

    /**
     * Nothing is saved until the caller applies or commits the returned editor.
     */
    fun edit(): SharedPreferences.Editor = prefs.edit()

    fun contains(key: String): Boolean = prefs.contains(key)
}
