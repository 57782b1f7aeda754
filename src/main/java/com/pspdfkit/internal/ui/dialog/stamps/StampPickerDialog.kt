package com.pspdfkit.internal.ui.dialog.stamps

import android.app.Dialog
import android.graphics.PointF
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.pspdfkit.R
import com.pspdfkit.annotations.stamps.StampPickerItem
import com.pspdfkit.internal.utilities.ViewUtils
import kotlinx.coroutines.launch

/**
 * A dialog that presents a list of preset and custom stamps to select from.
 */
internal class StampPickerDialog : AppCompatDialogFragment() {

    private var listener: StampSelectionListener? = null

    private var items: List<StampPickerItem> = emptyList()

    private var stampPickerView: StampPickerView? = null

    /**
     * Reads the latest state snapshot and throws if called before onCreateDialog has set the view
     * model.
     */
    val columnCount: Int
    get() = viewmodel.state().value.getColumnCount()

    val position: PointF
    get() = viewmodel.state().value.getPosition()

    private lateinit var viewmodel: StampPickerViewModel

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Scoped to the activity, so the state outlives this fragment across recreation and is
        // shared with anything else in that activity using the same view model.
        viewmodel = ViewModelProvider(requireActivity(), StampPickerViewModel.StampsViewModelFactory.provideFactory()).get(StampPickerViewModel::class.java)
        // Collection only starts once the lifecycle reaches STARTED, after setupDialog has built
        // the view, so the first emission reaches the picker.
        observeState()

        setStyle(STYLE_NO_FRAME, R.style.PSPDFKit_Dialog_Light_Panel_Dim)

        val dialog = super.onCreateDialog(savedInstanceState)

        dialog.setCancelable(true)
        return dialog
    }

    override fun onStart() {
        super.onStart()

        dialog?.let { dialog ->
            if (dialog.window == null) {
                // Without a window there is nothing to size, so layout setup is skipped.
                return
            }

            val typedArray = StampPickerView.obtainStyledAttributes(
                requireContext()
            )
            val pickerMaxHeight = typedArray.getDimensionPixelSize(
                R.styleable.pspdf__StampPicker_pspdf__maxHeight, ViewUtils.dpToPx(
                    requireContext(), 560
                )
            )
            val pickerMaxWidth = typedArray.getDimensionPixelSize(
                R.styleable.pspdf__StampPicker_pspdf__maxWidth, ViewUtils.dpToPx(
                    requireContext(), 480
                )
            )
            typedArray.recycle()

            val displaySize = resources.displayMetrics
            val displaySmallerThanMenu = displaySize.widthPixels < pickerMaxWidth
            val displayShorterThanMenu = displaySize.heightPixels < pickerMaxHeight
            // -1 is MATCH_PARENT. With a 480dp max width on a 400dp-wide display, the window fills
            // the screen; otherwise it is capped at the max size.
            val fullWidth = if (displaySmallerThanMenu) -1 else pickerMaxWidth
            // A narrow display also forces full height, even when it is tall enough.
            val fullHeight = if (displaySmallerThanMenu || displayShorterThanMenu) -1 else pickerMaxHeight

            dialog.window?.setLayout(fullWidth, fullHeight)
            // The two flags use distinct bits, so the sum equals Gravity.CENTER.
            dialog.window?.setGravity(Gravity.CENTER_VERTICAL + Gravity.CENTER_HORIZONTAL)
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            // Fullscreen mode follows width only; a short but wide display fills the height
            // without switching the view to fullscreen.
            stampPickerView?.setFullscreen(displaySmallerThanMenu)
        }
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)

        stampPickerView = StampPickerView(
            requireContext(), viewmodel.state().value.isCompact(),
            object : StampPickerView.Listener {
                override fun onStampSelected(stampType: StampPickerItem, openCustomStampCreator: Boolean) {
                    // The flag is stored in the view model before the listener runs, so it
                    // survives recreation.
                    viewmodel.setOpenCustomStampCreator(openCustomStampCreator)
                    listener?.onStampSelected(stampType, openCustomStampCreator)
                }

                // Closing first backs out of the custom stamp creator; only a second request
                // dismisses the dialog.
                override fun onCloseRequested() {
                    stampPickerView?.let { view ->
                        if (view.isCustomStampCreatorVisible()) {
                            view.hideCustomStampCreator()
                        } else {
                            this@StampPickerDialog.dismiss()
                        }
                    }
                }
            })

        // Non-null here because it was assigned just above.
        dialog.setContentView(stampPickerView!!)
    }

    /**
     * Observes the state of the view model.
     */
    private fun observeState() {
        lifecycleScope.launch {
            // The repeatOnLifecycle launches the block in a new coroutine every time the
            // lifecycle reaches the given state and cancels that coroutine when the lifecycle
            // drops below it, spawning new ones again when the state is reached again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewmodel.state().collect { state ->
                        items = state.getItems()
                        stampPickerView?.setItems(state.getItems())
                    }
                }
                launch {
                    viewmodel.customStamp().collect { stamp ->
                        stamp?.let { stampPickerView?.setCustomStampAnnotation(it) }
                    }
                }
            }
        }
    }

    fun selectCustomStamp(customStampAnnotation: StampPickerItem?) {
        viewmodel.selectCustomStamp(customStampAnnotation)
    }

    /**
     * Returns null when the view has not been created yet.
     */
    fun dismissStampPicker(): Unit? = stampPickerView?.dismissView()

    /**
     * Listener for handling stamp selection events.
     */
    internal interface StampSelectionListener {

        /**
         * Called when a stamp was selected.
         *
         * @param stampType The selected item.
         * @param openCustomStampCreator Whether the custom stamp creator should be opened.
         */
        fun onStampSelected(stampType: StampPickerItem, openCustomStampCreator: Boolean)
    }

    companion object {

        private const val FRAGMENT_TAG = "com.pspdfkit.ui.dialog.stamps.StampPickerDialog.FRAGMENT_TAG"

        /**
         * Search for an already showing dialog and return it.
         *
         * @param fragmentManager FragmentManager used to find the dialog.
         * @return An instance if a dialog is already showing, null if there is no dialog at this moment.
         */
        @JvmStatic
        fun findByTag(fragmentManager: FragmentManager): StampPickerDialog? {
            return fragmentManager.findFragmentByTag(FRAGMENT_TAG) as StampPickerDialog?
        }

        /**
         * Looks for an existing instance of the StampPickerDialog and sets the listener on it if one is found.
         *
         * @param fragmentManager FragmentManager to use.
         * @param listener Listener that will receive all selection events.
         * @return An instance of the dialog just found or `null` if nothing was found.
         */
        @JvmStatic
        fun findAndSetListener(
            fragmentManager: FragmentManager,
            listener: StampSelectionListener
        ): StampPickerDialog? {
            return findByTag(fragmentManager)?.apply {
                // The listener is a plain field and is not saved, so after recreation it is null
                // until set again here.
                this.listener = listener
            }
        }

        private fun findOrCreate(
            fragmentManager: FragmentManager
        ): StampPickerDialog {
            return findByTag(fragmentManager) ?: StampPickerDialog().apply {
                arguments = Bundle()
            }
        }

        /**
         * Shows the stamp picker dialog if not already visible.
         */
        @JvmStatic
        fun showWithListener(
            fragmentManager: FragmentManager,
            listener: StampSelectionListener
        ): StampPickerDialog {
            val dialog = findOrCreate(fragmentManager).apply { this.listener = listener }

            // A dialog found by tag is already added; it only gets the new listener and is not
            // shown twice.
            if (!dialog.isAdded) {
                dialog.show(
                    fragmentManager,
                    FRAGMENT_TAG
                )
            }

            return dialog
        }
    }
}
