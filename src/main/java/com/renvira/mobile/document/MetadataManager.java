/*
 * Fetches, caches and formats scholarly metadata for a document that has a DOI, then turns that
 * metadata into styled text and clickable list rows. The request methods share one pattern: a
 * DOI-less document gives an early return, cached JSON from SQLDB can answer without a network
 * call, and after a network call the response is stored under the document's objectId plus a
 * suffix. Callers pass in a HashMap that receives the JSON under "result"; for mentions and
 * metrics the same map also carries the paging scroll id from one call to the next. The static
 * helpers pull title, caption, authors, journal and description strings out of a metadata object.
 * styledStringFor joins them into one spanned text, which buildMetaView and addMetaView show in an
 * inflated row, while doSearchFor turns a reference into a search or browse broadcast.
 */
package com.renvira.mobile.document;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.protocol.AltmetricsRequest;
import com.renvira.mobile.protocol.DimensionsRequest;
import com.renvira.mobile.protocol.MetadataRequest;
import com.renvira.mobile.protocol.PdfMentionsRequest;
import com.renvira.mobile.protocol.PdfMetricsRequest;
import com.renvira.mobile.sqldb2.SQLDB;

import java.util.HashMap;
import java.util.Locale;

/**
 * The request methods return 1 on success or when the document has no DOI, -3 when the document is
 * null, and -2 when no cached data exists and no network call is made (or, for the two Altmetrics
 * and Dimensions calls, when the DOI is missing); other values come from the request's
 * startBlocked.
 */
public class MetadataManager
{
	/**
	 * Created on the first defaultManager call and then reused; the class defines no constructor,
	 * so others can still call new directly.
	 */
	private static MetadataManager _instance = null;
	
	/**
	 * Style codes passed to styledStringFor and buildMetaView; they choose which title text is
	 * used, which spans are applied and whether the row's ordinal and button are shown.
	 */
	public static final int META_STYLE_PLAIN     = 0;
	public static final int META_STYLE_REFERENCE = 1;
	public static final int META_STYLE_CITATION  = 2;
	public static final int META_STYLE_MENTION   = 3;
	public static final int META_STYLE_FIGURE    = 4;
	public static final int META_STYLE_SUPPLEMENT= 5;
	
	
	public static MetadataManager defaultManager()
	{
		if (_instance == null)
			_instance = new MetadataManager();
		
		return _instance;
	}
	
	
	/**
	 * Cache-first unless aForce is set; after a network call the merged or fresh response is
	 * stored back under the mentions key. Reusing the same aResultMap across calls makes the
	 * stored scroll id request the next page, whose results are appended to the cached ones.
	 */
	public int requestMentions(HashMap<String, Object> aResultMap, PdfDocObject aDocObject, boolean aForce)
	{
		if (aDocObject == null)
			return -3;
		
		String lDoi = aDocObject.getObjectValue("doi");
		if (lDoi == null || lDoi.length() == 0)
			return 1;
		
		// The format already adds an underscore, so objectId "abc" gives the storage key
		// "abc__mentions"; the record is read and written through the metrics accessors of SQLDB.
		String lDocObjectId = String.format(Locale.ENGLISH, "%s_%s", aDocObject.objectId, "_mentions");
		
		if (!aForce)
		{
			RCJSONObject lDbMentions = SQLDB.items().metrics(lDocObjectId);
			// A cached object only counts as a hit when it is valid and has at least one key; an
			// empty record falls through to the network.
			if (lDbMentions != null && lDbMentions.valid() && lDbMentions.length() > 0)
			{
				aResultMap.put("result", lDbMentions);
				return 1;
			}
		}
		
		// loading from network
		//
		String lScrollId = null;
		// The scroll id is present only if an earlier successful call on this same map stored one;
		// without it the request fetches the first page.
		if (aResultMap.containsKey("scrollIdMentions"))
			lScrollId = (String) aResultMap.get("scrollIdMentions");
		
		PdfMentionsRequest lRequest = PdfMentionsRequest.pdfMentionsForDoi(lDoi, lScrollId, null);
		int lResult = lRequest.startBlocked();
		
		// On a failed request any valid cached record, even an empty one, is handed back and the
		// failure is turned into 1; with no such record the request's own code is returned and
		// "result" is not set.
		if (lResult != 1)
		{
			RCJSONObject lDbMentions = SQLDB.items().metrics(lDocObjectId);
			if (lDbMentions != null && lDbMentions.valid())
			{
				aResultMap.put("result", lDbMentions);
				return 1;
			}
		}
		else
		{
			RCJSONObject lRespObject = lRequest.responseJSONObject(true);
			if (lRespObject != null && lRespObject.valid())
			{
				RCJSONArray lNewResults = lRespObject.getObjectJSONArray("results");
				
				RCJSONObject lFunctionResult = lRespObject;
				
				// With a scroll id the response is a later page, so its "results" are added to the
				// cached array and the cached object, not the bare page, becomes what is saved and
				// returned. If no valid cached record exists, the page alone is saved.
				if (lScrollId != null)
				{
					// append results to main response
					//
					RCJSONObject lDbMentions = SQLDB.items().metrics(lDocObjectId);
					if (lDbMentions != null && lDbMentions.valid() )
					{
						// here we got scroll id and we can merge results
						RCJSONArray lResults = lDbMentions.arrayForKey("results");
						if (lResults != null && lResults.valid())
						{
							lResults.append(lNewResults);
							lDbMentions.setObjectForKey(lResults, "results");
						}
						
						lFunctionResult = lDbMentions;
					}
				}
				
				// "result" is only set when the database update reports success, so a failed write
				// leaves the map without a result even though lResult is 1.
				if (lFunctionResult != null && SQLDB.items().updateMetrics(lDocObjectId, lFunctionResult))
					aResultMap.put("result", lFunctionResult);
				
				// The newest scroll_id replaces the stored one for the next page; an empty or
				// missing one leaves the previous value in the map.
				String lScrollIdStr = lRespObject.stringForKey("scroll_id");
				if (lScrollIdStr != null && lScrollIdStr.length() > 0)
				{
					aResultMap.put("scrollIdMentions", lScrollIdStr);
				}
			}
		}
		
		return lResult;
	}
	
	
	/**
	 * Cache-only counterpart of requestMeta: it never touches the network, returning 1 with the
	 * cached object in "result" or -2 when nothing usable is stored.
	 */
	public int loadMeta(HashMap<String, Object> aResultMap, PdfDocObject aDocObject)
	{
		if (aDocObject == null)
			return -3;
		
		String lDoi = aDocObject.getObjectValue("doi");
		if (lDoi == null || lDoi.length() == 0)
			return 1;
		
		String lDocObjectId = String.format(Locale.ENGLISH, "%s_%s", aDocObject.objectId, "_metadata");
		
		RCJSONObject lDbMeta = SQLDB.items().metadata(lDocObjectId);
		if (lDbMeta != null && lDbMeta.valid() && lDbMeta.length() > 0)
		{
			aResultMap.put("result", lDbMeta);
			return 1;
		}
		else
			return -2;
	}

	
	/**
	 * Cache-first like the other requests, but a cache miss only reaches the network when
	 * aLoadedFromNetwork is true or aForce is set. A successful response also updates the document
	 * itself before the JSON is cached.
	 */
	public int requestMeta(HashMap<String, Object> aResultMap, PdfDocObject aDocObject, boolean aLoadedFromNetwork, boolean aForce)
	{
		if (aDocObject == null)
			return -3;
		
		String lDoi = aDocObject.getObjectValue("doi");
		if (lDoi == null || lDoi.length() == 0)
			return 1;
		
		String lDocObjectId = String.format(Locale.ENGLISH, "%s_%s", aDocObject.objectId, "_metadata");
		
		if (!aForce)
		{
			RCJSONObject lDbMeta = SQLDB.items().metadata(lDocObjectId);
			if (lDbMeta != null && lDbMeta.valid() && lDbMeta.length() > 0)
			{
				aResultMap.put("result", lDbMeta);
				return 1;
			}
			
			// Without aLoadedFromNetwork, a non-forced miss returns -2 and no request is sent;
			// loadMeta behaves the same way.
			if (!aLoadedFromNetwork)
				return -2;
		}
		
		// loading from network
		//
		MetadataRequest lRequest = MetadataRequest.metadataForDoi2(lDoi, null);
		int lResult = lRequest.startBlocked();
		
		if (lResult == 1)
		{
			// Collection items skip addInfo and verifyHash, so for them only appendMetadata
			// changes the document.
			if (!aDocObject.isCollectionItem())
			{
				if (lRequest.responseDetails != null)
				{
					aDocObject.addInfo(lRequest.responseDetails, lDoi, null);
					aDocObject.verifyHash();
				}
			}
			
			// If the document rejects the metadata the method returns 0 before caching, so the
			// database keeps its older record.
			if (!aDocObject.appendMetadata(lRequest.responseMetadata))
				return 0;
			
			RCJSONObject lRespObject = lRequest.responseJSONObject(true);
			if (lRespObject != null && lRespObject.valid() && SQLDB.items().updateMetadata(lDocObjectId, lRespObject))
				aResultMap.put("result", lRespObject);
		}
		else
		{
			// A failed request falls back to any valid cached record, even an empty one, and
			// reports 1; with no record the request's failure code is returned.
			RCJSONObject lDbMeta = SQLDB.items().metadata(lDocObjectId);
			if (lDbMeta != null && lDbMeta.valid())
			{
				aResultMap.put("result", lDbMeta);
				return 1;
			}
		}
		
		return lResult;
	}

	
	/**
	 * Same flow as requestMentions but with the "_metrics" storage key and the "scrollIdMetrics"
	 * map entry, so mention and metric paging keep separate scroll ids in one shared map.
	 */
	public int requestMetrics(HashMap<String, Object> aResultMap, PdfDocObject aDocObject, boolean aForce)
	{
		if (aDocObject == null)
			return -3;
		
		String lDoi = aDocObject.getObjectValue("doi");
		if (lDoi == null || lDoi.length() == 0)
			return 1;
		
		// objectId "abc" gives "abc__metrics", because the format adds an underscore before the
		// suffix that already starts with one.
		String lDocObjectId = String.format(Locale.ENGLISH, "%s_%s", aDocObject.objectId, "_metrics");
		
		if (!aForce)
		{
			RCJSONObject lDbMetrics = SQLDB.items().metrics(lDocObjectId);
			if (lDbMetrics != null && lDbMetrics.valid() && lDbMetrics.length() > 0)
			{
				aResultMap.put("result", lDbMetrics);
				return 1;
			}
		}
		
		// loading from network
		//
		String lScrollId = null;
		if (aResultMap.containsKey("scrollIdMetrics"))
			lScrollId = (String) aResultMap.get("scrollIdMetrics");
		
		PdfMetricsRequest lRequest = PdfMetricsRequest.pdfMetricsForDoi(lDoi, lScrollId, null);
		int lResult = lRequest.startBlocked();
		
		if (lResult != 1)
		{
			RCJSONObject lDbMetrics = SQLDB.items().metrics(lDocObjectId);
			if (lDbMetrics != null && lDbMetrics.valid())
			{
				aResultMap.put("result", lDbMetrics);
				return 1;
			}
		}
		else
		{
			RCJSONObject lRespObject = lRequest.responseJSONObject(true);
			if (lRespObject != null && lRespObject.valid())
			{
				RCJSONArray lNewResults = lRespObject.getObjectJSONArray("results");
				
				RCJSONObject lFunctionResult = lRespObject;
				
				if (lScrollId != null)
				{
					// append results to main response
					//
					RCJSONObject lDbMetrics = SQLDB.items().metrics(lDocObjectId);
					if (lDbMetrics != null && lDbMetrics.valid() )
					{
						// here we got scroll id and we can merge results
						RCJSONArray lResults = lDbMetrics.arrayForKey("results");
						// Unlike the mentions path, an array is merged here without a valid()
						// check, and it is written back with putObject.
						if (lResults != null)
						{
							lResults.append(lNewResults);
							lDbMetrics.putObject("results", lResults);
						}
						
						lFunctionResult = lDbMetrics;
					}
				}
				
				// The merged or fresh object must still be valid and the database write must
				// succeed before it is published under "result".
				if (lFunctionResult != null && lFunctionResult.valid() && SQLDB.items().updateMetrics(lDocObjectId, lFunctionResult))
					aResultMap.put("result", lFunctionResult);
				
				String lScrollIdStr = lRespObject.stringForKey("scroll_id");
				if (lScrollIdStr != null && lScrollIdStr.length() > 0)
				{
					aResultMap.put("scrollIdMetrics", lScrollIdStr);
				}
			}
		}
		
		return lResult;
	}
	
	
	/**
	 * Network-only: nothing is read from or written to SQLDB, and a missing DOI returns -2 rather
	 * than the 1 used by the cached requests.
	 */
	public int requestAltmetricsData(HashMap<String, Object> aResultMap, PdfDocObject aDocObject)
	{
		if (aDocObject == null || aResultMap == null)
			return -3;
		
		String lDoi = aDocObject.getObjectValue("doi");
		if (lDoi == null || lDoi.length() == 0)
			return -2;
		
		// The request's result code is returned as is; "result" is only set when it is 1 and the
		// parsed JSON is valid.
		AltmetricsRequest am = AltmetricsRequest.dataForDoi(lDoi, null);
		int result = am.startBlocked();
		
		if (result == 1)
		{
			RCJSONObject lRespObject = am.responseJSONObject(true);
			if (lRespObject != null && lRespObject.valid())
				aResultMap.put("result", lRespObject);
		}
		
		return result;
	}

	
	/**
	 * Network-only like requestAltmetricsData and also returns -2 without a DOI; aResultMap is not
	 * null-checked here, so callers must pass a map.
	 */
	public int requestDimensionsData(HashMap<String, Object> aResultMap, PdfDocObject aDocObject)
	{
		if (aDocObject == null)
			return -3;
		
		String lDoi = aDocObject.getObjectValue("doi");
		if (lDoi == null || lDoi.length() == 0)
			return -2;
		
		DimensionsRequest lRequest = DimensionsRequest.dataForDoi(lDoi, null);
		int lResult= lRequest.startBlocked();
		
		if (lResult == 1)
		{
			RCJSONObject lRespObject = lRequest.responseJSONObject(true);
			if (lRespObject != null && lRespObject.valid())
				aResultMap.put("result", lRespObject);
		}
		
		return lResult;
	}
	
	/**
	 * Returns null when "mentions" is missing or empty. Otherwise the entries are joined after a
	 * leading "..." and the text ends with "..."; for ["a","b"] the result is "... a b...".
	 */
	public static String getMention(RCJSONObject aMetaData)
	{
		String lMentionStr = null;

		RCJSONArray lMentArray = aMetaData.arrayForKey("mentions");
		if (lMentArray != null && lMentArray.length() != 0)
		{
			int arrcount = lMentArray.length();
			int lMaxLength = 256;
			
			lMentionStr = new String("...");
			
			for (int c=0; c<arrcount; c++)
			{
				String mitem = lMentArray.stringAt(c);
				
				// This test is always true because the text starts as "...", so every entry,
				// including the first, is preceded by a space.
				if (lMentionStr.length() > 0)
					lMentionStr += " ";
				
				lMentionStr += mitem;
			}
			
			// The cut happens before the closing "..." is added, so the result is at most 259
			// characters.
			if (lMentionStr.length() > lMaxLength)
				lMentionStr = lMentionStr.substring(0, lMaxLength);
			
			lMentionStr += "...";
		}
		
		return lMentionStr;
	}

	/**
	 * Uses "caption", or "name" when the caption is missing or empty, with tags stripped, XML
	 * entities decoded and a 256-character cut plus "...". When neither key yields a string and
	 * aIndex is non-negative, it builds a numbered label instead; otherwise it returns null.
	 */
	public static String getCaption(RCJSONObject aMetaData, int aIndex, String aSuppStr)
	{
		String lTitle = aMetaData.stringForKey("caption");
		if (lTitle == null || lTitle.length() == 0)
			lTitle = aMetaData.stringForKey("name");
		
		if (lTitle != null)
		{
			lTitle = Helpers.stripTags(lTitle);
			String lTitleDec = PdfDocView.decodingXMLEntities(lTitle);
			int lMaxLength = 256;
			
			if (lTitleDec.length() > lMaxLength)
				lTitleDec = lTitleDec.substring(0, lMaxLength) + "...";
			
			lTitle = lTitleDec;
		}
		else
		{
			// The label is one-based: aIndex 0, aSuppStr "Item" and type "pdf" give "Item 1
			// (pdf)", and without a type just "Item 1".
			if (aIndex >= 0)
			{
				String lNum = "";
				String lType = aMetaData.stringForKey("type");
				
				if (lType != null && lType.length() > 0)
					lNum = String.format(Locale.ENGLISH, "%s %d (%s)", aSuppStr, aIndex+1, lType);
				else
					lNum = String.format(Locale.ENGLISH, "%s %d", aSuppStr, aIndex+1);
				
				lTitle = lNum;
			}
		}
		
		return lTitle;
	}
	
	/**
	 * Returns null when "description" is absent; otherwise the text is stripped of tags, has its
	 * XML entities decoded and is cut to 256 characters followed by "...".
	 */
	public static String getDescription(RCJSONObject aMetaData)
	{
		String lDecDesc = null;
		
		String lDescription = aMetaData.stringForKey("description");
		if (lDescription != null)
		{
			lDescription = Helpers.stripTags(lDescription);
			lDecDesc = PdfDocView.decodingXMLEntities(lDescription);
			int lMaxLength = 256;
			
			if (lDecDesc.length() > lMaxLength)
				lDecDesc = String.format(Locale.ENGLISH, "%s...", lDecDesc.substring(0, lMaxLength));
		}
		
		return lDecDesc;
	}
	
	/**
	 * Same cleanup as getDescription, applied to "title"; null when the key is absent.
	 */
	public static String getTitle(RCJSONObject aMetaData)
	{
		String lTitle = aMetaData.stringForKey("title");
		if (lTitle != null)
		{
			lTitle = Helpers.stripTags(lTitle);
			String lTitleDec = PdfDocView.decodingXMLEntities(lTitle);
			int lMaxLength = 256;
			
			if (lTitleDec.length() > lMaxLength)
				lTitleDec = lTitleDec.substring(0, lMaxLength) + "...";
			
			lTitle = lTitleDec;
		}
		
		return lTitle;
	}
	
	/**
	 * Never returns null: it gives the journal (or its abbreviation when the full name is empty)
	 * and then the year after a comma, so journal "J" and year "Y" give "J,Y". With only a year
	 * the result is "Y", and with neither it is "".
	 */
	public static String getJournal(RCJSONObject aMetaData)
	{
		String lJournalStr = new String();
		String lJournal = aMetaData.stringForKey("journal");
		String lJournalAbbr = aMetaData.stringForKey("journal_abbrev");
		
		if (lJournal != null && lJournal.length() > 0)
		{
			lJournalStr += lJournal;
		}
		if (lJournalStr == null || lJournalStr.length() == 0)
		{
			if (lJournalAbbr != null)
				lJournalStr = lJournalAbbr;
		}
		
		String lYear = aMetaData.stringForKey("year");
		if (lYear != null && lYear.length() > 0)
		{
			if (lJournalStr.length() > 0)
				lJournalStr += ",";
			
			lJournalStr += lYear;
		}
		
		return lJournalStr;
	}
	
	/**
	 * Joins author names with " , " and stops at aMaxNum entries by appending "...". With aMaxNum
	 * 2 and authors A, B, C the loop yields "A , B , ...", and with aMaxNum 5 and A, B it yields
	 * "A , B".
	 */
	public static String getAuthors(RCJSONObject aMetaData, int aMaxNum)
	{
		String lAuthorsStr = new String();

		RCJSONArray lAuthorsArr = aMetaData.arrayForKey("authors");
		
		if (lAuthorsArr != null && lAuthorsArr.valid())
		{
			int aCount = 0;
			
			for (int a = 0; a < lAuthorsArr.length(); a++)
			{
				String lAuthorStr = "";
				Object lAuthor = lAuthorsArr.get(a);
				
				// aCount grows for every entry, including ones skipped below, so the limit counts
				// array positions rather than names actually written.
				if (aCount >= aMaxNum)
				{
					lAuthorsStr += "...";
					
					break;
				}
				
				// Object entries try "author", then "name", then "short_name"; entries of any
				// other type leave the empty string and are skipped.
				if (lAuthor instanceof RCJSONObject)
				{
					lAuthorStr = ((RCJSONObject)lAuthor).stringForKey("author");
					if (lAuthorStr == null)
						lAuthorStr = ((RCJSONObject)lAuthor).stringForKey("name");
					if (lAuthorStr == null)
						lAuthorStr = ((RCJSONObject)lAuthor).stringForKey("short_name");
				}
				else if (lAuthor instanceof String)
                {
                    lAuthorStr = (String)lAuthor;
                }
				
				// The literal "(null)" is treated as no name.
				if (lAuthorStr != null && lAuthorStr.length() > 0 && !lAuthorStr.equals("(null)"))
				{
					// The separator is added to every name except one at the last array position,
					// which is why a cut at aMaxNum leaves " , " before the "...".
					if (aCount < lAuthorsArr.length() - 1)
					{
						lAuthorsStr += lAuthorStr;
						lAuthorsStr += " , ";
					}
					else
						lAuthorsStr += lAuthorStr;
				}
				
				aCount++;
			}
			
			// The 256-character cut applies after the "..." marker, so a long list can end in two
			// ellipses.
			int lMaxLength = 256;
			if (lAuthorsStr.length() > lMaxLength)
				lAuthorsStr =  lAuthorsStr.substring(0, lMaxLength) + "...";
		}
		
		return lAuthorsStr;
	}


	/**
	 * Builds one text out of mention, caption or title, up to five authors, journal line and
	 * description, each ending in a newline, and records where each part ends. Those offsets then
	 * bound the colour, style and size spans chosen by aStyle; META_STYLE_PLAIN gets the text with
	 * no spans.
	 */
	public static SpannableString styledStringFor(RCJSONObject aMetaData, int aStyle, int aSuppIndex)
	{
		if (aMetaData == null || aMetaData.length() == 0)
			return new SpannableString("");
		
		String lMetaStr = new String();
		String lMentionStr;
		String lCaption;
		String lAuthorsStr;
		String lJournalStr;
		String lDescription;
		
		int lCaptionEnd = 0;
		int lAuthorsEnd = 0;
		int lJournalEnd = 0;
		int lDescriptionEnd = 0;
		
		// mention string
		//
		lMentionStr = MetadataManager.getMention(aMetaData);
		if (lMentionStr != null && lMentionStr.length() > 0)
		{
			lMetaStr += lMentionStr;
			lMetaStr += "\n";
		}
		
		// Figures pass index -1, so a figure without caption or name contributes no caption line
		// at all.
		if (aStyle == MetadataManager.META_STYLE_FIGURE)
			lCaption = MetadataManager.getCaption(aMetaData, -1, null);
		else if (aStyle == MetadataManager.META_STYLE_SUPPLEMENT)
		{
			// a supplement with a description shows it below instead of a caption
			lCaption = null;
			// When the description is present it is still appended later, after the journal line,
			// like for every other style.
			lDescription = MetadataManager.getDescription(aMetaData);
			if (lDescription == null || lDescription.length() == 0)
				lCaption = MetadataManager.getCaption(aMetaData, aSuppIndex, MainActivity.main().getString(R.string.supplement));
		}
		else
			lCaption = MetadataManager.getTitle(aMetaData);
		
		if (lCaption != null && lCaption.length() > 0)
		{
			lMetaStr += lCaption;
			lMetaStr += "\n";
		}
		
		// Each end offset is taken even when its part was empty, so an empty part gives two equal
		// offsets and a zero-length span range. Example: title "T", authors "A", journal "J,Y" and
		// no description give "T\nA\nJ,Y\n" with ends 2, 4, 8 and 8.
		lCaptionEnd = lMetaStr.length();
		
		// authors
		//
		lAuthorsStr = MetadataManager.getAuthors(aMetaData, 5);
		
		if (lAuthorsStr != null && lAuthorsStr.length() > 0)
		{
			lMetaStr += lAuthorsStr;
			lMetaStr += "\n";
		}
		
		lAuthorsEnd = lMetaStr.length();
		
		// journal
		//
		
		lJournalStr = MetadataManager.getJournal(aMetaData);
		
		if (lJournalStr != null && lJournalStr.length() > 0)
		{
			lMetaStr += lJournalStr;
			lMetaStr += "\n";
		}
		
		lJournalEnd = lMetaStr.length();
		
		lDescription = MetadataManager.getDescription(aMetaData);
		if (lDescription != null && lDescription.length() > 0)
		{
			lMetaStr += String.format(Locale.ENGLISH, "%s\n", lDescription);
		}
		
		lDescriptionEnd = lMetaStr.length();
		
		SpannableString lSpannableRef = new SpannableString(lMetaStr);
		
		// AbsoluteSizeSpan with one int argument is in pixels, so the dimension is read in pixels
		// and cast to int.
		int lTextSize = (int) MainActivity.main().getResources().getDimension(R.dimen.menu_title_font_size);
		
		int lRefLength = lMetaStr.length();
		
		// In this branch every part gets the same size span; only the caption part differs by
		// style, bold except in citation style where it is normal, and the description gets no
		// colour span.
		if (aStyle == MetadataManager.META_STYLE_REFERENCE
		 || aStyle == MetadataManager.META_STYLE_CITATION
		 || aStyle == MetadataManager.META_STYLE_FIGURE
		 || aStyle == MetadataManager.META_STYLE_SUPPLEMENT)
		{
			// lCaptionEnd > 0 skips the spans when there is neither mention nor caption text.
			if (lCaptionEnd > 0 && lCaptionEnd <= lRefLength)
			{
				lSpannableRef.setSpan(new ForegroundColorSpan(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY)), 0, lCaptionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				if (aStyle == MetadataManager.META_STYLE_CITATION)
				{
					StyleSpan boldSpan = new StyleSpan(Typeface.NORMAL);
					AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(lTextSize);
				
					lSpannableRef.setSpan(boldSpan, 0, lCaptionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					lSpannableRef.setSpan(sizeSpan, 0, lCaptionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else
				{
					StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
					AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(lTextSize);
				
					lSpannableRef.setSpan(boldSpan, 0, lCaptionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					lSpannableRef.setSpan(sizeSpan, 0, lCaptionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			
			// Each later block also requires the previous end to be below the text length, so no
			// span is set when nothing follows; in the example above the description block is
			// skipped because 8 is not below 8.
			if (lCaptionEnd < lRefLength && lAuthorsEnd > 0 && lAuthorsEnd <= lRefLength)
			{
				lSpannableRef.setSpan(new ForegroundColorSpan(RCColor.colorFor(RCColor.RENVIRA_COLOR_RCPLIGHT)), lCaptionEnd, lAuthorsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				if (aStyle == MetadataManager.META_STYLE_CITATION)
				{
					StyleSpan boldSpan = new StyleSpan(Typeface.NORMAL);
					AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(lTextSize);
				
					lSpannableRef.setSpan(boldSpan, lCaptionEnd, lAuthorsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					lSpannableRef.setSpan(sizeSpan, lCaptionEnd, lAuthorsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else
				{
					StyleSpan boldSpan = new StyleSpan(Typeface.NORMAL);
					AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(lTextSize);
				
					lSpannableRef.setSpan(boldSpan, lCaptionEnd, lAuthorsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					lSpannableRef.setSpan(sizeSpan, lCaptionEnd, lAuthorsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			
			if (lAuthorsEnd < lRefLength && lJournalEnd > 0 && lJournalEnd <= lRefLength)
			{
				lSpannableRef.setSpan(new ForegroundColorSpan(RCColor.colorFor(RCColor.RENVIRA_COLOR_GRAY)), lAuthorsEnd, lJournalEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				if (aStyle != MetadataManager.META_STYLE_CITATION)
				{
					StyleSpan boldSpan = new StyleSpan(Typeface.NORMAL);
					AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(lTextSize);
				
					lSpannableRef.setSpan(boldSpan, lAuthorsEnd, lJournalEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					lSpannableRef.setSpan(sizeSpan, lAuthorsEnd, lJournalEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else
				{
					StyleSpan boldSpan = new StyleSpan(Typeface.NORMAL);
					AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(lTextSize);
				
					lSpannableRef.setSpan(boldSpan, lAuthorsEnd, lJournalEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					lSpannableRef.setSpan(sizeSpan, lAuthorsEnd, lJournalEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			
			if (lJournalEnd < lRefLength && lDescriptionEnd > 0 && lDescriptionEnd <= lRefLength)
			{
				StyleSpan boldSpan = new StyleSpan(Typeface.NORMAL);
				AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(lTextSize);
				
				lSpannableRef.setSpan(boldSpan, lJournalEnd, lDescriptionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				lSpannableRef.setSpan(sizeSpan, lJournalEnd, lDescriptionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		else if (aStyle == MetadataManager.META_STYLE_MENTION)
		{
			if (lCaptionEnd > 0 && lCaptionEnd <= lRefLength)
			{
				lSpannableRef.setSpan(new ForegroundColorSpan(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY)), 0, lCaptionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				StyleSpan boldSpan = new StyleSpan(Typeface.ITALIC);
				AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(lTextSize);
				
				lSpannableRef.setSpan(boldSpan, 0, lCaptionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				lSpannableRef.setSpan(sizeSpan, 0, lCaptionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			if (lCaptionEnd < lRefLength && lAuthorsEnd > 0 && lAuthorsEnd <= lRefLength)
			{
				lSpannableRef.setSpan(new ForegroundColorSpan(RCColor.colorFor(RCColor.RENVIRA_COLOR_RCPLIGHT)), lCaptionEnd, lAuthorsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				StyleSpan boldSpan = new StyleSpan(Typeface.NORMAL);
				AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(lTextSize);
				
				lSpannableRef.setSpan(boldSpan, lCaptionEnd, lAuthorsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				lSpannableRef.setSpan(sizeSpan, lCaptionEnd, lAuthorsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			if (lAuthorsEnd < lRefLength && lJournalEnd > 0 && lJournalEnd <= lRefLength)
			{
				lSpannableRef.setSpan(new ForegroundColorSpan(RCColor.colorFor(RCColor.RENVIRA_COLOR_GRAY)), lAuthorsEnd, lJournalEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				StyleSpan boldSpan = new StyleSpan(Typeface.NORMAL);
				AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(lTextSize);
				
				lSpannableRef.setSpan(boldSpan, lAuthorsEnd, lJournalEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				lSpannableRef.setSpan(sizeSpan, lAuthorsEnd, lJournalEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		
		return lSpannableRef;
	}
	
	
	/**
	 * Returns the first usable source: title, then caption, then up to five author names, then a
	 * journal, volume, pagination and year line, or null when all are empty.
	 */
	public static String searchStringFor(RCJSONObject aMetaData)
	{
		String lReference = aMetaData.stringForKey("title");
		if (lReference != null && lReference.length() > 0)
			return lReference;
		
		lReference = aMetaData.stringForKey("caption");
		if (lReference != null && lReference.length() > 0)
			return lReference;
		
		
		// Object authors are read only from their "author" key here, and each name is followed by
		// a space, so ["A","B"] gives "A B ".
		if (aMetaData.has("authors"))
		{
			lReference = new String();
			
			RCJSONArray lAuthorsArr = aMetaData.arrayForKey("authors");
			int aCount = 0;
			
			for (int a = 0; a < lAuthorsArr.length(); a++)
			{
				String lAuthorStr = "";
				Object lAuthor = lAuthorsArr.get(a);
				
				if (aCount >= 5)
					break;
				
				if (lAuthor instanceof RCJSONObject)
					lAuthorStr = ((RCJSONObject) lAuthor).stringForKey("author");
				else if (lAuthor instanceof String)
					lAuthorStr = (String) lAuthor;
				
				if (lAuthorStr != null && lAuthorStr.length() > 0 && !lAuthorStr.equals("(null)"))
				{
					lReference += lAuthorStr;
					lReference += " ";
				}
				
				aCount++;
			}
			
			if (lReference.length() > 0)
				return lReference;
		}
		
		// Journal "J", volume "3", pagination "1-2" and year "Y" give "J 3,1-2,(Y)".
		lReference = new String();
		
		String lJournal = aMetaData.stringForKey("journal");
		if (lJournal!= null && lJournal.length() > 0)
		{
			lReference += lJournal;
			lReference += " ";
		}
		
		String lVolume = aMetaData.stringForKey("volume");
		if (lVolume != null && lVolume.length() > 0)
		{
			lReference += lVolume;
			lReference += ",";
		}
		
		String lPages = aMetaData.stringForKey("pagination");
		if (lPages != null && lPages.length() > 0)
		{
			lReference += lPages;
			lReference += ",";
		}
		
		String lYear = aMetaData.stringForKey("year");
		if (lYear != null && lYear.length() > 0)
		{
			// A year already in parentheses is used as it is, followed by a space; any other year
			// is wrapped in parentheses.
			if (lYear.startsWith("("))
			{
				lReference += lYear;
				lReference += " ";
			}
			else
			{
				lReference += String.format(Locale.ENGLISH, "(%s)", lYear);
			}
		}
		
		if (lReference.length() > 0)
			return lReference;
		
		return null;
	}
	
	/**
	 * Builds a query from every present field in a fixed order: title "T", author ["A"], journal
	 * "J" and year "Y" give "T, A , J (Y).". Only when that yields nothing is a shortened caption
	 * used, and all CR and LF characters are removed at the end.
	 */
	public static String getSearchString(RCJSONObject aReference)
	{
		String lReference = "";
		
		if (aReference.has("title"))
		{
			lReference += String.format(Locale.ENGLISH, "%s, ", aReference.stringForKeySafe("title"));
		}
		if (aReference.has("authors"))
		{
			RCJSONArray lAuthors = aReference.getObjectJSONArray("authors");
			for (int i=0; i<lAuthors.length(); i++)
			{
				// String entries are used directly; every other entry is read as an object through
				// its "author" key.
				if (lAuthors.isString(i))
				{
					String lAuthor = lAuthors.stringAt(i);
					if (lAuthor != null && lAuthor.length() > 0 && !lAuthor.equals("(null)"))
						lReference += String.format(Locale.ENGLISH, "%s , ", lAuthor);
				}
				else
				{
					RCJSONObject lAuthorObj = lAuthors.jsonObjectFor(i);
					
					String lAuthor = lAuthorObj.stringForKey("author");
					if (lAuthor != null && lAuthor.length() > 0 && !lAuthor.equals("(null)"))
						lReference += String.format(Locale.ENGLISH, "%s , ", lAuthor);
				}
			}
		}
		if (aReference.has("journal"))
		{
			lReference += String.format(Locale.ENGLISH, "%s ", aReference.stringForKeySafe("journal"));
		}
		if (aReference.has("volume"))
		{
			lReference += String.format(Locale.ENGLISH, "%s ", aReference.stringForKeySafe("volume"));
		}
		if (aReference.has("pagination"))
		{
			lReference += String.format(Locale.ENGLISH, "%s ", aReference.stringForKeySafe("pagination"));
		}
		if (aReference.has("year"))
		{
			// A year that already starts with "(" is not wrapped again; either form ends in a full
			// stop.
			if (aReference.getString("year").startsWith("("))
				lReference += String.format(Locale.ENGLISH, "%s.", aReference.stringForKeySafe("year"));
			else
				lReference += String.format(Locale.ENGLISH, "(%s).", aReference.stringForKeySafe("year"));
		}
		
		// maybe string was empty
		if (lReference.length() == 0 && aReference.has("caption"))
		{
			// The caption is lowercased before use, so the query is always lowercase in this case.
			String lCaption = aReference.stringForKey("caption");
			if (lCaption != null && lCaption.length() > 0)
			{
				lCaption = lCaption.toLowerCase(Locale.ROOT);
				
				// "figure 1: cell growth" has its colon at index 8, and substring(9) keeps " cell
				// growth"; without a colon, a caption longer than 11 characters loses its first
				// 10.
				if (lCaption.startsWith("figure"))
				{
					int lIndex = lCaption.indexOf(":");
					if (lIndex == -1)
					{
						if (lCaption.length() > 11)
							lCaption = lCaption.substring(10);
					}
					else
					{
						// The pre-increment moves the index past the colon; when nothing follows
						// the colon the caption is left whole.
						if (lCaption.length() > ++lIndex)
						{
							lCaption = lCaption.substring(lIndex);
						}
					}
				}
				// The trimmed caption is cut to 32 characters, so it serves only as a short query.
				String lCaptionTrim = Helpers.trim(lCaption, "\n\r ");
				int lMaxLength = 32;
				
				if (lCaptionTrim.length() > lMaxLength)
					lCaptionTrim = lCaptionTrim.substring(0, lMaxLength);
				
				lReference = lCaptionTrim;
			}
		}
		
		lReference = lReference.replaceAll("\r", "");
		lReference = lReference.replaceAll("\n", "");
		
		return lReference;
	}
	
	/**
	 * Returns the trimmed title when Helpers.isUriCorrect accepts it, after removing a wrapping
	 * "<...>" or "<.../>"; for example "<abc/>" becomes "abc". Returns null for an empty or
	 * missing title or a rejected value.
	 */
	public static String getDirectUri(RCJSONObject aReference)
	{
		String lTitle = aReference.getString("title");
		if (lTitle != null && lTitle.length() > 0)
		{
			lTitle = lTitle.trim();
			
			// Both forms need more than 5 characters; the "/>" case is tested first because such a
			// title also ends with ">".
			if (lTitle.startsWith("<") && lTitle.endsWith("/>") && lTitle.length() > 5)
			{
				lTitle = lTitle.substring(1, lTitle.length()-2);
			}
			else if (lTitle.startsWith("<") && lTitle.endsWith(">") && lTitle.length() > 5)
			{
				lTitle = lTitle.substring(1, lTitle.length()-1);
			}
			
			if (Helpers.isUriCorrect(lTitle))
				return lTitle;
		}

		return null;
	}
	
	/**
	 * Sends a single "appevent" broadcast for the first usable identifier, in this order: PMID
	 * search (provider 1), DOI search (provider 2), article_url browse, find_article_url browse, a
	 * URI in the title, then a text search (provider 3). Returns false only for a null or empty
	 * reference; true even when nothing was sent or an exception was reported.
	 */
	public static boolean doSearchFor(RCJSONObject aReference)
	{
		if (aReference == null || aReference.length() == 0)
			return false;
		
		try
		{
			// Identifiers and URLs come from the nested "id" object; both search strings are built
			// up front even when an earlier branch wins.
			RCJSONObject lIdDict = aReference.jsonObjectFor("id");
			
			String lDoi = lIdDict.getString("doi");
			String lPmid = lIdDict.getString("pmid");
			String lArticleUrl = lIdDict.stringForKey("article_url");
			String lFindUrl = lIdDict.stringForKey("find_article_url");
			String lSearchRef = MetadataManager.getSearchString(aReference);
			String lDirectUri = MetadataManager.getDirectUri(aReference);
			
			if (lPmid != null && lPmid.length() > 0)
			{
				Intent broadcastIntent = new Intent("appevent");
		        broadcastIntent.putExtra("operation", "StartSearch");
		        broadcastIntent.putExtra("provider", 1);
		        broadcastIntent.putExtra("query", lPmid);
		        LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(broadcastIntent);
			}
			else if (lDoi != null && lDoi.length() > 0)
			{
				Intent broadcastIntent = new Intent("appevent");
		        broadcastIntent.putExtra("operation", "StartSearch");
		        broadcastIntent.putExtra("provider", 2);
		        broadcastIntent.putExtra("query", lDoi);
		        LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(broadcastIntent);
			}
			else if (lArticleUrl != null && lArticleUrl.length() > 0)
			{
				Intent broadcastIntent = new Intent("appevent");
		        broadcastIntent.putExtra("operation", "StartBrowse");
		        broadcastIntent.putExtra("url", lArticleUrl);
		        broadcastIntent.putExtra("title", "");
		        LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(broadcastIntent);
			}
			else if (lFindUrl != null && lFindUrl.length() > 0)
			{
				Intent broadcastIntent = new Intent("appevent");
		        broadcastIntent.putExtra("operation", "StartBrowse");
		        broadcastIntent.putExtra("url", lFindUrl);
		        broadcastIntent.putExtra("title", "");
		        LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(broadcastIntent);
			}
			else if (lDirectUri != null)
			{
				Intent broadcastIntent = new Intent("appevent");
		        broadcastIntent.putExtra("operation", "StartBrowse");
		        broadcastIntent.putExtra("url", lDirectUri);

		        // The browse title becomes the URI path when it is non-empty; any exception while
		        // parsing or reading the path leaves the full URI as the title.
		        try
		        {
			        Uri lUri = Uri.parse(lDirectUri);

			        if (lUri.getPath().length() > 0)
				        lDirectUri = lUri.getPath();
		        }
		        catch (Exception e)
		        {
			        // keep the full uri as title
		        }

		        broadcastIntent.putExtra("title", lDirectUri);
		        LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(broadcastIntent);
			}
			else if (lSearchRef != null && lSearchRef.length() > 0)
			{
				Intent broadcastIntent = new Intent("appevent");
		        broadcastIntent.putExtra("operation", "StartSearch");
		        broadcastIntent.putExtra("provider", 3);
		        broadcastIntent.putExtra("query", lSearchRef);
		        LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(broadcastIntent);
			}
		}
		catch (Exception e)
		{
			// Any exception in the lookup or broadcasting goes to MainActivity.sentryError and the
			// method still returns true.
			MainActivity.sentryError(e);
		}

		return true;
	}

	
	/**
	 * True when a DOI or PMID key exists under "id", when getSearchString gives any text, when the
	 * title is a URI after the same bracket stripping as getDirectUri, or when top-level
	 * "article_url" or "find_article_url" is non-empty.
	 */
	public static boolean isReferenceClickable(RCJSONObject aMetaData)
	{
		if (aMetaData.has("id"))
		{
			RCJSONObject lIdDict = aMetaData.jsonObjectFor("id");
			if (lIdDict.has("doi") || lIdDict.has("pmid"))
				return true;
		}

		// getSearchString returns text for most references that have a title, authors, journal,
		// volume, pagination, year or caption, so the checks after it are reached only when all of
		// those are absent.
		String lSearchRef = MetadataManager.getSearchString(aMetaData);
		if (lSearchRef != null && lSearchRef.length() > 0)
			return true;

		String lTitle = aMetaData.getString("title");
		if (lTitle != null)
		{
			lTitle = lTitle.trim();

			if (lTitle.startsWith("<") && lTitle.endsWith("/>") && lTitle.length() > 5)
			{
				lTitle = lTitle.substring(1, lTitle.length()-2);
			}
			else if (lTitle.startsWith("<") && lTitle.endsWith(">") && lTitle.length() > 5)
			{
				lTitle = lTitle.substring(1, lTitle.length()-1);
			}

			if (Helpers.isUriCorrect(lTitle))
				return true;
		}

		String lArticleUrl = aMetaData.stringForKey("article_url");
		if (lArticleUrl != null && lArticleUrl.length() > 0)
			return true;

		String lFindUrl = aMetaData.stringForKey("find_article_url");
		if (lFindUrl != null && lFindUrl.length() > 0)
			return true;

		return false;
	}
	
	
	/**
	 * Inflates one metadata row, fills it with styledStringFor text and wires the trailing button
	 * to aListener when the reference can be acted on. The row is returned unattached, since it is
	 * inflated with a null parent.
	 */
	public static View buildMetaView(RCJSONObject aMetaData, int aStyle, View.OnClickListener aListener, boolean aLastInSec, int aSuppIndex)
	{
		SpannableString lSpannableRef = MetadataManager.styledStringFor(aMetaData, aStyle, aSuppIndex);
		View view = MainActivity.main().getLayoutInflater().inflate(R.layout.metadata_item_info, null);
		
		TextView lInfoTxt = (TextView) view.findViewById(R.id.metadata_info_item_text);
		lInfoTxt.setTypeface(Helpers.getFont(7));
		
		RCButton lInfoButton = (RCButton) view.findViewById(R.id.metadata_info_item_icon);
		
		// A supplement with a "sha256" value gets a paperclip icon; one without it gets the arrow
		// icon and a lighter grey row background.
		if (aStyle == MetadataManager.META_STYLE_SUPPLEMENT)
		{
			String lDocObjectId = aMetaData.stringForKey("sha256");
			if (lDocObjectId != null && lDocObjectId.length() > 0)
			{
				RCStyle.styleButtonWithRCColor(lInfoButton, "paperclip_solid", RCColor.RENVIRA_COLOR_RCP);
			}
			else
			{
				RCStyle.styleButtonWithRCColor(lInfoButton, "right_regular", RCColor.RENVIRA_COLOR_RCP);
				view.setBackgroundColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_LIGHTERGRAY));
			}
		}
		else
		{
			RCStyle.styleButtonWithRCColor(lInfoButton, "right_regular", RCColor.RENVIRA_COLOR_RCP);
		}
		
		TextView lInfoOrdinal = (TextView) view.findViewById(R.id.metadata_info_item_ordinal);
		
		// Figures and supplements always enable the button, whatever isReferenceClickable says.
		boolean lInfoEnabled = MetadataManager.isReferenceClickable(aMetaData);
		if (aStyle == MetadataManager.META_STYLE_FIGURE || aStyle == MetadataManager.META_STYLE_SUPPLEMENT)
			lInfoEnabled = true;
		
		// The ordinal label is hidden for figures, supplements and rows without an "ordinal"
		// value.
		String lOrdinalStr = aMetaData.stringForKey("ordinal");
		if (aStyle == MetadataManager.META_STYLE_FIGURE || aStyle == MetadataManager.META_STYLE_SUPPLEMENT || lOrdinalStr == null || lOrdinalStr.length() == 0)
			lInfoOrdinal.setVisibility(View.GONE);
		else
			lInfoOrdinal.setText(lOrdinalStr);
		
		lInfoTxt.setText(lSpannableRef);
		
		// The metadata is attached under the buttonInfo tag key, as the default tag and as
		// userData, so the listener can read it through any of them.
		if (lInfoEnabled && aListener != null)
		{
			lInfoButton.setTag(R.id.buttonInfo, aMetaData);
			lInfoButton.setTag(aMetaData);
			lInfoButton.userData = aMetaData;
			lInfoButton.setOnClickListener(aListener);
		}
		else
		{
			// INVISIBLE rather than GONE keeps the button's space, so rows with and without a
			// button keep the same text width.
			lInfoButton.setVisibility(View.INVISIBLE);
		}
		
		// aLastInSec hides the separator so the final row of a section has no divider below it.
		if (aLastInSec)
		{
			View lInfoItemSep = view.findViewById(R.id.metadata_info_item_sep);
			lInfoItemSep.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	/**
	 * Builds a row, appends it to aLayout and returns an estimated row height computed right away,
	 * before the layout pass.
	 */
	public static int addMetaView(RCJSONObject aMetaData, LinearLayout aLayout, int aStyle, View.OnClickListener aListener, boolean aLastInSec, int aSuppIndex)
	{
		View view = MetadataManager.buildMetaView(aMetaData, aStyle, aListener, aLastInSec, aSuppIndex);
		
		aLayout.addView(view);
		
		TextView lInfoTxt = (TextView) view.findViewById(R.id.metadata_info_item_text);
		// The text is measured with at most the references width and no height limit, so wrapped
		// lines add to the measured height.
		lInfoTxt.measure(View.MeasureSpec.makeMeasureSpec((int) MainActivity.context().getResources().getDimension(R.dimen.pdfview_references_width), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// The returned height is the measured text height plus a converted 10 for
		// padding.
		int lInfoTextHeight = lInfoTxt.getMeasuredHeight() + (int) Helpers.convertDpToPixel(10);
		
		return lInfoTextHeight;
	}
}
