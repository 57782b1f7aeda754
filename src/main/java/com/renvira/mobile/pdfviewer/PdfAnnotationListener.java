/*
 * Turns annotation-provider events from the PDF library into undo/redo records on the owning
 * PdfReaderView. Creations count only outside modes -1 and 5 and only when the creator is
 * "pspdfkit". Edits are recorded only in mode 5, and only for the selected annotation. Each
 * recorded creation opens a two-second merge window, during which update events are first offered
 * to the undo history as part of that creation. setEnabledAnnotsNot attaches or detaches the
 * listener on the document's annotation provider, and its flag also gates both handlers.
 */
package com.renvira.mobile.pdfviewer;

import android.util.Log;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.ui.PdfFragment;
import com.renvira.mobile.MainActivity;
import com.renvira.mobile.metrics.RCMixpanel;

import java.util.List;

public class PdfAnnotationListener implements AnnotationProvider.OnAnnotationUpdatedListener {

    protected boolean _annotsNotificationsActive = true;

    PdfReaderView _parent;

    /**
     * Start time in milliseconds of the merge window opened by the last recorded creation; -1
     * means no window is open.
     */
    private long _updateMergeTime = -1;

    public PdfAnnotationListener(PdfReaderView parent)
    {
        _parent = parent;

    }

    public void setUpdateMergeOn(boolean yes)
    {
        if (yes) { _updateMergeTime = System.currentTimeMillis(); }
        else { _updateMergeTime = -1; }
    }

    private boolean updateMerged(Annotation annot)
    {
        if (_updateMergeTime < 0) { return false; }
        // The window lasts 2000 ms. If it opened at 10000, an update at 11500 gives diff 1500 and
        // goes to mergeAnnotCreate. An update at 12100 closes the window and returns false, so
        // normal update handling runs.
        long diff = System.currentTimeMillis() - _updateMergeTime;
        if (diff > 2000) {
            _updateMergeTime = -1;
            return false;
        }
        // A true result makes onAnnotationUpdated stop, so the update is not recorded on its own.
        return _parent.undoRedo().mergeAnnotCreate(annot);
    }

    @Override
    public void onAnnotationCreated(@NonNull Annotation annotation)
    {
        if (_parent.viewClosed())
            return;
        if (_parent.annotationMode() == -1 || _parent.annotationMode() == 5)
            return;
        if (!_annotsNotificationsActive)
        {
            return;
        }
        try {
            String creator = annotation.getCreator();
            // Annotations with any other creator, or none, are ignored.
            if (creator == null || !creator.equals("pspdfkit"))
                return;
            // An annotation PDFTools rejects is deleted from the PDF again, and the current
            // annotation mode is cancelled.
            if (!PDFTools.isValidAnnot(annotation)) {
                _parent.removeAnnotationInPdf(annotation, true, true);
                _parent.cancelAnnotationMode();
                return;
            }
            _parent.markChanged();
            PdfUndoRedo.markForUndoRedo(annotation, true);
            // If the undo history refuses to record the creation, the annotation is removed from
            // the PDF again.
            if (!_parent.undoRedo().recordCreateAnnotation(annotation)) {
                _parent.removeAnnotationInPdf(annotation, true, true);
                return;
            }
            String type = PDFTools.getAnnotTypeStr(annotation);
            if (type != null) {
                RCMixpanel.Companion.instance().sendProp(RCMixpanel.Event.PDF_ANNOT_TOOL, "PDF Viewer", "annotation_tool_type", type);
            }
            Log.d("annotationlist", "onAnnotationCreated record" + annotation.getName() + " " + annotation.getCreator());
            // Opens the merge window for updates that follow right after this creation.
            setUpdateMergeOn(true);
        } catch (Exception ex)
        {
            // Failures are reported through MainActivity.sentryError and not rethrown, so the
            // library's callback always returns normally.
            MainActivity.sentryError(ex);
        }
    }

    @Override
    public void onAnnotationUpdated(@NonNull Annotation annotation)
    {
        if (_parent.viewClosed())
            return;
        // The merge check runs before the mode check, so inside the window an update is offered
        // for merging in any mode.
        if (updateMerged(annotation))
            return;
        if (_parent.annotationMode() != 5)
            return;
        if (!_annotsNotificationsActive)
            return;
        try {
            if (!_parent.isAnnotationSelected(annotation))
                return;
            if (annotation.getCreator() == null)
                return;
            // Annotations for which PDFTools.isEnchAnnot returns true are not recorded as updates.
            if (PDFTools.isValidAnnot(annotation) && !PDFTools.isEnchAnnot(annotation))
            {
                _parent.markChanged();
                PdfUndoRedo.markForUndoRedo(annotation, true);
                Log.d("annotationlist", "onAnnotationUpdated record " + annotation.getName() + " " + annotation.getCreator());
                _parent.undoRedo().recordUpdateAnnotation(annotation);
            }
        } catch (Exception ex)
        {
            MainActivity.sentryError(ex);
        }
    }

    @Override
    public void onAnnotationRemoved(@NonNull Annotation annotation)
    {
    }

    @Override
    public void onAnnotationZOrderChanged(int pageIndex, @NonNull List<Annotation> oldOrder, @NonNull List<Annotation> newOrder)
    {
    }

    /* disable annotation notifications */
    public boolean getEnabledAnnotsNot()
    {
        return _annotsNotificationsActive;
    }

    public void setEnabledAnnotsNot(boolean on)
    {
        // Returns without change when the state already matches, or when the parent, fragment or
        // document is null; in those cases the flag keeps its old value.
        if (on == _annotsNotificationsActive) return;
        if (_parent == null) return;
        PdfFragment pdf = _parent.getPDFFragment();
        if (pdf == null) return;
        PdfDocument doc = pdf.getDocument();
        if (doc == null) return;
        AnnotationProvider annos = doc.getAnnotationProvider();
        // The flag changes only once the provider is reached, so it stays in step with whether the
        // listener is registered.
        _annotsNotificationsActive = on;
        if (on)
        {
            annos.addOnAnnotationUpdatedListener(this);
        } else
        {
            annos.removeOnAnnotationUpdatedListener(this);
        }
    }

}
