/*
 * Fans out annotation selection, editing-mode and creation-mode events to separate listener lists,
 * and relays the current document's annotation provider updates to its own updated-listeners. The
 * notify methods must be called on the main thread. Provider callbacks are re-posted to the main
 * thread before listeners see them. The dispatcher registers itself with the provider only while
 * updatedListeners is non-empty, and setDocument must be called again when the active document
 * changes so the old provider is released.
 */
package com.pspdfkit.internal.views.document;

import static com.pspdfkit.internal.utilities.threading.MainThreadKt.requireMainThread;
import static com.pspdfkit.internal.utilities.threading.MainThreadKt.runOnMainThread;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.internal.utilities.ListenerList;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;
import com.pspdfkit.ui.special_mode.controller.AnnotationEditingController;
import com.pspdfkit.ui.special_mode.controller.AnnotationSelectionController;
import com.pspdfkit.ui.special_mode.manager.AnnotationManager;

import java.util.List;

/**
 * AnnotationEventDispatcher dispatches AnnotationManager events to the registered listeners and
 * forwards annotation updates of the current document on the main thread.
 */
public class AnnotationEventDispatcher implements com.pspdfkit.internal.specialMode.AnnotationEventDispatcher,
    AnnotationProvider.OnAnnotationUpdatedListener {
  // Document whose annotation provider is observed.
  private PdfDocument document;

  // Event listeners.
  private final ListenerList<AnnotationManager.OnAnnotationSelectedListener>
      selectedListeners = new ListenerList<>();
  private final ListenerList<AnnotationManager.OnAnnotationDeselectedListener>
      deselectedListeners = new ListenerList<>();
  private final ListenerList<AnnotationManager.OnAnnotationCreationModeChangeListener>
      creationModeListeners = new ListenerList<>();
  private final ListenerList<AnnotationManager.OnAnnotationCreationModeSettingsChangeListener>
      creationModeSettingsListeners = new ListenerList<>();
  private final ListenerList<AnnotationManager.OnAnnotationEditingModeChangeListener>
      editingModeListeners = new ListenerList<>();
  /**
   * The callback passed to this list ignores its argument and re-runs updateDocumentListener, so
   * the provider registration is recomputed against the list's current contents.
   */
  private final ListenerList<AnnotationProvider.OnAnnotationUpdatedListener>
      updatedListeners = new ListenerList<>(ignored -> updateDocumentListener());

  /**
   * Sets the {@link PdfDocument} for listeners.
   *
   * @param document The currently active {@link PdfDocument}.
   */
  public void setDocument(PdfDocument document) {
    // The old provider is detached only when the document actually changes. Setting the same
    // document again skips removal, and updateDocumentListener then decides afresh. Setting null
    // detaches the old provider, after which updateDocumentListener returns early.
    if (this.document != null && this.document != document) {
      this.document.getAnnotationProvider().removeOnAnnotationUpdatedListener(this);
    }

    this.document = document;
    // Registers with the new provider only if someone is already waiting for annotation updates.
    updateDocumentListener();
  }

  /**
   * Empties all six lists. Provider registration is touched here only through updatedListeners'
   * own callback, not by a direct call.
   */
  public void clearListeners() {
    updatedListeners.clear();
    creationModeListeners.clear();
    creationModeSettingsListeners.clear();
    editingModeListeners.clear();
    selectedListeners.clear();
    deselectedListeners.clear();
  }

  /**
   * Dispatches selection finished event for a list of recently selected annotations.
   */
  @Override
  public void notifySelectionFinished(final List<Annotation> annotations, final boolean animated) {
    // Every notify method starts with this check because listeners expect to be called on the UI
    // thread.
    assertUiThread();
    for (AnnotationManager.OnAnnotationSelectedListener listener : selectedListeners) {
      listener.onAnnotationSelectionFinished(annotations, animated);
    }
  }

  /**
   * Dispatches selection event for one annotation that is selected.
   */
  @Override
  public void notifyAnnotationSelected(final Annotation annotation, final boolean animated) {
    assertUiThread();
    for (AnnotationManager.OnAnnotationSelectedListener listener : selectedListeners) {
      listener.onAnnotationSelected(annotation, animated);
    }
  }

  /**
   * Acts as a veto: listeners are asked in order and the first false stops the loop. For example,
   * with three listeners where the second returns false, the third is never asked and the result
   * is false. An empty list yields true, so selection proceeds.
   */
  @Override
  public boolean notifyPrepareAnnotationSelection(
      AnnotationSelectionController controller, Annotation annotation, boolean isFromDocumentAction) {
    assertUiThread();
    for (AnnotationManager.OnAnnotationSelectedListener listener : selectedListeners) {
      if (!listener.onPrepareAnnotationSelection(controller, annotation, isFromDocumentAction)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void notifyAnnotationDeselected(Annotation annotation, boolean animated) {
    assertUiThread();
    for (AnnotationManager.OnAnnotationDeselectedListener listener : deselectedListeners) {
      listener.onAnnotationDeselected(annotation, animated);
    }
  }

  /**
   * Dispatches annotation editing OnEnterEditingMode event.
   */
  @Override
  public void notifyEnterEditingMode(final AnnotationEditingController annotationEditingController) {
    assertUiThread();
    for (AnnotationManager.OnAnnotationEditingModeChangeListener listener : editingModeListeners) {
      listener.onEnterAnnotationEditingMode(annotationEditingController);
    }
  }

  /**
   * Dispatches annotation editing OnChangeEditingMode event.
   */
  @Override
  public void notifyChangeEditingMode(final AnnotationEditingController annotationEditingController) {
    assertUiThread();
    for (AnnotationManager.OnAnnotationEditingModeChangeListener listener : editingModeListeners) {
      listener.onChangeAnnotationEditingMode(annotationEditingController);
    }
  }

  /**
   * Dispatches annotation editing OnExitEditingMode event.
   */
  @Override
  public void notifyExitEditingMode(final AnnotationEditingController annotationEditingController) {
    assertUiThread();
    for (AnnotationManager.OnAnnotationEditingModeChangeListener listener : editingModeListeners) {
      listener.onExitAnnotationEditingMode(annotationEditingController);
    }
  }

  /**
   * Creation-mode enter, change and exit share creationModeListeners. Settings changes go to their
   * own list below.
   */
  @Override
  public void notifyEnterCreationMode(final AnnotationCreationController annotationCreationController) {
    assertUiThread();
    for (AnnotationManager.OnAnnotationCreationModeChangeListener listener : creationModeListeners) {
      listener.onEnterAnnotationCreationMode(annotationCreationController);
    }
  }

  @Override
  public void notifyChangeCreationMode(AnnotationCreationController annotationCreationController) {
    assertUiThread();
    for (AnnotationManager.OnAnnotationCreationModeChangeListener listener : creationModeListeners) {
      listener.onChangeAnnotationCreationMode(annotationCreationController);
    }
  }

  /**
   * Only listeners registered through addOnAnnotationCreationModeSettingsChangeListener receive
   * this; mode-change listeners do not.
   */
  @Override
  public void notifyCreationModeSettingsChange(AnnotationCreationController annotationCreationController) {
    assertUiThread();
    for (AnnotationManager.OnAnnotationCreationModeSettingsChangeListener listener :
        creationModeSettingsListeners) {
      listener.onAnnotationCreationModeSettingsChange(annotationCreationController);
    }
  }

  @Override
  public void notifyExitCreationMode(final AnnotationCreationController annotationCreationController) {
    assertUiThread();
    for (AnnotationManager.OnAnnotationCreationModeChangeListener listener : creationModeListeners) {
      listener.onExitAnnotationCreationMode(annotationCreationController);
    }
  }

  /**
   * Delegates to requireMainThread with a message naming annotation listeners, so a misuse can be
   * traced to this dispatcher.
   */
  private void assertUiThread() {
    requireMainThread("Annotation listeners touched on non ui thread.");
  }

  /**
   * The add and remove methods only touch the matching list; none of them checks the thread.
   */
  @Override
  public void addOnAnnotationCreationModeChangeListener(
      AnnotationManager.OnAnnotationCreationModeChangeListener listener) {
    creationModeListeners.add(listener);
  }

  @Override
  public void addOnAnnotationCreationModeSettingsChangeListener(
      AnnotationManager.OnAnnotationCreationModeSettingsChangeListener listener) {
    creationModeSettingsListeners.add(listener);
  }

  @Override
  public void addOnAnnotationDeselectedListener(AnnotationManager.OnAnnotationDeselectedListener listener) {
    deselectedListeners.add(listener);
  }

  @Override
  public void addOnAnnotationEditingModeChangeListener(
      AnnotationManager.OnAnnotationEditingModeChangeListener listener) {
    editingModeListeners.add(listener);
  }

  @Override
  public void addOnAnnotationSelectedListener(AnnotationManager.OnAnnotationSelectedListener listener) {
    selectedListeners.add(listener);
  }

  @Override
  public void addOnAnnotationUpdatedListener(AnnotationProvider.OnAnnotationUpdatedListener listener) {
    // Adding here can, through the list's callback, register this dispatcher with the current
    // document's provider.
    updatedListeners.add(listener);
  }

  @Override
  public void removeOnAnnotationCreationModeChangeListener(
      AnnotationManager.OnAnnotationCreationModeChangeListener listener) {
    creationModeListeners.remove(listener);
  }

  @Override
  public void removeOnAnnotationCreationModeSettingsChangeListener(
      AnnotationManager.OnAnnotationCreationModeSettingsChangeListener listener) {
    creationModeSettingsListeners.remove(listener);
  }

  @Override
  public void removeOnAnnotationDeselectedListener(AnnotationManager.OnAnnotationDeselectedListener listener) {
    deselectedListeners.remove(listener);
  }

  @Override
  public void removeOnAnnotationEditingModeChangeListener(
      AnnotationManager.OnAnnotationEditingModeChangeListener listener) {
    editingModeListeners.remove(listener);
  }

  @Override
  public void removeOnAnnotationSelectedListener(AnnotationManager.OnAnnotationSelectedListener listener) {
    selectedListeners.remove(listener);
  }

  @Override
  public void removeOnAnnotationUpdatedListener(
      AnnotationProvider.OnAnnotationUpdatedListener listener) {
    // Removing the last updated-listener lets the callback unregister this dispatcher from the
    // provider.
    updatedListeners.remove(listener);
  }

  // Forward updates to listeners on the main thread.
  @Override
  public void onAnnotationUpdated(final Annotation annotation) {
    // The provider may report from a background thread, so the loop is posted to the main thread.
    // The list is iterated when the task runs, so listeners added or removed in between are
    // reflected.
    runOnMainThread(() -> {
      for (AnnotationProvider.OnAnnotationUpdatedListener listener : updatedListeners) {
        listener.onAnnotationUpdated(annotation);
      }
    });
  }

  @Override
  public void onAnnotationCreated(final Annotation annotation) {
    runOnMainThread(() -> {
      for (AnnotationProvider.OnAnnotationUpdatedListener listener : updatedListeners) {
        listener.onAnnotationCreated(annotation);
      }
    });
  }

  @Override
  public void onAnnotationRemoved(final Annotation annotation) {
    runOnMainThread(() -> {
      for (AnnotationProvider.OnAnnotationUpdatedListener listener : updatedListeners) {
        listener.onAnnotationRemoved(annotation);
      }
    });
  }

  @Override
  public void onAnnotationZOrderChanged(int pageIndex, final List<Annotation> oldOrder,
                                        final List<Annotation> newOrder) {
    // pageIndex and both order lists are captured unchanged for the deferred call; each listener
    // gets the same list instances.
    runOnMainThread(() -> {
      for (AnnotationProvider.OnAnnotationUpdatedListener listener : updatedListeners) {
        listener.onAnnotationZOrderChanged(pageIndex, oldOrder, newOrder);
      }
    });
  }

  /**
   * Keeps the provider registration in step with whether anyone listens: with no document nothing
   * happens, an empty list removes this dispatcher, and a non-empty list adds it.
   */
  private void updateDocumentListener() {
    if (document == null) {
      return;
    }

    if (updatedListeners.isEmpty()) {
      document.getAnnotationProvider().removeOnAnnotationUpdatedListener(this);
    } else {
      document.getAnnotationProvider().addOnAnnotationUpdatedListener(this);
    }
  }
}
