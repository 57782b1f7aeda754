// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.ui;

import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationFlags;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.annotations.InkAnnotation;
import com.pspdfkit.annotations.StrikeOutAnnotation;
import com.pspdfkit.annotations.TextMarkupAnnotation;
import com.pspdfkit.annotations.UnderlineAnnotation;
import com.pspdfkit.annotations.actions.UriAction;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.datastructures.Range;
import com.pspdfkit.datastructures.TextSelection;
import com.pspdfkit.document.DocumentActionListener;
import com.pspdfkit.document.DocumentSaveOptions;
import com.pspdfkit.document.PdfBoxDocument;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.PdfDocumentLoader;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.preferences.PSPDFKitPreferences;
import com.pspdfkit.ui.drawable.PdfDrawableProvider;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;
import com.pspdfkit.ui.special_mode.controller.AnnotationSelectionController;
import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.ui.special_mode.controller.TextSelectionController;
import com.pspdfkit.ui.special_mode.manager.AnnotationManager;
import com.pspdfkit.ui.special_mode.manager.TextSelectionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows a PDF document: each page as a plain placeholder of its size (no page content), with the
 * annotations, the text selection and the drawables of the drawable providers drawn over it.
 * Keeps the current page, zoom and visible rect, the selected annotation, the text selection and
 * the annotation creation mode, and calls the listeners on the main thread. The document is
 * opened when the view is created; onDocumentLoaded follows on the main thread.
 */
public class PdfFragment extends Fragment implements AnnotationManager, TextSelectionManager {
    /** Converts a point in place between PDF coordinates of a page and view coordinates. */
    public interface ViewProjection {
        void toViewPoint(PointF point, int pageIndex);

        void toPdfPoint(PointF point, int pageIndex);
    }

    private static final String ARG_URI = "pdfsdk_uri";
    private static final String ARG_CONFIGURATION = "pdfsdk_configuration";
    private static final String STATE_PAGE = "pdfsdk_page";

    private PdfConfiguration _configuration;
    private PdfBoxDocument _givenDocument;
    private PdfBoxDocument _document;
    private PdfPagesView _view;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private int _pageIndex = -1;
    private int _pendingPageIndex = 0;
    private Annotation _selectedAnnotation;
    private TextSelection _textSelection;
    private boolean _textSelectionMode;
    private AnnotationTool _annotationTool = AnnotationTool.NONE;
    private CreationController _creationController;
    private final List<DocumentListener> _documentListeners = new CopyOnWriteArrayList<>();
    private final List<DocumentActionListener> _actionListeners = new CopyOnWriteArrayList<>();
    private final List<OnAnnotationSelectedListener> _selectedListeners = new CopyOnWriteArrayList<>();
    private final List<OnAnnotationCreationModeChangeListener> _creationModeListeners = new CopyOnWriteArrayList<>();
    private final List<OnTextSelectionChangeListener> _textSelectionListeners = new CopyOnWriteArrayList<>();
    private final List<OnTextSelectionModeChangeListener> _textSelectionModeListeners = new CopyOnWriteArrayList<>();
    private final List<PdfDrawableProvider> _drawableProviders = new CopyOnWriteArrayList<>();
    private final Runnable _redraw = this::redraw;
    private final TextSelectionController _textSelectionController = () -> _textSelection;
    private final ViewProjection _viewProjection = new ViewProjection() {
        @Override
        public void toViewPoint(PointF point, int pageIndex) {
            if (_view != null) _view.toViewPoint(point, pageIndex);
        }

        @Override
        public void toPdfPoint(PointF point, int pageIndex) {
            if (_view != null) _view.toPdfPoint(point, pageIndex);
        }
    };
    private final AnnotationProvider.OnAnnotationUpdatedListener _annotationListener = new AnnotationProvider.OnAnnotationUpdatedListener() {
        @Override
        public void onAnnotationCreated(Annotation annotation) {
            redraw();
        }

        @Override
        public void onAnnotationUpdated(Annotation annotation) {
            redraw();
        }

        @Override
        public void onAnnotationRemoved(Annotation annotation) {
            if (annotation == _selectedAnnotation) clearSelectedAnnotations();
            redraw();
        }

        @Override
        public void onAnnotationZOrderChanged(int pageIndex, List<Annotation> oldOrder, List<Annotation> newOrder) {
            redraw();
        }
    };

    /** What the user may do with the selected annotation. */
    static final class SelectionController implements AnnotationSelectionController {
        boolean draggingEnabled = true;

        @Override
        public void setDraggingEnabled(boolean enabled) {
            draggingEnabled = enabled;
        }

        /** The placeholder view offers no resize handles. */
        @Override
        public void setResizeEnabled(boolean enabled) {
        }

        /** The placeholder view offers no rotation handle. */
        @Override
        public void setRotationEnabled(boolean enabled) {
        }
    }

    private SelectionController _selectionController;

    /** The style given to annotations the user draws in the creation mode. */
    private static final class CreationController implements AnnotationCreationController {
        int color = 0xFFFFEB3B;
        int fillColor;
        float thickness = 2f;
        float alpha = 1f;

        @Override
        public void setColor(int color) {
            this.color = color;
        }

        @Override
        public void setFillColor(int color) {
            fillColor = color;
        }

        @Override
        public void setThickness(float thickness) {
            this.thickness = thickness;
        }

        @Override
        public void setAlpha(float alpha) {
            this.alpha = alpha;
        }
    }

    public PdfFragment() {
    }

    public static PdfFragment newInstance(Uri documentUri, PdfConfiguration configuration) {
        PdfFragment fragment = new PdfFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, documentUri);
        args.putSerializable(ARG_CONFIGURATION, configuration);
        fragment.setArguments(args);
        return fragment;
    }

    /** A fragment showing an already open document. */
    public static PdfFragment newInstance(PdfDocument document, PdfConfiguration configuration) {
        PdfFragment fragment = newInstance(Uri.fromFile(((PdfBoxDocument) document).getFile()), configuration);
        fragment._givenDocument = (PdfBoxDocument) document;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _configuration = (PdfConfiguration) requireArguments().getSerializable(ARG_CONFIGURATION);
        if (savedInstanceState != null) _pendingPageIndex = savedInstanceState.getInt(STATE_PAGE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = new PdfPagesView(requireContext(), this);
        return _view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (_document != null) return;
        PdfBoxDocument document = _givenDocument;
        Throwable failure = null;
        if (document == null) {
            try {
                // The document is opened synchronously here, on the thread that creates the view
                // (the main thread), and only the listener calls are posted afterwards. PSPDFKit
                // instead loads the document in the background before it calls onDocumentLoaded.
                document = (PdfBoxDocument) PdfDocumentLoader.openDocument(requireContext(), (Uri) requireArguments().getParcelable(ARG_URI));
            } catch (IOException | RuntimeException e) {
                failure = e;
            }
        }
        final PdfBoxDocument loaded = document;
        final Throwable loadFailure = failure;
        _mainHandler.post(() -> {
            if (_view == null) return;
            if (loaded == null) {
                for (DocumentListener l : _documentListeners) l.onDocumentLoadFailed(loadFailure);
                return;
            }
            _document = loaded;
            loaded.getAnnotationProvider().addOnAnnotationUpdatedListener(_annotationListener);
            for (DocumentListener l : _documentListeners) l.onDocumentLoaded(loaded);
            // a page a listener moved to on load stays (the SDK shows its start page before it tells them)
            int page = Math.max(0, Math.min(_pageIndex >= 0 ? _pageIndex : _pendingPageIndex, loaded.getPageCount() - 1));
            _view.documentLoaded(page);
            changePage(page);
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, _pageIndex);
    }

    /** With autosave, a modified document is saved when the fragment stops. */
    @Override
    public void onStop() {
        super.onStop();
        if (_document != null && _configuration.isAutosaveEnabled() && _document.isModified()) save();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _view = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_document != null) _document.getAnnotationProvider().removeOnAnnotationUpdatedListener(_annotationListener);
        for (PdfDrawableProvider provider : _drawableProviders) provider.removeDrawablesChangedObserver(_redraw);
    }

    private void save() {
        DocumentSaveOptions options = new DocumentSaveOptions();
        for (DocumentListener l : _documentListeners) {
            if (!l.onDocumentSave(_document, options)) {
                for (DocumentListener c : _documentListeners) c.onDocumentSaveCancelled(_document);
                return;
            }
        }
        try {
            _document.saveIfModified();
            for (DocumentListener l : _documentListeners) l.onDocumentSaved(_document);
        } catch (IOException e) {
            for (DocumentListener l : _documentListeners) l.onDocumentSaveFailed(_document, e);
        }
    }

    private void redraw() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            _mainHandler.post(_redraw);
        } else if (_view != null) {
            _view.invalidate();
        }
    }

    public PdfConfiguration getConfiguration() {
        return _configuration;
    }

    /** Null until the document is loaded. */
    public PdfDocument getDocument() {
        return _document;
    }

    PdfBoxDocument document() {
        return _document;
    }

    public int getPageCount() {
        return _document != null ? _document.getPageCount() : 0;
    }

    /** -1 until the document is loaded. */
    public int getPageIndex() {
        return _pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        setPageIndex(pageIndex, false);
    }

    /** Pages outside the document are ignored; there is no animation. */
    public void setPageIndex(int pageIndex, boolean animated) {
        if (_document == null) {
            _pendingPageIndex = pageIndex;
            return;
        }
        if (pageIndex < 0 || pageIndex >= _document.getPageCount()) return;
        if (_view != null) _view.scrollToPage(pageIndex);
        changePage(pageIndex);
    }

    /** Makes the page current, telling the document listeners if it changed. */
    void changePage(int pageIndex) {
        if (pageIndex == _pageIndex) return;
        _pageIndex = pageIndex;
        for (DocumentListener l : _documentListeners) l.onPageChanged(_document, pageIndex);
    }

    public float getZoomScale(int pageIndex) {
        // The page index is ignored: every page reports the single zoom of the view. PSPDFKit
        // returns the zoom scale of the page that is asked for.
        return _view != null ? _view.zoom() : 1f;
    }

    /** Fills rect with the part of the page that is visible, in PDF coordinates; empty if none. */
    public void getVisiblePdfRect(RectF rect, int pageIndex) {
        if (_view == null || _document == null) {
            rect.setEmpty();
            return;
        }
        _view.getVisiblePdfRect(rect, pageIndex);
    }

    /** Zooms so that the rect of the page, in PDF coordinates, fills the view width; there is no animation. */
    public void zoomTo(RectF pdfRect, int pageIndex, long duration) {
        if (_view == null || _document == null || pageIndex < 0 || pageIndex >= _document.getPageCount()) return;
        _view.zoomTo(pdfRect, pageIndex);
        changePage(pageIndex);
        for (DocumentListener l : _documentListeners) l.onDocumentZoomed(_document, pageIndex, _view.zoom());
    }

    public ViewProjection getViewProjection() {
        return _viewProjection;
    }

    // ----- listeners

    public void addDocumentListener(DocumentListener listener) {
        if (!_documentListeners.contains(listener)) _documentListeners.add(listener);
    }

    public void removeDocumentListener(DocumentListener listener) {
        _documentListeners.remove(listener);
    }

    public void addDocumentActionListener(DocumentActionListener listener) {
        if (!_actionListeners.contains(listener)) _actionListeners.add(listener);
    }

    public void removeDocumentActionListener(DocumentActionListener listener) {
        _actionListeners.remove(listener);
    }

    @Override
    public void addOnAnnotationSelectedListener(OnAnnotationSelectedListener listener) {
        if (!_selectedListeners.contains(listener)) _selectedListeners.add(listener);
    }

    @Override
    public void removeOnAnnotationSelectedListener(OnAnnotationSelectedListener listener) {
        _selectedListeners.remove(listener);
    }

    @Override
    public void addOnAnnotationCreationModeChangeListener(OnAnnotationCreationModeChangeListener listener) {
        if (!_creationModeListeners.contains(listener)) _creationModeListeners.add(listener);
    }

    @Override
    public void removeOnAnnotationCreationModeChangeListener(OnAnnotationCreationModeChangeListener listener) {
        _creationModeListeners.remove(listener);
    }

    @Override
    public void addOnTextSelectionChangeListener(OnTextSelectionChangeListener listener) {
        if (!_textSelectionListeners.contains(listener)) _textSelectionListeners.add(listener);
    }

    @Override
    public void removeOnTextSelectionChangeListener(OnTextSelectionChangeListener listener) {
        _textSelectionListeners.remove(listener);
    }

    @Override
    public void addOnTextSelectionModeChangeListener(OnTextSelectionModeChangeListener listener) {
        if (!_textSelectionModeListeners.contains(listener)) _textSelectionModeListeners.add(listener);
    }

    @Override
    public void removeOnTextSelectionModeChangeListener(OnTextSelectionModeChangeListener listener) {
        _textSelectionModeListeners.remove(listener);
    }

    /** The drawables of the provider are drawn over the pages until it is removed. */
    public void addDrawableProvider(PdfDrawableProvider provider) {
        if (_drawableProviders.contains(provider)) return;
        _drawableProviders.add(provider);
        provider.addDrawablesChangedObserver(_redraw);
        redraw();
    }

    public void removeDrawableProvider(PdfDrawableProvider provider) {
        _drawableProviders.remove(provider);
        provider.removeDrawablesChangedObserver(_redraw);
        redraw();
    }

    List<PdfDrawableProvider> drawableProviders() {
        return _drawableProviders;
    }

    // ----- annotations

    /** Adds the annotation to the document, and selects it if asked. */
    public void addAnnotationToPage(Annotation annotation, boolean selectAnnotation) {
        if (_document == null) return;
        _document.getAnnotationProvider().addAnnotationToPage(annotation);
        if (selectAnnotation) selectAnnotation(annotation, true);
    }

    /** Reports a change of the annotation's properties to the annotation listeners and redraws it. */
    public void notifyAnnotationHasChanged(Annotation annotation) {
        if (_document == null) return;
        _document.getAnnotationProvider().notifyAnnotationUpdated(annotation);
    }

    public void setSelectedAnnotation(Annotation annotation) {
        selectAnnotation(annotation, false);
    }

    Annotation selectedAnnotation() {
        return _selectedAnnotation;
    }

    SelectionController selectionController() {
        return _selectionController;
    }

    /** Asks the selection listeners first; any of them may refuse. */
    private boolean selectAnnotation(Annotation annotation, boolean created) {
        SelectionController controller = new SelectionController();
        for (OnAnnotationSelectedListener l : _selectedListeners) {
            if (!l.onPrepareAnnotationSelection(controller, annotation, created)) return false;
        }
        Annotation previous = _selectedAnnotation;
        _selectedAnnotation = annotation;
        _selectionController = controller;
        if (previous != null && previous != annotation) fireDeselected(previous, true);
        for (OnAnnotationSelectedListener l : _selectedListeners) l.onAnnotationSelected(annotation, created);
        redraw();
        return true;
    }

    public void clearSelectedAnnotations() {
        Annotation previous = _selectedAnnotation;
        if (previous == null) return;
        _selectedAnnotation = null;
        _selectionController = null;
        fireDeselected(previous, false);
        redraw();
    }

    /** Selection listeners that also listen for deselection are told. */
    private void fireDeselected(Annotation annotation, boolean reselected) {
        for (OnAnnotationSelectedListener l : _selectedListeners) {
            if (l instanceof OnAnnotationDeselectedListener) ((OnAnnotationDeselectedListener) l).onAnnotationDeselected(annotation, reselected);
        }
    }

    /** Moves the annotation by an offset in PDF coordinates, after the user dragged it. */
    void moveAnnotation(Annotation annotation, float dx, float dy) {
        if (annotation instanceof TextMarkupAnnotation) {
            List<RectF> rects = ((TextMarkupAnnotation) annotation).getRects();
            for (RectF r : rects) r.offset(dx, dy);
            ((TextMarkupAnnotation) annotation).setRects(rects);
        } else if (annotation instanceof InkAnnotation) {
            List<List<PointF>> lines = ((InkAnnotation) annotation).getLines();
            for (List<PointF> line : lines) {
                for (PointF p : line) p.offset(dx, dy);
            }
            ((InkAnnotation) annotation).setLines(lines);
        } else {
            RectF box = annotation.getBoundingBox();
            box.offset(dx, dy);
            annotation.setBoundingBox(box);
        }
        notifyAnnotationHasChanged(annotation);
    }

    // ----- modes

    /** NONE leaves the creation mode. Entering it ends the text selection and the annotation selection. */
    public void enterAnnotationCreationMode(AnnotationTool tool) {
        if (tool == null || tool == AnnotationTool.NONE) {
            exitAnnotationCreationMode();
            return;
        }
        boolean changing = _annotationTool != AnnotationTool.NONE;
        if (!changing) {
            if (_textSelection != null) changeTextSelection(null);
            clearSelectedAnnotations();
        }
        _annotationTool = tool;
        if (_creationController == null) _creationController = new CreationController();
        for (OnAnnotationCreationModeChangeListener l : _creationModeListeners) {
            if (changing) l.onChangeAnnotationCreationMode(_creationController);
            else l.onEnterAnnotationCreationMode(_creationController);
        }
    }

    private void exitAnnotationCreationMode() {
        if (_annotationTool == AnnotationTool.NONE) return;
        _annotationTool = AnnotationTool.NONE;
        for (OnAnnotationCreationModeChangeListener l : _creationModeListeners) l.onExitAnnotationCreationMode(_creationController);
        redraw();
    }

    AnnotationTool annotationTool() {
        return _annotationTool;
    }

    /** Ends the annotation creation mode, the text selection and the annotation selection. */
    public void exitCurrentlyActiveMode() {
        exitAnnotationCreationMode();
        if (_textSelection != null) changeTextSelection(null);
        clearSelectedAnnotations();
    }

    /**
     * Makes an annotation of the active tool from a stroke of the user, in PDF coordinates of the
     * page: ink draws the stroke, the text markup tools mark the text from its first to its last
     * point. Its creator is the one set in PSPDFKitPreferences.
     */
    void createAnnotation(int pageIndex, List<PointF> stroke) {
        if (_document == null || stroke.size() < 2) return;
        Annotation annotation;
        if (_annotationTool == AnnotationTool.INK) {
            InkAnnotation ink = new InkAnnotation(pageIndex);
            ink.setLineWidth(_creationController.thickness);
            ink.setLines(Collections.singletonList(stroke));
            annotation = ink;
        } else if (_annotationTool == AnnotationTool.HIGHLIGHT || _annotationTool == AnnotationTool.UNDERLINE || _annotationTool == AnnotationTool.STRIKEOUT) {
            PointF first = stroke.get(0), last = stroke.get(stroke.size() - 1);
            int start = _document.getCharIndexAt(pageIndex, first.x, first.y);
            int end = _document.getCharIndexAt(pageIndex, last.x, last.y);
            if (start < 0 || end < 0) return;
            List<RectF> rects = _document.getPageTextRects(pageIndex, Math.min(start, end), Math.abs(end - start) + 1);
            if (rects.isEmpty()) return;
            if (_annotationTool == AnnotationTool.HIGHLIGHT) annotation = new HighlightAnnotation(pageIndex, rects);
            else if (_annotationTool == AnnotationTool.UNDERLINE) annotation = new UnderlineAnnotation(pageIndex, rects);
            else annotation = new StrikeOutAnnotation(pageIndex, rects);
        } else {
            return;
        }
        annotation.setColor(_creationController.color);
        annotation.setFillColor(_creationController.fillColor);
        annotation.setAlpha(_creationController.alpha);
        annotation.setCreator(PSPDFKitPreferences.get(requireContext()).getAnnotationCreator());
        annotation.setModifiedDate(new Date());
        _document.getAnnotationProvider().addAnnotationToPage(annotation);
    }

    // ----- text selection

    /** Null when no text is selected. */
    public TextSelection getTextSelection() {
        return _textSelection;
    }

    /** The selection of the page text from start to end (exclusive). */
    TextSelection textSelection(int pageIndex, int start, int end) {
        return new TextSelection(pageIndex, new Range(start, end - start), _document.getPageText(pageIndex, start, end - start),
                _document.getPageTextRects(pageIndex, start, end - start));
    }

    /**
     * Replaces the text selection, if no listener refuses. The first selection enters the text
     * selection mode; null leaves it.
     */
    void changeTextSelection(TextSelection selection) {
        TextSelection current = _textSelection;
        for (OnTextSelectionChangeListener l : _textSelectionListeners) {
            if (!l.onBeforeTextSelectionChange(selection, current)) return;
        }
        _textSelection = selection;
        if (selection != null && !_textSelectionMode) {
            _textSelectionMode = true;
            for (OnTextSelectionModeChangeListener l : _textSelectionModeListeners) l.onEnterTextSelectionMode(_textSelectionController);
        }
        for (OnTextSelectionChangeListener l : _textSelectionListeners) l.onAfterTextSelectionChange(selection, current);
        if (selection == null && _textSelectionMode) {
            _textSelectionMode = false;
            for (OnTextSelectionModeChangeListener l : _textSelectionModeListeners) l.onExitTextSelectionMode(_textSelectionController);
        }
        redraw();
    }

    // ----- taps

    /** The topmost visible annotation of the page whose bounding box holds the point. */
    Annotation annotationAt(int pageIndex, PointF pdfPoint) {
        List<Annotation> annotations = _document.getAnnotationProvider().getAnnotations(pageIndex);
        for (int i = annotations.size() - 1; i >= 0; i--) {
            Annotation a = annotations.get(i);
            if (a.getFlags().contains(AnnotationFlags.HIDDEN) || a.getFlags().contains(AnnotationFlags.NOVIEW)) continue;
            RectF box = a.getBoundingBox();
            if (pdfPoint.x >= Math.min(box.left, box.right) && pdfPoint.x <= Math.max(box.left, box.right)
                    && pdfPoint.y >= Math.min(box.top, box.bottom) && pdfPoint.y <= Math.max(box.top, box.bottom)) return a;
        }
        return null;
    }

    /**
     * A tap: the page click listeners first; then it ends the text selection, selects the tapped
     * annotation (unless read-only), runs the tapped link through the action listeners, or clears
     * the annotation selection; beside the pages, otherwise, it is a document click.
     */
    void onTap(MotionEvent event, int pageIndex, PointF pdfPoint) {
        if (_document == null) return;
        if (pageIndex >= 0) {
            Annotation annotation = annotationAt(pageIndex, pdfPoint);
            for (DocumentListener l : _documentListeners) {
                if (l.onPageClick(_document, pageIndex, event, new PointF(pdfPoint.x, pdfPoint.y), annotation)) return;
            }
            if (_textSelection != null) {
                changeTextSelection(null);
                return;
            }
            if (annotation != null && !annotation.getFlags().contains(AnnotationFlags.READONLY) && selectAnnotation(annotation, false)) return;
            for (PdfBoxDocument.Link link : _document.getLinks(pageIndex)) {
                if (pdfPoint.x >= link.rect.left && pdfPoint.x <= link.rect.right && pdfPoint.y >= link.rect.bottom && pdfPoint.y <= link.rect.top) {
                    UriAction action = new UriAction(link.uri);
                    for (DocumentActionListener l : _actionListeners) {
                        if (l.onExecuteAction(action)) break;
                    }
                    return;
                }
            }
        }
        if (_selectedAnnotation != null) {
            clearSelectedAnnotations();
            return;
        }
        if (pageIndex >= 0) return;
        for (DocumentListener l : _documentListeners) {
            if (l.onDocumentClick()) return;
        }
    }

    /** The rects of the text selection on the page, to draw. */
    List<RectF> textSelectionRects(int pageIndex) {
        return _textSelection != null && _textSelection.pageIndex == pageIndex ? _textSelection.textBlocks : new ArrayList<>();
    }
}
