/*
 * Reads the document info layout dimensions from Android resources once, at construction, and
 * converts them with the supplied density. Margins, spacing and icon sizes become dp values, while
 * text sizes become sp values.
 */
package com.pspdfkit.internal.documentinfo

import android.content.Context
import androidx.compose.ui.unit.Density
import com.pspdfkit.R
import com.pspdfkit.internal.utilities.toDp
import com.pspdfkit.internal.utilities.toSp

/**
 * Values are fixed when the instance is created, so a new instance is needed after the
 * configuration or density changes.
 */
internal open class DocumentInfoDimens(context: Context, density: Density) {

    /**
     * getDimension returns a pixel Float already scaled for the display, which the density-based
     * helper turns back into density-independent units.
     */
    val groupMarginTop =
        context.resources.getDimension(R.dimen.pspdf__document_info_group_margin_top).toDp(
            density
        )

    val groupMarginBottom =
        context.resources.getDimension(R.dimen.pspdf__document_info_group_margin_bottom).toDp(
            density
        )

    val groupMarginStart =
        context.resources.getDimension(R.dimen.pspdf__document_info_group_margin_start).toDp(
            density
        )
    val groupMarginEnd =
        context.resources.getDimension(R.dimen.pspdf__document_info_group_margin_end).toDp(
            density
        )

    val groupTitleMarginBottom =
        context.resources.getDimension(R.dimen.pspdf__document_info_group_title_margin_bottom).toDp(
            density
        )

    /**
     * Text sizes go through toSp rather than toDp, so they stay in sp units for text.
     */
    val groupTitleTextSize =
        context.resources.getDimension(R.dimen.pspdf__document_info_group_title_text_size).toSp(
            density
        )

    val itemTitleTextSize =
        context.resources.getDimension(R.dimen.pspdf__document_info_item_title_text_size).toSp(
            density
        )

    val itemValueTextSize =
        context.resources.getDimension(R.dimen.pspdf__document_info_item_value_text_size).toSp(
            density
        )

    val groupContentMarginStart =
        context.resources.getDimension(R.dimen.pspdf__document_info_group_content_margin_start).toDp(
            density
        )

    val itemSpacing =
        context.resources.getDimension(R.dimen.pspdf__document_info_item_spacing).toDp(density)

    val groupIconSize =
        context.resources.getDimension(R.dimen.pspdf__document_info_group_icon_size).toDp(density)

    val itemTitleAndValueSpacing =
        context.resources.getDimension(R.dimen.pspdf__document_info_item_title_and_value_spacing)
            .toDp(
                density
            )

    val groupIconMarginStart =
        context.resources.getDimension(R.dimen.pspdf__document_info_group_icon_margin_start).toDp(
            density
        )
}
