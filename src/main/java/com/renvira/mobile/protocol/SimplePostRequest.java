/*
 * Sends data from the caller as the body of a POST to a URI from the caller, adding no server
 * address prefix and no encoding.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import java.util.List;
import java.util.Map;

public class SimplePostRequest extends DataRequest {
    public static SimplePostRequest request(String uri,String data,DataRequestListener listener) {
        SimplePostRequest ret = new SimplePostRequest(listener, "POST");
        ret._uri = uri;
        ret._data = data;
        return ret;
    }
    private String _data;
    private String _uri;

    public SimplePostRequest(DataRequestListener listener, String method) { super(listener, method, ResponseString); }

    protected String getUri() {
        return _uri;
    }

    public String prepareData() {
        return _data;
    }

    /**
     * Success depends on responseObject() being non-null, not on any check of its content.
     */
    protected boolean validateResult(Activity activity, Map<String, List<String>> headers) {
        return (responseObject() != null);
    }
};
