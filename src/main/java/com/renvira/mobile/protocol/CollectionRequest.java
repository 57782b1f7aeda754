/*
 * Base for the collection requests: the constructor turns on gzip for POST bodies, and the public
 * fields hold what a reply reported. parseStatus copies status, error, scroll id, code, account
 * and timeout from the response object, and subclasses call it before judging the reply. The
 * default validateResult reads only status, account and timeout and accepts ok, expired or wait by
 * exact match. Several subclasses instead accept any status that begins with expired or wait.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.json.RCJSONObject;

import java.util.List;
import java.util.Map;

public class CollectionRequest extends DataRequest {
    /**
     * Inserted verbatim into each subclass's request path.
     */
    public String collId;
    public String account;
    /**
     * Set by callers to ask for a follow-up page, then replaced by parseStatus with the reply's
     * scroll_id.
     */
    public String scrollId;
    public String error;
    public double timeout;

    public CollectionRequest(DataRequestListener inListener, String inMethod, int inResponseType) {
        super(inListener, inMethod, inResponseType);
        enableGzipForPost = true;
    }

    protected void parseStatus() {
        RCJSONObject json = responseJSONObject(true);
        if ( json != null ) {
            status = json.stringForKey("status");
            error = json.stringForKey("error");
            // Overwrites the scroll id that was sent, so after a reply this field holds the
            // reply's cursor for the next page, not the one used for this request.
            scrollId = json.stringForKey("scroll_id");
            code = json.stringForKey("code");
            account = json.stringForKey("account");
            timeout = json.getObjectDouble("timeout");

        }
    }

    @Override
    protected boolean validateResult(Activity activity, Map<String, List<String>> responseHeaders) {
        boolean bRet = false;
        RCJSONObject json = responseJSONObject(false);
        if (json != null) {
            if ( json.has("status") )
                status = json.getString("status");
            if ( json.has("account") )
                account = json.getString("account");
            if ( json.has("timeout") )
                timeout = json.getObjectDouble("timeout");
            // status keeps its earlier value when the reply has no status key.
            bRet  = (status.equals("ok") || status.equals("expired") || status.equals("wait"));
        }
        return bRet;
    }

}
