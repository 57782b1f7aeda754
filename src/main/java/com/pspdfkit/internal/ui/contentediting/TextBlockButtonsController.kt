/*
 * Wires the two floating create-text-block buttons of a PdfFragment to the content editing handler
 * and keeps their placement and visibility in step with the editing mode and the page layout.
 * Construction binds the click handlers, tries to attach a mode listener to the current
 * DocumentView, and registers for document events. If no DocumentView exists yet, onDocumentLoaded
 * retries the attachment. The listener field is shared state: it guards against double
 * registration and is what dispose removes, so dispose should be called once the controller is no
 * longer used.
 */
package com.pspdfkit.internal.ui.contentediting

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.internal.views.document.DocumentView
import com.pspdfkit.listeners.DocumentListener
import com.pspdfkit.ui.PSPDFKitViews
import com.pspdfkit.ui.PdfFragment
import com.pspdfkit.ui.special_mode.controller.ContentEditingController
import com.pspdfkit.ui.special_mode.manager.ContentEditingManager

/**
 * Coordinates the visibility and interaction logic for the text block creation buttons that
 * appear when entering content editing mode.
 */
internal class TextBlockButtonsController(
    private val fragment: PdfFragment,
    private val views: PSPDFKitViews,
    private val configuration: PdfConfiguration,
) : DocumentListener {

    private val firstPageButton: FloatingActionButton?
        get() = views.mainPageCreateTextBlockButton

    private val secondPageButton: FloatingActionButton?
        get() = views.secondPageCreateTextBlockButton

    /**
     * Resolved through the second button's parent, so it is null when that button is missing or
     * its parent is not a View.
     */
    private val buttonContainer: View?
        get() = secondPageButton?.parent as? View

    private var listener: ContentEditingManager.OnContentEditingModeChangeListener? = null

    private val documentView: DocumentView?
        get() = fragment.internal.viewCoordinator.getDocumentView()

    init {
        setupButtons()
        installEditingModeListener()
        registerDocumentListener()
    }

    override fun onDocumentLoaded(document: PdfDocument) {
        installEditingModeListener()
    }

    /**
     * Any non-negative sibling index counts as two pages shown together and shows both buttons; a
     * negative index switches to single-button placement.
     */
    override fun onPageChanged(document: PdfDocument, pageIndex: Int) {
        updateButtonPlacement(fragment.getSiblingPageIndex(pageIndex) >= 0)
    }

    fun dispose() {
        fragment.removeDocumentListener(this)
        listener?.let { listener ->
            documentView?.contentEditingManager?.removeOnContentEditingModeChangeListener(listener)
        }
    }

    private fun setupButtons() {
        // The first button creates a text block on the first entry of the visible page list and
        // the second button on the last entry.
        bindButton(firstPageButton, List<Int>::first)
        bindButton(secondPageButton, List<Int>::last)
    }

    private fun bindButton(
        button: FloatingActionButton?,
        choosePageIndex: List<Int>.() -> Int,
    ) {
        button?.setOnClickListener { view -> handleButtonClick(view, choosePageIndex) }
    }

    private fun handleButtonClick(view: View, choosePageIndex: List<Int>.() -> Int) {
        val visiblePages = documentView?.visiblePages ?: return
        if (visiblePages.isEmpty()) {
            return
        }
        val pageIndex = visiblePages.choosePageIndex()
        // A negative index from the chosen entry is ignored rather than passed to the handler.
        if (pageIndex < 0) {
            return
        }
        val handler = documentView?.contentEditingHandler ?: return
        handler.createTextBlock(pageIndex)
    }

    private fun installEditingModeListener() {
        // Returning early keeps repeated document loads from adding a second listener.
        if (listener != null) {
            return
        }

        // With no DocumentView yet, the field stays null so a later onDocumentLoaded can try
        // again.
        val currentDocumentView = documentView ?: return
        val manager = currentDocumentView.contentEditingManager

        val newListener = object : ContentEditingManager.OnContentEditingModeChangeListener {
            override fun onEnterContentEditingMode(controller: ContentEditingController) {
                refreshButtonPlacement()
                views.createTextBlockButtonsContainer?.visibility = View.VISIBLE
            }

            override fun onExitContentEditingMode(controller: ContentEditingController) {
                views.createTextBlockButtonsContainer?.visibility = View.INVISIBLE
            }
        }

        manager.addOnContentEditingModeChangeListener(newListener)
        listener = newListener
    }

    private fun registerDocumentListener() {
        fragment.addDocumentListener(this)
    }

    /** Shows both buttons when more than one page is visible. */
    private fun refreshButtonPlacement() {
        val visiblePages = documentView?.visiblePages ?: return
        updateButtonPlacement(visiblePages.size > 1)
    }

    private fun updateButtonPlacement(multiPageMode: Boolean) {
        // Without a second button there is nothing to rearrange, so placement is left unchanged.
        if (secondPageButton == null) return

        buttonContainer?.visibility = if (multiPageMode) View.VISIBLE else View.GONE

        // In multi-page mode the first button moves to the start edge, otherwise to the end edge.
        // If its layout params are not FrameLayout params, the elvis return skips the assignment
        // and leaves its layout as it was.
        firstPageButton?.let { firstButton ->
            firstButton.layoutParams = (firstButton.layoutParams as? FrameLayout.LayoutParams)?.apply {
                gravity = if (multiPageMode) Gravity.START else Gravity.END
            } ?: return
        }
    }
}
