/*
 * Edits the user's full name. loadComponents fills the text field from stored user data and
 * records the original name. When the view is asked to close, an empty or unchanged name lets it
 * close; otherwise an update request is sent and closing is refused. The request listener
 * re-enables the screen, stores the name locally on success or shows an alert, marks the view
 * saved and closes it again, which now passes.
 */
package com.renvira.mobile.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.protocol.DataRequest;
import com.renvira.mobile.protocol.UpdateUserRequest;

public class SettingsNameView extends SettingsBaseView {

    private DataRequest.DataRequestListener _listener = new DataRequest.DataRequestListener() {
        @Override public void requestStart(DataRequest r, int result) {

        }
        // requestStart does nothing because saveData has already shown busy and disabled the
        // parent view before starting the request.
        @Override public void requestEnd(DataRequest r, int result) {
            setBusy(false);
            final View v = MainActivity.main().findViewById(R.id.settings_parent_view);
            if (v != null) {
                v.setEnabled(true);
            }
            if (result == DataRequest.RequestStatusOk) {
                saveNewData();
            } else if (result == DataRequest.RequestStatusNoConn) {
                Helpers.showAlert(R.string.internet_connection_error,R.string.account_title);
            } else if (r.resultError == null || r.resultError.length() == 0) {
                Helpers.showAlert(R.string.account_update_error,R.string.account_title);
            } else {
                Helpers.showAlert(r.resultError,MainActivity.main().getString(R.string.account_title));
            }
            // _saved is set on every outcome, so the closeView call below passes viewShouldClose
            // even after a failure, and an unsent edit is dropped.
            _saved = true;
            closeView();
        }
        @Override public void requestData(DataRequest r, Object data) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_name_view, null);

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v,savedInstanceState);
        loadComponents(v);
    }

    @Override
    protected void loadComponents(View v) {
        super.loadComponents(v);
        if (v == null)
            return;
        setViewTitle(v, R.string.settings_back, true);

        final RCJSONObject data = Settings.Companion.getUserData();
        final RCJSONObject user = data.getJSONObject("user");

        // Name

        String name = user.getString("full_name");
        _userData = data;
        _originalName = name;
        final EditText text = v.findViewById(R.id.settings_name_edit);
        if (text != null && name != null) {
            text.setText(name);
        }
    }

    @Override
    protected boolean viewShouldClose() {
        if (_saved)
            return true;

        final EditText text = MainActivity.main().findViewById(R.id.settings_name_edit);
        if (text != null) {
            String name = text.getEditableText().toString();
            // The text is not trimmed, so a name of only spaces counts as a change and is sent.
            if (name == null ||  name.equals(_originalName) || name.length() == 0) {
                return true;
            }
            saveData();
            return false;
        }
        return true;
    }

    private void saveData() {
        final EditText text = MainActivity.main().findViewById(R.id.settings_name_edit);
        if (text == null)
            return;
        final String name = text.getEditableText().toString();
        final View v = MainActivity.main().findViewById(R.id.settings_parent_view);
        if (v != null) {
            v.setEnabled(false);
        }
        this.setBusy(true);
        // Only the name argument is filled; every other field argument is null.
        UpdateUserRequest.request(null, null, null, name, null, null, null, null, _listener).start();
    }

    private void saveNewData() {
        // full_name is written into the user object taken from _userData, which loadComponents
        // set; then the whole _userData is serialized and handed to setupUser.
        final RCJSONObject user = _userData.getJSONObject("user");

        // Name
        final EditText text = MainActivity.main().findViewById(R.id.settings_name_edit);
        if (text == null)
            return;
        final String name = text.getEditableText().toString();
        // An empty name is not written, so the stored full_name keeps its earlier value.
        if (name != null && name.length() > 0) {
            user.putObject("full_name", name);
        }

        String datastr = _userData.toString();
        Settings.Companion.setupUser(datastr,null);
    }

}
