/*
 * Keeps, for one view id, a stack of Info entries describing fragments, and shows only the top one
 * in R.id.main_content by replacing whatever is there. Each entry's userData bundle is passed as
 * the fragment arguments and also serves as per-view state that other code reads and edits by
 * stack index. _lastView records the guid of the entry last committed, so activate skips redundant
 * commits; pop, popToRoot and deactivate clear it. For list view types, the first push subscribes
 * to collection notifications. These either make the visible PdfListView refresh or drop the
 * root's cached "_listedItems" so the list is rebuilt later.
 */
package com.renvira.mobile.views;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.listviews.PdfListView;
import com.renvira.mobile.listviews.RecomendationsListView;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.ViewTypeImpl;

import java.util.HashMap;
import java.util.Vector;

public class ViewNavigation {

    /**
     * Operation codes chosen by callers; setOperationAnim turns them into animations, and REPLACE
     * and NONE both use no transition.
     */
    private static final int OPER_NONE    = 0;
    private static final int OPER_PUSH    = 1;
    private static final int OPER_POP     = 2;
    private static final int OPER_REPLACE = 3;


    /**
     * One stack entry. userData becomes the fragment arguments and holds saved view state;
     * viewGuid tells entries apart for activate; ViewFragment.onResume reads the pending action
     * and data.
     */
    public static class Info {
        public String viewId;
        public Class  viewClass;
        public Bundle userData;
        public HashMap<String, Object> values;
        public String  viewGuid;
        public int viewIndex=0;
        public String pendingAction = null;
        public HashMap<String,Object> pendingData = null;
    }

    /**
     * Index 0 is the root and the last element is the visible top; each entry's viewIndex equals
     * its position when it was added.
     */
    private Vector<Info> _stack = new Vector<Info>();
    String _viewId;
    /**
     * Guid of the committed top, or null when nothing of this navigation is shown; the
     * notification listener treats null as inactive.
     */
    String _lastView = "";
    /**
     * Registration id from Notifications; a non-null value stops addView from registering a second
     * listener.
     */
    private String _notificationCollection;
    protected Notifications.NotificationEntryListener _notListener = null;

    public ViewNavigation(String viewId) {
        _viewId = viewId;
    }
    @Override
    protected void finalize() throws Throwable {
        destroyNavigation();
        super.finalize();
    }
    /**
     * Unregisters the collection listener and empties the stack.
     */
    public void destroyNavigation() {
        if(_notificationCollection!=null) {
            Notifications.defaultNot().removeId(_notificationCollection);
        }
        _stack.removeAllElements();
    }

    /**
     * Does nothing without a live main activity; otherwise adds the entry and shows it, sliding
     * only when animated.
     */
    public void pushView(Class viewClass, Bundle data, boolean animated) {
        if(MainActivity.main()==null || MainActivity.isMainDestroyed()) return;
        addView(viewClass, data, animated);
        activate(null, animated ? OPER_PUSH : OPER_NONE);
    }

    protected void addView(Class viewClass, Bundle data, boolean animated) {
        if (MainActivity.main() == null ) return;

        Info info = new Info();
        info.viewId = _viewId;
        info.viewGuid = Settings.Companion.generateNewGUID();
        // The index is the size before adding: an empty stack gives 0 and three entries give 3.
        // Writing it into userData lets the fragment's loadFromState pick it up.
        info.viewIndex = _stack.size();
        info.viewClass = viewClass;
        info.userData = data;
        if(info.userData==null)
            info.userData = new Bundle();

        info.userData.putInt("_viewIndex", info.viewIndex);


        _stack.add(info);

        // Registers only for the first entry of a list-type view, and only once.
        if (_stack.size() == 1 && _notificationCollection == null && ViewTypeImpl.isList(ViewTypeImpl.viewType(_viewId))) {
            String collId = ViewTypeImpl.getCollId(_viewId);
            _notListener = new Notifications.NotificationEntryListener() {

                @Override
                public void notification(Notifications.NotificationEntry notEntry, String action, Object o, HashMap<String, Object> parameters) {
                    if (action == null)
                        return;

                    // Events without an action or parameters are ignored.
                    if(parameters==null) return;

                    if (action.equals("collection:busy")) {
                        Boolean busy = true;
                        // Busy defaults to true when the event has no "busy" key, and it is
                        // forwarded only to a visible PdfListView.
                        if (parameters.containsKey("busy"))
                            busy = (Boolean) parameters.get("busy");
                        if(_lastView!=null) {
                                ViewFragment fragment = activeView();
                                if(fragment instanceof PdfListView) {
                                    PdfListView listFragment = (PdfListView) fragment;
                                    listFragment.requestUpdateBusyView(busy);
                                }
                        }

                    }
                    else if (action.startsWith("collection:upda")) {
                        // Update events never touch a visible PdfListView. Otherwise the root's
                        // cached list is dropped unless an Integer "filter" differs from the
                        // root's "_filterMode": for example, stored mode 2 with filter 1 keeps the
                        // cache. A missing "_filterMode" reads as 0.
                        Boolean reset = false;
                        if (parameters.containsKey("clear"))
                            reset = (Boolean) parameters.get("clear");

                        // view not active: drop the cached item list
                        if(_lastView==null) {
                            removeState(0, "_listedItems");
                            return;
                        }

                        ViewFragment fragment = activeView();
                        if(!(fragment instanceof PdfListView)) {

                            if(parameters.containsKey("filter")) {
                                Object filtermode = parameters.get("filter");
                                if(filtermode instanceof Integer) {
                                    int mode = getStateInteger(0, "_filterMode");
                                    if( (Integer)filtermode!=mode) return;
                                }
                            }
                            removeState(0, "_listedItems");
                        }
                    }
                    else if (action.startsWith("collection:items")) {
                        // Items events make a visible PdfListView reload, clearing it when "clear"
                        // is true (default false); in all other cases the root's cache is dropped.
                        Boolean reset = false;
                        if (parameters.containsKey("clear"))
                            reset = (Boolean) parameters.get("clear");

                        // view not active: drop the cached item list
                        if(_lastView==null) {
                            removeState(0, "_listedItems");
                            return;
                        }

                        ViewFragment fragment = activeView();
                        if(fragment instanceof PdfListView) {

                            PdfListView listFragment = (PdfListView) fragment;
                            listFragment.requestUpdateListView(reset);
                        }
                        else {
                            removeState(0, "_listedItems");
                        }
                    }


                }
            };
            // Subscribes to all "collection:" actions for this view's collection id.
            _notificationCollection = Notifications.defaultNot().addFor("collection:*", new String[]{collId}, _notListener);
        }


    }

    /**
     * A visible list removes the row itself. Otherwise the root's cached row ids lose that id and
     * "itemsTotal" is decremented, but only if that key exists.
     */
    public void removeItemForRowId(Integer rowId) {
        ViewFragment fragment = activeView();
        if(fragment instanceof PdfListView) {
            PdfListView listFragment = (PdfListView) fragment;
            listFragment.requestRemoveItemForRowId(rowId,true);
        }
        else {
            removeStateItemInteger(0, "_listedItems", rowId);
            addStateInteger(0, "itemsTotal", -1);
        }
    }

    /**
     * Push slides in from the right and pop from the left; the same pair is set for enter/exit and
     * for pop-enter/pop-exit.
     */
    private void setOperationAnim(FragmentTransaction transaction, int operation) {
        if (operation == OPER_PUSH ) {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_left);
        }
        else if (operation == OPER_POP) {
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_right);


        }
        else if(operation==OPER_REPLACE) {
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        }
        else {
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        }
    }


    private void activate(Bundle data, int operation) {
        // No fragment work once the activity is destroyed, and nothing to show on an empty stack.
        if(MainActivity.isMainDestroyed() || MainActivity.main().getLifecycle().getCurrentState().equals(Lifecycle.State.DESTROYED)) return;
        if (_stack.size() <= 0) return;

        Info info = _stack.lastElement();

        if (data != null) {
            // Extra data is merged into the top entry before committing, so the new fragment sees
            // it in its arguments.
            info.userData.putAll(data);
        }


        // The top entry is already committed; makeActive then only merges data.
        if(info.viewGuid.equals(_lastView) ) {
            return;
        }

        FragmentManager fm = MainActivity.main().getSupportFragmentManager();
        if (fm.isDestroyed()) return;


        // Empties the back stack so the container holds only the replaced fragment; these
        // transactions are not added to the back stack.
        while(fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        }

        _lastView = info.viewGuid;

        FragmentTransaction transaction = fm.beginTransaction();
        setOperationAnim(transaction, operation);

        // The FragmentManager creates the fragment from its class with userData as arguments;
        // commit runs asynchronously.
        transaction.replace(R.id.main_content, info.viewClass, info.userData);
        transaction.commit();

    }

    /**
     * Pops without animation or activation, then pushes without animation; both OPER_ comparisons
     * evaluate to false. If pop declines (single entry or viewShouldClose false), the push still
     * lands on top.
     */
    public void replaceView(Class viewClass, Bundle data) {
        if(MainActivity.main()==null || MainActivity.isMainDestroyed()) return;
        pop(OPER_NONE==OPER_POP,false);
        pushView(viewClass, data, OPER_NONE==OPER_PUSH);
    }

    /**
     * Keeps only the first entry and shows it again only when this navigation's view id is the
     * active type; otherwise the null _lastView makes a later activate commit it.
     */
    public void popToRoot(boolean animated) {
        if (_stack.size() <= 1 || MainActivity.isMainDestroyed())
            return;

        Info rootInfo = _stack.firstElement();
        FragmentManager fm = MainActivity.main().getSupportFragmentManager();
        // Leaves at most one back stack entry.
        while (fm.getBackStackEntryCount() > 1) {
            fm.popBackStackImmediate();
        }

        _lastView = null;
        _stack.removeAllElements();
        _stack.add(rootInfo);

        String mainViewId = MainActivity.views().activeType();
        if (mainViewId == null || !_viewId.equals(mainViewId) )
            return;

        activate(null, OPER_NONE);
    }

    /**
     * With more than one entry, hides the keyboard and asks the top fragment whether it may close.
     * A refusal leaves everything unchanged. With a single entry and activate true, the activity
     * is asked to activate type "".
     */
    public void pop(boolean animated, boolean activate) {

        if(MainActivity.isMainDestroyed() ) return;
        if (_stack.size() > 1) {

            ViewFragment fragment = activeView();
            ViewFragment.hideKeyboard();
            if(fragment!=null) {
                if(!fragment.viewShouldClose()) return;
            }

            FragmentManager fm = MainActivity.main().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0)
                fm.popBackStackImmediate();

            // Clearing the guid forces the next activate to commit the new top.
            _lastView = null;
            _stack.remove(_stack.size() - 1);

            // The new top is shown only when requested and when this navigation's view is the
            // active type.
            String mainViewId = MainActivity.views().activeType();
            if (activate && mainViewId != null && _viewId.equals(mainViewId))
                activate(null, animated ? OPER_POP: OPER_NONE);
        }
        else {
            if(activate) {
                MainActivity.main().acivateViewForType("", null, null);
            }
        }
    }

    public PdfListView  getListView() {
        ViewFragment fragment = activeView();
        if(fragment!=null && fragment instanceof PdfListView) {
            return (PdfListView) fragment;
        }
        return null;
    }

    public int size() {
        return _stack.size();
    }


    public boolean onKeyBack() {
        ViewFragment fragment = activeView();
        if(fragment!=null) {
            return fragment.onKeyBack();
        }
        return false;
    }

    public String getViewId() {
        return _viewId;
    }


    public void makeActive(Bundle values ) {
        activate(values, OPER_NONE);
    }

    public void updateNotifications() {
        // Needs a fragment in main_content, because activeView returns null when the container is
        // empty.
        activeView().updateNotifications();
    }

    /**
     * Whatever fragment occupies the shared container, cast to ViewFragment; it belongs to
     * whichever navigation committed last.
     */
    public ViewFragment activeView() {
        FragmentManager fm = MainActivity.main().getSupportFragmentManager();
        return (ViewFragment) fm.findFragmentById(R.id.main_content);
    }


    /**
     * Adds only to an existing key: "itemsTotal" 10 with -1 becomes 9; a missing key or bad index
     * returns false.
     */
    private boolean addStateInteger(int viewIndex, String key, int value) {
        if(viewIndex<0 || viewIndex>=_stack.size()) return false;

        Info info = _stack.get(viewIndex);
        if(!info.userData.containsKey(key)) return false;
        int ivalue = info.userData.getInt(key);
        ivalue += value;
        info.userData.putInt(key, ivalue);
        return true;
    }

    /**
     * Removes the first match only: [4, 7, 7] without 7 becomes [4, 7]. Returns false for a bad
     * index, a missing key or an absent value.
     */
    public boolean removeStateItemInteger(int viewIndex, String key, Integer value) {

        if(viewIndex<0 || viewIndex>=_stack.size()) return false;

        Info info = _stack.get(viewIndex);

        int[] ivalue = null;
        if(info.userData.containsKey(key)) ivalue = info.userData.getIntArray(key);

        if(ivalue==null) return false;

        int i=0;
        int index = -1;
        for(i=0; i<ivalue.length; i++) {
            if(ivalue[i]==value) {
                index = i;
                break;
            }
        }

        if(index==-1 || ivalue.length==0) return false;

        // The new array is one shorter and keeps the order of the remaining ids.
        int[] nvalue = new int[ivalue.length-1];
        int j = 0;
        for(i=0; i<ivalue.length; i++) {
            if(i == index) continue;
            nvalue[j] = ivalue[i];
            j++;
        }

        _stack.get(viewIndex).userData.putIntArray(key, nvalue);
        return true;
    }

    /**
     * Returns -1 for an index outside the stack; a missing key gives the Bundle default 0.
     */
    public int getStateInteger(int viewIndex, String key) {
        if(viewIndex<0 || viewIndex>=_stack.size()) return -1;
        return _stack.get(viewIndex).userData.getInt(key);
    }
    public boolean removeState(int viewIndex, String key) {
        if(viewIndex<0 || viewIndex>=_stack.size()) return false;
        _stack.get(viewIndex).userData.remove(key);
        return true;
    }
    public boolean saveState(int viewIndex, Bundle userData) {
        if(viewIndex<0 || viewIndex>=_stack.size()) return false;
        _stack.get(viewIndex).userData.putAll(userData);
        return true;
    }
    /**
     * Stores only Integer, String, Double, Boolean and int[]; any other value, null included,
     * returns false and stores nothing.
     */
    public boolean saveState(int viewIndex, String key, Object value) {
        if(viewIndex<0 || viewIndex>=_stack.size()) return false;
        if(value instanceof Integer) _stack.get(viewIndex).userData.putInt(key, (int)value);
        else if(value instanceof String) _stack.get(viewIndex).userData.putString(key, (String)value);
        else if(value instanceof  Double) _stack.get(viewIndex).userData.putDouble(key, (double) value);
        else if(value instanceof  Boolean) _stack.get(viewIndex).userData.putBoolean(key, (boolean) value);
        else if(value instanceof  int[]) _stack.get(viewIndex).userData.putIntArray(key, (int[]) value);
        else return false;
        return true;
    }

    public Info getLastInfo() {
        if (_stack.size() <= 0) return null;
        return _stack.lastElement();
    }

    /**
     * Lets the fragment save its state and clears the stored list or recommendation states for
     * this view type. Then it releases and deactivates the fragment and resets _lastView, so the
     * next makeActive commits again.
     */
    public void deactivate() {

        ViewFragment fragment = activeView();
        if(fragment!=null) fragment.saveViewFragmentState(null);

        int vtype = ViewTypeImpl.viewType(_viewId);
        if(ViewTypeImpl.isList(vtype)) {
            PdfListView.clearStates(this);
        }
        // view type 9: recommendations list
        if(vtype==ViewTypeImpl.ViewType_Recomendations ) {
            RecomendationsListView.clearStates(this);
        }

        if(fragment!=null) {
            fragment.releaseView();
            fragment.deactivate();
        }

        _lastView = null;
    }

    /**
     * Returns false when the index is beyond the stack; otherwise it checks that entry's stored
     * view id.
     */
    public boolean isViewValid(boolean checkdefaultview, int index) {
        if(_stack.size()==0) return false;
        if(_stack.size()<=index) return false;
        String viewId = _stack.get(index).viewId;
        return ViewStorage.validViewForType(viewId, checkdefaultview);
    }

    public boolean onKeyVolume(boolean down, boolean up) {
        ViewFragment fragment = activeView();
        if(fragment!=null) {
            return fragment.onKeyVolume(down, up);
        }
        return false;
    }
}
