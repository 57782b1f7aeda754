// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.annotations;

import android.graphics.RectF;

import java.util.List;

/** Underlines the page text under its rects. */
public class UnderlineAnnotation extends TextMarkupAnnotation {
    public UnderlineAnnotation(int pageIndex, List<RectF> rects) {
        super(AnnotationType.UNDERLINE, pageIndex, rects);
    }
}
