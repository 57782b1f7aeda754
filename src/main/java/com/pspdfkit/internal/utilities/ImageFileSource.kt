/*
 * Declares an interface that reports whether an image file exists and wraps a Uri-returning
 * creator into a CameraResult.
 */
package com.pspdfkit.internal.utilities

import android.net.Uri

internal interface ImageFileSource {
    fun hasImageFile(): Boolean
    fun wrapImageFileCreator(imageFileCreator: () -> Uri?): CameraResult
}
