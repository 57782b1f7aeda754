/*
 * Fetches the smart lists of one collection with a GET to the sync server. The factory sets only
 * the collection id. getUri builds the smartlists path and adds the platform string.
 * validateResult accepts the reply when the status read by parseStatus is ok or begins with
 * expired or wait.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.misc.Helpers;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CollectionSmartListsRequest extends CollectionRequest {

    public CollectionSmartListsRequest(DataRequestListener inListener, String inMethod) {
        super(inListener, inMethod, ResponseJSONObject);
    }

    public static CollectionSmartListsRequest requestFor(DataRequestListener inListener, String collId) {
        CollectionSmartListsRequest ret = new CollectionSmartListsRequest(inListener, "GET");
        ret.collId = collId;
        return ret;
    }

    @Override
    protected String getUri() {
        String ret = "";
        // The path ends in smartlists, as one word, on the sync server address.
        ret += String.format(Locale.ENGLISH, "%scollections/%s/smartlists", Settings.Companion.getSyncServerAddress(), collId);
        return Helpers.appendPlatformString(ret, true, MainActivity.main());
    }

    @Override
    protected boolean validateResult(Activity activity, Map<String, List<String>> responseHeaders) {
        parseStatus();
        return (status != null && ( status.equals("ok") || status.startsWith("expired") || status.startsWith("wait")));
    }

}
