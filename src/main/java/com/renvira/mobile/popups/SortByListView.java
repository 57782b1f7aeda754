/*
 * Shows a list-sort popup with thirteen sort-mode rows, a separator, and two order rows (21
 * ascending, 20 descending). The current mode and ascending flag drive the row highlighting and
 * let a tap on the active choice close without reporting anything. A change is delivered one of
 * two ways, depending on the constructor used: straight to a ChooseListener as selected(mode,
 * asc), or, with no listener, as an "action:selected" notification of type "sort" keyed by the
 * container id. The popup closes after every row tap.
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

public class SortByListView extends BasePopupView implements View.OnClickListener {
	//Parameters
	private String _viewId;
	/**
	 * Null when the String constructor is used; onItemClick checks it to pick between the callback
	 * and the notification.
	 */
	private ChooseListener _listener;
	/**
	 * True means ascending: row 21 is highlighted when this is true and row 20 when it is false.
	 */
	protected boolean _currentSortAsc;
	protected int _viewType;
	int _currentSortMode;

	//Sort by modes
	static final int[] sortModesWithoutRelevance = new int[] {
		10,
		15,
		14,
		0,
		11,
		1,
		13,
		2,
		3,
		6,
		4,
		16,
		12
	};

	/**
	 * Assigned sortModesWithoutRelevance at the end of loadComponents, so it is null before
	 * components load.
	 */
	int[] _sortModes = null;

	/*
	 * *****
	 * INIT
	 * *****
	 */

	public SortByListView(ChooseListener listener, int sortMode, boolean sortAsc) {
		// With a non-null listener the notification path that reads _viewId never runs.
		_viewId = null;
		_listener = listener;
		_currentSortAsc = sortAsc;
		_currentSortMode = sortMode;
	}

	/**
	 * _listener stays null here, so every change is posted as a notification tagged with this
	 * container id.
	 */
	public SortByListView(String container, int sortMode, boolean sortAsc) {
		_viewId = container;
		_currentSortAsc = sortAsc;
		_currentSortMode = sortMode;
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
		addListItem(llist, 10, R.string.list_sort_color);
		addListItem(llist, 15, R.string.list_sort_flag);
		addListItem(llist, 14, R.string.list_sort_files);
		addListItem(llist, 0, R.string.list_sort_pubyear);
		addListItem(llist, 11, R.string.list_sort_recread);
		addListItem(llist, 1, R.string.list_sort_id);
		addListItem(llist, 13, R.string.list_sort_type);
		addListItem(llist, 2, R.string.list_sort_title);
		addListItem(llist, 3, R.string.list_sort_firstauthor);
		addListItem(llist, 6, R.string.list_sort_lastauthor);
		addListItem(llist, 4, R.string.list_sort_journal);
		addListItem(llist, 16, R.string.list_sort_notes);
		addListItem(llist, 12, R.string.list_sort_rating);

		addSeparator(llist);

		//Sort order

		addListItem(llist, 21, R.string.list_sort_asc);
		// 21 and 20 are reserved for order rows, so they must not be used as sort-mode values.
		addListItem(llist, 20, R.string.list_sort_desc);

		//Done
		_sortModes = sortModesWithoutRelevance;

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
		//Compute new states (21: ascending, 20: descending)

		if (mode == 21) {
			// Unlike the search popup, the fields are changed in place here, so the popup's own
			// state already holds the new choice when the listener or notification runs.
			if (_currentSortAsc)
				{ close(); return; }
			_currentSortAsc = true;
		}
		else if (mode == 20) {
			if (_currentSortAsc == false)
				{ close(); return; }
			_currentSortAsc = false;
		}
		else {
			if (_currentSortMode == mode) // No changes
				{ close(); return; }
			// Example: mode 2 (title) is active and mode 3 is tapped; _currentSortMode becomes 3,
			// the order is unchanged, and both values are reported.
			_currentSortMode = mode;
		}

		//Notify
		if (_listener != null)
			_listener.selected(_currentSortMode, _currentSortAsc);
		else {
			// With no listener, the change goes out as a notification carrying the parent id, the
			// type "sort", and both the order (as a Boolean) and the mode (as an Integer).
			HashMap<String, Object> userInfo = new HashMap<String, Object>() {{
				put("parent", _viewId);
				put("type", "sort");
				put("order", _currentSortAsc);
				put("mode", _currentSortMode);
			}};

			Notifications.defaultNot().notify("action:selected", _viewId, userInfo);
		}

		// Reached only after a real change; the no-op branches above have already closed and
		// returned.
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
			if (_currentSortAsc)
				RCStyle.styleButtonWithRCColor(item, "select_regular", RCColor.RENVIRA_COLOR_DARKGRAY, items_inset);
			else
				RCStyle.styleButtonWithRCColor(item, "null_solid", RCColor.RENVIRA_COLOR_DARKGRAY, items_inset);
		}
		else if (mode == 20) {
			if (!_currentSortAsc)
				RCStyle.styleButtonWithRCColor(item, "select_regular", RCColor.RENVIRA_COLOR_DARKGRAY, items_inset);
			else
				RCStyle.styleButtonWithRCColor(item, "null_solid", RCColor.RENVIRA_COLOR_DARKGRAY, items_inset);
		}
		else {
			// Example: with mode 12 active, only the rating row among the mode rows gets
			// "select_regular"; all the others get "null_solid".
			if (_currentSortMode == mode)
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

		// Inflated with no root, so it has no parent until it is added to the list below.
		View separator = vi.inflate(R.layout.item_separator, null, false);

		vh.addView(separator);
	}

	/*
	 * *********
	 * CALLBACKS
	 * *********
	 */

	public interface ChooseListener {
		/**
		 * Receives the complete new state, not just the part that changed. Example: switching to
		 * descending while sorting by title (2) calls selected(2, false).
		 */
		void selected(int mode, boolean order);
	}
}
