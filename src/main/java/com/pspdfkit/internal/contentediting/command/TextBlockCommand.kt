package com.pspdfkit.internal.contentediting.command

import com.pspdfkit.internal.contentediting.ContentEditingCommand
import com.pspdfkit.internal.contentediting.models.ContentEditingState
import com.pspdfkit.internal.contentediting.models.TextBlock2
import com.pspdfkit.internal.jni.NativeContentEditingResult
import com.pspdfkit.utils.Size
import kotlinx.serialization.KSerializer

/**
 * This abstract class represents a command that operates on the [TextBlock2] which needs to be packaged as JSON
 * for the native content editor to process.
 */
internal abstract class TextBlockCommand<InputType : Any>(val textBlock: TextBlock2, private val pageSize: Size?) : ContentEditingCommand<InputType, ContentEditingState>() {
    /**
     * All text block commands decode their result into ContentEditingState.
     */
    override val resultDeserializer: KSerializer<ContentEditingState> = ContentEditingState.serializer()

    /**
     * Every decoded result is written back into textBlock together with pageSize, which may be
     * null.
     */
    override fun onResultConverted(result: ContentEditingState, nativeResult: NativeContentEditingResult) {
        textBlock.updateState(result, pageSize)
    }
}
