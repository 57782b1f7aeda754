/*
 * Fetches the lists defined in one collection with a GET to the sync server. The factory sets only
 * the collection id. getUri builds the lists path and adds the platform string. validateResult
 * accepts the reply when the status read by parseStatus is ok or begins with expired or wait.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.misc.Helpers;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CollectionListsRequest extends CollectionRequest {

    public CollectionListsRequest(DataRequestListener inListener, String inMethod) {
        super(inListener, inMethod, ResponseJSONObject);
    }

    public static CollectionListsRequest requestFor(DataRequestListener inListener, String collId) {
        CollectionListsRequest ret = new CollectionListsRequest(inListener, "GET");
        ret.collId = collId;
        return ret;
    }

    @Override
    protected String getUri() {
        String ret = "";
        // collId is formatted as given, so a null id would appear as the text null in the path.
        ret += String.format(Locale.ENGLISH, "%scollections/%s/lists", Settings.Companion.getSyncServerAddress(), collId);
        return Helpers.appendPlatformString(ret, true, MainActivity.main());
    }

    @Override
    protected boolean validateResult(Activity activity, Map<String, List<String>> responseHeaders) {
        parseStatus();
        return (status != null && ( status.equals("ok") || status.startsWith("expired") || status.startsWith("wait")));
    }

}
