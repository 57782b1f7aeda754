/*
 * Turns a document's metadata, page binding, page count and file size into three display groups of
 * labelled items, in the order content, changes and size. Each item pairs a localized label with a
 * string value. Missing metadata becomes an empty string, and dates are formatted with the first
 * locale of the current configuration by the private helpers at the end. Items in the content
 * group are created editable, while those in the other two groups are not.
 */
package com.pspdfkit.internal.documentinfo

import android.content.Context
import android.text.format.Formatter
import androidx.core.os.ConfigurationCompat
import com.pspdfkit.R
import com.pspdfkit.internal.model.InternalDocument
import com.pspdfkit.internal.ui.documentinfo.DocumentInfoGroup
import com.pspdfkit.internal.ui.documentinfo.DocumentInfoPageBindingView
import com.pspdfkit.internal.ui.documentinfo.DocumentInfoView
import com.pspdfkit.internal.utilities.DocumentSourceUtils
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.Objects

/**
 * Gets list of group document information.
 */
internal fun buildDocumentInfoGroups(
    context: Context,
    pdfDocument: InternalDocument
): List<DocumentInfoGroup> {
    // Title, author, subject and keywords are marked editable through the final true argument,
    // while the page binding item is built by its own view type from the document's binding.
    val contentInfoGroup = DocumentInfoGroup(
        DocumentInfoGroup.Type.CONTENT,
        context.getString(R.string.pspdf__document_info_content),
        R.drawable.pspdf__ic_outline,
        buildList<DocumentInfoView> {
            this.add(
                DocumentInfoView(
                    DocumentInfoView.Type.TITLE,
                    context.getString(R.string.pspdf__document_info_title),
                    Objects.toString(pdfDocument.pdfMetadata.title, ""),
                    true
                )
            )
            this.add(
                DocumentInfoView(
                    DocumentInfoView.Type.AUTHOR,
                    context.getString(R.string.pspdf__document_info_author),
                    Objects.toString(pdfDocument.pdfMetadata.author, ""),
                    true
                )
            )
            this.add(
                DocumentInfoView(
                    DocumentInfoView.Type.SUBJECT,
                    context.getString(R.string.pspdf__document_info_subject),
                    Objects.toString(pdfDocument.pdfMetadata.subject, ""),
                    true
                )
            )
            this.add(DocumentInfoPageBindingView(context, pdfDocument.pageBinding))
            // Keywords are joined with a comma and space and no trailing separator: for ["pdf",
            // "scan"] the loop appends "pdf", then ", " because index 0 is below 1, then "scan",
            // giving "pdf, scan". A null or empty list yields an empty string.
            val keywords = pdfDocument.pdfMetadata.keywords ?: emptyList()
            val keywordsBuilder = StringBuilder()
            for (index in keywords.indices) {
                keywordsBuilder.append(keywords[index])
                if (index < keywords.size - 1) {
                    keywordsBuilder.append(", ")
                }
            }
            this.add(
                DocumentInfoView(
                    DocumentInfoView.Type.KEYWORDS,
                    context.getString(R.string.pspdf__document_info_keywords),
                    keywordsBuilder.toString(),
                    true
                )
            )
        }
    )

    // Dates, creator and producer are read-only items, and absent values show as empty text rather
    // than a placeholder.
    val changesInfoGroup = DocumentInfoGroup(
        DocumentInfoGroup.Type.CHANGES,
        context.getString(R.string.pspdf__document_info_changes),
        R.drawable.pspdf__ic_info,
        buildList<DocumentInfoView> {
            this.add(
                DocumentInfoView(
                    DocumentInfoView.Type.CREATION_DATE,
                    context.getString(R.string.pspdf__document_info_creation_date),
                    formatDate(context, pdfDocument.pdfMetadata.creationDate),
                    false
                )
            )
            this.add(
                DocumentInfoView(
                    DocumentInfoView.Type.MODIFICATION_DATE,
                    context.getString(R.string.pspdf__document_info_mod_date),
                    formatDate(context, pdfDocument.pdfMetadata.modificationDate),
                    false
                )
            )

            this.add(
                DocumentInfoView(
                    DocumentInfoView.Type.CREATOR,
                    context.getString(R.string.pspdf__document_info_content_creator),
                    Objects.toString(pdfDocument.pdfMetadata.creator, ""),
                    false
                )
            )

            this.add(
                DocumentInfoView(
                    DocumentInfoView.Type.PRODUCER,
                    context.getString(R.string.pspdf__document_info_producer),
                    Objects.toString(pdfDocument.pdfMetadata.producer, ""),
                    false
                )
            )
        }
    )

    val sizeInfoGroup = DocumentInfoGroup(
        DocumentInfoGroup.Type.SIZE,
        context.getString(R.string.pspdf__size),
        R.drawable.pspdf__ic_size,
        buildList<DocumentInfoView> {
            // The page count is an Int, so Objects.toString only converts it to text; the empty
            // default would matter only for null.
            this.add(
                DocumentInfoView(
                    DocumentInfoView.Type.NUMBER_OF_PAGES,
                    context.getString(R.string.pspdf__document_info_number_pf_pages),
                    Objects.toString(pdfDocument.pageCount, ""),
                    false
                )
            )
            // The byte count read from the document source is rendered by the platform formatter
            // as a localized size string with a unit such as kB or MB.
            val size = DocumentSourceUtils.getFileSize(pdfDocument.documentSource)
            this.add(
                DocumentInfoView(
                    DocumentInfoView.Type.FILE_SIZE,
                    context.getString(R.string.pspdf__document_info_file_size),
                    Objects.toString(Formatter.formatFileSize(context, size), ""),
                    false
                )
            )
        }
    )

    // Callers receive the groups in exactly this sequence: content, changes, size.
    return buildList<DocumentInfoGroup> {
        add(contentInfoGroup)
        add(changesInfoGroup)
        add(sizeInfoGroup)
    }
}

/**
 * Returns an empty string for a null date or when the configuration yields no locale; otherwise
 * formats with the first locale from the context's configuration.
 */
private fun formatDate(context: Context, date: Date?): String {
    return if (date != null) {
        val locale = ConfigurationCompat.getLocales(context.resources.configuration).get(0)
        val dateFormat = locale?.let { getDateFormat(it) }
        dateFormat?.format(date) ?: ""
    } else {
        ""
    }
}

/**
 * Uses a long date style with a short time style, so the value shows a long date followed by a
 * short time, both in the given locale's conventions.
 */
private fun getDateFormat(locale: Locale): DateFormat? {
    return DateFormat.getDateTimeInstance(
        DateFormat.LONG,
        DateFormat.SHORT,
        locale
    )
}
