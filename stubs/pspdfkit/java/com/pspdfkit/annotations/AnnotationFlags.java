// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.annotations;

/** Annotation flags the app sets or reads. */
public enum AnnotationFlags {
    HIDDEN,
    NOVIEW,
    READONLY
}
