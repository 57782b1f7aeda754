// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.datastructures;

import android.graphics.RectF;

import java.util.List;

/** A run of page text and the rects it covers, in PDF coordinates (top greater than bottom). */
public class TextBlock {
    public final int pageIndex;
    public final Range range;
    public final List<RectF> pageRects;

    public TextBlock(int pageIndex, Range range, List<RectF> pageRects) {
        this.pageIndex = pageIndex;
        this.range = range;
        this.pageRects = pageRects;
    }
}
