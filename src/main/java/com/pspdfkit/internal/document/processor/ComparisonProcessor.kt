package com.pspdfkit.internal.document.processor

import android.content.Context
import android.graphics.Matrix
import android.net.Uri
import com.pspdfkit.annotations.BlendMode
import com.pspdfkit.document.PdfDocumentLoader
import com.pspdfkit.document.processor.ComparisonDocument
import com.pspdfkit.document.processor.PagePdf
import com.pspdfkit.document.processor.PdfProcessor
import com.pspdfkit.document.processor.PdfProcessorTask
import java.io.File
import java.io.IOException

/**
 * Contains methods relevant to document comparison feature.
 */
internal object ComparisonProcessor {

    /**
     * Export a specific page from a document with the document comparison mode specific line color.
     *
     * @param context A [Context].
     * @param comparisonDocument a [ComparisonDocument] that also contains a color to be used in the comparison mode.
     * @param outputFileName A name for the resulting PDF file.
     * @return An [Uri] of the resulting PDF file.
     */
    @Throws(IOException::class)
    fun exportComparisonPage(
        context: Context,
        comparisonDocument: ComparisonDocument,
        outputFileName: String
    ): Uri {
        // The ".pdf" extension is appended here, so outputFileName should be passed without one.
        // The result goes into the app's internal files directory.
        val pdfFile = File(context.filesDir, "$outputFileName.pdf")
        val document = PdfDocumentLoader.openDocument(context, comparisonDocument.documentSource)
        // The task starts from the whole opened document. Only the page at
        // comparisonDocument.pageIndex gets the stroke colour changed.
        val processorTask = PdfProcessorTask.fromDocument(document)
            .changeStrokeColorOnPage(comparisonDocument.pageIndex, comparisonDocument.lineColor)
            .keepPages(setOf(comparisonDocument.pageIndex))

        // The returned Uri is built only after processing finishes, so it always points at a
        // written file.
        PdfProcessor.processDocument(processorTask, pdfFile)
        // Uri.fromFile yields a file-scheme Uri pointing into private app storage.
        return Uri.fromFile(pdfFile)
    }

    /**
     * Merges a PDF page from a different document onto a page of another document and saves the result as a new file.
     *
     * @param context A [Context].
     * @param oldDocumentUri [Uri] to the PDF document.
     * @param oldPageIndex Index of the page in the existing PDF document that the page from `newDocumentUri` will get merged on.
     * @param newDocumentUri Another [Uri] to the PDF document.
     * @param newPageIndex Index of the page in the document at `newDocumentUri` that will get merged.
     * @param outputFileName A name for the resulting PDF file.
     * @param transformationMatrix The [Matrix] object that indicates how the page from `newDocumentUri` should be transformed before getting merged.
     * @param blendMode The [BlendMode] of the merged PDF page.
     * @return An [Uri] of the resulting PDF file.
     */
    @Throws(IOException::class)
    fun mergePageOntoDocument(
        context: Context,
        oldDocumentUri: Uri,
        oldPageIndex: Int,
        newDocumentUri: Uri,
        newPageIndex: Int,
        outputFileName: String,
        transformationMatrix: Matrix,
        blendMode: BlendMode
    ): Uri {

        // The ".pdf" extension is appended here, like in exportComparisonPage, and the result
        // lands in internal app storage.
        val mergedPdfFile = File(context.filesDir, "$outputFileName.pdf")
        val document = PdfDocumentLoader.openDocument(context, oldDocumentUri)
        val appendedPdfDocument =
            PagePdf(context, newDocumentUri, newPageIndex, transformationMatrix)
        // The old document supplies the result's pages. The new page is drawn onto the page at
        // oldPageIndex using blendMode.
        val processorTask = PdfProcessorTask.fromDocument(document)
            .mergePage(appendedPdfDocument, oldPageIndex, blendMode)
        PdfProcessor.processDocument(processorTask, mergedPdfFile)
        return Uri.fromFile(mergedPdfFile)
    }
}
