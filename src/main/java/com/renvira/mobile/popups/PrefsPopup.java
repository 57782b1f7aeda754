/*
 * Shows a popup menu with one styled button per action array. Each array holds a command tag at
 * index 1, a style name at 2 and a string resource name at 3, with optional "YES" flags at 4 and 5
 * for separators below and above the button. A tapped button passes its tag to the ChooseListener
 * when one was given, and otherwise posts a "tool:action" notification for the view id. Any click
 * closes the popup, including one on the backdrop or on a button with an empty tag.
 */
package com.renvira.mobile.popups;

import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;

import java.util.HashMap;
import java.util.Vector;

public class PrefsPopup extends BasePopupView implements View.OnClickListener {
	private Vector<? extends Object []> _actions;
	private String _viewId = null;
	boolean _destroyed = false;
	/**
	 * When set, this listener replaces the notification. The show overload that takes a listener
	 * leaves _viewId null.
	 */
	private ChooseListener _listener = null;
	
	public PrefsPopup() {
		
	}
	public void show(View view, int gravity, Vector<? extends Object []> actions, String viewId) {
		_actions = actions;
		_viewId = viewId;
		show(view,gravity,R.layout.prefs_popup_list);
	}
	
	public void show(View view, int gravity, Vector<? extends Object []> actions, ChooseListener listener) {
		_actions = actions;
		_listener = listener;
		show(view,gravity,R.layout.prefs_popup_list);
	}
	
	@Override
	protected void loadComponents(View contents) {
		View parentView = contents.findViewById(R.id.prefs_list_parent);
		parentView.setClickable(true);
		parentView.setOnClickListener(this);
		
		LinearLayout layout = (LinearLayout) contents.findViewById(R.id.prefs_list_list);
		
		addActions(_actions,layout);
		super.loadComponents(contents);
	}
	
	private void addActions(Vector<? extends Object []> actions, LinearLayout layout) {
		if(actions==null) return;
		
		MainActivity activity = MainActivity.main();
		LayoutInflater li = activity.getLayoutInflater();
		int inset = (int) activity.getResources().getDimension(R.dimen.prefs_item_inset);
		
		_actions = actions;
		for(int i=0;i<actions.size();i++) {
			Object action[] = actions.get(i);
			// Arrays with fewer than four entries have no label to show and are skipped.
			if(action.length<4) {
				continue;
			}
			
			if (action.length>=6 && ((String)action[5]).equals("YES")) {
				// Top separator
				layout.addView(li.inflate(R.layout.item_separator,null,false));
			}
			
			// The label is looked up by resource name. An unknown name gives 0, and the button
			// shows "?".
			int strid = activity.getResources().getIdentifier((String)action[3], "string", activity.getPackageName());
			String str = strid>0 ? activity.getResources().getString(strid) : "?";

			RCButton button = RCStyle.itemWith(li, str, true);			
			RCStyle.styleButtonWithRCColor(button,(String)action[2],RCColor.RENVIRA_COLOR_DARKGRAY,inset);
			
			button.setOnClickListener(this);
			// The whole array is attached to the button. onClick later casts it to String[], so
			// actions must be built as String arrays.
			button.userData = action;
			layout.addView(button);
			
			if (action.length>=5 && ((String)action[4]).equals("YES")) {
				// Bottom separator
				layout.addView(li.inflate(R.layout.item_separator,null,false));
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Once the popup has been closed by a click, further clicks are ignored.
		if(_destroyed) return; // Prevent repeatedly firing them off
			
		if (v instanceof RCButton) {
			
			String []nameAndAction = (String []) ((RCButton)v).userData;
			String notifyTag = nameAndAction[1]; // Command ID
			
			// An empty tag sends nothing and only closes the popup.
			if(notifyTag.length()>0) {
				if (_listener!=null) {
					_listener.selected(this,notifyTag);
				} 
				else {
					HashMap<String,Object> params = new HashMap<String,Object>();
					params.put("name",notifyTag);
					params.put("viewid",_viewId);
					Notifications.defaultNot().notify("tool:action",_viewId,params);
				}
			}
		}
		close();		
		_destroyed = true;
	}
	
	@Override
	protected RectF preferredContentSizePx() {
		// Get the correct size (based on MainActivity context)
		int w = (int) MainActivity.context().getResources().getDimension(R.dimen.prefs_popup_width_large);
		int h = (int) MainActivity.context().getResources().getDimension(R.dimen.prefs_popup_height);

		// The size comes from fixed dimension resources and doesn't depend on the number of
		// actions.
		return new RectF(0,0,w,h);
	}
	
	public interface ChooseListener {
		public void selected(PrefsPopup list, String cmd);
	}
}
