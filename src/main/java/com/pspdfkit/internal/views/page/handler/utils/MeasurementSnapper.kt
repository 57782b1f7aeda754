package com.pspdfkit.internal.views.page.handler.utils

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import com.pspdfkit.R
import com.pspdfkit.internal.jni.NativePDFSnapper
import com.pspdfkit.internal.jni.NativeSnapPointType
import com.pspdfkit.internal.jni.NativeSnapperConfiguration
import com.pspdfkit.internal.model.InternalDocument
import com.pspdfkit.internal.utilities.MatrixUtils
import com.pspdfkit.preferences.PSPDFKitPreferences
import com.pspdfkit.utils.PdfLog
import com.pspdfkit.utils.Size
import java.util.EnumSet

/**
 * The MeasurementSnapper class can be used to snap points to the page's pdf vector graphics.
 *
 * @param context The context that should be used to access snapping options.
 * @param pageIndex The index of the page whose vector data is used for snapping.
 * @param document The document from which to load the page.
 * @param pdfToViewTransformation The initial transformation for the snapper.
 */
internal class MeasurementSnapper(
    context: Context,
    pageIndex: Int,
    document: InternalDocument,
    private var pdfToViewTransformation: Matrix,
    private val pspdfKitPreferences: PSPDFKitPreferences = PSPDFKitPreferences.get(context)
) {

    /**
     * The snapping threshold.
     * Initial distance from potential points to snap to that we consider valid representation of user coordinates.
     */
    private val snappingThreshold = context.resources.getDimensionPixelSize(R.dimen.pspdf__measurement_snapping_threshold)

    /**
     * The native snapper for the page.
     */
    private val snapper: NativePDFSnapper = run {
        // A page that cannot be loaded makes construction fail with an IllegalStateException.
        val nativePage = checkNotNull(document.nativeDocument.getPage(pageIndex)) {
            "Measurement snapper could not get page $pageIndex from document."
        }

        NativePDFSnapper.create(nativePage)
    }

    /**
     * Snapping threshold converted with the current transformation. Snapping is disabled while it is 0.
     */
    private var snapThresholdPx = 0f

    /**
     * Snapping stays off until this is first called, because snapThresholdPx starts at 0. The
     * view-pixel threshold becomes a PDF distance, so zooming in shrinks it in PDF units.
     */
    fun updateTransformation(pdfToViewMatrix: Matrix) {
        pdfToViewTransformation = pdfToViewMatrix
        val newThresholdPx = MatrixUtils.convertViewDistanceToPdf(snappingThreshold, pdfToViewMatrix)
        // The native snapper is reconfigured only when the threshold changes. The new matrix is
        // stored in either case.
        if (snapThresholdPx == newThresholdPx) return
        snapThresholdPx = newThresholdPx
        // This sets a square search area of the threshold size, with every snap point type
        // enabled.
        snapper.setConfiguration(NativeSnapperConfiguration(Size(snapThresholdPx, snapThresholdPx), EnumSet.allOf(NativeSnapPointType::class.java)))
    }

    /**
     * Snap view points to the vector data after transforming them to the PDF coordinate system.
     * The point is returned to the view coordinates system after transformation.
     *
     * @param viewPoint Current point in the view coordinates system.
     * @return The snapped point in view coordinates.
     */
    fun snapViewPoint(viewPoint: PointF): PointF {
        // Return original point if snapping is disabled.
        if (!isSnappingEnabled) return viewPoint

        // Compute point in PDF coordinates.
        val pdfPoint = PointF(viewPoint.x, viewPoint.y)
        // Converting a copy leaves the caller's point untouched.
        MatrixUtils.convertViewPointToPdf(pdfPoint, pdfToViewTransformation)

        val snappedPdfPoint = snapPdfPoint(pdfPoint)

        // Revert snapped point back to view coordinates for the canvas.
        MatrixUtils.convertPdfPointToView(snappedPdfPoint, pdfToViewTransformation)
        return snappedPdfPoint
    }

    /**
     * Snaps a point in PDF coordinates.
     *
     * @param pdfPoint The point in PDF coordinates that we want to snap.
     * @return The snapped PDF coordinates point or the original point if no snap point was found.
     */
    fun snapPdfPoint(pdfPoint: PointF): PointF {
        if (!isSnappingEnabled) return pdfPoint

        val maybeSnapResult = snapper.snap(pdfPoint)

        // Snap errors are logged and the unsnapped point is returned. Nothing is thrown.
        if (maybeSnapResult.hasError) {
            PdfLog.w("PSPDF.MeasureSnapHand", "Measurement tools: Couldn't snap point $pdfPoint: ${maybeSnapResult.error}")
            return pdfPoint
        }

        return maybeSnapResult.snapPoint?.point ?: pdfPoint
    }

    private val isSnappingEnabled: Boolean
        get() = pspdfKitPreferences.isMeasurementSnappingEnabled && snapThresholdPx > 0f
}
