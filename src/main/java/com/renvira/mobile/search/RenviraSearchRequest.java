/*
 * Builds the GET address for an article search on the main server, and accepts any response that
 * parses as a JSON object. A non-empty scroll id turns the request into a continuation that
 * carries only that id. Otherwise getUri sends the query, an order, an optional sort field and the
 * page size. The platform string is appended in both cases.
 */
package com.renvira.mobile.search;

import android.app.Activity;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.protocol.DataRequest;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RenviraSearchRequest extends SearchProviderRequest
{
    protected int accessType;
    protected String searchQuery;
    protected int size;
    protected int sortOrder;
    protected int sortType;

    public RenviraSearchRequest(DataRequest.DataRequestListener listener, String method) {
        super(listener, method, 1);
    }

    /**
     * For a first page, leave scrollId null or empty. A non-empty value makes getUri ignore the
     * query, order, sort and size.
     */
    public static RenviraSearchRequest getForQuery(String query, int sortType, int sortOrder, String scrollId, int maxResults, DataRequest.DataRequestListener listener) {
        RenviraSearchRequest request = new RenviraSearchRequest(listener, "GET");
        request.size = maxResults;
        request.searchQuery = query;
        request.sortOrder = sortOrder;
        request.sortType = sortType;
        request.scrollId = scrollId;
        return request;
    }


    protected String getUri() {
        String uri = "";
        uri += String.format(Locale.ENGLISH, "%sarticles/search?", Settings.Companion.getServerAddress());
        if (scrollId != null && scrollId.length() > 0) {
            uri += String.format(Locale.ENGLISH, "scroll_id=%s", scrollId);
        }
        else {
            uri += "query=";
            uri += searchQuery;
            // Only a sortOrder of exactly 0 gives asc. Any other value, negatives included, gives
            // desc.
            if (sortOrder == 0) {
                uri += "&order=asc";
            }
            else {
                uri += "&order=desc";
            }
            // Types 0 to 3 each map to a sort_by field, and any other type sends no sort_by at
            // all. For example, sortType 2 with sortOrder 1 gives &order=desc&sort_by=citations.
            if (sortType == 0) {
                uri += "&sort_by=relevance";
            }
            else if (sortType == 1) {
                uri += "&sort_by=altmetric";
            }
            else if (sortType == 2) {
                uri += "&sort_by=citations";
            }
            else if (sortType == 3) {
                uri += "&sort_by=year";
            }
            uri += String.format(Locale.ENGLISH, "&size=%d", size);
        }
        return Helpers.appendPlatformString(uri, false, MainActivity.main());
    }

    /**
     * Success means only that the body parsed as a JSON object. The activity and the headers are
     * not looked at.
     */
    protected boolean validateResult(Activity activity, Map<String, List<String>> headers) {
        return responseJSONObject(false) != null;
    }
}
