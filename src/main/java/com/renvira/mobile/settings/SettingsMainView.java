/*
 * Builds the main settings screen as a column of tappable rows filled from stored user data. Each
 * row is paired with a constant that onClick maps to an action, and most actions push a
 * sub-settings view. On resume the rows are redrawn from stored data and, unless the sync manager
 * is busy, fresh user details are requested; their listener stores them and redraws the rows. One
 * class-wide proxy status is shared by every instance and moved by taps, the reload queue and
 * "appmeta:" notifications; it drives the proxy-update row's text and busy indicator. Download-all
 * queues every collection on a worker thread behind a cancellable progress dialog.
 */
package com.renvira.mobile.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.downloader.CollectionDownloader;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.InstitutionProxies;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.protocol.DataRequest;
import com.renvira.mobile.protocol.UserDetailsRequest;
import com.renvira.mobile.sync.RCSyncManager;
import com.renvira.mobile.views.MenuView;
import com.renvira.mobile.views.ViewFragment;
import com.renvira.mobile.views.ViewStorage;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class SettingsMainView extends SettingsBaseView {

    /**
     * Row identifiers: onClick switches on a clicked view's Integer tag against these values, and
     * styleButton receives the same value for each row.
     */
    final static int SETTINGS_NAME = 1;
    final static int SETTINGS_EMAIL = 2;
    final static int SETTINGS_PASSWORD = 3;
    final static int SETTINGS_INST = 4;
    final static int SETTINGS_POS = 5;
    final static int SETTINGS_PROXY = 6;
    final static int SETTINGS_SIGNOUT = 7;
    final static int SETTINGS_ABOUT = 8;
    final static int SETTINGS_STORAGE = 9;
    final static int SETTINGS_PROXY_UPDATE = 10;
    final static int SETTINGS_SUPP = 11;
    final static int SETTINGS_DOWNALL = 12;
    final static int SETTINGS_FULLTEXT = 13;
    final static int SETTINGS_VISUALS = 14;
    final static int SETTINGS_SHOWDOWN = 15;

    /**
     * States of a proxy-list update, kept in _proxy_status; getProxyUpdateText turns each one into
     * the update row's label and a busy flag.
     */
    final static int SETTINGS_PROXY_IDLE = 0;
    final static int SETTINGS_PROXY_UPDATING = 1;
    final static int SETTINGS_PROXY_ERROR = 2;
    final static int SETTINGS_PROXY_LOADED = 3;
    final static int SETTINGS_PROXY_DONE = 4;

    /**
     * Static, so every instance of this view sees one status. It is volatile because it is written
     * from the reload queue, notification callbacks and UI taps, and read on the UI thread;
     * check-then-set steps take the class lock only in loadProxies and touchedUpdate.
     */
    private static volatile int _proxy_status = SETTINGS_PROXY_IDLE;


    /**
     * Listener for the user-details request: start shows the busy indicator, data stores the
     * returned user, and end clears busy and redraws the rows on success.
     */
    private DataRequest.DataRequestListener _userdetailsListener = new DataRequest.DataRequestListener() {
        @Override public void requestStart(DataRequest r, int result) {
            setBusy(true);
        }
        @Override public void requestEnd(DataRequest r, int result) {
            setBusy(false);
            if (result != DataRequest.RequestStatusOk) {
                return;
            }
            // Rows are redrawn only if settings main is still the active view type. The
            // no-argument Handler posts to the calling thread's looper with a 10 ms delay, and
            // getView() is read only when the task runs.
            if (ViewStorage.isView(MainActivity.main().activeType(), ViewTypeImpl.ViewType_SettingsMain)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadComponents(getView());
                    }
                },10);
            }

        }
        @Override public void requestData(DataRequest r, Object data) {
            final RCJSONObject json = r.responseJSONObject(false);
            // The menu notification is touched only when setupUserFromData accepts the response.
            // The same descriptor is built in both branches: it is appended when the sync license
            // is off and removed when it is on.
            if (Settings.Companion.setupUserFromData(json)) {
                final MenuView menu = MainActivity.main().menu();
                if (menu != null) {
                    final RCJSONObject info = new RCJSONObject();
                    info.putObject("title",MainActivity.main().getString(R.string.sync_notenabled));
                    info.putObject("action","noacc");
                    info.putObject("type",2);
                    info.putObject("persistent",1);
                    if (!Settings.Companion.syncLicenseEnabled()) {
                        menu.appendNotification(info);
                    } else {
                        menu.removeNotification(info);
                    }
                }
            }
        }
    };

    // Opens the settings pane, then the full text settings inside it
    public static void showPane(final String action) {
        // The lookup is deferred by 10 ms. The instanceof check means the full-text view is pushed
        // only if a SettingsMainView is the active view when the task runs; otherwise nothing
        // happens.
        MainActivity.main().activateView(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_SettingsMain), null, null);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewFragment active = MainActivity.main().activeView();
                if (active != null && active instanceof SettingsMainView) {
                    ((SettingsMainView)active).touchedFullText();
                }
            }
        },10);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout is not attached here; the fragment framework
        // attaches the returned view.
        View v = inflater.inflate(R.layout.settings_main_view, null);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v,savedInstanceState);
        // Rows are first filled from stored data here; onResume fills them again and also asks the
        // server for fresh details.
        loadComponents(v);
    }

    /**
     * Runs on the reload queue and sets the status from whether a proxy list exists. This
     * overwrites any earlier status except UPDATING. The row is redrawn only while the view is active.
     */
    protected void loadProxies() {
        PdfDocManager.defaultManager().reloadQueue().submit(new Runnable() {
            @Override
            public void run() {
                final InstitutionProxies proxies = InstitutionProxies.instance();
                // The class lock pairs with touchedUpdate, so an update that has just been marked
                // UPDATING is not replaced by the LOADED or IDLE result of this check.
                synchronized (SettingsMainView.class) {
                    if (_proxy_status != SETTINGS_PROXY_UPDATING) {
                        if (proxies.hasProxyList()) {
                            _proxy_status = SETTINGS_PROXY_LOADED;
                        } else {
                            _proxy_status = SETTINGS_PROXY_IDLE;
                        }
                    }
                }
                // Skips redrawing a view that is no longer shown; updateProxyText itself moves the
                // redraw onto the UI thread.
                if (viewActive()) {
                    updateProxyText();
                }
            }
        });
    }

    @Override
    public String getViewAppArea() {
        return "Settings Main";
    }

    @Override
    protected void loadComponents(View v) {
        super.loadComponents(v);
        if (v == null)
            return;
        // The title uses the back-to-list string, and the true flag is passed through to the base
        // class.
        setViewTitle(v, R.string.detail_backtolist, true);
        if (v == null) {
            v = MainActivity.main().findViewById(R.id.main_content);
        }

        final String versString = Helpers.stringWithAppVersion(false);
        final TextView lab = v.findViewById(R.id.settings_label_version);
        if (lab != null) {
            lab.setText(versString);
        }

        // The status is set to LOADED without the lock, so the update row first shows the loaded
        // text. The task queued by loadProxies below then resets it to LOADED or IDLE, depending
        // on whether a proxy list exists.
        _proxy_status = SETTINGS_PROXY_LOADED;
        _userData = Settings.Companion.getUserData();

        // Missing fields are turned into empty strings below. That way, rows show blank values and
        // the base-class originals compare against "" instead of null.
        final RCJSONObject user = _userData.getJSONObject("user");

        String name = user.getString("full_name");
        String email = Settings.Companion.getUserEmail();
        String inst = user.getString("institution");
        String pos = user.getString("position");

        String proxname = Settings.Companion.getProxyName();

        if (proxname == null)
            proxname = "";

        if (name == null)
            name = "";
        if (inst == null)
            inst = "";
        if (pos == null)
            pos = "";
        if (email == null)
            email = "";

        String libsuppt = Settings.Companion.supplementsModeTextFor(Settings.Companion.supplementsMode());

        _originalName = name;
        _originalEmail = email;
        _originalInstitution = inst;
        _originalPosition = pos;

        final MainActivity act = MainActivity.main();
        RelativeLayout but = v.findViewById(R.id.settings_button_name);
        if (but != null) {
            // The final styleButton argument is a plain number: SETTINGS_NAME and SETTINGS_PROXY
            // stand there for 1 and 6, alongside the literals 4 and 6 used by other rows.
            styleButton(but,act.getString(R.string.settings_name),name,"right_regular",false,false,SETTINGS_NAME,SETTINGS_NAME);
        }
        but = v.findViewById(R.id.settings_button_email);
        if (but != null) {
            styleButton(but,act.getString(R.string.settings_email),email,"right_regular",false,false,SETTINGS_EMAIL,4);
        }
        but = v.findViewById(R.id.settings_button_password);
        if (but != null) {
            styleButton(but,act.getString(R.string.settings_password),"*****","right_regular",false,false,SETTINGS_PASSWORD,4);
        }
        but = v.findViewById(R.id.settings_button_institution);
        if (but != null) {
            styleButton(but,act.getString(R.string.settings_institution),inst,"right_regular",false,false,SETTINGS_INST,4);
        }
        but = v.findViewById(R.id.settings_button_position);
        if (but != null) {
            styleButton(but,act.getString(R.string.settings_position),pos,"right_regular",false,false,SETTINGS_POS,4);
        }
        but = v.findViewById(R.id.settings_button_proxy);
        if (but != null) {
            styleButton(but,act.getString(R.string.settings_libraryprox),proxname,"right_regular",false,false,SETTINGS_PROXY,SETTINGS_NAME);
        }

        // Runs before the update row is styled, so that row is drawn with the status set above and
        // may be redrawn once the queued task finishes.
        loadProxies();

        but = v.findViewById(R.id.settings_button_proxy_update);
        if (but != null) {
            styleButton(but,act.getString(R.string.settings_proxy_update),getProxyUpdateText(),null,false,false,SETTINGS_PROXY_UPDATE,SETTINGS_PROXY);
        }

        but = v.findViewById(R.id.settings_button_visuals);
        if (but != null) {
            styleButton(but,act.getString(R.string.settings_visuals),null,"right_regular",false,false,SETTINGS_VISUALS,SETTINGS_NAME);
        }

        but = v.findViewById(R.id.settings_button_supplements);
        if (but != null) {
            styleButton(but,act.getString(R.string.settings_supplements),libsuppt,"right_regular",false,false,SETTINGS_SUPP,SETTINGS_NAME);
        }

        but = v.findViewById(R.id.settings_button_storage);
        if (but != null) {
            styleButton(but,act.getString(R.string.settings_storage),null,"right_regular",false,false,SETTINGS_STORAGE,4);
        }
        but = v.findViewById(R.id.settings_button_downloadqueue);
        if (but != null) {
            styleButton(but,act.getString(R.string.settings_show_downloads),null,"right_regular",false,false,SETTINGS_SHOWDOWN,4);
        }
        but = v.findViewById(R.id.settings_button_downloadall);
        if (but != null) {
            styleButton(but,act.getString(R.string.settings_download_all),null,"right_regular",false,false,SETTINGS_DOWNALL,SETTINGS_PROXY);
        }
        // The full-text row is built separately because its label and enabled state come from two
        // user booleans.
        setupFullTextButton(v);
        but = v.findViewById(R.id.settings_button_about);
        if (but != null) {
            styleButton(but,act.getString(R.string.settings_about),null,"right_regular",false,false,SETTINGS_ABOUT,SETTINGS_NAME);
        }
        but = v.findViewById(R.id.settings_button_signout);
        if (but != null) {
            styleButton(but,act.getString(R.string.settings_signout),null,null,false,false,SETTINGS_SIGNOUT,6);
        }
    }

    @Override
    public void onClick(final View v) {
        // Any Integer tag is consumed here: values that match no case do nothing and still skip
        // super.onClick. Only views without an Integer tag reach the base class.
        if (v.getTag() instanceof Integer) {
            switch ((Integer)v.getTag()) {
                case SETTINGS_NAME:
                    touchedName();
                    break;
                case SETTINGS_EMAIL:
                    touchedEmail();
                    break;
                case SETTINGS_PASSWORD:
                    touchedPassword();
                    break;
                case SETTINGS_INST:
                    touchedInst();
                    break;
                case SETTINGS_POS:
                    touchedPos();
                    break;
                case SETTINGS_PROXY:
                    touchedLibProxy();
                    break;
                case SETTINGS_SIGNOUT:
                    touchedSignout();
                    break;
                case SETTINGS_ABOUT:
                    touchedAbout();
                    break;
                case SETTINGS_STORAGE:
                    touchedStorage();
                    break;
                case SETTINGS_PROXY_UPDATE:
                    touchedUpdate();
                    break;
                case SETTINGS_SUPP:
                    touchedSupplements();
                    break;
                case SETTINGS_DOWNALL:
                    touchedDownAll();
                    break;
                case SETTINGS_FULLTEXT:
                    touchedFullText();
                    break;
                case SETTINGS_VISUALS:
                    touchedVisuals();
                    break;
                case SETTINGS_SHOWDOWN:
                    touchedShowDownloadQueue();
                    break;

            }
            return;
        }
        super.onClick(v);
    }

    @Override
    protected void closeView() {
        // Closing switches the main area to the collection view rather than popping a previous
        // view.
        MainActivity.main().activateViewMain(ViewTypeImpl.ViewType_Collection,null,null);

    }

    @Override
    public void onResume() {
        super.onResume();
        final View v = this.getView();
        // Rebuilds the rows from stored data first and then starts the server refresh, whose
        // listener redraws them again on success.
        loadComponents(v);
        refreshValues();
    }

    private void refreshValues() {
        // While the sync manager is busy no request is made, so the rows show only the locally
        // stored user data.
        if (! RCSyncManager.defaultManager().isBusy()) {
            UserDetailsRequest.request(_userdetailsListener).start();
        }
    }

    private void touchedName() {
        final Bundle b = new Bundle();
        MainActivity.views().pushView(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_SettingsMain), SettingsNameView.class, b, true);
    }

    private void touchedAbout() {
        final Bundle b = new Bundle();
        MainActivity.views().pushView(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_SettingsMain), AboutHelpView.class, b, true);

    }

    private void touchedEmail() {
        final Bundle b = new Bundle();
        MainActivity.views().pushView(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_SettingsMain), SettingsEmailView.class, b, true);
    }

    private void touchedSignout() {
        // Sign-out is only requested through a local "pdfevent" broadcast carrying operation
        // "logout"; this view changes no state itself.
        final Intent msg = new Intent("pdfevent");
        msg.putExtra("operation","logout");
        LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(msg);
    }

    private void touchedPassword() {
        final Bundle b = new Bundle();
        MainActivity.views().pushView(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_SettingsMain), SettingsPasswordView.class, b, true);
    }

    private void touchedInst() {
        final Bundle b = new Bundle();
        MainActivity.views().pushView(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_SettingsMain), SettingsInstitutionView.class, b, true);
    }

    private void touchedStorage() {
        final Bundle b = new Bundle();
        MainActivity.views().pushView(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_SettingsMain), SettingsStorageView.class, b, true);
    }

    private void touchedPos() {
        final Bundle b = new Bundle();
        MainActivity.views().pushView(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_SettingsMain), SettingsPositionView.class, b, true);
    }

    private void touchedLibProxy() {
        final Bundle b = new Bundle();
        MainActivity.views().pushView(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_SettingsMain), SettingsLibraryProxyView.class, b, true);
    }

    /**
     * Posts to the UI thread because callers include the reload-queue task and notification
     * callbacks. The status is read when the runnable runs, so it shows the latest value rather
     * than the one at posting time.
     */
    private void updateProxyText() {
        final MainActivity act = MainActivity.main();
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Busy is set from the status here, and getProxyUpdateText below sets it again to
                // the same value for known states.
                if (_proxy_status == SETTINGS_PROXY_UPDATING) {
                    setBusy(true);
                } else {
                    setBusy(false);
                }
                RelativeLayout but = act.findViewById(R.id.settings_button_proxy_update);
                if (but != null) {
                    styleButton(but,act.getString(R.string.settings_proxy_update_text),getProxyUpdateText(),null,false,false,SETTINGS_PROXY_UPDATE,SETTINGS_PROXY);
                }

            }
        });
    }

    /**
     * Maps the status to the row label and sets busy as a side effect. For example, UPDATING gives
     * the "updating" string with busy on, while DONE gives the "done" string with busy off. An
     * unknown value returns "" and leaves busy untouched.
     */
    private String getProxyUpdateText() {
        if (_proxy_status == SETTINGS_PROXY_IDLE) {
            setBusy(false);
            return "";
        }
        if (_proxy_status == SETTINGS_PROXY_UPDATING) {
            setBusy(true);
            return MainActivity.main().getString(R.string.settings_proxy_update_updating);
        }
        if (_proxy_status == SETTINGS_PROXY_DONE) {
            setBusy(false);
            return MainActivity.main().getString(R.string.settings_proxy_update_done);
        }
        if (_proxy_status == SETTINGS_PROXY_ERROR) {
            setBusy(false);
            return MainActivity.main().getString(R.string.settings_proxy_update_error);
        }
        if (_proxy_status == SETTINGS_PROXY_LOADED) {
            setBusy(false);
            return MainActivity.main().getString(R.string.settings_proxy_update_loaded);
        }
        return "";
    }

    private void touchedUpdate() {
        // Check-and-set under the class lock, so repeated taps while UPDATING start only one
        // metadata update.
        synchronized (SettingsMainView.class) {
            if (_proxy_status == SETTINGS_PROXY_UPDATING) {
                return;
            }
            _proxy_status = SETTINGS_PROXY_UPDATING;
        }
        // The row switches to the updating text before the request is started, so the busy state
        // shows at once.
        updateProxyText();
        RCSyncManager.defaultManager().updateAppMetadata(true);
    }

    private void touchedVisuals() {
        final Bundle b = new Bundle();
        MainActivity.views().pushView(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_SettingsMain), SettingsVisualsView.class, b, true);
    }

    private void touchedSupplements() {
        final Bundle b = new Bundle();
        MainActivity.views().pushView(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_SettingsMain), SettingsSupplementsView.class, b, true);
    }

    @Override
    protected void onNotification(Notifications.NotificationEntry entry, String action, Object target, final HashMap<String, Object> notification) {
        super.onNotification(entry, action, target, notification);
        // Only "appmeta:" actions change the proxy status. A status of "ok" moves it to UPDATING
        // (redrawing only on change), "done" to DONE, and "error" to ERROR plus a network alert on
        // the UI thread. A null or any other status leaves it unchanged. These writes do not take
        // the class lock.
        if (action.startsWith("appmeta:")) {
            String status = (String)notification.get("status");
            if (status != null && status.equals("ok")) {
                if (_proxy_status != SETTINGS_PROXY_UPDATING) {
                    _proxy_status = SETTINGS_PROXY_UPDATING;
                    updateProxyText();
                }
            } else {
                if (status != null && status.equals("done")) {
                    _proxy_status = SETTINGS_PROXY_DONE;
                    updateProxyText();
                } else if (status != null && status.equals("error")) {
                    _proxy_status = SETTINGS_PROXY_ERROR;
                    updateProxyText();
                    final MainActivity act = MainActivity.main();
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Helpers.showAlert(R.string.network_general_message,R.string.network_general_title);
                        }
                    });
                }
            }
        }
    }
    protected void touchedShowDownloadQueue() {
        // Shows or hides the download info for this view's own id.
        CollectionDownloader.defaultDownloader().toggleInfo(viewId());
    }
    protected void touchedDownAll() {
        // The flag is shared between the dialog's end callback on the UI thread and the worker
        // thread. It starts true and is cleared when the progress ends, and queueCollection
        // receives it as well.
        final AtomicBoolean running = new AtomicBoolean(true);
        final MainActivity act = MainActivity.main();
        MainActivity.main().showProgressWithCancel(true,act.getString(R.string.settings_download_getting),new MainActivity.ProgressEnd() {
            @Override
            public void onEnd(boolean canceled) {
                running.set(false);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // "*" is passed as the collection name, and the call blocks this worker thread
                // until it returns.
                CollectionDownloader.defaultDownloader().queueCollection("*",running);
                MainActivity.main().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.main().showProgress(false,"");
                        // The download info is toggled for the user's main collection view id,
                        // built from an empty collection name. This happens only if the flag is
                        // still true, so a cancelled run just closes the dialog.
                        final String cname = ViewTypeImpl.collViewId("",Settings.Companion.getUserId(),ViewTypeImpl.ViewType_Collection);
                        if (running.get()) {
                            CollectionDownloader.defaultDownloader().toggleInfo(cname);
                        }
                    }
                });
            }
        }).start();
    }

    private void touchedFullText() {
        final Bundle b = new Bundle();
        MainActivity.views().pushView(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_SettingsMain), SettingsFullTextView.class, b, true);
    }

    private void setupFullTextButton(final View v) {
        RelativeLayout but = v.findViewById(R.id.settings_button_fulltext);
        final MainActivity act = MainActivity.main();
        if (but != null) {
            // The label reflects fulltext_active, which defaults to on, as for the downloaders.
            String ftxt = Settings.Companion.getUserBool("fulltext_active",true,null,false)?MainActivity.main().getString(R.string.settings_fulltext_on2):MainActivity.main().getString(R.string.settings_fulltext_off2);
            styleButton(but,act.getString(R.string.settings_fulltext),ftxt,"right_regular",false,false,SETTINGS_FULLTEXT,6);
            // Until fulltext_asked is true the row is disabled and dimmed to 60% opacity. showPane
            // still pushes the full-text view directly, whatever this state.
            if (! Settings.Companion.getUserBool("fulltext_asked",false,null,false)) {
                but.setEnabled(false);
                but.setAlpha(0.6f);
            } else {
                but.setEnabled(true);
                but.setAlpha(1.0f);
            }
        }
    }


}
