package com.renvira.mobile;

import static com.renvira.mobile.Start.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.listviews.SearchProviderView;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.views.WebLoginView;
import com.renvira.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Search providers, discovery and import, each from MainActivity's start after a real
 * sign-in through the server replacement (whose licence stand-in refuses every licence).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchImportTest {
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

    // MainActivity's start, then the sign-in through WebLoginView (the test does the WebView's part)
    private void signIn() throws Exception {
        _main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebLoginView login = Robolectric.buildActivity(WebLoginView.class).setup().get();
        String redirect = _server.signIn(Settings.Companion.getLoginUri(false, login), "ada@mail.example", "secret");
        WebView webview = login.findViewById(R.id.weblogin2_webview);
        shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, redirect);
        waitFor(() -> Settings.Companion.isUserLogged());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return (T) f;
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    // the texts the list's rows show
    private static List<String> rows(Fragment list) {
        RecyclerView rv = list.getView().findViewById(R.id.pdflist_list);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 100000);
        List<String> out = new ArrayList<>();
        texts(rv, out);
        return out;
    }

    @Test
    public void searchOwnIndexPagedByScrollId() throws Exception {
        for (int i = 1; i <= 32; i++)
            _server.addArticle(new JSONObject().put("title", "Engine study " + i).put("authors", new org.json.JSONArray().put("Ada Lovelace"))
                    .put("doi", "10.1000/engine." + i).put("year", 1800 + i));
        signIn();

        // the search box's broadcast (SearchProviderMain): provider 2, the own index
        LocalBroadcastManager.getInstance(_main).sendBroadcast(new Intent("appevent").putExtra("operation", "StartSearch")
                .putExtra("provider", 2).putExtra("query", "engine study"));
        waitFor(() -> find(_main.getSupportFragmentManager(), SearchProviderView.class) != null);
        SearchProviderView view = find(_main.getSupportFragmentManager(), SearchProviderView.class);
        RecyclerView list = view.getView().findViewById(R.id.pdflist_list);
        // the first page: 30 temporary items and the "more" cell
        waitFor(() -> list.getAdapter().getItemCount() == 31 && rows(view).contains("More results"));
        assertEquals("Engine study 1", itemWithDoi("10.1000/engine.1").getObjectValue("title"));
        StubServer.Request first = _server.requests("services.vendor.example/articles/search").get(0);
        assertTrue(first.query.startsWith("query=engine%20study&order=desc&sort_by=relevance&size=30"));

        // the "more" cell asks for the next page by the scroll id the first page gave (a tap while
        // the view's repeated first search still runs is dropped, and the cell reads "More results"
        // again when that search ends, so it is tapped again then; while it reads "Getting", not)
        waitFor(() -> {
            if (_server.requests("services.vendor.example/articles/search").stream().anyMatch(r -> r.query.startsWith("scroll_id="))) return true;
            rows(view);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView more = list.getChildAt(i).findViewById(R.id.pdflist_item_more);
                if (more.isShown() && more.getText().toString().equals(_main.getString(R.string.pdflist_more_results))) more.performClick();
            }
            return false;
        });
        waitFor(() -> list.getAdapter().getItemCount() == 32);
    }

    // the stored item with this DOI (the temporary items a search lists are rows of the items table)
    private static PdfDocObject itemWithDoi(String doi) {
        String id = SQLDB.items().idVal(new HashMap<String, Object>(Map.of("doi", doi, "deleted", 0)));
        return id == null ? null : PdfDocManager.defaultManager().itemWithId(id, -1).doc;
    }

    private static int listed(Fragment view) {
        return ((RecyclerView) view.getView().findViewById(R.id.pdflist_list)).getAdapter().getItemCount();
    }

    private SearchProviderView startSearch(int provider, String query) throws Exception {
        SearchProviderView before = find(_main.getSupportFragmentManager(), SearchProviderView.class);
        LocalBroadcastManager.getInstance(_main).sendBroadcast(new Intent("appevent").putExtra("operation", "StartSearch")
                .putExtra("provider", provider).putExtra("query", query));
        waitFor(() -> find(_main.getSupportFragmentManager(), SearchProviderView.class) != before);
        return find(_main.getSupportFragmentManager(), SearchProviderView.class);
    }

    @Test
    public void pubmedSearchAndDoiQuery() throws Exception {
        _server.addArticle(new JSONObject().put("title", "The analytical engine").put("authors", new JSONArray().put("Ada Lovelace"))
                .put("doi", "10.1000/ae.1").put("pmid", "1843").put("journal", "Notes").put("year", 1843));
        _server.addArticle(new JSONObject().put("title", "Difference engines").put("authors", new JSONArray().put("Charles Babbage"))
                .put("doi", "10.1000/de.2").put("year", 1822).put("publisher", "Royal Society").put("volume", "4").put("issue", "2"));
        signIn();

        // PubMed: esearch keeps the hits, efetch gives their XML; the hit keeps its PMID and DOI
        SearchProviderView pubmed = startSearch(1, "analytical engine");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // (the view's first search may run twice: onResume's reload, then its delayed start when the first ended within 200 ms)
        waitFor(() -> listed(pubmed) == 1 && itemWithDoi("10.1000/ae.1") != null
                && _server.requests("eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi").size() == _server.requests("eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi").size());
        int esearches = _server.requests("eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi").size();
        PdfDocObject hit = itemWithDoi("10.1000/ae.1");
        assertEquals("The analytical engine", hit.getObjectValue("title"));
        assertEquals("1843", hit.getObjectValue("pmid"));
        assertTrue(hit.isSearchItem());

        // a DOI typed as the query goes to Crossref first, and its article is listed without asking PubMed
        SearchProviderView doi = startSearch(1, "10.1000/de.2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> listed(doi) == 1 && itemWithDoi("10.1000/de.2") != null);
        assertTrue(_server.requests("www.crossref.org/openurl").get(0).query.startsWith("id=doi:10.1000%2Fde.2&"));
        assertEquals(esearches, _server.requests("eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi").size());
        assertEquals("Difference engines", itemWithDoi("10.1000/de.2").getObjectValue("title"));
        assertEquals("Royal Society", itemWithDoi("10.1000/de.2").getObjectValue("publisher"));
        assertEquals("4", itemWithDoi("10.1000/de.2").getObjectValue("volume"));
        assertEquals("2", itemWithDoi("10.1000/de.2").getObjectValue("issue"));
    }
}
