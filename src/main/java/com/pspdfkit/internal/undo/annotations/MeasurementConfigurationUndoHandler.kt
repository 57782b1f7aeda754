/*
 * Reverts and reapplies changes to measurement value configurations by running the opposite or the
 * same change on the fragment's configuration editor. Undoing an Add removes the configuration,
 * undoing a Delete adds it back, and a Modify swaps between its two configurations, with redo
 * replaying each change as recorded. Undo and redo are allowed only while the fragment has an
 * editor, so the editor calls never silently skip an edit that was reported as possible.
 */
package com.pspdfkit.internal.undo.annotations

import com.pspdfkit.annotations.measurements.MeasurementValueConfiguration
import com.pspdfkit.internal.undo.BaseUndoExecutor
import com.pspdfkit.ui.PdfFragment
import com.pspdfkit.undo.edit.annotations.MeasurementValueConfigurationEdit

/**
 * Handles reverting measurement value configuration changes.
 */
internal class MeasurementConfigurationUndoHandler(private val fragment: PdfFragment) :
        BaseUndoExecutor<MeasurementValueConfigurationEdit>(MeasurementValueConfigurationEdit::class.java, null) {

    /**
     * Accepts every subclass of the edit type, so the Add, Delete and Modify subclasses all reach
     * this executor.
     */
    override fun <T : MeasurementValueConfigurationEdit?> supportsEditClass(derived: Class<T>) = true

    /**
     * For Modify, undo replaces modifiedConfiguration with configuration, so configuration is the
     * value before the edit; performRedo passes them the other way round.
     */
    override fun performUndo(edit: MeasurementValueConfigurationEdit) {
        when (edit) {
            is MeasurementValueConfigurationEdit.Add -> removeConfiguration(edit.configuration)
            is MeasurementValueConfigurationEdit.Delete -> addConfiguration(edit.configuration)
            is MeasurementValueConfigurationEdit.Modify -> modifyConfiguration(edit.modifiedConfiguration, edit.configuration)
        }
    }

    private fun addConfiguration(measurementValueConfiguration: MeasurementValueConfiguration) {
        // The safe call does nothing when there is no editor; canUndo and canRedo return false in
        // that case, so this path is not reached through them.
        fragment.measurementValueConfigurationEditor?.add(measurementValueConfiguration, false)
    }

    private fun removeConfiguration(measurementValueConfiguration: MeasurementValueConfiguration) {
        fragment.measurementValueConfigurationEditor?.remove(measurementValueConfiguration, false, false)
    }

    override fun performRedo(edit: MeasurementValueConfigurationEdit) {
        when (edit) {
            is MeasurementValueConfigurationEdit.Add -> addConfiguration(edit.configuration)
            is MeasurementValueConfigurationEdit.Delete -> removeConfiguration(edit.configuration)
            is MeasurementValueConfigurationEdit.Modify -> modifyConfiguration(edit.configuration, edit.modifiedConfiguration)
        }
    }

    private fun modifyConfiguration(oldValue: MeasurementValueConfiguration, newValue: MeasurementValueConfiguration) {
        fragment.measurementValueConfigurationEditor?.modify(oldValue, newValue, false, false)
    }

    /**
     * Both canUndo and canRedo depend only on this check and ignore the edit itself.
     */
    private fun hasConfigurationEditor() = fragment.measurementValueConfigurationEditor != null

    override fun canRedo(edit: MeasurementValueConfigurationEdit) = hasConfigurationEditor()

    override fun canUndo(edit: MeasurementValueConfigurationEdit) = hasConfigurationEditor()
}
