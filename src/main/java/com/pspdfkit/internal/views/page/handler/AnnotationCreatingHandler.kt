/*
 * Base for text markup handlers whose annotation comes from a factory that is given the current
 * page index. An annotation is created only when the selection holds at least one text rect;
 * otherwise the result is null. The tool and handler type are fixed per subclass through the
 * constructor.
 */
package com.pspdfkit.internal.views.page.handler

import android.graphics.RectF
import com.pspdfkit.annotations.BaseRectsAnnotation
import com.pspdfkit.internal.specialMode.handler.SpecialModeController
import com.pspdfkit.ui.special_mode.controller.AnnotationTool
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant

internal abstract class AnnotationCreatingHandler(
    handler: SpecialModeController,
    toolVariant: AnnotationToolVariant,
    private val tool: AnnotationTool,
    private val type: AnnotationHandlerType,
    private val annotationCreator: (pageIndex: Int) -> BaseRectsAnnotation,
) : AnnotationHandler(handler, toolVariant) {

    override fun createAnnotation(selectedTextRects: List<RectF>): BaseRectsAnnotation? {
        if (selectedTextRects.isNotEmpty()) {
            return annotationCreator(pageIndex)
        }
        return null
    }

    override val annotationTool: AnnotationTool
        get() = tool

    override val annotationType: AnnotationHandlerType
        get() = type
}
