/*
 * Builds a two-page PDF in memory, stores what a finished sign-in leaves, then stores a library
 * item whose file entry carries that PDF's SHA-256, name and size, and writes the bytes to the
 * item's file path. It opens the item through MainActivity.openArticle and finds the reader
 * fragment by searching nested fragment managers. The order matters: the user must be set up
 * before the item is stored, and the item must be stored before its file path exists to write to.
 * It then checks the page label and the search popup.
 */
package com.renvira.mobile;

import static com.renvira.mobile.Start.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.pdfviewer.PdfReaderView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A two-page PDF of a library item opens in the reader (view type 24) through
 * MainActivity.openArticle; the reader shows its page count, and the reader's search lists the hit
 * of a word on page 2.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {
    private static final PDType1Font FONT = new PDType1Font(Standard14Fonts.FontName.HELVETICA);

    /**
     * Each string goes on a page of its own, so "analytical" appears only on page 2; the search
     * assertion depends on this.
     */
    private static byte[] twoPagePdf() throws Exception {
        try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            String[] texts = {"Difference engines compute tables", "The analytical engine weaves patterns"};
            for (String text : texts) {
                PDPage page = new PDPage();
                pdf.addPage(page);
                // Try-with-resources closes each page's content stream before the next page is
                // added and before the document is saved.
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.beginText();
                    content.setFont(FONT, 14);
                    content.newLineAtOffset(72, 700);
                    content.showText(text);
                    content.endText();
                }
            }
            // The same bytes are hashed and written to disk, so the stored sha256 matches the file
            // the reader opens.
            pdf.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Depth-first search over each fragment and its child fragments; returns the first
     * PdfReaderView found at any depth, or null when there is none.
     */
    private static PdfReaderView findReader(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            if (f instanceof PdfReaderView) return (PdfReaderView) f;
            PdfReaderView inner = findReader(f.getChildFragmentManager());
            if (inner != null) return inner;
        }
        return null;
    }

    @Test
    public void opensLibraryPdfAndSearchesIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        // What the sign-in leaves behind (WebLoginView: token, user details, logged flag); the
        // main activity then comes back to the front.
        Settings.Companion.storeAuthKey("token-u1");
        Settings.Companion.setupUserFromData(RCJSONObject.create(
                "{\"id\":\"u1\",\"full_name\":\"Ada Lovelace\",\"email\":\"ada@mail.example\",\"verified\":true,"
                + "\"role\":\"user\",\"programs\":[],\"licence\":{\"active\":false,\"app_security_level\":\"none\"},\"subscription\":{\"status\":\"none\"}}"));
        PdfDocManager.defaultManager().init(main);
        Settings.Companion.markUserLogged(true);
        // The pause, stop, restart and resume cycle brings the activity back with the user already
        // marked as logged in; idling the main looper runs the work it posts.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // An item of the user's library as sync stores it, with its PDF downloaded.
        byte[] pdf = twoPagePdf();
        StringBuilder hash = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, with negative bytes taken as unsigned
        // (byte -11 gives "f5"), so the 32 bytes give a 64-character hash.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(pdf)) hash.append(String.format("%02x", b));
        PdfDocObject.handleSyncData(RCJSONObject.create(
                "{\"type\":\"item\",\"id\":\"i1\",\"collection_id\":\"u1\",\"seq\":1,\"deleted\":false,"
                + "\"article\":{\"title\":\"On engines\",\"authors\":[\"Ada Lovelace\"],\"year\":1843},"
                + "\"files\":[{\"sha256\":\"" + hash + "\",\"name\":\"engines.pdf\",\"file_type\":\"pdf\",\"size\":" + pdf.length + "}]}"),
                new AtomicBoolean(), true);
        PdfDocObject doc = PdfDocManager.defaultManager().itemWithId("u1:i1", 0).doc;
        // filePath(0) is the path of the item's first file; the reader loads the PDF from there.
        Files.write(new File(doc.filePath(0)).toPath(), pdf);

        main.openArticle("u1:i1", 0, "", false, null);
        // The reader opens asynchronously. The wait lasts until its PDF fragment holds a loaded
        // document, because the page label and the search both need one.
        waitFor(() -> {
            PdfReaderView r = findReader(main.getSupportFragmentManager());
            return r != null && r.getPDFFragment() != null && r.getPDFFragment().getDocument() != null;
        });
        PdfReaderView reader = findReader(main.getSupportFragmentManager());

        // page count as the reader's label shows it
        TextView label = main.findViewById(R.id.pdfview_label_pages);
        // The first page is current, and the PDF has the two pages built above.
        assertEquals("1 of 2", label.getText().toString());

        // the reader's search: one row for page 2, with the hit's text
        reader.tooglePdfSearch("analytical");
        // The search shows its results in a popup, read here as the application's latest popup
        // window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        LinearLayout list = popup.getContentView().findViewById(R.id.pdfsearch_list);
        // Results arrive asynchronously, so the wait lasts until exactly one row exists and that
        // row is labelled with page 2.
        waitFor(() -> list.getChildCount() == 1
                && ((TextView) list.getChildAt(0).findViewById(R.id.pdfsearch_item_page)).getText().toString().equals("Page 2"));
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.pdfsearch_item_text)).getText().toString().contains("analytical engine"));
    }
}
