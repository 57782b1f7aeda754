// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.annotations;

import android.graphics.RectF;

import java.util.List;

/** Strikes out the page text under its rects. */
public class StrikeOutAnnotation extends TextMarkupAnnotation {
    public StrikeOutAnnotation(int pageIndex, List<RectF> rects) {
        super(AnnotationType.STRIKEOUT, pageIndex, rects);
    }
}
