/*
 * Lays out every page of a document in one vertical column and converts between unzoomed page
 * offsets and on-screen positions under the current zoom and scroll. The constructor precomputes
 * cumulative page offsets and the content size at the start zoom. getPageX and getPageY place
 * pages from those offsets, and page lookup, scroll targets and rectangle clamping build on them.
 * Gestures drive the shared scroller or scroll animator and then request an animation frame from
 * the document view. Pinch zoom needs onScaleBegin before onScale, because onScaleBegin records
 * the pinch page and a page-space focus point that every later onScale measures against.
 */
package com.pspdfkit.internal.views.document.manager.single_page.continuous;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View.MeasureSpec;

import com.pspdfkit.internal.document.DocumentConfig;
import com.pspdfkit.internal.utilities.MathUtils;
import com.pspdfkit.internal.utilities.MatrixUtils;
import com.pspdfkit.internal.views.document.DocumentView;
import com.pspdfkit.internal.views.document.manager.BaseScrollManager;
import com.pspdfkit.internal.views.page.PageView;
import com.pspdfkit.internal.views.utils.ScrollAnimator;
import com.pspdfkit.utils.Size;

public final class ContinuousPageLayout extends SinglePageLayoutBase {

    /**
     * Unzoomed top of each page in document order, counting the margins of all earlier pages. For
     * example, heights 800 and 600 with margin 20 give 0 and 820.
     */
    private final int[] pageOffsets;
    /**
     * Pinch focus mapped through the pinch page's matrix when scaling begins; onScale measures how
     * far the pivot has drifted from it.
     */
    private final PointF focusPoint = new PointF();
    /**
     * Reused on every scale event, so mapping the pivot allocates nothing per event.
     */
    private final PointF scratchPoint = new PointF();
    private final Matrix transformMatrix = new Matrix();

    public ContinuousPageLayout(DocumentView documentView, int viewWidth, int viewHeight, float startZoomScale, float minZoomScale, float maxZoomScale, int pageMargin, boolean onlyPortrait, DocumentConfig documentConfig) {
        super(documentView, viewWidth, viewHeight, startZoomScale, minZoomScale, maxZoomScale, pageMargin, onlyPortrait, documentConfig);
        int pageCount = document.getPageCount();

        // Find the maximum page width.
        for (Size pageSize : pageSizes) {
            if (pageSize.width > maxPageWidth) {
                maxPageWidth = pageSize.width;
            }
        }
        // Stores the widest page at the start zoom, then centres it horizontally. For example,
        // view 1080 and widest page 600 at zoom 1.5 give 900, so scrollX is 90; a page wider than
        // the view gives a negative scrollX.
        maxPageWidth *= startZoomScale;
        scrollX = (viewWidth - (int) maxPageWidth) / 2;

        // Set up page offsets.
        pageOffsets = new int[pageCount];
        // Needs at least one page: with a page count of zero the array is empty and this index
        // throws.
        pageOffsets[0] = 0;
        for (int i = 1; i < pageCount; i++) {
            pageOffsets[i] = pageOffsets[i - 1] + (int) pageSizes.get(i - 1).height + pageMargin;
        }
        // Bottom of the last page, scaled by the start zoom.
        contentHeight = (pageOffsets[pageCount - 1] + pageSizes.get(pageCount - 1).height) * startZoomScale;
        maxScrollY = contentHeight;

        // Compute content size.
        contentWidth = maxPageWidth;
    }

    @Override
    public int getMinScrollX() {
        // When the widest page overflows the view, scrolling may go left until its right edge
        // meets the view's right edge. For example, view 1080 and width 1500 give -420; otherwise
        // the limit is 0.
        return Math.min(0, viewWidth - (int) maxPageWidth);
    }

    protected int findPageIndex(int offsetX, int offsetY) {
        throw new AbstractMethodError();
    }

    protected int getPageStart(int page) {
        throw new AbstractMethodError();
    }

    protected int getPageOffset(int page) {
        throw new AbstractMethodError();
    }

    @Override
    public int getCenterOffsetY() {
        // Taller content yields the negative overflow; shorter content yields half the slack, so
        // view 2000 and content 1600 give 200.
        if (contentHeight > viewHeight) {
            return viewHeight - (int) contentHeight;
        } else {
            return (int) ((viewHeight - contentHeight) / 2);
        }
    }

    @Override
    public void scrollToPage(int page, boolean smooth) {
        scroller.forceFinished(true);
        // A vertical delta of minus the page's Y brings that page's top to the view's top, over
        // 150 ms when smooth and instantly otherwise.
        scroller.startScroll(scrollX, scrollY, 0, -getPageY(page), smooth ? 150 : 0);
        documentView.postInvalidateOnAnimation();
    }

    @Override
    public int getPageX(int page) {
        // Centres the scaled page inside the widest page and never goes below 0. For example,
        // width 400 at zoom 1.5 inside 900 gives 150, before adding scrollX.
        int pageX = (int) Math.max((maxPageWidth - pageSizes.get(page).width * zoom) / 2.0f, 0);
        return pageX + scrollX;
    }

    @Override
    public int getPageY(int page) {
        // Page margins are not scaled with the zoom.
        int marginsAbove = page * pageMargin;
        // Removes the margins before scaling and adds them back afterwards. For example, page 1 at
        // offset 820 with margin 20 and zoom 2 gives 800*2+20 = 1620, plus scrollY.
        return scrollY + (int) ((pageOffsets[page] - marginsAbove) * zoom + marginsAbove);
    }

    //pragma mark - Gestures

    @Override
    public boolean onDoubleTap(int focusX, int focusY) {
        // The base class gets the first chance to consume the tap.
        if (super.onDoubleTap(focusX, focusY)) {
            return true;
        } else if (zoom != startZoom) {
            // Zoom back to the start zoom.
            int pageLeft = (viewWidth - (int) (maxPageWidth / zoom)) / 2;
            int pageRight = pageLeft + (int) (maxPageWidth / zoom);
            int viewLeft = scrollX;
            int viewRight = scrollX + (int) maxPageWidth;
            int nextFocusX = ScrollAnimator.computePivot(pageLeft, pageRight, viewLeft, viewRight);
            scrollAnimator.animateZoom(nextFocusX, focusY, zoom, startZoom, 150L);
        } else {
            // Zoom to double tap level.
            float nextZoom = zoom * 2.5f;

            // Where the page edge lands at 2.5x. For example, zoom 1 gives 2.5/1.5; with scrollX
            // 90 that is 150, so pageRight is 930 in a 1080 view and a tap at x 50 is clamped to
            // 150. If the range is empty, the view centre is used instead.
            int pageLeft = (int) (scrollX * (nextZoom / (nextZoom - 1.0f)));
            int pageRight = viewWidth - pageLeft;
            int nextFocusX = pageLeft >= pageRight ? viewWidth / 2 : MathUtils.clamp(focusX, pageLeft, pageRight);

            scrollAnimator.animateZoom(nextFocusX, focusY, zoom, nextZoom, 150L);
        }
        return true;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        scroller.forceFinished(true);
        // A diagonal fling loses its horizontal part while the widest page fits in the view.
        // Velocities are negated because content moves against the finger.
        int horizontalVelocity = (velocityX != 0 && velocityY != 0 && viewWidth >= maxPageWidth) ? 0 : velocityX;
        BaseScrollManager.startFling(scroller, scrollX, scrollY, -horizontalVelocity, -velocityY);
        documentView.postInvalidateOnAnimation();
        return true;
    }

    @Override
    public int getMaxScrollX() {
        return Math.max(0, viewWidth - (int) maxPageWidth);
    }

    @Override
    public int getMaxScrollY() {
        // Content taller than the view gives 0. Shorter content gives half the slack, which keeps
        // it vertically centred.
        float maxScrollY = contentHeight > viewHeight ? 0.0f : (viewHeight - contentHeight) / 2.0f;
        return (int) maxScrollY;
    }

    @Override
    protected void scrollToPageCenter(int page) {
        // Puts the page's vertical midpoint at the view's midpoint, instantly.
        int y = getPageY(page) + (getPageHeightScaled(page) - documentView.getHeight()) / 2;
        scroller.forceFinished(true);
        scroller.startScroll(scrollX, scrollY, 0, -y, 0);
        documentView.postInvalidateOnAnimation();
    }

    @Override
    public void centerHorizontally(boolean smooth) {
        // Acts only when the widest page fits the view, and starts a scroll only if the centred
        // position differs from the current one.
        if (maxPageWidth <= viewWidth) {
            int scrollToX = (viewWidth - (int) maxPageWidth) / 2;
            if (scrollToX != scrollX) {
                scroller.forceFinished(true);
                scroller.startScroll(scrollX, scrollY, scrollToX - scrollX, 0, smooth ? 150 : 0);
                documentView.postInvalidateOnAnimation();
            }
        }
    }

    @Override
    public int getPageIndexAt(int offsetX, int offsetY) {
        // Check if we are on the first page.
        if (getPageY(0) >= 0) {
            return 0;
        } else if (getPageY(pageOffsets.length - 1) + getPageHeightScaled(pageOffsets.length - 1) <= viewHeight) {
            // Check if we can display everything.
            return pageOffsets.length - 1;
        }

        int centerY = offsetY + viewHeight / 2;
        if (centerY < getPageY(0)) {
            return 0;
        }
        for (int i = 0; i < pageOffsets.length - 1; i++) {
            if (getPageY(i) <= centerY && centerY < getPageY(i + 1)) {
                return i;
            }
        }
        return pageOffsets.length - 1;
    }

    //pragma mark - Gestures

    @Override
    public boolean onScroll(int dx, int dy, boolean fromFling) {
        // During a pinch, drags are refused unless they come from a fling.
        if (isScaling && !fromFling) {
            // Disable normal scroll when we scale.
            return false;
        }
        scroller.forceFinished(true);

        // Switch off the horizontal scroll if we are not panned in.
        if (viewWidth > maxPageWidth && dx != 0 && dy != 0) {
            dx = 0;
        }

        // Deltas are negated and applied through the fling helper, like a velocity.
        BaseScrollManager.startFling(scroller, scrollX, scrollY, -dx, -dy);

        documentView.postInvalidateOnAnimation();
        return true;
    }

    @Override
    public boolean onScaleBegin(float pivotX, float pivotY, float relativeScale) {
        isScaling = true;
        scaleActive = true;
        gestureFocusX = pivotX;
        gestureFocusY = pivotY;
        pinchPage = getCurrentPage();

        // Get the page matrix.
        focusPoint.set(pivotX, pivotY);
        documentView.getPageMatrix(pinchPage, transformMatrix);
        MatrixUtils.mapPoint(focusPoint, transformMatrix);

        return true;
    }

    @Override
    public boolean onScale(float pivotX, float pivotY, float relativeScale) {
        scaleActive = true;
        float previousZoom = zoom;
        zoom *= relativeScale;
        zoom = MathUtils.clamp(zoom, minZoom, maxZoom);
        // A zoom already clamped at min or max changes nothing, so relayout is skipped.
        if (zoom == previousZoom) {
            return true;
        }

        // We need to zoom the content around the focus point.
        // Get content height with margins and maximum content width.
        relativeScale = zoom / previousZoom;
        float contentHeightWithoutPageMargins = contentHeight - pageMargin * (documentView.getPageCount() - 1);
        contentHeight = contentHeightWithoutPageMargins * relativeScale + pageMargin * (documentView.getPageCount() - 1);
        maxPageWidth *= relativeScale;

        // Get the pivot point in document space.
        scratchPoint.set(pivotX, pivotY);
        documentView.getPageMatrix(pinchPage, transformMatrix);
        MatrixUtils.mapPoint(scratchPoint, transformMatrix);

        // Compute offset
        int offsetX = (int) MatrixUtils.mapDistance(scratchPoint.x - focusPoint.x, transformMatrix);
        int offsetY = (int) -MatrixUtils.mapDistance(scratchPoint.y - focusPoint.y, transformMatrix);
        scroller.forceFinished(true);
        scroller.startScroll(scrollX, scrollY, offsetX, offsetY, 0);

        // Relay out all the children.
        for (int i = 0, count = documentView.getChildCount(); i < count; i++) {
            PageView child = documentView.getChildAt(i);
            measurePage(child, MeasureSpec.EXACTLY, MeasureSpec.EXACTLY);
            layoutPage(child);

            documentView.postInvalidateOnAnimation();
        }

        return true;
    }

    @Override
    public RectF clampRectToBounds(RectF rect) {
        // Works on a copy, so the caller's rect is not modified.
        rect = new RectF(rect);
        int pageIndex = getCurrentPage();
        int currentPageWidth = getPageWidthScaled(pageIndex);

        // Compute how much we have to move horizontally/vertically to put us in bounds.
        float movedY;
        // If the rect's bottom passes the content height, it moves up by the overflow; otherwise
        // it moves down just enough for its top to reach scrollY.
        if (contentHeight < rect.bottom) {
            movedY = contentHeight - rect.bottom;
        } else {
            movedY = -Math.min(rect.top - scrollY, 0.0f);
        }

        float movedX;
        // A rect wider than the current page is shifted so the page sits centred inside it.
        // Otherwise it moves toward x 0 by the smaller of its left edge and its overhang past the
        // page's right edge.
        if (currentPageWidth < rect.width()) {
            // We can see the whole page, center the rect inside the page.
            int leftOver = (int) (rect.width() - currentPageWidth) / 2;
            movedX = -(rect.left + leftOver);
        } else {
            float pageRight = Math.max(rect.right - currentPageWidth, 0.0f);
            movedX = -Math.min(rect.left, pageRight);
        }

        rect.top += movedY;
        rect.bottom += movedY;
        rect.left += movedX;
        rect.right += movedX;

        return rect;
    }
}
