/*
 * Shows a popup list of six publish-date filter rows, valued 0 to 5, with the row matching the
 * filter passed to the constructor marked as selected. Tapping a different row posts an
 * "action:selected" notification tagged with the parent id and type "publishdate", then closes.
 * Tapping the current row, or the area around the list, only closes.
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

public class RecomFilterPublishedView extends BasePopupView implements View.OnClickListener {
	private String _viewParent;
	/**
	 * The filter active when the popup opened; its row is styled "select_regular", and tapping it
	 * again sends no notification.
	 */
	private int _defFilter;

	public RecomFilterPublishedView(String parent, int filter) {
		_viewParent = parent;
		_defFilter = filter;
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
		LinearLayout llist = container.findViewById(R.id.prefs_list_list);

		clickzone.setClickable(true);
		// Taps on the outer parent view land in onClick below and close the popup; each row has
		// its own listener instead.
		clickzone.setOnClickListener(this);

		//Basic filter
		addListItem(llist, 0, R.string.recom_filter_publish1);
		// The second argument is the value posted when the row is tapped, so the call order fixes
		// which label maps to which filter value.
		addListItem(llist, 1, R.string.recom_filter_publish2);
		addListItem(llist, 2, R.string.recom_filter_publish3);
		addListItem(llist, 3, R.string.recom_filter_publish4);
		addListItem(llist, 4, R.string.recom_filter_publish5);
		addListItem(llist, 5, R.string.recom_filter_publish6);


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
				// Close is only attempted once the popup exists.
				if (_popup != null)
					close();
			}
		} catch (Exception e) {
			// Any exception from closing is reported through sentryError rather than escaping the
			// click handler.
			MainActivity.sentryError(e);
		}
	}

	/*
	 * *************
	 * ITEM ACTIONS
	 * *************
	 */

	private void onItemClick(int filter) {
		// Example: opened with filter 2, tapping row 4 posts filter 4, while tapping row 2 posts
		// nothing; close runs in both cases.
		if (filter >= 0 && filter != _defFilter) {
			// Double-brace initialisation builds an anonymous HashMap subclass; the filter is
			// boxed as an Integer under "filter".
			HashMap<String, Object> userInfo = new HashMap<String, Object>() {{
				put("parent", _viewParent);
				put("type", "publishdate");
				put("filter", filter);
			}};

			Notifications.defaultNot().notify("action:selected", _viewParent, userInfo);
		}

		close();
	}

	/*
	 * ***********
	 * LIST ITEMS
	 * ***********
	 */

	private void addListItem(LinearLayout vh, final int filter, int strId) {
		MainActivity mc = MainActivity.main();
		int items_inset = (int) mc.getResources().getDimension(R.dimen.prefs_item_inset);
		LayoutInflater vi = mc.getLayoutInflater();

		RCButton item = RCStyle.itemWith(vi, strId, true);

		if (_defFilter == filter)
			RCStyle.styleButtonWithRCColor(item, "select_regular", RCColor.RENVIRA_COLOR_DARKGRAY, items_inset);
		else
			RCStyle.styleButtonWithRCColor(item, "null_solid", RCColor.RENVIRA_COLOR_DARKGRAY, items_inset);

		// Each listener captures its own row's filter value, which is why the parameter is final.
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick(filter);
			}
		});

		vh.addView(item);
	}

	/*
	 * *************
	 * GEOMETRY
	 * *************
	 */

	@Override
	protected RectF preferredContentSizePx() {
		// The size is fixed from dimension resources and does not depend on the number of rows.
		int width = (int) MainActivity.context().getResources().getDimension(R.dimen.prefs_popup_width_large);
		int height = (int) MainActivity.context().getResources().getDimension(R.dimen.prefs_popup_height);

		return new RectF(0, 0, width, height);
	}
}
