/*
 * Holds the state of a handle-driven resize or edit gesture on the selected annotations. A
 * selection comes from one of three sources: a touched scale handle, where forScaleHandle works
 * out which edges of the selection box stay fixed; an edit handle index with no annotations; or
 * the empty factory, which has no active handle. At construction it records each annotation's
 * bounding box and clamped minimum size, keyed by object number, so later resize code can look up
 * the starting geometry and the size floor. Equality compares only the four lock flags and the
 * handle, not the box, annotations, rotation or scale.
 */
package com.pspdfkit.internal.views.annotations

import android.graphics.RectF
import android.util.SparseArray
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.internal.views.annotations.AnnotationSelectionHandles.ScaleHandle
import com.pspdfkit.utils.Size

/**
 * Modifiers that help specify the selected resize mode for an annotation.
 */
@Suppress("MemberVisibilityCanBePrivate")
class AnnotationSelection private constructor(
    internal val editModeHandle: EditModeHandle,
    val lockTop: Boolean,
    val lockRight: Boolean,
    val lockLeft: Boolean,
    val lockBottom: Boolean,
    val selectionBoundingBox: RectF,
    private val annotations: List<Annotation>,
) {

    /**
     * Per-annotation record taken when the selection starts: a copy of the bounding box, and a
     * minimum size no larger than that box.
     */
    private class ResizeBounds(val originalBoundingBox: RectF, val minSizeForResizing: Size)

    /**
     * Every constructor leaves this and scale at 0, and callers may change them later; neither
     * takes part in equals.
     */
    var rotation = 0f
    var scale = 0f
    /**
     * Keyed by objectNumber, so two annotations with the same object number leave only the later
     * one's entry, because put replaces.
     */
    private val boundsByObjectNumber = SparseArray<ResizeBounds>()

    init {
        annotations.forEach {
            val bbox = it.boundingBox

            // The RectF copy is made before clampMinimumSize sorts bbox in place, so the stored
            // box keeps the edge order read from the annotation.
            boundsByObjectNumber.put(
                it.objectNumber,
                ResizeBounds(
                    originalBoundingBox = RectF(bbox),
                    minSizeForResizing = clampMinimumSize(it, bbox),
                ),
            )
        }
    }

    /**
     * Uses the default EditModeHandle (no scale handle, edit index -1), so hasActiveHandle is
     * false; empty() builds through this constructor.
     */
    private constructor(
        lockTop: Boolean,
        lockRight: Boolean,
        lockLeft: Boolean,
        lockBottom: Boolean,
        selectionBoundingBox: RectF,
        annotations: List<Annotation>,
    ) : this(EditModeHandle(), lockTop, lockRight, lockLeft, lockBottom, selectionBoundingBox, annotations)

    /**
     * Wraps the touched handle with edit index -1, which makes hasActiveHandle true.
     */
    private constructor(
        touchedScaleHandle: ScaleHandle,
        lockTop: Boolean,
        lockRight: Boolean,
        lockLeft: Boolean,
        lockBottom: Boolean,
        selectionBoundingBox: RectF,
        annotations: List<Annotation>,
    ) : this(
        EditModeHandle(scaleHandle = touchedScaleHandle),
        lockTop,
        lockRight,
        lockLeft,
        lockBottom,
        selectionBoundingBox,
        annotations,
    )

    /**
     * Passes no scale handle and no annotations, so both per-annotation lookups return null for
     * every annotation.
     */
    constructor(
        editHandleIndex: Int,
        lockTop: Boolean,
        lockRight: Boolean,
        lockLeft: Boolean,
        lockBottom: Boolean,
        selectionBoundingBox: RectF,
    ) : this(
        EditModeHandle(null, editHandleIndex),
        lockTop,
        lockRight,
        lockLeft,
        lockBottom,
        selectionBoundingBox,
        emptyList(),
    )

    internal companion object {
        const val HANDLE_COUNT = 8

        // All edges unlocked, an empty box and no annotations.
        @JvmStatic
        fun empty(): AnnotationSelection = AnnotationSelection(
            /* lockTop = */
            false,
            /* lockRight = */
            false,
            /* lockLeft = */
            false,
            /* lockBottom = */
            false,
            /* selectionBoundingBox = */
            RectF(),
            /* annotations = */
            emptyList(),
        )

        /**
         * Creates a new annotation selection that has a currently active edit handle.
         *
         * @param editHandleIndex Index of the currently active edit handle.
         * @return A new annotation selection.
         */
        internal fun forEditHandle(editHandleIndex: Int): AnnotationSelection = AnnotationSelection(editHandleIndex, false, false, false, false, RectF())

        fun forScaleHandle(
            touchedScaleHandle: ScaleHandle,
            selectionBoundingBox: RectF,
            annotations: List<Annotation>,
        ): AnnotationSelection {
            // A locked edge stays fixed while the handle is dragged. A corner handle frees its two
            // adjacent edges, and a side-centre handle frees only its own edge.
            var lockTop = false
            var lockRight = false
            var lockLeft = false
            var lockBottom = false
            when (touchedScaleHandle) {
                // Dragging TOP_LEFT moves the top and left edges, so right and bottom are pinned.
                ScaleHandle.TOP_LEFT -> {
                    lockRight = true
                    lockBottom = true
                }
                ScaleHandle.TOP_CENTER -> {
                    lockLeft = true
                    lockRight = true
                    lockBottom = true
                }
                ScaleHandle.TOP_RIGHT -> {
                    lockLeft = true
                    lockBottom = true
                }
                ScaleHandle.CENTER_LEFT -> {
                    lockTop = true
                    lockRight = true
                    lockBottom = true
                }
                ScaleHandle.CENTER_RIGHT -> {
                    lockLeft = true
                    lockTop = true
                    lockBottom = true
                }
                ScaleHandle.BOTTOM_LEFT -> {
                    lockRight = true
                    lockTop = true
                }
                ScaleHandle.BOTTOM_CENTER -> {
                    lockLeft = true
                    lockRight = true
                    lockTop = true
                }
                ScaleHandle.BOTTOM_RIGHT -> {
                    lockLeft = true
                    lockTop = true
                }
                // Rotation pins no edge, so all four flags stay false.
                ScaleHandle.ROTATION -> {}
            }

            // The handle is stored even for ROTATION, so that selection still reports an active
            // handle.
            return AnnotationSelection(
                touchedScaleHandle,
                lockTop = lockTop,
                lockRight = lockRight,
                lockLeft = lockLeft,
                lockBottom = lockBottom,
                selectionBoundingBox = selectionBoundingBox,
                annotations = annotations,
            )
        }

        /**
         * Returns the annotation's minimum size, limited so that it doesn't exceed the size of [bbox].
         *
         * @return The size constrained as the minimum size.
         */
        fun clampMinimumSize(annotation: Annotation, bbox: RectF): Size {
            // Make sure that the rectangle is sorted into (min, max) form.
            bbox.sort()

            // Worked example: a minimum of 20×20 against a box 10 wide and 50 high yields 10×20;
            // each axis is capped separately.
            val minimumSize = annotation.minimumSize
            var width = minimumSize.width
            if (width > bbox.width()) {
                width = bbox.width()
            }
            var height = minimumSize.height
            if (height > bbox.height()) {
                height = bbox.height()
            }
            return Size(width, height)
        }
    }

    /**
     * Returns null for an annotation that was not in the list when this selection was built.
     */
    fun getMinSizeForResizing(annotation: Annotation): Size? = boundsByObjectNumber[annotation.objectNumber]?.minSizeForResizing

    /**
     * Returns the original annotation bounding box, as it was *at the time this selection has started*.
     *
     * @return A mutable copy of the original annotation bounding box.
     */
    fun getOriginalBoundingBox(annotation: Annotation): RectF? = boundsByObjectNumber[annotation.objectNumber]?.originalBoundingBox?.let { RectF(it) }

    /**
     * @return True if there is an active scale handle or an edit handle. False if handles exist but not active.
     */
    fun hasActiveHandle(): Boolean = editModeHandle.scaleHandle != null || editModeHandle.editHandle != -1

    /**
     * Two selections whose handles and locks match are equal even if their boxes or annotations
     * differ.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is AnnotationSelection) {
            return false
        }
        return other.lockBottom == lockBottom &&
            other.lockLeft == lockLeft &&
            other.lockRight == lockRight &&
            other.lockTop == lockTop &&
            other.editModeHandle == editModeHandle
    }
}
