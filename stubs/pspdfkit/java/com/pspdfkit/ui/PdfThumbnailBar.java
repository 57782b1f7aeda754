// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.configuration.activity.ThumbnailBarMode;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.ui.thumbnail.PdfThumbnailBarController;
import com.pspdfkit.utils.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of page placeholders, each of its page's proportions; as many pages as fit are shown,
 * evenly spread over the document. The current page is outlined; a tap tells the listener which
 * page was chosen. Its document listener follows the fragment's page.
 */
public class PdfThumbnailBar extends FrameLayout implements PdfThumbnailBarController {
    /** Told the page the user chose in the bar. */
    public interface OnPageChangedListener {
        void onPageChanged(PdfThumbnailBarController controller, int pageIndex);
    }

    private PdfDocument _document;
    private int _currentPage = -1;
    private int _thumbnailHeight;
    private ThumbnailBarMode _mode = ThumbnailBarMode.THUMBNAIL_BAR_MODE_FLOATING;
    private OnPageChangedListener _onPageChangedListener;
    private final List<Integer> _shownPages = new ArrayList<>();
    private final List<RectF> _shownRects = new ArrayList<>();
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DocumentListener _documentListener = new DocumentListener() {
        @Override
        public void onPageChanged(PdfDocument document, int pageIndex) {
            _currentPage = pageIndex;
            invalidate();
        }
    };

    public PdfThumbnailBar(Context context) {
        this(context, null);
    }

    public PdfThumbnailBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PdfThumbnailBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _thumbnailHeight = (int) (56 * context.getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    public void setDocument(PdfDocument document, PdfConfiguration configuration) {
        _document = document;
        requestLayout();
        invalidate();
    }

    public DocumentListener getDocumentListener() {
        return _documentListener;
    }

    public void setOnPageChangedListener(OnPageChangedListener listener) {
        _onPageChangedListener = listener;
    }

    /** NONE shows no thumbnails; PINNED draws them on an opaque background, FLOATING on a translucent one. */
    public void setThumbnailBarMode(ThumbnailBarMode mode) {
        _mode = mode;
        invalidate();
    }

    public int getThumbnailHeight() {
        return _thumbnailHeight;
    }

    public void setThumbnailHeight(int height) {
        _thumbnailHeight = height;
        requestLayout();
        invalidate();
    }

    private int gap() {
        return (int) (6 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(_thumbnailHeight + 2 * gap(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        _shownPages.clear();
        _shownRects.clear();
        if (_document == null || _mode == ThumbnailBarMode.THUMBNAIL_BAR_MODE_NONE) return;
        canvas.drawColor(_mode == ThumbnailBarMode.THUMBNAIL_BAR_MODE_PINNED ? Color.rgb(224, 224, 224) : Color.argb(128, 0, 0, 0));
        int pageCount = _document.getPageCount();
        if (pageCount == 0) return;
        int gap = gap();
        float height = Math.min(_thumbnailHeight, getHeight() - 2 * gap);
        Size first = _document.getPageSize(0);
        float width = height * first.width / first.height;
        int fitting = Math.max(1, (int) ((getWidth() - gap) / (width + gap)));
        int shown = Math.min(pageCount, fitting);
        float x = (getWidth() - shown * (width + gap) + gap) / 2f;
        for (int i = 0; i < shown; i++) {
            int page = shown == 1 ? 0 : Math.round(i * (pageCount - 1) / (float) (shown - 1));
            Size size = _document.getPageSize(page);
            float w = height * size.width / size.height;
            RectF rect = new RectF(x + (width - w) / 2f, (getHeight() - height) / 2f, x + (width + w) / 2f, (getHeight() + height) / 2f);
            _paint.setStyle(Paint.Style.FILL);
            _paint.setColor(Color.WHITE);
            canvas.drawRect(rect, _paint);
            _paint.setStyle(Paint.Style.STROKE);
            _paint.setStrokeWidth(page == _currentPage ? gap / 2f : 1f);
            _paint.setColor(page == _currentPage ? Color.rgb(33, 150, 243) : Color.GRAY);
            canvas.drawRect(rect, _paint);
            _shownPages.add(page);
            _shownRects.add(rect);
            x += width + gap;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (_shownPages.isEmpty()) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int nearest = 0;
            for (int i = 1; i < _shownRects.size(); i++) {
                if (Math.abs(_shownRects.get(i).centerX() - event.getX()) < Math.abs(_shownRects.get(nearest).centerX() - event.getX())) nearest = i;
            }
            _currentPage = _shownPages.get(nearest);
            invalidate();
            if (_onPageChangedListener != null) _onPageChangedListener.onPageChanged(this, _currentPage);
        }
        return true;
    }
}
