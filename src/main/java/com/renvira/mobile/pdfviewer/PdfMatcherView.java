/*
 * Hosts a PSPDFKit PdfFragment for one document, adds a matcher panel that sends match requests
 * and applies a chosen match back to the shared document object, and wires up search, reader
 * settings and a rental countdown. The document is looked up through PdfDocViews by _articleDocId,
 * and _articleId selects which of its files is shown. Arguments are read in onCreateView, saved
 * state is restored in onViewCreated, and fragmentCreate then builds two runnables that onResume
 * posts: one creates the PdfFragment after 100 ms and one shows the matcher panel after 400 ms.
 * onStop drops pending callbacks, so each resume posts them again. Page, zoom and visible rect are
 * saved per user and per file sha and reloaded on resume.
 */
package com.renvira.mobile.pdfviewer;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.datastructures.TextSelection;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.preferences.PSPDFKitPreferences;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.PdfThumbnailBar;
import com.pspdfkit.ui.search.SearchResultHighlighter;
import com.pspdfkit.ui.thumbnail.PdfThumbnailBarController;
import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.document.PdfDocViews;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.HelpOverlay;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.pdfcontrols.MatcherDataView;
import com.renvira.mobile.pdfcontrols.PdfMatchTextMenuView;
import com.renvira.mobile.pdfcontrols.PdfReaderSettings;
import com.renvira.mobile.pdfcontrols.PdfSearchView;
import com.renvira.mobile.protocol.MatchRequest;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

public class PdfMatcherView extends PdfBaseView implements View.OnClickListener
{
    /**
     * Once trialtesting is on, the first startRentalWatch call sets this flag, and every later
     * call then forces the rental interval to 0, which closes the view.
     */
    static boolean trialtest    = false;
    /**
     * Turns on the forced-expiry path in startRentalWatch; while it is false, trialtest has no
     * effect.
     */
    static boolean trialtesting = false;

	/**
	 * Set in fragmentCreate to the current time in whole seconds (milliseconds divided by 1000).
	 */
	private static long _readTimeStart      =   0;

    /**
     * Path actually opened by the PdfFragment: the cached copy from createPdfCache, or the
     * original path when no copy could be made.
     */
    protected String _fileName  =   null;

    /**
     * Callback that ignores every batch of found annotations.
     */
    protected RCAnnotationProvider.AnnotationsFound _listener = new RCAnnotationProvider.AnnotationsFound() {
        @Override
        public void found(Vector<Annotation> _annotations, int _pageIndex) {
        }
    };

    /**
     * Built in createPSPDF and passed again to the thumbnail bar in documentLoad so the bar uses
     * the same settings as the page view.
     */
    PdfConfiguration _configuration    =   null;

    /**
     * Non-null only between its registration in onResume and its removal in onPause; the null
     * check in onResume depends on onPause resetting it.
     */
    private BroadcastReceiver _pdfReceiver      =   null;
    /**
     * Bundle under the "params" argument key, or null when that key is absent.
     */
    private Bundle            _startParams      =   null;

    protected PdfMatcherListener _pdfListener =   null;

	protected boolean _enableReadOnlyMode 	    =	false;

	/**
	 * -1 means no annotation mode; handleSelectedText opens its text menu only in that state.
	 */
	public int _annotationMode                =   -1;
    protected boolean _annotationToolbarShown   =   false;
    /**
     * Set while the view is closing or destroyed, and cleared again on create and resume.
     */
    protected boolean _terminatingPdf           =   false;
    /**
     * True only when createPdfCache returned a cached copy; createPSPDF uses it to turn autosave
     * on only for that copy.
     */
    private   boolean _enablePdfCache           =   false;
    /**
     * Matcher panel state: -1 not decided yet, 1 shown, 0 hidden by the user. The bar runnable
     * shows the panel for -1 and 1 and leaves it hidden for 0.
     */
    protected int     _matchViewShown           =   -1;
    /**
     * Panel mode and type recorded when it is hidden, so they survive a pause or a rotation
     * through the saved state.
     */
    protected int     _matchViewMode            =   -1;
    protected String  _matchViewType            =   "";
    /**
     * Last matcher input captured from the panel; addMatcherView prefers it over the document's
     * default match data.
     */
    protected RCJSONObject _matcherData         =   null;

    private SearchResultHighlighter _highlighter        =   null;
	/**
	 * Query that reopens in the search popup; tooglePdfSearch keeps it when called with null.
	 */
	private String                  _lastSearchQuery    =   "";

    /**
     * Created with the fragment on the thread that constructs it; the two runnables below are
     * posted on it and removed in onStop and onDestroy.
     */
    final Handler _handler = new Handler();

    /**
     * Runs createPSPDF; created once in fragmentCreate and posted 100 ms into each resume.
     */
    Runnable _pdfRunnable = null;

    /**
     * Shows the matcher panel or restores the HUD; posted 400 ms into each resume so it runs after
     * the PDF runnable.
     */
    Runnable _barRunnable = null;

    private ObjectAnimator          _animator   =   null;
    /**
     * Current text selection menu; hideMenus closes it and clears this reference.
     */
    private PdfMatchTextMenuView    _textSelectMenu = null;

    private boolean _referencesAdded =   false;

    /**
     * Cleared by changeCurrentPage so that the next non-forced removeSearchHighlights call keeps
     * the highlights once.
     */
    public boolean remsearchh = true;

	@Override
	protected void finalize() throws Throwable
	{
        super.finalize();
	}

	@Override
	public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState)
	{
        // Arguments have to be applied before inflation so that onViewCreated sees the document
        // and view ids.
        loadFromState(_savedInstanceState);

        isMatcherView = true;

		// Inflated without a parent; the fragment manager attaches the returned view.
		return _inflater.inflate(R.layout.pdf_reader_view, null);
	}

	@Override
	public void onViewCreated(View _view, Bundle _savedInstanceState)
	{
		super.onViewCreated(_view, _savedInstanceState);

		// The toolbar is set up from the argument document id before any saved state can replace
		// that id.
		if ( _articleDocId != null )
        {
            PdfDocObject pdfObject = PdfDocViews.getDocumentObject(_articleDocId).doc;

            if ( pdfObject != null )
                configureActionBar(pdfObject);
        }

		// A fresh listener for each view creation; setFragment attaches it to the PdfFragment once
		// createPSPDF runs.
		_pdfListener = new PdfMatcherListener(this);

		_terminatingPdf = false;

		// Saved state wins over arguments. The first five keys are read unconditionally, while the
		// matcher keys keep their current values when absent.
		if (_savedInstanceState != null)
        {
            _articleDocId   =   _savedInstanceState.getString("_articleDocId");
            _viewId         =   _savedInstanceState.getString("_viewId");
            _articleId      =   _savedInstanceState.getInt("_articleId");
            _annotationMode =   _savedInstanceState.getInt("annotationMode");
            _lastSearchQuery =   _savedInstanceState.getString("lastSearchQuery");

            _matchViewShown = _savedInstanceState.containsKey("_matchViewShown") ? _savedInstanceState.getInt("_matchViewShown") : _matchViewShown;
            _matchViewMode  = _savedInstanceState.containsKey("_matchViewMode")  ? _savedInstanceState.getInt("_matchViewMode") : _matchViewMode;
            _matchViewType  = _savedInstanceState.containsKey("_matchViewType")  ? _savedInstanceState.getString("_matchViewType") : _matchViewType;

            // Matcher data was saved as a JSON string in onSaveInstanceState and is parsed back
            // here.
            if ( _savedInstanceState.containsKey("_matcherData") )
                _matcherData = RCJSONObject.create(_savedInstanceState.getString("_matcherData"));

         }

		// loadComponents may destroy the view when no document id is known; fragmentCreate then
		// runs anyway and sets up the runnables.
		loadComponents(_view);

		fragmentCreate(_savedInstanceState);
	}

	@Override
	protected void loadFromState(Bundle _state)
	{
		Bundle _args = getArguments();

		if ( _args != null )
        {
            // Each key overrides its field only when present, so fields already set through
            // setDocument survive missing arguments. Note that the document id argument is stored
            // under "_docId".
            _viewId         =   _args.containsKey("_viewId")        ?   _args.getString("_viewId")      :   _viewId;
            _articleId      =   _args.containsKey("_articleId")     ?   _args.getInt("_articleId")      :   _articleId;
            _articleDocId   =   _args.containsKey("_docId")         ?   _args.getString("_docId")       :   _articleDocId;
            _startParams    =   _args.containsKey("params")         ?   _args.getBundle("params")       : null;

            _annotationToolbarShown = _args.containsKey("_annotationToolbarShown") ?  _args.getBoolean("_annotationToolbarShown") : _annotationToolbarShown;
            _annotationMode = _args.containsKey("annotationMode") ?  _args.getInt("annotationMode") : _annotationMode;

            _matchViewShown = _args.containsKey("_matchViewShown") ? _args.getInt("_matchViewShown") : _matchViewShown;
            _matchViewMode  = _args.containsKey("_matchViewMode")  ? _args.getInt("_matchViewMode") : _matchViewMode;
            _matchViewType  = _args.containsKey("_matchViewType")  ? _args.getString("_matchViewType") : _matchViewType;

        }

		// The base class then reads the saved state after the arguments have been applied.
		super.loadFromState(_state);
	}

    // -------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onDetach()
	{
		// The PdfFragment gets its own onDetach call, then detachFragment unregisters the
		// listeners and removes it from the fragment manager. Any failure is reported and the
		// detach carries on.
		try
		{
			PdfFragment _fragment = getPDFFragment();

			if ( _fragment != null )
			{
				_fragment.onDetach();
                detachFragment();
            }
		}
		catch(Exception e)
		{
            MainActivity.sentryError(e);
		}

        super.onDetach();
	}

    // -------------------------------------------------------------------------------------------------------------------------------------------
    @Override
	public void onDestroyView()
	{
        // The PdfFragment's view is torn down first, and then any rotation or screen lock recorded
        // by the base view flags is reset.
        try
		{
			PdfFragment _fragment = getPDFFragment();

			if(_fragment != null)
				_fragment.onDestroyView();
		}
		catch(Exception e)
		{
            MainActivity.sentryError(e);
        }

		if ( _initialScreenRot )
		{
            // Each flag is cleared after its reset, so the reset runs at most once per lock.
            Helpers.setScreenRotationLock(0, -1);

			_initialScreenRot =   false;
		}

		if ( _initialScreenLock )
		{
            Helpers.setScreenRotationLock(-1, 0);

			_initialScreenLock =   false;
		}

		super.onDestroyView();
	}

    // -------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onDestroy()
	{
	    // Pending runnables are removed so createPSPDF and the panel code cannot run against a
	    // destroyed view.
	    if ( _handler != null && _pdfRunnable != null )
	        _handler.removeCallbacks(_pdfRunnable);

        if ( _handler != null  && _barRunnable != null )
            _handler.removeCallbacks(_barRunnable);

		_terminatingPdf = true;
		_referencesAdded = false;

		try
		{
			PdfFragment _fragment = getPDFFragment();

			if ( _fragment != null )
			    _fragment.onDestroy();
		}
		catch(Exception e)
		{
            MainActivity.sentryError(e);
        }

		super.onDestroy();
	}

    // -------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onConfigurationChanged(Configuration _newConfig)
	{
        // Popups are positioned for the old layout, so they are closed before the configuration
        // change is applied.
        hideMenus();

		super.onConfigurationChanged(_newConfig);
	}

    // -------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onStop()
	{
        // Removes every pending callback on _handler, including the PDF and bar runnables;
        // onResume posts them again.
        if ( _handler != null )
            _handler.removeCallbacksAndMessages(null);

		super.onStop();
	}

	/**
	 * On each resume: register for this document's broadcasts, restore the view state, start the
	 * rental watch, record an open in the metrics session and post the delayed setup runnables.
	 */
	@Override
	public void onResume()
	{
		String _actionStr = "pdf";

		_terminatingPdf = false;

        _viewCountFlushed = true;

		super.onResume();

		if (_pdfReceiver == null)
		{
			_pdfReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context _context, Intent _intent)
				{
					try
					{
                        // Any broadcast on this action marks a toolbar change, even if its type is
                        // not handled.
                        _lastToolbarChange   =   System.currentTimeMillis();

						String _type = _intent.getStringExtra("type");

						if (_type != null)
                        {
							if (_type.equals("UpdateMetadata"))
							{
                                onMetadataUpdate();
                            }
                        }
					}
					catch (Exception e)
					{
                        MainActivity.sentryError(e);
                    }
				}
			};

			// Action name is "pdf" followed by the document id, so a document id "42" listens on
			// "pdf42" and only hears its own document's broadcasts.
			_actionStr = _actionStr + _articleDocId;

            LocalBroadcastManager.getInstance(MainActivity.main()).registerReceiver(_pdfReceiver,new IntentFilter(_actionStr));
        }

		setupReadOnlyMode();
        loadPdfViewState();

		//start checking if we still have enough credits to access this article
        startRentalWatch();

        PdfDocManager.PdfDocPtr _pdfPtr = PdfDocViews.getDocumentObject(_articleDocId);
        PdfDocObject _pdfObj = _pdfPtr != null ? _pdfPtr.doc : null;

        // Metrics are recorded only for documents with a non-empty doi: "open" for the main file
        // (_articleId 0) and "supplement" for any other file.
        if ( _pdfObj != null )
        {
            String _doi = _pdfObj.getObjectValue("doi");

            if ( _doi != null && _doi.length() > 0 )
            {
                RCJSONObject _mData = new RCJSONObject();

                if ( _articleId == 0 )
                    _mData.putObject("open", true);
                else
                    _mData.putObject("supplement", true);

                _pdfObj.metricsSession().updateWithData(_mData);
            }
        }

        // ADJUST_NOTHING keeps the PDF layout fixed while the keyboard is up; onPause restores
        // ADJUST_PAN for other screens.
        MainActivity.main().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		if ( HelpOverlay.defaultOverlay().enabled("pdf") )
		{
			//show the help overlay after a short delay
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run()
				{
					HelpOverlay.defaultOverlay().showCurrent(false);
                }}, 500);
        }

        // The 100 ms and 400 ms delays order the startup: the PdfFragment is created first and the
        // matcher panel is shown after it.
        if ( _handler != null && _pdfRunnable != null )
        {
            _handler.postDelayed(_pdfRunnable, 100);
        }

        if ( _handler != null && _barRunnable != null )
        {
            _handler.postDelayed(_barRunnable, 400);
        }
    }

	/**
	 * Before pausing, the matcher input is captured, the receiver is unregistered, popups are
	 * closed and the page position is saved.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// DO saving of the pdf view state here!
		if ( _matchView != null )
        {
            // The panel data is read before hide so the input typed so far is kept for
            // addMatcherView and onSaveInstanceState.
            _matcherData =   _matchView.matcherData();

            _matchView.hide(false);
        }

		if (_pdfReceiver != null)
		{
            LocalBroadcastManager.getInstance(MainActivity.main()).unregisterReceiver(_pdfReceiver);

            // Resetting the field lets the next onResume register a new receiver.
            _pdfReceiver = null;
		}

		hideMenus();

        savePdfViewState();

		MainActivity.main().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Back always closes this view and reports the key as handled.
     */
    @Override
    public boolean onKeyBack()
    {
        closeView();

        return true;
    }

	/**
	 * Replaces the hosted PdfFragment. The old fragment leaves its active mode and loses both
	 * listeners; the new one goes into the pdfviewctrl container and gets the listener. A null
	 * argument only removes the old fragment.
	 */
	@Override
	protected void setFragment(PdfFragment _fragment)
	{
        PdfFragment _oldFragment    =   getPDFFragment();

        if ( _oldFragment != null )
		{
            _oldFragment.exitCurrentlyActiveMode();

            if ( _pdfListener != null )
               _pdfListener.detach(_oldFragment, true);

			if ( _thumbnailBar != null && _thumbListenerSet )
			{
                _oldFragment.removeDocumentListener(_thumbnailBar.getDocumentListener());

                _thumbListenerSet = false;
			}
		}

		// The bar reference is dropped so documentLoad looks the bar up again and re-adds its
		// listener for the new fragment.
		if (_thumbnailBar != null)
			_thumbnailBar = null;

		if (_fragment != null)
		{
            FragmentTransaction _trans = fragmentManager().beginTransaction();
            _trans.replace(R.id.pdfviewctrl, _fragment);
            _trans.setTransition(FragmentTransaction.TRANSIT_NONE);
            // commitAllowingStateLoss lets the commit go through even if the activity state is
            // already saved, because this runs from a delayed handler callback.
            _trans.commitAllowingStateLoss();

			if ( _pdfListener == null )
				_pdfListener = new PdfMatcherListener(this);

            _pdfListener.attach(_fragment, true);
		}
		else
		{
			//make sure that we remove any existing fragments
			if ( _oldFragment != null )
			{
                FragmentTransaction _trans = fragmentManager().beginTransaction();
                _trans.remove(_oldFragment);
                _trans.commitAllowingStateLoss();
			}
		}
	}

	/**
	 * Without a document id there is nothing to show, so the view is destroyed right away.
	 */
	@Override
    public void loadComponents(View _rootView)
    {
        super.loadComponents(_rootView);

        if ( _articleDocId == null )
        {
            MainActivity.views().destroyView(_viewId, "");

            return;
        }

        setupReadOnlyMode();
	}

    /**
     * Styles the menu toggle, settings and back buttons on the toolbar; it does nothing when no
     * toolbar view exists.
     */
    public void setupView(boolean _tabletView)
    {
        View _actionView = getToolbarView();

        if ( _actionView == null )
            return;

        RCButton _toggleButton = (RCButton) _actionView.findViewById(R.id.pdfview_menutoggle);

        if ( MainActivity.main().canOpenMenu() )
        {
            RCStyle.styleToolbarButton(_toggleButton, "menu3_regular");

            _toggleButton.setOnClickListener(MainActivity.main().toogleMenu);
        }
        else
        {
            _toggleButton.setVisibility(View.GONE);
        }

        RCButton _settingsButton = (RCButton) _actionView.findViewById(R.id.pdfview_button_settings);
        RCStyle.styleToolbarButton(_settingsButton, "tools_regular");
        _settingsButton.setOnClickListener(this);

        RCButton _backButton = (RCButton)_actionView.findViewById(R.id.pdfview_back);
        _backButton.setOnClickListener(this);

        _backButton.setImageVisibility(View.GONE);

        // This lambda replaces the listener set just above, so the back button calls closeView
        // directly instead of going through onClick.
        _backButton.setOnClickListener(v -> {
            closeView();
        });
        _backButton.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY));
        _backButton.setTextSizePx(((int)MainActivity.context().getResources().getDimension(R.dimen.toolbar_text_size_small)));
        _backButton.setText(R.string.pdfview_back);
    }

    /**
     * Only stores the ids; nothing is reloaded until the next fragmentCreate or createPSPDF.
     */
    public void setDocument(String _docId, int _articleId)
    {
        _articleDocId = _docId;
        this._articleId = _articleId;
    }

    /**
     * Can return null when no document object is registered for the current id.
     */
    public PdfDocManager.PdfDocPtr getDoc()
    {
        return PdfDocViews.getDocumentObject(_articleDocId);
    }

    /**
     * Restores saved state, stamps the read start time, resolves the file path through the cache
     * and creates the two runnables that onResume posts.
     */
    public void fragmentCreate(Bundle _savedInstanceState)
    {
        _terminatingPdf = false;

        try
        {
            if ( _savedInstanceState != null )
            {
                _articleDocId   =   _savedInstanceState.getString("_articleDocId");
                _viewId         =   _savedInstanceState.getString("_viewId");
                _articleId      =   _savedInstanceState.getInt("_articleId");
                _annotationMode =   _savedInstanceState.getInt("annotationMode");
                _lastSearchQuery =   _savedInstanceState.getString("lastSearchQuery");

                _matchViewShown = _savedInstanceState.containsKey("_matchViewShown") ? _savedInstanceState.getInt("_matchViewShown") : _matchViewShown;
                _matchViewMode  = _savedInstanceState.containsKey("_matchViewMode")  ? _savedInstanceState.getInt("_matchViewMode") : _matchViewMode;
                _matchViewType  = _savedInstanceState.containsKey("_matchViewType")  ? _savedInstanceState.getString("_matchViewType") : _matchViewType;
            }

            //get the time for this read stats
            _readTimeStart = System.currentTimeMillis()/1000;

            // A missing document closes the view on the UI thread and skips the runnable setup.
            if ( getDoc().doc == null )
            {
                MainActivity.main().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        closeView();
                    }
                });

                return;
            }

            _fileName   = getDoc().doc.filePath(_articleId);
            _fileName   = createPdfCache(_fileName);

            // Runnables are created once and reused, so repeated creates and resumes post the same
            // objects and removeCallbacks can find them.
            if ( _pdfRunnable == null )
            {
                _pdfRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        createPSPDF();
                    }
                };
            }

            if ( _barRunnable == null )
            {
                _barRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Only 0 (hidden by the user) keeps the panel closed. For 1 or -1 the
                        // state is reset to -1 so that showMatcherView's "!= 1" guard lets it show
                        // again; for example, a panel open before a rotation is restored as 1 and
                        // then reshown here.
                        if ( _matchViewShown != 1 && _matchViewShown != -1  )
                        {
                            if ( _hudVisible )
                                setHUDVisible(_hudVisible, true, -1);
                        }
                        else
                        {
                            // show the match view once the pdf viewer has been laid out
                            _matchViewShown = -1;

                            showMatcherView(false);
                            setHUDVisible(true, true, -1);
                        }
                    }
                };
            }

        }
        catch(Exception e)
        {
            MainActivity.sentryError(e);
        }
    }

    /**
     * Called when the PdfFragment has loaded its document; it records the page count and links the
     * thumbnail bar to the fragment.
     */
    @Override
    public void documentLoad(final PdfDocument _document)
    {
        super.documentLoad(_document);

        final PdfFragment _fragment = getPDFFragment();

        if ( _fragment == null )
            return;

        _pageCount = _document.getPageCount();

        // -- find the thumbnail bar
        if ( _thumbnailBar == null)
        {
            _thumbnailBar = (PdfThumbnailBar)MainActivity.main().findViewById(R.id.pdfview_thumbseekbar);
        }

        if ( _thumbnailBar != null )
        {
            // The bar's document listener is added once per fragment, and not at all when the
            // thumbnail mode setting equals 3.
            if ( _settingThumbMode != 3 && !_thumbListenerSet )
           {
                _fragment.addDocumentListener(_thumbnailBar.getDocumentListener());

			    _thumbListenerSet = true;
           }

            _thumbnailBar.setOnPageChangedListener(new PdfThumbnailBar.OnPageChangedListener() {
                @Override
                public void onPageChanged(PdfThumbnailBarController controller, int pageIndex) {
                    // The fragment is fetched again when the callback runs, since it may have been
                    // replaced after this listener was set.
                    final PdfFragment _fragment  =   getPDFFragment();

                    if ( _fragment == null )
                        return;

                    _fragment.setPageIndex(pageIndex);
                }
            });

            _thumbnailBar.setDocument(_document, _configuration);

            updateThumbnailBar();
        }
    }

	//configure the toolbar buttons for the matcher view
	private void configureActionBar(PdfDocObject _pdfObj)
	{
		// Shows only the matcher (actions), search, settings and back buttons, and hides the
		// supplements, list, share, annotation and favorite buttons. Nothing happens until the
		// fragment has a view and a toolbar.
		View _actionView = getView() != null ? getToolbarView() : null;

		if ( _actionView == null )
			return;

        _actionView.setVisibility(View.VISIBLE);

        setupReadOnlyMode();

		//supplements button
		RCButton _supplementsButton = (RCButton)_actionView.findViewById(R.id.pdfview_button_supplements);

		_supplementsButton.setVisibility(View.GONE);

		//list button
		RCButton _listButton = (RCButton)_actionView.findViewById(R.id.pdfview_button_list);

		if ( _listButton != null )
		    _listButton.setVisibility(View.GONE);

		//share button
		RCButton _shareButton = (RCButton)_actionView.findViewById(R.id.pdfview_button_share);
		_shareButton.setVisibility(View.GONE);

		//annotations button
		RCButton _annotButton = (RCButton)_actionView.findViewById(R.id.pdfview_button_annot);
		_annotButton.setVisibility(View.GONE);

		//favorite button
        RCButton  _favButton    =   (RCButton)_actionView.findViewById(R.id.pdfview_button_fav);
        _favButton.setVisibility(View.GONE);

		//actions button
        RCButton _actionsButton = (RCButton)_actionView.findViewById(R.id.pdfview_button_actions);

        RCStyle.styleToolbarButton(_actionsButton, "glasses_solid");
		_actionsButton.setOnClickListener(this);
		_actionsButton.setVisibility(View.VISIBLE);

        //search button
        RCButton _searchButton = (RCButton)_actionView.findViewById(R.id.pdfview_button_search);

        RCStyle.styleToolbarButton(_searchButton, "search_regular");
        _searchButton.setOnClickListener(this);

		RCButton _toggleButton = (RCButton) _actionView.findViewById(R.id.pdfview_menutoggle);

		if ( MainActivity.main().canOpenMenu() )
		{
            RCStyle.styleToolbarButton(_toggleButton, "menu3_regular");
            _toggleButton.setOnClickListener(MainActivity.main().toogleMenu);

		} else {

		    _toggleButton.setVisibility(View.GONE);
		}

		RCButton _settingsButton = (RCButton) _actionView.findViewById(R.id.pdfview_button_settings);
        RCStyle.styleToolbarButton(_settingsButton, "tools_regular", false);
        _settingsButton.setOnClickListener(this);

        RCButton _backButton = (RCButton)_actionView.findViewById(R.id.pdfview_back);
        _backButton.setOnClickListener(this);

        _backButton.setImageVisibility(View.GONE);

        // This lambda replaces the listener set just above, so back calls closeView directly.
        _backButton.setOnClickListener(v -> {
            closeView();
        });
        _backButton.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY));
        _backButton.setTextSizePx(((int)MainActivity.context().getResources().getDimension(R.dimen.toolbar_text_size_small)));
        _backButton.setText(R.string.pdfview_back);
	}

    // -------------------------------------------------------------------------------------------------------------------------------------------
    private void addMatcherView()
    {
        // Creates the matcher panel without showing it, and only when the document exists, no
        // panel exists yet and the activity layout contains pdf_matcher_view. The panel starts
        // from the saved matcher data, or from the document's default match data.
        MainActivity _main   =   MainActivity.main();
        PdfDocManager.PdfDocPtr _docPtr =   PdfDocViews.getDocumentObject(_articleDocId);
        PdfDocObject _docObj    =   _docPtr.doc;

        // create the matcher view, don't show it
        if ( _docObj != null && _matchView == null && _main.findViewById(R.id.pdf_matcher_view) != null )
        {
            RCJSONObject _data  =   _matcherData != null ? _matcherData : _docObj.defaultMatchData();

            MatcherDataView _matcherView    =   new MatcherDataView();

            _matcherView.setDocument(_data, _docPtr);
            _matcherView.setViewId(_viewId);

            _matchView  =   _matcherView;
        }
    }

    // -------------------------------------------------------------------------------------------------------------------------------------------
    public void showMatcherView(boolean _animate)
    {
        // The "!= 1" guard prevents a second show; the panel opens in the mode recorded by the
        // last hide or by the saved state.
        if ( _matchView == null )
            addMatcherView();

        if ( _matchView != null && _matchViewShown != 1 )
        {
            _matchViewShown =   1;

            _matchView.show(_animate, _matchViewMode, this);

            RCButton _button    =   (RCButton)getView().findViewById(R.id.pdfview_button_actions);

            if ( _button != null)
                RCStyle.styleToolbarButton(_button, "glasses_solid");
        }
    }

    // -------------------------------------------------------------------------------------------------------------------------------------------
    private void hideMatcherView(boolean _animate)
    {
        // Records the panel's data, mode and type on hide, so the next show and any saved state
        // reopen the panel as the user left it.
        if ( _matchView != null )
        {
            _matchViewShown =   0;

            _matchView.hide(_animate);

            _matcherData    =   _matchView.matcherData();
            _matchViewMode  =   _matchView.activeMode();
            _matchViewType  =   _matchView.activeType();

            RCButton _button = (RCButton) getView().findViewById(R.id.pdfview_button_actions);

            if (_button != null)
                RCStyle.styleToolbarButton(_button, "glasses_solid");
        }
    }

    // -------------------------------------------------------------------------------------------------------------------------------------------
    public void toggleMatcherView()
    {
        // Selections and popups are cleared before the panel opens so they cannot overlap it.
        if ( _matchView == null )
            addMatcherView();

        if ( _matchView == null )
            return;

        if ( _matchView.isHidden() )
        {
            // deselect any existing selected annotations
            clearSelection();

            hideMenus();

            showMatcherView(true);
        }
        else
        {
            hideMatcherView(true);
        }
    }

    //create the PSPDF objects
    public void createPSPDF()
    {
        //lock the cache object so we don't get any clean ups to happen
        PdfDocManager.defaultManager().lockCachedItem(_articleDocId);

        // The cache lock taken just above is released in releaseView. Without it the cached copy
        // could be cleaned up while it is open.
        PSPDFKitPreferences.get(getActivity()).setAnnotationCreator("pspdfkit");

        PdfDocManager.PdfDocPtr _docPtr =   getDoc();
        PdfDocObject _docObj    =   _docPtr != null ? _docPtr.doc : null;

        if ( _docObj != null )
        {
            // The cache path is resolved again here because the document's file may have changed
            // since fragmentCreate.
            _fileName = createPdfCache(_docObj.filePath(_articleId));

            File _file = new File(_fileName);

            if ( Helpers.fileExists(_fileName) )
            {
                PdfFragment _frag   = null;

                // Autosave is on only when the cached copy is open, and form editing is disabled.
                // The built-in text selection popup is also off, since handleSelectedText shows a
                // custom menu for selections. Night mode inverts the page colours, and zoom is
                // capped at 3x.
                PdfConfiguration.Builder _builder = new PdfConfiguration.Builder()
                        .scrollDirection(pdfScrollDir())
                        .layoutMode(pdfLayoutMode())
                        .autosaveEnabled(_enablePdfCache)
                        .scrollMode(pdfScrollMode())
                        .fitMode(pdfPageFit())
                        .undoEnabled(false)
                        .redoEnabled(false)
                        .disableCopyPaste()
                        .disableFormEditing()
                        .automaticallyGenerateLinks(false)
                        .setMultithreadedRenderingEnabled(true)
                        .textSelectionPopupToolbarEnabled(false)
                        .invertColors(_settingNightMode)
                        .maxZoomScale(3.0f);

                _configuration = _builder.build();

                _frag = PdfFragment.newInstance(Uri.fromFile(_file), _configuration);

                setFragment(_frag);
            }
        }
    }

    /**
     * Asks the document for its remaining rental interval. 0 closes the view; a positive value
     * shows the expiry banner and checks again in 60 s; a negative value shows nothing and stops
     * the checks.
     */
    private void startRentalWatch()
    {
        PdfDocManager.PdfDocPtr _docPtr =   PdfDocViews.getDocumentObject(_articleDocId);
        PdfDocObject _pdfObj   =   _docPtr != null ? _docPtr.doc : null;

        if ( _pdfObj == null )
            return;

        MainActivity activity = MainActivity.main();

        PdfDocObject _obj = _docPtr.doc;

        if ( _obj != null )
        {
            long _interval = _obj.rentalTime(0, false);

            if (PdfMatcherView.trialtesting)
            {
                if (PdfMatcherView.trialtest)
                    _interval = 0;

                PdfMatcherView.trialtest = true;
            }

            if ( _interval == 0 )
            {
                closeView();

                return;
            }

            if ( _interval > 0 )
            {
                // display a trial notification message if the article trial time has started.
                activity.findViewById(R.id.pdfview_rental).setVisibility(View.VISIBLE);

                TextView _label = (TextView)activity.findViewById(R.id.pdfview_rental_label);

                if (_label != null)
                {
                    String _str = Helpers.durationStringForInterval(_interval, 0, false);

                    if ( _str != null )
                    {
                        String _descFormat = MainActivity.main().getString(R.string.rental_expires);

                        // The label reads the rental_expires text, a space, and the formatted
                        // duration string for the remaining interval.
                        _label.setText(String.format(Locale.ENGLISH,"%s %s", _descFormat, _str));
                    }
                }

                //restart the rental watch
                Handler _handler = new Handler();

                _handler.postDelayed(() -> {
                    startRentalWatch();
                }, 60000);
            }
        }
    }


	/**
	 * close the pdf view
	 */
	public void closeView()
	{
        // _viewClosed makes this run only once. The root view is disabled so it takes no more
        // input while closing, the toolbar and page state are saved, and then the view is removed.
        if (_viewClosed)
		    return;

		_viewClosed =   true;

		View _rootView = MainActivity.main().findViewById(R.id.pdfview_main);

		if ( _rootView != null )
			_rootView.setEnabled(false);

        _annotationToolbarShown =   false;

        // save the annotation toolbar state
        saveViewState("_annotationToolbarShown",    _annotationToolbarShown);
        saveViewState("annotationMode",    _annotationMode);

        savePdfViewState();

		_terminatingPdf = true;

		// A supplement file (_articleId > 0) is popped off the view controller stack, while the
		// main article view is destroyed.
		if ( _articleId > 0 )
            MainActivity.main().popViewController(_viewId, true);
        else
            MainActivity.views().destroyView(_viewId, "");
	}

	@Override
	public boolean hideMenus()
	{
       // On the main thread the popups are closed right away, and the result tells whether
       // anything was open. From another thread the close is posted to the UI thread and false is
       // returned, because the outcome is not known yet.
       if ( Looper.myLooper() == Looper.getMainLooper() )
       {
           boolean _didHide = false;

           if (_textSelectMenu != null)
           {
               _textSelectMenu.close();
               _textSelectMenu = null;

               _didHide = true;
           }

           if ( _popupView != null )
           {
               _popupView.close();
               _popupView   =   null;

               _didHide =   true;
           }

           if ( _popupDialog != null )
           {
               _popupDialog.close();
               _popupDialog =   null;

               _didHide =   true;
           }

           return _didHide;
       }

       MainActivity.main().runOnUiThread(new Runnable()
       {
           @Override
           public void run()
           {
               if ( _textSelectMenu != null )
               {
                   _textSelectMenu.close();
                   _textSelectMenu = null;
               }

               if ( _popupView != null )
               {
                   _popupView.close();
                   _popupView   =   null;
               }

               if ( _popupDialog != null )
               {
                   _popupDialog.close();
                   _popupDialog =   null;
               }
           }
       });

       return false;
	}

	//handle the text selection
	@Override
	public void handleSelectedText(final TextSelection _selection, final float pos[], final float _startX, final float _startY )
	{
        // Opens the custom text menu for a selection, only when no annotation mode is active; the
        // menu is placed at pos[0], pos[1] cut to whole pixels.
        hideMenus();

		if ( MainActivity.isMainDestroyed() )
			return;

        final PdfMatcherView _view  =   this;

        MainActivity.main().runOnUiThread(() -> {
            if ( _annotationMode == -1 )
            {
                final PdfMatchTextMenuView _menu = new PdfMatchTextMenuView();
                final View _popups = MainActivity.main().findViewById(R.id.pdfview_main_popups);

                // Checked inside the UI runnable because the view can close between the post and
                // the run.
                if ( _popups == null || _selection == null || _view.viewClosed() )
                    return;

                _menu.show(_popups,  _view, (int) pos[0], (int) pos[1], _selection.pageIndex, pos, _selection.text);

                _textSelectMenu = _menu;
            }
        });
    }

    /**
     * Clears the listener's own selection state as well as the PdfFragment's selected annotations.
     */
    @Override
    public void clearSelection()
    {
        Helpers.log("sel", "clearSelection");

        if ( _pdfListener != null )
            _pdfListener.clearSelected();

        PdfFragment _frag = getPDFFragment();

        if ( _frag != null )
        {
            _frag.clearSelectedAnnotations();
        }
    }

	/**
	 * Keys mirror the ones restored in onViewCreated and fragmentCreate; matcher data is stored as
	 * a JSON string and left out when null.
	 */
	@Override
	public void onSaveInstanceState(Bundle _resultBundle)
	{
        _resultBundle.putString("_articleDocId",  _articleDocId);
        _resultBundle.putString("_viewId",  _viewId);
		_resultBundle.putInt("_articleId", _articleId);
		_resultBundle.putInt("annotationMode", _annotationMode);
		_resultBundle.putString("lastSearchQuery", _lastSearchQuery);

        _resultBundle.putInt("_matchViewShown",    _matchViewShown);
        _resultBundle.putInt("_matchViewMode",     _matchViewMode);
        _resultBundle.putString("_matchViewType",  _matchViewType);

        if ( _matcherData   !=  null )
            _resultBundle.putString("_matcherData", _matcherData.toString());

		super.onSaveInstanceState(_resultBundle);
	}

    /**
     * Keys combine the user id and the file's sha, so a user "u1" and a sha "abc" give the page
     * key "psdfview_u1_abc_page". Each value replaces a default only when present.
     */
    private void loadPdfViewState()
    {
        PdfDocManager.PdfDocPtr _docPtr =    PdfDocViews.getDocumentObject(_articleDocId);

        if ( _docPtr == null || _docPtr.doc == null )
            return;

        String _sha = _docPtr.doc.getDocumentFiles().shaFor(_articleId);

        String _pageKey = String.format(Locale.ENGLISH, "psdfview_%s_%s_page", Settings.Companion.getUserId(), _sha);
        String _zoomKey = String.format(Locale.ENGLISH, "psdfview_%s_%s_zoom", Settings.Companion.getUserId(), _sha);

        String _rLeftKey = String.format(Locale.ENGLISH, "psdfview_%s_%s_rect_l", Settings.Companion.getUserId(), _sha);
        String _rRightKey = String.format(Locale.ENGLISH, "psdfview_%s_%s_rect_r", Settings.Companion.getUserId(), _sha);
        String _rBottomKey = String.format(Locale.ENGLISH, "psdfview_%s_%s_rect_b", Settings.Companion.getUserId(), _sha);
        String _rTopKey = String.format(Locale.ENGLISH, "psdfview_%s_%s_rect_t", Settings.Companion.getUserId(), _sha);

        Settings _store = Settings.Companion.storage();

        int _pageNum = _store.getInteger(_pageKey, -1);

        if (_pageNum != -1)
            _defaultPageNum = _pageNum;

        // Float.MIN_VALUE is the "not stored" sentinel, so a stored value exactly equal to it
        // counts as missing.
        float _zoom = _store.getFloat(_zoomKey, Float.MIN_VALUE);

        if (_zoom != Float.MIN_VALUE)
            _defaultZoom = _zoom;

        RectF _rect = new RectF();
        int _rectCount = 0;

        // restore saved rect
        float _left = _store.getFloat(_rLeftKey, Float.MIN_VALUE);

        if (_left != Float.MIN_VALUE) {
            _rect.left = _left;
            _rectCount++;
        }

        float _right = _store.getFloat(_rRightKey, Float.MIN_VALUE);

        if (_right != Float.MIN_VALUE) {
            _rect.right = _right;
            _rectCount++;
        }

        float _bottom = _store.getFloat(_rBottomKey, Float.MIN_VALUE);

        if (_bottom != Float.MIN_VALUE) {
            _rect.bottom = _bottom;
            _rectCount++;
        }

        float _top = _store.getFloat(_rTopKey, Float.MIN_VALUE);

        if (_top != Float.MIN_VALUE) {
            _rect.top = _top;
            _rectCount++;
        }

        // The visible rect is used only when all four edges were found; a partial rect is ignored.
        if (_rectCount == 4)
            _defaultVisRect = _rect;
    }

	/**
	 * Always sets read-only mode; the matcher view has no editing path.
	 */
	void setupReadOnlyMode()
	{
		_enableReadOnlyMode = true;
	}

	/**
	 * Closes popups, then opens the reader settings popup 10 ms later and records it as _popupView
	 * so hideMenus can close it.
	 */
	private void onReadSettings()
	{
		this.hideMenus();

        final PdfMatcherView _view = this;

		new Handler().postDelayed(() -> {
            if ( MainActivity.isMainDestroyed() )
                return;

            final MainActivity _main    =   MainActivity.main();
            final PdfReaderSettings _readerSettings = new PdfReaderSettings();
            final View  _windowView = _main.findViewById(R.id.pdfview_main_popups);

            if ( _windowView != null )
            {
                _readerSettings.show(_windowView, _view);
                _popupView = _readerSettings;
            }
        }, 10);
	}

	//apply the state of the annotations to the doc object
	@Override
	public RCJSONObject setAnnotationData( Annotation _annot, int _pageIndex )
	{
        // Turns an annotation into JSON data for the document and stores it. Null comes back when
        // the document is missing, the file sha is empty, the annotation has no user info, or no
        // data could be built.
        PdfDocManager.PdfDocPtr _docPtr =   PdfDocViews.getDocumentObject(_articleDocId);

        if ( _docPtr == null || _docPtr.doc == null )
		    return null;

		String _sha = _docPtr.doc.shaFor(_articleId);

		// we return null if sha isn't valid
		if ( _sha == null || _sha.length() == 0 )
			return null;

		RCJSONObject _userInfo = PDFTools.getUserInfoForAnnotation(_annot);

		if ( _userInfo == null )
			return null;

        RCJSONObject    _ref    =   _userInfo.jsonObjectFor("reference");

        // workout the annot data
        int _annotType = PDFTools.getAnnotTypeInt(_annot);

        // Relies on a PdfFragment being present; this is reached with an annotation from the open
        // document.
        PdfDocument _document =  getPDFFragment().getDocument();

        RCJSONObject annotData = PDFTools.annotationDataFrom(_document, _annot, _pageIndex, _ref, _sha, _annotType, null, null);

		if ( annotData == null )
			return null;

        PDFTools.setUserInfo(annotData, null, null, _annotType, _annot);

        // After storing, the document is marked as having notes, and "item:updated" is sent with
        // its object id so other views refresh.
        _docPtr.doc.getDocumentAnnots().update(annotData);

        _docPtr.doc.setHasNotes(true);

        Notifications.defaultNot().notify("item:updated", _docPtr.doc.objectId, null);

        return annotData;
	}

   /**
    * Opens the search popup prefilled with the last query; a null argument keeps the previous
    * query.
    */
   public void tooglePdfSearch(String _lastSearch )
    {
        try
        {
            this.hideMenus();

            final MainActivity _main    =   MainActivity.main();

            if ( MainActivity.isMainDestroyed() )
                return;

            final ViewGroup _popContainer = (ViewGroup) _main.findViewById(R.id.pdfview_main_popups);
            final PdfSearchView _searchView = new PdfSearchView();

            if ( _lastSearch != null )
                _lastSearchQuery    =   _lastSearch;

            _searchView.show(_popContainer, this, _lastSearchQuery);

            _popupView = _searchView;
        }
        catch (Exception e)
        {
            MainActivity.sentryError(e);
        }
    }

    /**
     * The back button is not handled here because its lambda listener replaced this one.
     */
    @Override
	public void onClick(View v)
	{
	    int _id     =   v.getId();

        if ( _id == R.id.pdfview_button_settings )
		    this.onReadSettings();
		else if ( _id == R.id.pdfview_button_actions )
            toggleMatcherView();
	    else if ( _id == R.id.pdfview_button_search )
            tooglePdfSearch(null);
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public SearchResultHighlighter getHighlighter()
    {
        // Made once and reused, so the same highlighter can clear the results it shows.
        if ( _highlighter   !=  null )
            return _highlighter;

        _highlighter    =   new SearchResultHighlighter(MainActivity.main());

        return _highlighter;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void changeCurrentPage(int _pageIndex)
    {
        // Moving to a page through this method makes the next non-forced highlight removal keep
        // the highlights once.
        remsearchh =   false;

        PdfFragment _frag = getPDFFragment();

        if ( _frag == null )
            return;

        _frag.setPageIndex(_pageIndex);
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void removeSearchHighlights(boolean _all)
    {
        // Forced removal always clears. A non-forced call clears only when remsearchh is true, and
        // both paths set it back to true, so after changeCurrentPage just one non-forced call is
        // skipped.
        if ( _highlighter == null )
            return;

        if ( _all )
        {
            _highlighter.clearSearchResults();

            remsearchh =    true;
        }
        else
        {
            if (remsearchh)
                _highlighter.clearSearchResults();

            remsearchh =    true;
        }
    }

    //detach the current fragment, this will release any references we have hold of
    private void detachFragment()
    {
        // make sure we release and detach from the existing view!
        PdfFragment _oldFragment = getPDFFragment();

        // Detaches the listener, removes the thumbnail document listener and the fragment itself.
        // _pdfListener is then null until setFragment or onViewCreated makes a new one.
        if ( _oldFragment != null )
        {
            _pdfListener.detach(_oldFragment, true);

            _pdfListener = null;

            if ( _thumbnailBar  !=  null && _thumbListenerSet)
            {
                _oldFragment.removeDocumentListener(_thumbnailBar.getDocumentListener());

                _thumbListenerSet = false;
            }

            FragmentTransaction _trans = fragmentManager().beginTransaction();
            _trans.remove(_oldFragment);
            _trans.commitAllowingStateLoss();
        }

        if ( _thumbnailBar  !=  null )
            _thumbnailBar   =   null;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------
    protected String createPdfCache( String _originalPath )
    {
        // Returns the cached copy when it already exists or the copy succeeds, and sets
        // _enablePdfCache in that case. A missing original or a failed copy returns the original
        // path with caching off, and a missing original then makes createPSPDF skip creating the
        // fragment.
        _enablePdfCache  =   false;

        if ( Helpers.fileExists(_originalPath) )
        {
            String _cachedPath  =    PDFTools.cachedPath(_originalPath, _articleDocId);

            // first check if the cached file exists, if so just return it
            if ( Helpers.fileExists(_cachedPath) )
            {
                _enablePdfCache =   true;

                return _cachedPath;
            }

            // copy the file to the same location as the cache
            if ( Helpers.fileCopy(_originalPath, _cachedPath) )
            {
                _enablePdfCache =   true;

                return _cachedPath;
            }
        }

        return _originalPath;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void setLastSearch(String _lastSearch)
    {
        _lastSearchQuery    =   _lastSearch;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean isViewValid()
    {
        // The view counts as valid only when the document exists and its file for _articleId has a
        // non-empty sha.
        PdfDocManager.PdfDocPtr _pdfPtr =    PdfDocViews.getDocumentObject(_articleDocId);

        if ( _pdfPtr == null || _pdfPtr.doc == null )
            return false;

        String _sha = _pdfPtr.doc.shaFor(_articleId);

        return _sha != null && _sha.length() > 0;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void releaseView()
    {
        // Releases the cache lock taken in createPSPDF and saves the page position last.
        super.releaseView();

        // release the lock on this document!
        PdfDocManager.defaultManager().unlockCachedItem(_articleDocId);

        savePdfViewState();
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------
    private void onMetadataUpdate()
    {
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------
    public void findMatches( RCJSONObject _data )
    {
        // Runs the blocking match request on a new thread while the panel shows busy. Return code
        // 1 parses the response. -4 shows the general network message, and any other code shows
        // the internet error.
        if ( _matchView != null )
            _matchView.setBusy(true, false);

        Thread _thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                MatchRequest _request = MatchRequest.matchesFor(_data, null,5);

                int _startRet = _request.startBlocked();

                _matchView.setBusy(false, true);

                if ( _startRet == 1 )
                {
                    RCJSONObject _response = _request.responseJSONObject(true);

                    processMatchData(_response);
                }
                else if ( _startRet == -4 )
                {
                    String _message = MainActivity.main().getString(R.string.network_general_message);

                    _matchView.setMessage(_message, true, false);
                }
                else
                {
                    String _message = MainActivity.main().getString(R.string.register_internet_error);

                    _matchView.setMessage(_message, true, false);
                }
            }
        });

        _thread.start();
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------
    private void processMatchData( RCJSONObject _data )
    {
        // A null or empty response, or a missing or zero "total", shows the no-matches message;
        // otherwise the panel lists the results.
        if ( _data == null || _data.length() == 0 )
        {
            _matchView.setMessage(MainActivity.main().getString(R.string.match_message_none), false, false);

            return;
        }

        Integer _total  =   _data.numberForKey("total");

        if ( _total == null || _total.intValue() == 0 )
        {
            _matchView.setMessage(MainActivity.main().getString(R.string.match_message_none), false, false);

            return;
        }

        _matchView.showResults(_data);
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------
    public void applyMatch( RCJSONObject _matchData )
    {
        // Asks for confirmation, then applies the chosen match to the document object and, 500 ms
        // later, destroys the match view registered under the document's object id. Cancel only
        // dismisses the dialog.
        AlertDialog.Builder _builder = new AlertDialog.Builder(MainActivity.main());

        _builder.setTitle(R.string.match_apply);
        _builder.setMessage(R.string.match_applyinfo);

        _builder.setPositiveButton(R.string.detail_confirm, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                PdfDocManager.PdfDocPtr _docPtr    =  PdfDocViews.getDocumentObject(_articleDocId);

                if ( _docPtr != null && _docPtr.doc != null )
                {
                    _docPtr.doc.applyMatchData(_matchData, true);

                    Handler _handler = new Handler();

                    _handler.postDelayed(new Runnable() {
                       @Override
                        public void run() {
                            MainActivity.views().destroyMatchView(_docPtr.doc.objectId, "");
                        }
                    }, 500);
                }
            }
        });

        _builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        _builder.show();
    }
}
