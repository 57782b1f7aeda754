package com.pspdfkit.internal.views.annotations.selection

import android.graphics.RectF
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.internal.views.annotations.AnnotationSelectionLayout

/** Helper for managing the handles of the AnnotationSelectionLayout. */
internal class AnnotationSelectionHandles private constructor() {

    companion object {
        /** A list of all corner handles ordered clockwise starting from top-left. */
        val cornerHandles: List<AnnotationSelectionLayout.Handle> =
            listOf(
                AnnotationSelectionLayout.Handle.TOP_LEFT,
                AnnotationSelectionLayout.Handle.TOP_RIGHT,
                AnnotationSelectionLayout.Handle.BOTTOM_RIGHT,
                AnnotationSelectionLayout.Handle.BOTTOM_LEFT
            )

        /** A list of all edge handles ordered clockwise starting from top. */
        val edgeHandles: List<AnnotationSelectionLayout.Handle> =
            listOf(
                AnnotationSelectionLayout.Handle.TOP_CENTER,
                AnnotationSelectionLayout.Handle.CENTER_RIGHT,
                AnnotationSelectionLayout.Handle.BOTTOM_CENTER,
                AnnotationSelectionLayout.Handle.CENTER_LEFT
            )

        /** Helper for getting the rotated bounds of an annotation given its rotation. */
        fun getRotatedBounds(annotation: Annotation): RectF {
            val boundingBox = annotation.getBoundingBox()
            // Sorting makes left <= right and top <= bottom, so width() and height() are never
            // negative.
            boundingBox.sort()
            // The two rotations can add up past a full turn, e.g. 270 + 180 = 450, which becomes
            // 90.
            val rotation =
                (annotation.getInternal().getRotation() + annotation.getInternal().getPageRotation()) % 360
            val width: Float
            val height: Float
            // Only quarter turns swap the sides; any other angle keeps the unrotated width and
            // height.
            if (rotation == 90 || rotation == 270) {
                width = boundingBox.height()
                height = boundingBox.width()
            } else {
                width = boundingBox.width()
                height = boundingBox.height()
            }
            // Only the size matters here, so the result is anchored at the origin.
            return RectF(0f, 0f, width, height)
        }

        /** Returns the index offset of the top-left corner for the given page rotation. */
        @JvmStatic
        fun getCornerOffset(pageRotation: Int): Int {
            // The result is an index into a clockwise corner list. For example, 90 gives 3, so the
            // top-left handle uses the fourth corner. Any value other than the four quarter turns
            // gives 0.
            return when (pageRotation) {
                0 -> 0 // 0 degrees
                90 -> 3 // 90 degrees
                180 -> 2 // 180 degrees
                270 -> 1 // 270 degrees
                else -> 0
            }
        }
    }
}
