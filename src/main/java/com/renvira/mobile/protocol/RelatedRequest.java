/*
 * Fetches related-item data for one DOI with a GET to reader/related, tagged with the platform
 * string from Helpers. The request succeeds only if the response parses as a JSON array.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RelatedRequest extends DataRequest {
    public RCJSONArray pdfUris;
    public String bestMatchUri;
    public RCJSONArray webUris;
    public RCJSONObject responseDict;

    public boolean requiresAuth = false;
    protected String doi;

    public static RelatedRequest relatedForDoi(String doi,DataRequestListener listener) {
        RelatedRequest request = new RelatedRequest(listener, "GET");
        request.doi = doi;
        return request;
    }
    protected String getUri() {
        String uri = "";

        uri = uri + String.format(Locale.ENGLISH, "%s%s", Settings.Companion.getServerAddress(), "reader/related");
        uri = Helpers.appendPlatformString(uri, true, MainActivity.main());
        // The DOI is escaped and joined with '&'. When it is null or empty it is left out, so the
        // request carries only the platform parameters.
        if(doi!=null && doi.length()>0)
            uri = uri + String.format(Locale.ENGLISH,"&doi=%s",Helpers.stringWithEscapeChars(doi));

        return uri;
    }

    protected boolean validateResult(Activity activity, Map<String, List<String>> headers) {
        boolean ok = false;
        // Only whether the array exists is checked; its contents are not inspected and the headers
        // are ignored.
        RCJSONArray dict = responseJSONArray(false);
        if (dict!=null) {
            ok = true;
        }
        return ok;
    }

    public RelatedRequest(DataRequestListener listener, String method) { super(listener, method, ResponseJSONArray); }
};
