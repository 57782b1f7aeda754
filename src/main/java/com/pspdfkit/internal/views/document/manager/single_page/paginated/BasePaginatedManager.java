package com.pspdfkit.internal.views.document.manager.single_page.paginated;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.widget.OverScroller;
import android.widget.Scroller;

import com.pspdfkit.internal.document.DocumentConfig;
import com.pspdfkit.internal.utilities.MathUtils;
import com.pspdfkit.internal.utilities.MatrixUtils;
import com.pspdfkit.internal.utilities.RectUtils;
import com.pspdfkit.internal.views.document.DocumentView;
import com.pspdfkit.internal.views.document.manager.BaseScrollManager;
import com.pspdfkit.internal.views.document.manager.single_page.SinglePageManager;
import com.pspdfkit.internal.views.page.PageView;
import com.pspdfkit.internal.views.utils.ScrollAnimator;
import com.pspdfkit.utils.Size;

/**
 * Single-page paging: the document scroll moves between pages, while pageOffsetX/Y move the
 * current page inside the viewport. Only the current page uses zoom. Every other page is sized and
 * placed at startZoom.
 */
abstract class BasePaginatedManager extends SinglePageManager {

    protected final float baseZoom = 1.0f;
    protected OverScroller flingScroller;

    private final Scroller pageScroller;
    /**
     * Viewport position of the current page's top-left corner, measured from that page's document
     * scroll position. It is applied to the current page only.
     */
    protected int pageOffsetX;
    protected int pageOffsetY;
    protected int savedScrollX;
    protected int savedScrollY;

    protected float zoom;
    private final PointF focusPoint = new PointF();
    private final Matrix viewMatrix = new Matrix();
    private final ScrollAnimator scrollAnimator;
    protected boolean gestureActive;

    private int currentPage = 0;
    /**
     * Page that setCurrentPage re-measures at its start size once it stops being the current page.
     */
    private int lastPage = currentPage;

    /**
     * Tracks if scaling is in progress and disables snap-and-centering.
     */
    private boolean isScaling = false;

    BasePaginatedManager(
            DocumentView documentView,
            int viewWidth, int viewHeight,
            float minZoom, float maxZoom,
            float startZoom,
            int pageSpacing,
            boolean isVertical,
            DocumentConfig config) {
        super(documentView, viewWidth, viewHeight, minZoom, maxZoom, startZoom, pageSpacing, isVertical, config);
        final Context context = documentView.getContext();
        flingScroller = new OverScroller(context);
        pageScroller = new Scroller(context);
        scrollAnimator = new ScrollAnimator(documentView, this);
        pageOffsetX = computePageOffsetX(currentPage);
        pageOffsetY = computePageOffsetY(currentPage);
    }

    @Override
    public void snapToPage(boolean notifySnapPage) {
        // computeScroll() also advances any running scroll by one step. Snapping is skipped while
        // scaling or animating.
        if ((!computeScroll() || !isCentered()) && !isScaling && !animating) {
            // Picks the page under the viewport center; see findPageIndex.
            int pageTop = findPageIndex(documentView.getScrollX(), documentView.getScrollY());
            snapPageIntoView(pageTop, notifySnapPage);
            centerCurrentPage();
        }
    }

    /**
     * Along each axis, a page that fits is centered and a larger page keeps its offset. Example:
     * view 1080, page 800 × zoom 1 gives x = 140.
     */
    private Point getCenteredOffset() {
        final int pageWidth = (int) (this.pageSizes.get(currentPage).width * this.zoom);
        final int pageHeight = (int) (this.pageSizes.get(currentPage).height * this.zoom);
        final int centeredPageOffsetX = (pageWidth <= viewWidth) ? (viewWidth - pageWidth) / 2 : pageOffsetX;
        final int centeredPageOffsetY = (pageHeight <= viewHeight) ? (viewHeight - pageHeight) / 2 : pageOffsetY;
        return new Point(centeredPageOffsetX, centeredPageOffsetY);
    }

    private boolean isBelowTargetZoom() {
        // The 0.01 margin keeps float rounding after a zoom animation from counting as zoomed out.
        return zoom + 0.01f < startZoom;
    }

    private void updateScrollOffset() {
        // While scaling, offsets follow the fingers unclamped. Otherwise they are clamped so a
        // page that fits stays inside the view and a larger page leaves no gap at its edges.
        if (isScaling) {
            pageOffsetX = pageScroller.getCurrX();
            pageOffsetY = pageScroller.getCurrY();
        } else {
            pageOffsetX = MathUtils.clamp(pageScroller.getCurrX(), getMinOffsetX(), getMaxOffsetX());
            pageOffsetY = MathUtils.clamp(pageScroller.getCurrY(), getMinOffsetY(), getMaxOffsetY());
        }
    }

    private void centerCurrentPage() {
        if (isCentered()) {
            return;
        }

        if (isBelowTargetZoom()) {
            // The page is below the target zoom factor, maximize the zoom.
            RectF fullPage = document.getPageSize(currentPage).toRect();
            if (!isVertical) {
                // In horizontal mode, we cannot just zoom to documentView center, we need to zoom to the proper Y position to
                // make the page look exactly the same as at the end of the swipe. So let's take document Y position and give
                // a dummy one row of pixels to be fit into the viewport.
                final RectF visible = getVisibleRectInPage();
                float centerY = (visible.bottom + visible.top) / 2;
                fullPage = new RectF(fullPage.left, centerY + 1, fullPage.right, centerY - 1);
            }
            // The rect is in page coordinates and is mapped to the view after any page change.
            scrollRectIntoView(fullPage, currentPage, 150);
        } else {
            // Center the page in the viewport.
            Point centeredOffset = getCenteredOffset();
            // Zero duration: the next computeScroll frame applies the new offset through
            // updateScrollOffset.
            pageScroller.startScroll(pageOffsetX, pageOffsetY, centeredOffset.x - pageOffsetX, centeredOffset.y - pageOffsetY, 0);
            documentView.postInvalidateOnAnimation();
        }
    }

    /**
     * A page that fits gives a range of [0, view − page]. A larger page gives [view − page, 0].
     * Example: view 1080, page 1600 gives [−520, 0].
     */
    int getMaxOffsetX() {
        int minOffsetX = (int) (this.pageSizes.get(currentPage).width * zoom);
        return Math.max(viewWidth - minOffsetX, 0);
    }

    int getMaxOffsetY() {
        int minOffsetY = (int) (this.pageSizes.get(currentPage).height * zoom);
        return Math.max(viewHeight - minOffsetY, 0);
    }

    int getMinOffsetX() {
        int minOffsetX = (int) (this.pageSizes.get(currentPage).width * zoom);
        return Math.min(viewWidth - minOffsetX, 0);
    }

    int getMinOffsetY() {
        int minOffsetY = (int) (this.pageSizes.get(currentPage).height * zoom);
        return Math.min(viewHeight - minOffsetY, 0);
    }

    /**
     * Returns `true` if the current page sits at its centered offset (within one pixel)
     * and is not below the start zoom.
     */
    boolean isCentered() {
        final Point centeredOffset = getCenteredOffset();

        // One pixel of slack absorbs the int truncation of scaled sizes.
        boolean offsetCentered = Math.abs(centeredOffset.x - this.pageOffsetX) <= 1 &&
                Math.abs(centeredOffset.y - this.pageOffsetY) <= 1;

        return !isBelowTargetZoom() && offsetCentered;
    }

    /**
     * Returns true if the current page is scrolled to exactly, for any supported axis.
     *
     * @return true if we are positioned at top corner of the currentPage.
     */
    protected boolean isCurrentPageScrolledTo() {
        return isPageScrolledTo(findPageIndex(documentView.getScrollX(), documentView.getScrollY()));
    }

    /**
     * Updates the offsets of all pages based on current spacing.
     */
    protected void updatePageOffsets() {
        final int documentPageCount = document.getPageCount();
        // The subclass must return the array it later reads in getScrollYForPage, because this
        // loop fills it in place.
        final int[] pageOffsets = createPageOffsets(documentPageCount);
        final int pageExtent = getPageExtent();
        int totalOffset = 0;
        if (documentPageCount > 0) {
            pageOffsets[0] = totalOffset;
            for (int i = 1; i < documentPageCount; i++) {
                // Page i starts at i × (extent + spacing). Example: extent 1920, spacing 20 puts
                // page 2 at 3880.
                totalOffset += pageExtent + pageSpacing;
                pageOffsets[i] = totalOffset;
            }
        }
        // Re-applies the current page so its offsets match the new layout.
        setCurrentPage(this.currentPage);
    }

    /**
     * Returns the extent reserved for each page, taking the view width or height into account
     * based on the layout configuration.
     *
     * @return page extent in pixels.
     */
    protected abstract int getPageExtent();

    /**
     * Creates the page offsets depending on the layout configuration.
     *
     * @return array with page offsets for each page in the document in pixels.
     */
    protected abstract int[] createPageOffsets(int documentPageCount);

    @Override
    public int getScaledPageHeight(int page) {
        return (int) ((page == this.currentPage ? this.pageSizes.get(page).height * this.zoom : this.pageSizes.get(page).height * this.startZoom));
    }

    public int getScaledPageWidth(int page) {
        return (int) ((page == this.currentPage ? this.pageSizes.get(page).width * this.zoom : this.pageSizes.get(page).width * this.startZoom));
    }

    private int computePageOffsetX(int pageIndex) {
        // Centered at startZoom, or 0 when the page is larger than the view.
        return (int) Math.max((viewWidth - this.pageSizes.get(pageIndex).width * this.startZoom) / 2.0f, 0);
    }

    private int computePageOffsetY(int pageIndex) {
        return (int) Math.max((viewHeight - this.pageSizes.get(pageIndex).height * this.startZoom) / 2.0f, 0);
    }

    @Override
    public int getPageLeft(int page) {
        final int relativeIndex = internalDocument.getLayoutIndex(page);
        return ((page == currentPage) ? pageOffsetX : computePageOffsetX(page)) + getScrollXForPage(relativeIndex);
    }

    @Override
    public int getPageTop(int page) {
        final int relativeIndex = internalDocument.getLayoutIndex(page);
        return ((page == currentPage) ? pageOffsetY : computePageOffsetY(page)) + getScrollYForPage(relativeIndex);
    }

    @Override
    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public boolean isScaling() {
        return isScaling;
    }

    /**
     * Makes the given page the current one and recomputes its offsets inside the viewport.
     *
     * @param page The page which is currently centered in the documentView.
     */
    void setCurrentPage(int page) {
        // Negative indices become page 0.
        page = Math.max(0, page);
        final int relativePage = internalDocument.getLayoutIndex(page);
        // Reset page zoom since we are on a new page now.
        if (this.zoom == 0.0f || this.currentPage != page) {
            zoom = startZoom;
        }
        pageOffsetX = getPageLeft(page) - getScrollXForPage(relativePage);
        pageOffsetY = getPageTop(page) - getScrollYForPage(relativePage);
        currentPage = page;

        // Make sure the last page is rendered in its original size in case it was previously scaled.
        PageView lastPageView = documentView.getPageView(lastPage);
        // lastPage still holds the previous page here. Since it is no longer current, it is
        // measured at startZoom.
        if (lastPageView != null) {
            measurePage(lastPageView, View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
            layoutPage(lastPageView);
        }
        lastPage = currentPage;
    }

    /**
     * Scrolls to the given page.
     */
    @Override
    public void jumpToPage(int page) {
        // Animate only when the target page is close to the current one.
        scrollToPage(page, Math.abs(page - currentPage) <= 2);
    }

    /**
     * Stops any running scroll of the page offset.
     */
    protected void stopPageScroll() {
        pageScroller.forceFinished(true);
    }

    @Override
    public float getPageZoom(int page) {
        return this.currentPage == page ? this.zoom : this.startZoom;
    }

    /**
     * Call when scrolling starts.
     */
    @Override
    public boolean onScrollStart() {
        gestureActive = false;
        animating = true;

        // We always force finishing the fling scroller here.
        flingScroller.forceFinished(true);

        // The saved position is where the gesture started. The vertical onFling uses it to find
        // the page being left.
        final int scrollX = (int) documentView.getScrollX();
        final int scrollY = (int) documentView.getScrollY();
        this.savedScrollX = scrollX;
        this.savedScrollY = scrollY;
        return true;
    }

    /**
     * Moves the content by the given distances. The current page is moved inside the viewport,
     * unless it is scrolled to, centered and the movement goes past its edge; then the document
     * is scrolled.
     *
     * @param velocityX horizontal distance.
     * @param velocityY vertical distance.
     */
    @Override
    public boolean onFling(int velocityX, int velocityY) {
        // This reads as (not at the edge AND scrolled to the page) OR not centered. In either case
        // the page moves inside the viewport; otherwise the document scrolls.
        if (!isScrollAtEdge(velocityX, velocityY) && isCurrentPageScrolledTo() || !isCentered()) {
            // Move the current page inside the viewport.
            int maxVelocityX = (int) (pageSizes.get(getCurrentPage()).width * zoom) < viewWidth ? 0 : velocityX;
            int maxVelocityY = (int) (pageSizes.get(getCurrentPage()).height * zoom) < viewHeight ? 0 : velocityY;
            // Zero duration: the offset takes effect on the next computeScroll frame.
            pageScroller.startScroll(pageOffsetX, pageOffsetY, -maxVelocityX, -maxVelocityY, 0);
        } else {
            // Scroll the document directly.
            flingScroller.startScroll((int) documentView.getScrollX(), (int) documentView.getScrollY(), velocityX, velocityY, 0);
        }
        documentView.postInvalidateOnAnimation();
        return true;
    }

    /**
     * Returns true if the current page is at the edge that the given movement leads past.
     */
    protected abstract boolean isScrollAtEdge(int velocityX, int velocityY);

    /**
     * Flings the current page inside the viewport.
     */
    protected void flingPage(int velocityX, int velocityY) {
        BaseScrollManager.startFling(pageScroller, pageOffsetX, pageOffsetY, velocityX, velocityY);
    }

    /**
     * Handle double tap on the view.
     */
    @Override
    public boolean onDoubleTap(int screenX, int screenY) {
        if (!isCurrentPageScrolledTo()) {
            return false;
        }
        // A handled double tap ends the animating state so that snapToPage can run again.
        animating = false;

        final PageView pageView = documentView.getPageView(currentPage);
        if (pageView != null && zoom == startZoom) {
            // Zoom to the region under the tap, if the page provides one.
            final int pointX = documentView.getScrollX() + screenX - getPageLeft(currentPage);
            final int pointY = documentView.getScrollY() + screenY - getPageTop(currentPage);
            final RectF areaToZoom = pageView.findZoomRegionAt(pointX, pointY);
            if (areaToZoom != null) {
                zoomToRegion(areaToZoom, currentPage, 150);
                return true;
            }
        }

        if (zoom != startZoom) {
            // Zoom back out to the start zoom.
            float documentWidth = pageSizes.get(currentPage).width;
            float documentHeight = pageSizes.get(currentPage).height;
            int fitOffsetX = pageOffsetX;
            int fitOffsetY = pageOffsetY;
            float centerOffsetX = (viewWidth - documentWidth) / 2f;
            float centerOffsetY = (viewHeight - documentHeight) / 2f;
            // The two ranges are the page width at zoom 1 centered in the view and its span at the
            // current offset and zoom. The helper returns the view point used to scale from one to
            // the other.
            int rectX = ScrollAnimator.computeFixedPoint((int) centerOffsetX, (int) (centerOffsetX + documentWidth), fitOffsetX, (int) (fitOffsetX + (documentWidth * zoom)));
            int rectY = ScrollAnimator.computeFixedPoint((int) centerOffsetY, (int) (centerOffsetY + documentHeight), fitOffsetY, (int) (fitOffsetY + (documentHeight * zoom)));

            // A page taller than the view zooms out around the tap row.
            int zoomToPointY = documentHeight > viewHeight ? screenY : rectY;

            scrollAnimator.animateZoom(rectX, zoomToPointY, zoom, startZoom, 150);
        } else {
            // Determine where to zoom based on current position.
            float targetZoom = zoom * 2.5f;
            // Scaling by t about point p moves an edge at offset o to p − t(p − o). That stays ≤ 0
            // only for p ≥ o·t/(t−1). Example: zoom 1 gives t 2.5 and a factor of 1.667, so o =
            // 140 bounds p to [233, 847] in a 1080 view.
            float offsetScale = targetZoom / (targetZoom - 1);
            int minPointX = (int) (pageOffsetX * offsetScale);
            int maxPointX = viewWidth - minPointX;
            // Handle screens that are too wide or too short.
            int pointX = minPointX >= maxPointX ? viewWidth / 2 : MathUtils.clamp(screenX, minPointX, maxPointX);
            int minPointY = (int) (pageOffsetY * offsetScale);
            int maxPointY = viewHeight - minPointY;
            int pointY = minPointY >= maxPointY ? viewHeight / 2 : MathUtils.clamp(screenY, minPointY, maxPointY);
            scrollAnimator.animateZoom(pointX, pointY, zoom, targetZoom, 150);
        }
        return true;
    }

    /**
     * Scrolls the current page so that the given view point moves to the center of the viewport.
     *
     * @param x        horizontal position in the view.
     * @param y        vertical position in the view.
     * @param duration of the scroll in ms.
     */
    @Override
    public void flingBy(int x, int y, int duration) {
        // Shifts the offset so that view point (x, y) lands at the viewport center. Example: x =
        // 100 in a 1080 view adds 440 to the X offset.
        final int newScrollX = pageOffsetX + (viewWidth / 2) + -x;
        final int newScrollY = pageOffsetY + (-y + (viewHeight / 2));
        pageScroller.startScroll(pageOffsetX, pageOffsetY, newScrollX - pageOffsetX, newScrollY - pageOffsetY, duration);
        documentView.postInvalidateOnAnimation();
    }

    @Override
    public void zoomToPoint(int pointX, int pointY, int page, float targetZoom, long duration) {
        // targetZoom is a factor relative to the current zoom.
        animateTo(pointX, pointY, page, zoom * targetZoom, duration);
    }

    /**
     * Zooms to given rect with offset animated.
     *
     * @param dest     rect with positions relative to the current page.
     * @param duration of animation in ms.
     */
    @Override
    protected void zoomToRect(RectF dest, long duration) {
        animateToRect(dest, currentPage, duration, false);
    }

    @Override
    protected void zoomToRectAnimated(RectF destRect, int page, long duration) {
        animateToRect(destRect, currentPage, duration, true);
    }

    private void animateToRect(RectF destRect, int page, long duration, boolean clampToPage) {
        int screenWidth = viewWidth;
        int screenHeight = viewHeight;
        RectF viewRect = new RectF(0, 0, screenWidth, screenHeight);

        // destRect is modified in place, so callers' rects end up shifted into view coordinates.
        destRect.left += (float) pageOffsetX;
        destRect.right += (float) pageOffsetX;
        destRect.top += (float) pageOffsetY;
        destRect.bottom += (float) pageOffsetY;

        if (clampToPage) {
            clampRectToPage(destRect, page);
        }

        scrollAnimator.animateRectIntoView(viewRect, destRect, zoom, duration);
    }

    /**
     * Zooms so that the given region of the current page fills the viewport width.
     */
    protected void zoomToRegion(RectF region, int page, long duration) {
        int focusX = ScrollAnimator.computeFixedPoint((int) region.left + pageOffsetX, (int) region.right + pageOffsetX, 0, viewWidth);
        int focusY = ScrollAnimator.computeFixedPoint((int) region.top + pageOffsetY, (int) region.bottom + pageOffsetY, 0, viewHeight);
        // Zoom that makes the region fill the view width. Example: zoom 1, width 540, view 1080
        // gives 2.
        float targetZoom = zoom * viewWidth / region.width();
        scrollAnimator.animateZoom(focusX, focusY, zoom, targetZoom, duration);
    }

    /**
     * Jumps to a specific zoom scale at a specific point on the page.
     *
     * @param pointX   x position to jump to.
     * @param pointY   y position to jump to.
     * @param page     the page index of the screen to jump to.
     * @param scale    the zoom to set.
     * @param duration of animation in ms.
     * @param offset   delay before zooming when the page has to be changed first, in ms.
     */
    @Override
    protected void zoomAtPoint(int pointX, int pointY, int page, float scale, long duration, long offset) {

        if (currentPage != page) {
            scrollToPage(page, false);
        } else {
            // The zoom is delayed only when scrollToPage had to change the page first.
            offset = 0;
        }

        documentView.postDelayed(() -> {

            PointF center = new PointF(pointX, pointY);
            Matrix matrix = createPageMatrix(page, null);
            MatrixUtils.mapPagePointToView(center, matrix);

            // The viewport shrunk by scale/zoom, centered on the point. Example: zoom 1 and scale
            // 2 in 1080×1920 give a 540×960 rect.
            float rectScale = scale / zoom;
            float rectWidth = viewWidth / rectScale;
            float rectHeight = viewHeight / rectScale;
            float widthOffset = rectWidth / 2;
            float heightOffset = rectHeight / 2;

            zoomToRectAnimated(new RectF(center.x - widthOffset, center.y - heightOffset, center.x + widthOffset, center.y + heightOffset), page, duration);
        }, offset);
    }

    /**
     * Zooms so that the specified rectangle occupies the whole viewport.
     *
     * @param dest       rectangle on a document that you would like to fit into the
     *                   viewport
     * @param duration   of zoom animation.
     * @param adjustZoom if set to false, nothing happens when the rectangle is on the current
     *                   page and already visible.
     */
    @Override
    public void zoomToRectWithFit(RectF dest, int page, long duration, boolean adjustZoom) {
        // A copy, so dest stays in page coordinates for the center passed to zoomAtPoint.
        final RectF viewDest = new RectF(dest);
        MatrixUtils.mapPageRectToView(viewDest, createPageMatrix(page, null));

        RectF visibleRect = getVisibleRect();
        int currentPageIndex = Math.max(0, getCurrentPage());
        if (adjustZoom || page != currentPageIndex || !getVisibleRect().contains(viewDest)) {
            float destRatioX = visibleRect.width() / viewDest.width();
            float destRatioY = visibleRect.height() / viewDest.height();

            float minimumPageZoom = getPageZoom(page);
            // The result never exceeds the page's current zoom, so this only zooms out to fit. It
            // is then kept between max(minZoom, startZoom) and maxZoom.
            float recalculatedDestZoom = Math.min(minimumPageZoom, Math.min(minimumPageZoom * destRatioX, minimumPageZoom * destRatioY));

            float zoomTo = MathUtils.clamp(recalculatedDestZoom, Math.max(this.getMinZoom(), this.getStartZoom()), this.getMaxZoom());

            // The 100 ms delay applies only when the page differs.
            this.zoomAtPoint((int) dest.centerX(), (int) dest.centerY(), page,
                    zoomTo,
                    duration, 100);
        }
    }

    /**
     * Returns the given rectangle shifted so that the current page is centered in it when the
     * page is smaller, or stays inside it otherwise.
     */
    @Override
    public RectF fitRectToPage(RectF rect) {
        RectF result = new RectF(rect);
        int scaledHeight = getScaledPageHeight(getCurrentPage());
        int scaledWidth = getScaledPageWidth(getCurrentPage());
        float pageHeight = scaledHeight;
        float dy;
        if (pageHeight < rect.height()) {
            // A page smaller than the rect sets its top to minus half the spare space. Example:
            // rect height 1920, page 1600 gives top −160.
            dy = -(result.top + (int) (rect.height() - pageHeight) / 2);
        } else {
            // Otherwise the rect moves toward 0 by at most its top, and only as far as needed past
            // the page bottom.
            dy = -Math.min(result.top, Math.max(rect.bottom - pageHeight, 0.0f));
        }
        float pageWidth = scaledWidth;
        float dx;
        if (pageWidth < rect.width()) {
            dx = -(result.left + (int) (rect.width() - pageWidth) / 2);
        } else {
            dx = -Math.min(result.left, Math.max(rect.right - pageWidth, 0.0f));
        }
        result.top += dy;
        result.bottom += dy;
        result.left += dx;
        result.right += dx;
        return result;
    }

    /**
     * Scrolls the view to the center the specified rectangle on the document.
     */
    @Override
    public void scrollRectIntoView(RectF rect, int pageIndex, long duration) {
        int offset = 0;
        if (currentPage != pageIndex) {
            scrollToPage(pageIndex, false);
            // The mapping waits 500 ms when the page changes, so it runs after the scroll started
            // by scrollToPage.
            offset = 500;
        }

        documentView.postDelayed(() -> {
            RectF finalRect = new RectF();
            MatrixUtils.mapPageRectToView(rect, finalRect, createPageMatrix(pageIndex, null));
            zoomToRectAnimated(finalRect, pageIndex, duration);
        }, offset);
    }

    /**
     * Advances the running scroll animations. Returns true while another frame is needed.
     */
    @Override
    public boolean computeScroll() {
        if (flingScroller.computeScrollOffset()) {
            // Scroll between pages.
            final int currentX = MathUtils.clamp(flingScroller.getCurrX(), 0, getMaxScrollX());
            final int currentY = MathUtils.clamp(flingScroller.getCurrY(), 0, getLastPageOffset());
            documentView.scrollTo(currentX, currentY);
            documentView.updateCurrentPage(findPageIndex(currentX, currentY));
            return true;
        }
        int currentPageAt = findPageIndex(documentView.getScrollX(), documentView.getScrollY());
        boolean retVal = isPageScrolledTo(currentPageAt);
        // On landing exactly on another page, that page becomes current. Returning false hands the
        // corrections to the next frame.
        if (retVal && this.currentPage != currentPageAt) {
            setCurrentPage(currentPageAt);
            documentView.refreshPageViews();
            // Process next frame and make any necessary corrections.
            documentView.postInvalidateOnAnimation();
            return false;
        } else {
            documentView.refreshPageViews();
        }
        // Move the current page by its page scroller.
        if (pageScroller.computeScrollOffset() && (retVal || isScaling)) {
            updateScrollOffset();

            final PageView pageView = documentView.getPageView(currentPage);
            if (pageView != null) {
                layoutPage(pageView);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onScale(float scaleFactor, float focusX, float focusY) {
        final float oldFactor = zoom * scaleFactor;
        float newZoom = MathUtils.clamp(oldFactor, minZoom, maxZoom);
        // At the zoom limits nothing changes, so the offsets stay put.
        if (newZoom == zoom) {
            return true;
        }
        zoom = newZoom;
        final int prevOffsetX = pageOffsetX;
        final int prevOffsetY = pageOffsetY;

        final PointF dest = new PointF(focusX, focusY);

        // Calculate matrix offset of the focus point before matrix gets updated.
        documentView.getPageToViewMatrix(currentPage, viewMatrix);

        // Mapped with the matrix taken before the remeasure below. Its page-space distance from
        // the gesture's starting focus point gives the offset shift.
        MatrixUtils.mapViewPointToPage(dest, viewMatrix);

        // Calculate how much the offset is going to change.
        final int dx = (int) MatrixUtils.scalePageDistanceToView(dest.x - focusPoint.x, viewMatrix);
        final int dy = (int) -MatrixUtils.scalePageDistanceToView(dest.y - focusPoint.y, viewMatrix);

        final PageView pageView = documentView.getPageView(currentPage);
        if (pageView != null) {
            measurePage(pageView, View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
            layoutPage(pageView);
            documentView.postInvalidateOnAnimation();
        }
        pageScroller.startScroll(prevOffsetX, prevOffsetY, dx, dy, 0);
        return true;
    }

    @Override
    public void onScaleEnd(float scaleFactor) {
        isScaling = false;
        restartUpdateTimer();
    }

    @Override
    public boolean onScaleBegin(float scaleFactor, float focusX, float focusY) {
        gestureActive = true;
        isScaling = true;
        focusPoint.set(focusX, focusY);
        documentView.getPageToViewMatrix(currentPage, viewMatrix);
        // Stored in page coordinates, so onScale can compare later focus points against it.
        MatrixUtils.mapViewPointToPage(focusPoint, viewMatrix);
        return isScaling;
    }

    @Override
    public void onScrollEnd(boolean isOverScroller) {
        if (isOverScroller) {
            // isScaling stays set until the zoom animation ends, which keeps snapping off
            // meanwhile.
            if (scrollAnimator.isFinished()) {
                isScaling = false;
            }
            animating = false;
            restartUpdateTimer();
        }
    }

    @Override
    public void layoutPage(PageView pageView) {
        final int pageIndex = pageView.getState().getPageIndex();
        final int offsetX = getPageLeft(pageIndex);
        final int offsetY = getPageTop(pageIndex);
        pageView.layout(offsetX, offsetY, offsetX + getScaledPageWidth(pageIndex), offsetY + getScaledPageHeight(pageIndex));
    }

    @Override
    public void measurePage(PageView pageView, int widthMode, int heightMode) {
        final int pageIndex = pageView.getState().getPageIndex();
        final int scaledPageWidth = getScaledPageWidth(pageIndex);
        final int scaledPageHeight = getScaledPageHeight(pageIndex);
        pageView.measure(View.MeasureSpec.makeMeasureSpec(scaledPageWidth, widthMode), View.MeasureSpec.makeMeasureSpec(scaledPageHeight, heightMode));
    }

    @Override
    public Size getPageSize(int pageIndex) {
        return pageSizes.get(pageIndex);
    }

    /**
     * Scrolls to a particular page.
     *
     * @param page     index of the page in the document.
     * @param animated should the scroll be performed with an animation.
     */
    @Override
    public void scrollToPage(int page, boolean animated) {
        // Runs first so zoom and offsets are reset before the document scroll is computed.
        setCurrentPage(page);
        int relativeIndex = internalDocument.getLayoutIndex(page);

        // If we can see the page as-is, don't scroll. Otherwise jump to that particular position.
        if (!isPageScrolledTo(page)) {
            final int currentX = flingScroller.getCurrX();
            final int currentY = flingScroller.getCurrY();
            int dx = MathUtils.clamp(getScrollXForPage(relativeIndex), 0, getMaxScrollX()) - currentX;
            int dy = MathUtils.clamp(getScrollYForPage(relativeIndex), 0, getLastPageOffset()) - currentY;
            // Either 150 ms or an instant jump.
            flingScroller.startScroll(currentX, currentY, dx, dy, animated ? 150 : 0);
            documentView.postInvalidateOnAnimation();
        } else {
            centerCurrentPage();
        }
    }

    private void snapPageIntoView(int newCurrentPage, boolean notifySnapPage) {
        if (!isPageScrolledTo(newCurrentPage)) {
            final int relativeIndex = internalDocument.getLayoutIndex(newCurrentPage);
            // Scroll to the snap target.
            int dx = getScrollXForPage(relativeIndex) - documentView.getScrollX();
            int dy = getScrollYForPage(relativeIndex) - documentView.getScrollY();
            // The snap animates for 150 ms only when notifySnapPage is set; otherwise it jumps.
            flingScroller.startScroll(documentView.getScrollX(), documentView.getScrollY(), dx, dy, notifySnapPage ? 150 : 0);
            documentView.postInvalidateOnAnimation();
        }
    }

    /**
     * isPageScrolledTo.
     *
     * @param newPage index of the page.
     * @return true if the view is scrolled exactly to the page.
     */
    private boolean isPageScrolledTo(int newPage) {
        final int relativeIndex = internalDocument.getLayoutIndex(newPage);
        int currentX = getScrollXForPage(relativeIndex);
        int currentY = getScrollYForPage(relativeIndex);
        // Exact match, with no tolerance. Any partial scroll means the page is not scrolled to.
        boolean xEqual = currentX - documentView.getScrollX() == 0;
        boolean yEqual = currentY - documentView.getScrollY() == 0;
        return xEqual && yEqual;
    }

    @Override
    protected void relayoutKeepingPage() {
        // Saved before the relayout, which may change the view size and so the page offsets.
        int currentPage = getCurrentPage();
        super.relayoutKeepingPage();
        updatePageOffsets();
        scrollToPage(currentPage, false);
    }

    private void clampRectToPage(RectF rect, int page) {
        // Bounds span from the page's negative offset to the larger of the scaled page and the
        // view.
        int minX = Math.min(pageOffsetX, 0);
        int minY = Math.min(pageOffsetY, 0);
        int maxX = Math.max(getScaledPageWidth(page), viewWidth);
        int maxY = Math.max(getScaledPageHeight(page), viewHeight);
        RectUtils.constrainInside(rect, new RectF(minX, minY, maxX, maxY));
    }

    @Override
    protected void offsetPage(int offsetX, int offsetY) {
        // add the amount that we're moving in the x and y directions to the current scroll so,
        // if the image zooms in and recenters, it remembers the new x and y
        this.pageOffsetX += offsetX / 2;
        // Each offset is halved with integer division: 40 moves 20, and 1 moves 0.
        this.pageOffsetY += offsetY / 2;
    }
}
