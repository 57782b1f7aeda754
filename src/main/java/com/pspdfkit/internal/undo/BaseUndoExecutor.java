/*
 * Base for executors that each handle one edit class: undo and redo run the subclass's synchronous
 * performUndo or performRedo and, only if that returns without throwing, report the edit to an
 * optional listener. The edit class given at construction is exposed through getEditClass, so a
 * registry can look the executor up by it. Listener calls are delivered on the Android main thread
 * through RxJava, so a listener may run after undo or redo has already returned, and any exception
 * it throws is logged instead of being passed back to the caller.
 */
package com.pspdfkit.internal.undo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.utilities.Preconditions;
import com.pspdfkit.undo.edit.Edit;
import com.pspdfkit.undo.exceptions.RedoEditFailedException;
import com.pspdfkit.undo.exceptions.UndoEditFailedException;
import com.pspdfkit.utils.PdfLog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

/**
 * @param <T> Edit type supported
 */
public abstract class BaseUndoExecutor<T extends Edit> implements UndoExecutor<T> {
    /**
     * Log tag used when a listener throws.
     */
    private final String tag = "PSPDF.BaseUndoExecutor";

    /**
     * Listener for executor specific events.
     */
    public interface UndoExecutorListener<T extends Edit> {

        /**
         * Called when an edit was executed.
         *
         * @param executor the executor that executed this edit
         * @param undoEdit the edit that was executed
         */
        void onEditExecuted(@NonNull BaseUndoExecutor<? extends T> executor, @NonNull T undoEdit);
    }

    private final Class<T> editClass;
    /**
     * May be null, in which case notifyListener returns without doing anything.
     */
    private final UndoExecutorListener<? super T> listener;

    protected BaseUndoExecutor(@NonNull Class<T> editClass) {
        this(editClass, null);
    }

    protected BaseUndoExecutor(@NonNull Class<T> editClass, @Nullable UndoExecutorListener<? super T> listener) {
        Preconditions.requireArgumentNotNull(editClass, "editClass");
        this.editClass = editClass;
        this.listener = listener;
    }

    @NonNull
    @Override public final Class<T> getEditClass() {
        return this.editClass;
    }

    private void notifyListener(@NonNull T edit) {
        if (listener == null) {
            return;
        }

        // Observing on the main thread moves the callback off the calling thread, so performUndo
        // and performRedo may run on any thread while the listener always runs on the main thread.
        Observable.just(listener)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        listener -> {
                            // Catching here keeps a failing listener out of the Rx error path;
                            // this subscribe has no error handler, so an escaping exception would
                            // go to RxJava's global error handler.
                            try {
                                listener.onEditExecuted(this, edit);
                            } catch (Exception ex) {
                                PdfLog.e(tag, ex, "UndoExecutorListener listener threw unexpected exception");
                            }
                        });

    }

    /**
     * Needs to synchronously revert the edit from the Edit parameter.
     */
    protected abstract void performUndo(@NonNull T edit) throws UndoEditFailedException;

    @Override
    public final void undo(@NonNull T edit) throws UndoEditFailedException {
        // If performUndo throws, the exception propagates and the listener is not notified.
        performUndo(edit);
        notifyListener(edit);
    }

    /**
     * Needs to synchronously redo the edit from the Edit parameter.
     */
    protected abstract void performRedo(@NonNull T edit) throws RedoEditFailedException;

    @Override
    public final void redo(@NonNull T edit) throws RedoEditFailedException {
        // Same order as undo: a failing performRedo skips the notification.
        performRedo(edit);
        notifyListener(edit);
    }
}
