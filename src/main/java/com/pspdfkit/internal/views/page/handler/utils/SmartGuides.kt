package com.pspdfkit.internal.views.page.handler.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import com.pspdfkit.R
import com.pspdfkit.internal.utilities.MathUtils
import com.pspdfkit.internal.views.page.handler.styling.HelperLineStyle
import com.pspdfkit.preferences.PSPDFKitPreferences
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The SmartGuides class calculates and draws guides that help the user to connect and align new annotations with already existing annotations.
 */
internal class SmartGuides(private val context: Context) {

    private val helperLineStyle = HelperLineStyle(context)

    /**
     * Possible angles guides can occur at (in degrees).
     */
    private val angleSteps = listOf(0.0, 45.0, 90.0, 135.0, 180.0, 225.0, 270.0, 315.0, 360.0)

    /**
     * Principal angles for which connection guides will occur (in degrees).
     */
    private val principalAngles = listOf(0.0, 90.0, 180.0, 270.0, 360.0)

    private var active = false

    // Length by which angle guides are extended.
    private val maxGuideLength = 2500
    private val snapThreshold = context.resources.getDimensionPixelSize(R.dimen.pspdf__measurement_snapping_threshold)

    private val guidePath: Path = Path()
    private val guidePaint: Paint

    private var angleSnapPoint: PointF? = null
    private var pointSnapPoint: PointF? = null

    private val preferences: PSPDFKitPreferences = PSPDFKitPreferences.get(context)

    /**
     * The y difference is negated because screen y grows downward. The result lies in (0, 360] and
     * is measured clockwise on screen from the positive x axis. A point straight below gives 90
     * and one straight right gives 360, which is why 360 is among the steps.
     */
    private fun angleBetween(startPoint: PointF, endPoint: PointF): Double {
        val theta = atan2(-(endPoint.y - startPoint.y).toDouble(), (endPoint.x - startPoint.x).toDouble())
        val angle = Math.toDegrees(if (theta < 0) abs(theta) else 2 * PI - theta)

        return angle
    }

    private fun distance(startPoint: PointF, endPoint: PointF): Double {
        return sqrt((startPoint.x - endPoint.x).toDouble().pow(2) + (startPoint.y - endPoint.y).toDouble().pow(2))
    }

    init {
        guidePaint = Paint().apply {
            color = helperLineStyle.helperLineColor
            style = Paint.Style.STROKE
            strokeWidth = context.resources.getDimensionPixelSize(R.dimen.pspdf__shape_drawing_helpers_width).toFloat()
        }
    }

    /**
     * Set if the SmartGuides should be active or not.
     *
     * @param value If `true` the SmartGuides functionality will be active.
     */
    fun setActive(value: Boolean) {
        active = value
    }

    /**
     * Snap to the nearest multiple of 45 degrees.
     *
     * @param startValues The starting point from which the snap should happen.
     * @param endValues The point that should be snapped.
     */
    fun snapToAngle(startValues: PointF, endValues: PointF) {
        if (!preferences.isSmartGuidesEnabled) return
        if (!active) {
            angleSnapPoint = null
            return
        }

        val theta = angleBetween(startValues, endValues)

        // Steps are 45 degrees apart and the window is 5 degrees each side, so at most one step
        // matches. Every step that doesn't match clears the guide and the snap point.
        for (i in angleSteps) {
            // Only angles within 5 degrees of a step produce a guide.
            if (i < (theta + 5) && i > (theta - 5)) {
                val distance = sqrt((endValues.x - startValues.x).toDouble().pow(2) + (endValues.y - startValues.y).toDouble().pow(2))

                val radianAngle = i * (Math.PI / 180)

                // The ends of the extended guides.
                val startX = startValues.x - (maxGuideLength * cos(radianAngle)).toFloat()
                val startY = startValues.y - (maxGuideLength * sin(radianAngle)).toFloat()
                val endX = startValues.x + ((maxGuideLength + distance) * cos(radianAngle)).toFloat()
                val endY = startValues.y + ((maxGuideLength + distance) * sin(radianAngle)).toFloat()

                // Calculate the distance from the current point to the closest point on our extended guide.
                val distanceToGuide = MathUtils.distanceToLineSegment(endValues.x, endValues.y, startX, startY, endX, endY)

                // Draw the extended guide which will show the possible new angle.
                guidePath.reset()

                if (distanceToGuide < snapThreshold) {
                    guidePath.moveTo(startX, startY)
                    guidePath.lineTo(endX, endY)

                    // The snapped end keeps the current length but lies exactly on the step angle.
                    // Start (0, 0) and end (100, 5) give about 2.9 degrees, so the step is 0 and
                    // the snapped end is (100.12, 0).
                    val snappedEndX = startValues.x + (distance * cos(radianAngle)).toFloat()
                    val snappedEndY = startValues.y + (distance * sin(radianAngle)).toFloat()

                    angleSnapPoint = PointF(snappedEndX, snappedEndY)
                } else {
                    angleSnapPoint = null
                }
                // Returning here stops later steps from clearing the guide that was just built.
                return
            } else {
                angleSnapPoint = null
                guidePath.reset()
            }
        }
    }

    fun snap(pointF: PointF): PointF {
        return snapWithOffset(pointF, 0f, 0f)
    }

    fun snapWithOffset(pointF: PointF, left: Float, top: Float): PointF {
        if (!preferences.isSmartGuidesEnabled) return pointF
        val angleSnapPoint = this.angleSnapPoint?.let { PointF(it.x, it.y) }
        val pointSnapPoint = this.pointSnapPoint?.let { PointF(it.x, it.y) }

        if (angleSnapPoint != null && pointSnapPoint != null) {
            angleSnapPoint.offset(left, top)
            pointSnapPoint.offset(left, top)

            // On equal distances the point snap is chosen.
            val closestSnapPoint = if ((distance(angleSnapPoint, pointF) < distance(pointSnapPoint, pointF))) {
                angleSnapPoint
            } else {
                pointSnapPoint
            }

            // Even the closer candidate is dropped when it is more than snapThreshold from the
            // input point.
            return if (distance(closestSnapPoint, pointF) > snapThreshold) {
                pointF
            } else {
                closestSnapPoint
            }
        } else if (angleSnapPoint != null) {
            angleSnapPoint.offset(left, top)

            return if (distance(angleSnapPoint, pointF) > snapThreshold) {
                pointF
            } else {
                angleSnapPoint
            }
        } else {
            pointSnapPoint?.let {
                it.offset(left, top)

                return if (distance(it, pointF) > snapThreshold) {
                    pointF
                } else {
                    it
                }
            }
            return pointF
        }
    }

    /**
     * Find a possible connection between the new point and already drawn points.
     *
     * @param startPoint The origin of the new drawn object.
     * @param endPoint The end point of the object currently drawn.
     * @param points The points of the existing shapes that could be connected to. Should contain all previously drawn points first, and then the points of the current shape.
     */
    fun snapToPoints(startPoint: PointF, endPoint: PointF, points: List<PointF>) {
        if (!preferences.isSmartGuidesEnabled) return
        pointSnapPoint = null
        if (!active) return

        // Only snap if there are more than two points.
        if (points.size > 2) {
            // The last entry is never a candidate. The start point is skipped below, so the shape
            // does not align with its own origin.
            for (i in 0..(points.size - 2)) {
                val point = points[i]

                if (startPoint == point) continue

                val theta = angleBetween(endPoint, point)

                for (principalAngle in principalAngles) {
                    if (principalAngle < (theta + 5) && principalAngle > (theta - 5)) {
                        val pointDistance = distance(endPoint, point)

                        val radianAngle = principalAngle * (Math.PI / 180)
                        // This moves the end onto the exact horizontal or vertical line through
                        // the candidate and keeps its distance. Candidate (0, 0) and end (-100, 4)
                        // give about 357.7 degrees, principal angle 360, result (-100.08, 0).
                        val startX = point.x - (pointDistance * cos(radianAngle)).toFloat()
                        val startY = point.y - (pointDistance * sin(radianAngle)).toFloat()

                        pointSnapPoint = if (distance(PointF(startX, startY), endPoint) < snapThreshold) {
                            // The path is not reset, so this line is added to any angle guide
                            // already in it.
                            guidePath.moveTo(point.x, point.y)
                            guidePath.lineTo(startX, startY)
                            PointF(startX, startY)
                        } else {
                            null
                        }

                        // The first candidate near a principal angle decides, even when its
                        // projection is too far away to snap.
                        return
                    }
                }
            }
        }
    }

    fun snapToScaledPoints(startPoint: PointF, endPoint: PointF, points: List<PointF>, currentScale: Float) {
        // Only the candidates are scaled, so startPoint and endPoint must already be in scaled
        // space. New PointF objects leave the input list unchanged.
        val scaledPoints = points.map {
            val pointF = PointF()
            pointF.x = it.x * currentScale
            pointF.y = it.y * currentScale

            pointF
        }

        snapToPoints(startPoint, endPoint, scaledPoints)
    }

    /**
     * Clear the guides from the screen.
     */
    fun clearGuides() {
        guidePath.reset()
    }

    /**
     * Draw the guides on the view.
     *
     * @param canvas The canvas of the view.
     * @param localVisibleRect Local visible rectangle of the view.
     */
    fun draw(canvas: Canvas, localVisibleRect: Rect) {
        if (!guidePath.isEmpty) {
            canvas.save()
            // Clipping keeps the long guides within the visible part of the view.
            canvas.clipRect(localVisibleRect)
            canvas.drawPath(guidePath, guidePaint)
            canvas.restore()
        }
    }
}
