/*
 * Decides whether a PdfActivity menu option should be offered by mapping the option constant to a
 * check that combines the activity configuration with the features returned by
 * InternalEnvironment. Any option constant not listed in the when yields false.
 */
package com.pspdfkit.internal.ui.composables

import android.content.Context
import com.pspdfkit.configuration.activity.PdfActivityConfiguration
import com.pspdfkit.internal.InternalEnvironment
import com.pspdfkit.internal.utilities.canUseSignatureTool
import com.pspdfkit.internal.utilities.isAnyListEnabled
import com.pspdfkit.internal.utilities.isDocumentInfoViewSeparated
import com.pspdfkit.internal.utilities.isReaderViewAvailable
import com.pspdfkit.internal.utilities.isSharingOrPrintingAvailable
import com.pspdfkit.ui.PdfActivity

internal fun PdfActivityConfiguration.isMenuOptionEnabled(
    menuOption: Int,
    context: Context,
): Boolean {
    val documentFeatures = InternalEnvironment.getFeatures()

    // Inside with, unqualified calls can resolve against the features object, so
    // this@isMenuOptionEnabled is written out wherever the configuration itself must be passed to
    // a helper.
    return with(documentFeatures) {
            when (menuOption) {
                PdfActivity.MENU_OPTION_EDIT_ANNOTATIONS -> isAnnotationEditingAllowed(configuration)
                PdfActivity.MENU_OPTION_EDIT_CONTENT -> isContentEditingAllowed(configuration)
                // The signature check is the only branch here that passes both the configuration
                // and the features object.
                PdfActivity.MENU_OPTION_SIGNATURE -> canUseSignatureTool(this@isMenuOptionEnabled, this)
                PdfActivity.MENU_OPTION_OUTLINE -> isAnyListEnabled(this@isMenuOptionEnabled)
                PdfActivity.MENU_OPTION_READER_VIEW -> isReaderViewAvailable(this@isMenuOptionEnabled, context)
                PdfActivity.MENU_OPTION_SEARCH -> isSearchEnabled
                PdfActivity.MENU_OPTION_SETTINGS -> isSettingsItemEnabled
                PdfActivity.MENU_OPTION_SHARE -> isSharingOrPrintingAvailable(this@isMenuOptionEnabled)
                PdfActivity.MENU_OPTION_THUMBNAIL_GRID -> isThumbnailGridEnabled
                PdfActivity.MENU_OPTION_DOCUMENT_INFO -> isDocumentInfoViewSeparated(this@isMenuOptionEnabled)

                else -> false
            }
        }
}
