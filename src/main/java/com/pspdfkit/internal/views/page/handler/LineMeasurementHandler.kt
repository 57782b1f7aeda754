/*
 * Creates straight-line annotations for either distance measurement or scale calibration, the
 * choice fixed at construction by comparing the given tool with MEASUREMENT_SCALE_CALIBRATION.
 * createAnnotation builds a StraightLineShape from the controller's current style and line ends.
 * In measurement mode it attaches the controller's scale. Calibration mode instead recolors the
 * line, uses the default configuration and returns the CalibrationLineShape subclass, so the final
 * annotation comes from LineAnnotation.createCalibrationLineAnnotation. The same flag answers
 * isCalibrationMode and shouldUseCalibrationScale, and selected end points go through
 * HandlerPointUtils only when both are present.
 */
package com.pspdfkit.internal.views.page.handler

import android.graphics.PointF
import android.util.TypedValue
import com.pspdfkit.R
import com.pspdfkit.annotations.LineAnnotation
import com.pspdfkit.annotations.measurements.MeasurementMode
import com.pspdfkit.annotations.measurements.MeasurementValueConfiguration
import com.pspdfkit.internal.annotations.shapes.StraightLineShape
import com.pspdfkit.internal.annotations.shapes.annotations.StraightLineShapeAnnotation
import com.pspdfkit.internal.specialMode.handler.SpecialModeController
import com.pspdfkit.internal.utilities.measurements.MeasurementProperties
import com.pspdfkit.internal.utilities.toModelDocument
import com.pspdfkit.ui.special_mode.controller.AnnotationTool
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant

internal class LineMeasurementHandler(handler: SpecialModeController, toolVariant: AnnotationToolVariant, private val annotationTool: AnnotationTool) :
    ViewMatrixHelper<StraightLineShapeAnnotation>(handler, toolVariant) {
    /**
     * Reference equality is enough because enum constants are singletons; this flag selects every
     * calibration branch below.
     */
    private val calibrationMode = annotationTool === AnnotationTool.MEASUREMENT_SCALE_CALIBRATION

    override fun createAnnotation(): StraightLineShapeAnnotation {
        val straightLineShape =
            StraightLineShape(
                modeHandler.color,
                modeHandler.fillColor,
                modeHandler.thickness,
                modeHandler.alpha,
                modeHandler.borderStylePreset,
                modeHandler.lineEnds
            )

        if (!calibrationMode) {
            var measurementScale = modeHandler.measurementValueConfiguration
            straightLineShape.measurementScale = MeasurementProperties(
                measurementScale.scale,
                measurementScale.precision,
                MeasurementMode.DISTANCE,
                modeHandler.fragment.document?.toModelDocument()?.secondaryMeasurementUnit
            )
        } else {
            // The calibration line is drawn in the theme's primary color with the default scale.
            val typedValue = TypedValue()
            // Passing true resolves references, so data ends up holding the final color value
            // rather than a reference to another attribute.
            modeHandler.context.theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
            straightLineShape.strokeColor = typedValue.data
            // The default configuration is used instead of the controller's current one, so any
            // scale already set does not affect the calibration line.
            val originalConfig = MeasurementValueConfiguration.defaultConfiguration()
            straightLineShape.measurementScale = MeasurementProperties(
                originalConfig.scale,
                originalConfig.precision,
                MeasurementMode.DISTANCE,
                modeHandler.fragment.document?.toModelDocument()?.secondaryMeasurementUnit
            )
            // Returning early skips the plain StraightLineShapeAnnotation built at the end of the
            // method.
            return CalibrationLineShape(straightLineShape)
        }

        return StraightLineShapeAnnotation(straightLineShape)
    }

    override fun getAnnotationTool(): AnnotationTool {
        return annotationTool
    }

    override fun isCalibrationMode(): Boolean {
        return calibrationMode
    }

    override fun shouldUseCalibrationScale(): Boolean {
        return calibrationMode
    }

    override fun getAnnotationType(): AnnotationHandlerType {
        return AnnotationHandlerType.LINE_ANNOTATIONS
    }

    /**
     * Differs from its parent only in how the final LineAnnotation is produced: the calibration
     * factory receives the same page index and end points.
     */
    internal class CalibrationLineShape(straightLineShape: StraightLineShape) :
        StraightLineShapeAnnotation(straightLineShape) {
        override fun createLineAnnotation(
            pageIndex: Int,
            startPoint: PointF,
            endPoint: PointF
        ): LineAnnotation {
            return LineAnnotation.createCalibrationLineAnnotation(pageIndex, startPoint, endPoint)
        }
    }

    override fun onPointsSelected(startPoint: PointF?, endPoint: PointF?) {
        // Nothing happens unless both points are set; a single null point leaves the selection
        // untouched.
        if (startPoint != null && endPoint != null) {
            HandlerPointUtils.adjustPoints(startPoint, endPoint)
        }
    }
}
