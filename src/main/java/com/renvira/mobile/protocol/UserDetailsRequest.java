/*
 * Requests the current user's account information with a GET to users/info_mobile, expects a JSON
 * object back and, since it does not override validateResult, leaves checking the reply to
 * DataRequest.
 */
package com.renvira.mobile.protocol;

import com.renvira.mobile.config.Settings;

import java.util.Locale;

public class UserDetailsRequest extends DataRequest {
    public static UserDetailsRequest request(DataRequestListener listener) {
        return new UserDetailsRequest(listener, "GET");
    }

    protected String getUri() {
        String str = "";
        str = str + String.format(Locale.ENGLISH, "%susers/info_mobile", Settings.Companion.getServerAddress());
        return str;
    }

    public UserDetailsRequest(DataRequestListener listener, String method) { super(listener, method, ResponseJSONObject); }
};
