/*
 * Lets the user change the account password: loadComponents caches the stored user data, and
 * viewShouldClose checks the three fields whenever the view is asked to close. A valid entry
 * starts an UpdateUserRequest through saveData and returns false. _listener then restores the UI,
 * reports any failure, sets _saved and calls closeView, so the next viewShouldClose call returns
 * true at once.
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
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.protocol.DataRequest;
import com.renvira.mobile.protocol.UpdateUserRequest;

public class SettingsPasswordView extends SettingsBaseView {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings_password_view, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loadComponents(view);
	}

	@Override
	protected void loadComponents(View view) {
		super.loadComponents(view);
		if (view == null) return;
		setViewTitle(view, R.string.settings_back, true);

		_userData = Settings.Companion.getUserData();
	}
	
	@Override
	protected boolean viewShouldClose() {
		// _saved is set only by the listener after a request ends, so the close triggered by
		// closeView passes straight through.
		if (_saved) return true;
		
		EditText newEdit = (EditText)MainActivity.main().findViewById(R.id.settings_pass_new_edit);
		EditText verEdit = (EditText)MainActivity.main().findViewById(R.id.settings_pass_ver_edit);
		EditText curEdit = (EditText)MainActivity.main().findViewById(R.id.settings_pass_cur_edit);
		
		if (newEdit == null || verEdit == null || curEdit == null) return true;
		
		String current = curEdit.getEditableText().toString();
		String fresh = newEdit.getEditableText().toString();
		String verify = verEdit.getEditableText().toString();
		
		// All three fields empty means nothing was attempted, so the view closes.
		if (current.length() == 0 && fresh.length() == 0 && verify.length() == 0) {
			return true;
		}

		// The current password needs at least five characters. For example, "abc" shows the alert
		// and returns false whatever the new fields hold.
		if (current.length() < 5) {
			Helpers.showAlert(R.string.register_passwords_old, R.string.account_title);

			return false;
		}
		
		// Only a new password of five or more characters that equals the verify field is sent.
		// Returning false defers closing until the request ends.
		if (fresh.length() > 0 && verify.length() > 0 && fresh.equals(verify) && fresh.length() >= 5) {
			this.saveData();
			return false;
		}	
		
		if (fresh.length() == 0) {
			return true;
		}
		
		// The mismatch and short-length alerts below can both fire. For example, "abc" against
		// "abcd" shows both, and the method still returns true without saving.
		if (fresh.equals(verify) == false) {
			Helpers.showAlert(R.string.register_passwords_error, R.string.account_title);
		}

		if (fresh.length() < 5 && fresh.length() > 0) {
			Helpers.showAlert(R.string.register_passwords_short, R.string.account_title);			
		}
		
		return true;
	}
	
	private void saveData() {
		EditText newEdit = (EditText)MainActivity.main().findViewById(R.id.settings_pass_new_edit);
		EditText curEdit = (EditText)MainActivity.main().findViewById(R.id.settings_pass_cur_edit);
		
		if (newEdit == null || curEdit == null) return;
		
		String old = curEdit.getEditableText().toString();
		String fresh = newEdit.getEditableText().toString();
		
		// The parent view is disabled while the request runs; requestEnd re-enables it on every
		// outcome.
		this.setBusy(true);
		View view = MainActivity.main().findViewById(R.id.settings_parent_view);
		if (view != null) view.setEnabled(false);
		
		UpdateUserRequest.request(null, fresh, old, null, null, null, null, null, _listener).start();
	}

	private void saveNewData() {
		EditText verEdit = (EditText)MainActivity.main().findViewById(R.id.settings_pass_ver_edit);

		if (verEdit == null) return;
		
		verEdit.getEditableText().toString();

		Settings.Companion.setupUser(null, null);
	}

    private DataRequest.DataRequestListener _listener = new DataRequest.DataRequestListener() {

		@Override
		public void requestStart(DataRequest request, int status) {}

		@Override
		public void requestEnd(DataRequest request, int status) {
			MainActivity activity = MainActivity.main();
			
			setBusy(false);
			
			View view = activity.findViewById(R.id.settings_parent_view);
			if (view != null) view.setEnabled(true);
			
			if (status == DataRequest.RequestStatusOk) {
				saveNewData();
			} else {
				// A no-connection alert comes first, then the server message in resultError if it
				// is non-empty, then a generic update error.
				if (status == DataRequest.RequestStatusNoConn) {
					Helpers.showAlert(R.string.internet_connection_error, R.string.account_title);
				} else if (request.resultError != null && request.resultError.length() > 0) {
					Helpers.showAlert(request.resultError, MainActivity.main().getString(R.string.account_title));
				} else {
					Helpers.showAlert(R.string.account_update_error, R.string.account_title);
				}
			}
			
			// Closing happens on success and failure alike. Setting _saved first makes
			// viewShouldClose return true instead of sending again.
			_saved = true;
			closeView();
		}

		@Override
		public void requestData(DataRequest request, Object data) {}
    };
}
