/*
 * Lists the items of one smart list, fetched from the server page by page with the smart list's
 * own query and sort. The search field is disabled and the search toggle hidden, because
 * `updateView` and `updateView_` put the smart list's fixed query into the search text. Sort mode
 * and direction are copied from the smart list only while `_updateSort` is set; this flag is
 * cleared once applied, set again on a "smartlist:update" notification, and kept across state
 * saves. `reloadListView` is routed through `updateView_`, so the base reload only runs after
 * query, title and sort have been applied on the UI thread. Notification registrations follow the
 * same pattern as plain lists, plus one extra registration for "smartlist:update".
 */
package com.renvira.mobile.webonlyviews;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.CollectionSmartListObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.SyncedObject;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.protocol.CollectionItemsRequest;
import com.renvira.mobile.protocol.DataRequest;

import java.util.HashMap;
import java.util.Vector;

public class WebOnlyCollectionSmartListView extends WebOnlyPdfListView {

    /**
     * Id of the shown smart list, read from the "_smartListId" argument; while it is null
     * `isViewValid` returns false.
     */
    public String smartListId = null;

    /**
     * Registration ids from `addFor`, cleared to null once removed.
     */
    private String _notList = null;
    private String _notTools = null;
    /**
     * Separate registration for "smartlist:update" on the same listener, replaced on every
     * `updateNotifications`.
     */
    private String _notificationSmartListUpdated = null;
    /**
     * True means the next view update copies sort mode and direction from the smart list. It
     * starts true so the first update takes the smart list's sort.
     */
    private boolean _updateSort = true;

    // Notification listeners

    Notifications.NotificationEntryListener _notListenerList = new Notifications.NotificationEntryListener() {

        @Override
        public void notification(Notifications.NotificationEntry entry, String name, Object target, HashMap<String, Object> info) {

            // Both registrations deliver to this one listener, so the notification name picks the
            // branch.
            if(name.equals("tool:action")){
                String action = info.containsKey("name") ? (String)info.get("name") : null;
                String viewId = info.containsKey("viewid") ? (String)info.get("viewid") : null;
                if(action != null &&  action.equals("editSmartList:")) {
                    PdfDocManager.defaultManager().editSmartListInViewId(viewId);
                    // Stored as pending for this view; `onPendingAction` calls
                    // `editSmartListInViewId` again with the stored "viewid".
                    MainActivity.main().storePendingActionFor(_viewId, action, info);
                }
                else if(action != null && action.equals("removeSmartList:")) {
                    PdfDocManager.defaultManager().removeSmartListInViewId(viewId);
                }
            }
            else if(name.startsWith("smartlist:update")){
                // An update may change the smart list's stored sort, so the next view update reads
                // it again.
                _updateSort = true;
                // An inactive view only records in `_readyToReload` that a reload is owed.
                if(_viewActive)
                    updateView(true);
                else
                    _readyToReload = true;

            }
            else if(name.startsWith("smartlist:delete")){
                // The smart list is gone, so this view is popped.
                MainActivity.main().popViewController("",false);
            }

        }
    };

    protected void loadComponents(View view) {

        super.loadComponents(view);

        CustomEditText edit = (CustomEditText)view.findViewById(R.id.pdflist_edittext_edit);
        // The query comes from the smart list, so the user cannot edit the search text or clear
        // it.
        edit.setEnabled(false);
        edit.setClearButtonShown(false);

        RCButton toggle_search = (RCButton) view.findViewById(R.id.pdflist_searchhider);
        // Hidden here and again in `updateToogleSearch`, so the base cannot bring the toggle back.
        toggle_search.setVisibility(View.GONE);

        CustomSyncIndicatorView ivtools = (CustomSyncIndicatorView)view.findViewById(R.id.pdflist_tools);
        if(ivtools != null)
            ivtools.styleWith("tools_regular", "sync_regular", true);

        view.findViewById(R.id.pdflist_status);
        updateLabelTitle();
    }

    @Override
    protected void showSearchBy(){

        // smart lists use a fixed query, so there is no search-by menu
    }

    @Override
    protected String searchPhrase(String sp){
        return sp;
    }

    @Override
    public void onSaveInstanceState(Bundle b) {

        // `_updateSort` is saved with the id; `onViewCreated` restores it.
        b.putString("smartlistId", smartListId);
        b.putBoolean("_updateSort",_updateSort);

        super.onSaveInstanceState(b);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each registration is removed only if present and then set to null, so a repeated call
        // does nothing.
        if(_notList != null) {
            Notifications.defaultNot().removeId(_notList);
            _notList = null;
        }

        if(_notTools != null) {
            Notifications.defaultNot().removeId(_notTools);
            _notTools = null;
        }

        if(_notificationSmartListUpdated != null) {
            Notifications.defaultNot().removeId(_notificationSmartListUpdated);
            _notificationSmartListUpdated = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Restoring the flag keeps a recreated view from reading the smart list's sort again after
        // it was already applied, so a sort chosen in the view survives.
        if(savedInstanceState != null)
            _updateSort = savedInstanceState.getBoolean("_updateSort");
    }

    @Override
    protected void loadFromState(Bundle s){
        super.loadFromState(s);

        // read from params
        Bundle b = getArguments();
        if(b != null){

            // Replaces any `smartListId` set earlier with the argument value, which may be null.
            smartListId = b.getString("_smartListId");
        }
    }

    protected void updateActions(View view) {

        Vector<String[]> actions = new Vector<String[]>();
        // Sync is always offered; create, edit and remove are added only when the collection
        // allows changes.
        actions.add(new String[]{ "", "startSync:", "sync_regular", "sync_regular", "YES"});
        if(PdfDocManager.defaultManager().isChangeAllowed(_collectionId, false)) {
            actions.add(new String[]{ "", "createSmartList:", "add_regular", "smartlist_prop_create", "NO"});
            actions.add(new String[]{ "", "editSmartList:", "edit_regular", "smartlist_prop_edit", "NO"});
            actions.add(new String[]{ "", "removeSmartList:", "minus_regular", "smartlist_prop_remove", "YES"});
        }

        configureToolsWithActions(actions, view);
    }

    @Override
    public void onPendingAction(String action, HashMap<String,Object> info){
        super.onPendingAction(action, info);

        // Re-issues the edit that the "tool:action" branch stored as pending.
        if(action != null &&  action.equals("editSmartList:") && info != null) {
            String viewId = info.containsKey("viewid") ? (String) info.get("viewid") : null;
            PdfDocManager.defaultManager().editSmartListInViewId(viewId);
        }
    }

    @Override
    public void updateNotifications(){
        super.updateNotifications();

        // Old registrations are removed before new ones are added, so repeated calls do not stack
        // listeners.
        if(_notList != null) {
            Notifications.defaultNot().removeId(_notList);
            _notList = null;
        }

        if(_notTools != null) {
            Notifications.defaultNot().removeId(_notTools);
            _notTools = null;
        }

        if(smartListId != null && _notList == null){
            // One listener gets both the smart-list notifications for this id and tool actions for
            // this view's id.
            _notList = Notifications.defaultNot().addFor("smartlist:*", new String[]{smartListId}, _notListenerList);
            _notTools = Notifications.defaultNot().addFor("tool:action", new String[]{_viewId}, _notListenerList);
        }

        if(_notificationSmartListUpdated != null) {
            Notifications.defaultNot().removeId(_notificationSmartListUpdated);
            _notificationSmartListUpdated = null;
        }

        _notificationSmartListUpdated = Notifications.defaultNot().addFor("smartlist:update", new String[]{smartListId}, _notListenerList);

        // Sort is read from the list only while _updateSort is set, so a sort chosen in the view
        // survives a refresh of the registrations. A negative sort mode leaves the current sort
        // unchanged.
        CollectionSmartListObject slobj = CollectionSmartListObject.listForId(smartListId, 0);
        if(slobj != null && _updateSort) {
            int sort = slobj.sortMode();
            boolean asc = slobj.ascOrder();
            if(sort>=0) {
                _sortMode = sort;
                _sortAscending = asc;
            }
        }

    }

    public void updateLabelTitle() {
        updateView(false);
    }

    @Override
    public boolean reloadListView(MainActivity activity) {
        updateView_();
        return true;
    }

    /**
     * Same flow as `updateView_`, but it ends with `requestReloadView` when `reload` is true
     * instead of calling the base reload directly.
     */
    protected void updateView(boolean reload){

        Runnable action = new Runnable() {
            @Override
            public void run() {

                // Lookup runs inside the task on the manager's reload queue; only the view changes
                // are posted to the UI thread.
                final CollectionSmartListObject smartList = CollectionSmartListObject.listForId(smartListId, -1);

                MainActivity.main().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The posted task may run after the main activity is destroyed; it then
                        // changes nothing.
                        if(MainActivity.isMainDestroyed())
                            return;

                        if (smartList != null && smartList.valid()) {

                            // The smart list's fixed query replaces the search text, since the
                            // user cannot type one here.
                            String query = smartList.fixedQuery();
                            if (query != null) {
                                setSearchText(query,true);
                            }
                            String title = smartList.getObjectValue("name");
                            if (title != null)
                                setLabelTitle(title);

                            // Sort is taken once per set flag: a stored sort of, say, 3 ascending
                            // becomes the view's sort. A negative stored sort keeps the current
                            // one, but in both cases the flag is cleared.
                            if(_updateSort){
                                int sort = smartList.sortMode();
                                boolean asc = smartList.ascOrder();
                                if(sort>=0) {
                                    _sortMode = sort;
                                    _sortAscending = asc;
                                }
                                _updateSort = false;
                            }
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

    // same as updateView, but finishes with the base list reload
    protected void updateView_(){

        Runnable action = new Runnable() {
            @Override
            public void run() {

                // Lookup on the reload queue, result applied on the UI thread.
                final CollectionSmartListObject smartList = CollectionSmartListObject.listForId(smartListId, -1);

                MainActivity.main().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Skips all view work once the main activity is destroyed.
                        if(MainActivity.isMainDestroyed())
                            return;

                        if (smartList != null && smartList.valid()) {

                            String query = smartList.fixedQuery();
                            if (query != null) {
                                setSearchText(query,true);
                            }
                            String title = smartList.getObjectValue("name");
                            if (title != null)
                                setLabelTitle(title);

                            if(_updateSort){
                                int sort = smartList.sortMode();
                                boolean asc = smartList.ascOrder();
                                if(sort>=0) {
                                    _sortMode = sort;
                                    _sortAscending = asc;
                                }
                                _updateSort = false;
                            }
                        }

                        // The base method is called explicitly, because this class's
                        // `reloadListView` submits `updateView_` again and an unqualified call
                        // would repeat forever.
                        WebOnlyCollectionSmartListView.super.reloadListView(MainActivity.main());
                    }
                });
            }
        };
        PdfDocManager.defaultManager().reloadQueue().submit(action);
    }


    public boolean isViewValid() {

        if(smartListId == null)
            return false;

        // Validity is decided by the manager from the smart list's item id.
        return PdfDocManager.defaultManager().isObjectValidFromItemId(smartListId);
    }

    @Override
    protected void updateViewStatusLabel(boolean updateToolbar) {
        // Without a view there are no labels, so the base is not called either.
        if (getView() == null) {
            return;
        }
        super.updateViewStatusLabel(updateToolbar);

        // For these two status values the base result is left as it is.
        if (_viewStatus == 0 || _viewStatus == 2) {
            return;
        }

        // A true result means the collection-level handler already set the label.
        if (updateViewStatusLabelForColl(updateToolbar)) {
            return;
        }

        if (listedCount() == 0) {
            // An empty result with no filter and no search shows the smart-list message; otherwise
            // the generic no-articles text is shown.
            if (_filterMode == 0 && _currentSearchString.length() <= 0) {
                setMessageVisible(true, R.string.list_messsage_noarts_smartlists, true, 0);
            } else {
                setMessageVisible(true, R.string.list_messsage_noarts, true, 0);
            }
        } else {
            setMessageVisible(false, "", true, 0);
        }
    }

    @Override
    protected void updateToogleSearch(View view){
        super.updateToogleSearch(view);

        // Without an explicit view the current one is used, and nothing happens if neither exists.
        if(view == null)
            view = getView();

        if(view == null)
            return;

        RCButton toggle_search = (RCButton) view.findViewById(R.id.pdflist_searchhider);
        // Hidden after the base call, so the toggle stays hidden whatever the base set.
        toggle_search.setVisibility(View.GONE);
    }

    protected void fetchListValues() {

        // With no search string, which here normally holds the fixed query, nothing is fetched.
        if(_currentSearchString == null)
            return;

        // The smart list is addressed by its remote id, and the query is URI-encoded before the
        // request.
        String listItemId = SyncedObject.remoteId(this.smartListId);
        String queryStr = Uri.encode(_currentSearchString);
        CollectionItemsRequest req = CollectionItemsRequest.requestForSmartList(null, _collectionId, listItemId, queryStr, _sortMode, _sortAscending, fetchSize, scrollId);
        if (req.startBlocked() == DataRequest.RequestStatusOk) {
            // The scroll id is kept so the next call continues with the following page.
            scrollId = req.scrollId;
            RCJSONObject json = req.responseJSONObject(true);

            // A response without "total" counts as 0; errors skip processing and go to the shared
            // handler.
            itemsTotal = (json.has("total") ? json.numberForKey("total").intValue() : 0);
            processItems(json.arrayForKey("items"));
        } else {
            handleErrorForReq(req);
        }
    }

}
