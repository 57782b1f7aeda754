package com.pspdfkit.internal.utilities.threading

import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * `Lock` that also has a lock ID which is used as a key for `LockStore`.
 */
internal class NamedReadWriteLock(val id: String, private val lockStore: LockStore) : ReentrantReadWriteLock() {

    fun lockRead(): NamedReadWriteLock {
        readLock().lock()
        return this
    }

    fun lockWrite(): NamedReadWriteLock {
        writeLock().lock()
        return this
    }

    fun unlockRead() {
        readLock().unlock()
    }

    fun unlockWrite() {
        writeLock().unlock()
    }

    /**
     * Runs once the lock has been garbage collected, and drops its store entry so the id can later
     * map to a fresh lock.
     */
    protected fun finalize() {
        lockStore.releaseLock(this)
    }
}
