/*
 * Creates perimeter-measurement polyline annotations. createAnnotation builds a LineWithEndsShape
 * from the controller's current color, fill, thickness, alpha, border preset and line ends. It
 * then attaches perimeter measurement properties from the controller's scale configuration and the
 * document's secondary unit, and wraps the shape in a PolylineShapeAnnotation. addPoint is the
 * only change to the inherited drawing flow: it commits the current annotation and reports
 * success.
 */
package com.pspdfkit.internal.views.page.handler

import com.pspdfkit.annotations.measurements.MeasurementMode
import com.pspdfkit.internal.annotations.shapes.LineWithEndsShape
import com.pspdfkit.internal.annotations.shapes.annotations.PolylineShapeAnnotation
import com.pspdfkit.internal.specialMode.handler.SpecialModeController
import com.pspdfkit.internal.utilities.measurements.MeasurementProperties
import com.pspdfkit.internal.utilities.toModelDocument
import com.pspdfkit.ui.special_mode.controller.AnnotationTool
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant

internal class PerimeterHandler(handler: SpecialModeController, toolVariant: AnnotationToolVariant) :
    ShapeDrawingHandler<PolylineShapeAnnotation>(handler, toolVariant) {

    /**
     * The x and y arguments are ignored; each call commits whatever annotation is in progress and
     * always returns true.
     */
    override fun addPoint(x: Float, y: Float): Boolean {
        commitAnnotation()
        return true
    }

    override fun createAnnotation(): PolylineShapeAnnotation {
        val lineShape =
            LineWithEndsShape(
                modeHandler.color,
                modeHandler.fillColor,
                modeHandler.thickness,
                modeHandler.alpha,
                modeHandler.borderStylePreset,
                modeHandler.lineEnds
            )
        val measurementScale = modeHandler.measurementValueConfiguration
        lineShape.measurementScale = MeasurementProperties(
            measurementScale.scale,
            measurementScale.precision,
            MeasurementMode.PERIMETER,
            modeHandler.fragment.document?.toModelDocument()?.secondaryMeasurementUnit
        )
        return PolylineShapeAnnotation(lineShape)
    }

    override fun getAnnotationTool(): AnnotationTool {
        return AnnotationTool.MEASUREMENT_PERIMETER
    }

    override fun getAnnotationType(): AnnotationHandlerType {
        return AnnotationHandlerType.POLYLINE_ANNOTATIONS
    }
}
