/*
 * Reports whether the device has any camera and, only when it does, asks a caller-supplied creator
 * for a target image Uri, turning each outcome into a CameraResult.
 */
package com.pspdfkit.internal.utilities

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri

/**
 * Checks for a camera and prepares the data needed for a camera capture.
 */
internal class CameraCaptureHandler(context: Context) : ImageFileSource {
    private val appContext = context

    override fun hasImageFile(): Boolean {
        return appContext.packageManager
            .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }

    override fun wrapImageFileCreator(imageFileCreator: () -> Uri?): CameraResult {
        // The camera check runs first, so the creator is never invoked without a camera.
        if (!hasImageFile()) return CameraResult.NoCamera
        val imageUri = imageFileCreator() ?: return CameraResult.FileCreationFailed
        return CameraResult.Success(67, imageUri)
    }
}
