package com.pspdfkit.internal.views.annotations.selection

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.annotations.AnnotationType
import com.pspdfkit.annotations.FreeTextAnnotation
import com.pspdfkit.internal.utilities.MathUtils
import com.pspdfkit.internal.views.annotations.AnnotationSelectionLayout
import com.pspdfkit.internal.views.annotations.AnnotationView
import com.pspdfkit.internal.views.annotations.RenderAwareAnnotationView
import com.pspdfkit.utils.Size
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** This controller is to be used by implementations of AnnotationSelectionLayout for handling rotation of annotation views. */
internal class AnnotationRotationController(
    /** The layout managing rotation for. */
    private val selectionLayout: AnnotationSelectionLayout
) {

    companion object {
        /**
         * Matches the four corner handles plus the four edge handles in
         * AnnotationSelectionHandles.
         */
        const val HANDLE_COUNT = 8;
    }

    /** Radius in pixels for the scale handles. */
    private var scaleHandleRadius = 0

    /** Extra distance in pixels of the rotation handle, or 0 if rotation isn't possible. */
    private val rotationHandleDistance: Int
        get() = if (isRotatable) {
            (6f * scaleHandleRadius).toInt()
        } else {
            // Otherwise the distance is six radii, e.g. a radius of 10 places the rotation handle
            // 60 px beyond the bounds.
            0
        }

    /** A temporary rectangle to reduce allocations, used by [getFittedBounds]. */
    private val childBoundingBox = Rect()

    /** A temporary [Rect] to avoid allocations in [rotateToTouch]. */
    private val tempRect = Rect()

    /** A temporary [RectF] to reduce allocations in [rotateToTouch]. */
    private val tempContentSize = RectF()

    /** A preallocated [RectF] to reduce allocations in [getContentSize]. */
    private val contentSizeBuffer = RectF()

    /** A list of the view selected for transformation. */
    private var selectedViews: List<AnnotationView<Annotation>> = emptyList()

    /** True if the scale handle drawables should be rotated with the annotation rotation, so they also appear upright. */
    private var rotationAffectsScaleHandles: Boolean = true

    /** The current rotation in radians. Until it has been changed, it will be [Double.NaN]. */
    private var currentRotation: Double = Double.NaN

    /** The rotation used when rotation transformation begins. Until set, it will be [Double.NaN]. */
    private var initialRotation = Double.NaN

    /** The user's initial angle in radians of touch from the center. Until set, it will be [Double.NaN]. */
    private var startAngle = Double.NaN

    /** The width and height of the selection bounds, excluding scale and rotation handles. */
    private var selectionBounds = RectF(0f, 0f, 0f, 0f)

    /**
     * Until this is called the radius is 0, so handles and the rotation handle sit directly on the
     * selection bounds.
     */
    fun configure(scaleHandleRadius: Int, rotationAffectsScaleHandleDrawables: Boolean) {
        this.scaleHandleRadius = scaleHandleRadius
        this.rotationAffectsScaleHandles = rotationAffectsScaleHandleDrawables
    }

    /** True if exactly one view is selected and its annotation supports rotation in the UI. */
    val isRotatable: Boolean
        get() = selectedViews.size == 1 && selectedViews[0].annotation?.isUiRotationSupported == true

    /** The content size of the annotation scaled to fit the view's bounding box in the selection layout. */
    private fun getFittedBounds(annotationView: AnnotationView<*>): RectF {
        val annotation = annotationView.annotation
            ?: throw IllegalArgumentException("annotationView isn't bound to an annotation.")
        // This is the unrotated content size. If the annotation has none, it comes from the
        // bounding box.
        val contentSize = getContentSize(annotation)
        contentSize.sort()
        val bounds = selectionLayout.getChildBoundingBox(annotationView.getView(), childBoundingBox)
        bounds.sort()

        // Page rotation is included so the fit happens in the orientation the view actually shows.
        val rotation = (annotation.internal.rotation.toFloat() +
            getPageRotation(annotation)).toFloat()
        val rotatedSize = MathUtils.rotateSize(Size(contentSize.width(), contentSize.height()), rotation)
        // Picks the largest scale at which the rotated content still fits the child box. For
        // example, content 100x50 rotated 90 degrees becomes 50x100; in a 200x400 box the scale is
        // min(4, 4) = 4, giving 400x200.
        val fittedScale = min(
            bounds.width().toFloat() / rotatedSize.width.toFloat(),
            bounds.height().toFloat() / rotatedSize.height.toFloat()
        )

        // The result keeps the unrotated proportions, only scaled.
        contentSize.set(0f, 0f, contentSize.width() * fittedScale, contentSize.height() * fittedScale)
        return contentSize
    }

    private fun syncLayoutRotation(annotationView: AnnotationView<*>) {
        val annotation = annotationView.annotation
            ?: throw IllegalArgumentException("annotationView isn't bound to an annotation.")

        // The stored rotation, in degrees, becomes the base for the handle drawables. The relative
        // part restarts at 0 because the view itself is not rotated yet.
        selectionLayout.scaleHandleDrawableInitialRotation = annotation.internal.rotation.toFloat()
        selectionLayout.scaleHandleDrawableRotation = 0f
    }

    /** Set the annotation for transformation. */
    fun setSelectedViews(selectedViews: Array<AnnotationView<Annotation>>) {
        this.selectedViews = selectedViews.toList()
        if (selectedViews.size == 1) {
            // set copies the values, so selectionBounds never aliases the rect returned by
            // getFittedBounds.
            this.selectionBounds.set(getFittedBounds(selectedViews[0]))
            syncLayoutRotation(selectedViews[0])
        }
    }

    /** Returns the current rotation in radians of the annotation. */
    private fun getCurrentRadians(annotation: Annotation): Double {
        // NaN means no drag is in progress, so the rotation stored in the annotation applies.
        return if (currentRotation.isNaN()) {
            Math.toRadians(annotation.internal.rotation.toDouble())
        } else {
            currentRotation
        }
    }

    /** Clear selection. */
    fun clearSelection() {
        selectedViews = emptyList()
        selectionBounds.setEmpty()
    }

    /** Get the page rotation of the annotation. */
    private fun getPageRotation(annotation: Annotation): Int {
        return annotation.internal.pageRotation
    }

    /**
     * Rotate the annotation based on the touch position.
     *
     * @param event The event containing the touch position.
     */
    fun rotateToTouch(event: MotionEvent?) {
        event ?: return
        if (!isRotatable) {
            return
        }
        val layoutBounds = tempRect
        layoutBounds.set(
            selectionLayout.left, selectionLayout.top,
            selectionLayout.right, selectionLayout.bottom
        )
        val center = Point(layoutBounds.centerX(), layoutBounds.centerY())
        val dX = (event.x - center.x).toDouble()
        val dY = (event.y - center.y).toDouble()
        val angle = atan2(dY, dX)
        val annotationView = selectedViews[0]
        val annotation = annotationView.annotation ?: return
        // Later events depend on the values captured here. Before any ACTION_DOWN they are NaN, so
        // currentRotation stays NaN.
        if (event.action == MotionEvent.ACTION_DOWN) {
            initialRotation = Math.toRadians(annotation.internal.rotation.toDouble())
            startAngle = angle
        }
        // Compute the new absolute rotation, in radians.
        currentRotation = angle - startAngle + initialRotation
        // Stores the current size once when the annotation has none. Later steps then read this
        // size instead of deriving it from a bounding box that rotation changes.
        if (annotation.internal.getContentSize(
                tempContentSize
            ) == null
        ) {
            annotation.setContentSize(getContentSize(annotation), true)
        }

        // Set relative rotation to visually update the annotation view.
        val relativeRotation = Math.toDegrees(currentRotation - initialRotation).toFloat()
        annotationView.getView().rotation = relativeRotation
        if (rotationAffectsScaleHandles) {
            selectionLayout.scaleHandleDrawableRotation = relativeRotation
        }
        selectionLayout.updateScaleHandles()
        selectionLayout.invalidate()
        // The fitted size changes as the view turns inside its child box.
        selectionBounds.set(getFittedBounds(annotationView))
    }

    /** Returns the rotated corners of the annotation. */
    private fun getRotatedCorners(annotationView: AnnotationView<*>): List<PointF> {
        val annotation = annotationView.annotation
            ?: throw IllegalArgumentException("annotationView isn't bound to an annotation.")
        // These are corners of the padded box around the layout center. They come out clockwise
        // from top-left, in the same order as cornerHandles.
        val centerX = selectionLayout.width / 2
        val centerY = selectionLayout.height / 2
        val radians = getCurrentRadians(annotation) +
            Math.toRadians(getPageRotation(annotation).toDouble())
        val width = selectionBounds.width() / 2.0 + scaleHandleRadius
        val height = selectionBounds.height() / 2.0 + scaleHandleRadius
        val centerToCorner = sqrt(width.pow(2.0) + height.pow(2.0))
        // For example, half extents of 30x40 give a distance of 50 and an inner angle of 53.13
        // degrees. At rotation 0, top-left sits at -126.87 degrees, an offset of (-30, -40), and
        // top-right sits at (30, -40).
        val innerAngle = atan2(height, width)
        val topLeftRotated = radians - Math.PI + innerAngle
        val topLeftOffsetX = (centerToCorner * cos(topLeftRotated)).toFloat()
        val topLeftOffsetY = (centerToCorner * sin(topLeftRotated)).toFloat()
        val topRightRotated = radians - innerAngle
        val topRightOffsetX = (centerToCorner * cos(topRightRotated)).toFloat()
        val topRightOffsetY = (centerToCorner * sin(topRightRotated)).toFloat()

        // Bottom-right and bottom-left mirror top-left and top-right through the center.
        return listOf(
            PointF(centerX + topLeftOffsetX, centerY + topLeftOffsetY),
            PointF(centerX + topRightOffsetX, centerY + topRightOffsetY),
            PointF(
                centerX - topLeftOffsetX,
                centerY - topLeftOffsetY
            ),
            PointF(
                centerX - topRightOffsetX,
                centerY - topRightOffsetY
            )
        )
    }

    /** Update the selection bounds of the annotation. */
    fun updateSelectionBounds() {
        if (selectedViews.size == 1) {
            selectionBounds.set(getFittedBounds(selectedViews[0]))
        }
    }

    /**
     * Commits the rotation.
     *
     * @return True, if has committed a transformation.
     */
    fun <T : Annotation> commitRotation(child: AnnotationView<T>): Boolean {
        // No drag happened since the last commit, so there is nothing to write.
        if (currentRotation.isNaN()) {
            return false
        }

        val annotation = child.annotation ?: return false
        val contentSize = getContentSize(annotation)
        contentSize.sort()
        val boundingBox = annotation.boundingBox
        boundingBox.sort()
        val pageRotation = getPageRotation(annotation)
        // Both the scale and the rotated size use the rotation still stored in the annotation.
        // This must run before the new rotation is written below.
        val rotatedSize = MathUtils.rotateSize(
            Size(contentSize.width(), contentSize.height()),
            pageRotation.toFloat() + annotation.internal.rotation.toFloat()
        )
        val fittedScale = min(
            boundingBox.width() / rotatedSize.width.toFloat(),
            boundingBox.height() / rotatedSize.height.toFloat()
        )

        // Write the new absolute rotation to the annotation.
        if (annotation.type == AnnotationType.FREETEXT) {
            annotation as FreeTextAnnotation
            // Degrees are truncated toward zero, e.g. 119.9 becomes 119. Values are not wrapped
            // into 0..360.
            annotation.rotation = Math.toDegrees(currentRotation).toInt()
        } else {
            annotation.internal.rotation = Math.toDegrees(currentRotation).toInt()
            annotation.internal.adjustBoundsForRotation(fittedScale)
        }
        if (rotationAffectsScaleHandles) {
            selectionLayout.scaleHandleDrawableInitialRotation = Math.toDegrees(currentRotation).toFloat()
        }
        // Reset the view rotation once the rotated annotation has been rendered.
        if (child is RenderAwareAnnotationView) {
            child.setRefreshBoundingBoxAfterRendering(true)
            child.onRenderedListener =
                RenderAwareAnnotationView.OnRenderedListener {
                    resetAfterRender(
                        child,
                        child
                    )
                }
        } else {
            child.getView().rotation = 0f
        }
        // The bounds are updated right away even when the view rotation is reset later.
        child.updateBounds()

        // After a commit, getCurrentRadians reads the stored rotation again, and another commit
        // without a drag returns false.
        currentRotation = Double.NaN
        initialRotation = Double.NaN
        startAngle = Double.NaN
        return true
    }

    /** Reset the rotation and remove the listener after rendering. */
    private fun <T : Annotation> resetAfterRender(
        child: AnnotationView<T>,
        renderAwareView: RenderAwareAnnotationView
    ) {
        (child as View).rotation = 0f
        // The listener fires only once per commit.
        renderAwareView.setRefreshBoundingBoxAfterRendering(false)
        renderAwareView.onRenderedListener = null
    }

    /** Update the scale handle location for rotated annotation. */
    fun layoutScaleHandles(
        scaleHandleCenters: Map<AnnotationSelectionLayout.Handle, Point>
    ) {
        if (!isRotatable) {
            return
        }

        // Only handles present in the map are moved; missing entries are skipped.
        val centerX = selectionLayout.measuredWidth / 2
        val centerY = selectionLayout.measuredHeight / 2
        val annotationView = selectedViews[0]
        val annotation = annotationView.annotation ?: return

        val radians = getCurrentRadians(annotation)
        val pageRotation = getPageRotation(annotation)
        // A quarter turn back from radians points "up" on screen. At rotation 0 this is cos = 0,
        // sin = -1.
        val rotationOffset = radians - Math.PI / 2.0

        val finalWidth: Float
        val finalHeight: Float
        // finalWidth is the extent along the up axis, used by the rotation handle and the top and
        // bottom edges. finalHeight is the extent along the side axis. Unless
        // needsFlippedContentSize holds, these are the bounds' height and width.
        if (annotation.internal.needsFlippedContentSize()) {
            finalWidth = selectionBounds.width()
            finalHeight = selectionBounds.height()
        } else {
            finalWidth = selectionBounds.height()
            finalHeight = selectionBounds.width()
        }
        // Position the rotation handle.
        val rotationHandleXFromCenter = cos(rotationOffset) *
            (rotationHandleDistance + finalWidth / 2f)
        val rotationHandleX = centerX + rotationHandleXFromCenter
        val rotationHandleYFromCenter = sin(rotationOffset) *
            (rotationHandleDistance + finalWidth / 2f)
        val rotationHandleY = centerY + rotationHandleYFromCenter
        // At rotation 0 this lands straight above the center. For example, a radius of 10 and a
        // finalWidth of 100 give 60 + 50 = 110 px.
        scaleHandleCenters[AnnotationSelectionLayout.Handle.ROTATION]?.set(
            rotationHandleX.toInt(),
            rotationHandleY.toInt()
        )
        val cornerPoints = getRotatedCorners(annotationView)

        // Free text handles follow the rotated corners themselves. Other annotations get handles
        // on the axis-aligned box around those corners.
        if (annotation is FreeTextAnnotation) {
            // On 90°, 180°, and 270° page rotation, the positions of the corners are rotated too.
            val cornerOffset = AnnotationSelectionHandles.getCornerOffset(pageRotation)

            // For example, a page rotation of 90 gives offset 3. TOP_LEFT then takes
            // cornerPoints[3] and TOP_RIGHT takes cornerPoints[0].
            scaleHandleCenters[AnnotationSelectionLayout.Handle.TOP_LEFT]?.set(
                cornerPoints[cornerOffset % 4].x.toInt(),
                cornerPoints[cornerOffset % 4].y.toInt()
            )
            scaleHandleCenters[AnnotationSelectionLayout.Handle.TOP_RIGHT]?.set(
                cornerPoints[(cornerOffset + 1) % 4].x.toInt(),
                cornerPoints[(cornerOffset + 1) % 4].y.toInt()
            )
            scaleHandleCenters[AnnotationSelectionLayout.Handle.BOTTOM_RIGHT]?.set(
                cornerPoints[(cornerOffset + 2) % 4].x.toInt(),
                cornerPoints[(cornerOffset + 2) % 4].y.toInt()
            )
            scaleHandleCenters[AnnotationSelectionLayout.Handle.BOTTOM_LEFT]?.set(
                cornerPoints[(cornerOffset + 3) % 4].x.toInt(),
                cornerPoints[(cornerOffset + 3) % 4].y.toInt()
            )
        } else {
            // Find the topLeft and bottomRight points based on the rotated points to find axis aligned bounds.
            var topLeftX = cornerPoints[0].x
            var topLeftY = cornerPoints[0].y
            var bottomRightX = cornerPoints[0].x
            var bottomRightY = cornerPoints[0].y
            for (point in cornerPoints) {
                topLeftX = min(point.x, topLeftX)
                topLeftY = min(point.y, topLeftY)
                bottomRightX = max(point.x, bottomRightX)
                bottomRightY = max(point.y, bottomRightY)
            }
            scaleHandleCenters[AnnotationSelectionLayout.Handle.TOP_LEFT]?.set(
                topLeftX.toInt(),
                topLeftY.toInt()
            )
            scaleHandleCenters[AnnotationSelectionLayout.Handle.TOP_RIGHT]?.set(
                bottomRightX.toInt(),
                topLeftY.toInt()
            )
            scaleHandleCenters[AnnotationSelectionLayout.Handle.BOTTOM_LEFT]?.set(
                topLeftX.toInt(),
                bottomRightY.toInt()
            )
            scaleHandleCenters[AnnotationSelectionLayout.Handle.BOTTOM_RIGHT]?.set(
                bottomRightX.toInt(),
                bottomRightY.toInt()
            )
        }

        // Update edges.
        val topBottomX = cos(rotationOffset) * (scaleHandleRadius + finalWidth / 2f)
        val topBottomY = sin(rotationOffset) * (scaleHandleRadius + finalWidth / 2f)
        // Edge handles sit one handle radius beyond the bounds, not at the rotation handle
        // distance.
        scaleHandleCenters[AnnotationSelectionLayout.Handle.TOP_CENTER]?.set(
            (centerX + topBottomX).toInt(),
            (centerY + topBottomY).toInt()
        )
        scaleHandleCenters[AnnotationSelectionLayout.Handle.BOTTOM_CENTER]?.set(
            (centerX - topBottomX).toInt(),
            (centerY - topBottomY).toInt()
        )

        // radians points along the rotated side axis, perpendicular to rotationOffset, so the half
        // extent here is finalHeight.
        val leftRightX = cos(radians) * (scaleHandleRadius + finalHeight / 2f)
        val leftRightY = sin(radians) * (scaleHandleRadius + finalHeight / 2f)
        scaleHandleCenters[AnnotationSelectionLayout.Handle.CENTER_LEFT]?.set(
            (centerX - leftRightX).toInt(),
            (centerY - leftRightY).toInt()
        )
        scaleHandleCenters[AnnotationSelectionLayout.Handle.CENTER_RIGHT]?.set(
            (centerX + leftRightX).toInt(),
            (centerY + leftRightY).toInt()
        )
    }

    /**
     * Draw the bounding box of the annotation.
     *
     * @param canvas The canvas to draw on.
     * @param boundingBoxPaint The paint to use for drawing the bounding box.
     */
    fun drawBoundingBox(
        canvas: Canvas,
        boundingBoxPaint: Paint
    ) {
        if (!isRotatable) {
            return
        }
        val rotatedCorners = getRotatedCorners(selectedViews[0])
        for (s in rotatedCorners.indices) {
            val start = rotatedCorners[s % rotatedCorners.size]
            // The modulo joins the last corner back to the first, closing the outline.
            val next = rotatedCorners[(s + 1) % rotatedCorners.size]
            canvas.drawLine(start.x, start.y, next.x, next.y, boundingBoxPaint)
        }
    }

    /** Compute the bounds of the selection, including the scale handle radius, centered in the selection layout. */
    fun computeHandleBounds(
        out: Rect,
        annotationSelectionLayoutWidth: Int,
        annotationSelectionLayoutHeight: Int
    ) {
        // Rotation is ignored here; the result is the unrotated selection padded by one handle
        // radius on each side.
        val centerX = annotationSelectionLayoutWidth / 2
        val centerY = annotationSelectionLayoutHeight / 2
        val width = selectionBounds.width() / 2.0 + scaleHandleRadius
        val height = selectionBounds.height() / 2.0 + scaleHandleRadius
        val centerToCorner = sqrt(width.pow(2.0) + height.pow(2.0))
        val innerAngle = atan2(height, width)
        // For every size this gives the negative offset (-width, -height), so out becomes (centerX
        // - width, centerY - height, centerX + width, centerY + height). For example, 100x60
        // bounds with a radius of 10 in a 400x300 layout give (140, 110, 260, 190).
        val bottomLeftRotated = -Math.PI + innerAngle
        val farthestCornerOffsetX = (centerToCorner * cos(bottomLeftRotated)).toInt()
        val farthestCornerOffsetY = (centerToCorner * sin(bottomLeftRotated)).toInt()
        out.set(
            centerX + farthestCornerOffsetX,
            centerY + farthestCornerOffsetY,
            centerX - farthestCornerOffsetX,
            centerY - farthestCornerOffsetY
        )
    }

    /** Returns the content size of an annotation or its rotation-adjusted bounds if unavailable. */
    private fun getContentSize(annotation: Annotation): RectF {
        val annotationContentSize = annotation.internal.getContentSize(contentSizeBuffer)
        // The fallback swaps the bounding box sides on quarter-turn rotations.
        return annotationContentSize ?: AnnotationSelectionHandles.getRotatedBounds(annotation)
    }
}
