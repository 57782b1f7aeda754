/*
 * Keeps collection records from the SQLDB collections table as CollectionObject instances. A
 * static cache keyed by collection id, plus a second map holding only the web-only entries, serves
 * permission, organization and listing queries. Cache helpers preload every stored row whenever
 * the main map is found empty, and a cache miss falls back to loading that single id from the
 * database. Sync data enters through processCollections. It feeds each incoming entry to
 * addCollection, which parses, persists and caches it, and then wipes every stored id that was
 * missing from the payload. Writes to both maps happen inside synchronized blocks on
 * _collectionsCache.
 */
package com.renvira.mobile.document;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.SecMode;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.downloader.Downloads;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sync.SyncTasks;

import io.sentry.Sentry;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A synced object bound to the SQLDB.colls() table under the object type "collection". Instances
 * are built from either local rows or sync payloads.
 */
public class CollectionObject extends SyncedObject {
    /**
     * Fields compared by Helpers.dictionaryDiff in addCollection to decide whether an incoming
     * collection differs from the stored one. A change to any other key is not reported as an
     * update.
     */
    private final static String[] _syncKeys = new String[]{"deleted", "name", "volume", "organization", "status", "custom_fields", "custom_type_schema"};

    //cached collection for optimization
    private final static HashMap<String, CollectionObject> _collectionsCache = new HashMap<String, CollectionObject>();
    /**
     * Subset of _collectionsCache whose web_only flag is true. webOnlyCached reads only this map
     * and never triggers a preload, so it answers false until something has filled the cache.
     */
    private final static HashMap<String, CollectionObject> _collectionsCacheWebOnly = new HashMap<String, CollectionObject>();

    /*------------------------------------------------------------

        Initializer

    -------------------------------------------------------------*/
    public CollectionObject() {
        // Binds the object to the collections table. The superclass may already set syncKeys, and
        // the check below only fills them in when it left them null.
        super(SQLDB.colls(), "collection");
        if (this.syncKeys == null) {
            this.syncKeys = _syncKeys;
        }
    }

    /*------------------------------------------------------------

        Cache Code

    -------------------------------------------------------------*/

    //inits the cache with the contents of database
    private static void collectionCachePreload() {
        // Loads every row, including the user's own collection and web-only ones, because
        // getAll(true, true) adds no filters. The rows carry only the columns named in getAll's
        // field set. The map is not cleared first, so existing entries with the same id are
        // replaced by freshly parsed copies.
        synchronized (_collectionsCache) {
            Vector<RCJSONObject> rows = CollectionObject.getAll(true, true);
            if (rows != null) {
                for (RCJSONObject dRow : rows) {
                    CollectionObject collection = new CollectionObject();
                    collection.parseLocalData(dRow);
                    _collectionsCache.put(collection.objectId, collection);
                    if (collection.webOnly()) {
                        _collectionsCacheWebOnly.put(collection.objectId, collection);
                    }
                }
            }
        }
    }

    //adds collection
    private static void collectionCacheAdd(CollectionObject collection) {
        // The emptiness test runs outside the lock, so two threads can both preload. The second
        // preload simply overwrites entries with new instances of the same rows.
        if (_collectionsCache.size() == 0) {
            collectionCachePreload();
        }
        synchronized (_collectionsCache) {
            // Replaces any earlier instance for this id, so later lookups see the newly parsed
            // data.
            _collectionsCache.put(collection.objectId, collection);
            if (collection.webOnly()) {
                _collectionsCacheWebOnly.put(collection.objectId, collection);
            } else {
                _collectionsCacheWebOnly.remove(collection.collectionId);
            }
        }
    }

    //returns collection
    private static CollectionObject collectionCached(String collId) {
        //init cache
        if (_collectionsCache.size() == 0) {
            collectionCachePreload();
        }

        synchronized (_collectionsCache) {
            // A hit returns the shared cached instance as is, even when its deleted flag is set.
            // Callers such as collectionForId do their own deleted filtering.
            if (_collectionsCache.containsKey(collId)) {
                return _collectionsCache.get(collId);
            }

            // On a miss, loads with includeDeleted 0 and caches only a successful load. A null
            // result is not remembered, so repeated lookups of an unknown id query the database
            // each time.
            CollectionObject collection = CollectionObject.loadCollectionForId(collId, 0);
            if (collection != null) {
                _collectionsCache.put(collId, collection);
                if (collection.webOnly()) {
                    _collectionsCacheWebOnly.put(collection.objectId, collection);
                } else {
                    _collectionsCacheWebOnly.remove(collection.collectionId);
                }
            }
            return collection;
        }
    }

    //removes collection
    private static void collectionCacheRemove(String collId) {
        // There is nothing to remove from an empty cache, so this returns without preloading.
        if (_collectionsCache.size() == 0) {
            return;
        }
        synchronized (_collectionsCache) {
            _collectionsCache.remove(collId);
            _collectionsCacheWebOnly.remove(collId);
        }
    }

    //export method
    public static void collectionCacheClear() {
        // Drops both maps. The next cached call repopulates them from the database through
        // collectionCachePreload.
        synchronized (_collectionsCache) {
            _collectionsCache.clear();
            _collectionsCacheWebOnly.clear();
        }
    }

    /*------------------------------------------------------------

        Utility Methods

    -------------------------------------------------------------*/

    //given id, creates a collection object
    private static CollectionObject loadCollectionForId(String collId, int includeDeleted) {
        // Returns a fresh, uncached object, or null when load finds no row under the
        // includeDeleted rule.
        CollectionObject collection = new CollectionObject();
        if (collection.load(collId, includeDeleted)) {
            return collection;
        }
        return null;
    }

    //given id, creates a collection object
    public static CollectionObject collectionForId(String collId, int includeDeleted) {
        // Tries the cache first, which may hold deleted entries from the preload. With
        // includeDeleted 0 those are hidden and null is returned.
        CollectionObject collection = collectionCached(collId);
        if (collection != null) {
            if (collection.deleted() && includeDeleted == 0) {
                return null;
            }
            if (collection.deleted()) {
            }
            return collection;
        }

        // Reached only on a cache miss. Example: a deleted collection requested with
        // includeDeleted 1 misses in collectionCached, because that path loads with 0. This load
        // then finds the row and adds it to the cache.
        collection = loadCollectionForId(collId, includeDeleted);
        if (collection != null) {
            collectionCacheAdd(collection);
        }
        return collection;
    }

    //whether a collection can be changed
    public static boolean canChange(String collId) {
        // Gates run in order: read-only mode, empty id, and disabled sync license each refuse.
        // Only after these do ids starting with search, recom or shared return true without any
        // cache lookup.
        if (MainActivity.readOnly()) {
            return false;
        }

        if (collId == null || collId.length() == 0) {
            return false;
        }

        if (!Settings.Companion.syncLicenseEnabled()) {
            return false;
        }

        // Prefixed ids are not stored collections, so they never reach the role check in the
        // instance canChange.
        if (collId.startsWith("search") || collId.startsWith("recom") || collId.startsWith("shared")) {
            return true;
        }

        CollectionObject collection = collectionCached(collId);
        if (collection == null) {
            return false;
        }
        return collection.canChange();
    }

    //whether a collection is webonly from cache
    public static boolean webOnlyCached(String collId) {
        // Cache-only answer with no preload and no database access. It returns false for any id
        // not recorded in _collectionsCacheWebOnly.
        if (collId == null || collId.length() == 0) {
            return false;
        }

        synchronized (_collectionsCache) {
            return _collectionsCacheWebOnly.containsKey(collId);
        }
    }

    //whether a collection is webonly
    public static boolean webOnly(String collId) {
        // Unlike webOnlyCached, this loads the collection through collectionCached and reads
        // web_only directly. A missing or non-boolean flag counts as false.
        if (collId == null || collId.length() == 0) {
            return false;
        }

        if (!Settings.Companion.syncLicenseEnabled()) {
            return false;
        }

        // Prefixed ids are reported as not web-only here, while canChange and canDo treat them as
        // changeable.
        if (collId.startsWith("search") || collId.startsWith("recom") || collId.startsWith("shared")) {
            return false;
        }

        CollectionObject collection = collectionCached(collId);
        if (collection == null) {
            return false;
        }

        Boolean result = collection.getObjectValueBool("web_only");
        if (result != null) {
            return result;
        }
        return false;
    }

    //whether a collection belongs to an active organization
    public static int isExternal(String collId) {
        // Returns -1 for an empty or unknown id. It returns 1 when organization_id is present and
        // at least 0 and status is "active", and 0 otherwise. Example: organization_id 0 with
        // status "active" gives 1, while a missing organization_id gives 0.
        if (collId == null || collId.length() == 0) {
            return -1;
        }

        CollectionObject collection = collectionCached(collId);
        if (collection == null) {
            return -1;
        }

        int external = 0;
        String status = collection.getObjectValueAsStr("status");
        Integer organizationId = collection.getObjectValueInt("organization_id");
        if (organizationId != null && organizationId >= 0 && status != null && status.equals("active")) {
            external = 1;
        }
        return external;
    }

    /**
     * An empty id yields 0, but an unknown collection or a missing organization_id yields -1.
     * Callers must tell those two results apart.
     */
    public static int orgId(String collId) {
        if (collId == null || collId.length() == 0) {
            return 0;
        }

        CollectionObject collection = collectionCached(collId);
        if (collection == null) {
            return -1;
        }

        Integer organizationId = collection.getObjectValueInt("organization_id");
        if (organizationId != null) {
            return organizationId;
        }
        return -1;
    }

    /**
     * Compares after unboxing, so a collection without organization_id matches no orgId.
     */
    public boolean inOrganizationWithId(int orgId) {
        Integer organizationId = this.getObjectValueInt("organization_id");
        return organizationId != null && organizationId == orgId;
    }

    /**
     * Reads the boolean organization flag, which is separate from organization_id. getAllCached
     * uses it to hide organization collections when orgId is 0.
     */
    public boolean inOrganization() {
        Boolean result = this.getObjectValueBool("organization");
        if (result != null) {
            return result;
        }
        return false;
    }


    //whether a collection can be changed via UI
    private boolean canDo(String action) {
        // A numeric can_<action> entry in the embedded user object overrides the role. Example:
        // action "edit" reads can_edit, where 0 gives false and 2 gives true. Only when that key
        // is absent does the role-based canChange decide.
        if (action == null) {
            return false;
        }

        if (action.length() == 0) {
            return false;
        }

        if (SecMode.rootEmuBlocked()) {
            return false;
        }

        RCJSONObject user = jsonData().jsonObjectFor("user");

        if (user != null){
            Integer value = user.numberForKey(String.format(Locale.ENGLISH, "can_%s", action));
            if (value != null) {
                return value > 0;
            }
        }

        return canChange();
    }

    //whether a collection can be changed via UI
    private boolean canDo2(String action, String action2) {
        // The first permission key with a value wins. can_<action2> is consulted only when
        // can_<action> is absent, and the role check runs only when both are absent.
        if (action == null) {
            return false;
        }

        if (action.length() == 0) {
            return false;
        }

        if (SecMode.rootEmuBlocked()) {
            return false;
        }


        RCJSONObject user = jsonData().jsonObjectFor("user");

        if (user != null){
            Integer value = user.numberForKey(String.format(Locale.ENGLISH, "can_%s", action));
            if (value != null) {
                return value > 0;
            }
        }

        if (user != null){
            Integer value = user.numberForKey(String.format(Locale.ENGLISH, "can_%s", action2));
            if (value != null) {
                return value > 0;
            }
        }


        return canChange();
    }

    //whether a collection can be manipulated via UI
    public static boolean canDo(String action, String collId) {
        // Global gates (read-only, blocked device mode, empty id, no sync license) refuse before
        // anything else. Prefixed ids then pass regardless of which action is asked.
        if (MainActivity.readOnly()) {
            return false;
        }

        if (SecMode.rootEmuBlocked()) {
            return false;
        }

        if (collId == null  || collId.length() == 0) {
            return false;
        }

        if (!Settings.Companion.syncLicenseEnabled()) {
            return false;
        }

        if (collId.startsWith("search") || collId.startsWith("recom") || collId.startsWith("shared")) {
            return true;
        }

        CollectionObject collection = collectionCached(collId);
        if (collection == null) {
            return false;
        }
        return collection.canDo(action);
    }

    //whether a collection can be manipulated via UI
    public static boolean canDo2(String action, String action2, String collId) {
        // Same gating sequence as canDo, delegating to the two-key instance check for stored
        // collections.
        if (MainActivity.readOnly()) {
            return false;
        }

        if (SecMode.rootEmuBlocked()) {
            return false;
        }

        if (collId == null  || collId.length() == 0) {
            return false;
        }

        if (!Settings.Companion.syncLicenseEnabled()) {
            return false;
        }

        if (collId.startsWith("search") || collId.startsWith("recom") || collId.startsWith("shared")) {
            return true;
        }

        CollectionObject collection = collectionCached(collId);
        if (collection == null) {
            return false;
        }

        return collection.canDo2(action, action2);
    }

    //whether a collection can leave via UI
    public static boolean canLeave(String collId) {
        // Applies no read-only or license gate at this level. The instance canLeave checks the
        // license itself, and prefixed ids pass directly.
        if (collId == null || collId.length() == 0) {
            return false;
        }

        if (collId.startsWith("search") || collId.startsWith("recom") || collId.startsWith("shared")) {
            return true;
        }

        CollectionObject collection = collectionCached(collId);
        if (collection == null) {
            return false;
        }
        return collection.canLeave();
    }

    //whether a collection can be read via UI
    public static boolean canRead(String collId) {
        // Only search and recom ids bypass the lookup here. Ids starting with shared go through
        // the cache and the role check like stored collections.
        if (collId == null || collId.length() == 0) {
            return false;
        }

        if (collId.startsWith("search") || collId.startsWith("recom")) {
            return true;
        }

        CollectionObject collection = collectionCached(collId);
        if (collection == null) {
            return false;
        }
        return collection.canRead();
    }

    /*------------------------------------------------------------

        Instance Utility Methods

    -------------------------------------------------------------*/

    //whether a collection can be changed via UI
    private boolean canChange() {
        // The role comes from the embedded user object when it is valid, otherwise from the row's
        // role field, which preloaded rows include. Only personal, admin, owner and member may
        // change. viewer and a missing role are refused.
        if (SecMode.rootEmuBlocked()) {
            return false;
        }

        if (!Settings.Companion.syncLicenseEnabled()) {
            return false;
        }

        RCJSONObject user = this.jsonData().jsonObjectFor("user");
        String role;
        if (user.valid()) {
            role = user.stringForKey("role");
        } else {
            role = this.getObjectValue("role");
        }
        if (role == null) {
            return false;
        }
        return  (role.equals("personal") || role.equals("admin") || role.equals("owner") || role.equals("member"));
    }

    //whether a collection can be read
    private boolean canRead() {
        // Deleted rows are unreadable. The allowed roles here are admin, owner, viewer and member,
        // which is a different set from canChange. The license is checked last, so it can still
        // refuse a valid role.
        if (SecMode.rootEmuBlocked()) {
            return false;
        }

        Integer deleted = this.getObjectValueInt("deleted");
        if (deleted != null && deleted > 0) {
            return false;
        }

        RCJSONObject user = this.jsonData().jsonObjectFor("user");
        String role;
        if (user.valid()) {
            role = user.stringForKey("role");
        } else {
            role = this.getObjectValue("role");
        }
        if (role == null) {
            return false;
        }
        if (!(role.equals("admin") || role.equals("owner") || role.equals("viewer") || role.equals("member"))) {
            return false;
        }

        return Settings.Companion.syncLicenseEnabled();
    }

    //whether a collection can leave via UI
    private boolean canLeave() {
        // Refuses deleted rows, a missing role, a disabled license, and the collection whose id
        // equals the user id (the user's own collection). Otherwise the boolean can_leave in the
        // user object decides, and its absence means false.
        if (SecMode.rootEmuBlocked()) {
            return false;
        }

        Integer deleted = this.getObjectValueInt("deleted");
        if (deleted != null && deleted > 0) {
            return false;
        }

        RCJSONObject user = this.jsonData().jsonObjectFor("user");
        String role;
        if (user.valid()) {
            role = user.getString("role");
        } else {
            role = this.getObjectValue("role");
        }
        if (role == null) {
            return false;
        }
        //not your collection
        if (!(Settings.Companion.syncLicenseEnabled()) || objectId.equals(Settings.Companion.getUserId())) {
            return false;
        }

        Boolean canLeave = user.booleanForKey("can_leave");
        if (canLeave == null) {
            return false;
        }
        return canLeave;
    }

    /*------------------------------------------------------------

        Parsing Methods

    -------------------------------------------------------------*/

    @Override
    public boolean parseSyncData(RCJSONObject data, boolean overWrite, AtomicBoolean inSync) {
        // Builds the local row shape around the payload: collection_id and id both take the
        // incoming id, and deleted is forced to 0. The whole payload is stored under json, and
        // rowId is reset. Re-parsing a previously deleted collection therefore marks it live
        // again.
        String cId = data.stringForKey("id");
        if (cId == null) {
            return false;
        }

        RCJSONObject collData = new RCJSONObject();
        collData.setObjectForKey(cId, "collection_id");
        collData.setObjectForKey(cId, "id");
        collData.setObjectForKey(0, "deleted");

        this.objectId = cId;
        this.rowId = null;
        collData.setObjectForKey(data, "json");
        this.setObjectData(collData);

        // Passes null instead of the caller's inSync flag. With overWrite true the payload is then
        // stored and saved. The method returns false only when the payload has no id.
        super.parseSyncData(data, overWrite, null);
        if (overWrite) {
            storeSync(data);
            saveWithJson(data);
        }
        return true;
    }

    /*------------------------------------------------------------

        Static Interfaces

    -------------------------------------------------------------*/

    //wipes all collections from database and cache
    public static void empty() {
        // Clears the table first, then both maps, so no cached object outlives its row.
        SQLDB.colls().empty();
        synchronized (_collectionsCache) {
            _collectionsCache.clear();
            _collectionsCacheWebOnly.clear();
        }
    }

    //number of writable collections
    public static int numberOfWritableCollections(boolean includeUser, boolean includeWebOnly) {
        // When the cache is loaded it counts cached entries passing the user, web-only and
        // canChange filters, and the cache may include deleted rows. Otherwise it counts
        // non-deleted ids from the database. In that branch the static canChange goes through
        // collectionCached, which preloads the cache as a side effect.
        synchronized (_collectionsCache) {
            if (_collectionsCache.size() > 0) {
                int count = 0;
                Set<String> keys = _collectionsCache.keySet();
                String userId = Settings.Companion.getUserId();
                for (String collId : keys) {
                    if (!includeUser && userId.equals(collId)) {
                        continue;
                    }
                    CollectionObject collection = _collectionsCache.get(collId);
                    if (collection.webOnly() && !includeWebOnly) {
                        continue;
                    }
                    if (collection.canChange()) count += 1;
                }

                return count;
            }

            Vector<String> collections = CollectionObject.getAllIds(includeUser, false, includeWebOnly);
            if (collections == null) {
                return 0;
            }

            int count = 0;
            for (int i = 0; i < collections.size(); i++) {
                String collId = collections.get(i);
                if (canChange(collId)) count += 1;
            }

            return count;
        }
    }

    //number of collections
    public static int numberOfCollections(boolean includeUser, boolean includeWebOnly) {
        // The cached branch counts entries without any deleted or permission filter. The database
        // branch counts non-deleted ids only.
        synchronized (_collectionsCache) {
            if (_collectionsCache.size() > 0) {
                int count = 0;
                Set<String> keys = _collectionsCache.keySet();
                String userId = Settings.Companion.getUserId();
                for (String collId : keys) {
                    CollectionObject collection = _collectionsCache.get(collId);
                    if (collection.webOnly() && !includeWebOnly) {
                        continue;
                    }
                    if (!includeUser && userId.equals(collId)) {
                        continue;
                    }
                    count += 1;
                }
                return count;
            }

            Vector<String> collections = CollectionObject.getAllIds(includeUser, false, includeWebOnly);
            if (collections != null) {
                return collections.size();
            }
            return 0;
        }
    }

    //whether this collection is webonly
    private boolean webOnly() {
        // A missing web_only value counts as not web-only. This matches the IFNULL(..., 0) default
        // used in the SQL filters below.
        Boolean result = this.getObjectValueBool("web_only");
        if (result != null) {
            return result;
        }
        return false;
    }

    /**
     * Only the exact status "archived" counts. Any other or missing status is treated as active.
     */
    private boolean archived() {
        String status = this.getObjectValueAsStr("status");
        return status != null && status.equals("archived");
    }

    //number of collections in database
    public static int numberOfCollections(boolean includeUser) {
        // Counts rows straight from the database without consulting the cache. No deleted filter
        // is applied, and it returns 0 when no user id is set.
        String userId = Settings.Companion.getUserId();
        if (userId == null || userId.length() == 0) {
            return 0;
        }

        Vector<Object> sClause = new Vector<Object>();
        if (!includeUser) {
            sClause.add("id");
            sClause.add("!=");
            sClause.add(Settings.Companion.getUserId());
        }
        Vector<RCJSONObject> rows = SQLDB.colls().dictVals(sClause, null, null);
        if (rows != null) {
            return rows.size();
        }
        return 0;
    }

    //get all collections
    private static Vector<RCJSONObject> getAll(boolean inclUser, boolean inclExt) {
        // Builds a where list of nested [column, operator, value] triples, with the string "AND"
        // between them. web_only is read from the json column, and a missing key is treated as 0.
        // Rows come back sorted case-insensitively by name, and the result is never null.
        String userId = Settings.Companion.getUserId();
        if (userId == null || userId.length() == 0) {
            return new Vector<RCJSONObject>();
        }

        Vector<Object> sClause = new Vector<Object>();

        //if not user
        if (!inclUser) {
            Vector<Object> cClause = new Vector<Object>();
            cClause.add("id");
            cClause.add("!=");
            cClause.add(Settings.Companion.getUserId());
            sClause.add(cClause);
        }

        //if not external
        if (!inclExt) {
            if (sClause.size() > 0) sClause.add("AND");
            Vector<Object> cClause = new Vector<Object>();
            cClause.add("IFNULL(JSON_EXTRACT(collections.json, '$.web_only'), 0)");
            cClause.add("=");
            cClause.add(0);
            sClause.add(cClause);
        }


        Vector<Object> sort = new Vector<Object>() {{
            add("name COLLATE NOCASE");
        }};

        final HashSet<String> fields = new HashSet<String>() {{
            add("rowid");
            add("id");
            add("name");
            add("role");
            add("shared");
            add("last_reset_at");
            add("modified");
            add("created");
            add("collapsed");
            add("status");
        }};
        Vector<RCJSONObject> rows = SQLDB.colls().dictVals(sClause, fields, sort);
        if (rows == null) {
            rows = new Vector<RCJSONObject>();
        }
        return rows;
    }

    //get all ids ordered by name, user coll first if included
    private static Vector<String> getAllIdsByName(boolean inclUser, boolean inclDeleted, boolean inclExt) {
        // The user's id is prepended when inclUser is set. The query always excludes that id, so
        // it appears once at most. Example: inclUser true with stored names "b" and "A" yields
        // [userId, A, b].
        String userId = Settings.Companion.getUserId();
        if (userId == null || userId.length() == 0) {
            return new Vector<String>();
        }

        Vector<String> collections = new Vector<String>();
        if (inclUser) {
            collections.add(Settings.Companion.getUserId());
        }

        Vector<Object> sClause = new Vector<Object>();

        if (!inclDeleted) {
            Vector<Object> dClause = new Vector<Object>();
            dClause.add("deleted");
            dClause.add("=");
            dClause.add(0);
            sClause.add(dClause);
        }

        //not web only
        if (!inclExt) {
            if (sClause.size() > 0) sClause.add("AND");
            Vector<Object> cClause = new Vector<Object>();
            cClause.add("IFNULL(JSON_EXTRACT(collections.json, '$.web_only'), 0)");
            cClause.add("=");
            cClause.add(0);
            sClause.add(cClause);
        }

        if (sClause.size() > 0) sClause.add("AND");
        Vector<Object> cClause = new Vector<Object>();
        cClause.add("id");
        cClause.add("!=");
        cClause.add(Settings.Companion.getUserId());
        sClause.add(cClause);

        Vector<Object> sort = new Vector<Object>() {{
            // Sorts by the name inside the json column, with an empty-string default, rather than
            // by the name column used in getAll.
            add("IFNULL(JSON_EXTRACT(collections.json, '$.name'), '') COLLATE NOCASE");
        }};

        Vector<String> list = SQLDB.colls().idsValOrdered(sClause, sort);
        if (list != null) {
            collections.addAll(list);
        }

        return collections;
    }

    //get signatures of all collections
    private static Vector<String> getAllSignatures(boolean inclUser) {
        // Each signature is id, name and status concatenated, with nulls as empty strings.
        // Example: id "c1", name "Docs" and no status give "c1Docs". Rows are ordered by name.
        Vector<Object> sClause = new Vector<Object>();
        if (!inclUser) {
            sClause.add("id");
            sClause.add("!=");
            sClause.add(Settings.Companion.getUserId());
        }
        HashSet<String> fields = new HashSet<String>() {{
            add("rowid");
            add("id");
            add("name");
            add("status");
        }};
        Vector<Object> sort = new Vector<Object>() {{
            add("name COLLATE NOCASE");
        }};
        Vector<RCJSONObject> rows = SQLDB.colls().dictVals(sClause, fields, sort);
        if (rows == null) {
            return new Vector<String>();
        }

        Vector<String> collections = new Vector<String>();
        for (int i = 0; i < rows.size(); i++) {
            RCJSONObject row = rows.get(i);

            String cId = row.stringForKey("id");
            String name = row.stringForKey("name");
            String status = row.stringForKey("status");
            String sig = (cId != null ? cId : "") + (name != null ? name : "") + (status != null ? status : "");
            collections.add(sig);
        }
        return collections;
    }

    /**
     * Returns every cached key regardless of inclUser, in hash-map order. It returns an empty
     * vector when the cache has not been loaded, since it does not preload.
     */
    public static Vector<String> getAllCachedIds(boolean inclUser) {
        synchronized (_collectionsCache) {
            Set<String> coll = _collectionsCache.keySet();
            Vector<String> collections = new Vector<String>();
            for (String collId : coll) {
                collections.add(collId);
            }
            return collections;
        }
    }

    //get all collection ids
    private static Vector<String> getAllIds(boolean inclUser, boolean inclDeleted, boolean inclExt) {
        // Clauses are added only for the flags that are off, joined by "AND". A null database
        // result becomes an empty vector.
        Vector<Object> sClause = new Vector<Object>();

        //if not deleted
        if (!inclDeleted) {
            Vector<Object> dClause = new Vector<Object>();
            dClause.add("deleted");
            dClause.add("=");
            dClause.add(0);
            sClause.add(dClause);
        }

        //not user
        if (!inclUser) {
            if (sClause.size() > 0) sClause.add("AND");
            Vector<Object> cClause = new Vector<Object>();
            cClause.add("id");
            cClause.add("!=");
            cClause.add(Settings.Companion.getUserId());
            sClause.add(cClause);
        }

        //not web only
        if (!inclExt) {
            if (sClause.size() > 0) sClause.add("AND");
            Vector<Object> cClause = new Vector<Object>();
            cClause.add("IFNULL(JSON_EXTRACT(collections.json, '$.web_only'), 0)");
            cClause.add("=");
            cClause.add(0);
            sClause.add(cClause);
        }

        Vector<String> list = SQLDB.colls().idsVal(sClause);

        if (list == null) {
            list = new Vector<String>();
        }
        return list;
    }

    //add collection
    public static boolean addCollection(RCJSONObject cData) {
        // Returns true only when an already known collection changed: either it was deleted, or a
        // sync key differs. A brand-new collection returns false even though it is stored and
        // cached.
        if (cData == null) {
            return false;
        }

        String cId = cData.stringForKey("id");
        if (cId == null || cId.length() == 0) {
            return false;
        }

        //check if collection exists
        CollectionObject existing = collectionCached(cId);
        Integer collapseStatus = null;
        boolean newColl = true;
        boolean updated = false;
        if (existing != null) {
            newColl = false;
            Integer deleted = existing.getObjectValueInt("deleted");
            if (deleted != null && deleted > 0) {
                updated = true;
            } else {
                // Reads the current collapsed setting (default 1) before parsing so it can be
                // written back after. This keeps the user's choice when an existing collection is
                // re-synced.
                collapseStatus = Settings.Companion.getUserInt("collapsed", 1, existing.objectId, false);
                RCJSONObject dict = Helpers.dictionaryDiff(existing.jsonData(), cData, existing.syncKeys);
                if (dict != null && dict.length() > 0) {
                    updated = true;
                }
            }
        }

        //if new shared collection, collapse it by default
        boolean isShared = cData.getObjectBoolean("shared");

        CollectionObject collection = new CollectionObject();
        // overWrite true makes parseSyncData persist the payload. The new instance then replaces
        // any cached one.
        boolean parsed = collection.parseSyncData(cData, true, null);
        if (newColl && parsed && isShared) {
            Settings.Companion.setUserInt("collapsed", 1, collection.objectId, false);
        } else if (!newColl && collapseStatus != null) {
            Settings.Companion.setUserInt("collapsed", collapseStatus, collection.objectId, false);
        }
        collectionCacheAdd(collection);

        return updated;
    }

    //remove all collections from database and cache
    public static void removeAll() {
        // Clears the cache and then the table. empty() clears the maps again, which is harmless.
        collectionCacheClear();
        CollectionObject.empty();
    }

    //resets the sync tip and reports when the remote tip is behind the local one
    private static void validateCollectionData(RCJSONObject cData) {
        // Compares the payload's tip with the stored sync tip for that collection. Example: remote
        // 40 and local 55 resets the stored tip to 0 and sends a Sentry message with the user,
        // collection, name, shared flag, status and both tips. Equal or higher remote tips do
        // nothing, and missing data only logs.
        if (cData==null) return;

        String cId = cData.stringForKey("id");
        Integer remoteTip = cData.numberForKey("tip");
        if (cId==null || cId.length() == 0 || remoteTip==null){
            Helpers.log("fixDirs coll", " bad data  ");
            return;
        }
        Integer lastTip = Settings.Companion.readSyncCollectionTip(cId);
        if (lastTip==null) {
            Helpers.log("fixDirs coll", " no tip for   " + cId);
            return;
        }
        String errMessage = "";
        boolean requestReset = false;
        if (remoteTip<lastTip){
            requestReset = true;
            errMessage = "Remote Tip < Last Tip" + remoteTip + " < " + lastTip + "\n";
        }

        if (requestReset){
            Integer savedLastTip = lastTip;
            Settings.Companion.saveSyncCollectionTip(0, cId);
            errMessage = "validateCollectionData\n"+ errMessage;
            errMessage = errMessage + "for user " + Settings.Companion.getUserId() + "\n";
            errMessage = errMessage + "for collection " + cId + "\n";
            String name = cData.stringForKey("name");
            if (name!=null) {
                errMessage = errMessage + "name '" + name + "'\n";
            } else {
                errMessage = errMessage + "name N/A" + "\n";
            }

            Boolean isShared = cData.getObjectBoolean("shared");
            if (isShared!=null) {
                errMessage = errMessage + "is shared " + isShared + "\n";
            } else {
                errMessage = errMessage + "is shared N/A" + "\n";
            }

            String status = cData.stringForKey("status");
            if (status!=null) {
                errMessage = errMessage + "status '" + status + "'\n";
            } else {
                errMessage = errMessage + "status N/A" + "\n";
            }
            errMessage = errMessage + "for Tips local =  " + savedLastTip + " and remote = " + remoteTip + "\n";
            Sentry.captureMessage(errMessage);
        }
    }


    //process collection object
    public static boolean processCollections(RCJSONObject data) {
        // Starts from every stored id except the user's, including deleted and web-only ones. Each
        // id present in the payload is struck from the list, and whatever remains is wiped. The
        // user's own collection is never wiped here.
        Vector<String> removeColls = getAllIds(false, true, true);

        //parse collections
        Vector<String> updateColls = new Vector<>(removeColls);
        RCJSONArray cArray = data.arrayForKey("collections");
        boolean collectionsChanged = false;
        Vector<String> newColls = new Vector<String>();
        for (int i = 0; i < cArray.length(); i++) {
            RCJSONObject cData = cArray.jsonObjectFor(i);
            validateCollectionData(cData);
            String cId = cData.stringForKey("id");
            if (cId != null) {
                removeColls.remove(cId);
            }
            // Only a reported update resets the smart-list cache for that id. The return value is
            // true when any entry in the payload was an update.
            boolean newCollParse = addCollection(cData);
            if (newCollParse) {
                //reset cache
                CollectionSmartListObject.resetCache(cId);
            }
            collectionsChanged = collectionsChanged || newCollParse;
            newColls.add(cId);
        }

        for (String cId : removeColls) {
            wipeCollection(cId);
        }

        return collectionsChanged;
    }

    //remove collection and all its documents from all databases
    public static boolean wipeCollection(String collId) {
        // Drops the cache entry before marking the row deleted, so the stale instance is not
        // returned while the rest of the wipe runs.
        if (collId == null || collId.length() == 0) {
            return false;
        }

        //clean cache first
        collectionCacheRemove(collId);

        SQLDB.colls().markDeleted(collId);
        // Asks listeners to disable the menu entry for this collection with clear set. If the
        // collection is on screen, the UI thread is told to switch to the user collection view.
        Notifications.defaultNot().notify("menu:disable", collId, new HashMap<String, Object>() {{
            put("clear", true);
        }});
        if (MainActivity.views().isCollectionVisible(collId)) {
            MainActivity.main().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String uvId = ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Collection);
                    MainActivity.main().activateView(uvId, null, null);
                }
            });
        }
        // Blocks the calling thread for 300 ms after posting the UI switch. An interrupt ends the
        // wait early and is swallowed.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
        }

        //reset sync tip
        Settings.Companion.resetSyncCollectionTip(collId);

        //remove downloads for this collection
        Downloads.defaultManager().clearDownloadsForColl(collId);

        //hide collection lists
        CollectionListObject.wipeListsForColl(collId);

        //hide collection items
        PdfDocObject.wipeItemsForColl(collId);

        //reset smartlists
        CollectionSmartListObject.wipeListsForColl(collId);

        //mark this collection for first sync
        Settings.Companion.setUserBool("firstsync", true, collId, false);

        // Matches task rows whose collection_id equals this id, using the same nested triple
        // format as the other where clauses.
        Vector<Object> sClause = new Vector<Object>() {{
            add(new Vector<String>() {{
                add("collection_id");
                add("=");
                add(collId);
            }});
        }};
        SQLDB.tasks().removeFor(sClause);

        SQLDB.colls().remove(collId);

        //also wipe collection tasks
        SyncTasks.wipeTaskWithAnchor2(collId);

        return true;
    }

    /**
     * Wipes each id in turn and always returns true, whatever the individual results were.
     */
    public static boolean wipeCollections(Vector<String> collIds) {
        for (String cId : collIds) {
            wipeCollection(cId);
        }
        return true;
    }

    /**
     * Stores the flag per user and collection under the "collapsed" key read by collCollapsed and
     * addCollection.
     */
    public static void collCollapse(String collId, int collapse) {
        if (collId == null || collId.length() == 0) {
            return;
        }
        Settings.Companion.setUserInt("collapsed", collapse, collId, false);
    }

    public static boolean collCollapsed(String collId) {
        if (collId == null || collId.length() == 0) {
            return false;
        }

        // The default is 1, so a collection with no stored setting counts as collapsed.
        return Settings.Companion.getUserInt("collapsed", 1, collId, false) > 0;
    }

    /**
     * An empty or missing name falls back to the provider_localib string resource.
     */
    public String getName() {
        String name = this.getObjectValue("name");
        if (name == null || name.length() == 0) {
            return MainActivity.main().getString(R.string.provider_localib);
        }
        return name;
    }

    public RCJSONObject customSchema() {
        return this.getObjectDict("custom_type_schema");
    }

    public RCJSONArray customFields() {
        return this.getObjectValueArray("custom_fields");
    }

    /**
     * Preloads the cache when it is empty. The database is asked only when the cache is still
     * empty after that, and then only for non-deleted rows.
     */
    public static boolean hasCollection(String collId){
        if (_collectionsCache.size() == 0) {
            collectionCachePreload();
        }

        if (_collectionsCache.size() > 0) {
            synchronized (_collectionsCache) {
                return _collectionsCache.containsKey(collId);
            }
        } else {
            return SQLDB.colls().exists(collId, 0);
        }
    }

    /*------------------------------------------------------------

        UI Methods

    -------------------------------------------------------------*/

    //get all collections from cache, sorted by name, user coll first if included
    public static Vector<RCJSONObject> getAllCached(boolean inclUser, boolean inclExt, boolean inclArchived, int orgId) {
        // orgId 0 hides collections whose organization flag is set, while a positive orgId keeps
        // only those with that organization_id. A negative orgId applies no organization filter.
        // The user's collection skips every filter when inclUser is set.
        if (_collectionsCache.size() == 0) {
            collectionCachePreload();
        }

        String myColl = Settings.Companion.getUserId();


        Vector<RCJSONObject> rows = new Vector<RCJSONObject>();
        synchronized (_collectionsCache) {
            Set<String> keys = _collectionsCache.keySet();
            for (String collId : keys) {
                if (collId == null || collId.length() == 0) {
                    continue;
                }

                CollectionObject c = _collectionsCache.get(collId);
                if (c == null) {
                    continue;
                }

                if (inclUser && myColl.equals(collId)) {
                    rows.insertElementAt(c.jsonData(), 0);
                    continue;
                }

                //if org is in
                if (orgId == 0 && c.inOrganization()) {
                    continue;
                }

                //if org is not same
                if (orgId > 0 && !c.inOrganizationWithId(orgId)) {
                    continue;
                }

                //if not ext
                if (!inclExt && c.webOnly()) {
                    continue;
                }

                //not archived
                if (!inclArchived && c.archived()) {
                    continue;
                }
                rows.add(c.jsonData());
            }


            // Sorts every collected row by lower-cased name, including the user row inserted at
            // index 0 above. Its final position therefore follows its name, and the list is
            // returned while still holding the lock.
            Collections.sort(rows, new Comparator<RCJSONObject>() {
                @Override
                public int compare(RCJSONObject x, RCJSONObject y) {
                    return (x.stringForKeySafe("name").toLowerCase().compareTo(y.stringForKeySafe("name").toLowerCase()));
                }
            });

            return rows;
        }
    }

    //get all collection ids from cache, user coll first if included
    public static Vector<String> getAllIdsCached(boolean inclUser, boolean inclDeleted, boolean inclExt, int orgId) {
        // Uses the same user and organization rules as getAllCached but has no archived filter,
        // and inclDeleted is not consulted. Order follows hash-map iteration, apart from the user
        // id being inserted at index 0.
        if (_collectionsCache.size() == 0) {
            collectionCachePreload();
        }

        String myColl = Settings.Companion.getUserId();

        Vector<String> rows = new Vector<String>();
        synchronized (_collectionsCache) {
            Set<String> keys = _collectionsCache.keySet();
            for (String collId : keys) {
                if (collId == null || collId.length() == 0) {
                    continue;
                }

                if (inclUser && myColl.equals(collId)) {
                    rows.insertElementAt(collId, 0);
                    continue;
                }

                CollectionObject c = _collectionsCache.get(collId);
                if (c == null) {
                    continue;
                }

                //if org is in
                if (orgId == 0 && c.inOrganization()) {
                    continue;
                }

                //if org is not same
                if (orgId > 0 && !c.inOrganizationWithId(orgId)) {
                    continue;
                }


                //if not ext
                if (!inclExt && c.webOnly()) {
                    continue;
                }

                rows.add(collId);
            }
        }
        return rows;
    }

    /**
     * Filters like getAllIdsCached, then sorts the ids by lower-cased cached name, with a missing
     * name treated as empty.
     */
    public static Vector<String> getAllIdsByNameCached(boolean inclUser, boolean inclDeleted, boolean inclExt, int orgId) {
        if (_collectionsCache.size() == 0) {
            collectionCachePreload();
        }

        String myColl = Settings.Companion.getUserId();

        Vector<String> rows = new Vector<>();
        synchronized (_collectionsCache) {
            Set<String> keys = _collectionsCache.keySet();
            for (String collId : keys) {
                if (collId == null || collId.length() == 0) {
                    continue;
                }

                if (inclUser && myColl.equals(collId)) {
                    rows.insertElementAt(collId, 0);
                    continue;
                }

                CollectionObject c = _collectionsCache.get(collId);
                if (c == null) {
                    continue;
                }

                //if org is in
                if (orgId == 0 && c.inOrganization()) {
                    continue;
                }

                //if org is not same
                if (orgId > 0 && !c.inOrganizationWithId(orgId)) {
                    continue;
                }


                //if not ext
                if (!inclExt && c.webOnly()) {
                    continue;
                }

                rows.add(collId);
            }
        }

        // The comparator reads the cache outside the lock. An id no longer cached compares equal
        // to everything, and the user id is sorted along with the rest.
        Collections.sort(rows, new Comparator<String>() {
            @Override
            public int compare(String x, String y) {
                CollectionObject cX = _collectionsCache.get(x);
                CollectionObject cY = _collectionsCache.get(y);
                if (cX!=null && cY!= null){
                    String nameX = cX.getObjectValue("name");

                    nameX = (nameX==null ? "" : nameX).toLowerCase();
                    String nameY = cY.getObjectValue("name");
                    nameY = (nameY==null ? "" : nameY).toLowerCase();
                    return(nameX.compareTo(nameY));
                }
                return 0;
            }
        });
        return rows;
    }


    /**
     * Builds the same id, name and status signatures as getAllSignatures, but from cached JSON and
     * in hash-map order rather than sorted by name.
     */
    public static Vector<String> getAllSignaturesCached(boolean inclUser) {
        if (_collectionsCache.size() == 0){
            collectionCachePreload();
        }

        Vector<String> rows = new Vector<>();
        synchronized (_collectionsCache) {
            Set<String> keys = _collectionsCache.keySet();
            for (String collId : keys) {
                if (collId == null || collId.length() == 0){
                    continue;
                }

                if (!inclUser && collId.equals(Settings.Companion.getUserId())){
                    continue;
                }

                CollectionObject c = _collectionsCache.get(collId);
                if (c==null){
                    continue;
                }

                String signature = new String();
                RCJSONObject obj = c.jsonData();
                signature += obj.stringForKeySafe("id");
                signature += obj.stringForKeySafe("name");
                signature += obj.stringForKeySafe("status");
                rows.add(signature);
            }
        }
        return rows;
    }

}
