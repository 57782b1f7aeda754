/*
 * Wraps a DataProvider as a DocumentState: the title comes from the provider, and getArguments
 * packs one document descriptor plus the inherited configuration into a Bundle under fixed keys.
 * Each getArguments call builds a fresh Bundle.
 */
package com.pspdfkit.jetpack.compose.interactors

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import com.pspdfkit.configuration.activity.PdfActivityConfiguration
import com.pspdfkit.document.providers.DataProvider
import com.pspdfkit.exceptions.PSPDFKitException
import com.pspdfkit.ui.DocumentDescriptor

public class DocumentStateWithDataProvider(
    context: Context,
    val dataProvider: DataProvider,
    configuration: PdfActivityConfiguration
) : DocumentState(context, configuration) {

    override fun getTitle(): String = dataProvider.title

    override fun getArguments(): Bundle {
        val args = Bundle()
        val documentDescriptors: ArrayList<DocumentDescriptor> = ArrayList<DocumentDescriptor>()
        // Bundle contents must be Parcelable, so a provider that isn't is rejected with
        // PSPDFKitException before anything is added.
        if (dataProvider !is Parcelable) {
            throw PSPDFKitException("The DataProvider must implement Parcelable when used with the PdfActivity.")
        }
        // The provider is the descriptor's only source; the other two lists stay empty.
        documentDescriptors.add(DocumentDescriptor.fromDataProviders(listOf(dataProvider), emptyList(), emptyList()))
        args.putParcelableArrayList("PSPDF.DocumentDescriptors", documentDescriptors)
        args.putParcelable("PSPDF.Configuration", configuration)
        return args
    }
}
