/*
 * Frame container that paints, beneath its children, an optional solid background, a moving
 * pattern of slanted stripes and a thin progress bar along its top edge. startAnimate posts a
 * Handler runnable that invalidates the view every 50 ms. Each onDraw then builds the stripe path
 * at the current offset and advances that offset, so the motion comes from the repeated draws.
 * stopAnimate, clear and the window attach and detach callbacks stop or restart this loop, while
 * _animating remembers whether it should run. Paints are built lazily from the color fields, and
 * setWillNotDraw turns drawing on when something needs painting.
 */
package com.renvira.mobile.customcontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.misc.Helpers;

public class CustomProgressFrameLayout extends FrameLayout
{
    /**
     * These colors are copied into cached Paints on first use, so assigning progcolor or animcolor
     * after the first draw has no visible effect. Only the background paint is rebuilt, through
     * setBackColor.
     */
    public int progcolor = 0x35000000;
    public int animcolor = 0x35000000;
    protected int backcolor = 0x00000000;

    /**
     * Fraction of the width covered by the top bar. The bar is drawn only while this is above 0.
     */
    private double _progressVal;
    private boolean _animating = false;
    /**
     * Horizontal shift of the stripe pattern in pixels. It advances by 1 on each animated draw and
     * wraps to 0 once it exceeds _barWidth + _spacing.
     */
    private float _offset = 0;
    private float _spacing = 30f;
    private int _barWidth = 30;

    private Paint _paintBack = null;
    private Paint _paintAnim = null;
    private Paint _paintDraw = null;
    /**
     * Non-null only while the redraw loop is set up. clear() nulls it, which also stops
     * animateProgress from rescheduling.
     */
    private android.os.Handler _handler = null;
    private Runnable _runnable = null;

    // ***********************************************************************************

    public CustomProgressFrameLayout(Context context) {
        super(context);
        // getDimension returns pixels for the current density. The bar width is truncated to int,
        // while the spacing keeps its fraction.
        _barWidth = (int)context.getResources().getDimension(R.dimen.action_item_bars);
        _spacing = context.getResources().getDimension(R.dimen.action_item_bars);
    }

    public CustomProgressFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        _barWidth = (int)context.getResources().getDimension(R.dimen.action_item_bars);
        _spacing = context.getResources().getDimension(R.dimen.action_item_bars);
    }

    // ***********************************************************************************

    public void clear(){
        // removeCallbacksAndMessages(null) drops everything queued on this handler, including a
        // pending delayed run. Nulling both fields lets startAnimate build a fresh pair.
        if (_handler != null){
            if (_runnable != null)
                _handler.removeCallbacks(_runnable);
            _handler.removeCallbacksAndMessages(null);
            _handler = null;
            _runnable = null;
        }
    }

    // ***********************************************************************************

    protected void finalize() throws Throwable {
        super.finalize();
        clear();
    }

    // ***********************************************************************************

    @Override
    protected void onDetachedFromWindow() {
        // Stops the redraw loop while detached. The animating state is kept for reattach.
        clear();
        super.onDetachedFromWindow();
    }

    // ***********************************************************************************

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the redraw loop if animation was running when the view was detached.
        if (_animating && _handler == null) {
            // Cleared first because startAnimate returns early while _animating is true.
            _animating = false;
            startAnimate();
        }
    }

    // ***********************************************************************************

    public void setProgressValue(double value){
        _progressVal = value;
        // A FrameLayout skips onDraw by default, so drawing is enabled before invalidating.
        setWillNotDraw(false);
        invalidate();
    }

    // ***********************************************************************************

    public void onDraw(Canvas canvas){
        // A fully transparent backcolor means no fill. SRC_OVER blends the fill over what is
        // already on the canvas.
        if (backcolor != 0x00000000) {
            if (_paintBack == null) {
                Paint paintFill = new Paint();
                paintFill.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                paintFill.setColor(backcolor);
                paintFill.setStyle(Paint.Style.FILL);
                _paintBack = paintFill;
            }
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), _paintBack);
        }

        // Draw our animation
        drawAnimation(canvas,0);

        // Draw our progression value
        if (_progressVal > 0.0) {
            // The bar is 3 dp high on tablets and 2 dp otherwise, converted to pixels.
            int barheight = (int)Helpers.convertDpToPixel((MainActivity.isTablet?3:2));
            int maxwidth = canvas.getWidth();
            if (_paintDraw == null) {
                Paint paintDraw = new Paint();
                paintDraw.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                paintDraw.setColor(progcolor);
                paintDraw.setStyle(Paint.Style.FILL);
                _paintDraw = paintDraw;
            }
            // SRC replaces the pixels under the bar instead of blending them. For example,
            // progress 0.25 on a 400 px wide canvas gives a 100 px bar.
            canvas.drawRect(0, 0, (int)(maxwidth * _progressVal), barheight, _paintDraw);
        }
        // Children are drawn after onDraw returns, so they appear on top of the fill, stripes and
        // bar.
        super.onDraw(canvas);
    }

    // ***********************************************************************************

    public void stopAnimate() {
        // Progress is reset as well, so the bar disappears together with the stripes.
        _progressVal = 0.0f;
        _animating = false;
        clear();
        invalidate();
        // Drawing stays on only when a background color still needs painting.
        setWillNotDraw(backcolor == 0x00000000);
    }

    // ***********************************************************************************

    public void startAnimate() {
        // Without this check, a second call while running would post the runnable again and start
        // a second, interleaved loop.
        if (_animating)
            return;
        setWillNotDraw(false);
        _animating = true;
        if (_handler == null) {
            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one.
            _handler = new android.os.Handler();
            _runnable = new Runnable() {
                @Override
                public void run() {
                    animateProgress();
                }
            };
        }
        _handler.post(_runnable);
    }

    // ***********************************************************************************

    public boolean isAnimating() {
        return _animating;
    }

    // ***********************************************************************************

    private void animateProgress()
    {
        // Rescheduling stops once _animating is false or clear() has dropped the handler.
        // Otherwise the view redraws and re-posts this method 50 ms later.
        if (_animating && _handler != null) {
            invalidate();
            _handler.postDelayed(_runnable, 50);
        }
    }

    // ***********************************************************************************

    private void drawAnimation(Canvas canvas, float top){
        if (_animating) {
            float maxwidth = canvas.getWidth();
            float maxheight = canvas.getHeight();

            if (_paintAnim == null) {
                Paint paintAnim = new Paint();
                paintAnim.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                paintAnim.setColor(animcolor);
                paintAnim.setStyle(Paint.Style.FILL);
                _paintAnim = paintAnim;
            }
            // Build path for animation
            Path myPath = new Path();
            // Bars start one width left of 0 so that a bar slides in from the left as _offset
            // grows. Each bar's top edge spans istep to istep+_barWidth at y=top, and its bottom
            // edge is shifted half a bar width left. Most points are clamped to 0..width, but the
            // lower-left x is only capped at the width. With 30 px bars and gaps, i takes the
            // values -30, 30, 90 and so on.
            for (int i = -_barWidth; i < maxwidth; i = (int)(i + (_barWidth + _spacing))) {
                int istep = (int) (i + _offset);

                myPath.moveTo(MAX(istep,0), top);
                myPath.lineTo(MIN(istep + _barWidth, maxwidth), top);
                myPath.lineTo(MIN(istep + (_barWidth / 2), maxwidth), maxheight);
                myPath.lineTo(MIN(istep - (_barWidth / 2), maxwidth), maxheight);
                myPath.lineTo(MAX(istep,0), top);
            }

            // Fill in path
            canvas.drawPath(myPath, _paintAnim);

            // Make adjustements for next animation
            _offset = _offset + 1;
            // The period is _barWidth + _spacing, for example 60 px when both are 30. Past that,
            // _offset restarts at 0 so it stays bounded.
            if (_offset > (_barWidth + _spacing))
                _offset = 0;
        }
    }

    // ***********************************************************************************

    private float MAX(int value, float _max) {
        // Returns the larger of the two values, so _max acts as a lower bound here.
        float val = value;
        if (val > _max)
            return val;
        return _max;
    }

    // ***********************************************************************************

    private float MIN(int value, float _max) {
        // Returns the smaller of the two values, capping value at _max.
        float val = value;
        if (val < _max)
            return val;
        return _max;
    }

    // ***********************************************************************************

    public void setBackColor(int backcolor) {
        // Dropping the cached paint makes the next onDraw rebuild it with the new color. Passing a
        // transparent color turns the fill off but leaves drawing enabled until stopAnimate.
        this.backcolor = backcolor;
        _paintBack = null;
        setWillNotDraw(false);
        invalidate();
    }

}
