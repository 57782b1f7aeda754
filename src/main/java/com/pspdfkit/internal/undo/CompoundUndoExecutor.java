/*
 * Undoes and redoes a CompoundEdit by handing each sub-edit to the executor that the registry
 * returns for that sub-edit's class. Undo walks the sub-edits from last to first and redo walks
 * them from first to last, so a group of changes is reverted in the opposite order from the one it
 * was applied in. Sub-edits go through each executor's public undo or redo, so each sub-executor's
 * own listener is notified once per sub-edit.
 */
package com.pspdfkit.internal.undo;

import androidx.annotation.NonNull;

import com.pspdfkit.undo.edit.CompoundEdit;
import com.pspdfkit.undo.edit.Edit;
import com.pspdfkit.undo.exceptions.RedoEditFailedException;
import com.pspdfkit.undo.exceptions.UndoEditFailedException;

/**
 * Provides a way to redo {@link CompoundEdit}s using the proper {@link UndoExecutor}s.
 */
public class CompoundUndoExecutor extends BaseUndoExecutor<CompoundEdit> {
    private final UndoExecutorRegistry registry;

    public CompoundUndoExecutor(@NonNull UndoExecutorRegistry registry) {
        // No listener is passed, so the compound itself sends no notification of its own.
        super(CompoundEdit.class);
        this.registry = registry;
    }

    @Override
    public boolean canUndo(@NonNull CompoundEdit edit) {
        // An empty CompoundEdit cannot be undone.
        if (edit.getEdits().isEmpty()) {
            return false;
        }

        // Only the first sub-edit's executor is asked; the other sub-edits are not checked.
        Edit subEdit = edit.getEdits().get(0);
        UndoExecutor<? super Edit> executor = registry.getExecutor(subEdit);
        return executor != null && executor.canUndo(subEdit);
    }

    @Override
    public void performUndo(@NonNull CompoundEdit edit) throws UndoEditFailedException {
        // Undo edits in reverse order.
        for (int i = edit.getEdits().size() - 1; i >= 0; i--) {
            Edit subEdit = edit.getEdits().get(i);
            // A failing sub-edit ends the loop with its exception, and the sub-edits after it in
            // the list stay undone.
            registry.getExecutor(subEdit).undo(subEdit);
        }
    }

    @Override
    public boolean canRedo(@NonNull CompoundEdit edit) {
        // An empty CompoundEdit cannot be redone.
        if (edit.getEdits().isEmpty()) {
            return false;
        }

        // Only the last sub-edit is checked here.
        Edit subEdit = edit.getEdits().get(edit.getEdits().size() - 1);
        UndoExecutor<? super Edit> executor = registry.getExecutor(subEdit);
        return executor != null && executor.canRedo(subEdit);
    }

    @Override
    public void performRedo(@NonNull CompoundEdit edit) throws RedoEditFailedException {
        for (Edit subEdit : edit.getEdits()) {
            registry.getExecutor(subEdit).redo(subEdit);
        }
    }
}
