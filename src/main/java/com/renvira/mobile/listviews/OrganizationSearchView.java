/*
 * Runs an organisation search request for the typed query and shows the hits as a paged document
 * list. storetSearchForValue captures the query from the edit field. fetchListValues escapes it
 * and sends an OrganisationSearchRequest with the current sort and scroll id.
 * processOrganisationSearch stores each new hit in the database, appends it to the list and posts
 * syncProgress notifications. The pmid/doi cache, scrollId and listedCountHuman together hold the
 * paging state, and clearView resets all three so the next fetch starts at the first page. Sort
 * choices arrive as action:selected notifications, which clear and reload the list, and the search
 * values survive restarts through saveViewFragmentState and loadFromState.
 */
package com.renvira.mobile.listviews;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.popups.SortByListView;
import com.renvira.mobile.search.OrganisationSearchRequest;
import com.renvira.mobile.views.MenuView;
import com.renvira.mobile.webonlyviews.WebOnlyPdfListView;

import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringEscapeUtils;

public class OrganizationSearchView extends WebOnlyPdfListView {
    /**
     * Registration ids returned by Notifications, kept so each listener can be removed before
     * re-registering and on destroy.
     */
    private String _notificationCollUpdated;
    private String _notificationActionSelected;
    /**
     * True from construction until the delayed reload in onResume runs. It is persisted with the
     * view state, so a restored view does not start that reload again.
     */
    private boolean _startSearch;
    /**
     * Ids seen in the current result set. Both pmid and doi values map to themselves, so one
     * containsKey lookup with either id detects a repeat.
     */
    private HashMap<String, String> _searchCache;
    private int _searchStart;
    private int _searchMax;
    private int _searchTotalMaxElements;

    /**
     * Sort for the search request, kept apart from the list sort in _sortMode/_sortAscending and
     * changed only by a searchsort action.
     */
    int _searchbyMode = 0;
    boolean _searchAscending = false;

    /**
     * Routes clicks on the sort button to the sort popup. Any exception is passed to
     * MainActivity.sentryError instead of escaping the click dispatch.
     */
    private View.OnClickListener _onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (v.getId() == R.id.pdflist_sorttype) {
                    onSearchSortType(v);
                }
            }catch (Exception e) {
                MainActivity.sentryError(e);
            }
        }
    };


    public OrganizationSearchView() {
        super();
        _searchStart = 0;
        _searchMax = 50;
        _searchCache = new HashMap<String, String>();
        _startSearch = true;
        _title = "";
    }

    @Override
    protected void loadFromState(Bundle savedInstanceState) {
        // Each key is read only when present, so a bundle lacking a key leaves that field at its
        // current value.
        super.loadFromState(savedInstanceState);

        if (savedInstanceState == null) {
            return;
        }

        _startSearch = savedInstanceState.containsKey("_startSearch") ? savedInstanceState.getBoolean("_startSearch") : _startSearch;
        searchTag = savedInstanceState.containsKey("searchTag") ? savedInstanceState.getString("searchTag") : searchTag;
        _searchStart = savedInstanceState.containsKey("_searchStart") ? savedInstanceState.getInt("_searchStart") : _searchStart;
        _searchMax = savedInstanceState.containsKey("_searchMax") ? savedInstanceState.getInt("_searchMax") : _searchMax;
        // The key has no leading underscore, matching saveViewFragmentState; renaming it on one
        // side alone would silently drop the value.
        _searchTotalMaxElements = savedInstanceState.containsKey("searchTotalMaxElements") ? savedInstanceState.getInt("searchTotalMaxElements") : _searchTotalMaxElements;

        _searchbyMode = savedInstanceState.containsKey("_searchbyMode") ? savedInstanceState.getInt("_searchbyMode") : _searchbyMode;
        _searchAscending = savedInstanceState.containsKey("_searchAscending") ? savedInstanceState.getBoolean("_searchAscending") : _searchAscending;
    }


    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reload runs 200 ms later on this thread's looper. _startSearch is cleared and
        // persisted inside the runnable, so later resumes skip the reload.
        if (_startSearch) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    OrganizationSearchView.this.requestReloadView(MainActivity.main());
                    _startSearch = false;
                    saveViewState("_startSearch", _startSearch);
                }
            }, 200);
        }
    }

    @Override
    public void updateNotifications() {
        super.updateNotifications();
        // Earlier registrations are removed first, so repeated calls leave exactly one listener
        // per notification name.
        if (_notificationCollUpdated != null) {
            Notifications.defaultNot().removeId(_notificationCollUpdated);
            _notificationCollUpdated = null;
        }
        if (_notificationActionSelected != null) {
            Notifications.defaultNot().removeId(_notificationActionSelected);
            _notificationActionSelected = null;
        }
        // collection:updated is registered with the user id as target and action:selected with
        // this view's id, which is the id the sort popup is created with.
        _notificationCollUpdated = Notifications.defaultNot().addFor("collection:updated", new String[]{Settings.Companion.getUserId()}, _notListener);
        _notificationActionSelected = Notifications.defaultNot().addFor("action:selected", new String[]{_viewId}, _notListenerSel);
    }

    @Override
    public void saveViewFragmentState(Bundle outState) {
        super.saveViewFragmentState(outState);
        // With a bundle the values go into it; with null each is written through saveViewState,
        // the same store that onResume and storetSearchForValue write to.
        if (outState != null) {
            outState.putString("searchTag", searchTag);
            outState.putBoolean("_startSearch", _startSearch);
            outState.putInt("_searchStart", _searchStart);
            outState.putInt("_searchMax", _searchMax);
            outState.putInt("searchTotalMaxElements", _searchTotalMaxElements);
            outState.putInt("_searchbyMode", _searchbyMode);
            outState.putBoolean("_searchAscending", _searchAscending);
        } else {
            saveViewState("searchTag", searchTag);
            saveViewState("_startSearch", _startSearch);
            saveViewState("_searchStart", _searchStart);
            saveViewState("_searchMax", _searchMax);
            saveViewState("searchTotalMaxElements", _searchTotalMaxElements);
            saveViewState("_searchbyMode", _searchbyMode);
            saveViewState("_searchAscending", _searchAscending);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters both listeners so notifications no longer reach this view after destruction.
        if (_notificationCollUpdated != null) {
            Notifications.defaultNot().removeId(_notificationCollUpdated);
            _notificationCollUpdated = null;
        }
        if (_notificationActionSelected != null) {
            Notifications.defaultNot().removeId(_notificationActionSelected);
            _notificationActionSelected = null;
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The view values are written before super.onSaveInstanceState so they are part of the
        // saved bundle.
        saveViewFragmentState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void loadComponents(View view) {
        try {
            super.loadComponents(view);
            EditText editText = (EditText)view.findViewById(R.id.pdflist_edittext_edit);
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            if (_currentSearchString != null)
                editText.setText(_currentSearchString);
            editText.setOnEditorActionListener (new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Any of these IME actions, or a hardware Enter key-down, starts the search.
                    // Returning false leaves the event to default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_SEARCH ||
                            actionId == EditorInfo.IME_ACTION_GO ||
                            actionId == EditorInfo.IME_ACTION_NEXT ||
                            (event != null && (event.getAction() == KeyEvent.ACTION_DOWN)
                                    && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
                        startSync();
                    return false;
                }
            });

            _searchBarMode = 1;
            updateToogleSearch(view);

            // hide update
            ((RCButton)view.findViewById(R.id.pdflist_filterdate)).setVisibility(View.GONE);
            ((RCButton)view.findViewById(R.id.pdflist_sorttype)).setOnClickListener(_onClick);

            setupOrganisationButton(view);
            setupProviderInfo(view);


        }catch (Exception e) {
            MainActivity.sentryError(e);
        }

        // READ LIST ORDER
        Settings.Companion.SortRead sortRead = new Settings.Companion.SortRead();
        // This runs after the try block, so the saved list sort is loaded even if component setup
        // threw.
        if (Settings.Companion.readSort(sortRead, _viewId)) {
            _sortAscending = sortRead.sortAscending;
            _sortMode = sortRead.sortMode;
        }
    }

    // Sync indicator
    @Override
    protected void styleToolsButton(View view) {
            CustomSyncIndicatorView syncIndicator = (CustomSyncIndicatorView) view.findViewById(R.id.pdflist_tools);
            if (syncIndicator != null) {
                // The busy icon is used for both states, and clicks go to this view's listener.
                syncIndicator.styleWith("busy_regular", "busy_regular", true);
                syncIndicator.setOnClickListener(this);
            }
    }

    @Override
    protected void onTools(CustomSyncIndicatorView indicator) {
        // The tools indicator starts the search, just as the keyboard action does.
        startSync();
    }

    //================= org search

    private void setupProviderInfo(View v) {
        // A null argument falls back to the fragment's own view; if that is null too, nothing is
        // set.
        if (v == null) {
            v = this.getView();
        }
        if (v != null) {
            EditText editText = (EditText) v.findViewById(R.id.pdflist_edittext_edit);
            String hintProvider = MainActivity.context().getResources().getString(R.string.provider_searchin) + " ";
            TextView titleText = (TextView)v.findViewById(R.id.pdflist_title);
            String title = "";
            String org = Settings.Companion.organizationName();
            // The title is the provider_searchin text plus the organisation name, or plus the
            // default provider name when none is set. It is also kept in _title.
            if (org.isEmpty()) {
                title = hintProvider + MainActivity.context().getResources().getString(R.string.provider_renvira);
            } else {
                title = hintProvider + org;
            }
            String hint = MainActivity.context().getResources().getString(R.string.provider_search2);
            if (titleText != null) {
                _title = title;
                titleText.setText(title);
            }

            if (editText != null) {
                editText.setHint(hint);
            }
        }
    }
    //------------------------------------------------------
    /* Search for Value*/
    //
    public void storetSearchForValue() {
        try {
            MainActivity main = MainActivity.main();
            // The field is looked up through the activity rather than this fragment's view.
            EditText editText = (EditText) main.findViewById(R.id.pdflist_edittext_edit);
            if (editText != null) {
                String currentString =  editText.getEditableText().toString();
                // An empty field is refilled with the last search string instead of clearing it,
                // so the previous query runs again. In either case the string is persisted.
                if (currentString.length() == 0) {
                    editText.setText(_currentSearchString);
                } else {
                    _currentSearchString = currentString;
                }
                saveViewState("_currentSearchString", _currentSearchString);
            }
        }catch (Exception e) {
            MainActivity.sentryError(e);
        }
    }


    /**
     * Returns true when the item's pmid or doi was already seen since the last clearView.
     * Otherwise it records whichever ids are non-empty and returns false, so an item with neither
     * id is added every time. Example: A(pmid 1, doi x) records 1 and x; B(pmid 2, doi x) is then
     * a duplicate by doi and 2 is not recorded.
     */
    private boolean searchDocAdded(RCJSONObject item) {
        String pMId = item.stringForKey("pmid");
        String doi = item.stringForKey("doi");

        if (_searchCache == null) {
            _searchCache = new HashMap<>();
        }
        if (pMId != null && _searchCache.containsKey(pMId)) {
            return true;
        } else if (doi != null && _searchCache.containsKey(doi)) {
            return true;
        } else {
            if (pMId != null && pMId.length() > 0) {
                _searchCache.put(pMId, pMId);
            }
            if (doi != null && doi.length() > 0) {
                _searchCache.put(doi, doi);
            }
            return false;
        }
    }

    @Override
    protected boolean onListCleared() {
        // Clearing the list also resets the paging state through this class's clearView.
        this.clearView(true, false, true);
        return true;
    }

    @Override
    protected void updateViewStatusLabel(boolean animated) {
        // Status 0 changes nothing. Status 3 hides the message and shows the top activity only
        // while the list is empty. Other statuses hide the message when items are visible or the
        // login is invalid. An empty list at status 1 shows the initial prompt without a search
        // string, else the no-results message.
        if (getView() != null && _viewStatus != 0) {
                // Disable loader
                if (_viewStatus != 3) {
                    if (this.listedCountVisual() > 0 || !Settings.Companion.validateLogin()) {
                        setMessageVisible(false, "", true, 0);
                        activateActivityTop(false);
                        return;
                    }
                    activateActivityTop(false);
                    if (this.listedCountVisual() == 0 && _viewStatus == 1) {
                        if (_currentSearchString == null || _currentSearchString.length() == 0) {
                            setMessageVisible(true, R.string.search_messsage_initial, true, 0);
                        } else {
                            setMessageVisible(true, R.string.search_messsage_noarts, true, 0);
                        }

                    } else {
                        setMessageVisible(false, "", true, 0);
                    }
                } else {

                    setMessageVisible(false, "", true, 0);
                    if (this.listedCountVisual() == 0) {
                        activateActivityTop(true);
                    }
                }
            }
        }


    //=================

    protected  Notifications.NotificationEntryListener _notListenerSel = new Notifications.NotificationEntryListener() {
        @Override
        public void notification(Notifications.NotificationEntry entry, String name, Object target, HashMap<String, Object> info) {
            // info must carry a String type, and for both sort types a Boolean order and an
            // Integer mode; a missing value fails in the cast or the unboxing.
            if (name.equals("action:selected")) {
                String type = (String )info.get("type");
                if (type.equals("sort")) {
                    // SORT
                    OrganizationSearchView.this._sortAscending = (Boolean)info.get("order");
                    OrganizationSearchView.this._sortMode = (Integer)info.get("mode");
                    // SAVE SORT
                    Settings.Companion.saveSort(OrganizationSearchView.this._sortMode,
                            OrganizationSearchView.this._sortAscending, _viewId);

                } else if (type.equals("searchsort")) {
                    // SORT SEARCH
                    OrganizationSearchView.this._searchAscending = (Boolean)info.get("order");
                    OrganizationSearchView.this._searchbyMode = (Integer)info.get("mode");

                    // The search sort is saved with saveSortO, separately from the list sort saved
                    // with saveSort.
                    Settings.Companion.saveSortO(OrganizationSearchView.this._searchbyMode,
                            OrganizationSearchView.this._searchAscending, _viewId);

                } else {
                    // Other action types return here without touching the list.
                    return;
                }
                // Both sort changes keep the status but drop the scroll position, items and paging
                // state, then reload from the first page.
                OrganizationSearchView.this.clearView(false, true, true);
                OrganizationSearchView.this.requestReloadView(MainActivity.main());
            }
        }
    };


    protected void onSearchSortType(View button) {
        if (MainActivity.isMainDestroyed()){
            return;
        }
        // The popup is given the list sort, not the search sort, and is keyed on _viewId.
        SortByListView pop = new SortByListView(_viewId, _sortMode, _sortAscending);
        pop.show(button, 1);

    }


    protected void setupOrganisationButton(View v) {
        if (v == null) {
            v = this.getView();
        }
        if (v == null) {
            return;
        }
        RCButton button = (RCButton)v.findViewById(R.id.pdflist_onlinettype);
        button.setVisibility(View.GONE);

    }

    @Override
    public void clearView(boolean keepScrolling, boolean keepStatus, boolean updateStatus) {
        // Without a view nothing is reset, including the paging state.
        if (this.getView() == null) {
            return;
        }
        // this is critical to clear
        scrollId = null;
        listedCountHuman = null;
        _searchCache = new HashMap<>();
        this.updateStatusText(null);
        super.clearView(keepScrolling, keepStatus, updateStatus);
    }

    @Override
    protected String statusText() {
        MainActivity main = MainActivity.main();
        String format = "";
        int listedCount = this.listedCountVisual();
        // The response's human-readable total is preferred: 0 or more than 1 uses the plural
        // string, 1 the singular. Without it, the numeric visible count is shown only after a list
        // update has finished; otherwise the text is empty.
        if (listedCountHuman != null && listedCountHuman.length() > 0) {
            if (listedCount >= 0) {
                if (listedCount > 1 || listedCount == 0) {
                    format = String.format(Locale.ENGLISH, main.getString(R.string.search_found_plur), listedCountHuman);
                } else if (listedCount == 1) {
                    format = String.format(Locale.ENGLISH, main.getString(R.string.search_found_sing), listedCountHuman);
                }
            }
        } else if (_listUpdateDone && listedCount >= 0) {
            if (listedCount > 1 || listedCount == 0) {
                format = String.format(Locale.ENGLISH, main.getString(R.string.search_found_plur2), listedCount);
            } else if (listedCount == 1) {
                format = String.format(Locale.ENGLISH, main.getString(R.string.search_found_sing2), listedCount);
            }
        }
        return format;
    }


    @Override
    protected void fetchListValues() {
        hideKeyboard();
        // Nothing is sent for an empty query, nor when the trimmed, URL-encoded string is empty.
        if (_currentSearchString == null || _currentSearchString.length() == 0) {
            return;
        }
        String encoded = Uri.encode(_currentSearchString.trim());
        if (encoded.length() == 0) {
            return;
        }

        MainActivity main = MainActivity.main();
        main.runOnUiThread(new Runnable() {
            public void run() {

                MenuView menu = MainActivity.views().menu();
                if (menu != null) {
                    menu.renameMenuTitle(_currentSearchString, _viewId);
                }
            }
        });
        String charsetString = "";
        String spacer = " ";
        String regex = "author:\"";
        // For an author:"…" query only the quoted part is HTML-escaped, then re-wrapped in quotes,
        // escaped again and prefixed with author:. If the first escape returns null, the whole
        // string is escaped instead.
        if (encoded.startsWith(regex) && encoded.endsWith("\"")) {
            String subString = encoded.substring(regex.length(),(encoded.length()-1));
            String escapeSubString = StringEscapeUtils.escapeHtml4(subString);
            if (escapeSubString == null) {
                escapeSubString = StringEscapeUtils.escapeHtml4(encoded);
                if (escapeSubString!=null)
                    encoded = escapeSubString;
            } else {
                encoded = "author:" + StringEscapeUtils.escapeHtml4("\""+escapeSubString+"\"");
            }

        } else {
            // Otherwise each space-separated token is HTML-escaped and the tokens are rejoined
            // with one space, so runs of spaces collapse to one.
            StringTokenizer st = new StringTokenizer(encoded, spacer);
            while (st.hasMoreTokens()) {
                String substring = st.nextToken();
                substring = StringEscapeUtils.escapeHtml4(substring);
                charsetString += substring;
                if (st.hasMoreTokens()) {
                    charsetString += spacer;
                }
            }
            encoded = charsetString;
        }
        
        // A set clear_search flag wipes all search data once and is then reset. Otherwise only a
        // first-page request, with no scroll id, clears this collection's stored search items, so
        // later pages append.
        if (Settings.Companion.getUserBool("clear_search", false, null, false)) {
            PdfDocManager.defaultManager().clearSearchData();
            Settings.Companion.setUserBool("clear_search", false,null,false);
        } else if (scrollId == null || scrollId.length() == 0) {
            PdfDocManager.defaultManager().clearSearchItems(_collectionId);
        }
        // Sort direction is sent as 0 for ascending and 1 for descending, scrollId selects the
        // next page and fetchSize gives the page size.
        OrganisationSearchRequest orgSearch = OrganisationSearchRequest.getForQuery(encoded, _sortMode, _sortAscending ? 0 : 1, scrollId, fetchSize, null);
        // When startBlocked returns 1 the response is processed; any other value goes to
        // handleErrorForReq.
        if (orgSearch.startBlocked() == 1) {
            processOrganisationSearch(orgSearch.responseJSONObject(true));
        } else {
            handleErrorForReq(orgSearch);

        }

    }


    protected void processOrganisationSearch(RCJSONObject addRecords) {
        // A null response becomes RCJSONObject.invalid(), so the lookups below run on it instead
        // of failing.
        if (addRecords == null) {
            addRecords = RCJSONObject.invalid();
        }

        itemsTotal = addRecords.numberForKey("total");
        RCJSONArray array = addRecords.arrayForKey("items");
        itemsRetrieved = array.length();
        int toProcess = array.length();
        // The human-readable total is taken only while it is still empty, normally from the first
        // page, until clearView resets it.
        if (listedCountHuman == null  || listedCountHuman.length() == 0) {
            listedCountHuman = addRecords.stringForKey("total_human");

        }
        // scrollId is updated before the login check, so paging advances even when no items are
        // added.
        scrollId = addRecords.stringForKey("scroll_id");
        if (!Settings.Companion.validateLogin()) {
            return;
        }
        int processing = 0;
        for (int i = 0; i < array.length(); i++) {
            RCJSONObject docData = array.jsonObjectFor(i);
            processing += 1;
            // Progress is posted for every item, duplicate or not, with from as its 1-based
            // position and to as the page's item count. Both are Float, the type
            // syncMessageFromValue requires.
            if (this.searchDocAdded(docData)) {
                // Skip.
                HashMap<String, Object> info = new HashMap<>();
                info.put("from", (float) (processing));
                info.put("to", (float) toProcess);
                Notifications.defaultNot().notify("syncProgress", _collectionId, info);
            } else {
                // Add to DB first
                int databaseId = PdfDocObject.handleSyncData(docData, null, false);
                if (databaseId > 0) {
                    //add now to list for processing
                    this.appendDocumentNow(databaseId);

                } else {
                    Helpers.log("error", docData.toString());
                }
                HashMap<String, Object> info = new HashMap<>();
                info.put("from", (float) (processing));
                info.put("to", (float) toProcess);
                Notifications.defaultNot().notify("syncProgress", _collectionId, info);
            }
        }
    }


    @Override
    protected void syncMessageFromValue(Object from, Object to) {
        // Progress is shown as a whole percent rounded up: from 1 of 3 gives ceil(33.3) = 34.
        // Non-Float values or a total below 1 hide the message.
        if (from instanceof Float && to instanceof Float) {
            Float fromFloat = (Float) from;
            Float toFloat = (Float) to;
            if (toFloat < 1) {
                setMessageVisible(false, "", false, 0);
                return;
            }

            String msg = String.format(Locale.ENGLISH, MainActivity.main().getString(R.string.search_messsage_working2_wb), (int) Math.ceil((fromFloat * 100.0) / toFloat));
            if (msg != null && msg.length() > 0) {
                setMessageVisible(true, msg, true, 0);
                return;
            }
        }
        setMessageVisible(false, "", false, 0);

    }

    @Override
    protected void requestFromServices() {
        // The field is read first, so an empty field reruns the last query; the request is skipped
        // only when no query was ever set.
        storetSearchForValue();
        if (_currentSearchString == null || _currentSearchString.length() == 0) {
            return;
        }
        super.requestFromServices();
    }


    @Override
    public int getDocumentViewType() {
        return 11;
    }



    /**
     * Left empty and without a call to super, so this view sets up no tool actions.
     */
    @Override
    protected void updateActions(View photoButton) {

    }
}
