/*
 * Shows a PDF document's annotations as a list in an action panel, with a search field and sort
 * buttons at the top. show() inflates the layout, subscribes to three notifications for the
 * document, attaches a ListView adapter and calls updateData. updateData refreshes permissions,
 * reloads annotation ids under _annotLocker through loadAnnots and tells the adapter to redraw.
 * Adapter row 0 is the controls row and every later row is built from one annotation id. Row
 * buttons go through onClick: delete and navigate send notifications keyed by the document
 * objectId, and copy writes to the clipboard. hide() and cleanup() drop the subscriptions, which
 * show() re-creates only while their ids are null.
 */
package com.renvira.mobile.pdfactionbar;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.document.ItemAnnotationObject;
import com.renvira.mobile.document.ItemAnnotations;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.document.SyncedObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.pdfviewer.PDFTools;
import com.renvira.mobile.views.ViewFragment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * Acts as its own click listener for the per-annotation buttons. Sort and search state lives in
 * fields, so rebuilt rows always reflect the latest choice.
 */
public class PDFAnnotsView extends PDFActionBaseView implements View.OnClickListener {
    public PDFAnnotsView(PdfDocManager.PdfDocPtr docPtr, String fileType) {
        super(docPtr, fileType);

        // Keeps the annotation source and collection id from the document at construction time;
        // _currentSearchAnnot starts as "" so loadAnnots can check its length before show() sets
        // it.
        _docPtr = docPtr;
        synchronized (_annotLocker) {
            _annotations = docPtr.doc.getDocumentAnnots();
        }
        _fileId = 0;
        _collectionId = docPtr.doc.collectionId;
        _currentSearchAnnot = "";
    }

    /**
     * Removes each registered subscription and nulls its id, so a later show() subscribes again
     * instead of keeping a stale listener.
     */
    public void cleanup() {
        if (_notificationAnnots != null) {
            Notifications.defaultNot().removeId(_notificationAnnots);
            _notificationAnnots = null;
        }

        if (_notificationRecreated != null) {
            Notifications.defaultNot().removeId(_notificationRecreated);
            _notificationRecreated = null;
        }

        if (_notificationUpdated != null) {
            Notifications.defaultNot().removeId(_notificationUpdated);
            _notificationUpdated = null;
        }
    }

    /**
     * Same unsubscribing as cleanup(), after the base class has hidden the panel.
     */
    protected void hide(FrameLayout parent) {
        super.hide(parent);

        if (_notificationAnnots != null) {
            Notifications.defaultNot().removeId(_notificationAnnots);
            _notificationAnnots = null;
        }

        if (_notificationRecreated != null) {
            Notifications.defaultNot().removeId(_notificationRecreated);
            _notificationRecreated = null;
        }

        if (_notificationUpdated != null) {
            Notifications.defaultNot().removeId(_notificationUpdated);
            _notificationUpdated = null;
        }
    }

    /**
     * The second argument is stored as the current search text and filters the list on the next
     * load.
     */
    protected void show(FrameLayout parent, String fileType) {
        super.show();

        _currentSearchAnnot = fileType;

        MainActivity mainActivity = MainActivity.main();
        // Nothing is inflated or subscribed while the activity is destroyed or the panel is
        // hidden.
        if (mainActivity.isDestroyed() || _isHidden) {
            return;
        }
        View v1 = mainActivity.getLayoutInflater().inflate(R.layout.pdf_action_annots, null);
        if (v1 != null) {
            // Each subscription is added only while its id is null, so calling show() twice
            // without hide() does not register duplicate listeners.
            if (_notificationAnnots == null)
                _notificationAnnots = Notifications.defaultNot().addFor(new String("annots:reload"), new String[]{_docPtr.doc.objectId }, _notListener);
            if (_notificationRecreated == null)
                _notificationRecreated = Notifications.defaultNot().addFor(new String("item:recreated"), new String[]{_docPtr.doc.objectId }, _notListener);
            if (_notificationUpdated == null)
                _notificationUpdated = Notifications.defaultNot().addFor(new String("item:updated"), new String[]{_docPtr.doc.objectId }, _notListener);

            // Attach
            parent.addView(v1);

            // Add list adapter
            ListView listView = v1.findViewById(R.id.pdf_action_annots_list);
            if (listView != null) {
                // The adapter ignores its context argument and reads the outer class's fields
                // directly.
                GridItemAdapter gridAdapter = new GridItemAdapter(MainActivity.main());
                listView.setAdapter(gridAdapter);

                // The freshly inflated root is passed in, so updateData does not have to look the
                // panel up in the activity.
                updateData(v1);
            }
        }
    }

    /**
     * Refreshes permissions and annotation ids, then redraws the list. A null rootView falls back
     * to the activity's pdf_action_view, and the method does nothing if that is missing or the
     * panel is hidden.
     */
    protected void updateData(View rootView) {
        if (_docPtr == null || _docPtr.doc == null)
            return;

        if (_isHidden)
            return;

        if (rootView == null)
            rootView =  MainActivity.main().findViewById(R.id.pdf_action_view);
        if (rootView == null)
            return;

        // Permissions
        updatePermissions(_docPtr.doc);

        loadAnnots();

        View listView = rootView.findViewById(R.id.pdf_action_annots_list);
        if (listView != null) {
            GridItemAdapter gridAdapter = (GridItemAdapter) ((ListView) listView).getAdapter();
            if (gridAdapter != null) {
                gridAdapter.notifyDataSetChanged();
                // Row 0 is the controls row, so the list row is the annotation index plus one. For
                // example, a selected annotation at index 2 scrolls the list to row 3.
                if (_selectedAnnotationPos >= 0)
                    ((ListView)listView).setSelection(_selectedAnnotationPos + 1);
            }
        }
    }

    public void reload() {
        updateData(null);
    }

    /**
     * The doc argument is only null-checked. Both flags come from the document's collection id:
     * copying needs "copy_item", and changing is checked through isOperationAllowed2 with
     * "create_item" and "manage_item".
     */
    public void updatePermissions(PdfDocObject doc) {
        if (doc == null) return;

        _canCopy = PdfDocManager.defaultManager().isOperationAllowed("copy_item", _collectionId, false);
        _canChange = PdfDocManager.defaultManager().isOperationAllowed2("create_item", "manage_item", _collectionId, false);
    }

    /**
     * Fetches the sorted, filtered annotation ids for the sha of file 0. If there is no sha, the
     * list becomes empty rather than null, so the adapter still shows the controls row.
     */
    private void loadAnnots() {
        if (_docPtr == null || _docPtr.doc == null)
            return;

        String sha1 = _docPtr.doc.shaFor(_fileId);
        synchronized (_annotLocker) {
            if (sha1 != null && sha1.length() > 0) {
                String srchString = "";
                if (_currentSearchAnnot.length() > 0)
                    srchString = String.format(Locale.ENGLISH, "%%%s%%", _currentSearchAnnot);

                // Load annotations
                _annotIds = _annotations.annotationIds(sha1, _sortMode, _sortAsc, srchString);
                // The selection position is recomputed on every load. The first id whose remote id
                // is a prefix of _selectedAnnotation wins, and the position stays -1 when nothing
                // matches or nothing is selected.
                _selectedAnnotationPos = -1;
                if (_selectedAnnotation != null) {
                    for (int cnt = 0; cnt < _annotIds.size(); cnt++) {
                        String annId = _annotIds.get(cnt);
                        String remId = SyncedObject.remoteId(annId);
                        if (_selectedAnnotation.startsWith(remId)) {
                            _selectedAnnotationPos = cnt;
                            break;
                        }
                    }
                }
            } else
                _annotIds = new Vector<>();
        }
        // Clears the annotation-changed tag on the document once the ids have been reloaded.
        _docPtr.doc.resetDocTag(PdfDocObject.PdfDocTagSyncAnnotChanged, false);
   }

    /**
     * Holds no state of its own; count and rows come from _annotIds and the outer class's view
     * builders.
     */
    public class GridItemAdapter extends BaseAdapter {
        public GridItemAdapter(Context context) {
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }

        @Override
        public int getCount() {
            // Returns 0 before the first load (null ids), which hides the controls row as well.
            // Otherwise it counts the ids plus one for the controls row.
            synchronized (_annotLocker) {
                if (_annotIds == null)
                    return 0;
                return _annotIds.size() + 1;
            } // synchronized (_annotLocker)
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Returns a placeholder row while the panel is hidden or the document is gone.
            if (_docPtr == null || _docPtr.doc == null || _isHidden)
                return Helpers.emptyView();

            // convertView is never reused, so every call inflates a new row.
            if (position == 0)
                return addControls();
            else
                return addAnnotation(position);
        }
    } // public class GridItemAdapter extends BaseAdapter {


    /**
     * Builds the search field and sort buttons from the current _currentSearchAnnot, _sortMode and
     * _sortAsc.
     */
    private View addControls() {
        MainActivity mainActivity = MainActivity.main();
        View v1 = mainActivity.getLayoutInflater().inflate(R.layout.item_annots_controls, null, false);

        CustomEditText edit = v1.findViewById(R.id.item_comment_filter);
        edit.setText(_currentSearchAnnot);
        edit.addCustomTextWatcher(new CustomEditText.CustomTextWatcher() {
            @Override
            public void onTextCleared() {
                // Clearing the field resets the filter and reloads at once. afterTextChanged does
                // nothing, so plain typing does not filter the list.
                _currentSearchAnnot = "";
                edit.setText("");
                reload();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        // Set an action for keyboard
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Any of these IME actions, or an Enter key-down, commits the search. The list
                // reloads and the keyboard hides only when the text actually changed.
                if (id == EditorInfo.IME_ACTION_DONE ||
                        id == EditorInfo.IME_ACTION_SEARCH ||
                        id == EditorInfo.IME_ACTION_GO ||
                        id == EditorInfo.IME_ACTION_NEXT ||
                        (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String currString = edit.getEditableText().toString();
                    if (!currString.equals(_currentSearchAnnot)) {
                        _currentSearchAnnot = currString;
                        reload();
                        ViewFragment.hideKeyboard();
                    }
                }
                // Returning false leaves the editor action to the default handling as well.
                return false;
            }
        });

        // Add style to buttons; tags 0-2 are sort modes, 3 is descending, 4 is ascending
        Button orderScrollButton = (Button) v1.findViewById(R.id.item_comment_orderby_scroll);
        orderScrollButton.setOnClickListener(_touchedButtonBy);
        orderScrollButton.setTag(new Integer(0));
        // Only the active sort mode is drawn in the accent color; the other mode buttons are
        // black.
        orderScrollButton.setTextColor(_sortMode == 0 ? RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP) : RCColor.colorFor(RCColor.RENVIRA_COLOR_BLACK));

        Button orderByDateModButton = (Button) v1.findViewById(R.id.item_comment_orderby_datemod);
        orderByDateModButton.setOnClickListener(_touchedButtonBy);
        orderByDateModButton.setTag(new Integer(1));
        orderByDateModButton.setTextColor(_sortMode == 1 ? RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP) : RCColor.colorFor(RCColor.RENVIRA_COLOR_BLACK));

        Button orderByDateButton = (Button) v1.findViewById(R.id.item_comment_orderby_datecreat);
        orderByDateButton.setOnClickListener(_touchedButtonBy);
        orderByDateButton.setTag(new Integer(2));
        orderByDateButton.setTextColor(_sortMode == 2 ? RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP) : RCColor.colorFor(RCColor.RENVIRA_COLOR_BLACK));

        Button directionDescButton = (Button) v1.findViewById(R.id.item_comment_direction_desc);
        directionDescButton.setOnClickListener(_touchedButtonBy);
        directionDescButton.setTag(new Integer(3));
        // Descending is highlighted when _sortAsc is false, and ascending when it is true.
        directionDescButton.setTextColor(_sortAsc ? RCColor.colorFor(RCColor.RENVIRA_COLOR_BLACK) : RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP));

        Button directionAscButton = (Button) v1.findViewById(R.id.item_comment_direction_asc);
        directionAscButton.setOnClickListener(_touchedButtonBy);
        directionAscButton.setTag(new Integer(4));
        directionAscButton.setTextColor(_sortAsc ? RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP) : RCColor.colorFor(RCColor.RENVIRA_COLOR_BLACK));

        return v1;
    }

    private View addAnnotation(int position) {
        // Shifts the list position past the controls row. The whole row is built under the lock so
        // _annotIds cannot be replaced while it is read.
        int annotIndex = position - 1;
        String icon = null;
        boolean needsInversion = false;

        synchronized (_annotLocker) {
            if (_annotIds == null || annotIndex < 0 || annotIndex >= _annotIds.size())
                return(Helpers.emptyView());
            ItemAnnotationObject item = ItemAnnotationObject.annotationForId(_annotIds.get(annotIndex), 0);
            if (item == null)
                return(Helpers.emptyView());

            String annType = item.getObjectValue("type");

            // Maps the annotation type to an icon name. Any other type leaves icon null, and the
            // row becomes an empty placeholder below.
            if (annType.equals("highlight")) {
                icon = "highl2_inverted";
                needsInversion = true;
            }
            else if (annType.equals("underline")) {
                icon = "underline_regular";
            }
            else if (annType.equals("strikethrough")) {
                icon = "striket_regular";
            }
            else if (annType.equals("note")) {
                icon = "note_regular";
            }
            else if (annType.equals("freehand")) {
                icon = "freehand_regular";
            }
            // Auto-inversion...
            if (RCColor.darkMode() == 0)
                needsInversion = false;

            if (icon == null)
                return(Helpers.emptyView());

            MainActivity mainActivity = MainActivity.main();
            View v1 = mainActivity.getLayoutInflater().inflate(R.layout.item_annots_annotation, null, false);

            String userName = item.getObjectValue("user_name");
            String dateMod = item.getObjectValue("modified");
            // Shows the creation date when the modification date is missing or empty.
            if (dateMod == null || dateMod.length() == 0)
                dateMod = item.getObjectValue("created");
            String noteString = item.getNote(256);
            String descString = item.getDescription(256);
            String clipboardData = item.getClipboardData();

            // Set text/values
            TextView descView = v1.findViewById(R.id.item_comment_annot_desc);
            TextView noteView = v1.findViewById(R.id.item_comment_annot_note);
            RCButton imgView = v1.findViewById(R.id.item_comment_annot_icon);
            RCButton navButton = v1.findViewById(R.id.item_comment_annot_navigate);
            RCButton deleteButton = v1.findViewById(R.id.item_comment_annot_delete);
            RCButton clipboardButton = v1.findViewById(R.id.item_comment_annot_clipboard);
            TextView dateView = (TextView) v1.findViewById(R.id.item_comment_annot_modified);
            TextView nameView = (TextView) v1.findViewById(R.id.item_comment_annot_name);
            // Set
            if (userName != null && userName.length() > 0) {
                nameView.setText(userName);
            } else
                nameView.setText("");

            if (dateMod != null && dateMod.length() > 0) {
                dateView.setText(Helpers.styledDateString(dateMod));
                dateView.setVisibility(View.VISIBLE);
            } else {
                dateView.setText("");
                dateView.setVisibility(View.GONE);
            }

            // Add style to button/delete
            if (_canChange) {
                deleteButton.userString = item.objectId;
                deleteButton.setOnClickListener(this);

                RCStyle.styleToolbarButton(deleteButton, "delete_regular");

                if (_canCopy && clipboardData != null && clipboardData.length() > 0) {
                    clipboardButton.userString = clipboardData;
                    clipboardButton.setOnClickListener(this);

                    RCStyle.styleToolbarButton(clipboardButton, "copy_regular");
                } else {
                    clipboardButton.setVisibility(View.GONE);
                }
            } else {
                deleteButton.setVisibility(View.GONE);
                clipboardButton.setVisibility(View.GONE);
            }

            // The icon carries the annotation objectId as well, so tapping it navigates just like
            // the arrow button.
            imgView.userString = item.objectId;
            imgView.setOnClickListener(this);
            Integer colId = item.getObjectValueInt("color_id");
            // A missing color_id is looked up as 0.
            int colorToUse = PDFTools.annotationColorForId2(colId != null ? colId : 0);
            // Color id 7 gets the round background drawable instead of a plain color. Any other id
            // gets a black background only when inversion applies.
            if (colId != null && colId == 0x07) {
                imgView.setBackgroundResource(R.drawable.back_round2); // Bg use
            }
            else if (needsInversion)
                imgView.setBackgroundColor(RCColor.plainColorFor(RCColor.RENVIRA_COLOR_BLACK));
            RCStyle.styleButtonWithColor(imgView, icon, colorToUse);

            if (descString != null && descString.length() > 0)
                descView.setText(descString);
            else
                descView.setText("");

            if (noteString != null && noteString.length() > 0)
                noteView.setText(noteString);
            else
                noteView.setText("");

            navButton.setOnClickListener(this);
            navButton.userString = item.objectId;
            RCStyle.styleButtonWithColor(navButton, "right_regular", RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP));

            return v1;
        }
    }

    /**
     * Dispatches on the view id. The icon and the navigate arrow share one action.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.item_comment_annot_clipboard) {
            touchedCopyClipboard(view);
        } else if (viewId == R.id.item_comment_annot_delete) {
            touchedDelete(view);
        } else if (viewId == R.id.item_comment_annot_icon || viewId == R.id.item_comment_annot_navigate) {
            this.touchedAnnotNavigate(view);
        }
    }

    /**
     * Asks for removal through an "annots:remove" notification carrying the annotation id. The
     * local list is not edited here. The document's annotation tag is then cleared.
     */
    private void touchedDelete(View view) {
        if (view instanceof RCButton) {
            PdfDocObject doc = _docPtr.doc;
            if (doc == null)
                return;

            String idString = ((RCButton) view).userString;
            if (idString != null) {
                HashMap<String, Object> options = new HashMap<>();
                 options.put("annotId", idString);
                Notifications.defaultNot().notify("annots:remove", doc.objectId, options);

                // Force tag
                doc.clearAnnotsTag();
            }
        }
    }

    /**
     * Asks for the annotation to be focused through an "annots:focus" notification carrying its
     * objectId under "annotFocus".
     */
    private void touchedAnnotNavigate(View view) {
        if (view instanceof RCButton) {
            PdfDocObject doc = _docPtr.doc;
            if (doc == null)
                return;

            String idString = ((RCButton) view).userString;
            if (idString != null) {
                HashMap<String, Object> options = new HashMap<>();
                options.put("annotFocus", idString);
                Notifications.defaultNot().notify("annots:focus", doc.objectId, options);
            }
        }
    }

    /**
     * userString holds the clipboard text itself, not an id, so it is copied as it is.
     */
    private void touchedCopyClipboard(View view) {
        if (view instanceof RCButton) {
            PdfDocObject doc = _docPtr.doc;
            if (doc == null)
                return;

            RCButton bt = (RCButton) view;

            String idString = ((RCButton) view).userString;
            if (idString != null) {
                Helpers.copyToClipboard(bt.userString);
            }
        }
    }

    /**
     * Stays -1 when no loaded id matches _selectedAnnotation.
     */
    private int _selectedAnnotationPos = -1;
    /**
     * Matched against each loaded id's remote id as a prefix, not by equality.
     */
    public String _selectedAnnotation;
    private final PdfDocManager.PdfDocPtr _docPtr;
    private ItemAnnotations _annotations;
    private Vector<String> _annotIds;
    private String _notificationAnnots;
    private String _notificationRecreated;
    private String _notificationUpdated;
    private int _fileId;
    /**
     * Guards _annotations and _annotIds between loading and row building.
     */
    private final Object _annotLocker = new Object();
    private boolean _canChange, _canCopy;
    private final String _collectionId;

    // Ordering relative
    protected boolean _sortAsc = false;
    protected int _sortMode = 0;

    // Notifications
    protected String _currentSearchAnnot;
    /**
     * Reacts to all three subscribed ids the same way. The refresh is posted 20 ms later on a
     * Handler bound to the current thread's looper, and _isHidden is checked again when it runs
     * because the panel may have been hidden during the delay.
     */
    protected Notifications.NotificationEntryListener _notListener =  new Notifications.NotificationEntryListener() {
        @Override
        public void notification(Notifications.NotificationEntry entry, String notificationId, Object object, HashMap<String, Object> params) {
            if(notificationId.equals("annots:reload") || notificationId.equals("item:recreated") || notificationId.equals("item:updated")) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!PDFAnnotsView.this._isHidden)
                            updateData(null);
                    }
                }, 20);
            }
        }
    };

    // Buttons
    private View.OnClickListener _touchedButtonBy = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object obj = v.getTag();
            if (!(obj instanceof Integer))
                return;

            int orderType = ((Integer) obj).intValue();
            if (orderType < 3)
                _sortMode = orderType;
            else if (orderType == 3)
                _sortAsc = false;
            else if (orderType == 4)
                _sortAsc = true;

            // Reload
            updateData(null);
        }
    };
};
