/*
 * Undoes and redoes a change to one annotation property by writing the edit's old or new value
 * back into the annotation's property map under the edit's property key. The annotation is found
 * from the page index and object number stored in the edit, resolved through the base class's
 * object-number mapping. After each write the PdfFragment is told that the annotation changed.
 * canUndo and canRedo only check that the annotation can still be found.
 */
package com.pspdfkit.internal.undo.annotations;

import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.internal.annotations.AnnotationProvider2;
import com.pspdfkit.internal.undo.BaseUndoExecutor.UndoExecutorListener;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.undo.edit.annotations.AnnotationPropertyEdit;
import com.pspdfkit.undo.exceptions.RedoEditFailedException;
import com.pspdfkit.undo.exceptions.UndoEditFailedException;

/**
 * Provides a way to redo {@link AnnotationPropertyEdit}s, as well as the information needed to undo
 * them.
 */
public class AnnotationPropertyUndoExecutor extends BaseAnnotationUndoExecutor<AnnotationPropertyEdit> {

    private final PdfFragment pdfFragment;

    public AnnotationPropertyUndoExecutor(@NonNull AnnotationProvider2 annotationProvider,
                                          @NonNull SparseIntArray objectMappings,
                                          @NonNull PdfFragment pdfFragment,
                                          @Nullable UndoExecutorListener<? super AnnotationPropertyEdit> listener) {
        super(annotationProvider, objectMappings, AnnotationPropertyEdit.class, listener);
        this.pdfFragment = pdfFragment;
    }

    @Override
    public boolean canUndo(@NonNull AnnotationPropertyEdit edit) {
        // Any lookup failure, including the IllegalStateException from requireAnnotation, means
        // the edit cannot be undone.
        try {
            requireAnnotation(edit);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public void performUndo(@NonNull AnnotationPropertyEdit edit) throws UndoEditFailedException {
        try {
            Annotation annotation = requireAnnotation(edit);
            setProperty(annotation, edit.getPropertyKey(), edit.getOldValue());
        } catch (Exception e) {
            // Wrapping keeps the original exception as the cause, so callers see one checked type
            // for both a missing annotation and a failed write.
            throw new UndoEditFailedException("Could not perform undo operation.", e);
        }
    }

    private void setProperty(Annotation annotation, int propertyKey, Object oldValue) {
        // The value is stored as given, with no type check against the key.
        annotation.getInternal().getProperties().put(propertyKey, oldValue);
        // Called after the write, so the fragment sees the stored value.
        pdfFragment.notifyAnnotationHasChanged(annotation);
    }

    @Override
    public boolean canRedo(@NonNull AnnotationPropertyEdit edit) {
        try {
            requireAnnotation(edit);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public void performRedo(@NonNull AnnotationPropertyEdit edit) throws RedoEditFailedException {
        try {
            Annotation annotation = requireAnnotation(edit);
            setProperty(annotation, edit.getPropertyKey(), edit.getNewValue());
        } catch (Exception e) {
            throw new RedoEditFailedException("Could not perform redo operation.", e);
        }
    }
}
