/*
 * Computes a display size for every page so that pages sit in left and right pairs across the view
 * width, with some pages shown alone and centered. refreshLayout first scales each page to a
 * half-view slot, or to the full width for a page shown alone. When fitting within bounds, it then
 * widens the shorter page of any pair that fits side by side. Position rules come in two forms:
 * getPagePosition works on raw indices, and getPagePositionForBinding adds right-edge binding
 * through the page index mapper. The pairing helpers build on getPagePosition to find a page's
 * partner, the pair's size and the taller page, reading the sizes stored in pageSizes.
 */
package com.pspdfkit.internal.views.document.manager.double_page;

import com.pspdfkit.document.PageBinding;
import com.pspdfkit.internal.document.DocumentConfig;
import com.pspdfkit.internal.utilities.ViewUtils;
import com.pspdfkit.internal.views.document.DocumentView;
import com.pspdfkit.internal.views.document.manager.BaseScrollManager;
import com.pspdfkit.utils.Size;

import java.util.ArrayList;

/**
 * Determines bounds and layout for all pages of the document, showing them in pairs.
 */
public abstract class DoublePageLayout extends BaseScrollManager {

    /**
     * When true, each page is scaled to fit both its width slot and the view height; otherwise
     * only the width slot decides the scale, so tall pages can exceed the view height.
     */
    protected final boolean fitWithinBounds;
    /**
     * Gap in pixels between the two pages of a pair: 8dp when edge space is reserved and 0
     * otherwise. It is taken out of the view width before halving, and callers add it to pair
     * widths.
     */
    protected final int pageSpacing2;
    /**
     * Flips the parity rule in getPagePosition: when set, even indices are left pages and page 0
     * is not centered on its own.
     */
    protected final boolean startsWithRightPage;

    protected DoublePageLayout(DocumentView documentView, int viewWidth, int viewHeight, float zoomScale, float minScale, float maxScale,
                            int initialPage, boolean fitWithinBounds, boolean startsWithRightPage, boolean reserveEdgesSpace,
                            DocumentConfig document) {
        super(documentView, viewWidth, viewHeight, zoomScale, minScale, maxScale, initialPage, document);
        this.fitWithinBounds = fitWithinBounds;
        this.startsWithRightPage = startsWithRightPage;
        this.pageSpacing2 = reserveEdgesSpace ? ViewUtils.dpToPx(documentView.getContext(), 8) : 0;

        // Runs only after the three fields are assigned, because the layout reads all of them.
        refreshLayout();
    }

    @Override
    protected void refreshLayout() {
        final int pageCount = document.getPageCount();
        pageSizes = new ArrayList<>(pageCount);
        for (int i = 0; i < pageCount; i++) {
            // The position of a page is determined from its index adapted to the page binding.
            final int page = pageIndexMapper.toAdaptedPage(i);
            final Size pageSize = document.getPageSize(i);
            final float pageWidth = pageSize.width;
            final float pageHeight = pageSize.height;

            // Slot width: a page shown alone may use the whole view width, while a paired page
            // gets half of what remains after the gap, e.g. a 1000 px view and a 20 px gap give
            // 490 px.
            final int maxWidth = (getPagePositionForBinding(page) == PagePosition.CENTER_SINGLE ? viewWidth : (viewWidth - pageSpacing2) / 2);

            // Zoom content so it fits in the view.
            final float density;
            if (fitWithinBounds) {
                // Example with that 490 px slot, a view height of 800 px and a 500x700 page:
                // min(0.98, 1.14) = 0.98, so the page becomes 490x686.
                density = Math.min(maxWidth / pageWidth, (float) viewHeight / pageHeight);
            } else {
                density = (float) maxWidth / pageWidth;
            }

            float width = pageWidth * density;
            float height = pageHeight * density;

            pageSizes.add(new Size(width, height));
        }

        // For pairs that fit next to each other but have different heights, resize the shorter page
        // so that it takes up the space the other page leaves in its half of the view.
        if (fitWithinBounds) {
            final int count = pageSizes.size();
            for (int i = 0; i < count; i++) {
                // Only raw RIGHT positions are checked. Such a page always has a left partner at i
                // - 1, because page 0 is never RIGHT.
                if (getPagePosition(i) == PagePosition.RIGHT) {
                    Size l = pageSizes.get(i - 1);
                    Size r = pageSizes.get(i);
                    // Pairs that already use the whole width, or whose heights match, keep their
                    // sizes.
                    boolean doesNotFitTogether = l.width + r.width + pageSpacing2 >= viewWidth;
                    boolean evenHeights = l.height == r.height;
                    if (doesNotFitTogether || evenHeights) {
                        continue;
                    }
                    final int resizedPage;
                    final int fixedPage;
                    // The shorter page is resized and the taller one stays fixed; a tie cannot
                    // reach here, since equal heights were skipped.
                    if (l.height > r.height) {
                        resizedPage = i;
                        fixedPage = i - 1;
                    } else {
                        resizedPage = i - 1;
                        fixedPage = i;
                    }
                    final int wantedWidth = viewWidth - pageSpacing2;
                    final int halfWantedWidth = wantedWidth / 2;

                    final float fixedWidth = pageSizes.get(fixedPage).width;

                    // Width left over in the fixed page's half of the view.
                    int availableWidth = (int) (halfWantedWidth - fixedWidth);

                    Size resizedPageSize = pageSizes.get(resizedPage);
                    float resizedPageHeight = resizedPageSize.height;
                    float resizedPageWidth = resizedPageSize.width;
                    float resizedPageAspectRatio = resizedPageHeight / resizedPageWidth;
                    // The resized page grows by the leftover width while keeping its aspect ratio.
                    // Example in a 1000 px view with a 20 px gap: a fixed 400x800 page leaves 490
                    // - 400 = 90 px, so a 490x686 partner becomes 580 wide and 580 x 1.4 = 812
                    // high.
                    float newResizedPageWidth = resizedPageWidth + availableWidth;
                    float newResizedPageHeight = newResizedPageWidth * resizedPageAspectRatio;
                    pageSizes.set(resizedPage, new Size(newResizedPageWidth, newResizedPageHeight));
                }
            }
        }
    }

    /**
     * Where a page sits within a spread; CENTER_SINGLE marks a page shown alone with no partner.
     */
    public enum PagePosition {
        LEFT,
        RIGHT,
        CENTER_SINGLE,
    }

    protected PagePosition getPagePositionForBinding(int adaptedPage) {
        // Takes an index already adapted to the binding and maps it back to the raw index. The raw
        // index is used for the first and last checks and for the non-right-edge case.
        final int pageOffset = pageIndexMapper.fromAdaptedPage(adaptedPage);

        final PagePosition position;
        final boolean firstPageFromUserPerspective;
        final boolean lastPageFromUserPerspective;

        final boolean rightEdgeMode = document.getPageBinding() == PageBinding.RIGHT_EDGE;

        // We have to handle all these cases capturing all the necessary bool values.
        if (!rightEdgeMode) {
            // Without right-edge binding, the adapted index is ignored and the raw parity rules of
            // getPagePosition apply.
            return getPagePosition(pageOffset);
        } else if (document.getPageCount() % 2 == 0) {
            // Even number of pages
            if (!startsWithRightPage) {
                // With an even page count and no right-page start, odd adapted indices are left
                // pages, and the raw first and last pages are shown alone.
                if (adaptedPage % 2 == 1) {
                    position = PagePosition.LEFT;
                } else {
                    position = PagePosition.RIGHT;
                }
                firstPageFromUserPerspective = pageOffset == 0;
                lastPageFromUserPerspective = pageOffset == documentView.getPageCount() - 1;
            } else {
                // With startsWithRightPage on an even count, positions alternate by the adapted
                // index and no page is centered.
                if (adaptedPage % 2 == 0) {
                    position = PagePosition.LEFT;
                } else {
                    position = PagePosition.RIGHT;
                }
                firstPageFromUserPerspective = false;
                lastPageFromUserPerspective = false;
            }
        } else {
            // Odd number of pages
            if (!startsWithRightPage) {
                // Odd page count: only the raw first page is centered when not starting with a
                // right page, and only the raw last page otherwise.
                if (adaptedPage % 2 == 0) {
                    position = PagePosition.LEFT;
                } else {
                    position = PagePosition.RIGHT;
                }
                firstPageFromUserPerspective = pageOffset == 0;
                lastPageFromUserPerspective = false;
            } else {
                if (adaptedPage % 2 == 1) {
                    position = PagePosition.LEFT;
                } else {
                    position = PagePosition.RIGHT;
                }
                firstPageFromUserPerspective = false;
                lastPageFromUserPerspective = pageOffset == documentView.getPageCount() - 1;
            }
        }

        if (firstPageFromUserPerspective || lastPageFromUserPerspective) {
            return PagePosition.CENTER_SINGLE;
        }

        return position;
    }

    /**
     * Uses the binding-aware position, so it expects an adapted index; a right page steps back one
     * to the first page of its pair.
     */
    protected int getLeadingPageIndex(int pageGiven) {
        return getPagePositionForBinding(pageGiven) == PagePosition.RIGHT
            ? pageGiven - 1
            : pageGiven;
    }

    /**
     * Same step back as getLeadingPageIndex but with the raw position rule, so it takes a raw
     * index; left and centered pages return themselves.
     */
    protected int getLeftPageIndex(int pageGiven) {
        return getPagePosition(pageGiven) == PagePosition.RIGHT
            ? pageGiven - 1
            : pageGiven;
    }

    protected int getSiblingPageIndex(int currentPage) {
        // -1 means no page and yields no sibling.
        if (currentPage == -1) {
            return -1;
        }

        int nextPage = -1;
        // A centered page has no partner and keeps -1, which isSinglePage relies on.
        if (getPagePosition(currentPage) == PagePosition.LEFT) {
            nextPage = currentPage + 1;
        } else if (getPagePosition(currentPage) == PagePosition.RIGHT) {
            nextPage = currentPage - 1;
        }
        return nextPage;
    }

    protected int getTallerPageIndex(int pageGiven) {
        final int left = getLeftPageIndex(pageGiven);
        final int right = getSiblingPageIndex(left);
        // A page with no partner is its own taller page, and equal heights favour the left page.
        if (right == -1 || getPageHeightScaled(left) >= getPageHeightScaled(right)) {
            return left;
        } else {
            return right;
        }
    }

    protected PagePosition getPagePosition(int currentPage) {
        // Without startsWithRightPage, odd indices are left pages. With 4 pages, 0 is centered, 1
        // is left, 2 is right, and 3 is a left page with no partner, so it is centered too.
        final boolean firstIsLeft = currentPage % 2 == (startsWithRightPage ? 0 : 1);

        final PagePosition position;
        if (firstIsLeft) {
            position = PagePosition.LEFT;
        } else {
            position = PagePosition.RIGHT;
        }

        final boolean firstPageFromUserPerspective = (currentPage == 0 && !startsWithRightPage);
        // The last page is only centered when it is a left page, since a final right page still
        // has its left partner.
        final boolean lastPageFromUserPerspective = (currentPage == documentView.getPageCount() - 1 && position == PagePosition.LEFT);

        if (firstPageFromUserPerspective || lastPageFromUserPerspective) {
            return PagePosition.CENTER_SINGLE;
        }

        return position;
    }

    /**
     * Height of the taller page in the pair, taken from pageSizes without zoom applied and
     * truncated to whole pixels.
     */
    protected int getPairHeight(final int currentPage) {
        final int leftPage = getLeftPageIndex(currentPage);
        final int rightPage = getSiblingPageIndex(leftPage);

        if (rightPage != -1) {
            return (int) Math.max(pageSizes.get(leftPage).height, pageSizes.get(rightPage).height);
        } else {
            return (int) pageSizes.get(leftPage).height;
        }
    }

    protected boolean isSinglePage(int page) {
        return getSiblingPageIndex(page) == -1;
    }

    /**
     * Sum of the pair's unzoomed widths without the gap; callers add pageSpacing2 themselves when
     * the page is not single.
     */
    protected int getPairWidth(final int currentPage) {
        final int leftPage = getLeftPageIndex(currentPage);
        final int rightPage = getSiblingPageIndex(leftPage);

        if (rightPage != -1) {
            return (int) (pageSizes.get(leftPage).width + pageSizes.get(rightPage).width);
        } else {
            return (int) pageSizes.get(leftPage).width;
        }
    }
}
