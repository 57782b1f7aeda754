/*
 * Base drawable for highlight overlays on PDF pages. It draws nothing itself and accepts every
 * page in add, so subclasses supply the shape, the view mapping and the page filter. Subclasses
 * share the paint, and the alpha field mirrors the paint's alpha so their draw methods can return
 * early when it is zero.
 */
package com.renvira.mobile.pdfviewer;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import androidx.annotation.NonNull;

import com.pspdfkit.ui.drawable.PdfDrawable;

public class PdfHighlightDrawable extends PdfDrawable {
    protected final Paint paint = new Paint();
    protected int alpha;

    public PdfHighlightDrawable(int color) {

        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // MULTIPLY is the default blend; subclasses may replace it in their constructors.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        alpha = 255;
        paint.setAlpha(alpha);

    }

    /**
     * Shows or hides the drawable by setting alpha to 255 or 0.
     */
    private void setHighlighted(boolean highlighted) {
        setAlpha(highlighted ? 255 : 0);
    }

    @Override
    public void updatePdfToViewTransformation(Matrix matrix) {
        super.updatePdfToViewTransformation(matrix);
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
    public void draw(@NonNull Canvas canvas) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Page filter used by PdfHighlighter's provider; true here means the drawable would be offered
     * for every page.
     */
    public boolean add(int pageIndex) {
        return true;
    }
}
