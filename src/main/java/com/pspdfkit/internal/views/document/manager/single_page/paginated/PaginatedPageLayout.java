/*
 * Lays out single pages side by side horizontally, each page starting one view width after the
 * previous one, and snaps fast flings to page boundaries. The base class fills the page start
 * array through createPageOffsets, and findPageIndex and getPageLeft read it through ordered
 * indices from the page index mapper. onScrollStart records whether the current page already
 * touches a horizontal edge; isScrollAtEdge and onFling read those flags, so onScrollStart must
 * run first in a gesture. Scroll limits depend on zoom: none below 1, between pages at exactly 1,
 * and offset ranges above 1.
 */
package com.pspdfkit.internal.views.document.manager.single_page.paginated;

import com.pspdfkit.internal.document.DocumentConfig;
import com.pspdfkit.internal.utilities.MathUtils;
import com.pspdfkit.internal.views.document.DocumentView;
import com.pspdfkit.internal.views.document.manager.BaseScrollManager;

/**
 * Horizontally paginated layout when in single page mode.
 */
public final class PaginatedPageLayout extends BasePaginatedManager {

    /**
     * Set only in onScrollStart; true when the current page's left or right edge is already inside
     * or on the view.
     */
    private boolean canScrollBackward = false;
    private boolean canScrollForward = false;

    /**
     * Array containing the start offset of every page.
     */
    private int[] pageStarts;

    public PaginatedPageLayout(DocumentView documentView, int viewWidth, int viewHeight, float startZoomScale, float minZoomScale, float maxZoomScale, int pageMargin, boolean onlyPortrait, DocumentConfig documentConfig) {
        super(documentView, viewWidth, viewHeight, startZoomScale, minZoomScale, maxZoomScale, pageMargin, onlyPortrait, documentConfig);

        updatePageOffsets();
    }

    @Override
    public boolean onScrollStart() {
        super.onScrollStart();
        stopPageScroll();

        // Remember whether the current page already touches the left or the right edge of the view.
        canScrollBackward = pageOffsetX >= 0;
        canScrollForward = (int) (pageSizes.get(getCurrentPage()).width * zoom) + pageOffsetX <= viewWidth;

        return true;
    }

    @Override
    protected int getPageExtent() {
        return viewWidth;
    }

    @Override
    protected int[] createPageOffsets(int count) {
        // The base class fills this array; the reference is kept so page starts can be read later.
        pageStarts = new int[count];
        return pageStarts;
    }

    @Override
    public int getPageStart(int page) {
        return pageStarts[page];
    }

    @Override
    public int getLastPageStart() {
        return getPageStart(document.getPageCount() - 1);
    }

    @Override
    public int getMinScrollY() {
        // Vertical scrolling opens only when zoomed above 1, down to minus the page's Y offset.
        if (zoom > 1.0f) {
            return -pageOffsetY;
        }
        return 0;
    }

    @Override
    public int getMinScrollX() {
        if (zoom < 1.0f) {
            return 0;
        } else if (zoom == 1.0f) {
            return Math.max(documentView.getScrollX(), 0);
        } else {
            return -pageOffsetX;
        }
    }

    @Override
    public int getMaxScrollX() {
        if (zoom < 1.0f) {
            return 0;
        } else if (zoom == 1.0f) {
            // At zoom 1 the range ends one view width past the last page's start.
            return viewWidth + getLastPageStart();
        } else {
            return viewWidth + MaxOffsetX() - MinOffsetX();
        }
    }

    @Override
    protected boolean isScrollAtEdge(int dx, int dy) {
        // The scroll counts as at the edge when it moves toward an edge the current page already
        // touches.
        return ((canScrollBackward && dx < 0) || (canScrollForward && dx > 0));
    }

    @Override
    public int getContentHeight() {
        return viewHeight + (zoom > 1.0f ? MaxOffsetY() - MinOffsetY() : 0);
    }

    @Override
    public int getPageLeft(int page) {
        int ordered = pageIndexMapper.getOrderedIndex(page);
        int currentPage = pageIndexMapper.getOrderedIndex(getCurrentPage());

        int left;

        // Check if we want to display a page in the left side viewport.
        int pageWidth = (int) (pageSizes.get(page).width * startZoom);

        // Earlier pages are centred if they fit and otherwise right-aligned; the current page
        // keeps its pan offset.
        if (ordered < currentPage && getCurrentPage() != -1) {
            // Check if the sliding window is big enough to show both.
            if (viewWidth > pageWidth) {
                left = (viewWidth - pageWidth) / 2;
            } else {
                left = viewWidth - pageWidth;
            }
        } else if (page == getCurrentPage()) {
            left = pageOffsetX;
        } else {
            // Center align.
            left = Math.max((viewWidth - pageWidth) / 2, 0);
        }

        return getPageStart(ordered) + left;
    }

    @Override
    public int getPageIndexAt(int offsetX, int offsetY) {
        int page = findPageIndex(offsetX, offsetY);
        return pageIndexMapper.getPageIndex(page);
    }

    @Override
    public boolean onFling(int scaledVelocityX, int scaledVelocityY, boolean fromScale) {
        if (gestureActive && !fromScale) {
            return false;
        }

        // Switching pages needs movement toward an edge already reached, or a current page not yet
        // scrolled to, plus a centred page and a horizontal speed of at least 2000.
        if (((canScrollBackward && scaledVelocityX < 0) ||
                (canScrollForward && scaledVelocityX > 0) ||
                !isCurrentPageScrolledTo()) &&
                isCentered() && Math.abs(scaledVelocityX) >= 2000) {
            int pageCount = document.getPageCount();

            int unscaledPageIndex = findPageIndex(savedScrollX, savedScrollY);
            int unscaledPageStart = getPageStart(unscaledPageIndex);

            // Switch based on direction. Only scroll to the next page we are on.
            int newPage = unscaledPageIndex + (int) Math.signum(
                    BaseScrollManager.resolveScrollOffset(getDocumentView().getResources().getDisplayMetrics().density, (flingScroller.getCurrX() - unscaledPageStart), scaledVelocityX)
            );

            // Clamp the page directly.
            newPage = MathUtils.clamp(newPage, 0, pageCount - 1);

            // Always scroll to a page boundary.
            int scrollX = getPageStart(newPage) - documentView.getScrollX();
            flingScroller.startScroll(documentView.getScrollX(), documentView.getScrollY(), scrollX, 0, 150);
        } else {
            stopPageScroll();

            // We only enforce overscroll if there's nothing to scroll.
            int pageHeightScaled = (int) (pageSizes.get(getCurrentPage()).height * zoom);
            int pageWidthScaled = (int) (pageSizes.get(getCurrentPage()).width * zoom);
            // An axis where the page is smaller than the view gets zero velocity, so it cannot
            // fling.
            scaledVelocityY = pageHeightScaled < viewHeight ? 0 : scaledVelocityY;
            scaledVelocityX = pageWidthScaled < viewWidth ? 0 : scaledVelocityX;

            flingPage(-scaledVelocityX, -scaledVelocityY);
        }
        documentView.postInvalidateOnAnimation();
        return true;
    }

    @Override
    public int findPageIndex(int offsetX, int offsetY) {
        // Looks up the page under the view's horizontal centre and returns an ordered index.
        // Starts 0, 1080 and 2160 with offsetX 600 give 1140, which is page 1. A centre outside
        // every range falls through to the last page.
        int startX = offsetX + viewWidth / 2; // middle

        int currentPage = pageIndexMapper.getOrderedIndex(getCurrentPage());

        int pageCount = pageStarts.length;

        for (int p = 0; p < pageCount; p++) {
            if (p == pageCount - 1) {
                currentPage = p;
                break;
            }

            if (pageStarts[p] <= startX && startX < pageStarts[p + 1]) {
                currentPage = p;
                break;
            }
        }

        return currentPage;
    }


    @Override
    public int getPageOffset(int page) {
        return 0;
    }

    @Override
    public int getMaxScrollY() {
        return 0;
    }

}
