package com.renvira.mobile;

import static com.renvira.mobile.Start.find;
import static com.renvira.mobile.Start.popup;
import static com.renvira.mobile.Start.shown;
import static com.renvira.mobile.Start.touch;
import static com.renvira.mobile.Start.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.ui.PdfFragment;
import com.renvira.mobile.document.ItemAnnotationObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocView;
import com.renvira.mobile.itemviews.EditReferenceView;
import com.renvira.mobile.itemviews.ItemInfoView;
import com.renvira.mobile.pdfviewer.PdfReaderView;
import com.renvira.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Editing behind the licence check: a reference edited, the metadata cleared, the item removed from
 * the library; in the reader a note, an ink drawing and a strikeout made, undone and redone, an
 * ink's opacity changed. Each edit reaches the server replacement's store with its new values and
 * the local copy keeps them. Each test signs in, begins behind the licence check by its own call
 * (Start.behindLicence) and declines the full-text question the first sync asks, in a fresh
 * process (FreshProcess).
 */
@RunWith(FreshProcess.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class EditingJobsTest {
    private StubServer _server;
    private MainActivity _main;
    private JSONObject _item; // the server's stored copy of the item the tests edit

    @Before
    public void setUp() throws Exception {
        _server = Start.startServer();
        _item = _server.addItem(Start.USER, new JSONObject().put("id", "sketch").put("article", new JSONObject()
                .put("title", "Sketch of the analytical engine").put("authors", new JSONArray().put("Luigi Menabrea")).put("year", 1842)));
        _server.addFile(Start.USER, "sketch", "scan0001.pdf", Start.pdf("Sketch of the analytical engine"), "Sketch of the analytical engine");
        // the sync asks once whether to index full texts; the user declines
        _main = Start.signInBehindLicence(_server, android.R.id.button2).get();
    }

    @After
    public void tearDown() {
        _server.stop();
        System.clearProperty(StubServer.PROPERTY);
    }

    private View row(String title) {
        return find(_main.getWindow().getDecorView(), v -> v instanceof PdfDocView && Start.texts(v).contains(title));
    }

    private String localTitle() {
        return PdfDocManager.defaultManager().itemWithId("u1:sketch", 0).doc.getObjectValue("title");
    }

    @Test
    public void editedReferenceIsStoredWithItsNewValues() throws Exception {
        // the item's details (a tap on its row of the library), then its reference editor
        waitFor(() -> row("Sketch of the analytical engine") != null);
        row("Sketch of the analytical engine").performClick();
        waitFor(() -> _main.currentView() instanceof ItemInfoView && _main.currentView().getView() != null);
        Start.run(1); // a user's pace: what the view posts after its start (its help overlay) runs
        _main.currentView().getView().findViewById(R.id.item_toolbar_icon_edit).performClick();
        waitFor(() -> _main.currentView() instanceof EditReferenceView && withEdit("Sketch of the analytical engine") != null);
        withEdit("Sketch of the analytical engine").setText("Sketch of the engine invented by Babbage");
        _main.currentView().getView().findViewById(R.id.editref_save).performClick();
        waitFor(() -> _item.getJSONObject("article").getString("title").equals("Sketch of the engine invented by Babbage"));
        // the server's answer applied, the local copy keeps the new title
        waitFor(() -> PdfDocManager.defaultManager().itemWithId("u1:sketch", 0).doc.getObjectValueInt("syncseq") == _item.getInt("seq"));
        assertEquals("Sketch of the engine invented by Babbage", localTitle());

        // clear metadata: the title becomes the file's name without ".pdf", on the device and, by its answer, on the server
        waitFor(() -> _main.currentView() instanceof ItemInfoView);
        tool(R.string.detail_clear);
        Start.answer(_main.getString(R.string.detail_confirm), android.R.id.button1);
        waitFor(() -> "scan0001".equals(localTitle()));
        waitFor(() -> PdfDocManager.defaultManager().itemWithId("u1:sketch", 0).doc.getObjectValueInt("syncseq") == _item.getInt("seq")
                && "scan0001".equals(_item.getJSONObject("article").getString("title")));
        assertEquals("scan0001", localTitle());

        // remove from library: the dialog says what its OK does, which removes the item from the server's library
        tool(R.string.mselect_remlib_title);
        String remove = _main.getString(R.string.mselect_remlib_title);
        waitFor(() -> Start.dialog(remove) != null && Start.texts(Start.dialog(remove)).contains(_main.getString(android.R.string.ok)));
        List<String> texts = Start.texts(Start.dialog(remove));
        assertEquals(remove, texts.get(0));
        assertEquals("Remove \"scan0001\" from your library?", texts.get(1));
        Start.answer(remove, android.R.id.button1);
        waitFor(() -> _item.getBoolean("deleted"));
    }

    // a row of the item's tools menu
    private void tool(int label) throws Exception {
        waitFor(() -> _main.currentView().getView().findViewById(R.id.item_info_toolbar_tools).isShown());
        _main.currentView().getView().findViewById(R.id.item_info_toolbar_tools).performClick();
        Start.tap(Start::popup, _main.getString(label));
    }

    private EditText withEdit(String text) {
        return (EditText) find(_main.currentView().getView(), v -> v instanceof EditText && ((EditText) v).getText().toString().equals(text));
    }

    @Test
    public void readerAnnotationsAreUndoneRedoneAndRestyled() throws Exception {
        PdfReaderView reader = sketchInReader();
        PdfFragment fragment = reader.getPDFFragment();
        String note = newNote(reader);
        undoneAndRedone(reader, note);

        // an ink drawing, then its opacity set to 50% in its selection menu
        shown(reader.getView(), R.id.pdfview_annotation_toolbar_button_freedraw).performClick();
        touch(fragment, 100, 100, 150, 150, 200, 120, 250, 180);
        waitFor(() -> stored("freehand") != null);
        String ink = stored("freehand").getString("id");
        touch(fragment, 175, 140, 175, 140);
        waitFor(() -> popup() != null && popup().findViewById(R.id.selected_ann_controls) != null);
        ((ViewGroup) popup().findViewById(R.id.selected_ann_controls)).getChildAt(3).performClick();
        SeekBar slider = (SeekBar) find(popup(), v -> v instanceof SeekBar);
        slider.setProgress(4);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        waitFor(() -> stored(ink).optDouble("stroke_opacity") == 0.5);

        // a second drawing takes the opacity last chosen; undo takes it off, redo puts it back on the server and in the local rows
        shown(reader.getView(), R.id.pdfview_annotation_toolbar_button_freedraw).performClick();
        touch(fragment, 300, 500, 350, 550, 400, 520, 450, 560);
        waitFor(() -> stored("freehand") != null && !stored("freehand").getString("id").equals(ink));
        JSONObject second = stored("freehand");
        assertEquals(0.5, second.getDouble("stroke_opacity"), 0);
        String id = second.getString("id");
        undoneAndRedone(reader, id);

        // a strikeout over the title's first word, undone and redone alike
        shown(reader.getView(), R.id.pdfview_annotation_toolbar_button_strikeout).performClick();
        touch(fragment, 74, 704, 112, 704);
        waitFor(() -> stored("strikethrough") != null);
        undoneAndRedone(reader, stored("strikethrough").getString("id"));

        // a note typed and then deleted in its editor is not created
        int annots = fragment.getDocument().getAnnotationProvider().getAnnotations(0).size();
        shown(reader.getView(), R.id.pdfview_annotation_toolbar_button_freenote).performClick();
        touch(fragment, 150, 300, 150, 300);
        waitFor(() -> popup() != null && popup().findViewById(R.id.selected_add_note_edit) != null);
        ((EditText) popup().findViewById(R.id.selected_add_note_edit)).setText("Lovelace's notes");
        popup().findViewById(R.id.selected_add_note_del).performClick();
        assertEquals("a deleted draft note stays off the page", annots, fragment.getDocument().getAnnotationProvider().getAnnotations(0).size());
    }

    @Test
    public void editAfterEverythingUndoneIsTheOnlyOneLeftToUndo() throws Exception {
        PdfReaderView reader = sketchInReader();
        PdfFragment fragment = reader.getPDFFragment();

        // a note undone, so nothing is left to undo; then a drawing, undone as well
        String note = newNote(reader);
        shown(reader.getView(), R.id.pdfview_annotation_toolbar_button_undo).performClick();
        waitFor(() -> localAnnot(note).deleted());
        shown(reader.getView(), R.id.pdfview_annotation_toolbar_button_freedraw).performClick();
        touch(fragment, 100, 100, 150, 150, 200, 120, 250, 180);
        waitFor(() -> stored("freehand") != null);
        String ink = stored("freehand").getString("id");
        shown(reader.getView(), R.id.pdfview_annotation_toolbar_button_undo).performClick();
        waitFor(() -> localAnnot(ink).deleted());
        // the note's undone entry went with the new edit, so undo has nothing more to take off
        assertFalse("undo still offered", reader.undoRedo().pdfUndoManager().canUndo());
    }

    // the PDF on the device from an earlier session, opened in the reader with the annotation toolbar
    private PdfReaderView sketchInReader() throws Exception {
        waitFor(() -> row("Sketch of the analytical engine") != null);
        Files.write(new File(PdfDocManager.defaultManager().itemWithId("u1:sketch", 0).doc.filePath(0)).toPath(), Start.pdf("Sketch of the analytical engine"));
        _main.openArticle("u1:sketch", 0, "", false, null);
        Start.reader();
        Start.run(0.5);
        PdfReaderView reader = Start.reader();
        shown(reader.getView(), R.id.pdfview_button_annot).performClick();
        return reader;
    }

    // a note: the note tool, a tap on the page, its text; closing its editor stores it
    private String newNote(PdfReaderView reader) throws Exception {
        shown(reader.getView(), R.id.pdfview_annotation_toolbar_button_freenote).performClick();
        touch(reader.getPDFFragment(), 300, 400, 300, 400);
        waitFor(() -> popup() != null && popup().findViewById(R.id.selected_add_note_edit) != null);
        ((EditText) popup().findViewById(R.id.selected_add_note_edit)).setText("Babbage's engine");
        popup().findViewById(R.id.selected_add_note_close_text).performClick();
        waitFor(() -> stored("note") != null);
        return stored("note").getString("id");
    }

    // undo takes the annotation off the page and marks its row removed; redo, before the server has the removal, brings
    // it back: the server gets its removal and then its addition, the local row stays
    private void undoneAndRedone(PdfReaderView reader, String id) throws Exception {
        shown(reader.getView(), R.id.pdfview_annotation_toolbar_button_undo).performClick();
        waitFor(() -> localAnnot(id).deleted());
        assertFalse(onPage(reader.getPDFFragment(), id));
        shown(reader.getView(), R.id.pdfview_annotation_toolbar_button_redo).performClick();
        waitFor(() -> sent("remove_annotation", id) == 1 && sent("add_annotation", id) == 2 && stored(id) != null
                && localAnnot(id) != null && !localAnnot(id).deleted());
        assertTrue(onPage(reader.getPDFFragment(), id));
    }

    // the server's stored annotation of the item whose type or id is the given one, the last one
    private JSONObject stored(String typeOrId) throws Exception {
        JSONArray annots = _item.has("user_data") ? _item.getJSONObject("user_data").optJSONArray("annotations") : null;
        JSONObject res = null;
        for (int i = 0; annots != null && i < annots.length(); i++)
            if (typeOrId.equals(annots.getJSONObject(i).optString("type")) || typeOrId.equals(annots.getJSONObject(i).optString("id"))) res = annots.getJSONObject(i);
        return res;
    }

    // how many times the server was sent the action for the annotation
    private int sent(String action, String id) throws Exception {
        int res = 0;
        for (StubServer.Request r : _server.requests("sync.vendor.example/collections/u1/bulk")) {
            JSONArray ops = new JSONObject(r.body).getJSONArray("data");
            for (int i = 0; i < ops.length(); i++)
                if (action.equals(ops.getJSONObject(i).getString("action")) && id.equals(ops.getJSONObject(i).getJSONObject("data").optString("id"))) res++;
        }
        return res;
    }

    private static boolean onPage(PdfFragment fragment, String id) {
        for (Annotation a : fragment.getDocument().getAnnotationProvider().getAnnotations(0))
            if (a.getName() != null && a.getName().startsWith(id)) return true;
        return false;
    }

    private static ItemAnnotationObject localAnnot(String id) {
        return ItemAnnotationObject.annotationForId("u1:" + id, -1);
    }
}
