package com.pspdfkit.internal.annotations.note.mvp;

/**
 * Callback that listens to attached/detached events of the Note Editor model.
 */
public interface NoteEditorModelListener {

    /**
     * Called when the note editor model is attached.
     *
     * @param model the attached model.
     */
    void onModelAttached(NoteEditorModel model);

    /**
     * Called when the note editor model is detached.
     *
     * @param model the detached model.
     */
    void onModelDetached(NoteEditorModel model);
}
