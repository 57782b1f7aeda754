/*
 * Builds the URL for a GET request that fetches recommendations for a collection. It targets
 * either one list or all items, and accepts only a JSON object as the response.
 * requestForCollection fills the query fields, getUri turns them into a query string, and
 * validateResult judges the reply. A non-empty scroll id takes precedence over every other filter,
 * so a follow-up page request carries only that id.
 */
package com.renvira.mobile.search;

import android.app.Activity;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.SyncedObject;
import com.renvira.mobile.misc.Helpers;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RecommsSearchRequest extends SearchProviderRequest {
    protected int sortOrder;
    protected int sortType;
    protected int accessType;
    protected String collId;
    protected String listId;
    protected String fromDate;
    protected int size;

    public RecommsSearchRequest(DataRequestListener listener, String method, int type) {
        super(listener, method, type);
    }

    /**
     * Uses request type 1; the three-argument constructor lets the caller choose it.
     */
    public RecommsSearchRequest(DataRequestListener listener, String method) {
        super(listener, method, 1);
    }

    /**
     * Sets the sort, list, collection, date, scroll and size fields; the list id is passed through
     * SyncedObject.remoteId first.
     */
    public static RecommsSearchRequest requestForCollection(String collId, int sortType, int order, String date, String listId, int type, String scrollId, int size, DataRequestListener listener) {
        RecommsSearchRequest res = new RecommsSearchRequest(listener, "GET");
        res.size = size;
        res.collId = collId;
        res.sortOrder = order;
        res.sortType = sortType;
        res.fromDate = date;
        res.listId = SyncedObject.remoteId(listId);
        res.accessType = type;
        res.scrollId = scrollId;
        return res;
    }

    @Override
    protected String getUri() {
        // A non-empty listId changes the path to the list's own recommendations and also adds
        // list_id to the query below.
        String _url = "";
        if (listId != null && listId.length() != 0)
            _url += String.format(Locale.ENGLISH, "%slists/%s/recommendations?", Settings.Companion.getSyncServerAddress(), listId);
        else
            _url += String.format(Locale.ENGLISH, "%sitems/recommendations?", Settings.Companion.getSyncServerAddress());

        // A scroll request carries no collection, sort or date parameters; the scroll id alone
        // identifies the next page.
        if(scrollId != null && scrollId.length() > 0)
            _url += String.format(Locale.ENGLISH, "scroll_id=%s", scrollId);
        else {
            // Without a scroll id a collection is required; an empty string is returned instead of
            // a URL.
            if (collId == null) return "";
            _url += String.format(Locale.ENGLISH, "collection_id=%s", collId);
            // Only 0 means ascending; any other value, such as 1 or -1, gives descending.
            if (sortOrder == 0)
                _url += "&order=asc";
            else
                _url += "&order=desc";

            // Values 0 to 3 pick the sort key; any other value adds no sort_by parameter. For
            // example, collId "c1", order 0, sortType 2 and no date or list give
            // "items/recommendations?collection_id=c1&order=asc&sort_by=citations".
            if (sortType == 0)
                _url += "&sort_by=relevance";
            else if(sortType == 1)
                _url += "&sort_by=altmetric";
            else if (sortType == 2)
                _url += "&sort_by=citations";
            else if(sortType == 3)
                _url += "&sort_by=year";

            if (fromDate != null && fromDate.length() > 0)
                _url += String.format(Locale.ENGLISH, "&from_date=%s", fromDate);

            if (listId != null && listId.length() > 0)
                _url += String.format(Locale.ENGLISH, "&list_id=%s", listId);
        }

        // The platform string is appended after every branch, including the scroll-only URL.
        _url = Helpers.appendPlatformString(_url, false, MainActivity.main());

        return _url;
    }

    @Override
    protected boolean validateResult(Activity activity, Map<String, List<String>> headers) {
        // The response counts as valid only when it parses to a JSON object; the headers are not
        // examined.
        return responseJSONObject(false) != null;
    }

}
