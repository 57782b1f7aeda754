/*
 * Shows the items of one collection as a scrolling list, with a search field, sort and filter
 * menus, a tools button and a message panel for sync, full-text and download progress. A reload
 * builds an SQL query from the current search string, filter bits and sort mode and hands it to
 * SQLDB.itemsFts(); row ids come back later in ItemsListener. appendDocumentsNow stores them in
 * the prefetch array, and a debounced refresh copies them into the loaded array that the
 * RecyclerView adapter reads. _listUpdateDone allows one reload at a time: it is cleared before
 * the query and set again when ids arrive or building the query throws. Notifications registered
 * in updateNotifications drive reloads, busy state and progress messages, while edits in the
 * search field feed a delayed fireSearch that ends in reloadListView.
 */
package com.renvira.mobile.listviews;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.customcontrols.CustomSwipeView;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.document.PdfDocView;
import com.renvira.mobile.document.PdfDocViews;
import com.renvira.mobile.document.SyncedObject;
import com.renvira.mobile.downloader.CollectionDownloader;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.metrics.RCMixpanel;
import com.renvira.mobile.migration.MigrationManager;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.MultipleSelect;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.popups.CollectionLeaveView;
import com.renvira.mobile.popups.CollectionPropertiesView;
import com.renvira.mobile.popups.FilterByListView;
import com.renvira.mobile.popups.PrefsPopup;
import com.renvira.mobile.popups.SortByListView;
import com.renvira.mobile.queryparser.QueryGenerator;
import com.renvira.mobile.sqldb2.SQLBuilder;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sqldb2.SQLDBTable;
import com.renvira.mobile.sync.RCSyncManager;
import com.renvira.mobile.views.ViewFragment;
import com.renvira.mobile.views.ViewNavigation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * Fragment that also receives the clicks and long clicks of its toolbar, search-by and selection
 * buttons. Subclasses shape the query through reloadViewWhere, reloadViewSelect and
 * reloadViewFrom, and react through hooks such as onListCleared, onMoreClicked and
 * updateViewStatusLabel.
 */
public class PdfListView extends ViewFragment implements View.OnClickListener, View.OnLongClickListener {

    public RCJSONObject userData;
    public String scrollId;
    /**
     * Static, so it is shared by every list view; it is only written in the delayed search run,
     * and only when more than a minute has passed since its stored value.
     */
    private static long _lastfired;
    /**
     * Values kept in _viewStatus. NONE applies before any load and READY after updateDone.
     * REFRESHING is set by requestReloadView, and updateViewStatusLabelForColl leaves the message
     * panel untouched while it holds. BUSY applies while the collection is reported busy.
     */
    protected static final int LIST_VIEW_NONE = 0;
    protected static final int LIST_VIEW_READY = 1;
    protected static final int LIST_VIEW_REFRESHING = 2;
    protected static final int LIST_VIEW_BUSY = 3;

    /**
     * Number of message slots in _sysMessages. setMessageVisible ignores ids outside 0..2: slot 0
     * is sync and status, 1 is full-text indexing, 2 is the downloader.
     */
    private static final int _sysMessagesMax = 3;

    /**
     * Two id arrays, each with its own lock. The prefetch array is written when query results
     * arrive or an item is removed; the loaded array is what the adapter binds and counts.
     * refreshListNow is the only place that copies prefetch into loaded, and it takes the prefetch
     * lock first and the loaded lock second, so new code needing both must keep that order.
     */
    protected final Object _listedItemsPrefetchLocker = new Object();
    protected int[] _listedItemsPrefetch;
    protected final Object _listedItemsLoadedLocker = new Object();
    private int[] _listedItemsLoaded;
    /**
     * Watcher built in onViewCreated that keeps quoted field tokens paired and starts searches as
     * the user types.
     */
    protected CustomEditText.CustomTextWatcher _editWatcher;
    /**
     * Handler and runnable for the delayed search. The first fireSearch creates both, so every
     * caller checks both for null before removing callbacks.
     */
    Handler _hansearch;

    /**
     * Read by reloadViewOrder; when the user picks a sort it is also saved per view id through
     * Settings.
     */
    protected int _sortMode = PdfDocObject.SortModeByCreated; // created desc

    /**
     * Bit set read in reloadListView: 1 adds status = 1, 2 adds tag bit 128, 4 adds tag bit 32, 8
     * adds starred items only; 0 means no filter.
     */
    protected int _filterMode = 0;

    /**
     * Whether the search-by panel is open. It also gates the quote tracking in beforeTextChanged
     * and is used by onResume to reopen the panel.
     */
    private boolean _searchByShown = false;

    protected boolean _sortAscending = false;
    protected String _title;
    protected String _currentSearchString = "";

    /**
     * Height the message panel was opened to. 0 means the panel counts as hidden, which
     * setMessageVisible uses to skip repeated show or hide animations.
     */
    private int _viewMessageHeight = 0;
    /**
     * Sort saved when a search starts and restored when it is cleared (see fireSearch).
     * _lastSearchStringLen is the search length seen by the previous search run.
     */
    private boolean storedSortAscDesc;
    private int _lastSearchStringLen = 0, storedSortMode;
    protected int _viewStatus = LIST_VIEW_NONE;

    /**
     * Chooses AND or OR as the operator when a smart list is created from the current query.
     */
    boolean _searchWithAnd = true;
    boolean _mixpanelEventSentSearch = false;
    boolean _mixpanelEventSentFilter = false;
    protected boolean _webOnly = false;
    /**
     * Toolbar search layout index, advanced by the toggle button and wrapped by
     * updateToogleSearch: 0..1 on phones, 0..2 on tablets.
     */
    protected int _searchBarMode = 0;
    /**
     * Row or object to scroll to once the list has loaded. updateDone or a successful focusToRowId
     * consumes it.
     */
    private Integer _pendingFocusToRowId;
    protected String _pendingFocusToObjectId;
    /**
     * One message per slot. Blank slots are skipped when the panel text is joined.
     */
    private final String[] _sysMessages = new String[]{ "", "", "" };
    protected String _lastEditText = null;
    /**
     * Record work requested while the view could not do it: requestUpdateListView sets them for an
     * inactive view, and clearView sets _readyToReload.
     */
    protected boolean _readyToReload = false;
    protected boolean _readyToClear = false;
    /**
     * When true and the list is not empty, the adapter adds one extra "more results" row after the
     * last item.
     */
    protected boolean _scrollMore = false;
    public String searchTag = null;
    Runnable _searchRun;

    /**
     * False while a reload query is running. reloadListView refuses to start another until it is
     * true again, and the delayed search keeps waiting for it.
     */
    protected boolean _listUpdateDone = true;

    protected boolean firstUpdateDone = false;

    private Vector<String> _notifications;

    /**
     * Time before which show and hide of the search-by panel are ignored. Each change sets it 100
     * ms ahead, so a focus loss and a button tap close together do not flip the panel twice.
     */
    private long _timeToEnableSearchBy = 0;

    protected boolean _searchByEnabled = true;

    public boolean useFTS = true;

    /**
     * Tool entries as Object arrays. Element 1 is a Runnable or an action name such as
     * "startSync:"; element 2 is a style name for the tools button.
     */
    protected Vector<? extends Object[]> _toolsActions = null;

    /**
     * First visible row to restore after a reload. updateDone only uses it when it lies inside the
     * loaded list.
     */
    protected int _verticalScrollPos = 0;

    /**
     * Column matched against the full-text subquery in reloadListView; subclasses may change it.
     */
    protected String localRowId = "rowid";

    /**
     * Busy flag fed by the sync manager and by collection:busy notifications. It drives the
     * spinner and the "working" message.
     */
    protected boolean _localViewBusy = false;

    /**
     * When true, every edit triggers a delayed search. When false, only clearing the text or
     * pressing a keyboard action searches.
     */
    protected boolean searchWithType = true;

    /**
     * Optional preformatted count. When it is set, statusText uses the "found" strings with it
     * instead of the plain number.
     */
    protected String listedCountHuman = null;

    protected String _collName = "";

    /**
     * _screenDisabledReq records that a reload asked for the screen to be locked, and
     * _screenDisabled that the parent view was actually disabled. enableScreen does nothing unless
     * a request is pending.
     */
    private boolean _screenDisabled = false;
    private boolean _screenDisabledReq = false;
    private final Handler _screenHandler = new Handler();
    /**
     * Runs when the disableScreen delay ends. If the lock is still in place, it shows the top
     * spinner and dims the list to 70 percent so a slow query is visible; a fast result removes
     * this callback before it fires.
     */
    private final Runnable _screenRunnable = new Runnable() {
        @Override
        public void run() {
            View v = getView();
            // Skipped when enableScreen has already cleared either flag, or when the activity is
            // gone.
            if (v != null && _screenDisabledReq && _screenDisabled && !MainActivity.main().isDestroyed()) {
                activateActivityTop(true);
                View parent = v.findViewById(R.id.pdflist_parent);
                if (parent != null) {
                    parent.setAlpha(0.7f);
                }
            }
        }
    };

    /**
     * The single listener instance passed to every row-id query.
     */
    ItemsListener _itemsListener = new ItemsListener();

    /**
     * Click handler that opens the web app through MainActivity.openWebApp.
     */
    protected View.OnClickListener _touchedWebOnly = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainActivity.openWebApp("https://app.company.example");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // State is restored from the fragment arguments before inflating, so fields such as _title
        // and the search string are set before loadComponents runs in onViewCreated.
        loadFromState(getArguments());
        View v = inflater.inflate(R.layout.items_list_view, null);
        return v;
    }

    @Override
    public void onPendingAction(String action, HashMap<String, Object> props) {
        // Handles actions stored for this view through MainActivity.storePendingActionFor. The
        // create actions need a props map and read the target view id from "viewid"; when that key
        // is missing the id stays null.
        super.onPendingAction(action, props);
        if (action == null) return;
        if (action.equals("createList:") && props != null) {
            String viewId = null;
            if (props.containsKey("viewid")) {
                viewId = (String)props.get("viewid");
            }
            PdfDocManager.defaultManager().createListInViewId(viewId, null);
        }
        else if (action.equals("createSmartList:") && props != null) {
            String viewId = null;
            if (props.containsKey("viewid")) {
                viewId = (String)props.get("viewid");
            }
            createSmartListFromQuery(viewId);
        }
        else if (action.equals("showDownloadColl:")) {
            // Toggles the download info panel for this view's collection.
            CollectionDownloader.defaultDownloader().toggleInfo(_viewId);
        }
        else if (action.equals("showCollectionInfo:")) {
            new CollectionPropertiesView().show(_collectionId);
        }
    }

    /**
     * Layout manager with predictive item animations turned off. Any exception thrown during
     * vertical scrolling is swallowed and reported as no scroll (0) instead of ending the app.
     */
    public class LinearLayoutManagerWrapper extends LinearLayoutManager {
        public LinearLayoutManagerWrapper(Context context) {
            super(context);
        }
        public LinearLayoutManagerWrapper(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }
        public LinearLayoutManagerWrapper(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }
        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
        @Override
        public int scrollVerticallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                return super.scrollVerticallyBy(dx, recycler, state);
            } catch (Exception ignored) {
            }
            return 0;
        }
    }

    /**
     * Sets up the list with the wrapper layout manager, no item animator, the grid adapter and a
     * swipe helper. The helper's callback reports left or right swipes to the row view instead of
     * removing rows.
     */
    private void configureRecyclerView(View v) {
        final RecyclerView recyclerView = v.findViewById(R.id.pdflist_list);
        if (recyclerView == null) {
            return;
        }
        LinearLayoutManagerWrapper lm = new LinearLayoutManagerWrapper(MainActivity.main(), LinearLayoutManager.VERTICAL, false);
        lm.setSmoothScrollbarEnabled(true);
        final GridItemAdapter adapter = new GridItemAdapter();
        // Without an item animator, notifyDataSetChanged redraws rows in place with no change
        // animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
        // Tells RecyclerView that changes to the items do not change the size of the list view
        // itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(lm);

        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            // Set once a swipe has fired an action; onChildDraw clears it.
            private boolean _locked = false;
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            }
            // Empty on purpose: rows are never removed on swipe, and actions fire from onChildDraw
            // instead.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                final GridItemAdapter.ViewHolder holder = (GridItemAdapter.ViewHolder)viewHolder;
                return makeMovementFlags(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT);
            }
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Drag reordering is not supported.
                return false;
            }
            // super.onChildDraw is not called, so ItemTouchHelper's default translation of the row
            // is not applied here.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Each swipe fires at most one action. _locked is set when an action fires and
                // cleared only when dX returns to 0. Left needs a drag past -100 px, and right
                // more than 100 px. The holder's view must be a
                // PdfDocView.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    if (_locked) {
                        if (dX == 0) {
                            _locked = false;
                        }
                    }
                    else {
                        if (dX < -100) {
                            _locked = true;
                            ((PdfDocView)viewHolder.itemView).swipedLeft();
                        }
                        else if (dX > 100) {
                            _locked = true;
                            ((PdfDocView)viewHolder.itemView).swipedRight();
                        }
                    }
                }
            }
            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            }
            // Right after the finger is lifted or the touch is cancelled (_swipeBack), this
            // returns 0 once. ItemTouchHelper then treats the gesture as having no swipe direction
            // and lets the row go back instead of completing the swipe. The flag is reset at once
            // so the next gesture is unaffected.
            @Override
            public int convertToAbsoluteDirection(int flags, int layoutDirection) {
                if (_swipeBack) {
                    _swipeBack = false;
                    return 0;
                }
                return super.convertToAbsoluteDirection(flags, layoutDirection);
            }
        };
        // Records on every touch whether it is an up or cancel event, for
        // convertToAbsoluteDirection. It returns false so RecyclerView still handles the touch.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                _swipeBack = event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP;
                return false;
            }
        });
        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);

    }

    /**
     * Written by the list's touch listener, then read and cleared by the swipe callback.
     */
    private boolean _swipeBack = false;

    /**
     * Builds the search text watcher and the notification listener and restores saved state. It
     * marks the view busy if the sync manager reports the collection busy, then sets up the
     * controls and the list. The stored sort for this view id is read last, so it overrides any
     * sort restored from the bundle.
     */
    @Override
    public void onViewCreated(final View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        loadFromState(savedInstanceState);
        _editWatcher = new CustomEditText.CustomTextWatcher() {
            // Index of a double quote that is being removed, recorded by beforeTextChanged; -1
            // when there is none.
            private int _updatPos = -1;
            // Turns curly quotes into straight ones and repairs a quoted field token when one of
            // its quotes was removed. It then starts a search if the text changed. _updatPos is
            // reset to -1 after each repair, so a single deletion is handled only once.
            @Override
            public void afterTextChanged(Editable s) {
                if (getView() != null) {
                    CustomEditText editsearch = getView().findViewById(R.id.pdflist_edittext_edit);
                    if (editsearch != null) {
                        String srcString = editsearch.getText().toString();
                        srcString = plainSearchText(srcString);
                        // The text is one character shorter after the deletion, so the recorded
                        // index is clamped to the last character.
                        if (_updatPos != -1) {
                            if (_updatPos >= srcString.length()) {
                                _updatPos = srcString.length() - 1;
                            }
                            char insertChar = ' ';
                            if (_updatPos > 0) {
                                insertChar = srcString.charAt(_updatPos - 1);
                            }
                            // The removed quote followed a colon, so it was the opening quote of a
                            // field token, and the whole token is removed. Example: deleting the
                            // quote after the colon in 'year:"2020" x' leaves 'year:2020" x' with
                            // _updatPos 5. The backward scan stops at 0 (no space), the forward
                            // scan finds the closing quote at 9 so closeBracketPos is 10 and
                            // selPos 11, and the text becomes 'x' with the cursor at 0.
                            if (insertChar == ':') {
                                int openBreacketPos = _updatPos;
                                // Scans back to the space before the token. Index 0 is never
                                // examined, so a token at the start of the text is cut from 0.
                                while (openBreacketPos > 0) {
                                    insertChar = srcString.charAt(openBreacketPos);
                                    if (insertChar == ' ') {
                                        break;
                                    }
                                    openBreacketPos--;
                                }
                                int closeBracketPos = _updatPos;
                                // Scans forward past the next double quote. closeBracketPos ends
                                // one past that quote, or at the length when there is none.
                                while (closeBracketPos < srcString.length()) {
                                    insertChar = srcString.charAt(closeBracketPos);
                                    closeBracketPos++;
                                    if (insertChar == '"') {
                                        break;
                                    }
                                }
                                if (openBreacketPos < 0) {
                                    openBreacketPos = 0;
                                }
                                // Also skips the character after the closing quote (the separating
                                // space). If nothing follows it, the text is cut at the start of
                                // the token.
                                int selPos = closeBracketPos + 1;
                                if (selPos >= srcString.length()) {
                                    srcString = srcString.substring(0, openBreacketPos);
                                }
                                else {
                                    srcString = srcString.substring(0, openBreacketPos) + srcString.substring(selPos);
                                }
                                editsearch.setText(srcString);
                                editsearch.setSelection(openBreacketPos);
                                _updatPos = -1;
                            }
                            else if (_updatPos >= 0 && _updatPos < srcString.length() - 1) {
                                int selPos = _updatPos;
                                srcString = srcString.substring(0, _updatPos) + "\"" + srcString.substring(_updatPos);
                                editsearch.setText(srcString);
                                if (selPos < srcString.length()) {
                                    editsearch.setSelection(selPos);
                                }
                                _updatPos = -1;
                            }
                        }
                        // Searches only when the text differs from the last value seen, so
                        // repeated callbacks with the same text do nothing. In type-to-search mode
                        // fireSearch waits 500 ms. Otherwise only a change from a non-empty search
                        // to empty text does anything, and it clears the list.
                        if (_lastEditText == null || !srcString.equals(_lastEditText)) {
                            if (searchWithType) {
                                fireSearch(srcString, false);
                            }
                            else {
                                if (_currentSearchString != null && _currentSearchString.length() > 0 && srcString.length() == 0) {
                                    onTextCleared();
                                }
                            }
                        }
                        _lastEditText = srcString;
                    }
                }
            }

            // Only while the search-by panel is open: when exactly one character is replaced or
            // deleted and that character is a double quote, its index is stored for
            // afterTextChanged.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                _updatPos = -1;

                if (count == 1 && _searchByShown) {
                    boolean isFirst = s.charAt(start) == '"';
                    if (isFirst) {
                        _updatPos = start;
                    }
                }
            }

            // Returns early when the text was already empty. Otherwise it resets the search,
            // cancels any pending delayed search and closes the keyboard and the panel. Unless the
            // onListCleared hook handles the cleared search, it then runs an empty search at once
            // so the unfiltered list comes back.
            @Override
            public void onTextCleared() {
                if (_lastEditText != null && _lastEditText.length() == 0) {
                    return;
                }
                _lastEditText = "";
                _currentSearchString = "";
                scrollId = null;
                if (_hansearch != null && _searchRun != null) {
                    _hansearch.removeCallbacks(_searchRun);
                }
                hideKeyboard();
                hideSearchBy();
                if (!onListCleared()) {
                    fireSearch("", true);
                }
                updateStatusText(null);
            }

            // Losing focus closes the search-by panel and the keyboard; the field's hasFocus flag
            // mirrors the focus state.
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (getView() != null) {
                    CustomEditText editsearch = getView().findViewById(R.id.pdflist_edittext_edit);
                    if (editsearch != null) {
                        if (!hasFocus) {
                            hideSearchBy();
                            hideKeyboard();
                            editsearch.hasFocus = false;
                        } else {
                            editsearch.hasFocus = true;
                        }
                    }
                }
            }
        };
        // Receives the notifications registered in updateNotifications. tool:action and
        // collection:busy are matched exactly, the other ids by prefix. Every branch calls
        // pars.containsKey, so pars must not be null.
        _notListener = new Notifications.NotificationEntryListener() {
            public void notification(Notifications.NotificationEntry entry, String id, Object _notifier, HashMap<String, Object> pars) {
                if (id.equals("tool:action")) {
                    String action = null;
                    if (pars.containsKey("name")) {
                        action = (String)pars.get("name");
                    }
                    if (action == null || action.length() == 0) {
                        // nothing to do
                    }
                    else {
                        String viewId = null;
                        if (pars.containsKey("viewid")) {
                            viewId = (String)pars.get("viewid");
                        }
                        if (action.equals("startSync:")) {
                            startSync();
                        }
                        else if (action.equals("startReSync:")) {
                            startReSync();
                        }
                        else if (action.equals("leaveColl:")) {
                            leaveCollection();
                        }
                        else if (action.equals("createList:")) {
                            PdfDocManager.defaultManager().createListInViewId(viewId, null);
                            MainActivity.main().storePendingActionFor(_viewId, action, pars);
                        }
                        else if (action.equals("createSmartList:")) {
                            createSmartListFromQuery(viewId);
                            MainActivity.main().storePendingActionFor(_viewId, action, pars);
                        }
                        else if (action.equals("appSettings:")) {
                            MainActivity.main().activateViewMain(ViewTypeImpl.ViewType_SettingsMain, null, null);
                        }
                        else if (action.equals("showTips:")) {

                        }
                        else if (action.equals("startDownloadColl:")) {
                            CollectionDownloader.defaultDownloader().queueCollection(_collectionId, null);
                            CollectionDownloader.defaultDownloader().toggleInfo(_viewId);
                            MainActivity.main().storePendingActionFor(_viewId, "showDownloadColl:", new HashMap<String, Object>());
                        }
                        else if (action.equals("stopDownloadColl:")) {
                            CollectionDownloader.defaultDownloader().removeCollection(_collectionId, true);
                            CollectionDownloader.defaultDownloader().toggleInfo(_viewId);
                            MainActivity.main().storePendingActionFor(_viewId, "showDownloadColl:", new HashMap<String, Object>());
                        }
                        else if (action.equals("showDownloadColl:")) {
                            CollectionDownloader.defaultDownloader().toggleInfo(_viewId);
                            MainActivity.main().storePendingActionFor(_viewId, "showDownloadColl:", new HashMap<String, Object>());
                        }
                        else if (action.equals("showCollectionInfo:")) {
                            new CollectionPropertiesView().show(_collectionId);
                        }
                    }
                }
                else if (id.equals("collection:busy")) {
                    Boolean shouldBusy = null;
                    if (pars.containsKey("busy")) {
                        shouldBusy = (Boolean)pars.get("busy");
                    }
                    if (shouldBusy != null) {
                        _viewStatus = LIST_VIEW_BUSY;
                        _localViewBusy = shouldBusy;
                    }
                    else {
                        _viewStatus = LIST_VIEW_READY;
                        _localViewBusy = false;
                    }
                    showBusyAnimation(_localViewBusy, null);
                    updateViewStatusLabel(true);
                }
                else if (id.startsWith("collection:update")) {
                    Object fobj = null;
                    if (pars.containsKey("filter")) {
                        fobj = pars.get("filter");
                    }
                    boolean validReload = true;
                    if (fobj != null) {
                        if (fobj instanceof Integer) {
                            validReload = ((Integer)fobj == _filterMode);
                        }
                    }
                    fobj = null;
                    if (pars.containsKey("clear")) {
                        fobj = pars.get("clear");
                    }
                    boolean shouldClear = false;
                    if (fobj != null && (fobj instanceof Boolean)) {
                        shouldClear = (Boolean)fobj;
                    }
                    if (validReload) {
                        requestUpdateListView(shouldClear);
                    }
                }
                else if (id.startsWith("collection:items")) {
                    Object clear = null;
                    if (pars.containsKey("clear")) {
                        clear = pars.get("clear");
                    }
                    if (clear != null && (clear instanceof Boolean)) {
                        if ((boolean) clear) {
                            clearView(true, false, false);
                        }
                    }
                    updateLabelTitle();
                    reloadListView(MainActivity.main());
                }
                else if (id.startsWith("syncProgress")) {
                    Object from = 0, to = 0;
                    if (pars.containsKey("from")) {
                        from = pars.get("from");
                    }
                    if (pars.containsKey("to")) {
                        to = pars.get("to");
                    }
                    syncMessageFromValue(from, to);
                }
                else if (id.startsWith("fulltextProgress")) {
                    int size = 0;
                    if (pars.containsKey("size")) {
                        size = (Integer)pars.get("size");
                    }
                    fullTextMessage(size);
                }
                else if (id.startsWith("downloaderProgress")) {
                    String size = null;
                    String count = null;
                    if (pars.containsKey("count")) {
                        count = (String)pars.get("count");
                    }
                    if (pars.containsKey("size")) {
                        size = Helpers.stringFor(pars.get("size"));
                    }
                    downloaderTextMessage(size, count);
                }
            }
        };
        if (savedInstanceState != null) {
            loadFromState(savedInstanceState);
        }
        // Checked before loadComponents so the spinner and the busy label start in the right
        // state.
        if (RCSyncManager.defaultManager().isCollectionBusy(_collectionId)) {
            _viewStatus = LIST_VIEW_BUSY;
            _localViewBusy = true;
        }
        loadComponents(v);
        configureRecyclerView(v);

        // readSort returns false when nothing is stored for this view id, and the current sort is
        // kept.
        Settings.Companion.SortRead sortRead = new Settings.Companion.SortRead();
        if (Settings.Companion.readSort(sortRead, _viewId)) {
            _sortAscending = sortRead.sortAscending;
            _sortMode = sortRead.sortMode;
        }
    }

    /**
     * With a bundle, the state goes into it; with null, each value is written through
     * saveViewState instead. Keys must match those read in loadFromState. The two analytics flags
     * are only saved into a bundle.
     */
    @Override
    public void saveViewFragmentState(Bundle outState) {
        super.saveViewFragmentState(outState);
        if (outState != null) {
            if (listedCountHuman != null) {
                outState.putString("listedCountHuman", listedCountHuman);
            }
            outState.putString("_currentSearchString", _currentSearchString);
            outState.putInt("filterMode", _filterMode);
            outState.putInt("sortMode", _sortMode);
            outState.putBoolean("sortAscending", _sortAscending);
            outState.putBoolean("readyToReload", _readyToReload);
            outState.putInt("_searchBarMode", _searchBarMode);
            outState.putBoolean("_scrollMore", _scrollMore);
            outState.putBoolean("_mixpanelEventSentSearch", _mixpanelEventSentSearch);
            outState.putBoolean("_mixpanelEventSentFilter", _mixpanelEventSentFilter);
            outState.putInt("_viewStatus", _viewStatus);
            outState.putBoolean("_localViewBusy", _localViewBusy);
        }
        else {
            if (listedCountHuman != null) {
                saveViewState("listedCountHuman", listedCountHuman);
            }
            saveViewState("_currentSearchString", _currentSearchString);
            saveViewState("filterMode", _filterMode);
            saveViewState("sortMode", _sortMode);
            saveViewState("sortAscending", _sortAscending);
            saveViewState("readyToReload", _readyToReload);
            saveViewState("_searchBarMode", _searchBarMode);
            saveViewState("_scrollMore", _scrollMore);
            saveViewState("_viewStatus", _viewStatus);
            saveViewState("_localViewBusy", _localViewBusy);
        }
    }

    /**
     * Writes the list state into the system bundle, then lets the base class save its own state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        saveViewFragmentState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Each key is read only when present, and the current value is kept otherwise. "filterMode" is
     * read without that check, so a bundle lacking it yields 0, which means no filter. A null
     * bundle leaves the fields as they are once the base class has run.
     */
    @Override
    protected void loadFromState(Bundle savedState) {
        super.loadFromState(savedState);
        if (savedState == null) return;

        _currentSearchString = savedState.containsKey("_currentSearchString") ? savedState.getString("_currentSearchString") : _currentSearchString;
        listedCountHuman = savedState.containsKey("listedCountHuman") ? savedState.getString("listedCountHuman") : listedCountHuman;
        _filterMode = savedState.getInt("filterMode");
        _sortAscending = savedState.containsKey("sortAscending") ? savedState.getBoolean("sortAscending") : _sortAscending;
        _readyToReload = savedState.containsKey("readyToReload") ? savedState.getBoolean("readyToReload") : _readyToReload;
        _searchBarMode = savedState.containsKey("_searchBarMode") ? savedState.getInt("_searchBarMode") : _searchBarMode;
        _scrollMore = savedState.containsKey("_scrollMore") ? savedState.getBoolean("_scrollMore") : _scrollMore;
        _mixpanelEventSentFilter = savedState.containsKey("_mixpanelEventSentFilter") ? savedState.getBoolean("_mixpanelEventSentFilter") : _mixpanelEventSentFilter;
        _mixpanelEventSentSearch = savedState.containsKey("_mixpanelEventSentSearch") ? savedState.getBoolean("_mixpanelEventSentSearch") : _mixpanelEventSentSearch;
        _viewStatus = savedState.containsKey("_viewStatus") ? savedState.getInt("_viewStatus") : _viewStatus;
        _localViewBusy = savedState.containsKey("_localViewBusy") ? savedState.getBoolean("_localViewBusy") : _localViewBusy;
        _searchByShown = savedState.containsKey("_searchByShown") ? savedState.getBoolean("_searchByShown") : _searchByShown;

        _verticalScrollPos = savedState.containsKey("_scrollPos") ? savedState.getInt("_scrollPos") : _verticalScrollPos;

        // _focusTo holds either a String object id or an Integer row id; any value that is not a
        // String is cast to Integer.
        Object focTo = savedState.containsKey("_focusTo") ?  savedState.get("_focusTo") : null;
        if (focTo != null) {
            if (focTo instanceof String) {
                _pendingFocusToObjectId = (String)focTo;
            } else {
                _pendingFocusToRowId = (Integer)focTo;
            }
        }
        _searchWithAnd = savedState.containsKey("searchWithAnd") ? savedState.getBoolean("searchWithAnd") : _searchWithAnd;

        // Restored ids become the prefetch array, so onResume shows them through updateViewNow
        // without a new query.
        _listedItemsPrefetch = savedState.containsKey("_listedItems") ? savedState.getIntArray("_listedItems") : _listedItemsPrefetch;
        _searchByShown = savedState.containsKey("_searchByShown") ? savedState.getBoolean("_searchByShown") : _searchByShown;

        scrollId = savedState.containsKey("scrollId") ? savedState.getString("scrollId") : scrollId;
    }

    /**
     * Finds and styles the toolbar controls and routes their clicks to this fragment. The menu
     * toggle is hidden when MainActivity cannot open the menu. A keyboard action or Enter in the
     * search field searches at once; the listener returns false so the field's default action
     * handling still runs.
     */
    protected void loadComponents(final View v) {
        TextView statustext = v.findViewById(R.id.pdflist_statustext);
        statustext.setTypeface(Helpers.getFont(7));

        RCButton menutoggle = v.findViewById(R.id.pdflist_menutoggle);
        if (MainActivity.main().canOpenMenu()) {
            RCStyle.styleToolbarButton(menutoggle, "menu3_regular");
            menutoggle.setOnClickListener(this);
        }
        else {
            menutoggle.setVisibility(View.GONE);
        }

        RCButton searchhider = v.findViewById(R.id.pdflist_searchhider);
        RCStyle.styleToolbarButton(searchhider, "down_regular");
        searchhider.setOnClickListener(this);

        final CustomEditText editsearch = v.findViewById(R.id.pdflist_edittext_edit);
        editsearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView vt, int actionId, KeyEvent event) {
                // && binds tighter than ||, so Enter matches only on its key-down event, while any
                // of the listed IME actions matches on its own.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String str = editsearch.getEditableText().toString();
                    scrollId = null;
                    hideKeyboard();
                    fireSearch(str, true);
                }
                return false;
            }
        });
        editsearch.setTypeface(Helpers.getFont(7));
        editsearch.clearFocus();

        CustomSyncIndicatorView tools = v.findViewById(R.id.pdflist_busy);
        tools.setColorized(false);
        tools.styleWith("sync_logo", "sync_logo", false);

        styleToolsButton(v);

        // _lastEditText is set first, so the watcher sees the restored text as unchanged and does
        // not start another search.
        if (_currentSearchString != null) {
            _lastEditText = _currentSearchString;
            editsearch.setText(_currentSearchString);
        }

        TextView title = v.findViewById(R.id.pdflist_title);
        if (title != null && _title != null) {
            title.setText(_title);
            title.setTypeface(Helpers.getFont(7));
        }

        RCButton toogles = v.findViewById(R.id.pdflist_toogles);
        RCStyle.styleToolbarButton(toogles, "search_file_regular");
        toogles.setOnClickListener(this);
        toogles.setOnLongClickListener(this);

        RCButton filter = v.findViewById(R.id.pdflist_filterdate);
        RCStyle.styleToolbarButton(filter, "filter_solid");
        filter.setOnClickListener(this);

        RCButton sorttype = v.findViewById(R.id.pdflist_sorttype);
        RCStyle.styleToolbarButton(sorttype, "sortnew_regular");
        sorttype.setOnClickListener(this);

        configureSearchBy(v);

        updateToogleSearch(v);

        if (_localViewBusy) {
            showBusyAnimation(true, v);
        }

        updateLabelTitle();
        if (_localViewBusy) {
            updateViewStatusLabel(false);
        }

        TextView tiptext = v.findViewById(R.id.pdflist_searchtip_text);
        tiptext.setTypeface(Helpers.getFont(7));

        RCButton tipicon = v.findViewById(R.id.pdflist_searchtip_icon);
        RCStyle.styleToolbarButton(tipicon, "search_regular");
    }

    /**
     * Drops the stored id list and can pop this view's stack back to its root. It removes any row
     * highlight and, when asked, clears the search text, the panel and the keyboard. The view is
     * marked ready to reload, but the list is refreshed only when reload is true and no query is
     * running.
     */
    protected void clearView(boolean clearSearchFilters, boolean clearReloadCount, boolean reload) {
        final View v = getView();

        if (v == null) {
            return;
        }

        resetView();

        if (clearReloadCount) {
            MainActivity.main().popToRoot(_viewId, false);
        }

        PdfDocViews.views().highlightView(null, _viewId);

        CustomEditText editsearch = v.findViewById(R.id.pdflist_edittext_edit);
        if (clearSearchFilters) {
            // A search may have switched the sort to relevance, so clearing a non-empty field goes
            // back to creation date. The ascending flag is left as it is.
            if (editsearch.getEditableText().length() > 0) {
                _sortMode = PdfDocObject.SortModeByCreated;
            }
            editsearch.setText("");
            _currentSearchString = "";
            saveViewState("_currentSearchString", "");
            hideSearchBy();
            hideKeyboard();
        }
        _readyToReload = true;
        if (reload && _listUpdateDone) {
            refreshList();
        }
    }

    /**
     * refreshList debounces: each call cancels the pending refresh and schedules one 25 ms later,
     * so a burst of updates redraws the list once.
     */
    private final Handler _refreshHandler = new Handler();
    private final Runnable _refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshListNow();
        }
    };

    protected void refreshList() {
        _refreshHandler.removeCallbacks(_refreshRunnable);
        _refreshHandler.postDelayed(_refreshRunnable, 25);
    }

    /**
     * Hands the prefetched ids to the adapter. Scrolling is stopped first so the layout manager
     * does not keep scrolling over data that is changing. Then the loaded array is replaced, the
     * adapter notified, and updateDone restores focus and status. A null prefetch means no result
     * has arrived yet, and the list is left as it is.
     */
    protected void refreshListNow() {
        if (MainActivity.main().isDestroyed()) {
            return;
        }
        View v = getView();
        if (v == null) {
            return;
        }
        RecyclerView recyclerView = v.findViewById(R.id.pdflist_list);
        if (recyclerView == null) {
            return;
        }
        final GridItemAdapter adapter = (GridItemAdapter)recyclerView.getAdapter();
        if (adapter == null) {
            return;
        }
        synchronized (_listedItemsPrefetchLocker) {
            synchronized (_listedItemsLoadedLocker) {
                if (_listedItemsPrefetch == null) {
                    return;
                }
                recyclerView.stopScroll();
                recyclerView.stopNestedScroll();
                _listedItemsLoaded = _listedItemsPrefetch;
                adapter.notifyDataSetChanged();
                updateDone();
            }
        }
    }

    /**
     * Cancels a pending typed search and marks the view as refreshing, so the message panel is
     * left alone. It then starts a query and returns what reloadListView returns.
     */
    public boolean requestReloadView(MainActivity main) {
        if (_hansearch != null && _searchRun != null) {
            _hansearch.removeCallbacks(_searchRun);
        }
        _viewStatus = LIST_VIEW_REFRESHING;
        updateViewStatusLabel(true);
        return reloadListView(main);
    }

    /**
     * Hooks for subclasses to add conditions, columns or a different table. The base version
     * selects rowid from items with no extra conditions.
     */
    protected void reloadViewWhere(SQLBuilder builder) {

    }

    protected void reloadViewSelect(SQLBuilder builder) {
        builder.select("rowid");
    }

    protected void reloadViewFrom(SQLBuilder builder) {
        builder.from("items");
    }

    /**
     * Adds ORDER BY terms for _sortMode. For fields that may be missing, the first term puts null
     * or empty values last in either direction: titles 'b', NULL, 'a' give a, b, NULL ascending
     * and b, a, NULL descending. Modes that break out of the switch get a final ascending sort on
     * user_data.created as a tie-breaker; the creation-date, relevance and row-id modes return
     * before it.
     */
    protected void reloadViewOrder(SQLBuilder builder, boolean clearSort) {
        boolean sortAscending = _sortAscending;
        switch (_sortMode) {
            case PdfDocObject.SortModeByCreated: {
                String itemCreated = SQLDB.items().map("created");
                builder.orderByRaw(itemCreated + (!sortAscending ? " COLLATE NOCASE DESC" : " COLLATE NOCASE ASC"));
            }
            return;
            // The year is compared as text, and a year of 0 counts as missing and goes last.
            case PdfDocObject.SortModeByPubYear: {
                builder.select("JSON_EXTRACT(items.json, '$.article.year') as year");
                builder.orderByRaw("CASE WHEN year IS NULL THEN 1 WHEN year = 0 THEN 1 ELSE 0 END");
                builder.orderByRaw("CAST(year as TEXT) COLLATE NOCASE" + (!sortAscending ? " DESC" : " ASC"));
            }
            break;
            case PdfDocObject.SortModeByTitle: {
                builder.select("JSON_EXTRACT(items.json, '$.article.title') as title");
                builder.orderByRaw("CASE WHEN title IS NULL THEN 1 WHEN title = '' THEN 1 ELSE 0 END");
                builder.orderByRaw("title COLLATE NOCASE" + (!sortAscending ? " DESC" : " ASC"));
            }
            break;
            // first_author is the last space-separated word of the first author. RTRIM strips the
            // trailing characters found in the name and stops at the last space, and REPLACE
            // removes that prefix. Example: 'John Smith' gives prefix 'John ' and sorts as
            // 'Smith'. A one-word name gives an empty prefix and stays whole, and a missing author
            // gives '', which sorts last.
            case PdfDocObject.SortModeByFirstAuthor: {
                builder.select("IFNULL(TRIM(REPLACE( JSON_EXTRACT(items.json, '$.article.authors[0]'),RTRIM(TRIM(JSON_EXTRACT(items.json, '$.article.authors[0]') ),REPLACE(JSON_EXTRACT(items.json, '$.article.authors[0]')  ,' ', '')),'')),'') as first_author");
                builder.orderByRaw("CASE WHEN first_author = '' THEN 1 ELSE 0 END");
                builder.orderByRaw("first_author COLLATE NOCASE" + (!sortAscending ? " DESC" : " ASC"));
            }
            break;
            // Same surname extraction applied to the last element of article.authors; the index is
            // the array length minus one, or 0 when the array is empty or missing.
            case PdfDocObject.SortModeByLastAuthor: {
                builder.select("IFNULL(TRIM( REPLACE( JSON_EXTRACT(items.json, '$.article.authors[' || (CASE WHEN JSON_ARRAY_LENGTH(items.json, '$.article.authors') > 0 THEN JSON_ARRAY_LENGTH(items.json, '$.article.authors') - 1 ELSE 0 END) || ']'),RTRIM( TRIM(JSON_EXTRACT(items.json, '$.article.authors[' || (CASE WHEN JSON_ARRAY_LENGTH(items.json, '$.article.authors') > 0 THEN JSON_ARRAY_LENGTH(items.json, '$.article.authors') - 1 ELSE 0 END) || ']')),REPLACE( JSON_EXTRACT( items.json,'$.article.authors[' || (CASE WHEN JSON_ARRAY_LENGTH(items.json, '$.article.authors') > 0 THEN JSON_ARRAY_LENGTH(items.json, '$.article.authors') - 1 ELSE 0 END) || ']' ),' ','')),'') ) ,'') as last_author");
                builder.orderByRaw("CASE WHEN last_author = '' THEN 1 ELSE 0 END");
                builder.orderByRaw("last_author COLLATE NOCASE" + (!sortAscending ? " DESC" : " ASC"));
            }
            break;
            case PdfDocObject.SortModeByJournal: {
                builder.select("JSON_EXTRACT(items.json, '$.article.journal') as journal");
                builder.orderByRaw("CASE WHEN journal IS NULL THEN 1 WHEN journal = '' THEN 1 ELSE 0 END");
                builder.orderByRaw("journal COLLATE NOCASE" + (!sortAscending ? " DESC" : " ASC"));
            }
            break;
            case PdfDocObject.SortModeByDoi: {
                String itemCreated = SQLDB.items().map("doi");
                builder.orderByRaw(itemCreated + (!sortAscending ? " COLLATE NOCASE DESC" : " COLLATE NOCASE ASC"));
            }
            break;
            case PdfDocObject.SortModeByWeight: {
                // relevance ranking of the full-text match
                if (clearSort) {
                    // bm25 on the FTS5 table ftsItems, with per-column weights 1.2 and 1.1. The
                    // term is added only when clearSort is true; otherwise this mode adds no ORDER
                    // BY at all.
                    builder.orderByRaw("bm25(ftsItems, 1.2, 1.1)" + (sortAscending ? " ASC" : " DESC"));
                }
            }
            return;
            case PdfDocObject.SortModeByRowId: {
                // Plain rowid order with no tie-breaker.
                builder.orderByRaw(new Vector<Object>() {{ add("rowid"); }});
            }
            return;
            case PdfDocObject.SortModeByColorLabel: {
                builder.select("JSON_EXTRACT(items.json, '$.user_data.color') as color");
                builder.orderByRaw("CASE WHEN color IS NULL THEN 1 WHEN color = '' THEN 1 ELSE 0 END");
                builder.orderByRaw("color COLLATE NOCASE" + (!sortAscending ? " DESC" : " ASC"));
            }
            break;
            case PdfDocObject.SortModeByRecRead: {
                builder.select("JSON_EXTRACT(items.json, '$.user_data.last_read') as last_read");
                builder.orderByRaw("CASE WHEN last_read IS NULL THEN 1 WHEN last_read = '' THEN 1 ELSE 0 END");
                builder.orderByRaw("last_read COLLATE NOCASE" + (!sortAscending ? " DESC" : " ASC"));
            }
            break;
            case PdfDocObject.SortModeByRating: {
                builder.select("JSON_EXTRACT(items.json, '$.user_data.rating') as rating");
                builder.orderByRaw("CASE WHEN rating IS NULL THEN 1 ELSE 0 END");
                builder.orderByRaw("rating COLLATE NOCASE" + (!sortAscending ? " DESC" : " ASC"));
            }
            break;
            case PdfDocObject.SortModeByType: {
                String itemCreated = SQLDB.items().map("item_type");
                builder.orderByRaw(itemCreated + (!sortAscending ? " COLLATE NOCASE DESC" : " COLLATE NOCASE ASC"));
            }
            break;
            case PdfDocObject.SortModeByFile: {
                // Orders by the number of attached files, 0 when the files array is missing.
                builder.orderByRaw("CASE WHEN JSON_EXTRACT(items.json, '$.files') IS NULL THEN 0 ELSE json_array_length(JSON_EXTRACT(items.json, '$.files')) END" + (!sortAscending ? " COLLATE NOCASE DESC" : " COLLATE NOCASE ASC"));
            }
            break;
            case PdfDocObject.SortModeByFlag: {
                builder.select("JSON_EXTRACT(items.json, '$.user_data.star') as star");
                builder.orderByRaw("CASE WHEN star IS NULL THEN 1 WHEN star = '' THEN 1 ELSE 0 END");
                builder.orderByRaw("star COLLATE NOCASE" + (!sortAscending ? " DESC" : " ASC"));
            }
            break;
            case PdfDocObject.SortModeByNotes: {
                builder.select("JSON_EXTRACT(items.json, '$.user_data.notes') as notes");
                builder.orderByRaw("CASE WHEN notes IS NULL THEN 1 WHEN notes = '' THEN 1 ELSE 0 END");
                builder.orderByRaw("notes COLLATE NOCASE" + (!sortAscending ? " DESC" : " ASC"));
            }
            break;
            default:
                break;
        }
        // Tie-breaker for every mode that reaches this point, including the default case, which
        // gets only this order.
        builder.select("JSON_EXTRACT(items.json, '$.user_data.created') as created ");
        builder.orderByRaw("created COLLATE NOCASE ASC");
    }

    /**
     * Starts an asynchronous row-id query for the current search, filters and sort. It returns
     * false when a query is already running or the view is invalid. It returns true otherwise,
     * including when nothing is queried because a migration is running or no user is logged in.
     */
    public boolean reloadListView(final MainActivity main) {

        if (!_listUpdateDone) {
            return false;
        }

        if (!isViewValid()) {
            MainActivity.main().activateView("", null, null);
            return false;
        }

        if (MigrationManager.migrateActive()) {
            updateViewStatusLabel(true);
            return true;
        }

        if (!Settings.Companion.isUserLogged()) {
            return true;
        }

        // Claimed before the query is built. It is released by appendDocumentsNow or
        // ItemsListener, or in the catch block when building fails.
        _listUpdateDone = false;
        try {
            SQLBuilder builder = SQLBuilder.Companion.builder("items", true);
            boolean clearSort = false;
            // Without a search string, relevance sort is replaced by creation date, newest first.
            if (_currentSearchString == null || _currentSearchString.length() == 0) {
                if (_sortMode == PdfDocObject.SortModeByWeight) {
                    _sortMode = PdfDocObject.SortModeByCreated;
                    _sortAscending = false;
                }
            }

            reloadViewSelect(builder);
            reloadViewFrom(builder);

            // searchPhrase converts the text to FTS syntax, and QueryGenerator.sanitaze replaces
            // it when it returns non-null. A non-empty result limits rowid to the ids of the FTS
            // subquery; an empty one leaves the list unfiltered by text and sets clearSort.
            if (_currentSearchString != null && _currentSearchString.length() > 0) {
                QueryGenerator generator = new QueryGenerator();
                String finalQuery = searchPhrase(_currentSearchString);
                String preQuery = generator.sanitaze(finalQuery, "AND", false, false);
                if (preQuery != null) {
                    finalQuery = preQuery;
                }
                if (finalQuery.length() > 0) {
                    SQLBuilder fts = generator.generate(finalQuery, "ftsItems", "AND", SQLDB.itemsFts());
                    builder.whereIn(localRowId, fts);
                }
                else {
                    clearSort = true;
                }
            }
            else {
                clearSort = true;
            }
            // Every query is limited to this collection and to items that are not deleted.
            builder.andWhere(new Vector<Object>() {{ add("collection_id"); add("="); add(_collectionId);  }});
            builder.andWhere(new Vector<Object>() {{ add("deleted"); add("="); add(0); }});
            // filters

            if (_filterMode > 0) {
                // Example: _filterMode 6 (bits 2 and 4) gives tagval 128 | 32 = 160 and a single
                // 'tag & 160' condition. Bit 8 adds star = 1 and bit 1 adds status = 1 as separate
                // conditions.
                int tagval = 0;
                if ((_filterMode & 2) > 0) {
                    tagval |= 128;
                }
                if ((_filterMode & 4) > 0) {
                    tagval |= 32;
                }
                if ((_filterMode & 8) > 0) {
                    builder.andWhere(new Vector<Object>() {{ add("json_extract(items.json, '$" + ".user_data.star')"); add("="); add(1); }});
                }
                if ((_filterMode & 1) > 0) {
                    builder.andWhere(new Vector<Object>() {{ add("status"); add("="); add(1); }});
                }
                if (tagval > 0) {
                    Integer val = new Integer(tagval);
                    builder.andWhere(new Vector<Object>() {{ add("tag"); add("&"); add(val); }});
                }
            }
            reloadViewWhere(builder);
            reloadViewOrder(builder, clearSort);

            // The ids are delivered later to _itemsListener. The screen is locked now and shows
            // the spinner only if the result takes longer than one second.
            SQLDB.itemsFts().requestRowIdsFromBuilder(builder, -1, _itemsListener);
            if (getView() != null) {
                disableScreen(1000);
            }
            // The search analytics event is sent once, when the search is longer than two
            // characters and its flag is unset. The filter event is sent again after each new
            // filter choice, because onFilterBy clears its flag. Only the single-bit filters 1, 2,
            // 4 and 8 get a type label; combined filters send an empty label.
            if (_currentSearchString.length() > 2 && !_mixpanelEventSentSearch) {
                _mixpanelEventSentSearch = true;
                RCMixpanel.Companion.instance().send(RCMixpanel.Event.LIBRARY_SEARCH, getViewAppArea());
            }
            if (_filterMode != 0 && !_mixpanelEventSentFilter) {
                _mixpanelEventSentFilter = true;
                String filterType = "";
                switch (_filterMode) {
                    case 1:
                        filterType = "files on device";
                        break;
                    case 2:
                        filterType = "with files";
                        break;
                    case 4:
                        filterType = "annotated";
                        break;
                    case 8:
                        filterType = "flagged";
                        break;
                    default:
                        filterType = "";
                        break;
                }
                RCMixpanel.Companion.instance().sendPropCollView(RCMixpanel.Event.LIB_ITEMS_FILTERED, getViewAppArea(), "library_filter_type", filterType, _collectionId, _viewId);
            }
        }
        catch (Exception ex) {
            // A failed build releases the reload guard so later reloads can run; the error is
            // reported through MainActivity.sentryError.
            _listUpdateDone = true;
            MainActivity.sentryError(ex);
        }
        return true;
    }

    /**
     * Receives the ids for each query started by reloadListView.
     */
    class ItemsListener extends SQLDBTable.SQLDBItemDataRowIds {
        @Override
        public void itemsArray(final int[] ids) {
            final View v = getView();
            // Results for an inactive or detached view are dropped, but the screen and the
            // reload state are released. Otherwise the screen is re-enabled before the ids are
            // stored.
            if (!_viewActive || v == null || MainActivity.isMainDestroyed() || MainActivity.isMainClosed()) {
                enableScreen();
                _listUpdateDone = true;
                return;
            }
            enableScreen();
            appendDocumentsNow(ids);
        }
    }

    protected void reloadDidStart() {

    }

    protected void reloadDidEnd() {

    }

    /**
     * Refreshes from the prefetched ids when no query is running. While one is running it only
     * tells MainActivity the list is ready, because the arriving ids will schedule the refresh.
     */
    protected void updateListNow() {
        final View v = getView();
        if (v == null) {
            return;
        }
        if (_listUpdateDone) {
            refreshList();
        }
        else {
            MainActivity.main().onListReady();
        }
    }

    /**
     * Requests the refresh, then marks the first update as done.
     */
    public void updateViewNow() {
        updateListNow();
        firstUpdateDone = true;
    }

    /**
     * Stores a query result as the new prefetch array (null becomes an empty array) and saves it
     * in the view state under "_listedItems". If the activity or the view is gone it stops there.
     * Otherwise it reports the list ready and, when a query was running, schedules the refresh and
     * releases the reload guard.
     */
    public void appendDocumentsNow(final int[] ids) {

        synchronized (_listedItemsPrefetchLocker) {
            if (ids == null) {
                _listedItemsPrefetch = new int[0];
            }
            else {
                _listedItemsPrefetch = ids;
            }
            saveViewState("_listedItems", ids);
        }
        // notify views
        if (MainActivity.isMainClosed() || MainActivity.isMainDestroyed() || getView() == null) {
            return;
        }

        MainActivity.main().onListReady();

        if (!_listUpdateDone) {
            refreshList();
            _listUpdateDone = true;
            firstUpdateDone = true;
        }
    }

    /**
     * Adapter over _listedItemsLoaded. Every read takes the loaded lock, so it never runs in the
     * middle of refreshListNow's swap.
     */
    public class GridItemAdapter extends RecyclerView.Adapter<GridItemAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View view) {
                super(view);
                // Tapping a row asks its PdfDocView to show more data; taps are ignored once the
                // activity is destroyed.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!(view instanceof PdfDocView)) return;
                        if (MainActivity.isMainDestroyed()) return;
                        PdfDocView v = (PdfDocView)view;
                        v.showMoreData();
                    }
                });
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Rows come from PdfDocViews for this view id instead of being inflated, so every
            // holder's itemView is a PdfDocView.
            final PdfDocView listView = PdfDocViews.views().viewForDocInView(_viewId);
            ViewHolder vh = new ViewHolder(listView);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, int position) {
            synchronized (_listedItemsLoadedLocker) {
                if (_listedItemsLoaded == null) {
                    return;
                }
                // The position is read again from the holder, replacing the argument.
                position = viewHolder.getBindingAdapterPosition();
                final PdfDocView docView = (PdfDocView)viewHolder.itemView;
                docView.setVisibility(View.VISIBLE);
                // check if it is a more button
                View moreContainer = docView.findViewById(R.id.pdflist_item_more_cont);
                CustomSwipeView mainContainer = docView.findViewById(R.id.view_item_overlay);
                // A position equal to the array length is the extra "more" row that getItemCount
                // adds when _scrollMore is set. Its label reads "getting" while a query is
                // running.
                if (position == _listedItemsLoaded.length) {
                    docView.isMoreCell = true;
                    moreContainer.setVisibility(View.VISIBLE);
                    mainContainer.setVisibility(View.INVISIBLE);
                    Button more = docView.findViewById(R.id.pdflist_item_more);
                    more.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            onMoreClicked(view);
                        }
                    });
                    if (_listUpdateDone) {
                        more.setText(R.string.pdflist_more_results);
                    }
                    else {
                        more.setText(R.string.pdflist_more_getting);
                    }
                }
                else {
                    try {
                        docView.isMoreCell = false;
                        mainContainer.setVisibility(View.VISIBLE);
                        moreContainer.setVisibility(View.GONE);
                        // The row is filled through PdfDocViews with the row id, this view id, an
                        // even/odd flag for alternating row style, and the document view type. The
                        // tag holds the row id. Any failure hides the row instead of breaking the
                        // bind.
                        Integer rowId = _listedItemsLoaded[position];
                        PdfDocViews.views().queueViewForItem2(docView, rowId, _viewId, position % 2 == 0, getDocumentViewType());
                        docView.setTag(rowId);
                    } catch (Exception ex) {
                        docView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            synchronized (_listedItemsLoadedLocker) {
                if (_listedItemsLoaded == null) {
                    return 0;
                }
                // Example: 20 ids with _scrollMore give 21 rows; no ids give 0 rows and no "more"
                // row.
                int num = _listedItemsLoaded.length;
                if (num > 0 && _scrollMore) {
                    num++;
                }
                return num;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Relabels the last attached child when the "more" row is enabled and that child is a
     * PdfDocView, taking it to be the "more" row. Any exception is ignored.
     */
    protected void updateMoreCell(boolean updating) {
        try {
            if (_scrollMore) {
                View v = getView();
                RecyclerView recyclerView = v.findViewById(R.id.pdflist_list);
                if (recyclerView != null) {
                    View view = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
                    if (view instanceof PdfDocView) {
                        final PdfDocView docView = (PdfDocView)view;
                        if (updating) {
                            docView.setTitleForMore(R.string.pdflist_more_getting);
                        }
                        else {
                            docView.setTitleForMore(R.string.pdflist_more_results);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Shows and animates the top busy indicator, or hides it and stops the animation.
     */
    protected void activateActivityTop(boolean active) {
        if (getView() == null) {
            return;
        }
        View v = getView();
        CustomSyncIndicatorView indicator = v.findViewById(R.id.pdflist_busy);
        if (indicator != null)  {
            if (active) {
                indicator.setVisibility(View.VISIBLE);
                indicator.startAnimate();
            }
            else {
                indicator.setVisibility(View.INVISIBLE);
                indicator.stopAnimateNow();
            }
        }
    }

    /**
     * Disables the list parent at once and posts _screenRunnable after delay ms to show the
     * spinner and dim the list. It does nothing if the screen is already disabled or there is no
     * view. The request flag is set even when the parent cannot be found.
     */
    protected void disableScreen(long delay) {
        View v = getView();
        if (v == null || _screenDisabled) {
            return;
        }
        _screenDisabledReq = true;
        View parent = v.findViewById(R.id.pdflist_parent);
        if (parent != null) {
            parent.setEnabled(false);
            _screenDisabled = true;
            _screenHandler.postDelayed(_screenRunnable, delay);
        }
    }

    /**
     * Undoes disableScreen: it cancels the pending dimming, hides the spinner, restores full
     * opacity and enables the parent. With no pending request it returns at once, so it can be
     * called for every query result.
     */
    protected void enableScreen() {
        View v = getView();
        if (v == null || !_screenDisabledReq) {
            return;
        }
        _screenDisabledReq = false;
        if (_screenDisabled) {
            _screenDisabled = false;
            _screenHandler.removeCallbacks(_screenRunnable);
            activateActivityTop(false);
            View parent = v.findViewById(R.id.pdflist_parent);
            if (parent != null) {
                parent.setAlpha(1.0f);
                parent.setEnabled(true);
            }
        }
    }

    /**
     * Called after the adapter receives new data. It sets the ready status and the status texts,
     * then restores position in this order: pending row id, then pending object id, then the saved
     * scroll position when it lies within 1..length-1, which is reset to 0 once used. A non-empty
     * list also sends a local "SelectEnd" broadcast carrying this view id.
     */
    protected void updateDone() {
        final View v = getView();
        if (v == null) {
            return;
        }
        _viewStatus = LIST_VIEW_READY;
        updateStatusText(null);
        updateViewStatusLabel(true);
        synchronized (_listedItemsLoadedLocker) {
            if (_listedItemsLoaded != null && _listedItemsLoaded.length > 0) {
                if (_pendingFocusToRowId != null) {
                    focusToRowId(_pendingFocusToRowId);
                    _pendingFocusToRowId = null;
                    _pendingFocusToObjectId = null;
                }
                else if (_pendingFocusToObjectId != null) {
                    focusToObjectId(_pendingFocusToObjectId);
                    _pendingFocusToRowId = null;
                    _pendingFocusToObjectId = null;
                }
                else if (_verticalScrollPos > 0 && _verticalScrollPos < _listedItemsLoaded.length) {
                    RecyclerView recyclerView = v.findViewById(R.id.pdflist_list);
                    if (recyclerView != null && _verticalScrollPos > 0) {
                        recyclerView.scrollToPosition(_verticalScrollPos);
                        _verticalScrollPos = 0;
                    }
                }
            }
            if (_listedItemsLoaded != null && _listedItemsLoaded.length > 0) {
                Intent i = new Intent("SelectEnd");
                i.putExtra("viewid", _viewId);
                LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(i);
            }
        }
    }

    /**
     * Hook for onTextCleared. Returning true means the subclass has handled the cleared search
     * itself, which skips the immediate empty search.
     */
    protected boolean onListCleared() {
        return false;
    }

    /**
     * Cancels a pending search and removes this view's notification registrations before the base
     * class releases the view.
     */
    @Override
    protected void releaseView() {
        if (_hansearch != null && _searchRun != null) {
            _hansearch.removeCallbacks(_searchRun);
        }
        Notifications.defaultNot().removeIds(_notifications);
        _notifications = null;
        super.releaseView();
    }

    /**
     * Clears a stale row focus and re-registers notifications. 200 ms later it reopens the
     * search-by panel if it was open and resets the multi-selection views for this view id.
     * Without prefetched ids a query is started; otherwise the stored ids are shown at once.
     */
    @Override
    public void onResume() {
        super.onResume();
        _pendingFocusToRowId = null;
        updateNotifications();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (_searchByShown && getView() != null) {
                    EditText edit = getView().findViewById(R.id.pdflist_edittext_edit);
                    if (edit != null) {
                        showSearchBy();
                    }
                }
                MainActivity.multipleSel().resetSelViews(_viewId);
            }
        }, 200);
        updateStatusText(null);
        if (_listedItemsPrefetch == null) {
            reloadListView(MainActivity.main());
        } else {
            updateViewNow();
        }
    }

    /**
     * Replaces earlier registrations with five new ones. Collection events are keyed by collection
     * id, tool actions by view id, and the three progress feeds by collection id. Without a
     * collection id the list stays empty and this view receives no notifications.
     */
    @Override
    public void updateNotifications() {
        super.updateNotifications();

        if (_notifications != null) {
            Notifications.defaultNot().removeIds(_notifications);
            _notifications = null;
        }
        _notifications = new Vector<String>();

        if (_collectionId != null) {
            _notifications.add(Notifications.defaultNot().addFor("collection:*", new String[]{_collectionId}, _notListener));
            _notifications.add(Notifications.defaultNot().addFor("tool:action", new String[]{_viewId}, _notListener));
            _notifications.add(Notifications.defaultNot().addFor("syncProgress", new String[]{_collectionId}, _notListener));
            _notifications.add(Notifications.defaultNot().addFor("fulltextProgress", new String[]{_collectionId}, _notListener));
            _notifications.add(Notifications.defaultNot().addFor("downloaderProgress", new String[]{_collectionId}, _notListener));
        }
    }

    /**
     * Opens the sort menu. A choice is saved for this view id, clears the list without touching
     * the search, and requests a reload.
     */
    protected void onSortType(View v) {
        if (MainActivity.isMainDestroyed()) {
            return;
        }
        new SortByListView(new SortByListView.ChooseListener() {
            @Override
            public void selected(int selected, boolean ascDesc) {
                _sortMode = selected;
                _sortAscending = ascDesc;

                Settings.Companion.saveSort(_sortMode, _sortAscending, _viewId);

                if (MainActivity.isMainDestroyed()) {
                    return;
                }
                clearView(false, false, false);
                requestReloadView(MainActivity.main());
            }
        }, _sortMode, _sortAscending).show(v, 1);
    }

    /**
     * View type passed to PdfDocViews when rows are bound; subclasses may override it.
     */
    protected int getDocumentViewType() {
        return 11;
    }

    /**
     * Opens the filter menu. A choice resets the filter analytics flag so the next reload reports
     * it, saves the mode and reloads.
     */
    protected void onFilterBy(View v) {
        if (MainActivity.isMainDestroyed()) {
            return;
        }
        new FilterByListView(_viewId, new FilterByListView.ChooseListener() {
            @Override
            public void selected(int selected) {
                _mixpanelEventSentFilter = false;
                _filterMode = selected;
                saveViewState("filterMode", _filterMode);
                if (MainActivity.isMainDestroyed()) {
                    return;
                }
                clearView(false, false, false);
                requestReloadView(MainActivity.main());
            }
        }, _filterMode).show(v, 1);
    }

    /**
     * Hook for the "more" row button; empty here.
     */
    protected void onMoreClicked(View v) {

    }

    /**
     * Turns the extra "more" row on or off; the change takes effect at the adapter's next item
     * count.
     */
    public void enableScrollMore(boolean bmore) {
        _scrollMore = bmore;
        saveViewState("scrollMore", bmore);
    }

    /**
     * With updatePrefs, the text is also stored as the current search; the field is updated in
     * either case.
     */
    public void setSearchText(String searchText, boolean updatePrefs) {
        if (updatePrefs) {
            _currentSearchString = searchText;
            saveViewState("_currentSearchString", searchText);
        }
        if (getView() != null) {
            EditText search = getView().findViewById(R.id.pdflist_edittext_edit);
            if (search != null) {
                search.setText(searchText);
            }
        }
    }

    /**
     * _title is stored only while a view exists.
     */
    public void setLabelTitle(String _labeltitle) {
        if (getView() != null) {
            TextView title = getView().findViewById(R.id.pdflist_title);
            _title = _labeltitle;
            if (title != null && _labeltitle != null) {
                title.setText(_labeltitle);
            }
        }
    }

    public void updateLabelTitle() {

    }

    /**
     * Schedules a reload for s: 10 ms later when fireNow is set, 500 ms later otherwise. Each call
     * cancels the pending run, so typing 'c', 'ce', 'cel' within half a second reloads once, for
     * 'cel'. _currentSearchString is set after posting, but the runnable reads it when it runs, so
     * it sees the new value.
     */
    protected void fireSearch(final String s, boolean fireNow) {
        if (_hansearch == null) {
            _hansearch = new Handler();
            _searchRun = new Runnable() {
                public void run() {
                    // A reload is still running, so the run is retried every 100 ms until it
                    // finishes.
                    if (!_listUpdateDone) {
                        _hansearch.postDelayed(_searchRun, 100);
                        return;
                    }
                    // Keeps the user's sort across a search. When the previous search was empty,
                    // the current sort is saved; when a search ends in empty text, the saved sort
                    // is put back. Example: sort by title ascending, type 'cell' (sort saved),
                    // clear the field (title ascending restored).
                    if (_lastSearchStringLen == 0) {
                        storedSortAscDesc = _sortAscending;
                        storedSortMode = _sortMode;
                    } else if (_currentSearchString.length() == 0 && _lastSearchStringLen > 0) {
                        _sortAscending = storedSortAscDesc;
                        _sortMode = storedSortMode;
                    }
                    _lastSearchStringLen = _currentSearchString.length();
                    long timeNow = System.currentTimeMillis();
                    if (timeNow -_lastfired > 60 * 1000) {
                        _lastfired = timeNow;
                    }
                    lastClick = timeNow;
                    // Shows the tooltip with the full search text when the text is wider than the
                    // field.
                    updateSearchBarTooltip(true, true);
                    reloadListView(MainActivity.main());
                }
            };
        }
        _hansearch.removeCallbacks(_searchRun);
        _hansearch.postDelayed(_searchRun, fireNow ? 10 : 500);
        _currentSearchString = s;
        saveViewState("_currentSearchString", s);
    }

    /**
     * Consumes Back only when more than one view is stacked, by activating the view with an empty
     * id; otherwise the activity handles it.
     */
    @Override
    public boolean onKeyBack() {
        if (MainActivity.main().viewStackSize() > 1) {
            MainActivity.main().activateView("", null, null);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Hides the search-by panel unless it is disabled or the 100 ms guard window since the last
     * change is still open. A panel that is INVISIBLE is left as it is. The shown flag is cleared
     * and saved either way, and the hider button gets the down arrow.
     */
    private void hideSearchBy() {
        if (!_searchByEnabled || getView() == null) {
            return;
        }
        if (System.currentTimeMillis() < _timeToEnableSearchBy) {
            return;
        }
        if (getView() == null) {
            return;
        }
        View searchBy = getView().findViewById(R.id.pdflist_search_by);
        if (searchBy != null) {
            if (searchBy.getVisibility() != View.INVISIBLE) {
                searchBy.setVisibility(View.GONE);
                _timeToEnableSearchBy = System.currentTimeMillis() + 100;
            }
        }
        _searchByShown = false;

        saveViewState("_searchByShown", false);

        RCButton hider = getView().findViewById(R.id.pdflist_searchhider);
        RCStyle.styleToolbarButton(hider, "down_regular");
    }

    /**
     * Inserts a search-by snippet at the cursor: a space when the text is not empty, then search,
     * appendAfterSearch, forceP1 and forceP2, plus a trailing space when forceP2 is empty. A
     * cursor at or after the last character appends the snippet at the end. The cursor then moves
     * past the snippet, clamped to one before the end of the text.
     */
    private void appendToQuery(String search, String appendAfterSearch, String forceP1, String forceP2) {
        if (getView() == null) {
            return;
        }
        CustomEditText editSearch = getView().findViewById(R.id.pdflist_edittext_edit);
        String srcString = "";
        if (editSearch != null) {
            srcString = editSearch.getEditableText().toString();
            srcString = plainSearchText(srcString);
        }
        int selPos = editSearch.getSelectionEnd();
        StringBuilder builder = new StringBuilder();

        if (srcString.length() > 0) {
            builder.append(" ");
        }
        if (search.length() > 0) {
            builder.append(search);
        }
        if (appendAfterSearch.length() > 0) {
            builder.append(appendAfterSearch);
        }
        if (forceP1.length() > 0) {
            builder.append(forceP1);
        }
        if (forceP2.length() > 0) {
            builder.append(forceP2);
        }
        if (forceP2.length() == 0) {
            builder.append(" ");
        }
        // Example: text 'cell' with the cursor at 4 and the author button gives ' author:""' (10
        // chars), so the text becomes 'cell author:""'. selPos 14 is clamped to 13, between the
        // quotes. For NOT, the snippet ' NOT()' leaves the cursor between the parentheses.
        String finaString;
        int strLen = srcString.length() - 1;
        if (selPos >= strLen) {
            finaString = srcString + builder;
        }
        else {
            finaString = srcString.substring(0, selPos) + builder.toString() + srcString.substring(selPos);
        }
        editSearch.setText(finaString);
        if (forceP2.length() > 0) {
            selPos = selPos + builder.length();
        }
        else {
            selPos = selPos + builder.length() + 1;
        }
        if (selPos >= 0) {
            if (selPos >= finaString.length()) {
                selPos = finaString.length() - 1;
            }
        }
        else {
            selPos = 0;
        }
        editSearch.setSelection(selPos);
    }

    /**
     * Focuses the field and opens the keyboard, then inserts the snippet for the tapped button.
     * Operators go in as plain words, NOT gets parentheses, and fields become name:"" with the
     * cursor between the quotes. The help button instead opens a help page through
     * MainActivity.openWebApp.
     */
    private void touchedSearchByButton(int id) {
        if (getView() == null) {
            return;
        }
        CustomEditText editSearch = getView().findViewById(R.id.pdflist_edittext_edit);
        if (editSearch != null && !editSearch.hasFocus()) {
            editSearch.requestFocus();
        }
        showKeyboard();
        if (id == R.id.pdflist_searchby_and) {
            appendToQuery("AND", "", "", "");
        } else if (id == R.id.pdflist_searchby_not) {
            appendToQuery("NOT", "", "(", ")");
        } else if (id == R.id.pdflist_searchby_or) {
            appendToQuery("OR", "", "", "");
        } else if (id == R.id.pdflist_searchby_author) {
            appendToQuery("author", ":", "\"", "\"");
        } else if (id == R.id.pdflist_searchby_citekey) {
            appendToQuery("citekey", ":", "\"", "\"");
        } else if (id == R.id.pdflist_searchby_journal) {
            appendToQuery("journal", ":", "\"", "\"");
        } else if (id == R.id.pdflist_searchby_notes) {
            appendToQuery("notes", ":", "\"", "\"");
        } else if (id == R.id.pdflist_searchby_tag) {
            appendToQuery("tag", ":", "\"", "\"");
        } else if (id == R.id.pdflist_searchby_title) {
            appendToQuery("title", ":", "\"", "\"");
        } else if (id == R.id.pdflist_searchby_year) {
            appendToQuery("year", ":", "\"", "\"");
        } else if (id == R.id.pdflist_searchby_help) {
            MainActivity.openWebApp("https://support.company.example/support/solutions/articles/30000037532-advanced-searching-in-library-");
        }
    }

    /**
     * Toggles the panel; taps from views that are not RCButtons are ignored.
     */
    protected void touchedSearchBy(View v) {
        if (!(v instanceof RCButton)) {
            return;
        }
        if (!_searchByShown) {
            showSearchBy();
        } else {
            hideSearchBy();
        }
    }

    /**
     * Counterpart of hideSearchBy with the same 100 ms guard. It makes the panel visible and
     * clickable, routes its taps to onClick, and gives the hider button the up arrow.
     */
    protected void showSearchBy() {
        if (!_searchByEnabled || getView() == null) {
            return;
        }
        if (System.currentTimeMillis() < _timeToEnableSearchBy) {
            return;
        }
        View v = getView();
        if (v == null) {
            return;
        }
        View searchBy = v.findViewById(R.id.pdflist_search_by);
        if (searchBy != null) {
            if (searchBy.getVisibility() != View.VISIBLE) {
                searchBy.setVisibility(View.VISIBLE);
                searchBy.setClickable(true);
                searchBy.setOnClickListener(this);
                _timeToEnableSearchBy = System.currentTimeMillis() + 100;
            }
        }
        _searchByShown = true;

        saveViewState("_searchByShown", true);

        RCButton hider = getView().findViewById(R.id.pdflist_searchhider);
        RCStyle.styleToolbarButton(hider, "up_regular");
    }

    /**
     * Styles the eleven search-by buttons with their localized titles and routes their clicks to
     * onClick. With a null view it falls back to the activity's main content.
     */
    private void configureSearchBy(View v) {
        if (v == null) {
            v = MainActivity.main().findViewById(R.id.main_content);
        }
        if (v == null) {
            return;
        }
        MainActivity main = MainActivity.main();
        RCButton author = v.findViewById(R.id.pdflist_searchby_author);
        RCStyle.styleSearchByButton(author, null, main.getString(R.string.list_searchby_author), false);
        author.setOnClickListener(this);

        RCButton citekey = v.findViewById(R.id.pdflist_searchby_citekey);
        RCStyle.styleSearchByButton(citekey, null, main.getString(R.string.list_searchby_citekey), false);
        citekey.setOnClickListener(this);

        RCButton journal = v.findViewById(R.id.pdflist_searchby_journal);
        RCStyle.styleSearchByButton(journal, null, main.getString(R.string.list_searchby_journal), false);
        journal.setOnClickListener(this);

        RCButton notes = v.findViewById(R.id.pdflist_searchby_notes);
        RCStyle.styleSearchByButton(notes, null, main.getString(R.string.list_searchby_notes), false);
        notes.setOnClickListener(this);

        RCButton tag = v.findViewById(R.id.pdflist_searchby_tag);
        RCStyle.styleSearchByButton(tag, null, main.getString(R.string.list_searchby_tag), false);
        tag.setOnClickListener(this);

        RCButton title = v.findViewById(R.id.pdflist_searchby_title);
        RCStyle.styleSearchByButton(title, null, main.getString(R.string.list_searchby_title), false);
        title.setOnClickListener(this);

        RCButton year = v.findViewById(R.id.pdflist_searchby_year);
        RCStyle.styleSearchByButton(year, null, main.getString(R.string.list_searchby_year), false);
        year.setOnClickListener(this);

        RCButton and = v.findViewById(R.id.pdflist_searchby_and);
        RCStyle.styleSearchByButton(and, null, main.getString(R.string.list_searchby_and), false);
        and.setOnClickListener(this);

        RCButton or = v.findViewById(R.id.pdflist_searchby_or);
        RCStyle.styleSearchByButton(or, null, main.getString(R.string.list_searchby_or), false);
        or.setOnClickListener(this);

        RCButton not = v.findViewById(R.id.pdflist_searchby_not);
        RCStyle.styleSearchByButton(not, null, main.getString(R.string.list_searchby_not), false);
        not.setOnClickListener(this);

        RCButton help = v.findViewById(R.id.pdflist_searchby_help);
        RCStyle.styleSearchByButton(help, null, main.getString(R.string.list_searchby_help), false);
        help.setOnClickListener(this);
    }

    /**
     * Shows or hides the selection buttons on every attached row view; rows that are not attached
     * are not touched.
     */
    public void showSelViews(boolean show) {
        if (getView() == null) {
            return;
        }
        RecyclerView list = getView().findViewById(R.id.pdflist_list);
        if (list == null) {
            return;
        }
        int len = list.getChildCount();
        for (int i = 0; i <= len; i++) {
            View view = list.getChildAt(i);
            if (view instanceof PdfDocView) {
                PdfDocView docView = (PdfDocView) view;
                if (show) {
                    docView.showSelButtons(true);
                } else {
                    docView.hideSelButtons(true);
                }
            }
        }
    }

    /**
     * Animates the multi-select bar's height between 0 and toolbar_height over 250 ms. Hiding
     * returns if the height is already 0 and sets GONE once the animator reports it is no longer
     * running. Showing returns if the height is already above 0.
     */
    public void showSelToolbar(boolean show) {
        if (getView() == null) {
            return;
        }
        final View mselect = getView().findViewById(R.id.pdflist_multiselect_parent);
        if (mselect == null) {
            return;
        }
        Context context = MainActivity.context();
        float finalValue = context.getResources().getDimension(R.dimen.toolbar_height);
        float curValue = mselect.getHeight();
        if (!show) {
            if (curValue == 0) {
                return;
            }
            ValueAnimator anim = ValueAnimator.ofInt((int) finalValue, 0).setDuration(250);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    Integer animatedValue = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = mselect.getLayoutParams();
                    layoutParams.height = animatedValue;
                    mselect.setLayoutParams(layoutParams);
                    if (!valueAnimator.isRunning()) {
                        mselect.setVisibility(View.GONE);
                    }
                }
            });
            AnimatorSet animSet = new AnimatorSet();
            animSet.play(anim);
            animSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animSet.start();
        } else {
            if (curValue > 0) {
                return;
            }
            mselect.setVisibility(View.VISIBLE);
            ValueAnimator anim = ValueAnimator.ofInt(0, (int) finalValue).setDuration(250);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    Integer animatedValue = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = mselect.getLayoutParams();
                    layoutParams.height = animatedValue;
                    mselect.setLayoutParams(layoutParams);
                }
            });
            AnimatorSet animSet = new AnimatorSet();
            animSet.play(anim);
            animSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animSet.start();
        }
    }


    /**
     * Rebuilds the multi-select bar; numButtons 0 adds one no-op button that fills it. Otherwise
     * each non-zero id gets a button with weight 1/numButtons (id 2 uses the red layout), its
     * title, the id as tag and the selection under R.id.buttonInfo; onClick passes it on to the
     * multiple-selection handler. numButtons should count only the non-zero ids for the bar to be
     * filled, e.g. ids {1, 0, 2} with 2 give two halves.
     */
    public void createSelViews(int numButtons, int[] buttonIds, String[] buttonTitles, MultipleSelect.Selection selection, boolean multiple) {
        if (getView() == null) {
            return;
        }
        LinearLayout container = getView().findViewById(R.id.pdflist_multiselect_container);
        if (container == null) {
            return;
        }
        container.removeAllViews();
        MainActivity activity = MainActivity.main();
        LayoutInflater inflater = activity.getLayoutInflater();
        if (numButtons == 0) {
            final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            buttonParams.weight = 1;
            View noOpL = inflater.inflate(R.layout.items_mselect_list_item_noop, null);
            Button noOpButton = noOpL.findViewById(R.id.mselect_list_item_text);
            noOpButton.setText(R.string.mselect_nooper);
            noOpButton.setTag(0);
            noOpButton.setTag(R.id.buttonInfo, selection);
            noOpButton.setLines(1);
            noOpL.setLayoutParams(buttonParams);
            container.addView(noOpL);
            return;
        }
        final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        buttonParams.weight = 1.0f / numButtons;
        for (int i = 0; i < buttonIds.length; i++) {
            int button = buttonIds[i];
            View grp = null;
            if (button == 0) {
                continue;
            } else if (button == 2) {
                grp = inflater.inflate(R.layout.items_mselect_list_item_red, null);
            } else {
                grp = inflater.inflate(R.layout.items_mselect_list_item, null);
            }
            Button button1 = grp.findViewById(R.id.mselect_list_item_text);
            button1.setText(buttonTitles[i]);
            button1.setTag(buttonIds[i]);
            button1.setTag(R.id.buttonInfo, selection);
            button1.setOnClickListener(this);
            button1.setLines(multiple ? 2 : 1);
            grp.setLayoutParams(buttonParams);
            container.addView(grp);
        }
    }

    void onSelectOperation(Button v) {
        MainActivity.multipleSel().onSelectionAction(v);
    }

    /**
     * True when the input is already quoted, or has no and/or/not surrounded by spaces and no
     * field:" token; the check ignores case. Example: 'heart failure' is a phrase, while 'heart
     * and lung' and 'year:"2020"' are not.
     */
    protected boolean isFtsSearchPhrase(String inputString) {
        String lowerString = inputString.toLowerCase();
        if (lowerString.startsWith("\"") && lowerString.endsWith("\"")) {
            return true;
        }
        if (lowerString.contains(" and ")) {
            return false;
        }
        if (lowerString.contains(" or ")) {
            return false;
        }
        if (lowerString.contains(" not ")) {
            return false;
        }
        if (lowerString.contains(":\"")) {
            return false;
        }
        return true;
    }

    /**
     * Turns user text into an FTS query string. After Helpers.stringForSearch, each
     * space-separated word loses '*' and whitespace, then one trailing '.' and one trailing ','.
     * Operators and field:value tokens stay as they are, empty field tokens ending in :"" are
     * dropped, and other words get a '*' suffix. Multi-word phrase input is wrapped in quotes. If
     * stringForSearch keeps the text, 'heart failure' gives '"heart* failure*"' and 'heart AND
     * lung' gives 'heart* AND lung*'.
     */
    protected String searchPhrase(final String inputString) {
        if (inputString == null) {
            return null;
        }
        boolean phraseSearch = isFtsSearchPhrase(inputString);
        boolean isPhrase = false;
        StringBuilder finalStr = new StringBuilder();
        String trimmed = Helpers.stringForSearch(inputString, false);
        if (trimmed.length() > 0) {
            Vector<String> components = Helpers.components(trimmed, " ");
            isPhrase = components.size() > 1;
            for (int i = 0; i < components.size(); i++) {
                String str = components.get(i).replaceAll("\\*", "").replaceAll("\\s", "");
                if (str.endsWith(".")) {
                    str = str.substring(0, str.length() - 1);
                }
                if (str.endsWith(",")) {
                    str = str.substring(0, str.length() - 1);
                }
                // indexOf must be greater than 0, so a colon at the start does not make a field
                // token and ':x' is treated as a plain word.
                if (isOperator(str) || str.indexOf(":") > 0) {
                    if (!str.endsWith(":\"\"")) {
                        if (finalStr.length() > 0) {
                            finalStr.append(" ");
                            finalStr.append(str);
                        } else {
                            finalStr.append(str);
                        }
                    }
                } else {
                    if (finalStr.length() > 0) {
                        finalStr.append(" ");
                        finalStr.append(str);
                        finalStr.append("*");
                    } else {
                        finalStr.append(str);
                        finalStr.append("*");
                    }
                }
            }
        }
        if (phraseSearch && isPhrase) {
            finalStr.insert(0, "\"");
            finalStr.append("\"");
        }
        String finalString = finalStr.toString();
        return finalString.trim();
    }

    /**
     * Case-insensitive check for the three boolean operators.
     */
    protected boolean isOperator(String fragment) {
        String upper = fragment.toUpperCase();
        return upper.equals("NOT") || upper.equals("OR") || upper.equals("AND");
    }

    /**
     * Hook for subclasses to refresh the status message; empty here.
     */
    protected void updateViewStatusLabel(boolean animated) {

    }

    /**
     * Asks for confirmation. On confirm, it resets this collection's sync tip flag to 0 and starts
     * a sync.
     */
    protected void startReSync() {
        if (_collectionId == null || getView() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main());
        builder.setTitle(R.string.sync_resync_title);
        builder.setMessage(MainActivity.main().getString(R.string.sync_resync_message));
        builder.setPositiveButton(this.getString(R.string.sync_idle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (MainActivity.isMainDestroyed()) {
                    return;
                }
                Settings.Companion.saveSyncCollectionTip(0, _collectionId);
                startSync();
            }
        });
        builder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Starts a sync through RCSyncManager; when that returns false, the start tasks are queued
     * instead.
     */
    protected void startSync() {
        if (getView() == null) {
            return;
        }
        CustomSyncIndicatorView indicatorView = getView().findViewById(R.id.pdflist_tools);
        if (indicatorView != null) {
            indicatorView.startAnimate();
            indicatorView.stopAnimate();
        }
        if (!RCSyncManager.defaultManager().startSync(false, true, false, true)) {
            RCSyncManager.defaultManager().queueStartTasks();
        }
    }

    /**
     * Opens the leave dialog over the drawer layout, with the collection id derived from this view
     * id and the stored collection name.
     */
    protected void leaveCollection() {
        CollectionLeaveView leaveView = new CollectionLeaveView();
        View parentView = MainActivity.main().findViewById(R.id.drawer_layout);
        String collId = ViewTypeImpl.getCollId(_viewId);
        leaveView.show(parentView, _viewId, collId, _collName);
    }

    /**
     * Builds a smart-list query from the current search: searchPhrase first, then sanitaze with
     * AND or OR according to _searchWithAnd. A null or empty sanitized result falls back to the
     * searchPhrase output.
     */
    protected void createSmartListFromQuery(String viewId) {
        String operator = "AND";
        if (!_searchWithAnd) {
            operator = "OR";
        }
        String searchString = "";
        searchString = searchPhrase(_currentSearchString);
        String finalQuery;
        String localQuery = searchString;
        QueryGenerator generator = new QueryGenerator();
        localQuery = generator.sanitaze(localQuery, operator, true, false);
        if (localQuery == null || localQuery.length() <= 0)
            finalQuery = searchString;
        else
            finalQuery = localQuery;

        PdfDocManager.defaultManager().createSmartListInViewId(viewId, finalQuery);
    }

    /**
     * Starts or stops the tools button's sync animation, using vp when it is given and the
     * fragment's view otherwise.
     */
    protected void showBusyAnimation(boolean _busyState, View vp) {
        if (vp == null) vp = getView();
        if (vp == null) {
            return;
        }
        View busy = vp.findViewById(R.id.pdflist_tools);
        if (_busyState) {
            if (busy != null) {
                ((CustomSyncIndicatorView) busy).startAnimate();
            }
        } else {
            if (busy != null) {
                ((CustomSyncIndicatorView) busy).stopAnimate();
            }
        }
    }

    /**
     * Applies _searchBarMode after wrapping it. On phones, 1 shows the search field and the hider
     * and hides the title, and 0 shows only the title. On tablets, 0 shows search and title, 1
     * search only, 2 title only; a tablet at mode 2 tapped once reaches 3, which wraps to 0. The
     * toggle button is highlighted only in mode 1, and the keyboard is closed each time.
     */
    protected void updateToogleSearch(View vp)  {
        if (vp == null) vp = getView();
        if (vp == null) {
            return;
        }
        RCButton searchBar = vp.findViewById(R.id.pdflist_searchhider);
        CustomEditText editText = vp.findViewById(R.id.pdflist_edittext_edit);
        TextView titleText = vp.findViewById(R.id.pdflist_title);
        RCButton toogleButton = vp.findViewById(R.id.pdflist_toogles);
        if (!MainActivity.isTablet) {
            if (_searchBarMode > 1) {
                _searchBarMode = 0;
            }
            if (_searchBarMode == 1) {
                searchBar.setVisibility(View.VISIBLE);
                editText.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.GONE);
                RCStyle.styleToolbarButton(toogleButton, "search_file_regular", true);
            } else {
                searchBar.setVisibility(View.GONE);
                editText.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                RCStyle.styleToolbarButton(toogleButton, "search_file_regular", false);
            }
        } else {
            if (_searchBarMode > 2) {
                _searchBarMode = 0;
            }
            if (_searchBarMode == 1) {
                searchBar.setVisibility(View.VISIBLE);
                editText.setVisibility(View.VISIBLE);
                RCStyle.styleToolbarButton(toogleButton, "search_file_regular", true);
                titleText.setVisibility(View.GONE);
            } else if (_searchBarMode == 0) {
                searchBar.setVisibility(View.VISIBLE);
                editText.setVisibility(View.VISIBLE);
                RCStyle.styleToolbarButton(toogleButton, "search_file_regular", false);
                titleText.setVisibility(View.VISIBLE);
            } else {
                searchBar.setVisibility(View.GONE);
                editText.setVisibility(View.GONE);
                RCStyle.styleToolbarButton(toogleButton, "search_file_regular", false);
                titleText.setVisibility(View.VISIBLE);
            }
        }
        hideKeyboard();
    }

    /**
     * Gives the tools button its default tools and sync icons and routes its clicks to onTools.
     */
    protected void styleToolsButton(View vp) {
        CustomSyncIndicatorView button = vp.findViewById(R.id.pdflist_tools);
        if (button != null) {
            button.styleWith("tools_regular", "sync_regular", true);
            button.setOnClickListener(this);
        }
    }

    /**
     * Stores the tool entries. With a single entry whose element 2 is a style name, the tools
     * button shows that style; with several entries it shows the generic tools icons. An empty
     * vector is ignored and the previous entries stay.
     */
    public void configureToolsWithActions(Vector<? extends Object[]> entries, View vp) {
        if (entries.size() == 0) {
            return;
        }
        _toolsActions = entries;
        CustomSyncIndicatorView buttonView = vp.findViewById(R.id.pdflist_tools);
        if (_toolsActions.size() == 1) {
            String cstyle = (String)((Object[])_toolsActions.get(0))[2];
            if (cstyle != null) {
                buttonView.styleWith(cstyle, cstyle, true);
            }
        } else {
            buttonView.styleWith("tools_regular", "sync_regular", true);
        }
    }

    /**
     * Lets subclasses refresh the entries through updateActions first. A single entry runs
     * directly: a Runnable on the UI thread, or one of "startSync:", "startReSync:" and
     * "leaveColl:". With several entries, a popup listing them opens 10 ms later, anchored on the
     * button.
     */
    protected void onTools(CustomSyncIndicatorView button) {
        updateActions(button);
        if (_toolsActions == null || _toolsActions.size() == 0) {
            return;
        }
        if (_toolsActions.size() == 1) {
            Object[] item = _toolsActions.get(0);
            if (item[1] instanceof Runnable) {
                MainActivity.main().runOnUiThread((Runnable) item[1]);
                return;
            } else {
                if (item[1].equals("startSync:")) {
                    startSync();
                } else if (item[1].equals("startReSync:")) {
                    startReSync();
                } else if (item[1].equals("leaveColl:")) {
                    leaveCollection();
                }
            }
        } else {
            if (MainActivity.isMainDestroyed()) {
                return;
            }
            final CustomSyncIndicatorView finalButton = button;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    new PrefsPopup().show(finalButton, 2, _toolsActions, viewId());
                }
            }, 10);
        }
    }

    /**
     * Hook called before the tool entries are used; empty here.
     */
    protected void updateActions(View button) {

    }

    /**
     * Resets the message icon: it is cleared, the toolbar enabled and its click handlers removed.
     */
    protected void updateViewStatusIcon() {
        setMessageIcon(false, "", false, null);
    }

    /**
     * Builds the count line under the toolbar: null before any load, the "found" strings with
     * listedCountHuman when that is set, otherwise the "listed" strings with the number. A count
     * of 0 uses the plural form, and a negative count gives an empty string.
     */
    protected String statusText() {
        if (_listedItemsLoaded == null) {
            return null;
        }
        int size = listedCountVisual();
        String labelString = "";
        MainActivity main = MainActivity.main();
        if (listedCountHuman != null && listedCountHuman.length() > 0) {
            if (size >= 0) {
                if (size > 1 || size == 0) {
                    labelString = String.format(Locale.ENGLISH, main.getString(R.string.search_found_plur), listedCountHuman);
                }
                else if (size == 1) {
                    labelString = String.format(Locale.ENGLISH, main.getString(R.string.search_found_sing), listedCountHuman);
                }
                else {
                    labelString = "";
                }
            }
        }
        else {
            if (size >= 0) {
                if (size > 1 || size == 0) {
                    labelString = String.format(Locale.ENGLISH, main.getString(R.string.sync_listedart_plur), size);
                }
                else if (size == 1) {
                    labelString = String.format(Locale.ENGLISH, main.getString(R.string.sync_listedart_sing), size);
                }
                else {
                    labelString = "";
                }
            }
        }
        return labelString;
    }

    /**
     * A null text means the computed status text, and a null result becomes an empty string.
     */
    protected void updateStatusText(String text) {
        if (getView() == null) {
            return;
        }
        if (text == null) {
            text = statusText();
        }
        if (text == null) {
            text = "";
        }
        TextView statustext = getView().findViewById(R.id.pdflist_statustext);
        if (statustext != null) {
            statustext.setText(text);
        }
    }

    /**
     * Sets up the icon and label of the message panel. visible false clears the icon, enables the
     * toolbar and removes the click handlers. An empty icon name does the same but leaves the
     * toolbar's enabled state as it is. Otherwise the toolbar is disabled, the icon styled, and
     * when okButton is given both icon and label become clickable with it.
     */
    private void setMessageIcon(final boolean visible, final String iconName, final boolean isSyncing, final View.OnClickListener okButton) {
        if (getView() == null) {
            return;
        }
        final View view = getView();
        final FrameLayout contentLayout = view.findViewById(R.id.pdflist_syncmessage_content);
        CustomSyncIndicatorView icon = contentLayout.findViewById(R.id.pdflist_syncmessage_icon);
        TextView vtext = contentLayout.findViewById(R.id.pdflist_syncmessage_label);
        final View toolbar = view.findViewById(R.id.pdflist_toolbar);
        if (visible == false) {
            icon.stopAnimateNow();
            icon.styleWith("empty", "empty", false);
            toolbar.setEnabled(true);
            icon.setOnClickListener(null);
            vtext.setClickable(false);
            vtext.setOnClickListener(null);
            return;
        }
        else if (iconName == null || iconName.length() == 0) {
            icon.stopAnimateNow();
            icon.styleWith("empty", "empty", false);
            icon.setOnClickListener(null);
            vtext.setClickable(false);
            vtext.setOnClickListener(null);
            return;
        }
        toolbar.setEnabled(false);
        icon.styleWith(iconName, iconName, false);
        if (okButton != null) {
            icon.setOnClickListener(okButton);
            vtext.setClickable(true);
            vtext.setOnClickListener(okButton);
        }
    }

    /**
     * Chooses the status message when the list is empty or not loaded. Migration overrides
     * everything and closes the menu, a refreshing view is left alone, and a non-empty list or an
     * invalid login clears slot 0. Then come, in order: expired license, busy, first-sync
     * messages. It returns false only when the collection tip is off and the list is empty under a
     * search or filter, or not loaded yet.
     */
    protected boolean updateViewStatusLabelForColl(boolean animated) {
        final View view = getView();
        if (view == null) {
            return true;
        }
        final FrameLayout contentLayout = view.findViewById(R.id.pdflist_syncmessage_content);
        if (contentLayout == null) {
            return true;
        }
        final TextView vtext = contentLayout.findViewById(R.id.pdflist_syncmessage_label);
        if (vtext == null) {
            return true;
        }
        if (MigrationManager.migrateActive()) {
            MainActivity.main().closeMenu();
            if (MigrationManager.upgradeActive()) {
                setMessageVisible(true, R.string.sync_messsage_upgradev31, animated, 0);
            }
            else {
                setMessageVisible(true, R.string.sync_messsage_migration, animated, 0);
            }
            activateActivityTop(true);
            return true;
        }
        if (_viewStatus == LIST_VIEW_REFRESHING) {
            return true;
        }
        if (listedCount() > 0 || !Settings.Companion.validateLogin()) {
            setMessageVisible(false, "", false, 0);
        }
        else {
            //update during collsync
            if (MigrationManager.migrateActive()) {
                setMessageVisible(true, R.string.sync_messsage_migration, animated, 0);
                activateActivityTop(true);
            }
            else {
                if (!Settings.Companion.syncLicenseEnabled()) {
                    setMessageVisible(true, R.string.sync_push_expired_message, animated, 0);
                    activateActivityTop(false);
                }
                else if (_localViewBusy) {
                    setMessageVisible(true, R.string.sync_messsage_working, animated, 0);
                    activateActivityTop(listedCount() == 0);
                }
                else {
                    activateActivityTop(false);
                    boolean firstSync = Settings.Companion.firstSyncCollectionTip(_collectionId);
                    boolean firstLibSync = Settings.Companion.getUserBool("firstsync", true, Settings.Companion.getUserId(), false);
                    // An empty list with no search and no filter counts as a first sync even when
                    // the tip flag is off. With both first-sync flags set the "waiting for sync"
                    // message shows; with only the collection flag, "no articles" shows.
                    if (!firstSync && listedCount() == 0 && _currentSearchString != null && _currentSearchString.isEmpty() && _filterMode == 0) {
                        firstSync = true;
                    }
                    if (!firstSync || !firstLibSync) {
                        if (firstSync) {
                            setMessageVisible(true, R.string.sync_messsage_noarts, animated, 0);
                        }
                        else {
                            return false;
                        }
                    } else {
                        setMessageVisible(true, R.string.sync_messsage_waitsync, animated, 0);
                    }
                }
            }
        }
        return true;
    }

    /**
     * A resource id of 0 means empty text.
     */
    protected void setMessageVisible(final boolean visible, int messageId, final boolean animated, int id) {
        if (messageId == 0) {
            setMessageVisible(visible, "", animated, id);
            return;
        }
        setMessageVisible(visible, MainActivity.main().getString(messageId), animated, id);
    }

    /**
     * Stores message in slot id and shows the non-empty slots joined by newlines, with a blank
     * line above and below. The panel hides only when visible is false and every slot is empty; a
     * hide request while another slot still has text shows that remaining text. Example: slot 0
     * 'Syncing 25%' and slot 2 set give two lines. Ids outside 0..2 are ignored.
     */
    protected void setMessageVisible(final boolean visible, final String message, final boolean animated, int id) {
        View view = getView();
        if (view == null) {
            return;
        }
        CustomSyncIndicatorView icon = view.findViewById(R.id.pdflist_busy);
        final FrameLayout contentLayout = view.findViewById(R.id.pdflist_syncmessage_content);
        final TextView vtext = contentLayout.findViewById(R.id.pdflist_syncmessage_label);
        if (id < 0 || id >= _sysMessagesMax) {
            return;
        }
        String resultMessage = message == null ? "" : message;
        _sysMessages[id] = resultMessage;
        StringBuilder requestedMessage = new StringBuilder();
        for (int i = 0; i < _sysMessages.length; i++) {
            String mess = _sysMessages[i];
            if (mess.length() > 0) {
                if (requestedMessage.length() > 0) {
                    requestedMessage.append("\n");
                }
                requestedMessage.append(mess);
            }
        }
        // Already hidden (_viewMessageHeight is 0), so there is nothing to animate.
        if (requestedMessage.length() <= 0 && visible == false) {
            if (_viewMessageHeight == 0) {
                return;
            }
            icon.stopAnimateNow();
            icon.styleWith("empty", "empty", false);
            icon.setVisibility(View.INVISIBLE);
            vtext.setText("");
            _viewMessageHeight = 0;
            if (animated) {
                ValueAnimator anim = ValueAnimator.ofInt(contentLayout.getHeight(), 0).setDuration(500);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        Integer animatedValue = (Integer) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
                        layoutParams.height = animatedValue;
                        contentLayout.setLayoutParams(layoutParams);
                        if (!valueAnimator.isRunning()) {
                            contentLayout.setVisibility(View.GONE);
                        }
                    }
                });
                AnimatorSet animSet = new AnimatorSet();
                animSet.play(anim);
                animSet.setInterpolator(new AccelerateDecelerateInterpolator());
                animSet.start();
            }
            else {
                ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
                layoutParams.height = 0;
                contentLayout.setLayoutParams(layoutParams);
                contentLayout.setVisibility(View.GONE);
            }
        }
        else {
            icon.styleWith("empty", "empty", false);
            icon.setVisibility(View.INVISIBLE);
            vtext.setVisibility(View.VISIBLE);
            vtext.setText(String.format(Locale.ENGLISH, "\n%s\n", requestedMessage));
            vtext.invalidate();
            // When the panel is already open, only the text changes; its height is not measured
            // again for the new text.
            if (_viewMessageHeight != 0) {
                return; // already visible
            }
            contentLayout.setVisibility(View.VISIBLE);
            // Measures the label at its current width with unbounded height, then adds 20 dp so
            // the panel opens tall enough for the text.
            final int widthSpec = View.MeasureSpec.makeMeasureSpec(vtext.getWidth(), View.MeasureSpec.EXACTLY);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            vtext.measure(widthSpec, heightSpec);
            _viewMessageHeight = vtext.getMeasuredHeight() + (int) Helpers.convertDpToPixel(20);
            if (animated) {

                ValueAnimator anim = ValueAnimator.ofInt(0, _viewMessageHeight).setDuration(500);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        Integer animatedValue = (Integer) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
                        layoutParams.height = animatedValue;
                        contentLayout.setLayoutParams(layoutParams);
                    }
                });
                AnimatorSet animSet = new AnimatorSet();
                animSet.play(anim);
                animSet.setInterpolator(new AccelerateDecelerateInterpolator());
                animSet.start();
            }
            else {
                ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
                layoutParams.height = _viewMessageHeight;
                contentLayout.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Slot 2 message built from the downloader format string with filename and progress; if either
     * is missing, slot 2 is cleared.
     */
    private void downloaderTextMessage(String filename, String progress) {
        if (filename == null || filename.length() == 0 || progress == null || progress.length() == 0) {
            setMessageVisible(false, "", true, 2);
            return;
        }
        MainActivity main = MainActivity.main();
        String format = main.getString(R.string.downloder_messsage_working);
        String finalMessage = String.format(Locale.ENGLISH, format, filename, progress);
        setMessageVisible(true, finalMessage, true, 2);
    }

    /**
     * Slot 1 message: the singular string for one row, the plural one otherwise; 0 clears the
     * slot.
     */
    private void fullTextMessage(int rows) {
        if (rows == 0) {
            setMessageVisible(false, "", false, 1);
        }
        else {
            MainActivity main = MainActivity.main();
            String singular = main.getString(R.string.fulltext_messsage_working1);
            String plural = main.getString(R.string.fulltext_messsage_working2);
            String finalMessage;
            if (rows == 1) {
                finalMessage = String.format(Locale.ENGLISH, singular, rows);
            }
            else {
                finalMessage = String.format(Locale.ENGLISH, plural, rows);
            }
            setMessageVisible(true, finalMessage, true, 1);
        }
    }

    /**
     * Slot 0 percentage. Both values must be Floats and to must be at least 5, or the slot is
     * cleared. Example: from 30, to 120 gives ceil(3000 / 120) = 25 percent.
     */
    protected void syncMessageFromValue(Object from, Object to) {
        if ((!(from instanceof Float)) || (!(to instanceof Float))) {
            setMessageVisible(false, "", false, 0);
            return;
        }
        Float fFrom = (Float)from;
        Float fTo = (Float)to;
        if (fTo < 5) {
            setMessageVisible(false, "", false, 0);
            return;
        }
        int perc = (int)Math.ceil((fFrom.floatValue() * 100.0)/ fTo.floatValue());
        String message = String.format(Locale.ENGLISH, MainActivity.main().getString(R.string.sync_messsage_working2), perc);
        if (message == null || message.length() <= 0) {
            setMessageVisible(false, "", false, 0);
        }
        else {
            setMessageVisible(true, message, true, 0);
        }
    }

    /**
     * Resolves the object id to a row id; an unknown id does nothing.
     */
    public void focusToObjectId(final String objectId) {
        Integer rowId = SyncedObject.loadRowId(objectId, SQLDB.items());
        if (rowId != null) {
            focusToRowId(rowId);
        }
    }

    /**
     * Records the row as pending. If the row is in the loaded list, it clears the pending focus
     * and, 300 ms later, scrolls to the row and highlights it unless its document is deleted. A
     * row not in the list, a negative id or a missing view leave it pending for updateDone.
     */
    public void focusToRowId(Integer rowId) {
        _pendingFocusToRowId = rowId;
        View v = getView();
        if (v == null) {
            return;
        }
        if (rowId < 0) {
            return;
        }
        RecyclerView list = v.findViewById(R.id.pdflist_list);
        if (list == null) {
            return;
        }
        if (MainActivity.main() == null) {
            return;
        }
        if (_listedItemsLoaded == null) {
            return;
        }
        int index = -1;
        // Linear search. Integer.equals compares values, so boxed row ids match by value.
        for (int i = 0; i < _listedItemsLoaded.length; i++) {
            Integer itemRowId = _listedItemsLoaded[i];
            if (itemRowId.equals(rowId)) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            _pendingFocusToRowId = rowId;
            return;
        }
        _pendingFocusToRowId = null;
        _pendingFocusToObjectId = null;
        final int findex = index;
        final Integer frowId = rowId;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                View v = getView();
                if (v != null) {
                    RecyclerView list = v.findViewById(R.id.pdflist_list);
                    if (list != null) {
                        list.scrollToPosition(findex);
                    }
                    PdfDocManager.PdfDocPtr objectPtr = PdfDocManager.defaultManager().itemWithRowId(frowId, 0);
                    if (objectPtr.doc != null && !objectPtr.doc.docDeleted()) {
                        PdfDocViews.views().highlightView(objectPtr.doc.rowId, _viewId);
                    }
                }
            }
        }, 300);
    }

    /**
     * Time of the last search run, set in fireSearch.
     */
    long lastClick = 0;
    protected Notifications.NotificationEntryListener _notListener = null;

    /**
     * Count shown in the status line; subclasses can override it to show a different number.
     */
    protected int listedCountVisual() {
        return this.listedCount();
    }

    /**
     * -1 before any list is loaded, otherwise the number of loaded ids; listedItemsCount returns 0
     * in the not-loaded case instead.
     */
    protected int listedCount() {
        if (_listedItemsLoaded == null) {
            return -1;
        }
        return _listedItemsLoaded.length;
    }

    /**
     * Removes the saved id list and total from this view's state.
     */
    protected void resetView() {
        removeViewState("itemsTotal");
        removeViewState("_listedItems");
    }

    /**
     * Saves the first visible row under "_scrollPos", the key loadFromState reads into
     * _verticalScrollPos.
     */
    @Override
    public void onPause() {
        RecyclerView list = getView().findViewById(R.id.pdflist_list);
        if (list == null) {
            return;
        }
        final LinearLayoutManager layout = (LinearLayoutManager)list.getLayoutManager();
        if (layout != null) {
            saveViewState("_scrollPos", layout.findFirstVisibleItemPosition());
        }
        super.onPause();
    }

    /**
     * Entry point for collection updates. With clearCount, an active view clears search and list
     * now, and an inactive one sets _readyToClear instead. The first visible row is remembered so
     * updateDone can return to it. An active view then either starts a new query (clearCount) or
     * refreshes from its existing ids; an inactive one sets _readyToReload.
     */
    public void requestUpdateListView(boolean clearCount) {

        if (clearCount) {
            if (_viewActive) {
                clearView(true, false, false);
            } else {
                _readyToClear = true;
            }
        }
        updateLabelTitle();
        View v = getView();
        if (v != null) {
            View view = v.findViewById(R.id.pdflist_list);
            if (view != null) {
                LinearLayoutManagerWrapper layout = (LinearLayoutManagerWrapper)((RecyclerView)view).getLayoutManager();
                if (layout != null) {
                    _verticalScrollPos = layout.findFirstVisibleItemPosition();
                }
            }
        }

        if (_viewActive) {
            if (clearCount) {
                reloadListView(MainActivity.main());
            }
            else {
                updateListNow();
            }
        }
        else {
            _readyToReload = true;
        }
    }

    /**
     * Sets busy or ready status, then updates the spinner and the status label.
     */
    public void requestUpdateBusyView(final boolean busyState) {
        _viewStatus = busyState ? LIST_VIEW_BUSY : LIST_VIEW_READY;
        _localViewBusy = busyState;
        showBusyAnimation(_localViewBusy, null);
        updateViewStatusLabel(true);
    }

    /**
     * Applies a named action to the attached row views whose document id matches, or to all of
     * them when objectId is null. Rows scrolled out of view are not affected, and "reparent" needs
     * a row id.
     */
    public void doActionForObjectId(final String objectId, final String action, final Integer rowId) {
        if (getView() == null) {
            return;
        }
        RecyclerView list = getView().findViewById(R.id.pdflist_list);
        if (list == null) {
            return;
        }
        int len = list.getChildCount();
        for (int i = 0; i <= len; i++) {
            View view = list.getChildAt(i);
            if (view instanceof PdfDocView) {
                PdfDocView docView = (PdfDocView) view;
                if (objectId != null && !objectId.equals(docView.docId())) {
                    continue;
                }
                if (action.equals("swipedRight")) {
                    docView.onSwipedRight();
                }
                else if (action.equals("swipedLeft")) {
                    docView.onSwipedLeft();
                }
                else if (action.equals("recreate")) {
                    docView.recreate(false);
                    docView.queueRefreshView(PdfDocViews.views().reloadQueue());
                }
                else if (action.equals("refresh")) {
                    docView.queueRefreshView(PdfDocViews.views().reloadQueue());
                }
                else if (action.equals("high_on")) {
                    docView.highlight(0);
                }
                else if (action.equals("high_off")) {
                    docView.resetHighlight();
                }
                else if (action.equals("refreshp")) {
                    docView.refreshProgress();
                }
                else if (action.equals("reparent")) {
                    if (rowId != null) {
                        docView.queueReparentView(docView.forViewType(), rowId, PdfDocViews.views().reloadQueue());
                    }
                }
            }
        }
    }

    /**
     * Same actions as doActionForObjectId except "reparent", matched by row id; a null rowId
     * applies to every attached row.
     */
    public void doActionForRowId(final Integer rowId, final String action, final String collectionId) {
        if (getView() == null) {
            return;
        }
        RecyclerView list = getView().findViewById(R.id.pdflist_list);
        if (list == null) {
            return;
        }
        int len = list.getChildCount();
        for (int i = 0; i <= len; i++) {
            View view = list.getChildAt(i);
            if (view instanceof PdfDocView) {
                PdfDocView docView = (PdfDocView) view;
                if (rowId != null && !rowId.equals(docView.itemRowId())) {
                    continue;
                }
                if (action.equals("swipedRight")) {
                    docView.onSwipedRight();
                }
                else if (action.equals("swipedLeft")) {
                    docView.onSwipedLeft();
                }
                else if (action.equals("recreate")) {
                    docView.recreate(false);
                    docView.queueRefreshView(PdfDocViews.views().reloadQueue());
                }
                else if (action.equals("refresh")) {
                    docView.queueRefreshView(PdfDocViews.views().reloadQueue());
                }
                else if (action.equals("high_on")) {
                    docView.highlight(0);
                }
                else if (action.equals("high_off")) {
                    docView.resetHighlight();
                }
                else if (action.equals("refreshp")) {
                    docView.refreshProgress();
                }
            }
        }
    }

    /**
     * Removes the first occurrence of the row id from the prefetch array; an id not in the array
     * leaves it unchanged. The loaded array and the adapter change only at the next refresh, which
     * updateList requests. Example: [5, 9, 12] without 9 becomes [5, 12].
     */
    public void requestRemoveItemForRowId(final Integer rowId, boolean updateList) {
        synchronized (_listedItemsPrefetchLocker) {
            int index = -1;
            for (int i = 0; i < _listedItemsPrefetch.length; i++) {
                if (_listedItemsPrefetch[i] == rowId) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                return;
            }
            if (_listedItemsPrefetch.length == 0) {
                return;
            }
            int[] newArray = new int[_listedItemsPrefetch.length - 1];
            int currentIdx = 0;
            for (int i = 0; i < _listedItemsPrefetch.length; i++) {
                if (i != index) {
                    newArray[currentIdx] = _listedItemsPrefetch[i];
                    currentIdx++;
                }
            }
            _listedItemsPrefetch = newArray;
        }
        if (updateList) {
            updateListNow();
        }
    }

    /**
     * Removes the "_listedItems" entry from the given navigation's stored state.
     */
    public static void clearStates(ViewNavigation nav) {
        nav.removeState(0, "_listedItems");
    }

    /**
     * Maps typographic double quotes to ASCII quotes, so the field-token logic and the FTS query
     * see a single quote character. Example: “Smith” becomes "Smith".
     */
    public String plainSearchText(String srcString) {
        srcString = srcString.replace('\u201D', '"').replace('\u201C', '"');
        return srcString;
    }

    /**
     * _searchTipRun hides the tooltip; it is posted for 3 s after the tooltip is shown.
     */
    private Handler _searchTipHan = new Handler();

    private Runnable _searchTipRun = new Runnable() {
        @Override
        public void run() {
            doHideSearchBarTooltip();
        }
    };

    private void doHideSearchBarTooltip() {
        View v = getView();
        if (v == null) {
            return;
        }
        View tip = v.findViewById(R.id.pdflist_searchtip_parent);
        tip.setVisibility(View.INVISIBLE);
    }

    /**
     * Copies the full search text into the tooltip; empty text hides it.
     */
    private void doShowSearchBarTooltip() {
        View v = getView();
        if (v == null) {
            return;
        }
        CustomEditText edit = getView().findViewById(R.id.pdflist_edittext_edit);
        String text = edit.getEditableText().toString();
        View tip = v.findViewById(R.id.pdflist_searchtip_parent);
        TextView tipText = tip.findViewById(R.id.pdflist_searchtip_text);
        if (text.length() > 0) {
            tipText.setText(text);
            tip.setVisibility(View.VISIBLE);
        }
        else {
            tip.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cancels any pending hide first. The tooltip is shown for three seconds only when the text,
     * measured with the field's paint, is wider than the field; otherwise, or when the field is
     * INVISIBLE, it is hidden.
     */
    private void updateSearchBarTooltip(Boolean forceShow, boolean timedHide) {
        if (getView() == null) {
            return;
        }
        CustomEditText edit = getView().findViewById(R.id.pdflist_edittext_edit);
        String text = edit.getEditableText().toString();
        _searchTipHan.removeCallbacks(_searchTipRun);
        if ((edit.getVisibility() == View.INVISIBLE)) {
            doHideSearchBarTooltip();
            return;
        }
        final Rect bounds = new Rect();
        Paint textPaint = edit.getPaint();
        textPaint.getTextBounds(text,0,text.length(),bounds);
        if (bounds.width() > edit.getWidth()) {
            doShowSearchBarTooltip();
            _searchTipHan.postDelayed(_searchTipRun , 3000);
        } else {
            doHideSearchBarTooltip();
        }
    }

    /**
     * Dispatches by view id every click this fragment registered. Any exception is reported
     * through MainActivity.sentryError instead of propagating.
     */
    @Override
    public void onClick(View v) {
        try {
            View view = v;
            int id = view.getId();
            if (id == R.id.pdflist_menutoggle) {
                MainActivity.main().toggleMenu();
            }
            else if (id == R.id.pdflist_tools) {
                onTools((CustomSyncIndicatorView) view);
            }
            else if (id == R.id.pdflist_toogles) {
                // Advances the search bar mode; updateToogleSearch wraps it before it is saved.
                _searchBarMode++;
                updateToogleSearch(null);
                saveViewState("_searchBarMode", _searchBarMode);
            }
            else if (id == R.id.pdflist_sorttype) {
                onSortType(view);
            }
            else if (id == R.id.pdflist_filterdate) {
                onFilterBy(view);
            }
            else if ((id == R.id.pdflist_searchby_and) ||
                    (id == R.id.pdflist_searchby_not) ||
                    (id == R.id.pdflist_searchby_or) ||
                    (id == R.id.pdflist_searchby_author) ||
                    (id == R.id.pdflist_searchby_citekey) ||
                    (id == R.id.pdflist_searchby_journal) ||
                    (id == R.id.pdflist_searchby_notes) ||
                    (id == R.id.pdflist_searchby_tag) ||
                    (id == R.id.pdflist_searchby_title) ||
                    (id == R.id.pdflist_searchby_year) ||
                    (id == R.id.pdflist_searchby_help)) {
                touchedSearchByButton(id);
            }
            else if (id == R.id.pdflist_searchhider) {
                touchedSearchBy(view);
            }
            else if (id == R.id.mselect_list_item_text) {
                onSelectOperation((Button) view);
            }
        } catch (Exception ex) {
            MainActivity.sentryError(ex);
        }
    }

    public int listedItemsCount() {
        if (_listedItemsLoaded == null) {
            return 0;
        }
        return _listedItemsLoaded.length;
    }

    /**
     * Returns the loaded array itself, not a copy, or a new empty array before anything is loaded.
     */
    public final int[] listedItems() {
        return _listedItemsLoaded == null ? new int[0] : _listedItemsLoaded;
    }

    /**
     * A long press on the search toggle shows the tooltip. It returns false, so the press is not
     * consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.pdflist_toogles) {
            updateSearchBarTooltip(true, true);
        }
        return false;
    }

    public void adjustScrolledViewsNow(boolean go) {

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Looks up, under the loaded lock, the document for the id at rowIdx in the loaded list
     * through PdfDocManager; rowIdx must be inside the array.
     */
    protected PdfDocManager.PdfDocPtr getDocumentObject(int rowIdx) {
        synchronized (_listedItemsLoadedLocker) {
            Object object = _listedItemsLoaded[rowIdx];
            PdfDocManager.PdfDocPtr ptr;
            String objectId;
            if (object instanceof String) {
                objectId = SyncedObject.localId((String) object, _collectionId);
                ptr = PdfDocManager.defaultManager().itemWithId(objectId, 0);
            } else {
                ptr = PdfDocManager.defaultManager().itemWithRowId((Integer) object, 0);
            }
            return ptr;
        }
    }

    /**
     * Runs a search given from outside: it shows the query in the field, stores it and searches
     * immediately. Without a view nothing happens.
     */
    public void doSearch(String query) {
        if (getView() == null) {
            return;

        }
        _currentSearchString = plainSearchText(query);

        setSearchText(query, true);
        fireSearch(query, true);
    }
}
