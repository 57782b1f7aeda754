/*
 * Requests an article's metrics by DOI from the articles/metrics endpoint, fifty per call, with
 * scroll paging. The first call passes no scroll id and opens a scroll. Later calls pass a scroll
 * id from an earlier response to continue. Any parsed response object counts as success.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.config.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PdfMetricsRequest extends com.renvira.mobile.protocol.DataRequest
{
	private String _doi;
	private String _scrollid;

	public static PdfMetricsRequest pdfMetricsForDoi(String doi, String scrollId, com.renvira.mobile.protocol.DataRequest.DataRequestListener delegate)
	{
		PdfMetricsRequest pdfMetricsRequest = new PdfMetricsRequest(delegate, "GET");
		pdfMetricsRequest._doi = doi;
        pdfMetricsRequest._scrollid = scrollId;

		return pdfMetricsRequest;
	}

    public PdfMetricsRequest(DataRequestListener delegate, String method) {
        super(delegate, method, ResponseJSONObject);
    }

    protected String getUri()
	{
		String uri = new String();
		try {
			// The DOI is URL-encoded as UTF-8, so "10.1/x" is sent as "10.1%2Fx"; the same
			// mentions and year refinements are requested.
			uri += String.format(Locale.ENGLISH, "%s%s?doi=%s&refinements[]=mentions&refinements[]=year", Settings.Companion.getServerAddress(), "articles/metrics", URLEncoder.encode(_doi, "UTF-8"));

            // A null or empty scroll id opens a new scroll with scroll=1; any other value
            // continues that scroll.
            if(_scrollid == null || _scrollid.length() == 0)
            {
                uri += "&scroll=1&size=50";
            }
            else
            {
                uri += String.format(Locale.ENGLISH, "&scroll_id=%s&size=50", _scrollid);
            }
        } catch (UnsupportedEncodingException e) {
		}

		return uri;
	}

	protected boolean validateResult(Activity activity, Map<String, List<String>> headers)
	{
		boolean result = (responseObject()!=null);
		return result;
	}	
}
