package com.renvira.mobile;

import static com.renvira.mobile.Start.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvira.androidcharts.BarView;
import android.view.ViewGroup;

import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.document.PdfDocView;
import com.renvira.mobile.itemviews.ItemBaseView;
import com.renvira.mobile.itemviews.ItemCommentView;
import com.renvira.mobile.itemviews.ItemInfoView;
import com.renvira.mobile.itemviews.ItemMetricsView;
import com.renvira.mobile.views.WebLoginView;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.listviews.PdfListView;
import com.renvira.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An item's details, notes, metrics, sharing and metadata matching, from MainActivity
 * after a sign-in through the server replacement; the item is stored as the app's sync stores it
 * and opened by a tap on its row of the library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ItemJobsTest {
    private static final String DOI = "10.5555/looms.1843", SYNC = "sync.vendor.example";
    private static StubServer _server;
    private static MainActivity _main;
    private static PdfDocManager.PdfDocPtr _docPtr; // held as the app's views hold it, so the item stays the one they show

    // the server replacement with the sample library, the app pointed at it
    @BeforeClass
    public static void setUp() throws Exception {
        _server = Start.startServer();
    }

    @AfterClass
    public static void tearDown() {
        _server.stop();
        System.clearProperty(StubServer.PROPERTY);
    }


    // signs in, stores one item of the server's library as sync stores it , and opens its details with a tap on its row of the library
    private static ItemInfoView openItem(StubServer _server) throws Exception {
        ActivityController<MainActivity> controller = Start.launch();
        _main = controller.get();
        if (Start.top() instanceof WebLoginView) Start.signIn(_server, controller, Start.EMAIL, Start.PASSWORD);
        waitFor(() -> _main.currentView() instanceof PdfListView);

        String text = "Looms and engines\nAda Lovelace, Scientific Memoirs (1843)";
        byte[] pdf = Start.pdf(text);
        JSONObject item = _server.addItem(Start.USER, new JSONObject().put("id", "i9")
                .put("article", new JSONObject().put("title", "Looms and engines").put("authors", new JSONArray().put("Ada Lovelace"))
                        .put("journal", "Scientific Memoirs").put("year", 1843))
                .put("ext_ids", new JSONObject().put("doi", DOI).put("pmid", "18431843"))
                .put("user_data", new JSONObject().put("tags", new JSONArray().put("looms")).put("rating", 3).put("notes", "woven by cards")));
        _server.addFile(Start.USER, "i9", "looms.pdf", pdf, text);
        // the article in the server's index: its metadata, citing articles, mentions and Altmetric data
        _server.addArticle(new JSONObject().put("doi", DOI).put("title", "Looms and engines").put("authors", new JSONArray().put("Ada Lovelace"))
                .put("journal", "Scientific Memoirs").put("year", 1843).put("abstract", "Cards and patterns")
                .put("metrics", new JSONArray().put(cite("On weaving engines", 1901)).put(cite("Punched cards", 1950)).put(cite("Jacquard looms", 1950)))
                .put("mentions", new JSONArray().put(cite("A blog on looms", 2020)))
                .put("altmetric", new JSONObject().put("altmetric_id", 4242).put("score", 12.7)));
        PdfDocObject.handleSyncData(RCJSONObject.create(item.toString()), new AtomicBoolean(), true);
        _docPtr = PdfDocManager.defaultManager().itemWithId("u1:i9", 0);

        PdfListView list = (PdfListView) _main.currentView();
        list.requestReloadView(_main);
        waitFor(() -> row(list.getView()) != null && Start.texts(row(list.getView())).contains("Looms and engines"));
        row(list.getView()).performClick();
        waitFor(() -> _main.currentView() instanceof ItemInfoView
                && _main.currentView().getView().findViewById(R.id.item_info_scroll).getVisibility() == View.VISIBLE);
        return (ItemInfoView) _main.currentView();
    }

    private static JSONObject cite(String title, int year) throws Exception {
        return new JSONObject().put("title", title).put("authors", new JSONArray().put("Charles Babbage")).put("year", year)
                .put("ext_ids", new JSONObject().put("doi", "10.5555/" + year + "." + title.length()));
    }

    private static PdfDocView row(View root) {
        if (root instanceof PdfDocView) return (PdfDocView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                PdfDocView v = row(((ViewGroup) root).getChildAt(i));
                if (v != null) return v;
            }
        return null;
    }

    // the tools button: shown only with change permission, which the inactive licence refuses
    private static int toolsVisibility(ItemBaseView view) {
        return view.getView().findViewById(R.id.item_info_toolbar_tools).getVisibility();
    }

    // the texts of the dialogs shown (since the last ShadowDialog.reset) that still show
    private static List<String> alertTexts() {
        List<String> res = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) res.addAll(Start.texts(dialog.getWindow().getDecorView()));
        return res;
    }

    // one test: the app's state lives on in the class's JVM, so the panes of one item are run in turn
    @Test
    public void detailsNotesShareAndMetricsOfAnItem() throws Exception {
        details(openItem(_server));
        share();
        metrics();
        link();
    }

    // the DOI's link on the details pane
    private void link() throws Exception {
        _main.currentView().getView().findViewById(R.id.item_toolbar_icon_main).performClick();
        waitFor(() -> _main.currentView() instanceof ItemInfoView && _main.currentView().getView() != null);
        ItemInfoView info = (ItemInfoView) _main.currentView();
        // the DOI's link: the app's browser asked to open the DOI's page
        List<Intent> browse = new ArrayList<>();
        LocalBroadcastManager.getInstance(_main).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { if ("StartBrowse".equals(i.getStringExtra("operation"))) browse.add(i); }
        }, new IntentFilter("appevent"));
        info.getView().findViewById(R.id.item_info_ident_doi).findViewById(R.id.item_info_ident_value).performClick();
        waitFor(() -> browse.size() == 1);
        assertEquals("https://dx.doi.org/" + Uri.encode(DOI), browse.get(0).getStringExtra("url"));
    }

    // details: the item's fields and ids, the DOI's link; rating, colour, tags and notes refused by the licence
    private void details(ItemInfoView info) throws Exception {
        List<String> texts = Start.texts(info.getView());
        for (String t : new String[]{"Looms and engines", "SCIENTIFIC MEMOIRS. 1843.", "Lovelace, Ada", "looms", "doi:" + DOI, "pmid:18431843"})
            assertTrue(texts.toString(), texts.contains(t));
        assertEquals(View.GONE, toolsVisibility(info));

        // rating, colour, tags: refused by the licence with the personal-library alert; nothing changes
        String refused = _main.getString(R.string.personal_notenabled_title);
        for (int id : new int[]{R.id.item_info_star_5, R.id.item_info_color, R.id.item_info_tags_add}) {
            ShadowDialog.reset();
            info.getView().findViewById(id).performClick();
            waitFor(() -> alertTexts().contains(refused));
        }
        assertEquals(3, (int) _docPtr.doc.getObjectValueInt("rating"));

        // notes: the notes pane shows them, its editor is disabled without change permission
        info.getView().findViewById(R.id.item_toolbar_icon_comment).performClick();
        waitFor(() -> _main.currentView() instanceof ItemCommentView);
        TextView notes = _main.currentView().getView().findViewById(R.id.item_comment_notes_text);
        waitFor(() -> notes.getText().toString().equals("woven by cards"));
        assertFalse(notes.isEnabled());
        assertEquals(0, _server.requests(SYNC + "/collections/u1/bulk").size());
    }

    // metrics: citations, mentions and Altmetric from the server replacement, the annual chart drawn from them
    private void metrics() throws Exception {
        _main.currentView().getView().findViewById(R.id.item_toolbar_icon_metrics).performClick();
        waitFor(() -> _main.currentView() instanceof ItemMetricsView
                && _main.currentView().getView().findViewById(R.id.metrics_graph_barcont) != null);
        View view = _main.currentView().getView();
        assertEquals("3", ((TextView) view.findViewById(R.id.metrics_button_citations_val)).getText().toString());
        assertEquals("12", ((TextView) view.findViewById(R.id.metrics_button_altmetrics_val)).getText().toString());
        List<String> texts = Start.texts(view);
        assertTrue(texts.toString(), texts.contains("On weaving engines Charles Babbage 1901"));

        // the annual chart: one bar a year, 1901 half as high as 1950 (one citing article against two)
        List<String> labels = new ArrayList<>();
        List<Float> heights = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) { heights.add(bottom - top); }
            @Override
            public void drawText(String text, float x, float y, Paint paint) { labels.add(text); }
        };
        BarView bars = view.findViewById(R.id.metrics_graph_barcont);
        bars.draw(canvas);
        assertEquals(Arrays.asList("1901", "1950"), labels);
        assertEquals(2, heights.size());
        assertEquals(2 * heights.get(0), heights.get(1), 0.01);
    }

    // share: the item's text only, as the licence refuses downloads (_canDownload), so the PDF is not offered
    private void share() throws Exception {
        _main.currentView().getView().findViewById(R.id.item_toolbar_icon_share).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("Looms and engines"));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
