/*
 * Sends the POST that leaves a collection, optionally handing the owner or admin role to another
 * member. The factory stores the collection id and the handover choice. getUri builds the leave
 * path on the main server address, adds the platform string and then the handover id.
 * validateResult calls parseStatus, but it counts the call as successful only when the JSON reply
 * holds a collection key.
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

public class CollectionLeaveRequest extends CollectionRequest {

    /**
     * prepareData builds a body only while this is non-null; its elements are never copied into
     * that body.
     */
    protected RCJSONArray _requestData;
    protected String _newOwnerAdmin;
    protected boolean _newOwner = false;
    protected boolean _newAdmin = false;

    public CollectionLeaveRequest(DataRequestListener inListener, String inMethod) {
        super(inListener, inMethod, ResponseJSONObject);
    }

    /**
     * The two flags decide whether _newOwnerAdmin is sent as an owner or as an admin id; see
     * getUri.
     */
    public static CollectionLeaveRequest request(DataRequestListener inListener, String collId, String _newOwnerAdmin, boolean _newOwner, boolean _newAdmin) {
        CollectionLeaveRequest ret = new CollectionLeaveRequest(inListener, "POST");
        ret.collId = collId;
        ret._newOwnerAdmin = _newOwnerAdmin;
        ret._newOwner = _newOwner;
        ret._newAdmin = _newAdmin;
        return ret;
    }


    @Override
    protected String getUri() {
        String ret = "";
        ret += String.format(Locale.ENGLISH, "%scollections/%s/leave", Settings.Companion.getServerAddress(), collId);
        ret = Helpers.appendPlatformString(ret, true, MainActivity.main());
        // The handover id is added only when non-empty and always after the platform string,
        // joined with '&'. _newOwner is tested first, so with both flags true it goes out as
        // new_owner_id; with neither flag set the id is dropped.
        if(_newOwnerAdmin != null && _newOwnerAdmin.length() > 0)
            if (_newOwner)
                ret += "&new_owner_id="+ _newOwnerAdmin;
            else if (_newAdmin)
                ret += "&new_admin_id="+ _newOwnerAdmin;
        return ret;
    }

    @Override
    public String prepareData() {
        if (_requestData != null) {
            RCJSONObject reqObj = new RCJSONObject();
            RCJSONObject colObj = new RCJSONObject();
            // The body only names the collection, in the form {"collection":{"id":collId}}.
            colObj.putObject("id", collId);
            reqObj.setObjectForKey(colObj, "collection");
            return reqObj.toString();
        }
        return null;
    }

    @Override
    protected boolean validateResult(Activity activity, Map<String, List<String>> responseHeaders) {
        parseStatus();
        // parseStatus runs first so the shared status fields are refreshed, yet the result depends
        // only on the collection key.
        RCJSONObject retJSON = responseJSONObject(false );
        return (retJSON != null ? retJSON.has("collection") : false );
    }
}
