/*
 * Combines annotation-update and document-visibility callbacks with coordinator wiring, a
 * cancellation callback, a query for whether redaction is running, and a loaded-document
 * notification.
 */
package com.pspdfkit.internal.ui.redaction

import com.pspdfkit.annotations.AnnotationProvider
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.ui.DocumentCoordinator

/** Listens for annotation updates and document visibility changes. */
interface RedactionDocumentListener : AnnotationProvider.OnAnnotationUpdatedListener, DocumentCoordinator.OnDocumentVisibleListener {
    fun setCoordinator(documentCoordinator: DocumentCoordinator)

    fun onRedactionCancelled()

    fun isRedacting(): Boolean

    fun onDocumentLoaded(document: PdfDocument)
}
