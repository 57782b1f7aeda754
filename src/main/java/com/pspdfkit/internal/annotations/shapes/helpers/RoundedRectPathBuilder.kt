/*
 * Builds a closed Path for a rectangle whose corners are elliptical arcs, each drawn as one cubic
 * Bezier curve. The outline starts on the bottom edge, then goes up the left side, across the top,
 * down the right side and back along the bottom. When a reusePath is passed, the segments are
 * appended to it as it is, because the path is not reset here, and that same instance is returned.
 */
package com.pspdfkit.internal.annotations.shapes.helpers

import android.graphics.Path
import android.graphics.RectF
import com.pspdfkit.internal.utilities.MathUtils

internal object RoundedRectPathBuilder {
    // Cubic bezier control point distance that approximates a quarter circle.
    private const val catmullClarkCircleControlPoint = 0.5522847f

    @JvmStatic
    fun createRoundedRectPath(rect: RectF, rx: Float, ry: Float, reusePath: Path?): Path {
        val left = rect.left
        val top = rect.top
        val right = rect.right
        val bottom = rect.bottom

        // Each radius is clamped to half of its side so that opposite corners cannot overlap; for
        // example, width 10 with rx 8 gives 5, and a negative radius gives 0.
        val clampedRx = MathUtils.clamp(rx, 0f, (right - left) / 2)
        val clampedRy = MathUtils.clamp(ry, 0f, (bottom - top) / 2)

        val path = reusePath ?: Path()

        // Only the case where both radii are zero draws sharp corners; if just one radius is zero,
        // the curved branch runs and its curves collapse into straight segments.
        if (clampedRx == 0f && clampedRy == 0f) {
            path.moveTo(left, bottom)
            path.lineTo(left, top)
            path.lineTo(right, top)
            path.lineTo(right, bottom)
            path.close()
        } else {
            // Distance of each control point from the corner of the rectangle.
            val factor = 1f - catmullClarkCircleControlPoint
            // The factor is about 0.4477, so rx 10 puts the control point about 4.48 from the
            // corner, which is 5.52 from the curve's end point along the edge.
            val controlPointOffsetX = factor * clampedRx
            val controlPointOffsetY = factor * clampedRy

            // Starting where the bottom-left curve begins keeps every segment continuous with the
            // previous one.
            path.moveTo(left + clampedRx, bottom)

            // Bottom-left corner.
            path.cubicTo(
                left + controlPointOffsetX,
                bottom,
                left,
                bottom - controlPointOffsetY,
                left,
                bottom - clampedRy
            )

            // Left side of the rectangle:
            path.lineTo(left, top + clampedRy)

            // Top-left corner.
            path.cubicTo(
                left,
                top + controlPointOffsetY,
                left + controlPointOffsetX,
                top,
                left + clampedRx,
                top
            )

            // Top side of the rectangle:
            path.lineTo(right - clampedRx, top)

            // Top-right corner.
            path.cubicTo(
                right - controlPointOffsetX,
                top,
                right,
                top + controlPointOffsetY,
                right,
                top + clampedRy
            )

            // Right side of the rectangle:
            path.lineTo(right, bottom - clampedRy)

            // Bottom-right corner.
            path.cubicTo(
                right,
                bottom - controlPointOffsetY,
                right - controlPointOffsetX,
                bottom,
                right - clampedRx,
                bottom
            )

            // Bottom side of the rectangle:
            path.lineTo(left + clampedRx, bottom)

            path.close()
        }

        return path
    }
}
