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
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pspdfkit.ui.PdfFragment;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomMenuItem;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocView;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.listviews.PdfListView;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.pdfviewer.PdfReaderView;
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
import java.util.concurrent.Callable;
import java.util.function.Predicate;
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

    /** The server replacement, used by the app, with the user and the user's empty library. */
    public static StubServer startEmptyServer() throws Exception {
        StubServer server = StubServer.start().useForApp();
        server.addUser(USER, "Ada Lovelace", EMAIL, PASSWORD);
        server.addCollection(USER, "My library", USER);
        return server;
    }

    /** The server replacement with the sample library (user u1, its collection, three items with a PDF each, tags, a list), the app pointed at it. */
    public static StubServer startServer() throws Exception {
        PDFBOX_LOG.setLevel(Level.SEVERE);
        StubServer server = startEmptyServer();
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
     * refused licence and shows its alert (the first one, or one the user starts later), the user as users/info_mobile
     * answers it gets an active licence in this copy only, handed to Settings; the refused subscription task is taken
     * off the queue and the app's own sync worker runs the rest.
     * The server replacement's licence stays refused.
     */
    public static void behindLicence(StubServer server) throws Exception {
        waitFor(() -> server.requests("services.vendor.example/users/info_mobile").size() >= 2 && !RCSyncManager.defaultManager().isBusy()
                && (dialog(string(R.string.sync_push_notenabled_title)) != null || dialog(string(R.string.sync_push_expired_title)) != null));
        RCJSONObject user = RCJSONObject.create(get(server, "services.vendor.example/users/info_mobile"));
        user.getJSONObject("licence").putObject("active", true);
        Settings.Companion.setupUserFromData(user);
        new SyncTasks().wipeTaskWithName("subscription");
        RCSyncManager.defaultManager().startSyncWorker(0);
    }

    /** Launches MainActivity and signs in as the sample library's user (launch, then signIn). */
    public static ActivityController<MainActivity> signIn(StubServer server) throws Exception {
        ActivityController<MainActivity> main = launch();
        signIn(server, main, EMAIL, PASSWORD);
        return main;
    }

    /** Signs in as the sample library's user (signIn) and begins behind the licence check (behindLicence). */
    public static ActivityController<MainActivity> signInBehindLicence(StubServer server) throws Exception {
        ActivityController<MainActivity> main = signIn(server);
        behindLicence(server);
        return main;
    }

    /**
     * As signInBehindLicence(server), then answers the full-text question that the first sync asks (and waits for) with
     * the button: android.R.id.button1 turns full text on, button2 declines.
     */
    public static ActivityController<MainActivity> signInBehindLicence(StubServer server, int fullText) throws Exception {
        ActivityController<MainActivity> main = signInBehindLicence(server);
        answer(string(R.string.fulltext_info_title), fullText);
        return main;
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

    public static List<String> texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The first shown view under the root (the root included) that matches, in layout order; null if none. */
    public static View find(View root, Predicate<View> match) {
        if (root.isShown() && match.test(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), match);
            if (v != null) return v;
        }
        return null;
    }

    /** The first shown TextView under the root that shows the text. */
    public static View withText(View root, String text) {
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString().trim()));
    }

    /** The shown view with the id under the root (the reader has a toolbar for phones and one for tablets). */
    public static View shown(View root, int id) {
        return find(root, v -> v.getId() == id);
    }

    /** Taps the view showing the text under the root, or its nearest ancestor that takes taps, once it shows. */
    public static void tap(View root, String text) throws Exception {
        tap(() -> root, text);
    }

    /** As tap(View, String), the root looked up again while waiting (e.g. Start::popup). */
    public static void tap(Callable<View> root, String text) throws Exception {
        waitFor(() -> root.call() != null && withText(root.call(), text) != null);
        View v = withText(root.call(), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** The content of the latest popup window while it shows, or null. */
    public static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup.getContentView() : null;
    }

    /** The labels of the latest popup's buttons, once it shows. */
    public static List<String> popupLabels() throws Exception {
        waitFor(() -> popup() != null);
        ViewGroup list = popup().findViewById(R.id.prefs_list_list);
        List<String> res = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof RCButton) res.add(((TextView) list.getChildAt(i).findViewById(R.id.rc_button_text1)).getText().toString());
        return res;
    }

    /** Taps the latest popup's button with the label. */
    public static void tapPopup(String label) throws Exception {
        int i = popupLabels().indexOf(label);
        org.junit.Assert.assertTrue(label + " in " + popupLabels(), i >= 0);
        ViewGroup list = popup().findViewById(R.id.prefs_list_list);
        for (int k = 0; k < list.getChildCount(); k++) if (list.getChildAt(k) instanceof RCButton && i-- == 0) list.getChildAt(k).performClick();
    }

    /** The shown dialog whose texts hold the text, or null. */
    public static Dialog dialog(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && texts(d).contains(text)) return d;
        return null;
    }

    /** The shown dialog that holds the view with the id, or null. */
    public static Dialog dialogHolding(int id) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(id) != null) return d;
        return null;
    }

    /** Waits for the shown alert whose texts hold the text, then taps its button (android.R.id.button1 the positive one, button2 the negative). */
    public static void answer(String text, int button) throws Exception {
        waitFor(() -> dialog(text) != null);
        dialog(text).findViewById(button).performClick();
    }

    /** The menu row (on screen) of MainActivity showing the title, or null. */
    public static CustomMenuItem menuRow(String title) {
        ListView list = MainActivity.main().findViewById(R.id.leftmenu_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof CustomMenuItem && ((TextView) list.getChildAt(i).findViewById(R.id.menu_item_text)).getText().toString().equals(title))
                return (CustomMenuItem) list.getChildAt(i);
        return null;
    }

    public static void tapMenuRow(String title) throws Exception {
        waitFor(() -> menuRow(title) != null);
        menuRow(title).performClick();
    }

    public static void expandMenuRow(String title) throws Exception {
        waitFor(() -> menuRow(title) != null);
        menuRow(title).findViewById(R.id.menu_item_collapse).performClick();
    }

    /** Taps the menu row until done holds: a menu reload that lands between finding the row and the tap moves the rows, so it taps again every 100 turns, as a user would. */
    public static void openFromMenu(String title, Callable<Boolean> done) throws Exception {
        int[] turns = {0};
        tapMenuRow(title);
        waitFor(() -> {
            if (!done.call() && ++turns[0] % 100 == 0) tapMenuRow(title);
            return done.call();
        });
    }

    /** The list's row (PdfDocView) showing the title, or null. */
    public static PdfDocView row(PdfListView view, String title) {
        RecyclerView list = view.getView() == null ? null : view.getView().findViewById(R.id.pdflist_list);
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof PdfDocView
                    && ((TextView) list.getChildAt(i).findViewById(R.id.pdflist_item_title)).getText().toString().equals(title))
                return (PdfDocView) list.getChildAt(i);
        return null;
    }

    /** The titles of the items the list lists, in its order (null for an item not loaded yet). */
    public static List<String> titles(PdfListView view) {
        List<String> res = new ArrayList<>();
        for (int row : view.listedItems()) {
            PdfDocManager.PdfDocPtr item = PdfDocManager.defaultManager().itemWithRowId(row, 0);
            res.add(item.doc == null ? null : item.doc.getDisplayTitle());
        }
        return res;
    }

    /** The resumed fragment of the class in MainActivity, child fragments included, or null. */
    public static <T extends Fragment> T fragment(Class<T> cls) {
        return fragment(MainActivity.main().getSupportFragmentManager().getFragments(), cls);
    }

    private static <T extends Fragment> T fragment(List<Fragment> fragments, Class<T> cls) {
        for (Fragment f : fragments) {
            if (cls.isInstance(f) && f.isResumed()) return cls.cast(f);
            T child = fragment(f.getChildFragmentManager().getFragments(), cls);
            if (child != null) return child;
        }
        return null;
    }

    /** The reader in front, once it shows its document. */
    public static PdfReaderView reader() throws Exception {
        waitFor(() -> fragment(PdfReaderView.class) != null && fragment(PdfReaderView.class).getPDFFragment() != null
                && fragment(PdfReaderView.class).getPDFFragment().getDocument() != null);
        return fragment(PdfReaderView.class);
    }

    /** A finger on the page in front through the points (PDF coordinates): a stroke, or a tap where it does not move. */
    public static void touch(PdfFragment fragment, float... xy) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            PointF at = new PointF(xy[i], xy[i + 1]);
            fragment.getViewProjection().toViewPoint(at, fragment.getPageIndex());
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            fragment.getView().dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, action, at.x, at.y, 0));
        }
    }

    /** A long press (1 s) on the page in front at the point (PDF coordinates). */
    public static void longPress(PdfFragment fragment, float x, float y) {
        PointF at = new PointF(x, y);
        fragment.getViewProjection().toViewPoint(at, fragment.getPageIndex());
        long down = SystemClock.uptimeMillis();
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        run(1);
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0));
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
