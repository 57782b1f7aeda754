/*
 * Runs one background pass over every line, polyline, polygon, circle and square annotation, and
 * each new call replaces the job stored from the previous call.
 */
package com.pspdfkit.internal.utilities.measurements

import com.pspdfkit.annotations.AnnotationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Updates the measurement contents strings of all measurement annotations in the background,
 * cancelling any update that is still running.
 */
internal object MeasurementContentsUpdater {
    private var job: Job? = null

    fun scheduleContentsUpdate(annotationProvider: AnnotationProvider) {
        // Cancelling only asks the older pass to stop; it halts at its next isActive check.
        job?.let { if (it.isActive) it.cancel() }
        job = CoroutineScope(Dispatchers.IO).launch {
            val listOfAnnotations = annotationProvider.getAllAnnotationsOfType(MeasurementFormatter.measurementAnnotationTypes)
            listOfAnnotations.filter { annotation ->
                if (!isActive) {
                    // Checked before each annotation, so a cancelled pass stops between
                    // annotations and never partway through one update.
                    return@launch
                }
                annotation.internal.updateMeasurementContentsString()
            }
        }
    }
}
