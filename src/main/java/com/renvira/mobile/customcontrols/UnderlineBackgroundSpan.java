/*
 * A text span that draws its characters over a coloured bar along the bottom of the line. Its
 * reported width is only the text width, while the bar reaches 2 px to the left and 4 px to the
 * right.
 */
package com.renvira.mobile.customcontrols;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;

/**
 * Draws its text in LightGreen over a 3 px bar in the RENVIRA_COLOR_RCP colour along the bottom
 * of the line.
 */
public class UnderlineBackgroundSpan extends ReplacementSpan {

    public UnderlineBackgroundSpan() {
    }

    @Override
    public int getSize(Paint p, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The float width is rounded, and the font metrics are left unchanged.
        return Math.round(measureText(p, text, start, end));
    }

    private float measureText(Paint paint, CharSequence text, int start, int end) {
        return paint.measureText(text, start, end);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // The bar is 3 px tall and ends at the line bottom. For x = 10, width 40 and bottom 30, it
        // covers 8 to 54 across and 27 to 30 down.
        RectF rect = new RectF(x - 2, bottom-3, x + measureText(paint, text, start, end) + 4, bottom);
        paint.setColor(MainActivity.context().getResources().getColor(R.color.RENVIRA_COLOR_RCP));
        // With both corner radii at 0, the corners are square.
        canvas.drawRoundRect(rect, 0, 0, paint);
        paint.setColor(MainActivity.context().getResources().getColor(R.color.LightGreen));
        // The text is drawn after the bar, so it is painted on top of it.
        canvas.drawText(text, start, end, x, y, paint);

    }
}
