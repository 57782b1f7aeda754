/*
 * Shows a full-screen popup with a search field over a PDF view, searches the document text on a
 * background thread and lists each hit as a row that jumps to its page when tapped. Typing goes
 * through the text watcher to fireSearch, which checks a minimum length and hands the pattern to
 * SearchThread. The thread waits on the listener object's monitor, starts an asynchronous
 * TextSearch, and the result handler fills the list through SearchThreadListener and feeds the
 * highlighter drawn on the PDF fragment. show must run first, because it sets the popup, the view,
 * the thread, the TextSearch and the highlighter that everything else reads.
 */
package com.renvira.mobile.pdfcontrols;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.document.search.SearchOptions;
import com.pspdfkit.document.search.SearchResult;
import com.pspdfkit.document.search.TextSearch;
import com.pspdfkit.ui.search.SearchResultHighlighter;
import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.pdfviewer.PdfBaseView;
import com.renvira.mobile.popups.BasePopupView;
import com.renvira.mobile.views.ViewFragment;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class PdfSearchView extends BasePopupView implements View.OnClickListener {
	private LinearLayout _resultList;
	private CustomEditText _editsearch;
	/**
	 * Text the watcher saw on its previous call. It stays null until the delayed prefill or the
	 * first watcher call sets it, so the very first keystroke with no prefill only records the
	 * text and starts no search.
	 */
	private String _lastEditText;
	private String _currentSearchString;
	private TextSearch _textSearch;
	/**
	 * Subscription to the running asynchronous search; clearAnnotations disposes it so results for
	 * a replaced pattern are dropped.
	 */
	private Disposable currentSearch;
	private SearchResultHighlighter _highlighter;

	/**
	 * Hits kept by the result handler and handed to searchEnd; emptied by clearSearch and
	 * clearAnnotations.
	 */
	Vector<SearchResult> _foundAnnotations = new Vector<>();
	/**
	 * One thread per popup object, created with the field and started in show.
	 */
	SearchThread _searchThread = new SearchThread();

	private PdfBaseView _pdfview;

	public PdfSearchView() {
	}

	/**
	 * The popup takes the full display size and is focusable so the search field receives keyboard
	 * input. The prefilled search is posted with a delay inside loadComponents, so it runs after
	 * the rest of show has set _textSearch and _highlighter.
	 */
	public void show(View parent, PdfBaseView pdfview, String currentSearch) {
		LayoutInflater inflater = MainActivity.main().getLayoutInflater();
		View dim = inflater.inflate(R.layout.pdf_search, null, false);

		Display display = MainActivity.main().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		_pdfview = pdfview;
		_popup = new PopupWindow(dim, size.x, size.y, true);
		_popup.setFocusable(true);
		_popup.showAtLocation(parent, Gravity.TOP, 0, 0);
		View v2 = dim.findViewById(R.id.pdfsearch_parent);
		v2.setClickable(true);
		v2.setOnClickListener(this);
		loadComponents(dim, currentSearch);
		if (!_searchThread.isAlive()) {
			_searchThread.start();
		}
		PdfConfiguration config = new PdfConfiguration.Builder().build();
		_textSearch = new TextSearch(_pdfview.getPDFFragment().getDocument(), config);
		_highlighter = _pdfview.getHighlighter();
		_pdfview.getPDFFragment().addDrawableProvider(_highlighter);
	}

	/**
	 * Closes the popup and sets _working to false on the thread so its loop leaves at the next
	 * check.
	 */
	public void cancel() {
		close();

		if (_searchThread != null) {
			_searchThread.cancel();
		}
	}

	@Override
	public void close() {
		hideKeyboard();
		super.close();
	}

	@Override
	public void onClick(View view) {
		// The Done button and the background both close the popup; any exception goes to
		// sentryError instead of propagating.
		try {
			if (view.getId() == R.id.pdfsearch_done) {
				close();
				return;
			}
			if (view.getId() == R.id.pdfsearch_parent) {
				close();
				return;
			}
		} catch (Exception ex) {
			MainActivity.sentryError(ex);
		}
	}

	/**
	 * Resets the query on this popup and on the PDF view and empties the rows directly, then lets
	 * the thread dispose any running search and clear the highlights.
	 */
	private void clearSearch() {
		_currentSearchString = "";
		_pdfview.setLastSearch("");
		_foundAnnotations.clear();
		_resultList.removeAllViews();

		_searchThread.clearSearch();
	}

	private void loadComponents(View dim, String currentSearch) {

		RCStyle.stylePdfPopup(dim);

		_resultList = (LinearLayout) dim.findViewById(R.id.pdfsearch_list);
		Button btnDone = (Button) dim.findViewById(R.id.pdfsearch_done);
		btnDone.setOnClickListener(this);

		CustomEditText editsearch = (CustomEditText) dim.findViewById(R.id.pdfsearch_edit);
		_editsearch = editsearch;
		editsearch.setClearButtonShown(true);
		editsearch.setSearchIconVisible(true);

		// setText fires the watcher synchronously while _lastEditText is still null, so the
		// watcher starts nothing; the explicit fireSearch below then runs exactly one search, and
		// _lastEditText is set afterwards.
		if (currentSearch.length() > 0) {

			Handler handler = new Handler();
			handler.postDelayed(() -> {

				editsearch.setText(currentSearch);

				if (_searchThread != null) {
					fireSearch(currentSearch);
					_lastEditText = currentSearch;
				}

				editsearch.setSelection(editsearch.getText().length());

			}, 100);
		}
		// Example: typing "a", "ab", "abc" starts no search on "a" (no earlier text), clears on
		// "ab" (too short) and searches on "abc". Empty text clears everything.
		editsearch.addCustomTextWatcher(new CustomEditText.CustomTextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				String s1 = editsearch.getText().toString();
				if (s1.length() > 0) {
					if (_lastEditText != null) {
						if (!s1.equals(_lastEditText)) {
							fireSearch(s1);
						}
					}
				} else {
					clearSearch();
				}
				_lastEditText = s1;
			}

			@Override
			public void onTextCleared() {
				clearSearch();
			}

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					ViewFragment.hideKeyboard();
				}
			}
		});

		editsearch.setTypeface(Helpers.getFont(7));

		editsearch.requestFocus();

		// Called after requestFocus so the keyboard opens for the search field.
		showKeyboard();
	}

	private void fireSearch(String s) {

		// StringUtils.isNumeric is true only for a non-empty string of digits, so "12" qualifies
		// but "1.2" does not.
		boolean isnum = StringUtils.isNumeric(s);

		// numeric queries need at least 2 characters, others at least 3
		if (isnum) {
			// Example: "12" is numeric with length 2 and is searched; "ab" has length 2 and is
			// cleared instead.
			if (s.length() < 2) {
				clearSearch();
				return;
			}
		} else {
			if (s.length() < 3) {
				clearSearch();
				return;
			}
		}
		// Records the pattern on the PDF view before the thread picks it up.
		_pdfview.setLastSearch(s);
		_searchThread.startSearch(s);
	}

	//SEARCH
	class SearchRes {
		public String pattern;
		public int pagecount;
		/**
		 * Position of the row within one result batch; patternsFound empties the list when it
		 * meets resid 0, so a new batch replaces the "searching" row and older rows.
		 */
		public int resid;
		public SpannableString text;
		public List<RectF> rect;
	}

	/**
	 * Posts all list updates to the UI thread. The same object is the monitor SearchThread waits
	 * on and the other threads notify.
	 */
	class SearchThreadListener {

		/**
		 * Replaces every row with one placeholder row showing the searching text.
		 */
		public void searchStart() {
			MainActivity.main().runOnUiThread(() -> {

				{
					_resultList.removeAllViews();

					LinearLayout parent = _resultList;

					LayoutInflater inflater = MainActivity.main().getLayoutInflater();
					View dim = inflater.inflate(R.layout.pdf_search_item_nores, null);
					TextView tPage = (TextView) dim.findViewById(R.id.pdfsearch_item_page);
					TextView tText = (TextView) dim.findViewById(R.id.pdfsearch_item_text);
					tPage.setText(R.string.pdfview_search_searching);
					tText.setText("");
					parent.addView(dim);
				}
			});
		}

		/**
		 * Page indexes are zero-based, so pagecount 0 is shown as "Page 1". Tapping a row closes
		 * the popup before switching the PDF view to that page.
		 */
		public void patternsFound(Vector<SearchRes> res) {
			MainActivity.main().runOnUiThread(() -> {
				LinearLayout parent = _resultList;
				for (final SearchRes r : res) {
					if (r.resid == 0) {
						parent.removeAllViews();
					}
					LayoutInflater inflater = MainActivity.main().getLayoutInflater();
					View dim = inflater.inflate(R.layout.pdf_search_item, null);
					TextView tPage = (TextView) dim.findViewById(R.id.pdfsearch_item_page);
					TextView tText = (TextView) dim.findViewById(R.id.pdfsearch_item_text);
					tPage.setText(String.format(Locale.ENGLISH, "Page %d", r.pagecount+1));
					tText.setText(r.text);

					final int pageno = r.pagecount;

					dim.setOnDragListener(new View.OnDragListener() {
						@Override
						public boolean onDrag(View v, DragEvent event) {
							return false;
						}
					});

					dim.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							close();
							_pdfview.changeCurrentPage(pageno);
						}
					});
					parent.addView(dim);
				}
			});
		}

		/**
		 * A null list just empties the rows; an empty list shows a single "completed, no results"
		 * row; a non-empty list leaves the rows patternsFound added. Nothing happens when no
		 * activity is available, and exceptions inside the UI update are swallowed.
		 */
		public void searchEnd(Vector<SearchResult> annotations) {
			final MainActivity a = MainActivity.main();
			if ( a == null ) {
				return;
			}
			a.runOnUiThread(() -> {
				try {
					if (annotations == null) {
						if (_resultList != null) {
							_resultList.removeAllViews();
						}
					} else if (annotations.size() == 0) {
						LinearLayout parent = _resultList;
						if (parent != null) {
							parent.removeAllViews();
							LayoutInflater inflater = MainActivity.main().getLayoutInflater();
							View dim = inflater.inflate(R.layout.pdf_search_item_nores, null);
							if (dim != null) {
								TextView tPage = (TextView) dim.findViewById(R.id.pdfsearch_item_page);
								TextView tText = (TextView) dim.findViewById(R.id.pdfsearch_item_text);
								if (tPage != null && tText != null) {
									tPage.setText(R.string.pdfview_search_completed);
									tText.setText(R.string.pdfview_search_nores);
									parent.addView(dim);
								}
							}
						}
					}
				} catch (Exception e) {
				}
			});
		}
	}

	/**
	 * Loop that waits for a new pattern, starts the search and goes back to waiting. The flags
	 * below are set from the UI thread and read here; _restartSearch also makes the loop skip its
	 * wait.
	 */
	class SearchThread extends Thread {
		public String _searchPattern;
		public final SearchThreadListener _searchListener;
		public boolean _working = true;
		public boolean _searchRunning = true;
		public String _lastSearchPattern = "";
		public boolean _restartSearch = false;

		/**
		 * When the thread is idle, the notify wakes its wait so it sees _working false and exits.
		 */
		public void cancel() {
			_working = false;
			if (_searchRunning) {
				_restartSearch = true;
			} else {
				synchronized (_searchListener) {
					_searchListener.notify();
				}
			}
		}

		/**
		 * Both patterns become empty, so a woken loop finds them equal and goes back to waiting
		 * without searching; the rows were already emptied by the outer clearSearch.
		 */
		public void clearSearch() {
			synchronized (_searchListener) {
				clearAnnotations();
				_lastSearchPattern = "";
				_searchPattern = "";
				if (_searchRunning) {
					_restartSearch = true;
				} else {
					_searchListener.notify();
				}
			}
		}

		/**
		 * _restartSearch is set inside the lock, so if the loop has not reached its wait yet it
		 * skips the wait instead of missing this notify.
		 */
		public void startSearch(String s) {
			synchronized (_searchListener) {
				_searchPattern = s;
				_restartSearch = true;
				if (!_searchRunning) {
					_searchListener.notify();
				}
			}
		}

		public SearchThread() {
			_searchListener = new SearchThreadListener();
		}

		/**
		 * Sends the batch to the list only when it holds at least one hit.
		 */
		public void pageFlipped(Vector<Annotation> pdfview, Vector<SearchRes> ret) {
			synchronized (pdfview) {
				if (pdfview == null || pdfview.size() == 0) {
					return;
				}
				_searchListener.patternsFound(ret);
			}
		}

		int lastPage = -1;

		/**
		 * Runs on both the UI thread and the search thread: disposes the running search, removes
		 * highlights and empties the hit list.
		 */
		public void clearAnnotations() {
			if ( currentSearch != null ) {
				currentSearch.dispose();
			}
			if ( _highlighter != null ) {
				_highlighter.clearSearchResults();
			}
			if (_foundAnnotations != null) {
				_foundAnnotations.removeAllElements();
			}
		}

		@Override
		public void run() {
			try {
				_searchRunning = false;

				// when set, wait for a notify before handling the next pattern
				boolean firstrun = true;
				while (_working) {
					if (firstrun) {
						try {
							synchronized (_searchListener) {
								// The flag is read under the same lock that startSearch and
								// clearSearch use.
								if (!_restartSearch) {
									_searchListener.wait();
								}
							}
						} catch (InterruptedException e) {
						}
					}
					// Waiting is the default for the next pass; only the restart branch below
					// turns it off.
					firstrun = true;
					_restartSearch = false;
					if (!_working || _pdfview == null) {
						break;
					}
					// Nothing new to search, e.g. after clearSearch has set both patterns empty.
					if (_lastSearchPattern.equals(_searchPattern)) {
						continue;
					}
					// Reached when a pattern was searched before and the new one is empty: shows
					// the placeholder, clears highlights, then empties the rows.
					if (_searchPattern.length() == 0) {

						_searchListener.searchStart();

						clearAnnotations();

						_searchListener.searchEnd(null);

						continue;
					}
					Thread.sleep(20);

					_restartSearch = false;
					clearAnnotations();

					_searchListener.searchStart();

					if ( _pdfview == null || _pdfview.getPDFFragment() == null ) {
						break;
					}

					lastPage = -1;
					// Remembering the pattern lets the equality check above skip a repeat of the
					// same text.
					_lastSearchPattern = _searchPattern;

					// Snippet length sets how much text around each hit the row shows.
					SearchOptions options = new SearchOptions.Builder()
							.snippetLength(40)
							.build();

					// The search runs asynchronously and this loop moves on at once, so searchEnd
					// is called from the result handler. Errors become an empty result, and
					// all hits are collected into one list delivered on the main thread.
					currentSearch = _textSearch.performSearchAsync(_lastSearchPattern, options)
							.onErrorResumeNext(e -> Flowable.empty())
							.toList()
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(annotations -> {

								// Runs on the main thread. Hits whose match range in the snippet
								// is empty get no row and no entry in _foundAnnotations, so
								// searchEnd can show "no results" even when the highlighter
								// receives hits.
								final Vector<SearchRes> ret = new Vector<>();
								Vector<Annotation> annotList = new Vector<>();

								for(final SearchResult annotation : annotations ) {
									if ( annotation.snippet.rangeInSnippet.getLength() == 0 ) {
										continue;
									}

									SearchRes res = new SearchRes();
									res.pagecount = annotation.pageIndex;
									res.text = new SpannableString(annotation.snippet.text);
									// The match range inside the snippet is shown bold on a
									// colored background.
									res.text.setSpan(new StyleSpan(Typeface.BOLD),
											annotation.snippet.rangeInSnippet.getStartPosition(),
											annotation.snippet.rangeInSnippet.getEndPosition(),
											0);
									res.text.setSpan(new BackgroundColorSpan(MainActivity.context().getResources().getColor(R.color.pspdf_searchresult_list)),
											annotation.snippet.rangeInSnippet.getStartPosition(),
											annotation.snippet.rangeInSnippet.getEndPosition(),
											0);

									res.pattern = _searchPattern;
									res.rect = annotation.textBlock.pageRects;
									// The first kept hit gets 0, which makes patternsFound clear
									// the earlier rows.
									res.resid = ret.size();

									_foundAnnotations.add(annotation);
									annotList.add(annotation.annotation);

									ret.add(res);
								}
								// Already on the main thread, so runOnUiThread inside
								// patternsFound runs the update at once.
								pageFlipped(annotList, ret);

								_highlighter.addSearchResults(annotations);
								_searchListener.searchEnd(_foundAnnotations);
							});

					if (_pdfview == null) {
						break;
					}

					// If a new pattern arrived while this one was starting, the next pass skips
					// the wait and searches again after clearing the annotations.
					_searchRunning = false;
					if (_restartSearch) {
						firstrun = false;
						clearAnnotations();
						_restartSearch = false;
						continue;
					}
					firstrun = true;
				}
			} catch (InterruptedException e) {
			}
		}
	}

	//KEYBOARD
	public void showKeyboard() {
		// toggleSoftInput switches the keyboard state, so it shows the keyboard only when it is
		// hidden.
		InputMethodManager inputMethodManager = (InputMethodManager) MainActivity.main().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public void hideKeyboard() {

		// Clears focus from the focused view, then hides the keyboard using the decor view's
		// window token; nothing happens when the service is unavailable.
		InputMethodManager inputManager = (InputMethodManager)
				MainActivity.main().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (inputManager != null) {

			View focusedView = MainActivity.main().getCurrentFocus();

			if (focusedView != null && focusedView.getWindowToken() != null) {
				focusedView.clearFocus();
			}

			inputManager.hideSoftInputFromWindow(MainActivity.main().getWindow().getDecorView().
					getWindowToken(), 0);
		}
	}

	/**
	 * Returns the current field text, or an empty string before loadComponents has run.
	 */
	public String lastSearchQuery() {
		if (_editsearch != null) {
			String val = _editsearch.getEditableText().toString();
			if (val != null) {
				return val;
			}
		}
		return "";
	}

	/**
	 * Colors each non-overlapping occurrence: "abab" with "ab" gets spans [0,2) and [2,4), and
	 * because the next lookup starts at endIndex, "aaa" with "aa" gets only [0,2).
	 */
	private Spannable highlight(int color,String fullText, String textToHighlight) {

		int indexOf = fullText.indexOf(textToHighlight);

		if (indexOf < 0) {
			SpannableString ss = new SpannableString(fullText);
			return ss;
		}

		Spannable spannable = new SpannableString(fullText);

		while (indexOf >= 0) {

			int startIndex = Math.min(indexOf, fullText.length());
			int endIndex = Math.min(indexOf + textToHighlight.length(), fullText.length());

			ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);

			spannable.setSpan(colorSpan, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			indexOf = fullText.indexOf(textToHighlight, endIndex);
		}

		return spannable;
	}
}
