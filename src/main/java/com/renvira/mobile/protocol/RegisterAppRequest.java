/*
 * Builds a POST to the server's register/register_app endpoint with a JSON body that describes
 * this install: phone or tablet, a client id for each user, the app and build versions, the OS
 * version and the app signature string. The client id is created once per user id and kept in
 * Settings, so later registrations by the same user send the same value. Any response is accepted
 * as success.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RegisterAppRequest extends DataRequest {
    public static RegisterAppRequest request(DataRequestListener listener) {
        return new RegisterAppRequest(listener, "POST");
    }

    public RegisterAppRequest(DataRequestListener listener, String method) { super(listener, method, ResponseString); }

    protected String getUri() {
        String str = "";
        str = str + String.format(Locale.ENGLISH, "%sregister/register_app", Settings.Companion.getServerAddress());
        return str;
    }

    public String prepareData() {
        RCJSONObject json = new RCJSONObject();
        json.putObject("client_type", Helpers.isTablet(MainActivity.main()) ? "android_tablet" : "android_phone");

        Settings pref = Settings.Companion.storage();
        // The key is per user: user id 42 gives registerappvalue_42, so each account on the device
        // gets its own client id.
        String key = String.format(Locale.ENGLISH, "registerappvalue_%s", Settings.Companion.getUserId());
        String value = pref.get(key, "");
        // An empty stored value means there is no id yet. Saving it right away makes the next call
        // reuse it instead of creating another.
        if (value.length() == 0) {
            // default value
            value = Settings.Companion.generateNewGUID();
            pref.set(key, value);
            pref.save();
        }
        json.putObject("client_id", value);
        json.putObject("install_version", Helpers.stringWithAppVersion(false));
        json.putObject("build_version", Helpers.stringWithBuild());
        json.putObject("os", "android");
        json.putObject("os_version", Helpers.stringWithOsVersion());
        json.putObject("device_type", Helpers.appSignatureStr());
        return json.toString();
    }

    protected boolean validateResult(Activity activity, Map<String, List<String>> headers) {
        return true;
    }
};
