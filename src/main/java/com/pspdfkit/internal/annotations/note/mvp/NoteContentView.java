package com.pspdfkit.internal.annotations.note.mvp;

import com.pspdfkit.internal.annotations.note.mvp.item.NoteItem;

/**
 * Display operations for note content. NoteEditorPresenter extends this interface, so every
 * presenter must also implement these calls, including the message, keyboard and dismiss
 * operations.
 */
public interface NoteContentView {

    /**
     * Shows a message.
     *
     * @param messageResId the message resource id.
     */
    void showMessageResource(int messageResId);

    /**
     * Shows a message.
     *
     * @param message the message.
     */
    void showMessage(String message);

    /**
     * Shows a note item.
     *
     * @param noteItem the note item.
     */
    void showNote(NoteItem noteItem);

    /**
     * Shows a note item, with an attached action.
     *
     * @param noteItem the note item.
     * @param action the attached action.
     */
    void showNoteWithAction(NoteItem noteItem, NoteEditorBaseView.ItemAction action);

    /**
     * Shows a note item, with content.
     *
     * @param noteItem the note item.
     * @param text the note item content.
     */
    void showNoteText(NoteItem noteItem, String text);

    /**
     * Checks if the note editor supports editing.
     *
     * @return {@code true} if the note content is editable.
     */
    boolean isEditable();

    /**
     * Dismisses the view.
     */
    void dismiss();

    /**
     * Shows the keyboard.
     */
    void showKeyboard();

    /**
     * Hides the keyboard.
     */
    void hideKeyboard();
}
