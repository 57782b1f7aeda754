/*
 * Connects a file annotation to an embedded file stored as a native file resource. Built from an
 * EmbeddedFileSource, it marks both apply and save as pending. applyToNative then creates the
 * native resource from the source's data and metadata, wraps the returned id in a
 * FileAnnotationEmbeddedFile and drops the source. Built from an id, it wraps the existing
 * resource at once and has nothing to apply.
 */
package com.pspdfkit.internal.annotations.resources

import android.text.TextUtils
import com.pspdfkit.annotations.FileAnnotation
import com.pspdfkit.document.files.EmbeddedFileSource
import com.pspdfkit.internal.document.DataProviderShim
import com.pspdfkit.internal.document.files.FileAnnotationEmbeddedFile
import com.pspdfkit.internal.jni.NativeFileResourceInformation
import com.pspdfkit.utils.PdfLog
import java.util.Date

class FileAnnotationResource internal constructor(private val annotation: FileAnnotation) : AnnotationResource() {

    private var fileResource: FileAnnotationEmbeddedFile? = null
    private var fileSource: EmbeddedFileSource? = null

    internal constructor(annotation: FileAnnotation, fileSource: EmbeddedFileSource) : this(annotation) {
        this.fileSource = fileSource
        setNeedsApply(true)
        setNeedsSave(true)
    }

    internal constructor(annotation: FileAnnotation, fileResourceId: String) : this(annotation) {
        this.fileResource = FileAnnotationEmbeddedFile(annotation, fileResourceId)
    }

    override fun applyToNative(): Boolean {
        if (!annotation.isAttached) {
            return false
        }

        if (!needsApply) {
            return false
        }

        // Without a pending source there is nothing to upload, for example after a successful
        // apply or when built from an id.
        val fileSource = fileSource ?: return false

        val nativeAnnotation = annotation.internal.nativeAnnotation ?: return false

        val internalDocument = annotation.internal.internalDocument ?: return false

        // Get all the data.
        val dataProvider = fileSource.dataProvider
        val dataProviderShim = DataProviderShim(dataProvider)

        val fileName = fileSource.fileName
        // A size of -1 marks an unknown size and is passed on as null, while a size such as 2048
        // passes through unchanged.
        val fileSize = if (fileSource.fileSize != -1L) {
            fileSource.fileSize
        } else {
            // An unknown size is passed on as null.
            null
        }

        val fileDescription = fileSource.fileDescription
        // The creation date is taken at apply time, not from the source.
        val creationDate = Date()

        val resourceInfo = NativeFileResourceInformation(fileName, fileSize, null, fileDescription, creationDate, null)

        val resourceId = internalDocument.annotationProvider.nativeResourceManager
            .createFileResource(nativeAnnotation, dataProviderShim, resourceInfo)

        // On a null or empty id, the source and needsApply are kept, so a later call can retry the
        // upload.
        if (TextUtils.isEmpty(resourceId)) {
            PdfLog.e("PSPDF.AnnotationFileRes", "Couldn't attach file to annotation.")
            return false
        }

        this.fileResource = FileAnnotationEmbeddedFile(annotation, resourceId)
        this.fileSource = null

        setNeedsApply(false)

        return true
    }

    internal fun getFileResource(): FileAnnotationEmbeddedFile? {
        // Refreshes the wrapper on every read before returning it. Returns null when no id was
        // given and no apply has succeeded.
        return fileResource?.also { it.refresh() }
    }
}
