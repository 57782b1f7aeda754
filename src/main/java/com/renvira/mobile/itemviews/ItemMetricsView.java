/*
 * Shows a document's citation metrics, mentions and an external attention score as a scrolling
 * list with a per-year chart. refreshAll runs on a worker thread and fetches metrics, then
 * mentions, then the score through MetadataManager, stopping with a message at the first failure.
 * Each successful request fills a cached field and then posts updateData to the UI thread.
 * updateDataFn reads both stored JSON objects back from SQLDB, resets the paging counters and
 * rebuilds the container through loadMetrics and loadComponentsMetrics. Buttons switch between
 * citations and mentions, or between annual and cumulative charts, and a more button fetches the
 * next page using the saved scroll id.
 */
package com.renvira.mobile.itemviews;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvira.androidcharts.BarView;
import com.renvira.androidcharts.LineView;
import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.MetadataManager;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.popups.DownloadUriChooser;
import com.renvira.mobile.sqldb2.SQLDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang3.StringEscapeUtils;

public class ItemMetricsView extends ItemBaseView
{
	/**
	 * Each flag is set while its request runs on a worker thread. refreshAll, refreshMetrics and
	 * refreshMentions check these flags so a second request of the same kind is not started.
	 */
	private boolean _requestingMetrics = false;
	private boolean _requestingAltmetrics = false;
	private boolean _requestingMentions = false;
	/**
	 * Paging cursors from the previous request. A non-empty value is sent with the next request,
	 * and null means the next request starts from the first page.
	 */
	private String _scrollIdMetrics = null;
	private String _scrollIdMentions = null;
	/**
	 * Counts the citation rows actually added; it only goes up when addMetricCitation returns
	 * true.
	 */
	private int _currentCountMetrics = 0;

	/**
	 * Last metrics and mentions JSON. updateDataFn replaces both from SQLDB on every rebuild,
	 * using an empty object when the store has none.
	 */
	private RCJSONObject _cachedMetrics;
	private RCJSONObject _cachedMentions;

	/**
	 * Score data from the last successful score request. The id decides whether the score button
	 * is shown and ends the details link; the score is shown cast to int.
	 */
	private RCJSONObject _cachedAltmetrics;
	private String _cachedAlmetricsId;
	private double _cachedAlmetricsScore;
	/**
	 * Citation count from the metrics 'count' key. It can be null after updateDataFn, and the
	 * chart label then shows 0.
	 */
	private Integer _cachedCitations;

	/**
	 * The _totalCount fields give the result index where adding starts. They are also the figure
	 * compared with 'total' to decide whether a more button is needed.
	 */
	private int _totalCountMetrics = 0;
	private int _currentCountMentions = 0;
	private int _totalCountMentions = 0;
	/**
	 * Scroll position captured before a more request and restored after the rebuild while
	 * _scrollToEnd is set; zero means nothing is restored.
	 */
	private int _currentContentOffset;
	/**
	 * The _reloadAll flags become true when the last fetched page was a first page, because no
	 * cursor was held. updateDataFn clears them after a rebuild.
	 */
	private boolean _reloadAllMetrics = true;
	private boolean _reloadAllMentions = true;
	/**
	 * UI modes: which list is shown and whether the chart is per year or cumulative. Only
	 * _annualActive survives instance state.
	 */
	boolean _citationsActive = true;
	boolean _annualActive = true;
	boolean _scrollToEnd = false;

	private boolean _running = false;
	
	public ItemMetricsView()
	{
		super();
		// Tags this instance with the metrics view type for the base view.
		_itemViewType = ITEM_VIEW_TYPE_METRICS;
	}
	
	protected View getLayoutView(LayoutInflater inflater)
	{
		 View view = inflater.inflate(R.layout.item_metrics_view, null);
		// Resets the scroll-restore state so a freshly inflated view starts at the top instead of
		// jumping to an old offset.
		_currentContentOffset = 0;
		_scrollToEnd = false;
	     return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Only the chart mode is restored; the list mode keeps its default and the data is fetched
		// again.
		if(savedInstanceState != null)
		{
			_annualActive = savedInstanceState.getBoolean("_annualActive");
		}
		
		// refreshAll is posted to the UI thread and then moves the network calls onto its own
		// worker thread.
		MainActivity.main().runOnUiThread(new Runnable()
		{
			public void run()
			{
				refreshAll();
			}
		});
	}

	@Override
	protected void loadComponents(View view)
	{
		try
		{
			if(_running) return;
			MainActivity.main();
			// Base loading waits until both a document and a view exist; exceptions go to
			// MainActivity.sentryError instead of the fragment lifecycle.
			if((_docPtr.doc == null) || (getView() == null)) return;
			super.loadComponents(view);
		
		} catch (Exception ex)
		{
			MainActivity.sentryError(ex);
		}
	}

	@Override
	public void onResume()
	{		
		super.onResume();
		View rootView = getView();
		if(rootView == null) return;
		rootView.setFocusableInTouchMode(true);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Uses the same key that onViewCreated reads back.
		savedInstanceState.putBoolean("_annualActive", _annualActive);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public boolean onKeyBack() 
	{
		// Back closes this view, and returning true marks the key as handled.
		closeView();
		return true;
	}

	// -------------------------------------------------------------------------
	protected int requestMetrics()
	{
		// Blocks on MetadataManager and is meant for a worker thread. Returns -3 with no document,
		// otherwise the manager's code. On 1 the data is read back from SQLDB, not from info,
		// under objectId plus '__metrics'; the format adds its own underscore, so id 'abc' gives
		// 'abc__metrics'.
		PdfDocManager.PdfDocPtr dp = _docPtr;
		if((dp == null) || (dp.doc == null)) return -3;

		// Screen rotation stays locked while the request runs and is released before returning.
		Helpers.setScreenRotationLock(1, 1);

		HashMap<String, Object> info = new HashMap<String, Object>();
		// Only a non-empty cursor is sent, and the manager writes the next cursor back into info
		// under the same key.
		if((_scrollIdMetrics != null) && (_scrollIdMetrics.length() > 0))
			info.put("scrollIdMetrics", _scrollIdMetrics);

		_requestingMetrics = true;
		int hasNew = MetadataManager.defaultManager().requestMetrics(info, dp.doc, true);
		// Any code other than 1 leaves the cache and the cursor untouched.
		if(hasNew == 1)
		{
			String id = String.format(Locale.ENGLISH, "%s_%s", dp.doc.objectId, "_metrics");
			RCJSONObject metrics = SQLDB.items().metrics(id);
			if((metrics != null) && (metrics.valid()))
			{
				Integer count = metrics.numberForKey("count");
				_cachedCitations = (count != null) ? count.intValue() : 0;
				_cachedMetrics = metrics;
				// The flag is true when this was a first page. The cursor is then replaced by
				// whatever the manager returned, or by null, which makes the next call start over.
				_reloadAllMetrics = (_scrollIdMetrics == null);
				// set scrollId for next request
				_scrollIdMetrics = info.containsKey("scrollIdMetrics") ? (String)info.get("scrollIdMetrics") : (String)null;
			}
		}
		_requestingMetrics = false;
		Helpers.setScreenRotationLock(0, 0);
		return hasNew;
	}

	protected int requestAltmetrics()
	{
		// Unlike the other two requests, this one takes its result from info under 'result' rather
		// than from the database, sends no cursor and does not lock rotation. Returns -3 without a
		// document.
		PdfDocManager.PdfDocPtr dp = _docPtr;
		if((dp == null) || (dp.doc == null)) return -3;

		HashMap<String, Object> info = new HashMap<String, Object>();

		_requestingAltmetrics = true;
		int hasNew = MetadataManager.defaultManager().requestAltmetricsData(info, dp.doc);
		if(hasNew == 1)
		{
			RCJSONObject metrics;
			// A missing result becomes an invalid object, so the valid() check below rejects it
			// and the cached score stays as it was.
			if(info.containsKey("result")) metrics = (RCJSONObject)info.get("result");
			else metrics = RCJSONObject.invalid();

			if(metrics.valid())
			{
				_cachedAltmetrics = metrics;
				_cachedAlmetricsId = _cachedAltmetrics.stringForKey("altmetric_id");
				_cachedAlmetricsScore = _cachedAltmetrics.getObjectDouble("score");
			}
		}
		_requestingAltmetrics = false;
		return hasNew;
	}
	
	protected int requestMentions()
	{
		// Same flow as requestMetrics, but for the mentions feed. It is stored under objectId plus
		// '__mentions' and paged by _scrollIdMentions.
		PdfDocManager.PdfDocPtr dp = _docPtr;
		if((dp == null) || (dp.doc == null)) return -3;

		Helpers.setScreenRotationLock(1, 1);

		HashMap<String, Object> info = new HashMap<String, Object>();
		if((_scrollIdMentions != null) && (_scrollIdMentions.length() > 0))
			info.put("scrollIdMentions", _scrollIdMentions);

		_requestingMentions = true;
		int hasNew = MetadataManager.defaultManager().requestMentions(info, dp.doc, true);
		if(hasNew == 1)
		{
			String id = String.format(Locale.ENGLISH, "%s_%s", dp.doc.objectId, "_mentions");
			RCJSONObject metrics = SQLDB.items().metrics(id);
			if((metrics != null) && (metrics.valid()))
			{
				_cachedMentions = metrics;
				_reloadAllMentions = (_scrollIdMentions == null);
				// set scrollId for next request
				_scrollIdMentions = info.containsKey("scrollIdMentions") ? (String)info.get("scrollIdMentions") : (String)null;
			}
		}
		_requestingMentions = false;
		Helpers.setScreenRotationLock(0, 0);
		return hasNew;
	}

	private void refreshAll()
	{
		// Needs a non-empty 'doi' value; without one nothing is requested.
		PdfDocManager.PdfDocPtr ptr = _docPtr;
		if((ptr == null) || (ptr.doc == null)) return;
		String doi = ptr.doc.getObjectValue("doi");
		if((doi == null) || (doi.length() == 0)) return;
		// Nothing starts while a metrics or mentions request is already running.
		if(_requestingMetrics || _requestingMentions) return;
		
		// One worker thread runs the three requests in order. A metrics or mentions code other
		// than 1 ends the chain with a message, while the score step stops only on -4, so a failed
		// score lookup still rebuilds the UI.
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// try request metrics
					showBusyAnimation(true);
					int res = requestMetrics();
					// -4 shows the no-internet label; every other code except 1 shows the generic
					// error label.
					if(res == -4)
					{
						MainActivity.main().runOnUiThread(() -> addMessage(R.string.metrics_label_nointernet, RCColor.RENVIRA_COLOR_DARKGRAY));
						return;
					}
					if(res != 1)
					{
						MainActivity.main().runOnUiThread(() -> addMessage(R.string.metrics_label_error, RCColor.RENVIRA_COLOR_DARKGRAY));
						return;
					}
					// try request mentions
					res = requestMentions();
					if(res == -4)
					{
						MainActivity.main().runOnUiThread(() -> addMessage(R.string.metrics_label_nointernet, RCColor.RENVIRA_COLOR_DARKGRAY));
						return;
					}
					if(res != 1)
					{
						MainActivity.main().runOnUiThread(() -> addMessage(R.string.metrics_label_error, RCColor.RENVIRA_COLOR_DARKGRAY));
						return;
					}
					// try request altmetrics
					res = requestAltmetrics();
					if(res == -4)
					{
						MainActivity.main().runOnUiThread(() -> addMessage(R.string.metrics_label_nointernet, RCColor.RENVIRA_COLOR_DARKGRAY));
						return;
					}
					// update UI
					MainActivity.main().runOnUiThread(() -> updateData());

				} catch (Exception ex)
				{
					MainActivity.sentryError(ex);
				} finally
				{
					// The finally block stops the busy indicator on every exit, including the
					// early returns.
					showBusyAnimation(false);
				}
			}
		});
		t.start();
	}

	protected void addMessage(int resId, int color)
	{
		// Appends a one-line text row, with its separator hidden, to the metrics container. It
		// does nothing once the view is gone, and callers on worker threads post it to the UI
		// thread.
		View view = getView();
		if(view == null) return;
		
		LayoutInflater inflater =  MainActivity.main().getLayoutInflater();
		View itemcontent = inflater.inflate(R.layout.metrics_simple_item, null);
		TextView ttitle = (TextView)itemcontent.findViewById(R.id.simplelist_item_text);
		ttitle.setText(resId);
		ttitle.setTypeface(Helpers.getFont(7));
		ttitle.setTextColor(RCColor.colorFor(color));
		View sep = itemcontent.findViewById(R.id.simplelist_item_sep);
		sep.setVisibility(View.GONE);
		LinearLayout cont = (LinearLayout)view.findViewById(R.id.info_metrics_cont);
		cont.addView(itemcontent);		
	}
	
	protected void addSeparator(int color)
	{
		// Appends a row that shows only the separator line in the given color, with its text
		// hidden.
		View view = getView();
		if(view == null) return;

		LayoutInflater inflater =  MainActivity.main().getLayoutInflater();
		View itemcontent = inflater.inflate(R.layout.metrics_simple_item, null);
		TextView ttitle = (TextView)itemcontent.findViewById(R.id.simplelist_item_text);
		ttitle.setVisibility(View.GONE);
		itemcontent.findViewById(R.id.simplelist_item_sep).setBackgroundColor(RCColor.colorFor(color));
		LinearLayout cont = (LinearLayout)view.findViewById(R.id.info_metrics_cont);
		cont.addView(itemcontent);
	}

	private boolean hasMentions()
	{
		// True only when the cached mentions hold a non-empty 'results' array; used to disable the
		// mentions tab.
		if((_cachedMentions != null) && (_cachedMentions.valid()))
		{
			RCJSONArray mentionsArr = _cachedMentions.arrayForKey("results");
			if((mentionsArr != null) && (mentionsArr.length() != 0)) return true;
		}
		return false;
	}
	
	private void loadComponentsMetrics(RCJSONObject metricsJson)
	{
		// Adds the whole section to the cleared container in this order: separator, chart block,
		// separator, the citations/mentions tab row, result rows for the active tab, and a more
		// button.
		MainActivity mcontext = MainActivity.main();		
		if((_docPtr.doc == null) || (getView() == null)) return;
		
		LinearLayout cont = (LinearLayout)getView().findViewById(R.id.info_metrics_cont);
		if(cont == null) return;

		// add graph bar
		addSeparator(4);

		// The JSON passed in is the mentions object when that tab is active, so 'total' and the
		// chart come from it. With a zero or null total, the citations tab shows only a no-metrics
		// message and stops. The mentions tab always goes on to draw the chart and tabs.
		Integer total = (metricsJson != null) ? metricsJson.getObjectInt("total") : 0;

		// update interface/buttons and values of buttons
		if(((total != null) && (total.intValue() != 0)) || !_citationsActive)
		{
			loadMetricsChartBar(metricsJson);
		} else
		{
			addMessage(R.string.metrics_label_nometrics, RCColor.RENVIRA_COLOR_DARKGRAY);
			return;
		}
		addSeparator(4);

		LayoutInflater inflater = mcontext.getLayoutInflater();

		View itemcontent;
		Button b;

		itemcontent = inflater.inflate(R.layout.metrics_buttons, null);
		b = (Button)itemcontent.findViewById(R.id.metrics_item_citations);
		// The active tab is drawn in font 0 and black; the other tab gets font 7 and the RCP
		// color.
		if(!_citationsActive)
		{
			b.setTextSize(MainActivity.isTablet ? 18 : 14);
			b.setTypeface(Helpers.getFont(7));
			b.setTextColor(mcontext.getResources().getColor(R.color.RENVIRA_COLOR_RCP));
		} else
		{
			b.setTextSize(MainActivity.isTablet ? 18 : 14);
			b.setTypeface(Helpers.getFont(0));
			b.setTextColor(mcontext.getResources().getColor(R.color.RENVIRA_COLOR_BLACK));
		}
		b.setOnClickListener(this);
		Button b3 = (Button)itemcontent.findViewById(R.id.metrics_item_mentions);

		if(_citationsActive)
		{
			b3.setTextSize(MainActivity.isTablet ? 18 : 14);
			b3.setTypeface(Helpers.getFont(7));
			b3.setTextColor(mcontext.getResources().getColor(R.color.RENVIRA_COLOR_RCP));
		} else
		{
			b3.setTextSize(MainActivity.isTablet ? 18 : 14);
			b3.setTypeface(Helpers.getFont(0));
			b3.setTextColor(mcontext.getResources().getColor(R.color.RENVIRA_COLOR_BLACK));
		}
		
		// With no mention results, the mentions tab is disabled and grayed, overriding the colors
		// just set.
		if(!hasMentions())
		{
			b3.setOnClickListener(null);
			b3.setEnabled(false);
			b3.setTextColor(mcontext.getResources().getColor(R.color.RENVIRA_COLOR_GRAY));			
		} else
		{
			b3.setOnClickListener(this);
		}
		
		cont.addView(itemcontent);

		// Rows start at the running total for the active tab. updateDataFn resets that total to 0
		// before each rebuild, so every stored result is added.
		RCJSONArray results = metricsJson.getObjectJSONArray("results");
		if((!results.valid()) || (results.length() == 0)) return;

		RCJSONObject obj;
		int cmax = results.length();
		int index = _citationsActive ? _totalCountMetrics : _totalCountMentions;

		if(_citationsActive)
		{
			while(index < cmax)
			{
				obj = results.jsonObjectFor(index);
				// notLast is false only for the final entry, and it is passed inverted to
				// addMetaView as the last-row flag.
				boolean notLast = index < (cmax - 1);
				if(addMetricCitation(obj, notLast)) _currentCountMetrics++;
				index++;
			}
			
			// The total grows by the array length rather than by the rows added, so it matches the
			// entries consumed.
			_totalCountMetrics += results.length();

		} else
		{
			while(index < cmax)
			{
				obj = results.jsonObjectFor(index);
				boolean notLast = index < (cmax - 1);
				if(addMetricMention(obj, notLast)) _currentCountMentions++;
				index++;
			}
			_totalCountMentions += results.length();
		}
		// add more button
		int curtotal = _citationsActive ? _totalCountMetrics : _totalCountMentions;

		// Example: a total of 45 with 20 results gives 20 < 45, so the more button is added;
		// tapping it fetches the next page with the stored cursor.
		if(curtotal < total.intValue())
		{
			View itemmore = inflater.inflate(R.layout.items_item_more, null);
			View.OnClickListener listener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The cast holds because this listener is attached only to the more button.
					touchedMoreResults((Button)v);
				}
			};
			((Button)itemmore.findViewById(R.id.pdflist_item_more)).setOnClickListener(listener);
			cont.addView(itemmore);
		}
	}
	
	// -------------------------------------------------------------------------
	private String getCitationMention(RCJSONObject obj)
	{
		// Returns null for a missing or empty array. Otherwise it joins the non-null strings
		// between ellipses; ret starts non-empty, so even the first mention gets a space. Example:
		// ['a','b'] gives '... a b...'.
		RCJSONArray mentions = obj.getObjectJSONArray("mentions");
		if((!mentions.valid()) || (mentions.length() == 0))return null;
		int index;
		int mcount = mentions.length();
		String ret = "...";
		String mention;
		for(index = 0; index < mcount; index++)
		{
			mention = mentions.stringAt(index);
			if(mention == null) continue;
			if(ret.length() > 0) ret += " ";
			ret += mention;
		}
		ret += "...";
		return ret;
	}
	
	private String getCitationTitle(RCJSONObject obj)
	{
		// Returns null when there is no title. Otherwise it unescapes HTML entities,
		// percent-decodes the result and cuts it to 256 characters plus '...'. Example: a
		// 300-character title keeps its first 256 characters.
		String ret = obj.getString("title");
		if(ret == null) return ret;
		ret = StringEscapeUtils.unescapeHtml4(ret);
		if((ret != null) && (ret.length() > 0)) ret = Uri.decode(ret);
		// Falls back to the raw title if a step produced null.
		if(ret == null) ret = obj.getString("title");

		final int MAX = 256;
		if(ret.length() > MAX) ret = (ret.substring(0, MAX)) + "...";
		return ret;
	}

	private String getCitationJournal(RCJSONObject obj)
	{
		// Prefers 'journal' and uses 'journal_abbrev' only when the journal is empty, then appends
		// the year after a space. Example: an empty journal, abbrev 'Ab' and year 'Y' give 'Ab Y'.
		String ret = new String();
		String journal = obj.getString("journal");
		String journal_abbrev = obj.getString("journal_abbrev");
		String year = obj.getString("year");

		if((journal != null) && (journal.length() > 0)) ret += journal;
		if(((ret == null) || (ret.length() == 0)) && (journal_abbrev != null)) ret += journal_abbrev;
		if((year != null) && (year.length() > 0))
		{
			if((ret != null) && (ret.length() > 0)) ret += " ";
			ret += year;
		}
		return ret;
	}

	private String getCitationAuthors(RCJSONObject obj)
	{
		// Uses each author's 'short_name', or 'name' when that is empty, and skips authors with
		// neither. The result is cut to 256 characters plus '...'.
		String ret = new String();
		RCJSONArray authors = obj.getObjectJSONArray("authors");
		if(!authors.valid()) return ret;
		
		int index;
		int acount = authors.length();

		for(index = 0; index < acount; index++)
		{
			RCJSONObject author = authors.jsonObjectFor(index);
			if(author == null) continue;

			String aname = author.getString("short_name");
			if((aname == null) || (aname.length() == 0)) aname = author.getString("name");
			if((aname == null) || (aname.length() <= 0)) continue;

			// The comma is added only when ret already has text, so a skipped first author leaves
			// no leading separator.
			if((ret.length() > 0) && (index > 0)) ret += ", ";
			ret += aname;
		}
			
		final int MAX = 256;
		if(ret.length() > MAX) ret = (ret.substring(0, MAX)) + "...";
		return ret;
	}

	private boolean addMetricMention(RCJSONObject info, boolean notLast)
	{
		// Adds one mention row through MetadataManager with the shared link listener; returns
		// false only when the view is gone.
		View view = getView();
		if(view == null) return false;

		LinearLayout pdfCont = (LinearLayout)view.findViewById(R.id.info_metrics_cont);
		if(pdfCont != null) MetadataManager.addMetaView(info, pdfCont, 3, _navilistener, !notLast, -1);
		return true;
	}

	/**
	 * Shared click handler for result rows. It reads the row's JSON from the buttonInfo tag and
	 * offers its download links in a chooser. On a choice it broadcasts a local 'appevent' with
	 * operation 'StartBrowse', the url and the title; a negative selection does nothing.
	 */
	View.OnClickListener _navilistener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				MainActivity activity = MainActivity.main();
				RCJSONObject info = (RCJSONObject) v.getTag(R.id.buttonInfo);
				if (info == null) return;
				final Vector<DownloadUriChooser.Data> info2 = DownloadUriChooser.downloadUrisFromInfo(info);

				DownloadUriChooser.showUrisChoice("", activity.getString(R.string.doc_uri_title),
						activity.getString(R.string.download_cancel), info2, new DownloadUriChooser.Listener()
						{
							@Override
							public void selected(int selected)
							{
								if (selected >= 0)
								{
									String uri = info2.get(selected).mUri;
									String name = info2.get(selected).mSuggestedTitle;
									Intent dlgIntent = new Intent("appevent");
									dlgIntent.putExtra("operation", "StartBrowse");
									dlgIntent.putExtra("url", uri);
									dlgIntent.putExtra("title", name);
									LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(dlgIntent);
								}
							}
						});


			} catch (Exception ex)
			{
				MainActivity.sentryError(ex);
			}
		}
	};

	private boolean addMetricCitation(RCJSONObject info, boolean notLast)
	{
		// Same as addMetricMention but for citation rows, with a different row kind passed to
		// addMetaView.
		View view = getView();
		if(view == null) return false;

		LinearLayout pdfCont = (LinearLayout)view.findViewById(R.id.info_metrics_cont);
		if(pdfCont != null) MetadataManager.addMetaView(info, pdfCont, 2, _navilistener, !notLast, -1);
		return true;
	}

	private void touchedMentions()
	{
		// Tapping the active tab does nothing. Switching resets the mention counters and the
		// scroll restore, then rebuilds from the cache.
		if(!_citationsActive) return;
		_citationsActive = false;
		_currentContentOffset = 0;
		_totalCountMentions = 0;
		_currentCountMentions = 0;
		updateData();
	}
	private void touchedCitations()
	{
		// Mirror of touchedMentions: it resets the citation counters before rebuilding.
		if(_citationsActive) return;
		_citationsActive = true;
		_currentContentOffset = 0;
		_totalCountMetrics = 0;
		_currentCountMetrics = 0;
		updateData();
	}
	private void touchedMoreResults(Button v)
	{
		// The button is disabled against repeated taps. The current offset is saved so
		// updateDataFn can restore it after the rebuild.
		v.setEnabled(false);
		_scrollToEnd = true;
		ScrollView scroll = (ScrollView)MainActivity.main().findViewById(R.id.item_info_scroll);
		if(scroll == null) return;
		_currentContentOffset = scroll.getScrollY();
		v.setText(MainActivity.main().getString(R.string.search_more_results));
		// A no-argument Handler posts to the calling thread's looper, which is the UI thread for a
		// click. The next page for the active tab is fetched after 100 ms.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				if(_citationsActive) refreshMetrics(); else refreshMentions();
			}
		}, 100);
	}

	public class StringComparator implements Comparator<String>
	{
		@Override
		public int compare(String p1, String p2)
		{
			// Null sorts first, otherwise natural order. This is lexical, so year keys of equal
			// length sort chronologically.
			if(p1 == p2) return 0;
			if(p1 == null) return -1;
			if(p2 == null) return 1;
			return p1.compareTo(p2);
		}
	}

	public static Iterator<String> sortedIterator(final Iterator<String> iterator, final Comparator<String> comparator)
	{

		// Drains the source iterator into a list, sorts it and returns an iterator over the sorted
		// copy.
		final List<String> list = new ArrayList<String>();
		while(iterator.hasNext())
		{
			list.add(iterator.next());
		}
		Collections.sort(list, comparator);
		return list.iterator();
	}

	private void loadMetricsChartBar(RCJSONObject metricsJson)
	{
		// Builds the chart block from 'refinements.year' and wires the citation and score buttons.
		// It returns before drawing a chart when fewer than two years remain.
		View view = getView();
		if(view == null) return;
		LinearLayout cont = (LinearLayout)view.findViewById(R.id.info_metrics_cont);
		if(cont == null) return;

		int index;
		int count;

		RCJSONObject refinements = metricsJson.getJSONObject("refinements");
		RCJSONArray years = refinements.getObjectJSONArray("year");
		// Without year buckets nothing is added, not even the button row.
		if((!years.valid()) || (years.length() == 0)) return;

		MainActivity mcontext = MainActivity.main();

		LayoutInflater inflater = mcontext.getLayoutInflater();

		View graphCont = inflater.inflate(R.layout.metrics_graph_buttons, null);
		cont.addView(graphCont);

		RCJSONObject yearcounter = new RCJSONObject();
		RCJSONObject yr;

		count = years.length();
		double dvalue;
		double max_value = 0.;
		double min_value = Double.MAX_VALUE;
		for(index = 0; index < count; index++)
		{
			yr = years.jsonObjectFor(index);
			dvalue = yr.getObjectDouble("doc_count");
			String ykey = yr.getString("key");
			// Zero, negative and NaN counts are skipped, because !(d > 0) is also true for NaN,
			// and entries without a key are skipped too.
			if(!(dvalue > 0.) || (ykey == null)) continue;
			if(dvalue > max_value) max_value = dvalue;
			if(dvalue < min_value) min_value = dvalue;
			yearcounter.putObject(ykey, dvalue);
		}
		Iterator<String> yearkeys = sortedIterator(yearcounter.keys(), new StringComparator());
		String key;
		List<Double> yearvalues = new ArrayList<Double>();
		List<Double> cyearvalues = new ArrayList<Double>();
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<Integer> values = new ArrayList<Integer>();
		float currentValue = 0;

		// Example: counts A=3 and B=5 give annual values [3, 5] and cumulative values [3, 8]. Each
		// value is cast to int, dropping any fraction.
		while(yearkeys.hasNext())
		{
			key = yearkeys.next();
			dvalue = yearcounter.getObjectDouble(key);
			yearvalues.add(dvalue);
			cyearvalues.add(currentValue + dvalue);
			currentValue += dvalue;
			keys.add(key);
			if(_annualActive) values.add((int)dvalue);
			else values.add((int)(currentValue));
		}

		Button bc = (Button)graphCont.findViewById(R.id.metrics_button_citations);
		if(bc != null) bc.setOnClickListener(this);

		TextView ct = (TextView)graphCont.findViewById(R.id.metrics_button_citations_val);
		if(ct != null)
		{
			// Shows the cached citation count, or 0 when it is unknown.
			Integer val2 = _cachedCitations;
			ct.setText(String.format(Locale.ENGLISH, "%d", val2 != null ? val2.intValue() : 0));
		}

		Button ba = (Button)graphCont.findViewById(R.id.metrics_button_altmetrics);
		TextView ba_val = (TextView)graphCont.findViewById(R.id.metrics_button_altmetrics_val);
		if(ba != null)
		{
			// The score button and its value are hidden when no score id was fetched. Otherwise
			// the value shows the score cast to int, so 12.7 shows as 12.
			if((_cachedAlmetricsId == null) || (_cachedAlmetricsId.length() <= 0))
			{
				ba.setVisibility(View.GONE);
				ba_val.setVisibility(View.GONE);
			} else
			{
				ba.setOnClickListener(this);
				ba_val.setText(String.format(Locale.ENGLISH, "%d", (int) _cachedAlmetricsScore));
			}
		}

		// The annual/cumulative toggles appear only with at least two years. The active mode is
		// black and the other uses the RCP color.
		if(keys.size() > 1)
		{
			Button bb = (Button)graphCont.findViewById(R.id.metrics_button_annual);
			bb.setTypeface(Helpers.getFont(7));
			bb.setBackgroundResource(R.drawable.empty);
			bb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			if(_annualActive) bb.setTextColor(mcontext.getResources().getColor(R.color.RENVIRA_COLOR_BLACK));
			else bb.setTextColor(mcontext.getResources().getColor(R.color.RENVIRA_COLOR_RCP));
			bb.setOnClickListener(this);

			Button bb2 = (Button)graphCont.findViewById(R.id.metrics_button_cumulative);
			bb2.setTypeface(Helpers.getFont(7));
			bb2.setBackgroundResource(R.drawable.empty);
			bb2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			if(!_annualActive) bb2.setTextColor(mcontext.getResources().getColor(R.color.RENVIRA_COLOR_BLACK));
			else bb2.setTextColor(mcontext.getResources().getColor(R.color.RENVIRA_COLOR_RCP));
			bb2.setOnClickListener(this);
		}
		else
		{
			Button bb = (Button)graphCont.findViewById(R.id.metrics_button_annual);

			Button bb2 = (Button)graphCont.findViewById(R.id.metrics_button_cumulative);
			bb.setVisibility(View.INVISIBLE);
			bb2.setVisibility(View.INVISIBLE);
		}

		// Crowded axes blank every second label: above 20 years on tablets, above 9 on phones.
		// Example: 12 years on a phone keep the labels at indexes 0, 2, 4 and so on.
		if(MainActivity.isTablet)
		{
			if (keys.size() > 20)
			{
				for (index = 1; index < keys.size(); index += 2)
					keys.set(index, "");
			} else if (keys.size() > 30)
			{
				for (index = 1; index < keys.size() - 1; index++)
					keys.set(index, "");
			}
		}
		else
		{
			if (keys.size() > 9)
			{
				for (index = 1; index < keys.size(); index += 2)
					keys.set(index, "");
			} else if (keys.size() > 18)
			{
				for (index = 1; index < keys.size() - 1; index++)
					keys.set(index, "");
			}

		}

		// With one year or none, only the button row is shown.
		if(keys.size() <= 1)	return;

		// Annual mode draws bars scaled to the largest yearly count. Cumulative mode draws one
		// line series from the running sums.
		if(_annualActive)
		{
			View itemcontentgr = inflater.inflate(R.layout.metrics_graph_bar, null);
			BarView bc2 = (BarView)itemcontentgr.findViewById(R.id.metrics_graph_barcont);
			bc2.setBottomTextList(keys);
			bc2.setDataList(values, (int)max_value);
			cont.addView(itemcontentgr);
		}else
		{
			ArrayList<ArrayList<Integer>> pvalues = new ArrayList<ArrayList<Integer>>();

			View itemcontentgr = inflater.inflate(R.layout.metrics_graph_line, null);

			LineView lc = (LineView)itemcontentgr.findViewById(R.id.metrics_graph_linecont);
			pvalues.add(values);
			lc.setBottomTextList(keys);
			lc.setDataList(pvalues);

			cont.addView(itemcontentgr);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Handles the chart and tab buttons that use this as their listener. Other ids go to the
		// base class, and exceptions are reported instead of propagated.
		try
		{
			int id = v.getId();
			if(id == R.id.metrics_button_altmetrics)
			{
				touchedAltmetrics(); return;
			} else if(id == R.id.metrics_button_cumulative)
			{
				touchedCumulative(); return;
			} else if(id == R.id.metrics_button_annual)
			{
				touchedAnnual(); return;
			} else if(id == R.id.metrics_item_mentions)
			{
				touchedMentions(); return;
			} else if(id == R.id.metrics_item_citations)
			{
				touchedCitations(); return;
			}
			super.onClick(v);

		} catch (Exception ex)
		{
			MainActivity.sentryError(ex);
		}
	}
	
	private void touchedAltmetrics()
	{
		// Opens the score details page. The host depends first on whether the user supports
		// organization search, then on a non-empty 'publisher', and otherwise is a default host;
		// the cached id ends the path.
		if((_cachedAlmetricsId == null)	|| (_cachedAlmetricsId.length() == 0)) return;
		
		boolean isInstitutional = Settings.Companion.userSupportsOrganizationSearch();
		String publisher = _cachedAltmetrics.stringForKey("publisher");

		String url;
		if(isInstitutional)
			url = String.format(Locale.ENGLISH, "https://papersenterprise.altmetric.com/details/%s", _cachedAlmetricsId);
		else if((publisher != null) && (publisher.length() > 0))
			url = String.format(Locale.ENGLISH, "https://%s.altmetric.com/details/%s", publisher, _cachedAlmetricsId);
		else
			url = String.format(Locale.ENGLISH, "https://www.altmetric.com/details/%s", _cachedAlmetricsId);
		MainActivity.openWebApp(url);
	}

	private void touchedCumulative()
	{
		// Mode toggles only rebuild from the cache and make no new request; tapping the active
		// mode does nothing.
		if(!_annualActive) return;
		_annualActive = false;
		_currentContentOffset = 0;
		updateData();
	}

	private void touchedAnnual()
	{
		if(_annualActive) return;
		_annualActive = true;
		_currentContentOffset = 0;
		updateData();
	}

	void showBusyAnimation(boolean busy)
	{
		// Safe to call from the worker threads because the indicator change is posted to the UI
		// thread. It is skipped if the view or the indicator is gone.
		MainActivity.main().runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(getView() == null) return;
				CustomSyncIndicatorView ind = (CustomSyncIndicatorView)getView().findViewById(R.id.item_info_toolbar_tools);
				if(ind == null) return;
				if(busy) ind.startAnimate(); else ind.stopAnimate();
			}
		});
	}

	protected void loadMetrics(RCJSONObject metricsJson)
	{
		// Clears the container first, so each call replaces the whole section.
		PdfDocObject doc = _docPtr.doc;
		View view = getView();
		if((doc == null) || (view == null)) return;

			LinearLayout cont = (LinearLayout)view.findViewById(R.id.info_metrics_cont);
			if(cont != null) cont.removeAllViews();
			loadComponentsMetrics(metricsJson);
		}

		// =========================================================================
	@Override
	protected void updateDataFn()
	{
		// Rebuilds from the database copies rather than the network; the request methods only
		// store data and then trigger updateData.
		super.updateDataFn();
		try
		{
			PdfDocObject doc = _docPtr.doc;
			if((doc == null) || (getView() == null)) return;

			String id = String.format(Locale.ENGLISH, "%s_%s", doc.objectId, "_metrics");
			RCJSONObject metrics = SQLDB.items().metrics(id);
			// Missing entries become empty objects so the later key lookups still have an object
			// to work on.
			if(metrics == null) metrics = new RCJSONObject();

			_cachedMetrics = metrics;

			id = String.format(Locale.ENGLISH, "%s_%s", doc.objectId, "_mentions");
			RCJSONObject mentions = SQLDB.items().metrics(id);
			if(mentions == null) mentions = new RCJSONObject();
			_cachedMentions = mentions;

			if((metrics == null) && (mentions == null))
			{
				loadMetrics(new RCJSONObject());
				return;
			}
			Integer citations = _cachedMetrics.numberForKey("count");
			_cachedCitations = citations;

			// Reset so that loadComponentsMetrics adds every stored result starting at index 0.
			_totalCountMetrics = 0;
			_currentCountMetrics = 0;
			_totalCountMentions = 0;
			_currentCountMentions = 0;

			// Only the active tab's JSON is drawn, and the chart is built from that same object.
			loadMetrics(_citationsActive ? _cachedMetrics : _cachedMentions);
			View rootview = getView();
			if(rootview == null) return;
			if(_citationsActive)
			{
				_reloadAllMetrics = false;
				// After a more request, the saved offset is restored once and _scrollToEnd is
				// cleared.
				if((_currentContentOffset > 0) && _scrollToEnd)
				{
					ScrollView scroll = (ScrollView)rootview.findViewById(R.id.item_info_scroll);
					if(scroll != null) scroll.setScrollY(_currentContentOffset);
					_scrollToEnd = false;
					return;
				}
			} else
			{
				_reloadAllMentions = false;
				if((_currentContentOffset > 0) && _scrollToEnd)
				{
					ScrollView scroll = (ScrollView)rootview.findViewById(R.id.item_info_scroll);
					if(scroll != null) scroll.setScrollY(_currentContentOffset);
				}
				_scrollToEnd = false;
			}

		} catch (Exception ex)
		{
			MainActivity.sentryError(ex);
		}
	}
	// -------------------------------------------------------------------------

	protected void refreshMetrics()
	{
		// Fetches the next metrics page with the held cursor and rebuilds on success. It needs a
		// document with a non-empty doi and no metrics request already running.
		if(_requestingMetrics) return;
		PdfDocManager.PdfDocPtr dp = _docPtr;
		if((dp == null) || (dp.doc == null)) return;
		String doi = _docPtr.doc.getObjectValue("doi");
		if((doi == null) || (doi.length() == 0)) return;

		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				// Each return path below stops the busy indicator; -4 shows the no-internet label
				// and other failures show the error label.
				showBusyAnimation(true);
				int res = requestMetrics();
				if(res == 1)
				{
					MainActivity.main().runOnUiThread(() -> updateData());
				} else
				{
					if(res == -4)
					{
						MainActivity.main().runOnUiThread(() -> addMessage(R.string.metrics_label_nointernet, RCColor.RENVIRA_COLOR_DARKGRAY));
						showBusyAnimation(false);
						return;
					}
					if(res != 1)
					{
						MainActivity.main().runOnUiThread(() -> addMessage(R.string.metrics_label_error, RCColor.RENVIRA_COLOR_DARKGRAY));
						showBusyAnimation(false);
						return;
					}
				}
				showBusyAnimation(false);
			}
		});
		t.start();
	}

	protected void refreshMentions()
	{
		// Mentions counterpart of refreshMetrics, paged by _scrollIdMentions.
		if(_requestingMentions) return;
		PdfDocManager.PdfDocPtr dp = _docPtr;
		if((dp == null) || (dp.doc == null)) return;
		String doi = _docPtr.doc.getObjectValue("doi");
		if((doi == null) || (doi.length() == 0)) return;

		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				showBusyAnimation(true);
				int res = requestMentions();
				if(res == 1)
				{
					MainActivity.main().runOnUiThread(() -> updateData());
				} else
				{
					if(res == -4)
					{
						MainActivity.main().runOnUiThread(() -> addMessage(R.string.metrics_label_nointernet, RCColor.RENVIRA_COLOR_DARKGRAY));
						showBusyAnimation(false);
						return;
					}
					if(res != 1)
					{
						MainActivity.main().runOnUiThread(() -> addMessage(R.string.metrics_label_error, RCColor.RENVIRA_COLOR_DARKGRAY));
						showBusyAnimation(false);
						return;
					}
				}
				showBusyAnimation(false);
			}
		});
		t.start();
	}

	@Override
	protected void setViewBusy(boolean busy)
	{
		// Showing is delayed by 300 ms, and the delayed task does nothing if a hide call has
		// cleared _doShowBusy first, so short operations never flash the indicator. Hiding acts at
		// once.
		if(busy)
		{
			_doShowBusy = true;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				public void run()
				{
					if(isHidden()) return;
					if(!_doShowBusy) return;

					View view = getView();
					if(view == null) return;

					CustomSyncIndicatorView busyView = (CustomSyncIndicatorView)view.findViewById(R.id.item_base_busy);
					busyView.startAnimate();
					busyView.setVisibility(View.VISIBLE);
					view.setEnabled(false);
					// While busy, the result container is hidden and the root view disabled; the
					// hide branch reverses both.
					view.findViewById(R.id.info_metrics_cont).setVisibility(View.INVISIBLE);

				}
			}, 300);
		} else
		{
			_doShowBusy = false;
			if(isHidden()) return;

			View view = getView();
			if(view == null) return;
			CustomSyncIndicatorView busyView = (CustomSyncIndicatorView)view.findViewById(R.id.item_base_busy);
			busyView.stopAnimateNow();
			busyView.setVisibility(View.INVISIBLE);
			view.setEnabled(true);
			view.findViewById(R.id.info_metrics_cont).setVisibility(View.VISIBLE);
		}
	}
}
