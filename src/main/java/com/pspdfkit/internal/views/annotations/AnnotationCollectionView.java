package com.pspdfkit.internal.views.annotations;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;

import java.util.List;

/**
 * Annotation view that does not represent a single annotation but rather a collection of annotations.
 *
 * @see AnnotationView
 */
public interface AnnotationCollectionView<T extends Annotation> extends AnnotationView<T> {

    /**
     * @return All annotations displayed by this collection view.
     **/
    @NonNull
    List<T> getAnnotations();
}
