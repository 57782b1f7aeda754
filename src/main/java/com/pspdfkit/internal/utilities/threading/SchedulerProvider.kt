package com.pspdfkit.internal.utilities.threading

import io.reactivex.rxjava3.core.Scheduler

/**
 * Provides background schedulers to be used for various purposes.
 */
internal interface SchedulerProvider {

    /**
     * Gets a background scheduler for the thread with specified priority level.
     */
    fun getPriorityScheduler(priority: Int): Scheduler

    /**
     * Gets a background scheduler that is appropriate for intensive computing work, such as image
     * manipulations etc.
     */
    val computationScheduler: Scheduler

    /**
     * Gets a background scheduler that is appropriate for work that are file read/write I/O, etc.
     */
    fun getIoScheduler(priority: Int): Scheduler

    /**
     * Creates a new thread pool.
     */
    fun createThreadPool(threadName: String, numberOfThreads: Int): PriorityScheduler
}
