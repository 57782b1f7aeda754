/*
 * Sends document text to the main server's articles/resolve endpoint in a POST, together with an
 * optional exact hash and fuzzy hash. The factory stores all three values. getUri repeats a
 * non-empty hash as a query parameter. prepareData wraps the values in an object under a data
 * array. validateResult accepts any non-null response.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DocumentResolveReq extends DataRequest {

    private String _doctext;
    private String _hashval;
    private String _fuzzyhash;

    public DocumentResolveReq(DataRequestListener inListener, String inMethod) {
        super(inListener, inMethod, ResponseJSONObject);
    }

    public static DocumentResolveReq request(String docText, String hashval, String fuzzyhash, DataRequestListener inListener) {
        DocumentResolveReq ret = new DocumentResolveReq(inListener, "POST");
        ret._doctext = docText;
        ret._hashval = hashval;
        ret._fuzzyhash = fuzzyhash;
        return ret;
    }

    @Override
    protected String getUri() {
        String  ret = "";
        ret += String.format(Locale.ENGLISH,"%s%s" , Settings.Companion.getServerAddress(), "articles/resolve");
        // A null or empty hash leaves the URI without a query.
        if (_hashval != null && _hashval.length() > 0) {
            ret += String.format(Locale.ENGLISH,"?hash=%s" , _hashval);
        }
        return ret;


    }

    @Override
    public String prepareData() {
        RCJSONObject jsonObj = new RCJSONObject();
        RCJSONObject dataObj = new RCJSONObject();
        // text is put unconditionally, while each hash is added only when non-empty.
        dataObj.putObject("text", _doctext);
        if (_hashval != null && _hashval.length() > 0) {
            dataObj.putObject("hash", _hashval);
        }
        if (_fuzzyhash != null && _fuzzyhash.length() > 0) {
            dataObj.putObject("fuzzy_hash", _fuzzyhash);
        }
        // min_score is fixed at 1 for every request.
        dataObj.putObject("min_score", 1);
        RCJSONArray arr = new RCJSONArray();
        arr.put(-1, dataObj);
        // The body has the shape {"data":[...]}, with the array built from dataObj.
        jsonObj.putObject("data", arr);
        return jsonObj.toString();
    }

    @Override
    protected boolean validateResult(Activity activity, Map<String, List<String>> responseHeaders) {
            // The content of the reply is not checked here; any non-null response object counts as
            // success.
            Object obj = responseObject();
            if (obj != null) {
                return true;
            }
            return false;

    }
}
