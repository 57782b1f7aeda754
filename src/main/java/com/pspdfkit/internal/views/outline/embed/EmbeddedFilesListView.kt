/*
 * Shows a document's embedded files as a Compose list inside an outline tab. The view takes a view
 * model from the hosting activity and renders its state flow through EmbeddedFilesComposable. Taps
 * are forwarded to the listener passed in. Document and theme changes arrive through
 * updateDocument and applyTheme, which only push data into the view model, and the Compose content
 * recomposes when that state changes.
 */
package com.pspdfkit.internal.views.outline.embed

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import com.pspdfkit.R
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.document.files.EmbeddedFile
import com.pspdfkit.internal.configuration.theming.OutlineViewTheme
import com.pspdfkit.internal.model.InternalDocument
import com.pspdfkit.internal.ui.composables.ComposeViewUtils
import com.pspdfkit.internal.utilities.ResourceUtils
import com.pspdfkit.internal.views.outline.OutlineTab
import io.nutrient.presentation.utils.viewmodel.ViewModelFactory

/** An Embedded tab, implemented as a UI compose view list. Fills the whole container by default. */
internal class EmbeddedFilesListView(context: Context, private val onItemTappedListener: OutlineTab.ItemTappedListener<EmbeddedFile>) :
    OutlineTab<EmbeddedFile>(context) {

    /**
     * The key is this view's hash code, so each view instance gets its own view model in the
     * activity's store. The context must be a ComponentActivity, otherwise the cast throws.
     */
    private val viewModel =
        ViewModelProvider(
            context as ComponentActivity,
            ViewModelFactory(::createViewModel),
        )[hashCode().toString(), EmbeddedFilesViewModel::class.java]

    init {
        val embeddedFilesContainer = ComposeViewUtils.createComposeView(context = context)

        embeddedFilesContainer.setContent {
            val state = viewModel.state.collectAsState()

            // Remembered per view, so the click lambda is not rebuilt on every recomposition.
            val onItemClick = remember(this) { { file: EmbeddedFile -> onItemTappedListener.onItemTapped(this, file) } }

            EmbeddedFilesComposable(
                state = state.value,
                onFileClick = onItemClick,
                modifier = Modifier.fillMaxSize(),
            )
        }

        addView(embeddedFilesContainer)
    }

    private fun createViewModel() = EmbeddedFilesViewModel()

    override val title: String
        get() = ResourceUtils.getString(context, R.string.pspdf__embedded)

    override val tabButtonId: Int
        get() = R.id.pspdf__menu_pdf_outline_embedded_documents

    override fun updateDocument(document: InternalDocument?, configuration: PdfConfiguration?) {
        // File annotations are always included. A null document passes a null provider, which sets
        // the list to null.
        viewModel.loadEmbeddedFiles(document?.embeddedFilesProvider, includeFileAnnotations = true)
    }

    override fun applyTheme(themeConfiguration: OutlineViewTheme?) {
        viewModel.updateThemeConfiguration(themeConfiguration)
    }
}
