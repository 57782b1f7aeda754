/*
 * Fetches the assistant usage quota with a GET that carries the AI licence, origin and program
 * headers, and parses the JSON reply into limit, usedv and available. After a successful
 * validateResult the caller reads those three public fields; -1 means a value has not been set
 * yet.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONObject;

import java.util.List;
import java.util.Map;

public class AssistantLimitRequest extends DataRequest {
    /**
     * Set to 1000000 when an accepted reply has no "limit" key, and stays -1 until a reply is
     * accepted.
     */
    public int limit = -1;
    public int usedv = -1;
    public boolean available = false;

    public AssistantLimitRequest(DataRequest.DataRequestListener listener, String method) {
        super(listener, method, 1);
    }

    static public AssistantLimitRequest request(DataRequest.DataRequestListener listener) {
        AssistantLimitRequest req = new AssistantLimitRequest(listener, "GET");
        req.limit = -1;
        req.usedv = -1;
        return req;
    }

    @Override
    protected String getUri() {
        String uri = String.format("%s%s", Settings.Companion.getServerAddress(), "assistant/limits?service=assistant");
        return uri;
    }

    @Override
    public Map<String, String> addHeaders(String uri) {
        Map<String, String> h = super.addHeaders(uri);
        h.put("content-type", "application/json");
        h.put("X-User-Ai-Licence-Type", Settings.Companion.getAIParamStr("lictype"));
        h.put("X-User-Ai-Origin", Settings.Companion.getAIParamStr("origin"));
        h.put("X-User-Ai-Program", Settings.Companion.getAIParamStr("program"));
        return h;
    }

    @Override
    protected boolean validateResult(Activity activity, Map<String, List<String>> headers) {

        RCJSONObject d = responseJSONObject(true);

        // A reply with fewer than two keys is rejected. For example, {"available":true} on its own
        // fails and leaves all three fields at their defaults.
        if (d == null || d.length() <= 1) {
            return false;
        }

        // {"limit": 1000000, "used": 0, "available": true}

        if(d.has("limit"))
            limit = d.getObjectInt("limit");
        else
            limit = 1000000;

        // Without a "used" key in the reply, usedv keeps its previous value.
        if(d.has("used"))
            usedv = d.getObjectInt("used");

        if(d.has("available"))
            available = d.getObjectBoolean("available");

        return true;
    }
}
