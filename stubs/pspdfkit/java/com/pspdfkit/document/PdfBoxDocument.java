// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.document;

import android.graphics.RectF;

import com.pspdfkit.annotations.DocumentAnnotationProvider;
import com.pspdfkit.datastructures.Range;
import com.pspdfkit.datastructures.TextBlock;
import com.pspdfkit.document.metadata.DocumentPdfMetadata;
import com.pspdfkit.utils.Size;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * A PdfDocument over Apache PDFBox. The file is read into memory; page text and the box of each
 * character come from PDFBox's text extraction (per page, on first use). Coordinates are PDF
 * points from the lower left corner of the crop box. Annotations are kept in memory by the
 * annotation provider; saving writes them into the file (PdfBoxAnnotations).
 */
public final class PdfBoxDocument implements PdfDocument {
    /** A link of a page: its rect in page coordinates and its URI. */
    public static final class Link {
        public final RectF rect;
        public final String uri;

        Link(RectF rect, String uri) {
            this.rect = rect;
            this.uri = uri;
        }
    }

    /** The text of a page, and for each character its box, or null for a separator PDFBox added. */
    private static final class PageText {
        final String text;
        final RectF[] boxes;

        PageText(String text, RectF[] boxes) {
            this.text = text;
            this.boxes = boxes;
        }
    }

    private final File _file;
    private final PDDocument _pdf;
    private final DocumentAnnotationProvider _annotations;
    private final Map<Integer, PageText> _pageTexts = new HashMap<>();
    private boolean _modified;

    PdfBoxDocument(File file) throws IOException {
        _file = file;
        _pdf = Loader.loadPDF(Files.readAllBytes(file.toPath()));
        _annotations = new DocumentAnnotationProvider(this);
        PdfBoxAnnotations.load(_pdf, _annotations);
    }

    public File getFile() {
        return _file;
    }

    public synchronized void setModified() {
        _modified = true;
    }

    public synchronized boolean isModified() {
        return _modified;
    }

    @Override
    public synchronized int getPageCount() {
        return _pdf.getNumberOfPages();
    }

    synchronized PDRectangle cropBox(int pageIndex) {
        return _pdf.getPage(pageIndex).getCropBox();
    }

    @Override
    public Size getPageSize(int pageIndex) {
        PDRectangle box = cropBox(pageIndex);
        return new Size(box.getWidth(), box.getHeight());
    }

    @Override
    public RectF getPageBox(int pageIndex, PdfBox box) {
        PDRectangle crop = cropBox(pageIndex);
        return new RectF(crop.getLowerLeftX(), crop.getUpperRightY(), crop.getUpperRightX(), crop.getLowerLeftY());
    }

    @Override
    public String getTitle() {
        DocumentPdfMetadata metadata = getPdfMetadata();
        return metadata != null ? metadata.getTitle() : null;
    }

    @Override
    public synchronized DocumentPdfMetadata getPdfMetadata() {
        PDDocumentInformation info = _pdf.getDocumentInformation();
        if (info == null) return null;
        final String title = info.getTitle(), author = info.getAuthor(), subject = info.getSubject();
        return new DocumentPdfMetadata() {
            @Override public String getTitle() { return title; }
            @Override public String getAuthor() { return author; }
            @Override public String getSubject() { return subject; }
        };
    }

    @Override
    public String getPageText(int pageIndex) {
        return pageText(pageIndex).text;
    }

    @Override
    public String getPageText(int pageIndex, int start, int length) {
        String text = pageText(pageIndex).text;
        int from = Math.max(0, Math.min(start, text.length()));
        int to = Math.max(from, Math.min(start + length, text.length()));
        return text.substring(from, to);
    }

    @Override
    public List<RectF> getPageTextRects(int pageIndex, int start, int length) {
        RectF[] boxes = pageText(pageIndex).boxes;
        List<RectF> lines = new ArrayList<>();
        RectF line = null;
        for (int i = Math.max(0, start); i < Math.min(start + length, boxes.length); i++) {
            RectF b = boxes[i];
            if (b == null) continue;
            if (line != null && sameLine(line, b)) {
                line.left = Math.min(line.left, b.left);
                line.right = Math.max(line.right, b.right);
                line.top = Math.max(line.top, b.top);
                line.bottom = Math.min(line.bottom, b.bottom);
            } else {
                line = new RectF(b);
                lines.add(line);
            }
        }
        return lines;
    }

    /** A box continues a line when it lies at its right and overlaps it by half its own height. */
    private static boolean sameLine(RectF line, RectF b) {
        float overlap = Math.min(line.top, b.top) - Math.max(line.bottom, b.bottom);
        return b.left >= line.left - 1f && overlap >= (b.top - b.bottom) / 2f;
    }

    @Override
    public int getCharIndexAt(int pageIndex, float x, float y) {
        RectF[] boxes = pageText(pageIndex).boxes;
        int nearest = -1;
        float nearestDistance = Float.MAX_VALUE;
        for (int i = 0; i < boxes.length; i++) {
            RectF b = boxes[i];
            if (b == null) continue;
            if (x >= b.left && x <= b.right && y >= b.bottom && y <= b.top) return i;
            float dx = Math.max(0, Math.max(b.left - x, x - b.right));
            float dy = Math.max(0, Math.max(b.bottom - y, y - b.top));
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            // A point beside a character, closer than the character's height, still hits it.
            if (distance < nearestDistance && distance <= b.top - b.bottom) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * The runs of page text whose characters have their centre inside one of the rects. Separators
     * between such characters do not break a run.
     */
    public List<TextBlock> textBlocksUnder(int pageIndex, List<RectF> rects) {
        RectF[] boxes = pageText(pageIndex).boxes;
        List<TextBlock> blocks = new ArrayList<>();
        int runStart = -1, runEnd = -1;
        for (int i = 0; i < boxes.length; i++) {
            RectF b = boxes[i];
            if (b == null) continue;
            if (inside(rects, b.centerX(), (b.top + b.bottom) / 2f)) {
                if (runStart < 0) runStart = i;
                runEnd = i + 1;
            } else if (runStart >= 0) {
                blocks.add(textBlock(pageIndex, runStart, runEnd - runStart));
                runStart = -1;
            }
        }
        if (runStart >= 0) blocks.add(textBlock(pageIndex, runStart, runEnd - runStart));
        return blocks;
    }

    private static boolean inside(List<RectF> rects, float x, float y) {
        for (RectF r : rects) {
            if (x >= Math.min(r.left, r.right) && x <= Math.max(r.left, r.right)
                    && y >= Math.min(r.top, r.bottom) && y <= Math.max(r.top, r.bottom)) return true;
        }
        return false;
    }

    public TextBlock textBlock(int pageIndex, int start, int length) {
        return new TextBlock(pageIndex, new Range(start, length), getPageTextRects(pageIndex, start, length));
    }

    /** The links to a URI of a page, from its link annotations. */
    public synchronized List<Link> getLinks(int pageIndex) {
        List<Link> links = new ArrayList<>();
        PDRectangle crop = cropBox(pageIndex);
        try {
            for (PDAnnotation a : _pdf.getPage(pageIndex).getAnnotations()) {
                if (!(a instanceof PDAnnotationLink)) continue;
                PDAction action = ((PDAnnotationLink) a).getAction();
                if (!(action instanceof PDActionURI) || a.getRectangle() == null) continue;
                PDRectangle r = a.getRectangle();
                links.add(new Link(new RectF(r.getLowerLeftX() - crop.getLowerLeftX(), r.getUpperRightY() - crop.getLowerLeftY(),
                        r.getUpperRightX() - crop.getLowerLeftX(), r.getLowerLeftY() - crop.getLowerLeftY()), ((PDActionURI) action).getURI()));
            }
        } catch (IOException e) {
            // A page whose annotations cannot be read has no links.
        }
        return links;
    }

    @Override
    public DocumentAnnotationProvider getAnnotationProvider() {
        return _annotations;
    }

    /** Links come from the file's link annotations only; none are made from URLs in the text. */
    @Override
    public void setAutomaticLinkGenerationEnabled(boolean enabled) {
    }

    @Override
    public synchronized boolean saveIfModified() throws IOException {
        if (!_modified) return false;
        PdfBoxAnnotations.save(_pdf, _annotations);
        // Written beside the file first, so a failed save leaves the file as it was.
        File written = new File(_file.getPath() + ".saving");
        _pdf.save(written);
        Files.move(written.toPath(), _file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        _modified = false;
        return true;
    }

    @Override
    public void saveIfModifiedAsync() {
        Schedulers.io().scheduleDirect(() -> {
            try {
                saveIfModified();
            } catch (IOException e) {
                // The document stays modified, so the next save tries again.
            }
        });
    }

    private synchronized PageText pageText(int pageIndex) {
        PageText pageText = _pageTexts.get(pageIndex);
        if (pageText == null) {
            pageText = extract(pageIndex);
            _pageTexts.put(pageIndex, pageText);
        }
        return pageText;
    }

    /**
     * Runs PDFBox's text extraction on one page. Each character written for a TextPosition gets the
     * glyph's box; separators (spaces, line breaks) that PDFBox inserts get none.
     */
    private PageText extract(int pageIndex) {
        final StringBuilder text = new StringBuilder();
        final List<RectF> boxes = new ArrayList<>();
        final float pageHeight = cropBox(pageIndex).getHeight();
        final RectF[] current = new RectF[1];
        Writer writer = new Writer() {
            @Override
            public void write(char[] chars, int off, int len) {
                text.append(chars, off, len);
                for (int i = 0; i < len; i++) boxes.add(current[0] != null ? new RectF(current[0]) : null);
            }

            @Override public void flush() { }
            @Override public void close() { }
        };
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String string, List<TextPosition> textPositions) throws IOException {
                    for (TextPosition tp : textPositions) {
                        float baseline = pageHeight - tp.getYDirAdj();
                        current[0] = new RectF(tp.getXDirAdj(), baseline + tp.getHeightDir(),
                                tp.getXDirAdj() + tp.getWidthDirAdj(), baseline - descent(tp));
                        output.write(tp.getUnicode());
                        current[0] = null;
                    }
                }
            };
            stripper.setSortByPosition(true);
            stripper.setLineSeparator("\n");
            stripper.setPageEnd("");
            stripper.setStartPage(pageIndex + 1);
            stripper.setEndPage(pageIndex + 1);
            stripper.writeText(_pdf, writer);
        } catch (IOException e) {
            // A page whose content cannot be read has the text read up to the failure.
        }
        return new PageText(text.toString(), boxes.toArray(new RectF[0]));
    }

    /** How far the font reaches below the baseline, from its descriptor, else a fifth of the glyph height. */
    private static float descent(TextPosition tp) {
        PDFontDescriptor descriptor = tp.getFont() != null ? tp.getFont().getFontDescriptor() : null;
        if (descriptor != null && descriptor.getDescent() < 0) {
            return -descriptor.getDescent() / 1000f * tp.getFontSizeInPt();
        }
        return tp.getHeightDir() / 5f;
    }
}
