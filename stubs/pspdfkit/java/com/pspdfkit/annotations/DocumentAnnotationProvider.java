// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.annotations;

import android.os.Handler;
import android.os.Looper;

import com.pspdfkit.document.PdfBoxDocument;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The annotations of one open document, per page in memory. Adding, changing and removing one
 * marks the document as modified and is reported to the listeners on the main thread.
 */
public final class DocumentAnnotationProvider implements AnnotationProvider {
    private final PdfBoxDocument _document;
    private final Map<Integer, List<Annotation>> _pages = new TreeMap<>();
    private final List<OnAnnotationUpdatedListener> _listeners = new CopyOnWriteArrayList<>();

    public DocumentAnnotationProvider(PdfBoxDocument document) {
        _document = document;
    }

    PdfBoxDocument document() {
        return _document;
    }

    void markModified() {
        _document.setModified();
    }

    @Override
    public synchronized List<Annotation> getAnnotations(int pageIndex) {
        List<Annotation> page = _pages.get(pageIndex);
        return page != null ? new ArrayList<>(page) : new ArrayList<>();
    }

    @Override
    public synchronized List<Annotation> getAllAnnotationsOfType(EnumSet<AnnotationType> types) {
        List<Annotation> found = new ArrayList<>();
        for (List<Annotation> annotations : _pages.values()) {
            for (Annotation a : annotations) {
                if (types.contains(a.getType())) found.add(a);
            }
        }
        return found;
    }

    /** Adds an annotation read from the document file: nothing changed, nothing is reported. */
    public synchronized void addSavedAnnotation(Annotation annotation) {
        List<Annotation> page = _pages.get(annotation.getPageIndex());
        if (page == null) {
            page = new ArrayList<>();
            _pages.put(annotation.getPageIndex(), page);
        }
        page.add(annotation);
        annotation._provider = this;
    }

    /** Adds the annotation to its page, as the last one drawn. Adding one twice does nothing. */
    public void addAnnotationToPage(Annotation annotation) {
        synchronized (this) {
            if (annotation._provider == this) return;
            addSavedAnnotation(annotation);
        }
        markModified();
        onMain(() -> {
            for (OnAnnotationUpdatedListener l : _listeners) l.onAnnotationCreated(annotation);
        });
    }

    @Override
    public void removeAnnotationFromPage(Annotation annotation) {
        synchronized (this) {
            List<Annotation> page = _pages.get(annotation.getPageIndex());
            if (page == null || !page.remove(annotation)) return;
            annotation._provider = null;
        }
        markModified();
        onMain(() -> {
            for (OnAnnotationUpdatedListener l : _listeners) l.onAnnotationRemoved(annotation);
        });
    }

    /** Reports a change of an annotation of this document. */
    public void notifyAnnotationUpdated(Annotation annotation) {
        if (annotation._provider != this) return;
        markModified();
        onMain(() -> {
            for (OnAnnotationUpdatedListener l : _listeners) l.onAnnotationUpdated(annotation);
        });
    }

    @Override
    public void addOnAnnotationUpdatedListener(OnAnnotationUpdatedListener listener) {
        if (!_listeners.contains(listener)) _listeners.add(listener);
    }

    @Override
    public void removeOnAnnotationUpdatedListener(OnAnnotationUpdatedListener listener) {
        _listeners.remove(listener);
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else new Handler(Looper.getMainLooper()).post(r);
    }
}
