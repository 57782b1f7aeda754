// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.document.sharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pspdfkit.document.PdfBoxDocument;
import com.pspdfkit.document.PdfDocument;

import java.io.IOException;

/** Hands the document file to another app. */
public final class DocumentSharingManager {
    private DocumentSharingManager() {
    }

    /**
     * Saves the document if modified, so the file holds its annotations, then starts a chooser for
     * an ACTION_VIEW intent of the file.
     */
    public static void shareDocument(Context context, PdfDocument document, ShareAction shareAction, SharingOptions sharingOptions) {
        PdfBoxDocument pdf = (PdfBoxDocument) document;
        try {
            pdf.saveIfModified();
        } catch (IOException e) {
            // The file is shared as last saved.
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(pdf.getFile()), "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, null);
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
