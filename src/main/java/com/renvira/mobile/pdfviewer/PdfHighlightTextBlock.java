/*
 * Fills the rectangles of a PDF library text block on that block's page. One screen rect is kept
 * for each page rect and reused. Every transformation update maps and pads the rects and sets the
 * bounds to their union. draw fills each rect with the base paint in FILL mode and MULTIPLY blend.
 */
package com.renvira.mobile.pdfviewer;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.pspdfkit.datastructures.TextBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PdfHighlightTextBlock extends PdfHighlightDrawable {
    public final TextBlock textBlock;
    private final List<RectF> screenRects;
    private final int highlightPadding;
    private final String uid;

    public PdfHighlightTextBlock(TextBlock textBlock, int highlightPadding, int color) {
        super(color);
        this.textBlock = textBlock;
        this.highlightPadding = highlightPadding;
        this.uid = Integer.toHexString(textBlock.hashCode());

        // Rects are allocated once here and overwritten in place on each update; the list is
        // unmodifiable, but its RectF objects are not.
        List<RectF> rects = new ArrayList<>(textBlock.pageRects.size());
        for (int i = 0; i < textBlock.pageRects.size(); i++) {
            rects.add(new RectF());
        }
        this.screenRects = Collections.unmodifiableList(rects);
    }

    @Override
    public void updatePdfToViewTransformation(Matrix pdfToViewTransformation) {
        super.updatePdfToViewTransformation(pdfToViewTransformation);

        // Transform the rects from PDF space to view space.
        for (int i = 0; i < textBlock.pageRects.size(); i++) {
            RectF rect = screenRects.get(i);
            pdfToViewTransformation.mapRect(rect, textBlock.pageRects.get(i));
            rect.inset(-highlightPadding, -highlightPadding);

            // Grow the bounds so we include all rects.
            int left = (int)rect.left;
            int top = (int)rect.top;
            int right = (int)Math.ceil(rect.right);
            int bottom = (int)Math.ceil(rect.bottom);
            Rect bounds = getBounds();
            // The first rect sets the bounds and later ones are unioned in; rects at x 10..50 and
            // 60..90 give bounds 10..90. With no page rects, the bounds are left untouched.
            if (i == 0) {
                bounds.set(left, top, right, bottom);
            } else {
                bounds.union(left, top, right, bottom);
            }
            setBounds(bounds);
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (alpha == 0) {
            return;
        }

        // Draw the rectangles of all rects belonging to one text block part.
        for (RectF rect : screenRects) {
            canvas.drawRect(rect, paint);
        }
    }

    @Override
    public boolean add(int pageIndex) {
        return textBlock.pageIndex == pageIndex;
    }
}
