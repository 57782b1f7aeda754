package com.pspdfkit.internal.bitmaps

import android.graphics.Bitmap
import com.pspdfkit.internal.rendering.options.RenderOptions
import com.pspdfkit.internal.utilities.bitmap.ManagedBitmap

/** A bitmap that can be cached with its render options. */
internal class CachedBitmap(
    val managedBitmap: ManagedBitmap,
    renderOptions: RenderOptions,
) {
    /** The stored bitmap. */
    val bitmap: Bitmap
        get() = managedBitmap.bitmap

    /** Conveniently allows checks for changed render options. */
    private val renderOptionsHash: Int

    /**
     * Holds a reference on the managed bitmap while this entry exists. Only a hash of the options
     * is stored, so matching compares hashes, not options.
     */
    init {
        managedBitmap.acquire()
        renderOptionsHash = RenderOptionsHasher.hash(renderOptions)
    }

    /**
     * Check if the stored bitmap's render options match the provided options, and can be reused (because the options are unchanged).
     */
    fun matchesRenderOptions(renderOptions: RenderOptions) =
        RenderOptionsHasher.hash(renderOptions) == renderOptionsHash
}
