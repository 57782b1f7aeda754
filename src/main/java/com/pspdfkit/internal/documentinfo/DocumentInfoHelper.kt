/*
 * Helpers for document info groups: a composable step replaces a group's icon from the theme, and
 * two predicates decide whether an item is enabled and whether a group has anything to show.
 */
package com.pspdfkit.internal.documentinfo

import android.content.Context
import androidx.compose.runtime.Composable
import com.pspdfkit.R
import com.pspdfkit.compose.theme.UiTheme
import com.pspdfkit.internal.ui.documentinfo.DocumentInfoGroup
import com.pspdfkit.internal.ui.documentinfo.DocumentInfoPageBindingView
import com.pspdfkit.internal.ui.documentinfo.DocumentInfoView
import com.pspdfkit.internal.utilities.ResourceUtils

/**
 * Maps the group type to the matching icon in the current theme's scheme and writes it back onto
 * the group, mutating it during composition.
 */
@Composable
internal fun DocumentInfoGroup.UpdateDocumentInfoGroupWithThemeIcon() {
    val iconScheme = UiTheme.icons.documentInfoIconScheme

    val iconRes = when (this.type) {
        DocumentInfoGroup.Type.CONTENT -> {
            iconScheme.documentInfoContentIcon
        }
        DocumentInfoGroup.Type.CHANGES -> {
            iconScheme.documentInfoChangesIcon
        }
        DocumentInfoGroup.Type.SIZE -> {
            iconScheme.documentInfoSizeIcon
        }
    }

    this.setIconRes(iconRes)
}

internal fun DocumentInfoView.isItemEnabled(state: DocumentInfoState): Boolean {
    // An item is enabled only when it is editable and the state is not in editing mode.
    return !state.isInEditingMode && isEditable
}

internal fun DocumentInfoGroup.isGroupEmpty(context: Context, isInEditingMode: Boolean): Boolean {
    // A page binding item counts as filled as long as it does not show the "unknown" value.
    val allEmpty = items
        .firstOrNull { item ->
            if (item is DocumentInfoPageBindingView) {
                item.getLabelValue(context) != ResourceUtils.getString(context, R.string.pspdf__page_binding_unknown)
            } else {
                item.getLabelValue(context).isNotEmpty()
            }
        } == null

    // In editing mode the content group is never reported as empty, even when all its values are
    // blank.
    return if (isInEditingMode && type == DocumentInfoGroup.Type.CONTENT) {
        false
    } else {
        allEmpty
    }
}
