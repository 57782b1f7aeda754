/*
 * Requests a fixed set of permissions and reports the outcome to a callback through a headless
 * PermissionDialogFragment. requestPermission first asks the PermissionProvider; only if some
 * permission is missing does it find or create the fragment, hand it the callback and rationale,
 * then add it and launch the request from the main looper.
 */
package com.pspdfkit.internal.permission

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager

/**
 * Requests a set of permissions through a headless [PermissionDialogFragment].
 */
internal open class PermissionRequester(
    private val permissions: Array<String>,
    @StringRes private val rationaleStringRes: Int
) : PermissionRequestHandler {
    override fun requestPermission(
        context: Context,
        fragmentManager: FragmentManager,
        permissionProvider: PermissionProvider,
        callback: (Boolean) -> Unit
    ) {
        // With every permission already granted, the callback receives true synchronously and no
        // fragment is touched; an empty permissions array also takes this path.
        if (allGranted(permissionProvider)) {
            callback(true)
            return
        }

        // A fragment found under FRAGMENT_TAG is reused, so its callback is replaced by this
        // call's callback.
        val dialog = (fragmentManager.findFragmentByTag(FRAGMENT_TAG) ?: PermissionDialogFragment(permissions))
            as PermissionDialogFragment

        dialog.setCallback(callback)
        dialog.setRationaleStringRes(rationaleStringRes)

        // Adding the fragment and launching the request are posted to the main looper.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            if (!dialog.isAdded) {
                // Commit the fragment first, launch the permission request after.
                fragmentManager.beginTransaction().add(dialog, FRAGMENT_TAG).commitNow()
            }
            // Skips launching when the fragment already has a request pending, including one
            // restored from saved state.
            if (!dialog.hasPendingRequest) {
                dialog.launchPermissionRequest()
            }
        }
    }

    override fun isGranted(permission: String): Boolean {
        return permissions.contains(permission)
    }

    private fun allGranted(permissionProvider: PermissionProvider): Boolean {
        return permissions.all { permissionProvider.isGranted(it) }
    }

    companion object {
        private const val FRAGMENT_TAG = "com.pspdfkit.internal.permission.AndroidPermissionDialogHandler.FRAGMENT_TAG"
    }
}
