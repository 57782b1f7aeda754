// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.ui.dialog;

import android.content.Context;

import com.pspdfkit.document.PdfDocument;

/** Title and button text of the sharing dialog, for one document. */
public class DocumentSharingDialogConfiguration {
    final String dialogTitle;
    final String positiveButtonText;
    final String documentTitle;

    private DocumentSharingDialogConfiguration(String dialogTitle, String positiveButtonText, String documentTitle) {
        this.dialogTitle = dialogTitle;
        this.positiveButtonText = positiveButtonText;
        this.documentTitle = documentTitle;
    }

    public static class Builder {
        private final Context _context;
        private final PdfDocument _document;
        private String _dialogTitle;
        private String _positiveButtonText;

        /** The current page is not used: the whole document is shared. */
        public Builder(Context context, PdfDocument document, int currentPage) {
            _context = context;
            _document = document;
        }

        public Builder dialogTitle(String title) {
            _dialogTitle = title;
            return this;
        }

        public Builder positiveButtonText(String text) {
            _positiveButtonText = text;
            return this;
        }

        public DocumentSharingDialogConfiguration build() {
            return new DocumentSharingDialogConfiguration(_dialogTitle,
                    _positiveButtonText != null ? _positiveButtonText : _context.getString(android.R.string.ok),
                    _document.getTitle());
        }
    }
}
