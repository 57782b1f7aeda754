/*
 * Runs a question-and-answer panel over the open PDF article: the user types a question, a
 * background request streams an answer, and the exchange is shown as a list of question and answer
 * rows. Sending flows through touchedButtonSend into sendQuestion, which starts a worker thread;
 * each streamed chunk reaches _chunkListener and appendTempAnswer, which keep replacing one
 * growing answer row, and the final response replaces it once more when the request ends. New rows
 * are written to _answersQuestionCached, while the list adapter reads _answersQuestionUI;
 * reloadTable(true) rebuilds the shown list from the cache, and both arrays are guarded by
 * _answersLocker. The history, context and last question are kept per document through
 * AIAssistantSession and through getState/loadState, and votes on answers go out through a
 * separate save request. Two static helpers turn answer text with <sup>id</sup> references into
 * styled text with clickable ">>>" markers that point into the document.
 */
package com.renvira.mobile.pdfactionbar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomMovementMethod;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.ItemFileObject;
import com.renvira.mobile.document.MetadataManager;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.metrics.RCMixpanel;
import com.renvira.mobile.misc.AIAssistantSession;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.popups.BaseDialogView;
import com.renvira.mobile.protocol.AssistantAskJsonlRequest;
import com.renvira.mobile.protocol.AssistantSaveHistoryRequest;
import com.renvira.mobile.protocol.ChunkedDataRequest;

import java.util.HashMap;
import java.util.Vector;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Acts as the click listener for the send and reset buttons and for the copy, vote and read
 * buttons on each answer row, telling them apart by view id.
 */
public class PDFAIAssistantView extends PDFActionBaseView implements View.OnClickListener {
    /**
     * Chooses which file of the document is queried (through fileFor in sendQuestion);
     * loadFromSession can replace it with the value stored for the document.
     */
    private int _articleId = 0;
    /**
     * The usage count and the limit are compared by aiLimitsReached and are refreshed from the
     * limit and usedv fields of successful responses; the large default limit lets requests
     * through until the server reports a real one.
     */
    public int aiAssistantUsed = 0;
    public int aiAssistantLimit = 1000000;
    /**
     * Registration id returned by Notifications.addFor in show; hide removes it so a hidden panel
     * stops reacting to vote notifications.
     */
    private String _notificationAI;
    public String aiAssistantSessionId = null; // id attached to each question and answer.
    /**
     * Guards both conversation arrays, because the worker threads, the chunk listener and the list
     * adapter all read or replace them.
     */
    private final Object _answersLocker = new Object();
    /**
     * Appends always go here first; a new row appears on screen after reloadTable(true) replaces
     * _answersQuestionUI with an array built from this one.
     */
    private RCJSONArray _answersQuestionCached= new RCJSONArray(); // caches last answers (recently send to server)
    private RCJSONArray _answersQuestionUI = new RCJSONArray(); // contains cached answers & UI answers messages like on error
    /**
     * Set from the "context" field of a finished answer and sent with the next question; reset
     * clears it, and the reset button is shown only while both this and _lastQuestion are set.
     */
    public String _context = null; // last known context to be used when asking.
    public String _lastQuestion = null; // used when resetting session
    /**
     * True while a question request is running, and also while a vote is being saved; sendQuestion
     * and touchedButtonReset refuse to start while it is set. It is written from the UI thread and
     * from worker threads.
     */
    private boolean _aiAssistantReqStarted = false;
    private boolean _aiAssistantIntroAdded = false;
    /**
     * Becomes true once a partial answer row exists for the current question, so the next partial
     * or final answer removes that row before appending, instead of adding a second one.
     */
    private boolean _aiAssistantAnswerAdded = false;
    /**
     * While true, appendTempAnswer skips its list refresh; sendQuestion clears it at the start and
     * again when the blocking request returns.
     */
    private boolean _aiAssistantAnswerHeight = false; // computing height
    /**
     * Source of the document id used for notifications, sessions and requests; most methods return
     * early when it or its doc is null.
     */
    private final PdfDocManager.PdfDocPtr _docPtr;

    /**
     * Keeps the document pointer both in the base class and in this class, and records which
     * article the questions refer to.
     */
    public PDFAIAssistantView(PdfDocManager.PdfDocPtr docPtr, String collUuid, int articleId) {
        super(docPtr, collUuid);
        this._docPtr = docPtr;
        this._articleId = articleId;
    }

    /**
     * Row buttons are checked to be RCButton because their userData carries the row index that the
     * handlers read.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.pdf_action_aiassistant_send) {
            touchedButtonSend();
        }
        else if (view.getId() == R.id.pdf_action_aiassistant_reset) {
            touchedButtonReset();
        }
        else if (view.getId() == R.id.aiassistant_item_answer_copy) {
            if (view instanceof RCButton) {
                touchedButtonCopy((RCButton) view);
            }

        }
        else if (view.getId() == R.id.aiassistant_item_answer_votedown) {
            if (view instanceof RCButton) {
                touchedButtonThumbDown((RCButton) view);
            }

        }
        else if (view.getId() == R.id.aiassistant_item_answer_voteup) {
            if (view instanceof RCButton) {
                touchedButtonThumbUp((RCButton) view);
            }

        }
        else if (view.getId() == R.id.aiassistant_item_answer_read) {
            if (view instanceof RCButton) {
                touchedAnswerRead((RCButton) view);
            }

        }
    }

    /**
     * Starts a document search for the excerpt object stored in the button's userData; it does
     * nothing if the document is gone or no excerpt is attached.
     */
    private void touchedNavigateReference(View view) {
        if (_docPtr != null && _docPtr.doc != null) {
            if (view instanceof RCButton) {
                RCButton button = (RCButton)view;
                if (button.userData != null) {
                    RCJSONObject excerpt = (RCJSONObject) button.userData;
                    MetadataManager.doSearchFor(excerpt);
                }
            }
        }
    }

    /**
     * Removing the notification registration here pairs with the addFor call in show, so a panel
     * that is shown and hidden repeatedly holds at most one registration.
     */
    @Override
    protected void hide(final FrameLayout masterView) {
        super.hide(masterView);

        if (_notificationAI != null) {
            Notifications.defaultNot().removeId(_notificationAI);
            _notificationAI = null;
        }
    }

    /**
     * Inflates the panel into masterView, subscribes to every "aiassistant:" notification for this
     * document, restores a saved conversation, wires the widgets and fills the list.
     */
    protected void show(final FrameLayout masterView) {
        super.show();

        MainActivity mainActivity = MainActivity.main();
        // strange behavior on just flipped orientation
        // avoid to load it now, will come again.
        if (mainActivity.isDestroyed()) {
            return;
        }
        final LayoutInflater inflater = mainActivity.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.pdf_action_aiassistant, null);

        if (contentView != null) {
            // The listener receives only notifications posted with this document's objectId, so
            // panels for other documents are not disturbed.
            this._notificationAI = Notifications.defaultNot().addFor("aiassistant:*", new String[]{_docPtr.doc.objectId}, _notListener);

            // Add this inflated layout to the view
            masterView.addView(contentView);

            // preload if we have a persisted session.
            loadFromSession();
            // Runs after the session load so that its reloadTable(true) copies the restored cache
            // into the shown list; addIntro then sees a non-empty list and adds no second intro.
            loadComponents();
            addIntro();

            // scroll to the last entry
            if (_answersQuestionUI.length() > 0) {
                // Jumps to the newest row when a restored conversation is shown again.
                scrollTable();
            }
        }
    }

    /**
     * Closes an open full-answer dialog, since it refers to rows of this panel by index.
     */
    protected void cleanup() {
        // close child dialog, DO NOT restore, dismiss.
        final BaseDialogView dialogView = MainActivity.main().getCurrentDialog();
        if ((dialogView instanceof PDFAIAnswerView)) {
            dialogView.close();
        }
    }

    /**
     * With restoreData true, the shown list is first rebuilt from the cache under the lock, then
     * the adapter redraws; with false, only the redraw happens, which keeps row edits made on the
     * shown list such as a vote mark. Nothing happens while the panel is hidden or its layout is
     * gone.
     */
    protected void reloadTable(boolean restoreData) {
        if (_docPtr  == null || _docPtr.doc == null || _isHidden) {
            return;
        }

        // fill up the ui fields
        MainActivity mainActivity = MainActivity.main();
        View viewRoot = mainActivity.findViewById(R.id.pdf_action_view);
        if (viewRoot == null) {
            return;
        }

        if (restoreData) {
            synchronized (_answersLocker) {
                // From here on the adapter reads the rebuilt array, so rows appended to the cache
                // since the last reload become visible.
                _answersQuestionUI = RCJSONArray.create(_answersQuestionCached);
            }
        }
        final ListView list =  viewRoot.findViewById(R.id.pdf_action_aiassistant_list);
        if (list == null) {
            return;
        }
        GridItemAdapter adapter = (GridItemAdapter) list.getAdapter();
        if (adapter == null) {
            return;
        }

        // getCount and getView read _answersQuestionUI again, so the redraw reflects whatever
        // array was just set.
        adapter.notifyDataSetChanged();
    }

    /**
     * Scrolls the list to its last row after a short delay, reading the adapter count only when
     * the delayed step runs so that rows added just before the call are counted.
     */
    protected void scrollTable() {
        if (_docPtr  == null || _docPtr.doc == null || _isHidden) {
            return;
        }

        MainActivity mainActivity = MainActivity.main();
        View viewRoot = mainActivity.findViewById(R.id.pdf_action_view);
        if (viewRoot == null) {
            return;
        }
        final ListView list =  viewRoot.findViewById(R.id.pdf_action_aiassistant_list);
        if (list == null) {
            return;
        }
        // The 10 ms post lets the data change from reloadTable reach the list before
        // smoothScrollToPosition picks the last position.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (MainActivity.main().isDestroyed()) {
                    return;
                }
                GridItemAdapter adapter = (GridItemAdapter) list.getAdapter();
                if (adapter == null) {
                    return;
                }
                list.smoothScrollToPosition(adapter.getCount() - 1);
            }
        }, 10);
    }

    /**
     * Builds a snapshot under the lock; the answers key holds the shown list, which can contain
     * rows not yet in the cache, and context and last question appear only when they are non-null.
     */
    public RCJSONObject getState() {
        synchronized (_answersLocker) {
            RCJSONObject viewObject = new RCJSONObject();
            viewObject.putObject("_answersQuestion", _answersQuestionUI);
            if (_context != null) {
                viewObject.putObject("_context", _context);
            }
            if (_lastQuestion != null) {
                viewObject.putObject("_lastQuestion", _lastQuestion);
            }
            return viewObject;
        }
    }

    /**
     * Both arrays are read from the same key so that a later reloadTable(true) shows the same rows
     * the state was saved with; context and last question are replaced only when present.
     */
    public void loadState(RCJSONObject state) {
        synchronized (_answersLocker) {
            _answersQuestionUI = state.getObjectJSONArray("_answersQuestion");
            _answersQuestionCached = state.getObjectJSONArray("_answersQuestion");
            if (state.has("_context")) {
                _context = state.stringForKey("_context");
            }
            if (state.has("_lastQuestion")) {
                _lastQuestion = state.stringForKey("_lastQuestion");
            }
        }
    }

    /**
     * Returns RCJSONObject.invalid() instead of failing when the list is null or the index is out
     * of range, so getView copes with the list shrinking between getCount and getView.
     */
    protected RCJSONObject getAnswerQuestion(int index) {
        synchronized (_answersLocker) {
            if (_answersQuestionUI == null) {
                return RCJSONObject.invalid();
            }
            // For example, with three rows, index 3 or -1 yields the invalid object.
            if (index < 0 || index >= _answersQuestionUI.length()) {
                return RCJSONObject.invalid();
            }
            return _answersQuestionUI.jsonObjectFor(index);
        }
    }

    // adds the user's question to the cache
    protected void appendQuestion(String questionStr) {
        // Null or empty questions add no row.
        if (questionStr == null || questionStr.length() == 0) {
            return;
        }
        // Question rows carry type "question", the current session id and a timestamp; the adapter
        // chooses the question layout from the type field.
        RCJSONObject item = new RCJSONObject();
        item.setObjectForKey(questionStr, "question");
        item.setObjectForKey("question","type");
        item.setObjectForKey(aiAssistantSessionId,"id");
        item.setObjectForKey(Helpers.dateNow(), "timestamp");
        // cache
        synchronized (_answersLocker) {
            _answersQuestionCached.put(item);
        }
    }

    /**
     * Handles a partial answer while a response is streaming. If a partial row was already added
     * for this question, the last cached row is removed first, so one row grows in place: cache
     * [intro, Q, A1] becomes [intro, Q, A2] on the next chunk.
     */
    protected void appendTempAnswer(RCJSONObject tempAnswer) {
        if (tempAnswer == null || !tempAnswer.valid()) {
            return;
        }
        // cache
        synchronized (_answersLocker) {
            // The length > 1 guard keeps the first row, the intro, from being removed.
            if (_aiAssistantAnswerAdded) {
                if (_answersQuestionCached.length() > 1) {
                    if (tempAnswer.valid()) {
                        _answersQuestionCached.remove(_answersQuestionCached.length() - 1);
                    }
                }
            }
        }
        // The new text goes through appendAnswer, which also saves the session and posts the
        // "aiassistant:data" notification.
        appendAnswer(tempAnswer.stringForKey("answer"), tempAnswer.arrayForKey("excerpts"), tempAnswer);
        // Set after the append so that the first partial answer is added as a new row and later
        // ones replace it.
        _aiAssistantAnswerAdded = true;
        // May be called off the UI thread (from the chunk listener), so the list refresh is posted
        // to the UI thread and skipped if the panel is hidden by then.
        MainActivity.main().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_isHidden || _aiAssistantAnswerHeight) {
                    return;
                }
            	reloadTable(true);
            	scrollTable();
            }
        });
    }

    // adds here, coming from pending answers from protocol
    private void appendAnswer(String answerStr, RCJSONArray excerpts, RCJSONObject answerData) {
        // A null answer adds nothing, but an empty string is accepted, which is how the
        // placeholder row shown while waiting is created.
        if (answerStr == null) {
            return;
        }
        RCJSONObject item = new RCJSONObject();
        item.setObjectForKey(aiAssistantSessionId,"id");
        item.setObjectForKey(answerStr, "answer");
        item.setObjectForKey("answer","type");
        item.setObjectForKey(Helpers.dateNow(), "timestamp");
        // "navigations" holds the excerpts that the answer's <sup> references are resolved
        // against; "data" keeps the whole response, whose "info" key decides whether the row gets
        // its tools.
        item.setObjectForKey(excerpts, "navigations");
        item.setObjectForKey(answerData, "data");

        // cache
        synchronized (_answersLocker) {
            _answersQuestionCached.put(item);
            final RCJSONObject itemObjf = item;
            // answerid is the index of the row just added to the cache: with three rows before the
            // put, the new row is at index 3.
            HashMap<String, Object> params = new HashMap<String, Object>() {{
                put("answerid", _answersQuestionCached.length() - 1);
                put("data", itemObjf);
            }};
            // Other listeners for this document learn of the new row; this panel's own listener
            // ignores the "data" id.
            Notifications.defaultNot().notify("aiassistant:data", _docPtr.doc.objectId, params);
        }
        
        // The session stores the cache, so it holds this append as well.
        saveToSessions();
    }

    /**
     * Asks the server about the current article. It returns quietly when AI is off, a request is
     * running, the document is missing or limits are reached, and alerts when the document is not
     * synced. Callers learn that a request started by seeing _aiAssistantReqStarted become true.
     */
    private void sendQuestion(String question) {
        try {
            if (!Settings.Companion.getAIEnabled()) {
                return;
            }

            // Only one request at a time; votes also hold this flag while they are saved.
            if (_aiAssistantReqStarted) {
                return;
            }
            if (_docPtr == null || _docPtr.doc == null) {
                return;
            }
            if (aiLimitsReached()) {
                return;
            }

            // The request needs the server's copy of the file, so an unsynced document gets an
            // alert instead of a request.
            if (_docPtr.doc.syncedItem() == false) {
                Helpers.showAlert(R.string.pdfassistant_synced_message, R.string.pdfassistant_synced_title);
                return;
            }
            // hide the bar
            showLabelMessage(false);
            // The file's sha256 value identifies the article to the server; without a file or hash
            // no request is made.
            ItemFileObject file = _docPtr.doc.getDocumentFiles().fileFor(this._articleId);
            if (file == null) {
                return;
            }
            final String hash = file.getObjectValue("sha256");
            if (hash == null || hash.length() == 0) {
                return;
            }
            // check oversized questions
            String questionStr = question.trim();
            // Questions are cut to 2048 UTF-16 characters: a 3000-character question keeps its
            // first 2048, and one of exactly 2048 is kept whole by the substring call.
            if (questionStr.length() >= 2048) {
                questionStr = questionStr.substring(0, 2048);
            }
            final String questionStrF = questionStr;
            // Keeps the question as sent, after trim and cut, so that reset can resend exactly
            // this text.
            _lastQuestion = questionStr;
            _aiAssistantReqStarted = true;
            // Cleared so that the placeholder row the caller adds next is appended as a new row,
            // and later chunks replace it.
            _aiAssistantAnswerAdded = false;
            _aiAssistantAnswerHeight = false;

            // Disables send, reset and the text field until the completion step on the UI thread
            // clears the busy state.
            setViewBusy(true);

            // validate all and do a controlled sending
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Sends the previous answer's context along so the server can treat the
                        // question as a follow-up; a null context after a reset starts fresh.
                        AssistantAskJsonlRequest request = AssistantAskJsonlRequest.request(null, _chunkListener, questionStrF, hash, _context);
                        // Blocks this worker thread until the response is complete; meanwhile
                        // chunks reach _chunkListener.
                        int rc = request.startBlocked();
                        _aiAssistantAnswerHeight = false;
                        if (rc == 1) {
                            // update
                            if (request.limit >= 0) {
                                aiAssistantLimit = request.limit;
                            }
                            if (request.usedv >= 0) {
                                aiAssistantUsed = request.usedv;
                            }
                            else {
                                aiAssistantUsed++;
                            }
                            // update notifications for all views
                            HashMap<String, Object> params = new HashMap<String, Object>(){{ put("used",  aiAssistantUsed);}};
                            Notifications.defaultNot().notify("aiassistant:used", _docPtr.doc.objectId, params);

                            synchronized (_answersLocker) {
                                // The cache is rebuilt from the rows as last shown, which include
                                // the question and the last partial answer shown by a chunk
                                // refresh.
                                _answersQuestionCached = RCJSONArray.create(_answersQuestionUI);
                            }
                            RCJSONObject tempAnswer = request.responseJSONObject(true);
                            if (tempAnswer != null && tempAnswer.valid()) {
                                // cache
                                synchronized (_answersLocker) {
                                    // Drops that partial row so the final answer takes its place:
                                    // [intro, Q, partial] becomes [intro, Q, final].
                                    if (_aiAssistantAnswerAdded) {
                                        if (_answersQuestionCached.length() > 1) {
                                            if (tempAnswer.valid()) {
                                                _answersQuestionCached.remove(_answersQuestionCached.length() - 1);
                                            }
                                        }
                                    }
                                }
                                // The returned context feeds the next question and makes the reset
                                // button visible.
                                _context = tempAnswer.stringForKey("context");
                                String answerStr = tempAnswer.stringForKey("answer");
                                RCJSONArray excerpts = tempAnswer.arrayForKey("excerpts");
                                appendAnswer(answerStr, excerpts, tempAnswer);
                            }
                        }
                        // -4 - network/connection error
                        else if (rc == -4) {
                            Helpers.showAlert(R.string.internet_connection_error, R.string.internet_connection_title);
                        }
                        else if (aiAssistantUsed < aiAssistantLimit) {
                            Helpers.showAlert(R.string.pdfassistant_error_message, R.string.pdfassistant_error_title);
                        }
                        else {
                            Helpers.showAlert(R.string.pdfassistant_limit_message, R.string.pdfassistant_limit_title);
                        }
                        // This step runs after success and after failure alike, so the busy state
                        // and the started flag are cleared in every case that reaches it.
                        MainActivity.main().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared even when the panel is hidden, so that loadComponents
                                // does not show a busy panel on the next show.
                                _aiAssistantReqStarted = false;
                                if (_isHidden) {
                                    return;
                                }
                                setViewBusy(false);
                                // either way
                                reloadTable(true);

                                // answer ON
                                setRegenerateON();

                                // scroll to the latest answer
                                if (_answersQuestionUI.length() > 2) {
                                    // Reached only with more than two rows, that is beyond the
                                    // intro and the first question.
                                    scrollTable();
                                }


                            }
                        });
                    }
                    catch (Exception e) {
                        // Exceptions from the request or its handling are reported; the UI
                        // completion step is not posted in that case.
                        MainActivity.sentryError(e);
                    }
                }
            }).start();
        }
        catch (Exception e) {
            MainActivity.sentryError(e);
        }
    }

    /**
     * Each chunk triggers a parse of the response received so far, and the result is shown as the
     * growing partial answer through appendTempAnswer.
     */
    ChunkedDataRequest.ChunkedRequestListener _chunkListener = new ChunkedDataRequest.ChunkedRequestListener() {
        @Override
        public void chunkReceived(final ChunkedDataRequest rq, int chunkIdx) {
            try {
                boolean waitMessage = false;
                // Chunks are read with false, while the final read in sendQuestion passes true.
                RCJSONObject answerObj = rq.responseJSONObject(waitMessage);
                appendTempAnswer(answerObj);
            }
            catch (Exception e) {
                MainActivity.sentryError(e);
            }
        }
    };


    /**
     * Asks the last question again from scratch: the context is cleared, the last row is dropped
     * from both arrays and the question is resent. [intro, Q, A] becomes [intro, Q], and a new
     * placeholder then gives [intro, Q, ""] until the answer streams in.
     */
    protected void touchedButtonReset() {
        if (!Settings.Companion.getAIEnabled()) {
            return;
        }

        if (_aiAssistantReqStarted) {
            return;
        }
        if (aiLimitsReached()) {
            return;
        }

        // clear context, clear history, clear syncing, send again last question.
        _context = null;
        // Both arrays are trimmed under the lock so the cache and the shown list stay aligned; the
        // length > 1 guards keep the first row.
        synchronized (_answersLocker) {
            // drop the last cached entry
            if (_answersQuestionCached.length() > 1) {
                _answersQuestionCached.remove(_answersQuestionCached.length() - 1);
            }
            // drop the last shown entry
            if (_answersQuestionUI.length() > 1) {
                _answersQuestionUI.remove(_answersQuestionUI.length() - 1);
            }
        }
        // Redraws without copying from the cache, since the shown list was trimmed directly.
        reloadTable(false);

        // set regenerate OFF
        setRegenerateON();
        // send again last question at the end of array
        sendQuestion(_lastQuestion);
        // If the resend did not start (AI off, limits, unsynced document, no file or no last
        // question), no placeholder row is added; because the context is now null, the reset
        // button has already been hidden by the previous call.
        if (!_aiAssistantReqStarted) {
            return;
        }

        MainActivity.main().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            if (_isHidden) {
                return;
            }
            // The empty answer becomes a placeholder row; its data has no "info", so the row shows
            // the busy indicator until a chunk replaces it.
            RCJSONObject tempAnswer = new RCJSONObject();
            tempAnswer.putObject("answer", "");
            appendTempAnswer(tempAnswer);
            }
        });
    }

    /**
     * Reads the trimmed text of the question field and sends it; blank input is ignored.
     */
    protected void touchedButtonSend() {
        MainActivity mainActivity = MainActivity.main();
        View viewRoot = mainActivity.findViewById(R.id.pdf_action_view);
        final EditText editQuestion = viewRoot.findViewById(R.id.pdf_action_aiassistant_edit);
        final String question = editQuestion.getEditableText().toString().trim();
        if (question.length() == 0) {
            return;
        }

        // send & clear
        boolean busyBefore = _aiAssistantReqStarted;
        // The flag's value before the call is kept because a request already running also leaves
        // it true, so only a change from false to true shows that this call started one.
        sendQuestion(question);
        // When nothing started, the typed text stays in the field and no rows are added.
        if (busyBefore || !_aiAssistantReqStarted) {
            return;
        }

        // Adds the question row, then the placeholder answer after it, and empties the field, all
        // on the UI thread.
        MainActivity.main().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            if (_isHidden) {
                return;
            }
            // Appended after sendQuestion returned, so the cache order is question first, then the
            // placeholder, which streamed chunks then replace.
            appendQuestion(question);
            RCJSONObject tempAnswer = new RCJSONObject();
            tempAnswer.putObject("answer", "");
            appendTempAnswer(tempAnswer);
            // Clearing the field only after a successful start keeps the text for another try when
            // sending was refused.
            editQuestion.setText("");
            }
        });
    }

    /**
     * Adds the welcome message as the first answer row, but only once, and not when a conversation
     * is already shown.
     */
    private void addIntro() {
        if (_aiAssistantIntroAdded) {
            return;
        }
        // A restored conversation already begins with its own intro row, so no second one is
        // added.
        if (_answersQuestionUI.length() > 0) {
            return;
        }

        // delays a bit to ensure ListView and Attach is over and done
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (_isHidden) {
                    return;
                }
                // Set before appendAnswer, because that method saves the session and the saved
                // intro flag must already be true.
                _aiAssistantIntroAdded = true;
                String introSpannable = MainActivity.main().getString(R.string.pdfassistant_intro);
                // Empty excerpts and empty data make the intro a plain answer row; as row 0 it
                // also gets no tools.
                appendAnswer(introSpannable, new RCJSONArray(), new RCJSONObject());
                reloadTable(true);
            }
        }, 500);
    }

    /**
     * Linear search in the row's "navigations" for the entry whose "id" string equals id; returns
     * null when the array or a match is missing. Both span builders use it to decide whether a
     * <sup> reference becomes a marker.
     */
    private static RCJSONObject findAnswerExcerpt(String id, RCJSONObject answer) {
        RCJSONArray navigations = answer.arrayForKey("navigations");
        if (navigations == null) {
            return null;
        }
        for (int i = 0; i < navigations.length(); i++) {
            RCJSONObject ref = navigations.jsonObjectFor(i);
            String refId = ref.stringForKey("id");
            if (refId != null && refId.equals(id)) {
                return ref;
            }
        }
        return null;
    }

    /**
     * Searches every answer row of the shown list and returns the first navigation entry with the
     * given id, or null for a null or empty id.
     */
    private RCJSONObject findAnswerExcerpt(String exId) {
        if (exId == null || exId.length() == 0) {
            return null;
        }
        for (int i = 0; i < _answersQuestionUI.length(); i++) {
            RCJSONObject answer = _answersQuestionUI.jsonObjectFor(i);
            String type = answer.stringForKey("type");
            if (type != null && type.equals("answer")) {
                RCJSONArray navigations = answer.arrayForKey("navigations");
                if (navigations == null) {
                    continue;
                }
                for (int ir = 0; ir < navigations.length(); ir++) {
                    RCJSONObject ref = navigations.jsonObjectFor(ir);
                    String refId = ref.stringForKey("id");
                    if (refId != null && refId.equals(exId)) {
                        return ref;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Copies the question text of a question row, or the answer text of an answer row, at the
     * index stored in the button's userData by addAnswerView.
     */
    private void touchedButtonCopy(RCButton button) {
        if (button == null) {
            return;
        }
        if (!(button.userData instanceof RCJSONObject)) {
            return;
        }
        // The index is the list position written into userData when the row was drawn.
        final int index = ((RCJSONObject)button.userData).getObjectInt("index");
        if (index <= 1 && index >= _answersQuestionUI.length()) {
            return;
        }
        RCJSONObject answer = _answersQuestionUI.jsonObjectFor(index);
        String type = answer.stringForKey("type");
        // The type field picks which text key is copied.
        if (type != null && type.equals("question")) {
            String question = answer.stringForKey("question");
            Helpers.copyToClipboard(question);
        }
        else if (type != null && type.equals("answer")) {
            String answerStr = answer.stringForKey("answer");
            Helpers.copyToClipboard(answerStr);
        }
    }
    /**
     * Reads the row index from the button and opens the down-vote comment dialog for it.
     */
    private void touchedButtonThumbDown(RCButton button) {
        if (button == null) {
            return;
        }
        if (!(button.userData instanceof RCJSONObject)) {
            return;
        }
        final int index = ((RCJSONObject)button.userData).getObjectInt("index");
        if (index <= 1 && index >= _answersQuestionUI.length()) {
            return;
        }
        doVoteDown(index);
    }

    /**
     * Asks for an optional one-line comment, then records a down vote for the answer at index,
     * pairing it with the row just before it as the question. The same dialog is opened from the
     * "aiassistant:votedown" notification.
     */
    private void doVoteDown(final int index) {
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.main());
        final EditText input = new EditText(MainActivity.main());
        input.setSingleLine();
        alert.setView(input);
        alert.setTitle(R.string.pdfassistant_comment_title);
        alert.setMessage(R.string.pdfassistant_comment_message);
        // An empty comment is still sent, as an empty string after trim.
        alert.setPositiveButton(R.string.pdfassistant_comment_submit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String comment = input.getEditableText().toString().trim();
                // Assumes the question sits directly above the answer, as appended by
                // touchedButtonSend.
                RCJSONObject question = _answersQuestionUI.jsonObjectFor(index - 1);
                RCJSONObject answer;
                synchronized (_answersLocker) {
                    answer = _answersQuestionUI.jsonObjectFor(index);
                    // The mark is stored on the shown row, where addAnswerView reads it to tint
                    // the thumb button.
                    answer.setObjectForKey("down", "vote");
                    sendVote("down", question, answer, comment);
                }
                // Redraws without rebuilding from the cache, so the vote mark just set on the
                // shown row is kept.
                reloadTable(false);
            }
        });
        // Cancel only closes the dialog; nothing is marked or sent.
        alert.setNegativeButton(R.string.pdfassistant_comment_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Opens the full-answer dialog for a row whose answer was cut in the list, passing the row and
     * its index along with the document ids and this panel's view id.
     */
    private void touchedAnswerRead( RCButton button) {
        // Open up a dialog view for text
        if (button == null) {
            return;
        }
        if (!(button.userData instanceof RCJSONObject)) {
            return;
        }
        final int index = ((RCJSONObject)button.userData).getObjectInt("index");
        if (index <= 1 && index >= _answersQuestionUI.length()) {
            return;
        }
        RCJSONObject answer;
        answer = _answersQuestionUI.jsonObjectFor(index);
        // A new dialog view is created on each tap; cleanup closes it if it is still open.
        PDFAIAnswerView answerView = new PDFAIAnswerView();
        answerView.show(_docPtr.doc.objectId, _docPtr.doc.collectionId,"", answer, index, _viewId);
    }

    /**
     * Reads the row index from the button and opens the up-vote comment dialog for it.
     */
    private void touchedButtonThumbUp(RCButton button) {
        if (button == null) {
            return;
        }
        if (!(button.userData instanceof RCJSONObject)) {
            return;
        }
        final int index = ((RCJSONObject)button.userData).getObjectInt("index");
        if (index <= 1 && index >= _answersQuestionUI.length()) {
            return;
        }
        doVoteUp(index);
    }

    /**
     * Same flow as doVoteDown with an "up" mark; it is also opened from the "aiassistant:voteup"
     * notification.
     */
    private void doVoteUp(final int index) {
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.main());
        final EditText input = new EditText(MainActivity.main());
        input.setSingleLine();
        alert.setView(input);
        alert.setTitle(R.string.pdfassistant_comment_title);
        alert.setMessage(R.string.pdfassistant_comment_message);
        alert.setPositiveButton(R.string.pdfassistant_comment_submit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String comment = input.getEditableText().toString().trim();
                RCJSONObject question;
                RCJSONObject answer;
                synchronized (_answersLocker) {
                    question = _answersQuestionUI.jsonObjectFor(index - 1);
                    answer = _answersQuestionUI.jsonObjectFor(index);
                    answer.setObjectForKey("up", "vote");
                    sendVote("up", question, answer, comment);
                }
                // Redraws from the shown list so the thumb-up button appears tinted.
                reloadTable(false);
            }
        });
        alert.setNegativeButton(R.string.pdfassistant_comment_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Saves the question, the answer, the vote and the comment on a worker thread. While saving,
     * the started flag is held so send and reset are refused; if a question was already running,
     * its flag and busy state are left for the question to clear.
     */
    private void sendVote(final String vote, final RCJSONObject questionObject, final RCJSONObject answerObject, final String comment) {
        // For example, a vote cast while an answer streams has questionRunning true, so neither
        // the worker nor the UI step clears the flag or the busy state.
        final boolean questionRunning = _aiAssistantReqStarted;
        // Set before the thread starts so send and reset are refused at once.
        _aiAssistantReqStarted = true;
        setViewBusy(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request blocks this worker thread until the server responds.
                AssistantSaveHistoryRequest sq = AssistantSaveHistoryRequest.request(null, questionObject, answerObject, _docPtr, _articleId, vote, comment);
                int rc = sq.startBlocked();
                if (rc == 1) {
                    // Counters are updated from the response when reported; unlike a question, a
                    // vote adds nothing to the local count.
                    if (sq.limit >= 0) {
                        aiAssistantLimit = sq.limit;
                    }
                    if (sq.usedv >= 0) {
                        aiAssistantUsed = sq.usedv;
                    }
                    // The feedback event is sent only when a context exists, and carries the
                    // answer row's id, the agent name, the texts when not empty, and upvote or
                    // downvote.
                    if(_context != null && !_context.isEmpty()) {
                        Vector<Pair<String, Object>> params = new Vector<Pair<String, Object>>();
                        String chat_id = answerObject.stringForKey("id");
                        params.add(new Pair<String, Object>("chat_id", chat_id));
                        params.add(new Pair<String, Object>("agent_used", "PDF"));
                        String question_text = questionObject.stringForKeySafe("question");
                        if (question_text != null && !question_text.isEmpty()) {
                            params.add(new Pair<String, Object>("question_text", question_text));
                        }
                        String answer_text = answerObject.stringForKeySafe("answer");
                        if (answer_text != null && !answer_text.isEmpty()) {
                            params.add(new Pair<String, Object>("answer_text", answer_text));
                        }
                        if (vote.equals("down")) {
                            params.add(new Pair<String, Object>("feedback_type", "downvote"));
                        } else if (vote.equals("up")) {
                            params.add(new Pair<String, Object>("feedback_type", "upvote"));
                        }
                        RCMixpanel.Companion.instance().sendProps(RCMixpanel.Event.AI_ANSWER_FEEDBACK, "PDF Viewer", params);
                    }
                }
                // -4 - network/connection error
                else if (rc == -4) {
                    Helpers.showAlert(R.string.internet_connection_error, R.string.internet_connection_title);
                }
                else {
                    Helpers.showAlert(R.string.pdfassistant_error_message, R.string.pdfassistant_error_title);
                }
                // either way;
                if (!questionRunning) {
                    // Clears the flag here only when this vote set it from false.
                    _aiAssistantReqStarted = false;
                }
                MainActivity.main().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The busy state is lifted only when no question was running, so an answer
                        // still streaming keeps the panel locked.
                        if (_isHidden || questionRunning) {
                            return;
                        }
                        setViewBusy(false);
                        _aiAssistantReqStarted = false;
                    }
                });
            }
        }).start();
    }


    /**
     * Returns false while used is below the limit; otherwise posts "aiassistant:limit" for this
     * document and returns true. With used 5 and limit 5 the check returns true, and a send or
     * reset is refused.
     */
    protected boolean aiLimitsReached() {
        if (aiAssistantUsed < aiAssistantLimit) {
            return false;
        }
        // notify views that the limit was reached
        Notifications.defaultNot().notify("aiassistant:limit", _docPtr.doc.objectId, null);
        // Callers return without sending when true.
        return true;
    }


    /**
     * Builds display text from an answer row: cuts it to the preview length, replaces each
     * resolvable <sup>id</sup> with a padded ">>>" marker and makes each marker a clickable link
     * to its excerpt. MAX_CHARACTERS_ANSWER_PREVIEW of 0 or less keeps the full text, and
     * processBullets prefixes a tab.
     */
    public static SpannableString styledStringForAnswer(RCJSONObject answer, int MAX_CHARACTERS_ANSWER_PREVIEW, boolean processBullets, String docid) {
        if (answer == null || answer.length() == 0) {
            return new SpannableString("");
        }
        String answerStr = answer.stringForKey("answer");
        if (answerStr == null) {
            return new SpannableString("");
        }

        // For a limit of 512 and a 600-character answer, the first 512 characters plus "..."
        // remain, 515 in all.
        if (MAX_CHARACTERS_ANSWER_PREVIEW > 0 && answerStr.length() > MAX_CHARACTERS_ANSWER_PREVIEW) {
            answerStr = answerStr.substring(0, MAX_CHARACTERS_ANSWER_PREVIEW) + "...";
        }

        // The marker text shown in place of each reference; the span pass below finds markers by
        // searching for this string.
        String bullet = ">>>";

        StringBuilder answeNoXML = new StringBuilder();
        // Appends the leading tab for processBullets.
        if (processBullets) {
            answeNoXML.append("\t");
        }

        // bullets and trim
        {
            Vector<Object[]> bullets = new Vector<Object[]>();
            boolean hasSuProcess = true;
            int startSearch = 0;
            while (hasSuProcess) {
                // The loop copies text between <sup> tags and handles one reference per pass,
                // moving startSearch past each closing tag.
                int supI = answerStr.indexOf("<sup>", startSearch);
                if (supI == -1) {
                    // No more tags: the rest of the text is copied, unless the last tag ended
                    // exactly at the end.
                    if (startSearch >= answerStr.length()) {
                        break;
                    }
                    // just add what is left and close
                    String supPrefix = answerStr.substring(startSearch, answerStr.length());
                    if (supPrefix.length() > 0) {
                        answeNoXML.append(supPrefix);
                    }
                    break;
                }
                int supSz = "<sup>".length();
                // A <sup> without a closing tag ends the scan, and the text from that tag onward
                // is not copied.
                int supEn = answerStr.indexOf("</sup>", startSearch);
                if (supEn == -1) {
                    break;
                }

                // The text before this reference is kept as is.
                String supPrefix = answerStr.substring(startSearch, supI);
                if (supPrefix.length() > 0) {
                    answeNoXML.append(supPrefix);
                }

                // The id between the tags; a reference whose id is not in "navigations" is dropped
                // from the output.
                String supStrContent = answerStr.substring(supI + supSz, supEn);
                startSearch = supEn + "</sup>".length();
                if (supStrContent != null) {
                    // char & ref local & global ID
                    RCJSONObject excerpt = findAnswerExcerpt(supStrContent, answer);
                    // Example: "Rates rose<sup>e1</sup> now" with an excerpt e1 gives "Rates rose
                    // >>>  now", with the marker starting at index 12.
                    if (excerpt != null) {
                        // add we have a valid object
                        answeNoXML.append("  ");
                        // Records the reference id in the order markers are written, so the span
                        // pass can pair the n-th marker found with the n-th entry here.
                        bullets.add(new Object[]{answeNoXML.length(), bullet.length() - 1, supStrContent});
                        answeNoXML.append(bullet);
                        answeNoXML.append("  ");
                    }
                }
            }
            // getDimension yields pixels, the unit AbsoluteSizeSpan(int) uses.
            int sizeFont = (int) MainActivity.main().getResources().getDimension(R.dimen.aiassistant_answer_font_size);
            StyleSpan normalSpan = new StyleSpan(Typeface.NORMAL);
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            // Spans are laid over the text built above; the normal style and the font size cover
            // the whole text.
            SpannableString answerSpan = new SpannableString(answeNoXML);
            String asString = answerSpan.toString();
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(sizeFont);

            answerSpan.setSpan(normalSpan, 0, answerSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            answerSpan.setSpan(sizeSpan, 0, answerSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            int lastIdxBullet = 0;
            for (Object[] rg : bullets) {
                String globalID = (String) rg[2];

                RCJSONObject excerpt = findAnswerExcerpt(globalID, answer);
                if (excerpt == null) {
                    continue;
                }
                // if found fast, no need to repeat a search that wont exists
                int bulletStart = asString.indexOf(bullet, lastIdxBullet);
                // Each search starts after the previous marker, so markers are paired with
                // references in order; when none is left the loop ends.
                if (bulletStart == -1) {
                    break;
                }
                // Moves the search start past this marker.
                lastIdxBullet = bulletStart + bullet.length();


               // activate the CLICK
                CustomMovementMethod.CustomClickableSpan clickSpan = new CustomMovementMethod.CustomClickableSpan();
                clickSpan.query = globalID;
                clickSpan.text = excerpt.stringForKey("text");
                // Excerpt pages are stored from 1, while the click span gets a zero-based page:
                // page 3 becomes 2.
                clickSpan.pageId = excerpt.getObjectInt("page") - 1;
                clickSpan.docid = docid;

                ForegroundColorSpan fcspan = new ForegroundColorSpan(RCColor.plainColorFor(RCColor.RENVIRA_COLOR_RCP));
                BackgroundColorSpan bgcspan = new BackgroundColorSpan(RCColor.plainColorFor(RCColor.RENVIRA_COLOR_PLAIN_GRAY));

                // Click, bold, background and text colour all cover exactly the three marker
                // characters.
                answerSpan.setSpan(clickSpan, bulletStart, bulletStart + bullet.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                answerSpan.setSpan(boldSpan, bulletStart, bulletStart + bullet.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                answerSpan.setSpan(bgcspan, bulletStart, bulletStart + bullet.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                answerSpan.setSpan(fcspan, bulletStart, bulletStart + bullet.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            return answerSpan;
        }
    }

    /**
     * Works like styledStringForAnswer, but first renders the (possibly cut) answer from Markdown
     * to HTML and then turns the marked-up text into styled text, so headings, lists and emphasis
     * keep their look. addPercentage makes the font one pixel larger.
     */
    public static Spanned htmlStringForAnswer(RCJSONObject answer, int MAX_CHARACTERS_ANSWER_PREVIEW, boolean processBullets, String docid, boolean addPercentage) {
        if (answer == null || answer.length() == 0) {
            return new SpannableString("");
        }
        String answerStr = answer.stringForKey("answer");
        if (answerStr == null) {
            return new SpannableString("");
        }
        // Writes the raw answer text to the debug log.
        Log.d("answer", answerStr);
        if (MAX_CHARACTERS_ANSWER_PREVIEW > 0 && answerStr.length() > MAX_CHARACTERS_ANSWER_PREVIEW) {
            answerStr = answerStr.substring(0, MAX_CHARACTERS_ANSWER_PREVIEW) + "...";
        }
        // Convert markdown to HTML
        Parser parser = Parser.builder().build();
        // The CommonMark HTML renderer passes inline HTML such as the <sup> tags through by
        // default, so the reference scan below still finds them in its output.
        Node document = parser.parse(answerStr);
        HtmlRenderer renderer = HtmlRenderer.builder().build();
        String answer_html = renderer.render(document);

        String bullet = ">>>";

        StringBuilder answeNoXML = new StringBuilder();
        if (processBullets) {
            answeNoXML.append("\t");
        }

        // bullets and trim
        {
            Vector<Object[]> bullets = new Vector<Object[]>();
            boolean hasSuProcess = true;
            int startSearch = 0;
            while (hasSuProcess) {
                // Same scan as in styledStringForAnswer, run on the rendered HTML instead of the
                // raw text.
                int supI = answer_html.indexOf("<sup>", startSearch);
                if (supI == -1) {
                    if (startSearch >= answer_html.length()) {
                        break;
                    }
                    // just add what is left and close
                    String supPrefix = answer_html.substring(startSearch, answer_html.length());
                    if (supPrefix.length() > 0) {
                        answeNoXML.append(supPrefix);
                    }
                    break;
                }
                int supSz = "<sup>".length();
                int supEn = answer_html.indexOf("</sup>", startSearch);
                if (supEn == -1) {
                    break;
                }

                String supPrefix = answer_html.substring(startSearch, supI);
                if (supPrefix.length() > 0) {
                    answeNoXML.append(supPrefix);
                }

                String supStrContent = answer_html.substring(supI + supSz, supEn);
                startSearch = supEn + "</sup>".length();
                if (supStrContent != null) {
                    // char & ref local & global ID
                    RCJSONObject excerpt = findAnswerExcerpt(supStrContent, answer);
                    if (excerpt != null) {
                        // add we have a valid object
                        answeNoXML.append("  ");
                        bullets.add(new Object[]{answeNoXML.length(), bullet.length() - 1, supStrContent});
                        answeNoXML.append(bullet);
                        answeNoXML.append("  ");
                    }
                }
            }
            int sizeFont = (int) MainActivity.main().getResources().getDimension(R.dimen.aiassistant_answer_font_size);
            // Adds one pixel to the size when addPercentage is set.
            if (addPercentage) {
                sizeFont += 1;
            }
            StyleSpan normalSpan = new StyleSpan(Typeface.NORMAL);
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            // Html.fromHtml removes tags and adds line breaks, so offsets recorded during the scan
            // no longer fit; markers are found again by searching the converted text.
            SpannableString answerSpan = new SpannableString(Html.fromHtml(answeNoXML.toString(), Html.FROM_HTML_MODE_COMPACT));

            String asString = answerSpan.toString();
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(sizeFont);

            answerSpan.setSpan(normalSpan, 0, answerSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            answerSpan.setSpan(sizeSpan, 0, answerSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            int lastIdxBullet = 0;
            for (Object[] rg : bullets) {
                String globalID = (String) rg[2];

                // find excerpt
                RCJSONObject excerpt = findAnswerExcerpt(globalID, answer);
                if (excerpt == null) {
                    continue;
                }
                // if found fast, no need to repeat a search that wont exists
                int bulletStart = asString.indexOf(bullet, lastIdxBullet);
                // Stops when no further marker is found in the converted text.
                if (bulletStart == -1) {
                    break;
                }
                lastIdxBullet = bulletStart + bullet.length();


                // activate the CLICK
                CustomMovementMethod.CustomClickableSpan clickSpan = new CustomMovementMethod.CustomClickableSpan();
                clickSpan.query = globalID;
                clickSpan.text = excerpt.stringForKey("text");
                clickSpan.pageId = excerpt.getObjectInt("page") - 1;
                clickSpan.docid = docid;

                ForegroundColorSpan fcspan = new ForegroundColorSpan(RCColor.plainColorFor(RCColor.RENVIRA_COLOR_RCP));
                // Uses a different gray background than the plain-text builder.
                BackgroundColorSpan bgcspan = new BackgroundColorSpan(RCColor.plainColorFor(RCColor.RENVIRA_COLOR_GRAY));

                answerSpan.setSpan(clickSpan, bulletStart, bulletStart + bullet.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                answerSpan.setSpan(boldSpan, bulletStart, bulletStart + bullet.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                answerSpan.setSpan(bgcspan, bulletStart, bulletStart + bullet.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                answerSpan.setSpan(fcspan, bulletStart, bulletStart + bullet.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            return answerSpan;
        }
    }

    /**
     * Reads rows straight from _answersQuestionUI under the lock; items are looked up by position,
     * so getItem returns nothing and the id is the position.
     */
    public class GridItemAdapter extends BaseAdapter {
        public GridItemAdapter(Context c) {
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }

        /**
         * A null shown list counts as empty.
         */
        public int getCount() {
            synchronized (_answersLocker) {
                if (_answersQuestionUI == null) {
                    return 0;
                }
                return _answersQuestionUI.length();
            }
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Picks the question or answer layout from the row's type; question rows are inflated
         * fresh, while answer rows may reuse convertView.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (_docPtr == null || _docPtr.doc == null) {
                return Helpers.emptyView();
            }
            synchronized (_answersLocker) {
                if (_answersQuestionUI == null || _answersQuestionUI.length() == 0) {
                    return Helpers.emptyView();
                }
            }

            // Goes through getAnswerQuestion so an index no longer in range yields the invalid
            // object instead of failing.
            final RCJSONObject answer = getAnswerQuestion(position);
            final String type = answer.stringForKey("type");
            // Any row not typed "question", including the intro and placeholder rows, is drawn as
            // an answer.
            if (type != null && type.equals("question")) {
                convertView = addQuestionView(answer, position);
            }
            else {
                convertView = addAnswerView(answer, position, convertView);
            }

            return convertView;
        }
    }

    /**
     * Shows the question in italic dark gray at the question font size; a missing question gives
     * empty text.
     */
    private SpannableString styledStringForQuestion(RCJSONObject answer) {
        String questionStr = answer.stringForKey("question");
        if (questionStr == null) {
            return new SpannableString("");
        }
        SpannableString questionSpan = new SpannableString(questionStr);
        ForegroundColorSpan fcspan = new ForegroundColorSpan(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY));
        questionSpan.setSpan(fcspan, 0, questionSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
        int sizeFont = (int) MainActivity.main().getResources().getDimension(R.dimen.aiassistant_question_font_size);
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(sizeFont);
        questionSpan.setSpan(italicSpan, 0, questionSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        questionSpan.setSpan(sizeSpan, 0, questionSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return questionSpan;
    }

    /**
     * Inflates a new question row each time and ignores convertView, so a recycled answer layout
     * is never reused for a question.
     */
    private View addQuestionView(final RCJSONObject answer, int position) {
        MainActivity mainActivity = MainActivity.main();
        // strange behavior on just flipped orientation
        // avoid to load it now, will come again.
        if (mainActivity.isDestroyed()) {
            return Helpers.emptyView();
        }

        final LayoutInflater inflater = mainActivity.getLayoutInflater();

        // Falls back to an empty view if inflating yields nothing.
        View answerView = inflater.inflate(R.layout.aiassistant_item_question, null);
        if (answerView == null) {
            return Helpers.emptyView();
        }

        SpannableString answerSpan = styledStringForQuestion(answer);


        TextView answerTextView = answerView.findViewById(R.id.aiassistant_item_question_text);
        answerTextView.setText(answerSpan);
        return answerView;
    }

    /**
     * Draws an answer row: a 512-character preview, tools for rows past the first, a busy
     * indicator while the row is a placeholder, and a read button for long answers.
     */
    private View addAnswerView(final RCJSONObject answer, int position, View convertView) {
        MainActivity mainActivity = MainActivity.main();
        // strange behavior on just flipped orientation
        // avoid to load it now, will come again.
        if (mainActivity.isDestroyed()) {
            return Helpers.emptyView();
        }
        // A recycled view that lacks the answer parent is a question layout and cannot be reused
        // here.
        if (convertView != null) {
            if (convertView.findViewById(R.id.aiassistant_item_answer_parent) == null) {
                // not match
                convertView = null;
            }
        }
        if (convertView == null) {
            final LayoutInflater inflater = mainActivity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.aiassistant_item_answer, null);
        }
        if (convertView == null) {
            return Helpers.emptyView();
        }

        String answerStr = answer.stringForKey("answer");
        // Answers over 512 characters are shown cut, and the read button opens the full text.
        boolean tooBig = answerStr.length() > 512;
        // The cut happens inside htmlStringForAnswer, before Markdown rendering.
        Spanned answerSpan = htmlStringForAnswer(answer, 512, false, this._docPtr.doc.objectId, false);

        CustomSyncIndicatorView customIndicatorView = convertView.findViewById(R.id.aiassistant_item_answer_busy);
        customIndicatorView.setColorized(false);
        customIndicatorView.styleWith("aiassistant_color", "aiassistant_color", true);

        TextView answerTextView = convertView.findViewById(R.id.aiassistant_item_answer_text);
        answerTextView.setText(answerSpan);

        // the first entry has no tools
        View tools = convertView.findViewById(R.id.aiassistant_item_answer_tools);
        // The first row, the intro, gets no tools; returning here also skips the excerpt link
        // setup.
        if (position == 0) {
            tools.setVisibility(View.GONE);
            return convertView;
        }
        tools.setVisibility(View.VISIBLE);

        // Only a response with an "info" key counts as a finished answer; placeholder and partial
        // rows lack it and get the busy indicator instead of tools.
        boolean hasExcerpts = answer.jsonObjectFor("data").has("info");
        // item answer tools and extra buttons
        RCButton button;
        button = convertView.findViewById(R.id.aiassistant_item_answer_copy);
        RCButton buttonUp = convertView.findViewById(R.id.aiassistant_item_answer_voteup);
        RCButton buttonDown = convertView.findViewById(R.id.aiassistant_item_answer_votedown);
        RCButton buttonRead = convertView.findViewById(R.id.aiassistant_item_answer_read);

        // Marker clicks go through the shared movement method, set up with this panel's collection
        // and view id and the "aiassist:" prefix.
        if (hasExcerpts && position > 0) {
            CustomMovementMethod movementMethod = CustomMovementMethod.getInstance();
            movementMethod.userDataCollId = this._docPtr.doc.collectionId;
            movementMethod.viewId = this._viewId;
            movementMethod.search = false;
            movementMethod.prefix = "aiassist:";
            answerTextView.setMovementMethod(movementMethod);
            String vote = answer.stringForKey("vote");
            {// mark votes
                // One userData object with the row position is shared by copy, up and down, so
                // their handlers find the row the same way.
                RCJSONObject userData = new RCJSONObject();
                userData.putObject("index", position);
                RCStyle.styleToolbarButton(button, "copy_regular");
                button.userData = userData;
                button.setOnClickListener(this);
                RCStyle.styleToolbarButton(buttonUp, "thumbs_up_solid");
                buttonUp.userData = userData;
                buttonUp.setOnClickListener(this);
                // Because views are reused, the buttons are restyled first on each draw and tinted
                // only when this row holds a matching vote.
                if (vote != null && vote.equals("up")) {
                    buttonUp.tintedWithRCColor(RCColor.RENVIRA_COLOR_RCP, "thumbs_up_solid");
                }
                RCStyle.styleToolbarButton(buttonDown, "thumbs_down_solid");
                buttonDown.userData = userData;
                buttonDown.setOnClickListener(this);
                if (vote != null && vote.equals("down")) {
                    buttonDown.tintedWithRCColor(RCColor.RENVIRA_COLOR_RCP, "thumbs_down_solid");
                }

                customIndicatorView.stopAnimate();
                button.setVisibility(View.VISIBLE);
                buttonDown.setVisibility(View.VISIBLE);
                buttonUp.setVisibility(View.VISIBLE);
            }

        }
        else if (!hasExcerpts && position > 0) {
                // A placeholder row animates while a request is running and stops once it is no
                // longer running, for example after a failure.
                if (this._aiAssistantReqStarted) {
                    customIndicatorView.startAnimate();
                }
                else {
                    customIndicatorView.stopAnimate();
                }
                button.setVisibility(View.INVISIBLE);
                buttonDown.setVisibility(View.INVISIBLE);
                buttonUp.setVisibility(View.INVISIBLE);
        }

        buttonRead.setVisibility(View.VISIBLE);
        // long answers can be opened in full
        if (tooBig) {
            // Long answers wire the read button to this row's position.
            RCJSONObject userData = new RCJSONObject();
            userData.putObject("index", position);
            RCStyle.styleToolbarButton(buttonRead, "read_regular");
            buttonRead.tintedWithRCColor(RCColor.RENVIRA_COLOR_RCP, "read_regular");
            buttonRead.setOnClickListener(this);
            buttonRead.userData = userData;
        }
        else {
            // Short answers clear the listener and data so a reused view does not open the row it
            // showed before.
            buttonRead.setOnClickListener(null);
            buttonRead.userData = null;
        }


        return convertView;
    }

    /**
     * Stores the cache, not the shown list, with context, last question, article id and intro flag
     * under the document id; a null context or question is saved as an empty string.
     */
    private void saveToSessions() {
        String docid = this._docPtr.doc.objectId;
        
        if (docid == null){
            return;
        }

        String savedQuestion_ = _lastQuestion != null ? _lastQuestion : "";
        String savedContext_ = _context != null ? _context : "";
        // Called from appendAnswer, so every added answer, partial ones included, is stored right
        // away.
        AIAssistantSession.Companion.sessions().store(docid, savedContext_, savedQuestion_, _articleId,_answersQuestionCached, _aiAssistantIntroAdded);
    }

    /**
     * Restores a stored conversation for the document, replacing each field only when the session
     * has its key.
     */
    private void loadFromSession() {
        String docid = this._docPtr.doc.objectId;
        if (docid == null){
            return;
        }

        // A non-null context means this instance already holds a conversation, for example from
        // loadState, so the session is not read again.
        if (_context != null) {
            return;
        }

        RCJSONObject session = AIAssistantSession.Companion.sessions().read(docid);
        _lastQuestion = session.has("question") ? session.stringForKey("question") : _lastQuestion;
        _context = session.has("context") ? session.stringForKey("context") : _context;
        _articleId = session.has("articleId") ? session.getObjectInt("articleId") : _articleId;
        // Both arrays come from the same stored array, so the shown list and the cache start out
        // equal.
        _answersQuestionUI = session.has("answersQuestion") ? session.arrayForKey("answersQuestion") : _answersQuestionUI;
        _answersQuestionCached = session.has("answersQuestion") ? session.arrayForKey("answersQuestion") : _answersQuestionCached;
        _aiAssistantIntroAdded = session.has("introAdded") ? session.booleanForKey("introAdded") : _aiAssistantIntroAdded;
    }

    /**
     * Switches the input area between busy and idle: busy shows a spinning send button with no
     * listener and dims and disables reset and the text field; idle restores them. Nothing happens
     * when the activity or the panel is gone.
     */
    protected void setViewBusy(boolean busy) {
        MainActivity mainActivity = MainActivity.main();
        if (mainActivity.isDestroyed()) {
            return;
        }
        View viewRoot = mainActivity.findViewById(R.id.pdf_action_aiassistant_parent);
        if (viewRoot == null) {
            return;
        }
        CustomSyncIndicatorView sendButton = viewRoot.findViewById(R.id.pdf_action_aiassistant_send);
        EditText editText = viewRoot.findViewById(R.id.pdf_action_aiassistant_edit);
        RCButton resetButton = viewRoot.findViewById(R.id.pdf_action_aiassistant_reset);

        // Removing the send listener while busy blocks a second send even if a tap reaches the
        // button.
        if (busy) {
            sendButton.styleWith("busy_regular", "busy_regular", true);
            sendButton.setEnabled(false);
            sendButton.setOnClickListener(null);
            sendButton.startAnimate();
            resetButton.setAlpha(0.7f);
            resetButton.setEnabled(false);
            editText.setAlpha(0.7f);
            editText.setEnabled(false);
        }
        else {
            sendButton.styleWith("right_regular", "busy_regular", true);
            sendButton.setEnabled(true);
            sendButton.setOnClickListener(this);
            sendButton.stopAnimate();
            resetButton.setAlpha(1f);
            resetButton.setEnabled(true);
            editText.setAlpha(1f);
            editText.setEnabled(true);
        }
    }

    // when we received an answer
    private void setRegenerateON() {
        // The reset button is visible only while both the context and the last question are set,
        // and gone otherwise, so a reset cannot run before an answer provided a context.
        MainActivity mainActivity = MainActivity.main();
        if (mainActivity.isDestroyed()) {
            return;
        }
        View viewRoot = mainActivity.findViewById(R.id.pdf_action_aiassistant_parent);
        if (viewRoot == null) {
            return;
        }

        RCButton resetButton = viewRoot.findViewById(R.id.pdf_action_aiassistant_reset);
        // Both values come from the last finished answer or the restored session.
        if (_context != null && _lastQuestion != null) {
            resetButton.setVisibility(View.VISIBLE);
        }
        else {
            resetButton.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the reset and send buttons and the keyboard action, hides the welcome bar in phone
     * landscape, attaches a new adapter and fills it from the cache.
     */
    private void loadComponents() {
        MainActivity mainActivity = MainActivity.main();
        if (mainActivity.isDestroyed()) {
            return;
        }
        View viewRoot = mainActivity.findViewById(R.id.pdf_action_aiassistant_parent);
        if (viewRoot == null) {
            return;
        }
        final ListView list =  viewRoot.findViewById(R.id.pdf_action_aiassistant_list);
        if (list == null) {
            return;
        }
        final CustomSyncIndicatorView sendButton = viewRoot.findViewById(R.id.pdf_action_aiassistant_send);
        RCButton resetButton = viewRoot.findViewById(R.id.pdf_action_aiassistant_reset);
        // The reset button gets its listener and style here, and its visibility is set by
        // setRegenerateON right after.
        resetButton.setOnClickListener(this);
        RCStyle.styleBackButton(resetButton, "sync_regular", MainActivity.main().getString(R.string.pdfassistant_reset));
        setRegenerateON();
        sendButton.styleWith("right_regular", "busy_regular", true);
        sendButton.setOnClickListener(this);

        EditText editText = (EditText) viewRoot.findViewById(R.id.pdf_action_aiassistant_edit);

        // Lets the keyboard send the question as well as the send button.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, search, send, go and next, or an Enter key press, all trigger a send 200
                // ms later.
                if (actionId == EditorInfo.IME_ACTION_DONE     ||
                        actionId == EditorInfo.IME_ACTION_SEARCH   ||
                        actionId == EditorInfo.IME_ACTION_SEND     ||
                        actionId == EditorInfo.IME_ACTION_GO       ||
                        actionId == EditorInfo.IME_ACTION_NEXT     ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // need a small delay to propagate correctly when it gets instant
                    new Handler().postDelayed(() -> {
                    touchedButtonSend();
                    }, 200);


                }
                // Returning false lets the editor still run its default handling for the action.
                return false;
            }
        });

        // On phones in either landscape orientation the welcome bar is hidden.
        int screenOrienation = MainActivity.getScreenOrientation();
        if (!MainActivity.isTablet && (screenOrienation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || screenOrienation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE))  {
            View welcomeLabel = viewRoot.findViewById(R.id.pdf_action_aiassistant_bar);
            welcomeLabel.setVisibility(View.GONE);
        }

        // set up adapter
        list.setAdapter(new GridItemAdapter(MainActivity.main()));
        // Copies the cache into the shown list so the new adapter starts with the whole
        // conversation.
        reloadTable(true);
        // shown again while a question asked before is still being answered: busy until it is
        setViewBusy(_aiAssistantReqStarted);


    }

    /**
     * Hides the welcome bar above the list once a question is sent.
     */
    private void showLabelMessage(boolean show) {
        MainActivity mainActivity = MainActivity.main();
        View lblView = mainActivity.findViewById(R.id.pdf_action_view);
        if (lblView == null) {
            return;
        }
        View welcomeLabel = lblView.findViewById(R.id.pdf_action_aiassistant_bar);
        // Hidden with GONE, so the list can use its space.
        welcomeLabel.setVisibility(View.GONE);
    }

    /**
     * Handles vote requests posted for this document: "aiassistant:votedown" and
     * "aiassistant:voteup" open the comment dialog for the row given by "answerid". The other
     * "aiassistant:" notifications this panel receives, including its own data, used and limit
     * posts, are ignored here.
     */
    protected Notifications.NotificationEntryListener _notListener = new Notifications.NotificationEntryListener() {
        @Override
        public void notification(@Nullable Notifications.NotificationEntry entry, @Nullable String notificationID, @Nullable Object data, @Nullable HashMap<String, Object> params) {
            // startsWith matches the notification id by prefix.
            if (notificationID.startsWith("aiassistant:votedown")) {
                Integer index = (Integer) params.get("answerid");
                doVoteDown(index);
            }
            else if (notificationID.startsWith("aiassistant:voteup")) {
                Integer index = (Integer) params.get("answerid");
                doVoteUp(index);
            }
        }
    };
}
