/*
 * Base for full-screen dialogs shown over the main activity. show inflates a layout into a Dialog,
 * installs dismiss and back-key handlers, stores the dialog and then calls loadComponents.
 * loadComponents sizes the base_dialog_container from preferredContentSizePx; subclasses override
 * those two methods and onDismissed. The static _currentStore is shared by every dialog and is
 * wiped on close and on the back key. The activity is told which dialog is current when one is
 * shown and again when close dismisses it.
 */
package com.renvira.mobile.popups;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.views.ViewFragment;

import java.util.HashMap;

public class BaseDialogView implements View.OnClickListener {
    protected Dialog _dialog;

    protected boolean _initialLoad = true;
    /**
     * Screen size is read once in the constructor and used for all later content sizing.
     */
    protected int _screenHeightPx = 0;
    protected int _screenWidthPx = 0;
    protected String _parentViewId = null;

    /**
     * Static, so data placed here by one dialog stays visible to any other until close or the back
     * key clears it.
     */
    protected static HashMap<String,Object> _currentStore = new HashMap<>();

    //--------------------------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------------------------

    public BaseDialogView()
    {
        // Initialize variables
        Point screenSize = new Point();
        MainActivity activity = MainActivity.main();
        activity.getSize(screenSize);
        _screenHeightPx = screenSize.y;
        _screenWidthPx = screenSize.x;
    }

    //region Main Dialog events

    DialogInterface.OnDismissListener _dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            // The hook runs first; the field is then nulled so that close and destroy treat the
            // dialog as gone.
            onDismissed();
            _dialog = null;
        }
    };

    /**
     * Dismisses the dialog but does not clear the activity's current dialog, the pending action or
     * the shared store; close does all of these.
     */
    public void destroy()
    {
        // Dismiss the view if required
        if (_dialog != null) {
            _dialog.dismiss();
        }
    }

    public void close()
    {
        if (_dialog != null) {
            _dialog.dismiss();
            MainActivity.main().setCurrentDialog(null);
            MainActivity.main().clearPendingActionFor(_parentViewId);
        }
        _currentStore.clear();
        ViewFragment.hideKeyboard();
    }

    //endregion

    //region Content Views

    protected RectF preferredContentSizePx()
    {
        // Returns the margins in left/top and the content size in right/bottom, not a right or
        // bottom edge. Example: a 1000 by 2000 px screen at factor 0.95 gives a size of 950 by
        // 1900 with margins of 25 and 50; large tablets use 0.75 instead.
        float factor = 0.95f;
        if (MainActivity.isTablet && Helpers.isLargeScreen()) {
            factor = 0.75f;
        }
        float cx = _screenWidthPx * factor;
        float cy = _screenHeightPx * factor;
        float dx = (_screenWidthPx - cx) / 2;
        float dy = (_screenHeightPx - cy) / 2;
        RectF ret = new RectF(dx, dy, cx, cy);
        return ret;
    }

    protected View show(int layoutId)
    {
        try {
            // Get the layout inflater and inflate the view.
            MainActivity activity = MainActivity.main();
            LayoutInflater inflater = activity.getLayoutInflater();
            View main = inflater.inflate(layoutId, null);

            // Now create the dialog and make it full screen
            Dialog dialog = new Dialog(MainActivity.main(), android.R.style.Theme_DeviceDefault_DialogWhenLarge_NoActionBar);
            if (MainActivity.isTablet) {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                // On tablets the window is forced to fill the screen. The copied attributes keep
                // the other window settings and are applied after show.
                params.copyFrom(dialog.getWindow().getAttributes());
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.setCanceledOnTouchOutside(false);
                dialog.setContentView(main);
                dialog.getWindow().setBackgroundDrawableResource(R.color.transculent_black);
                dialog.show();
                dialog.getWindow().setAttributes(params);
            } else {
                dialog.setCanceledOnTouchOutside(false);
                dialog.setContentView(main);
                dialog.getWindow().setBackgroundDrawableResource(R.color.transculent_black);
                dialog.show();
            }
            // Dismissal routes through onDismissed and nulls _dialog.
            dialog.setOnDismissListener(_dismissListener);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            // Add onkey listener that clears the stored state
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning false lets the dialog handle back as usual; only the shared store
                    // is cleared here.
                    if(keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        _currentStore.clear();
                    }
                    return false;
                }
            });

            // store the new dialog, update the view components and return the new view so that derived classes can subscribe
            _dialog = dialog;
            // _dialog must already be set here, since the base loadComponents looks up the
            // container through it.
            loadComponents(main);
            _initialLoad = false;
            MainActivity.main().setCurrentDialog(this);
            return main;

        } catch (Exception error) {
            // Any failure is reported and null is returned, so callers get no view in that case.
            MainActivity.sentryError(error);
            return null;
        }
    }

    protected void loadComponents(View view)
    {
        _initialLoad = false;

        RectF prefSize = preferredContentSizePx();
        View container = _dialog.findViewById(R.id.base_dialog_container);
        // Width and height come from right/bottom, and the same left/top margins go on both sides,
        // which centres the container.
        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams((int)prefSize.right, (int)prefSize.bottom);
        ((RelativeLayout.LayoutParams)params).setMargins((int)prefSize.left, (int)prefSize.top, (int)prefSize.left, (int)prefSize.top);
        container.setLayoutParams(params);
    }

    protected void onDismissed()
    {

    }

    //endregion

    //region Content Events

    @Override
    public void onClick(View view)
    {
        try {
            int id = view.getId();
            // collection_down_parent is the only view id that closes the dialog from here.
            if (id == R.id.collection_down_parent) {
                close();
            }
        } catch (Exception error) {
            MainActivity.sentryError(error);
        }
    }

    public void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) MainActivity.main().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the focused view's window token first, and falls back to the decor view when no
            // focused view has a token.
            View view = _dialog.getCurrentFocus();
            if (view != null && view.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return;
            }
            if (_dialog.getWindow() != null) {
                imm.hideSoftInputFromWindow(_dialog.getWindow().getDecorView().getWindowToken(), 0);
            }
        }
    }

    //endregion
}
