package com.pspdfkit.jetpack.compose.interactors

/**
 * Interface that combines all listeners for various events related to a document.
 *
 * An object implementing this interface provides listeners for document, annotation, UI, and
 * form events.
 */
public interface DocumentManager {

    /**
     * Get the [DocumentListener] for the current document.
     */
    public val documentListener: DocumentListener

    /**
     * Get the [AnnotationListener] for the current document.
     */
    public val annotationListener: AnnotationListener

    /**
     * Get the [UiListener] for the current document.
     */
    public val uiListener: UiListener

    /**
     * Get the [FormListener] for the current document.
     */
    public val formListener: FormListener
}
