/*
 * Binds the strikeout tool and handler type to AnnotationCreatingHandler, whose factory builds a
 * StrikeOutAnnotation on the given page with no rects, created only when text is selected.
 */
package com.pspdfkit.internal.views.page.handler

import com.pspdfkit.annotations.StrikeOutAnnotation
import com.pspdfkit.internal.specialMode.handler.SpecialModeController
import com.pspdfkit.ui.special_mode.controller.AnnotationTool
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant

internal class StrikeOutHandler(handler: SpecialModeController, toolVariant: AnnotationToolVariant) : AnnotationCreatingHandler(
    handler,
    toolVariant,
    AnnotationTool.STRIKEOUT,
    AnnotationHandlerType.STRIKEOUT_ANNOTATIONS,
    { StrikeOutAnnotation(it, emptyList()) },
)
