package com.pspdfkit.internal.utilities.threading

import java.lang.ref.WeakReference
import java.util.HashMap

/**
 * Stores named read write locks. The lock is cleaned up after it has been garbage collected.
 */
internal class LockStore {
    // The hashmap uses weak references, so that removing the only reference to the lock by the client will also remove the lock.
    // The cleanup of the hashmap itself is done by NamedReadWriteLock's finalize method.
    private val locks = HashMap<String, WeakReference<NamedReadWriteLock>>()
    fun getLock(lockId: String): NamedReadWriteLock {
        synchronized(locks) {
            // A weak reference cleared before finalize removed its entry counts as absent, and a
            // new lock replaces it.
            var lock = locks[lockId]?.get()
            if (lock == null) {
                lock = NamedReadWriteLock(lockId, this)
                locks[lockId] = WeakReference(lock)
            }
            return lock
        }
    }

    fun releaseLock(lock: NamedReadWriteLock) {
        synchronized(locks) {
            // Only drop the entry if it does not belong to a newer lock with the same id.
            val current = locks[lock.id]?.get()
            // finalize may run after getLock has already stored a newer lock under this id. Only a
            // cleared entry or this exact lock is removed.
            if (current == null || current === lock) {
                locks.remove(lock.id)
            }
        }
    }
}
