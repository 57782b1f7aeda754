/*
 * Reverts and reapplies moves and resizes of content editing text blocks, with undo and redo both
 * going through one method. An undo flag picks which recorded anchor and size apply. If the
 * block's page has a text block handler, that handler updates the block and its bounds. Otherwise
 * the block's model is changed directly. Any exception is wrapped in UndoEditFailedException.
 */
package com.pspdfkit.internal.undo.contentediting

import com.pspdfkit.internal.specialMode.handler.SelectionCallback
import com.pspdfkit.internal.undo.BaseUndoExecutor.UndoExecutorListener
import com.pspdfkit.undo.edit.contentediting.ContentEditingTextBlockMoveAndResizeEdit
import com.pspdfkit.undo.exceptions.UndoEditFailedException

internal class TextBlockMoveAndResizeUndoHandler(
    private val handler: SelectionCallback,
    listener: UndoExecutorListener<in ContentEditingTextBlockMoveAndResizeEdit>?
) : ContentEditingUndoHandler<ContentEditingTextBlockMoveAndResizeEdit>(
    ContentEditingTextBlockMoveAndResizeEdit::class.java,
    listener
) {
    override fun performRedo(edit: ContentEditingTextBlockMoveAndResizeEdit) = applyEdit(edit, false)

    override fun performUndo(edit: ContentEditingTextBlockMoveAndResizeEdit) = applyEdit(edit, true)

    /**
     * isUndo is passed to getAnchor and getSize to choose which recorded anchor and size are
     * applied.
     */
    private fun applyEdit(edit: ContentEditingTextBlockMoveAndResizeEdit, isUndo: Boolean) {
        // If no block matches the page index and id, the method returns without changes and
        // without throwing.
        try {
            // We do not use the handlers from pageTextBlockHandlers directly here because we might need to
            // update a text block on a page that wasn't opened in the document view yet.
            val textBlock = handler.findTextBlock(edit.pageIndex, edit.textBlockId) ?: return

            // Either the anchor position or the size may be null here, and updateTextBlock
            // receives them as they are.
            handler.pageTextBlockHandlers.find { it.pageIndex == edit.pageIndex }?.let { pageTextBlockHandler ->
                pageTextBlockHandler.updateTextBlock(textBlock, edit.getAnchor(isUndo)?.position, edit.getSize(isUndo))
                // Must run after updateTextBlock, because it reads the block's bounds as they are
                // after the update.
                pageTextBlockHandler.updateBounds(textBlock.bounds)
            } ?: run {
                // No handler is open for this page, so only the non-null values are written to the
                // model. The size is converted to Float to build a size state, and that state is
                // applied.
                edit.getAnchor(isUndo)?.let { textBlock.anchor = it }
                edit.getSize(isUndo)?.let { newSize -> textBlock.applyState(handler.createSizeState(textBlock, newSize.toFloat()).state, null) }
            }
        } catch (exception: Exception) {
            // Names the direction in the message, for example "Content Editing redo operation
            // failed", and keeps the original exception as the cause.
            val operationName = if (isUndo) "undo" else "redo"
            throw UndoEditFailedException("Content Editing $operationName operation failed", exception)
        }
    }
}
