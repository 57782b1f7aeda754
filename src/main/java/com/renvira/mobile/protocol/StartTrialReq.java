/*
 * Asks the server to start a trial subscription with a POST to user_subscriptions/start_trial.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.config.Settings;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StartTrialReq extends DataRequest {
    public static StartTrialReq request(DataRequestListener listener) {
        return new StartTrialReq(listener, "POST");
    }

    protected String getUri() {
        String str = "";
        str = str + String.format(Locale.ENGLISH, "%s%s", Settings.Companion.getServerAddress(),"user_subscriptions/start_trial");
        return str;
    }

    /**
     * The POST has an empty body, so the URI alone identifies the action.
     */
    public String prepareData() {
        return "";
    }

    /**
     * Any non-null response object counts as success; no field of the reply is checked.
     */
    protected boolean validateResult(Activity activity, Map<String, List<String>> headers) {
        return (responseObject() != null);
    }

    public StartTrialReq(DataRequestListener listener, String method) { super(listener, method, 1); }
};
