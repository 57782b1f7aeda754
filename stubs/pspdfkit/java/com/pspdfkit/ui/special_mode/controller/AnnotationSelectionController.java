// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.ui.special_mode.controller;

/** Handed over before an annotation is selected: what the user may do with it. */
public interface AnnotationSelectionController {
    void setDraggingEnabled(boolean enabled);

    void setResizeEnabled(boolean enabled);

    void setRotationEnabled(boolean enabled);
}
