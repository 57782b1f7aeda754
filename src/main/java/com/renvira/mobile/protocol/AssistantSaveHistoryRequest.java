/*
 * Posts one assistant question/answer exchange, with the user's vote and comment if given, to the
 * server's history endpoint. request() captures the question, answer, document pointer and article
 * id. prepareData then reads them to build a JSON body with document identifiers, client and user
 * info, and a one-element "chat" array. validateResult reads the remaining AI request quota from
 * the response headers into limit and usedv.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.ItemFileObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;

import java.util.List;
import java.util.Map;

public class AssistantSaveHistoryRequest extends DataRequest {

    private RCJSONObject _question;
    private RCJSONObject _answer;
    private PdfDocManager.PdfDocPtr _docPtr;
    private int _articleId;
    private String _vote;
    private String _comment;
    /**
     * Filled from the "ai-requests-limit" header. It stays -1 when the header is absent or the
     * body is not accepted, and becomes 0 when the header value is not an integer.
     */
    public int limit = -1;
    public int usedv = -1;

    public AssistantSaveHistoryRequest(DataRequest.DataRequestListener listener, String method) {
        super(listener, method, 0);
    }

    static public AssistantSaveHistoryRequest request(DataRequest.DataRequestListener listener,
                                                      RCJSONObject question, RCJSONObject answer,
                                                      PdfDocManager.PdfDocPtr docPtr, int articleId,
                                                      String vote, String comment) {
        AssistantSaveHistoryRequest req = new AssistantSaveHistoryRequest(listener, "POST");
        req._question = question;
        req._answer = answer;
        req._docPtr = docPtr;
        req._articleId = articleId;
        req._vote = vote;
        req._comment = comment;
        req.usedv = -1;
        req.limit = -1;
        return req;
    }

    @Override
    protected String getUri() {
        String uri = String.format("%s%s", Settings.Companion.getServerAddress(), "assistant/save_history");
        return uri;
    }

    @Override
    public String prepareData() {
        // builds the history message with a single question/answer chat entry

        RCJSONObject d = new RCJSONObject();

        // Requires _docPtr.doc to be present. Its DOI, its object id and the file hash for
        // _articleId identify which document the exchange was about.
        String doi = _docPtr.doc.getObjectValue("doi");
        if (doi != null && doi.length() > 0)
            d.setObjectForKey(doi, "doi");

        String objectId = _docPtr.doc.objectId;
        if (objectId != null && objectId.length() > 0)
            d.setObjectForKey(objectId, "item_id");

        // Each optional field is added only when it is non-empty, so a document with no file for
        // _articleId simply leaves out "file_hash".
        ItemFileObject fileObj = _docPtr.doc.getDocumentFiles().fileFor(_articleId);
        if(fileObj != null) {
            String fileHash = fileObj.fileHash;
            if (fileHash != null && fileHash.length() > 0)
                d.setObjectForKey(fileHash, "file_hash");
        }

        // The answer's nested "data" object supplies the context here, and the excerpts and info
        // placed in the chat entry below.
        RCJSONObject answerData = _answer.jsonObjectFor("data");

        String context = answerData.stringForKey("context");
        if(context != null && context.length() > 0)
            d.setObjectForKey(context, "context");

        d.setObjectForKey(Helpers.stringWithPlatformVersionBuild(), "client");

        String qid = _question.stringForKey("id");
        if(qid != null && qid.length() > 0)
            d.setObjectForKey(qid, "id");

        d.setObjectForKey(Settings.Companion.getUserId(), "user_id");

        // Both created_at and updated_at come from the question's timestamp, so a newly saved
        // entry has matching values.
        String timestamp = _question.stringForKey("timestamp");
        if(timestamp != null)
            d.setObjectForKey(timestamp, "created_at");

        timestamp = _question.stringForKey("timestamp");
        if(timestamp != null)
            d.setObjectForKey(timestamp, "updated_at");

        RCJSONArray chatRA = new RCJSONArray();
        RCJSONObject chatRO = new RCJSONObject();

        // The single chat entry pairs the question text with the answer text. Vote and comment are
        // attached only when they are non-empty.
        String qQuestion = _question.stringForKey("question");
        if(qQuestion != null && qQuestion.length() > 0)
            chatRO.setObjectForKey(qQuestion, "question");

        String qAnswer = _answer.stringForKey("answer");
        if(qAnswer != null && qAnswer.length() > 0)
            chatRO.setObjectForKey(qAnswer, "answer");

        // from the data ...
        RCJSONArray arr = answerData.arrayForKey("excerpts");
        if(arr != null)
            chatRO.setObjectForKey(arr, "excerpts");

        String info = answerData.stringForKey("info");
        if(info != null && info.length() > 0)
            chatRO.setObjectForKey(info, "info");

        if(_vote != null && _vote.length() > 0)
            chatRO.setObjectForKey(_vote, "vote");

        if(_comment != null && _comment.length() > 0)
            chatRO.setObjectForKey(_comment, "comment");

        chatRA.put(chatRO);

        d.setObjectForKey(chatRA, "chat");

        return d.toString();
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

        // Quota headers are read only when the body is a JSON object with more than one key;
        // otherwise limit and usedv stay -1. The method returns true in every case, so saving
        // history never fails validation here.
        if (d != null && d.length() > 1) {
            for (String key : headers.keySet()) {
                if (key == null) {
                    continue;
                }
                // Header names are matched exactly, in lower case. A value such as "250" sets
                // limit to 250, while "abc" makes parseInt throw and yields 0.
                if (key.equals("ai-requests-limit")) {
                    List<String> v = headers.get(key);
                    if (v != null && v.size() > 0) {
                        try {
                            limit = Integer.parseInt(v.get(0));
                        } catch (Exception ignored) {
                            limit = 0;
                        }
                    }
                }
                else if (key.equals("ai-requests-used")) {
                    List<String> v = headers.get(key);
                    if (v != null && v.size() > 0) {
                        try {
                            usedv = Integer.parseInt(v.get(0));
                        } catch (Exception ignored) {
                            usedv = 0;
                        }
                    }
                }
            }
        }
        return true;
    }
}
