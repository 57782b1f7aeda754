/*
 * Mutable float rectangle whose equality compares its four edges as values.
 */
package com.pspdfkit.internal.model

class PdfRect(var left: Float = 0f, var top: Float = 0f, var right: Float = 0f, var bottom: Float = 0f) {
    fun setBounds(left: Float, top: Float, right: Float, bottom: Float) {
        this.left = left
        this.top = top
        this.right = right
        this.bottom = bottom
    }

    /**
     * Assumes a y-up space where top exceeds bottom: a top of 700 and a bottom of 100 give 600,
     * and inverted edges give a negative height.
     */
    fun getHeight() = top - bottom
    fun getWidth() = right - left

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PdfRect) return false

        // Float.compareTo counts NaN as equal to NaN and 0f as unequal to -0f, which matches
        // Float.hashCode, so equal rects hash alike.
        if (left.compareTo(other.left) != 0) return false
        if (top.compareTo(other.top) != 0) return false
        if (right.compareTo(other.right) != 0) return false
        if (bottom.compareTo(other.bottom) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = left.hashCode()
        result = 31 * result + top.hashCode()
        result = 31 * result + right.hashCode()
        result = 31 * result + bottom.hashCode()
        return result
    }

    override fun toString(): String {
        return "PdfRect(left=$left, top=$top, right=$right, bottom=$bottom)"
    }
}
