/*
 * Shows a sync icon on a button and spins it while a sync runs. startAnimate disables the button,
 * switches to the animated icon and attaches an endlessly repeating rotation to the child image
 * view with id rc_button_image. stopAnimate lets the current turn finish by dropping the repeat
 * count to zero, and an end listener then calls stopAnimateNow. stopAnimateNow cancels the
 * rotation, re-enables the button and restores the idle icon. The start and stop methods return
 * early once destroy has run.
 */
package com.renvira.mobile.customcontrols;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.renvira.mobile.R;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCStyle;

public class CustomSyncIndicatorView extends RCButton {

    /**
     * True from startAnimate until a stop path or clear resets it, and it decides which icon
     * applyIcon loads.
     */
    private boolean _isAnimating = false;
    /**
     * Rotation in degrees set on the image view before a new animation is attached; stopAnimateNow
     * and clear reset it to 0.
     */
    public int _angle = 0;
    private String _idleIconName = "sync_logo";
    private String _animIconName = "sync_logo";
    /**
     * Name of the icon last loaded; applyIcon skips reloading while it matches, and null forces
     * the first load.
     */
    private String _currentIconName = null;

    /**
     * Set when a stop is requested; cleared when startAnimate runs again or a stop completes.
     */
    private boolean _pendingStop = false;

    private boolean _colorized = true;
    private boolean _destroyed = false;

    public CustomSyncIndicatorView(Context context) {
        super(context);
        // Both constructors and applyIcon set this inherited field to 1.0f.
        _disableAlpha = 1.0f;
    }

    public CustomSyncIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _disableAlpha = 1.0f;
    }


    /**
     * Only affects later loads, because applyIcon does nothing while the wanted icon name equals
     * _currentIconName.
     */
    public void setColorized(boolean colorized) {
        _colorized = colorized;
    }

    /**
     * Loads the idle icon when not animating and an idle name is set, otherwise the animated icon.
     * With the default names both are "sync_logo", so switching state reloads nothing.
     */
    private void applyIcon() {
        if (_destroyed) return;

        _disableAlpha = 1.0f;

        if (!_isAnimating && _idleIconName != null) {
            if (_currentIconName == null || !_currentIconName.equals(_idleIconName)) {
                if (_colorized) {
                    tintedWithRCColor(RCStyle.colorForToolbarIcon(), _idleIconName);
                }
                else {
                    Drawable d = RCStyle.plainImage(_idleIconName);
                    // A null drawable leaves the old image in place, but the name is still
                    // recorded as current.
                    if (d != null) setImageDrawable(d);
                }
                _currentIconName = _idleIconName;
            }
        }
        else {
            if (_currentIconName == null || !_currentIconName.equals(_animIconName)) {
                if (_colorized) {
                    tintedWithRCColor(RCStyle.colorForToolbarIcon(), _animIconName);
                }
                else {
                    Drawable d = RCStyle.plainImage(_animIconName);
                    if (d != null) setImageDrawable(d);
                }
                _currentIconName = _animIconName;
            }
        }

        invalidate();
    }

    /**
     * A repeat call while animating cancels a pending stop instead of building a second rotation.
     */
    public void startAnimate() {
        if (_destroyed) return;

        if (!_isAnimating) {
            _isAnimating = true;
            // The button stays disabled until stopAnimateNow or the short path in stopAnimate
            // re-enables it.
            setEnabled(false);

            _pendingStop = false;

            applyIcon();
            animateProgress();
        } else {
            _pendingStop = false;

            //
            // If sync is called again while a stop is pending
            // keep the rotation running
            //

            ImageView v = (ImageView) findViewById(R.id.rc_button_image);
            if (v != null) {
                RotateAnimation a = (RotateAnimation) v.getAnimation();
                if (a != null) {
                    // Undoes the zero repeat count set by stopAnimate, so the rotation keeps
                    // turning and the end listener's check no longer matches.
                    a.setRepeatCount(Animation.INFINITE);
                }
            }

        }
    }

    public void stopAnimate() {
        // Recorded before the destroyed check, so the flag is set even after destroy.
        _pendingStop = true;

        if (_destroyed) return;

        if (_isAnimating) {
            ImageView v = (ImageView) findViewById(R.id.rc_button_image);
            if (v == null) return;

            RotateAnimation a = (RotateAnimation) v.getAnimation();
            // No rotation is attached, so the stop finishes at once without changing the angle or
            // the icon.
            if (a == null) {
                _isAnimating = false;
                _pendingStop = false;

                setEnabled(true);
                return;
            }

            // With a repeat count of 0 the animation ends when its current 3600 ms turn completes
            // instead of repeating.
            a.setRepeatCount(0);
            a.setAnimationListener(new Animation.AnimationListener(){

                @Override
                public void onAnimationStart(Animation a) {
                }

                @Override
                public void onAnimationRepeat(Animation a) {
                }

                @Override
                public void onAnimationEnd(Animation a){
                    // Only a real end triggers the stop, not one that arrives after startAnimate
                    // restored INFINITE.
                    if (a != null && a.getRepeatCount() == 0) {
                        stopAnimateNow();
                    }
                }

            });

        }
    }

    /**
     * Stops at once, without waiting for the current turn to finish.
     */
    public void stopAnimateNow() {
        if (_destroyed) return;

        _angle = 0;
        _pendingStop = false;

        setEnabled(true);

        ImageView v = (ImageView) findViewById(R.id.rc_button_image);
        if (v != null) {
            if (v.getAnimation() != null) {
                // The rotation uses fill-after, so it is cancelled and detached to stop the image
                // from holding its last rotated frame.
                v.getAnimation().cancel();
                v.setAnimation(null);
                clearAnimation();
            }
        }

        // Cleared before applyIcon so that the idle icon is chosen.
        _isAnimating = false;

        applyIcon();
    }

    /**
     * Resets the animation state but neither re-enables the button nor restores the icon, and it
     * acts on the animation of this view rather than the image view.
     */
    public void clear() {
        _angle = 0;
        _pendingStop = false;
        _isAnimating = false;

        if (getAnimation() != null) {
            getAnimation().cancel();
            clearAnimation();
            setAnimation(null);
        }
    }

    public boolean isAnimating() {
        return _isAnimating;
    }

    /**
     * Builds one full turn around the image centre: 0 to 360 degrees in 3600 ms, which is 0.1
     * degree per ms at a constant rate, repeating endlessly.
     */
    private void animateProgress() {

        if (!_isAnimating || _destroyed) return;

        ImageView v = (ImageView) findViewById(R.id.rc_button_image);
        v.setRotation(_angle);

        // Checks the animation of this view itself, while the new rotation is attached to the
        // image view.
        if (getAnimation() == null) {
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, (float) 0.5, Animation.RELATIVE_TO_SELF, (float) 0.5);
            rotateAnimation.setDuration(3600);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setFillEnabled(true);
            // Attached with setAnimation rather than started, so it runs as the image is next
            // drawn.
            v.setAnimation(rotateAnimation);
        }

    }

    /**
     * A null animIconName falls back to the idle icon, so styleWith("x", null, false) uses "x" for
     * both states. While animating, only the names change, and the new idle icon appears when
     * stopAnimateNow calls applyIcon.
     */
    public void styleWith(String idleIconName, String animIconName, boolean toolbarButton) {
        _idleIconName = idleIconName;
        _animIconName = animIconName != null ? animIconName: idleIconName;

        if (!_isAnimating) {
            if (_colorized) {
                if (toolbarButton) {
                    RCStyle.styleToolbarButton(this , _idleIconName);
                }
                else {
                    tintedWithRCColor(RCStyle.colorForToolbarIcon(), _idleIconName);
                }
                _currentIconName = _idleIconName;
            }
            else {
                // Uses the parameter, which equals _idleIconName at this point.
                Drawable d = RCStyle.plainImage(idleIconName);
                if (d != null) setImageDrawable(d);
                _currentIconName = _idleIconName;
            }
        }

        invalidate();
    }

    /**
     * Runs clear before setting the flag, then cancels any rotation left on the image view; later
     * start and stop calls are ignored.
     */
    public void destroy() {
        clear();
        _destroyed = true;

        ImageView v = (ImageView) findViewById(R.id.rc_button_image);
        if (v != null && v.getAnimation() != null) {
            v.getAnimation().cancel();
            v.clearAnimation();
        }
    }

}
