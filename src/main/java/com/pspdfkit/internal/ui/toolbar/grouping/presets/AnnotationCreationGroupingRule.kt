package com.pspdfkit.internal.ui.toolbar.grouping.presets

import android.content.Context
import com.pspdfkit.R
import com.pspdfkit.internal.ui.toolbar.grouping.ToolbarGroupingRule
import com.pspdfkit.ui.toolbar.grouping.presets.AnnotationCreationToolbarItemGroups
import com.pspdfkit.ui.toolbar.grouping.presets.MenuItem
import com.pspdfkit.ui.toolbar.grouping.presets.PresetMenuItemGroupingRule
import java.util.ArrayList
import java.util.EnumSet

/**
 * Generates contextual groupings based on the current number of menu items
 * in the annotation creation toolbar.
 *
 * @param context The context to use.
 * @param groupingRules The measurement grouping rule, if present.
 */
internal class AnnotationCreationGroupingRule(
  context: Context,
  groupingRules: EnumSet<ToolbarGroupingRule>,
) : PresetMenuItemGroupingRule(context) {

  /**
   * With MEASUREMENT_TOOLS, each preset holds exactly as many entries as the smallest capacity it
   * serves: 4, 5, 6, 8 and 9.
   */
  private val groupOf4 = ArrayList<MenuItem>(4)
  private val groupOf5 = ArrayList<MenuItem>(5)
  private val groupOf6To7 = ArrayList<MenuItem>(6)
  private val groupOf8 = ArrayList<MenuItem>(8)
  private val groupOf9Plus = ArrayList<MenuItem>(9)

  init {
    // The rule is optional: without MEASUREMENT_TOOLS (an empty set) every preset stays empty.
    // Create all grouping presets.
    if (groupingRules.contains(ToolbarGroupingRule.MEASUREMENT_TOOLS)) {
      groupOf4 += AnnotationCreationToolbarItemGroups.MARKUP_GROUP_EXTRA
      groupOf4 += AnnotationCreationToolbarItemGroups.DRAWING_GROUP_PLUS_MEASUREMENTS
      groupOf4 += MenuItem(R.id.pspdf__annotation_creation_toolbar_item_picker)
      groupOf4 += AnnotationCreationToolbarItemGroups.UNDO_REDO_GROUP

      groupOf5 += AnnotationCreationToolbarItemGroups.MARKUP_GROUP_EXTRA
      groupOf5 += AnnotationCreationToolbarItemGroups.DRAWING_GROUP
      groupOf5 += AnnotationCreationToolbarItemGroups.MEASUREMENTS_GROUP
      groupOf5 += MenuItem(R.id.pspdf__annotation_creation_toolbar_item_picker)
      groupOf5 += AnnotationCreationToolbarItemGroups.UNDO_REDO_GROUP

      groupOf6To7 += AnnotationCreationToolbarItemGroups.MARKUP_GROUP
      groupOf6To7 += AnnotationCreationToolbarItemGroups.WRITING_AND_MULTIMEDIA_GROUP
      groupOf6To7 += AnnotationCreationToolbarItemGroups.DRAWING_GROUP
      groupOf6To7 += AnnotationCreationToolbarItemGroups.MEASUREMENTS_GROUP
      groupOf6To7 += MenuItem(R.id.pspdf__annotation_creation_toolbar_item_picker)
      groupOf6To7 += AnnotationCreationToolbarItemGroups.UNDO_REDO_GROUP

      groupOf8 += AnnotationCreationToolbarItemGroups.MARKUP_GROUP
      groupOf8 += AnnotationCreationToolbarItemGroups.WRITING_GROUP
      groupOf8 += AnnotationCreationToolbarItemGroups.DRAWING_GROUP_NO_ERASER
      groupOf8 += AnnotationCreationToolbarItemGroups.MEASUREMENTS_GROUP
      groupOf8 += AnnotationCreationToolbarItemGroups.MULTIMEDIA_GROUP
      groupOf8 += MenuItem(R.id.pspdf__annotation_creation_toolbar_item_eraser)
      groupOf8 += MenuItem(R.id.pspdf__annotation_creation_toolbar_item_picker)
      groupOf8 += AnnotationCreationToolbarItemGroups.UNDO_REDO_GROUP

      groupOf9Plus += AnnotationCreationToolbarItemGroups.MARKUP_GROUP
      groupOf9Plus += AnnotationCreationToolbarItemGroups.WRITING_GROUP
      groupOf9Plus += AnnotationCreationToolbarItemGroups.DRAWING_GROUP_NO_ERASER
      groupOf9Plus += AnnotationCreationToolbarItemGroups.MEASUREMENTS_GROUP
      groupOf9Plus += AnnotationCreationToolbarItemGroups.MULTIMEDIA_GROUP
      groupOf9Plus += MenuItem(R.id.pspdf__annotation_creation_toolbar_item_eraser)
      groupOf9Plus += MenuItem(R.id.pspdf__annotation_creation_toolbar_item_picker)
      groupOf9Plus += MenuItem(R.id.pspdf__annotation_creation_toolbar_item_undo)
      groupOf9Plus += MenuItem(R.id.pspdf__annotation_creation_toolbar_item_redo)
    }
  }

  /**
   * Returns the same list instances on every call. Capacities below 4 fall to groupOf4, and
   * capacities from 9 up fall to groupOf9Plus, whatever itemsCount is.
   */
  override fun getGroupPreset(capacity: Int, itemsCount: Int): List<MenuItem> {
    return if (capacity <= 4) {
      groupOf4
    } else if (capacity == 5) {
      groupOf5
    } else if (capacity in 6..7) {
      groupOf6To7
    } else if (capacity == 8) {
      groupOf8
    } else if (capacity in 9..<itemsCount) {
      groupOf9Plus
    } else {
      groupOf9Plus
    }
  }

  override fun areGeneratedGroupItemsSelectable(): Boolean = true
}
