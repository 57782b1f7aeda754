/*
 * Defines editing operations on a TextBlock2, with default methods that turn character indices
 * into cluster indices via clusterIndexOf before calling the abstract operations. Replacements and
 * deletions go through replaceClusterText, which first selects a cluster range and then inserts
 * over it. Implementations supply setCursorSelection, insertText, setClusterRange and the scale,
 * alignment and style setters.
 */
package com.pspdfkit.internal.contentediting

import com.pspdfkit.internal.contentediting.models.Alignment2
import com.pspdfkit.internal.contentediting.models.ClusterRange
import com.pspdfkit.internal.contentediting.models.ContentEditingState
import com.pspdfkit.internal.contentediting.models.StyleInfo
import com.pspdfkit.internal.contentediting.models.TextBlock2

/**
 * Represents a text block editor that can be used to edit text blocks.
 */
internal interface TextBlockEditor {
    fun setClusterRange(textBlock: TextBlock2, startCluster: Int, endCluster: Int): ConvertedResult<ContentEditingState>

    /**
     * selStart and selEnd are character indices. If both map to the same cluster, setSelection
     * places a cursor instead of selecting a range.
     */
    fun selectRange(textBlock: TextBlock2, selStart: Int, selEnd: Int): ConvertedResult<ContentEditingState> {
        return setSelection(
            textBlock,
            ClusterRange(textBlock.clusterIndexOf(selStart), textBlock.clusterIndexOf(selEnd)),
        )
    }

    /**
     * A deletion is a replacement with empty text. For example, indices 2 to 5 become a cluster
     * selection, and inserting "" over that selection removes it.
     */
    fun deleteRange(textBlock: TextBlock2, startIndex: Int, endIndex: Int): ConvertedResult<ContentEditingState> {
        return replaceClusterText(
            textBlock,
            "",
            textBlock.clusterIndexOf(startIndex),
            textBlock.clusterIndexOf(endIndex),
        )
    }

    fun replaceText(textBlock: TextBlock2, text: String, startIndex: Int, endIndex: Int): ConvertedResult<ContentEditingState> {
        return replaceClusterText(textBlock, text, textBlock.clusterIndexOf(startIndex), textBlock.clusterIndexOf(endIndex))
    }

    fun setScaleFactor(textBlock: TextBlock2, newFactor: Float?): ConvertedResult<ContentEditingState>
    fun setAlignment(textBlock: TextBlock2, newAlignment: Alignment2): ConvertedResult<ContentEditingState>
    fun setStyle(textBlock: TextBlock2, styleInfo: StyleInfo): ConvertedResult<ContentEditingState>

    fun replaceClusterText(textBlock: TextBlock2, text: String, startCluster: Int, endCluster: Int): ConvertedResult<ContentEditingState> {
        // Select the range to replace first, then insert the text over the selection.
        val conversionResult = setSelection(textBlock, ClusterRange(startCluster, endCluster)).getConvertedResult()
        // The state returned by the selection call is applied to the block before insertText runs,
        // so the insert works against the block's updated selection.
        textBlock.applyState(conversionResult)
        return insertText(textBlock, text)
    }

    fun setSelection(textBlock: TextBlock2, clusterRange: ClusterRange): ConvertedResult<ContentEditingState> {
        // An empty range places the cursor, otherwise the range is selected.
        return if (clusterRange.start == clusterRange.end) {
            setCursorSelection(textBlock, clusterRange.start, null)
        } else {
            setCursorSelection(textBlock, null, clusterRange)
        }
    }

    fun setCursorSelection(textBlock: TextBlock2, cursor: Int?, selection: ClusterRange?): ConvertedResult<ContentEditingState>

    /**
     * insertAt is a character index and is converted to a cluster index before it is passed on.
     */
    fun insertTextAt(textBlock: TextBlock2, text: String, insertAt: Int): ConvertedResult<ContentEditingState> {
        return insertText(textBlock, text, textBlock.clusterIndexOf(insertAt))
    }

    /**
     * A null insertAt passes no explicit position; replaceClusterText relies on this to insert
     * over the selection it has just set.
     */
    fun insertText(textBlock: TextBlock2, text: String, insertAt: Int? = null): ConvertedResult<ContentEditingState>
}
