package com.pspdfkit.jetpack.compose.interactors

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import com.pspdfkit.configuration.activity.PdfActivityConfiguration
import com.pspdfkit.document.providers.DataProvider
import com.pspdfkit.exceptions.PSPDFKitException
import com.pspdfkit.ui.DocumentDescriptor

/**
 * Document state for an image document loaded from a [DataProvider].
 *
 * The [DataProvider] must implement the [android.os.Parcelable] interface so that it can be passed
 * in the arguments bundle.
 */
class ImageDocumentStateWithDataProvider(context: Context, val dataProvider: DataProvider, configuration: PdfActivityConfiguration) : DocumentState(context, configuration) {
  override fun getTitle(): String = dataProvider.title

  internal override fun getArguments(): Bundle {
    val args = Bundle()
    // The list always ends up holding exactly one descriptor. A provider that is not Parcelable
    // throws PSPDFKitException before anything is put into the bundle, because the descriptor has
    // to travel inside it.
    val documents = arrayListOf<DocumentDescriptor>()
    (dataProvider as? Parcelable)
      ?.let { DocumentDescriptor.imageDocumentFromDataProvider(dataProvider).also(documents::add) }
      ?: throw PSPDFKitException("The ImageDocument data provider must implement Parcelable when used with the PdfActivity.")

    // These key strings match those in ImageDocumentStateWithUri, so both states produce the same
    // bundle layout.
    args.putParcelableArrayList("PSPDF.DocumentDescriptors", documents)
    args.putParcelable("PSPDF.Configuration", configuration)

    return args
  }
}
