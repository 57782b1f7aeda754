package com.renvira.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.ui.drawable.PdfDrawable;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Issue #7: a two-page PDF of a library item opens in the reader (view type 24) through
 * MainActivity.openArticle; the reader shows its page count, the document gives its page text, and
 * the reader's search finds a word on page 2 with its rects.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {
    private static final PDType1Font FONT = new PDType1Font(Standard14Fonts.FontName.HELVETICA);

    // runs the main looper until the condition holds, or fails after 20 s
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    private static byte[] twoPagePdf() throws Exception {
        try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            String[] texts = {"Difference engines compute tables", "The analytical engine weaves patterns"};
            for (String text : texts) {
                PDPage page = new PDPage();
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.beginText();
                    content.setFont(FONT, 14);
                    content.newLineAtOffset(72, 700);
                    content.showText(text);
                    content.endText();
                }
            }
            pdf.save(out);
            return out.toByteArray();
        }
    }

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
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // An item of the user's library as sync stores it, with its PDF downloaded.
        byte[] pdf = twoPagePdf();
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(pdf)) hash.append(String.format("%02x", b));
        PdfDocObject.handleSyncData(RCJSONObject.create(
                "{\"type\":\"item\",\"id\":\"i1\",\"collection_id\":\"u1\",\"seq\":1,\"deleted\":false,"
                + "\"article\":{\"title\":\"On engines\",\"authors\":[\"Ada Lovelace\"],\"year\":1843},"
                + "\"files\":[{\"sha256\":\"" + hash + "\",\"name\":\"engines.pdf\",\"file_type\":\"pdf\",\"size\":" + pdf.length + "}]}"),
                new AtomicBoolean(), true);
        PdfDocObject doc = PdfDocManager.defaultManager().itemWithId("u1:i1", 0).doc;
        Files.write(new File(doc.filePath(0)).toPath(), pdf);

        main.openArticle("u1:i1", 0, "", false, null);
        waitFor(() -> {
            PdfReaderView r = findReader(main.getSupportFragmentManager());
            return r != null && r.getPDFFragment() != null && r.getPDFFragment().getDocument() != null;
        });
        PdfReaderView reader = findReader(main.getSupportFragmentManager());
        PdfDocument document = reader.getPDFFragment().getDocument();

        // page count as the reader's label shows it, and the text of page 2
        TextView label = main.findViewById(R.id.pdfview_label_pages);
        assertEquals("1 of 2", label.getText().toString());
        assertEquals(2, document.getPageCount());
        assertTrue(document.getPageText(1).contains("The analytical engine weaves patterns"));

        // the reader's search: one row for page 2, and the hit's rect drawn by the highlighter on
        // page 2 around the word (PDF points mapped through the identity, which sorts top and bottom)
        reader.tooglePdfSearch("analytical");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        LinearLayout list = popup.getContentView().findViewById(R.id.pdfsearch_list);
        waitFor(() -> list.getChildCount() == 1
                && ((TextView) list.getChildAt(0).findViewById(R.id.pdfsearch_item_page)).getText().toString().equals("Page 2"));
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.pdfsearch_item_text)).getText().toString().contains("analytical engine"));
        List<RectF> rects = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                rects.add(new RectF(rect));
            }
        };
        for (PdfDrawable d : reader.getHighlighter().getDrawablesForPage(main, document, 1)) d.draw(canvas);
        assertEquals(1, rects.size());
        float left = 72 + FONT.getStringWidth("The ") * 14 / 1000;
        assertEquals(left, rects.get(0).left, 1);
        assertEquals(left + FONT.getStringWidth("analytical") * 14 / 1000, rects.get(0).right, 1);
        assertTrue(rects.get(0).top < 700 && rects.get(0).bottom > 700);
        assertTrue(reader.getHighlighter().getDrawablesForPage(main, document, 0).isEmpty());
    }
}
