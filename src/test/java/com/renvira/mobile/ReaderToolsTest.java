package com.renvira.mobile;

import static com.renvira.mobile.Start.shown;
import static com.renvira.mobile.Start.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.annotations.UnderlineAnnotation;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.drawable.PdfDrawable;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.pdfviewer.PdfReaderView;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sync.RCSyncManager;
import com.renvira.stubserver.StubServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The PDF reader's tools: the in-document search (a tap on a result goes to its page,
 * the hit stays highlighted), the text selection menu (copy, search in the document, search on
 * Scholar; no annotation buttons without a licence), the toolbar (reader settings, add to list;
 * annotating, sharing and favourites not offered in the read-only mode the refused licence gives),
 * the references pane, an inline reference's popup and a figure's caption on its page, fed by the
 * server's public metadata fetched before the reader opens; behind the licence check, the AI
 * assistant (answers, an excerpt's page, its limit). Each test signs in through the server replacement, stores a library item as
 * sync stores a fetched one and opens it, each in a fresh process (FreshProcess) as the app's
 * state is static.
 */
@RunWith(FreshProcess.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ReaderToolsTest {
    private static final String DOI = "10.5555/engine.1843";
    private StubServer _server;
    private ActivityController<MainActivity> _main;
    private JSONObject _item;
    private String _docId;

    @Before
    public void setUp() throws Exception {
        _server = Start.startServer();
        _main = Start.signIn(_server);
        waitFor(() -> Start.texts(_main.get()).contains("All articles"));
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


    // a PDF with one page per text
    private static byte[] pdf(String... texts) throws Exception {
        try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String text : texts) {
                PDPage page = new PDPage();
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                    content.newLineAtOffset(72, 700);
                    content.showText(text);
                    content.endText();
                }
            }
            pdf.save(out);
            return out.toByteArray();
        }
    }

    // stores the item as sync stores a fetched one, with its main PDF on disk
    private PdfDocObject storeItem(byte[] pdf) throws Exception {
        _server.addFile(Start.USER, _item.getString("id"), "engine.pdf", pdf, null);
        PdfDocObject.handleSyncData(RCJSONObject.create(_item.toString()), new AtomicBoolean(), true);
        PdfDocObject doc = PdfDocManager.defaultManager().itemWithId(_docId, 0).doc;
        Files.write(new File(doc.filePath(0)).toPath(), pdf);
        return doc;
    }

    // stores the item and opens it in the reader
    private PdfReaderView openItem(byte[] pdf) throws Exception {
        storeItem(pdf);
        _main.get().openArticle(_docId, 0, "", false, null);
        return openedReader();
    }

    // stores the item and opens it as the item's read button does: the public metadata first, then the reader
    private PdfReaderView openFetched(byte[] pdf) throws Exception {
        PdfDocObject doc = storeItem(pdf);
        PdfDocObject.handleSyncData(RCJSONObject.create(_item.toString()), new AtomicBoolean(), true); // a second pass finds the file there
        doc.openDocument(ViewTypeImpl.userViewId(11), null);
        return openedReader();
    }

    private PdfReaderView openedReader() throws Exception {
        Start.reader();
        Start.run(0.5); // the toolbars it restores after 400 ms
        return Start.reader();
    }

    private static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), cls);
                if (v != null) return v;
            }
        return null;
    }

    // a long press on the page's first word (x 72..140, baseline 700 in PDF points) selects it and shows the selection menu
    private View select(PdfReaderView reader) throws Exception {
        Start.longPress(reader.getPDFFragment(), 100, 704);
        View popups = reader.getView().findViewById(R.id.pdfview_main_popups);
        waitFor(() -> popups.findViewById(R.id.selected_text_container) != null);
        return popups;
    }

    private static List<RectF> drawnRects(PdfReaderView reader, int page) {
        List<RectF> rects = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                rects.add(new RectF(rect));
            }
        };
        for (PdfDrawable d : reader.getHighlighter().getDrawablesForPage(RuntimeEnvironment.getApplication(), reader.getPDFFragment().getDocument(), page)) d.draw(canvas);
        return rects;
    }

    @Test
    public void selectionMenuCopiesSearchesTheDocumentAndGoesToTheHit() throws Exception {
        PdfReaderView reader = openItem(pdf("Difference engines compute tables", "The analytical Difference engine weaves patterns"));
        View popups = select(reader);
        assertEquals("Difference", reader.getPDFFragment().getTextSelection().text);
        // the licence refuses annotating: the read-only menu, without highlight, underline, strike out or note
        for (int id : new int[]{R.id.selected_text_highlight, R.id.selected_text_underline, R.id.selected_text_strikethrough, R.id.selected_text_addnote})
            assertNull(popups.findViewById(id));

        // copy: the selected word on the clipboard, the selection and the menu gone
        popups.findViewById(R.id.selected_text_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Difference", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        waitFor(() -> popups.findViewById(R.id.selected_text_container) == null);
        assertNull(reader.getPDFFragment().getTextSelection());

        // search: the document search opens with the selection and lists a row for each page
        select(reader).findViewById(R.id.selected_text_search).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pdfsearch_list) != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        LinearLayout list = popup.getContentView().findViewById(R.id.pdfsearch_list);
        waitFor(() -> list.getChildCount() == 2
                && ((TextView) list.getChildAt(1).findViewById(R.id.pdfsearch_item_page)).getText().toString().equals("Page 2"));

        // a tap on the page-2 result closes the search, goes to page 2 and keeps its hit highlighted
        assertTrue(list.getChildAt(1).performClick());
        waitFor(() -> reader.getPDFFragment().getPageIndex() == 1);
        assertFalse(popup.isShowing());
        assertEquals("2 of 2", ((TextView) _main.get().findViewById(R.id.pdfview_label_pages)).getText().toString());
        assertEquals(1, drawnRects(reader, 1).size());
    }

    @Test
    public void selectionSearchOnScholarOpensTheBrowser() throws Exception {
        PdfReaderView reader = openItem(pdf("Difference engines compute tables"));
        PdfFragment fragment = reader.getPDFFragment();
        select(reader).findViewById(R.id.selected_text_searchweb).performClick();
        // the app's own browser (its download view) opens Google Scholar's search for the word
        waitFor(() -> find(_main.get().getWindow().getDecorView(), WebView.class) != null
                && String.valueOf(shadowOf(find(_main.get().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl()).contains("scholar.google.com/scholar?q=Difference"));
        assertNull(fragment.getTextSelection());
    }

    @Test
    public void toolbarSettingsAndListsWithTheReadOnlyLicence() throws Exception {
        PdfReaderView reader = openItem(pdf("Difference engines compute tables"));
        View bar = reader.getView();
        // the refused licence leaves the library read-only: no annotation toolbar, favourite or share
        assertTrue(reader.getDoc().doc.readOnlyMode());
        for (int id : new int[]{R.id.pdfview_button_annot, R.id.pdfview_button_fav, R.id.pdfview_button_share})
            assertNull(shown(bar, id));

        // reader settings: night mode is stored and the pages are shown again with inverted colours
        shown(bar, R.id.pdfview_button_settings).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        LinearLayout rows = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pdfsettings_list);
        assertEquals(_main.get().getString(R.string.pdfsettings_nightmode_off), find(rows.getChildAt(1), TextView.class).getText().toString());
        assertFalse(reader.getPDFFragment().getConfiguration().isInvertColors());
        rows.getChildAt(1).performClick();
        waitFor(() -> reader.getPDFFragment() != null && reader.getPDFFragment().getConfiguration().isInvertColors());
        assertTrue(Settings.Companion.getUserBool("pdfsett", false, "nightmode", false));

        // add to list: the list picker opens, but without the right to change the library it offers no new list
        shown(reader.getView(), R.id.pdfview_button_list).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.collection_list_createlist) != null);
        // (RCButton's setEnabled only dims it; the listener is what the licence takes away)
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.collection_list_createlist).hasOnClickListeners());
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.collection_list_removeall).hasOnClickListeners());
    }

    @Test
    public void referencesPaneListsTheServersReferences() throws Exception {
        _server.addArticle(new JSONObject().put("title", "Sketch of the analytical engine").put("authors", new JSONArray().put("Ada Lovelace"))
                .put("doi", DOI).put("journal", "Scientific Memoirs").put("year", 1843)
                .put("references", new JSONArray()
                        .put(new JSONObject().put("title", "On the economy of machinery").put("journal", "Knight").put("year", "1832").put("ordinal", 1).put("doi", "10.5555/economy.1832"))
                        .put(new JSONObject().put("title", "Passages from the life of a philosopher").put("journal", "Longman").put("year", "1864").put("ordinal", 2)))
                .put("citations", new JSONArray().put(new JSONArray().put(new JSONObject().put("type", "reference").put("prefix", "compute tables").put("text", "[1]").put("ids", new JSONArray().put(1))))));
        PdfReaderView reader = openFetched(pdf("Difference engines compute tables [1] by hand"));
        assertEquals(1, _server.requests("services.vendor.example/apps/public/" + DOI).size());

        shown(reader.getView(), R.id.pdfview_button_actions).performClick();
        View av = _main.get().findViewById(R.id.pdf_action_view);
        waitFor(() -> av.findViewById(R.id.pdf_action_references).isShown());
        av.findViewById(R.id.pdf_action_references).performClick();
        waitFor(() -> Start.texts(av).toString().contains("On the economy of machinery"));
        assertTrue(Start.texts(av).toString().contains("Passages from the life of a philosopher"));
        av.findViewById(R.id.pdf_action_close).performClick();
        waitFor(() -> av.getVisibility() != View.VISIBLE);
        // shown again, the panel comes back on the references pane it was closed on
        shown(reader.getView(), R.id.pdfview_button_actions).performClick();
        waitFor(() -> av.getVisibility() == View.VISIBLE && Start.texts(av).toString().contains("On the economy of machinery"));
        av.findViewById(R.id.pdf_action_close).performClick();
        waitFor(() -> av.getVisibility() != View.VISIBLE);

        // the inline reference "[1]" on the page (found after its prefix): a tap shows the one reference it cites
        PdfFragment fragment = reader.getPDFFragment();
        waitFor(() -> !fragment.getDocument().getAnnotationProvider().getAnnotations(0).isEmpty());
        // the mark drawn under it, where the finger lands
        RectF mark = fragment.getDocument().getAnnotationProvider().getAnnotations(0).get(0).getBoundingBox();
        float left = 72 + new PDType1Font(Standard14Fonts.FontName.HELVETICA).getStringWidth("Difference engines compute tables ") * 14 / 1000;
        assertEquals(left - 1, Math.min(mark.left, mark.right), 1); // its box drawn 1 point out from the text
        assertTrue(Math.max(mark.left, mark.right) > left + 5);
        PointF at = new PointF(mark.centerX(), mark.centerY());
        fragment.getViewProjection().toViewPoint(at, 0);
        long down = SystemClock.uptimeMillis();
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        fragment.getView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        waitFor(() -> Start.texts(popup).toString().contains("On the economy of machinery"));
        assertFalse(Start.texts(popup).toString().contains("Passages from the life of a philosopher"));
    }

    @Test
    public void pageTapsToggleTheBarsSettingsHoldTheScreenAndTheStoredPageReopens() throws Exception {
        PdfReaderView reader = openItem(pdf("One", "Two", "Three", "Four"));
        MainActivity main = _main.get();
        // a tap on the page hides the bars and the page label, the next shows them again
        View bars = reader.getToolbarView(), pages = main.findViewById(R.id.pdfview_label_pages_container);
        assertEquals(View.VISIBLE, bars.getVisibility());
        Start.touch(reader.getPDFFragment(), 300, 400, 300, 400);
        waitFor(() -> bars.getVisibility() == View.GONE);
        assertEquals(View.INVISIBLE, pages.getVisibility());
        Start.touch(reader.getPDFFragment(), 300, 400, 300, 400);
        waitFor(() -> bars.getVisibility() == View.VISIBLE && pages.getVisibility() == View.VISIBLE);

        // reader settings: reading mode keeps the screen on until it is turned off, the rotation lock holds the rotation
        shown(reader.getView(), R.id.pdfview_button_settings).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow settings = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        LinearLayout rows = settings.getContentView().findViewById(R.id.pdfsettings_list);
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        rows.getChildAt(0).performClick();
        waitFor(() -> (main.getWindow().getAttributes().flags & keepOn) != 0);
        rows.getChildAt(0).performClick();
        waitFor(() -> (main.getWindow().getAttributes().flags & keepOn) == 0);
        assertEquals(main.getString(R.string.pdfsettings_readmode_off), find(rows.getChildAt(0), TextView.class).getText().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
        rows.getChildAt(6).performClick();
        waitFor(() -> main.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        rows.getChildAt(6).performClick();
        waitFor(() -> main.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        assertEquals(main.getString(R.string.pdfsettings_lockrot_off), find(rows.getChildAt(6), TextView.class).getText().toString());
        settings.dismiss();

        // on page 3 with the side panel open, the app goes to the background and back: the reader opens the PDF again
        // at its stored page and shows the panel and the bars again, with that page's label
        reader.getPDFFragment().setPageIndex(2);
        Start.touch(reader.getPDFFragment(), 300, 400, 300, 400);
        waitFor(() -> shown(reader.getView(), R.id.pdfview_button_actions) != null);
        shown(reader.getView(), R.id.pdfview_button_actions).performClick();
        Start.run(0.5); // it slides in
        PdfFragment shown = reader.getPDFFragment();
        _main.pause().stop().restart().resume();
        waitFor(() -> reader.getPDFFragment() != shown && reader.getPDFFragment().getDocument() != null);
        waitFor(() -> pages.getVisibility() == View.VISIBLE);
        assertEquals(2, reader.getPDFFragment().getPageIndex());
        assertEquals("3 of 4", ((TextView) main.findViewById(R.id.pdfview_label_pages)).getText().toString());
    }

    @Test
    public void syncedUnderlineAndHighlightWithoutRectsArePlacedOnTheirWords() throws Exception {
        Start.behindLicence(_server); // for the highlight's delete below, the first sync's full-text question declined
        Start.answer(Start.string(R.string.fulltext_info_title), android.R.id.button2);
        byte[] bytes = pdf("Harmonic constituents shape the bore");
        String sha = String.format("%064x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-256").digest(bytes)));
        // an underline and a highlight as another app stores them: their text and the text before it, no rects; the
        // highlight's text ends the page and, as stored, in a line break
        JSONArray annotations = new JSONArray();
        for (String[] a : new String[][]{{"a1", "underline", "constituents", "Harmonic"}, {"a2", "highlight", "bore\n", "shape the"}})
            annotations.put(new JSONObject().put("id", a[0]).put("type", a[1]).put("sha256", sha).put("page_start", 0).put("page_end", 0).put("text", a[2])
                    .put("preceeding_text", a[3]).put("created", "2024-03-01T10:00:00Z").put("modified", "2024-03-01T10:00:00Z"));
        _item.put("user_data", new JSONObject().put("annotations", annotations));
        PdfReaderView reader = openItem(bytes);
        PdfFragment fragment = reader.getPDFFragment();
        // the reader places them on the page, each on its word
        waitFor(() -> fragment.getDocument().getAnnotationProvider().getAnnotations(0).size() == 2);
        List<Annotation> marks = fragment.getDocument().getAnnotationProvider().getAnnotations(0);
        RectF box = marks.stream().filter(a -> a instanceof UnderlineAnnotation).findFirst().get().getBoundingBox();
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        assertEquals(72 + font.getStringWidth("Harmonic ") * 14 / 1000, Math.min(box.left, box.right), 1);
        assertEquals(72 + font.getStringWidth("Harmonic constituents") * 14 / 1000, Math.max(box.left, box.right), 1);
        box = marks.stream().filter(a -> a instanceof HighlightAnnotation).findFirst().get().getBoundingBox();
        assertEquals(72 + font.getStringWidth("Harmonic constituents shape the ") * 14 / 1000, Math.min(box.left, box.right), 1);
        assertEquals(72 + font.getStringWidth("Harmonic constituents shape the bore") * 14 / 1000, Math.max(box.left, box.right), 1);
        // the rects worked out are kept in each annotation's own row, and no other row is written
        for (String id : new String[]{"a1", "a2"})
            waitFor(() -> SQLDB.annots().jsonFromTable(Start.USER + ":" + id).arrayForKey("rects").length() == 1);
        assertEquals(2, SQLDB.annots().dictVals(new Vector<Object>(), null, null).size());

        // the highlight deleted from its menu and the delete undone: it is back on its word, and the server is sent its
        // text and its rect's lower edge
        shown(reader.getView(), R.id.pdfview_button_annot).performClick();
        Start.touch(fragment, box.centerX(), box.centerY(), box.centerX(), box.centerY());
        waitFor(() -> Start.popup() != null && Start.popup().findViewById(R.id.selected_ann_controls) != null);
        ((ViewGroup) Start.popup().findViewById(R.id.selected_ann_controls)).getChildAt(0).performClick();
        waitFor(() -> _server.requests("sync.vendor.example/collections/u1/bulk").stream().anyMatch(r -> r.body.contains("remove_annotation"))
                && !RCSyncManager.defaultManager().isBusy());
        shown(reader.getView(), R.id.pdfview_annotation_toolbar_button_undo).performClick();
        waitFor(() -> _server.requests("sync.vendor.example/collections/u1/bulk").stream().anyMatch(r -> r.body.contains("add_annotation")));
        JSONObject back = null;
        for (StubServer.Request r : _server.requests("sync.vendor.example/collections/u1/bulk")) {
            JSONArray ops = new JSONObject(r.body).getJSONArray("data");
            for (int i = 0; i < ops.length(); i++)
                if (ops.getJSONObject(i).getString("action").equals("add_annotation")) back = ops.getJSONObject(i).getJSONObject("data");
        }
        assertEquals("bore", back.getString("text"));
        float lower = Math.min(box.top, box.bottom);
        assertEquals(lower, back.getJSONArray("rects").getJSONArray(0).getDouble(1), 0.01);
        RectF again = fragment.getDocument().getAnnotationProvider().getAnnotations(0).stream().filter(a -> a instanceof HighlightAnnotation).findFirst().get().getBoundingBox();
        assertEquals(lower, Math.min(again.top, again.bottom), 0.01);
    }

    @Test
    public void referenceWithATitleOnlyIsSearchedOnScholar() throws Exception {
        _server.addArticle(new JSONObject().put("title", "Sketch of the analytical engine").put("doi", DOI).put("year", 1843)
                .put("references", new JSONArray().put(new JSONObject().put("title", "Passages from the life of a philosopher").put("year", "1864").put("ordinal", 1))));
        PdfReaderView reader = openFetched(pdf("Difference engines compute tables"));

        // the references pane, and the search button of the reference, which has no PMID or DOI
        shown(reader.getView(), R.id.pdfview_button_actions).performClick();
        View av = _main.get().findViewById(R.id.pdf_action_view);
        Start.run(0.5);
        av.findViewById(R.id.pdf_action_references).performClick();
        waitFor(() -> Start.texts(av).toString().contains("Passages from the life of a philosopher"));
        ((ViewGroup) av.findViewById(R.id.pdf_action_references_list)).getChildAt(0).findViewById(R.id.metadata_info_item_icon).performClick();
        // Google Scholar searched for its title; PubMed not asked
        waitFor(() -> find(_main.get().getWindow().getDecorView(), WebView.class) != null && String.valueOf(shadowOf(find(_main.get().getWindow().getDecorView(),
                WebView.class)).getLastLoadedUrl()).contains("scholar.google.com/scholar?q=Passages%20from%20the%20life%20of%20a%20philosopher"));
        assertEquals(0, _server.requests("eutils.ncbi.nlm.nih.gov").size());
    }

    @Test
    public void figureWhoseCaptionThePageSplitsIsShownFromItsStartToItsEnd() throws Exception {
        // the page prints the figure's caption with one more word in it, last on the page: its start and its end are found
        // there, the whole is not
        String caption = "The mill computes the tables of logarithms by the method of differences";
        String printed = "The mill computes the tables of all logarithms by the method of differences";
        _server.addArticle(new JSONObject().put("title", "Sketch of the analytical engine").put("doi", DOI).put("figures", new JSONArray().put(new JSONObject().put("caption", caption)))
                .put("citations", new JSONArray().put(new JSONArray().put(new JSONObject().put("type", "figure").put("prefix", "compute tables").put("text", "(Fig. 1)").put("ids", new JSONArray().put(1))))));
        PdfReaderView reader = openFetched(pdf("Difference engines compute tables (Fig. 1)", printed));

        // the figure's button in the figures pane goes to the caption's page, zoomed to show it up to its end
        shown(reader.getView(), R.id.pdfview_button_actions).performClick();
        View av = _main.get().findViewById(R.id.pdf_action_view);
        waitFor(() -> av.findViewById(R.id.pdf_action_figures).isShown());
        av.findViewById(R.id.pdf_action_figures).performClick();
        waitFor(() -> Start.texts(av).toString().contains(caption));
        ((ViewGroup) av.findViewById(R.id.pdf_action_figures_list)).getChildAt(0).findViewById(R.id.metadata_info_item_icon).performClick();
        waitFor(() -> reader.getPDFFragment().getPageIndex() == 1);
        RectF seen = new RectF();
        reader.getPDFFragment().getVisiblePdfRect(seen, 1);
        assertTrue(seen.right > 72 + new PDType1Font(Standard14Fonts.FontName.HELVETICA).getStringWidth(printed) * 14 / 1000);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text laid out as drawn, so a tap finds the excerpt's mark
    public void assistantAnswersWithTheArticlesSentencesGoesToAnExcerptsPageAndStopsAtItsLimit() throws Exception {
        // behind the licence once the first sync stopped at it, the assistant in the user's licence by this test's own
        // call (the replacement's gives false)
        Start.behindLicence(_server);
        RCJSONObject user = RCJSONObject.create(Start.get(_server, "services.vendor.example/users/info_mobile"));
        user.getJSONObject("licence").putObject("active", true).putObject("reader_ai_enabled", true);
        Settings.Companion.setupUserFromData(user);
        _server.assistantLimit(2);
        PdfReaderView reader = openItem(pdf("Difference engines compute tables. Cards hold the numbers.", "Steam drives the mill. The engine weaves patterns."));
        View av = _main.get().findViewById(R.id.pdf_action_view);

        // two questions, each answered with the article's sentence that shares the most words with it, and ended with the
        // count the pane announces; while the second loads (the server replacement answers under its own lock, held here)
        // the notes pane is shown and left again
        List<Object> counts = new Vector<>();
        Notifications.defaultNot().addFor("aiassistant:used", new String[]{"*"}, new Notifications.NotificationEntryListener() {
            @Override
            public void notification(Notifications.NotificationEntry entry, String type, Object objects, HashMap<String, Object> params) {
                counts.add(params.get("used"));
            }
        });
        ask(reader, "What drives the mill?");
        waitFor(() -> Start.texts(av).contains("Steam drives the mill. >>>") && counts.size() == 1);
        synchronized (_server) {
            ask(reader, "What do difference engines compute?");
            av.findViewById(R.id.pdf_action_notes).performClick();
            av.findViewById(R.id.pdf_action_aiassistant).performClick();
        }
        waitFor(() -> Start.texts(av).contains("Difference engines compute tables. >>>") && counts.size() == 2);

        // a tap on the first answer's excerpt mark goes to the excerpt's page
        TextView answer = (TextView) Start.withText(av, "Steam drives the mill. >>>");
        int at = answer.getText().toString().indexOf(">>>") + 1;
        float x = answer.getTotalPaddingLeft() + answer.getLayout().getPrimaryHorizontal(at);
        float y = answer.getTotalPaddingTop() + answer.getLayout().getLineBaseline(answer.getLayout().getLineForOffset(at)) - 2;
        long down = SystemClock.uptimeMillis();
        answer.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        answer.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> reader.getPDFFragment().getPageIndex() == 1);

        // a third question, past the limit of two: the app's "Limit reached", the assistant not asked again
        ask(reader, "What holds the numbers?");
        waitFor(() -> Start.dialog(Start.string(R.string.pdfassistant_limit_title)) != null);
        assertEquals(2, _server.requests("api.vendor.example/assistant/ask_external.jsonl").size());
    }

    // asks the question as typed and sent in the assistant's pane (opened if it is not), once the pane shows its intro and is not busy
    private void ask(PdfReaderView reader, String question) throws Exception {
        View av = _main.get().findViewById(R.id.pdf_action_view);
        if (shown(av, R.id.pdf_action_aiassistant_edit) == null) {
            waitFor(() -> shown(reader.getView(), R.id.pdfview_button_aiassistant) != null);
            shown(reader.getView(), R.id.pdfview_button_aiassistant).performClick();
        }
        waitFor(() -> Start.texts(av).contains(Start.string(R.string.pdfassistant_intro)) && av.findViewById(R.id.pdf_action_aiassistant_edit).isEnabled());
        ((TextView) av.findViewById(R.id.pdf_action_aiassistant_edit)).setText(question);
        av.findViewById(R.id.pdf_action_aiassistant_send).performClick();
    }
}
