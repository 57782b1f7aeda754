/*
 * Sends a GET to a URI the caller supplies and reads the response as a string.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import java.util.List;
import java.util.Map;

public class SimpleGetRequest extends DataRequest {
    public static SimpleGetRequest request(String uri,DataRequestListener listener) {
        SimpleGetRequest ret = new SimpleGetRequest(listener, "GET");
        ret._uri = uri;
        return ret;
    }

    private String _data;
    private String _uri;

    public SimpleGetRequest(DataRequestListener listener, String method) { super(listener, method, ResponseString); }

    protected String getUri() {
        return _uri;
    }

    /**
     * Succeeds whenever a response string is present, even an empty one. The URI is used exactly
     * as given, with no server prefix.
     */
    protected boolean validateResult(Activity activity, Map<String, List<String>> headers) {
        return (responseString(true) != null);
    }
};
