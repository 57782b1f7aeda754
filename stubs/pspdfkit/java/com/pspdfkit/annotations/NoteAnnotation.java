// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.annotations;

import android.graphics.RectF;

/** A note: a text shown behind an icon at a point of the page. */
public class NoteAnnotation extends Annotation {
    private final String _iconName;

    public NoteAnnotation(int pageIndex, RectF boundingBox, String contents, String iconName) {
        super(AnnotationType.NOTE, pageIndex);
        _boundingBox.set(boundingBox);
        setContents(contents);
        _iconName = iconName;
    }

    public String getIconName() {
        return _iconName;
    }
}
