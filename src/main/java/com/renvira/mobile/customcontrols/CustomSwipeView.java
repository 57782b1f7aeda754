/*
 * Row container that slides left to reveal the buttons a PdfDocView creates, and extends the
 * progress frame so it can also show the striped busy animation. onSwipe takes a left or right
 * gesture. Depending on whether a selection is active and whether the row is open, it sends either
 * a list action through MainActivity.views() or a SelectStart or SelectEnd broadcast. doSwipeLeft
 * and doSwipeLeftNow move the row by -_layoutMarginMax, animated or at once, and doSwipeRight
 * slides it back. _swipedLeft records whether the row is open and decides which branch a swipe
 * takes.
 */
package com.renvira.mobile.customcontrols;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.document.PdfDocView;

public class CustomSwipeView extends CustomProgressFrameLayout {

    /**
     * Direction codes accepted by onSwipe; any other value is ignored.
     */
    public static final int SWIPE_LEFT = 1;
    public static final int SWIPE_RIGHT = 2;

    /**
     * Distance in pixels the row slides left when opened, recomputed from the button count on each
     * open.
     */
    public int _layoutMarginMax = 300;
    /**
     * Per-button step that is multiplied by a display metric to get pixels.
     */
    private float _layoutStep = 125;

    private int _animationDuration = 300;

    /**
     * True while the row is open.
     */
    private boolean _swipedLeft = false;
    private String _viewId;
    private String _docId;
    private int _numviews = 1;

    /**
     * Package-visible switch. When false, onSwipe ignores every gesture.
     */
    boolean _enableSwipe = true;

    // ***********************************************************************************

    public CustomSwipeView(Context context) {
        super(context);
    }

    public CustomSwipeView(Context context, AttributeSet attrs) {super(context, attrs);}

    // ***********************************************************************************

    public void setIds(String viewid, String docid){
        _viewId = viewid;
        _docId = docid;
    }

    // ***********************************************************************************

    public void createListener(String docid, String viewid, int numviews, float steps, int duration) {
        _layoutStep = steps;
        _animationDuration = duration;
        _docId = docid;
        _viewId = viewid;
        _numviews = numviews;
        // For example, step 125, a width of 1080 px and xdpi 420 give 125*1080/420 = 321.4,
        // truncated to 321, and 2 views make 642.
        DisplayMetrics metrics = MainActivity.context().getResources().getDisplayMetrics();

        // Margin scales with the screen width in inches
        _layoutMarginMax = numviews * (int)(_layoutStep * metrics.widthPixels / metrics.xdpi);
    }

    // ***********************************************************************************

    public void onSwipe(int direction) {
        if (_enableSwipe){
            if (direction == SWIPE_RIGHT)
                onSwipedRight();
            else if (direction == SWIPE_LEFT)
                onSwipedLeft();
        }
    }

    // ***********************************************************************************

    public void doSwipeRight(PdfDocView doc) {
        // Always animates from the fully open position to 0, whatever the current translation, and
        // leaves _swipedLeft as it is.
        ObjectAnimator anim = ObjectAnimator.ofFloat(CustomSwipeView.this, "translationX", -_layoutMarginMax, 0 );
        anim.setDuration(_animationDuration);
        anim.start();

        if (doc != null)
            doc.enableMoreButtons(false);
    }

    // ***********************************************************************************

    public void doSwipeLeft(PdfDocView doc) {
        // The document's button count sets how far to slide. Without a document, 2 is assumed.
        if (doc != null)
            _numviews = doc.createMoreButtons();
        else _numviews = 2;

        // With no buttons there is nothing to reveal, so the row stays put and is not marked open.
        if (_numviews == 0)
            return;

        if (doc != null)
            doc.enableMoreButtons(true);

        DisplayMetrics metrics = MainActivity.context().getResources().getDisplayMetrics();
        // Uses density here rather than the width formula in createListener. For example, step 125
        // at density 2.625 gives 328 px per button, so 3 buttons slide 984 px.
        _layoutMarginMax = _numviews * (int)(_layoutStep * metrics.density);

        _swipedLeft = true;
        ObjectAnimator anim = ObjectAnimator.ofFloat(CustomSwipeView.this, "translationX", 0, -_layoutMarginMax);
        anim.setDuration(_animationDuration);
        anim.start();
    }

    // ***********************************************************************************

    public void doSwipeLeftNow(PdfDocView doc) {

        // Same steps as doSwipeLeft, but the row jumps straight to the open position with no
        // animation.
        if (doc != null)
            _numviews = doc.createMoreButtons();
        else _numviews = 2;

        if (_numviews == 0)
            return;

        if (doc != null)
            doc.enableMoreButtons(true);

        DisplayMetrics metrics = MainActivity.context().getResources().getDisplayMetrics();
        _layoutMarginMax = _numviews * (int)(_layoutStep * metrics.density);

        _swipedLeft = true;
        CustomSwipeView.this.setTranslationX(-_layoutMarginMax);
    }

    // ***********************************************************************************

    private void onSwipedLeft(){
        // A left swipe during an active selection on this view ends the selection instead of
        // opening the row.
        if (_viewId != null && MainActivity.multipleSel().selStarted(_viewId)){
            Intent intent = new Intent("SelectEnd");
            intent.putExtra("viewid", _viewId);
            LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(intent);
        }

        // Otherwise, send swiped left notification
        else if (!_swipedLeft){
            // The row is not moved here. Only the swipedLeft list action is sent, and only when
            // the row is closed and a document id is set.
            if (_docId != null)
                MainActivity.views().doListAction(_docId,"swipedLeft",null);
        }
    }

    // ***********************************************************************************

    public void onCancelSwipe(){
        // Snaps back with no animation and marks the row closed.
        setTranslationX(0.0f);
        setTranslationY(0.0f);
        _swipedLeft = false;
    }

    // ***********************************************************************************

    private void onSwipedRight() {
        // On an open row, a right swipe marks it closed and reports swipedRight. On a closed row,
        // it starts multi-selection for the view.
        if (_swipedLeft) {
            _swipedLeft = false;
            MainActivity.views().doListAction(_docId,"swipedRight",null);
        }
        else if (_viewId != null) {
            Intent intent = new Intent("SelectStart");
            intent.putExtra("viewid", _viewId);
            LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(intent);
        }
    }

    // ***********************************************************************************

    public boolean opened(){
        return _swipedLeft;
    }

    // ***********************************************************************************

    public void close(){
        // The true value is overwritten at once by onCancelSwipe, so close() ends with the row at
        // 0 and _swipedLeft false.
        _swipedLeft = true;
        onCancelSwipe();
    }

}
