package com.renvira.mobile;

import static com.renvira.mobile.Start.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.ui.PdfFragment;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomMenuItem;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.document.PdfDocView;
import com.renvira.mobile.document.SyncedObject;
import com.renvira.mobile.itemviews.ItemInfoView;
import com.renvira.mobile.listviews.MyCollectionView;
import com.renvira.mobile.listviews.PdfListView;
import com.renvira.mobile.listviews.RecomendationsListView;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.pdfviewer.PdfReaderView;
import com.renvira.mobile.sqldb2.SQLDB;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * The library's jobs behind the licence check, against the server replacement: each test signs in
 * to the sample library (Start) and begins behind the check by its own call (Start.behindLicence),
 * then does the jobs as a user would, from MainActivity, and checks what the screen shows, what the
 * server replacement received or stores and what the device holds. Each test in a fresh process.
 */
@RunWith(FreshProcess.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class BehindLicenceJobsTest {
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

    // signs in, begins behind the licence check, waits for the library's rows and answers the full-text question
    // (the sync waits for it) with its button
    private PdfListView library(int button) throws Exception {
        ActivityController<MainActivity> controller = Start.launch();
        Start.signIn(_server, controller, Start.EMAIL, Start.PASSWORD);
        _main = controller.get();
        Start.behindLicence(_server);
        waitFor(() -> _main.currentView() instanceof MyCollectionView && row((PdfListView) _main.currentView(), "A difference engine") != null
                && dialog(string(R.string.fulltext_yes)) != null);
        ((AlertDialog) dialog(string(R.string.fulltext_yes))).getButton(button).performClick();
        return (PdfListView) _main.currentView();
    }

    private static String string(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    // the list's row (PdfDocView) showing the title
    private static PdfDocView row(PdfListView view, String title) {
        RecyclerView list = view.getView() == null ? null : view.getView().findViewById(R.id.pdflist_list);
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof PdfDocView
                    && ((TextView) list.getChildAt(i).findViewById(R.id.pdflist_item_title)).getText().toString().equals(title))
                return (PdfDocView) list.getChildAt(i);
        return null;
    }

    private static List<String> titles(PdfListView view) {
        List<String> res = new ArrayList<>();
        RecyclerView list = view.getView().findViewById(R.id.pdflist_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof PdfDocView) res.add(((TextView) list.getChildAt(i).findViewById(R.id.pdflist_item_title)).getText().toString());
        Collections.sort(res);
        return res;
    }

    // taps the menu row showing the title until done holds: a menu reload that lands between finding the row and the tap
    // moves the rows, and a user taps again
    private void openFromMenu(String title, Callable<Boolean> done) throws Exception {
        ListView list = _main.findViewById(R.id.leftmenu_list);
        for (int i = 0; i < 400 && !done.call(); i++) {
            for (int k = 0; i % 40 == 0 && k < list.getChildCount(); k++)
                if (list.getChildAt(k) instanceof CustomMenuItem && ((TextView) list.getChildAt(k).findViewById(R.id.menu_item_text)).getText().toString().equals(title))
                    list.getChildAt(k).performClick();
            Start.run(0.05);
        }
        assertTrue(title + ": " + _main.currentView(), done.call());
    }

    // the view in front belongs to the collection
    private boolean inFront(String collId) {
        return _main.currentView() != null && String.valueOf(_main.currentView().getArguments().getString("_viewId")).contains("|" + collId + "|");
    }

    // the shown dialog whose texts hold the text
    private static Dialog dialog(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && Start.texts(d.getWindow().getDecorView()).contains(text)) return d;
        return null;
    }

    // the labels of the latest popup's buttons
    private static List<String> popupLabels() throws Exception {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        ViewGroup list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.prefs_list_list);
        List<String> res = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof RCButton) res.add(((TextView) list.getChildAt(i).findViewById(R.id.rc_button_text1)).getText().toString());
        return res;
    }

    private static void tapPopup(String label) throws Exception {
        int i = popupLabels().indexOf(label);
        assertTrue(label + " in " + popupLabels(), i >= 0);
        ViewGroup list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.prefs_list_list);
        for (int k = 0; k < list.getChildCount(); k++) if (list.getChildAt(k) instanceof RCButton && i-- == 0) list.getChildAt(k).performClick();
    }

    // a tap on the shown text, through the nearest view that takes clicks
    private static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull(text + " in " + Start.texts(root), v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    // a left swipe on the row, then its download button
    private PdfDocObject download(PdfListView lib, String title) throws Exception {
        row(lib, title).swipedLeft();
        View button = row(lib, title).findViewById(R.id.pdflist_item_more_button_download);
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        return PdfDocManager.defaultManager().itemWithId(row(lib, title).itemObjectId(), 0).doc;
    }

    @Test
    public void fullTextListRecommendationsAndDownloadsWithTheToken() throws Exception {
        _server.addArticle(new JSONObject().put("title", "Sketch of the analytical engine").put("authors", new JSONArray().put("Ada Lovelace"))
                .put("doi", "10.5555/sketch.1842").put("year", 1842));
        _server.addArticle(new JSONObject().put("title", "On the economy of machinery").put("authors", new JSONArray().put("Charles Babbage"))
                .put("doi", "10.5555/economy.1832").put("year", 1832));
        // full text turned on: the device has room, so every file's text is fetched and indexed
        PdfListView lib = library(DialogInterface.BUTTON_POSITIVE);
        List<String> hashes = new ArrayList<>();
        for (String title : titles(lib)) hashes.add(PdfDocManager.defaultManager().itemWithId(row(lib, title).itemObjectId(), 0).doc.shaFor(0));
        waitFor(() -> hashes.stream().allMatch(h -> SQLDB.fulltext().exists(h, -1)));

        // recommendations: the library's, then those of its list Engines (the articles sharing an author with its items)
        openFromMenu(string(R.string.menu_recomm), () -> _main.currentView() instanceof RecomendationsListView
                && titles((PdfListView) _main.currentView()).equals(Arrays.asList("On the economy of machinery", "Sketch of the analytical engine")));
        PdfListView recs = (PdfListView) _main.currentView();
        recs.getView().findViewById(R.id.pdflist_filterlists).performClick();
        tapPopup("Engines");
        waitFor(() -> titles(recs).equals(Collections.singletonList("Sketch of the analytical engine")));

        // downloads from the library carry the app's token, as every call to its own servers
        openFromMenu(string(R.string.menu_allpapers), () -> _main.currentView() instanceof MyCollectionView && row((PdfListView) _main.currentView(), "A difference engine") != null);
        PdfListView all = (PdfListView) _main.currentView();
        PdfDocObject engine = download(all, "On the analytical engine");
        waitFor(() -> engine.isMainFileReady());
        StubServer.Request fetched = _server.requests("sync.vendor.example/collections/u1/items/" + SyncedObject.remoteId(engine.objectId) + "/download").get(0);
        assertEquals(Settings.Companion.readAuthKey(), fetched.header("X-Renvira-Auth-Token"));
        // once the server ended the session, a download is refused: no file
        _server.revokeTokens(Start.USER);
        PdfDocObject difference = download(all, "A difference engine");
        waitFor(() -> !_server.requests("sync.vendor.example/collections/u1/items/" + SyncedObject.remoteId(difference.objectId) + "/download").isEmpty()
                && difference.docStatus() != PdfDocObject.PdfStatusDownloading);
        assertFalse(new File(difference.filePath(0)).exists());
    }

    @Test
    public void readerPanesAndAnAnnotationEdit() throws Exception {
        String doi = "10.5555/sketch.1842";
        _server.addArticle(new JSONObject().put("title", "Sketch of the analytical engine").put("authors", new JSONArray().put("Ada Lovelace")).put("doi", doi)
                .put("citations", new JSONArray().put(new JSONArray().put(new JSONObject().put("type", "figure").put("prefix", "a mill and a store").put("text", "(Fig. 1)").put("ids", new JSONArray().put(1)))))
                .put("figures", new JSONArray().put(new JSONObject().put("caption", "The mill and the store").put("thumb", "https://images.cdn-host.example/figures/mill.jpg")))
                .put("supplements", new JSONArray().put(new JSONObject().put("caption", "gauge.csv").put("type", "csv").put("download_url", "https://media.vendor.example/supplements/gauge.csv"))));
        // the item with its PDF and a highlight, on the server
        String text = "The engine has a mill and a store (Fig. 1)\nNote G computes the numbers of Bernoulli";
        JSONObject item = _server.addItem(Start.USER, new JSONObject().put("ext_ids", new JSONObject().put("doi", doi))
                .put("article", new JSONObject().put("title", "Sketch of the analytical engine").put("authors", new JSONArray().put("Ada Lovelace")).put("year", 1842)));
        String hash = _server.addFile(Start.USER, item.getString("id"), "sketch.pdf", Start.pdf(text), text);
        JSONObject highlight = new JSONObject().put("id", "a1").put("type", "highlight").put("sha256", hash).put("page_start", 0).put("page_end", 0)
                .put("rects", new JSONArray().put(new JSONArray().put(72).put(695).put(160).put(16))).put("text", "The engine has a mill")
                .put("note", "the mill computes").put("color_id", 1).put("user_name", "Ada Lovelace").put("created", "2024-03-01T10:00:00Z").put("modified", "2024-03-01T10:00:00Z");
        item.put("user_data", new JSONObject().put("annotations", new JSONArray().put(highlight)));
        PdfListView lib = library(DialogInterface.BUTTON_NEGATIVE);
        PdfDocObject doc = download(lib, "Sketch of the analytical engine");
        waitFor(() -> doc.isMainFileReady());
        _main.openArticle(doc.objectId, 0, "", false, null);
        PdfReaderView[] reader = new PdfReaderView[1];
        waitFor(() -> (reader[0] = reader()) != null && reader[0].getPDFFragment() != null && reader[0].getPDFFragment().getDocument() != null);

        // the side panes: the figures and the supplement the server gives for the DOI
        Start.run(0.5);
        reader[0].getView().findViewById(R.id.pdfview_button_actions).performClick();
        View av = _main.findViewById(R.id.pdf_action_view);
        waitFor(() -> av.findViewById(R.id.pdf_action_figures).isShown());
        av.findViewById(R.id.pdf_action_figures).performClick();
        waitFor(() -> Start.texts(av).contains("The mill and the store"));
        av.findViewById(R.id.pdf_action_supplements).performClick();
        waitFor(() -> Start.texts(av).contains("gauge.csv"));
        av.findViewById(R.id.pdf_action_close).performClick();
        waitFor(() -> av.getVisibility() != View.VISIBLE);

        // the highlight's colour changed: a tap on it, then another colour of its menu; the server's copy keeps the
        // rest of the highlight and takes what the app sent
        PdfFragment fragment = reader[0].getPDFFragment();
        Annotation mark = null;
        for (Annotation a : fragment.getDocument().getAnnotationProvider().getAnnotations(0)) if (a instanceof HighlightAnnotation) mark = a;
        PointF at = new PointF(mark.getBoundingBox().centerX(), mark.getBoundingBox().centerY());
        fragment.getViewProjection().toViewPoint(at, 0);
        long down = SystemClock.uptimeMillis();
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.selected_ann_controls) != null);
        ViewGroup controls = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.selected_ann_controls);
        controls.getChildAt(controls.getChildCount() - 1).performClick();
        JSONObject[] sent = new JSONObject[1];
        waitFor(() -> {
            for (StubServer.Request r : _server.requests("sync.vendor.example/collections/u1/bulk"))
                if (r.body.contains("update_annotation")) sent[0] = new JSONObject(r.body).getJSONArray("data").getJSONObject(0).getJSONObject("data");
            return sent[0] != null && stores(item, sent[0]);
        });
        synchronized (_server) {
            JSONObject stored = item.getJSONObject("user_data").getJSONArray("annotations").getJSONObject(0);
            assertEquals("highlight", stored.optString("type"));
            assertEquals("The engine has a mill", stored.optString("text"));
            assertEquals("[[72,695,160,16]]", String.valueOf(stored.optJSONArray("rects")));
            assertEquals(hash, stored.optString("sha256"));
        }
    }

    // the server's copy of the item's annotation holds each value sent
    private boolean stores(JSONObject item, JSONObject sent) throws Exception {
        synchronized (_server) {
            JSONObject stored = item.getJSONObject("user_data").getJSONArray("annotations").getJSONObject(0);
            for (Iterator<String> k = sent.keys(); k.hasNext(); ) {
                String key = k.next();
                if (!stored.has(key) || !String.valueOf(stored.opt(key)).equals(String.valueOf(sent.opt(key)))) return false;
            }
            return true;
        }
    }

    private PdfReaderView reader() {
        for (Fragment f : _main.getSupportFragmentManager().getFragments())
            if (f instanceof PdfReaderView && f.isResumed()) return (PdfReaderView) f;
        return null;
    }

    @Test
    public void sharedCollectionRightsCopyAndLeave() throws Exception {
        // Engine lab: Charles's, the user a member of it; Analytical society: the user's, Charles its admin
        _server.addUser("u2", "Charles Babbage", "charles@mail.example", "engines");
        _server.addCollection("lab", "Engine lab", "u2");
        _server.addMember("lab", Start.USER, "member");
        JSONObject tables = _server.addItem("lab", new JSONObject().put("ext_ids", new JSONObject().put("doi", "10.5555/tables.1823"))
                .put("article", new JSONObject().put("title", "Tables of the engine").put("authors", new JSONArray().put("Charles Babbage")).put("year", 1823)));
        _server.addFile("lab", tables.getString("id"), "tables.pdf", Start.pdf("Tables of the engine"), null);
        _server.addCollection("club", "Analytical society", Start.USER);
        _server.addMember("club", "u2", "admin");
        library(DialogInterface.BUTTON_NEGATIVE);
        openFromMenu("Engine lab", () -> inFront("lab") && _main.currentView() instanceof PdfListView && row((PdfListView) _main.currentView(), "Tables of the engine") != null);
        PdfListView lab = (PdfListView) _main.currentView();

        // the rights of a member: its rows offer no delete, the collection's info lists its rights
        row(lab, "Tables of the engine").swipedLeft();
        View downloadButton = row(lab, "Tables of the engine").findViewById(R.id.pdflist_item_more_button_download);
        waitFor(() -> downloadButton.getVisibility() == View.VISIBLE);
        assertFalse(row(lab, "Tables of the engine").findViewById(R.id.pdflist_item_more_button_deletedoc).isShown());
        lab.getView().findViewById(R.id.pdflist_tools).performClick();
        tapPopup(string(R.string.collection_show_info));
        waitFor(() -> dialog(string(R.string.coll_can_delete_item) + "? NO") != null);
        List<String> info = Start.texts(dialog(string(R.string.coll_can_delete_item) + "? NO").getWindow().getDecorView());
        assertTrue(info.toString(), info.contains(string(R.string.coll_can_manage_item) + "? YES"));
        dialog(string(R.string.coll_can_delete_item) + "? NO").dismiss();

        // import into the user's library: the copy keeps the id the app gave it, one copy on the device
        row(lab, "Tables of the engine").swipedRight();
        row(lab, "Tables of the engine").performClick();
        waitFor(() -> _main.activeView() instanceof ItemInfoView && _main.activeView().getView() != null
                && _main.activeView().getView().findViewById(R.id.item_info_toolbar_tools).isShown());
        _main.activeView().getView().findViewById(R.id.item_info_toolbar_tools).performClick();
        assertFalse(popupLabels().contains(string(R.string.mselect_remlib_title)));
        tapPopup(string(R.string.collchoser_text));
        waitFor(() -> dialog("My library") != null);
        tap(dialog("My library").getWindow().getDecorView(), "My library");
        String[] copy = new String[1];
        waitFor(() -> (copy[0] = sentId("create_copy")) != null && SQLDB.tasks().countTasks("bulk") == 0);
        PdfDocObject doc = PdfDocManager.defaultManager().itemWithId(Start.USER + ":" + copy[0], 0).doc;
        assertEquals("Tables of the engine", doc.getDisplayTitle());
        assertEquals(4, SQLDB.items().count(new Vector<>(Arrays.asList("collection_id", "=", Start.USER))));

        // the owner leaves the society, where Charles is admin, without naming a new owner: refused
        openFromMenu("Analytical society", () -> inFront("club") && _main.currentView() instanceof PdfListView);
        _main.currentView().getView().findViewById(R.id.pdflist_tools).performClick();
        tapPopup(string(R.string.collection_leave_menu));
        waitFor(() -> dialog(string(R.string.collection_leave_menu)) != null && dialog(string(R.string.collection_leave_menu)).findViewById(R.id.collection_leave_butt_ok).isEnabled());
        dialog(string(R.string.collection_leave_menu)).findViewById(R.id.collection_leave_butt_ok).performClick();
        waitFor(() -> dialog(string(R.string.collection_leave_warning_message)) != null);
        assertFalse(_server.requests("services.vendor.example/collections/club/leave").get(0).query.contains("new_owner_id"));
    }

    // the id of the item the app's latest bulk call with the action was for
    private String sentId(String action) throws Exception {
        String id = null;
        for (StubServer.Request r : _server.requests("sync.vendor.example/collections/u1/bulk"))
            if (r.body.contains("\"" + action + "\"")) id = new JSONObject(r.body).getJSONArray("data").getJSONObject(0).getString("id");
        return id;
    }
}
