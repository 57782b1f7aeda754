/*
 * Reuses objects: acquire pops a pooled item or builds one through the Factory, and release
 * returns items, trimming the pool to itemLimit.
 */
package com.pspdfkit.internal.utilities

import java.util.ArrayDeque

internal class ObjectPool<T>(private val creator: Factory<T>, private val itemLimit: Int) {

    private val pool: ArrayDeque<T> = ArrayDeque()

    fun acquire(): T {
        if (pool.isEmpty()) {
            return creator.create()
        }
        return pool.pop()
    }

    fun release(pooledObjects: Collection<T>) {
        pool.addAll(pooledObjects)
        trimToLimit()
    }

    private fun trimToLimit() {
        // pop removes from the head, so the oldest pooled items are dropped first.
        while (pool.size > itemLimit) {
            pool.pop()
        }
    }

    internal fun interface Factory<T> {
        fun create(): T
    }
}
