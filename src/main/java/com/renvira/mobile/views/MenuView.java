/*
 * Builds and maintains the app's left navigation menu as a tree of MenuControl nodes under
 * _controls, which a ListView shows through GridItemAdapter. Builds and most edits run on the
 * single-thread _menuReloadQueue under _controlsLock. reloadAllItems_ flattens the tree into
 * _listedItemsPrecache, and refresh then copies that on the UI thread into _listedItemsLoaded, the
 * only list the adapter reads. User-added rows live in _persistentMenuItems; they are saved
 * through Settings and replayed when sections are rebuilt. Broadcasts registered in onViewCreated
 * trigger full or partial rebuilds, and onDestroy unregisters them and shuts the queue down.
 */
package com.renvira.mobile.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomMenuItem;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.CollectionListObject;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.document.CollectionSmartListObject;
import com.renvira.mobile.document.ItemTagsObject;
import com.renvira.mobile.document.SyncedObject;
import com.renvira.mobile.downloader.CollectionDownloader;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.migration.MigrationManager;
import com.renvira.mobile.misc.AppReview;
import com.renvira.mobile.misc.HelpOverlay;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.popups.PrefsPopup;
import com.renvira.mobile.settings.SettingsMainView;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sync.RCSyncManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MenuView extends Fragment {

    public static final int MENU_NOTIF_NONE = 0;
    public static final int MENU_NOTIF_FULLTEXT = 1;
    public static final int MENU_NOTIF_NOSYNC = 2;
    public static final int MENU_NOTIF_MAINTANCE = 3;
    public static final int MENU_NOTIF_APPUPDATE = 4;
    public static final int MENU_NOTIF_APPREVIEW = 5;
    public static final int MENU_NOTIF_COLLDOWN = 6;

    /**
     * View id of the row to highlight. It is static, so the value outlives a fragment instance,
     * and getView reads it, so rows bound after a change are highlighted too.
     */
    private static String _activeListItem;

    /**
     * Root of the menu tree, whose children are the top-level rows. onViewCreated replaces it with
     * a fresh root before loading.
     */
    MenuControl _controls = new MenuControl(null);
    /**
     * Guards the tree and _persistentMenuItems, which the reload queue, the UI thread and outside
     * callers all touch.
     */
    final Object _controlsLock = new Object();

    /**
     * Set by the first queued build in startAppView so that later calls do not build again.
     * onDestroy clears it.
     */
    private boolean _menuLoaded = false;

    /**
     * Created once in loadComponents and then reused. onDestroy clears it, and refresh does
     * nothing until a new adapter exists.
     */
    private GridItemAdapter _gridAdapter;
    /**
     * Handler used for the delayed highlight retry and the delayed drawer close.
     */
    private final Handler _menuHandler = new Handler();

    /**
     * Becomes true once a flatten has reached a ListView. It is read through created().
     */
    boolean _initialCreated = false;
    /**
     * Running sort value for user-added rows. It is persisted with the menu state under the key
     * "providerCounter" and restored by readMenuState, so new rows keep sorting after earlier ones
     * across restarts.
     */
    public int providerCounter= 1;

    /**
     * User-added rows keyed by view id, each holding a MenuControl.Info in JSON form. The map also
     * holds the "providerCounter" entry, which the scans over it skip.
     */
    RCJSONObject _persistentMenuItems = new RCJSONObject();
    /**
     * Reader session data keyed by item id. It is static and held in memory only, through
     * storeItemTime and storedItemTime.
     */
    static RCJSONObject _pdfReaderSessions = new RCJSONObject();

    // View Lists
    Vector<MenuControl>_listedItemsPrecache = new Vector<MenuControl>();
    /**
     * _listedItemsPrecache is refilled by MenuControl.reload on whichever thread builds.
     * _listedItemsLoaded is the snapshot the adapter reads, replaced only on the UI thread in
     * refresh, so the ListView's rows never change under it between notifications.
     */
    Vector<MenuControl>_listedItemsLoaded = new Vector<MenuControl>();
    /**
     * Guards replacing _listedItemsLoaded against the adapter's reads and against the highlight
     * passes.
     */
    final Object _listedItemsLock = new Object();

    /**
     * Single-thread executor created in onCreateView. Submitted tasks run one at a time in
     * submission order, so rebuilds and edits never overlap. onDestroy shuts it down: tasks
     * already queued still run, and later submissions are rejected.
     */
    ExecutorService _menuReloadQueue = null;

    /**
     * Retries adjustButtons_ when the ListView is not in the layout yet. It reads the static
     * _activeListItem when it runs, so the latest requested highlight wins.
     */
    private final Runnable _adjustRunnable = new Runnable() {
        @Override
        public void run() {
            adjustButtons_(_activeListItem);
        }
    };
    /**
     * Public entry point for renaming; updateMenuTitle_ does the work and takes the lock.
     */
    public void renameMenuTitle(String f_title, String f_view){
        updateMenuTitle_(f_title, f_view);
    }

    /**
     * Shows the toolbar menu toggle only while MainActivity reports that the menu can be opened,
     * and wires it to the activity's toggle listener. If the button is not in the layout, nothing
     * happens.
     */
    public void updateMenuToggleState(){

        RCButton menutoggle = MainActivity.main().findViewById(R.id.leftmenu_menutoggle);

        if(menutoggle == null)
            return;

        if(MainActivity.main().canOpenMenu()) {
            RCStyle.styleToolbarButton(menutoggle, "menu3_regular");
            menutoggle.setOnClickListener(MainActivity.main().toogleMenu);
            menutoggle.setVisibility(View.VISIBLE);
        }else{
            menutoggle.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the drawer views found in the activity and starts the first menu build. It returns
     * early once the activity is destroyed. The adapter is attached and startAppView is called
     * only when the menu list exists in the layout, and startAppView ignores repeat calls once a
     * build has run.
     */
    public void loadComponents(){

        if(MainActivity.isMainDestroyed())
            return;

        MainActivity main = MainActivity.main();

        updateMenuToggleState();

        View body = main.findViewById(R.id.leftmenu_container);
        if(body != null) {

            // A clickable container consumes touches on empty drawer space, so they do not fall
            // through to views beneath it.
            body.setClickable(true);
            // Both drawer panner buttons toggle the menu, just like the toolbar toggle.
            ImageButton revButton = (ImageButton) body.findViewById(R.id.left_drawer_panner_image_bott_2);
            if (revButton != null)
                revButton.setOnClickListener(MainActivity.main().toogleMenu);

            revButton = (ImageButton) body.findViewById(R.id.left_drawer_panner_image_top_2);
            if (revButton != null)
                revButton.setOnClickListener(MainActivity.main().toogleMenu);
        }

        ListView list = main.findViewById(R.id.leftmenu_list);
        if(list != null) {

            // Reusing one adapter keeps a single instance bound to the shared _listedItemsLoaded
            // list across repeat calls.
            if(_gridAdapter == null)
                _gridAdapter = new GridItemAdapter(MainActivity.main());

            list.setAdapter(_gridAdapter);

            CustomSyncIndicatorView activity = main.findViewById(R.id.leftmenu_activity);
            activity.setColorized(false);
            activity.styleWith("sync_logo", "sync_logo", false);
            if (RCSyncManager.defaultManager().isCollectionBusy("*"))
                activity.startAnimate();
            else
                activity.stopAnimate();

            activity = main.findViewById(R.id.leftmenu_busy);
            activity.setColorized(false);
            activity.styleWith("sync_logo", "sync_logo", false);

            // The more button opens the settings popup built in touchedUserInfo.
            RCButton more = (RCButton)main.findViewById(R.id.leftmenu_more);
            RCStyle.styleToolbarButton(more, "down_regular");
            more.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    touchedUserInfo(v);
                }
            });

            // Starts the first build asynchronously. It needs _menuReloadQueue, which onCreateView
            // creates before onViewCreated calls loadComponents.
            startAppView();
        }
    }

    /**
     * Ids returned by Notifications.addFor, kept so that onDestroy can unregister exactly these
     * listeners.
     */
    Vector<String>notifications;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A destroyed fragment has shut its queue down, so a new queue is made whenever the old
        // one is missing or shut down.
        if(_menuReloadQueue == null || _menuReloadQueue.isShutdown())
            _menuReloadQueue= Executors.newFixedThreadPool(1);
        View v = inflater.inflate(R.layout.menu_view, null);
        v.setDrawingCacheEnabled(true);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){

        try {
            super.onViewCreated(view, savedInstanceState);
            // Each view creation starts from an empty root before loadComponents runs.
            _controls = new MenuControl(null);
            loadComponents();
        }catch (Exception e){
            MainActivity.sentryError(e);
        }

        // Listeners are registered once per fragment instance: the null check stops a repeated
        // onViewCreated from adding duplicates, and onDestroy resets the field. The patterns route
        // menu rebuilds, list, smart list, tag and collection changes, and popup actions to
        // _notListener.
        if(notifications == null) {
            notifications = new Vector<String>();

            String nid = Notifications.defaultNot().addFor("menu:reload", new String[]{"*"}, _notListener);
            notifications.add(nid);

            nid = Notifications.defaultNot().addFor("menu:disable", new String[]{"*"}, _notListener);
            notifications.add(nid);

            nid = Notifications.defaultNot().addFor("list:*", new String[]{"*"}, _notListener);
            notifications.add(nid);

            nid = Notifications.defaultNot().addFor("smartlist:*", new String[]{"*"}, _notListener);
            notifications.add(nid);

            nid = Notifications.defaultNot().addFor("tags:*", new String[]{"*"}, _notListener);
            notifications.add(nid);

            nid = Notifications.defaultNot().addFor("collection:*", new String[]{"*"}, _notListener);
            notifications.add(nid);

            nid = Notifications.defaultNot().addFor("tool:action", new String[]{"*"}, _notListener);
            notifications.add(nid);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
    }

    /**
     * Stops the header animation and detaches the adapter. It then resets _menuLoaded so the next
     * view load builds the menu again, unregisters the listeners and shuts down the queue.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        MainActivity main = MainActivity.main();
        if(main != null){
            CustomSyncIndicatorView activity = main.findViewById(R.id.leftmenu_activity);
            if(activity != null)
                activity.stopAnimateNow();

            ListView list = main.findViewById(R.id.leftmenu_list);
            if(list != null) {
                // With the adapter detached, the ListView no longer asks the cleared adapter for
                // rows.
                list.setAdapter(null);
            }
        }

        _gridAdapter = null;
        _menuLoaded  = false;

        if(notifications != null) {
            Notifications.defaultNot().removeIds(notifications);
            notifications = null;
        }

        if(_menuReloadQueue != null)
            _menuReloadQueue.shutdown();
    }

    public void init(MainActivity main){
        loadComponents();
    }

    /**
     * Handles taps for every row created with this listener: plain taps, remove taps and collapse
     * toggles. Tree changes are pushed onto _menuReloadQueue and applied under _controlsLock.
     */
    protected MenuControl.MenuControlListener _menuListener = new MenuControl.MenuControlListener() {
        @Override
        public void itemActionClick(final CustomMenuItem item, final MenuControl control) {

            String userViewId = item.userViewId;
            int vt = ViewTypeImpl.viewType(userViewId);
            // Header rows do nothing when tapped.
            if (vt == ViewTypeImpl.ViewType_LibraryHeader) return;

            // Notification rows dispatch on the action that appendNotification stored in info.uri.
            // For "appupdate" the link comes from info.search, which holds the notification's data
            // field.
            if (vt == ViewTypeImpl.ViewType_Notification) {
                MenuControl.Info info = control.info;
                String uri = info.uri;
                if (uri.equals("noacc")) {
                    RCSyncManager.defaultManager().startSync(false, true, false, true);
                } else if (uri.equals("appreview")) {
                    AppReview.showReviewDialog();
                } else if (uri.equals("fulltext")) {
                    SettingsMainView.showPane("fulltext");
                } else if (uri.equals("appupdate")) {
                    String url = info.search;
                    if (url != null && url.length() > 0)
                        MainActivity.openWebApp(url);
                } else if (uri.equals("colldown")) {
                    // "colldown" toggles the download info for the user's own collection view id.
                    String collId = ViewTypeImpl.collViewId("", Settings.Companion.getUserId(), ViewTypeImpl.ViewType_Collection);
                    CollectionDownloader.defaultDownloader().toggleInfo(collId);
                } else if (uri.equals("maintance")) {
                    Helpers.showAlert(R.string.sync_waitmaintance_message, R.string.sync_waitmaintance_title);
                }
            } else if(vt == ViewTypeImpl.ViewType_OpenPdfsLists ||
                    vt == ViewTypeImpl.ViewType_CollAllLists ||
                    vt == ViewTypeImpl.ViewType_CollAllSmartLists ||
                    vt == ViewTypeImpl.ViewType_LibraryArchived ||
                    vt == ViewTypeImpl.ViewType_Notifications) {

                // Rows that only group children expand or collapse instead of opening a view.
                itemActionCollapse(item, control);

            } else if(vt == ViewTypeImpl.ViewType_TagsList){

                // Tag groups toggle through touchedTags_, which rebuilds their children.
                touchedTags_(item);

            } else if(vt == ViewTypeImpl.ViewType_SearchProviderChoose){
                // The chooser owned by the "shared" collection starts an organization search;
                // every other chooser goes to onStartSearch.
                String collId = ViewTypeImpl.getCollId(userViewId);
                if(collId.equals("shared")){
                    MainActivity.views().onStartOrgSearch("");
                }else {
                    MainActivity.views().onStartSearch(2, "");
                }
            }else{
                MenuControl.Info menuDef = item.userMenuDef;

                // Any other row opens its view, but only when it differs from the active one. The
                // new view is activated with the row's menu definition, the old one is passed to
                // suspendPdfView, and the drawer closes after a short delay.
                if(userViewId != null) {
                    String current = MainActivity.main().activeType();
                    if (current != null && !current.equals(userViewId)) {
                        MainActivity.main().acivateViewForType(userViewId, null, menuDef);
                        MainActivity.main().suspendPdfView(current);
                        closeMenuAnimated();
                    }
                }
            }
        }
        // Destroys the row's view and removes the row. destroyView gets an empty second argument
        // when the row is the active view and ViewType_None otherwise. The tree and persisted
        // state change on the queue under _controlsLock, and the list is then flattened again.
        @Override
        public void itemActionRemove(final CustomMenuItem item, final MenuControl control) {

            ListView list = MainActivity.main().findViewById(R.id.leftmenu_list);
            if(list != null){
                String activeType = MainActivity.main().activeType();
                final String userViewId = item.userViewId;
                if(activeType.equals(userViewId)){
                    MainActivity.views().destroyView(userViewId, "");
                }else{
                    MainActivity.views().destroyView(userViewId, ViewTypeImpl.ViewType_None);
                }
                // Shared web-search rows are also removed from the activity's share list.
                if(ViewTypeImpl.isView(userViewId, ViewTypeImpl.ViewType_ShareWebSearch)){
                    MainActivity.main().removeShareItem(userViewId);
                }
                if(control != null) {
                    // The persisted entry is removed and stored before the tree changes. The
                    // parent's collapse icon is then updated because its child count has changed.
                    _menuReloadQueue.execute(() -> {
                        synchronized (_controlsLock) {
                            if (userViewId != null) {
                                _persistentMenuItems.removeObjectForKey(userViewId);
                                storeMenuState();
                            }
                            control.parent.get().remove(item.userViewId, false, _listedItemsPrecache);
                            control.parent.get().updateCollapseIcon();
                            reloadAllItems_();
                        }
                    });
                }
            }
        }
        // Toggles a group on the queue, treating a false result from collapse as "now open".
        // Opening a library whose children were never built (fullyLoaded false) builds them first,
        // and opening an empty list row loads its child lists. The new state is saved per
        // collection or per list, then the tree is flattened under the lock and the ListView
        // refreshed.
        @Override
        public void itemActionCollapse(final CustomMenuItem item, final MenuControl control) {

            ListView list = MainActivity.main().findViewById(R.id.leftmenu_list);
            if(list == null)
                return;

            final String userViewId = item.userViewId;
            final int vt = ViewTypeImpl.viewType(userViewId);
            final String listId = ViewTypeImpl.getMenuId(userViewId);
            final String collId = ViewTypeImpl.getCollId(userViewId);

            // Tag groups never take the queued path; touchedTags_ handles them on the calling
            // thread.
            if(vt == ViewTypeImpl.ViewType_TagsList) {

                touchedTags_(item);

            }else {

                _menuReloadQueue.execute(() -> {
                    final String vw = control.info.collapse;
                    boolean collapsed = _controls.collapse(vw);

                    // A web-only collection chooses user or shared children by comparing its id
                    // with the user id, and passes its webOnly flag on to the shared builder.
                    if(vt == ViewTypeImpl.ViewType_WebOnlyColl) {

                        if(!collapsed){
                            if(!control.fullyLoaded){
                                if(collId.equals(Settings.Companion.getUserId()))
                                    addUserMenuItemsChilds(collId, control, userViewId, collapsed);
                                else
                                    addLibraryMenuItemsChilds_(collId, control, userViewId, collapsed, control.info.webOnly);

                                control.fullyLoaded = true;
                            }
                        }
                        // Every open of a web-only collection, not only the first, queues it for
                        // sync through touchedWebOnlyColl_.
                        if(!collapsed)
                            touchedWebOnlyColl_(item,control);

                        CollectionObject.collCollapse(collId, control.info.collapsed);
                    }else if(vt == ViewTypeImpl.ViewType_CollList) {
                        // Child lists load only while the row has none, so reopening keeps the
                        // children already built.
                        if (!collapsed && control.isEmpty())
                            addListMenuItemChilds_(control);
                        CollectionListObject.listCollapse(listId, control.info.collapsed, false);
                    }else{

                        // Ordinary collections also build their children on first open, but
                        // without starting a sync.
                        if(vt == ViewTypeImpl.ViewType_Collection){
                            if(!collapsed && !control.fullyLoaded){
                                if(collId.equals(Settings.Companion.getUserId()))
                                    addUserMenuItemsChilds(collId, control, userViewId, collapsed);
                                else
                                    addLibraryMenuItemsChilds_(collId, control, userViewId, collapsed, false);

                                control.fullyLoaded = true;
                            }
                        }
                        CollectionObject.collCollapse(collId, control.info.collapsed);
                    }

                    // The flatten runs under the lock; refresh then posts the snapshot swap to the
                    // UI thread.
                    synchronized (_controlsLock) {
                        _controls.reload("", _listedItemsPrecache);
                    }
                    refresh();
                });
            }
        }
    };

    /**
     * Decides whether a stored search or share entry is worth restoring. It returns true when any
     * of "search", "uri" or "url" holds a non-empty string, or when "provider" equals 2. Example:
     * {"search":"","uri":"x"} passes, while {"search":""} alone fails.
     */
    protected boolean validSearchShareItem(RCJSONObject item){

        boolean gotValidValue = false;
        if(item.has("search") && !item.stringForKeySafe("search").isEmpty())
            gotValidValue = true;
        if(item.has("uri") && !item.stringForKeySafe("uri").isEmpty()) {
            gotValidValue = true;
        }
        if(item.has("url") && !item.stringForKey("url").isEmpty()) {
            gotValidValue = true;
        }
        if(item.has("provider")){
            int provider = item.numberForKey("provider");
            if(provider == 2)
                return true;
        }
        return gotValidValue;
    }

    /**
     * Replays persisted rows of one view type into the tree for the given collection. Each key of
     * _persistentMenuItems is a view id, and its encoded type and collection id decide whether the
     * row belongs here. Every restored search, share or notification row advances providerCounter.
     * A null collId does nothing.
     */
    protected void addMenuItems_(final String collId, final int type){

        if(collId == null)
            return;

        // canChange decides whether restored search and share rows start enabled.
        boolean canWrite = CollectionObject.canChange(collId);

        Iterator<String> keys = _persistentMenuItems.keys();
        while (keys.hasNext()) {
            String vm = keys.next();

            int vt = ViewTypeImpl.viewType(vm);
            if (vt != type)
                continue;

            String menuCollId = ViewTypeImpl.getCollId(vm);
            // Rows of other collections are skipped, with two exceptions: org-search rows whose
            // collection id starts with "shared" and provider-list rows whose collection id starts
            // with "search" are accepted for any collId. Example: a provider-list key with a
            // collection id starting with "search" is kept even though it differs from the user id
            // passed in.
            if( (type != ViewTypeImpl.ViewType_WebOnlyOrgSearch || !menuCollId.startsWith("shared")) &&
                    (type != ViewTypeImpl.ViewType_SearchProviderList || !menuCollId.startsWith("search")) &&
                    !collId.equals(menuCollId) )
                continue;

            RCJSONObject itemDef = _persistentMenuItems.jsonObjectFor(vm);
            if(itemDef == null)
                continue;

            MenuControl.Info item = MenuControl.Info.fromRCJSON(itemDef);

            // Opened-PDF and match rows go back under the collection's opened-PDF group. If that
            // group is missing they are left out of the tree but stay persisted.
            if(vt == ViewTypeImpl.ViewType_MatchPdf){

                int sort = itemDef.getObjectInt("sort");
                addMatchMenuItem_(itemDef.stringForKey("title"), vm, sort, collId);

            }else if(vt == ViewTypeImpl.ViewType_OpenPdf){

                int sort = itemDef.getObjectInt("sort");
                addPdfMenuItem_(itemDef.stringForKey("title"), vm, sort, collId);

            }else if(vt == ViewTypeImpl.ViewType_SearchProviderList ||
                    vt == 25 ||
                    vt == ViewTypeImpl.ViewType_WebOnlyOrgSearch){

                // Search rows, including view type 25, need valid content. Org searches under
                // "shared" hang under the shared chooser and all others under the user's chooser;
                // the owner's collapse icon is then updated for its new child count.
                if(!validSearchShareItem(itemDef)) continue;
                item.enabled =  (canWrite ? 1 : 0);

                MenuControl control = null;
                if(collId.equals("shared")) {
                    String ownerView = ViewTypeImpl.collViewId("", "shared", ViewTypeImpl.ViewType_SearchProviderChoose);
                    control = appendMenuItem_(item, ownerView, false);
                } else
                    control = appendMenuItem_(item, ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_SearchProviderChoose), false);
                if(control != null && control.parent != null && control.parent.get() != null)
                    control.parent.get().updateCollapseIcon();

                providerCounter ++;
            }else if(vt == ViewTypeImpl.ViewType_ShareWebSearch) {
                if(!validSearchShareItem(itemDef)) continue;
                item.enabled =  (canWrite ? 1 : 0);

                // Share rows go under the user's Shared group.
                appendMenuItem_(item, ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Shared), false);
                providerCounter ++;
            }else if(vt == ViewTypeImpl.ViewType_Notification){
                // Notification rows go under the Notifications group.
                appendMenuItem_(item, ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Notifications), false);
                providerCounter ++;
            }
        }
    }

    /**
     * Adds a removable share row under the user's Shared group, using the next providerCounter as
     * its sort value. Only when the row is attached is it persisted, the group trimmed to its
     * limit and the list flattened. The built Info is returned either way, with the counter
     * already advanced.
     */
    public MenuControl.Info addShareMenuItem(String title, String viewid, String uri){

        boolean writeEnabled = CollectionObject.canChange(Settings.Companion.getUserId());

        MenuControl.Info item = new MenuControl.Info();
        item.title = title;
        item.viewid = viewid;
        item.menuicon = "shared_regular";
        item.addactivity= 0;
        item.remove= 1;
        item.sort= providerCounter;
        item.enabled =  (writeEnabled ? 1 : 0);
        item.uri= uri;

        providerCounter++;

        synchronized (_controlsLock) {
            MenuControl control = appendMenuItem_(item, ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Shared), false);
            if(control != null){
                _persistentMenuItems.putObject(viewid, item.toRCJSON());

                limitMenuItems(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Shared));
                storeMenuState();
                reloadAllItems_();
            }
            return item;
        }
    }

    /**
     * Adds a saved search row. Null definitions and view ids that are already persisted are
     * ignored, and an empty definition gets the default new-search title. Attaching runs on the
     * queue: org searches go under the shared chooser, all others under the user's chooser, which
     * is expanded first so the new row shows.
     */
    public void addSearchMenuItem(String menu_def, String viewid, String uri, int provider){

        synchronized (_controlsLock) {
            if (menu_def == null || _persistentMenuItems.has(viewid) )
                return;
        }

        if(menu_def == null)
            menu_def = "";

        // "search" keeps the raw definition, so an empty one stays empty while the title falls
        // back to provider_newsearch.
        String title = menu_def == null || menu_def.length() == 0 ? MainActivity.main().getString(R.string.provider_newsearch): menu_def;
        boolean writeEnabled = CollectionObject.canChange(Settings.Companion.getUserId());

        MenuControl.Info item = new MenuControl.Info();
        item.title = title;
        item.viewid = viewid;
        item.menuicon = "search_regular";
        item.addactivity= 1;
        item.remove= 1;
        // The sort value takes the counter and advances it at once, on the calling thread.
        item.sort= providerCounter++;
        item.enabled= (writeEnabled ? 1 : 0);
        item.search= menu_def;
        item.provider= provider;
        item.uri= uri;
        item.collapseShown = false;

        _menuReloadQueue.execute(() -> {
            synchronized (_controlsLock) {
                String viewId;
                int vt = ViewTypeImpl.viewType(viewid);
                if(vt == ViewTypeImpl.ViewType_WebOnlyOrgSearch)
                    viewId = ViewTypeImpl.collViewId("","shared", ViewTypeImpl.ViewType_SearchProviderChoose);
                else
                    viewId = ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_SearchProviderChoose);
                MenuControl search = _controls.findByViewId(viewId);
                if(search != null)
                    search.setCollapsedState(0);

                MenuControl control = appendMenuItem_(item, viewId, false);
                if (control != null) {
                    _persistentMenuItems.putObject(viewid, item.toRCJSON());

                    search.updateCollapseIcon();
                    // After attaching, the group is trimmed to its limit. With a limit of 3, the
                    // fourth search removes the child at index 0.
                    limitMenuItems(viewId);
                    storeMenuState();
                    reloadAllItems_();
                }
            }
        });
    }

    /**
     * Shows a match row under the opened-PDF group of collection uri and persists it; uri is the
     * collection id used to find that group. Nothing is stored when the group cannot be found, so
     * only rows that were attached are restored later.
     */
    public void addOpenedMatchMenuItem(String title, String viewid, int sort, String uri){

        synchronized (_controlsLock) {
            if (addMatchMenuItem_(title, viewid, sort, uri)) {
                MenuControl.Info item = new MenuControl.Info();
                item.title = title;
                item.viewid = viewid;
                item.menuicon = "glasses_solid";
                item.sort = sort;
                item.remove = 1;
                _persistentMenuItems.putObject(viewid, item.toRCJSON());

                storeMenuState();
                reloadAllItems_();
            }
        }
    }

    /**
     * Same as addOpenedMatchMenuItem, but with the PDF icon.
     */
    public void addOpenedPdfMenuItem(String title, String viewid, int sort, String uri){

        synchronized (_controlsLock) {
            if (addPdfMenuItem_(title, viewid, sort, uri)) {
                MenuControl.Info item = new MenuControl.Info();
                item.title = title;
                item.viewid = viewid;
                item.menuicon = "itempdf_regular";
                item.sort = sort;
                item.remove = 1;
                _persistentMenuItems.putObject(viewid, item.toRCJSON());
                storeMenuState();
                reloadAllItems_();
            }
        }
    }

    /**
     * Builds a removable row and attaches it two levels down: first the collection node for uri,
     * then the opened-PDF group inside it. Returns false when either node is missing, for example
     * when the collection is not in the menu.
     */
    protected boolean addMatchMenuItem_(String title, String viewid, int sort, String uri){

        MenuControl.Info item = new MenuControl.Info();
        item.title = title;
        item.viewid = viewid;
        item.menuicon = "glasses_solid";
        item.sort = sort;
        item.remove = 1;

        MenuControl matchRoot = _controls.findByCollection(uri, ViewTypeImpl.ViewType_Collection);
        if(matchRoot == null) return false;

        MenuControl matchCntrl = matchRoot.findByCollection(uri, ViewTypeImpl.ViewType_OpenPdfsLists);
        if(matchCntrl == null) return false;

        matchCntrl.addControl(item, _menuListener, true, false);
        return true;
    }

    /**
     * Same lookup and attach as addMatchMenuItem_; only the icon differs.
     */
    protected boolean addPdfMenuItem_(String title, String viewid, int sort, String uri){

        MenuControl.Info item = new MenuControl.Info();
        item.title = title;
        item.viewid = viewid;
        item.menuicon = "itempdf_regular";
        item.sort = sort;
        item.remove = 1;

        MenuControl matchRoot = _controls.findByCollection(uri, ViewTypeImpl.ViewType_Collection);
        if(matchRoot == null) return false;

        MenuControl matchCntrl = matchRoot.findByCollection(uri, ViewTypeImpl.ViewType_OpenPdfsLists);
        if(matchCntrl == null) return false;

        matchCntrl.addControl(item, _menuListener, true, false);
        return true;
    }

    /**
     * Removes a row from anywhere in the tree and forgets its persisted entry, all on the queue.
     * It does nothing when the menu list is not in the layout or no row has that view id. The
     * former parent's collapse icon is refreshed afterwards.
     */
    public void removeMenuItem(final String viewid){

        ListView list = MainActivity.main().findViewById(R.id.leftmenu_list);
        if(list == null)
            return;

        _menuReloadQueue.execute(() -> {
            synchronized (_controlsLock) {
                MenuControl item = _controls.findByViewId(viewid);
                if (item == null) return;

                _controls.remove(viewid, true, _listedItemsPrecache);

                if (item != null && item.parent != null && item.parent.get() != null)
                    item.parent.get().updateCollapseIcon();

                _persistentMenuItems.remove(viewid);
                storeMenuState();
                refresh();
            }
        });
    }

    /**
     * Opens the tags group of a collection, defaulting to the user's own library, then rebuilds
     * its tag rows and scrolls to it. A collection whose tags group is not in the tree is ignored.
     */
    public void showTagsItems(String collId){

        if(collId == null || collId.length() == 0)
            collId = Settings.Companion.getUserId();

        synchronized (_controlsLock) {
            String tagsviewId = ViewTypeImpl.collViewId("", collId, ViewTypeImpl.ViewType_TagsList);
            MenuControl tagsControl = _controls.findByViewId(tagsviewId);
            if (tagsControl != null) {

                tagsControl.setCollapsedState(0);
                reloadTagsItems_(collId, true, false);

                makeMenuItemsVisible_(tagsControl);
            }
        }
    }

    /**
     * Scrolls to a node's row using its index in the adapter's snapshot. A node absent from the
     * snapshot (index -1) or a missing list causes no scroll.
     */
    private void makeMenuItemsVisible_(MenuControl menu){

        ListView list = MainActivity.main().findViewById(R.id.leftmenu_list);
        if(list == null) return;

        int listIndex = _listedItemsLoaded.indexOf(menu);
        if(listIndex >= 0){
            list.smoothScrollToPosition(listIndex);
        }
    }

    /**
     * Marks a web-only collection busy and queues it for sync. The collection:busy notification
     * carries busy and webOnly, which _notListener turns into a progress indicator on the
     * WebOnlyColl row. The sync worker is then started with 0.05f.
     */
    public void touchedWebOnlyColl_(final CustomMenuItem touchedItem, final MenuControl group) {

        String collId = group.info.viewid;

        if(collId == null || collId.length() == 0)
            return;

        collId = ViewTypeImpl.getCollId(collId);

        HashMap<String, Object> params = new HashMap<>();
        params.put("busy", true);
        params.put("webOnly", true);
        Notifications.defaultNot().notify("collection:busy", collId, params);

        RCSyncManager.defaultManager().queueWebCollection(collId);
        RCSyncManager.defaultManager().startSyncWorker(0.05f);
    }
    /**
     * Toggles a tags group between collapsed (1) and open (0) and rebuilds its children with
     * fromTouch set, so closing the group also refreshes the list. Example: collapsed 1 becomes 0,
     * and the collection's tags are added as rows.
     */
    public void touchedTags_(final CustomMenuItem touchedItem) {

        String collId = ViewTypeImpl.getCollId(touchedItem.userViewId);

        String tagsviewId = ViewTypeImpl.collViewId("", collId, ViewTypeImpl.ViewType_TagsList);
        MenuControl tagsControl = _controls.findByViewId(tagsviewId);

        tagsControl.setCollapsedState((tagsControl.info.collapsed == 1) ? 0 : 1);
        reloadTagsItems_(collId, true, true);

        makeMenuItemsVisible_(tagsControl);
    }

    /**
     * Rebuilds the tag rows of one collection, always clearing the children first. A collapsed
     * group or a collection without tags keeps none, and in those cases the list is flattened only
     * when both fromTouch and reload are set, so the removed rows disappear. Otherwise each tag
     * becomes a row sorted by its index in tagsGet's order, and the list is flattened when reload
     * is set.
     */
    public void reloadTagsItems_(String collId, boolean reload, boolean fromTouch) {

        try {
            String tagsviewId = ViewTypeImpl.collViewId("", collId, ViewTypeImpl.ViewType_TagsList);
            MenuControl tagsControl = _controls.findByViewId(tagsviewId);

            if (tagsControl == null || tagsControl.info == null)
                return;

            tagsControl.clearChilds();

            if (tagsControl.info.collapsed == 1) {
                if(fromTouch && reload)
                    reloadAllItems_();
                return;
            }

            Vector<RCJSONObject> tags = ItemTagsObject.tagsGet(collId, false);
            if (tags.size() == 0) {
                if(fromTouch && reload)
                    reloadAllItems_();
                return;
            }

            boolean webOnlyColl = CollectionObject.webOnly(collId);

            for (int i = 0, size = tags.size(); i < size; i++) {

                RCJSONObject tag = tags.get(i);

                String name = tag.stringForKey("name");
                // Tag rows use the web-only tag view type for web-only collections and the plain
                // one otherwise, each keyed by the tag's id.
                String viewid = ViewTypeImpl.collSubViewId("", collId, !webOnlyColl ? ViewTypeImpl.ViewType_Tags : ViewTypeImpl.ViewType_WebOnlyTags, tag.stringForKey("id"));

                MenuControl.Info item = new MenuControl.Info();
                item.title = name;
                item.viewid = viewid;
                item.menuicon = "tag_solid";
                item.addactivity = 0;
                item.remove = 0;
                item.sort = i;
                item.hideempty = 0;

                appendChildMenuItem_(item, tagsControl, false);
            }

            if (reload)
                reloadAllItems_();
        }catch(Exception e){
            MainActivity.sentryError(e);
        }
    }

    /**
     * Attaches info below parent with the row listener; a null parent gives null.
     */
    protected MenuControl appendChildMenuItem_(MenuControl.Info info, MenuControl parent, boolean adjust){

        if(parent == null)
            return null;

        MenuControl control = parent.addControl(info, _menuListener, adjust, false);
        return control;
    }

    /**
     * Returns the on-screen row for a view id, or null. The node must exist somewhere in the tree,
     * and its row must be among the ListView's current child views. Those are only the rows laid
     * out on screen, so a row scrolled out of view gives null.
     */
    public View getMenuItem(String viewid){

        MenuControl item = _controls.findByViewId(viewid, true);
        if(item == null) return null;

        ListView list = MainActivity.main().findViewById(R.id.leftmenu_list);
        if(list == null) return null;

        int count= list.getChildCount();
        for(int i= 0; i < count; i++){

            View child = list.getChildAt(i);
            if(child instanceof CustomMenuItem){

                CustomMenuItem menuItem = (CustomMenuItem)child;
                if(menuItem.userMenuDef == null || menuItem.userMenuDef.viewid == null)
                    continue;

                if(menuItem.userMenuDef.viewid.equals(viewid))
                    return child;
            }
        }
        return null;
    }


    /**
     * Trims a group to a user-set maximum by repeatedly dropping the child at index 0 along with
     * its persisted entry. Only group types 14 and 27 have a limit, read from sett_search_items
     * and sett_imported_items; 0 or less means no limit. Example: a limit of 3 with 5 children
     * removes index 0 twice.
     */
    private void limitMenuItems_(MenuControl group, int type){

        int maxItems = 0;
        if(type == 14){
            maxItems = Settings.Companion.getUserInt("sett_search_items", 0, Settings.Companion.getUserId(), false);
        }else if(type == 27){
            maxItems = Settings.Companion.getUserInt("sett_imported_items", 0, Settings.Companion.getUserId(), false);
        }

        if (maxItems <= 0)
            return;

        while(group.controlSize() > maxItems){

            MenuControl item = group.controlAt(0);
            if (item == null) return;

            if(item.info.viewid != null){
                _persistentMenuItems.removeObjectForKey(item.info.viewid);
            }
            group.removeChildAt(0);
        }
    }
    /**
     * Finds the group by view id and uses that id's view type to choose the limit.
     */
    private void limitMenuItems(String group){

        MenuControl item = _controls.findByViewId(group);
        if (item == null) return;

        limitMenuItems_(item, ViewTypeImpl.viewType(group));
    }


    /**
     * Attaches under the node whose view id is viewid, and returns null when that parent is not in
     * the tree. With reload set, the list is flattened right away.
     */
    private MenuControl appendMenuItem_(MenuControl.Info item, String viewid, boolean reload){

        MenuControl parent = _controls.findByViewId(viewid);
        if(parent == null) return null;

        MenuControl control = parent.addControl(item, _menuListener, true, false);
        if(reload)
            reloadAllItems_();
        return control;
    }

    /**
     * Renames a row in the tree and on screen. If the row is persisted, both its "title" and
     * "search" are rewritten, so a restored search row keeps the new text. Null or empty titles
     * are ignored.
     */
    public void updateMenuTitle_(String title, String viewid){

        if(title == null || title.length() == 0)
            return;

        synchronized (_controlsLock) {
            MenuControl item = _controls.findByViewId(viewid, true);
            if (item != null) {
                item.renameMenu(title);
                updateVisibleMenuItem_(item, false, true, false, false);
            }

            RCJSONObject cachedItem = _persistentMenuItems.jsonObjectFor(viewid);
            if (cachedItem != null && cachedItem.valid()) {
                cachedItem.putObject("title", title);
                cachedItem.putObject("search", title);

                _persistentMenuItems.putObject(viewid, cachedItem);
                storeMenuState();
            }
        }
    }

    /**
     * Handles menu:reload. A null info, the string "*" or a one-element array holding "*" rebuilds
     * the menu, but only the "*" forms clear the tree first. Anything else is treated as
     * collection ids. Example: new String[]{"a","b"} goes to updateCollectionItems_, while null
     * rebuilds without clearing.
     */
    private void reloadItems_(Object info){

        // A "*" (or a single "*" entry) rebuilds the whole menu
        boolean adjust = false;
        if(info != null){
            if(info instanceof String[]){
                String[] toReload = (String[])info;
                if(toReload.length == 1 && toReload[0].equals("*"))
                    adjust = true;
            }else if(info instanceof String){
                String toReload = (String)info;
                if(toReload.equals("*"))
                    adjust = true;
            }
        }
        if(info == null || adjust)
            createMenuControl_(adjust, false);
        else {
            updateCollectionItems_(info);
        }
    }

    /**
     * Handles menu:disable. It takes one collection id, either a String or the first element of a
     * Vector, builds that collection's view id with mType and disables the row, clearing its
     * children when remove is true. Other info types are ignored, and an id with no row changes
     * nothing.
     */
    private void disableMenuItems_(Object info, int mType, Boolean remove){

        if(info == null) return;

        String toReload = null;
        if(info instanceof String){
            toReload = (String)info;
        }else if(info instanceof Vector){
            Vector<String> ids = (Vector<String>)info;
            if(ids.size() > 0)
                toReload = ids.get(0);
        }else
            return;

        if(toReload != null){
            String viewId = ViewTypeImpl.collViewId("", toReload, mType);
            MenuControl item = _controls.findByViewId(viewId, true);
            if(item != null) {
                item.info.enabled = 0;
                if(remove != null && remove)
                    item.clearChilds();
                reloadAllItems_();
            }
        }
    }

    /**
     * Applies a list, smart list, tag or collection change. info is a single id or an array whose
     * first element is used. The collection id is read from the id as a view id, else taken from
     * SyncedObject.collId, else the id itself. List types switch to their web-only variants for
     * web-only collections. With adjust set, a list change only renames that one row; otherwise
     * the collection's list group is rebuilt.
     */
    public void reloadMenuItems_(Object info, int mType, boolean visible, boolean adjust){

        if(info == null) return;

        String toReload = null;
        if(info instanceof String){
            toReload = (String)info;
        }else if(info instanceof String[]){
            String[] menus = (String[])info;
            if(menus.length > 0)
                toReload = menus[0];
        }
        if(toReload== null) return;

        String info_ = ViewTypeImpl.getCollId(toReload);
        if(info_ == null){
            info_ = SyncedObject.collId(toReload);
            if(info_ == null) info_ = toReload;
        }

        String collId = info_;

        boolean webOnly = CollectionObject.webOnly(collId);
        if(webOnly && mType == ViewTypeImpl.ViewType_CollList){
            mType = ViewTypeImpl.ViewType_WebOnlyCollList;
        }else if(webOnly && mType == ViewTypeImpl.ViewType_CollSmartList){
            mType = ViewTypeImpl.ViewType_WebOnlyCollSmartList;
        }

        // A collection change rebuilds the user library when the id is the user's, and the shared
        // libraries otherwise.
        if(mType == ViewTypeImpl.ViewType_Collection) {
            if(Settings.Companion.getUserId().equals(collId))
                createUserLibrary_();
            else
                createSharedLibraries_();
            if (visible)
                reloadAllItems_();
        }
        else if(mType == ViewTypeImpl.ViewType_CollList) {
            if(!adjust)
                addListItems_(collId, ViewTypeImpl.ViewType_CollList, visible);
            else {
                CollectionListObject list = CollectionListObject.listForId(toReload, 0);
                if(list != null) {
                    String viewId = ViewTypeImpl.collSubViewId("", collId, ViewTypeImpl.ViewType_CollList, toReload);
                    updateMenuTitle_(list.getObjectValue("name"), viewId);
                }
            }
        }
        else if(mType == ViewTypeImpl.ViewType_CollSmartList) {
            if(!adjust)
                addListItems_(collId, ViewTypeImpl.ViewType_CollSmartList, visible);
            else {
                CollectionSmartListObject list = CollectionSmartListObject.listForId(toReload, 0);
                if(list != null) {
                    String viewId = ViewTypeImpl.collSubViewId("", collId, ViewTypeImpl.ViewType_CollSmartList, toReload);
                    updateMenuTitle_(list.getObjectValue("name"), viewId);
                }
            }
        }
        else if(mType == ViewTypeImpl.ViewType_WebOnlyCollList) {
            if(!adjust)
                addListItems_(collId, ViewTypeImpl.ViewType_WebOnlyCollList, visible);
            else {
                CollectionListObject list = CollectionListObject.listForId(toReload, 0);
                if(list != null) {
                    String viewId = ViewTypeImpl.collSubViewId("", collId, ViewTypeImpl.ViewType_WebOnlyCollList, toReload);
                    updateMenuTitle_(list.getObjectValue("name"), viewId);
                }
            }
        }
        else if(mType == ViewTypeImpl.ViewType_WebOnlyCollSmartList) {
            if(!adjust)
                addListItems_(collId, ViewTypeImpl.ViewType_WebOnlyCollSmartList, visible);
            else {
                CollectionSmartListObject list = CollectionSmartListObject.listForId(toReload, 0);
                if(list != null) {
                    String viewId = ViewTypeImpl.collSubViewId("", collId, ViewTypeImpl.ViewType_WebOnlyCollSmartList, toReload);
                    updateMenuTitle_(list.getObjectValue("name"), viewId);
                }
            }
        }
        else if(mType == ViewTypeImpl.ViewType_Tags) {
            // A tag change always rebuilds the tag rows and flattens the list.
            reloadTagsItems_(collId, true, false);
        }
    }

    /**
     * Builds the whole menu: the user library, then the shared libraries, then a flatten and a
     * UI-thread call to onMenuReady. With full set, the tree is cleared first. A destroyed
     * activity stops the build between steps, and an exception goes to sentryError, in which case
     * onMenuReady is not posted.
     */
    protected void createMenuControl_(boolean full, boolean toggleBusy){

        if(full)
            _controls.clearAll();

        if(MainActivity.main() == null)
            return;

        if(toggleBusy)
            setMenuBusy(true);

        try{

            // User Menus
            createUserLibrary_();
            if(MainActivity.isMainDestroyed())
                return;

            // Shared libraries
            createSharedLibraries_();
            if(MainActivity.isMainDestroyed())
                return;

            reloadAllItems_();

            if(toggleBusy)
                setMenuBusy(false);

            // onMenuReady is posted only after a flatten that did not throw, and is skipped once
            // the activity is destroyed.
            MainActivity.main().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        if(MainActivity.isMainDestroyed())
                            return;

                        MainActivity.main().onMenuReady();
                    }catch (Exception e){
                        MainActivity.sentryError(e);
                    }
                }
            });

            return;

        }catch (Exception e){
            MainActivity.sentryError(e);
        }
    }

    /**
     * Runs the row update directly when on the UI thread. Otherwise it posts the update, which
     * takes _controlsLock on the UI thread before touching the tree.
     */
    private void updateVisibleMenuItem_(final MenuControl item,
                                       final boolean updateActivity,
                                       final boolean updateTitle,
                                       final boolean updateSelection,
                                       final boolean updateCollapse){
        if(Looper.getMainLooper().isCurrentThread()){
            updateVisibleMenuItemFn_(item, updateActivity, true, updateSelection, updateCollapse);
        }else{
            MainActivity.main().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (_controlsLock) {
                        updateVisibleMenuItemFn_(item, updateActivity, true, updateSelection, updateCollapse);
                    }
                }
            });
        }
    }

    /**
     * Scans only the laid-out rows of the list and updates the one whose view id matches the node.
     * Rows off screen pick up changes when getView binds them again.
     */
    private void updateVisibleMenuItemFn_(final MenuControl menuItem,
                                          final boolean updateActivity,
                                          final boolean updateTitle,
                                          final boolean updateSelection,
                                          final boolean updateCollapse){

        ListView list = MainActivity.main().findViewById(R.id.leftmenu_list);
        if(list == null) return;

        MenuControl item = menuItem;
        int count= list.getChildCount();
        for(int i= 0; i < count; i++){

            View child = list.getChildAt(i);
            if(child instanceof CustomMenuItem){

                CustomMenuItem menuItem_ = (CustomMenuItem)child;
                if(item.info.viewid.equals(menuItem_.userViewId)){

                    if(updateActivity)
                        item.updateActivityIndicator(menuItem_.userViewId, menuItem_);
                    if(updateSelection)
                        menuItem_.updateHighlight(_activeListItem);
                    if(updateTitle)
                        menuItem_.setMenuTitle(item.info.title);
                }
            }
        }
    }

    /**
     * Stores the busy flag on the node, then lets the node update the indicator of each visible
     * row, passing each row's own view id.
     */
    private void updateBusy_(boolean busy, final MenuControl menuItem){

        menuItem.animating = busy;

        ListView list = MainActivity.main().findViewById(R.id.leftmenu_list);
        if(list == null) return;

        MenuControl item = menuItem;
        int count= list.getChildCount();
        for(int i= 0; i < count; i++){

            View child = list.getChildAt(i);
            if(child instanceof CustomMenuItem){

                CustomMenuItem menuItem_ = (CustomMenuItem)child;
                item.updateActivityIndicator(menuItem_.userViewId, menuItem_);
            }
        }
    }

    /**
     * Highlights the active row. The work always runs on the UI thread under _listedItemsLock, and
     * is posted there when called from another thread.
     */
    public void adjustButtons(final String active){

        MainActivity main = MainActivity.main();
        if(Looper.getMainLooper().isCurrentThread()){
            synchronized (_listedItemsLock) {
                adjustButtons_(active);
            }
        }else{
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (_listedItemsLock) {
                        adjustButtons_(active);
                    }
                }
            });
        }
    }

    /**
     * Stores active in the static field first, so rows bound later by getView are highlighted
     * correctly even if this pass finds no list. When the list is missing, the pass is retried
     * after 10 ms through _adjustRunnable.
     */
    private void adjustButtons_(final String active) {

        _activeListItem = active;

        MainActivity main = MainActivity.main();
        if(Looper.getMainLooper().isCurrentThread()){

            ListView list = main.findViewById(R.id.leftmenu_list);
            if(list == null){
                _menuHandler.postDelayed(_adjustRunnable, 10);
                return;
            }

            int count= list.getChildCount();
            for( int i= 0; i < count; i++){

                View child = list.getChildAt(i);
                if(child instanceof CustomMenuItem){

                    ((CustomMenuItem) child).updateHighlight(active);
                }
            }
        }else{
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (_listedItemsLock) {

                        ListView list = main.findViewById(R.id.leftmenu_list);
                        if (list == null) {
                            _menuHandler.postDelayed(_adjustRunnable, 10);
                            return;
                        }

                        int count = list.getChildCount();
                        for (int i = 0; i < count; i++) {

                            View child = list.getChildAt(i);
                            if (child instanceof CustomMenuItem) {

                                ((CustomMenuItem) child).updateHighlight(active);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Clears a row's busy indicator on the UI thread. Null ids and ids with no row are ignored.
     */
    public void hideSyncProgress(final String collview) {

        if(collview == null) return;

        MainActivity.main().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                synchronized (_controlsLock) {
                    MenuControl item = _controls.findByViewId(collview, true);
                    if (item == null) return;

                    updateBusy_(false, item);
                }
            }
        });
    }

    /**
     * Sets a row's busy indicator on the UI thread. Ids with no row are ignored.
     */
    public void showSyncProgress(final String collview) {

        MainActivity.main().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                synchronized (_controlsLock) {
                    MenuControl item = _controls.findByViewId(collview, true);
                    if (item == null) return;

                    updateBusy_(true, item);
                }
            }
        });
    }

    /**
     * Shows and animates, or stops and hides, the menu-wide busy indicator on the UI thread,
     * unless the activity is destroyed.
     */
    private void setMenuBusy(final boolean busy) {

        final MainActivity main = MainActivity.main();
        if(main == null) return;

        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!main.isDestroyed()) {
                    CustomSyncIndicatorView activity = main.findViewById(R.id.leftmenu_busy);
                    if(activity != null){
                        if(busy) {
                            activity.setVisibility(View.VISIBLE);
                            activity.startAnimate();
                        }else {
                            activity.stopAnimateNow();
                            activity.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }
    /**
     * Adds rows for the cached collections through addSharedMenuButtons_.
     */
    public void createSharedLibraries_(){

        long ts= System.currentTimeMillis();

        Vector<RCJSONObject> cacheObjects = CollectionObject.getAllCached(false, true, true, -1);

        addSharedMenuButtons_(cacheObjects);
    }

    /**
     * Adds the user's top-level rows with fixed sort values: Notifications 0, the discover header
     * 1, Shared and Search 2, Recommendations 3, the papers header 4 and the library 5. Saved
     * collapse states come from collCollapsed under "extshare", "search" and the user id. It then
     * replays persisted rows and trims the search and shared groups to their limits.
     */
    protected void createUserLibrary_(){

        String userId = Settings.Companion.getUserId();
        MainActivity main = MainActivity.main();
        boolean writeEnabled = CollectionObject.canChange(userId);

        ///////////////////////////////
        // Notifications
        ///////////////////////////////
        String notsView = ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Notifications);

        MenuControl.Info item = new MenuControl.Info();
        item.title = main.getString(R.string.menu_nots);
        item.viewid = notsView;
        item.menuicon = "notifications_regular";
        item.addactivity= 0;
        item.remove= 0;
        item.sort= 0;
        item.hideempty= 1;

        item.collapse = notsView;
        item.collapsed = 0;
        item.autoHideOnMaxChilds = 3;

        // The notifications group starts open (collapsed 0) and is added without a row listener.
        MenuControl notsControl = _controls.addControl(item, null, true, false);


        ///////////////////////////////
        // Discover
        ///////////////////////////////
        String discoverItem = ViewTypeImpl.collSubViewId("", "", ViewTypeImpl.ViewType_DiscoverHeader, "");

        MenuControl.Info headerItem = new MenuControl.Info();
        headerItem.title = main.getResources().getString(R.string.provider_discover);
        headerItem.viewid = discoverItem;
        headerItem.style = "header";
        headerItem.enabled = 0;
        headerItem.sort = 1;

        item = headerItem;
        _controls.addControl(item, _menuListener, true, false);

        ///////////////////////////////
        // Shared
        ///////////////////////////////
        String sharedView = ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Shared);

        item = new MenuControl.Info();
        item.title = MainActivity.main().getString(R.string.menu_shared);
        item.viewid = sharedView;
        item.menuicon = "shared_regular";
        item.addactivity= 0;
        item.remove= 0;
        item.sort= 2;
        item.hideempty= 1;

        int collapsed = CollectionObject.collCollapsed("extshare") ? 1 : 0;
        item.collapse = sharedView;
        item.collapsed = collapsed;

        MenuControl shared = _controls.addControl(item, _menuListener, true, true);

        ///////////////////////////////
        // Search
        ///////////////////////////////
        String searchView = ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_SearchProviderChoose);

        item = new MenuControl.Info();
        item.title = main.getResources().getString((R.string.menu_search));
        item.viewid = searchView;
        item.menuicon = "search_plus_regular";
        item.addactivity= 1;
        item.sort= 2;
        // Search and Recommendations are enabled only when the user's collection can be changed.
        item.enabled= (writeEnabled ? 1 : 0);

        collapsed = CollectionObject.collCollapsed("search") ? 1 : 0;
        item.collapse = searchView;
        item.collapsed = collapsed;
        item.collapseShown = false;

        MenuControl search = _controls.addControl(item, _menuListener, true, true);

        ///////////////////////////////
        // Recommendations
        ///////////////////////////////
        String recommView = ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Recomendations);

        item = new MenuControl.Info();
        item.title = main.getResources().getString(R.string.menu_recomm);
        item.viewid = recommView;
        item.menuicon = "recommend_regular";
        item.addactivity= 1;
        item.sort= 3;
        item.enabled= (writeEnabled ? 1 : 0);

        MenuControl recommMenu = _controls.addControl(item, _menuListener, true, true);

        ///////////////////////////////
        // Papers
        ///////////////////////////////
        headerItem = new MenuControl.Info();
        String myPapersTitle = main.getResources().getString(R.string.menu_headerall);
        headerItem.title = myPapersTitle;
        headerItem.viewid = ViewTypeImpl.collSubViewId("", "", ViewTypeImpl.ViewType_LibraryHeader, "");
        headerItem.style = "header";
        headerItem.enabled= 0;
        headerItem.sort= 4;
        item = headerItem;
        _controls.addControl(item, _menuListener, true, false);

        collapsed = CollectionObject.collCollapsed(userId) ? 1 : 0;

        String libraryView = ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Collection);

        item = new MenuControl.Info();
        item.title = main.getResources().getString(R.string.menu_allpapers);
        item.viewid = libraryView;
        item.menuicon = "library_solid";
        item.addactivity= 1;
        item.sort= 5;

        item.collapsed = collapsed;
        item.collapse = libraryView;
        MenuControl papers = _controls.addControl(item, _menuListener, true, false);

        // The fixed children are added at once, but the lists only when the library is open.
        // fullyLoaded records whether the lists were included, and itemActionCollapse checks it on
        // the next open.
        addUserMenuItemsChilds(userId, papers, libraryView, collapsed != 0);
        papers.fullyLoaded = (collapsed != 1);

        // Persisted rows are replayed after the fixed groups exist, because each one needs its
        // parent row to attach.
        addMenuItems_(userId, ViewTypeImpl.ViewType_OpenPdf);
        addMenuItems_(userId, ViewTypeImpl.ViewType_MatchPdf);

        addMenuItems_(userId, ViewTypeImpl.ViewType_SearchProviderList);
        addMenuItems_(userId, ViewTypeImpl.ViewType_ShareWebSearch);

        addMenuItems_(userId, 25);
        addMenuItems_(userId, ViewTypeImpl.ViewType_Notification);

        // Trimming after the replay keeps the restored search and share groups within their
        // limits.
        limitMenuItems(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_SearchProviderChoose));
        limitMenuItems(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Shared));
    }

    /**
     * Adds the library's children: Recent 1, Opened PDFs 2, Favorites 3 and Tags 4, then smart
     * lists and lists when hidden is false. The PDF group starts collapsed, with
     * autoHideOnMaxChilds taken from sett_pdf_items (default 10).
     */
    private void addUserMenuItemsChilds( String userId, MenuControl papers, String collapse, boolean hidden ) {

        MainActivity main = MainActivity.main();

        ///////////////////////////////
        // Recent
        ///////////////////////////////
        String recentView = ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Recents);

        MenuControl.Info item = new MenuControl.Info();
        item.title = main.getResources().getString(R.string.menu_recread);
        item.viewid = recentView;
        item.menuicon = "recent_regular";
        item.sort= 1;
        papers.addControl(item, _menuListener, true, false);

        ///////////////////////////////
        // PDF
        ///////////////////////////////
        String pdfView = ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_OpenPdfsLists);
        int maxPDFs = Settings.Companion.getUserInt("sett_pdf_items", 10, Settings.Companion.getUserId(), false);

        item = new MenuControl.Info();
        item.title = main.getResources().getString(R.string.menu_openedpdfs);
        item.viewid = pdfView;
        item.menuicon = "itempdf_regular";
        item.sort= 2;

        item.collapse = pdfView;
        item.collapsed = 1;
        item.hideempty = 0;
        item.autoHideOnMaxChilds = maxPDFs;
        papers.addControl(item, _menuListener, true, false);

        ///////////////////////////////
        // Favourites
        ///////////////////////////////
        String favoView = ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Favorites);

        item = new MenuControl.Info();
        item.title = main.getResources().getString(R.string.menu_favorit);
        item.viewid = favoView;
        item.menuicon = "flagged_solid";
        item.sort= 3;
        papers.addControl(item, _menuListener, true, false);

        ///////////////////////////////
        // Tags
        ///////////////////////////////
        String tagsView = ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_TagsList);
        item = new MenuControl.Info();
        item.title = main.getResources().getString(R.string.menu_tags);
        item.viewid = tagsView;
        item.menuicon = "tag_solid";
        item.sort= 4;

        // The tags row stores the library's view id as its collapse key and starts collapsed. Taps
        // toggle it through touchedTags_ rather than through the queued toggle.
        item.collapse = collapse;
        item.collapsed = 1;
        item.hideempty = 0;

        papers.addControl(item, _menuListener, true, false);

        ///////////////////////////////
        // Lists
        ///////////////////////////////
        if( !hidden){

            addListItems_(userId, ViewTypeImpl.ViewType_CollSmartList, false);
            addListItems_(userId, ViewTypeImpl.ViewType_CollList, false);
        }
    }

    /**
     * Lays out three sections from the cached collections, sharing one running sort value that
     * starts at 100: the user's organization, external shared libraries and archived ones. A
     * collection joins the first two only when "shared" is true and its status is missing or
     * "active". It goes to the organization section when its organization_id (-1 when missing)
     * equals the user's, and to the external section otherwise. Each header is added only when its
     * first member appears.
     */
    public void addSharedMenuButtons_(Vector<RCJSONObject> objects ) {

        // Init
        String sharedId = "shared";

        ///////////////////////////////
        // Organization
        ///////////////////////////////
        int sort = 100;

        int orgId = Settings.Companion.organizationId();
        boolean isFirstShared = true;

        String shareGroupViewId = ViewTypeImpl.collSubViewId("", sharedId, ViewTypeImpl.ViewType_LibraryHeader, "");
        MainActivity main = MainActivity.main();

        String sharegroupTitle = Settings.Companion.organizationName();
        if(sharegroupTitle == null || sharegroupTitle.length() == 0) {
            sharegroupTitle = main.getString(R.string.sharegroup_header_title);
        }else{
            sharegroupTitle = sharegroupTitle.toUpperCase();
        }

        MenuControl.Info headerItem = new MenuControl.Info();
        headerItem.title = sharegroupTitle;
        headerItem.viewid = shareGroupViewId;
        headerItem.style = "header";
        headerItem.enabled= 0;
        headerItem.sort= sort;

        // Example with organization 7 and collections A (org 7), B (org 3) and C (archived):
        // header 100, discover 101, search 102, A 103, external header 104, B 105, archive group
        // 106, C 107.
        sort ++;
        MenuControl.Info mainItem = null;

        for (RCJSONObject collection: objects){

            final String collId = collection.stringForKey("id");
            final String title = collection.stringForKey("name");
            Integer orgId_ = collection.numberForKey("organization_id");
            Boolean shared = collection.booleanForKey("shared");
            if(shared == null || !shared)
                continue;

            int organizationId = orgId_ == null ? -1 : orgId_.intValue();
            String name = title == null ? "" : title;

            String status = collection.stringForKey("status");
            if( status != null && !status.equals("active"))
                continue;

            if( organizationId != orgId ) continue;

            if(isFirstShared ){

                _controls.addControl(headerItem, _menuListener, true, false);

                // Discover and organization-search rows are added only for an organization id
                // above 0.
                if(orgId > 0){

                    String discoverView = ViewTypeImpl.collViewId("", sharedId, ViewTypeImpl.ViewType_OrganizationPage);

                    mainItem = new MenuControl.Info();
                    mainItem.title = main.getString(R.string.organization_menu_discover);
                    mainItem.viewid = discoverView;
                    mainItem.menuicon = "organization_regular";
                    mainItem.sort= sort++;

                    MenuControl discoverItem = _controls.addControl(mainItem, _menuListener, true, false);

                    String searchView = ViewTypeImpl.collViewId("", "shared", ViewTypeImpl.ViewType_SearchProviderChoose);

                    mainItem = new MenuControl.Info();
                    mainItem.title = main.getString((R.string.menu_search));
                    mainItem.viewid = searchView;
                    mainItem.menuicon = "search_plus_regular";
                    mainItem.addactivity= 1;
                    mainItem.sort= sort++;

                    boolean orgCollapsed = CollectionObject.collCollapsed("orgsearch");
                    mainItem.collapse = searchView;
                    mainItem.collapsed = orgCollapsed ? 1 : 0;
                    mainItem.collapseShown = false;

                    MenuControl searchControl = _controls.addControl(mainItem, _menuListener, true, false);
                }

                isFirstShared = false;
            }
            addLibraryMenuItems_(collId, name, _controls, sort++);
        }

        // Org-search rows are restored and trimmed only when the user belongs to an organization.
        if(Settings.Companion.organizationId() > 0) {

            addMenuItems_("shared", ViewTypeImpl.ViewType_WebOnlyOrgSearch);

            limitMenuItems(ViewTypeImpl.collViewId("", "shared", ViewTypeImpl.ViewType_SearchProviderChoose));
        }

        ///////////////////////////////
        // External
        ///////////////////////////////
        String externSearchId = "extern";
        String externTitle= ViewTypeImpl.collSubViewId("", externSearchId, ViewTypeImpl.ViewType_LibraryHeader, "");

        headerItem = new MenuControl.Info();
        headerItem.title = main.getResources().getString(R.string.organization_menu_external);
        headerItem.viewid = externTitle;
        headerItem.style = "header";
        // The external header takes a sort value even when no external library follows it.
        headerItem.sort= sort;
        headerItem.enabled= 0;

        sort ++;
        boolean externalCreated = false;
        for (RCJSONObject collection: objects) {

            final String collId = collection.stringForKey("id");
            final String title = collection.stringForKey("name");
            Integer orgId_ = collection.numberForKey("organization_id");
            Boolean shared = collection.booleanForKey("shared");
            if(shared == null || !shared)
                continue;

            int organizationId = orgId_ == null ? -1 : orgId_.intValue();
            String name = title == null ? "" : title;

            String status = collection.stringForKey("status");
            if( status != null && !status.equals("active"))
                continue;

            if( orgId == organizationId ) continue;

            if( !externalCreated ){
                _controls.addControl(headerItem, _menuListener, true, false);
                externalCreated = true;
            }
            addLibraryMenuItems_(collId, name, _controls, sort++);
        }

        String archiveId =  ViewTypeImpl.collSubViewId("", "archived", ViewTypeImpl.ViewType_LibraryArchived, "");
        CollectionObject.collCollapsed("archived");

        String title = main.getResources().getString(R.string.menu_archived);
        mainItem = new MenuControl.Info();
        mainItem.title = title;
        mainItem.menuicon = "archived_regular";
        mainItem.viewid = archiveId;

        mainItem.collapse = archiveId;
        mainItem.collapsed = 1;
        mainItem.sort= sort++;
        mainItem.hideempty= 1;

        boolean libraryItemsCreated = false;
        MenuControl archiveLayer = null;
        // Archived collections need status "archived" and no shared flag. They go under one group,
        // created with the first of them, which starts collapsed and has no row listener.
        for (RCJSONObject collection: objects) {

            final String collId = collection.stringForKey("id");
            final String title_ = collection.stringForKey("name");

            String name = title_ == null ? "" : title_;
            String status = collection.stringForKey("status");
            if( status == null || !status.equals("archived"))
                continue;

            if( !libraryItemsCreated ){
                archiveLayer = _controls.addControl(mainItem, null, true, false);
                libraryItemsCreated = true;
            }
            addLibraryMenuItemArchived_(collId, name, archiveLayer, sort++);
        }
    }

    /**
     * Adds one library row and its children. Web-only libraries get the web-only type and icon,
     * and are forced collapsed while the collection's "firstsync" setting is true (default true).
     * A library the user cannot read is added disabled with no children; for the others,
     * fullyLoaded records whether the lists were built.
     */
    public void addLibraryMenuItems_(String collId, String title, MenuControl reflis, int sort){

        boolean libraryWebOnly = CollectionObject.webOnly(collId);
        boolean excluded = !CollectionObject.canRead(collId);

        boolean hidden = CollectionObject.collCollapsed(collId);
        boolean firstSync = Settings.Companion.getUserBool("firstsync", true, collId,false);
        if(libraryWebOnly && firstSync )
            hidden = true;

        String papersView = ViewTypeImpl.collViewId("", collId, libraryWebOnly ? ViewTypeImpl.ViewType_WebOnlyColl : ViewTypeImpl.ViewType_Collection);

        MenuControl.Info item = new MenuControl.Info();
        item.title = title;
        item.viewid = papersView;
        item.menuicon = libraryWebOnly ? "weblibrary_solid" : "sharelibrary_solid";
        item.addactivity= 1;
        item.sort= sort;
        item.collapsed = (hidden ? 1 : 0);

        item.collapse = papersView;
        item.enabled= excluded ? 0 : 1;
        item.webOnly= libraryWebOnly;

        MenuControl papers = reflis.addControl(item, _menuListener, true, false);
        if(excluded) return;

        addLibraryMenuItemsChilds_(collId, papers, papersView, hidden, libraryWebOnly);
        papers.fullyLoaded = (hidden != true);
    }

    /**
     * Uses the same child layout as the user library, with sorts 2 to 5 and web-only view types
     * for Recent, Favorites and the list groups when libraryWebOnly is set. Opened-PDF and match
     * rows of this collection are replayed at the end, whether or not the lists were built.
     */
    public void addLibraryMenuItemsChilds_(String collId, MenuControl papers, String collapse, boolean hidden, boolean libraryWebOnly){

        boolean firstSync = Settings.Companion.getUserBool("firstsync", true, collId,false);

        ///////////////////////////////
        // Recent
        ///////////////////////////////

        MainActivity main = MainActivity.main();

        String recentView = ViewTypeImpl.collViewId("", collId, libraryWebOnly ? ViewTypeImpl.ViewType_WebOnlyRecents : ViewTypeImpl.ViewType_Recents);

        MenuControl.Info item = new MenuControl.Info();
        item.title = main.getResources().getString(R.string.menu_recread);
        item.viewid = recentView;
        item.menuicon = "recent_regular";
        item.sort= 2;
        papers.addControl(item, _menuListener, true, false);

        ///////////////////////////////
        // PDF
        ///////////////////////////////
        String pdfView = ViewTypeImpl.collViewId("", collId, ViewTypeImpl.ViewType_OpenPdfsLists);
        // The PDF limit is read from the user's settings rather than the collection's, so every
        // library shares it.
        int maxPDFs = Settings.Companion.getUserInt("sett_pdf_items", 10, Settings.Companion.getUserId(), false);

        item = new MenuControl.Info();
        item.title = main.getResources().getString(R.string.menu_openedpdfs);
        item.viewid = pdfView;
        item.menuicon = "itempdf_regular";
        item.sort= 3;

        item.collapse = pdfView;
        item.collapsed = 1;
        item.hideempty = 0;
        item.autoHideOnMaxChilds = maxPDFs;
        papers.addControl(item, _menuListener, true, false);

        ///////////////////////////////
        // Favourites
        ///////////////////////////////
        String favoView = ViewTypeImpl.collViewId("", collId, libraryWebOnly ? ViewTypeImpl.ViewType_WebOnlyFavorites : ViewTypeImpl.ViewType_Favorites);

        item = new MenuControl.Info();
        item.title = main.getResources().getString(R.string.menu_favorit);
        item.viewid = favoView;
        item.menuicon = "flagged_solid";
        item.sort= 4;
        papers.addControl(item, _menuListener, true, false);

        ///////////////////////////////
        // Tags
        ///////////////////////////////
        String tagsView = ViewTypeImpl.collViewId("", collId, ViewTypeImpl.ViewType_TagsList);
        item = new MenuControl.Info();
        item.title = main.getResources().getString(R.string.menu_tags);
        item.viewid = tagsView;
        item.menuicon = "tag_solid";
        item.sort= 5;

        item.collapse = collapse;
        item.collapsed = 1;
        item.hideempty = 0;

        papers.addControl(item, _menuListener, true, false);

        ///////////////////////////////
        // Lists
        ///////////////////////////////
        if ( !hidden) {

            addListItems_(collId, libraryWebOnly ? ViewTypeImpl.ViewType_WebOnlyCollSmartList : ViewTypeImpl.ViewType_CollSmartList, false);
            addListItems_(collId, libraryWebOnly ? ViewTypeImpl.ViewType_WebOnlyCollList : ViewTypeImpl.ViewType_CollList, false);
        }
        addMenuItems_(collId, ViewTypeImpl.ViewType_OpenPdf);
        addMenuItems_(collId, ViewTypeImpl.ViewType_MatchPdf);
    }

    /**
     * Archived libraries get a disabled row with the plain collection type and no children.
     */
    public void addLibraryMenuItemArchived_(String collId, String title, MenuControl reflis, int sort){

        String papersView = ViewTypeImpl.collViewId("", collId, ViewTypeImpl.ViewType_Collection);

        MenuControl.Info item = new MenuControl.Info();
        item.title = title;
        item.viewid = papersView;
        item.menuicon = "sharelibrary_solid";
        item.addactivity= 1;
        item.sort= sort;

        item.enabled= 0;

        reflis.addControl(item, _menuListener, true, false);
    }

    /**
     * Flattens the tree into _listedItemsPrecache on the calling thread, then marks the menu
     * created and swaps the snapshot on the UI thread. Nothing is shown while the menu list is
     * absent, and a destroyed activity skips the flatten too.
     */
    public void reloadAllItems_(){

        MainActivity main = MainActivity.main();
        if(main.isDestroyed())
            return;

        _controls.reload("", _listedItemsPrecache);
        if(!Looper.getMainLooper().isCurrentThread()){
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ListView list = main.findViewById(R.id.leftmenu_list);
                    if(list == null)
                        return;

                    _initialCreated = true;
                    refresh();
                }
            });
        }else{
            ListView list = main.findViewById(R.id.leftmenu_list);
            if(list == null)
                return;
            _initialCreated = true;
            refresh();
        }
    }

    protected boolean created(){
        return _initialCreated;
    }

    /**
     * Merges repeated close requests: while one is pending, further calls are ignored, and the
     * runnable clears the flag after closing.
     */
    private boolean _menuclosePending = false;
    private Runnable _menucloseRunnable = new Runnable() {
        @Override
        public void run() {
            if( !MainActivity.isMainDestroyed() )
                MainActivity.main().closeMenu();
            _menuclosePending = false;
        }
    };

    /**
     * Closes the drawer after 50 ms, but only when the activity says it can be closed.
     */
    public void closeMenuAnimated(){
        if(!_menuclosePending){
            if(MainActivity.main().canCloseMenu()) {
                _menuclosePending = true;
                _menuHandler.postDelayed(_menucloseRunnable, 50);
            }
        }
    }

    /**
     * Builds the smart-list or list group of a collection from the database, accepting only the
     * four list view types. The collection's row, of web-only or plain type, must already be in
     * the tree; otherwise nothing happens. An existing group is emptied and refilled. A missing
     * one is created collapsed, with sort 7 for smart lists and 8 for lists, and
     * autoHideOnMaxChilds from sett_smartlists_items or sett_lists_items (default 10).
     */
    public void addListItems_(String collId, int viewType, boolean reload) {

        Vector<RCJSONObject> lists = null;

        if(viewType == ViewTypeImpl.ViewType_CollSmartList || viewType == ViewTypeImpl.ViewType_CollList ||
                viewType == ViewTypeImpl.ViewType_WebOnlyCollSmartList || viewType == ViewTypeImpl.ViewType_WebOnlyCollList){

            if(viewType == ViewTypeImpl.ViewType_CollSmartList || viewType == ViewTypeImpl.ViewType_WebOnlyCollSmartList)
                lists = CollectionSmartListObject.objectsInCollection(collId, false);
            else if(viewType == ViewTypeImpl.ViewType_CollList || viewType == ViewTypeImpl.ViewType_WebOnlyCollList)
                lists = CollectionListObject.objectsInCollection(collId, false, true);
            else
                return;
        }else{
            return;
        }

        // x numbers the top-level rows, so their sort values follow the order the database
        // returns.
        AtomicInteger x = new AtomicInteger(0);
        int count = lists.size();

        int smSubType = viewType == ViewTypeImpl.ViewType_WebOnlyCollList || viewType == ViewTypeImpl.ViewType_WebOnlyCollSmartList ? ViewTypeImpl.ViewType_WebOnlyColl : ViewTypeImpl.ViewType_Collection;
        MenuControl smartRoot  = _controls.findByCollection(collId, smSubType);

        if(smartRoot != null) {

            int listType = 0;
            if (viewType == ViewTypeImpl.ViewType_CollSmartList || viewType == ViewTypeImpl.ViewType_WebOnlyCollSmartList)
                listType = ViewTypeImpl.ViewType_CollAllSmartLists;
            else if (viewType == ViewTypeImpl.ViewType_CollList || viewType == ViewTypeImpl.ViewType_WebOnlyCollList)
                listType = ViewTypeImpl.ViewType_CollAllLists;
            else
                return;

            MenuControl smartControl = smartRoot.findByCollection(collId, listType);
            MainActivity main = MainActivity.main();

            if(smartControl == null) {

                int listLimit = Settings.Companion.getUserInt("sett_lists_items", 10, Settings.Companion.getUserId(), false);
                int smartListLimit= Settings.Companion.getUserInt("sett_smartlists_items", 10, Settings.Companion.getUserId(), false);

                boolean smart = viewType == ViewTypeImpl.ViewType_CollSmartList || viewType == ViewTypeImpl.ViewType_WebOnlyCollSmartList;

                String viewId = ViewTypeImpl.collViewId("", collId, smart ? ViewTypeImpl.ViewType_CollAllSmartLists : ViewTypeImpl.ViewType_CollAllLists);

                MenuControl.Info item = new MenuControl.Info();
                item.title = smart ? main.getString(R.string.menu_smartlists) : main.getString(R.string.menu_lists);
                item.viewid = viewId;
                item.menuicon = smart ? "smartlist_solid" : "list_solid";
                item.sort = smart ? 7 : 8;

                item.collapse = viewId;
                item.collapsed = 1;
                item.hideempty = 0;
                item.autoHideOnMaxChilds = smart ? smartListLimit : listLimit;

                smartControl = smartRoot.addControl(item, _menuListener, true, false);
            }else{
                smartControl.clearChilds();
            }

            for (int i = 0; i < count; i++) {

                RCJSONObject list = lists.get(i);
                String parent_id = list.stringForKey("parent_id");
                String listId = list.stringForKeySafe("id");

                // Only top-level lists are added here; nested lists come from
                // addListMenuItemChilds_ when their parent is open.
                if (parent_id != null && parent_id.length() > 0)
                    continue;

                int level = 0;
                String viewid = ViewTypeImpl.collSubViewId("", collId, viewType, listId);
                // Top-level rows sit at xoffset 20 and level 0.
                appendListMenuItem_(list, x, smartControl, 20, viewid, level, viewType);
            }

            // With reload set, the highlight is reapplied and the list flattened, so a created or
            // deleted list shows up at once.
            if(reload) {
                adjustButtons_(_activeListItem);
                reloadAllItems_();
            }
        }
    }

    /**
     * Adds the child lists of a list row, one level deeper and indented 10 further.
     * appendListMenuItem_ stored the row's own list id in parentid, so the query finds lists whose
     * parent_id is that id and that are not deleted, ordered by name ignoring case. Smart-list
     * types skip the query and add nothing. Example: a list at xoffset 20, level 0 gets children
     * at 30, level 1, and grandchildren at 40, level 2.
     */
    private void addListMenuItemChilds_(MenuControl group) {

        int level = group.info.level;
        String viewid = group.info.viewid;
        String parent_id = group.info.parentid;
        int vt = ViewTypeImpl.viewType(viewid);
        int xoffset = group.info.xoffset;

        boolean hardIgnore = vt == ViewTypeImpl.ViewType_CollSmartList || vt == ViewTypeImpl.ViewType_WebOnlyCollSmartList;
        Vector<RCJSONObject> children = new Vector<RCJSONObject>();

        AtomicInteger x = new AtomicInteger(0);
        level += 1;

        if(!hardIgnore) {

            children = SQLDB.lists().dictVals(new HashMap<String, Object>() {{
                put("parent_id", parent_id);
                put("deleted", 0);
            }}, listcolumns, new Vector<Object>() {{
                add("name COLLATE NOCASE");
            }});
        }

        for (int i = 0, size = children.size(); i < size; i++) {

            RCJSONObject child = children.get(i);
            if(child != null) {

                String listId = child.stringForKey("id");
                String collId = ViewTypeImpl.getCollId(viewid);

                Integer collapsed = child.numberForKey("collapsed");
                String childViewId = ViewTypeImpl.collSubViewId("", collId, vt, listId);
                // A missing collapsed value is stored as 0 on the child record.
                if(collapsed == null) collapsed = 0;
                child.putObject("collapsed", collapsed);

                appendListMenuItem_(child, x, group, xoffset + 10, childViewId, level, vt);
            }
        }
    }

    /**
     * Columns read for child lists: id, parent_id and name.
     */
    private Set<String> listcolumns = new HashSet<String>() {{
        add("id");
        add("parent_id");
        add("name");
    }};

    /**
     * Adds one list row and, when it has child lists and is not collapsed, recurses through
     * addListMenuItemChilds_. Sort values start at 10000 for view types 29 and 43 and at 100000
     * otherwise, plus the shared counter x. Example: the third top-level plain list gets 100002. A
     * list with neither a name nor $.json.name is skipped and does not advance x.
     */
    private void appendListMenuItem_(final RCJSONObject list,
                                     AtomicInteger x,
                                     MenuControl smartRoot,
                                     int xoffset,
                                     String menuId,
                                     int level,
                                     int viewType){

        String listId = list.stringForKey("id");
        // Collapse state is stored per list in user settings and defaults to 1, so lists with
        // children start collapsed.
        int collapsed = Settings.Companion.getUserInt("collapsed", 1, listId, false);

        int sortStart = 0;
        String drawable = null;
        boolean smart = viewType == 29 || viewType == 43;
        if(smart){
            sortStart = 10000;
            drawable = "smartlist_solid";
        }else{
            sortStart = 100000;
            drawable = "list_solid";
        }

        String title = list.stringForKey("name");
        if(title == null)
            title = (String)list.objectAtPath("$.json.name");

        if(title != null) {

            MenuControl.Info item = new MenuControl.Info();
            item.title = title;
            item.viewid = menuId;
            item.menuicon = drawable;
            item.addactivity= 0;
            item.sort= sortStart + x.get();
            item.remove= 0;
            item.xoffset = xoffset;
            item.level = level;
            item.parentid = listId;

            // Only non-smart lists are checked for children, and a list without children is never
            // collapsible.
            boolean hasChilds = smart ? false : SQLDB.lists().anyWithParent(listId);
            if(hasChilds) {
                String listViewId = menuId;
                item.collapse = listViewId;
                item.collapsed = collapsed;
            }else {
                item.collapsed = 0;
            }
            MenuControl listControl = appendChildMenuItem_(item, smartRoot, false);

            x.incrementAndGet();

            if(hasChilds){
                if(collapsed != 1)
                    addListMenuItemChilds_(listControl);
            }
        }
    }

    /**
     * Opens the settings popup from the more button. The second element of each entry is an action
     * name that matches a branch of the tool:action handler in _notListener: settings view, tips
     * overlay, support contact and training.
     */
    protected void touchedUserInfo(View v) {

        if (MainActivity.isMainDestroyed())
            return;
        if (v == null)
            return;

        String[] item1 = {"", "appSettings:", "tools_regular", "prop_settings", "NO"};
        String[] item2 = {"", "showTips:", "question_regular", "settings_suppport_tips", "NO"};
        String[] item3 = {"", "contactSupport:", "email_regular", "settings_suppport", "NO"};
        String[] item4 = {"", "trainingCenter:", "teacher_regular", "settings_training", "NO"};

        Vector prefs = new Vector<>();
        prefs.add(item1);
        prefs.add(item2);
        prefs.add(item3);
        prefs.add(item4);

        PrefsPopup popup = new PrefsPopup();
        popup.show(v, 3, prefs, "menu");
    }

    /**
     * Removes a notification row, found by its type among the user's notification view ids, on the
     * queue. State is stored and the list flattened only when a row was actually removed. A
     * missing type or a missing Notifications group does nothing.
     */
    public void removeNotification(final RCJSONObject jsonObject){

        _menuReloadQueue.execute(() -> {

            synchronized (_controlsLock) {
                Integer type = jsonObject.numberForKey("type");
                if (type == null) return;

                String viewId = ViewTypeImpl.collSubViewId("", Settings.Companion.getUserId(), ViewTypeImpl.ViewType_Notification, Integer.toString(type));
                String notsViewId = ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Notifications);

                MenuControl notsItem = _controls.findByViewId(notsViewId);
                if (notsItem == null)
                    return;

                if (notsItem.remove(viewId, false, _listedItemsPrecache)) {
                    _persistentMenuItems.remove(viewId);
                    storeMenuState();
                    reloadAllItems_();
                }
            }
        });
    }

    /**
     * Adds a notification row on the queue. type, title and action are required. overwrite
     * defaults to 0, and with 0 an existing row of the same type is kept. The row sorts by its
     * type and stores action as uri and data as search, which itemActionClick reads. persistent 1
     * makes the row non-removable; a missing or other value makes it removable. Example: action
     * "appupdate" with a URL in data opens that URL when tapped.
     */
    public void appendNotification(final RCJSONObject jsonObject){

        _menuReloadQueue.execute(() -> {

            synchronized (_controlsLock) {
                String title = jsonObject.stringForKey("title");
                String search = jsonObject.stringForKey("action");
                Integer persistent = jsonObject.numberForKey("persistent");
                Integer type = jsonObject.numberForKey("type");
                Integer overwrite = jsonObject.numberForKey("overwrite");
                String data = jsonObject.stringForKey("data");

                if (type == null || title == null || search == null)
                    return;

                if (overwrite == null)
                    overwrite = 0;

                String viewId = ViewTypeImpl.collSubViewId("", Settings.Companion.getUserId(), ViewTypeImpl.ViewType_Notification, Integer.toString(type));
                String notsViewId = ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Notifications);

                MenuControl notsItem = _controls.findByViewId(notsViewId);
                if (notsItem == null)
                    return;

                MenuControl exItem = notsItem.findByViewId(viewId, false);
                if (exItem != null && overwrite == 0)
                    return;

                MenuControl.Info item = new MenuControl.Info();
                item.title = title;
                item.viewid = viewId;
                item.menuicon = "notification_regular";
                item.sort = type;

                if (persistent != null)
                    item.remove = persistent == 1 ? 0 : 1;
                else
                    item.remove = 1;

                item.time = Helpers.dateNow();
                item.uri = search;
                item.search = data;

                // overwrite 1 is passed on to addControl, and the row is persisted only when
                // addControl returns a control.
                MenuControl ctrl = notsItem.addControl(item, _menuListener, true, overwrite == 1);
                if (ctrl != null) {

                    reloadAllItems_();
                    _persistentMenuItems.setObjectForKey(item.toRCJSON(), viewId);
                    storeMenuState();
                }
            }
        });
    }

    /**
     * Looks through persisted provider-list rows whose collection id starts with "search" for one
     * with the same provider and search text. The first such row whose stored search is null ends
     * the scan with null; a null search argument does the same.
     */
    public MenuControl.Info findSearchView(String search, int provider){

        synchronized (_controlsLock) {

            Iterator<String> keys = _persistentMenuItems.keys();
            while (keys.hasNext()) {
                String vm = keys.next();

                if (vm.equals("providerCounter"))
                    continue;

                RCJSONObject def = _persistentMenuItems.jsonObjectFor(vm);
                int vt = ViewTypeImpl.viewType(vm);
                String collId = ViewTypeImpl.getCollId(vm);
                if (vt == ViewTypeImpl.ViewType_SearchProviderList && collId.startsWith("search")) {

                    MenuControl.Info item = MenuControl.Info.fromRCJSON(def);
                    if (item.search == null || search == null)
                        return null;

                    if (item.provider == provider && item.search.equals(search))
                        return item;
                }
            }
            return null;
        }
    }

    /**
     * On the queue, asks the tree for rows matching predicate in collId and scrolls to the first
     * one found, if it is in the adapter's snapshot.
     */
    public void findAndMakeItemsVisible(String collId, String predicate, boolean expandColls){

        _menuReloadQueue.execute(() -> {

            MenuControl.ItemDef refs = new MenuControl.ItemDef();
            _controls.findMenuItems(collId, predicate, refs);
            if (refs.Start == null) return;

            synchronized (_listedItemsLock) {
                MenuControl item = _controls.findByViewId(refs.Start.viewid);
                if (item != null)
                    makeMenuItemsVisible_(item);
            }
        });
    }

    /**
     * Loads persisted rows and the sort counter from the user dict "menuitems" under "all"; an
     * empty or missing dict keeps the current state. It must run before the tree is built, because
     * addMenuItems_ replays from this map.
     */
    public void readMenuState(){
        RCJSONObject items = Settings.Companion.getUserDict("menuitems", new RCJSONObject(), "all", false);
        if(items == null || items.length() <= 0)
            return;

        _persistentMenuItems = items;
        providerCounter = _persistentMenuItems.getObjectInt("providerCounter");
    }

    /**
     * Writes the counter into the map, then saves the whole map, so the rows and the counter
     * always persist together.
     */
    protected void storeMenuState(){

        if(_persistentMenuItems != null){

            _persistentMenuItems.putObject("providerCounter", providerCounter);
            Settings.Companion.setUserDict("menuitems", _persistentMenuItems, "all", false);
        }
    }

    /**
     * Records a reading time per item in the static session map; a null or empty time removes the
     * item's entry.
     */
    public void storeItemTime(String itemId, String time){

        synchronized (_controlsLock) {

            if (time == null || time.length() == 0) {

                _pdfReaderSessions.remove(itemId);
            } else {

                RCJSONObject pdfSession = _pdfReaderSessions.jsonObjectFor(itemId);
                if (!pdfSession.valid())
                    pdfSession = new RCJSONObject();

                pdfSession.setObjectForKey(time, "time");
                _pdfReaderSessions.setObjectForKey(pdfSession, itemId);
            }
        }
    }

    /**
     * Returns the recorded time, or null when there is no valid session for the item.
     */
    public String storedItemTime(String itemId){

        synchronized (_controlsLock) {

            RCJSONObject itemDef = _pdfReaderSessions.jsonObjectFor(itemId);
            if (itemDef.valid())
                return itemDef.stringForKey("time");
            return null;
        }
    }

    /**
     * Returns the uri of a persisted row, or null when none is stored.
     */
    public String storedItemUri(String viewId){

        synchronized (_controlsLock) {

            RCJSONObject itemDef = _persistentMenuItems.jsonObjectFor(viewId);
            if (itemDef.valid())
                return itemDef.stringForKey("uri");
            return null;
        }
    }

    /**
     * The first persisted row whose uri matches decides the result. Without shared, any match
     * returns true. With shared, the result is true only when that row is a child of the user's
     * Shared group. Example: with shared set, a matching search row under the search chooser
     * returns false, even if a later share row also matches.
     */
    public boolean hasStoredItemUri(String uri, boolean shared){

        if(uri == null) return false;
        synchronized (_controlsLock) {

            Iterator<String> keys = _persistentMenuItems.keys();
            while (keys.hasNext()) {
                String vm = keys.next();

                if (vm.equals("providerCounter"))
                    continue;

                RCJSONObject def = _persistentMenuItems.jsonObjectFor(vm);
                String uri_ = def.stringForKey("uri");
                if(uri_ != null && uri_.equals(uri)){

                    if(shared){

                        String sharedId = ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Shared);

                        MenuControl control = _controls.findByViewId(sharedId);
                        if(control != null && control.findByViewId(vm) != null)
                            return true;
                        return false;
                    }else
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes a persisted row and flattens the list; the change reaches Settings with the next
     * storeMenuState.
     */
    public void removePersistentItem(String viewId){

        synchronized (_controlsLock) {

            if (_persistentMenuItems.has(viewId)) {

                _persistentMenuItems.removeObjectForKey(viewId);
                reloadAllItems_();
            }
        }
    }

    public boolean hasPersistentItem(String viewId){

        synchronized (_controlsLock) {
            return _persistentMenuItems.has(viewId);
        }
    }

    /**
     * Finds a document's row by building its view id from the document's collection, the type and
     * the document id.
     */
    public MenuControl.Info menuItemForDoc(String docId, int type){

        String collId = SyncedObject.collId(docId);
        String viewId = ViewTypeImpl.collSubViewId("", collId, type, docId);

        MenuControl control = _controls.findByViewId(viewId, true);
        if(control == null) return null;

        return control.info;
    }

    /**
     * Copies _listedItemsPrecache into a new _listedItemsLoaded and notifies the adapter, always
     * on the UI thread. The copy lets background flattens refill the precache without changing the
     * list the ListView is laying out. With no adapter, nothing happens.
     */
    protected void refresh(){

        if(Looper.getMainLooper().isCurrentThread()){

            if(_gridAdapter != null) {
                synchronized (_listedItemsLock){
                    _listedItemsLoaded = new Vector<MenuControl>();
                    _listedItemsLoaded.addAll(_listedItemsPrecache);
                }
                _gridAdapter.notifyDataSetChanged();
            }
        }else{

            final MainActivity main = MainActivity.main();
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(_gridAdapter != null) {
                        synchronized (_listedItemsLock){
                            _listedItemsLoaded = new Vector<MenuControl>();
                            _listedItemsLoaded.addAll(_listedItemsPrecache);
                        }
                        _gridAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Queues the first menu build. It requires a valid login and gives way when migrateV30 returns
     * true. The queued task marks the menu loaded, reads the persisted state and builds the tree
     * without clearing it.
     */
    public void startAppView(){
        synchronized (_controlsLock) {
            if (_menuLoaded)
                return;

            boolean valid = Settings.Companion.validateLogin();
            if (!valid)
                return;

            if (MigrationManager.migrateV30())
                return;

            _menuReloadQueue.execute(() -> {
                _menuLoaded = true;
                readMenuState();
                createMenuControl_(false, false);
            });
        }
    }

    /**
     * Jumps the list to its top without animation.
     */
    public void scrollToTop(boolean running) {

        ListView list = MainActivity.main().findViewById(R.id.leftmenu_list);
        if(list == null) return;

        list.scrollTo(0, 0);
    }

    /**
     * Sets a group's collapse state at once on the calling thread; with adjust, the flatten and
     * refresh follow on the queue. Unknown groups are ignored.
     */
    public void setCollapsedState(final String group, int state, boolean adjust){

        MenuControl item = _controls.findByViewId(group);
        if(item != null) {
            item.setCollapsedState(state);

            if(adjust){

                _menuReloadQueue.execute(() -> {
                    synchronized (_controlsLock) {
                        _controls.reload("", _listedItemsPrecache);
                    }
                    refresh();
                });
            }
        }
    }

    public void updateCollapseIcon(String viewid){

        MenuControl item = _controls.findByViewId(viewid);
        if(item != null)
            item.updateCollapseIcon();
    }

    /**
     * Routes broadcasts. tool:action runs popup actions right away. Work for menu:reload,
     * menu:disable, list, smartlist, tags and collection:update events is queued, the last four
     * under _controlsLock. Busy notifications go straight to showSyncProgress or hideSyncProgress,
     * which post to the UI thread.
     */
    Notifications.NotificationEntryListener _notListener = new Notifications.NotificationEntryListener(){
        @Override public void notification(Notifications.NotificationEntry entry, String name, Object info, HashMap<String, Object> params) {

            MainActivity main = MainActivity.main();
            if(params == null)
                params = new HashMap<String, Object>();
            // The action name comes from the "name" param, and only the four popup action names
            // are handled.
            if(name.equals("tool:action")){
                String actionName = (String)params.get("name");
                if(actionName != null && actionName.equals("appSettings:")){
                    activateViewForType(ViewTypeImpl.ViewType_SettingsMain);
                    closeMenuAnimated();
                }else if(actionName != null && actionName.equals("showTips:")){
                    HelpOverlay.defaultOverlay().showCurrent(true);
                }else if(actionName != null && actionName.equals("contactSupport:")){
                    main.displayMailComposerTo(main.getResources().getString(R.string.settings_support_uri), null, null, null, main.getResources().getString(R.string.settings_support_web));
                }else if(actionName != null && actionName.equals("trainingCenter:")){
                    main.displayMailComposerTo(null, null, null, null, main.getResources().getString(R.string.settings_training_web));
                }
            }
            if(name.equals("menu:reload")) {//reload
                _menuReloadQueue.execute(() -> {
                    reloadItems_(info);
                });
            }else if(name.equals("menu:disable")) {
                // params is captured in a final local so the queued task can read "clear". A
                // missing key passes null, which keeps the children.
                final HashMap<String, Object> disableParams = params;
                _menuReloadQueue.execute(() -> {
                    Boolean remove = disableParams.containsKey("clear")? (Boolean)disableParams.get("clear") : null;
                    disableMenuItems_(info, ViewTypeImpl.ViewType_Collection, remove);
                });
            }else if(name.startsWith("list:")){

                _menuReloadQueue.execute(() -> {
                    synchronized (_controlsLock){
                        // The event name picks the mode: update renames the row, create and delete
                        // rebuild the group and show it, and any other list event rebuilds the
                        // group without flattening. Example: list:create gives adjust false and
                        // visible true.
                        boolean adjust = name.startsWith("list:update");
                        boolean created = name.startsWith("list:create");
                        boolean visible = name.startsWith("list:delete")| created;
                        reloadMenuItems_(info, ViewTypeImpl.ViewType_CollList, visible, adjust);
                    }
                });
            }else if(name.startsWith("smartlist:")){

                _menuReloadQueue.execute(() -> {
                    synchronized (_controlsLock){
                        // Same modes as the list events, applied to smart-list rows.
                        boolean adjust = name.startsWith("smartlist:update");
                        boolean created = name.startsWith("smartlist:create");
                        boolean visible = name.startsWith("smartlist:delete")| created;
                        reloadMenuItems_(info, ViewTypeImpl.ViewType_CollSmartList, visible, adjust);
                    }
                });
            }else if(name.startsWith("tags:")){

                _menuReloadQueue.execute(() -> {
                    synchronized (_controlsLock) {
                        reloadMenuItems_(info, ViewTypeImpl.ViewType_Tags, true, true);
                    }
                });
            }else if(name.equals("collection:busy") || name.equals("collections:busy")){
                // A missing busy value hides the progress indicator. info may be one collection id
                // or an array of them, and webOnly chooses the WebOnlyColl or Collection row id.
                boolean webOnly = false;
                if(params.containsKey("webOnly"))
                    webOnly = (Boolean)params.get("webOnly");

                if( !(info instanceof String[]) ){

                    String collId = (String)info;
                    String webMenu = ViewTypeImpl.collViewId("", collId, webOnly ? ViewTypeImpl.ViewType_WebOnlyColl : ViewTypeImpl.ViewType_Collection);
                    Boolean busy = null;

                    if(params.containsKey("busy"))
                        busy = (Boolean)params.get("busy");

                    if(busy != null && busy)
                        showSyncProgress(webMenu);
                    else
                        hideSyncProgress(webMenu);
                }else{
                    for (String collId: (String[])info) {

                        String webMenu = ViewTypeImpl.collViewId("", collId, webOnly ? ViewTypeImpl.ViewType_WebOnlyColl : ViewTypeImpl.ViewType_Collection);

                        Boolean busy = null;
                        if(params.containsKey("busy"))
                            busy = (Boolean)params.get("busy");

                        if(busy != null && busy)
                            showSyncProgress(webMenu);
                        else
                            hideSyncProgress(webMenu);
                    }
                }
            }else if(name.startsWith("collection:update")){
                _menuReloadQueue.execute(() -> {
                    synchronized (_controlsLock){
                        updateCollectionItems_(info);
                    }
                });
            }
        }
    };

    /**
     * Rebuilds the user or shared sections for the given ids, then flattens once. For an array,
     * each section is rebuilt at most once. Example: {user id, "a", "b"} rebuilds the user library
     * once and the shared libraries once. Null ids are skipped, and a null info or a destroyed
     * activity does nothing.
     */
    public void updateCollectionItems_(Object info){

        if(info == null || MainActivity.isMainDestroyed())
            return;

        if(info instanceof String){

            String collId = (String)info;
            if(collId != null){

                if(Settings.Companion.getUserId().equals(collId))
                    createUserLibrary_();
                else
                    createSharedLibraries_();
            }
        }else {

            boolean sharedUpdated = false;
            boolean userUpdated = false;

            String[] collIds = (String[])info;

            for (String collId : collIds) {

                if(collId == null) continue;

                if (Settings.Companion.getUserId().equals(collId)) {

                    if (!userUpdated) {
                        createUserLibrary_();
                        userUpdated = true;
                    }
                } else {

                    if (!sharedUpdated) {
                        createSharedLibraries_();
                        sharedUpdated = true;
                    }
                }
            }
        }
        reloadAllItems_();
    }

    /**
     * Opens the user's view of the given type unless the active view already has that type, then
     * passes the previous view to suspendPdfView. Negative types are ignored.
     */
    public void activateViewForType( int type ){

        if(type < 0)
            return;

        MainActivity main = MainActivity.main();

        String current = main.activeType();
        int vt = ViewTypeImpl.viewType(current);
        if(vt != type) {

            main.activateView(ViewTypeImpl.userViewId(type), null, null);
            main.suspendPdfView(current);
        }
    }

    /**
     * Adapter over the _listedItemsLoaded snapshot. Every read takes _listedItemsLock, so it never
     * sees the list while refresh is replacing it.
     */
    public class GridItemAdapter extends BaseAdapter {

        public GridItemAdapter(Context context){
            super();
        }

        protected void finalize() throws Throwable{
            super.finalize();
        }

        @Override
        public int getCount() {
            synchronized (_listedItemsLock){

                if(_listedItemsLoaded == null)
                    _listedItemsLoaded = new Vector<MenuControl>();
                return _listedItemsLoaded.size();
            }
        }

        /**
         * Rows are read from the snapshot inside getView, so binding does not use getItem.
         */
        @Override public Object getItem(int position) {
            return null;
        }
        @Override public long getItemId(int position) {
            return position;
        }

        /**
         * Binds a snapshot node to a CustomMenuItem, either creating one or rebinding a recycled
         * view, then reapplies the highlight. Collection rows whose collection is syncing get
         * their indicator started, and the node records its list position. On any exception an
         * invisible placeholder is returned, so the ListView always receives a view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            synchronized (_listedItemsLock){

                if(_listedItemsLoaded == null)
                    _listedItemsLoaded = new Vector<MenuControl>();

                try {

                    MenuControl menuItem = _listedItemsLoaded.get(position);
                    CustomMenuItem menuView = null;

                    if (convertView == null) {
                        menuView = MenuControl.createMenuItem(menuItem);
                        convertView = menuView;
                        menuView.updateHighlight(_activeListItem);
                    } else {
                        menuView = (CustomMenuItem) convertView;

                        MenuControl.resetMenuItem(menuView, menuItem);
                        MenuControl.updateMenuItem(menuView, menuItem);
                        menuView.updateHighlight(_activeListItem);
                    }

                    int vt = ViewTypeImpl.viewType(menuView.userViewId);
                    if(vt == ViewTypeImpl.ViewType_Collection){

                        String collId = ViewTypeImpl.getCollId(menuView.userViewId);
                        if(RCSyncManager.defaultManager().isCollectionBusy(collId)){
                            menuItem.animating = true;
                            menuItem.updateActivityIndicator(menuView.userViewId, menuView);
                        }
                    }

                    menuItem.listPosition = position;
                    return convertView;

                } catch (Exception e) {
                    MainActivity.sentryError(e);
                }

                final MainActivity main = MainActivity.main();
                View testItem = main.getLayoutInflater().inflate(R.layout.items_item_more, null);
                testItem.setVisibility(View.INVISIBLE);
                return testItem;
            }
        }
    }
}
