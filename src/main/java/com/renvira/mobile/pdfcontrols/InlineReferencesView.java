/*
 * Shows a popup listing the document's bibliography entries whose ordinals match the references
 * passed to show, placed near the tap point. show first collects the requested ordinals into
 * _refids and measures the reader view. loadComponents then filters the metadata "references"
 * array by those ordinals, adds one row per entry through MetadataManager and sums the rows into
 * _totalHeight. adjustYPosition reads that total to place the list container, so loadComponents
 * must run before the margins are set. The popup covers the whole reader view: tapping its
 * backdrop hides the menus, and tapping a row runs a metadata search that can log a DOI referral
 * in the document's metrics session.
 */
package com.renvira.mobile.pdfcontrols;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.document.MetadataManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.pdfviewer.PdfReaderView;
import com.renvira.mobile.popups.BasePopupView;

import org.json.JSONException;

public class InlineReferencesView extends BasePopupView implements View.OnClickListener
{
	private PdfReaderView						_pdfview;
	/**
	 * References from the document metadata whose ordinal appears in _refids, one entry per
	 * ordinal, rebuilt on each loadComponents call.
	 */
	private RCJSONArray 						_filteredReferences;
	/**
	 * Lookup set of the requested ordinals; each ordinal is stored as both key and value, so only
	 * has() is used on it.
	 */
	private RCJSONObject 						_refids;
	/**
	 * Running height of the rows plus a 20 dp allowance, filled in by loadComponents and read by
	 * adjustYPosition.
	 */
	private int									_totalHeight = 0;
	private int									_screenHeight = 0;
	private int									_screenWidth = 0;

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void show(View anchorView, PdfReaderView pdfview, int x, int y, RCJSONArray references)
	{
		// Rebuilt on every show so ordinals from an earlier tap don't affect the filter; elements
		// that are neither RCJSONObject nor org.json.JSONObject are skipped.
		_refids = new RCJSONObject();
		for(int i = 0;i < references.length();i++) {
			String ordinal = null;
			Object ref = references.get(i);
			if(ref instanceof RCJSONObject) {
				ordinal = ((RCJSONObject)ref).getString("reference");
				_refids.putObject(ordinal, ordinal);
			} else if (ref instanceof org.json.JSONObject) {
				try {
					org.json.JSONObject jo = ((org.json.JSONObject)ref);
					ordinal = jo.getString("reference");
				} catch (JSONException e) {
				}
				_refids.putObject(ordinal, ordinal);
			}
		}

		_pdfview = pdfview;
		LayoutInflater inflater = MainActivity.main().getLayoutInflater();
		View contentView = inflater.inflate(R.layout.inline_references_popup, null, false);

		// Stored via convertDpToPixel; both position helpers convert these back with
		// convertPixelsToDp before comparing.
		_screenHeight = (int) Helpers.convertDpToPixel(_pdfview.getHeight());
		_screenWidth = (int) Helpers.convertDpToPixel(_pdfview.getWidth());

		// Must run before the margins below are computed, because it fills _totalHeight for
		// adjustYPosition.
		loadComponents(contentView);

		RelativeLayout rel = contentView.findViewById(R.id.referencesview_container);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)rel.getLayoutParams();
		// The list is placed only by its left and top margins inside a popup that spans the whole
		// reader view.
		params.setMargins(adjustXPosition(x), adjustYPosition(y), 0, 0);
		rel.setLayoutParams(params);


		_popup = new PopupWindow(contentView,  _pdfview.getWidth(), _pdfview.getHeight(), true);
		_popup.setFocusable(true);

		_popup.showAtLocation(anchorView, Gravity.TOP, 0, 0);

		View parentv = contentView.findViewById(R.id.referencesview_parent);
		parentv.setClickable(true);
		// The full-size backdrop catches taps outside the list so they close the popup through
		// hideMenus.
		parentv.setOnClickListener(this);

	}

	@Override
	public void onClick(View v)
	{
		try {
			if (v.getId() == R.id.referencesview_parent)
				_pdfview.hideMenus();
		}
		catch (Exception e)
		{
			MainActivity.sentryError(e);
		}
	}

	@Override
	protected void loadComponents(View contentView)
	{
		RCStyle.stylePdfPopup(contentView);

		RCJSONObject docMeta = _pdfview.getDoc().doc.getDocumentMetadata();
		if(docMeta != null) {
			RCJSONArray refs = docMeta.arrayForKey("references");
			_filteredReferences = new RCJSONArray();
			// With no ordinal set, the whole references array is shown unfiltered.
			if(_refids != null) {
				for (int i = 0; i < refs.length(); i++) {
					RCJSONObject ref = refs.jsonObjectFor(i);
					String ordinal = ref.stringForKey("ordinal");
					// Keeps one entry per ordinal: a later entry whose ordinal was already
					// collected replaces the earlier one in its place, so ordinals 3, 5, 3 give
					// two rows, the second 3 sitting where the first was.
					if(ordinal != null && _refids.has(ordinal) == true) {
						boolean found = false;
						for (int j = 0; j < _filteredReferences.length(); j++) {
							RCJSONObject filteredRef = _filteredReferences.jsonObjectFor(j);
							String ordinal2 = filteredRef.stringForKey("ordinal");
							if(ordinal2.equals(ordinal) == true) {
								_filteredReferences.put(j, ref);
								found = true;
							}
						}
						if(found == false) {
							_filteredReferences.put(ref);
						}
					}
				}
			}
			else {
				_filteredReferences = refs;
			}

			LinearLayout list = contentView.findViewById(R.id.referencesview_list);
			// Starts at 20 dp of padding before each row's height is added.
			_totalHeight = (int) Helpers.convertDpToPixel(20);
			for(int i = 0;i < _filteredReferences.length();i++) {
				RCJSONObject ref = _filteredReferences.jsonObjectFor(i);
				// Entries with a missing or empty ordinal are skipped; the last flag is true only
				// at the final index of the filtered list.
				if(ref.has("ordinal") && ref.getString("ordinal").length() > 0)
					addReference(list, ref, i == _filteredReferences.length()-1);
			}
		}
	}

	private void addReference(LinearLayout list, RCJSONObject doc, boolean last)
	{
		// addMetaView receives _refHandler for the row and returns the row's height, which grows
		// the total used for vertical placement.
		int height = MetadataManager.addMetaView(doc, list, 1, _refHandler, last, -1);
		_totalHeight += height;
	}

	private View.OnClickListener _refHandler = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Expects the tapped row's tag to hold that reference's metadata; a view without a tag
			// does nothing.
			RCJSONObject metadata = (RCJSONObject)view.getTag();
			if(metadata != null) {
				// A referral is recorded only when the search reports success and the entry has an
				// id object.
				boolean done = MetadataManager.doSearchFor(metadata);
				if(done == true) {
					RCJSONObject id = metadata.jsonObjectFor("id");
					if(id != null) {
						String doi = id.stringForKey("doi");
						updateMetricsReferral(doi);
					}
				}
			}
		}
	};

	int adjustXPosition(int x)
	{
		int width = (int)MainActivity.context().getResources().getDimension(R.dimen.pdfview_references_width);
		// Centres the list on the tap, keeps it at least 10 from the left, then pulls it left to
		// leave 20 at the right. With width 300 and screen width 1000, x = 900 gives 750; 750 +
		// 300 exceeds 980, so it returns 680.
		int adjustX = x - (width / 2);
		if(adjustX < 10)
			adjustX = 10;

		int screenWidth = (int)Helpers.convertPixelsToDp(_screenWidth);
		if((adjustX + width) > (screenWidth - 20)) {
			int endX = screenWidth - width - 20;
			return endX;
		}

		return adjustX;
	}

	int adjustYPosition(int y)
	{
		// Caps the height at the reader view height so an over-long list still gets a position.
		if(_totalHeight > _screenHeight)
			_totalHeight = _screenHeight;
		int height = _totalHeight;

		int screenHeight = _screenHeight - 30;
		screenHeight = (int)Helpers.convertPixelsToDp(screenHeight);
		// If the list would run past the limit from y, it is moved up so its bottom ends a further
		// converted 30 above the limit, but no higher than 10; otherwise it goes 10 below y and is
		// pulled up only if that extra 10 overflows. With limit 600 and height 200, y = 395 gives
		// 405, then 400.
		if(y + height > screenHeight) {
			int endY = screenHeight - height - (int)Helpers.convertPixelsToDp(30);
			if(endY < 10)
				endY = 10;
			return endY;
		}
		int endY = y + 10;
		if(endY + height > screenHeight) {
			endY = screenHeight - height;
		}

		return endY;
	}

	private void updateMetricsReferral(String doi)
	{
		PdfDocObject doc = _pdfview.getDoc().doc;

		// Nothing is sent without an open document and a non-empty DOI.
		if(doc == null || doi == null || doi.length() == 0)
			return;

		// Builds {"referrals": [{"doi": doi, "source": "reference"}]} and hands it to the
		// document's metrics session.
		RCJSONObject data = new RCJSONObject();
		RCJSONArray referrals = new RCJSONArray();

		RCJSONObject referral = new RCJSONObject();
		referral.putObject("doi", doi);
		referral.putObject("source", "reference");

		referrals.put(-1, referral);

		data.putObject("referrals", referrals);
		doc.metricsSession().updateWithData(data);

	}

}
