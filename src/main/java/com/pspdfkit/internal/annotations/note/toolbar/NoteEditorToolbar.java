package com.pspdfkit.internal.annotations.note.toolbar;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.pspdfkit.R;
import com.pspdfkit.internal.annotations.note.mvp.NoteEditorView;
import com.pspdfkit.internal.utilities.ViewUtils;

/**
 * Wraps an AppCompat Toolbar for the note editor. It inflates the undo, redo and delete menu,
 * themes the icons and reports clicks to a ToolbarListener as EditorAction values.
 */
public class NoteEditorToolbar {

    /**
     * Interface definition for callbacks to be invoked when the state of the note editor toolbar changes.
     */
    public interface ToolbarListener {

        /**
         * The action was selected by the user: Undo, Redo, Delete.
         *
         * @param action the selected action.
         */
        void onActionSelected(NoteEditorView.EditorAction action);

        /**
         * The back button is clicked.
         */
        void onBackClicked();
    }

    private final Toolbar toolbar;

    public NoteEditorToolbar(Toolbar toolbar, final ToolbarListener listener) {
        this.toolbar = toolbar;
        // The menu must be inflated before any findMenuItem call below. Without it every lookup
        // returns null and no icon is set.
        toolbar.inflateMenu(R.menu.pspdf__menu_note_annotation_editor_toolbar);
        Drawable backDrawable = toolbar.getNavigationIcon();
        // Fall back to the bundled back arrow when the toolbar has no navigation icon, so the
        // white tint has a drawable to work on.
        if (backDrawable == null) {
            backDrawable = ContextCompat.getDrawable(toolbar.getContext(), R.drawable.pspdf__ic_arrow_back);
        }
        toolbar.setNavigationIcon(ViewUtils.tintDrawable(backDrawable, Color.WHITE));
        toolbar.setElevation(toolbar.getResources().getDimension(R.dimen.pspdf__toolbar_elevation));

        // Both click lambdas capture the listener, so it must not be null.
        toolbar.setNavigationOnClickListener(v -> listener.onBackClicked());

        toolbar.setOnMenuItemClickListener(item -> {

            final int id = item.getItemId();

            if (id == R.id.pspdf__note_editor_toolbar_item_undo) {
                listener.onActionSelected(NoteEditorView.EditorAction.UNDO);
            } else if (id == R.id.pspdf__note_editor_toolbar_item_redo) {
                listener.onActionSelected(NoteEditorView.EditorAction.REDO);
            } else if (id == R.id.pspdf__note_editor_toolbar_item_delete) {
                listener.onActionSelected(NoteEditorView.EditorAction.DELETE);
            }

            // Every menu click is consumed, including ids not matched above, which produce no
            // callback.
            return true;
        });

        // Set action icons.
        ToolbarIcons toolbarIcons = new ToolbarIcons(toolbar.getContext());
        // Theme icons replace the icons from the menu resource. Items missing from the menu are
        // skipped.
        final MenuItem undoItem = findMenuItem(NoteEditorView.EditorAction.UNDO);
        if (undoItem != null) {
            undoItem.setIcon(toolbarIcons.getUndoIcon());
        }
        final MenuItem redoItem = findMenuItem(NoteEditorView.EditorAction.REDO);
        if (redoItem != null) {
            redoItem.setIcon(toolbarIcons.getRedoIcon());
        }
        final MenuItem deleteItem = findMenuItem(NoteEditorView.EditorAction.DELETE);
        if (deleteItem != null) {
            deleteItem.setIcon(toolbarIcons.getDeleteIcon());
        }
    }

    /**
     * Set the toolbar title resource.
     *
     * @param titleResourceId the toolbar title resource.
     */
    public void setTitleResource(int titleResourceId) {
        toolbar.setTitle(titleResourceId);
    }

    /**
     * Set whether an action is enabled or not.
     *
     * @param action the action type.
     * @param enable true if the action should be enabled.
     */
    public void setActionEnabled(NoteEditorView.EditorAction action, boolean enable) {
        final MenuItem menuItem = findMenuItem(action);
        if (menuItem != null) {
            // The current icon is changed in place and then set again on the item.
            Drawable drawable = menuItem.getIcon();

            // Set alpha for the drawable.
            drawable.setAlpha(enable ? 0xff : 0x64);

            // A disabled item gets no clicks, so the listener never receives this action while it
            // is dimmed. The alpha of 0x64 is 100 of 255, about 39% opacity.
            menuItem.setEnabled(enable);
            menuItem.setIcon(drawable);
        }
    }

    /**
     * Set the background color for the toolbar.
     *
     * @param backgroundColor the background color.
     * @param withAnimation {@code true} if the background color should animate.
     */
    public void setBackgroundColor(int backgroundColor, boolean withAnimation) {
        if (withAnimation) {
            // Crossfade of 300 ms from the current background to the new color. Without animation
            // the color changes at once.
            ViewUtils.crossfadeBackground(toolbar, new ColorDrawable(backgroundColor), 300);
        } else {
            toolbar.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Set the foreground color for the toolbar. This includes the icons and the text.
     *
     * @param foregroundColor the foreground color.
     */
    public void setForegroundColor(int foregroundColor) {
        // This overrides the white tint applied in the constructor. It runs only when a navigation
        // icon exists.
        Drawable backDrawable = toolbar.getNavigationIcon();
        if (backDrawable != null) {
            ViewUtils.tintDrawable(backDrawable, foregroundColor);
            toolbar.setNavigationIcon(backDrawable);
        }

        // The tinted drawable returned here replaces the item icon, so later calls to
        // setActionEnabled dim the tinted icon.
        final MenuItem undoItem = findMenuItem(NoteEditorView.EditorAction.UNDO);
        if (undoItem != null) {
            Drawable tintedUndo = ViewUtils.tintDrawable(undoItem.getIcon(), foregroundColor);
            undoItem.setIcon(tintedUndo);
        }

        final MenuItem redoItem = findMenuItem(NoteEditorView.EditorAction.REDO);
        if (redoItem != null) {
            Drawable tintedRedo = ViewUtils.tintDrawable(redoItem.getIcon(), foregroundColor);
            redoItem.setIcon(tintedRedo);
        }

        final MenuItem deleteItem = findMenuItem(NoteEditorView.EditorAction.DELETE);
        if (deleteItem != null) {
            Drawable tintedDelete = ViewUtils.tintDrawable(deleteItem.getIcon(), foregroundColor);
            deleteItem.setIcon(tintedDelete);
        }

        // The title follows the same color as the icons.
        toolbar.setTitleTextColor(foregroundColor);
    }

    /**
     * Set the toolbar title.
     *
     * @param title the new title.
     */
    public void setTitle(String title) {
        toolbar.setTitle(title);
    }

    /**
     * Set the action visibility.
     *
     * @param action the action type.
     * @param visible true if the action should be visible.
     */
    public void setActionVisible(NoteEditorView.EditorAction action, boolean visible) {
        final MenuItem menuItem = findMenuItem(action);
        if (menuItem != null) {
            // Hidden items stay in the menu, so findMenuItem still returns them and they can be
            // shown again.
            menuItem.setVisible(visible);
        }
    }

    /**
     * Maps an EditorAction to its menu item. It returns null for an unmapped action or when the
     * menu lacks the item, and every caller checks for null.
     */
    private MenuItem findMenuItem(NoteEditorView.EditorAction action) {
        final Menu menu = toolbar.getMenu();

        switch (action) {
            case UNDO:
                return menu.findItem(R.id.pspdf__note_editor_toolbar_item_undo);
            case REDO:
                return menu.findItem(R.id.pspdf__note_editor_toolbar_item_redo);
            case DELETE:
                return menu.findItem(R.id.pspdf__note_editor_toolbar_item_delete);
            default:
                return null;
        }
    }

}
