/*
 * Exposes a document's PDF info dictionary for reading and editing. Any key can be read or written
 * through the native metadata handle. The eight standard keys are also mirrored into the
 * document's metadata map, and the typed getters read that map. Every typed setter funnels through
 * set, which checks edit rights, writes natively, updates the map and flags unsaved changes.
 */
package com.pspdfkit.internal.document.metadata

import android.text.TextUtils
import com.pspdfkit.document.PdfValue
import com.pspdfkit.document.metadata.DocumentPdfMetadata
import com.pspdfkit.internal.document.PdfValueConverter
import com.pspdfkit.internal.jni.NativeDateUtilities
import com.pspdfkit.internal.model.InternalDocument
import java.util.Date

internal class PdfMetadataImpl(document: InternalDocument, canEdit: Boolean) :
    DocumentMetadataBase(document, canEdit),
    DocumentPdfMetadata {

    companion object {
        /**
         * The typed accessors pick their key by index here, so reordering this list changes which
         * field each getter and setter touches.
         */
        private val STANDARD_INFO_KEYS = listOf(
            "Title",
            "Author",
            "Subject",
            "Keywords",
            "Creator",
            "Producer",
            "CreationDate",
            "ModDate"
        )
    }

    /**
     * Reads straight from the native store, so it also sees non-standard keys that never enter
     * metadataMap.
     */
    override fun get(key: String): PdfValue? {
        return PdfValueConverter.fromNativeObject(nativeMetadata.getFromPDF(key, 0))
    }

    override fun getAuthor(): String? = metadataMap[STANDARD_INFO_KEYS[1]]

    override fun getCreationDate(): Date? {
        return metadataMap[STANDARD_INFO_KEYS[6]]?.let { dateString ->
            NativeDateUtilities.stringToPdfDate(dateString)
        }
    }

    override fun getCreator(): String? = metadataMap[STANDARD_INFO_KEYS[4]]

    /**
     * Splits on commas with any surrounding whitespace and skips empty pieces. For example, "a ,
     * b,,c" gives [a, b, c], while " , " gives an empty list rather than null.
     */
    override fun getKeywords(): List<String>? {
        metadataMap[STANDARD_INFO_KEYS[3]]?.let { keywordsString ->
            val list = ArrayList<String>()
            val splitterRegex = "\\s*,\\s*".toRegex()
            for (str in keywordsString.split(splitterRegex).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                if (!TextUtils.isEmpty(str)) {
                    list.add(str)
                }
            }
            // Only a stored empty string yields null here. A non-empty string with no real
            // keywords still returns an empty list.
            return if (keywordsString.isEmpty()) null else list
        }
        return null
    }

    override fun getMetadata(): Map<String, PdfValue> {
        val result = HashMap<String, PdfValue>()

        // Holds the same lock as set, so the key listing and the reads see one consistent state.
        synchronized(this) {
            for (key in nativeMetadata.getTopLevelKeysFromPDF(0)) {
                PdfValueConverter.fromNativeObject(nativeMetadata.getFromPDF(key, 0))?.let { result[key] = it }
            }
        }
        return result
    }

    override fun getModificationDate(): Date? {
        return metadataMap[STANDARD_INFO_KEYS[7]]?.let { dateString ->
            NativeDateUtilities.stringToPdfDate(dateString)
        }
    }

    override fun getProducer(): String? = metadataMap[STANDARD_INFO_KEYS[5]]

    override fun getSubject(): String? = metadataMap[STANDARD_INFO_KEYS[2]]

    override fun getTitle(): String? = metadataMap[STANDARD_INFO_KEYS[0]]

    /**
     * The edit check runs before locking, so read-only metadata throws without touching the native
     * store or the map.
     */
    override fun set(key: String, value: PdfValue?) {
        if (!canEdit) {
            throw UnsupportedOperationException("Document metadata are read-only!")
        }

        synchronized(this) {
            nativeMetadata.setInPDF(key, PdfValueConverter.toNativeObject(value), 0)

            // Mirroring keeps the typed getters, which read metadataMap, in step with the native
            // write. Other keys live only natively.
            if (STANDARD_INFO_KEYS.contains(key)) {
                if (value == null) {
                    metadataMap.remove(key)
                } else {
                    // The map stores the value's string form, which is what the typed getters
                    // return or parse back into dates.
                    metadataMap[key] = value.string
                }
            }

            super.setUnsavedChanges(true)
        }
    }

    override fun setAuthor(author: String?) = set(STANDARD_INFO_KEYS[1], author?.let { PdfValue(it) })

    /**
     * A null date clears the entry. Otherwise the date is formatted as a PDF date string, the form
     * that getCreationDate parses back.
     */
    override fun setCreationDate(creationDate: Date?) {
        creationDate?.let { date ->
            set(STANDARD_INFO_KEYS[6], PdfValue(NativeDateUtilities.pdfDateToString(date)))
        }
            ?: run {
                set(STANDARD_INFO_KEYS[6], null)
            }
    }

    override fun setCreator(creator: String?) = set(STANDARD_INFO_KEYS[4], creator?.let { PdfValue(it) })

    override fun setKeywords(keywords: List<String>?) {
        // A null or empty list removes the Keywords entry instead of storing an empty string.
        if (keywords == null || keywords.isEmpty()) {
            set(STANDARD_INFO_KEYS[3], null)
        } else {
            val builder = StringBuilder()
            for (i in keywords.indices) {
                val keyword = keywords[i]
                if (!TextUtils.isEmpty(keyword)) {
                    builder.append(keyword)
                    // A comma goes after each non-empty keyword except the one at the final index,
                    // so ["a", "b"] is stored as "a,b".
                    if (i < keywords.size - 1) {
                        builder.append(",")
                    }
                }
            }
            set(STANDARD_INFO_KEYS[3], PdfValue(builder.toString()))
        }
    }

    override fun setModificationDate(modificationDate: Date?) {
        modificationDate?.let { date ->
            set(STANDARD_INFO_KEYS[7], PdfValue(NativeDateUtilities.pdfDateToString(date)))
        }
            ?: run {
                set(STANDARD_INFO_KEYS[7], null)
            }
    }

    override fun setProducer(producer: String?) = set(STANDARD_INFO_KEYS[5], producer?.let { PdfValue(it) })

    override fun setSubject(subject: String?) = set(STANDARD_INFO_KEYS[2], subject?.let { PdfValue(it) })

    override fun setTitle(title: String?) = set(STANDARD_INFO_KEYS[0], title?.let { PdfValue(it) })
}
