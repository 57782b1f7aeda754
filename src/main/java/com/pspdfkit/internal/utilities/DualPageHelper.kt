package com.pspdfkit.internal.utilities

import android.content.Context
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.configuration.page.PageLayoutMode
import com.pspdfkit.configuration.page.PageScrollMode
import com.pspdfkit.document.PdfDocument

object DualPageHelper {
    fun shouldUseDualPage(context: Context, document: PdfDocument?, configuration: PdfConfiguration): Boolean {
        if (configuration.scrollMode != PageScrollMode.PER_PAGE) {
            // Dual page is only used with per-page scrolling.
            return false
        }

        // A missing document is treated as having more than one page.
        val documentHasMoreThanOnePage = if (document == null) true else 1 < document.pageCount
        val isDoubleLayout = configuration.layoutMode == PageLayoutMode.DOUBLE
        val isAutoLayoutOnTablet = DeviceUtils.isTablet(context) && configuration.layoutMode == PageLayoutMode.AUTO

        return documentHasMoreThanOnePage && (isDoubleLayout || isAutoLayoutOnTablet)
    }
}
