package com.renvira.mobile;

import static com.renvira.mobile.Start.waitFor;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomMenuItem;
import com.renvira.mobile.misc.AppReview;
import com.renvira.mobile.sync.RCSyncManager;
import com.renvira.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

/**
 * The menu's notification rows of the update check and of the review prompt: each prompt's Later
 * leaves its row, the rows stay when the menu is built again (behind the licence check, the first
 * sync's collections rebuild it), and the Rate row shows the review prompt again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MenuNotificationsTest {
    private MainActivity _main;

    // the shown alert whose texts hold the text
    private static AlertDialog alert(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof AlertDialog && Start.texts(d.getWindow().getDecorView()).contains(text)) return (AlertDialog) d;
        return null;
    }

    private static void later(String text) throws Exception {
        waitFor(() -> alert(text) != null);
        alert(text).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    // the menu row (on screen) showing the title
    private CustomMenuItem row(String title) {
        ListView list = _main.findViewById(R.id.leftmenu_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof CustomMenuItem && ((TextView) list.getChildAt(i).findViewById(R.id.menu_item_text)).getText().toString().equals(title))
                return (CustomMenuItem) list.getChildAt(i);
        return null;
    }

    @Test
    public void updateAndRateRowsStayAndAct() throws Exception {
        StubServer server = Start.startServer();
        try {
            server.putPage("https://update.vendor.example/android/version.json", "application/json",
                    "{\"currentVersion\":\"3.70\",\"updateUrl\":\"https://store.example/renvira\",\"noticeText\":\"Renvira 3.70 is out\"}".getBytes(StandardCharsets.UTF_8));
            ActivityController<MainActivity> controller = Start.launch();
            _main = controller.get();
            // a user who has used the app long enough for the review prompt
            Settings storage = Settings.Companion.storage();
            storage.set(Start.USER + "_apprev_currentScoref", AppReview.APP_REVIEW_SCORE_MAX);
            storage.set(Start.USER + "_apprev_dateScore", 1L);
            storage.set(Start.USER + "_apprev_dateReview", 1L);
            storage.save();
            Start.signIn(server, controller, Start.EMAIL, Start.PASSWORD);

            // the update check as the start makes it, now that the user's menu is there, and the
            // review prompt 8 s after the start's sync: Later leaves a row for each
            RCSyncManager.checkUpdate();
            later("Renvira 3.70 is out");
            String review = RuntimeEnvironment.getApplication().getString(R.string.appreview_message);
            later(review);
            String update = RuntimeEnvironment.getApplication().getString(R.string.update_rc), rate = RuntimeEnvironment.getApplication().getString(R.string.appreview_not);
            waitFor(() -> row(update) != null && row(rate) != null);

            // behind the licence check the first sync's collections build the menu again (its
            // Search row turns usable): both rows stay, and Rate shows the prompt again
            Start.behindLicence(server);
            String search = RuntimeEnvironment.getApplication().getString(R.string.menu_search);
            waitFor(() -> row(search) != null && row(search).userMenuDef.enabled == 1);
            assertTrue(row(update) != null && row(rate) != null);
            row(rate).performClick();
            waitFor(() -> alert(review) != null);
        } finally {
            server.stop();
            System.clearProperty(StubServer.PROPERTY);
        }
    }
}
