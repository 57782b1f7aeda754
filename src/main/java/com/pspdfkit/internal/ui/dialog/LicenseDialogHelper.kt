/*
 * Shows an alert dialog listing the native license data as a JSON string over the activity
 * currently held by ActivityHolder.
 */
package com.pspdfkit.internal.ui.dialog

import android.app.AlertDialog
import com.pspdfkit.R
import com.pspdfkit.internal.jni.NativeLicense
import com.pspdfkit.internal.utilities.ActivityHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun showLicenseDialog():Boolean {
    // Returns false without showing anything when no activity is held.
    val activity = ActivityHolder.getActivity() ?: return false
    // The dialog is built and shown on the main dispatcher, while true is returned at once, before
    // the dialog appears.
    CoroutineScope(Dispatchers.Main).launch {
        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setTitle("PSPDFKit for Android 2024.9.1")
            .setMessage(NativeLicense.rawJsonString())
            .setPositiveButton(activity.getText(R.string.pspdf__ok), null)
            .create()
            .show()
    }
    return true
}
