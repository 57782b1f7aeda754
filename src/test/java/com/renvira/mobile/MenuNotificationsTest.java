package com.renvira.mobile;

import static com.renvira.mobile.Start.menuRow;
import static com.renvira.mobile.Start.string;
import static com.renvira.mobile.Start.waitFor;

import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.misc.AppReview;
import com.renvira.mobile.sync.RCSyncManager;
import com.renvira.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/**
 * The menu's notification rows of the update check and of the review prompt: each prompt's Later
 * leaves its row, the rows stay when the menu is built again (behind the licence check, the first
 * sync's collections rebuild it), and the Rate row shows the review prompt again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MenuNotificationsTest {
    @Test
    public void updateAndRateRowsStayAndAct() throws Exception {
        StubServer server = Start.startServer();
        try {
            server.putPage("https://update.vendor.example/android/version.json", "application/json",
                    "{\"currentVersion\":\"3.70\",\"updateUrl\":\"https://store.example/renvira\",\"noticeText\":\"Renvira 3.70 is out\"}".getBytes(StandardCharsets.UTF_8));
            ActivityController<MainActivity> controller = Start.launch();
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
            Start.answer("Renvira 3.70 is out", android.R.id.button2);
            String review = string(R.string.appreview_message);
            Start.answer(review, android.R.id.button2);
            String update = string(R.string.update_rc), rate = string(R.string.appreview_not);
            waitFor(() -> menuRow(update) != null && menuRow(rate) != null);

            // behind the licence check the first sync's collections build the menu again (its
            // Search row turns usable): both rows stay, and Rate shows the prompt again
            Start.behindLicence(server);
            String search = string(R.string.menu_search);
            waitFor(() -> menuRow(search) != null && menuRow(search).userMenuDef.enabled == 1);
            assertTrue(menuRow(update) != null && menuRow(rate) != null);
            menuRow(rate).performClick();
            waitFor(() -> Start.dialog(review) instanceof AlertDialog);
        } finally {
            server.stop();
            System.clearProperty(StubServer.PROPERTY);
        }
    }
}
