package com.pspdfkit.undo.edit

import java.util.Objects

/** A compound edit can contain multiple nested edits to make one or more changes in a single undo operation. */
class CompoundEdit(val edits: List<Edit>) : Edit {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CompoundEdit) return false
        // List equality compares nested edits pairwise in order, so reordered edits are unequal.
        return this.edits == other.edits
    }

    override fun hashCode(): Int {
        return Objects.hash(edits)
    }
}
