// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.document;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/** Opens PDF files. */
public final class PdfDocumentLoader {
    private PdfDocumentLoader() {
    }

    /** Opens the PDF file of a file Uri, synchronously. */
    public static PdfDocument openDocument(Context context, Uri documentUri) throws IOException {
        String path = documentUri.getPath();
        if (path == null || (documentUri.getScheme() != null && !"file".equals(documentUri.getScheme()))) {
            throw new IOException("Not a file Uri: " + documentUri);
        }
        return new PdfBoxDocument(new File(path));
    }
}
