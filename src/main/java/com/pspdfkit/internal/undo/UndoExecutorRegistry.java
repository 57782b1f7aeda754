/*
 * Maps edit classes to the executors that handle them and finds the executor for a given edit,
 * first by its exact class and then by a registered superclass whose executor opts in through
 * supportsEditClass.
 */
package com.pspdfkit.internal.undo;

import androidx.annotation.NonNull;

import com.pspdfkit.undo.edit.Edit;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of all executors that we know of.
 */
public class UndoExecutorRegistry {

    private final HashMap<Class<? extends Edit>, UndoExecutor> executors = new HashMap<>();

    public <R extends Edit> void register(UndoExecutor<R> executor) {
        // Registering a second executor for the same edit class replaces the first.
        executors.put(executor.getEditClass(), executor);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public <R extends Edit> UndoExecutor<R> getExecutor(@NonNull Class<? extends R> editClass) {
        UndoExecutor<R> undoExecutor = executors.get(editClass);
        if (undoExecutor != null) {
            return undoExecutor;
        }

        // HashMap iteration order is unspecified, so if several registered superclasses match,
        // which executor is returned is not fixed.
        for (Map.Entry<Class<? extends Edit>, UndoExecutor> entry : executors.entrySet()) {
            final UndoExecutor<R> executor = entry.getValue();
            // We cannot simply do Class.isAssignableFrom() because we have to check the supportsEditClass method
            if (entry.getKey().isAssignableFrom(editClass) && executor.supportsEditClass(editClass)) {
                return executor;
            }
        }

        throw new IllegalArgumentException("Unregistered Edit class " + editClass.getName() + " requests UndoExecutor.");
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public <R extends Edit> UndoExecutor<? super R> getExecutor(@NonNull R edit) {
        // Looks up by the edit's runtime class, so a subclass instance takes the superclass
        // fallback path.
        return (UndoExecutor<? super R>) getExecutor(edit.getClass());
    }
}
