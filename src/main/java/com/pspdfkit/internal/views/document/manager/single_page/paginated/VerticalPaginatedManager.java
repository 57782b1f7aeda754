/*
 * Lays pages out as a vertical stack of viewport-high slots and shows them one at a time. The base
 * class's updatePageOffsets fills the slot array that this class allocates, and each document
 * scroll position, page lookup and snap target reads from it. onScrollStart records whether the
 * current page touches the top or bottom of the viewport. The edge test and onFling use those
 * flags to choose between moving the page inside the viewport and turning to the neighbouring
 * page. Horizontal document scrolling stays at zero.
 */
package com.pspdfkit.internal.views.document.manager.single_page.paginated;

import com.pspdfkit.internal.document.DocumentConfig;
import com.pspdfkit.internal.utilities.MathUtils;
import com.pspdfkit.internal.views.document.DocumentView;
import com.pspdfkit.internal.views.document.manager.BaseScrollManager;

/**
 * Manager optimized for vertical paging readers where pages will be aligned centered horizontally.
 */
public final class VerticalPaginatedManager extends BasePaginatedManager {

    /**
     * Top scroll position of each page's slot, filled by updatePageOffsets as index times
     * (viewHeight + pageSpacing), so a 1000 px view with 20 px spacing gives slots starting at 0,
     * 1020 and 2040.
     */
    private int[] pageOffsets;
    /**
     * Both flags are set by onScrollStart and keep their values until the next scroll start, so
     * isScrollAtEdge and onFling see the page position from when the gesture began.
     */
    private boolean atTopEdge;
    private boolean atBottomEdge = false;

    public VerticalPaginatedManager(
            DocumentView documentView,
            int viewWidth, int viewHeight,
            float minZoom, float maxZoom,
            float startZoom,
            int pageSpacing,
            boolean isVertical,
            DocumentConfig config) {
        super(documentView, viewWidth, viewHeight, minZoom, maxZoom, startZoom, pageSpacing, isVertical, config);
        // Allocates and fills pageOffsets, then re-applies the current page; getScrollYForPage
        // reads that array, so it can't be used before this call.
        updatePageOffsets();
    }

    /**
     * Call when scrolling starts.
     */
    @Override
    public boolean onScrollStart() {
        super.onScrollStart();
        // Cancels a page-offset scroll still running, so it does not keep moving the page during
        // the new gesture.
        stopPageScroll();
        atTopEdge = pageOffsetY >= 0;
        // Example: a page 1500 px tall after zoom with pageOffsetY -500 in a 1000 px view ends
        // exactly at the viewport bottom, so atBottomEdge is true.
        atBottomEdge = (int) (this.pageSizes.get(getCurrentPage()).height * zoom) + pageOffsetY <= viewHeight;
        return true;
    }

    @Override
    protected int getPageExtent() {
        return viewHeight;
    }

    /**
     * @return the vertical offset of the page in the document.
     */
    @Override
    public int getScrollYForPage(int page) {
        return pageOffsets[page];
    }

    @Override
    protected int[] createPageOffsets(int documentPageCount) {
        this.pageOffsets = new int[documentPageCount];
        return this.pageOffsets;
    }

    @Override
    public int getScrollOffsetY() {
        final int pageTop;
        if (zoom < 1) {
            pageTop = 0;
        } else if (zoom == 1) {
            pageTop = Math.max(documentView.getScrollY(), 0);
        } else {
            // Once clamped, pageOffsetY is zero or negative for a page taller than the view, so
            // its negation is how far the page top sits above the viewport.
            pageTop = -pageOffsetY;
        }
        return pageTop;
    }

    @Override
    public int getPageTop(int pageIndex) {
        final int scaledPageHeight = (int) (this.pageSizes.get(pageIndex).height * this.startZoom);
        final int yOffset;
        if (pageIndex < getCurrentPage() && getCurrentPage() != -1) {
            // Earlier pages taller than the view are bottom-aligned with a negative offset, so
            // scrolling back shows their end; smaller ones are centered.
            yOffset = (viewHeight > scaledPageHeight) ? (viewHeight - scaledPageHeight) / 2 : viewHeight - scaledPageHeight;
        } else if (pageIndex == getCurrentPage()) {
            yOffset = pageOffsetY;
        } else {
            // Later pages are centered when smaller than the view, otherwise top-aligned.
            yOffset = Math.max((viewHeight - scaledPageHeight) / 2, 0);
        }
        return getScrollYForPage(pageIndex) + yOffset;
    }

    @Override
    public int getScrollMinX() {
        final int scrollOffsetX;
        if (zoom > 1) {
            scrollOffsetX = -pageOffsetX;
        } else {
            scrollOffsetX = 0;
        }
        return scrollOffsetX;
    }

    @Override
    public int getScrollMaxX() {
        int maxWidth;
        if (zoom > 1) {
            // One of these two bounds is always zero, so the difference is the gap between the
            // zoomed page width and the view width.
            maxWidth = getMaxOffsetX() - getMinOffsetX();
        } else {
            maxWidth = 0;
        }
        return (int) (viewWidth + maxWidth);
    }

    @Override
    protected boolean isScrollAtEdge(int velocityX, int velocityY) {
        // Negative velocityY at the top edge or positive velocityY at the bottom edge leads past
        // the current page.
        return (atTopEdge && velocityY < 0 || atBottomEdge && velocityY > 0);
    }

    @Override
    public int getLastPageOffset() {
        return getScrollYForPage(this.document.getPageCount() - 1);
    }

    @Override
    public int getScrollMaxY() {
        final int maxY;
        if (zoom < 1) {
            maxY = 0;
        } else if (zoom == 1) {
            maxY = viewHeight + getLastPageOffset();
        } else {
            maxY = viewHeight + getMaxOffsetY() - getMinOffsetY();
        }
        return maxY;
    }

    /**
     * Returns the page index for the given scroll position.
     *
     * @param offsetX horizontal scroll position
     * @param offsetY vertical scroll position
     * @return page index
     */
    @Override
    public int getPageAt(int offsetX, int offsetY) {
        return findPageIndex(offsetX, offsetY);
    }

    @Override
    public int findPageIndex(int offsetX, int offsetY) {
        // The page containing the vertical center of the viewport.
        int offsetLocation = offsetY + viewHeight / 2;
        int result = getCurrentPage();

        int count = pageOffsets.length;
        for (int i = 0; i < count; i++) {
            // The last page also takes every position past its slot start. Example: offsetY 600 in
            // a 1000 px view gives a center of 1100, which falls in slot 1 of 0, 1020, 2040. With
            // no pages the loop never runs and the current page is returned.
            if (i == count - 1 || (pageOffsets[i] <= offsetLocation && offsetLocation < pageOffsets[i + 1])) {
                result = i;
                break;
            }
        }
        return result;
    }

    @Override
    public boolean onFling(int velocityX, int velocityY, boolean isDiscretelyScrollable) {
        // During a pinch gesture the fling is refused unless the view is discretely scrollable.
        if (!gestureActive || isDiscretelyScrollable) {
            // A fast vertical fling past the page edge turns the page.
            // Otherwise the current page is flung inside the viewport.
            if ((atTopEdge && velocityY < 0
                    || atBottomEdge && velocityY > 0
                    || !isCurrentPageScrolledTo())
                    && isCentered()
                    && Math.abs(velocityY) >= 2000) {
                int pageCount = document.getPageCount();
                // Uses the scroll saved in onScrollStart, so the turn starts from the page the
                // gesture began on.
                int currentPageAt = getPageAt(savedScrollX, savedScrollY);
                int currentPageOffset = getScrollYForPage(currentPageAt);
                int pageDelta = (int) Math.signum(BaseScrollManager.resolveScrollOffset(this.getDocumentView().getResources().getDisplayMetrics().density,
                        flingScroller.getCurrY() - currentPageOffset, velocityY));
                // The sign of the resolved offset picks the previous or next page, and clamping
                // stops turns past the first or last page.
                int newCurrentPage = MathUtils.clamp(currentPageAt + pageDelta, 0, pageCount - 1);
                currentPageOffset = getScrollYForPage(newCurrentPage);
                // Only the vertical distance to the target slot is scrolled; the horizontal delta
                // stays zero.
                int scrollOffset = currentPageOffset - documentView.getScrollY();
                // Scroll to the snap target.
                flingScroller.startScroll((int) documentView.getScrollX(), (int) documentView.getScrollY(), 0, scrollOffset, 150);
            } else {
                stopPageScroll();
                // Only fling along axes on which the page is bigger than the viewport.
                int maxVelocityY = (int) (pageSizes.get(getCurrentPage()).height * zoom) < viewHeight ? 0 : velocityY;
                int maxVelocityX = (int) (pageSizes.get(getCurrentPage()).width * zoom) < viewWidth ? 0 : velocityX;
                // Negated like the deltas in the base onFling, because the page offset moves
                // against the scroll direction.
                flingPage(-maxVelocityX, -maxVelocityY);
            }
            documentView.postInvalidateOnAnimation();
            return true;
        }
        return false;
    }

    @Override
    public int getScrollXForPage(int page) {
        // Vertical reader always snaps it to left edge.
        return 0;
    }

    @Override
    public int getMaxScrollX() {
        // With a zero maximum, the base computeScroll clamps every document fling to x = 0.
        return 0;
    }
}
