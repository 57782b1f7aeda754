/*
 * Shows one AI assistant answer for a document object in a dialog, with its rendered text, a copy
 * button and thumbs-up and thumbs-down buttons. show stores the identifiers and answer, shows the
 * layout, and subscribes the shared listener to two notifications for the object id. An "annots"
 * notification closes the dialog, and an "aiassistant:data" notification for the same answer id
 * replaces the answer and redraws it through loadData. Dismissing the dialog removes both
 * subscriptions. Votes leave the dialog as notifications that carry the answer id.
 */
package com.renvira.mobile.pdfactionbar;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.customcontrols.CustomMovementMethod;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.popups.BaseDialogView;

import java.util.HashMap;

public class PDFAIAnswerView
	extends BaseDialogView
    implements View.OnClickListener
{
    private String _objectId;
    private String _collId;
    private String _viewId;
    private String _answerTitle;
    private RCJSONObject _answer;
    private int _answerId;


    private String _notificationAnnots;
    private String _notificationAIAssist;
    
    /**
     * Every "aiassistant:data" notification for the object reaches this listener, so the answer id
     * in param is compared with _answerId and updates for other answers of the same object are
     * ignored.
     */
    protected Notifications.NotificationEntryListener _notListener = new Notifications.NotificationEntryListener() {
        public void notification(Notifications.NotificationEntry sender, String name, Object object, HashMap<String, Object> param) {
            if (name.startsWith("annots")) {
                PDFAIAnswerView.this.close();
            }
            else if (name.startsWith("aiassistant:data")) {
                Integer answerid = (Integer) param.get("answerid");
                // The null check comes first because comparing a null Integer with an int would
                // unbox it and throw.
                if (answerid != null && answerid == _answerId) {
                    updateAnswerData((RCJSONObject) param.get("data"));
                }
            }
        }
    };
    public PDFAIAnswerView() {
	}

    /**
     * The fields are assigned before the layout is shown because loadData reads _answer,
     * _objectId, _collId and _viewId while it renders.
     */
    public void show(String objectId, String collId, String title, RCJSONObject answer, int answerid, String viewId) {
        _viewId = viewId;
        _objectId = objectId;
        _collId = collId;
        _answerTitle = title;
        _answer = answer;
        _answerId = answerid;
        
        show(R.layout.aiassistant_answer_view);
        // The dismiss listener is attached after show(layout) so that _dialog exists, and it drops
        // the subscriptions so a closed dialog no longer reacts to notifications.
        _dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialogInterface) {
                removeNotifications();
            }
        });
        
        // addFor returns an id that is kept for removeNotifications; both subscriptions are
        // limited to this view's object id.
        _notificationAnnots = Notifications.defaultNot().addFor("annots:*", new String[] { _objectId }, _notListener);
        _notificationAIAssist = Notifications.defaultNot().addFor("aiassistant:data", new String[] { _objectId }, _notListener);
    }
    /**
     * Passing null makes loadData find the view tree through the dialog, so the new answer is
     * drawn into the open dialog.
     */
    private void updateAnswerData(RCJSONObject jdata) {
        _answer = jdata;
        loadData(null);
    }

    /**
     * Each id is checked for null because the dialog can be dismissed before the subscriptions are
     * made.
     */
    private void removeNotifications() {
        if (_notificationAIAssist != null)
            Notifications.defaultNot().removeId(_notificationAIAssist);
        if (_notificationAnnots != null)
            Notifications.defaultNot().removeId(_notificationAnnots);
    }

    /**
     * A tap on the background parent or on the close button dismisses the dialog, which also
     * triggers removeNotifications. Any exception is reported through sentryError and not
     * rethrown.
     */
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.aiassistant_answer_view_parent || v.getId() == R.id.aiassistant_answer_view_close) {
                _dialog.dismiss();
                _dialog = null;
            }
        }
        catch (Exception exc) {
            MainActivity.sentryError(exc);
        }
    }
    protected void loadComponents(View parent) {
        super.loadComponents(parent);
        
        final CustomSyncIndicatorView busy = (CustomSyncIndicatorView) parent.findViewById(R.id.aiassistant_answer_view_busy);
        busy.setColorized(false);
        busy.styleWith("aiassistant_color", "aiassistant_color",true);
        
        loadData(parent);
    }
    /**
     * Redraws the whole dialog from _answer. A null parent is looked up through _dialog, and
     * nothing is drawn if no view tree is found. The text comes from
     * PDFAIAssistantView.htmlStringForAnswer.
     */
    private void loadData(View parent) {
        if (parent == null) {
            parent = _dialog.findViewById(R.id.aiassistant_answer_view_parent);
        }
        if (parent == null)
            return;
        final CustomSyncIndicatorView busy = (CustomSyncIndicatorView) parent.findViewById(R.id.aiassistant_answer_view_busy);

        TextView title = (TextView) parent.findViewById(R.id.aiassistant_answer_view_title);
        title.setVisibility(View.INVISIBLE);
        
        TextView answer = (TextView) parent.findViewById(R.id.aiassistant_answer_view_text);
        CharSequence atexts = PDFAIAssistantView.htmlStringForAnswer(_answer, -1, true, _objectId, true);
        answer.setText(atexts);

        Button bt = (Button) parent.findViewById(R.id.aiassistant_answer_view_close);
        bt.setOnClickListener(_touchedClose);
        
        RCButton copy = (RCButton) parent.findViewById(R.id.aiassistant_answer_view_copy);
        RCStyle.styleToolbarButton(copy,"copy_regular");
        copy.setOnClickListener(_touchedButtonCopy);
        
        // A "vote" of "up" or "down" tints the matching button. Any other value, or none, leaves
        // both buttons untinted.
        String vote = _answer.stringForKey("vote");
        RCButton thumbsUp = (RCButton) parent.findViewById(R.id.aiassistant_answer_view_voteup);
        RCStyle.styleToolbarButton(thumbsUp,"thumbs_up_solid");
        thumbsUp.setOnClickListener(_touchedButtonThumbUp);
        if (vote != null && vote.equals("up")) {
            thumbsUp.tintedWithRCColor(RCColor.RENVIRA_COLOR_RCP, "thumbs_up_solid");
        }

        RCButton thumbsDown = (RCButton) parent.findViewById(R.id.aiassistant_answer_view_votedown);
        RCStyle.styleToolbarButton(thumbsDown,"thumbs_down_solid");
        thumbsDown.setOnClickListener(_touchedButtonThumbDown);
        if (vote != null && vote.equals("down")) {
            thumbsDown.tintedWithRCColor(RCColor.RENVIRA_COLOR_RCP, "thumbs_down_solid");
        }
        
        // The answer is still being generated until its data carries "info".
        RCJSONObject data = _answer.jsonObjectFor("data");
        // While "info" is missing, the spinner runs and voting and copying are hidden. Once it is
        // present, links in the text become tappable through CustomMovementMethod, which is set
        // with this collection, this view and the "aiassist:" prefix.
        if (!data.has("info")) {
            busy.startAnimate();
            thumbsDown.setVisibility(View.INVISIBLE);
            thumbsUp.setVisibility(View.INVISIBLE);
            copy.setVisibility(View.INVISIBLE);
        }
        else {
            CustomMovementMethod mvm = CustomMovementMethod.getInstance();
            mvm.userDataCollId = _collId;
            mvm.viewId = _viewId;
            mvm.search = false;
            mvm.prefix = "aiassist:";
            answer.setMovementMethod(mvm);
            
            busy.stopAnimate();            
            thumbsDown.setVisibility(View.VISIBLE);
            thumbsUp.setVisibility(View.VISIBLE);
            copy.setVisibility(View.VISIBLE);
        }

    }

    private void showBusy(boolean busy) {
    }
    View.OnClickListener _touchedClose = new View.OnClickListener() {
        public void onClick(View v) {
            close();
        }
    };
    /**
     * Sends "aiassistant:votedown" for the object with the answer id and closes the dialog. The
     * owner of that notification acts on the vote, and a later "aiassistant:data" update would
     * show the new vote tint.
     */
    View.OnClickListener _touchedButtonThumbDown = new View.OnClickListener() {
        public void onClick(View v) {
            close();
            HashMap<String, Object> param = new HashMap<String, Object>();
            param.put("answerid", _answerId);
            
            Notifications.defaultNot().notify("aiassistant:votedown",_objectId, param);
            close();
        }
    };
    /**
     * Works like the thumbs-down listener but sends "aiassistant:voteup".
     */
    View.OnClickListener _touchedButtonThumbUp = new View.OnClickListener() {
        public void onClick(View v) {
            close();
            HashMap<String, Object> param = new HashMap<String, Object>();
            param.put("answerid", _answerId);
            Notifications.defaultNot().notify("aiassistant:voteup",_objectId, param);
            close();
        }
    };
    /**
     * Copies the raw "answer" string, not the rendered HTML. A missing or empty answer copies
     * nothing.
     */
    View.OnClickListener _touchedButtonCopy = new View.OnClickListener() {
        public void onClick(View v) {
            String atexts = _answer.stringForKey("answer");
            if (atexts != null && atexts.length() > 0) {
                Helpers.copyToClipboard(atexts);
            }
        }
    };
}
