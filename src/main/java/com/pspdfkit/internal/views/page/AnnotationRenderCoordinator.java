package com.pspdfkit.internal.views.page;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.internal.InternalEnvironment;
import com.pspdfkit.internal.caching.BitmapPool;
import com.pspdfkit.internal.rendering.PageRenderer;
import com.pspdfkit.internal.utilities.AnnotationUtils;
import com.pspdfkit.internal.utilities.RenderConfigUtils;
import com.pspdfkit.internal.utilities.recycler.Recyclable;
import com.pspdfkit.internal.utilities.threading.DisposableExtensionsKt;
import com.pspdfkit.internal.views.annotations.AnnotationView;
import com.pspdfkit.internal.views.annotations.AnnotationViewManager;
import com.pspdfkit.internal.views.annotations.BackgroundAnnotationView;
import com.pspdfkit.internal.views.page.helpers.AnnotationTypeUtils;
import com.pspdfkit.ui.rendering.AnnotationOverlayRenderStrategy;
import com.pspdfkit.utils.PdfLog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Coordinates how the annotations of a page are rendered, either into the page bitmap or through the
 * {@link AnnotationOverlayView}.
 */
public class AnnotationRenderCoordinator implements Recyclable {

    private final String logTag = "PSPDF.AnnotRenderCoord";

    private PageView.PageState state;
    private final PageView page;

    /** The overlay view into which we render managed annotation types. */
    final AnnotationOverlayView overlay;

    /** Annotations added through {@link #addAnnotation(Annotation)}. */
    private final List<Annotation> annotations = new ArrayList<>();

    /** All active annotation views on our page. */
    private final List<AnnotationView> annotationViews = new ArrayList<>();

    /** Annotation types taken from the configuration of our page. */
    private final EnumSet<AnnotationType> renderableTypes;

    /** Annotation types rendered by the overlay. */
    private final EnumSet<AnnotationType> visibleTypes = EnumSet.noneOf(AnnotationType.class);

    /** Annotations grouped by their source. */
    private final Map<AnnotationSource, List<Annotation>> annotationsBySource = new HashMap<>();

    /** Annotations that are currently shown through their own views instead of the overlay. */
    private final List<Annotation> pendingAnnotations = new ArrayList<>();

    /** Holds a reference to the disposable used in order to postpone a refresh for later. */
    @Nullable private Disposable renderDisposable;
    private final CompositeDisposable disposables = new CompositeDisposable();

    /** Responsible for creating and recycling annotation views. */
    private final AnnotationViewManager viewFactory;

    @Nullable private PageAnnotationsListener listener;

    /** This flag is `true` once the overlay has been shown. */
    private boolean pageShown = false;

    /** Buffer annotations for later refresh. */
    private final List<Annotation> pendingRefresh = new ArrayList<>();
    /** Holds a reference to the disposable used to fetch the page annotations for a refresh. */
    @Nullable private Disposable refreshDisposable;

    /**
     * Annotations for which {@link #removeAnnotation(Annotation)} is ignored while
     * {@link #runWithSuppressed(List, Runnable)} runs.
     */
    private List<? extends Annotation> suppressedAnnotations = Collections.emptyList();

    /**
     * This is set when an annotation outside the overlay is added or removed, and cleared after
     * the next appearance render.
     */
    private boolean needsRefresh;

    private enum AnnotationSource {
        USER,
        INTERNAL
    }

    /** Callback used by asynchronous methods in this class. */
    public interface Callback {
        void onDone();
    }

    AnnotationRenderCoordinator(
        final PageView page,
        final PdfConfiguration configuration,
        final AnnotationViewManager viewFactory
    ) {
        this.page = page;
        this.renderableTypes = RenderConfigUtils.getAnnotationTypes(configuration);
        this.viewFactory = viewFactory;
        // The always-supported types are visible from the start.
        visibleTypes.addAll(AnnotationTypeUtils.ALWAYS_SUPPORTED_TYPES);
        overlay = new AnnotationOverlayView(page, this);
    }

    private void refreshWith(
            final List<? extends Annotation> annotations,
            final Callback callback) {
        // No hiding and no data-change hint, but an unrendered page is still rendered.
        refreshInternal(annotations, false, false, true, callback);
    }

    /**
     * True for types from the configuration and for annotations added through addAnnotation.
     * isInteractive reports these as not interactive.
     */
    private boolean isExcluded(Annotation annotation) {
        return renderableTypes.contains(annotation.getType()) || annotations.contains(annotation);
    }

    AnnotationOverlayView getOverlay() {
        return overlay;
    }

    /**
     * Sets the list of annotations which will be normally handled by AnnotationOverlayView optimizations.
     */
    public void setAnnotations(final List<Annotation> newAnnotations, final boolean keepAppearances) {
        final List<Annotation> currentAnnotations = getSourceList(AnnotationSource.USER);
        final List<Annotation> toSet = AnnotationTypeUtils.filterSupported(newAnnotations);
        // List.equals compares order as well, so the same annotations in a different order still
        // replace the USER source.
        if (!currentAnnotations.equals(toSet)) {
            if (!currentAnnotations.isEmpty()) {
                removeFromSource(AnnotationSource.USER, currentAnnotations, false, null);
            }
            // Before the page is shown, the overlay add is forced. No render is scheduled from
            // here; that only happens below when keepAppearances is set.
            updateSource(AnnotationSource.USER, toSet, !pageShown, false, null);

            // Schedule a page render to update annotations.
            if (keepAppearances) {
                renderPage(pageShown, false, true, null);
            }
        }
    }

    public void addAnnotation(final Annotation annotation) {
        // Duplicates are ignored.
        if (annotations.contains(annotation)) {
            return;
        }

        annotations.add(annotation);
        if (isRenderable(annotation)) {
            overlay.addAnnotation(annotation);
        } else {
            // Annotations outside the overlay go into the page state, and the next refresh must
            // re-render them.
            getState().addAnnotation(annotation);
            needsRefresh = true;
        }
    }

    public void removeAnnotation(final Annotation annotation) {
        // While runWithSuppressed runs, these annotations cannot be removed.
        if (suppressedAnnotations.contains(annotation)) {
            return;
        }
        if (!annotations.contains(annotation)) {
            return;
        }

        annotations.remove(annotation);
        if (isRenderable(annotation)) {
            overlay.removeAnnotation(annotation);
        } else {
            getState().removeAnnotation(annotation);
            needsRefresh = true;
        }
    }

    /**
     * Attempts to find the given annotation in the overlay and in our list of views.
     *
     * @param annotation The annotation to find.
     * @return Its view, or null if there is none.
     */
    @Nullable
    public AnnotationView findAnnotationView(final Annotation annotation) {
        AnnotationView view = overlay.findAnnotationView(annotation);
        if (view != null) {
            return view;
        }

        for (AnnotationView traversalView : annotationViews) {
            if (annotation == traversalView.getAnnotation()) {
                return traversalView;
            }
        }
        return null;
    }

    /** Shows the overlay with the managed annotations. */
    void show() {
        pageShown = true;

        overlay.setVisibility(View.VISIBLE);

        overlay.requestLayout();
    }

    /**
     * @return `true` if the given annotation is interactive, `false` otherwise.
     */
    public boolean isInteractive(final Annotation annotation) {
        return !isExcluded(annotation) && AnnotationUtils.supportsInteraction(annotation);
    }

    /** Handles a modification to an annotation object. */
    void onAnnotationChanged(final Annotation annotation) {
        if (annotation.getPageIndex() != getState().getPageIndex()) {
            // Ignore annotations on other pages.
            return;
        }

        // Annotations being edited are handled only by the page editor, not redrawn here.
        if (page.getPageEditor().getEditedAnnotations().contains(annotation) && PageEditorUtils.isEditable(annotation)) {
            // Let the page editor handle annotations it is editing.
            page.getPageEditor().updateEditedAnnotation(annotation);
            return;
        }

        if (isRenderable(annotation)) {
            final Disposable refreshDisposable = this.refreshDisposable;
            // While a fetch-based refresh is still running, a new full fetch is started instead of
            // updating the overlay for this one annotation.
            if (refreshDisposable != null && !refreshDisposable.isDisposed()) {
                scheduleRefresh();
                return;
            }

            if (!(getState().containsAnnotation(annotation))) {
                getState().addAnnotation(annotation);
            }

            // A page refresh is buffered only when the overlay reports that the update needs one.
            if (overlay.updateAnnotation(annotation, false)) {
                pendingRefresh.add(annotation);

                // Collect changes for a short time before refreshing.
                renderDisposable = DisposableExtensionsKt.disposeSafely(renderDisposable);
                // Each change disposes the previous timer, so a burst of changes less than 100 ms
                // apart becomes one refresh of everything buffered. A copy of pendingRefresh is
                // passed, and the list is cleared as soon as the timer fires.
                renderDisposable = Completable.timer(100, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                            final List<Annotation> toRefresh = new ArrayList<>(pendingRefresh);
                            pendingRefresh.clear();
                            refreshWith(toRefresh, null);
                        });

                disposables.add(renderDisposable);
            }
        } else {
            // Changes to annotations outside the overlay need a new page bitmap.
            page.refreshRendering((PageRenderingView.RenderListener) null);
        }
    }

    void invalidate() {
        overlay.invalidateOverlay();
    }

    @Override
    public void recycle() {
        pageShown = false;
        // clear() disposes in-flight work but leaves the composite usable after the page is bound
        // again.
        disposables.clear();
        pendingRefresh.clear();
        annotations.clear();
        needsRefresh = false;
        pendingAnnotations.clear();

        visibleTypes.clear();
        // This restores the same starting set as the constructor.
        visibleTypes.addAll(AnnotationTypeUtils.ALWAYS_SUPPORTED_TYPES);
        annotationsBySource.clear();

        overlay.recycle();
        page.removeView(overlay);

        for (AnnotationView annotationView : annotationViews) {
            viewFactory.recycleAnnotationView(annotationView);
        }
        annotationViews.clear();
    }

    /**
     * Moves the given pending annotation back into the overlay.
     *
     * @param annotation the annotation to hide
     */
    private void hideAnnotation(Annotation annotation) {
        // Leaving the pending list lets the annotation be overlay-rendered again. The page is
        // re-rendered only when its state actually changed.
        if (!isRenderable(annotation) && pendingAnnotations.contains(annotation)) {
            pendingAnnotations.remove(annotation);
            overlay.addAnnotations(Collections.singletonList(annotation), false);

            if (updateState(annotation)) {
                renderPage(true, false, true, null);
            }
        }
    }

    /** Fetches the annotations of the page and refreshes the rendering with them. */
    private void scheduleRefresh() {
        // CompositeDisposable.remove also disposes the earlier fetch, so only the latest fetched
        // list reaches the refresh consumer.
        if (refreshDisposable != null) {
            disposables.remove(refreshDisposable);
        }
        updateVisibleTypes();

        refreshDisposable = fetchAnnotations()
                .doOnNext(createRefreshConsumer())
                .subscribe();
        disposables.add(refreshDisposable);
    }

    /**
     * Brings the page state of the given annotation in line with how it is rendered.
     *
     * @return `true` if the page state was changed, `false` if it was already up-to-date.
     */
    private boolean updateState(Annotation annotation) {
        final PageView.PageState state = getState();
        // Excluded or overlay-rendered annotations must be in the page state; all others are
        // removed from it.
        if (isExcluded(annotation) || isRenderable(annotation)) {
            if (!state.containsAnnotation(annotation)) {
                state.addAnnotation(annotation);
                return true;
            }
            return false;
        }

        if (state.containsAnnotation(annotation)) {
            state.removeAnnotation(annotation);
            return true;
        }
        return false;
    }

    void bind(
            final PageView.PageState state,
            final PageAnnotationsListener listener) {
        this.listener = listener;
        this.state = state;

        // The overlay stays invisible until show(). It is detached from any previous parent first,
        // since Android throws when a view with a parent is added again.
        overlay.setVisibility(View.INVISIBLE);
        if (overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        page.addView(overlay);

        // Binding always starts a fetch of the page annotations.
        scheduleRefresh();
    }

    /**
     * Gets the view for the given annotation, reusing the overlay's view if possible. The view is added to our
     * list of active views if it is not present already.
     *
     * @param annotation The annotation to obtain a view for.
     * @return An annotation view for the given annotation.
     */
    AnnotationView obtainAnnotationView(Annotation annotation) {
        // Check if the existing view (if there is one) can be reused.
        AnnotationView view = overlay.getAnnotationView(annotation);
        // A view that cannot be reused is recycled, which may return a pending annotation to the
        // overlay, and is replaced by a platform-rendering view.
        if (view == null || !view.isReusable()) {
            if (view != null) {
                removeAnnotationView(view);
            }

            view = viewFactory.createAnnotationView(annotation, AnnotationOverlayRenderStrategy.Strategy.PLATFORM_RENDERING);
        }

        if (!annotationViews.contains(view)) {
            annotationViews.add(view);
        }

        if (pendingAnnotations.contains(annotation)) {
            pendingAnnotations.remove(annotation);
            // The annotation moves to the head of the pending list, so removeAnnotationView
            // returns the most recently obtained annotation to the overlay first.
            pendingAnnotations.add(0, annotation);
        }

        return view;
    }

    /** Brings the overlay's annotation views to the front. */
    private Consumer<? super List<Annotation>> bringViewsToFront() {
        return annotationState -> {
            for (Annotation a : annotationState) {
                if (isRenderable(a)) {
                    final AnnotationView view = overlay.findAnnotationView(a);
                    // Background views are left where they are, so they stay behind the others.
                    if ((view != null) && !(view instanceof BackgroundAnnotationView)) {
                        view.asView().bringToFront();
                    }
                }
            }
        };
    }

    /**
     * Checks if this annotation is rendered by the overlay.
     *
     * @param annotation The annotation.
     * @return If the annotation is rendered by the overlay.
     */
    public boolean isRenderable(final Annotation annotation) {
        // Order matters here. A pending annotation, or one with an empty box, is never drawn by
        // the overlay, even if it is a signature or has a visible type.
        if (pendingAnnotations.contains(annotation)) {
            return false;
        }

        final RectF bounds = annotation.getBoundingBox();
        // A box with zero width or height, for example 0 x 20, falls back to the page bitmap.
        if (bounds.width() == 0 || bounds.height() == 0) {
            return false;
        }

        if (AnnotationUtils.shouldRenderOnPage(annotation)) {
            return false;
        }

        if (annotation.isSignature()) {
            // Signatures are always rendered as a special case
            return true;
        }

        if (isTypeVisible(annotation.getType())) {
            return true;
        }

         // Membership in the USER or INTERNAL source list makes an annotation overlay-rendered
         // even when its type is not visible.
         for (List<Annotation> annotations : annotationsBySource.values()) {
             if (annotations != null && annotations.contains(annotation)) {
                 return true;
             }
         }

        return false;
    }

    /** Retrieves the current page annotations, delivered on the main thread. */
    private Observable<List<Annotation>> fetchAnnotations() {
        // Errors end the stream empty, so the refresh consumer never runs. Results arrive on the
        // main thread because consumers touch views.
        return getState().getDocument().getAnnotationProvider().getAnnotationsAsync(getState().getPageIndex())
                // Errors end the stream without a result.
                .onErrorResumeNext(throwable -> Observable.empty())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Updates the cached data of this page in the background.
     *
     * @return A completable that completes on the main thread.
     */
    private Completable persistChanges() {
        return BitmapPool.getInstance().invalidatePage(getState().getDocument().getUid(), getState().getPageIndex())
                .subscribeOn(InternalEnvironment.getSchedulers().getBackgroundScheduler())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * @return The state of the bound page.
     * @throws IllegalStateException if no page has been bound yet.
     */
    private PageView.PageState getState() {
        // Every path that reads the state, including onAnnotationChanged, throws until bind() has
        // run.
        if (state == null) {
            throw new IllegalStateException("State can only be accessed after the page has been bound using bindPage().");
        }

        return state;
    }

    public void removeAnnotations(final List<? extends Annotation> annotations, final Callback callback) {
        for (Annotation annotation: annotations) {
            removeAnnotation(annotation);
        }

        refreshWith(annotations, callback);
    }

    public void setVisibleTypes(final EnumSet<AnnotationType> requestedVisibleTypes) {
        // Unsupported types are dropped before comparing, so requesting only unsupported extras
        // causes no refresh.
        final EnumSet<AnnotationType> filtered = AnnotationTypeUtils.supportedTypesOf(requestedVisibleTypes);
        if (visibleTypes.equals(filtered)) {
            // no need to re-render
            return;
        }

        visibleTypes.clear();
        visibleTypes.addAll(filtered);

        // if types changed, we must re-render
        scheduleRefresh();
    }

    private void onRefreshError(final Throwable throwable) throws Throwable {
        PdfLog.e(logTag, "Error refreshing page rendering", throwable);
    }

    private void showAnnotation(Annotation annotation) {
        if (!isRenderable(annotation)) {
            return;
        }

        if (!pendingAnnotations.contains(annotation)) {
            pendingAnnotations.add(annotation);
        }

        // For a visible type, a full fetch-based refresh is started. Otherwise the annotation
        // leaves the overlay and the page state is brought in line.
        if (visibleTypes.contains(annotation.getType())) {
            pageShown = true;
            scheduleRefresh();
            return;
        }

        overlay.removeAnnotations(Collections.singletonList(annotation), false);
        if (updateState(annotation)) {
            renderPage(true, false, true, null);
        }
    }

    public void addAnnotationInternal(final Annotation annotation, final boolean force, @Nullable final Callback callback) {
        // The flag is passed inverted. With force true, the overlay add is not forced, but the
        // page is re-rendered afterwards. With force false, the add is forced and nothing is
        // rendered.
        updateSource(AnnotationSource.INTERNAL, Collections.singletonList(annotation), !force, force, callback);
    }

    public void addAnnotationWithCallback(final Annotation annotation, final Callback callback) {
        removeFromSource(AnnotationSource.INTERNAL, Collections.singletonList(annotation), true, callback);
    }

    /**
     * Adds the given annotations to the list of the provided source. Nothing happens if the given list is the
     * source's own list.
     */
    private void updateSource(
            final AnnotationSource source,
            final List<? extends Annotation> annotations,
            final boolean force,
            final boolean hidden,
            final Callback callback) {
        final List<Annotation> sourceList = getSourceList(source);

        // early out if no change to collection
        if (sourceList == annotations) {
            return;
        }

        final List<Annotation> hideList = new ArrayList<>();
        for (Annotation annotation: annotations) {
            if (sourceList.contains(annotation)) {
                continue;
            }

            if (!isRenderable(annotation)) {
                hideList.add(annotation);
            }

            sourceList.add(annotation);
        }

        // New annotations the overlay would not draw are put into the page state and still
        // force-added to the overlay.
        if (!hideList.isEmpty()) {
            for (Annotation annotation : hideList) {
                getState().addAnnotation(annotation);
            }
            overlay.addAnnotations(hideList, force);
            if (hidden) {
                // This always counts as an appearance change.
                renderPage(true, false, true, callback);
            }
        }
    }

    /** Updates the annotation types of the {@link PageView.PageState} based on the visible and pending annotation types. */
    private void updateVisibleTypes() {
        // Collect the types of the pending annotations.
        EnumSet<AnnotationType> pendingTypes = EnumSet.noneOf(AnnotationType.class);
        for (Annotation annotation : pendingAnnotations) {
            pendingTypes.add(annotation.getType());
        }

        PageView.PageState currentState = getState();
        for (AnnotationType type : EnumSet.allOf(AnnotationType.class)) {
            // Configured types always stay in the page state. A visible type is dropped from the
            // state while any pending annotation has that type, e.g. INK is removed while an INK
            // annotation is pending.
            if (renderableTypes.contains(type) || (isTypeVisible(type) && !pendingTypes.contains(type))) {
                currentState.addAnnotationType(type);
            } else {
                currentState.removeAnnotationType(type);
            }
        }
    }

    void removeAnnotationView(AnnotationView view) {
        viewFactory.recycleAnnotationView(view);
        annotationViews.remove(view);

        // Move the first matching pending annotation back into the overlay.
        if (!pendingAnnotations.isEmpty()) {
            Annotation justCleaned = null;
            // Only the first pending annotation the manager can create a view for is moved back,
            // one per removed view.
            for (Iterator<Annotation> iterator = pendingAnnotations.iterator(); iterator.hasNext(); ) {
                final Annotation annotation = iterator.next();
                if (viewFactory.canCreateView(annotation)) {
                    justCleaned = annotation;
                    break;
                }
            }
            if (justCleaned != null) {
                hideAnnotation(justCleaned);
            }
        }
    }

    /** Removes the given annotations from the list of the provided source, or clears it if the source's own list is given. */
    private void removeFromSource(
            final AnnotationSource source,
            final List<? extends Annotation> annotations,
            final boolean shown,
            final Callback callback) {
        final List<Annotation> sourceList = getSourceList(source);
        List<Annotation> toRender = new ArrayList<>();

        // Identity, not equality: passing the source's own list clears the whole source. The
        // contents are copied first because the list is emptied before it is checked.
        if (sourceList == annotations) {
            List<Annotation> currentContent = new ArrayList<>(sourceList);
            sourceList.clear();

            for (Annotation a : currentContent) {
                if (!isRenderable(a)) {
                    toRender.add(a);
                }
            }
        } else {
            for (Annotation annotation : annotations) {
                if (!sourceList.contains(annotation)) {
                    continue;
                }

                sourceList.remove(annotation);
                if (!isRenderable(annotation)) {
                    toRender.add(annotation);
                }
            }
        }

        // Only annotations outside the overlay leave the page state. The page is re-rendered only
        // when shown is set.
        if (!toRender.isEmpty()) {
            for (Annotation a : toRender) {
                getState().removeAnnotation(a);
            }
            overlay.removeAnnotations(toRender, false);
            if (shown) {
                renderPage(true, false, true, callback);
            }
        }
    }

    private Consumer<? super List<Annotation>> createRefreshConsumer() {
        return annotationList -> {
            for (Annotation annotation : annotationList) {
                updateState(annotation);
            }

            final List<Annotation> currentList = overlay.getAnnotations();
            final List<Annotation> newList = new ArrayList<>();
            boolean needsRerender = false;
            for (Annotation annotation : annotationList) {
                if (isRenderable(annotation)) {
                    newList.add(annotation);

                    needsRerender |= !currentList.contains(annotation);
                }
            }

            // If the list hasn't changed, don't redraw.
            if (!needsRerender && newList.size() == currentList.size()) {
                // The page is notified on both paths, so it hears that rendering finished even
                // when nothing is redrawn.
                page.onAnnotationRenderingFinished();
                return;
            }

            // Before the page is shown, the overlay's set call is forced.
            final boolean needsRefresh = !pageShown;
            overlay.setAnnotations(newList, needsRefresh);
            renderPage(pageShown, false, true, page::onAnnotationRenderingFinished);
        };
    }

    @NonNull
    private List<Annotation> getSourceList(@NonNull final AnnotationSource source) {
        List<Annotation> existing = annotationsBySource.get(source);
        if (existing == null) {
            existing = new ArrayList<>();
            annotationsBySource.put(source, existing);
        }
        return existing;
    }

    public void addAnnotations(final List<? extends Annotation> annotations, final Callback callback) {
        for (Annotation a : annotations) {
            addAnnotation(a);
        }
        refreshWith(annotations, callback);
    }

    public void runWithSuppressed(final List<? extends Annotation> suppressedAnnotations, final Runnable runnable) {
        this.suppressedAnnotations = suppressedAnnotations;
        runnable.run();
        this.suppressedAnnotations = Collections.emptyList();
    }

    public void refresh(
            final List<? extends Annotation> annotations,
            final boolean hide,
            final Callback callback)
    {
        // Type changes are hinted, but an unrendered page is not force-rendered.
        refreshInternal(annotations, hide, true,false, callback);
    }

    private void refreshInternal(
            final List<? extends Annotation> annotations,
            final boolean hide,
            final boolean hintHasTypeChange,
            final boolean forceRefresh,
            final Callback callback) {
        boolean hasAppearanceChange = false;
        final List<Annotation> hideList = new ArrayList<>(hide ? annotations.size() : 0);
        boolean hasDataChange = false;
        for(Annotation annotation: annotations) {
            // Data changes are reported only when the caller hints at them (refresh()), the type
            // is not render-only, and the annotation is attached.
            if (hintHasTypeChange && !PageRenderer.RENDER_ONLY_TYPES.contains(annotation.getType()) &&
                    annotation.isAttached()) {
                hasDataChange = true;
            }
            final boolean isShown = isRenderable(annotation);
            // An annotation outside the overlay needs a page re-render if it is interactive, or if
            // an earlier add or remove set needsRefresh.
            if (!isShown && (needsRefresh || isInteractive(annotation))) {
                hasAppearanceChange = true;
            }
            if (hide && !isShown && AnnotationTypeUtils.isSupported(annotation)) {
                hideList.add(annotation);
            }
        }

        if (!hideList.isEmpty()) {
            overlay.addAnnotations(hideList, true);
        }

        // Once the page has been rendered, take these annotations out of the overlay again.
        renderPage(hasAppearanceChange, hasDataChange, forceRefresh, !hideList.isEmpty() ? () -> {
            overlay.removeAnnotations(hideList, true);
            if (callback != null) {
                callback.onDone();
            }
        } : callback);
    }

    /**
     * Schedules a re-render of the page bitmap, only after any overlay drawing has finished.
     *
     * @param hasAppearanceChange Whether the page has to be rendered again.
     * @param hasDataChange Whether the listener has to be notified about changed annotation data.
     * @param forceRefresh Whether rendering is requested even if the page has not been rendered yet.
     * @param callback Called once the render request is finished.
     */
    private void renderPage(final boolean hasAppearanceChange, final boolean hasDataChange, final boolean forceRefresh, @Nullable final Callback callback) {
        // Rendering always waits for pending overlay drawing first.
        Completable renderCompletable = overlay.awaitRendering()
                .subscribeOn(AndroidSchedulers.mainThread());

        // Make sure changes are persisted first, then call render.
        if (hasAppearanceChange || hasDataChange) {
            // Cached page data is invalidated, and the listener told about data changes, before
            // any new page render starts.
            renderCompletable = renderCompletable
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .andThen(persistChanges())
                    .andThen(Completable.fromAction(() -> {
                        if (hasDataChange) {
                            listener.onAnnotationsChanged(getState().getPageIndex());
                        }
                    }));
        }

        if (hasAppearanceChange) {
            renderCompletable = renderCompletable.andThen(Completable.create(emitter -> {
                try {
                    // An already rendered page is refreshed. An unrendered page is rendered only
                    // when forceRefresh is set; otherwise the step completes without rendering.
                    if (page.hasRenderedPage()) {
                        page.refreshRendering((resultType, pageImage) -> emitter.onComplete());
                    } else if (forceRefresh) {
                        page.requestRendering(true, ((resultType, pageImage) -> emitter.onComplete()));
                    } else {
                        emitter.onComplete();
                    }
                } catch (IllegalStateException e) {
                    // The page may have been rebound in the meantime.
                    PdfLog.w(logTag, "Attempted to refresh page render after rebinding...");
                    emitter.onComplete();
                }
            })).doFinally(() -> needsRefresh = false);
        }

        // On error, the failure is only logged; overlay.onRenderingFinished and the callback are
        // not called.
        disposables.add(renderCompletable.subscribe(() -> {
            overlay.onRenderingFinished();
            if (callback != null) {
                callback.onDone();
            }
        }, this::onRefreshError));
    }

    public void addAnnotationsWithFilter(
            final List<Annotation> annotations,
            final List<Annotation> removeFal) {
        // Single.just emits on subscribe, so these views are raised immediately, before the
        // refresh below.
        disposables.add(Single.just(removeFal)
                .doOnSuccess(bringViewsToFront()).subscribe());

        refreshInternal(removeFal, false, true, true,null);
    }

    void detachViews(final List<AnnotationView> views, boolean killViews) {
        boolean triggerBringToFront = false;
        for (AnnotationView view : views) {
            // If the view is attached to a parent, detach it.
            final ViewGroup parent = (ViewGroup)view.asView().getParent();
            if (parent != null) {
                parent.removeView(view.asView());
            }
            annotationViews.remove(view);
            boolean isNative;

            final Annotation annotation = view.getAnnotation();
            // Unless killViews is set, the view of an attached, interactive, overlay-rendered
            // annotation goes back to the overlay.
            if (!killViews && annotation != null && annotation.isAttached() &&
                    isInteractive(annotation) && isRenderable(annotation)) {
                isNative = overlay.removeAnnotationView(view);

                if (!viewFactory.containsView(view)) {
                    // A fresh view joins the overlay, and the old one is recycled only after
                    // overlay.awaitRendering completes.
                    AnnotationView newView = viewFactory.getAnnotationView(annotation);
                    overlay.addView(newView.asView());

                    // Remove the old view once the overlay has finished rendering.
                    disposables.add(
                        overlay.awaitRendering().subscribe(() -> removeAnnotationView(view))
                    );
                }
            } else {
                isNative = false;
            }

            // Otherwise remove the view immediately.
            if (!isNative) removeAnnotationView(view);
            triggerBringToFront |= isNative;
        }

        // Once any view has gone back to the overlay, overlay views are raised again in the order
        // of the fetched page annotations.
        if (triggerBringToFront) {
            disposables.add(
                    fetchAnnotations().doOnNext(bringViewsToFront()).subscribe()
            );
        }
    }

    /**
     * Returns the view of the view manager for this annotation if it can create one; otherwise the annotation is
     * shown without a view of its own.
     *
     * @param annotation An annotation to be shown within the page.
     */
    @Nullable
    AnnotationView getOrCreateView(Annotation annotation) {
        // Otherwise the annotation becomes pending and is shown without a view of its own.
        if (viewFactory.canCreateView(annotation)) {
            return viewFactory.getAnnotationView(annotation);
        }

        showAnnotation(annotation);
        return null;
    }

    boolean isTypeVisible(AnnotationType type) {
        return visibleTypes.contains(type);
    }
}
