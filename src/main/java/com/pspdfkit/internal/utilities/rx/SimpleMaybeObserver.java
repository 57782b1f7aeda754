/*
 * Base Maybe observer whose success and completion callbacks do nothing and whose error callback
 * logs the throwable, so subclasses override only what they need.
 */
package com.pspdfkit.internal.utilities.rx;

import androidx.annotation.NonNull;

import com.pspdfkit.utils.PdfLog;

import io.reactivex.rxjava3.observers.DisposableMaybeObserver;

/** A simple disposable implementation of the {@link io.reactivex.rxjava3.core.MaybeObserver}. */
public class SimpleMaybeObserver<T> extends DisposableMaybeObserver<T> {
    private final String logTag = "PSPDF.SimMaybeObserver";

    @Override
    public void onSuccess(@NonNull T t) {
        // Override me
    }

    @Override
    public void onError(@NonNull Throwable e) {
        // The error is logged, not rethrown.
        PdfLog.e(logTag, e, "Exception in observer!");
    }

    @Override
    public void onComplete() {}
}
