/*
 * Bridges a finished bitmap render back to the Completable from ShapeRenderer2.render: on success
 * it clears the renderer's subscription reference and completes the emitter unless either side is
 * disposed.
 */
package com.pspdfkit.internal.annotations.shapes;

import android.graphics.Bitmap;

import com.pspdfkit.internal.utilities.rx.SimpleSingleObserver;

import io.reactivex.rxjava3.core.CompletableEmitter;

class RenderObserver extends SimpleSingleObserver<Bitmap> {
    final ShapeRenderer2 renderer;
    final CompletableEmitter emitter;

    RenderObserver(ShapeRenderer2 renderer, CompletableEmitter emitter) {
        this.renderer = renderer;
        this.emitter = emitter;
    }

    @Override
    public void onSuccess(Bitmap bitmap) {
        renderer.renderSubscription = null;

        if (!isDisposed() && !emitter.isDisposed()) {
            emitter.onComplete();
        }
    }
}
