// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.ui.special_mode.controller;

/** Tools of the annotation creation mode; NONE leaves it. The measurement tools are named by the SDK files kept in the build. */
public enum AnnotationTool {
    NONE,
    HIGHLIGHT,
    UNDERLINE,
    STRIKEOUT,
    INK,
    MEASUREMENT_DISTANCE,
    MEASUREMENT_PERIMETER,
    MEASUREMENT_AREA_RECT,
    MEASUREMENT_AREA_ELLIPSE,
    MEASUREMENT_AREA_POLYGON
}
