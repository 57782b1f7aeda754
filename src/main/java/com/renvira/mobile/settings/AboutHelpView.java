/*
 * Settings screen with About and Help rows: support, app version, licence, terms, privacy policy
 * and account deletion. loadComponents styles each row through the base class's styleButton and
 * gives it an integer tag. onClick reads that tag back to pick the action. Support opens a mail
 * composer, and the three legal rows open their URIs through MainActivity.openWebApp. Account
 * deletion asks the user to type the account's e-mail and calls doAccountDelete only when it
 * matches.
 */
package com.renvira.mobile.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.RCColor;

import java.util.Locale;

public class AboutHelpView extends SettingsBaseView {
    /**
     * Tags stored on the rows and matched in onClick; each is above 0 because styleButton attaches
     * a click listener only for a positive tag.
     */
    final static int SETTINGS_SUPPORT = 1;
    final static int SETTINGS_VER = 2;
    final static int SETTINGS_LICENSE = 3;
    final static int SETTINGS_TERMS = 4;
    final static int SETTINGS_POLICY = 5;
    final static int SETTINGS_DELACC = 6;

    // ========================================================================================
    // region LifeCycle
    // ========================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout params are not applied from a
        // container.
        return inflater.inflate(R.layout.settings_about_view, null);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // loadComponents runs only after super.onViewCreated, so the base class has finished its
        // own setup first.
        loadComponents(view);
    }
//endregion

    // ========================================================================================
    // region Loading
    // ========================================================================================

    protected void loadComponents(View view) {
        // The base call wires the menu toggle, progress view, notification subscription and back
        // button before the rows are styled.
        super.loadComponents(view);
        if (view == null) return;

        MainActivity main = MainActivity.main();

        RelativeLayout button = (RelativeLayout) view.findViewById(R.id.settings_about_support);
        // Mask 1 + 2 turns on separators sep1 and sep2 for this first row.
        if(button != null)
            styleButton(button, main.getString(R.string.settings_suppport), null, "right_regular", false, false, SETTINGS_SUPPORT, 1 + 2);

        button = (RelativeLayout) view.findViewById(R.id.settings_about_appver);
        // The version row has no arrow icon and shows the app version string in its value field.
        if(button != null)
            styleButton(button, main.getString(R.string.settings_appversion), Helpers.stringWithAppVersion(false), null, false, false, SETTINGS_VER, 1);

        button = (RelativeLayout) view.findViewById(R.id.settings_about_license);
        if(button != null)
            styleButton(button, main.getString(R.string.settings_acclic), null, "right_regular", false, false, SETTINGS_LICENSE, 4);

        button = (RelativeLayout) view.findViewById(R.id.settings_about_terms);
        if(button != null)
            styleButton(button, main.getString(R.string.settings_accterms), null, "right_regular", false, false, SETTINGS_TERMS, 4);

        button = (RelativeLayout) view.findViewById(R.id.settings_about_privpol);
        if(button != null)
            styleButton(button, main.getString(R.string.settings_accprivp), null, "right_regular", false, false, SETTINGS_POLICY, 2 + 4);

        button = (RelativeLayout) view.findViewById(R.id.settings_about_delacc);
        if(button != null)
        {
            // Mask 12 is 8 + 4, so separators sep4 and sep8 are shown.
            styleButton(button, main.getString(R.string.settings_deleteaccount_button), null, "right_regular", false, false, SETTINGS_DELACC, 12);
            TextView label = (TextView) button.findViewById(R.id.settings_button_text);
            // The colour is set after styleButton, which only sets the label's font and text, so
            // the red is not overwritten.
            label.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKRED));

        }
        setViewTitle(view, R.string.settings_back, true);
    }

    // ========================================================================================
    // region Handling Click
    // ========================================================================================

    @Override
    public void onClick(View view) {
        // Views without an Integer tag keep 0, which matches no branch and falls through to the
        // base handler.
        int tag = 0;
        if(view.getTag() instanceof Integer)
            tag = (Integer) view.getTag();
        if(tag == SETTINGS_SUPPORT) {
            touchedSupport();
        } else if (tag == SETTINGS_VER) {
            touchedVer();
        } else if (tag == SETTINGS_LICENSE) {
            touchedLicense();
        } else if (tag == SETTINGS_TERMS) {
            touchedTerms();
        } else if (tag == SETTINGS_POLICY) {
            touchedPolicy();
        } else if (tag == SETTINGS_DELACC) {
            touchedDelAccount();
        }

        // The base handler runs for every click; it acts only on a view whose id is settings_back.
        super.onClick(view);
    }

    private void touchedSupport() {
        MainActivity main = MainActivity.main();
        // The support address is read from a string resource and passed as the mail recipient.
        String email = main.getString(R.string.settings_support_uri);
        main.displayMailComposerTo(email, null, null, main.getString(R.string.mailcomposer_support_title), null);
    }
    private void touchedLicense() {
        String uri = MainActivity.main().getString(R.string.settings_accslic_uri);
        MainActivity.openWebApp(uri);
    }
    private void touchedTerms() {
        String uri = MainActivity.main().getString(R.string.settings_accterms_uri);
        MainActivity.openWebApp(uri);
    }
    private void touchedPolicy() {
        String uri = MainActivity.main().getString(R.string.settings_accprivp_uri);
        MainActivity.openWebApp(uri);
    }
    private void touchedVer() {
    }
    private void touchedDelAccount() {
        MainActivity main = MainActivity.main();
        String title = main.getString(R.string.delaccount_title);
        String message = main.getString(R.string.delaccount_confirm);

        // The dialog uses a custom layout with a message and a single-line field for the
        // confirmation e-mail.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main());
        LayoutInflater inflater = main.getLayoutInflater();
        View alertview = inflater.inflate(R.layout.alert_edit_item, null);
        ((TextView)alertview.findViewById(R.id.alertedit_message)).setText(message);
        EditText edit = (EditText) alertview.findViewById(R.id.alertedit_edit);
        edit.setSingleLine();
        edit.setHint(R.string.delaccount_placeholder);
        // A final copy is kept so the anonymous button listener can read the field.
        final  EditText input = edit;
        builder.setView(alertview);
        builder.setTitle(title);

        // the account is only deleted when the typed e-mail matches the signed-in user
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Editable value = input.getEditableText();
                String email = value.toString().toLowerCase(Locale.ROOT);
                if( email.equals(Settings.Companion.getUserEmail().toLowerCase(Locale.ROOT))) {
                    main.doAccountDelete();
                } else {
                    // A mismatch only shows an alert; the dialog is already dismissed and nothing
                    // is deleted.
                    Helpers.showAlert(R.string.delaccount_cancel_message, R.string.delaccount_cancel_title);
                }
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Not cancelable, so the dialog closes only through OK or Cancel.
        builder.setCancelable(false);
        builder.show();
    }
}
