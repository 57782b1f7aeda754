/*
 * Base for document metadata wrappers: holds a native metadata handle, the document's key/value
 * metadata map and an unsaved-changes flag that subclasses raise on each edit.
 */
package com.pspdfkit.internal.document.metadata

import com.pspdfkit.internal.jni.NativeDocumentMetadata
import com.pspdfkit.internal.model.InternalDocument

internal abstract class DocumentMetadataBase(document: InternalDocument, protected val canEdit: Boolean) {

    protected val nativeMetadata: NativeDocumentMetadata = NativeDocumentMetadata.create(document.nativeDocument())
    protected val metadataMap: MutableMap<String, String> = document.nativeDocument().metadata
    private var unsavedChanges = false

    fun clearUnsavedChanges() {
        synchronized(this) { unsavedChanges = false }
    }

    fun hasUnsavedChanges(): Boolean {
        synchronized(this) { return unsavedChanges }
    }

    /**
     * Not locked itself; the subclasses' setters call it while already holding synchronized(this).
     */
    protected fun setUnsavedChanges(unsavedChanges: Boolean) {
        this.unsavedChanges = unsavedChanges
    }
}
