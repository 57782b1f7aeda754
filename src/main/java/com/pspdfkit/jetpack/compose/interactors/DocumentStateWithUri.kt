/*
 * Wraps a Uri as a DocumentState, deriving the title from the file name and packing one Uri-based
 * descriptor plus the configuration into a Bundle.
 */
package com.pspdfkit.jetpack.compose.interactors

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.core.net.toFile
import com.pspdfkit.configuration.activity.PdfActivityConfiguration
import com.pspdfkit.ui.DocumentDescriptor

public class DocumentStateWithUri(context: Context, val documentUri: Uri, configuration: PdfActivityConfiguration) :
    DocumentState(context, configuration) {

    override fun getTitle(): String {
        return try {
            documentUri.toFile().nameWithoutExtension
        } catch (e: Exception) {
            ""
        }
    }

    override fun getArguments(): Bundle {
        val args = Bundle()
        val documentDescriptors: ArrayList<DocumentDescriptor> = ArrayList<DocumentDescriptor>()

        // No Parcelable check is needed here because Uri itself is Parcelable.
        documentDescriptors.add(DocumentDescriptor.fromUris(listOf(documentUri), emptyList(), emptyList()))
        args.putParcelableArrayList("PSPDF.DocumentDescriptors", documentDescriptors)
        args.putParcelable("PSPDF.Configuration", configuration)
        return args
    }
}
