package com.pspdfkit.internal.undo.annotations;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;

/**
 * Listens to changes of annotation properties, for example to create an undo action for the change.
 */
public interface AnnotationPropertyChangeListener {

    /**
     * Either value may be null, so receivers must handle a missing old or new value.
     */
    void onAnnotationPropertyChange(@NonNull Annotation annotation, int propertyKey, @Nullable Object oldValue, @Nullable Object newValue);
}
