// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.annotations;

/** Annotation types used by the app and by the SDK files kept in the build (line and shape types). */
public enum AnnotationType {
    HIGHLIGHT,
    UNDERLINE,
    STRIKEOUT,
    INK,
    NOTE,
    STAMP,
    LINK,
    WIDGET,
    LINE,
    POLYGON,
    POLYLINE,
    CIRCLE,
    SQUARE
}
