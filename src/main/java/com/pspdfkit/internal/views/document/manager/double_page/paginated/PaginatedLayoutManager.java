/*
 * Lays out a double-page document one spread at a time. The spread holding currentPage is drawn at
 * the live zoom and placed by contentOffsetX/Y, while every other spread is sized with startZoom
 * and centered in its slot. Two scrollers share the work: flingScroller moves the document view's
 * own scroll between the slots given by getScrollXForPage/getScrollYForPage, and boundedScroller
 * moves the content offsets of the current spread during pans, pinches and centering.
 * isScrollRunning advances both scrollers on each animation frame, switches currentPage once the
 * view rests exactly on another spread's slot, and lays out the current spread's page views again.
 * Subclasses supply the slot offsets array, the viewport height, the edge check and the current
 * pair width.
 */
package com.pspdfkit.internal.views.document.manager.double_page.paginated;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View.MeasureSpec;
import android.widget.OverScroller;
import android.widget.Scroller;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.document.DocumentConfig;
import com.pspdfkit.internal.utilities.MathUtils;
import com.pspdfkit.internal.utilities.MatrixUtils;
import com.pspdfkit.internal.utilities.RectUtils;
import com.pspdfkit.internal.views.document.DocumentView;
import com.pspdfkit.internal.views.document.manager.BaseScrollManager;
import com.pspdfkit.internal.views.document.manager.double_page.DoublePageLayout;
import com.pspdfkit.internal.views.page.PageView;
import com.pspdfkit.internal.views.utils.ScrollAnimator;
import com.pspdfkit.utils.Size;

/**
 * Abstract base: createPageOffsets hands it the array that updatePageOffsets fills, and the
 * subclass reads that array back through getScrollYForPage.
 */
@SuppressWarnings({ "SuspiciousNameCombination", "WeakerAccess" })
abstract class PaginatedLayoutManager extends DoublePageLayout {

    /*
     * Offset of the current page pair within the view.
     */
    protected int contentOffsetX;
    // Both offsets are relative to the spread's slot, so getPageLeft and getPageTop add the slot's
    // scroll position to them. A negative value means the zoomed spread reaches past the left or
    // top edge of the view.
    protected int contentOffsetY;

    // Applies only to the current spread; pages outside it are sized with startZoom.
    protected float zoom;
    // Physical index of the current spread's page; isCurrentSpread also accepts the page
    // getSiblingPageIndex returns for it.
    protected int currentPage;

    // Drives documentView's own scroll position (see scrollTo in isScrollRunning), which moves
    // between spread slots.
    protected OverScroller flingScroller;
    /* Scroll position recorded when a touch starts. */
    protected int downScrollX;
    // The vertical subclass reads these to find the page where a fast fling started.
    protected int downScrollY;

    // Set by canZoomBy and cleared by isReady; the vertical subclass uses it to refuse single-page
    // scrolls during a touch.
    protected boolean isTouchActive;

    // Fixed at 1: the constructor's minimumZoom parameter goes to the superclass and does not set
    // this field.
    protected final float minimumZoom = 1;

    // Pinch focus at gesture start, mapped into page space through the inverse of
    // viewToPageMatrix; canZoomTo measures the pan from it.
    private final PointF gestureStartPoint = new PointF();
    private final PointF scaleFocusPoint = new PointF();
    // Scratch matrix that documentView.getPageMatrix refills before each mapping.
    private final Matrix viewToPageMatrix = new Matrix();

    // Animates contentOffsetX/Y; updateScrollFromScroller copies its position into them.
    private final Scroller boundedScroller;

    /** Animates zoom and scroll changes. */
    private final ScrollAnimator zoomAnimator;

    // Set when a touch or zoom gesture ends; isScrollRunning consumes it by choosing the final
    // page with resolveTargetPage.
    private boolean pendingPageSnap;
    // True from canZoomBy until setZoom, or while the zoom animator is still running when touch is
    // re-enabled; while true, offsets are applied unclamped.
    private boolean isGestureActive;

    PaginatedLayoutManager(
            @NonNull final DocumentView documentView,
            final int viewWidth, final int viewHeight,
            final float initialZoom,
            final float minimumZoom,
            final float maximumZoom,
            final int pageSpacing,
            final boolean horizontalScrollingEnabled,
            final boolean shouldPageBeDisplayedAsFirst,
            final boolean useScrollingThroughFirstAndLastPages,
            @NonNull final DocumentConfig config) {
        super(documentView, viewWidth, viewHeight, initialZoom, minimumZoom, maximumZoom,
                pageSpacing, horizontalScrollingEnabled, shouldPageBeDisplayedAsFirst, useScrollingThroughFirstAndLastPages, config);
        // Starts on physical page 0 so that isCurrentSpread and the scaled sizes below refer to
        // the first spread.
        currentPage = 0;
        // Must come before the offset math below, because getPageWidthScaled and
        // getPageHeightScaled scale the current spread by zoom.
        zoom = startZoom;

        isGestureActive = false;
        pendingPageSnap = false;

        final Context context = documentView.getContext();
        flingScroller = new OverScroller(context);
        boundedScroller = new Scroller(context);

        zoomAnimator = new ScrollAnimator(documentView, this);

        // Initialize the scroll offsets (to achieve initial centering):
        final int initialPage = config.getLogicalPageIndex(currentPage);
        // Only the leading page of the spread decides whether the spread is laid out as a pair or
        // as one page.
        final int initialBoundPage = getLeadingPageIndex(initialPage);
        switch (getPagePositionForBinding(initialBoundPage)) {
            case LEFT:
                // Centers the pair plus the gap between its pages, clamped at 0 when wider than
                // the view. Example: viewWidth 1000, pair width 400 at zoom 1, pageSpacing2 20
                // gives (1000 - 400 - 20) / 2 = 290.
                contentOffsetX = (int) Math.max((viewWidth - getPairWidth(currentPage) * initialZoom - pageSpacing2) / 2.0f, 0);
                break;
            default:
                // Unpaired pages center their own scaled width instead.
                contentOffsetX = Math.max((viewWidth - getPageWidthScaled(currentPage)) / 2, 0);
        }
        final int pageHeight = ((int) (getPairHeight(currentPage) * initialZoom));
        // A page shorter than its pair is pushed down by half the difference so that both pages
        // share a vertical center. Example: pair height 800, page height 600, viewHeight 1000
        // gives 100 + 100 = 200.
        final int deltaOfUnpairedPageSizeVsPairedPageSize = ((pageHeight - getPageHeightScaled(currentPage)) / 2);
        contentOffsetY = deltaOfUnpairedPageSizeVsPairedPageSize + Math.max(0, (viewHeight - pageHeight) / 2);
    }

    @Override
    public boolean isReady() {
        // Resets the touch flag and marks the layout as animating, which isScrollRunning needs
        // before it resolves the target page.
        isTouchActive = false;
        animating = true;
        // Stops any fling mid-way so that the scroll recorded below is where the view really
        // rests.
        flingScroller.forceFinished(true);

        downScrollX = documentView.getScrollX();
        downScrollY = documentView.getScrollY();
        return true;
    }

    @Override
    protected void onViewSizeChanged() {
        super.onViewSizeChanged();
        // Slot offsets depend on the viewport height, so they are rebuilt after every size change.
        updatePageOffsets();
    }

    //region Helper methods
    protected void stopBoundedScroll() {
        boundedScroller.forceFinished(true);
    }

    // The free space left beside the spread, or 0 when the spread overflows. Together with
    // getMinScrollX this bounds contentOffsetX to [min(0, d), max(0, d)], where d is the view
    // width minus the spread width. Example: viewWidth 1000 and spread 1400 give [-400, 0], so the
    // right edge can be panned up to the view edge. A spread of 600 gives [0, 400].
    int getMaxScrollX() {
        return (int) Math.max(0, viewWidth - getPairWidth(currentPage) * zoom - (isSinglePage(currentPage) ? 0 : pageSpacing2));
    }

    int getMaxScrollY() {
        return (int) Math.max(0, viewHeight - getPairHeight(currentPage) * zoom);
    }

    // The negative overflow of the spread, or 0 when it fits; the lower bound for contentOffsetX.
    int getMinScrollX() {
        return (int) Math.min(0, viewWidth - getPairWidth(currentPage) * zoom - (isSinglePage(currentPage) ? 0 : pageSpacing2));
    }

    int getMinScrollY() {
        return (int) Math.min(0, viewHeight - getPairHeight(currentPage) * zoom);
    }

    /**
     * Picks the sibling of the left page once the left page has mostly scrolled out of the view.
     */
    private int resolveTargetPage() {
        final int leftPage = getLeftPageIndex(currentPage);
        final int siblingPage = getSiblingPageIndex(leftPage);
        // The 0.01 margin keeps the start zoom from counting as zoomed in. Both branches test
        // whether the left page's right edge (scaled width plus offset) lies at or left of the
        // view center. Example: viewWidth 1000, width 700, offset -300 gives 400 <= 500, so the
        // sibling is chosen.
        if (siblingPage != -1 && zoom > getStartZoom() + 0.01f
                && (contentOffsetX > 0
                    ? getPageWidthScaled(leftPage) + contentOffsetX <= viewWidth / 2
                    : getPageWidthScaled(leftPage) <= -contentOffsetX + viewWidth / 2)) {
            return siblingPage;
        }
        return leftPage;
    }

    @NonNull
    private Point getCenteredOffset() {
        int offsetX = contentOffsetX;
        int offsetY = contentOffsetY;

        // Center horizontally if the current page pair is fully visible.
        final int spacing = isSinglePage(currentPage) ? 0 : pageSpacing2;
        if ((int) (getPairWidth(currentPage) * zoom) + spacing <= viewWidth) {
            offsetX = (viewWidth - ((int) (getPairWidth(currentPage) * zoom) + spacing)) / 2;
        }

        // Center vertically if the current page pair is fully visible:
        final int currentPairHeight = (int) (getPairHeight(currentPage) * zoom);
        if (currentPairHeight <= viewHeight) {
            offsetY = (viewHeight - currentPairHeight) / 2;
        }

        return new Point(offsetX, offsetY);
    }

    private boolean isBelowMinZoom() {
        // Compares against startZoom rather than minZoom, so pinching below the start zoom counts
        // as below minimum.
        return zoom < startZoom;
    }

    private void updateScrollFromScroller() {
        if (isGestureActive) {
            // During a gesture the offsets follow the scroller unclamped, which lets a pinch drag
            // the spread past the edges.
            contentOffsetX = boundedScroller.getCurrX();
            contentOffsetY = boundedScroller.getCurrY();
        } else {
            // Clamp the new offsets to min and max scrolls so that the pages are always at most adjacent to the screen edges.
            contentOffsetX = MathUtils.clamp(boundedScroller.getCurrX(), getMinScrollX(), getMaxScrollX());
            contentOffsetY = MathUtils.clamp(boundedScroller.getCurrY(), getMinScrollY(), getMaxScrollY());
        }
    }

    /**
     * Scrolls the current page pair back to its centered position, or animates back to the start zoom
     * when zoomed out below it.
     */
    private void startCenteringScroll() {
        if (isAtCenteredPosition()) {
            // Already positioned as we want, so do nothing.
            return;
        }

        // Below the start zoom, the spread is restored by zooming back around the view center in
        // 150 ms rather than by scrolling.
        if (isBelowMinZoom()) {
            zoomAnimator.animateZoom(viewWidth / 2f, viewHeight / 2f, zoom, startZoom, 150);
            return;
        }

        // Current offset.
        int offsetX = contentOffsetX;
        int offsetY = contentOffsetY;

        final Point centeredOffset = getCenteredOffset();
        int deltaOffsetX = centeredOffset.x - offsetX;
        int deltaOffsetY = centeredOffset.y - offsetY;

        // With a zero duration, the next computeScrollOffset in isScrollRunning jumps straight to
        // the centered offset.
        boundedScroller.startScroll(offsetX, offsetY, deltaOffsetX, deltaOffsetY, 0);
        documentView.postInvalidateOnAnimation();
    }

    // The current spread is currentPage plus the page getSiblingPageIndex returns for it.
    private boolean isCurrentSpread(final int page) {
        return page == currentPage || page == getSiblingPageIndex(currentPage);
    }

    private boolean isPageAligned(final int page) {
        // Aligned means the document scroll equals the page's slot position exactly on both axes;
        // any residual pixel counts as unaligned.
        final int deltaX = getScrollXForPage(page) - documentView.getScrollX();
        final int deltaY = getScrollYForPage(page) - documentView.getScrollY();
        return deltaX == 0 && deltaY == 0;
    }

    boolean isAtCenteredPosition() {
        final Point centeredOffset = getCenteredOffset();
        // Never true below the start zoom, even when the offsets already match the centered ones.
        return !isBelowMinZoom() && contentOffsetX == centeredOffset.x && contentOffsetY == centeredOffset.y;
    }

    protected boolean isScrollAligned() {
        final int topVisiblePage = getPageTopAt(documentView.getScrollX(), documentView.getScrollY());
        // Resolves the page under the current scroll to its leading page and checks that slot, so
        // either page of a pair gives the same answer.
        return isPageAligned(getLeadingPageIndex(pageIndexMapper.getLogicalPageIndex(topVisiblePage)));
    }

    //endregion

    void updatePageOffsets() {
        final int pageCount = document.getPageCount();
        final int[] offsets = createPageOffsets(pageCount);
        final int pageHeight = getViewportHeight();

        // With zero pages the array stays empty and only the page state is refreshed.
        if (pageCount > 0) {
            // The first page is always the zeroth, so we start checking page 1:
            offsets[0] = 0;
            if (pageCount > 1) {
                // If the document starts with a right page, base the second one on that (otherwise base it on the zeroth):
                int firstRefPage = startsWithRightPage ? 1 : 0;
                if (startsWithRightPage) {
                    offsets[1] = 0;
                }
                for (int i = (firstRefPage + 1); i < pageCount; i++) {
                    // Each page sits one page step below the page two positions before it.
                    offsets[i] = offsets[Math.max((i - 2), 0)] + pageHeight + pageSpacing;
                }
            }

        }

        // currentPage is always in its own spread, so this keeps the zoom and offsets and only
        // reassigns currentPage.
        setCurrentPageState(this.currentPage);
    }

    @Override
    public int getPageHeightScaled(final int page) {
        return (int) (pageSizes.get(page).height * (isCurrentSpread(page) ? zoom : startZoom));
    }

    @Override
    public int getPageLeft(final int page) {
        final int boundPage = pageIndexMapper.getLogicalPageIndex(page);
        final boolean currentSpread = isCurrentSpread(page);
        int pageLeft = 0;
        switch (getPagePositionForBinding(boundPage)) {
            case LEFT:
                // For the current spread the offset comes from panning; other spreads use the same
                // centering as the constructor, at startZoom.
                pageLeft = currentSpread ? contentOffsetX : (int) Math.max((viewWidth - getPairWidth(page) * startZoom - pageSpacing2) / 2.0f, 0);
                break;
            case RIGHT:
                final int leftBoundIndex = pageIndexMapper.getPhysicalPageIndex(boundPage - 1);
                // A right page has no offset of its own: it sits one gap to the right of its
                // partner. The partner's slot X is subtracted because getPageLeft already added it
                // and this page's slot X is added below.
                pageLeft = pageSpacing2 + getPageLeft(leftBoundIndex) - getScrollXForPage(boundPage - 1) + getPageWidthScaled(leftBoundIndex);
                break;
            default:
                pageLeft = currentSpread ? contentOffsetX : Math.max((viewWidth - getPageWidthScaled(page)) / 2, 0);
                break;
        }
        return pageLeft + getScrollXForPage(boundPage);
    }

    @Override
    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public boolean isPageVisible(final int viewX, final int viewY) {
        if (!isScrollAligned()) {
            return false;
        }

        // Clearing this flag lets isScrollRunning skip resolving the target page while the zoom
        // animation runs.
        animating = false;

        final int siblingPage = getSiblingPageIndex(currentPage);

        // At the start zoom a page can supply its own zoom rectangle at the tap point; if either
        // page of the spread does, that animation replaces the default double-tap zoom.
        if (zoom == startZoom) {
            // At start zoom, first try to zoom into the tapped content of either page.
            boolean pageZoomAnimationStarted = false;
            boolean pairZoomAnimationStarted = false;
            if (zoomIntoPageAt(currentPage, viewX, viewY)) {
                pageZoomAnimationStarted = true;
            } else if (siblingPage != -1 && zoomIntoPageAt(siblingPage, viewX, viewY)) {
                pairZoomAnimationStarted = true;
            }

            if (pageZoomAnimationStarted || pairZoomAnimationStarted) {
                return true;
            }
        }

        // Unscaled pair size plus the gap, used to find the centered resting position when zooming
        // out.
        float pairWidth = getPairWidth(currentPage) + (isSinglePage(currentPage) ? 0 : pageSpacing2);
        float pairHeight = getPairHeight(currentPage);

        int resX = contentOffsetX;
        int resY = contentOffsetY;

        float spaceX = (viewWidth - pairWidth) / 2.0f;
        float spaceY = (viewHeight - pairHeight) / 2.0f;
        int leftZoomed = (int) spaceX;
        int rightZoomed = (int) (spaceX + pairWidth);
        resX = ScrollAnimator.computeBoundedOffset(leftZoomed, rightZoomed, resX, (int) (resX + pairWidth * zoom));

        int topZoomed = (int) (spaceY);
        int bottomZoomed = (int) (spaceY + pairHeight);
        resY = ScrollAnimator.computeBoundedOffset(topZoomed, bottomZoomed, resY, (int) (resY + zoom * pairHeight));

        // Toggles between the start zoom and 2.5 times it. Example: startZoom 1 goes to 2.5, and
        // any other zoom returns to 1.
        float targetZoom = zoom == startZoom ? zoom * 2.5f : startZoom;

        if (zoom != startZoom) {
            // Zoom back out to the start zoom:
            zoomAnimator.animateZoom(resX, (pairHeight > viewHeight) ? viewY : resY, zoom, targetZoom, 150);
        } else {
            // Zoom in around the tapped point:
            float newContentOffsetX = contentOffsetX * (targetZoom / (targetZoom - 1));
            float newContentOffsetY = contentOffsetY * (targetZoom / (targetZoom - 1));

            int minOffsetX = (int) (newContentOffsetX);
            int minOffsetY = (int) (newContentOffsetY);

            int maxOffsetX = (int) (viewWidth - minOffsetX);
            int maxOffsetY = (int) (viewHeight - minOffsetY);

            // When the allowed range is empty or a single point, the view center is used as the
            // focus.
            int offsetX = (minOffsetX >= maxOffsetX) ? viewWidth / 2 : MathUtils.clamp(viewX, minOffsetX, maxOffsetX);
            int offsetY = (minOffsetY >= maxOffsetY) ? viewHeight / 2 : MathUtils.clamp(viewY, minOffsetY, maxOffsetY);

            zoomAnimator.animateZoom(offsetX, offsetY, zoom, targetZoom, 150);
        }
        return true;
    }

    @Override
    public Size getPageSize(final int page) {
        return pageSizes.get(page);
    }

    protected void startBoundedScroll(final int velocityX, final int velocityY) {
        // Flings from the current content offsets, so the result moves the spread within the view
        // rather than the document scroll.
        startFling(boundedScroller, contentOffsetX, contentOffsetY, velocityX, velocityY);
    }

    @Override
    public float getPageZoom(final int page) {
        return isCurrentSpread(page) ? zoom : startZoom;
    }

    @Override
    public void setFirstVisiblePage(final int page) {
        // Animates only for jumps of at most 4 pages; longer jumps are instant. Example: from page
        // 10, page 14 animates and page 15 does not.
        setPageIndex(page, Math.abs(page - currentPage) <= 4);
    }

    @Override
    public int getPageWidthScaled(final int page) {
        return (int) (pageSizes.get(page).width * (isCurrentSpread(page) ? zoom : startZoom));
    }

    void setCurrentPageState(final int page) {
        // True when the page already belongs to the current spread; in that case zoom and offsets
        // are kept.
        final boolean currentPageHasChanged = isCurrentSpread(page);
        if (!currentPageHasChanged) {
            /*
             * Sync the new target page zoom and offset.
             */
            zoom = startZoom;

            final int boundPage = getLeadingPageIndex(pageIndexMapper.getLogicalPageIndex(page));
            final int bindingPage = pageIndexMapper.getPhysicalPageIndex(boundPage);

            final int biggestPage = getTallerPageIndex(page);

            // currentPage still points at the old spread here, so getPageLeft takes its
            // non-current branch and returns the new spread's centered resting position plus the
            // slot X, which is then removed. Changing currentPage first would just echo the old
            // offsets back.
            contentOffsetX = getPageLeft(bindingPage) - getScrollXForPage(boundPage);
            // Measuring from the taller page avoids the half-difference shift that a shorter page
            // would add, so contentOffsetY lands on the pair's centered top.
            contentOffsetY = getPageTop(biggestPage) - getScrollYForPage(pageIndexMapper.getLogicalPageIndex(biggestPage));
        }

        // Renew page state:
        final int oldPage = currentPage;
        currentPage = page;

        if (!currentPageHasChanged) {
            // Re-measure and re-layout the pages of the previous spread:
            PageView currentPageView = documentView.getPageView(oldPage);
            if (currentPageView != null) {
                applyToolStateAt(currentPageView, MeasureSpec.EXACTLY, MeasureSpec.EXACTLY);
                applyToolState(currentPageView);
            }

            currentPageView = documentView.getPageView(getSiblingPageIndex(oldPage));
            if (currentPageView != null) {
                applyToolStateAt(currentPageView, MeasureSpec.EXACTLY, MeasureSpec.EXACTLY);
                applyToolState(currentPageView);
            }
        }
    }

    @Override
    public boolean isPageLoading() {
        return isGestureActive;
    }

    @Override
    public int getPageTop(final int physicalPageIndex) {
        // Takes a physical index and maps it to a logical one for the slot lookup. Example:
        // current spread at zoom 2 with pair height 800 and page height 600 gives 1600 and 1200,
        // so the page starts contentOffsetY + 200 below its slot.
        final int page = pageIndexMapper.getLogicalPageIndex(physicalPageIndex);
        final boolean isCurrentSpread = isCurrentSpread(physicalPageIndex);
        final int pageHeight = (int) (getPairHeight(physicalPageIndex) * (isCurrentSpread ? zoom : startZoom));
        final int deltaOfUnpairedPageSizeVsPairedPageSize = ((pageHeight - getPageHeightScaled(physicalPageIndex)) / 2);
        return (isCurrentSpread ? contentOffsetY : Math.max(0, (viewHeight - pageHeight) / 2)) + deltaOfUnpairedPageSizeVsPairedPageSize + getScrollYForPage(page);
    }

    @Override
    public boolean isPageAtPosition(final int velocityX, final int velocityY) {
        if ((!canScrollPastEdge(velocityX, velocityY) && isScrollAligned()) || !isAtCenteredPosition()) {
            final int pairWidth = getCurrentPageWidth();
            // Axes on which the spread fits the view are zeroed, so they do not pan.
            int inferredVelocityY = (int) (getPairHeight(currentPage) * zoom) < viewHeight ? 0 : velocityY;
            int inferredVelocityX = pairWidth < viewWidth ? 0 : velocityX;
            boundedScroller.startScroll(
                    contentOffsetX, contentOffsetY,
                    -inferredVelocityX, -inferredVelocityY, 0);
        } else {
            flingScroller.startScroll(
                    documentView.getScrollX(), documentView.getScrollY(),
                    velocityX, velocityY, 0);
        }
        documentView.postInvalidateOnAnimation();
        return true;
    }

    @Override
    public void applyToolStateAt(final PageView view, final int widthMode, final int heightMode) {
        final int physicalPage = view.getState().getPageIndex();
        final int zoomedPageWidth = getPageWidthScaled(physicalPage);
        final int zoomedPageHeight = getPageHeightScaled(physicalPage);
        final int widthMeasureSpec = MeasureSpec.makeMeasureSpec(zoomedPageWidth, widthMode);
        final int heightMeasureSpec = MeasureSpec.makeMeasureSpec(zoomedPageHeight, heightMode);
        view.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void applyToolState(@NonNull final PageView view) {
        final int physicalPage = view.getState().getPageIndex();
        final int pageLeft = getPageLeft(physicalPage);
        final int pageTop = getPageTop(physicalPage);
        view.layout(pageLeft, pageTop, pageLeft + getPageWidthScaled(physicalPage), pageTop + getPageHeightScaled(physicalPage));
    }

    @Override
    public void setPageIndex(final int physicalPage, final boolean animated) {
        // Runs first so that zoom and offsets are already reset to the target spread before any
        // scrolling starts.
        setCurrentPageState(physicalPage);

        // Scroll to the leading page of the page's logical position:
        final int page = pageIndexMapper.getLogicalPageIndex(physicalPage);
        final int boundPage = getLeadingPageIndex(page);

        if (!isPageAligned(boundPage)) {
            final int currX = flingScroller.getCurrX();
            final int currY = flingScroller.getCurrY();
            final int targetX = MathUtils.clamp(getScrollXForPage(boundPage), 0, getMaxDocumentScrollX());
            // The vertical upper bound is getVisiblePageCount, which the vertical subclass defines
            // as the last page's slot offset.
            final int targetY = MathUtils.clamp(getScrollYForPage(boundPage), 0, getVisiblePageCount());

            flingScroller.startScroll(currX, currY, targetX - currX, targetY - currY, animated ? 150 : 0);
            documentView.postInvalidateOnAnimation();
        } else {
            // Already on the target slot: only the spread inside it is recentered.
            startCenteringScroll();
        }
    }

    @Override
    public void setTouchEnabled(final boolean enabled) {
        // Only re-enabling has an effect; the gesture counts as active while a zoom animation is
        // still running, and a page snap is scheduled.
        if (enabled) {
            isGestureActive = !zoomAnimator.isFinished();
            animating = false;

            pendingPageSnap = true;

            restartUpdateTimer();
        }
    }

    @Override
    public boolean isScrollRunning() {
        // Resolve the current page once a pending gesture has finished:
        if ((!isGestureActive || pendingPageSnap) && animating) {
            pendingPageSnap = false;
            currentPage = resolveTargetPage();
        }

        if (flingScroller.computeScrollOffset()) {
            // Clamp the new offset to min and max scrolls:
            final int offsetX = MathUtils.clamp(flingScroller.getCurrX(), 0, getMaxDocumentScrollX());
            // The same clamp as in setPageIndex keeps the scroll between the first and last slot.
            final int offsetY = MathUtils.clamp(flingScroller.getCurrY(), 0, getVisiblePageCount());
            documentView.scrollTo(offsetX, offsetY);
            documentView.updateCurrentPage(getPageTopAt(offsetX, offsetY));
            return true;
        }

        final int topVisiblePage = getPageTopAt(documentView.getScrollX(), documentView.getScrollY());
        final int topVisibleBoundPage = getLeadingPageIndex(pageIndexMapper.getLogicalPageIndex(topVisiblePage));
        final int topVisiblePageSiblingPage = getSiblingPageIndex(topVisiblePage);
        // Landing on the current page or its sibling means the view is still on the same spread.
        final boolean flingAnimationEndedOnCurrentPage = currentPage == topVisiblePage;
        final boolean flingAnimationEndedOnSiblingPage = currentPage == topVisiblePageSiblingPage
                && topVisiblePageSiblingPage != -1;
        final boolean pageAligned = isPageAligned(topVisibleBoundPage);
        // The spread is switched only when the view rests exactly on another spread's slot, never
        // mid-scroll.
        if (pageAligned && (!flingAnimationEndedOnCurrentPage && !flingAnimationEndedOnSiblingPage)) {
            // Execute the scheduled page switch:
            setCurrentPageState(topVisiblePage);
            documentView.refreshScrollState();
            documentView.postInvalidateOnAnimation();
            return false;
        }

        documentView.refreshScrollState();

        // Apply the bounded scroll while page aligned or during a gesture:
        if (boundedScroller.computeScrollOffset() && (pageAligned || isGestureActive)) {
            updateScrollFromScroller();

            // Layout without measuring is enough here, because panning leaves the scaled size
            // unchanged.
            PageView currentPageView = documentView.getPageView(currentPage);
            if (currentPageView != null) {
                applyToolState(currentPageView);
            }

            currentPageView = documentView.getPageView(getSiblingPageIndex(currentPage));
            if (currentPageView != null) {
                applyToolState(currentPageView);
            }
            return true;
        } else if (!isGestureActive && pendingPageSnap) {
            // Resolve the final page after the gesture.
            pendingPageSnap = false;
            currentPage = resolveTargetPage();
        }
        return false;
    }

    @Override
    public void setScrollLocked(final boolean animate) {
        // Calling isScrollRunning here also advances the scrollers one step as a side effect.
        if ((!isScrollRunning() || !isAtCenteredPosition())
                && !isGestureActive && !animating) {
            final int longPage = getPageLeftAt(documentView.getScrollX(), documentView.getScrollY());
            final int boundPage = getLeadingPageIndex(longPage);
            // Snaps the document to the leading slot under the view, then recenters the spread
            // inside it.
            scrollToPageOffset(boundPage, animate);
            startCenteringScroll();
        }
    }

    protected void animateToRect(@NonNull final RectF rect, final int page, final long duration) {
        final int boundPage = pageIndexMapper.getLogicalPageIndex(page);
        final boolean isRightOnBinding = getPagePositionForBinding(boundPage) == PagePosition.RIGHT;
        // Converts the page's left edge to a position within its slot; right pages also drop the
        // gap so the rectangle aligns with the pair's origin.
        final int centeredOffset = getPageLeft(page) - getScrollXForPage(boundPage) - (isRightOnBinding ? pageSpacing2 : 0);
        final int deltaOfUnpairedPageSizeVsPairedPageSize = getPageTop(page) - getScrollYForPage(boundPage);
        final int leftZoomed = (int) rect.left + centeredOffset;
        final int rightZoomed = (int) rect.right + centeredOffset;
        final int resX = ScrollAnimator.computeBoundedOffset(leftZoomed, rightZoomed, 0, viewWidth);
        final int topZoomed = (int) rect.top + deltaOfUnpairedPageSizeVsPairedPageSize;
        final int bottomZoomed = (int) rect.bottom + deltaOfUnpairedPageSizeVsPairedPageSize;
        final int resY = ScrollAnimator.computeBoundedOffset(topZoomed, bottomZoomed, 0, viewHeight);
        // Fits the rectangle's width to the view. Example: zoom 1, viewWidth 1000 and rect width
        // 250 give 4.
        final float zoom = (this.zoom * viewWidth) / rect.width();
        // zoom here is the local target zoom, which shadows the field, so the gap shift for right
        // pages is scaled by the new zoom.
        zoomAnimator.animateZoom(resX + (isRightOnBinding ? pageSpacing2 / zoom : 0), resY, this.zoom, zoom, duration);
    }

    @Override
    public boolean canZoomBy(final float scale, final float focusX, final float focusY) {
        // Starts a pinch: both flags are set and the focus is stored in page space, so later steps
        // measure the pan against a point that does not move with zoom.
        isTouchActive = true;
        isGestureActive = true;

        gestureStartPoint.set(focusX, focusY);
        documentView.getPageMatrix(currentPage, viewToPageMatrix);
        MatrixUtils.mapPointInverse(gestureStartPoint, viewToPageMatrix);
        return isGestureActive;
    }

    @Override
    public boolean canZoomTo(final float scale, final float focusX, final float focusY) {
        // When clamping leaves the zoom unchanged (for example already at maxZoom), nothing is
        // laid out or scrolled.
        final float newZoom = MathUtils.clamp(scale * zoom, minZoom, maxZoom);
        if (newZoom == zoom) {
            return true;
        }

        zoom = newZoom;

        scaleFocusPoint.set(focusX, focusY);
        documentView.getPageMatrix(currentPage, viewToPageMatrix);
        MatrixUtils.mapPointInverse(scaleFocusPoint, viewToPageMatrix);

        // The movement of the focus since the pinch began, taken from page space back to view
        // distance; y is negated.
        final int distanceX = (int) MatrixUtils.mapDistance(scaleFocusPoint.x - gestureStartPoint.x, viewToPageMatrix);
        final int distanceY = (int) -MatrixUtils.mapDistance(scaleFocusPoint.y - gestureStartPoint.y, viewToPageMatrix);

        PageView currentPageView = documentView.getPageView(currentPage);
        if (currentPageView != null) {
            applyToolStateAt(currentPageView, MeasureSpec.EXACTLY, MeasureSpec.EXACTLY);
            applyToolState(currentPageView);
            documentView.postInvalidateOnAnimation();
        }

        currentPageView = documentView.getPageView(getSiblingPageIndex(currentPage));
        if (currentPageView != null) {
            applyToolStateAt(currentPageView, MeasureSpec.EXACTLY, MeasureSpec.EXACTLY);
            applyToolState(currentPageView);
            documentView.postInvalidateOnAnimation();
        }
        // A zero-duration scroll, so the next frame shifts the spread by the focus movement; while
        // the gesture is active that shift is not clamped.
        boundedScroller.startScroll(contentOffsetX, contentOffsetY, distanceX, distanceY, 0);

        return true;
    }

    @Override
    protected void animateRectTo(@NonNull final RectF rect, final int page, final long duration) {
        // Passes true, so the target rectangle is clamped to the zoomed content before animating.
        zoomToRectInternal(rect, page, duration, true);
    }

    @Override
    public void restoreViewState(@NonNull final BaseScrollManager.ViewState viewState) {
        // Stored so that a later restore can supersede this one before its pending action runs.
        this.viewState = viewState;
        setPageIndex(viewState.pageIndex, false);
        addPendingAction(() -> {
            if (viewState.zoom != startZoom) {
                // Rebuilds the saved visible area around the center of the saved rectangle, sized
                // to the view divided by the saved zoom, and jumps there with a zero duration.
                final PointF endPoint = RectUtils.centerPoint(viewState.visibleRect);

                MatrixUtils.mapPoint(endPoint, createPageMatrix(viewState.pageIndex, null));

                final float maxViewWidth = viewWidth / viewState.zoom;
                final float visibleViewHeight = viewHeight / viewState.zoom;

                final RectF endRect = convertRect(new RectF(endPoint.x - maxViewWidth / 2, endPoint.y - visibleViewHeight / 2,
                        endPoint.x + maxViewWidth / 2, endPoint.y + visibleViewHeight / 2));
                animateToRect(endRect, 0);
            }
            // Only the restore that is still current clears the state and reports completion.
            if (this.viewState == viewState) {
                this.viewState = null;
                documentView.onViewStateRestored(viewState);
            }
        });
    }

    // Moves the caller's rectangle in place from slot coordinates into spread coordinates by
    // adding the page's offset within its slot.
    private void zoomToRectInternal(@NonNull final RectF rect, final int page, final long duration, final boolean addContentOffset) {
        final int boundPage = pageIndexMapper.getLogicalPageIndex(page);
        final RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);

        final int xOffset = getPageLeft(page) - getScrollXForPage(boundPage);
        final int yOffset = getPageTop(page) - getScrollYForPage(boundPage);
        rect.left += xOffset;
        rect.right += xOffset;
        rect.top += yOffset;
        rect.bottom += yOffset;

        // Keep the target rect within the scrollable content bounds:
        if (addContentOffset) {
            clampRectForPage(rect, page);
        }

        zoomAnimator.animateRect(viewRect, rect, zoom, duration);
    }

    private boolean zoomIntoPageAt(final int page, final int x, final int y) {
        final PageView pageView = documentView.getPageView(page);
        if (pageView == null) {
            return false;
        }
        // Converts view coordinates to coordinates within the page, using the document scroll and
        // the page's document position.
        final int offsetX = x + documentView.getScrollX() - getPageLeft(page);
        final int offsetY = y + documentView.getScrollY() - getPageTop(page);
        final RectF visiblePdfRect = pageView.getZoomRectAt(offsetX, offsetY);
        if (visiblePdfRect != null) {
            animateToRect(visiblePdfRect, page, 150);
            return true;
        }
        return false;
    }

    @Override
    public void setZoom(final float zoom) {
        isGestureActive = false;
        pendingPageSnap = true;

        restartUpdateTimer();
    }

    @Override
    public void animateTo(final int x, final int y, final int page, final float zoom, final long duration) {
        // The zoom argument is relative: 2 with a current zoom of 1.5 targets 3.
        animateToPosition(x, y, page, zoom * this.zoom, duration);
    }

    @Override
    protected void animateToPositionWithDuration(final int x, final int y, final int page, final float zoom,
                                                 final long duration, final long delay) {
        long finalDelay = delay;

        // A different spread is shown first and the zoom waits for the delay; within the current
        // spread it starts at once.
        if (!isCurrentSpread(page)) {
            setPageIndex(page, false);
        } else {
            finalDelay = 0;
        }

        documentView.postDelayed(() -> {
            // Map the point into the view and zoom to the area around it:
            final PointF point = new PointF(x, y);
            final Matrix pageMatrix = createPageMatrix(page, null);
            MatrixUtils.mapPoint(point, pageMatrix);

            // The ratio is taken when the runnable executes, against the zoom at that moment.
            // Example: target 3 and current 1.5 give 2, so with viewWidth 1000 the rectangle is
            // 500 wide.
            final float newZoom = zoom / PaginatedLayoutManager.this.zoom;
            final float visibleWidth = viewWidth / newZoom;
            final float visibleHeight = viewHeight / newZoom;
            animateRectTo(new RectF(
                            point.x - visibleWidth / 2, point.y - visibleHeight / 2,
                            point.x + visibleWidth / 2, point.y + visibleHeight / 2),
                    page, duration);
        }, finalDelay);
    }

    private void scrollToPageOffset(final int page, final boolean animate) {
        // Checking alignment ensures we don't do this when not strictly necessary.
        if (isPageAligned(page)) {
            return;
        }

        final int deltaX = getScrollXForPage(page) - documentView.getScrollX();
        final int deltaY = getScrollYForPage(page) - documentView.getScrollY();
        flingScroller.startScroll(documentView.getScrollX(), documentView.getScrollY(), deltaX, deltaY, animate ? 150 : 0);
        documentView.postInvalidateOnAnimation();
    }

    @Override
    public void scrollToRect(@NonNull final RectF boundingBox, final int page, final long duration) {
        final int singlePage = getSiblingPageIndex(currentPage);
        long delay = 0;

        // Switching spreads resets zoom and offsets, and the 500 ms delay lets that jump settle
        // before the rectangle is mapped.
        if (currentPage != page && page != singlePage) {
            setPageIndex(page, false);
            delay = 500;
        }

        documentView.postDelayed(() -> {
            final RectF newPosition = new RectF();
            MatrixUtils.mapRectTo(boundingBox, newPosition, createPageMatrix(page, null));
            animateRectTo(newPosition, page, duration);
        }, delay);
    }

    @Override
    public void scrollToPosition(final int offsetX, final int offsetY, final int duration) {
        // Shifts the offsets by (viewWidth / 2 - offsetX, viewHeight / 2 - offsetY). Example: view
        // 1000 by 800 and position (700, 300) move the spread by (-200, 100).
        boundedScroller.startScroll(contentOffsetX, contentOffsetY, (viewWidth / 2) + -offsetX, -offsetY + viewHeight / 2, duration);
        documentView.postInvalidateOnAnimation();
    }

    @Override
    protected void animateToRect(@NonNull final RectF boundingBox, final long duration) {
        // Uses the current page and skips clamping to content bounds.
        zoomToRectInternal(boundingBox, currentPage, duration, false);
    }

    @Override
    public void scrollToRectIfNeeded(@NonNull final RectF targetRect,
                                     final int page,
                                     final long duration,
                                     final boolean alwaysAnimate) {
        final RectF viewRect = new RectF(targetRect);
        final Matrix pageMatrix = createPageMatrix(page, null);
        MatrixUtils.mapRect(viewRect, pageMatrix);

        final RectF pageBounds = getPageBounds(page);
        final boolean onCurrentSpread = isCurrentSpread(page);
        // Acts only when forced, when the page is in another spread, or when the mapped rectangle
        // is not fully inside the page bounds.
        if (alwaysAnimate || !onCurrentSpread || !pageBounds.contains(viewRect)) {
            final float viewXZoom = pageBounds.width() / viewRect.width();
            final float viewYZoom = pageBounds.height() / viewRect.height();

            final float previousZoom = getPageZoom(page);
            // The min with previousZoom means this only keeps or lowers the zoom. Example: bounds
            // 1000 wide and a rectangle 2000 wide give half the current zoom; a smaller rectangle
            // keeps it.
            final float boundaryZoom = Math.min(previousZoom, Math.min(viewXZoom * previousZoom, viewYZoom * previousZoom));

            // The zoom is never allowed below the start zoom, even if minZoom is lower.
            float zoom = MathUtils.clamp(boundaryZoom, Math.max(getMinZoom(), getStartZoom()), getMaxZoom());
            animateToPositionWithDuration((int) targetRect.centerX(), (int) targetRect.centerY(), page, zoom, duration, 100);
        }
    }

    @Override
    public RectF convertRect(final RectF viewRect) {
        final RectF convertedRect = new RectF(viewRect);
        final int boundPage = getCurrentPage();
        final int pageHeight = (int) (getPairHeight(boundPage) * zoom);
        final int pageWidth = (int) (getPairWidth(boundPage) * zoom);

        float contentTopOffset;
        float contentLeftOffset;
        if (pageHeight < viewRect.height()) {
            contentTopOffset = -(convertedRect.top + ((viewRect.height() - pageHeight) / 2));
        } else {
            contentTopOffset = -Math.min(convertedRect.top, Math.max(viewRect.bottom - pageHeight, 0));
        }
        if (pageWidth < viewRect.width()) {
            contentLeftOffset = -(convertedRect.left + ((viewRect.width() - pageWidth) / 2));
        } else {
            contentLeftOffset = -Math.min(convertedRect.left, Math.max(viewRect.right - pageWidth, 0));
        }

        convertedRect.top += contentTopOffset;
        convertedRect.bottom += contentTopOffset;

        convertedRect.left += contentLeftOffset;
        convertedRect.right += contentLeftOffset;
        return convertedRect;
    }

    private void clampRectForPage(@NonNull final RectF migrationPageRect, final int page) {
        // Allowed area runs from the panned-out origin to the larger of the scaled pair and the
        // view.
        int pageRectLeft = Math.min(contentOffsetX, 0);
        int pageRectTop = Math.min(contentOffsetY, 0);
        int pageRectRight = (int) Math.max(getPairWidth(page) * zoom, viewWidth);
        int pageRectBottom = (int) Math.max(getPairHeight(page) * zoom, viewHeight);
        RectUtils.clampRect(migrationPageRect, new RectF(pageRectLeft, pageRectTop, pageRectRight, pageRectBottom));
    }

    @Override
    protected void onScrolled(final int dx, final int dy) {
        // Each scroll delta moves the offsets by half, with integer division truncating toward
        // zero, so a delta of 1 moves nothing.
        contentOffsetX += (dx / 2);
        contentOffsetY += (dy / 2);
    }

    // Tells isPageAtPosition whether the spread already sits against the edge in the fling's
    // direction.
    protected abstract boolean canScrollPastEdge(int velocityX, int velocityY);

    /**
     * Gives the height of the viewport.
     */
    protected abstract int getViewportHeight();

    // Scaled width of the current spread, used to zero horizontal panning when it fits the view.
    protected abstract int getCurrentPageWidth();

    // Must return a fresh array of pageCount entries that the subclass keeps; updatePageOffsets
    // fills it in place.
    protected abstract int[] createPageOffsets(int pageCount);
}
