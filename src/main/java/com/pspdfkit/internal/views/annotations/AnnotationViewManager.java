package com.pspdfkit.internal.views.annotations;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.ui.annotations.AnnotationViewsListener;
import com.pspdfkit.ui.rendering.AnnotationOverlayRenderStrategy;

/** Interface that can manage a set of annotation views. */
public interface AnnotationViewManager {

    /** Clears all views. */
    void clearViews();

    /** Adds a views listener. */
    void addListener(@NonNull AnnotationViewsListener listener);

    /**
     * Set the render strategy for this view manager.
     */
    void setRenderStrategy(AnnotationOverlayRenderStrategy annotationOverlayRenderStrategy);

    /**
     * Returns true when an annotation view exists for the given annotation in this manager.
     */
    boolean hasViewForAnnotation(@NonNull Annotation annotation);

    /**
     * Returns true when a view is managed by this manager.
     */
    boolean containsView(@NonNull AnnotationView v);

    /**
     * Retrieves the view associated with this annotation.
     */
    @Nullable
    AnnotationView getAnnotationView(@NonNull Annotation annotation);

    /**
     * Removes the view from the overlay.
     */
    void removeView(@NonNull AnnotationView v);

    /**
     * Can return null when no view is created for this annotation and strategy, so callers must
     * check.
     */
    @Nullable
    AnnotationView createAnnotationView(@NonNull Annotation annotation,
                                        @NonNull AnnotationOverlayRenderStrategy.Strategy strategy);

    /**
     * Counterpart of addListener; removes a listener added there.
     */
    void removeListener(@NonNull AnnotationViewsListener listener);
}
