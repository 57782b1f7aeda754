// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.annotations;

import java.util.EnumSet;
import java.util.List;

/** The annotations of one document, kept in memory while it is open. Listeners are called on the main thread. */
public interface AnnotationProvider {
    interface OnAnnotationUpdatedListener {
        void onAnnotationCreated(Annotation annotation);

        void onAnnotationUpdated(Annotation annotation);

        void onAnnotationRemoved(Annotation annotation);

        void onAnnotationZOrderChanged(int pageIndex, List<Annotation> oldOrder, List<Annotation> newOrder);
    }

    /** Annotations of a page, in their drawing order. */
    List<Annotation> getAnnotations(int pageIndex);

    List<Annotation> getAllAnnotationsOfType(EnumSet<AnnotationType> types);

    void removeAnnotationFromPage(Annotation annotation);

    void addOnAnnotationUpdatedListener(OnAnnotationUpdatedListener listener);

    void removeOnAnnotationUpdatedListener(OnAnnotationUpdatedListener listener);
}
