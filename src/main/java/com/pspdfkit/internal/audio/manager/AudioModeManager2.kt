package com.pspdfkit.internal.audio.manager

import com.pspdfkit.internal.utilities.ListenerList
import com.pspdfkit.ui.audio.AudioModeListeners
import com.pspdfkit.ui.audio.AudioPlaybackController
import com.pspdfkit.ui.audio.AudioRecordingController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Manages audio mode listeners and dispatches audio mode changes to them
 * on the main thread.
 */
internal class AudioModeManager2 : AudioModeListeners {

    /**
     * Listeners are read only inside the dispatch coroutines. The set notified is the one present
     * when the coroutine runs, not when dispatch was called.
     */
    private val playbackListeners: ListenerList<AudioModeListeners.AudioPlaybackModeChangeListener> = ListenerList<AudioModeListeners.AudioPlaybackModeChangeListener>()
    private val recordingListeners: ListenerList<AudioModeListeners.AudioRecordingModeChangeListener> = ListenerList<AudioModeListeners.AudioRecordingModeChangeListener>()

    /**
     * Adds a listener to know when PSPDFKit enters and exits the audio playback mode.
     *
     * @param listener The [AudioPlaybackModeChangeListener] to add.
     */
    override fun addAudioPlaybackModeChangeListener(listener: AudioModeListeners.AudioPlaybackModeChangeListener) {
        playbackListeners.add(listener)
    }

    /**
     * Adds a [AudioRecordingModeChangeListener] to be notified when the AudioRecordingMode changes.
     *
     *
     * @param listener The [AudioRecordingModeChangeListener] to be added.
     */
    override fun addAudioRecordingModeChangeListener(listener: AudioModeListeners.AudioRecordingModeChangeListener) {
        recordingListeners.add(listener)
    }

    /**
     * Removes a listener.
     *
     * @param listener The [AudioPlaybackModeChangeListener] to remove.
     */
    override fun removeAudioPlaybackModeChangeListener(listener: AudioModeListeners.AudioPlaybackModeChangeListener) {
        playbackListeners.remove(listener)
    }

    /**
     * Removes a listener.
     *
     * @param listener The [AudioRecordingModeChangeListener] to remove.
     */
    override fun removeAudioRecordingModeChangeListener(listener: AudioModeListeners.AudioRecordingModeChangeListener) {
        recordingListeners.remove(listener)
    }

    /**
     * Dispatches `onExitAudioPlaybackMode()` to all listeners.
     */
    fun dispatchExitPlaybackMode(controller: AudioPlaybackController) {
        // Launching on Dispatchers.Main posts the loop, so listeners run later even when called
        // from the main thread. The scope is created per call and never kept, so a dispatch cannot
        // be cancelled.
        CoroutineScope(Dispatchers.Main).launch {
            // If a listener throws, the rest of this loop is skipped. The exception then goes to
            // the uncaught exception handler.
            for (listener in playbackListeners) {
                listener.onExitAudioPlaybackMode(controller)
            }
        }
    }

    /**
     * Dispatches `onChangeAudioPlaybackMode()` to all listeners.
     */
    fun dispatchChangePlaybackMode(controller: AudioPlaybackController) {
        CoroutineScope(Dispatchers.Main).launch {
            for (listener in playbackListeners) {
                listener.onChangeAudioPlaybackMode(controller)
            }
        }
    }

    /**
     * Dispatches `onEnterAudioPlaybackMode()` to all listeners.
     */
    fun dispatchEnterPlaybackMode(controller: AudioPlaybackController) {
        CoroutineScope(Dispatchers.Main).launch {
            for (listener in playbackListeners) {
                listener.onEnterAudioPlaybackMode(controller)
            }
        }
    }

    /**
     * Dispatches `onExitAudioRecordingMode()` to all listeners.
     */
    fun dispatchExitRecordingMode(controller: AudioRecordingController) {
        // Same deferred, per-call dispatch as the playback methods. Recording and playback
        // listeners are separate lists and are notified independently.
        CoroutineScope(Dispatchers.Main).launch {
            for (listener in recordingListeners) {
                listener.onExitAudioRecordingMode(controller)
            }
        }
    }

    /**
     * Dispatches `onChangeAudioRecordingMode()` to all listeners.
     */
    fun dispatchChangeRecordingMode(controller: AudioRecordingController) {
        CoroutineScope(Dispatchers.Main).launch {
            for (listener in recordingListeners) {
                listener.onChangeAudioRecordingMode(controller)
            }
        }
    }

    /**
     * Dispatches `onEnterAudioRecordingMode()` to all listeners.
     */
    fun dispatchEnterRecordingMode(controller: AudioRecordingController) {
        CoroutineScope(Dispatchers.Main).launch {
            for (listener in recordingListeners) {
                listener.onEnterAudioRecordingMode(controller)
            }
        }
    }
}
