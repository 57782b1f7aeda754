/*
 * Screen for changing the account e-mail. loadComponents fills the field with the stored address.
 * When the user leaves, viewShouldClose either closes at once or starts an UpdateUserRequest and
 * keeps the screen open. The request's listener re-enables the screen, reports the result, stores
 * the new address only on success, marks the view saved and closes it.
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

public class SettingsEmailView extends SettingsBaseView {
    // ========================================================================================
    // region LifeCycle
    // ========================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.settings_email_view, null);
    }
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadComponents(view);
    }
// endregion

    // ========================================================================================
    // region Loading
    // ========================================================================================
    @Override
    protected void loadComponents(View view) {
        super.loadComponents(view);
        if(view == null) return;

        RCJSONObject data = Settings.Companion.getUserData();
        String email = Settings.Companion.getUserEmail();
        // The loaded data and address are kept in the base class fields; the original e-mail is
        // the baseline for detecting a change.
        _userData = data;
        _originalEmail = email;


        EditText textField = (EditText) view.findViewById(R.id.settings_email_edit);
        if(textField != null && email != null)
            textField.setText(email);

        setViewTitle(view, R.string.settings_back, true);
    }

    @Override
    protected boolean viewShouldClose() {
        // After a save has run, closing is always allowed.
        if(_saved) return true;
        EditText textField = (EditText) MainActivity.main().findViewById(R.id.settings_email_edit);
        if(textField != null) {
            String email = textField.getEditableText().toString();
            // An unchanged address closes without a request.
            if( email.equals(_originalEmail))
                return true;
            // An invalid address shows an alert and still closes, so nothing is saved.
            if( ! Helpers.isValidEmail(email)) {
                Helpers.showAlert(R.string.settings_email_desc, R.string.settings_email_label);
                return true;
            }

            // Returning false keeps the screen open; requestEnd closes it once the request
            // finishes.
            saveData();
            return false;
        }
        return true;
    }

    private void saveData() {
        EditText textField = (EditText) MainActivity.main().findViewById(R.id.settings_email_edit);
    if(textField == null) return;

        String email = textField.getEditableText().toString();

        // The parent view is disabled while the request runs, and requestEnd enables it again.
        setBusy(true);
        View parent = MainActivity.main().findViewById(R.id.settings_parent_view);
        if(parent != null)
            parent.setEnabled(false);

        // Only the e-mail argument is filled; every other argument is passed as null.
        UpdateUserRequest.request(email, null, null, null, null, null, null, null, _listener).start();
    }

    private DataRequest.DataRequestListener _listener = new DataRequest.DataRequestListener() {
        @Override public void  requestStart(DataRequest request, int when) {}
        @Override public void requestEnd(DataRequest request, int result) {
            MainActivity main = MainActivity.main();
            setBusy(false);
            View parent = main.findViewById(R.id.settings_parent_view);
            if(parent != null)
                parent.setEnabled(true);
             // Only a successful request stores the new address locally; every other result only
             // shows an alert.
             if (result == DataRequest.RequestStatusOk) {
                saveNewData();
            } else if(result == DataRequest.RequestStatusNoConn) {
                Helpers.showAlert(R.string.internet_connection_error, R.string.account_title);
            } else if (request.resultError != null && request.resultError.length() > 0) {
                Helpers.showAlert(request.resultError, main.getString(R.string.account_title));
            } else {
                 Helpers.showAlert(R.string.account_update_error, R.string.settings_email_desc);
            }
            // Every outcome, failures included, marks the view saved and closes it, so the later
            // close is not blocked by viewShouldClose.
            _saved = true;
            closeView();
        }
        @Override public void requestData(DataRequest request, Object data) {}
    };

    private void saveNewData() {
        EditText textField = (EditText) MainActivity.main().findViewById(R.id.settings_email_edit);
        if(textField == null) return;

        // The address is read from the field again rather than taken from the request.
        String email =textField.getEditableText().toString();
        // The e-mail is stored with null as the first argument to setupUser.
        Settings.Companion.setupUser(null, email);
    }

// endregion
}
