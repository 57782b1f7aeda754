/*
 * Reads two AndroidManifest meta-data values for the app's own package and caches them in fields:
 * a legacy-signing flag that loadMetaData must fill before isLegacySigningEnabled reads it, and a
 * YouTube API key looked up on first request.
 */
package com.pspdfkit.internal.utilities

import android.content.Context
import android.content.pm.PackageManager
import com.pspdfkit.utils.PdfLog
import com.pspdfkit.utils.getMetaData

/**
 * Used to fetch meta-data from AndroidManifest
 */
class MetaDataProvider {
    private val forceLegacySigningKey = "pspdfkit_force_use_legacy_signing_feature"
    /**
     * Null means loadMetaData has not run yet, so isLegacySigningEnabled logs a warning and
     * reports false.
     */
    private var legacySigningEnabled: Boolean? = null

    fun loadMetaData(context: Context) {
        if (legacySigningEnabled == null) {
            // Set before the lookup so a missing package still leaves false, and later calls skip
            // the lookup.
            legacySigningEnabled = false
            try {
                legacySigningEnabled = context.packageManager.getMetaData(
                    context.packageName,
                )?.getBoolean(forceLegacySigningKey)
                    ?: false
            } catch (ignored: PackageManager.NameNotFoundException) {
                // If the package isn't valid anymore, let's not load anything.
            }
        }
    }

    fun isLegacySigningEnabled(): Boolean {
        if (legacySigningEnabled == null) {
            PdfLog.w(TAG, "Signature feature availability has not been initialized correctly.")
            return false
        }
        return legacySigningEnabled!!
    }

    private val youtubeApiKeyName = "youtube_api_key"
    private var youtubeApiKey: String? = null

    fun getYoutubeApiKey(context: Context): String? {
        // A null result is not cached, so a missing key is looked up again on each call.
        if (youtubeApiKey == null) {
            try {
                youtubeApiKey = context.packageManager.getMetaData(
                    context.packageName,
                )?.getString(youtubeApiKeyName)
            } catch (ignored: PackageManager.NameNotFoundException) {
                PdfLog.e(TAG, "YouTube API key not found in AndroidManifest.")
            }
        }
        return youtubeApiKey
    }

    companion object {
        private const val TAG = "PSPDF.MetaData"
    }
}
