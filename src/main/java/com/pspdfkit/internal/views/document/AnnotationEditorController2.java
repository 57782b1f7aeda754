package com.pspdfkit.internal.views.document;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.internal.undo.annotations.UndoEditListener;
import com.pspdfkit.internal.views.page.PageView;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.editor.AnnotationEditor;
import com.pspdfkit.utils.PdfLog;

/**
 * Shows and restores {@link AnnotationEditor} instances and cleans up empty annotations once an
 * editor is dismissed.
 */
public class AnnotationEditorController2 implements AnnotationEditorController {

  private final DocumentView documentView;
  private final PdfFragment pdfFragment;
  private final UndoEditListener undoManager;

  AnnotationEditorController2(
      DocumentView documentView, PdfFragment pdfFragment, UndoEditListener undoManager) {
    this.documentView = documentView;
    this.pdfFragment = pdfFragment;
    this.undoManager = undoManager;
  }

  @Override
  public void showEditor(Annotation annotation, boolean animated) {
    // A null result means no editor is produced for this annotation, and nothing is shown.
    final AnnotationEditor editor = AnnotationEditor.forAnnotation(annotation, pdfFragment, undoManager);
    if (editor == null) {
      return;
    }
    // The listener is attached before showing, so cleanup of empty annotations runs on any
    // dismissal.
    editor.setOnDismissedListener(new EditorDismissListener());
    editor.show(animated);
  }

  public void restoreEditor() {
    final AnnotationEditor editor = AnnotationEditor.restoreFromState(pdfFragment, undoManager);
    if (editor == null) {
      // No state to restore.
      return;
    }
    // Listens for the dismissal of the restored editor.
    editor.setOnDismissedListener(new EditorDismissListener());
  }

  /**
   * On editor dismissal removes an empty note annotation, or clears the contents of any other empty annotation.
   */
  private class EditorDismissListener implements AnnotationEditor.OnDismissedListener {

    @Override
    public void onAnnotationEditorDismissed(AnnotationEditor editor,
                                            boolean annotationWasEmpty) {
      final PdfDocument document = documentView.getDocument();
      if (document == null) {
        // No document is loaded.
        return;
      }

      // The annotation is resolved against the current document. An empty note is removed from its
      // page entirely, while other empty annotations stay but lose their contents.
      editor.getAnnotation(document).subscribe(annotation -> {
        if (annotationWasEmpty) {
          if (annotation.getType() == AnnotationType.NOTE) {
            document.getAnnotationProvider().removeAnnotationFromPage(annotation);

            // Refresh the page editor of the annotation's page.
            final PageView pageView = documentView.getPageView(annotation.getPageIndex());
            if (pageView != null) {
              // Refresh so the page editor reflects the removed note.
              pageView.getPageEditor().refresh();
            }
          } else {
            annotation.setContents(null);
          }
        }
      }, throwable -> {
        // If the annotation cannot be resolved, the failure is only logged, and nothing is removed
        // or cleared.
        PdfLog.d("PSPDF.DVAnnotEditorCont", throwable, "Annotation to remove was not found!");
      });
    }
  }
}
