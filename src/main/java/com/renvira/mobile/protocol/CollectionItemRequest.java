/*
 * Loads a single collection item from the sync server, with its annotations. On success the
 * reply's "item" object is exposed as resultItem and the server time header as syncTime.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CollectionItemRequest extends CollectionRequest {
    private String _collId;
    private String _itemId;
    public RCJSONObject resultItem;
    public String syncTime;

    public CollectionItemRequest(DataRequest.DataRequestListener listener, String method) {
        super(listener, method, ResponseJSONObject);
    }

    static public CollectionItemRequest requestForId(DataRequest.DataRequestListener listener,
                                                  String collId,
                                                  String itemId) {
        CollectionItemRequest req = new CollectionItemRequest(listener, "GET");
        req._collId = collId;
        req._itemId = itemId;
        return req;
    }

    @Override
    protected String getUri() {
        String itemUrl = "";

        itemUrl += String.format(Locale.ENGLISH, "%scollections/%s/items/%s", Settings.Companion.getSyncServerAddress(), _collId, _itemId);
        itemUrl += String.format(Locale.ENGLISH, "?include_annotations=true");

        return itemUrl;
    }

    @Override
    protected boolean validateResult(Activity activity, Map<String, List<String>> headers) {
        // The server time is read before the body is checked, so syncTime can be set even when
        // validation fails.
        if(headers.containsKey("X-Renvira-Sync-Server-Time")) {
            List<String> v = headers.get("X-Renvira-Sync-Server-Time");
            if (v.size() > 0)
                syncTime = v.get(0);
        }

        RCJSONObject z = responseJSONObject(false);
        // Any JSON object is accepted. resultItem is whatever jsonObjectFor returns for "item", so
        // a reply without that key still returns true.
        if (z != null) {
            resultItem = z.jsonObjectFor("item");
            return true;
        }
        return false;
    }
}
