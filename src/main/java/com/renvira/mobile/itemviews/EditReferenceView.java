/*
 * Builds an editing screen for one stored document's reference metadata. It loads the document's
 * JSON into a working copy, turns each field described by a ReferenceTypeParser into a row of a
 * ListView, writes every edit into that copy by JSON path, and imports the copy into the document
 * on save. loadComponents looks up the document, loads the collection's schema, custom fields and
 * the stored data on a background queue, then posts back to the UI thread to set the active type
 * and attach GridItemAdapter. The adapter flattens the fields into _storedInfoData, with one entry
 * per scalar field and one per array element. Each input's view tag is its index in that list, and
 * every edit handler uses that index to find the field's info and path. Setting _totalItems to -1
 * marks the list stale, and unsaved edits survive recreation through the instance bundle and
 * StoredViewSession.
 */
package com.renvira.mobile.itemviews;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.metrics.RCMixpanel;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.misc.ReferenceTypeParser;
import com.renvira.mobile.misc.StoredViewSession;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.views.ViewFragment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Fragment that is also the click listener for its toolbar buttons, type row, array buttons and
 * picker-style fields; onClick tells them apart by view id and by integer tag.
 */
public class EditReferenceView extends ViewFragment implements View.OnClickListener
{
    /**
     * One row of the flattened field list. count is the row's position in _storedInfoData and info
     * is the field description built by viewInfoFromData. ind is the element index for array rows;
     * for scalar rows it is 0 in normal mode and the custom-field position in custom mode. arrind
     * is the array's length when the rows were built, or 0 for scalar rows.
     */
    protected static class InfoData
    {
        int              count;
        int              ind;
        int              arrind;
        RCJSONObject     info;

        InfoData(int cnt, RCJSONObject inf, int ind, int alen)
        {
            count = cnt;
            this.ind = ind;
            info = inf;
            this.arrind = alen;
        }
    }

    /**
     * Tag put on the reference-type row so onClick can tell it apart from field views, whose
     * integer tags are row indices; a field row whose index equalled this value would also open
     * the type picker.
     */
    private static final int MANREF_TYPE = 10001;

    /**
     * Adapter for the field list. It holds no data of its own and reads the fragment's fields, so
     * every row is rebuilt from _storedData whenever the ListView asks for it.
     */
    public class GridItemAdapter extends BaseAdapter
    {
        public GridItemAdapter(Context c)
        {
        }

        @Override protected void finalize() throws Throwable
        {
            super.finalize();
        }
        /**
         * Builds the flattened row list lazily. While _totalItems is -1 it walks the parser's
         * fields, skips any that have no info or are marked hidden, and adds one row per scalar
         * field and one per array element. An empty array still gets one row so there is an input
         * to type into. Example: if the parser yields an authors field holding three names and
         * then a title field, authors takes rows 0-2 and title row 3. Later calls return the
         * cached count until something resets _totalItems to -1.
         */
        private int itemsCount()
        {
            if (_totalItems >= 0)
                return _totalItems;

            _totalItems = 0;
            // The row list is rebuilt from scratch together with the count; tags on views from the
            // previous build refer to the old row order until the ListView redraws them.
            _storedInfoData = new Vector<>();

            if (_customFieldsActive == false)
            {
                // Normal mode walks the active type's fields with the parser's iterator, which
                // this loop resets before the walk and closes after it.
                _refsParser.iteratorReset();
                while (true)
                {
                    RCJSONObject data = _refsParser.iteratorNext();
                    if (data == null)
                        break;

                    // Every normal-mode field gets the same tagid, 1000; the views are tagged with
                    // row indices instead.
                    RCJSONObject info = viewInfoFromData(data, 1000);
                    if (info == null)
                        continue;
                    Boolean hidden = info.booleanForKey("hidden");
                    if ((hidden != null) && (hidden == true))
                        continue;

                    String type = info.stringForKey("type");
                    // Scalar types take a single row with element index 0 and array length 0.
                    if (type.equals("text") || type.equals("number") || type.equals("bool") || type.equals("lookup") || type.equals("textarea") || type.equals("date"))
                    {
                        InfoData idata = new InfoData(_totalItems, info, 0, 0);
                        _storedInfoData.add(idata);

                        _totalItems++;
                        continue;
                    }
                    // Array types take one row per stored element; the (i < 1) term forces one row
                    // when the array is empty or missing.
                    if (type.equals("textarray") || type.equals("array") || type.equals("array-lookup"))
                    {
                        RCJSONArray arr = getStoredArray(info);
                        for (int i=0; (i < arr.length()) || (i < 1); i++)
                        {
                            InfoData idata = new InfoData(_totalItems, info, i, arr.length());
                            _storedInfoData.add(idata);

                            _totalItems++;
                        }
                    }
                }
                _refsParser.iteratorClose();
            }
            else
            {
                // Custom mode reads the collection's fields by position; the position is passed as
                // tagid and kept as InfoData.ind for scalar rows.
                int count = _refsParser.fieldsCount();
                for (int i=0; i < count; i++)
                {
                    RCJSONObject data = _refsParser.fieldAt(i);

                    RCJSONObject info = viewInfoFromData(data, i);
                    if (info == null)
                        continue;
                    Boolean hidden = info.booleanForKey("hidden");
                    if ((hidden != null) && (hidden == true))
                        continue;

                    String type = info.stringForKey("type");
                    if (type.equals("text") || type.equals("number") ||
                            type.equals("bool") || type.equals("lookup") || type.equals("textarea") || type.equals("date"))
                    {
                        InfoData idata = new InfoData(_totalItems, info, i, 0);
                        _storedInfoData.add(idata);

                        _totalItems++;
                    }
                    else
                    if (type.equals("textarray") || type.equals("array") || type.equals("array-lookup"))
                    {
                        RCJSONArray arr = getStoredArray(info);
                        // Same one-row minimum for empty arrays as in normal mode.
                        for (int j=0; (j < arr.length()) || (j < 1); j++)
                        {
                            InfoData idata = new InfoData(_totalItems, info, j, arr.length());
                            _storedInfoData.add(idata);

                            _totalItems++;
                        }
                    }
                }
            }
            return(_totalItems);
        }

        @Override public int getCount()
        {
            // The ListView calls this before any getView, so this is where a stale row list gets
            // rebuilt.
            return(itemsCount());
        }

        @Override
        public Object getItem(int i)
        {
            return(null);
        }

        @Override
        public long getItemId(int i)
        {
            return(i);
        }

        /**
         * Ignores the recycled view and inflates a fresh row each time, tags it with its row index
         * and fills it through buildView. If building throws, the error is reported and an
         * invisible empty row is returned so the list keeps its item count.
         */
        public View getView(int index, View c, ViewGroup parent)
        {
            LayoutInflater inflater;
            LinearLayout   layout = null;
            RCJSONObject  info;
            InfoData      ind;
            MainActivity   main = MainActivity.main();

            try {
                ind = _storedInfoData.get(index);
                info = ind.info;

                inflater = main.getLayoutInflater();
                layout = (LinearLayout) inflater.inflate(R.layout.edit_ref_item, null);
                layout.setTag(index);
                buildView(info, layout, index, ind.ind);
            }
            catch (Exception r)
            {
                MainActivity.sentryError(r);
                layout = (LinearLayout) main.getLayoutInflater().inflate(R.layout.edit_ref_item, null);
                layout.setVisibility(View.INVISIBLE);
            }

            return (layout);
        }
    }
    /**
     * Text watcher that writes every change into _storedData for the row whose index is tagId, so
     * the working copy always matches what is on screen without a separate save step per field.
     * The builders attach it after their initial setText, so filling a row does not count as an
     * edit.
     */
    public class CustomTextWatcher implements TextWatcher
    {
        public Integer tagId;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Marked here as well as after the change, so the flag is set even before the value is
            // stored.
            _changed = true;
        }
        @Override
        public void afterTextChanged(Editable s)
        {
            _changed = true;
            storeDataForEditable(tagId, s);
        }
    }

    /**
     * State is restored before inflating so _sourceDoc and any session copies are in place before
     * loadComponents runs from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        loadFromState(savedInstanceState);
        View view = inflater.inflate(R.layout.item_editref_view, null);
        return view;
    }

    /**
     * Takes the document id from the fragment arguments, then picks up the working and original
     * copies kept in StoredViewSession under that id. When none are stored, the current fields are
     * kept. A copy restored here is not replaced later, because loadStoreData only fills these
     * fields while they are null.
     */
    protected void loadFromState(Bundle state)
    {
        super.loadFromState(state);

        Bundle args = this.getArguments();
        if (args != null)
        {
            _sourceDoc = (args.containsKey("_docId")) ? args.getString("_docId") : _sourceDoc;
        }

        _storedData = StoredViewSession.Companion.sessions().has(_sourceDoc, "storeddata") ? (RCJSONObject) StoredViewSession.Companion.sessions().read(_sourceDoc, "storeddata", new RCJSONObject()) : _storedData;
        _originalStoredData = StoredViewSession.Companion.sessions().has(_sourceDoc, "originalstoredata") ? (RCJSONObject) StoredViewSession.Companion.sessions().read(_sourceDoc, "originalstoredata", new RCJSONObject()) : _originalStoredData;
    }

    /**
     * Restores the flags written by onSaveInstanceState. A restored _activeType is preferred over
     * the document's own type later on, unless it equals the document's item_type.
     */
    public void onViewCreated(View view, Bundle bundle)
    {
        super.onViewCreated(view, bundle);

        if (bundle != null)
        {
            _sourceDoc = bundle.getString("_sourceDoc");
            _activeType = bundle.getString("_activeType");
            _activeTypeKey = bundle.getString("_activeTypeKey");
            _activeTypeKeyPath = bundle.getString("_activeTypeKeyPath");
            _customFieldsActive = bundle.getBoolean("_customFieldsActive");
            _canChange = bundle.getBoolean("_canChange");
            _changed = bundle.getBoolean("_changed");
        }
    }

    /**
     * Id of the document being edited. It is the key for PdfDocManager lookups and for the
     * StoredViewSession entries.
     */
    private String                          _sourceDoc = null;
    private String                          _activeType = "";
    /**
     * Created once on the background queue in loadComponents; every method that reads it runs
     * after that has happened.
     */
    ReferenceTypeParser                     _refsParser;

    /**
     * Reference types offered by the type picker, read from the parser once it has loaded the
     * schema.
     */
    private RCJSONArray _refsStates;
    /**
     * The collection's custom field definitions; when null or empty, the custom-field tabs are
     * hidden.
     */
    private RCJSONArray _customFields = null;
    private PdfDocObject _loadedDoc;
    /**
     * Working copy of the document's JSON that every edit writes into by path; it is imported into
     * the document on save.
     */
    private RCJSONObject         _storedData;
    /**
     * Copy taken at load time. After saving it is diffed against _storedData to decide the
     * post-save actions.
     */
    private RCJSONObject         _originalStoredData;
    /**
     * True once loadComponents has a view and a document. Saving clears it, so a background load
     * still queued stops before touching the data and pickers no longer open.
     */
    private boolean                         _active = false;
    /**
     * Set by any edit. It enables Save, triggers the discard prompt on Back, and makes onPause
     * write the chosen type into the working copy.
     */
    private boolean                         _changed = false;
    /**
     * Whether the collection allows edits. When false, inputs are disabled and every modifying
     * handler returns early.
     */
    private boolean                         _canChange = true;
    /**
     * Selects the list source: the collection's custom fields when true, the active type's
     * reference fields when false.
     */
    private boolean                         _customFieldsActive = false;

    /**
     * Set by docType to custom_type or item_type, depending on which key holds the document's
     * type; setStoredData uses it to decide how to write a changed type back.
     */
    private String                          _activeTypeKey = "";
    private String                          _activeTypeKeyPath = "";

    /**
     * -1 means the flattened row list is stale and itemsCount must rebuild it.
     */
    private int								_totalItems = -1;
    /**
     * Flattened rows; an input view's integer tag is its index here.
     */
    private Vector<InfoData>                _storedInfoData = new Vector<InfoData>();
    private GridItemAdapter _gridAdapter;

    /**
     * Runs on every resume. It shows a spinner, disables the content and hides the save button and
     * type row. Then, on the reload queue, it builds the parser from the collection's schema and
     * custom fields the first time only and loads the working copy. Finally it posts to the UI
     * thread to pick the active type, reveal the controls and attach the adapter. If the
     * collection cannot be found, it switches to the collection view instead.
     */
    protected void loadComponents(View view)
    {
        View           area;
        MainActivity   main = MainActivity.main();

        _loadedDoc = PdfDocManager.defaultManager().itemWithId(_sourceDoc, 0).doc;
        if (view == null)
            view = this.getView();
        if ((view == null) || (_loadedDoc == null))
            return;
        _active = true;

        area = view.findViewById(R.id.editref_main_content);

        // The content area takes taps so onClick can hide the keyboard when the user taps outside
        // a field; it stays disabled until loading finishes.
        area.setClickable(true);
        area.setOnClickListener(this);

        RCButton button = view.findViewById(R.id.editref_back);
        button.setText(R.string.detail_backtoarticle);
        button.setTextFont(Helpers.getFont(7));
        button.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY));
        button.setTextSizePx((int) main.getResources().getDimension(R.dimen.toolbar_text_size));
        button.setOnClickListener(this);
        RCStyle.styleToolbarButton(button, "left_regular");

        button = view.findViewById(R.id.editref_save);
        button.setTextFont(Helpers.getFont(7));
        button.setTextSize(18);
        button.setOnClickListener(this);

        button.setOnClickListener(this);
        RCStyle.styleBackButton(button, "plus_regular", RCColor.RENVIRA_COLOR_RCP);
        button.setText(R.string.manualref_save);
        button.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP));

        // Hidden until loading finishes, and shown then only if the collection allows changes.
        button.setVisibility(View.GONE);

        area.setEnabled(false);

        FrameLayout loadArea =  view.findViewById(R.id.editref_activity2);
        CustomSyncIndicatorView indv = view.findViewById(R.id.editref_activity);
        indv.setColorized(false);
        indv.styleWith("sync_logo", "sync_logo", false);
        indv.startAnimate();

        RelativeLayout refType = view.findViewById(R.id.editref_type);
        refType.setVisibility(View.GONE);

        // Effectively final copies so the lambdas below can capture them.
        View finalArea = area;
        RelativeLayout finalRefType = refType;
        RCButton finalSaveButton = button;
        View finalView = view;
        PdfDocManager.defaultManager().reloadQueue().submit(() -> {
            // The parser and its type list are built once per fragment instance; later resumes
            // reuse them and only reload the stored data.
            if (_refsParser == null)
            {
                _refsParser = new ReferenceTypeParser();
                CollectionObject collection = CollectionObject.collectionForId(_loadedDoc.collectionId,0);
                if (collection == null)
                {
                    // With no collection there is no schema to edit against, so after a short
                    // delay the user is sent to the collection view and the load stops.
                    MainActivity.main().runOnUiThread(() -> new Handler().postDelayed(() -> {
                        MainActivity.main().activateViewMain(ViewTypeImpl.ViewType_Collection, null, null);
                    }, 10));
                    return;
                }

                _refsParser.loadWithSchema(collection.customSchema());
                _customFields = collection.customFields();
                _refsParser.loadWithFields(_customFields);
                _refsStates = _refsParser.getValues();
            }

            // A save that happened while the queue was busy has cleared _active; stop before
            // loading data again.
            if (!_active) {
                return;
            }

            // Runs off the UI thread. It fills _storedData and _originalStoredData only while they
            // are null, so copies restored from a session survive.
            loadStoreData();

            MainActivity.main().runOnUiThread(() -> new Handler().postDelayed(() -> {
                // Besides returning the type, docType records which key holds it, which
                // setStoredData relies on at save time.
                String docType2 = docType();
                finalArea.setEnabled(true);

                // Starts from the document's own type when no type is set, or when the current one
                // equals the stored item_type; otherwise the type chosen earlier in this session
                // is reapplied. Example: after the user picks a different type and the fragment is
                // recreated, the restored _activeType is applied instead of the stored one.
                if ((_activeType == null) || (_activeType.length() == 0) || _activeType.equals(_loadedDoc.getObjectValue("item_type")))
                    _activeType = _refsParser.setActiveType(docType2);
                else
                    _activeType = _refsParser.setActiveType(_activeType);

                if (finalRefType != null) {
                    String name = _refsParser.nameForType(_activeType);
                    styleButton(finalRefType, main.getString(R.string.manualref_title), name, _canChange, false, false, MANREF_TYPE);
                }

                if (_canChange) {
                    finalSaveButton.setVisibility(View.VISIBLE);
                }
                finalRefType.setVisibility(View.VISIBLE);

                indv.stopAnimateNow();
                indv.setVisibility(View.GONE);
                loadArea.setVisibility(View.GONE);

                // Runs before reloadReferences so the tabs match _customFieldsActive. On the first
                // load the adapter does not exist yet, so reloadReferences returns early, and the
                // rows are built once the adapter is attached below.
                setupCustomFields(finalView);

                reloadReferences(finalView);

                View view1 = this.getView();
                if (view1 != null) {
                    ListView lview = view1.findViewById(R.id.editref_list);
                    if (lview != null) {
                        // The adapter is reused across resumes; setting it on the ListView again
                        // makes the list ask getCount and rebuild its rows.
                        if (_gridAdapter == null) {
                            _gridAdapter = new GridItemAdapter(MainActivity.main());
                        }
                        lview.setAdapter(_gridAdapter);
                    }
                }
            }, 400));
        });
    }

    /**
     * Shows the two tabs for reference fields and custom fields only when the collection defines
     * custom fields, and highlights the tab that matches _customFieldsActive. Otherwise the tabs
     * and their separator are hidden.
     */
    private void setupCustomFields(View view)
    {
        if (view == null)
            view = this.getView();
        if (view == null)
            return;

        LinearLayout area = view.findViewById(R.id.editref_fields);
        View        marker = view.findViewById(R.id.editref_fields_sep);
        if ((area == null) || (marker == null))
            return;

        if ((_customFields == null) || (_customFields.length() == 0))
        {
            area.setVisibility(View.GONE);
            marker.setVisibility(View.GONE);
            return;
        }

        area.setVisibility(View.VISIBLE);
        marker.setVisibility(View.VISIBLE);

        RCButton button = view.findViewById(R.id.editref_field_normal);
        RCButton cbutton = view.findViewById(R.id.editref_field_custom);

        RCStyle.styleToolbarButton(button, "reffields_regular", (_customFieldsActive ? 10 : 1), R.string.editref_reffields);
        RCStyle.styleToolbarButton(cbutton, "customfields_regular", (_customFieldsActive ? 1 : 10), R.string.editref_customfields);

        button.setOnClickListener(this);
        cbutton.setOnClickListener(this);
    }

    /**
     * Fills a settings-style row with a title and a value. A positive tag makes the whole row
     * clickable through onClick, and the arrow image shows only when the row is enabled.
     */
    protected void styleButton(RelativeLayout layout, String item, String value, boolean enabled, boolean header, boolean icon, int tag)
    {
        TextView label;

        label = (TextView) layout.findViewById(R.id.settings_button_text);
        if (label != null)
        {
            label.setTypeface(Helpers.getFont(7));
            label.setText(item);
        }
        label = (TextView) layout.findViewById(R.id.settings_button_value);
        if (label != null)
        {
            label.setTypeface(Helpers.getFont(7));
            label.setText(value);
        }

        if (tag > 0)
        {
            layout.setTag(tag);
            layout.setClickable(true);
            layout.setOnClickListener(this);
        }

        ImageButton button = layout.findViewById(R.id.settings_button_arrow);
        if (enabled)
        {
            Drawable draw = RCStyle.cachedImageRCColor("right_regular", RCColor.RENVIRA_COLOR_RCP);
            button.setVisibility(View.VISIBLE);
            button.setImageDrawable(draw);
        }
        else
            button.setVisibility(View.INVISIBLE);
    }

    /**
     * Read-only collections always pass; otherwise the only rule is a non-empty title at
     * $.article.title.
     */
    private boolean validateData()
    {
        String  title;

        if (_canChange == false)
            return(true);

        title = _storedData.stringAtPath("$.article.title");
        if ((title == null) || (title.length() == 0))
            return(false);

        return(true);
    }

    /**
     * Writes the chosen reference type into the working copy. When the document's type lives in
     * custom_type, both the custom type and the item type mapped from it are written. Otherwise
     * the type goes to the path docType recorded. It is called on save and from onPause, so a
     * saved session keeps the chosen type.
     */
    private void setStoredData()
    {
        if (_canChange == false)
            return;
        finishEdit();

        if (_activeTypeKey.equals("custom_type"))
        {
            _storedData.setObjectForKey(_refsParser.toItemCustomType(_activeType), "$.custom_type");
            _storedData.setObjectForKey(_refsParser.toItemType(_activeType), "$.item_type");
        }
        else
            _storedData.setObjectAtPath(_activeType, _activeTypeKeyPath);
    }

    /**
     * _active is cleared first, even when validation then fails. On success, empty array slots are
     * compacted, the working copy is imported into the document and the result is sent as an
     * analytics event. Unless silent, the post-save actions run and the screen closes. The session
     * copies are then cleared so the next open starts from the document. On failure a non-silent
     * call shows the validation alert and the screen stays open.
     */
    private void finishSaveData(boolean silent)
    {
        _active = false;
        setStoredData();

        if (validateData())
        {
            // Compact any empty arrays
            compactArrays(false);

            // The document may not have been loaded if the background load never reached it, so it
            // is looked up again before importing.
            if (_loadedDoc == null)
            {
                _loadedDoc = PdfDocManager.defaultManager().itemWithId(_sourceDoc,0).doc;
            }
            if (_loadedDoc != null)
            {
                RCJSONObject data = _loadedDoc.importData(_storedData);
                sendMixPanelEvent(data);
            }
            if (silent == false)
            {
                // Runs before the screen is popped, diffing the original copy against the
                // just-saved working copy.
                decidePostSaveActions();
                MainActivity.main().popViewController(_viewParentId, true);
            }
            StoredViewSession.Companion.sessions().reset(_sourceDoc, "storeddata");
            StoredViewSession.Companion.sessions().reset(_sourceDoc, "originalstoredata");

            _changed = false;
            return;
        }
        if (silent == false)
            Helpers.showAlert(R.string.manualref_validate_mess, R.string.manualref_validate_title);
    }

    /**
     * Diffs the original and edited copies over the document's sync keys and does nothing when
     * they match. If the difference touches notes or tags under user_data, the document is flagged
     * as having notes. Any difference also posts an item:recreated notification for the document.
     */
    protected void decidePostSaveActions()
    {
        RCJSONObject change;
        RCJSONObject rcData;
        boolean  anychanges = false;

        // If you can't change, then no
        // you can't do anything
        if (_canChange == false)
            return;

        change = Helpers.dictionaryDiff(_originalStoredData, _storedData, _loadedDoc.syncKeys);
        // If there is nothing changed -> nothing was changed
        if (change.length() <= 0)
            return;

        rcData = change.jsonObjectFor("user_data");
        if ((rcData.valid()) && (rcData.has("notes")))
            anychanges = true;
        if ((rcData.valid()) && (rcData.has("tags")))
            anychanges = true;

        if (anychanges)
            _loadedDoc.setHasNotes(true);
        Notifications.defaultNot().notify("item:recreated", _loadedDoc.objectId, new HashMap<>());
    }

    /**
     * Resolves the document, records its collection and whether that collection allows edits. It
     * creates the working and original copies from the document's JSON only while they are still
     * null, so copies restored from a session are kept. The active type is then read from the
     * working copy's item_type.
     */
    private void loadStoreData()
    {

        if (_sourceDoc == null)
            return;

        _loadedDoc = PdfDocManager.defaultManager().itemWithId(_sourceDoc, 0).doc;

        if (_loadedDoc == null)
            return;

        _collectionId = _loadedDoc.collectionId;
        // Decided per collection on every load and overrides any value restored from the bundle.
        _canChange = PdfDocManager.defaultManager().isChangeAllowed(_collectionId, false);

        RCJSONObject oldRef = _loadedDoc.jsonData();
        if (oldRef == null)
            return;

        if (_originalStoredData == null)
        {
            _originalStoredData = RCJSONObject.create(oldRef);
        }
        if (_storedData == null)
            _storedData = RCJSONObject.create(oldRef);

        String type = _storedData.stringForKey("item_type");
        if (type != null)
            _activeType = type;
    }

    private boolean checkForDuplicateDoiPmid()
    {
        String pmid;
        String doi;

        if ((_sourceDoc == null) || (_storedData == null))
            return(false);

        pmid = _storedData.stringForKey("pmid");
        doi = _storedData.stringForKey("doi");

        if ((pmid != null) && (pmid.length() != 0))
        {
            return false;
        }

        if ((doi == null) || (doi.length() ==  0))
        {
            return false;
        }
        return false;
    }

    /**
     * Dispatches every click. Taps on the content area hide the keyboard, and taps on non-typing
     * EditTexts open a lookup list or a date picker. An integer tag equal to MANREF_TYPE opens the
     * type picker, and the remaining ids map to the tabs, save, back and the array row buttons.
     * The checks do not exclude each other: a picker field tagged with a row index also reaches
     * the tag test, which ignores it unless the index equals MANREF_TYPE.
     */
    public void onClick(View v)
    {
        View             view = this.getView();

        if (view == null)
        { return; }

        if (v.getId() == R.id.editref_main_content)
        {
            hideKeyboard();
        }
        else
        if (v instanceof EditText)
        {
            EditText edit = (EditText) v;
            // The lookup and date builders set TYPE_NULL, and that input type is what marks a
            // field as a picker here.
            if (edit.getInputType() == EditorInfo.TYPE_NULL)
                displayPicker(edit);
        }

        if (v.getTag() instanceof Integer)
        {
            int vtag = (Integer) v.getTag();

            if (vtag == MANREF_TYPE)
                touchedRefType();
        }

        if (v.getId() == R.id.editref_field_normal)
        {
            touchedActivateRefFields(v);
        }
        else
        if (v.getId() == R.id.editref_field_custom)
        {
            touchedActivateCustomFields(v);
        }
        else
        if (v.getId() == R.id.editref_save)
            touchedSave();
        else
        if (v.getId() == R.id.editref_back)
            touchedBack();
        else
        if (v.getId() == R.id.editref_array_area_plus)
        {
            buttonPlusTouched((Integer) v.getTag());
        }
        else if (v.getId() == R.id.editref_array_area_minus)
        {
            buttonMinusTouched((Integer) v.getTag());
        }
        else if (v.getId() == R.id.editref_array_area_down)
        {
            buttonDownTouched((Integer) v.getTag());
        }
        else if (v.getId() == R.id.editref_array_area_up)
        {
            buttonUpTouched((Integer) v.getTag());
        }
    }

    /**
     * With unsaved edits it asks before leaving. The positive button only closes the dialog and
     * keeps the user editing, while the negative button drops the session copies and pops the
     * screen. Screen rotation is locked while the dialog is up and released in the dismiss
     * listener, which runs after either button. Without edits it pops right away.
     */
    private void touchedBack()
    {
        if ((_storedData != null) && (_storedData.length() > 0) && (_changed == true))
        {
            if (MainActivity.isMainDestroyed())
            { return; }

            Helpers.setScreenRotationLock(1, 1);

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main());

            builder.setTitle(R.string.manualref_back_title);
            builder.setMessage(R.string.manualref_back_mess);
            builder.setCancelable(false);

            builder.setPositiveButton
            (
                getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }
            );
            builder.setNegativeButton
            (
                getString(R.string.editref_no), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cleared before popping so nothing later treats the discarded edits as
                        // pending.
                        EditReferenceView.this._changed = false;
                        StoredViewSession.Companion.sessions().reset(_sourceDoc, "storeddata");
                        StoredViewSession.Companion.sessions().reset(_sourceDoc, "originalstoredata");
                        MainActivity.main().popViewController(_viewParentId, true);
                        dialog.dismiss();
                    }
                }
            );
            builder.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                public void onDismiss(DialogInterface dialog)
                {
                    Helpers.setScreenRotationLock(0, 0);
                }
            });
            builder.show();
        }
        else
        {
            _changed = false;
            MainActivity.main().popViewController(_viewParentId, true);
        }
    }

    /**
     * Does nothing when no edit was made, so an unchanged reference is not imported again.
     */
    private void touchedSave()
    {
        if (_changed == false)
            return;

        if (checkForDuplicateDoiPmid() == true)
        {
            Helpers.showAlert(R.string.manualref_duplpmid_mess,R.string.manualref_duplpmid_title);
            return;
        }

        finishSaveData(false);
    }

    /**
     * Prefers the document's custom_type, falls back to item_type, and then to the parser's
     * default type. As a side effect it records which key was used in _activeTypeKey and
     * _activeTypeKeyPath. Example: a document with an empty custom_type and a set item_type
     * returns that item_type and records the path $.item_type; when both are empty, the item_type
     * key is recorded and the default type is returned.
     */
    private String docType()
    {
        String type;

        type = _loadedDoc.getObjectValue("custom_type");
        if ((type == null) || (type.length() == 0))
        {
            type = _loadedDoc.getObjectValue("item_type");

            _activeTypeKey = "item_type";
            _activeTypeKeyPath = "$.item_type";
        }
        else
        {
            _activeTypeKey = "custom_type";
            _activeTypeKeyPath = "$.custom_type";
        }

        if ((type == null) || (type.length() == 0))
            type = _refsParser.defaultItemType();
        return(type);
    }

    /**
     * Lists the reference types sorted by name, marks the current one with a leading plus and
     * applies the picked one. The dialog's click handler indexes refstates2, the same sorted
     * vector the labels were built from, so each choice maps back to the right state.
     */
    private void touchedRefType()
    {
        if (_canChange == false)
            return;

        if (MainActivity.isMainDestroyed())
        { return; }

        Vector<RCJSONObject> refstates2 = _refsStates.toVectorJSONObj();

        Collections.sort(refstates2, new Comparator<RCJSONObject>()
        {
            @Override public int compare(RCJSONObject ob1, RCJSONObject ob2)
            {
                String nam1 = ob1.stringForKeySafe("name");
                String nam2 = ob2.stringForKeySafe("name");

                return (nam1.compareTo(nam2));
            }
        });

        Vector<String> all_items = new Vector<>();
        for (int i=0; i < refstates2.size(); i++)
        {
            RCJSONObject refstate = refstates2.get(i);

            String text = refstate.stringForKey("text");
            String name = refstate.stringForKey("id");

            // Types are sorted by name but matched by id and shown by their text.
            if (name.equals(_activeType))
                text = "+ " + text;

            all_items.add(text);
        }

        CharSequence[] all_items_seq = new CharSequence[all_items.size()];
        for (int i=0; i < all_items.size(); i++)
            all_items_seq[i] = all_items.get(i);

        AlertDialog.Builder owner = new AlertDialog.Builder(MainActivity.main());

        owner.setTitle(R.string.manualref_title);
        owner.setItems(all_items_seq, (dialog, which) -> {
            RCJSONObject state = refstates2.get(which);
            changeTypeFromState(state);

            dialog.dismiss();
        });
        owner.setNegativeButton(getString(R.string.cancel), (dialog, index) -> {
            dialog.dismiss();
        });

        AlertDialog alert = owner.create();
        alert.show();
    }

    /**
     * Reapplies the active type to the parser, or derives it from the document when none is set,
     * and switches the parser between custom and normal mode. It then marks the row list stale and
     * tells the adapter to redraw. It returns early without a view, a list or an adapter. docType
     * runs on every reload, so the recorded type key is refreshed even when its result is not
     * used.
     */
    private void reloadReferences(View v)
    {
        ListView lview;
        if (v == null)
            v = this.getView();

        if (v == null)
            return;

        lview = v.findViewById(R.id.editref_list);
        if (lview == null)
            return;
        if (_gridAdapter == null)
            return;

        String type;

        type = docType();
        if (_activeType == null)
            _activeType = _refsParser.setActiveType(type);
        else
            _activeType = _refsParser.setActiveType(_activeType);
        // Must come before notifyDataSetChanged so getCount rebuilds the rows for the new type or
        // mode.
        _totalItems = -1;

        if (_customFieldsActive)
            reloadReferencesCustom(v);
        else
            reloadReferencesNormal(v);

        _gridAdapter.notifyDataSetChanged();
        return;
    }

    /**
     * Picks the builder for the row's type. text and number share the plain labeled input,
     * textarray and array share the text array builder, and an unknown type leaves the row empty.
     * ind is the row index used as the view tag; ai is the element index within an array.
     */
    private void buildView(RCJSONObject data, LinearLayout layout, int ind, int ai)
    {
        if (data == null)
            return;

        String type = data.stringForKey("type");

        if (type.equals("text"))
            addLabeledInput(data,false,layout, ind);
        else
        if (type.equals("number"))
            addLabeledInput(data,false,layout, ind);
        else
        if (type.equals("bool"))
            addBoolInput(data,layout, ind);
        else
        if (type.equals("lookup"))
            addLookupInput(data,layout, ind);
        else
        if (type.equals("textarea"))
            addTextArea(data, layout, ind);
        else
        if (type.equals("date"))
            addDateArea(data, layout, ind);
        else
        if (type.equals("textarray") || type.equals("array"))
            addTextArray(data, layout, ind, ai);
        else
        if (type.equals("array-lookup"))
            addLookupArray(data, layout, ind, ai);
    }

    /**
     * Hides the type row while custom fields are listed and puts the parser into custom-field
     * mode.
     */
    private void reloadReferencesCustom(View v)
    {
        RelativeLayout type;

        type = v.findViewById(R.id.editref_type);
        type.setVisibility(View.GONE);

        _refsParser.setCustomFieldMode();
    }

    /**
     * Shows the type row again and puts the parser back into normal mode.
     */
    private void reloadReferencesNormal(View v)
    {
        RelativeLayout type;

        type = v.findViewById(R.id.editref_type);
        type.setVisibility(View.VISIBLE);

        _refsParser.setNormalMode();
    }

    /**
     * Fills one array element row. The text comes from the stored array at aind, and the EditText
     * and buttons are tagged with the row index so the handlers can find the InfoData. Lookup
     * arrays open a picker instead of taking typing; other arrays get a watcher that stores each
     * change at this element. For an editable field, up shows on every element but the first, plus
     * on the last element or on the single row of an empty or one-element array, down on the other
     * elements, and minus whenever the array has elements. Example: three authors give row 0 down
     * and minus, row 1 up, down and minus, and row 2 up, plus and minus.
     */
    private void addArrayControls(RCJSONObject info, LinearLayout parArea, int ind, int aind, String label)
    {
        String     type;
        EditText   edit;
        int        disabled;
        String     value;
        RCJSONArray arr;

        disabled = info.numberForKey("disabled") != null ? info.numberForKey("disabled").intValue() : 0;
        type = info.stringForKey("type");

        arr = getStoredArray(info);
        // An array that reports itself invalid is treated as empty for the button rules below.
        if (arr.valid() == false)
            arr = new RCJSONArray();
        value = getStoredArrayValue(info, aind);

        edit = parArea.findViewById(R.id.editref_array_area_edit);
        edit.setText(value);
        edit.setTag(ind);

        if (_canChange == false)
            {
                edit.setEnabled(false);
            }

        if (type.equals("array-lookup"))
        {
            edit.setInputType(EditorInfo.TYPE_NULL);
            edit.setClickable(true);
            edit.setOnClickListener(this);
        }
        else
        {
            CustomTextWatcher watch = new CustomTextWatcher();
            watch.tagId = ind;
            edit.addTextChangedListener(watch);
        }

        // Example hint: with the label Authors it reads the add string, then authors, then the
        // here string.
        if (_canChange)
            edit.setHint(String.format(Locale.ENGLISH, "%s %s %s", MainActivity.main().getString(R.string.editref_placeholder_add), label.toLowerCase(), MainActivity.main().getString(R.string.editref_placeholder_here)));

        ImageButton up = parArea.findViewById(R.id.editref_array_area_up);
        ImageButton down = parArea.findViewById(R.id.editref_array_area_down);
        ImageButton minus = parArea.findViewById(R.id.editref_array_area_minus);
        ImageButton plus = parArea.findViewById(R.id.editref_array_area_plus);

        // Up starts INVISIBLE rather than GONE, so it keeps its space in the row even when hidden.
        up.setVisibility(View.INVISIBLE);
        down.setVisibility(View.GONE);
        minus.setVisibility(View.GONE);
        plus.setVisibility(View.GONE);

        if (_canChange)
        {
            if (aind > 0)
            {
                up.setVisibility(View.VISIBLE);
                up.setOnClickListener(this);
                up.setTag(ind);
            }

            if ((aind == (arr.length() - 1)) || ((aind == 0) && (arr.length() <= 1)))
            {
                plus.setVisibility(View.VISIBLE);
                plus.setOnClickListener(this);
                plus.setTag(ind);
            }
            else
            {
                if (arr.length() > 0)
                {
                    down.setVisibility(View.VISIBLE);
                    down.setOnClickListener(this);
                    down.setTag(ind);
                }
            }

            if (arr.length() > 0)
            {
                minus.setVisibility(View.VISIBLE);
                minus.setOnClickListener(this);
                minus.setTag(ind);
            }
        }
    }

    /**
     * Inflates an element row and shows the field label only on the first element, so the elements
     * read as one group. It then fills the controls and picks the frame for the row's position. A
     * missing label falls back to "authors".
     */
    private void addTextArray(RCJSONObject info, LinearLayout parArea, int ind, int aind)
    {
        String        label;

        RCJSONObject inputData = info.jsonObjectFor("input");
        label = inputData.stringForKey("label");
        if ((label == null) || (label.length() == 0))
            label = "authors";

        MainActivity act = MainActivity.main();

        LayoutInflater inflater = act.getLayoutInflater();
        View arect = inflater.inflate(R.layout.item_details_array_area, null);

        TextView tview = arect.findViewById(R.id.editref_labeled_label);
        if (aind == 0)
            tview.setText((label != null) ? label : "");
        else
            tview.setVisibility(View.GONE);

        parArea.addView(arect);

        LinearLayout detailsArea = arect.findViewById(R.id.item_details_array_list);
        addArrayControls(info, detailsArea, ind, aind, label);
        styleViewBox(arect,info,ind,aind);
    }

    /**
     * Chooses frames so an array's rows join into one box. A single row gets
     * back_edit_frame_tran_ok, the first row the _tlr variant, the last row the _blr variant and
     * middle rows the _lr variant. The length comes from InfoData.arrind, captured when the rows
     * were built. On the last row the frame goes on the inner labeled parent when it exists.
     * Example: alen 3 gives _tlr, _lr and _blr for elements 0, 1 and 2; an empty array has alen 0
     * and gets the single-row frame.
     */
    private void styleViewBox(View arect, RCJSONObject info, int ind, int aind)
    {
        int alen = _storedInfoData.get(ind).arrind;

        View child = null;
        if (aind == alen - 1)
            child = arect.findViewById(R.id.editref_labeled_parent);

        if (child != null)
            arect = child;

        if (alen <= 1)
        {
            arect.setBackgroundResource(R.drawable.back_edit_frame_tran_ok);
            return;
        }
        if (aind == (alen - 1))
        {
            arect.setBackgroundResource(R.drawable.back_edit_frame_tran_ok_blr);
            return;
        }
        if (aind == 0)
        {
            arect.setBackgroundResource(R.drawable.back_edit_frame_tran_ok_tlr);
            return;
        }
        arect.setBackgroundResource(R.drawable.back_edit_frame_tran_ok_lr);
    }

    /**
     * Builds a lookup-array element row the same way addTextArray does; the picker behaviour comes
     * from addArrayControls, which checks the field's type.
     */
    private void addLookupArray(RCJSONObject info, LinearLayout parArea, int ind, int aind)
    {
        String label;
        RCJSONObject inputData = info.jsonObjectFor("input");
        label = inputData.stringForKey("label");
        if ((label == null) || (label.length() == 0))
            label = "authors";

        MainActivity act = MainActivity.main();

        LayoutInflater inflater = act.getLayoutInflater();
        View arect = inflater.inflate(R.layout.item_details_array_area, null);

        TextView tview = arect.findViewById(R.id.editref_labeled_label);
        if (aind == 0)
            tview.setText(label);
        else
            tview.setVisibility(View.GONE);

        parArea.addView(arect);

        LinearLayout detailsArea = arect.findViewById(R.id.item_details_array_list);
        addArrayControls(info, detailsArea, ind, aind, label);
        styleViewBox(arect, info, ind, aind);
    }

    /**
     * Multi-line field. It shows the stored value, uses the field's prompt as hint and stores
     * every change through a watcher. Disabled fields are dimmed and disabled, while read-only
     * collections disable the field without dimming it.
     */
    private void addTextArea(RCJSONObject info, LinearLayout parArea, int ind)
    {
        int         disabled;
        String      value;
        TextView    tview;
        EditText    edit;
        String      na;

        MainActivity act = MainActivity.main();
        LayoutInflater inflater = act.getLayoutInflater();
        View area = inflater.inflate(R.layout.item_details_labeled_textarea, null);
        if (area == null)
            return;

        disabled = info.numberForKey("disabled") != null ? info.numberForKey("disabled").intValue() : 0;
        value = getStoredTextValue(info);
        na = info.stringForKey("prompt");

        RCJSONObject inputData = info.jsonObjectFor("input");
        String label = inputData.stringForKey("label");

        edit = area.findViewById(R.id.editref_labeled_input_edit);
        if (edit != null)
        {
            if ((value != null) && (value.length() > 0))
                edit.setText(value);
            if ((na != null) && (na.length() > 0))
                edit.setHint(na);

            CustomTextWatcher watcher = new CustomTextWatcher();
            watcher.tagId = ind;
            edit.addTextChangedListener(watcher);

            edit.setTag(ind);
            if (disabled > 0)
            {
                edit.setEnabled(false);
                edit.setAlpha(0.8f);
            }
            if (_canChange == false)
            {
                edit.setEnabled(false);
            }

            // The frame reflects the value at build time; it changes only when the list rebuilds
            // the row.
            styleViewBox(area, value, info, true);
        }

        tview = area.findViewById(R.id.editref_labeled_label);
        tview.setText(((label != null) ? label : ""));

        parArea.addView(area);
    }

    /**
     * Date fields take no typing: a tap goes through onClick to the date picker. The stored value
     * is parsed by Helpers.dateFromString and shown in the device's default date format. A value
     * that does not parse leaves the field empty.
     */
    private void addDateArea(RCJSONObject info, LinearLayout parArea, int ind)
    {
        int         disabled;
        String      value;
        TextView    tview;
        EditText    edit;
        float        alpha;

        MainActivity act = MainActivity.main();
        LayoutInflater inflater = act.getLayoutInflater();
        View area = inflater.inflate(R.layout.item_details_labeled_datearea, null);
        if (area == null)
            return;

        disabled = info.numberForKey("disabled") != null ? info.numberForKey("disabled").intValue() : 0;
        value = getStoredTextValue(info);

        RCJSONObject inputData = info.jsonObjectFor("input");
        String label = inputData.stringForKey("label");

        edit = area.findViewById(R.id.editref_labeled_date_edit);

        tview = area.findViewById(R.id.editref_labeled_label);
        tview.setText(((label != null) ? label : ""));

        parArea.addView(area);

        edit.setInputType(EditorInfo.TYPE_NULL);
        edit.setClickable(true);
        edit.setOnClickListener(this);
        edit.setTag(ind);
        if (disabled > 0)
        {
            edit.setEnabled(false);
            alpha = 0.8f;
            edit.setAlpha(alpha);
        }
        if (_canChange == false)
        {
            edit.setEnabled(false);
        }

        if ((edit != null) && (value != null) && (value.length() > 0))
        {
            Date date = Helpers.dateFromString(value);
            if (date != null)
            {
                String text = DateFormat.getDateInstance().format(date);

                edit.setText(text);
            }
        }

        styleViewBox(area, value, info, true);
    }

    /**
     * Lookup fields show the stored value and open the lookup list on tap. The watcher is attached
     * after the initial setText, so only a later selection stores the value and marks a change.
     * The label shows or hides according to whether a value is set.
     */
    private void addLookupInput(RCJSONObject info, LinearLayout parArea, int ind)
    {
        String      value;
        TextView    tview;
        EditText    edit;

        MainActivity act = MainActivity.main();
        LayoutInflater inflater = act.getLayoutInflater();
        View area = inflater.inflate(R.layout.item_details_labeled_lookup, null);
        if (area == null)
            return;

        value = getStoredTextValue(info);

        RCJSONObject inputData = info.jsonObjectFor("input");
        String label = inputData.stringForKey("label");

        edit = area.findViewById(R.id.editref_labeled_lookup_edit);

        tview = area.findViewById(R.id.editref_labeled_label);
        tview.setText(((label != null) ? label : ""));
        parArea.addView(area);

        edit.setInputType(EditorInfo.TYPE_NULL);
        edit.setClickable(true);
        edit.setOnClickListener(this);
        edit.setTag(ind);
        if (_canChange == false)
        {
            edit.setEnabled(false);
        }

        if ((edit != null) && (value != null) && (value.length() > 0))
        {
            edit.setText(value);
        }
        CustomTextWatcher watcher = new CustomTextWatcher();
        watcher.tagId = ind;
        edit.addTextChangedListener(watcher);

        updateLabelState(area, value);
        styleViewBox(area, info, ind,0);
    }

    /**
     * Turns a parser field into the info object the row builders use. Custom-field definitions are
     * first converted through toInfoFormat, then the field is copied and given derived type,
     * _valueType, hidden, deleted, disabled, _path and remove keys. Authors and tags become
     * textarray, the ISSN becomes number, and any text input flagged as an array becomes
     * textarray; other types pass through from input.type. A null result from toInfoFormat drops
     * the field from the list.
     */
    protected RCJSONObject viewInfoFromData(RCJSONObject data, int ind)
    {
        RCJSONObject info;
        String arrayElem = null;

        String type;
        String display;
        String schema;

        info = toInfoFormat(data, ind);
        if (info == null)
            return(null);

        RCJSONObject info2 = new RCJSONObject();
        info2.putObject("tagid", ind);
        info2.addEntriesFromDictionary(info);

        RCJSONObject inputData = info.jsonObjectFor("input");
        display = info.stringForKey("renvira");
        schema = info.stringForKey("custom_metadata");

        Vector<String> remData = new Vector<>();
        type = inputData.stringForKey("type");
        Boolean bval = inputData.booleanForKey("array");

        // Authors and tags are stored as arrays, so they are edited one element per row.
        if ((display != null) && (display.equals("article.authors") || display.equals("user_data.tags")))
        {
            type = "textarray";
            remData.add(",");
            info2.setObjectForKey("array", "_valueType");
        }
        else
        if ((display != null) && display.equals("article.issn"))
        {
            // Special Handling need to treat as number input
            type = "number";
            info2.setObjectForKey("string", "_valueType");
        }
        else
        if (type.equals("text") && (bval == true))
        {
            type = "textarray";
            remData.add(",");
            info2.setObjectForKey("string", "_valueType");
        }
        else
            info2.setObjectForKey("string", "_valueType");

        // hidden is copied only when present; itemsCount skips rows where it is true.
        bval = info.booleanForKey("hidden");
        if (bval != null)
            info2.setObjectForKey(bval, "hidden");
        info2.setObjectForKey(0, "deleted");

        info2.setObjectForKey(type, "type");

        // disabled is stored as 1 or 0 so the builders can read it with numberForKey and compare
        // it with zero.
        bval = info.booleanForKey("disabled");
        if ((bval != null) && (bval == true))
        {
            info2.setObjectForKey(1, "disabled");
        }
        else
        {
            info2.setObjectForKey(0, "disabled");
        }

        // The storage path comes from the "renvira" key, or else from the custom metadata field
        // name. Example: "article.title" gives "$.article.title"; a field "pages" gives
        // "$.custom_metadata.pages". With neither, no _path is set.
        if ((display != null) && (display.length() > 0))
        {
            arrayElem = String.format(Locale.ENGLISH, "$.%s", display);
            info2.setObjectForKey(arrayElem, "_path");
        }
        else
        if ((schema != null) && (schema.length() > 0))
        {
            arrayElem = String.format(Locale.ENGLISH, "$.custom_metadata.%s", schema);
            info2.setObjectForKey(arrayElem, "_path");
        }

        // The comma separator goes under remove only for fields turned into textarray above.
        if (remData.size() > 0)
            info2.setObjectForKey(remData, "remove");

        return(info2);
    }

    /**
     * Writes the raw string at the field's _path.
     */
    protected void setStoredDataText(RCJSONObject info, String value)
    {
        String key = info.stringForKey("_path");
        _storedData.setObjectAtPath(value, key);
    }

    /**
     * Maps yes and no, in any case, to the strings true and false; any other value, null included,
     * stores false. fieldSwitchChanged passes yes or no, and text arriving through storeData is
     * compared the same way.
     */
    protected void setStoredDataBool(RCJSONObject info, String value)
    {
        String     key;
        String sval = "false";

        if ((value != null) && value.toLowerCase().equals("yes"))
            sval = "true";
        else
        if ((value != null) && value.toLowerCase().equals("no"))
            sval = "false";

        key = info.stringForKey("_path");
        _storedData.setObjectAtPath(sval, key);
    }

    /**
     * Numbers are stored as the entered string, without parsing.
     */
    protected void setStoredDataNum(RCJSONObject info, String value)
    {
        String    key;

        key = info.stringForKey("_path");
        _storedData.setObjectAtPath(value, key);
    }

    /**
     * Array rows pass their element index, so the edit lands in the right slot of the stored
     * array.
     */
    protected void setStoredDataArrayText(RCJSONObject info, String value, int aind)
    {
        String key = info.stringForKey("_path");
        String type = info.stringForKey("type");

        storeInArrayWithPath(value, key, aind, type);
    }

    /**
     * Reads the array at the path, converting a stored string if needed. It replaces element aind,
     * or appends when aind is at or past the end, and writes the array back in the form the path
     * expects. Example: [a,b] with aind 2 and value c becomes [a,b,c]; aind 5 also appends and
     * gives [a,b,c] without gaps. A negative aind writes the array back unchanged.
     */
    protected void storeInArrayWithPath(String value, String key, int aind, String type)
    {
        RCJSONArray arr;

        arr = getArrayFromPath(key);

        if (aind >= arr.length())
            arr.put(value);
        else
        if (aind >= 0)
            arr.put(aind, value);

        storeArrayToPath(key, type, arr);
    }

    /**
     * Fields that already carry an input object pass through unchanged. Custom-field definitions,
     * which have field, display and type at the top level, are wrapped into the same shape, with
     * the field name as custom_metadata and display as the label. A definition missing any of the
     * three returns null. Example: field pages, display Pages and type text become custom_metadata
     * pages with an input of type text, label Pages, and required, array and disabled all false.
     */
    private RCJSONObject toInfoFormat(RCJSONObject info, int ind)
    {
        RCJSONObject inputData = info.jsonObjectFor("input");
        if (inputData.valid())
            return(info);

        String field = info.stringForKey("field");
        String display = info.stringForKey("display");
        String type = info.stringForKey("type");
        RCJSONArray arr = info.arrayForKey("lookups");

        if ((field == null) || (field.length() == 0) ||
            (display == null) || (display.length() == 0) ||
            (type == null) || (type.length() == 0))
            return(null);

        RCJSONObject rv = new RCJSONObject();
        rv.setObjectForKey(ind, "tagid");
        rv.setObjectForKey(field, "custom_metadata");

        inputData = new RCJSONObject();
        inputData.setObjectForKey(false, "required");
        inputData.setObjectForKey(false, "array");
        inputData.setObjectForKey(false, "disabled");
        inputData.setObjectForKey(type, "type");
        inputData.setObjectForKey(display, "label");
        if (arr != null)
            inputData.setObjectForKey(arr, "lookups");

        rv.setObjectForKey(inputData, "input");
        return(rv);
    }

    /**
     * Reads the value stored at _path and accepts a string (true or false in any case), a Boolean,
     * or an Integer greater than zero. Other stored types and a missing value fall back to the
     * info's value string, parsed the same way, and then to false.
     */
    protected Boolean getStoredBoolValue(RCJSONObject info)
    {
        String key = info.stringForKey("_path");
        String value = info.stringForKey("value");
        Object obj = _storedData.objectAtPath(key);

        if (obj != null)
        {
            if (obj instanceof String)
            {
                String rv = ((String) obj).toLowerCase();

                if (rv.equals("true"))
                    return(true);
                else
                if (rv.equals("false"))
                    return(false);

                return (Boolean.parseBoolean(rv));
            }
            else
            if (obj instanceof Boolean)
            {
                return((Boolean) obj);
            }
            else
            if (obj instanceof Integer)
            {
                return(((Integer) obj > 0) ? true : false);
            }
        }

        if ((value != null) && (value.length() > 0))
        {
            value = value.toLowerCase();
            if (value.equals("true"))
                return(true);

            if (value.equals("false"))
                return(false);

            return (Boolean.parseBoolean(value));
        }

        return(false);
    }

    /**
     * A stored value wins over the info's default value, and a non-string value is shown through
     * toString. The result is never null; it is an empty string at worst.
     */
    protected String getStoredTextValue(RCJSONObject info)
    {
        String key = info.stringForKey("_path");
        String value = info.stringForKey("value");
        Object obj = _storedData.objectAtPath(key);

        if (obj != null)
        {
            if (obj instanceof String)
            {
                return((String) obj);
            }
            else
                return(obj.toString());
        }

        if (value != null)
            return(value);

        return("");
    }

    /**
     * Shows a switch set from the stored boolean. Toggles go to fieldSwitchChanged, which stores
     * yes or no through setStoredDataBool. The listener is attached after setChecked, so building
     * the row stores nothing.
     */
    private void addBoolInput(RCJSONObject info, LinearLayout parArea, int ind)
    {
        int         disabled;
        Boolean     value;
        TextView    tview;
        SwitchCompat swi;

        MainActivity act = MainActivity.main();
        LayoutInflater inflater = act.getLayoutInflater();
        View area = inflater.inflate(R.layout.item_details_labeled_bool, null);
        if (area == null)
            return;

        disabled = info.numberForKey("disabled") != null ? info.numberForKey("disabled").intValue() : 0;
        value = getStoredBoolValue(info);

        RCJSONObject inputData = info.jsonObjectFor("input");
        String label = inputData.stringForKey("label");

        swi = area.findViewById(R.id.editref_labeled_bool_sel);
        if (swi != null)
        {
            if ((value != null) && (value == true))
                swi.setChecked(true);
            else
                swi.setChecked(false);

            if (disabled > 0)
            {
                swi.setEnabled(false);
                swi.setAlpha(0.8f);
            }
            if (_canChange == false)
            {
                swi.setEnabled(false);
            }

            swi.setTag(ind);
            swi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    EditReferenceView.this.fieldSwitchChanged(buttonView, isChecked);
                }
            });
        }

        tview = area.findViewById(R.id.editref_labeled_label);
        tview.setText(((label != null) ? label : ""));

        parArea.addView(area);

        // The frame is computed for an empty value, so it depends only on the required flag.
        styleViewBox(area, "", info, true);
    }

    /**
     * Single-line field used for the text and number types. Two watchers are attached: the first
     * shows or hides the floating label as text appears or disappears, and the second stores the
     * value. The hint joins the enter string, the lowercased label and the here string.
     */
    private void addLabeledInput(RCJSONObject info, boolean isNumber, LinearLayout parArea, int ind)
    {
        String          value;
        TextView        tview;
        EditText        edit;

        MainActivity act = MainActivity.main();
        LayoutInflater inflater = act.getLayoutInflater();
        View input = inflater.inflate(R.layout.item_details_labeled_input, null);
        if (input == null)
            return;

        int disabled = info.numberForKey("disabled") != null ? info.numberForKey("disabled").intValue() : 0;
        value = getStoredTextValue(info);
        RCJSONObject inputData = info.jsonObjectFor("input");
        String label = inputData.stringForKey("label");

        edit = input.findViewById(R.id.editref_labeled_input_edit);
        if ((value != null) && (value.length() > 0))
            edit.setText(value);

        if (isNumber)
        {
            edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        TextWatcher watcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
            @Override
            public void afterTextChanged(Editable s)
            {
                String tval =  s.toString();

                updateLabelState(input, tval);
            }
        };
        edit.addTextChangedListener(watcher);

        CustomTextWatcher watcher2 = new CustomTextWatcher();
        watcher2.tagId = ind;
        edit.addTextChangedListener(watcher2);

        edit.setTag(ind);
        if (disabled > 0)
        {
            edit.setEnabled(false);
            edit.setAlpha(0.8f);
        }
        else
        {
            edit.setEnabled(true);
            edit.setAlpha(1);
        }
        // A read-only collection disables the field even when the field itself is not marked
        // disabled.
        if (_canChange == false)
        {
            edit.setEnabled(false);
        }

        tview = input.findViewById(R.id.editref_labeled_label);
        if (label == null)
            label = "";
        tview.setText(label);

        edit.setHint(String.format(Locale.ENGLISH, "%s %s %s", MainActivity.main().getString(R.string.editref_placeholder_enter), label.toLowerCase(), MainActivity.main().getString(R.string.editref_placeholder_here)));
        updateLabelState(input, value);
        parArea.addView(input);
        styleViewBox(input, value, info, true);
    }

    /**
     * Colours a field's frame from its current value, reading required, pattern and
     * pattern_insensitive from the top level of info. An empty value gets the error frame only
     * when the field is required, and a value with no pattern is accepted. Otherwise the value
     * must contain a match: find accepts a match anywhere, so a pattern \d accepts abc1 while
     * ^\d{4}$ accepts 1234 but not 12345. With rel set, the frame goes on the inner labeled parent
     * when it exists.
     */
    private void styleViewBox(View orecta, String value, RCJSONObject info, boolean rel)
    {
        View area = orecta;
        Boolean required;
        String pat;
        Boolean bval;

        if (rel)
            area = area.findViewById(R.id.editref_labeled_parent);

        if (area != null)
            orecta = area;

        required = info.booleanForKey("required") != null ? info.booleanForKey("required") : false;

        if ((value == null) || (value.length() == 0))
        {
            if ((required != null) && (required == true))
            {
                orecta.setBackgroundResource(R.drawable.back_edit_frame_tran_error);
                return;
            }
            orecta.setBackgroundResource(R.drawable.back_edit_frame_tran_ok);
            return;
        }

        pat = info.stringForKey("pattern");
        if ((pat == null) || (pat.length() == 0))
        {
            orecta.setBackgroundResource(R.drawable.back_edit_frame_tran_ok);
            return;
        }

        bval = info.booleanForKey("pattern_insensitive");
        Pattern pattern = ((bval != null) && (bval == true)) ? Pattern.compile(pat, Pattern.CASE_INSENSITIVE) : Pattern.compile(pat);
        Matcher match = pattern.matcher(value);

        if (match.find())
        {
            orecta.setBackgroundResource(R.drawable.back_edit_frame_tran_ok);
        }
        else
        {
            orecta.setBackgroundResource(R.drawable.back_edit_frame_tran_error);
        }
    }

    /**
     * Stores the picked date in Helpers.stringFromDate's format rather than the displayed one,
     * using the view's row tag to find the field.
     */
    private void storeDataForDateView(View view, Date date)
    {
        if (view == null) return;

        String str = Helpers.stringFromDate(date);

        Integer tag = (Integer) view.getTag();

        InfoData data = _storedInfoData.elementAt(tag);

        storeData(str, data.info, data.ind,false);
    }

    /**
     * Used after a lookup choice. It reads the EditText's text and stores it through the row its
     * tag points at; views that are not EditTexts are ignored.
     */
    private void storeDataForView(View view)
    {
        if ((view == null) || (view instanceof EditText == false))
            return;

        EditText edit = (EditText) view;

        String str = edit.getEditableText().toString();

        Integer tag = (Integer) edit.getTag();
        InfoData data = _storedInfoData.elementAt(tag);

        storeData(str, data.info, data.ind, false);
    }

    /**
     * Entry point for CustomTextWatcher. The tag is a row index set at build time and is looked up
     * in the current _storedInfoData.
     */
    private void storeDataForEditable(Integer tag, Editable edit)
    {
        if (edit == null)
            return;

        String str = edit.toString();

        InfoData data = _storedInfoData.elementAt(tag);

        storeData(str, data.info, data.ind, false);
    }

    /**
     * Marks the screen as changed, trims the text and routes it by type. Array-like fields write
     * element dind, numbers and booleans use their own setters, and everything else is stored as
     * text. A field without a valid input object is skipped after the changed flag is set.
     */
    private void storeData(String data, RCJSONObject info, int dind, boolean isArr)
    {
        _changed = true;

        RCJSONObject inputData = info.jsonObjectFor("input");
        if ((inputData == null) || (inputData.valid() == false))
            return;

        String text = data.trim();

        String type = inputData.stringForKey("type");
        Boolean bval = inputData.booleanForKey("array");

        if (bval == null)
            bval = false;

        // Routing reads the type and array flag from "input", and also the top-level "textarray"
        // type derived in viewInfoFromData (authors, tags).
        if (type.equals("array") || type.equals("array-lookup") || (bval != null) && (bval == true) || "textarray".equals(info.stringForKey("type")))
            setStoredDataArrayText(info, text, dind);
        else
        if (type.equals("number"))
            setStoredDataNum(info, text);
        else
        if (type.equals("bool"))
            setStoredDataBool(info, text);
        else
            setStoredDataText(info, text);
    }

    /**
     * Returns the stored array at _path, splitting a stored string into an array if needed.
     * Without a usable stored value it returns the info's default value array, and otherwise a new
     * empty array, so callers always get an array.
     */
    protected RCJSONArray getStoredArray(RCJSONObject info)
    {
        Object      obj;
        String key = info.stringForKey("_path");
        RCJSONArray arr = info.arrayForKey("value");

        obj = _storedData.objectAtPath(key);
        if (obj != null)
        {
            if (obj instanceof RCJSONArray)
            {
                return((RCJSONArray) obj);
            }
            else
            if (obj instanceof String)
            {
                RCJSONArray rarr = Helpers.str2ArrayEmpty((String) obj);
                return (rarr);
            }
        }

        if (arr != null)
            return(arr);

        arr = new RCJSONArray();
        return(arr);
    }

    /**
     * Returns element ind of the stored array or split string. An index out of range, such as the
     * single placeholder row of an empty array, falls back to the info's value string and then to
     * an empty string.
     */
    protected String getStoredArrayValue(RCJSONObject info, int ind)
    {
        Object      obj;
        String key = info.stringForKey("_path");
        String value = info.stringForKey("value");

        obj = _storedData.objectAtPath(key);

        if (obj != null)
        {
            if (obj instanceof RCJSONArray)
            {
                RCJSONArray arr = (RCJSONArray) obj;
                if ((ind >= 0) && (ind < arr.length()))
                    return(arr.stringAt(ind));
            }
            else
            if (obj instanceof String)
            {
                RCJSONArray arr = Helpers.str2ArrayEmpty((String) obj);
                if ((ind >= 0) && (ind < arr.length()))
                    return(arr.stringAt(ind));
            }
        }

        if (value != null)
            return(value);
        return("");
    }

    /**
     * Plus only shows on the last row or on the single row of a short array, so loc is normally at
     * or past the end and an empty element is appended. Example: [a,b] becomes [a,b,""], which the
     * rebuild shows as a new empty row ready for typing.
     */
    private void buttonPlusTouched(Integer tag)
    {
        if (_canChange == false) return;

        int loc;
        InfoData idata;
        RCJSONArray arr;

        if ((tag == null) || (tag < 0) || (tag >= _storedInfoData.size()))
            return;

        idata = _storedInfoData.elementAt(tag);
        arr = getArrayFromId(tag);
        loc = idata.ind + 1;
        if (loc < arr.length())
            arr.put(loc, "");
        else
            arr.put("");

        storeArrayTo(tag, arr);

        _changed = true;
        reloadReferences(null);
    }

    /**
     * Normalises whatever is stored at the path into an RCJSONArray. An RCJSONArray is used as is,
     * a plain JSONArray is wrapped and a string is split by Helpers.str2ArrayEmpty; anything else,
     * or nothing, gives a new empty array.
     */
    private RCJSONArray getArrayFromPath(String key)
    {
        Object val;
        RCJSONArray arr;

        arr = null;
        val = _storedData.objectAtPath(key);
        if (val != null)
        {
            if (val instanceof RCJSONArray)
                arr = (RCJSONArray) val;
            else
            if (val instanceof JSONArray)
                arr = RCJSONArray.create((JSONArray) val);
            else
            if (val instanceof String)
            {
                arr = Helpers.str2ArrayEmpty((String) val);
            }
        }

        if (arr == null)
            arr = new RCJSONArray();

        return(arr);
    }

    /**
     * Finds the array behind a row index through that row's _path.
     */
    private RCJSONArray getArrayFromId(Integer tag)
    {
        InfoData idata;
        RCJSONArray arr;

        idata = _storedInfoData.elementAt(tag);
        RCJSONObject info = idata.info;
        String key = info.stringForKey("_path");

        arr = getArrayFromPath(key);

        return(arr);
    }

    /**
     * Paths under $.custom_metadata keep their values as strings: array and array-lookup fields go
     * through Helpers.array2Str, and other array rows, such as a text field flagged as an array,
     * are joined with commas. Other paths store the array itself. Example: [x,y] for a textarray
     * custom field is stored as "x,y".
     */
    private void storeArrayToPath(String key, String vtype, RCJSONArray arr)
    {
        boolean custf;
        boolean isArr;

        custf = key.indexOf("$.custom_metadata") == 0;
        isArr = vtype.equals("array-lookup") || vtype.equals("array");

        if (custf)
        {
            String str = (isArr ? Helpers.array2Str(arr) : Helpers.joined(arr, ","));
            _storedData.setObjectAtPath(str, key);
        }
        else
            _storedData.setObjectAtPath(arr, key);

        _changed = true;
    }

    /**
     * Takes the path and type from the row's info and passes them to storeArrayToPath.
     */
    private void storeArrayTo(Integer tag, RCJSONArray arr)
    {
        InfoData idata;
        String key;
        String vtype;

        idata = _storedInfoData.elementAt(tag);
        RCJSONObject info = idata.info;
        key = info.stringForKey("_path");
        vtype = info.stringForKey("type");
        storeArrayToPath(key, vtype, arr);
    }

    /**
     * Swaps the tapped element with the one before it; the first element, or an index past the
     * end, is left alone. Example: up on index 2 turns [a,b,c] into [a,c,b]. The list is then
     * rebuilt so the row texts follow the new order.
     */
    private void buttonUpTouched(Integer tag)
    {
        if (_canChange == false) return;

        int ind;
        int pind;
        InfoData idata;
        RCJSONArray arr;
        Object obj1, obj2;

        if ((tag == null) || (tag < 0) || (tag >= _storedInfoData.size()))
            return;

        arr = getArrayFromId(tag);
        if (arr == null)
            return;

        idata = _storedInfoData.elementAt(tag);
        ind = idata.ind;
        if ((ind <= 0) || (ind >= arr.length()))
            return;

        obj1 = arr.get(ind);
        pind = ind - 1;
        obj2 = arr.get(pind);

        arr.put(pind, obj1);
        arr.put(ind, obj2);

        storeArrayTo(tag, arr);
        _changed = true;
        reloadReferences(null);
    }

    /**
     * Swaps the tapped element with the next one; the last element cannot move down. Example: down
     * on index 0 turns [a,b,c] into [b,a,c].
     */
    private void buttonDownTouched(Integer tag)
    {
        if (_canChange == false) return;

        int ind;
        int pind;
        InfoData idata;
        RCJSONArray arr;
        Object obj1, obj2;

        if ((tag == null) || (tag < 0) || (tag >= _storedInfoData.size()))
            return;

        arr = getArrayFromId(tag);
        if (arr == null)
            return;

        idata = _storedInfoData.elementAt(tag);
        ind = idata.ind;
        if ((ind < 0) || (ind >= arr.length() - 1))
            return;

        obj1 = arr.get(ind);
        pind = ind + 1;
        obj2 = arr.get(pind);

        arr.put(pind, obj1);
        arr.put(ind, obj2);

        storeArrayTo(tag, arr);
        _changed = true;
        reloadReferences(null);
    }

    /**
     * Removes the tapped element and rebuilds the list. Removing the only element leaves an empty
     * array, which still shows one empty row.
     */
    private void buttonMinusTouched(Integer tag)
    {
        if (_canChange == false) return;

        int ind;
        InfoData idata;
        RCJSONArray arr;

        if ((tag == null) || (tag < 0) || (tag >= _storedInfoData.size()))
            return;

        arr = getArrayFromId(tag);
        if (arr == null)
            return;

        idata = _storedInfoData.elementAt(tag);
        ind = idata.ind;
        if (ind >= arr.length())
            return;

        arr.remove(ind);

        storeArrayTo(tag, arr);
        _changed = true;
        reloadReferences(null);
    }

    /**
     * Shows the field's lookups as a dialog titled with its label. A choice is written into the
     * EditText and stored; a field whose input has no lookups gets no dialog.
     */
    private void displayLookup(RCJSONObject field, EditText edit)
    {
        final RCJSONObject info = field.jsonObjectFor("input");
        if (info.valid() == false)
        { return; }

        RCJSONArray lookups = info.arrayForKey("lookups");
        if (lookups != null)
        {
            final EditText edit2 = edit;
            String label = info.stringForKey("label");
            if (label == null)
                label = "";

            MainActivity main = MainActivity.main();
            AlertDialog.Builder owner = new AlertDialog.Builder(main);

            owner.setTitle(label);

            CharSequence[] all_items_seq = new CharSequence[lookups.length()];
            for (int i=0; i < lookups.length(); i++)
            {
                all_items_seq[i] = lookups.stringAt(i);
            }

            owner.setItems(all_items_seq, (dialog, which) -> {
                dialog.dismiss();

                edit2.setText(all_items_seq[which]);

                _changed = true;
                // This explicit store is what saves array-lookup choices, because those rows have
                // no text watcher.
                storeDataForView(edit2);
            });
            owner.setNegativeButton(R.string.cancel, (dialog, index) -> {
                dialog.dismiss();
            });

            AlertDialog alert = owner.create();
            alert.show();
        }
    }

    /**
     * Opens a date picker that starts at the current date. A chosen date is shown in the medium
     * default format and stored through storeDataForDateView. DatePicker's month is zero-based,
     * the same as Calendar.set expects.
     */
    private void displayDatePicker(EditText edit)
    {
        if (MainActivity.isMainDestroyed())
        { return; }
        if (_canChange == false) return;

        final DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
        Calendar newCalendar = Calendar.getInstance();

        MainActivity activity = MainActivity.main();
        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);

                String text = dateFormatter.format(newDate.getTime());
                edit.setText(text);
                EditReferenceView.this._changed = true;

                EditReferenceView.this.storeDataForDateView(edit, newDate.getTime());
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Sends the hardware back key through the same unsaved-changes prompt and reports it as
     * handled.
     */
    public boolean onKeyBack()
    {
        touchedBack();
        return(true);
    }

    /**
     * Reloads the components every time the fragment resumes and turns syncing off while the
     * editor is open; onDestroy turns it back on.
     */
    @Override public void onResume()
    {
        super.onResume();

        View view = this.getView();
        if (view != null)
            loadComponents(view);
        MainActivity.main().disableSync(true);
    }

    /**
     * With unsaved edits, writes the chosen type into the working copy so the copy kept for a
     * later restore includes it.
     */
    @Override public void onPause()
    {
        super.onPause();

        if (_changed == true)
        {
            // When youre in a paused state - you need to save away all the data for restore
            setStoredData();
        }
    }

    /**
     * Drops the adapter so a recreated fragment builds a new one, and turns syncing back on.
     */
    @Override public void onDestroy()
    {
        super.onDestroy();

        _gridAdapter = null;
        MainActivity.main().disableSync(false);
    }

    /**
     * The small flags go into the bundle; the two JSON copies go into StoredViewSession under the
     * document id, where loadFromState reads them back.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState)
    {
        savedInstanceState.putString("_sourceDoc", _sourceDoc);
        savedInstanceState.putString("_activeType", _activeType);

        savedInstanceState.putString("_activeTypeKey", _activeTypeKey);
        savedInstanceState.putString("_activeTypeKeyPath", _activeTypeKeyPath);
        savedInstanceState.putBoolean("_customFieldsActive", _customFieldsActive);

        savedInstanceState.putBoolean("_canChange", _canChange);
        savedInstanceState.putBoolean("_changed", _changed);

        StoredViewSession.Companion.sessions().store(_sourceDoc, "storeddata", _storedData);
        StoredViewSession.Companion.sessions().store(_sourceDoc, "originalstoredata", _originalStoredData);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Applies a type picked in the dialog. The parser normalises the id, the type row shows the
     * type's name, with different title strings on tablets and phones, and the list is rebuilt for
     * the new type's fields. The type reaches the document data only later, through setStoredData.
     */
    protected void changeTypeFromState(RCJSONObject state)
    {
        String refType;
        String text;
        RelativeLayout refTypeLayout;

        _changed = true;

        refType = state.stringForKey("id");
        _activeType = _refsParser.setActiveType(refType);
        text = _refsParser.nameForType(_activeType);

        View view = this.getView();
        if (view == null)
            return;

        refTypeLayout = view.findViewById(R.id.editref_type);

        {
            MainActivity activity = MainActivity.main();
            if (MainActivity.isTablet)
                styleButton(refTypeLayout, activity.getString(R.string.manualref_title), text, true, false, false, MANREF_TYPE);
            else
                styleButton(refTypeLayout, activity.getString(R.string.manualref_title2), text, true, false, false, MANREF_TYPE);
        }

        reloadReferences(view);
    }

    /**
     * Switches the list to reference fields only when custom fields are showing, then restyles the
     * tabs and rebuilds the list.
     */
    private void touchedActivateRefFields(View v)
    {
        if (_customFieldsActive == true)
        {
            _totalItems = -1;
            _customFieldsActive = false;

            View view = this.getView();
            if (view != null)
            {
                setupCustomFields(view);
                reloadReferences(view);
            }
        }
    }

    /**
     * Switches the list to custom fields only when reference fields are showing; _totalItems is
     * reset so the rows are rebuilt for the new source.
     */
    private void touchedActivateCustomFields(View v)
    {
        if (_customFieldsActive == false)
        {
            _totalItems = -1;
            _customFieldsActive = true;

            View view = this.getView();
            if (view != null)
            {
                setupCustomFields(view);
                reloadReferences(view);
            }
        }
    }

    /**
     * Stores the switch state as yes or no, which setStoredDataBool turns into the strings true or
     * false. The change flag is set first, and a tag outside the row list is then ignored.
     */
    private void fieldSwitchChanged(CompoundButton view, boolean checked)
    {
        String       bval;
        Integer     tag;
        RCJSONObject info;
        InfoData    idata;

        _changed = true;

        tag = (Integer) view.getTag();
        if ((tag == null) || (tag < 0) || (tag >= _storedInfoData.size()))
            return;

        idata  = _storedInfoData.elementAt(tag);
        info = idata.info;

        bval = (view.isChecked() == true) ? "yes" : "no";

        setStoredDataBool(info, bval);
    }

    /**
     * Ignores taps while loading or after a save, and taps whose tag is not a current row index.
     * Lookup and array-lookup rows get the lookup list, and every other picker field is treated as
     * a date.
     */
    private void displayPicker(EditText edit)
    {
        Object tag = edit.getTag();

        if (_active == false) return;
        if (tag == null) return;

        Integer ti = (Integer) tag;
        if ((ti < 0) || (ti >= _storedInfoData.size())) return;

        InfoData data = _storedInfoData.get(ti);
        if (data == null) return;

        RCJSONObject info = data.info;
        if (info == null) return;

        String type = info.stringForKey("type");
        if (type.equals("lookup") || type.equals("array-lookup"))
        {
            displayLookup(info, edit);
            return;
        }
        displayDatePicker(edit);
    }

    /**
     * Normalises the stored value at _path into an array and asks it to compact itself. Only when
     * compact reports a change is the array written back, in the same form storeArrayToPath uses.
     * Missing and empty arrays are skipped.
     */
    private void compactArrayFor(RCJSONObject info, boolean spc)
    {
        String key;
        RCJSONArray arr;
        String str;
        String type;
        boolean custf;
        boolean isArr;

        key = info.stringForKey("_path");

        Object val = _storedData.objectAtPath(key);
        if (val == null)
            return;

        arr = null;
        if (val instanceof RCJSONArray)
            arr = (RCJSONArray) val;
        else
        if (val instanceof String)
            arr = Helpers.str2ArrayEmpty((String) val);

        if ((arr == null) || (arr.length() == 0))
            return;
        if (arr.compact() == false)
            return;

        type = info.stringForKey("type");

        custf = key.indexOf("$.custom_metadata") == 0;
        isArr = type.equals("array-lookup") || type.equals("array");

        if (custf)
        {
            str = (isArr ? Helpers.array2Str(arr) : Helpers.joined(arr, ","));
            _storedData.setObjectAtPath(str, key);
        }
        else
            _storedData.setObjectAtPath(arr, key);
    }

    /**
     * Visits each row of the last list build, so an array field with several elements is processed
     * once per row, and only fields listed in the current mode are covered.
     */
    private void compactArrays(boolean spc)
    {
        for (InfoData idata : _storedInfoData)
        {
            RCJSONObject info = idata.info;

            String type = info.stringForKey("type");

            if (type.equals("textarray") || type.equals("array") || type.equals("array-lookup"))
                compactArrayFor(info, spc);
        }
    }

    /**
     * In editable mode the field label shows only while the field has a value. In read-only mode
     * the label always shows and the first input found is checked by id (date, then lookup, then
     * plain input) and has its hint cleared.
     */
    private void updateLabelState(View area, String val)
    {
        TextView label = area.findViewById(R.id.editref_labeled_label);
        if (label == null)
            return;

        if (_canChange == false)
        {
            label.setVisibility(View.VISIBLE);
            View edit = area.findViewById(R.id.editref_labeled_date_edit);
            if (edit instanceof EditText)
            {
                ((EditText)edit).setHint("");
                return;
            }
            edit = area.findViewById(R.id.editref_labeled_lookup_edit);
            if (edit instanceof EditText)
            {
                ((EditText)edit).setHint("");
                return;
            }
            edit = area.findViewById(R.id.editref_labeled_input_edit);
            if (edit instanceof EditText)
            {
                ((EditText)edit).setHint("");
                return;
            }
            return;
        }

        label.setVisibility(((val == null) || (val.length() == 0)) ? View.INVISIBLE : View.VISIBLE);
        return;
    }

    /**
     * Sends one analytics event listing the keys of the object importData returned; nothing is
     * sent when that object has no keys.
     */
    private void sendMixPanelEvent(RCJSONObject diff)
    {
        RCJSONArray keys;

        keys = RCJSONArray.fromVector(diff.allKeys(true));
        if (keys.length() <= 0) return;
        RCMixpanel.Companion.instance().sendProp(RCMixpanel.Event.ITEM_PROP_EDITED, "Edit Reference", "property_type", keys);
    }
}
