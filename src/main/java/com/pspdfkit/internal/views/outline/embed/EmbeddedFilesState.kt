/*
 * Immutable tab state: files default to an empty list, and become null when no provider is given.
 */
package com.pspdfkit.internal.views.outline.embed

import com.pspdfkit.document.files.EmbeddedFile
import com.pspdfkit.internal.configuration.theming.OutlineViewTheme

internal data class EmbeddedFilesState(
    val embeddedFiles: List<EmbeddedFile>? = emptyList(),
    val themeConfiguration: OutlineViewTheme? = null,
)
