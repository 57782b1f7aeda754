package com.pspdfkit.internal.ui.toolbar.grouping

/**
 * Defines the grouping rules that control how toolbar menu items are grouped.
 *
 * [ToolbarGroupingRule.MEASUREMENT_TOOLS] includes the measurement tools in the annotation creation toolbar groups.
 */
internal enum class ToolbarGroupingRule {
    /**
     * This is the only value, so any non-empty rule set contains it.
     */
    MEASUREMENT_TOOLS,
}
