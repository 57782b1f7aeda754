/*
 * Lists all items of one collection, fetched page by page through `requestForItems` with the
 * current search and sort. When the collection id is null or equals the signed-in user's id, the
 * title is the local-library string; otherwise it is the collection's name. The tool actions
 * offered depend on the change and operation permissions for the collection and on whether it can
 * be left. After the first update that lists items, the main help overlay is shown once after a
 * short delay, controlled by a flag that all instances share.
 */
package com.renvira.mobile.webonlyviews;

import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.HelpOverlay;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.protocol.CollectionItemsRequest;
import com.renvira.mobile.protocol.DataRequest;

import java.util.Vector;

public class WebOnlyCollectionView extends WebOnlyPdfListView {

    /**
     * Static, so all instances share it; `loadComponents` sets it back to true, and `updateDone`
     * clears it after the first update that lists items.
     */
    private static boolean _showOverlay = true;

    // overlay support

    @Override
    protected void loadComponents(View view) {

        _showOverlay = true;
        // Set before the base builds its controls, so the default title is the local-library
        // string.
        _title = MainActivity.main().getString(R.string.provider_localib);
        super.loadComponents(view);

        CustomSyncIndicatorView ivtools = (CustomSyncIndicatorView)view.findViewById(R.id.pdflist_tools);
        if(ivtools != null)
            ivtools.styleWith("tools_regular", "sync_regular", true);

        CustomEditText edit = view.findViewById(R.id.pdflist_edittext_edit);
        edit.addCustomTextWatcher(_editWatcher);
        // Tablets get the library-specific hint, other devices the general one.
        edit.setHint(Helpers.isTablet(MainActivity.main()) ? R.string.search_articles_lib : R.string.search_articles);
        view.findViewById(R.id.pdflist_status);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    protected void updateActions(View view) {

        Vector<String[]> actions = new Vector<String[]>();
        // Sync and collection info are always offered. Creating a list or smart list needs both
        // change permission and the matching "manage_list" or "manage_smartlist" operation;
        // leaving is offered only when `canLeave` allows it.
        actions.add(new String[]{"", "startSync:", "sync_regular", "sync_idle", "YES"});

        if (PdfDocManager.defaultManager().isChangeAllowed(_collectionId, false)) {
            if (PdfDocManager.defaultManager().isOperationAllowed("manage_list", _collectionId, false)) {
                actions.add(new String[]{ "", "createList:", "list_plus_solid", "list_prop_create", "NO"});
            }

            if (PdfDocManager.defaultManager().isOperationAllowed("manage_smartlist", _collectionId, false)) {
                actions.add(new String[]{ "", "createSmartList:", "smartlist_plus_solid", "smartlist_prop_create", "YES"});
            }
        }

        actions.add(new String[]{ "", "showCollectionInfo:", "info_regular", "collection_show_info", "NO"});

        if(CollectionObject.canLeave(_collectionId))
            actions.add(new String[]{ "", "leaveColl:", "leave_regular", "collection_leave_menu", "NO", "YES"});

        configureToolsWithActions(actions, view);
    }

    @Override
    protected void updateViewStatusLabel(boolean updateToolbar) {

        // Without a view nothing is updated, not even the base.
        if (getView() == null)
            return;

        super.updateViewStatusLabel(updateToolbar);

        // A true result means the collection-level handler already set the label.
        if(updateViewStatusLabelForColl(updateToolbar))
            return;

        int listed = listedCount();

        // with nothing listed, the icon is only updated when no filter or search is active
        if(listed == 0 && (_filterMode != 0 || _currentSearchString.length() > 0))
            return;

        updateViewStatusIcon();
    }

    @Override
    public void updateDone(){
        super.updateDone();

        // The overlay is only considered once the update lists at least one item.
        int listed[] = listedItems();

        if(_showOverlay && listed.length > 0) {

            if (HelpOverlay.defaultOverlay().enabled("main")) {

                // Shown 500 ms later through a `Handler`, so it appears after the list has
                // updated.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        HelpOverlay.defaultOverlay().showCurrent(false);
                    }
                }, 500);
            }
            // Cleared even when the overlay is disabled, so only the first update with items
            // checks it.
            _showOverlay = false;
        }
    }

    public void updateLabelTitle() {

        // A null id or the user's own id shows the local-library title.
        if(_collectionId != null && !_collectionId.equals(Settings.Companion.getUserId())) {

            CollectionObject cobj = CollectionObject.collectionForId(_collectionId, 0);
            // A missing or invalid collection, or one without a "name", leaves the title and
            // `_collName` unchanged.
            if(cobj != null && cobj.isValid) {

                String title = cobj.getObjectValue("name");
                if (title != null) {
                    setLabelTitle(title);
                    _collName = title;
                }
            }
        }
        else {
            setLabelTitle(MainActivity.main().getString(R.string.provider_localib));
        }
    }

    @Override
    protected void fetchListValues() {

        // With no search string nothing is fetched.
        if(_currentSearchString == null)
            return;

        String queryStr = Uri.encode(_currentSearchString);
        CollectionItemsRequest req = CollectionItemsRequest.requestForItems(null, _collectionId, queryStr, _sortMode, _sortAscending, false, false, fetchSize, scrollId);
        if (req.startBlocked() == DataRequest.RequestStatusOk) {
            // The scroll id is kept for the next page, and a missing "total" counts as 0.
            scrollId = req.scrollId;
            RCJSONObject json = req.responseJSONObject(true);

            itemsTotal = (json.has("total") ? json.numberForKey("total").intValue() : 0);
            processItems(json.arrayForKey("items"));
        } else {
            // On any status other than OK the items are not processed and the request goes to the
            // shared error handling.
            handleErrorForReq(req);
        }
    }

}
