/*
 * Holds the document info screen's state in a StateFlow and its icons in a second flow.
 * loadDocument stores the document and builds the item groups. toggleEditingMode either enters
 * editing or, on exit, writes every item back into the document and saves it in viewModelScope.
 * Registered mode-change listeners can cancel either change by returning true, save listeners are
 * called after the save coroutine runs, and save exceptions go through ErrorHandler into
 * isSavedFailed. reset restores the default state but keeps the loaded document.
 */
package com.pspdfkit.internal.documentinfo

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pspdfkit.compose.theme.UiIconScheme
import com.pspdfkit.document.PageBinding
import com.pspdfkit.internal.configuration.theming.OutlineViewTheme
import com.pspdfkit.internal.model.InternalDocument
import com.pspdfkit.internal.ui.documentinfo.DocumentInfoItem
import com.pspdfkit.internal.ui.documentinfo.PageBindingDocumentInfoItem
import com.pspdfkit.internal.utilities.ListenerList
import com.pspdfkit.ui.documentinfo.OnDocumentInfoViewModeChangeListener
import com.pspdfkit.ui.documentinfo.OnDocumentInfoViewSaveListener
import io.nutrient.presentation.theme.getDefaultUiIcons
import io.nutrient.presentation.theme.getDocumentInfoIconScheme
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Holds the state of the document info view. */
internal class DocumentInfoViewModel : ViewModel() {

    /**
     * Null until loadDocument runs; while it is null, saveDocument and applyInfoItem return
     * without doing anything.
     */
    private var document: InternalDocument? = null

    /**
     * Only this class writes to it; callers read the same values through state.
     */
    private val mutableState: MutableStateFlow<DocumentInfoState> = MutableStateFlow(DocumentInfoState())

    /** The state of the document info viewer. */
    val state: StateFlow<DocumentInfoState> = mutableState.asStateFlow()

    private val _iconScheme: MutableStateFlow<UiIconScheme> =
        MutableStateFlow(getDefaultUiIcons())

    /** The icon scheme for the document info view. */
    val iconScheme: StateFlow<UiIconScheme> = _iconScheme.asStateFlow()

    private val modeChangeListeners: ListenerList<OnDocumentInfoViewModeChangeListener> = ListenerList()
    private val saveListeners: ListenerList<OnDocumentInfoViewSaveListener> = ListenerList()
    /**
     * Passed to launch in saveDocument, so an exception thrown while saving is logged and marked
     * as a failed save instead of propagating.
     */
    private val exceptionHandler: CoroutineExceptionHandler = ErrorHandler()

    /**
     * Preload document data into document info view.
     * @param pdfDocument A document that should be loaded.
     */
    fun loadDocument(context: Context, pdfDocument: InternalDocument) {
        this.document = pdfDocument

        // Only isReadOnly and items change; isInEditingMode and isSavedFailed keep their current
        // values.
        mutableState.update {
            it.copy(
                isReadOnly = pdfDocument.isReadOnly,
                items = buildDocumentInfoGroups(context, pdfDocument),
            )
        }
    }

    /**
     * Update icons for the theme configuration.
     */
    fun applyThemeConfiguration(themeConfiguration: OutlineViewTheme) {
        _iconScheme.update {
            // The generated scheme goes into the first positional parameter of copy, and the other
            // fields keep their current values.
            it.copy(
                getDocumentInfoIconScheme(
                    themeConfiguration.lockIcon,
                    themeConfiguration.editIcon,
                    themeConfiguration.moreIcon,
                    themeConfiguration.addIcon,
                    themeConfiguration.deleteIcon,
                ),
            )
        }
    }

    /**
     * Toggles the document info view in and out of editing mode.
     */
    fun toggleEditingMode(context: Context) {
        // The exit path: apply the edited values, then save.
        if (state.value.isInEditingMode) {
            if (!modeChangeListeners.isEmpty()) {
                // If listeners finished this event we should return
                // and don't exit edit mode.
                for (listener in modeChangeListeners) {
                    // The first listener that returns true ends the loop, so later listeners are
                    // not called and the view stays in editing mode.
                    if (listener.onDocumentInfoViewEditingModeExit()) {
                        return
                    }
                }
            }

            // Update internal document with changes made from input fields.
            state.value.items.forEach { group ->
                group.items.forEach { item ->
                    applyInfoItem(context, item)
                }
            }

            // saveDocument leaves editing mode itself, synchronously when the document is
            // read-only and otherwise after the save coroutine finishes.
            saveDocument()
        } else {
            if (!modeChangeListeners.isEmpty()) {
                for (listener in modeChangeListeners) {
                    // Entering editing mode can be cancelled in the same way as leaving it.
                    if (listener.onDocumentInfoViewEditingModeEnter()) {
                        return
                    }
                }
            }

            // Clears any failure flag left over from an earlier save.
            mutableState.update { it.copy(isInEditingMode = true, isSavedFailed = false) }
        }
    }

    fun reset() {
        mutableState.update {
            // Only the state is replaced; the document field still holds the last loaded document.
            DocumentInfoState()
        }
    }

    private fun saveDocument() {
        if (state.value.isReadOnly) {
            // The metadata has already been changed in memory by applyInfoItem at this point; only
            // the save is skipped.
            mutableState.update { it.copy(isInEditingMode = false, isSavedFailed = true) }
            Log.w("PSPDF.DocumentInfoVM", "Trying to save readonly document from DocumentInfo screen.")
            return
        }

        val document = document ?: return
        viewModelScope.launch(exceptionHandler) {
            // Save listeners run after saveIfModified returns, whatever its result. If it throws,
            // the listeners and the state update below are skipped and ErrorHandler sets the state
            // instead.
            val saved = document.saveIfModified()
            for (listener in saveListeners) {
                listener.onDocumentInfoChangesSaved(document)
            }
            mutableState.update { it.copy(isInEditingMode = false, isSavedFailed = !saved) }
        }
    }

    /**
     * Updates current document metadata with input from document info items.
     */
    private fun applyInfoItem(context: Context, infoItem: DocumentInfoItem) {
        val document = document ?: return

        // If the document has no metadata, the item is ignored.
        val metadata = document.getPdfMetadata() ?: return

        when (infoItem.type) {
            DocumentInfoItem.Type.TITLE -> metadata.setTitle(infoItem.getLabelValue(context))

            DocumentInfoItem.Type.AUTHOR -> metadata.setAuthor(infoItem.getLabelValue(context))

            DocumentInfoItem.Type.SUBJECT -> metadata.setSubject(infoItem.getLabelValue(context))

            DocumentInfoItem.Type.KEYWORDS -> {
                val keywordString = infoItem.getLabelValue(context)

                // Splits only on a comma followed by one whitespace character, so "a,b" stays a
                // single keyword. For "a, , b, " the split gives ["a", "", "b", ""], and the last
                // non-empty index is 2.
                val keywords: List<String> = keywordString.split(",\\s".toRegex())
                val lastWithContentIndex = keywords.indexOfLast { it.isNotEmpty() }

                // split always returns at least one element, so the index check decides the
                // result. The example above keeps take(3) = ["a", "", "b"], while an empty string
                // gives [""] with index -1 and clears the keywords.
                if (keywords.isNotEmpty() && lastWithContentIndex >= 0) {
                    metadata.keywords = keywords.take(lastWithContentIndex + 1)
                } else {
                    metadata.keywords = emptyList()
                }
            }

            DocumentInfoItem.Type.PAGE_BINDING -> {
                // Relies on every PAGE_BINDING item being a PageBindingDocumentInfoItem.
                val pageBinding: PageBinding = (infoItem as PageBindingDocumentInfoItem).pageBinding
                // If the value is UNKNOWN, nothing is written and the document's binding stays
                // unchanged.
                if (pageBinding != PageBinding.UNKNOWN) {
                    this.document?.setPageBinding(pageBinding)
                }
            }

            else -> {}
        }
    }

    fun addModeChangeListener(listener: OnDocumentInfoViewModeChangeListener) {
        modeChangeListeners.add(listener)
    }

    fun removeModeChangeListener(listener: OnDocumentInfoViewModeChangeListener) {
        modeChangeListeners.remove(listener)
    }

    fun addSaveListener(listener: OnDocumentInfoViewSaveListener) {
        saveListeners.add(listener)
    }

    fun removeSaveListener(listener: OnDocumentInfoViewSaveListener) {
        saveListeners.remove(listener)
    }

    /**
     * Handle exceptions that happen in coroutine scope.
     */
    private inner class ErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        /**
         * Called for an uncaught exception in the save coroutine. It leaves editing mode and flags
         * the failure so the UI can show it.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.w("PSPDF.DocumentInfoVM", "Couldn't save document.", exception)
            mutableState.update { it.copy(isInEditingMode = false, isSavedFailed = true) }
        }
    }
}
