/*
 * Builds the supplements settings screen, a list of seven rows for choosing one supplements mode
 * stored through Settings.Companion. loadComponents styles each row with a tag constant, then puts
 * a "select_regular" arrow on the row matching the stored mode. onClick maps the tapped row's tag
 * to a mode value, saves it and calls loadComponents again so the arrow moves. Tags and mode
 * values differ: tag 1 stores -1, tag 2 stores 0, and tags 3 to 7 store 1 to 5.
 */
package com.renvira.mobile.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;

public class SettingsSupplementsView extends SettingsBaseView {

    /**
     * These are row tags handed to styleButton and matched against the Integer view tag in
     * onClick, not the stored mode values.
     */
    private final static int SETTINGS_SUPP_ALWAYS           =  1;
    private final static int SETTINGS_SUPP_MANUAL           =  2;
    private final static int SETTINGS_SUPP_1MB              =  3;
    private final static int SETTINGS_SUPP_2MB              =  4;
    private final static int SETTINGS_SUPP_5MB              =  5;
    private final static int SETTINGS_SUPP_20MB             =  6;
    private final static int SETTINGS_SUPP_50MB             =  7;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_supplements_view, null);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadComponents(view);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected void loadComponents(View view)
    {
        // The whole build is wrapped, so a failure on one row is reported below and the remaining
        // rows keep whatever styling they already have.
        try {
            super.loadComponents(view);

            if (view == null)
                return;

            setViewTitle(view, R.string.settings_back, true);
            RelativeLayout pButton1 = (RelativeLayout) view.findViewById(R.id.settings_button_supp_always);
            // Each row is styled only when the layout contains it, and a missing row is left out
            // of the list.
            if (pButton1 != null) {
                styleButton(pButton1, MainActivity.main().getString(R.string.settings_supplements_always), null, null, false, false, SETTINGS_SUPP_ALWAYS, 1);
            }

            RelativeLayout pButton2 = (RelativeLayout) view.findViewById(R.id.settings_button_supp_never);
            if (pButton2 != null) {
                styleButton(pButton2, MainActivity.main().getString(R.string.settings_supplements_never), null, null, false, false, SETTINGS_SUPP_MANUAL, 4);
            }

            RelativeLayout pButton3 = (RelativeLayout) view.findViewById(R.id.settings_button_supp_1mb);
            if (pButton3 != null) {
                styleButton(pButton3, MainActivity.main().getString(R.string.settings_supplements_1mb), null, null, false, false, SETTINGS_SUPP_1MB, 4);
            }

            RelativeLayout pButton4 = (RelativeLayout) view.findViewById(R.id.settings_button_supp_2mb);
            if (pButton4 != null) {
                styleButton(pButton4, MainActivity.main().getString(R.string.settings_supplements_2mb), null, null, false, false, SETTINGS_SUPP_2MB, 4);
            }

            RelativeLayout pButton5 = (RelativeLayout) view.findViewById(R.id.settings_button_supp_5mb);
            if (pButton5 != null) {
                styleButton(pButton5, MainActivity.main().getString(R.string.settings_supplements_5mb), null, null, false, false, SETTINGS_SUPP_5MB, 4);
            }

            RelativeLayout pButton6 = (RelativeLayout) view.findViewById(R.id.settings_button_supp_20mb);
            if (pButton6 != null) {
                styleButton(pButton6, MainActivity.main().getString(R.string.settings_supplements_20mb), null, null, false, false, SETTINGS_SUPP_20MB, 4);
            }

            RelativeLayout pButton7 = (RelativeLayout) view.findViewById(R.id.settings_button_supp_50mb);
            if (pButton7 != null) {
                styleButton(pButton7, MainActivity.main().getString(R.string.settings_supplements_50mb), null, null, false, false, SETTINGS_SUPP_50MB, 6);
            }

            // mark the current supplements mode
            switch (Settings.Companion.supplementsMode()) {
                case 0: styleButtonArrow(pButton2, "select_regular");
                    break;
                case -1: styleButtonArrow(pButton1, "select_regular");
                    break;
                case 1: styleButtonArrow(pButton3, "select_regular");
                    break;
                case 2: styleButtonArrow(pButton4, "select_regular");
                    break;
                case 3: styleButtonArrow(pButton5, "select_regular");
                    break;
                case 4: styleButtonArrow(pButton6, "select_regular");
                    break;
                case 5: styleButtonArrow(pButton7, "select_regular");
                    break;
            }
        }
        catch (Exception e) {
            // The exception is reported and not rethrown, so the screen still opens.
            MainActivity.sentryError(e);
        }
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void onClick(View touched) {
        // Views without an Integer tag are handed to the base class. An Integer tag outside 1 to 7
        // matches no case and does nothing.
        if (touched.getTag() instanceof Integer) {
            switch ((Integer) touched.getTag()) {
                case SETTINGS_SUPP_ALWAYS:     // 1
                    // Every case saves first and then rebuilds, so the arrow reflects the new
                    // mode. Example: tapping the 5 MB row (tag 5) stores 3, and case 3 in
                    // loadComponents marks pButton5. loadComponents returns early if getView() is
                    // null.
                    Settings.Companion.setSupplementsMode(-1);
                    loadComponents(getView());
                    break;
                case SETTINGS_SUPP_MANUAL:     // 2
                    Settings.Companion.setSupplementsMode(0);
                    loadComponents(getView());
                    break;
                case SETTINGS_SUPP_1MB:         // 3
                    Settings.Companion.setSupplementsMode(1);
                    loadComponents(getView());
                    break;
                case SETTINGS_SUPP_2MB:         // 4
                    Settings.Companion.setSupplementsMode(2);
                    loadComponents(getView());
                    break;
                case SETTINGS_SUPP_5MB:         // 5
                    Settings.Companion.setSupplementsMode(3);
                    loadComponents(getView());
                    break;
                case SETTINGS_SUPP_20MB:    // 6
                    Settings.Companion.setSupplementsMode(4);
                    loadComponents(getView());
                    break;
                case SETTINGS_SUPP_50MB:    // 7
                    Settings.Companion.setSupplementsMode(5);
                    loadComponents(getView());
                    break;
            }
        }
        else {
            super.onClick(touched);
        }
    }
    //---------------------------------------------------------------------------------------------
}
