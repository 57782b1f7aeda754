// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.ui.drawable;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

/**
 * A drawable drawn over a page. Before drawing, the fragment hands it the matrix from PDF page
 * coordinates to view coordinates.
 */
public abstract class PdfDrawable extends Drawable {
    private final Matrix _pdfToViewTransformation = new Matrix();

    public PdfDrawable() {
    }

    public void updatePdfToViewTransformation(Matrix matrix) {
        _pdfToViewTransformation.set(matrix);
    }

    public Matrix getPdfToPageTransformation() {
        return _pdfToViewTransformation;
    }
}
