/*
 * Shared base for annotation executors: holds the annotation provider and a map from object
 * numbers to newer object numbers, and uses them to find the annotation an AnnotationEdit refers
 * to. Lookups first resolve the edit's object number through the map, then ask the provider for
 * the annotation on the edit's page. mapObjectNumber adds entries to that map, which is supplied
 * by the caller and changed in place.
 */
package com.pspdfkit.internal.undo.annotations;

import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.internal.annotations.AnnotationProvider2;
import com.pspdfkit.internal.undo.BaseUndoExecutor;
import com.pspdfkit.internal.undo.BaseUndoExecutor.UndoExecutorListener;
import com.pspdfkit.internal.utilities.Preconditions;
import com.pspdfkit.undo.edit.annotations.AnnotationEdit;

import java.util.Locale;

public abstract class BaseAnnotationUndoExecutor<T extends AnnotationEdit> extends BaseUndoExecutor<T> {
    protected final @NonNull AnnotationProvider2 annotationProvider;
    private final @NonNull SparseIntArray objectNumberMap;

    BaseAnnotationUndoExecutor(@NonNull AnnotationProvider2 annotationProvider,
                               @NonNull SparseIntArray objectNumberMap,
                               @NonNull Class<T> editClass,
                               @Nullable UndoExecutorListener<? super T> listener) {
        super(editClass, listener);

        Preconditions.requireArgumentNotNull(annotationProvider, "annotationProvider may not be null.");
        Preconditions.requireArgumentNotNull(objectNumberMap, "objectNumberMap may not be null.");

        this.annotationProvider = annotationProvider;
        this.objectNumberMap = objectNumberMap;
    }

    /**
     * Unlike findAnnotation, this fails with an IllegalStateException naming the resolved object
     * number and page index; subclasses catch it to answer canUndo or canRedo.
     */
    final @NonNull Annotation requireAnnotation(@NonNull AnnotationEdit edit) {
        final Annotation annotation = this.findAnnotation(edit);
        if (annotation == null) {
            throw new IllegalStateException(String.format(Locale.ENGLISH,
                    "Annotation with object number %d on page with index %d was not found.",
                    resolveObjectNumber(edit.getObjectNumber()), edit.getPageIndex()));
        }
        return annotation;
    }

    /**
     * May return null when the provider has no annotation for that page and number.
     */
    public Annotation findAnnotation(@NonNull AnnotationEdit edit) {
        return annotationProvider.getAnnotation(edit.getPageIndex(), resolveObjectNumber(edit.getObjectNumber()));
    }

    void mapObjectNumber(int oldNumber, int newNumber) {
        objectNumberMap.put(oldNumber, newNumber);
    }

    int resolveObjectNumber(int objectNumber) {
        // Follows the mapping chain until a number without a further mapping is reached.
        final int mapping = objectNumberMap.get(objectNumber, objectNumber);
        // With mappings 5 to 9 and 9 to 12, resolving 5 gives 12; a number with no entry resolves
        // to itself, because get returns the default.
        if (mapping != objectNumber) {
            return resolveObjectNumber(mapping);
        } else {
            return mapping;
        }
    }
}
