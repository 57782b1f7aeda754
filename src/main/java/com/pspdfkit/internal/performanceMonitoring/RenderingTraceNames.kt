package com.pspdfkit.internal.performanceMonitoring

import com.pspdfkit.annotations.AnnotationType

/** Trace names for monitoring rendering performance. */
internal object RenderingTraceNames {

    @JvmStatic
    fun renderingTraceName(type: AnnotationType): String {
        // Uses the enum constant name, so renaming a constant changes the trace name.
        return "annotation_rendering(${type.name})"
    }
}
