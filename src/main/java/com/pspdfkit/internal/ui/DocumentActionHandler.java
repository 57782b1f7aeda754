/*
 * Carries out document actions for a PdfViewController. onExecuteAction sends named actions to
 * view toggles or dialogs on the controller, and opens embedded PDFs for go-to-embedded actions.
 * For an embedded file, the document's embedded-files provider looks the file up asynchronously by
 * the action's path. The file is then prepared as a shareable URI on a background scheduler, and a
 * new activity is started with the controller's configuration, moved to the requested page. Each
 * handler returns true only when it takes the action.
 */
package com.pspdfkit.internal.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.GoToEmbeddedAction;
import com.pspdfkit.annotations.actions.NamedAction;
import com.pspdfkit.configuration.activity.PdfActivityConfiguration;
import com.pspdfkit.document.DocumentActionListener;
import com.pspdfkit.document.files.EmbeddedFile;
import com.pspdfkit.document.sharing.DocumentSharingProviderProcessor;
import com.pspdfkit.internal.InternalEnvironment;
import com.pspdfkit.ui.PSPDFKitViews;
import com.pspdfkit.ui.PdfActivity;
import com.pspdfkit.ui.PdfActivityIntentBuilder;
import com.pspdfkit.ui.PdfFragment;

/**
 * Contains handlers for internally supported actions, like opening embedded documents and
 * performing named actions such as printing, saving, and showing the outline or search.
 */
public final class DocumentActionHandler implements DocumentActionListener {

  /**
   * Supplies the views, dialogs, fragment, hosting activity and configuration that every handler
   * works through.
   */
  @NonNull private final PdfViewController host;

  public DocumentActionHandler(@NonNull final PdfViewController host) {
    this.host = host;
  }

  /**
   * SEARCH and FIND both toggle the search view. Any other named type breaks out of the switch and
   * returns false, so the action counts as not handled.
   */
  private boolean handleNamedAction(@NonNull final NamedAction action) {
    switch (action.getNamedActionType()) {
      case OUTLINE:
        host.getViews().toggleView(PSPDFKitViews.Type.VIEW_OUTLINE);
        return true;
      case SEARCH:
      case FIND:
        host.getViews().toggleView(PSPDFKitViews.Type.VIEW_SEARCH);
        return true;
      case SAVEAS:
        host.showSaveAsDialog();
        return true;
      case PRINT:
        host.showPrintDialog();
        return true;
      default:
        break;
    }
    return false;
  }

  @Override
  public boolean onExecuteAction(@NonNull final Action action) {
    // The casts depend on getType() matching the concrete action class. Every type other than
    // NAMED and GOTO_EMBEDDED returns false.
    switch (action.getType()) {
      case NAMED:
        return handleNamedAction((NamedAction) action);

      case GOTO_EMBEDDED:
        return handleGoToEmbedded((GoToEmbeddedAction) action);
    }
    return false;
  }

  private boolean handleGoToEmbedded(@NonNull final GoToEmbeddedAction goAction) {
    final PdfFragment fragment = host.fragment;

    // We can only open a new activity if the new activity flag is set and not just relative to the document.
    if (!goAction.isNewWindow()) {
      // An embedded-file action without the new-window flag is left unhandled.
      return false;
    }

    // Needs a non-empty embedded file name and a loaded document. Missing either one returns
    // false.
    if (!TextUtils.isEmpty(goAction.getPdfPath())
        && fragment != null
        && fragment.getDocument() != null) {
      fragment
          .getDocument()
          .getEmbeddedFilesProvider()
          .getEmbeddedFileWithFileNameAsync(goAction.getPdfPath(), true)
          .subscribe((embeddedFile) -> openEmbeddedFile(embeddedFile, goAction.getPageIndex()));
      // Returns true as soon as the lookup is subscribed, before the file is found or opened, so
      // later failures don't change the result.
      return true;
    }
    return false;
  }

  private void openEmbeddedFile(@NonNull EmbeddedFile file, int pageIndex) {
    // This local host is the activity and shadows the controller field, which the lambda reaches
    // as this.host.
    final Activity host = this.host.getHostingActivity();

    DocumentSharingProviderProcessor.prepareEmbeddedFileForSharing(host, file)
        .subscribeOn(InternalEnvironment.getThreadPool().getScheduler(10))
        .subscribe(
            (uri) -> {
              // Copies the controller's current configuration and changes only the start page to
              // the action's page index.
              PdfActivityConfiguration configuration =
                  new PdfActivityConfiguration.Builder(this.host.getConfiguration())
                      .page(pageIndex)
                      .build();

              final PdfActivityIntentBuilder builder =
                  PdfActivityIntentBuilder.fromUri(host, uri).configuration(configuration);

              // A hosting PdfActivity subclass opens the embedded document in that same subclass.
              // Other hosts keep the builder's default activity class.
              if (host instanceof PdfActivity) {
                builder.activityClass((Class<? extends PdfActivity>) host.getClass());
              }

              // Open the embedded document in a new activity.
              host.startActivity(builder.build());
            },
            (throwable) -> Log.e("PSPDFKit", "Failed to open embedded file.", throwable));
  }
}
