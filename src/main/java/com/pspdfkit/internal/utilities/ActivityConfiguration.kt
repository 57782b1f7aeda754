package com.pspdfkit.internal.utilities

import android.content.Context
import com.pspdfkit.configuration.activity.PdfActivityConfiguration
import com.pspdfkit.configuration.sharing.ShareFeatures
import com.pspdfkit.document.printing.DocumentPrintManager
import com.pspdfkit.ui.PdfReaderView
import com.pspdfkit.ui.special_mode.controller.AnnotationTool

/**
 * Checks if the signature tool can be used within the current activity context, taking into account
 * license configuration.
 *
 * @return true if the signature tool can be used in the current context.
 */
public fun PdfActivityConfiguration.canUseSignatureTool(
    features: LicenseFeatureChecker,
): Boolean {
    // A tool disabled by the license or the configuration overrides both conditions below.
    if (!features.isAnnotationToolEnabled(configuration, AnnotationTool.SIGNATURE)) {
        return false
    }

    // Even when enabled, the tool counts as usable only in a signature-only license or when the
    // signature button is forced into the main toolbar.
    val signatureOnlyMode = features.isSignatureOnlyAvailable()
    return signatureOnlyMode || isSignatureButtonPositionForcedInMainToolbar
}

/** @return true if at least one of the list activities could be shown in the current context. */
public fun PdfActivityConfiguration.isAnyListEnabled(): Boolean {
    return isOutlineEnabled || isAnnotationListEnabled || isBookmarkListEnabled
}

/**
 * @return true if document sharing is enabled in the configuration or printing is available;
 *   false otherwise.
 */
public fun PdfActivityConfiguration.isSharingOrPrintingAvailable(): Boolean {
    val enabledFeatures = configuration.enabledShareFeatures
    // Printing availability is only queried when document sharing is not enabled.
    return enabledFeatures.contains(ShareFeatures.DOCUMENT_SHARING) ||
        DocumentPrintManager.get().isPrintingAvailable(this)
}

/**
 * @return true if the current configuration and device allows using the reader view.
 */
public fun PdfActivityConfiguration.isReaderViewAvailable(context: Context): Boolean {
    // The device check runs only when reader view is enabled in the configuration.
    return isReaderViewEnabled && PdfReaderView.doesDeviceSupportReaderView(context)
}

/**
 * @return true if the document info view is enabled and separated.
 * @see PdfActivityConfiguration.isDocumentInfoViewSeparated
 * @see PdfActivityConfiguration.isDocumentInfoViewEnabled
 */
public fun PdfActivityConfiguration.isSeparateDocumentInfoViewEnabled(): Boolean {
    return isDocumentInfoViewEnabled && isDocumentInfoViewSeparated
}
