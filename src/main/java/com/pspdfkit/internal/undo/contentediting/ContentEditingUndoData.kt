/*
 * Stores a content editing state's version, selection and cursor as undo data; selection and
 * cursor may be null.
 */
package com.pspdfkit.internal.undo.contentediting

import com.pspdfkit.internal.contentediting.models.CursorInfo
import com.pspdfkit.internal.contentediting.models.SelectionInfo

internal class ContentEditingUndoData(
    val version: Int,
    val selectionInfo: SelectionInfo?,
    val cursor: CursorInfo?
)
