package com.renvira.mobile;

import static com.renvira.mobile.Start.waitFor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.document.PdfDocView;
import com.renvira.mobile.itemviews.ItemAnnotsView;
import com.renvira.mobile.itemviews.ItemInfoView;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.listviews.PdfListView;
import com.renvira.mobile.pdfviewer.PdfReaderView;
import com.renvira.mobile.views.WebLoginView;
import com.renvira.stubserver.StubServer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The jobs ItemJobsTest leaves: an item's download from the cloud (its metadata refreshed
 * on the way) and its reading, its annotations list, and the Dimensions numbers of the reader's
 * metrics pane, from MainActivity after a sign-in through the server replacement. The item is stored
 * as the app's sync stores it, without its file, and opened by a tap on its library row. (Resync and
 * match are offered only in the tools popup and the match button, both hidden without a licence.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ItemMoreJobsTest {
    private static final String DOI = "10.5555/looms.1843", SYNC = "sync.vendor.example", SERVICES = "services.vendor.example";
    private static StubServer _server;
    private static MainActivity _main;
    private static PdfDocManager.PdfDocPtr _docPtr; // held as the app's views hold it, so the item stays the one they show
    private static byte[] _pdf;

    @BeforeClass
    public static void setUp() throws Exception {
        _server = Start.startServer();
    }

    @AfterClass
    public static void tearDown() {
        _server.stop();
        System.clearProperty(StubServer.PROPERTY);
    }


    // signs in, stores an item of the server's library (two pages, one highlight on page 2) as sync stores it, and opens its details with a tap on its row
    private static ItemInfoView openItem() throws Exception {
        // the host's part: the device's storage has room (Robolectric's file system reports none)
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        ShadowStatFs.registerStats(files, 1 << 20, 1 << 19, 1 << 19);
        ActivityController<MainActivity> controller = Start.launch();
        _main = controller.get();
        if (Start.top() instanceof WebLoginView) Start.signIn(_server, controller, Start.EMAIL, Start.PASSWORD);
        waitFor(() -> _main.currentView() instanceof PdfListView);

        String text = "Looms and engines\nAda Lovelace, Scientific Memoirs (1843)";
        _pdf = twoPages(Start.pdf(text), Start.pdf("The engine weaves patterns"));
        JSONObject item = _server.addItem(Start.USER, new JSONObject().put("id", "i9")
                .put("article", new JSONObject().put("title", "Looms and engines").put("authors", new JSONArray().put("Ada Lovelace"))
                        .put("journal", "Scientific Memoirs").put("year", 1843))
                .put("ext_ids", new JSONObject().put("doi", DOI))
                .put("user_data", new JSONObject().put("tags", new JSONArray().put("looms"))));
        String hash = _server.addFile(Start.USER, "i9", "looms.pdf", _pdf, text);
        item.getJSONObject("user_data").put("annotations", new JSONArray().put(new JSONObject().put("id", "a1").put("type", "highlight")
                .put("sha256", hash).put("page_start", 1).put("page_end", 1).put("rects", new JSONArray().put(new JSONArray().put(72).put(695).put(160).put(16)))
                .put("text", "weaves patterns").put("note", "cards drive the loom").put("color_id", 1).put("user_name", "Ada Lovelace")
                .put("created", "2024-03-01T10:00:00Z").put("modified", "2024-03-01T10:00:00Z")));
        _server.addArticle(new JSONObject().put("doi", DOI).put("title", "Looms and engines").put("authors", new JSONArray().put("Ada Lovelace"))
                .put("journal", "Scientific Memoirs").put("year", 1843).put("abstract", "Cards and patterns")
                .put("dimensions", new JSONObject().put("doi", DOI).put("times_cited", 41.2).put("recent_citations", 7)));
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

    // a PDF of the pages of two one-page PDFs
    private static byte[] twoPages(byte[] first, byte[] second) throws Exception {
        try (PDDocument doc = Loader.loadPDF(first); PDDocument more = Loader.loadPDF(second)) {
            doc.importPage(more.getPage(0));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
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

    private static PdfReaderView reader(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            if (f instanceof PdfReaderView) return (PdfReaderView) f;
            PdfReaderView inner = reader(f.getChildFragmentManager());
            if (inner != null) return inner;
        }
        return null;
    }

    // the reader, once its document is open
    private static PdfReaderView openReader() throws Exception {
        waitFor(() -> {
            PdfReaderView r = reader(_main.getSupportFragmentManager());
            return r != null && r.getPDFFragment() != null && r.getPDFFragment().getDocument() != null;
        });
        return reader(_main.getSupportFragmentManager());
    }

    // one test: the app's state lives on in the class's JVM, so the jobs of one item run in turn
    @Test
    public void downloadReadAnnotationsAndDimensionsOfAnItem() throws Exception {
        downloadAndRead(openItem());
        dimensions(annotations());
    }

    // "Get from cloud": the item's metadata refreshed from apps/public/{doi}, then its file fetched from sync into the item's path; "Read" opens the reader
    private void downloadAndRead(ItemInfoView info) throws Exception {
        View button = info.getView().findViewById(R.id.item_info_download);
        assertTrue(Start.texts(button).toString(), Start.texts(button).contains(_main.getString(R.string.detail_getcloud)));
        button.performClick();
        waitFor(() -> _docPtr.doc.isMainFileReady() && _docPtr.doc.displayStatus() == 0);
        List<StubServer.Request> meta = _server.requests(SERVICES + "/apps/public/" + DOI), files = _server.requests(SYNC + "/collections/u1/items/i9/download");
        assertEquals(1, meta.size());
        assertEquals(1, files.size());
        assertTrue(_server.requests().indexOf(meta.get(0)) < _server.requests().indexOf(files.get(0)));
        assertArrayEquals(_pdf, Files.readAllBytes(new File(_docPtr.doc.filePath(0)).toPath()));

        waitFor(() -> Start.texts(button).contains(_main.getString(R.string.detail_read)));
        button.performClick();
        PdfReaderView reader = openReader();
        assertEquals(2, reader.getPDFFragment().getDocument().getPageCount());
        assertEquals(0, reader.getPDFFragment().getPageIndex());
        _main.findViewById(R.id.pdfview_back).performClick();
        waitFor(() -> reader(_main.getSupportFragmentManager()) == null && _main.currentView() instanceof ItemInfoView);
    }

    // annotations: the highlight stored by sync listed with its text, note and author; a tap on its page arrow opens the reader at its page
    private PdfReaderView annotations() throws Exception {
        _main.currentView().getView().findViewById(R.id.item_toolbar_icon_annots).performClick();
        waitFor(() -> _main.currentView() instanceof ItemAnnotsView && ((ListView) _main.currentView().getView()
                .findViewById(R.id.item_info_annots_list)).getChildCount() == 3);
        ListView list = _main.currentView().getView().findViewById(R.id.item_info_annots_list);
        View annot = list.getChildAt(2);
        List<String> texts = Start.texts(annot);
        for (String t : new String[]{"weaves patterns", "cards drive the loom", "Ada Lovelace"})
            assertTrue(texts.toString(), texts.contains(t));
        annot.findViewById(R.id.item_comment_annot_navigate).performClick();
        PdfReaderView reader = openReader();
        waitFor(() -> reader.getPDFFragment().getPageIndex() == 1);
        return reader;
    }

    // the reader's metrics pane: the Dimensions numbers from the server replacement, times cited rounded up
    private void dimensions(PdfReaderView reader) throws Exception {
        Start.run(0.5); // the reader restores its bars 400 ms after the load, before the user's tap
        reader.getView().findViewById(R.id.pdfview_button_actions).performClick();
        View panel = _main.findViewById(R.id.pdf_action_view);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        panel.findViewById(R.id.pdf_action_metrics).performClick();
        waitFor(() -> Start.texts(panel).contains(_main.getString(R.string.detail_dimensions)));
        // rows: Dimensions with times cited, citations with times cited, recent citations (no Altmetric data, no row)
        assertEquals(Arrays.asList(_main.getString(R.string.pdfaction_metrics), _main.getString(R.string.detail_dimensions), "42",
                "42", _main.getString(R.string.detail_citations), "7", _main.getString(R.string.detail_reccitations)), Start.texts(panel));
        assertEquals(1, _server.requests("metrics-api.dimensions.ai/doi/" + DOI).size());
    }
}
