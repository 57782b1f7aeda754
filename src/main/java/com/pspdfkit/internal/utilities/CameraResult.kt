package com.pspdfkit.internal.utilities

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

/** Result of the camera availability check. */
internal sealed class CameraResult {

    /**
     * Should be used to indicate that the camera feature is available on the device and an image
     * has been successfully created for the capture.
     *
     * @param intentFlags The additional flags to apply to the capture intent.
     * @param tempImageUri The URI for the created image file.
     */
    internal data class Success(val intentFlags: Int, val tempImageUri: Uri) : CameraResult() {
        /**
         * Creates a new image capture intent that can be used to specify the captured image
         * destination.
         */
        fun createCaptureIntent(): Intent {
            // Setting flags replaces any flags the intent already had with intentFlags rather than
            // adding to them.
            return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                flags = intentFlags
                // EXTRA_OUTPUT makes the camera app write the full-size image to tempImageUri
                // instead of returning a thumbnail in the result data.
                putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri)
            }
        }
    }

    /** Should be used to indicate that the current device does not have a built-in camera. */
    internal data object NoCamera : CameraResult()

    /**
     * Should be used to indicate that the camera feature may be available but the temporary image
     * file could not be created.
     */
    internal data object FileCreationFailed : CameraResult()
}
