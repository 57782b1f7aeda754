package com.pspdfkit.internal.utilities.threading

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Action

/**
 * Disposes the disposable if it fulfills two conditions:
 *
 * 1. The disposable is not disposed (!isDisposed)
 * 2. The disposable is not null (!= null)
 *
 * The method also allows you to specify an action to run, after a successful disposal.
 */
internal fun Disposable?.disposeSafely(onDispose: Action? = null): Disposable? {
    // A null or already disposed receiver is left untouched, and onDispose does not run for it.
    if (this != null && !isDisposed) {
        dispose()
        onDispose?.run()
    }
    // Always returns null, so `field = field.disposeSafely()` disposes and clears the reference in
    // one step.
    return null
}

/**
 * Add the given [Disposable] to the given [CompositeDisposable].
 *
 * Allows to call fluent methods on the disposable even if its added to a
 * container. Example:
 *
 * ```kt
 *  requestData().addTo(disposables)
 *      .doOnSubscribe()
 *      ...
 *
 * ```
 */
fun Disposable.addTo(compositeDisposable: CompositeDisposable) = this.also { compositeDisposable.add(it) }

/**
 * Converts a nullable value to an RxJava [Maybe] instance.
 * If the value is null, return an empty maybe, if the value is not null return just(nonNullValue).
 */
fun <T : Any> T?.toMaybe() = if (this != null) Maybe.just(this) else Maybe.empty()
