/*
 * POSTs a question about a PDF to the assistant's JSONL endpoint through ChunkedDataRequest, which
 * gets both a normal and a chunk listener, with gzip enabled for the body. prepareData builds the
 * JSON body from the question, optional PDF hash and context, plus AI settings. addHeaders adds
 * the JSON content type and the AI licence, origin and program headers. validateResult requires a
 * JSON reply and then copies the request quota headers into limit and usedv.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONObject;

import java.util.List;
import java.util.Map;

public class AssistantAskJsonlRequest extends ChunkedDataRequest {

    private String _question;
    private String _pdfHash;
    private String _context;
    /**
     * -1 means the server sent no quota header. An unparsable header value becomes 0.
     */
    public int limit = -1;
    public int usedv = -1;

    public AssistantAskJsonlRequest(DataRequestListener reply, ChunkedRequestListener chreply, String method) {
        super(reply, chreply, method, 1);
        enableGzipForPost = true;
    }

    /**
     * limit and usedv are reset to -1 so a new request starts with no quota reading.
     */
    static public AssistantAskJsonlRequest request(DataRequestListener reply,  ChunkedRequestListener chreply,  String question, String pdfHash, String pdfContext) {
        AssistantAskJsonlRequest r = new AssistantAskJsonlRequest(reply, chreply, "POST");
        r._question = question;
        r._pdfHash = pdfHash;
        r._context = pdfContext;
        r.limit = -1;
        r.usedv = -1;
        return r;
    }

    protected String getUri() {
        String urlStr = new String();
        urlStr += String.format("%s%s", Settings.Companion.getApiServerAddress(), "assistant/ask_external.jsonl");
        return urlStr;
    }

    public String prepareData() {

        RCJSONObject obj = new RCJSONObject();

        obj.putObject("env", Settings.Companion.getAIParamStr("env"));

        // pdf_hash is sent only when non-empty, while context and question are sent whenever they
        // are non-null, so an empty context string is still included.
        if (_pdfHash != null && _pdfHash.length() > 0)
            obj.setObjectForKey(_pdfHash, "pdf_hash");
        if (_context != null)
            obj.setObjectForKey(_context, "context");

        if (_question != null)
            obj.setObjectForKey(_question, "question");

        // These settings are read again on every call and written to the body unconditionally.
        obj.setObjectForKey(Settings.Companion.getAIParamBool("entire_text"), "entire_text");
        obj.setObjectForKey(Settings.Companion.getAIParamBool("sentences"), "sentences");
        obj.setObjectForKey(Settings.Companion.getAIParamBool("vision"), "vision");
        obj.setObjectForKey(Settings.Companion.getAIParamStr("api"), "api");

        return obj.toString();
    }

    public Map<String, String> addHeaders(String url) {
        Map<String, String> ret = super.addHeaders(url);
        ret.put("content-type", "application/json");
        ret.put("X-User-Ai-Licence-Type", Settings.Companion.getAIParamStr("lictype"));
        ret.put("X-User-Ai-Origin", Settings.Companion.getAIParamStr("origin"));
        ret.put("X-User-Ai-Program", Settings.Companion.getAIParamStr("program"));
        return ret;
    }

    protected boolean validateResult(Activity act, Map<String, List<String>> headers){
        // Fails only when no JSON object can be read. Quota headers are parsed only after that
        // check passes.
        RCJSONObject obj = responseJSONObject(true);
        if (obj == null)
            return false;
        for (String key : headers.keySet()) {
            if (key == null)
                continue;
            // Header names must match exactly in lower case, and only the first value is used.
            // "50" gives limit 50, "abc" gives 0, and a missing header leaves -1.
            if (key.equals("ai-requests-limit")) {
                List<String> lst = headers.get(key);
                if (lst != null && lst.size() > 0) {
                    try {
                        limit = Integer.parseInt(lst.get(0));
                    }
                    catch (Exception e){
                        limit = 0;
                    }
                }
            }
            else if (key.equals("ai-requests-used")) {
                List<String> lst = headers.get(key);
                if (lst != null && lst.size() > 0) {
                    try {
                        usedv = Integer.parseInt(lst.get(0));
                    }
                    catch (Exception e){
                        usedv = 0;
                    }
                }
            }
        }
        return true;
    }
}
