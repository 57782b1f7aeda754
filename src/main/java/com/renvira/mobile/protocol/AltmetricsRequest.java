/*
 * Sends a GET for metrics about one DOI and expects a JSON object back. dataForDoi is the factory
 * that stores the DOI used to build the URL.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AltmetricsRequest extends DataRequest {

    protected String doi;

    public AltmetricsRequest(DataRequestListener reply, String method) {
        super(reply, method, ResponseJSONObject);
    }

    static public AltmetricsRequest dataForDoi(String doi, DataRequestListener reply){
        AltmetricsRequest req = new AltmetricsRequest(reply, "GET");
        req.doi = doi;
        return req;
    }

    /**
     * The escaped DOI is appended along with a key query parameter. With a null or empty DOI, the
     * URL stops at the bare endpoint path.
     */
    protected String getUri() {
        String urlStr = new String().concat("https://api.altmetric.com/v1/doi/");
        if (doi != null && doi.length() > 0) {

            String val =  String.format(Locale.ENGLISH, "%s?key=ALTMETRIC_API_KEY", Helpers.stringWithEscapeChars(doi));
            urlStr += val;
        }
        return urlStr;
    }

    /**
     * Success requires only that the reply parses as a JSON object. None of its fields are checked
     * here.
     */
    protected boolean validateResult(Activity act, Map<String, List<String>> headers){
        RCJSONObject jsonObj = responseJSONObject(false);
        if (jsonObj == null)
            return false;
        return true;
    }


}
