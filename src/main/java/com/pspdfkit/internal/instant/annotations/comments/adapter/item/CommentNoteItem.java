/*
 * Read-only note-editor item that shows one existing Comment attached to a root annotation. The
 * text, author and date come from the comment, while the type, color and icon come from the
 * annotation. Every edit, expand, delete and summary flag is false, and setText and setExpanded do
 * nothing. The creation date is formatted once when the item is built, and the item id is a hash
 * of the comment's string id. Only the contextual menu items can change: they are replaced by the
 * setter and copied by the getter.
 */
package com.pspdfkit.internal.instant.annotations.comments.adapter.item;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.annotations.note.AnnotationReviewSummary;
import com.pspdfkit.internal.annotations.note.mvp.NoteEditorContract;
import com.pspdfkit.internal.annotations.note.mvp.item.NoteItem;
import com.pspdfkit.internal.instant.annotations.comments.Comment;
import com.pspdfkit.internal.utilities.Preconditions;

import java.text.DateFormat;
import java.util.EnumSet;
import java.util.Set;

public class CommentNoteItem implements NoteItem {
    private final Comment comment;
    private final String formattedDate;
    /**
     * Starts empty and changes only through setContextualMenuItems.
     */
    private final Set<NoteEditorContract.ContextualMenuItem> menuItems = EnumSet.noneOf(NoteEditorContract.ContextualMenuItem.class);
    private final Annotation rootAnnotation;

    /**
     * Writes are dropped, so getText always shows the comment's stored content.
     */
    @Override
    public void setText(String str) {
    }

    @Override
    public void setExpanded(boolean z) {
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isExpanded() {
        return false;
    }

    @Override
    public boolean isContentEditable() {
        return false;
    }

    @Override
    public boolean hasReviewSummary() {
        return false;
    }

    @Override
    public boolean isStyleEditable() {
        return false;
    }

    @Override
    public boolean isDeletable() {
        return false;
    }

    public CommentNoteItem(Comment comment, Annotation rootAnnotation) {
        Preconditions.requireArgumentNotNull(comment, "comment");
        Preconditions.requireArgumentNotNull(rootAnnotation, "rootAnnotation");
        this.comment = comment;
        this.rootAnnotation = rootAnnotation;
        // Formatted once as medium date, short time, so getFormattedDate returns the same string
        // for the life of the item, unlike AnnotationNoteItem, which uses the time of each call.
        this.formattedDate = DateFormat.getDateTimeInstance(2, 3).format(comment.getCreatedAt());
    }

    @Override
    public String getFormattedDate() {
        return this.formattedDate;
    }

    @Override
    public String getText() {
        return this.comment.getContent();
    }

    @Override
    public String getIconName() {
        // Only note annotations carry an icon name; any other annotation type gives null.
        if (this.rootAnnotation instanceof NoteAnnotation) {
            return ((NoteAnnotation) this.rootAnnotation).getIconName();
        }
        return null;
    }

    @Override
    public AnnotationType getAnnotationType() {
        return this.rootAnnotation.getType();
    }

    @Override
    public String getAuthorName() {
        return this.comment.getAuthorName();
    }

    @Override
    public int getColor() {
        return this.rootAnnotation.getColor();
    }

    @Override
    public Annotation getAnnotation() {
        return this.rootAnnotation;
    }

    @Override
    public AnnotationReviewSummary getReviewSummary() {
        return null;
    }

    // Item id is derived from the comment's string id.
    @Override
    public long getId() {
        // String.hashCode yields an int that is widened to long, so equal ids always give equal
        // values; for example, id "a" gives 97, and results can be negative.
        return this.comment.getId().hashCode();
    }

    @Override
    public void setContextualMenuItems(Set<NoteEditorContract.ContextualMenuItem> contextualMenuItems) {
        // The null check runs before clear, so a rejected call leaves the previous items in place.
        Preconditions.requireArgumentNotNull((Object) contextualMenuItems, "contextualMenuItems");
        this.menuItems.clear();
        this.menuItems.addAll(contextualMenuItems);
    }

    @Override
    public Set<NoteEditorContract.ContextualMenuItem> getContextualMenuItems() {
        // Returns a copy, so callers cannot change this item's set through the result.
        return EnumSet.copyOf(this.menuItems);
    }

    public Comment getComment() {
        // Gives callers the underlying comment.
        return this.comment;
    }
}
