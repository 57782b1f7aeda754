/*
 * Draws a bar chart on a plain View: the two setters store the lists and the full-height value and
 * call invalidate, and onDraw gives one slot to each entry of whichever list is longer. In each
 * slot it draws a bar centred in the slot and scaled against _maxValue, above a row of labels at
 * the bottom. Measuring asks for 200 dp of height unless the parent fixes it.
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
 * Bar chart: one bar per value, scaled so that the given maximum fills the chart height, with the
 * bottom text of each slot (an empty text draws nothing) under its bar.
 */
public class BarView extends View {
    private ArrayList<String> _bottomTextList = new ArrayList<String>();
    private ArrayList<Integer> _dataList = new ArrayList<Integer>();
    /**
     * At 0 or below no bar is drawn, because onDraw only scales by this value when it is above 0.
     */
    private int _maxValue = 0;

    private final Paint _barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float _density;

    public BarView(Context context) {
        this(context, null);
    }

    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Screen density; every size in this view is a dp count multiplied by it.
        _density = context.getResources().getDisplayMetrics().density;
        _barPaint.setColor(Color.rgb(0xD9, 0x38, 0x2D));
        _textPaint.setColor(Color.DKGRAY);
        _textPaint.setTextSize(12 * _density);
        _textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBottomTextList(ArrayList<String> bottomTextList) {
        _bottomTextList = bottomTextList != null ? bottomTextList : new ArrayList<String>();
        invalidate();
    }

    /**
     * maxValue is the value drawn at full height.
     */
    public void setDataList(ArrayList<Integer> dataList, int maxValue) {
        _dataList = dataList != null ? dataList : new ArrayList<Integer>();
        _maxValue = maxValue;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // 200 dp when the parent leaves the height open; resolveSize shrinks it to an AT_MOST
        // limit and takes an EXACTLY height as given.
        int height = resolveSize((int) (200 * _density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int slots = Math.max(_dataList.size(), _bottomTextList.size());
        if (slots == 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop() + 4 * _density;
        // The width inside the padding is split evenly, e.g. 300 px over 5 slots gives 60 px slots
        // and 36 px bars.
        float slotWidth = (getWidth() - getPaddingRight() - left) / slots;
        // The baseline sits so that the text's descent ends at the bottom padding; ascent is
        // negative, so the bars end a text height plus 4 dp above it.
        float textBase = getHeight() - getPaddingBottom() - _textPaint.descent();
        float bottom = textBase + _textPaint.ascent() - 4 * _density;
        float barWidth = slotWidth * 0.6f;

        for (int index = 0; index < slots; index++) {
            float center = left + slotWidth * (index + 0.5f);
            if (index < _dataList.size() && _maxValue > 0) {
                Integer value = _dataList.get(index);
                // Null, zero and negative values draw no bar but still keep their slot and label.
                if (value != null && value > 0) {
                    // Height is in proportion to value / _maxValue, e.g. bottom 180, top 4, value
                    // 5 and max 10 give barTop = 180 - 176 * 5 / 10 = 92.
                    float barTop = bottom - (bottom - top) * value / _maxValue;
                    canvas.drawRect(center - barWidth / 2, barTop, center + barWidth / 2, bottom, _barPaint);
                }
            }
            if (index < _bottomTextList.size() && _bottomTextList.get(index) != null) {
                canvas.drawText(_bottomTextList.get(index), center, textBase, _textPaint);
            }
        }
    }
}
