/*
 * Shows the items that carry one tag, fetched from the server rather than read locally. updateView
 * looks up tagId, stores the tag's name in _tagName and puts it into the title and search hint.
 * fetchListValues then sends that name, the current search text and the paging scrollId in a
 * blocking request and passes the returned items to processItems. reloadListView and
 * updateLabelTitle both call updateView, so the name is known before any fetch. Until a valid tag
 * is found, fetching does nothing.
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
import com.renvira.mobile.document.ItemTagsObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.protocol.CollectionItemsRequest;
import com.renvira.mobile.protocol.DataRequest;

import java.util.Vector;

public class WebOnlyTagsListView extends WebOnlyPdfListView {

    public String tagId;
    private String _tagName;

    public WebOnlyTagsListView() {
        localRowId = "items.rowid";
    }

    @Override
    public void clearView(boolean saveScroll, boolean clearFilters, boolean force) {
        // The caller's flags are ignored: scroll is always kept, filters are never cleared, and
        // the clear is never forced.
        super.clearView(true, false, false);
    }

    @Override
    protected void loadComponents(View view) {
        super.loadComponents(view);
        //Set sync button
        CustomSyncIndicatorView syncIndicatorView = (CustomSyncIndicatorView) view.findViewById(R.id.pdflist_tools);
        if(syncIndicatorView != null)
            syncIndicatorView.styleWith("sync_regular", "sync_regular", true);

        CustomEditText editText = (CustomEditText) view.findViewById(R.id.pdflist_edittext_edit);
        // Typing in the search field is routed to the inherited _editWatcher.
        editText.addCustomTextWatcher(_editWatcher);

        view.findViewById(R.id.pdflist_status);
    }

    @Override
    protected void styleToolsButton (View view) {
        CustomSyncIndicatorView tool = (CustomSyncIndicatorView) view.findViewById(R.id.pdflist_tools);
        if (tool != null) {
            tool.styleWith("sync_regular", "sync_regular", true);
            tool.setOnClickListener(this);
        }
    }

    @Override
    protected void updateActions(View view) {
        //Update the buttons
        Vector<String[]> section2 = new Vector<String[]>();
        // The tools area gets one action, startSync:, which uses the same sync icon in both icon
        // slots.
        section2.add(new String[]{"", "startSync:",  "sync_regular", "sync_regular", "YES"});

        //Configure tools
        configureToolsWithActions(section2, view);
    }

    public void setListViewTitle(String listName) {
        if (getView() != null) {
            EditText searchEdit = (EditText)getView().findViewById(R.id.pdflist_edittext_edit);
            if (searchEdit != null) {
                // The hint is the localized search prompt, a space, the list name and "..."; a
                // list named "Reading" gives "<prompt> Reading...".
                String hint = MainActivity.main().getString(R.string.search_articles_list);
                hint += " " + listName;
                hint += "...";
                searchEdit.setHint(hint);
            }

            _title = listName;
            TextView titleTextField = (TextView) getView().findViewById(R.id.pdflist_title);
            if (titleTextField != null) {
                if (_title != null)
                    titleTextField.setText(listName);
            }
        }
    }

    protected void updateView() {
        // If the tag is missing or not valid, _tagName keeps its previous value, which is null on
        // first load, so fetchListValues stays a no-op.
        ItemTagsObject tag = ItemTagsObject.tagForId(tagId, -1);
        if (tag != null && tag.valid()) {
            String name = tag.getObjectValue("name");
            if (name != null) {
                _tagName = name;
                setListViewTitle(name);
            }
        }
    }

    @Override
    public void updateLabelTitle() {
        updateView();
    }

    @Override
    public boolean reloadListView(MainActivity main) {
        // The tag name is resolved before the parent reload runs, so the fetch that reload may
        // start already has a name to send.
        updateView();
        return super.reloadListView(main);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // tagId is added to the bundle before the parent saves its own state.
        savedInstanceState.putString("tagId", tagId);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void loadFromState(Bundle savedInstanceState) {
        super.loadFromState(savedInstanceState);

        Bundle args = this.getArguments();
        if (args != null) {
            // tagId is read from the fragment arguments under "_tagId" and replaces any value the
            // parent restored.
            tagId = args.getString("_tagId");
        }
    }

    @Override
    protected void updateViewStatusLabel(boolean updateList) {
        if(getView() != null) {

            super.updateViewStatusLabel(updateList);

            // The empty-list messages are handled here only when the status is neither 0 nor 2 and
            // the collection-specific label did not already take over.
            if(_viewStatus != 0 &&
                    _viewStatus != 2 &&
                    !updateViewStatusLabelForColl(updateList)) {
                if(listedCount() == 0) { //Set messages
                    // The tag-specific "no articles" text is shown only when no filter is set and
                    // the search is empty; otherwise the generic text is shown.
                    if (_filterMode == 0 && _currentSearchString.length() <= 0)
                        setMessageVisible(true, R.string.list_messsage_noarts_tags, true, 0);
                    else
                        setMessageVisible(true, R.string.list_messsage_noarts, true, 0);
                } else {
                    setMessageVisible(false, "", true, 0);
                }
            }
        }

    }

    @Override
    protected void fetchListValues() {
        // A fetch needs both a search string, which may be empty, and a resolved tag name.
        if (_currentSearchString == null || _tagName == null)
            return;

        String query = _currentSearchString;
        // The search text and tag name are URL-encoded before being sent, so "my tag" becomes
        // "my%20tag".
        String search = Uri.encode(query);
        String tag = _tagName;
        tag = Uri.encode(tag);
        CollectionItemsRequest fetchRequest = CollectionItemsRequest.requestForTags(null, _collectionId, tag, search, _sortMode, _sortAscending, fetchSize, scrollId);

        if (fetchRequest.startBlocked() == DataRequest.RequestStatusOk) {
            // The returned scrollId is kept so the next call asks for the following page.
            scrollId = fetchRequest.scrollId;
            RCJSONObject response = fetchRequest.responseJSONObject(true);
            // itemsTotal falls back to 0 when the response has no "total".
            itemsTotal = response.has("total") ? response.numberForKey("total").intValue() : 0;
            processItems(response.arrayForKey("items"));
        } else {
            handleErrorForReq(fetchRequest);
        }
    }

    /**
     * An earlier valid result is kept. Otherwise validity depends on the selected item still
     * resolving in PdfDocManager. tabType is not used.
     */
    public static boolean isViewValid(boolean formerlyValid, String tabType, String selectedItemId) {
        if (formerlyValid)
            return true;

        if (selectedItemId != null)
            return PdfDocManager.defaultManager().isObjectValidFromItemId(selectedItemId);

        return false;
    }

    @Override
    public boolean isViewValid() {
        // An open instance always reports itself valid.
        return true;
    }
}
