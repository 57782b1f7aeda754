package com.renvira.mobile;

import static com.renvira.mobile.Start.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pspdfkit.ui.PdfFragment;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.itemviews.EditReferenceView;
import com.renvira.mobile.itemviews.ItemAnnotsView;
import com.renvira.mobile.itemviews.ItemCommentView;
import com.renvira.mobile.itemviews.ItemInfoView;
import com.renvira.mobile.itemviews.ItemMetricsView;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.pdfviewer.PdfReaderView;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.stubserver.StubServer;

import io.sentry.Sentry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An item's detail panes, its reference editor, the PDF reader, each pane of its side
 * panel and its text selection menu open the way the app opens them, without a missing view or
 * resource. The views catch their own exceptions and hand them to Sentry (MainActivity.sentryError),
 * so the test listens to Sentry and fails on any exception reported. The server's licence stand-in
 * refuses the licence: a PDF opened from another app is not imported (the refusal alert), and the
 * selection menu is the read-only one.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemViewsTest {
    private StubServer _server;
    private JSONObject _coll;
    private final List<Throwable> _errors = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        _server = Start.startEmptyServer();
        _coll = _server.collection("u1");
        // what the app reports to Sentry is kept here; nothing is sent
        Sentry.init(options -> {
            options.setDsn("https://key@127.0.0.1/1");
            options.setBeforeSend((event, hint) -> {
                if (event.getThrowable() != null) _errors.add(event.getThrowable());
                return null;
            });
        });
    }

    @After
    public void tearDown() {
        Sentry.close();
        _server.stop();
        System.clearProperty(StubServer.PROPERTY);
    }

    private void noErrors() {
        for (Throwable t : _errors) t.printStackTrace();
        assertTrue(_errors.toString(), _errors.isEmpty());
    }

    // the view with the id that is on screen (the reader has a toolbar for phones and one for tablets)
    private static View shown(View root, int id) {
        if (root.getId() == id && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = shown(((ViewGroup) root).getChildAt(i), id);
                if (v != null) return v;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean alertShown(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(android.R.id.message);
            if (d.isShowing() && t != null && t.getText().toString().equals(message)) return true;
        }
        return false;
    }

    private static PdfReaderView findReader(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            if (f instanceof PdfReaderView) return (PdfReaderView) f;
            PdfReaderView inner = findReader(f.getChildFragmentManager());
            if (inner != null) return inner;
        }
        return null;
    }

    // taps a button of the active view, then waits for the view of the given class to be active
    private void tapTo(MainActivity main, int button, Class<?> viewClass) throws Exception {
        View v = main.activeView().getView().findViewById(button);
        assertNotNull(viewClass.getSimpleName(), v);
        v.performClick();
        waitFor(() -> viewClass.isInstance(main.activeView()) && main.activeView().getView() != null);
        // a user's pace: what the view posts for after its start (the help overlay) runs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        noErrors();
    }

    @Test
    public void itemViewsReaderPanelsAndSelectionMenuOpen() throws Exception {
        ActivityController<MainActivity> controller = Start.launch();
        Start.signIn(_server, controller, Start.EMAIL, Start.PASSWORD);
        MainActivity main = controller.get();

        // a PDF the system hands to the running app (ACTION_VIEW) is refused: the licence is not
        // active, so the user library takes no new item
        File file = new File(Files.createTempDirectory("ui2pdf").toFile(), "notes.pdf");
        Files.write(file.toPath(), Start.pdf("Notes on the analytical engine"));
        HashMap<String, Object> inLibrary = new HashMap<>();
        inLibrary.put("collection_id", "u1");
        int items = SQLDB.items().count(inLibrary);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        String refusal = main.getString(R.string.personal_notenabled_message);
        waitFor(() -> alertShown(refusal));
        assertEquals(items, SQLDB.items().count(inLibrary));
        noErrors();

        // the user's library and an item of it as sync stores them from the server's answers, its
        // PDF on the device from an earlier session (the licence refuses the cloud download): a
        // second sync pass finds it there
        byte[] pdf = Start.pdf("Difference engines compute tables");
        JSONObject item = _server.addItem("u1", new JSONObject("{\"id\":\"i1\",\"article\":{\"title\":\"On engines\","
                + "\"authors\":[\"Ada Lovelace\"],\"year\":1843},\"ext_ids\":{\"doi\":\"10.1000/engines\"}}"));
        _server.addFile("u1", "i1", "engines.pdf", pdf, null);
        CollectionObject.processCollections(RCJSONObject.create("{\"collections\":[" + _coll + "]}"));
        PdfDocObject.handleSyncData(RCJSONObject.create(item.toString()), new AtomicBoolean(), true);
        Files.write(new File(PdfDocManager.defaultManager().itemWithId("u1:i1", 0).doc.filePath(0)).toPath(), pdf);
        PdfDocObject.handleSyncData(RCJSONObject.create(item.toString()), new AtomicBoolean(), true);
        Notifications.defaultNot().notify("collection:items", "u1", null);

        // the library list shows its row; a tap opens the item's details
        RecyclerView list = main.viewFromType(ViewTypeImpl.userViewId(11)).getView().findViewById(R.id.pdflist_list);
        waitFor(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.pdflist_item_title).equals("On engines"));
        list.getChildAt(0).performClick();
        waitFor(() -> main.activeView() instanceof ItemInfoView && main.activeView().getView() != null);
        noErrors();
        tapTo(main, R.id.item_toolbar_icon_comment, ItemCommentView.class);
        tapTo(main, R.id.item_toolbar_icon_metrics, ItemMetricsView.class);
        tapTo(main, R.id.item_toolbar_icon_annots, ItemAnnotsView.class);
        tapTo(main, R.id.item_toolbar_icon_main, ItemInfoView.class);
        // the editor of the item's reference builds its fields; its back button returns
        tapTo(main, R.id.item_toolbar_icon_edit, EditReferenceView.class);
        waitFor(() -> main.activeView().getView().findViewById(R.id.editref_type).getVisibility() == View.VISIBLE);
        noErrors();
        main.activeView().getView().findViewById(R.id.editref_back).performClick();
        waitFor(() -> main.activeView() instanceof ItemInfoView && main.activeView().getView() != null);

        // the item's read button opens the reader on its PDF
        main.activeView().getView().findViewById(R.id.item_info_download).performClick();
        waitFor(() -> findReader(main.getSupportFragmentManager()) != null);
        PdfReaderView reader = findReader(main.getSupportFragmentManager());
        waitFor(() -> reader.getPDFFragment() != null && reader.getPDFFragment().getDocument() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        noErrors();

        // the toolbar's actions button opens the side panel; each of its buttons shows its pane
        shown(reader.getView(), R.id.pdfview_button_actions).performClick();
        View panel = main.findViewById(R.id.pdf_action_view);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        // (figures, references and AI are hidden for an item without that metadata or without AI,
        // their panes open all the same)
        int[][] panes = {{R.id.pdf_action_figures, R.string.pdfaction_figures}, {R.id.pdf_action_annots, R.string.pdfaction_annotations},
                {R.id.pdf_action_metrics, R.string.pdfaction_metrics}, {R.id.pdf_action_relative, R.string.pdfaction_related},
                {R.id.pdf_action_references, R.string.pdfaction_references}, {R.id.pdf_action_supplements, R.string.pdfaction_supplements},
                {R.id.pdf_action_aiassistant, R.string.pdfaction_aiassistant}, {R.id.pdf_action_notes, R.string.pdfaction_notes}};
        ViewGroup cont = main.findViewById(R.id.pdf_action_cont);
        for (int[] pane : panes) {
            panel.findViewById(pane[0]).performClick();
            waitFor(() -> main.getString(pane[1]).equals(text(panel, R.id.pdf_action_title)) && cont.getChildCount() > 0);
            noErrors();
        }
        panel.findViewById(R.id.pdf_action_close).performClick();
        waitFor(() -> panel.getVisibility() != View.VISIBLE);

        // a long press on a word of the page selects it and shows the selection menu
        PdfFragment fragment = reader.getPDFFragment();
        PointF at = new PointF(100, 704);
        fragment.getViewProjection().toViewPoint(at, 0);
        View pages = fragment.getView();
        long down = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pages.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0));
        View popups = reader.getView().findViewById(R.id.pdfview_main_popups);
        waitFor(() -> popups.findViewById(R.id.selected_text_container) != null);
        assertEquals("Difference", fragment.getTextSelection().text);
        // the licence refuses annotating: the read-only menu, without the annotation buttons
        assertNotNull(popups.findViewById(R.id.selected_text_copy));
        assertNull(popups.findViewById(R.id.selected_text_addnote));
        noErrors();
    }
}
