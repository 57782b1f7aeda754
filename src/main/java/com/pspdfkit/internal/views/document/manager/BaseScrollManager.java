/*
 * Abstract base for the managers that lay out, scroll and zoom the pages of a DocumentView.
 * Subclasses supply page geometry, scrolling and animation. The base derives visible rectangles,
 * page-to-screen matrices, view-state saving and restoring, and the response to size changes from
 * those. Shared state includes the view size, the last recorded view position, the pending
 * ViewState, a queue of pending actions and a 50 ms main-thread timer. restoreViewState only
 * queues its work, and that work runs when runPendingActions is called. Until then, isIdle reports
 * false.
 */
package com.pspdfkit.internal.views.document.manager;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Scroller;

import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.internal.document.DocumentConfig;
import com.pspdfkit.internal.utilities.MatrixUtils;
import com.pspdfkit.internal.utilities.RectUtils;
import com.pspdfkit.internal.utilities.threading.DisposableExtensionsKt;
import com.pspdfkit.internal.views.document.DocumentView;
import com.pspdfkit.internal.views.page.PageView;
import com.pspdfkit.utils.Size;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class BaseScrollManager {
    /**
     * Because this is true, the constructor's null-document check never throws.
     */
    private static final boolean assertionsOff = true;
    /**
     * deltaX and deltaY hold how far the view's left and top moved since the previous
     * onSizeChanged. The posted runnable there shifts the display rect by these amounts.
     */
    protected int deltaX;
    protected int deltaY;
    protected final DocumentView documentView;
    protected final float defaultZoom;
    protected final float maxZoom;
    protected final float minZoom;
    protected final int pageSpacing;
    protected int viewWidth;
    protected int viewHeight;
    protected List<Size> pageSizes;
    protected ViewState viewState;
    protected final PdfDocument document;
    /**
     * One-shot 50 ms timer on the main thread. restartUpdateTimer disposes any earlier
     * subscription first, so only the most recent restart reaches onTimerFired.
     */
    private final Completable updateTimer = Completable.timer(50, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread());
    private final Action updateAction = this::onTimerFired;
    /**
     * These hold the view's left and top (not its scroll offsets) as recorded at the last
     * onSizeChanged.
     */
    protected int lastScrollX = 0;
    protected int lastScrollY = 0;
    protected boolean animating = false;
    private Disposable timerDisposable = null;
    /**
     * Filled by addPendingAction and emptied by runPendingActions. While it is non-empty, isIdle
     * is false.
     */
    private final List<Runnable> pendingActions = new ArrayList();
    protected final DocumentConfig internalDocument;

    protected BaseScrollManager(DocumentView documentView, int viewWidth, int viewHeight, float defaultZoom, float minZoom, float maxZoom, int pageSpacing, DocumentConfig internalDocument) {
        if (!assertionsOff && documentView.getDocument() == null) {
            throw new AssertionError();
        }
        this.documentView = documentView;
        this.document = documentView.getDocument();
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.defaultZoom = defaultZoom;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.pageSpacing = pageSpacing;
        this.internalDocument = internalDocument;
    }

    protected abstract void animateRectTo(RectF rectF, int i, long j);

    protected abstract int getPageLeftAt(int i, int i2);

    public abstract int getPageTopAt(int i, int i2);

    public abstract boolean isScrollable();

    public abstract int getPageHeightScaled(int pageIndex);

    public abstract RectF convertRect(RectF rect);

    public abstract void setZoom(float zoom);

    public abstract void scrollToPosition(int pageIndex, int x, int y);

    public abstract void zoomTo(int pageIndex, int x, int y, float zoom, long preferredDuration);

    protected abstract void animateToPositionWithDuration(int pageIndex, int leftOffset, int topOffset, float zoom, long preferredDuration, long maxDuration);

    public abstract void setPageIndex(int pageIndex, boolean animated);

    public abstract void scrollToRect(RectF rect, int pageIndex, long preferredDuration);

    public abstract void zoomToRect(RectF rect, int pageIndex, long preferredDuration, boolean flag);

    protected abstract void animateToRect(RectF rect, long duration);

    public abstract void onPageViewCreated(PageView pageView);

    public abstract void layoutPageView(PageView pageView, int width, int height);

    public abstract void setScrollEnabled(boolean enabled);

    public abstract boolean isScrollRunning();

    public abstract boolean onScale(float scale, float focusX, float focusY);

    public abstract boolean scrollBy(int dx, int dy, boolean flag);

    public abstract int getPageLeft(int pageIndex);

    public abstract void setScrollLocked(boolean locked);

    public abstract boolean onScaleEnd(float scale, float focusX, float focusY);

    public abstract int getCurrentPage();

    public abstract int getPageTop(int pageIndex);

    public abstract int getPageWidthScaled(int pageIndex);

    public abstract boolean isPositionInsidePage(int x, int y);

    public abstract Size getPageSize(int pageIndex);

    public abstract boolean isPositionInsideDocument(int x, int y);

    public abstract int getDocumentWidth();

    protected abstract int getScrollXForPage(int pageIndex);

    public abstract int getDocumentHeight();

    protected abstract int getScrollYForPage(int pageIndex);

    public abstract int getFirstVisiblePage();

    public abstract float getPageZoom(int pageIndex);

    public abstract int getLastVisiblePage();

    public abstract void scrollToPage(int pageIndex);

    public abstract int getMaxScrollX();

    public abstract int getMaxScrollY();

    protected abstract void refreshLayout();

    public abstract boolean isPageLoading();

    /**
     * The bounds span the whole int range, so the Scroller never clamps. Callers must keep the
     * result within the document themselves.
     */
    protected static void startFling(Scroller scroller, int startX, int startY, int velocityX, int velocityY) {
        scroller.fling(startX, startY, velocityX, velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /** Drops the potential offset when it reverses direction or the current offset is below the threshold. */
    public static int resolveScrollOffset(float minimumOffsetThreshold, int offsetCurrent, int offsetPotential) {
        // A zero current offset counts as a different sign from any non-zero potential.
        boolean directionFlipped = Math.signum(offsetCurrent) != Math.signum(offsetPotential);
        // The threshold is scaled by 32. For example, with a threshold of 0.5 the limit is 16:
        // current 10 returns 0, current 20 with potential 30 returns 30, and current 20 with
        // potential -5 returns 0.
        boolean belowMinimumOffsetThreshold = ((float) Math.abs(offsetCurrent)) < minimumOffsetThreshold * 32.0f;
        return (directionFlipped || belowMinimumOffsetThreshold) ? 0 : offsetPotential;
    }

    /**
     * Produces the view's rectangle relative to the page's top-left corner, sized to the view. For
     * example, with scrollX 1200 and a page left of 1000, the left edge is 200 and the right edge
     * is 200 + viewWidth.
     */
    protected RectF getPageBounds(int pageIndex) {
        RectF pageBounds = new RectF();
        pageBounds.left = this.documentView.getScrollX() - getPageLeft(pageIndex);
        pageBounds.top = this.documentView.getScrollY() - getPageTop(pageIndex);
        pageBounds.right = pageBounds.left + this.viewWidth;
        pageBounds.bottom = pageBounds.top + this.viewHeight;
        return pageBounds;
    }

    public RectF getVisibleRect() {
        return getPageBounds(getCurrentPage());
    }

    public RectF getVisibleRectInPage() {
        RectF rect = getVisibleRect();
        Matrix forwardMatrix = createPageMatrix(getCurrentPage(), null);
        // Inverting the page matrix turns screen pixels on the current page into PDF page
        // coordinates.
        MatrixUtils.mapRectInverse(rect, forwardMatrix);
        return rect;
    }

    public RectF getDisplayRect() {
        return getVisibleRect();
    }

    public ViewState getViewState() {
        ViewState viewState = this.viewState;
        // While a restore is pending, the saved state is returned as it is, so saving again
        // mid-restore keeps the requested position instead of the half-laid-out one.
        return viewState != null ? viewState : new ViewState(getVisibleRectInPage(), getCurrentPage(), getPageZoom(getCurrentPage()));
    }

    /**
     * Reuses the given matrix after a reset, or allocates one when it is null. The y axis is
     * flipped and shifted by the scaled height because PDF y grows upward. For example, a
     * 792-point page scaled to 1584 px gives scale 2, mapping PDF y 0 to 1584 and y 792 to 0. x
     * uses the same scale, derived from height alone.
     */
    public Matrix createPageMatrix(int pageIndex, Matrix matrix) {
        if (matrix != null) {
            matrix.reset();
        } else {
            matrix = new Matrix();
        }
        float pageHeight = getPageHeightScaled(pageIndex);
        float pageToScreenScale = pageHeight / this.document.getPageSize(pageIndex).height;
        matrix.setScale(pageToScreenScale, -pageToScreenScale);
        matrix.postTranslate(0.0f, pageHeight);
        return matrix;
    }

    /**
     * Snapshot of the visible rectangle in page coordinates, the page index and the zoom. It is
     * used to save and restore the scroll position.
     */
    public static class ViewState implements Parcelable {
        public static final Parcelable.Creator<ViewState> CREATOR = new Parcelable.Creator<ViewState>() {
            @Override
            public ViewState createFromParcel(Parcel parcel) {
                return new ViewState(parcel);
            }

            @Override
            public ViewState[] newArray(int size) {
                return new ViewState[size];
            }
        };
        public final int pageIndex;
        public final RectF visibleRect;
        public final float zoom;

        public ViewState(RectF visibleRect, int pageIndex, float zoom) {
            this.visibleRect = visibleRect;
            this.zoom = zoom;
            this.pageIndex = pageIndex;
        }

        @Override
        public String toString() {
            return "ViewState{visibleRectCenter=" + new PointF(this.visibleRect.centerX(), this.visibleRect.centerY()) + ", currentZoom=" + this.zoom + ", currentPageIndex=" + this.pageIndex + '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeParcelable(this.visibleRect, flags);
            parcel.writeInt(this.pageIndex);
            parcel.writeFloat(this.zoom);
        }

        /**
         * Reads in the same order writeToParcel writes: rect, then index, then zoom.
         */
        public ViewState(Parcel parcel) {
            this.visibleRect = (RectF)parcel.readParcelable(RectF.class.getClassLoader());
            this.pageIndex = parcel.readInt();
            this.zoom = parcel.readFloat();
        }
    }

    public float getDefaultZoom() {
        return this.defaultZoom;
    }

    public DocumentView getDocumentView() {
        return this.documentView;
    }

    public float getMaxZoom() {
        return this.maxZoom;
    }

    public float getMinZoom() {
        return this.minZoom;
    }

    public int getViewHeight() {
        return this.viewHeight;
    }

    public int getViewWidth() {
        return this.viewWidth;
    }

    public boolean isAnimating() {
        return this.animating;
    }

    public boolean hasViewState() {
        return this.viewState != null;
    }

    /**
     * Idle only when no page is loading, no scroll is running, the update timer is inactive, no
     * actions are queued and no view state awaits restoring.
     */
    public boolean isIdle() {
        return !isPageLoading() && !isScrollRunning() && !isTimerActive() && this.pendingActions.isEmpty() && this.viewState == null;
    }

    protected void restartUpdateTimer() {
        DisposableExtensionsKt.disposeSafely(this.timerDisposable);
        this.timerDisposable = this.updateTimer.subscribe(this.updateAction);
    }

    private boolean isTimerActive() {
        Disposable disposable = this.timerDisposable;
        return (disposable == null || disposable.isDisposed()) ? false : true;
    }

    protected void onTimerFired() {
        setScrollLocked(true);
    }

    /**
     * The width and height differences go to onScrolled, which does nothing by default, and then
     * the layout is refreshed. The posted runnable shifts the display rect by the recorded left
     * and top movement and resizes it to the new view size. It then jumps there with zero
     * duration, clears animating and restarts the timer. It reads deltaX and deltaY when it runs,
     * so a second size change before then overwrites the first shift.
     */
    public void onSizeChanged(int newWidth, int newHeight) {
        this.deltaX = this.documentView.getLeft() - this.lastScrollX;
        this.deltaY = this.documentView.getTop() - this.lastScrollY;
        this.lastScrollX = this.documentView.getLeft();
        this.lastScrollY = this.documentView.getTop();
        int horizontalScrollDelta = newWidth - this.viewWidth;
        int verticalScrollDelta = newHeight - this.viewHeight;
        this.viewWidth = newWidth;
        this.viewHeight = newHeight;
        onScrolled(horizontalScrollDelta, verticalScrollDelta);
        onViewSizeChanged();
        this.documentView.post(() -> {
            RectF rect = getDisplayRect();
            rect.left += this.deltaX;
            rect.top += this.deltaY;
            rect.right = rect.left + this.viewWidth;
            rect.bottom = rect.top + this.viewHeight;
            animateToRect(rect, 0L);
            this.animating = false;
            restartUpdateTimer();
        });
    }

    protected void onScrolled(int deltaX, int deltaY) {
    }

    protected void onViewSizeChanged() {
        refreshLayout();
    }

    public void animateTo(int pageIndex, int leftOffset, int topOffset, float zoom, long preferredDuration) {
        // Caps any animation started here at 500 ms, whatever the preferred duration.
        animateToPositionWithDuration(pageIndex, leftOffset, topOffset, zoom, preferredDuration, 500L);
    }

    protected void setCurrentPage(int pageIndex) {
        setPageIndex(pageIndex, false);
    }

    /**
     * Stores the state so getViewState and isIdle see it, and jumps to the page without animation.
     * The geometry is deferred to a pending action, because the layout may not be ready yet.
     */
    public void restoreViewState(final ViewState viewState) {
        this.viewState = viewState;
        setCurrentPage(viewState.pageIndex);
        addPendingAction(() -> {
            PointF center = RectUtils.getCenter(viewState.visibleRect);
            Matrix forwardMatrix = createPageMatrix(viewState.pageIndex, null);
            MatrixUtils.mapPoint(center, forwardMatrix);
            // The target is the view size divided by zoom, truncated to int. For example, a
            // 1080x1920 view at zoom 2 gives a 540x960 rectangle centred on the saved centre.
            float width = (int) (this.viewWidth / viewState.zoom);
            float height = (int) (this.viewHeight / viewState.zoom);
            animateRectTo(convertRect(new RectF(center.x - (width / 2.0f), center.y - (height / 2.0f), (width / 2.0f) + center.x, (height / 2.0f) + center.y)), viewState.pageIndex, 0L);
            // This is an identity check, so a newer restoreViewState call that replaced the state
            // is neither cleared nor reported here.
            if (this.viewState == viewState) {
                this.viewState = null;
                this.documentView.onViewStateRestored(viewState);
            }
        });
    }

    public void runPendingActions() {
        // Uses the list's iterator, so an action must not call addPendingAction while running.
        // Otherwise ArrayList throws ConcurrentModificationException.
        for (Runnable pendingAction : this.pendingActions) {
            pendingAction.run();
        }
        this.pendingActions.clear();
    }

    protected void addPendingAction(Runnable pendingAction) {
        this.pendingActions.add(pendingAction);
    }
}
