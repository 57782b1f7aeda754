package com.pspdfkit.undo.edit.annotations

import com.pspdfkit.annotations.Annotation

/**
 * Represents a single change to an annotation property.
 */
class AnnotationPropertyEdit
(
    pageIndex: Int,
    objectNumber: Int,
    /** A key of the property that changed. */
    val propertyKey: Int,
    /** The old value of the property. */
    val oldValue: Any?,
    /** The new value of the property. */
    val newValue: Any?,
) : AnnotationEdit(pageIndex, objectNumber) {
    /**
     * Creates an edit that represents the change in an annotation property.
     *
     * @param annotation the annotation on which the property changed.
     * @param propertyKey an annotation property key.
     * @param oldValue the old value of the property.
     * @param newValue the new value of the property.
     */
    internal constructor(annotation: Annotation, propertyKey: Int, oldValue: Any?, newValue: Any?) : this(
        annotation.pageIndex,
        annotation.objectNumber,
        propertyKey,
        oldValue,
        newValue
    )
}
