/*
 * Builds the GET address for an organisation search on the sync server, and accepts any response
 * that parses as a JSON object. getForQuery fills in the query, the sort settings, the page size
 * and the scroll id. getUri then builds one of two shapes. A continuation sends only the scroll
 * id. A first page sends the query, a chosen sort, a fixed second sort and the size. The platform
 * string is appended in both cases.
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

public class OrganisationSearchRequest extends SearchProviderRequest
{
    protected int accessType;
    protected String searchQuery;
    protected int size;
    protected int sortOrder;
    protected int sortType;

    public OrganisationSearchRequest(DataRequest.DataRequestListener listener, String method) {
        super(listener, method, 1);
    }

    /**
     * For a first page, leave scrollId null or empty. A non-empty value makes getUri ignore the
     * query, the sort settings and the size.
     */
    public static OrganisationSearchRequest getForQuery(String query, int sortType, int sortOrder, String scrollId, int maxResults, DataRequest.DataRequestListener listener) {
        OrganisationSearchRequest request = new OrganisationSearchRequest(listener, "GET");
        request.size = maxResults;
        request.searchQuery = query;
        request.sortOrder = sortOrder;
        request.sortType = sortType;
        request.scrollId = scrollId;
        return request;
    }

    protected String getUri() {
        String uri = "";
        uri += String.format(Locale.ENGLISH, "%sorganizations/search?", Settings.Companion.getSyncServerAddress());
        // An empty scroll id counts as absent, so the first-page branch runs.
        if (scrollId != null && scrollId.length() > 0) {
            uri += String.format(Locale.ENGLISH, "scroll_id=%s", scrollId);
        }
        else {
            uri += "query=";
            uri += searchQuery;
            uri += "&sort[]=";
            // Each sort type picks one sort field. A sortOrder above zero gives desc, and zero or
            // below gives asc. For example, sortType 3 with sortOrder 1 yields
            // sort[]=first_author,desc. Type 2 and any unlisted type both sort by title.
            if (sortType == 0) {
                uri += (sortOrder > 0)?"year,desc":"year,asc";
            }
            else if (sortType == 1) {
                uri += (sortOrder > 0)?"created,desc":"created,asc";
            }
            else if (sortType == 2) {
                uri += (sortOrder <= 0)?"title,asc":"title,desc";
            }
            else if (sortType == 3) {
                uri += (sortOrder > 0)?"first_author,desc":"first_author,asc";
            }
            else if (sortType == 10) {
                uri += (sortOrder > 0)?"color,desc":"color,asc";
            }
            else if (sortType == 15) {
                uri += (sortOrder > 0)?"flag,desc":"flag,asc";
            }
            else if (sortType == 12) {
                uri += (sortOrder > 0)?"rating,desc":"rating,asc";
            }
            else if (sortType == 6) {
                uri += (sortOrder > 0)?"last_author,desc":"last_author,asc";
            }
            else if (sortType == 4) {
                uri += (sortOrder > 0)?"journal,desc":"journal,asc";
            }
            else if (sortType == 11) {
                uri += (sortOrder > 0)?"last_read,desc":"last_read,asc";
            }
            else if (sortType == 13) {
                uri += (sortOrder > 0)?"type,desc":"type,asc";
            }
            else if (sortType == 16) {
                uri += (sortOrder > 0)?"notes,desc":"notes,asc";
            }
            else if (sortType == 14) {
                uri += (sortOrder > 0)?"file,desc":"file,asc";
            }
            else {
                uri += (sortOrder <= 0)?"title,asc":"title,desc";
            }
            // Every first-page request also sends created,asc as a second sort key after the
            // chosen one.
            uri += "&sort[]=created,asc";
            uri += String.format(Locale.ENGLISH, "&size=%d", size);
        }
        return Helpers.appendPlatformString(uri, false, MainActivity.main());
    }

    /**
     * Any response body that parses as a JSON object is accepted. The activity and the headers are
     * not looked at.
     */
    protected boolean validateResult(Activity activity, Map<String, List<String>> headers) {
        return responseJSONObject(false) != null;
    }
}
