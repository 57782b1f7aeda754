package com.renvira.mobile;

import static com.renvira.mobile.Start.expandMenuRow;
import static com.renvira.mobile.Start.menuRow;
import static com.renvira.mobile.Start.popupLabels;
import static com.renvira.mobile.Start.row;
import static com.renvira.mobile.Start.string;
import static com.renvira.mobile.Start.tapMenuRow;
import static com.renvira.mobile.Start.tapPopup;
import static com.renvira.mobile.Start.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renvira.mobile.document.CollectionListObject;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.document.CollectionSmartListObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.downloader.CollectionDownloader;
import com.renvira.mobile.itemviews.ItemInfoView;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.listviews.CollectionListView;
import com.renvira.mobile.listviews.CollectionSmartListView;
import com.renvira.mobile.listviews.FavoritesListView;
import com.renvira.mobile.listviews.MyCollectionView;
import com.renvira.mobile.listviews.PdfListView;
import com.renvira.mobile.listviews.RecentsListView;
import com.renvira.mobile.listviews.TagsListView;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.sync.RCSyncManager;
import com.renvira.stubserver.StubServer;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * The library's other views and tools, from MainActivity after a sign-in through the
 * server replacement (a tablet in landscape, so the menu shows beside the list): the menu's views
 * of the user's library, shared, organization, archived and web-only collections, row swipes and
 * multi-select, list/smart list/tag/star/delete, the collection download queue and its menu
 * notification row. Items, lists and collections are stored as sync stores
 * them; the server's licence is refused, so what changes the library ends at the licence check.
 */
@RunWith(FreshProcess.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LibraryViewsTest {
    private StubServer _server;
    private ActivityController<MainActivity> _controller;
    private MainActivity _main;

    @Before
    public void setUp() throws Exception {
        _server = Start.startEmptyServer();
    }

    @After
    public void tearDown() {
        _server.stop();
        System.clearProperty(StubServer.PROPERTY);
    }


    // launch, sign-in through WebLoginView (Start's helpers), then the library is in front
    private void signIn() throws Exception {
        _controller = Start.signIn(_server);
        _main = _controller.get();
        waitFor(() -> _main.currentView() instanceof MyCollectionView);
    }


    // taps the menu row, then waits for a list view of the class showing the titles (sorted)
    private PdfListView openFromMenu(String row, Class<?> view, String... shown) throws Exception {
        Start.openFromMenu(row, () -> view.isInstance(_main.currentView())
                && Start.titles((PdfListView) _main.currentView()).stream().sorted().collect(Collectors.toList()).equals(Arrays.asList(shown)));
        return (PdfListView) _main.currentView();
    }

    // an alert with the message is shown
    private static boolean alertShown(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(android.R.id.message);
            if (d.isShowing() && t != null && t.getText().toString().equals(message)) return true;
        }
        return false;
    }

    // waits for the alert with the message, then closes the dialogs
    private static void refused(String message) throws Exception {
        waitFor(() -> alertShown(message));
        dismissDialogs();
    }

    private static void dismissDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
    }

    @Test
    public void menuViewsOfTheLibrary() throws Exception {
        signIn();
        LibraryTest.storeItem("i1", "Difference engines", "Ada Lovelace", 1843, "{\"star\":1,\"tags\":[\"engines\"],\"last_read\":\"" + Helpers.dateNow() + "\"}");
        LibraryTest.storeItem("i2", "Analytical notes", "Charles Babbage", 1837, "{\"tags\":[\"notes\"],\"last_read\":\"2020-01-01T00:00:00Z\"}");
        LibraryTest.storeItem("i3", "Bernoulli numbers", "Ada Lovelace", 1844, "{\"tags\":[\"engines\",\"numbers\"]}");
        // a list and a smart list as sync stores them, then the changes sync reports
        CollectionListObject.handleSyncData(RCJSONObject.create("{\"type\":\"list\",\"id\":\"l1\",\"collection_id\":\"u1\",\"seq\":2,"
                + "\"deleted\":false,\"name\":\"Engines\",\"item_ids\":[\"i1\",\"i3\"]}"), "u1");
        CollectionSmartListObject.handleSyncData(RCJSONObject.create("{\"type\":\"smartlist\",\"id\":\"s1\",\"collection_id\":\"u1\",\"seq\":3,"
                + "\"deleted\":false,\"name\":\"Forties\",\"query\":\"year:[1840 TO 1849]\"}"), "u1");
        RCSyncManager.defaultManager().addSyncChange("list", "u1:l1");
        RCSyncManager.defaultManager().addSyncChange("smartlist", "u1:s1");
        RCSyncManager.defaultManager().addSyncChange("collection", "u1");
        RCSyncManager.defaultManager().finalizeSyncChanges();

        // the menu's All papers group opens (collapsed at the start)
        expandMenuRow(string(R.string.menu_allpapers));
        // Recent: read within the last month; Starred
        openFromMenu(string(R.string.menu_recread), RecentsListView.class, "Difference engines");
        openFromMenu(string(R.string.menu_favorit), FavoritesListView.class, "Difference engines");
        // Tags: the row opens the user's tags, a tag row its items
        tapMenuRow(string(R.string.menu_tags));
        openFromMenu("engines", TagsListView.class, "Bernoulli numbers", "Difference engines");
        openFromMenu("notes", TagsListView.class, "Analytical notes");
        // Lists (their group row shows only from 10 lists on): the list shows its items
        openFromMenu("Engines", CollectionListView.class, "Bernoulli numbers", "Difference engines");
        // Smart lists: the stored query selects the rows
        openFromMenu("Forties", CollectionSmartListView.class, "Bernoulli numbers", "Difference engines");
        // back to All papers
        openFromMenu(string(R.string.menu_allpapers), MyCollectionView.class, "Analytical notes", "Bernoulli numbers", "Difference engines");
        // the smart list sorted by title in the view keeps that sort when the user comes back to the app and a sync
        // brings a new item (the sync reports the collection's items)
        PdfListView forties = openFromMenu("Forties", CollectionSmartListView.class, "Bernoulli numbers", "Difference engines");
        forties.getView().findViewById(R.id.pdflist_sorttype).performClick();
        Start.tap(Start::popup, string(R.string.list_sort_title));
        waitFor(() -> Start.titles(forties).equals(Arrays.asList("Difference engines", "Bernoulli numbers")));
        _controller.pause().stop().restart().resume();
        LibraryTest.storeItem("i4", "Calculating engines", "Charles Babbage", 1845, "{}");
        Notifications.defaultNot().notify("collection:items", "u1", null);
        waitFor(() -> Start.titles(forties).equals(Arrays.asList("Difference engines", "Calculating engines", "Bernoulli numbers")));
        // an item's lists are those that hold it, not one that holds a longer id containing its id
        CollectionListObject.handleSyncData(RCJSONObject.create("{\"type\":\"list\",\"id\":\"l2\",\"collection_id\":\"u1\",\"seq\":4,"
                + "\"deleted\":false,\"name\":\"Later\",\"item_ids\":[\"i11\"]}"), "u1");
        assertEquals(Arrays.asList("u1:l1"), CollectionListObject.listsForItem("u1:i1", "u1"));
        assertEquals(1, CollectionListObject.listsDataForItem("u1:i1", "u1").size());
        // turned to portrait the menu is a drawer, and a view opened from it closes it (the rows
        // tapped above in landscape leave it open beside the list)
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port-mdpi");
        openFromMenu(string(R.string.menu_favorit), FavoritesListView.class, "Difference engines");
        DrawerLayout drawer = _main.findViewById(R.id.drawer_layout);
        Canvas frame = new Canvas(Bitmap.createBitmap(800, 1280, Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            _main.getWindow().getDecorView().draw(frame);
            return !drawer.isDrawerOpen(Gravity.LEFT);
        });
    }

    @Test
    public void sharedOrganizationArchivedAndWebOnlyCollections() throws Exception {
        _server.user("u1").put("organization_id", 7).put("organization_name", "Example Institute");
        signIn();
        dismissDialogs();
        // the collections as sync stores them (CollectionAllRequest's answer), then the menu reload it reports
        CollectionObject.processCollections(RCJSONObject.create("{\"collections\":["
                + "{\"id\":\"u1\",\"name\":\"My library\",\"status\":\"active\",\"shared\":false,\"web_only\":false,\"user\":{\"role\":\"owner\"}},"
                + "{\"id\":\"c2\",\"name\":\"Institute papers\",\"status\":\"active\",\"shared\":true,\"web_only\":false,\"organization_id\":7,\"user\":{\"role\":\"member\"}},"
                + "{\"id\":\"c3\",\"name\":\"Partner papers\",\"status\":\"active\",\"shared\":true,\"web_only\":false,\"user\":{\"role\":\"member\"}},"
                + "{\"id\":\"c4\",\"name\":\"Old project\",\"status\":\"archived\",\"shared\":true,\"web_only\":false,\"user\":{\"role\":\"member\"}},"
                + "{\"id\":\"c5\",\"name\":\"Web papers\",\"status\":\"active\",\"shared\":true,\"web_only\":true,\"user\":{\"role\":\"viewer\"}}]}"));
        RCSyncManager.defaultManager().addSyncChange("menu", "*");
        RCSyncManager.defaultManager().finalizeSyncChanges();

        // the organization's section (its name as header, discover and search), the external one
        for (String row : new String[]{"EXAMPLE INSTITUTE", string(R.string.organization_menu_discover), "Institute papers",
                "Other shared collections", "Partner papers", "Web papers", string(R.string.menu_archived)})
            waitFor(() -> menuRow(row) != null);
        // without a licence a shared collection cannot be read: no child rows, and a tap gives the
        // shared collection refusal; a web-only collection is not taken as web-only (no web-only
        // view, nothing paged from the server)
        assertNull(menuRow(string(R.string.menu_recread)));
        assertEquals(ViewTypeImpl.collViewId("", "c5", 11), menuRow("Web papers").userViewId);
        String refusal = string(R.string.shared_notenabled_message);
        for (String row : new String[]{"Institute papers", "Partner papers", "Web papers"}) {
            tapMenuRow(row);
            refused(refusal);
        }
        assertTrue(_main.currentView() instanceof MyCollectionView);
        assertEquals(0, _server.requests("sync.vendor.example/collections/c5").size());
        // the archived group opens to its collections, refused the same way
        tapMenuRow(string(R.string.menu_archived));
        tapMenuRow("Old project");
        refused(refusal);
    }

    private static boolean shown(View root, int id) {
        View v = root.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    @Test
    public void rowsSelectionAndLibraryChangesStopAtTheLicence() throws Exception {
        signIn();
        dismissDialogs();
        // an item with a PDF on the server, as sync stores it
        JSONObject item = _server.addItem("u1", new JSONObject("{\"id\":\"i1\",\"article\":{\"title\":\"On engines\","
                + "\"authors\":[\"Ada Lovelace\"],\"year\":1843},\"user_data\":{\"tags\":[\"engines\"]}}"));
        _server.addFile("u1", "i1", "engines.pdf", Start.pdf("Difference engines compute tables"), null);
        PdfDocObject.handleSyncData(RCJSONObject.create(_server.addItem("u1", item).toString()), new AtomicBoolean(), true);
        PdfListView lib = (PdfListView) _main.currentView();
        lib.requestReloadView(_main);
        waitFor(() -> row(lib, "On engines") != null);
        PdfDocManager.PdfDocPtr doc = PdfDocManager.defaultManager().itemWithId("u1:i1", 0); // held as the row holds it

        // a left swipe (what the list's ItemTouchHelper calls) shows the row's buttons: no delete
        // without the licence, the PDF download is there
        row(lib, "On engines").swipedLeft();
        waitFor(() -> shown(row(lib, "On engines"), R.id.pdflist_item_more_button_download));
        assertFalse(shown(row(lib, "On engines"), R.id.pdflist_item_more_button_deletedoc));
        // a right swipe closes the buttons, the next asks to start the multi-select: refused
        // without the licence (the app's receiver, registered first, has its request when the test's has)
        List<Intent> starts = new ArrayList<>();
        LocalBroadcastManager.getInstance(_main).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { starts.add(i); }
        }, new IntentFilter("SelectStart"));
        row(lib, "On engines").swipedRight();
        row(lib, "On engines").swipedRight();
        waitFor(() -> starts.size() == 1);
        assertFalse(MainActivity.multipleSel().selStarted(lib.viewId()));
        assertFalse(shown(row(lib, "On engines"), R.id.pdflist_item_mselect));

        // the library's tools: no list or smart list creation without the licence
        lib.getView().findViewById(R.id.pdflist_tools).performClick();
        List<String> tools = popupLabels();
        assertTrue(tools.toString(), tools.contains(string(R.string.downloader_start_coll)));
        assertFalse(tools.contains(string(R.string.list_prop_create)));
        assertFalse(tools.contains(string(R.string.smartlist_prop_create)));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

        // the item's details: no tools (star, delete); adding a tag is refused
        row(lib, "On engines").performClick();
        waitFor(() -> _main.activeView() instanceof ItemInfoView && _main.activeView().getView() != null);
        assertFalse(shown(_main.activeView().getView(), R.id.item_info_toolbar_tools));
        _main.activeView().getView().findViewById(R.id.item_info_tags_add).performClick();
        refused(string(R.string.personal_notenabled_message));
        assertFalse(doc.doc.isFavorite());
    }

    // the items whose PDF is on disk, equal to the server's bytes
    private static List<String> downloaded(String[] ids, byte[][] pdfs) throws Exception {
        List<String> res = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            File f = new File(PdfDocManager.defaultManager().itemWithId("u1:" + ids[i], 0).doc.filePath(0));
            if (f.exists() && Arrays.equals(pdfs[i], Files.readAllBytes(f.toPath()))) res.add(ids[i]);
        }
        return res;
    }

    private int fetches(String id) { return _server.requests("sync.vendor.example/collections/u1/items/" + id + "/download").size(); }

    // waits with the main looper's clock moving 10 ms a turn whatever the real time takes, frames (which move it
    // further while a spinner turns) held to that clock too
    private static void waitOnSteadyClock(java.util.concurrent.Callable<Boolean> done) throws Exception {
        ShadowChoreographer.setPaused(true);
        try {
            for (int i = 0; i < 400 && !done.call(); i++) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
                Thread.sleep(50);
            }
        } finally {
            ShadowChoreographer.setPaused(false);
        }
        assertTrue(done.call());
    }

    // the queue's start/pause button, once it shows the label
    private static RCButton queueButton(Dialog queue, int label) throws Exception {
        RCButton b = queue.findViewById(R.id.collection_down_pause);
        waitFor(() -> b.getVisibility() == View.VISIBLE && Start.texts(b).contains(string(label)));
        return b;
    }

    @Test
    public void downloadQueueAndItsMenuRow() throws Exception {
        signIn();
        dismissDialogs();
        String[] ids = {"i1", "i2"};
        byte[][] pdfs = {Start.pdf("Difference engines compute tables"), Start.pdf("Analytical engines weave patterns")};
        for (int i = 0; i < ids.length; i++) {
            JSONObject item = _server.addItem("u1", new JSONObject("{\"id\":\"" + ids[i] + "\",\"article\":{\"title\":\"On engines " + i + "\","
                    + "\"authors\":[\"Ada Lovelace\"],\"year\":1843}}"));
            _server.addFile("u1", ids[i], "engines.pdf", pdfs[i], null);
            PdfDocObject.handleSyncData(RCJSONObject.create(_server.addItem("u1", item).toString()), new AtomicBoolean(), true);
        }
        // the user's library as the collections sync task stores it (from an earlier, licensed session)
        CollectionObject.processCollections(RCJSONObject.create("{\"collections\":[{\"id\":\"u1\",\"name\":\"My library\","
                + "\"status\":\"active\",\"shared\":false,\"web_only\":false,\"user\":{\"role\":\"owner\"}}]}"));
        PdfListView lib = (PdfListView) _main.currentView();

        // the library's tools: download all PDFs queues the library and shows the queue
        lib.getView().findViewById(R.id.pdflist_tools).performClick();
        tapPopup(string(R.string.downloader_start_coll));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.collection_down_colls) != null);
        assertTrue(CollectionDownloader.defaultDownloader().collectionQueued("u1"));
        Dialog first = ShadowDialog.getLatestDialog();
        String local = string(R.string.provider_localib) + " 1.7 KB(2)";
        waitFor(() -> Start.texts(first.getWindow().getDecorView()).contains(local));
        first.findViewById(R.id.collection_down_done).performClick();
        waitFor(() -> !first.isShowing());
        // the queue's menu notification row (type 36, colldown) opens the queue again
        tapMenuRow("To download: 1.7 KB");
        waitFor(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing()
                && Start.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(local));
        Dialog queue = ShadowDialog.getLatestDialog();
        assertEquals(Collections.emptyList(), downloaded(ids, pdfs));

        // the queue waits: start fetches one PDF at a time from the server. Up to the pause the looper's clock moves
        // by turns, so the queue's next start, 1 s after it counts the first one off, cannot come before the tap.
        queueButton(queue, R.string.downloader_start).performClick();
        waitOnSteadyClock(() -> downloaded(ids, pdfs).size() == 1);
        String done = downloaded(ids, pdfs).get(0), rest = done.equals("i1") ? "i2" : "i1";
        waitOnSteadyClock(() -> PdfDocManager.defaultManager().itemWithId("u1:" + done, 0).doc.docStatus() == PdfDocObject.PdfStatusReady
                && !CollectionDownloader.defaultDownloader().sizeStringForCollections().equals("1.7 KB"));
        assertEquals(1, fetches(done));
        // pause: no further download starts, also not 1 s after the queue counted the first one off (when
        // the next would start)
        RCButton pause = queue.findViewById(R.id.collection_down_pause);
        waitOnSteadyClock(() -> Start.texts(pause).contains(string(R.string.downloader_pause)));
        pause.performClick();
        waitOnSteadyClock(() -> !CollectionDownloader.defaultDownloader().active());
        queueButton(queue, R.string.downloader_start);
        Start.run(1.5);
        assertFalse(CollectionDownloader.defaultDownloader().active());
        assertEquals(0, fetches(rest));
        assertEquals(Collections.singletonList(done), downloaded(ids, pdfs));
        // resume: the rest arrives
        queueButton(queue, R.string.downloader_start).performClick();
        waitFor(() -> downloaded(ids, pdfs).size() == 2);
        assertEquals(1, fetches(rest));
        assertEquals(1, fetches(done));
        dismissDialogs();
    }

    // taps the row of the latest chooser popup that shows the text
    private static void tapChooser(String text) throws Exception {
        waitFor(() -> Start.popup() != null && Start.texts(Start.popup()).contains(text));
        ViewGroup list = Start.popup().findViewById(R.id.strings_list_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (Start.texts(list.getChildAt(i)).contains(text)) list.getChildAt(i).performClick();
    }

    @Test
    public void smartListBuilderGivesARangeItsFieldsBounds() throws Exception {
        signIn();
        Start.behindLicence(_server);
        waitFor(() -> PdfDocManager.defaultManager().isOperationAllowed("manage_smartlist", "u1", false)); // the collections synced
        _main.currentView().getView().findViewById(R.id.pdflist_tools).performClick();
        tapPopup(string(R.string.smartlist_prop_create));
        waitFor(() -> Start.dialogHolding(R.id.smartlistprops_button_addrange) != null);
        Dialog builder = Start.dialogHolding(R.id.smartlistprops_button_addrange);
        ListView rows = builder.findViewById(R.id.smartlistprops_list_items);
        // Add range, then the field Color from the field chooser: both bounds take its first choice
        builder.findViewById(R.id.smartlistprops_button_addrange).performClick();
        waitFor(() -> rows.getChildCount() == 2);
        rows.getChildAt(1).findViewById(R.id.smartlist_props_item_field).performClick();
        tapChooser(string(R.string.smartlist_format_picker));
        tapChooser(string(R.string.smartlist_field_color));
        waitFor(() -> Start.texts(rows.getChildAt(1)).equals(Arrays.asList("color:", "red", "red")));
        assertEquals("color:[red TO red]", ((TextView) builder.findViewById(R.id.smartlistprops_list_query_edit)).getText().toString());
        // a group added after the first row starts empty: the range below it stays outside the group
        rows.getChildAt(0).performClick();
        builder.findViewById(R.id.smartlistprops_button_addgroup).performClick();
        waitFor(() -> rows.getChildCount() == 4);
        assertEquals("( ) color:[red TO red]", ((TextView) builder.findViewById(R.id.smartlistprops_list_query_edit)).getText().toString());
    }

    @Test
    public void collectionInfoShowsTheOrganization() throws Exception {
        _server.addCollection("u1", "My library", "u1").put("organization_id", 7); // the library of an organization member
        signIn();
        Start.behindLicence(_server);
        waitFor(() -> CollectionObject.canChange("u1")); // the collections synced
        _main.currentView().getView().findViewById(R.id.pdflist_tools).performClick();
        tapPopup(string(R.string.collection_show_info));
        waitFor(() -> Start.dialogHolding(R.id.collection_properties_list) != null && Start.texts(Start.dialogHolding(R.id.collection_properties_list)).contains("My library"));
        List<String> rows = Start.texts(Start.dialogHolding(R.id.collection_properties_list).findViewById(R.id.collection_properties_list));
        assertTrue(rows.toString(), rows.contains(string(R.string.coll_personal)) && rows.contains(string(R.string.coll_organization)));
    }
}
