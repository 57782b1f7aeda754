/*
 * Describes an image document opened from a Uri, deriving its title from the file name and
 * building an argument Bundle holding one image descriptor and the configuration.
 */
package com.pspdfkit.jetpack.compose.interactors

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.core.net.toFile
import com.pspdfkit.configuration.activity.PdfActivityConfiguration
import com.pspdfkit.ui.DocumentDescriptor
import kotlin.io.nameWithoutExtension

/**
 * Document state for an image document loaded from a [Uri].
 */
class ImageDocumentStateWithUri(context: Context, val documentUri: Uri, configuration: PdfActivityConfiguration) : DocumentState(context, configuration) {
  override fun getTitle(): String = try {
    documentUri.toFile().nameWithoutExtension
  } catch (exception: Exception) {
    ""
  }

  internal override fun getArguments(): Bundle {
    val args = Bundle()
    val documents = arrayListOf<DocumentDescriptor>()
    DocumentDescriptor.imageDocumentFromUri(documentUri).also(documents::add)

    args.putParcelableArrayList("PSPDF.DocumentDescriptors", documents)
    args.putParcelable("PSPDF.Configuration", configuration)

    return args
  }
}
