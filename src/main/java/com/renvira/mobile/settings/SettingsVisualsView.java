/*
 * Builds a settings screen that shows how many items each list kind groups or caps and whether
 * notifications are on, and lets the user change each value through a pick-one dialog. reloadTable
 * reads the current values from Settings and rebuilds every row, tagging each with a numeric code.
 * _buttonClick reads that code back and either opens the matching dialog or flips the notification
 * flag. Each dialog writes its choice to Settings, rebuilds the table so the row text follows the
 * new value, and posts a "menu:reload" notification whose map holds clear set to true.
 */
package com.renvira.mobile.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.misc.Notifications;

import java.util.HashMap;

/**
 * Extends SettingsBaseView; loadComponents, setViewTitle, addLabel, addOption and addChecked are
 * inherited rather than defined here, and they build the header and rows this screen fills.
 */
public class SettingsVisualsView extends SettingsBaseView {

    /**
     * One click handler serves every row added by reloadTable. It compares the codes passed first
     * to addOption and addChecked there: 1 for lists, 2 for smart lists, 3 for PDFs, 10 for
     * search, 11 for imported items and 4 for notifications. A new row needs a matching branch
     * here.
     */
    View.OnClickListener _buttonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The cast needs an Integer tag, so a view with no tag or a tag of another type throws
            // here; every view given this listener must carry one.
            final int btecode = ((Integer)v.getTag()).intValue();

            if(btecode==1) {
                showChoiceForLists();
                return;
            }
            if(btecode==2) {
                showChoiceForSmartLists();
                return;
            }
            if(btecode==3) {
                showChoiceForPDFs();
                return;
            }
            if(btecode==11) {
                showChoiceForImportedItems();
                return;
            }
            if(btecode==10) {
                showChoiceForSearchItems();
                return;
            }
            // Reads the current flag, which is true when unset, and stores its opposite. Unlike
            // the numeric settings, this flag is read and written with null instead of getUserId()
            // as the user argument.
            if(btecode==4) {
                if(Settings.Companion.getUserBool("show_notifications", true, null, false)) {
                    Settings.Companion.setUserBool("show_notifications", false, null, false);
                }
                else {
                    Settings.Companion.setUserBool("show_notifications", true, null, false);
                }
                // Rebuilds from getView() so the checked row and its on/off text show the new flag
                // before the reload message goes out.
                reloadTable(null);
                // Sends the same "menu:reload" message, with "*" and a map holding clear=true,
                // that each dialog sends after saving.
                Notifications.defaultNot().notify(
                        "menu:reload", "*", new HashMap<String,Object>(){{
                    put("clear",true);
                }});
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the returned view becomes the fragment's view, and its rows are
        // filled in later from onViewCreated.
        return inflater.inflate(R.layout.settings_visuals_view, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after super so the inflated hierarchy is in place when loadComponents looks up the
        // list container.
        loadComponents(view);
    }

    @Override
    protected void loadComponents(View view) {
        super.loadComponents(view);
        // super.loadComponents still runs for a null view; only the title and the rows need a
        // view.
        if(view==null) { return; }
        setViewTitle(view, R.string.settings_back, true);
        reloadTable(view);

    }

    /**
     * Maps a stored cap to its label. Only 10, 25 and 50 have their own labels, so 0 (the default
     * for search and imported items) and any other number show as infinite.
     */
    private int strForMaxItems(int value) {
        if(value==10) {
            return R.string.settings_values_max10;
        }
        if(value==25) {
            return R.string.settings_values_max25;
        }
        if(value==50) {
            return R.string.settings_values_max50;
        }
        return R.string.settings_values_infinite;
    }

    /**
     * Maps a stored grouping threshold to its label. 5, 10, 25, 50 and 100 have their own labels,
     * and anything else, including a stored 0, reads as never; for example a stored 10 shows
     * settings_values_more10.
     */
    private int strForGroupedValue(int value) {
        if(value==5) {
            return R.string.settings_values_more5;
        }
        if(value==10) {
            return R.string.settings_values_more10;
        }
        if(value==25) {
            return R.string.settings_values_more25;
        }
        if(value==50) {
            return R.string.settings_values_more50;
        }
        if(value==100) {
            return R.string.settings_values_more100;
        }
        return R.string.settings_values_never;
    }

    /**
     * Rebuilds the whole list from the current settings. A null argument falls back to getView(),
     * and the method returns without effect when the fragment has no view, as can happen when a
     * dialog callback arrives after the view is gone.
     */
    private void reloadTable(View _mainView) {
        View mainView = _mainView==null ? getView() : _mainView;
        if(mainView==null) { return; }

        LinearLayout table = mainView.findViewById(R.id.settings_visuals_list);
        // Clearing first keeps repeated reloads from stacking duplicate rows.
        table.removeAllViews();

        // Defaults differ by setting: lists, smart lists and PDFs fall back to 10 (shown as
        // more10), while search and imported items fall back to 0 (shown as infinite).
        int sets_lists_items = Settings.Companion.getUserInt("sett_lists_items", 10, Settings.Companion.getUserId(), false);
        int sets_smartlists_items = Settings.Companion.getUserInt("sett_smartlists_items", 10, Settings.Companion.getUserId(), false);
        int sets_search_items = Settings.Companion.getUserInt("sett_search_items", 0, Settings.Companion.getUserId(), false);
        int sets_imported_items = Settings.Companion.getUserInt("sett_imported_items", 0, Settings.Companion.getUserId(), false);
        int sets_pdf_items = Settings.Companion.getUserInt("sett_pdf_items", 10, Settings.Companion.getUserId(), false);

        // Rows appear in the order added. The first group uses grouping labels from
        // strForGroupedValue; the second group uses cap labels from strForMaxItems.
        addLabel(R.string.settings_values_group, 1, 10, table);
        addOption(1, R.string.settings_values_desc_lists, strForGroupedValue(sets_lists_items),4, 20, table, _buttonClick);
        addOption(2, R.string.settings_values_desc_smartlists, strForGroupedValue(sets_smartlists_items),4, 20, table, _buttonClick);
        addOption(3, R.string.settings_values_desc_pdf, strForGroupedValue(sets_pdf_items),6, 20, table, _buttonClick);

        addLabel(R.string.settings_values_maximum, 1, 10, table);
        addOption(10, R.string.settings_values_desc_search, strForMaxItems(sets_search_items), 4, 20, table, _buttonClick);
        addOption(11, R.string.settings_values_desc_shared, strForMaxItems(sets_imported_items),4, 20, table, _buttonClick);

        // Read with the same default of true and the same null user argument as the click handler,
        // so the row and the toggle agree on the value.
        boolean shownoti = Settings.Companion.getUserBool("show_notifications", true, null, false);
        addChecked(4, R.string.settings_nots, shownoti ? R.string.settings_nots_on : R.string.settings_nots_off, 2, table, _buttonClick, shownoti);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * Shows the cap choices for imported items. The item order must match the switch below: index
     * 0 is infinite, stored as 0, and indexes 1 to 3 store 10, 25 and 50, which strForMaxItems
     * turns back into the same labels.
     */
    private void showChoiceForImportedItems() {
        MainActivity main = MainActivity.main();
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setTitle(main.getString(R.string.settings_values_maximum) + " "
                + main.getString(R.string.settings_values_desc_shared));
        builder.setItems(new CharSequence[]{
                main.getString(R.string.settings_values_infinite),
                main.getString(R.string.settings_values_max10),
                main.getString(R.string.settings_values_max25),
                main.getString(R.string.settings_values_max50)},
                (dialog, which) -> {
                    // Picking an entry closes the dialog, then the value is saved, the table
                    // rebuilt and the reload message sent.
                    dialog.dismiss();
                    // Starts at 0, so an index outside the four cases stores the unlimited value.
                    int value = 0;
                    switch (which) {
                        case 0: {
                            value = 0;
                            break;
                        }
                        case 1: {
                            value = 10;
                            break;
                        }
                        case 2: {
                            value = 25;
                            break;
                        }
                        case 3: {
                            value = 50;
                            break;
                        }
                    }
                    // Stored under the current user id and the same key that reloadTable reads, so
                    // the rebuild that follows shows the new label.
                    Settings.Companion.setUserInt("sett_imported_items", value, Settings.Companion.getUserId(), false);
                    reloadTable(null);
                    Notifications.defaultNot().notify(
                            "menu:reload", "*", new HashMap<String, Object>() {{
                                put("clear", true);
                            }});
                });
        // Cancel only closes the dialog; nothing is written.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Follows the same flow as the imported-items dialog, with identical choices and values, but
     * saves under sett_search_items.
     */
    private void showChoiceForSearchItems() {
        MainActivity main = MainActivity.main();
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setTitle(main.getString(R.string.settings_values_maximum) + " "
                + main.getString(R.string.settings_values_desc_search));
        builder.setItems(new CharSequence[]{
                main.getString(R.string.settings_values_infinite),
                main.getString(R.string.settings_values_max10),
                main.getString(R.string.settings_values_max25),
                main.getString(R.string.settings_values_max50)},
                (dialog, which) -> {
                    dialog.dismiss();
                    int value = 0;
                    switch (which) {
                        case 0: {
                            value = 0;
                            break;
                        }
                        case 1: {
                            value = 10;
                            break;
                        }
                        case 2: {
                            value = 25;
                            break;
                        }
                        case 3: {
                            value = 50;
                            break;
                        }
                    }
                    Settings.Companion.setUserInt("sett_search_items", value, Settings.Companion.getUserId(), false);
                    reloadTable(null);
                    Notifications.defaultNot().notify(
                            "menu:reload", "*", new HashMap<String, Object>() {{
                                put("clear", true);
                            }});
                });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Grouping choices for lists: index 0 stores 0 (never), and indexes 1 to 3 store 10, 25 and
     * 50; strForGroupedValue maps these back to the same labels.
     */
    private void showChoiceForLists() {
        MainActivity main = MainActivity.main();
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setTitle(main.getString(R.string.settings_values_group) + " " + main.getString(R.string.settings_values_desc_lists));
        builder.setItems(new CharSequence[]{
                    main.getString(R.string.settings_values_never),
                    main.getString(R.string.settings_values_more10),
                    main.getString(R.string.settings_values_more25),
                    main.getString(R.string.settings_values_more50)},
                (dialog, which) -> {
                    dialog.dismiss();
                    int value = 0;
                    switch (which) {
                        case 0: {
                            value = 0;
                            break;
                        }
                        case 1: {
                            value = 10;
                            break;
                        }
                        case 2: {
                            value = 25;
                            break;
                        }
                        case 3: {
                            value = 50;
                            break;
                        }
                    }
                    // Saved under the current user id, matching the key reloadTable reads for the
                    // lists row.
                    Settings.Companion.setUserInt("sett_lists_items", value, Settings.Companion.getUserId(), false);
                    reloadTable(null);
                    Notifications.defaultNot().notify(
                            "menu:reload", "*", new HashMap<String, Object>() {{
                                put("clear", true);
                            }});
                });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same choices and values as the lists dialog, saved under sett_smartlists_items.
     */
    private void showChoiceForSmartLists() {
        MainActivity main = MainActivity.main();
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setTitle(main.getString(R.string.settings_values_group) + " " + main.getString(R.string.settings_values_desc_smartlists));
        builder.setItems(new CharSequence[]{
                        main.getString(R.string.settings_values_never),
                        main.getString(R.string.settings_values_more10),
                        main.getString(R.string.settings_values_more25),
                        main.getString(R.string.settings_values_more50)},
                (dialog, which) -> {
                    dialog.dismiss();
                    int value = 0;
                    switch (which) {
                        case 0: {
                            value = 0;
                            break;
                        }
                        case 1: {
                            value = 10;
                            break;
                        }
                        case 2: {
                            value = 25;
                            break;
                        }
                        case 3: {
                            value = 50;
                            break;
                        }
                    }
                    Settings.Companion.setUserInt("sett_smartlists_items", value, Settings.Companion.getUserId(), false);
                    reloadTable(null);
                    Notifications.defaultNot().notify(
                            "menu:reload", "*", new HashMap<String, Object>() {{
                                put("clear", true);
                            }});
                });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * PDF grouping offers a different scale of never, 5, 10 and 25, and 50 is not offered. Picking
     * the second entry stores 5, which strForGroupedValue shows as more5.
     */
    private void showChoiceForPDFs() {
        MainActivity main = MainActivity.main();
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setTitle(main.getString(R.string.settings_values_group) + " " + main.getString(R.string.settings_values_desc_pdf));
        builder.setItems(new CharSequence[]{
                        main.getString(R.string.settings_values_never),
                        main.getString(R.string.settings_values_more5),
                        main.getString(R.string.settings_values_more10),
                        main.getString(R.string.settings_values_more25)},
                (dialog, which) -> {
                    dialog.dismiss();
                    int value = 0;
                    switch (which) {
                        case 0: {
                            value = 0;
                            break;
                        }
                        case 1: {
                            value = 5;
                            break;
                        }
                        case 2: {
                            value = 10;
                            break;
                        }
                        case 3: {
                            value = 25;
                            break;
                        }
                    }
                    // Saved under the current user id, matching the key reloadTable reads for the
                    // PDF row.
                    Settings.Companion.setUserInt("sett_pdf_items", value, Settings.Companion.getUserId(), false);
                    reloadTable(null);
                    Notifications.defaultNot().notify(
                            "menu:reload", "*", new HashMap<String, Object>() {{
                                put("clear", true);
                            }});
                });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
