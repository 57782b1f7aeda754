/*
 * Builds a POST search that looks up articles matching one reference's data. The factory stores
 * the reference object and the result count. The base request then calls getUri for the search
 * endpoint and prepareData for the JSON body. validateResult accepts any response that parses as a
 * JSON object. The query prefers identifiers over free text: DOI, PMID and ISBN are ORed together
 * when any one is present, and only otherwise are authors, title, journal and year combined.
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

public class MatchRequest extends com.renvira.mobile.protocol.DataRequest
{
	private RCJSONObject _matchData;
	private int _size;

	/**
	 * The fields are set right after construction so that prepareData sees them when the request
	 * is sent; size goes unchanged into the body's "size" value.
	 */
	public static MatchRequest matchesFor(RCJSONObject matchData, com.renvira.mobile.protocol.DataRequest.DataRequestListener delegate, int size)
	{
		MatchRequest matchRequest = new MatchRequest(delegate, "POST");
		matchRequest._matchData = matchData;
		matchRequest._size = size;
		return matchRequest;
	}

	public MatchRequest(DataRequestListener delegate, String method) {
		super(delegate, method, ResponseJSONObject);
	}

	protected String getUri()
	{
		String uri = new String();
		uri += String.format(Locale.ENGLISH,"%s%s",Settings.Companion.getServerAddress(), "articles/search");
		return Helpers.appendPlatformString(uri, true, MainActivity.main());
	}

	public String prepareData()
	{
    	String doi = _matchData.stringForKey("doi");
    	String isbn = _matchData.stringForKey("isbn");
    	String pmid = _matchData.stringForKey("pmid");
    	//-- Without any identifier, search by authors, title and journal
    	String strCriteria = new String();
    	// Identifiers win: if any of doi, pmid or isbn is non-empty, the text fields and year are
    	// ignored entirely.
    	if (((doi!=null) && (doi.length() > 0)) || ((pmid!=null) && (pmid.length() > 0)) || ((isbn!=null) && (isbn.length() > 0)))
    	{
    		String strIdentifier = new String();
    		// Only the DOI is quoted; for example doi "10.1/x" with pmid "123" gives doi:"10.1/x"
    		// OR pmid:123.
    		if ((doi!=null) && (doi.length() > 0)) strIdentifier += String.format(Locale.ENGLISH,"doi:\"%s\"", doi);
    		if ((pmid!=null) && (pmid.length() > 0))
    		{
    			// The separator is added only between terms, so the criteria never starts with "
    			// OR ".
    			if (strIdentifier.length() > 0) strIdentifier += " OR ";
    			strIdentifier += String.format(Locale.ENGLISH,"pmid:%s", pmid);
    		}
    		if ((isbn!=null) && (isbn.length() > 0))
    		{
    			if (strIdentifier.length() > 0) strIdentifier += " OR ";
    			strIdentifier += String.format(Locale.ENGLISH,"isbn:%s", isbn);
    		}
    		strCriteria += strIdentifier;
    	}
    	else
    	{
    		String strAuthors = _matchData.stringForKey("authors");
    		String strTitle = _matchData.stringForKey("title");
    		String strPublisher = _matchData.stringForKey("journal");
    		String strText = new String();
    		if ((strAuthors!=null) && (strAuthors.length() > 0)) strText += strAuthors;
    		if ((strTitle!=null) && (strTitle.length() > 0))
    		{
    			if (strText.length() > 0) strText += " ";
    			strText += strTitle;
    		}
    		if ((strPublisher!=null) && (strPublisher.length() > 0))
    		{
    			if (strText.length() > 0) strText += " ";
    			strText += strPublisher;
    		}
    		strCriteria += strText;
    		String strYear = _matchData.stringForKey("year");
    		if ((strYear!=null) && (strYear.length() > 0))
    		{
    			// The year is joined with AND only when there is text before it. For example
    			// authors "Smith" and year "2010" give "Smith AND year:2010"; with no authors,
    			// title or journal the criteria is " year:2010", with a leading space.
    			if (strText.length() > 0)
    				strCriteria += String.format(Locale.ENGLISH," AND year:%s", strYear);
    			else
    				strCriteria += String.format(Locale.ENGLISH," year:%s", strYear);
    		}
    	}
    	// The body is {"query": criteria, "size": n}; when every field is empty or missing the
    	// query is an empty string.
    	RCJSONObject queryObj = new RCJSONObject();
    	queryObj.setObjectForKey(strCriteria, "query");
    	queryObj.setObjectForKey(_size, "size");
    	return queryObj.toString();
	}

	protected boolean validateResult(Activity activity, Map<String, List<String>> headers)
	{
		RCJSONObject resObj = responseJSONObject(false);
		return (resObj!=null);
	}	
}
