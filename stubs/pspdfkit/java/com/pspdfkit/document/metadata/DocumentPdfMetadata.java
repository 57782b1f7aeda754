// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.document.metadata;

/** The information dictionary of a PDF document. */
public interface DocumentPdfMetadata {
    String getTitle();

    String getAuthor();

    String getSubject();
}
