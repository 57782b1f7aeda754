/*
 * Converts one V2 list record into the sync-data layout the current list objects read. It copies
 * the name, modified time, parent and item ids under new keys and adds the given id.
 */
package com.renvira.mobile.migration;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;

public class CollectionListMigration {

    public static RCJSONObject migrationSyncDataWith(RCJSONObject data, String objectId) {

        RCJSONObject sdata = new RCJSONObject();
        String str;
        Integer i;

        str = data.stringForKey("name");
        sdata.setObjectForKey(str, "name");

        sdata.setObjectForKey(objectId, "id");

        str = data.stringForKey("modified");
        sdata.setObjectForKey(str, "modified");

        String colId = data.stringForKey("collid");
        // A missing or empty collid falls back to the current user's id. Unlike seq, which is left
        // out when syncid_i is absent, collection_id is written on every call.
        if (colId == null || colId.length() == 0) {
            colId = Settings.Companion.getUserId();
        }

        i = data.numberForKey("syncid_i");
        if (i != null) {
            sdata.setObjectForKey(i, "seq");
        }

        sdata.setObjectForKey(colId, "collection_id");

        str = data.stringForKey("parentid");
        sdata.setObjectForKey(str, "parent_id");

        RCJSONArray arr = data.arrayForKey("items");
        sdata.setObjectForKey(arr, "item_ids");

        return sdata;
    }
}
