/*
 * Models changes to measurement value configurations as edits. Add and Delete carry the added or
 * deleted configuration, and Modify carries both the original and the replacement.
 */
package com.pspdfkit.undo.edit.annotations

import com.pspdfkit.annotations.measurements.MeasurementValueConfiguration
import com.pspdfkit.undo.edit.Edit

sealed class MeasurementValueConfigurationEdit(val configuration: MeasurementValueConfiguration) : Edit {

    internal class Add(addedConfiguration: MeasurementValueConfiguration) : MeasurementValueConfigurationEdit(addedConfiguration)
    internal class Delete(deletedConfiguration: MeasurementValueConfiguration) : MeasurementValueConfigurationEdit(deletedConfiguration)
    /**
     * The inherited configuration holds the original, and only modifiedConfiguration holds the new
     * value.
     */
    internal class Modify(
        originalConfiguration: MeasurementValueConfiguration,
        val modifiedConfiguration: MeasurementValueConfiguration
    ) : MeasurementValueConfigurationEdit(originalConfiguration)
}
