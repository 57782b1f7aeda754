/*
 * Asks the server, by POST, to join a discoverable collection. The factory stores the collection
 * id in the inherited collId field and keeps the collection data. getUri places the id in the
 * path. validateResult calls parseStatus first and then requires a "collection" key in the JSON
 * response.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OrganizationCollJoinRequest extends com.renvira.mobile.protocol.CollectionRequest
{
	protected RCJSONArray _requestData;
	protected RCJSONObject collData;

    public OrganizationCollJoinRequest(DataRequestListener delegate, String method) {
        super(delegate, method, ResponseJSONObject);
    }

    public static OrganizationCollJoinRequest request(DataRequestListener delegate, String collId, RCJSONObject collData)
	{
		OrganizationCollJoinRequest request = new OrganizationCollJoinRequest(delegate, "POST");
		request.collId = collId;
		request.collData = collData;
		return request;
	}

	protected String getUri()
	{
		String uri = new String();
    	uri += String.format(Locale.ENGLISH,"%scollections/%s/join_discoverable", Settings.Companion.getServerAddress(), collId);
    	return Helpers.appendPlatformString(uri, true, MainActivity.main());
	}

	public String prepareData()
	{
		// The body {"collection": collData} is built only when _requestData is non-null; otherwise
		// prepareData returns null.
		if (_requestData != null)
		{
			RCJSONObject logProperties = new RCJSONObject();
			logProperties.setObjectForKey(collData,"collection");
			return logProperties.toString();
		}
		
		return null;
	}

	protected boolean validateResult(Activity activity, Map<String, List<String>> headers)
	{
		boolean result = false;
		// parseStatus runs before the response check, whatever that check later finds.
		parseStatus();
		RCJSONObject resObj = responseJSONObject(false);
		if (resObj!=null)
		{
			// A response that parses but has no "collection" key counts as failure.
			result = resObj.has("collection");
		}
		return result;
	}
}
