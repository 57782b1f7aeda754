/*
 * Asks the server to deactivate the signed-in user's account with a POST to
 * user_account/deactivate. The body carries the email stored in Settings, and success requires a
 * JSON reply with success true.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UserAccDeleteRequest extends DataRequest {
    public static UserAccDeleteRequest request(DataRequestListener listener) {
        return new UserAccDeleteRequest(listener, "POST");
    }

    protected String getUri() {
        String str = "";
        str = str + String.format(Locale.ENGLISH, "%suser_account/deactivate", Settings.Companion.getServerAddress());
        return str;
    }

    public String prepareData() {
        RCJSONObject json = new RCJSONObject();
        String userId = Settings.Companion.getUserEmail();
        // With no stored email the body is an empty JSON object, not an error. setObjectForKey
        // takes the value before the key.
        if(userId!=null && userId.length()>0)
            json.setObjectForKey(userId,"email");
        return json.toString();
    }

    protected boolean validateResult(Activity activity, Map<String, List<String>> headers) {
        boolean ret = false;
        RCJSONObject responseObj = responseJSONObject(false);
        if(responseObj!=null) {
            Boolean succ = responseObj.booleanForKey("success");
            if(succ!=null && succ) {
                ret = true;
            }
            else {
                // A reply without success true keeps the server's error text in resultError for
                // the caller.
                resultError = responseObj.stringForKey("error");
            }
        }
        return ret;
    }

    public UserAccDeleteRequest(DataRequestListener listener, String method) { super(listener, method, ResponseJSONObject); }
};
