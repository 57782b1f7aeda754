/*
 * Each test starts a new empty server, signs in through it, stores library items directly with the
 * sync's own handler, and then drives the library's list views by taps, popups and intents,
 * checking the titles they list. The server is started in setUp before signIn needs it; _main
 * exists only after signIn. storeItem is called after the library is in front, so the list must be
 * reloaded, or must pick the items up itself, before its rows are checked. The last test instead
 * builds state through the UI and the sync, then imports a PDF and inspects the stored item's
 * JSON.
 */
package com.renvira.mobile;

import static com.renvira.mobile.Start.titles;
import static com.renvira.mobile.Start.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.listviews.CollectionSmartListView;
import com.renvira.mobile.listviews.MyCollectionView;
import com.renvira.mobile.listviews.PdfListView;
import com.renvira.mobile.listviews.TagsListView;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sync.RCSyncManager;
import com.renvira.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The library, lists, tags and smart lists, from MainActivity after a sign-in through
 * the server replacement, with items stored as the app's sync stores them.
 */
@RunWith(FreshProcess.class)
public class LibraryTest {
    /**
     * Replaced for every test by setUp and stopped by tearDown, so no server state carries from
     * one test to the next.
     */
    private StubServer _server;
    private MainActivity _main;

    @Before
    public void setUp() throws Exception {
        // A new server per test, started before signIn hands it to Start's sign-in helpers.
        _server = Start.startEmptyServer();
    }

    @After
    public void tearDown() {
        _server.stop();
        // Cleared after the stop so the next test's server sets the property afresh rather than
        // inheriting this one's value.
        System.clearProperty(StubServer.PROPERTY);
    }


    // launch, sign-in through WebLoginView (Start's helpers), then the library is in front
    private void signIn() throws Exception {
        // Start.signIn returns the activity's controller; get() gives the running MainActivity the
        // tests drive.
        _main = Start.signIn(_server).get();
        waitFor(() -> _main.currentView() instanceof MyCollectionView);
    }

    // an item of the user's library as sync stores it
    static void storeItem(String id, String title, String author, int year, String userData) {
        // Title, author and userData are spliced into the JSON text unescaped, so they must not
        // hold quotes or backslashes; userData must itself be a JSON object literal such as "{}"
        // or "{\"star\":1}".
        PdfDocObject.handleSyncData(RCJSONObject.create(
                "{\"type\":\"item\",\"id\":\"" + id + "\",\"collection_id\":\"u1\",\"seq\":1,\"deleted\":false,"
                + "\"article\":{\"title\":\"" + title + "\",\"authors\":[\"" + author + "\"],\"year\":" + year + "},"
                + "\"user_data\":" + userData + "}"), new AtomicBoolean(), true);
    }

    // taps the row of the latest popup that shows the text
    private static void tapPopupRow(int stringId) throws Exception {
        // Start::popup is passed as a supplier, so Start.tap can look for the latest popup itself
        // before tapping the row that shows the resolved string.
        Start.tap(Start::popup, Start.string(stringId));
    }

    @Test
    public void libraryListsSortsFiltersAndSearches() throws Exception {
        signIn();
        storeItem("i1", "Difference engines", "Ada Lovelace", 1843, "{\"star\":1}");
        storeItem("i2", "Analytical notes", "Charles Babbage", 1837, "{}");
        storeItem("i3", "Bernoulli numbers", "Ada Lovelace", 1844, "{}");
        PdfListView lib = (PdfListView) _main.currentView();
        lib.requestReloadView(_main);
        // The items were stored after the list was built, so it is reloaded and the test waits
        // until all three are listed.
        waitFor(() -> lib.listedItems().length == 3);

        // sort by title (the direction stays descending), then ascending
        lib.getView().findViewById(R.id.pdflist_sorttype).performClick();
        tapPopupRow(R.string.list_sort_title);
        // Descending by title: D, B, A for Difference, Bernoulli, Analytical.
        waitFor(() -> titles(lib).equals(Arrays.asList("Difference engines", "Bernoulli numbers", "Analytical notes")));
        lib.getView().findViewById(R.id.pdflist_sorttype).performClick();
        // The sort popup is opened again; choosing ascending reverses the order while keeping the
        // title key.
        tapPopupRow(R.string.list_sort_asc);
        waitFor(() -> titles(lib).equals(Arrays.asList("Analytical notes", "Bernoulli numbers", "Difference engines")));

        // filter: starred only, then off again
        lib.getView().findViewById(R.id.pdflist_filterdate).performClick();
        tapPopupRow(R.string.list_filterfavorite);
        // Only i1 was stored with star 1, so the starred filter leaves just "Difference engines".
        waitFor(() -> titles(lib).equals(Arrays.asList("Difference engines")));
        lib.getView().findViewById(R.id.pdflist_filterdate).performClick();
        // Choosing the same row a second time turns the filter off, which brings back all three.
        tapPopupRow(R.string.list_filterfavorite);
        waitFor(() -> lib.listedItems().length == 3);

        // the search box: the query language through QueryGenerator and full-text search
        TextView search = lib.getView().findViewById(R.id.pdflist_edittext_edit);
        search.setText("lovelace");
        // "lovelace" matches the author of i1 and i3, not Charles Babbage; the two still come in
        // the ascending title order set above, B before D.
        waitFor(() -> titles(lib).equals(Arrays.asList("Bernoulli numbers", "Difference engines")));
        search.setText("");
        waitFor(() -> lib.listedItems().length == 3);
    }

    @Test
    public void rowShowsTheSurnameOfAnInvertedAuthor() throws Exception {
        signIn();
        storeItem("i1", "Difference engines", "Lovelace, Ada", 1843, "{}");
        PdfListView lib = (PdfListView) _main.currentView();
        lib.requestReloadView(_main);
        waitFor(() -> Start.texts(lib.getView()).contains("Difference engines"));
        List<String> row = Start.texts(lib.getView());
        // The author was stored inverted as "Lovelace, Ada"; the row must show "Lovelace" and not
        // the given name.
        assertTrue(row.toString(), row.contains("Lovelace") && !row.contains("Ada"));
    }

    @Test
    public void hashtagLinkOpensTheTagView() throws Exception {
        signIn();
        storeItem("i1", "Difference engines", "Ada Lovelace", 1843, "{\"tags\":[\"engines\"]}");
        storeItem("i2", "Analytical notes", "Charles Babbage", 1837, "{\"tags\":[\"notes\"]}");
        storeItem("i3", "Bernoulli numbers", "Ada Lovelace", 1844, "{\"tags\":[\"engines\",\"numbers\"]}");

        // the system delivers the link to the running activity
        _main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("renvira://hashtag/engines")));
        // i1 and i3 carry the tag "engines" and i2 does not, so the tag view must list exactly two
        // items.
        waitFor(() -> _main.currentView() instanceof TagsListView && ((PdfListView) _main.currentView()).listedItems().length == 2);
        List<String> tagged = titles((PdfListView) _main.currentView());
        // Sorted first, so the check does not depend on the order the tag view lists them in.
        Collections.sort(tagged);
        assertEquals(Arrays.asList("Bernoulli numbers", "Difference engines"), tagged);
    }

    @Test
    public void pdfImportedAfterASmartListKeepsItsOwnData() throws Exception {
        signIn();
        Start.behindLicence(_server);
        ShadowStatFs.registerStats(_main.getFilesDir(), 262144, 262144, 262144); // 1 GB free for the imported file
        // Waits until the collections request has been seen and the sync manager is idle before
        // the tools are used.
        waitFor(() -> _server.requests("services.vendor.example/collections").size() > 0 && !RCSyncManager.defaultManager().isBusy());

        // a smart list made with the library's tools
        PdfListView lib = (PdfListView) _main.currentView();
        lib.getView().findViewById(R.id.pdflist_tools).performClick();
        tapPopupRow(R.string.smartlist_prop_create);
        // The smart-list dialog is found by its name field, since it has no title string to look
        // for.
        waitFor(() -> Start.dialogHolding(R.id.smartlistprops_list_edit_name) != null);
        Dialog props = Start.dialogHolding(R.id.smartlistprops_list_edit_name);
        ((TextView) props.findViewById(R.id.smartlistprops_list_edit_name)).setText("Forties");
        ((TextView) props.findViewById(R.id.smartlistprops_list_query_edit)).setText("year:[1840 TO 1849]");
        // Confirming with the name "Forties" and the query year:[1840 TO 1849] must bring a
        // smart-list view to the front.
        props.findViewById(R.id.smartlistprops_list_butt_ok).performClick();
        waitFor(() -> _main.currentView() instanceof CollectionSmartListView);
        // the sync sends it to the server
        waitFor(() -> _server.requests("sync.vendor.example/collections/u1/bulk").size() > 0 && !RCSyncManager.defaultManager().isBusy());
        // its removal asks with the smart-list message; cancelled
        _main.currentView().getView().findViewById(R.id.pdflist_tools).performClick();
        tapPopupRow(R.string.smartlist_prop_remove);
        String asked = Start.string(R.string.smartlist_remove_title);
        waitFor(() -> Start.dialog(asked) != null);
        List<String> ask = Start.texts(Start.dialog(asked));
        // The prompt must read message1, then the list's name in single quotes, then message2.
        assertTrue(ask.toString(), ask.contains(Start.string(R.string.smartlist_remove_message1) + " 'Forties' " + Start.string(R.string.smartlist_remove_message2)));
        // android.R.id.button2 is the negative button of an alert dialog, so the removal is
        // cancelled and the smart list stays.
        Start.dialog(asked).findViewById(android.R.id.button2).performClick();

        // a PDF opened with the app (ACTION_VIEW): imported into the library with its own title and no search
        File pdf = new File(System.getProperty("java.io.tmpdir"), "looms-" + System.nanoTime() + ".pdf");
        // System.nanoTime in the file name keeps files from earlier runs in the shared temp
        // directory from clashing.
        Files.write(pdf.toPath(), Start.pdf("On looms"));
        _main.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf"));
        // No item was stored in this test, so the first non-deleted item of u1 to appear is the
        // imported PDF.
        waitFor(() -> SQLDB.items().idVal(new HashMap<String, Object>(Map.of("collection_id", "u1", "deleted", 0))) != null);
        PdfDocObject doc = PdfDocManager.defaultManager().itemWithId(SQLDB.items().idVal(new HashMap<String, Object>(Map.of("collection_id", "u1", "deleted", 0))), 0).doc;
        RCJSONObject userData = doc.jsonData().jsonObjectFor("user_data");
        // The user data must hold "created" but neither a "title" nor a "search" entry.
        assertTrue(userData.toString(), userData.has("created") && !userData.has("title") && !userData.has("search"));
    }
}
