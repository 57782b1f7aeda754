/*
 * Erases parts of polylines by dropping every point that lies within reach of any eraser point,
 * then splitting each line into the runs of points left between dropped ones. Lines without erased
 * points pass through unchanged, and the pieces of the other lines are added to one flat result
 * list in the input order.
 */
package com.pspdfkit.internal.annotations.shapes.helpers

import android.graphics.PointF
import com.pspdfkit.internal.utilities.MathUtils
import kotlin.math.pow

internal object PolylineEraser {

    @JvmStatic
    fun splitLinesByErasedPoints(
        lines: List<List<PointF>>,
        lineWidth: Float,
        eraseRadius: Float,
        vararg erasedPoints: PointF
    ): List<List<PointF>> {

        // Here we are pre-calculating square reach from the center of `width` and square max reach of the eraser.
        val maxSquareReach = (lineWidth / 2f + eraseRadius).pow(2f)
        val result = ArrayList<List<PointF>>(lines.size)

        // Holds the erased indexes of the current line in ascending order; it is reused for every
        // line, so it must be cleared before each scan.
        val indexesToSplit = ArrayList<Int>()

        for (pointsCollection: List<PointF> in lines) {

            indexesToSplit.clear()
            var position = 0

            for ((index, point) in pointsCollection.withIndex()) {
                // A point is erased when its squared distance to some eraser point is strictly
                // below maxSquareReach; for example, lineWidth 4 and eraseRadius 3 give a reach of
                // 5 and a threshold of 25.
                erasedPoints.firstOrNull { erasePoint ->
                    MathUtils.squaredDistance(point.x, point.y, erasePoint.x, erasePoint.y) < maxSquareReach
                } ?: continue

                indexesToSplit.add(index)
            }

            if (indexesToSplit.isNotEmpty()) {
                // For five points with indexes 1 and 2 erased, this keeps [0,1), skips the empty
                // run between 1 and 2, and then the tail step keeps [3,5).
                for (splitIndex in indexesToSplit) {
                    if (splitIndex - position > 0) {
                        // Keep the points between the previous split index and this one.
                        result.add(pointsCollection.subList(position, splitIndex))
                    }
                    position = splitIndex + 1
                }

                if (position < pointsCollection.size) {
                    result.add(pointsCollection.subList(position, pointsCollection.size))
                }
            } else {
                // Untouched lines are added as the same list, and the pieces are subList views of
                // it.
                result.add(pointsCollection)
            }
        }

        return result
    }
}
