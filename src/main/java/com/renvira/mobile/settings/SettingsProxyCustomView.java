/*
 * Edits a custom proxy address. loadComponents fills the field from the cached custom address or,
 * failing that, from a stored "Custom:" proxy setting, and onResume repeats this each time the
 * view is shown. When the view is asked to close, viewShouldClose writes the result straight to
 * the proxy setting, with no network request.
 */
package com.renvira.mobile.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.misc.Helpers;

import java.util.Locale;

public class SettingsProxyCustomView extends SettingsBaseView {

	private String _originalAddress = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings_customprox_view, null);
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
		
		String proxy = Settings.Companion.getProxySetting();
		String cachedAddress = Settings.Companion.getProxyCustomCached();
		CustomEditText edit = (CustomEditText)view.findViewById(R.id.settings_proxy_edit);

		String text = "";
		
		// A cached custom address takes precedence. Otherwise a stored custom proxy setting is shown
		// without its "Custom:" prefix, e.g. "Custom:host:8080" shows as "host:8080".
		if (cachedAddress == null || cachedAddress.length() == 0) {
			if (proxy != null && proxy.startsWith("Custom:")) {
				text = proxy.replace("Custom:", "");
			}
		} else {
			text = cachedAddress;
		}
		
		if (edit != null) {
			edit.setText(text);
			edit.filterEmoji = true;
		}

		_originalAddress = text;
	}

	@Override
	protected boolean viewShouldClose() {
		CustomEditText edit = (CustomEditText)MainActivity.main().findViewById(R.id.settings_proxy_edit);
		if (edit == null) return true;
		
		// Surrounding spaces are trimmed before validation, so a field holding only spaces counts
		// as empty.
		String text = edit.getEditableText().toString().trim();

		if (text != null && text.length() > 0) {
			// An address that fails Helpers.isUriCorrect shows an alert and returns false, so
			// nothing is saved.
			if (Helpers.isUriCorrect(text) == false) {
				Helpers.showAlert(R.string.settings_proxcust_desc, R.string.settings_proxcust_error);
				return false;
			}
			
			// The address is stored with the prefix that loadComponents strips. For example,
			// "host:8080" is saved as "Custom:host:8080".
			String proxyAddress = String.format(Locale.ENGLISH, "Custom:%s", text);
			Settings.Companion.saveProxySetting(proxyAddress);
		} else {
			// An empty field switches the proxy setting to "None" rather than keeping the old
			// custom value.
			Settings.Companion.saveProxySetting("None");
		}

		return true;
	}

    @Override
    public void onResume() {
    	super.onResume();
    
		if (getView() == null) return;
    	
		// Reload the fields each time the view is shown again
		loadComponents(getView());
    }
}
