// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.document;

import android.graphics.RectF;

import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.document.metadata.DocumentPdfMetadata;
import com.pspdfkit.utils.Size;

import java.io.IOException;
import java.util.List;

/**
 * An open PDF document. Page indexes start at 0; text indexes count the characters of the page
 * text; coordinates are PDF points of the page (origin at the lower left, top greater than bottom).
 */
public interface PdfDocument {
    int getPageCount();

    Size getPageSize(int pageIndex);

    RectF getPageBox(int pageIndex, PdfBox box);

    /** The document's own title (that of its metadata), or null; callers fall back to a file name themselves. */
    String getTitle();

    /** Null when the document has no information dictionary. */
    DocumentPdfMetadata getPdfMetadata();

    String getPageText(int pageIndex);

    /** The page text from start for length characters, cut to the page text. */
    String getPageText(int pageIndex, int start, int length);

    /** The rects of the characters from start for length characters, one rect per line. */
    List<RectF> getPageTextRects(int pageIndex, int start, int length);

    /** Index of the character at the point, or -1 when there is none. */
    int getCharIndexAt(int pageIndex, float x, float y);

    AnnotationProvider getAnnotationProvider();

    void setAutomaticLinkGenerationEnabled(boolean enabled);

    /** Writes the annotations into the document file if anything changed; returns whether it wrote. */
    boolean saveIfModified() throws IOException;

    /** saveIfModified on a background thread. */
    void saveIfModifiedAsync();
}
