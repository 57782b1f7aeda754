package com.pspdfkit.jetpack.compose.interactors

import android.graphics.PointF
import android.view.MotionEvent
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.document.DocumentSaveOptions
import com.pspdfkit.document.PdfDocument

/**
 * A class representing a listener for events that are related to a document.
 *
 * @param onDocumentLoaded A callback that is called when the document has been loaded.
 * @param onDocumentLoadFailed A callback that is called when the document failed to load.
 * @param onDocumentSave A callback that is called when the document is saving.
 * @param onDocumentSaved A callback that is called when the document has been saved.
 * @param onDocumentSaveFailed A callback that is called when the document failed to save.
 * @param onDocumentSaveCancelled A callback that is called when the document saving was cancelled.
 * @param onPageClick A callback that is called when a page is clicked.
 * @param onDocumentClick A callback that is called when the document is clicked.
 * @param onPageChanged A callback that is called when the page changes.
 * @param onDocumentZoomed A callback that is called when the document is zoomed.
 * @param onPageUpdated A callback that is called when a page is updated.
 */
public class DocumentListener(
    public val onDocumentLoaded: ((document: PdfDocument) -> Unit)? = null,
    public val onDocumentLoadFailed: ((throwable: Throwable) -> Unit)? = null,
    public val onDocumentSave: ((document: PdfDocument, saveOptions: DocumentSaveOptions?) -> Boolean)? = null,
    public val onDocumentSaved: ((document: PdfDocument) -> Unit)? = null,
    public val onDocumentSaveFailed: ((document: PdfDocument, throwable: Throwable) -> Unit)? = null,
    public val onDocumentSaveCancelled: ((document: PdfDocument) -> Unit)? = null,
    public val onPageClick: ((document: PdfDocument, pageIndex: Int, motionEvent: MotionEvent?, pagePosition: PointF?, clickedAnnotation: Annotation?) -> Boolean)? = null,
    public val onDocumentClick: (() -> Boolean)? = null,
    public val onPageChanged: ((document: PdfDocument, pageIndex: Int) -> Unit)? = null,
    public val onDocumentZoomed: ((document: PdfDocument, pageIndex: Int, scaleFactor: Float) -> Unit)? = null,
    public val onPageUpdated: ((document: PdfDocument, pageIndex: Int) -> Unit)? = null,
)
