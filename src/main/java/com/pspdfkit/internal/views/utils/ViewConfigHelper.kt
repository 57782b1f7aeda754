package com.pspdfkit.internal.views.utils

import android.content.Context
import com.pspdfkit.annotations.AnnotationType
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.internal.InternalEnvironment
import com.pspdfkit.internal.utilities.MemoryUtils
import com.pspdfkit.internal.views.page.helpers.AnnotationTypeUtils
import java.util.EnumSet

open class ViewConfigHelper {

    /**
     * Returns the set of annotation types that are enabled for the given configuration.
     * Widget annotations are only included when forms are enabled.
     */
    open fun getEnabledAnnotationTypes(context: Context, configuration: PdfConfiguration): EnumSet<AnnotationType> {
        // A copy is taken so that adding WIDGET below never changes the shared
        // ALWAYS_SUPPORTED_TYPES set.
        val editModeEnabledAnnotationTypes = EnumSet.copyOf(AnnotationTypeUtils.ALWAYS_SUPPORTED_TYPES)

        if (InternalEnvironment.getInstance().isFormsEnabled(configuration)) {
            editModeEnabledAnnotationTypes.add(AnnotationType.WIDGET)
        }

        // Each call returns a new set, so callers may modify it without affecting later calls.
        return editModeEnabledAnnotationTypes
    }

    /** Half of the maximum memory, capped at 512 MB. */
    open fun getMaxCacheSize(): Int = Math.min(5.36870912E8, (MemoryUtils.getMaxMemory() / 2).toDouble()).toInt()

    companion object
}
