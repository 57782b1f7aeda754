package com.renvira.mobile;

import static com.renvira.mobile.Start.string;
import static com.renvira.mobile.Start.tap;
import static com.renvira.mobile.Start.waitFor;
import static com.renvira.mobile.Start.withText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.ui.PdfFragment;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.ItemFileObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.document.PdfDocView;
import com.renvira.mobile.document.SyncedObject;
import com.renvira.mobile.itemviews.ItemCommentView;
import com.renvira.mobile.itemviews.ItemInfoView;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.listviews.CollectionListView;
import com.renvira.mobile.listviews.CollectionSmartListView;
import com.renvira.mobile.listviews.MyCollectionView;
import com.renvira.mobile.listviews.PdfListView;
import com.renvira.mobile.listviews.RecomendationsListView;
import com.renvira.mobile.misc.HelpOverlay;
import com.renvira.mobile.pdfviewer.PdfReaderView;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sync.RCSyncManager;
import com.renvira.mobile.sync.SyncTask;
import com.renvira.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * The jobs behind the licence check, which the server replacement's licence keeps refused: each test begins behind
 * it by its own call (Start.signInBehindLicence) after the real sign-in, then runs one job as a user does, from
 * MainActivity: the sync pull, the push of edits, a PDF's import and upload, the reader's annotations, the library
 * reset, full text, recommendations and downloads with the token, the reader's panes, a shared collection's rights,
 * copy and leave. The sample library of Start.startServer; each test in a process of its own (FreshProcess).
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

    // signs in, begins behind the licence check, answers the full-text question (the sync waits for it) with its
    // button, and waits for the library to list the pulled items and show their rows
    private PdfListView signIn(int fullText, int items) throws Exception {
        _main = Start.signInBehindLicence(_server, fullText).get();
        waitFor(() -> listed() == items && Start.row((PdfListView) _main.currentView(), "A difference engine") != null);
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
        tap(Start::popup, string(R.string.sync_idle));
        waitFor(() -> _server.requests(INFO).size() > asked && !RCSyncManager.defaultManager().isBusy());
        Start.behindLicence(_server);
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

    // the local list's json, by its name
    private RCJSONObject list(String name) {
        return SQLDB.lists().dictVal(new HashMap<String, Object>(Map.of("name", name))).jsonObjectFor("json");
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
        PdfListView lib = signIn(android.R.id.button1, 4);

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
        signIn(android.R.id.button1, 3).getView().findViewById(R.id.pdflist_tools).performClick();
        // a smart list from the library's tools, which then shows its items
        tap(Start::popup, string(R.string.smartlist_prop_create));
        waitFor(() -> Start.dialogHolding(R.id.smartlistprops_list_butt_ok) != null);
        Dialog builder = Start.dialogHolding(R.id.smartlistprops_list_butt_ok);
        ((TextView) builder.findViewById(R.id.smartlistprops_list_edit_name)).setText("Forties");
        ((TextView) builder.findViewById(R.id.smartlistprops_list_query_edit)).setText("year:[1840 TO 1849]");
        builder.findViewById(R.id.smartlistprops_list_butt_ok).performClick();
        waitFor(() -> _main.currentView() instanceof CollectionSmartListView && listed() == 2);

        // an item deleted from its menu
        String numbers = "Notes on Bernoulli numbers";
        openItem(numbers).findViewById(R.id.item_info_toolbar_tools).performClick();
        tap(Start::popup, string(R.string.mselect_remlib_title));
        Start.answer(string(R.string.document_clear_title), android.R.id.button1);
        waitFor(() -> _main.currentView() instanceof CollectionSmartListView && listed() == 1);

        // star, tags ("looms" added, "engines" removed) and notes (saved when the notes pane is left)
        View info = openItem(ENGINE);
        info.findViewById(R.id.item_info_flagged).performClick();
        info.findViewById(R.id.item_info_tags_add).performClick();
        waitFor(() -> Start.dialogHolding(R.id.tags_props_edit_name) != null);
        Dialog tags = Start.dialogHolding(R.id.tags_props_edit_name);
        ((TextView) tags.findViewById(R.id.tags_props_edit_name)).setText("looms");
        tags.findViewById(R.id.tags_props_add).performClick();
        waitFor(() -> withText(tags.findViewById(R.id.tags_props_itemtags), "looms") != null);
        View row = withText(tags.findViewById(R.id.tags_props_itemtags), "engines");
        while (row.findViewById(R.id.tags_props_item_icon) == null) row = (View) row.getParent();
        row.findViewById(R.id.tags_props_item_icon).performClick();
        waitFor(() -> withText(tags.findViewById(R.id.tags_props_itemtags), "engines") == null);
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
    public void articleAddedToANewListBeforeItsCreateIsPushedIsStored() throws Exception {
        String chalk = _server.addItem(Start.USER, article("Chalk cliffs of Dover", 1840)).getString("id");
        PdfListView lib = signIn(android.R.id.button1, 4);
        // the first-run tour closed (it would bring the new list back in front of the library)
        waitFor(() -> HelpOverlay.defaultOverlay().shown());
        ViewGroup layout = _main.findViewById(R.id.main_layout);
        tap(layout.getChildAt(layout.getChildCount() - 1), "Close");
        // offline: the new list's create stays queued while the article is added to it from its details
        _server.fail(-1);
        lib.getView().findViewById(R.id.pdflist_tools).performClick();
        tap(Start::popup, string(R.string.list_prop_create));
        waitFor(() -> Start.dialogHolding(R.id.listprops_list_butt_ok) != null);
        Dialog props = Start.dialogHolding(R.id.listprops_list_butt_ok);
        ((TextView) props.findViewById(R.id.listprops_list_edit_name)).setText("Coastal survey");
        props.findViewById(R.id.listprops_list_butt_ok).performClick();
        waitFor(() -> _main.currentView() instanceof CollectionListView);
        Start.openFromMenu(string(R.string.menu_allpapers), () -> _main.currentView() instanceof MyCollectionView && Start.row((PdfListView) _main.currentView(), "Chalk cliffs of Dover") != null);
        openItem("Chalk cliffs of Dover").findViewById(R.id.item_info_lists_add).performClick();
        waitFor(() -> Start.dialogHolding(R.id.collection_list_listview) != null && withText(Start.dialogHolding(R.id.collection_list_listview).getWindow().getDecorView(), "Coastal survey") != null);
        View row = withText(Start.dialogHolding(R.id.collection_list_listview).getWindow().getDecorView(), "Coastal survey");
        while (row.findViewById(R.id.collection_list_item_check) == null) row = (View) row.getParent();
        row.findViewById(R.id.collection_list_item_check).performClick();
        waitFor(() -> list("Coastal survey").arrayForKey("item_ids").length() == 1);
        Start.dialogHolding(R.id.collection_list_done).findViewById(R.id.collection_list_done).performClick();
        _main.currentView().getView().findViewById(R.id.item_info_toolbar_back).performClick();
        waitFor(() -> _main.currentView() instanceof MyCollectionView);
        // online again once the offline tries have ended (one under way would send the create as it was when it began):
        // the pushed create holds the article, on the server and in the local list the answer updates
        waitFor(() -> !RCSyncManager.defaultManager().isBusy());
        _server.fail(0);
        resync((PdfListView) _main.currentView());
        waitFor(() -> stored("Coastal survey") != null && list("Coastal survey").numberForKey("seq") > 0 && !RCSyncManager.defaultManager().isBusy());
        assertEquals("[\"" + chalk + "\"]", stored("Coastal survey").getJSONArray("item_ids").toString());
        assertEquals("[\"u1:" + chalk + "\"]", list("Coastal survey").arrayForKey("item_ids").toString());
    }

    @Test
    public void importedPdfIsCreatedAndUploaded() throws Exception {
        _server.addArticle(new JSONObject().put("title", "Sketch of the analytical engine").put("authors", new JSONArray().put("L. F. Menabrea"))
                .put("doi", "10.1000/sk.3").put("year", 1842));
        signIn(android.R.id.button1, 3);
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
        // (a PDF without a title of its own is titled by its file's name, PdfDocObject.infoFromFile)
        JSONObject item = stored(pdf.getName());
        assertEquals(Arrays.asList("create", "add_file"), sent(o -> o.optString("id").equals(item.optString("id"))).subList(0, 2));
        assertEquals(1, _server.requests("sync.vendor.example/uploads/").size());
        assertEquals(file.get("hash"), item.getJSONArray("files").getJSONObject(0).getString("sha256"));
        JSONObject pending = new JSONObject(Start.get(_server, SYNC + "items/uploads_pending"));
        assertEquals("done", pending.getJSONObject(pending.keys().next()).getString("status"));
        // an upload queued again for the file, uploaded already, starts none, and the user's next sync still runs
        SyncTask.fileUpload(ItemFileObject.fileForId(SQLDB.files().dictVal(file).stringForKey("id"), 0), "again", "https://sync.vendor.example/uploads/again");
        waitFor(() -> SQLDB.tasks().countTasks("upload") == 0);
        resync((PdfListView) _main.currentView());

        // a DOI link opened with the app: an item with the DOI's metadata
        _main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("renvira://10.1000%2Fsk.3")));
        waitFor(() -> stored("Sketch of the analytical engine") != null);
        assertEquals("10.1000/sk.3", stored("Sketch of the analytical engine").getJSONObject("ext_ids").getString("doi"));

        // the file's upload to an upload the server does not know: the server refuses the bytes, so the upload is not
        // taken for done but waits to be tried again
        ItemFileObject local = ItemFileObject.fileForId(SQLDB.files().dictVal(file).stringForKey("id"), 0);
        local.storeObjectValue(0, "uploaded");
        local.save();
        SyncTask.fileUpload(local, "gone", "https://sync.vendor.example/uploads/gone");
        waitFor(() -> _server.requests("sync.vendor.example/uploads/gone").size() > 0
                && "toupload".equals(SQLDB.tasks().dictVal(new HashMap<String, Object>(Map.of("name", "upload"))).stringForKey("action")));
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
        signIn(android.R.id.button1, 3);
        // the item's read button downloads its PDF, a second tap opens it
        View info = openItem(ENGINE);
        PdfDocObject doc = PdfDocManager.defaultManager().itemWithId(SQLDB.items().idVal(new HashMap<String, Object>(Map.of("title", ENGINE))), 0).doc;
        info.findViewById(R.id.item_info_download).performClick();
        waitFor(doc::isMainFileReady);
        info.findViewById(R.id.item_info_download).performClick();
        PdfReaderView reader = Start.reader();
        PdfFragment fragment = reader.getPDFFragment();

        // a long press on the title's second word selects it; the selection menu's highlight
        Start.longPress(fragment, 100, 704);
        View popups = reader.getView().findViewById(R.id.pdfview_main_popups);
        waitFor(() -> popups.findViewById(R.id.selected_text_highlight) != null);
        popups.findViewById(R.id.selected_text_highlight).performClick();
        waitFor(() -> annotations(ENGINE).equals("[highlight] 1"));

        // freehand from the annotation toolbar, then its undo and redo: add_annotation, remove_annotation, add_annotation
        reader.getToolbarView().findViewById(R.id.pdfview_button_annot).performClick();
        waitFor(() -> reader._annotationToolbar != null && reader._annotationToolbar.isShown());
        reader._annotationToolbar.findViewById(R.id.pdfview_annotation_toolbar_button_freedraw).performClick();
        Start.touch(fragment, 150, 650, 175, 625, 200, 600, 225, 575, 250, 550);
        waitFor(() -> annotations(ENGINE).equals("[highlight, freehand] 2"));
        reader._annotationToolbar.findViewById(R.id.pdfview_annotation_toolbar_button_undo).performClick();
        waitFor(() -> annotations(ENGINE).equals("[highlight] 1"));
        reader._annotationToolbar.findViewById(R.id.pdfview_annotation_toolbar_button_redo).performClick();
        waitFor(() -> annotations(ENGINE).equals("[highlight, freehand] 2"));
        assertEquals(Arrays.asList("add_annotation", "add_annotation", "remove_annotation", "add_annotation"), sent(o -> o.optString("action").endsWith("_annotation")));
    }

    @Test
    public void newerResetOnTheServerResetsTheLibrary() throws Exception {
        PdfListView lib = signIn(android.R.id.button1, 3);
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
            Start.answer(string(R.string.libreset_title), android.R.id.button1);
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

    // the titles of the list's rows, sorted
    private static List<String> titles(PdfListView view) {
        List<String> res = new ArrayList<>();
        RecyclerView list = view.getView().findViewById(R.id.pdflist_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof PdfDocView) res.add(((TextView) list.getChildAt(i).findViewById(R.id.pdflist_item_title)).getText().toString());
        Collections.sort(res);
        return res;
    }

    // the view in front belongs to the collection
    private boolean inFront(String collId) {
        return _main.currentView() != null && String.valueOf(_main.currentView().getArguments().getString("_viewId")).contains("|" + collId + "|");
    }

    // a left swipe on the row, then its download button
    private PdfDocObject download(PdfListView lib, String title) throws Exception {
        Start.row(lib, title).swipedLeft();
        View button = Start.row(lib, title).findViewById(R.id.pdflist_item_more_button_download);
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        return PdfDocManager.defaultManager().itemWithId(Start.row(lib, title).itemObjectId(), 0).doc;
    }

    @Test
    public void fullTextListRecommendationsAndDownloadsWithTheToken() throws Exception {
        _server.addArticle(new JSONObject().put("title", "Sketch of the analytical engine").put("authors", new JSONArray().put("Ada Lovelace"))
                .put("doi", "10.5555/sketch.1842").put("year", 1842));
        _server.addArticle(new JSONObject().put("title", "On the economy of machinery").put("authors", new JSONArray().put("Charles Babbage"))
                .put("doi", "10.5555/economy.1832").put("year", 1832));
        // full text turned on: the device has room, so every file's text is fetched and indexed
        PdfListView lib = signIn(android.R.id.button1, 3);
        List<String> hashes = new ArrayList<>();
        for (String title : titles(lib)) hashes.add(PdfDocManager.defaultManager().itemWithId(Start.row(lib, title).itemObjectId(), 0).doc.shaFor(0));
        waitFor(() -> hashes.stream().allMatch(h -> SQLDB.fulltext().exists(h, -1)));

        // recommendations: the library's, then those of its list Engines (the articles sharing an author with its items)
        Start.openFromMenu(string(R.string.menu_recomm), () -> _main.currentView() instanceof RecomendationsListView
                && titles((PdfListView) _main.currentView()).equals(Arrays.asList("On the economy of machinery", "Sketch of the analytical engine")));
        PdfListView recs = (PdfListView) _main.currentView();
        recs.getView().findViewById(R.id.pdflist_filterlists).performClick();
        Start.tapPopup("Engines");
        waitFor(() -> titles(recs).equals(Collections.singletonList("Sketch of the analytical engine")));

        // downloads from the library carry the app's token, as every call to its own servers
        Start.openFromMenu(string(R.string.menu_allpapers), () -> _main.currentView() instanceof MyCollectionView && Start.row((PdfListView) _main.currentView(), "A difference engine") != null);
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

    // native graphics, as the start has them: BitmapFactory reads the figure's downloaded thumbnail from its file
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void readerPanesAndAnAnnotationEdit() throws Exception {
        String doi = "10.5555/sketch.1842";
        _server.addArticle(new JSONObject().put("title", "Sketch of the analytical engine").put("authors", new JSONArray().put("Ada Lovelace")).put("doi", doi)
                .put("citations", new JSONArray().put(new JSONArray().put(new JSONObject().put("type", "figure").put("prefix", "a mill and a store").put("text", "(Fig. 1)").put("ids", new JSONArray().put(1)))))
                .put("figures", new JSONArray().put(new JSONObject().put("caption", "The mill and the store").put("thumb", "https://images.cdn-host.example/figures/mill.jpg")))
                .put("supplements", new JSONArray().put(new JSONObject().put("caption", "gauge.csv").put("type", "csv").put("download_url", "https://media.vendor.example/supplements/gauge.csv"))));
        // the figure's thumbnail, a small JPEG on the image host
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        _server.putPage("https://images.cdn-host.example/figures/mill.jpg", "image/jpeg", jpg.toByteArray());
        // the item with its PDF and a highlight, on the server
        String text = "The engine has a mill and a store (Fig. 1)\nNote G computes the numbers of Bernoulli";
        JSONObject item = _server.addItem(Start.USER, new JSONObject().put("ext_ids", new JSONObject().put("doi", doi))
                .put("article", new JSONObject().put("title", "Sketch of the analytical engine").put("authors", new JSONArray().put("Ada Lovelace")).put("year", 1842)));
        String hash = _server.addFile(Start.USER, item.getString("id"), "sketch.pdf", Start.pdf(text), text);
        JSONObject highlight = new JSONObject().put("id", "a1").put("type", "highlight").put("sha256", hash).put("page_start", 0).put("page_end", 0)
                .put("rects", new JSONArray().put(new JSONArray().put(72).put(695).put(160).put(16))).put("text", "The engine has a mill")
                .put("note", "the mill computes").put("color_id", 1).put("user_name", "Ada Lovelace").put("created", "2024-03-01T10:00:00Z").put("modified", "2024-03-01T10:00:00Z");
        item.put("user_data", new JSONObject().put("annotations", new JSONArray().put(highlight)));
        PdfListView lib = signIn(android.R.id.button2, 4);
        PdfDocObject doc = download(lib, "Sketch of the analytical engine");
        waitFor(() -> doc.isMainFileReady());
        _main.openArticle(doc.objectId, 0, "", false, null);
        PdfReaderView reader = Start.reader();

        // the side panes: the figures and the supplement the server gives for the DOI
        Start.run(0.5);
        reader.getView().findViewById(R.id.pdfview_button_actions).performClick();
        View av = _main.findViewById(R.id.pdf_action_view);
        waitFor(() -> av.findViewById(R.id.pdf_action_figures).isShown());
        av.findViewById(R.id.pdf_action_figures).performClick();
        waitFor(() -> Start.texts(av).contains("The mill and the store"));
        // the thumbnail, once downloaded, is read into the figure's image
        waitFor(() -> Start.find(av, v -> v.getId() == R.id.metadata_info_item_image && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap() != null) != null);
        av.findViewById(R.id.pdf_action_supplements).performClick();
        waitFor(() -> Start.texts(av).contains("gauge.csv"));
        av.findViewById(R.id.pdf_action_close).performClick();
        waitFor(() -> av.getVisibility() != View.VISIBLE);

        // the highlight's colour changed: a tap on it, then another colour of its menu; the server's copy keeps the
        // rest of the highlight and takes what the app sent
        PdfFragment fragment = reader.getPDFFragment();
        Annotation mark = null;
        for (Annotation a : fragment.getDocument().getAnnotationProvider().getAnnotations(0)) if (a instanceof HighlightAnnotation) mark = a;
        RectF box = mark.getBoundingBox();
        Start.touch(fragment, box.centerX(), box.centerY(), box.centerX(), box.centerY());
        waitFor(() -> Start.popup() != null && Start.popup().findViewById(R.id.selected_ann_controls) != null);
        ViewGroup controls = Start.popup().findViewById(R.id.selected_ann_controls);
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
        signIn(android.R.id.button2, 3);
        Start.openFromMenu("Engine lab", () -> inFront("lab") && _main.currentView() instanceof PdfListView && Start.row((PdfListView) _main.currentView(), "Tables of the engine") != null);
        PdfListView lab = (PdfListView) _main.currentView();

        // the rights of a member: its rows offer no delete, the collection's info lists its rights
        Start.row(lab, "Tables of the engine").swipedLeft();
        View downloadButton = Start.row(lab, "Tables of the engine").findViewById(R.id.pdflist_item_more_button_download);
        waitFor(() -> downloadButton.getVisibility() == View.VISIBLE);
        assertFalse(Start.row(lab, "Tables of the engine").findViewById(R.id.pdflist_item_more_button_deletedoc).isShown());
        lab.getView().findViewById(R.id.pdflist_tools).performClick();
        Start.tapPopup(string(R.string.collection_show_info));
        waitFor(() -> Start.dialog(string(R.string.coll_can_delete_item) + "? NO") != null);
        List<String> info = Start.texts(Start.dialog(string(R.string.coll_can_delete_item) + "? NO"));
        assertTrue(info.toString(), info.contains(string(R.string.coll_can_manage_item) + "? YES") && info.contains("Can leave the collection? YES"));
        Start.dialog(string(R.string.coll_can_delete_item) + "? NO").dismiss();

        // the lab's leave dialog, whose members the server lists with one without a role, stops its check there (its end
        // unlocks the screen's rotation); cancelled and opened again, the dialog asks for the members again
        _server.addUser("u3", "Mary Somerville", "mary@mail.example", "tides");
        _server.addMember("lab", "u3", null);
        for (int asked = 1; asked <= 2; asked++) {
            int n = asked;
            lab.getView().findViewById(R.id.pdflist_tools).performClick();
            Start.tapPopup(string(R.string.collection_leave_menu));
            waitFor(() -> _server.requests("services.vendor.example/collections/lab/members").size() == n
                    && _main.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            Start.dialogHolding(R.id.collection_leave_butt_no).findViewById(R.id.collection_leave_butt_no).performClick();
        }

        // import into the user's library: the copy keeps the id the app gave it, one copy on the device
        Start.row(lab, "Tables of the engine").swipedRight();
        Start.row(lab, "Tables of the engine").performClick();
        waitFor(() -> _main.activeView() instanceof ItemInfoView && _main.activeView().getView() != null
                && _main.activeView().getView().findViewById(R.id.item_info_toolbar_tools).isShown());
        _main.activeView().getView().findViewById(R.id.item_info_toolbar_tools).performClick();
        assertFalse(Start.popupLabels().contains(string(R.string.mselect_remlib_title)));
        Start.tapPopup(string(R.string.collchoser_text));
        waitFor(() -> Start.dialog("My library") != null);
        tap(Start.dialog("My library").getWindow().getDecorView(), "My library");
        String[] copy = new String[1];
        waitFor(() -> (copy[0] = sentId("create_copy")) != null && SQLDB.tasks().countTasks("bulk") == 0);
        PdfDocObject doc = PdfDocManager.defaultManager().itemWithId(Start.USER + ":" + copy[0], 0).doc;
        assertEquals("Tables of the engine", doc.getDisplayTitle());
        assertEquals(4, SQLDB.items().count(new Vector<>(Arrays.asList("collection_id", "=", Start.USER))));

        // the owner leaves the society, where Charles is admin, without naming a new owner, as the app lets her: it goes from the menu
        Start.openFromMenu("Analytical society", () -> inFront("club") && _main.currentView() instanceof PdfListView);
        _main.currentView().getView().findViewById(R.id.pdflist_tools).performClick();
        Start.tapPopup(string(R.string.collection_leave_menu));
        waitFor(() -> Start.dialog(string(R.string.collection_leave_menu)) != null && Start.dialog(string(R.string.collection_leave_menu)).findViewById(R.id.collection_leave_butt_ok).isEnabled());
        Start.dialog(string(R.string.collection_leave_menu)).findViewById(R.id.collection_leave_butt_ok).performClick();
        waitFor(() -> Start.menuRow("Analytical society") == null);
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
