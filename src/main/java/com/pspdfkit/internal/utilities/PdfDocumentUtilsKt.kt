/*
 * Casts to InternalDocument and throws ClassCastException for any other PdfDocument
 * implementation.
 */
package com.pspdfkit.internal.utilities

import com.pspdfkit.document.PdfDocument
import com.pspdfkit.internal.model.InternalDocument

internal fun PdfDocument.toModelDocument(): InternalDocument {
    return this as InternalDocument
}
