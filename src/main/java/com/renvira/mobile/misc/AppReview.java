/*
 * Tracks usage points per user and, once enough have built up after a waiting period, asks the
 * user for feedback. Other code calls addReviewScore as actions happen and showReviewDialog where
 * a prompt may appear. Both go through one lazily created instance whose score, dates and status
 * are read from Settings once and written back under keys prefixed with the user id. Accepting the
 * prompt resets the score and opens a form prefilled with device and user details. Sending that
 * form hands the text to the mail composer and stores the reviewed status, which stops all further
 * scoring and prompts.
 */
package com.renvira.mobile.misc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.views.MenuView;

import java.util.Locale;

public class AppReview {
    /**
     * A status of DISABLED or REVIEWED, whether loaded from storage or set on send, turns off both
     * addScore and previewDialog.
     */
    private static final int APP_REVIEW_STATUS_NONE = 0;
    private static final int APP_REVIEW_STATUS_DISABLED = 1;
    private static final int APP_REVIEW_STATUS_POSTPONED = 2;
    private static final int APP_REVIEW_STATUS_REVIEWED = 3;

    /**
     * The prompt becomes possible once the accumulated score reaches this, for example 50 launches
     * at 20 each, or 4 annotations (400) plus 8 PDF opens (600).
     */
    public static final int APP_REVIEW_SCORE_MAX = 1000;
    public static final int APP_REVIEW_SCORE_LAUNCH = 20;
    public static final int APP_REVIEW_SCORE_SYNC = 40;

    public static final int APP_REVIEW_SCORE_PDFOPEN = 75;
    public static final int APP_REVIEW_SCORE_PDFANNOT = 100;

    public static final int APP_REVIEW_SCORE_RECCOM = 50;
    public static final int APP_REVIEW_SCORE_SEARCH = 50;

    /**
     * Turned into milliseconds in addScore: 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still
     * fits in an int before it is added to the long time.
     */
    public static final int APP_REVIEW_SHOW_DAYS = 1;
    public static final int APP_REVIEW_COUNT_DAYS = 1;

    static AppReview _instance = null;
    /**
     * Open dialogs are kept so destroy() can dismiss them; a non-null _previewDialog also stops
     * previewDialog from building a second prompt.
     */
    private AlertDialog _previewDialog = null;
    private Dialog _textDialog = null;

    /**
     * Times are in epoch milliseconds, and zero means not yet set. _dateScore ends the first wait,
     * and _dateReview ends the second wait, after which points count.
     */
    private long _dateScore = 0;
    private long _dateReview = 0;

    private int _currentScore = 0;
    private int _reviewStatus = 0;

    /**
     * Held in memory only, unlike the score, dates and status, which are persisted.
     */
    boolean _dialogShown = false;

    /**
     * Loads persisted state, so Settings and the user id must be usable by the time the instance
     * is first requested.
     */
    private AppReview() {
        loadData();
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards, so stored values
     * are read only at that first call.
     */
    public static AppReview review() {
        if (_instance == null) {
            _instance = new AppReview();
        }
        return _instance;
    }

    public static void showReviewDialog() {
        review().previewDialog();
    }

    public static void addReviewScore(int score) {
        review().addScore(score);
    }

    /**
     * Each key combines the user id with a fixed suffix, so every user keeps separate state.
     * Missing keys default to 0, which gives NONE status, no score and unset dates.
     */
    private void loadData() {
        Settings storage = Settings.Companion.storage();

        String pkeyReviewStatus = String.format(Locale.ENGLISH, "%s_apprev_reviewStatus", Settings.Companion.getUserId());
        String pkeyCurrentScore = String.format(Locale.ENGLISH, "%s_apprev_currentScoref", Settings.Companion.getUserId());
        String pkeyDateScore = String.format(Locale.ENGLISH, "%s_apprev_dateScore", Settings.Companion.getUserId());
        String pkeyDateReview = String.format(Locale.ENGLISH, "%s_apprev_dateReview", Settings.Companion.getUserId());

        _dateScore = storage.getLong(pkeyDateScore, 0);
        _dateReview = storage.getLong(pkeyDateReview, 0);

        _reviewStatus = storage.getInteger(pkeyReviewStatus, 0);
        _currentScore = storage.getInteger(pkeyCurrentScore, 0);
    }

    /**
     * Zeroes the score and both dates and saves them, so the next addScore restarts the whole
     * waiting sequence; the status key is left as it is.
     */
    private void resetScore() {

        _currentScore = 0;

        _dateReview = 0;
        _dateScore = 0;

        Settings storage = Settings.Companion.storage();

        String pkeyDateScore = String.format(Locale.ENGLISH, "%s_apprev_dateScore", Settings.Companion.getUserId());
        String pkeyDateReview = String.format(Locale.ENGLISH, "%s_apprev_dateReview", Settings.Companion.getUserId());
        String pkeyCurrentScore = String.format(Locale.ENGLISH, "%s_apprev_currentScoref", Settings.Companion.getUserId());

        storage.set(pkeyDateScore, _dateScore);
        storage.set(pkeyDateReview, _dateReview);
        storage.set(pkeyCurrentScore, _currentScore);

        storage.save();
    }

    /**
     * Points count only after two waits. The first call arms _dateScore a day ahead, the first
     * call after that moment arms _dateReview another day ahead, and only calls after that add
     * points. Example: calls at day 0, 1.5 and 3: day 0 sets _dateScore to 1; day 1.5 sets
     * _dateReview to 2.5 and adds nothing; day 3 adds the score.
     */
    private void addScore(int score) {
        if (_reviewStatus != APP_REVIEW_STATUS_DISABLED && _reviewStatus != APP_REVIEW_STATUS_REVIEWED) {

            long ctime = System.currentTimeMillis();

            // Each armed date is saved at once, so the waits carry over when the process restarts.
            if (_dateScore == 0) {
                _dateScore = ctime + APP_REVIEW_COUNT_DAYS * 24 * 60 * 60 * 1000;

                Settings storage = Settings.Companion.storage();
                String pkeyDateScore = String.format(Locale.ENGLISH, "%s_apprev_dateScore", Settings.Companion.getUserId());
                storage.set(pkeyDateScore, _dateScore);
                storage.save();
            }

            if (ctime > _dateScore) {

                Settings storage = Settings.Companion.storage();
                if (_dateReview == 0) {
                    _dateReview = ctime + APP_REVIEW_SHOW_DAYS * 24 * 60 * 60 * 1000;

                    String pkeyDateReview = String.format(Locale.ENGLISH, "%s_apprev_dateReview", Settings.Companion.getUserId());
                    storage.set(pkeyDateReview, _dateReview);
                    storage.save();
                }

                if (ctime > _dateReview) {
                    // There is no cap here; points keep adding past APP_REVIEW_SCORE_MAX until
                    // resetScore clears them.
                    _currentScore += score;

                    String pkeyCurrentScore = String.format(Locale.ENGLISH, "%s_apprev_currentScoref", Settings.Companion.getUserId());
                    storage.set(pkeyCurrentScore, _currentScore);
                    storage.save();
                }
            }
        }
    }

    /**
     * Shows the prompt at most once per cycle. _dialogShown blocks repeats until the user chooses
     * Later, cancels the prompt, sends, or closes the form.
     */
    private void previewDialog() {
        //check if we have to show the dialog
        if (_previewDialog == null && _reviewStatus != APP_REVIEW_STATUS_DISABLED && _reviewStatus != APP_REVIEW_STATUS_REVIEWED) {
            long ctime = System.currentTimeMillis();
            // Besides a score of at least 1000, the current time must be past _dateReview; the
            // outer check has already ruled out an open prompt and a disabled or reviewed status.
            if (!_dialogShown && _currentScore >= APP_REVIEW_SCORE_MAX && ctime > _dateReview) {
                _dialogShown = true;
                // Without a live activity there is no context to build the dialog on.
                if (MainActivity.isMainDestroyed())
                    return;
                //show preview dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main());

                builder.setTitle(R.string.appreview_title);
                builder.setMessage(R.string.appreview_message);
                // OK resets the score before opening the form, so scoring starts over whatever the
                // form's outcome; _dialogShown stays true while the form is open.
                builder.setPositiveButton(MainActivity.main().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int val) {
                        di.dismiss();
                        _previewDialog = null;
                        resetScore();
                        startTextDialog();
                    }
                });

                // Later keeps the score, so the prompt comes again, and posts a menu notification
                // with action "appreview" that shows it.
                builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int val) {
                        di.dismiss();
                        _previewDialog = null;
                        _dialogShown = false;

                        // The notification is a JSON object handed to the menu view, and it is
                        // skipped when there is no menu view.
                        RCJSONObject notify = new RCJSONObject();
                        notify.putObject("title", MainActivity.main().getString(R.string.appreview_not));
                        notify.putObject("action", "appreview");
                        notify.putObject("type", 5);
                        notify.putObject("persistent", 0);

                        MenuView menuView = MainActivity.main().menu();
                        if (menuView != null)
                            menuView.appendNotification(notify);
                    }
                });
                // Back or a touch outside the prompt lands here. Unlike Later, no notification is
                // posted, but the score is kept, so the next previewDialog call can prompt again.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        _previewDialog = null;
                        _dialogShown = false;
                    }
                });
                // show() returns the dialog, which is kept so the null check at the top blocks a
                // second prompt.
                _previewDialog = builder.show();
            }
        }
    }

    /**
     * The form comes from R.layout.appreview_view; every field and button looked up below must
     * exist there, or findViewById returns null.
     */
    private void startTextDialog() {
        if (MainActivity.isMainDestroyed())
            return;

        final Dialog dialog = new Dialog(MainActivity.main());
        dialog.setContentView(R.layout.appreview_view);
        dialog.setTitle(R.string.appreview_title2);

        final EditText devicemodel = (EditText) dialog.findViewById(R.id.appreview_devicemodel);
        devicemodel.setText(Build.MODEL);

        final EditText deviceos = (EditText) dialog.findViewById(R.id.appreview_deviceos);
        deviceos.setText(Build.VERSION.RELEASE);

        final EditText devicessize = (EditText) dialog.findViewById(R.id.appreview_devicessize);
        DisplayMetrics metrics = new DisplayMetrics();
        MainActivity.main().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The screen text is width-height density, e.g. 1080-2340 2.750000, since %f prints six
        // decimals.
        devicessize.setText(String.format(Locale.ENGLISH, "%d-%d %f", metrics.widthPixels, metrics.heightPixels, metrics.density));

        final EditText feedback = (EditText) dialog.findViewById(R.id.appreview_feedback);
        final EditText mail = (EditText) dialog.findViewById(R.id.appreview_email);
        mail.setText(Settings.Companion.getUserEmail());
        final EditText name = (EditText) dialog.findViewById(R.id.appreview_name);
        name.setText(Settings.Companion.getUserName());

        Button send = (Button) dialog.findViewById(R.id.appreview_send);
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Fields are read at send time, so any edits the user made to the prefilled values
                // are what gets sent.
                String vDeviceM = devicemodel.getText().toString();
                String vDeviceO = deviceos.getText().toString();
                String vDeviceS = devicessize.getText().toString();
                String vFeedback = feedback.getText().toString();
                String vName = name.getText().toString();
                String vEmail = mail.getText().toString();
                String body = "";
                // Each line of the body ends with a space, then \n\r.
                body += String.format(Locale.ENGLISH, "Name: %s \n\r", vName);
                body += String.format(Locale.ENGLISH, "Email: %s \n\r", vEmail);
                body += String.format(Locale.ENGLISH, "Model: %s \n\r", vDeviceM);
                body += String.format(Locale.ENGLISH, "Screen: %s \n\r", vDeviceS);
                body += String.format(Locale.ENGLISH, "OS: %s \n\r", vDeviceO);
                body += String.format(Locale.ENGLISH, "Feedback: %s \n\r", vFeedback);
                dialog.dismiss();
                _textDialog = null;
                //send mail
                MainActivity.main().displayMailComposerTo("support@vendor.example", "Android feedback", body, "Android feedback", null);
                //dismiss review
                Settings storage = Settings.Companion.storage();
                String pkeyReviewStatus = String.format(Locale.ENGLISH, "%s_apprev_reviewStatus", Settings.Companion.getUserId());
                // Storing REVIEWED right after handing off to the composer stops addScore and
                // previewDialog for this user from then on.
                _reviewStatus = APP_REVIEW_STATUS_REVIEWED;
                storage.set(pkeyReviewStatus, _reviewStatus);
                storage.save();
                _dialogShown = false;
            }
        });

        Button close = (Button) dialog.findViewById(R.id.appreview_close);
        // Closing keeps the current status. Because the score was already reset when the prompt
        // was accepted, scoring simply starts over.
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                _textDialog = null;
                _dialogShown = false;
            }
        });

        dialog.show();
        _textDialog = dialog;
    }

    /**
     * Dismisses whichever dialogs are open and clears their references, so previewDialog's null
     * check can pass again later.
     */
    public void destroy() {
        if (_textDialog != null) {
            _textDialog.dismiss();
            _textDialog = null;
        }
        if (_previewDialog != null) {
            _previewDialog.dismiss();
            _previewDialog = null;
        }
    }
}
