/*
 * Creates polygon area-measurement annotations. createAnnotation builds a PolygonShape from the
 * controller's current color, fill, thickness, alpha and border preset. It then attaches area
 * measurement properties from the controller's scale and the document's secondary unit, and wraps
 * the shape in a PolygonShapeAnnotation. The tool and handler type are fixed to polygon area and
 * polygon annotations. updateShapeState extends the base refresh by setting a flag on the current
 * annotation that is derived from its render state.
 */
package com.pspdfkit.internal.views.page.handler

import com.pspdfkit.annotations.measurements.MeasurementMode
import com.pspdfkit.internal.annotations.shapes.PolygonShape
import com.pspdfkit.internal.annotations.shapes.ShapeRenderer
import com.pspdfkit.internal.annotations.shapes.annotations.PolygonShapeAnnotation
import com.pspdfkit.internal.specialMode.handler.SpecialModeController
import com.pspdfkit.internal.utilities.measurements.MeasurementProperties
import com.pspdfkit.internal.utilities.toModelDocument
import com.pspdfkit.ui.special_mode.controller.AnnotationTool
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant

internal class PolygonAreaHandler(handler: SpecialModeController, toolVariant: AnnotationToolVariant) :
    ShapeDrawingHandler<PolygonShapeAnnotation>(handler, toolVariant) {

    override fun createAnnotation(): PolygonShapeAnnotation {
        val polygonShape =
            PolygonShape(
                modeHandler.color,
                modeHandler.fillColor,
                modeHandler.thickness,
                modeHandler.alpha,
                modeHandler.borderStylePreset
            )
        val measurementScale = modeHandler.measurementValueConfiguration
        polygonShape.measurementScale = MeasurementProperties(
            measurementScale.scale,
            measurementScale.precision,
            MeasurementMode.AREA,
            modeHandler.fragment.document?.toModelDocument()?.secondaryMeasurementUnit
        )
        return PolygonShapeAnnotation(polygonShape)
    }

    override fun getAnnotationTool(): AnnotationTool {
        return AnnotationTool.MEASUREMENT_AREA_POLYGON
    }

    override fun getAnnotationType(): AnnotationHandlerType {
        return AnnotationHandlerType.POLYGON_ANNOTATIONS
    }

    override fun updateShapeState() {
        super.updateShapeState()
        // The flag is true for any render state other than IN_PROGRESS and false while the state
        // is IN_PROGRESS; when there is no annotation, the safe call skips applyFlag entirely.
        annotation?.applyFlag(annotation?.state != ShapeRenderer.RenderState.IN_PROGRESS)
    }
}
