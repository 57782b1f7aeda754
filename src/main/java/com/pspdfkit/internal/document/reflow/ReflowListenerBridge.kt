/*
 * Adapts the native reflow delegate to an optional listener; without one, cancellation is reported
 * as false and progress updates are dropped.
 */
package com.pspdfkit.internal.document.reflow

import com.pspdfkit.internal.jni.NativeReflowProcessorDelegate

/**
 * Forwards native reflow processor callbacks to an optional [ReflowListener].
 */
internal class ReflowListenerBridge constructor(private val listener: ReflowListener?) : NativeReflowProcessorDelegate() {

    override fun isCanceled(): Boolean {
        return listener?.isCanceled() ?: false
    }

    override fun progress(currentPage: Int, totalPages: Int) {
        listener?.progress(currentPage, totalPages)
    }
}
