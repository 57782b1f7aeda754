// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationFlags;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.InkAnnotation;
import com.pspdfkit.annotations.StampAnnotation;
import com.pspdfkit.annotations.TextMarkupAnnotation;
import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.document.PdfBoxDocument;
import com.pspdfkit.ui.drawable.PdfDrawable;
import com.pspdfkit.ui.drawable.PdfDrawableProvider;
import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.utils.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * The view of a PdfFragment. Pages follow each other in the scroll direction, each a white
 * placeholder of its size scaled to the fit mode and the zoom; page content is not rendered.
 * Annotations, the text selection and the drawables of the fragment's providers are drawn over the
 * pages. Touch: a tap goes to the fragment; a drag scrolls (per page mode: a fling turns the page),
 * moves the selected annotation, or in the annotation creation mode draws a stroke; a long press
 * selects the word under it and a following drag extends the selection.
 */
final class PdfPagesView extends View {
    private final PdfFragment _fragment;
    private final GestureDetector _gestures;
    private final float _gap;
    private final int _touchSlop;
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float _zoom = 1f;
    private float _scrollX, _scrollY;
    /** Page rects in content coordinates at the current zoom, their PDF sizes and scales. */
    private RectF[] _pages = new RectF[0];
    private Size[] _sizes = new Size[0];
    private float[] _scales = new float[0];
    private float _contentWidth, _contentHeight;
    private RectF _pendingZoomRect;
    private int _pendingZoomPage;
    private float _downX, _downY;
    private List<PointF> _stroke;
    private int _strokePage = -1;
    private boolean _selectingText;
    private int _selectionPage, _anchorStart, _anchorEnd;
    private Annotation _dragged;
    private final PointF _dragStart = new PointF();
    private final PointF _dragOffset = new PointF();

    PdfPagesView(Context context, PdfFragment fragment) {
        super(context);
        _fragment = fragment;
        _gap = 8 * context.getResources().getDisplayMetrics().density;
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        _gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(e);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                scrollBy(dx, dy);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                float v = vertical() ? vy : vx;
                if (perPage() && Math.abs(v) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
                    _fragment.setPageIndex(_fragment.getPageIndex() + (v < 0 ? 1 : -1));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                selectWord(e);
            }
        });
        // This stub sets no double-tap listener and detects no pinch, so taps never zoom and the
        // zoom changes only through zoomTo. The PSPDFKit document view zooms on a double tap and
        // on a pinch.
        _gestures.setOnDoubleTapListener(null);
    }

    private boolean vertical() {
        return _fragment.getConfiguration().getScrollDirection() == PageScrollDirection.VERTICAL;
    }

    private boolean perPage() {
        return _fragment.getConfiguration().getScrollMode() == PageScrollMode.PER_PAGE;
    }

    float zoom() {
        return _zoom;
    }

    void documentLoaded(int pageIndex) {
        layoutPages();
        scrollToPage(pageIndex);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutPages();
        if (_fragment.getPageIndex() >= 0) scrollToPage(_fragment.getPageIndex());
        if (_pendingZoomRect != null && _pages.length > 0) {
            zoomTo(_pendingZoomRect, _pendingZoomPage);
            _pendingZoomRect = null;
        }
    }

    /** The scale of a page at zoom 1: to the view width, or for FIT_TO_SCREEN to the whole view. */
    private float fitScale(Size size) {
        float scale = (getWidth() - 2 * _gap) / size.width;
        if (_fragment.getConfiguration().getFitMode() == PageFitMode.FIT_TO_SCREEN) {
            scale = Math.min(scale, (getHeight() - 2 * _gap) / size.height);
        }
        return Math.max(scale, 0.01f);
    }

    private void layoutPages() {
        PdfBoxDocument document = _fragment.document();
        if (document == null || getWidth() == 0 || getHeight() == 0) {
            _pages = new RectF[0];
            return;
        }
        int count = document.getPageCount();
        _pages = new RectF[count];
        _sizes = new Size[count];
        _scales = new float[count];
        boolean vertical = vertical();
        float along = _gap, across = 0;
        for (int i = 0; i < count; i++) {
            _sizes[i] = document.getPageSize(i);
            _scales[i] = fitScale(_sizes[i]) * _zoom;
            float w = _sizes[i].width * _scales[i], h = _sizes[i].height * _scales[i];
            _pages[i] = vertical ? new RectF(0, along, w, along + h) : new RectF(along, 0, along + w, h);
            along += (vertical ? h : w) + _gap;
            across = Math.max(across, vertical ? w : h);
        }
        float acrossExtent = Math.max(across + 2 * _gap, vertical ? getWidth() : getHeight());
        for (RectF page : _pages) {
            if (vertical) page.offset((acrossExtent - page.width()) / 2f, 0);
            else page.offset(0, (acrossExtent - page.height()) / 2f);
        }
        _contentWidth = vertical ? acrossExtent : along;
        _contentHeight = vertical ? along : acrossExtent;
    }

    private boolean validPage(int pageIndex) {
        return pageIndex >= 0 && pageIndex < _pages.length;
    }

    /** The page rect in view coordinates. */
    private RectF pageRect(int pageIndex) {
        RectF rect = new RectF(_pages[pageIndex]);
        rect.offset(-_scrollX, -_scrollY);
        return rect;
    }

    private int pageAt(float x, float y) {
        for (int i = 0; i < _pages.length; i++) {
            if (pageRect(i).contains(x, y)) return i;
        }
        return -1;
    }

    /** Keeps the scroll inside the content; per page, inside the current page. */
    private void clampScroll(int pageIndex) {
        float minX = 0, maxX = Math.max(0, _contentWidth - getWidth());
        float minY = 0, maxY = Math.max(0, _contentHeight - getHeight());
        if (perPage() && validPage(pageIndex)) {
            RectF page = _pages[pageIndex];
            float start = vertical() ? page.top : page.left, end = vertical() ? page.bottom : page.right;
            float size = vertical() ? getHeight() : getWidth();
            float low = start - _gap, high = end + _gap - size;
            if (high < low) low = high = start - (size - (end - start)) / 2f;
            if (vertical()) {
                minY = low;
                maxY = high;
            } else {
                minX = low;
                maxX = high;
            }
        }
        _scrollX = Math.max(minX, Math.min(maxX, _scrollX));
        _scrollY = Math.max(minY, Math.min(maxY, _scrollY));
    }

    void scrollToPage(int pageIndex) {
        if (!validPage(pageIndex)) return;
        if (vertical()) _scrollY = _pages[pageIndex].top - _gap;
        else _scrollX = _pages[pageIndex].left - _gap;
        clampScroll(pageIndex);
        invalidate();
    }

    private void scrollBy(float dx, float dy) {
        if (_pages.length == 0) return;
        _scrollX += dx;
        _scrollY += dy;
        clampScroll(_fragment.getPageIndex());
        if (!perPage()) {
            // The current page is the one at the middle of the view.
            float middle = vertical() ? _scrollY + getHeight() / 2f : _scrollX + getWidth() / 2f;
            int current = _pages.length - 1;
            for (int i = 0; i < _pages.length; i++) {
                if ((vertical() ? _pages[i].bottom : _pages[i].right) + _gap / 2f >= middle) {
                    current = i;
                    break;
                }
            }
            _fragment.changePage(current);
        }
        invalidate();
    }

    /** Zooms so that the PDF rect fills the view width, within 1 and the greatest zoom, with its top left corner at the top left. */
    void zoomTo(RectF pdfRect, int pageIndex) {
        if (!validPage(pageIndex)) {
            _pendingZoomRect = new RectF(pdfRect);
            _pendingZoomPage = pageIndex;
            return;
        }
        float width = Math.abs(pdfRect.width());
        if (width > 0) {
            float zoom = (getWidth() - 2 * _gap) / (width * fitScale(_sizes[pageIndex]));
            _zoom = Math.max(1f, Math.min(_fragment.getConfiguration().getMaxZoomScale(), zoom));
        }
        layoutPages();
        RectF page = _pages[pageIndex];
        float scale = _scales[pageIndex];
        _scrollX = page.left + Math.min(pdfRect.left, pdfRect.right) * scale - _gap;
        _scrollY = page.top + (_sizes[pageIndex].height - Math.max(pdfRect.top, pdfRect.bottom)) * scale - _gap;
        clampScroll(pageIndex);
        invalidate();
    }

    void getVisiblePdfRect(RectF rect, int pageIndex) {
        if (!validPage(pageIndex)) {
            rect.setEmpty();
            return;
        }
        RectF page = pageRect(pageIndex);
        RectF visible = new RectF(0, 0, getWidth(), getHeight());
        if (!visible.intersect(page)) {
            rect.setEmpty();
            return;
        }
        float scale = _scales[pageIndex], height = _sizes[pageIndex].height;
        rect.set((visible.left - page.left) / scale, height - (visible.top - page.top) / scale,
                (visible.right - page.left) / scale, height - (visible.bottom - page.top) / scale);
    }

    void toViewPoint(PointF point, int pageIndex) {
        if (!validPage(pageIndex)) return;
        RectF page = pageRect(pageIndex);
        float scale = _scales[pageIndex];
        point.set(page.left + point.x * scale, page.top + (_sizes[pageIndex].height - point.y) * scale);
    }

    void toPdfPoint(PointF point, int pageIndex) {
        if (!validPage(pageIndex)) return;
        RectF page = pageRect(pageIndex);
        float scale = _scales[pageIndex];
        point.set((point.x - page.left) / scale, _sizes[pageIndex].height - (point.y - page.top) / scale);
    }

    private PointF pdfPoint(MotionEvent e, int pageIndex) {
        PointF point = new PointF(e.getX(), e.getY());
        toPdfPoint(point, pageIndex);
        return point;
    }

    /** From PDF coordinates of the page to view coordinates. */
    private Matrix pdfToView(int pageIndex) {
        RectF page = pageRect(pageIndex);
        float scale = _scales[pageIndex];
        Matrix matrix = new Matrix();
        matrix.setScale(scale, -scale);
        matrix.postTranslate(page.left, page.top + _sizes[pageIndex].height * scale);
        return matrix;
    }

    // ----- touch

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (_fragment.document() == null || _pages.length == 0) return true;
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            _downX = e.getX();
            _downY = e.getY();
        }
        if (_fragment.annotationTool() != AnnotationTool.NONE) {
            stroke(e);
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) startDrag(e);
        if (_dragged != null) {
            drag(e);
            return true;
        }
        if (_selectingText && action == MotionEvent.ACTION_MOVE) {
            extendSelection(e);
            return true;
        }
        _gestures.onTouchEvent(e);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) _selectingText = false;
        return true;
    }

    private boolean moved(MotionEvent e) {
        return Math.hypot(e.getX() - _downX, e.getY() - _downY) > _touchSlop;
    }

    private void tap(MotionEvent e) {
        int page = pageAt(e.getX(), e.getY());
        _fragment.onTap(e, page, page >= 0 ? pdfPoint(e, page) : null);
    }

    private void stroke(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _strokePage = pageAt(e.getX(), e.getY());
                _stroke = _strokePage >= 0 ? new ArrayList<>() : null;
                if (_stroke != null) _stroke.add(pdfPoint(e, _strokePage));
                break;
            case MotionEvent.ACTION_MOVE:
                if (_stroke != null) _stroke.add(pdfPoint(e, _strokePage));
                break;
            case MotionEvent.ACTION_UP:
                if (_stroke != null) {
                    if (moved(e)) {
                        _stroke.add(pdfPoint(e, _strokePage));
                        _fragment.createAnnotation(_strokePage, _stroke);
                    } else {
                        tap(e);
                    }
                }
                _stroke = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                _stroke = null;
                break;
        }
        invalidate();
    }

    /** A touch starting on the selected annotation drags it, if the selection allows. */
    private void startDrag(MotionEvent e) {
        Annotation selected = _fragment.selectedAnnotation();
        if (selected == null || !_fragment.selectionController().draggingEnabled
                || selected.getFlags().contains(AnnotationFlags.READONLY)) return;
        int page = pageAt(e.getX(), e.getY());
        if (page != selected.getPageIndex()) return;
        PointF point = pdfPoint(e, page);
        if (_fragment.annotationAt(page, point) != selected) return;
        _dragged = selected;
        _dragStart.set(point);
        _dragOffset.set(0, 0);
    }

    private void drag(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            PointF point = pdfPoint(e, _dragged.getPageIndex());
            _dragOffset.set(point.x - _dragStart.x, point.y - _dragStart.y);
        }
        if (action == MotionEvent.ACTION_UP) {
            Annotation dragged = _dragged;
            _dragged = null;
            if (moved(e)) _fragment.moveAnnotation(dragged, _dragOffset.x, _dragOffset.y);
            else tap(e);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            _dragged = null;
        }
        invalidate();
    }

    private void selectWord(MotionEvent e) {
        PdfBoxDocument document = _fragment.document();
        if (document == null || _dragged != null || _fragment.annotationTool() != AnnotationTool.NONE) return;
        int page = pageAt(e.getX(), e.getY());
        if (page < 0) return;
        PointF point = pdfPoint(e, page);
        int index = document.getCharIndexAt(page, point.x, point.y);
        if (index < 0) return;
        String text = document.getPageText(page);
        int start = index, end = index + 1;
        while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) start--;
        while (end < text.length() && !Character.isWhitespace(text.charAt(end))) end++;
        _fragment.clearSelectedAnnotations();
        _selectionPage = page;
        _anchorStart = start;
        _anchorEnd = end;
        _selectingText = true;
        _fragment.changeTextSelection(_fragment.textSelection(page, start, end));
    }

    private void extendSelection(MotionEvent e) {
        PointF point = pdfPoint(e, _selectionPage);
        int index = _fragment.document().getCharIndexAt(_selectionPage, point.x, point.y);
        if (index < 0) return;
        int start = Math.min(_anchorStart, index), end = Math.max(_anchorEnd, index + 1);
        if (_fragment.getTextSelection() != null && _fragment.getTextSelection().textRange.getStartPosition() == start
                && _fragment.getTextSelection().textRange.getEndPosition() == end) return;
        _fragment.changeTextSelection(_fragment.textSelection(_selectionPage, start, end));
    }

    // ----- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        boolean invert = _fragment.getConfiguration().isInvertColors();
        canvas.drawColor(invert ? Color.rgb(48, 48, 48) : Color.rgb(224, 224, 224));
        PdfBoxDocument document = _fragment.document();
        if (document == null) return;
        RectF view = new RectF(0, 0, getWidth(), getHeight());
        for (int i = 0; i < _pages.length; i++) {
            RectF page = pageRect(i);
            if (!RectF.intersects(page, view)) continue;
            _paint.setStyle(Paint.Style.FILL);
            _paint.setColor(invert ? Color.BLACK : Color.WHITE);
            canvas.drawRect(page, _paint);
            _paint.setStyle(Paint.Style.STROKE);
            _paint.setStrokeWidth(1f);
            _paint.setColor(Color.GRAY);
            canvas.drawRect(page, _paint);
            Matrix matrix = pdfToView(i);
            for (Annotation a : document.getAnnotationProvider().getAnnotations(i)) drawAnnotation(canvas, a, matrix, i);
            _paint.setStyle(Paint.Style.FILL);
            _paint.setColor(Color.argb(80, 33, 150, 243));
            for (RectF r : _fragment.textSelectionRects(i)) canvas.drawRect(map(matrix, r), _paint);
            if (_stroke != null && _strokePage == i) {
                _paint.setStyle(Paint.Style.STROKE);
                _paint.setStrokeWidth(2f);
                _paint.setColor(Color.rgb(33, 150, 243));
                canvas.drawPath(path(matrix, _stroke), _paint);
            }
            for (PdfDrawableProvider provider : _fragment.drawableProviders()) {
                List<? extends PdfDrawable> drawables = provider.getDrawablesForPage(getContext(), document, i);
                if (drawables == null) continue;
                for (PdfDrawable drawable : drawables) {
                    drawable.updatePdfToViewTransformation(matrix);
                    drawable.draw(canvas);
                }
            }
        }
    }

    private static RectF map(Matrix matrix, RectF pdfRect) {
        RectF rect = new RectF();
        matrix.mapRect(rect, pdfRect);
        return rect;
    }

    private static Path path(Matrix matrix, List<PointF> points) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) path.moveTo(points.get(i).x, points.get(i).y);
            else path.lineTo(points.get(i).x, points.get(i).y);
        }
        path.transform(matrix);
        return path;
    }

    /** Highlights fill their rects, underline and strikeout draw a line, ink its lines, notes and stamps their box. */
    private void drawAnnotation(Canvas canvas, Annotation a, Matrix pageMatrix, int pageIndex) {
        if (a.getFlags().contains(AnnotationFlags.HIDDEN) || a.getFlags().contains(AnnotationFlags.NOVIEW)) return;
        Matrix matrix = new Matrix(pageMatrix);
        if (a == _dragged) matrix.preTranslate(_dragOffset.x, _dragOffset.y);
        _paint.setColor(a.getColor());
        _paint.setAlpha(Math.round(a.getAlpha() * Color.alpha(a.getColor())));
        if (a instanceof TextMarkupAnnotation) {
            for (RectF pdfRect : ((TextMarkupAnnotation) a).getRects()) {
                RectF r = map(matrix, pdfRect);
                if (a.getType() == AnnotationType.HIGHLIGHT) {
                    _paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(r, _paint);
                } else {
                    _paint.setStyle(Paint.Style.STROKE);
                    _paint.setStrokeWidth(Math.max(1f, r.height() / 10f));
                    float y = a.getType() == AnnotationType.UNDERLINE ? r.bottom : r.centerY();
                    canvas.drawLine(r.left, y, r.right, y, _paint);
                }
            }
        } else if (a instanceof InkAnnotation) {
            _paint.setStyle(Paint.Style.STROKE);
            _paint.setStrokeWidth(((InkAnnotation) a).getLineWidth() * _scales[pageIndex]);
            for (List<PointF> line : ((InkAnnotation) a).getLines()) canvas.drawPath(path(matrix, line), _paint);
        } else if (a instanceof StampAnnotation && ((StampAnnotation) a).getBitmap() != null) {
            canvas.drawBitmap(((StampAnnotation) a).getBitmap(), null, map(matrix, a.getBoundingBox()), _paint);
        } else {
            _paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(map(matrix, a.getBoundingBox()), _paint);
        }
        if (a == _fragment.selectedAnnotation()) {
            _paint.setStyle(Paint.Style.STROKE);
            _paint.setStrokeWidth(2f);
            _paint.setColor(Color.rgb(33, 150, 243));
            canvas.drawRect(map(matrix, a.getBoundingBox()), _paint);
        }
    }
}
