/*
 * Turns a flatbuffer-encoded outline tree into OutlineElement objects. The public entry reads the
 * root table and converts each of its children. parseOutlineElement builds one element from a
 * table and recurses into that table's children, so the result mirrors the encoded hierarchy minus
 * untitled entries. The document supplies the expansion override and the page labels.
 */
package com.pspdfkit.internal.document.outline

import com.pspdfkit.annotations.actions.Action
import com.pspdfkit.annotations.actions.ActionType
import com.pspdfkit.annotations.actions.GoToAction
import com.pspdfkit.document.OutlineElement
import com.pspdfkit.document.OutlineElementState
import com.pspdfkit.internal.annotations.actions.flatbuffers.fromNative
import com.pspdfkit.internal.fbs.OutlineElementTable
import com.pspdfkit.internal.model.InternalDocument
import java.nio.ByteBuffer

internal object OutlineFlatbufferParser {

    @JvmStatic
    fun parseOutlineElements(document: InternalDocument, flatbuffer: ByteArray?): List<OutlineElement> {
        val outlineElements = ArrayList<OutlineElement>()
        // A null or empty buffer yields an empty list.
        if (flatbuffer != null && flatbuffer.isNotEmpty()) {
            // The root table is only a container: its children become the top-level elements, and
            // the root itself is never converted.
            val nativeOutlineTable = OutlineElementTable.READER.getRootAs(ByteBuffer.wrap(flatbuffer))
            if (nativeOutlineTable.childrenCount() > 0) {
                for (i in 0 until nativeOutlineTable.childrenCount()) {
                    nativeOutlineTable.child(i)?.let {
                        parseOutlineElement(document, it)?.let { outlineElements.add(it) }
                    }
                }
            }
        }
        return outlineElements
    }

    private fun parseOutlineElement(
        document: InternalDocument,
        nativeOutlineTable: OutlineElementTable
    ): OutlineElement? {
        // An untitled entry is dropped together with its whole subtree.
        val outlineElementTitle = nativeOutlineTable.title() ?: return null
        val builder = OutlineElement.Builder(outlineElementTitle)

        val outlineElementState = document.outlineState()

        // A document-wide EXPANDED or COLLAPSED state overrides each entry's own flag. Any other
        // state keeps the encoded value.
        builder.setExpanded(
            when (outlineElementState) {
                OutlineElementState.EXPANDED -> true
                OutlineElementState.COLLAPSED -> false
                else -> nativeOutlineTable.isExpanded
            }
        )

        val colorTable = nativeOutlineTable.color()
        // A missing color falls back to opaque black.
        builder.setColor(if (colorTable == null) 0xFF000000.toInt() else colorTable.argb())

        val fontStyle = when {
            // The style values combine as flags: bold is 1, italic is 2, and both together give 1
            // + 2 = 3.
            nativeOutlineTable.isBold && nativeOutlineTable.isItalic -> 3 // BOLD_ITALIC
            nativeOutlineTable.isBold -> 1 // BOLD
            nativeOutlineTable.isItalic -> 2 // ITALIC
            else -> 0 // NORMAL
        }
        builder.setStyle(fontStyle)

        var action: Action? = null

        if (nativeOutlineTable.action() != null) {
            action = nativeOutlineTable.action().fromNative()
            builder.setAction(action)
        }
        // Only go-to actions carry a page index, so only they get a page label.
        if (action?.type == ActionType.GOTO && action is GoToAction) {
            builder.setPageLabel(document.getPageLabel(action.pageIndex, false))
        }

        val childElements = ArrayList<OutlineElement>(nativeOutlineTable.childrenCount())
        // Recurses depth-first, and children keep their encoded order.
        for (i in 0 until nativeOutlineTable.childrenCount()) {
            nativeOutlineTable.child(i)?.let {
                parseOutlineElement(document, it)?.let { childElements.add(it) }
            }
        }

        builder.setChildren(childElements)

        return builder.build()
    }
}
