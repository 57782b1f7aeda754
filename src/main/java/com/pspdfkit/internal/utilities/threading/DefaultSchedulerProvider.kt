package com.pspdfkit.internal.utilities.threading

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Default implementation that provides priority schedulers backed by a computation thread pool and
 * the I/O scheduler of RxJava's Schedulers class.
 */
internal class DefaultSchedulerProvider : SchedulerProvider {
    /**
     * One shared pool sized to the processor count. Every scheduler from getPriorityScheduler
     * queues its work onto these same threads.
     */
    private val computationPool: PriorityScheduler = createThreadPool("pspdfkit-computation", Runtime.getRuntime().availableProcessors())
    override fun createThreadPool(threadName: String, numberOfThreads: Int): PriorityScheduler = PriorityScheduler(threadName, numberOfThreads)
    override fun getPriorityScheduler(priority: Int): Scheduler = computationPool.createScheduler(priority)
    /**
     * The priority argument is ignored here, so all callers share RxJava's I/O scheduler.
     */
    override fun getIoScheduler(priority: Int): Scheduler = Schedulers.io()
    override val computationScheduler: Scheduler
        get() = getPriorityScheduler(5)
}
