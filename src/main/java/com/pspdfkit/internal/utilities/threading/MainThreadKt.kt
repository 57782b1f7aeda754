package com.pspdfkit.internal.utilities.threading

import android.os.Looper
import java.util.concurrent.Callable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Returns true if the current thread is the main/UI thread.
 */
@kotlin.jvm.JvmName("isMainThread")
fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

/**
 * Asserts that code is running on the main/UI thread.
 *
 * @param exceptionMessage If an exception is thrown, its detail message will be this string.
 * @throws IllegalStateException If the current thread is not the main/UI thread.
 */
fun requireMainThread(exceptionMessage: String) {
    if (!isMainThread()) {
        throw IllegalStateException(exceptionMessage)
    }
}

/**
 * Asserts that code is running on a background thread.
 *
 * @param exceptionMessage If an exception is thrown, its detail message will be this string.
 * @throws IllegalStateException If the current thread is the main/UI thread.
 */
fun requireBackgroundThread(exceptionMessage: String) {
    if (isMainThread()) {
        throw IllegalStateException(exceptionMessage)
    }
}

/**
 * Runs a runnable on the main thread. If we are already on the main thread
 * then the runnable is executed immediately.
 */
fun runOnMainThread(runnable: Runnable) {
    if (isMainThread()) {
        runnable.run()
    } else {
        // Posts without waiting, so the caller continues before the runnable runs. Each call
        // creates its own scope, and nothing cancels the launched job.
        CoroutineScope(Dispatchers.Main).launch {
            runnable.run()
        }
    }
}

/**
 * Call a callable on the main thread and return its result.
 * If [callOnMainThread] is called on main thread, then the callable will be executed on the calling thread.
 */
fun <Result : Any> callOnMainThread(callable: Callable<Result>): Result {
    return if (isMainThread()) {
        callable.call()
    } else {
        // Blocks the calling thread until the main thread has run the callable, and rethrows
        // anything the callable throws. The main thread must not be waiting on this thread, or
        // neither thread proceeds.
        return runBlocking {
            return@runBlocking withContext(Dispatchers.Main) {
                callable.call()
            }
        }
    }
}
