/*
 * Draws an X-shaped cross at a snapping point while the snap-to-self preference is on, using the
 * helper line color and stroke width. Each call to drawCross rebuilds the cross around the given
 * point and scales it by the zoom when the zoom is not 1. snapThreshold is exposed for callers.
 */
package com.pspdfkit.internal.views.page.handler.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import com.pspdfkit.R
import com.pspdfkit.internal.utilities.RectUtils
import com.pspdfkit.internal.views.page.handler.styling.HelperLineStyle
import com.pspdfkit.preferences.PSPDFKitPreferences

/**
 * The cross that is drawn at a snapping point when snap to self is enabled.
 *
 * @param context used to access resources
 */
internal class SnapToSelfRenderer(context: Context) {

    private val crossSize: Int = context.resources.getDimensionPixelSize(R.dimen.pspdf__measurement_snapping_cross_size)
    private val crossPaint: Paint = Paint()
        .apply {
            color = HelperLineStyle(context).helperLineColor
            strokeWidth = context.resources.getDimensionPixelSize(R.dimen.pspdf__shape_drawing_helpers_width).toFloat()
            style = Paint.Style.STROKE
        }

    private val crossPath: Path = Path()
    /**
     * Reused on every drawCross call, so drawing allocates no new matrix or paths.
     */
    private val scaleMatrix = Matrix()
    private val scaledCrossPath: Path = Path()
    val snapThreshold: Int = context.resources.getDimensionPixelSize(R.dimen.pspdf__measurement_snapping_threshold)

    private val preferences: PSPDFKitPreferences = PSPDFKitPreferences.get(context)

    fun isSnapToSelfEnabled(): Boolean = preferences.isSnapToSelfEnabled

    fun drawCross(canvas: Canvas, point: PointF, zoomScale: Float) {
        if (!preferences.isSnapToSelfEnabled) return
        // Both paths are reused, so without these resets lines from earlier crosses would pile up.
        crossPath.reset()
        scaledCrossPath.reset()

        // With crossSize 10 and zoomScale 2, each arm spans 5 units; scaling by 2 below restores
        // 10 pixels and also moves the point by the zoom.
        val scaledCrossSize = crossSize / zoomScale
        crossPath.moveTo(point.x - scaledCrossSize, point.y - scaledCrossSize)
        crossPath.lineTo(point.x + scaledCrossSize, point.y + scaledCrossSize)
        crossPath.moveTo(point.x + scaledCrossSize, point.y - scaledCrossSize)
        crossPath.lineTo(point.x - scaledCrossSize, point.y + scaledCrossSize)

        // A scale of 1 leaves the path unchanged, so the transform is skipped.
        if (zoomScale == 1f) {
            canvas.drawPath(crossPath, crossPaint)
        } else {
            scaleMatrix.setScale(zoomScale, zoomScale)
            RectUtils.transformPath(crossPath, scaledCrossPath, scaleMatrix)
            canvas.drawPath(scaledCrossPath, crossPaint)
        }
    }
}
