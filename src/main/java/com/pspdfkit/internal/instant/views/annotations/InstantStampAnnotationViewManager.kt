/*
 * Extends the base annotation view manager so that stamp annotations carrying a bitmap get an
 * InstantStampAnnotationView, while all other annotations fall through to the base implementation.
 * Stamp views come from a pool and are added to annotationViews when shouldTrackView allows.
 * removeView returns them to the pool and drops them from that list, so creation and removal have
 * to pair up for views to be reused.
 */
package com.pspdfkit.internal.instant.views.annotations

import android.content.Context
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.annotations.AnnotationType
import com.pspdfkit.annotations.StampAnnotation
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.instant.ui.InstantPdfFragment
import com.pspdfkit.internal.utilities.recycler.RecyclerPool
import com.pspdfkit.internal.views.annotations.AnnotationView
import com.pspdfkit.internal.views.annotations.AnnotationViewManager2
import com.pspdfkit.ui.rendering.AnnotationOverlayRenderStrategy

/**
 * Returns Instant specific [AnnotationView] for Stamp annotation with the bitmap.
 */
internal class InstantStampAnnotationViewManager(
    context: Context,
    fragment: InstantPdfFragment,
    configuration: PdfConfiguration
) : AnnotationViewManager2(context, fragment, configuration) {

    /**
     * Holds reusable stamp views, which are handed out in createAnnotationView and given back in
     * removeView.
     */
    private val stampViewPool = RecyclerPool<InstantStampAnnotationView>(3)

    override fun createAnnotationView(
        annotation: Annotation,
        annotationRenderStrategy: AnnotationOverlayRenderStrategy.Strategy
    ): AnnotationView<*> {
        // This throws when no document is loaded, because a new stamp view is built with the
        // current document.
        val document = pdfFragment.document ?: throw IllegalStateException(
            "Annotation view can be created only while document is loaded!"
        )
        if (annotation.type == AnnotationType.STAMP) {
            // Stamps without a bitmap skip this branch and get the base view from super.
            if ((annotation as StampAnnotation).hasBitmap()) {
                // A pooled view may be left over from an earlier use, so setAnnotation below
                // rebinds it to the current annotation.
                val view = stampViewPool.obtain {
                    InstantStampAnnotationView(
                        this.context,
                        configuration,
                        document
                    )
                } as InstantStampAnnotationView
                view.setAnnotation(annotation)
                if (shouldTrackView(view)) {
                    annotationViews.add(view)
                }
                return view
            }
        }
        return super.createAnnotationView(annotation, annotationRenderStrategy)
    }

    /**
     * Stamp views go back to the pool and are untracked here instead of passing through the base
     * removal.
     */
    override fun removeView(annotationView: AnnotationView<*>) {
        if (annotationView is InstantStampAnnotationView) {
            stampViewPool.release(annotationView)
            annotationViews.remove(annotationView)
            return
        }
        super.removeView(annotationView)
    }

    override fun containsView(annotationView: AnnotationView<*>): Boolean {
        // A view with no bound annotation is never reported as contained.
        val annotation = annotationView.annotation ?: return false
        if (annotation.type == AnnotationType.STAMP) {
            // A stamp annotation is answered by view type alone, without asking the base class.
            return annotationView is InstantStampAnnotationView
        }
        return super.containsView(annotationView)
    }
}
