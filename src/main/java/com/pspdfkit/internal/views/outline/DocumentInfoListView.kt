/*
 * Shows document information as an outline tab, drawn by a Compose view and backed by a
 * DocumentInfoViewModel held in the hosting activity's ViewModelProvider. Each listener is stored
 * in a local list and also registered on the view model. When a non-null document is set, the
 * stored listeners are registered again before the document loads. A null document resets the view
 * model instead. The Compose content rebuilds its theme from the view model's icon scheme and
 * renders the view model's state along with an editing-mode toggle.
 */
package com.pspdfkit.internal.views.outline

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pspdfkit.R
import com.pspdfkit.compose.theme.SdkTheme
import com.pspdfkit.compose.theme.localPdfUiScheme
import com.pspdfkit.compose.theme.uiColors
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.internal.configuration.theming.OutlineViewTheme
import com.pspdfkit.internal.documentinfo.DocumentInfoViewModel
import com.pspdfkit.internal.model.InternalDocument
import com.pspdfkit.internal.ui.composables.createComposeView
import com.pspdfkit.internal.ui.documentinfo.DocumentInfoView
import com.pspdfkit.internal.utilities.ListenerList
import com.pspdfkit.internal.utilities.ResourceUtils
import com.pspdfkit.internal.utilities.ThemeUtils
import com.pspdfkit.ui.documentinfo.OnDocumentInfoViewModeChangeListener
import com.pspdfkit.ui.documentinfo.OnDocumentInfoViewSaveListener
import io.nutrient.presentation.documentinfo.DocumentInfoComposable
import io.nutrient.presentation.utils.viewmodel.ViewModelFactory

/**
 * Creator passed to ViewModelFactory. The provider calls it only when no view model is yet stored
 * under the requested key.
 */
private fun DocumentInfoListView_createViewModel(): DocumentInfoViewModel {
    return (DocumentInfoViewModel())
}

/**
 * @suppress
 */
internal class DocumentInfoListView(context: Context) : OutlineTab<DocumentInfoView>(context) {
    /**
     * Lives in the activity's ViewModelStore, not in this view, so its lifetime follows the store.
     */
    private val viewModel: DocumentInfoViewModel

    /**
     * Local copy of the registered listeners, so setDocument can register them on the view model
     * again.
     */
    private val modeChangeListeners: ListenerList<OnDocumentInfoViewModeChangeListener> = ListenerList()

    private val saveListeners: ListenerList<OnDocumentInfoViewSaveListener> = ListenerList()

    init {

        // The cast throws if the context is not a ComponentActivity, so this view needs an
        // activity context directly.
        val activity = context as ComponentActivity
        val documentInfoViewModelFactory = ViewModelFactory(::DocumentInfoListView_createViewModel)
        // The key comes from this instance's hashCode, so each view instance asks the activity's
        // store for its own view model entry.
        val documentInfoViewModelKey = hashCode().toString()
        viewModel = ViewModelProvider(activity, documentInfoViewModelFactory)[documentInfoViewModelKey, DocumentInfoViewModel::class.java]
        // The Compose view is themed with the outline view style attribute, falling back to
        // PSPDFKit_OutlineView. It fills the width and wraps its height.
        addView(
            createComposeView(
                ContextThemeWrapper(
                    context,
                    ThemeUtils.resolveStyleAttribute(
                        context,
                        R.attr.pspdf__outlineViewStyle,
                        R.style.PSPDFKit_OutlineView,
                    ),
                ),
            ) {
                val colors = uiColors
                // Collection follows the lifecycle, so icon scheme updates stop while the
                // lifecycle is below STARTED.
                val iconScheme by viewModel.iconScheme.collectAsStateWithLifecycle()
                // The theme is rebuilt whenever the icon scheme changes.
                val sdkTheme by remember(iconScheme) { mutableStateOf(SdkTheme(colors, iconScheme)) }
                CompositionLocalProvider(localPdfUiScheme provides sdkTheme) {
                    // Unlike the icon scheme, the state is collected without regard to the
                    // lifecycle.
                    val state by viewModel.state.collectAsState()
                    // The toggle lambda is remembered, keyed on this view and the context, so it
                    // keeps the same identity across recompositions.
                    DocumentInfoComposable(
                        Modifier.fillMaxSize(),
                        state,
                        remember(this@DocumentInfoListView, context) { { viewModel.toggleEditingMode(context) } },
                    )
                }
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
    }

    /**
     * The listener is removed from both places, so a later setDocument does not register it again.
     */
    fun removeModeChangeListener(listener: OnDocumentInfoViewModeChangeListener) {
        modeChangeListeners.remove(listener)
        viewModel.removeModeChangeListener(listener)
    }

    override val title: String
        get() = ResourceUtils.getString(context, R.string.pspdf__document_info)

    override val tabButtonId: Int
        get() = R.id.pspdf__menu_pdf_outline_view_document_info

    override fun setDocument(document: InternalDocument?, configuration: PdfConfiguration?) {
        if (document != null) {
            // Stored listeners are registered again before loading, so they are attached when the
            // load starts.
            modeChangeListeners.forEach { viewModel.addModeChangeListener(it) }
            saveListeners.forEach { viewModel.addSaveListener(it) }
            viewModel.loadDocument(context, document)
        } else {
            // A null document clears the view model rather than loading anything.
            viewModel.reset()
        }
    }

    fun removeSaveListener(listener: OnDocumentInfoViewSaveListener) {
        saveListeners.remove(listener)
        viewModel.removeSaveListener(listener)
    }

    override fun applyThemeConfiguration(themeConfiguration: OutlineViewTheme) {
        // Passes the theme straight to the view model. The call is deprecated, hence the
        // suppression.
        @Suppress("DEPRECATION") viewModel.applyThemeConfiguration(themeConfiguration)
    }

    /**
     * The listener is also kept locally so setDocument can register it again for each new
     * document.
     */
    fun addModeChangeListener(listener: OnDocumentInfoViewModeChangeListener) {
        modeChangeListeners.add(listener)
        viewModel.addModeChangeListener(listener)
    }

    fun addSaveListener(listener: OnDocumentInfoViewSaveListener) {
        saveListeners.add(listener)
        viewModel.addSaveListener(listener)
    }
}
