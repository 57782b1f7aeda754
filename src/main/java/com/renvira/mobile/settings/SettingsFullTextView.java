/*
 * Builds a settings screen for full-text downloading: a global on/off row comes first, then one
 * control row per collection. Personal collections come first under a fixed provider title, and
 * shared collections follow under their own names. Each row's buttons carry the collection object
 * as their tag and open confirmation dialogs that pause, resume, reset or clear that collection
 * through FullTextDownloader. Settings user booleans under "fulltext_active" hold the global value
 * (null id) and one value per collection id, with the global value as the fallback. A change sets
 * _workerChanged, which turns the title into an apply button and starts the sync worker when the
 * view is released.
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
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.downloader.FullTextDownloader;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sync.RCSyncManager;

import java.util.Vector;

public class SettingsFullTextView extends SettingsBaseView {

    /**
     * Collections as last loaded by reloadTable. Control rows are built from this vector, and
     * _buttonClick looks entries up by row index, so it has to be the same vector the rows were
     * built from.
     */
    private Vector<RCJSONObject> _allColls = new Vector<>();
    /**
     * Set once a full-text setting changes. It is kept across recreation through the saved
     * instance state, read by loadComponents to pick the title, and read by releaseView to decide
     * whether to start the sync worker.
     */
    private boolean _workerChanged = false;

    /* ----------------------------------------------------------------------------------------- */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_fulltext_view, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The flag survives recreation, so a pending change still shows the apply title and still
        // starts the worker afterwards.
        if (savedInstanceState != null) {
            _workerChanged = savedInstanceState.getBoolean("_workerChanged");
        }
        loadComponents(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("_workerChanged", _workerChanged);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void loadComponents(View view) {
        super.loadComponents(view);
        if (view == null)
            return;
        
        // The title reads apply while a change is pending and back otherwise.
        if (_workerChanged)
            setViewTitle(view, R.string.settings_apply, true);
        else
            setViewTitle(view, R.string.settings_back, true);

        reloadTable(view);

    }

    @Override
    protected void releaseView() {
        super.releaseView();
        // The sync worker is started only when something changed, so leaving the screen without
        // changes starts nothing.
        if (_workerChanged) {
            RCSyncManager.defaultManager().startSyncWorker(0.05f);
        }
    }

    /**
     * Rebuilds the whole list from scratch. A null view falls back to the fragment's current view,
     * and nothing happens if the fragment has none.
     */
    private void reloadTable(View view) {
        if (view == null)
            view = getView();

        if (view != null) {
            LinearLayout section = view.findViewById(R.id.settings_fulltext_list);
            section.removeAllViews();

            // The global value defaults to true when the user never set it.
            Boolean fulltext_active = Settings.Companion.getUserBool("fulltext_active", true, null, false);

            // The global row is added with index -1, which is the value _buttonClick handles as
            // the global toggle.
            addChecked(-1, R.string.settings_fulltext,
                    fulltext_active ? R.string.settings_fulltext_on2 : R.string.settings_fulltext_off2,
                    3,
                    section, _buttonClick, fulltext_active);

            // First pass: only active collections whose role is missing or personal and whose
            // shared value is not 1. All of them get the same provider string as title instead of
            // their own name.
            _allColls = CollectionObject.getAllCached(true, false, false, -2);
            for (int i=0; i<_allColls.size(); i++) {
                RCJSONObject coll = _allColls.get(i);
                String status = coll.stringForKey("status");
                if (status == null || !status.equals("active"))
                    continue;

                String role = coll.stringForKey("role");
                Integer shared = coll.numberForKey("shared");

                if (role != null && !role.equals("personal"))
                    continue;

                if (shared != null && shared == 1)
                    continue;

                String coll_id = coll.stringForKey("id");
                if (coll_id == null)
                    continue;

                // A collection without its own value inherits the global one, and that value is
                // written back at once, so from then on it no longer follows the global value.
                // Example: global off and a new collection appears, so the collection is stored as
                // off; turning the global on later leaves it off.
                Boolean active;
                if (Settings.Companion.hasUserBool("fulltext_active", coll_id, false))
                    active = Settings.Companion.getUserBool("fulltext_active", fulltext_active, coll_id, false);
                else {
                    active = fulltext_active;
                    Settings.Companion.setUserBool("fulltext_active", active, coll_id, false);
                }

                // Style 2 for the entry at the end of _allColls, 8 for every other entry.
                int bstyle = 8;
                if (i == _allColls.size() - 1)
                    bstyle = 2;
                // i is the position in _allColls, not the row position, so skipped collections
                // leave gaps in the row indexes.
                addControl(i, MainActivity.main().getString(R.string.provider_localib), coll, bstyle, section, _controlClick, active);
            }

            // Second pass: active or archived collections whose role is not personal and whose
            // shared value is not 0, shown under their own name. Entries without a name or an id
            // are skipped.
            for (int i=0; i<_allColls.size(); i++) {
                RCJSONObject coll = _allColls.get(i);
                String status = coll.stringForKey("status");
                if (status == null || (!status.equals("active") && !status.equals("archived")))
                    continue;
                String role = coll.stringForKey("role");

                Integer shared = coll.numberForKey("shared");
                if (role != null && role.equals("personal"))
                    continue;

                if (shared != null && shared == 0)
                    continue;

                String coll_name = coll.stringForKey("name");
                String coll_id = coll.stringForKey("id");

                if (coll_id == null || coll_name == null)
                    continue;

                Boolean active;
                if (Settings.Companion.hasUserBool("fulltext_active", coll_id, false))
                    active = Settings.Companion.getUserBool("fulltext_active", fulltext_active, coll_id, false);
                else {
                    active = fulltext_active;
                    Settings.Companion.setUserBool("fulltext_active", active, coll_id, false);
                }

                int bstyle = 8;
                if (i == _allColls.size() - 1)
                    bstyle = 2;
                addControl(i, coll_name, coll, bstyle, section, _controlClick, active);
            }
        } }

    /**
     * Inflates one control row, labels it, and wires its three buttons to onclick with coll as
     * their tag; the row itself is tagged with idx and appended to section. enabled picks the
     * first button's image: pause while downloading is on, play while it is off.
     */
    public View addControl(int idx, String title, RCJSONObject coll, int bstyle, LinearLayout section,
                           View.OnClickListener onclick, boolean enabled) {
        final float corner_size = 10.f;

        // A null title becomes an empty label.
        if (title == null)
            title = "";

        int inset = (int)MainActivity.main().getResources().getDimension(R.dimen.prefs_item_inset);

        RelativeLayout settingsEntry;
        LayoutInflater inflater = MainActivity.main().getLayoutInflater();
        settingsEntry = (RelativeLayout)inflater.inflate(R.layout.settings_controls, null);

        TextView label_field = (TextView)settingsEntry.findViewById(R.id.settings_control_label);
        label_field.setText(title);


        /* each control button carries the collection object as its tag */
        RCButton button = null;
        String img_name = !enabled ? "play_regular" : "pause_regular";
        button = settingsEntry.findViewById(R.id.settings_control_button1);
        RCStyle.styleButtonWithRCColor(button, img_name, (int) corner_size, inset);
        button.setTag(coll);
        button.setOnClickListener(onclick);
        button.setClickable(true);

        button = settingsEntry.findViewById(R.id.settings_control_button2);
        RCStyle.styleButtonWithRCColor(button, "sync_regular", (int) corner_size, inset);
        button.setTag(coll);
        button.setOnClickListener(onclick);
        button.setClickable(true);

        // While the collection is enabled, the reset button is hidden with INVISIBLE rather than
        // GONE, so it keeps its space and the row does not shift. Reset and delete are only
        // reachable on a paused collection.
        if ( enabled )
            button.setVisibility(View.INVISIBLE);

        button = settingsEntry.findViewById(R.id.settings_control_button3);
        // The delete button uses three times the corner size of the other two.
        RCStyle.styleButtonWithRCColor(button, "delete_regular", (int) (3*corner_size), inset);
        button.setTag(coll);
        button.setOnClickListener(onclick);
        button.setClickable(true);

        if ( enabled )
            button.setVisibility(View.INVISIBLE);

        settingsEntry.setTag(idx);
        section.addView(settingsEntry);

        return settingsEntry;
    }

    /* ----------------------------------------------------------------------------------------- */

    View.OnClickListener _controlClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatch is by button id, since all three buttons share this listener and carry the
            // same collection tag.
            int id = v.getId();
            if (id == R.id.settings_control_button1) {
                touchedButtonPlay(v.getTag());
            }
            else if (id == R.id.settings_control_button2) {
                touchedButtonReset(v.getTag());
            }
            else if (id == R.id.settings_control_button3) {
                touchedButtonDelete(v.getTag());
            }
        }
    };

    View.OnClickListener _buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must be an Integer: -1 is the global toggle, and a value in range is an
            // index into _allColls; any other value only triggers the reload.
            int idx = ((Integer)v.getTag()).intValue();

            if (idx == -1) {
                Boolean fulltext_active = Settings.Companion.getUserBool("fulltext_active", true, null, false);
                // Turning the global off writes only the global value; collections with their own
                // stored value keep it.
                if ( fulltext_active )
                    Settings.Companion.setUserBool("fulltext_active", false, null, false);
                else {
                    /* before the global value is switched on, every collection without its own
                    * value gets the current global value stored, since the global value is used
                    * for each collection that has no associated value */
                    for (RCJSONObject coll : _allColls) {
                        String coll_id = coll.stringForKey("id");
                        if (coll_id != null) {
                            if ( !Settings.Companion.hasUserBool("fulltext_active", coll_id, false) )
                                Settings.Companion.setUserBool("fulltext_active", fulltext_active, coll_id, false);
                        }
                    }

                    Settings.Companion.setUserBool("fulltext_active", true, null, false);
                }

                // The global toggle and a per-collection resume mark a pending change, but pausing
                // a collection here does not.
                _workerChanged = true;
                setViewTitle( getView(), R.string.settings_apply, true);
            }
            else if (idx >= 0 && idx < _allColls.size()) {
                RCJSONObject coll = _allColls.get(idx);
                String coll_id = coll.stringForKey("id");
                if (coll_id != null) {
                    Boolean fulltext_active = Settings.Companion.getUserBool("fulltext_active", true, null, false);
                    Boolean coll_active = Settings.Companion.getUserBool("fulltext_active", fulltext_active, coll_id, false);
                    if ( coll_active ) {
                        Settings.Companion.setUserBool("fulltext_active", false, coll_id, false);
                        // Pausing stores the collection value and then pauses its "fulltext"
                        // tasks. Resuming first resumes those tasks with "get" and then stores the
                        // value.
                        SQLDB.tasks().pauseTasks2("fulltext", coll_id);
                    }
                    else {
                        SQLDB.tasks().resumeTasks2("fulltext", coll_id, "get");
                        Settings.Companion.setUserBool("fulltext_active", true, coll_id, false);
                        _workerChanged = true;
                        setViewTitle( getView(), R.string.settings_apply, true);
                    }
                }
            }

            // Rebuilding afterwards shows the new state and reloads _allColls.
            reloadTable(null);
        }
    };

    /**
     * Marks a pending change and rebuilds the list through loadComponents on the UI thread. It is
     * called by the dialog confirmations and by touchedButtonPlay. If the fragment no longer has a
     * view, only the flag is set.
     */
    private void updateWorker() {
        MainActivity.main().runOnUiThread(new Runnable() {
            public void run() {
                _workerChanged = true;
                View view = getView();
                if (view != null) {
                    setViewTitle(view, R.string.settings_apply, true);
                    loadComponents(view);
                }
            }
        });
    }

    /**
     * Confirmation handler that asks the downloader to clear the collection whose id was captured
     * when the dialog was built, then refreshes the screen.
     */
    class ControlDeleteConf implements DialogInterface.OnClickListener {
        String _coll_id;

        ControlDeleteConf(String coll_id) {
            _coll_id = coll_id;
        }

        public void onClick(DialogInterface dialog, int idx) {
            dialog.dismiss();

            if (_coll_id != null) {
                FullTextDownloader.defaultDownloader().clearCollection(_coll_id);
                updateWorker();
            }
        }
    }

    class ControlDeleteCancel implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int idx) {
            dialog.dismiss();
        }
    }

    /**
     * Asks for confirmation before clearing. A tag that is not a collection object, or a
     * collection without an id, opens no dialog.
     */
    void touchedButtonDelete(Object tag) {
        if (tag != null && tag instanceof RCJSONObject) {
            RCJSONObject coll = (RCJSONObject) tag;
            if (coll == null)
                return;

            String coll_id = coll.stringForKey("id");
            if (coll_id == null)
                return;

            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.main());
            alert.setTitle(R.string.settings_fulltext);
            alert.setMessage(R.string.settings_fulltext_clear);
            alert.setPositiveButton(MainActivity.main().getString(android.R.string.ok), new ControlDeleteConf(coll_id));
            alert.setNegativeButton(MainActivity.main().getString(android.R.string.no), new ControlDeleteCancel());
            alert.show();
        }
    }

    /**
     * Calls pauseCollection or resumeCollection, depending on the direction fixed when the dialog
     * was built, then refreshes the screen.
     */
    class ControlPauseResumeConf implements DialogInterface.OnClickListener {
        String _coll_id;
        boolean _pause;

        ControlPauseResumeConf(String coll_id, boolean pause) {
            _coll_id = coll_id;
            _pause = pause;
        }

        public void onClick(DialogInterface dialog, int idx) {
            dialog.dismiss();

            if (_coll_id != null) {
                if ( _pause ) {
                    FullTextDownloader.defaultDownloader().pauseCollection(_coll_id);
                    updateWorker();
                }
                else {
                    FullTextDownloader.defaultDownloader().resumeCollection(_coll_id);
                    updateWorker();
                }
            }
        }
    }

    class ControlPauseResumeCancel implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int idx) {
            dialog.dismiss();
        }
    }

    /**
     * Chooses the dialog by the collection's effective state: its own value, else the global
     * value, else true. Example: global off and no own value, so the collection counts as paused
     * and the resume dialog appears.
     */
    void touchedButtonPlay(Object tag) {
        if (tag != null && tag instanceof RCJSONObject) {
            RCJSONObject coll = (RCJSONObject) tag;

            String coll_id = coll.stringForKey("id");
            if (coll_id != null) {

                Boolean fulltext_active = Settings.Companion.getUserBool("fulltext_active", true, null, false);
                Boolean coll_active = Settings.Companion.getUserBool("fulltext_active", fulltext_active, coll_id, false);

                if ( coll_active )
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.main());
                    alert.setTitle(R.string.fulltext_pausing);
                    alert.setMessage(R.string.settings_fulltext_pause);
                    alert.setPositiveButton(MainActivity.main().getString(android.R.string.ok), new ControlPauseResumeConf(coll_id, true));
                    alert.setNegativeButton(MainActivity.main().getString(android.R.string.no), new ControlPauseResumeCancel());
                    alert.show();
                }
                else
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.main());
                    alert.setTitle(R.string.fulltext_resuming);
                    alert.setMessage(R.string.settings_fulltext_resume);
                    alert.setPositiveButton(MainActivity.main().getString(android.R.string.ok), new ControlPauseResumeConf(coll_id, false));
                    alert.setNegativeButton(MainActivity.main().getString(android.R.string.no), new ControlPauseResumeCancel());
                    alert.show();
                }

                // This runs right after the dialog is shown, not after it is answered, so the
                // title switches to apply and the list is rebuilt even when the user cancels.
                updateWorker();
            }
        }
    }

    /**
     * Confirmation handler that calls resetCollection for the captured id, then refreshes the
     * screen.
     */
    class ControlResetConf implements DialogInterface.OnClickListener {
        String _coll_id;

        ControlResetConf(String coll_id) {
            _coll_id = coll_id;
        }

        public void onClick(DialogInterface dialog, int idx) {
            dialog.dismiss();

            if (_coll_id != null) {
                FullTextDownloader.defaultDownloader().resetCollection(_coll_id);
                updateWorker();
            }
        }
    }

    class ControlResetCancel implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int idx) {
            dialog.dismiss();
        }
    }

    /**
     * Same pattern as delete: without a collection object that carries an id, no dialog opens.
     */
    void touchedButtonReset(Object tag) {
        if (tag != null && tag instanceof RCJSONObject) {
            RCJSONObject coll = (RCJSONObject) tag;
            String coll_id = coll.stringForKey("id");
            if (coll_id != null) {
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.main());
                alert.setTitle(R.string.settings_fulltext);
                alert.setMessage(R.string.settings_fulltext_reset);
                alert.setPositiveButton(MainActivity.main().getString(android.R.string.ok), new ControlResetConf(coll_id));
                alert.setNegativeButton(MainActivity.main().getString(android.R.string.no), new ControlResetCancel());
                alert.show();
            }
        }
    }

}
