/*
 * Runs an online literature search in a document list. The query from the text field goes to a
 * SearchProvider on a worker thread. Each returned record is deduplicated, saved as a local
 * document tagged with searchTag, and its row id is added to _listedItems for the list adapter.
 * The worker loops over SearchProvider.step(), fetches pages over HTTP and passes the responses
 * back, then calls finishSearch, which returns to the UI thread to re-enable the screen and either
 * reload the list or show an alert. Paging, sort and filter state is saved to view state and
 * restored in loadFromState.
 */
package com.renvira.mobile.listviews;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.migration.MigrationManager;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.popups.OnlineTypeListView;
import com.renvira.mobile.popups.SearchSortByListView;
import com.renvira.mobile.popups.SortByListView;
import com.renvira.mobile.protocol.SimpleGetRequest;
import com.renvira.mobile.searchprovider.SearchProvider;
import com.renvira.mobile.sqldb2.SQLCondition;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.views.MenuView;
import com.renvira.mobile.views.ViewFragment;
import com.renvira.mobile.views.WebDownloadView;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang3.StringEscapeUtils;

public class SearchProviderListView extends PdfListView
{
	/**
	 * Selects the backend that SearchProvider queries; the code branches on 1, 2, 3 and 4. Value 3
	 * opens a web page instead of running the loop, and 4 is chosen when the online filter type is
	 * 1.
	 */
	private int _currentProvider = 2;
	/**
	 * 1 selects the organisation search, which uses provider 4, the organisation icon and the
	 * _sortMode/_sortAscending sort; any other value uses provider 2 and the _searchbyMode sort.
	 */
	private int _onlineFilterType = 0;
	
	/**
	 * Set in doSearch just before doSearchStep and cleared in finishSearch. While it is true,
	 * startSearch, doSearch and startSearchMore return early, so these entry points start only one
	 * search thread at a time.
	 */
	private boolean _doingSearch = false;
	private boolean _webSearching = false;
	
	/**
	 * Keys are the pmid and doi values seen since the last startSearch; searchDocAdded uses them
	 * to skip records that repeat either identifier across pages.
	 */
	private HashMap<String,String> _searchCache = new HashMap<String, String>();
	/**
	 * Counts the records taken from the provider, including skipped duplicates. It is passed to
	 * SearchProvider as the offset of the next page and compared with _searchTotalMaxElements by
	 * the more button.
	 */
	private int _searchCurr = 0;
	/**
	 * Page size handed to SearchProvider; updateMoreButton also disables paging when the total is
	 * below it.
	 */
	private int _searchMax = 50;
	/**
	 * Total taken from the "max" field of the first accepted record. When a pass accepts no
	 * record, it falls back to _searchCurr. listedCountVisual returns it, so it drives the status
	 * text and the empty-list messages.
	 */
	private int _searchTotalMaxElements;
	private SearchProvider _searchInst;
	private String _notificationCollUpdated;
	private String _notificationActionSelected;
	private boolean _enabledScrollMore = false;
	
	/**
	 * True until the first onResume runs its delayed auto-search; it is persisted so a restored
	 * view does not search again.
	 */
	private boolean _startSearch = true;
	
	/**
	 * Sort used when not in organisation mode; in the SearchProvider call, ascending maps to 0 and
	 * descending to 1.
	 */
	int _searchbyMode = 0;
	boolean _searchAscending = false;

	/**
	 * Set by finishSearch. startSearchMore refuses to page before it is set, and statusText shows
	 * the numeric count only after it.
	 */
	boolean _didSearch = false;
	
	/**
	 * Starts with an empty title and the inherited search-by control disabled; the provider is set
	 * later through setupProvider or loadFromState.
	 */
	public SearchProviderListView()
	{
		_title = "";
		_searchByEnabled = false;
	}
	
	@Override
	protected void loadFromState(Bundle state)
	{
		// Each key is read only when present, so a missing key keeps the current field value. The
		// keys match those written in saveViewFragmentState, including "searchTotalMaxElements",
		// which has no leading underscore in either place.
		super.loadFromState(state);
		
		if (state == null)
			return;
		
		_currentProvider = state.containsKey("_currentProvider") ? state.getInt("_currentProvider") : _currentProvider;
		_startSearch = state.containsKey("_startSearch") ? state.getBoolean("_startSearch") : _startSearch;
		searchTag = state.containsKey("searchTag") ? state.getString("searchTag") : searchTag;
		_searchCurr = state.containsKey("_searchCurr") ? state.getInt("_searchCurr") : _searchCurr;
		_searchMax = state.containsKey("_searchMax") ? state.getInt("_searchMax") : _searchMax;
		_searchTotalMaxElements = state.containsKey("searchTotalMaxElements") ? state.getInt("searchTotalMaxElements") : _searchTotalMaxElements;
		_onlineFilterType = state.containsKey("_onlineFilterType") ? state.getInt("_onlineFilterType") : _onlineFilterType;
		_searchbyMode = state.containsKey("_searchbyMode") ? state.getInt("_searchbyMode") : _searchbyMode;
		_searchAscending = state.containsKey("_searchAscending") ? state.getBoolean("_searchAscending") : _searchAscending;
		_didSearch = state.containsKey("_didSearch") ? state.getBoolean("_didSearch") : _didSearch;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		if (_startSearch)
		{
			// Runs once per view, after 200 ms. Provider 3 opens the web search, providers other
			// than 0 search for the text in the field, and provider 0 searches nothing. In every
			// case _startSearch is cleared and saved, so later resumes skip this step.
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					if (_currentProvider != 0)
					{
						if (_currentProvider == 3)
							startWebSearch();
						else
							startSearchForValue();
					}
					
					_startSearch = false;
					saveViewState("_startSearch", _startSearch);
				}
			}, 200);
		}
	}

	@Override
	public void updateNotifications()
	{
		super.updateNotifications();
		
		// Earlier registrations are removed first, so repeated calls leave one listener per event.
		// "collection:updated" is registered for the current user id and "action:selected" for
		// this view's _viewId.
		if (_notificationCollUpdated != null)
		{
			Notifications.defaultNot().removeId(_notificationCollUpdated);
			_notificationCollUpdated = null;
		}

		if (_notificationActionSelected != null)
		{
			Notifications.defaultNot().removeId(_notificationActionSelected);
			_notificationActionSelected = null;
		}
		
		_notificationCollUpdated = Notifications.defaultNot().addFor("collection:updated", new String[]{Settings.getUserId()}, _notListener);
		_notificationActionSelected = Notifications.defaultNot().addFor("action:selected", new String[]{_viewId}, _notListenerSel);
	}
	
	@Override
	public void saveViewFragmentState(Bundle outState)
	{
		// With a Bundle the values go into it; with null they are written one by one into the view
		// state store. Both paths store the same keys.
		super.saveViewFragmentState(outState);

		if (outState != null)
		{
			outState.putInt("_currentProvider", _currentProvider);
			outState.putString("searchTag", searchTag);
			outState.putBoolean("_startSearch", _startSearch);
			outState.putString("_searchScrollId", _scrollId);
			outState.putInt("_searchCurr", _searchCurr);
			outState.putInt("_searchMax", _searchMax);
			outState.putInt("searchTotalMaxElements", _searchTotalMaxElements);
			outState.putInt("_onlineFilterType", _onlineFilterType);
			outState.putInt("_searchbyMode", _searchbyMode);
			outState.putBoolean("_searchAscending", _searchAscending);
			outState.putBoolean("_didSearch", _didSearch);
		}
		else
		{
			saveViewState("_currentProvider", _currentProvider);
			saveViewState("searchTag", searchTag);
			saveViewState("_startSearch", _startSearch);
			saveViewState("_searchScrollId", _scrollId);
			saveViewState("_searchCurr", _searchCurr);
			saveViewState("_searchMax", _searchMax);
			saveViewState("searchTotalMaxElements", _searchTotalMaxElements);
			saveViewState("_onlineFilterType", _onlineFilterType);
			saveViewState("_searchbyMode", _searchbyMode);
			saveViewState("_searchAscending", _searchAscending);
			saveViewState("_didSearch", _didSearch);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Drops both listeners so no notification reaches this fragment after it is destroyed.
		if (_notificationCollUpdated != null)
		{
			Notifications.defaultNot().removeId(_notificationCollUpdated);
			_notificationCollUpdated = null;
		}

		if (_notificationActionSelected != null)
		{
			Notifications.defaultNot().removeId(_notificationActionSelected);
			_notificationActionSelected = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Writes this view's search state into the Bundle, then lets the base class add its own.
		saveViewFragmentState(outState);
		
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	protected void loadComponents(View view)
	{
		try
		{
			super.loadComponents(view);

			EditText et = (EditText) view.findViewById(R.id.pdflist_edittext_edit);
			// The search field uses the search IME action and is prefilled with the last query.
			et.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			
			if (_currentSearchString != null)
				et.setText(_currentSearchString);
			
			et.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{

					// Editor actions may arrive without a KeyEvent, so the Enter key check only
					// applies when an event is present.
					if (actionId == EditorInfo.IME_ACTION_DONE ||
							actionId == EditorInfo.IME_ACTION_SEARCH ||
							actionId == EditorInfo.IME_ACTION_GO ||
							actionId == EditorInfo.IME_ACTION_NEXT ||
							(event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						// Any of these actions starts a search. Returning false leaves the event
						// unconsumed, so the editor's default handling still runs.
						startSearch();
					}

					return false;
				}
			});

			if (!Helpers.isTablet())
			{
				TextView tv = (TextView) view.findViewById(R.id.pdflist_title);
				RCButton tools = (RCButton) view.findViewById(R.id.pdflist_toogles);
				
				tv.setVisibility(View.GONE);
				RCStyle.styleToolbarButton(tools, "search_file_regular", true);
			}

			et.setVisibility(View.VISIBLE);

			// The search-hider and date filter buttons are hidden. The sort and online-type
			// buttons share _onClick, which dispatches on view id.
			RCButton hide = (RCButton) view.findViewById(R.id.pdflist_searchhider);
			hide.setVisibility(View.GONE);
			
			RCButton date = (RCButton) view.findViewById(R.id.pdflist_filterdate);
			date.setVisibility(View.GONE);
			
			RCButton sort = (RCButton) view.findViewById(R.id.pdflist_sorttype);
			sort.setOnClickListener(_onClick);

			setupOrganisationButton(view);

			// The hint starts as the generic search string. Providers 1 and 3 append their name
			// followed by "...", and provider 2 resets the hint and uses a shorter name on phones.
			// Provider 4 keeps the generic hint and leaves formatstr, and with it the title, null.
			String hint = MainActivity.main().getResources().getString(R.string.provider_search2);
			String formatstr = null;
			
			TextView tv = (TextView) view.findViewById(R.id.pdflist_title);
			
			switch(_currentProvider)
			{
				case 1:
				{
					formatstr = MainActivity.main().getResources().getString(R.string.provider_pubmed);
					hint += String.format(Locale.ENGLISH, " %s...", formatstr);
					break;
				}
				case 2:
				{
					formatstr = MainActivity.main().getResources().getString(R.string.provider_renvira);
					if (!Helpers.isTablet())
						formatstr = MainActivity.main().getResources().getString(R.string.provider_renvira_short);
					hint = MainActivity.main().getResources().getString(R.string.provider_search2);
					break;
				}
				case 3:
				{
					formatstr = MainActivity.main().getResources().getString(R.string.provider_gscholar);
					hint += String.format(Locale.ENGLISH, " %s...", formatstr);
					break;
				}
				default:
				{
					break;
				}
			}
			
			if (tv != null)
			{
				_title = formatstr;
				tv.setText(formatstr);
			}
			
			if (et != null)
				et.setHint(hint);
			
		}
		catch (Exception e)
		{
			// A failure in view setup is reported but not rethrown, so the stored sort below is
			// still read.
			MainActivity.sentryError(e);
		}

		// Restores the sort saved by Settings.saveSort for this view id; if nothing is stored, the
		// inherited defaults stay.
		Settings.SortRead read = new Settings.SortRead();
		if (Settings.readSort(read, _viewId))
		{
			_sortAscending = read.ascending;
			_sortMode = read.sortMode;
		}
	}

	@Override
	protected void styleToolsButton(View view)
	{
		// The indicator shows the busy icon in both states; clicking it runs onTools, which starts
		// a search.
		CustomSyncIndicatorView tools = (CustomSyncIndicatorView) view.findViewById(R.id.pdflist_tools);
		if (tools != null)
		{
			tools.styleWith("busy_regular", "busy_regular", true);
			tools.setOnClickListener(this);
		}
	}
	
	@Override
	protected void onTools(CustomSyncIndicatorView custom)
	{
		startSearch();
	}
	
	
	/**
	 * Returns false without acting when there is no searchTag, a search is running, or the field
	 * is missing or empty. Otherwise it resets all paging state and the duplicate cache, assigns a
	 * fresh searchTag GUID to mark newly saved items, clears the list, and runs doSearch 10 ms
	 * later on the main thread. True is also returned after a caught exception.
	 */
	private boolean startSearch()
	{
		try
		{
			if (searchTag == null)
				return false;
			
			if (_doingSearch)
				return false;
			
			EditText et = (EditText) MainActivity.main().findViewById(R.id.pdflist_edittext_edit);
			if (et == null)
				return false;
			
			String eval = et.getEditableText().toString();
			if (eval.length() == 0)
				return false;
			
			// Once a web search has been opened, later searches reopen the web page with the new
			// text instead of querying the provider.
			if (_webSearching && eval.length() >  0)
			{
				startWebSearch();
				return true;
			}
			
			_searchCache = new HashMap<String, String>();
			_verticalScrollPos = 0;
			_searchCurr = 0;
			_searchMax = 50;
			_scrollId = "";
			_searchTotalMaxElements = 0;
			listedCountHuman = null;
			
			updateMoreButton();
			
			// Removing the stored scroll id makes the next doSearchStep start from page one and
			// clear the earlier search items.
			removeViewState("_searchScrollId");
			
			searchTag = Settings.generateNewGUID();
			// clearView also sets _scrollId to null; doSearchStep turns null into "" before
			// building the SearchProvider.
			clearView(false, false, false);
			
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					doSearch();
				}
			}, 10);
		}
		catch (Exception e)
		{
			MainActivity.sentryError(e);
		}
		
		return true;
	}
	
	/**
	 * Reads the field, hides the keyboard, closes any previous SearchProvider, updates the menu
	 * title, marks the search as running and forwards the escaped query. It serves both new
	 * searches and paging; when paging, the kept _scrollId and _searchCurr continue from the last
	 * page.
	 */
	private void doSearch()
	{
		try
		{
		
			String tofind = "";
			
			if (_doingSearch)
				return;
			
			EditText et = (EditText) MainActivity.main().findViewById(R.id.pdflist_edittext_edit);
			if (et == null)
				return;
			
			tofind = et.getEditableText().toString();
			if (tofind.length() == 0)
				return;
			
			ViewFragment.hideKeyboard();
			
			// doSearchStep returns immediately while _searchInst is non-null, so this close and
			// reset must come first.
			if (_searchInst != null)
			{
				_searchInst.close();
				_searchInst = null;
			}
			
			MenuView menu = MainActivity.views().menu();
			if (menu != null)
				menu.updateMenutitle(tofind, _viewId);


			_doingSearch = true;

			String encoded = "";

			try
			{
				encoded = new String(tofind.getBytes(), "UTF-8");
			}
			catch(UnsupportedEncodingException e)
			{

			}

			// author:"..." queries pass unchanged. Other text is split on spaces, HTML-escaped per
			// token and rejoined with single spaces, e.g. "a  &  b" becomes "a &amp; b".
			if (encoded.startsWith("author:\"") && encoded.endsWith("\""))
			{
				doSearchStep(encoded);
			}
			else
			{
				String filtered = "";

				StringTokenizer tokenizer = new StringTokenizer(encoded, " ");

				while (tokenizer.hasMoreTokens())
				{
					String toks = tokenizer.nextToken();
					toks = StringEscapeUtils.escapeHtml4(toks);

					filtered += toks;

					if (tokenizer.hasMoreTokens())
						filtered += " ";
				}

				doSearchStep(filtered);
			}
		}
		catch (Exception e)
		{
			MainActivity.sentryError(e);
		}
	}
	
	
	/**
	 * Marks the collection busy, disables the screen and runs the provider loop on a thread named
	 * "ThreadSearch". Each exit from the thread passes through finishSearch, either directly or,
	 * in the DOI case, through addSingleArticle. Screen rotation is locked during the work and
	 * unlocked in finally.
	 */
	private void doSearchStep(final String toFind)
	{
		if (_searchInst != null)
			return;

		Notifications.defaultNot().notify("collection:busy", _collectionId, new HashMap<String, Object>(){{
			put("busy", true);
		}});

		updateViewStatusLabel(true);
		disableScreen(1);
		
		Thread taskToDo = new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				try
				{
					String dataUri = null;
					int retErr = 0;
					String retData = null;
					
					Helpers.setScreeRotationLock(1, 1);
					
					// A pending "clear_search" flag wipes all search data once and then resets
					// itself. Otherwise, a first page (empty scroll id) clears only this
					// collection's search items, and paging keeps them.
					if (Settings.getUserBool("clear_search", false, null, false))
					{
						PdfDocManager.defaultManager().clearSearchData();					
						Settings.setUserBool("clear_search", false, null, false);
					}
					else if (_scrollId == null || _scrollId.length() == 0)
						PdfDocManager.defaultManager().clearSearchItems(_collectionId);
					
					// For provider 1, a query is tried as a DOI when it has '/' after its first
					// character. If the lookup fills jdata, the single article is shown and the
					// loop is skipped; otherwise the returned string becomes the search text, or
					// the raw query if that string is null.
					if (_currentProvider == 1)
					{
						if (isDoi(toFind))
						{
							RCJSONObject jdata = new RCJSONObject();
							String doistr = searchForDoi(toFind, jdata);
							
							if (jdata.length() > 0)
							{
								addSingleArticle(jdata);
								return;
							}
							else
								dataUri = doistr;
						}
					}
					
					if (dataUri == null)
					{
						dataUri = toFind;
						// Provider 4 gets the query encoded with Helpers.encodeDownloadUri; the
						// other providers get it as typed.
						if (_currentProvider == 4)
							dataUri = Helpers.encodeDownloadUri(dataUri);
					}
					
					if (_scrollId == null)
					{
						_scrollId = "";
						
						removeViewState("_searchScrollId");
					}
					
					// Organisation mode sorts with the inherited list sort, and other modes with
					// the search sort.
					if (_onlineFilterType == 1)
						_searchInst = new SearchProvider(_currentProvider, dataUri, _searchMax, _searchCurr, _scrollId, _sortMode, _sortAscending ? 0 : 1);
					else
						_searchInst = new SearchProvider(_currentProvider, dataUri, _searchMax, _searchCurr, _scrollId, _searchbyMode, _searchAscending ? 0 : 1);
					
					MenuView menu = MainActivity.views().menu();
					if (menu != null)
						menu.showSyncProgress(_viewId);
					
					MainActivity.main().runOnUiThread(new Runnable()
					{
						public void run()
						{
							updateStatusText(null);
						}
					});
					
					int step = 0;
					boolean isFirst = true;
					
					while(true)
					{
						if (!Settings.validateLogin())
						{
							finishSearch(true, 0);
							return;
						}
						
						// Cleared on every iteration, so reloadListView ignores reload requests
						// until finishSearch or appendDocumentsNow sets it again.
						_listUpdateDone = false;
						
						// 1: fetch the next page, 2: take one result, anything else: finished
						step = _searchInst.step();
						if (step == 1)
						{
							// A fetch step yields two values: the first get() returns the URI and
							// the second returns the POST body. A null body selects a GET request.
							dataUri = _searchInst.get();
							String data = _searchInst.get();
							retErr = 0;
							
							if (_currentProvider == 2)
								dataUri = Helpers.appendPlatformString(dataUri, true);
							else if (_currentProvider == 4)
								dataUri = Helpers.appendPlatformString(dataUri, false);
							
							if (data != null)
							{
								// A null response counts as error 1 and an empty one as error 2,
								// which finishSearch reports with the query alert instead of a
								// network alert.
								retData = Helpers.postUriContent(dataUri, data);
								Helpers.log("UI", " Post uri " + dataUri);
								Helpers.log("UI", " Post data " + data);
								Helpers.log("UI", " Ret data " + retData);
								
								if (retData == null)
									retErr = 1;
								else if (retData.length() == 0)
									retErr = 2;
							}
							else
							{
								Helpers.log("UI", " Get uri " + dataUri);
								// Provider 4 uses a blocking SimpleGetRequest and keeps the body
								// only when startBlocked returns 1; other providers use
								// Helpers.getUriContent.
								if (_currentProvider == 4)
								{
									SimpleGetRequest req = SimpleGetRequest.request(dataUri, null);
									if (req.startBlocked() == 1)
										retData = req.responseString(true) != null ? req.responseString(true) : null;
									else
										retData = null;
								}
								else
									retData = Helpers.getUriContent(dataUri, true);
								
								if (retData == null)
									retErr = 1;
								else if (retData.length() == 0)
									retErr = 2;
							}

							int passres = -100;
							
							if (retErr == 0)
							{
								// pass() takes in the page, and a result of 4 is handled like a
								// failed request. A non-empty scroll id from the provider replaces
								// the stored one and is saved, so "more" can continue from it.
								passres = _searchInst.pass(retData);
			
								String newId = _searchInst.scrollid();
								if (newId != null && newId.length() > 0)
								{
									_scrollId = newId;
									saveViewState("_searchScrollId", _scrollId);
								}
							
								if (passres == 4)
									retErr = 1;
								
								Helpers.log("UI", " Scroll ID " + _scrollId);
							}

							
							if (retErr > 0)
							{
								finishSearch(false, retErr);
								Helpers.log("UI", "Error on data uri " + dataUri);
								return;
							}
							
							Helpers.log("protocol", "passres " + passres);
							
						}
						else if (step == 2)
						{
							String obj = _searchInst.get();
							if (obj == null)
								continue;
							
							// Counted before parsing and deduplication, so the next page's offset
							// also covers records skipped below.
							_searchCurr++;
							
							RCJSONObject jdata = RCJSONObject.create(obj);
							if (jdata == null)
							{
								Helpers.log("UI", "Ignoring res cant crete dict");
								continue;
							}
							
							if (searchDocAdded(jdata))
							{
								Helpers.log("UI", "Ignoring res added ");
								continue;
							}
							
							// Only the first accepted record sets the totals: "max" when it is
							// positive, and "max_human" as the display count unless one is already
							// set.
							if (_searchTotalMaxElements == 0)
							{
								int max = jdata.getInt("max");
								if (max > 0)
									_searchTotalMaxElements = max;
								
								if (listedCountHuman == null || listedCountHuman.length() == 0)
								{
									String human = jdata.getString("max_human");
									if (human != null)
										listedCountHuman = human;
									else
										listedCountHuman = null;
								}
								
							}
							
							// Provider 4 records go through PdfDocObject.handleSyncData and are
							// listed when it returns a positive row id. Records from other
							// providers become new items tagged with searchTag; those that are
							// search items and fail isValidDoc are skipped.
							if (_currentProvider == 4)
							{
								int rowid = PdfDocObject.handleSyncData(jdata, null, false);
								if (rowid > 0)
									appendDocument(isFirst, rowid);
							}
							else
							{
								PdfDocObject article = new PdfDocObject();
								article.initWithDict(jdata, (long)0, true, null, _collectionId);
								
								if (article.isSearchItem() && !article.isValidDoc())
									continue;
									
								article.setItemTag(searchTag);
								article.saveWithJson(null);
								
								appendDocument(isFirst, article.loadRowId());
							}
							
							// After the first accepted record, appendDocument adds to the existing
							// cache instead of starting a new one.
							isFirst = false;
						}
						else
						{
							// No record was accepted in this pass, so the total becomes the count
							// taken so far. For example, an empty first page gives 0, and a page
							// of only duplicates after 100 records gives 100; either way the more
							// button is disabled.
							if (isFirst)
							{
								_searchTotalMaxElements = _searchCurr;
							}
														
							break;
						}
					}
					
					// Flushes the collected row ids into _listedItems; with no accepted record,
					// this creates and flushes an empty cache.
					appendDocument(isFirst, 0);
					finishSearch(true, 0);
				}
				catch (Exception e)
				{
					MainActivity.sentryError(e);
					finishSearch(false, 1);
				}
				finally
				{
					Helpers.setScreeRotationLock(0, 0);
				}
				
				return;
			}
		});
		
		taskToDo.setName("ThreadSearch");
		taskToDo.start();
	}
	
	
	/**
	 * Can be called from any thread: flags and view state are set directly, and UI work is posted
	 * to the main thread. When acceptData is true the list is reloaded. Otherwise error 2 shows
	 * the query alert, provider 1 shows its own network alert, and any other case shows the
	 * general network alert. A failed login check also arrives here with acceptData true.
	 */
	public void finishSearch(boolean acceptData, int error)
	{
		saveViewState("searchTotalMaxElements", _searchTotalMaxElements);
		saveViewState("listedCountHuman", listedCountHuman);

		_didSearch = true;

		Notifications.defaultNot().notify("collection:busy", _collectionId, new HashMap<String, Object>(){{
			put("busy", false);
		}});

		_doingSearch = false;
		// Setting this lets the reloadListView requested below go ahead.
		_listUpdateDone  = true;
		MainActivity.main().runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					
					enableScreen();
					updateMoreButton();
					
					MenuView menu = MainActivity.views().menu();
					if (menu != null)
						menu.hideSyncProgress(_viewId);
			
					if (acceptData)
						requestReloadView(MainActivity.main());
					else
					{
						if (error == 2)
						{
							Helpers.showAlert(R.string.query_general_message, R.string.query_general_title);
						}
						else if (_currentProvider == 1)
						{
							Helpers.showAlert(R.string.network_general_message_pubmed, R.string.network_general_title);
						}
						else
						{
							Helpers.showAlert(R.string.network_general_message, R.string.network_general_title);
						}
					}
				}
				catch (Exception e)
				{
					MainActivity.sentryError(e);
				}
			}
		});
	}
	
	/**
	 * Sets the provider before the view loads; 0 or a negative value becomes 2. The title is
	 * cleared so that loadComponents sets it from the provider.
	 */
	public void setupProvider(int provider)
	{
		_currentProvider =  provider > 0 ? provider : 2;
		
		_title = "";
	}
	
	
	/**
	 * An empty field is refilled from the saved _currentSearchString, and a non-empty field
	 * replaces it. The string is saved and startSearch runs, which returns early if the field is
	 * still empty.
	 */
	public void startSearchForValue()
	{
		try
		{
			EditText et = (EditText) MainActivity.main().findViewById(R.id.pdflist_edittext_edit);
			if (et != null)
			{
				String eval = et.getEditableText().toString();
				if (eval.length() == 0)
					et.setText(_currentSearchString);
				else
					_currentSearchString = eval;
				
				saveViewState("_currentSearchString", _currentSearchString);
				
				startSearch();
			}
		}
		catch (Exception e)
		{
			MainActivity.sentryError(e);
		}
	}
	
	
	
	/**
	 * Handles the field the same way as startSearchForValue, then marks web searching and pushes a
	 * WebDownloadView on the Google Scholar query URL with the text URI-encoded.
	 */
	public void startWebSearch()
	{
		EditText et = (EditText) MainActivity.main().findViewById(R.id.pdflist_edittext_edit);
		String eval = et.getEditableText().toString();
		if (eval.length() == 0)
			et.setText(_currentSearchString);
		else
			_currentSearchString = eval;
		
		_webSearching = true;
		
		WebDownloadView.push(String.format(Locale.ENGLISH, "https://scholar.google.com/scholar?q=%s", Uri.encode(_currentSearchString)) , _viewId, MainActivity.main().getString(R.string.provider_gscholar), true);
	}
	
	/**
	 * Returns true when either identifier was already seen. Otherwise it records each non-empty
	 * identifier and returns false. For example, a record with pmid "123" and doi "10.1/x",
	 * followed by one with only doi "10.1/x", makes the second a duplicate. Missing identifiers
	 * never match.
	 */
	private boolean searchDocAdded(RCJSONObject jobj)
	{
		String pmid = jobj.getString("pmid");
		String doi = jobj.getString("doi");
		
		if (_searchCache == null)
			_searchCache = new HashMap<String, String>();
		
		if (pmid != null && _searchCache.containsKey(pmid))
			return true;
		
		if (doi != null && _searchCache.containsKey(doi))
			return true;
		
		if (pmid != null && pmid.length() > 0)
			_searchCache.put(pmid, pmid);
		
		if (doi != null && doi.length() > 0)
			_searchCache.put(doi, doi);
		
		return false;
	}

	/**
	 * Loads the next page only after a finished search that left a non-empty scroll id. It does
	 * not reset paging state, so doSearch continues from _searchCurr and _scrollId and keeps the
	 * earlier items.
	 */
	private boolean startSearchMore()
	{
		if (_doingSearch)
			return false;
		
		if (!_didSearch)
			return false;
		
		if ((_scrollId == null) || (_scrollId.length() == 0))
			return false;
		
		updateMoreButton();
		
		doSearch();

		return true;
	}

	@Override
	protected void onMoreClicked(View view)
	{
		startSearchMore();
	}

	@Override
	protected boolean onListCleared()
	{
		clearView(true, false, true);
		return true;
	}

	/**
	 * "10.1000/abc" qualifies, while "/abc" (slash at index 0) and "abc" do not; no other DOI
	 * syntax is checked.
	 */
	private boolean isDoi(String query)
	{
		return query.indexOf('/') > 0;
	}
	
	/**
	 * Takes one %s for the URI-encoded DOI and asks for a JSON response.
	 */
	private static String _crossrefConvertes = "http://www.crossref.org/openurl?id=doi:%s&noredirect=true&pid=contact@mail.example&format=json";
	
	/**
	 * Makes a blocking HTTP GET and is called only from the search thread. Returns null when the
	 * response is missing or empty, and the input doi otherwise. jdata stays empty unless the JSON
	 * has a valid "author" array or "created" object. Each author becomes "given family", and
	 * authors with neither part are skipped.
	 */
	private String searchForDoi(String doi, RCJSONObject jdata)
	{
		// doSearch HTML-escaped the query, so it is unescaped before URI encoding.
		String toFind = String.format(_crossrefConvertes, Uri.encode(StringEscapeUtils.unescapeHtml4(doi)));
		
		String retData = Helpers.getUriContent(toFind, true);
		RCJSONObject jobj;
		RCJSONArray jAuthors;
		RCJSONObject jCreate;
		
		if (retData == null || retData.length() == 0)
			return null;
		
		jobj = RCJSONObject.create(retData);
		if (jobj == null)
			return doi;
		
		jAuthors = jobj.getJSONArray("author");
		if (jAuthors.valid())
		{
			RCJSONArray authors = new RCJSONArray();
			
			for (int i = 0; i < jAuthors.length(); i++)
			{
				RCJSONObject single = jAuthors.getJSONObject(i);
				if (!single.valid())
					continue;
				
				String optv = "";
				
				String givenv = single.getString("given");
				if (givenv != null)
					optv += givenv;
				
				String familyv = single.getString("family");
				if (familyv != null)
				{
					if (optv.length() > 0)
						optv += " ";
					
					optv += familyv;	
				}
				
				if (optv.length() > 0)
					authors.put(-1, optv);
			}
			
			jdata.put("authors", authors);
		}
		
		// Bibliographic fields are read from the "created" object: issn is the first ISSN entry,
		// and year is the first "date-parts" value, set only when positive.
		jCreate = jobj.getJSONObject("created");
		if (jCreate.valid())
		{
			String val;
			
			val = jCreate.getString("DOI");
			jdata.put("doi", val);
			
			jAuthors = jCreate.getJSONArray("ISSN");
			val = jAuthors.getString(0);
			jdata.put("issn", val);
			
			val = jCreate.getString("URL");
			jdata.put("url", val);
			
			jAuthors = jCreate.getJSONArray("date-parts");
			int year = jAuthors.getInt(0);
			if (year > 0)
				jdata.put("year", year);
			
			val = jCreate.getString("issue");
			jdata.put("issue", val);
			
			val = jCreate.getString("publisher");
			jdata.put("publisher", val);

			val = jCreate.getString("title");
			jdata.put("title", val);

			val = jCreate.getString("volume");
			jdata.put("volume", val);
		}
		
		return doi;
	}
	
	/**
	 * Called on the search thread. It saves the article, lists it as the only row, and sets both
	 * counters to 1; since 1 is below the page size, no more button appears. It then posts
	 * finishSearch to the main thread.
	 */
	private void addSingleArticle(RCJSONObject jdata)
	{
		PdfDocObject article = new PdfDocObject();
		article.initWithDict(jdata, 0, true, null, _collectionId);
		article.setItemTag(searchTag);
		article.save();
		
		appendDocument(true, article.loadRowId());
		appendDocument(false, 0);
		
		_searchTotalMaxElements = 1;
		_searchCurr = 1;
		
		MainActivity.main().runOnUiThread(new Runnable()
		{
			public void run()
			{
				finishSearch(true, 0);
			}
		});
	}
	
	
	/**
	 * Paging is enabled only when fewer records were taken than the total and the total is at
	 * least one page. For example, a total of 120 with 50 taken and a page size of 50 enables it,
	 * while a total of 30 with 30 taken disables it. The label stays the same in both states; only
	 * the enabled state and click handler change.
	 */
	void updateMoreButton()
	{
		if (getView() == null)
			return;
		
		_enabledScrollMore =  _searchCurr < _searchTotalMaxElements;
		
		if (_searchTotalMaxElements < _searchMax)
			_enabledScrollMore = false;
		
		enableScrollMore(_enabledScrollMore);
		
		Button more = (Button) getView().findViewById(R.id.pdflist_item_more);
		if (more == null)
			return;
		
		if (_enabledScrollMore)
		{
			more.setText(R.string.recom_more_results);
			more.setEnabled(true);
			more.setOnClickListener((v) -> startSearchMore());
		}
		else
		{
			more.setText(R.string.recom_more_results);
			more.setEnabled(false);
		}
	}
	
	/**
	 * Status 0 leaves the label alone. Status 3 hides the message and shows the top activity
	 * indicator while the count is 0. Otherwise, with no results and a valid login, status 1 shows
	 * the initial prompt when there is no query and the no-articles message when there is one.
	 */
	@Override
	protected void updateViewStatusLabel(boolean force)
	{
		if (getView() == null)
			return;
		
		if (_viewStatus == 0)
			return;
		
		if (_viewStatus == 3)
		{
			setMessageVisible(false, "", true, 0);
			if (listedCountVisual() == 0)
			{
				activateActivityTop(true);
			}
			
			return;
		}
		
		if ((listedCountVisual() <= 0) && Settings.validateLogin())
		{
			activateActivityTop(false);
			
			boolean empty = listedCountVisual() == 0 ? true:false;
			if (empty && _viewStatus == 1)
			{
				if (_currentSearchString == null || _currentSearchString.length() == 0)
					setMessageVisible(true, R.string.search_messsage_initial, true, 0);
				else
					setMessageVisible(true, R.string.search_messsage_noarts, true, 0);
			}
			else
			{
				setMessageVisible(false, "", true, 0);
			}
		}
		else
		{
			setMessageVisible(false, "", true, 0);
			activateActivityTop(false);
		}
	}
	
	/**
	 * For providers other than 4, a result with a doi or pmid is replaced by the first matching
	 * library item found through the full-text index. The lookup skips the result itself and any
	 * recommendation or search items, and the match gets this collection added as an origin.
	 * Without identifiers or a match, the original is returned.
	 */
	@Override
	protected PdfDocManager.PdfDocPtr getDocumentObject(int idx)
	{
		PdfDocManager.PdfDocPtr obj = super.getDocumentObject(idx);
		
		if (_currentProvider == 4)
			return obj;
		
		if (obj == null || obj.doc == null)
			return obj;
		
		String doi = obj.doc.getObjectValue("doi");
		String pmid = obj.doc.getObjectValue("pmid");
		
		if ((doi == null || doi.length() == 0) && (pmid == null || pmid.length() == 0))
			return obj;

		String where = SQLCondition.existsForFTS(doi, pmid);

		for(Integer singles : SQLDB.itemsFts().rowidsVal(where))
		{
			if (singles == null || singles.intValue() == obj.doc.rowId.intValue())
				continue;
			
			PdfDocManager.PdfDocPtr found = PdfDocManager.defaultManager().itemWithRowId(singles, 0);
			if (found.doc == null || found.doc.isRecommItem() || found.doc.isSearchItem())
				continue;
			
			found.doc.addItemOrigin(_collectionId);
			
			obj = found;
			break;
		}
		
		return obj;
	}

	/**
	 * Left empty, so the base class's live text filtering does nothing in this view.
	 */
	@Override
	protected void fireSearch(String text, boolean active)
	{
	}

	@Override
	protected void updateActions(View view)
	{
	}

	/**
	 * Organisation mode opens the list sort popup, and other modes open the search sort popup,
	 * each with the current choice.
	 */
	protected void onSearchSortType(View view)
	{
		if (MainActivity.isMainDestroyed())
			return;
		
		if (_onlineFilterType == 1) // organisation search
			new SortByListView(_viewId, _sortMode, _sortAscending).show(view, 1);
		else
			new SearchSortByListView(_viewId, _searchbyMode, _searchAscending).show(view, 1);
	}
	
	/**
	 * Shown only for users allowed to use organisation search, with an icon for the current mode.
	 * A null view falls back to the fragment's view.
	 */
	protected void setupOrganisationButton(View view)
	{
		if (view == null)
			view = getView();
		
		if (view == null)
			return;
		
		RCButton sort = (RCButton) view.findViewById(R.id.pdflist_onlinettype);
		if (Settings.userSupportsOrganizationSearch())
		{
			if (_onlineFilterType == 1)
				RCStyle.styleToolbarButton(sort, "organization_regular");
			else
				RCStyle.styleToolbarButton(sort, "globe_regular");

			sort.setVisibility(View.VISIBLE);
			sort.setOnClickListener(_onClick);
		}
		else
			sort.setVisibility(View.GONE);
	}
	
	protected void onOnlineType(View view)
	{
		if (MainActivity.isMainDestroyed())
			return;
		
		new OnlineTypeListView(_viewId, _onlineFilterType).show(view, 1);
	}
	
	private View.OnClickListener _onClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			try
			{
				int id = view.getId();
				
				if (id == R.id.pdflist_sorttype)
					onSearchSortType(view);
				else if (id == R.id.pdflist_onlinettype)
					onOnlineType(view);
			}
			catch (Exception e)
			{
				MainActivity.sentryError(e);
			}
		}
	};
	
	/**
	 * Handles choices from the popups. "sort" and "searchsort" update and save the matching sort,
	 * and "onlinetype" switches to provider 4 for value 1 and provider 2 otherwise. Each of these
	 * clears the list and reruns the search with the current text; other types are ignored. Values
	 * are cast without checks, so senders must supply Boolean "order", Integer "mode" and Integer
	 * "online".
	 */
	protected Notifications.NotificationEntryListener _notListenerSel = new Notifications.NotificationEntryListener()
	{
		@Override
		public void notification(Notifications.NotificationEntry sender, String event, Object notObj, HashMap<String, Object> data)
		{

			if (event.equals("action:selected"))
			{
				String type = (String) data.get("type");
				boolean update = false;
				
				if (type.equals("sort"))
				{
					_sortAscending = (Boolean)data.get("order");
					_sortMode = (Integer)data.get("mode");
					update = true;
					
					Settings.saveSort(_sortMode, _sortAscending, _viewId);
				}
				else if (type.equals("searchsort"))
				{
					_searchAscending = (Boolean)data.get("order");
					_searchbyMode = (Integer)data.get("mode");
					update = true;
					
					Settings.saveSortO(_searchbyMode, _searchAscending, _viewId);
				}
				else if (type.equals("onlinetype"))
				{
					_onlineFilterType = (Integer)data.get("online");
					
					if (_onlineFilterType == 1)
						_currentProvider = 4;
					else
						_currentProvider = 2;
					
					setupOrganisationButton(null);
					update = true;
				}

				if (!update)
					return;
				
				clearView(false, true, true);
				startSearchForValue();
			}
		}
	};

	/**
	 * Ignored while a search loop runs (_listUpdateDone false). An invalid view makes the activity
	 * switch to an empty view, an active migration only refreshes the label, and a logged-out user
	 * gets nothing. Otherwise the adapter is refreshed.
	 */
	@Override
	public void reloadListView(MainActivity activity)
	{
		if (!_listUpdateDone)
			return;
		
		_viewStatus = 1;
		
		if (isViewValid() == false)
		{
			MainActivity.main().activateView("", null, null);
			return;
		}

		if (MigrationManager.migrateActive())
		{
			updateViewStatusLabel(true);
			return;
		}

		if (Settings.isUserLogged() == false)
			return;
		
		_listUpdateDone = false;
		appendDocumentsNow(null);
		updateViewStatusLabel(true);
	}
	
	/**
	 * Row ids gathered during one search pass; appendDocument with row id 0 flushes them into
	 * _listedItems.
	 */
	private Vector<Integer> _listedCache = null;

	/**
	 * isFirst starts a new cache, row id 0 appends the cache to _listedItems and saves it, and any
	 * other id is added to the cache. Each pass must begin with isFirst true, because the cache is
	 * not emptied after a flush.
	 */
	public void appendDocument(boolean isFirst, int rowId)
	{
		if (isFirst)
			_listedCache = new Vector<Integer>();
		
		if (rowId == 0)
		{
			_listedItems = Helpers.appendArray(_listedItems, _listedCache);
			saveViewState("_listedItems", _listedItems);
		}
		else
			_listedCache.add(rowId);
	}

	/**
	 * Ignores rowIds and only notifies the adapter, which must be a GridItemAdapter. Returns
	 * silently when the items, view, list or adapter are missing.
	 */
	@Override
	public void appendDocumentsNow(int rowIds[])
	{
		if (_listedItems == null)
			return;
		
		View view =  getView();
		if (view == null)
			return;
			
		ListView list = (ListView) view.findViewById(R.id.pdflist_list); 
		if (list == null)
			return;
			
		PdfListView.GridItemAdapter adapter = (PdfListView.GridItemAdapter) list.getAdapter();
		if (adapter == null)
			return;
		
		adapter.notifyDataSetChanged();
		
		_listUpdateDone = true;
		
		firstUpdateDone = true;
		updateDone();
	}
	
	@Override
	protected void updateToogleSearch(View view)
	{
		super.updateToogleSearch(view);
		
		if (view == null)
			view = getView();
		
		if (view == null)
			return;

		// Keeps the search-hider hidden after the base class has updated the toggles.
		RCButton list = (RCButton) view.findViewById(R.id.pdflist_searchhider);
		list.setVisibility(View.GONE);
	}

	@Override
	public void clearView(boolean andData, boolean andSearches, boolean andReload)
	{
		if (getView() == null)
			return;

		// A null scroll id makes the next search start from the first page.
		_scrollId = null;
		listedCountHuman = null;
		
		updateStatusText(null);
		
		super.clearView(andData, andSearches, andReload);
	}
	
	/**
	 * Reports the provider's total rather than the number of rows listed, so the messages and
	 * status text describe the whole result set.
	 */
	@Override
	protected int listedCountVisual()
	{
		return _searchTotalMaxElements;
	}

	/**
	 * Prefers the provider's human-readable count; otherwise, after a search, it formats the
	 * numeric total. 0 and counts above 1 use the plural string and 1 uses the singular. With
	 * neither source, it returns "".
	 */
	@Override
	protected String statusText()
	{
		if (_listedItems == null)
			return null;

		MainActivity act = MainActivity.main();

		String text = "";
		int count = listedCountVisual();
		if (listedCountHuman != null && listedCountHuman.length() > 0)
		{
			if (count  >= 0)
			{
				if ((count > 1) || (count == 0))
					text = String.format(Locale.ENGLISH, act.getString(R.string.search_found_plur), listedCountHuman);
				else if (count == 1)
					text = String.format(Locale.ENGLISH, act.getString(R.string.search_found_sing), listedCountHuman);
			}

			return text;
		}
		else if (_didSearch)
		{
			if (count  >= 0)
			{
				if ((count > 1) || (count == 0))
					text = String.format(Locale.ENGLISH, act.getString(R.string.search_found_plur2), count);
				else if (count == 1)
					text = String.format(Locale.ENGLISH, act.getString(R.string.search_found_sing2), count);
			}

			return text;
		}

		return "";
	}
}
