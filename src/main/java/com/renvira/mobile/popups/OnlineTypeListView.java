/*
 * Shows a popup with two rows for choosing the online search mode, 0 for standard and 1 for
 * organization. The row for the current mode gets the selected style. Picking a different mode
 * stores it and sends an "action:selected" notification for the owning view before closing.
 * Picking the current mode, or tapping the backdrop, only closes the popup.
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

public class OnlineTypeListView extends BasePopupView implements View.OnClickListener {
	// 0 - standard search, 1 - organization search
	static final int sortModes[] = {
		0, 1
	};
	
	int _sortModes[] = null;
	int _currentMode;
	private String _viewId;
	
	public OnlineTypeListView(String viewId, int currentMode) {
		_viewId = viewId;
		_currentMode = currentMode;
	}
	
	public void show(View attachView, int gravity) {
		show(attachView,gravity,R.layout.prefs_popup_list);
	}
	
	@Override
	protected void loadComponents(View contents) {
		View parentView = contents.findViewById(R.id.prefs_list_parent);
		LinearLayout layout = (LinearLayout) contents.findViewById(R.id.prefs_list_list);

		parentView.setClickable(true);
		parentView.setOnClickListener(this);
		addListItem(layout, 0, R.string.search_online_standard);
		addListItem(layout, 1, R.string.search_online_organizaton);
		
		// The static two-mode table is published only once the rows are built.
		_sortModes = sortModes;
		super.loadComponents(contents);
	}

	@Override
	public void onClick(View v) {
		try {
			if(v.getId() == R.id.prefs_list_parent) {
				close();
			}
		}
		catch(Exception e) {
			MainActivity.sentryError(e);
		}
	}
	
	private void onItemClick(int id) {
		// Choosing the mode that is already active sends no notification.
		if(_currentMode!=id) {
			_currentMode = id;
			
			HashMap<String, Object> data = new HashMap<String,Object>() {{
				put("parent",_viewId);
				put("type","onlinetype");
				// The receiver reads the new mode from "online", together with the owning view id
				// and type "onlinetype".
				put("online",_currentMode);
			}};
			Notifications.defaultNot().notify("action:selected",_viewId, data);
		}		
		close();	
	}
	
	private void addListItem(LinearLayout layout, int id, final int str) {
		MainActivity activity = MainActivity.main();

		int inset = (int) activity.getResources().getDimension(R.dimen.prefs_item_inset);
		
		RCButton button = RCStyle.itemWith(activity.getLayoutInflater(),str, true);
		button.setText(str);
		
		// Only the row matching the mode at build time gets the selected style. Rows are not
		// restyled after a click.
		if(_currentMode==id) {
			RCStyle.styleButtonWithRCColor(button,"select_regular",RCColor.RENVIRA_COLOR_DARKGRAY,inset);
		}
		else {
			RCStyle.styleButtonWithRCColor(button,"null_solid",RCColor.RENVIRA_COLOR_DARKGRAY,inset);
		}
		
		// The id is copied into a final local so the click listener can use it.
		final int finalId = id;
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick(finalId);	
			}
		});		
		layout.addView(button);
	}
	
}
