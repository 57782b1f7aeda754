/*
 * Batches stored metrics update files into one POST to the analytics server's batch-update
 * endpoint. The factory parses each file. When the JSON lacks article_session_id, it derives the
 * id from the file name before adding the object to data. prepareData wraps the array with an "ex"
 * flag, and success needs only a non-null response object.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class MetricsUpdateBatchSessionRequest extends com.renvira.mobile.protocol.DataRequest
{
	private RCJSONArray data;
	
	public static MetricsUpdateBatchSessionRequest requestWithFiles(Vector<String> files, com.renvira.mobile.protocol.DataRequest.DataRequestListener delegate)
	{
		MetricsUpdateBatchSessionRequest request = new MetricsUpdateBatchSessionRequest(delegate, "POST");
		request.data = new RCJSONArray();
		
		for (int i = 0; i < files.size(); i++)
		{
			String content = Helpers.readFromFile(MainActivity.main(), files.get(i));
			if (content != null && content.length() > 0)
			{
				RCJSONObject json = RCJSONObject.create(content);
				// Content that does not parse as a JSON object is skipped; empty or unreadable
				// files never reach this point.
				if (json == null) continue;

				if (!json.has("article_session_id"))
				{
					try {
						Uri myuri = Uri.parse(files.get(i));
						if (myuri == null) continue;
						// the session id is the first "_" part of the file name
						String lastSegment = myuri.getLastPathSegment().replace(".json", "");
						lastSegment = lastSegment.replace("update_", "");
						String guid = Helpers.components(lastSegment, "_").get(0);
						
						json.put("article_session_id", guid);
					} catch (Exception exc) {
						Helpers.log(exc);
					}
				}

				request.data.put(json);
			}
		}
		return request;
	}

	public MetricsUpdateBatchSessionRequest(DataRequestListener delegate, String method) {
		super(delegate, method, ResponseJSONObject);
	}

	protected String getUri()
	{
		String uri = new String();
		uri += String.format(Locale.ENGLISH,"%s%s", Settings.Companion.getAnalyticsServerAddress(), "metrics/batch_update_session");
    	return uri;
	}

	public String prepareData()
	{
		RCJSONObject obj = new RCJSONObject();
		obj.putObject("data", data);
		obj.putObject("ex", true);
		return obj.toString();
	}

	protected boolean validateResult(Activity activity, Map<String, List<String>> headers)
	{
		boolean result = (responseObject()!=null);
		return result;
	}	
}
