/*
 * Fetches the members of one collection with a GET. Unlike the lists, tags and smart lists
 * requests, the path is built on the main server address, not the sync server address.
 * validateResult calls parseStatus so the shared status fields are refreshed. It then accepts the
 * reply only when its JSON object has a collection key, whatever the status says.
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

public class CollectionMembersRequest extends CollectionRequest {

    protected RCJSONArray _requestData;

    public CollectionMembersRequest(DataRequestListener inListener, String inMethod) {
        super(inListener, inMethod, ResponseJSONObject);
    }

    /**
     * Only collId needs setting, since getUri reads no other field.
     */
    public static CollectionMembersRequest request(DataRequestListener inListener, String collId) {
        CollectionMembersRequest ret = new CollectionMembersRequest(inListener, "GET");
        ret.collId = collId;
        return ret;
    }

    @Override
    protected String getUri() {
        String ret = "";
        ret += String.format(Locale.ENGLISH, "%scollections/%s/members", Settings.Companion.getServerAddress(), collId);
        return Helpers.appendPlatformString(ret, true, MainActivity.main());
    }

    @Override
    protected boolean validateResult(Activity activity, Map<String, List<String>> responseHeaders) {
        parseStatus();
        RCJSONObject retJSON = responseJSONObject(false );
        return (retJSON != null ? retJSON.has("collection") : false );
    }
}
