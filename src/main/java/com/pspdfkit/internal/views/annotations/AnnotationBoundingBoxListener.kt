/*
 * Declares callbacks that receive an annotation's previous and new bounding boxes, and touch
 * events along with a selection mode and configuration.
 */
package com.pspdfkit.internal.views.annotations

import android.view.MotionEvent
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.internal.model.PdfRect

interface AnnotationBoundingBoxListener {

    /**
     * Both rectangles are passed so a receiver can compare the previous bounds with the updated
     * ones.
     */
    fun onBoundingBoxChanged(
        annotation: Annotation,
        oldBoundingBox: PdfRect,
        newBoundingBox: PdfRect,
    )

    fun onTouchEvent(
        annotation: Annotation,
        mode: AnnotationSelection,
        configuration: PdfConfiguration,
        event: MotionEvent,
    ): Boolean
}
