/*
 * Builds rectangle or ellipse area-measurement annotations, with one BoxShape.ShapeType fixed at
 * construction and every override branching on it. createAnnotation copies the controller's
 * current color, fill, thickness, alpha and border preset into a BoxShape, attaches area
 * measurement properties, and wraps the shape for the base handler. The tool and handler-type
 * getters report which of the two variants is active, and the CIRCLE variant also opts out of
 * auto-finish.
 */
package com.pspdfkit.internal.views.page.handler

import com.pspdfkit.annotations.measurements.MeasurementMode
import com.pspdfkit.internal.annotations.shapes.BoxShape
import com.pspdfkit.internal.annotations.shapes.annotations.BoxShapeAnnotation
import com.pspdfkit.internal.specialMode.handler.SpecialModeController
import com.pspdfkit.internal.utilities.measurements.MeasurementProperties
import com.pspdfkit.internal.utilities.toModelDocument
import com.pspdfkit.ui.special_mode.controller.AnnotationTool
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant

internal class AreaShapeHandler(
    handler: SpecialModeController,
    toolVariant: AnnotationToolVariant,
    private val shapeType: BoxShape.ShapeType
) : BaseShapeHandler<BoxShapeAnnotation>(handler, toolVariant) {

    override fun createAnnotation(): BoxShapeAnnotation {
        val boxShape =
            BoxShape(
                modeHandler.color,
                modeHandler.fillColor,
                modeHandler.thickness,
                modeHandler.alpha,
                modeHandler.borderStylePreset,
                shapeType
            )

        // Scale and precision come from the controller's current measurement configuration; the
        // secondary unit is read from the fragment's document and is null when the fragment has no
        // document.
        val measurementScale = modeHandler.measurementValueConfiguration
        boxShape.measurementScale = MeasurementProperties(
            measurementScale.scale,
            measurementScale.precision,
            MeasurementMode.AREA,
            modeHandler.fragment.document?.toModelDocument()?.secondaryMeasurementUnit
        )

        return BoxShapeAnnotation(boxShape)
    }

    override fun getAnnotationTool(): AnnotationTool {
        return if (shapeType == BoxShape.ShapeType.CIRCLE) {
            AnnotationTool.MEASUREMENT_AREA_ELLIPSE
        } else {
            AnnotationTool.MEASUREMENT_AREA_RECT
        }
    }

    override fun getAnnotationType(): AnnotationHandlerType {
        return if (shapeType == BoxShape.ShapeType.CIRCLE) {
            AnnotationHandlerType.CIRCLE_ANNOTATIONS
        } else {
            AnnotationHandlerType.SQUARE_ANNOTATIONS
        }
    }

    override fun isAutoFinishEnabled(): Boolean {
        // Only CIRCLE is forced to false; every other shape type keeps whatever the base handler
        // returns.
        return if (shapeType == BoxShape.ShapeType.CIRCLE) false else super.isAutoFinishEnabled()
    }
}
