/*
 * Builds the storage settings screen, where downloaded PDFs can be measured and deleted, either
 * all at once or per collection. On view creation it registers a listener for
 * "collection:filesSize" notifications and asks PdfDocManager for the size of "*". Each size that
 * arrives is written into the matching row and kept in the static _calcStash, so rows rebuilt
 * later show their size at once. The table holds one "delete all" row, then personal collections,
 * then shared ones. Each row's delete button opens a confirmation dialog before PdfDocManager
 * deletes files. releaseView clears the cache, unregisters the listener and can restart the sync
 * worker.
 */
package com.renvira.mobile.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.sync.RCSyncManager;

import java.util.HashMap;
import java.util.Vector;

public class SettingsStorageView extends SettingsBaseView {

    // calculated sizes per collection id, "*" for all
    private static HashMap<String, Long> _calcStash = new HashMap<>();

    /**
     * Filled by reloadTable from CollectionObject.getAllCached. Rows are built from its entries,
     * and the loop index i is what addControl receives as tag.
     */
    private      Vector<RCJSONObject> _allColls      = new Vector<>();
    private      boolean              _workerChanged = false;
    /**
     * Id returned by Notifications.addFor. releaseView needs it to remove the listener, and null
     * means no listener is registered.
     */
    private      String               _notificationCollSize = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_storage_view, null);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only the flag survives recreation. Sizes are requested again below, and the static cache
        // fills rows that already have a value.
        if (savedInstanceState != null) {
            _workerChanged = savedInstanceState.getBoolean("_workerChanged");
        }

        loadComponents(view);

        // The listener is registered before the size request is made, so it receives the
        // notification whenever the request posts its result.
        _notificationCollSize = Notifications.defaultNot().addFor ("collection:filesSize", new String[] { "*" }, _notListenerStorage);
        PdfDocManager.defaultManager().sizeOfDownloadedPdfsFor("*");
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("_workerChanged", _workerChanged);
        super.onSaveInstanceState(outState);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected void loadComponents(View view)
    {
        super.loadComponents(view);

        // The base class is still called with a null view, but there is nothing here to title or
        // fill.
        if (view == null) {
            return;
        }

        setViewTitle(view, R.string.settings_back, true);

        reloadTable(view);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected void releaseView()
    {
        super.releaseView();

        // A fresh map means the next opening of the screen shows no stale sizes until new
        // notifications arrive.
        _calcStash = new HashMap<>();

        if (_notificationCollSize != null) {
            Notifications.defaultNot().removeId(_notificationCollSize);
            _notificationCollSize = null;
        }

        // Starts the sync worker, passing 0.05f, only when the restored or saved flag is true.
        if (_workerChanged) {
            RCSyncManager.defaultManager().startSyncWorker(0.05f);
        }
    }

    //---------------------------------------------------------------------------------------------
    private void updateLabel(View currView, Long totalSize)
    {
        // Replaces the row's spinner with the formatted size. Both updateSizeLabel and addControl
        // call it on a row built from settings_controls_2.
        CustomSyncIndicatorView syncView = (CustomSyncIndicatorView) currView.findViewById(R.id.settings_control_anim);
        TextView textValue = (TextView) currView.findViewById(R.id.settings_control_value);
        String sizeLabel =  Helpers.stringWithSize(totalSize);
        syncView.stopAnimateNow();
        syncView.setVisibility(View.GONE);
        textValue.setText(sizeLabel);
        textValue.setVisibility(View.VISIBLE);
    }

    //---------------------------------------------------------------------------------------------
    protected Notifications.NotificationEntryListener _notListenerStorage = new Notifications.NotificationEntryListener() {
        @Override
        public void notification(Notifications.NotificationEntry self, String name, Object sender, HashMap<String, Object> parameters) {

            // The notification can arrive after the fragment's view is gone, and there are then no
            // rows to update.
            if (getView() == null)
                return;

            if (name.equals("collection:filesSize")) {
                // The sender names the target: either a single collection id String or an array of
                // ids that all receive the same size.
                Object oSize = parameters.get("sizekb");
                if (oSize != null) {
                    if (sender instanceof String) {
                        updateSizeLabel(Helpers.longFor(oSize), (String) sender);
                    }
                    else {
                        // several collection ids at once
                        String[] aSet = ((String[]) sender);
                        for (int i = 0; i < aSet.length; i++) {
                            updateSizeLabel(Helpers.longFor(oSize), aSet[i]);
                        }
                    }
                }
            }
        }
    };

    //---------------------------------------------------------------------------------------------
    private void updateSizeLabel(Long totalSize,  String whoId1)
    {
        // Finds the row whose tagged collection matches the id, updates its label and caches the
        // size. The "delete all" row carries an empty RCJSONObject, so its id is null and it
        // matches "*" or "". Example: sender "*" with size 2048 sets that row's label and caches
        // "*"→2048. If no row matches, nothing is cached.
        View currView = getView();
        if (currView == null)
            return;

        LinearLayout pTable = currView.findViewById(R.id.settings_storage_list);

        for (int i = 0; i < pTable.getChildCount(); i++) {
            View pChild = pTable.getChildAt(i);
            Object childData = pChild.getTag();
            if (childData != null && childData instanceof RCJSONObject)
            {
                String whoId2 = ((RCJSONObject) childData).stringForKey("id");

                // null||len==0 == all
                if (whoId2 == null && (whoId1.equals("*") || whoId1.length() == 0)) {
                    updateLabel(pChild, totalSize);
                    // Normalising to "*" keeps the cache key identical to the one addControl looks
                    // up for null or empty ids.
                    whoId1 = "*";
                    _calcStash.put(whoId1, totalSize);
                    // do not exit, allow overwrite this key
                }
                else if (whoId2 != null && whoId2.equals(whoId1)) {
                    updateLabel(pChild, totalSize);
                    // A collection whose id is the empty string is cached under "*", the same key
                    // addControl uses for it.
                    if (whoId1.length() == 0) {
                        whoId1 = "*";
                    }
                    _calcStash.put(whoId1, totalSize);
                    return;
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    private void reloadTable(View currView)
    {
        // A null argument falls back to the fragment's current view, and with no view at all
        // nothing is built.
        if (currView == null) {
            currView = this.getView();
        }

        if (currView == null) {
            return;
        }

        LinearLayout pTable = (LinearLayout) currView.findViewById(R.id.settings_storage_list);

        // Clearing first means a rebuild does not append duplicate rows.
        pTable.removeAllViews();

        String titleAll = MainActivity.main().getString(R.string.settings_delete_all);
        // The empty object gives this row a null id, so it is cached under "*". addControl also
        // gives its button null userData, which makes touchedButtonDelete delete everything.
        addControl(-1, new RCJSONObject(), titleAll, null, 3, pTable, _controlClick, false);

        _allColls = CollectionObject.getAllCached(true, false, false, -2);

        // add the local ones first
        for (int i = 0; i < _allColls.size(); i += 1) {
            RCJSONObject coll = _allColls.get(i);
            String status = coll.stringForKey("status");
            if (status == null || !(status.equals("active") || status.equals("archived"))) {
                continue;
            }
            String role   = coll.stringForKey("role");
            Integer shared = coll.numberForKey("shared");
            if ((role != null && !role.equals("personal")) || (shared != null && shared == 1))
                continue;

            String colId  = coll.stringForKey("id");
            if (colId == null) {
                continue;
            }

            int position = (i == _allColls.size() - 1 ? 2 : 8);
            addControl(i, coll, MainActivity.main().getString(R.string.provider_localib), null, position, pTable, _controlClick, true);
        }

        // add all the shared collections
        for (int i = 0; i < _allColls.size(); i += 1) {
            RCJSONObject coll = _allColls.get(i);
            String status = coll.stringForKey("status");
            if (status == null || !(status.equals("active") || status.equals("archived"))) {
                continue;
            }
            String role   = coll.stringForKey("role");
            Integer shared = coll.numberForKey("shared");
            if ((role != null && role.equals("personal")) || (shared != null && shared == 0))
                continue;

            String colName = coll.stringForKey("name");
            String colId   = coll.stringForKey("id");
            if (colName == null || colId == null) {
                continue;
            }
            int position = (i == _allColls.size() - 1 ? 2 : 8);
            addControl(i, coll, colName, null, position, pTable, _controlClick, true);
        }
    }

    /**
     * Inflates one row and appends it to list. subTitle picks the value area: non-empty shows the
     * text, empty starts the spinner, and null hides both. rightButton shows or hides the right
     * pad. The row is tagged with coll, which is what updateSizeLabel searches for, and any cached
     * size is applied right after the row is added.
     */
    public View addControl(int tag, RCJSONObject coll, String title, String subTitle, int position, LinearLayout list, View.OnClickListener handler, boolean rightButton)
    {
        if (title == null)
            title = "";

        int margin = (int) MainActivity.main().getResources().getDimension(R.dimen.prefs_item_inset);
        LayoutInflater inflater = MainActivity.main().getLayoutInflater();
        RelativeLayout buttonView = (RelativeLayout) inflater.inflate(R.layout.settings_controls_2, null);

        buttonView.findViewById(R.id.settings_control_pad).setVisibility(rightButton ? View.VISIBLE : View.GONE);
        TextView textTitle = (TextView) buttonView.findViewById(R.id.settings_control_label);
        if (title != null) {
            textTitle.setText(title);
        }

        CustomSyncIndicatorView syncView = (CustomSyncIndicatorView) buttonView.findViewById(R.id.settings_control_anim);
        syncView.styleWith("busy_regular", "busy_regular", true);

        TextView textValue = (TextView) buttonView.findViewById(R.id.settings_control_value);

        if (subTitle != null && subTitle.length() > 0) {
            textValue.setText(subTitle);
            textValue.setVisibility(View.VISIBLE);
            syncView.stopAnimate();
            syncView.setVisibility(View.GONE);
        }
        else if (subTitle != null) {
            textValue.setVisibility(View.GONE);
            syncView.startAnimate();
            syncView.setVisibility(View.VISIBLE);
        }
        else {
            textValue.setVisibility(View.GONE);
            syncView.stopAnimateNow();
            syncView.setVisibility(View.GONE);
        }

        RCButton pButtonA = (RCButton) buttonView.findViewById(R.id.settings_control_action);
        RCStyle.styleButtonWithRCColor(pButtonA, "delete_regular", RCColor.RENVIRA_COLOR_DARKRED, margin);
        // An empty collection object becomes null, the marker touchedButtonDelete reads as "delete
        // all".
        pButtonA.userData = (coll == null || coll.length() == 0) ? null : coll;
        pButtonA.setOnClickListener(handler);
        pButtonA.setClickable(true);

        buttonView.setTag(coll);

        list.addView(buttonView);

        // coll is dereferenced here, so callers pass a non-null object, even an empty one.
        String collId = coll.stringForKey("id");

        if (collId == null || collId.length() == 0) {
            collId = "*";
        }

        // Example: after a notification cached "*"→2048, a rebuilt "delete all" row shows that
        // size at once instead of nothing.
        if (_calcStash.containsKey(collId)) {
            updateLabel(buttonView, _calcStash.get(collId));
        }

        return buttonView;
    }

    //---------------------------------------------------------------------------------------------
    View.OnClickListener _controlClick = new View.OnClickListener() {
        @Override
        public void onClick(View touched) {
            // Only taps on the row's delete button act, and any other view using this listener is
            // ignored.
            if (touched.getId() == R.id.settings_control_action) {
                touchedButtonDelete(touched);
            }
        }
    };

    //---------------------------------------------------------------------------------------------
    void touchedButtonDelete(View touched)
    {
        // userData is read from RCButton, so any other view type is ignored.
        if (touched == null || !(touched instanceof RCButton))
            return;

        RCJSONObject coll = (RCJSONObject) ((RCButton) touched).userData;
        // Null or empty userData comes only from the "delete all" row. Both branches delete only
        // after the positive button is pressed, and the negative button only closes the dialog.
        if (coll == null || coll.length() == 0) {
            // delete all
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main());

            builder.setTitle(R.string.settings_delete_all_title);
            builder.setMessage(R.string.settings_delete_all_message);

            builder.setPositiveButton(MainActivity.main().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    PdfDocManager.defaultManager().deleteAllDownloadedPdfs(true);
                }
            });
            builder.setNegativeButton(MainActivity.main().getString(android.R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            // create and show the alert dialog
            builder.show();
        } else {
            // delete selected
            String collId = coll.stringForKey("id");

            // delete all for this collId
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main());

            builder.setTitle(R.string.settings_delete_coll_title);
            builder.setMessage(R.string.settings_delete_coll_message);

            builder.setPositiveButton(MainActivity.main().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();

                    PdfDocManager.defaultManager().deleteDownloadedPdfsFor(collId, true);
                }
            });
            builder.setNegativeButton(MainActivity.main().getString(android.R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            // create and show the alert dialog
            builder.show();
        }
    }

    //---------------------------------------------------------------------------------------------
}
