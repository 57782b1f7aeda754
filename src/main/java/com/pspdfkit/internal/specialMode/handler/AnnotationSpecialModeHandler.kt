/*
 * Tracks which annotations are selected while the annotation editing special mode is active, and
 * exposes that selection to the UI controllers. setSelectedAnnotations replaces the list, creates
 * a new edit recorder for the new selection and tells the event dispatcher whether editing mode
 * was entered, changed or exited. Deletion skips locked annotations and annotations with instant
 * comments. It removes the rest through the annotation provider's async executor, then on the main
 * thread drops them from the selection and exits the mode once nothing is left. Inspector binding
 * and picker display both use the inspectorRequested flag.
 */
package com.pspdfkit.internal.specialMode.handler

import com.pspdfkit.annotations.Annotation
import com.pspdfkit.annotations.SoundAnnotation
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.internal.InternalEnvironment
import com.pspdfkit.internal.annotations.AnnotationProvider2
import com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
import com.pspdfkit.internal.undo.annotations.AnnotationEditRecorder
import com.pspdfkit.internal.undo.annotations.UndoEditListener
import com.pspdfkit.internal.utilities.threading.runOnMainThread
import com.pspdfkit.internal.views.document.AnnotationEditorController
import com.pspdfkit.internal.views.document.DocumentView
import com.pspdfkit.ui.PdfFragment
import com.pspdfkit.ui.audio.AudioModeManager
import com.pspdfkit.ui.special_mode.controller.AnnotationEditingController
import com.pspdfkit.ui.special_mode.controller.AnnotationInspectorController
import com.pspdfkit.ui.special_mode.manager.AnnotationManager
import com.pspdfkit.undo.edit.annotations.AnnotationZIndexEdit

/**
 * Implementation of {@link AnnotationEditingController} which allows to deal with annotation editing.
 */
internal class AnnotationSpecialModeHandler(
  private val eventDispatcher: AnnotationEventDispatcher,
  private val editorController: AnnotationEditorController,
  private val audioModeManager: AudioModeManager,
  private val fragment: PdfFragment,
  private val documentView: DocumentView,
  onEditRecordedListener: UndoEditListener
) : BaseSpecialModeHandler(fragment.requireContext(), fragment, onEditRecordedListener),
  AnnotationEditingController {

  /**
   * Returned as is by getCurrentlySelectedAnnotations, so callers see later changes to this list.
   */
  private val selectedAnnotations: MutableList<Annotation> = mutableListOf()
  private val configuration: PdfConfiguration = fragment.configuration
  /**
   * Becomes true when the picker is queried before any inspector is bound, or when a bound
   * inspector is replaced. Nothing here resets it, so after that every bind sends an
   * editing-mode-changed notice.
   */
  private var inspectorRequested: Boolean = false
  private var inspectorController: AnnotationInspectorController? = null
  /**
   * Null while nothing is selected, so startRecording and stopRecording then do nothing.
   */
  private var editRecorder: AnnotationEditRecorder? = null

  fun deleteAnnotations(annotations: List<Annotation>) {
    if (annotations.isEmpty() || fragment.activity == null) {
      return
    }

    // For example, passing three annotations of which one is locked removes and deselects only the
    // other two.
    val removedAnnotations = annotations.filter(Companion::canBeDeleted)

    val document = documentView.document
    // Without a loaded document nothing is removed from pages, but the deselection below still
    // runs.
    if (document != null) {
      val annotationProvider = document.annotationProvider
      annotationProvider.executeAsync {
        removeAnnotationsFromPage(removedAnnotations, annotationProvider)
      }
    }
    // Posted to the main thread and not chained to the async removal, so the selection may update
    // before the provider has finished removing.
    runOnMainThread { deselectAnnotations(this, removedAnnotations) }
  }

  /** Allows to select an annotation inside a special mode. */
  fun setSelectedAnnotations(annotations: List<Annotation>?) {
    // An empty list is treated like null, which clears the selection and exits editing mode.
    val annotationsFiltered = if (annotations.isNullOrEmpty()) null else annotations
    // Read before the list is cleared, to choose between the entered and changed notices.
    val hadAnnotationsSelected = hasCurrentlySelectedAnnotations()

    // Nothing to do if the selection would not change.
    if (selectedAnnotations.isEmpty() && annotationsFiltered.isNullOrEmpty()
      || annotations != null && annotations.size == selectedAnnotations.size && selectedAnnotations.containsAll(
        annotations
      )
    ) {
      return
    }

    selectedAnnotations.clear()
    if (annotationsFiltered == null) {
      eventDispatcher.notifyEditingModeExited(this)
      editRecorder = null
      return
    }

    // Each new selection gets its own recorder, so edits are recorded against exactly these
    // annotations.
    editRecorder = AnnotationEditRecorder.create(annotationsFiltered, onEditRecordedListener)
    selectedAnnotations.addAll(annotationsFiltered)

    if (hadAnnotationsSelected) {
      eventDispatcher.notifyEditingModeChanged(this)
    } else {
      eventDispatcher.notifyEditingModeEntered(this)
    }
  }

  override fun bindAnnotationInspectorController(annotationInspectorController: AnnotationInspectorController) {
    // A second bind replaces the existing controller and marks the inspector as requested.
    if (inspectorController != null) {
      inspectorRequested = true
    }
    this.inspectorController = annotationInspectorController

    if (inspectorRequested) {
      eventDispatcher.notifyEditingModeChanged(this)
    }
  }

  override fun deleteCurrentlySelectedAnnotations() {
    deleteAnnotations(selectedAnnotations)
  }

  override fun enterAudioPlaybackMode() {
    // Gives null for zero sound annotations and for two or more, so the call below only runs for
    // exactly one.
    val soundAnnotation = selectedAnnotations.filterIsInstance<SoundAnnotation>().singleOrNull()
      ?: return
    audioModeManager.enterAudioPlaybackMode(soundAnnotation)
  }

  override fun enterAudioRecordingMode() {
    val soundAnnotation = selectedAnnotations.filterIsInstance<SoundAnnotation>().singleOrNull()
      ?: return
    audioModeManager.enterAudioRecordingMode(soundAnnotation)
  }

  override fun getAnnotationManager(): AnnotationManager {
    return eventDispatcher
  }

  override fun getConfiguration(): PdfConfiguration {
    return configuration
  }

  override fun getCurrentlySelectedAnnotations(): List<Annotation> {
    return selectedAnnotations
  }

  override fun getFragment(): PdfFragment {
    return fragment
  }

  override fun isCopyEnabled(annotations: List<Annotation>?): Boolean {
    // Both the configuration switch and the copy-paste manager must allow the copy.
    return configuration.isCopyPasteEnabled && InternalEnvironment.getCopyPasteManager().canCopy(annotations)
  }

  override fun isDeleteEnabled(annotations: List<Annotation>?): Boolean {
    // Null gives false. An empty list gives true, because all() holds for no elements.
    return annotations != null && annotations.all(Companion::canBeDeleted)
  }

  override fun recordAnnotationZIndexEdit(annotation: Annotation, oldZIndex: Int, newZIndex: Int) {
    undoEditListener.onEditRecorded(
      AnnotationZIndexEdit(
        annotation.pageIndex, annotation.objectNumber, oldZIndex, newZIndex
      )
    )
  }

  override fun shouldDisplayPicker(): Boolean {
    // When no inspector is bound yet, the request is remembered so the next bind sends a changed
    // notice.
    return if (inspectorController != null) {
      inspectorController!!.hasAnnotationInspector()
    } else {
      inspectorRequested = true
      false
    }
  }

  override fun shouldDisplayPlayAudioButton(): Boolean {
    val soundAnnotation = selectedAnnotations.filterIsInstance<SoundAnnotation>().singleOrNull()
      ?: return false
    return audioModeManager.canPlay(soundAnnotation)
  }

  override fun shouldDisplayRecordAudioButton(): Boolean {
    val soundAnnotation = selectedAnnotations.filterIsInstance<SoundAnnotation>().singleOrNull()
      ?: return false
    return audioModeManager.canRecord(soundAnnotation)
  }

  override fun showAnnotationEditor(annotation: Annotation) {
    editorController.showAnnotationEditor(annotation, false)
  }

  override fun showEditedAnnotationPositionOnThePage(pageIndex: Int) {
    // Only a page whose editor has a selection is considered, so first() below cannot fail.
    val pageView = documentView.getPageView(pageIndex)?.takeIf {
      it.pageEditor.hasSelectedAnnotations()
    }

    if (pageView != null) {
      val editedAnnotation = pageView.pageEditor.getSelectedAnnotations().first()
      // The selection layout is refreshed only after the edited annotation has been rendered on
      // the page.
      if (pageView.annotationRenderingCoordinator.isAnnotationRendered(editedAnnotation)) {
        pageView.pageEditor.refreshSelectionLayout()
      }
    }
  }

  override fun startRecording() {
    editRecorder?.startRecording()
  }

  override fun stopRecording() {
    editRecorder?.stopRecording()
  }

  override fun toggleAnnotationInspector() {
    inspectorController?.toggleAnnotationInspector(true)
  }

  override fun unbindAnnotationInspectorController() {
    inspectorController = null
  }

  companion object {
    private fun deselectAnnotations(
      annotationHandler: AnnotationSpecialModeHandler,
      removedAnnotations: List<Annotation>
    ) {
      // Set difference. If nothing remains the whole mode is exited; otherwise the reduced list
      // goes through setSelectedAnnotations, which sends a changed notice and creates a new
      // recorder.
      val remainingAnnotations = annotationHandler.selectedAnnotations - removedAnnotations.toSet()

      if (remainingAnnotations.isEmpty()) {
        annotationHandler.exitActiveMode()
      } else {
        annotationHandler.setSelectedAnnotations(remainingAnnotations)
      }
    }

    private fun canBeDeleted(annotation: Annotation): Boolean {
      val annotationInternal = annotation.internal
      // Locked annotations and annotations carrying instant comments are kept, both when filtering
      // a deletion and in isDeleteEnabled.
      return !annotationInternal.hasInstantComments() && !annotation.isLocked
    }

    private fun removeAnnotationsFromPage(
      removedAnnotations: List<Annotation>,
      updatedAnnotationProvider: AnnotationProvider2
    ) {
      for (annotation in removedAnnotations) {
        // Each removed annotation sends one "delete_annotation" analytics event carrying that
        // annotation's data.
        updatedAnnotationProvider.removeAnnotationFromPage(annotation)
        InternalEnvironment.getAnalytics().event("delete_annotation")
          .addAnnotationData(annotation).send()
      }
    }
  }
}
