package com.pspdfkit.internal.annotations.shapes

import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import com.pspdfkit.internal.utilities.MathUtils
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Constructs shape paths. */
internal object ShapePathBuilder {
    /** Creates a path that represents an ellipse within a given paint rectangle. */
    fun createEllipsePath(rect: RectF, intensity: Float, reusePath: Path?): Path {
        val path = reusePath ?: Path()
        path.reset()
        val strokeWidth = intensityToStrokeWidth(intensity)

        // The stroke width makes the shape larger, so make it smaller before drawing everything.
        rect.inset(strokeWidth, strokeWidth)

        // The inset above changes the caller's rect in place. a and b are the ellipse semi-axes.
        val a = rect.width() / 2.0f
        val b = rect.height() / 2.0f

        // The rectangle we have is degenerate, the result is a simple empty path.
        if (a == 0.0f || b == 0.0f) {
            path.reset()
            return path
        }

        // Calculates the required stroke step to draw the shape. For smaller shapes, we don't
        // want circles to be too large and overlapping, so we cap it to the smallest figure
        // dimension.
        val step = 1.75f * min(strokeWidth, min(a, b))
        // One sample per degree, 0 through 360 inclusive, so the last sample lands back at about
        // the first point.
        val ellipsePoints = ArrayList<PointF>(361)
        // One degree in radians.
        val coefficient = 2.0f * PI.toFloat() / 360
        val centerX = rect.left + a
        val centerY = rect.top + b
        var alpha = 0.0f
        for (i in 0..360) {
            val x = a * cos(alpha) + centerX
            val y = b * sin(alpha) + centerY
            ellipsePoints.add(PointF(x, y))
            alpha += coefficient
        }

        // The arc radius is capped to the smallest figure dimension as well, and the step is
        // stretched so that the ellipse length is divided into whole steps.
        val circleRadius = min(strokeWidth, min(a, b))
        val maxStepCount = 360
        val pathLength = measurePolylineLength(ellipsePoints)
        // stepCount is the number of whole steps that fit. The remainder is spread over them so
        // the steps exactly cover the closed length. For example, length 100 with step 14 gives 7
        // steps of 14 + 2/7 ≈ 14.29 each. A length shorter than one step keeps the step unchanged.
        val stepCount = (pathLength / step).toInt().toFloat()
        val newInitialStep = step + if (stepCount > 0.0f) pathLength % step / stepCount else 0.0f
        val arcPointCenters =
            generateStrokePoints(newInitialStep, ellipsePoints, maxStepCount)
        // Increasing alpha with y growing downward traces the ellipse clockwise on screen, hence
        // the fixed clockwise, closed arcs.
        return appendPolylineArcs(arcPointCenters, circleRadius, true, true, path)
    }

    /**
     * Creates a path that represents a rectangle within a given paint rectangle.
     *
     * @param rect defines shape rectangle
     * @param intensity defines the "thickness" of the shape, which ends up being applied as the
     * path stroke width when actually drawing.
     */
    fun createRectanglePath(rect: RectF, intensity: Float, reusePath: Path?): Path {
        val strokeWidth = intensityToStrokeWidth(intensity)

        // The stroke width makes the shape larger, so make it smaller before drawing everything.
        rect.inset(strokeWidth, strokeWidth)

        // Corners run top-left, top-right, bottom-right, bottom-left, which is clockwise in y-down
        // view coordinates.
        val p1 = PointF(rect.left, rect.top)
        val p2 = PointF(rect.right, rect.top)
        val p3 = PointF(rect.right, rect.bottom)
        val p4 = PointF(rect.left, rect.bottom)
        val points: MutableList<PointF> = ArrayList(4)
        points.add(p1)
        points.add(p2)
        points.add(p3)
        points.add(p4)
        // Intensity, not the stroke width, is passed on; createPolygonPath converts it again.
        return createPolygonPath(points, intensity, reusePath)
    }

    /**
     * Creates a path along the given [points], made of arcs around points sampled on the
     * polygon edges.
     *
     * @param points defines the polygon which should be drawn
     * @param intensity defines the "thickness" of the shape, which ends up being applied as the
     * path stroke width when actually drawing.
     * @param isClosedPolygon if `true` the polygon (last point will be connected with the first
     * point), false the polygon is being considered open and does not write down the last line [lastPoint, firstPoint]
     * @param reusePath if provided path will be reset and used to write the calculated polygon path.
     *
     * @return new or given path which was written with the given polygon coordinates and intensity
     */
    fun createPolygonPath(
        points: List<PointF>,
        intensity: Float,
        reusePath: Path?,
        isClosedPolygon: Boolean = true
    ): Path {
        val path = reusePath ?: Path()
        // The reused path is always reset, so it only ever holds this polygon.
        path.reset()
        val strokeWidth = intensityToStrokeWidth(intensity)
        // Arc centres are spaced 1.75 stroke widths apart, while the arcs have a radius of one
        // stroke width. Neighbouring circles therefore overlap, and their intersection angles
        // exist.
        val newInitialStep = 1.75f * strokeWidth
        // Fewer than three points cannot enclose an area, so they are always drawn open.
        val isClosed: Boolean = isClosedPolygon && points.size >= 3
        val clockwise = isClockwise(points)
        val arcPointCenters =
            sampleSegmentPoints(points, newInitialStep, isClosed)
        return appendPolylineArcs(arcPointCenters, strokeWidth, clockwise, isClosed, path)
    }

    /**
     * @param isClosed - is the polygon closed. As an example you have a heart path. If it's closed then we should
     * connect the first point with the last point. But if it's open path then there should be no
     * additional connection between first and last point.
     */
    private fun sampleSegmentPoints(
        points: List<PointF>,
        intensity: Float,
        isClosed: Boolean
    ): List<PointF> {
        val segmentPoints = ArrayList<PointF>()
        // A closed polygon takes one extra pass that joins the last point back to the first.
        val pointsCount: Int = if (isClosed) points.size + 1 else points.size
        for (i in 1 until pointsCount) {
            val p1: PointF = points[i - 1]
            val p2: PointF = if (i == points.size) points[0] else points[i]

            // If the points are very close then we skip this couple of points.
            if (arePointsClose(p1, p2)) {
                continue
            }
            val d: Float = distanceBetween(p1, p2)
            // Here intensity holds the sampling step. Each segment is split into n + 1 equal parts
            // and n + 2 points are emitted, both ends included, so the spacing never exceeds the
            // step. For example, d = 30 with step 14 gives points at 0, 10, 20 and 30. Shared
            // vertices thus appear twice, and appendPolylineArcs skips the repeats.
            val n = (d / intensity).toInt()
            var x: Float = p1.x
            var y: Float = p1.y
            val hx = (p2.x - x) / (n + 1).toFloat()
            val hy = (p2.y - y) / (n + 1).toFloat()
            for (j in 0 until n + 2) {
                segmentPoints.add(PointF(x, y))
                x += hx
                y += hy
            }
        }
        return segmentPoints
    }

    /**
     * Browses the interpolated points and generate the points in the center of the arcs that will
     * be generated. An arc is being generated between each point from the input list.
     *
     * @param pointsInterpolationStep the distance between two generated points
     * @param points the polygon's points
     * @param pointsCount the polygon's points count
     *
     * @return a list of points which represent the centers of the corner arcs
     */
    private fun generateStrokePoints(
        pointsInterpolationStep: Float,
        points: ArrayList<PointF>,
        pointsCount: Int
    ): List<PointF> {
        val segmentPoints: MutableList<PointF> = ArrayList(pointsCount)
        var remainingPointsLength = 0.0f

        // Start at index '1' (and not at 0) cause we need a point connected to the last element on the list
        for (i in 1..pointsCount) {
            var p1 = points[i - 1]
            var p2 = points[i % pointsCount]
            val d = distanceBetween(p1, p2)
            val n = d / pointsInterpolationStep
            var x = p1.x
            var y = p1.y
            var dx = (p2.x - x) / n
            var dy = (p2.y - y) / n
            // The segment starts offset by the distance overshot past the previous vertex, which
            // keeps the spacing even across corners. dx / step is the x component of the unit
            // direction.
            x += dx / pointsInterpolationStep * remainingPointsLength
            y += dy / pointsInterpolationStep * remainingPointsLength
            // Points are emitted until they pass p2 in the direction of travel on either axis.
            while ((dx <= 0.0f && x >= p2.x || dx >= 0.0f && x <= p2.x) &&
                (dy <= 0.0f && y >= p2.y || dy >= 0.0f && y <= p2.y)
            ) {
                segmentPoints.add(PointF(x, y))
                x += dx
                y += dy
            }
            // The overshoot past p2, turned from an x offset back into a distance along the
            // segment.
            remainingPointsLength = (pointsInterpolationStep / abs(dx) * abs(p2.x - x))
        }
        return segmentPoints
    }

    /**
     * Computes the length of the closed polyline through the given points.
     */
    private fun measurePolylineLength(points: List<PointF>): Float {
        var length = 0.0f
        if (points.isNotEmpty()) {
            var previousPoint: PointF = points[0]
            for (i in 1..points.size) {
                val nextPoint: PointF = if (i == points.size) points[0] else points[i]
                length += distanceBetween(previousPoint, nextPoint)
                previousPoint = nextPoint
            }
        }
        return length
    }

    /**
     * @param pointCenters - the center of the corner arcs (where to draw them)
     * @param arcRadius - the radius of the arcs
     * @param isClockwise - whether the arcs are drawn clockwise
     * @param isClosed - is the polygon closed. As an example you have a heart path. If it's closed then we should
     * connect the first point with the last point. But if it's open path then there should be no
     * additional connection between first and last point.
     */
    private fun appendPolylineArcs(
        pointCenters: List<PointF>,
        arcRadius: Float,
        isClockwise: Boolean,
        isClosed: Boolean,
        path: Path
    ): Path {
        val pointsCount = pointCenters.size
        // Fewer than two centres give no arcs, and the path is returned untouched.
        if (pointsCount < 2) {
            return path
        }
        // Starting from the last centre makes the first arc connect back to the end of the
        // sequence.
        var previousPoint: PointF = pointCenters[pointCenters.size - 1]
        var index = 0
        while (index < pointsCount) {
            val centerPoint: PointF = pointCenters[index]

            // We get a series of points, some of them may repeat and are used only
            // for the shape construction. Just do not take duplicates into account
            // and continue until we find the different point.
            if (arePointsClose(centerPoint, previousPoint)) {
                index++
                continue
            }
            var nextIndex: Int
            // Looks ahead, wrapping around, for the next centre distinct from this one. nextIndex
            // stops just before it, and the outer loop resumes after it.
            var nextPoint: PointF = pointCenters[(index + 1) % pointsCount]
            nextIndex = index
            while (arePointsClose(centerPoint, nextPoint)) {
                nextIndex++
                if (index == nextIndex % pointsCount) {
                    // All points were visited without finding one that differs from the current one.
                    return path
                }
                nextPoint = pointCenters[(nextIndex + 1) % pointsCount]
            }
            // On open paths, centres that coincide with the first or the last sample get no arc.
            if (isClosed || !arePointsClose(
                    centerPoint,
                    pointCenters.first()
                ) && !arePointsClose(centerPoint, pointCenters.last())
            ) {
                // Each angle is where this arc's circle meets the neighbour's circle of the same
                // radius. It is NaN when the two are more than two radii apart.
                var startAngle = computeArcStartAngle(centerPoint, previousPoint, arcRadius, isClockwise)
                var endAngle = computeArcStartAngle(centerPoint, nextPoint, arcRadius, !isClockwise)
                val extentAngle: Float

                // Neither angle could be calculated, so a line is drawn instead of an arc.
                if (startAngle.isNaN() && endAngle.isNaN()) {
                    index = nextIndex + 1
                    path.lineTo(nextPoint.x, nextPoint.y)
                    continue
                }
                if (startAngle.isNaN()) {
                    // If only one neighbour is out of reach, the arc runs to the point opposite
                    // the other one.
                    startAngle = endAngle + PI.toFloat()
                }
                if (endAngle.isNaN()) {
                    endAngle = startAngle + PI.toFloat()
                }
                if (isClockwise) {
                    extentAngle = computeSweepAngle(true, startAngle, endAngle)
                } else {
                    extentAngle = computeSweepAngle(false, startAngle, endAngle)
                    // For counter-clockwise arcs, appendArc traces from startAngle + extent back
                    // down to startAngle. Starting at the end angle therefore still enters at the
                    // previous neighbour and leaves at the next.
                    startAngle = endAngle
                }
                previousPoint = centerPoint
                // The extra 0.3 radian, about 17 degrees, makes each arc overlap the next so no
                // gaps open between them.
                appendArcSegment(path, centerPoint, arcRadius, startAngle, extentAngle + 3 * 0.1f, isClockwise)
                index = nextIndex + 1
            } else {
                index = nextIndex + 1
                previousPoint = centerPoint
            }
        }
        if (isClosed && pointsCount >= 3) {
            path.close()
        }
        return path
    }

    /**
     * Appends an arc around the given center to the path. Clockwise arcs are added with
     * [android.graphics.Path.arcTo], the others with [appendArc].
     *
     * @param path the path representing the line, rectangle or circle
     * @param pointsCenter the point in the center of the arc (= a point along the polygon)
     * @param arcRadius the radius of the arc
     * @param startAngle the start angle of the arc being generated in the path
     * @param sweepAngle the sweep angle of the arc being generated in the path
     * @param isClockwise whether the arc is drawn clockwise
     *
     * @see android.graphics.Path.arcTo
     */
    private fun appendArcSegment(
        path: Path,
        pointsCenter: PointF,
        arcRadius: Float,
        startAngle: Float,
        sweepAngle: Float,
        isClockwise: Boolean
    ) {

        if (isClockwise) {
            val centerX = pointsCenter.x
            val centerY = pointsCenter.y
            val boundsOfCircle = RectF(
                centerX - arcRadius, centerY - arcRadius,
                centerX + arcRadius, centerY + arcRadius
            )
            // Without forceMoveTo, arcTo joins the arc to the current point with a straight line,
            // keeping one contour.
            path.arcTo(
                boundsOfCircle, Math.toDegrees(startAngle.toDouble()).toFloat(),
                Math.toDegrees(sweepAngle.toDouble()).toFloat()
            )
        } else {
            appendArc(path, pointsCenter, arcRadius, startAngle, sweepAngle, isClockwise)
        }
    }

    /**
     * Appends to a `Path` the arc of the circle with the given `center` and `radius` that starts at
     * `startAngle` and extends by `angleExtent` radians.
     * The arc is split into portions of at most 90 degrees, each drawn as a cubic bezier curve.
     *
     * @param path The `Path` in which to append the arc segment
     * @param center The point representing the center of the arc
     * @param radius The radius of the arc
     * @param startAngle The starting angle of the arc portion
     * @param angleExtent The angular extension of the arc portion
     * @param isClockwise whether the portions are appended from the start or from the end of the arc
     */
    fun appendArc(
        path: Path,
        center: PointF,
        radius: Float,
        startAngle: Float,
        angleExtent: Float,
        isClockwise: Boolean
    ) {
        // An extent of at most π/2 is one segment. Above that it is cut into floor(|extent| /
        // (π/2)) equal parts, so 4 radians gives two segments of 2 radians each.
        val step = getArcStep(angleExtent)
        val increaseAngle = step > 0f

        val step2 = step / 2.0f
        val segmentsCount = arcSegmentCount(angleExtent)
        // Bézier handle length relative to the radius, 4/3 · tan(step / 4). For a quarter circle
        // it is about 0.5523.
        val normalizedHandleFactor =
            abs(1.3333334f * (1.0 - cos(step2.toDouble())) / sin(step2.toDouble())).toFloat()
        var isFirst = true
        // Clockwise walks the segments forward from startAngle. Otherwise they run in reverse and
        // each is drawn end to start, so the arc goes from startAngle + angleExtent down to
        // startAngle.
        val segmentProgression: IntProgression =
            if (isClockwise) 0 until segmentsCount else (0 until segmentsCount).reversed()
        for (i in segmentProgression) {
            val endTheta = startAngle + (i + 1) * step
            val startTheta = startAngle + i * step
            val cosStart = cos(startTheta)
            val cosEnd = cos(endTheta)
            val sinStart = sin(startTheta)
            val sinEnd = sin(endTheta)
            val centerX = center.x
            val arcStartX = radius * cosStart + centerX
            val centerY = center.y
            val arcStartY = radius * sinStart + centerY
            // Control points lie along the tangents at both segment ends. increaseAngle flips the
            // tangent direction for a negative extent.
            val bezierStartX = centerX + (
                if (increaseAngle) cosStart - normalizedHandleFactor * sinStart
                else cosStart + normalizedHandleFactor * sinStart
                ) * radius
            val bezierStartY = (
                if (increaseAngle) sinStart + cosStart * normalizedHandleFactor
                else sinStart - cosStart * normalizedHandleFactor
                ) * radius + centerY
            val bezierTwoStartX = (
                if (increaseAngle) normalizedHandleFactor * sinEnd + cosEnd
                else cosEnd - normalizedHandleFactor * sinEnd
                ) * radius + centerX
            val bezierTwoStartY = centerY + (
                if (increaseAngle) sinEnd - normalizedHandleFactor * cosEnd
                else sinEnd + normalizedHandleFactor * cosEnd
                ) * radius
            val bezierEndX = centerX + cosEnd * radius
            val bezierEndY = centerY + sinEnd * radius
            if (isClockwise) {
                if (isFirst) {
                    // The first point starts a contour on an empty path; otherwise it is joined to
                    // the previous arc by a straight line.
                    if (path.isEmpty) {
                        path.moveTo(arcStartX, arcStartY)
                    } else {
                        path.lineTo(arcStartX, arcStartY)
                    }
                    isFirst = false
                }
                path.cubicTo(
                    bezierStartX,
                    bezierStartY,
                    bezierTwoStartX,
                    bezierTwoStartY,
                    bezierEndX,
                    bezierEndY
                )
            } else {
                if (isFirst) {
                    if (path.isEmpty) {
                        path.moveTo(bezierEndX, bezierEndY)
                    } else {
                        path.lineTo(bezierEndX, bezierEndY)
                    }
                    isFirst = false
                }
                path.cubicTo(
                    bezierTwoStartX,
                    bezierTwoStartY,
                    bezierStartX,
                    bezierStartY,
                    arcStartX,
                    arcStartY
                )
            }
        }
    }

    /**
     * Calculates the length of the angle for a given arc step.
     *
     * @param extent the angle to be rendered
     */
    private fun getArcStep(extent: Float): Float {
        if (abs(extent) <= PI.toFloat() / 2) {
            return extent
        }
        val segmentsCount: Int = arcSegmentCount(extent)
        return extent / segmentsCount
    }

    /**
     * Calc the number of segments for the given arc extent
     *
     * @param extent the angle to be rendered
     */
    private fun arcSegmentCount(extent: Float): Int {
        return if (abs(extent) <= PI.toFloat() / 2) {
            1
        } else {
            (abs(extent) / (PI.toFloat() / 2)).toInt()
        }
    }

    /**
     * Inspects a polygon to see if the order is clockwise or counter-clockwise.
     *
     * @param polygonPoints the points of the polygon
     *
     * @return true is points are clockwise oriented
     */
    private fun isClockwise(polygonPoints: List<PointF>): Boolean {
        // Shoelace sum: non-negative means clockwise in y-down view coordinates. For example,
        // (0,0), (1,0), (1,1), (0,1) sums to 2. Empty or zero-area input counts as clockwise.
        var edgesSum = 0.0f
        if (!polygonPoints.isEmpty()) {
            var previousPoint: PointF = polygonPoints[0]

            // This procedure will go '1' point further then the polygon has points,
            // to connect the polygon edges: [first, second], [second, third] ... [last, first]
            for (i in 1..polygonPoints.size) {
                val nextPoint: PointF = if (i == polygonPoints.size) polygonPoints[0] else polygonPoints[i]
                edgesSum += previousPoint.x * nextPoint.y - previousPoint.y * nextPoint.x
                previousPoint = nextPoint
            }
        }
        return edgesSum >= 0f
    }

    /**
     * Computes the start angle that we need to have in order to position the arc entry point on
     * the circumference for a given arc center and radius. We need two points here to be able to
     * compute the right angle that we require.
     *
     * @param point1 the first point of the polygon with which center can be connected
     * @param point2 the second point of the polygon with which center can be connected
     * @param arcRadius the radius of the arc
     * @param inverseAngle whether or not to inverse the angle
     *
     * @return the angle of the arc in the given center, radius and points context.
     */
    private fun computeArcStartAngle(
        point1: PointF,
        point2: PointF,
        arcRadius: Float,
        inverseAngle: Boolean
    ): Float {
        val dx = point1.x - point2.x
        val dy = point1.y - point2.y
        // Half the distance over the radius gives the angle between the centre line and the
        // intersection of two circles of arcRadius around both points. At the polygon step of 1.75
        // radii this is acos(0.875) ≈ 29 degrees. Beyond two radii acos yields NaN.
        val denominator = sqrt((dx * dx + dy * dy).toDouble()) * 0.5
        val startAngle = acos(denominator / arcRadius)
        var baseAngle = atan2((point2.y - point1.y).toDouble(), (point2.x - point1.x).toDouble())
        // Direction from point1 to point2, moved into [0, 2π).
        if (baseAngle < 0) {
            baseAngle += (2 * PI.toFloat()).toDouble()
        }
        return if (inverseAngle) {
            (baseAngle + startAngle).toFloat()
        } else {
            (baseAngle - startAngle).toFloat()
        }
    }

    /**
     * Transform pen intensity to stroke width
     */
    fun intensityToStrokeWidth(intensity: Float): Float {
        // For example, intensity 2 gives a stroke width of 8.5.
        return 4.25f * intensity
    }

    /**
     * @return `true` if the points are close enough, `false` in the other case
     */
    private fun arePointsClose(one: PointF, another: PointF, tolerance: Float = 0.01f): Boolean {
        // Tolerance is checked per axis, so the close region is a square of side 0.02.
        return abs(one.x - another.x) <= tolerance && abs(one.y - another.y) <= tolerance
    }

    /**
     * @return a distance between 2 points in terms of Pythagoras theorem
     */
    private fun distanceBetween(one: PointF, another: PointF): Float {
        return MathUtils.distance(one.x, one.y, another.x, another.y)
    }

    /**
     * Compute the sweep angle for an arc in a path
     *
     * @param isClockwise whether the angle increases or decreases
     * @param startAngle an angle expressed in radians
     * @param endAngle an angle expressed in radians
     */
    private fun computeSweepAngle(isClockwise: Boolean, startAngle: Float, endAngle: Float): Float {
        // Clockwise sweeps increase from start to end and counter-clockwise ones decrease. Both
        // wrap by 2π, so the sweep is never negative. For example, clockwise from 5 to 1 radian
        // sweeps 2π − 4 ≈ 2.28.
        if (isClockwise) {
            return if (startAngle - endAngle > 0) {
                2 * PI.toFloat() - startAngle + endAngle
            } else {
                endAngle - startAngle
            }
        }
        return if (startAngle - endAngle > 0) {
            startAngle - endAngle
        } else {
            2 * PI.toFloat() - endAngle + startAngle
        }
    }
}
