/*
 * Base fragment for every screen shown by ViewNavigation. It carries the view id, collection id,
 * parent id and stack index: loadFromState reads them from the fragment arguments,
 * onSaveInstanceState saves three of them and onViewCreated restores those. onResume marks the
 * view active and runs any pending action from its navigation entry; onPause marks it inactive and
 * calls releaseView. Subclasses override the empty hooks (key handling, release, pending actions,
 * close check). The static keyboard helpers work on the window of MainActivity.main().
 */
package com.renvira.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.metrics.RCMixpanel;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.ViewTypeImpl;

import java.util.HashMap;

public class ViewFragment extends Fragment {



    /**
     * Position in the navigation stack, where 0 is the root; ViewNavigation.addView writes it into
     * the arguments as "_viewIndex".
     */
    protected int _viewIndex = 0;
    protected String _viewId;
    protected String _collectionId;
    protected String _viewParentId;
    /**
     * True only between a valid onResume and the next onPause.
     */
    protected boolean _viewActive = false;

    public String viewId() {
        return _viewId;
    }

    public String viewParentId() {
        return _viewParentId;
    }

    public  boolean isView(int viewType) {
        return  ViewStorage.isView(_viewId, viewType);
    }

    public boolean isShared() {
        return MainActivity.isShared(_viewId);
    }

    /**
     * Returns false when either id is null, so two null ids never match.
     */
    public boolean sameView(String viewId) {
        if(viewId!=null && _viewId!=null) return viewId.equals(_viewId);
        return false;
    }
    public boolean viewActive() {
        return _viewActive;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Default hook; when it returns false, onResume redirects to "lastorpop" instead of activating
     * this view.
     */
    public boolean isViewValid() {
        return true;
    }

    /**
     * Keeps the collection id derived from the new view id so the two stay in step.
     */
    public void setViewId(String viewId) {
        _viewId = viewId;
        _collectionId = ViewTypeImpl.getCollId(_viewId);
    }

    /**
     * Sends a page-viewed event with the app area, and skips it when the area is null or empty.
     */
    private void reportToMixpanel() {
        String mixpanelAppArea = getViewAppArea();
        if (mixpanelAppArea != null && !mixpanelAppArea.isEmpty() ) {
            RCMixpanel.Companion.instance().send(RCMixpanel.Event.PAGE_VIEWED, getViewAppArea());
        }
    }
    public String getViewId() {
        return _viewId;
    }

    public String getViewAppArea() {
        // Only the root reports an area: for example index 2 returns "", so reportToMixpanel sends
        // nothing.
        if(_viewIndex>0) return "";
        return MainActivity.views().stringDescriptionForType(_viewId);
    }

    @CallSuper
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restored state means re-creation, so analytics fires only on a fresh creation and a
        // re-created view is not counted again; _viewIndex is not part of this saved state.
        if (savedInstanceState != null) {
            _viewId      = savedInstanceState.getString("_viewId");
            _collectionId = savedInstanceState.getString("_collectionId");
            _viewParentId = savedInstanceState.getString("_viewParentId");

        }
        else {
            reportToMixpanel();
        }
    }

    /**
     * Shows the keyboard for the focused view when one is attached to a window; otherwise falls
     * back to a forced toggle.
     */
    public static void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) MainActivity.main().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(imm!=null) {
            View view = MainActivity.main().getCurrentFocus();
            if(view!=null && view.getWindowToken()!=null) {
                imm.showSoftInput(view, 0);
                return;
            }
        }

        InputMethodManager im = (InputMethodManager) MainActivity.main().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * The view must be attached, because its window token is what identifies the window to hide
     * from.
     */
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) MainActivity.main().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) MainActivity.main().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(imm==null) return;
        View view = MainActivity.main().getCurrentFocus();
        // With no focused, attached view, the decor view's token is used so the keyboard still
        // closes.
        if(view==null || view.getWindowToken()==null) {
            imm.hideSoftInputFromWindow(MainActivity.main().getWindow().getDecorView().getWindowToken(), 0);
            return;
        }

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Keys present in the arguments override the fields, absent keys keep the current values, and
     * nothing changes when there are no arguments. Afterwards a missing collection id is derived
     * from the view id and a missing parent id defaults to the view's own id.
     */
    protected void loadFromState(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            _viewId        = args.containsKey("_viewId") ? args.getString("_viewId") : _viewId;
            _viewIndex     = args.containsKey("_viewIndex") ? args.getInt("_viewIndex") : _viewIndex;
            _collectionId = args.containsKey("_collectionId") ? args.getString("_collectionId") : _collectionId;
            _viewParentId = args.containsKey("_viewParentId") ? args.getString("_viewParentId") : _viewParentId;
            if(_collectionId==null) _collectionId = ViewTypeImpl.getCollId(_viewId);
            if(_viewParentId==null) _viewParentId = _viewId;
        }
    }

    protected void deactivate() {
        // do nothing
    }

    protected void releaseView() {

    }

    /**
     * Default false means the back key was not handled; ViewNavigation.onKeyBack returns this
     * value.
     */
    public boolean onKeyBack() {
        return false;
    }

    public boolean onKeyVolume(boolean down, boolean up) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // An invalid view leaves _viewActive false and hands control to the activity.
        if(!isViewValid()) {
            MainActivity.main().acivateViewForType("lastorpop", null, null);
            return;
        }
        else {
            _viewActive = true;
            // The pending action is looked up by view id and run 10 ms later through a Handler,
            // after resume has finished.
            final ViewNavigation.Info info = MainActivity.main().navigationInfoFor(_viewId);
            if(info!=null && info.pendingAction!=null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onPendingAction(info.pendingAction, info.pendingData);
                    }
                }, 10);
            }
        }
    }

    @Override
    public void onPause() {
        // The flag is cleared before releaseView so subclasses see the view as inactive;
        // exceptions are only logged so that super.onPause always runs.
        _viewActive = false;
        try {
            releaseView();
        }
        catch (Exception e) {
            Helpers.log("release", e.toString());
        }
        super.onPause();
    }

    public void setViewParentId(String viewParentId) {
        _viewParentId = viewParentId;
    }


    /**
     * State is stored through MainActivity.views(), keyed by this view's id and stack index.
     */
    public void saveViewState(String key, Object value) {
        MainActivity.views().saveState(_viewId, _viewIndex, key, value);
    }
    public void removeViewState(String key) {
        MainActivity.views().removeState(_viewId, _viewIndex, key);
    }

    /**
     * Empty hook; ViewNavigation.deactivate calls it with null before releasing the fragment.
     */
    public void saveViewFragmentState(Bundle data) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onViewCreated.
        outState.putString("_viewId",_viewId);
        outState.putString("_collectionId", _collectionId);
        outState.putString("_viewParentId", _viewParentId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void finishEdit() {
        Activity act = MainActivity.main();
        View view = act.getCurrentFocus();
        // Only an EditText loses focus; other focused views are left as they are.
        if(view instanceof EditText) {
            view.clearFocus();
        }
    }

    private boolean isRotating() {
        final Activity act = MainActivity.main();
        final int changingConfigurations = act.getChangingConfigurations();
        // Bit test on the activity's changing configurations: true when the change includes
        // orientation or screen size.
        return (changingConfigurations & ActivityInfo.CONFIG_ORIENTATION) > 0 || (changingConfigurations & ActivityInfo.CONFIG_SCREEN_SIZE)>0;
    }

    public void updateNotifications() {

    }

    public void onPendingAction(String action, HashMap<String,Object> data) {

    }

    /**
     * Default true; ViewNavigation.pop leaves the stack unchanged when this returns false.
     */
    protected boolean viewShouldClose() { return true; }
}
