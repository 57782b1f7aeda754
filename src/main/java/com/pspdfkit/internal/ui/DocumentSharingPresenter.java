/*
 * Drives sharing of a document from an activity that may be recreated. share either starts sharing
 * at once or shows the sharing dialog, whose listener starts the share with the options the user
 * accepted. Without the PDF creation license feature, share skips the dialog and builds options
 * from the document name alone, or from an empty string when no name is set. The resulting
 * DocumentSharingController is kept so detach and attach can move it between activity instances;
 * when there is none, attach restores a visible dialog instead.
 */
package com.pspdfkit.internal.ui;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.sharing.DocumentSharingController;
import com.pspdfkit.document.sharing.DocumentSharingManager;
import com.pspdfkit.document.sharing.ShareAction;
import com.pspdfkit.document.sharing.SharingOptions;
import com.pspdfkit.internal.InternalEnvironment;
import com.pspdfkit.internal.jni.NativeLicenseFeatures;
import com.pspdfkit.ui.dialog.BaseDocumentSharingDialog;
import com.pspdfkit.ui.dialog.DocumentSharingDialog;
import com.pspdfkit.ui.dialog.DocumentSharingDialogConfiguration;
import com.pspdfkit.ui.dialog.DocumentSharingDialogFactory;

/** A presenter, responsible for displaying sharing related dialogs. */
public class DocumentSharingPresenter {
  private final PdfDocument document;
  private final ShareAction action;
  private final DocumentSharingDialogFactory dialogFactory;
  private final int pageIndex;

  private final String documentName;
  private FragmentActivity activity;
  /**
   * Raised when the dialog is shown or restored and lowered by the listener. A direct share
   * without the dialog never raises it.
   */
  private boolean sharingInProgress;
  /**
   * Set once a share has started. attach reattaches this controller rather than looking for a
   * dialog.
   */
  private DocumentSharingController sharingController;

  public DocumentSharingPresenter(
      FragmentActivity activity,
      PdfDocument document,
      DocumentSharingDialogFactory dialogFactory,
      ShareAction action,
      int pageIndex,
      String documentName) {
    this.activity = activity;
    this.document = document;
    this.dialogFactory = dialogFactory;
    this.action = action;
    this.pageIndex = pageIndex;
    this.documentName = documentName;
  }

  public void attach(@NonNull final FragmentActivity activity) {
    this.activity = activity;
    if (sharingController != null) {
      // A running share takes priority: the dialog is not looked up in this case, even if one is
      // visible.
      sharingController.onAttach(activity);
    } else {
      if (DocumentSharingDialog.isVisible(activity.getSupportFragmentManager())) {
        DocumentSharingDialog.restore(activity.getSupportFragmentManager(), createSharingListener());
        sharingInProgress = true;
      }
    }
  }

  public boolean isSharingInProgress() {
    return sharingInProgress;
  }

  public void detach() {
    this.activity = null;
    if (sharingController != null) {
      sharingController.onDetach();
    }
  }

  public void share() {
    // Nothing happens while no activity is attached.
    if (activity != null) {
      if (!InternalEnvironment.getLicense().hasFeature(NativeLicenseFeatures.PDF_CREATION)) {
        // Without PDF creation in the license, the entire document is shared directly
        // instead of showing the configuration dialog.
        startSharing(new SharingOptions(documentName != null ? documentName : ""));
        return;
      }

      final DocumentSharingDialogConfiguration.Builder builder =
          new DocumentSharingDialogConfiguration.Builder(activity, action, document, pageIndex);

      if (!TextUtils.isEmpty(documentName)) {
        builder.initialDocumentName(documentName);
      }

      builder.setSavingFlow(true, activity);
      builder.setInitialPagesSpinnerAllPages(true);

      final BaseDocumentSharingDialog dialog =
          dialogFactory != null ? dialogFactory.createDocumentSharingDialog() : null;
      // The earlier share is over once a new dialog shows, so attach restores this dialog.
      sharingController = null;
      sharingInProgress = true;
      DocumentSharingDialog.show(
          dialog,
          activity.getSupportFragmentManager(),
          builder.build(),
          createSharingListener());
    }
  }

  private void startSharing(@NonNull final SharingOptions options) {
    if (activity == null) {
      return;
    }

    // The returned controller replaces any earlier one, so detach and attach follow only the
    // latest share.
    sharingController = DocumentSharingManager.shareDocument(activity, document, action, options);
    InternalEnvironment.getAnalytics().event("share").put("action", action.name()).send();
  }

  private DocumentSharingDialog.SharingDialogListener createSharingListener() {
    return new DocumentSharingDialog.SharingDialogListener() {
      @Override
      public void onAccept(@NonNull final SharingOptions options) {
        sharingInProgress = false;
        // startSharing returns without sharing if the presenter was detached by the time the user
        // accepted.
        startSharing(options);
      }

      @Override
      public void onDismiss() {
        sharingInProgress = false;
      }
    };
  }
}
