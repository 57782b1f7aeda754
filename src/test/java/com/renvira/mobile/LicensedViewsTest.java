package com.renvira.mobile;

import static com.renvira.mobile.Start.expandMenuRow;
import static com.renvira.mobile.Start.menuRow;
import static com.renvira.mobile.Start.string;
import static com.renvira.mobile.Start.tap;
import static com.renvira.mobile.Start.tapMenuRow;
import static com.renvira.mobile.Start.titles;
import static com.renvira.mobile.Start.waitFor;
import static com.renvira.mobile.Start.withText;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomMenuItem;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.document.PdfDocView;
import com.renvira.mobile.itemviews.ItemInfoView;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.listviews.MyCollectionView;
import com.renvira.mobile.listviews.PdfListView;
import com.renvira.mobile.listviews.TagsListView;
import com.renvira.mobile.misc.HelpOverlay;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sync.RCSyncManager;
import com.renvira.mobile.views.MenuControl;
import com.renvira.mobile.views.OrgLandingPageView;
import com.renvira.mobile.views.WebDownloadView;
import com.renvira.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The library's views with an active licence, begun behind the licence check (Start.behindLicence)
 * on the sample library, a tablet in landscape: a tag added in the app, multi-select downloads,
 * web import of shared pages, the full-text consent and Discover.
 */
@RunWith(FreshProcess.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LicensedViewsTest {
    private StubServer _server;
    private ActivityController<MainActivity> _controller;
    private MainActivity _main;

    @After
    public void tearDown() {
        _server.stop();
        System.clearProperty(StubServer.PROPERTY);
    }

    // signed in, behind the licence check, the library listing its three items, the first-run tour closed as a user closes it
    private void begin(StubServer server) throws Exception {
        _server = server;
        _controller = Start.signInBehindLicence(_server);
        _main = _controller.get();
        waitFor(() -> _main.currentView() instanceof MyCollectionView && ((PdfListView) _main.currentView()).listedItems().length == 3);
        waitFor(() -> HelpOverlay.defaultOverlay().shown());
        ViewGroup layout = _main.findViewById(R.id.main_layout);
        tap(layout.getChildAt(layout.getChildCount() - 1), "Close");
        waitFor(() -> !HelpOverlay.defaultOverlay().shown());
    }

    // the library's row of the item, once its title shows
    private PdfDocView row(String title) throws Exception {
        PdfListView lib = (PdfListView) _main.currentView();
        waitFor(() -> Start.row(lib, title) != null);
        return Start.row(lib, title);
    }

    private static int consentDialogs() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && Start.texts(d).contains(string(R.string.fulltext_info_title))) n++;
        return n;
    }

    @Test
    public void tagAddedInTheAppListsItsItems() throws Exception {
        begin(Start.startServer());
        // the item's details: a new tag
        row("On the analytical engine").performClick();
        waitFor(() -> _main.activeView() instanceof ItemInfoView && _main.activeView().getView() != null);
        _main.activeView().getView().findViewById(R.id.item_info_tags_add).performClick();
        waitFor(() -> Start.dialogHolding(R.id.tags_props_edit_name) != null);
        Dialog tags = Start.dialogHolding(R.id.tags_props_edit_name);
        ((TextView) tags.findViewById(R.id.tags_props_edit_name)).setText("estuaries");
        tags.findViewById(R.id.tags_props_add).performClick();
        tags.findViewById(R.id.tags_props_done).performClick();
        // the next sync pass (the change is due 2 s after it is made) pushes it; its answer stores the item's tags anew
        Start.run(2.5);
        RCSyncManager.defaultManager().startSyncWorker(0);
        waitFor(() -> _server.requests("sync.vendor.example/collections/u1/bulk").size() >= 1 && !RCSyncManager.defaultManager().isBusy());
        // the tag's menu row lists the item
        expandMenuRow(string(R.string.menu_allpapers));
        tapMenuRow(string(R.string.menu_tags));
        tapMenuRow("estuaries");
        waitFor(() -> _main.currentView() instanceof TagsListView
                && titles((PdfListView) _main.currentView()).equals(Arrays.asList("On the analytical engine")));
    }

    @Test
    public void multiSelectDownloadsPdfs() throws Exception {
        begin(Start.startServer());
        // the full-text consent that the first pass asks (the sync jobs wait for it): "Not now"
        waitFor(() -> consentDialogs() == 1);
        Start.answer(string(R.string.fulltext_info_title), android.R.id.button2);
        // the device's part: free space on its data disk (1 GB)
        ShadowStatFs.registerStats(_main.getFilesDir(), 262144, 262144, 262144);
        PdfListView lib = (PdfListView) _main.currentView();
        // two right swipes start the multi-select; every row is selected
        row("A difference engine").swipedRight();
        row("A difference engine").swipedRight();
        waitFor(() -> MainActivity.multipleSel().selStarted(lib.viewId()));
        for (String title : new String[]{"A difference engine", "Notes on Bernoulli numbers", "On the analytical engine"})
            if (!MainActivity.multipleSel().isSelected(lib.viewId(), SQLDB.items().idVal(new HashMap<String, Object>(Map.of("title", title, "deleted", 0)))))
                row(title).findViewById(R.id.pdflist_item_mselect).performClick();
        View bar = lib.getView().findViewById(R.id.pdflist_multiselect_container);
        waitFor(() -> Start.texts(bar).contains(string(R.string.mselect_download)));
        // "Download PDFs" fetches each item's PDF
        tap(bar, string(R.string.mselect_download));
        waitFor(() -> _server.requests("sync.vendor.example/collections/u1/items/").stream().filter(r -> r.path.endsWith("/download")).count() == 3);
        for (int row : lib.listedItems()) {
            PdfDocObject doc = PdfDocManager.defaultManager().itemWithRowId(row, 0).doc;
            waitFor(() -> doc.docStatus() == PdfDocObject.PdfStatusReady);
        }
    }

    // the menu's share rows as an earlier session stored them, read by a MainActivity started anew
    private void relaunchWithSharedPage(String title, String url) throws Exception {
        _controller.pause().stop().destroy();
        MenuControl.Info shared = new MenuControl.Info();
        shared.title = title;
        shared.viewid = ViewTypeImpl.collSubViewId("", "", 27, "0");
        shared.menuicon = "shared_regular";
        shared.remove = 1;
        shared.uri = url;
        RCJSONObject items = new RCJSONObject();
        items.putObject(shared.viewid, shared.toRCJSON());
        items.putObject("providerCounter", 1);
        Settings.Companion.setUserDict("menuitems", items, "all", false);
        _controller = Start.launch();
        _main = _controller.get();
    }

    // the titles of the items beside the sample library's three
    private static List<String> importedTitles() {
        List<String> res = new ArrayList<>();
        for (RCJSONObject item : SQLDB.items().dictVals(null, new HashSet<>(Arrays.asList("title")), null)) res.add(item.stringForKey("title"));
        res.removeAll(Arrays.asList("On the analytical engine", "Notes on Bernoulli numbers", "A difference engine"));
        return res;
    }

    @Test
    public void webImportKeepsEachSharedPageAndItsTitle() throws Exception {
        String earlier = "https://journal.example/articles/7", page = "https://press.example/papers/9", pdf = "https://press.example/papers/9.pdf";
        StubServer server = Start.startServer();
        server.putPage(earlier, "text/html", "<html><title>On looms</title></html>".getBytes("UTF-8"));
        server.putPage(page, "text/html", ("<html><title>On tides</title><a href=\"" + pdf + "\">PDF</a></html>").getBytes("UTF-8"));
        server.putPage(pdf, "application/pdf", Start.pdf("On tides\nin estuaries"));
        begin(server);
        relaunchWithSharedPage("journal.example", earlier);

        // a page shared now opens in its own import view, with a menu row of its own
        _main.onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, page));
        waitFor(() -> _main.activeView() instanceof WebDownloadView && _main.activeView().getView() != null
                && page.equals(shadowOf((WebView) _main.activeView().getView().findViewById(R.id.webdownload_webview)).getLastLoadedUrl()));
        View view = _main.activeView().getView();
        WebView web = view.findViewById(R.id.webdownload_webview);
        // the WebView's part: the page loads with its title, the reader follows its PDF link, which the app imports
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, page, null);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "On tides");
        client.onPageFinished(web, page);
        client.shouldOverrideUrlLoading(web, pdf);
        waitFor(() -> importedTitles().size() == 1);
        // the item takes the page's title as the WebView tells it (Robolectric's WebView tells its URL), not its file's name
        assertEquals(Arrays.asList(web.getTitle()), importedTitles());

        // the earlier share's row still opens its own page
        waitFor(() -> menuRow(string(R.string.menu_shared)) != null);
        if (menuRow("journal.example") == null) expandMenuRow(string(R.string.menu_shared));
        waitFor(() -> menuRow("press.example") != null);
        tapMenuRow("journal.example");
        waitFor(() -> _main.activeView() instanceof WebDownloadView && _main.activeView().getView() != null
                && earlier.equals(((TextView) _main.activeView().getView().findViewById(R.id.webdownload_address)).getText().toString()));
        assertEquals(earlier, shadowOf((WebView) _main.activeView().getView().findViewById(R.id.webdownload_webview)).getLastLoadedUrl());
    }

    @Test
    public void fullTextAskedOnceAndDiscoverShowsItsHints() throws Exception {
        StubServer server = Start.startServer();
        server.user(Start.USER).put("organization_id", 7).put("organization_name", "Analytical Society");
        server.addUser("u2", "Charles Babbage", "charles@mail.example", "engine");
        server.addCollection("o1", "Society papers", "u2").put("organization_id", 7);
        server.addMember("o1", Start.USER, "member");
        server.addCollection("o2", "Engines club", "u2").put("organization_id", 7).put("discoverable", true).put("description", "Talks on engines");
        begin(server);

        // the first pass asked for full-text consent; a further pass while it is open does not ask again
        waitFor(() -> consentDialogs() == 1 && !RCSyncManager.defaultManager().isBusy());
        RCSyncManager.defaultManager().startSyncWorker(0);
        waitFor(() -> !RCSyncManager.defaultManager().isBusy());
        Start.run(0.1);
        assertEquals(1, consentDialogs());
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();

        // Discover: the two search fields show their hints
        ListView menu = _main.findViewById(R.id.leftmenu_list);
        waitFor(() -> {
            for (int i = 0; i < menu.getChildCount(); i++)
                if (menu.getChildAt(i) instanceof CustomMenuItem && ViewTypeImpl.viewType(((CustomMenuItem) menu.getChildAt(i)).userViewId) == 46) {
                    menu.getChildAt(i).performClick();
                    return true;
                }
            return false;
        });
        waitFor(() -> _main.activeView() instanceof OrgLandingPageView && withText(_main.activeView().getView(), "Talks on engines") != null);
        View landing = _main.activeView().getView();
        assertEquals(string(R.string.organization_page_searchpl), ((TextView) landing.findViewById(R.id.org_landing_searchitem_edit)).getHint().toString());
        assertEquals(string(R.string.organization_page_libsearchpl), ((TextView) landing.findViewById(R.id.org_landing_libbrowse_edit)).getHint().toString());
    }
}
