package com.pspdfkit.internal.annotations.note.mvp.item;

import java.util.List;

/**
 * Data behind a single note item: title, page, page indices, tags, text and expanded state.
 */
public interface NoteItemDetails {

    /**
     * Returns the title of the annotation associated with the note.
     */
    String getTitle();

    void setTitle(String annotationTitle);

    /**
     * Returns the page index of the annotation associated with the note.
     */
    Integer getPage();

    void setPage(Integer annotationPage);

    /**
     * Page indices are held apart from the single page value, and each has its own setter.
     */
    List<Integer> getPageIndices();

    void setPageIndices(final List<Integer> annotationPageIndices);

    /**
     * Returns the list of tags associated with the note.
     */
    List<String> getTags();

    void setTags(List<String> annotationTags);

    String getText();

    void setText(String text);

    /**
     * Returns the expanded state of the note.
     */
    boolean isExpanded();

    void setExpanded(boolean expanded);

}
