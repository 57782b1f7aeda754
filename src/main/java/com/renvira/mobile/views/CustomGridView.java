package com.renvira.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that tracks whether a measure pass is in progress.
 */

public class CustomGridView extends GridView {
    // True between onMeasure and the following onLayout
    protected boolean mMeasuring = false;

    public CustomGridView(Context context) {
        super(context);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Set before super.onMeasure so anything that runs during the measure pass reads true.
        mMeasuring = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Cleared before super.onLayout, so code running during layout reads false.
        mMeasuring = false;
        super.onLayout(changed, left, top, right, bottom);
    }
}
