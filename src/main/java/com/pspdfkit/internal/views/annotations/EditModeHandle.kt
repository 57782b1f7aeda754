/*
 * Pairs an optional scale handle with an edit handle index, where null and -1 mean none. Value
 * equality over both fields lets AnnotationSelection.equals compare selections by handle.
 */
package com.pspdfkit.internal.views.annotations

import com.pspdfkit.internal.views.annotations.AnnotationSelectionHandles.ScaleHandle

/**
 * Handle that triggers when an annotation is in edit mode.
 */
@Suppress("MemberVisibilityCanBePrivate")
internal class EditModeHandle(val scaleHandle: ScaleHandle? = null, val editHandle: Int = -1) {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is EditModeHandle) {
            return false
        }
        val otherModeHandle = other
        if (scaleHandle != otherModeHandle.scaleHandle) {
            return false
        }
        return editHandle == otherModeHandle.editHandle
    }

    override fun hashCode(): Int {
        // A null scaleHandle hashes to 0, so no handle at all gives 31*0 + -1 = -1.
        var result = scaleHandle.hashCode()
        result = 31 * result + editHandle
        return result
    }

    override fun toString(): String = "EditModeHandle(scaleHandle=$scaleHandle, editHandle=$editHandle)"
}
