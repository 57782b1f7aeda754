package com.pspdfkit.undo.edit.annotations

import com.pspdfkit.annotations.SoundAnnotation
import com.pspdfkit.annotations.sound.EmbeddedAudioSource

/**
 * An edit that represents a change to the audio data of a [SoundAnnotation].
 */
class AudioResourceEdit internal constructor(annotation: SoundAnnotation) : AnnotationEdit(annotation.pageIndex, annotation.objectNumber) {
    /** The audio data taken from the annotation, or `null` if it had none. */
    var audioData: EmbeddedAudioSource?

    init {
        // Stays null when the annotation has no audio data. Otherwise the data is wrapped with the
        // annotation's current encoding, sample rate, sample size and channel count.
        this.audioData = annotation.getAudioData()?.let {
            EmbeddedAudioSource(
                it,
                annotation.getAudioEncoding(),
                annotation.getSampleRate(),
                annotation.getSampleSize(),
                annotation.getChannels(),
                null
            )
        }
    }
}
