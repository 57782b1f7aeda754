package com.pspdfkit.internal.contentediting

import com.pspdfkit.internal.jni.NativeContentEditingCommand
import com.pspdfkit.internal.jni.NativeContentEditingResult
import com.pspdfkit.internal.jni.NativeContentEditor
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy

/**
 * Represents a content editing command that can be performed on a [NativeContentEditor] instance.
 *
 */
internal abstract class ContentEditingCommand<InputType, ResultType> {
    /**
     * The tag of this command, empty by default.
     */
    open val tag = ""

    /**
     * The command to be performed by the native content editor.
     */
    abstract val command: NativeContentEditingCommand

    /**
     * The input for this command.
     */
    abstract val input: InputType

    /**
     * The kotlinx json serializer for the input object.
     */
    abstract val inputSerializer: SerializationStrategy<InputType>

    /**
     * The deserialization strategy for the result of the command.
     */
    abstract val resultDeserializer: DeserializationStrategy<ResultType>

    /**
     * Called when the result of the command is converted to the [ResultType] domain type.
     * Use this if you need to react to some result value outside of the command.
     */
    open fun onResultConverted(result: ResultType, nativeResult: NativeContentEditingResult) {}

    /**
     * Executes the command.
     *
     * @param editor The [NativeContentEditor] instance on which the command should be executed.
     * @return The raw [NativeContentEditingResult] of the command.
     */
    fun execute(editor: NativeContentEditor): NativeContentEditingResult =
        editor.executeCommand(command, toJsonString())

    /**
     * @return The JSON input string passed to the native content editor.
     */
    @PublishedApi
    internal fun toJsonString(): String =
        ContentEditingJson.json.encodeToString(inputSerializer, input)

    /**
     * Decodes the native result into ResultType. Throws PSPDFKitException if the result carries an
     * error or has no JSON, and calls onResultConverted only after a successful decode.
     */
    @PublishedApi
    internal fun parseResult(nativeResult: NativeContentEditingResult): ResultType =
        createConverter().decode(nativeResult)

    /**
     * Open so subclasses can supply their own decoder. The default one passes this command's
     * onResultConverted as the callback.
     */
    @PublishedApi
    internal open fun createConverter(): ResultDecoder<ResultType> = ResultDecoder(resultDeserializer, this::onResultConverted)
}
