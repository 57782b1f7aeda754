/*
 * Renders one annotation list row inside a Compose RowScope: it builds header styling from the
 * outline theme, wraps the row in a full-width clickable modifier, and passes the item, its
 * selection flag and the header values on to AnnotationRow.
 */
package com.pspdfkit.internal.ui.annotations

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.pspdfkit.internal.annotations.AnnotationHeaderValues
import com.pspdfkit.internal.annotations.AnnotationItemFactory
import com.pspdfkit.internal.configuration.theming.OutlineViewTheme
import com.pspdfkit.internal.views.outline.annotations.AnnotationListItem

/**
 * Holds everything one row needs; drawAnnotationRow is a RowScope extension, so it has to be
 * called from within a Row's content.
 */
internal class AnnotationRowContent(
    private val theme: OutlineViewTheme,
    private val onItemClick: (@JvmSuppressWildcards AnnotationListItem) -> Unit,
    private val annotation: AnnotationListItem,
    private val selected: Boolean,
    private val headerValues: AnnotationHeaderValues,
) {

    @Composable
    fun RowScope.drawAnnotationRow() {
        val styling = AnnotationItemFactory.createHeaderStyling(theme)
        // Remembered with onItemClick and annotation as keys, so the click lambda keeps its
        // identity across recompositions until either changes and always reports this row's item.
        val onClick = remember(onItemClick, annotation) { { onItemClick(annotation) } }
        val rowModifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
        AnnotationRow(
            annotation = annotation,
            selected = selected,
            styling = styling,
            headerValues = headerValues,
            modifier = rowModifier,
        )
    }
}
