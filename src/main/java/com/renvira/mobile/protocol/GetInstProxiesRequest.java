/*
 * The factory needs only the listener, and getUri reads no instance state. validateResult succeeds
 * whenever a response object exists and leaves its content unchecked.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.config.Settings;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fetches the institution proxy list. It asks for a string response and sends no collection id or
 * platform string.
 */
public class GetInstProxiesRequest  extends DataRequest {


    public GetInstProxiesRequest(DataRequestListener inListener, String inMethod) {
        // ResponseString selects a text reply, which validateResult reads through the untyped
        // responseObject.
        super(inListener, inMethod, ResponseString);
    }

    public static  GetInstProxiesRequest request(DataRequestListener inListener) {
        GetInstProxiesRequest ret = new GetInstProxiesRequest(inListener, "GET");
        return ret;
    }


    @Override
    protected String getUri() {
        String  ret = "";
        // Depends only on the configured server address, so every instance asks for the same URI.
        ret += String.format(Locale.ENGLISH,"%ssupport/institution_proxies" , Settings.Companion.getServerAddress());
        return ret;
    }

    @Override
    protected boolean validateResult(Activity activity, Map<String, List<String>> responseHeaders) {
        Object obj = responseObject( );
        if (obj != null) {
            return true;
        }
        return false;
    }

}
