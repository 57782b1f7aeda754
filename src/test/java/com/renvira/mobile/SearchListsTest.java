package com.renvira.mobile;

import static com.renvira.mobile.Start.titles;
import static com.renvira.mobile.Start.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvira.mobile.listviews.PdfListView;
import com.renvira.mobile.listviews.SearchProviderView;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.Arrays;

/**
 * The search providers' lists, from MainActivity after a sign-in through the server replacement:
 * what each search lists.
 */
@RunWith(FreshProcess.class)
public class SearchListsTest {
    private StubServer _server;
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

    // a query typed into the list's search box and sent with the keyboard's search key
    private static void search(PdfListView view, String query) {
        TextView box = view.getView().findViewById(R.id.pdflist_edittext_edit);
        box.setText(query);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Whether a thread (in the given state, or any) runs the given method. */
    private static boolean inThread(String method, Thread.State state) {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> (state == null || t.getKey().getState() == state)
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().equals(method)));
    }

    @Test
    public void pubmedSearchesListTheirOwnHits() throws Exception {
        _server.addArticle(new JSONObject().put("title", "The analytical engine").put("authors", new JSONArray().put("Ada Lovelace"))
                .put("doi", "10.1000/ae.1").put("pmid", "1843").put("year", 1843));
        _server.addArticle(new JSONObject().put("title", "Difference engines").put("authors", new JSONArray().put("Charles Babbage"))
                .put("doi", "10.1000/de.2").put("pmid", "1822").put("year", 1822));
        _main = Start.signIn(_server).get();
        waitFor(() -> _server.requests("services.vendor.example/users/info_mobile").size() >= 2);

        // the search box's broadcast (SearchProviderMain): PubMed
        LocalBroadcastManager.getInstance(_main).sendBroadcast(new Intent("appevent").putExtra("operation", "StartSearch")
                .putExtra("provider", 1).putExtra("query", "analytical"));
        waitFor(() -> _main.activeView() instanceof SearchProviderView && titles((SearchProviderView) _main.activeView()).equals(Arrays.asList("The analytical engine")));
        SearchProviderView view = (SearchProviderView) _main.activeView();

        // the view's first search may run again on its delayed start (200 ms): that fetch ends first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> !inThread("fetchListValues", null));

        // a new search in the same list shows its own hit, not the earlier one, also when the list's rows are
        // read while that search clears the earlier rows (the database held for it at that point): its
        // rows take the numbers of the deleted ones
        synchronized (SQLDB.locker()) {
            search(view, "difference");
            waitFor(() -> inThread("clearSearchItems", Thread.State.BLOCKED));
            titles(view);
        }
        waitFor(() -> titles(view).equals(Arrays.asList("Difference engines")));

        // a title with an ampersand (its XML text read in several pieces) is listed whole
        _server.addArticle(new JSONObject().put("title", "Engines & looms").put("authors", new JSONArray().put("Joseph Jacquard"))
                .put("doi", "10.1000/el.4").put("pmid", "1804").put("year", 1804));
        search(view, "looms");
        waitFor(() -> titles(view).size() == 1 && titles(view).get(0) != null && !titles(view).equals(Arrays.asList("Difference engines")));
        assertEquals(Arrays.asList("Engines & looms"), titles(view));

        // a DOI that Crossref does not know: PubMed is asked for it, and the search ends without hits
        search(view, "10.1000/unknown.3");
        waitFor(() -> Start.texts(view.getView()).contains(_main.getString(R.string.search_messsage_noarts)));
        assertTrue(_server.requests("www.crossref.org/openurl").get(0).query.startsWith("id=doi:10.1000%2Funknown.3&"));
        assertTrue(_server.requests("eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi").stream().anyMatch(r -> r.query.contains("10.1000%2Funknown.3")));
        assertEquals(0, view.listedItems().length);
    }
}
