/*
 * Restricts EditText input to decimal numbers: each edit is checked for a second separator, the
 * digit limit after the separator, and the numeric range of the resulting text, with both comma
 * and dot accepted as separators.
 */
package com.pspdfkit.internal.utilities

import android.text.InputFilter
import android.text.Spanned

/** Used to parse the input from a [android.widget.EditText] to allow decimal numbers only. */
public class DecimalInputFilter(
    private val decimalDigits: Int,
    private val minimumValue: Float,
    private val maximumValue: Float,
) : InputFilter {

    private fun isInRange(input: Float): Boolean = minimumValue <= input && input <= maximumValue

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int,
    ): CharSequence? {
        val length = dest.length
        if ((dend - dstart) == length) {
            return null // Handle deleting everything.
        }

        var dotPos = -1
        for (i in 0 until length) {
            val c = dest[i]
            if (c == ',' || c == '.') {
                dotPos = i
                break
            }
        }

        var valid = true
        if (dotPos >= 0) {
            // With decimalDigits 2, "1.23" gives 4 - 1 = 3 > 2, so edits ending after the dot are
            // rejected.
            if (source == "." || source == "," || dend > dotPos && length - dotPos > decimalDigits) {
                valid = false
            }
        }

        // The candidate text is the old text with dstart..dend replaced by source; a comma becomes
        // a dot before parsing.
        if (valid && source != "." && source != ",") {
            try {
                val prefix = dest.subSequence(0, dstart)
                val suffix = dest.subSequence(dend, dest.length)
                val newString = "$prefix$source$suffix"
                val newValue = newString.replace(',', '.').toFloat()
                valid = isInRange(newValue)
            } catch (ex: NumberFormatException) {
                // Tried to enter an invalid number, the input is rejected in this case.
                valid = false
            }
        }

        // Returning null keeps the edit, while "" drops the inserted text.
        return if (valid) null else ""
    }
}
