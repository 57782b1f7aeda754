/*
 * Settings screen where the user picks an institution proxy, a custom proxy or no proxy for their
 * account. Each button's tap is routed by an integer tag to a handler that writes the proxy
 * setting and redraws the buttons; loadComponents rebuilds the labels and puts the selection arrow
 * on the active choice. Nothing is sent to the server until the screen tries to close:
 * viewShouldClose then runs saveData, which posts the proxy and its mode. The request listener
 * re-enables the screen, reports any error, sets _saved and closes again, and that second close
 * goes through.
 */
package com.renvira.mobile.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.InstitutionProxies;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.protocol.DataRequest;
import com.renvira.mobile.protocol.UpdateUserRequest;

import java.util.Locale;

public class SettingsLibraryProxyView extends SettingsBaseView {
    /**
     * Static, so every instance of this screen shares it and it outlives any single view; set by
     * each handler and cleared once a save request is started.
     */
    private static boolean _changed = false;

    /**
     * Passed to styleButton with each button and compared with the clicked view's tag in onClick;
     * any other tag, or a tag that is not an Integer, goes to the base class.
     */
    private static final int SETTINGS_PROXY_INST = 1;
    private static final int SETTINGS_PROXY_CUSTOM = 2;
    private static final int SETTINGS_PROXY_NONE = 3;

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof Integer) {
            int action = (Integer) v.getTag();

            if (action == SETTINGS_PROXY_INST) {
                touchedInstitution();
            } else if (action == SETTINGS_PROXY_CUSTOM) {
                touchedCustom();
            } else if (action == SETTINGS_PROXY_NONE) {
                touchedNone();
            } else {
                super.onClick(v);
            }
        } else {
            super.onClick(v);
        }
    }

    private void touchedInstitution() {
        // With no custom or institution address for the user's institution, only an alert is shown
        // and the stored setting is left as it was.
        if (!hasProxy()) {
            Helpers.showAlert(R.string.settings_proxcust_message, R.string.settings_proxcust_title);
            return;
        }

        // An empty setting is neither "None" nor starts with "Custom:", so saveData takes its
        // institution branch for it.
        Settings.Companion.saveProxySetting("");

        loadComponents(this.getView());
        _changed = true;
    }

    private void touchedCustom() {
        // The flag is set before the custom screen does anything, so closing this screen later
        // always sends a save, even if nothing was entered there.
        MainActivity.views().pushView(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_SettingsMain), SettingsProxyCustomView.class, new Bundle(), true);
        _changed = true;
    }

    private void touchedNone() {
        // saveData tests for this exact string to choose "no_proxy".
        Settings.Companion.saveProxySetting("None");

        loadComponents(this.getView());
        _changed = true;
    }

    @Override
    protected void loadComponents(View view) {
        try {
            super.loadComponents(view);

            if (view == null)
                return;

            // Title
            setViewTitle(view, R.string.settings_back, true);

            // Any exception here, such as a missing "user" or "institution" entry, goes to the
            // catch below, which leaves the remaining buttons unstyled.
            String instName = Settings.Companion.getUserData().getJSONObject("user").getString("institution");
            MainActivity main = MainActivity.main();

            boolean hasInstProxy = hasProxy();
            String custProxy = Settings.Companion.getCustomProxy(instName);
            String instProxy = InstitutionProxies.instance().getProxyAddress(instName);
            if ((custProxy != null && custProxy.length() > 0) || (instProxy != null && instProxy.length() > 0)) {
                hasInstProxy = true;
            }

            RelativeLayout btnInst = view.findViewById(R.id.settings_button_proxy_inst);
            // The disabled state is only set when an address exists: enabled with the institution
            // name as its label, disabled if that name is empty.
            if (!hasInstProxy) {
                styleButton(btnInst, main.getString(R.string.settings_select_noaddr), null, null, false, false, SETTINGS_PROXY_INST, 1);
            } else {
                if (instName != null && instName.length() > 0) {
                    styleButton(btnInst, instName, null, null, false, false, SETTINGS_PROXY_INST, 1);
                    btnInst.setEnabled(true);
                } else {
                    styleButton(btnInst, main.getString(R.string.settings_select_inst), null, null, false, false, SETTINGS_PROXY_INST, 1);
                    btnInst.setEnabled(false);
                }
            }

            RelativeLayout btnNone = view.findViewById(R.id.settings_button_proxy_none);
            if (btnNone != null) {
                styleButton(btnNone, MainActivity.main().getString(R.string.proxy_none), null, null, false, false, SETTINGS_PROXY_NONE, 6);
            }

            String custDesc = Settings.Companion.getProxyCustomCached();
            RelativeLayout btnCust = view.findViewById(R.id.settings_button_proxy_custom);
            if (custDesc != null && custDesc.length() > 0) {
                String label = String.format(Locale.ENGLISH, "%s%s", MainActivity.main().getString(R.string.settings_proxcust_label), custDesc);
                styleButton(btnCust, label, null, null, false, false, SETTINGS_PROXY_CUSTOM, 4);
            } else {
                String label = MainActivity.main().getString(R.string.settings_proxcust_label_new);
                styleButton(btnCust, label, null, null, false, false, SETTINGS_PROXY_CUSTOM, 4);
            }

            String setting = Settings.Companion.getProxySetting();
            String proxyName = Settings.Companion.getProxyName();
            // The arrow goes to the first match. Custom wins if the setting starts with "Custom".
            // Institution wins if an address exists and the proxy name is non-empty and does not
            // start with the localized "none" text. Otherwise None gets it, e.g. for an empty
            // proxy name.
            if (setting != null && setting.startsWith("Custom")) {
                styleButtonArrow(btnInst, null);
                styleButtonArrow(btnCust, "select_regular");
                styleButtonArrow(btnNone, null);
            } else if (hasInstProxy && proxyName != null && proxyName.length() > 0 && !proxyName.startsWith(MainActivity.main().getString(R.string.proxy_none))) {
                styleButtonArrow(btnInst, "select_regular");
                styleButtonArrow(btnCust, null);
                styleButtonArrow(btnNone, null);
            } else {
                styleButtonArrow(btnInst, null);
                styleButtonArrow(btnCust, null);
                styleButtonArrow(btnNone, "select_regular");
            }
        } catch (Exception ex) {
            // The error is reported and not rethrown, so a failed redraw never breaks the screen.
            MainActivity.sentryError(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout parameters of the layout's root are not applied against
        // the container.
        return inflater.inflate(R.layout.settings_libproxy_view, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base setup so the title and shared parts already exist.
        loadComponents(view);
    }

    private void saveData() {
        String proxyMode;

        String setting = Settings.Companion.getProxySetting();
        String proxy = Settings.Companion.getProxy();
        // Mapping: "None" sends a null proxy as "no_proxy". A setting starting with "Custom:"
        // sends getProxy() as "manual_proxy". Anything else, null included, looks up the
        // institution: with an address it sends getProxyName() as "institution_proxy", and without
        // one it falls back to getProxy() as "manual_proxy".
        if (setting != null && setting.equals("None")) {
            proxy = null;
            proxyMode = "no_proxy";
        } else if (setting == null || !setting.startsWith("Custom:")) {
            String instName = Settings.Companion.getUserInstitutionProxy();
            String instProxy = InstitutionProxies.instance().getProxyAddress(instName);

            if (instProxy == null || instProxy.length() == 0) {
                proxyMode = "manual_proxy";
            } else {
                proxyMode = "institution_proxy";
                proxy = Settings.Companion.getProxyName();
            }
        } else {
            proxyMode = "manual_proxy";
        }

        // Busy state and the disabled parent view last until requestEnd restores them.
        setBusy(true);
        View parentView = MainActivity.main().findViewById(R.id.settings_parent_view);
        if (parentView != null) {
            parentView.setEnabled(false);
        }
        // Only the proxy and its mode are filled in; every other user field is passed as null.
        UpdateUserRequest.request(null, null, null, null, null, null, proxy, proxyMode, _listener).start();
        // Cleared as soon as the request starts, so a repeated close attempt while it runs does
        // not send again.
        _changed = false;
    }

    private DataRequest.DataRequestListener _listener = new DataRequest.DataRequestListener() {
        @Override
        public void requestStart(DataRequest request, int requestType) {

        }

        @Override
        public void requestEnd(DataRequest request, int result) {
            // This runs for every result, so the view closes even after an error alert.
            MainActivity main = MainActivity.main();
            setBusy(false);
            View parentView = main.findViewById(R.id.settings_parent_view);
            if (parentView != null) {
                parentView.setEnabled(true);
            }
            // 1 = success, -4 = no network connection
            if (result != DataRequest.RequestStatusOk) {
                if (result == DataRequest.RequestStatusNoConn) {
                    Helpers.showAlert(R.string.internet_connection_error, R.string.account_title);
                } else if (request.resultError != null && request.resultError.length() > 0) {
                    Helpers.showAlert(request.resultError, MainActivity.main().getString(R.string.account_title));
                } else {
                    Helpers.showAlert(R.string.account_update_error, R.string.account_title);
                }
            }
            _saved = true;
            closeView();
        }

        @Override
        public void requestData(DataRequest request, Object data) {
        }
    };

    @Override
    protected boolean viewShouldClose() {
        // Close sequence: the first close with a pending change starts saveData and returns false.
        // requestEnd then sets _saved and calls closeView, and from then on this returns true.
        if (_saved)
            return true;
        if (_changed) {
            saveData();
            return false;
        }
        return true;
    }

    protected boolean hasProxy() {
        String instName = Settings.Companion.getUserData().getJSONObject("user").getString("institution");
        // A null institution counts as having no proxy.
        if (instName != null) {
            String custProxy = Settings.Companion.getCustomProxy(instName);
            String instProxy = InstitutionProxies.instance().getProxyAddress(instName);
            if (custProxy != null && custProxy.length() > 0)
                return true;

            if (instProxy != null && instProxy.length() > 0)
                return true;
        }

        return false;
    }
}
