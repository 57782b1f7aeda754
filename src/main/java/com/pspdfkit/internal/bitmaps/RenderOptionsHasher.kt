/*
 * Reduces a RenderOptions to one Int by hashing a fixed set of its fields, so two option sets can
 * be compared by that hash alone.
 */
package com.pspdfkit.internal.bitmaps

import com.pspdfkit.internal.rendering.options.RenderOptions
import java.util.Objects

/** Centralized hashing logic for [RenderOptions]. */
internal object RenderOptionsHasher {
    /**
     * Create a hash for the provided `options`.
     */
    fun hash(options: RenderOptions): Int = hashOptions(options)

    /**
     * Only the listed fields take part, so a change in any other RenderOptions field leaves the
     * hash unchanged. Equal hashes do not prove equal options, since different inputs can collide.
     */
    private fun hashOptions(options: RenderOptions): Int =
        Objects.hash(
            options.pageBackgroundColor,
            options.invertColors,
            options.grayscale,
            options.formHighlightColor,
            options.formItemHighlightColor,
            options.formRequiredFieldBorderColor,
            options.signatureOverlayBackgroundColor,
            options.excludedAnnotationTypes,
            options.renderRedactionPreview,
            options.showSignatureOverlay,
            options.drawableProviders,
        )
}
