/*
 * Undoes and redoes a change of an annotation's position in its page's annotation order by asking
 * the annotation provider to move it between the edit's old and new z-indexes. Undo moves it from
 * the new index back to the old one, and redo moves it the other way. Before either, canUndo and
 * canRedo check that the annotation is still in the page's annotation list and that both indexes
 * fall inside that list.
 */
package com.pspdfkit.internal.undo.annotations;

import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.internal.annotations.AnnotationProvider2;
import com.pspdfkit.internal.undo.BaseUndoExecutor.UndoExecutorListener;
import com.pspdfkit.undo.edit.annotations.AnnotationZIndexEdit;
import com.pspdfkit.undo.exceptions.RedoEditFailedException;
import com.pspdfkit.undo.exceptions.UndoEditFailedException;

import java.util.List;

/**
 * Provides a way to redo {@link AnnotationZIndexEdit}s, as well as the information needed to undo
 * them.
 */
public class AnnotationZIndexUndoExecutor extends BaseAnnotationUndoExecutor<AnnotationZIndexEdit> {

    public AnnotationZIndexUndoExecutor(@NonNull AnnotationProvider2 annotationProvider,
                                        @NonNull SparseIntArray objectMappings,
                                        @Nullable UndoExecutorListener<? super AnnotationZIndexEdit> listener) {
        super(annotationProvider, objectMappings, AnnotationZIndexEdit.class, listener);
    }

    @Override
    public boolean canRedo(@NonNull AnnotationZIndexEdit edit) {
        try {
            List<Annotation> pageAnnotations = annotationProvider.getAnnotations(edit.getPageIndex());
            // Both indexes must be valid list positions: for example, old index 1 and new index 4
            // need at least 5 annotations on the page, since 5 > max(1, 4).
            return pageAnnotations.contains(requireAnnotation(edit))
                    && pageAnnotations.size() > Math.max(edit.getOldZIndex(), edit.getNewZIndex());
        } catch (Exception e) {
            // A missing annotation or a provider error counts as not redoable instead of
            // propagating.
            return false;
        }
    }

    @Override
    protected void performUndo(@NonNull AnnotationZIndexEdit edit) throws UndoEditFailedException {
        try {
            // At this point the annotation sits at the new index, so it is taken from there and
            // put back at the old index.
            annotationProvider.moveAnnotation(edit.getPageIndex(), edit.getNewZIndex(), edit.getOldZIndex());
        } catch (Exception e) {
            throw new UndoEditFailedException("Could not perform undo action on z-index change.");
        }
    }

    @Override
    public boolean canUndo(@NonNull AnnotationZIndexEdit edit) {
        try {
            List<Annotation> pageAnnotations = annotationProvider.getAnnotations(edit.getPageIndex());
            // Same check as canRedo, since both directions touch the same two positions.
            return pageAnnotations.contains(requireAnnotation(edit))
                    && pageAnnotations.size() > Math.max(edit.getOldZIndex(), edit.getNewZIndex());
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void performRedo(@NonNull AnnotationZIndexEdit edit) throws RedoEditFailedException {
        try {
            annotationProvider.moveAnnotation(edit.getPageIndex(), edit.getOldZIndex(), edit.getNewZIndex());
        } catch (Exception e) {
            throw new RedoEditFailedException("Could not perform redo action on z-index change.", e);
        }
    }
}
