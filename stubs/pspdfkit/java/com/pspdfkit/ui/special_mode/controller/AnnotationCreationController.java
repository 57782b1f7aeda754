// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.ui.special_mode.controller;

/** Handed over while the annotation creation mode is active: the style of the annotations the user draws. */
public interface AnnotationCreationController {
    void setColor(int color);

    void setFillColor(int color);

    void setThickness(float thickness);

    void setAlpha(float alpha);
}
