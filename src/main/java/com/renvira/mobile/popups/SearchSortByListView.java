/*
 * Shows a search sort popup with four mode rows (0, 2, 1, 3 in display order), a separator, and
 * two order rows, 21 for ascending and 20 for descending. The current mode and order live in
 * fields, which drive the row highlighting and let a tap on an already active choice close without
 * notifying. A tap that changes the mode or the order updates both fields, posts "action:selected"
 * with type "searchsort" carrying both values, and closes.
 */
package com.renvira.mobile.popups;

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

public class SearchSortByListView extends BasePopupView implements View.OnClickListener {
	//Parameters
	private final String _viewId;
	/**
	 * True means ascending: row 21 is highlighted when this is true and row 20 when it is false.
	 */
	protected boolean _currentOrder;
	int _currentMode;

	//Sort by modes
	static final int[] searchByModes = new int[] {
		0,
		2,
		1,
		3
	};

	/**
	 * Set to searchByModes at the end of loadComponents, so it stays null until the popup's
	 * components have been loaded.
	 */
	int[] _sortModes = null;

	/*
	 * *****
	 * INIT
	 * *****
	 */

	public SearchSortByListView(String container, int mode, boolean order) {
		_viewId = container;
		_currentOrder = order;
		_currentMode = mode;
	}

	/*
	 * *****
	 * DISPLAY
	 * *****
	 */

	public void show(View sh, int grav) {
		show(sh, grav, R.layout.prefs_popup_list);
	}

	/*
	 * ***********
	 * COMPONENTS
	 * ***********
	 */

	@Override
	protected void loadComponents(View container) {

		View clickzone = container.findViewById(R.id.prefs_list_parent);
		LinearLayout llist = (LinearLayout) container.findViewById(R.id.prefs_list_list);

		clickzone.setClickable(true);
		clickzone.setOnClickListener(this);

		//Sort modes

		addListItem(llist, 0, R.string.search_searchby_relevance);
		addListItem(llist, 2, R.string.search_searchby_citcount);
		addListItem(llist, 1, R.string.search_searchby_altscore);
		addListItem(llist, 3, R.string.search_searchby_yearpub);

		// The separator divides the mode rows from the order rows.
		addSeparator(llist);

		//Sort order

		addListItem(llist, 21, R.string.list_sort_asc);
		// 21 and 20 are reserved for the order rows, so no sort mode may use those values or
		// tapping it would change the order instead of the mode.
		addListItem(llist, 20, R.string.list_sort_desc);

		//Done

		_sortModes = searchByModes;

		super.loadComponents(container);
	}

	/*
	 * ***************
	 * EVENT HANDLING
	 * ***************
	 */

	@Override
	public void onClick(View v) {
		try {
			if (v.getId() == R.id.prefs_list_parent) {
				close();
			}
		}
		catch (Exception e) {
			MainActivity.sentryError(e);
		}

	}

	/*
	 * *************
	 * ITEM ACTIONS
	 * *************
	 */

	private void onItemClick(int mode) {
		// Working copies are kept so that a no-op tap can return before any field changes; a
		// single tap changes either the mode or the order, never both.
		int newSort = _currentMode;
		boolean newOrder = _currentOrder;

		//Compute new states (21: ascending, 20: descending)
		if (mode == 21) {
			// Tapping ascending while already ascending closes with no notification.
			if (newOrder)
				{ close(); return; }
			newOrder = true;
		}
		else if (mode == 20) {
			if (newOrder == false)
				{ close(); return; }
			newOrder = false;
		}
		else {
			// Example: with mode 2 active, tapping the row for mode 2 just closes, while tapping
			// mode 3 sets newSort to 3 and continues to notify.
			if (newSort == mode) // No changes
				{ close(); return; }
			newSort = mode;
		}

		// The fields are committed before the map is built, so the payload carries the new values
		// along with the one that did not change.
		_currentMode = newSort;
		_currentOrder = newOrder;

		//Notify
		HashMap<String, Object> userInfo = new HashMap<String, Object>() {{
			put("parent", _viewId);
			put("type", "searchsort");
			put("order", _currentOrder);
			// Both values are autoboxed: "order" as a Boolean, "mode" as an Integer.
			put("mode", _currentMode);
		}};

		Notifications.defaultNot().notify("action:selected", _viewId, userInfo);

		close();
	}

	/*
	 * ***********
	 * LIST ITEMS
	 * ***********
	 */

	private void addListItem(LinearLayout vh, final int mode, int strId) {
		MainActivity mc = MainActivity.main();
		int items_inset = (int) mc.getResources().getDimension(R.dimen.prefs_item_inset);
		LayoutInflater vi = mc.getLayoutInflater();

		RCButton item = RCStyle.itemWith(vi, strId, true);
		item.setText(strId);

		//Determine sorting state
		if (mode == 21) {
			if (_currentOrder)
				RCStyle.styleButtonWithRCColor(item, "select_regular", RCColor.RENVIRA_COLOR_DARKGRAY, items_inset);
			else
				RCStyle.styleButtonWithRCColor(item, "null_solid", RCColor.RENVIRA_COLOR_DARKGRAY, items_inset);
		}
		else if (mode == 20) {
			if (!_currentOrder)
				RCStyle.styleButtonWithRCColor(item, "select_regular", RCColor.RENVIRA_COLOR_DARKGRAY, items_inset);
			else
				RCStyle.styleButtonWithRCColor(item, "null_solid", RCColor.RENVIRA_COLOR_DARKGRAY, items_inset);
		}
		else {
			if (_currentMode == mode)
				RCStyle.styleButtonWithRCColor(item, "select_regular", RCColor.RENVIRA_COLOR_DARKGRAY, items_inset);
			else
				RCStyle.styleButtonWithRCColor(item, "null_solid", RCColor.RENVIRA_COLOR_DARKGRAY, items_inset);
		}

		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick(mode);
			}
		});

		vh.addView(item);
	}

	private void addSeparator(LinearLayout vh) {
		MainActivity mc = MainActivity.main();
		LayoutInflater vi = mc.getLayoutInflater();

		// Inflating with a null root means the separator is created without a parent and is
		// attached only by the addView below.
		View separator = vi.inflate(R.layout.item_separator, null, false);

		vh.addView(separator);
	}
}
