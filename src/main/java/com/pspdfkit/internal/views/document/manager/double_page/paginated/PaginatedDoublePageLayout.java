/*
 * Paginated horizontal scrolling over page pairs, with each page's scroll position held in
 * pageOffsets. The constructor calls updatePageOffsets after the superclass has sized the pages,
 * and createPageOffsets allocates the array and keeps it for getScrollXForPage, getMaxScrollX and
 * getPageLeftAt. isReady records whether the zoomed spread's left and right edges lie inside the
 * view. Those flags decide, in canScrollPastEdge and scrollIfPossible, whether a fling moves to
 * another pair or stays within the current one.
 */
package com.pspdfkit.internal.views.document.manager.double_page.paginated;

import com.pspdfkit.internal.document.DocumentConfig;
import com.pspdfkit.internal.utilities.MathUtils;
import com.pspdfkit.internal.views.document.DocumentView;
import com.pspdfkit.internal.views.document.manager.BaseScrollManager;

public class PaginatedDoublePageLayout extends PaginatedLayoutManager {
    private int[] pageOffsets;
    /**
     * Both flags start false and are refreshed in isReady, so until then no edge scroll is
     * allowed.
     */
    private boolean canScrollPrevious = false;
    private boolean canScrollNext = false;

    public PaginatedDoublePageLayout(DocumentView documentView,
                                     int viewWidth, int viewHeight, float zoomScale, float minScale, float maxScale,
                                     int initialPage, boolean fitWithinBounds, boolean startsWithRightPage, boolean addSpaceSide,
                                     DocumentConfig document) {
        super(documentView, viewWidth, viewHeight, zoomScale, minScale, maxScale,
            initialPage, fitWithinBounds, startsWithRightPage, addSpaceSide, document);
        updatePageOffsets();
    }

    @Override
    public int getVisiblePageCount(int page) {
        return 0;
    }

    @Override
    public boolean isReady() {
        super.isReady();

        stopBoundedScroll();
        // Previous is allowed when the content's left edge is at or right of the view's left edge.
        canScrollPrevious = contentOffsetX >= 0;
        // Next is allowed when the right edge (zoomed pair width plus gap plus offset) is within
        // the view; e.g. a 900 px pair at zoom 1 with a 20 px gap and offset 0 gives 920 <= 1000.
        canScrollNext = (int) (getPairWidth(currentPage) * zoom) + (isSinglePage(currentPage) ? 0 : pageSpacing2) + contentOffsetX <= viewWidth;
        return true;
    }

    @Override
    protected int getViewportHeight() {
        return viewWidth;
    }

    @Override
    protected int getCurrentPageWidth() {
        // Spread width as shown: the zoomed pair width, plus the gap only when two pages are
        // shown.
        return (int) (getPairWidth(currentPage) * zoom) + (isSinglePage(currentPage) ? 0 : pageSpacing2);
    }

    @Override
    public int getScrollXForPage(int page) {
        return pageOffsets[page];
    }

    @Override
    public int getMaxScrollX() {
        // The last page's offset bounds horizontal scrolling.
        return getScrollXForPage(document.getPageCount() - 1);
    }

    @Override
    public int getMaxScrollY() {
        return zoom > 1.0f ? -contentOffsetY : 0;
    }

    @Override
    public int getMinScrollY() {
        return viewHeight + (zoom > 1.0f ? getContentBottom() - getContentTop() : 0);
    }

    @Override
    public int getMinScrollX() {
        return 0;
    }

    @Override
    protected int[] createPageOffsets(int numberOfPages) {
        pageOffsets = new int[numberOfPages];
        return pageOffsets;
    }

    @Override
    public int getPageCount() {
        if (zoom < 1.0f) {
            return 0;
        } else if (zoom == 1.0f) {
            return Math.max(documentView.getScrollX(), 0);
        } else {
            return -contentOffsetX;
        }
    }

    @Override
    public int getScrollX() {
        if (zoom < 1.0f) {
            return 0;
        } else if (zoom == 1.0f) {
            return viewWidth + getMaxScrollX();
        } else {
            return viewWidth + getContentRight() - getContentLeft();
        }
    }

    @Override
    protected boolean canScrollPastEdge(int scrollX, int scrollY) {
        // Negative scrollX goes toward the previous side and positive toward the next; each
        // direction needs its own flag from isReady.
        return (canScrollPrevious && scrollX < 0) || (canScrollNext && scrollX > 0);
    }

    @Override
    public int getPageTopAt(int x, int y) {
        // getPageLeftAt yields an index in adapted order; it is mapped back to raw before taking
        // the left page of the pair.
        return getLeftPageIndex(pageIndexMapper.fromAdaptedPage(getPageLeftAt(x, y)));
    }

    @Override
    public int getPageLeftAt(int x, int y) {
        int current = pageIndexMapper.toAdaptedPage(currentPage);
        final int length = pageOffsets.length;
        // Shifting by half the view width makes the lookup pick the page under the view's center.
        // With offsets 0, 1000 and 2000 and a 1000 px view, x = 1400 becomes 1900 and selects
        // index 1.
        x += viewWidth / 2;
        for (int i = 0; i < length; i++) {
            // Any x not inside an earlier interval, including one before the first offset, ends at
            // the last index; only an empty array keeps the current page.
            if (i == length - 1) {
                current = length - 1;
                break;
            }
            if (pageOffsets[i] <= x && x < pageOffsets[i + 1]) {
                current = i;
                break;
            }
        }
        return getLeadingPageIndex(current);
    }

    @Override
    public boolean scrollIfPossible(int x, int y, boolean snap) {
        // Don't scroll while a touch is active, unless forced.
        if (isTouchActive && !snap) {
            return false;
        }

        // Whether the current page pair still has room to scroll in this direction.
        boolean canScrollInCurrentDirection = (canScrollPrevious && x < 0) || (canScrollNext && x > 0);

        // A fling of at least 2000 in magnitude from a centered position jumps by a pair, when the
        // spread can leave in that direction or the scroll is not aligned.
        if ((canScrollInCurrentDirection || !isScrollAligned()) && isAtCenteredPosition() && Math.abs(x) >= 2000) {
            final int pageCount = document.getPageCount();
            // Page the scroll gesture started on.
            int page = getPageLeftAt(downScrollX, downScrollY);

            final int pageStartX = getScrollXForPage(page);

            // Determine the fling direction.
            final float density = getContext().getResources().getDisplayMetrics().density;
            // The sign of the resolved offset, measured from where that page starts, sets the
            // direction.
            final float flingX = BaseScrollManager.resolveScrollOffset(density, flingScroller.getCurrX() - pageStartX, x);
            final float flingDirectionSign = Math.signum(flingX);

            // Number of pages to jump in the fling direction.
            final int IMPULSE = 2;

            // Stepping two indices moves one pair; the target is then clamped and scrolled to over
            // 150 ms.
            page += (int) flingDirectionSign * IMPULSE;
            final int upperPageBound = pageCount - 1;
            final int lowerPageBound = 0;
            // Clamp in page range.
            page = MathUtils.clamp(page, lowerPageBound, upperPageBound);

            // Scroll to target page.
            flingScroller.startScroll(
                documentView.getScrollX(), documentView.getScrollY(),
                getScrollXForPage(page) - documentView.getScrollX(), 0,
                150);
        } else {
            stopBoundedScroll();
            int x2 = x;
            int y2 = y;
            // Otherwise the fling stays bounded to the current spread. An axis on which the zoomed
            // spread is smaller than the view gets zero velocity, e.g. a 920 px wide spread in a
            // 1000 px view cannot drift sideways.
            int pageWidth = (int) (getPairWidth(currentPage) * zoom) + (isSinglePage(currentPage) ? 0 : pageSpacing2);
            int pageHeight = (int) (getPairHeight(currentPage) * zoom);
            if (pageWidth < viewWidth) {
                x2 = 0;
            }
            if (pageHeight < viewHeight) {
                y2 = 0;
            }
            // Velocities are negated before being passed on.
            startBoundedScroll(-x2, -y2);
        }
        // Past the touch check, this always returns true and requests a redraw for the animation.
        documentView.postInvalidateOnAnimation();
        return true;
    }

}
