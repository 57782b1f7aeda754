package com.pspdfkit.internal.utilities.recycler;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.Deque;

/** Thread-safe pool of recyclable items. */
public class RecyclerPool<T extends Recyclable> {

    /**
     * A factory that is used to create new items when they are needed.
     *
     * @param <T> Type of the item this factory is creating
     */
    public interface Factory<T> {
        @NonNull
        T create();
    }

    private final int maxSize;

    @NonNull
    private final Deque<T> pool;

    public RecyclerPool(int maxNumberOfRecycledItems) {
        if (maxNumberOfRecycledItems < 0) {
            throw new IllegalArgumentException("maxNumberOfRecycledItems must be >= 0");
        }
        maxSize = maxNumberOfRecycledItems;
        // The capacity is only a sizing hint; the bound is enforced in release.
        pool = new ArrayDeque<>(maxSize);
    }

    /**
     * Obtain a new item from the pool. If pool is empty, new instance will be created by the provided factory.
     * Obtained item must be released using {@link #release(Recyclable)} after it's used.
     */
    @NonNull
    public T obtain(@NonNull Factory<T> factory) {
        synchronized (pool) {
            if (!pool.isEmpty()) {
                // Pooled items are reused last in, first out.
                return pool.pop();
            }
        }
        // Created outside the lock so a slow factory does not block other threads.
        return factory.create();
    }

    /** Release the given item back into the pool. */
    public void release(@NonNull T item) {
        item.recycle();
        synchronized (pool) {
            pool.push(item);
            // The item is pushed on top and the top is popped while over capacity, so a full pool
            // drops the item just released, and maxSize 0 keeps nothing.
            while (pool.size() > maxSize) {
                pool.pop();
            }
        }
    }
}
