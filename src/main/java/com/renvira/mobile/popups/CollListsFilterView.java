/*
 * Shows a popup of the lists in one collection that hold at least one item, headed by an extra
 * first row that stands for an empty list id, and marks the row matching the current list id.
 * loadComponents rebuilds the filtered lists through getListCount and adds one row per entry; row
 * index 0 is the extra row and index n maps to the filtered list at position n-1. A row tap posts
 * an "action:selected" notification to the parent view name carrying the chosen list id, or an
 * empty id for row 0, then closes the popup. Tapping the backdrop just closes it.
 */
package com.renvira.mobile.popups;

import android.view.View;
import android.widget.LinearLayout;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.document.CollectionListObject;
import com.renvira.mobile.document.SyncedObject;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;

import java.util.HashMap;
import java.util.Vector;

public class CollListsFilterView extends BasePopupView implements View.OnClickListener {
    /**
     * Lists of the collection as loaded in the constructor; each element is cast to
     * CollectionListObject when filtered.
     */
    private Vector<SyncedObject> _allLists = new Vector<>();
    /**
     * Only the lists with a non-empty item_ids array, in _allLists order; position k here is popup
     * row k+1.
     */
    private Vector<CollectionListObject> _itemsMap = new Vector<>();
    private int _listcount;
    private String _viewParent;
    private String _collId;
    private String _listId;


    public CollListsFilterView(String viewParent, String collId, String listId) {
        _viewParent = viewParent;
        _collId = collId;
        _listId = listId;
        // Fetched once here; every later load filters this same vector.
        _allLists = CollectionListObject.listsInCollection(collId, true, true);
    }

    /**
     * Rebuilds _itemsMap from scratch on each call, so repeated loads do not duplicate entries,
     * and returns how many lists passed; a list whose item_ids is missing or empty is left out.
     */
    private int getListCount() {
        int c = 0;
        _itemsMap = new Vector<>();
        for (int ii = 0; ii < _allLists.size() ; ii++) {
            CollectionListObject ll = (CollectionListObject) _allLists.get(ii);
            RCJSONArray itms = ll.getObjectValueArray("item_ids");

            if (itms != null) {
                if (itms.length() > 0) {
                    _itemsMap.add(ll);
                    c++;
                }
            }
        }
        _listcount = c;
        return c;
    }

    public void onClick(View view) {
        try {
            if (view.getId() == R.id.prefs_list_parent) {
                close();
            }
        } catch (Exception e) {
            MainActivity.sentryError(e);
        }

    }

    public void show(View ref, int alignment) {
        this.show(ref,alignment, R.layout.prefs_popup_list);
    }

    protected void loadComponents(View view) {
        View parent = view.findViewById(R.id.prefs_list_parent);
        LinearLayout list = (LinearLayout) view.findViewById(R.id.prefs_list_list);

        parent.setClickable(true);
        parent.setOnClickListener(this);

        // Must run before the loop, which sizes itself from _itemsMap. Example: five lists of
        // which two have items give three rows, indices 0 to 2.
        getListCount();
        MainActivity main = MainActivity.main();
        String lid = _listId;

        for (int ii = 0; ii < _itemsMap.size()+1 ; ii++) {
            String displ = "";
            boolean sel = false;

            // Row 0 is selected when no list id was given, whether null or empty.
            if (ii == 0) {
                displ = main.getString(R.string.recom_filter_entlib);
                if (lid == null || lid.length() == 0x00)
                    sel = true;
            } else {

                CollectionListObject lo = _itemsMap.get(ii - 1);
                displ = lo.getObjectValue("name");
                // The null check keeps equals from being called on a missing id; no filtered list
                // is selected then.
                if (lid != null)
                    if (lid.equals(lo.objectId))
                        sel = true;
            }
            // The selected row gets the select_regular icon and every other row null_solid; all
            // rows are passed canEdit true, so each is clickable and drawn dark gray.
            if (sel) {
                addListItem(list, ii, "select_regular", displ, true);

            } else {
                addListItem(list, ii, "null_solid", displ, true);
            }
        }

        super.loadComponents(view);


    }




    /**
     * The cookie is the row index handed back to onItemClick. The click handler and the larger
     * style value are applied only when canEdit is true.
     */
    private RCButton addListItem(LinearLayout list, int cookie, String iconName, String title, boolean canEdit) {
        MainActivity main = MainActivity.main();
        // getDimension returns pixels as a float, truncated to int for the icon width.
        int iconwidth = (int) main.getResources().getDimension(R.dimen.prefs_item_inset);
        RCButton item = RCStyle.itemWith(main.getLayoutInflater(), title, true);

        if (canEdit)
            RCStyle.styleButtonWithRCColor(item, iconName, RCColor.RENVIRA_COLOR_DARKGRAY, iconwidth);
        else RCStyle.styleButtonWithRCColor(item, iconName, RCColor.RENVIRA_COLOR_GRAY, iconwidth);

        if (canEdit)
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(cookie);
                }
            });

        list.addView(item);
        return item;

    }

    /**
     * Index 0 sends an empty list value; index n sends the id of _itemsMap entry n-1, which
     * matches the tapped row as long as _itemsMap is unchanged since the rows were built. The
     * popup closes in both cases.
     */
    private void onItemClick(int index) {
        if (index == 0) {
            HashMap<String, Object> params = new HashMap<String, Object>() {{ put("parent", _viewParent);
                put("type", "list");
                put("list", "");}};
            Notifications.defaultNot().notify("action:selected", _viewParent, params);
        } else {

            CollectionListObject lo = _itemsMap.get(index - 1);
            HashMap<String, Object> params = new HashMap<String, Object>() {{ put("parent", _viewParent);
            put("type", "list");
            put("list", lo.objectId);}};

            Notifications.defaultNot().notify("action:selected", _viewParent, params);
        }

        close();
    }
}
