// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.annotations;

import android.graphics.RectF;

import java.util.List;

/** Highlights the page text under its rects. */
public class HighlightAnnotation extends TextMarkupAnnotation {
    public HighlightAnnotation(int pageIndex, List<RectF> rects) {
        super(AnnotationType.HIGHLIGHT, pageIndex, rects);
    }
}
