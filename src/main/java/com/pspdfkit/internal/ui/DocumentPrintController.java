/*
 * Runs the print flow for one document against an activity that can be detached and attached
 * again. print checks that the license allows PDF creation. It then either prints at once with
 * options from a PrintOptionsProvider or shows the print dialog, which may come from a custom
 * factory. The printing flag is raised while the dialog is up and cleared by the listener on
 * accept or dismiss. attach checks whether the dialog is visible in the new activity's fragment
 * manager and, if so, restores the listener and the flag. dismissDialog and print do nothing while
 * no activity is attached.
 */
package com.pspdfkit.internal.ui;

import androidx.fragment.app.FragmentActivity;

import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.printing.DocumentPrintManager;
import com.pspdfkit.document.printing.PrintOptions;
import com.pspdfkit.document.printing.PrintOptionsProvider;
import com.pspdfkit.exceptions.InvalidPSPDFKitLicenseException;
import com.pspdfkit.internal.InternalEnvironment;
import com.pspdfkit.internal.jni.NativeLicenseFeatures;
import com.pspdfkit.internal.utilities.DisplayNameUtils;
import com.pspdfkit.ui.dialog.BaseDocumentPrintDialog;
import com.pspdfkit.ui.dialog.DocumentPrintDialog;
import com.pspdfkit.ui.dialog.DocumentPrintDialogFactory;

public class DocumentPrintController {
  private final PdfDocument document;
  private final String title;
  private final DocumentPrintDialogFactory dialogFactory;
  private final PrintOptionsProvider optionsProvider;
  private final int printMode;
  private FragmentActivity activity;
  /**
   * True only between showing or restoring the dialog and its accept or dismiss callback. Printing
   * directly through the options provider never sets it.
   */
  private boolean printing;

  public DocumentPrintController(FragmentActivity activity, PdfDocument document, DocumentPrintDialogFactory dialogFactory, PrintOptionsProvider optionsProvider, int printMode, String title) {
    this.activity = activity;
    this.document = document;
    this.dialogFactory = dialogFactory;
    this.optionsProvider = optionsProvider;
    this.printMode = printMode;
    this.title = title;
  }

  public void dismissDialog() {
    if (activity == null) {
      return;
    }
    DocumentPrintDialog.hide(activity.getSupportFragmentManager());
  }

  public void attach(FragmentActivity activity) {
    // Binds only while detached, so attaching another activity without calling detach first is
    // ignored.
    if (this.activity == null) {
      this.activity = activity;
      if (DocumentPrintDialog.isVisible(activity.getSupportFragmentManager())) {
        // The restored dialog gets a new listener bound to the new activity, because listeners
        // capture the activity they were created with.
        DocumentPrintDialog.restore(activity.getSupportFragmentManager(), createPrintListener(activity));
        printing = true;
      }
    }
  }

  public void detach() {
    this.activity = null;
  }

  public void print() {
    if (activity == null) {
      return;
    }
    if (!InternalEnvironment.getLicense().hasFeature(NativeLicenseFeatures.PDF_CREATION)) {
      throw new InvalidPSPDFKitLicenseException("Your current license does not allow creation of new PDF documents. This is mandatory for printing to work!");
    }
    if (optionsProvider != null) {
      final PrintOptions printOptions = optionsProvider.createPrintOptions(document, printMode);
      // A provider that returns null options falls back to the dialog.
      if (printOptions != null) {
        DocumentPrintManager.get().print(activity, document, printOptions);
        return;
      }
    }
    // When no factory is set, null is passed on to DocumentPrintDialog.show.
    final BaseDocumentPrintDialog dialog = dialogFactory != null ? dialogFactory.createDocumentPrintDialog() : null;
    printing = true;

    // The explicit title is used when set; otherwise the document's display title is used.
    DocumentPrintDialog.show(
        dialog,
        activity,
        activity.getSupportFragmentManager(),
        printMode,
        document.getPageCount(),
        title != null ? title : DisplayNameUtils.getDocumentTitle(activity, document),
        createPrintListener(activity));
  }

  private DocumentPrintDialog.PrintDialogListener createPrintListener(final FragmentActivity activity) {
    return new DocumentPrintDialog.PrintDialogListener() {

      @Override
      public void onAccept(PrintOptions printOptions) {
        printing = false;
        DocumentPrintManager.get().print(activity, document, printOptions);
        InternalEnvironment.getAnalytics().event("print").put("processing_mode", printOptions.getAnnotationProcessingMode().name()).send();
      }

      @Override
      public void onDismiss() {
        printing = false;
      }
    };
  }

  public boolean isPrinting() {
    return printing;
  }
}
