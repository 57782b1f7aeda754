/*
 * Loads the link annotations of the bound page into drawables, draws them, and turns touch
 * gestures into annotation taps and long presses. Binding a page through setPageInfo, or any
 * update to an annotation on that page, starts loadLinkAnnotations. That method fetches the page's
 * annotations asynchronously, keeps the full list in annotations, and on the main thread replaces
 * linkAnnotations with drawables for the allowed links. The gesture handler combines lookups in
 * those drawables' screen rects with AnnotationHitTester results. linkAnnotations is locked on
 * itself wherever it is read or replaced, and the shared matrix is refilled from the page view
 * before each use.
 */
package com.pspdfkit.internal.views.page.subview;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.LinkAnnotation;
import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.ActionResolver;
import com.pspdfkit.annotations.actions.UriAction;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.internal.annotations.AnnotationDrawable;
import com.pspdfkit.internal.annotations.drawing.LinkAnnotationDrawable;
import com.pspdfkit.internal.utilities.AnnotationUtils;
import com.pspdfkit.internal.utilities.MatrixUtils;
import com.pspdfkit.internal.utilities.ViewUtils;
import com.pspdfkit.internal.utilities.threading.DisposableExtensionsKt;
import com.pspdfkit.internal.views.page.PageView;
import com.pspdfkit.internal.views.page.PageView2;
import com.pspdfkit.internal.views.page.helpers.AnnotationHitTester;
import com.pspdfkit.internal.views.utils.gestures.GestureReceiver;
import com.pspdfkit.internal.views.utils.gestures.GestureDetectorListener;
import com.pspdfkit.media.MediaUri;
import com.pspdfkit.utils.PdfLog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Displays link annotations and handles touch events of the annotations on a page.
 */
public final class AnnotationsSubview extends PageView2.AbstractPageComponent implements AnnotationProvider.OnAnnotationUpdatedListener {
    /** All annotations on this page. */
    private List<Annotation> annotations;

    /**
     * Returning true means the listener handled the tap, so onTap does not run the link's action
     * itself.
     */
    public interface AnnotationTapListener {
        boolean onAnnotationTap(final AnnotationsSubview view, final Annotation annotation, final MotionEvent event, final PointF documentPointF);
    }

    /**
     * The value returned here becomes the result of onLongPress.
     */
    public interface AnnotationLongPressListener {
        boolean onAnnotationLongPress(final AnnotationsSubview view, final Annotation annotation, final MotionEvent event, final PointF documentPointF);
    }

    /** Link annotations on this page. */
    final List<AnnotationDrawable> linkAnnotations = new ArrayList<>();

    /**
     * Handed to each LinkAnnotationDrawable so that the drawable can execute its link's action.
     */
    private final ActionResolver actionResolver;
    private final AnnotationTapListener tapListener;
    private final AnnotationLongPressListener longPressListener;
    /**
     * Read once at construction; when false, links whose URI action parses as a video URI are left
     * out of linkAnnotations.
     */
    private final boolean videoPlaybackEnabled;
    @NonNull
    private final ArrayList<AnnotationType> excludedTypes;

    /**
     * Subscription of the most recent load; it is disposed before each new load and on recycle, so
     * only the latest result can fill linkAnnotations.
     */
    private Disposable loadDisposable;

    private final GestureReceiver gestureHandler = new AnnotationGestureHandler();

    /**
     * Scratch matrix; its contents only hold until the next applyTransformation call.
     */
    private final Matrix matrix = new Matrix();

    private final AnnotationHitTester hitTester;

    public AnnotationsSubview(
        final PageView2 pageView,
        final ActionResolver actionResolver,
        final AnnotationTapListener tapListener,
        final AnnotationLongPressListener longPressListener,
        final PdfConfiguration configuration,
        final AnnotationHitTester hitTester) {
        super(pageView);
        this.actionResolver = actionResolver;
        this.tapListener = tapListener;
        this.longPressListener = longPressListener;
        videoPlaybackEnabled = configuration.isVideoPlaybackEnabled();
        this.excludedTypes = new ArrayList<>(configuration.getExcludedAnnotationTypes());
        this.hitTester = hitTester;
    }

    @Override
    public void onAnnotationCreated(@NonNull final Annotation annotation) {}

    @Override
    public void onAnnotationUpdated(@NonNull final Annotation annotation) {
        // Updates are ignored while unbound or when they belong to another page; otherwise every
        // link drawable is rebuilt rather than patched.
        if (pageInfo == null || pageInfo.getPageIndex() != annotation.getPageIndex()) {
            return;
        }

        loadLinkAnnotations();
    }

    @Override
    public void onAnnotationRemoved(@NonNull final Annotation annotation) {}

    @Override
    public void onAnnotationZOrderChanged(final int pageIndex, @NonNull final List<Annotation> oldOrder, @NonNull final List<Annotation> newOrder) {}

    @Override
    public void recycle() {
        super.recycle();
        // Disposing the pending load keeps its callback from refilling linkAnnotations after
        // recycling.
        loadDisposable = DisposableExtensionsKt.disposeSafely(loadDisposable);
        synchronized (linkAnnotations) {
            linkAnnotations.clear();
        }
    }

    private void loadLinkAnnotations() {
        if (pageInfo == null) {
            throw new IllegalStateException(
                "Trying to load the annotations in AnnotationsSubview while the State is not"
                    + " initialized, meaning that the view was never bound to the page, or already recycled.");
        }

        // While this is null, findHitAnnotations returns an empty list, so no hit testing happens
        // until the new list arrives.
        annotations = null;

        final AnnotationProvider annotationProvider = pageInfo.getDocument().getAnnotationProvider();
        loadDisposable = DisposableExtensionsKt.disposeSafely(loadDisposable);
        // doOnNext stores every annotation of the page, of any type, before the stream is split
        // into single annotations and filtered down to allowed links.
        loadDisposable = annotationProvider
            .getAnnotationsAsync(pageInfo.getPageIndex())
            .doOnNext(annotations -> this.annotations = annotations)
            .flatMap(Observable::fromIterable)
            .filter(annotation -> {
                /**
                 * We only want to consider link annotations.
                 */
                if (!isAnnotationAllowed(annotation)) {
                    return false;
                }
                if (annotation.getType() != AnnotationType.LINK) {
                    return false;
                }

                // The LINK check just above is what makes this cast valid.
                final LinkAnnotation linkAnnotation = (LinkAnnotation) annotation;
                if (!videoPlaybackEnabled) {
                    // Filter out video uri link annotations, based on the configuration
                    Action action = linkAnnotation.getAction();
                    if (action instanceof UriAction) {
                        UriAction uriAction = (UriAction) action;
                        if (uriAction.getUri() != null) {
                            // Only a non-null URI is parsed; when it is a video URI, the link gets
                            // no drawable and so is neither drawn nor found by
                            // findAnnotationViewAt.
                            MediaUri mediaUri = MediaUri.parse(uriAction.getUri());
                            if (mediaUri.isVideoUri()) {
                                return false;
                            }
                        }
                    }
                }
                return true;
            })
            .map(annotation -> {
                if (annotation.getType() == AnnotationType.LINK) {
                    return new LinkAnnotationDrawable((LinkAnnotation) annotation, actionResolver);
                } else {
                    return new AnnotationDrawable(annotation);
                }
            })
            .toList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(linkAnnotations -> {
                PdfLog.d("PSPDF.AnnotSubview", "Link annotations retrieved.");

                // Drawing and the gesture lookups iterate this same list, so it is cleared and
                // refilled under its lock.
                synchronized (this.linkAnnotations) {
                    this.linkAnnotations.clear();
                    this.linkAnnotations.addAll(linkAnnotations);
                }
                // New drawables need the current page transformation before their screen rects are
                // right for drawing and hit lookups.
                updateLinkAnnotationMatrices();
                pageView.invalidate();
            }, throwable -> {
                // Errors are only logged; linkAnnotations keeps its previous contents and
                // annotations stays null.
                PdfLog.e("PSPDF.AnnotSubview", throwable, "Exception while retrieving link annotations.");
            });
    }

    @Override
    public void setPageInfo(PageView.PageState pageInfo) {
        super.setPageInfo(pageInfo);
        loadLinkAnnotations();
    }

    /**
     * Should run whenever the page transformation changes, so that each drawable's screen rect
     * follows the zoom and scroll.
     */
    public void updateLinkAnnotationMatrices() {
        synchronized (linkAnnotations) {
            pageView.applyTransformation(matrix);
            for (AnnotationDrawable linkAnnotation : linkAnnotations) {
                linkAnnotation.updateTransformation(matrix);
            }
        }
    }

    /** Draws all link annotations. */
    public boolean drawLinkAnnotations(@NonNull final Canvas c) {
        synchronized (linkAnnotations) {
            for (AnnotationDrawable linkAnnotation : linkAnnotations) {
                linkAnnotation.draw(pageView.getContext(), c);
            }
            // Reports whether there was anything to draw.
            return !linkAnnotations.isEmpty();
        }
    }

    public GestureReceiver getGestureHandler() {
        return gestureHandler;
    }

    private boolean isAnnotationAllowed(@NonNull final Annotation annotation) {
        return !excludedTypes.contains(annotation.getType()) && AnnotationUtils.isInteractive(annotation);
    }

    private class AnnotationGestureHandler extends GestureDetectorListener {

        /**
         * Link drawable pressed at onDown; it stays set until onUp or onCancel.
         */
        private AnnotationDrawable selectedView;

        @Nullable
        private Annotation findFirstNonLinkAnnotation(@NonNull final List<Annotation> hits) {
            for (Annotation annotation : hits) {
                if (annotation.getType() != AnnotationType.LINK) {
                    return annotation;
                }
            }

            return null;
        }

        @Nullable
        private Annotation findAnnotationAt(final MotionEvent event) {
            AnnotationDrawable linkAnnotationView = findAnnotationViewAt(event);
            List<Annotation> hits = findHitAnnotations(event);

            // Priority order: the first allowed non-link hit from the hit tester, then an allowed
            // link drawable under the touch, then the tester's first hit if allowed. For example,
            // a touch over both a highlight and a link returns the highlight.
            Annotation firstNonLinkAnnotation = findFirstNonLinkAnnotation(hits);
            // Non link annotations have a higher priority for selection.
            if (firstNonLinkAnnotation != null && isAnnotationAllowed(firstNonLinkAnnotation)) {
                return firstNonLinkAnnotation;
            } else if (linkAnnotationView != null && isAnnotationAllowed(linkAnnotationView.getAnnotation())) {
                return linkAnnotationView.getAnnotation();
            } else if (!hits.isEmpty() && isAnnotationAllowed(hits.get(0))) {
                return hits.get(0);
            }

            return null;
        }

        private PointF getPagePoint(final MotionEvent event) {
            PointF pointF = new PointF(event.getX(), event.getY());
            // Converts view coordinates to PDF page coordinates, using a matrix refilled for the
            // current transformation.
            pageView.applyTransformation(matrix);
            MatrixUtils.viewToPdfPoint(pointF, matrix);
            return pointF;
        }

        @Override
        public void onDown(MotionEvent e) {
            // Any press left over from an earlier gesture is cancelled before a new target is
            // picked.
            if (selectedView != null) {
                selectedView.cancelPress();
            }

            selectedView = findAnnotationViewAt(e);
            if (selectedView != null) {
                selectedView.press();
                pageView.applyTransformation(matrix);
                // The screen rect is refreshed with the current matrix, so the size test below
                // uses up-to-date pixels.
                selectedView.getPageRect().updatePageRect(matrix);
                // Example: a link rect wider than 128 dp and taller than 64 dp gets its pressed
                // redraw posted after 100 ms; smaller rects are redrawn at once.
                boolean useFlingDelay = selectedView.getPageRect().getScreenRect().height() > ViewUtils.dpToPx(pageView.getContext(), 64) &&
                    selectedView.getPageRect().getScreenRect().width() > ViewUtils.dpToPx(pageView.getContext(), 128);
                pageView.postInvalidateDelayed(useFlingDelay ? 100 : 0);
            }
        }

        @Override
        public void onCancel(MotionEvent event) {
            if (selectedView != null) {
                selectedView.cancelPress();
                selectedView = null;
                pageView.postInvalidate();
            }
        }

        @Override
        public void onUp(final MotionEvent event) {
            if (selectedView != null) {
                selectedView.release();
                selectedView = null;
                pageView.postInvalidate();
            }
        }

        @Override
        public boolean onTap(MotionEvent event) {
            Annotation annotation = findAnnotationAt(event);
            if (annotation == null) {
                return false;
            }

            // Only when the listener declines, the touch lies over a link drawable, and the chosen
            // annotation is a link does the drawable run its action.
            if (!tapListener.onAnnotationTap(AnnotationsSubview.this, annotation, event, getPagePoint(event))) {
                AnnotationDrawable linkAnnotationView = findAnnotationViewAt(event);
                if (linkAnnotationView == null) {
                    return false;
                }

                if (annotation.getType() == AnnotationType.LINK && linkAnnotationView instanceof LinkAnnotationDrawable) {
                    linkAnnotationView.executeAction();
                }
            }

            // The tap is never reported as consumed here, whichever branch ran.
            return false;
        }

        private AnnotationDrawable findAnnotationViewAt(final MotionEvent event) {
            synchronized (linkAnnotations) {
                for (AnnotationDrawable view : linkAnnotations) {
                    RectF rect = view.getPageRect().getScreenRect();
                    // Touch coordinates are truncated to int and tested against the rect padded by
                    // ViewUtils.getRectWithPadding; the first matching drawable in list order
                    // wins.
                    if (ViewUtils.getRectWithPadding(pageView.getContext(), rect).contains((int) event.getX(), (int) event.getY())) {
                        return view;
                    }
                }
                return null;
            }
        }

        @NonNull
        private List<Annotation> findHitAnnotations(final MotionEvent event) {
            // annotations doubles as a loaded flag; the hit tester works on its own list, set
            // elsewhere.
            if (annotations != null) {
                pageView.applyTransformation(matrix);
                return hitTester.findAnnotationsAt(event, matrix);
            }

            return Collections.emptyList();
        }

        @Override
        public boolean isTargetPressed(final MotionEvent event) {
            // True from an onDown that landed on a link drawable until onUp or onCancel.
            return selectedView != null;
        }

        @Override
        public boolean hasTargetAt(MotionEvent event) {
            // Only the hit tester is consulted; link drawables and isAnnotationAllowed play no
            // part here.
            return !findHitAnnotations(event).isEmpty();
        }

        @Override
        public boolean onLongPress(final MotionEvent event) {
            final Annotation annotation = findAnnotationAt(event);
            // The annotation is passed on together with the touch point converted to page
            // coordinates.
            if (annotation != null && isAnnotationAllowed(annotation)) {
                return longPressListener.onAnnotationLongPress(AnnotationsSubview.this, annotation, event, getPagePoint(event));
            }
            return false;
        }
    }

}
