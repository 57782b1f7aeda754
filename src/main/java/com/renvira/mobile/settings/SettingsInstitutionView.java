/*
 * Lets the user set their institution: one text field holds the institution name, and a search
 * field filters a grid of institutions supplied by InstitutionProxies. Tapping a grid cell copies
 * its name into the field. When that institution has no usable proxy address, the user is asked
 * for a custom proxy URL. The name is sent to the server only when the view is about to close and
 * the text differs from the value loaded at start. The request listener then stores the new name
 * in the local user data and closes the view.
 */
package com.renvira.mobile.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.InstitutionProxies;
import com.renvira.mobile.protocol.DataRequest;
import com.renvira.mobile.protocol.UpdateUserRequest;

import java.util.Vector;

public class SettingsInstitutionView extends SettingsBaseView {

    private GridItemAdapter _gridAdapter;
    /**
     * Names shown in the grid, rebuilt by filterData. _filteredDataIndexes holds, at the same
     * position, each name's index in InstitutionProxies.
     */
    private Vector<String> _filteredData  = new Vector<>();
    private Vector<Integer> _filteredDataIndexes = new Vector<>();
    /**
     * Current search text, lowercased only when filtering.
     */
    private String _filterString = "";

    private int _stride = 2;
    /**
     * Grid position to highlight, or -1 for none. It is set by filterData from InstitutionProxies
     * and by a tap.
     */
    private int _selectedInstIndex = -1;

    /**
     * The highlighted cell, kept so its background can be cleared when another cell is tapped or
     * the text is cleared.
     */
    private View _lastSelectedView = null;

    /* ----------------------------------------------------------------------------------------- */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_institution_view, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // loadComponents must run first: it sets _originalInstitution, which filterData passes on
        // to mark the current institution.
        loadComponents(view);

        // The grid is looked up in the activity, not in view. Without it, no adapter is set up and
        // no filtering runs here.
        GridView lv = (GridView)MainActivity.main().findViewById(R.id.settings_inst_list);
        if (lv == null)
            return;

        lv.setFastScrollEnabled(true);

        lv.requestFocus();

        // The adapter reads the filtered vectors directly, so filterData only has to notify it.
        lv.setAdapter(_gridAdapter = new GridItemAdapter(MainActivity.main()));
        filterData();
    }

    @Override
    protected void loadComponents(View view) {
        super.loadComponents(view);
        if (view == null)
            return;

        // The current institution comes from the cached user data's "user" object and becomes the
        // baseline that viewShouldClose compares against.
        RCJSONObject userDict = Settings.Companion.getUserData();
        RCJSONObject d = userDict.getJSONObject("user");
        String settingsInst = d.getString("institution");

        setViewTitle(view, R.string.settings_back, true);

        _userData = userDict;
        _originalInstitution = settingsInst;

        CustomEditText edit = view.findViewById(R.id.settings_inst_edit);
        if (edit != null && settingsInst != null) {
            edit.setText(settingsInst);
            edit.filterEmoji = true;
        }

        // Clearing the institution field also removes the grid highlight.
        edit.addCustomTextWatcher(new CustomEditText.CustomTextWatcher() {
            @Override
            public void onTextCleared() {
                edit.setText("");
                if (_lastSelectedView != null)
                    _lastSelectedView.setBackgroundResource(R.drawable.null_solid);

                _lastSelectedView = null;
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // do nothing here
            }

            @Override
            public void afterTextChanged(Editable s) {
                // do nothing here
            }
        });

        CustomEditText searchEdit = view.findViewById(R.id.settings_intsearch_edit);
        searchEdit.addCustomTextWatcher(new CustomEditText.CustomTextWatcher() {
            @Override
            public void onTextCleared() {
                searchEdit.setText("");
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // do nothing here
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit of the search text refilters the grid.
                _filterString = s.toString();
                filterData();
            }
        });

    }

    @Override
    protected boolean viewShouldClose() {
        // Once a save request has finished, the view may close.
        if (_saved)
            return true;

        CustomEditText edit = MainActivity.main().findViewById(R.id.settings_inst_edit);

        if (edit != null) {
            String currInst = edit.getEditableText().toString();

            // A changed name starts the save and keeps the view open, and the request listener
            // closes it later. Example: original "A" and field "B", so the request is sent and
            // false is returned; requestEnd then sets _saved and closes the view.
            if (!currInst.equals(_originalInstitution)) {
                saveData();
                return false;
            }
        }

        return true;
    }

    private DataRequest.DataRequestListener _listener = new DataRequest.DataRequestListener() {
        @Override
        public void requestStart(DataRequest req, int flags) {

        }

        @Override
        public void requestData(DataRequest req, Object data) {

        }

        // Runs when the update request ends. flags is 1 on success and -4 on a connection error.
        // Any other value shows the server's error text if there is one, else a generic error.
        @Override
        public void requestEnd(DataRequest req, int flags) {
            MainActivity main = MainActivity.main();
            // Undoes the busy state and the disabled parent view that saveData set up.
            setBusy(false);

            View bkview = main.findViewById(R.id.settings_parent_view);
            if (bkview != null)
                bkview.setEnabled(true);

            if (flags == 1) {
                saveNewData();
            }
            else if (flags == -4) {
                Helpers.showAlert(R.string.internet_connection_error, R.string.account_title);
            }
            else if (req.resultError != null && req.resultError.length() > 0) {
                Helpers.showAlert(req.resultError, MainActivity.main().getString(R.string.account_title));
            }
            else {
                Helpers.showAlert(R.string.account_update_error, R.string.account_title);
            }
            // The view closes in every outcome, errors included, and _saved lets viewShouldClose
            // return true.
            _saved = true;
            closeView();
        }
    };

    /**
     * Disables the parent view and shows the busy state until requestEnd. Only the institution
     * argument of the user update is filled.
     */
    private void saveData() {
        EditText edit = MainActivity.main().findViewById(R.id.settings_inst_edit);
        if (edit == null)
            return;

        String inst = edit.getEditableText().toString();

        setBusy(true);

        View bkview = MainActivity.main().findViewById(R.id.settings_parent_view);
        if (bkview != null)
            bkview.setEnabled(false);

        UpdateUserRequest.request(null, null, null, null, inst, null, null, null, _listener).start();
    }

    /**
     * Writes the entered name into the cached user dictionary and reloads the user from its JSON
     * string. An empty name leaves the stored value unchanged.
     */
    private void saveNewData() {
        RCJSONObject d = _userData.getJSONObject("user");

        EditText edit = MainActivity.main().findViewById(R.id.settings_inst_edit);
        if (edit == null)
            return;

        String inst = edit.getEditableText().toString();
        if (inst != null && inst.length() > 0)
            d.putObject("institution", inst);

        String userDict = _userData.toString();
        Settings.Companion.setupUser(userDict, null);
    }

    /**
     * Fresh vectors are created on each call instead of clearing the old ones. InstitutionProxies
     * fills both and returns the position to highlight, which replaces the reset to -1.
     */
    private void filterData() {

        _filteredData = new Vector<String>();
        _filteredDataIndexes = new Vector<Integer>();

        String filter = _filterString.toLowerCase();
        _selectedInstIndex = -1;

        _selectedInstIndex = InstitutionProxies.instance().getProxies(filter, _filteredData, _filteredDataIndexes, _originalInstitution);

        _gridAdapter.notifyDataSetChanged();
    }

    private void setNewValue(View view) {
        CustomEditText edit = MainActivity.main().findViewById(R.id.settings_inst_edit);

        // The cell's tag is its grid position, set in getView, and it maps through
        // _filteredDataIndexes to the proxy entry.
        int itemIdx = (Integer)view.getTag();
        if (edit != null)
            edit.setText(_filteredData.get(itemIdx));

        int actualIdx = _filteredDataIndexes.get(itemIdx);
        String val = InstitutionProxies.instance().getAddressVal(actualIdx);
        String name = InstitutionProxies.instance().getNameVal(actualIdx);

        _selectedInstIndex = itemIdx;

        // An address that is null or shorter than two characters counts as missing, so the user is
        // asked for a custom proxy and shown an explanation.
        if (val == null || val.length() < 2) {
            inputCustomProxy(name);
            Helpers.showAlert(R.string.settings_proxcust_message, R.string.settings_proxcust_title);
        }
    }

    /**
     * Prefills any custom proxy already stored for the name. OK stores non-empty input only when
     * Helpers.isUriCorrect accepts it and otherwise shows an error; empty input stores nothing.
     */
    private void inputCustomProxy(final String instName) {
        if (MainActivity.isMainDestroyed())
            return;

        String proxy = Settings.Companion.getCustomProxy(instName);

        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.main());
        final EditText input = new EditText(MainActivity.main());

        input.setSingleLine();

        if (proxy != null && proxy.length() > 0)
            input.setText(proxy);

        alert.setView(input);
        alert.setTitle(R.string.settings_proxcust_label);

        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int max_items) {
                dialog.dismiss();
                final String proxy = input.getEditableText().toString();
                if (proxy.length() > 0) {
                    if (Helpers.isUriCorrect(proxy))
                        Settings.Companion.storeCustomProxy(proxy, instName);
                    else
                        Helpers.showAlert(R.string.settings_proxcust_desc, R.string.settings_proxcust_error);
                }
            }
        });

        alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.show();
    }

    View.OnClickListener _itemClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Only one cell stays highlighted: the previous one is reset before the new one is
            // marked.
            if (_lastSelectedView != null)
                _lastSelectedView.setBackgroundResource(R.drawable.null_solid);

            _lastSelectedView = v;
            _lastSelectedView.setBackgroundResource(R.drawable.settings_button_back_norm);
            setNewValue(v);
        }
    };

    public class GridItemAdapter extends BaseAdapter {

        public GridItemAdapter(Context ctx) {

        }

        public int getCount() {
            return _filteredData.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled cells are reset to the plain background, retagged with their new position, and
         * highlighted only if they hold the selected position. Binding the selected cell also
         * makes it _lastSelectedView.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = MainActivity.main().getLayoutInflater();
                convertView = inflater.inflate(R.layout.settings_list_item, parent, false);
                convertView.setClickable(true);
                convertView.setOnClickListener(_itemClicked);
            }
            else {
                convertView.setBackgroundResource(R.drawable.null_solid);
            }

            convertView.setTag( position );

            TextView tv = convertView.findViewById(R.id.simplelist_item_text);
            tv.setText(_filteredData.get(position));

            if (position == _selectedInstIndex) {
                convertView.setBackgroundResource(R.drawable.settings_button_back_norm);
                _lastSelectedView = convertView;
            }
            else {
                convertView.setBackgroundResource(R.drawable.null_solid);
            }

            return convertView;
        }

        /* ------------------------------------------------------------------------------------- */
        @Override
        protected void finalize() throws Throwable
        {
            super.finalize();
        }
    }

}
