// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.ui.special_mode.manager;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;
import com.pspdfkit.ui.special_mode.controller.AnnotationSelectionController;

/** Annotation selection and creation mode of a PdfFragment; listeners are called on the main thread. */
public interface AnnotationManager {
    interface OnAnnotationCreationModeChangeListener {
        void onEnterAnnotationCreationMode(AnnotationCreationController controller);

        void onChangeAnnotationCreationMode(AnnotationCreationController controller);

        void onExitAnnotationCreationMode(AnnotationCreationController controller);
    }

    interface OnAnnotationSelectedListener {
        /** Returning false refuses the selection. */
        boolean onPrepareAnnotationSelection(AnnotationSelectionController controller, Annotation annotation, boolean annotationCreated);

        void onAnnotationSelected(Annotation annotation, boolean annotationCreated);
    }

    interface OnAnnotationDeselectedListener {
        void onAnnotationDeselected(Annotation annotation, boolean reselected);
    }

    void addOnAnnotationSelectedListener(OnAnnotationSelectedListener listener);

    void removeOnAnnotationSelectedListener(OnAnnotationSelectedListener listener);

    void addOnAnnotationCreationModeChangeListener(OnAnnotationCreationModeChangeListener listener);

    void removeOnAnnotationCreationModeChangeListener(OnAnnotationCreationModeChangeListener listener);
}
