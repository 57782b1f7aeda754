package com.pspdfkit.internal.utilities

import com.pspdfkit.internal.utilities.threading.isMainThread
import com.pspdfkit.utils.PdfLog
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.exceptions.Exceptions
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.observers.DisposableMaybeObserver
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.ReplaySubject

/**
 * Holds an object that may not be available immediately, but will be delivered on the main thread using the [.whenAvailable] method.
 * Once the object value is set using the [.setValue], it is guaranteed to always be received.
 */
public class LazyObjectHolder<T> {
    private var errorHandler: Consumer<Throwable>? = null
    private var subject: ReplaySubject<T> = ReplaySubject.create(1)
    private val scheduler: Scheduler = Schedulers.single()
    private var value: T? = null
    private var disposables = CompositeDisposable()

    public fun whenAvailable(function: Applier2<T>) {
        observe(function, false)
    }

    /**
     * @return The object value or null if one isn't set yet.
     */
    public fun getValue(): T? {
        return value
    }

    public fun asSingle(): Single<T> {
        val value = this.value
        // If a value is already set, it is returned at once without switching threads.
        return if (value != null) {
            Single.just<T>(value)
        } else subject.firstOrError().subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Same as [.getValue], but guarantees non-null return type, unless there's a race condition.
     *
     * @return The object value.
     */
    public fun requireValue(): T {
        val value = this.value
        Preconditions.checkState(value != null, "lazy object was null")
        return value!!
    }

    /**
     * @return true if the object has a value.
     */
    public val isHoldingValue: Boolean
        get() = value != null

    public fun setValue(target: T) {
        // The first value wins; later calls are ignored until reset clears it.
        if (this.value == null) {
            this.value = target
            if (!subject.hasComplete()) {
                subject.onNext(target)
                subject.onComplete()
            }
        }
    }

    /**
     * Observe the object and get notified as soon as its value is set.
     *
     * @param function Will be called on the main thread once the object becomes available.
     * @param forceQueueingOnSubject true if the callback should be delivered via [.subject], otherwise
     * the callback will be called immediately, if the object value is already available.
     */
    public fun observe(function: Applier2<T>, forceQueueingOnSubject: Boolean = false) {
        // The error handler is read now, so a queued callback uses the one set at subscription
        // time.
        val qSafeHandler = errorHandler
        val value = this.value
        // Run the callback directly only on the main thread with no callbacks still queued, so it
        // cannot overtake earlier ones; otherwise it goes through the subject and is delivered on
        // the main thread.
        if (value != null && !forceQueueingOnSubject && !subject.hasObservers() && isMainThread) {
            function.apply(value)
        } else {
            // If the subject completes with no value, the observer gets onComplete and the
            // callback is not called.
            val disposable: Disposable = subject.firstElement()
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(FunctionObserver(function, qSafeHandler))
            disposables.add(disposable)
        }
    }

    public fun reset() {
        val hasValue: Boolean = isHoldingValue
        value = null
        // Disposing pending subscriptions first means callbacks queued before reset never run.
        disposables.clear()
        if (hasValue) {
            subject.onComplete()
        }
        // A fresh subject makes later observers wait for the next setValue.
        subject = ReplaySubject.create(1)
    }

    public fun interface Applier2<T> {
        public fun apply(target: T)
    }

    internal class FunctionObserver<T>(private val function: Applier2<T>, private val errorHandler: Consumer<Throwable>?) :
        DisposableMaybeObserver<T>() {
        override fun onError(e: Throwable) {
            PdfLog.e(TAG, e, e.message)
        }

        override fun onComplete() {
        }

        /**
         * A callback failure goes to the error handler if there is one, and is rethrown if not. A
         * non-fatal failure inside the handler is only logged.
         */
        override fun onSuccess(value: T) {
            try {
                function.apply(value)
            } catch (t: Throwable) {
                if (errorHandler != null) {
                    try {
                        errorHandler.accept(t);
                    } catch (t2: Throwable) {
                        Exceptions.throwIfFatal(t2);
                        PdfLog.w(TAG, t2, "Custom error handler illegally threw unhandled exception.");
                    }
                } else throw t
            }
        }

        companion object {
            private const val TAG = "PSPDF.LazyObjectHolder"
        }
    }
}
