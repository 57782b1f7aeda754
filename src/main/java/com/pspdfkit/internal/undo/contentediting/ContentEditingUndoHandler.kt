/*
 * Serves as the base for content editing undo executors and always allows undo and redo.
 * Subclasses only provide performUndo and performRedo for their own edit type.
 */
package com.pspdfkit.internal.undo.contentediting

import com.pspdfkit.internal.undo.BaseUndoExecutor
import com.pspdfkit.internal.undo.BaseUndoExecutor.UndoExecutorListener
import com.pspdfkit.undo.edit.contentediting.ContentEditingEdit

internal abstract class ContentEditingUndoHandler<T : ContentEditingEdit>(
    editClass: Class<T>,
    listener: UndoExecutorListener<in T>?
) : BaseUndoExecutor<T>(editClass, listener) {
    override fun canUndo(edit: T): Boolean = true

    override fun canRedo(edit: T): Boolean = true
}
