package com.pspdfkit.internal.permission

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.pspdfkit.R

/**
 * Transparent headless fragment used only as a (magical) vessel for showing permission dialog without the need of passing activity instance.
 */
internal class PermissionDialogFragment() : Fragment() {
    // The permissions travel in the arguments, so the fragment manager can recreate this fragment.
    constructor(permissions: Array<String>) : this() {
        arguments = Bundle().apply { putStringArray("permissions", permissions) }
    }

    private val permissions: Array<String> get() = requireArguments().getStringArray("permissions")!!

    companion object {

        /**
         * Delivers the result of a permission request and offers the app settings
         * when no rationale should be shown anymore.
         */
        private fun onPermissionsResult(fragment: PermissionDialogFragment, grantResults: Map<String, Boolean>) {
            fragment.hasPendingRequest = false
            // The first branch needs one true result per requested permission; the second accepts
            // any true result. An empty result map reaches the denied path.
            if (fragment.allPermissionsGranted()) {
                // Every requested permission has to be granted.
                if (grantResults.size == fragment.permissions.size && grantResults.values.all { it }) {
                    // All permissions are granted.
                    fragment.deliverResult(true)
                    return
                }
            } else {
                // A single granted permission is enough.
                if (grantResults.isNotEmpty() && grantResults.values.any { it }) {
                    fragment.deliverResult(true)
                    return
                }
            }

            // When no rationale should be shown for the first permission, point the user to the app settings.
            if (!fragment.shouldShowRequestPermissionRationale(fragment.permissions.first()) && fragment.context != null) {
                // Show Settings dialog.
                fragment.showSettingsDialog(fragment.context)
                return
            }
            // While the settings dialog is shown, dismissing that dialog delivers false.
            fragment.deliverResult(false)
        }

        private fun ignoreActivityResult(result: ActivityResult) {
            // The result of the settings screen is not used.
        }

        /**
         * Cancelling also fires the dismiss listener, which reports false.
         */
        private fun onNegativeClick(di: DialogInterface, @Suppress("UNUSED_PARAMETER") which: Int) {
            di.cancel()
        }

        private fun onOpenSettingsClick(
            context: Context,
            fragment: PermissionDialogFragment,
            di: DialogInterface,
            @Suppress("UNUSED_PARAMETER") which: Int,
        ) {
            // Dismissing fires onDismiss, so false is delivered once the settings screen is launched;
            // returning from settings triggers no new check.
            val appSettingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // A URI like package:com.example.app opens this app's details page.
            val uri = Uri.fromParts("package", context.packageName, null)
            appSettingsIntent.setData(uri)

            fragment.settingsMenuLauncher.launch(appSettingsIntent)
            di.dismiss()
        }

        private fun onDismiss(fragment: PermissionDialogFragment, dui: DialogInterface) {
            fragment.deliverResult(false)
        }
    }

    private lateinit var settingsMenuLauncher: ActivityResultLauncher<Intent>
    private lateinit var permissionsRequestLauncher: ActivityResultLauncher<Array<String>>
    /**
     * Stays 0 until setRationaleStringRes runs; showSettingsDialog resolves it with getString.
     */
    private var rationaleStringRes: Int = 0

    private var callback: ((Boolean) -> Unit)? = null
    /**
     * Set when a result arrives while not resumed, so removal waits for onResume.
     */
    private var removeOnResume = false

    /** Whether or not a permission request is currently pending. */
    var hasPendingRequest = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restored after recreation so the requester's check sees the saved value.
        hasPendingRequest = savedInstanceState?.getBoolean("hasPendingRequest", false) ?: false

        // Launchers must be registered before the fragment is started; launching before this runs
        // fails on the uninitialized lateinit.
        permissionsRequestLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { onPermissionsResult(this, it) }
        settingsMenuLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { ignoreActivityResult(it) }
    }

    override fun onResume() {
        super.onResume()

        if (removeOnResume) {
            removeOnResume = false

            if (isAdded) {
                parentFragmentManager.beginTransaction()
                    .remove(this)
                    .commit()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("hasPendingRequest", hasPendingRequest)
    }

    fun setCallback(callback: ((Boolean) -> Unit)?) {
        this.callback = callback
    }

    fun setRationaleStringRes(@StringRes value: Int) {
        this.rationaleStringRes = value
    }

    fun launchPermissionRequest() {
        hasPendingRequest = true
        permissionsRequestLauncher.launch(permissions)
    }

    private fun allPermissionsGranted(): Boolean {
        for (permission in permissions) {
            if (!PermissionRequestHandler.createStoragePermission().isGranted(permission)) {
                return true
            }
        }
        return false
    }

    /**
     * The callback runs before removal and stays set, so any later delivery invokes it again.
     */
    private fun deliverResult(result: Boolean) {
        callback?.invoke(result)

        // Removal is only committed while resumed, since a commit after state was saved throws.
        if (isResumed) {
            if (isAdded) {
                // If the fragment is already resumed, we can remove it immediately.
                parentFragmentManager.beginTransaction()
                    .remove(this)
                    .commit()
            }
        } else {
            // Else, we have to wait for the next call to onResume to remove the fragment.
            removeOnResume = true
        }
    }

    private fun showSettingsDialog(context: Context?) {
        // Without a context no dialog is shown; the caller still delivers false.
        context ?: return

        AlertDialog.Builder(context).apply {
            setMessage(context.getString(rationaleStringRes))
            setNegativeButton(context.getString(R.string.pspdf__cancel), ::onNegativeClick)
            // The positive button needs this fragment to reach its settings launcher.
            setPositiveButton(context.getString(R.string.pspdf__open_settings)) { d, which -> onOpenSettingsClick(context, this@PermissionDialogFragment, d, which) }
            setOnDismissListener { onDismiss(this@PermissionDialogFragment, it) }
            setCancelable(true)
            show()
        }
    }
}
