/*
 * Shows a dialog listing the collections returned by CollectionObject.getAllCached so the user can
 * pick one, optionally preceded by a header label and a set of on/off switches whose states are
 * packed into one int bit field. Each switch owns one bit, all start on, and onClick sets or
 * clears that bit as the switch is toggled. A collection row is clickable only when its id is not
 * in the disabled vector and canDo grants manage_item for it. Tapping one passes that id and the
 * current bit field to the listener and closes the dialog.
 */
package com.renvira.mobile.popups;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;

import java.util.Vector;

public class CollectionChooseView  extends BaseDialogView {
    private String _topLabel;
    private String[] _selLabels;
    private Vector<String> _disabledColls;
    /**
     * Row i of the dialog maps to element i of this vector, which onItemClick relies on to turn a
     * row index into an id.
     */
    private Vector<RCJSONObject> _allColls = new Vector<RCJSONObject>();
    private CollectionChooseListener _listener;
    /**
     * Bit field of switch states: bit i is set while switch i is on.
     */
    private int _sels = 0;

    /**
     * sel carries the switch bit field, for example 5 means switches 0 and 2 are on.
     */
    public interface CollectionChooseListener {
        public void selected(String coll_id, int sel);
    };

    public CollectionChooseView(CollectionChooseListener listener, Vector<String> dis, String toplabel, String[] sels) {
        _disabledColls = dis;
        _listener = listener;
        _topLabel = toplabel;
        _selLabels = sels;

        _allColls = CollectionObject.getAllCached(true, true, false, -2);
    }

    public void show() {
        show(R.layout.collection_choose_list);
    }

    protected void loadComponents(View view) {
        View parent = view.findViewById(R.id.collection_choose_parent);
        LinearLayout list = (LinearLayout) view.findViewById(R.id.collection_choose_list);
        TextView topLabel = (TextView) parent.findViewById(R.id.collection_choose_toplabel);

        // A null or empty label hides the TextView instead of showing blank text.
        if (_topLabel != null && _topLabel.length() > 0)
            topLabel.setText(_topLabel);
        else
            topLabel.setVisibility(View.GONE);

        LinearLayout selitems = (LinearLayout) parent.findViewById(R.id.collection_sel_items);
        if (_selLabels != null && _selLabels.length > 0) {

            // Switch i gets mask 1<<i stored as its tag and starts checked, so for three labels
            // the masks are 1, 2 and 4 and _sels ends at 7.
            int mask = 0x01;
            for (int i=0; i<_selLabels.length; i++) {
                View item = MainActivity.main().getLayoutInflater().inflate(R.layout.collection_choose_sel_item, null);

                TextView label = (TextView) item.findViewById(R.id.collection_choose_sellabel);
                SwitchCompat init = (SwitchCompat) item.findViewById(R.id.collection_choose_sel);
                label.setText(_selLabels[i]);
                init.setOnClickListener(this);
                init.setChecked(true);
                init.setTag(mask);
                _sels += mask;
                mask <<=1;
                selitems.addView(item);
            }
        } else {
            // With no labels the switch area is hidden and _sels stays 0.
            selitems.setVisibility(View.GONE);
        }

        parent.setClickable(true);
        parent.setOnClickListener(this);

        String label;
        String icon;
        String id;
        for (int i=0; i<_allColls.size(); i++) {
            RCJSONObject coll = _allColls.elementAt(i);
            id = coll.stringForKey("id");

            label = coll.stringForKey("name");
            // The first collection is labeled with the provider_localib string whatever its stored
            // name; a null name on any other row shows as three dots.
            if (i == 0)
                label = MainActivity.main().getString(R.string.provider_localib);
            if (label == null)
                label = "...";

            Boolean shared = coll.booleanForKey("shared");

            // A missing shared flag counts as not shared.
            if (shared != null && shared.booleanValue())
                icon = "library_solid";
            else
                icon = "sharelibrary_solid";

            // Being in the disabled list wins; otherwise the row is enabled only if canDo grants
            // manage_item for that id.
            boolean disabled = _disabledColls.contains(id);
            boolean enabled = !disabled;
            if (!disabled) {
                enabled = CollectionObject.canDo("manage_item", id);
            }

            addListItem(list, i, icon, label, enabled);
        }

		super.loadComponents(view);
    }

    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();
            if (id == R.id.collection_choose_parent) {
                close();
            } else if (id == R.id.collection_choose_sel) {
                // The switch has already toggled when the click arrives, so isChecked is the new
                // state. Example: turning off switch 1 with _sels at 7 clears mask 2, leaving 5.
                boolean sel = ((SwitchCompat) view).isChecked();
                Integer mask = (Integer) view.getTag();
                if (sel)
                    _sels |= mask;
                else _sels &= ~mask;
            }

        } catch (Exception e) {
            MainActivity.sentryError(e);
        }

    }

    /**
     * t decides both the color, darker gray when enabled and light gray when not, and whether a
     * click listener is attached; a disabled row gets no listener, so taps on it do nothing.
     */
    private RCButton addListItem(LinearLayout list, int cookie, String iconName, String title, boolean t) {
        MainActivity main = MainActivity.main();
        int iconwidth = (int) main.getResources().getDimension(R.dimen.prefs_item_inset);
        RCButton item = RCStyle.itemWith(main.getLayoutInflater(), title, true);

        if (t)
            RCStyle.stylePrefsButtonStr(item, iconName, RCColor.RENVIRA_COLOR_DARKERGRAY, title, RCColor.RENVIRA_COLOR_DARKERGRAY, iconwidth);
        else RCStyle.stylePrefsButtonStr(item, iconName, RCColor.RENVIRA_COLOR_LIGHTGRAY, title, RCColor.RENVIRA_COLOR_LIGHTGRAY, iconwidth);

        if (t)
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
     * The bounds check guards the cookie against a changed _allColls; the dialog closes even when
     * the index is out of range or no listener was given.
     */
    private void onItemClick(int index) {
        if (index >= 0 && index < _allColls.size()) {
            RCJSONObject obj = _allColls.get(index);
            String k = obj.stringForKey("id");

            if (_listener != null)
                _listener.selected(k, _sels);
        }
        close();

    }
}
