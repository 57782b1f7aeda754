/*
 * A text span that draws its characters inside an outlined box. getSize reports only the text
 * width, so the box, which reaches 2 px to the left and 4 px to the right of the text, can overlap
 * neighbouring characters. The font metrics are left unchanged, so the line keeps the paint's own
 * height.
 */
package com.renvira.mobile.customcontrols;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;

/**
 * Draws its text in LightGreen inside a 3 px outlined rectangle in the RENVIRA_COLOR_RCP colour.
 */
public class RoundedBackgroundSpan extends ReplacementSpan {
    public RoundedBackgroundSpan() {
    }

    @Override
    public int getSize(Paint p, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The float width is rounded; a width of 41.6 reports 42.
        return Math.round(measureText(p, text, start, end));
    }

    private float measureText(Paint paint, CharSequence text, int start, int end) {
        return paint.measureText(text, start, end);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {

        // For x = 10 and a text width of 40, the box runs from 8 to 54 horizontally and spans the
        // whole line from top to bottom.
        RectF rect = new RectF(x - 2, top, x + measureText(paint, text, start, end) + 4, bottom);
        paint.setColor(MainActivity.context().getResources().getColor(R.color.RENVIRA_COLOR_RCP));
        paint.setStrokeWidth(3);
        // The style is saved and restored, so the text below is drawn with the style it came in
        // with.
        Paint.Style style = paint.getStyle();
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
        paint.setStyle(style);

        paint.setColor(MainActivity.context().getResources().getColor(R.color.LightGreen));
        // Drawn at the baseline y with the same shared paint, now set to the text colour.
        canvas.drawText(text, start, end, x, y, paint);

    }

}
