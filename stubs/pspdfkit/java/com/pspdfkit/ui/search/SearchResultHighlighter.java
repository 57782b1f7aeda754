// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.ui.search;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;

import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.search.SearchResult;
import com.pspdfkit.ui.drawable.PdfDrawable;
import com.pspdfkit.ui.drawable.PdfDrawableProvider;

import java.util.ArrayList;
import java.util.List;

/** Marks the text blocks of search results on their pages. */
public class SearchResultHighlighter extends PdfDrawableProvider {
    private final List<SearchResult> _results = new ArrayList<>();

    public SearchResultHighlighter(Context context) {
    }

    public void addSearchResults(List<SearchResult> results) {
        synchronized (_results) {
            _results.addAll(results);
        }
        notifyDrawablesChanged();
    }

    public void clearSearchResults() {
        synchronized (_results) {
            _results.clear();
        }
        notifyDrawablesChanged();
    }

    @Override
    public List<? extends PdfDrawable> getDrawablesForPage(Context context, PdfDocument document, int pageIndex) {
        List<PdfDrawable> drawables = new ArrayList<>();
        synchronized (_results) {
            for (SearchResult result : _results) {
                if (result.pageIndex == pageIndex) drawables.add(new ResultDrawable(result.textBlock.pageRects));
            }
        }
        return drawables;
    }

    /** Fills the rects of one result in translucent yellow. */
    private static final class ResultDrawable extends PdfDrawable {
        private final List<RectF> _pageRects;
        private final Paint _paint = new Paint();

        ResultDrawable(List<RectF> pageRects) {
            _pageRects = pageRects;
            _paint.setColor(Color.argb(110, 255, 220, 0));
        }

        @Override
        public void draw(Canvas canvas) {
            RectF rect = new RectF();
            for (RectF pageRect : _pageRects) {
                getPdfToPageTransformation().mapRect(rect, pageRect);
                canvas.drawRect(rect, _paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            _paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            _paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
