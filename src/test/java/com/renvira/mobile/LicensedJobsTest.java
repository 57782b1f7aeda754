package com.renvira.mobile;

import static com.renvira.mobile.Start.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pspdfkit.ui.PdfFragment;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.itemviews.ItemCommentView;
import com.renvira.mobile.itemviews.ItemInfoView;
import com.renvira.mobile.listviews.CollectionSmartListView;
import com.renvira.mobile.listviews.PdfListView;
import com.renvira.mobile.pdfviewer.PdfReaderView;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sync.RCSyncManager;
import com.renvira.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * The jobs behind the licence check, which the server replacement's licence keeps refused: each test begins behind
 * it by its own call (Start.behindLicence) after the real sign-in, then runs one job as a user does, from
 * MainActivity: the sync pull, the push of edits, a PDF's import and upload, the reader's annotations, the library
 * reset. The sample library of Start.startServer; each test in a process of its own (FreshProcess).
 */
@RunWith(FreshProcess.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LicensedJobsTest {
    private static final String INFO = "services.vendor.example/users/info_mobile", SYNC = "sync.vendor.example/collections/u1/";
    private static final String ENGINE = "On the analytical engine";
    private StubServer _server;
    private MainActivity _main;

    @Before
    public void setUp() throws Exception {
        _server = Start.startServer();
    }

    @After
    public void tearDown() {
        _server.stop();
        System.clearProperty(StubServer.PROPERTY);
    }

    // signs in, begins behind the licence check, turns full-text search on when the app
    // asks, and waits for the library to list the pulled items
    private PdfListView signIn(int items) throws Exception {
        ActivityController<MainActivity> controller = Start.launch();
        _main = controller.get();
        Start.signIn(_server, controller, Start.EMAIL, Start.PASSWORD);
        Start.behindLicence(_server);
        answer(R.string.fulltext_info_title);
        waitFor(() -> listed() == items);
        return (PdfListView) _main.currentView();
    }

    // the rows of the list in front
    private int listed() {
        return _main.currentView() instanceof PdfListView ? ((PdfListView) _main.currentView()).listedItems().length : -1;
    }

    // the user's sync from the library's tools: its subscription task is refused by the server's licence, so the test
    // begins behind the check again
    private void resync(PdfListView lib) throws Exception {
        int asked = _server.requests(INFO).size();
        lib.getView().findViewById(R.id.pdflist_tools).performClick();
        tap(LicensedJobsTest::popup, string(R.string.sync_idle));
        waitFor(() -> _server.requests(INFO).size() > asked && !RCSyncManager.defaultManager().isBusy());
        Start.behindLicence(_server);
    }

    private static String string(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    // the first shown view under the root that matches
    private static View find(View root, Predicate<View> match) {
        if (root.isShown() && match.test(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), match);
            if (v != null) return v;
        }
        return null;
    }

    private static Predicate<View> text(String text) {
        return v -> v instanceof TextView && text.equals(((TextView) v).getText().toString().trim());
    }

    // taps the view showing the text under the root (or its nearest ancestor that takes taps), once it shows
    private static void tap(Callable<View> root, String text) throws Exception {
        waitFor(() -> root.call() != null && find(root.call(), text(text)) != null);
        View v = find(root.call(), text(text));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup.getContentView() : null;
    }

    // the window of the shown dialog that holds the view with the id
    private static View dialog(int id) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(id) != null) return d.getWindow().getDecorView();
        return null;
    }

    // waits for the app's alert with the title and taps its positive button
    private static void answer(int title) throws Exception {
        Callable<Dialog> alert = () -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && find(d.getWindow().getDecorView(), text(string(title))) != null) return d;
            return null;
        };
        waitFor(() -> alert.call() != null);
        alert.call().findViewById(android.R.id.button1).performClick();
    }

    // opens the item's details with a tap on its row
    private View openItem(String title) throws Exception {
        tap(() -> _main.currentView().getView(), title);
        waitFor(() -> _main.currentView() instanceof ItemInfoView && _main.currentView().getView().findViewById(R.id.item_info_scroll).isShown());
        return _main.currentView().getView();
    }

    // the server's stored object (an item by its title, a list or smart list by its name), deleted ones too
    private JSONObject stored(String title) throws Exception {
        JSONArray all = new JSONObject(Start.get(_server, SYNC + "fetch?from=0&size=1000")).getJSONArray("result");
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (title.equals(o.has("article") ? o.getJSONObject("article").optString("title") : o.optString("name"))) return o;
        }
        return null;
    }

    // the actions of the entries sent to collections/u1/bulk that match, in order
    private List<String> sent(Predicate<JSONObject> match) throws Exception {
        List<String> res = new ArrayList<>();
        for (StubServer.Request r : _server.requests(SYNC + "bulk")) {
            JSONArray data = new JSONObject(r.body).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) if (match.test(data.getJSONObject(i))) res.add(data.getJSONObject(i).getString("action"));
        }
        return res;
    }

    private static JSONObject article(String title, int year) throws Exception {
        return new JSONObject().put("article", new JSONObject().put("title", title).put("authors", new JSONArray().put("Joseph Jacquard")).put("year", year));
    }

    @Test
    public void pullStoresTheLibraryPagesDeletesAndFetchesFullText() throws Exception {
        JSONObject cards = _server.addItem(Start.USER, article("Punched cards", 1804));
        _server.addFile(Start.USER, cards.getString("id"), "cards.pdf", Start.pdf("Punched cards"), "Brocade woven from punched cards");
        _server.addSmartList(Start.USER, new JSONObject().put("name", "Forties").put("query", "year:[1840 TO 1849]"));
        PdfListView lib = signIn(4);

        // the collection, its list and smart list stored
        assertEquals("My library", SQLDB.colls().jsonFromTable("u1").stringForKey("name"));
        Map<String, Object> live = new HashMap<>(Map.of("collection_id", "u1", "deleted", 0));
        assertEquals("Engines", SQLDB.lists().dictVal(live).jsonObjectFor("json").stringForKey("name"));
        assertEquals(2, SQLDB.lists().dictVal(live).jsonObjectFor("json").arrayForKey("item_ids").length());
        assertEquals("year:[1840 TO 1849]", SQLDB.smartlists().dictVal(live).jsonObjectFor("json").stringForKey("query"));

        // full text: each file's text fetched (get_text), then the search box finds an item by a word only in its text
        waitFor(() -> SQLDB.fulltext().idsVal(new Vector<Object>()).size() == 4);
        TextView search = lib.getView().findViewById(R.id.pdflist_edittext_edit);
        search.setText("brocade");
        waitFor(() -> listed() == 1 && PdfDocManager.defaultManager().itemWithRowId(lib.listedItems()[0], 0).doc.getDisplayTitle().equals("Punched cards"));
        search.setText("");
        waitFor(() -> listed() == 4);

        // the server deletes an item and gets 50 more: the next pull takes two pages, the second by its scroll id
        _server.addItem(Start.USER, cards.put("deleted", true));
        for (int i = 0; i < 50; i++) _server.addItem(Start.USER, article("Loom card " + i, 1800 + i));
        resync(lib);
        waitFor(() -> listed() == 53);
        assertTrue(_server.requests(SYNC + "fetch").stream().anyMatch(r -> r.query.startsWith("scroll_id=")));
        assertNull(PdfDocManager.defaultManager().itemWithId("u1:" + cards.getString("id"), 0).doc);
    }

    @Test
    public void editsArePushedInBulkAndStored() throws Exception {
        signIn(3).getView().findViewById(R.id.pdflist_tools).performClick();
        // a smart list from the library's tools, which then shows its items
        tap(LicensedJobsTest::popup, string(R.string.smartlist_prop_create));
        waitFor(() -> dialog(R.id.smartlistprops_list_butt_ok) != null);
        View builder = dialog(R.id.smartlistprops_list_butt_ok);
        ((TextView) builder.findViewById(R.id.smartlistprops_list_edit_name)).setText("Forties");
        ((TextView) builder.findViewById(R.id.smartlistprops_list_query_edit)).setText("year:[1840 TO 1849]");
        builder.findViewById(R.id.smartlistprops_list_butt_ok).performClick();
        waitFor(() -> _main.currentView() instanceof CollectionSmartListView && listed() == 2);

        // an item deleted from its menu
        String numbers = "Notes on Bernoulli numbers";
        openItem(numbers).findViewById(R.id.item_info_toolbar_tools).performClick();
        tap(LicensedJobsTest::popup, string(R.string.mselect_remlib_title));
        answer(R.string.document_clear_title);
        waitFor(() -> _main.currentView() instanceof CollectionSmartListView && listed() == 1);

        // star, tags ("looms" added, "engines" removed) and notes (saved when the notes pane is left)
        View info = openItem(ENGINE);
        info.findViewById(R.id.item_info_flagged).performClick();
        info.findViewById(R.id.item_info_tags_add).performClick();
        waitFor(() -> dialog(R.id.tags_props_edit_name) != null);
        View tags = dialog(R.id.tags_props_edit_name);
        ((TextView) tags.findViewById(R.id.tags_props_edit_name)).setText("looms");
        tags.findViewById(R.id.tags_props_add).performClick();
        waitFor(() -> find(tags.findViewById(R.id.tags_props_itemtags), text("looms")) != null);
        View row = find(tags.findViewById(R.id.tags_props_itemtags), text("engines"));
        while (row.findViewById(R.id.tags_props_item_icon) == null) row = (View) row.getParent();
        row.findViewById(R.id.tags_props_item_icon).performClick();
        waitFor(() -> find(tags.findViewById(R.id.tags_props_itemtags), text("engines")) == null);
        tags.findViewById(R.id.tags_props_done).performClick();
        info.findViewById(R.id.item_toolbar_icon_comment).performClick();
        waitFor(() -> _main.currentView() instanceof ItemCommentView);
        ((TextView) _main.currentView().getView().findViewById(R.id.item_comment_notes_text)).setText("woven by cards");
        _main.currentView().getView().findViewById(R.id.item_toolbar_icon_main).performClick();

        // pushed to collections/u1/bulk and stored by the server
        waitFor(() -> stored(ENGINE).getJSONObject("user_data").has("notes") && stored(numbers).getBoolean("deleted") && stored("Forties") != null);
        JSONObject data = stored(ENGINE).getJSONObject("user_data");
        assertTrue(data.getBoolean("star"));
        assertEquals("[\"looms\"]", data.getJSONArray("tags").toString());
        assertEquals("woven by cards", data.getString("notes"));
        assertEquals("year:[1840 TO 1849]", stored("Forties").getString("query"));
    }

    @Test
    public void importedPdfIsCreatedAndUploaded() throws Exception {
        _server.addArticle(new JSONObject().put("title", "Sketch of the analytical engine").put("authors", new JSONArray().put("L. F. Menabrea"))
                .put("doi", "10.1000/sk.3").put("year", 1842));
        signIn(3);
        // a PDF opened with the app (ACTION_VIEW)
        byte[] bytes = Start.pdf("Of the analytical engine");
        File pdf = new File(System.getProperty("java.io.tmpdir"), "engine-" + System.nanoTime() + ".pdf");
        Files.write(pdf.toPath(), bytes);
        _main.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf"));
        waitFor(() -> listed() == 4);

        // the item created and its file added in bulk, the file's bytes put to the upload URL the server gave, the
        // pending uploads asked for, the file added again: the server's item holds the file, the local one is uploaded
        Map<String, Object> file = new HashMap<>(Map.of("hash", String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)))));
        waitFor(() -> _server.requests(SYNC + "items/uploads_pending").size() > 0 && "1".equals(SQLDB.files().dictVal(file).stringForKey("uploaded")));
        JSONObject item = stored(pdf.getName().replace(".pdf", ""));
        assertEquals(Arrays.asList("create", "add_file"), sent(o -> o.optString("id").equals(item.optString("id"))).subList(0, 2));
        assertEquals(1, _server.requests("sync.vendor.example/uploads/").size());
        assertEquals(file.get("hash"), item.getJSONArray("files").getJSONObject(0).getString("sha256"));
        JSONObject pending = new JSONObject(Start.get(_server, SYNC + "items/uploads_pending"));
        assertEquals("done", pending.getJSONObject(pending.keys().next()).getString("status"));

        // a DOI link opened with the app: an item with the DOI's metadata
        _main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("renvira://10.1000%2Fsk.3")));
        waitFor(() -> stored("Sketch of the analytical engine") != null);
        assertEquals("10.1000/sk.3", stored("Sketch of the analytical engine").getJSONObject("ext_ids").getString("doi"));
    }

    private PdfReaderView reader() {
        for (Fragment f : _main.getSupportFragmentManager().getFragments())
            if (f instanceof PdfReaderView && f.isResumed()) return (PdfReaderView) f;
        return null;
    }

    // a finger's stroke on the first page, from one point to another (PDF coordinates)
    private static void stroke(PdfFragment fragment, float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++) {
            PointF at = new PointF(x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
            fragment.getViewProjection().toViewPoint(at, 0);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            fragment.getView().dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, action, at.x, at.y, 0));
        }
    }

    // the types of the item's annotations that the server stores, and the local database's count of them
    private String annotations(String title) throws Exception {
        JSONArray stored = stored(title).getJSONObject("user_data").optJSONArray("annotations");
        List<String> types = new ArrayList<>();
        for (int i = 0; stored != null && i < stored.length(); i++) types.add(stored.getJSONObject(i).getString("type"));
        return types + " " + SQLDB.annots().dictVals(new Vector<Object>(), null, null).size();
    }

    @Test
    public void readerAnnotationsArePushed() throws Exception {
        signIn(3);
        // the item's read button downloads its PDF, a second tap opens it
        View info = openItem(ENGINE);
        PdfDocObject doc = PdfDocManager.defaultManager().itemWithId(SQLDB.items().idVal(new HashMap<String, Object>(Map.of("title", ENGINE))), 0).doc;
        info.findViewById(R.id.item_info_download).performClick();
        waitFor(doc::isMainFileReady);
        info.findViewById(R.id.item_info_download).performClick();
        waitFor(() -> reader() != null && reader().getPDFFragment() != null && reader().getPDFFragment().getDocument() != null);
        PdfReaderView reader = reader();
        PdfFragment fragment = reader.getPDFFragment();

        // a long press on the title's second word selects it; the selection menu's highlight
        PointF at = new PointF(100, 704);
        fragment.getViewProjection().toViewPoint(at, 0);
        long down = SystemClock.uptimeMillis();
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        Start.run(1);
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0));
        View popups = reader.getView().findViewById(R.id.pdfview_main_popups);
        waitFor(() -> popups.findViewById(R.id.selected_text_highlight) != null);
        popups.findViewById(R.id.selected_text_highlight).performClick();
        waitFor(() -> annotations(ENGINE).equals("[highlight] 1"));

        // freehand from the annotation toolbar, then its undo and redo: add_annotation, remove_annotation, add_annotation
        reader.getToolbarView().findViewById(R.id.pdfview_button_annot).performClick();
        waitFor(() -> reader._annotationToolbar != null && reader._annotationToolbar.isShown());
        reader._annotationToolbar.findViewById(R.id.pdfview_annotation_toolbar_button_freedraw).performClick();
        stroke(fragment, 150, 650, 250, 550);
        waitFor(() -> annotations(ENGINE).equals("[highlight, freehand] 2"));
        reader._annotationToolbar.findViewById(R.id.pdfview_annotation_toolbar_button_undo).performClick();
        waitFor(() -> annotations(ENGINE).equals("[highlight] 1"));
        reader._annotationToolbar.findViewById(R.id.pdfview_annotation_toolbar_button_redo).performClick();
        waitFor(() -> annotations(ENGINE).equals("[highlight, freehand] 2"));
        assertEquals(Arrays.asList("add_annotation", "add_annotation", "remove_annotation", "add_annotation"), sent(o -> o.optString("action").endsWith("_annotation")));
    }

    @Test
    public void newerResetOnTheServerResetsTheLibrary() throws Exception {
        PdfListView lib = signIn(3);
        String base = Settings.Companion.getUserBasePath();
        // the server resets the library: its last_reset_at is newer than the one the first sync stored
        _server.collection("u1").put("last_reset_at", System.currentTimeMillis() / 1000);
        // the app restarts itself with System.exit, which the host refuses (the app catches the refusal)
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit refused by the test host"); }
        });
        try {
            resync(lib);
            answer(R.string.libreset_title);
            waitFor(() -> {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
            });
        } finally {
            System.setSecurityManager(null);
        }
        // the local library deleted, the user signed out
        assertFalse(new File(base).exists());
        assertFalse(Settings.Companion.isUserLogged());
        assertEquals("", Settings.Companion.readAuthKey());
    }
}
