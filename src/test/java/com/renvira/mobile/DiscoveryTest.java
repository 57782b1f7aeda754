package com.renvira.mobile;

import static com.renvira.mobile.Start.string;
import static com.renvira.mobile.Start.tap;
import static com.renvira.mobile.Start.titles;
import static com.renvira.mobile.Start.waitFor;
import static com.renvira.mobile.Start.withText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvira.mobile.customcontrols.CustomMenuItem;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.listviews.OrganizationSearchView;
import com.renvira.mobile.listviews.PdfListView;
import com.renvira.mobile.listviews.RecomendationsListView;
import com.renvira.mobile.listviews.SearchProviderView;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.search.RecommsSearchRequest;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sync.RCSyncManager;
import com.renvira.mobile.views.OrgLandingPageView;
import com.renvira.mobile.views.ViewFragment;
import com.renvira.mobile.views.WebDownloadView;
import com.renvira.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The discovery jobs: organization search, discover and join, recommendations, web
 * browse and import, leaving a collection. Each test starts at MainActivity with the server
 * replacement running and renvira.server set, signs in through WebLoginView, and does only the
 * host's part (the WebView's callbacks, taps, an intent the system delivers). The licence
 * stand-in refuses every licence, so where a job meets a licence check its refusal is the result.
 */
@RunWith(FreshProcess.class)
public class DiscoveryTest {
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


    private void signIn() throws Exception {
        _main = Start.signIn(_server).get();
        waitFor(() -> _server.requests("services.vendor.example/users/info_mobile").size() >= 2);
    }

    private ViewFragment active() {
        return _main.activeView();
    }

    // the message of the alert on screen, or null
    private static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private int items(String collId) {
        return SQLDB.items().rowidsVal(new HashMap<String, Object>(Map.of("collection_id", collId, "deleted", 0))).size();
    }

    @Test
    public void sharedLinkOpensWebImportAndSavingIsRefused() throws Exception {
        String page = "https://journal.example/articles/7", pdf = "https://journal.example/articles/7.pdf";
        _server.putPage(page, "text/html", ("<html><title>On looms</title><a href=\"" + pdf + "\">PDF</a></html>").getBytes("UTF-8"));
        _server.putPage(pdf, "application/pdf", Start.pdf("On looms"));
        signIn();
        int before = items(Start.USER);

        // a link shared with the app (ACTION_SEND text/plain): the web view in import mode loads it
        _main.onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, page));
        waitFor(() -> active() instanceof WebDownloadView && active().getView() != null);
        View view = active().getView();
        WebView web = view.findViewById(R.id.webdownload_webview);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertEquals("journal.example", ((TextView) view.findViewById(R.id.webdownload_title)).getText().toString());
        assertNotNull(withText(view.findViewById(R.id.webdownload_close), string(R.string.save)));

        // the WebView's part: the page loads and shows its title, then the reader follows its PDF link;
        // without a licence the web filter lets the WebView load it as a page (no PDF check, no download)
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, page, null);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "On looms");
        client.onPageFinished(web, page);
        assertEquals(page, ((TextView) view.findViewById(R.id.webdownload_address)).getText().toString());
        assertEquals(false, client.shouldOverrideUrlLoading(web, pdf));

        // saving the page as a reference (the close button, which reads Save in import mode) meets the licence check
        view.findViewById(R.id.webdownload_close).performClick();
        waitFor(() -> string(R.string.personal_notenabled_message).equals(alert()));
        assertEquals(before, items(Start.USER));
        // and the app never fetched the PDF
        assertEquals(0, _server.requests("journal.example/articles/7.pdf").size());
    }

    // collections as the sync stores them (the sync itself stops at the licence), then the menu rebuilt as after a sync
    private static void storeCollections(String json) throws Exception {
        CollectionObject.processCollections(RCJSONObject.create("{\"collections\":" + json + "}"));
        Notifications.defaultNot().notify("menu:reload", "*", new HashMap<String, Object>(Map.of("clear", true)));
    }

    // the menu row of the view type (the menu's list laid out in full)
    private View menuRow(int type) {
        ViewGroup list = (ViewGroup) laidOut(_main.findViewById(R.id.leftmenu_list));
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof CustomMenuItem && ViewTypeImpl.viewType(((CustomMenuItem) list.getChildAt(i)).userViewId) == type) return list.getChildAt(i);
        return null;
    }

    private void tapMenuRow(int type) throws Exception {
        waitFor(() -> menuRow(type) != null);
        menuRow(type).performClick();
    }

    // taps the row of the latest popup that shows the text
    private static void tapPopupRow(String text) throws Exception {
        tap(Start::popup, text);
    }

    private static final String LIBRARY = "{\"id\":\"u1\",\"name\":\"My library\",\"status\":\"active\",\"web_only\":false,\"shared\":false,\"role\":\"owner\",\"user\":{\"role\":\"owner\"}}";

    @Test
    public void leavingASharedCollectionIsNotOffered() throws Exception {
        _server.addUser("u2", "Charles Babbage", "charles@mail.example", "engine");
        _server.addCollection("c2", "Engines club", "u2");
        _server.addMember("c2", Start.USER, "member");
        signIn();
        storeCollections("[" + LIBRARY + ",{\"id\":\"c2\",\"name\":\"Engines club\",\"status\":\"active\",\"web_only\":false,\"shared\":true,"
                + "\"role\":\"member\",\"user\":{\"role\":\"member\",\"can_leave\":true,\"can_read\":true}}]");

        // the shared collection's menu row: without a licence it cannot be read, so its view (whose
        // tools would offer "Leave collection" only with a licence too) does not open; the tap gets the
        // shared-collections refusal, and the members list is never asked for
        Start.tapMenuRow("Engines club");
        waitFor(() -> string(R.string.shared_notenabled_message).equals(alert()));
        assertTrue(!_main.activeType().contains("c2"));
        assertEquals(0, _server.requests("services.vendor.example/collections/c2/members").size());
        assertEquals(0, _server.requests("services.vendor.example/collections/c2/leave").size());
    }

    // lays the list out (1080 x 5000 px), so its rows exist
    private static View laidOut(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    @Test
    public void organizationDiscoverSearchAndJoin() throws Exception {
        _server.user(Start.USER).put("organization_id", 7).put("organization_name", "Analytical Society")
                .put("organization_logo_url", "https://services.vendor.example/logos/7.png");
        _server.addUser("u2", "Charles Babbage", "charles@mail.example", "engine");
        _server.addCollection("o1", "Society papers", "u2").put("organization_id", 7).put("shared", true);
        _server.addMember("o1", Start.USER, "member");
        _server.addItem("o1", new JSONObject().put("article", new JSONObject().put("title", "Engine notes").put("authors", new JSONArray().put("Charles Babbage")).put("year", 1834)));
        _server.addItem("o1", new JSONObject().put("article", new JSONObject().put("title", "Weaving patterns").put("authors", new JSONArray().put("Joseph Jacquard")).put("year", 1804)));
        _server.addCollection("o2", "Engines club", "u2").put("organization_id", 7).put("discoverable", true).put("description", "Talks on engines");
        _server.addCollection("o3", "Looms circle", "u2").put("organization_id", 7).put("discoverable", true).put("description", "Punched cards");
        signIn();
        storeCollections("[" + LIBRARY + ",{\"id\":\"o1\",\"name\":\"Society papers\",\"status\":\"active\",\"web_only\":false,\"shared\":true,"
                + "\"organization_id\":7,\"role\":\"member\",\"user\":{\"role\":\"member\"}}]");
        waitFor(() -> Start.menuRow("Society papers") != null); // the menu rebuilt, which a search started meanwhile may meet half cleared

        // the licence's organization_search is off: the own-index search offers no organization switch (provider 4)
        LocalBroadcastManager.getInstance(_main).sendBroadcast(new Intent("appevent")
                .putExtra("operation", "StartSearch").putExtra("provider", 2).putExtra("query", "engine"));
        waitFor(() -> active() instanceof SearchProviderView && active().getView() != null);
        assertEquals(View.GONE, active().getView().findViewById(R.id.pdflist_onlinettype).getVisibility());

        // the organization's section of the menu: Discover lists the discoverable collections
        tapMenuRow(46);
        waitFor(() -> active() instanceof OrgLandingPageView
                && withText(laidOut(active().getView().findViewById(R.id.org_landing_list)), "Talks on engines") != null);
        View landing = active().getView();
        assertTrue(_server.requests("services.vendor.example/collections/discoverable").get(0).query.startsWith("page=1&per="));
        assertNotNull(withText(landing, "Looms circle"));
        Start.run(2); // the logo the server does not have is asked for once, not again at each redraw
        assertEquals(1, _server.requests("services.vendor.example/logos/7.png").size());

        // the organization search field keeps its query while the collections are filtered and reloaded
        ((TextView) landing.findViewById(R.id.org_landing_searchitem_edit)).setText("engine");
        ((TextView) landing.findViewById(R.id.org_landing_libbrowse_edit)).setText("club");
        tap(landing, string(R.string.organization_page_reload));
        waitFor(() -> withText(laidOut(landing.findViewById(R.id.org_landing_list)), "Looms circle") == null
                && withText(landing, "Talks on engines") != null);
        tap(landing, string(R.string.organization_page_search));
        waitFor(() -> active() instanceof OrganizationSearchView
                && titles((PdfListView) active()).equals(Arrays.asList("Engine notes")));
        assertTrue(_server.requests("sync.vendor.example/organizations/search").get(0).query.startsWith("query=engine&sort[]="));

        // back to Discover, then Join: the server adds the user, the app stores the collection and opens it
        tapMenuRow(46);
        waitFor(() -> active() instanceof OrgLandingPageView);
        tap(laidOut(active().getView().findViewById(R.id.org_landing_list)), string(R.string.organization_page_join));
        waitFor(() -> _main.activeType() != null && _main.activeType().contains("o2") && CollectionObject.collectionForId("o2", -1) != null);
        assertEquals(1, _server.requests("services.vendor.example/collections/o2/join_discoverable").size());
        assertEquals("Engines club", CollectionObject.collectionForId("o2", -1).getObjectValue("name"));
    }

    @Test
    public void recommendationsAreRefusedWithoutLicence() throws Exception {
        _server.addArticle(new JSONObject().put("title", "Engines of the future").put("doi", "10.1000/future.1").put("year", 1850));
        signIn();
        storeCollections("[" + LIBRARY + "]");

        // the menu's Recommendations row is disabled when the library cannot be changed; its tap gets the refusal
        tapMenuRow(9);
        waitFor(() -> string(R.string.personal_notenabled_message).equals(alert()));
        Start.run(0.5);
        assertTrue(!(active() instanceof RecomendationsListView));
        assertEquals(0, _server.requests("sync.vendor.example/items/recommendations").size());
    }

    @Test
    public void recommendationsSortedByYearAscending() throws Exception {
        _server.addArticle(new JSONObject().put("title", "Engines of the future").put("doi", "10.1000/future.1").put("year", 1850));
        _server.addArticle(new JSONObject().put("title", "On looms").put("doi", "10.1000/looms.2").put("year", 1804));
        _server.addArticle(new JSONObject().put("title", "Difference engines").put("doi", "10.1000/difference.3").put("year", 1822));
        signIn();
        Start.behindLicence(_server);
        waitFor(() -> _server.requests("services.vendor.example/collections").size() > 0 && !RCSyncManager.defaultManager().isBusy());

        // the menu's Recommendations, sorted by year of publication, then ascending
        tapMenuRow(9);
        waitFor(() -> active() instanceof RecomendationsListView && ((PdfListView) active()).listedItems().length == 3);
        PdfListView view = (PdfListView) active();
        view.getView().findViewById(R.id.pdflist_sorttype).performClick();
        tapPopupRow(string(R.string.search_searchby_yearpub));
        waitFor(() -> titles(view).equals(Arrays.asList("Engines of the future", "Difference engines", "On looms")));
        view.getView().findViewById(R.id.pdflist_sorttype).performClick();
        tapPopupRow(string(R.string.list_sort_asc));
        waitFor(() -> titles(view).equals(Arrays.asList("On looms", "Difference engines", "Engines of the future")));
        assertTrue(_server.requests("sync.vendor.example/items/recommendations").stream().anyMatch(r -> r.query.contains("&order=asc&sort_by=year")));

        // the collection's recommendations from a date on
        RecommsSearchRequest.requestForCollection("u1", 3, 0, "1820-01-01", "", 0, null, 20, null).startBlocked();
        assertTrue(_server.requests("sync.vendor.example/items/recommendations").stream().anyMatch(r -> r.query.contains("&from_date=1820-01-01")));
    }
}
