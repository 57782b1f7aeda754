/*
 * Shows an organization landing page as one list. The first row searches organizations, the second
 * filters the organization's collections and toggles hiding joined ones, and the remaining rows
 * are collections found on the server, with an optional "load more" row at the end.
 * requestFromServices fetches one page at a time on a worker thread and appends it to
 * _listedItemsPrefetch under a shared lock. finishUpdate then moves to the UI thread, where
 * reloadList sorts those items by name, filters them into _listedItemsFiltered and tells
 * GridItemAdapter to redraw. Joining a collection sends a blocking request on another thread,
 * records the collection locally, swaps it into the fetched list, starts a sync and opens it.
 * Search text, paging flags and download state survive through bundles and saveViewState, and the
 * fetched array is kept in the view session under "page".
 */
package com.renvira.mobile.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocView;
import com.renvira.mobile.downloader.Downloads;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.misc.StoredViewSession;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.protocol.DataRequest;
import com.renvira.mobile.protocol.OrganizationCollJoinRequest;
import com.renvira.mobile.protocol.OrganizationDiscoverRequest;
import com.renvira.mobile.sync.RCSyncManager;
import com.renvira.mobile.webonlyviews.WebOnlyOrgCollView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public class OrgLandingPageView extends ViewFragment implements View.OnClickListener {

    public RCJSONObject userData;

    // listed items
    protected String _title;
    /**
     * Name-sorted copy of the fetched items, rebuilt on every reloadList call. It is replaced only
     * while holding _listedItemsPrefetchLocker.
     */
    private RCJSONArray _listedItemsLoaded = new RCJSONArray();
    /**
     * Items the adapter actually shows: collection row r reads index r - 2. Rebuilt by reloadList
     * from _listedItemsLoaded after the hide-joined and search filters.
     */
    private RCJSONArray _listedItemsFiltered = new RCJSONArray();
    /**
     * Every page fetched so far, appended in server order. Null means nothing has been fetched
     * yet, and onResume then asks the services instead of redrawing. It is stored in the view
     * session so it outlives the fragment's views.
     */
    protected RCJSONArray _listedItemsPrefetch = null;
    /**
     * Guards the three item arrays, which the worker thread (processItems,
     * handleCollectionUpdated) and the UI thread (reloadList, clearView, listedFilteredCount) both
     * touch.
     */
    private final Object _listedItemsPrefetchLocker = new Object();

    // search field
    protected String _currentSearchString = "";
    /**
     * Text of the organization search cell, sent out as a broadcast query. It is kept apart from
     * _currentSearchString, which only filters the already-fetched collections on the device.
     */
    protected String _currentOrgSearchString = "";

    // status
    protected int _viewStatus = 0;

    // search logical operator: and / or
    boolean _searchWithAnd = true;

    // loading mode
    protected boolean _webOnly = false;

    // search bar mode and last status messages
    private int _searchBarMode = 0;
    /**
     * Size of the _sysMessages array.
     */
    private static final int _sysMessagesMax = 3;
    /**
     * The instance initializer block after this declaration fills each slot with an empty string,
     * so a slot that is read is never null.
     */
    private final String[] _sysMessages = new String[_sysMessagesMax]; {
        for (int i = 0; i < _sysMessagesMax; ++i)
            _sysMessages[i] = "";
    }

    // text change notifications
    protected CustomEditText.CustomTextWatcher _editWatcher;
    /**
     * Both watchers are created in onViewCreated and attached whenever the two search cells are
     * bound.
     */
    protected CustomEditText.CustomTextWatcher _editOrgWatcher;

    // previous edit text
    protected String _lastEditText = null;

    // refresh pending
    protected boolean _readyToReload = false;

    protected boolean _readyToClear = false;

    // infinite scrolling
    protected boolean _scrollMore = false;

    // list status
    protected static final int LIST_VIEW_NONE = 0;
    /**
     * List state values. _viewStatus is saved and restored as a plain int alongside them.
     */
    protected static final int LIST_VIEW_READY = 1;
    protected static final int LIST_VIEW_REFRESHING = 2;
    protected static final int LIST_VIEW_BUSY = 3;

    // busy status
    protected boolean _listUpdateDone = true;

    // keep vertical scroll position
    protected int _verticalScrollPos = 0;

    // local view busy flag
    protected boolean _localViewBusy = false;

    // search
    Handler _hansearch;
    /**
     * Debounced search task, created lazily by fireSearch and cancelled in releaseView.
     */
    Runnable _searchRun;

    // listed count
    protected String listedCountHuman = null;

    // pending focus to a specific object id
    protected String _pendingFocusToObjectId;

    // pending focus to a specific row id
    private Integer _pendingFocusToRowId;

    /**
     * Page counter for the discover request. Zero means "start over": requestFromServices clears
     * the list and increments before fetching, so a fresh load asks for page 1. A failed fetch or
     * a successful join sets it back to zero.
     */
    private int _requestPage = 0;
    /**
     * Page size sent to the server. A reply with at least this many collections turns on the "load
     * more" row.
     */
    private final int _fetchSize = 100;

    // more button is fetching
    private boolean _moreButtonGetting = false;

    // hide already joined ones
    private boolean _listHideJoined = false;

    /**
     * Registration ids returned by Notifications.addFor in updateNotifications. They are removed
     * before registering again and when the view is released.
     */
    private Vector<String> _notifications;
    /**
     * _downloadNot is the registration listening for events of the logo download, _downloadId is
     * the id from Downloads, and _downloadStarted stops a second download starting while one is
     * running.
     */
    private String _downloadNot = null;
    private String _downloadId = null;
    private boolean _downloadStarted = false;

    /**
     * Shared by every registration this view makes. Only "download:" names are acted on, and all
     * other events fall through.
     */
    Notifications.NotificationEntryListener _notListener = new Notifications.NotificationEntryListener() {
        @Override
        public void notification(Notifications.NotificationEntry entry, String name, Object object, HashMap<String, Object> params) {
            if (name.startsWith("download:start")) {
            } else if (name.startsWith("download:end")) {
                // Clearing the flag lets the next bind of row 0 start a new download if the logo
                // file is still missing or empty.
                _downloadStarted = false;
                Boolean result = (Boolean)params.get("result");
                // The list is redrawn (and row 0 re-reads the logo file) only when the download
                // reports success.
                if (Boolean.TRUE.equals(result))
                    reloadList();
            }
        }
    };

    // timer to disable screen after delay
    private boolean _screenDisabled = false;
    /**
     * _screenDisabledReq means a disable was asked for; _screenDisabled means the parent view was
     * actually disabled. enableScreen clears both, and checks them in that order.
     */
    private boolean _screenDisabledReq = false;
    private final Handler _screenHandler = new Handler();
    /**
     * Runs after the delay passed to disableScreen. It dims the parent to 70% and shows the
     * spinner only if the request is still pending. Because reloadDidStart asks for 100 ms and
     * enableScreen removes this callback, a reload that ends within 100 ms never dims the screen.
     */
    private final Runnable _screenRunnable = new Runnable() {
        @Override
        public void run() {
            View view = getView();
            if (view == null)
                return;
            // Also bails out after the activity is destroyed, so the delayed post never touches a
            // dead window.
            if (!_screenDisabledReq || _screenDisabled || MainActivity.main().isDestroyed())
                return;

            activateActivityTop(true);
            view = view.findViewById(R.id.org_landing_parent);
            if (view != null) {
                view.setAlpha(0.7f);
            }
        }
    };

    /**************************************************************************** LIFECYCLE ***/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // read from arguments if available
        loadFromState(getArguments());
        // Arguments were applied just above, so fields read while inflating already reflect them.
        return inflater.inflate(R.layout.org_landingpage_view, null);
    }

    @Override
    public void onPendingAction(String name, HashMap<String, Object> params) {
        super.onPendingAction(name, params);
    }

    protected int getDocumentViewType() { return 46;}

    /**
     * Installs the adapter that maps list rows onto the two fixed cells, the collections and the
     * more cell. Without a list view in the layout it does nothing.
     */
    private void configureListView(View v) {

        // get list object
        ListView listView = (ListView) v.findViewById(R.id.org_landing_list);
        if (listView == null)
            return;

        // set grid adapter
        listView.setAdapter(new GridItemAdapter(MainActivity.main()));
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // read state if available
        loadFromState(bundle);

        // store for later
        _editWatcher = new CustomEditText.CustomTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (getView() == null)
                    return;
                _currentSearchString = editable.toString();
            }

            @Override
            public void onTextCleared() {
                // Clearing this field hides the keyboard and empties the filter, but it does not
                // redraw the list by itself.
                hideKeyboard();
                _currentSearchString = "";
            }
        };

        // Same pattern for the organization search field, except that clearing it redraws the list
        // at once.
        _editOrgWatcher = new CustomEditText.CustomTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (getView() == null)
                    return;
                _currentOrgSearchString = editable.toString();
            }

            @Override
            public void onTextCleared() {
                hideKeyboard();
                _currentOrgSearchString = "";
                // Redraws from already-fetched items; no request is sent.
                reloadList();
            }
        };

        // reload state if available
        if (bundle != null)
            loadFromState(bundle);

        // set components labels
        loadComponents(view);

        // update label
        updateLabelTitle(view);

        // set grid adapter
        configureListView(view);
    }

    @Override
    public void saveViewFragmentState(Bundle bundle) {
        // With a bundle, every field including paging and download state goes into it. With null,
        // a smaller set goes through saveViewState, leaving out the page number and the download
        // fields.
        super.saveViewFragmentState(bundle);

        if (bundle != null) {
            if (listedCountHuman != null)
                bundle.putString("listedCountHuman", listedCountHuman);
            bundle.putString("_currentSearchString", _currentSearchString);
            bundle.putString("_currentOrgSearchString", _currentOrgSearchString);
            bundle.putBoolean("readyToReload", _readyToReload);
            bundle.putBoolean("_listHideJoined", _listHideJoined);
            bundle.putInt("_searchBarMode", _searchBarMode);
            bundle.putBoolean("_scrollMore", _scrollMore);
            bundle.putInt("_requestPage", _requestPage);
            bundle.putInt("_viewStatus", _viewStatus);
            bundle.putBoolean("_localViewBusy", _localViewBusy);
            bundle.putString("_downloadNot", _downloadNot);
            bundle.putString("_downloadId", _downloadId);
            bundle.putBoolean("_downloadStarted", _downloadStarted);
        } else {
            if (listedCountHuman != null)
                saveViewState("listedCountHuman", listedCountHuman);
            saveViewState("_currentSearchString", _currentSearchString);
            saveViewState("_currentOrgSearchString", _currentOrgSearchString);
            saveViewState("readyToReload", _readyToReload);
            saveViewState("_listHideJoined", _listHideJoined);
            saveViewState("_searchBarMode", _searchBarMode);
            saveViewState("_scrollMore", _scrollMore);
            saveViewState("_viewStatus", _viewStatus);
            saveViewState("_localViewBusy", _localViewBusy);
        }

        // save prefetched list in the view session
        RCJSONObject pageData = new RCJSONObject();
        // The fetched array always goes to the view session rather than the bundle, keyed by
        // _viewId and "page". This holds even when it is null, so the stored entry shows that
        // nothing was fetched.
        pageData.putObject("_listedItemsPrefetch", _listedItemsPrefetch);
        StoredViewSession.Companion.sessions().store(_viewId, "page", pageData);
    }

    /*************************************************************************** ACTIONS ***/

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is written into outState before the superclass saves it.
        this.saveViewFragmentState(outState);
        super.onSaveInstanceState(outState);
    }


    /****************************************************************************** RESTORE ***/

    @Override
    protected void loadFromState(Bundle bundle) {

        // load base state first
        super.loadFromState(bundle);

        // none: nothing else to do
        if (bundle == null)
            return;

        // restore strings
        _currentSearchString       = bundle.containsKey("_currentSearchString") ? bundle.getString("_currentSearchString") : _currentSearchString;
        // Each field keeps its current value when its key is missing, so an arguments bundle and a
        // saved-state bundle can each override only what they carry. The scroll position is read
        // from "_scrollPos", the key onPause writes.
        _currentOrgSearchString    = bundle.containsKey("_currentOrgSearchString") ? bundle.getString("_currentOrgSearchString") : _currentOrgSearchString;
        listedCountHuman           = bundle.containsKey("listedCountHuman") ? bundle.getString("listedCountHuman") : listedCountHuman;
        _readyToReload             = bundle.containsKey("readyToReload") ? bundle.getBoolean("readyToReload") : _readyToReload;
        _listHideJoined            = bundle.containsKey("_listHideJoined") ? bundle.getBoolean("_listHideJoined") : _listHideJoined;
        _searchBarMode             = bundle.containsKey("_searchBarMode") ? bundle.getInt("_searchBarMode") : _searchBarMode;
        _scrollMore                = bundle.containsKey("_scrollMore") ? bundle.getBoolean("_scrollMore") : _scrollMore;
        _viewStatus                = bundle.containsKey("_viewStatus") ? bundle.getInt("_viewStatus") : _viewStatus;
        _localViewBusy             = bundle.containsKey("_localViewBusy") ? bundle.getBoolean("_localViewBusy") : _localViewBusy;
        _verticalScrollPos         = bundle.containsKey("_scrollPos") ? bundle.getInt("_scrollPos") : _verticalScrollPos;
        _requestPage               = bundle.containsKey("_requestPage") ? bundle.getInt("_requestPage") : _requestPage;

        _downloadNot               = bundle.containsKey("_downloadNot") ? bundle.getString("_downloadNot") : _downloadNot;
        _downloadId                = bundle.containsKey("_downloadId") ? bundle.getString("_downloadId") : _downloadId;
        _downloadStarted           = bundle.containsKey("_downloadStarted") ? bundle.getBoolean("_downloadStarted") : _downloadStarted;

        // store the currently selected objectid to restore
        Object obj = bundle.containsKey("_focusTo") ? bundle.get("_focusTo") : null;
        // A String value means focus on that object id, and any other value is cast to Integer as
        // a row id. A value of another type throws ClassCastException.
        if (obj != null) {
            if (obj instanceof String)
                _pendingFocusToObjectId = (String) obj;
            else
                _pendingFocusToRowId = (Integer) obj;
        }

        // restore other status variables (use old values as default)
        _searchWithAnd = bundle.containsKey("searchWithAnd") ? bundle.getBoolean("searchWithAnd") : _searchWithAnd;

        // read back page items if available
        StoredViewSession session = StoredViewSession.Companion.sessions();
        // Reads with an empty object as the default. When no fetched list was stored, the page
        // counter also goes back to zero so the next fetch starts from the first page.
        RCJSONObject storedPage = (RCJSONObject) session.read(_viewId, "page", new RCJSONObject());
        if (storedPage.has("_listedItemsPrefetch")) {
            _listedItemsPrefetch = storedPage.arrayForKey("_listedItemsPrefetch");
        } else {
            _listedItemsPrefetch = null;
            _requestPage = 0;
        }
    }

    /**************************************************************************** CONTROLS ***/

    /**
     * set components labels
     */
    protected void loadComponents(View v) {

        // reload controls
        RCButton buttToggle = (RCButton) v.findViewById(R.id.org_landing_menutoggle);
        // The menu toggle is shown only when the activity allows opening the menu; otherwise it is
        // hidden with GONE and so takes no space.
        if (MainActivity.main().canOpenMenu()) {
            RCStyle.styleToolbarButton(buttToggle, "menu3_regular");
            buttToggle.setOnClickListener(this);
        } else buttToggle.setVisibility(View.GONE);
        // The busy indicator is styled without colors; activateActivityTop later shows it or hides
        // it.
        CustomSyncIndicatorView busyItem = (CustomSyncIndicatorView) v.findViewById(R.id.org_landing_busy);
        busyItem.setColorized(false);
        busyItem.styleWith("sync_logo", "sync_logo", false);

        // keep the current search text
        if (_currentSearchString != null) {
            // Remembers the restored filter as the last text edited.
            _lastEditText = _currentSearchString;
        }

        TextView textTitle = v.findViewById(R.id.org_landing_title);
        if (textTitle != null) {
            // A preset title is applied with font 7. updateLabelTitle runs right after this in
            // onViewCreated and replaces the text with the organization name when one is known.
            if (_title != null) {
                textTitle.setText(_title);
                textTitle.setTypeface(Helpers.getFont(7));
            }
        }
    }

    /**
     * Empties all three item arrays under the lock and marks the list as needing a reload. It
     * redraws only if doReload is set and no fetch is running. requestFromServices calls it after
     * setting _listUpdateDone to false, so in that case the empty list is drawn only when
     * finishUpdate runs.
     */
    public void clearView(boolean selectedAll, boolean popToRoot, boolean doReload) {
        View view = this.getView();
        if (view == null)
            return;
        // Optionally pops the view stack back to its root before clearing.
        if (popToRoot)
            MainActivity.main().popToRoot(_viewId, false);
        synchronized (_listedItemsPrefetchLocker) {
            _listedItemsLoaded = new RCJSONArray();
            _listedItemsPrefetch = null;
            _listedItemsFiltered = new RCJSONArray();
        }
        _readyToReload = true;
        boolean okToReload = _listUpdateDone;
        if (okToReload && doReload) {
            reloadList();
        }
    }

    /**
     * reload the list from services
     */
    public boolean reloadListView(MainActivity activity) {
        // give up if update was not finished
        if (!_listUpdateDone)
            return false;
        // Returns false both while a fetch is running and when the view is no longer valid; in the
        // second case the activity is also asked to activate the default view. When no user is
        // logged in it returns true without fetching.
        if (!isViewValid()) {
            MainActivity.main().activateView("", null, null);
            return false;
        }
        if (!Settings.Companion.isUserLogged()) {
            return true;
        }

        // drop prefetched items when starting from the first page
        synchronized(_listedItemsPrefetchLocker) {
            // Only a fresh load drops the items already fetched. A page-2 request appends to them.
            if (_requestPage == 0) 
                _listedItemsPrefetch = null;
        }

        // reload from services
        requestFromServices();

        // complete!
        return true;
    }

    /**
     * Sets the title to the organization name when Settings has one; otherwise the current text
     * stays. A null argument falls back to the fragment's own view.
     */
    public void updateLabelTitle(View view) {
        if (view == null)
            view = this.getView();
        if (view != null) {
            TextView textTitle = view.findViewById(R.id.org_landing_title);
            if (textTitle != null) {
                String orgName = Settings.Companion.organizationName();
                if (orgName != null)
                    textTitle.setText(orgName);
            }
        }
    }

    /************************************************************************* UI AC'TIONS ***/

    protected void activateActivityTop(boolean show){
        // Shows the busy indicator and animates it, or hides it with INVISIBLE so the toolbar
        // layout does not shift.
        View v = this.getView();
        if (v == null)
            return;
        CustomSyncIndicatorView busyItem = (CustomSyncIndicatorView) v.findViewById(R.id.org_landing_busy);
        if (busyItem == null)
            return;
        if (show) {
            busyItem.setVisibility(View.VISIBLE);
            busyItem.startAnimate();
        } else {
            busyItem.setVisibility(View.INVISIBLE);
            busyItem.stopAnimateNow();
        }
    }

    /**
     * Disables touches on the parent at once but dims it only after the delay, through
     * _screenRunnable. A second call while the screen is already disabled is ignored.
     */
    protected void disableScreen(long millisecs) {
        View view = this.getView();
        if (view == null)
            return;
        if (_screenDisabled)
            return;
        _screenDisabledReq = true;
        view = view.findViewById(R.id.org_landing_parent);
        if (view != null) {
            view.setEnabled(false);
            _screenDisabled = true;
            _screenHandler.postDelayed(_screenRunnable, millisecs);
        }
    }

    /**
     * Undoes disableScreen. It cancels the pending dim, hides the spinner, and restores full
     * opacity and touch input. If no disable was requested it returns without changing anything.
     */
    protected void enableScreen() {
        View view = this.getView();
        if (view == null)
            return;
        if (!_screenDisabledReq)
            return;
        _screenDisabledReq = false;
        if (!_screenDisabled)
            return;
        _screenDisabled = false;
        _screenHandler.removeCallbacks(_screenRunnable);
        activateActivityTop(false);
        view = view.findViewById(R.id.org_landing_parent);
        if (view != null) {
            view.setAlpha(1.0f);
            view.setEnabled(true);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /************************************************************************ LIST ADAPTER ***/

    /**
     * rows: organization search, library browse, collections, optional "more" cell
     */
    public class GridItemAdapter extends BaseAdapter {

        /**
         * The context argument is not kept; every row is built through the MainActivity instance.
         */
        public GridItemAdapter(Context context) {
        }

        // finalize
        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }

        @Override
        public int getCount() {
            // Two fixed rows plus one per filtered collection, plus one for the more cell when
            // paging is on. For example, 5 filtered items with _scrollMore set give 8 rows: 0 is
            // org search, 1 is library browse, 2 to 6 are collections, and 7 is "load more".
            int count = listedFilteredCount();
            if (_scrollMore)
                count++;
            return count + 2;
        }

        @Override
        public Object getItem(int position) {
            // Rows are bound straight from the fragment's arrays, so no item object is exposed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int row, View convertView, ViewGroup parent) {
            try {
                // The filtered count is read again here, so this mapping matches getCount only as
                // long as the arrays have not changed since the last notifyDataSetChanged.
                int realCount = listedFilteredCount();
                MainActivity activity = MainActivity.main();
                View view = null;
                if (row == 0) {
                    view = addOrgItemSearchView(activity, convertView);
                } else if (row == 1) {
                    view = addOrgLibSearchView(activity, convertView);
                } else {
                    // With 5 filtered items the more cell sits at row 7, which is 5 + 2. Any other
                    // row from 2 upward is a collection at index row - 2.
                    if (row == realCount + 2)
                        view = addLoadMoreItemCell(activity);
                    else {
                        view = addOrgCollectionView(activity, row - 2, convertView);
                    }
                }
                return view;
            } catch (Exception e) {
                // Any failure while building a row is reported and replaced by an empty view, so
                // one bad item does not break the whole list.
                MainActivity.sentryError(e);
                View view = MainActivity.main().getLayoutInflater().inflate(R.layout.item_empty_view, null);
                return view;
            }
        }
    }

    /**
     * add organization search cell
     */
    private View addOrgItemSearchView(MainActivity activity, View view) {

        // create the view for the organization search item
        if ((view == null) || (view.findViewById(R.id.org_landing_searchitem_edit) == null))
            view = activity.getLayoutInflater().inflate(R.layout.org_landingpage_itemsearch, null);

        // search field
        CustomEditText searchEditTextOrg = (CustomEditText) view.findViewById(R.id.org_landing_searchitem_edit);
        // Links this field's edits to _currentOrgSearchString before the saved text is put back
        // into it.
        searchEditTextOrg.addCustomTextWatcher(_editOrgWatcher);
        searchEditTextOrg.setText(_currentOrgSearchString);
        searchEditTextOrg.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        final RCButton searchOrgButt = (RCButton) view.findViewById(R.id.org_landing_searchitem_button);
        RCStyle.styleOrgButton(searchOrgButt, "search_regular", R.string.organization_page_search, false);
        searchOrgButt.setOnClickListener(_touchedSearchOrg);
        searchOrgButt.setTextSize(13);
        // Any keyboard action in the field, not only Search, runs the same handler as the search
        // button. Returning false lets the editor's default handling go on.
        searchEditTextOrg.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                _touchedSearchOrg.onClick(searchOrgButt);
                return false;
            }
        });
        ImageView imageView = (ImageView) view.findViewById(R.id.org_landing_searchitem_image);
        // The logo path changes with the organization id and URL. An empty string is returned when
        // no logo URL is set.
        String imgPath = logoPath();
        // A cached file with content is drawn directly. Otherwise a download starts, and a
        // successful download redraws the list, which binds this row again and now finds the file.
        if (Helpers.fileSize(imgPath) > 0) {
            imageView.setImageBitmap(Helpers.imageBitmapFromFile(imgPath));
        } else {
            // logo not cached yet
            startDownloadLogo();
        }

        // complete
        return view;
    }

    /**
     * add library browse cell
     */
    private View addOrgLibSearchView(MainActivity activity, View view) {

        // create the view for the library browse item
        if ((view == null) || (view.findViewById(R.id.org_landing_libbrowse_edit) == null))
            view = activity.getLayoutInflater().inflate(R.layout.org_landingpage_libbrowse, null);

        // search field
        CustomEditText searchEditText = (CustomEditText) view.findViewById(R.id.org_landing_libbrowse_edit);
        // Filter text typed here only updates _currentSearchString; the reload button or keyboard
        // action applies it.
        searchEditText.addCustomTextWatcher(_editWatcher);
        searchEditText.setText(_currentSearchString);
        final RCButton buttReload = (RCButton)view.findViewById(R.id.org_landing_libbrowse_button);
        RCStyle.styleOrgButton(buttReload, "sync_regular", R.string.organization_page_reload, false);
        RCButton buttHideAlready = (RCButton)view.findViewById(R.id.org_landing_libbrowse_hide);
        // The checkbox icon shows the current hide-joined state; tapping it flips the flag and
        // redraws.
        if (_listHideJoined)
            RCStyle.styleOrgButton(buttHideAlready, "check_square_regular", R.string.organization_page_hidejoined, false);
        else
            RCStyle.styleOrgButton(buttHideAlready, "square_regular", R.string.organization_page_hidejoined, false);
        buttHideAlready.setOnClickListener(_touchedShowJoined);

        buttReload.setOnClickListener(_touchedReload);
        // A keyboard action here behaves like tapping reload: it restarts paging from the first
        // page, which also reapplies the filter.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                _touchedReload.onClick(buttReload);
                return false;
            }
        });
        buttHideAlready.setTextSize(13);
        buttReload.setTextSize(13);

        // complete
        return view;
    }

    private View addLoadMoreItemCell(MainActivity activity) {
        // Inflated fresh on every bind instead of reusing convertView.
        View view = activity.getLayoutInflater().inflate(R.layout.items_item_more, null);
        Button loadMoreButton = (Button) view.findViewById(R.id.pdflist_item_more);
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // _requestPage is not reset here, so the request fetches the next page and appends
                // it to the items already fetched.
                updateMoreCell(true);
                requestFromServices();
            }
        });
        return view;
    }

    /**
     * collection cell
     */
    private View addOrgCollectionView(MainActivity activity, int i, View convertView) {

        // create the view for the collection item
        View view = convertView;
        if ((view == null) || (view.findViewById(R.id.org_landing_coll_title) == null))
            view = activity.getLayoutInflater().inflate(R.layout.org_landingpage_collection, null);
        // For an index outside the filtered array, the inflated or recycled view is returned
        // without being filled.
        if ((i < 0) || (i >= _listedItemsFiltered.length()))
            return view;

        // get the object
        RCJSONObject collObject = _listedItemsFiltered.jsonObjectFor(i);

        // A collection counts as joined when its "user" object carries a non-empty role.
        boolean isImported = inOrgCollection(collObject);

        // get the info object
        String name = collObject.stringForKey("name");
        String desc = collObject.stringForKey("description");
        // The shown date comes from the numeric "updated_at" field.
        String shownDate = Helpers.styledDateFromNumber(collObject.numberForKey("updated_at"));

        // set labels
        TextView textLabel = (TextView) view.findViewById(R.id.org_landing_coll_title);
        TextView descLabel = (TextView) view.findViewById(R.id.org_landing_coll_desc);
        TextView dateLabel = (TextView) view.findViewById(R.id.org_landing_coll_date);
        // An empty field is hidden with INVISIBLE, so the row keeps its height and layout.
        if ((name != null) && (name.length() > 0))
            textLabel.setText(name);
        else
            textLabel.setVisibility(View.INVISIBLE);
        if ((desc != null) && (desc.length() > 0))
            descLabel.setText(desc);
        else
            descLabel.setVisibility(View.INVISIBLE);
        if ((shownDate != null) && (shownDate.length() > 0))
            dateLabel.setText(shownDate);
        else
            dateLabel.setVisibility(View.INVISIBLE);

        // buttons
        RCButton openButt = (RCButton)view.findViewById(R.id.org_landing_coll_preview);
        RCButton joinButt = (RCButton)view.findViewById(R.id.org_landing_coll_join);

        // setup text size
        joinButt.setTextSize(13);
        openButt.setTextSize(13);

        // joined collections can be opened, others joined or previewed
        if (isImported) {
            // For a joined collection the join button becomes an "open" button and the preview
            // button is hidden.
            RCStyle.styleOrgButton(joinButt, "library_regular", R.string.organization_page_open, false);
            joinButt.setOnClickListener(_touchedOrgCollectionOpen);
            openButt.setVisibility(View.INVISIBLE);
        } else {
            // For a collection not yet joined, the join button is styled differently, passing true
            // as the last style argument, and the preview button is shown.
            RCStyle.styleOrgButton(joinButt, "join_regular", R.string.organization_page_join, true);
            joinButt.setOnClickListener(_touchedOrgCollectionJoin);

            RCStyle.styleOrgButton(openButt, "library_regular", R.string.organization_page_preview, false);
            openButt.setOnClickListener(_touchedOrgCollectionView);
            openButt.setVisibility(View.VISIBLE);
        }

        // store the collection on both buttons
        joinButt.userData = collObject;
        openButt.userData = collObject;

        // view ready!
        return view;
    }

    private final View.OnClickListener _touchedShowJoined = new View.OnClickListener() {
        public void onClick(View v) {
            // only buttons
            if (!(v instanceof RCButton))
                return;

            // toggle hiding of joined collections
            _listHideJoined = !_listHideJoined;

            // re-display list
            reloadList();
        }
    };

    private final View.OnClickListener _touchedSearchOrg = new View.OnClickListener() {
        public void onClick(View v) {

            // only buttons
            if (!(v instanceof RCButton))
                return;

            // hide keyboard
            hideKeyboard();

            // nothing to search
            if ((_currentOrgSearchString == null) || (_currentOrgSearchString.length() == 0))
                return;

            // Hands the query to whatever receiver handles the local "appevent" broadcast with the
            // StartSearchOrg operation.
            Intent intent = new Intent("appevent");
            intent.putExtra("operation", "StartSearchOrg");
            intent.putExtra("query", _currentOrgSearchString);
            LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(intent);
        }
    };


    private final View.OnClickListener _touchedOrgCollectionOpen = new View.OnClickListener() {
        public void onClick(View v) {

            // only buttons
            if (!(v instanceof RCButton))
                return;

            // get the object
            RCButton coll = (RCButton)v;
            if (!(coll.userData instanceof RCJSONObject))
                return;
            RCJSONObject collObject = (RCJSONObject)coll.userData;
            // An empty collection object or a missing id is ignored without any message.
            if (collObject.length() == 0)
                return;

            // recover coll Id and open it
            String collId = collObject.stringForKey("id");
            if ((collId == null) || (collId.length() == 0))
                return;

            // Opens the already-joined collection through the view id built for the normal
            // collection view type.
            String viewId = ViewTypeImpl.collViewId("", collId, ViewTypeImpl.ViewType_Collection);
            MainActivity.main().activateView(viewId, null, null);
        }
    };

    private final View.OnClickListener _touchedOrgCollectionJoin = new View.OnClickListener() {
        public void onClick(View v) {

            // only buttons
            if (!(v instanceof RCButton))
                return;

            // get the object
            RCButton button = (RCButton)v;
            if (!(button.userData instanceof RCJSONObject))
                return;
            // Captured as final so the worker thread below can send it with the join request.
            final RCJSONObject collection = (RCJSONObject)button.userData;
            if (collection.length() == 0)
                return;

            // recover coll Id and join it
            final String collid = collection.stringForKey("id");
            if ((collid == null) || (collid.length() == 0))
                return;

            // collection title
            String name = collection.stringForKey("name");
            if (name == null)
                name = "";

            // complete!
            String pleaseWait = MainActivity.main().getString(R.string.organization_page_join_message) + name;
            // Shows a blocking progress message with the collection name appended, and locks
            // rotation until the worker thread finishes.
            MainActivity.main().showProgress(true, pleaseWait);
            Helpers.setScreenRotationLock(1, 1);

            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // join the collection
                        OrganizationCollJoinRequest request = OrganizationCollJoinRequest.request(null, collid, collection);
                        // Blocks this worker thread until the request completes. A status of 1
                        // means success, -4 is reported as a connection error, and any other value
                        // as a join warning.
                        int status = request.startBlocked();

                        // hide progress
                        MainActivity.main().hideProgress();

                        // ok to continue?
                        if (status == 1) {
                            RCJSONObject response = request.responseJSONObject(false);
                            RCJSONObject updateData = response.jsonObjectFor("collection");
                            // Passes the server's "collection" object, which updates local data
                            // and then opens the collection.
                            handleCollectionUpdated(collid, updateData);
                        } else if (status == -4) {
                            Helpers.showAlert(R.string.internet_connection_error, R.string.internet_connection_title);
                        } else {
                            Helpers.showAlert(R.string.organization_join_warning_message, R.string.organization_join_warning_title);
                        }

                    } catch (Exception e) {
                        MainActivity.sentryError(e);
                    } finally {
                        // Rotation is unlocked whatever the outcome, including an exception.
                        Helpers.setScreenRotationLock(0, 0);
                    }
                }
            })).start();
        }
    };

    View.OnClickListener _touchedOrgCollectionView = new View.OnClickListener() {
        public void onClick(View v) {

            // only buttons
            if (!(v instanceof RCButton))
                return;

            RCButton button = (RCButton)v;
            if (!(button.userData instanceof RCJSONObject))
                return;
            RCJSONObject collection = (RCJSONObject)button.userData;

            String collid = collection.stringForKey("id");
            if ((collid == null) || (collid.length() == 0))
                return;

            // The web-only preview gets this view as its parent, its own collection view id, and
            // the collection as a JSON string, so it can render without fetching it again.
            Bundle bundle = new Bundle();
            String viewId = ViewTypeImpl.collViewId("", collid, ViewTypeImpl.ViewType_WebOnlyOrgColl);
            bundle.putString("_viewParentId", _viewId);
            bundle.putString("_viewId", viewId);
            bundle.putString("_collectionId", collid);
            bundle.putString("_collectionData", collection.toString());
            MainActivity.views().pushView(_viewId, WebOnlyOrgCollView.class, bundle, true);
        }
    };

    /**
     * Restarts paging: with the page at zero, requestFromServices clears the list and fetches page
     * 1, then reloadList applies the current filter.
     */
    View.OnClickListener _touchedReload = view -> {
        _requestPage = 0;
        this.hideKeyboard();
        requestFromServices();
    };

    /**************************************************************************** LOCAL WS ***/

    /**
     * set the search text and search again
     */
    public void doSearch(String filter) {
        if (getView() == null)
            return;
        // Stores the filter and also writes it into the field with id pdflist_edittext_edit when
        // this view has one.
        setSearchText(filter, true);
        fireSearch(filter, true);
    }

    long lastClick = 0;

    /**
     * do search again using current text
     */

    protected void fireSearch(final String filter, boolean immediate) {

        // lazy create delayed handler and runner
        if (_hansearch == null) {
            _hansearch = new Handler();
            // If a fetch is still running, the task posts itself again every 100 ms until the
            // fetch finishes, then reloads through reloadListView.
            _searchRun = () -> {
                if (!_listUpdateDone) {
                    _hansearch.postDelayed(_searchRun, 100);
                    return;
                }
                long currentTime = System.currentTimeMillis();
                // The timestamp moves only when more than a minute has passed. If it was set at 0
                // s, a run at 30 s leaves it alone and a run at 70 s moves it to 70 s.
                if ((currentTime - _lastfired) > 60000)
                    _lastfired = currentTime;
                lastClick = currentTime;
                reloadListView(MainActivity.main());
            };
        }

        // remove
        _hansearch.removeCallbacks(_searchRun);

        // add
        _hansearch.postDelayed(_searchRun, immediate ? 10 : 500);

        // keep the new value
        _currentSearchString = filter;
        saveViewState("_currentSearchString", filter);
    }

    public void onStart() {
        super.onStart();
    }

    /**************************************************************************** UI CYCLE ***/

    public void updateNotifications() {
        // Any earlier registrations are removed first so events are not delivered twice. New ones
        // are added only when a collection id is set, and all of them go to _notListener, which
        // acts only on download events.
        super.updateNotifications();
        if (_notifications != null) {
            Notifications.defaultNot().removeIds(_notifications);
            _notifications = null;
        }
        _notifications = new Vector<String>();
        if (_collectionId != null) {
            String not = Notifications.defaultNot().addFor("collection:*", new String[]{_collectionId}, _notListener);
            _notifications.add(not);
            not = Notifications.defaultNot().addFor("tool:action", new String[]{_viewId}, _notListener);
            _notifications.add(not);
            not = Notifications.defaultNot().addFor("syncProgress", new String[]{_collectionId}, _notListener);
            _notifications.add(not);
            not = Notifications.defaultNot().addFor("fulltextProgress", new String[]{_collectionId}, _notListener);
            _notifications.add(not);
            not = Notifications.defaultNot().addFor("downloaderProgress", new String[]{_collectionId}, _notListener);
            _notifications.add(not);
        }
    }

    @Override
    protected void releaseView() {
        // Cancels the debounced search before the view goes away, so it cannot fire on a released
        // view.
        if (_hansearch != null && _searchRun != null) {
            _hansearch.removeCallbacks(_searchRun);
        }
        // Notification registrations are removed before cleanup cancels the logo download, and
        // both happen before the superclass releases the view.
        Notifications.defaultNot().removeIds(_notifications);
        _notifications = null;
        this.cleanup();
        super.releaseView();
    }

    public void deactivate() {
        super.deactivate();

        // clear this view session as it's now unused
        StoredViewSession.Companion.sessions().reset(_viewId,  "page");
    }

    public void onResume() {
        super.onResume();

        // A focus row restored earlier is dropped on every resume.
        _pendingFocusToRowId = null;

        // start notifications
        updateNotifications();

        // update status text
        updateStatusText(null);

        // reload from services or redisplay prefetched items
        if (_listedItemsPrefetch == null)
            this.reloadListView(MainActivity.main());
        else {
            reloadList();
        }
    }

    /*****************************************************************************  VIEWS ***/

    /**
     * call it to enable more cells (call it again when updates are done)
     */
    public void enableScrollMore(boolean enabled) {
        // getCount reads this flag, but the adapter is not notified here; the next reloadList adds
        // or removes the more row.
        _scrollMore = enabled;
        saveViewState("scrollMore", enabled);
    }

    /**
     * update more cell to getting or not
     */
    protected void updateMoreCell(boolean getting) {
        try {
            // Looks at the list's last visible child and updates its text only if it is a
            // PdfDocView. Any exception is swallowed, because this is cosmetic.
            if (_scrollMore) {
                ListView list = (ListView) getView().findViewById(R.id.org_landing_list);
                if (list != null) {
                    View moreCell = list.getChildAt(list.getChildCount() - 1);
                    if (moreCell instanceof PdfDocView) {
                        PdfDocView moreView = (PdfDocView) moreCell;
                        if (getting)
                            moreView.setTitleForMore(R.string.pdflist_more_getting);
                        else
                            moreView.setTitleForMore(R.string.pdflist_more_results);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**************************************************************************** ACTIONS ***/

    public void setSearchText(String text, boolean alsoStore) {
        // With alsoStore false, only the visible field changes and the filter used by reloadList
        // stays the same.
        if (alsoStore) {
            _currentSearchString = text;
            saveViewState("_currentSearchString", text);
        }
        if (getView() == null)
            return;
        // If this layout has no view with that id, only the stored string changes.
        EditText searchEdit = (EditText) getView().findViewById(R.id.pdflist_edittext_edit);
        if (searchEdit != null)
            searchEdit.setText(text);
    }

    public void setLabelTitle(String title) {
        if (getView() == null)
            return;
        TextView titleLabel = (TextView) getView().findViewById(R.id.pdflist_title);
        // The title is stored even when the label is not found or the title is null.
        _title = title;
        if (titleLabel != null && title != null)
            titleLabel.setText(title);
    }

    /****************************************************************************** EVENTS ***/


    public boolean onKeyBack() {
        // With more than one view on the stack, back goes to the default view and the event is
        // consumed; otherwise the caller handles it.
        if (MainActivity.main().viewStackSize() > 1) {
            MainActivity.main().activateView("", null, null);
            return true;
        }
        return false;
    }


    /****************************************************************************** STATUS ***/

    protected boolean onListCleared() {
        return false;
    }

    protected String statusText() {
        // Default status text. updateStatusText uses it when called with null, as onResume does.
        return "";
    }

    protected void updateStatusText(String text) {

        // get view otherwise give up
        if (this.getView() == null)
            return;

        // build text to show
        if (text == null)
            text = statusText();
        // A null from statusText() becomes an empty string, so the label is cleared rather than
        // left stale.
        if (text == null)
            text = "";

        // refresh the text
        TextView statusText = (TextView) this.getView().findViewById(R.id.pdflist_statustext);
        if (statusText != null)
            statusText.setText(text);
    }

    /****************************************************************************** LIST ADAPTER ***/

    /*
     * number of filtered items
     */
    protected int listedFilteredCount() {
        int count = 0;
        // Read under the lock because the worker thread may replace the arrays during a fetch. A
        // null array counts as zero.
        synchronized (_listedItemsPrefetchLocker) {
            count = _listedItemsFiltered == null ? 0 : _listedItemsFiltered.length();
        }
        return count;
    }

    /****************************************************************************** LIST VIEW ***/

    public void onPause() {

        // read & save position
        ListView list = (ListView)this.getView().findViewById(R.id.org_landing_list);
        if (list == null)
            return;
        // Saves the list's scroll offset under "_scrollPos", the key loadFromState reads into
        // _verticalScrollPos.
        saveViewState("_scrollPos", list.getScrollY());

        // done
        super.onPause();
    }

    /**************************************************************************** INTERFACE ***/

    @Override
    public void onClick(View view) {

        // try to avoid crashes
        try {

            // request to toggle sidebar
            if (view.getId() == R.id.org_landing_menutoggle) {
                // Only the menu toggle is handled here; clicks from other views are ignored.
                MainActivity.main().toggleMenu();
                return;
            }

        } catch (Exception e) {
            MainActivity.sentryError(e);
        }
    }

    /********************************************************************************** WEB ***/

    /**
     * load data
     */
    private void requestFromServices() {

        // already updating
        if (!_listUpdateDone)
            return;

        // Rotation is locked for the whole fetch and unlocked in the worker's finally block. A
        // second call while a fetch runs returns at the busy check above.
        Helpers.setScreenRotationLock(1,  1);
        _listUpdateDone = false;

        // update spinner
        reloadDidStart();
        // A fresh load turns off paging, marks the more button as fetching, and empties the list
        // before asking again.
        if (_requestPage == 0) {
            enableScrollMore(false);
            _moreButtonGetting = true;
            clearView(false, false, true);
        }
        // The counter is incremented before the request, so page 0 becomes a request for page 1,
        // and the next "load more" tap asks for page 2.
        _requestPage++;

        // will complete asynch
        (new Thread(new Runnable() {
            @Override
            public void run() {

                // load in thread
                try {
                    // Any exception from the fetch is reported; the finally block still ends the
                    // update so the busy flag is never left set.
                    fetchListValues();
                } catch (Exception e) {
                    MainActivity.sentryError(e);
                } finally {
                    finishUpdate();
                    // Set again here on the worker thread, in addition to finishUpdate's UI task,
                    // so a new request can start even before the posted redraw runs.
                    _listUpdateDone = true;
                    Helpers.setScreenRotationLock(0, 0);
                }
            }
        })).start();
    }

    protected void fetchListValues() {

        // fetch from requests data
        OrganizationDiscoverRequest request = OrganizationDiscoverRequest.requestFor(null, _requestPage, _fetchSize);
        // Only status 1 counts as success. Anything else resets paging so the next request starts
        // over and shows an alert if needed.
        if (request.startBlocked() == 1) {
            processItems(request.responseJSONObject(false));
        }
        else {
            _requestPage = 0;
            _moreButtonGetting = false;
            handleErrorForReq(request);
        }
    }

    protected void processItems(RCJSONObject response) {

        // Appends this page's collections to the fetched list under the lock; the first page
        // creates the array.
        RCJSONArray array = response.arrayForKey("collections");
        synchronized (_listedItemsPrefetchLocker) {
            if (_listedItemsPrefetch == null)
                _listedItemsPrefetch = new RCJSONArray();
            for (int i=0; i<array.length(); i++)
                _listedItemsPrefetch.put(array.jsonObjectFor(i));
            _moreButtonGetting = false;
            // A full page suggests more data. For example, 100 returned items turn the more row
            // on, and 37 turn it off. The flag is set on the UI thread.
            final boolean more = array.length() >= _fetchSize;
            MainActivity.main().runOnUiThread(() -> enableScrollMore(more));
        }
    }

    /*
     * finish updating and refresh list views
     */
    protected void finishUpdate() {

        // refresh ui in main thread
        MainActivity.main().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread: stops the spinner, restores the screen, marks the fetch
                // done, and filters and draws the new items.
                reloadDidEnd();
                _listUpdateDone = true;
                reloadList();
            }
        });
    }

    /*
     * table list reloading did start (update ui accordingly)
     */
    protected void reloadDidStart() {
        activateActivityTop(true);
        // Disables touch at once but dims only if the fetch lasts longer than 100 ms.
        disableScreen(100);
    }

    /*
     * table list reloading did end (update ui accordingly)
     */
    protected void reloadDidEnd() {
        activateActivityTop(false);
        enableScreen();
    }

    /**
     * general error handler
     */
    protected void handleErrorForReq(DataRequest request) {
        // show alert and return
        if (request == null) {
            // A null request gets the general network alert.
            Helpers.showAlert(R.string.network_general_message, R.string.network_general_title);
            return;
        }

        // A null status or "ok" shows nothing. Of the failures, only status codes 0 and -4 show an
        // alert; other codes stay silent.
        if ((request.status == null) || request.status.equals("ok"))
            return;

        if (request.statusCode == 0) {
            Helpers.showAlert(R.string.network_general_message, R.string.network_general_title);
            return;
        } else if (request.statusCode == -4) {
            Helpers.showAlert(R.string.network_general_message, R.string.network_general_title);
            return;
        }
    }

    boolean inOrgCollection(RCJSONObject collection) {
        // Null or empty collections count as not joined.
        if ((collection == null) || (collection.length() == 0))
            return false;
        RCJSONObject user = collection.jsonObjectFor("user");
        if (user.length() > 0) {
            String role = user.stringForKey("role");
            if ((role != null) && (role.length() > 0))
                return true;
        }
        return false;
    }

    private void reloadList() {
        // Skipped after the activity is destroyed or the views are gone, because finishUpdate and
        // handleCollectionUpdated can post this late.
        if (MainActivity.main().isDestroyed() || (getView() == null))
            return;
        ListView list = (ListView)getView().findViewById(R.id.org_landing_list);
        if (list == null)
            return;
        GridItemAdapter adapter = (GridItemAdapter)list.getAdapter();
        if (adapter == null)
            return;

        // apply search criteria if needed
        synchronized (_listedItemsPrefetchLocker) {
            // Sorts the fetched items ascending by name; server order is not kept for display.
            if (_listedItemsPrefetch != null)
                _listedItemsLoaded = _listedItemsPrefetch.sortedByField("name", true);
            else
                _listedItemsLoaded = new RCJSONArray();
            _listedItemsFiltered = new RCJSONArray();
            for (int i=0; i<_listedItemsLoaded.length(); i++) {
                RCJSONObject object = _listedItemsLoaded.jsonObjectFor(i);
                // Joined collections are left out when the hide flag is set, before any text
                // check.
                if (_listHideJoined && inOrgCollection(object))
                    continue;
                // Case-insensitive substring match on the name first, then on the description only
                // if the name did not match, so each item is added at most once. For example,
                // "bio" matches a name "Biology Notes".
                if ((_currentSearchString != null) && (_currentSearchString.length() > 0)) {
                    String title = object.stringForKey("name");
                    String desc = object.stringForKey("description");
                    String searchValue = _currentSearchString.toLowerCase();
                    boolean added = false;
                    if ((title != null) && (title.length() > 0)) {
                        title = title.toLowerCase();
                        if (title.indexOf(searchValue) != -1) {
                            _listedItemsFiltered.put(object);
                            added = true;
                        }
                    }
                    if (!added && (desc != null) && (desc.length() > 0)) {
                        desc = desc.toLowerCase();
                        if (desc.indexOf(searchValue) != -1)
                            _listedItemsFiltered.put(object);
                    }
                } else {
                    _listedItemsFiltered.put(object);
                }
            }
            // Called while still holding the lock, after the filtered array is fully rebuilt.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Static, so one timestamp is shared by every instance of this view.
     */
    private static long _lastfired;

    private void handleCollectionUpdated(String collId, RCJSONObject collData) {

        // Runs on the join worker thread. Without an id or with empty collection data nothing
        // changes.
        if ((collId == null) || (collId.length() == 0) || (collData == null) || (collData.length() == 0))
            return;

        // reset page request
        _requestPage = 0;

        // don't re-process
        StoredViewSession.Companion.sessions().reset(_viewId, "page");

        // add collection locally
        CollectionObject.addCollection(collData);

        // notify
        HashMap<String, Object> userData = new HashMap<>();
        // Listeners for this collection's "collection:update" event receive "clear" set to true.
        userData.put("clear", true);
        Notifications.defaultNot().notify("collection:update", collId, userData);

        // replace in prefetched list
        synchronized (_listedItemsPrefetchLocker) {
            // Replaces the first entry with the same id, so the redrawn row shows it as joined
            // with its new data.
            for (int i=0; (_listedItemsPrefetch != null) && (i<_listedItemsPrefetch.length()); i++) {
                String id = _listedItemsPrefetch.jsonObjectFor(i).stringForKey("id");
                if ((id != null) && id.equals(collId)) {
                    _listedItemsPrefetch.put(i, collData);
                    break;
                }
            }
        }

        MainActivity.main().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // start sync or queue start tasks
                if (!RCSyncManager.defaultManager().startSync(false, true, false, true))
                    RCSyncManager.defaultManager().queueStartTasks();

                // all done
                reloadList();

                // open the joined collection
                String viewId = ViewTypeImpl.collViewId("", collId, ViewTypeImpl.ViewType_Collection);
                // Ends by opening the newly joined collection in the normal collection view.
                MainActivity.main().activateView(viewId, null, null);
            }
        });
    }

    private String logoPath() {
        // Returns an empty string when no logo URL is set; callers treat that as "no logo".
        String url = Settings.Companion.organizationLogoUrl();
        if (url.length() == 0)
            return "";

        // image storage dir
        String imgPath = PdfDocManager.defaultManager().imagesPathForStorage();

        // file suffix from url
        Uri uri = Uri.parse(url);
        String extra = uri.getLastPathSegment();
        // The file name is built from the organization id and the URL's last path segment. For id
        // 12 and a URL ending in "logo.png" this gives "orglogo-12-logo.png". A URL with no path
        // segment gives "orglogo-12-.png". The %d format needs an integral id.
        String suffix = (extra == null) ? ".png" : extra;
        Object[] items = new Object[] {Settings.Companion.organizationId(), suffix};
        return imgPath + "/" + String.format(Locale.ENGLISH, "orglogo-%d-%s", items);
    }

    private void startDownloadLogo() {

        // already started?
        if (_downloadStarted)
            return;

        // remove notification
        if (_downloadNot != null) {
            // Drops the registration left by an earlier download before starting a new one.
            Notifications.defaultNot().removeId(_downloadNot);
            _downloadNot = null;
            _downloadId = null;
        }

        // recover logo url
        String url = Settings.Companion.organizationLogoUrl();
        // Nothing is downloaded when no logo URL is set, and the flag stays clear.
        if (url.length() == 0)
            return;

        // start download
        _downloadStarted = true;
        Downloads.DownloadInfo info = new Downloads.DownloadInfo();
        info.downloadUrl = url;
        info.downloadPath = logoPath();
        info.addAccept = false;
        info.addEncoding = false;
        info.size = 0;
        info.referer = "https://www.app.example/";

        // The file goes to the same path logoPath gives addOrgItemSearchView. The listener is
        // registered only when the manager returns an id.
        _downloadId = Downloads.defaultManager().add(info, Downloads.DOWNLOAD_PLAIN);
        if (_downloadId != null)
            _downloadNot = Notifications.defaultNot().addFor("download:*", new String[]{_downloadId}, _notListener);
    }

    private void cleanup() {
        // Cancels the listener and any running logo download. The started flag is cleared so a
        // later bind can try again.
        if (_downloadNot != null) {
            Notifications.defaultNot().removeId(_downloadNot);
            _downloadNot = null;
        }
        if (_downloadId != null) {
            Downloads.defaultManager().remove(_downloadId);
            _downloadStarted = false;
            _downloadId = null;
        }
    }
}
