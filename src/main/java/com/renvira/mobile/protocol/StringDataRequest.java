/*
 * Fetches a URL given by the caller with GET and keeps the reply as a string.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import java.util.List;
import java.util.Map;

public class StringDataRequest extends DataRequest {
    public static StringDataRequest stringForUrl(String url,DataRequestListener listener) {
        StringDataRequest request = new StringDataRequest(listener, "GET");
        request._url = url;
        return request;
    }
    protected String _url;

    protected String getUri() {
        return _url;
    }

    /**
     * Returns true without looking at the response or the headers, so validation never fails here.
     */
    protected boolean validateResult(Activity activity, Map<String, List<String>> headers) {
        return true;
    }

    public StringDataRequest(DataRequestListener listener, String method) { super(listener, method, ResponseString); }
};
