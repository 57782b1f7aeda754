/*
 * Renders a batch of shapes offscreen into one bitmap covering a given rect, which can then be
 * drawn cheaply. render wraps renderAsync in a Completable, and each subscription cancels the
 * previous render. The shapes are drawn on the renderer's own scheduler after an optional delay.
 * On the main thread the result then publishes the bitmap and bounds and advances shape states,
 * and RenderObserver completes the caller. cancel stops pending work, and recycle also frees the
 * bitmap.
 */
package com.pspdfkit.internal.annotations.shapes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.InternalEnvironment;
import com.pspdfkit.internal.utilities.MathUtils;
import com.pspdfkit.internal.utilities.RectUtils;
import com.pspdfkit.internal.utilities.recycler.Recyclable;
import com.pspdfkit.internal.utilities.threading.DisposableExtensionsKt;
import com.pspdfkit.internal.utilities.threading.PriorityScheduler;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public final class ShapeRenderer2 implements Recyclable {
    @NonNull
    private final PriorityScheduler renderThread;
    @Nullable
    private final Paint fillPaint;
    @Nullable
    private final Paint outlinePaint;
    @NonNull
    private final Matrix matrix = new Matrix();

    /**
     * True only after a render has published its bitmap; cleared when a new render starts and on
     * cancel.
     */
    private boolean rendered = false;
    private Bitmap bitmap = null;
    private Rect bounds = new Rect();
    /**
     * Reused across renders and bound to a new bitmap only when the bitmap size changes.
     */
    private final Canvas canvas = new Canvas();

    /**
     * Package-visible so RenderObserver can drop it once a render succeeds; cancel disposes it.
     */
    Disposable renderSubscription;

    public ShapeRenderer2(@Nullable final Paint fillPaint, @Nullable final Paint outlinePaint) {
        // The paints are copied, so later changes to the caller's paints do not reach renders.
        if (fillPaint != null) {
            this.fillPaint = new Paint(fillPaint);
        } else {
            this.fillPaint = null;
        }

        if (outlinePaint != null) {
            this.outlinePaint = new Paint(outlinePaint);
        } else {
            this.outlinePaint = null;
        }

        renderThread = InternalEnvironment.getSchedulers().createScheduler("pspdfkit-shape-render", 1);
    }

    @NonNull
    public Completable render(
        @NonNull Rect rectToRender,
        @NonNull final List<? extends ShapeRenderer> shapesToRender,
        @NonNull Matrix matrixShapeAppliedTo,
        float scale,
        long delay
    ) {
        return Completable.create(emitter -> {
            // Cancelling first means only the latest subscription can publish a bitmap.
            cancel();
            renderSubscription = renderAsync(rectToRender, shapesToRender, matrixShapeAppliedTo, scale, delay)
                .subscribeWith(new RenderObserver(this, emitter));
        });
    }

    @NonNull
    public Rect getBounds() {
        return bounds;
    }

    public boolean isBitmapReady() {
        return rendered && bitmap != null && !bitmap.isRecycled();
    }

    @Override
    protected void finalize() throws Throwable {
        // The render scheduler is shut down only here, when the renderer is collected.
        renderThread.shutdown();
        super.finalize();
    }

    @Override
    public void recycle() {
        // The pending render is disposed first, and the lock is shared with the render callable's
        // read of bitmap.
        cancel();
        synchronized (this) {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    @Nullable
    public Bitmap getBitmap() {
        return bitmap;
    }

    @NonNull
    private Single<Bitmap> renderAsync(
        @NonNull Rect rectToRender,
        @NonNull final List<? extends ShapeRenderer> shapesToRender,
        @NonNull Matrix matrixShapeAppliedTo,
        float scale,
        long delay
    ) {
        // With nothing to draw only the bounds change; the Single never emits, so the returned
        // Completable does not complete and the old bitmap stays.
        if (shapesToRender.size() == 0 || rectToRender.isEmpty()) {
            bounds = new Rect(rectToRender);
            return Single.never();
        }

        rendered = false;
        Rect newBounds = new Rect(rectToRender);
        // The copied list keeps the background draw and the state callbacks on the same shapes
        // even if the caller's list changes.
        final List<? extends ShapeRenderer> shapes = new ArrayList<>(shapesToRender);

        // The matrix is copied into a field that the render thread reads when the callable runs.
        matrix.set(matrixShapeAppliedTo);
        return Single.fromCallable(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                final int sampleSize = computeSampleSize(newBounds);

                final int bitmapWidth = newBounds.width() / sampleSize;
                final int bitmapHeight = newBounds.height() / sampleSize;

                Bitmap newBitmap;
                synchronized (ShapeRenderer2.this) {
                    newBitmap = bitmap;
                }

                // The previous bitmap is reused only when its size matches; otherwise it is
                // recycled and the canvas is bound to a fresh one.
                if (newBitmap == null || newBitmap.getWidth() != bitmapWidth || newBitmap.getHeight() != bitmapHeight) {
                    if (newBitmap != null) {
                        newBitmap.recycle();
                    }
                    newBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                    canvas.setBitmap(newBitmap);
                    canvas.setMatrix(null);
                } else {
                    // A reused bitmap is cleared to fully transparent before drawing.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    canvas.setMatrix(null);
                }

                canvas.save();
                if (sampleSize != 1) {
                    canvas.scale(1 / (float) sampleSize, 1 / (float) sampleSize);
                }
                // Together with the scale this maps the bounds into the bitmap, e.g. with sample
                // size 2 and bounds starting at (100,100), page point (300,200) lands at (100,50).
                canvas.translate(-newBounds.left, -newBounds.top);
                for (ShapeRenderer shape : shapes) {
                    // Shapes still in progress are skipped.
                    if (shape.getState() != ShapeRenderer.RenderState.IN_PROGRESS) {
                        shape.applyZoom(scale, matrix);
                        shape.drawShape(ShapeRenderer2.this.canvas, outlinePaint, fillPaint);
                    }
                }
                canvas.restore();

                return newBitmap;
            }
        })
            .subscribeOn(renderThread.createScheduler(5))
            .delaySubscription(delay, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess(outBitmap -> {
                // Runs on the main thread: DONE shapes become RENDERED, and the bitmap, bounds and
                // flag are published together.
                for (ShapeRenderer shape : shapes) {
                    if (shape.getState() == ShapeRenderer.RenderState.DONE) {
                        shape.setState(ShapeRenderer.RenderState.RENDERED);
                    }
                }
                bitmap = outBitmap;
                bounds = newBounds;
                rendered = true;
            })
            .doOnDispose(() -> {
                // A disposed render sets every finished shape that is not RENDERED back to DONE, so
                // the next render draws it again.
                for (ShapeRenderer shape : shapes) {
                    if (shape.getState() != ShapeRenderer.RenderState.RENDERED
                        && shape.getState() != ShapeRenderer.RenderState.IN_PROGRESS) {
                        shape.setState(ShapeRenderer.RenderState.DONE);
                    }
                }
            });
    }

    private int computeSampleSize(@NonNull final Rect newBounds) {
        int widthLimit = RectUtils.getSampleWidth(newBounds.width(), -1, null);
        int heightLimit = RectUtils.getSampleHeight(newBounds.height(), -1, null);
        // The larger ratio of bounds to limit, rounded up, is passed on, e.g. width 3000 and
        // height 1000 with both limits 2048 give max(2, 1) = 2.
        return MathUtils.toSampleSize(
            (int) Math.max(Math.ceil((float) newBounds.width() / widthLimit), Math.ceil((float) newBounds.height() / heightLimit))
        );
    }

    public void cancel() {
        rendered = false;
        // The value returned by disposeSafely replaces the stored reference.
        renderSubscription = DisposableExtensionsKt.disposeSafely(renderSubscription);
    }
}
