package com.renvira.mobile;

import static com.renvira.mobile.Start.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.itemviews.ItemAnnotsView;
import com.renvira.mobile.itemviews.ItemInfoView;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.listviews.PdfListView;
import com.renvira.mobile.pdfviewer.PdfReaderView;
import com.renvira.mobile.views.FileDownloadView;
import com.renvira.stubserver.StubServer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The PDF reader's jobs: a file not on the device (FileDownloadView, then the reader), a
 * file that is not a PDF (FilePreview), the reading session sent on close; an annotation of the item's
 * details opening the reader at its page; the side panels with the server's data and the AI assistant
 * refused by the licence. Each test signs in through the server
 * replacement, stores a library item as sync stores a fetched one, and opens it through
 * MainActivity, each in a fresh process (FreshProcess) as the app's state is static.
 */
@RunWith(FreshProcess.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ReaderJobsTest {
    private static final String DOI = "10.5555/engine.1843";
    private StubServer _server;
    private ActivityController<MainActivity> _main;
    private JSONObject _item;
    private String _docId;

    @Before
    public void setUp() throws Exception {
        _server = Start.startServer();
        _server.addArticle(new JSONObject().put("title", "On the analytical engine").put("authors", new JSONArray().put("Ada Lovelace"))
                .put("doi", DOI).put("journal", "Scientific Memoirs").put("year", 1843));
        _main = Start.launch();
        Start.signIn(_server, _main, Start.EMAIL, Start.PASSWORD);
        waitFor(() -> Start.texts(_main.get()).contains("All articles")); // the menu, where an opened PDF gets its row
        _item = _server.addItem(Start.USER, new JSONObject()
                .put("article", new JSONObject().put("title", "Sketch of the analytical engine").put("authors", new JSONArray().put("Ada Lovelace")).put("year", 1843))
                .put("ext_ids", new JSONObject().put("doi", DOI)));
        _docId = Start.USER + ":" + _item.getString("id");
    }

    @After
    public void tearDown() {
        _server.stop();
        System.clearProperty(StubServer.PROPERTY);
    }


    // stores the item as sync stores a fetched one, with its main PDF on disk, and opens it in the reader
    private PdfReaderView openItem(byte[] pdf) throws Exception {
        PdfDocObject.handleSyncData(RCJSONObject.create(_item.toString()), new AtomicBoolean(), true);
        PdfDocObject doc = PdfDocManager.defaultManager().itemWithId(_docId, 0).doc;
        Files.write(new File(doc.filePath(0)).toPath(), pdf);
        _main.get().openArticle(_docId, 0, "", false, null);
        waitFor(() -> reader(0) != null && reader(0).getPDFFragment() != null && reader(0).getPDFFragment().getDocument() != null);
        return reader(0);
    }

    private PdfReaderView reader(int articleId) {
        for (Fragment f : fragments(_main.get().getSupportFragmentManager(), new ArrayList<>()))
            if (f instanceof PdfReaderView && f.isResumed() && f.getArguments().getInt("_articleId") == articleId) return (PdfReaderView) f;
        return null;
    }

    private static List<Fragment> fragments(FragmentManager manager, List<Fragment> res) {
        for (Fragment f : manager.getFragments()) {
            res.add(f);
            fragments(f.getChildFragmentManager(), res);
        }
        return res;
    }

    private <T extends Fragment> T fragment(Class<T> cls) {
        for (Fragment f : fragments(_main.get().getSupportFragmentManager(), new ArrayList<>()))
            if (cls.isInstance(f) && f.isResumed()) return cls.cast(f);
        return null;
    }

    // the shown view under root whose text is the given one
    private static View withText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(String.valueOf(((TextView) root).getText()).trim())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    // the view, or the first view taking clicks in its nearest ancestor that holds one (a row's button)
    private static View clickable(View v) {
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            View c = listening(v);
            if (c != null) return c;
        }
        return null;
    }

    private static View listening(View v) {
        if (v.hasOnClickListeners() && v.isShown()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = listening(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        return null;
    }

    private void tap(String text) throws Exception {
        View root = _main.get().getWindow().getDecorView();
        waitFor(() -> withText(root, text) != null);
        assertTrue(clickable(withText(root, text)).performClick());
    }

    @Test
    public void opensFilesNotLocalOrNotPdfAndSendsTheReadingSession() throws Exception {
        String id = _item.getString("id");
        _server.addFile(Start.USER, id, "engine.pdf", Start.pdf("Sketch of the analytical engine"), null);
        String tables = _server.addFile(Start.USER, id, "tables.pdf", Start.pdf("Supplementary tables\nBernoulli numbers"), null);
        _server.addFile(Start.USER, id, "notes.txt", "Note G".getBytes("UTF-8"), null);
        // an installed app that views text files
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(_main.get().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(_main.get().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        PdfReaderView reader = openItem(Start.pdf("Sketch of the analytical engine"));

        // the supplement, not on this device: the supplements pane's row, FileDownloadView's download from the server, then the reader
        reader.getView().findViewById(R.id.pdfview_button_supplements).performClick();
        tap("tables.pdf");
        waitFor(() -> fragment(FileDownloadView.class) != null);
        fragment(FileDownloadView.class).getView().findViewById(R.id.file_download_button).performClick();
        waitFor(() -> reader(1) != null && reader(1).getPDFFragment() != null && reader(1).getPDFFragment().getDocument() != null);
        assertTrue(reader(1).getPDFFragment().getDocument().getPageText(0).contains("Bernoulli numbers"));
        assertTrue(_server.requests("sync.vendor.example/collections/u1/items/" + id + "/download").stream().anyMatch(r -> r.query.equals("hash=" + tables)));

        // back in the main reader, the text file goes to the viewer app through FilePreview's chooser
        reader(1).getView().findViewById(R.id.pdfview_back).performClick();
        waitFor(() -> reader(1) == null && reader(0) != null);
        reader(0).getView().findViewById(R.id.pdfview_button_supplements).performClick();
        tap("notes.txt");
        waitFor(() -> fragment(FileDownloadView.class) != null || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        if (fragment(FileDownloadView.class) != null) fragment(FileDownloadView.class).getView().findViewById(R.id.file_download_button).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", view.getType());
        assertEquals("notes.txt", view.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Note G", new String(Files.readAllBytes(new File(PdfDocManager.defaultManager().itemWithId(_docId, 0).doc.filePath(2)).toPath()), "UTF-8"));

        // closing the reader sends the reading session with its read time to the analytics host
        int sent = _server.requests("analytics.vendor.example/metrics/batch_update_session").size();
        reader(0).getView().findViewById(R.id.pdfview_back).performClick();
        waitFor(() -> reader(0) == null && _server.requests("analytics.vendor.example/metrics/batch_update_session").size() > sent);
        List<StubServer.Request> updates = _server.requests("analytics.vendor.example/metrics/batch_update_session");
        JSONObject read = null;
        for (StubServer.Request r : updates.subList(sent, updates.size())) {
            JSONArray data = new JSONObject(r.body).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) if (data.getJSONObject(i).has("counters")) read = data.getJSONObject(i);
        }
        assertNotNull(read);
        assertTrue(read.getJSONObject("counters").getInt("duration") >= 0);
        // the session it updates was created on the analytics host for this article
        boolean created = false;
        for (StubServer.Request r : _server.requests("analytics.vendor.example/metrics/batch_create_session"))
            created |= new JSONObject(r.body).getJSONArray("data").getJSONObject(0).getString("doi").equals(DOI);
        assertTrue(created);
    }

    @Test
    public void annotationOfTheItemsDetailsOpensTheReaderAtItsPage() throws Exception {
        // the item as sync stores it, a highlight on the second page of its PDF, which is on the device; the metadata
        // of its DOI is not on the device yet
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = Loader.loadPDF(Start.pdf("Sketch of the analytical engine"))) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        String hash = _server.addFile(Start.USER, _item.getString("id"), "engine.pdf", pdf.toByteArray(), null);
        _item.put("user_data", new JSONObject().put("annotations", new JSONArray().put(new JSONObject().put("id", "a1").put("type", "highlight").put("sha256", hash)
                .put("page_start", 1).put("page_end", 1).put("rects", new JSONArray().put(new JSONArray().put(72).put(695).put(160).put(16)))
                .put("text", "Note G").put("created", "2024-03-01T10:00:00Z").put("modified", "2024-03-01T10:00:00Z"))));
        PdfDocObject.handleSyncData(RCJSONObject.create(_item.toString()), new AtomicBoolean(), true);
        Files.write(new File(PdfDocManager.defaultManager().itemWithId(_docId, 0).doc.filePath(0)).toPath(), pdf.toByteArray());
        PdfDocObject.handleSyncData(RCJSONObject.create(_item.toString()), new AtomicBoolean(), true); // the next pass finds the file

        // its details from its row of the library, its annotations, one tap on the highlight's page arrow: the DOI's
        // metadata is fetched, then the reader opens at the highlight's page
        PdfListView lib = (PdfListView) _main.get().currentView();
        lib.requestReloadView(_main.get());
        Start.tap(lib.getView(), "Sketch of the analytical engine");
        waitFor(() -> _main.get().currentView() instanceof ItemInfoView && _main.get().currentView().getView().findViewById(R.id.item_info_scroll).isShown());
        _main.get().currentView().getView().findViewById(R.id.item_toolbar_icon_annots).performClick();
        waitFor(() -> _main.get().currentView() instanceof ItemAnnotsView && ((ListView) _main.get().currentView().getView().findViewById(R.id.item_info_annots_list)).getChildCount() == 3);
        ((ListView) _main.get().currentView().getView().findViewById(R.id.item_info_annots_list)).getChildAt(2).findViewById(R.id.item_comment_annot_navigate).performClick();
        waitFor(() -> reader(0) != null && reader(0).getPDFFragment() != null && reader(0).getPDFFragment().getDocument() != null);
        assertEquals(1, _server.requests("services.vendor.example/apps/public/" + DOI).size());
        waitFor(() -> reader(0).getPDFFragment().getPageIndex() == 1);
    }

    @Test
    public void sidePanelsShowTheServersDataAndTheAssistantIsRefused() throws Exception {
        _server.addFile(Start.USER, _item.getString("id"), "engine.pdf", Start.pdf("Sketch of the analytical engine"), null);
        _server.addArticle(new JSONObject().put("title", "Notes by the translator").put("authors", new JSONArray().put("Ada Lovelace"))
                .put("doi", "10.5555/notes.1843").put("journal", "Taylor's Scientific Memoirs").put("year", 1843));
        PdfReaderView reader = openItem(Start.pdf("Sketch of the analytical engine"));
        reader.getView().findViewById(R.id.pdfview_button_actions).performClick();
        View av = _main.get().findViewById(R.id.pdf_action_view);
        Start.run(0.5); // it slides in

        // related (reader/related): the corpus article sharing an author
        av.findViewById(R.id.pdf_action_relative).performClick();
        waitFor(() -> Start.texts(av).toString().contains("Notes by the translator"));
        // supplements: the item's file
        av.findViewById(R.id.pdf_action_supplements).performClick();
        waitFor(() -> Start.texts(av).contains("engine.pdf"));

        // the assistant: licence.reader_ai_enabled is false, so neither bar offers it and nothing asks the server
        assertFalse(av.findViewById(R.id.pdf_action_aiassistant).isShown());
        View ai = reader.getView().findViewById(R.id.pdfview_button_aiassistant);
        assertTrue(ai == null || !ai.isShown());
        assertFalse(reader.aiAssistantEnabled());
        assertTrue(_server.requests("services.vendor.example/assistant").isEmpty());
        assertTrue(_server.requests("api.vendor.example").isEmpty());
    }
}
