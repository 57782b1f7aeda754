/*
 * Asks the sync server for the items in a collection whose file uploads are still pending. Any
 * reply that parses as a JSON object counts as success, and the object stays in the parsed
 * response for the caller to read.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONObject;

import java.util.List;
import java.util.Map;

public class CollectionFilePendingReq extends CollectionRequest {
    public CollectionFilePendingReq(DataRequest.DataRequestListener listener, String method) {
        super(listener, method, ResponseJSONObject);
    }

    static public CollectionFilePendingReq request(DataRequest.DataRequestListener listener, String collId) {
        CollectionFilePendingReq req = new CollectionFilePendingReq(listener, "GET");
        req.collId = collId;
        return req;
    }

    /**
     * This getUri is public, and it formats the address without an explicit locale.
     */
    @Override
    public String getUri() {
        String itemUrl = new String();

        itemUrl += String.format("%scollections/%s/items/uploads_pending", Settings.Companion.getSyncServerAddress(), collId);
        return itemUrl;
    }

    @Override
    protected boolean validateResult(Activity activity, Map<String, List<String>> headers) {
        RCJSONObject z = responseJSONObject(false);
        if (z != null) {
            return true;
        }
        return false;
    }
}
