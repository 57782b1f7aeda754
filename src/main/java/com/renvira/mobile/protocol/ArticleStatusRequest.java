/*
 * Asks the API server for the institutional access status of one DOI. validateResult parses the
 * JSON reply and passes it to postprocessData, which splits the returned links into direct PDF
 * links and web links. It also picks one best link for the listener to read from the public
 * fields.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ArticleStatusRequest extends DataRequest {

    /**
     * Holds the first direct PDF link, or failing that the first web link, or null when the reply
     * has none.
     */
    public String bestMatchUri;
    public RCJSONArray webUris;
    public RCJSONArray pdfUris;
    public RCJSONObject responseDict;
    /**
     * True when the entry chosen as bestMatchUri carries an auth_method key.
     */
    public boolean requiresAuth = false;

    protected String doi;

    public ArticleStatusRequest(DataRequestListener reply, String method) {
        super(reply, method, ResponseJSONObject);
    }

    static public ArticleStatusRequest statusReqForDoi(String doi, DataRequestListener reply){
        ArticleStatusRequest req = new ArticleStatusRequest(reply, "GET");
        req.doi = doi;
        return req;
    }

    protected String getUri() {
        String urlStr = new String();
        urlStr += String.format(Locale.ENGLISH, "%s%s", Settings.Companion.getApiServerAddress(), "institution/status");
        if (doi != null && doi.length() > 0) {
            // The DOI is sent as element 0 of a dois array query parameter.
            urlStr += String.format(Locale.ENGLISH, "?dois[0]=%s", Helpers.stringWithEscapeChars(doi));
        }
        Helpers.log("protocol", "url = " + urlStr);
        return urlStr;
    }

    public boolean postprocessData(RCJSONObject jsonObj) {

        // Every output is reset first, so none keeps a value from an earlier call.
        responseDict = jsonObj;
        bestMatchUri = null;
        requiresAuth = false;
        boolean reqauth = false;
        pdfUris = new RCJSONArray();
        webUris = new RCJSONArray();

        String webUri = null;

        // Only the first key of the reply object is read, and its value must hold a pdf_urls
        // array.
        Iterator<String> keys = jsonObj.keys();

        if (keys.hasNext()) {
            String key = keys.next();
            RCJSONArray array = jsonObj.getJSONObject(key).arrayForKey("pdf_urls");
            for (int i = 0; i < array.length(); ++i) {
                RCJSONObject obj = array.jsonObjectFor(i);
                Boolean fl = obj.booleanForKey("direct");
                String uri = obj.stringForKey("url");
                // Entries with direct true go to pdfUris; false or missing go to webUris. For
                // example, [web A, direct B with auth_method, direct C] gives pdfUris [B, C],
                // webUris [A], best B and requiresAuth true.
                if (fl != null && fl.booleanValue()) {
                    pdfUris.put(uri);
                    if (bestMatchUri == null) {
                        bestMatchUri = uri;
                        requiresAuth = obj.has("auth_method");
                    }
                } else {
                    webUris.put(uri);
                    if (webUri == null) {
                        webUri = uri;
                        reqauth = obj.has("auth_method");
                    }
                }
            }

        }

        // Falls back to the first web link and its auth flag. With no links at all, bestMatchUri
        // stays null and requiresAuth stays false.
        if (bestMatchUri == null) {
            bestMatchUri = webUri;
            requiresAuth = reqauth;
        }

        return true;
    }


    protected boolean validateResult(Activity act, Map<String, List<String>> headers){
        RCJSONObject jsonObj = responseJSONObject(false);
        if (jsonObj == null)
            return false;
        if (!postprocessData(jsonObj))
            return false;
        return true;
    }

}
