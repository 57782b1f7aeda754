package com.renvira.mobile;

import static com.renvira.mobile.Start.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.listviews.MyCollectionView;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.settings.AboutHelpView;
import com.renvira.mobile.settings.SettingsMainView;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sync.RCSyncManager;
import com.renvira.mobile.views.WebLoginView;
import com.renvira.stubserver.StubServer;

import javax.inject.Inject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ResourcesMode;
import org.robolectric.annotation.SQLiteMode;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.SandboxManager;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.ShadowProviders;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The session jobs: sign in (in WebLoginView and through the browser), session expiry,
 * sign out, delete account. Each test starts at MainActivity with the server replacement running
 * and renvira.server set, and does only the host's part: the WebView's navigation, an intent the system delivers, the activity lifecycle,
 * taps, dialog buttons, and the process restart the app asks for.
 */
@RunWith(FreshProcess.class)
public class SessionTest {
    // The app restarts itself by starting MainActivity anew and calling System.exit; the host
    // refuses the exit (the app catches the refusal) and the test starts the new MainActivity.
    private static final SecurityManager NO_EXIT = new SecurityManager() {
        @Override public void checkPermission(Permission perm) { }
        @Override public void checkPermission(Permission perm, Object context) { }
        @Override public void checkExit(int status) { throw new SecurityException("exit refused by the test host"); }
    };

    private StubServer _server;
    private ActivityController<MainActivity> _main;

    @Before
    public void setUp() throws Exception {
        _server = Start.startEmptyServer();
        _server.addItem("u1", new JSONObject("{\"article\":{\"title\":\"On engines\",\"authors\":[\"Ada Lovelace\"],\"year\":1843}}"));
        System.setSecurityManager(NO_EXIT);
    }

    @After
    public void tearDown() {
        System.setSecurityManager(null);
        _server.stop();
        System.clearProperty(StubServer.PROPERTY);
    }

    // the intent of the next activity of that class that the app starts
    private static Intent started(Class<?> cls) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    private static final List<Dialog> ANSWERED = new ArrayList<>();

    // the app's next dialog showing the given text in the given view
    private static AlertDialog dialog(int textView, int text) throws Exception {
        String want = RuntimeEnvironment.getApplication().getString(text);
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView t = d != null && d.isShowing() && !ANSWERED.contains(d) ? d.findViewById(textView) : null;
            return t != null && want.contentEquals(t.getText());
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        ANSWERED.add(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // the program's start, not signed in: MainActivity starts WebLoginView over itself
    private ActivityController<WebLoginView> startAtSignIn() throws Exception {
        _main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent login = started(WebLoginView.class);
        _main.pause().stop();
        return Robolectric.buildActivity(WebLoginView.class, login).setup();
    }

    // the sign-in page's answer to a posted form: the redirect with the token
    private String postSignInForm(WebLoginView login, boolean manual) throws Exception {
        return _server.signIn(Settings.Companion.getLoginUri(manual, login), "ada@mail.example", "secret");
    }

    private static void navigate(WebLoginView login, String url) {
        WebView webview = login.findViewById(R.id.weblogin2_webview);
        shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, url);
    }

    // the WebView's part of a sign-in; then WebLoginView closes and MainActivity comes back
    private void signIn() throws Exception {
        ActivityController<WebLoginView> login = startAtSignIn();
        navigate(login.get(), postSignInForm(login.get(), false));
        waitFor(() -> Settings.Companion.isUserLogged() && login.get().isFinishing());
        login.pause().stop().destroy();
        _main.restart().resume();
        waitFor(() -> _main.get().activeView() instanceof MyCollectionView);
    }

    // the app's own first sync after a sign-in has asked users/info_mobile again and ended
    private void waitForFirstSync() throws Exception {
        waitFor(() -> _server.requests("services.vendor.example/users/info_mobile").size() >= 2
                && !RCSyncManager.defaultManager().isBusy());
    }

    private static void openSettings() throws Exception {
        MainActivity.main().findViewById(R.id.leftmenu_more).performClick();
        ViewGroup list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.prefs_list_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof RCButton && "appSettings:".equals(((String[]) ((RCButton) list.getChildAt(i)).userData)[1]))
                list.getChildAt(i).performClick();
        waitFor(() -> MainActivity.main().activeView() instanceof SettingsMainView);
    }

    // signed out: prefs, token and database cleared, the app restarted; the new process is at sign-in
    private void assertRestartedAtSignIn() throws Exception {
        Intent restart = started(MainActivity.class);
        assertTrue(_main.get().isFinishing());
        assertFalse(Settings.Companion.isUserLogged());
        assertNull(Settings.Companion.storage().get("currentuser", null));
        assertEquals("", Settings.Companion.readAuthKey());
        assertNull(SQLDB.userId);

        _main = Robolectric.buildActivity(MainActivity.class, restart).setup();
        started(WebLoginView.class);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi") // a tablet in landscape: the menu shows beside the library
    public void signIn_storesUserAndReturnsToLibrary() throws Exception {
        signIn();

        // the token the page minted is what the app sends; the preferences keep it only encrypted
        String token = _server.requests("services.vendor.example/users/info_mobile").get(0).header("X-Renvira-Auth-Token");
        assertEquals(token, Settings.Companion.readAuthKey());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("renvira_prefs", 0).getAll().containsValue(token));

        assertEquals("u1", Settings.Companion.getUserId());
        assertEquals("Ada Lovelace", Settings.Companion.getUserName());
        assertEquals("ada@mail.example", Settings.Companion.getUserEmail());
        assertTrue(new File(Settings.Companion.getUserConfigPath(true)).length() > 0);
        assertTrue(new File(Settings.Companion.getUserStatusPath(true)).length() > 0);
        assertTrue(new File(Settings.Companion.getUserBasePath() + "localpdfs").isDirectory());

        // the first sync stops after its subscription step: the licence stand-in refuses
        waitForFirstSync();
        assertEquals(0, _server.requests("services.vendor.example/collections").size());
        assertEquals(0, _server.requests("sync.vendor.example/collections").size());
        RCJSONObject coll = SQLDB.colls().jsonFromTable("u1");
        assertTrue(coll == null || coll.length() == 0);
        // the main window: the menu with the library and the refusal's notice; the server's article is not listed
        waitFor(() -> Start.texts(_main.get()).contains("Sync is not enabled"));
        List<String> texts = Start.texts(_main.get());
        assertTrue(texts.toString(), texts.contains("All articles"));
        assertFalse(texts.toString(), texts.contains("On engines"));
    }

    @Test
    public void signIn_throughBrowser() throws Exception {
        ActivityController<WebLoginView> login = startAtSignIn();
        // the manual redirect: the page hands the token to the browser, which opens renvira://finish
        login.get().findViewById(R.id.weblogin_manual).performClick();
        String redirect = postSignInForm(login.get(), true);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("renvira://finish?" + Uri.parse(redirect).getEncodedQuery()));
        // MainActivity is singleTask: the system closes WebLoginView above it and delivers the intent
        login.pause().stop().destroy();
        _main.newIntent(view).restart().resume();

        waitFor(() -> Settings.Companion.isUserLogged() && _main.get().activeView() instanceof MyCollectionView);
        assertEquals("ada@mail.example", Settings.Companion.getUserEmail());
        assertTrue(new File(Settings.Companion.getUserConfigPath(true)).length() > 0);
    }

    @Test
    public void signIn_withWrongOrEmptyToken_showsSignInAgain() throws Exception {
        ActivityController<WebLoginView> login = startAtSignIn();
        WebView webview = login.get().findViewById(R.id.weblogin2_webview);
        for (String token : new String[]{"", Helpers.stringCrypt("no-such-token")}) {
            navigate(login.get(), Settings.Companion.getLoginRedirect() + "?auth_token=" + Uri.encode(token));
            ok(dialog(android.R.id.message, R.string.login_error));
            assertFalse(Settings.Companion.isUserLogged());
            assertFalse(new File(Settings.Companion.getUserConfigPath(true)).exists());
        }
        // the wrong token reached the server and was refused; the sign-in page is loaded again
        assertEquals(1, _server.requests("services.vendor.example/users/info_mobile").size());
        assertEquals(Settings.Companion.getLoginUri(false, login.get()), shadowOf(webview).getLastLoadedUrl());
        assertFalse(login.get().isFinishing());
    }

    @Test
    public void sessionExpiry_signsOut() throws Exception {
        signIn();
        _server.revokeTokens("u1");
        // the first sync meets 401
        ok(dialog(android.R.id.message, R.string.session_message));
        assertRestartedAtSignIn();
    }

    @Test
    public void signOut_fromSettings() throws Exception {
        signIn();
        waitForFirstSync();
        openSettings();
        MainActivity.main().findViewById(R.id.settings_button_signout).performClick();
        ok(dialog(android.R.id.message, R.string.logout_message));
        assertRestartedAtSignIn();
    }

    @Test
    public void deleteAccount_fromAbout() throws Exception {
        signIn();
        waitForFirstSync();
        openSettings();
        MainActivity.main().findViewById(R.id.settings_button_about).performClick();
        waitFor(() -> MainActivity.main().activeView() instanceof AboutHelpView);
        MainActivity.main().findViewById(R.id.settings_about_delacc).performClick();
        AlertDialog confirm = dialog(R.id.alertedit_message, R.string.delaccount_confirm);
        ((EditText) confirm.findViewById(R.id.alertedit_edit)).setText("Ada@Mail.example");
        ok(confirm);
        ok(dialog(android.R.id.message, R.string.delaccount_message));

        assertRestartedAtSignIn();
        List<StubServer.Request> sent = _server.requests("services.vendor.example/user_account/deactivate");
        assertEquals(1, sent.size());
        assertEquals("ada@mail.example", new JSONObject(sent.get(0).body).getString("email"));
        assertTrue(_server.user("u1").optBoolean("deactivated"));
    }
}
