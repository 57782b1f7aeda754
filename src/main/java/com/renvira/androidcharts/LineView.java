/*
 * Draws a line chart: setDataList stores the lists and recomputes _maxValue as the largest
 * non-null value over all of them, and onDraw splits the width into as many slots as the longest
 * list or the label count. Each list is drawn in turn in a color from LINE_COLORS, as segments
 * between consecutive points with a dot at every point. The labels are drawn last, centred under
 * their slots.
 */
package com.renvira.androidcharts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Line chart: each data list is one line through its values, one point per slot, scaled so that
 * the largest value of all lists fills the chart height, with the bottom text of each slot (an
 * empty text draws nothing) under its point.
 */
public class LineView extends View {
    /**
     * Line i uses color i mod 3, so a fourth list repeats the first color.
     */
    private static final int[] LINE_COLORS = {Color.rgb(0xD9, 0x38, 0x2D), Color.rgb(0x2D, 0x7D, 0xD9), Color.rgb(0x3C, 0xA0, 0x4A)};

    private ArrayList<String> _bottomTextList = new ArrayList<String>();
    private ArrayList<ArrayList<Integer>> _dataLists = new ArrayList<ArrayList<Integer>>();
    /**
     * Stays 0 when no value is above 0; then every point is drawn on the baseline.
     */
    private int _maxValue = 0;

    private final Paint _linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float _density;

    public LineView(Context context) {
        this(context, null);
    }

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _density = context.getResources().getDisplayMetrics().density;
        // Stroke width of the segments; drawCircle uses the paint's default fill style, so the
        // dots are filled.
        _linePaint.setStrokeWidth(2 * _density);
        _textPaint.setColor(Color.DKGRAY);
        _textPaint.setTextSize(12 * _density);
        _textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBottomTextList(ArrayList<String> bottomTextList) {
        _bottomTextList = bottomTextList != null ? bottomTextList : new ArrayList<String>();
        invalidate();
    }

    public void setDataList(ArrayList<ArrayList<Integer>> dataLists) {
        _dataLists = dataLists != null ? dataLists : new ArrayList<ArrayList<Integer>>();
        // Reset before the scan so that a new set with smaller values does not keep the old
        // maximum.
        _maxValue = 0;
        for (ArrayList<Integer> dataList : _dataLists) {
            for (Integer value : dataList) {
                if (value != null && value > _maxValue) {
                    _maxValue = value;
                }
            }
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize((int) (200 * _density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The slot count is the largest of the label count and every list's size, so all lines
        // share one x scale and line up with the labels.
        int slots = _bottomTextList.size();
        for (ArrayList<Integer> dataList : _dataLists) {
            slots = Math.max(slots, dataList.size());
        }
        if (slots == 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop() + 4 * _density;
        float slotWidth = (getWidth() - getPaddingRight() - left) / slots;
        float textBase = getHeight() - getPaddingBottom() - _textPaint.descent();
        float bottom = textBase + _textPaint.ascent() - 4 * _density;
        float radius = 3 * _density;

        for (int line = 0; line < _dataLists.size(); line++) {
            ArrayList<Integer> dataList = _dataLists.get(line);
            _linePaint.setColor(LINE_COLORS[line % LINE_COLORS.length]);
            // Previous point; read only from the second point on, to join it to the current one.
            float lastX = 0, lastY = 0;
            for (int index = 0; index < dataList.size(); index++) {
                // A null value is drawn as 0 on the baseline, so the line stays unbroken.
                int value = dataList.get(index) != null ? dataList.get(index) : 0;
                float x = left + slotWidth * (index + 0.5f);
                // Example: bottom 180, top 4, value 3 and max 12 give y = 180 - 176 * 3 / 12 =
                // 136.
                float y = _maxValue > 0 ? bottom - (bottom - top) * value / _maxValue : bottom;
                if (index > 0) {
                    canvas.drawLine(lastX, lastY, x, y, _linePaint);
                }
                canvas.drawCircle(x, y, radius, _linePaint);
                lastX = x;
                lastY = y;
            }
        }

        // Labels use the same slot centres as the points, so label i sits under point i of every
        // line.
        for (int index = 0; index < _bottomTextList.size(); index++) {
            if (_bottomTextList.get(index) != null) {
                canvas.drawText(_bottomTextList.get(index), left + slotWidth * (index + 0.5f), textBase, _textPaint);
            }
        }
    }
}
