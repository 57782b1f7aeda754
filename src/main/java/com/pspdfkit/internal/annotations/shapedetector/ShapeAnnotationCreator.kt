/*
 * Turns a freehand ink annotation into a line, square or circle annotation on the same page, as
 * chosen by a shape template. It returns null when the strokes don't fit that template. The public
 * entry picks one of two private builders based on the template. Each builder checks the stroke
 * count and point count before it constructs anything, and no state is shared.
 */
package com.pspdfkit.internal.annotations.shapedetector

import com.pspdfkit.annotations.CircleAnnotation
import com.pspdfkit.annotations.InkAnnotation
import com.pspdfkit.annotations.LineAnnotation
import com.pspdfkit.annotations.LineEndType
import com.pspdfkit.annotations.ShapeAnnotation
import com.pspdfkit.annotations.SquareAnnotation

/**
 * Converts an [InkAnnotation] to a shape annotation.
 */
internal object ShapeAnnotationCreator {

    fun createShapeAnnotation(annotation: InkAnnotation, shapeTemplateIdentifier: ShapeTemplate): ShapeAnnotation? {

        // Any template other than the five listed here goes to the else branch and gives null.
        return when (shapeTemplateIdentifier) {
            ShapeTemplate.RECTANGLE, ShapeTemplate.CIRCLE ->
                createSquareOrCircleAnnotation(annotation, shapeTemplateIdentifier)
            ShapeTemplate.LINE, ShapeTemplate.LINE_ARROW_START, ShapeTemplate.LINE_ARROW_END ->
                createLineAnnotation(annotation, shapeTemplateIdentifier)
            else -> null
        }
    }

    private fun createLineAnnotation(
        annotation: InkAnnotation,
        shapeTemplateIdentifier: ShapeTemplate
    ): LineAnnotation? {
        val inkLines = annotation.lines
        if (inkLines.isEmpty()) {
            return null
        }
        // Arrow ends are applied only when there are two or more strokes. With a single stroke, an
        // arrow template yields a plain line from that stroke's first point to its last.
        val hasMultipleLines = inkLines.size >= 2
        val hasArrowEnd = hasMultipleLines && shapeTemplateIdentifier == ShapeTemplate.LINE_ARROW_END
        val hasArrowStart = hasMultipleLines && shapeTemplateIdentifier == ShapeTemplate.LINE_ARROW_START
        if (inkLines.first().isEmpty() || inkLines.last().isEmpty()) {
            return null
        }
        var startPoint = inkLines.first().first()
        var endPoint = inkLines.last().last()
        if (hasArrowEnd || hasArrowStart) {
            // An end arrow takes its line from the first stroke and a start arrow from the last,
            // and the other strokes are ignored. For example, strokes [[A,B,C],[D,E]] with
            // LINE_ARROW_END give a line from A to C with an open arrow at C.
            val details = if (hasArrowEnd) inkLines.first() else inkLines.last()
            if (details.size < 2) {
                return null
            }
            startPoint = details.first()
            endPoint = details.last()
        } else if (inkLines.size != 1) {
            return null
        }
        val lineAnnotation = LineAnnotation(
            annotation.pageIndex,
            startPoint,
            endPoint
        )
        if (hasArrowEnd) {
            lineAnnotation.setLineEnds(LineEndType.NONE, LineEndType.OPEN_ARROW)
        } else if (hasArrowStart) {
            lineAnnotation.setLineEnds(LineEndType.OPEN_ARROW, LineEndType.NONE)
        }

        return lineAnnotation
    }

    private fun createSquareOrCircleAnnotation(
        annotation: InkAnnotation,
        shapeTemplateIdentifier: ShapeTemplate
    ): ShapeAnnotation? {
        val inkLines = annotation.lines
        // A rectangle or circle needs exactly one stroke with at least two points. The new shape
        // uses the ink's bounding box as its rectangle.
        if (inkLines.size != 1) {
            return null
        }
        val detail = inkLines.firstOrNull()
        return if (detail == null || detail.size < 2) {
            null
        } else {
            when (shapeTemplateIdentifier) {
                ShapeTemplate.RECTANGLE ->
                    SquareAnnotation(annotation.pageIndex, annotation.boundingBox)
                ShapeTemplate.CIRCLE ->
                    CircleAnnotation(annotation.pageIndex, annotation.boundingBox)
                else -> null
            }
        }
    }
}
