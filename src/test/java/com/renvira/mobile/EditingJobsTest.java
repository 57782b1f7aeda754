package com.renvira.mobile;

import static com.renvira.mobile.Start.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Editing behind the licence check: a reference edited, the metadata cleared, the item removed from
 * the library; in the reader a note and an ink drawing made, undone and redone, an ink's opacity
 * changed. Each edit reaches the server replacement's store with its new values and the local copy
 * keeps them. Each test signs in, begins behind the licence check by its own call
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
        ActivityController<MainActivity> controller = Start.launch();
        _main = controller.get();
        Start.signIn(_server, controller, Start.EMAIL, Start.PASSWORD);
        Start.behindLicence(_server);
        // the sync asks once whether to index full texts; the user declines
        waitFor(() -> dialogButton(_main.getString(R.string.fulltext_no)) != null);
        dialogButton(_main.getString(R.string.fulltext_no)).performClick();
    }

    @After
    public void tearDown() {
        _server.stop();
        System.clearProperty(StubServer.PROPERTY);
    }

    private static View dialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? withText(dialog.getWindow().getDecorView(), text) : null;
    }

    private static View withText(View root, String text) {
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString().trim()));
    }

    // the first shown view under root that passes the test
    private static View find(View root, Predicate<View> test) {
        if (root.isShown() && test.test(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), test);
            if (v != null) return v;
        }
        return null;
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
        waitFor(() -> dialogButton(_main.getString(R.string.detail_confirm)) != null);
        dialogButton(_main.getString(R.string.detail_confirm)).performClick();
        waitFor(() -> "scan0001".equals(localTitle()));
        waitFor(() -> PdfDocManager.defaultManager().itemWithId("u1:sketch", 0).doc.getObjectValueInt("syncseq") == _item.getInt("seq")
                && "scan0001".equals(_item.getJSONObject("article").getString("title")));
        assertEquals("scan0001", localTitle());

        // remove from library: the dialog says what its OK does, which removes the item from the server's library
        tool(R.string.mselect_remlib_title);
        waitFor(() -> dialogButton(_main.getString(android.R.string.ok)) != null);
        List<String> texts = Start.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(_main.getString(R.string.mselect_remlib_title), texts.get(0));
        assertEquals("Remove \"scan0001\" from your library?", texts.get(1));
        dialogButton(_main.getString(android.R.string.ok)).performClick();
        waitFor(() -> _item.getBoolean("deleted"));
    }

    // a row of the item's tools menu
    private void tool(int label) throws Exception {
        waitFor(() -> _main.currentView().getView().findViewById(R.id.item_info_toolbar_tools).isShown());
        _main.currentView().getView().findViewById(R.id.item_info_toolbar_tools).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && withText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), _main.getString(label)) != null);
        View v = withText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), _main.getString(label));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private EditText withEdit(String text) {
        return (EditText) find(_main.currentView().getView(), v -> v instanceof EditText && ((EditText) v).getText().toString().equals(text));
    }

    @Test
    public void readerAnnotationsAreUndoneRedoneAndRestyled() throws Exception {
        // the PDF on the device from an earlier session, opened in the reader
        waitFor(() -> row("Sketch of the analytical engine") != null);
        Files.write(new File(PdfDocManager.defaultManager().itemWithId("u1:sketch", 0).doc.filePath(0)).toPath(), Start.pdf("Sketch of the analytical engine"));
        _main.openArticle("u1:sketch", 0, "", false, null);
        waitFor(() -> reader() != null && reader().getPDFFragment() != null && reader().getPDFFragment().getDocument() != null);
        Start.run(0.5);
        PdfReaderView reader = reader();
        PdfFragment fragment = reader.getPDFFragment();
        shown(reader.getView(), R.id.pdfview_button_annot).performClick();

        // a note: the note tool, a tap on the page, its text; closing its editor stores it
        shown(reader.getView(), R.id.pdfview_annotation_toolbar_button_freenote).performClick();
        touch(fragment, 300, 400, 300, 400);
        waitFor(() -> popup() != null && popup().findViewById(R.id.selected_add_note_edit) != null);
        ((EditText) popup().findViewById(R.id.selected_add_note_edit)).setText("Babbage's engine");
        popup().findViewById(R.id.selected_add_note_close_text).performClick();
        waitFor(() -> stored("note") != null);
        String note = stored("note").getString("id");
        // undo takes it off the page and marks its row removed; redo, before the server has the removal, brings it back:
        // the server gets its removal and then its addition, the local row stays
        shown(reader.getView(), R.id.pdfview_annotation_toolbar_button_undo).performClick();
        waitFor(() -> localAnnot(note).deleted());
        assertFalse(onPage(fragment, note));
        shown(reader.getView(), R.id.pdfview_annotation_toolbar_button_redo).performClick();
        waitFor(() -> sent("remove_annotation", note) == 1 && sent("add_annotation", note) == 2 && stored(note) != null
                && localAnnot(note) != null && !localAnnot(note).deleted());
        assertTrue(onPage(fragment, note));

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
        shown(reader.getView(), R.id.pdfview_annotation_toolbar_button_undo).performClick();
        waitFor(() -> localAnnot(id).deleted());
        assertFalse(onPage(fragment, id));
        shown(reader.getView(), R.id.pdfview_annotation_toolbar_button_redo).performClick();
        waitFor(() -> sent("remove_annotation", id) == 1 && sent("add_annotation", id) == 2 && stored(id) != null
                && localAnnot(id) != null && !localAnnot(id).deleted());
        assertTrue(onPage(fragment, id));
    }

    private View popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p.getContentView() : null;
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

    // a stroke on the first page, through points in PDF coordinates (a tap when it does not move)
    private static void touch(PdfFragment fragment, float... xy) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            PointF at = new PointF(xy[i], xy[i + 1]);
            fragment.getViewProjection().toViewPoint(at, 0);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            fragment.getView().dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, action, at.x, at.y, 0));
        }
    }

    private static View shown(View root, int id) {
        return find(root, v -> v.getId() == id);
    }

    private PdfReaderView reader() {
        for (Fragment f : fragments(_main.getSupportFragmentManager().getFragments(), new ArrayList<>()))
            if (f instanceof PdfReaderView && f.isResumed()) return (PdfReaderView) f;
        return null;
    }

    private static List<Fragment> fragments(List<Fragment> in, List<Fragment> res) {
        for (Fragment f : in) {
            res.add(f);
            fragments(f.getChildFragmentManager().getFragments(), res);
        }
        return res;
    }
}
