/*
 * A dialog that lets the user add one document, or a set of documents, to the lists of a
 * collection, or remove them again. The lists appear as an indented tree, and each row has a check
 * button that shows whether all, some or none of the documents belong to that list. show picks the
 * collection, inflates the layout and wires the controls. loadData then runs initHas_ and
 * reloadData on the manager's reload queue under _listsLocker to build the row vector, and
 * reloadTable publishes that vector to the adapter on the UI thread. Row and button handlers
 * change memberships on the same queue and reload, and the filter text is kept in the stored view
 * session between openings.
 */
package com.renvira.mobile.popups;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.CollectionListObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.SyncedObject;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.metrics.RCMixpanel;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.misc.StoredViewSession;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.sqldb2.SQLCondition;
import com.renvira.mobile.sqldb2.SQLDB;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * The expected call order is show, then loadComponents, then loadData. List state is shared
 * between the reload queue and the UI thread, and every read or write of it happens inside
 * _listsLocker.
 */
public class InsertIntoList extends BaseDialogView implements View.OnClickListener {
    private GridItemAdapter _gridAdapter;

    /**
     * Guards _allLists, _allItems, _allListedItems and _shownListedItems, which background work
     * rebuilds while the adapter reads them on the UI thread.
     */
    private final Object _listsLocker = new Object();
    /**
     * Maps a list id to its CollectionListObject, plus the key "__$order$__", which holds a Vector
     * of ids in display order. It is fetched only when null, and removeFromAll sets it to null so
     * the next reloadData fetches it again.
     */
    private HashMap<String, Object> _allLists;
    /**
     * Caches one row object per list id across reloads, so a collapsed state toggled with the menu
     * button survives the rebuild. member is computed only when an entry is first created.
     */
    private HashMap<String, ListControlInfo> _allItems;

    /**
     * The four button flags are computed in initHas_. The "has" flags say whether an action
     * exists, and the "Enabled" flags say whether its button is active.
     */
    private boolean _hasRemoveAll = false;
    private boolean _hasRemoveAllEnabled = false;
    private boolean _hasCreateList = false;
    private boolean _hasCreateListEnabled = false;
    /**
     * Makes initHas_ run once. reloadData and the check handler reset it so the flags are computed
     * again after memberships change.
     */
    private boolean _hasInitialized = false;

    /**
     * Set from isChangeAllowed in initHas_. When it is false, all four button flags are cleared
     * and every mutating handler returns at once.
     */
    private boolean _canChange = true;

    /**
     * The single document. When it is set, most actions use it in preference to _pdfDocumentsPtr.
     */
    private PdfDocManager.PdfDocPtr _pdfDocumentPtr;
    private Vector<PdfDocManager.PdfDocPtr> _pdfDocumentsPtr;
    private String _collectionId;
    /**
     * Set after a check toggle. On dismiss it triggers one collection update so views outside the
     * dialog refresh.
     */
    private boolean _hasChanges = false;
    /**
     * A lowercase substring matched against lowercase list names. An empty value shows every list
     * and lets the rows collapse.
     */
    private String _filterString = "";
    /**
     * When false, the filter is neither read from nor written to the stored session.
     */
    private boolean _restoreFromSession = true;
    private String _listSessionId;

    /**
     * The columns fetched for child lists in addListMenuItemChilds, where only "id" is read back.
     */
    private final HashSet<String> _listColumns = new HashSet<String>() {
        {
            add("id");
            add("parent_id");
            add("name");
        }
    };

    /**
     * The flattened rows in display order, rebuilt from scratch by reloadData on the reload queue.
     * The click handlers index into it with the position stored in each view's tag.
     */
    private Vector<ListControlInfo> _allListedItems;

    /**
     * The rows the adapter shows, taken from _allListedItems on the UI thread in reloadTable.
     */
    private Vector<ListControlInfo> _shownListedItems;

    /**
     * Restores the previous filter from the "list" entry of the session. It runs at the start of
     * loadComponents so the edit field can be filled with that filter. If the key is missing, the
     * current value is kept.
     */
    private void loadViewSession() {
        if (!_restoreFromSession || _listSessionId == null)
            return;

        RCJSONObject v = (RCJSONObject) StoredViewSession.Companion.sessions().read(_listSessionId, "list", new RCJSONObject());
        if (v.valid()) {
            _filterString = v.has("filter") ? v.stringForKey("filter") : _filterString;
        }
    }

    /**
     * Takes the current edit text, lowercases it, and saves it as the filter. A missing field
     * saves an empty filter.
     */
    private void storeViewSession() {
        if (!_restoreFromSession)
            return;

        CustomEditText filterText = _dialog.findViewById(R.id.collection_list_filter);
        if (filterText != null) {
            _filterString = filterText.getText().toString().toLowerCase();
        } else {
            _filterString = "";
        }

        RCJSONObject v = new RCJSONObject();
        v.putObject("filter", _filterString);

        StoredViewSession.Companion.sessions().store(_listSessionId, "list", v);
    }

    @Override
    protected void onDismissed() {
        // A null session id means show returned before setting up, so there is nothing to save.
        if (_listSessionId != null) {
            storeViewSession();
        }
        super.onDismissed();
    }

    /**
     * Opens the dialog for one document or several. The collection comes from the single document,
     * or otherwise from the first of the vector. With neither, it returns without showing
     * anything.
     */
    public void show(PdfDocManager.PdfDocPtr pdf, Vector<PdfDocManager.PdfDocPtr> pdfs) {
        _listSessionId = "listcreate";
        _pdfDocumentPtr = pdf;
        _pdfDocumentsPtr = pdfs;

        if (pdf != null) {
            _collectionId = pdf.doc.collectionId;
        } else if (pdfs != null && pdfs.size() > 0) {
            _collectionId = _pdfDocumentsPtr.get(0).doc.collectionId;
        } else {
            return;
        }

        // Collections whose id starts with "search" or "recom" are replaced by the user's id, so
        // the lists offered are those of that collection instead.
        if ( _collectionId.startsWith("search") || _collectionId.startsWith("recom") ) {
            _collectionId = Settings.Companion.getUserId();
        }

        // The layout must be shown before loadComponents, because that method looks up views in
        // _dialog. The adapter is also created there, before loadData fills it.
        show(R.layout.insertinto_list);
        loadComponents(null);
        loadData();

        _dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (_hasChanges) {
                    HashMap<String, Object> rmap = new HashMap<String, Object>();
                    rmap.put("clear", true);
                    Notifications.defaultNot().notify("collection:update", _collectionId, rmap);
                }
            }
        });
    }

    /**
     * Also resets the stored "popup"/"createlist" session entry, so that state is not restored
     * next time.
     */
    @Override
    public void close() {
        super.close();

        StoredViewSession.Companion.sessions().reset("popup", "createlist");
    }

    /**
     * Called from the reload queue, so the notifications are posted to the UI thread. First a
     * clearing collection update is sent, then one item update for the single document or for each
     * document in the vector.
     */
    private void notifyItems() {
        MainActivity.main().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> rmap = new HashMap<String, Object>();
                rmap.put("clear", true);
                Notifications.defaultNot().notify("collection:update", _collectionId, rmap);

                if (_pdfDocumentPtr != null && _pdfDocumentPtr.doc != null) {
                    Notifications.defaultNot().notify("item:updated", _pdfDocumentPtr.doc.objectId, null);
                } else if (_pdfDocumentsPtr != null) {
                    for (PdfDocManager.PdfDocPtr docPtr : _pdfDocumentsPtr) {
                        if (docPtr.doc != null) {
                            Notifications.defaultNot().notify("item:updated", docPtr.doc.objectId, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Computes the button flags once, until _hasInitialized is reset. Create is enabled when
     * "manage_list" is allowed for the document's collection. Remove-all is enabled when lists
     * exist: for a vector, any list in the first document's collection; for one document, the
     * lists that already contain it. If no change is allowed, all four flags end up false.
     */
    protected void initHas_() {
        if (_hasInitialized)
            return;

        _hasInitialized = true;

        _hasRemoveAll = true;
        _hasRemoveAllEnabled = false;

        _hasCreateList = true;
        _hasCreateListEnabled = false;

        _canChange = PdfDocManager.defaultManager().isChangeAllowed(_collectionId, false);

        if (_pdfDocumentsPtr != null && _pdfDocumentsPtr.size() > 0) {
            PdfDocManager.PdfDocPtr docPtr = _pdfDocumentsPtr.elementAt(0);
            if ( docPtr.doc != null && docPtr.doc.isCollectionItem() ) {
                String collectionId = docPtr.doc.collectionId;
                _hasCreateListEnabled = PdfDocManager.defaultManager().isOperationAllowed("manage_list", collectionId, false);

                Vector<SyncedObject> removeAllLists = CollectionListObject.listsInCollection(collectionId, false, false);

                // The non-short-circuit & gives the same result here as &&, because both sides are
                // plain booleans.
                _hasRemoveAllEnabled = _hasCreateList & ( removeAllLists != null && removeAllLists.size() > 0 );
            }
        } else {
            if (_pdfDocumentPtr.doc != null && _pdfDocumentPtr.doc.isCollectionItem()) {
                String collectionId = _pdfDocumentPtr.doc.collectionId;
                _hasCreateListEnabled = PdfDocManager.defaultManager().isOperationAllowed("manage_list", collectionId, false);

                Vector<String> headers = CollectionListObject.listsForItem(_pdfDocumentPtr.doc.objectId, collectionId);

                _hasRemoveAllEnabled = _hasCreateList & (headers.size() > 0);
            }
        }

        // This runs last, so a missing change permission overrides whatever the branches above
        // computed.
        if ( !_canChange ) {
            _hasRemoveAll = false;
            _hasRemoveAllEnabled = false;
            _hasCreateList = false;
            _hasCreateListEnabled = false;
        }
    }

    /**
     * The parentView argument is only the root to search. When it is null, the dialog itself is
     * searched. If the dialog or the list parent is missing, nothing is wired.
     */
    @Override
    protected void loadComponents(View parentView) {
        if (_dialog == null)
            return;

        loadViewSession();

        if (parentView == null) {
            parentView = _dialog.findViewById(R.id.collection_list_parent);
        } else {
            parentView = parentView.findViewById(R.id.collection_list_parent);
        }

        if (parentView == null)
            return;

        parentView.setOnClickListener(this);
        parentView.setClickable(true);

        final CustomEditText edit = parentView.findViewById(R.id.collection_list_filter);
        // Fills the field with the filter restored by loadViewSession.
        edit.setText(_filterString);
        edit.addCustomTextWatcher(new CustomEditText.CustomTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {

            }

            @Override
            public void onFocusChange(View view, boolean b) {

            }

            // Clearing the field resets the filter and reloads at once, while typed text is
            // applied only on an editor action.
            @Override
            public void onTextCleared() {
                _filterString = "";
                loadData();
            }
        });
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any of the four IME actions, or an Enter key-down, applies the filter. Returning
                // false leaves the event to the default handling as well.
                if ( (actionId == EditorInfo.IME_ACTION_DONE) ||
                        (actionId == EditorInfo.IME_ACTION_SEARCH) ||
                        (actionId == EditorInfo.IME_ACTION_GO) ||
                        (actionId == EditorInfo.IME_ACTION_NEXT) ||
                        ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) )
                {
                    String newString = edit.getEditableText().toString();

                    // A reload happens only when the text differs from the current filter. The
                    // filter is stored lowercase, so the name matching in reloadData ignores case.
                    if ( !newString.equals(_filterString) ) {
                        _filterString = newString.toLowerCase();
                        loadData();
                    }
                }

                return false;
            }
        });

        ListView gv = parentView.findViewById(R.id.collection_list_listview);
        if (gv == null)
            return;

        RCButton btn = parentView.findViewById(R.id.collection_list_createlist);

        // On first show initHas_ has not run yet, so both flags are false here and the buttons
        // start disabled. reloadTable styles them again after the first load.
        if (_hasCreateListEnabled) {
            RCStyle.styleTitleButton(btn, "list_plus_solid", RCColor.RENVIRA_COLOR_DARKERGRAY, R.string.list_prop_create2);
            btn.setEnabled(true);
            btn.setOnClickListener(_touchedCreateList);
        } else {
            RCStyle.styleTitleButton(btn, "list_plus_solid", RCColor.RENVIRA_COLOR_GRAY, R.string.list_prop_create2);
            btn.setEnabled(false);
            btn.setOnClickListener(null);
        }
        btn.setTextFont(Helpers.getFont(7));
        btn.setTextSizePx((int) (MainActivity.context().getResources().getDimension(R.dimen.popup_button_size)));

        RCButton removeAll = parentView.findViewById(R.id.collection_list_removeall);
        if (_hasRemoveAllEnabled) {
            RCStyle.styleToolbarButton(removeAll, "minus_regular", RCColor.RENVIRA_COLOR_DARKGRAY, R.string.list_rest2);
            removeAll.setEnabled(true);
            removeAll.setOnClickListener(_touchedRemoveAll);
        } else {
            RCStyle.styleToolbarButton(removeAll, "minus_regular", RCColor.RENVIRA_COLOR_GRAY, R.string.list_rest2);
            removeAll.setEnabled(false);
            removeAll.setOnClickListener(null);
        }
        removeAll.setTextFont(Helpers.getFont(7));
        removeAll.setTextSizePx((int) (MainActivity.context().getResources().getDimension(R.dimen.popup_button_size)));

        Button done = parentView.findViewById(R.id.collection_list_done);
        done.setOnClickListener(this);

        CustomSyncIndicatorView busy = parentView.findViewById(R.id.collection_list_busy);
        busy.styleWith("busy_regular", "busy_regular", false);

        // The adapter is created once and kept. Later loads only swap its rows and notify it.
        if (_gridAdapter == null) {
            _gridAdapter = new GridItemAdapter(MainActivity.main());

            gv.setAdapter(_gridAdapter);
        }

        if (_canChange) {
            parentView.setOnClickListener(this);
        } else {
            parentView.setEnabled(false);
            parentView.setOnClickListener(null);
        }

        super.loadComponents(parentView);
    }

    /**
     * Runs on the UI thread after each background load. It restyles both buttons from the freshly
     * computed flags, publishes the new rows to the adapter and hides the keyboard.
     */
    private void reloadTable() {
        if (_dialog == null)
            return;

        View parentView = _dialog.findViewById(R.id.collection_list_parent);

        if (parentView == null)
            return;

        RCButton removeAll = parentView.findViewById(R.id.collection_list_removeall);
        // Narrowed by the loaded lists after each reload, keeping the value set in initHas_. The
        // map also holds the order key, so one entry means no lists.
        _hasRemoveAllEnabled = _hasRemoveAllEnabled & (_allLists != null && _allLists.size() > 1);
        if (_hasRemoveAllEnabled) {
            RCStyle.styleToolbarButton(removeAll, "minus_regular", RCColor.RENVIRA_COLOR_DARKGRAY, R.string.list_rest2);
            removeAll.setEnabled(true);
            removeAll.setOnClickListener(_touchedRemoveAll);
        } else {
            RCStyle.styleToolbarButton(removeAll, "minus_regular", RCColor.RENVIRA_COLOR_GRAY, R.string.list_rest2);
            removeAll.setEnabled(false);
            removeAll.setOnClickListener(null);
        }

        RCButton btn = parentView.findViewById(R.id.collection_list_createlist);

        if (_hasCreateListEnabled) {
            RCStyle.styleTitleButton(btn, "list_plus_solid", RCColor.RENVIRA_COLOR_DARKERGRAY, R.string.list_prop_create2);
            btn.setEnabled(true);
            btn.setOnClickListener(_touchedCreateList);
        } else {
            RCStyle.styleTitleButton(btn, "list_plus_solid", RCColor.RENVIRA_COLOR_GRAY, R.string.list_prop_create2);
            btn.setEnabled(false);
            btn.setOnClickListener(null);
        }

        if (_gridAdapter != null) {
            // The swap happens under the lock so getCount and getView never see a vector that is
            // half replaced. notifyDataSetChanged must follow on this same thread.
            synchronized (_listsLocker) {
                _shownListedItems = _allListedItems;
            }
            _gridAdapter.notifyDataSetChanged();
        }

        hideKeyboard();
    }

    /**
     * Only the done button acts here. Taps on the parent reach this method too and do nothing,
     * which stops them going further.
     */
    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.collection_list_done) {
                _dialog.dismiss();
                // Clearing _dialog makes later callbacks (setViewBusy, the delayed busy runnable,
                // reloadTable) return early after the dismiss.
                _dialog = null;
            }
        } catch (Exception e) {
            MainActivity.sentryError(e);
        }
    }

    // 1: all documents are in the list, 0: none, -1: only some
    private int isChild(RCJSONArray listItemIds) {
        if (listItemIds == null)
            return 0;

        boolean found = false;
        if (_pdfDocumentPtr != null) {
            for (int j = 0; j < listItemIds.length(); j++) {
                String itemId = listItemIds.stringAt(j);

                if (itemId == null)
                    continue;

                if (itemId.equals(_pdfDocumentPtr.doc.objectId)) {
                    found = true;
                    break;
                }
            }
        }

        if (_pdfDocumentsPtr != null) {
            int found_all = 0;
            for (PdfDocManager.PdfDocPtr docPtr : _pdfDocumentsPtr) {
                for (int j = 0; j < listItemIds.length(); j++) {
                    String itemId = listItemIds.stringAt(j);

                    if (itemId == null)
                        continue;

                    if (itemId.equals(docPtr.doc.objectId)) {
                        found_all += 1;
                        break;
                    }
                }
            }
            if (found_all == _pdfDocumentsPtr.size())
                return 1;
            if (found_all == 0)
                return 0;
            return -1;
        }

        if (found)
            return 1;

        return 0;
    }

    /**
     * Runs on the reload queue. It removes the documents from every list, then drops both caches
     * so the next reloadData fetches the lists again and rebuilds every row with fresh membership.
     */
    private void removeFromAll() {
        synchronized (_listsLocker) {
            if (!_canChange)
                return;

            if (_pdfDocumentPtr != null) {
                CollectionListObject.listRemoveItemFromAll(_pdfDocumentPtr.doc.objectId, true);
            } else if (_pdfDocumentsPtr != null) {
                for (PdfDocManager.PdfDocPtr docPtr : _pdfDocumentsPtr) {
                    if (docPtr.doc != null) {
                        CollectionListObject.listRemoveItemFromAll(docPtr.doc.objectId, true);
                    }
                }
            }

            _allItems = null;
            _allLists = null;
        }
    }

    /**
     * Busy disables the parent right away, but the indicator appears only after a 300 ms delay, so
     * short loads do not flicker. A pending runnable from an earlier call is cancelled before the
     * new one is posted.
     */
    protected void setViewBusy(boolean isBusy) {
        if (_dialog == null)
            return;

        if (isBusy) {
            final View parent = _dialog.findViewById(R.id.collection_list_parent);

            parent.setEnabled(false);
            // The delayed runnable checks this flag, so it does nothing if busy has already been
            // turned off.
            _doShowBusy = true;

            if (_busyHandler != null) {
                if (_busyRunnable != null) {
                    _busyHandler.removeCallbacks(_busyRunnable);
                }
            }

            // the busy indicator only appears if the work takes longer than the delay
            _busyRunnable = new Runnable() {
                @Override
                public void run() {
                    if (_dialog == null || !_doShowBusy)
                        return;

                    ListView listView = parent.findViewById(R.id.collection_list_listview);
                    CustomSyncIndicatorView busy = parent.findViewById(R.id.collection_list_busy);

                    listView.setAlpha(0.7f);

                    busy.setVisibility(View.VISIBLE);
                    busy.startAnimate();
                }
            };

            // Handler() binds to the calling thread's looper. Every caller of setViewBusy(true) in
            // this class is on the UI thread, so the runnable runs there.
            _busyHandler = new Handler();
            _busyHandler.postDelayed(_busyRunnable, 300);
        } else {
            // The handler and runnable are cleared only when a runnable exists, so a second call
            // with false is harmless.
            if (_busyHandler != null) {
                if (_busyRunnable != null) {
                    _busyHandler.removeCallbacks(_busyRunnable);
                    _busyRunnable = null;
                    _busyHandler = null;
                }
            }

            _doShowBusy = false;

            if (_dialog == null)
                return;

            View parent = _dialog.findViewById(R.id.collection_list_parent);
            ListView listView = parent.findViewById(R.id.collection_list_listview);
            CustomSyncIndicatorView busy = parent.findViewById(R.id.collection_list_busy);

            parent.setEnabled(true);

            listView.setAlpha(1.0f);

            busy.setVisibility(View.INVISIBLE);
            busy.stopAnimate();
        }
    }

    /**
     * Closes this dialog before gathering the document ids, then asks the manager to create a new
     * list for them in the collection's view. This dialog is not reopened here.
     */
    View.OnClickListener _touchedCreateList = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!_canChange || _dialog == null)
                return;

            close();

            Vector<String> itemIds = new Vector<String>();
            if (_pdfDocumentPtr != null && _pdfDocumentPtr.doc != null) {
                itemIds.add(_pdfDocumentPtr.doc.objectId);
            } else if ( _pdfDocumentsPtr != null && _pdfDocumentsPtr.size() > 0 ) {
                for (int i = 0; i < _pdfDocumentsPtr.size(); i++) {
                    itemIds.add(_pdfDocumentsPtr.get(i).doc.objectId);
                }
            }

            String viewId2 = ViewTypeImpl.collViewId("", _collectionId, ViewTypeImpl.ViewType_Collection);

            PdfDocManager.defaultManager().createListInViewId(viewId2, itemIds);
        }
    };

    /**
     * Removes the documents from all lists on the reload queue. It posts the notifications and
     * then calls loadData on the UI thread, which rebuilds the tree from the cleared caches and
     * ends the busy state that was set here.
     */
    View.OnClickListener _touchedRemoveAll = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!_canChange || !_hasRemoveAll)
                return;

            setViewBusy(true);
            PdfDocManager.defaultManager().reloadQueue().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        removeFromAll();
                        notifyItems();

                        MainActivity.main().runOnUiThread(() -> loadData());
                    } catch (Exception e) {
                        MainActivity.sentryError(e);
                    }
                }
            });
        }
    };

    /**
     * Toggles membership in the tapped list. If all documents are in it, they are removed. If none
     * or only some are in it, addToListItem adds them all, so 2 of 3 becomes 3 of 3. After that it
     * notifies, marks _hasChanges, recomputes the flags and reloads the table on the UI thread.
     */
    View.OnClickListener _touchedListItemCheck = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ( !_canChange )
                return;

            setViewBusy(true);
            PdfDocManager.defaultManager().reloadQueue().submit(new Runnable() {
                public void run() {
                    try {
                        synchronized (_listsLocker) {
                            Integer position = (Integer) v.getTag();
                            // The position comes from the button's tag. A value that is out of
                            // range for the current rows is ignored.
                            if (position == null || position < 0 || position >= _allListedItems.size()) {
                                return;
                            }

                            CollectionListObject item = _allListedItems.get(position).item;
                            RCJSONArray listItemIds = item.getObjectValueArray("item_ids");

                            switch (isChild(listItemIds)) {
                                case 1:
                                    if (_pdfDocumentPtr != null) {
                                        CollectionListObject.listRemoveItemFromList(_pdfDocumentPtr.doc.objectId, item, true);
                                    } else if (_pdfDocumentsPtr != null) {
                                        for (PdfDocManager.PdfDocPtr docPtr : _pdfDocumentsPtr) {
                                            CollectionListObject.listRemoveItemFromList(docPtr.doc.objectId, item, true);
                                        }
                                    }
                                    break;
                                case 0:
                                default:
                                    addToListItem(item);
                                    break;
                            }

                            notifyItems();
                            _hasChanges = true;
                            _hasInitialized = false;
                            initHas_();
                        }

                        MainActivity.main().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadTable();

                                setViewBusy(false);
                            }
                        });

                    } catch (Exception e) {
                        MainActivity.sentryError(e);
                    }
                }
            });
        }
    };

    /**
     * Flips a row between collapsed and expanded, then calls loadData so the rows are rebuilt from
     * the cached _allItems state. While a filter is active the tree is fully expanded, so the
     * toggle is ignored.
     */
    View.OnClickListener _touchedListMenuItem = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ( !_canChange )
                return;

            synchronized (_listsLocker) {
                if (_filterString != null && !_filterString.isEmpty())
                    return;

                Integer position = (Integer) v.getTag();
                if (position == null || position < 0 || position >= _allListedItems.size()) {
                    return;
                }

                ListControlInfo item = _allListedItems.get(position);
                item.collapsed = (item.collapsed == 1) ? 0 : 1;
            }

            loadData();
        }
    };

    /**
     * Search and recommendation documents are imported first, and the imported id is added to the
     * list. If an item in the collection already matches by doi, pmid or sha256, a single document
     * shows an alert and stops, while documents in a vector are skipped silently. Only imports set
     * save, which sends the collection update and the saved-to-library metrics event.
     */
    private void addToListItem(CollectionListObject item) {
        if (!_canChange)
            return;

        boolean save = false;
        if (_pdfDocumentPtr != null) {
            if (_pdfDocumentPtr.doc.isSearchItem() || _pdfDocumentPtr.doc.isRecommItem() ) { // also imports the document!
                String doi = _pdfDocumentPtr.doc.getObjectValue("doi");
                String pmid = _pdfDocumentPtr.doc.getObjectValue("pmid");
                String sha256 = _pdfDocumentPtr.doc.getObjectValue("sha256");

                if (doi != null || pmid != null || sha256 != null) {
                    Vector<Object> cond = SQLCondition.existsFor(doi, pmid, sha256, _collectionId);

                    String exists = SQLDB.items().idVal(cond);
                    if (exists != null) {
                        Helpers.showAlert(MainActivity.main().getString(R.string.import_exists), null);
                        return;
                    }
                }

                save = true;

                CollectionListObject.listAddItemToList(_pdfDocumentPtr.doc.importIntoRenvira(), item, true);
            } else {
                CollectionListObject.listAddItemToList(_pdfDocumentPtr.doc.objectId, item, true);
            }
        } else if (_pdfDocumentsPtr != null) {
            for (PdfDocManager.PdfDocPtr docPtr : _pdfDocumentsPtr) {
                if (docPtr.doc.isSearchItem() || docPtr.doc.isRecommItem() ) { // also imports the document!
                    String doi = docPtr.doc.getObjectValue("doi");
                    String pmid = docPtr.doc.getObjectValue("pmid");
                    String sha256 = docPtr.doc.getObjectValue("sha256");

                    if (doi != null || pmid != null || sha256 != null) {
                        Vector<Object> cond = SQLCondition.existsFor(doi, pmid, sha256, _collectionId);

                        String exists = SQLDB.items().idVal(cond);
                        if (exists != null)
                            continue;
                    }

                    save = true;

                    CollectionListObject.listAddItemToList(docPtr.doc.importIntoRenvira(), item, true);
                } else {
                    CollectionListObject.listAddItemToList(docPtr.doc.objectId, item, true);
                }
            }
        }

        if ( save ) {
            HashMap<String, Object> rmap = new HashMap<String, Object>();
            rmap.put("clear", true);
            Notifications.defaultNot().notify("collection:update", _collectionId, rmap);

            String viewId2 = ViewTypeImpl.collViewId("", _collectionId, ViewTypeImpl.ViewType_Collection);

            RCMixpanel.Companion.instance().sendCollViewId(RCMixpanel.Event.ITEM_SAVED_TO_LIB, "Item View", _collectionId, viewId2);
        }
    }

    /**
     * Queries the non-deleted child lists of item, sorted by name without regard to case. It looks
     * each one up in _allLists, skips those missing from the map, and appends each at the given
     * level. appendListMenuItem then recurses further down the tree.
     */
    private void addListMenuItemChilds(CollectionListObject item, int level) {
        Vector<Object> order = new Vector<Object>();
        order.add("json_extract(json, '$.name') COLLATE NOCASE");

        HashMap<String, Object> where = new HashMap<String, Object>() {
            {
                put("parent_id", item.objectId);
                put("deleted", 0);
            }
        };

        Vector<RCJSONObject> dicts = SQLDB.lists().dictVals(where, _listColumns, order);

        for (int i = 0; i < dicts.size(); i++) {
            RCJSONObject dict = dicts.get(i);
            if ( dict == null )
                continue;

            String itemId = dict.stringForKey("id");
            CollectionListObject child = (CollectionListObject) _allLists.get(itemId);

            if (child == null)
                continue;

            String itemName = child.getObjectValue("name");

            // Each child is matched on its own name. With the filter "bio", a child "Biology" is
            // listed even when its parent "Science" is not.
            boolean matchesFilter = false;
            if (itemName != null) {
                itemName = itemName.toLowerCase();
                if (_filterString == null || _filterString.isEmpty() ) {
                    matchesFilter = true;
                } else if (_filterString != null) {
                    matchesFilter = itemName.contains(_filterString);
                }
            }

            appendListMenuItem(child, level, matchesFilter);
        }
    }

    /**
     * A list without a name is skipped together with all of its children. On first sight its row
     * object is built and cached, with the initial collapsed state taken from the stored
     * listCollapsed value, and only when the list has children. Later calls reuse the cached
     * object, including any state toggled with the menu button.
     */
    private void appendListMenuItem(CollectionListObject item, int level, boolean passFilter) {
        ListControlInfo menuItem;

        String itemId = item.getObjectValue("id");
        String itemName = item.getObjectValue("name");
        if (itemName == null) {
            return;
        }

        RCJSONArray listItemIds = item.getObjectValueArray("item_ids");

        menuItem = _allItems.get(itemId);
        boolean wasCollapsed = false;
        if (menuItem == null) {
            menuItem = new ListControlInfo();

            menuItem.member = isChild(listItemIds);
            menuItem.title = itemName;
            menuItem.level = level;
            menuItem.parentid = itemId;
            menuItem.item = item;
            menuItem.hasChilds = SQLDB.lists().anyWithParent(itemId);

            wasCollapsed = CollectionListObject.listCollapsed(itemId);
            if (menuItem.hasChilds) {
                menuItem.collapsed = (wasCollapsed) ? 1 : 0;
            }
            else {
                menuItem.collapsed = 0;
            }

            _allItems.put(itemId, menuItem);
        } else if ( menuItem.collapsed == 1 ) {
            wasCollapsed = true;
        }

        // A collapsed row shows a right arrow, an expanded row a down arrow, and a list without
        // children shows "null_solid".
        menuItem.menuicon = (wasCollapsed) ? "right_regular" : "down_regular";
        if (!menuItem.hasChilds) {
            menuItem.menuicon = "null_solid";
        }

        // while filtering, the whole tree is expanded
        if ( _filterString != null && _filterString.length() > 0 ) {
            wasCollapsed = false;
            menuItem.menuicon = "null_solid";
        }

        // A row that fails the filter is left out, but its children are still visited below, so
        // matching descendants appear.
        if ( passFilter ) {
            _allListedItems.add(menuItem);
        }

        // Recursion depth follows the nesting of the lists. Collapsed rows stop the descent.
        if ( menuItem.hasChilds && !wasCollapsed ) {
            addListMenuItemChilds(item, level + 1);
        }
    }

    /**
     * Runs under _listsLocker on the reload queue. It forces the flags to be computed again,
     * builds a new row vector, and walks the stored order adding only top-level lists. Children
     * are reached through appendListMenuItem, so top-level rows follow the stored order while
     * children are ordered by name.
     */
    private void reloadData() {
        _hasInitialized = false;

        if ( _allLists == null ) {
            _allLists = CollectionListObject.listsInCollectionDict(_collectionId, true, true);
        }

        initHas_();

        // A new vector each time, so the adapter keeps its old rows until reloadTable swaps them
        // in.
        _allListedItems = new Vector<ListControlInfo>();

        if (_allItems == null) {
            _allItems = new HashMap<String, ListControlInfo>();
        }

        Vector<String> itemOrder = (Vector<String>) _allLists.get("__$order$__");
        int itemCount = itemOrder.size();

        for (int i = 0; i < itemCount; i++) {
            String itemId = itemOrder.get(i);
            CollectionListObject item = (CollectionListObject) _allLists.get(itemId);

            String itemName = item.getObjectValue("name");

            boolean matchesFilter = false;
            if (itemName != null) {
                itemName = itemName.toLowerCase();
                if (_filterString == null || _filterString.isEmpty() ) {
                    matchesFilter = true;
                } else if (_filterString != null) {
                    matchesFilter = itemName.contains(_filterString);
                }
            }

            String parentId = item.getObjectValue("parent_id");
            if (parentId == null || parentId.length() == 0) { // top-level lists only
                appendListMenuItem(item, 0, matchesFilter);
            }
        }
    }

    /**
     * Shows busy, rebuilds the rows under the lock on the reload queue, then publishes them and
     * ends busy on the UI thread. Exceptions are passed to sentryError.
     */
    private void loadData() {
        setViewBusy(true);

        PdfDocManager.defaultManager().reloadQueue().submit(new Runnable() {
            public void run() {
                try {
                    synchronized (_listsLocker) {
                        initHas_();
                        reloadData();
                    }

                    MainActivity.main().runOnUiThread(new Runnable() {
                        public void run() {
                            reloadTable();

                            setViewBusy(false);
                        }
                    });

                } catch (Exception e) {
                    MainActivity.sentryError(e);
                }
            }
        });
    }

    /**
     * Serves the rows in _shownListedItems. getItem returns null, and each row's id is its
     * position.
     */
    public class GridItemAdapter extends BaseAdapter {
        public GridItemAdapter(Context context) {
            super();
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }

        @Override
        public int getCount() {
            // Reads the rows published on the UI thread, so the count changes only with a notify.
            synchronized (_listsLocker) {
                if (_shownListedItems == null) {
                    return 0;
                }

                return _shownListedItems.size();
            }
        }
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            synchronized (_listsLocker) {
                // After removeFromAll sets _allLists to null, the rows still counted by getCount
                // appear as invisible placeholders until the next reload.
                if (_allLists == null) {
                    view = MainActivity.main().getLayoutInflater().inflate(R.layout.item_empty_view, null);
                    view.setVisibility(View.INVISIBLE);

                    return view;
                }

                // Passes the position down so listCell_ can store it in the tags the click
                // handlers read.
                return listCell_(_shownListedItems.get(i), i);
            }
        }

        /**
         * Inflates a fresh cell every time and ignores the recycled view. The check icon is solid
         * darker gray when all documents are in the list, solid dark gray when only some are, and
         * an outline when none are. Each level is indented by 10 dp, so level 2 gets 20 dp
         * converted to pixels.
         */
        public View listCell_(ListControlInfo menuItem, int position) {
            try {
                LayoutInflater inf = MainActivity.main().getLayoutInflater();

                int inset = (int) (MainActivity.context().getResources().getDimension(R.dimen.prefs_item_inset));

                CollectionListObject item = menuItem.item;
                String itemName = item.getObjectValue("name");

                View item_cell = inf.inflate(R.layout.insertinto_list_item, null);

                RCButton check = item_cell.findViewById(R.id.collection_list_item_check);
                RCButton menu = item_cell.findViewById(R.id.collection_list_item_menu);
                TextView text = item_cell.findViewById(R.id.collection_list_item_text);
                View spacer = item_cell.findViewById(R.id.collection_list_item_spacer);

                text.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY));

                RCJSONArray listItemIds = item.getObjectValueArray("item_ids");
                // Membership is computed again from the list's current ids, not from the cached
                // member, so the check shows changes as soon as the table reloads.
                int included = isChild(listItemIds);

                text.setText(itemName);

                if (included == 1) {
                    RCStyle.styleButtonWithRCColor(check, "circle_solid", RCColor.RENVIRA_COLOR_DARKERGRAY, inset);
                } else if ( included == -1 ) {
                    RCStyle.styleButtonWithRCColor(check, "circle_solid", RCColor.RENVIRA_COLOR_DARKGRAY, inset);
                } else {
                    RCStyle.styleButtonWithRCColor(check, "circle_regular", RCColor.RENVIRA_COLOR_DARKGRAY, inset);
                }

                item_cell.setTag(position);

                if (_canChange) {
                    item_cell.setAlpha(1.0f);
                    item_cell.setEnabled(true);

                    menu.setTag(position);
                    menu.setOnClickListener(_touchedListMenuItem);

                    check.setTag(position);
                    check.setOnClickListener(_touchedListItemCheck);

                    // Lists without children keep the listener, but their menu button is disabled.
                    if (!menuItem.hasChilds) {
                        menu.setEnabled(false);
                    }
                } else {
                    item_cell.setEnabled(false);
                    item_cell.setAlpha(0.7f);
                }


                RCStyle.styleButtonWithRCColor(menu, menuItem.menuicon, RCColor.RENVIRA_COLOR_DARKGRAY, inset);

                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) spacer.getLayoutParams();
                lp.setMargins((int) Helpers.convertDpToPixel((menuItem.level) * 10.0f), 0, 0, 0);
                spacer.setLayoutParams(lp);

                return item_cell;
            } catch (Exception e) {
                MainActivity.sentryError(e);
            }

            // If building the cell throws, an invisible view takes its place, so the list keeps
            // its row count.
            View item_view = MainActivity.main().getLayoutInflater().inflate(R.layout.items_item_more, null);
            item_view.setVisibility(View.INVISIBLE);

            return item_view;
        }
    }

    /**
     * collapsed is 1 or 0. member holds the isChild result from when the row was created. parentid
     * is set to the list's own id in appendListMenuItem.
     */
    public static class ListControlInfo {
        int member;
        String title;
        int level;
        String parentid;
        boolean hasChilds;
        int collapsed = 0;
        String menuicon;
        CollectionListObject item;
    }

    /**
     * State for the delayed busy indicator, which only setViewBusy creates and clears.
     */
    Runnable _busyRunnable = null;
    Handler _busyHandler = null;
    /**
     * Read by the delayed runnable, so it stays hidden when busy has already ended.
     */
    boolean _doShowBusy = false;
}
