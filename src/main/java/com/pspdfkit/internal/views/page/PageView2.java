package com.pspdfkit.internal.views.page;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.annotations.actions.ActionResolver;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.internal.utilities.MatrixUtils;
import com.pspdfkit.internal.utilities.ViewUtils;
import com.pspdfkit.internal.utilities.threading.DisposableExtensionsKt;
import com.pspdfkit.internal.utilities.threading.ResettingPublisher;
import com.pspdfkit.internal.utilities.recycler.Recyclable;
import com.pspdfkit.internal.views.page.helpers.AnnotationHitTester;
import com.pspdfkit.internal.views.page.subview.AnnotationsSubview;
import com.pspdfkit.internal.views.page.subview.LowResSubview;
import com.pspdfkit.internal.views.page.subview.OverlaySubview;
import com.pspdfkit.internal.views.page.subview.TileSubview;
import com.pspdfkit.internal.views.utils.gestures.GestureDetectorListener;
import com.pspdfkit.internal.views.utils.gestures.GestureReceiver;
import com.pspdfkit.ui.drawable.PdfDrawableProvider;
import com.pspdfkit.utils.PdfLog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A view representing a document page.
 *
 * Overall, page view consists of 4 layers.
 *  1. Pre-rendered low-res content.
 *  2. Content tiles.
 *  3. Interactive annotation subview.
 *  4. Overlay view that can contain decorative drawables.
 */
public class PageView2 extends View implements Recyclable, AnnotationProvider.OnAnnotationUpdatedListener {

    /**
     * The value is never read: each emit only restarts the debounce in subscribeInvalidations, so
     * one shared boxed constant serves every call.
     */
    @NonNull private static final Integer ONE = 1;

    /**
     * Describes the status of the page rendering.
     */
    public enum PageRenderMode {
        /**
         * Non-final rendering pass.
         */
        LowRes,

        /**
         * Full-quality rendering.
         */
        Detail
    }

    /**
     * Interface implemented by classes that wish to react to the events that happen onto the page canvas.
     */
    public interface PageGestureListener extends PageStateListener {

        /**
         * Called on page view tapped.
         *
         * @param coordinates Tapped coordinates in relation to the page.
         * @param annotation     Tapped annotation or null.
         * @return True implies the event is consumed.
         */
        boolean onPageTap(@NonNull PageView2 pageView, @Nullable MotionEvent event, @Nullable PointF coordinates, @Nullable Annotation annotation);

        /**
         * Called on page view long pressed.
         *
         * @param coordinates Pressed coordinates in relation to the page.
         * @param annotation     Pressed annotation or null.
         * @return True implies the event is consumed.
         */
        boolean onPageLongPress(@NonNull PageView2 pageView, @NonNull MotionEvent event, @NonNull PointF coordinates, @Nullable Annotation annotation);
    }

    /** Interface implemented by the classes that wish to be notified of changes to the page interior. */
    public interface PageStateListener {

        /**
         * Called when render mode is changed.
         *
         * @param pageView Affected page view.
         * @param renderMode New render mode.
         */
        void onRenderModeChanged(@NonNull PageView2 pageView, @NonNull PageRenderMode renderMode);

    }

    /** Parent of the page view. */
    @NonNull private final PageView parentView;

    /** Helper for handling taps and long press within the page region. */
    @NonNull private final PageGestureListener gestureListener;

    /** Dispatches touch gestures to the annotation subview and the page gesture listeners. */
    @NonNull private final GestureDetectorListener.GestureDispatcher gestureReceiver;

    /** Subview responsible for rendering main page content. */
    @NonNull private final LowResSubview contentSubview;

    /**
     * Tile subview that draws the high-resolution content on top of the low-res layer; it is built
     * from the display metrics.
     */
    @NonNull private final TileSubview metricsSubview;

    /** Annotation rendering and editing subview. */
    @NonNull AnnotationsSubview annotationSubview;

    /** An overlay that can be used to display arbitrary drawable objects on top of the page. */
    @NonNull private final OverlaySubview overlaySubview;

    /** List of listeners. */
    @NonNull private final List<PageStateListener> listeners = new ArrayList<>();

    /** Figure out spurious events. */
    private boolean ignoreNextTap = false, ignoreNextLongPress = false;

    /** State of the page currently bound to this view. */
    @Nullable private PageView.PageState pageInfo;

    /**
     * Every scheduleRender call emits here. A burst of emits collapses into a single render once
     * 50 ms pass with no new emit.
     */
    private final ResettingPublisher<Integer> invalidateSubject = new ResettingPublisher<>();
    /**
     * Set in setPageInfo and disposed in recycle, so pending debounced renders never reach a
     * recycled view.
     */
    @Nullable private Disposable invalidateDisposable = null;

    private final String logTag = "PSPDF.PageView";

    public PageView2(@NonNull PageView parentView,
                     @NonNull PageGestureListener gestureListener,
                     @NonNull PdfConfiguration configuration,
                     @NonNull ActionResolver actionResolver,
                     @NonNull AnnotationHitTester annotationHitTester) {
        super(parentView.getContext());

        this.parentView = parentView;
        this.gestureListener = gestureListener;
        // PageGestureListener extends PageStateListener, so the gesture listener also gets render
        // mode changes. recycle re-adds it after clearing the list.
        addListener(gestureListener);

        contentSubview = new LowResSubview(this, configuration);
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

        metricsSubview = new TileSubview(this, metrics);
        annotationSubview = new AnnotationsSubview(
                this,
                actionResolver,
                new AnnotationTouchListener(),
                new AnnotationLongPressListener(),
                configuration,
                annotationHitTester);
        overlaySubview = new OverlaySubview(this);

        // Subviews are listed in interactivity order.
        final List<GestureReceiver> gestureReceivers = Arrays.asList(
            annotationSubview.getGestureHandler(),
            new TapListener(),
            new LongPressListener());
        // TapListener and LongPressListener read the ignore flags that the annotation listeners
        // set. Keep the annotation handler ahead of them in this list.
        gestureReceiver = new GestureDetectorListener.GestureDispatcher(gestureReceivers);

        setFocusable(true);

        // Disable the default focus highlight on Android O and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setDefaultFocusHighlightEnabled(false);
        }
    }

    @NonNull
    public GestureReceiver getGestureReceiver() {
        return gestureReceiver;
    }

    /**
     * Returns the visible rect of this page view as reported by the parent view.
     *
     * @return Visible rect of this page view.
     */
    @NonNull
    public Rect getLocalVisibleRect() {
        return parentView.getLocalVisibleRect();
    }

    @NonNull
    public PageView getParentView() {
        return parentView;
    }

    /**
     * @return Matrix encoding transformation from absolute PDF to canvas coordinates.
     *         In relation to the view overall, and not a single tile. PDF -> View.
     */
    @NonNull
    public Matrix getPdfToPageViewTransformation() {
        return parentView.transform(null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout can run many times. renderIfReady only starts a render while contentSubview is
        // idle, so a render already in progress is not restarted.
        renderIfReady(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        renderIfReady(width, height);
    }

    private void renderIfReady(final int width, final int height) {
        // Kick off the initial render.
        if (width > 0 && height > 0 && contentSubview.isIdle()) {
            contentSubview.startRendering();
        }
    }

    private void subscribeInvalidations() {
        // The renders run on the main thread because they touch view state. Any error is routed to
        // onSubscribeError.
        invalidateDisposable = invalidateSubject.getFlowable()
                .debounce(50, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ignored -> {
                    // An emission can arrive up to 50 ms late, after recycle cleared pageInfo or
                    // the view was detached. Such late ticks are dropped.
                    if (pageInfo != null && isAttachedToWindow()) {
                        contentSubview.startRendering();
                        metricsSubview.refreshVisibleRect();
                    }
                }, this::onSubscribeError);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the low-res page content subview first.
        if (!contentSubview.drawLowRes(canvas)) {
            return;
        }

        // Then the high-resolution content.
        metricsSubview.draw(canvas);
        // Then the annotations.
        annotationSubview.drawLinkAnnotations(canvas);
        // Overlay subview is drawn last.
        overlaySubview.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(@NonNull Drawable who) {
        // noinspection SimplifiableIfStatement
        if (overlaySubview.verifyDrawable(who)) {
            return true;
        }

        return super.verifyDrawable(who);
    }

    public void dispatchRenderMode(final PageRenderMode renderMode) {
        notifyListeners(renderMode);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // Programmatic and accessibility clicks carry no event, coordinates or annotation, so the
        // listener receives nulls for all three.
        return gestureListener.onPageTap(this, null, null, null);
    }

    // Gesture listeners.

    /**
     * Listens for taps that don't originate from an annotation.
     */
    private class TapListener extends GestureDetectorListener {

        /** Always takes part in single-tap handling. */
        @Override
        public boolean acceptsSingleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTap(@NonNull MotionEvent event) {
            // The flag was set by an annotation tap. Clearing it here skips exactly one page-level
            // tap, reported as not consumed.
            if (ignoreNextTap) {
                ignoreNextTap = false;
                return false;
            }

            // Events whose point lies outside this view's bounds are not reported as page taps.
            if (!ViewUtils.isPointInView(PageView2.this, event)) {
                return false;
            }

            final PointF point = new PointF(event.getX(), event.getY());
            final Matrix pvt = getPdfToPageViewTransformation();
            // The listener gets the point in PDF coordinates, not raw view pixels.
            MatrixUtils.viewToPdfPoint(point, pvt);
            return gestureListener.onPageTap(PageView2.this, event, point, null);
        }

    }

    private class LongPressListener extends GestureDetectorListener {

        /** Always takes part in long-press handling. */
        @Override
        public boolean acceptsLongPress(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onLongPress(@NonNull MotionEvent event) {
            // Mirrors the tap handling: the flag is cleared so only one page-level long press is
            // skipped.
            if (ignoreNextLongPress) {
                ignoreNextLongPress = false;
                return false;
            }

            if (!ViewUtils.isPointInView(PageView2.this, event)) {
                return false;
            }

            PointF point = new PointF(event.getX(), event.getY());
            MatrixUtils.viewToPdfPoint(point, getPdfToPageViewTransformation());
            return gestureListener.onPageLongPress(PageView2.this, event, point, null);
        }
    }

    private class AnnotationLongPressListener implements AnnotationsSubview.AnnotationLongPressListener {

        @Override
        public boolean onAnnotationLongPress(@NonNull AnnotationsSubview subview,
                                             @NonNull Annotation annotation,
                                             @NonNull MotionEvent event,
                                             @NonNull PointF relativeCoordinates) {
            // Notify that a long-press on annotation has happened.
            final boolean consumed = gestureListener.onPageLongPress(PageView2.this, event, relativeCoordinates, annotation);
            // Ignore the next page long press if this one wasn't consumed.
            ignoreNextLongPress = !consumed;
            return consumed;
        }
    }

    private class AnnotationTouchListener implements AnnotationsSubview.AnnotationTapListener {

        @Override
        public boolean onAnnotationTap(@NonNull AnnotationsSubview subview,
                                       @NonNull Annotation annotation,
                                       @NonNull MotionEvent event,
                                       @NonNull PointF relativeCoordinates) {
            // Set whether or not the listener consumes the tap, unlike the long-press path, so the
            // page-level tap for this gesture is always skipped.
            ignoreNextTap = true;
            return gestureListener.onPageTap(PageView2.this, event, relativeCoordinates, annotation);
        }
    }

    @Override
    public void recycle() {
        pageInfo = null;
        // Restores the state the constructor leaves: only the gesture listener stays registered.
        synchronized (listeners) {
            listeners.clear();
            listeners.add(gestureListener);
        }
        contentSubview.recycle();
        metricsSubview.recycle();
        annotationSubview.recycle();
        overlaySubview.recycle();
        // setPageInfo subscribes again, so a recycled and rebound view gets a fresh invalidation
        // stream.
        invalidateDisposable = DisposableExtensionsKt.disposeSafely(invalidateDisposable);
    }

    // Listener functionality.

    public void addListener(@NonNull PageStateListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(@NonNull PageStateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private void notifyListeners(final PageRenderMode renderMode) {
        synchronized (listeners) {
            // Iterates over a copy, so a listener can add or remove listeners during the callback.
            // The monitor is reentrant, so those calls do not block on the same thread.
            for (PageStateListener listener : new ArrayList<>(listeners)) {
                listener.onRenderModeChanged(this, renderMode);
            }
        }
    }

    /**
     * Subviews receive the page state before requestLayout, because layout calls renderIfReady,
     * which starts rendering contentSubview.
     */
    public void setPageInfo(@NonNull final PageView.PageState pageInfo) {
        this.pageInfo = pageInfo;

        contentSubview.setPageInfo(pageInfo);
        metricsSubview.setPageInfo(pageInfo);
        annotationSubview.setPageInfo(pageInfo);
        overlaySubview.setPageInfo(pageInfo);
        // Rebuilt for every bound page because the delegate keeps the document and page index it
        // was created with.
        ViewCompat.setAccessibilityDelegate(this, new PageAccessibilityDelegate(getParentView().getParentView(), pageInfo.getDocument(), pageInfo.getPageIndex()));

        subscribeInvalidations();
        requestLayout();
    }

    @Nullable
    public RectF getBoundsAt(final int x, final int y) {
        // Returns an empty rect when no page is bound, but null when nothing is found at the
        // point. Callers must handle both.
        if (pageInfo == null) {
            return new RectF();
        }

        final Matrix p2vt = getPdfToPageViewTransformation();
        final Matrix v2pt = new Matrix();
        p2vt.invert(v2pt);
        PointF point = new PointF(x, y);
        MatrixUtils.mapPoint(point, v2pt);

        int tolerance = ViewUtils.dpToPx(getContext(), 4);
        RectF pdfBounds = pageInfo.getDocument().findRectAt(pageInfo.getPageIndex(), point, tolerance);

        if (pdfBounds != null) {
            MatrixUtils.mapRect(pdfBounds, p2vt);
            // A negative inset grows the rect by the tolerance on every side. With a tolerance of
            // 8 px, a 100×20 rect becomes 116×36.
            pdfBounds.inset(-tolerance, -tolerance);
        }
        return pdfBounds;
    }

    public void onZoomStateChanged(boolean isZooming) {
        // Zooming changes the page transformation, so tiles, link annotation matrices and the
        // overlay all need refreshing.
        metricsSubview.update(isZooming);
        annotationSubview.updateLinkAnnotationMatrices();
        overlaySubview.invalidate();
    }

    public void invalidateContent() {
        contentSubview.enableDrawing();
    }

    /**
     * Sets the overlay drawable providers of this page.
     *
     * @param drawableProviders A list of providers that you want to add
     */
    public void setDrawableProviders(List<PdfDrawableProvider> drawableProviders) {
        overlaySubview.setDrawableProviders(drawableProviders);
    }

    public void scheduleRender(boolean force) {
        // This calls View.getLocalVisibleRect(Rect), not the no-argument method above. It returns
        // false when the view is fully clipped, so off-screen pages only render when forced.
        if (force || getLocalVisibleRect(new Rect())) {
            invalidateSubject.emit(ONE);
        }
    }

    /**
     * Only logs. In RxJava an error ends the subscription, so no debounced renders run until
     * setPageInfo subscribes again.
     */
    private void onSubscribeError(final Throwable throwable) throws Throwable {
        PdfLog.e(logTag, throwable, "Exception in rendering queue!");
    }

    @Override
    public void onAnnotationRemoved(Annotation annotation) {
    }

    @Override
    public void onAnnotationCreated(Annotation annotation) {
    }

    /**
     * Only updates are forwarded. Removal, creation and z-order changes are ignored by this view.
     */
    @Override
    public void onAnnotationUpdated(Annotation annotation) {
        annotationSubview.onAnnotationUpdated(annotation);
    }

    @Override
    public void onAnnotationZOrderChanged(int pageIndex, List<Annotation> oldOrder, List<Annotation> newOrder) {
    }

    public boolean isParentVisible() {
        return parentView.isVisibleInDocument();
    }

    /**
     * Base for page subviews. pageInfo is null until setPageInfo runs and again after recycle.
     */
    public abstract static class AbstractPageComponent implements Recyclable {

        protected final PageView2 pageView;

        protected PageView.PageState pageInfo;

        protected AbstractPageComponent(@NonNull PageView2 pageView) {
            this.pageView = pageView;
        }

        public void setPageInfo(@NonNull final PageView.PageState pageInfo) {
            this.pageInfo = pageInfo;
        }

        @Override
        public void recycle() {
            pageInfo = null;
        }
    }

    public void applyTransformation(Matrix pdfToView) {
        // getPdfToPageViewTransformation makes the same call with null and uses its return value.
        // Here the return value is dropped.
        parentView.transform(pdfToView);
    }
}
