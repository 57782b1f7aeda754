/*
 * Fetches one page of discoverable collections with a GET. The factory stores the page number and
 * page size, and getUri sends them as the page and per query parameters. validateResult calls
 * parseStatus and succeeds only when the JSON response holds a "collections" key.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OrganizationDiscoverRequest extends com.renvira.mobile.protocol.CollectionRequest
{
	private int _page;
	private int _size;

    public OrganizationDiscoverRequest(DataRequestListener delegate, String method) {
        super(delegate, method, ResponseJSONObject);
    }

    public static OrganizationDiscoverRequest requestFor(DataRequestListener delegate, int page, int perPage)
	{
		OrganizationDiscoverRequest request = new OrganizationDiscoverRequest(delegate, "GET");
		request._page = page;
		request._size = perPage;
		return request;
	}

	protected String getUri()
	{
		String uri = new String();
    	// Values pass through unchecked; page 2 with perPage 20 gives
    	// "collections/discoverable?page=2&per=20" after the server address.
    	uri += String.format(Locale.ENGLISH,"%scollections/discoverable?page=%d&per=%d", Settings.Companion.getServerAddress(), _page, _size);
    	return Helpers.appendPlatformString(uri, false, MainActivity.main());
	}

	protected boolean validateResult(Activity activity, Map<String, List<String>> headers)
	{
		boolean result = false;
		parseStatus();
		RCJSONObject resObj = responseJSONObject(false);
		if (resObj!=null)
		{
			// A response that parses but has no "collections" key counts as failure.
			result = resObj.has("collections");
		}
		return result;
	}
}
