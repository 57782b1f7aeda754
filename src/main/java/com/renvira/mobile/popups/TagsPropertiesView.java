/*
 * Shows a dialog for editing the tags of one document. It has two lists: the tags already on the
 * document, and the collection's tags that are not yet on it. A text field lets the user create a
 * new tag. show() loads and filters both lists into fields that both adapters read by row
 * position. The plus and minus row buttons, and the add button, change the document and the tag
 * store, and then update() reloads the lists. Errors appear in a banner that a Handler hides again
 * after five seconds; dismissing the dialog cancels that pending reset.
 */
package com.renvira.mobile.popups;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.document.ItemTagsObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;

import java.util.Vector;

public class TagsPropertiesView extends BaseDialogView implements View.OnClickListener {

    /**
     * Collection whose tags are offered. addDocToCollection can replace it with the document's new
     * collection id.
     */
    private String _collId;
    private PdfDocManager.PdfDocPtr _docPtr;
    /**
     * Tag names currently on the document. Row positions in the item list index into this array.
     */
    private RCJSONArray _itemTags;
    /**
     * Collection tag objects that are not yet on the document, once filterTags has run. Row
     * positions in the collection list index into this vector.
     */
    private Vector<RCJSONObject> _collTags;
    /**
     * Pixel inset, read from a dimension resource and used when styling each row's plus or minus
     * icon.
     */
    private int _iconInset;
    private EditText _edit;

    private ItemTagsAdapter _itemTagsdAdapter;
    private CollTagsAdapter _collTagsAdapter;

    /**
     * Fills every field that loadComponents and the adapters read before the layout is shown.
     * filterTags needs both lists, so it must run after both are loaded.
     */
    public void show(String parentId, PdfDocManager.PdfDocPtr docPtr) {
        _docPtr = docPtr;
        _parentViewId = parentId;
        _collId = _docPtr.doc.collectionId;
        _collTags = ItemTagsObject.tagsGet(_collId, false);
        _itemTags = _docPtr.doc.getTags();
        // getDimension returns float pixels, and the cast truncates them (12.75 becomes 12).
        _iconInset = (int) MainActivity.context().getResources().getDimension(R.dimen.prefs_item_inset);
        // Strips the document's own tags from the collection list, so each tag name appears in
        // only one of the two lists.
        filterTags();
        show(R.layout.tags_props);
    }

    protected void loadComponents(View parent) {

        View listParent;

        // The list container takes clicks itself. Its id matches neither branch in onClick, so a
        // tap there is consumed and does nothing.
        listParent = parent.findViewById(R.id.tagsprops_list_parent);
        listParent.setOnClickListener(this);
        listParent.setClickable(true);

        // If either list failed to load, the method returns before any adapter, button or text
        // watcher is wired, and before super.loadComponents is called.
        if (_collTags == null || _itemTags == null)
            return;

        ListView listColl = (ListView) parent.findViewById(R.id.tags_props_colltags);
        ListView listItem = (ListView) parent.findViewById(R.id.tags_props_itemtags);
        // super.loadComponents runs only when both list views are found.
        if (listColl != null && listItem != null) {
            listColl.setAdapter(_collTagsAdapter = new CollTagsAdapter(MainActivity.main()));
            listItem.setAdapter(_itemTagsdAdapter = new ItemTagsAdapter(MainActivity.main()));

            TextView tx;
            tx = (TextView)_dialog.findViewById(R.id.tags_props_title);
            tx.setText(R.string.tag_prop_edit);

            Button b;
            b = (Button)_dialog.findViewById(R.id.tags_props_done);
            b.setOnClickListener(this);
            b.setText(R.string.tag_prop_save);

            double iconSize = MainActivity.context().getResources().getDimension(R.dimen.popup_button_size);
            RCButton buttonadd = (RCButton)_dialog.findViewById(R.id.tags_props_add);
            buttonadd.setOnClickListener(this);
            // The add button starts disabled. The text watcher below enables it once the field
            // holds text.
            buttonadd.setEnabled(false);
            RCStyle.styleToolbarButton(buttonadd, "plus_regular", R.string.detail_addlibrary_short);
            buttonadd.setTextSizePx((int)(iconSize));

            _edit = (EditText) _dialog.findViewById(R.id.tags_props_edit_name);
            // Runs on every edit. Non-empty text gives the highlight colour and enables the
            // button; empty text gives the toolbar icon colour and disables it. Whitespace-only
            // text also enables the button, but touchedNewTag trims it and returns without doing
            // anything.
            _edit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                    String t = editable.toString();
                    if (t.length() > 0) {
                        RCStyle.styleToolbarButton(buttonadd, "plus_regular", RCColor.RENVIRA_COLOR_RCP, R.string.detail_addlibrary_short);
                        buttonadd.setEnabled(true);
                    } else {
                        RCStyle.styleToolbarButton(buttonadd, "plus_regular", RCStyle.colorForToolbarIcon(), R.string.detail_addlibrary_short);
                        buttonadd.setEnabled(false);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            super.loadComponents(parent);
        }
    }

    /**
     * Catches every exception and reports it through sentryError, so a failing action never
     * propagates out of the click dispatch.
     */
    @Override
    public void onClick(View v) {
        try {
        if (v.getId() == R.id.tags_props_done) {
            close();
        }
        else if (v.getId() == R.id.tags_props_add) {
            touchedNewTag();
        }
        }
        catch (Exception e){
            MainActivity.sentryError(e);
        }
    }

    /**
     * obj is the Integer row position stored on a plus icon. Anything else, or a position outside
     * the current filtered _collTags, is ignored.
     */
    void addItemTag(Object obj){
        if (obj == null || !(obj instanceof Integer))
            return;
        int idx = (int)obj;
        if (idx < 0 || idx >= _collTags.size())
            return;

        // A document that first had to be moved into the collection triggers a collection:update
        // notification before the tag is applied.
        if (addDocToCollection()) {
            Notifications.defaultNot().notify("collection:update", _collId, null);
        }

        RCJSONObject item = _collTags.elementAt(idx);
        String name = item.stringForKey("name");
        // Only when the document accepts the tag are the tag store and the lists updated. If
        // tagAdd returns false, nothing else changes.
        if (_docPtr.doc.tagAdd(name)) {
            ItemTagsObject.tagAddItem(_docPtr.doc.objectId, name, _collId);
            update();
            hideKeyboard();
        }
    }

    /**
     * obj is the row position stored on a minus icon, and it indexes the document's tag names in
     * _itemTags.
     */
    void removeItemTag(Object obj){
        if (obj == null || !(obj instanceof Integer))
            return;
        int idx = (int)obj;
        String name = _itemTags.stringAt(idx);
        // The document is changed first, and the tag store is changed only if tagRemove reports
        // success.
        if (_docPtr.doc.tagRemove(name)) {
            ItemTagsObject.tagItemRemove(_docPtr.doc.objectId, name, _collId);
            update();
        }
    }

    /**
     * Reloads both lists from their sources and filters them again before notifying the adapters,
     * so the row positions kept on the icons match the new data.
     */
    void update(){
        _collTags = ItemTagsObject.tagsGet(_collId, false);
        _itemTags = _docPtr.doc.getTags();
        filterTags();
        _collTagsAdapter.notifyDataSetChanged();
        _itemTagsdAdapter.notifyDataSetChanged();
        if (_docPtr != null && _docPtr.doc != null)
            Notifications.defaultNot().notify("item:updated", _docPtr.doc.objectId, null);
        hideKeyboard();
    }

    /**
     * The name is trimmed, so "  draft " becomes "draft", and an empty result does nothing. A name
     * that already exists in the collection shows the error banner without changing anything.
     */
    private void touchedNewTag() {

        if (_edit == null) {
            return;
        }

        String name = _edit.getEditableText().toString().trim();
        if (name.length() == 0){
            return;
        }
        hideKeyboard();



        // check if name exists
        if (ItemTagsObject.existsForName(name, _collId)){
            String err = MainActivity.main().getString(R.string.tags_prop_name_exists_message);
            setErrorMessage(err);
            return;
        }

        if (addDocToCollection()) {
            Notifications.defaultNot().notify("collection:update", _collId, null);
        }

        // If the document refuses the tag, the same "name exists" message is shown.
        if (_docPtr.doc.tagAdd(name)){
            ItemTagsObject.tagAddItem(_docPtr.doc.objectId, name, _collId);
            update();
        }
        else {
            String err = MainActivity.main().getString(R.string.tags_prop_name_exists_message);
            setErrorMessage(err);
        }
    }

    /**
     * Keeps the collection tags whose name is null or is not among the document's tags. For
     * example, collection [a, b, c] with document [b] becomes [a, c]. The kept entries go into a
     * new vector that replaces _collTags.
     */
    private void filterTags(){
        if (_collTags == null || _itemTags == null)
            return;
        Vector<RCJSONObject> toDel = new Vector<>();
        for (int i = 0; i < _collTags.size(); ++i){
            RCJSONObject item = _collTags.elementAt(i);
            String name = item.stringForKey("name");
            if (name != null && _itemTags.indexOf(name) >= 0)
                continue;
            toDel.add(item);
        }
        _collTags = toDel;
    }

    private class ListDataItem implements Comparable<ListDataItem>{
        public RCJSONObject list;

        public int compareTo(ListDataItem other) {
            String val1 = this.list.stringForKey("name");
            String val2 = other.list.stringForKey("name");
            return val1.compareTo(val2);
        }
    }

    /**
     * Rows for the document's tags. getItem returns null, so row actions rely on positions stored
     * as view tags.
     */
    public class ItemTagsAdapter extends BaseAdapter {

        public ItemTagsAdapter(Context context) {}

        protected void finalize() throws Throwable {
            super.finalize();
        }

        public int getCount() {
            if (_itemTags.length() == 0)
                return 0;
            return _itemTags.length();
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return i;
        }

        // create a new View for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {

            if (_itemTags == null)
                _itemTags = new RCJSONArray();

            // A fresh row is inflated on every call and convertView is ignored, so no state from a
            // recycled row can carry over.
            View view = MainActivity.main().getLayoutInflater().inflate(R.layout.tags_prop_item, null);

            try {
                RCButton icon = (RCButton) view.findViewById(R.id.tags_props_item_icon);
                // The shared click handler reads this position to know which tag to remove. It
                // stays valid because update() refreshes the adapter after each change.
                icon.setTag(new Integer(position));
                RCStyle.styleButtonWithRCColor(icon, "minus_regular", RCColor.RENVIRA_COLOR_RCP, _iconInset);
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Object obj = view.getTag();
                        removeItemTag(obj);
                    }
                });

                String name = _itemTags.stringAt(position);
                TextView text = (TextView) view.findViewById(R.id.tags_props_item_name);
                text.setText(name);
            } catch (Exception e) {
                MainActivity.sentryError(e);
                view.setVisibility(View.INVISIBLE);
            }

            return view;
        }

    }


    /**
     * Rows for collection tags not yet on the document. Each plus icon adds its tag to the
     * document.
     */
    public class CollTagsAdapter extends BaseAdapter {

        public CollTagsAdapter(Context context) {}

        protected void finalize() throws Throwable {
            super.finalize();
        }

        public int getCount() {
            if (_collTags.size() == 0)
                return 0;
            return _collTags.size();
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return i;
        }

        // create a new View for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {

            if (_collTags == null)
                _collTags = new Vector<RCJSONObject>();

            View view = MainActivity.main().getLayoutInflater().inflate(R.layout.tags_prop_item, null);

            try {
                RCButton icon = (RCButton) view.findViewById(R.id.tags_props_item_icon);
                icon.setTag(new Integer(position));

                RCStyle.styleButtonWithRCColor(icon, "plus_regular", RCColor.RENVIRA_COLOR_RCP, _iconInset);
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Object obj = view.getTag();
                        addItemTag(obj);
                    }
                });

                // The row text is the tag object's "name" value.
                RCJSONObject item = _collTags.get(position);
                String name = item.stringForKey("name");
                TextView text = (TextView) view.findViewById(R.id.tags_props_item_name);
                text.setText(name);
            } catch (Exception e) {
                MainActivity.sentryError(e);
                view.setVisibility(View.INVISIBLE);
            }

            return view;
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // error message handling

    Handler _errorHandler = null;
    Runnable _errorRunnable = null;

    /**
     * Cancels any pending banner reset so it cannot run after the dialog is gone.
     */
    protected void onDismissed() {
        super.onDismissed();
        if (_errorHandler != null && _errorRunnable != null) {
            _errorHandler.removeCallbacks(_errorRunnable);
            _errorRunnable = null;
            _errorHandler = null;
        }
    }

    /**
     * Hides the toolbar row and shows the error text. Any earlier pending reset is cancelled
     * first, so a second error gets its own full 5000 ms before the toolbar returns. Does nothing
     * if the dialog was never created.
     */
    private void setErrorMessage(String msg){
        if (_dialog == null)
            return;

        final RelativeLayout errorCont = (RelativeLayout)_dialog.findViewById(R.id.tags_props_error_cont);
        final RelativeLayout labelCont = (RelativeLayout)_dialog.findViewById(R.id.tags_props_tools);
        TextView tx = (TextView)_dialog.findViewById(R.id.tags_props_error);
        labelCont.setVisibility(View.INVISIBLE);
        errorCont.setVisibility(View.VISIBLE);
        tx.setText(msg);

        if (_errorHandler != null && _errorRunnable != null)
            _errorHandler.removeCallbacks(_errorRunnable);

        // A Handler created with no arguments posts to the current thread's Looper, which is the
        // UI thread when called from a click.
        _errorHandler = new Handler();
        _errorRunnable = new Runnable() {
            @Override
            public void run() {
                errorCont.setVisibility(View.INVISIBLE);
                labelCont.setVisibility(View.VISIBLE);
            }
        };
         _errorHandler.postDelayed(_errorRunnable, 5000);
    }

    /**
     * Returns true only when the document was moved. Documents that are neither search nor
     * recommendation items return false and are not moved. A document for which
     * otherItemInCollection returns an object gets an alert and false. Callers go on tagging
     * whichever way it returns.
     */
    private boolean addDocToCollection() {
        if (!_docPtr.doc.isSearchItem() && !_docPtr.doc.isRecommItem())
            return false;

        // check if already in the destination library
        Object obj = _docPtr.doc.otherItemInCollection(null);
        if (obj != null) {
            String txt = MainActivity.main().getString(R.string.import_exists);
            Helpers.showAlert(txt, null);
            return false;
        }

        // move to destination
        _docPtr.doc.changeCollection(_collId, true);
        // The id is re-read from the document after the move, so later tag-store calls and
        // notifications use its current collection.
        _collId = _docPtr.doc.collectionId;
        return true;
    }

}
