/*
 * Shows an organization collection that the user can join. The collection id and JSON come from
 * fragment arguments, and the collection's items are listed through remote paged requests. A join
 * button sits above the list. Tapping it runs OrganizationCollJoinRequest on a background thread
 * under a progress indicator and rotation lock. On success the collection is registered, a
 * "collection:update" notification is sent, sync starts, this view is popped and the joined
 * collection is opened. A help overlay is shown once, after items first appear.
 */
package com.renvira.mobile.webonlyviews;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.HelpOverlay;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.misc.StoredViewSession;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.protocol.CollectionItemsRequest;
import com.renvira.mobile.protocol.DataRequest;
import com.renvira.mobile.protocol.OrganizationCollJoinRequest;
import com.renvira.mobile.sync.RCSyncManager;

import java.util.HashMap;
import java.util.Vector;

public class WebOnlyOrgCollView extends WebOnlyPdfListView {

    // state
    private RCJSONObject _collectionData = new RCJSONObject();
    /**
     * Static, so the value is shared by every instance. loadComponents sets it back to true, and
     * updateDone clears it once items have been listed.
     */
    private static boolean _showOverlay = true;

    // misc
    private View.OnClickListener _touchedOrgCollectionJoin = new View.OnClickListener() {

        @Override
        public void onClick(View aView) {
            // The handler ignores the tap unless the view is an RCButton whose userData is a
            // non-empty JSON object with a non-empty "id".
            if (!(aView instanceof RCButton))
                return;

            RCButton button = (RCButton) aView;
            if (!(button.userData instanceof RCJSONObject))
                return;

            final RCJSONObject collection = (RCJSONObject) button.userData;
            if (collection.length() == 0)
                return;

            final String collid = collection.stringForKey("id");
            if ((collid == null) || (collid.length() == 0))
                return;

            String collname = collection.stringForKey("name");
            // A missing name becomes an empty string, so the progress message still shows its
            // fixed prefix.
            if (collname == null)
                collname = "";

            String msg = MainActivity.main().getString(R.string.organization_page_join_message) + collname;
            MainActivity.main().showProgress(true, msg);

            // Rotation stays locked while the join runs. The finally block unlocks it on every
            // path, including when an exception is thrown.
            Helpers.setScreenRotationLock(1, 1);

            // A separate thread is used because startBlocked waits for the response.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        OrganizationCollJoinRequest req = OrganizationCollJoinRequest.request(null, collid, collection);

                        int result = req.startBlocked();
                        // Progress is hidden as soon as the request returns, before the result is
                        // examined, so every outcome clears it.
                        MainActivity.main().hideProgress();

                        if (result == DataRequest.RequestStatusOk)
                        {
                            RCJSONObject rider = req.responseJSONObject(false);
                            RCJSONObject data = rider.jsonObjectFor("collection");

                            // handleCollectionUpdated returns early if the "collection" object is
                            // missing or empty, so a successful reply without data changes
                            // nothing.
                            handleCollectionUpdated(collid, data);
                        } else if (result == DataRequest.RequestStatusNoConn) {
                            Helpers.showAlert(R.string.internet_connection_error, R.string.internet_connection_title);
                        } else {
                            Helpers.showAlert(R.string.organization_join_warning_message, R.string.organization_join_warning_title);
                        }
                    }
                    catch (Exception e) {
                        // Exceptions are reported and swallowed; the finally block still releases
                        // the rotation lock.
                        MainActivity.sentryError(e);
                    }
                    finally {
                        Helpers.setScreenRotationLock(0, 0);
                    }
                }
            }).start();

        }

    };

    @Override
    protected void loadComponents(View view) {
        _showOverlay = true;

        MainActivity context = MainActivity.main();
        _title = context.getString(R.string.provider_localib);

        super.loadComponents(view);

        CustomSyncIndicatorView sync = view.findViewById(R.id.pdflist_tools);
        if (sync != null)
            sync.styleWith("sync_regular", "sync_regular", true);

        CustomEditText edittext = view.findViewById(R.id.pdflist_edittext_edit);
        edittext.addCustomTextWatcher(_editWatcher);
        edittext.setHint(MainActivity.isTablet ? R.string.search_articles_lib : R.string.search_articles);

        view.findViewById(R.id.pdflist_status);
        // Both the title and the join button read _collectionData, which holds "{}" when the
        // arguments carried no collection data.
        updateLabelTitle(view);
        addJoinMessage(view);
    }

    @Override
    protected void loadFromState(Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Each argument is used only when its key is present; otherwise the current field
            // value is kept.
            _viewId = (arguments.containsKey("_viewId") ? arguments.getString("_viewId") : _viewId);
            _viewParentId = (arguments.containsKey("_viewParentId") ? arguments.getString("_viewParentId") : _viewParentId);
            _collectionId = (arguments.containsKey("_collectionId") ? arguments.getString("_collectionId") : _collectionId);
            _collectionData = RCJSONObject.create(arguments.containsKey("_collectionData") ? arguments.getString("_collectionData") : "{}");
            // When the arguments give no collection id, it is derived from the view id.
            if ((_collectionId == null) || (_collectionId.length() == 0))
                _collectionId = ViewTypeImpl.getCollId(_viewId);
        }

        // Arguments are applied before the base state load, so the base class sees the updated
        // ids.
        super.loadFromState(savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();

        // run updateDone shortly after resuming
        Handler handler = new Handler();
        // updateDone runs after a 10 ms delay, posted to the looper of the thread that called
        // onResume.
        handler.postDelayed(new Runnable() {
            public void run() {
                updateDone();
            }
        }, 10);
    }
    @Override
    protected void updateActions(View view) {

        Vector<String[]> actions = new Vector<>();
        actions.add(new String[]{"", "startSync:", "sync_regular", "sync_regular", "YES"});
        configureToolsWithActions(actions, view);
    }
    @Override
    protected void updateViewStatusLabel(boolean scrolling) {

        if (getView() == null)
            return;

        super.updateViewStatusLabel(scrolling);

        if (updateViewStatusLabelForColl(scrolling))
            return;

        // When the list is empty only because a filter or search is active, the method returns
        // without updating the icon. With no filter and no search, the icon is updated even for an
        // empty list.
        if (listedCount() == 0) {
            if (!(_filterMode == 0 && _currentSearchString.length() <= 0))
                return;
        }

        updateViewStatusIcon();
    }

    @Override
    public void updateDone() {

        super.updateDone();

        // check if we have a help overlay
        int[] items = listedItems();

        // The overlay is considered only once items are listed. The flag is cleared even when the
        // "main" overlay is disabled, so the check runs at most once per load.
        if (_showOverlay && items.length > 0) {
            if (HelpOverlay.defaultOverlay().enabled("main")) {
                // The overlay appears 500 ms later rather than during the update itself.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HelpOverlay.defaultOverlay().showCurrent(false);
                    }
                }, 500);
            }
            _showOverlay = false;
        }
    }
    @Override
    public void updateLabelTitle() {

        View view = getView();
        if (view == null)
            return;

        updateLabelTitle(view);
    }

    @Override
    protected void fetchListValues() {

        if (_currentSearchString == null)
            return;

        boolean trashed = false;
        boolean deleted = false;

        String searchString = Uri.encode(_currentSearchString);

        // Both the trashed and the deleted flags are false for this listing. The scroll id and
        // total are handled as in the other paged lists.
        CollectionItemsRequest req = CollectionItemsRequest.requestForItems(null, _collectionId, searchString, _sortMode, _sortAscending, trashed, deleted, fetchSize, scrollId);

        int result = req.startBlocked();
        if (result == DataRequest.RequestStatusOk) {
            scrollId = req.scrollId;

            RCJSONObject response = req.responseJSONObject(true);
            itemsTotal = (response.has("total") ? response.numberForKey("total").intValue() : 0);

            processItems(response.arrayForKey("items"));
        }
        else
            handleErrorForReq(req);
    }

    /* join message */

    private void addJoinMessage(View view) {

        View optional = view.findViewById(R.id.pdflist_optional);
        if (optional == null)
            return;

        // The optional area is made visible and turned into the join button on every load.
        optional.setVisibility(View.VISIBLE);

        RCButton button = optional.findViewById(R.id.pdflist_optional_button);
        RCStyle.styleOrgButton(button, "join_regular", R.string.organization_page_join, true);
        // The join listener reads the collection JSON from userData, so the button has to carry
        // _collectionData.
        button.userData = _collectionData;
        button.setOnClickListener(_touchedOrgCollectionJoin);
    }

    public void updateLabelTitle(View view) {

        RCJSONObject data = _collectionData;
        if (data == null)
            return;

        String title = data.stringForKey("name");

        TextView label = view.findViewById(R.id.pdflist_title);
        // The plain title label is hidden. A back button takes its place, shows the collection
        // name and pops to _viewParentId.
        label.setVisibility(View.GONE);

        RCButton button = view.findViewById(R.id.pdflist_title_back);
        button.setVisibility(View.VISIBLE);
        button.setTextSizePx(MainActivity.context().getResources().getDimensionPixelSize(R.dimen.toolbar_text_size));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.main().popViewController(_viewParentId, true);
            }
        });

        RCStyle.styleToolbarButton(button, "left_regular", title);
    }

    private void handleCollectionUpdated(String collid, RCJSONObject json) {

        if ((collid == null) || (collid.length() == 0) || (json == null) || (json.length() == 0))
            return;

        /* reset stored viewcontrollers */
        StoredViewSession.Companion.sessions().reset(_viewParentId, "page");

        /* update collection list */
        CollectionObject.addCollection(json);

        /* trigger update for received collection */
        HashMap<String, Object> userInfo = new HashMap<>();
        // The "clear" flag is passed to collection:update listeners along with the collection id.
        userInfo.put("clear", true);
        Notifications.defaultNot().notify("collection:update", collid, userInfo);

        // The UI steps are moved to the main thread because this method is called from the join
        // thread.
        MainActivity.main().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {

                        /* start syncing */
                        boolean gracefully = false, iflogged = true, iflitlib = false, force = true;
                        // If startSync returns false, the start tasks are queued instead.
                        if (!RCSyncManager.defaultManager().startSync(gracefully, iflogged, iflitlib, force))
                            RCSyncManager.defaultManager().queueStartTasks();

                        /* pop current view */
                        MainActivity.main().popViewController(_viewParentId, false);

                        /* open joined collection */
                        String viewId = ViewTypeImpl.collViewId("", collid, ViewTypeImpl.ViewType_Collection);
                        MainActivity.main().activateView(viewId, null, null);
                    }
                }
        );
    }
}
