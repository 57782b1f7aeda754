/*
 * Fetches one page of a collection's contents from the sync server, either by scroll id or by size
 * and offset. The reply's status, account and timeout, plus the server time header, are exposed as
 * public fields.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CollectionFetchRequest extends CollectionRequest {
    public String status;
    public String syncTime;
    public String account;
    public double timeout;
    private int _size;
    private Integer _tip;
    private String _collId;
    private String _scrollId;

    public CollectionFetchRequest(DataRequest.DataRequestListener listener, String method) {
        super(listener, method, ResponseJSONObject);
    }

    static public CollectionFetchRequest requestForId(DataRequest.DataRequestListener listener, String id, int size, Integer tip, String scrollId) {
        CollectionFetchRequest req = new CollectionFetchRequest(listener, "GET");
        req._collId = id;
        req._scrollId = scrollId;
        req._tip = tip;
        req._size = size;
        return req;
    }

    @Override
    protected String getUri() {

        String itemUrl = "";

        itemUrl += String.format(Locale.ENGLISH, "%scollections/%s/fetch", Settings.Companion.getSyncServerAddress(), _collId);

        // A scroll id takes precedence and drops size and offset. Otherwise, size 100 with tip 200
        // gives "?size=100&from=200", and a null tip starts at from=0.
        if(_scrollId != null) {
            itemUrl += String.format(Locale.ENGLISH, "?scroll_id=%s", _scrollId);
        } else {
            if(_tip != null) {
                itemUrl += String.format(Locale.ENGLISH, "?size=%d", _size);
                itemUrl += String.format(Locale.ENGLISH, "&from=%d", _tip);
            } else {
                itemUrl += String.format(Locale.ENGLISH, "?size=%d", _size);
                itemUrl += String.format(Locale.ENGLISH, "&from=%d", 0);
            }
        }

        return itemUrl;
    }

    @Override
    protected boolean validateResult(Activity activity, Map<String, List<String>> headers) {
        // The header is looked up by its exact name, so the server time is captured only when the
        // map uses this spelling.
        if(headers.containsKey("X-Renvira-Sync-Server-Time")) {
            List<String> v = headers.get("X-Renvira-Sync-Server-Time");
            if (v.size() > 0)
                syncTime = v.get(0);
        }

        RCJSONObject z = responseJSONObject(false);
        if (z == null) {
            return false;
        }

        if(z.has("status")) {
            status =  z.getString("status");
        }
        if(z.has("account")) {
            account =  z.getString("account");
        }
        if(z.has("timeout")) {
            timeout =  z.getObjectDouble("timeout");
        }

        // "ok", "expired" and "wait" all count as success, so callers must read status to tell
        // them apart. A reply without a status gets status "error" and fails.
        if(status == null) {
            status = "error";
            return false;
        } else if(status.equals("ok") || status.equals("expired") || status.equals("wait")) {
            return true;
        } else{
            return false;
        }
    }
}
