/*
 * Button that clips its rendering to a rounded rectangle and overlays a top-down progress fill,
 * with moving slanted stripes below the fill. onSizeChanged rebuilds the clip path for the new
 * size, and onDraw clips, lets RCButton draw, then adds the fill and stripes. startAnimate runs a
 * Handler loop that advances the stripe offset and invalidates every 50 ms. Attach and detach
 * pause and resume that loop without dropping the handler. destroy() stops it for good: once
 * _destroyed is set, every public method returns early and onDraw paints nothing.
 */
package com.renvira.mobile.customcontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.renvira.mobile.R;
import com.renvira.mobile.misc.RCButton;

public class CustomRoundedButton extends RCButton
{
    /**
     * These colors are copied into Paints on first use, so changing them after the first draw has
     * no visible effect.
     */
    public int progcolor = 0x35000000;
    public int animcolor = 0x35000000;
    private double _progressVal;
    private boolean _animating = false;
    private float _offset = 0;
    private float _spacing = 30f;
    private int _barWidth = 30;

    private Paint _paintAnim = null;
    private Paint _paintDraw = null;

    /**
     * Stays empty until the first onSizeChanged builds it from rectF.
     */
    private Path _clipPath = new Path();
    private RectF rectF;
    private float _cornerRadius = 10.0f;

    private android.os.Handler _handler = null;
    private Runnable _runnable = null;

    /**
     * Set by destroy() and never cleared. Every drawing and animation entry point checks it.
     */
    private boolean _destroyed = false;

    // ***********************************************************************************

    public CustomRoundedButton(Context context) {
        super(context);
        // Dimension values come back in pixels, and the bar width is truncated to int.
        _cornerRadius = context.getResources().getDimension(R.dimen.action_item_corner);
        _barWidth = (int)context.getResources().getDimension(R.dimen.action_item_bars);
        _spacing = context.getResources().getDimension(R.dimen.action_item_bars);
    }

    public CustomRoundedButton(Context context, AttributeSet attr) {
        super(context, attr);
        _cornerRadius = context.getResources().getDimension(R.dimen.action_item_corner);
        _barWidth = (int)context.getResources().getDimension(R.dimen.action_item_bars);
        _spacing = context.getResources().getDimension(R.dimen.action_item_bars);
    }

    // ***********************************************************************************

    public void clear(){
        // Removing all queued messages and nulling both fields ends the loop, because
        // animateProgress requires a handler.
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

    public void setProgressValue(double value){
        // After destroy(), progress updates are ignored and no redraw is requested.
        if (_destroyed)
            return;
        _progressVal = value;
        invalidate();
    }

    // ***********************************************************************************

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The clip covers the whole new size, so the rounded corners follow resizes.
        rectF = new RectF(0, 0, w, h);
        resetPath();
    }

    // ***********************************************************************************

    private void resetPath() {
        _clipPath.reset();
        _clipPath.addRoundRect(rectF, _cornerRadius, _cornerRadius, Path.Direction.CW);
        _clipPath.close();
    }

    // ***********************************************************************************

    public void onDraw(Canvas canvas){
        int save;
        if (_destroyed)
            return;
        // The saved count lets restoreToCount remove the clip once everything is drawn, so the
        // clip does not carry over to later drawing on this canvas.
        save = canvas.save();
        canvas.clipPath(_clipPath);
        super.onDraw(canvas);

        // Draw our progression value
        int maxwidth;
        float maxheight = 0;
        if (_progressVal > 0.0) {
            // The fill height is the canvas height minus 5 px, scaled by progress, and that scaled
            // height becomes the stripes' top edge. For example, height 105 and progress 0.4 fill
            // y 0..40, and the stripes run from 40 to 105. With no progress, the stripes cover the
            // full height.
            maxheight = canvas.getHeight() - 5;
            maxwidth = canvas.getWidth();
            if (_paintDraw == null) {
                Paint paintDraw = new Paint();
                // SRC replaces the button pixels under the fill instead of blending them.
                paintDraw.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                paintDraw.setColor(progcolor);
                paintDraw.setStyle(Paint.Style.FILL);
                _paintDraw = paintDraw;
            }
            canvas.drawRect(0, 0, maxwidth, (int)(maxheight * _progressVal), _paintDraw);
            maxheight *= (float)_progressVal;
        }
        // Draw our animation
        drawAnimation(canvas,maxheight);
        canvas.restoreToCount(save);
    }

    // ***********************************************************************************

    public void stopAnimate() {
        if (_destroyed)
            return;
        _progressVal = 0.0f;
        _animating = false;
        invalidate();
        // _animating is already false, so the queued redraw leaves the stripes out.
        clear();
    }

    // ***********************************************************************************

    public void startAnimate() {
        // The early return also prevents a second runnable chain from being posted while one is
        // already running.
        if (_animating || _destroyed)
            return;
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
        _animating = true;
        _handler.post(_runnable);
    }

    // ***********************************************************************************

    public boolean isAnimating() {
        return _animating;
    }

    // ***********************************************************************************

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resume the redraw loop if the view was animating when it left the window.
        if (_animating && !_destroyed && _handler != null && _runnable != null) {
            // Removed first so a runnable still in the queue is not doubled into two loops.
            _handler.removeCallbacks(_runnable);
            _handler.post(_runnable);
        }
    }

    // ***********************************************************************************

    @Override
    protected void onDetachedFromWindow() {
        // Pause the redraw loop while the view is off the window.
        if (_handler != null && _runnable != null)
            _handler.removeCallbacks(_runnable);
        super.onDetachedFromWindow();
    }

    // ***********************************************************************************

    private void animateProgress()
    {
        // The offset advances per tick here rather than per draw, so extra redraws do not speed up
        // the motion.
        if (_animating && !_destroyed && _handler != null) {
            _offset = _offset + 1;
            invalidate();
            _handler.postDelayed(_runnable, 50);
        }
    }

    // ***********************************************************************************

    private void drawAnimation(Canvas canvas, float top){
        if (!_animating || _destroyed)
            return;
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
        // The wrap happens at draw time, so _offset can exceed one period between a tick and the
        // next draw. With 30 px bars and gaps, 61 resets to 0.
        if (_offset > (_barWidth + _spacing))
            _offset = 0;
        // Same stripe shape as in CustomProgressFrameLayout, but the top edge sits at the fill's
        // lower edge instead of at 0.
        for (int i = -_barWidth; i < maxwidth; i = (int)(i + (_barWidth + _spacing))) {
            int istep = (int)(i + _offset);

            myPath.moveTo(MAX(istep,0), top);
            myPath.lineTo(MIN(istep + _barWidth, maxwidth), top);
            myPath.lineTo(MIN(istep + (_barWidth / 2), maxwidth), maxheight);
            myPath.lineTo(MIN(istep - (_barWidth / 2), maxwidth), maxheight);
            myPath.lineTo(MAX(istep,0), top);
        }

        // Fill in path
        canvas.drawPath(myPath, _paintAnim);
    }

    // ***********************************************************************************

    private float MAX(int value, float _max) {
        // Returns the larger value, acting as a lower bound of _max.
        float val = value;
        if (val > _max)
            return val;
        return _max;
    }

    // ***********************************************************************************

    private float MIN(int value, float _max) {
        // Returns the smaller value, capping at _max.
        float val = value;
        if (val < _max)
            return val;
        return _max;
    }

    // ***********************************************************************************

    public void destroy() {
        // The handler is cleared before the flag is set, and since nothing resets _destroyed, the
        // animation cannot be restarted afterwards.
        clear();
        _destroyed = true;
    }

};
