/*
 * Shows a full-screen popup listing nine PDF reader settings and applies a toggle when one is
 * tapped. Each entry's label is picked from the current value stored under the "pdfsett" group.
 * Each entry's tag (0 to 8) selects which toggle method on the PdfBaseView runs. After a toggle,
 * the list is rebuilt 10 ms later so the labels re-read the stored values. Tapping the popup
 * background outside the list buttons closes it, and the view passed to show() is held in a field
 * that the item handlers call into.
 */
package com.renvira.mobile.pdfcontrols;

import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.pdfviewer.PdfBaseView;
import com.renvira.mobile.popups.BasePopupView;

public class PdfReaderSettings extends BasePopupView implements View.OnClickListener {
    private PdfBaseView _pdfview;
    /**
     * Root of the popup content, used both as the close-on-tap background and as the view searched
     * when the list is rebuilt.
     */
    private View _settingsParent;

    public void show(View parent, PdfBaseView pdfview) {
        // Inflate Brand New View
        LayoutInflater inflater = MainActivity.main().getLayoutInflater();
        View titleView = inflater.inflate(R.layout.pdf_settings, null, false);

        Display display = MainActivity.main().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize( size );

        _pdfview = pdfview;

        // Prepare the popup view
        this._popup = new PopupWindow(titleView, size.x, size.y, true);
        this._popup.setFocusable(true);
        this._popup.showAtLocation(parent, Gravity.TOP, 0, 0);

        _settingsParent = titleView.findViewById(R.id.pdfsettings_parent);
        // Made clickable so taps on empty background reach onClick; taps on list buttons are
        // consumed by those buttons and go to onItemClick instead.
        _settingsParent.setClickable(true);
        _settingsParent.setOnClickListener(this);

        loadComponents(titleView);
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.pdfsettings_parent) {
                this.close();
                return;
            }


            // Every view other than the background is treated as a list item, and onItemClick
            // ignores views without an Integer tag.
            onItemClick(v);
        } catch (Exception e) {
            MainActivity.sentryError(e);
        }
    }

    @Override
    protected void loadComponents(View titleView) {
        RCStyle.stylePdfPopup(titleView);

        // List View
        LinearLayout filesList = (LinearLayout)titleView.findViewById(R.id.pdfsettings_list);
        // Returns after styling if the list is not found, which matters on refresh, where the
        // search starts from the settings parent instead of the inflated root.
        if (filesList == null) return;

        // Cleared first because this method runs again after each toggle; without it the entries
        // would be appended a second time.
        filesList.removeAllViews();
        int strid;
        String icon;
        boolean readMode = Settings.Companion.getUserBool("pdfsett", false, "readmode", false);
        // Boolean settings pick an on or off label, and every boolean read here uses the "pdfsett"
        // group with default false.
        strid = readMode ? R.string.pdfsettings_readmode_on : R.string.pdfsettings_readmode_off;
        icon = "tablet_regular";
        // The second argument is the tag that onItemClick switches on, so tags and switch cases
        // must stay matched one to one.
        addListItem(filesList, 0, strid, icon);

        boolean nightMode = Settings.Companion.getUserBool("pdfsett", false, "nightmode", false);
        strid = nightMode ? R.string.pdfsettings_nightmode_on : R.string.pdfsettings_nightmode_off;
        icon = "night_regular";
        addListItem(filesList, 1, strid, icon);

        boolean fitMode = Settings.Companion.getUserBool("pdfsett", false, "fitmode", false);
        strid = fitMode ? R.string.pdfsettings_fitpage_on : R.string.pdfsettings_fitpage_off;
        icon = "fitwidth_regular";
        addListItem(filesList, 2, strid, icon);

        // twopage
        int newMode = Settings.Companion.getUserInt("pdfsett",0, "twopage", false);
        // Three-state settings: 0 maps to the automatic or normal label, 1 to on, and any other
        // value to the third label, so a stored 5 shows the same label as 2.
        strid = newMode == 0 ? R.string.pdfsettings_twopage_auto :
            (newMode == 1 ? R.string.pdfsettings_twopage_on : R.string.pdfsettings_twopage_off);
        icon = "twopage_regular";
        addListItem(filesList, 3, strid, icon);

        // vertical scroll
        newMode = Settings.Companion.getUserInt("pdfsett", 0, "vscroll", false);
        strid = newMode == 0 ? R.string.pdfsettings_vscroll_auto :
                (newMode == 1 ? R.string.pdfsettings_vscroll_on : R.string.pdfsettings_vscroll_off);
        icon = "vscroll_regular";
        addListItem(filesList, 4, strid, icon);

        // continuous scroll
        newMode = Settings.Companion.getUserInt("pdfsett", 0, "contscroll", false);
        strid = newMode == 0 ? R.string.pdfsettings_contscroll_norm :
                (newMode == 1 ? R.string.pdfsettings_contscroll_on : R.string.pdfsettings_contscroll_curl);
        icon = "contscroll_regular";
        addListItem(filesList, 5, strid, icon);

        // lock rotation
        boolean rotaLock = Settings.Companion.getUserBool("pdfsett", false, "lockrot", false);
        strid = rotaLock ? R.string.pdfsettings_lockrot_on : R.string.pdfsettings_lockrot_off;
        icon = "rotation_regular";
        addListItem(filesList, 6, strid, icon);

        // Thumbnail mode (0 default, 1 small, 2 large, 3 off); other values keep the previous label
        int thmode = Settings.Companion.getUserInt("pdfsett", 0, "thumbmode", false);
        if (thmode == 0) {
            strid = R.string.pdfsettings_thumbmode_default;
        } else if (thmode == 1) {
            strid = R.string.pdfsettings_thumbmode_small;
        } else if (thmode == 2) {
            strid = R.string.pdfsettings_thumbmode_large;
        } else if (thmode == 3) {
            strid = R.string.pdfsettings_thumbmode_off;
        }
        icon = "thumbs_regular";
        addListItem(filesList, 7, strid, icon);

        // Pages turn (0 off, 1 on, 2 reversed); other values keep the previous label
        int pagesTurnMode = Settings.Companion.getUserInt("pdfsett", 0, "pagesturn", false);
        if (pagesTurnMode == 0) {
            strid = R.string.pdfsettings_pagesturn_off;
        } else if (pagesTurnMode == 1) {
            strid = R.string.pdfsettings_pagesturn_on;
        } else if (pagesTurnMode == 2) {
            strid = R.string.pdfsettings_pagesturn_rev;
        }
        icon = "pagesrl_regular";
        addListItem(filesList, 8, strid, icon);
    }

    private void addListItem(LinearLayout list, int id, int strid, String icon) {
        LayoutInflater inflater = MainActivity.main().getLayoutInflater();
        int padding = (int) MainActivity.context().getResources().getDimension(R.dimen.prefs_item_inset);

        // Each entry is a button built from its string resource and styled with its icon name,
        // dark gray colour and the prefs inset padding.
        RCButton btn = RCStyle.itemWith(inflater, strid, true);
        RCStyle.styleButtonWithRCColor(btn, icon, RCColor.RENVIRA_COLOR_DARKGRAY, padding);
        // Stored as an Integer tag; onItemClick reads it back and returns early on anything else.
        btn.setTag(id);
        btn.setClickable(true);
        btn.setOnClickListener(this);
        list.addView(btn);
    }

    private void onItemClick(View v) {
        if (!(v.getTag() instanceof Integer))
            return;

        int tag = (Integer)v.getTag();

        // Integer tags outside 0 to 8 match no case but still trigger the refresh below.
        switch (tag) {
            case 0: {
                // Toogle
                _pdfview.toogleReadMode();
            } break;
            case 1: {
                _pdfview.toogleNightMode();
            } break;
            case 2: {
                _pdfview.toogleFitPage();
            } break;
            case 3: {
                _pdfview.toogleTwoPage();
            } break;
            case 4: {
                _pdfview.toogleVScroll();
            } break;
            case 5: {
                _pdfview.toogleContScroll();
            } break;
            case 6: {
                _pdfview.toogleLockRotation();
            } break;
            case 7: {
                _pdfview.toogleThumbMode();
            } break;
            case 8: {
                _pdfview.tooglePagesTurnMode();
            } break;
        }

        if (_settingsParent != null) {
            Handler handler = new Handler();
            // Posted rather than run inline, so the rebuild, which removes the tapped button,
            // happens after the current click dispatch returns.
            handler.postDelayed(() -> {
                        loadComponents(_settingsParent);
                    }
                    , 10);
        }
    }
}
