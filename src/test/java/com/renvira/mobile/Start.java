package com.renvira.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.sync.RCSyncManager;
import com.renvira.mobile.sync.SyncTasks;
import com.renvira.mobile.views.WebLoginView;
import com.renvira.stubserver.StubServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The start (README, "Start"): the server replacement on 127.0.0.1 with a sample library, the app
 * pointed at it, MainActivity launched by Robolectric, its main looper run for start.seconds
 * (default 8), then the screen's visible texts printed and a PNG of the window written to
 * target/start.png. With start.signin=true it first signs in through WebLoginView, doing only the
 * WebView's part; the app then syncs and shows the library. A tablet screen in landscape, so the
 * menu and the list show side by side. Not named *Test, so `mvn test` does not run it; the static
 * helpers serve the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class Start {
    public static final String EMAIL = "ada@mail.example", PASSWORD = "secret", USER = "u1";

    private static final List<Activity> _resumed = new ArrayList<>();
    private static ActivityController<WebLoginView> _login;
    private static final Logger PDFBOX_LOG = Logger.getLogger("org.apache.pdfbox"); // its font fallback warnings

    @Test
    public void start() throws Exception {
        StubServer server = startServer();
        try {
            ActivityController<MainActivity> main = launch();
            if (Boolean.getBoolean("start.signin")) signIn(server, main, EMAIL, PASSWORD);
            run(Double.parseDouble(System.getProperty("start.seconds", "8")));
            Activity top = top();
            System.out.println("Screen (" + top.getClass().getSimpleName() + "), its visible texts:");
            for (String text : texts(top)) System.out.println("  " + text);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && owner(dialog) == top) {
                System.out.println("Dialog:");
                for (String text : texts(dialog.getWindow().getDecorView())) System.out.println("  " + text);
            }
            System.out.println("Screenshot: " + screenshot(top, "start.png"));
        } finally {
            server.stop();
        }
    }

    /** The server replacement with the sample library (user u1, its collection, three items with a PDF each, tags, a list), the app pointed at it. */
    public static StubServer startServer() throws Exception {
        PDFBOX_LOG.setLevel(Level.SEVERE);
        StubServer server = StubServer.start().useForApp();
        server.addUser(USER, "Ada Lovelace", EMAIL, PASSWORD);
        server.addCollection(USER, "My library", USER);
        JSONObject engines = sampleItem(server, "On the analytical engine", "Ada Lovelace", "Scientific Memoirs", 1843, "10.5555/engine.1843", "engines");
        JSONObject numbers = sampleItem(server, "Notes on Bernoulli numbers", "Ada Lovelace", "Scientific Memoirs", 1843, "10.5555/bernoulli.1843", "numbers");
        sampleItem(server, "A difference engine", "Charles Babbage", "Philosophical Transactions", 1822, "10.5555/difference.1822", "engines");
        server.addList(USER, new JSONObject().put("name", "Engines").put("item_ids", new JSONArray().put(engines.getString("id")).put(numbers.getString("id"))));
        return server;
    }

    // an item of the sample library with one PDF, made here, holding its title and reference
    private static JSONObject sampleItem(StubServer server, String title, String author, String journal, int year, String doi, String tag) throws Exception {
        JSONObject item = server.addItem(USER, new JSONObject()
                .put("article", new JSONObject().put("title", title).put("authors", new JSONArray().put(author)).put("journal", journal).put("year", year))
                .put("ext_ids", new JSONObject().put("doi", doi))
                .put("user_data", new JSONObject().put("tags", new JSONArray().put(tag))));
        String text = title + "\n" + author + ", " + journal + " (" + year + ")";
        server.addFile(USER, item.getString("id"), title + ".pdf", pdf(text), text);
        return item;
    }

    /** A one-page PDF holding the lines of text. */
    public static byte[] pdf(String text) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                cs.setLeading(20);
                cs.newLineAtOffset(72, 700);
                for (String line : text.split("\n")) {
                    cs.showText(line);
                    cs.newLine();
                }
                cs.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** Launches MainActivity (application RenviraApp) and opens the WebLoginView it starts, if it does. */
    public static ActivityController<MainActivity> launch() {
        _resumed.clear();
        // the host's part: the device's files folder has the free space of a device (1 GB; Robolectric's StatFs reports none)
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 262144, 262144, 262144);
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity a) { _resumed.remove(a); _resumed.add(a); }
            public void onActivityPaused(Activity a) { _resumed.remove(a); }
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        run(0.5);
        _login = loginView(main);
        return main;
    }

    /** The WebLoginView that MainActivity started, created now in front of it; null if it started none. */
    private static ActivityController<WebLoginView> loginView(ActivityController<MainActivity> main) {
        Intent intent, login = null;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(WebLoginView.class.getName())) login = intent;
        if (login == null) return null;
        main.pause().stop();
        ActivityController<WebLoginView> controller = Robolectric.buildActivity(WebLoginView.class, login).setup();
        run(0.5);
        return controller;
    }

    /**
     * Signs in through WebLoginView: the WebView's part is done here (the sign-in page's form is
     * posted to the server for the URL the WebView was told to load, and the redirect it answers
     * goes to the app's WebViewClient). When the view closes, MainActivity comes back to the front.
     * Needs the WebLoginView that launch() opened.
     */
    public static void signIn(StubServer server, ActivityController<MainActivity> main, String email, String password) throws Exception {
        ActivityController<WebLoginView> login = _login;
        if (login == null) throw new IllegalStateException("MainActivity started no WebLoginView");
        _login = null;
        WebView webview = login.get().findViewById(R.id.weblogin2_webview);
        String redirect = server.signIn(shadowOf(webview).getLastLoadedUrl(), email, password);
        if (redirect == null) throw new IllegalStateException("sign-in refused for " + email);
        shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, redirect);
        waitFor(() -> login.get().isFinishing());
        login.pause().stop().destroy();
        main.restart().resume();
    }

    /**
     * Begins behind the licence check, by the test's own call: after the real sign-in and a sync that stops at the
     * refused licence (the first one, or one the user starts later), the user as users/info_mobile answers it gets an
     * active licence in this copy only, handed to Settings; the refused subscription task is taken off the queue and
     * the app's own sync worker runs the rest.
     * The server replacement's licence stays refused.
     */
    public static void behindLicence(StubServer server) throws Exception {
        waitFor(() -> server.requests("services.vendor.example/users/info_mobile").size() >= 2 && !RCSyncManager.defaultManager().isBusy());
        RCJSONObject user = RCJSONObject.create(get(server, "services.vendor.example/users/info_mobile"));
        user.getJSONObject("licence").putObject("active", true);
        Settings.Companion.setupUserFromData(user);
        new SyncTasks().wipeTaskWithName("subscription");
        RCSyncManager.defaultManager().startSyncWorker(0);
    }

    /** The server replacement's answer to a GET with the signed-in app's token (host and path as StubServer.requests names them). */
    public static String get(StubServer server, String hostAndPath) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.address() + "/" + hostAndPath).openConnection();
        conn.setRequestProperty("X-Renvira-Auth-Token", Settings.Companion.readAuthKey());
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper (as run does) until the condition holds, or fails after 400 turns of 50 ms (20 s, longer under load). */
    public static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) run(0.05);
        org.junit.Assert.assertTrue(done.call());
    }

    /**
     * Runs the main looper for the given time, its clock moving with the real one, so the app's threads and delayed posts
     * both get their turn. Each turn moves the clock by the real time the last one took, so it keeps up under load too.
     */
    public static void run(double seconds) {
        long last = System.currentTimeMillis(), end = last + (long) (seconds * 1000);
        do {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(20, now - last)));
            last = now;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The activity in front: the last one resumed. */
    public static Activity top() {
        return _resumed.get(_resumed.size() - 1);
    }

    /** The activity a dialog was made for, which it shows in front of. */
    public static Activity owner(Dialog dialog) {
        Context context = dialog.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The texts of the shown TextViews (buttons included) of the activity's window, in layout order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static List<String> texts(View view) {
        List<String> res = new ArrayList<>();
        collectTexts(view, res);
        return res;
    }

    private static void collectTexts(View view, List<String> res) {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) res.add(text.toString().trim().replace('\n', ' '));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), res);
    }

    /** Draws the activity's window into a PNG under target/ and returns its file. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("basedir", "."), "target/" + name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
