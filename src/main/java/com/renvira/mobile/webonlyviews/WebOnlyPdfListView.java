/*
 * Shows a document list whose entries come from a server in pages, not from the local library.
 * requestFromServices marks the list busy and starts a background thread that runs
 * fetchListValues; subclasses override it to make the request and pass the returned array to
 * processItems, which adds each accepted row id to _loadedItems through appendDocumentNow.
 * finishUpdate then moves to the UI thread, where appendDocumentNow(null) publishes the collected
 * ids and itemsTotal decides whether a "more" row can fetch another page. scrollId holds the
 * server's paging position between fetches, and a null scrollId makes the next fetch start again
 * from the first page.
 */
package com.renvira.mobile.webonlyviews;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.document.SyncedObject;
import com.renvira.mobile.downloader.CollectionDownloader;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.listviews.PdfListView;
import com.renvira.mobile.migration.MigrationManager;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.popups.CollectionPropertiesView;
import com.renvira.mobile.protocol.DataRequest;
import com.renvira.mobile.views.ViewFragment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public class WebOnlyPdfListView extends PdfListView {

    /**
     * Item count asked for per request and the upper bound of the first progress report;
     * finishUpdate only offers more pages when itemsTotal exceeds it.
     */
    protected int fetchSize = 30;
    /**
     * Total reported by the server; it is -1 while a fetch runs, which makes statusText return an
     * empty string.
     */
    protected int itemsTotal;
    /**
     * Length of the last received items array, including entries processItems skipped; zero turns
     * paging off in finishUpdate.
     */
    protected int itemsRetrieved;
    /**
     * Row ids gathered for the current listing; each fetch appends to it, and it is replaced by a
     * new vector only when a fetch starts without a scrollId.
     */
    public Vector<Integer> _loadedItems = new Vector<Integer>();

    @Override
    public int getDocumentViewType() {
        return 38;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Set before loadFromState and the layout inflation, so the web-only flag is already on
        // for both.
        _webOnly = true;

        loadFromState(getArguments());

        final View v = inflater.inflate(R.layout.items_list_view, null);

        return v;
    }

    @Override
    public void onPendingAction(String name, HashMap<String, Object> params) {
        super.onPendingAction(name, params);

        if(name == null) {
            return;
        }

        // The superclass handles the action first; the two list-creation branches also require a
        // params map, while the other two do not.
        if(name.equals("createList:") && params != null) {
            String viewid = null;
            if(params.containsKey("viewid")) {
                viewid = (String)params.get("viewid");
            }
            PdfDocManager.defaultManager().createListInViewId(viewid, null);
        } else if(name.equals("createSmartList:") && params != null) {
            String viewid = null;
            if(params.containsKey("viewid")) {
                viewid = (String)params.get("viewid");
            }
            createSmartListFromQuery(viewid);
        }
        else if(name.equals("showDownloadColl:")) {
            CollectionDownloader.defaultDownloader().toggleInfo(_viewId);
        } else if(name.equals("showCollectionInfo:")) {
            CollectionPropertiesView cg = new CollectionPropertiesView();
            cg.show(_collectionId);
        }
    }


    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadComponents(view);

        // The sort stored for this view id replaces the current sort fields only when readSort
        // finds one.
        Settings.Companion.SortRead sr = new Settings.Companion.SortRead();
        if(Settings.Companion.readSort(sr, _viewId)) {
            _sortAscending = sr.sortAscending;
            _sortMode      = sr.sortMode;
        }
    }


    protected void loadFromState(Bundle state) {
        super.loadFromState(state);
        // The fragment arguments are read a second time: itemsTotal and scrollId change only when
        // their key is present, and super.loadFromState then runs again on the arguments.
        Bundle savedState = getArguments();
        if(savedState != null) {
            itemsTotal = savedState.containsKey("itemsTotal") ? savedState.getInt("itemsTotal") : itemsTotal;
            scrollId = savedState.containsKey("scrollId") ? savedState.getString("scrollId") : scrollId;

            super.loadFromState(savedState);
        }

        // Restored row ids are copied into _loadedItems so that a fetch continuing from the
        // restored scrollId appends to them rather than to an empty list.
        if(_listedItemsPrefetch != null) {
            _loadedItems = Helpers.arr2Vec(_listedItemsPrefetch);
        }
    }

    protected void loadComponents(View view) {
        super.loadComponents(view);

        final RCButton filterdate = (RCButton)view.findViewById(R.id.pdflist_filterdate);
        filterdate.setVisibility(View.GONE);

        final CustomEditText editsearch = (CustomEditText)getView().findViewById(R.id.pdflist_edittext_edit);
        editsearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Search fires on the search, done, go or next IME actions, or on an Enter
                // key-down from a hardware keyboard.
                if(actionId==EditorInfo.IME_ACTION_SEARCH ||
                        actionId==EditorInfo.IME_ACTION_DONE ||
                        actionId==EditorInfo.IME_ACTION_GO ||
                        actionId==EditorInfo.IME_ACTION_NEXT ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
                    // Perform action on key press
                    final String searchStr = editsearch.getEditableText().toString();

                    // Dropping scrollId makes the search fetch start at the first page instead of
                    // continuing the previous paging.
                    scrollId = null;

                    ViewFragment.hideKeyboard();

                    fireSearch(searchStr, true);

                    // Both branches return false, so the editor's default handling still runs.
                    return false;
                }
                return false;
            }
        });

        searchWithType = false;
    }

    protected void startSync() {
        if(getView() == null) {
            return;
        }

        final CustomSyncIndicatorView indic = (CustomSyncIndicatorView)getView().findViewById(R.id.pdflist_tools);
        if(null != indic) {
            // Start and stop run back to back, so no indicator animation is left running.
            indic.startAnimate();
            indic.stopAnimate();
        }

        // requestReloadView calls resetView, which drops scrollId, so a sync always reloads from
        // the first page.
        clearView(false, false, false);
        requestReloadView(MainActivity.main());
    }


    public boolean reloadListView(final MainActivity activity) {
        // Returns false only while a fetch is still running; every other path returns true,
        // including those that fetch nothing.
        if(!_listUpdateDone) {
            return false;
        }

        if(!isViewValid()) {
            MainActivity.main().activateView("", null, null);
            return true;
        }

        if(MigrationManager.migrateActive()) {
            updateViewStatusLabel(true);
            return true;
        }

        if(Settings.Companion.isUserLogged() == false) {
            return true;
        }

        // Weight sorting needs a search string; without one the list falls back to newest first by
        // creation date.
        if((_currentSearchString == null || _currentSearchString.isEmpty()) && _sortMode == PdfDocObject.SortModeByWeight) {
            _sortMode = PdfDocObject.SortModeByCreated;
            _sortAscending = false;
        }

        requestFromServices();

        return true;
    }

    protected void appendDocumentNow(Integer remoteDoc) {
        // A null or non-positive id marks the end of a batch: the collected ids are copied to
        // _listedItemsPrefetch and saved with itemsTotal, then the list is redrawn. A positive id
        // is only appended, under the same lock.
        if(remoteDoc == null || remoteDoc <= 0) {
            synchronized (_listedItemsPrefetchLocker) {
                _listedItemsPrefetch = new int[_loadedItems.size()];

                for(int i = 0; i < _loadedItems.size(); ++i) {
                    _listedItemsPrefetch[i] = _loadedItems.get(i);
                }

                saveViewState("_listedItems", _listedItemsPrefetch);
                saveViewState("itemsTotal", itemsTotal);

                if(_listedItemsPrefetch.length == 0) {
                    clearView(false, false, false);
                }
            }
            // Set before reloadDidEnd and the redraw so both see the fetch as finished.
            _listUpdateDone = true;

            reloadDidEnd();
            updateViewNow();
        } else {
            synchronized (_listedItemsPrefetchLocker) {
                _loadedItems.add(remoteDoc);
            }
        }
    }

    protected void requestFromServices() {
        // _listUpdateDone admits one fetch at a time. It is set back to true by
        // appendDocumentNow(null), finishUpdate, or the fetch thread's final UI step.
        if(!_listUpdateDone) {
            return;
        }

        // Cleared before anything else, so a second call, such as from onMoreClicked, stops at the
        // guard until this fetch ends.
        _listUpdateDone = false;

        reloadDidStart();

        showBusyAnimation(true, null);

        HashMap<String, Object> param2 = new HashMap<>();
        param2.put("busy", true);
        // Progress starts at 0 of fetchSize, e.g. 0 of 30, until processItems reports real counts.
        Notifications.defaultNot().notify("collection:busy", _collectionId, param2);

        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("from", 0.0F);
        param.put("to", (float) fetchSize);
        Notifications.defaultNot().notify("syncProgress", _collectionId, param);

        // Rotation stays locked until the UI step in the finally block unlocks it, which also
        // happens when the fetch throws.
        Helpers.setScreenRotationLock(1, 1);

        // A fetch with a scrollId loads a further page, so the items already shown are kept.
        if(scrollId == null) {
            clearView(false, false, false);
        }

        // -1 marks the total as unknown until fetchListValues sets it.
        itemsTotal = -1;

        // Fetch in the background; the busy state is always cleared on the UI thread afterwards
        Thread sync = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Replaced on the fetch thread only for a first-page fetch; further pages keep
                    // adding to the same vector.
                    if(scrollId == null) {
                        _loadedItems = new Vector<Integer>();
                    }

                    fetchListValues();
                    // When the view is inactive finishUpdate is skipped, and the finally step
                    // below clears the busy state by itself.
                    if(_viewActive) {
                        finishUpdate();
                    }
                } catch (Exception e) {
                    MainActivity.sentryError(e);
                }finally {
                    MainActivity.main().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Helpers.setScreenRotationLock(0,0);

                            // finishUpdate posts its UI step from this same thread before this
                            // one, so this branch only runs when finishUpdate was skipped or the
                            // fetch threw.
                            if(!_listUpdateDone) {
                                _listUpdateDone = true;
                                reloadDidEnd();

                                HashMap<String, Object> param3 = new HashMap<String, Object>();
                                param3.put("busy", false);
                                Notifications.defaultNot().notify("collection:busy", _collectionId, param3);
                            }

                            if(!_viewActive) {
                                return;
                            }
                            showBusyAnimation(false, null);
                        }
                    });
                }

            }
        });
        sync.start();
    }

    @Override
    protected PdfDocManager.PdfDocPtr getDocumentObject(int index) {
        final Object obj = listedItems()[index];

        PdfDocManager.PdfDocPtr doc = null;
        // Entries are either string ids, resolved through SyncedObject.localId for this
        // collection, or integer row ids looked up directly.
        if(obj instanceof String) {
            String doi = (String)obj;
            final String itemid = SyncedObject.localId(doi, _collectionId);
            doc = PdfDocManager.defaultManager().itemWithId(itemid, -1);
        } else {
            Integer item = (Integer)obj;
            doc = PdfDocManager.defaultManager().itemWithRowId(item, -1);
        }
        // A missing document is returned as it is, without the web-only switch.
        if(doc == null || doc.doc == null) {
            return doc;
        }
        doc.doc.enableWebOnlyMode();

        return doc;
    }

    public boolean requestReloadView(final MainActivity activity) {
        // scrollId and the readable count are cleared before the superclass reload, so it starts
        // from the first page.
        resetView();
        listedCountHuman = null;
        return super.requestReloadView(activity);
    }

    protected void processItems(RCJSONArray items) {
        // Counts every received entry, including ones skipped below, so any non-empty page keeps
        // paging possible.
        itemsRetrieved = items.length();

        int j = 0;
        int total = items.length();
        for (int i = 0; i < items.length(); i++) {
            final RCJSONObject item = items.jsonObjectFor(i);
            ++j;

            String itemType = item.stringForKey("type");

            final String docID = SyncedObject.buildId(item);

            final Number maxSeq = item.numberForKey("seq");
            // Entries with no built id, no seq number or a type other than item are skipped; they
            // still advance j but send no progress report.
            if(docID.length() == 0 || maxSeq == null || itemType.equals("item")==false) {
                continue;
            }

            Integer pdfId = PdfDocObject.handleWebOnlyData(item, null, true);

            // Only positive ids are passed on, because appendDocumentNow takes a non-positive id
            // as the end-of-batch marker.
            if(pdfId > 0) {
                appendDocumentNow(pdfId);
            }

            HashMap<String, Object> param = new HashMap<>();
            // Progress is j of the entries received, e.g. 12 of 30.
            param.put("from", (float) j);
            param.put("to", (float) total);
            Notifications.defaultNot().notify("syncProgress", _collectionId, param);
        }

    }

    protected void onMoreClicked(View source) {
        // The more cell is updated first; requestFromServices then continues from the kept
        // scrollId, or does nothing if a fetch is running.
        updateMoreCell(true);
        requestFromServices();
    }

    protected void finishUpdate() {
        final WebOnlyPdfListView that = this;

        MainActivity.main().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                appendDocumentNow(null);

                // Paging stays on only when fewer items are listed than the total, the last page
                // was non-empty and the total exceeds one page; e.g. 30 listed of 75 enables it,
                // while 75 of 75 or a total of 25 do not.
                if(listedCount() < itemsTotal && itemsRetrieved > 0 && itemsTotal > fetchSize) {
                    that.enableScrollMore(true);
                } else {
                    that.enableScrollMore(false);
                }

                // scrollMore and scrollId are saved so a restored view can keep paging; an empty
                // or null scrollId removes the saved one.
                saveViewState("scrollMore", _scrollMore);

                if(scrollId != null && scrollId.length() > 0) {
                    saveViewState("scrollId", scrollId);
                } else {
                    removeViewState("scrollId");
                }


                _listUpdateDone = true;
                reloadDidEnd();

                HashMap<String, Object> param = new HashMap<String, Object>();
                // This syncProgress report carries no from or to values, unlike the ones sent
                // while items are processed.
                Notifications.defaultNot().notify("syncProgress", _collectionId, param);

                HashMap<String, Object> param2 = new HashMap<String, Object>();
                param2.put("busy", false);
                Notifications.defaultNot().notify("collection:busy", _collectionId, param2);
            }
        });
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected int listedCount() {
        return listedItemsCount();
    }
    /**
     * Returns the server total rather than the number loaded, so the label shows every match while
     * only some pages are listed.
     */
    protected int listedCountVisual() {
        return itemsTotal;
    }

    protected String statusText() {
        final MainActivity activity = MainActivity.main();
        int count = listedCountVisual();
        // A negative count is the -1 set while a fetch runs, shown as an empty label.
        if(count < 0) {
            return "";
        }
        // For counts of zero and above this test matches only 1, so 0 takes the plural string.
        if(count <= 1 && count != 0) {
            return String.format(Locale.ENGLISH, activity.getString(R.string.sync_listedart_sing), Integer.valueOf(count));
        }
        return String.format(Locale.ENGLISH, activity.getString(R.string.sync_listedart_plur), Integer.valueOf(count));

    }

    protected void syncMessageFromValue(Object value, Object maximum) {
        if(value != null && maximum != null && value instanceof Float && maximum instanceof Float) {
            Float min = (Float)value;
            Float max = (Float)maximum;

            // A maximum below 1 hides the message, which also keeps the division below from using
            // a zero maximum.
            if(max < 1) {
                setMessageVisible(false, "", false, 0);
                return;
            }

            final String format = MainActivity.main().getString(R.string.sync_messsage_working2_wb);
            // Rounded up, e.g. 7 of 30 gives 23.3 and shows 24 percent.
            int percent = (int)Math.ceil(min*100.0/max);

            String str = String.format(Locale.ENGLISH, format, percent);
            if(str != null && str.length() > 0) {
                setMessageVisible(true, str, true, 0);
                return;
            }
        }
        // Reached when either value is missing or not a Float, or the formatted text is empty.
        setMessageVisible(false, "", false, 0);
    }

    /**
     * Returning false tells callers such as WebOnlyRecentsListView.updateViewStatusLabel that no
     * collection-specific label was set.
     */
    protected boolean updateViewStatusLabelForColl(boolean animate) {
        return false;
    }

    protected void handleErrorForReq(final DataRequest req) {
        if(req == null) {
            Helpers.showAlert(R.string.network_general_message, R.string.network_general_title);
            return;
        }

        // A missing status or status "ok" means there is no error to handle.
        if((req.status == null) || (req.status != null && req.status.equals("ok"))) {
            return;
        }

        if(req.statusCode == 0) {
            // An expired scroll id clears the list and asks for a fresh fetch; any other code with
            // status code 0 is ignored.
            if(req.code != null && req.code.equals("scroll_id_expired")) {
                clearView(false, false, true);
                requestFromServices();
            }
        } else if(req.statusCode == -4) {
            Helpers.showAlert(R.string.network_general_message, R.string.network_general_title);
        }
    }





    @Override
    protected void resetView() {
        super.resetView();
        // The paging position is dropped both in memory and in saved state, so neither a reload
        // nor a restore continues the old paging.
        scrollId = null;
        removeViewState("scrollMore");
        removeViewState("scrollId");
    }

    @Override
    protected void releaseView() {
        super.releaseView();
    }

    @Override
    protected boolean onListCleared() {
        // Paging is reset first, so the fetch that follows starts at the first page unless another
        // fetch is still running.
        resetView();
        hideKeyboard();
        requestFromServices();
        return true;
    }

    protected void deactivate() {
        // Paging state is reset before the superclass deactivates the view.
        resetView();
        super.deactivate();
    }

    /**
     * Empty here; subclasses make the request on the fetch thread, set scrollId and itemsTotal,
     * and pass the items to processItems.
     */
    protected void fetchListValues() {

    }
}
