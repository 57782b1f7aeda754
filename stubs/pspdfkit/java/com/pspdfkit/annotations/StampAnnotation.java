// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.annotations;

import android.graphics.Bitmap;
import android.graphics.RectF;

/** A stamp showing a bitmap in its bounding box. */
public class StampAnnotation extends Annotation {
    private final Bitmap _bitmap;

    public StampAnnotation(int pageIndex, RectF boundingBox, Bitmap bitmap) {
        super(AnnotationType.STAMP, pageIndex);
        _boundingBox.set(boundingBox);
        _bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return _bitmap;
    }
}
