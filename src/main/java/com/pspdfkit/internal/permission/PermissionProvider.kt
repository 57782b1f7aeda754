package com.pspdfkit.internal.permission

import android.content.Context

/**
 * Provides an easy way to check if a required permission has been granted, and also can verify
 * if the required permissions has been declared in the manifest or not.
 */
internal interface PermissionProvider {

    /**
     * Checks if a permission has been granted already.
     */
    fun isGranted(permission: String): Boolean

    /**
     * Checks if requested permissions has been declared in the manifest file.
     */
    fun isDeclaredInManifest(requiredPermission: String): Boolean

    /**
     * Callers depend only on the interface; the returned provider keeps just the application
     * context.
     */
    companion object PermissionProviderFactory {
        @JvmStatic
        fun create(context: Context): PermissionProvider {
            return ContextPermissionProvider(context)
        }
    }
}
