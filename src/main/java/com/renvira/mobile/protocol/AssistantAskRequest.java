/*
 * POSTs a question about a PDF to the assistant's external ask endpoint as a single request, with
 * gzip enabled for the body. prepareData builds a JSON body from the question, optional PDF hash
 * and context, plus AI settings including exclude_references. addHeaders marks the body as JSON
 * and adds the AI licence, origin and program values. validateResult rejects near-empty replies
 * and records the quota headers in limit and usedv.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONObject;

import java.util.List;
import java.util.Map;

public class AssistantAskRequest extends DataRequest {

    private String _question;
    private String _pdfHash;
    private String _context;
    /**
     * Both stay -1 until a reply carries the matching header. A value that fails to parse as an
     * integer is stored as 0.
     */
    public int limit = -1;
    public int usedv = -1;

    public AssistantAskRequest(DataRequestListener reply, String method) {
        super(reply, method, 1);
        enableGzipForPost = true;
    }

    /**
     * Resets the quota fields, so a fresh request never reports numbers from a previous one.
     */
    static public AssistantAskRequest request(DataRequestListener reply,  String question, String pdfHash, String pdfContext) {
        AssistantAskRequest r = new AssistantAskRequest(reply, "POST");
        r._question = question;
        r._pdfHash = pdfHash;
        r._context = pdfContext;
        r.limit = -1;
        r.usedv = -1;
        return r;
    }

    protected String getUri() {
        String urlStr = new String();
        urlStr += String.format("%s%s", Settings.Companion.getApiServerAddress(), "assistant/ask_external");
        return urlStr;
    }


    public String prepareData() {

        RCJSONObject obj = new RCJSONObject();

        obj.putObject("env", Settings.Companion.getAIParamStr("env"));

        // pdf_hash goes in only when non-empty. context and question go in whenever non-null, even
        // if they are empty strings.
        if (_pdfHash != null && _pdfHash.length() > 0)
            obj.setObjectForKey(_pdfHash, "pdf_hash");
        if (_context != null)
            obj.setObjectForKey(_context, "context");

        if (_question != null)
            obj.setObjectForKey(_question, "question");

        // These option values are taken from settings on each call and are always written, unlike
        // the optional fields above.
        obj.setObjectForKey(Settings.Companion.getAIParamBool("entire_text"), "entire_text");
        obj.setObjectForKey(Settings.Companion.getAIParamBool("sentences"), "sentences");
        obj.setObjectForKey(Settings.Companion.getAIParamBool("vision"), "vision");
        obj.setObjectForKey(Settings.Companion.getAIParamStr("api"), "api");
        obj.setObjectForKey(Settings.Companion.getAIParamBool("exclude_references"), "exclude_references");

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
        RCJSONObject obj = responseJSONObject(true);
        // A reply with at most one key counts as failure, so an object holding a single key such
        // as an error field is rejected before the headers are read.
        if (obj == null || obj.length()<=1)
            return false;
        for (String key : headers.keySet()) {
            if (key == null)
                continue;
            // Matching is exact and case-sensitive, and only the first header value counts.
            // "ai-requests-used: 7" sets usedv to 7, while a non-numeric value sets it to 0.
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
