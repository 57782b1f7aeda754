/*
 * Resolves the undo, redo and delete icons once, in the constructor, from the theme's
 * annotation-editing toolbar icon style, with bundled drawables as fallbacks, and returns the same
 * white-tinted Drawable instances from its getters; NoteEditorToolbar sets them on its menu items.
 */
package com.pspdfkit.internal.annotations.note.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.pspdfkit.R;
import com.pspdfkit.internal.utilities.ViewUtils;

class ToolbarIcons {

    private final Drawable undoIcon;
    private final Drawable redoIcon;
    private final Drawable deleteIcon;

    ToolbarIcons(final Context context) {
        // With a null attribute set and a default style resource of 0, the values come only from
        // the style the theme names under the icons-style attribute.
        TypedArray toolbarStyleableAttributes =
                context.getTheme().obtainStyledAttributes(null, R.styleable.pspdf__AnnotationEditingToolbarIcons,
                        R.attr.pspdf__annotationEditingToolbarIconsStyle, 0);

        final int undoIconResId = toolbarStyleableAttributes.getResourceId(R.styleable.pspdf__AnnotationEditingToolbarIcons_pspdf__undoIcon, R.drawable.pspdf__ic_undo);
        final int redoIconResId = toolbarStyleableAttributes.getResourceId(R.styleable.pspdf__AnnotationEditingToolbarIcons_pspdf__redoIcon, R.drawable.pspdf__ic_redo);
        final int deleteIconResId = toolbarStyleableAttributes.getResourceId(R.styleable.pspdf__AnnotationEditingToolbarIcons_pspdf__deleteIcon, R.drawable.pspdf__ic_delete);
        // The resource ids are copied out first because the TypedArray must not be read after
        // recycle.
        toolbarStyleableAttributes.recycle();

        undoIcon = ViewUtils.getTintedDrawable(context, undoIconResId, Color.WHITE);
        redoIcon = ViewUtils.getTintedDrawable(context, redoIconResId, Color.WHITE);
        deleteIcon = ViewUtils.getTintedDrawable(context, deleteIconResId, Color.WHITE);
    }

    Drawable getDeleteIcon() {
        return deleteIcon;
    }

    Drawable getRedoIcon() {
        return redoIcon;
    }

    Drawable getUndoIcon() {
        return undoIcon;
    }
}
