/*
 * Binds the underline tool and handler type to AnnotationCreatingHandler, whose factory builds an
 * UnderlineAnnotation on the given page with no rects, created only when text is selected.
 */
package com.pspdfkit.internal.views.page.handler

import com.pspdfkit.annotations.UnderlineAnnotation
import com.pspdfkit.internal.specialMode.handler.SpecialModeController
import com.pspdfkit.ui.special_mode.controller.AnnotationTool
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant

internal class UnderlineHandler(handler: SpecialModeController, toolVariant: AnnotationToolVariant) : AnnotationCreatingHandler(
    handler,
    toolVariant,
    AnnotationTool.UNDERLINE,
    AnnotationHandlerType.UNDERLINE_ANNOTATIONS,
    { UnderlineAnnotation(it, emptyList()) },
)
