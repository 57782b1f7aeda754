/*
 * Declares what an annotation selection controller exposes: read-only flags for its current
 * interaction and capabilities, commands that change how selection is shown and handled, and hooks
 * for handle touches and page rotation. A view is attached together with an
 * AnnotationBoundingBoxListener. The nested SelectionListener receives the selection rectangle,
 * the start of a selection and theme changes.
 */
package com.pspdfkit.internal.views.annotations

import android.graphics.RectF
import com.pspdfkit.internal.configuration.theming.SelectionThemeConfiguration
import com.pspdfkit.internal.views.annotations.AnnotationSelectionView.ScaleHandle

interface AnnotationSelectionController2 {

    val isResizing: Boolean

    val isRotating: Boolean

    val isMoving: Boolean

    val isSelected: Boolean

    val isEditing: Boolean

    val isDragging: Boolean

    val isScalable: Boolean

    val isRotatable: Boolean

    fun setShowBoundingBox(showBoundingBox: Boolean)

    fun setWritingModeActive(writingModeActive: Boolean)

    fun onScaleHandleTouched(scaleHandle: ScaleHandle): Boolean

    fun onEditHandleTouched(editHandle: Int): Boolean

    fun clearSelection()

    fun setPageRotation(pageRotation: Int)

    /**
     * Paired with setPageRotation, so the rotation is held as a plain Int by implementations.
     */
    fun getPageRotation(): Int

    /**
     * Both the view and the listener are nullable, so callers may pass null for either.
     */
    fun attachAnnotationView(view: AnnotationView<*>?, scaler: AnnotationBoundingBoxListener?): Boolean

    fun updateBounds()

    fun isFocusable(): Boolean

    // region Nested types
    /**
     * Listener for receiving selection specific callbacks.
     */
    interface SelectionListener {

        fun onSelectionRectChanged(rect: RectF)

        fun onSelectionStarted()

        fun onThemeChanged(themeConfiguration: SelectionThemeConfiguration)
    }
    // endregion
}
