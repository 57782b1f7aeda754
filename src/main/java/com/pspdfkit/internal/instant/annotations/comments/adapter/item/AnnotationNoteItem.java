/*
 * Note-editor item for text being written on an annotation. The text is held in a mutable field,
 * while the type, color and annotation are read from the root annotation on each call. It reports
 * itself as editable in content and style, but not deletable, expandable or with a review summary,
 * and requests to expand are ignored. The shown date is the current time at each call. Contextual
 * menu items sit in an EnumSet that the setter replaces and the getter copies.
 */
package com.pspdfkit.internal.instant.annotations.comments.adapter.item;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.note.AnnotationReviewSummary;
import com.pspdfkit.internal.annotations.note.mvp.NoteEditorContract;
import com.pspdfkit.internal.annotations.note.mvp.item.NoteItem;
import com.pspdfkit.internal.utilities.Preconditions;

import java.text.DateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

public class AnnotationNoteItem implements NoteItem {
    /**
     * Stays null until setText is called, so getText returns null for a fresh item.
     */
    private String text;
    private final String iconName;
    private final Annotation rootAnnotation;
    private final String authorName;
    /**
     * Taken as given by the caller, unlike CommentNoteItem, which hashes a string id.
     */
    private final long id;
    /**
     * Starts empty and is only ever replaced as a whole, never merged.
     */
    private final Set<NoteEditorContract.ContextualMenuItem> menuItems;

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean isExpanded() {
        return false;
    }

    @Override
    public boolean isContentEditable() {
        return true;
    }

    @Override
    public boolean hasReviewSummary() {
        return false;
    }

    @Override
    public boolean isStyleEditable() {
        return true;
    }

    @Override
    public boolean isDeletable() {
        return false;
    }

    /**
     * Icon name, annotation and author must be non-null; the text is not set here.
     */
    public AnnotationNoteItem(String iconName, Annotation rootAnnotation, String authorName, long id) {
        Preconditions.requireArgumentNotNull((Object) iconName, "iconName");
        Preconditions.requireArgumentNotNull(rootAnnotation, "rootAnnotation");
        Preconditions.requireArgumentNotNull((Object) authorName, "authorName");
        this.iconName = iconName;
        this.rootAnnotation = rootAnnotation;
        this.authorName = authorName;
        this.id = id;
        this.menuItems = EnumSet.noneOf(NoteEditorContract.ContextualMenuItem.class);
    }

    @Override
    public String getFormattedDate() {
        // Formats the moment of the call (medium date, short time), so two calls a minute apart
        // can return different strings.
        return DateFormat.getDateTimeInstance(2, 3).format(new Date());
    }

    @Override
    public String getText() {
        return this.text;
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String getIconName() {
        return this.iconName;
    }

    @Override
    public AnnotationType getAnnotationType() {
        return this.rootAnnotation.getType();
    }

    @Override
    public String getAuthorName() {
        return this.authorName;
    }

    /**
     * Ignored on purpose, which keeps isExpanded consistently false.
     */
    @Override
    public void setExpanded(boolean z) {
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
    public long getId() {
        return this.id;
    }

    @Override
    public void setContextualMenuItems(Set<NoteEditorContract.ContextualMenuItem> contextualMenuItems) {
        // Clearing first makes this a full replacement: setting {A} after {A, B} leaves only {A}.
        this.menuItems.clear();
        this.menuItems.addAll(contextualMenuItems);
    }

    @Override
    public Set<NoteEditorContract.ContextualMenuItem> getContextualMenuItems() {
        // The backing set is an EnumSet at runtime, so copyOf works even when it is empty; callers
        // get their own copy, and changes to it do not reach this item.
        return EnumSet.copyOf(this.menuItems);
    }

    @Override
    public AnnotationReviewSummary getReviewSummary() {
        // Null matches hasReviewSummary returning false.
        return null;
    }
}
