/*
 * Speaks text through the platform TextToSpeech engine, with the current session held in one
 * static field. start stops that session before creating a new one. The session constructor
 * creates the engine, which later calls onInit. On success onInit subscribes to a Completable that
 * registers an UtteranceListener and queues the text; when the utterance ends or fails, the
 * session releases itself on the main thread. If init fails, a toast is shown and the engine is
 * shut down.
 */
package com.pspdfkit.internal.text;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;

import com.pspdfkit.R;
import com.pspdfkit.internal.InternalEnvironment;
import com.pspdfkit.internal.utilities.StringUtils;
import com.pspdfkit.internal.utilities.threading.DisposableExtensionsKt;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Handler to handle TextToSpeech sessions.
 */
public class TextToSpeechManager {

  /**
   * A session that ends on its own stays referenced here until the next start or stop call
   * releases it.
   */
  private static TextToSpeechSession activeSession;

  /**
   * Stops any active session and starts speaking the given text.
   */
  @UiThread
  public static void start(Context context, @Nullable String text) {
    stop();

    // Start session if text is present.
    if (text != null) {
      activeSession = new TextToSpeechSession(context, text);
    }
  }

  /**
   * Stops and releases any active text to speech sessions.
   */
  @UiThread
  public static void stop() {
    TextToSpeechSession session = activeSession;
    if (session != null) {
      session.releaseResources();
      activeSession = null;
    }
  }

  /**
   * An active TextToSpeech session.
   */
  @VisibleForTesting
  static final class TextToSpeechSession implements TextToSpeech.OnInitListener {

    private final Context appContext;
    private final TextToSpeech tts;
    private final String text;

    @Nullable
    private Disposable subscription;

    public TextToSpeechSession(@NonNull Context context, @NonNull String text) {
      appContext = context.getApplicationContext();
      this.tts = new TextToSpeech(appContext, this);
      this.text = StringUtils.sanitize(text);
    }

    @Override public void onInit(int status) {
      if (status == TextToSpeech.ERROR) {
        Toast.makeText(appContext, R.string.pspdf__tts_not_available, Toast.LENGTH_SHORT).show();
        releaseResources();
      } else {
        // The listener is set inside the Completable so that its onDone and onError complete this
        // emitter. The subscriber then posts releaseResources to the main looper, which keeps that
        // call on the UI thread as its annotation requires.
        subscription = Completable.create(emitter -> {
          tts.setOnUtteranceProgressListener(new UtteranceListener(this, emitter));
          tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        })
            .subscribeOn(InternalEnvironment.getThreading().getScheduler())
            .subscribe(() -> new Handler(Looper.getMainLooper()).post(this::releaseResources));
      }
    }

    /**
     * Releases the resources of this session.
     */
    @UiThread
    private void releaseResources() {
      subscription = DisposableExtensionsKt.disposeSafely(subscription);
      tts.stop();
      tts.shutdown();
    }
  }
}
