/*
 * Handles the redaction tool on a page, creating redaction annotations either over an existing
 * annotation or as a dragged rectangle. onTouch hit-tests the touch against the page's annotations
 * and stores the result. That flag then decides which states the handler reports, how
 * updateAnnotation sizes the annotation and how isAnnotationValid judges it. When finishing, an
 * annotation that fails validation is removed from the page and cleared.
 */
package com.pspdfkit.internal.views.page.handler

import android.graphics.RectF
import com.pspdfkit.annotations.BaseRectsAnnotation
import com.pspdfkit.annotations.RedactionAnnotation
import com.pspdfkit.internal.specialMode.handler.SpecialModeController
import com.pspdfkit.internal.utilities.MatrixUtils
import com.pspdfkit.ui.special_mode.controller.AnnotationTool
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant
import kotlin.math.absoluteValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The redaction tool-aware annotation handler. When the redaction tool is selected it lets you touch on an existing annotation and modify it, or add a new
 * redaction annotation.
 */
internal class RedactionHandler(handler: SpecialModeController, toolVariant: AnnotationToolVariant) : AnnotationHandler(handler, toolVariant) {

    /**
     * Set by onTouch before a drag is updated or finished; later calls read whatever the last
     * touch found.
     */
    private var touchedAnnotation = false

    private var annotationAllowed = false

    override fun createAnnotation(selectedTextRects: List<RectF>): BaseRectsAnnotation {
        // Starts with no rects and ignores the selected text; updateAnnotation supplies the
        // geometry afterwards.
        val annotation = RedactionAnnotation(pageIndex, emptyList())

        annotation.color = getAnnotationPreferences().color
        annotation.fillColor = getAnnotationPreferences().fillColor
        annotation.outlineColor = getAnnotationPreferences().outlineColor
        annotation.overlayText = getAnnotationPreferences().overlayText
        annotation.repeatOverlayText = getAnnotationPreferences().repeatOverlayText
        annotation.repeatOverlayText = getAnnotationPreferences().repeatOverlayText

        return annotation
    }

    override val annotationTool: AnnotationTool
        get() = AnnotationTool.REDACTION

    override val annotationType: AnnotationHandlerType
        get() = AnnotationHandlerType.REDACTION_ANNOTATION

    override val isAnnotationAllowed: Boolean
        get() = annotationAllowed

    override val isSelectedAnnotationAllowed: Boolean
        get() = !touchedAnnotation

    override val isAnnotationOnScreen: Boolean
        get() = touchedAnnotation

    /**
     * Tap detection. Updates the touchedAnnotation field with whether an existing annotation lies under the touched rect.
     */
    override fun onTouch(touchRect: RectF) {
        touchedAnnotation = hitTestRect(touchRect)
    }

    override fun updateAnnotation(annotation: BaseRectsAnnotation, selectedTextRects: List<RectF>, selectedScreenRect: RectF) {
        if (touchedAnnotation) {
            super.updateAnnotation(annotation, selectedTextRects, selectedScreenRect)
        } else {
            // No existing annotation was hit, so the dragged screen rect, converted to PDF
            // coordinates, becomes both the bounding box and the only rect; text rects are not
            // used. Without a page view the annotation is left unchanged.
            val mPageView = getPageView() ?: return
            val transformation = mPageView.getPdfToViewTransformation(null)

            val annotationRect = RectF()
            MatrixUtils.toPdfRect(selectedScreenRect, annotationRect, transformation)

            annotation.setBoundingBox(annotationRect)
            annotation.setRects(listOf(annotationRect))
        }
    }

    override val isDirectManipulation: Boolean
        get() = false

    override fun finishAnnotation() {
        val annotation = getCurrentAnnotation()

        if (annotation != null) {
            val pdfDocument = getDocument() ?: return
            // The removal runs off the calling thread. The current annotation is cleared before
            // super.finishAnnotation runs, so the base call sees none.
            if (!isAnnotationValid(annotation)) {
                // The annotation is not valid, so remove it from the page.
                val ioScope = CoroutineScope(Dispatchers.Default)
                ioScope.launch {
                    val annotationProvider = pdfDocument.annotationProvider
                    annotationProvider.removeAnnotationFromPage(annotation)
                }

                // Clear the current annotation.
                setCurrentAnnotation(null)
            }
        }

        super.finishAnnotation()
    }

    private fun hitTestRect(touchRect: RectF): Boolean {
        // Without a document or page view the touch counts as a miss.
        val pdfDocument = getDocument() ?: return false
        val mPageView = getPageView() ?: return false
        val transformation = mPageView.getPdfToViewTransformation(null)

        // The touch rect is mapped from view to PDF coordinates so it can be compared with
        // annotation geometry.
        val pdfRect = RectF()
        MatrixUtils.toPdfRect(touchRect, pdfRect, transformation)
        val annotations = pdfDocument.findAnnotationsInRect(pageIndex, pdfRect, true, false)

        return !annotations.isEmpty()
    }

    override fun isAnnotationValid(annotation: BaseRectsAnnotation): Boolean {
        // Absolute values let inverted rects with negative sizes count. The limit is strict: a 30
        // by 10 box fails, and so does 20 by 50, because 20 is not above 20.
        if (annotation.boundingBox.width().absoluteValue > 20f && annotation.boundingBox.height().absoluteValue > 20f) {
            return true
        } else if (touchedAnnotation && !annotation.rects.isEmpty()) {
            return true
        }

        // Otherwise one rect above 20 in both directions is enough; for rects 10 by 10 and 25 by
        // 30, the second passes.
        for (r in annotation.rects) {
            if (r.width().absoluteValue > 20f && r.height().absoluteValue > 20f) {
                return true
            }
        }

        return false
    }

    companion object
}
