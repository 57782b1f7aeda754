/*
 * Batches stored metrics session files into one POST to the analytics server's batch-create
 * endpoint. The factory reads each file, moves its article_session_id into
 * inputArticleSessionGuids and adds the rest of the object to data. prepareData wraps that array
 * together with an "ex" flag. On success, validateResult appends the server's returned ids to
 * returnedArticleSessionids, which a caller pairs with inputArticleSessionGuids by position.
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
import java.util.Vector;

public class MetricsCreateBatchSessionRequest extends com.renvira.mobile.protocol.DataRequest
{
	private RCJSONArray data;
	
	public static MetricsCreateBatchSessionRequest requestWithFiles(Vector<String> files, com.renvira.mobile.protocol.DataRequest.DataRequestListener delegate)
	{
		MetricsCreateBatchSessionRequest request = new MetricsCreateBatchSessionRequest(delegate, "POST");

		request.data = new RCJSONArray();

		for (int i = 0; i < files.size(); i++)
		{
			String content = Helpers.readFromFile(MainActivity.main(), files.get(i));
			
			// Files that are empty, unreadable or not a JSON object are skipped, so the guid list
			// and data get exactly one entry per accepted file and stay aligned.
			if (content != null && content.length() > 0)
			{
				RCJSONObject json = RCJSONObject.create(content);
				if (json == null) continue;
				String articleguid = json.getString("article_session_id");
				
				// The guid is recorded before the key is removed from the body; it is added even
				// when null, which keeps positions aligned with data.
				request.inputArticleSessionGuids.add(articleguid);
				json.remove("article_session_id");
				
				request.data.put(json);
			}
		}
		return request;
	}
	
	/**
	 * Filled only by validateResult, in response order.
	 */
	public Vector<String> returnedArticleSessionids = new Vector<String>();
	public Vector<String> inputArticleSessionGuids = new Vector<String>();

	public MetricsCreateBatchSessionRequest(DataRequestListener delegate, String method) {
		super(delegate, method, ResponseJSONObject);
	}

	protected String getUri()
	{
		String uri = new String();
		uri += String.format(Locale.ENGLISH,"%s%s", Settings.Companion.getAnalyticsServerAddress(), "metrics/batch_create_session");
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
		RCJSONObject resObj = responseJSONObject(false);
		boolean result = false;
		if (resObj != null)
		{
			// Any parsed JSON object counts as success; without a usable "result" array,
			// returnedArticleSessionids stays empty.
			result = true;
			
			RCJSONArray resultArticles = resObj.getObjectJSONArray("result");
			
			if (resultArticles.valid() && resultArticles.length() > 0)
			{
				for (int s = 0; s < resultArticles.length(); s++)
				{
					String guid = resultArticles.stringAt(s);
					
					//-- We assume that returned data are in the same order as inputs.
					returnedArticleSessionids.add(guid);
				}
			}
		} 	
		return result;
	}
	
}
