package com.pspdfkit.internal.ui.thumbnail

import androidx.annotation.Px
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.internal.configuration.theming.ThumbnailBarThemeConfiguration
import com.pspdfkit.internal.utilities.MathUtils
import com.pspdfkit.utils.Size
import kotlin.math.ceil

/**
 * Handles the layout of the thumbnail bar.
 * This is done by selecting which page thumbnails will be loaded, displayed and in which size.
 *
 * @param document for which the layout should be calculated.
 */
internal class ThumbnailBarLayout(private val document: PdfDocument) {

    /**
     * The margin between adjacent thumbnails.
     */
    private var thumbnailPadding: Int = 0

    /**
     * True if the page thumbnails and borders are positioned in a way that reflects a double page spread view.
     */
    private var doublePageMode: Boolean = false

    /**
     * True if the page indices should be ordered in a right to left layout.
     */
    private var rtlMode: Boolean = false

    /**
     * True if in double page mode and the first page should be positioned as a single page.
     */
    private var firstPageSingle: Boolean = false

    /**
     * The theming configuration for the thumbnail bar and its thumbnail size.
     */
    private lateinit var thumbnailBarThemeConfiguration: ThumbnailBarThemeConfiguration

    /**
     * The total amount of space available for the layout in pixels.
     */
    private var availableSpace: Int = 0

    /**
     * The mapping between page indices and their size based on the document.
     */
    private val pageSizes = mutableMapOf<Int, Size>()

    /**
     * Contains the thumbnail positions computed for the layout.
     */
    private val thumbnailPositions = mutableListOf<ThumbnailPosition>()

    /**
     * Configures the size and layout of the thumbnails of a thumbnail bar item.
     *
     * @param thumbnailPaddingPx The margin between adjacent thumbnails in pixels.
     * @param useDoublePageMode Whether the layout should use a double page view for thumbnails.
     * @param isRTLMode Whether the order of page indices are laid out in a right to left direction.
     * @param firstPageSingle Whether in double page mode the first page is layout in a single page spread.
     * @param thumbnailBarThemeConfiguration The configuration of the styling for the thumbnail bar and its thumbnails.
     */
    fun configure(
        @Px thumbnailPaddingPx: Int,
        useDoublePageMode: Boolean,
        isRTLMode: Boolean,
        firstPageSingle: Boolean,
        thumbnailBarThemeConfiguration: ThumbnailBarThemeConfiguration
    ) {
        // Stored values take effect only at the next layout pass; configure itself does not
        // recompute thumbnailPositions.
        thumbnailPadding = thumbnailPaddingPx
        doublePageMode = useDoublePageMode
        rtlMode = isRTLMode
        this.firstPageSingle = firstPageSingle
        this.thumbnailBarThemeConfiguration = thumbnailBarThemeConfiguration

        // Reset the page sizes as the thumbnail size configuration might have changed.
        pageSizes.clear()
    }

    /**
     * Triggers a recalculation of the layout based on the new available space to fill with thumbnails.
     */
    fun onAvailableSpaceChanged(@Px amountOfAvailableSpace: Int) {
        // The same value means no relayout, even after configure changed the settings. Since
        // availableSpace starts at 0, a first call with 0 leaves the layout empty.
        if (amountOfAvailableSpace == availableSpace) return

        // Stored before the layout pass, which compares the content width against it.
        availableSpace = amountOfAvailableSpace

        // Both passes call getThumbnailSize, which throws UninitializedPropertyAccessException if
        // configure has not run yet and the document has pages.
        if (doublePageMode) {
            layoutDoublePages()
        } else {
            layoutSinglePages()
        }
    }

    /**
     * Contains all positions of thumbnails determined within the layout.
     */
    fun getThumbnailPositions(): List<ThumbnailPosition> {
        // Returns the backing list itself, so its contents change with every later layout pass.
        return thumbnailPositions
    }

    /**
     * Returns all page indices used within the layout.
     */
    fun getPageIndices(): List<Int> {
        // map builds a new list, unlike getThumbnailPositions.
        return thumbnailPositions.map { it.pageIndex }
    }

    private fun layoutSinglePages() {
        // The search starts at half of min(25, pageCount), at least 1. It moves up while the row
        // fits and down while nothing has fit yet. For 100 pages it starts at 12; with 0 pages the
        // single pass yields an empty layout.
        val maxThumbnails = MAX_THUMBNAILS.coerceAtMost(document.pageCount)
        var targetThumbnails = (maxThumbnails / 2).coerceAtLeast(1)

        // This list will contain the current state of thumbnail positions determined for the layout.
        val workThumbnailPositions = mutableListOf<ThumbnailPosition>()
        // This list is used to save the last valid layout state, we want to have the largest possible number
        // of thumbnails within the layout that fit into the available space.
        val validThumbnailPositions = mutableListOf<ThumbnailPosition>()
        do {
            workThumbnailPositions.clear()

            // In RTL the reversed order puts the last page at x = 0, so positions still grow from
            // left to right.
            val targetPageIndices = getEvenlySpacedPages(document.pageCount, targetThumbnails)
                .let { pageIndices ->
                    if (rtlMode) pageIndices.asReversed() else pageIndices
                }

            var currentPositionX = 0
            for (targetIndex in targetPageIndices) {
                val thumbnailSize = getThumbnailSize(targetIndex)

                workThumbnailPositions.add(ThumbnailPosition(targetIndex, currentPositionX, thumbnailSize))

                // Width is truncated to whole pixels, so a thumbnail 77.3 px wide advances by 77
                // plus padding.
                currentPositionX += thumbnailSize.width.toInt() + thumbnailPadding
            }

            // n thumbnails have n - 1 gaps. Three 40 px thumbnails with 4 px padding end at 132, a
            // content width of 128. An empty row gives -padding, which always fits.
            val contentWidth = currentPositionX - thumbnailPadding

            // If the set of layouted thumbnail bar items exceed the bounds we take the last layout which was selected.
            if (contentWidth > availableSpace) {
                // If we already have any valid layout selected we use this one.
                if (validThumbnailPositions.isNotEmpty()) break

                // If no valid layout is present we try to fit less of items within the layout.
                targetThumbnails--
            } else {
                // The current work thumbnail positions are valid as the layout fits into the available space.
                validThumbnailPositions.clear()
                validThumbnailPositions.addAll(workThumbnailPositions)

                // Try to fit more thumbnails in the next pass.
                targetThumbnails++
            }
        } while (targetThumbnails in 1..maxThumbnails)

        // Update the layout with the currently found optimal set of thumbnail positions.
        thumbnailPositions.clear()
        // Stays empty if not even one thumbnail fits, since targetThumbnails then drops to 0.
        thumbnailPositions.addAll(validThumbnailPositions)
    }

    private fun layoutDoublePages() {
        val maxThumbnails = MAX_THUMBNAILS.coerceAtMost(document.pageCount)
        var targetThumbnails = (maxThumbnails / 2).coerceAtLeast(1)

        // This list will contain the current state of thumbnail positions determined for the layout.
        val workThumbnailPositions = mutableListOf<ThumbnailPosition>()
        // This list is used to save the last valid layout state, we want to have the largest possible number
        // of thumbnails within the layout that fit into the available space.
        val validThumbnailPositions = mutableListOf<ThumbnailPosition>()

        do {
            workThumbnailPositions.clear()

            // This will help to define the position margin within the bar.
            // For a full double page row there will be two thumbnails added but only one padding.
            var isFirstPage = firstPageSingle

            val targetPageIndices = getDoublePageIndices(document.pageCount, targetThumbnails, firstPageSingle)
                .let { pageIndices ->
                    if (rtlMode) pageIndices.asReversed() else pageIndices
                }

            var currentPositionX = 0
            for (targetIndex in targetPageIndices) {
                val thumbnailSize = getThumbnailSize(targetIndex)

                workThumbnailPositions.add(ThumbnailPosition(targetIndex, currentPositionX, thumbnailSize))

                currentPositionX += thumbnailSize.width.toInt()

                // Padding only separates spreads, so the two pages of a spread touch. With
                // firstPageSingle it follows entries 0, 2, 4…, otherwise entries 1, 3, 5….
                if (isFirstPage) currentPositionX += thumbnailPadding
                isFirstPage = !isFirstPage
            }

            // A false isFirstPage here means the last entry added a padding, which is removed as
            // trailing space.
            if (!isFirstPage) currentPositionX -= thumbnailPadding

            if (currentPositionX > availableSpace) {
                // If we already have any valid layout selected we use this one.
                if (validThumbnailPositions.isNotEmpty()) break

                // If no valid layout is present we try to fit less of items within the layout.
                targetThumbnails--
            } else {
                // The current work thumbnail positions are valid as the layout fits into the available space.
                validThumbnailPositions.clear()
                validThumbnailPositions.addAll(workThumbnailPositions)

                // Try to fit more thumbnails in the next pass.
                targetThumbnails++
            }
        } while (targetThumbnails in 1..maxThumbnails)

        // Update the layout with the currently found optimal set of thumbnail positions.
        thumbnailPositions.clear()
        thumbnailPositions.addAll(validThumbnailPositions)
    }

    /**
     * Determines the size of a thumbnail based on the page size and the theme configuration.
     */
    fun getThumbnailSize(pageIndex: Int): Size {
        // Sizes are cached per page until configure clears them, so theme changes apply only after
        // configure.
        if (!pageSizes.containsKey(pageIndex)) {
            if (thumbnailBarThemeConfiguration.keepAspectRatio) {
                val sourceSize = document.getPageSize(pageIndex)
                // Example: a 612 x 792 page with thumbnailHeight 100 gives a width of about 77.3
                // and a height of 100.
                val sourceRatio = sourceSize.width / sourceSize.height

                pageSizes[pageIndex] = Size(thumbnailBarThemeConfiguration.thumbnailHeight * sourceRatio, thumbnailBarThemeConfiguration.thumbnailHeight)
            } else {
                // Without keepAspectRatio every page gets the same fixed size from the theme.
                pageSizes[pageIndex] = Size(thumbnailBarThemeConfiguration.thumbnailWidth, thumbnailBarThemeConfiguration.thumbnailHeight)
            }
        }

        return pageSizes.getValue(pageIndex)
    }

    companion object {

        /**
         * Upper bound on thumbnails per layout, lowered further to the page count.
         */
        private const val MAX_THUMBNAILS = 25

        /**
         * Attempts to divide the pages of a document into equal distance distributed page indices over the total number
         * in a document. The [MathUtils.clamp] ensures that the pages always lay within the bounds of the document.
         *
         * @param documentPageCount The total amount of pages in the document.
         * @param maxThumbnails The maximum amount of thumbnails that should be contained in the result.
         *
         * @return List of indices of the pages that should be displayed.
         */
        @JvmStatic
        fun getEvenlySpacedPages(documentPageCount: Int, maxThumbnails: Int): List<Int> {
            // Zero in either argument gives an empty list.
            if (maxThumbnails == 0 || documentPageCount == 0) return emptyList()

            val pageIndices = ArrayList<Int>(maxThumbnails)
            // With few pages every page is shown once; 3 pages with maxThumbnails 5 give [0, 1,
            // 2].
            if (documentPageCount <= maxThumbnails) {
                for (index in 0 until documentPageCount) {
                    pageIndices.add(index)
                }

                return pageIndices
            }

            // Handle special case, if only a single thumbnail should be displayed; we select the first page.
            if (maxThumbnails == 1) {
                pageIndices.add(0)
                return pageIndices
            }

            val lastPageIndex = documentPageCount - 1
            val spacingCount = maxThumbnails - 1
            // Example: 10 pages and 4 thumbnails give a spacing of 9 / 3 = 3.0, so 0, 3, 6 and
            // then 9. With 3 thumbnails the spacing is 4.5, giving [0, 5, 9].
            val pageSpacing = lastPageIndex.toFloat() / spacingCount
            // We start with the first page and add the other pages with the determined page spacing.
            for (spacingIndex in 0 until spacingCount) {
                // ceil rounds up, and the clamp keeps the result within the last page.
                val pageIndex = ceil(spacingIndex * pageSpacing).toInt()

                pageIndices.add(MathUtils.clamp(pageIndex, 0, lastPageIndex))
            }

            // Ensure the last page is always included at the end.
            if (!pageIndices.contains(lastPageIndex)) pageIndices.add(lastPageIndex)

            return pageIndices
        }

        /**
         * Returns optimized indices in order to obtain an indices list where each successive two indices reference a distinct double page layout.
         *
         * @param documentPageCount The total amount of pages in the document.
         * @param maxThumbnails The maximum amount of indices that should be contained in the result.
         * @param firstPageSingle True if the first page is part of a single page layout.
         *
         * @return A sorted list where each successive two indices reference a distinct double page layout.
         */
        @JvmStatic
        fun getDoublePageIndices(documentPageCount: Int, maxThumbnails: Int, firstPageSingle: Boolean): List<Int> {
            if (maxThumbnails == 0 || documentPageCount == 0) return emptyList()

            val indices = ArrayList<Int>(maxThumbnails)

            // The first page is always part of the layout.
            indices.add(0)
            // Counts the indices added so far, checked against maxThumbnails.
            var currentThumbnail = 1

            // Unless the first page is single, the second page joins it in a double page spread.
            if (!firstPageSingle && documentPageCount > 1) {
                indices.add(1)
                currentThumbnail++
            }

            // Not enough space for the first spread.
            if (maxThumbnails < currentThumbnail) return emptyList()

            // True if the last spread contains both a left and a right page.
            val rightPageEnd = documentPageCount % 2 == (if (firstPageSingle) 1 else 0)

            // Left page of the final spread. 10 pages without firstPageSingle end with (8, 9), so
            // 8. 9 pages with firstPageSingle end with (7, 8), so 7. 9 pages without it end with
            // page 8 alone.
            val lastPageIndex = documentPageCount - if (rightPageEnd) 2 else 1
            // We need to obtain the last page where a double page view is enough to span over all remaining pages.
            if (lastPageIndex > indices.last()) {
                // Reserve room for the last spread, otherwise return the indices found so far.
                if (maxThumbnails < currentThumbnail + 1 + (if (rightPageEnd) 1 else 0)) return indices

                // Add the left page of the last spread.
                indices.add(lastPageIndex)
                currentThumbnail++
                // Add the right page, only if the last spread has one.
                if (rightPageEnd) {
                    indices.add(lastPageIndex + 1)
                    currentThumbnail++
                }
            }

            // We require space for an even amount of thumbnails for computing the spacing between two indices.
            var remainingThumbnails = maxThumbnails - currentThumbnail
            // Each further spread takes two indices, so an odd leftover is dropped.
            if (remainingThumbnails % 2 == 1) remainingThumbnails--

            // No room for further spreads.
            if (remainingThumbnails == 0) return indices

            // Example: 10 pages, maxThumbnails 6, no firstPageSingle. After (0, 1) and (8, 9) two
            // slots remain and the spacing is 20 / 6 ≈ 3.33. The next left page is ceil(3.33) = 4,
            // giving [0, 1, 4, 5, 8, 9].
            val pageSpacing = (documentPageCount * 2).toFloat() / (remainingThumbnails + currentThumbnail)
            var pageIndexFloat = 0.0f
            do {
                // pageSpacing is positive, so pageIndexFloat grows on every pass. The loop ends
                // once the left page reaches documentPageCount, even when candidates are skipped.
                pageIndexFloat += pageSpacing
                var leftPageIndex = ceil(pageIndexFloat).toInt()
                // Left pages are odd with a single first page and even otherwise; move a right page to the next left page.
                if (leftPageIndex % 2 == (if (firstPageSingle) 0 else 1)) leftPageIndex++

                // Stop once past the last page.
                if (leftPageIndex >= documentPageCount) break
                // In case this page already has been included as part of a double page view; ignore it.
                if (indices.contains(leftPageIndex)) continue

                // Skip if the right page is already included.
                val rightPageIndex = leftPageIndex + 1
                if (indices.contains(rightPageIndex)) continue

                indices.add(leftPageIndex)
                indices.add(rightPageIndex)

                currentThumbnail += 2

                // Stop adding indices after we used all space.
            } while (currentThumbnail < maxThumbnails)

            // The last spread was added before the middle ones; sorting restores ascending order.
            indices.sort()
            return indices
        }
    }
}
