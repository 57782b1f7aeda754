// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.annotations;

import android.graphics.RectF;

import com.pspdfkit.datastructures.TextBlock;

import java.util.ArrayList;
import java.util.List;

/** Common part of highlight, underline and strikeout: the marked rects of the page text. */
public abstract class TextMarkupAnnotation extends Annotation {
    private final List<RectF> _rects = new ArrayList<>();

    protected TextMarkupAnnotation(AnnotationType type, int pageIndex, List<RectF> rects) {
        super(type, pageIndex);
        copyRects(rects);
    }

    private void copyRects(List<RectF> rects) {
        _rects.clear();
        for (RectF r : rects) _rects.add(new RectF(r));
        _boundingBox.set(unionOf(_rects));
    }

    /** Copies of the marked rects, in PDF coordinates. */
    public List<RectF> getRects() {
        List<RectF> rects = new ArrayList<>();
        for (RectF r : _rects) rects.add(new RectF(r));
        return rects;
    }

    /** Replaces the rects; the bounding box becomes their union. */
    public void setRects(List<RectF> rects) {
        copyRects(rects);
        changed();
    }

    /** The page text under the rects, or null while the annotation belongs to no document. */
    public String getHighlightedText() {
        if (_provider == null) return null;
        StringBuilder text = new StringBuilder();
        for (TextBlock block : getHighlightedTextBlocks()) {
            if (text.length() > 0) text.append(' ');
            text.append(_provider.document().getPageText(getPageIndex(), block.range.getStartPosition(), block.range.getLength()));
        }
        return text.toString();
    }

    /** The runs of page text under the rects; empty while the annotation belongs to no document. */
    public List<TextBlock> getHighlightedTextBlocks() {
        if (_provider == null) return new ArrayList<>();
        return _provider.document().textBlocksUnder(getPageIndex(), _rects);
    }
}
