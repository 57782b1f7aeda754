/*
 * Popup list that lets the user pick a search access filter. It shows three choices and highlights
 * the current one. loadComponents builds one styled button per choice. Tapping a different choice
 * broadcasts an action:selected notification keyed by the owning view id, and any item tap or a
 * tap on the background closes the popup.
 */
package com.renvira.mobile.popups;

import android.view.View;
import android.widget.LinearLayout;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;

import java.util.HashMap;

public class AccessTypeListView extends BasePopupView implements View.OnClickListener {
    /**
     * Id of the view that opened the popup; it is sent both as the notification sender and as its
     * parent parameter.
     */
    private String _viewId;
    /**
     * Access value given at construction. It picks the highlighted row and suppresses the
     * notification when that row is chosen again.
     */
    private int _currentType;

    // Access modes: 0 = any, 1 = open, 2 = not open
    private int[] _accessModes = new int[] { 0, 1, 2 };

    //--------------------------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------------------------

    public AccessTypeListView(String viewId, int current)
    {
        _viewId = viewId;
        _currentType = current;
    }

     //--------------------------------------------------------------------------------------------
     // Popup Functions
     //--------------------------------------------------------------------------------------------

    public void show(View anchor, int gravity)
    {
        show(anchor, gravity, R.layout.prefs_popup_list);
    }

     @Override
     protected void loadComponents(View view)
     {
         // Items are added before super.loadComponents. When show was given a non-negative
         // gravity, that call returns without changing the layout.
         View parent = view.findViewById(R.id.prefs_list_parent);
         LinearLayout list = view.findViewById(R.id.prefs_list_list);

         // Add button responder
         parent.setClickable(true);
         parent.setOnClickListener(this);

         // Add the items
         addListItem(list, 0, R.string.search_access_any);
         addListItem(list, 1, R.string.search_access_open);
         addListItem(list, 2, R.string.search_access_nonopen);

         // Continue with loading
         super.loadComponents(view);
     }
 
     @Override
     public void onClick(View view)
     {
         try {
             int id = view.getId();
             // Only the background container closes here; item taps go through onItemClick.
             if (id == R.id.prefs_list_parent) {
                 close();
             }
         } catch (Exception error) {
            MainActivity.sentryError(error);
         }
     }

     private void onItemClick(int access)
     {
         // Example: with _currentType 1, tapping open only closes the popup, while tapping any
         // sends access 0 before closing.
         if (access != _currentType) {
             final int accessLocal = access;
             HashMap<String, Object> parms = new HashMap<String, Object>() {{
                 put("parent", _viewId);
                 put("type", "accesstype");
                 put("access", accessLocal);
             }};
             Notifications.defaultNot().notify("action:selected", _viewId, parms);
         }
         close();
     }

     /**
      * Builds one row button. The current choice gets the select_regular style and the others
      * null_solid, both with the same inset read from resources.
      */
     private void addListItem(LinearLayout parent, final int access, int titleId)
     {
         MainActivity activity = MainActivity.main();
         int inset = (int) activity.getResources().getDimension(R.dimen.prefs_item_inset);

         RCButton item = RCStyle.itemWith(activity.getLayoutInflater(), titleId, true);
         if (_currentType == access) {
             RCStyle.styleButtonWithRCColor(item, "select_regular", RCColor.RENVIRA_COLOR_DARKGRAY, inset);
         } else {
             RCStyle.styleButtonWithRCColor(item, "null_solid", RCColor.RENVIRA_COLOR_DARKGRAY, inset);
         }
         item.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 onItemClick(access);
             }
         });
         parent.addView(item);
     }
}
