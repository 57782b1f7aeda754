/*
 * Reads and writes XMP metadata entries by key and namespace through the native metadata handle.
 * Writes require edit rights and flag the metadata as having unsaved changes, under the instance
 * lock.
 */
package com.pspdfkit.internal.document.metadata

import com.pspdfkit.document.PdfValue
import com.pspdfkit.document.metadata.DocumentXmpMetadata
import com.pspdfkit.internal.document.PdfValueConverter
import com.pspdfkit.internal.jni.NativeXMPMetadataRecord
import com.pspdfkit.internal.model.InternalDocument

internal class XmpMetadataImpl(document: InternalDocument, canEdit: Boolean) :
    DocumentMetadataBase(document, canEdit),
    DocumentXmpMetadata {

    override fun get(key: String, xmlNamespace: String): PdfValue? {
        val record = nativeMetadata.getFromXMP(key, xmlNamespace, 0)
        return PdfValueConverter.fromXmpRecord(record)
    }

    override fun set(key: String, value: String?, namespace: String, namespacePrefix: String) {
        if (!canEdit) {
            throw UnsupportedOperationException("Document metadata are read-only!")
        }

        synchronized(this) {
            // The string value is wrapped in a new native XMP record, and the namespace prefix is
            // passed together with the namespace.
            nativeMetadata.setInXMP(key, NativeXMPMetadataRecord(value, null, false), namespace, namespacePrefix, 0)

            super.setUnsavedChanges(true)
        }
    }
}
