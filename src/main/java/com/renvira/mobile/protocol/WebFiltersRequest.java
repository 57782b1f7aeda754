/*
 * Downloads the web filter configuration as a string from a fixed address rather than the
 * configured server. A reply that parses as valid JSON is kept in the public filters field, saved
 * for a logged-in user, and followed by a reset of WebUriFilters.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.WebUriFilters;

import java.util.List;
import java.util.Map;

public class WebFiltersRequest extends DataRequest {
    public static WebFiltersRequest request(DataRequestListener listener) {
        return new WebFiltersRequest(listener, "GET");
    }

    protected String getUri() {
        return "https://downloads.example/mobile/config/production/webfilters.json";
    }

    /**
     * Success depends on a non-null response string that parses as JSON.
     */
    protected boolean validateResult(Activity activity, Map<String, List<String>> headers) {
        boolean ret = false;
        String rawstr = responseString(false);
        if(rawstr!=null) {
            // filters is assigned before the validity check, so after a failed parse it still
            // holds the invalid object.
            filters = RCJSONObject.create(rawstr);
            if(!filters.valid()) {
                return false;
            }

            // save to internal storage
            if(Settings.Companion.isUserLogged()) {
                // The file is written only for a logged-in user, because the path comes from that
                // user's base folder. With no user, the filters are still parsed and WebUriFilters
                // is still reset.
                String filterFile = Settings.Companion.getUserBasePath() + "/webfilters.json";
                Helpers.writeToFile(MainActivity.main(), filterFile, responseString(false));
            }

            WebUriFilters.filters().reset();

            ret = true;
        }
        return ret;
    }

    public WebFiltersRequest(DataRequestListener listener, String method) { super(listener, method, ResponseString); }
    public RCJSONObject filters;
};
