package com.pspdfkit.internal.contentediting

import com.pspdfkit.exceptions.PSPDFKitException
import com.pspdfkit.internal.jni.NativeContentEditingResult
import com.pspdfkit.utils.PdfLog
import kotlinx.serialization.DeserializationStrategy

/**
 * Responsible for converting a `NativeContentEditingResult` into the command's domain
 * type by using the kotlinx.serialization library.
 *
 * @param T The type to which the result should be converted.
 */
internal open class ResultDecoder<T>(
    private val resultDeserializer: DeserializationStrategy<T>,
    private val onResultConverted: (T, NativeContentEditingResult) -> Unit = { _, _ -> },
) {

    // Null or empty jsonData throws instead of being passed to the deserializer.
    open fun extractJson(result: NativeContentEditingResult): String = result.jsonData.takeIf { !it.isNullOrEmpty() }
        ?: throw PSPDFKitException("ContentEditing - JSON response == ${result.jsonData}")

    open fun decode(nativeResult: NativeContentEditingResult): T {
        // The error check runs first, so an error result never reaches the deserializer or the
        // callback.
        checkError(nativeResult)

        return ContentEditingJson.json.decodeFromString(resultDeserializer, extractJson(nativeResult))
            .also { onResultConverted(it, nativeResult) }
    }

    // Logs and throws if the native result carries an error, and returns normally otherwise.
    fun checkError(result: NativeContentEditingResult) {
        result.error?.let {
            PdfLog.e("PSPDF.ContEditingResCon", it.toString())

            throw PSPDFKitException(it.toString())
        }
    }
}
