/*
 * Shows a popup list of filter options and reports the chosen filter mode as an int bit value to a
 * ChooseListener. loadComponents adds one row per filter bit (1, 2, 4, 8) and highlights rows
 * whose bit is set in the current mode; favorites views get no favorites row (8). Tapping a row
 * either switches the mode to that single bit or clears it to 0 if that bit was already on, then
 * notifies and closes. Tapping the background closes without notifying.
 */
package com.renvira.mobile.popups;

import android.view.View;
import android.widget.LinearLayout;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.misc.ViewTypeImpl;

public class FilterByListView extends BasePopupView implements View.OnClickListener {

    /**
     * Listener for notification about value
     */
    public interface ChooseListener {
        void selected(int filtermode);
    }

    /**
     * Constructor
     * @param viewId
     * @param listener
     */
    public FilterByListView(String viewId, ChooseListener listener, int filtermode) {
        // filtermode is the bit mask that decides which rows start highlighted.
        super();
        _viewId = viewId;
        _listener = listener;
        _currentFilterMode = filtermode;
    }

    /**
     * Show
     * @param v
     */
    public void show(View v, int index) {
        this.show(v, index, R.layout.prefs_popup_list);
    }

    @Override
    protected void loadComponents(View layoutRoot) {
        // Find listener and add objects
        LinearLayout lst = (LinearLayout)layoutRoot.findViewById(R.id.prefs_list_list);

        // The parent
        View parent = layoutRoot.findViewById(R.id.prefs_list_parent);
        parent.setClickable(true);
        // The background tap is handled in onClick, which only closes.
        parent.setOnClickListener(this);

        // Depending on viewtype, display proper filters (the favorites view has no favorites filter)
        int viewType = ViewTypeImpl.viewType(_viewId);

        if (viewType == ViewTypeImpl.ViewType_Favorites) {
            addListItem(lst, 1, R.string.list_filterpdfready);
            addListItem(lst, 2, R.string.list_filterhaspdf);
            addListItem(lst, 4, R.string.list_filterhasnote);
        } else {
            // Options
            addListItem(lst, 1, R.string.list_filterpdfready);
            addListItem(lst, 2, R.string.list_filterhaspdf);
            addListItem(lst, 8, R.string.list_filterfavorite);
            addListItem(lst, 4, R.string.list_filterhasnote);
        }

        super.loadComponents(layoutRoot);
    }

    @Override
    public void onClick(View view) {
        try {
            if (view.getId() == R.id.prefs_list_parent) {
                // Close
                this.close();
            }
        }catch(Exception e) {
            // Errors are reported through sentryError instead of propagating out of the click
            // handler.
            MainActivity.sentryError(e);
        }
    }

    private void onItemClick(int type) {
        // Update mode
        switch(type) {
            case 1:
                // The result never combines bits. From 3 (1|2), tapping 1 gives 0; from 2, tapping
                // 1 gives 1.
                _currentFilterMode = (_currentFilterMode & 1) > 0 ? 0 : 1;
                break;
            case 2:
                _currentFilterMode = (_currentFilterMode & 2) > 0 ? 0 : 2;
                break;
            case 4:
                _currentFilterMode = (_currentFilterMode & 4) > 0 ? 0 : 4;
                break;
            case 8:
                _currentFilterMode = (_currentFilterMode & 8) > 0 ? 0 : 8;
                break;
        }
        // If has listener, notify.
        if(_listener != null) {
            // The listener is called before close, with the new mode.
            _listener.selected(_currentFilterMode);
        }
        // Close popup
        this.close();
    }

    private void addListItem(LinearLayout list, final int type, int captionId) {
        final MainActivity main = MainActivity.main();
        // Create button for each item in list
        int inset = (int)main.getResources().getDimension(R.dimen.prefs_item_inset);
        RCButton btn = RCStyle.itemWith(MainActivity.main().getLayoutInflater(), captionId, true);

        // A row is highlighted when its bit is present in the mode, so an incoming mode with
        // several bits highlights several rows.
        if((_currentFilterMode & type) > 0) {
            RCStyle.styleButtonWithRCColor(btn, "select_regular", RCColor.RENVIRA_COLOR_DARKGRAY, inset);
        } else {
            RCStyle.styleButtonWithRCColor(btn, "null_solid", RCColor.RENVIRA_COLOR_DARKGRAY, inset);
        }

        // Add listener
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick(type);
            }
        });
        // Add to list
        list.addView(btn);
    }


    String _viewId;
    /**
     * Bit mask of active filters, replaced by onItemClick on each row tap.
     */
    int _currentFilterMode;
    private ChooseListener _listener;
}
