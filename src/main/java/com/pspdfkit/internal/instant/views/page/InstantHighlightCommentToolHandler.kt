/*
 * Adapts the highlight tool so that each highlight it creates is marked as the root of an Instant
 * comment, and the annotation editor opens right after the annotation is added. The tool is
 * dropped after a single add.
 */
package com.pspdfkit.internal.instant.views.page

import android.graphics.RectF
import com.pspdfkit.annotations.BaseRectsAnnotation
import com.pspdfkit.internal.specialMode.handler.SpecialModeController
import com.pspdfkit.internal.views.page.handler.HighlightHandler
import com.pspdfkit.ui.special_mode.controller.AnnotationTool
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant

/**
 * Special mode handler that allows adding highlight annotations with a comment attached to it.
 */
internal class InstantHighlightCommentToolHandler(
    handler: SpecialModeController,
    toolVariant: AnnotationToolVariant
) : HighlightHandler(handler, toolVariant) {

    override fun createAnnotation(selectedTextRects: List<RectF>): BaseRectsAnnotation? {
        // A null result from the base handler passes through unchanged, and nothing is marked.
        return super.createAnnotation(selectedTextRects)?.apply {
            internal.markAsInstantCommentRoot()
        }
    }

    override fun getAnnotationTool() = AnnotationTool.INSTANT_HIGHLIGHT_COMMENT

    override fun onAnnotationAdded(addedAnnotation: BaseRectsAnnotation, handler: SpecialModeController) {
        super.onAnnotationAdded(addedAnnotation, handler)
        // This runs after the base add, so the editor opens on an annotation that has already been
        // added.
        handler.showAnnotationEditor(addedAnnotation)
    }

    /**
     * Returning false means the tool is not kept after one highlight is added.
     */
    override fun shouldRetainToolAfterAdd() = false
}
