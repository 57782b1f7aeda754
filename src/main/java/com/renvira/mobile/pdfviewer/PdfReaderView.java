/*
 * Hosts a PSPDFKit PdfFragment for one document file and layers toolbars, popups, an action panel,
 * annotation tools, search and AI assistant state on top of it. Lifecycle calls drive the flow:
 * onCreateView and onViewCreated read arguments and saved state, fragmentCreate prepares two
 * runnables, onResume posts the first to build the fragment through createPSPDF and setFragment,
 * and documentLoad creates the annotation provider, restores the page and posts the second to
 * restore the toolbars. Edits become PSPDFKit annotations plus JSON records built by PDFTools, are
 * marked by hasAnnotChanges and flushAnnotChanges, and are written out by flushAnnotsCache and
 * flushDocData on pause, close and release.
 */
package com.renvira.mobile.pdfviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationFlags;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.annotations.InkAnnotation;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.annotations.StampAnnotation;
import com.pspdfkit.annotations.StrikeOutAnnotation;
import com.pspdfkit.annotations.UnderlineAnnotation;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.datastructures.Range;
import com.pspdfkit.datastructures.TextSelection;
import com.pspdfkit.document.PdfBox;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.PdfDocumentLoader;
import com.pspdfkit.document.metadata.DocumentPdfMetadata;
import com.pspdfkit.document.sharing.DocumentSharingManager;
import com.pspdfkit.document.sharing.ShareAction;
import com.pspdfkit.document.sharing.SharingOptions;
import com.pspdfkit.preferences.PSPDFKitPreferences;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.PdfThumbnailBar;
import com.pspdfkit.ui.dialog.DocumentSharingDialog;
import com.pspdfkit.ui.dialog.DocumentSharingDialogConfiguration;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;
import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.ui.special_mode.manager.AnnotationManager;
import com.pspdfkit.ui.thumbnail.PdfThumbnailBarController;
import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.ItemAnnotationObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.document.PdfDocViews;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.metrics.RCMixpanel;
import com.renvira.mobile.misc.HelpOverlay;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.misc.StoredViewSession;
import com.renvira.mobile.pdfactionbar.PDFActionView;
import com.renvira.mobile.pdfcontrols.InlineAuthorMenuView;
import com.renvira.mobile.pdfcontrols.InlineFigureView;
import com.renvira.mobile.pdfcontrols.InlineReferencesView;
import com.renvira.mobile.pdfcontrols.PdfAddNoteMenuView;
import com.renvira.mobile.pdfcontrols.PdfAnnSelectMenuView;
import com.renvira.mobile.pdfcontrols.PdfAnnotationToolbar;
import com.renvira.mobile.pdfcontrols.PdfReaderSettings;
import com.renvira.mobile.pdfcontrols.PdfSearchView;
import com.renvira.mobile.pdfcontrols.PdfTextSelectMenuView;
import com.renvira.mobile.popups.InsertIntoList;
import com.renvira.mobile.protocol.AssistantLimitRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reader screen for one file of a document: _articleId 0 is the main file and any other value a
 * supplement, which changes which toolbar buttons appear and how closeView leaves. It is
 * registered as click listener for most toolbar buttons, and onClick dispatches on the view id.
 */
public class PdfReaderView extends PdfBaseView implements View.OnClickListener {

	/**
	 * Created and registered in onResume and unregistered and nulled in onPause, so a non-null
	 * value means a live registration for this document's broadcast action.
	 */
	private BroadcastReceiver _pdfReceiver = null;

	private PdfTextSelectMenuView _textSelectMenu = null;
	/**
	 * Carries _pdfRunnable and _barRunnable; onStop clears every callback and message on it, so
	 * both deferred steps are dropped if the screen stops before they run.
	 */
	Handler _handler = new Handler();
	/**
	 * The "params" bundle from the fragment arguments; documentLoad reads an "annotFocus" id from
	 * it to open the reader centred on that annotation.
	 */
	private Bundle _startParams;
	
	/**
	 * Each flag records that setupView(true) made a hidden toolbar button visible, so a later
	 * setupView(false) hides exactly those buttons again and leaves the ones that were already
	 * visible untouched.
	 */
	private boolean _helpOverlayResetSupp = false;
	private boolean _helpOverlayResetRefs = false;
	private boolean _helpOverlayResetHmod = false;
	private boolean _helpOverlayResetList = false;
	private boolean _helpOverlayResetFav = false;

	/**
	 * Created on the first successful limit check and then kept, including across saved instance
	 * state, so one reader session reuses the same id.
	 */
	private String _aiAssistantSessionId = null;
	private boolean _aiAssistantActive = false;
	private int _aiAssistantUsed = 0;
	/**
	 * Large default used until a limit request returns a value of zero or more, which then
	 * replaces it.
	 */
	private int _aiAssistantLimit = 1000000;
	private boolean _aiAssistantAvailable = false;
	/**
	 * Set only after a limit request succeeds; while true, updateAIAssistantState returns at once,
	 * and refreshAiAssistant clears it to force a new check.
	 */
	private boolean _aiAssistantActiveChecked = false;
	/**
	 * True while a limit request thread is running; updateAIAssistantState returns early while it
	 * is set, so requests never overlap.
	 */
	private boolean _aiAssistantReqStarted = false;
	
	/**
	 * Ids returned by Notifications.addFor; non-null means subscribed. onResume subscribes only
	 * where the id is null, and onDestroyView and onDestroy remove and null them, so re-entering
	 * the screen never double-subscribes.
	 */
	private String _notificationAnnots;
	private String _notificationReload;
	private String _notificationFocus;
	private String _notificationRemove;
	private String _notificationAiAssistant;
	/**
	 * Draws the selection overlay on the current fragment; setFragment creates a new one for each
	 * fragment and it is stopped when the fragment is removed.
	 */
	private PdfHighlighter _pdfHighlihter;
	/**
	 * Temporary rectangle highlight shown by flashRect after a focus jump and stopped by
	 * removeFlashView.
	 */
	private PdfHighlighter _annotationFlash;
	/**
	 * Built once in fragmentCreate; runs createPSPDF and is posted from onResume.
	 */
	Runnable _pdfRunnable = null;
	/**
	 * Built once in fragmentCreate; restores the annotation toolbar, action panel or HUD after
	 * documentLoad.
	 */
	Runnable _barRunnable = null;
	protected PdfAnnotationListener _annotListener;
	protected PdfReaderListener _pdfListener;
	protected boolean _enableReadOnlyMode = false;
	
	protected RCAnnotationProvider _annotProvider;
	/**
	 * -1 means no tool; pspdfStateFromMode maps 0 to highlight, 1 to underline, 2 to strikeout, 4
	 * to ink and 3 and 5 to no PSPDFKit tool.
	 */
	public int _annotationMode = -1;
	
	protected boolean _annotationToolbarShown = false;
	/**
	 * Set by onDestroy and closeView; the annotation-creating methods return null while it is
	 * true, and onViewCreated, fragmentCreate and onResume reset it.
	 */
	protected boolean _terminatingPdf = false;
	public PdfAnnotationToolbar _annotationToolbar = null;
	/**
	 * Written by createPdfCache: true only when the fragment will open the cached copy, and passed
	 * to autosaveEnabled in createPSPDF so only that copy is saved automatically.
	 */
	private boolean _enablePdfCache = false;
	
	/**
	 * Supplied by _annotListner when PSPDFKit enters or changes a creation mode; stays null until
	 * then, and every styling call checks for null first.
	 */
	private AnnotationCreationController _annotationCreationController = null;
	/**
	 * App-level undo history; PSPDFKit's own undo and redo are switched off in createPSPDF, and
	 * commands are recorded here around each add or remove.
	 */
	protected PdfUndoRedo _undoRedo = new PdfUndoRedo(this);
	PdfConfiguration _configuration;
	protected String _fileName;
	
	public PdfUndoRedo undoRedo() { return _undoRedo; }

	//=======================================================
	// Interface
	//=======================================================
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	/**
	 * Filled lazily by getDoc and reassigned in createPSPDF; may hold a pointer whose doc is null,
	 * which callers test.
	 */
	PdfDocManager.PdfDocPtr _docPtr = null;
	
	/**
	 * loadFromState runs before inflation so arguments and saved state are applied before
	 * onViewCreated reads them; the base class is told this is the reader variant.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
		loadFromState(savedInstanceState);
		super.isReaderView = true;
	    return inflater.inflate(R.layout.pdf_reader_view, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
    	// Fresh listeners for each created view; setFragment attaches _pdfListener to the
    	// fragment, and the mode methods switch _annotListener's notifications on and off.
    	_annotListener = new PdfAnnotationListener(this);
    	_pdfListener = new PdfReaderListener(this);
    	_terminatingPdf = false;
    	
   		// Keys match those written by onSaveInstanceState; for the optional keys containsKey keeps
   		// the argument or default value when the key was never stored.
   		if (savedInstanceState != null) {
    		_articleDocId = savedInstanceState.getString("_articleDocId");
    		_viewId = savedInstanceState.getString("_viewId");
    		_articleId = savedInstanceState.getInt("_articleId");
    		_annotationMode = savedInstanceState.getInt("annotationMode");
    		_lastSearchQuery = savedInstanceState.getString("lastSearchQuery");
    		_actionViewShown = savedInstanceState.containsKey("_actionViewShown") ? savedInstanceState.getInt("_actionViewShown") : _actionViewShown;
    		_actionViewPage = savedInstanceState.containsKey("_actionViewPage") ? savedInstanceState.getInt("_actionViewPage") : _actionViewPage;
    		_actionViewAnnotSortMode = savedInstanceState.containsKey("_actionViewAnnotSortMode") ? savedInstanceState.getInt("_actionViewAnnotSortMode") : _actionViewAnnotSortMode;
    		_actionViewAnnotSortAsc = savedInstanceState.containsKey("_actionViewAnnotSortAsc") ? savedInstanceState.getBoolean("_actionViewAnnotSortAsc") : _actionViewAnnotSortAsc;
    		_actionViewAnnotSearchStr = savedInstanceState.containsKey("_actionViewAnnotSearchStr") ? savedInstanceState.getString("_actionViewAnnotSearchStr") : _actionViewAnnotSearchStr;
    		_viewCountFlushed = savedInstanceState.containsKey("_viewCountFlushed") ? savedInstanceState.getBoolean("_viewCountFlushed") : _viewCountFlushed;
    		_aiAssistantSessionId = savedInstanceState.containsKey("_aiAssistantSessionId") ? savedInstanceState.getString("_aiAssistantSessionId") : _aiAssistantSessionId;
    		_aiAssistantActive = savedInstanceState.containsKey("_aiAssistantActive") ? savedInstanceState.getBoolean("_aiAssistantActive") : _aiAssistantActive;
    		_aiAssistantUsed = savedInstanceState.containsKey("_aiAssistantUsed") ? savedInstanceState.getInt("_aiAssistantUsed") : _aiAssistantUsed;
    		_aiAssistantLimit = savedInstanceState.containsKey("_aiAssistantLimit") ? savedInstanceState.getInt("_aiAssistantLimit") : _aiAssistantLimit;
    		_aiAssistantAvailable = savedInstanceState.containsKey("_aiAssistantAvailable") ? savedInstanceState.getBoolean("_aiAssistantAvailable") : _aiAssistantAvailable;
    		_aiAssistantActiveChecked = savedInstanceState.containsKey("_aiAssistantActiveChecked") ? savedInstanceState.getBoolean("_aiAssistantActiveChecked") : _aiAssistantActiveChecked;
    		
    		// The action panel's JSON state lives in StoredViewSession under the view id rather
    		// than in the Bundle; onSaveInstanceState stores it and deactivate resets it.
    		if (StoredViewSession.Companion.sessions().has(_viewId, "_actionViewState") == true) {
        		_actionViewState = (RCJSONObject)StoredViewSession.Companion.sessions().read(_viewId, "_actionViewState", new RCJSONObject());
    		}
    	}
    	
    	// Only with a known document id: getDoc has just cached the pointer in _docPtr, so _docPtr
    	// and docPtr name the same document here.
    	if (_articleDocId != null) {
    		PdfDocManager.PdfDocPtr docPtr = getDoc();
    		if (docPtr.doc != null) {
	    		_docPtr.doc.resetDocTag(4194304, false);
	    		docPtr.doc.getDocumentFiles();
	    		// Turns on the document's annotation cache for the life of the screen; onDestroy
	    		// turns it off again.
	    		docPtr.doc.getDocumentAnnots().setAnnotsCacheEnabled(true);
	    		configureActionBar(docPtr.doc);
	    		
	    		// The AI assistant check starts 500 ms after the view exists and runs its network
	    		// request on its own thread.
	    		new Handler().postDelayed(new Runnable(){  

		            @Override  
		          public void run() {  
		        		updateAIAssistantState();
		          }
		        }, 500);
    		}
    	}

    	// loadComponents may destroy the view when no document id is known; fragmentCreate then
    	// closes the view on the UI thread if the document is missing.
    	loadComponents(view);
    	
    	fragmentCreate(savedInstanceState);
	}
	
	@Override
	protected void loadFromState(Bundle savedInstanceState) {
		// Arguments override the current fields only for keys that are present; note that the
		// argument key "_docId" fills _articleDocId, while saved state uses "_articleDocId".
		Bundle args = getArguments();
		if (args != null) {
			_viewId = args.containsKey("_viewId") ? args.getString("_viewId") : _viewId;
			_articleId = args.containsKey("_articleId") ? args.getInt("_articleId") : _articleId;
			_articleDocId = args.containsKey("_docId") ? args.getString("_docId") : _articleDocId;
			_startParams = args.containsKey("params") ? args.getBundle("params") : null;
    		_annotationToolbarShown = args.containsKey("_annotationToolbarShown") ? args.getBoolean("_annotationToolbarShown") : _annotationToolbarShown;
    		_annotationMode = args.containsKey("annotationMode") ? args.getInt("annotationMode") : _annotationMode;
    		_actionViewShown = args.containsKey("_actionViewShown") ? args.getInt("_actionViewShown") : _actionViewShown;
    		_actionViewPage = args.containsKey("_actionViewPage") ? args.getInt("_actionViewPage") : _actionViewPage;
		}
		super.loadFromState(savedInstanceState);
	}
	
	/**
	 * Forwards onDetach to the PdfFragment directly, then detachFragment drops listeners, the
	 * thumbnail hook and the provider; any failure is reported through MainActivity.sentryError
	 * and the base detach still runs.
	 */
	public void onDetach() {
		try {
			PdfFragment pdfFragment = getPDFFragment();
			if (pdfFragment != null) {
				pdfFragment.onDetach();
				detachFragment();
			}
		} catch (Exception e) {
			MainActivity.sentryError(e);
		}
		super.onDetach();
	}

	public void onDestroyView() {
		// Unsubscribes every notification id; onDestroy repeats the same steps, and because each
		// id is nulled the second pass does nothing for ids already removed.
		if (_notificationAnnots != null) {
			Notifications.defaultNot().removeId(_notificationAnnots);
			_notificationAnnots = null;
		}
		if (_notificationReload != null) {
			Notifications.defaultNot().removeId(_notificationReload);
			_notificationReload = null;
		}
		if (_notificationRemove != null) {
			Notifications.defaultNot().removeId(_notificationRemove);
			_notificationRemove = null;
		}
		if (_notificationFocus != null) {
			Notifications.defaultNot().removeId(_notificationFocus);
			_notificationFocus = null;
		}
		if (_notificationAiAssistant != null) {
			Notifications.defaultNot().removeId(_notificationAiAssistant);
			_notificationAiAssistant = null;
		}
		
		try {
			PdfFragment pdfFragment = getPDFFragment();
			if (pdfFragment != null) {
				pdfFragment.onDestroyView();
			}
		} catch (Exception e) {
			MainActivity.sentryError(e);
		}
		// Each flag releases its rotation or lock setting once and is cleared so a second call
		// leaves the screen settings alone.
		if (_initialScreenRot) {
			Helpers.setScreenRotationLock(0, -1);
			_initialScreenRot = false;
		}
		if (_initialScreenLock) {
			Helpers.setScreenRotationLock(-1, 0);
			_initialScreenLock = false;
		}
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy()
	{
		 // Final teardown: unsubscribe, cancel the annotation provider, drop the pending
		 // runnables, mark the view as terminating and disable the annotation cache enabled in
		 // onViewCreated before forwarding onDestroy to the fragment.
		 if (_notificationAnnots != null) {
			Notifications.defaultNot().removeId(_notificationAnnots);
			_notificationAnnots = null;
		}
		if (_notificationReload != null) {
			Notifications.defaultNot().removeId(_notificationReload);
			_notificationReload = null;
		}
		if (_notificationRemove != null) {
			Notifications.defaultNot().removeId(_notificationRemove);
			_notificationRemove = null;
		}
		if (_notificationFocus != null) {
			Notifications.defaultNot().removeId(_notificationFocus);
			_notificationFocus = null;
		}
		if (_notificationAiAssistant != null) {
			Notifications.defaultNot().removeId(_notificationAiAssistant);
			_notificationAiAssistant = null;
		}
		 
		if (_annotProvider != null) {
  		 _annotProvider.cancel();
  	 	}
  	 
  	 	if (_handler != null && _pdfRunnable != null) {
  	 		_handler.removeCallbacks(_pdfRunnable);
  	 	}
  	 	if (_handler != null && _barRunnable != null) {
  	 		_handler.removeCallbacks(_barRunnable);
  	 	}
  	 	
  	 	_terminatingPdf = true;
  	 	PdfDocManager.PdfDocPtr docPtr = getDoc();
  	 	if (docPtr.doc != null) {
  	 		docPtr.doc.getDocumentAnnots().setAnnotsCacheEnabled(false);
  	 	}
  	 	try {
  	 		PdfFragment pdfFragment = getPDFFragment();
  	 		if (pdfFragment != null) {
  	 			pdfFragment.onDestroy();
  	 		}
  	 	} catch (Exception e) {
  	 		MainActivity.sentryError(e);
  	 	}

  	 	super.onDestroy();
	}
	    
    public void onConfigurationChanged(Configuration newConfig) {
    	// Closes every menu and popup before the base class applies the new configuration.
    	hideMenus();
    	super.onConfigurationChanged(newConfig);
    }
	    
	public void onStop() {
		 // Removing with a null token clears all pending callbacks and messages on _handler,
		 // including a createPSPDF or toolbar restore that has not run yet.
		 if (_handler != null) {
       		_handler.removeCallbacksAndMessages(null);
      	}	      	
		super.onStop();
	}
	
	/**
	 * The terminating flag is cleared before anything else so annotation methods work again after
	 * a pause.
	 */
	public void onResume() {
		_terminatingPdf = false;
		super.onResume();

		if (_pdfReceiver == null) {
			_pdfReceiver = new BroadcastReceiver()
			{
			      @Override
			      public void onReceive(Context context, Intent intent) {
			    	  try {
				    	  // Any broadcast on this document's action records the toolbar change
				    	  // time; only the "UpdateMetadata" type goes on to onMetadataUpdate.
				    	  _lastToolbarChange = System.currentTimeMillis();
				    	  String type = intent.getStringExtra("type");
						  if (type != null && type.equals("UpdateMetadata")) {
							  onMetadataUpdate();
						  }
			    	  } catch (Exception e) { MainActivity.sentryError(e); }
			      }
			};
			
	        // Action name is "pdf" followed by the document id, so a document id "abc" listens on
	        // "pdfabc" and receives only broadcasts for this document.
	        String broadcastPdf = "pdf" + _articleDocId;
	        LocalBroadcastManager.getInstance(MainActivity.main()).registerReceiver(_pdfReceiver, new IntentFilter(broadcastPdf));
		}
	        
	    // Read-only mode is refreshed before state restore and the rental check so toolbar setup
	    // later sees the current setting.
	    setupReadOnlyMode();
	   	loadPdfViewState();
	   	startRentalWatch();
	   	
	   	PdfDocManager.PdfDocPtr docPtr = getDoc();
	   	if (docPtr != null && docPtr.doc != null) {
    		String doi = docPtr.doc.getObjectValue("doi");
	  		if (doi != null && doi.length() > 0) {
	  			RCJSONObject info = new RCJSONObject();
	  			// Metrics distinguish opening the main file (_articleId 0) from opening a
	  			// supplement, and are only sent for documents with a DOI.
	  			if (_articleId == 0) info.putObject("open", true);
	  			else info.putObject("supplement", true);
  				docPtr.doc.metricsSession().updateWithData(info);
	  		}
	   		if (_notificationAnnots == null) {
	   			// Each subscription is filtered to this document's objectId; the "aiassistant:*"
	   			// pattern delivers both "aiassistant:limit" and "aiassistant:used", which
	   			// _notListener handles.
	   			_notificationAnnots = Notifications.defaultNot().addFor("annots:reload", new String[]{docPtr.doc.objectId}, _notListener);
	   		}
	   		if (_notificationReload == null) {
	   			_notificationReload = Notifications.defaultNot().addFor("item:updated", new String[]{docPtr.doc.objectId}, _notListener);
			}
	   		if (_notificationFocus == null) {
				_notificationFocus = Notifications.defaultNot().addFor("annots:focus", new String[]{docPtr.doc.objectId}, _notListener);
			}
	   		if (_notificationRemove == null) {
				_notificationRemove = Notifications.defaultNot().addFor("annots:remove", new String[]{docPtr.doc.objectId}, _notListener);
			}
	   		if (_notificationAiAssistant == null) {
				_notificationAiAssistant = Notifications.defaultNot().addFor("aiassistant:*", new String[]{docPtr.doc.objectId}, _notListener);
			}
	   	}
	   	
        // Keeps the soft keyboard hidden and the layout unresized while reading; onPause switches
        // back to ADJUST_PAN.
        MainActivity.main().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        
	 	if (_handler != null && _pdfRunnable != null) {
	 		// createPSPDF runs 10 ms later on _handler; fragmentCreate has built _pdfRunnable by
	 		// now because it runs in onViewCreated, which precedes onResume.
	 		_handler.postDelayed(_pdfRunnable, 10);
      	}
	 	MainActivity.main().setReadTime(_viewId);
	}

	public void onPause() {
		super.onPause();
		
		if (_actionView != null) {
			// The panel's page, sort and search values are copied into fields so
			// onSaveInstanceState and the next showActionView can restore them.
			_actionViewPage = _actionView.currentPage();
			_actionViewAnnotSortMode = _actionView.annotSortMode;
			_actionViewAnnotSortAsc = _actionView.annotSortAsc;
			_actionViewAnnotSearchStr = _actionView.annotSearchStr;
			_actionView.hide(false);
		}
	
		if (_pdfReceiver != null) {
			LocalBroadcastManager.getInstance(MainActivity.main()).unregisterReceiver(_pdfReceiver);
			_pdfReceiver = null;
		}
		
		hideMenus();
		// hideActionView sets _actionViewShown to 0, so the value is saved and put back; the
		// stored 1 then lets _barRunnable reopen the panel after the fragment is rebuilt.
		int actionViewShown = _actionViewShown;
		hideActionView(false);
		_actionViewShown = actionViewShown;
		
		// The view state is saved first, then flushAnnotsCache pushes pending provider changes
		// before flushDocData flushes annotation data and saves the document when its tag changed.
		savePdfViewState();
		flushAnnotsCache();
		flushDocData();
		MainActivity.main().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	public boolean onKeyBack() {
		// A disabled view swallows Back without closing: createPSPDF disables the view until
		// documentLoad enables it. The method returns true on every path.
		if (getView() != null) {
			if (getView().isEnabled() == false) return true;
		}
		closeView();
	    return true;
	}
	
	/**
	 * Rental test switches: with trialtesting set, the first startRentalWatch call passes through
	 * and sets trialtest, and every later call forces the remaining time to zero, which closes the
	 * view.
	 */
	static boolean trialtesting = false;
	static boolean trialtest = false;

	//=======================================================
	// Document Handlers
	//=======================================================
	
	@Override
	protected void setFragment(PdfFragment fragment) {
		// The outgoing fragment leaves any active mode, stops annotation notifications, loses the
		// reader listener and, when it was added, the thumbnail bar's document listener.
		PdfFragment pdfFragment = getPDFFragment();
		
		if (pdfFragment != null) {
			pdfFragment.exitCurrentlyActiveMode();
			if (_annotListener != null) 
				_annotListener.setEnabledAnnotsNot(false);
			if (_pdfListener != null) 
				_pdfListener.detach(pdfFragment, true);
			
			if (_thumbnailBar != null && _thumbListenerSet == true && _settingThumbMode != 3) {
				pdfFragment.removeDocumentListener(_thumbnailBar.getDocumentListener());
				_thumbListenerSet = false;
			}
		}
		
		// The thumbnail bar is looked up again in the activity each time so it is never bound to a
		// bar from an earlier layout.
		if (_thumbnailBar != null) {
			_thumbnailBar = null;
		}
		if (_thumbnailBar == null) {
			_thumbnailBar  = (PdfThumbnailBar)MainActivity.main().findViewById(R.id.pdfview_thumbseekbar);
			updateThumbnailBar();
		}
		
		if (fragment != null) {
			// commitAllowingStateLoss lets the swap happen even after state was saved; the new
			// fragment gets the reader listener and its own selection highlighter.
			FragmentTransaction transaction = fragmentManager().beginTransaction();
			transaction.replace(R.id.pdfviewctrl, fragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
			transaction.commitAllowingStateLoss();
			
			if (_pdfListener == null)
				_pdfListener = new PdfReaderListener(this);
			_pdfListener.attach(fragment, true);
			_pdfHighlihter = new PdfHighlighter(this, fragment);
		} else if (fragment == null && pdfFragment != null) {
			if (_pdfHighlihter != null) {
				_pdfHighlihter.stop();
				_pdfHighlihter = null;
			}
			FragmentTransaction transaction = fragmentManager().beginTransaction();
			transaction.remove(pdfFragment);
			transaction.commitAllowingStateLoss();
		}
	}
	
	@Override
	protected void deactivate() {
		// Leaving the view for good drops its undo history and its stored action panel state, both
		// keyed by the view id.
		super.deactivate();
		_undoRedo.pdfUndoManager().clear(_viewId);
		StoredViewSession.Companion.sessions().reset(_viewId, "_actionViewState");
	}
	
	@Override
	public void loadComponents(View view) {
		super.loadComponents(view);

		// Without a document id there is nothing to show, so the view is destroyed right away.
		if (_articleDocId == null) {
			MainActivity.views().destroyView(_viewId, "");
			return;
		}
		
		setupReadOnlyMode();
	}
	
	public PdfDocManager.PdfDocPtr getDoc() {
		// The first call resolves the pointer through PdfDocViews and caches it; later calls
		// return the cached pointer even if its doc became null.
		if (_docPtr != null) return _docPtr;
		_docPtr = PdfDocViews.getDocumentObject(_articleDocId);
		return _docPtr;
	}
	
	public void fragmentCreate(Bundle savedInstanceState) {
    	// Repeats the saved-state restore of onViewCreated and additionally reloads the undo
    	// history stored for this view id.
    	_terminatingPdf = false;

	    try {
	    	if (savedInstanceState != null) {
	    		_articleDocId = savedInstanceState.getString("_articleDocId");
	    		_viewId = savedInstanceState.getString("_viewId");
	    		_articleId = savedInstanceState.getInt("_articleId");
	    		_annotationMode = savedInstanceState.getInt("annotationMode");
	    		_lastSearchQuery = savedInstanceState.getString("lastSearchQuery");
	    		_actionViewShown = savedInstanceState.containsKey("_actionViewShown") ? savedInstanceState.getInt("_actionViewShown") : _actionViewShown;
	    		_actionViewPage = savedInstanceState.containsKey("_actionViewPage") ? savedInstanceState.getInt("_actionViewPage") : _actionViewPage;
	    		_actionViewAnnotSortMode = savedInstanceState.containsKey("_actionViewAnnotSortMode") ? savedInstanceState.getInt("_actionViewAnnotSortMode") : _actionViewAnnotSortMode;
	    		_actionViewAnnotSortAsc = savedInstanceState.containsKey("_actionViewAnnotSortAsc") ? savedInstanceState.getBoolean("_actionViewAnnotSortAsc") : _actionViewAnnotSortAsc;
	    		_actionViewAnnotSearchStr = savedInstanceState.containsKey("_actionViewAnnotSearchStr") ? savedInstanceState.getString("_actionViewAnnotSearchStr") : _actionViewAnnotSearchStr;
	    		_undoRedo.pdfUndoManager().deserialize(_viewId);
	    	}
	    	
	    	PdfDocManager.PdfDocPtr docPtr = getDoc();
	    	// A missing document closes the view on the UI thread instead of building a reader for
	    	// it.
	    	if (docPtr.doc == null) {
				Runnable closeRun = new Runnable() {
				      @Override
				      public void run() {
				    	  closeView();
				      }
				};
				MainActivity.main().runOnUiThread(closeRun);
				return;
	    	}
	    	
	    	String path;
	    	path = docPtr.doc.filePath(_articleId);
			_fileName = path;
			// Resolves to the cached copy when one exists or can be made; createPSPDF computes the
			// same path again when it runs.
			_fileName = createPdfCache(_fileName);

			if (_pdfRunnable == null) {
				_pdfRunnable = new Runnable(){
		   		    @Override
		   		    public void run() {
		   		    	createPSPDF();
		   		    }
		   		};
	    	}
			if (_barRunnable == null) {
				// Restores only one surface, in priority order: the annotation toolbar if it was
				// shown, else the action panel if _actionViewShown is 1, else the HUD if it was
				// visible.
				_barRunnable = new Runnable(){
		   		    @Override
		   		    public void run() {
		   		    	if (_annotationToolbarShown == true) {
		   		    		toggleAnnotationBar();
		   		    		setHUDVisible(true, true, -1);
		   		    	} else if (_actionViewShown == 1) {
		   		    		showActionView(false);
		   		    		setHUDVisible(true, true, -1);
		   		    	} else if (_hudVisible == true) {
		   		    		setHUDVisible(_hudVisible, true, -1);
		   		    	}
		   		    }
		   		};
	    	}
	    }
	    catch (Exception e)
	    {
	    	MainActivity.sentryError(e);
	    }		
	}
	
	@Override
	public void documentLoad(PdfDocument document) {
		// Runs once the fragment has loaded the PDF: re-enables the view, creates the annotation
		// provider, then chooses where to start.
		super.documentLoad(document);
		
		View view = getView();
		if (view != null) {
			view.setEnabled(true);
		} else return;
		
		createAnnotationProvider(document);
		PdfFragment pdfFragment = getPDFFragment();
		if (pdfFragment == null) return;

		_pageCount = document.getPageCount();
		
		String annotId;
		// Three start cases: an annotFocus id jumps to that annotation; otherwise a restored
		// visible rect with page in range opens that page, for example page 4 gives
		// setPageIndex(4) and queues page 4; otherwise page 0 with the HUD toggled.
		if (_startParams != null && _startParams.containsKey("annotFocus")
				&& (annotId = _startParams.getString("annotFocus")) != null && annotId.length() > 0) {
			focusToAnnot(annotId);
			toogleHudElements(1, false, true);
			_annotProvider.queue(0, 2, document);
		} else if (_defaultVisRect != null && _defaultPageNum >= 0 && _defaultPageNum <= _pageCount) {
			pdfFragment.setPageIndex(_defaultPageNum);
			_annotProvider.queue(_defaultPageNum, 2, document);
		} else {
			toogleHudElements(1, false, true);
			_annotProvider.queue(0, 2, document);
		}
		
		// Active thumbnail bar
		if (_thumbnailBar == null) {
			_thumbnailBar = (PdfThumbnailBar)view.findViewById(R.id.pdfview_thumbseekbar);
		}
		if (_thumbnailBar != null) {
			_thumbnailBar.setDocument(document, _configuration);
			// The document listener is added once, guarded by _thumbListenerSet, and setFragment
			// or detachFragment removes it with the same guard.
			if (_settingThumbMode != 3 && _thumbListenerSet == false) {
				pdfFragment.addDocumentListener(_thumbnailBar.getDocumentListener());
				_thumbListenerSet = true;
			}
	    	_thumbnailBar.setOnPageChangedListener(new PdfThumbnailBar.OnPageChangedListener() {
	    		  @Override
	    		  public void onPageChanged(PdfThumbnailBarController controller, int newIndex) {
	    			 PdfFragment pdfFragment = getPDFFragment();
	    			 if (pdfFragment == null) return;
	    			 pdfFragment.setPageIndex(newIndex);
	    		  }
	    	});
		}
		
		updateThumbnailBar();
		
		// The help overlay appears 500 ms after load, only when enabled for the "pdf" screen.
		if (HelpOverlay.defaultOverlay().enabled("pdf") == true) {
			new Handler().postDelayed(new Runnable(){ 
	            @Override  
	            public void run() {  
	            	HelpOverlay.defaultOverlay().showCurrent(false);
	            }
	        }, 500);
		}
		
		// _barRunnable waits 400 ms after load before restoring the toolbar state.
		if (_handler != null && _barRunnable != null) {
	 		_handler.postDelayed(_barRunnable, 400);
	 	}
	}

	private boolean hasActions(PdfDocObject doc) {
		// Counts reasons to show the actions button: references, a DOI, a PMID, a note or editable
		// mode. Any one is enough, so with read-only mode off the result is true whenever the view
		// exists.
		int count = 0;
		if (getView() == null) return false;

		RCJSONArray references = doc.getDocumentMetadata().getObjectJSONArray("references");
		if (references != null && references.length() > 0) count++;
		String doi = doc.getObjectValue("doi");
		String pmid = doc.getObjectValue("pmid");
		if (doi != null && doi.length() > 0) count++;
		if (pmid != null && pmid.length() > 0) count++;
		if (doc.hasNote() == true) count++;
		if (_enableReadOnlyMode == false) count++;
		return count > 0;
	}
	
	//=======================================================
	// Toolbar and buttons
	//=======================================================

	private void setActionBarVisibility() {
		// All three toolbars are hidden first, then exactly one is shown when the HUD is visible:
		// the tablet bar, or on phones the bar for the current stage.
		View view = getView();
		if (view == null) return;
		LinearLayout layout = (LinearLayout)view.findViewById(R.id.pdfview_toolbar_tablet);
    	LinearLayout layout1 = (LinearLayout)view.findViewById(R.id.pdfview_toolbar_phone1);
    	LinearLayout layout2 = (LinearLayout)view.findViewById(R.id.pdfview_toolbar_phone2);

		layout.setVisibility(View.GONE);
		layout1.setVisibility(View.GONE);
		layout2.setVisibility(View.GONE);
		
		if (_hudVisible == false) return;
    	if (MainActivity.isTablet == true) {
    		layout.setVisibility(View.VISIBLE);
    	} else {
    		if (_toolbarFirstStage == true) {
    			layout1.setVisibility(View.VISIBLE);
    		} else {
    			layout2.setVisibility(View.VISIBLE);
    		}
    	}
	}
	
	private void configureActionBar(PdfDocObject doc) {
		// Picks the builder for the visible toolbar; phones have two stages swapped by the toolbar
		// toggle buttons.
		if (getView() == null) return;
		if (doc == null) return;
		setActionBarVisibility();
		
    	if (MainActivity.isTablet == true) {
    		configureActionBarTablet(doc);
    	} else {
    		if (_toolbarFirstStage == true) {
    			configureActionBarPhoneFirst(doc);
    		} else {
    			configureActionBarPhoneSecond(doc);
    		}
    	}
	}
	
	private void configureActionBarPhoneFirst(PdfDocObject doc) {
		// First phone stage: menu, settings, back, supplements, AI assistant, actions and the
		// toggle to the second stage.
		View view = getView();
		if (view == null) return;
		
  		LinearLayout layout = (LinearLayout)view.findViewById(R.id.pdfview_toolbar_phone1);
  		if (layout == null) return;
  		
		// Hamburger menu button
  		RCButton button = (RCButton)layout.findViewById(R.id.pdfview_menutoggle);
  		if (MainActivity.main().canOpenMenu() == true) {
  			RCStyle.styleToolbarButton(button, "menu3_regular");
	    	button.setOnClickListener(MainActivity.main().toogleMenu);
  		} else {
  			button.setVisibility(View.GONE);
  		}
  		
  		// Settings
  		button = (RCButton)layout.findViewById(R.id.pdfview_button_settings);
		RCStyle.styleToolbarButton(button, "tools_regular", false);
		button.setOnClickListener(this);

		// Close button
		button = (RCButton)layout.findViewById(R.id.pdfview_back);
	    // The second setOnClickListener below replaces this one, so tapping Back calls closeView
	    // directly rather than going through onClick.
	    button.setOnClickListener(this);
	    button.setImageVisibility(View.GONE);

	    button.setOnClickListener(new View.OnClickListener() {  
	          @Override  
	          public void onClick(View view) {  
	        	  closeView();
	          }
	    });
	    
	    button.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY));
	    button.setTextSizePx((int)MainActivity.context().getResources().getDimension(R.dimen.toolbar_text_size_small));
	    button.setText(R.string.pdfview_back);
	    
		// Supplements appear only on the main file with more than one file; for example filesCount
		// 3 and _articleId 0 shows the button, filesCount 1 hides it.
		int filesCount = doc.filesCount();
		setupReadOnlyMode();
		
  		RCButton supp = (RCButton)layout.findViewById(R.id.pdfview_button_supplements);
  		supp.setVisibility(View.GONE);
  		RCStyle.styleToolbarButton(supp, "supplement_regular", false);
  		if (_articleId != 0 || filesCount <= 1) {
  		} else {
	  		supp.setVisibility(View.VISIBLE);
	  		supp.setOnClickListener(this);	
  		}
	  	supp = (RCButton)layout.findViewById(R.id.pdfview_button_aiassistant);
  		supp.setVisibility(View.GONE);
  		// The AI button stays hidden unless updateAIAssistantState has marked the assistant
  		// active; that method reconfigures the toolbar when its check ends.
  		RCStyle.styleToolbarButtonPlain(supp, "aiassistant_color");
  		if (_aiAssistantActive == false) {
  		} else {
	  		supp.setVisibility(View.VISIBLE);
	  		supp.setOnClickListener(this);	
  		}

		RCButton list = (RCButton)layout.findViewById(R.id.pdfview_button_actions);
		RCStyle.styleToolbarButton(list, "menu_regular");
	  	list.setOnClickListener(this);
  		
  	  	list.setVisibility(hasActions(doc) == true ? View.VISIBLE : View.GONE);
  	  	
  		button = (RCButton)layout.findViewById(R.id.pdfview_button_toolbar_toogle1);
		RCStyle.styleToolbarButton(button, "left_regular");
		button.setOnClickListener(this);
	}
	
	private void configureActionBarPhoneSecond(PdfDocObject doc) {
		// Second phone stage: list, share and actions exist only on the main file, share is also
		// hidden in read-only mode or when the user may not share.
		View view = getView();
		if (view == null) return;

		LinearLayout layout = (LinearLayout)view.findViewById(R.id.pdfview_toolbar_phone2);
		if (layout == null) return;

		// Hamburger menu button
  		RCButton button = (RCButton)layout.findViewById(R.id.pdfview_menutoggle);
  		if (MainActivity.main().canOpenMenu() == true) {
  			RCStyle.styleToolbarButton(button, "menu3_regular");
	    	button.setOnClickListener(MainActivity.main().toogleMenu);
  		} else {
  			button.setVisibility(View.GONE);
  		}
  		
  	  	button = (RCButton)layout.findViewById(R.id.pdfview_button_toolbar_toogle2);
  	  	RCStyle.styleToolbarButton(button, "right_regular");
  	  	button.setOnClickListener(this);

  	  	if (_articleId == 0) {	
  	  	
		  	button = (RCButton)layout.findViewById(R.id.pdfview_button_list);
			RCStyle.styleToolbarButton(button, "list_solid");
		  	button.setOnClickListener(this);
		  	button.setVisibility(View.VISIBLE);
	  		
		  	button = (RCButton)layout.findViewById(R.id.pdfview_button_share);
			RCStyle.styleToolbarButton(button, "share_regular");
		  	button.setOnClickListener(this);
		  	button.setVisibility(_enableReadOnlyMode ? View.GONE : View.VISIBLE);
		  	
		  	if (Settings.Companion.userSupportsSharing() == false) {
		  		button.setVisibility(View.GONE);
		  	}
		  	
		  	button = (RCButton)layout.findViewById(R.id.pdfview_button_actions);
			RCStyle.styleToolbarButton(button, "menu_regular");
		  	button.setOnClickListener(this);
		  	button.setVisibility(hasActions(doc) ? View.VISIBLE : View.GONE);
	  		
	  	} else {
	  		RCButton btnList = (RCButton)layout.findViewById(R.id.pdfview_button_list);
			btnList.setVisibility(View.GONE);
			btnList = (RCButton)layout.findViewById(R.id.pdfview_button_actions);
			btnList.setVisibility(View.GONE);
	  	}
  	  	
		// Search is available on every file, including supplements.
		button = (RCButton)layout.findViewById(R.id.pdfview_button_search);
		RCStyle.styleToolbarButton(button, "search_regular");
		button.setOnClickListener(this);
		
		button = (RCButton)layout.findViewById(R.id.pdfview_button_fav);
		button.setOnClickListener(this);

	  	// The favourite flag is shown only on the main file and only outside read-only mode;
	  	// setupFavorite picks the filled or outline icon.
	  	if (_articleId == 0) {	
		  	button.setVisibility(_enableReadOnlyMode ? View.GONE : View.VISIBLE);
		  	setupFavorite(layout);
	  	} else {
	  		button.setVisibility(View.GONE);
	  	}
  	  	
	  	// The share button is styled and wired again here without changing the visibility decided
	  	// above.
	  	button = (RCButton)layout.findViewById(R.id.pdfview_button_share);
		RCStyle.styleToolbarButton(button, "share_regular");
		button.setOnClickListener(this);
		
		// The annotation button is drawn as active while the annotation toolbar is shown and
		// hidden entirely in read-only mode.
		button = (RCButton)layout.findViewById(R.id.pdfview_button_annot);
  		button.setOnClickListener(this);
  		RCStyle.styleToolbarButton(button, "annot_regular", _annotationToolbarShown);
  		button.setVisibility(_enableReadOnlyMode == false ? View.VISIBLE : View.GONE);
		
		return;
	}

	/**
	 * Tablet bar combines both phone stages in one row, using the same visibility rules for
	 * supplements, list, share, actions, favourite, annotation and AI buttons.
	 */
	private void configureActionBarTablet(PdfDocObject doc) {
		View view = getView();
		if (view == null) return;

		LinearLayout layout = (LinearLayout)view.findViewById(R.id.pdfview_toolbar_tablet);
		if (layout == null) return;
		
		RCButton button;
		
		// Hamburger menu button
		button = (RCButton)layout.findViewById(R.id.pdfview_menutoggle);
  		if (MainActivity.main().canOpenMenu() == true) {
  			RCStyle.styleToolbarButton(button, "menu3_regular");
	    	button.setOnClickListener(MainActivity.main().toogleMenu);
  		} else {
  			button.setVisibility(View.GONE);
  		}
		
  		// Settings
 		button = (RCButton)layout.findViewById(R.id.pdfview_button_settings);
		RCStyle.styleToolbarButton(button, "tools_regular", false);
		button.setOnClickListener(this);

		// Close button
		button = (RCButton)layout.findViewById(R.id.pdfview_back);
	    button.setOnClickListener(this);
	    button.setImageVisibility(View.GONE);

	    button.setOnClickListener(new View.OnClickListener() {  
	          @Override  
	          public void onClick(View view) {  
	        	  closeView();
	          }
	    });
	    
	    button.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY));
	    button.setTextSizePx((int)MainActivity.context().getResources().getDimension(R.dimen.toolbar_text_size_small));
	    button.setText(R.string.pdfview_back);
	    
		int filesCount = doc.filesCount();
		setupReadOnlyMode();
		
	  	button = (RCButton)layout.findViewById(R.id.pdfview_button_supplements);
  		button.setVisibility(View.GONE);
  		RCStyle.styleToolbarButton(button, "supplement_regular", false);
  		
	  	if (_articleId == 0) {	
		  	if (filesCount <= 1) {
		  	} else {
			  	button.setVisibility(View.VISIBLE);
			  	button.setOnClickListener(this);		
		  	}
	  		
		  	RCButton list = (RCButton)layout.findViewById(R.id.pdfview_button_list);
			RCStyle.styleToolbarButton(list, "list_solid");
		  	list.setOnClickListener(this);
		  	list.setVisibility(View.VISIBLE);
	  		
		  	RCButton share = (RCButton)layout.findViewById(R.id.pdfview_button_share);
			RCStyle.styleToolbarButton(share, "share_regular");
		  	share.setOnClickListener(this);
		  	share.setVisibility(_enableReadOnlyMode ? View.GONE : View.VISIBLE);
		  	
		  	if (Settings.Companion.userSupportsSharing() == false) {
		  		share.setVisibility(View.GONE);
		  	}
		  	
		  	RCButton list2 = (RCButton)layout.findViewById(R.id.pdfview_button_actions);
			RCStyle.styleToolbarButton(list2, "menu_regular");
		  	list2.setOnClickListener(this);
		  	list2.setVisibility(hasActions(doc) ? View.VISIBLE : View.GONE);
	  	} else {
	  		RCButton btnList = (RCButton)layout.findViewById(R.id.pdfview_button_list);
			btnList.setVisibility(View.GONE);
			btnList = (RCButton)layout.findViewById(R.id.pdfview_button_actions);
			btnList.setVisibility(View.GONE);
	  	}
  	  	
		button = (RCButton)layout.findViewById(R.id.pdfview_button_search);
		RCStyle.styleToolbarButton(button, "search_regular");
		button.setOnClickListener(this);
		
		button = (RCButton)layout.findViewById(R.id.pdfview_button_fav);
		button.setOnClickListener(this);

	  	if (_articleId == 0) {	
		  	button.setVisibility(_enableReadOnlyMode ? View.GONE : View.VISIBLE);
		  	setupFavorite(layout);
	  	} else {
	  		button.setVisibility(View.GONE);
	  	}
  	  	
	  	button = (RCButton)layout.findViewById(R.id.pdfview_button_share);
		RCStyle.styleToolbarButton(button, "share_regular");
		button.setOnClickListener(this);
		
		button = (RCButton)layout.findViewById(R.id.pdfview_button_annot);
  		button.setOnClickListener(this);
  		RCStyle.styleToolbarButton(button, "annot_regular", _annotationToolbarShown);
  		button.setVisibility(_enableReadOnlyMode == false ? View.VISIBLE : View.GONE);
  		
  		button = (RCButton)layout.findViewById(R.id.pdfview_button_aiassistant);
  		button.setVisibility(View.GONE);
  		RCStyle.styleToolbarButtonPlain(button, "aiassistant_color");
  		if (_aiAssistantActive == false) {
  	  	} else {
	  		button.setVisibility(View.VISIBLE);
	  		button.setOnClickListener(this);	
  		}
	}

	private void addActionView() {
		// Creates the action panel lazily once a view, a document and the panel container exist,
		// loading the state kept in _actionViewState; an existing panel is reused.
		View view = getView();
		
		if (view == null) return;
		PdfDocManager.PdfDocPtr docPtr = getDoc();
		if (docPtr.doc == null) return;
		
		if (_actionView != null) return;
		View actionView = view.findViewById(R.id.pdf_action_view);
		if (actionView == null) return;
			
		PDFActionView actionViewObj = new PDFActionView();
		actionViewObj.setDocument(docPtr, _articleId);
		actionViewObj.setViewId(_viewId);
		actionViewObj.loadState(_actionViewState);
		_actionView = actionViewObj;
	}
	
	private void showActionView(boolean animated) {
		// Needs the toolbar view for the button highlight; returns without showing anything when
		// the panel cannot be created.
		View layout = getToolbarView();
		if (layout == null) return;

		if (_actionView == null) {
			addActionView();
		}
		if (_actionView == null) {
			return;
		}
		// The saved sort, search and selected annotation are pushed into the panel before it is
		// shown, so it opens as it was left.
		_actionViewShown = 1;
		_actionView.annotSortMode = _actionViewAnnotSortMode;
		_actionView.annotSortAsc = _actionViewAnnotSortAsc;
		_actionView.setActiveAnnotation(_selectedAnnotationLast);
		_actionView.updateHasAIAssistant(_aiAssistantActive, false, _aiAssistantLimit, _aiAssistantUsed, _aiAssistantSessionId);
		_actionView.annotSearchStr = _actionViewAnnotSearchStr;
		
		// A hidden panel is shown on _actionViewPage; an open one just switches to that pane,
		// which is how the AI and supplements buttons jump to their panes.
		if (_actionView.isHidden() == true) {
			_actionView.show(animated, _actionViewPage, this);
		} else {
			_actionView.switchToPane(_actionViewPage, true);
		}
		flushAnnotsCache();
		
		// Annotation edits made while the panel was closed are picked up here with one reload, and
		// the flag is cleared.
		if (hasAnnotChanges == true) {
			_actionView.reload();
			hasAnnotChanges = false;
		}
		
		RCButton list = (RCButton)layout.findViewById(R.id.pdfview_button_actions);
		if (list != null) RCStyle.styleToolbarButton(list, "menu_regular", true);
	}
	
	public boolean hideActionView(boolean animated) {
		// Returns true only when the panel was open; the current page, sort and search are read
		// back before and after hiding so showActionView can restore them.
		if (_actionView != null && _actionView.isHidden() == false) {
			_actionViewShown = 0;

			_actionViewPage = _actionView.currentPage();
			_actionView.hide(animated);
			_actionViewAnnotSortMode = _actionView.annotSortMode;
			_actionViewAnnotSortAsc = _actionView.annotSortAsc;
			_actionViewAnnotSearchStr = _actionView.annotSearchStr;

			RCButton list = (RCButton)getToolbarView().findViewById(R.id.pdfview_button_actions);
	  		if (list != null) RCStyle.styleToolbarButton(list, "menu_regular", false);
	  		return true;
		} else {
	  			return false;
		}
	}
	
	public void toggleActionView() {
		// Opening from the toggle first flushes pending annotations, passes the last selected
		// annotation, clears the selection and closes menus.
		if (_actionView == null) {
			addActionView();
		}
		if (_actionView == null) {
			return;
		}

		if (_actionView.isHidden() == true) {
			flushAnnotsCache();
			_actionView.setActiveAnnotation(_selectedAnnotationLast);
			clearSelection();
			hideMenus();
			showActionView(true);
		} else {
			hideActionView(true);
		}
	}
	
	public void createPSPDF() {
		// The view is disabled until documentLoad enables it, which also makes onKeyBack swallow
		// Back while loading.
		View view = getView();
		if (view != null) view.setEnabled(false);
		
		PdfDocManager.PdfDocPtr docPtr = getDoc();
		_docPtr = docPtr;
		if (docPtr == null || docPtr.doc == null) return;
		// Locks the cached document item; releaseView unlocks it.
		PdfDocManager.defaultManager().lockCachedItem(_articleDocId);
	    
	    // PSPDFKit stamps this creator name on annotations it creates itself.
	    PSPDFKitPreferences.get(getActivity()).setAnnotationCreator("pspdfkit");
	    
	    // Any provider from a previous fragment is cancelled before a new document is opened.
	    if (_annotProvider != null) {
	    	_annotProvider.cancel();
	    }
	    _fileName = _docPtr.doc.filePath(_articleId);
		_fileName = createPdfCache(_fileName);
		if (Helpers.fileExists(_fileName) == false) return;
	    
	    // Scroll, layout, fit and night mode come from the base view's settings; PSPDFKit's undo
	    // and redo are off because _undoRedo records commands, and its text selection popup is off
	    // because handleSelectedText shows the app's own menu.
	    PdfFragment fragment = PdfFragment.newInstance(Uri.fromFile(new File(_fileName)), _configuration = new com.pspdfkit.configuration.PdfConfiguration.Builder()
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
	            .maxZoomScale(3)
	            .build());
	    
	    setFragment(fragment);
	}
	
	//=======================================================
	// Annotations manager
	//=======================================================

	public static String getDirectUri(RCJSONObject info) {
		// Reads the "title" field as a link; a value wrapped as "<abc/>" becomes "abc", while a
		// wrapped value of five characters or fewer such as "<ab/>" is kept whole. Returns null
		// when empty or when Helpers.isUriCorrect rejects it.
		String url;
		String relurl = info.getString("title");
		
		if (relurl != null && relurl.length() > 0) {
			url = relurl.trim();
			if (url.startsWith("<") && url.endsWith("/>") && url.length() > 5) {
				url = url.substring(1, url.length() - 2);
			}
			
			if (Helpers.isUriCorrect(url)) {
				return url;
			}
			else return null;
		}
		return null;
	}
	
	public void showAuthorReference(final RCJSONObject info, final float screenX, final float screenY) {
		// The author popup opens 10 ms after hideMenus, attached to the activity's popup
		// container, and becomes _popupView so hideMenus can close it.
		PdfDocManager.PdfDocPtr docPtr = getDoc();
		if (docPtr == null || docPtr.doc == null) return;

		MainActivity.main();
		hideMenus();
		final PdfReaderView view = this;

		new Handler().postDelayed(new Runnable(){  
            @Override  
            public void run() {
            	if (MainActivity.isMainDestroyed() == true) return;
            	MainActivity activity = MainActivity.main();
            	InlineAuthorMenuView authView = new InlineAuthorMenuView();
        		final View layout = activity.findViewById(R.id.pdfview_main_popups);
        	    
    			if (layout != null) {
    				authView.show(layout, view, (int)screenX, (int)screenY, info);
    				_popupView = authView;
    			}
            }
        }, 10);
	}
	
	public void showFigureReference(final RCJSONObject info, final float screenX, final float screenY) {
		// The figure popup is built on the UI thread inside this view's popup container and gets
		// the "references" array of the tapped item.
		PdfDocManager.PdfDocPtr docPtr = getDoc();
		if (docPtr == null || docPtr.doc == null) return;
		
		MainActivity.main();
		
		if (docPtr.doc == null || MainActivity.isMainDestroyed() == true) return;
		final PdfReaderView view = this;
		
		MainActivity.main().runOnUiThread(new Runnable() {
			  @Override public void run() {
				  	InlineFigureView figureView = new InlineFigureView();
					final View parent = getView();
					if (parent == null) return;
					final View layout = parent.findViewById(R.id.pdfview_main_popups);
				    
					if (layout != null) {
						figureView.show(layout, docPtr, view, (int)screenX, (int)screenY, info.arrayForKey("references"));
						_popupView = figureView;
					}
			  }
		});
	}
	
	public void showReferenceList(final RCJSONObject ref, final float screenX, final float screenY) {
		// Same pattern as the figure popup, listing the "references" array of the tapped reference
		// item.
		PdfDocManager.PdfDocPtr docPtr = getDoc();
		if (docPtr == null || docPtr.doc == null) return;

		MainActivity.main();
		
		if (docPtr.doc == null || MainActivity.isMainDestroyed() == true) return;
		final PdfReaderView view = this;

		MainActivity.main().runOnUiThread(new Runnable() {
			  @Override public void run() {
				  	InlineReferencesView refs = new InlineReferencesView();
					final View parent = getView();
					if (parent == null) return;
					final View layout = parent.findViewById(R.id.pdfview_main_popups);
				    
					if (layout != null) {
						refs.show(layout, view, (int)screenX, (int)screenY, ref.arrayForKey("references"));
						_popupView = refs;
					}
			  }
		});
	}
	
	private void startRentalWatch() {
		// Checks the rental time left: zero closes the view, a positive value shows the banner
		// with the remaining duration, and a negative value leaves the view alone.
		final PdfDocObject doc;

		PdfDocManager.PdfDocPtr docPtr = getDoc();
		if (docPtr == null || docPtr.doc == null) return;
		doc = docPtr.doc;
		
		MainActivity.main();
		long remain = doc.rentalTime(0, false);

		// Test rental 
		if (trialtesting) {
			if (trialtest) remain = 0;
			trialtest = true;
		}
		
		if (remain == 0) {
			closeView();
		} else if (remain > 0) {
			View view = getView();
			if (view != null) {
				view.findViewById(R.id.pdfview_rental).setVisibility(View.VISIBLE);
				TextView text = (TextView)view.findViewById(R.id.pdfview_rental_label);
				if (text != null) {
					String expires = MainActivity.main().getString(R.string.rental_expires);
					String duration = Helpers.durationStringForInterval(remain, 0, false);
					if (expires != null && duration != null) {
						text.setText(String.format(Locale.ENGLISH, "%s %s", expires, duration));
					}
				}
					
				// Re-checks every 60 seconds while the view exists; once getView is null no
				// further check is scheduled.
				new Handler().postDelayed(new Runnable(){  
					@Override  
					public void run() {  
						startRentalWatch();
					}
				}, 60 * 1000);
			}
		}
	}
	
	public void onClick(View view) {
		// Dispatches toolbar taps by view id; Back and the menu button have their own listeners.
		int vid = view.getId();	
		if (vid == R.id.pdfview_button_settings) 			onReadSettings();
		else if (vid == R.id.pdfview_button_supplements) 	onShowSupplements(view);
		else if (vid == R.id.pdfview_button_aiassistant) 	onShowAIAssistant(view);
		else if (vid == R.id.pdfview_button_list) 			toogleListPicker(view);
		else if (vid == R.id.pdfview_button_actions) 		toggleActionView();
		else if (vid == R.id.pdfview_button_search) 		tooglePdfSearch(null);
		else if (vid == R.id.pdfview_button_fav) {
			// Toggles the favourite on the document, then restyles the flag icon in the current
			// toolbar.
			getDoc().doc.toggleFavorite();
			setupFavorite(getToolbarView());
		}
		else if (vid == R.id.pdfview_button_annot) 			toggleAnnotationBar();
		else if (vid == R.id.pdfview_button_share) 			touchedShare();
		else if (vid == R.id.pdfview_button_toolbar_toogle1) touchedToolbarToggle(false);
		else if (vid == R.id.pdfview_button_toolbar_toogle2) touchedToolbarToggle(true);
	}
	
	private void touchedToolbarToggle(boolean firstStage) {
		// toogle1 switches to the second stage and toogle2 to the first; the bar is rebuilt only
		// when the stage actually changes.
		if (firstStage != _toolbarFirstStage) {
			_toolbarFirstStage = firstStage;
			if (_articleDocId != null) {
				configureActionBar(getDoc().doc);
			}
		}
	}

	private void onShowAIAssistant(View view) {
		if (MainActivity.isMainDestroyed() || getDoc().doc == null) return;
		
		// Opens the action panel on pane 7 for the assistant; the supplements button uses pane 1.
		_actionViewPage = 7;
		showActionView(true);
	}
	
	private void onShowSupplements(View view) {
		if (MainActivity.isMainDestroyed() || getDoc().doc == null) return;
		
		_actionViewPage = 1;
		showActionView(true);
	}

	public void closeView() {
		// Runs once per view: _viewClosed blocks repeated calls, and the main layout is disabled
		// so no further taps reach it.
		if (_viewClosed)
			return;
		_viewClosed = true;

		View layout = MainActivity.main().findViewById(R.id.pdfview_main);
		if (layout != null) {
			layout.setEnabled(false);
		}

		// The toolbar is stored as hidden while the current annotation mode is kept for the next
		// open.
		_annotationToolbarShown = false;
		saveViewState("_annotationToolbarShown", _annotationToolbarShown);
		saveViewState("annotationMode", _annotationMode);
		
		flushAnnotsCache();
		savePdfViewState();
		_terminatingPdf = true;
		
		// A supplement pops its own view controller; the main file stores the read time and
		// destroys the whole reader for this document.
		if (_articleId > 0) {
			MainActivity.main().popViewController(_viewId, true);
		} else {
			MainActivity.main().storeReadTime(_viewId, _articleDocId);
			MainActivity.views().destroyPdfView(_articleDocId, "");
		}
	}
	
	public boolean hideMenus() {
		// On the main thread menus close at once and the result tells whether any was open; from
		// another thread the closing is posted to the UI thread and false is returned.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			boolean anyMenu = false;
			removeAnnotationSelectionView();
			if (_textSelectMenu != null) {
				_textSelectMenu.close();
				_textSelectMenu = null;
				anyMenu = true;
			}
			if (_popupView != null) {
				_popupView.close();
				_popupView = null;
				anyMenu = true;
			}
			if (_popupDialog != null) {
				_popupDialog.close();
				_popupDialog = null;
				anyMenu = true;
			}
			removeFlashView();
			return anyMenu;
		} else {
			Runnable closeMenu = new Runnable() {
				  @Override public void run() {
					  removeAnnotationSelectionView();
					  if (_textSelectMenu != null) {
							_textSelectMenu.close();
							_textSelectMenu = null;
						}
						if (_popupView != null) {
							_popupView.close();
							_popupView = null;
						}
						if (_popupDialog != null) {
							_popupDialog.close();
							_popupDialog = null;
						}
						removeFlashView();
				  }
			};

			MainActivity.main().runOnUiThread(closeMenu);
			return false;
		}
	}
	
	@Override
	public void handleSelectedText(TextSelection textSelection, float[] rectPoints, float x, float y) {
		// Shows the app's text selection menu on the UI thread, anchored at the first two values
		// of rectPoints; nothing appears while an annotation tool is active or after the view
		// closed.
		hideMenus();
		if (MainActivity.isMainDestroyed())
			return;

		final PdfReaderView view = this;
		final float[] rectFinal = rectPoints;
		final TextSelection sel = textSelection;
		MainActivity.main().runOnUiThread(() -> {
			if (_annotationMode != -1) return;

			PdfTextSelectMenuView selectMenu = new PdfTextSelectMenuView();
			View layout = getView();
			if (layout == null) return;

			layout = layout.findViewById(R.id.pdfview_main_popups);
			if (layout != null) {
				if (sel == null) return;
				if (view.viewClosed()) return;
				selectMenu.show(layout, view, (int) rectFinal[0],
						(int) rectFinal[1], sel.pageIndex, rectFinal,
						sel.text, _enableReadOnlyMode);
				_textSelectMenu = selectMenu;
			}
		});
	}
	
	public void handleSelectedAnnotation(Annotation annotation, float x, float y, float[] rect) {
		// Read-only documents get the note view menu only for type 3 annotations; editable
		// documents get the full annotation menu; read-only annotations of other types open
		// nothing.
		hideMenus();
		
		if (annotation == null) return;
		int type = PDFTools.getAnnotTypeInt(annotation);
		if (_enableReadOnlyMode == true && type == 3) {
			PdfAddNoteMenuView menuView = new PdfAddNoteMenuView();
			menuView.show(this, annotation, rect, _enableReadOnlyMode);
			_popupView = menuView;
		} else if (_enableReadOnlyMode == false) {
			PdfAnnSelectMenuView menuView = new PdfAnnSelectMenuView();
			final View layout = getView();
			if (layout == null) return;
			View menu = layout.findViewById(R.id.pdfview_main_popups);
			if (menu != null) {
				menuView.show(menu, this, annotation, rect);
			}
		    
			_popupView = menuView;
		}
	}
	
	public void handleAddNote(Annotation annotation, float[] rect) {
		// The note menu is also used to add a note to an existing annotation and receives the
		// read-only flag.
		hideMenus();
		
		if (MainActivity.main() == null || MainActivity.isMainDestroyed() == true) return;
		PdfAddNoteMenuView menuView = new PdfAddNoteMenuView();
		menuView.show(this, annotation, rect, _enableReadOnlyMode);
		_popupView = menuView;
	}

	private Vector<RCJSONObject> annotationDataFromFreehand(Annotation annotation, int pageIndex, RCJSONObject existing, String fileHash, int annotType) {
		// Builds one JSON record for an ink annotation; a non-ink annotation, a missing fragment
		// or a missing document yields null.
		Vector<RCJSONObject> freehands = new Vector<RCJSONObject>();
		
		if (annotation instanceof InkAnnotation == false) return null;
		InkAnnotation inkItem = (InkAnnotation)annotation;
		List<List<PointF>> linesPdf = inkItem.getLines();
		
		RCJSONObject item = new RCJSONObject();
		
		if (existing != null) {
			// The existing record is copied through its string form, so edits here do not change
			// the caller's object.
			item = RCJSONObject.create(existing.toString());
		}

		if (item.has("created") == false) {
			item.putObject("created", Helpers.dateNow());
			item.putObject("createdby", Helpers.appSignatureStr());	
		}
		item.putObject("modified", Helpers.dateNow());
		item.putObject("modifiedby", Helpers.appSignatureStr());
		
		String note = annotation.getContents();
		
		if (note != null && note.length() > 0) {
			item.putObject("has_note", true);
			item.putObject("note", note);
		} else {
			item.putObject("has_note", false);	
		}
		
		// An existing id is kept so the record updates the same annotation; otherwise a new GUID
		// is assigned.
		if (existing != null && existing.has("id") == true) {
			item.putObject("id", existing.stringForKeySafe("id"));
		} else {
			item.putObject("id", Settings.Companion.generateNewGUID());	
		}
		
		PdfFragment pdfFragment = getPDFFragment();
		if (pdfFragment == null) return null;
		PdfDocument document = pdfFragment.getDocument();
		if (document == null) return null;
		
		document.getPageBox(pageIndex, PdfBox.CROP_BOX);
		
		int color = inkItem.getColor();

		item.putObject("user_id", Settings.Companion.getUserId());
		item.putObject("page_start", pageIndex);
		item.putObject("page_end", pageIndex);
		item.putObject("type", PDFTools.getAnnotTypeStr(annotation));
	
		if (fileHash != null) item.putObject("sha256", fileHash);
		
		// Freehand: store the stroke paths
		if (annotType == 4) {
			RCJSONArray jsonPathsAll = new RCJSONArray();
			List<List<PointF>> paths = linesPdf;
			
			for (int i = 0; i < paths.size(); i++) {
				List<PointF> linesView = new LinkedList<>();
				List<PointF> path = paths.get(i);
				if (path.size() <= 0) continue;

				RCJSONArray jsonPath = new RCJSONArray();
				for (PointF p : path) {
					RCJSONArray jsonPoint = new RCJSONArray();
					jsonPoint.put(-1, PDFTools.round2(p.x));
					jsonPoint.put(-1, PDFTools.round2(p.y));
					jsonPath.put(-1, jsonPoint);
				}
				jsonPathsAll.put(-1, jsonPath);
			}
			
			jsonPathsAll.roundNumbers();
			item.putObject("paths", jsonPathsAll);
			
			RCJSONArray jweight = new RCJSONArray();
			jweight.put(-1, PDFTools.round2(PDFTools.pointsValue(annotation)));
			item.putObject("stroke_width", jweight);
			item.putObject("stroke_opacity", PDFTools.round2(inkItem.getAlpha()));
		}
		
		if (item.has("user_id") == false) item.putObject("user_id", Settings.Companion.getUserId());
		if (existing != null && existing.has("renderer") == true) {
			item.putObject("renderer", existing.stringForKeySafe("renderer"));
		} else {
			item.putObject("renderer", "pspdfand");	
		}
		
		// A colour id is stored only when the colour maps to an id greater than zero.
		int colorid = PDFTools.annotationColorIdFrom(color);
		if (colorid > 0) item.putObject("color_id", colorid);

		freehands.add(item);
		return freehands;
	}
	
	public Annotation addAnnotationInPage(String message, int pageIndex, List<RectF> rectArray, int color, int annotType, boolean hidePickers) {
		// Creates a markup or note annotation in the fragment: types 0, 1 and 2 build highlight,
		// underline and strikeout over all rectangles at half opacity, type 3 a note on the first
		// rectangle; any other type returns null.
		if (getPDFFragment() == null) return null;
		if (_terminatingPdf) return null;

		try {
			if (rectArray == null || message == null) {
				return null;
			}
			Annotation annotation = null;
			if (annotType == 3) {
				annotation = new NoteAnnotation(pageIndex, rectArray.get(0), message, "Note");
			} else {
				if (annotType == 0) {
					annotation = new HighlightAnnotation(pageIndex, rectArray);
					annotation.setAlpha(0.5f);
				} else if (annotType == 1) {
					annotation = new UnderlineAnnotation(pageIndex, rectArray);
					annotation.setAlpha(0.5f);
				} else if (annotType == 2) {
					annotation = new StrikeOutAnnotation(pageIndex, rectArray);
					annotation.setAlpha(0.5f);
				} else return null;
			}
			annotation.setCreator("rcpdf");
			
			int[] colors = PDFTools.annotationColorForRGB(color);
			// The requested colour is converted through PDFTools.annotationColorForRGB before it
			// is set on the annotation.
			annotation.setColor(Color.rgb(colors[0], colors[1], colors[2]));
			
			PdfFragment pdfFragment = getPDFFragment();
			if (pdfFragment == null) return null;
			// Rechecks the fragment and closed state just before adding, since the view can close
			// while the annotation is built.
			if (_viewClosed) return null;
			PdfBaseView.addAnnotationToPage(pdfFragment, annotation);
			
			if (hidePickers) {
				clearSelection();
			}
			return annotation;
		} catch (Exception e) { MainActivity.sentryError(e); }
		return null;
	}
	
	public void clearSelection() {
		// Clears the selection overlay on the UI thread, resets the listener's selection, leaves
		// any PSPDFKit mode, and ends the selection mode 5 by setting the mode back to -1.
		super.clearSelection();
		if (Looper.myLooper() == Looper.getMainLooper()) {
			removeAnnotationSelectionView();
		} else {
			Runnable cancelPicker = new Runnable() {
				  @Override public void run() {
					  removeAnnotationSelectionView();
				  }
			};

			MainActivity.main().runOnUiThread(cancelPicker);
		}
		
		Helpers.log("sel", "clearSelection");
		if (_pdfListener != null) {
			_pdfListener.clearSelected();	
		}
		pspdfCancelState();
		
		if (_annotationMode == 5) {
			_annotationMode = -1;
		}
	}
	
	public void cancelAnnotationMode() {
		// Returns to no tool and rebuilds the annotation toolbar layout so its buttons show no
		// active tool.
		changeAnnotationMode(-1, false);
		if (_annotationToolbar != null) {
			_annotationToolbar.reloadLayout();	
		}
	}
	
	/**
	 * Names that contain "|RENVIRA_ANNOT_ENCH" go to the listener's selection handling instead of
	 * the fragment's selection.
	 */
	public void selectAnnotation(Annotation annotation) {
		// Any active creation tool is cancelled first so the fragment can take the selection.
		cancelAnnotationMode();
		Helpers.log("sel", "selectAnnotation " + annotation.toString());
		
		if (annotation.getName().contains("|RENVIRA_ANNOT_ENCH")) {
			_pdfListener.onAnnotationSelected(annotation, false);
		} else {
			PdfFragment pdfFragment = getPDFFragment();
			if (pdfFragment != null) {
				pdfFragment.clearSelectedAnnotations();
				changeAnnotationMode(5, false);
				pdfFragment.setSelectedAnnotation(annotation);
			}
		}
	}
	
	public RCAnnotationProvider annotProvider() {
		return _annotProvider;
	}
	
	/**
	 * Callback passed to every annotation provider; it takes no action on found annotations.
	 */
	protected RCAnnotationProvider.AnnotationsFound _listener = new RCAnnotationProvider.AnnotationsFound() {

		@Override
		public void found(Vector<Annotation> items, int page) {
		}
		
	};
	
	protected void createAnnotationProvider(PdfDocument document) {
		// One provider per loaded document, sized by its page count; a failure is reported and
		// leaves _annotProvider as it was.
		try {
			_annotProvider = new RCAnnotationProvider(this, _articleDocId, document, document.getPageCount(), _listener, _articleId);
		} catch (Exception e) { MainActivity.sentryError(e); }
	}
	
	public boolean addAnnotationNoteImage(Annotation annotation, boolean addToPdf) {
		// Adds a note icon stamp next to an annotation with text; notes themselves, annotations
		// without user info, and annotations whose icon is already loaded are skipped, returning
		// false.
		if (_annotProvider == null) return false;
		if (annotation == null || annotation.getContents() == null || annotation.getContents().length() == 0) {
			return false;
		}
		if (annotation.getType() == AnnotationType.NOTE) {
			return false;
		}
		RCJSONObject info = PDFTools.getUserInfoForAnnotation(annotation);
		if (info == null) return false;
		
		String name = annotation.getName();
		String iconName = name + "|ICON";
		
		Annotation prev = _annotProvider.getLoadedAnnotation(iconName);
		if (prev != null) return false;
		
		RectF rect = annotation.getBoundingBox();
		RectF iconRect = new RectF();

		// The 16 by 16 icon sits 4 units right of the box, starting at its vertical middle: a box
		// with right 100, top 200 and bottom 180 gives left 104, right 120, top 190 and bottom
		// 206.
		iconRect.left = rect.right + 4;
		iconRect.top = (rect.top + rect.bottom) / 2.0f;
		iconRect.right = rect.right + 4 + 16;
		iconRect.bottom = ((rect.top + rect.bottom) / 2.0f) + 16;

		Helpers.log("annot", "icon rect " + iconRect);
		
		// The note icon is tinted with the annotation's colour and turned into a bitmap for the
		// stamp.
		Drawable drawable = AppCompatResources.getDrawable(MainActivity.context(), R.drawable.note_solid);
		Drawable tinted = Helpers.tintDrawable(drawable, annotation.getColor()); 
		Bitmap bm = Helpers.drawableToBitmap(tinted);
		bm.setHasAlpha(true);

		StampAnnotation stampAnn = new StampAnnotation(annotation.getPageIndex(), iconRect, bm);
		stampAnn.setFillColor(annotation.getColor());
		stampAnn.setColor(annotation.getColor());
		stampAnn.setBorderWidth(5);
		// The icon is named after its annotation plus "|ICON", which is how the remove and lookup
		// methods find it again.
		stampAnn.setName(iconName);
		stampAnn.setCreator("rcpapp");

		if (addToPdf) {
			PdfFragment pdfFragment = getPDFFragment();
			if (pdfFragment != null && !_viewClosed) {
				PdfBaseView.addAnnotationToPage(pdfFragment, stampAnn);
			}
		}

        // The icon is registered with the provider even when it is not added to the PDF.
        if (_annotProvider != null) {
        	_annotProvider.addLoadedAnnotation(stampAnn);
        }
        
        try {
        	JSONObject data = new JSONObject();
        	// The custom data links the icon back to the annotation name it belongs to.
        	data.put("originalid", name);
			stampAnn.setCustomData(data);
		} catch (JSONException e) {
		}
        
		return true;
	}
	
	public boolean removeAnnotationInPdf(Annotation annotation, boolean checkIcon, boolean resetDrawing) {
		// Removes the annotation from its page and, when checkIcon is set, also its note icon; ink
		// annotations (type 4) carry no icon, so the method returns true for them right after
		// removal.
		if (annotation == null || _annotProvider == null) return false;

		try {
			PdfFragment pdfFragment = getPDFFragment();
			if (pdfFragment == null) return false;
			PdfDocument document = pdfFragment.getDocument();
			if (document == null) return false;
			
			document.getAnnotationProvider().removeAnnotationFromPage(annotation);
			// notifyAnnotationHasChanged makes the fragment redraw the removed annotation's area.
			if (resetDrawing == true) pdfFragment.notifyAnnotationHasChanged(annotation);

			if (checkIcon == true) {
				if (PDFTools.getAnnotTypeInt(annotation) == 4) {
					return true;
				}
				String iconName = annotation.getName() + "|ICON";
				Annotation iconObj = _annotProvider.getLoadedAnnotation(iconName);
				if (iconObj != null) {
					document.getAnnotationProvider().removeAnnotationFromPage(iconObj);
					if (resetDrawing == true) pdfFragment.notifyAnnotationHasChanged(iconObj);
				}
			}
		} catch (Exception e) { MainActivity.sentryError(e); }
		
		return false;
	}
	
	public boolean removeAnnotationNoteImage(Annotation annotation) {
		if (annotation == null || _annotProvider == null) return false;

		try {
			// Looks up the icon by the "|ICON" name, removes it from the page, redraws it and
			// drops it from the provider.
			String iconName = annotation.getName() + "|ICON";
			Annotation iconObj = _annotProvider.getLoadedAnnotation(iconName);
			if (iconObj == null) return false;

			PdfFragment pdfFragment = getPDFFragment();
			if (pdfFragment.getDocument() != null) {
				pdfFragment.getDocument().getAnnotationProvider().removeAnnotationFromPage(iconObj);
				pdfFragment.notifyAnnotationHasChanged(iconObj);
			}
			_annotProvider.deleteLoadedAnnotation(iconObj);
		} catch (Exception e) { MainActivity.sentryError(e); }

		return false;
	}
	
	private void toogleListPicker(View view) {
		// Opens the list picker dialog for the document and keeps it as _popupDialog so hideMenus
		// can close it.
		PdfDocManager.PdfDocPtr docPtr = getDoc();
		if (docPtr == null || docPtr.doc == null) return;

		try {
			hideMenus();
			MainActivity.main();
			if (MainActivity.isMainDestroyed() == true) return;

			InsertIntoList listPicker = new InsertIntoList();
			listPicker.show(docPtr, null);
			_popupDialog = listPicker;
		} catch (Exception e) { MainActivity.sentryError(e); }
	}
	
	private void setupFavorite(View layout) {
		// The flag icon is styled inactive first, then with the filled or outline variant
		// depending on the favourite state.
		PdfDocManager.PdfDocPtr docPtr = getDoc();
		if (docPtr == null || docPtr.doc == null) return;

		try {
			RCButton button = (RCButton)layout.findViewById(R.id.pdfview_button_fav);
			RCStyle.styleToolbarButton(button, "flagged_solid", false);
			if (docPtr.doc.isFavorite() == true) {
				RCStyle.styleToolbarButton(button, "flagged_solid");
			} else {
				RCStyle.styleToolbarButton(button, "flagged_regular");
			}
		} catch (Exception e) { MainActivity.sentryError(e); }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the same keys that onViewCreated and fragmentCreate read back.
		outState.putString("_articleDocId", _articleDocId);
		outState.putString("_viewId", _viewId);
		outState.putInt("_articleId", _articleId);
		outState.putInt("annotationMode", _annotationMode);
		outState.putString("lastSearchQuery", _lastSearchQuery);
		outState.putInt("_actionViewShown", _actionViewShown);
		outState.putInt("_actionViewPage", _actionViewPage);
		outState.putInt("_actionViewAnnotSortMode", _actionViewAnnotSortMode);
		outState.putBoolean("_actionViewAnnotSortAsc", _actionViewAnnotSortAsc);
		outState.putString("_actionViewAnnotSearchStr", _actionViewAnnotSearchStr);
		outState.putBoolean("_viewCountFlushed", _viewCountFlushed);
		outState.putString("_aiAssistantSessionId", _aiAssistantSessionId);
		outState.putBoolean("_aiAssistantActive", _aiAssistantActive);
		outState.putInt("_aiAssistantUsed", _aiAssistantUsed);
		outState.putInt("_aiAssistantLimit", _aiAssistantLimit);
		outState.putBoolean("_aiAssistantAvailable", _aiAssistantAvailable);
		outState.putBoolean("_aiAssistantActiveChecked", _aiAssistantActiveChecked);
		
		// The undo history is serialized under the view id, and the action panel state goes to
		// StoredViewSession instead of the Bundle.
		_undoRedo.pdfUndoManager().serialize(_viewId, 1044480L);
		
		if (_actionView != null) {
			_actionViewState = _actionView.getState();
			StoredViewSession.Companion.sessions().store(_viewId, "_actionViewState", _actionViewState);
		}
		super.onSaveInstanceState(outState);
	}
	
	private void loadPdfViewState() {
		// Loads the last page, zoom and visible rect for this user and this file's hash; keys look
		// like "psdfview_<user>_<hash>_page", so each file keeps its own position.
		PdfDocManager.PdfDocPtr docPtr = getDoc();
		if (docPtr == null || docPtr.doc == null) return;
		
		String fileHash = docPtr.doc.getDocumentFiles().shaFor(_articleId);
		String pageKey = String.format(Locale.ENGLISH, "psdfview_%s_%s_page", Settings.Companion.getUserId(), fileHash);
		String zoomKey = String.format(Locale.ENGLISH, "psdfview_%s_%s_zoom", Settings.Companion.getUserId(), fileHash);
		String leftKey = String.format(Locale.ENGLISH, "psdfview_%s_%s_rect_l", Settings.Companion.getUserId(), fileHash);
		String rightKey = String.format(Locale.ENGLISH, "psdfview_%s_%s_rect_r", Settings.Companion.getUserId(), fileHash);
		String topKey = String.format(Locale.ENGLISH, "psdfview_%s_%s_rect_t", Settings.Companion.getUserId(), fileHash);
		String bottomKey = String.format(Locale.ENGLISH, "psdfview_%s_%s_rect_b", Settings.Companion.getUserId(), fileHash);
		
		Settings settings = Settings.Companion.storage();
		int pageNum = settings.getInteger(pageKey, -1);
		if (pageNum != -1) _defaultPageNum = pageNum;
		
		// Float.MIN_VALUE marks a missing value; any stored zoom replaces _defaultZoom.
		float zoom = settings.getFloat(zoomKey, Float.MIN_VALUE);
		if (zoom != Float.MIN_VALUE) _defaultZoom = zoom;
		
		// The visible rect is restored only when all four sides were stored
		RectF visRect = new RectF();
		// Counts the sides found; with only three of four stored, _defaultVisRect stays unchanged
		// and documentLoad does not use it.
		int found = 0;
		float value = settings.getFloat(leftKey, Float.MIN_VALUE);
		if (value != Float.MIN_VALUE) {
			visRect.left = value;
			found++;
		}
		value = settings.getFloat(rightKey, Float.MIN_VALUE);
		if (value != Float.MIN_VALUE) {
			visRect.right = value;
			found++;
		}
		value = settings.getFloat(bottomKey, Float.MIN_VALUE);
		if (value != Float.MIN_VALUE) {
			visRect.bottom = value;
			found++;
		}
		value = settings.getFloat(topKey, Float.MIN_VALUE);
		if (value != Float.MIN_VALUE) {
			visRect.top = value;
			found++;
		}
		if (found == 4) _defaultVisRect = visRect;
	}
	
	void setupReadOnlyMode() {
		// Defaults to editable and takes the document's read-only setting only when the document
		// is loaded.
		_enableReadOnlyMode = false;
		PdfDocManager.PdfDocPtr docPtr = getDoc();
		if (docPtr != null && docPtr.doc != null) {
			_enableReadOnlyMode = docPtr.doc.readOnlyMode();
		}
	}
	
	private void updateMetricsReferral(String doi) {
		// Records a referral from a reference for the given DOI in the document's metrics session;
		// an empty DOI or missing document sends nothing.
		PdfDocObject doc = getDoc().doc;
		if (doc == null || doi == null || doi.length() == 0) return;
		
		RCJSONObject info = new RCJSONObject();
		RCJSONArray referrals = new RCJSONArray();
		RCJSONObject referral = new RCJSONObject();
		referral.putObject("doi", doi);
		referral.putObject("source", "reference");
		referrals.put(-1, referral);
		info.putObject("referrals", referrals);
		doc.metricsSession().updateWithData(info);
	}
	
	public void doSave(boolean async) {
		// The selection overlay is removed before saving; only modified documents are written,
		// asynchronously or on this thread.
		if (getPDFFragment() != null && getPDFFragment().getDocument() != null) {
			removeAnnotationSelectionView();
			
			try {
				if (async) {
					getPDFFragment().getDocument().saveIfModifiedAsync();
				} else {
					try { getPDFFragment().getDocument().saveIfModified(); } catch (IOException e) { };
				}
			} catch (Exception e) { MainActivity.sentryError(e); }
		}
	}
	
	public void removeOldAnnotations(PdfDocument document) {
		// Walks every page and adds the READONLY flag to each annotation, notifying the fragment
		// so it redraws; the loop stops when the fragment goes away.
		EnumSet.of(AnnotationFlags.HIDDEN, AnnotationFlags.READONLY, AnnotationFlags.NOVIEW);
		List<Annotation> annotations;

		for (int page = 0, pageCount = document.getPageCount(); page < pageCount; page++) {
			annotations = document.getAnnotationProvider().getAnnotations(page);
			
			for (Annotation a : annotations) {	
				EnumSet<AnnotationFlags> flags = a.getFlags();
				flags.add(AnnotationFlags.READONLY);
				a.setFlags(flags);
				flags = a.getFlags();
				if (getPDFFragment() == null) return;
				getPDFFragment().notifyAnnotationHasChanged(a);
			}
		}
	}
		
	public static boolean addDocInfo(String filePath, RCJSONObject newData) {
		// Opens the file without linking it to a view and fills title, comma-split authors and
		// subject as abstract into newData. A missing file, no pages or any exception return
		// false.
		try {
			if (filePath != null && Helpers.fileExists(filePath)) {
				PdfDocument document = PdfDocumentLoader.openDocument(MainActivity.main(), Uri.parse("file://" + filePath));
				document.setAutomaticLinkGenerationEnabled(false);
				
				int maxPage = document.getPageCount();
				if (maxPage <= 0) return false;
				DocumentPdfMetadata metadata = document.getPdfMetadata();
				String title = metadata != null ? metadata.getTitle() : null;
				// An empty metadata title falls back to the document's own title.
				if (title == null || title.length() == 0) {
					title = document.getTitle();
				}
				newData.put("title", title);
				
				String author = metadata.getAuthor();
				if (author != null && author.length() > 0) {
					Vector<String> authorVec = Helpers.components(author, ",");
					RCJSONArray authors = new RCJSONArray();
					
					for (int i = 0; i < authorVec.size(); i++) {
						authors.put(authorVec.get(i));
					}
					newData.put("authors", authors);
				}
				
				String abst = metadata.getSubject();
				if (abst != null && abst.length() > 0) newData.put("abstract", abst);
				return true;
			}
		} catch (Exception e) {}

		return false;
	}
	
	public static String resolverInfo(String filePath, int maxPageCount) {
		// Concatenates page text with a form feed after each page, up to maxPageCount pages:
		// maxPageCount 2 on a ten-page file gives text of pages 0 and 1 only. Null when missing,
		// empty or failing.
		try {
			if (filePath != null && Helpers.fileExists(filePath)) {
				PdfDocument doc = PdfDocumentLoader.openDocument(MainActivity.main(), Uri.parse("file://" + filePath));
				doc.setAutomaticLinkGenerationEnabled(false);
				
				int maxPage = doc.getPageCount();
				if (maxPage <= 0) return null;
				StringBuilder text = new StringBuilder();

				for (int pageNum = 0; pageNum < maxPage; pageNum++) {
					if (pageNum >= maxPageCount)
						break;
					text.append(doc.getPageText(pageNum));
					text.append("\f");
				}
				return text.toString();
			}
		} catch (Exception e) {}
		return null;
	}
	
	private void detachFragment() {
		// Stops the highlighter, detaches and drops the reader listener, removes the thumbnail
		// hook and the fragment, then cancels the provider.
		PdfFragment pdfFragment = getPDFFragment();
		if (pdfFragment != null) {
			if (_pdfHighlihter != null) {
				_pdfHighlihter.stop();
				_pdfHighlihter = null;
			}
			_pdfListener.detach(pdfFragment, true);
			_pdfListener = null;
			
			if (_thumbnailBar != null && _thumbListenerSet == true) {
				pdfFragment.removeDocumentListener(_thumbnailBar.getDocumentListener());
				_thumbListenerSet = false;
			}
			
			FragmentTransaction transaction = fragmentManager().beginTransaction();
			transaction.remove(pdfFragment);
			transaction.commitAllowingStateLoss();
		}
		
		if (_thumbnailBar != null) _thumbnailBar = null;
		
		if (_annotProvider != null) {
			_annotProvider.cancel();
			_annotProvider = null;
		}
	}
	
	//=======================================================
	// Annotation selection tools
	//=======================================================

	public void removeAnnotationSelectionView() {
		// Clears the selection overlay; callers use this before drawing a new selection.
		if (_pdfHighlihter != null)
			_pdfHighlihter.clear();
	}
	
	public void updateAnnotationSelectionView(Annotation annotation) {
		// Redraws the overlay only when the annotation is the selected one, for example after it
		// moved or was resized.
		if (isAnnotationSelected(annotation) == true) {
			removeAnnotationSelectionView();
			if (annotation != null && _pdfHighlihter != null)
				_pdfHighlihter.setAnnotation(annotation);
		}
	}
	
	public void addAnnotationSelectionView(Annotation annotation) {
		// Always replaces any overlay with one for the given annotation.
		removeAnnotationSelectionView();
		if (annotation != null && _pdfHighlihter != null)
			_pdfHighlihter.setAnnotation(annotation);
	}
	
	protected String createPdfCache(String fpath) {
		// Returns the cached copy path when it exists or the copy succeeds, and sets
		// _enablePdfCache; a missing source or failed copy returns the original path with caching
		// off.
		_enablePdfCache = false;
			
		if (Helpers.fileExists(fpath) == true) {
			String fpath2 = PDFTools.cachedPath(fpath, _articleDocId);
			if (Helpers.fileExists(fpath2) == true) {
				_enablePdfCache = true;
				return fpath2;
			} else {
				if (Helpers.fileCopy(fpath, fpath2) == true) {
					_enablePdfCache = true;
					return fpath2;
				}
			}
		}
		
		return fpath;
	}

	public Annotation annotationAddInPdf(int page, int type, int color) {
		// Builds a markup annotation from the fragment's current text selection: type 2 strikeout,
		// 1 underline, 0 highlight; no selection or another type gives null.
		TextSelection textSelection = getPDFFragment().getTextSelection();
		
		if (textSelection == null) return null;

		if (type == 2) {
			return annotationAddStrikeOut(page, textSelection, color, "rcpdf");		
		} else if (type == 1) {
			return annotationAddUnderline(page, textSelection, color, "rcpdf");
		} else if (type == 0) {
			return annotationAddHighlight(page, textSelection, color, "rcpdf");
		}
		
		return null;
	}
	
	private Annotation annotationAddHighlight(int page, TextSelection textSelection, int color, String creator) {
		// Highlight over the selected text blocks at half opacity, with empty contents, added only
		// while the fragment exists and the view is open.
		if (getPDFFragment() == null) return null;
		if (_terminatingPdf) return null;

		try {
			if (textSelection.text == null) return null;
			
			Annotation newAnnotation;
			newAnnotation = new HighlightAnnotation(page, textSelection.textBlocks);
			if (creator != null)
				newAnnotation.setCreator(creator);

			newAnnotation.setAlpha(0.5f);
					
			int[] colors = PDFTools.annotationColorForRGB(color);
			newAnnotation.setColor(Color.rgb(colors[0], colors[1], colors[2]));
			
			PdfFragment pdfFragment = getPDFFragment();
			if (pdfFragment == null) return null;
			if (_viewClosed) return null;
			newAnnotation.setContents("");
			PdfBaseView.addAnnotationToPage(pdfFragment, newAnnotation);
			return newAnnotation;
		} catch (Exception e) { MainActivity.sentryError(e); }
      	return null;
	}
	
	private Annotation annotationAddStrikeOut(int page, TextSelection textSelection, int color, String creator) {
		// Same steps as the highlight but with a strikeout annotation.
		if (getPDFFragment() == null) return null;
		if (_terminatingPdf) return null;

		try {
			if (textSelection.text == null) return null;
			
			Annotation newAnnotation;
			newAnnotation = new StrikeOutAnnotation(page, textSelection.textBlocks);
			if (creator != null)
				newAnnotation.setCreator(creator);

			newAnnotation.setAlpha(0.5f);
					
			int[] colors = PDFTools.annotationColorForRGB(color);
			newAnnotation.setColor(Color.rgb(colors[0], colors[1], colors[2]));
			
			PdfFragment pdfFragment = getPDFFragment();
			if (pdfFragment == null) return null;
			if (_viewClosed) return null;
			PdfBaseView.addAnnotationToPage(pdfFragment, newAnnotation);
			newAnnotation.setContents("");
			return newAnnotation;
		} catch (Exception e) { MainActivity.sentryError(e); }
      	return null;
	}
	
	private Annotation annotationAddUnderline(int page, TextSelection textSelection, int color, String creator) {
		// Same steps as the highlight but with an underline annotation.
		if (getPDFFragment() == null) return null;
		if (_terminatingPdf) return null;

		try {
			if (textSelection.text == null) return null;
			
			Annotation newAnnotation;
			newAnnotation = new UnderlineAnnotation(page, textSelection.textBlocks);
			if (creator != null)
				newAnnotation.setCreator(creator);
			
			newAnnotation.setAlpha(0.5f);
					
			int[] colors = PDFTools.annotationColorForRGB(color);
			newAnnotation.setColor(Color.rgb(colors[0], colors[1], colors[2]));
			
			PdfFragment pdfFragment = getPDFFragment();
			if (pdfFragment == null) return null;
			if (_viewClosed) return null;
			PdfBaseView.addAnnotationToPage(pdfFragment, newAnnotation);
			newAnnotation.setContents("");
			return newAnnotation;
		} catch (Exception e) { MainActivity.sentryError(e); }
      	return null;
	}
	
	public Annotation doAnnotationFromSel(int type, int pageNum, int color) {
		// Entry point from the text menu: makes the annotation, records it in the undo history,
		// and sends a tool-usage event named after its type.
		TextSelection sel = getPDFFragment().getTextSelection();
		if (sel == null || sel.text.length() == 0) return null;

		Range range = sel.textRange;	
		Annotation ann = doAnnotationFromRange(type, pageNum, color, sel.text, range, null);
		if (ann != null) {
			_undoRedo.recordCommand(1, ann);
			_undoRedo.endRecord(ann);
		}
		
		String annotToolType = PDFTools.getAnnotTypeStr(ann);
		if (annotToolType != null) RCMixpanel.Companion.instance().sendProp(RCMixpanel.Event.PDF_ANNOT_TOOL, "PDF Viewer", "annotation_tool_type", annotToolType);
		return ann;
	}
	
	public Annotation doAnnotationFromRange(int type, int pageNum, int color, String text, Range range, RCJSONObject addInfo) {
		// Adds the annotation to the PDF, builds its data record, then adds a note icon and
		// registers the annotation with the provider.
		Annotation ann = annotationAddInPdf(pageNum, type, color);
		if (ann != null)
			annotationAppend2(ann.getPageIndex(), ann, type, text, range, addInfo);
		
		if (ann != null && _annotProvider != null) {
			addAnnotationNoteImage(ann, true);
			_annotProvider.addLoadedAnnotation(ann);
		}
		
		return ann;
	}
	
	public void annotationAppend2(int pageIndex, Annotation newAnnotation, int annotType, String selectedText, Range selectedRange, RCJSONObject addInfo) {
		// Needs the file hash of this file; without it no record is built and the change flags
		// stay as they were.
		PdfDocManager.PdfDocPtr docPtr = getDoc();
		if (docPtr == null || docPtr.doc == null) return;
		String fileHash = docPtr.doc.shaFor(_articleId);
		if (fileHash == null || fileHash.length() == 0) return;
		
		RCJSONObject item = PDFTools.annotationDataFrom(getPDFFragment().getDocument(), newAnnotation, pageIndex, addInfo, fileHash, annotType, selectedText, selectedRange);
		if (item == null) return;
		
		PDFTools.setUserInfo(item, null, null, annotType, newAnnotation);
		
		// hasAnnotChanges makes the next showActionView reload the panel; flushAnnotChanges makes
		// flushDocData write the document data.
		hasAnnotChanges = true;
		flushAnnotChanges = true;
	}
	
	// State changes
	
	protected void notifyAnnotationUpdated(Annotation annotation) {
		// Redraws the annotation in the fragment and refreshes the provider's loaded copy.
		if (annotation == null) return;
		
		getPDFFragment().notifyAnnotationHasChanged(annotation);
		
		if (_annotProvider != null) {
			_annotProvider.addLoadedAnnotation(annotation);
		}
	}
	
	protected RCJSONObject updateAnnotation(Annotation annotation) {
		// Rebuilds and stores the data record for an annotation on its own page.
		if (annotation == null) {
			return null;
		}
		return setAnnotationData(annotation, annotation.getPageIndex());
	}
	
	public void updateAnnotationNoteImage(Annotation annotation) {
		// The icon is always removed first, then re-added only when the annotation still has text,
		// so a cleared note loses its icon.
		if (annotation == null) return;
		
		removeAnnotationNoteImage(annotation);
		if (annotation.getContents() != null && annotation.getContents().length() != 0) {
			addAnnotationNoteImage(annotation, true);
		}
	}
	
	@Override
	public void doAnnotationUpdate(Annotation annotation) {
		// Order matters: the icon is refreshed, the fragment redraws, then the change is queued in
		// the provider's cache as "update".
		updateAnnotationNoteImage(annotation);
		notifyAnnotationUpdated(annotation);
		
		if (_annotProvider != null) {
			_annotProvider.addToAnnotsCache(annotation, "update");
		}
	}
	
	@Override
	public void doAnnotationRemove(Annotation annotation) {
		// Removes the annotation and its icon from the PDF, queues a "remove" in the provider
		// cache and marks both change flags.
		if (annotation == null) return;
		
		removeAnnotationInPdf(annotation, true, true);
		if (_annotProvider != null) {
			_annotProvider.addToAnnotsCache(annotation, "remove");
		}
		hasAnnotChanges = true;
		flushAnnotChanges = true;
	}
	
	private Annotation annotationAddNoteInPage(int pageIndex, int color, PointF point, String text) {
		// The note is a 32 by 32 box centred on the point: point (100, 50) gives left 84, top 34,
		// right 116, bottom 66.
		if (getPDFFragment() == null) return null;
		if (_terminatingPdf) return null;
		
		ArrayList<RectF> rectArray = new ArrayList<>();
		rectArray.add(new RectF(point.x - 16, point.y - 16, point.x + 16, point.y + 16));
		Annotation annotation = addAnnotationInPage(text, pageIndex, rectArray, color, 3, false);
		if (annotation != null) {
			annotationAppend2(pageIndex, annotation, 3, null, null, null);
		}
		return annotation;
	}
	
	public Annotation doAnnotationAddFreeNote(PointF point, int pageIndex, int color, String text, boolean hidePickers) {
		// Records the new note in the undo history, registers it with the provider and sends a
		// "note" tool-usage event.
		Annotation ann = annotationAddNoteInPage(pageIndex, color, point, text);
		if (ann != null) {
			_undoRedo.recordCommand(1, ann);
			_undoRedo.endRecord(ann);
			if (_annotProvider != null) {
				_annotProvider.addLoadedAnnotation(ann);
			}
			RCMixpanel.Companion.instance().sendProp(RCMixpanel.Event.PDF_ANNOT_TOOL, "PDF Viewer", "annotation_tool_type", "note");
		}
		return ann;
	}
	
	protected void toggleAnnotationBar() {
		// Creates the toolbar when absent and hides the action panel; otherwise removes it and
		// resets the mode to -1. The new state is saved and the toolbar button restyled.
		if (getView() == null) return;
		
		if (_annotationToolbar == null) {
			hideMenus();
			_annotationToolbar = PdfAnnotationToolbar.create((ViewGroup)getView().findViewById(R.id.pdfview_main), this);
			_annotationToolbar.setVisible(true, false);
			_annotationToolbarShown = true;
			hideActionView(true);
		} else {
			_annotationToolbar.setVisible(false, false);
			_annotationToolbar = null;
			_annotationMode = -1;
			_annotationToolbarShown = false;
		}
		
		saveViewState("_annotationToolbarShown", _annotationToolbarShown);
		saveViewState("annotationMode", _annotationMode);
		
		RCButton button = (RCButton)getToolbarView().findViewById(R.id.pdfview_button_annot);
		RCStyle.styleToolbarButton(button, "annot_regular", _annotationToolbarShown);
	}
	
	public RCJSONObject setAnnotationData(Annotation annotation, int sourcePage) {
		// Builds the record from the annotation and its "reference" user info, stores it in the
		// document's annotations and marks both change flags; returns null when the hash, user
		// info or record is missing.
		PdfDocManager.PdfDocPtr docPtr = getDoc();
		if (docPtr == null || docPtr.doc == null) return null;
		String fileHash = docPtr.doc.shaFor(_articleId);
		if (fileHash == null || fileHash.length() == 0) return null;

		RCJSONObject userInfo = PDFTools.getUserInfoForAnnotation(annotation);
		if (userInfo == null) {
			return null;
		}
		RCJSONObject addInfo = userInfo.jsonObjectFor("reference");
		int annotType = PDFTools.getAnnotTypeInt(annotation);
		RCJSONObject item = PDFTools.annotationDataFrom(getPDFFragment().getDocument(), annotation, sourcePage, addInfo, fileHash, annotType, null, null);
		if (item == null) return null;

		PDFTools.setUserInfo(item, null, null, annotType, annotation);
		docPtr.doc.getDocumentAnnots().update(item);
		hasAnnotChanges = true;
		flushAnnotChanges = true;
		return item;
	}
	
	public void updateAnnotationData(Annotation annotation) {
		// Writes the current colour id and, for ink, width and opacity into the annotation's user
		// info, removes the note icon, then rebuilds the stored record.
		RCJSONObject info = PDFTools.getUserInfoForAnnotation(annotation);
		if (annotation == null || info == null) return;
		
		int colorid = PDFTools.annotationColorIdFrom(annotation.getColor());
		if (info.valid()) info.putObject("color_id", colorid);
		
		if (annotation instanceof InkAnnotation) {
			InkAnnotation note = (InkAnnotation)annotation;
			float opacity = note.getAlpha();
			
			RCJSONArray jweight = new RCJSONArray();
			jweight.put(-1, PDFTools.round2(PDFTools.pointsValue(annotation)));
			
			info.putObject("stroke_width", jweight);	
			info.putObject("stroke_opacity", PDFTools.round2(opacity));
		}
		
		removeAnnotationNoteImage(annotation);
		setAnnotationData(annotation, annotation.getPageIndex());
	}

	public void tooglePdfSearch(String search) {
		// Closes menus and the panel, then opens the search popup; a null search reuses the last
		// query so the popup reopens where the user left it.
		try {
			hideMenus();
			hideActionView(true);
			
			MainActivity.main();
			if (MainActivity.isMainDestroyed() == true) return;

			if (getPDFFragment() == null) return;
			if (getPDFFragment().getDocument() == null) return;
			View layout = getView();
		    if (layout == null) return;

			PdfSearchView textSearch = new PdfSearchView();
		    final ViewGroup vg = (ViewGroup)layout.findViewById(R.id.pdfview_main_popups);
		    			    
			if (search != null) _lastSearchQuery = search;
			
			textSearch.show(vg, this, _lastSearchQuery);
			_popupView = textSearch;
		} catch (Exception e) { MainActivity.sentryError(e); }
	}
	
	@Override
	public void handleAnnotTouched(Annotation annotation, String annotId, RectF rect) {
		// Routes taps on app items by the "type" in their user info: 5 opens the author menu, 6
		// the reference list, 7 the figure view, and any other type the annotation menu.
		if (_annotProvider == null || annotId == null) return;
		
		RCJSONObject info = PDFTools.getUserInfoForAnnotation(annotation);
		if (info == null || getPDFFragment() == null) return;
		
		Integer type = info.numberForKey("type");
		if (type == null) return;
		
		if (type.intValue() == 5) {
			showAuthorReference(info, rect.centerX(), rect.centerY());
		} else if (type.intValue() == 6) {
			showReferenceList(info, rect.centerX(), rect.centerY());
		} else if (type.intValue() == 7) {
			showFigureReference(info, rect.centerX(), rect.centerY());
		} else {
			float[] points = {rect.left, rect.top, rect.right, rect.bottom};
			handleSelectedAnnotation(annotation, rect.centerX(), rect.centerY(), points);
		}
	}
	
	private void onReadSettings() {
		// The settings popup is built 10 ms after hideMenus inside this view's popup container.
		hideMenus();
		final PdfReaderView view = this;

		new Handler().postDelayed(new Runnable(){  
            @Override  
            public void run() {
            	if (MainActivity.isMainDestroyed() == true) return;
            	PdfReaderSettings authView = new PdfReaderSettings();
            	View parent = getView();
            	if (parent == null) return;
            	
        		final View parentLayout = parent.findViewById(R.id.pdfview_main_popups);
        	    
    			if (parentLayout != null) {
    				authView.show(parentLayout, view);
    				_popupView = authView;
    			}
            }
        }, 10);
	}
	
	@Override
	public void setHUDVisible(boolean visible, boolean animated, int mode) {
		// The base class changes HUD visibility, then the toolbar matching the new state is shown.
		super.setHUDVisible(visible, animated, mode);
		setActionBarVisibility();
	}
	
	public void ensureTipsViewVisible(boolean visible) {
		// Showing makes supplements and list visible; hiding removes supplements for a main file
		// with fewer than two existing files, and the list in read-only mode.
		PdfDocObject doc = getDoc().doc;
		MainActivity activity = MainActivity.main();
		if (doc == null || activity == null || MainActivity.isMainDestroyed()) return;
		
		View supp = activity.findViewById(R.id.pdfview_button_supplements);
		Vector<String> files = doc.filesExistingPath();
		int filesCount = files != null ? files.size() : 0;
		boolean readOnly = _enableReadOnlyMode;
		View list = activity.findViewById(R.id.pdfview_button_list);
		
		if (visible) {
			setHUDVisible(true, true, -1);
			if (supp != null) supp.setVisibility(View.VISIBLE);
			if (list != null) list.setVisibility(View.VISIBLE);
		} else {
			if (supp != null && _articleId == 0 && filesCount < 2) supp.setVisibility(View.GONE);
			if (readOnly && list != null) list.setVisibility(View.GONE);
		}
	}
	
	//=======================================================
	// Annotation manager full
	//=======================================================

	private void onMetadataUpdate() {
	}
	
    public void onAnnotationsSearch(boolean filter) {
    }
    
    //=======================================================
	// PSPDF management
	//=======================================================
    
    public void changeAnnotationMode(int mode, boolean toolbar) {
		// The mode is saved as the "annmode" user setting on every call, even when unchanged.
		if (getPDFFragment() == null) return;
    	
		Settings.Companion.setUserInt("annmode", mode, null, false);
				
		// A new mode, or a toolbar request, clears the selection and re-registers the creation
		// listener only for tool modes; the same mode just restyles the controller.
		if (mode != _annotationMode || toolbar == true) {			
			_annotationMode = mode;
			clearSelection();	
			getPDFFragment().removeOnAnnotationCreationModeChangeListener(_annotListner);
			if (_annotationMode != -1 && _annotationMode != 5) {
				getPDFFragment().addOnAnnotationCreationModeChangeListener(this._annotListner);
			}
			
			pspdfStateFromMode();
		} else {
			pspdfStateUpdateMode();
		}
    }
    
    protected void pspdfStateFromMode() {
    	// Pending annotation changes are flushed before the tool changes.
    	flushAnnotsCache();

		boolean enabledListener = false;
		AnnotationTool annotTool = AnnotationTool.NONE;

		if (getPDFFragment() == null) return;
		boolean updateMode = true;
		
		// Each mode picks a PSPDFKit tool and enables annotation notifications; modes 3 and 4 skip
		// the immediate restyle, which the creation listener triggers once the controller is
		// ready.
		switch (_annotationMode) {
			case 5: 
				annotTool = AnnotationTool.NONE;
				enabledListener = true; 
				break;
			case 0: 
				annotTool = AnnotationTool.HIGHLIGHT;
				enabledListener = true; 
				break;
			case 3: 
				annotTool = AnnotationTool.NONE;	
				enabledListener = true; 
				updateMode = false;
				break;
			case 2: 
				annotTool = AnnotationTool.STRIKEOUT;
				enabledListener = true; 
				break;
			case 1: 
				annotTool = AnnotationTool.UNDERLINE;
				enabledListener = true; 
				break;
			case 4: 
				annotTool = AnnotationTool.INK;
				enabledListener = true;
				updateMode = false;
				break;
			default:
				updateMode = false;
				break;
		}
		
		if (updateMode) {
			pspdfStateUpdateMode();
		}
		
		// No tool means leaving any active mode; otherwise the fragment enters creation mode with
		// the chosen tool.
		if (annotTool == AnnotationTool.NONE) {
			pspdfCancelState();
		} else {
			getPDFFragment().enterAnnotationCreationMode(annotTool);
		}

		_annotListener.setEnabledAnnotsNot(enabledListener);
    }
	
    private void pspdfStateUpdateMode() {
    	// Styles the active creation controller from the default colour of the current mode; text
    	// markup uses colour alpha 128 and alpha 0.5, notes half alpha, ink the user's "linewidth"
    	// and "opacity" settings.
    	_annotListener.setUpdateMergeOn(false);
		
		if (_annotationCreationController != null) {
			int colorid = Settings.Companion.getDefaultColorFor(_annotationMode);
			int[] colors = PDFTools.annotationColorForId(colorid);
			float weight = (float)Settings.Companion.getUserNum("linewidth", 1.0, null, false);
			float opacity = (float)Settings.Companion.getUserNum("opacity", 1.0, null, false);
			
			if (_annotationMode == 0 ||
				_annotationMode == 1 ||
				_annotationMode == 2) {
				
				_annotationCreationController.setAlpha(0.5f);
				_annotationCreationController.setColor(Color.argb(128, colors[0], colors[1], colors[2]));
				_annotationCreationController.setFillColor(Color.argb(128, colors[0], colors[1], colors[2]));
			} else if (_annotationMode == 3) {
				_annotationCreationController.setAlpha(0.5f);
				_annotationCreationController.setColor(Color.argb(128, colors[0], colors[1], colors[2]));
			} else if (_annotationMode == 4) {
				_annotationCreationController.setAlpha(opacity);
				_annotationCreationController.setThickness(weight);
				_annotationCreationController.setColor(Color.argb(255, colors[0], colors[1], colors[2]));
				_annotationCreationController.setFillColor(0);

			}
		}
    }

    private void pspdfCancelState() {
    	// Leaves creation mode in the fragment and turns off the listener's notifications and
    	// update merging.
    	if (getPDFFragment() != null) {
    		getPDFFragment().enterAnnotationCreationMode(AnnotationTool.NONE);
    		getPDFFragment().exitCurrentlyActiveMode();	
    	}

		if (_annotListener != null) {
			_annotListener.setEnabledAnnotsNot(false);	
			_annotListener.setUpdateMergeOn(false);
		}
    }
    
    public int annotationMode() {
    	return _annotationMode;
    }
    
    protected void flushAnnotsCache() {
    	
    	// Flushes the provider's annotation cache only with a listener, document id, loaded PDF,
    	// provider and document all present; otherwise it does nothing.
    	if (_pdfListener == null || _articleDocId == null || _articleDocId.length() == 0) return;
    	if (getPDFFragment() == null || getPDFFragment().getDocument() == null) return;
    	if (_annotProvider == null) return;
    	
		if (getDoc().doc == null) return;
		_annotProvider.flushAnnotsCache();
    }
    
    private void flushDocData() {
    	// Runs only after a change was recorded; the doc tag is read before the flush so a changed
    	// tag saves the document and broadcasts "item:updated" for it.
    	if (flushAnnotChanges == false) return;
    	PdfDocManager.PdfDocPtr docPtr = getDoc();
		if (docPtr.doc == null) return;
		
		int dbTag = docPtr.doc.docTag();
		flushAnnotChanges = false;
		// The notes flag is cleared before flushing.
		docPtr.doc.setHasNotes(false);
		
		docPtr.doc.flushAnnotsData();
		
		if (dbTag != docPtr.doc.docTag()) {
			docPtr.doc.save();	
			Notifications.defaultNot().notify("item:updated", docPtr.doc.objectId, new HashMap<String, Object>());	
		}
    }
    
    public void setAnnotationControllerWidth(float width) {
    	// Width and opacity changes apply only while a creation controller exists.
    	if (_annotationCreationController != null) {
    		_annotationCreationController.setThickness(width);
    	}
    }
    
    public void setAnnotationControllerOpacity(float opacity) {
    	if (_annotationCreationController != null) {
    		_annotationCreationController.setAlpha(opacity);
    	}
    }
    
	/**
	 * Keeps the controller PSPDFKit hands over and restyles it whenever creation mode is entered
	 * or changed.
	 */
	private final AnnotationManager.OnAnnotationCreationModeChangeListener _annotListner = new AnnotationManager.OnAnnotationCreationModeChangeListener() {
		// Methods for changing the annotation creation and editing modes. 
		@Override
		public void onEnterAnnotationCreationMode(AnnotationCreationController controller) {
			_annotationCreationController = controller;
			pspdfStateUpdateMode();
		}
		@Override
		public void onChangeAnnotationCreationMode(AnnotationCreationController controller) {
			_annotationCreationController = controller;
			pspdfStateUpdateMode();
		}
		@Override
		public void onExitAnnotationCreationMode(AnnotationCreationController controller) { 
			// Nop
		}
	};
	
	protected Notifications.NotificationEntryListener _notListener = new Notifications.NotificationEntryListener() {
		public void notification(Notifications.NotificationEntry target, String type, Object from, HashMap<String, Object> data) {
			// Ignores events when there is no provider, activity or fragment.
			if (_annotProvider == null || MainActivity.isMainDestroyed() == true || getPDFFragment() == null) return;

			// Reload uses the attached RCJSONObject "info" when present, otherwise reloads
			// everything.
			if (type.equals("annots:reload")) {
				Object info = data.get("info");
				if (info != null && info instanceof RCJSONObject) {
					_annotProvider.reloadWithInfo((RCJSONObject)info);
				} else {
					_annotProvider.reload();	
				}
			} else if (type.equals("annots:focus")) {
				// Focus closes menus and the panel, then jumps to an annotation id, or searches
				// for text on the optional "pageid" page.
				hideMenus();
				hideActionView(false);
				
				if (data.containsKey("annotFocus")) {
					String annotId = (String)data.get("annotFocus");
					if (annotId != null && annotId.length() > 0) {
						focusToAnnot(annotId);
					}
				} else if (data.containsKey("text")) {
					String text = (String)data.get("text");
					int page = -1;
					if (data.containsKey("pageid")) page = ((Integer)data.get("pageid")).intValue();
					if (text != null && text.length() > 0) {
						focusToText(text, page);
					}
				}
			} else if (type.equals("annots:remove")) {
				// Remove records the removal in the undo history around doAnnotationRemove,
				// flushes the cache and reloads the panel.
				String id = (String)data.get("annotId");
				if (id != null && id.length() > 0) {
					Annotation ann = _annotProvider.getLoadedAnnotation(id);
					if (ann != null) {
						undoRedo().recordCommand(2, ann);
						doAnnotationRemove(ann);
						undoRedo().endRecord(ann);
						flushAnnotsCache();
						if (_actionView != null) _actionView.reload();
					}
				}
			} else if (type.equals("aiassistant:limit")) {
				refreshAiAssistant();
			} else if (type.equals("aiassistant:used")) {
				// Updates the usage counter and refreshes the panel's assistant state only for an
				// Integer value.
				if (data.containsKey("used") && data.get("used") instanceof Integer) {
					Integer val = (Integer)data.get("used");
					_aiAssistantUsed = val;
					if (_actionView != null) _actionView.updateHasAIAssistant(_aiAssistantActive, false, _aiAssistantLimit, _aiAssistantUsed, _aiAssistantSessionId);
				}
			}
		}
	};
	
	private DocumentSharingDialog.SharingDialogListener getCustomSharingDialogListener() {
        // On accept, shares the loaded document for viewing and sends an ITEM_SHARED event.
        return new DocumentSharingDialog.SharingDialogListener() {
            @Override
            public void onAccept(SharingOptions options) {
                        final PdfDocument document = getPDFFragment().getDocument();
                        if (document != null) {
                            DocumentSharingManager.shareDocument(MainActivity.main(), document, ShareAction.VIEW, options);
                            RCMixpanel.Companion.instance().send(RCMixpanel.Event.ITEM_SHARED, "PDF Viewer");
                        }
            }

            @Override
            public void onDismiss() {
            }
        };
    }

    private void touchedShare() {
        final PdfFragment pdfFragment = getPDFFragment();
        if (pdfFragment == null) {
            return;
        }

        // Negative page indexes fall back to 0 for the sharing dialog.
        final int currentPageIndex = pdfFragment.getPageIndex() >= 0 ? getPDFFragment().getPageIndex() : 0;
        final MainActivity activity = MainActivity.main();
        DocumentSharingDialog dialog = new DocumentSharingDialog();
        DocumentSharingDialogConfiguration configuration = new DocumentSharingDialogConfiguration.Builder(MainActivity.main(),
                                            pdfFragment.getDocument(),
                                            currentPageIndex)
                                            .dialogTitle(activity.getString(R.string.pdfshare_title))
                                            .positiveButtonText(activity.getString(R.string.pdfshare_button))
                                            .build();

        // The dialog is shown only when a fragment manager is available.
        FragmentManager fragmentManager = fragmentManager();
        if (fragmentManager != null) {
            DocumentSharingDialog.show(dialog, fragmentManager, configuration, getCustomSharingDialogListener());
        }
    }
    
    public boolean annotationToolbarShown() {
    	// True only while the toolbar exists and is visible.
    	if (_annotationToolbar != null && _annotationToolbar.getVisibility() == View.VISIBLE) {
    		return true;
    	} else {
    		return false;	
    	}
    }

    public void setupView(boolean animate) {
    	// With animate true, reveals hidden toolbar buttons and remembers which; with false, hides
    	// just those again and closes the menu.
    	View vview = getToolbarView();
    	if (vview == null) return;
    	View helpvew;

    	if (animate == false) { 
	    	if (_helpOverlayResetSupp == true) {
	    		_helpOverlayResetSupp = false;
	    		if (( helpvew = vview.findViewById(R.id.pdfview_button_supplements) ) != null) helpvew.setVisibility(View.GONE);
	    	}
	    	if (_helpOverlayResetRefs == true) {
	    		_helpOverlayResetRefs = false;
	    		if (( helpvew = vview.findViewById(R.id.pdfview_button_actions) ) != null) helpvew.setVisibility(View.GONE);
	    	}
	    	if (_helpOverlayResetFav == true) {
	    		_helpOverlayResetFav = false;
	    		if (( helpvew = vview.findViewById(R.id.pdfview_button_fav) ) != null) helpvew.setVisibility(View.GONE);
	    	}
	    	if (_helpOverlayResetHmod == true) {
	    		_helpOverlayResetHmod = false;
	    		if (( helpvew = vview.findViewById(R.id.pdfview_button_annot) ) != null) helpvew.setVisibility(View.GONE);
	    	}
	    	if (_helpOverlayResetList == true) {
	    		_helpOverlayResetList = false;
	    		if (( helpvew = vview.findViewById(R.id.pdfview_button_list) ) != null) helpvew.setVisibility(View.GONE);
	    	}
	    	MainActivity.main().closeMenu();
    	} else {
    		if (( helpvew = vview.findViewById(R.id.pdfview_button_supplements) ) != null && helpvew.getVisibility() != View.VISIBLE) {
	    		_helpOverlayResetSupp = true;
    			helpvew.setVisibility(View.VISIBLE);
    		}
    		if (( helpvew = vview.findViewById(R.id.pdfview_button_actions) ) != null && helpvew.getVisibility() != View.VISIBLE) {
	    		_helpOverlayResetRefs = true;
    			helpvew.setVisibility(View.VISIBLE);
    		}
    		if (( helpvew = vview.findViewById(R.id.pdfview_button_fav) ) != null && helpvew.getVisibility() != View.VISIBLE) {
	    		_helpOverlayResetFav = true;
    			helpvew.setVisibility(View.VISIBLE);
    		}
    		if (( helpvew = vview.findViewById(R.id.pdfview_button_annot) ) != null && helpvew.getVisibility() != View.VISIBLE) {
	    		_helpOverlayResetHmod = true;
    			helpvew.setVisibility(View.VISIBLE);
    		}
    		if (( helpvew = vview.findViewById(R.id.pdfview_button_list) ) != null && helpvew.getVisibility() != View.VISIBLE) {
	    		_helpOverlayResetList = true;
    			helpvew.setVisibility(View.VISIBLE);
    		}
    	}
    }
    
	public boolean isViewValid() {
		// A view is valid only with a loaded document and a non-empty hash for its file.
		PdfDocManager.PdfDocPtr docPtr = getDoc();
		if (docPtr == null || docPtr.doc == null) return false;
		String fileHash = docPtr.doc.shaFor(_articleId);
		if (fileHash == null || fileHash.length() <= 0) return false;	
		return true;
	}
	
	protected void releaseView() {
		// Stores read time, flushes metrics, releases the cache lock taken in createPSPDF, then
		// saves the view state and flushes pending annotation data.
		super.releaseView();
		MainActivity.main().storeReadTime(_viewId, _articleDocId);
		if (_docPtr != null && _docPtr.doc != null) {
			_docPtr.doc.flushMetricsSession();
		}
		PdfDocManager.defaultManager().unlockCachedItem(_articleDocId);	
	
		savePdfViewState();
		flushAnnotsCache();
		flushDocData();
	}

	//=======================================================
	// Focus update
	//=======================================================

	private void focusToText(String text, int pageId) {
		// Texts shorter than three characters are ignored.
		if (text == null || text.length() < 3) return;

		boolean globalSearch = true;
		int pageFoundId = -1;
		
		// Figure captions lose their label: text after the first colon, or without a colon the
		// first ten characters, so "Figure 12. Cells" becomes " Cells" before trimming.
		if (text.startsWith("Figure")) {
			int column = text.indexOf(":");
			if (column == -1) {
				if (text.length() > 11) text = text.substring(10);
			} else if (text.length() > column + 1) {
				text = text.substring(column + 1);
			}
		}

		text = Helpers.trim(text, "\n\r ");
		if (text.length() > 256) {
			text = text.substring(0, 256);
		}
			 
		PdfFragment pdfFragment = getPDFFragment();
		if (pdfFragment == null || pdfFragment.getDocument() == null) return;
		// A given page limits the search to that page; otherwise the search starts at the current
		// page and may go beyond it.
		if (pageId != -1) {
			globalSearch = false;
		}
		
		if (pageId < 0) {
			pageId = pdfFragment.getPageIndex();
		}
		if (_annotProvider != null) {
			RectF docPoint = new RectF();
			if (globalSearch) {
				pageFoundId = _annotProvider.findText(text, docPoint, pageId);
			} else {
				pageFoundId = _annotProvider.findTextAtPage(text, docPoint, pageId);	
			}

			if (pageFoundId >= 0) {
				// A match is widened by a twentieth of its size on each side: width 200 gives 10
				// units extra left and right.
				float width = docPoint.right - docPoint.left;
				float height = docPoint.top - docPoint.bottom;
				docPoint.left -= width / 20.0f;
				docPoint.right += width / 20.0f;
				docPoint.bottom -= height / 20.0f;
				docPoint.top += height / 20.0f;

				pdfFragment.zoomTo(docPoint, pageFoundId, 0);
				flashRect(docPoint, pageFoundId, 0);
			}
			else 
			{
				// Long text: search for its parts separately
				if (text.length() > 32) {
					String start2 = text.substring(0, 31);
					String end2 = text.substring(text.length() - 31);
					
					RectF docStart = new RectF();
					RectF docEnd = new RectF();
					
					int pageStart = -1;
					int pageEnd = -1;
					
					if (globalSearch) {
						pageStart = _annotProvider.findText(start2, docStart, pageId);
					} else {
						pageStart = _annotProvider.findTextAtPage(start2, docStart, pageId);	
					}
					
					if (globalSearch) {
						pageEnd = _annotProvider.findText(end2, docEnd, pageId);
					} else {
						pageEnd = _annotProvider.findTextAtPage(end2, docEnd, pageId);	
					}
					
					if (pageStart >= 0 && pageStart == pageEnd) {
						docPoint.left = Math.min(docStart.left, docEnd.left);
						docPoint.bottom = Math.min(docStart.bottom, docEnd.bottom);
						docPoint.right = Math.max(docStart.right, docEnd.right);
						docPoint.top = Math.max(docStart.top, docEnd.top);
						
						RectF visPoint = new RectF();
						visPoint.left = docPoint.left - (docPoint.width() / 2);
						visPoint.bottom = docPoint.bottom - (docPoint.height() / 2);
						visPoint.right = docPoint.right + (docPoint.width() / 2);
						visPoint.top = docPoint.top + (docPoint.height() / 2);

						pdfFragment.zoomTo(visPoint, pageStart, 0);
						flashRect(docPoint, pageStart, 0);
						return;
					} else if (pageStart >= 0) {
						RectF visPoint = new RectF();
						visPoint.left = docStart.left - (docStart.width() / 2);
						visPoint.bottom = docStart.bottom - (docStart.height() / 2);
						visPoint.right = docStart.right + (docStart.width() / 2);
						visPoint.top = docStart.top + (docStart.height() / 2);
						pdfFragment.zoomTo(visPoint, pageStart, 0);
						
						flashRect(docStart, pageStart, 0);
						return;
					} else if (pageEnd >= 0) {
						RectF visPoint = new RectF();
						visPoint.left = docEnd.left - (docEnd.width() / 2);
						visPoint.bottom = docEnd.bottom - (docEnd.height() / 2);
						visPoint.right = docEnd.right + (docEnd.width() / 2);
						visPoint.top = docEnd.top + (docEnd.height() / 2);
						pdfFragment.zoomTo(visPoint, pageEnd, 0);
						
						flashRect(docEnd, pageEnd, 0);
						return;
					}
				}
			}
		}
		
		// When nothing is found, the search popup opens with the text.
		if (pageFoundId < 0) {
			tooglePdfSearch(text);	
		}
	}

	protected void focusToAnnot(String idVal) {
		if (idVal == null || idVal.length() == 0) return;
		// Zooms to the stored annotation's bounding box on its start page; a missing item, page or
		// empty box does nothing.
		ItemAnnotationObject item = ItemAnnotationObject.annotationForId(idVal, 0);
		if (item == null) return;
		
		final RectF rect = item.boundingBox(1.5);
		final Integer page = item.getObjectValueInt("page_start");

    	if (page == null || rect.width() <= 0) return;
    	// On page 0 the zoom waits 500 ms; other pages zoom at once.
    	if (page == 0) {
    		new Handler().postDelayed(new Runnable(){ 
                @Override  
                public void run() {  
                	PdfFragment pdfFragment = getPDFFragment();
        			if (pdfFragment == null || pdfFragment.getDocument() == null) return;
        			pdfFragment.zoomTo(rect, page, 0);
                }
            }, 500);
    	} else {
    		PdfFragment pdfFragment = getPDFFragment();
    		if (pdfFragment == null || pdfFragment.getDocument() == null) return;
    		pdfFragment.zoomTo(rect, page, 0);
    	}
	}
	
	public boolean annotListenerActive() {
		// False while the listener exists with notifications off; otherwise true only with a tool
		// or selection mode set.
		if (_annotListener != null && _annotListener.getEnabledAnnotsNot() == false) {
    		return false;
		}
		return _annotationMode != -1;
	}
	
	public void setListenerActive(boolean active) {
		if (_annotListener != null) {
			_annotListener.setEnabledAnnotsNot(active);
		}
	}
	
	//=======================================================
	// AI Assistant
	//=======================================================
	
	public boolean aiAssistantEnabled()
	{
		// True only when AI is enabled in settings and the limit check marked the assistant
		// active.
		if (Settings.Companion.getAIEnabled() == false || _aiAssistantActive == false) {
			return false;
		} else {
			return true;	
		}
	}
	
	public void updateAIAssistantState() {
		// Skips while a request runs or after a successful check; with AI disabled, marks the
		// assistant inactive without a request.
		if (_aiAssistantReqStarted == true) return;
		
		if (_aiAssistantActiveChecked == true) return;
		
		_aiAssistantActive = Settings.Companion.getAIEnabled();
		if (_aiAssistantActive == false) return;
		_aiAssistantReqStarted = true;

		// Check if AI is enabled for current user
		new Thread(new Runnable() {
			public void run() {
				AssistantLimitRequest request = AssistantLimitRequest.request(null);
				// The request blocks this background thread; return code 1 means success and fills
				// limit, usage, availability and the session id.
				int retCode = request.startBlocked();
				if (getPDFFragment() == null) {
					_aiAssistantReqStarted = false;
					return;
				}
				
				_aiAssistantAvailable = false;
				
				if (retCode == 1) {
					if (_aiAssistantSessionId == null) {
						_aiAssistantSessionId = Settings.Companion.generateNewGUID();
					}
					if (request.limit >= 0) _aiAssistantLimit = request.limit;
					if (request.usedv >= 0) _aiAssistantUsed = request.usedv;
					_aiAssistantAvailable = request.available;
					_aiAssistantActiveChecked = true;
				}
				
				// The toolbar and panel are refreshed on the UI thread.
				MainActivity.main().runOnUiThread(new Runnable() {
					  @Override public void run() {
						  if (getPDFFragment() == null || _docPtr == null) {
							  _aiAssistantReqStarted = false;
							  return;
						  }
						  configureActionBar(_docPtr.doc);
						  if (_actionView != null) {
							  _actionView.updateHasAIAssistant(_aiAssistantActive, false, _aiAssistantLimit, _aiAssistantUsed, _aiAssistantSessionId);
						  }
						  // Cleared after the UI has been refreshed, or when there is no fragment to
						  // refresh, so another request cannot start while this result is still being applied.
						  _aiAssistantReqStarted = false;
					  }
				});
			}
		}).start();
	}
	
	private void removeFlashView() {
		// Stops the flash highlight, but only while a fragment exists.
		if (getPDFFragment() == null) return;
		if (_annotationFlash != null) {
			_annotationFlash.stop();
			_annotationFlash = null;
		}
	}
	
	private void flashRect(RectF rect, int pageId, long time) {
		// Draws a dark red rectangle on the page 100 ms later; a time in seconds above zero
		// removes it later, zero leaves it until the next removeFlashView.
		removeFlashView();
		
		final RectF flashRect = rect;
		final int flashPage = pageId;
		final long flashTime = time;
		final PdfReaderView self = this;
		
		new Handler().postDelayed(new Runnable(){ 
            @Override  
            public void run() {  
            	PdfFragment pdfFragment = getPDFFragment();
    			if (pdfFragment == null) return;
    			_annotationFlash = new PdfHighlighter(self, pdfFragment);
    			int color = RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKRED);
    			_annotationFlash.setRect(flashRect, color, flashPage);
    			
    			if (flashTime > 0) {
    				new Handler().postDelayed(new Runnable(){ 
    		            @Override  
    		            public void run() {
    		            	if (getPDFFragment() == null) return;
    		            	removeFlashView();
    		         	 }
    		        }, flashTime * 1000);
    			}
            }
        }, 100);
	}

	public void refreshAiAssistant() {
		// Hides the panel, shows the limit alert after 500 ms and forces a new limit check.
		hideActionView(false);
		
		new Handler().postDelayed(new Runnable(){ 
            @Override  
            public void run() {
            	Helpers.showAlert(R.string.pdfassistant_limit_message, R.string.pdfassistant_limit_title);
            	_aiAssistantActiveChecked = false;
            	updateAIAssistantState();
            }
        }, 500);
	}
	
	public boolean hideAllPopupsNow() {
		// Closes base popups, menus and the panel at once; always returns true.
		super.hideAllPopupsNow();
		hideMenus();
		hideActionView(false);
		return true;
	}
	
	public void markChanged() {
		// Marks the panel as changed, if one exists.
		if (_actionView != null) _actionView.changed = true;
	}
}
