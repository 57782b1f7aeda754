package com.pspdfkit.undo.edit.annotations

import java.util.Objects

/**
 * An edit that represents a change to an annotation's z-index.
 */
class AnnotationZIndexEdit(pageIndex: Int, objectNumber: Int, oldZIndex: Int, newZIndex: Int) : AnnotationEdit(pageIndex, objectNumber) {
    /** The original z-index of the annotation being edited. */
    val oldZIndex: Int
    /** A new z-index for the annotation being edited. */
    val newZIndex: Int

    init {
        this.oldZIndex = oldZIndex
        this.newZIndex = newZIndex
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        // Requires an exact class match, so subclass instances never equal this one.
        if (other == null || this::class != other::class) return false

        val that = other as AnnotationZIndexEdit
        return this.oldZIndex == that.oldZIndex && this.newZIndex == that.newZIndex
    }

    override fun hashCode(): Int {
        // Hashes the same two fields that equals compares, so equal edits share a hash code.
        return Objects.hash(oldZIndex, newZIndex)
    }
}
