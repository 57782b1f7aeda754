package com.pspdfkit.internal.utilities

import android.net.Uri
import kotlin.jvm.functions.Function0

/**
 * Reports whether an image file exists, and wraps a Uri creator into a CameraResult.
 */
internal interface ImageFileSource {
    fun hasImageFile(): Boolean
    fun wrapImageFileCreator(imageFileCreator: Function0<Uri>): CameraResult
}
