/*
 * Asks the native content editor for its available font faces. The AVAILABLE_FACES command takes
 * no input, so Unit is serialized as the input. The returned JSON array is decoded into a list of
 * AvailableFace.
 */
package com.pspdfkit.internal.contentediting.command

import com.pspdfkit.internal.contentediting.ContentEditingCommand
import com.pspdfkit.internal.contentediting.models.AvailableFace
import com.pspdfkit.internal.jni.NativeContentEditingCommand
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Retrieves the available faces from a content editor instance.
 */
internal class AvailableFacesCommand : ContentEditingCommand<Unit, List<AvailableFace>>() {

    override val input = Unit
    override val command = NativeContentEditingCommand.AVAILABLE_FACES
    override val inputSerializer: SerializationStrategy<Unit> = Unit.serializer()
    /**
     * Each element is decoded with AvailableFace's serializer, and the shared Json configuration
     * ignores unknown keys.
     */
    override val resultDeserializer: DeserializationStrategy<List<AvailableFace>> = ListSerializer(AvailableFace.serializer())
}
