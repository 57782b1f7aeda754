/*
 * Base for popups shown in a PopupWindow, either dropped from an anchor view at one of four
 * positions or centred at a fixed size. show records the gravity, calls loadComponents, builds and
 * shows the window, and then registers the popup with the activity; close dismisses it and clears
 * that registration. loadComponents positions the base_popup_container only when the gravity is
 * negative. In that case it centres the container horizontally and clamps it inside the usable
 * area computed in the constructor.
 */
package com.renvira.mobile.popups;

import android.graphics.Point;
import android.graphics.RectF;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.misc.Helpers;

public class BasePopupView {

    //region fields & properties

    // Gravity for popups that are not full screen
    public static final int GRAV_CENTER = 0;
    /**
     * GRAV_MATCH is not a drop-down position; show treats it like a missing anchor and centres the
     * popup at its full preferred size.
     */
    public static final int GRAV_BELOW = 1;
    public static final int GRAV_LEFT = 2;
    public static final int GRAV_RIGHT = 3;
    public static final int GRAV_MATCH = 4;

    protected PopupWindow _popup;

    protected boolean _initialLoad = true;
    protected int _screenHeightPx = 0;
    protected int _screenWidthPx = 0;

    /**
     * Stays -1 until show runs; loadComponents reads it to decide whether to lay out the container
     * itself.
     */
    private int gravity = -1;

    //endregion

    //region Constructor

    public BasePopupView() {
        // Initialize variables
        View mainView = MainActivity.main().findViewById(R.id.main_content);
        // The usable area is the main content view shrunk by 20 dp each way. Without that view,
        // the display size is used, reduced by 20 dp in width only.
        if (mainView != null) {
            _screenHeightPx = mainView.getHeight();
            _screenWidthPx = (int) (mainView.getWidth() - Helpers.convertDpToPixel(20));
            _screenHeightPx = (int) (_screenHeightPx - Helpers.convertDpToPixel(20));
        } else {
            Display display = MainActivity.main().getWindowManager().getDefaultDisplay();
            Point screenSize = new Point();
            display.getSize(screenSize);
            _screenHeightPx = screenSize.y;
            _screenWidthPx = (int) (screenSize.x - Helpers.convertDpToPixel(20));
        }
    }

    //endregion

    //region Popup Functions

    public void destroy() {
        // Dismiss the view if required
        if (_popup != null) {
            _popup.dismiss();
            // Nulling the field lets close tell whether a popup was open.
            _popup = null;
        }
    }

    public void close() {
        boolean wasShown = _popup != null;
        destroy();
        if (wasShown) {
            MainActivity.main().setCurrentPopup(null);
        }
    }

    //endregion

    //region Content Views

    protected RectF preferredContentSizePx() {
        // Left and top are zero, which loadComponents reads as centre horizontally and place 100
        // dp from the top.
        int width = (int) MainActivity.context().getResources().getDimension(R.dimen.prefs_popup_width);
        int height = (int) MainActivity.context().getResources().getDimension(R.dimen.prefs_popup_height);
        return new RectF(0, 0, width, height);
    }

    protected View show(View anchor, int gravity, int layout) {
        // Get the layout inflater and inflate the view.
        LayoutInflater inflater = MainActivity.main().getLayoutInflater();
        View main = inflater.inflate(layout, null);
        // Stored before loadComponents so it can skip its own layout for anchored popups.
        this.gravity = gravity;

        loadComponents(main);

        RectF contentSize = preferredContentSizePx();
        int width = (int) contentSize.width();

        // Anchored path: the width comes from the preferred size and the height wraps the content.
        // GRAV_CENTER shifts the popup up by its full height and left by half its width. GRAV_LEFT
        // and GRAV_RIGHT shift it up by its height less two anchor heights, on the left or right
        // side of the anchor.
        if (anchor != null && gravity >= 0 && gravity != GRAV_MATCH) {
            _popup = new PopupWindow(main, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            _popup.setOutsideTouchable(true);
            _popup.setFocusable(true);

            switch (gravity) {
                case GRAV_CENTER:
                    _popup.showAsDropDown(anchor, (int) (-contentSize.width() / 2), (int) (-contentSize.height()), Gravity.CENTER);
                    break;

                case GRAV_BELOW:
                    _popup.showAsDropDown(anchor, 0, 0, Gravity.BOTTOM);
                    break;

                case GRAV_LEFT:
                    _popup.showAsDropDown(anchor, (int) (-contentSize.width()), (int) (-contentSize.height() + anchor.getHeight() * 2), Gravity.CENTER);
                    break;

                case GRAV_RIGHT:
                    _popup.showAsDropDown(anchor, anchor.getWidth(), (int) (-contentSize.height() + anchor.getHeight() * 2), Gravity.CENTER);
                    break;

                    default: break;
            }
        } else {
            // Fallback path, also taken for a negative gravity or GRAV_MATCH: a fixed preferred
            // size, centred on the main content view when no anchor is given.
            if(anchor == null) {
                anchor = MainActivity.main().findViewById(R.id.main_content);
            }
            _popup = new PopupWindow(main, (int) contentSize.width(), (int) contentSize.height(), true);
            _popup.setOutsideTouchable(true);
            _popup.setFocusable(true);

            _popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        }

        // Done initializing
        _initialLoad = false;

        // Add on dismiss listener
        _popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                onPopupDismissed();
            }
        });

        // store the new popup and return the new view so that derived classes can subscribe
        MainActivity.main().setCurrentPopup(this);
        return main;
    }

    protected void loadComponents(View view) {
        _initialLoad = false;

        // Update the margins if we haven't done gravity
        if(gravity >= 0) {
            return;
        }

        // A zero right or bottom leaves that dimension as wrap content. Example: a 600 px wide
        // content in a 1060 px usable width gets a left margin of 230.
        RectF prefSize = preferredContentSizePx();
        float width = prefSize.width();
        float height = prefSize.height();

        if (prefSize.left == 0) {
            prefSize.left = _screenWidthPx / 2 - width / 2;
        }

        if (prefSize.top == 0) {
            prefSize.top = Helpers.convertDpToPixel(100);
        }

        float x = Helpers.convertDpToPixel(10);
        float y = Helpers.convertDpToPixel(10);

        // Clamps the container 10 dp inside the usable area. Example at density 1 with an 800 px
        // usable height: a 750 px tall content placed at top 100 would end at 850, past 790, so
        // top moves to 40.
        if (prefSize.top + height > _screenHeightPx - y) {
            prefSize.top = _screenHeightPx - y - height;
        }

        if (prefSize.left + width > _screenWidthPx - x) {
            prefSize.left = _screenWidthPx - x - width;
        }

        View container = view.findViewById(R.id.base_popup_container);

        int widthPx = ViewGroup.LayoutParams.WRAP_CONTENT;
        int heightPx = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (prefSize.right != 0) {
            widthPx = (int) width;
        }
        if (prefSize.bottom != 0) {
            heightPx = (int) height;
        }

        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(widthPx, heightPx);
        ((RelativeLayout.LayoutParams) params).setMargins((int) prefSize.left, (int) prefSize.top, 0, 0);
        container.setLayoutParams(params);
    }

    protected void onPopupDismissed() {

    }

    //endregion
}
