package com.pspdfkit.internal.utilities.rx;

import androidx.annotation.NonNull;

import com.pspdfkit.utils.PdfLog;

import io.reactivex.rxjava3.observers.DisposableSingleObserver;

/** A simple disposable implementation of the {@link io.reactivex.rxjava3.core.SingleObserver} which logs errors. */
public class SimpleSingleObserver<T> extends DisposableSingleObserver<T> {

    private final String LOG_TAG = "PSPDF.SimpSingObserver";

    @Override
    public void onSuccess(@NonNull T t) {
        // No-op
    }

    @Override
    public void onError(@NonNull Throwable e) {
        // Errors are only logged and not rethrown, so subscribers needing failure handling must
        // override this.
        PdfLog.e(LOG_TAG, e, "Exception in observer!");
    }
}
