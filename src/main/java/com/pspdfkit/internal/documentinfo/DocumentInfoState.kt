/*
 * Immutable state of the info groups with read-only, editing and failed-save flags; its defaults
 * are empty and read-only.
 */
package com.pspdfkit.internal.documentinfo

import com.pspdfkit.internal.ui.documentinfo.DocumentInfoGroup

internal data class DocumentInfoState(
    val isReadOnly: Boolean = true,
    val items: List<DocumentInfoGroup> = emptyList(),
    val isInEditingMode: Boolean = false,
    val isSavedFailed: Boolean = false
)
