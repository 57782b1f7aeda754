/*
 * Declares the state a note editor works on: an ordered list of NoteItem entries that callers
 * replace with setItems and watch as RxJava list emissions through observeItems, plus selection,
 * editing, undo/redo and delete flags and per-item text and color updates. addListener takes a
 * NoteEditorModelListener, whose callbacks report the model being attached or detached.
 */
package com.pspdfkit.internal.annotations.note.mvp;

import com.pspdfkit.annotations.note.AnnotationStateChange;
import com.pspdfkit.internal.annotations.note.adapter.item.ItemHolder;
import com.pspdfkit.internal.annotations.note.mvp.item.NoteItem;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

public interface NoteEditorModel {

    NoteItem getSelectedItem();

    NoteItem getLastItem();

    void setEditorTitle(String title);

    String getTitle();

    boolean isEmpty();

    boolean isEditing();

    boolean hasChanges();

    List<Integer> getSelectedIndices();

    void setItemText(NoteItem noteItem, String text);

    boolean canDelete();

    boolean canRedo();

    boolean canUndo();

    void expandItem(NoteItem item);

    List<String> getItemTexts();

    void undo();

    void redo();

    void removeItem(NoteItem noteItem);

    void setItems(List<NoteItem> items);

    Observable<List<NoteItem>> observeItems();

    /**
     * Selection is addressed by list position, while isItemSelected and the other item queries
     * take the NoteItem itself.
     */
    void selectItem(int position);

    boolean isItemSelected(NoteItem noteItem);

    int getItemCount();

    void updateItemText(final ItemHolder holder, String text);

    void updateItemColor(ItemHolder holder, int color);

    boolean containsItem(NoteItem noteItem);

    void addListener(NoteEditorModelListener listener);

    String getText();

    String getAnnotationId();

    boolean isItemDeletable(NoteItem noteItem);

    void onItemStateChanged(ItemHolder holder, AnnotationStateChange newState);

    boolean isReadOnly();

    boolean isSaved();

}
