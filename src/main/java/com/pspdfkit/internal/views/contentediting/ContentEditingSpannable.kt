/*
 * Wraps a SpannableStringBuilder over the start..end slice of text and routes indexed character
 * reads and length through public helpers that call the builder's own implementation.
 */
package com.pspdfkit.internal.views.contentediting

import android.text.SpannableStringBuilder

internal class ContentEditingSpannable(
    text: CharSequence,
    start: Int,
    end: Int,
) : SpannableStringBuilder(
    text,
    start,
    end,
) {
    constructor(text: CharSequence) : this(text, 0, text.length)

    override fun get(index: Int): Char {
        return superCharAt(index)
    }

    override val length: Int
        get() = superLength()

    // region Open `SpannableStringBuilder` methods
    @JvmName("superCharAt")
    fun superCharAt(index: Int): Char {
        return super.get(index)
    }

    /**
     * JvmName fixes the JVM-visible names of these helpers as superCharAt and superLength.
     */
    @JvmName("superLength")
    fun superLength(): Int {
        return super.length
    }
    // endregion
}
