/*
 * Hosts the library screen: the side menu fragment plus the navigation views held in the static
 * ViewStorage, and routes incoming links, shared URLs and content or file URIs into imports, tag
 * views or the login flow. Lifecycle callbacks open the user's SQL database, register local
 * broadcast receivers on resume and drop them on pause, and start the first sync only after both
 * the menu and the list report they are ready. Static fields such as _mainAct, _mainDestroyed and
 * _views are shared app-wide through main(), isMainDestroyed() and views(), so other classes
 * always reach the most recently created instance. The activity also owns modal UI: the progress
 * dialog, storage alerts, library reset, logout and account deletion, which disable sync, wait for
 * it to finish, clear user data and restart the process. A jobProgress notification listener adds
 * up the sizes of started jobs and completed steps to drive the list's progress bar.
 */
package com.renvira.mobile;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvira.mobile.config.SecMode;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomDrawerLayout;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.document.ItemFileObject;
import com.renvira.mobile.document.ItemTagsObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocViews;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.listviews.PdfListView;
import com.renvira.mobile.metrics.MetricsSession;
import com.renvira.mobile.metrics.RCMixpanel;
import com.renvira.mobile.migration.MigrationManager;
import com.renvira.mobile.misc.AppReview;
import com.renvira.mobile.misc.FilePreview;
import com.renvira.mobile.misc.HelpOverlay;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.MultipleSelect;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.popups.BaseDialogView;
import com.renvira.mobile.popups.BasePopupView;
import com.renvira.mobile.protocol.DataRequest;
import com.renvira.mobile.protocol.UserAccDeleteRequest;
import com.renvira.mobile.protocol.UserDetailsRequest;
import com.renvira.mobile.sqldb.DBManager;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sync.RCSyncManager;
import com.renvira.mobile.views.MenuControl;
import com.renvira.mobile.views.MenuView;
import com.renvira.mobile.views.ViewFragment;
import com.renvira.mobile.views.ViewNavigation;
import com.renvira.mobile.views.ViewStorage;
import com.renvira.mobile.views.WebLoginView;

import io.sentry.Sentry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity
        extends AppCompatActivity {

    /**
     * Request code for the login screen; onActivityResult restarts the collection view when the
     * result code is exactly 1 and finishes the activity for any other code.
     */
    public static final int LOGINVIEW_START = 10001;
    /**
     * Request code for an external PDF open; its result only clears _pdfOpened.
     */
    static final int PDF_OPEN_ACTION = 10000;
    /**
     * Request code for the mail composer; its result only hides the soft keyboard.
     */
    static final int MAIL_COMPOSER_SEND = 10004;

    /**
     * Most recently created instance, assigned first thing in onCreate and read by main(),
     * context() and the static helpers; main() returns null until the first onCreate has run.
     */
    static private MainActivity _mainAct = null;

    /**
     * Static so the active view type, the navigations and their history survive activity
     * recreation; onDestroy only detaches the active navigation and keeps the rest.
     */
    private static ViewStorage _views = new ViewStorage();
    /**
     * Multiple-selection state shared app-wide through multipleSel(); each onCreate calls init()
     * on it and each onDestroy calls release().
     */
    static private MultipleSelect _mselect = new MultipleSelect();
    /**
     * Together with _pendingViewid, a document waiting to be shown again: when both are non-null
     * at resume time the delayed task reloads that PDF view instead of running startSyncProcedure,
     * then clears both.
     */
    private static String _pendingDocid;
    private static String _pendingViewid;
    static boolean _pdfOpened = false;
    /**
     * Last recorded display width in pixels; -1 means no width has been recorded yet in this
     * process.
     */
    static float _lastWidth = -1;
    /**
     * Static so UpdateCheck runs once per process: the first delayed task after any onCreate
     * clears it, and later recreations skip the check.
     */
    static boolean _appStart = true;
    static boolean doonce = true;
    public static int MENU_VIEW_SIZE = 250;
    /**
     * Static lifecycle flag: true after onStop or onDestroy, false again in onCreate, onResume and
     * onNewIntent. Most public entry points return early while it is true, so view activation,
     * pops and progress changes requested from the background are dropped rather than applied to a
     * stopped screen.
     */
    private static boolean _mainDestroyed = false;
    /**
     * Gate read by the delayed first-sync task. It is false when the activity was opened with a
     * URI, so the import is not raced by a full sync, and onPause sets it back to true.
     */
    private boolean _startSync = false;
    private boolean _mainPaused = false;
    /**
     * Set through disableSync. While true the delayed task never starts a sync, and onPause does
     * not re-arm _firstSync.
     */
    private boolean _disableSyncStart = false;
    /**
     * Set when a link with the renvira scheme arrives while logged out; while true onResume does
     * not push the login view over the auth-key check that authAppWithKey started.
     */
    private boolean _loginpendingreq = false;
    /**
     * All three handlers bind to the looper of the thread creating the activity, the main thread;
     * onStop removes every callback from them, so a pending reload, sync start or review dialog
     * never fires after the activity stops.
     */
    private final Handler _reloadHandler = new Handler();
    private final Handler _syncHandler = new Handler();
    private final Handler _reviewHandler = new Handler();
    /**
     * Progress bookkeeping: _progressJobTotal sums the sizes announced by start events,
     * _progressJobs counts running jobs and _progressJobCurrent sums step sizes. All three are
     * saved in onSaveInstanceState and restored in onCreate.
     */
    private float _progressJobTotal = 0;
    private float _progressJobs = 0;
    private float _progressJobCurrent = 0;
    /**
     * Mirrors whether the sync indicator in the menu is animating; after recreation the delayed
     * task in onCreate uses it to restart the animation.
     */
    private boolean _isLogoAnimating = false;
    /**
     * Last non-empty collection list passed to doLibraryReset, reused when that method is later
     * called with null.
     */
    Vector<String> cachedColls = null;
    /**
     * Prevents a second library-reset alert while one is up; cleared when the alert is dismissed
     * and on every onResume.
     */
    private boolean _resetAlertShown = false;
    AlertDialog _resetDialog = null;
    /**
     * Prevents stacked storage alerts; cleared by the OK button and by the dismiss listener.
     */
    private boolean _storageAlertShown = false;
    /**
     * Set when the device is root/emulator blocked or SQLite reports a full database. Once set,
     * both validate*Storage methods return false and onSQLiteFull does nothing; nothing in this
     * class sets it back to false.
     */
    private boolean _readOnlyMode = false;
    private boolean _rootedSent = false;
    //
    ExecutorService _executorService = null;
    public int hintBusy = 0;
    public static int hintIsEmpty = -1;
    /**
     * Recomputed in onCreate and onResume; getScreenOrientation uses it to choose between the
     * tablet and phone aspect-ratio thresholds.
     */
    public static boolean isTablet = false;
    /**
     * Static and stays false until the send call reports success, so each later onCreate while
     * logged in retries the session event.
     */
    private static boolean _sessionStartedSent = false;
    /**
     * Static arm for startFirstSync: it is cleared when the first sync is scheduled, and onPause
     * sets it back unless the pause is a rotation or sync start is disabled, so each real return
     * to the foreground schedules one more first sync.
     */
    private static boolean _firstSync = true;
    /**
     * _menuReady and _listReady are static and never reset here, so once both have been reported
     * any later ready call goes straight to startFirstSync, which is still gated by _firstSync.
     */
    private static boolean _menuReady = false;
    private static boolean _listReady = false;
    /**
     * Static guard so only one logout confirmation flow runs at a time; each exit path of
     * requestLogout clears it again.
     */
    private static boolean reqShown = false;
    /**
     * At most one custom dialog and one popup are held; the setters destroy the previous one and
     * onStop destroys both.
     */
    private BaseDialogView _currentDialog;
    private BasePopupView _currentPopup;
    /**
     * Registration ids returned by Notifications.addFor, kept so onDestroy can remove both
     * listeners.
     */
    private String _notificationHelp;
    private String _notificationProgress;
    /**
     * Static so the version warning is shown at most once per process.
     */
    private static boolean _warningShown = false;

    /**
     * Startup order matters: the instance is published, the layout is inflated, incoming intent
     * data is read only on a fresh launch (a restore takes the saved state instead), view setup is
     * posted, and the first import or login is delayed until that setup has run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published first so code that calls main() during the rest of setup, including
        // RCColor.init and initView, already sees this instance.
        _mainAct = this;
        // A fresh single-thread executor for each instance, handed out by executor() and shut down
        // in onDestroy; with one thread, submitted tasks run one after another in submission
        // order.
        _executorService = Executors.newFixedThreadPool(1);
        _mainDestroyed = false;
        Settings.Companion.close();
        RCColor.init(this);

        //
        setTheme(R.style.AppTheme);
        // The theme is set before setContentView so the layout inflates with it.
        setContentView(R.layout.activity_main);
        //
        isTablet = Helpers.isTablet(this);
        _mainPaused = false;

        _mselect.init();

        // A null bundle means a fresh launch, the only case in which the launching intent is
        // inspected; a recreated activity restores state instead and does not import the same URI
        // again.
        if (savedInstanceState == null) {
            Uri dataUri = null;
            // Get intent, action and MIME type
            Intent intent = getIntent();
            // check if we have a pdf
            dataUri = intent.getData();
            if (dataUri == null) {
                String action = intent.getAction();
                String type = intent.getType();
                if (Intent.ACTION_SEND.equals(action) && type != null) {
                    String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (sharedText == null) {
                        dataUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    } else if (sharedText.startsWith("http://") || sharedText.startsWith("https://")) {
                        dataUri = Uri.parse(sharedText);
                    }
                }
            }

            // initView only posts _initRun, so the menu and views are built after onCreate
            // returns; the delays below give that posted run time to happen first.
            initView();

            // check if we have a pdf in another app
            if (Settings.Companion.validateLogin()) {
                // Logged in with a URI: sync start is suppressed and the import runs after 1000
                // ms, once the posted view setup has built the menu and navigation that
                // handleOpenUrl uses.
                if (dataUri != null) {
                    _startSync = false;
                    final Uri fileUri = dataUri;
                    new Handler().postDelayed(() -> handleOpenUrl(fileUri), 1000);
                } else {
                    _startSync = true;
                }
            } else {
                // Not logged in: after 20 ms, once the posted setup has had a chance to run, the
                // collection view is shown underneath and the login view is pushed.
                new Handler().postDelayed(() -> {
                    activateView(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Collection), null, null);
                    startLoginView();
                }, 20);
            }

        } else {
            // Restores the values onSaveInstanceState wrote under the same keys; each read falls
            // back to the current field value when a key is absent.
            _views.setActiveType(savedInstanceState.getString("_activeType"));
            _isLogoAnimating = savedInstanceState.getBoolean("_isLogoAnimating", _isLogoAnimating);
            _progressJobTotal = savedInstanceState.getFloat("_progressJobTotal", _progressJobTotal);
            _progressJobs = savedInstanceState.getFloat("_progressJobs", _progressJobs);
            _progressJobCurrent = savedInstanceState.getFloat("_progressJobCurrent", _progressJobCurrent);
            initView();

        }

        // PdfDocManager is initialised only for a logged-in user; after a fresh login the
        // user-details listener initialises it instead.
        if (Settings.Companion.validateLogin()) {
            PdfDocManager.defaultManager().init(this);
        }

        //
        new Handler().postDelayed(() -> {
            // Runs 100 ms after creation: the update check once per process, then, if the
            // indicator was animating before recreation, the animation is restarted and the
            // progress bar redrawn from the restored counters.
            if (_appStart) {
                _appStart = false;
                RCSyncManager.checkUpdate();
            }

            if (_isLogoAnimating) {
                showActivityView(_isLogoAnimating);
                progressJobStep(null);
            }
        }, 100);

        MetricsSession.initSession();
        RCMixpanel.Companion.instance().init(this.getApplicationContext());

        //
        _notificationProgress = Notifications.defaultNot().addFor("jobProgress", new String[]{"*"}, _notListener);
        // Both registrations use the shared _notListener, which tells the jobProgress and help
        // notifications apart by their identifier.
        _notificationHelp = Notifications.defaultNot().addFor("help", new String[]{"main"}, _notListener);
        //
        if (Settings.Companion.validateLogin()) {
            // The session event is sent only while logged in; the flag stores the result of send,
            // so a failed send is retried on a later onCreate.
            if (!_sessionStartedSent) {
                _sessionStartedSent = RCMixpanel.Companion.instance().send(RCMixpanel.Event.SESSION_STARTED, "Library");
            }
        }
    }

    /**
     * Returns the last created instance, which may already be stopped or finishing; callers check
     * isMainDestroyed() where that matters.
     */
    public static MainActivity main() {
        return _mainAct;
    }

    /**
     * Application context of the last created instance; it needs onCreate to have run at least
     * once.
     */
    public static Context context() {
        return _mainAct.getApplicationContext();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Unregisters both local receivers and nulls them so onResume registers fresh ones; broadcasts
     * sent while paused are therefore not received.
     */
    @Override
    public void onPause() {
        _mainPaused = true;
        // Re-enables the sync gate so the next first sync after returning may start.
        _startSync = true;
        if (_messageReceiverPdf != null) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(_messageReceiverPdf);
            _messageReceiverPdf = null;
        }
        if (_messageReceiverApp != null) {
            main();
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(_messageReceiverApp);
            _messageReceiverApp = null;
        }
        super.onPause();
        //
        _lastOrientation = -1;
        // Together with _lastOrientation above, resets the orientation cache so the drawer
        // listener reapplies its lock mode on the first drawer open after returning.
        _oldRotation = -1;
        //
        if (!this.isRotating()) {
            // Only a real leave, not a rotation or size change, re-arms the first sync, and only
            // while sync start is not disabled.
            if (!_disableSyncStart) {
                _firstSync = true;
            }
        }
        //
        PdfDocManager.defaultManager().flush();
    }

    /**
     * The user's database is opened before super.onStart, which starts the fragments, so fragments
     * that read it find it open.
     */
    @Override
    public void onStart() {
        if (Settings.Companion.validateLogin()) {
            SQLDB.open("v3", Settings.Companion.getUserId());
        }
        super.onStart();
    }

    /**
     * Tears down the screen-bound UI when the activity leaves the screen: the held dialog and
     * popup, the pending delayed callbacks and the help overlay.
     */
    @Override
    public void onStop() {
        //
        if (_currentDialog != null) {
            _currentDialog.destroy();
            _currentDialog = null;
        }
        if (_currentPopup != null) {
            _currentPopup.destroy();
            _currentPopup = null;
        }
        //
        _mainDestroyed = true;
        // _mainDestroyed is set at stop, not only at destroy, so guarded methods ignore requests
        // while the activity is in the background; onResume clears it again.
        _reloadHandler.removeCallbacksAndMessages(null);
        _reviewHandler.removeCallbacksAndMessages(null);
        _syncHandler.removeCallbacksAndMessages(null);
        //
        HelpOverlay.defaultOverlay().hide(false);
        super.onStop();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Resume rebuilds missing views, runs the migrations check, registers the local receivers and,
     * when logged in, opens the database and schedules either a pending PDF reload or the sync
     * procedure; when logged out it shows the login view.
     */
    @Override
    public void onResume() {
        super.onResume();
        isTablet = Helpers.isTablet(this);
        _mainDestroyed = false;
        //
        if (_views.menu() == null || _views.activeNavigation() == null) {
            // The menu fragment or the active navigation can be missing after onDestroy cleared
            // the navigation, so the view setup is posted again.
            initView();
        }
        RCSyncManager.defaultManager().disableBlocked();
        versionWarning();
        // Allows a new library-reset alert after each resume.
        _resetAlertShown = false;
        //
        RCColor.init(this);
        Helpers.log("uitag","onResume 3");
        if (Settings.Companion.validateLogin()) {
            // When either migration step reports true, the rest of resume is skipped: no receivers
            // are registered, _mainPaused stays true and the database is not opened here. The ||
            // short-circuits, so upgradeV31 runs only when migrateV30 returns false.
            if (MigrationManager.migrateV30() || MigrationManager.upgradeV31()) {
                return;
            }
        }

        Helpers.log("uitag","onResume 4");

        _mainPaused = false;
        // Both receivers were nulled together in onPause, and the app receiver is registered only
        // inside this block, so the pair is always registered together.
        if (_messageReceiverPdf == null) {
            _messageReceiverPdf = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        ViewFragment.hideKeyboard();
                        // A broadcast without an operation extra throws on equals; the exception
                        // is caught below and reported to Sentry rather than crashing the
                        // receiver.
                        String operation = intent.getStringExtra("operation");
                        // logout asks the user for confirmation; logoutnow logs out at once
                        // without asking.
                        if (operation.equals("logout")) {
                            requestLogout();
                        } else if (operation.equals("logoutnow")) {
                            performLogout();
                        }
                    } catch (Exception ex) {
                        sentryError(ex);
                    }
                }
            };
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(_messageReceiverPdf,
                            new IntentFilter("pdfevent"));

            if (_messageReceiverApp == null) {
                _messageReceiverApp = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            ViewFragment.hideKeyboard();
                            String operation = intent.getStringExtra("operation");
                            // Dispatch on the appevent operation; each handled branch returns, and
                            // an unknown operation is ignored.
                            if (operation.equals("StartSearch")) {
                                String query = intent.getStringExtra("query");
                                // Searches without a provider extra default to the app's own
                                // provider.
                                int provider = intent.getIntExtra("provider", ViewTypeImpl.PROVIDER_TYPE_RENVIRA);
                                _views.onStartSearch(provider, query);
                                return;
                            } else if (operation.equals("StartSearchOrg")) {
                                String query = intent.getStringExtra("query");
                                _views.onStartOrgSearch(query);
                                return;
                            } else if (operation.equals("StartSearchColl")) {
                                String query = intent.getStringExtra("query");
                                String collId = intent.getStringExtra("collid");
                                _views.onStartCollSearch(collId, query);
                                return;
                            } else if (operation.equals("StartWebShare")) {
                                String url = intent.getStringExtra("url");
                                String title = intent.getStringExtra("title");
                                _views.onStartWebShare(url, title);
                                return;
                            } else if (operation.equals("StartBrowse")) {
                                String url = intent.getStringExtra("url");
                                String title = intent.getStringExtra("title");
                                _views.onStartBrowse(url, title);
                                return;
                            } else if (operation.equals("SendEmail")) {
                                // Missing address, title or text extras become empty strings; the
                                // title is passed both as the subject and as the chooser title,
                                // with no alternative URI.
                                String toAddress = "";
                                if (intent.hasExtra("address")) {
                                    toAddress = intent.getStringExtra("address");
                                }
                                String subject = "";
                                if (intent.hasExtra("title")) {
                                    subject = intent.getStringExtra("title");
                                }
                                String body = "";
                                if (intent.hasExtra("text")) {
                                    body = intent.getStringExtra("text");
                                }
                                main().displayMailComposerTo(toAddress, subject, body, subject, null);
                                return;
                            } else if (operation.equals("TagActivated")) {
                                String tag = intent.getStringExtra("tag");
                                String viewId = intent.getStringExtra("viewid");
                                String collid = intent.getStringExtra("collid");
                                // Without a collection id the tag is looked up in the user's own
                                // library, whose collection id is the user id.
                                if (collid == null) {
                                    collid = Settings.Companion.getUserId();
                                }
                                activateTagView(tag, viewId, collid);
                                return;
                            } else if (operation.equals("ViewActivated")) {
                                String viewId = intent.getStringExtra("viewid");
                                String collid = intent.getStringExtra("collid");
                                if (collid == null) {
                                    collid = Settings.Companion.getUserId();
                                }
                                // The view is popped to its root first so activation shows the
                                // view's root page rather than a page pushed earlier.
                                popToRoot(viewId, false);
                                activateView(viewId, null, null);
                                return;
                            }
                        } catch (Exception ex) {
                            sentryError(ex);
                        }
                    }
                };
                LocalBroadcastManager.getInstance(this)
                        .registerReceiver(_messageReceiverApp,
                                new IntentFilter("appevent"));
            }
        }

        // Logged in: the reload or sync decision runs 100 ms later, after the database open below
        // has already happened synchronously. The root/emulator check then switches the app to
        // read-only mode if blocked.
        if (Settings.Companion.validateLogin()) {
            _reloadHandler.postDelayed(() -> {
                if (_pendingViewid != null && _pendingDocid != null) {
                    _views.reloadPdfView(_pendingDocid, _pendingViewid);
                    _pendingDocid = null;
                    _pendingViewid = null;
                } else {
                    startSyncProcedure();
                }
                if (SecMode.rootEmuBlocked()) {
                    _readOnlyMode = true;
                    SQLDB.enterReadOnlyMode();
                }
            }, 100);
            // open database
            SQLDB.open("v3", Settings.Companion.getUserId());
        } else {
            // Logged out: the login view is shown unless an auth link from onNewIntent is still
            // being checked.
            if (!_loginpendingreq) {
                startLoginView();
            }
        }
    }

    /**
     * Does no syncing itself (the first sync is started by startFirstSync): while logged in it
     * records the current display width in pixels in _lastWidth and hides the keyboard 50 ms
     * later.
     */
    public void startSyncProcedure() {
        if (!Settings.Companion.validateLogin()) {
            return;
        }

        // remember the current display width
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float width = dm.widthPixels;
        if (_lastWidth == -1) {
            _lastWidth = width;
        }

        new Handler().postDelayed(() -> ViewFragment.hideKeyboard(), 50);
        _lastWidth = width;
    }

    /**
     * The first sync needs both the menu and the list; whichever of onMenuReady and onListReady
     * arrives second triggers startFirstSync.
     */
    public void onMenuReady() {
        _menuReady = true;
        if (_listReady) {
            startFirstSync();
        }
    }

    public void onListReady() {
        _listReady = true;
        if (_menuReady) {
            startFirstSync();
        }
    }

    /**
     * Runs once per arming of _firstSync. The flag is cleared before scheduling, so repeated ready
     * calls schedule nothing more. After 2000 ms sync starts only if _startSync is set and sync
     * start is not disabled, while the review score grows by 20 either way; after 8000 ms the
     * review dialog may appear. onStop cancels both if the activity stops before they fire.
     */
    public void startFirstSync() {
        if (_firstSync) {
            if (Settings.Companion.validateLogin()) {
                _firstSync = false;
                _syncHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (_startSync && !_disableSyncStart) {
                            RCSyncManager.defaultManager().startSync(true, true, true,true);
                        }
                        AppReview.addReviewScore(20);
                    }
                }, 2000);
                _reviewHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppReview.showReviewDialog();
                    }
                }, 8000);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //
        if (requestCode == LOGINVIEW_START) {
            // Only result code 1 counts as success here; RESULT_CANCELED (0) and even RESULT_OK
            // (-1) finish the activity.
            if (resultCode == 1) {
                restartView();
            } else {
                finish();
            }
        } else if (requestCode == PDF_OPEN_ACTION) {
            _pdfOpened = false;
        } else if (requestCode == MAIL_COMPOSER_SEND) {
            ViewFragment.hideKeyboard();
        }
    }

    // true while the activity is being recreated for a rotation or size change
    private boolean isRotating() {
        int changes = getChangingConfigurations();
        return ((changes & ActivityInfo.CONFIG_ORIENTATION) > 0 ||
                (changes & ActivityInfo.CONFIG_SCREEN_SIZE) > 0);
    }

    /**
     * Releases per-instance resources; the static ViewStorage keeps its views, but the active
     * navigation is detached so the next instance attaches its own.
     */
    @Override
    public void onDestroy() {
        _mselect.release();
        // shutdown lets tasks already queued finish but accepts no new ones, so executor() callers
        // must not submit work after destroy.
        if (_executorService != null) {
            _executorService.shutdown();
        }
        RCStyle.clear();
        //
        // a finishing activity takes its view off the screen: the next MainActivity shows it anew
        if (isFinishing() && _views.activeNavigation() != null) {
            _views.activeNavigation().deactivate();
        }
        // Detached even when only recreating, so onResume of the next instance finds no active
        // navigation and runs initView.
        _views.setActiveNavigation(null);
        PdfDocViews.views()
                .reset();
        //
        _mainDestroyed = true;
        AppReview.review().destroy();
        Helpers.reset();
        //
        Notifications.defaultNot().removeId(_notificationHelp);
        // Each registration id is removed and nulled so a repeated destroy does not remove it
        // twice.
        _notificationHelp = null;
        Notifications.defaultNot().removeId(_notificationProgress);
        _notificationProgress = null;
        //
        super.onDestroy();
    }

    /**
     * Lays out the drawer for the current orientation. In landscape with a non-PDF view the drawer
     * is locked open beside the content, which gets a left margin of the drawer size; in landscape
     * with a PDF view, and in any portrait orientation, the drawer is unlocked and slides over the
     * content. The work is skipped when the orientation equals the last one applied.
     */
    public void adjustSliderSize(boolean animated) {
        final CustomDrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout == null) {
            return;
        }
        int requestOrientation = getScreenOrientation();
        // _oldOrientation is cleared only by resetOrientations, so after openArticle the next call
        // reapplies the layout even when the orientation is unchanged.
        if (requestOrientation == _oldOrientation) {
            return;
        }
        //
        _oldOrientation = requestOrientation;
        View menuList = findViewById(R.id.leftmenu_list);
        if (menuList == null) {
            return;
        }
        View panner = findViewById(R.id.left_drawer_panner);
        View handle = findViewById(R.id.leftmenu_handle);
        String activeView = _views.activeType();
        int LEFTSIZE = 0;
        if (requestOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ||
                requestOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            // The content pan control is hidden in both landscape cases and shown again in
            // portrait.
            findViewById(R.id.main_content_pan).setVisibility(View.GONE);
            if (ViewStorage.isPdfView(activeView)) {
                // Already unlocked in landscape means the overlay layout is in place; returning
                // here also skips the margin updates at the end of the method.
                if (drawerLayout.getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                    return;
                }
                //
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
                drawerLayout.customRequestDisallowInterceptTouchEvent(false);
                if (panner != null) {
                    panner.setVisibility(View.VISIBLE);
                }
                if (handle != null) {
                    handle.setVisibility(View.VISIBLE);
                }
                RelativeLayout.LayoutParams lap =
                        (RelativeLayout.LayoutParams) menuList.getLayoutParams();
                // In overlay mode the menu list keeps a right margin of the full
                // drawer_size_width; in pinned mode the margin is a quarter of that dimension.
                lap.setMargins(0, 0, (int) main().getResources().getDimension(R.dimen.drawer_size_width), 0);
                menuList.setLayoutParams(lap);

                // When animated, the drawer is closed 100 ms later so a PDF view starts with the
                // menu hidden.
                if (animated) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            drawerLayout.closeDrawers();
                        }
                    }, 100);
                }
            } else {
                View drawer = drawerLayout.findViewById(R.id.left_drawer);
                // Already locked open means the pinned layout is in place, so nothing is redone.
                if (drawerLayout.getDrawerLockMode(drawer) == DrawerLayout.LOCK_MODE_LOCKED_OPEN) {
                    return;
                }
                // The drawer opens without animation and is then locked, so a swipe cannot close
                // the pinned menu.
                drawerLayout.openDrawer(drawer, false);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, drawer);
                // Only the pinned branch sets LEFTSIZE, so the content's left margin below becomes
                // the drawer size here and 0 in every other branch.
                LEFTSIZE = (int) getResources().getDimension(R.dimen.drawer_size);
                drawerLayout.customRequestDisallowInterceptTouchEvent(true);
                if (panner != null) {
                    panner.setVisibility(View.GONE);
                }
                if (handle != null) {
                    handle.setVisibility(View.GONE);
                }
                RelativeLayout.LayoutParams lap =
                        (RelativeLayout.LayoutParams) menuList.getLayoutParams();
                lap.setMargins(0, 0, (int) main().getResources().getDimension(R.dimen.drawer_size_width) / 4, 0);
                menuList.setLayoutParams(lap);
            }
        } else {
            findViewById(R.id.main_content_pan).setVisibility(View.VISIBLE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
            // A transparent scrim keeps the content visible behind the open drawer in portrait.
            drawerLayout.setScrimColor(Color.TRANSPARENT);
            drawerLayout.findViewById(R.id.left_drawer)
                    .setVisibility(View.VISIBLE);
            drawerLayout.customRequestDisallowInterceptTouchEvent(false);
            if (panner != null) {
                panner.setVisibility(View.VISIBLE);
            }
            if (handle != null) {
                handle.setVisibility(View.VISIBLE);
            }
            RelativeLayout.LayoutParams lap =
                    (RelativeLayout.LayoutParams) menuList.getLayoutParams();
            lap.setMargins(0, 0, (int) main().getResources().getDimension(R.dimen.drawer_size_width), 0);
            menuList.setLayoutParams(lap);

            if (animated) {
                // For a PDF view in portrait the drawers are closed at once and once more 100 ms
                // later, so the PDF opens with the menu closed.
                if (ViewStorage.isPdfView(activeView)) {
                    drawerLayout.closeDrawers();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            drawerLayout.closeDrawers();
                        }
                    }, 100);
                }
            }
        }

        LinearLayout mainLlContainer =
                findViewById(R.id.main_content_container);
        if (mainLlContainer != null) {
            FrameLayout.LayoutParams lp =
                    (FrameLayout.LayoutParams) mainLlContainer.getLayoutParams();
            // Resets the left margin to 0 when leaving pinned mode, because every path that
            // reaches here writes it.
            lp.setMargins(LEFTSIZE, 0, 0, 0);
            mainLlContainer.setLayoutParams(lp);
        }

        View progress = findViewById(R.id.pdflist_progressbar);
        if (progress != null) {
            FrameLayout.LayoutParams lp =
                    (FrameLayout.LayoutParams) progress.getLayoutParams();
            // The progress bar is placed at the progressbar_top offset in every layout.
            lp.setMargins(0, (int) main().getResources().getDimension(R.dimen.progressbar_top), 0, 0);
            progress.setLayoutParams(lp);
        }
        //
        updateMenuToggleState();
    }

    /**
     * initView removes any queued _initRun before posting it again, so several initView calls
     * before the looper runs collapse into a single setup run.
     */
    Handler _initHan = new Handler();

    final Runnable _initRun = new Runnable() {
        @Override
        public void run() {
            // The posted run can execute after teardown, so it stops when the activity is
            // destroyed or the fragment manager is gone.
            if (isMainDestroyed()) {
                return;
            }
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager.isDestroyed()) {
                    return;
                }
                MenuView menu;
                // A MenuView restored by the fragment manager after recreation is reused;
                // otherwise a new one is added, and executePendingTransactions attaches it at once
                // so menu.init works on an attached fragment.
                Fragment menuFrag = fragmentManager.findFragmentById(R.id.main_menu);
                if (menuFrag != null && menuFrag instanceof MenuView) {
                    menu = (MenuView) menuFrag;
                } else {
                    menu = new MenuView();
                    fragmentManager.beginTransaction()
                            .replace(R.id.main_menu, menu)
                            .commitAllowingStateLoss();
                    fragmentManager.executePendingTransactions();
                }
                menu.init(main());
                //
                ImageButton panner =
                        findViewById(R.id.left_drawer_panner_image_bott_1);
                // Both drawer panner buttons, top and bottom, toggle the menu through the same
                // listener.
                if (panner != null) {
                    panner.setOnClickListener(toogleMenu);
                }
                panner =
                        findViewById(R.id.left_drawer_panner_image_top_1);
                if (panner != null) {
                    panner.setOnClickListener(toogleMenu);
                }
                final CustomDrawerLayout drawerLayout =
                        findViewById(R.id.drawer_layout);
                if (drawerLayout != null) {
                    drawerLayout.setScrimColor(Color.TRANSPARENT);
                    drawerLayout.findViewById(R.id.left_drawer)
                            .setVisibility(View.VISIBLE);
                    // On each drawer open the lock mode is reapplied only when the orientation
                    // differs from _lastOrientation; onPause and resetOrientations set it to -1,
                    // so the first open after either always reapplies it.
                    drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                        @Override
                        public void onDrawerOpened(View drawerView) {
                            drawerLayout.requestFocus();
                            int orientation = getScreenOrientation();
                            if (orientation == _lastOrientation) {
                                return;
                            }
                            _lastOrientation = orientation;
                            // In landscape a PDF view keeps the drawer unlocked, while other views
                            // get customRequestDisallowInterceptTouchEvent(true); in portrait the
                            // drawer is always unlocked.
                            if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ||
                                    orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                if (ViewStorage.isPdfView(_views.activeType())) {
                                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
                                    drawerLayout.customRequestDisallowInterceptTouchEvent(false);
                                } else {
                                    drawerLayout.customRequestDisallowInterceptTouchEvent(true);
                                }
                            } else {
                                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
                                drawerLayout.customRequestDisallowInterceptTouchEvent(false);
                            }
                        }
                    });
                }
                //
                _views.initView();
            } catch (Exception ex) {
                // Errors are reported to Sentry instead of propagating out of a looper callback.
                MainActivity.sentryError(ex);
            }
        }
    };

    /**
     * Runs at most once per instance (_viewRestarted) and only while logged in; it shows the root
     * collection view.
     */
    protected void restartView() {
        if (_viewRestarted) {
            return;
        }

        //
        if (!Settings.Companion.validateLogin()) {
            return;
        }
        activateView(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Collection), null, null);
        _viewRestarted = true;
    }

    CustomTabsCallback _sessionCB = new CustomTabsCallback() {

        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
        }
    };

    private void handleOpenUrl(Uri dataUri) {
        if (dataUri == null) {
            return;
        }

        // While a migration step reports true nothing is imported.
        if (MigrationManager.migrateV30() || MigrationManager.upgradeV31()) {
            return;
        }
        // clear intent data
        getIntent()
                .replaceExtras((Bundle) null);
        //
        main().popToRootControllers();
        // The collection root is shown and the menu closed before the import, so the result
        // appears in the library list.
        main().acivateViewForType(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Collection), null, null);
        main().closeMenu();
        //
        String scheme = dataUri.toString();
        // renvira links need a login; logged out they only raise the not-logged alert.
        if (scheme.startsWith("renvira")) {
            if (Settings.Companion.validateLogin()) {
                // check if my renvira url add to document or bibtex
                if (scheme.startsWith("renvira://hashtag/")) {
                    String hashtag = scheme.replace("renvira://hashtag/", "");
                    activateTagView(hashtag, "", Settings.Companion.getUserId());
                } else {
                    // Any other renvira link is added as an item; when a document id comes back,
                    // the collection view is activated focused on it. Both 200 ms sleeps block the
                    // calling thread, which is the main looper when this runs from the delayed
                    // handlers in onCreate or onNewIntent.
                    main().showProgress(true, "");
                    String docId = PdfDocManager.defaultManager().addItemFromUrl(scheme, true, false);
                    if (docId != null) {
                        try {
                            Thread.sleep(200);
                            activateView(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Collection), docId, null);
                            Thread.sleep(200);
                        } catch (InterruptedException ex) {
                        }
                    }
                    main().showProgress(false, "");
                }
            } else {
                Helpers.showAlert(R.string.notlogged_message);
            }
        } else if (scheme.startsWith("content")) {
            // A content URI is resolved to a file path; a null path or a path inside the app's own
            // data directory raises the import error instead of importing.
            String path = Helpers.getRealPathFromURI(dataUri);
            if (path != null && !isAppPrivatePath(path)) {
                PdfDocManager.defaultManager().addLocalPdfFromFile(path);
            } else {
                Helpers.showAlert(R.string.import_error);
            }
        } else if (scheme.startsWith("file://")) {
            String path = scheme.replace("file://", "");
            if (path != null && !isAppPrivatePath(path)) {
                PdfDocManager.defaultManager().addLocalPdfFromFile(path);
            } else {
                Helpers.showAlert(R.string.import_error);
            }
        } else if (scheme.startsWith("http://") || scheme.startsWith("https://")) {
            Intent intent = new Intent("appevent");
            intent.putExtra("operation", "StartWebShare");
            Uri url = Uri.parse(scheme);
            if (url != null) {
                intent.putExtra("title", url.getHost());
            } else {
                intent.putExtra("title", "Import");
            }
            intent.putExtra("url", scheme);
            intent.putExtra("import", true);
            LocalBroadcastManager.getInstance(main())
                    .sendBroadcast(intent);
        }
    }

    /**
     * Canonicalisation resolves "." and ".." segments and symbolic links, so a path that reaches
     * the data directory indirectly is still matched. Comparing against the directory plus a
     * separator keeps a sibling such as ".../app2" from matching ".../app". If the path cannot be
     * resolved it counts as private and the import is refused.
     */
    private boolean isAppPrivatePath(String path) {
        try {
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException ex) {
            return true;
        }
    }

    public void focusToDocument(String docId, String viewId) {
        if (_mainDestroyed) {
            return;
        }
        // Nothing happens when no list view exists for the given view id.
        PdfListView rcview = viewFromType(viewId);
        if (rcview != null) {
            rcview.focusToObjectId(docId);
        }
    }

    /**
     * Converts a view type number into the user's own view id before activating it.
     */
    public void acivateViewForTypeMain(int viewType, String viewData) {
        acivateViewForType(ViewTypeImpl.userViewId(viewType), viewData, null);
    }

    /**
     * Guarded entry point: ignored while the activity is stopped or destroyed.
     */
    public void acivateViewForType(String viewId, String viewData, MenuControl.Info backInfo) {
        if (_mainDestroyed) {
            return;
        }
        activateView(viewId, viewData, backInfo);
    }

    /**
     * A new intent can arrive while the activity is stopped and before onResume runs, so the
     * lifecycle flags are cleared first, letting guarded calls such as activateView work for the
     * link.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        _mainDestroyed = false;
        _mainPaused = false;
        super.onNewIntent(intent);
        //
        Uri dataUri = null;
        if (intent != null) {
            // check if we have a pdf
            dataUri = intent.getData();
            // Unlike onCreate, a URL in the shared text wins, and the EXTRA_STREAM URI is used
            // when the text is missing or not a URL.
            if (dataUri == null) {
                String action = intent.getAction();
                String type = intent.getType();
                if (Intent.ACTION_SEND.equals(action) && type != null) {
                    String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    Uri sharedStream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    // check if login or share
                    if (sharedText != null && (sharedText.startsWith("http://") || sharedText.startsWith("https://"))) {
                        dataUri = Uri.parse(sharedText);
                    } else if (sharedStream != null) {
                        dataUri = sharedStream;
                    }
                }
            }
            // A finish link while already logged in only reports that the login is done; nothing
            // is imported.
            if (dataUri != null && dataUri.toString().startsWith("renvira://finish") && Settings.Companion.validateLogin()) {
                Helpers.showAlert(R.string.login_extern_logged, R.string.login_extern_title);
                return;
            }

            // Logged in: sync start is suppressed and the URI is handled after 1000 ms.
            if (dataUri != null && Settings.Companion.validateLogin()) {
                _startSync = false;
                final Uri fileUri = dataUri;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleOpenUrl(fileUri);
                    }
                }, 1000);
            } else if (dataUri != null && dataUri.getScheme().equals("renvira")) {
                String scheme = dataUri.toString();
                _loginpendingreq = true;
                authAppWithKey(scheme);
            } else {
                // Without a URI the next first sync is allowed to start.
                _startSync = true;
            }
        } else {
            _startSync = true;
        }
    }

    /**
     * Reloads the menu's tag entries for the user's library on the UI thread, so it can be called
     * from any thread; nothing happens while stopped.
     */
    public void reloadTagsItems() {
        if (_mainDestroyed) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_views.menu() != null) {
                    _views.menu()
                            .reloadTagsItems_(Settings.Companion.getUserId(), true, false);
                }
            }
        });
    }

    /**
     * Resolves the navigation through the active view type each time rather than caching it.
     */
    public ViewNavigation activeNavigation() {
        return navigationFor(activeType());
    }

    public int viewStackSize() {
        return _views.historySize();
    }

    /**
     * On the main thread the view is activated at once; from any other thread activation is posted
     * to the UI thread, so the call returns before the view changes.
     */
    public void activateViewMain(int viewType, String viewData, MenuControl.Info backInfo) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            activateView(ViewTypeImpl.userViewId(viewType), viewData, backInfo);
        } else {
            final String _viewData = viewData;
            final MenuControl.Info _backInfo = backInfo;
            final int _viewType = viewType;
            main().runOnUiThread(() -> {
                activateView(ViewTypeImpl.userViewId(_viewType), _viewData, _backInfo);
            });
        }
    }

    public void reloadListItems() {
    }

    public void activateView(String viewId, String viewData, MenuControl.Info backInfo) {
        // do activation
        if (!_mainDestroyed) {
            // ViewStorage decides the activation; only when it returns a type and the menu exists
            // are the menu buttons and the drawer layout brought in line with the new view.
            String newType = _views.activateView(viewId, viewData, backInfo);
            if (newType != null) {
                // synchronize screen
                if (_views.menu() != null) {
                    _views.menu()
                            .adjustButtons(newType);
                    adjustSliderSize(true);
                }
            }
        }
    }

    public void suspendPdfView(String viewType) {
    }

    public void updateMenuTitle(String title, String subtitle) {
    }

    /**
     * Empties all stored views, reloads the menu's components and shows the root collection view;
     * ignored while stopped.
     */
    public void clearViews() {
        if (_mainDestroyed) {
            return;
        }

        _views.clearViews();
        if (_views.menu() != null) {
            _views.menu()
                    .loadComponents();
        }
        activateView(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Collection), null, null);
    }

    public String activeType() {
        return _views.activeType();
    }

    public PdfListView viewFromType(String viewType) {
        return _views.viewFromType(viewType);
    }

    public ViewFragment activeTopView() {
        return _views.activeTopView();
    }

    public ViewNavigation navigationFor(String viewType) {
        return _views.navigationFor(viewType);
    }

    public ViewNavigation.Info navigationInfoFor(String viewType) {
        return _views.navigationInfoFor(viewType);
    }

    /**
     * No-op when no navigation info exists for the view type; otherwise both the action and its
     * data are cleared together.
     */
    public void clearPendingActionFor(String viewType) {
        ViewNavigation.Info info = _views.navigationInfoFor(viewType);
        if (info != null) {
            info.pendingAction = null;
            info.pendingData = null;
        }
    }

    /**
     * Stores an action and its data on the view type's navigation info for later pickup; no-op
     * when that info does not exist.
     */
    public void storePendingActionFor(String viewType, String pendingAction, HashMap<String, Object> pendingData) {
        ViewNavigation.Info info = _views.navigationInfoFor(viewType);
        if (info != null) {
            info.pendingAction = pendingAction;
            info.pendingData = pendingData;
        }
    }

    /**
     * This and the two pop methods below forward to ViewStorage and are ignored while the activity
     * is stopped or destroyed.
     */
    public void popViewController(String viewType, boolean fromBack) {
        if (_mainDestroyed) {
            return;
        }
        _views.popViewController(viewType, fromBack);
    }

    public void popToRootControllers() {
        if (_mainDestroyed) {
            return;
        }
        _views.popToRootControllers();
    }

    public void popToRoot(String viewType, boolean fromMenu) {
        if (_mainDestroyed) {
            return;
        }

        _views.popToRoot(viewType, fromMenu);
    }

    //
    // Input events

    public View.OnClickListener toogleMenu = new View.OnClickListener() {
        // Toggles the left drawer from the panner buttons; it expects drawer_layout to exist,
        // which holds once _initRun has attached the listener.
        @Override
        public void onClick(View v) {
            final DrawerLayout drawerLayut = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawerLayut.isDrawerOpen(Gravity.LEFT)) {
                closeMenu();
            } else {
                openMenu();
            }
        }
    };

    CustomTabsClient mCustomTabsClient;

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED. The contract opens the given URL string in a Custom Tab
     * without a title bar and returns the raw result code, which the callback ignores.
     */
    private ActivityResultLauncher<String> mCustomTabLauncher = registerForActivityResult(new ActivityResultContract<String, Integer>() {
        @NonNull
        @Override
        public Integer parseResult(int resultCode, @Nullable Intent intent) {
            return resultCode;
        }

        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, String input) {
            CustomTabsIntent customTabsIntent =
                    new CustomTabsIntent.Builder()
                            .setShowTitle(false)
                            .build();
            Intent intent = customTabsIntent.intent;
            Uri uri = Uri.parse(input);
            intent.setData(uri);
            return intent;
        }
    }, new ActivityResultCallback<Integer>() {
        @Override
        public void onActivityResult(Integer result) {
        }
    });

    /**
     * On connection the Custom Tabs client is kept and a session opened whose callback prints each
     * navigation event's extras.
     */
    CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
            mCustomTabsClient = customTabsClient;
            mCustomTabsClient.newSession(new CustomTabsCallback() {
                @Override
                public void onNavigationEvent(int navigationEvent, Bundle extras) {
                    System.out.println(extras.toString());
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    // External open browser

    public static final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";

    /**
     * Opens the URL in whatever app handles ACTION_VIEW; returns false only when no activity can
     * handle it.
     */
    public static boolean openWebApp(String url) {
        try {
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
            launchBrowser.setData(Uri.parse(url));
            main().startActivity(launchBrowser);
            return true;
        } catch (ActivityNotFoundException ex) {
            return false;
        }
    }

    /**
     * Picks a mail app in steps: apps answering a mailto intent for the recipient, else apps
     * accepting message/rfc822 for SEND_MULTIPLE, else the system chooser. One match is used
     * directly; among several, a default entry is used; otherwise a list dialog lets the user
     * pick. Returns true once an attempt was started, and false for a null recipient, a destroyed
     * activity or an exception, which also shows an alert.
     */
    public static boolean sendEmail(String toMail, String dialogTitle, Context context, String title, String message, ArrayList<String> attachmentList) {
        if (toMail == null || isMainDestroyed()) {
            return false;
        }
        try {
            // Creating a new intent and getting all available email clients
            final PackageManager packageManager = context.getPackageManager();
            // First create an intent with only text/plain type
            final Intent emailintent = new Intent(Intent.ACTION_SENDTO);
            emailintent.setData(Uri.parse("mailto:" + toMail));
            List<ResolveInfo> resInfo = packageManager.queryIntentActivities(emailintent, 0);

            if (resInfo == null || resInfo.size() == 0) {
                // setType clears the intent's data on Android, so the second query looks for apps
                // by MIME type alone without the mailto URI.
                emailintent.setAction(Intent.ACTION_SEND_MULTIPLE);
                emailintent.setType("message/rfc822");
                resInfo = packageManager.queryIntentActivities(emailintent, 0);
            }
            // no mail client list available
            if (resInfo == null || resInfo.size() == 0) {
                // use the android chooser directly
                sendEmailUsingSelectedEmailApp(toMail, context, title, message, attachmentList, null);
                return true;
            }

            ResolveInfo selectedInfo = null;
            // With several matches the loop keeps the last entry flagged isDefault; if none is
            // flagged the user picks from a dialog.
            if (resInfo.size() == 1) {
                selectedInfo = resInfo.get(0);
            } else {
                for (ResolveInfo info : resInfo) {
                    if (true == info.isDefault) {
                        selectedInfo = info;
                    }
                }
            }

            if (selectedInfo != null) {
                sendEmailUsingSelectedEmailApp(toMail, context, title, message, attachmentList, selectedInfo);
            } else {
                // Labels are built in the same order as resInfo, so the tapped index "which"
                // selects the matching ResolveInfo.
                final List emailList = resInfo;
                final String[] items = new String[emailList.size()];
                for (int i = 0; i < emailList.size(); i++) {
                    ResolveInfo info = (ResolveInfo) emailList.get(i);
                    String label = info.activityInfo.applicationInfo.loadLabel(packageManager).toString();
                    items[i] = label;
                }
                final Context _context = context;
                final String _toMail = toMail;
                final String _message = message;
                final String _title = title;
                final ArrayList<String> _attachmentList = attachmentList;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(true);
                builder.setTitle(dialogTitle);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen app gets the same recipient, subject, body and attachments
                        // captured before the dialog was shown.
                        ResolveInfo info = (ResolveInfo) emailList.get(which);
                        sendEmailUsingSelectedEmailApp(_toMail, _context, _title, _message, _attachmentList, info);
                    }
                });

                final AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(true);
                alert.show();
            }
            return true;
        } catch (Exception ex) {
            sentryError(ex);
            Helpers.showAlert("RenviRa was not able to send email", "RenviRa");
        }

        return false;
    }

    /**
     * Builds a SEND_MULTIPLE intent with the recipient, a subject and body (null becomes ""), and
     * any attachment paths turned into file URIs. With a ResolveInfo the intent targets that app's
     * activity explicitly; without one the system chooser is shown. Any exception is turned into
     * an alert.
     */
    protected static void sendEmailUsingSelectedEmailApp(String toMail, Context context, String title, String message, ArrayList<String> attachmentList, ResolveInfo info) {
        if (isMainDestroyed()) {
            return;
        }
        try {
            // Now create an intent with actual action to send email
            final Intent emailintent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailintent.putExtra(Intent.EXTRA_EMAIL, new String[]{toMail});
            emailintent.putExtra(Intent.EXTRA_SUBJECT, title == null ? "" : title);
            emailintent.putExtra(Intent.EXTRA_TEXT, message == null ? "" : message);
            // EXTRA_STREAM is set only for a non-empty attachment list, so a message without
            // attachments carries no stream extra.
            if (attachmentList != null && attachmentList.size() > 0) {
                ArrayList<Uri> attachList = new ArrayList<Uri>();
                for (String attFile : attachmentList) {
                    attachList.add(Uri.fromFile(new File(attFile)));
                }
                emailintent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachList);
            }
            if (info != null) {
                emailintent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                context.startActivity(emailintent);
            } else {
                context.startActivity(Intent.createChooser(emailintent, "Select Email app"));
            }
        } catch (Exception e) {
            Helpers.showAlert("Papers was not able to send email", "Papers");
        }
    }

    // open mail composer for message (title is for chooser name)

    public void displayMailComposerTo(String toMail, String _subject, String message, String title, String alturi) {
        // When sendEmail returns false, the alternative URI is opened instead if one is given; a
        // missing activity for it raises the system error alert.
        try {
            if (!sendEmail(toMail, title, this, _subject, message, null)) {
                if (alturi != null) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(alturi));
                    startActivity(myIntent);
                }
            }
            return;
        } catch (ActivityNotFoundException ex) {
            Helpers.showAlert(R.string.login_syserror_message, R.string.login_syserror_title);
        }
    }

    /**
     * Offers to mail the link to the logged-in user's own address; the message body is the link
     * between two newlines, for example "\nLINK\n".
     */
    public void displaySendLink(String link) {
        if (isMainDestroyed()) {
            return;
        }
        AlertDialog.Builder builder =
                new AlertDialog.Builder(main());
        builder.setTitle(R.string.rcaccess_title);
        builder.setMessage(R.string.rcaccess_message);
        final String clink = link;
        builder.setPositiveButton(getString(R.string.rcaccess_email), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String toMail = Settings.Companion.getUserEmail();
                String subject = getString(R.string.rcaccess_subject);
                // Locale.ENGLISH keeps the formatting independent of the device locale.
                String message = String.format(Locale.ENGLISH,"\n%s\n", clink);
                displayMailComposerTo(toMail, subject, message, "", null);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.rcaccess_dismiss), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Starts the launcher activity as a fresh task, finishes this activity and exits the process,
     * so all static state such as _views, _firstSync and the flags starts over. Nothing happens
     * when there is no launch intent, and exceptions are swallowed.
     */
    private void restartApplication() {
        Context ctx = main();
        if (ctx != null) {
            try {
                PackageManager pm = ctx.getPackageManager();
                if (pm != null) {
                    Intent intent = pm.getLaunchIntentForPackage(ctx.getPackageName());
                    if (intent != null) {
                        ctx.startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
                        finish();
                        System.exit(0);
                    }
                }
            } catch (Exception ex) {
            }
        }
    }


    /**
     * Both receivers are null while not registered; onPause and onResume use the null check to
     * pair unregister and register.
     */
    private BroadcastReceiver _messageReceiverPdf = null;
    private BroadcastReceiver _messageReceiverApp = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Last orientation applied by adjustSliderSize; -1 means none, which forces the next call to
     * lay out.
     */
    private int _oldOrientation = -1;


    /**
     * Works out the screen orientation from the display rotation and the pixel size. A device
     * counts as naturally portrait when rotation 0 or 180 shows a tall screen, or 90 or 270 shows
     * a wide one; for example 1080x2340 at rotation 0 gives PORTRAIT. Any non-portrait result is
     * then re-decided by aspect ratio once main_layout exists, so REVERSE_LANDSCAPE survives only
     * before the layout is inflated. It needs main() to be set.
     */
    public static int getScreenOrientation() {
        int rotation = main().getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        main().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            // Natural-portrait devices: 90 maps to LANDSCAPE and 270 to REVERSE_LANDSCAPE.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            // Natural-landscape or square devices: rotation 0 is LANDSCAPE, and the mapping is
            // shifted by a quarter turn compared with the portrait case.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
        // Only landscape results are rechecked; a portrait result is returned as is.
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT &&
                orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            // check final size after all the stabilization
            View v = _mainAct.findViewById(R.id.main_layout);
            if (v != null) {
                if (isTablet) {
                    // Tablets use height/width below 1.33 as landscape: 2560x1600 gives 0.625,
                    // landscape, while a split-screen 1200x1600 gives about 1.33, portrait.
                    double ar = (double) height / (double) width;
                    double correct = 1.33;
                    if (ar < correct) {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    } else {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                } else {
                    // Phones need width/height above 1.5 for landscape: 2340x1080 gives about
                    // 2.17, landscape, while 1200x1000 gives 1.2 and is treated as portrait even
                    // though it is wider than tall.
                    double ar = (double) width / (double) height;
                    double correct = 1.5;
                    if (ar > correct) {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    } else {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                }
            }
        }

        return orientation;
    }

    //
    // Auxiliary


    private boolean _viewRestarted = false;

    /**
     * _oldRotation is only reset in onPause; _lastOrientation is the cache used by the drawer-open
     * listener.
     */
    private int _oldRotation = -1;
    private int _lastOrientation = -1;

    /**
     * Coalesces setup requests: a queued _initRun is removed before a new one is posted.
     */
    private void initView() {
        _initHan.removeCallbacks(_initRun);
        _initHan.post(_initRun);
    }

    private boolean showWellcomeMessage() {
        if (isMainDestroyed()) {
            return false;
        }
        return false;
    }

    /**
     * Every caught exception goes to Sentry; developer accounts also get an on-screen alert for
     * it.
     */
    static public void sentryError(Exception e) {
        Sentry.captureException(e);
        if (Settings.Companion.isCurrentUserDeveloper()) {
            Helpers.showAlert("Developer only. An significant error just occured, sentry notification sent!", -1);
        }
    }

    /**
     * Lists a document's files by name for the user to choose one. A file without a name is shown
     * as the localized supplement label plus its index, for example index 2 becomes "<supplement>
     * 2", and a missing file entry shows an empty line. Nothing appears when the document is not
     * found.
     */
    public void showDocumentFilePicker(String docId) {
        PdfDocManager manager = PdfDocManager.defaultManager();
        PdfDocManager.PdfDocPtr ptr = manager.itemWithId(docId, 0);
        if (ptr == null || ptr.doc == null) {
            return;
        }
        int filesCount = ptr.doc.getDocumentFiles()
                .filesCount();
        MainActivity main = main();
        main.getLayoutInflater();
        String[] fileList = new String[filesCount];
        for (int id = 0; id < filesCount; id++) {
            ItemFileObject file = ptr.doc.getDocumentFiles()
                    .getFile(id);
            String value = "";
            if (file != null) {
                value = file.getObjectValue("name");
                if (value == null || value.length() == 0) {
                    value = String.format(Locale.ENGLISH,"%s %d", main.getString(R.string.supplement), id);
                }
            }
            fileList[id] = value;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(main());
        //
        builder.setCancelable(true);
        //
        builder.setTitle(getString(R.string.detail_read_choose_title));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setItems(fileList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The choice reopens through openArticle with showFilePicker true, so picking
                // index 0 does not bring the picker back.
                openArticle(docId, item, "", true, null);
            }
        });
        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Forces both adjustSliderSize and the drawer-open listener to reapply their layouts on the
     * next call.
     */
    public void resetOrientations() {
        _oldOrientation = -1;
        _lastOrientation = -1;
    }

    /**
     * Opens one file of a document. The document must exist, the file must exist on disk and have
     * a type; otherwise nothing happens. PDFs open in the PDF view whatever the file count; other
     * types preview when FilePreview supports them. Example: a document with three files, index 0
     * of type docx and showFilePicker false shows the picker; choosing index 2 calls back here
     * with showFilePicker true and previews that file.
     */
    public void openArticle(String docId, int fileIndex, String viewData, boolean showFilePicker, HashMap pendingData) {
        // The PDF view changes the drawer layout, so the orientation caches are cleared to make
        // the next layout pass apply.
        resetOrientations();
        // verify that the document and its file exist
        PdfDocManager manager = PdfDocManager.defaultManager();
        PdfDocManager.PdfDocPtr ptr = manager.itemWithId(docId, 0);
        if ((ptr == null) || (ptr.doc == null)) {
            return;
        }
        String filePath = ptr.doc.filePath(fileIndex);
        if (!Helpers.fileExists(filePath)) {
            return;
        }

        String fileType = ptr.doc.fileType(fileIndex);

        if (fileType == null) {
            return;
        }

        if (fileType.equals("pdf")) {
            _views.openPdf(docId, fileIndex, viewData, pendingData);
            return;
        }

        int filesCount = ptr.doc.filesCount();

        // The picker is offered only for index 0 of a multi-file document when the caller did not
        // come from the picker.
        if ((fileIndex == 0) && (filesCount > 1) && (!showFilePicker)) {
            showDocumentFilePicker(docId);
            return;
        }

        // Non-PDF files that cannot be previewed are silently not opened.
        if (FilePreview.canPreviewFile(filePath, true)) {
            String fileName = ptr.doc.getDocumentFiles()
                    .getFile(fileIndex).getObjectValue("name");
            FilePreview.previewFile(fileName, filePath);
        }
    }

    /**
     * Same checks as openArticle, but only a PDF is passed on, to the PDF matching view; other
     * file types do nothing, no picker is shown and the orientation caches are left alone.
     */
    public void matchArticle(String docId, int fileIndex, String viewData, boolean showFilePicker, HashMap pendingData) {
        // verify that the document and its file exist
        PdfDocManager manager = PdfDocManager.defaultManager();
        PdfDocManager.PdfDocPtr ptr = manager.itemWithId(docId, 0);
        if ((ptr == null) || (ptr.doc == null)) {
            return;
        }
        String filePath = ptr.doc.filePath(fileIndex);
        if (!Helpers.fileExists(filePath)) {
            return;
        }

        String fileType = ptr.doc.fileType(fileIndex);

        if (fileType == null) {
            return;
        }

        if (fileType.equals("pdf")) {
            _views.matchPdf(docId, fileIndex, viewData, pendingData);
        }
    }

    //

    private void startLoginView() {

        // Does nothing while the login view is already up; otherwise all views are cleared before
        // it is pushed, and push failures are reported to Sentry.
        if (WebLoginView.shown()) {
            return;
        }

        clearViews();
        try {
            WebLoginView.push();
        } catch (Exception ex) {
            sentryError(ex);
        }
    }

    //

    public void onSessionExpired() {
        // Handles the first session-expiry report only: sync is disabled before the alert, so a
        // second report while it is up finds sync disabled and returns. The alert cannot be
        // cancelled; its OK button logs out.
        if (isMainDestroyed()) {
            return;
        }

        if (RCSyncManager.defaultManager()
                .isDisabled()) {
            return;
        }

        RCSyncManager.defaultManager()
                .setEnabled(false);

        // Pending alerts are cancelled so the session alert is not hidden behind others.
        Helpers.cancelAlerts();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rotation is locked while the alert is up, and the dismiss listener releases it
                // with (0, 0).
                Helpers.setScreenRotationLock(1, 1);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(main());
                builder.setCancelable(false);
                builder.setTitle(R.string.session_title);
                builder.setMessage(R.string.session_message);
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        performLogout();
                    }
                });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Helpers.setScreenRotationLock(0, 0);
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Returns the top view of the active navigation, or null when no navigation is active;
     * currentView below does the same.
     */
    public ViewFragment activeView() {
        ViewNavigation navigation = _views.activeNavigation();
        if (navigation != null) {
            return navigation.activeView();
        }
        //
        return null;
    }

    public ViewFragment currentView() {
        ViewNavigation navigation = _views.activeNavigation();
        if (navigation != null) {
            return navigation.activeView();
        }
        //
        return null;
    }

    /**
     * In landscape with a non-PDF view the drawer is pinned open, so nothing closes; the menu
     * toggle state is refreshed in every case.
     */
    public void closeMenu() {
        int requestOrientation = MainActivity.getScreenOrientation();
        boolean left = (requestOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE &&
                requestOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        if (left || ViewStorage.isPdfView(_views.activeType())) {
            DrawerLayout drawerLayut = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawerLayut != null) {
                drawerLayut.closeDrawers();
            }
        }
        //
        updateMenuToggleState();
    }

    /**
     * Opens the drawer in portrait, or in landscape only for a PDF view. In landscape with any
     * other view nothing happens, not even the toggle-state refresh, because the drawer is already
     * pinned open.
     */
    public void openMenu() {
        int orientation = getScreenOrientation();
        boolean open = true;
        //
        boolean left = true;
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            left = (ViewStorage.isPdfView(_views.activeType()));
        }
        //
        if (left) {
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawerLayout != null) {
                drawerLayout.openDrawer(drawerLayout.findViewById(R.id.left_drawer), true);
            }
            if (open) {
                View panner = findViewById(R.id.left_drawer_panner);
                View handle = findViewById(R.id.leftmenu_handle);
                if (panner != null) {
                    panner.setVisibility(View.VISIBLE);
                }
                if (handle != null) {
                    handle.setVisibility(View.VISIBLE);
                }
            }
            //
            updateMenuToggleState();
        }
    }

    /**
     * True in either portrait orientation, and in landscape only when a PDF view is active.
     */
    public boolean canCloseMenu() {
        int requestOrientation = MainActivity.getScreenOrientation();
        if (requestOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ||
                requestOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            if (ViewStorage.isPdfView(_views.activeType())) {
                return true;
            }
        } else {
            return true;
        }
        //
        return false;
    }

    /**
     * Same rule as canCloseMenu: the pinned landscape drawer can be neither opened nor closed.
     */
    public boolean canOpenMenu() {
        int requestOrientation = MainActivity.getScreenOrientation();
        if (requestOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ||
                requestOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            if (ViewStorage.isPdfView(_views.activeType())) {
                return true;
            }
        } else {
            return true;
        }
        //
        return false;
    }

    /**
     * Finds a tag by name in a collection on the UI thread and shows its view. A null collection
     * id does nothing. The first entry whose name equals the tag exactly (case-sensitive) wins;
     * the tag list in the menu is expanded, then the tag view is activated, or, when already
     * active, popped to its root. No match does nothing.
     */
    private void activateTagView(final String hashtag, String viewId, String collid) {
        if (collid == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String qHashtag = hashtag;
                if (qHashtag.startsWith("renvira://hashtag/")) {
                    qHashtag = qHashtag.replace("renvira://hashtag/", "");
                }
                //
                Vector<RCJSONObject> entries =
                        ItemTagsObject.tagsGet(collid, false);
                // Entries without a name or id are skipped.
                for (int i = 0; i < entries.size(); i++) {
                    RCJSONObject entry = entries.get(i);
                    String name = entry.stringForKey("name");
                    String tagid = entry.stringForKey("id");
                    //
                    if ((name == null) || (tagid == null)) {
                        continue;
                    }
                    // Ids longer than 64 characters must end with the collection id to count; for
                    // example a 70-character id ending with a different collection id is skipped,
                    // while any id of 64 characters or fewer is accepted.
                    if (!tagid.endsWith(collid) && (tagid.length() > 64)) {
                        continue;
                    }
                    //
                    if ((name != null) && (name.equals(qHashtag))) {
                        // set active parent
                        _views.menu()
                                .showTagsItems(collid);
                        // activate
                        String workViewid = ViewTypeImpl.collSubViewId("", collid, ViewTypeImpl.ViewType_Tags, tagid);
                        if (!_views.activeType()
                                .equals(workViewid)) {
                            activateView(workViewid, null, null);
                            return;
                        }
                        popToRoot(workViewid, true);
                        return;
                    }
                }
            }
        });
    }

    /**
     * View ids are "|"-separated with the view type number as the third part, so "a|b|3" gives 3.
     * Null or fewer than three parts give ViewType_Max; a non-numeric third part throws
     * NumberFormatException.
     */
    static public int viewType(String viewId) {
        if (viewId == null) {
            return ViewTypeImpl.ViewType_Max;
        }
        Vector<String> comps = Helpers.components(viewId, "|");
        if (comps.size() < 3) {
            return ViewTypeImpl.ViewType_Max;
        }
        return Integer.valueOf(comps.get(2));
    }

    /**
     * A first part other than "." (search results, recommendations) counts as shared. Otherwise
     * the second part is the owner: "." means the user's own view, so ".|.|3" is not shared, while
     * ".|u2|3" is shared unless the logged-in user id is u2. Null or fewer than three parts give
     * false.
     */
    static public boolean isShared(String viewId) {
        if (viewId == null) {
            return false;
        }
        Vector<String> comps = Helpers.components(viewId, "|");
        if (comps.size() < 3) {
            return false;
        }
        if (!comps.get(0)
                .equals(".")) {
            // search results and recommendations must be secured
            return true;
        }
        String ownerid = comps.get(1);
        if (ownerid.equals(".")) {
            return false;
        }
        return !ownerid.equals(Settings.Companion.getUserId());
    }

    //
    public boolean isCurrentViewShared() {
        // False when there is no current view; otherwise the id is checked by
        // ViewTypeImpl.isShared.
        ViewFragment view = currentView();
        return (view != null) && ViewTypeImpl.isShared(view.viewId());
    }

    //
    public boolean isCurrentViewReadOnly() {
        // Search and recommendation views are never read-only; any other view is read-only when
        // its collection cannot be changed. A current view must exist when this is called.
        String collid = ViewTypeImpl.getCollId(currentView().viewId());
        // test for search and recommendations
        if (collid.startsWith("search") || collid.startsWith("recom")) {
            return false;
        }
        // test for collection access
        if (!CollectionObject.canChange(collid)) {
            return true;
        }
        return false;
    }

    //
    static public boolean isMainClosed() {
        // Unlike isMainDestroyed, this ignores isFinishing, so a finishing but not yet stopped
        // activity counts as open here.
        if (_mainAct == null) {
            return true;
        }
        return _mainDestroyed;
    }

    public static boolean isMainDestroyed() {
        if (_mainAct == null) {
            return true;
        }

        // True with no instance, after onStop or onDestroy, and while the activity is finishing.
        return _mainDestroyed || _mainAct.isFinishing();
    }

    /**
     * The keys written here are the ones onCreate reads when restoring.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("_activeType", _views.activeType());
        outState.putBoolean("_isLogoAnimating", _isLogoAnimating);
        outState.putFloat("_progressJobTotal", _progressJobTotal);
        outState.putFloat("_progressJobs", _progressJobs);
        outState.putFloat("_progressJobCurrent", _progressJobCurrent);
        super.onSaveInstanceState(outState);
    }

    /**
     * Stops the delayed first sync from starting and keeps onPause from re-arming it until called
     * with false.
     */
    public void disableSync(boolean disable) {
        _disableSyncStart = disable;
    }

    static public MultipleSelect multipleSel() {
        return _mselect;
    }

    /**
     * Takes the auth_token query parameter from the callback URI and passes it through
     * Helpers.parseLogin. A missing or empty result shows the login error; otherwise the key is
     * stored and the user-details request started, whose listener completes the login.
     */
    private void authAppWithKey(String uri) {
        Uri schemeURI = Uri.parse(uri);
        String authKey = null;
        if (schemeURI != null) {
            authKey = schemeURI.getQueryParameter("auth_token");
        }
        authKey = Helpers.parseLogin(authKey);
        if ((authKey == null) || (authKey.length() == 0)) {
            showLoginError();
        } else {
            Settings.Companion.storeAuthKey(authKey);
            startUserDetails();
        }
    }

    /**
     * Posted to the UI thread because the user-details listener may call it from another thread;
     * the alert cannot be cancelled and OK returns to the login view.
     */
    private void showLoginError() {
        MainActivity.main().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isMainDestroyed()) {
                    return;
                }
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(main());
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.renvira));
                builder.setMessage(getString(R.string.login_error));
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startLoginView();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Runs after a successful login: stops if a migration step reports true, refreshes the active
     * navigation's notifications, starts the menu's app view and shows the collection view.
     * Activation is skipped when the menu fragment does not exist yet.
     */
    private void startView() {
        if (Settings.Companion.validateLogin()) {
            // User is logged
            if (MigrationManager.migrateV30() || MigrationManager.upgradeV31()) {
                return;
            }
        }

        if (_views.activeNavigation() != null) {
            activeNavigation().updateNotifications();
        }
        if (_views.menu() != null) {
            _views.menu()
                    .startAppView();
            activateViewMain(ViewTypeImpl.ViewType_Collection, null, null);
        }
    }

    private void startUserDetails() {
        // start user info request
        UserDetailsRequest subreq = UserDetailsRequest.request(_userdetailsListener);
        // The request reports back through _userdetailsListener.
        subreq.start();
    }

    /**
     * requestData applies the returned user data and initialises PdfDocManager on the UI thread;
     * requestEnd decides success. Only status 1 counts as success: the user is marked logged in,
     * the main view started and the sync procedure posted to the UI thread.
     */
    private DataRequest.DataRequestListener _userdetailsListener =
            new DataRequest.DataRequestListener() {
                @Override
                public void requestStart(DataRequest subrequest, int status) {

                }

                @Override
                public void requestEnd(DataRequest subrequest, int status) {
                    // Any status other than 1 shows the login error, which leads back to the login
                    // view.
                    if (status != 1) {
                        showLoginError();
                        return;
                    }
                    Settings.Companion.markUserLogged(true);
                    main().startView();
                    MainActivity.main()
                            .runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startSyncProcedure();
                                }
                            });
                }

                @Override
                public void requestData(DataRequest subrequest, Object allData) {

                    MainActivity.main().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RCJSONObject responseObj =
                                    subrequest.responseJSONObject(false);
                            Settings.Companion.setupUserFromData(responseObj);
                            PdfDocManager.defaultManager().init(context());
                        }
                    });
                }
            };

    public boolean mainViewStarted() {
        return (_views.activeNavigation() != null);
    }

    /**
     * Asks the user to confirm a library reset for the given collections. A second call while the
     * alert is up is ignored. A null list falls back to cachedColls, and an empty list only leaves
     * reset mode. The alert cannot be cancelled and the back key is swallowed; OK runs
     * performLibraryReset, and any dismissal leaves reset mode and clears the flags.
     */
    public void doLibraryReset(Vector<String> colls) {
        if (_resetAlertShown) return;
        // Dismisses a dialog left from an earlier call before building a new one.
        if (_resetDialog != null) {
            _resetDialog.dismiss();
            _resetDialog = null;
        }
        //
        if (colls == null) colls = cachedColls;
        if ((colls == null) || (colls.size() == 0)) {
            RCSyncManager.defaultManager().disableResetMode();
            return;
        }
        //
        cachedColls = colls;
        _resetAlertShown = true;
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.libreset_title);
        builder.setMessage(R.string.libreset_message);
        final Vector<String> collIds = colls;
        //
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                performLibraryReset(collIds);
            }
        });
        final AlertDialog alert = builder.show();
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                RCSyncManager.defaultManager().disableResetMode();
                _resetAlertShown = false;
                _resetDialog = null;
            }
        });
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back key so only the OK button closes the alert.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        _resetDialog = alert;
    }

    /**
     * Wipes local data on a background thread and then logs out. When the list contains the user's
     * own id, the whole user folder and every preference key containing the user id are removed;
     * otherwise each listed collection is wiped along with the preference keys containing its id.
     * Sync is disabled and a progress dialog shown first.
     */
    private void performLibraryReset(Vector<String> collIds) {
        final String userBasePath = Settings.Companion.getUserBasePath();
        final String userId = Settings.Companion.getUserId();
        if (userId == null) {
            return;
        }

        // A list containing the user id triggers the full removal, whatever other ids it holds.
        boolean includePrefs = false;
        for (String collEntry : collIds) {
            if (collEntry.equals(userId)) {
                includePrefs = true;
            }
        }

        final boolean removeUser = includePrefs;
        RCSyncManager.defaultManager()
                     .setEnabled(false);
        main().showProgress(true, main().getString(R.string.libreset_progress));

        new Thread(() -> {
            if (removeUser) {
                // The database is closed before its files are deleted.
                SQLDB.closeDb(true);
                // remove user, retrying up to 10 times
                int i = 10;
                // Up to 10 attempts, 100 ms apart. On success i becomes 0 and the i-- below makes
                // it -1, ending the loop; for example two failures and then a success take three
                // attempts.
                while (i > 0) {
                    try {
                        File file = new File(userBasePath);
                        Helpers.deleteRecursive(file);
                        i = 0;
                    } catch (Exception error) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    i--;
                }
                // erase preferences
                SharedPreferences pref = getSharedPreferences("renvira_prefs", Context.MODE_PRIVATE);
                // Keys are matched by substring, so any preference key containing the user id
                // anywhere is removed.
                SharedPreferences.Editor editor = pref.edit();
                Map<String, ?> prefs = pref.getAll();
                Vector<String> toRemove = new Vector<String>();
                for (Map.Entry<String, ?> ent : prefs.entrySet()) {
                    if (ent.getKey().indexOf(userId) >= 0) {
                        toRemove.add(ent.getKey());
                    }
                }
                for (String k : toRemove) {
                    editor.remove(k);
                }
                editor.apply();
                // sleep
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    Helpers.log(ex);
                }
            } else {
                // Each collection is wiped and its matching preference keys removed, with a 100 ms
                // pause after each one.
                for (String collEntry : collIds) {
                    CollectionObject.wipeCollection(collEntry);
                    // erase preferences
                    SharedPreferences pref =
                            getSharedPreferences("renvira_prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    Map<String, ?> prefs = pref.getAll();
                    Vector<String> toRemove = new Vector<String>();
                    for (Map.Entry<String, ?> ent : prefs.entrySet()) {
                        if (ent.getKey().indexOf(collEntry) >= 0) {
                            toRemove.add(ent.getKey());
                        }
                    }
                    for (String k : toRemove) {
                        editor.remove(k);
                    }
                    editor.apply();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        Helpers.log(ex);
                    }
                }

            }
            // Progress is hidden and logout runs on the UI thread, and logout ends by restarting
            // the process.
            main().runOnUiThread(() -> {
                main().showProgress(false, main().getString(R.string.libreset_progress));
                performLogout();
            });
        }).start();
    }

    private boolean _logoAnimStarted = false;

    /**
     * Starts or stops the menu's sync-indicator animation on the UI thread. A start request is
     * ignored while an animation is already started; the flags follow the last request and are
     * updated even when the menu or indicator is missing.
     */
    public void showActivityView(boolean active) {
        if (_logoAnimStarted && active) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _logoAnimStarted = active;
                _isLogoAnimating = active;
                //
                if (menu() != null) {
                    CustomSyncIndicatorView activity =
                            findViewById(R.id.leftmenu_activity);
                    if (activity != null && !_mainDestroyed) {
                        if (active) {
                            activity.startAnimate();
                        } else {
                            activity.stopAnimate();
                        }
                    }
                }
            }
        });
    }

    /**
     * The payload is the job size as a decimal string, for example "250" adds one job and 250 to
     * the total. A null payload adds no job and only redraws the bar.
     */
    public void progressJobStart(String payload) {
        if (payload != null) {
            float size = Float.parseFloat(payload);
            _progressJobs += 1;
            _progressJobTotal += size;
        }
        progressJobStep(null);
    }

    /**
     * Ends one job on the UI thread. With no jobs counted the bar is just hidden. When the last
     * job ends, the bar is hidden, its thumb animation stopped and both totals reset; otherwise
     * the bar is redrawn for the remaining jobs.
     */
    public void progressJobEnd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_progressJobs == 0) {
                    SeekBar progress = findViewById(R.id.pdflist_progressbar);
                    progress.setVisibility(View.INVISIBLE);
                } else {
                    _progressJobs -= 1;
                    if (_progressJobs == 0) {
                        SeekBar progress = findViewById(R.id.pdflist_progressbar);
                        progress.setVisibility(View.INVISIBLE);
                        AnimationDrawable animation = (AnimationDrawable) progress.getThumb();
                        animation.stop();
                        _progressJobTotal = 0;
                        _progressJobCurrent = 0;
                    } else {
                        progressJobStep(null);
                    }
                }
            }
        });
    }

    /**
     * Adds a step size to the progress and redraws the bar on the UI thread, doing nothing while
     * no job is running. The first draw makes the bar visible and starts its animated thumb.
     */
    public void progressJobStep(String payload) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_progressJobs == 0) {
                    return;
                }
                if (payload != null) {
                    float size = Float.parseFloat(payload);
                    _progressJobCurrent += size;
                }
                SeekBar progress = findViewById(R.id.pdflist_progressbar);
                if (progress != null) {
                    if (progress.getVisibility() == View.INVISIBLE) {
                        progress.setVisibility(View.VISIBLE);
                        AnimationDrawable animation = (AnimationDrawable) progress.getThumb();
                        animation.start();
                    }
                    // Progress is scaled by 10000: a total of 200 with 50 done gives 2500. A total
                    // of 0 draws 0.
                    progress.setProgress((int) (_progressJobTotal > 0.0f ? 10000 * _progressJobCurrent / _progressJobTotal : 0));
                }
            }
        });
    }

    /**
     * Only web-share search views that the menu stored under a URI are removed from the menu's
     * persistent items.
     */
    public void removeShareItem(String viewId) {
        if (ViewTypeImpl.isView(viewId, ViewTypeImpl.ViewType_ShareWebSearch)) {
            if ((_views.menu()
                       .storedItemUri(viewId) != null)) {
                _views.menu()
                      .removePersistentItem(viewId);
            }
        }
    }


    public BaseDialogView getCurrentDialog() {
        return _currentDialog;
    }

    /**
     * The previous dialog is destroyed before the new one is kept, even when the same object is
     * passed again.
     */
    public void setCurrentDialog(BaseDialogView dialog) {
        if (_currentDialog != null) {
            _currentDialog.destroy();
        }
        this._currentDialog = dialog;
    }

    /**
     * Same rule as setCurrentDialog: the previous popup is destroyed first.
     */
    public void setCurrentPopup(BasePopupView popup) {
        if (_currentPopup != null) {
            _currentPopup.destroy();
        }
        this._currentPopup = popup;
    }

    /**
     * Clears the database manager, closes the database and restarts the process, without logging
     * the user out.
     */
    public void appReset() {
        DBManager.clear();
        SQLDB.closeDb(true);
        restartApplication();
    }

    /**
     * Handles two kinds of notification. jobProgress carries a type of start, end or step and an
     * optional data string with a size. Identifiers starting with help:shown switch to the
     * collection view, pop it one level and reveal the tags-list entry in the menu.
     */
    Notifications.NotificationEntryListener _notListener = new Notifications.NotificationEntryListener() {
        @Override
        public void notification(Notifications.NotificationEntry not, String identifier, Object source, HashMap<String, Object> params) {
            if (identifier.equals("jobProgress")) {
                final String type = (String) params.get("type");
                String data = null;
                if (params.containsKey("data")) {
                    data = (String) params.get("data");
                }
                if (type.equals("start")) {
                    progressJobStart(data);
                } else if (type.equals("end")) {
                    progressJobEnd();
                } else if (type.equals("step")) {
                    progressJobStep(data);
                }
            } else if (identifier.startsWith("help:shown")) {
                main().activateViewMain(ViewTypeImpl.ViewType_Collection, null, null);
                main().popViewController(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Collection), false);
                String currentViewId = ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_TagsList);
                _views.menu()
                        .findAndMakeItemsVisible(currentViewId, currentViewId, false);
            }
        }
    };

    /**
     * Shown at most once per process; the alert is run on the UI thread.
     */
    public void versionWarning() {
        if (_warningShown) {
            return;
        }
        _warningShown = true;
        runOnUiThread(new VersionWarningAlert(this));
    }

    /**
     * Shared view storage for classes that cannot reach an instance.
     */
    public static ViewStorage views() {
        return _views;
    }

    /**
     * Callback for the progress dialog; onEnd(true) is called only when its cancel button is
     * pressed.
     */
    public abstract static class ProgressEnd {
        public abstract void onEnd(boolean cancel);
    }

    /**
     * Looks the menu fragment up on every call; it returns null until _initRun has added the
     * fragment.
     */
    public MenuView menu() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment menuFrag = fragmentManager.findFragmentById(R.id.main_menu);
        if (menuFrag != null && menuFrag instanceof MenuView) {
            return (MenuView) menuFrag;
        }
        return null;
    }

    /**
     * Shows a storage alert once until it is closed. A message containing "href=" is rendered as
     * HTML; any other message is shown in a custom view with its links made clickable. Rotation is
     * locked while it is up, and errors while building it are swallowed.
     */
    private void showStorageAlert(final int title, final int message) {
        if (_storageAlertShown) {
            return;
        }
        // The flag is set before the checks below, so a second request made while this one is
        // still being posted is ignored.
        _storageAlertShown = true;
        Helpers.cancelAlerts();
        final String titleStr = getString(title);
        final String messageStr = getString(message);
        final MainActivity activity = main();
        if (isMainDestroyed()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isMainDestroyed()) {
                        return;
                    }

                    Helpers.setScreenRotationLock(1, 1);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    if (titleStr == null) {
                        builder.setTitle(activity.getString(R.string.renvira));
                    } else {
                        builder.setTitle(title);
                    }
                    if (messageStr != null && messageStr.length() > 0) {
                        if (messageStr.contains("href=")) {
                            builder.setMessage(Helpers.fromHtml(messageStr));
                        } else {
                            LayoutInflater inflater = main().getLayoutInflater();
                            View alertView =
                                    inflater.inflate(R.layout.helpers_alert_view, null);
                            TextView messView =
                                    (TextView) alertView.findViewById(R.id.alert_view_mess);
                            messView.setMovementMethod(LinkMovementMethod.getInstance());
                            messView.setLinkTextColor(activity.getResources()
                                    .getColor(R.color.RENVIRA_COLOR_PLAIN_RCP));
                            SpannableString s = new SpannableString(messageStr);
                            Linkify.addLinks(s, Linkify.ALL);
                            messView.setText(s);
                            builder.setView(alertView);
                        }
                    }
                    // OK clears the flag; the dismiss listener clears it too and releases the
                    // rotation lock.
                    builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            _storageAlertShown = false;
                            dialog.dismiss();

                        }
                    });
                    AlertDialog dialog = builder.show();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            _storageAlertShown = false;
                            Helpers.setScreenRotationLock(0, 0);
                        }
                    });
                    TextView textView =
                            (TextView) dialog.findViewById(android.R.id.message);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Downloads need at least 100 MB free, so 99 MB fails and 100 MB passes; read-only mode always
     * fails. With alert set, a failure also shows the download storage alert.
     */
    public boolean validateDownloadStorage(boolean alert){
        if (_readOnlyMode) {
            if (alert) {
                showStorageAlert(R.string.download_storage_title, R.string.download_storage_message);
            }
            return false;
        }

        long spaceFree = Helpers.freeDiskspaceMB();
        if (spaceFree < 100) {
            if (alert) {
                showStorageAlert(R.string.download_storage_title, R.string.download_storage_message);
            }
            return false;
        }
        return true;
    }

    /**
     * The database needs at least 50 MB free, so 49 MB fails and 50 MB passes; read-only mode
     * always fails and may show the database storage alert.
     */
    public boolean validateDatabaseStorage(boolean alert) {
        if (_readOnlyMode) {
            if (alert) {
                showStorageAlert(R.string.database_storage_title, R.string.database_storage_message);
            }
            return false;
        }
        long spaceFree = Helpers.freeDiskspaceMB();
        if (spaceFree >= 50) {
            return true;
        }

        if (alert) {
            showStorageAlert(R.string.database_storage_title, R.string.database_storage_message);
        }
        return false;
    }

    /**
     * Switches the app to read-only once after SQLite reports a full database. The error is
     * reported to the sync manager. If the disk still has room, a second message warns that the
     * app continues read-only.
     */
    public void onSQLiteFull(Exception exception) {
        if (_readOnlyMode) {
            return;
        }
        // Free space is measured before read-only mode is set, because validateDatabaseStorage
        // returns false as soon as _readOnlyMode is true.
        boolean spaceAvailable = validateDatabaseStorage(false);
        _readOnlyMode = true;
        SQLDB.enterReadOnlyMode();
        if (exception != null) {
            RCSyncManager.defaultManager().notifyError("SQL", exception.toString(), true, true);
        }
        if (spaceAvailable){
            // must be a mistake. Warn and continue in readonly
            showStorageAlert(R.string.database_storage_title, R.string.database_storage_message2);
        }
    }

    /**
     * False when no instance exists yet; otherwise the read-only flag of the last created
     * instance.
     */
    static public boolean readOnly() {
        if (_mainAct == null) return false;
        return _mainAct._readOnlyMode;
    }

    //
    public ExecutorService executor() {
        return _executorService;
    }

    //
    public void getSize(Point point) {
        // Uses main_layout's current size, which is 0x0 until the view has been laid out; without
        // that view the display size is used.
        View pv = findViewById(R.id.main_layout);
        if (pv != null) {
            point.x = pv.getWidth();
            point.y = pv.getHeight();
        } else {
            Display display = main().getWindowManager().getDefaultDisplay();
            display.getSize(point);
        }
    }


    //

    public void setReadTime(String viewId) {
        // Records the current time as the read start for a view in the menu's stored item times;
        // nothing happens when no menu exists.
        MenuView menu = menu();
        if (menu == null) {
            return;
        }
        String now = Helpers.dateNow();
        menu.storeItemTime(viewId, now);
    }

    /**
     * Sends the time spent reading a document to its metrics session. Empty or null ids do
     * nothing. The work runs on the document manager's reload queue.
     */
    public void storeReadTime(final String viewId, final String docId) {
        if (viewId == null) {
            return;
        }
        if (viewId.length() == 0) {
            return;
        }

        if (docId == null) {
            return;
        }

        if (docId.length() == 0) {
            return;
        }

        Runnable display = new Runnable() {
            @Override
            public void run() {
                try {
                    MenuView menu = menu();
                    if (menu == null) {
                        return;
                    }

                    // No stored start time means no read was started with setReadTime, so nothing
                    // is sent.
                    String dateNow = menu.storedItemTime(viewId);
                    if (dateNow == null || dateNow.length() <= 0) {
                        return;
                    }
                    // The duration is the seconds since the stored start; a start stored 90
                    // seconds ago sends {"counters":{"duration":90}}.
                    long timeSince = Helpers.dateDiffInSec(dateNow);
                    // store
                    RCJSONObject counters = new RCJSONObject();
                    counters.putObject("duration", (int) timeSince);
                    //
                    RCJSONObject sendRead = new RCJSONObject();
                    //
                    sendRead.setObjectForKey(counters, "counters");
                    PdfDocManager manager = PdfDocManager.defaultManager();
                    PdfDocManager.PdfDocPtr ptr = manager.itemWithId(docId, 0);
                    // The stored time is cleared afterwards with "", so a second call without a
                    // new setReadTime sends nothing.
                    if (ptr.doc != null) {
                        ptr.doc.metricsSession().updateWithData(sendRead);
                    }
                    //
                    menu.storeItemTime(viewId, "");
                } catch (Exception e) {
                    sentryError(e);
                }
            }
        };
        PdfDocManager manager = PdfDocManager.defaultManager();
        manager.reloadQueue().submit(display);
    }

    //

    public void doAccountDelete() {
        // A busy sync is asked to finish first; deletion continues from its finish callback unless
        // the activity has been destroyed by then.
        if (RCSyncManager.defaultManager().isBusy()) {
            // request finish and continue
            RCSyncManager.defaultManager().requestFinish(new RCSyncManager.FinishListener() {
                @Override
                public void onFinish(boolean success) {
                    if (main().isDestroyed()) {
                        return;
                    }
                    finalizeDeleteAccountProcedure();
                }
            });
        } else {
            finalizeDeleteAccountProcedure();
        }
    }

    private void finalizeDeleteAccountProcedure() {
        // If sync is still busy after waiting, deletion is refused with a warning and the finish
        // request is withdrawn.
        if (RCSyncManager.defaultManager().isBusy()) {
            // sync still busy so cancel finish wait and fail
            Helpers.showAlert(R.string.delaccount_nodelacc, R.string.delaccount_warning);
            RCSyncManager.defaultManager()
                    .cancelFinish();
            return;
        }

        // ask for deletion
        AlertDialog.Builder builder =
                new AlertDialog.Builder(main());
        String resp = context().getResources()
                .getString(R.string.delaccount_title);
        builder.setTitle(resp);
        resp = context().getResources()
                .getString(R.string.delaccount_message);
        builder.setMessage(resp);
        // OK starts the deletion; No withdraws the sync finish request so sync can carry on.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //
                performDeleteAccount();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                RCSyncManager.defaultManager()
                        .cancelFinish();
            }
        });
        builder.show();
    }

    private void performDeleteAccount() {
        main().showProgress(true, getString(R.string.delaccount_work_title));
        //
        new Thread(new Runnable() {
            // The delete request blocks, so it runs on its own thread and hands each outcome back
            // to the UI thread.
            @Override
            public void run() {
                //
                int code = UserAccDeleteRequest.request(null).startBlocked();
                // Success logs out through the normal logout procedure, which restarts the app; a
                // missing connection and any other status only show an alert, and the account
                // stays logged in.
                if (code == DataRequest.RequestStatusOk) {
                    MainActivity.main()
                            .runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    main().showProgress(false, null);
                                    finalizeLogoutProcedure();
                                }
                            });
                } else if (code == DataRequest.RequestStatusNoConn) {
                    MainActivity.main()
                            .runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    main().showProgress(false, null);
                                    Helpers.showAlert(R.string.internet_connection_error,
                                            R.string.internet_connection_title);
                                }
                            });
                } else {
                    MainActivity.main()
                            .runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    main().showProgress(false, null);
                                    Helpers.showAlert(R.string.delaccount_warning_message, R.string.delaccount_warning);
                                }
                            });
                }
            }
        }).start();
    }

    /**
     * Sync is disabled first so no new sync starts; then, on the UI thread, a busy sync is asked
     * to finish before the local data is cleared.
     */
    public void performLogout() {
        RCSyncManager.defaultManager()
                     .setEnabled(false);
        runOnUiThread(() -> {
            if (RCSyncManager.defaultManager()
                             .isBusy()) {
                // request finish and continue
                RCSyncManager.defaultManager()
                             .requestFinish(new RCSyncManager.FinishListener() {
                    @Override
                    public void onFinish(boolean success) {
                        // Logout proceeds even when the sync finish reports failure.
                        finalizeLogoutProcedure();
                    }
                });
            } else {
                finalizeLogoutProcedure();
            }
        });
    }

    /**
     * Clears the collection cache, login state, auth cookies, user data and database manager,
     * closes the database and resets metrics, then restarts the process. The restart comes last
     * because it exits the process.
     */
    private void finalizeLogoutProcedure() {
        CollectionObject.collectionCacheClear();
        //
        Settings.Companion.markUserLogged(false);
        Settings.Companion.clearAuthCookies(_mainAct);
        Settings.Companion.clearUserdata();
        DBManager.clear();
        //
        SQLDB.closeDb(true);
        //
        RCMixpanel.Companion.instance()
                            .reset();

        this.restartApplication();
    }

    public void requestLogout() {
        // reqShown keeps a second confirmation from opening; it is cleared on every exit path,
        // including plain dismissal.
        if (isMainDestroyed() || reqShown) {
            return;
        }
        reqShown = true;

        // A busy sync must finish before the confirmation appears; a failed finish, or a sync
        // still busy afterwards, shows a warning and withdraws the finish request instead.
        if (RCSyncManager.defaultManager()
                .isBusy()) {
            RCSyncManager.defaultManager()
                    .requestFinish(new RCSyncManager.FinishListener() {
                        @Override
                        public void onFinish(boolean success) {
                            if (main().isDestroyed()) {
                                reqShown = false;
                                return;
                            }
                            //
                            if ((!success) || RCSyncManager.defaultManager()
                                    .isBusy()) {
                                reqShown = false;
                                Helpers.showAlert(R.string.logout_nologout, R.string.logout_warning);
                                RCSyncManager.defaultManager()
                                        .cancelFinish();
                                return;
                            }
                            // ask for logout confirmation
                            AlertDialog.Builder builder =
                                    new AlertDialog.Builder(main());
                            String resp = main().getString(R.string.logout_title);
                            builder.setTitle(resp);
                            final String rLogout = main().getString(R.string.logout_message);
                            builder.setMessage(rLogout);
                            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    performLogout();
                                    reqShown = false;
                                }
                            });
                            builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    reqShown = false;
                                    RCSyncManager.defaultManager()
                                            .cancelFinish();
                                }
                            });
                            // Covers closing the dialog by the back key or a tap outside, which
                            // neither button handles.
                            builder.setOnDismissListener(dialog -> reqShown = false);
                            builder.show();
                        }
                    });
        } else {
            // ask for logout confirmation
            AlertDialog.Builder builder = new AlertDialog.Builder(main());
            String resp =
                    main().getString(R.string.logout_title);
            builder.setTitle(resp);
            final String rLogout = main().getString(R.string.logout_message);
            builder.setMessage(rLogout);
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    performLogout();
                    reqShown = false;
                }
            });
            builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    reqShown = false;
                    RCSyncManager.defaultManager()
                            .cancelFinish();
                }
            });
            builder.setOnDismissListener(dialog -> reqShown = false);
            builder.show();
        }
    }

    /**
     * Volume keys go to the active navigation and are consumed only when it handles them. Back
     * first hides the help overlay. Otherwise, with more than one view, the navigation pops when
     * the view does not handle back; with a single view, an unhandled back finishes the activity.
     * Back is always consumed once a navigation exists.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            ViewNavigation navigation = activeNavigation();
            if (navigation == null) {
                return super.onKeyDown(keyCode, event);
            }
            if (!navigation.onKeyVolume(true, false)) {
                return super.onKeyDown(keyCode, event);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            ViewNavigation navigation = activeNavigation();
            if (navigation == null) {
                return super.onKeyDown(keyCode, event);
            }
            if (!navigation.onKeyVolume(false, true)) {
                return super.onKeyDown(keyCode, event);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (HelpOverlay.defaultOverlay()
                    .shown()) {
                HelpOverlay.defaultOverlay()
                        .hide(true);
                return true;
            } else {
                ViewNavigation navigation = activeNavigation();
                if (navigation == null) {
                    return super.onKeyDown(keyCode, event);
                }

                if (navigation.size() > 1) {
                    if (!navigation.onKeyBack()) {
                        navigation.pop(true, true);
                    }
                } else {
                    if (!navigation.onKeyBack()) {
                        finish();
                        // finish() does not set _mainDestroyed, so clearViews still runs and
                        // empties the stored views before the activity goes away.
                        main().clearViews();
                    }
                }
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Same as showProgress(false, null): dismisses the current progress dialog.
     */
    public void hideProgress() {
        showProgress(false, null);
    }

    /**
     * A positive string resource id shows the dialog with that text; show false, or an id of 0 or
     * below, hides it.
     */
    public void showProgress(boolean show, int message) {
        if (show && message > 0) {
            showProgress(show, this.getString(message));
        } else {
            showProgress(false, "");
        }
    }

    /**
     * Always offers a cancel button but no end callback; ignored once the activity is stopped or
     * finishing.
     */
    public void showProgress(boolean show, String message) {
        if (isMainDestroyed()) {
            return;
        }
        showProgress(show, null, message, true, null);
    }

    /**
     * Like showProgress(show, message), but end.onEnd(true) runs when the user cancels.
     */
    public void showProgressWithCancel(boolean show, String message, final ProgressEnd end) {
        if (isMainDestroyed()) {
            return;
        }
        showProgress(show, null, message, true, end);
    }

    /**
     * Same toggle as the toogleMenu listener, callable from code.
     */
    public void toggleMenu() {
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            closeMenu();
        } else {
            openMenu();
        }
    }

    /**
     * At most one progress dialog exists; showing a new one replaces it and hiding dismisses it.
     */
    private AlertDialog _progressDialog;

    /**
     * Changes the text of the progress dialog on the UI thread; nothing happens when no dialog is
     * showing or the message is null.
     */
    public void updateProgressView(final String message) {
        main().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_progressDialog == null) {
                    return;
                }

                if (message == null) {
                    return;
                }
                if (isMainDestroyed()) {
                    return;
                }

                TextView messageView = _progressDialog.findViewById(R.id.alert_progress_message);
                messageView.setText(message);
            }
        });
    }

    public void showProgress(final boolean show, final String title, final String message,
                             final boolean canCancel, final ProgressEnd end) {

        // Callable from any thread: on the main thread the dialog changes at once, otherwise the
        // change is posted and happens after this call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            _showProgress(show, title, message, canCancel, end);
        } else {
            main().runOnUiThread(() -> _showProgress(show, title, message, canCancel, end));
        }
    }

    /**
     * Builds or removes the progress dialog on the UI thread; any exception while doing so is
     * swallowed.
     */
    private void _showProgress(final boolean show, final String title, final String message,
                              final boolean canCancel, final ProgressEnd end) {
        if (isMainDestroyed()) {
            return;
        }

        try {
            final MainActivity activity = main();
            // The dialog shows the message, when given, next to a spinning indicator.
            if (show) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(activity);
                LayoutInflater inflater =
                        activity.getLayoutInflater();
                View alertView =
                        inflater.inflate(R.layout.alert_progress_view, null);
                if (message != null) {
                    TextView tView =
                            alertView.findViewById(R.id.alert_progress_message);
                    tView.setText(message);
                }
                final CustomSyncIndicatorView spin =
                        alertView.findViewById(R.id.alert_progress_spin);
                spin.setColorized(false);
                spin.styleWith("busy_regular", "busy_regular", true);
                spin.setAlpha(0.7f);
                builder.setView(alertView);
                builder.setTitle(title);
                // Without canCancel the dialog has no button, and setCancelable(false) below
                // blocks the back key and outside taps, so only code can close it.
                if (canCancel) {
                    builder.setNegativeButton(main().getString(android.R.string.cancel),
                            (dialog, which) -> {
                                dialog.dismiss();
                                if (end != null) {
                                    end.onEnd(true);
                                }
                            });
                }
                // Dismissing the dialog stops its own spinner, including when a newer dialog
                // replaces it.
                builder.setOnDismissListener(dialog -> {
                    spin.stopAnimateNow();
                });
                builder.setCancelable(false);
                // The old dialog is dismissed before the new one is created, so only one is ever
                // on screen.
                if (_progressDialog != null) {
                    _progressDialog.hide();
                    _progressDialog.dismiss();
                    _progressDialog = null;
                }
                if (_progressDialog == null) {
                    _progressDialog = builder.create();
                }
                _progressDialog.show();
                spin.startAnimate();
            } else {
                // Hiding with no dialog showing does nothing.
                if (_progressDialog != null) {
                    _progressDialog.hide();
                    _progressDialog.dismiss();
                    _progressDialog = null;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Refreshes the menu's toggle button only while the menu exists and the activity is neither
     * stopped nor finishing.
     */
    private void updateMenuToggleState() {
        MenuView menu =
                menu();
        if (menu != null && !isMainDestroyed()) {
            menu.updateMenuToggleState();
        }
    }
}
