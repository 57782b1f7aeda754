/*
 * Requests the list of all collections, web-only ones included, and checks that the reply holds a
 * "collections" array. The array is not copied out: callers read the parsed response and use
 * status to tell whether any collection came back.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CollectionAllRequest extends CollectionRequest {
    public String status;
    private String _collectionId;
    private int _size;
    private int _seq;
    private boolean _useskip;

    public CollectionAllRequest(DataRequest.DataRequestListener listener, String method) {
        super(listener, method, ResponseJSONObject);
    }

    static public CollectionAllRequest requestForId(DataRequest.DataRequestListener listener) {
        CollectionAllRequest req = new CollectionAllRequest(listener, "GET");
        return req;
    }

    @Override
    protected String getUri() {
        String itemUrl = "";
        itemUrl += String.format(Locale.ENGLISH, "%scollections?include_web_only=true", Settings.Companion.getServerAddress());
        return itemUrl;
    }

    @Override
    protected boolean validateResult(Activity activity, Map<String, List<String>> headers) {
        RCJSONObject d = responseJSONObject(false);
        if (d == null) {
            return false;
        }

        // d:
        // {  'collections' : [ { collection1 }, {collection1}, ... ]

        RCJSONArray collArray = d.getObjectJSONArray("collections");
        // A valid but empty array still returns true, with status set to "". A missing or invalid
        // array fails. status is "ok" only when at least one collection exists.
        if(collArray.valid()) {
            boolean ok = collArray.valid();
            ok &= collArray.length() > 0;
            status = ok ? "ok" : "";
        } else {
            return false;
        }

        return true;
    }
}
