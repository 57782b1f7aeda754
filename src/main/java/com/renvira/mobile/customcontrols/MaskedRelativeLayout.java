/*
 * A RelativeLayout that fills its whole area with a colour, leaving an optional rectangular hole,
 * and takes every touch event that reaches it. setMask sets or disables the hole and redraws.
 * onDraw rebuilds the outline on each pass from the current size and rectangle.
 */
package com.renvira.mobile.customcontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.misc.Helpers;

public class MaskedRelativeLayout extends RelativeLayout {

    // drawable to serve as the mask
    private Drawable mask = null;
    /**
     * The hole in view coordinates. Disabling the mask keeps it, but it is not drawn while
     * maskEnabled is false.
     */
    private Rect maskRect = null;
    private boolean maskEnabled = false;
    /**
     * Colour resource id for the fill; -1 selects transculent_black.
     */
    public int colorId = -1;

    public MaskedRelativeLayout(Context context) {
        super(context);
    }

    public MaskedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // cut this rect out of the overlay; null disables the mask
    public void setMask(Rect rect) {
        if (rect == null) {
            maskEnabled = false;
        }
        else {
            maskEnabled = true;
            maskRect = rect;
            if (mask != null) {
                // Only the mask drawable's bounds are updated; onDraw does not draw it.
                mask.setBounds(rect.left, rect.top, rect.right, rect.bottom);
            }
        }

        invalidate();
    }

    @Override
    protected void onDraw (Canvas canvas) {
        super.onDraw(canvas);

        Path path = new Path();
        Paint paint = new Paint();
        if(colorId == -1)
            paint.setColor(MainActivity.context().getResources().getColor(R.color.transculent_black));
        else
            paint.setColor(MainActivity.context().getResources().getColor(colorId));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        path.moveTo(0, 0);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth(), getHeight());
        path.lineTo(0, getHeight());
        path.close();

        // EVEN_ODD leaves unfilled the points covered by both rectangles. In a 100x100 view with
        // rect (20,20,60,60), a 40x40 area stays clear.
        if (maskRect != null && maskEnabled) {
            path.moveTo(maskRect.left, maskRect.top);
            path.lineTo(maskRect.right, maskRect.top);
            path.lineTo(maskRect.right, maskRect.bottom);
            path.lineTo(maskRect.left, maskRect.bottom);
            path.close();
            path.setFillType(Path.FillType.EVEN_ODD);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Helpers.log("event", event.toString());
        // Returns true whatever super returns, so events that reach this layout are not passed on
        // to views behind it.
        super.onTouchEvent(event);
        return true;
    }
}
