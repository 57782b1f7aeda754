// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.document;

/** Options of a save, handed to DocumentListener.onDocumentSave; the document is saved to its own file. */
public class DocumentSaveOptions {
    public DocumentSaveOptions() {
    }
}
