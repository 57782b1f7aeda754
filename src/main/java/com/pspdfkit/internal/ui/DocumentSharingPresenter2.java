/*
 * Runs one share of a document. show() either shares at once or opens a sharing dialog, and
 * accepting the dialog goes down the same share path. The presenter keeps the FragmentActivity it
 * is attached to. Once a share has started, attach and detach are passed on to its
 * DocumentSharingController. Before that, attach only re-hooks a sharing dialog that is still
 * visible. dialogShowing is set when a dialog is shown or restored and cleared on accept or
 * dismiss. Each share that reaches DocumentSharingManager also sends a share analytics event.
 */
package com.pspdfkit.internal.ui;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.sharing.DocumentSharingController;
import com.pspdfkit.document.sharing.DocumentSharingManager;
import com.pspdfkit.document.sharing.ShareAction;
import com.pspdfkit.document.sharing.ShareTarget;
import com.pspdfkit.document.sharing.SharingOptions;
import com.pspdfkit.document.sharing.SharingOptionsProvider;
import com.pspdfkit.internal.InternalEnvironment;
import com.pspdfkit.internal.jni.NativeLicenseFeatures;
import com.pspdfkit.ui.dialog.BaseDocumentSharingDialog;
import com.pspdfkit.ui.dialog.DocumentSharingDialog;
import com.pspdfkit.ui.dialog.DocumentSharingDialogConfiguration;
import com.pspdfkit.ui.dialog.DocumentSharingDialogFactory;

/**
 * Implements document sharing logic based on the given {@link ShareTarget} or {@link ShareAction}.
 */
public class DocumentSharingPresenter2 {

  private final @NonNull PdfDocument document;
  private final @NonNull ShareTarget shareTarget;
  /**
   * Always taken from shareTarget in the constructor, so it never differs from
   * shareTarget.getShareAction().
   */
  private final @NonNull ShareAction shareAction;
  @Nullable private final String documentName;
  @Nullable private final SharingOptionsProvider optionsProvider;
  @Nullable private final DocumentSharingDialogFactory dialogFactory;
  /**
   * True from the moment a dialog is shown or restored until the listener receives accept or
   * dismiss.
   */
  private boolean dialogShowing;
  private final int pageIndex;

  /**
   * Null while detached. show, hide and shareWithOptions then do nothing.
   */
  @Nullable private FragmentActivity activity;

  /**
   * Set by each share and reset to null when a new dialog opens. While non-null, attach and detach
   * go to it instead of to the dialog.
   */
  @Nullable private DocumentSharingController sharingController;

  public DocumentSharingPresenter2(
      @NonNull FragmentActivity activity,
      @NonNull PdfDocument document,
      @Nullable DocumentSharingDialogFactory dialogFactory,
      @Nullable SharingOptionsProvider optionsProvider,
      @NonNull ShareTarget shareTarget,
      int pageIndex,
      @Nullable String documentName) {
    this.activity = activity;
    this.document = document;
    this.dialogFactory = dialogFactory;
    this.optionsProvider = optionsProvider;
    this.shareTarget = shareTarget;
    this.shareAction = shareTarget.getShareAction();
    this.pageIndex = pageIndex;
    this.documentName = documentName;
  }

  /**
   * A new listener is made for each show and restore, so a restored dialog reports back to this
   * presenter.
   */
  private DocumentSharingDialog.SharingDialogListener createDialogListener() {
    return new DocumentSharingDialog.SharingDialogListener() {
      @Override
      public void onAccept(@NonNull SharingOptions sharingOptions) {
        dialogShowing = false;
        shareWithOptions(sharingOptions);
      }

      @Override
      public void onDismiss() {
        dialogShowing = false;
      }
    };
  }

  /** Attaches this presenter to the given activity, restoring a visible sharing dialog. */
  public void attach(@NonNull FragmentActivity activity) {
    this.activity = activity;
    // Once a share is running, the dialog is gone, so only the controller is told about the new
    // activity.
    if (sharingController != null) {
      sharingController.onAttach(activity);
    } else {
      // Covers a dialog that survived activity recreation: the new listener is attached again and
      // the flag is set to match.
      if (DocumentSharingDialog.isVisible(activity.getSupportFragmentManager())) {
        DocumentSharingDialog.restore(activity.getSupportFragmentManager(), createDialogListener());
        dialogShowing = true;
      }
    }
  }

  public boolean isDialogShowing() {
    return dialogShowing;
  }

  /** Detaches this presenter from its current activity. */
  public void detach() {
    // Any share that finishes after this point finds no activity.
    activity = null;

    if (sharingController != null) {
      sharingController.onDetach();
    }
  }

  /**
   * Presents the document sharing dialog to the user if necessary. If a SharingOptionsProvider was
   * configured and it provides valid sharing options, the given action and options will be executed
   * directly without displaying any dialog.
   */
  public void show() {
    if (activity == null) {
      return;
    }

    // Without this license feature the dialog is skipped, and sharing runs with options that hold
    // only the document name, or an empty string when the name is null.
    if (!InternalEnvironment.getLicense().hasFeature(NativeLicenseFeatures.PDF_CREATION)) {
      // Fallback without UI if the PDF creation license feature is missing.
      shareWithOptions(new SharingOptions(documentName == null ? "" : documentName));
    } else {
      final DocumentSharingDialogConfiguration.Builder builder =
          new DocumentSharingDialogConfiguration.Builder(
              activity, shareAction, document, pageIndex);

      // An empty name is treated like null and leaves the dialog's default name in place.
      if (!TextUtils.isEmpty(documentName)) {
        builder.initialDocumentName(documentName);
      }

      if (optionsProvider != null) {
        final SharingOptions sharingOptions =
            optionsProvider.createSharingOptions(document, pageIndex);

        // A null from the provider falls through to the dialog. Non-null options share directly,
        // and dialogShowing stays false.
        if (sharingOptions != null) {
          // The provider returned options, so the dialog is skipped.
          shareWithOptions(sharingOptions);
          return;
        }
      }

      // Without a factory the dialog argument is null, and DocumentSharingDialog.show receives it
      // as is.
      BaseDocumentSharingDialog dialog = dialogFactory != null ? dialogFactory.createDocumentSharingDialog() : null;
      // The earlier share is over once a new dialog shows, so attach restores this dialog.
      sharingController = null;
      dialogShowing = true;
      DocumentSharingDialog.show(
          dialog,
              activity.getSupportFragmentManager(),
          builder.build(),
          createDialogListener());
    }
  }

  private void shareWithOptions(@NonNull SharingOptions sharingOptions) {
    // Covers accept arriving after detach, for example while the activity is being recreated.
    if (activity == null) {
      // We already detached.
      return;
    }
    if (shareTarget != null) {
      sharingController =
          DocumentSharingManager.shareDocument(activity, document, shareTarget, sharingOptions);
      InternalEnvironment.getAnalytics()
          .event("share")
          .addString("package_name", shareTarget.getPackageName())
          .addString("action", shareTarget.getShareAction().name())
          .send();
    } else {
      sharingController =
          DocumentSharingManager.shareDocument(activity, document, shareAction, sharingOptions);
      InternalEnvironment.getAnalytics()
          .event("share")
          .addString("action", shareAction.name())
          .send();
    }
  }

  public void hide() {
    if (activity == null) {
      return;
    }
    // Only asks the fragment manager to hide the dialog. dialogShowing is left for the listener to
    // clear.
    DocumentSharingDialog.hide(activity.getSupportFragmentManager());
  }
}
