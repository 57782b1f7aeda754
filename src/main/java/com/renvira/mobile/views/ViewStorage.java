/*
 * Keeps one ViewNavigation stack per view-id string in a map and tracks which stack and id are
 * active. Stacks are created on first use by spawnViewForType, which picks the fragment class with
 * createClassForType and fills the argument Bundle with loadDataType. activateView is the hub: it
 * resolves "lastorpop" or an empty id through the static history, spawns a missing stack, switches
 * the active stack, records the id in the history and updates the menu buttons. The PDF, match,
 * search, web-share and browse entry points build an id and arguments, spawn and activate the
 * view, and add a row to the MenuView fragment. The destroy paths drop stacks and menu rows and
 * fall back to the history, and list actions are moved onto the UI thread before they touch the
 * top view.
 */
package com.renvira.mobile.views;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.document.PdfDocViews;
import com.renvira.mobile.document.SyncedObject;
import com.renvira.mobile.itemviews.EditReferenceView;
import com.renvira.mobile.listviews.CollectionListView;
import com.renvira.mobile.listviews.CollectionSmartListView;
import com.renvira.mobile.listviews.FavoritesListView;
import com.renvira.mobile.listviews.MyCollectionView;
import com.renvira.mobile.listviews.OrganizationSearchView;
import com.renvira.mobile.listviews.PdfListView;
import com.renvira.mobile.listviews.RecentsListView;
import com.renvira.mobile.listviews.RecomendationsListView;
import com.renvira.mobile.listviews.SearchProviderView;
import com.renvira.mobile.listviews.TagsListView;
import com.renvira.mobile.metrics.RCMixpanel;
import com.renvira.mobile.misc.AIAssistantSession;
import com.renvira.mobile.misc.FilePreview;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.pdfviewer.PdfMatcherView;
import com.renvira.mobile.pdfviewer.PdfReaderView;
import com.renvira.mobile.settings.SettingsMainView;
import com.renvira.mobile.webonlyviews.WebOnlyCollectionListView;
import com.renvira.mobile.webonlyviews.WebOnlyCollectionSmartListView;
import com.renvira.mobile.webonlyviews.WebOnlyCollectionView;
import com.renvira.mobile.webonlyviews.WebOnlyFavoritesListView;
import com.renvira.mobile.webonlyviews.WebOnlyOrgCollView;
import com.renvira.mobile.webonlyviews.WebOnlyRecentsListView;
import com.renvira.mobile.webonlyviews.WebOnlyTagsListView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

public class ViewStorage {
    /**
     * Keyed by the full view id. Entries are added only by spawnViewForType and removed only by
     * destroyView and clearViews, and each entry owns its navigation stack until one of those
     * destroys it.
     */
    private final HashMap<String, ViewNavigation> _views;
    /**
     * Null before the first activation and after clearViews. When setActiveView gets an id that is
     * not in _views, this holds the caller's navigation, which is then absent from the map.
     */
    private ViewNavigation _activeViewNavigation;
    private String _activeType;
    /**
     * Starts at 2000000 and is passed to the menu, then incremented, each time openPdf or matchPdf
     * adds a row for a newly opened document.
     */
    private int _pdfCounter = 2000000;
    /**
     * Static, so all ViewStorage instances share it and clearViews leaves it intact. The last
     * element is the most recent id, and activateView keeps it to at most six entries.
     */
    private static final Vector<String> _history = new Vector<>();
    /**
     * Counts the shared pages of this process. It is incremented only when a new share menu item
     * is added; view ids take the menu's stored providerCounter instead, since this one restarts
     * at 0 while the menu keeps its share rows.
     */
    static int _shareCounter  = 0;

    /**
     * The active type starts as an empty string rather than null, so the equals checks in
     * activateView and the destroy paths can run before any view is shown.
     */
    public ViewStorage() {
        _views = new HashMap<>();
        _activeType = "";
    }

    /**
     * Sets only the id. The caller must keep it consistent with the active navigation, because
     * activateView compares against this id to decide whether to switch.
     */
    public void setActiveType(String avtiveType) {_activeType = avtiveType;}
    public void setActiveNavigation(ViewNavigation viewNavigation) {_activeViewNavigation = viewNavigation;}
    public String activeType() { return _activeType; }
    public ViewNavigation activeNavigation() { return _activeViewNavigation; }

    /**
     * For an id already in the map, the stored navigation is activated with args and the
     * viewNavigation parameter is used only for the same-instance check. For an unknown id the
     * parameter is adopted as is, with no deactivate or makeActive call on either side.
     */
    public void setActiveView(String viewType, ViewNavigation viewNavigation, Bundle args) {
        if(_views.containsKey(viewType)) {
            // Returns before _activeType is updated, so the id stays whatever it was when this
            // navigation was last activated.
            if(_activeViewNavigation != null && _activeViewNavigation == viewNavigation) {
                return;
            }
            if(_activeViewNavigation != null) {
                _activeViewNavigation.deactivate();
            }
            // Deactivating before makeActive means two stacks are never active at once when a
            // known id is chosen.
            ViewNavigation targetNavigation = _views.get(viewType);
            targetNavigation.makeActive(args);
            _activeViewNavigation = targetNavigation;
        } else {
            _activeViewNavigation = viewNavigation;
        }

        _activeType = viewType;
    }

    /*             history stuff              */
    public int historySize(){
        return _history.size();
    }
    /**
     * Consumes history from the end until it finds a known id that differs from the active one.
     * Ids with no stack are discarded, and known ids are removed as well. For example, history [A,
     * B, A] with A active, all known: A is popped and skipped, then B is popped and returned,
     * leaving [A].
     */
    public String getLastHistoryStackView(){

        String view = "";
        while(_history.size()>0){
            String candidate = _history.lastElement();
            // A stale id with no stack is simply dropped. The loop goes on, so a history made only
            // of stale ids empties and ends at the default.
            if(!_views.containsKey(candidate)){
                int count = _history.size() -1;
                _history.remove(count);
            }else{
                _history.remove(_history.size()-1);
                view = candidate;
                // The active id is kept as a candidate but not returned early. If nothing else is
                // found, the active id itself comes back, because it was the last known entry
                // seen.
                if(!view.equals(_activeType))
                    break;
            }
        }
        // Nothing usable in history, so the user's collection view is used as the fallback.
        if(view.equals("")){
            view = ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Collection);
        }
        return view;
    }

    /*              view stuff                */
    Class createClassForType(String viewType){
        // Returns null for any type with no case below, and spawnViewForType then creates no stack
        // for that id.
        Class c = null;
        int type = ViewTypeImpl.viewType(viewType);

        switch(type){
            case ViewTypeImpl.ViewType_OpenPdf:
                c = PdfReaderView.class;
                break;
            case ViewTypeImpl.ViewType_Collection:
                c = MyCollectionView.class;
                break;
            case ViewTypeImpl.ViewType_CollList:
                c = CollectionListView.class;
                break;
            case ViewTypeImpl.ViewType_CollSmartList:
                c = CollectionSmartListView.class;
                break;
            case ViewTypeImpl.ViewType_Recents:
                c = RecentsListView.class;
                break;
            case ViewTypeImpl.ViewType_Tags:
                c = TagsListView.class;
                break;
            case ViewTypeImpl.ViewType_Favorites:
                c = FavoritesListView.class;
                break;
            case ViewTypeImpl.ViewType_SettingsMain:
                c = SettingsMainView.class;
                break;
            case ViewTypeImpl.ViewType_SearchProviderChoose:
            {
                // The same chooser type leads to the organization search screen for shared ids and
                // to the provider search screen otherwise.
                if(ViewTypeImpl.isShared(viewType))
                {
                    c = OrganizationSearchView.class;
                } else {
                    c = SearchProviderView.class;
                }
            }
            break;
            case ViewTypeImpl.ViewType_SearchProviderList:
                c = SearchProviderView.class;
                break;
            // Type 25 is the id type that createNewDownloadView gives to non-shared pages, and it
            // uses the same web download fragment as ViewType_ShareWebSearch.
            case 25:
            case ViewTypeImpl.ViewType_ShareWebSearch:
                c = WebDownloadView.class;
                break;
            case ViewTypeImpl.ViewType_Recomendations:
                c = RecomendationsListView.class;
                break;
            case ViewTypeImpl.ViewType_MatchPdf:
                c = PdfMatcherView.class;
                break;
            case ViewTypeImpl.ViewType_WebOnlyColl:
                c = WebOnlyCollectionView.class;   // webonly user collection root view
                break;
            case ViewTypeImpl.ViewType_WebOnlyFavorites:
                c = WebOnlyFavoritesListView.class;  // webonly user collection "starred" view
                break;
            case ViewTypeImpl.ViewType_WebOnlyTags:
                c = WebOnlyTagsListView.class;       // webonly user collection tag view
                break;
            case ViewTypeImpl.ViewType_WebOnlyRecents:
                c = WebOnlyRecentsListView.class; // webonly user collection recents view
                break;
            case ViewTypeImpl.ViewType_WebOnlyCollList:
                c = WebOnlyCollectionListView.class; // webonly collection document list view
                break;
            case ViewTypeImpl.ViewType_WebOnlyCollSmartList:
                c = WebOnlyCollectionSmartListView.class;
                break;
            case ViewTypeImpl.ViewType_WebOnlyOrgColl:
                c = WebOnlyOrgCollView.class;
                break;
            case ViewTypeImpl.ViewType_WebOnlyOrgSearch:
                c = OrganizationSearchView.class;
                break;
            case ViewTypeImpl.ViewType_OrganizationPage:
                c = OrgLandingPageView.class;
                break;
        }

        return c;
    }

    /**
     * Maps an id's type to a readable label. Null or empty ids give an empty string, while PDF,
     * match, search, web and unlisted types give null, so callers must accept both results.
     */
    public String stringDescriptionForType(String viewId) {
        if (viewId == null || viewId.isEmpty()) return "";

        int type = ViewTypeImpl.viewType(viewId);
        switch (type) {
            case ViewTypeImpl.ViewType_CollList:
                return "List Collection";
            // The web-only list gets the same label as the local list, unlike the smart lists,
            // which are told apart.
            case ViewTypeImpl.ViewType_WebOnlyCollList:
                return "List Collection";
            case ViewTypeImpl.ViewType_WebOnlyCollSmartList:
                return "SmartList Collection WebOnly";
            case ViewTypeImpl.ViewType_CollSmartList:
                return "SmartList Collection";
            case ViewTypeImpl.ViewType_Collection:
                return "Library Collection";
            case ViewTypeImpl.ViewType_MatchPdf:
                return null;
            case ViewTypeImpl.ViewType_Favorites:
                return "Library Collection Starred";
            case ViewTypeImpl.ViewType_Tags:
                return "Library Collection Tags";
            case ViewTypeImpl.ViewType_Recomendations:
                return "Library Recommendations";
            case ViewTypeImpl.ViewType_Recents:
                return "Library Collection Recents";
            case ViewTypeImpl.ViewType_WebOnlyOrgColl:
                return "Organization Collections";
            case ViewTypeImpl.ViewType_SettingsMain:
                return "Settings";
            case ViewTypeImpl.ViewType_WebOnlyColl:
                return "Library WebOnly";
            case ViewTypeImpl.ViewType_WebOnlyTags:
                return "Library WebOnly Tags";
            case ViewTypeImpl.ViewType_WebOnlyFavorites:
                return "Library WebOnly Starred";
            case ViewTypeImpl.ViewType_WebOnlyRecents:
                return "Library WebOnly Recents";
            case ViewTypeImpl.ViewType_OrganizationPage:
                return "Library Organization Landing (Discover)";
            case ViewTypeImpl.ViewType_SearchProviderList:
            case ViewTypeImpl.ViewType_SearchProviderChoose:
                return null;
            case ViewTypeImpl.ViewType_OpenPdf:
                return null;
            case 25:
            case ViewTypeImpl.ViewType_ShareWebSearch:
                return null;
            case ViewTypeImpl.ViewType_WebOnlyOrgSearch:
                return null;
        }
        return null;
    }

    /**
     * Fills args in place from the id and the optional menu row. _viewId and _referentViewId are
     * always overwritten, so any value a caller stored under these keys is replaced by viewId and
     * the menu row's id.
     */
    void loadDataType(String viewId, Bundle args, MenuControl.Info menuinfo){
        int type = ViewTypeImpl.viewType(viewId);
        // Null menu info means the view was not opened from a menu item, and _referentViewId is
        // then stored as null.
        String referentViewId = menuinfo == null ? null : menuinfo.viewid; //info specified

        args.putString("_viewId", viewId);
        args.putString("_referentViewId", referentViewId); //will be null if it wasn't specified from a menu item

        String collId = ViewTypeImpl.getCollId(viewId);
        // _collId is written only when the id carries a collection id; otherwise a value the
        // caller already placed in args remains.
        if(collId != null)
            args.putString("_collId", collId);
        switch (type) {
            case ViewTypeImpl.ViewType_WebOnlyCollSmartList:
            case ViewTypeImpl.ViewType_CollSmartList: {
                // For smart lists, lists and tags, the menu-id part of the view id becomes the
                // list, smart-list or tag id that the fragment reads.
                args.putString("_smartListId", ViewTypeImpl.getMenuId(viewId));
                break;
            }
            case ViewTypeImpl.ViewType_WebOnlyCollList:
            case ViewTypeImpl.ViewType_CollList: {
                args.putString("_listId", ViewTypeImpl.getMenuId(viewId));
                break;
            }
            case ViewTypeImpl.ViewType_WebOnlyTags:
            case ViewTypeImpl.ViewType_Tags: {
                args.putString("_tagId", ViewTypeImpl.getMenuId(viewId));
                break;
            }
            case ViewTypeImpl.ViewType_SearchProviderList:
            case ViewTypeImpl.ViewType_WebOnlyOrgSearch: {
                // The search string and provider come only from a menu row. _startSearch is then
                // forced to true and searchTag to a new GUID, replacing any values the caller set.
                if(menuinfo != null) {
                    if(menuinfo.search != null)
                        args.putString("_currentSearchString",menuinfo.search);
                    args.putInt("_currentProvider", menuinfo.provider);
                }
                args.putBoolean("_startSearch", true);
                String guid = Settings.Companion.generateNewGUID();
                args.putString("searchTag", guid);
                break;
            }
            case 25:
            case ViewTypeImpl.ViewType_ShareWebSearch: {
                // Applies to type 25 and ViewType_ShareWebSearch. URL and title come from the menu
                // row when present, and callers such as createNewDownloadView pre-fill them
                // otherwise.
                if(menuinfo != null) {
                    if(menuinfo.uri != null) {
                        args.putString("_mainUrl", menuinfo.uri);
                    }
                    if(menuinfo.title != null) {
                        args.putString("_titleValue", menuinfo.title);
                    }
                }
                args.putBoolean("_rootParent",true);
                args.putBoolean("_enablePageLoadRecognizer",true);

                args.putBoolean("noProxy", true);
                String guid = Settings.Companion.generateNewGUID();
                args.putString("searchTag", guid);
                // Only the share-search type gets a suggested note and import mode. Type 25 pages
                // load the page without importing.
                if(type == ViewTypeImpl.ViewType_ShareWebSearch) {
                    if(menuinfo != null) {
                        if(menuinfo.title != null) {
                            args.putString("_suggestedNote", menuinfo.title);
                        }
                    }
                    args.putBoolean("_webImportMode",true);
                }
                break;
            }
            case ViewTypeImpl.ViewType_MatchPdf:
            case ViewTypeImpl.ViewType_OpenPdf: {
                // A caller's _docId and _articleId win. Otherwise the doc id is the menu-id part
                // of the view id, and the article defaults to 0.
                if(!args.containsKey("_docId")) {
                    args.putString("_docId",ViewTypeImpl.getMenuId(viewId));
                }
                if(!args.containsKey("_articleId")) {
                    args.putInt("_articleId", 0);
                }
                break;
            }
            default:
                break;
        }
    }

    /* returns bool if the given view id was appropriate and we had the data or context to recursively return to it */
    protected static boolean validViewForType(String viewId, boolean isLocal) {
        // Only tag views are checked against their collection and menu id. Every other type,
        // including ids with no known type, is treated as valid.
        int type = ViewTypeImpl.viewType(viewId);
        String collectionId = ViewTypeImpl.getCollId(viewId);
        String menuId = ViewTypeImpl.getMenuId(viewId);
        switch (type) {
            case ViewTypeImpl.ViewType_Tags:
                return TagsListView.isViewValid(isLocal,collectionId,menuId);
            case ViewTypeImpl.ViewType_WebOnlyTags:
                return WebOnlyTagsListView.isViewValid(isLocal,collectionId,menuId);
        }
        return true; // default
    }

    private String spawnViewForType(String viewId, Bundle args, MenuControl.Info menuInfo) {
        // A null args is replaced with an empty Bundle, so callers may pass none.
        if(args == null)
            args = new Bundle();

        Class<?> viewClass = createClassForType(viewId);
        // An id whose type has no fragment class yields null, and no stack is created or changed.
        if(viewClass == null)
            return null;

        loadDataType(viewId, args, menuInfo);

        // loadDataType has just stored viewId under _viewId, so this always resolves to viewId
        // itself, and the stack is keyed by the id that was passed in.
        String newViewId = args.containsKey("_viewId") ? args.getString("_viewId") : viewId;

        ViewNavigation viewNavigation = null;
        if(_views.containsKey(newViewId)) {
            viewNavigation = _views.get(newViewId);
        }

        // A stack is created and registered only the first time an id is seen. Later calls reuse
        // it.
        if(viewNavigation == null) {
            viewNavigation = new ViewNavigation(newViewId);
            _views.put(newViewId, viewNavigation);
        }

        // Each call adds another fragment to the stack, even when the stack already existed, so
        // spawning the same id twice stacks two views.
        viewNavigation.addView(viewClass, args, true);
        return newViewId;
    }


    /* returns the ultimate view type we've landed on */
    public String activateView(String viewId, final String focusTo, MenuControl.Info info) {
        // All activation is skipped once the main activity is gone, and null is returned as for a
        // no-op.
        if(MainActivity.isMainDestroyed()) return null;
        if(viewId == null) {viewId = "";}
        // "lastorpop" resets the current stack to its root and optionally focuses an object,
        // returning null without changing the active id or the history. With no active stack, or
        // an empty one, it falls through and behaves like an empty id.
        if(viewId.equals("lastorpop")){
            if(_activeViewNavigation != null && _activeViewNavigation.size() > 0){
                _activeViewNavigation.popToRoot(false);
                PdfListView view = viewFromType(_activeType);
                if(view != null && focusTo != null){
                    // The 50 ms delay lets the pop to root finish before the list is asked to
                    // scroll to focusTo.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.focusToObjectId(focusTo);
                        }
                    },50);
                }
                return null;
            }
            viewId = "";
        }

        // Stale ids are pruned first so that the history lookup below never returns a view whose
        // collection or document is gone.
        validateViewStack();

        // An empty id means return to the previous view. getLastHistoryStackView consumes that
        // entry, and it is added back below once the view is activated.
        if(viewId.equals("")){

            //look for us in the stack
            viewId = getLastHistoryStackView();
        }
        if(viewId == null || viewId.length() == 0){
            return null;
        }
        //we have a new view type, switch over to it
        Bundle args = new Bundle();
        // The focus target reaches the fragment through args only when the stack is spawned here
        // or when setActiveView passes args to makeActive.
        if(focusTo != null){
            args.putString("_focusTo", focusTo);
        }
        ViewNavigation viewNavigation = _views.get(viewId);

        // Spawns only for an unknown id. If createClassForType has no class, this stays null and
        // setActiveView then adopts null as the active navigation.
        if(viewNavigation == null) {
            spawnViewForType(viewId, args, info);
            viewNavigation = _views.get(viewId);
        }

        // Switches, resets orientations and records history only when the id differs from the
        // active one. Re-activating the current id only refreshes the menu below.
        if(_activeType != null && !_activeType.equals(viewId)){
            // deactivate old
            setActiveView(viewId, viewNavigation, args);

            MainActivity.main().resetOrientations();
            // An id equal to the last entry is not added twice, and the oldest entry is dropped
            // beyond six. For example, six entries plus a new id makes seven, and index 0 is
            // removed to leave six.
            if(_history.size()>0) {
                if (!_history.lastElement().equals(viewId)) {
                    _history.add(viewId);
                }
                if(_history.size() > 6) {
                    _history.remove(0);
                }
            }else{
                _history.add(viewId);
            }
        }

        // Flip the menu icons over to the new view.
        MenuView menuView = menu();
        // The menu is updated on every call, including when the id was already active.
        if(menuView != null){
            menuView.adjustButtons(viewId);
            MainActivity.main().adjustSliderSize(true);
        }
        // Returns the requested id even if no fragment class existed for it, so a non-null result
        // does not prove that a stack was built.
        return viewId;
    }

    /**
     * Tears down every stack and resets the active state. The static history is left untouched, so
     * later fallbacks may name ids that must then be re-spawned.
     */
    public void clearViews() {

        for(String viewId : _views.keySet()) {
            ViewNavigation viewNavigation = _views.get(viewId);
            if(viewNavigation != null) {
                viewNavigation.destroyNavigation();
            }
        }

        _views.clear();
        _activeType = "";
        _activeViewNavigation = null;
    }


    /**
     * Returns the list fragment of the stack for this id, or null when no stack exists or the
     * stack has none.
     */
    public PdfListView viewFromType(String viewType) {
        ViewNavigation viewNavigation = null;
        if(_views.containsKey(viewType)) {
            viewNavigation = _views.get(viewType);
        }

        if(viewNavigation != null) {
          return viewNavigation.getListView();
        }

        return null;
    }
    /**
     * Null when nothing is active. Otherwise this is the top fragment of the active stack.
     */
    public ViewFragment activeTopView() {
        return _activeViewNavigation != null ? _activeViewNavigation.activeView() : null;
    }
    public ViewNavigation navigationFor(String viewId) {
        if(_views.containsKey(viewId)) {
            return _views.get(viewId);
        }

        return null;
    }

    /**
     * Returns the last Info of the stack for viewId, or null when the id has no stack.
     */
    public ViewNavigation.Info navigationInfoFor(String viewId) {
        if(_views.containsKey(viewId)) {
            return _views.get(viewId).getLastInfo();
        }

        return null;
    }

    /**
     * Pops the top view of the given stack. If the navigation then reports itself invalid,
     * activation falls back through the history, just as for an empty id.
     */
    public void popViewController(String viewId, boolean animated)
    {
        if(MainActivity.isMainDestroyed()) return;

        if(_views.containsKey(viewId)) {
            ViewNavigation viewNavigation = _views.get(viewId);
            viewNavigation.pop(animated, true);
            if(!viewNavigation.isViewValid(false, 0)) {
                activateView("", null, null);
            }
        }
    }
    /**
     * Resets every stack to its root without animation. The active id and navigation stay as they
     * are.
     */
    public void popToRootControllers() {
        for(String viewId : _views.keySet()) {
            ViewNavigation viewNavigation = _views.get(viewId);
            if(viewNavigation != null) {
                viewNavigation.popToRoot(false);
            }
        }
    }
    /**
     * Does nothing for an unknown id, so callers may pass ids that were never spawned.
     */
    public void popToRoot(String viewId, boolean animated) {
        if(_views.containsKey(viewId)) {
            ViewNavigation viewNavigation = _views.get(viewId);
            if(viewNavigation != null) {
                viewNavigation.popToRoot(animated);
            }
        }
    }

    /**
     * Restores the active view after setup. If an id is set but no navigation exists, the id is
     * cleared and then activated, so activateView sees a change and spawns and records it. With no
     * id at all, the user collection is opened through MainActivity.
     */
    public void initView() {
        if(_activeType != null && _activeType.length() > 0) {
            if(_activeViewNavigation == null) {
                String tvtype = _activeType;
                ViewTypeImpl.viewType(tvtype);
                // Clearing the id first is what makes activateView treat tvtype as new instead of
                // the current view.
                _activeType = "";
                _activeViewNavigation = null;
                activateView(tvtype, null, null);
            }
        } else {
            MainActivity.main().activateView(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Collection), null, null);
        }
    }

    /**
     * Opens a document reader. An id that the menu already keeps persistently is just
     * re-activated. Otherwise the stack is spawned from the document's title and ids, activated,
     * and given a menu row with the next _pdfCounter value. The method does nothing when there is
     * no menu or the manager has no document.
     */
    public void openPdf(final String docId, final int articleId, String collId, HashMap params) {
        MenuView menuView = menu();
        if (menuView == null) return;
        MainActivity.main().resetOrientations();

        String docCollId = SyncedObject.collId(docId);

        // This id is built with an empty first part and the collection taken from the doc id. The
        // menu lookup and the spawned stack both use it.
        String viewId = ViewTypeImpl.collSubViewId("", docCollId, ViewTypeImpl.ViewType_OpenPdf, docId);
        if (menuView.hasPersistentItem(viewId)) {
            // Bring the view to the foreground.
            activateView(viewId, null, null);
        } else {
            // Fetch the document object for display information.
            PdfDocManager.PdfDocPtr docPointer = PdfDocManager.defaultManager().itemWithId(docId, 0);
            if (docPointer.doc != null) {
                String trimmedTitle = docPointer.doc.getDisplayTitle();
                String tmpcollId = collId;
                if (tmpcollId == null)
                    tmpcollId = "";
                // viewIdString mixes the caller's collId with the document's collection id. It is
                // placed in args, but loadDataType overwrites _viewId with viewId during the
                // spawn.
                String viewIdString = ViewTypeImpl.collSubViewId(tmpcollId, docPointer.doc.collectionId,
                        ViewTypeImpl.ViewType_OpenPdf, docId);

                // Create a new articleview.
                Bundle args = new Bundle();
                args.putString("_viewId", viewIdString);
                args.putString("_docId", docId);
                args.putInt("_articleId", articleId);
                // Only String values of params are copied into the nested "params" bundle. Values
                // of any other type are dropped.
                if (params != null && params.size() > 0) {
                    Bundle itemBundle = new Bundle();
                    for (String key : (Set<String>) params.keySet()) {
                        Object value = params.get(key);
                        if (value instanceof String)
                            itemBundle.putString(key, (String) value);
                    }
                    args.putBundle("params", itemBundle);
                }
                viewId = spawnViewForType(viewId, args, null);
                if (viewId != null) {
                    activateView(viewId, null, null);
                }

                // The menu row is tied to the id returned by the spawn, and the counter advances
                // once per row added.
                menu().addOpenedPdfMenuItem(trimmedTitle, viewId, _pdfCounter++, docCollId);
            }
        }
    }

    /**
     * Does the same as openPdf for the match viewer type, registering a match menu row, and also
     * reports a page view once a new match view is opened.
     */
    public void matchPdf(final String docId, final int articleId, String collId, HashMap params) {
        MenuView menuView = menu();
        if (menuView == null) return;

        MainActivity.main().resetOrientations();
        String docCollId = SyncedObject.collId(docId);

        String viewId = ViewTypeImpl.collSubViewId("", docCollId, ViewTypeImpl.ViewType_MatchPdf, docId);
        if (menuView.hasPersistentItem(viewId)) {
            // Bring the view to the foreground.
            activateView(viewId, null, null);
        } else {
            // Fetch the document object for display information.
            PdfDocManager.PdfDocPtr docPointer = PdfDocManager.defaultManager().itemWithId(docId, 0);
            if (docPointer.doc != null) {
                String trimmedTitle = docPointer.doc.getDisplayTitle();
                String tmpcollId = collId;
                if (tmpcollId == null)
                    tmpcollId = "";
                String viewIdString = ViewTypeImpl.collSubViewId(tmpcollId, docPointer.doc.collectionId,
                        ViewTypeImpl.ViewType_MatchPdf, docId);

                // Create a new articleview.
                Bundle args = new Bundle();
                args.putString("_viewId", viewIdString);
                args.putString("_docId", docId);
                args.putInt("_articleId", articleId);
                if (params != null && params.size() > 0) {
                    Bundle itemBundle = new Bundle();
                    for (String key : (Set<String>) params.keySet()) {
                        Object value = params.get(key);
                        if (value instanceof String)
                            itemBundle.putString(key, (String) value);
                    }
                    args.putBundle("params", itemBundle);
                }
                viewId = spawnViewForType(viewId, args, null);
                if (viewId != null) {
                    activateView(viewId, null, null);
                }

                menu().addOpenedMatchMenuItem(trimmedTitle, viewId, _pdfCounter++, docCollId);

                RCMixpanel.Companion.instance().sendProp(RCMixpanel.Event.PAGE_VIEWED, "Match Viewer", "", "");
            }
        }
    }

    /**
     * Shows one attachment of a document. A missing file pushes a download screen onto the
     * document's reader stack, a PDF file goes to pushPdf, and other files open in FilePreview
     * when it can handle them. The document for docId must be present, since doc is used without a
     * check.
     */
    public void pushArticle(String docId, int articleId) {

        PdfDocManager.PdfDocPtr pddPtr = PdfDocManager.defaultManager().itemWithId(docId, 0);
        String filePath = pddPtr.doc.filePath(articleId);
        if(!Helpers.fileExists(filePath)) {
            String collId = SyncedObject.collId(docId);
            String viewId = ViewTypeImpl.collSubViewId("", collId, ViewTypeImpl.ViewType_OpenPdf, docId);
            Bundle args = new Bundle();
            args.putString("_viewId", viewId);
            args.putString("_docId", docId);
            args.putInt("_articleId", articleId);
            args.putString("_collectionId", collId);
            // pushView does nothing when no stack exists for this id, so the download screen
            // appears only if the reader for the document is already open.
            pushView(viewId, FileDownloadView.class, args, true);
        } else {
            String fileType = pddPtr.doc.fileType(articleId);
            // A null file type, or a non-PDF file that FilePreview cannot handle, results in
            // nothing being shown.
            if(fileType != null) {
                if(fileType.equals("pdf")) {
                    pushPdf(docId, articleId);
                    return;
                } else {
                    if(FilePreview.canPreviewFile(filePath, true)) {
                        String fileName = pddPtr.doc.getDocumentFiles().getFile(articleId).getObjectValue("name");
                        FilePreview.previewFile(fileName, filePath);
                        RCMixpanel.Companion.instance().sendProp(RCMixpanel.Event.PAGE_VIEWED, "File Viewer Supplement", "", "");
                    }
                }
            }
        }
    }
    /**
     * Pushes a reader for the given article onto the document's existing reader stack. Nothing is
     * pushed if that stack or the document is missing, yet the page-view event is still sent
     * whenever rootViewId is non-null.
     */
    private void pushPdf(String docId, int articleId) {
        String collId = SyncedObject.collId(docId);
        String rootViewId = ViewTypeImpl.collSubViewId("", collId, ViewTypeImpl.ViewType_OpenPdf, docId);
        if(rootViewId != null) {
            PdfDocManager.PdfDocPtr pdfDocPtr = PdfDocManager.defaultManager().itemWithId(docId, 0);
            PdfDocObject pdfDocObject = pdfDocPtr.doc;
            ViewNavigation viewNavigation = navigationFor(rootViewId);
            if(viewNavigation != null && pdfDocObject != null) {
                Bundle args = new Bundle();
                args.putString("_viewId", rootViewId);
                args.putString("_docId", docId);
                args.putInt("_articleId", articleId);
                args.putString("_collectionId", collId);
                pushView(rootViewId, PdfReaderView.class, args, true);
            }
            RCMixpanel.Companion.instance().sendProp(RCMixpanel.Event.PAGE_VIEWED, "PDF Viewer Supplement", "", "");
        }
    }

    /**
     * Finds the menu fragment in the main activity's container. Most entry points return early
     * when this is null, so they do nothing while the menu is not attached.
     */
    public MenuView menu() {
        FragmentManager fragmentManager = MainActivity.main().getSupportFragmentManager();
        Fragment menuFragment = fragmentManager.findFragmentById(R.id.main_menu);
        if(menuFragment != null && menuFragment instanceof MenuView)
            return (MenuView) menuFragment;
        else
            return null;
    }

    /**
     * Starts an organization search. A menu row found for this search with provider 5 is reused:
     * the shared search section is collapsed and the row is activated with its info, so
     * loadDataType can read the search from it. Otherwise a new org search view is created and
     * activated.
     */
    public void onStartOrgSearch(String search) {
        MainActivity.main().menu().closeMenuAnimated();
        String viewString;
        ViewTypeImpl.collViewId("","shared",ViewTypeImpl.ViewType_SearchProviderChoose);
        MenuControl.Info info = MainActivity.main().menu().findSearchView(search, 5);

        if(info != null) {
            MenuView menuView = menu();
            String shareviewstr = ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_SearchProviderChoose);
            if(menuView != null) {
                menuView.setCollapsedState(shareviewstr, 0, true);
            }
            MainActivity.main().activateView(info.viewid,null, info);
            return;
        } else {
            viewString = createNewOrgSearchView(search,null);
        }
        if(viewString != null){
            activateView(viewString, null, null);
        }
        // Reached only when a new view was attempted, because reusing a row returns early above.
        RCMixpanel.Companion.instance().send(RCMixpanel.Event.PAGE_VIEWED, "Search Org");
    }
    /**
     * Provider 3 is handled as a web search page. Any other provider reuses the menu row for the
     * same search and provider or creates a provider view with searching enabled.
     */
    public void onStartSearch(int provider,String search) {
        if(MainActivity.isMainDestroyed()) return;
        MainActivity.main().menu().closeMenuAnimated();
        String viewString;

        if(provider != 3){
            MenuControl.Info info = MainActivity.main().menu().findSearchView(search, provider);
            if(info != null) {
                MenuView menuView = menu();
                String shareviewstr = ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_SearchProviderChoose);
                if(menuView != null) {
                    menuView.setCollapsedState(shareviewstr, 0, true);
                }
                MainActivity.main().activateView(info.viewid,null, info);
                return;
            } else {
                viewString = createNewProviderView(search, provider, true,null);
            }
            RCMixpanel.Companion.instance().send(RCMixpanel.Event.PAGE_VIEWED, "Search results");

        }else{
            // The "%s" format yields the search text unchanged, and Uri.encode then
            // percent-encodes it. For example, "deep learning" becomes "deep%20learning" in the
            // query.
            String queryString = String.format(Locale.ENGLISH, "%s",search);
            String queryUri = Uri.encode(queryString);
            String finalURl = String.format(Locale.ENGLISH,"https://scholar.google.com/scholar?q=%s",queryUri);

            // Passed as not shared, so no import mode is set and the page gets a search menu row
            // with the providerCounter advanced.
            viewString = createNewDownloadView(finalURl,search,false,null);
            RCMixpanel.Companion.instance().send(RCMixpanel.Event.WEB_SEARCH, "WebView GScholar");
        }
        if(viewString != null){
            activateView(viewString, null, null);
        }
    }
    /**
     * Opens a page shared into the app. Work is moved to the UI thread and then delayed 100 ms.
     * Null or empty URLs are ignored, and if the menu already stores a row for this URL, only the
     * menu is closed.
     */
    public void onStartWebShare(final String url, final String title){
        MainActivity.main().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Handler is created inside the UI-thread runnable, so the delayed work also
                // runs on the main looper.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(url == null) return;
                        if(url.length() > 0){
                            String viewString;
                            MenuView menuView = MainActivity.main().menu();
                            if(menuView != null){
                                menuView.closeMenuAnimated();
                                // The duplicate check runs only when MainActivity's menu is
                                // present; without it a new view is always created.
                                if(menu().hasStoredItemUri(url, true)){
                                    return;
                                }
                            }
                            viewString = createNewDownloadView(url,title,true,null);

                            if(viewString != null){
                                activateView(viewString, null, null);
                            }
                            RCMixpanel.Companion.instance().send(RCMixpanel.Event.PAGE_VIEWED, "WebView Shared");
                        }
                    }
                }, 100);
            }
        });

    }
    /**
     * Opens a URL in the web download view through the proxy URI from Settings. Null or empty URLs
     * are ignored, and the view is activated only if it was created.
     */
    public void onStartBrowse(final String urlString, final String name){

        if(urlString == null) return;
        if(urlString.length() > 0){
            String viewString;
            MainActivity.main().menu().closeMenuAnimated();

            viewString = createNewDownloadView(Settings.Companion.getProxyUri(urlString),name,false,null);

            if(viewString != null){
                activateView(viewString, null, null);
            }
            RCMixpanel.Companion.instance().send(RCMixpanel.Event.PAGE_VIEWED, "WebView Download");
        }
    }
    /**
     * With a referent id, that id is reused and its collection taken from it, with no menu row
     * added. Otherwise a new id is built under a fresh "search"-prefixed collection with
     * providerCounter as the sub id, a search row is added, and the counter is advanced. Returns
     * null only when there is no menu.
     */
    private String createNewProviderView(String search, int provider, boolean startsearching, String referentViewId){
        Bundle args = new Bundle();
        MenuView menuView = menu();
        if(menuView == null) return null;
        String viewIdStr;
        String collId;
        if(referentViewId != null) {
            collId = ViewTypeImpl.getCollId(referentViewId);
            viewIdStr = referentViewId;
        } else {
            String search_guid = String.format(Locale.ENGLISH, "search%s", Settings.Companion.generateNewGUID());
            // For example, with providerCounter at 4, the id combines collection "search" plus a
            // GUID, type SearchProviderList and sub id "4". validateViewStack keeps such ids in
            // history because of the "search" prefix.
            viewIdStr = ViewTypeImpl.collSubViewId("", search_guid, ViewTypeImpl.ViewType_SearchProviderList, String.valueOf(menuView.providerCounter));
            collId = search_guid;
        }
        if(referentViewId != null) {
            args.putString("_referentViewId",referentViewId);
        }
        args.putString("_viewId", viewIdStr);
        args.putString("_collId", collId);
        if(search != null) {
            args.putString("_currentSearchString",search);
        }
        args.putInt("_currentProvider", provider);
        args.putBoolean("_startSearch", startsearching);
        String guid = Settings.Companion.generateNewGUID();
        args.putString("searchTag", guid);

        // For this type, loadDataType then forces _startSearch to true and stores a newer
        // searchTag, replacing the values set above.
        spawnViewForType(viewIdStr,args,null);
        if(referentViewId == null) {
            menuView.addSearchMenuItem(search,viewIdStr,null, provider);
            menuView.providerCounter++;
        }
        return viewIdStr;
    }
    /**
     * Builds the arguments for a web page view, spawns it under a counter-based id, and registers
     * a menu row unless a referent id is given. Import mode and the suggested note are set only
     * for shared pages with no referent. Returns null if there is no menu.
     */
    private String createNewDownloadView(String urlString, String title, boolean shared, String referentViewId){
        Bundle args = new Bundle();

        args.putString("_mainUrl", urlString);
        args.putString("_titleValue", title);
        args.putBoolean("_rootParent",true);
        args.putBoolean("_enablePageLoadRecognizer", true);
        if(referentViewId == null && shared) {
            args.putString("_suggestedNote", title);
            args.putBoolean("_webImportMode",true);
        }

        args.putBoolean("noProxy", true);
        String guid = Settings.Companion.generateNewGUID();
        args.putString("searchTag", guid);

        MenuView menuView = menu();
        // The menu is checked before the id is built because the id suffix comes from the menu's
        // counter.
        if(menuView == null) return null;

        // Shared pages use type 27, other pages type 25, both with the menu's providerCounter as
        // the suffix: it is stored with the menu's rows, so a new page never takes a stored row's id.
        String viewIdStr = ViewTypeImpl.collSubViewId("", "", shared ? 27 : 25, "" + menuView.providerCounter);
        args.putString("_viewId", viewIdStr);
        // When the type is 25, loadDataType writes the same flags again and replaces searchTag
        // with another GUID.
        spawnViewForType(viewIdStr,args, null);

        if(referentViewId == null) {
            // Shared pages advance only _shareCounter here and return after adding a share row.
            // Only non-shared pages advance providerCounter before adding their search row.
            if(shared) {
                _shareCounter++;
                menuView.addShareMenuItem(title,viewIdStr,urlString);
                return viewIdStr;
            } else {
                menuView.providerCounter++;
                menuView.addSearchMenuItem(title,viewIdStr,urlString, 0);
            }
        }

        return viewIdStr;
    }
    /**
     * Creates an organization search view under the "shared" collection with a GUID sub id, or
     * under the given referent id. In both cases it spawns the view, advances providerCounter and
     * adds a search row with provider 5. Returns null when there is no menu.
     */
    private String createNewOrgSearchView(String search, String referentViewIt){
        Bundle args = new Bundle();

        MenuView menuView = menu();
        if(menuView == null) return null;

        String viewIdStr = (referentViewIt == null ? ViewTypeImpl.collSubViewId("", "shared", ViewTypeImpl.ViewType_WebOnlyOrgSearch,Settings.Companion.generateNewGUID()) : referentViewIt);

        String guid = Settings.Companion.generateNewGUID();
        args.putString("searchTag", guid);
        args.putString("_currentSearchString", search);

        args.putString("_viewId", viewIdStr);
        args.putString("_collId", "shared");
        // For this type, loadDataType sets _startSearch to true, replaces searchTag, and also
        // replaces _collId if the id yields a collection id.
        spawnViewForType(viewIdStr,args, null);

        menuView.providerCounter++;
        menuView.addSearchMenuItem(search,viewIdStr,"", 5);

        return viewIdStr;
    }

    /**
     * Closes the match view for a document. Its menu row, looked up with type 37, is found on the
     * calling thread, and the stack and row are removed on the UI thread. If that id was active
     * and no activateView id was given, activation falls back through the history.
     */
    public void destroyMatchView(String docId, final String activateView) {
        final MenuView menu = menu();
        if (menu == null) return;
        MainActivity.main().resetOrientations();
        final MenuControl.Info info = menu.menuItemForDoc(docId, 37);
        if (info != null) {
            final String viewid = info.viewid;
            MainActivity.main().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    destroyView(viewid, activateView);
                    menu.removeMenuItem(viewid);

                    // Skipped when destroyView already activated the requested id, because
                    // _activeType then no longer equals viewid.
                    if (_activeType != null && _activeType.equals(viewid)) {
                        activateView("", null, null);
                    }
                }
            });
        }
    }

    /**
     * Closes the reader for a document. Its AI assistant session is reset at once, and the menu
     * row of type 24 is looked up and removed together with its stack on the UI thread, with the
     * same history fallback as destroyMatchView.
     */
    public void destroyPdfView(final String docid, final String activateView) {
        final MenuView menu = menu();
        if (menu == null) return;
        MainActivity.main().resetOrientations();

        AIAssistantSession.Companion.sessions().reset(docid);

        MainActivity.main().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MenuControl.Info info = menu.menuItemForDoc(docid, 24);
                if (info != null) {
                    final String viewid = info.viewid;
                    destroyView(viewid, activateView);
                    menu.removeMenuItem(viewid);

                    if (_activeType != null && _activeType.equals(viewid)) {
                        activateView("", null, null);
                    }
                }
            }
        });
    }

    /**
     * Reopens a document's reader. It needs a menu row of type 24 for the document, then reads the
     * parent id from the active fragment of viewId's stack, closes the reader and opens the
     * document again from the main activity. Returns true only if the activity is still alive.
     */
    public boolean reloadPdfView(String docId, String viewId) {
        if (docId == null) return false;
        MenuView menuView = menu();
        if (menuView == null) return false;
        MenuControl.Info info = menuView.menuItemForDoc(docId, 24);
        if (info == null) return false;
        // Stays ViewType_None unless the top fragment is a reader. A reader's parent id replaces
        // it, and only a null parent id makes the original viewId be kept below.
        String parentId = ViewTypeImpl.ViewType_None;
        ViewNavigation navigation = navigationFor(viewId);
        if(navigation != null) {
            ViewFragment activeViewFragment = navigation.activeView();
            if(activeViewFragment instanceof PdfReaderView) {
                parentId = ((PdfReaderView) activeViewFragment).viewParentId();
            }
        }

        // When called on the UI thread, runOnUiThread runs the removal at once, before the reopen
        // below. From another thread the removal is queued, so it may run after openDocument.
        destroyPdfView(docId, ViewTypeImpl.ViewType_None);

        if(parentId != null) {viewId = parentId;}

        if (!MainActivity.isMainDestroyed()) {
            Helpers.log("pdf", "main ok - opening");
            PdfDocManager.PdfDocPtr dc = PdfDocViews.getDocumentObject(docId);
            if (dc.doc != null) {
                dc.doc.openDocument(viewId, null);
            }
            return true;
        }
        return false;
    }

    /**
     * True when the third component from Helpers.components with "|" is 24 or 37. Ids with fewer
     * than three components give false, and a non-numeric third component makes Integer.valueOf
     * throw NumberFormatException.
     */
    public static boolean isPdfView(String viewId)
    {
        if(viewId == null) return false;
        Vector<String> viewComponents = Helpers.components(viewId,"|");
        if(viewComponents.size()<3) return false;
        if((Integer.valueOf(viewComponents.get(2)) == 24) || (Integer.valueOf(viewComponents.get(2)) == 37))
            return true;
        else
            return false;
    }
    /**
     * Same component test as isPdfView for any type number. The Integer is unboxed for the int
     * comparison, so equal values match.
     */
    public static boolean isView(String viewId, int pViewType)
    {
        if(viewId == null) return false;
        Vector<String> viewComponents = Helpers.components(viewId,"|");
        if(viewComponents.size()<3) return false;
        if((Integer.valueOf(viewComponents.get(2)) == pViewType))
            return true;
        else
            return false;
    }

    /**
     * Menu rows are removed here for open and match views, so menu() must be attached for those
     * ids. The stack is destroyed and unmapped, and a non-null activateViewId is activated
     * afterwards, which may spawn it.
     */
    public void destroyView(String viewId, String activateViewId) {
        if(isView(viewId,ViewTypeImpl.ViewType_OpenPdf)||(isView(viewId,ViewTypeImpl.ViewType_MatchPdf)))
            menu().removeMenuItem(viewId);

        ViewNavigation viewNavigation = _views.get(viewId);
        if(viewNavigation != null) {
            viewNavigation.destroyNavigation();
            _views.remove(viewId);
        }
        if (activateViewId != null) {
            activateView(activateViewId, null, null);
        }
    }

    /**
     * Swaps the top view of an existing stack. It does nothing if the activity is gone or the id
     * has no stack.
     */
    public void replaceView(String viewId, Class viewClass, Bundle args, boolean animated) {
        if (MainActivity.isMainDestroyed()) return;
        ViewNavigation viewNavigation = navigationFor(viewId);
        if(viewNavigation != null) {
            viewNavigation.replaceView(viewClass,args);
        }
    }
    /**
     * Pushes onto an existing stack only. Unknown ids are ignored, so callers must spawn the stack
     * first.
     */
    public void pushView(String viewId,Class viewClass, Bundle args,boolean animated){
        if(MainActivity.isMainDestroyed()) return;
        ViewNavigation viewNav = navigationFor(viewId);
        if(viewNav == null) return;

        viewNav.pushView(viewClass, args,animated);
    }
    /**
     * Only tags the fragment with the id and does not push it onto any navigation.
     */
    public void pushView_(ViewFragment viewFragment, String viewId) {
        // Silently does nothing if the viewId isn't found.
        if (navigationFor(viewId) == null) return;
        // Assign the viewId if the fragment has none yet.
        if(viewFragment.viewId() == null) {
            viewFragment.setViewId(viewId);
        }
    }

    /**
     * Pushes the reference editor onto whatever stack is active and records that id as its parent.
     * Nothing is shown if the active id has no stack.
     */
    public void presentEditReference(String doc_id){
        RCMixpanel.Companion.instance().send(RCMixpanel.Event.PAGE_VIEWED, "Item EditReference");
        Bundle args = new Bundle();
        args.putString("_docId", doc_id);
        args.putString("_viewParentId",_activeType);
        pushView(_activeType, EditReferenceView.class,args,true);
    }

    /* view state methods */
    public boolean saveState(String viewId, int type, String objkey,Object obj) {
        // Delegates to the stack for viewId and returns false when the id has no stack.
        ViewNavigation viewNavigation = _views.get(viewId);
        if(viewNavigation!=null){
            return viewNavigation.saveState(type,objkey,obj);
        }
        return false;
    }
    public boolean removeState(String viewId, int type, String objkey){
        // Delegates like saveState, with false for an unknown id.
        ViewNavigation viewNavigation = _views.get(viewId);
        if(viewNavigation!=null){
            return viewNavigation.removeState(type,objkey);
        }
        return false;
    }

    /* collection / list fn's */
    public void doListAction(final Integer rowid, final String action, String extra) {
        // Runs directly on the main thread and is posted otherwise. A posted action reads the top
        // view when it runs, so it applies to whichever list is on top at that moment.
        if(Thread.currentThread().equals(Looper.getMainLooper().getThread())) { // main thread commit
            // Proceed with action
            ViewFragment viewFragment = activeTopView();
            if(viewFragment instanceof PdfListView) {
                ((PdfListView) viewFragment).doActionForRowId(rowid, action,null);
            }
        } else {
            MainActivity.main().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewFragment viewFragment = activeTopView();
                    if(viewFragment instanceof PdfListView) {
                        ((PdfListView) viewFragment).doActionForRowId(rowid, action,null);
                    }
                }
            });
        }
    }
    public void doListAction(final String docid, final String action, String extra) {
        // Same threading rule as the row-id overload, acting on an object id instead of a row id.
        if(Thread.currentThread().equals(Looper.getMainLooper().getThread())) { // main thread commit
            // Proceed with action
            ViewFragment viewFragment = activeTopView();
            if(viewFragment instanceof PdfListView) {
                ((PdfListView) viewFragment).doActionForObjectId(docid, action,null);
            }
        } else {
            MainActivity.main().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewFragment viewFragment = activeTopView();
                    if(viewFragment instanceof PdfListView) {
                        ((PdfListView) viewFragment).doActionForObjectId(docid, action,null);
                    }
                }
            });
        }

    }
    public boolean isCollectionVisible(String collectionId) {
        // Substring test on the active id, so any active id whose text contains collectionId
        // counts as visible.
        return _activeType != null ? _activeType.contains(collectionId) : false;
    }

    /**
     * Returns the collection's root view to the front and, 300 ms later, runs the query on
     * whatever list is then on top. The delay gives activation time to finish first.
     */
    public void onStartCollSearch(final String collectionId,final String query) {
        String viewId = ViewTypeImpl.collSubViewId("", collectionId, ViewTypeImpl.ViewType_Collection, "");

        popToRoot(viewId, false);
        activateView(viewId, null, null);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewFragment viewFragment = activeTopView();
                if(viewFragment instanceof PdfListView) {
                    ((PdfListView) viewFragment).doSearch(query);
                }
            }
        }, 300);
    }

    /* list fn's */
    public void removeItemForRowid(final String collectionId, final Integer rowid){
        // Row removal touches fragments, so it is run on the main thread, either directly or by
        // posting.
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) { // main thread commit
            _removeItemForRowid(collectionId, rowid);
        } else {
            MainActivity.main().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _removeItemForRowid(collectionId, rowid);
                }
            });
        }
    }

    private void _removeItemForRowid(final String collectionId, Integer rowid) {
        for(String viewId : _views.keySet()) {
            // Matches ids that contain collectionId at any position after the first character. For
            // example, "abc" matches "x|abc" at index 2, but an id that starts with "abc" is
            // skipped.
            if (viewId.indexOf(collectionId) > 0){
                ViewNavigation viewNavigation = _views.get(viewId);
                viewNavigation.removeItemForRowId(rowid);
            }
        }
    }

    private void _removeViewItemForRowid(final int viewtype, final String collectionId, Integer rowid) {
        // Builds the exact id for this type and collection, so only that one stack is updated,
        // unlike the substring match above.
        String viewId = ViewTypeImpl.collViewId("", collectionId, viewtype);
        for(String viewKey : _views.keySet()) {
            if(viewKey.equals(viewId)) {
                ViewNavigation viewNavigation = _views.get(viewKey);
                viewNavigation.removeItemForRowId(rowid);
            }
        }
    }

    public void removeViewItemForRowid(final int viewtype, final String collectionId, Integer rowid) {
        // Same thread dispatch as removeItemForRowid.
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) { // main thread commit
            _removeViewItemForRowid(viewtype, collectionId, rowid);
        } else {
            MainActivity.main().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _removeViewItemForRowid(viewtype, collectionId, rowid);
                }
            });
        }
    }

    /**
     * Removes history ids whose collection no longer exists or whose document the manager rejects.
     * Search, "."-prefixed and "recomm" collections are always kept. The index advances only for
     * kept entries because a removal shifts the next one into place, and each history id must
     * yield a non-null collection id.
     */
    private void validateViewStack() {
        int viewNavIdx = 0;
        while(viewNavIdx < _history.size()) {
            String viewId = _history.get(viewNavIdx);
            String collId = ViewTypeImpl.getCollId(viewId);
            if(collId.startsWith("search") || collId.startsWith(".") || collId.startsWith("recomm")) {
                viewNavIdx++;
                continue;
            }
            if(!CollectionObject.hasCollection(collId)) {
                _history.remove(viewNavIdx);
                continue;
            } else if(!PdfDocManager.defaultManager().isObjectValidFromViewId(viewId)) {
                _history.remove(viewNavIdx);
                continue;
            }
            viewNavIdx++;
        }
    }

}
