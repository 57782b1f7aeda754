package com.pspdfkit.internal.text;

import android.speech.tts.UtteranceProgressListener;

import io.reactivex.rxjava3.core.CompletableEmitter;

/**
 * Bridges engine callbacks to the session's Completable. onDone and onError complete it; start
 * events are ignored.
 */
class UtteranceListener extends UtteranceProgressListener {

  final TextToSpeechManager.TextToSpeechSession session;
  final CompletableEmitter emitter;

  UtteranceListener(TextToSpeechManager.TextToSpeechSession session, CompletableEmitter emitter) {
    this.session = session;
    this.emitter = emitter;
  }

  @Override public void onStart(String utteranceId) {}

  /**
   * Completing the emitter triggers the session's releaseResources.
   */
  @Override public void onDone(String utteranceId) {
    emitter.onComplete();
  }

  @Override public void onError(String utteranceId) {
    emitter.onComplete();
  }
}
