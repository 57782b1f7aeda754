/*
 * Binds the squiggly tool and handler type to AnnotationCreatingHandler, whose factory builds a
 * SquigglyAnnotation on the given page with no rects, created only when text is selected.
 */
package com.pspdfkit.internal.views.page.handler

import com.pspdfkit.annotations.SquigglyAnnotation
import com.pspdfkit.internal.specialMode.handler.SpecialModeController
import com.pspdfkit.ui.special_mode.controller.AnnotationTool
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant

internal class SquigglyHandler(handler: SpecialModeController, toolVariant: AnnotationToolVariant) : AnnotationCreatingHandler(
    handler,
    toolVariant,
    AnnotationTool.SQUIGGLY,
    AnnotationHandlerType.SQUIGGLY_ANNOTATIONS,
    { SquigglyAnnotation(it, emptyList()) },
)
