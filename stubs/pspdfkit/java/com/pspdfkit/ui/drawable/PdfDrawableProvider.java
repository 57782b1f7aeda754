// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.ui.drawable;

import android.content.Context;

import com.pspdfkit.document.PdfDocument;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Supplies the drawables of each page; notifyDrawablesChanged makes the fragments showing them draw again. */
public abstract class PdfDrawableProvider {
    private final List<Runnable> _observers = new CopyOnWriteArrayList<>();

    public PdfDrawableProvider() {
    }

    public abstract List<? extends PdfDrawable> getDrawablesForPage(Context context, PdfDocument document, int pageIndex);

    public void notifyDrawablesChanged() {
        for (Runnable observer : _observers) observer.run();
    }

    /** Called by a fragment that shows the drawables. */
    public void addDrawablesChangedObserver(Runnable observer) {
        _observers.add(observer);
    }

    public void removeDrawablesChangedObserver(Runnable observer) {
        _observers.remove(observer);
    }
}
