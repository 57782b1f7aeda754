package com.pspdfkit.internal.views.page.subview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.Size
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.internal.InternalEnvironment
import com.pspdfkit.internal.InternalCacheHolder
import com.pspdfkit.internal.datastructures.PixelSize
import com.pspdfkit.internal.rendering.PageRenderer
import com.pspdfkit.internal.rendering.options.RenderOptions
import com.pspdfkit.internal.utilities.PixelCountUtils
import com.pspdfkit.internal.utilities.RectUtils
import com.pspdfkit.internal.utilities.bitmap.BitmapHolder
import com.pspdfkit.internal.utilities.threading.disposeSafely
import com.pspdfkit.internal.views.page.PageView
import com.pspdfkit.internal.views.page.PageView2
import com.pspdfkit.utils.PdfLog
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleSource
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.subscribers.DisposableSubscriber
import org.reactivestreams.Publisher

/**
 * Subview that renders a low resolution image of the page and draws it,
 * or the background color while no image is available.
 */
internal class LowResSubview(pageView: PageView2, configuration: PdfConfiguration) :
    PageView2.AbstractPageComponent(pageView) {

    /** Background color cache, we calculate this once at initialization. */
    private val backgroundColor: Int =
        RectUtils.getBackgroundColor(configuration.backgroundColor, configuration.isToGrayscale, configuration.isInvertColors)

    /** Maximum pixel count to render this subview in. */
    private val maxPixelCount: Int = configuration.getFixedLowResRenderPixelCount() ?: PixelCountUtils.getDefaultPixelCount(pageView.getContext().getApplicationContext())

    /** Currently running render operation. */
    private var renderDisposable: Disposable? = null

    /**
     * Last rendered bitmap holder. Please note, we need to access this in a synchronized
     * fashion, same as the state.
     */
    private var renderedBitmap: BitmapHolder? = null

    /**
     * Newly rendered bitmap which replaces the rendered bitmap on the next render start.
     * This bit will be recycled once the state is recycled.
     */
    private var pendingBitmap: BitmapHolder? = null

    /** Whether the render mode was already switched to low-res after a finished render. */
    private var isRenderScheduled = false

    /** A flag to determine if we are allowed to draw our content. */
    private var isDrawEnabled = false

    /** Paints used to draw the bitmap on screen. */
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    /** Helper rect to avoid allocations while drawing. */
    private val destRect = Rect()

    /** Allows drawing the content and invalidates the page view. */
    fun enableDrawing() {
        isDrawEnabled = true
        invalidateThen(null)
    }

    /** Starts the rendering for the view. */
    fun startRendering() {
        val info = pageInfo ?: return

        // If we already have a pending render, we should dispose it, this call takes over.
        renderDisposable = renderDisposable.disposeSafely()

        // Determine our maximum target bitmap size.
        val targetPixelSize = SubviewSizing.limitToPixelCount(
            PixelSize(info.size().width.toInt(), info.size().height.toInt()),
            maxPixelCount,
        )
        // limitToPixelCount returns a zero size when the page size or pixel budget is zero. A
        // bitmap of that size cannot be created.
        if (targetPixelSize.width() <= 0 || targetPixelSize.height() <= 0) {
            PdfLog.e(TAG, "Failed to render low-res page image: 0 size bitmap is not possible.")
            return
        }

        // Promote the pending bitmap, if there is one, to the bitmap that is drawn.
        synchronized(this) {
            // If no new bitmap arrived, the previous one stays in place, so the page keeps its old
            // image instead of the background while rendering.
            renderedBitmap = pendingBitmap ?: renderedBitmap
            pendingBitmap = null
        }

        // Determine if we are in the viewport currently, this will affect task priority.
        val isPageVisible = pageView.getGlobalVisibleRect(Rect())
        // Visible pages get the higher scheduler priority. buildRenderOptions uses the same 15/5
        // split.
        val priority = if (isPageVisible) 15 else 5

        // Compose a sequence, first render from cache, then render fresh.
        renderDisposable = Single
            .fromCallable { buildRenderOptions(info, targetPixelSize, isPageVisible) }
            .subscribeOn(InternalEnvironment.threads().getPriorityScheduler(priority))
            .flatMapPublisher { renderOptions ->
                loadCachedBitmapSingle(renderOptions)
                    .flatMapPublisher(RenderPublisherFunction(this, renderOptions))
                    .switchIfEmpty(renderSingle(renderOptions).toFlowable())
            }
            .subscribeWith(object : DisposableSubscriber<RenderingResult>() {
                override fun onNext(renderingResult: RenderingResult) {
                    val context = this@LowResSubview

                    synchronized(context) {
                        // Results land in the pending slot and the drawn bitmap is recycled, so
                        // drawLowRes shows the pending bitmap until the next startRendering
                        // promotes it. A cache hit followed by a fresh render calls this twice.
                        pendingBitmap = renderingResult.bitmap

                        // Store the new bitmap in the cache.
                        InternalCacheHolder.BitmapPool.getInstance().cache.put(renderingResult.renderOptions, renderingResult.bitmap)

                        // The previously drawn bitmap is replaced by the new one.
                        renderedBitmap?.recycle()
                        renderedBitmap = null

                        // The render mode is switched to low-res only once, after the first finished render.
                        if (!isRenderScheduled) {
                            isRenderScheduled = true
                            // The page is invalidated before the render mode is switched. Both run
                            // on the next animation frame.
                            invalidateThen { pageView.setRenderMode(PageView2.PageRenderMode.LowRes) }
                        } else {
                            invalidateThen(null)
                        }
                    }
                }

                override fun onError(throwable: Throwable) {
                    PdfLog.e(TAG, "Failed to render low-res page image: " + throwable.message)
                    synchronized(this@LowResSubview) {
                        if (renderDisposable === this) renderDisposable = null
                    }
                }

                override fun onComplete() {
                    synchronized(this@LowResSubview) {
                        if (renderDisposable === this) renderDisposable = null
                    }
                }
            })
    }

    /**
     * This uses the same lock as onNext and drawLowRes, so bitmaps are not recycled while they are
     * being swapped or picked for drawing.
     */
    @Synchronized
    override fun recycle() {
        super.recycle()
        isRenderScheduled = false
        isDrawEnabled = false

        // Cancel rendering task if there was any.
        renderDisposable = renderDisposable.disposeSafely()

        // Recycle possible intermediate bitmap.
        pendingBitmap?.recycle()
        pendingBitmap = null

        // Recycle final bitmap.
        renderedBitmap?.recycle()
        renderedBitmap = null
    }

    /** @return true if there is no pending bitmap and no render operation. */
    fun isIdle(): Boolean {
        return !hasPendingBitmap() && !hasPendingRender()
    }

    private fun hasPendingRender(): Boolean {
        return renderDisposable != null
    }

    fun hasPendingBitmap(): Boolean {
        return pendingBitmap != null
    }

    /** Invalidate will be called delayed by scheduler, next frame. */
    private fun invalidateThen(actionToRunAfterInvalidate: Runnable?) {
        // Posting lets onNext, which runs off the main thread, trigger invalidation on the next
        // frame.
        pageView.postOnAnimation(
            Runnable {
                pageView.invalidate()
                actionToRunAfterInvalidate?.run()
            },
        )
    }

    private fun renderSingle(renderOptions: RenderOptions): Single<RenderingResult> {
        return PageRenderer.render(renderOptions).flatMap(BitmapToResultFunction(renderOptions))
    }

    fun drawLowRes(canvas: Canvas): Boolean {
        // drawLowRes requires a bound page state. Calling it before binding or after recycling
        // throws.
        if (pageInfo == null) {
            throw IllegalStateException("Trying to draw the LowResSubview while the State is not initialized, meaning that the view was never bound to the page, or already recycled.")
        }
        val bitmap: Bitmap?
        synchronized(this) {
            // The promoted bitmap takes precedence over a pending one.
            if (isDrawEnabled && renderedBitmap != null) {
                bitmap = renderedBitmap?.bitmap
            } else if (isDrawEnabled && pendingBitmap != null && (pendingBitmap?.bitmap?.height ?: -1) > 0) {
                bitmap = pendingBitmap?.bitmap
            } else {
                bitmap = null
            }

            return if (bitmap != null) {
                // The bitmap, usually smaller than the view, is stretched over the whole view. The
                // filtering paint smooths the upscale.
                destRect.set(0, 0, pageView.width, pageView.height)
                canvas.drawBitmap(
                    bitmap,
                    null,
                    destRect,
                    bitmapPaint,
                )
                true
            } else {
                // Returning false tells the caller that only the background was drawn.
                canvas.drawColor(backgroundColor)
                false
            }
        }
    }

    private fun buildRenderOptions(info: PageView.PageState, targetPixelSize: PixelSize, isPageVisible: Boolean): RenderOptions {
        // Obtain a bitmap of the target size from the bitmap pool.
        val bitmap = InternalCacheHolder.BitmapPool.getBitmapProvider().getBitmap(targetPixelSize.width(), targetPixelSize.height())
        return RenderOptions.factory
            .create(
                info.page().settings(),
                info.index(),
                Size(targetPixelSize.width(), targetPixelSize.height()),
                info.renderConfiguration(),
            )
            .copy(
                priority = if (isPageVisible) 15 else 5,
                targetBitmap = bitmap,
                formFields = info.formFields(),
                excludedAnnotationTypes = info.excludedAnnotationTypes(),
                isInvertColors = info.isInvertColors(),
                isSuppressAnnotationRendering = !info.isAnnotationsEnabled(),
            )
    }

    private fun loadCachedBitmapSingle(renderOptions: RenderOptions): Maybe<Bitmap> {
        return Maybe
            .fromCallable { InternalCacheHolder.BitmapPool.getInstance().cache.get(renderOptions) }
    }

    private fun renderFromBitmap(renderOptions: RenderOptions, cachedBitmap: Bitmap): Flowable<RenderingResult> {
        val resultFlowable = Single.fromCallable { wrapRenderedBitmap(renderOptions, cachedBitmap) }.toFlowable()

        // The cached bitmap can be of the lower resolution, we must render this fresh if we are ultimately looking for a higher resolution.
        if (cachedBitmap.getWidth() == renderOptions.size.width && cachedBitmap.getHeight() == renderOptions.size.height) {
            return resultFlowable
        } else {
            return resultFlowable.concatWith(renderSingle(renderOptions))
        }
    }

    /** Draws the cached bitmap scaled into a new bitmap holder for the given render options. */
    private fun wrapRenderedBitmap(renderOptions: RenderOptions, cachedBitmap: Bitmap): RenderingResult {
        // The cached bitmap is drawn scaled into a new holder of the requested size, so the result
        // never keeps the cached bitmap's own dimensions.
        val bitmapHolder = BitmapHolder(renderOptions.bitmapRecycler, renderOptions.size)
        val targetBitmap = bitmapHolder.bitmap
        synchronized(targetBitmap) {
            Canvas(targetBitmap).drawBitmap(cachedBitmap, null, Rect(0, 0, targetBitmap.width, targetBitmap.height), null)
        }
        return RenderingResult(bitmapHolder, renderOptions)
    }

    class RenderingResult internal constructor(val bitmap: BitmapHolder, val renderOptions: RenderOptions)

    class RenderPublisherFunction(private val lowResSubview: LowResSubview, private val renderOptions: RenderOptions) : Function<Bitmap, Publisher<out RenderingResult>> {

        @Throws(Exception::class)
        override fun apply(cachedBitmap: Bitmap): Publisher<RenderingResult> {
            return lowResSubview.renderFromBitmap(renderOptions, cachedBitmap)
        }
    }

    class BitmapToResultFunction(private val renderOptions: RenderOptions) : Function<Bitmap, SingleSource<out RenderingResult>> {
        @Throws(Exception::class)
        override fun apply(bitmap: Bitmap): SingleSource<RenderingResult> {
            return Single.just(RenderingResult(BitmapHolder(bitmap), renderOptions))
        }
    }

    companion object {
        private const val TAG = "PSPDF.LowResSubview"
    }
}
