package com.renvira.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONObject;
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

import java.util.concurrent.Callable;

/**
 * Sign-in through WebLoginView against the server replacement, then a sync. The server's licence
 * stand-in refuses every licence (PLAN.md decision 7), so the sync stops after its subscription
 * step: the app asks users/info_mobile again and pulls no collection or item.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInSyncTest {
    private StubServer _server;

    @Before
    public void setUp() throws Exception {
        _server = StubServer.start().useForApp();
        _server.addUser("u1", "Ada Lovelace", "ada@mail.example", "secret");
        _server.addCollection("u1", "My library", "u1");
        _server.addItem("u1", new JSONObject("{\"article\":{\"title\":\"On engines\",\"authors\":[\"Ada Lovelace\"],\"year\":1843}}"));
        _server.addItem("u1", new JSONObject("{\"article\":{\"title\":\"On numbers\",\"authors\":[\"Ada Lovelace\"],\"year\":1844}}"));
    }

    @After
    public void tearDown() {
        _server.stop();
        System.clearProperty(StubServer.PROPERTY);
    }

    // runs the main looper until the condition holds, or fails after 20 s
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    @Test
    public void signInThenSync() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        WebLoginView login = Robolectric.buildActivity(WebLoginView.class).setup().get();

        // The WebView's part: the sign-in page's form is posted, and the redirect it answers goes
        // to the app's own WebViewClient.
        String redirect = _server.signIn(Settings.Companion.getLoginUri(false, login), "ada@mail.example", "secret");
        WebView webview = login.findViewById(R.id.weblogin2_webview);
        shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, redirect);
        waitFor(() -> Settings.Companion.isUserLogged());

        assertEquals("u1", Settings.Companion.getUserId());
        assertEquals("Ada Lovelace", Settings.Companion.getUserName());
        assertEquals("ada@mail.example", Settings.Companion.getUserEmail());

        RCSyncManager.defaultManager().startSync(false, false, true, true);
        waitFor(() -> _server.requests("services.vendor.example/users/info_mobile").size() >= 2
                && !RCSyncManager.defaultManager().isBusy());

        assertEquals(0, _server.requests("services.vendor.example/collections").size());
        assertEquals(0, _server.requests("sync.vendor.example/collections/u1/fetch").size());
        RCJSONObject coll = SQLDB.colls().jsonFromTable("u1");
        assertTrue(coll == null || coll.length() == 0);
    }
}
