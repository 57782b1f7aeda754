package com.pspdfkit.internal.contentediting

import com.pspdfkit.internal.jni.NativeContentEditingResult

/**
 * The result of a content editing command.
 *
 * @see ContentEditingCommand
 * @see NativeContentEditingResult
 *
 * @property convertedJSONResult The converted result domain type of the command.
 * @property nativeResult The raw [NativeContentEditingResult] returned by the native content editor.
 */
public class ConvertedResult<T>(private val convertedJSONResult: T, private val nativeResult: NativeContentEditingResult) {
    /**
     * The converted result domain type of the command.
     */
    public fun getConvertedResult(): T = convertedJSONResult

    /**
     * The raw [NativeContentEditingResult] returned by the native content editor.
     */
    public fun getNativeContentEditingResult(): NativeContentEditingResult = nativeResult

    /**
     * Tells whether the result was successful or not.
     */
    public val isSuccess: Boolean get() = nativeResult.error == null

    /**
     * Tells whether the result was a failure or not.
     */
    public val isFailure: Boolean get() = !isSuccess
}
