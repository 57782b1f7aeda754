package com.pspdfkit.internal.permission

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.pspdfkit.utils.PackageManagerExtensions

/* This class
*   1. uses ContextCompat.checkSelfPermission to check if a permission has been granted.
*   2. Iterate the list of required permissions declared in the manifest.
* */
internal class ContextPermissionProvider(context: Context) : PermissionProvider {
    /**
     * Holds only the application context, so a provider built from an Activity does not keep that
     * Activity alive.
     */
    private val appContext: Context = context.applicationContext

    override fun isGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            appContext,
            permission,
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun isDeclaredInManifest(requiredPermission: String): Boolean {
        try {
            val packageManager = appContext.packageManager
            val packageName = appContext.packageName
            // GET_PERMISSIONS fills requestedPermissions, which is null when the manifest requests
            // none.
            val info = PackageManagerExtensions.getSupportPackageInfo(packageManager, packageName, PackageManager.GET_PERMISSIONS)

            info.requestedPermissions?.forEach {
                if (it == requiredPermission) return true
            }
        } catch (exception: PackageManager.NameNotFoundException) {
            // Nothing to do here
        }
        // Also false when the package cannot be found.
        return false
    }
}
