/*
 * Supplies the vertical arrangement for the paginated double-page layout. Spreads are stacked in
 * one column, and the document view scrolls only vertically, since getScrollXForPage and
 * getMaxDocumentScrollX are always 0. It keeps the slot offsets array that updatePageOffsets fills
 * and records at touch start whether the zoomed spread already meets the top or bottom edge. On a
 * fling it either jumps two pages in the fling's direction or pans within the current spread.
 */
package com.pspdfkit.internal.views.document.manager.double_page.paginated;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.document.DocumentConfig;
import com.pspdfkit.internal.utilities.MathUtils;
import com.pspdfkit.internal.views.document.DocumentView;
import com.pspdfkit.internal.views.document.manager.BaseScrollManager;

public class VerticalPaginatedLayout extends PaginatedLayoutManager {
    /**
     * Both limits are captured in isReady and read by canScrollPastEdge and scrollIfPossible until
     * the next touch.
     */
    private boolean atTopLimit = false;
    private boolean atBottomLimit = false;

    /**
     * Arrays of offsets - their index represent page's index.
     */
    private int[] pageOffsets;

    public VerticalPaginatedLayout(
            @NonNull final DocumentView documentView,
            final int viewWidth,
            final int viewHeight,
            final float initialZoom,
            final float minimumZoom,
            final float maximumZoom,
            final int pageSpacing,
            final boolean horizontalScrollingEnabled,
            final boolean shouldPageBeDisplayedAsFirst,
            final boolean useScrollingThroughFirstAndLastPages,
            @NonNull final DocumentConfig config) {
        super(documentView, viewWidth, viewHeight, initialZoom, minimumZoom, maximumZoom, pageSpacing, horizontalScrollingEnabled, shouldPageBeDisplayedAsFirst,
                useScrollingThroughFirstAndLastPages, config);
        // getScrollYForPage reads pageOffsets, which stays null until this call creates and fills
        // it.
        updatePageOffsets();
    }

    @Override
    public boolean isReady() {
        super.isReady();

        stopBoundedScroll();

        // Example: contentOffsetY -200, scaled pair height 1200 and viewHeight 1000 give top false
        // and bottom true, since 1000 <= 1000.
        atTopLimit = contentOffsetY >= 0;
        atBottomLimit = contentOffsetY + (int) (getPairHeight(currentPage) * zoom) <= viewHeight;
        return true;
    }

    @Override
    protected boolean canScrollPastEdge(final int velocityX, final int velocityY) {
        // Negative velocity at the top, or positive velocity at the bottom, counts as pushing past
        // the edge.
        return (atTopLimit && velocityY < 0) || (atBottomLimit && velocityY > 0);
    }

    @Override
    protected int getViewportHeight() {
        return viewHeight;
    }

    @Override
    protected int getCurrentPageWidth() {
        return (int) (getPairWidth(currentPage) * zoom) + (isSinglePage(currentPage) ? 0 : pageSpacing2);
    }

    //region Helper methods
    @Override
    public int getVerticalScrollOffset() {
        // Below 1 this reports 0; at exactly 1 it uses the document scroll, floored at 0; above 1
        // it reports the pan inside the spread.
        return zoom < minimumZoom ? 0 : zoom == minimumZoom ? Math.max(documentView.getScrollY(), 0) : -contentOffsetY;
    }

    @Override
    public int getVerticalScrollRange() {
        return zoom < minimumZoom ? 0 : zoom == minimumZoom ? viewHeight + getVisiblePageCount() : viewHeight + (getMaxScrollY() - getMinScrollY());
    }

    @Override
    public int getScrollXForPage(final int page) {
        return 0;
    }

    @Override
    public int getScrollYForPage(final int physicalPage) {
        return pageOffsets[physicalPage];
    }

    @Override
    public int getMaxDocumentScrollX() {
        return 0;
    }

    @Override
    public int getScrollX() {
        // The view width, plus the horizontal pan range when zoomed above 1.
        return viewWidth + (zoom > minimumZoom ? (getMaxScrollX() - getMinScrollX()) : 0);
    }

    @Override
    public int getPageCount() {
        // Returns the negated horizontal content offset when zoomed above 1, and 0 otherwise.
        return zoom > minimumZoom ? -contentOffsetX : 0;
    }

    @Override
    protected int[] createPageOffsets(final int pageCount) {
        pageOffsets = new int[pageCount];
        return pageOffsets;
    }

    @Override
    public int getVisiblePageCount() {
        // The last page's slot offset, which isScrollRunning and setPageIndex use as the maximum
        // scroll Y.
        return getScrollYForPage(document.getPageCount() - 1);
    }

    @Override
    public int getPageLeftAt(final int x, final int y) {
        // Probes the vertical middle of the view. Paired pages share an offset, so the strict
        // bound picks the later page of a pair: with offsets [0, 1020, 1020, 2040], y 1500 matches
        // index 2. Indexes that match no range fall to the last page; an empty array keeps the
        // current page's logical index.
        final int ay = y + viewHeight / 2;
        int physicalPageIndex = pageIndexMapper.getLogicalPageIndex(currentPage);
        int r = pageOffsets.length;
        for (int m = 0; m < r; m++) {
            if (m == (r - 1) || (pageOffsets[m] <= ay && ay < pageOffsets[m + 1])) {
                physicalPageIndex = m;
                break;
            }
        }
        return getLeadingPageIndex(physicalPageIndex);
    }

    @Override
    public int getPageTopAt(final int x, final int y) {
        // Maps the leading logical page at the view's middle back to physical and then to its left
        // page.
        return getLeftPageIndex(pageIndexMapper.getPhysicalPageIndex(getPageLeftAt(x, y)));
    }

    @Override
    public int getPageTop(final int physicalPageIndex) {
        final int currentPageHeight = getPairHeight(physicalPageIndex);
        final int leftPageIndex = getLeftPageIndex(currentPage);
        // Pages before the current spread are pulled up by the amount an over-tall unscaled pair
        // exceeds the view. Example: pair 1300 and view 1000 give 300.
        if (physicalPageIndex < leftPageIndex && leftPageIndex != -1 && currentPageHeight > viewHeight) {
            return super.getPageTop(physicalPageIndex) - (currentPageHeight - viewHeight);
        }
        return super.getPageTop(physicalPageIndex);
    }

    @Override
    public boolean scrollIfPossible(final int velocityX, final int velocityY, final boolean moreThanOnePage) {
        // A single-page scroll is refused while a touch is active.
        if (isTouchActive && !moreThanOnePage) {
            return false;
        }
        // A fast fling (at least 2000) while centered and either at an edge or between slots jumps
        // pages; anything else pans within the spread.
        if (((atTopLimit && velocityY < 0) || (atBottomLimit && velocityY > 0) || !isScrollAligned()) && isAtCenteredPosition()
                && Math.abs(velocityY) >= 2000) {
            // If fling-scrolling fast, always scroll by 2 pages at a time:
            final int pageCount = document.getPageCount();
            // Page at the scroll position where the touch started:
            final int initialPageIndex = getPageTopAt(downScrollX, downScrollY);
            final int initialPageOffset = getScrollYForPage(initialPageIndex);
            final int currentDisplacement = flingScroller.getCurrY() - initialPageOffset;
            // Only the sign of this result is used, to pick the direction.
            final float scrollDelta = BaseScrollManager.resolveScrollOffset(getDocumentView().getResources().getDisplayMetrics().density, currentDisplacement, velocityY);
            // Moves two pages from the page where the touch started, clamped to the document.
            // Example: page 4 forward gives 6, and with 6 pages this is clamped to 5.
            final int scrolledPageIndex = MathUtils.clamp(initialPageIndex + ((int) Math.signum(scrollDelta)) * 2, 0, pageCount - 1);
            // Scroll such that the target page appears at the top of the screen:
            final int deltaY = getScrollYForPage(scrolledPageIndex) - documentView.getScrollY();
            final int initialX = documentView.getScrollX();
            flingScroller.startScroll(initialX, documentView.getScrollY(), 0, deltaY, 150);
        } else {
            // Constrain the horizontal or vertical scroll depending on zoom level.
            stopBoundedScroll();

            // Axes on which the spread fits the view are zeroed before the velocities are negated
            // and applied to the content offsets.
            final int scrollableHorizontalWidth = (int) (getPairWidth(currentPage) * zoom) + (isSinglePage(currentPage) ? 0 : pageSpacing2);
            int constrainedVelocityX = (scrollableHorizontalWidth < viewWidth) ? 0 : velocityX;
            int constrainedVelocityY = ((int) (getPairHeight(currentPage) * zoom) < viewHeight) ? 0 : velocityY;
            startBoundedScroll(-constrainedVelocityX, -constrainedVelocityY);
        }
        documentView.postInvalidateOnAnimation();
        return true;
    }
    //endregion
}
