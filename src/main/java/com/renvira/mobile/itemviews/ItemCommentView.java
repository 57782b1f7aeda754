/*
 * Lets the user view and edit a document's free-text note. loadComponents sets up the note field
 * and hides the scroll area, and updateDataFn fills the field from the stored "notes" value.
 * onPause reads the field and saves it through updateDocNote, which skips unchanged text and needs
 * permission to change the collection. setViewBusy shows a busy indicator after a 300 ms delay and
 * shows the scroll area again when cleared.
 */
package com.renvira.mobile.itemviews;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.ItemAnnotations;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.document.PdfDocViews;
import com.renvira.mobile.metrics.RCMixpanel;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.views.ViewFragment;

import java.util.Vector;

//
// Notes
//
public class ItemCommentView extends ItemBaseView {

    /**
     * A tag value set on separator views so they can be told apart from other children of the
     * scroll container.
     */
    private static int ITEM_COMMENT_SEPARATOR = 40000;

    private ItemAnnotations _annotations = null;
    private boolean _sortAsc = false;
    private int _sortMode = 0;
    private Vector<String> _annotIds = new Vector<>();


    /**
     * Constructor
     */
    public ItemCommentView() {
        _itemViewType = ITEM_VIEW_TYPE_COMMENT;
    }

    /**
     * Returns actual display view, implemented by subclasses
     */
    protected View getLayoutView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.item_comment_view, null);
    }


    /**
     * Loads from current document informations
     */
    @Override
    protected void loadComponents(View v) {

        // Returns before super.loadComponents when there is no document or view.
        PdfDocObject doc = _docPtr.doc;
        if (doc == null || v == null)
            return;
        super.loadComponents(v);

        _annotations = _docPtr.doc.getDocumentAnnots();
        _currentSearchAnnot = "";


        // add items
        addNote(v, doc);

        // hidden until the data is shown
        v.findViewById(R.id.item_info_scroll).setVisibility(View.INVISIBLE);
    }


    /**
     * Adds a separator line
     */
    private void addSeparatorLine(View v) {

        LinearLayout linearlayout = v.findViewById(R.id.item_base_scroll_cont);
        if (linearlayout == null)
            return;

        LayoutInflater inflater = MainActivity.main().getLayoutInflater();
        View w = inflater.inflate(R.layout.item_separator, null, false);

        // add and save tag
        linearlayout.addView(w);
        // The tag is set after the view is added; it marks the view as a separator.
        w.setTag(ITEM_COMMENT_SEPARATOR);
    }


    /**
     * we update the text lines
     */
    @Override
    protected void updateDataFn() {

        super.updateDataFn();

        // Any exception during the refresh is reported through sentryError and the refresh stops,
        // so it does not crash the view.
        try {

            final PdfDocObject doc = _docPtr.doc;
            if (doc == null)
                return;

            View v = getView();
            if (v == null)
                return;

            updateNote(v, doc);

        } catch (Exception ex) {
            MainActivity.sentryError(ex);
        }
    }


    /**
     * Adds notes to details
     */
    private void addNote(View fview, PdfDocObject doc) {

        //tag
        View tag = fview.findViewById(R.id.item_comment_notes_button);
        // A null listener leaves the notes button with no click action.
        tag.setOnClickListener(null);

        //note text
        final CustomEditText edit = fview.findViewById(R.id.item_comment_notes_text);
        // The clear button is hidden in read-only mode, and the field is disabled when the
        // collection does not allow changes.
        edit.setClearButtonShown(!readOnlyMode());
        edit.filterEmoji = true;
        edit.setLinksClickable(false);
        edit.setOnEditorActionListener(this);
        edit.setTypeface(Helpers.getFont(5));

        if (!PdfDocManager.defaultManager().isChangeAllowed(_docPtr.doc.collectionId, false))
            edit.setEnabled(false);

        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View view, boolean focused) {

                if (!focused)
                    ViewFragment.hideKeyboard(); // hide keyboard when not on focus
            }
        });
    }


    //
    //Saves the notes of the document
    //
    private void updateDocNote(final String noteStr) {

        // The document is looked up again from _docId through PdfDocViews instead of read from
        // _docPtr.
        PdfDocObject doc = PdfDocViews.getDocumentObject(_docId).doc;
        if (doc == null)
            return;

        if (!PdfDocManager.defaultManager().isChangeAllowed(doc.collectionId, false))
            return;

        String storedNote = doc.getObjectValue("notes");
        // A missing stored note counts as "", so leaving an empty field on a document with no note
        // writes nothing.
        if (noteStr.equals(storedNote == null ? "" : storedNote))
            return;

        //add this already to the library
        if (doc.isSearchItem() || doc.isRecommItem()) {
            // Search and recommendation items are first added to the user's library; if that
            // fails, the note is not saved.
            boolean added = addDocument(doc, Settings.Companion.getUserId(), false);
            if (!added)
                return;
        }

        //update notes
        boolean res = doc.updateDocumentNotes(noteStr);
        // The analytics event, the "item:updated" notification and search indexing happen only
        // after a successful update.
        if (!res)
            return;

        //send event
        RCMixpanel.Companion.instance().sendCollViewId(RCMixpanel.Event.ITEM_NOTE_ADDED, "Item View", _collectionId, _viewId);

        //send event
        Notifications.defaultNot().notify("item:updated", doc.objectId, null);

        doc.addNotesToSearch();
    }

    //
    //Load
    //
    private void updateNote(View fview, PdfDocObject doc) {

        CustomEditText edit = fview.findViewById(R.id.item_comment_notes_text);
        final String qkey = "notes";

        // A stored note fills the field and an empty or missing note clears it; the field is made
        // visible either way.
        String comment = doc.getObjectValue(qkey);
        // An empty stored note clears the current text. Both branches make the field
        // visible.
        if (comment != null && comment.length() > 0) {
            edit.setText(comment);
            edit.setVisibility(View.VISIBLE);
        } else {
            edit.setText("");
            edit.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onPause() {

        View v = getView();
        if (v != null) {

            CustomEditText edit = v.findViewById(R.id.item_comment_notes_text);
            if (edit != null) {

                // The note is saved on every pause, before super.onPause runs; updateDocNote skips
                // the write when the text is unchanged.
                String noteStr = edit.getEditableText().toString();
                updateDocNote(noteStr);
            }
        }

        super.onPause();
    }



    /**
     * Click performed on self
     */
    public void onClick(View v) {

        // Adds nothing to the base class's click handling.
        super.onClick(v);
    }


    /*
    sets the view to a busy/free
    */
    @Override
    protected void setViewBusy(boolean busy) {

        // Uses the same delayed pattern as other views: the runnable checks _doShowBusy, so
        // clearing busy within 300 ms prevents the indicator from appearing.
        if (busy) {
            _doShowBusy = true;
            Handler myHandler = new Handler();
            myHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (isHidden())
                        return;
                    if (!_doShowBusy)
                        return;

                    View v = getView();
                    if (v != null) {
                        CustomSyncIndicatorView busyView = v.findViewById(R.id.item_base_busy);
                        busyView.startAnimate();
                        busyView.setVisibility(View.VISIBLE);
                        v.setEnabled(false);
                        v.findViewById(R.id.item_info_scroll).setVisibility(View.INVISIBLE);
                    }
                }
            }, 300); //wait 300 ms before displaying the busy activity
        } else {
            // Clearing busy also shows item_info_scroll, which loadComponents left invisible.
            _doShowBusy = false;

            if (!isHidden()) {
                View v = getView();
                if (v != null) {
                    CustomSyncIndicatorView busyView = v.findViewById(R.id.item_base_busy);
                    busyView.stopAnimateNow();
                    busyView.setVisibility(View.INVISIBLE);
                    v.setEnabled(true);
                    v.findViewById(R.id.item_info_scroll).setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
