package com.pspdfkit.internal.utilities.threading;

import android.os.Process;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.utils.PdfLog;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.internal.schedulers.ScheduledRunnable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A scheduler implementation that supports a thread pool with assignable priorities. */
public class PriorityScheduler {
    private boolean running = true;
    /**
     * Shared by all worker threads and by every scheduler created from this instance; ordered by
     * PrioritizedTask.compareTo.
     */
    private final PriorityBlockingQueue<PrioritizedTask> queue = new PriorityBlockingQueue<>();
    private final ExecutorService executor;
    /**
     * Kept so shutdown can cancel each worker loop.
     */
    private final Future[] workers;

    /**
     * Creates a scheduler with given number of threads. All threads take their tasks from a shared priority queue.
     *
     * @param threadName Name of the scheduler's threads.
     * @param numThreads Number of threads in the scheduler.
     */
    public PriorityScheduler(@NonNull final String threadName, final int numThreads) {
        this.executor =
                Executors.newFixedThreadPool(
                        numThreads,
                        runnable -> {
                            Thread thread = new Thread(runnable, threadName);
                            // Daemon threads do not keep the JVM alive if shutdown is never
                            // called.
                            thread.setDaemon(true);
                            return thread;
                        });

        // Each pool thread runs one long-lived loop, so numThreads loops occupy all numThreads
        // threads.
        this.workers = new Future[numThreads];
        for (int i = 0; i < numThreads; i++) {
            workers[i] =
                    executor.submit(
                            () -> {
                                while (running) {
                                    // Set before every task, so a task that changes its thread's
                                    // priority cannot carry that over to the next task.
                                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                                    try {
                                        // take blocks until a task is queued; an interrupt from
                                        // shutdown ends the loop below.
                                        takeAndRun(queue);
                                    } catch (InterruptedException ignored) {
                                        // No-op (shutdown of the scheduler was requested)
                                        break;
                                    } catch (Exception e) {
                                        PdfLog.e("PSPDF.PriorityScheduler", e, "Unhandled exception on priority scheduler");
                                        // The loop goes on and this worker takes the next task.
                                    }
                                }
                            });
        }
    }

    public void shutdown() {
        // Stop the worker loops
        running = false;

        // Shutdown all the threads without awaiting for them to complete
        for (Future worker : workers) {
            // Interrupting each worker wakes a waiting take, which ends that loop through
            // InterruptedException.
            worker.cancel(true);
        }

        // Tasks still in the queue stay there and are never run.
        executor.shutdownNow();
    }

    public void shutdownAndAwait(long timeoutInMs) {
        shutdown();

        try {
            // Waits at most timeoutInMs and returns whether or not the threads have finished.
            executor.awaitTermination(timeoutInMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            PdfLog.i(
                    "PSPDF.PriorityScheduler",
                    "Awaiting for the scheduler's termination failed but the exception was ignored. Maybe it's already terminated?");
        }
    }

    @NonNull
    public Scheduler createScheduler(final int priority) {
        // Larger numbers run first; every scheduler created here shares this instance's queue and
        // threads.
        return new PrioritizedScheduler(priority);
    }

    /**
     * A task that has a priority. The priority is used for ordering the tasks in the priority queue.
     *
     * <p>This class implements custom comparison for the tasks ordering. Higher priority tasks are taken before lower
     * priority ones, tasks of equal priority in order of arrival.
     */
    private static class PrioritizedTask implements Runnable, Comparable<PrioritizedTask> {
        private final Runnable task;
        private final int priority;
        /**
         * A monotonic clock, so arrival order is not affected by wall-clock changes.
         */
        private final long enqueuedAt = SystemClock.elapsedRealtimeNanos();

        private PrioritizedTask(
                final Runnable task,
                final int priority) {
            this.task = task;
            this.priority = priority;
        }

        @Override
        public int compareTo(@NonNull PrioritizedTask o) {
            // Different priorities sort in reverse: priorities 5 and 2 give 2 - 5 = -3 for the
            // priority 5 task, so it is taken first.
            if (o.priority == priority) {
                // If the priority of each entry is equal, order by time of arrival
                final long result = enqueuedAt - o.enqueuedAt;

                // Clamped so a large nanosecond gap of either sign does not wrap when cast to int.
                if (result >= Integer.MAX_VALUE) {
                    return Integer.MAX_VALUE;
                }
                if (result <= Integer.MIN_VALUE) {
                    return Integer.MIN_VALUE;
                }

                return (int) result;
            } else {
                return o.priority - priority; // ordering is done in reverse
            }
        }

        @Override
        public boolean equals(@Nullable Object obj) {

            if (this == obj) {
                return true;
            }

            if (!(obj instanceof PrioritizedTask)) {
                return false;
            }

            PrioritizedTask o = (PrioritizedTask) obj;

            // enqueuedAt is part of equality, so two wrappers of the same runnable stay distinct
            // and queue.remove(task) removes only this wrapper.
            return o.priority == priority && o.enqueuedAt == enqueuedAt && task.equals(o.task);
        }

        @Override
        public int hashCode() {
            // Leaving enqueuedAt out of the hash still agrees with equals, since equal tasks share
            // task and priority.
            return task.hashCode() * 31 + priority;
        }

        @Override
        public void run() {
            task.run();
        }
    }

    private static void takeAndRun(@NonNull PriorityBlockingQueue<PrioritizedTask> queue)
            throws InterruptedException {
        PrioritizedTask take = queue.take();
        take.run();
    }

    private class PrioritizedScheduler extends Scheduler {

        private final int priority;

        public PrioritizedScheduler(final int priority) {
            this.priority = priority;
        }

        @NonNull
        @Override
        public Scheduler.Worker createWorker() {
            // Every worker from this scheduler feeds the shared queue with the same priority.
            return new PriorityWorker(queue, priority);
        }
    }

    private static class PriorityWorker extends Scheduler.Worker {

        private final CompositeDisposable disposables = new CompositeDisposable();
        private final PriorityBlockingQueue<PrioritizedTask> queue;
        private final int priority;

        public PriorityWorker(final PriorityBlockingQueue<PrioritizedTask> queue, final int priority) {
            this.queue = queue;
            this.priority = priority;
        }

        @Override
        public void dispose() {
            // Runs each registered removal action, taking this worker's pending tasks out of the
            // queue.
            disposables.dispose();
        }

        @Override
        public boolean isDisposed() {
            return disposables.isDisposed();
        }

        @Override
        public Disposable schedule(
                @NonNull Runnable run, long delay, @NonNull TimeUnit unit) {
            ScheduledRunnable scheduledRunnable = new ScheduledRunnable(run, disposables);
            PrioritizedTask task =
                    new PrioritizedTask(
                            () -> {
                                // A disposed task may still be taken before it is removed.
                                if (!scheduledRunnable.isDisposed()) {
                                    scheduledRunnable.run();
                                }
                            },
                            priority);
            // We need to remove it from the queue once it is disposed; once run, it leaves
            // disposables by itself.
            disposables.add(scheduledRunnable);
            scheduledRunnable.setFuture(
                    new FutureTask<Void>(() -> {}, null) {
                        @Override
                        protected void done() {
                            queue.remove(task);
                        }
                    });
            // The queue never waits, so a delayed task enters it only once a helper scheduler's
            // timer has waited out the delay.
            if (delay > 0) {
                Schedulers.single().scheduleDirect(() -> queue.offer(task), delay, unit);
            } else {
                queue.offer(task);
            }
            return scheduledRunnable;
        }
    }
}
