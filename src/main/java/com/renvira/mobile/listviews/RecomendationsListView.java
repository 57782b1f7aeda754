/*
 * Shows a paged list of recommended articles fetched from a server request and narrowed by
 * collection, list, publish-date window, access type and search/sort mode. Filter popups opened
 * from the toolbar are given this view's _viewId and answer through the "action:selected"
 * notification; _notListenerSel stores each choice in a filter field and asks for a reload.
 * fetchListValues builds the request from those fields and the stored scroll id, then
 * processRecomendations saves each new result as a document tagged with a per-instance collection
 * id. Results whose pmid or doi was already seen are skipped, and every result, skipped or not,
 * posts a syncProgress notification that syncMessageFromValue shows as a percentage. Filter fields
 * go to and come back from a Bundle or the view-state store, and clearView resets the paging
 * cursor and the duplicate cache.
 */
package com.renvira.mobile.listviews;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.CollectionListObject;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.AppReview;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.popups.AccessTypeListView;
import com.renvira.mobile.popups.CollListsFilterView;
import com.renvira.mobile.popups.CollectionsListsView;
import com.renvira.mobile.popups.RecomFilterPublishedView;
import com.renvira.mobile.popups.SearchSortByListView;
import com.renvira.mobile.protocol.RecommendationsReq;
import com.renvira.mobile.sqldb2.SQLCondition;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.views.ViewNavigation;
import com.renvira.mobile.webonlyviews.WebOnlyPdfListView;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class RecomendationsListView extends WebOnlyPdfListView
{
    // DEFS
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    public static final String LIST_FILTER_ENTIRELIB = "";
    
    // IVARS
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    // strings
    private String _recomListFilter    = LIST_FILTER_ENTIRELIB;
    /**
     * Recomputed from _publishFilterType on every fetch, so a date window always counts back from
     * the moment of the request.
     */
    private String _recomPublishedDate = null;
    /**
     * Prefix for _collectionId and the source id of the "collection:busy" notification sent when a
     * fetch returns nothing.
     */
    private String _recomId            = "recom";
    // notifications
    private String _notificationCollUpdated;
    /**
     * Registration ids returned by Notifications.addFor, kept so updateNotifications and onDestroy
     * can remove them.
     */
    private String _notificationActionSelected;
    // dictionaries
    private HashMap<String, String> _recomCache = new HashMap<String, String>();
    // booleans
    private boolean _recomStarted              = false;
    // ints
    private int     _publishFilterType         = 5;
    /**
     * Sent unchanged to RecommendationsReq; only changed by an "accesstype" selection.
     */
    private int     _accessFilterType          = 0;
    /**
     * Search-by mode sent to RecommendationsReq and given to the sort popup; set by a "searchsort"
     * selection.
     */
    private int     _searchbyMode              = 0;
    // strings
    private String _collIdFilter;
    
    
    // OVERRIDES
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    // overrides
    public RecomendationsListView()
    {
    	super();
    	// Newest first by default: fetchListValues sends 1 for descending and 0 for ascending.
    	_sortAscending = false;
        _searchByEnabled = true;
        // A fresh GUID makes this id unique per instance, for example "recom:" followed by the
        // GUID; it tags saved documents, marks item origins in getDocumentObject and keys the
        // syncProgress notifications.
        _collectionId = String.format(Locale.ENGLISH, "%s:%s", _recomId, Settings.Companion.generateNewGUID());
        _recomListFilter = LIST_FILTER_ENTIRELIB;
        // The collection filter starts as the signed-in user's id until a collection is picked in
        // the popup.
        _collIdFilter = Settings.Companion.getUserId();
    }
    // >>>> OVERRIDES
    // ----------------------------------------------------------------------------
    @Override
    protected void loadFromState(Bundle state) {
    	// captures a state restoration
    	super.loadFromState(state);
    	// Base restoration has already run; with no bundle the constructor defaults stay.
    	if (state == null) {
    		return;
    	}
        // Each key is read only when present, so a missing key keeps the current value; the filter
        // keys match those written in saveViewFragmentState.
        searchTag = state.containsKey("searchTag") ? state.getString("searchTag") : searchTag;
        _collIdFilter = state.containsKey("_collIdFilter") ? state.getString("_collIdFilter") : _collIdFilter;
        _recomListFilter = state.containsKey("_recomListFilter") ? state.getString("_recomListFilter") : _recomListFilter;
        _publishFilterType = state.containsKey("_publishFilterType") ? state.getInt("_publishFilterType") : _publishFilterType;
        _searchbyMode = state.containsKey("_searchbyMode") ? state.getInt("_searchbyMode") : _searchbyMode;
    }
    // >>>> OVERRIDES
    // ----------------------------------------------------------------------------
    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
    	super.onViewCreated(rootView, savedInstanceState);
        // Sort mode is set to creation order once the base view setup has run.
        _sortMode = PdfDocObject.SortModeByCreated;
    }
    // >>>> OVERRIDES
    // ----------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();
    }
    // >>>> OVERRIDES (VIEWS)
    // ----------------------------------------------------------------------------
    @Override
    public void updateNotifications() {
        // Old registrations are removed before new ones are added, so repeated calls do not stack
        // listeners for this view.
        super.updateNotifications();
        // removes old values
        if (_notificationCollUpdated != null) {
            Notifications.defaultNot().removeId(_notificationCollUpdated);
            _notificationCollUpdated = null;
        }
        if (_notificationActionSelected != null) {
            Notifications.defaultNot().removeId(_notificationActionSelected);
            _notificationActionSelected = null;
        }
        // adds listener
        _notificationCollUpdated = Notifications.defaultNot().addFor("collection:updated", new String[] { Settings.Companion.getUserId() }, _notListener);
        // Selections are filtered by _viewId, the same id every popup in this view is built with,
        // so their replies reach _notListenerSel.
        _notificationActionSelected = Notifications.defaultNot().addFor("action:selected", new String[] { _viewId }, _notListenerSel);
    }
    // >>>> OVERRIDES (VIEWS)
    // ----------------------------------------------------------------------------
    @Override
    public void saveViewFragmentState(Bundle state)
    {
        //estado base
        super.saveViewFragmentState(state);
        // fija el estado intermedio
        if (state == null) {
            // With no bundle the values go to the view-state store through saveViewState, and the
            // return skips the bundle writes below.
            saveViewState("_collIdFilter", _collIdFilter);
            saveViewState("_recomListFilter", _recomListFilter);
            saveViewState("_publishFilterType", _publishFilterType);
            saveViewState("_searchbyMode", _searchbyMode);
            return;
        }
        // Keys here must stay equal to the ones loadFromState reads.
        state.putString("_collIdFilter", _collIdFilter);
        state.putString("_recomListFilter", _recomListFilter);
        state.putInt("_publishFilterType", _publishFilterType);
        state.putInt("_searchbyMode", _searchbyMode);
    }
    // >>>> OVERRIDES
    // ----------------------------------------------------------------------------
    @Override
    public void onPause()
    {
        super.onPause();
    }
    // >>>> OVERRIDES
    // ----------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // removes old values
        if (_notificationCollUpdated != null) {
            // Both listeners are removed so nothing is delivered to a destroyed view; nulling the
            // fields keeps a later call from removing the same ids again.
            Notifications.defaultNot().removeId(_notificationCollUpdated);
            _notificationCollUpdated = null;
        }
        if (_notificationActionSelected != null) {
            Notifications.defaultNot().removeId(_notificationActionSelected);
            _notificationActionSelected = null;
        }
    }
    
    
    // STATIC
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    static public void clearStates(ViewNavigation controller) {
        // removes associated items
        controller.removeState(0, "_doRecomUpdate");
    }
    
    
    // NOTIFICATION HANDLERS
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    // handles events related with collection objects
    protected Notifications.NotificationEntryListener _notListenerSel = new Notifications.NotificationEntryListener() {
        // Dispatches on the "type" option: each branch stores the selection in a field
        // fetchListValues reads and requests a reload. options must carry "type" as a String and
        // each branch's value with the cast type shown, or the cast or unboxing throws.
        @Override
        public void notification(Notifications.NotificationEntry obj, String condition, Object source, HashMap<String, Object> options)
        {
            // Any other condition delivered to this listener is ignored.
            if (condition.equals("action:selected") == false)
            {
                return;
            }
            // obtains the param item
            String type = (String)options.get("type");
            if (type.equals("collection"))
            {
                String sel = (String)options.get("item");
                _collIdFilter = sel;
                // Lists are counted per collection in loadComponents, so the list filter goes back
                // to the whole library and the bar is rebuilt to re-check the lists button.
                _recomListFilter = LIST_FILTER_ENTIRELIB;
                // updates the horizontal bar
                updateHorizontalBar();
                // updates the listed values
                requestReloadView(MainActivity.main());
            }
            else if (type.equals("searchsort"))
            {
                // obtains the value
                _sortAscending = (Boolean)options.get("order");
                // Both values are unboxed, so "order" and "mode" must be present and non-null.
                _searchbyMode = (Integer)options.get("mode");
                // updates the view
                requestReloadView(MainActivity.main());
            }
            else if (type.equals("list"))
            {
                String sel = (String)options.get("list");
                _recomListFilter = sel;
                // updates the view
                requestReloadView(MainActivity.main());
            }
            else if (type.equals("publishdate"))
            {
                // The filter index feeds publishDateFromType, where 0–4 pick a window and 5 means
                // no date limit.
                int sel = (Integer)options.get("filter");
                _publishFilterType = sel;
                // updates the view
                requestReloadView(MainActivity.main());
            }
            else if (type.equals("accesstype"))
            {
                int sel = (Integer)options.get("access");
                _accessFilterType = sel;
                // updates the view
                requestReloadView(MainActivity.main());
            }
        }
    };
    private View.OnClickListener _onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any exception from a handler is reported through MainActivity and not rethrown, so a
            // failing popup does not crash the click.
            try
            {
                // obtains the view id
                int viewId = v.getId();
                // Dispatch is by the clicked view's id; ids not listed here do nothing.
                if (viewId == R.id.pdflist_sorttype)
                {
                    onSortType(v);
                }
                else if (viewId == R.id.pdflist_filterdate)
                {
                    onFilterBy(v);
                }
                else if (viewId == R.id.pdflist_filtercolls)
                {
                    touchedColls(v);
                }
                else if (viewId == R.id.pdflist_filterlists)
                {
                    touchedLists(v);
                }
            }
            catch (Exception e) {
                MainActivity.sentryError(e);
            }
        }
    };
    
    
    // PROTECTED
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    @Override
    protected void styleToolsButton(View rootView)
    {
        // obtains a reference to the tools button
        CustomSyncIndicatorView buttonTools = (CustomSyncIndicatorView)rootView.findViewById(R.id.pdflist_tools);
        // Layouts without a tools button are left untouched.
        if (buttonTools == null)
        {
            return;
        }
        
        // sets its base icon and its core image
        buttonTools.styleWith("busy_regular", "busy_regular", true);
        // The fragment itself handles the click; onTools in this class reacts by reloading.
        buttonTools.setOnClickListener(this);
    }
    // >>>> OVERRIDES
    // ----------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle state) {
        // handles the object saving
        saveViewFragmentState(state);
        // The filter fields are written into the bundle before the base class saves its own state.
        super.onSaveInstanceState(state);
    }
    // >>>> PRIVATE METHODS
    // ----------------------------------------------------------------------------
    private void updateHorizontalBar()
    {
        // obtains the root view, if available
        View rootView = getView();
        // No root view exists before creation or after destruction, so there is nothing to
        // rebuild.
        if (rootView == null)
            return;
        
        // loads the horizontal bar
        loadComponents(rootView);
    }
    // >>>> OVERRIDES (VIEWS)
    // ----------------------------------------------------------------------------
    @Override
    protected void loadComponents(View rootView)
    {
        // associates views to buttons and fields
        _title = "Recommendations";
        // _title is assigned before the base call.
        super.loadComponents(rootView);

        // colls filter button
        RCButton buttonCollFilter = (RCButton)rootView.findViewById(R.id.pdflist_filtercolls);
        RCStyle.styleToolbarButton(buttonCollFilter, "library_regular");
        // Made visible first because updateHorizontalBar reruns this method; a button hidden
        // earlier reappears once its count is above zero.
        buttonCollFilter.setVisibility(View.VISIBLE);
        buttonCollFilter.setOnClickListener(_onClick);
        // With no collections there is nothing to pick, so the button is hidden.
        if (CollectionObject.numberOfCollections(false, false) == 0)
        {
            buttonCollFilter.setVisibility(View.GONE);
        }
        // lists filter button
        RCButton buttonListsFilter = (RCButton)rootView.findViewById(R.id.pdflist_filterlists);
        RCStyle.styleToolbarButton(buttonListsFilter, "listed_regular");
        buttonListsFilter.setVisibility(View.VISIBLE);
        buttonListsFilter.setOnClickListener(_onClick);
        // Lists are counted for the current collection filter; switching collections can show or
        // hide this button.
        if (CollectionListObject.numberOfLists(_collIdFilter) == 0)
        {
            buttonListsFilter.setVisibility(View.GONE);
        }
        // published date filter button
        RCButton buttonDateFilter = (RCButton)rootView.findViewById(R.id.pdflist_filterdate);
        RCStyle.styleToolbarButton(buttonDateFilter, "calendar_regular");
        buttonDateFilter.setVisibility(View.VISIBLE);
        buttonDateFilter.setOnClickListener(_onClick);
        // access filter button
        RCButton buttonAccessFilter = (RCButton)rootView.findViewById(R.id.pdflist_filteraccess);
        // The access filter button is always hidden in this view, so _accessFilterType keeps its
        // default unless an "accesstype" selection arrives.
        buttonAccessFilter.setVisibility(View.GONE);
        
        // sets the edit field
        EditText editField = (EditText)rootView.findViewById(R.id.pdflist_edittext_edit);
        // The hint is set for tablet or phone, but the field itself is hidden just after.
        if (editField != null)
        {
            if (MainActivity.isTablet)
            {
                editField.setHint(R.string.search_articles_recom);
            }
            else
            {
                editField.setHint(R.string.search_articles);
            }
            editField.setVisibility(View.GONE);
        }
        
        // hides some buttons
        RCButton buttonHorizontalToogle = (RCButton)rootView.findViewById(R.id.pdflist_toogles);
        // These lookups are not null-checked, so the layout must contain both ids.
        buttonHorizontalToogle.setVisibility(View.GONE);
        RCButton buttonVerticalToogle = (RCButton)rootView.findViewById(R.id.pdflist_searchhider);
        buttonVerticalToogle.setVisibility(View.GONE);
    }
    // >>>> OVERRIDES
    // ----------------------------------------------------------------------------
    @Override
    protected void onTools(CustomSyncIndicatorView buttonTools)
    {
        // fetches the updated values
        requestReloadView(MainActivity.main());
    }
    // >>>> PRIVATE METHODS
    // ----------------------------------------------------------------------------
    private String publishDateFromType(int type)
    {
        long interval = System.currentTimeMillis();
        // Maps a filter index to a cutoff date string; any type outside 0–5 falls through with
        // interval left at the current time.
        switch (type)
        {
            // One day is 1000*60*60*24 = 86,400,000 ms computed in int; the trailing L makes the
            // last multiplication long.
            case 0:
            {
                // last 7 days
                interval = (System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7L));
                break;
            }
            case 1:
            {
                // last 14 days
                interval = (System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 14L));
                break;
            }
            case 2:
            {
                // last 31 days
                interval = (System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 31L));
                break;
            }
            case 3:
            {
                // last 90 days
                interval = (System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 90L));
                break;
            }
            case 4:
            {
                // last 365 days
                interval = (System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 365L));
                // 365 days is 31,536,000,000 ms, above the int maximum of 2,147,483,647, so the
                // long factor is needed for this product.
                break;
            }
            // Returning null means fetchListValues passes no date, so the request has no
            // publish-date limit.
            case 5:
            {
                // no time constraint
                return null;
            }
        }
        // returns the date based on the type
        return Helpers.stringFromDate(new Date(interval));
    }
    // >>>> PROTECTED METHODS (SYNC)
    // ----------------------------------------------------------------------------
    @Override
    protected void fetchListValues()
    {
        // limpia los ids si es necesario
        if (Settings.Companion.getUserBool("clear_recom", false, null, false) || scrollId == null || scrollId.length() == 0)
        {
            // limpia todo el cache de recom
            PdfDocManager.defaultManager().clearRecomData();
            // The flag is cleared so the recommendation cache is wiped only once per request for
            // it.
            Settings.Companion.setUserBool("clear_recom", false, null, false);
        }
        
        // With the default type 5 this is null and no date window is sent.
        _recomPublishedDate = publishDateFromType(_publishFilterType);
        
        // REQUEST: fetch all listed recoms
        RecommendationsReq req = RecommendationsReq.request(null, _collIdFilter, _searchbyMode, _sortAscending ? 0 : 1, _recomPublishedDate, _recomListFilter, _accessFilterType, scrollId);
        // Gzip is enabled for the POST body of this request.
        req.enableGzipForPost = true;
        // startBlocked runs the request synchronously; only a result of 1 is treated as success,
        // anything else goes to handleErrorForReq.
        if (req.startBlocked() == 1)
        {
            // creates the doc objects from them
            RCJSONObject response = req.responseJSONObject(false);
            // A null response is handled inside processRecomendations.
            processRecomendations(response);
        }
        else
        {
            handleErrorForReq(req);
        }
        
        // Runs after both the success and the error branch, so every fetch adds to the review
        // score.
        AppReview.addReviewScore(50);
    }
    // >>>> PRIVATE METHODS
    // ----------------------------------------------------------------------------
    private void processRecomendations(RCJSONObject jsonResp)
    {
        // establish flag
        _viewStatus = 1;
        
        // if no info available...
        if (jsonResp == null)
        {
            // notifies the listened object
            Notifications.defaultNot().notify("collection:busy", _recomId, new HashMap<String, Object>() {
                {
                    // A null response clears the busy state for listeners of _recomId and ends
                    // processing with nothing added.
                    put("busy", false);
                }
            });
            return;
        }
        
        // obtains the array of results
        RCJSONArray jArrayResults = jsonResp.arrayForKey("results");
        
        // establishes the total number of items
        itemsTotal = jsonResp.getObjectInt("total");
        // establishes the total number of items retrieved
        int itemsTotalRetrieved = jArrayResults != null ? jArrayResults.length() : 0;
        // Counts only this page; itemsTotal above is the server total across all pages.
        itemsRetrieved = itemsTotalRetrieved;
        // obtains the scroll value
        scrollId = jsonResp.getString("scroll_id");
        // The human-readable total is taken from the first page only; clearView nulls it so the
        // next fresh fetch takes it again.
        if (listedCountHuman == null || listedCountHuman.length() == 0)
        {
            listedCountHuman = jsonResp.getString("total_human");
        }
        // saves the view values
        saveViewState("_scrollId", scrollId);
        
        // valida si es sync válido
        if (Settings.Companion.validateLogin() == false)
        {
            // Paging values are already stored, but no documents are created when login is not
            // valid.
            return;
        }
        
        // constructs a new element for each result
        if (jArrayResults != null)
        {
            int total = 0;
            // Progress is reported per result in array order.
            for (int n = 0; n < jArrayResults.length(); n++)
            {
                // Counted before the duplicate check so progress still advances on skipped
                // results; with 20 results the fifth sends from 5 to 20.
                total++;
                // obtains each document
                RCJSONObject docResult = jArrayResults.jsonObjectFor(n);
                // skips documents already listed
                boolean preventDup = recomDocAdded(docResult);
                // A result whose pmid or doi was seen earlier in this list is not saved again, but
                // its progress is still reported.
                if (preventDup)
                {
                    // inmediately updates the status
                    HashMap<String, Object> finish = new HashMap<String, Object>();
                    finish.put("from", Float.valueOf(total));
                    finish.put("to", Float.valueOf(itemsTotalRetrieved));
                    Notifications.defaultNot().notify("syncProgress", _collectionId, finish);
                    continue;
                }
                // creates the document from the result
                PdfDocObject docObj = new PdfDocObject();
                // initializes a doc
                docObj.initWithDict(docResult, 0, true, null, _collectionId);
                // saves the object
                docObj.save();
                // appends the document to the list
                appendDocumentNow(docObj.loadRowId());
                // inmediately updates the status
                HashMap<String, Object> finish = new HashMap<String, Object>();
                finish.put("from", Float.valueOf(total));
                finish.put("to", Float.valueOf(itemsTotalRetrieved));
                // The last result sends from equal to to, which syncMessageFromValue shows as 100
                // percent.
                Notifications.defaultNot().notify("syncProgress", _collectionId, finish);
            }
        }
    }
    // >>>> PRIVATE METHODS
    // ----------------------------------------------------------------------------
    private boolean recomDocAdded(RCJSONObject doc)
    {
        // With no cache every result counts as new.
        if (_recomCache == null)
        {
            return false;
        }
        // obtains the alternative ids
        String pmid = doc.stringForKey("pmid");
        String doi = doc.stringForKey("doi");
        // A match on either id marks a duplicate: after a doc with pmid "A" and doi "B", a later
        // doc with doi "B" only is skipped.
        if (pmid != null && _recomCache.containsKey(pmid))
        {
            return true;
        }
        if (doi != null && _recomCache.containsKey(doi))
        {
            return true;
        }
        // constructs new entry
        if (pmid != null && pmid.length() > 0)
        {
            // Empty ids are never stored, so two results with empty ids are not treated as
            // duplicates of each other.
            _recomCache.put(pmid, pmid);
        }
        if (doi != null && doi.length() > 0)
        {
            _recomCache.put(doi, doi);
        }
        // ok
        return false;
    }
    // >>>> OVERRIDES (SYNC)
    // ----------------------------------------------------------------------------
    @Override
    protected void updateViewStatusLabel(boolean reload)
    {
        // if it's not ready, exit
        if (getView() == null) {
            // Status labels need the root view.
            return;
        }
        
        // exits if there is no status yet
        if (_viewStatus == 0)
        {
            // Status 0 means no fetch has finished yet; processRecomendations sets it to 1.
            return;
        }
        
        // doesn't have results
        if (_recomStarted && listedCount() == 0)
        {
            // While recommendations are started and nothing is listed, the message is hidden and
            // the top activity indicator shows work in progress.
            setMessageVisible(false, "", true, 0);
            // activates the top activity indicator
            activateActivityTop(true);
        }
        else if (listedCount() > 0 || !Settings.Companion.validateLogin())
        {
            // Listed items, or an invalid login, hide the message and stop the indicator.
            setMessageVisible(false, "", true, 0);
            // deactivates the top activity indicator
            activateActivityTop(false);
        }
        else
        {
            // deactivates the top activity indicator
            activateActivityTop(false);
            // checa el tipo de mensaje que debemos mostrar
            if (itemsTotal == 0)
            {
                // The "no articles" message shows only when the server reported a total of zero.
                setMessageVisible(true, R.string.recom_messsage_noarts, true, 0);
            }
            else
            {
                setMessageVisible(false, "", true, 0);
            }
        }
    }
    // >>>> OVERRIDES
    // ----------------------------------------------------------------------------
    @Override
    public int getDocumentViewType()
    {
        return 9;
    }
    // >>>> OVERRIDES (SINGLE DOC)
    // ----------------------------------------------------------------------------
    @Override
    protected PdfDocManager.PdfDocPtr getDocumentObject(int index)
    {
        // obtains the document
        PdfDocManager.PdfDocPtr p = super.getDocumentObject(index);
        // Null pointers or empty slots are returned as they are.
        if (p == null || p.doc == null)
        {
            return p;
        }
        // traverses all the available ids
        String doi = p.doc.getObjectValue("doi");
        String pmid = p.doc.getObjectValue("pmid");
        // Only items with a doi or pmid can be matched to other rows.
        if ((doi != null && doi.length() > 0) || (pmid != null && pmid.length() > 0))
        {
            // build an 'exists' statement to search all ids
            String statement = SQLCondition.existsForFTS(doi, pmid);
            // search in items_fts all the matches for identifiers
            for (Integer otherRowid : SQLDB.itemsFts().rowidsVal(statement))
            {
                // The recommendation's own row is skipped so it is not matched to itself.
                if (otherRowid == null || otherRowid.intValue() == p.doc.rowId.intValue())
                    continue;
                // loads another doc object
                PdfDocManager.PdfDocPtr otherPtr = PdfDocManager.defaultManager().itemWithRowId(otherRowid, 0);
                if (otherPtr.doc != null)
                {
                    // verifies it's not a recom item
                    if (otherPtr.doc.isRecommItem() || otherPtr.doc.isSearchItem())
                    {
                        // Other recommendation or search rows are skipped, so only a regular
                        // library item can replace this entry.
                        continue;
                    }
                    // marks the item as originating from this list
                    otherPtr.doc.addItemOrigin(_collectionId);
                    // The first matching library item is returned instead of the recommendation
                    // and is tagged with this list's _collectionId as an origin.
                    return otherPtr;
                }
            }
        }
        // returns the proper object
        return p;
    }
    // >>>> PRIVATE (UI)
    // ----------------------------------------------------------------------------
    private void touchedLists(View v)
    {
        if (MainActivity.isMainDestroyed())
        {
            return;
        }
        
        // The popup gets the current collection and list so it can show the active choice; its
        // reply comes back as a "list" selection.
        CollListsFilterView t = new CollListsFilterView(_viewId, _collIdFilter, _recomListFilter);
        t.show(v, 1);
    }
    // >>>> PRIVATE (UI)
    // ----------------------------------------------------------------------------
    private void touchedAccess(View v)
    {
        // updates the accessibility
        AccessTypeListView t = new AccessTypeListView(_viewId, _accessFilterType);
        t.show(v, 1);
    }
    // >>>> PRIVATE (UI)
    // ----------------------------------------------------------------------------
    private void touchedColls(View v)
    {
        if (MainActivity.isMainDestroyed())
        {
            return;
        }
        
        CollectionsListsView t = new CollectionsListsView(_viewId, _collIdFilter);
        t.show(v, 1);
    }
    // >>>> OVERRIDES
    // ----------------------------------------------------------------------------
    @Override
    protected void onSortType(View v)
    {
        if (MainActivity.isMainDestroyed())
        {
            return;
        }
        
        // The reply arrives as a "searchsort" selection carrying "order" and "mode".
        SearchSortByListView t = new SearchSortByListView(_viewId, _searchbyMode, _sortAscending);
        t.show(v, 1);
    }
    // >>>> OVERRIDES
    // ----------------------------------------------------------------------------
    @Override
    protected void onFilterBy(View v)
    {
        // verifies the instance type
        if (MainActivity.isMainDestroyed())
        {
            return;
        }
        // retrieves the view
        MainActivity.main().findViewById(R.id.drawer_layout);
        // updates its status
        RecomFilterPublishedView r = new RecomFilterPublishedView(_viewId, _publishFilterType);
        // The reply arrives as a "publishdate" selection carrying the filter index.
        r.show(v, 1);
    }
    
    
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    // >>>> StatusText
    // PROTECTED METHODS
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    @Override
    protected String statusText()
    {
        // get the activity
        MainActivity act = MainActivity.main();
        
        // obtains the visual listed count
        int countListed = listedCountVisual();
        // A server-provided human-readable count takes priority over the numeric total.
        if (listedCountHuman != null && listedCountHuman.length() > 0)
        {
            // special messages PLURAL/SINGULAR
            if (countListed >= 0)
            {
                if (countListed > 1 || countListed == 0)
                {
                    // Zero or more than one listed item uses the plural text, for example 0 or 2;
                    // exactly one uses the singular text.
                    String text = String.format(Locale.ENGLISH, act.getString(R.string.search_found_plur), listedCountHuman);
                    return text;
                }
                else if (countListed == 1)
                {
                    String text = String.format(Locale.ENGLISH, act.getString(R.string.search_found_sing), listedCountHuman);
                    return text;
                }
            }
        }
        else
        {
            // Without a human-readable count the numeric server total is shown when it is above
            // zero.
            if (itemsTotal > 0)
            {
                String text = String.format(Locale.ENGLISH, act.getString(R.string.sync_recominlib2), Integer.valueOf(itemsTotal));
                return text;
            }
            else if (_listUpdateDone)
            {
                // With no total, the "none found" text appears only after a list update has
                // finished.
                return act.getString(R.string.search_found_none);
            }
        }
        // Negative counts and unfinished updates show no status text.
        return "";
    }
    // >>>> OVERRIDES (UI)
    // ----------------------------------------------------------------------------
    @Override
    protected void syncMessageFromValue(Object curObj, Object totalObj)
    {
        // obtains the message for downloading
        if (curObj == null || totalObj == null || (curObj instanceof Float) == false || (totalObj instanceof Float) == false)
        {
            // Progress values must both be Floats, as processRecomendations sends them; anything
            // else hides the message.
            setMessageVisible(false, "", false, 0);
            return;
        }
        // obtains the floats
        Float cur = (Float)curObj;
        Float total = (Float)totalObj;
        // A total below 1 would make the percentage meaningless or divide by zero, so the message
        // is hidden.
        if (total < 1.0f)
        {
            setMessageVisible(false, "", false, 0);
            return;
        }
        // obtains the message
        String msg = String.format(Locale.ENGLISH, MainActivity.main().getString(R.string.recom_messsage_working2_wb), Integer.valueOf((int)Math.ceil((cur.floatValue() * 100.0) / total.floatValue())));
        if (msg != null && msg.length() > 0)
        {
            setMessageVisible(true, msg, true, 0);
        }
        else
        {
            setMessageVisible(false, "", false, 0);
        }
    }
    // >>>> PROTECTED METHODS
    // ----------------------------------------------------------------------------
    @Override
    protected void updateActions(View v)
    {
        // no actions for this view
    }
    /**
     * Resets the paging and duplicate state so the next fetch starts from the first page.
     */
    @Override
    public void clearView(boolean filter, boolean bounds, boolean destroyedAlso) {
        // verifies if requerido
        if (getView() == null) {
            // Without a root view nothing is reset, and the base clear is skipped as well.
            return;
        }
        // reseta el estado de recomendaciones
        scrollId = null;
        // A null scrollId makes fetchListValues clear the recommendation data and request the
        // first page.
        listedCountHuman = null;
        // A fresh cache lets ids from earlier pages be listed again after the clear.
        _recomCache = new HashMap<String, String>();
        // base
        updateStatusText(null);
        // Status text is cleared before the base class clears the list.
        super.clearView(filter, bounds, destroyedAlso);
    }
}
