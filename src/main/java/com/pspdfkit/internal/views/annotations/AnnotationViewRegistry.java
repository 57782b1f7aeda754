package com.pspdfkit.internal.views.annotations;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Tracks registered views until each reports removal. A callback set with callOnReady fires once
 * the tracked set becomes empty.
 */
public class AnnotationViewRegistry {

    public interface OnReadyCallback {
        void onReady();
    }

    private final Set<AnnotationView> pendingViews = Collections.synchronizedSet(new HashSet<AnnotationView>());

    private OnReadyCallback readyCallback;

    /**
     * Registration is rejected while a ready callback is pending. When the callback fires, the
     * field is cleared and registration is accepted again.
     */
    public <T extends Annotation> void registerView(final AnnotationView<T> view) {
        if (readyCallback != null) {
            throw new IllegalStateException("Calling add() not allowed after callOnReady().");
        }

        pendingViews.add(view);
        view.setOnRemovedListener(new AnnotationView.OnAnnotationViewRemovedListener<T>() {
            @Override
            public void onAnnotationViewRemoved(@NonNull final AnnotationView<T> removedView) {
                pendingViews.remove(removedView);
                if (readyCallback != null && pendingViews.isEmpty()) {
                    final OnReadyCallback callback = readyCallback;
                    readyCallback = null;
                    callback.onReady();
                }
            }
        });
    }

    /**
     * Requests a callback to be called once all view have been removed. Calls callback immediately, if the collection of views is empty immediately.
     *
     * @param callback The callback to invoke once the collection becomes empty.
     */
    public void callOnReady(@NonNull final OnReadyCallback callback) {
        // The callback is cleared just before firing, whether here or from a removal listener, so it
        // runs at most once.
        readyCallback = callback;
        if (pendingViews.isEmpty()) {
            readyCallback = null;
            callback.onReady();
        }
    }
}
