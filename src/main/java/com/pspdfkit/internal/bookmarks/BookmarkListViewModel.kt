/*
 * Holds the bookmark list's UI state as an immutable BookmarkListState in a StateFlow, and each
 * setter publishes a copy of that state with one field changed. setup builds a
 * BookmarkTextProvider from the document, context and configuration. setBookmarks then publishes
 * that provider as the metadata resolver, and the provider also receives the drawable providers
 * and the redaction preview flag. setup and each add or remove of a drawable provider read the
 * provider collection once and pass the result to the current provider on the main thread.
 */
package com.pspdfkit.internal.bookmarks

import android.content.Context
import androidx.lifecycle.ViewModel
import com.pspdfkit.bookmarks.Bookmark
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.internal.configuration.theming.OutlineViewTheme
import com.pspdfkit.internal.model.InternalDocument
import com.pspdfkit.internal.utilities.threading.disposeSafely
import com.pspdfkit.internal.views.adapters.bookmarks.BookmarkTextProvider
import com.pspdfkit.internal.views.drawables.DrawableProviderCollection
import com.pspdfkit.ui.drawable.PdfDrawableProvider
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal class BookmarkListViewModel : ViewModel() {
    /**
     * Kept apart from the text provider, so providers added before setup are still applied when
     * setup subscribes.
     */
    private val drawableProviders = DrawableProviderCollection<PdfDrawableProvider>()
    private val mutableState = MutableStateFlow(BookmarkListState())
    val state: StateFlow<BookmarkListState> = mutableState.asStateFlow()

    private var bookmarksAdapter: BookmarkTextProvider? = null

    private var drawableDisposable: Disposable? = null

    fun setup(
        context: Context,
        document: InternalDocument?,
        configuration: PdfConfiguration?,
    ) {
        // Both document and configuration are needed. If either is null the provider is dropped,
        // so later setBookmarks calls publish a null resolver and the provider calls below do
        // nothing.
        if (document != null && configuration != null) {
            bookmarksAdapter = BookmarkTextProvider(document, context, configuration)
            // apply the current drawable providers to the new adapter
            subscribeToDrawableProviders()
        } else {
            bookmarksAdapter = null
        }
    }

    fun setThemeConfiguration(themeConfiguration: OutlineViewTheme) {
        mutableState.update { it.copy(themeConfiguration = themeConfiguration) }
    }

    fun setBookmarks(bookmarks: List<Bookmark>) {
        // The resolver is read from bookmarksAdapter at this call, so setup must come first. A
        // provider made by a later setup reaches the state only with the next setBookmarks.
        mutableState.update { it.copy(bookmarks = bookmarks, bookmarkMetadataResolver = bookmarksAdapter) }
    }

    fun setCurrentPage(currentPage: Int) {
        mutableState.update { it.copy(currentPage = currentPage) }
    }

    fun setShowPageLabels(showPageLabels: Boolean) {
        mutableState.update { it.copy(showPageLabels = showPageLabels) }
    }

    fun setAddButtonEnabled(enabled: Boolean) {
        mutableState.update { it.copy(addButtonEnabled = enabled) }
    }

    fun setBookmarkAddingEnabled(enabled: Boolean) {
        mutableState.update { it.copy(bookmarkAddingEnabled = enabled) }
    }

    fun setBookmarkRenamingEnabled(enabled: Boolean) {
        mutableState.update { it.copy(bookmarkRenamingEnabled = enabled) }
    }

    fun setBookmarkEditingEnabled(enabled: Boolean) {
        mutableState.update { it.copy(bookmarkEditingEnabled = enabled) }
    }

    fun addDirtyPage(pageIndex: Int) {
        // Publishes a new set, so the state flow sees a changed state; a rerun of this lambda is
        // harmless, because it leaves the current set as it is.
        mutableState.update { currentState ->
            currentState.copy(dirtyPages = (currentState.dirtyPages + pageIndex).toMutableSet())
        }
    }

    /**
     * Sets the visibility of the parent component.
     */
    fun setParentVisible(isVisible: Boolean) {
        mutableState.update { it.copy(isParentVisible = isVisible) }
    }

    fun setAddedBookmark(bookmark: Bookmark) {
        mutableState.update { it.copy(addedBookmark = bookmark) }
    }

    fun addDrawableProvider(drawableProvider: PdfDrawableProvider) {
        drawableProviders.addDrawableProvider(drawableProvider)
        subscribeToDrawableProviders()
    }

    fun removeDrawableProvider(drawableProvider: PdfDrawableProvider) {
        drawableProviders.removeDrawableProvider(drawableProvider)
        subscribeToDrawableProviders()
    }

    fun setRedactionAnnotationPreviewEnabled(isRedactionAnnotationPreviewEnabled: Boolean) {
        // Not kept in the state: the flag goes straight to the current provider, and a provider
        // built by a later setup does not receive it.
        bookmarksAdapter?.isRedactionAnnotationPreviewEnabled = isRedactionAnnotationPreviewEnabled
    }

    private fun subscribeToDrawableProviders() {
        // The previous subscription is disposed before a new one is stored, so an older pending
        // emission cannot overwrite a newer provider list.
        drawableDisposable = drawableDisposable.disposeSafely()
        // take(1) ends the subscription after the first emission, so later changes in the
        // collection reach the provider only through the next add, remove or setup.
        drawableDisposable =
            drawableProviders
                .observeProviders()
                .observeOn(AndroidSchedulers.mainThread())
                .take(1)
                .subscribe { pdfDrawableProviders ->
                    bookmarksAdapter?.setDrawableProviders(pdfDrawableProviders)
                }
    }
}
