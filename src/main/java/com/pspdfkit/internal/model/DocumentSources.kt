/*
 * Builds DocumentSource lists by pairing each URI or data provider with the password and content
 * signature at the same index, and derives a display title from whichever input a source holds.
 */
package com.pspdfkit.internal.model

import android.net.Uri
import com.pspdfkit.document.DocumentSource
import com.pspdfkit.document.providers.DataProvider
import com.pspdfkit.internal.utilities.UriUtils
import com.pspdfkit.internal.utilities.getValue

object DocumentSources {
    /**
     * The output keeps one source per URI, in input order, and each source takes its password and
     * signature by that URI's index.
     */
    @JvmStatic
    fun createFromUris(
        uris: List<Uri>,
        passwords: List<String>?,
        contentSignatures: List<String>?,
    ): List<DocumentSource> = uris.mapIndexed { index, uri ->
        DocumentSource(uri, passwords.getValue(index), contentSignatures.getValue(index))
    }

    @JvmStatic
    fun createFromDataProviders(
        sources: List<DataProvider>,
        passwords: List<String>?,
        contentSignatures: List<String>?,
    ): List<DocumentSource> = sources.mapIndexed { index, dataProvider ->
        DocumentSource(dataProvider, passwords.getValue(index), contentSignatures.getValue(index))
    }

    @JvmStatic
    fun DocumentSource.getDocumentTitle(): String? {
        // A file URI takes priority over a data provider, and a source with neither yields null.
        return when {
            fileUri != null -> UriUtils.getTitle(fileUri ?: throw IllegalStateException("fileUri is null"))
            dataProvider != null -> dataProvider?.title
            else -> null
        }
    }
}
