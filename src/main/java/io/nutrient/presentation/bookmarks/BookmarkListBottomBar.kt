/*
 * Draws the bookmark list's bottom bar as a fixed-height row, with an add button at the start and
 * an edit button at the end. Each button passes its clicks to a callback from the caller. Colors
 * and icons come from the styling object, while size and elevation come from BookmarkListValues.
 * The enabled flags control both whether a button can be clicked and how opaque its icon is, while
 * the show flags only decide whether an icon is drawn. A preview renders the bar with both buttons
 * shown and enabled.
 */
package io.nutrient.presentation.bookmarks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.core.content.ContextCompat
import com.pspdfkit.R as PspdfkitR
import io.nutrient.presentation.utils.modifier.debugTestTag

/**
 * These alpha values replace the icon color's own alpha rather than scale it. For example, a color
 * with alpha 0.8 is drawn at 1.0 when enabled and at 0.5 when disabled.
 */
private const val ENABLED_ITEM_ALPHA_FLOAT = 1.0f
private const val DISABLED_ITEM_ALPHA_FLOAT = 0.5f

@Composable
fun BookmarkListBottomBar(
  styling: BookmarkListBottomBarStyling,
  onAddBookmark: () -> Unit,
  onEditBookmark: () -> Unit,
  isAddButtonEnabled: Boolean,
  showAddButton: Boolean,
  isEditButtonEnabled: Boolean,
  showEditButton: Boolean,
  values: BookmarkListValues,
  modifier: Modifier
) {
  // The caller's modifier comes first in the chain, so its sizing (fillMaxWidth in the preview)
  // combines with the fixed height taken from values.
  Row(
    modifier =
      modifier
        .background(color = Color(styling.backgroundColor))
        .shadow(elevation = values.bottomBarElevation)
        .height(values.bottomBarHeight),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    IconButton(
      onClick = onAddBookmark,
      modifier = Modifier.debugTestTag("Add Bookmark Button"),
      enabled = isAddButtonEnabled,
    ) {
      // Only the icon depends on showAddButton. The IconButton stays in the row, so SpaceBetween
      // keeps the edit button at the end either way.
      if (showAddButton) {
        Icon(
          painter = painterResource(id = styling.addIcon),
          contentDescription = stringResource(id = PspdfkitR.string.pspdf__add_bookmark),
          tint =
            Color(styling.iconColor)
              .copy(alpha = if (isAddButtonEnabled) ENABLED_ITEM_ALPHA_FLOAT else DISABLED_ITEM_ALPHA_FLOAT),
        )
      }
    }
    IconButton(
      onClick = onEditBookmark,
      modifier = Modifier.debugTestTag("Edit Bookmark Button"),
      enabled = isEditButtonEnabled,
    ) {
      if (showEditButton) {
        Icon(
          painter = painterResource(id = styling.editingIcon),
          contentDescription = stringResource(id = PspdfkitR.string.pspdf__edit),
          tint =
            Color(styling.iconColor)
              .copy(alpha = if (isEditButtonEnabled) ENABLED_ITEM_ALPHA_FLOAT else DISABLED_ITEM_ALPHA_FLOAT),
        )
      }
    }
  }
}

@PreviewLightDark
@Composable
fun BookmarkListBottomBarPreview() {
  // The context turns color resources into ARGB ints. Together with the current density, it also
  // builds BookmarkListValues.
  val context = LocalContext.current
  BookmarkListBottomBar(
    styling =
      BookmarkListBottomBarStyling(
        backgroundColor = ContextCompat.getColor(context, PspdfkitR.color.pspdf__color_dark_blue),
        addIcon = PspdfkitR.drawable.pspdf__ic_add,
        editingIcon = PspdfkitR.drawable.pspdf__ic_edit,
        iconColor = ContextCompat.getColor(context, PspdfkitR.color.pspdf__color_white),
      ),
    values = BookmarkListValues(context, LocalDensity.current),
    modifier = Modifier.fillMaxWidth(),
    onAddBookmark = {},
    onEditBookmark = {},
    isAddButtonEnabled = true,
    showAddButton = true,
    isEditButtonEnabled = true,
    showEditButton = true,
  )
}
