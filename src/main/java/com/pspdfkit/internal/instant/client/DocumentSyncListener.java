/*
 * Declares the native sync events a listener receives, each tied to a server document layer;
 * AnnotationSyncManager implements it to drive progress reporting and apply server changes.
 */
package com.pspdfkit.internal.instant.client;

import com.pspdfkit.instant.internal.jni.NativeInstantError;
import com.pspdfkit.instant.internal.jni.NativeProgressReporter;
import com.pspdfkit.instant.internal.jni.NativeServerChangeApplicator;
import com.pspdfkit.instant.internal.jni.NativeServerDocumentLayer;
import com.pspdfkit.instant.internal.jni.NativeSyncRequestType;

/** Internal interface for synchronization-specific Instant events. */
public interface DocumentSyncListener {

  void onLocalChangesPushed(NativeServerDocumentLayer layer);

  void onSyncFailed(NativeServerDocumentLayer layer, NativeInstantError error);

  void onServerChangesReceived(
      NativeServerDocumentLayer layer, NativeServerChangeApplicator serverChangeApplicator);

  /**
   * Carries two reporters; AnnotationSyncManager compares its current reporter with
   * assetRefreshProgress to decide whether to accept the start.
   */
  void onSyncStarted(
      NativeServerDocumentLayer layer,
      NativeSyncRequestType syncRequestType,
      NativeProgressReporter assetRefreshProgress,
      NativeProgressReporter progressReporter);

  void onSyncCompleted(NativeServerDocumentLayer layer);

  void onSyncStopped(NativeServerDocumentLayer layer);
}
