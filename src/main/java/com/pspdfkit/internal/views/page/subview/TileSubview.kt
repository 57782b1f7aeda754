/*
 * Renders a page at its current zoom as a grid of bitmap tiles and draws them, scaled, onto the
 * page canvas. update reads the zoom state and then either drops the tiles, patches the current
 * set as the visible area moves, or starts a full re-render. renderTiles builds the new set on a
 * single-threaded coordinator scheduler and hands it to the main thread, where each Tile renders
 * its own region asynchronously. While a new set renders, the last fully rendered set stays in
 * previousTiles and is drawn instead; it is released once every current tile has finished. update
 * and draw throw unless pageInfo is set.
 */
package com.pspdfkit.internal.views.page.subview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.util.DisplayMetrics
import android.util.Size
import androidx.annotation.UiThread
import androidx.annotation.WorkerThread
import com.pspdfkit.internal.InternalCacheHolder
import com.pspdfkit.internal.InternalEnvironment
import com.pspdfkit.internal.rendering.PageRenderer
import com.pspdfkit.internal.rendering.options.RegionRenderOptions
import com.pspdfkit.internal.rendering.options.RenderOptions
import com.pspdfkit.internal.utilities.ObjectPool
import com.pspdfkit.internal.utilities.Preconditions
import com.pspdfkit.internal.utilities.recycler.Recyclable
import com.pspdfkit.internal.utilities.threading.disposeSafely
import com.pspdfkit.internal.views.page.PageView
import com.pspdfkit.internal.views.page.PageView2
import com.pspdfkit.utils.PdfLog
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.TimeUnit

internal class TileSubview(pageView: PageView2, displayMetrics: DisplayMetrics) :
    PageView2.AbstractPageComponent(pageView), Recyclable {

    /**
     * A single-threaded executor that coordinates rendering tiles.
     */
    private val tileExecutor = InternalEnvironment.getInstance().newScheduler("tile-coordinator", 1)

    /**
     * Tiles for the current zoom, only mutated on the main thread once the background build has
     * been delivered.
     */
    private val tiles = ArrayList<Tile>(9)

    /**
     * Last fully rendered tile set, drawn in place of tiles until every tile in tiles reports
     * isRendered.
     */
    private val previousTiles = ArrayList<Tile>(9)
    /**
     * Zoom at which tiles were created; 0 means there is no current tile set, which draw and
     * update treat specially.
     */
    private var scale = 0f
    private var previousScale = 0f
    private val paint = Paint()
    private var renderDisposable: Disposable? = null
    /**
     * Grid of candidate tile rectangles covering the zoomed page, filled by computeTilePositions
     * from tilePool and returned to it before each recompute.
     */
    private val tilePositions = ArrayList<Rect>(18)
    private val visibleRect = Rect()
    private val tilePool = ObjectPool({ Rect() }, 500)
    private val tileWidth: Int
    private val tileHeight: Int

    init {
        // Each tile is half the display in each dimension, so a 1080×1920 display gives 540×960
        // tiles; the bitmap pool's allocate is called with that same size.
        tileWidth = displayMetrics.widthPixels / 2
        tileHeight = displayMetrics.heightPixels / 2
        visibleRect.set(pageView.localVisibleRect)
        InternalCacheHolder.BitmapPool.getInstance().allocate(tileWidth, tileHeight)
    }

    /**
     * Shuts down the coordinator scheduler when the subview is garbage collected.
     */
    @Throws(Throwable::class)
    protected fun finalize() {
        tileExecutor.shutdown()
    }

    /**
     * Does nothing while the parent is hidden; otherwise it snapshots the visible rect before
     * re-rendering, because createTiles reads that snapshot on the worker thread.
     */
    fun refreshVisibleTiles() {
        if (pageView.isParentVisible) {
            synchronized(visibleRect) { visibleRect.set(pageView.localVisibleRect) }
            renderTiles()
        }
    }

    fun update(isDetailMode: Boolean) {
        val state = pageInfo
        check(state != null) {
            "Trying to update the TileSubview while the State is not initialized, meaning " +
                "that the view was never bound to the page, or already recycled."
        }

        val isBeingZoomed = pageView.parentView.isZooming
        synchronized(visibleRect) { visibleRect.set(pageView.localVisibleRect) }
        val isActualFullSize = state.zoom > 0.9f
        val isOverviewMode = state.zoom > 1.1f
        val isZoomedIn = pageView.parentView.parentView.isZoomedIn
        // True only when a tile set exists (scale non-zero) and its zoom differs from the current
        // one.
        val scaleChanged = !(scale == state.zoom || scale == 0f)

        // While a zoom gesture runs, all tiles are dropped. Otherwise tiles are kept when the zoom
        // is above 1.1, or above 0.9 without the parent being zoomed in. They are patched
        // incrementally when the zoom is unchanged and fully re-rendered only in detail mode. A
        // zoomed-in parent below those thresholds clears the tiles.
        if (isBeingZoomed) {
            clearTiles()
        } else {
            if (isOverviewMode || (isActualFullSize && !isZoomedIn)) {
                if (!scaleChanged) {
                    updateTiles()
                } else if (isDetailMode) {
                    renderTiles()
                }
            } else if (isZoomedIn) {
                clearTiles()
            }
        }
    }

    override fun recycle() {
        super.recycle()
        renderDisposable = disposeSafely(renderDisposable)
        clearTiles()
    }

    /**
     * Returns false when the parent is hidden or nothing was drawn. A non-empty previous set is
     * drawn on its own and suppresses the current tiles, so half-rendered new tiles never show
     * over finished old ones.
     */
    fun draw(canvas: Canvas): Boolean {
        val state = pageInfo
        check(state != null) {
            "Trying to draw the TileSubview while the State is not initialized, meaning " +
                "that the view was never bound to the page, or already recycled."
        }

        if (!pageView.isParentVisible) {
            return false
        } else if (drawTiles(state, canvas, previousTiles, previousScale)) {
            return true
        }

        return drawTiles(state, canvas, tiles, scale)
    }

    /**
     * Returns true whenever the list is non-empty and the scale is non-zero, even if no tile has a
     * bitmap yet.
     */
    private fun drawTiles(state: PageView.PageState, canvas: Canvas, tiles: List<Tile>, scale: Float): Boolean {
        if (tiles.isEmpty() || scale == 0f) {
            return false
        }

        // Bitmaps were rendered at scale, so they are stretched by the ratio: tiles rendered at
        // zoom 2 and shown at zoom 3 are drawn 1.5× larger.
        val desiredScale = state.zoom / scale

        canvas.save()
        canvas.scale(desiredScale, desiredScale)
        for (tile in tiles) {
            if (tile.isRendered && tile.bitmap != null) {
                canvas.drawBitmap(
                    tile.bitmap!!,
                    tile.position.left.toFloat(),
                    tile.position.top.toFloat(),
                    paint
                )
            }
        }
        canvas.restore()

        return true
    }

    private fun clearPreviousTiles() {
        recycleTiles(previousTiles)
        previousTiles.clear()
        previousScale = 0f
    }

    private fun clearTilePositions() {
        tilePool.release(tilePositions)
        tilePositions.clear()
    }

    /**
     * Incremental path used when the zoom has not changed. It keeps tiles still intersecting the
     * visible rect, recycles the rest, and starts tiles for uncovered positions from the existing
     * grid. The grid itself is not recomputed here.
     */
    private fun updateTiles() {
        if (pageInfo == null) {
            return
        }

        // With no tiles, a full render is started unless one is already in flight.
        if (tiles.isEmpty()) {
            if (renderDisposable == null || renderDisposable!!.isDisposed) {
                renderTiles()
            }
            return
        }

        scale = pageInfo!!.zoom

        val neededPositions = ArrayList<Rect>()

        var removed = false
        val iterator = tiles.iterator()
        while (iterator.hasNext()) {
            val tile = iterator.next()
            if (!Rect.intersects(tile.position, visibleRect)) {
                tile.recycle()
                iterator.remove()
                removed = true
            } else {
                neededPositions.add(tile.position)
            }
        }

        for (tilePosition in tilePositions) {
            // Rect.contains-by-list uses Rect equality of coordinates, so a position already
            // covered by a kept tile is not rendered twice.
            if (Rect.intersects(tilePosition, visibleRect) && !neededPositions.contains(tilePosition)) {
                val tile = Tile(pageInfo!!, tilePosition)
                tiles.add(tile)
                tile.startRender()
            }
        }

        // Redraw page when tiles were removed.
        if (removed) {
            pageView.postInvalidateOnAnimation()
        }
    }

    /**
     * Invalidates only if there were current tiles to remove; previous tiles are cleared silently.
     */
    private fun clearTiles() {
        clearPreviousTiles()

        val tilesEmpty = tiles.isEmpty()

        recycleTiles(tiles)
        tiles.clear()
        scale = 0f

        if (!tilesEmpty) {
            pageView.postInvalidateOnAnimation()
        }
    }

    /**
     * Called to update the positions of all the tiles to match the visible screen region.
     */
    private fun computeTilePositions() {
        val state = pageInfo ?: return

        // Positions are recomputed from scratch each call; the old rects go back to the pool
        // first.
        clearTilePositions()
        val visible = synchronized(visibleRect) { Rect(visibleRect) }

        // Calculate offsets in document coordinate system.
        var left = visible.left - tileWidth / 2
        var top = visible.top - tileHeight / 2
        // Moves the grid origin into [-tileWidth, 0) so the grid starts before the page edge. With
        // tileWidth 540 and visible.left 1000, left becomes 730, then 730 − 2·540 = −350, and
        // tiles sit at −350, 190, 730 and so on.
        if (left > 0) {
            left -= (left / tileWidth + 1) * tileWidth
        }
        if (top > 0) {
            top -= (top / tileHeight + 1) * tileHeight
        }

        val currentZoom = state.zoom

        val documentSizeWidth = (state.pageSize.width * currentZoom).toInt()
        val documentSizeHeight = (state.pageSize.height * currentZoom).toInt()

        // Enough columns to reach past the zoomed page's right edge: a 2000 px wide page with left
        // −350 gives (2000+350)/540+1 = 5 columns, ending at 2350.
        val xTileCount = (documentSizeWidth + Math.abs(left)) / tileWidth + 1
        val yTileCount = (documentSizeHeight + Math.abs(top)) / tileHeight + 1

        for (xi in 0 until xTileCount) {
            for (yi in 0 until yTileCount) {
                val tLeft = left + tileWidth * xi
                val tTop = top + tileHeight * yi
                val position = tilePool.acquire()
                position.set(tLeft, tTop, tLeft + tileWidth, tTop + tileHeight)
                tilePositions.add(position)
            }
        }
    }

    /**
     * Starts a full re-render at the current zoom, replacing any in-flight build.
     */
    private fun renderTiles() {
        val state = pageInfo ?: return

        // If all tiles were rendered, keep them as previous tiles until the new ones are ready.
        if (areAllTilesRendered()) {
            // areAllTilesRendered is also true for an empty list, in which case previousTiles
            // stays empty.
            clearPreviousTiles()
            previousTiles.addAll(tiles)
            previousScale = scale
        } else {
            // If some tiles were not rendered we just recycle them.
            recycleTiles(tiles)
        }

        tiles.clear()
        scale = state.zoom

        disposeSafely(renderDisposable)

        val created = ArrayList<Tile>()
        // created and cancelled, guarded by created's lock, decide who recycles a built tile set.
        // The worker recycles it if disposal already happened. doOnDispose recycles whatever the
        // worker handed over. A successful delivery empties created so later disposal leaves
        // delivered tiles alone.
        var cancelled = false
        renderDisposable = Single.fromCallable {
                val result = createTiles(state)
                synchronized(created) { if (cancelled) recycleTiles(result) else created.addAll(result) }
                result
            }
            .subscribeOn(tileExecutor.createScheduler(5))
            .observeOn(AndroidSchedulers.mainThread())
            .doOnDispose {
                synchronized(created) {
                    cancelled = true
                    recycleTiles(created)
                    created.clear()
                }
            }
            .subscribe {
                // Tiles now belong to the subview, so clearing created stops doOnDispose from
                // recycling them.
                synchronized(created) { created.clear() }
                tiles.clear()
                tiles.addAll(it)
            }
    }

    @UiThread
    private fun redrawDetail() {
        // Called after each tile finishes; only the last tile of the set passes this check and
        // triggers the switch to detail mode.
        if (!areAllTilesRendered()) {
            return
        }

        clearPreviousTiles()

        // Once all tiles are rendered, re-dispatch the detail render mode and redraw.
        pageView.dispatchRenderMode(PageView2.PageRenderMode.Detail)
        pageView.postInvalidateOnAnimation()
    }

    @WorkerThread
    private fun createTiles(state: PageView.PageState): List<Tile> {
        val tiles = ArrayList<Tile>(9)
        // Recomputes the grid on the worker thread and keeps only the positions that intersect a
        // copy of the visible rect.
        computeTilePositions()
        val visible = synchronized(visibleRect) { Rect(visibleRect) }

        for (tilePosition in tilePositions) {
            if (Rect.intersects(tilePosition, visible)) {
                val tile = Tile(state, tilePosition)
                tiles.add(tile)
            }
        }

        // Start rendering only after the tiles list was fully populated.
        for (tile in tiles) {
            tile.startRender()
        }

        return tiles
    }

    private fun recycleTiles(tiles: List<Tile>) {
        for (tile in tiles) {
            tile.recycle()
        }
    }

    /**
     * Checks only the current set, not previousTiles; an empty set counts as fully rendered.
     */
    fun areAllTilesRendered(): Boolean {
        for (t in tiles) {
            if (!t.isRendered) {
                return false
            }
        }
        return true
    }

    /**
     * One rendered region of the zoomed page, with its own bitmap borrowed from the shared pool.
     * The bitmap must go back through recycle.
     */
    inner class Tile internal constructor(state: PageView.PageState, tilePosition: Rect) {

        private val state: PageView.PageState
        val position: Rect

        /**
         * Set only by TileBitmapConsumer, and reset whenever a render is cancelled or restarted.
         */
        var isRendered = false

        private var renderOptions: RenderOptions
        private var renderSubscription: Disposable? = null

        /**
         * Starts as a pooled bitmap and is replaced with the bitmap delivered by the renderer.
         */
        var bitmap: Bitmap? = null

        init {
            Preconditions.checkNotNull(state, "state was null")

            this.state = state
            this.position = Rect(tilePosition)
            bitmap = InternalCacheHolder.BitmapPool.getInstance().acquire()
            checkNotNull(bitmap) { "tileBitmap was null" }

            val renderConfiguration = state.pageRenderConfiguration
            renderOptions = RenderOptions.factory.create(
                state.pageSource.renderSettings,
                state.rotation,
                Size(bitmap!!.width, bitmap!!.height),
                renderConfiguration,
            )
            // Rendering is forced synchronous when the page state has rendering disabled, and
            // always targets this tile's bitmap.
            renderOptions = RenderOptions.create(
                renderOptions, renderSynchronously = !state.isRenderingEnabled,
                outputBitmap = bitmap
            )
        }

        /**
         * Cancels any earlier render of this tile, then renders after a 100 ms delay and delivers
         * on the main thread. Failures are only logged, so the tile stays unrendered.
         */
        fun startRender() {
            cancelRender()

            // Weak references keep a pending render from holding the tile or subview alive.
            val tileRef = WeakReference(this)
            val viewRef = WeakReference(this@TileSubview)

            renderSubscription = PageRenderer.render(createRenderOptions())
                .delaySubscription(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    TileBitmapConsumer(tileRef, viewRef)
                ) {
                    PdfLog.e(TAG, "Failed when trying to render a tile at position " + position + ", reason: " + it.message)
                }
        }

        fun cancelRender() {
            renderSubscription = disposeSafely(renderSubscription)
            isRendered = false
        }

        /**
         * Stops rendering and returns the bitmap to the pool; the tile must not be drawn
         * afterwards.
         */
        fun recycle() {
            cancelRender()

            InternalCacheHolder.BitmapPool.getInstance().release(bitmap)
            bitmap = null
        }

        private fun createRenderOptions(): RenderOptions {
            // Reads the subview's scale at the time the render starts, not the zoom from when the
            // tile was constructed.
            val zoomScale = scale
            val pageSize = state.pageSize
            val zoomedSize = Size((pageSize.width * zoomScale).toInt(), (pageSize.height * zoomScale).toInt())

            // Low quality is chosen when the visible rect is more than about 83% of the zoomed
            // page in either dimension. For example, visible width 1000 against a zoomed width of
            // 1100 gives 1200 > 1100, so quality 3.
            val shouldUseLowImageQuality =
                visibleRect.width() * 1.2f > zoomedSize.width || visibleRect.height() * 1.2f > zoomedSize.height
            // Offsetting by the negated tile position places this tile's part of the zoomed page
            // at the bitmap's origin.
            val tilesClipRect = RegionRenderOptions(
                Point(-position.left, -position.top),
                zoomedSize
            )

            return RenderOptions.create(
                renderOptions,
                tilesClipRect = tilesClipRect,
                imageQuality = if (shouldUseLowImageQuality) 3 else 10,
                annotationsExcludedForRendering = state.rendererExcludedAnnotationIds,
                annotationTypesExcludedForRendering = state.rendererExcludedAnnotationTypes,
                invertColors = state.isInvertColors
            )
        }
    }

    /**
     * Receives a rendered bitmap on the main thread and applies it only if both the tile and the
     * subview are still reachable.
     */
    private class TileBitmapConsumer(private val tileRef: WeakReference<Tile>, private val subviewRef: WeakReference<TileSubview>) :
        Consumer<Bitmap> {
        override fun accept(t: Bitmap) {
            onBitmapRendered(t)
        }

        private fun onBitmapRendered(bitmap: Bitmap) {
            val tile = tileRef.get()
            val view = subviewRef.get()
            // After storing the bitmap, the page is invalidated. redrawDetail may also release the
            // previous set when this was the last pending tile.
            if (tile != null && view != null) {
                tile.bitmap = bitmap
                tile.isRendered = true
                view.redrawDetail()
                view.pageView.postInvalidateOnAnimation()
            }
        }
    }

    companion object {

        private val TAG = "PSPDF.TileSubview"
    }
}
