/*
 * Keeps a single popup toolbar visible over a PDF fragment: the text-selection toolbar, a one-item
 * paste toolbar, or any toolbar passed to showToolbar. The popupToolbar field tracks the visible
 * one, so showing another toolbar dismisses it first. A 150 ms main-thread timer can bring it back
 * later. Drag-status callbacks from the selection page handler hide the text-selection toolbar
 * while a handle is dragged and re-show it once dragging stops. Both toolbars are built lazily on
 * first use.
 */
package com.pspdfkit.internal.views.document

import android.graphics.PointF
import com.pspdfkit.R
import com.pspdfkit.internal.annotations.clipboard.CopyPasteManager
import com.pspdfkit.internal.annotations.clipboard.CopyPasteManagerProvider
import com.pspdfkit.internal.specialMode.handler.TextSelectionHandler
import com.pspdfkit.internal.utilities.threading.disposeSafely
import com.pspdfkit.internal.views.page.handler.TextSelectionPageHandler.HandleDragStatus
import com.pspdfkit.internal.views.page.handler.TextSelectionPageHandler.OnDragStatusChangeListener
import com.pspdfkit.listeners.OnPreparePopupToolbarListener
import com.pspdfkit.ui.PdfFragment
import com.pspdfkit.ui.PopupToolbar
import com.pspdfkit.ui.toolbar.popup.PdfTextSelectionPopupToolbar
import com.pspdfkit.ui.toolbar.popup.PopupToolbarMenuItem
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

internal class TextSelectionToolbarController(
    private val fragment: PdfFragment,
    private val copyPasteManagerProvider: CopyPasteManagerProvider,
) : OnDragStatusChangeListener {
    /**
     * Built once and reused for every paste prompt. dismissPopupToolbar compares against this
     * instance to decide whether to clear popupToolbar.
     */
    private val popupToolbarLazy = lazy { buildPopupToolbar() }
    private val pasteToolbar: PopupToolbar
        get() = popupToolbarLazy.value

    /**
     * Yields null when the configuration disables the text-selection popup toolbar. Lazy caches
     * that result, so the configuration is read only on first access.
     */
    private val textSelectionToolbarLazy = lazy { createTextSelectionToolbar() }
    private val textSelectionToolbar: PdfTextSelectionPopupToolbar?
        get() = textSelectionToolbarLazy.value

    private var prepareToolbarListener: OnPreparePopupToolbarListener? = null
    private var popupToolbar: PopupToolbar? = null
    /**
     * Holds the timer subscription from scheduleToolbarShow. Disposing it cancels a pending
     * re-show.
     */
    private var pendingDismiss: Disposable? = null
    private var dragStatus = HandleDragStatus.NO_DRAG

    fun createPopupToolbar() = PopupToolbar(fragment)

    fun setPrepareToolbarListener(prepareToolbarListener: OnPreparePopupToolbarListener?) {
        this.prepareToolbarListener = prepareToolbarListener
    }

    fun dismissPopupToolbar() {
        // Cancels any scheduled re-show first, so a timer cannot bring the toolbar back right
        // after this dismissal. Only the paste toolbar reference is cleared, and any other toolbar
        // stays in popupToolbar.
        pendingDismiss.disposeSafely()
        popupToolbar?.let {
            it.dismiss()
            if (it == pasteToolbar) {
                this.popupToolbar = null
            }
        }
    }

    fun scheduleToolbarShow() {
        pendingDismiss.disposeSafely()
        // A repeat call within 150 ms disposes the earlier timer, so only the last call reaches
        // showToolbarAgain.
        pendingDismiss = Completable.timer(150, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .subscribe { showToolbarAgain() }
    }

    fun showTextSelectionToolbar(textSelectionSpecialModeHandler: TextSelectionHandler) {
        // Prepare the toolbar.
        textSelectionToolbar?.apply {
            bindController(textSelectionSpecialModeHandler)
            prepareToolbarListener?.onPrepareTextSelectionPopupToolbar(this)
        }?.also {
            // The previous toolbar is dismissed even during a drag. popupToolbar is reassigned
            // only when no handle is being dragged, so during a drag it still points at the
            // dismissed toolbar.
            popupToolbar?.dismiss()

            // We don't want to show the selection toolbar while a handle is being dragged.
            if (dragStatus == HandleDragStatus.NO_DRAG) {
                it.showForSelectedText()
                popupToolbar = it
            }
        }
    }

    fun dismissCurrentToolbar() {
        popupToolbar?.dismiss()
        popupToolbar = null
    }

    fun showCopyPasteToolbar(pageIndex: Int, x: Float, y: Float) {
        // Nothing is shown when no manager is available, the clipboard has nothing to paste, or
        // copy-paste is disabled in the configuration.
        copyPasteManagerProvider.copyPasteManager?.let { copyPasteManager ->
            if (copyPasteManager.canPaste() && fragment.configuration.isCopyPasteEnabled) {
                // The listener is replaced on each call, so a click pastes onto the page and point
                // of this latest request.
                pasteToolbar.setOnPopupToolbarItemClickedListener { item ->
                    onCopyPasteMenuItemClicked(copyPasteManager, x, y, pageIndex, item)
                }
                showToolbar(pasteToolbar, pageIndex, x, y)
            }
        }
    }

    fun showToolbar(toolbar: PopupToolbar, pageIndex: Int, x: Float, y: Float) {
        // Dismisses and clears the current toolbar before showing the new one, so at most one
        // toolbar is tracked at a time.
        dismissCurrentToolbar()
        toolbar.show(pageIndex, x, y)
        popupToolbar = toolbar
    }

    // TextSelectionPageHandler.OnDragStatusChangeListener
    override fun onDragStatusChanged(newDragStatus: HandleDragStatus) {
        textSelectionToolbar?.run {
            // Both dragging states dismiss the toolbar and record the state. Any other status
            // re-shows it for the current selection and resets to NO_DRAG. When the toolbar is
            // disabled the block never runs and dragStatus stays unchanged.
            dragStatus = when (newDragStatus) {
                HandleDragStatus.DRAGGING_LEFT -> {
                    dismiss()
                    HandleDragStatus.DRAGGING_LEFT
                }
                HandleDragStatus.DRAGGING_RIGHT -> {
                    dismiss()
                    HandleDragStatus.DRAGGING_RIGHT
                }
                else -> {
                    showForSelectedText()
                    HandleDragStatus.NO_DRAG
                }
            }
        }
    }

    private fun buildPopupToolbar(): PopupToolbar = createPopupToolbar().apply {
        setMenuItems(
            listOf(
                PopupToolbarMenuItem(
                    R.id.pspdf__text_selection_toolbar_item_paste_annotation,
                    R.string.pspdf__paste,
                ),
            ),
        )
    }

    private fun createTextSelectionToolbar(): PdfTextSelectionPopupToolbar? {
        return if (!fragment.configuration.isTextSelectionPopupToolbarEnabled) {
            null
        } else {
            PdfTextSelectionPopupToolbar(fragment)
        }
    }

    private fun onCopyPasteMenuItemClicked(copyPasteManager: CopyPasteManager, x: Float, y: Float, pageIndex: Int, item: PopupToolbarMenuItem): Boolean {
        // canPaste is checked again because clipboard contents may have changed since the toolbar
        // was shown. The toolbar closes whether or not a paste happened, and true is returned for
        // every item id.
        if (item.id == R.id.pspdf__text_selection_toolbar_item_paste_annotation) {
            if (copyPasteManager.canPaste()) {
                copyPasteManager.paste(pageIndex, PointF(x, y)).subscribe()
            }
            pasteToolbar.dismiss()
        }
        return true
    }

    private fun showToolbarAgain() {
        popupToolbar?.run {
            // The text-selection toolbar is shown again for the current selection. Any other
            // tracked toolbar is re-shown through showAgain.
            if (this is PdfTextSelectionPopupToolbar) {
                showForSelectedText()
            } else {
                showAgain()
            }
        }
    }
}
