/*
 * Drops the document's cached bitmaps from the shared pool, keyed by its uid and page count, then
 * re-emits that same document, so it fits a flatMap step.
 */
package com.pspdfkit.internal.ui.redaction

import com.pspdfkit.document.PdfDocument
import com.pspdfkit.internal.InternalCacheHolder
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleSource
import io.reactivex.rxjava3.functions.Function

/** Invalidate the caches in the memory */
internal object ClearCacheFunction : Function<PdfDocument, SingleSource<out PdfDocument>> {
    /** Invalidate the caches in the memory */
    override fun apply(document: PdfDocument): SingleSource<out PdfDocument> {
        // andThen holds the document back until invalidation completes; if invalidation fails,
        // that error is emitted instead.
        return InternalCacheHolder.BitmapPool
                .getCache()
                .invalidateDocument(document.getUid(), document.getPageCount())
                .andThen(Single.just(document))
    }
}
