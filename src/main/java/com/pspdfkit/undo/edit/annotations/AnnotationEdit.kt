package com.pspdfkit.undo.edit.annotations

import com.pspdfkit.undo.edit.PageEdit

/**
 * An annotation edit represents a single change that occurred to an annotation.
 */
abstract class AnnotationEdit protected constructor(pageIndex: Int, objectNumber: Int) : PageEdit(pageIndex) {
    /** The object number of the annotation that changed. */
    val objectNumber = objectNumber
}
