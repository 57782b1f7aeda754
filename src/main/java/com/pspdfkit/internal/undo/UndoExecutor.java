package com.pspdfkit.internal.undo;

import androidx.annotation.NonNull;

import com.pspdfkit.undo.edit.Edit;
import com.pspdfkit.undo.exceptions.RedoEditFailedException;
import com.pspdfkit.undo.exceptions.UndoEditFailedException;

/**
 * Can perform the execution of an UndoEdit necessary to undo it.
 *
 * @param <E> the type of Edit this can execute
 */
public interface UndoExecutor<E extends Edit> {

    /**
     * @return the supported edit class of this executor
     */
    Class<? extends Edit> getEditClass();

    /**
     * If {@code true}, {@link #undo(Edit)} can be executed.
     */
    boolean canUndo(@NonNull E edit);

    /**
     * Executes an undo for the Edit parameter.
     */
    void undo(@NonNull E edit) throws UndoEditFailedException;

    /**
     * If {@code true}, {@link #redo(Edit)} can be executed.
     */
    boolean canRedo(@NonNull E edit);

    /**
     * Executes a redo for the Edit parameter.
     */
    void redo(@NonNull E edit) throws RedoEditFailedException;

    /**
     * If this executor provides special handling for a particular subclass specified in the generic bounds,
     * this will be {@code true}.
     *
     * @param editClass the class of the subtype of the common supertype E
     * @param <T> the common supertype of the {@link com.pspdfkit.undo.edit.Edit} subtype as well as subclass in this interface
     * @return this will only return {@code true}, if the specified subtype has special handling implemented
     */
    default <T extends E> boolean supportsEditClass(@NonNull Class<T> editClass) {
        // Defaults to false. The registry's subclass fallback then skips this executor, so only an
        // exact class match finds it.
        return false;
    }
}
