package com.pspdfkit.internal.utilities

import android.widget.TextView

/**
 * If [text] is more than 20 characters only the first 17 will be displayed
 * followed by an "...", otherwise the complete text will be displayed.
 */
fun TextView.setTruncatedText(text: String?) {
    // Text must be non-null. A 21-character text shows 17 characters plus "...".
    val formattedText = if (text!!.length > 20) {
        val truncatedText = text.substring(0, 17)
        "$truncatedText..."
    } else {
        text
    }
    setText(formattedText)
}
