/*
 * The factory takes the wanted ids as a JSON array of strings. getUri repeats item_ids[] once for
 * each id. validateResult first records the sync server time header, then keeps the whole parsed
 * array as resultItems. Callers read resultItems and syncTime after a successful reply.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONArray;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fetches the text of specific items by id. It asks for a JSON array response, unlike the other
 * collection requests, and adds no platform string.
 */
public class CollectionTextItemsRequest extends CollectionRequest {

        public RCJSONArray _items;
        /**
         * Filled by validateResult with the full response array; it stays null until a reply
         * parses as an array.
         */
        public RCJSONArray resultItems;
        /**
         * First value of the sync server time response header, or unchanged when the header is
         * absent.
         */
        public String syncTime;
        private String _scrollID;

        public CollectionTextItemsRequest(DataRequestListener inListener, String inMethod) {
            super(inListener, inMethod, ResponseJSONArray);
        }

        public static CollectionTextItemsRequest request(DataRequestListener inListener, String collId, RCJSONArray items) {
            CollectionTextItemsRequest ret = new CollectionTextItemsRequest(inListener, "GET");
            ret.collId = collId;
            ret._items = items;
            return ret;
        }


        @Override
        protected String getUri() {
            String ret = "";
            ret += String.format(Locale.ENGLISH, "%scollections/%s/items/get_text", Settings.Companion.getSyncServerAddress(), collId);
            // A null or empty id array leaves the URI with no query at all.
            if (_items != null && _items.length() > 0) {
                ret += "?";
                // num counts the ids already written, so only the first one goes out without a
                // leading '&'. Example: ids a and b give ?item_ids[]=a&item_ids[]=b.
                int num = 0;
                for (int i = 0; i < _items.length(); i++) {
                    String itemId = _items.stringAt(i);
                    if (num > 0) {
                        ret += "&";
                    }
                    ret += String.format(Locale.ENGLISH, "item_ids[]=%s", itemId);
                    num++;
            }
        }
            return ret;
        }

        @Override
        protected boolean validateResult(Activity activity, Map<String, List<String>> responseHeaders) {
            // The header lookup matches the key's exact spelling; an empty value list leaves
            // syncTime unchanged.
            if (responseHeaders.containsKey("X-Renvira-Sync-Server-Time")) {
                List<String> serverTime = responseHeaders.get("X-Renvira-Sync-Server-Time");
                if (serverTime.size() > 0) {
                    syncTime = serverTime.get(0);
                }
            }
            // Success depends only on the response parsing as an array, so an empty array still
            // counts.
            RCJSONArray array = responseJSONArray(false);
            if (array != null) {
                resultItems = array;
                return true;
            }
            return false;
        }
}
