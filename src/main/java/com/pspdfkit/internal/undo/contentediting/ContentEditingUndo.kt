/*
 * Takes a snapshot of a content editing state's version, selection and cursor for undo.
 */
package com.pspdfkit.internal.undo.contentediting

import com.pspdfkit.internal.contentediting.models.ContentEditingState
import com.pspdfkit.internal.contentediting.models.TextBlock2

/**
 * Uses the block's state, so both conversions produce the same snapshot.
 */
internal fun TextBlock2.toUndoData(): ContentEditingUndoData = state.toUndoData()

internal fun ContentEditingState.toUndoData(): ContentEditingUndoData = ContentEditingUndoData(
    version = version,
    selectionInfo = selectionInfo,
    cursor = cursor
)
