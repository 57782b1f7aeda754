package com.pspdfkit.internal.audio

import android.os.Parcel
import android.os.Parcelable
import com.pspdfkit.annotations.AnnotationType
import com.pspdfkit.annotations.SoundAnnotation
import com.pspdfkit.internal.annotations.AnnotationReference
import com.pspdfkit.internal.model.InternalDocument
import io.reactivex.rxjava3.core.Maybe

/**
 * A class describing the current state of the audio recording / playback
 */
internal class AudioRecordingState : Parcelable {

    val isResumed: Boolean
    val isRecording: Boolean
    val offsetMs: Int
    /**
     * Held as a reference, which is what gets parcelled; getAnnotation resolves it again against a
     * document.
     */
    private val annotation: AnnotationReference

    /**
     * Looks up the sound annotation in the given document.
     *
     * @param document the document
     * @return the annotation
     */
    fun getAnnotation(document: InternalDocument): Maybe<SoundAnnotation> {
        // Empty when the reference no longer resolves or points to a non-sound annotation.
        // Filtering first means the cast never fails.
        return annotation.findAnnotation(document)
            .filter { it.type == AnnotationType.SOUND }
            .cast(SoundAnnotation::class.java)
    }

    /**
     * Constructor
     *
     * @param annotation the currently opened annotation
     * @param isRecording true if recording is in progress
     * @param isResumed true if playback or recording is resumed
     * @param offsetMs the current offset
     */
    constructor(annotation: SoundAnnotation, isRecording: Boolean = false, isResumed: Boolean = false, offsetMs: Int = 0) {
        this.annotation = AnnotationReference(annotation)
        this.isRecording = isRecording
        this.isResumed = isResumed
        this.offsetMs = offsetMs
    }

    /**
     * Fields must be read in writeToParcel's order: annotation, isResumed, isRecording, offsetMs.
     * This differs from the public constructor's order of isRecording before isResumed. A missing
     * annotation throws.
     */
    private constructor(parcel: Parcel) {
        annotation = parcel.readParcelable(AnnotationReference::class.java.classLoader, AnnotationReference::class.java)!!
        // Booleans are stored as one byte each, and any non-zero value reads as true.
        isResumed = parcel.readByte().toInt() != 0
        isRecording = parcel.readByte().toInt() != 0
        offsetMs = parcel.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(annotation, 0)
        dest.writeByte(if (isResumed) 1.toByte() else 0.toByte())
        dest.writeByte(if (isRecording) 1.toByte() else 0.toByte())
        dest.writeInt(offsetMs)
    }

    companion object CREATOR : Parcelable.Creator<AudioRecordingState> {
        override fun createFromParcel(parcel: Parcel): AudioRecordingState {
            return AudioRecordingState(parcel)
        }

        override fun newArray(size: Int): Array<AudioRecordingState?> {
            return arrayOfNulls(size)
        }
    }
}
