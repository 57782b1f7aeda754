package com.pspdfkit.internal.annotations.note.mvp;

import com.pspdfkit.internal.annotations.note.mvp.item.NoteItem;

/**
 * Presenter of the note editor. Besides start and stop, it inherits every NoteContentView call and
 * resolves toolbar actions.
 */
public interface NoteEditorPresenter extends NoteContentView {

    /**
     * Called when the presenter is started.
     */
    void start();

    /**
     * Handles the specified editor action.
     *
     * @param action the editor action.
     */
    void showNote(NoteEditorView.EditorAction action);

    /**
     * Updates an item with the given change.
     *
     * @param noteItem the note item.
     * @param change the state change.
     */
    void updateItemWithAction(NoteItem noteItem, NoteEditorBaseView.ItemStateChange change);

    /**
     * Called when the presenter is finished.
     */
    void stop();
}
