/*
 * Shows a popup list of the cached collections so the user can switch the parent view to another
 * one. The constructor loads the cache once, and loadComponents adds one clickable row per entry,
 * marking the current collection with a select icon. Each row passes its index to onItemClick.
 * Picking a different collection sends an "action:selected" notification to the parent view with
 * that collection's id. Picking the current one, or tapping the popup background, just closes the
 * popup.
 */
package com.renvira.mobile.popups;

import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;

import java.util.HashMap;
import java.util.Vector;

public class CollectionsListsView extends BasePopupView implements View.OnClickListener
{
    //Private mem
    private Vector<RCJSONObject> _allColls = new Vector<RCJSONObject>();
    /**
     * Id of the collection already shown. It is compared with each entry's "id" to place the check
     * mark and to ignore re-selection.
     */
    private String _currentCollId;
    private String _viewParent;

    public CollectionsListsView(String aViewParent, String aCollId)
    {
        _currentCollId = aCollId;
        _viewParent = aViewParent;

        // Snapshot taken at construction, so collections cached later do not appear until a new
        // popup is built. Row indexes refer to this vector.
        _allColls = CollectionObject.getAllCached(true, false, false, -2);
    }

    //*********************************************************
    @Override
    public void onClick(View v)
    {
        try
        {
            if (v.getId() == R.id.prefs_list_parent)
                close();
        }
        catch (Exception e)
        {
            MainActivity.sentryError(e);
        }
    }
    //*********************************************************

    //*********************************************************
    public void show(View anchorView, final int gravity)
    {
        show(anchorView, gravity, R.layout.prefs_popup_list);
    }
    //*********************************************************

    //*********************************************************
    @Override
    protected void loadComponents(View view)
    {
        View dbody = view.findViewById(R.id.prefs_list_parent);
        LinearLayout listView = (LinearLayout)view.findViewById(R.id.prefs_list_list);
        // The background is made clickable and routed to onClick, which closes the popup.
        dbody.setClickable(true);
        dbody.setOnClickListener(this);


        //Fill in the lists!
        for (int i = 0; i < _allColls.size(); i++)
        {
            RCJSONObject col = _allColls.elementAt(i);
            String collId = col.stringForKey("id");
            String name = col.stringForKey("name");
            // The first entry is always labelled with the local-library string, whatever its
            // stored name. Other entries with no name show "...".
            if (i == 0) name = MainActivity.main().getString(R.string.provider_localib);
            if (name == null) name = "...";

            if (_currentCollId.equals(collId))
                addListItem(listView, i, "select_regular", name, true);
            else
                addListItem(listView, i, "null_solid", name, true);
        }

        super.loadComponents(view);
    }


    /**
     * addListItem
     *
     * @param aParent the parent view (a linearlayout)
     * @param aTypeId the index of the collection passed on click
     * @param iconName the icon for the button
     * @param aLabel  the label for the button
     * @param aCanEdit whether the item is clickable and styled as such
     * @return the button
     */
    private RCButton addListItem(LinearLayout aParent, final int aTypeId, String iconName, String aLabel, boolean aCanEdit)
    {
        MainActivity act = MainActivity.main();
        Resources r = act.getResources();
        int px = (int) r.getDimension(R.dimen.prefs_item_inset);

        //Creates the list item
        RCButton toAdd = RCStyle.itemWith(act.getLayoutInflater(), aLabel, true);

        //Style the list item
        if (aCanEdit)
            RCStyle.styleButtonWithRCColor(toAdd, iconName, RCColor.RENVIRA_COLOR_DARKGRAY, px);
        else
            RCStyle.styleButtonWithRCColor(toAdd, iconName, RCColor.RENVIRA_COLOR_GRAY, px);

        // Every call in this class passes true, so all rows are styled dark gray and get a click
        // listener. With false, the row is gray and gets no listener.
        if (aCanEdit)
        {
            View.OnClickListener oncli = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // aTypeId is the row's index in _allColls, captured separately for each row.
                    onItemClick(aTypeId);
                }
            };

            toAdd.setOnClickListener(oncli);
        }

        //Add it to the Layout
        aParent.addView(toAdd);
        return toAdd;
    }
    //*********************************************************

    //*********************************************************
    private void onItemClick(int aTypeId)
    {
        // Out-of-range indexes skip the notification but still close the popup. Example: with
        // three collections and the current one at index 1, tapping index 2 notifies the parent
        // with item set to that entry's id and then closes.
        if(aTypeId >= 0 && aTypeId < _allColls.size())
        {
            RCJSONObject c = _allColls.get(aTypeId);
            String collId = c.stringForKey("id");

            if (_currentCollId.equals(collId))
            {
                close(); //Close
                return;
            }

            // The args carry the parent view id, the type "collection" and the chosen id. The same
            // parent id is also the notification's target.
            final HashMap<String, Object> args = new HashMap<String, Object>()
            {{
                    put("parent", _viewParent);
                    put("type", "collection");
                    put("item", collId);
            }};

            Notifications.defaultNot().notify("action:selected", _viewParent, args);
        }

        close(); //Close
    }
    //*********************************************************
}
