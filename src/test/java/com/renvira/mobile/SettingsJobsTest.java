package com.renvira.mobile;

import static com.renvira.mobile.Start.string;
import static com.renvira.mobile.Start.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.AppReview;
import com.renvira.mobile.misc.HelpOverlay;
import com.renvira.mobile.misc.InstitutionProxies;
import com.renvira.mobile.misc.UserPositions;
import com.renvira.mobile.settings.AboutHelpView;
import com.renvira.mobile.settings.SettingsEmailView;
import com.renvira.mobile.settings.SettingsInstitutionView;
import com.renvira.mobile.settings.SettingsLibraryProxyView;
import com.renvira.mobile.settings.SettingsProxyCustomView;
import com.renvira.mobile.settings.SettingsStorageView;
import com.renvira.mobile.settings.SettingsSupplementsView;
import com.renvira.mobile.settings.SettingsVisualsView;
import com.renvira.mobile.settings.SettingsMainView;
import com.renvira.mobile.settings.SettingsNameView;
import com.renvira.mobile.settings.SettingsPasswordView;
import com.renvira.mobile.settings.SettingsPositionView;
import com.renvira.mobile.sync.RCSyncManager;
import com.renvira.mobile.views.ViewFragment;
import com.renvira.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The settings jobs: from the "more" popup to Settings and its pages (account fields,
 * library proxy, refresh app data, storage, visuals, supplements, full text), about and help, contact
 * support, the training centre and the review prompt. Each test starts at MainActivity with the server
 * replacement running and renvira.server set, signs in, and does only the host's part: taps, text typed
 * into fields, dialog buttons.
 */
@RunWith(FreshProcess.class)
public class SettingsJobsTest {
    private StubServer _server;

    @Before
    public void setUp() throws Exception {
        _server = Start.startServer();
    }

    @After
    public void tearDown() {
        _server.stop();
        System.clearProperty(StubServer.PROPERTY);
    }

    // signed in, the first sync ended (it stops at the licence), the library in front
    private void signIn() throws Exception {
        Start.signIn(_server);
        waitFor(() -> _server.requests("services.vendor.example/users/info_mobile").size() >= 2 && !RCSyncManager.defaultManager().isBusy());
    }

    // taps the "more" button of the menu, then the popup's row for the action
    private static void more(String action) {
        MainActivity.main().findViewById(R.id.leftmenu_more).performClick();
        ViewGroup list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.prefs_list_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof RCButton && action.equals(((String[]) ((RCButton) list.getChildAt(i)).userData)[1]))
                list.getChildAt(i).performClick();
    }

    private static ViewFragment active() {
        return MainActivity.main().activeView();
    }

    // taps a row of the page in front, then waits for the page it opens
    private static <T extends ViewFragment> T open(int row, Class<T> page) throws Exception {
        active().getView().findViewById(row).performClick();
        waitFor(() -> page.isInstance(active()) && active().getView() != null);
        return page.cast(active());
    }

    private static void type(int field, String text) {
        ((EditText) active().getView().findViewById(field)).setText(text);
    }

    // the page's back button
    private static void back() {
        active().getView().findViewById(R.id.settings_back).performClick();
    }

    private static final List<Dialog> ANSWERED = new ArrayList<>();

    // the app's next alert showing the text, answered with OK
    private static void alert(String text) throws Exception {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView t = d != null && d.isShowing() && !ANSWERED.contains(d) ? d.findViewById(android.R.id.message) : null;
            return t != null && text.contentEquals(t.getText());
        });
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ANSWERED.add(d);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // the body of the n-th auth/update_user request, its "user" object
    private JSONObject update(int n) throws Exception {
        waitFor(() -> _server.requests("services.vendor.example/auth/update_user").size() > n);
        return new JSONObject(_server.requests("services.vendor.example/auth/update_user").get(n).body).getJSONObject("user");
    }

    @Test
    public void account_fieldsSavedThroughUpdateUser() throws Exception {
        signIn();
        more("appSettings:");
        waitFor(() -> active() instanceof SettingsMainView);

        // name: sent as "name", stored as the user's full_name
        open(R.id.settings_button_name, SettingsNameView.class);
        type(R.id.settings_name_edit, "Ada King");
        back();
        assertEquals("{\"name\":\"Ada King\"}", update(0).toString());
        waitFor(() -> active() instanceof SettingsMainView);
        assertEquals("Ada King", Settings.Companion.getUserName());
        assertEquals("Ada King", _server.user(Start.USER).getString("full_name"));
        // an emptied name closes the page without a request
        open(R.id.settings_button_name, SettingsNameView.class);
        type(R.id.settings_name_edit, "");
        back();
        waitFor(() -> active() instanceof SettingsMainView);

        // e-mail: an invalid address is refused by the page's own check, a valid one is sent
        open(R.id.settings_button_email, SettingsEmailView.class);
        type(R.id.settings_email_edit, "ada.example");
        back();
        alert(string(R.string.settings_email_desc));
        waitFor(() -> active() instanceof SettingsMainView);
        open(R.id.settings_button_email, SettingsEmailView.class);
        type(R.id.settings_email_edit, "ada@king.example");
        back();
        assertEquals("{\"email\":\"ada@king.example\"}", update(1).toString());
        // the main page fetches the user again on its return; the server's answer is stored
        waitFor(() -> "ada@king.example".equals(Settings.Companion.getUserEmail()));
        assertEquals("ada@king.example", Settings.Companion.storage().get("currentuser", null));

        // password: a short current password is refused on the page, which stays open; a wrong one
        // is refused by the server and its answer shown; the right one changes it
        open(R.id.settings_button_password, SettingsPasswordView.class);
        type(R.id.settings_pass_cur_edit, "sec");
        type(R.id.settings_pass_new_edit, "newsecret");
        type(R.id.settings_pass_ver_edit, "newsecret");
        back();
        alert(string(R.string.register_passwords_old));
        assertTrue(active() instanceof SettingsPasswordView);
        type(R.id.settings_pass_cur_edit, "secrets");
        back();
        assertEquals("{\"password\":\"newsecret\",\"old_password\":\"secrets\"}", update(2).toString());
        alert("Wrong password");
        waitFor(() -> active() instanceof SettingsMainView);
        open(R.id.settings_button_password, SettingsPasswordView.class);
        type(R.id.settings_pass_cur_edit, Start.PASSWORD);
        type(R.id.settings_pass_new_edit, "newsecret");
        type(R.id.settings_pass_ver_edit, "newsecret");
        back();
        assertEquals(Start.PASSWORD, update(3).getString("old_password"));
        waitFor(() -> active() instanceof SettingsMainView);
        assertTrue(Start.EMAIL, _server.signIn(Settings.Companion.getLoginUri(false, MainActivity.main()), "ada@king.example", "newsecret") != null);

        // institution: typed
        open(R.id.settings_button_institution, SettingsInstitutionView.class);
        type(R.id.settings_inst_edit, "Analytical Society");
        back();
        assertEquals("{\"institution\":\"Analytical Society\"}", update(4).toString());
        waitFor(() -> active() instanceof SettingsMainView);
        assertEquals("Analytical Society", Settings.Companion.getUserInstitutionProxy());

        // position: picked from the UserPositions grid
        open(R.id.settings_button_position, SettingsPositionView.class);
        ViewGroup grid = active().getView().findViewById(R.id.settings_pos_list);
        waitFor(() -> grid.getChildCount() > 8);
        grid.getChildAt(8).performClick();
        back();
        assertEquals("{\"position\":\"" + UserPositions.UserPositions[8] + "\"}", update(5).toString());
        waitFor(() -> active() instanceof SettingsMainView);
        assertEquals(UserPositions.UserPositions[8], Settings.Companion.getUserData().getJSONObject("user").getString("position"));
        assertEquals(UserPositions.UserPositions[8], _server.user(Start.USER).getString("position"));
        assertEquals(6, _server.requests("services.vendor.example/auth/update_user").size());
    }

    @Test
    public void libraryProxy_refreshedListNoneInstitutionCustom() throws Exception {
        _server.addProxy("Analytical Society", "https://proxy.society.example/login?url=%@");
        _server.addProxy("Difference College", "");
        signIn();
        more("appSettings:");
        waitFor(() -> active() instanceof SettingsMainView);
        String article = "https://journal.example/paper?id=1";

        // refresh app data: aliases, the proxy list and web filters fetched; the list replaces the built-in one
        active().getView().findViewById(R.id.settings_button_proxy_update).performClick();
        TextView status = active().getView().findViewById(R.id.settings_button_proxy_update).findViewById(R.id.settings_button_value);
        waitFor(() -> string(R.string.settings_proxy_update_done).contentEquals(status.getText()));
        assertEquals(1, _server.requests("services.vendor.example/support/institution_proxies").size());
        assertEquals(1, _server.requests("sync.vendor.example/mappings/aliases.json").size());
        assertEquals(1, _server.requests("downloads.example/mobile/config/production/webfilters.json").size());
        assertEquals("https://proxy.society.example/login?url=%@", InstitutionProxies.instance().getProxyAddress("Analytical Society"));
        assertNull(InstitutionProxies.instance().getProxyAddress("Aalto University / School of Science and Technology"));

        // the institution, searched in the list and picked; one without a proxy address tells so
        open(R.id.settings_button_institution, SettingsInstitutionView.class);
        type(R.id.settings_intsearch_edit, "college");
        ViewGroup grid = active().getView().findViewById(R.id.settings_inst_list);
        waitFor(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        alert(string(R.string.settings_proxcust_message));
        type(R.id.settings_intsearch_edit, "society");
        waitFor(() -> grid.getChildCount() == 1 && "Analytical Society".contentEquals(((TextView) grid.getChildAt(0).findViewById(R.id.simplelist_item_text)).getText()));
        grid.getChildAt(0).performClick();
        back();
        assertEquals("{\"institution\":\"Analytical Society\"}", update(0).toString());
        waitFor(() -> active() instanceof SettingsMainView);
        // with no choice stored, the institution's proxy is used
        assertEquals("https://proxy.society.example/login?url=" + article, Settings.Companion.getProxyUri(article));

        // none
        open(R.id.settings_button_proxy, SettingsLibraryProxyView.class);
        active().getView().findViewById(R.id.settings_button_proxy_none).performClick();
        back();
        assertEquals("{\"proxy_setting\":\"no_proxy\"}", update(1).toString());
        waitFor(() -> active() instanceof SettingsMainView);
        assertEquals(article, Settings.Companion.getProxyUri(article));
        assertEquals("no_proxy", _server.user(Start.USER).getString("proxy_setting"));

        // the institution's proxy from the list
        open(R.id.settings_button_proxy, SettingsLibraryProxyView.class);
        View inst = active().getView().findViewById(R.id.settings_button_proxy_inst);
        assertEquals("Analytical Society", ((TextView) inst.findViewById(R.id.settings_button_text)).getText().toString());
        inst.performClick();
        back();
        assertEquals("{\"manual_proxy_url\":\"Analytical Society\",\"proxy_setting\":\"institution_proxy\"}", update(2).toString());
        waitFor(() -> active() instanceof SettingsMainView);
        assertEquals("https://proxy.society.example/login?url=" + article, Settings.Companion.getProxyUri(article));

        // a custom address: one that is no URL keeps the page open with the code's notice
        open(R.id.settings_button_proxy, SettingsLibraryProxyView.class);
        open(R.id.settings_button_proxy_custom, SettingsProxyCustomView.class);
        // with the institution's proxy chosen, the custom field starts empty, not with that proxy's address
        assertEquals("", ((EditText) active().getView().findViewById(R.id.settings_proxy_edit)).getText().toString());
        type(R.id.settings_proxy_edit, "my library");
        back();
        alert(string(R.string.settings_proxcust_desc));
        assertTrue(active() instanceof SettingsProxyCustomView);
        type(R.id.settings_proxy_edit, "https://proxy.lib.example");
        back();
        waitFor(() -> active() instanceof SettingsLibraryProxyView);
        back();
        JSONObject custom = update(3);
        assertEquals("https://proxy.lib.example", custom.getString("manual_proxy_url"));
        assertEquals("manual_proxy", custom.getString("proxy_setting"));
        assertEquals(2, custom.length());
        waitFor(() -> active() instanceof SettingsMainView);
        assertEquals("https://proxy.lib.example", _server.user(Start.USER).getString("proxy_url"));
        // the main page's fetch of the user brings the server's stored choice back, unchanged (its progress
        // shows from the request's start to its end, after the answer is stored)
        waitFor(() -> _server.requests("services.vendor.example/users/info_mobile").size() >= 7 && !RCSyncManager.defaultManager().isBusy()
                && active().getView().findViewById(R.id.settings_saveprog).getVisibility() != View.VISIBLE);
        assertEquals("Custom:https://proxy.lib.example", Settings.Companion.getProxySetting());
        assertEquals(string(R.string.proxy_custom), Settings.Companion.getProxyName());
    }

    @Test
    public void storageVisualsSupplementsFullText() throws Exception {
        signIn();
        // the user's library and an item of it as sync stores them, its PDF downloaded earlier
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 30; i++) text.append(UUID.randomUUID()).append(UUID.randomUUID()).append("\n"); // text that does not compress: a PDF of a few KB
        byte[] pdf = Start.pdf(text.toString());
        JSONObject item = _server.addItem(Start.USER, new JSONObject("{\"id\":\"i9\",\"article\":{\"title\":\"Notes\",\"year\":1843}}"));
        _server.addFile(Start.USER, "i9", "notes.pdf", pdf, null);
        CollectionObject.processCollections(RCJSONObject.create("{\"collections\":[{\"id\":\"u1\",\"name\":\"My library\",\"status\":\"active\",\"web_only\":false,\"shared\":false}]}"));
        PdfDocObject.handleSyncData(RCJSONObject.create(item.toString()), new AtomicBoolean(), true);
        File file = new File(PdfDocManager.defaultManager().itemWithId("u1:i9", 0).doc.filePath(0));
        Files.write(file.toPath(), pdf);
        PdfDocObject.handleSyncData(RCJSONObject.create(item.toString()), new AtomicBoolean(), true);
        assertTrue(pdf.length >= 2048);

        more("appSettings:");
        waitFor(() -> active() instanceof SettingsMainView);

        // full text: its row stays disabled until the full-text download was offered (a sync step the licence stops)
        assertFalse(active().getView().findViewById(R.id.settings_button_fulltext).isEnabled());

        // storage: the size of the downloaded PDFs, in KB; deleting them all removes the file
        open(R.id.settings_button_storage, SettingsStorageView.class);
        ViewGroup rows = active().getView().findViewById(R.id.settings_storage_list);
        TextView all = rows.getChildAt(0).findViewById(R.id.settings_control_value);
        String size = (pdf.length / 1024) + " KB";
        waitFor(() -> size.contentEquals(all.getText()));
        rows.getChildAt(0).findViewById(R.id.settings_control_action).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.settings_delete_all_message), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !file.exists());
        back();
        waitFor(() -> active() instanceof SettingsMainView);

        // visuals: lists grouped from 25 on, menu notifications off
        open(R.id.settings_button_visuals, SettingsVisualsView.class);
        ViewGroup table = active().getView().findViewById(R.id.settings_visuals_list);
        row(table, 1).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 2, 2);
        assertEquals(25, Settings.Companion.getUserInt("sett_lists_items", 10, Start.USER, false));
        assertEquals(string(R.string.settings_values_more25), ((TextView) row(table, 1).findViewById(R.id.settings_button_value)).getText().toString());
        row(table, 4).performClick();
        assertFalse(Settings.Companion.getUserBool("show_notifications", true, null, false));
        assertEquals(string(R.string.settings_nots_off), ((TextView) row(table, 4).findViewById(R.id.settings_button_value)).getText().toString());
        back();
        waitFor(() -> active() instanceof SettingsMainView);

        // supplements: download those up to 5 MB; the main page shows the choice
        open(R.id.settings_button_supplements, SettingsSupplementsView.class);
        active().getView().findViewById(R.id.settings_button_supp_5mb).performClick();
        assertEquals(3, Settings.Companion.supplementsMode());
        back();
        waitFor(() -> active() instanceof SettingsMainView);
        assertEquals(string(R.string.settings_supplements_5mb),
                ((TextView) active().getView().findViewById(R.id.settings_button_supplements).findViewById(R.id.settings_button_value)).getText().toString());
    }

    // the row of a settings table with that tag
    private static View row(ViewGroup table, int tag) {
        for (int i = 0; i < table.getChildCount(); i++)
            if (Integer.valueOf(tag).equals(table.getChildAt(i).getTag())) return table.getChildAt(i);
        throw new AssertionError("no row " + tag);
    }

    @Test
    public void helpSupportTrainingAndReview() throws Exception {
        // a mail app on the device, which answers mailto
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.mail.example";
        mail.activityInfo.name = "org.mail.example.Compose";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "org.mail.example";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + string(R.string.settings_support_uri))), mail);
        // the review prompt's score, earned over earlier days of use
        ActivityController<MainActivity> main = Start.launch();
        Settings storage = Settings.Companion.storage();
        storage.set(Start.USER + "_apprev_currentScoref", AppReview.APP_REVIEW_SCORE_MAX);
        storage.set(Start.USER + "_apprev_dateScore", System.currentTimeMillis() - 2 * 86400000L);
        storage.set(Start.USER + "_apprev_dateReview", System.currentTimeMillis() - 86400000L);
        storage.save();
        Start.signIn(_server, main, Start.EMAIL, Start.PASSWORD);

        // the review prompt, 8 s after the first sync started: OK opens the feedback form, Send mails it
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && d.findViewById(android.R.id.message) != null
                    && string(R.string.appreview_message).contentEquals(((TextView) d.findViewById(android.R.id.message)).getText());
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.appreview_email) != null);
        Dialog form = ShadowDialog.getLatestDialog();
        assertEquals(Start.EMAIL, ((TextView) form.findViewById(R.id.appreview_email)).getText().toString());
        ((EditText) form.findViewById(R.id.appreview_feedback)).setText("Works well");
        form.findViewById(R.id.appreview_send).performClick();
        Intent sent = mailSent();
        assertEquals("Android feedback", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains("Feedback: Works well"));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Name: Ada Lovelace"));
        assertEquals(3, Settings.Companion.storage().getInteger(Start.USER + "_apprev_reviewStatus", 0));

        // tips: the main overlay over the window
        more("showTips:");
        waitFor(() -> HelpOverlay.defaultOverlay().shown() && Start.texts(MainActivity.main()).toString().contains("Open the menu to switch"));
        // its Close button hides it, and it stays off until asked for again
        View close = withText(MainActivity.main().findViewById(R.id.main_layout), "Close");
        while (!close.hasOnClickListeners()) close = (View) close.getParent();
        close.performClick();
        waitFor(() -> !HelpOverlay.defaultOverlay().shown());
        assertFalse(HelpOverlay.defaultOverlay().enabled("main"));

        // contact support: a mail to the support address
        more("contactSupport:");
        sent = mailSent();
        assertEquals(string(R.string.settings_support_uri), sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // the training centre: its page in the browser
        more("trainingCenter:");
        Intent training = started(Intent.ACTION_VIEW);
        assertEquals(string(R.string.settings_training_web), training.getDataString());

        // about: support mails too, with the support title as subject of the chooser
        more("appSettings:");
        waitFor(() -> active() instanceof SettingsMainView);
        open(R.id.settings_button_about, AboutHelpView.class);
        active().getView().findViewById(R.id.settings_about_support).performClick();
        sent = mailSent();
        assertEquals(string(R.string.settings_support_uri), sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    // the next activity the app started for that action, once it has
    private static Intent started(String action) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while (found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (action.equals(i.getAction())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    // the mail the app handed to the mail app
    private static Intent mailSent() throws Exception {
        Intent i = started(Intent.ACTION_SEND_MULTIPLE);
        assertEquals("org.mail.example.Compose", i.getComponent().getClassName());
        return i;
    }

    @Test
    public void fullTextShownOnAndDeleteAllRowLaidOut() throws Exception {
        signIn();
        more("appSettings:");
        waitFor(() -> active() instanceof SettingsMainView);
        // full text is on until turned off, as its page and the downloads take it
        assertEquals(string(R.string.settings_fulltext_on2),
                ((TextView) active().getView().findViewById(R.id.settings_button_fulltext).findViewById(R.id.settings_button_value)).getText().toString());

        // storage: the "delete all" row shows its label and the size beside its delete button
        open(R.id.settings_button_storage, SettingsStorageView.class);
        View all = ((ViewGroup) active().getView().findViewById(R.id.settings_storage_list)).getChildAt(0);
        waitFor(() -> Start.texts(all).contains("0 KB"));
        assertEquals(List.of("0 KB", string(R.string.settings_delete_all)), Start.texts(all));
        assertTrue(all.findViewById(R.id.settings_control_label).getRight() <= all.findViewById(R.id.settings_control_value).getLeft());
    }
}
