/*
 * Updates a document session's authentication token and reports the outcome as a Completable.
 * requestAuthentication builds a token for the session's document and layer and returns at once
 * when the raw JWT equals the layer's current one. Otherwise it registers a one-shot listener with
 * the sync controller before handing the token to the native layer. The listener completes or
 * errors the emitter on the matching authentication event, then removes itself.
 */
package com.pspdfkit.internal.instant.client;

import com.pspdfkit.instant.document.InstantPdfDocument;
import com.pspdfkit.instant.exceptions.InstantException;
import com.pspdfkit.instant.internal.jni.NativeInstantJWT;
import com.pspdfkit.instant.listeners.InstantDocumentListener;
import com.pspdfkit.instant.listeners.SimpleInstantDocumentListener;
import com.pspdfkit.internal.utilities.Preconditions;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;

public class JwtAuthenticator {

  private final DocumentSession session;

  public JwtAuthenticator(DocumentSession session) {
    this.session = session;
  }

  public Completable requestAuthentication(String jwt) {
    Preconditions.requireArgumentNotNull(jwt, "JWT");

    try {
      // A token creation failure surfaces as an error Completable rather than a thrown exception.
      final AuthenticationToken auth = AuthenticationToken.create(
          jwt,
          session.getDocumentId(),
          session.getLayerName());

      // This comparison runs when the method is called, not when the Completable is subscribed.
      final NativeInstantJWT currentJwt = this.session.getNativeServerDocumentLayer().getJWT();
      if (currentJwt != null && jwt.equals(currentJwt.rawValue())) {
        // Skip calling the Instant API if the JWT to authenticate matches the one present in the document.
        return Completable.complete();
      }

      // The listener is added before the token update, so a finish event raised by the update
      // cannot arrive before the listener exists; each subscription registers its own listener.
      return Completable.create(emitter -> {
        InstantDocumentListener listener = createListener(jwt, emitter);
        session.getSyncController().addInstantDocumentListener(listener);

        session.getNativeServerDocumentLayer().updateAuthenticationToken(auth.getNativeJwt());
      });
    } catch (InstantException e) {
      return Completable.error(e);
    }
  }

  private InstantDocumentListener createListener(String jwt, CompletableEmitter emitter) {
    return new SimpleInstantDocumentListener() {

      private void removeListener() {
        session.getSyncController().removeInstantDocumentListener(this);
      }

      @Override
      public void onAuthenticationFailed(final InstantPdfDocument document, final InstantException e) {
        removeListener();
        // Skips emitting once the subscriber has disposed.
        if (!emitter.isDisposed()) {
          emitter.onError(e);
        }
      }

      @Override
      public void onAuthenticationFinished(final InstantPdfDocument document, final String authenticatedJwt) {
        // Finish events for other JWTs are ignored; the listener is removed once this JWT finishes.
        if (!jwt.equals(authenticatedJwt)) {
          return;
        }
        removeListener();
        if (!emitter.isDisposed()) {
          emitter.onComplete();
        }
      }
    };
  }
}
