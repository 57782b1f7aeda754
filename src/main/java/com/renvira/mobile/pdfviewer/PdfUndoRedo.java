/*
 * Keeps an undo/redo history of annotation create, remove and update actions for the PDF reader
 * and replays them against the parent view. An edit is recorded as a pair of calls. First,
 * recordCommand snapshots the annotation's start state and opens a stack entry. Then endRecord
 * snapshots the end state, queues it and updates the annotation cache. The record*Annotation
 * wrappers run this pair only for annotations whose custom data carries the undoredo flag. The
 * stack calls back into doUndo and doRedo, which apply the stored reference data through the
 * parent's annotation methods; the parent's annotation listener is switched off around recordings
 * and replays and switched back on after a short delay.
 */
package com.renvira.mobile.pdfviewer;

import android.os.Handler;
import android.os.Looper;

import com.pspdfkit.annotations.Annotation;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.PdfDocViews;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.UndoRedoStack;

import org.json.JSONException;
import org.json.JSONObject;

public class PdfUndoRedo {
    // Operations: 0 = none, 1 = create, 2 = remove, 3 = update
    UndoRedoStack.Listener _stackListener = new UndoRedoStack.Listener() {
        // Reverses an entry. A create is undone by removing the annotation loaded under
        // entry.objectId, a remove by rebuilding one from the reference data in entry.result, and
        // an update by writing back the reference data in entry.original. A missing annotation or
        // a failed rebuild is skipped, but the toolbar is still refreshed and the listener
        // re-enabled.
        public void doUndo(UndoRedoStack.Entry entry)
        {
            // Nothing is replayed, and the toolbar is not refreshed, while the parent has no PDF
            // listener.
            if (_parent._pdfListener == null) {
                return;
            }

            // Close any menus that might be open
            _parent.hideMenus();

            // Undo the operation
            enableListener(false);
            // The annotation listener was turned off just above so that the removals, rebuilds and
            // updates made here do not reach it; it is turned back on at the end.
            if (entry.operation == 1) {
                if (entry.objectId != null) {
                    String annot_id = entry.objectId;
                    Annotation annot = _parent.annotProvider().getLoadedAnnotation(annot_id);
                    if (annot != null) {
                        if (_parent.annotProvider() != null) {
                            _parent.annotProvider().removeFromAnnotsCache(annot);
                        }
                        _parent.doAnnotationRemove(annot);
                    }
                }
            } else if (entry.operation == 2) {
                // A removed annotation has no live object to look up, so it is rebuilt from the
                // reference snapshot kept in entry.result and registered again as a created,
                // loaded annotation.
                RCJSONObject userInfo = entry.result.jsonObjectFor("reference");
                Annotation recreated  = _parent.doAnnotationFromData(userInfo);
                if (recreated != null) {
                    if (_parent._pdfListener != null) {
                        if (_parent.annotProvider() != null) {
                            _parent.annotProvider().addToAnnotsCache(recreated, "create");
                        }
                        _parent.annotProvider().addLoadedAnnotation(recreated);
                    }
                }
            } else if (entry.operation == 3) {
                if (entry.objectId != null) {
                    String annot_id = entry.objectId;
                    Annotation annot = _parent.annotProvider().getLoadedAnnotation(annot_id);
                    if (annot != null) {
                        if (_parent.annotProvider() != null) {
                            _parent.annotProvider().removeFromAnnotsCache(annot);
                        }
                        // Undo writes back the pre-edit snapshot from entry.original, while the
                        // matching redo branch applies entry.result; otherwise the two update
                        // branches are the same.
                        RCJSONObject userInfo = entry.original.jsonObjectFor("reference");
                        _parent.doAnnotationUpdate(annot, userInfo);
                    }
                }
            }
            // The toolbar is refreshed before re-enabling, because the enabling call may be
            // deferred.
            updateUndoRedo();
            enableListener(true);
        }

        // Mirrors doUndo. A create is replayed by rebuilding from entry.result, a remove by
        // deleting the loaded annotation, and an update by applying entry.result. Example: after a
        // create is undone, redo rebuilds it from the same result data, which mergeAnnotCreate may
        // have refreshed with later edits.
        public void doRedo(UndoRedoStack.Entry entry)
        {
            if (_parent._pdfListener == null) {
                return;
            }

            // Close any menus that might be open
            _parent.hideMenus();

            // Redo the operation
            enableListener(false);
            if (entry.operation == 1) {
                if (entry.objectId != null) {
                    // Only the null check uses objectId here; the rebuild itself reads the result
                    // snapshot.
                    RCJSONObject userInfo = entry.result.jsonObjectFor("reference");
                    Annotation recreated  = _parent.doAnnotationFromData(userInfo);
                    if (recreated != null) {
                        if (_parent.annotProvider() != null) {
                            _parent.annotProvider().addToAnnotsCache(recreated, "create");
                            _parent.annotProvider().addLoadedAnnotation(recreated);
                        }
                    }
                }
            } else if (entry.operation == 2) {
                if (entry.objectId != null) {
                    String annot_id = entry.objectId;
                    Annotation annot = _parent.annotProvider().getLoadedAnnotation(annot_id);
                    if (annot != null) {
                        if (_parent.annotProvider() != null) {
                            _parent.annotProvider().removeFromAnnotsCache(annot);
                        }
                        _parent.doAnnotationRemove(annot);
                    }
                }
            } else if (entry.operation == 3) {
                if (entry.objectId != null) {
                    String annot_id = entry.objectId;
                    Annotation annot = _parent.annotProvider().getLoadedAnnotation(annot_id);
                    if (annot != null) {
                        if (_parent.annotProvider() != null) {
                            _parent.annotProvider().removeFromAnnotsCache(annot);
                        }
                        RCJSONObject userInfo = entry.result.jsonObjectFor("reference");
                        _parent.doAnnotationUpdate(annot, userInfo);
                    }
                }
            }
            updateUndoRedo();
            enableListener(true);
        }
    };

    /**
     * Must stay after _stackListener. Field initializers run in source order, so moving this line
     * above it would hand the stack a null listener.
     */
    private final UndoRedoStack _undoStack = new UndoRedoStack(_stackListener, 32);

    /**
     * Reader view that owns the PDF fragment, annotation provider, annotation listener and toolbar
     * that the methods here go through.
     */
    PdfReaderView _parent;

    public PdfUndoRedo(PdfReaderView parent) {
        _parent = parent;
    }

    //region Annotations Wrappers

    static boolean canUndoRedo(Annotation annotation)
    {
        // True only when the annotation's custom data holds an undoredo value that optBoolean
        // reads as true. Example: {"undoredo": true} gives true, {} stops at the empty check, and
        // {"undoredo": false} gives false.
        if (annotation == null) {
            return false;
        }
        JSONObject props = annotation.getCustomData();
        if (props == null || props.length() == 0) {
            return false;
        }
        if (props.has("undoredo")) {
            return props.optBoolean("undoredo");
        }
        return false;
    }

    /**
     * Sets or clears the undoredo flag and writes the custom data back to the annotation, starting
     * from an empty object when it had none.
     */
    static void markForUndoRedo(Annotation annot, boolean mark)
    {
        if (annot == null) {
            return;
        }
        JSONObject props = annot.getCustomData();
        if (props == null) {
            props = new JSONObject();
        }

        try {
            if (mark) {
                props.put("undoredo", true);
            } else {
                props.remove("undoredo");
            }
            annot.setCustomData(props);
        } catch (JSONException error) {
            // A JSONException is rethrown as an unchecked exception rather than ignored.
            throw new RuntimeException(error);
        }
    }

    /**
     * Returns true when there is nothing to record (no flag) or the create was recorded, and false
     * only when PDFTools rejects the annotation. The annotation is appended to the parent and
     * added to the loaded set before recordCommand, so the start state is taken from the
     * annotation after it exists.
     */
    public boolean recordCreateAnnotation(Annotation annot)
    {
        if (!canUndoRedo(annot)) {
            return true;
        }

        if(!PDFTools.isValidAnnot(annot)) {
            return false;
        }

        // Create the annotation
        _parent.annotationAppendN(annot);

        // Add the new annotation to the local cache
        _parent.annotProvider().addLoadedAnnotation(annot);

        // Add to the undo stack
        recordCommand(1, annot);
        endRecord(annot);

        // Clearing the flag last means a second call with the same annotation returns true without
        // adding another entry.
        markForUndoRedo(annot, false);
        return true;
    }

    /**
     * Records an edit of a flagged annotation as operation 3. recordCommand first asks the stack
     * for a start state saved under the annotation's name, and falls back to the annotation's
     * current data only when there is none.
     */
    public void recordUpdateAnnotation(Annotation annot)
    {
        if (!canUndoRedo(annot)) {
            return;
        }

        // Add to the undo stack
        recordCommand(3, annot);
        endRecord(annot);

        // Add the updated annotation to the local cache
        if (_parent.annotProvider() != null) {
            _parent.annotProvider().addToAnnotsCache(annot, "update");
        }
        markForUndoRedo(annot, false);
    }

    /**
     * Records the removal of a flagged annotation as operation 2. doUndo later rebuilds the
     * annotation from the stored reference data instead of looking up a live object.
     */
    public void recordRemoveAnnotation(Annotation annot)
    {
        if (!canUndoRedo(annot)) {
            return;
        }

        // Add to the undo stack
        recordCommand(2, annot);
        endRecord(annot);

        // Add to the local cache
        if (_parent.annotProvider() != null) {
            _parent.annotProvider().addToAnnotsCache(annot, "remove");
        }
        markForUndoRedo(annot, false);
    }

    //endregion

    //region Listeners

    private Annotation _recordAnnotation;
    /**
     * Shared by recordCommand and endRecord. The first sets the annotation, start snapshot and
     * operation; the second reads them and then resets them. The two must be called as a pair with
     * no other recording in between, because the lock guards each call separately and not the span
     * between them.
     */
    private RCJSONObject _recordStartData = null;
    private final Object _recordLocker = new Object();
    /**
     * 0 means no recording is open; endRecord sets it back to 0 after caching.
     */
    private int _recordOperation = 0;

    /**
     * Does nothing without a PDF listener. Disabling takes effect at once. Enabling is delayed by
     * 20 ms, through a Handler post on the main thread or by sleeping the calling thread
     * elsewhere. Example: doUndo ends with enableListener(true), so on the main thread the
     * listener comes back only after the current callback returns and 20 ms have passed.
     */
    public void enableListener(boolean enable)
    {
        if (_parent._pdfListener != null) {
            if (!enable) {
                _parent._annotListener.setEnabledAnnotsNot(enable);
                return;
            }

            // Re-enable the listener only after a short delay
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // new Handler() binds to the current looper, which this branch has just confirmed
                // is the main one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _parent._annotListener.setEnabledAnnotsNot(enable);
                    }
                }, 20);
            } else {
                try {
                    Thread.sleep(20);
                    _parent._annotListener.setEnabledAnnotsNot(enable);
                } catch (InterruptedException error) {
                    // An interrupt during the wait surfaces as an unchecked exception and leaves
                    // the listener disabled.
                    throw new RuntimeException(error);
                }
            }
        }
    }

    protected void updateUndoRedo() {
        // Skipped while no annotation toolbar is attached; null is passed as the state argument.
        if (_parent._annotationToolbar != null) {
            _parent._annotationToolbar.updateUndoRedoState(null);
        }
    }

    //endregion

    //region Undo/Redo Manager

    public UndoRedoStack pdfUndoManager()
    {
        return _undoStack;
    }

    /**
     * Opens a stack entry for op with the annotation's start state. The state is chosen in this
     * order: for updates, the state the stack saved under the annotation's name; then the
     * annotation's stored user info; last, a new snapshot built from the current document and
     * article SHA. Nothing happens without a PDF fragment. The listener turned off here stays off
     * until endRecord.
     */
    public void recordCommand(int op, Annotation annotation)
    {
        if (_parent.getPDFFragment() == null) {
            return;
        }
        synchronized (_recordLocker) {
            enableListener(false);
            if (annotation != null) {
                String article_sha = PdfDocViews.getDocumentObject(_parent._articleDocId).doc.shaFor(_parent._articleId);

                RCJSONObject userInfo = null;
                if (op == 3) {
                    userInfo = pdfUndoManager().findStartState(annotation.getName());
                }
                if (userInfo == null) {
                    userInfo = PDFTools.getUserInfoForAnnotation(annotation);
                }
                if (userInfo == null) {
                    userInfo = PDFTools.createUserInfoFrom(annotation, _parent.getPDFFragment().getDocument(), null, article_sha);
                }

                pdfUndoManager().start(op, userInfo);
                _recordAnnotation = annotation;
                _recordStartData = userInfo;
                _recordOperation = op;
            } else {
                // A null annotation opens an entry with no data. _recordStartData keeps its
                // previous value, which endRecord does not read on this path.
                pdfUndoManager().start(op, null);
                _recordAnnotation = null;
                _recordOperation = op;
            }
        }
    }

    /**
     * Closes the entry opened by recordCommand. A non-null argument only selects the path, because
     * the annotation actually queued is the one saved by recordCommand. The end snapshot is built
     * with the start snapshot's reference as its previous state and is queued under the
     * annotation's name; with no annotation, a fresh GUID and no data are queued.
     */
    public void endRecord(Annotation annotation)
    {
        if (_parent.getPDFFragment() == null) {
            return;
        }
        synchronized (_recordLocker) {
            if (annotation != null) {
                annotation = _recordAnnotation;
            }
            _recordAnnotation = annotation;
            if (_recordAnnotation == null) {
                pdfUndoManager().queue(Settings.Companion.generateNewGUID(), null);
            } else {
                // _recordStartData was set by recordCommand on the same non-null path.
                RCJSONObject prevState = _recordStartData.jsonObjectFor("reference");
                String article_sha = PdfDocViews.getDocumentObject(_parent._articleDocId).doc.shaFor(_parent._articleId);
                RCJSONObject userInfo = PDFTools.createUserInfoFrom(_recordAnnotation, _parent.getPDFFragment().getDocument(), prevState, article_sha);
                pdfUndoManager().queue(_recordAnnotation.getName(), userInfo);
            }
            // The cache action follows the recorded operation. For example, operation 3 caches the
            // annotation as "update", and operation 0 caches nothing.
            if (_recordOperation == 1) {
                _parent.annotProvider().addToAnnotsCache(_recordAnnotation, "create");
            } else if (_recordOperation == 3) {
                _parent.annotProvider().addToAnnotsCache(_recordAnnotation, "update");
            } else if (_recordOperation == 2) {
                _parent.annotProvider().addToAnnotsCache(_recordAnnotation, "remove");
            }

            _recordAnnotation = null;
            _recordOperation = 0;
            updateUndoRedo();
            enableListener(true);
        }
    }

    /**
     * Folds a change to a just-created annotation into its create entry. When the newest entry is
     * a create whose objectId equals the annotation's name, its result is replaced by a fresh
     * snapshot and true is returned, so a later redo rebuilds the latest state. Otherwise, or when
     * the annotation has no name, it returns false and leaves the stack untouched.
     */
    public boolean mergeAnnotCreate(Annotation annotation)
    {
        UndoRedoStack.Entry entry = _undoStack.getLast();
        if (entry != null  && entry.operation == 1) {
            String objId = annotation.getName();
            if (objId != null && objId.equals(entry.objectId)) {
                String article_sha = PdfDocViews.getDocumentObject(_parent._articleDocId).doc.shaFor(_parent._articleId);
                RCJSONObject userInfo = PDFTools.createUserInfoFrom(annotation, _parent.getPDFFragment().getDocument(), null, article_sha);
                entry.result = userInfo;
                return true;
            }
        }
        return false;
    }

    //endregion
}
