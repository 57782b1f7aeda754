/*
 * Runs online literature searches from the PDF list screen, stores each hit as a local document
 * row and appends it to the visible list. A query typed in the edit field, or a tap on the tools
 * button, leads to fetchListValues, which escapes the text, clears earlier search rows and sends
 * it to the PubMed, the app's own or the organisation search request chosen by _currentProvider. A
 * matching process method then parses the reply, skips repeats through _searchCache, saves and
 * appends new documents and posts syncProgress notifications, which syncMessageFromValue turns
 * into a percentage message. Provider 3 opens Google Scholar in a web view instead. Provider,
 * paging and sort choices are written by saveViewFragmentState and read back by loadFromState
 * under the same keys.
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
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.popups.OnlineTypeListView;
import com.renvira.mobile.popups.SearchSortByListView;
import com.renvira.mobile.popups.SortByListView;
import com.renvira.mobile.search.OrganisationSearchRequest;
import com.renvira.mobile.search.PubmedSearchRequest;
import com.renvira.mobile.search.RenviraSearchRequest;
import com.renvira.mobile.sqldb2.SQLCondition;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.views.MenuView;
import com.renvira.mobile.views.WebDownloadView;
import com.renvira.mobile.webonlyviews.WebOnlyPdfListView;

import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringEscapeUtils;

public class SearchProviderView extends WebOnlyPdfListView {
    /**
     * Crossref OpenURL template with a single %s for the DOI, filled in by searchForDoi; it asks
     * for a JSON reply with no redirect.
     */
    private static String _crossrefConvertes = "http://www.crossref.org/openurl?id=doi:%s&noredirect=true&pid=crossref@mail.example&format=json";

    // 0 none, 1 pubmed, 2 renvira, 3 web search, 4 organisation
    private int _currentProvider  = 2;
    /**
     * 1 selects the organisation filter; the "onlinetype" selection maps 1 to provider 4 and any
     * other value to provider 2.
     */
    private int _onlineFilterType = 0;

    /**
     * Registration ids returned by Notifications.addFor, kept so updateNotifications and onDestroy
     * can remove the old listeners before adding new ones or when the view goes away.
     */
    private String _notificationCollUpdated;
    private String _notificationActionSelected;

    /**
     * Set by startWebSearch; once true, requestFromServices returns before asking any provider.
     */
    private boolean _webSearching = false;
    /**
     * Holds the pmid and doi strings (each stored as its own key and value) of hits already
     * handled since the last clearView, so searchDocAdded can drop repeats across pages.
     */
    private HashMap<String,String> _searchCache;

    /**
     * PubMed paging offset; fetchListValues resets it to 0 when scrollId is null and adds
     * fetchSize for each later page, so with a fetchSize of 50 the pages start at 0, 50, 100.
     */
    private int _searchStart = 0;
    private int _searchMax = 50;

    /**
     * True until the delayed search in onResume has run once; it is saved so that a restored view
     * does not start the automatic search again.
     */
    private boolean _startSearch = true;
    private int _searchTotalMaxElements;

    /**
     * The search cache starts empty and the title blank; setupProviderInfo fills the title later
     * from the provider.
     */
    public SearchProviderView()
    {
        super();

        _searchCache = new HashMap<String, String>();
        _title = "";
    }

    /**
     * Each key is read only when the bundle has it, so a missing key keeps the field's current
     * value; "searchTotalMaxElements" carries no underscore, matching the key used in
     * saveViewFragmentState.
     */
    @Override
    protected void loadFromState(Bundle bundle) {
        super.loadFromState(bundle);
        if (bundle == null) return;

        _currentProvider = bundle.containsKey("_currentProvider") ? bundle.getInt("_currentProvider") : _currentProvider;
        _startSearch = bundle.containsKey("_startSearch") ? bundle.getBoolean("_startSearch") : _startSearch;
        searchTag = bundle.containsKey("searchTag") ? bundle.getString("searchTag") : searchTag;
        _searchStart = bundle.containsKey("_searchStart") ? bundle.getInt("_searchStart") : _searchStart;
        _searchMax = bundle.containsKey("_searchMax") ? bundle.getInt("_searchMax") : _searchMax;
        _searchTotalMaxElements = bundle.containsKey("searchTotalMaxElements") ? bundle.getInt("searchTotalMaxElements") : _searchTotalMaxElements;
        _onlineFilterType = bundle.containsKey("_onlineFilterType") ? bundle.getInt("_onlineFilterType") : _onlineFilterType;
        _searchbyMode = bundle.containsKey("_searchbyMode") ? bundle.getInt("_searchbyMode") : _searchbyMode;
        _searchAscending = bundle.containsKey("_searchAscending") ? bundle.getBoolean("_searchAscending") : _searchAscending;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The fields of this class go into the bundle before the base class adds its own state.
        saveViewFragmentState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void loadComponents(View view)
    {
        try {

            super.loadComponents(view);

            // The field shows the last query when the view is rebuilt, and its keyboard action is
            // labelled as search.
            EditText e = view.findViewById(R.id.pdflist_edittext_edit);
            e.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            if (_currentSearchString != null) {
                e.setText(_currentSearchString);
            }
            e.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent evt) {
                    // Done, Search, Go, Next or a hardware Enter key-down all start the search;
                    // returning false leaves the event unconsumed, so the system's own handling
                    // still runs.
                    if ((actionId == EditorInfo.IME_ACTION_DONE)
                            || (actionId == EditorInfo.IME_ACTION_SEARCH)
                            || (actionId == EditorInfo.IME_ACTION_GO)
                            || (actionId == EditorInfo.IME_ACTION_NEXT)
                            || (evt != null && evt.getAction() == KeyEvent.ACTION_DOWN && evt.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        startSync();
                    }
                    return false;
                }
            });
            _searchBarMode = 1;
            updateToogleSearch(view);

            RCButton rcb = view.findViewById(R.id.pdflist_filterdate);
            // The date filter button is hidden in this view.
            rcb.setVisibility(View.GONE);

            RCButton sortType = view.findViewById(R.id.pdflist_sorttype);
            sortType.setOnClickListener(_onClick);
            // Both buttons share the _onClick listener, which tells them apart by view id.
            setupOrganisationButton(view);

            setupProviderInfo(view);

        } catch (Exception e) {
            // An error anywhere in the setup is reported, and the stored sort below is still read.
            MainActivity.sentryError(e);
        }

        Settings.Companion.SortRead sr = new Settings.Companion.SortRead();
        // The stored sort for this _viewId replaces the defaults only when readSort returns true.
        boolean res = Settings.Companion.readSort(sr, _viewId);
        if (res) {
            _sortAscending = sr.sortAscending;
            _sortMode = sr.sortMode;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the first resume after creation searches. The work is posted 200 ms later on a
        // Handler bound to the current thread's looper. Provider 0 does nothing, provider 3 opens
        // the web search, and every other provider reloads the list.
        if (_startSearch) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (_currentProvider == 0) {
                        // do nothing;
                    }
                    else if (_currentProvider == 3) {
                        startWebSearch();
                    }
                    else {
                        requestReloadView(MainActivity.main());
                    }

                    // The flag is cleared and saved right away, so a later resume does not search
                    // again.
                    _startSearch = false;
                    saveViewState("_startSearch", _startSearch);
                }
            }, 200);
        }
    }

    @Override
    protected void styleToolsButton(View view) {
        // style search button and hook it up
        CustomSyncIndicatorView btv = view.findViewById(R.id.pdflist_tools);
        if (btv != null) {
            // The tools button becomes the search trigger; its clicks come to this view, and
            // onTools starts the sync.
            btv.styleWith("busy_regular", "busy_regular", true);

            // run the search
            btv.setOnClickListener(this);
        }
    }

    @Override
    protected void onTools(CustomSyncIndicatorView tv) {
        startSync();
    }

    /**
     * Sets the title and the field hint for the current provider, using the fragment's own view
     * when none is given. Provider 1 gives the hint provider_search2 followed by " <PubMed
     * name>..." and hides the sort and online-type buttons. Provider 3 appends the Google Scholar
     * name the same way. Providers 2 and 4 use the short name on phones and the plain
     * provider_search2 hint. Provider 0 leaves the title null.
     */
    private void setupProviderInfo(View view)
    {
        if (view == null) {
            view = getView();
            if (view == null) return;
        }

        EditText field = view.findViewById(R.id.pdflist_edittext_edit);

        RCButton sorttp = view.findViewById(R.id.pdflist_sorttype);

        RCButton organt2 = view.findViewById(R.id.pdflist_onlinettype);

        String fieldT = MainActivity.context().getResources().getString(R.string.provider_search2);
        String fieldH = null;
        TextView ltitle = view.findViewById(R.id.pdflist_title);

        switch(_currentProvider) {
            case 0 : fieldH = null; break;
            case 1 : fieldH = MainActivity.context().getResources().getString(R.string.provider_pubmed); fieldT += String.format(Locale.ENGLISH, " %s...", fieldH); sorttp.setVisibility(View.GONE); organt2.setVisibility(View.GONE); break;
            case 3 : fieldH = MainActivity.context().getResources().getString(R.string.provider_gscholar); fieldT += String.format(Locale.ENGLISH, " %s...", fieldH); break;
            case 4 :
            case 2 : fieldH = MainActivity.context().getResources().getString(R.string.provider_renvira); if (MainActivity.isTablet == false) { fieldH = MainActivity.context().getResources().getString(R.string.provider_renvira_short); } fieldT = MainActivity.context().getResources().getString(R.string.provider_search2); break;
        }

        if (ltitle != null) {
            // The title is stored only when the title view exists.
            _title = fieldH;
            ltitle.setText(fieldH);
        }

        if (field != null) {
            field.setHint(fieldT);
        }

    }

    /**
     * A mode of zero or below falls back to 2, so setupProvider(0, "x") selects provider 2 with
     * the query "x".
     */
    public void setupProvider(int mode, String search) {
        _currentSearchString = search;
        if (mode <= 0) mode = 2;
        _currentProvider = mode;
        _title = "";
    }

    /**
     * Reads the edit field through the activity rather than the fragment's view. An empty field is
     * refilled with the last query, and non-empty text becomes the new query. The result is saved
     * either way, and errors are reported instead of thrown.
     */
    public void storetSearchForValue() {
        try {
            EditText field = MainActivity.main().findViewById(R.id.pdflist_edittext_edit);
            if(field != null) {
                String searchText = field.getEditableText().toString();
                if (searchText.length() == 0) {
                    field.setText(_currentSearchString);
                } else {
                    _currentSearchString = searchText;
                }
                saveViewState("_currentSearchString", _currentSearchString);
            }
        } catch(Exception e) {
            MainActivity.sentryError(e);
        }
    }

    /**
     * Syncs the field and the stored query in the same way as storetSearchForValue, then
     * URL-encodes the query into a Google Scholar address and pushes it into WebDownloadView under
     * the provider's display name.
     */
    public void startWebSearch() {
        EditText field = MainActivity.main().findViewById(R.id.pdflist_edittext_edit);
        String searchText = field.getEditableText().toString();
        if (searchText.length() == 0) {
            field.setText(_currentSearchString);
        } else {
            _currentSearchString = searchText;
        }
        _webSearching = true;

        String doEncoded =  Uri.encode(_currentSearchString);
        WebDownloadView.push(String.format(Locale.ENGLISH, "https://scholar.google.com/scholar?q=%s", doEncoded), _viewId, MainActivity.main().getString(R.string.provider_gscholar), true);
    }

    /**
     * Returns true when the hit's pmid or doi is already cached. Otherwise it stores the non-empty
     * ids and returns false. Example: a first hit with pmid "123" and doi "10.1/x" returns false
     * and caches both, and a later hit carrying only doi "10.1/x" returns true. Empty ids are
     * never stored, so they never cause a match.
     */
    private boolean searchDocAdded(RCJSONObject doc)
    {
        String pmid = doc.stringForKey("pmid");
        String doi  = doc.stringForKey("doi");

        if (_searchCache == null) {
            _searchCache = new HashMap<String, String>();
        }

        if (pmid != null) {
            if (_searchCache.containsKey(pmid) == true) {
                return true;
            }
        }

        if (doi != null) {
            if (_searchCache.containsKey(doi) == true) {
                return true;
            }
        }

        if (pmid != null && pmid.length() > 0) {
            _searchCache.put(pmid, pmid);
        }

        if (doi != null && doi.length() > 0) {
            _searchCache.put(doi, doi);
        }

        return false;
    }


    @Override
    protected boolean onListCleared()
    {
        // Rebuilds the list and its visible cells but not the title, and reports the clear as
        // handled.
        clearView(true, false, true);

        return true;
    }

    /**
     * Treats text as a DOI when a '/' appears after the first character: "10.1000/xyz" qualifies,
     * "/abc" (slash at index 0) and "cancer" do not.
     */
    private boolean isDoi(String searchText) {
        return searchText.indexOf('/') > 0;
    }

    /**
     * Fetches Crossref metadata for the DOI and copies authors, identifiers, year and
     * bibliographic fields into doc. It returns null when the reply is missing or empty, and
     * otherwise returns searchText unchanged.
     */
    private String searchForDoi(String searchText, RCJSONObject doc)
    {
        String res = null;

        String call = String.format(_crossrefConvertes, searchText);
        res = Helpers.getUriContent(call, true);

        if (res == null || res.length() == 0) {
            return null;
        }

        RCJSONObject root = RCJSONObject.create(res);
        if (root != null) {
            RCJSONArray a = root.getObjectJSONArray("author");
            if (a.valid()) {
                RCJSONArray newA = new RCJSONArray();
                for (int i = 0; i < a.length(); ++i) {
                    RCJSONObject o = a.jsonObjectFor(i);
                    if (o.valid()) {
                        // Each author becomes "given family", for example "Ada" and "Lovelace"
                        // give "Ada Lovelace"; only one of the parts gives that part alone, and an
                        // entry with neither adds nothing.
                        String real = "";
                        String given = o.stringForKey("given");
                        if (given != null) {
                            real += given;
                        }
                        String family = o.stringForKey("family");
                        if (family != null) {
                            if (real.length() > 0) real += " ";
                            real += family;
                        }
                        if (real.length() > 0) newA.put(-1, real);
                    }
                }
                doc.putObject("authors", newA);
            }

            RCJSONObject created = root.jsonObjectFor("created");
            if (created.valid()) {
                doc.putObject("doi", created.stringForKey("DOI"));
                a = created.getObjectJSONArray("ISSN");
                // Only the first ISSN is kept.
                doc.putObject("issn", a.stringAt(0));
                doc.putObject("url", created.stringForKey("URL"));
                a = created.getObjectJSONArray("date-parts");
                // The first date-parts value is stored as the year only when it is positive.
                int py = a.getInt(0);
                if (py > 0) {
                    doc.putObject("year", a.getInt(0));
                }
                doc.putObject("issue", created.stringForKey("issue"));
                doc.putObject("publisher", created.stringForKey("publisher"));
                doc.putObject("title", created.stringForKey("title"));
                doc.putObject("volume", created.stringForKey("volume"));
            }
        }

        return searchText;
    }

    /**
     * Saves one metadata object as a document of this collection, tagged with searchTag, and
     * appends it by its row id. The DOI path uses it without going through the repeat cache.
     */
    private void addSingleArticle(RCJSONObject articleData)
    {
        // setup as good doc
        PdfDocObject doc = new PdfDocObject();
        doc.initWithDict(articleData, 0, true, null, _collectionId);
        doc.setItemTag(searchTag);

        doc.save();
        appendDocumentNow(doc.loadRowId());
    }

    @Override
    protected void updateViewStatusLabel(boolean async)
    {
        // Nothing is shown without a view or while _viewStatus is 0. Status 3 hides the message
        // and shows the top activity indicator only while the list is empty. Otherwise, listed
        // rows or a failed login check hide the message. An empty list in status 1 shows the
        // initial hint when there is no query, or the no-articles text when there is one.
        View v = getView();
        if (v == null || _viewStatus == 0)
        {
            return;
        }

        if (_viewStatus == 3) {

            setMessageVisible(false, "", true, 0);
            if (listedCountVisual() == 0) {
                activateActivityTop(true);
            }
        }
        else {
            if (listedCountVisual() > 0 || Settings.Companion.validateLogin() == false) {
                setMessageVisible(false, "", true, 0);
                activateActivityTop(false);
            }
            else {
                activateActivityTop(false);
                if (listedCountVisual() == 0 && _viewStatus == 1) {
                    if (_currentSearchString == null || _currentSearchString.length() == 0) {
                        setMessageVisible(true, R.string.search_messsage_initial, true, 0);
                    }
                    else {
                        setMessageVisible(true, R.string.search_messsage_noarts, true, 0);
                    }
                }
                else {
                    setMessageVisible(false, "", true, 0);
                }
            }
        }
    }

    @Override
    protected PdfDocManager.PdfDocPtr getDocumentObject(int position)
    {
        // For every provider except organisation (4), a search row whose doi or pmid also belongs
        // to another stored document is swapped for that document. The other document must be
        // neither a recommendation nor a search item. The first such match is tagged with this
        // collection through addItemOrigin and returned; with no match, the search row itself is
        // returned.
        PdfDocManager.PdfDocPtr doc = super.getDocumentObject(position);

        // not for organisation search
        if (_currentProvider == 4) {
            return doc;
        }

        if (doc != null && doc.doc != null) {
            String doi  = doc.doc.getObjectValue("doi");
            String pmid = doc.doc.getObjectValue("pmid");

            if ((doi != null && doi.length() > 0) || (pmid != null && pmid.length() > 0)) {
                String cnd = SQLCondition.existsForFTS(doi, pmid);

                for (Integer rowid : SQLDB.itemsFts().rowidsVal(cnd)) {
                    if (rowid != null && rowid.intValue() != doc.doc.rowId.intValue()) {
                        PdfDocManager.PdfDocPtr doc2 = PdfDocManager.defaultManager().itemWithRowId(rowid, 0);
                        if (doc2.doc != null) {
                            if (doc2.doc.isRecommItem() == false && doc2.doc.isSearchItem() == false) {
                                doc2.doc.addItemOrigin(_collectionId);
                                return doc2;
                            }
                        }
                    }
                }
            }
        }

        return doc;
    }

    /** PROVIDER (LIST OF) SORT TYPE **/
    int _searchbyMode  = 0;
    /**
     * Sort direction for provider 2 requests; fetchListValues sends 1 when this is false and 0
     * when it is true.
     */
    boolean _searchAscending = false;
    /**
     * With the organisation filter on, the general sort popup opens on _sortMode; otherwise the
     * search-sort popup opens on _searchbyMode. _notListenerSel handles the "sort" and
     * "searchsort" selections.
     */
    protected void onSearchSortType(View parent) {
        if (MainActivity.isMainDestroyed()) return;

        if (_onlineFilterType == 1) {
            SortByListView slst = new SortByListView(_viewId, _sortMode, _sortAscending);
            slst.show(parent, 1);
        }
        else {
            SearchSortByListView slst = new SearchSortByListView(_viewId, _searchbyMode, _searchAscending);
            slst.show(parent, 1);
        }
    }

    /**
     * Shows the organisation icon when the filter is on and the globe icon otherwise, and hides
     * the button for users without organisation search.
     */
    protected void setupOrganisationButton(View view) {
        if (view == null) {
            view = getView();
            if (view == null) return;
        }

        RCButton bt = (RCButton)view.findViewById(R.id.pdflist_onlinettype);
        if (Settings.Companion.userSupportsOrganizationSearch() == true) {
            if (_onlineFilterType == 1) {
                RCStyle.styleToolbarButton(bt, "organization_regular");
            }
            else {
                RCStyle.styleToolbarButton(bt, "globe_regular");
            }
            bt.setVisibility(View.VISIBLE);
            bt.setOnClickListener(_onClick);
        }
        else {
            bt.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the online-type popup at the current filter; its choice comes back to _notListenerSel
     * as "onlinetype".
     */
    protected void onOnlineType(View parent) {
        if (MainActivity.isMainDestroyed()) return;

        OnlineTypeListView slst = new OnlineTypeListView(_viewId, _onlineFilterType);
        slst.show(parent, 1);
    }

    @Override
    protected void updateToogleSearch(View view) {
        super.updateToogleSearch(view);
        if (view == null) {
            view = getView();
            if (view == null) return;
        }
    }

    /**
     * The empty body means the base class's action update does not run for this view.
     */
    @Override
    protected void updateActions(View view) {
    }

    /**
     * Routes a click on the sort-type or online-type button to its popup and reports any error
     * instead of letting it escape the handler.
     */
    private View.OnClickListener _onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                int id = view.getId();
                if (id == R.id.pdflist_sorttype) {
                    onSearchSortType(view);
                    return;
                }

                if (id == R.id.pdflist_onlinettype) {
                    onOnlineType(view);
                }
            }
            catch(Exception e) {
                MainActivity.sentryError(e);
            }
        }
    };

    @Override
    public void clearView(boolean reloadList, boolean reloadTitle, boolean reloadVisibleCells) {
        // Without a view nothing is reset, not even the cache.
        View v = getView();
        if (v == null) return;

        // Dropping scrollId makes the next fetch start at the first page; the human-readable count
        // and the repeat cache are cleared with it.
        scrollId = null;
        listedCountHuman = null;

        _searchCache = new HashMap<String, String>(); // new clean cache,...
        updateStatusText(null);

        super.clearView(reloadList, reloadTitle, reloadVisibleCells);
    }

    @Override
    protected String statusText() {
        // The server's human-readable total, when present, goes into search_found_sing for exactly
        // one listed row and into search_found_plur for zero or several. Without it, the text
        // stays empty until _listUpdateDone, and then the numeric count is formatted the same way,
        // for example 1 gives search_found_sing2 with 1. A negative count always gives an empty
        // string.
        MainActivity main = MainActivity.main();

        int cnt = listedCountVisual();
        String t = "";

        if (listedCountHuman != null && listedCountHuman.length() > 0) {

            if (cnt < 0) {
                return t;
            }
            else if (cnt > 1 || cnt == 0) {
                t = main.getString(R.string.search_found_plur);
                t = String.format(Locale.ENGLISH, t, listedCountHuman);
            }
            else if (cnt == 1) {
                t = main.getString(R.string.search_found_sing);
                t = String.format(Locale.ENGLISH, t, listedCountHuman);
            }

            return t;
        }

        if (_listUpdateDone == false) {
            return t;
        }

        if (cnt < 0) {
            return t;
        }

        if (cnt > 1 || cnt == 0) {
            t = main.getString(R.string.search_found_plur2);
            t = String.format(Locale.ENGLISH, t, cnt);
        }
        else if (cnt == 1) {
            t = main.getString(R.string.search_found_sing2);
            t = String.format(Locale.ENGLISH, t, cnt);
        }

        return t;
    }

    protected Notifications.NotificationEntryListener _notListenerSel = new Notifications.NotificationEntryListener() {
        @Override
        public void notification(Notifications.NotificationEntry entry, String notAction, Object sender, HashMap<String,Object> params) {
            // "sort" and "searchsort" store the new order and mode for this _viewId. "onlinetype"
            // sets the filter, maps it to provider 4 or 2 and restyles the button. Any other type
            // returns without a reload; the three handled types clear the list and request a new
            // load.
            if (notAction.equals("action:selected")) {
                String type = (String)params.get("type");
                if (type.equals("sort")) {
                    _sortAscending = (Boolean)params.get("order");
                    _sortMode = (Integer)params.get("mode");
                    Settings.Companion.saveSort(_sortMode, _sortAscending, _viewId);
                }
                else if (type.equals("searchsort")) {
                    _searchAscending = (Boolean)params.get("order");
                    _searchbyMode = (Integer)params.get("mode");
                    Settings.Companion.saveSortO(_searchbyMode, _searchAscending, _viewId);
                }
                else if (type.equals("onlinetype")) {
                    _onlineFilterType = (Integer)params.get("online");
                    if (_onlineFilterType == 1) {
                        _currentProvider = 4;
                    }
                    else {
                        _currentProvider = 2;
                    }
                    setupOrganisationButton(null);
                }
                else {
                    return;
                }
                clearView(false, true, true);
                requestReloadView(MainActivity.main());
            }
        }
    };

    // override of the page view's fetchListValues

    @Override
    protected void fetchListValues() {

        // Trims and URL-encodes the query, rewrites it with HTML escaping, clears the old search
        // rows when needed, then sends one request for the current provider and hands the reply to
        // its process method. Providers 0 and 3 match no branch, so no request is sent for them.
        hideKeyboard();

        String searchValue = _currentSearchString;
        // Without a query, or when encoding leaves nothing, no request is made.
        if (searchValue == null || searchValue.length() == 0) {
            return;
        }
        searchValue = searchValue.trim();

        String searchValueEncoded = Uri.encode(searchValue);
        if (searchValueEncoded.length() == 0) {
            return;
        }
        // The menu entry for this view is renamed to the query on the UI thread, whatever thread
        // runs this fetch.
        MainActivity.main().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MenuView view = MainActivity.views().menu();
                if (view != null) {
                    view.renameMenuTitle(_currentSearchString, _viewId);
                }
            }
        });

        String searchValueN;
        // When the encoded text has the author:"..." form, the inner part is HTML-escaped and
        // wrapped again as author:"..." in searchValueN. If escaping gives null, the whole encoded
        // text is escaped instead, or used as it is. searchValue then falls back to the encoded
        // text.
        if (searchValueEncoded.startsWith("author:\"") && searchValueEncoded.endsWith("\"")) {
            searchValue = searchValueEncoded.substring("author:\"".length(), searchValueEncoded.length() - 1);
            searchValue = StringEscapeUtils.escapeHtml4(searchValue);
            if (searchValue == null) {
                searchValueN = StringEscapeUtils.escapeHtml4(searchValueEncoded);
                if (searchValueN == null) {
                    searchValueN = searchValueEncoded;
                }
            }
            else {
                searchValueN = "author:" + StringEscapeUtils.escapeHtml4("\"" + searchValue + "\"");
            }
            searchValue = searchValueEncoded;
        }
        else {
            // Otherwise each space-separated token is HTML-escaped and the tokens are joined with
            // single spaces.
            StringTokenizer tok = new StringTokenizer(searchValueEncoded, " ");
            searchValue = "";
            while (tok.hasMoreTokens()) {
                String val = tok.nextToken();
                searchValue += StringEscapeUtils.escapeHtml4(val);
                if (tok.hasMoreTokens()) {
                    searchValue += " ";
                }
            }
            searchValueN = searchValue;
        }

        // The "clear_search" user flag triggers a single wipe of all search data and is then
        // reset. Without it, only the first page (empty scrollId) clears this collection's search
        // rows, and later pages add to them.
        boolean clearDoc = Settings.Companion.getUserBool("clear_search", false, null, false);
        if (clearDoc == true) {
            PdfDocManager.defaultManager().clearSearchData();
            Settings.Companion.setUserBool("clear_search", false, null, false);
        }
        else if (scrollId == null || scrollId.length() == 0) {
            PdfDocManager.defaultManager().clearSearchItems(_collectionId);
        }

        if (_currentProvider == 1) {

            // A null scrollId starts PubMed paging at offset 0, and any other value moves on by
            // one fetchSize.
            if (scrollId == null) {
                _searchStart = 0;
                _searchMax = super.fetchSize;
            }
            else {
                _searchStart += super.fetchSize;
            }

            // For DOI-like text, a filled Crossref result is added as a single article and ends
            // the fetch. Otherwise a non-null return from searchForDoi becomes the PubMed query.
            if (isDoi(Uri.decode(searchValueEncoded))) {
                RCJSONObject articleData = new RCJSONObject();
                String doi = searchForDoi(searchValue, articleData);
                if (articleData.length() > 0) {
                    addSingleArticle(articleData);
                    return;
                }
                if (doi != null) searchValueN = doi;
            }

            // A null PubMed reply goes to handleErrorForReq with no request object.
            RCJSONObject obj = PubmedSearchRequest.getForQuery(searchValueN, _searchStart, super.fetchSize, null);
            if (obj != null) {
                processPubMedSearch(obj);
            }
            else {
                handleErrorForReq(null);
            }
        }
        else if (_currentProvider == 2) {
            // The app's own search pages by scrollId and is sent _searchbyMode with the inverted
            // direction flag; startBlocked() returning 1 is taken as success, and any other value
            // forwards the request to the error handler.
            RenviraSearchRequest req = RenviraSearchRequest.getForQuery(searchValueN, _searchbyMode, _searchAscending == false ? 1 : 0, scrollId, super.fetchSize, null);
            if (req.startBlocked() == 1)
            {
                RCJSONObject obj = req.responseJSONObject(true);
                processRenviraSearch(obj);
            }
            else {
                // forward error,...
                handleErrorForReq(req);
            }
        }
        else if (_currentProvider == 4) {
            // Organisation search uses the general _sortMode and _sortAscending rather than the
            // search-sort fields.
            OrganisationSearchRequest req = OrganisationSearchRequest.getForQuery(searchValueN, _sortMode, _sortAscending == false ? 1 : 0, scrollId, super.fetchSize, null);
            if (req.startBlocked() == 1)
            {
                RCJSONObject obj = req.responseJSONObject(true);
                processOrganisationSearch(obj);
            }
            else {
                // forward error,...
                handleErrorForReq(req);
            }
        }

        return;
    }

    protected void processOrganisationSearch(RCJSONObject obj) {
        // A null response is swapped for RCJSONObject.invalid() before any key is read.
        if (obj == null) {
            obj = RCJSONObject.invalid();
        }

        itemsTotal = obj.numberForKey("total");
        RCJSONArray arr = obj.arrayForKey("items");

        itemsRetrieved = arr.length();
        int maxIt = arr.length();

        // The human-readable total is taken only from the first page that supplies one, while
        // scrollId is replaced on every page to point at the next one.
        if (listedCountHuman == null || listedCountHuman.length() == 0) {
            listedCountHuman = obj.stringForKey("total_human");
        }
        scrollId = obj.stringForKey("scroll_id");

        boolean validLogin = Settings.Companion.validateLogin();
        // Without a valid login, no hits are stored, though the totals and the scroll id above are
        // already updated.
        if (validLogin == true) {
            int cnt = 0;
            for (int i = 0; i < arr.length(); ++i) {
                RCJSONObject so = arr.jsonObjectFor(i);
                cnt++;

                // A repeat still posts progress, so the counter reaches maxIt. Example: hit 3 of
                // 20 gives from 3 and to 20, which syncMessageFromValue shows as 15%.
                boolean isValid = searchDocAdded(so);
                if (isValid == true) {
                    // doc already added, continue with next
                    HashMap<String, Object> userInfo = new HashMap<String, Object>();
                    userInfo.put("from", (float) cnt);
                    userInfo.put("to", (float) maxIt);

                    Notifications.defaultNot().notify("syncProgress", _collectionId, userInfo);
                    continue;
                }

                // handleSyncData returns the saved row id, which must be positive for the row to
                // be appended; any other result is logged with the raw hit.
                int pnt = PdfDocObject.handleSyncData(so, null, false);
                if (pnt > 0) {
                    appendDocumentNow(pnt);
                }
                else {
                    Helpers.log("error", so.toString());
                }

                HashMap<String, Object> userInfo = new HashMap<String, Object>();
                userInfo.put("from", (float) cnt);
                userInfo.put("to", (float) maxIt);

                Notifications.defaultNot().notify("syncProgress", _collectionId, userInfo);
            }
        }
    }

    protected void processRenviraSearch(RCJSONObject obj) {
        if (obj == null) {
            obj = RCJSONObject.invalid();
        }

        // The total counts only when the key is present and is 0 otherwise; results come from
        // "results" rather than "items".
        itemsTotal = obj.has("total") ? obj.numberForKey("total").intValue() : 0;
        RCJSONArray arr = obj.arrayForKey("results");

        itemsRetrieved = arr.length();
        int maxIt = arr.length();

        if (listedCountHuman == null || listedCountHuman.length() == 0) {
            listedCountHuman = obj.stringForKey("total_human");
        }
        scrollId = obj.stringForKey("scroll_id");

        boolean validLogin = Settings.Companion.validateLogin();
        if (validLogin == true) {
            int cnt = 0;
            for (int i = 0; i < arr.length(); ++i) {
                RCJSONObject so = arr.jsonObjectFor(i);
                cnt++;

                boolean isValid = searchDocAdded(so);
                if (isValid == true) {
                    // doc already added, continue with next
                    HashMap<String, Object> userInfo = new HashMap<String, Object>();
                    userInfo.put("from", (float) cnt);
                    userInfo.put("to", (float) maxIt);

                    Notifications.defaultNot().notify("syncProgress", _collectionId, userInfo);
                    continue;
                }

                PdfDocObject doc = new PdfDocObject();
                doc.initWithDict(so, 0, true, null, _collectionId);
                // A hit is kept when it is not a search item or when it is a valid document, and
                // progress is posted only for kept hits.
                if (doc.isSearchItem() == false || doc.isValidDoc()) {
                    doc.setItemTag(searchTag);
                    doc.saveWithJson(null);

                    appendDocumentNow(doc.loadRowId());

                    HashMap<String,Object> userInfo = new HashMap<String,Object>();
                    userInfo.put("from", (float)cnt);
                    userInfo.put("to", (float)maxIt);

                    Notifications.defaultNot().notify("syncProgress", _collectionId, userInfo);
                }
            }
        }
    }

    /**
     * The human-readable total is cleared, so statusText falls back to the numeric count. Login is
     * checked for each hit, and the loop stops at the first failed check.
     */
    private void processPubMedSearch(RCJSONObject obj) {
        if (obj == null) {
            obj = RCJSONObject.invalid();
        }

        itemsTotal = obj.has("total") ? obj.numberForKey("total").intValue() : 0 ;
        RCJSONArray arr = obj.arrayForKey("results");

        itemsRetrieved = arr.length();
        int maxIt = arr.length();

        listedCountHuman = null;
        scrollId = obj.stringForKey("scroll_id");

        int cnt = 0;
        for (int i = 0; i < arr.length(); ++i) {
            RCJSONObject so = arr.jsonObjectFor(i);
            cnt++;
            boolean validLogin = Settings.Companion.validateLogin();
            if (validLogin == false) {
                break;
            }

            boolean isValid = searchDocAdded(so);
            if (isValid == true) {
                // doc already added, continue with next
                HashMap<String, Object> userInfo = new HashMap<String, Object>();
                userInfo.put("from", (float) cnt);
                userInfo.put("to", (float) maxIt);

                Notifications.defaultNot().notify("syncProgress", _collectionId, userInfo);
                continue;
            }

            PdfDocObject doc = new PdfDocObject();
            doc.initWithDict(so, 0, true, null, _collectionId);
            if (doc.isSearchItem() == false || doc.isValidDoc()) {
                doc.setItemTag(searchTag);
                doc.saveWithJson(null);

                appendDocumentNow(doc.loadRowId());

                HashMap<String,Object> userInfo = new HashMap<String,Object>();
                userInfo.put("from", (float)cnt);
                userInfo.put("to", (float)maxIt);

                Notifications.defaultNot().notify("syncProgress", _collectionId, userInfo);
            }
        }

    }

    @Override
    public void updateNotifications() {
        // Old registrations are removed before new ones are added, so repeated calls leave one
        // listener of each kind. Collection updates are filtered by user id and go to the base
        // _notListener; selections are filtered by _viewId.
        super.updateNotifications();

        if (_notificationCollUpdated != null) {
            Notifications.defaultNot().removeId(_notificationCollUpdated);
            _notificationCollUpdated = null;
        }
        if (_notificationActionSelected != null) {
            Notifications.defaultNot().removeId(_notificationActionSelected);
            _notificationActionSelected = null;
        }

        _notificationCollUpdated = Notifications.defaultNot().addFor("collection:updated", new String[] {Settings.Companion.getUserId() }, _notListener);
        _notificationActionSelected = Notifications.defaultNot().addFor("action:selected", new String[] { _viewId }, _notListenerSel);
    }

    @Override
    protected void syncMessageFromValue(Object value1, Object value2) {
        // Expects both values as Float. A total below 1 or values of other types hide the message.
        // Otherwise the percentage is ceil(from * 100 / to), so 1 of 3 gives 33.3, which rounds up
        // to 34%.
        if (value1 != null && value2 != null && value1 instanceof  Float && value2 instanceof Float) {
            float fl = (float) value1;
            float fl2 = (float) value2;

            if (fl2 < 1) {
                setMessageVisible(false, "", false, 0);
                return;
            }

            int pct = (int)Math.ceil(fl * 100.0 / fl2);
            String t = String.format(Locale.ENGLISH, MainActivity.main().getString(R.string.search_messsage_working2_wb), pct);
            if (t != null && t.length() > 0) {
                setMessageVisible(true, t, true, 0);
                return;
            }
        }
        setMessageVisible(false, "", false, 0);
    }

    @Override
    public void saveViewFragmentState(Bundle outState) {
        // With a bundle, the fields are written as bundle entries; with a null bundle, each one
        // goes through saveViewState. Both use the keys loadFromState reads.
        super.saveViewFragmentState(outState);

        if (outState != null) {
            outState.putInt("_currentProvider", _currentProvider);
            outState.putString("searchTag", searchTag);
            outState.putBoolean("_startSearch", _startSearch);
            outState.putInt("_searchStart", _searchStart);
            outState.putInt("_searchMax", _searchMax);
            outState.putInt("searchTotalMaxElements", _searchTotalMaxElements);
            outState.putInt("_onlineFilterType", _onlineFilterType);
            outState.putInt("_searchbyMode", _searchbyMode);
            outState.putBoolean("_searchAscending", _searchAscending);
        }
        else {
            saveViewState("_currentProvider", _currentProvider);
            saveViewState("searchTag", searchTag);
            saveViewState("_startSearch", _startSearch);
            saveViewState("_searchStart", _searchStart);
            saveViewState("_searchMax", _searchMax);
            saveViewState("searchTotalMaxElements", _searchTotalMaxElements);
            saveViewState("_onlineFilterType", _onlineFilterType);
            saveViewState("_searchbyMode", _searchbyMode);
            saveViewState("_searchAscending", _searchAscending);
        }
    }

    @Override
    protected void requestFromServices() {

        // The field text is synced first; an empty query, provider 3 or a web search already
        // opened returns before the base class's request runs.
        storetSearchForValue();
        if (_currentSearchString == null || _currentSearchString.length() == 0) {
            return;
        }
        if (_currentProvider == 3) {
            return;
        }
        if (_webSearching == true) {
            return;
        }

        super.requestFromServices();
    }

    @Override
    public int getDocumentViewType() {
        // Organisation results use row type 11, and every other provider uses type 9.
        if (_currentProvider == 4) {
            return 11;
        }
        return 9;
    }

    @Override
    public void onDestroy() {
        // Removes both listener registrations so no notification reaches the destroyed view.
        super.onDestroy();

        if (_notificationCollUpdated != null) {
            Notifications.defaultNot().removeId(_notificationCollUpdated);
            _notificationCollUpdated = null;
        }
        if (_notificationActionSelected != null) {
            Notifications.defaultNot().removeId(_notificationActionSelected);
            _notificationActionSelected = null;
        }
    }
}
