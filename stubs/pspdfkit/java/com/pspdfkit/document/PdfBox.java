// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.document;

/** Page boxes of a PDF page. */
public enum PdfBox {
    CROP_BOX
}
