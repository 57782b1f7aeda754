/*
 * Runs the notes panel of the PDF action bar for the document in _docPtr.doc, covering its note
 * text, 1–5 star rating, color, favorite flag and tags. show() inflates the layout, registers for
 * item:updated and item:recreated notifications, wires the controls through addComponents, fills
 * them through updateData and then attaches the panel. Every refresh rereads all values from the
 * document, and each notification schedules such a refresh. Writes go back through the document:
 * the typed note is committed on focus loss, in cleanup, and before any color, favorite or star
 * action, so a later refresh does not replace unsaved text. hide() and cleanup() remove the
 * registrations and null their ids so a later show() can register again.
 */
package com.renvira.mobile.pdfactionbar;

import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.customcontrols.CustomMovementMethod;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.metrics.RCMixpanel;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.popups.ItemColorView;
import com.renvira.mobile.popups.TagsPropertiesView;
import com.renvira.mobile.views.ViewFragment;

import java.util.HashMap;

public class PDFNotesView extends PDFActionBaseView implements View.OnClickListener {

        /**
         * Registration id returned by addFor for item:updated. Null means not registered; show()
         * checks it to avoid registering twice, and hide()/cleanup() reset it after removal.
         */
        protected String _notificationUpdate  = null;
        /**
         * Registration id for item:recreated, handled the same way as _notificationUpdate.
         */
        protected String _notificationRecreate= null;
        
        public PDFNotesView(PdfDocManager.PdfDocPtr doc, String viewId) {

                super(doc, viewId);

        }
        
        /**
         * Redraws note, stars, color, flag and tags from the current document. A null view falls
         * back to looking up pdf_action_view in the main activity, which is how
         * notification-driven refreshes reach the attached panel. Nothing is redrawn if no view is
         * found or the panel is hidden.
         */
        protected void updateData(View actionView) {
        
                if (actionView == null) {
                
                        actionView = MainActivity.main().findViewById(R.id.pdf_action_view);
                
                }
                
                if (actionView == null) {
                     
                        return;
                        
                }
                        
                if (_isHidden) {
                
                        return;
                
                }         

                this.updateNote(actionView, _docPtr.doc);
                this.updateStared(actionView, _docPtr.doc);
                this.updateTags(actionView, _docPtr.doc);
                
        }

        /**
         * With a null or empty note the field is cleared. Otherwise the
         * stored note replaces whatever is typed, so unsaved edits have to be committed before a
         * redraw.
         */
        private void updateNote(View view, PdfDocObject obj) {
        
                CustomEditText note = (CustomEditText) view.findViewById(R.id.pdf_action_notes_text);
                
                String notes = obj.getObjectValue("notes");
                
                // Both branches leave the field visible; only the text differs, so an empty note
                // still shows an editable field.
                if ((notes == null) || (notes.length() <= 0)) {
                        
                        note.setText("");

                        note.setVisibility(View.VISIBLE);

                } else {
                
                        note.setText(notes);
        
                        note.setVisibility(View.VISIBLE);
                        
                }
        
        }
        
        /**
         * Registered with the "*" filter, so updates to any item redraw this panel, not just
         * updates to this document.
         */
        protected Notifications.NotificationEntryListener _notListener = new Notifications.NotificationEntryListener() {

                @Override
                public void notification(Notifications.NotificationEntry entry, String id, Object object, HashMap<String, Object> options) {

                        if (id.equals("item:updated") || id.equals("item:recreated")) {

                                // Defers the redraw by about 20 ms on the looper of the thread
                                // that delivered the notification, instead of redrawing inside the
                                // notify call itself.
                                new Handler().postDelayed(new Runnable() {

                                        public void run() {

                                                updateData(null);
                                                
                                        }

                                }, 20);

                        }

                }

        };
        
        /**
         * Saves the typed note first, while the field can still be found through the activity,
         * then drops both registrations. Repeated calls are harmless because null ids are skipped.
         */
        public void cleanup() {
        
                this.saveDocNote();
        
                if (_notificationUpdate!=null) {
                
                        Notifications.defaultNot().removeId(_notificationUpdate);
                        
                        _notificationUpdate = null;
                
                }
                
                 if (_notificationRecreate!=null) {
                
                        Notifications.defaultNot().removeId(_notificationRecreate);
                        
                        _notificationRecreate = null;
                
                }
        
        }
        
        /**
         * Configures the note field once per inflated view; values are filled later by updateNote.
         */
        private void addNote(View view, PdfDocObject obj) {
        
                ((Button)view.findViewById(R.id.pdf_action_notes_comment)).setOnClickListener(null);
        
                final CustomEditText note = (CustomEditText) view.findViewById(R.id.pdf_action_notes_text);
                
                // The clear button appears only when editing is possible.
                note.setClearButtonShown(!this.readOnlyMode());
                note.filterEmoji = true;
                note.setLinksClickable(false);
                note.setOnEditorActionListener(this);                
                note.setTypeface(Helpers.getFont(5));
                
                // If the collection does not allow changes, the field is disabled so the note
                // cannot be edited.
                if (!PdfDocManager.defaultManager().isChangeAllowed(_docPtr.doc.collectionId, false)) {
                
                        note.setEnabled(false);
                
                }
                
                // Losing focus is the normal save path for typed text: it commits the note and
                // then hides the keyboard.
                note.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                        @Override
                        public void onFocusChange(View focusView, boolean hasFocus) {

                                if (!hasFocus) {

                                        updateDocNote(note.getEditableText().toString());

                                        ViewFragment.hideKeyboard();
                                }

                        }

                });
                            
        }
        
        /**
         * Looks the field up through the activity rather than keeping a reference, so it reads
         * whichever panel is currently attached. It does nothing if the document is null, the
         * activity is destroyed, changes are not allowed, or the view or field is missing.
         */
        private void saveDocNote() {

                PdfDocObject doc = _docPtr.doc;
                if (doc != null) {

                    if (!MainActivity.main().isDestroyed()) {

                        if (PdfDocManager.defaultManager().isChangeAllowed(doc.collectionId, false)) {

                            View actionView = MainActivity.main().findViewById(R.id.pdf_action_view);
                            if (actionView != null) {

                                CustomEditText note = (CustomEditText) actionView.findViewById(R.id.pdf_action_notes_text);
                                if (note != null) {

                                        this.updateDocNote(note.getEditableText().toString());

                                }

                            }

                        }

                    }

                }

        }

        /**
         * Only when updateDocumentNotes returns true does it send the metric, broadcast
         * item:updated and index the notes for search.
         */
        private void updateDocNote(String note) {

                PdfDocObject doc = _docPtr.doc;
                if (doc != null) {

                    if (!MainActivity.main().isDestroyed()) {

                        if (PdfDocManager.defaultManager().isChangeAllowed(doc.collectionId, false)) {

                             if (doc.updateDocumentNotes(note)) {

                                 RCMixpanel.Companion.instance().sendCollViewId(RCMixpanel.Event.ITEM_NOTE_ADDED, "PDF Viewer",doc.collectionId, this._viewId);

                                 // This broadcast also reaches this panel's own _notListener,
                                 // which redraws the panel about 20 ms later.
                                 Notifications.defaultNot().notify("item:updated", doc.objectId, null);

                                 doc.addNotesToSearch();

                             }
                        }
                    }
                }
                
        }
        
        /**
         * Installs listeners and static styling; it must run before updateData, which only fills
         * in values.
         */
        protected void addComponents(View view) {
        
                this.addNote(view, _docPtr.doc);
                this.addStared(view, _docPtr.doc);
                this.addTags(view, _docPtr.doc);
                
        }
        
        /**
         * After unregistering, a hidden panel no longer receives notification-driven refreshes.
         */
        protected void hide(FrameLayout actionView) {
        
                super.hide(actionView);
        
                if (_notificationUpdate!=null) {
                
                        Notifications.defaultNot().removeId(_notificationUpdate);
                
                        _notificationUpdate = null;
                
                }
                
                 if (_notificationRecreate!=null) {
                
                        Notifications.defaultNot().removeId(_notificationRecreate);
                
                        _notificationRecreate = null;
                
                }
        
        }
        
        /**
         * Order matters: register, wire, fill, attach. updateData is given notesView directly
         * because the view is not yet in the hierarchy and cannot be found through
         * pdf_action_view.
         */
        protected void show(FrameLayout actionView) {
        
                super.show();
                
                MainActivity activity = MainActivity.main();
                
                // Returns before inflating or registering, so a destroyed activity leaves no
                // listeners behind.
                if (activity.isDestroyed()) {
                
                        return;
                        
                }
                
                View notesView = activity.getLayoutInflater().inflate(R.layout.pdf_action_notes, null);   
                
                if (notesView != null) {
                
                        // If show() runs twice without hide(), the existing registration is kept.
                        if (_notificationUpdate==null) {
                
                                _notificationUpdate = Notifications.defaultNot().addFor("item:updated", new String[] { "*" }, _notListener);
                                
                        }
                        
                        if (_notificationRecreate==null) {
                
                                _notificationRecreate = Notifications.defaultNot().addFor("item:recreated", new String[] { "*" }, _notListener);
                                
                        }         
                        
                        this.addComponents(notesView);
                        
                        this.updateData(notesView);

                        actionView.addView(notesView);
                        
                }
        
        }
        
        /**
         * Tags each star with its 1-based rating, so onClick can recover the rating from the
         * tapped view. The color and flag buttons also route to onClick.
         */
        private void addStared(View view, PdfDocObject obj) {
        
                RCButton stars[] = new RCButton[5];
                
                stars[0] = (RCButton)view.findViewById(R.id.pdf_action_notes_star_1);
                stars[1] = (RCButton)view.findViewById(R.id.pdf_action_notes_star_2);
                stars[2] = (RCButton)view.findViewById(R.id.pdf_action_notes_star_3);
                stars[3] = (RCButton)view.findViewById(R.id.pdf_action_notes_star_4);
                stars[4] = (RCButton)view.findViewById(R.id.pdf_action_notes_star_5);
                
                int rating    = (int)obj.getObjectValueInt("rating");
                
                for(int i=0; i<stars.length; i++) {
                
                        RCButton star = stars[i];
                        star.setOnClickListener(this);
                        // For example, the third star (index 2) gets tag 3.
                        star.setTag(i+1);
                                        
                }

                RCButton color = (RCButton)view.findViewById(R.id.pdf_action_notes_color);
                color.setOnClickListener(this);
                
                RCButton flagged = (RCButton)view.findViewById(R.id.pdf_action_notes_flagged);
                flagged.setOnClickListener(this);
        
        }
        
        /**
         * Picks solid or outline icons from the document's rating, color and favorite state.
         */
        private void updateStared(View view, PdfDocObject obj) {
        
                RCButton stars[] = new RCButton[5];
                
                stars[0] = (RCButton)view.findViewById(R.id.pdf_action_notes_star_1);
                stars[1] = (RCButton)view.findViewById(R.id.pdf_action_notes_star_2);
                stars[2] = (RCButton)view.findViewById(R.id.pdf_action_notes_star_3);
                stars[3] = (RCButton)view.findViewById(R.id.pdf_action_notes_star_4);
                stars[4] = (RCButton)view.findViewById(R.id.pdf_action_notes_star_5);
                
                int rating= (int)obj.getObjectValueInt("rating");
                int inset = (int)MainActivity.context().getResources().getDimension(R.dimen.detail_icon_inset);
                                                
                for(int i=0; i<stars.length; i++) {
                
                        RCButton star = stars[i];

                        // For rating 3, indices 0–2 are solid and 3–4 are outline; for rating 0,
                        // all five are outline.
                        if (rating>i) {
                                                        
                                RCStyle.styleButtonWithRCColor(star, "star_solid", RCColor.RENVIRA_COLOR_DARKGRAY, inset);
                        
                        } else {
                        
                                RCStyle.styleButtonWithRCColor(star, "star_regular", RCColor.RENVIRA_COLOR_DARKGRAY, inset);
                        
                        }
                                        
                }

                RCButton color = (RCButton)view.findViewById(R.id.pdf_action_notes_color);

                String colorstr = obj.getObjectValue("color");
                int colorint   = RCColor.colorFromHex(colorstr);

                // A parsed value of 0 is treated as no color and shows the gray outline circle
                // instead of a filled one.
                if (colorint != 0) {

                        RCStyle.styleButtonWithColor(color, "circle_solid", colorint, inset, "circle_regular", RCColor.colorFor(RCColor.RENVIRA_COLOR_GRAY));

                } else {

                        RCStyle.styleButtonWithRCColor(color, "circle_regular", RCColor.RENVIRA_COLOR_DARKGRAY, inset, "circle_regular", RCColor.RENVIRA_COLOR_GRAY);

                }
                
                RCButton flagged = (RCButton)view.findViewById(R.id.pdf_action_notes_flagged);

                if (obj.isFavorite()) {

                        RCStyle.styleButtonWithRCColor(flagged, "flagged_solid", RCColor.RENVIRA_COLOR_DARKGRAY, inset);
                
                } else {
                
                        RCStyle.styleButtonWithRCColor(flagged, "flagged_regular", RCColor.RENVIRA_COLOR_DARKGRAY, inset);
                
                }
        
        }
        
        /**
         * Makes the tag list read-only (its key listener is null) while keeping links clickable.
         * The instance returned by CustomMovementMethod.getInstance() receives the collection id
         * and view id before it is installed.
         */
        private void addTags(View view, PdfDocObject obj) {
        
                RCButton tags = (RCButton)view.findViewById(R.id.pdf_action_notes_tags_add);
                tags.setOnClickListener(this);
                tags.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY));
                tags.setText(MainActivity.main().getString(R.string.detail_tags));
                tags.setTextSizePx((int)MainActivity.context().getResources().getDimension(R.dimen.pdfdetail_noteslabel_textsize));
                RCStyle.styleButtonWithRCColor(tags, "plus_regular", RCColor.RENVIRA_COLOR_RCP, (int)MainActivity.context().getResources().getDimension(R.dimen.detail_icon_inset));
                
                CustomEditText note = (CustomEditText) view.findViewById(R.id.pdf_action_notes_tags_list);
                
                note.setClearButtonShown(false);
                note.setKeyListener(null);
                note.filterEmoji = true;
                note.setLinksClickable(true);
                CustomMovementMethod movement = CustomMovementMethod.getInstance();
                movement.userDataCollId = obj.collectionId;
                movement.viewId         = _viewId;
                note.setMovementMethod(movement);
                
        }
        
        /**
         * Shows the tags as one space-separated line in which each tag is its own URLSpan; with no
         * tags, the field is hidden.
         */
        private void updateTags(View view, PdfDocObject obj) {
        
                CustomEditText note = (CustomEditText) view.findViewById(R.id.pdf_action_notes_tags_list);
                
                RCJSONArray tags    = obj.getObjectValueArray("tags");
                
                if ((tags != null) && (tags.length()>0)) {
                
                        note.setVisibility(View.VISIBLE);

                        String joinedTags = Helpers.joined(tags, " ");
                        
                        SpannableString s = new SpannableString(joinedTags);

                        // each tag becomes a link span; tags are separated by a single space
                        int index = 0;
                        // The offsets assume Helpers.joined places exactly one space between tags.
                        // For ["ml","data"] the text is "ml data", the spans are [0,2) and [3,7),
                        // and index advances 0 → 3 → 8.
                        for(int i=0; i<tags.length(); i++) {

                               String tag = tags.stringAt(i);
                               
                               int tagLen = tag.length();
                               
                               s.setSpan(new URLSpan(tag),                      index,
                                                          index+tagLen, 
                                                          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                          
                                index += tagLen + 1;

                        }
                        
                        
                        note.setText(s);
                        
                        note.setTypeface(Helpers.getFont(5));
                
                } else {
                        
                        note.setVisibility(View.GONE);
                        
                }
        
        }
        
        /**
         * Dispatches by view id. For stars, the Integer tag set in addStared is the rating being
         * chosen.
         */
        public void onClick(View view) {
                
                int id = view.getId();
                
                if (id == R.id.pdf_action_notes_tags_add) {
                
                        touchedTags();
                        
                } else if (id == R.id.pdf_action_notes_color) {
                        
                        touchedColor(view);
                        
                } else if (id == R.id.pdf_action_notes_flagged) {
                        
                        touchedFavorite();
                        
                } else if (id == R.id.pdf_action_notes_star_1
                                || id == R.id.pdf_action_notes_star_2
                                || id == R.id.pdf_action_notes_star_3
                                || id == R.id.pdf_action_notes_star_4
                                || id == R.id.pdf_action_notes_star_5) {
                        
                        touchedStarred((Integer)view.getTag());
                        
                }
                
        }
        
        /**
         * Opens the tags popup and records a pending "tagsprops:" action with an empty map under
         * this view id. Exceptions go to Sentry instead of propagating to the click handler.
         */
        protected void touchedTags() {
        
                try {
                
                        //press on tags
                    PdfDocManager.PdfDocPtr docPtr = _docPtr;
                    if (docPtr.doc != null) {

                        if (PdfDocManager.defaultManager().isChangeAllowed(docPtr.doc.collectionId, true)) {

                            TagsPropertiesView tagsPopup = new TagsPropertiesView();
                            tagsPopup.show(_viewId, docPtr);

                            MainActivity.main().storePendingActionFor(this._viewId,
                                    "tagsprops:",
                                    new HashMap<>());

                        }

                    }
                    
                } catch (Exception e) {
                
                        MainActivity.sentryError(e);
                
                }
                
        }

        /**
         * Commits the typed note before opening the color popup anchored at the tapped button.
         */
        private void touchedColor(View colorView) {
        
                try {
                
                        PdfDocManager.PdfDocPtr docPtr = _docPtr;
                        if (docPtr != null) {
                        
                                if (docPtr.doc != null) {

                                    if (PdfDocManager.defaultManager().isChangeAllowed(docPtr.doc.collectionId, true)) {

                                         this.saveDocNote();

                                         ItemColorView colorPopup = new ItemColorView();
                                         colorPopup.show(colorView, 3, docPtr);

                                    }

                                }

                        }
                        
                } catch (Exception e) {
                
                        MainActivity.sentryError(e);
                
                }
                
        }
        
        /**
         * Commits the note, then toggles the flag. No notification is sent here, so the icon
         * changes only if toggleFavorite leads to an item:updated or item:recreated notification.
         */
        private void touchedFavorite() {
        
                try {
                
                        PdfDocObject doc = _docPtr.doc;
                        if (doc != null) {

                            if (!MainActivity.main().isDestroyed()) {

                                if (PdfDocManager.defaultManager().isChangeAllowed(doc.collectionId, true)) {

                                    this.saveDocNote();
                                    doc.toggleFavorite();

                                }

                            }

                        }
                        
                } catch (Exception e) {
                
                        MainActivity.sentryError(e);
                
                }
                
        }
        
        /**
         * Tapping the star equal to the current rating clears it. For example, with rating 3,
         * tapping star 3 sets 0 and tapping star 5 sets 5.
         */
        private void touchedStarred(Integer rating) {
        
                try {
                
                        PdfDocObject doc = _docPtr.doc;
                        if (doc!=null)
                        {
                         if (MainActivity.isMainDestroyed()==false) {

                                if (PdfDocManager.defaultManager().isChangeAllowed(doc.collectionId, true)) {

                                    this.saveDocNote();

                                    Integer ratingObj = doc.getObjectValueInt("rating");

                                    // A missing rating counts as 0, so tapping any star sets that
                                    // star's rating.
                                    int itemRating = (ratingObj!=null)?ratingObj.intValue():0;

                                    int ratingValue = rating;

                                    if (ratingValue==itemRating) {

                                            doc.setItemRating(0);

                                    } else {

                                            doc.setItemRating(ratingValue);

                                    }

                                    // Broadcasting item:updated triggers the delayed redraw that
                                    // restyles the stars.
                                    Notifications.defaultNot().notify("item:updated", doc.objectId, null);

                                 }
                         }

                        }
                        
                } catch (Exception e) {
                
                        MainActivity.sentryError(e);
                
                }
                
        }
        
}
