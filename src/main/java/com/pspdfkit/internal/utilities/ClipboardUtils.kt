package com.pspdfkit.internal.utilities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.pspdfkit.utils.PdfLog

/** Clipboard-Utilities. */
internal object ClipboardUtils {
    /**
     * Copies a text to the clipboard.
     *
     * @param text Text to be copied to the clipboard. If empty or null will not be copied
     * @param label An optional user-visible label for this clip.
     * @param context A context.
     * @param successToast A string shown in a toast if successful, 0 to disable toast.
     * @param failToast A string shown in a toast if unsuccessful, 0 to disable toast.
     * @param toastDuration As specified by [android.widget.Toast.makeText]. The default is 0.
     * @return true if successful, false otherwise
     */
    @JvmStatic
    @JvmOverloads
    fun copyTextToClipboard(
        text: CharSequence?,
        label: CharSequence = "",
        context: Context? = null,
        @StringRes successToast: Int = 0,
        @StringRes failToast: Int = 0,
        toastDuration: Int = 0,
    ): Boolean =
        if (!text.isNullOrEmpty()) {
            // Only non-empty text reaches the clipboard. Null or empty text returns false without
            // a toast.
            copyToClipboard(
                ClipData.newPlainText(label, text),
                context,
                successToast,
                failToast,
                toastDuration
            )
        } else {
            // Nothing was copied, so the fail toast is not shown either.
            false
        }

    /**
     * Copies content to the clipboard.
     *
     * @param data The [ClipData] instance to be copied to the clipboard.
     * @param context A context.
     * @param successToast A string shown in a toast if successful, 0 to disable toast.
     * @param failToast A string shown in a toast if unsuccessful, 0 to disable toast.
     * @param toastDuration As specified by [android.widget.Toast.makeText]. The default is 0.
     * @return true if successful, false otherwise
     */
    @JvmStatic
    @JvmOverloads
    fun copyToClipboard(
        data: ClipData,
        context: Context? = null,
        @StringRes successToast: Int = 0,
        @StringRes failToast: Int = 0,
        toastDuration: Int = 0,
    ): Boolean {
        // Without a caller context the ContextHolder context is used, so copying still works. If
        // there is no clipboard service, this returns false with no toast.
        val systemService =
            ContextCompat.getSystemService(
                context ?: ContextHolder.context,
                ClipboardManager::class.java
            )
                ?: return false
        // Any throwable from setPrimaryClip is logged and reported as false instead of being
        // propagated.
        val success =
            try {
                systemService.setPrimaryClip(data)
                true
            } catch (t: Throwable) {
                PdfLog.w("PSPDF.ClipboardUtils", t, "Error on setPrimaryClip")
                false
            }

        // A toast needs a caller-supplied context and the main thread. Elsewhere the copy still
        // happens silently.
        if (context != null && Looper.myLooper() == Looper.getMainLooper()) {
            // A resource id of 0 or below disables that toast.
            val toastString =
                if (success && successToast > 0) {
                    context.getString(successToast)
                } else if (!success && failToast > 0) {
                    context.getString(failToast)
                } else {
                    null
                }

            if (toastString != null) {
                Toast.makeText(context, toastString, toastDuration).show()
            }
        }
        return success
    }
}
