package com.pspdfkit.internal.views.page.handler.utils

import android.graphics.Paint
import com.pspdfkit.internal.specialMode.handler.SpecialModeController
import com.pspdfkit.internal.ui.inspector.InspectorStyle
import com.pspdfkit.internal.utilities.RectUtils
import com.pspdfkit.internal.views.annotations.AnnotationOverlayView

/**
 * Helper functions for common tasks of special mode handlers.
 */
object SpecialModeHelper {
    /**
     * Create an anti-aliased fill Paint that honors the configuration's grayscale and color inversion settings.
     */
    @JvmStatic
    fun createHandlerPaint(handler: SpecialModeController): Paint {
        val paint = Paint()
        paint.style = Paint.Style.FILL
        // A new InspectorStyle is resolved from the handler's context on each call.
        paint.color = InspectorStyle(handler.context).color
        paint.isAntiAlias = true
        paint.isDither = true
        // The configuration's grayscale and color inversion flags are turned into a color filter
        // applied to everything drawn with this paint.
        paint.colorFilter = RectUtils.createColorFilter(handler.configuration.isToGrayscale, handler.configuration.isInvertColors)
        return paint
    }

    /**
     * Create an [AnnotationOverlayView] instance using the handler's configuration.
     */
    @JvmStatic
    fun createHandlerOverlay(handler: SpecialModeController): AnnotationOverlayView {
        val configuration = handler.configuration
        return AnnotationOverlayView(handler.context, configuration, null)
    }
}
