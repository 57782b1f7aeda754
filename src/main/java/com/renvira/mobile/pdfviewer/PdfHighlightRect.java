/*
 * Outlines one rectangle on one page with a 12 px LIGHTEN stroke. On each transformation update
 * the PDF-space rect is mapped to view space, padded and stored in screenRect, which draw then
 * traces.
 */
package com.renvira.mobile.pdfviewer;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.renvira.mobile.misc.Helpers;

public class PdfHighlightRect extends PdfHighlightDrawable {
    /**
     * Kept as given rather than copied, so changes by the caller show at the next transformation
     * update.
     */
    public final RectF highRect;
    private final RectF screenRect;
    private final float highlightPadding;
    /**
     * The -1 default is always replaced by the constructor argument.
     */
    private int page = -1;


    public PdfHighlightRect(RectF highlightedRect, float highlightPadding, int color, int page) {

        super(color);
        highRect = highlightedRect;
        this.highlightPadding = highlightPadding;
        this.screenRect = new RectF();
        this.page = page;

        paint.setColor(color);
        paint.setStrokeWidth(12.0f);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
    }

    @Override
    public void updatePdfToViewTransformation(Matrix pdfToViewTransformation) {
        super.updatePdfToViewTransformation(pdfToViewTransformation);

        // Transform the rect from PDF space to view space.
        pdfToViewTransformation.mapRect(screenRect, highRect);
        // A negative inset grows the rect; for example, padding 4 turns x 100..200 into 96..204.
        screenRect.inset(-highlightPadding, -highlightPadding);

        // Set the bounds accordingly.
        int left = (int) Math.floor(screenRect.left);
        int top = (int) screenRect.top;
        int right = (int) Math.ceil(screenRect.right);
        int bottom = (int) Math.ceil(screenRect.bottom);
        // The drawable's own bounds object is reused and written back with setBounds.
        Rect bounds = getBounds();
        bounds.set(left,top,right,bottom);

        setBounds(bounds);

        // Logs the bounds size and matrix on every transformation update.
        Helpers.log("tran", bounds.width()+" , "+bounds.height()+" , "+pdfToViewTransformation);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (alpha == 0) {
            return;
        }

        // Make sure we get another draw call for our current position in the screen, in case the PDF page has moved.
        invalidateSelf();
        // Each quadTo has its control at the segment start, so the edges are straight; the path
        // ends at its start point without close().
        Path path = new Path();
        path.moveTo(screenRect.left, screenRect.top);
        path.quadTo(screenRect.left, screenRect.top, screenRect.right, screenRect.top);
        path.quadTo(screenRect.right, screenRect.top, screenRect.right, screenRect.bottom);
        path.quadTo(screenRect.right, screenRect.bottom, screenRect.left, screenRect.bottom);
        path.quadTo(screenRect.left, screenRect.bottom, screenRect.left, screenRect.top);
        canvas.drawPath(path, paint);

    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public boolean add(int pageIndex) {
        return this.page == pageIndex;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
