/*
 * Bridges native sync events for one Instant document to a progress stream and the sync
 * controller. Each subscription to observeProgress starts a sync through startSync, which picks a
 * request hint and sends a synchronous start error to onSyncFailed. onSyncStarted attaches a
 * ProgressForwarder to the native reporter so progress reaches the current PublishSubject.
 * onSyncCompleted and onSyncFailed end that subject and swap in a fresh one through
 * resetSubscription. Server changes are applied under the document write lock and the annotation
 * provider monitor, which startSync also holds.
 */
package com.pspdfkit.internal.instant.client;

import com.pspdfkit.instant.client.InstantProgress;
import com.pspdfkit.instant.exceptions.InstantErrorCode;
import com.pspdfkit.instant.exceptions.InstantSyncException;
import com.pspdfkit.instant.internal.jni.NativeInstantError;
import com.pspdfkit.instant.internal.jni.NativeProgressObserver;
import com.pspdfkit.instant.internal.jni.NativeProgressReporter;
import com.pspdfkit.instant.internal.jni.NativeServerChangeApplicator;
import com.pspdfkit.instant.internal.jni.NativeServerDocumentLayer;
import com.pspdfkit.instant.internal.jni.NativeSyncRequestHint;
import com.pspdfkit.instant.internal.jni.NativeSyncRequestType;
import com.pspdfkit.internal.instant.core.ErrorCodeMapper;
import com.pspdfkit.internal.instant.document.InstantDocument;
import com.pspdfkit.internal.instant.utilities.ErrorCodeUtils;
import com.pspdfkit.utils.PdfLog;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.HashSet;

public final class AnnotationSyncManager implements DocumentSyncListener {

  private static final String LOG_TAG = "PSPDF.InstAnnotSyncMgr";

  /**
   * Emitted as the last item of every successful sync: progress 100 with the final-state flag set.
   */
  private final static InstantProgress COMPLETE_PROGRESS = new InstantProgress(100, true);

  private final DocumentSession session;
  private final SyncController syncController;
  private final InstantDocument document;

  /** Subject processing progress, from sync start to completion. */
  private PublishSubject<InstantProgress> progressSubject = PublishSubject.create();

  /**
   * Reporter and observer of the sync now feeding the subject; set in onSyncStarted and cleared
   * together in resetSubscription, both synchronized on this instance.
   */
  private NativeProgressReporter progressReporter;
  private NativeProgressObserver progressObserver;

  /**
   * Registers itself with the session's sync controller, so native sync events reach this instance
   * from construction on.
   */
  public AnnotationSyncManager(final InstantDocument document) {
    this.document = document;
    this.session = document.getInstantDocumentDescriptor().getInternal();
    this.syncController = session.getSyncController();
    syncController.addSyncListener(this);
  }

  public Flowable<InstantProgress> observeProgress(
      final boolean pushChangesOnly,
      final boolean serverChangesEventListener) {
    // Deferred so the sync starts only on subscription. The subject is read before startSync
    // runs. LATEST keeps only the newest progress for slow consumers.
    return Flowable.defer(
        () -> {
          // If startSync fails synchronously, onSyncFailed errors this captured subject and
          // replaces the field; a PublishSubject passes its terminal error to later subscribers,
          // so this subscriber still receives the failure.
          final PublishSubject<InstantProgress> subject = progressSubject;
          startSync(pushChangesOnly, serverChangesEventListener);
          return subject.toFlowable(BackpressureStrategy.LATEST);
        });
  }

  @Override
  public void onSyncStopped(NativeServerDocumentLayer layer) {
    syncController.notifySyncStopped();
  }

  @Override
  public synchronized void onSyncStarted(
      final NativeServerDocumentLayer layer,
      final NativeSyncRequestType syncRequestType,
      final NativeProgressReporter assetRefreshProgress,
      final NativeProgressReporter progressReporter) {
    // While a reporter is registered, a new start is ignored unless its assetRefreshProgress is
    // that same reporter; with none registered, any start is accepted.
    if (this.progressReporter != null && this.progressReporter != assetRefreshProgress) {
      return;
    }

    this.progressReporter = progressReporter;
    final ProgressForwarder observer = new ProgressForwarder(progressSubject);
    this.progressObserver = observer;
    progressReporter.addObserver(observer);
    // Listen-only requests signal no document state change at start; every other request type
    // does.
    if (syncRequestType != NativeSyncRequestType.LISTEN_FOR_CHANGES) {
      syncController.notifyDocumentStateChanged();
    }
  }

  @Override
  public void onLocalChangesPushed(NativeServerDocumentLayer layer) {
    syncController.notifyDocumentStateChanged();
  }

  @Override
  public void onServerChangesReceived(
      final NativeServerDocumentLayer layer,
      final NativeServerChangeApplicator changeApplicator) {
    // The write lock is held only while the applicator mutates the document, and is released
    // before the native layer is told the refresh is done.
    document.getReadWriteLock().writeLock().lock();
    try {
      applyServerChanges(changeApplicator);
    } finally {
      document.getReadWriteLock().writeLock().unlock();
    }

    session.getNativeServerDocumentLayer().didRefreshAfterApplyingChanges(changeApplicator, document.isListeningToServerChanges());
  }

  @Override
  public void onSyncCompleted(NativeServerDocumentLayer layer) {
    // Sends the final 100 before completing, then resets so the next subscription gets a fresh
    // subject instead of this completed one.
    progressSubject.onNext(COMPLETE_PROGRESS);
    progressSubject.onComplete();
    resetSubscription();
    syncController.notifySyncFinished();
    syncController.notifyDocumentStateChanged();
  }

  @Override
  public void onSyncFailed(
          final NativeServerDocumentLayer layer,
          final NativeInstantError error) {
    final InstantSyncException instantError = toSyncException(error);
    progressSubject.onError(instantError);
    resetSubscription();
    syncController.notifySyncError(instantError);
    syncController.notifyDocumentStateChanged();

    if (ErrorCodeUtils.isErrorCodeRecoverable(instantError.getErrorCode())) {
      PdfLog.e(LOG_TAG, "Failed sync. ID: %s; Message: %s", instantError.getErrorCode().name(),
              instantError.getMessage());
    } else {
      startSync(/* upload changes only*/ false, document.isListeningToServerChanges());
    }
  }

  /**
   * Invalidates the whole cache first, then only the pages the apply result reports; a null page
   * set skips page invalidation. The provider monitor makes startSync wait until the apply
   * finishes.
   */
  private void applyServerChanges(final NativeServerChangeApplicator serverChanges) {
    synchronized (document.getAnnotationProvider()) {
      document.getAnnotationProvider().invalidateCache();
      // Applying the changes
      final HashSet<Integer> invalidatedPages = serverChanges.apply().getInvalidatedPages();
      if (invalidatedPages != null) {
        document.getAnnotationProvider().invalidatePages(invalidatedPages);
      }
    }
  }

  /**
   * Turns native progress callbacks into InstantProgress items on one subject; terminal events
   * reach the subject through onSyncCompleted and onSyncFailed instead, so those overrides stay
   * empty.
   */
  private static class ProgressForwarder extends NativeProgressObserver {
    private final Observer<InstantProgress> downstream;

    private ProgressForwarder(Observer<InstantProgress> downstream) {
      this.downstream = downstream;
    }

    @Override
    public void onProgress(NativeProgressReporter progressReporter) {
      // The int cast drops any fraction the native value carries, for example 42.9 becomes 42.
      downstream.onNext(new InstantProgress(
              (int) progressReporter.getCurrentProgress(),
              progressReporter.isInFinalState()
      ));
    }

    @Override
    public void onSuccess(NativeProgressReporter progressReporter) {
    }

    @Override
    public void onError(NativeProgressReporter progressReporter, NativeInstantError error) {
    }

    @Override
    public void onCancellation(NativeProgressReporter progressReporter) {
    }
  }

  /**
   * Detaches the observer only when both fields are set, but always installs a new subject, so a
   * terminated subject is never reused.
   */
  private synchronized void resetSubscription() {
    if (progressReporter != null && progressObserver != null) {
      progressReporter.removeObserver(progressObserver);
      progressReporter = null;
      progressObserver = null;
    }
    progressSubject = PublishSubject.create();
  }

  /**
   * Listening gives LISTEN_FOR_UPDATES, otherwise FETCH_UPDATES, and pushChangesOnly overrides
   * both; for example (true, true) gives PUSH_CHANGES.
   */
  private void startSync(final boolean pushChangesOnly, final boolean serverChangesEventListener) {
    NativeSyncRequestHint hint =
        serverChangesEventListener
        ? NativeSyncRequestHint.LISTEN_FOR_UPDATES
        : NativeSyncRequestHint.FETCH_UPDATES;

    if (pushChangesOnly) {
      hint = NativeSyncRequestHint.PUSH_CHANGES;
    }

    synchronized (document.getAnnotationProvider()) {
      final NativeInstantError error =
              session.getNativeServerDocumentLayer().startSyncingWithHint(
                      hint
              );
      if (error != null) {
        onSyncFailed(session.getNativeServerDocumentLayer(), error);
      }
    }
  }

  /**
   * Maps only the native code to the public InstantErrorCode, keeping the native message and
   * underlying error.
   */
  private static InstantSyncException toSyncException(final NativeInstantError instantError) {
    final InstantErrorCode errorCode = ErrorCodeMapper.mapErrorCode(instantError.getCode());
    final String message = instantError.getMessage();
    return new InstantSyncException(
        errorCode,
        message,
        instantError.getUnderlyingError());
  }
}
