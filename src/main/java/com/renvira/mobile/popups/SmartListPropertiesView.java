/*
 * Runs the dialog that creates, edits or shows a smart list: its name, its sort order and its
 * search query. The query is kept in two forms that are synced with each other. One is the raw
 * text field. The other is a flat list of QueryComponent rows in _editorItems, built by parsing
 * the text with QueryGenerator and rendered through GridItemAdapter. Each structural or value
 * change rewrites the text with editStructToQuery and pushes a cloned snapshot onto _editorHistory
 * for undo and redo. Unsaved state is kept in a StoredViewSession between showings. saveState
 * validates the name and query, then imports a new list or updates the existing one.
 */
package com.renvira.mobile.popups;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.document.CollectionSmartListObject;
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
import com.renvira.mobile.queryparser.QueryGenerator;
import com.renvira.mobile.queryparser.rcQuery;
import com.renvira.mobile.sqldb2.SQLDB;

import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the click listener for the sort field, the OK, cancel and help buttons and every toolbar
 * button, routed by view id in onClick. Editing actions are wired only when _canEdit is true, so a
 * read-only viewer gets the same layout with inert controls.
 */
public class SmartListPropertiesView extends BaseDialogView implements View.OnClickListener {

    /**
     * Record which chooser is open. touchedFieldEdit stores the tapped tag in _currentFieldEdit,
     * and touchedValueEdit stores it in _currentValueEdit. Before a chooser opens, each of them
     * sets the other fields to -1, so _choosedWithList can tell from the sign which kind of edit
     * the selection belongs to.
     */
    private int _currentFieldEdit, _currentRowEdit, _currentValueEdit;
    /**
     * _currentFieldValue is the field of the row whose value chooser is open, used to list that
     * field's values. _listSessionId keys the stored view session and is set to null by close() so
     * that onDismissed stores nothing.
     */
    private String _currentFieldValue, _listSessionId;
    /**
     * Clones of the components from the first successful parse, keyed by the id each one got then.
     * updateEditStruct looks a row's id up here to restore its original value when the field
     * changes to one of the original format.
     */
    private final HashMap<String,rcQuery.QueryComponent> _defaultFieldValues = new HashMap<>();
    /**
     * True only until the first parse that yields a structure. Later parses give rows fresh ids
     * that have no entry in _defaultFieldValues.
     */
    private boolean _defaultFieldValuesInit = true;
    /**
     * The flat row model shown in the list. The position of a row here is the index encoded in its
     * views' tags, so any insertion or removal must be followed by a table reload before those
     * tags are used again.
     */
    private Vector<rcQuery.QueryComponent> _editorItems = new Vector<>();
    /**
     * Parallel to _editorItems. Vector.setSize pads with null, and a null entry counts as
     * unselected in selected() and selectedIndexes().
     */
    private Vector<Boolean> _editorSelections = new Vector<>();

    /**
     * Per-level indentation in pixels. loadComponents overwrites it from the smartprop_item_ident
     * dimension before any row is built.
     */
    private int _tableIdent = 8;
    private boolean _canEdit = false;

    // Content
    private String _collId, _listId;

    /**
     * Row index of the GROUP_START whose tools button was tapped last. A value below zero makes
     * the group_add options in _popupListener append at the end.
     */
    int _currentGroup = -1;

    /**
     * _toCreate picks between importing a new list and updating _listId on save.
     * _restoreFromSession is cleared by close() so that loadViewSession and storeViewSession do
     * nothing afterwards.
     */
    private boolean _toCreate, _restoreFromSession = true;
    /**
     * Filled from the stored session. A non-null _listName makes loadComponents use these values
     * instead of the stored list's own name and query.
     */
    private String _listName = null, _listQuery = null;
    private boolean _listAscending = false;
    /**
     * Sort mode 1 with descending order is also what loadComponents sets for a new list.
     */
    private int _listSortMode = 1;
    /**
     * Snapshots of _editorItems, each a deep clone. _editorHistoryIndex points at the snapshot
     * that matches the rows on screen, and undo and redo move it.
     */
    private Vector<Vector<rcQuery.QueryComponent>> _editorHistory = new Vector<>();
    private int _editorHistoryIndex;

    /**
     * A null listId means a new list. All new-list edits then share the fixed session key
     * "smartlistedit", so an abandoned draft is offered again on the next create. The defaultQuery
     * is used only when neither the session, the stored list nor _currentStore supplies a query.
     */
    public void show(String parentViewId, String listId, String collId, boolean toCreate, String defaultQuery) {
        _parentViewId = parentViewId;
        _listId = listId;
        _listSessionId = _listId;
        if (_listId == null) _listSessionId = "smartlistedit";
        _collId = collId;
        _toCreate = toCreate;
        _defaultQuery = defaultQuery;

        show(R.layout.smartlist_properties);
    }

    @Override
    protected void onDismissed() {
        // Nothing is stored after close(), because close() has already set _listSessionId to null.
        // Otherwise the focused field is committed first, so its text is in the views that
        // storeViewSession reads.
        if (_listSessionId != null) {
            saveActiveEdit();
            storeViewSession();
        }
        super.onDismissed();
    }

    private String _defaultQuery;

    /**
     * The Next, Done and Previous IME actions commit the field through editEnded. Returning false
     * leaves the keyboard's default handling, such as moving focus, in place.
     */
    TextView.OnEditorActionListener _editAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            if (i == EditorInfo.IME_ACTION_NEXT || i == EditorInfo.IME_ACTION_DONE || i == EditorInfo.IME_ACTION_PREVIOUS) {
                if (textView instanceof EditText) {
                    editEnded((EditText) textView);
                }
            }
            return false;
        }
    };

    /**
     * Losing focus also commits a field. This is the path used when saveActiveEdit or the list's
     * recycler listener clears focus.
     */
    View.OnFocusChangeListener _editListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            if (!b) {
                // end edit
                if (view instanceof EditText) {
                    editEnded((EditText) view);
                }
            }
        }
    };

    /**
     * Routes a finished edit by view id. The name is only stored. A raw query edit reparses the
     * text into rows and records history. Any other EditText is a row field whose tag holds the
     * row index, plus 10000 for a range's left side or 20000 for its right side.
     */
    private void editEnded(EditText edit) {
        int id = edit.getId();
        if (id == R.id.smartlistprops_list_edit_name) {
            // _currentStore entries win over session and list values when loadComponents fills the
            // fields again.
            _currentStore.put("name", edit.getEditableText().toString());
            updateButtons(null);
        } else if (id == R.id.smartlistprops_list_query_edit) {
            _currentStore.put("query", edit.getEditableText().toString());
            // A typographic opening double quote is turned into a plain quote before parsing. The
            // rows, a new history snapshot and the table are then rebuilt from the text, replacing
            // whatever row edits came before.
            buildupStruct(edit.getEditableText().toString().replace('\u201c', '"'), true);
            appendHistoryData();
            reloadTableData(null);
            updateButtons(null);
        } else {
            if (edit.getTag() != null) {
                String value = edit.getEditableText().toString();
                int index = (Integer)edit.getTag();
                // Tag 20003, for example, is decoded by updateEditStruct as row 3, part 2, and
                // sets that row's value_right. A plain row index with no multiple of 10000 writes
                // the row's main value.
                updateEditStruct(1, index, value);
            }
        }
    }

    // INTERFACE
    @Override
    protected void loadComponents(View dialog) {
        // Decides read-only against editable for this collection. Every listener below checks this
        // flag.
        _canEdit = PdfDocManager.defaultManager().isOperationAllowed2("manage_smartlist", "manage_list", _collId, false);

        _tableIdent = (int)MainActivity.context().getResources().getDimension(R.dimen.smartprop_item_ident);

        // Texts
        TextView text = dialog.findViewById(R.id.smartlistprops_list_text_name);
        text.setText(R.string.smartlist_prop_name);
        text = dialog.findViewById(R.id.smartlistprops_list_query_title);
        text.setText(R.string.smartlist_prop_query);

        // Contents
        if (CollectionSmartListObject.listsInCollection(_collId, false) == null) return;

        // Restores name, query, sort and history from the stored session, if there is one, before
        // the sources below are consulted.
        loadViewSession();
        String listName = null, listQuery = null;
        // The session wins over the stored list, and the list wins over a blank form. For a stored
        // list, the sort settings are read from the list only when no session name was found.
        if (_listName != null) {
            listName = _listName;
            listQuery = _listQuery;
        } else {
            if (_listId != null) {
                CollectionSmartListObject list = CollectionSmartListObject.listForId(_listId, 0);
                if (list != null) {
                    listName = list.getObjectValue("name");
                    listQuery = list.getObjectValue("query");
                    _listAscending = list.ascOrder();
                    _listSortMode = list.sortMode();
                }
            } else {
                _listAscending = false;
                _listSortMode = 1;
            }
        }

        // Values typed in this showing and kept in _currentStore override both the session and the
        // stored list.
        if (_currentStore.containsKey("query")) {
            listQuery = (String)_currentStore.get("query");
        }
        if (_currentStore.containsKey("name")) {
            listName = (String)_currentStore.get("name");
        }

        // The rows are always built from text, even when a history was restored. The restored
        // history is used only for undo and redo.
        if (listQuery != null) {
            buildupStruct(listQuery,true);
        } else {
            buildupStruct(_defaultQuery,true);
        }
        // The first snapshot is the baseline that undo returns to. It is added only when no
        // history came back from the session.
        if (_editorHistory.size() == 0) appendHistoryData();

        EditText atext = dialog.findViewById(R.id.smartlistprops_list_edit_name);
        if (atext != null) {
            if (listName == null) {
                atext.setText("");
            } else {
                atext.setText(listName);
            }
            atext.setOnFocusChangeListener(_editListener);
            atext.setOnEditorActionListener(_editAction);
        }

        atext = dialog.findViewById(R.id.smartlistprops_list_query_edit);
        // queryEdit keeps this field because atext is reused below. Its text is later replaced by
        // editStructToQuery, so the field shows the query regenerated from the rows rather than
        // the exact text typed.
        EditText queryEdit = atext;
        if (atext != null) {
            if (listQuery == null) {
                atext.setText(_defaultQuery != null ? _defaultQuery : "");
            } else {
                atext.setText(listQuery);
            }
            if (_canEdit) {
                atext.setOnFocusChangeListener(_editListener);
                atext.setOnEditorActionListener(_editAction);
                atext.setEnabled(true);
            } else {
                atext.setEnabled(false);
            }
        }
        atext = dialog.findViewById(R.id.smartlistprops_list_sort_edit);
        if (atext != null) {
            // The label is built from the mode and direction. The field is left as is if sortText
            // returns null.
            String sortText = CollectionSmartListObject.sortText(_listSortMode, _listAscending);
            if (sortText != null) atext.setText(sortText);
            if (_canEdit) {
                atext.setOnClickListener(this);
                // Gaining focus also opens the sort chooser, so the chooser appears when focus
                // reaches the field without a tap.
                atext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (b) touchedSortBy(view);
                    }
                });
                atext.setEnabled(true);
            } else {
                atext.setEnabled(false);
            }
        }

        // Buttons
        Button button = _dialog.findViewById(R.id.smartlistprops_list_butt_ok);
        // In read-only mode the OK button is hidden. Only cancel and help stay usable.
        button.setOnClickListener(this);
        if (_canEdit) {
            if (_toCreate) {
                button.setText(R.string.list_prop_ok);
            } else {
                button.setText(R.string.list_prop_update);
            }
        } else {
            button.setVisibility(View.INVISIBLE);
        }
        button = _dialog.findViewById(R.id.smartlistprops_list_butt_no);
        button.setOnClickListener(this);
        button.setText(R.string.list_prop_no);
        button = _dialog.findViewById(R.id.smartlistprops_list_butt_help);
        button.setOnClickListener(this);

        // Label name
        TextView title = _dialog.findViewById(R.id.smartlistprops_list_title);
        if (_canEdit) {
            if (_toCreate) {
                title.setText(R.string.smartlist_prop_create);
            } else {
                title.setText(R.string.smartlist_prop_edit);
            }
        } else {
            title.setText(R.string.smartlist_prop_view);
        }

        // fillOptions styles the toolbar and wires it when editing is allowed. updateButtons then
        // sets each button's enabled state and the red or normal frames of the fields.
        fillOptions(dialog);
        updateButtons(dialog);

        // Query Edit
        queryEdit.setText(editStructToQuery());

        // Table fill
        ListView tableView = dialog.findViewById(R.id.smartlistprops_list_items);
        if (tableView != null) {
            // The adapter reads _editorItems directly. Replacing or changing that vector needs
            // only notifyDataSetChanged to show the change.
            GridItemAdapter adapter = new GridItemAdapter(MainActivity.main());
            tableView.setAdapter(adapter);
            // When a focused row is scrolled off and recycled, its focus is cleared, which commits
            // the edit through _editListener, and the keyboard is hidden. Without this, text typed
            // into a row that leaves the screen would be lost.
            tableView.setRecyclerListener(new AbsListView.RecyclerListener() {
                @Override
                public void onMovedToScrapHeap(View view) {
                    if (view.hasFocus()) {
                        view.clearFocus();
                        if (view instanceof EditText) {
                            InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                }
            });
        }

        // Called last, after every view in the dialog has been filled and wired.
        super.loadComponents(dialog);
    }

    @Override
    public void close() {
        // Order matters here. The flag and the null session id both stop onDismissed, which runs
        // during dismissal, from writing back the session that was just reset.
        _restoreFromSession = false;
        StoredViewSession.Companion.sessions().reset(_listSessionId,"slist");
        _listSessionId = null;
        super.close();
    }

    /**
     * Receives picks from both the field chooser and the value chooser. For field picks, fields[0]
     * holds the set names and fields[1] holds each set's field names. The group equal to
     * fieldNames.length is one extra entry past the sets, and picking it with index -1 clears the
     * row's field.
     */
    StringChooserListView.ChooseListener _choosedWithList = new StringChooserListView.ChooseListener() {
        @Override
        public void selected(StringChooserListView view, int group, int index) {
            Object[] fields = CollectionSmartListObject.fieldsNamesSets(_collId);
            String fieldNames[] = (String[])fields[0];
            Object fieldValues[] = (Object[])fields[1];
            if (group < 0 || group > fieldNames.length) {
                return;
            }
            // The extra group has no value array, so fieldValues2 stays null for it and any index
            // then falls through to an empty field.
            String fieldValues2[] = group < fieldNames.length ? (String[])fieldValues[group] : null;
            if (_currentFieldEdit >= 0) {
                String valueItem = null;
                if (group == fieldNames.length && index == -1) {
                    if (updateEditStruct(0, _currentFieldEdit, valueItem)) {
                        reloadTableData(null);
                    }
                } else {
                    // An index outside the chosen set gives an empty field name instead of
                    // throwing.
                    if (fieldValues2 != null && index >= 0 && index < fieldValues2.length) {
                        valueItem = fieldValues2[index];
                    } else {
                        valueItem = "";
                    }
                    if (updateEditStruct(0, _currentFieldEdit, valueItem)) {
                        reloadTableData(null);
                    }
                }
            } else if (_currentValueEdit >= 0) {
                // The tag's multiple of 10000 selects the list the chooser showed. 4 means the
                // OPER operator list, 3 the comparison prefix list, and anything else the values
                // of the remembered field. For example, 40005 makes row 5's value one of
                // operatorsList.
                int type = _currentValueEdit / 10000;
                String[] valueItems;
                if (type == 4) {
                    valueItems = CollectionSmartListObject.operatorsList(_collId);
                } else if (type == 3) {
                    valueItems = CollectionSmartListObject.fieldsPrefixList(_collId);
                } else {
                    valueItems = CollectionSmartListObject.fieldsValues(_currentFieldValue, _collId);
                }
                if (updateEditStruct(1, _currentValueEdit, valueItems[index])) {
                    reloadTableData(null);
                }
            }
        }
    };

    // ACTIONS
    @Override
    public void onClick(View view) {
        // Any exception from a toolbar or dialog action is reported through
        // MainActivity.sentryError instead of crashing the dialog.
        try {
            if (view.getId() == R.id.smartlistprops_list_sort_edit) {
                touchedSortBy(view);
            } else if (view.getId() == R.id.smartlistprops_list_butt_help) {
                touchedButtonInfo(view);
            } else if (view.getId() == R.id.smartlistprops_list_butt_no) {
                close();
            } else if (view.getId() == R.id.smartlistprops_list_butt_ok) {
                // The dialog closes only when saveState reports success. A failed validation
                // leaves it open with an alert.
                if (saveState()) {
                    close();
                }
            } else if (view.getId() == R.id.smartlistprops_button_undo) {
                touchedHistoryBack(view);
            } else if (view.getId() == R.id.smartlistprops_button_redo) {
                touchedHistoryFwd(view);
            } else if (view.getId() == R.id.smartlistprops_button_addval) {
                touchedAddValue(view);
            } else if (view.getId() == R.id.smartlistprops_button_addoper) {
                touchedAddOper(view);
            } else if (view.getId() == R.id.smartlistprops_button_addrange) {
                touchedAddRange(view);
            } else if (view.getId() == R.id.smartlistprops_button_addgroup) {
                touchedAddGroup(view);
            } else if (view.getId() == R.id.smartlistprops_button_group) {
                touchedGroup(view);
            } else if (view.getId() == R.id.smartlistprops_button_itemup) {
                touchedItemUp(view);
            } else if (view.getId() == R.id.smartlistprops_button_itemdown) {
                touchedItemDown(view);
            } else if (view.getId() == R.id.smartlistprops_button_delete) {
                touchedRemove(view);
            } else if (view.getId() == R.id.smartlistprops_button_tools) {
                touchedOperations(view);
            }
        } catch(Exception e) {
            MainActivity.sentryError(e);
        }
    }

    /**
     * Returns true when the dialog may close. The checks run in order: non-empty name, then a
     * unique name when creating, then a non-empty query that QueryGenerator accepts against the
     * items full-text table with AND as the default operator. Each failure posts an alert after
     * 200 ms and returns false.
     */
    private boolean saveState() {

        EditText edit = _dialog.findViewById(R.id.smartlistprops_list_edit_name);
        // A missing name or query view counts as nothing to save and lets the dialog close.
        if (edit == null) return true;

        String name = edit.getText().toString();
        if (name.length() == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
            Helpers.showAlert(R.string.smartlist_prop_name_warning);
                }
            }, 200);

            return false;
        }

        // The escaped name is used only for the exists lookup. The list itself is stored with the
        // raw name.
        String sName = Helpers.sqlEscapeString(name);

        HashMap<String,Object> where = new HashMap<String,Object>();
        where.put("name", sName);
        where.put("collection_id",_collId);
        where.put("deleted", 0);

        // The lookup matches non-deleted lists with this name in this collection. A match blocks
        // the save only when creating.
        if (SQLDB.smartlists().exists(where)) {
            if (_toCreate) {
                // Show warning and exit.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Helpers.showAlert(R.string.smartlist_prop_name_exists_message,
                                R.string.smartlist_prop_name_exists_title);
                    }
                }, 200);

                return false;
            }
        }

        edit = _dialog.findViewById(R.id.smartlistprops_list_query_edit);
        if (edit == null) return true;
        String query = edit.getText().toString();
        // This is the same validity test that updateButtons uses for the query frame, so a red
        // frame predicts this rejection.
        if (query.length() == 0 || !(new QueryGenerator().isValid(query,"ftsItems","AND", SQLDB.itemsFts()))) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Helpers.showAlert(R.string.smartlist_prop_query_warning);
                }
            }, 200);

            return false;
        }

        // Execute changes
        if (_toCreate) {

            // The new list gets a fresh GUID and seq 0. The sort array is attached only when
            // newSortMode returns one for the chosen mode and direction.
            RCJSONObject list = new RCJSONObject();
            final String listId = Settings.Companion.generateNewGUID();

            // LIST DEFINITION
            list.putObject("id", listId);
            list.putObject("name", name);
            list.putObject("seq", 0);
            list.putObject("collection_id", _collId);
            list.putObject("query", query);

            RCJSONArray sort = CollectionSmartListObject.newSortMode(_listSortMode, _listAscending);
            if (sort != null) {
                list.setObjectForKey(sort, "sort");
            }

            // Import the list and notify
            CollectionSmartListObject.importList(list, _collId);
            // Listeners are notified with the collection-local form of the new id. A metrics event
            // records the creation.
            Notifications.defaultNot().notify("smartlist:created", SyncedObject.localId(listId,_collId),null);
            RCMixpanel.Companion.instance().sendCollView(RCMixpanel.Event.LIST_CREATED, "SmartList Properties", _collId, RCMixpanel.ViewType.SMARTLIST);

            // Return to the root view and show the new list after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 100 ms later the app pops to the root of the active view type and opens the
                    // new list. Web-only collections use the web-only smart list view type, and
                    // the others use the normal one.
                    String overRootViewId = MainActivity.main().activeType();
                    MainActivity.main().popToRoot(overRootViewId, false);

                    String viewId;
                    if (CollectionObject.webOnly(_collId)) {
                        viewId = ViewTypeImpl.collSubViewId("", _collId,
                            ViewTypeImpl.ViewType_WebOnlyCollSmartList, SyncedObject.localId(listId, _collId));
                    } else {
                        viewId = ViewTypeImpl.collSubViewId("", _collId,
                                ViewTypeImpl.ViewType_CollSmartList, SyncedObject.localId(listId, _collId));
                    }
                    MainActivity.main().activateView(viewId, null, null);
                }
            }, 100);
        } else {

            // Editing writes name, query and sort onto the existing list and notifies by its id,
            // without navigating.
            CollectionSmartListObject.listUpdate(_listId, name, query, _listSortMode, _listAscending);
            Notifications.defaultNot().notify("smartlist:update", _listId, null);
        }

        return true;
    }

    /**
     * An empty value that follows a field is written as "*", so the field keeps a value to match.
     * An empty value with no field stays empty.
     */
    private String formatValue(String value, String field) {
        if (value.length() == 0) {
            if (field != null && field.length() > 0) value = "*";
        }
        return value;
    }

    /**
     * Opens the sort chooser. A pick only updates the sort fields and the label in whatever dialog
     * is current; it adds no history entry, since sort is not part of the row model.
     */
    private void touchedSortBy(View view) {
        SortByListView.ChooseListener listener = new SortByListView.ChooseListener() {
            @Override
            public void selected(int sortMode, boolean ascending) {
                _listSortMode = sortMode;
                _listAscending = ascending;

                BaseDialogView base = MainActivity.main().getCurrentDialog();
                if (base != null) {
                    EditText atext = base._dialog.findViewById(R.id.smartlistprops_list_sort_edit);
                    if (atext != null) {
                        atext.setText(CollectionSmartListObject.sortText(_listSortMode, _listAscending));
                    }
                }
            }
        };

        SortByListView stringChooserListView = new SortByListView(listener,_listSortMode, _listAscending);
        stringChooserListView.show(view,1);
    }

    // EDITOR
    private void buildupStruct(String query, boolean andDefs) {
        // The rows are replaced from scratch. If sanitising returns null the raw text is parsed
        // instead. If getStruct returns null the rows stay empty and no default row is added,
        // although the selection vector is still resized to match.
        _editorItems = new Vector<>();

        QueryGenerator generator = new QueryGenerator();
        String queryDef = (andDefs ? "AND" : "OR");
        String okQuery = generator.sanitaze(query,queryDef,false,true);
        if (okQuery == null) okQuery = query;
        Vector<Object> struct = generator.getStruct(okQuery,queryDef);

        if (struct != null) {
            AtomicInteger level = new AtomicInteger(0);
            appendEditorData(struct, level);
            validateEditorData();
            // Defaults are recorded only during the first parse that produces a structure.
            _defaultFieldValuesInit = false;
        }
        // setSize keeps the existing flags and pads or cuts to the new row count, so old
        // selections may survive a reparse.
        _editorSelections.setSize(_editorItems.size());
    }

    /**
     * Recomputes every row's level from the group markers. A row takes the current depth. A
     * GROUP_START then deepens it, and a GROUP_END first shallows it and takes the outer depth.
     * For the rows "(", "a", ")" this gives levels 0, 1, 0, with ingroup true on all three.
     */
    private void validateEditorData() {

        // An empty model is never left empty. It gets a single blank VALUE row at level 0, so the
        // table always has something to edit.
        if (_editorItems.size() == 0) {
            rcQuery.QueryComponent component = new rcQuery.QueryComponent();
            component.type = "VALUE";
            component.value = "";
            component.level = 0;
            component.id = Settings.Companion.generateNewGUID();
            addComponent(component,null);
            return;
        }

        int level = 0, groupLevel = 0;
        for (int i = 0; i < _editorItems.size(); i++) {
            rcQuery.QueryComponent component = _editorItems.get(i);
            component.level = level;
            if (component.type.equals("GROUP_START")) {
                level++;
                groupLevel++;
                component.ingroup = true;
            } else if (component.type.equals("GROUP_END")) {
                level--;
                groupLevel--;
                component.level = level;
                component.ingroup = true;
            } else {
                component.ingroup = (groupLevel > 0);
            }
        }
    }

    /**
     * Flattens QueryGenerator's nested structure into _editorItems. Each component is cloned and
     * given a new GUID. A "(" prefix becomes GROUP_START and a ")" postfix becomes GROUP_END. One
     * AtomicInteger is shared across a vector's siblings so that group markers shift the level of
     * the rows after them, while nested vectors get a counter of their own.
     */
    private void appendEditorData(Vector<Object> struct, AtomicInteger level) {

        String leftValue, rightValue;
        for (Object component : struct) {

            if (component instanceof rcQuery.QueryComponent) {

                rcQuery.QueryComponent newOne = ((rcQuery.QueryComponent)component).clone();
                newOne.level = level.get();
                String queryId = Settings.Companion.generateNewGUID();
                newOne.id = queryId;
                _editorItems.add(newOne);
                if (_defaultFieldValuesInit) {
                    _defaultFieldValues.put(queryId, newOne.clone());
                }

                String prefix = newOne.prefix;
                String postfix = newOne.postfix;
                // A group start keeps the level it opens at, and only the rows after it are
                // deeper. A group end shallows the level first, so it lines up with its start.
                if (prefix != null && prefix.equals("(")) {
                    newOne.type = "GROUP_START";
                    newOne.level = level.get();
                    level.incrementAndGet();
                } else if (postfix != null && postfix.equals(")")) {
                    level.decrementAndGet();
                    newOne.type = "GROUP_END";
                    newOne.level = level.get();
                } else {
                    String value = newOne.value;
                    String hint = newOne.hint;

                    if (value != null) {
                        // A TWOSIDED value is split on " TO " into value_left and value_right. A
                        // missing part becomes empty. Other rows get empty sides.
                        if (hint != null && hint.equals("TWOSIDED")) {
                            // Joint values
                            value = Helpers.trim(value, "[]");
                            Vector<String> values = Helpers.components(value," TO ");
                            leftValue = (values.size() > 0) ? values.get(0) : "";
                            rightValue = (values.size() > 1) ? values.get(1) : "";

                            newOne.value_left = leftValue;
                            newOne.value_right = rightValue;
                        } else {
                            newOne.value_left = "";
                            newOne.value_right = "";
                        }

                        // The two-character operators are tested before "=", "<" and ">". For
                        // example ">=5" gives value_operator ">=" and value "5", where testing ">"
                        // first would give ">" and "=5". A value with no leading operator keeps
                        // its text and leaves value_operator untouched.
                        if (value.startsWith(">=")) {
                            newOne.value_operator = ">=";
                            newOne.value = value.substring(2);
                        } else if (value.startsWith("<=")) {
                            newOne.value_operator = "<=";
                            newOne.value = value.substring(2);
                        } else if (value.startsWith("=")) {
                            newOne.value_operator = "=";
                            newOne.value = value.substring(1);
                        } else if (value.startsWith("<")) {
                            newOne.value_operator = "<";
                            newOne.value = value.substring(1);
                        } else if (value.startsWith(">")) {
                            newOne.value_operator = ">";
                            newOne.value = value.substring(1);
                        }
                    }
                }
            } else if (component instanceof Vector) {
                // A nested vector is indented one level only when validForNewLevel accepts it.
                // Otherwise its rows stay at the parent's level.
                int childLevel = level.get() + (validForNewLevel((Vector<Object>)component, level) ? 1 : 0);
                appendEditorData((Vector<Object>) component, new AtomicInteger(childLevel));
            }
        }
    }

    /**
     * Accepts a nested vector for extra indentation only when it has more than one entry, sits
     * below the top level, and holds at least one component of type "GROUP". At level 0 this
     * always returns false.
     */
    private boolean validForNewLevel(Vector<Object> vector, AtomicInteger level) {
        if (vector.size() > 1 && level.get() != 0) {
            int noGroups = 0;
            for (Object object : vector) {
                if (object instanceof rcQuery.QueryComponent) {
                    rcQuery.QueryComponent component = (rcQuery.QueryComponent)object;
                    if (component.type.equals("GROUP")) noGroups++;
                }
            }
            if (noGroups > 0) {
                return true;
            }
        }
        return false;
    }

    // MANAGEMENT

    private String editStructToQuery() {

        // Joins the rows into query text. Markers add their "(" or ")". A value row writes its
        // field, then its comparison operator if the field supports prefixes, then either "[left
        // TO right]" when both sides are set or its plain value. A space separates pieces, but a
        // value follows its field directly: field "year", operator ">=" and value "2000" give
        // "year>=2000".
        String query = new String();

        // Rebuild the query component by component
        String queryPart = new String();
        for (rcQuery.QueryComponent component : _editorItems) {

            String operator = component.value_operator;

            String leftValue = component.value_left;
            String rightValue = component.value_right;
            String value = component.value;
            String field = component.field;

            String prefix = component.prefix;
            String postfix = component.postfix;

            if (prefix != null && prefix.length() > 0) {
                if (queryPart.length() > 0) {
                    queryPart += " ";
                }
                queryPart += prefix;
            } else if (postfix != null && postfix.length() > 0) {
                if (queryPart.length() > 0) {
                    queryPart += " ";
                }
                queryPart += postfix;
            } else {
                boolean fieldOk = false;

                if (field != null && field.length() > 0) {
                    if (queryPart.length() > 0) {
                        queryPart += " ";
                    }
                    queryPart += field;
                    fieldOk = true;
                }
                // The operator is dropped for fields that don't take prefixes, even though the row
                // still holds one.
                if (operator != null && operator.length() > 0 && CollectionSmartListObject.prefixSupportedForField(field, _collId)) {
                    queryPart += operator;
                }

                // A range needs both sides. With either side empty, the row falls back to its
                // plain value.
                if (leftValue != null && rightValue != null && leftValue.length() > 0 && rightValue.length() > 0) {
                    if (!fieldOk) {
                        if (queryPart.length() > 0) {
                            queryPart += " ";
                        }
                    }

                    queryPart += "[";
                    queryPart += formatValue(leftValue,field);
                    queryPart += " TO ";
                    queryPart += formatValue(rightValue,field);
                    queryPart += "]";
                } else if (value != null) {
                    if (!fieldOk) {
                        if (queryPart.length() > 0) {
                            queryPart += " ";
                        }
                    }
                    queryPart += formatValue(value,field);
                }
            }
        }
        if (queryPart.length() > 0) query += queryPart;
        return query;
    }

    /**
     * Null-safe equality. Two nulls count as equal, and a null against a non-null does not.
     */
    private boolean valuesSame(Object objectA, Object objectB) {
        if (objectA == null && objectB == null) return true;
        if (objectA == null || objectB == null) return false;
        return objectA.equals(objectB);
    }

    /**
     * Applies a chooser or edit result to one row and returns whether anything changed. The index
     * is row plus 10000 times the part. With realType 1, part 1 is value_left, 2 is value_right, 3
     * is value_operator, and anything else, including 4, is value. realType 0 sets the field
     * instead. On a change the query text is rewritten and a snapshot appended, but the table is
     * reloaded by the caller.
     */
    private boolean updateEditStruct(int realType, int index, String value) {

        int component = index % 10000;
        int realComponent = index / 10000;

        // An index outside the rows, such as a stale tag after a removal, changes nothing.
        if (component < 0 || component >= _editorItems.size()) return false;
        rcQuery.QueryComponent component2 = _editorItems.get(component);
        String queryId = component2.id;
        if (realType == 1) {
            if (realComponent == 1) {
                if (valuesSame(component2.value_left,value)) return false;
                component2.value_left = value;
            } else if (realComponent == 2) {
                if (valuesSame(component2.value_right,value)) return false;
                component2.value_right = value;
            } else if (realComponent == 3) {
                if (valuesSame(component2.value_operator,value)) return false;
                component2.value_operator = value;
            } else {
                if (valuesSame(component2.value,value)) return false;
                component2.value = value;
            }
        } else if (realType == 0)  {
            // A null value clears the field but keeps the row's value, and the change still goes
            // into history.
            if (value == null) {
                component2.field = "";
            } else {
                String oldField = component2.field;
                String originalField = CollectionSmartListObject.formatForField(value, _collId);

                if (valuesSame(component2.field,value)) {
                    return false;
                }
                component2.field = value;
                // The value is left alone when formatForField of the previous field equals that of
                // the new field. Otherwise the stored default for this row is restored if its
                // field has the same format as the new one, and failing that a value valid for the
                // new field is generated. Only rows from the first parse have a default, because
                // later parses assign new ids.
                if (oldField != null && originalField.equals(CollectionSmartListObject.formatForField(oldField, _collId))) {
                    // No reset default values
                } else {

                    // First restore original object for the component
                    // Else, reset only the value to be valid
                    rcQuery.QueryComponent defaultComponent = _defaultFieldValues.get(queryId);
                    if (defaultComponent != null) {
                        String originalField2 = CollectionSmartListObject.formatForField(defaultComponent.field, _collId);
                        if (originalField2.equals(originalField)) {
                            component2.value = defaultComponent.value;
                        } else {
                            // When there is no stored default, or the default's field has another
                            // format, a value valid for the new field is generated from an empty
                            // start. A range row gets that value on both sides.
                            component2.value = CollectionSmartListObject.validValueForField("", value, _collId);
                            if ("TWOSIDED".equals(component2.hint)) component2.value_left = component2.value_right = component2.value;
                        }
                    } else {
                        component2.value = CollectionSmartListObject.validValueForField("", value, _collId);
                        if ("TWOSIDED".equals(component2.hint)) component2.value_left = component2.value_right = component2.value;
                    }
                }
            }
        }

        // Update query
        String query = editStructToQuery();
        // Only the query text is refreshed here. Callers that need the rows redrawn call
        // reloadTableData themselves.
        View base = _dialog.findViewById(R.id.base_dialog_container);
        EditText atext = base.findViewById(R.id.smartlistprops_list_query_edit);
        atext.setText(query);
        appendHistoryData();

        return true;
   }

    /**
     * Drops any redo snapshots past the current one, then appends a deep clone of the rows. For
     * example, with 5 snapshots and the index at 2, entries 3 and 4 go, the new one becomes entry
     * 3, and the index moves to 3.
     */
    private void appendHistoryData() {

        // Drop the redo entries after the current one
        while (_editorHistoryIndex < _editorHistory.size()-1) {
            _editorHistory.remove(_editorHistoryIndex + 1);
        }

        Vector<rcQuery.QueryComponent> backData = new Vector<>();
        for (rcQuery.QueryComponent component : _editorItems) {
            backData.add(component.clone());
        }
        _editorHistory.add(backData);
        _editorHistoryIndex = _editorHistory.size()-1;

        updateButtons(null);
    }

    /**
     * Restores the snapshot at the current index as fresh clones, so later edits can't change the
     * stored snapshot. No history entry is added. An index outside the history is ignored.
     */
    private void updateDataFromHistory() {
        if (_editorHistoryIndex < 0 || _editorHistoryIndex >= _editorHistory.size()) return;
        _editorItems = new Vector<>();
        for (rcQuery.QueryComponent component : _editorHistory.get(_editorHistoryIndex)) {
            _editorItems.add(component.clone());
        }
        _editorSelections.setSize(_editorItems.size());


        // Update query
        String query = editStructToQuery();
        View dialog = _dialog.findViewById(R.id.base_dialog_container);
        EditText atext = dialog.findViewById(R.id.smartlistprops_list_query_edit);
        atext.setText(query);
        updateButtons(dialog);

        reloadTableData(dialog);
    }

    /**
     * With a null dialog, the list is looked up inside the base dialog container.
     */
    ListView table(View dialog) {
        if (dialog == null) dialog = _dialog.findViewById(R.id.base_dialog_container);
        ListView tableView = (ListView)dialog.findViewById(R.id.smartlistprops_list_items);
        return tableView;
    }

    private void clearChoices(View dialog) {
        ListView tableView = table(dialog);
        if (tableView != null) {
            tableView.clearChoices();
        }
    }
    /**
     * getView builds each row fresh, so notifying is enough to redraw every visible row from
     * _editorItems and its tags.
     */
    private void reloadTableData(View dialog) {
        ListView tableView = table(dialog);
        if (tableView != null) {
            GridItemAdapter adapter = (GridItemAdapter) tableView.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Undo stops at the first snapshot, which is the baseline, so the index never drops below 0.
     */
    private void touchedHistoryBack(View view) {

        if (_editorHistoryIndex > 0) {
            _editorHistoryIndex--;
            updateDataFromHistory();
        }
    }

    /**
     * Redo goes only as far as the newest snapshot. appendHistoryData discards redo entries as
     * soon as a new change is made.
     */
    private void touchedHistoryFwd(View view) {
        if (_editorHistoryIndex < _editorHistory.size()-1) {
            _editorHistoryIndex++;
            updateDataFromHistory();
        }
    }

    /**
     * Scans forward from index for the first GROUP_END and returns the position just before it, so
     * an insert after that position lands inside the group. With "(" at 2, "a" at 3 and ")" at 4,
     * groupLastIndex(2) returns 3. With no GROUP_END it returns the row count, which addComponent
     * treats as an append.
     */
    private Integer groupLastIndex(int index) {
        int i = index;
        for (; i < _editorItems.size(); i++) {
            rcQuery.QueryComponent component = _editorItems.get(i);
            if (component.type.equals("GROUP_END")) {
                i--;
                if (i < 0) i = 0;
                return i;
            }
        }
        return i;
    }

    // OPTIONS
    private void fillOptions(View dialog) {

        // Every button is styled regardless of rights. Click listeners are attached only when
        // editing is allowed, and enabled states are left to updateButtons.
        if (dialog == null) dialog = _dialog.findViewById(R.id.base_dialog_container);
        RCButton button = dialog.findViewById(R.id.smartlistprops_button_undo);
        RCStyle.styleButtonWithRCColor(button, "undo_regular", RCColor.RENVIRA_COLOR_DARKGRAY);
        if (_canEdit) {
            button.setOnClickListener(this);
        }
        button = dialog.findViewById(R.id.smartlistprops_button_redo);
        RCStyle.styleButtonWithRCColor(button, "redo_regular", RCColor.RENVIRA_COLOR_DARKGRAY);
        if (_canEdit) {
            button.setOnClickListener(this);
        }
        button = dialog.findViewById(R.id.smartlistprops_button_addval);
        RCStyle.styleButtonWithRCColor(button, "plus_regular", RCColor.RENVIRA_COLOR_DARKGRAY);
        if (_canEdit) {
            button.setOnClickListener(this);
        }
        button = dialog.findViewById(R.id.smartlistprops_button_addoper);
        RCStyle.styleButtonWithRCColor(button, "addoper_regular", RCColor.RENVIRA_COLOR_DARKGRAY);
        if (_canEdit) {
            button.setOnClickListener(this);
        }
        button = dialog.findViewById(R.id.smartlistprops_button_addrange);
        RCStyle.styleButtonWithRCColor(button, "addrange_regular", RCColor.RENVIRA_COLOR_DARKGRAY);
        if (_canEdit) {
            button.setOnClickListener(this);
        }
        button = dialog.findViewById(R.id.smartlistprops_button_addgroup);
        RCStyle.styleButtonWithRCColor(button, "addgroup_regular", RCColor.RENVIRA_COLOR_DARKGRAY);
        if (_canEdit) {
            button.setOnClickListener(this);
        }
        button = dialog.findViewById(R.id.smartlistprops_button_group);
        RCStyle.styleButtonWithRCColor(button, "group_regular", RCColor.RENVIRA_COLOR_DARKGRAY);
        if (_canEdit) {
            button.setOnClickListener(this);
        }
        button = dialog.findViewById(R.id.smartlistprops_button_itemup);
        RCStyle.styleButtonWithRCColor(button, "up_regular", RCColor.RENVIRA_COLOR_DARKGRAY);
        if (_canEdit) {
            button.setOnClickListener(this);
        }
        button = dialog.findViewById(R.id.smartlistprops_button_itemdown);
        RCStyle.styleButtonWithRCColor(button, "down_regular", RCColor.RENVIRA_COLOR_DARKGRAY);
        if (_canEdit) {
            button.setOnClickListener(this);
        }
        button = dialog.findViewById(R.id.smartlistprops_button_delete);
        RCStyle.styleButtonWithRCColor(button, "delete_regular", RCColor.RENVIRA_COLOR_DARKRED);
        if (_canEdit) {
            button.setOnClickListener(this);
        }
        button = dialog.findViewById(R.id.smartlistprops_button_tools);
        RCStyle.styleButtonWithRCColor(button,"tools_regular", RCColor.RENVIRA_COLOR_DARKGRAY);
        if (_canEdit) {
            button.setOnClickListener(this);
        }
    }

    // OPERATIONS
    private void touchedAddRange(View view) {
        // Each add action first commits the focused field, then inserts after the last selected
        // row or, with no selection, appends at level 0.
        saveActiveEdit();

        Vector<Integer> selections = selectedIndexes();
        if (selections.size() > 0) {
            operationAddRange(selections.lastElement());
        } else {
            operationAddRange(null);
        }
    }
    private void touchedAddValue(View view) {
        saveActiveEdit();

        Vector<Integer> selections = selectedIndexes();
        if (selections.size() > 0) {
            operationAddValue(selections.lastElement());
        } else {
            operationAddValue(null);
        }
    }
    private void touchedAddOper(View view) {
        saveActiveEdit();

        Vector<Integer> selections = selectedIndexes();
        if (selections.size() > 0) {
            operationAddOperator(selections.lastElement());
        } else {
            operationAddOperator(null);
        }
    }

    private void touchedAddGroup(View view) {
        saveActiveEdit();

        Vector<Integer> selections = selectedIndexes();
        if (selections.size() > 0) {
            operationAddGroup(selections.lastElement());
        } else {
            operationAddGroup(null);
        }
    }

    /**
     * Grouping from the toolbar needs a selection. The popup's "group" option passes null to wrap
     * every row instead.
     */
    private void touchedGroup(View view) {
        saveActiveEdit();

        Vector<Integer> selections = selectedIndexes();
        if (selections.size() > 0) {
            operationGroup(selections);
        }
    }

    /**
     * Hides the keyboard as well. With no selection, operationRemove removes nothing but still
     * clears the selection and records a history entry.
     */
    private void touchedRemove(View view) {
        saveActiveEdit();
        hideKeyboard();

        Vector<Integer> selections = selectedIndexes();
        operationRemove(selections);
    }

    /**
     * Returns the selected row indexes in ascending order, so firstElement and lastElement are the
     * top and bottom of the selection.
     */
    Vector<Integer> selectedIndexes() {
        Vector<Integer> selections = new Vector<>();
        for (int i = 0; i < _editorSelections.size(); i++) {
            if (_editorSelections.get(i) == null) continue;
            if (_editorSelections.get(i)) {
                selections.add(i);
            }
        }
        return selections;
    }
    /**
     * Recomputes every toolbar state from the history position, the selection and the row count,
     * and colours the frames of the name, sort and query fields by their content. It runs after
     * each edit, selection toggle and history change.
     */
    private void updateButtons(View dialog) {

        if (dialog == null) dialog = _dialog.findViewById(R.id.base_dialog_container);
        RCButton undo = dialog.findViewById(R.id.smartlistprops_button_undo);
        RCButton redo = dialog.findViewById(R.id.smartlistprops_button_redo);
        RCButton addval = dialog.findViewById(R.id.smartlistprops_button_addval);
        RCButton addoper = dialog.findViewById(R.id.smartlistprops_button_addoper);
        RCButton addrange = dialog.findViewById(R.id.smartlistprops_button_addrange);
        RCButton addgroup = dialog.findViewById(R.id.smartlistprops_button_addgroup);
        RCButton group = dialog.findViewById(R.id.smartlistprops_button_group);
        RCButton itemup = dialog.findViewById(R.id.smartlistprops_button_itemup);
        RCButton itemdown = dialog.findViewById(R.id.smartlistprops_button_itemdown);
        RCButton remove = dialog.findViewById(R.id.smartlistprops_button_delete);
        RCButton tools = dialog.findViewById(R.id.smartlistprops_button_tools);
        EditText query = dialog.findViewById(R.id.smartlistprops_list_query_edit);
        EditText sortby = dialog.findViewById(R.id.smartlistprops_list_sort_edit);
        EditText edit_name = dialog.findViewById(R.id.smartlistprops_list_edit_name);
        Vector<Integer> selections = selectedIndexes();

        // Button status
        undo.setEnabled(_editorHistoryIndex >= 1);
        // Undo needs at least one snapshot before the current one, since snapshot 0 is the
        // baseline. Redo needs one after it.
        redo.setEnabled(_editorHistoryIndex < _editorHistory.size()-1);
        remove.setEnabled(selections.size() > 0);
        group.setEnabled(selections.size() > 0);
        itemup.setEnabled(selections.size() == 1);
        itemdown.setEnabled(selections.size() == 1);

        // A lone selected GROUP_START disables the move buttons, matching operationItemUp and
        // operationItemDown, which refuse to move group starts.
        if (selections.size() == 1) {
            int index = selections.get(0);
            if (index < _editorItems.size()) {
                rcQuery.QueryComponent component = _editorItems.get(index);
                if (component.type.equals("GROUP_START")) {
                    itemup.setEnabled(false);
                    itemdown.setEnabled(false);
                }
            }
        }

        // Text state
        if (sortby.getText().length() > 0) {
            // An empty sort label or name shows the error frame. This only signals the problem;
            // saveState does its own checks.
            sortby.setBackgroundResource(R.drawable.back_edit_frame_ok);
        } else {
            sortby.setBackgroundResource(R.drawable.back_edit_frame_error);
        }
        if (edit_name.getText().length() > 0) {
            edit_name.setBackgroundResource(R.drawable.back_edit_frame_ok);
        } else {
            edit_name.setBackgroundResource(R.drawable.back_edit_frame_error);
        }
        if (!_canEdit) {
            query.setEnabled(false);
            edit_name.setEnabled(false);
            sortby.setEnabled(false);
        }

        // Query status
        QueryGenerator generator = new QueryGenerator();
        boolean queryValidOk = false;
        // An empty query is invalid without calling the parser. Otherwise the same test as in
        // saveState decides the frame.
        if (query.getText().length() > 0) {
            queryValidOk = generator.isValid(query.getText().toString(),"ftsItems","AND",SQLDB.itemsFts());
        }
        if (!queryValidOk) {
            query.setBackgroundResource(R.drawable.back_edit_frame_error);
        } else {
            query.setBackgroundResource(R.drawable.back_edit_frame_ok);
        }

        // At 199 rows or more, and always in read-only mode, every adding and structural action is
        // disabled. Below that, the add buttons are enabled, while group, remove and move keep the
        // selection-based states set above.
        if (!_canEdit || _editorItems.size() >= 199) {
            addval.setEnabled(false);
            addoper.setEnabled(false);
            addgroup.setEnabled(false);
            addrange.setEnabled(false);
            group.setEnabled(false);
            remove.setEnabled(false);
            itemup.setEnabled(false);
            itemdown.setEnabled(false);
        } else {
            addval.setEnabled(true);
            addoper.setEnabled(true);
            addgroup.setEnabled(true);
            addrange.setEnabled(true);
        }
    }
    /**
     * A range row starts as TWOSIDED with empty value and sides, so editStructToQuery writes only
     * its field until both sides are filled.
     */
    private void operationAddRange(Integer atIndex) {
        rcQuery.QueryComponent component = new rcQuery.QueryComponent();
        component.hint = "TWOSIDED";
        component.type = "VALUE";
        component.value = "";
        component.value_left = "";
        component.value_right = "";
        addComponent(component,atIndex);
        updateData();
    }

    /**
     * Inserts "(" after atIndex, or appends it, and places ")" directly after it, so the new group
     * starts empty. With atIndex 2, the start lands at 3 and the end at 4. updateData then
     * recomputes both levels.
     */
    private void operationAddGroup(Integer atIndex) {
        rcQuery.QueryComponent groupStart = new rcQuery.QueryComponent();
        groupStart.type = "GROUP_START";
        groupStart.prefix = "(";
        Integer atIndex2 = addComponent(groupStart,atIndex);
        int groupLevel = groupStart.level;

        rcQuery.QueryComponent groupEnd = new rcQuery.QueryComponent();
        groupEnd.type = "GROUP_END";
        groupEnd.postfix = ")";
        addComponent(groupEnd,atIndex2);
        groupEnd.level = groupLevel;
        updateData();
    }

    private void operationAddValue(Integer atIndex) {
        rcQuery.QueryComponent component = new rcQuery.QueryComponent();
        component.type = "VALUE";
        component.value = "";
        addComponent(component,atIndex);
        updateData();
    }

    private void operationAddOperator(Integer atIndex) {
        rcQuery.QueryComponent component = new rcQuery.QueryComponent();
        component.type = "OPER";
        component.value = "AND";
        addComponent(component,atIndex);
        updateData();
    }

    /**
     * Wraps every row from the first to the last selected index, including unselected rows between
     * them, or all rows when given none. For example, with a selection of 1 and 3 in 5 rows, "("
     * is inserted at 1, the wrapped rows move to 2 through 4, and ")" goes in at 5.
     */
    private void operationGroup(Vector<Integer> selections) {

        // Add Group START
        int startIndex,endIndex;
        if (selections == null || selections.size() == 0) {
            startIndex = 0;
            endIndex = _editorItems.size()-1;
        } else {
            startIndex = selections.firstElement();
            endIndex = selections.lastElement();
        }

        rcQuery.QueryComponent component = _editorItems.get(startIndex);

        rcQuery.QueryComponent startComponent = new rcQuery.QueryComponent();
        startComponent.type = "GROUP_START";
        startComponent.prefix = "(";
        startComponent.level = component.level;
        startComponent.id = Settings.Companion.generateNewGUID();

        // The start is inserted first, so the wrapped rows move down by one. That is why the loop
        // and the end position both add 1 to the original indexes.
        _editorItems.insertElementAt(startComponent,startIndex);
        for (int i = startIndex+1; i <= endIndex+1; i++) {
            _editorItems.get(i).level++;
        }

        // Add Group END
        rcQuery.QueryComponent endComponent = new rcQuery.QueryComponent();
        endComponent.type = "GROUP_END";
        endComponent.postfix = ")";
        endComponent.level = component.level;
        endComponent.id = Settings.Companion.generateNewGUID();
        // When the wrapped range runs to the last row, ")" is appended. Otherwise it is inserted
        // right after the last wrapped row.
        if (endIndex+1 >= _editorItems.size()-1) {
            _editorItems.add(endComponent);
        } else {
            _editorItems.insertElementAt(endComponent,endIndex+1+1);
        }

        updateData();
    }

    /**
     * Moves a row one place up. Index 0, null and GROUP_START rows are ignored. The level assigned
     * here comes from findLevelFor, but updateData then recomputes every level from the markers,
     * so the final level depends only on where the row ends up relative to them.
     */
    private void operationItemUp(Integer index) {
        int targetIndex;
        if (index == null || index < 1) return;
        targetIndex = index;
        rcQuery.QueryComponent component = _editorItems.get(targetIndex);
        if (component.type.equals("GROUP_START")) {
            // Group starts are not moved
            return;
        }
        _editorItems.remove(targetIndex);
        int insertLevel;
        if (targetIndex >= 2) {
            if (_editorItems.get(targetIndex-1).type.equals("GROUP_START")) {
                insertLevel = findLevelFor(targetIndex - 2);
            } else {
                insertLevel = findLevelFor(targetIndex - 1);
            }
        } else {
            insertLevel = findLevelFor(targetIndex-1);
        }
        component.level = insertLevel;
        _editorItems.insertElementAt(component,targetIndex-1);
        updateData();
    }

    /**
     * Moves a row one place down. The last row, null and GROUP_START rows are ignored. Levels are
     * again recomputed by updateData.
     */
    private void operationItemDown(Integer index) {
        int targetIndex;
        if (index == null || index >= _editorItems.size()-1) return;
        targetIndex = index;
        rcQuery.QueryComponent component = _editorItems.get(targetIndex);
        if (component.type.equals("GROUP_START")) {
            // Group starts are not moved
            return;
        }
        _editorItems.remove(targetIndex);
        int insertLevel = findLevelFor(targetIndex+1);
        component.level = insertLevel;
        _editorItems.insertElementAt(component,targetIndex+1);
        updateData();
    }

    /**
     * Removes a whole group, contents included: the GROUP_START at index and every row after it,
     * up to and including the first GROUP_END at the same level. With "(", "a" and ")" at level 0
     * starting at 0, the loop removes "(", then "a", then finds ")" at position 0 and removes it.
     */
    private void operationRemGroup(Integer index) {
        rcQuery.QueryComponent component;

        int startIndex;
        if (index == null || index >= _editorItems.size()-1) return;
        component = _editorItems.get(index);
        if (component.type.equals("GROUP_START")) {
            // Ok
        } else {
            return;
        }
        int level = component.level;
        startIndex = index;

        // Scan for GROUP_END
        while (_editorItems.size() > 0) {
            // Each pass removes the row at startIndex and then looks at the row that has moved up
            // into that position.
            _editorItems.remove(startIndex);
            component = _editorItems.get(startIndex);
            if (component.type.equals("GROUP_END")) {
                if (component.level == level) {
                    _editorItems.remove(startIndex);
                    break;
                }
            }
        }
        updateData();
    }

    /**
     * Removes the given rows. Each is overwritten in place with a new QueryComponent, so the later
     * indexes in the loop still refer to their original positions. The pass below then keeps only
     * rows with a non-empty id.
     */
    private void operationRemove(Vector<Integer> indexes) {
        rcQuery.QueryComponent component, component2;

        for (int index : indexes) {

            if (index < 0 || index >= _editorItems.size()) continue;
            component = _editorItems.get(index);
            // Removing a group start also removes its matching GROUP_END at the same level. The
            // rows between stay and move one level up.
            if (component.type.equals("GROUP_START")) {
                // Seek for end group to delete
                for (int i = index + 1; i < _editorItems.size(); i++) {
                    component2 = _editorItems.get(i);
                    if (component2.type.equals("GROUP_END")) {
                        if (component2.level == component.level) {
                            _editorItems.set(i, new rcQuery.QueryComponent());
                            break;
                        }
                    }
                    component2.level--;
                }
            }
            _editorItems.set(index, new rcQuery.QueryComponent());
        }

        Vector<rcQuery.QueryComponent> newVector = new Vector<>();
        for (rcQuery.QueryComponent item : _editorItems) {
            if (item.id.length() == 0) continue;
            newVector.add(item);
        }
        _editorItems = newVector;
        // Indexes have shifted, so the old selection flags no longer match any rows and are
        // dropped.
        clearSelection();
        updateData();
    }

    /**
     * An index beyond the flags, or a null flag, reads as unselected.
     */
    private boolean selected(int i) {
        if (i < _editorSelections.size()) {
            if (_editorSelections.get(i) == null) return false;
            return _editorSelections.get(i);
        }
        return false;
    }

    private void setSelection(boolean on, int i) {
        if (i < _editorSelections.size()) {
            _editorSelections.set(i,on);
        }
    }

    /**
     * Runs after every structural change. The selection vector is resized, levels are recomputed,
     * and only then is the snapshot taken, so history holds correct levels. The query text and the
     * table are refreshed last.
     */
    private void updateData() {

        _editorSelections.setSize(_editorItems.size());
        validateEditorData();
        appendHistoryData();

        // Update query
        String query = editStructToQuery();
        View dialog = _dialog.findViewById(R.id.base_dialog_container);
        EditText atext = dialog.findViewById(R.id.smartlistprops_list_query_edit);
        atext.setText(query);


        reloadTableData(dialog);
    }

    /**
     * Replaces the flags with all-null entries, one per row.
     */
    private void clearSelection() {
        _editorSelections = new Vector<>();
        _editorSelections.setSize(_editorItems.size());
    }

    private void touchedItemUp(View view) {
        saveActiveEdit();

        Vector<Integer> selections = selectedIndexes();
        if (selections != null && selections.size() == 1) {
            operationItemUp(selections.firstElement());
        }
    }

    private void touchedItemDown(View view) {
        saveActiveEdit();

        Vector<Integer> selections = selectedIndexes();
        if (selections != null && selections.size() == 1) {
            operationItemDown(selections.firstElement());
        }
    }

    /**
     * Finds a level for a row placed at index by scanning back from index for the nearest group
     * marker. Inside an open group it returns the start's level plus 1, and after a closed group
     * it returns the end's level. Index 0 or an index past the rows gives 0. With "(" at level 0
     * and "a" at level 1, findLevelFor(1) returns 1.
     */
    private int findLevelFor(int index) {
        if (index == 0) return 0;
        if (index >= _editorItems.size()) return 0;

        // Scan backwards for the nearest GROUP_START or GROUP_END
        int level = 0;
        for (int i = index; i >= 0; i--) {
            rcQuery.QueryComponent component = _editorItems.get(i);
            level = component.level;
            if (component.type.equals("GROUP_START")) {
                // Inside the group
                level = component.level + 1;
                break;
            } else if (component.type.equals("GROUP_END")) {
                // After the group
                level = component.level;
                break;
            }
        }
        return level;
    }

    /**
     * Inserts a component and returns its position. The first row of an empty list is added as is
     * and the given atIndex, possibly null, is returned. A null atIndex appends at level 0. An
     * atIndex past the end appends. Otherwise the row goes right after atIndex, at the level
     * findLevelFor computes for atIndex.
     */
    private Integer addComponent(rcQuery.QueryComponent component, Integer atIndex) {
        if (_editorItems.size() == 0) {
            _editorItems.add(component);
            _editorSelections.setSize(_editorItems.size());
            return atIndex;
        }

        component.id = Settings.Companion.generateNewGUID();

        if (atIndex == null) {
            // Add to the end but at level 0
            component.level = 0;
            _editorItems.add(component);
            _editorSelections.setSize(_editorItems.size());
            return _editorItems.size() - 1;
        }
        component.level = findLevelFor(atIndex);

        if (atIndex >= _editorItems.size()) {
            _editorItems.add(component);
            _editorSelections.setSize(_editorItems.size());
            return _editorItems.size() - 1;
        } else {
            _editorItems.insertElementAt(component,atIndex+1);
            _editorSelections.setSize(_editorItems.size());
            return atIndex+1;
        }
    }

    /**
     * Opens the query builder help article in the in-app web view.
     */
    private void touchedButtonInfo(View view) {
        MainActivity.openWebApp("https://support.example/support/solutions/articles/30000044987-query-builder-faq");
    }

    // VIEWS
    private void touchedOperations(View view) {
        // Builds the same actions as the toolbar into a popup, with the same availability rules:
        // selection-dependent entries need a selection, moves need exactly one non-group-start
        // row, and 199 rows disable adding and restructuring. "removeall" is offered in every
        // case.
        hideKeyboard();
        saveActiveEdit();

        View dialog = _dialog.findViewById(R.id.base_dialog_container);
        ListView list = dialog.findViewById(R.id.smartlistprops_list_items);

        Vector<Integer> selections = selectedIndexes();

        Vector<String[]> options = new Vector<>();
        boolean addrange = true, addoper = true, addval = true, addgroup = true, removeall = true, remonce = true, group = true, itemup = true, itemdown = true;

        if (selections.size() > 0) {
            remonce = true;
            group = true;
        } else {
            remonce = false;
            group = false;
        }
        if (selections.size() == 1) {
            itemup = itemdown = true;
            rcQuery.QueryComponent component = _editorItems.get(selections.firstElement());
            if (component.type.equals("GROUP_START")) {
                itemup = itemdown = false;
            }
        } else {
            itemup = itemdown = false;
        }
        // This is the same 199-row cap that updateButtons applies to the toolbar.
        if (_editorItems.size() >= 199) {
            itemup = itemdown = false;
            addval = false;
            addgroup = false;
            remonce = false;
            group = false;
            addoper = false;
            addrange = false;
        }
        if (addval) {
            // Each option is a five-element array for PrefsPopup. Element 1 is the key
            // _popupListener dispatches on, element 2 the icon name, element 3 the string name,
            // and element 4 is "YES" only for the remove-selected entry.
            String[] option = new String[5];
            option[0] = "";
            option[1] = "addval";
            option[2] = "plus_regular";
            option[3] = "smartlist_prop_addval";
            option[4] = "NO";
            options.add(option);
        }
        if (addoper) {
            String[] option = new String[5];
            option[0] = "";
            option[1] = "addoper";
            option[2] = "addoper_regular";
            option[3] = "smartlist_prop_addoper";
            option[4] = "NO";
            options.add(option);
        }
        if (addrange) {
            String[] option = new String[5];
            option[0] = "";
            option[1] = "addrange";
            option[2] = "addrange_regular";
            option[3] = "smartlist_prop_addrange";
            option[4] = "NO";
            options.add(option);
        }
        if (addgroup) {
            String[] option = new String[5];
            option[0] = "";
            option[1] = "addgroup";
            option[2] = "addgroup_regular";
            option[3] = "smartlist_prop_addgrp";
            option[4] = "NO";
            options.add(option);
        }
        if (group) {
            String[] option = new String[5];
            option[0] = "";
            option[1] = "group";
            option[2] = "group_regular";
            option[3] = "smartlist_prop_group";
            option[4] = "NO";
            options.add(option);
        }
        if (itemup) {
            String[] option = new String[5];
            option[0] = "";
            option[1] = "itemup";
            option[2] = "up_regular";
            option[3] = "smartlist_prop_itemup";
            option[4] = "NO";
            options.add(option);
        }
        if (itemdown) {
            String[] option = new String[5];
            option[0] = "";
            option[1] = "itemdown";
            option[2] = "down_regular";
            option[3] = "smartlist_prop_itemdown";
            option[4] = "NO";
            options.add(option);
        }
        if (remonce) {
            String[] option = new String[5];
            option[0] = "";
            option[1] = "remove";
            option[2] = "delete_regular";
            option[3] = "smartlist_prop_removelist";
            option[4] = "YES";
            options.add(option);
        }
        if (removeall) {
            String[] option = new String[5];
            option[0] = "";
            option[1] = "removeall";
            option[2] = "delete_regular";
            option[3] = "smartlist_prop_removeall";
            option[4] = "NO";
            options.add(option);
        }

        PrefsPopup prefs = new PrefsPopup();

        _dialog.findViewById(R.id.smartlistprops_list_parent);
        prefs.show(view, 2, options, _popupListener);
    }

    /**
     * Handles both popups. Plain keys act on the current selection, using its last row as the
     * insert point. The group_ keys act on _currentGroup: the adds go just before the group's
     * first GROUP_END, "group_remove" drops only the marker pair, and "group_removeall" drops the
     * group with its contents.
     */
    PrefsPopup.ChooseListener _popupListener = new PrefsPopup.ChooseListener() {
        @Override
        public void selected(PrefsPopup base, String option) {
            Vector<Integer> selections = selectedIndexes();
            if (option.equals("removeall")) {
                // Clearing every row still leaves one blank VALUE row, because updateData runs
                // validateEditorData on the empty list.
                _editorItems = new Vector<>();
                updateData();
            } else if (option.equals("group")) {
                operationGroup(selections.size() > 0 ? selections : null);
            } else if (option.equals("addgroup")) {
                operationAddGroup(selections.size() > 0 ? selections.lastElement() : null);
            } else if (option.equals("itemup")) {
                operationItemUp(selections.size() > 0 ? selections.lastElement() : null);
            } else if (option.equals("itemdown")) {
                operationItemDown(selections.size() > 0 ? selections.lastElement() : null);
            } else if (option.equals("addval")) {
                operationAddValue(selections.size() > 0 ? selections.lastElement() : null);
            } else if (option.equals("addoper")) {
                operationAddOperator(selections.size() > 0 ? selections.lastElement() : null);
            } else if (option.equals("addrange")) {
                operationAddRange(selections.size() > 0 ? selections.lastElement() : null);
            } else if (option.equals("remove")) {
                operationRemove(selections);
            } else if (option.equals("group_addval")) {
                operationAddValue(_currentGroup < 0 ? null : groupLastIndex(_currentGroup));
            } else if (option.equals("group_addoper")) {
                operationAddOperator(_currentGroup < 0 ? null : groupLastIndex(_currentGroup));
            } else if (option.equals("group_addrange")) {
                operationAddRange(_currentGroup < 0 ? null : groupLastIndex(_currentGroup));
            } else if (option.equals("group_addgroup")) {
                operationAddGroup(_currentGroup < 0 ? null : groupLastIndex(_currentGroup));
            } else if (option.equals("group_remove")) {
                Vector<Integer> selection = new Vector<>();
                selection.add(_currentGroup);
                operationRemove(selection);
            } else if (option.equals("group_removeall")) {
                operationRemGroup(_currentGroup);
            }
        }
    };

    /**
     * Builds a new row view for position index. Each control's tag encodes its target: the row
     * index for the field, the plain value and the row itself, plus 10000 for a range's left side,
     * 20000 for its right side, 30000 for the comparison prefix, and 40000 for an OPER row's
     * operator.
     */
    private View smartListItemView(int index) {

        rcQuery.QueryComponent item = _editorItems.get(index);
        int inset = (int)MainActivity.context().getResources().getDimension(R.dimen.prefs_item_inset);
        int height = (int)MainActivity.context().getResources().getDimension(R.dimen.prefs_item_height);

        int textSize = (int)MainActivity.context().getResources().getDimension(R.dimen.smartprop_label_textsize);

        int level = item.level;
        String type = item.type;
        String hint = item.hint;
        String value = item.value;
        String operator = item.value_operator;
        String field = item.field;

        String fieldFormat = CollectionSmartListObject.formatForField(field, _collId);
        // The displayed value is normalised for the row's field. The unnormalised fieldFormat is
        // still used for decisions.
        value = CollectionSmartListObject.validValueForField(value, field, _collId);

        // A field with no known format is edited as a plain string.
        if (fieldFormat == null) {
            fieldFormat = "string";
        }

        // Inflate the associated view
        RelativeLayout view = (RelativeLayout)MainActivity.main().getLayoutInflater().inflate(R.layout.smartlist_prop_item, null);
        view.setTag(index);

        if (_canEdit) {
            view.setClickable(true);
            view.setOnClickListener(_itemCheck);
        }

        int depth = height;
        // A GROUP_END row is drawn at half height, since it holds only the closing border.
        if (type.equals("GROUP_END")) depth = height/2;

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, depth);
        view.setLayoutParams(containerParams);

        int ident = 0;
        // Indentation stops growing after 12 levels. With _tableIdent 8, level 3 indents 24 px,
        // and level 20 indents 96 px.
        if (level < 12) {
            ident = _tableIdent *level;
        } else {
            ident = _tableIdent *12;
        }

        // Content
        RelativeLayout relativeLayout = view.findViewById(R.id.smartlist_props_item_content);
        LinearLayout linearLayout = view.findViewById(R.id.smartlist_props_item_stack);
        View baseLayout = view.findViewById(R.id.smartlist_props_item_ident);

        // Group properties
        boolean groupProps = type.equals("GROUP_START");

        // Check
        RCButton checkButton = linearLayout.findViewById(R.id.smartlist_props_item_check);
        // Only non-marker rows show a check circle. It is not clickable itself, so a tap falls
        // through to the row's own listener, which toggles selection.
        if (!type.equals("GROUP_END") && !type.equals("GROUP_START")) {
            checkButton.setTag(33);
            if (selected(index)) {
                RCStyle.styleButtonWithRCColor(checkButton, "circle_solid", RCColor.RENVIRA_COLOR_RCP, inset);
                view.setBackgroundColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_LIGHTESTGRAY));
            } else {
                RCStyle.styleButtonWithRCColor(checkButton, "circle_regular", RCColor.RENVIRA_COLOR_RCP, inset);
            }
            checkButton.setVisibility(View.VISIBLE);
            checkButton.setClickable(false);
        }

        RelativeLayout.LayoutParams layoutParamsId = new RelativeLayout.LayoutParams(ident, RelativeLayout.LayoutParams.MATCH_PARENT);
        baseLayout.setLayoutParams(layoutParamsId);

        boolean supportsOperators = CollectionSmartListObject.prefixSupportedForField(field, _collId);
        // An "ext" row shows its hint, or "ext" when there is none, as a label next to a free-text
        // edit for its value.
        if (type.equals("ext")) {
            // Static text, selectable.

            RCButton fieldButton = linearLayout.findViewById(R.id.smartlist_props_item_field);
            if (hint != null && hint.length() > 0) {
                fieldButton.setText(hint);
            } else {
                fieldButton.setText("ext");
            }
            fieldButton.setTextSizePx(textSize);
            fieldButton.setTag(index);
            fieldButton.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKERGRAY));
            fieldButton.setBackgroundResource(R.drawable.back_round_light2);
            fieldButton.setVisibility(View.VISIBLE);

            EditText editText = linearLayout.findViewById(R.id.smartlist_props_item_edit);
            editText.setTag(index);
            if (value != null) {
                editText.setText(value);
            } else {
                editText.setText("");
            }
            editText.setVisibility(View.VISIBLE);
            if (!_canEdit) editText.setEnabled(false);
        } else if (type.equals("VALUE")) {
            // Target selector | Edit | Number | Date

            RCButton fieldButton = linearLayout.findViewById(R.id.smartlist_props_item_field);
            if (field != null && field.length() > 0) {
                fieldButton.setText(field);
            } else {
                fieldButton.setText("");
            }
            fieldButton.setTag(index);
            fieldButton.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKERGRAY));
            fieldButton.setTextSizePx(textSize);
            fieldButton.setBackgroundResource(R.drawable.back_round_light2);
            fieldButton.setTextEllipsize(TextUtils.TruncateAt.START);
            if (_canEdit) {
                fieldButton.setOnClickListener(_touchedFieldEditClick);
            } else {
                fieldButton.setEnabled(false);
            }
            fieldButton.setVisibility(View.VISIBLE);

            // Range rows use two pickers for picker, date and bool fields, and two edits for int,
            // string and custom fields. Any other format shows no side controls.
            if (hint != null && hint.equals("TWOSIDED")) {
                // Two columns
                LinearLayout dualStack = linearLayout.findViewById(R.id.smartlist_props_item_childstack);
                dualStack.setVisibility(View.VISIBLE);

                String leftValue = item.value_left;
                String rightValue = item.value_right;

                if (fieldFormat.equals("picker") || fieldFormat.equals("date") || fieldFormat.equals("bool")) {
                    // Dual two values button pickers

                    RCButton leftButton = relativeLayout.findViewById(R.id.smartlist_props_item_left_button);
                    leftButton.setVisibility(View.VISIBLE);
                    leftButton.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKERGRAY));
                    // The left side is tagged with +10000 and the right side with +20000.
                    // touchedValueEdit turns these into modes 1 and 2, which read and write
                    // value_left and value_right.
                    leftButton.setTag(index+10000);
                    leftButton.setText(leftValue);
                    leftButton.setTextSizePx(textSize);
                    if (_canEdit) {
                        leftButton.setOnClickListener(_touchedValueEditClick);
                    } else {
                        leftButton.setEnabled(false);
                    }
                    leftButton.setBackgroundResource(R.drawable.back_round_light2);
                    RCButton rightButton = relativeLayout.findViewById(R.id.smartlist_props_item_right_button);
                    rightButton.setVisibility(View.VISIBLE);
                    rightButton.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKERGRAY));
                    rightButton.setTag(index+20000);
                    rightButton.setText(rightValue);
                    rightButton.setTextSizePx(textSize);
                    if (_canEdit) {
                        rightButton.setOnClickListener(_touchedValueEditClick);
                    } else {
                        rightButton.setEnabled(false);
                    }
                    rightButton.setBackgroundResource(R.drawable.back_round_light2);
                } else if (fieldFormat.equals("int") || fieldFormat.equals("string") || fieldFormat.equals("custom")) {
                    // Dual edits
                    EditText leftEdit = relativeLayout.findViewById(R.id.smartlist_props_item_left_edit);
                    leftEdit.setVisibility(View.VISIBLE);
                    leftEdit.setTag(index+10000);
                    if (fieldFormat.equals("int")) {
                        leftEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else {
                        leftEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    leftEdit.setText(leftValue);

                    if (_canEdit) {
                        leftEdit.setOnFocusChangeListener(_editListener);
                        leftEdit.setOnEditorActionListener(_editAction);
                    } else {
                        leftEdit.setEnabled(false);
                    }

                    EditText rightEdit = relativeLayout.findViewById(R.id.smartlist_props_item_right_edit);
                    rightEdit.setVisibility(View.VISIBLE);
                    rightEdit.setTag(index+20000);
                    if (fieldFormat.equals("int")) {
                        rightEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else {
                        rightEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    rightEdit.setText(rightValue);

                    if (_canEdit) {
                        rightEdit.setOnFocusChangeListener(_editListener);
                        rightEdit.setOnEditorActionListener(_editAction);
                    } else {
                        rightEdit.setEnabled(false);
                    }
                }
            } else {

                // The comparison prefix button appears only for fields that accept prefixes. Its
                // tag, +30000, makes the chooser list fieldsPrefixList.
                if (supportsOperators) {
                    // Show operators prefix by default
                    RCButton valueButton = relativeLayout.findViewById(R.id.smartlist_props_item_prefix);
                    valueButton.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKERGRAY));
                    valueButton.setVisibility(View.VISIBLE);
                    valueButton.setTag(index + 30000);
                    if (operator != null) {
                        valueButton.setText(operator);
                    } else {
                        valueButton.setText("");
                    }
                    valueButton.setTextSizePx(textSize);
                    if (_canEdit) {
                        valueButton.setOnClickListener(_touchedValueEditClick);
                    } else {
                        valueButton.setEnabled(false);
                    }
                    valueButton.setBackgroundResource(R.drawable.back_round_light2);
                }

                // For picker, date and bool fields the value is picked from a drop-down button
                // tagged with the plain row index. For other formats it is typed into a row edit.
                if (fieldFormat.equals("picker") || fieldFormat.equals("date") || fieldFormat.equals("bool")) {
                    // Select value
                    RCButton valueButton = relativeLayout.findViewById(R.id.smartlist_props_item_value);
                    valueButton.setVisibility(View.VISIBLE);
                    valueButton.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKERGRAY));
                    valueButton.setTag(index);
                    if (operator != null) {
                        valueButton.setText(operator);
                    } else {
                        valueButton.setText("");
                    }
                    valueButton.setTextSizePx(textSize);
                    if (_canEdit) {
                        valueButton.setOnClickListener(_touchedValueEditClick);
                    } else {
                        valueButton.setEnabled(false);
                    }
                    valueButton.setTextGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    RCStyle.styleButtonWithRCColor(valueButton, "down_regular", RCColor.RENVIRA_COLOR_DARKERGRAY, inset);
                    valueButton.setBackgroundResource(R.drawable.back_round_light2);
                    valueButton.setText(value != null ? value : "");
                } else if (fieldFormat.equals("int") || fieldFormat.equals("string") || fieldFormat.equals("custom")) {
                    // Show edit
                    EditText edit = linearLayout.findViewById(R.id.smartlist_props_item_edit);
                    edit.setTag(index);
                    if (value != null) {
                        edit.setText(value);
                    } else {
                        edit.setText("");
                    }
                    edit.setVisibility(View.VISIBLE);
                    if (_canEdit) {
                        edit.setOnFocusChangeListener(_editListener);
                        edit.setOnEditorActionListener(_editAction);
                    } else {
                        edit.setEnabled(false);
                    }
                    if (fieldFormat.equals("int")) { // type int
                        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else {
                        edit.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                }
            }
        } else if (type.equals("OPER")) {
            // AND | OR

            RCButton operButton = relativeLayout.findViewById(R.id.smartlist_props_item_value);
            // The +40000 tag makes touchedValueEdit show operatorsList, and _choosedWithList and
            // updateEditStruct write the pick into value.
            operButton.setVisibility(View.VISIBLE);
            operButton.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKERGRAY));
            operButton.setTag(40000 + index);
            if (_canEdit) {
                operButton.setOnClickListener(_touchedValueEditClick);
            } else {
                operButton.setEnabled(false);
            }
            RCStyle.styleButtonWithRCColor(operButton, "down_regular", RCColor.RENVIRA_COLOR_DARKERGRAY, inset);
            operButton.setText(value != null ? value : "");
            operButton.setTextSizePx(textSize);
            operButton.setBackgroundResource(R.drawable.back_round_light2);
        }

        // Extra props
        if (groupProps) {
            // Only GROUP_START rows get this tools button. Its tag is the row index, which
            // touchedGroupProps stores in _currentGroup.
            RCButton propButton = relativeLayout.findViewById(R.id.smartlist_props_item_prop);
            propButton.setVisibility(View.VISIBLE);
            propButton.setTag(index);
            if (_canEdit) {
                propButton.setOnClickListener(_touchedGroupPropsClick);
            } else {
                propButton.setEnabled(false);
            }
            RCStyle.styleButtonWithRCColor(propButton, "tools_regular", RCColor.RENVIRA_COLOR_RCP, inset);
        }

        // Group borders
        if (item.ingroup) {
            // The border masks use bit 1 for top, 2 for left, 4 for right and 8 for bottom. A
            // group start gets 7 (top, left, right), a group end gets 14 (left, right, bottom),
            // and rows inside get 6, the side rails drawn one level out.
            if (type.equals("GROUP_START")) {
                addBorder(7,relativeLayout,level);
            } else if (type.equals("GROUP_END")) {
                addBorder(14,relativeLayout,level);
            } else {
                addBorder(6,relativeLayout,level-1);
            }
        }

        // Return the view
        return view;
    }

    /**
     * Adds 1 dp lines in the RCP colour to the row. The top and bottom lines start at this level's
     * indent. The left bit draws one vertical rail at every indent from level 0 to level, so
     * nested groups show stacked rails. On a bottom border, the rail at this level and the level-0
     * right rail are half height.
     */
    private void addBorder(int border, RelativeLayout relativeLayout, int level) {
        int ident = 0;
        if (level < 12) {
            ident = _tableIdent *level;
        } else {
            ident = _tableIdent *12;
        }

        int height = (int)MainActivity.context().getResources().getDimension(R.dimen.prefs_item_height);

        // Top
        View view;
        if ((border & 1) > 0) {
            view = MainActivity.main().getLayoutInflater().inflate(R.layout.smartlist_prop_item_b, null);
            view.setBackgroundColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)Helpers.convertDpToPixel(1.0f));
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.setMargins(ident,0,0,0);
            view.setLayoutParams(params);
            relativeLayout.addView(view);
        }

        // Bottom
        if ((border & 8) > 0) {
            view = MainActivity.main().getLayoutInflater().inflate(R.layout.smartlist_prop_item_b, null);
            view.setBackgroundColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)Helpers.convertDpToPixel(1.0f));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.setMargins(ident,0,0,0);
            view.setLayoutParams(params);
            relativeLayout.addView(view);
        }

        // Left
        if ((border & 2) > 0) {
            for (int i = 0; i <= level; i++) {
                int ident2 = 0;
                if (i < 12) {
                    ident2 = _tableIdent *i;
                } else {
                    ident2 = _tableIdent *12;
                }
                view = MainActivity.main().getLayoutInflater().inflate(R.layout.smartlist_prop_item_b, null);
                view.setBackgroundColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)Helpers.convertDpToPixel(1.0f), height);
                if (level == i) {
                    if ((border & 8) > 0) {
                        params = new RelativeLayout.LayoutParams((int)Helpers.convertDpToPixel(1.0f), height/2);
                    } else if ((border & 1) > 0) {
                        params = new RelativeLayout.LayoutParams((int)Helpers.convertDpToPixel(1.0f), height);
                    }
                }
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.setMargins(ident2,0,0,0);
                view.setLayoutParams(params);
                relativeLayout.addView(view);
            }
        }

        // Right
        if ((border & 4) > 0) {
            view = MainActivity.main().getLayoutInflater().inflate(R.layout.smartlist_prop_item_b, null);
            view.setBackgroundColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)Helpers.convertDpToPixel(1.0f), height);
            if (level == 0) {
                if ((border & 8) > 0) {
                    params = new RelativeLayout.LayoutParams((int)Helpers.convertDpToPixel(1.0f), height/2);
                } else if ((border & 1) > 0) {
                    params = new RelativeLayout.LayoutParams((int)Helpers.convertDpToPixel(1.0f), height);
                }
            }
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            view.setLayoutParams(params);
            relativeLayout.addView(view);
        }
    }

    // ACTIONS
    View.OnClickListener _itemCheck = new View.OnClickListener() {
        // Toggles the selection of the row in its tag and restyles it in place, without reloading
        // the table, then refreshes the toolbar states.
        @Override
        public void onClick(View v) {

            if (!(v instanceof RelativeLayout)) return;
            RelativeLayout layout = (RelativeLayout)v;

            RCButton checkButton = layout.findViewById(R.id.smartlist_props_item_check);
            int i = (Integer)layout.getTag();
            if (selected(i)) {
                RCStyle.styleButtonWithRCColor(checkButton, "circle_regular", RCColor.RENVIRA_COLOR_RCP);
                setSelection(false,i);
                layout.setBackgroundColor(0);
            } else {
                RCStyle.styleButtonWithRCColor(checkButton, "circle_solid", RCColor.RENVIRA_COLOR_RCP);
                layout.setBackgroundColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_LIGHTESTGRAY));
                setSelection(true,i);
            }
            updateButtons(null);
        }
    };

    View.OnClickListener _touchedFieldEditClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each row listener checks _canEdit again, although the listeners are attached only
            // when editing is allowed.
            if (_canEdit) {
                touchedFieldEdit(v);
            }
        }
    };
    View.OnClickListener _touchedGroupPropsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_canEdit) {
                touchedGroupProps(v);
            }
        }
    };
    View.OnClickListener _touchedValueEditClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_canEdit) {
                touchedValueEdit(v);
            }
        }
    };

    /**
     * Opens the field chooser for the row in the tag. fieldsNamesSets returns set names, per-set
     * field names, display names and extra data. The current field's format is looked up among the
     * set names and the field within that set, so the chooser opens on the current choice; with a
     * null value it opens with nothing preselected.
     */
    void touchedFieldEdit(View view) {
        int index = (Integer)view.getTag();
        int realIndex = index % 10000;
        if (!_canEdit) return;

        // The other edit modes are cleared so that _choosedWithList takes its field-edit path for
        // this pick.
        _currentRowEdit = _currentValueEdit = -1;
        _currentFieldEdit = (Integer)view.getTag();

        hideKeyboard();

        rcQuery.QueryComponent item = _editorItems.get(_currentFieldEdit);
        Object[] fieldsList = CollectionSmartListObject.fieldsNamesSets(_collId);

        String[] fields = (String[])fieldsList[0];
        Object[] values = (Object[])fieldsList[1];
        String[] setNames = (String[])fieldsList[2];
        Object[] extraObj = (Object[])fieldsList[3];

        int fieldIdx = -1, valueIdx = -1;

        String field = item.field;
        String fieldId = CollectionSmartListObject.formatForField(field, _collId);
        String value = item.value;

        if (fields != null && value != null) {
            fieldIdx = Helpers.findObject(fields, fieldId);
            if (fieldIdx >= 0 && fieldIdx < values.length) {
                String[] values2 = (String[]) values[fieldIdx];
                valueIdx = Helpers.findObject(values2, field);
            }
        }

        StringChooserListView stringChooserListView = new StringChooserListView(_choosedWithList, fieldIdx, valueIdx, fields, values, true);
        stringChooserListView.setItemStrings(setNames,extraObj,true);
        stringChooserListView.show(view,3);
    }

    /**
     * Remembers the tapped group start in _currentGroup, then offers the group-scoped actions that
     * _popupListener handles under the "group_" keys.
     */
    void touchedGroupProps(View view) {
        hideKeyboard();
        if (!_canEdit) return;
        _currentGroup = (Integer)view.getTag();

        Vector<String[]> options = new Vector<>();

        String[] option = new String[5];
        option[0] = "";
        option[1] = "group_addval";
        option[2] = "plus_regular";
        option[3] = "smartlist_prop_addval";
        option[4] = "NO";
        options.add(option);

        option = new String[5];
        option[0] = "";
        option[1] = "group_addoper";
        option[2] = "addoper_regular";
        option[3] = "smartlist_prop_addoper";
        option[4] = "NO";
        options.add(option);

        option = new String[5];
        option[0] = "";
        option[1] = "group_addrange";
        option[2] = "addrange_regular";
        option[3] = "smartlist_prop_addrange";
        option[4] = "NO";
        options.add(option);

        option = new String[5];
        option[0] = "";
        option[1] = "group_addgroup";
        option[2] = "addgroup_regular";
        option[3] = "smartlist_prop_addgrp";
        option[4] = "NO";
        options.add(option);

        option = new String[5];
        option[0] = "";
        option[1] = "group_remove";
        option[2] = "delete_regular";
        option[3] = "smartlist_prop_groupremove";
        option[4] = "YES";
        options.add(option);

        option = new String[5];
        option[0] = "";
        option[1] = "group_removeall";
        option[2] = "delete_regular";
        option[3] = "smartlist_prop_groupremoveall";
        option[4] = "NO";
        options.add(option);

        PrefsPopup prefs = new PrefsPopup();
        prefs.show(view, 2, options, _popupListener);
    }

    /**
     * Opens the value chooser for a tag that encodes row plus 10000 times the part. Tag 20007, for
     * example, edits value_right of row 7. Date fields get a calendar, except in mode 3, which
     * picks the comparison prefix from a list. Other rows pick from the list for their mode,
     * opening on the current value where it is found.
     */
    void touchedValueEdit(View view) {
        int index = (Integer)view.getTag();
        int realIndex = index % 10000;
        int realMode = (Integer)view.getTag() / 10000;
        if (!_canEdit) return;

        _currentFieldEdit = _currentRowEdit = -1;
        _currentValueEdit = (Integer)view.getTag();

        rcQuery.QueryComponent item = _editorItems.get(realIndex);
        String field = item.field;
        _currentFieldValue = field;
        String value;
        if (realMode == 1) {
            value = item.value_left;
        } else if (realMode == 2) {
            value = item.value_right;
        } else if (realMode == 3) {
            value = item.value_operator;
        } else if (realMode == 4) {
            value = item.value;
        } else {
            value = item.value;
        }

        hideKeyboard();

        String format = CollectionSmartListObject.formatForField(field, _collId);
        if (realMode != 3 && format.equals("date")) {

            // SHOW DATE Calendar
            DateChooserView.ChooseListener listener = new DateChooserView.ChooseListener() {
                @Override
                public void choosed(DateChooserView dateChooser, String dateSelection, boolean local) {
                    // The full tag is passed on, so updateEditStruct writes the picked date to the
                    // same side or value the button showed.
                    updateEditStruct(1, _currentValueEdit, dateSelection);
                    reloadTableData(null);
                }
            };
            DateChooserView dateSelector = new DateChooserView(listener,value);
            dateSelector.show(view,4);

        } else {

            String[] values;
            if (realMode == 3) {
                values = CollectionSmartListObject.fieldsPrefixList(_collId);
            } else if (realMode == 4) {
                values = CollectionSmartListObject.operatorsList(_collId);
            } else {
                values = CollectionSmartListObject.fieldsValues(field, _collId);
            }

            int include = -1;
            if (values != null && value != null) {
                include = Helpers.findObject(values,value);
            }

            StringChooserListView stringChooserListView = new StringChooserListView(_choosedWithList, include, values, true);
            stringChooserListView.show(view,3);
        }
    }

    /**
     * Clearing focus on an EditText fires _editListener, which commits its text through editEnded.
     * Callers run this before reading or changing the rows, so typed text isn't lost.
     */
    private void saveActiveEdit() {
        View view = _dialog.getCurrentFocus();
        if (view instanceof EditText) {
            EditText edit2 = (EditText)view;
            edit2.clearFocus();
        }
    }

    /**
     * Does nothing after close() has run, or when no session was stored. Otherwise each key found
     * replaces the current field, and keys that are missing leave the defaults.
     */
    private void loadViewSession() {
        if (!_restoreFromSession) return;

        HashMap<String,Object> store = (HashMap<String,Object>)StoredViewSession.Companion.sessions().read(_listSessionId,"slist",new HashMap<>());
        if (store.size() == 0) return;

        _editorHistory = store.containsKey("editorhistory") ? (Vector<Vector<rcQuery.QueryComponent>>) store.get("editorhistory") : _editorHistory;
        _editorHistoryIndex = store.containsKey("editorhistoryindex") ? (int) store.get("editorhistoryindex") : _editorHistoryIndex;

        _listName = store.containsKey("name") ? (String) store.get("name") : _listName;
        _listQuery = store.containsKey("query") ? (String) store.get("query") : _listQuery;
        _listSortMode = store.containsKey("sortmode") ? (int) store.get("sortmode") : _listSortMode;
        _listAscending = store.containsKey("ascending") ? (boolean) store.get("ascending") : _listAscending;
    }

    /**
     * Reads the current name and query straight from the views after committing the focused edit.
     * It stores them with the sort settings and the history vector itself, not a copy.
     */
    private void storeViewSession() {
        if (!_restoreFromSession || _listSessionId == null) return;

        saveActiveEdit();

        EditText edit = (EditText)_dialog.findViewById(R.id.smartlistprops_list_query_edit);
        if (edit != null) {
            _listQuery = edit.getText().toString();
        } else {
            _listQuery = "";
        }
        EditText edit2 = (EditText)_dialog.findViewById(R.id.smartlistprops_list_edit_name);
        if (edit2 != null) {
            _listName = edit2.getText().toString();
        } else {
            _listName = "";
        }

        HashMap<String,Object> store = new HashMap<>();
        store.put("name",_listName);
        store.put("query",_listQuery);
        store.put("sortmode",_listSortMode);
        store.put("ascending",_listAscending);
        store.put("editorhistory",_editorHistory);
        store.put("editorhistoryindex",_editorHistoryIndex);

        StoredViewSession.Companion.sessions().store(_listSessionId,"slist",store);
    }

    // ADAPTER

    public class GridItemAdapter extends BaseAdapter {

        /**
         * The context argument is not used. Rows are built by smartListItemView through
         * MainActivity.
         */
        public GridItemAdapter(Context context) {
            super();
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }

        @Override
        public int getCount() {
            // The count is read live from _editorItems, so replacing that vector and notifying is
            // enough for the list to update.
            return _editorItems.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns null for every position. Nothing in this class calls getItem.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View prevView, ViewGroup viewGroup) {
            // prevView is ignored and a new row is built on each call, so every redraw reflects
            // the current tags and model at the cost of re-inflating rows.
            return smartListItemView(i);
        }


    }

}
