/*
 * Lists the items of one collection list, fetched from the server one page at a time with the
 * current search text, sort and scroll position. `loadFromState` takes `listId` from the
 * arguments, and `updateNotifications` then registers one listener for "list:*" notifications on
 * that id and for "tool:action" notifications on this view's id; `onDestroy` removes both. The
 * listener passes edit and remove tool actions to `PdfDocManager`, refreshes the view when the
 * list is updated, and closes the view when the list is deleted. `updateView` looks up the list on
 * the manager's reload queue and applies its name as title on the UI thread.
 */
package com.renvira.mobile.webonlyviews;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.CollectionListObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.SyncedObject;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.protocol.CollectionItemsRequest;
import com.renvira.mobile.protocol.DataRequest;

import java.util.HashMap;
import java.util.Vector;

public class WebOnlyCollectionListView extends WebOnlyPdfListView {

    /**
     * Id of the shown list, read from the "_listId" argument; while it is null `isViewValid`
     * returns false and `updateNotifications` registers nothing.
     */
    public String listId = null;

    /**
     * Registration ids returned by `addFor`, kept so `updateNotifications` and `onDestroy` can
     * remove them; null while nothing is registered.
     */
    private String _notList = null;
    private String _notTools = null;

    // Notification listeners

    Notifications.NotificationEntryListener _notListenerList = new Notifications.NotificationEntryListener() {

        @Override
        public void notification(Notifications.NotificationEntry entry, String name, Object target, HashMap<String, Object> info) {

            // Both registrations deliver to this one listener, so the notification name decides
            // which branch runs.
            if(name.equals("tool:action")){
                String action = info.containsKey("name") ? (String)info.get("name") : null;
                String viewId = info.containsKey("viewid") ? (String)info.get("viewid") : null;
                if(action != null &&  action.equals("editList:")) {
                    PdfDocManager.defaultManager().editListInViewId(viewId);
                    // Besides starting the edit now, the action is stored as pending for this
                    // view; `onPendingAction` later calls `editListInViewId` again with the same
                    // "viewid".
                    MainActivity.main().storePendingActionFor(_viewId, action, info);
                }
                else if(action != null && action.equals("removeList:")) {
                    PdfDocManager.defaultManager().removeListInViewId(viewId);
                }
            }
            else if(name.startsWith("list:update")){
                // An inactive view is not reloaded; `_readyToReload` records that a reload is owed
                // instead.
                if(_viewActive)
                    updateView(true);
                else
                    _readyToReload = true;
            }
            else if(name.startsWith("list:delete")){
                // The list no longer exists, so this view is popped instead of refreshed.
                MainActivity.main().popViewController("",false);
            }
        }
    };

    protected void loadComponents(View view) {

        // The base builds the common list controls first; the lookups below rely on them being in
        // place.
        super.loadComponents(view);

        CustomEditText edit = view.findViewById(R.id.pdflist_edittext_edit);
        edit.addCustomTextWatcher(_editWatcher);

        CustomSyncIndicatorView ivtools = view.findViewById(R.id.pdflist_tools);
        if(ivtools != null)
            ivtools.styleWith("tools_regular", "sync_regular", true);

        view.findViewById(R.id.pdflist_status);

        // Sets the title without a reload; the lookup itself runs later on the reload queue.
        updateLabelTitle();
    }

    /**
     * Does nothing until the view exists.
     */
    public void setListViewTitle(String title) {

        if(getView() != null) {

            EditText edit = (EditText) getView().findViewById(R.id.pdflist_edittext_edit);
            if (edit != null) {
                // Hint is the search resource text, a space, the title and "...": a title
                // "Reading" gives "<search text> Reading...".
                String s = MainActivity.main().getString(R.string.search_articles_list) + " ";
                s += title;
                s += "...";
                edit.setHint(s);
            }

            // `_title` is stored even when the title label is missing from the layout.
            _title = title;
            TextView titleLabel = (TextView) getView().findViewById(R.id.pdflist_title);
            if (titleLabel != null && _title != null)
                titleLabel.setText(title);
        }

    }

    public void updateLabelTitle() {
        updateView(false);
    }

    /**
     * The list lookup runs as a task on the manager's reload queue, and the UI changes are posted
     * back with `runOnUiThread`; `reload` decides whether `requestReloadView` follows the title
     * update.
     */
    protected void updateView(boolean reload) {

        Runnable action = new Runnable() {
            @Override
            public void run() {

                // Looked up inside the queued task, so the result reflects the list at the time
                // the task runs, not when `updateView` was called.
                final CollectionListObject list = CollectionListObject.listForId(listId, -1);

                MainActivity.main().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The posted task may run after the main activity is gone; it then touches
                        // no views.
                        if(MainActivity.isMainDestroyed())
                            return;

                        // An invalid or missing list leaves the current title as it is.
                        if (list != null && list.valid()) {
                            String title = list.getObjectValue("name");
                            if (title != null)
                                setListViewTitle(title);
                        }

                        if (reload) {
                            requestReloadView(MainActivity.main());
                        }
                    }
                });
            }
        };
        PdfDocManager.defaultManager().reloadQueue().submit(action);
    }

    @Override
    public void onSaveInstanceState(Bundle b) {

        // Only the id is saved here; everything else is left to the base.
        b.putString("listId", listId);

        super.onSaveInstanceState(b);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both registrations are dropped so the listener no longer reaches a destroyed view.
        Notifications.defaultNot().removeId(_notList);
        Notifications.defaultNot().removeId(_notTools);

        _notList = null;
        _notTools = null;
    }

    @Override
    protected void loadFromState(Bundle s){
        super.loadFromState(s);

        // read from params
        Bundle b = getArguments();
        if(b != null){

            // Replaces any `listId` set earlier with the argument value, which may be null.
            listId = b.getString("_listId");
        }
    }


    @Override
    public void updateNotifications(){
        super.updateNotifications();

        // Old registrations are removed first, so repeated calls do not stack listeners.
        Notifications.defaultNot().removeId(_notList);
        Notifications.defaultNot().removeId(_notTools);
        _notList = null;
        _notTools = null;

        if(listId != null) {
            _notList = Notifications.defaultNot().addFor("list:*", new String[]{listId}, _notListenerList);
            _notTools = Notifications.defaultNot().addFor("tool:action", new String[]{_viewId}, _notListenerList);
        }
    }

    protected void updateActions(View view) {

        Vector<String[]> actions = new Vector<String[]>();
        // The sync entry is always offered; create, edit and remove are added only when the
        // collection allows changes.
        actions.add(new String[]{ "", "startSync:", "sync_regular", "sync_regular", "YES"});

        if(PdfDocManager.defaultManager().isChangeAllowed(_collectionId, false)) {
            actions.add(new String[]{ "", "createList:", "list_plus_solid", "list_prop_create", "NO"});
            actions.add(new String[]{ "", "editList:", "edit_regular", "list_prop_edit", "NO"});
            actions.add(new String[]{ "", "removeList:", "minus_regular", "list_prop_remove", "YES"});
        }

        configureToolsWithActions(actions, view);
    }

    @Override
    public void onPendingAction(String action, HashMap<String,Object> info){
        super.onPendingAction(action, info);

        // Re-issues the edit that the "tool:action" branch stored as pending, using the stored
        // "viewid".
        if(action != null &&  action.equals("editList:") && info != null) {
            String viewId = info.containsKey("viewid") ? (String) info.get("viewid") : null;
            PdfDocManager.defaultManager().editListInViewId(viewId);
        }
    }

    public boolean isViewValid() {

        if(listId == null)
            return false;

        // Validity is decided by the manager from the list's item id.
        return PdfDocManager.defaultManager().isObjectValidFromItemId(listId);
    }

    @Override
    protected void updateViewStatusLabel(boolean updateToolbar) {
        // Without a view there are no labels to update, so the base is not called either.
        if (getView() == null) {
            return;
        }
        super.updateViewStatusLabel(updateToolbar);

        // For these two status values the base result is left untouched.
        if (_viewStatus == 0 || _viewStatus == 2) {
            return;
        }

        // A true result means the collection-level handler has already set the label.
        if (updateViewStatusLabelForColl(updateToolbar)) {
            return;
        }

        if (listedCount() == 0) {
            // With no filter and no search an empty result means the list itself is empty, so the
            // list-specific message is shown; otherwise the generic no-articles text is shown.
            if (_filterMode == 0 && _currentSearchString.length() <= 0) {
                setMessageVisible(true, R.string.list_messsage_noarts_lists, true, 0);
            } else {
                setMessageVisible(true, R.string.list_messsage_noarts, true, 0);
            }
        } else {
            setMessageVisible(false, "", true, 0);
        }
    }

    protected void fetchListValues() {

        // With no search string no request is made and the current items stay.
        if(_currentSearchString == null)
            return;

        // The search text is URI-encoded and the list is addressed by its remote id, as given by
        // `SyncedObject.remoteId`.
        String searchStr = Uri.encode(_currentSearchString);
        String listItemId = SyncedObject.remoteId(this.listId);

        CollectionItemsRequest req = CollectionItemsRequest.requestForList(null, _collectionId, listItemId, searchStr, _sortMode, _sortAscending, fetchSize, scrollId);
        if (req.startBlocked() == DataRequest.RequestStatusOk) {
            // The returned scroll id is kept so the next call fetches the following page.
            scrollId = req.scrollId;
            RCJSONObject json = req.responseJSONObject(true);

            // A response without "total" counts as 0 items in total.
            itemsTotal = (json.has("total") ? json.numberForKey("total").intValue() : 0);
            processItems(json.arrayForKey("items"));
        } else {
            // On any status other than OK the items are not processed and the request goes to the
            // shared error handling.
            handleErrorForReq(req);
        }
    }
}
