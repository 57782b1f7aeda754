// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.ui.thumbnail;

/** The thumbnail bar, as handed to its page listener. */
public interface PdfThumbnailBarController {
}
