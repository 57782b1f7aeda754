/*
 * Fills a page rectangle with a solid color by sizing itself through overlay layout params built
 * from that rectangle.
 */
package com.pspdfkit.internal.views.forms;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.pspdfkit.ui.overlay.OverlayLayoutParams;

/**
 * A view that highlights a rectangle of the page with its background color.
 */
public class FormHighlightView extends View {

    RectF highlightRect = new RectF();

    public FormHighlightView(@NonNull final Context context, @ColorInt int backgroundColor) {
        super(context);
        setBackgroundColor(backgroundColor);
    }

    public void setHighlightRect(final RectF highlightRect) {
        // An equal rectangle returns early, so no new layout params are set and no relayout is
        // requested.
        if (this.highlightRect.equals(highlightRect)) {
            return;
        }
        this.highlightRect = highlightRect;
        setLayoutParams(new OverlayLayoutParams(this.highlightRect, OverlayLayoutParams.SizingMode.LAYOUT));
    }
}
