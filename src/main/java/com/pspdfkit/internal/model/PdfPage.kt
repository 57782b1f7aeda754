package com.pspdfkit.internal.model

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import com.pspdfkit.datastructures.Range
import com.pspdfkit.datastructures.TextBlock
import com.pspdfkit.document.PdfBox
import com.pspdfkit.internal.bitmaps.BitmapCache
import com.pspdfkit.internal.core.toNative
import com.pspdfkit.internal.core.toRectFs
import com.pspdfkit.internal.jni.NativeDocument
import com.pspdfkit.internal.jni.NativePage
import com.pspdfkit.internal.jni.NativePageRenderingConfig
import com.pspdfkit.internal.jni.NativeRenderResult
import com.pspdfkit.internal.jni.NativeTextParser
import com.pspdfkit.internal.jni.NativeTextRange
import com.pspdfkit.utils.PdfLog

/**
 * When the native page fails to load, nativePage is null and every query below returns null, an
 * empty result or -1 instead of throwing.
 */
internal class PdfPage private constructor(
    private val document: NativeDocument,
    pageIndex: Int,
    private val compoundPageIndex: Int,
    private val nativePage: NativePage? = document.getPage(pageIndex),
) {
    private var cachedText: String? = null

    /**
     * The parser is fetched again on every access, and parser errors and exceptions both become
     * null, so text queries fall back to empty results.
     */
    private val textParser: NativeTextParser?
        get() {
            return try {
                nativePage?.let {
                    val textParserResult = it.textParser
                    if (textParserResult.error == null) {
                        textParserResult.textParser
                    } else {
                        null
                    }
                }
            } catch (e: Exception) {
                null
            }
        }

    init {
        PdfLog.d("PSPDF.PdfPage", "Loading page %d.", pageIndex)
    }

    /**
     * @param cache Cache used for rendering this page.
     * @param cacheKey Key of the rendering inside the cache.
     * @return The render result, or `null` if the page could not be loaded.
     */
    fun renderPageWithCache(
        bitmap: Bitmap,
        cache: BitmapCache,
        cacheKey: String,
        config: NativePageRenderingConfig,
        cancellationToken: Int,
    ): NativeRenderResult? {
        return nativePage?.renderPageWithCache(bitmap, cache.getNativeCache(), cacheKey, config, cancellationToken)
    }

    /**
     * @param bitmap A pre-allocated bitmap for page rendering.
     * @param startX Render window X pixel offset.
     * @param startY Render window Y pixel offset.
     * @param fullPageWidth Page width, scaled to zoom.
     * @param fullPageHeight Page height, scaled to zoom.
     * @return The render result, or `null` if the page could not be loaded.
     */
    fun renderPage(
        bitmap: Bitmap,
        startX: Int,
        startY: Int,
        fullPageWidth: Int,
        fullPageHeight: Int,
        config: NativePageRenderingConfig,
        cancellationToken: Int,
    ): NativeRenderResult? = nativePage?.renderPage(bitmap, startX, startY, fullPageWidth, fullPageHeight, config, cancellationToken)

    fun getBox(box: PdfBox): RectF? = nativePage?.getBox(box.toNative())

    val text: String
        get() {
            // A missing parser or a null text is not cached, so the next access tries again; only
            // real text is kept until clearTextCache().
            return cachedText ?: textParser?.text().also { cachedText = it } ?: ""
        }

    val textCount: Int
        get() = textParser?.count() ?: 0

    fun getTextFlowParser(startIndex: Int, length: Int): NativeTextRange? =
        textParser?.textRectsForRange(startIndex, length)

    fun getTextForRange(start: Int, length: Int): String = textParser?.textForRange(start, length) ?: ""

    /**
     * Call this to force the next text read to come from the parser again.
     */
    fun clearTextCache() {
        cachedText = null
    }

    fun getTextForRect(rectF: RectF): String = textParser?.getTextForRect(rectF) ?: ""

    /**
     * One rect can yield several blocks; blocks are appended in rect order and carry the compound
     * page index, not the document page index.
     */
    fun getTextForRects(rects: List<RectF>, addPadding: Boolean): List<TextBlock> {
        textParser?.let { parser ->
            if (rects.isEmpty()) {
                return emptyList()
            }
            val textBlocks = ArrayList<TextBlock>(rects.size)
            rects.forEach { rectF ->
                parser.textRectsBoundedByRect(rectF, true, false, addPadding).forEach { value ->
                    val text = getTextForRange(value.range.startPosition, value.range.length)
                    textBlocks += TextBlock.create(compoundPageIndex, value.range, listOf(value.rect), text)
                }
            }
            return textBlocks
        }
        return emptyList()
    }

    fun getTextForBlocks(textBlocks: List<TextBlock>): String {
        // Text is joined in the order of the given blocks' ranges.
        return textParser?.getTextForRanges(textBlocks.mapTo(ArrayList<Range>(textBlocks.size)) { it.range }) ?: ""
    }

    /**
     * Returns the rects of all text on the page. If [addPadding] is `true`, the markup rects are returned.
     */
    fun getTextRects(addPadding: Boolean): List<RectF> {
        val parser = textParser ?: return emptyList()
        val textRange = parser.textRects()
        // With padding the markup rects are used, otherwise the plain glyph rects.
        val rects = if (addPadding) textRange.markupRects else textRange.rects
        return rects.toRectFs()
    }

    /**
     * Returns the rects of the text found in the given [squareRect] area.
     */
    fun getTextRectsInArea(squareRect: RectF, addPadding: Boolean, onlyFullWords: Boolean): List<RectF> {
        return textParser?.textRectsBoundedByRect(squareRect, true, onlyFullWords, addPadding)?.toRectFs() ?: emptyList()
    }

    fun getWordAt(x: Float, y: Float, tolerance: Float): NativeTextRange? {
        // Only the first matching word is returned; null means no parser or no hit.
        return textParser?.wordsAt(PointF(x, y), tolerance)?.firstOrNull()
    }

    /**
     * Gets a character index for the given coordinates.
     *
     * @param x X coordinate of the point to check
     * @param y Y coordinate of the point to check
     * @return character index at point, or -1 if the text could not be parsed
     */
    fun getCharIndexAt(x: Float, y: Float): Int = textParser?.charIndexAt(PointF(x, y), DEFAULT_TOLERANCE.toFloat()) ?: -1

    /**
     * Gets a bound rect of text at specified position.
     *
     * @param point the point to check
     * @param tolerance how far away the point can be from the text and still be considered a hit
     * @return text bound rect at specified position, `null` if nothing was found.
     */
    fun getCharRectAt(point: PointF, tolerance: Float): RectF? = textParser?.textRectAt(point, tolerance)?.rect

    companion object {
        /**
         * The private constructor loads the native page from the document, so pages are built only
         * through this factory.
         */
        internal fun create(
            nativeDocument: NativeDocument,
            documentPageIndex: Int,
            compoundPageIndex: Int,
        ) = PdfPage(
            nativeDocument,
            documentPageIndex,
            compoundPageIndex,
        )

        /**
         * Hit tolerance used by getCharIndexAt.
         */
        const val DEFAULT_TOLERANCE = 8
    }
}
