package com.pspdfkit.internal.annotations.note.mvp;

import com.pspdfkit.internal.annotations.note.mvp.item.NoteItem;

/**
 * View of the whole note editor, extending NoteEditorBaseView with toolbar, background, focus,
 * progress and status controls. The presenter is attached through setPresenter.
 */
public interface NoteEditorView extends NoteEditorBaseView {

    /**
     * Sets the toolbar background color.
     *
     * @param color the background color.
     * @param animate whether the change is animated.
     */
    void setToolbarBackgroundColor(int color, boolean animate);

    /**
     * Sets the editor background color.
     *
     * @param color the background color.
     * @param animate whether the change is animated.
     */
    void setEditorBackgroundColor(int color, boolean animate);

    /**
     * Sets a new presenter for the note editor.
     *
     * @param presenter the new presenter for the note editor view.
     */
    void setPresenter(NoteEditorPresenter presenter);

    /**
     * Focus an item.
     *
     * @param noteItem the note item to be focused.
     */
    void focusItem(NoteItem noteItem);

    /**
     * Enable/disable an action.
     *
     * @param action the selected action.
     * @param enabled enabled or not.
     */
    void setActionEnabled(EditorAction action, boolean enabled);

    /**
     * Show/hide an action.
     *
     * @param action the selected action.
     * @param visible visible or not.
     */
    void setActionVisible(EditorAction action, boolean visible);

    /**
     * Set the background color.
     *
     * @param doOnColorSet runnable passed along with the color change.
     */
    void setBackgroundColor(Runnable doOnColorSet);

    /**
     * Finish editing the note editor.
     */
    void finishEditing();

    /**
     * Set the title of the toolbar.
     *
     * @param title the new title text.
     */
    void setToolbarTitle(String title);

    /**
     * Clear the focus of the note editor.
     */
    void clearFocus();

    /**
     * Close the editor.
     */
    void closeEditor();

    /**
     * Show the discard dialog of the note editor.
     */
    void showDiscardDialog();

    /**
     * Show the progress bar of the note editor.
     */
    void showProgress();

    /**
     * Hide the progress bar of the note editor.
     */
    void hideProgress();

    /**
     * Show the status message of the note editor.
     *
     * @param message the status message to be displayed.
     */
    void showStatusMessage(String message);

    /**
     * Set the color of the status bar.
     *
     * @param color the color.
     */
    void setStatusBarColor(int color);

    /**
     * Set the foreground color of the toolbar.
     *
     * @param color the color.
     */
    void setToolbarForegroundColor(int color);

    /**
     * The actions of the toolbar.
     */
    enum EditorAction {
        /**
         * Each value maps to one toolbar menu item in NoteEditorToolbar.findMenuItem. A new value
         * needs a case there, or its lookup returns null and enable, visibility and tint calls
         * skip it.
         */
        UNDO,
        REDO,
        DELETE
    }
}
