/*
 * Supplies bookmark metadata for a bookmark list: titles come from page labels, subtitles from
 * page text and thumbnails from page rendering. The page text is cached by page index when the
 * Maybe from resolveTitle is subscribed, and getSubtitle only reads that cache. Rendering reads
 * the flag set by setRenderingEnabled and the providers set by setDrawableProviders when the
 * thumbnail Maybe is subscribed, not when it is created. Bookmarks without a page index give null
 * or an empty Maybe.
 */
package com.pspdfkit.internal.views.adapters.bookmarks

import android.content.Context
import android.graphics.Bitmap
import android.util.SparseArray
import com.pspdfkit.annotations.AnnotationType
import com.pspdfkit.bookmarks.Bookmark
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.configuration.rendering.PageRenderConfiguration
import com.pspdfkit.internal.bookmarks.BookmarkMetadataResolver
import com.pspdfkit.internal.model.InternalDocument
import com.pspdfkit.internal.rendering.PageRenderer
import com.pspdfkit.internal.rendering.options.RenderOptions
import com.pspdfkit.internal.ui.drawable.DrawableProviderFactory
import com.pspdfkit.internal.utilities.RenderConfigUtils
import com.pspdfkit.ui.drawable.PdfDrawableProvider
import com.pspdfkit.utils.Size
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import kotlin.math.min

/**
 * Resolves bookmark titles from page labels, subtitles by extracting the associated page text and
 * thumbnails by rendering the bookmark's pages.
 */
internal class BookmarkTextProvider(
    private val document: InternalDocument,
    private val context: Context,
    configuration: PdfConfiguration
) : BookmarkMetadataResolver {

    private val renderConfiguration: PageRenderConfiguration
    private val excludedAnnotationTypes: List<AnnotationType>
    private val drawableProviders = mutableListOf<PdfDrawableProvider>()
    /**
     * Keyed by page index, so bookmarks on the same page share one entry, and each extraction
     * overwrites it.
     */
    private val cachedPageTexts = SparseArray<String>()

    private var renderingEnabled = false
    private var revision = 0

    fun setRenderingEnabled(value: Boolean) {
        renderingEnabled = value
        ++revision
    }

    override fun getTitle(bookmark: Bookmark): String? {
        return bookmark.pageIndex?.toInt()?.let { document.getPageLabel(it, false) }
    }

    override fun getSubtitle(bookmark: Bookmark): String? {
        // Stays null for a page until a resolveTitle Maybe for a bookmark on that page has run.
        return bookmark.pageIndex?.toInt()?.let { cachedPageTexts[it] }
    }

    fun setDrawableProviders(drawableProviders: List<PdfDrawableProvider>) {
        this.drawableProviders.clear()
        this.drawableProviders.addAll(drawableProviders)
        ++revision
    }

    override fun resolveTitle(bookmark: Bookmark): Maybe<String?> {
        // If extractPageText returns null because there is no page index, the Maybe completes
        // empty rather than erroring.
        return Maybe.fromCallable { extractPageText(bookmark, this@BookmarkTextProvider) }
    }

    override fun renderThumbnail(bookmark: Bookmark, thumbnailSize: Size): Maybe<Bitmap> {
        // Deferred so that the page size, drawable providers and annotation flag are read at
        // subscription time.
        return Maybe.defer { renderThumbnail(bookmark, this@BookmarkTextProvider, thumbnailSize) }
    }

    init {
        renderConfiguration = RenderConfigUtils.getPageRenderConfiguration(configuration, document)
        excludedAnnotationTypes = configuration.getExcludedAnnotationTypes()
    }

    companion object {

        private fun extractPageText(
            bookmark: Bookmark,
            provider: BookmarkTextProvider
        ): String? {
            // Each line break becomes a bullet separator, so "A\r\nB" turns into "A • B". Double
            // spaces are collapsed in one pass only, so four spaces become two.
            return bookmark.pageIndex?.toInt()?.let { pageIndex ->
                val text = provider.document.getPageText(pageIndex)
                    .replace("\n", " • ")
                    .replace("\r", "")
                    .replace("  ", " ")

                provider.cachedPageTexts.put(pageIndex, text)
                text
            }
        }

        private fun renderThumbnail(
            bookmark: Bookmark,
            provider: BookmarkTextProvider,
            expectedThumbnailSize: Size
        ): MaybeSource<Bitmap> {
            return bookmark.pageIndex?.toInt()?.let { pageIndex ->
                val pageSize = provider.document.getPageSize(pageIndex)
                // The smaller ratio fits the page inside the thumbnail and keeps its aspect ratio:
                // a 600×800 page in a 150×150 thumbnail gives min(0.25, 0.1875) = 0.1875, so
                // 112×150 after truncation.
                val scale = min(
                    expectedThumbnailSize.width / pageSize.width,
                    expectedThumbnailSize.height / pageSize.height
                )

                val width = (pageSize.width * scale).toInt()
                val height = (pageSize.height * scale).toInt()

                // A drawable provider is built for this page from the current provider list, and
                // annotations are rendered only while rendering is enabled.
                val renderOptions = RenderOptions.forPage(
                    provider.document.getNativeDocument(),
                    pageIndex,
                    android.util.Size(width, height),
                    provider.renderConfiguration
                ).copy(
                    priority = 10,
                    formHighlightColor = 0,
                    excludedAnnotationTypes = provider.excludedAnnotationTypes,
                    drawableProvider = DrawableProviderFactory.create(
                        provider.document,
                        provider.drawableProviders,
                        provider.context,
                        pageIndex
                    ),
                    renderAnnotations = provider.renderingEnabled
                )

                val result = PageRenderer.render(renderOptions).toMaybe()
                result
            } ?: Maybe.empty()
        }
    }
}
