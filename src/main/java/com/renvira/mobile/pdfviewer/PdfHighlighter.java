/*
 * Keeps the current highlight drawables for a PdfReaderView and serves them to the PDF fragment
 * through a drawable provider. The provider is registered in the constructor and removed by stop.
 * Each setter replaces the list with one drawable and calls notifyDrawablesChanged, so the
 * fragment asks for drawables again; getDrawablesForPage returns those whose add accepts the page.
 * setAnnotation outlines ink (type 4) along its own lines and types 0–3 with a padded closed
 * rectangle. setRect outlines a given rect, and setTextBlock fills a text block.
 */
package com.renvira.mobile.pdfviewer;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.InkAnnotation;
import com.pspdfkit.datastructures.TextBlock;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.drawable.PdfDrawable;
import com.pspdfkit.ui.drawable.PdfDrawableProvider;
import com.renvira.mobile.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class PdfHighlighter {

    private final PdfDrawableProvider drawableProvider = new PdfDrawableProvider() {

        @Override
        public List<? extends PdfDrawable> getDrawablesForPage(
                @NonNull Context context, @NonNull PdfDocument document, int pageIndex) {
            List<PdfDrawable> drawables = new ArrayList<>();
            // Before any setter has run, every page gets an empty list.
            if (_pdfHighlightParts == null)
            {
                return drawables;
            }
            List<? extends PdfHighlightDrawable> drawablesListForUser = _pdfHighlightParts;
            if (drawablesListForUser == null) {
                return null;
            }
            for (PdfHighlightDrawable drawable : drawablesListForUser) {
                // add filters by page, so a drawable appears only on the page it belongs to.
                if (drawable.add(pageIndex)) {
                    drawables.add(drawable);
                }
            }
            return drawables;
        }
    };

    private PdfReaderView _pdfView;
    private ArrayList<PdfHighlightDrawable> _pdfHighlightParts;

    public PdfHighlighter(PdfReaderView pdfView, PdfFragment fragment) {
        super();
        _pdfView = pdfView;
        fragment.addDrawableProvider(drawableProvider);
    }

    /**
     * Removes the provider from the view's current fragment, not the one passed to the
     * constructor.
     */
    public void stop() {
        _pdfView.getPDFFragment().removeDrawableProvider(drawableProvider);
    }

    public void clear() {
        // Notifies only when something was actually removed.
        if (_pdfHighlightParts != null && _pdfHighlightParts.size() > 0) {
            _pdfHighlightParts.clear();
            drawableProvider.notifyDrawablesChanged();
        }
    }

    public void setAnnotation(Annotation annot) {
        // The old highlight is cleared even when the new annotation's type is not handled, leaving
        // nothing shown.
        if (_pdfHighlightParts != null && _pdfHighlightParts.size() > 0) {
            _pdfHighlightParts.clear();
            drawableProvider.notifyDrawablesChanged();
        }
        int type = PDFTools.getAnnotTypeInt(annot);
        // The cast relies on getAnnotTypeInt returning 4 only for ink annotations.
        if (type == 4) {
            _pdfHighlightParts = new ArrayList<>();

            InkAnnotation highlight = (InkAnnotation) annot;
            List<List<PointF>> lines = highlight.getLines();
            // With no lines, the list is left empty and no further notification is sent.
            if (lines.size() == 0)
                return;
            if (lines.get(0) == null)
                return;
            // Stroke width comes from PDFTools.pointsSelValue; the open path draws at alpha 75.
            float size = PDFTools.pointsSelValue(highlight);
            int highlightColor = annot.getColor();
            PdfHighlightPolyLine drawable = new PdfHighlightPolyLine(lines,size,highlightColor, annot.getPageIndex(),false);
            _pdfHighlightParts.add(drawable);
            drawableProvider.notifyDrawablesChanged();
            return;
        }
        else if (type == 3 || type == 2 || type == 1 || type == 0)
        {
            float padding = 5.0f;
            // Padding is 8 on tablets and 5 otherwise.
            if (MainActivity.isTablet)
                padding = 8.0f;
            _pdfHighlightParts = new ArrayList<>();

            RectF selectedRect = annot.getBoundingBox();
            List<List<PointF>> rectPoints = new ArrayList<>();

            List<PointF> rects = new ArrayList<>();
            float left = selectedRect.left-padding;
            float right = selectedRect.right+padding;
            // Top gains padding and bottom loses it because PDF y grows upward. Box left 10, right
            // 50, top 100, bottom 80 with padding 5 becomes x 5..55 and y 105..75.
            float top = selectedRect.top+padding;
            float bottom = selectedRect.bottom-padding;
            PointF startPoint = new PointF(left, top);
            rects.add(startPoint);
            rects.add(new PointF(right, top));
            rects.add(new PointF(right, bottom));
            rects.add(new PointF(left, bottom));
            // Repeating the start point returns the outline to its corner; closePath true also
            // closes the path.
            rects.add(startPoint);
            rectPoints.add(rects);
            int highlightColor = annot.getColor();

            // Width 3 with closePath true, so the outline draws at alpha 255.
            PdfHighlightPolyLine drawable = new PdfHighlightPolyLine(rectPoints,3.0f,highlightColor, annot.getPageIndex(),true);
            _pdfHighlightParts.add(drawable);
            drawableProvider.notifyDrawablesChanged();
        }
    }

    public void setRect(RectF selRect,int color,int page) {
        float padding = 5.0f;
        if (MainActivity.isTablet)
            padding = 8.0f;
        // The list is replaced without clearing the old one first; a single notification follows.
        _pdfHighlightParts = new ArrayList<>();
        List<List<PointF>> rectPoints = new ArrayList<>();

        List<PointF> rects = new ArrayList<>();
        float left = selRect.left-padding;
        float right = selRect.right+padding;
        float top = selRect.top+padding;
        float bottom = selRect.bottom-padding;
        PointF startPoint = new PointF(left, top);
        rects.add(startPoint);
        rects.add(new PointF(right, top));
        rects.add(new PointF(right, bottom));
        rects.add(new PointF(left, bottom));
        rects.add(startPoint);
        rectPoints.add(rects);
        PdfHighlightPolyLine drawable = new PdfHighlightPolyLine(rectPoints, 3.0f, color, page, true);
        _pdfHighlightParts.add(drawable);
        drawableProvider.notifyDrawablesChanged();
    }

    public void setTextBlock(TextBlock tb,int color) {

        _pdfHighlightParts = new ArrayList<>();

        // Zero padding, so the fill matches the text rects exactly.
        PdfHighlightDrawable drawable = new PdfHighlightTextBlock(tb, 0, color);
        _pdfHighlightParts.add(drawable);
        drawableProvider.notifyDrawablesChanged();

    }

}
