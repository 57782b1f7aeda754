/*
 * Builds a GET for recommended items, scoped to a list or across items, from collection, sort,
 * date, list and scroll settings. The factory stores the settings and converts the list id through
 * SyncedObject.remoteId. getUri turns them into query parameters on the sync server address and
 * returns an empty string when collId is null. Success needs only a parsed response object.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.SyncedObject;
import com.renvira.mobile.misc.Helpers;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RecommendationsReq extends com.renvira.mobile.protocol.DataRequest
{
	private String _collId;
	private int _sortType;
	private int _sortOrder;
	private String _fromDate;
	private String _listId;
	private int _accessType;
	private int _pagesize;
	private String _scrollId;

	public static RecommendationsReq request(DataRequestListener delegate, String collId, int sortType, int sortOrder, String fromDate, String listId, int accessType, String scrollId)
	{
		RecommendationsReq request = new RecommendationsReq(delegate, "GET");
        request._collId = collId;
        request._sortType = sortType;
        request._sortOrder = sortOrder;
        request._fromDate = fromDate;
        // The list id is converted before it is stored, so getUri only ever sees the converted
        // value.
        request._listId = SyncedObject.remoteId(listId);
		request._accessType = accessType;
		request._scrollId = scrollId;
		return request;
	}

    public RecommendationsReq(DataRequestListener delegate, String method) {
        super(delegate, method, ResponseJSONObject);
    }

    protected String getUri()
	{
		String uri = "";
		// With a list id the path is lists/<id>/recommendations, otherwise items/recommendations;
		// both end in "?" so the first parameter can follow directly.
		if (_listId!=null && _listId.length() != 0)
        {
    		uri += String.format(Locale.ENGLISH,"%slists/%s/recommendations?", Settings.Companion.getSyncServerAddress(), _listId);
        }
    	else
    	{ 
    		uri += String.format(Locale.ENGLISH,"%s%s", Settings.Companion.getSyncServerAddress(), "items/recommendations?");
    	}
    	
		// Without a collection id no parameters are added and an empty URI is returned.
		if (_collId != null)
		{
	    	uri += String.format(Locale.ENGLISH,"collection_id=%s", _collId);
	    	// A sortOrder of 0 means asc and any other value means desc. sortType 0 to 3 maps to
	    	// relevance, altmetric, citations and year; any other value adds no sort_by.
	    	if (_sortOrder == 0) uri += String.format(Locale.ENGLISH,"&order=%s","asc");
	    	else uri += String.format(Locale.ENGLISH,"&order=%s","desc");
	    	if ( _sortType == 0) uri += String.format(Locale.ENGLISH,"&sort_by=%s", "relevance");
	    	else if (_sortType == 1) uri += String.format(Locale.ENGLISH,"&sort_by=%s", "altmetric");
	    	else if (_sortType == 2) uri += String.format(Locale.ENGLISH,"&sort_by=%s", "citations");
			else if (_sortType == 3) uri += String.format(Locale.ENGLISH,"&sort_by=%s", "year");
			if (_fromDate!=null && _fromDate.length() > 0) uri += String.format(Locale.ENGLISH,"&from_date=%s", _fromDate);
			// The list id is sent as list_id as well as in the path. For example collId "c1",
			// sortOrder 1, sortType 2 and no list give
			// "items/recommendations?collection_id=c1&order=desc&sort_by=citations".
			if (_listId!=null && _listId.length() > 0) uri += String.format(Locale.ENGLISH,"&list_id=%s", _listId);
	    	if (_scrollId != null && _scrollId.length() > 0) uri += String.format(Locale.ENGLISH,"&scroll_id=%s", _scrollId);
    		return Helpers.appendPlatformString(uri, false, MainActivity.main());
		}
		else return "";
	}

	protected boolean validateResult(Activity activity, Map<String, List<String>> headers)
	{
		boolean result = (responseObject()!=null);
		return result;
	}	
}
