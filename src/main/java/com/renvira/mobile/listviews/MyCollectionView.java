/*
 * Shows the user's collection list on top of PdfListView, with a fixed title and search hint, a
 * tools menu built from permission checks and the downloader's queue state, and a help overlay
 * offered after the list loads. onResume posts updateDone after a short delay. updateDone shows
 * the overlay only while the static _showOverlay flag is set and the list has items, then clears
 * the flag; loadComponents sets it again. updateLabelTitle uses the collection's own name unless
 * the id is null or equals the current user id.
 */
package com.renvira.mobile.listviews;

import android.os.Handler;
import android.view.View;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.downloader.CollectionDownloader;
import com.renvira.mobile.misc.HelpOverlay;

import java.util.Vector;

public class MyCollectionView extends PdfListView
{
	/**
	 * Static, so every instance shares it: loadComponents sets it and updateDone clears it, so the
	 * overlay is offered at most once per loaded view.
	 */
	private static boolean _showOverlay = true;
	
	@Override 
	protected void loadComponents(View pView) 
	{
		// reset overlay
		_showOverlay = true;
		
		// we do override the default title
		_title = MainActivity.main().getString(R.string.provider_localib);
		
		super.loadComponents(pView);
		
		CustomSyncIndicatorView lToolsCustom = (CustomSyncIndicatorView)pView.findViewById(R.id.pdflist_tools);
		if (lToolsCustom != null)
		{
			lToolsCustom.styleWith("tools_regular", "sync_regular", true);
		}
		
		// init the search text field
		CustomEditText edit = (CustomEditText)pView.findViewById(R.id.pdflist_edittext_edit);
		edit.addCustomTextWatcher(_editWatcher);
		
		// update the menu info
		if (edit != null)
		{
			// patch message depending on device
			edit.setHint((MainActivity.isTablet ?
					R.string.search_articles_lib : R.string.search_articles));
		}
		
		pView.findViewById(R.id.pdflist_status);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// run updateDone shortly after the resume
		final Handler handler = new Handler();
		// The Handler is bound to the thread running onResume, and the 10 ms delay makes
		// updateDone run after onResume has returned rather than inside it.
		handler.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				updateDone();
			}
		}, 10);
	}
	
	@Override
	protected void updateActions(View pView)
	{
		// update all the actions
		Vector <String[]>lActions = new Vector <String[]>();
		
		// add the alt actions
		lActions.add(new String[]{"", "startSync:", "sync_regular", "sync_idle", "YES"});
		
		// if changes are allowed on the collection
		if (PdfDocManager.defaultManager().isChangeAllowed(_collectionId, false)) 
		{
			// add the list and smart list creation actions
			if (PdfDocManager.defaultManager().isOperationAllowed("manage_list", _collectionId, false))
					lActions.add(new String[]{"", "createList:", "list_plus_solid", "list_prop_create", "NO"});
			
			if (PdfDocManager.defaultManager().isOperationAllowed("manage_smartlist", _collectionId, false))
					lActions.add(new String[]{"", "createSmartList:", "smartlist_plus_solid", "smartlist_prop_create", "YES"});
		}
		
		//add the start download
		String[] downloadAction;
		String[] seeQueue;
		
		// The download entry swaps between start and stop depending on whether the collection is
		// already queued; the queue viewer entry is the same in both branches.
		if(!CollectionDownloader.defaultDownloader().collectionQueued(_collectionId))
		{
			downloadAction = (new String[]{"", "startDownloadColl:", "downloadqueue_regular", "downloader_start_coll", "NO"});
			seeQueue= (new String[]{"", "showDownloadColl:", "seequeue_regular", "downloader_show_coll", "YES"});
		}
		else
		{
			downloadAction = (new String[]{"", "stopDownloadColl:", "remqueue_regular", "downloader_stop_coll", "NO"});
			seeQueue = (new String[]{"", "showDownloadColl:", "seequeue_regular", "downloader_show_coll", "YES"});
		}
		
		lActions.add(downloadAction);
		lActions.add(seeQueue);
		
		lActions.add(new String[]{"", "showCollectionInfo:", "info_regular", "collection_show_info", "NO"});
		
		// The resync action is offered only when the current user is a debug user.
		if (Settings.Companion.isCurrentUserDebug())
		{
			// add the resync action
			lActions.add(new String[]{"", "startReSync:", "sync_regular", "sync_resync", "NO", "YES"});
		}
		// The leave action is added only when the collection allows leaving.
		if (CollectionObject.canLeave(_collectionId))
		{
			// add the leave collection action
			lActions.add(new String[]{"", "leaveColl:", "leave_regular", "collection_leave_menu", "NO", "YES"});
		}

		// add all the actions
		configureToolsWithActions(lActions, pView);
	}

    //--------------------------
	//
	// Update the LabelStatus and the empty list message
	//
	//--------------------------		

	@Override
	protected void updateViewStatusLabel(boolean pAnim)
	{
		if (getView() == null) return;
		
		// base call here
		super.updateViewStatusLabel(pAnim);
		
		// using the colleciton updater
		if (updateViewStatusLabelForColl(pAnim)) return;
		
		if (this.listedCount() == 0)
		{
			// An empty list with no filter and no search gets no message here; only a filtered or
			// searched empty list shows the generic no-articles text.
			if (_filterMode != 0 || _currentSearchString.length() > 0)
				setMessageVisible(true, R.string.list_messsage_noarts, true, 0);
		}
	}
	
	public void updateDone()
	{
		super.updateDone();
		
		int[] articles = listedItems();
		
		// With zero listed items the flag stays set, so a later updateDone that finds items can
		// still offer the overlay.
		if (!_showOverlay || articles.length <= 0) return;

		if ((HelpOverlay.defaultOverlay().enabled("main")))
		{
			final Handler handler = new Handler();
			// The overlay is shown 500 ms later on the same thread, and only if the "main" overlay
			// is enabled.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					HelpOverlay.defaultOverlay().showCurrent(false);
				}
			}, 500);
		}
		
		// The flag is cleared once items exist, even if the overlay was disabled and nothing was
		// shown.
		_showOverlay = false;
	}
	
	// update the label with the collection name
	public void updateLabelTitle()
	{
		// A missing or invalid collection returns without changing the title, and _collName is set
		// even when the name is null.
		if (_collectionId != null && !_collectionId.equals(Settings.Companion.getUserId()))
		{
			CollectionObject coll = CollectionObject.collectionForId(_collectionId, 0);
			if (coll != null && coll.isValid)
			{
				String lTitle = coll.getObjectValue("name");
				if (lTitle != null) setLabelTitle(lTitle);
				_collName = lTitle;
			}
			return;
		}
		
		// update the label with the proper user collection
		setLabelTitle(MainActivity.main().getString(R.string.provider_localib));
	}
}
