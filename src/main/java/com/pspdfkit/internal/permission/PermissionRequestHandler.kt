package com.pspdfkit.internal.permission

import android.content.Context
import android.os.Build
import androidx.fragment.app.FragmentManager
import com.pspdfkit.R

/**
 * Implementations check a set of permissions, request them when needed and report a single Boolean
 * to the callback.
 */
internal interface PermissionRequestHandler {
    /**
     * Permission requester fetches the permission required to access the files on the device.
     * It also handles the case of the permission being permanently denied.
     *
     * @param context The current context.
     * @param fragmentManager A fragment manager of permission dialog fragment.
     * @param permissionProvider A permission provider for checking if a permission has been granted.
     * @param callback The callback is execute when permission is granted or denied.
     */
    fun requestPermission(
        context: Context,
        fragmentManager: FragmentManager,
        permissionProvider: PermissionProvider,
        callback: (Boolean) -> Unit
    )

    /**
     * Checks if the permission is granted.
     */
    fun isGranted(permission: String): Boolean

    /**
     * Each factory call returns a new requester for a fixed set of permissions.
     */
    companion object PermissionRequestFactory {

        /**
         * Creates a permission requester necessary to access the files on the device.
         * From sdk version 29 on only read external storage permission is requested, below that write permission too.
         */
        fun createStoragePermission(): PermissionRequestHandler {
            return PermissionRequester(
                permissions = if (Build.VERSION.SDK_INT >= 29) {
                    // API level 29 is Android 10.
                    arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                } else {
                    arrayOf(
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                },
                rationaleStringRes = R.string.pspdf__permission_rationale_local_access_denied_permanently
            )
        }

        /**
         * The rationale string is shown when the user can no longer be asked directly.
         */
        fun createRecordAudioPermission(): PermissionRequestHandler {
            return PermissionRequester(
                permissions = arrayOf(android.Manifest.permission.RECORD_AUDIO),
                rationaleStringRes = R.string.pspdf__permission_rationale_record_audio_denied_permanently
            )
        }
    }
}
