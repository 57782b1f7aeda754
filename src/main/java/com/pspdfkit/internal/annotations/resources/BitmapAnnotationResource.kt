/*
 * Links an annotation to an image stored by the native resource manager. The image starts as a
 * Bitmap, as already-encoded bytes, or as the id of an existing native resource; the Bitmap and
 * byte constructors mark the resource as needing both apply and save. applyToNative encodes the
 * bitmap if needed, passes the bytes to the native manager and reads back the new resource id. It
 * then drops the local bitmap and bytes, so later reads go through loadBitmap, which rebuilds a
 * Bitmap from that id. Applying, loading and id-based checks all need the annotation to be
 * attached.
 */
package com.pspdfkit.internal.annotations.resources

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.internal.document.DataProviderShim
import com.pspdfkit.internal.document.providers.ByteArrayDataProvider
import com.pspdfkit.internal.jni.NativeImageScaleMode
import com.pspdfkit.utils.PdfLog
import com.pspdfkit.utils.Size
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.ceil

/**
 * keepAspectRatio only matters in applyToNative when a bitmap is held; the byte and id
 * constructors pass false.
 */
open class BitmapAnnotationResource internal constructor(private val annotation: Annotation, private val keepAspectRatio: Boolean = false) : AnnotationResource() {

    private var bitmap: Bitmap? = null
    private var imageResourceId: String? = null
    private var compressedBitmap: ByteArray? = null

    /**
     * The bytes are sent as they are at apply time, because compressBitmap returns existing bytes
     * without re-encoding.
     */
    internal constructor(annotation: Annotation, compressedBitmap: ByteArray) : this(annotation, false) {
        this.compressedBitmap = compressedBitmap
        setNeedsApply(true)
        setNeedsSave(true)
    }

    /**
     * Points at an image the native side already stores, so neither apply nor save is marked as
     * pending.
     */
    internal constructor(annotation: Annotation, imageResourceId: String) : this(annotation, false) {
        this.imageResourceId = imageResourceId
    }

    internal constructor(annotation: Annotation, bitmap: Bitmap) : this(annotation, bitmap, false)

    internal constructor(annotation: Annotation, bitmap: Bitmap, keepAspectRatio: Boolean) : this(annotation, keepAspectRatio) {
        this.bitmap = bitmap
        setNeedsApply(true)
        setNeedsSave(true)
    }

    /**
     * Changes no flags, so a bitmap set here is only applied if needsApply is already set.
     */
    internal fun setBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
    }

    internal fun setCompressedBitmap(compressedBitmap: ByteArray?) {
        this.compressedBitmap = compressedBitmap
    }

    override fun applyToNative(): Boolean {
        if (!annotation.isAttached) {
            return false
        }

        if (!needsApply) {
            return false
        }

        val nativeAnnotation = annotation.internal.requireNativeAnnotation()
        // With neither a bitmap nor bytes there is nothing to send, and needsApply stays set.
        val compressedBitmap = compressBitmap() ?: return false

        val dataProvider = DataProviderShim(ByteArrayDataProvider(compressedBitmap))
        val imageResourceManager = annotation.internal.nativeResourceManager

        // The matrix fits the bitmap's full pixel rect into the box size and centers it. For
        // example, a 200x100 bitmap in a 100x100 box scales by 0.5 to 100x50, with 25 units of
        // vertical offset. Without a bitmap or aspect ratio, native scale-to-fill stretches the
        // image instead.
        if (bitmap != null && keepAspectRatio) {
            val boundingBox = annotation.boundingBox
            // Sorting orders the edges so that width() and height() below are not negative.
            boundingBox.sort()

            val matrix = Matrix()
            matrix.setRectToRect(
                RectF(0f, 0f, bitmap!!.width.toFloat(), bitmap!!.height.toFloat()),
                RectF(0f, 0f, boundingBox.width(), boundingBox.height()),
                Matrix.ScaleToFit.CENTER
            )
            imageResourceManager.setImageResource(
                nativeAnnotation,
                RectF(0f, 0f, bitmap!!.width.toFloat(), bitmap!!.height.toFloat()),
                matrix,
                null,
                dataProvider
            )
        } else {
            imageResourceManager.setImageResource(
                nativeAnnotation,
                null,
                null,
                NativeImageScaleMode.SCALE_TO_FILL,
                dataProvider
            )
        }

        // Store the id of the image resource that was just set.
        imageResourceId = imageResourceManager.findImageResource(nativeAnnotation)
        // A null or empty id means the image was not stored; needsApply and the local data stay
        // set, so a later call can try again.
        if (imageResourceId == null || imageResourceId?.isEmpty() == true) {
            PdfLog.e(TAG, "Couldn't set annotation bitmap")
            return false
        }

        // Set internal flag as resource is applied now.
        setNeedsApply(false)
        // Reset them after resource is applied.
        bitmap = null
        // From here the image is reached only through imageResourceId, for example via loadBitmap.
        this.compressedBitmap = null
        return true
    }

    internal fun getAnnotation(): Annotation {
        return annotation
    }

    /**
     * Returns the held bitmap if it has not been applied yet; otherwise it decodes the native
     * resource into a new ARGB_8888 bitmap on each call, without caching it.
     */
    internal fun loadBitmap(): Bitmap? {
        // If it's not already set and it's possible to load...
        if (bitmap != null) {
            return bitmap!!
        }

        val nativeAnnotation = annotation.internal.nativeAnnotation
        val imageResourceId = imageResourceId
        if (imageResourceId == null || !annotation.isAttached || nativeAnnotation == null) {
            return null
        }

        val imageResourceInfo = annotation.internal.nativeResourceManager.getImageInformation(nativeAnnotation, imageResourceId) ?: return null

        // Create the bitmap for the resource.
        val originalSize = imageResourceInfo.originalSize
        // Falls back to the absolute size of the resource rect when the original size is unknown.
        // Fractional sizes are rounded up, e.g. 10.2x5 becomes an 11x5 bitmap.
        val size = originalSize
            ?: Size(abs(imageResourceInfo.rect.width()), abs(imageResourceInfo.rect.height()))
        val bitmap =
            Bitmap.createBitmap(ceil(size.width).toInt(), ceil(size.height).toInt(), Bitmap.Config.ARGB_8888)

        // Fetch the image resource.
        val resourceResult = annotation.internal.nativeResourceManager.getImageResource(nativeAnnotation, imageResourceId, bitmap)
        if (resourceResult.hasError) {
            PdfLog.e(TAG, "Couldn't retrieve annotation bitmap: %s", resourceResult.errorString)
            return null
        }

        // The native manager knows whether the image has alpha, so pass that on to the bitmap.
        bitmap.setHasAlpha(imageResourceInfo.hasAlpha)

        return bitmap
    }

    /**
     * Stores the encoded bytes in compressedBitmap, so repeated calls encode the bitmap only once.
     */
    protected fun compressBitmap(): ByteArray? {
        if (bitmap == null && compressedBitmap == null) {
            return null
        }

        if (compressedBitmap == null && bitmap != null) {
            val byteOutputStream = ByteArrayOutputStream()

            // If the image has transparency, we need to compress in PNG without any losses
            // so that the transparent parts are preserved.
            // JPEG does **not** support transparency.
            if (bitmap!!.hasAlpha()) {
                bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, byteOutputStream)
            } else {
                // Opaque bitmaps are encoded as lossy JPEG at quality 99.
                bitmap!!.compress(Bitmap.CompressFormat.JPEG, 99, byteOutputStream)
            }
            compressedBitmap = byteOutputStream.toByteArray()
        }
        return compressedBitmap
    }

    internal fun getImageResourceId(): String? {
        return imageResourceId
    }

    internal fun getCompressedBitmap(): ByteArray? {
        return compressedBitmap
    }

    internal fun getBitmap(): Bitmap? {
        return bitmap
    }

    /**
     * Data held locally counts even before apply. An id alone counts only if the annotation is
     * attached and the native manager still returns information for it.
     */
    internal open fun hasImageResource(): Boolean {
        if (bitmap != null || compressedBitmap != null) {
            return true
        }
        if (imageResourceId == null) {
            return false
        }

        // Try reading image information just to see if the image is attached.
        val nativeAnnotation = annotation.internal.nativeAnnotation
        return nativeAnnotation != null && annotation.isAttached
                && annotation.internal.nativeResourceManager.getImageInformation(nativeAnnotation, imageResourceId!!) != null
    }

    companion object {
        private const val TAG = "PSPDF.AnnotBitmapRes"
    }
}
