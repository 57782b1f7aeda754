/*
 * Keeps a tree of menu nodes, each holding an Info descriptor that can be read from and written to
 * JSON. addControl inserts children by sort value and gives each an indentation offset and
 * collection flags; parents are held through weak references. reload and sortButtonsChilds flatten
 * the tree into a display list, applying the hideempty, autoHideOnMaxChilds and collapsed rules
 * and rewriting offsets as they go. The static helpers then set up a CustomMenuItem view from one
 * node. Lookups by view id, view type and collection walk the tree, and the remove methods clear a
 * subtree before unlinking it.
 */
package com.renvira.mobile.views;

import android.view.View;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomMenuItem;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.ViewTypeImpl;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class MenuControl
{
    /**
     * Every callback is an empty default, so a subclass overrides only the events it needs.
     */
    public static class MenuControlListener
    {
        public void itemActionClick(CustomMenuItem item,MenuControl customItem) { }

        public void itemActionRemove(CustomMenuItem item,MenuControl customItem) { }

        public void itemActionCollapse(CustomMenuItem item,MenuControl customItem) { }
    }

    /**
     * Null until the first addControl, and null again after clearAll; clearChilds leaves an empty
     * vector instead. Every reader checks for both cases, as isEmpty does.
     */
    private Vector<MenuControl> _controls = null;
    protected int listPosition;
    /**
     * Weak so a child does not keep its parent alive; remove and removeForType dereference it to
     * unlink a node from whichever parent really holds it.
     */
    WeakReference<MenuControl> parent;
    public boolean fullyLoaded = false;
    String collectionId;
    /**
     * Indentation of this node. A child gets the parent's value plus xoffsetInc on tablets, or
     * half of it on phones: parent 0 gives child 10 on a tablet and 5 on a phone.
     */
    float xoffset = 0.0f;
    float xoffsetInc = 10.0f;
    float yoffset = 0.0f;
    /**
     * A value of -1 means unsorted; the insertion loop in addControl skips negative values when
     * looking for a place.
     */
    int sortval = -1;
    boolean userCollection = false;
    boolean locked = false;
    public boolean animating = false;
    MenuControlListener listener;
    Info info;
    /**
     * Passed unchanged from a parent to every child that addControl creates.
     */
    Info userData;
    int viewType = 0;

    
    
    public static class Info
    {
        public String title;
        public String viewid;
        public int sort = 0;
        public String menuicon;
        public int addactivity = 0;
        public int remove = 0;
        public int hideempty = 0;
        public int enabled = 1;
        /**
         * -1 (the default) lists the node always, 0 never lists the node itself, and a positive n
         * lists it only when it has more than n children; see reload.
         */
        public int autoHideOnMaxChilds = -1;
        public String collapse;
        public String style;
        public int collapsed = 0;
        /**
         * When false, updateMenuItem shows the "null_solid" icon instead of an arrow.
         * updateCollapseIcon keeps it in step with whether the node has children.
         */
        boolean collapseShown = true;
        public String search;
        public int provider = 0;
        public boolean webOnly = false;
        public String parentid;
        public String uri;
        public String time;
        public int level = 0;
        public int xoffset = 0;

        /**
         * A null or empty object yields all defaults. Only hidemaxchilds is checked with has(), so
         * a missing key keeps -1. parentid, time, level, xoffset and webOnly are not read.
         */
        public static Info fromRCJSON(RCJSONObject jsonObject)
        {
            Info inf = new Info();
            if (jsonObject == null || jsonObject.length() == 0)
                return inf;

            inf.title = jsonObject.stringForKey("title");
            inf.viewid = jsonObject.stringForKey("viewid");
            inf.sort = jsonObject.getObjectInt("sort");
            inf.menuicon = jsonObject.stringForKey("menuicon");
            inf.addactivity = jsonObject.getObjectInt("addactivity");
            inf.remove = jsonObject.getObjectInt("remove");
            inf.hideempty = jsonObject.getObjectInt("hideempty");
            inf.enabled = jsonObject.getObjectInt("enabled");
            inf.collapse = jsonObject.stringForKey("collapse");
            inf.collapsed = jsonObject.getObjectInt("collapsed");
            inf.collapseShown = jsonObject.getObjectBoolean("collapseShown");

            inf.style = jsonObject.stringForKey("style");
            inf.search = jsonObject.stringForKey("search");
            inf.provider = jsonObject.getObjectInt("provider");
            inf.uri = jsonObject.stringForKey("uri");
            inf.autoHideOnMaxChilds = jsonObject.has("hidemaxchilds") ?jsonObject.getObjectInt("hidemaxchilds") : -1;

            return inf;
        }

        /**
         * Writes the same keys that fromRCJSON reads, so those fields survive a round trip;
         * parentid, time, level, xoffset and webOnly are not written.
         */
        public RCJSONObject toRCJSON()
        {
            RCJSONObject json = new RCJSONObject();
            json.setObjectForKey(title,"title");
            json.setObjectForKey(viewid,"viewid");
            json.putObject("sort",sort);
            json.setObjectForKey(menuicon,"menuicon");
            json.putObject("addactivity",addactivity);
            json.putObject("remove",remove);
            json.putObject("hideempty",hideempty);
            json.putObject("enabled",enabled);
            json.setObjectForKey(collapse,"collapse");
            json.putObject("collapsed",collapsed);
            json.putObject("collapseShown",collapseShown);
            json.setObjectForKey(style,"style");
            json.setObjectForKey(search,"search");
            json.putObject("provider",provider);
            json.setObjectForKey(uri,"uri");
            json.setObjectForKey(autoHideOnMaxChilds,"hidemaxchilds");

            return json;
        }
    }

    /**
     * A root node passes null; the reference is still created, and its get() then returns null.
     */
    public MenuControl(MenuControl parent)
    {
        this.parent = new WeakReference<>(parent);
    }

    public boolean isEmpty()
    {
        return (_controls == null || _controls.size() == 0);
    }

    /**
     * With lookForExisting, only direct children are searched. If a match exists and reuseExisting
     * is false, the match is returned. If reuseExisting is true, the match is removed without
     * forcing, and a locked match that cannot be removed is returned unchanged; otherwise a fresh
     * node takes its place.
     */
    public MenuControl addControl(Info msg, MenuControlListener listener, boolean lookForExisting, boolean reuseExisting) {

        int sortval = msg.sort;
        boolean found = false;
        if (lookForExisting) {
            MenuControl check = findByViewId(msg.viewid, false);
            if (check != null) {
                if (!reuseExisting)
                    return check;
                else if (!removeControl(check, false, null, false))
                    return check;
            }
        }
        float xOff = this.xoffset + (xoffsetInc * (MainActivity.isTablet ? 1.0f : 0.5f));
        MenuControl control = new MenuControl(this);
        control.info = msg;
        control.sortval = sortval;
        control.xoffset = xOff;
        control.userData = userData;
        control.listener = listener;
        int viewType = ViewTypeImpl.viewType(msg.viewid);
        // Locked nodes refuse removeControl unless forceRemoveLocked is set, which also makes
        // addControl return a locked existing node rather than replace it.
        if (viewType == ViewTypeImpl.ViewType_OpenPdf || viewType == ViewTypeImpl.ViewType_MatchPdf) {
            control.locked = true;
        }

        // The first listener passed in becomes this node's own listener and is never overwritten
        // afterwards.
        if (this.listener == null) {
            this.listener = listener;
        }

        control.collectionId = ViewTypeImpl.getCollId(msg.viewid);
        // Likewise this node adopts the collection id of its first child when it has none.
        if (collectionId == null)
            collectionId = control.collectionId;

        // A child is a user collection when its collection id equals the signed-in user's id, or
        // when its view type is shared, recommendations or search-provider choose.
        if (control.collectionId != null && control.collectionId.equals(Settings.Companion.getUserId()))
            control.userCollection = true;

        int tmpVt = ViewTypeImpl.viewType(msg.viewid);
        control.viewType = tmpVt;
        if (tmpVt == ViewTypeImpl.ViewType_Shared || tmpVt == ViewTypeImpl.ViewType_Recomendations || tmpVt == ViewTypeImpl.ViewType_SearchProviderChoose)
            control.userCollection = true;

        if (_controls == null)
            _controls = new Vector<MenuControl>();
        // Scans from the end for the last child whose sortval is non-negative and not greater than
        // the new one, and inserts just after it. With sorts [1,3,5], adding 3 stops at index 1
        // and gives [1,3,new 3,5], so equal values keep arrival order.
        for (int i = _controls.size() - 1; i >= 0; i--) {
            MenuControl m = _controls.elementAt(i);
            int x = m.sortval;
            if (x >= 0 && x <= sortval) {
                if (i == _controls.size()-1)
                    _controls.add(control);
                else
                    _controls.add(i + 1, control);
                found = true;
                break;
            }
        }

        // No slot was found, for example adding 0 to [1,3], so the node is appended at the end,
        // giving [1,3,0], not placed first.
        if (!found)
        {
            _controls.add(control);
        }

        return control;
    }

    /**
     * Works only on direct children of this node. The removed node's whole subtree is cleared
     * first. When reload is true, contentButtons must be non-null, because reload clears it and
     * refills it from this node's children.
     */
    public boolean removeControl(MenuControl control,boolean reload,Vector<MenuControl> contentButtons,boolean forceRemoveLocked)
    {

        if (_controls == null)
            return false;

        if (_controls.indexOf(control) < 0)
            return false;

        if (control == null)
            return false;

        if (control.locked && !forceRemoveLocked)
            return false;

        control.clearAll();
        _controls.remove(control);

        if (reload)
            reload("",contentButtons);
        return true;
    }

    /**
     * Searches the whole subtree, then unlinks the match from its actual parent, which may be a
     * descendant of this node. Returns false if that parent has been collected, yet reload still
     * runs when removeAll is set.
     */
    public boolean remove(String viewId,boolean removeAll,Vector<MenuControl> contentButtons)
    {
        MenuControl control = findByViewId(viewId);
        if (control == null)
            return false;

        boolean removed = false;
        control.clearAll();
        if (control.parent != null)
        {
            MenuControl parent = control.parent.get();
            if (parent != null && parent._controls != null) {
                parent._controls.remove(control);
                removed = true;
            }
        }
        if (removeAll)
            reload("", contentButtons);
        return removed;
    }

    /**
     * Removes every node in the subtree whose view matches, one at a time in findByViewType order,
     * until none remain; the list is rebuilt only if something was removed.
     */
    public boolean removeForType(int viewType, boolean removeAll,Vector<MenuControl> contentButtons)
    {
        if (_controls == null)
            return false;

        boolean removed = false;

        for (;;) {
            MenuControl toRemove = findByViewType(viewType);
            if (toRemove == null)
                break;

            toRemove.clearAll();
            toRemove.parent.get()._controls.remove(toRemove);
            removed = true;
        }

        if (removed && removeAll)
            reload("",contentButtons);
        return removed;
    }

    /**
     * Inflates menu_view_item without a parent, so its root view must be a CustomMenuItem for the
     * cast to hold.
     */
    public static CustomMenuItem createMenuItem(MenuControl customItem) {
        CustomMenuItem item = (CustomMenuItem) MainActivity.main().getLayoutInflater().inflate(R.layout.menu_view_item, null);
        updateMenuItem(item,customItem);
        return item;
    }

    /**
     * Rebuilds every part of the view from the node's Info: the remove button when remove > 0, and
     * the collapser when collapse is non-empty. Its arrow points down when expanded (collapsed 0)
     * and right when collapsed. Items with enabled == 0 are dimmed to 0.6 and their taps go to the
     * change-permission check for their collection instead of the item's own handler.
     */
    public static void updateMenuItem(CustomMenuItem item,MenuControl customItem)
    {
        String style = customItem.info.style;
        String icon = customItem.info.menuicon;
        String title = customItem.info.title;
        int rem = customItem.info.remove;
        int act = customItem.info.addactivity;
        String viewId = customItem.info.viewid;
        float yoff = customItem.yoffset;

        item.initialize(customItem.listener, customItem);
        item.setMenuTitle(title);
        item.userViewId = viewId;
        item.setMenuIcon(icon);
        item.userMenuDef = customItem.info;
        item.setXOffset(customItem.xoffset);


        if (rem > 0)
            createRemoveItem(item, viewId);
        else
            item.disableRemove();


        String collapse2 = customItem.info.collapse;
        if (collapse2 != null && collapse2.length() > 0) {
            String icn = customItem.info.collapsed == 0 ? "down_regular" : "right_regular";
            if (!customItem.info.collapseShown)
                icn =  "null_solid";

            addCollapser(item, viewId, collapse2, icn);
        }
        else
            item.disableCollapser();

        if (act > 0)
            createActivityItem(item,viewId);
        else
            item.disableActivity();

        if (style != null && style.equals("header"))
            styleForHeaderButton(item,  collapse2 != null ? true : false);
        else
            styleForNormalButton(item,  collapse2 != null ? true : false);

        if (customItem.info.enabled == 0)
        {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    PdfDocManager.defaultManager().isChangeAllowed(customItem.collectionId,true);

                }
            });
            item.setClickable(true);
            item.setAlpha(0.6f);
        }
        else
        {
            item.setOnClickListener(item::onClick);
            item.setAlpha(1.0f);
        }

        // A null viewId skips the id check, so the spinner always matches this node's animating
        // flag.
        customItem.updateActivityIndicator(null, item);
    }

    public  static void resetMenuItem(CustomMenuItem item,MenuControl customItem)
    {

    }

    public static void addCollapser(CustomMenuItem item,String viewId,String collapse,String icon)
    {
        item.userViewId = viewId;
        item.enableCollapser(icon);
    }

    /**
     * Depth-first, it fills itemDef.Start with the first Info whose viewid starts with start and
     * itemDef.End with the first ending with end. Slots already filled are never overwritten, and
     * the search stops once both are set.
     */
    public void findMenuItems(String start, String end, ItemDef itemDef)
    {
        if (_controls == null || itemDef.End != null && itemDef.Start != null)
            return;

        for (MenuControl m : _controls) {
            Info inf = m.info;
            String viewId = inf.viewid;
            if (itemDef.Start == null && viewId.startsWith(start))
                itemDef.Start = inf;
            if (itemDef.End == null && viewId.endsWith(end))
                itemDef.End = inf;
            if (itemDef.Start != null && itemDef.End != null)
                return;

            if (m._controls != null)
                m.findMenuItems(start, end, itemDef);
        }
    }

    /**
     * Normal rows use the regular title size and dark gray, stay clickable and show the left view.
     */
    static public void styleForNormalButton(CustomMenuItem view,boolean collapse) {

        view.setMenuTitleSize(MainActivity.context().getResources().getDimension(R.dimen.menu_title_font_size));
        view.setMenuTitleRCColor(RCColor.RENVIRA_COLOR_DARKGRAY);
        view.setClickable(true);
        View leftView = view.findViewById(R.id.menu_item_left);
        if (leftView != null)
        {
            leftView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Header rows use the header title size and gray, are not clickable and hide the left view.
     */
    static public void styleForHeaderButton(CustomMenuItem view,boolean collapse)
    {

        view.setMenuTitleSize(MainActivity.context().getResources().getDimension(R.dimen.menu_header_font_size));
        view.setMenuTitleRCColor(RCColor.RENVIRA_COLOR_GRAY);
        view.setClickable(false);
        View leftView = view.findViewById(R.id.menu_item_left);
        if (leftView != null)
            leftView.setVisibility(View.GONE);
    }


    /**
     * Recommendation and search-provider-list rows get the busy icon, the rest the sync icon; the
     * indicator starts off.
     */
    public static void createActivityItem(CustomMenuItem item,String viewId) {
        int view_type = ViewTypeImpl.viewType(viewId);

        if (view_type == ViewTypeImpl.ViewType_Recomendations || view_type == ViewTypeImpl.ViewType_SearchProviderList) {
            item.enableActivity(false, false, "busy_regular","busy_regular");
        } else {
            item.enableActivity(false, false, "sync_regular","sync_regular");
        }

    }

    public static void createRemoveItem(CustomMenuItem item,String viewId)
    {
        item.enableRemove(viewId, "close_regular");
    }

    /**
     * Clears retList and refills it in display order. A node with hideempty and no children is
     * skipped together with its subtree. A listed node is indented one step and its children are
     * indented from it. An unlisted node's children are pulled up to its level. Collapse hides
     * children only for a listed node: with hidemaxchilds 1 and one child, the node is hidden and
     * the child shows at the node's level.
     */
    public void reload(String viewid,Vector<MenuControl> retList)
    {

        retList.clear();

        if (_controls != null && _controls.size() > 0)
        {
            for (int i = 0; i < _controls.size(); i++)
            {
                MenuControl custItem = _controls.elementAt(i);
                Info buttonDef = custItem.info;
                Vector<MenuControl> childMenuDefs = custItem._controls;
                if (buttonDef.hideempty > 0 && (childMenuDefs == null || childMenuDefs.size() == 0))
                    continue;

                boolean isChild = false;
                int collapsed = buttonDef.collapsed;
                float xOff = this.xoffset;
                if (buttonDef.autoHideOnMaxChilds != 0 &&
                        (buttonDef.autoHideOnMaxChilds < 0 || childMenuDefs != null && childMenuDefs.size() > buttonDef.autoHideOnMaxChilds)) {
                    isChild = true;
                    xOff = (float) (this.xoffset + (xoffsetInc * (MainActivity.isTablet ? 1.0 : 0.5)));
                    custItem.xoffset = xOff;
                    retList.add(custItem);
                }

                if (isChild && collapsed == 1)
                    continue;

                if (childMenuDefs != null && childMenuDefs.size() > 0) {
                    sortButtonsChilds(childMenuDefs, xOff, retList);
                }
            }
        }
    }


    /**
     * Applies the same rules as reload at each deeper level and also skips nodes without Info. It
     * overwrites the xoffset of every listed node, replacing what addControl set.
     */
    public void sortButtonsChilds(Vector<MenuControl> contentButtons, float xOff, Vector<MenuControl> retList) {

        for (int i = 0; i < contentButtons.size(); i++) {
            MenuControl custItem = contentButtons.elementAt(i);
            Info buttonDef = custItem.info;
            if (buttonDef == null)
                continue;
            Vector<MenuControl> childMenuDefs = custItem._controls;
            if (buttonDef.hideempty > 0 && (childMenuDefs == null || childMenuDefs.size() == 0))
                continue;
            int collapsed = buttonDef.collapsed;

            boolean isChild = false;
            float childXOff = xOff;
            if (buttonDef.autoHideOnMaxChilds != 0 &&
                    (buttonDef.autoHideOnMaxChilds < 0 || childMenuDefs != null && childMenuDefs.size() > buttonDef.autoHideOnMaxChilds)) {
                childXOff = (float) (xOff + (xoffsetInc * (MainActivity.isTablet ? 1.0 : 0.5)));
                isChild = true;
                custItem.xoffset = childXOff;
                retList.add(custItem);
            }

            if (isChild && collapsed == 1)
                continue;

            if (childMenuDefs != null && childMenuDefs.size() > 0) {
                sortButtonsChilds(childMenuDefs, childXOff, retList);
            }
        }
    }

    /**
     * Searches all descendants, not only direct children.
     */
    public MenuControl findByViewId(String viewId)
    {
        return findByViewId(viewId,true);
    }

    /**
     * Null or empty ids return null. Direct children are checked before any subtree, and each
     * recursive call searches its own full subtree.
     */
    public MenuControl findByViewId(String viewId, boolean includeChilds)
    {
        if (viewId == null || viewId.length() == 0)
            return null;
        if (_controls == null)
            return null;

        for (int i = 0; i < _controls.size(); i++)
        {
            MenuControl v = _controls.elementAt(i);
            String viewid2 = v.info.viewid;
            if (viewid2 != null && viewid2.equals(viewId))
            {
                return v;
            }
        }

        if (includeChilds && _controls != null)
            for (int i = 0; i < _controls.size(); i++)
            {
                MenuControl retC = null;
                MenuControl v = _controls.elementAt(i);
                Vector<MenuControl> v2 = v._controls;
                if (v2 != null && v2.size() > 0)
                    if ((retC = v.findByViewId(viewId)) != null)
                        return retC;
            }

        return null;
    }

    /**
     * Uses the same order as findByViewId, checking children before descending, with matching left
     * to ViewTypeImpl.isView.
     */
    public MenuControl findByViewType(int viewType)
    {
        if (_controls == null)
            return null;

        for (int i = 0; i < _controls.size(); i++)
        {
            MenuControl c = _controls.elementAt(i);
            Info info = c.info;
            if (ViewTypeImpl.isView(info.viewid,viewType))
                return c;
        }

        for (int i = 0; i < _controls.size(); i++)
        {
            MenuControl retC = null;
            MenuControl v = _controls.elementAt(i);
            Vector<MenuControl> v2 = v._controls;
            if (v2 != null && v2.size() > 0)
                if ((retC = v.findByViewType(viewType)) != null)
                    return retC;
        }

        return null;
    }

    public void setCollapsedState(int newState)
    {
        this.info.collapsed = newState;
    }

    /**
     * Toggles the state; a null viewId targets this node. Returns true only when the node is now
     * collapsed: collapsed 1 becomes 0 and returns false, and a missing node also returns false.
     */
    public boolean collapse(String viewId)
    {
        MenuControl child = viewId != null ? findByViewId(viewId) : this;
        if (child != null && child.info != null)
        {
            if (child.info.collapsed > 0)
            {
                child.info.collapsed = 0;
                return false;
            }
            child.info.collapsed = 1;
            return true;
        }
        return false;
    }


    /**
     * Clears descendants but keeps this node's offsets and sortval, leaving an empty child list.
     */
    public void clearChilds()
    {
        if (_controls == null)
            return;

        for (MenuControl control : _controls)
            control.clearAll();
        _controls = new Vector<MenuControl>();
    }

    /**
     * Recurses first, then resets offsets and sortval to -1, so a cleared node sorts as unsorted.
     */
    public void clearAll()
    {

        if (_controls != null)
            for (MenuControl control : _controls)
                control.clearAll();
        _controls = null;
        xoffset = 0.0f;
        yoffset = 0.0f;
        sortval = -1;
    }

    public void renameMenu(String newTitle)
    {
        this.info.title = newTitle;
    }

    /**
     * Checks direct children only. A view type of 0 from toWebOnly never matches. A null or empty
     * collId matches the first user collection of that view type; otherwise the collection ids
     * must be equal.
     */
    public MenuControl findByCollection(String collId, int viewType)
    {
        if (_controls == null)
            return null;

        int vt = ViewTypeImpl.toWebOnly(viewType, collId);
        if (collId == null)
            collId = "";

        for (MenuControl control : _controls) {

            if (collId.length() == 0 && control.userCollection && vt != 0 && vt == control.viewType)
                return control;

            if (control.collectionId != null && control.collectionId.equals(collId) && vt != 0 && vt == control.viewType)
                return control;

        }

        return null;
    }

    /**
     * A non-null viewId that differs from this node's id leaves the view untouched. While
     * animating, the remove button of a removable node is hidden so it does not sit beside the
     * spinner.
     */
    public void updateActivityIndicator(String viewId, CustomMenuItem item)
    {
        if (viewId != null && !this.info.viewid.equals(viewId))
            return;

        if (animating)
        {
            item.enableActivity(true, true, null, null);
            if (info.remove > 0)
                item.findViewById(R.id.menu_item_remove).setVisibility(View.GONE);
        }
        else
        {
            item.disableActivity();
            if (info.remove > 0)
                item.findViewById(R.id.menu_item_remove).setVisibility(View.VISIBLE);
        }
    }

    public int controlSize()
    {
        if (_controls == null)
            return 0;
        return _controls.size();
    }

    /**
     * Out-of-range indexes and an absent list give null rather than an exception.
     */
    public MenuControl controlAt(int index)
    {
        if (_controls == null)
            return null;

        return index < 0 || index >= _controls.size() ?  null : _controls.get(index);
    }

    /**
     * Unlike removeControl, this does not clear the child's subtree and ignores the locked flag.
     */
    public void removeChildAt(int index)
    {
        if (_controls == null || index < 0 || index >= _controls.size())
            return;
        _controls.remove(index);
    }

    /**
     * Sets collapseShown to whether the node has children, and returns true only when that
     * changed, so callers know the view needs refreshing.
     */
    public boolean updateCollapseIcon()
    {
        boolean collapseShown =  _controls != null && _controls.size() > 0;
        if (info.collapseShown != collapseShown)
        {
            info.collapseShown = collapseShown;
            return true;
        }
        return false;
    }

    /**
     * Holds the results of findMenuItems; both slots start null and are filled at most once each.
     */
    public static class ItemDef {
        Info Start = null;
        Info End = null;
    };
}
