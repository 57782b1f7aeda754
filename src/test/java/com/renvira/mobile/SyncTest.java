package com.renvira.mobile;

import static com.renvira.mobile.Start.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.misc.InstitutionProxies;
import com.renvira.mobile.misc.WebUriFilters;
import com.renvira.mobile.queryparser.rcQuery;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sync.RCSyncManager;
import com.renvira.mobile.views.WebLoginView;
import com.renvira.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Sync with the server replacement, whose licence stand-in refuses every licence.
 * The first sync after sign-in stops after its subscription task; the
 * refusal (the noacc menu notice, displaySubscriberAlert) is the result. App data refresh, the
 * update check and the sync's handling of a 503 and of a dropped connection run in full.
 * The app keeps its state in statics, which Robolectric does not reset within a JVM (the pom
 * forks one per test class, and the native SQLite library cannot load into a second sandbox), so
 * the jobs run one after another in one signed-in session, as a user would meet them.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private StubServer _server;
    private ActivityController<MainActivity> _main;

    @Before
    public void setUp() throws Exception {
        _server = Start.startEmptyServer();
        _server.collection("u1").put("last_reset_at", 1700000000);
        JSONObject item = _server.addItem("u1", new JSONObject("{\"article\":{\"title\":\"On engines\",\"authors\":[\"Ada Lovelace\"],\"year\":1843}}"));
        _server.addFile("u1", item.getString("id"), "engines.pdf", "%PDF-1.4 engines".getBytes(StandardCharsets.UTF_8), "Difference engines compute tables");
    }

    @After
    public void tearDown() {
        _server.stop();
        System.clearProperty(StubServer.PROPERTY);
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString().trim());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    private static View viewWithText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = viewWithText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    // the texts of the dialogs on screen, one string per dialog
    private static List<String> dialogs() {
        List<String> res = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            List<String> t = new ArrayList<>();
            texts(d.getWindow().getDecorView(), t);
            res.add(String.join("|", t));
        }
        return res;
    }

    private static boolean dialogShown(String message) {
        for (String d : dialogs()) if (d.contains(message)) return true;
        return false;
    }

    private static void dismissDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // taps the menu row whose title is text (the row is the CustomMenuItem holding the title)
    private void tapMenuRow(String text) {
        tap(_main.get().findViewById(R.id.main_menu), text);
    }

    // taps the view that shows text, or the nearest of its parents that takes taps
    private static void tap(View root, String text) {
        View v = viewWithText(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private boolean menuHas(String text) {
        return viewWithText(_main.get().findViewById(R.id.main_menu), text) != null;
    }

    private String string(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    private int count(String hostAndPath) { return _server.requests(hostAndPath).size(); }

    /**
     * The start: MainActivity opens WebLoginView; the host pauses the main activity, does the
     * WebView's part of the sign-in, and brings the main activity back once the sign-in finishes.
     */
    private MainActivity signIn() throws Exception {
        _main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> shadowOf(_main.get()).peekNextStartedActivity() != null);
        Intent started = shadowOf(_main.get()).getNextStartedActivity();
        assertEquals(WebLoginView.class.getName(), started.getComponent().getClassName());
        _main.pause().stop();
        ActivityController<WebLoginView> loginController = Robolectric.buildActivity(WebLoginView.class, started).setup();
        WebLoginView login = loginController.get();
        String redirect = _server.signIn(Settings.Companion.getLoginUri(false, login), "ada@mail.example", "secret");
        WebView webview = login.findViewById(R.id.weblogin2_webview);
        shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, redirect);
        waitFor(login::isFinishing);
        loginController.pause().stop().destroy();
        _main.restart().resume();
        return _main.get();
    }

    // the names of the queued sync tasks
    private static List<String> tasks() {
        List<String> names = new ArrayList<>();
        for (Object t : SQLDB.tasks().dictVals(new Vector<Object>(), null, null))
            names.add(((com.renvira.mobile.json.RCJSONObject) t).stringForKey("name"));
        Collections.sort(names);
        return names;
    }

    @Test
    public void signedInSessionSyncs() throws Exception {
        String versionUrl = "https://update.vendor.example/android/version.json";
        _server.putPage(versionUrl, "application/json", ("{\"currentVersion\":\"3.70\",\"minOSVersion\":21,\"updateUrl\":\"https://store.example/renvira\","
                + "\"noticeText\":\"Renvira 3.70 is out\"}").getBytes(StandardCharsets.UTF_8));
        MainActivity main = signIn();
        Integer lastReset = Settings.Companion.readSyncCollectionLastReset("u1");

        // First sync (startFirstSync, 2 s after the menu and the list are ready): the pending
        // first sync makes it non-silent; its subscription task asks for the user again, the
        // licence is refused and the batch stops there.
        String info = "services.vendor.example/users/info_mobile";
        waitFor(() -> count(info) == 2 && dialogShown(string(R.string.sync_push_notenabled_message)) && !RCSyncManager.defaultManager().isBusy());
        assertTrue(dialogs().toString(), dialogShown(string(R.string.sync_push_notenabled_title)));
        waitFor(() -> menuHas(string(R.string.sync_notenabled)));
        List<String> listTexts = new ArrayList<>();
        texts(main.findViewById(R.id.main_content), listTexts);
        assertTrue(listTexts.toString(), listTexts.contains(string(R.string.sync_push_expired_message)));
        // Everything asked for: sign-in, the user twice, the app's registration (the start's update
        // check ran before the sign-in and so asked nothing).
        // No app data (the collections task is not reached), no pending-upload check, no full
        // text (get_text) although the server holds an item's text, no push (bulk), and no library
        // reset although the server's last_reset_at is newer.
        List<String> asked = new ArrayList<>();
        for (StubServer.Request r : _server.requests()) asked.add(r.method + " " + r.host + "/" + r.path);
        Collections.sort(asked);
        assertEquals(Arrays.asList("GET " + info, "GET " + info,
                "POST services.vendor.example/register/register_app", "POST www.vendor.example/authentication"), asked);
        // The batch stopped at the subscription task without closing it: the three start tasks
        // stay queued, and nothing landed locally.
        assertEquals(Arrays.asList("collection_pull", "collections", "subscription"), tasks());
        assertEquals(0, SQLDB.items().idsVal(new Vector<Object>()).size());
        assertEquals(0, SQLDB.fulltext().idsVal(new Vector<Object>()).size());
        assertTrue(Settings.Companion.getUserBool("firstsync", true, "u1", false));
        assertEquals(lastReset, Settings.Companion.readSyncCollectionLastReset("u1"));
        dismissDialogs();

        // Licence refused: the noacc menu row runs a non-silent sync whose subscription task is
        // refused again (displaySubscriberAlert); still no pull and no push.
        tapMenuRow(string(R.string.sync_notenabled));
        waitFor(() -> count(info) == 3 && dialogShown(string(R.string.sync_push_notenabled_message)) && !RCSyncManager.defaultManager().isBusy());
        assertEquals(0, count("services.vendor.example/collections"));
        assertEquals(0, count("sync.vendor.example/"));
        assertEquals(Arrays.asList("collection_pull", "collections", "subscription"), tasks());
        dismissDialogs();

        // App data refresh: menu "more" -> Settings -> the proxy list's update row
        // (updateAppMetadata): aliases, institution proxies and web filters stored for the user.
        _server.putPage("https://sync.vendor.example/mappings/aliases.json", "application/json",
                "{\"venue\": \"article.journal\"}".getBytes(StandardCharsets.UTF_8));
        _server.addProxy("Example University", "https://proxy.example.edu/login?url=%@");
        String filters = "{\"version\":2,\"rules\":{\"domains\":[{\"id\":\"*\",\"ban_listed\":[],\"pdf_forcecheck\":[],\"pdf_dontcheck\":[],"
                + "\"proxy_add\":[],\"proxy_dontadd\":[\"library.example.org\"]}]}}";
        _server.putPage("https://downloads.example/mobile/config/production/webfilters.json", "application/json", filters.getBytes(StandardCharsets.UTF_8));
        main.findViewById(R.id.leftmenu_more).performClick();
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), string(R.string.prop_settings));
        waitFor(() -> main.findViewById(R.id.settings_button_proxy_update) != null);
        main.findViewById(R.id.settings_button_proxy_update).performClick();
        waitFor(() -> viewWithText(main.findViewById(R.id.settings_button_proxy_update), string(R.string.settings_proxy_update_done)) != null);
        String base = Settings.Companion.getUserBasePath();
        assertEquals("{\"venue\": \"article.journal\"}", new String(Files.readAllBytes(new File(base + "/aliases.json").toPath()), StandardCharsets.UTF_8));
        assertTrue(rcQuery.QueryPart.Companion.getFieldMap().containsKey("venue"));
        assertEquals("https://proxy.example.edu/login?url=%@", InstitutionProxies.instance().getProxyAddress("Example University"));
        assertEquals(filters, new String(Files.readAllBytes(new File(base + "/webfilters.json").toPath()), StandardCharsets.UTF_8));
        assertTrue(WebUriFilters.filters().noProxy().toString().contains("library.example.org"));
        // a refresh that gets an error page instead of the filters keeps the stored ones
        _server.putPage("https://downloads.example/mobile/config/production/webfilters.json", "text/html", "<html>Service unavailable</html>".getBytes(StandardCharsets.UTF_8));
        int filtersAsked = count("downloads.example/mobile/config/production/webfilters.json");
        main.findViewById(R.id.settings_button_proxy_update).performClick();
        waitFor(() -> count("downloads.example/mobile/config/production/webfilters.json") == filtersAsked + 1
                && viewWithText(main.findViewById(R.id.settings_button_proxy_update), string(R.string.settings_proxy_update_done)) != null);
        assertEquals(filters, new String(Files.readAllBytes(new File(base + "/webfilters.json").toPath()), StandardCharsets.UTF_8));

        // Update check (RCSyncManager.checkUpdate): the start's check ran before the sign-in, so it
        // asked and prompted nothing; made again as the start makes it, a newer currentVersion
        // gives a dialog with the notice and an "Update available" menu row, and Update opens the
        // link.
        assertFalse(dialogShown("Renvira 3.70 is out"));
        RCSyncManager.checkUpdate();
        waitFor(() -> dialogShown("Renvira 3.70 is out") && menuHas(string(R.string.update_rc)));
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && String.join("|", textsOf(d)).contains("Renvira 3.70 is out"))
                ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) started.add(i.getAction() + " " + i.getDataString());
        assertTrue(started.toString(), started.contains(Intent.ACTION_VIEW + " https://store.example/renvira"));
        dismissDialogs();

        // Update check rules: a newer version for a newer system than this one gives no prompt;
        // a current one drops the update row.
        _server.putPage(versionUrl, "application/json", ("{\"currentVersion\":\"3.80\",\"minOSVersion\":99,\"updateUrl\":\"https://store.example/renvira\","
                + "\"noticeText\":\"Renvira 3.80 is out\"}").getBytes(StandardCharsets.UTF_8));
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        RCSyncManager.checkUpdate();
        // the thread checkUpdate started has ended, its answer posted to the main looper, which runs it
        List<Thread> check = new ArrayList<>(Thread.getAllStackTraces().keySet());
        check.removeAll(running);
        waitFor(() -> count("update.vendor.example/android/version.json") == 2 && check.stream().noneMatch(Thread::isAlive));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialogShown("Renvira 3.80 is out"));
        assertTrue(menuHas(string(R.string.update_rc)));
        _server.putPage(versionUrl, "application/json", "{\"currentVersion\":\"3.64\",\"updateUrl\":\"https://store.example/renvira\"}".getBytes(StandardCharsets.UTF_8));
        RCSyncManager.checkUpdate();
        waitFor(() -> !menuHas(string(R.string.update_rc)));
        dismissDialogs();

        // Server errors, on the syncs the noacc row starts. A dropped connection gives the network
        // alert and leaves the local data as it was: the user's new name on the server does not
        // arrive.
        _server.user("u1").put("full_name", "Ada King");
        _server.fail(-1);
        int before = count(info);
        tapMenuRow(string(R.string.sync_notenabled));
        waitFor(() -> count(info) > before && dialogShown(string(R.string.network_general_message)) && !RCSyncManager.defaultManager().isBusy());
        assertEquals("Ada Lovelace", Settings.Companion.getUserName());
        assertEquals(Arrays.asList("collection_pull", "collections", "subscription"), tasks());
        assertEquals(0, SQLDB.items().idsVal(new Vector<Object>()).size());
        dismissDialogs();

        // A 503 (the request tried 4 times) puts sync into maintenance for 10 s, with a menu row
        // that explains itself.
        _server.fail(503);
        int before503 = count(info);
        tapMenuRow(string(R.string.sync_notenabled));
        waitFor(() -> count(info) == before503 + 4 && menuHas(string(R.string.sync_waitmaintance_title)) && !RCSyncManager.defaultManager().isBusy());
        tapMenuRow(string(R.string.sync_waitmaintance_title));
        waitFor(() -> dialogShown(string(R.string.sync_waitmaintance_message)));
        dismissDialogs();
        _server.fail(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> !menuHas(string(R.string.sync_waitmaintance_title)));
    }

    private static List<String> textsOf(Dialog d) {
        List<String> t = new ArrayList<>();
        texts(d.getWindow().getDecorView(), t);
        return t;
    }
}
