/*
 * Holds the embedded files tab's state in a flow that the view collects. Loading files and
 * changing the theme each replace one field of the state through update. Because update applies
 * each change atomically, the two never overwrite each other's field.
 */
package com.pspdfkit.internal.views.outline.embed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pspdfkit.document.files.EmbeddedFilesProvider
import com.pspdfkit.internal.configuration.theming.OutlineViewTheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class EmbeddedFilesViewModel : ViewModel() {

    private val mutableState: MutableStateFlow<EmbeddedFilesState> = MutableStateFlow(EmbeddedFilesState())

    val state: StateFlow<EmbeddedFilesState> = mutableState.asStateFlow()

    fun loadEmbeddedFiles(provider: EmbeddedFilesProvider?, includeFileAnnotations: Boolean) {
        // Runs in viewModelScope, so a pending load is cancelled when the view model is cleared.
        viewModelScope.launch {
            val embeddedFiles = provider?.getEmbeddedFiles(includeFileAnnotations)
            mutableState.update { it.copy(embeddedFiles = embeddedFiles) }
        }
    }

    fun updateThemeConfiguration(themeConfiguration: OutlineViewTheme?) {
        mutableState.update { it.copy(themeConfiguration = themeConfiguration) }
    }
}
