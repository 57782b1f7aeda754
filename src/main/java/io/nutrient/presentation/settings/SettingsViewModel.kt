/*
 * Holds the settings screen state in a StateFlow and tracks whether edits differ from the options
 * it was initialised with. init must run first: it normalises the incoming options, records them
 * as the baseline and builds the theme; updateOptions then swaps options and recomputes
 * saveEnabled against that baseline.
 */
package io.nutrient.presentation.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.pspdfkit.configuration.page.PageLayoutMode
import com.pspdfkit.configuration.page.PageScrollMode
import com.pspdfkit.configuration.settings.SettingsMenuItemType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class SettingsViewModel : ViewModel() {

    private val mutableState = MutableStateFlow(SettingsState())
    private val state = mutableState.asStateFlow()
    /**
     * Baseline for saveEnabled; starts as the default SettingsState options and is replaced in
     * init.
     */
    private var originalSettingsOptions = state.value.options

    fun getState() = state

    fun init(
        settingsOptions: SettingsOptions,
        currentOptions: SettingsOptions?,
        context: Context
    ) {
        // Mutates the caller's settingsOptions in place; currentOptions is not normalised.
        settingsOptions.apply {
            // A custom timeout such as 30000 ms is neither sentinel, so the screen-awake item is
            // hidden.
            if (!shouldShowScreenTimeoutSwitch(screenTimeoutMillis)) {
                visibleItems.remove(SettingsMenuItemType.SCREEN_AWAKE)
            }
            preventUiReflectingIncompatibleModes(this)
        }

        // Ensure the state is synced to Settings
        val options = currentOptions ?: settingsOptions
        originalSettingsOptions = settingsOptions
        // Retries until no other update lands between the read and compareAndSet, so concurrent
        // writers don't lose changes.
        do {
            val oldState = mutableState.value
            val newState = state.value.copy(
                options = options,
                saveEnabled = !originalSettingsOptions.compare(options),
                theme = SettingsThemeConfiguration(context)
            )
        } while (!mutableState.compareAndSet(oldState, newState))
    }

    fun updateOptions(settingsOptions: SettingsOptions) {
        do {
            val oldState = mutableState.value
            val newState = state.value.copy(
                options = settingsOptions,
                saveEnabled = !originalSettingsOptions.compare(settingsOptions)
            )
        } while (!mutableState.compareAndSet(oldState, newState))
    }

    companion object {
        /**
         * Ignores modelClass and extras and always builds a SettingsViewModel cast to the
         * requested type.
         */
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(
                modelClass: Class<T>,
                extras: CreationExtras
            ): T {
                @Suppress("UNCHECKED_CAST")
                return SettingsViewModel() as T
            }
        }
    }

    private fun shouldShowScreenTimeoutSwitch(screenTimeoutMillis: Long): Boolean =
        screenTimeoutMillis == TIMEOUT_DEFAULT || screenTimeoutMillis == TIMEOUT_INFINITE

    /**
     * Continuous scrolling forces AUTO layout; per-page options keep their layout mode.
     */
    private fun preventUiReflectingIncompatibleModes(options: SettingsOptions) {
        options.takeIf { it.scrollMode == PageScrollMode.CONTINUOUS }?.layoutMode =
            PageLayoutMode.AUTO
    }
}
