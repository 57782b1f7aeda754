/*
 * Fetches an article's public record by DOI with a GET and reshapes the server JSON into two
 * public objects that a caller reads after success. validateResult passes the parsed response to
 * postprocessData. responseDetails receives the "meta" object, with its authors flattened to name
 * strings and pmid rewritten as a string. responseMetadata collects the supplements and, when both
 * references and citations arrive, rebuilt references, inline citation entries and author records.
 * Both fields are replaced at the start of each postprocess, so they describe only the latest
 * response.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MetadataRequest extends com.renvira.mobile.protocol.DataRequest
{
	private String _doi;
	/**
	 * Set by postprocessData to the response's own meta object, which is changed in place, or to
	 * an empty object when meta is missing.
	 */
	public RCJSONObject responseMetadata;
	public RCJSONObject responseDetails;

    public MetadataRequest(DataRequestListener delegate, String method) {
        super(delegate, method, ResponseJSONObject);
    }

    public static MetadataRequest metadataForDoi2(String doi, com.renvira.mobile.protocol.DataRequest.DataRequestListener delegate)
	{
		MetadataRequest metadataRequest = new MetadataRequest(delegate, "GET");
		metadataRequest._doi = doi;
		return metadataRequest;
	}

	protected String getUri()
	{
		String uri = new String();
    	uri += String.format(Locale.ENGLISH,"%s%s",Settings.Companion.getServerAddress(), "apps/public");
    	// The DOI becomes the path segment after apps/public.
    	uri += String.format(Locale.ENGLISH,"/%s", _doi);
        return uri;
	}

	protected boolean validateResult(Activity activity, Map<String, List<String>> headers)
	{
		RCJSONObject resObj = responseJSONObject(false);

		boolean result = false;
		// The result is false only when the body did not parse as a JSON object; postprocessData
		// returns true for any non-null input.
		if (resObj!=null) result = postprocessData(resObj);
		return result;
	}
	
	private boolean postprocessData(RCJSONObject jsonData)
	{

		if (jsonData == null) return false;
		this.responseDetails = new RCJSONObject();
		this.responseMetadata = new RCJSONObject();

		RCJSONObject meta = jsonData.jsonObjectFor("meta");
		RCJSONArray citations = jsonData.getObjectJSONArray("citations");
		RCJSONArray refs = jsonData.getObjectJSONArray("references");
		RCJSONArray supplementary = jsonData.getObjectJSONArray("supplements");
		
		if (meta != null)
		{
			// responseDetails and meta are now the same object, so the author removal and the pmid
			// rewrite below change both.
			this.responseDetails = meta;

			// rebuild an authors list instead
			RCJSONArray authors = meta.getObjectJSONArray("authors");

			// The original author objects are dropped; if none of them yields an entry,
			// responseDetails ends up with no "authors" key at all.
			meta.remove("authors");
			
			//-- In case I'm getting an int. Make it string!
			if (this.responseDetails.has("pmid")) {
				String ss = this.responseDetails.getString("pmid");
				this.responseDetails.putObject("pmid", ss);
			}
			
			if (authors != null)
			{
				RCJSONArray authorsarray = new RCJSONArray();
				for (int i = 0; i < authors.length(); i++)
				{
					RCJSONObject a = authors.jsonObjectFor(i);
					if (a != null)
					{
						String str = a.stringForKey("name");
						// Falls back to standard_name when name is missing or empty; the fallback
						// may itself be null and is still appended.
						if(str == null || str.length() == 0)
							str = a.getString("standard_name");
						
						authorsarray.put(-1, str);
					}
				}
				
				if (authorsarray.length() > 0)
					this.responseDetails.putObject("authors", authorsarray);
			}
		}
		
		// add supplementary data
		responseMetadata = new RCJSONObject();
		// Supplements are stored whether or not references and citations are present.
		responseMetadata.putObject("supplements", supplementary);
		
		// Ok, Build the references
		if (refs != null && citations != null)
		{
			
			RCJSONArray references = new RCJSONArray();		
			RCJSONArray authors = new RCJSONArray();
			
			// First I build the references
			
			for (int i = 0; i < refs.length(); i++)
			{
				RCJSONObject r = refs.jsonObjectFor(i);

				RCJSONObject rc_ref = new RCJSONObject();
				// Each reference keeps only the listed fields, copied from the raw entry.
				rc_ref.copyObjectsSafe(r, new String[]{"title", "article_url", "volume","pagination","year"});
				rc_ref.copyObjectsSafe(r, new String[]{"journal", "find_article_url", "authors"});
				// id
				RCJSONObject rc_id = new RCJSONObject();
				// doi and pmid are nested under "id", which is omitted when neither exists.
				rc_id.copyObjectSafe(r, "doi");
				rc_id.copyObjectSafe(r, "pmid");
				if(rc_id.length() > 0)
					rc_ref.putObject("id", rc_id);
				// ordinal stays 0 when the entry is not an object; a positive ordinal is stored as
				// a string, so 7 becomes "7".
				int ordinal = 0;
				if(r != null)
					ordinal = r.getObjectInt("ordinal");
				if(ordinal > 0)
					rc_ref.putObject("ordinal", String.valueOf(ordinal));
				
				references.put(-1, rc_ref);
			}
			
			// Then I build the actual citations
			// For each citation, add a citation object
			// and an author if that's the type of citation
			
			// first need to build the index of the citation page
			RCJSONArray inline_references = new RCJSONArray();
			// citations is an array of pages, each an array of citation objects. i numbers pages
			// from 1 and advances once per page, even for an empty page, so the citations on the
			// third page get "page" "3".
			for (int items = 0, i = 1; items < citations.length(); items++)
			{
				RCJSONArray pageCit = citations.getObjectJSONArray(items);
				
				for (int cit = 0; cit < pageCit.length(); cit++)
				{
					RCJSONObject citation = pageCit.jsonObjectFor(cit);
					if (citation != null)
					{	
						String type = citation.getString("type");
						
						// Citations without a type are skipped, producing neither an inline entry
						// nor an author.
						if (type != null)
						{
							RCJSONObject inline_ref = new RCJSONObject();
							inline_ref.copyObjectsSafe(citation,new String[] {"text","type"});
							inline_ref.putObject("page", String.valueOf(i));
							
							String prefix = citation.getString("prefix");
							if (prefix != null && prefix.length() > 0) {
								inline_ref.putObject("preceeding_text", prefix);
							}
							
							// add references indexes
							RCJSONArray refsarray = new RCJSONArray();
							RCJSONArray ids = citation.getObjectJSONArray("ids");
							
							// Each numeric id becomes one {"reference": id-as-string} entry, so
							// ids [2,5] give [{"reference":"2"},{"reference":"5"}].
							for (int r = 0; r < ids.length(); r++)
							{
								String myref = String.valueOf(ids.getInt(r));
								
								RCJSONObject refobj = new RCJSONObject();
								refobj.putObject("reference", myref);
								refsarray.put(-1, refobj);
							}
							inline_ref.putObject("references", refsarray);

							//-- Add an Id
							inline_ref.putObject("id", Settings.Companion.generateNewGUID());
							inline_references.put(-1, inline_ref);
							
							if (type != null && type.equals("author"))
							{
								RCJSONObject author = new RCJSONObject();
								author.copyObjectsSafe(citation, new String[]{"affiliations", "orcid_url","prefix","standard_name","name","email"});
								
								// The author's name falls back to standard_name, then to the
								// citation text, when the copy produced no name.
								if (!author.has("name"))
								{
									String s = citation.getString("standard_name");
									if (s != null)
									{
										author.putObject("name", s);
									}
									else
									{
										s = citation.getString("text");
										if (s != null)
											author.putObject("name", s);
									}
								}
								
								authors.put(-1, author);

							}
							
						}
					}	
				}
				
				i++;
				
			
			}
			responseMetadata.putObject("authors", authors);
			responseMetadata.putObject("inline_references", inline_references);
			responseMetadata.putObject("references", references);
		}
		return true;
	}
}
