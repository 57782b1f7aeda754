package com.pspdfkit.internal.utilities.threading;

import androidx.annotation.NonNull;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.processors.FlowableProcessor;
import io.reactivex.rxjava3.processors.PublishProcessor;

/**
 * Allows you to publish events that can be subscribed on. If the underlying processor has terminated, it is replaced
 * by a fresh one when the flowable is fetched again.
 *
 * @param <T> Published type.
 */
public class ResettingPublisher<T> {

    /** Returns the flowable of published events, recreating the processor if it has terminated. */
    @NonNull
    synchronized public Flowable<T> getFlowable() {
        // A terminated processor would complete or fail new subscribers at once; a fresh one lets
        // them receive later events.
        if (processor.hasComplete() || processor.hasThrowable()) {
            // Serialized so emit may be called from several threads at once.
            processor = PublishProcessor.<T>create().toSerialized();
        }

        // Buffers events for slow subscribers instead of failing them with
        // MissingBackpressureException.
        return processor.onBackpressureBuffer();
    }

    // It is OK to publish events without changing previous state.
    public void emit(T event) {
        // Events emitted while no one is subscribed are dropped, since PublishProcessor does not
        // replay.
        processor.onNext(event);
    }

    @NonNull
    private FlowableProcessor<T> processor = PublishProcessor.<T>create().toSerialized();
}
