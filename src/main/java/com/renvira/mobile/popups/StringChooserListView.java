/*
 * Shows a popup that lists strings and reports the tapped position to a ChooseListener. It works
 * in one of two modes. In flat mode it shows the rows of _listStrings. In two-level mode it shows
 * the set rows, then a separator, then the items of the currently selected set. Each row's tag
 * holds its position; item rows in two-level mode are offset by the number of sets, so onClick can
 * tell a set tap from an item tap. Tapping a set that has items rebuilds the list in place instead
 * of closing, and addItems is rerun whenever the popup stays open after a selection.
 */
package com.renvira.mobile.popups;

import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;

public class StringChooserListView extends BasePopupView implements View.OnClickListener {
	//Strings
	private String[] _listStrings = null;
	/**
	 * Per-set arrays of item display names, parallel to _listStringsItems; supplied through
	 * setItemStrings.
	 */
	private Object[] _listStringsNames = null;
	/**
	 * Display names for the set rows. Each one replaces the raw set string when its index is
	 * within this array's length.
	 */
	private String[] _listSetNames = null;
	private String[] _listStringsSets = null;
	/**
	 * One entry per set, each holding that set's items; addItems casts an entry to String[], and
	 * onClick and countItems cast it to Object[].
	 */
	private Object[] _listStringsItems = null;
	/**
	 * Per-row style codes for flat mode. When present, they replace the selection marker entirely.
	 */
	private String[] _listStringsIcons = null;

	//Parameters
	private int _currentSelectedItem = -1;
	/**
	 * Always 0 in flat mode. -1 in _currentSelectedItem means no item is selected.
	 */
	private int _currentSelectedSet = 0;
	/**
	 * When false, a selection rebuilds the rows so the highlight moves, and the popup stays open.
	 */
	private boolean _dismissOnSelect = true;
	private boolean _useResource = false;
	private ChooseListener _listener;

	/*
	 * *****
	 * INIT
	 * *****
	 */

	public StringChooserListView(ChooseListener listener, String[] data, String[] icons) {
		// Flat mode with icons; no row is preselected, and the icon codes override selection
		// styling.
		_listener = listener;
		_currentSelectedSet = 0;
		_currentSelectedItem = -1;
		_listStrings = data;
		_listStringsIcons = icons;
		_dismissOnSelect = true;
		_useResource = false;
	}

	/**
	 * Flat mode without icons, so the row at selectedItem is drawn with the "select_regular"
	 * marker.
	 */
	public StringChooserListView(ChooseListener listener, int selectedItem, String[] data, boolean dismissOnSelect) {
		_listener = listener;
		_currentSelectedSet = 0;
		_currentSelectedItem = selectedItem;
		_listStrings = data;
		_dismissOnSelect = dismissOnSelect;
		_useResource = false;
	}

	public StringChooserListView(ChooseListener listener, int selectedSet, int selectedItem, String[] sets, Object[] items, boolean dismissOnSelect) {
		_listener = listener;
		// Negative inputs are clamped. Example: (-3, -5) gives set 0 and item -1, meaning the
		// first set is active and no item is selected.
		_currentSelectedSet = selectedSet < 0 ? 0 : selectedSet;
		_currentSelectedItem = selectedItem < 0 ? -1 : selectedItem;
		_listStringsSets = sets;
		_listStringsItems = items;
		_dismissOnSelect = dismissOnSelect;
		_useResource = false;
	}

	/*
	 * *****
	 * DISPLAY
	 * *****
	 */

	public void show(View sh, int grav) {
		show(sh, grav, R.layout.strings_popup_list);
	}

	/*
	 * ***********
	 * COMPONENTS
	 * ***********
	 */

	public void setItemStrings(String[] setNames, Object[] items, boolean useResource) {
		// These are only read when addItems builds rows, so they take effect at the next build.
		_listSetNames = setNames;
		_listStringsNames = items;
		_useResource = useResource;
	}

	@Override
	protected void loadComponents(View container) {
		View clickzone = container.findViewById(R.id.strings_list_parent);

		clickzone.setClickable(true);
		clickzone.setOnClickListener(this);

		//Load all items
		LinearLayout vh = container.findViewById(R.id.strings_list_list);
		addItems(vh);

		super.loadComponents(container);
	}

	public static String getAndroidStr(MainActivity mc, String str_id) {
		try {
			// getIdentifier returns 0 when no string resource has that name, in which case the
			// name itself is shown; any exception yields "?".
			int _stringResId = mc.getResources().getIdentifier(str_id, "string", mc.getPackageName());
			if (_stringResId == 0)
				return str_id;
			else
				return mc.getString(_stringResId);
		}
		catch (Exception ex) {
			return "?";
		}
	}

	private void addItems(LinearLayout vh) {
		// Clearing first lets onClick call this again to redraw the selection without duplicating
		// rows.
		vh.removeAllViews();

		MainActivity mc = MainActivity.main();
		LayoutInflater vi = mc.getLayoutInflater();
		int items_inset = (int) MainActivity.context().getResources().getDimension(R.dimen.prefs_item_inset);

		String tcode, tstr;
		View sc;

		if (_listStrings != null) {
			for (int i = 0; i < _listStrings.length; i++) {
				// Rows beyond the icon array's length fall back to "null_solid".
				if (_listStringsIcons != null) {
					if (i < _listStringsIcons.length)
						tcode = _listStringsIcons[i];
					else
						tcode = "null_solid";
				}
				else {
					if (_currentSelectedItem == i)
						tcode = "select_regular";
					else
						tcode = "null_solid";
				}

				tstr = _listStrings[i];

				sc = vi.inflate(R.layout.strings_popup_item, null);
				RCButton icon = sc.findViewById(R.id.strings_list_item_icon);
				TextView label = sc.findViewById(R.id.strings_list_item_text);

				icon.setVisibility(View.VISIBLE);
				label.setVisibility(View.VISIBLE);
				RCStyle.styleButtonWithRCColor(icon, tcode, RCColor.RENVIRA_COLOR_DARKERGRAY, items_inset);
				label.setText(tstr);

				// In flat mode the tag is the plain row index, and onClick reports it unchanged as
				// the item index.
				sc.setTag(i);
				sc.setClickable(true);
				sc.setOnClickListener(this);

				vh.addView(sc);
			}
		}
		else if (_listStringsSets != null && _listStringsItems != null) {
			for (int i = 0; i < _listStringsSets.length; i++) {
				// The set row matching _currentSelectedSet gets the selection marker.
				if (_currentSelectedSet == i)
					tcode = "select_regular";
				else
					tcode = "null_solid";

				tstr = _listStringsSets[i];
				// Only the label changes here; the tag and the reported index stay the set's
				// position.
				if (_listSetNames != null) {
					if (i < _listSetNames.length)
						tstr = _useResource ? getAndroidStr(mc, _listSetNames[i]) : _listSetNames[i];
				}

				sc = vi.inflate(R.layout.strings_popup_item, null);
				RCButton icon = sc.findViewById(R.id.strings_list_item_icon);
				TextView label = sc.findViewById(R.id.strings_list_item_text);

				icon.setVisibility(View.VISIBLE);
				label.setVisibility(View.VISIBLE);
				RCStyle.styleButtonWithRCColor(icon, tcode, RCColor.RENVIRA_COLOR_DARKERGRAY, items_inset);
				label.setText(tstr);

				sc.setTag(i);
				sc.setClickable(true);
				sc.setOnClickListener(this);

				vh.addView(sc);
			}

			// The separator gets no tag or listener, so only set and item rows reach onClick
			// carrying a position.
			vh.addView(mc.getLayoutInflater().inflate(R.layout.item_separator, null));

			// Only the items of the selected set are listed, so _currentSelectedSet must index
			// into _listStringsItems.
			String[] citems = (String[]) _listStringsItems[_currentSelectedSet];
			// Example: with 3 sets, the item at index 1 is tagged 4; onClick subtracts 3 to get
			// back index 1.
			int citemsOffset = _listStringsSets.length;
			for (int i = 0; i < citems.length; i++) {
				if (_currentSelectedItem == i)
					tcode = "select_regular";
				else
					tcode = "null_solid";

				tstr = citems[i];
				// Names are looked up with the same index as the items, so each names array must
				// be at least as long as its set's item array.
				if (_listStringsNames != null && _currentSelectedSet < _listStringsNames.length) {
					String[] _citemsNames = (String[]) _listStringsNames[_currentSelectedSet];
					tstr = _useResource ? getAndroidStr(mc, _citemsNames[i]) : _citemsNames[i];
				}

				sc = vi.inflate(R.layout.strings_popup_item, null);
				RCButton icon = sc.findViewById(R.id.strings_list_item_icon);
				TextView label = sc.findViewById(R.id.strings_list_item_text);

				icon.setVisibility(View.VISIBLE);
				label.setVisibility(View.VISIBLE);
				RCStyle.styleButtonWithRCColor(icon, tcode, RCColor.RENVIRA_COLOR_DARKERGRAY, items_inset);
				label.setText(tstr);

				sc.setTag(i + citemsOffset);
				sc.setClickable(true);
				sc.setOnClickListener(this);

				vh.addView(sc);
			}
		}
	}

	/*
	 * *************
	 * EVENT HANDLING
	 * ***************
	 */

	@Override
	public void onClick(View v) {
		// Only views whose id matches the row id are treated as rows; any other click, such as one
		// on the backdrop, just closes.
		if (v.getId() == R.id.strings_list_item) {
			int itemid = (Integer) v.getTag();

			// Flat mode: the tag is the item index, and the set is forced to 0.
			if (_listStrings != null) {
				_currentSelectedSet = 0;
				_currentSelectedItem = itemid;

				if (_listener != null)
					_listener.selected(this, _currentSelectedSet, _currentSelectedItem);

				if (_dismissOnSelect)
					close();
				else {
					// Rebuilding moves the "select_regular" marker to the newly chosen row.
					LinearLayout vh = _popup.getContentView().findViewById(R.id.strings_list_list);
					addItems(vh);
				}
			}
			else if (itemid < _listStringsSets.length) {
				// Choosing a set clears the item selection, since the old index belonged to
				// another set.
				_currentSelectedSet = itemid;
				_currentSelectedItem = -1;

				Object[] citems = (Object[]) _listStringsItems[_currentSelectedSet];
				// A set with no items is itself the final choice and is reported with item -1.
				// Otherwise the list is rebuilt to show the set's items, and reporting waits for
				// an item tap.
				if (citems.length == 0) {
					if (_listener != null)
						_listener.selected(this, _currentSelectedSet, _currentSelectedItem);

					if (_dismissOnSelect)
						close();
				}
				else {
					LinearLayout vh = _popup.getContentView().findViewById(R.id.strings_list_list);
					addItems(vh);
				}
			}
			else {
				// Example: with 2 sets, a tag of 5 selects item 3 of the current set.
				_currentSelectedItem = itemid - _listStringsSets.length;

				if (_listener != null)
					_listener.selected(this, _currentSelectedSet, _currentSelectedItem);

				if (_dismissOnSelect)
					close();
				else {
					LinearLayout vh = _popup.getContentView().findViewById(R.id.strings_list_list);
					addItems(vh);
				}
			}
		}
		else
			close();
	}

	/*
	 * ************
	 * GEOMETRY
	 * **********
	 */

	private int countItems() {
		// This counts set rows, one row for the separator and the items of the selected set.
		// It falls back to 10 when no data is set.
		if (_listStrings != null)
			return _listStrings.length;
		else if (_listStringsSets != null && _listStringsItems != null)
			return _listStringsSets.length + 1 + ((Object[]) _listStringsItems[_currentSelectedSet]).length;
		return 10;
	}

	@Override
	protected RectF preferredContentSizePx() {
		int width = (int) MainActivity.context().getResources().getDimension(R.dimen.prefs_popup_width_large);
		// Example: 2 sets and a selected set with 3 items give 6 rows, so the height is 6 times
		// prefs_item_height.
		int height = countItems() * ((int) MainActivity.context().getResources().getDimension(R.dimen.prefs_item_height));

		return new RectF(0, 0, width, height);
	}

	/*
	 * *********
	 * CALLBACKS
	 * *********
	 */

	public interface ChooseListener {
		/**
		 * In flat mode set is always 0. idx is -1 when a set with no items was chosen; otherwise
		 * it is the item's index within the set.
		 */
		void selected(StringChooserListView dialog, int set, int idx);
	}
}
