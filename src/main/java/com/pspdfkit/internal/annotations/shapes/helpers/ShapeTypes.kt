/*
 * Answers whether an annotation type or tool belongs to a shape family: line, polygon and polyline
 * count as line types, and the five measurement tools listed count as measurement tools.
 */
package com.pspdfkit.internal.annotations.shapes.helpers

import com.pspdfkit.annotations.AnnotationType
import com.pspdfkit.ui.special_mode.controller.AnnotationTool

internal object ShapeTypes {

    @JvmStatic
    fun isLineType(type: AnnotationType): Boolean {
        return when (type) {
            AnnotationType.LINE,
            AnnotationType.POLYGON,
            AnnotationType.POLYLINE -> true

            else -> false
        }
    }

    @JvmStatic
    fun isMeasurementTool(tool: AnnotationTool): Boolean {
        // Any tool not listed here, including the area tools that are not measurements, falls to
        // else and gives false.
        return when (tool) {
            AnnotationTool.MEASUREMENT_DISTANCE,
            AnnotationTool.MEASUREMENT_PERIMETER,
            AnnotationTool.MEASUREMENT_AREA_RECT,
            AnnotationTool.MEASUREMENT_AREA_ELLIPSE,
            AnnotationTool.MEASUREMENT_AREA_POLYGON -> true
            else -> false
        }
    }
}
