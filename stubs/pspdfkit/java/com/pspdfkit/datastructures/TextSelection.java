// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.datastructures;

import android.graphics.RectF;

import java.util.List;

/** Text selected on one page: its text, its character range and its rects in PDF coordinates. */
public class TextSelection {
    public final int pageIndex;
    public final Range textRange;
    public final String text;
    public final List<RectF> textBlocks;

    public TextSelection(int pageIndex, Range textRange, String text, List<RectF> textBlocks) {
        this.pageIndex = pageIndex;
        this.textRange = textRange;
        this.text = text;
        this.textBlocks = textBlocks;
    }
}
