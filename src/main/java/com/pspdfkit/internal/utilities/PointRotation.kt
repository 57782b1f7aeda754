package com.pspdfkit.internal.utilities

import android.graphics.Matrix
import android.graphics.PointF

/**
 * Calculates new points which are rotated by the specified angle.
 *
 * @param pointsToRotate Points to rotate
 * @param centrePoint Point which should be used as center of rotation
 * @param rotationDelta In degrees. 90 for rotating 90 degrees clockwise, 180 for rotating 180
 *   degrees, etc, and -90 for rotating 90 degrees counter-clockwise.
 */
public fun rotatePoints(
    pointsToRotate: List<PointF>,
    centrePoint: PointF,
    rotationDelta: Float
): List<PointF> {
    // An empty input returns the same list instance. Otherwise a new list is built.
    if (pointsToRotate.isEmpty()) {
        return pointsToRotate
    }
    val rotationMatrix = Matrix()
    // Android's y axis points down, so positive degrees turn clockwise on screen. For example, (1,
    // 0) rotated 90 about (0, 0) maps to (0, 1).
    rotationMatrix.postRotate(rotationDelta, centrePoint.x, centrePoint.y)
    val rotatedPoints = ArrayList<PointF>(pointsToRotate.size)

    for (point in pointsToRotate) {
        // The input PointF objects are left unchanged, and each result is a new PointF.
        val mappedPoints = floatArrayOf(point.x, point.y)
        rotationMatrix.mapPoints(mappedPoints)
        val rotatedPoint = PointF(mappedPoints[0], mappedPoints[1])
        rotatedPoints.add(rotatedPoint)
    }

    return rotatedPoints
}
