package com.pspdfkit.internal.undo.annotations;

import androidx.annotation.NonNull;

import com.pspdfkit.undo.edit.Edit;

/**
 * Listens to performed edits.
 */
public interface UndoEditListener {

    /**
     * Is called when an edit was done.
     */
    void onEdit(@NonNull Edit edit);
}
