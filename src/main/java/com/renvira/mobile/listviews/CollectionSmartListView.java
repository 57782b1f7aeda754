package com.renvira.mobile.listviews;

import android.os.Bundle;
import android.view.View;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.CollectionSmartListObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;

import java.util.HashMap;
import java.util.Vector;

/**
 * List view bound to one smart list, identified by smartListId, which is read from the
 * "_smartListId" fragment argument. The query, title and sort mode all come from the matching
 * CollectionSmartListObject.
 */
public class CollectionSmartListView extends PdfListView
{
	public String smartListId = null;
	
	private String _notList = null;
	private String _notTools = null;
	private String _notificationSmartListUpdated = null;
	/**
	 * Starts true so the first update takes the smart list's own sort mode. It is cleared once
	 * applied, set again on a "smartlist:update" notification, and kept across instance state.
	 */
	private boolean _updateSort = true;
	
	@Override
	protected void loadComponents(View pView) 
	{
		super.loadComponents(pView);
		
		// init the searchbar
		CustomEditText lEditCustom = (CustomEditText)pView.findViewById(R.id.pdflist_edittext_edit);
		// The search text is filled from the smart list's fixed query, so the field is read-only
		// and has no clear button.
		lEditCustom.setEnabled(false);
		lEditCustom.setClearButtonShown(false);
		
		// hide the search dropdown button
		RCButton lHider = (RCButton)pView.findViewById(R.id.pdflist_searchhider);
		lHider.setVisibility(View.GONE);
		
		CustomSyncIndicatorView lToolsCustom = (CustomSyncIndicatorView)pView.findViewById(R.id.pdflist_tools);
		if (lToolsCustom != null)
		{
			lToolsCustom.styleWith("tools_regular", "sync_regular", true);
		}
		
		pView.findViewById(R.id.pdflist_status);
		
		// update the title
		updateLabelTitle();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// save the current list ID
		outState.putString("smartlistId", smartListId);
		
		// whether or not we shall update the sort mode at the next launch
		outState.putBoolean("_updateSort", _updateSort);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy()
	{
		// Each id is nulled after removal so a later updateNotifications or onDestroy does not
		// remove it again.
		super.onDestroy();
		
		// remove the notification listeners
		if (_notList != null)
		{
			Notifications.defaultNot().removeId(_notList);
			_notList = null;
		}
		if (_notTools != null)
		{
			Notifications.defaultNot().removeId(_notTools);
			_notTools = null;
		}
		if (_notificationSmartListUpdated != null)
		{
			Notifications.defaultNot().removeId(_notificationSmartListUpdated);
			_notificationSmartListUpdated = null;
		}
	}
		
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		
		// Only _updateSort is restored here; smartListId comes from the arguments in
		// loadFromState.
		if (savedInstanceState != null)
		{
			// whether or not we shall update the sort mode at the next launch
			_updateSort = savedInstanceState.getBoolean("_updateSort");
		}
	}
	
	@Override
	protected void loadFromState(Bundle state) 
	{
		super.loadFromState(state);
		
		Bundle args = getArguments();
		if (args != null)
		{
			smartListId = args.getString("_smartListId");
		}
	}
	
	/**
	 * Sync is always offered; create, edit and remove only when the collection allows changes.
	 */
	protected void updateActions(View pView)
	{
		// update all the actions
		Vector <String[]>lActions = new Vector <String[]>();
		
		// add the alt actions
		lActions.add(new String[]{"", "startSync:", "sync_regular", "sync_regular", "YES"});
		
		// if changes are allowed on the collection
		if (PdfDocManager.defaultManager().isChangeAllowed(_collectionId, false))
		{
			// add the actions of the smartlist in sync
			lActions.add(new String[]{"", "createSmartList:", "add_regular", "smartlist_prop_create", "NO"});
			lActions.add(new String[]{"", "editSmartList:", "edit_regular", "smartlist_prop_edit", "NO"});
			lActions.add(new String[]{"", "removeSmartList:", "minus_regular", "smartlist_prop_remove", "YES"});
		}

		// add all the actions
		configureToolsWithActions(lActions, pView);
	}	

	/**
	 * Replays a stored "editSmartList:" action. A missing "viewid" entry passes null to the
	 * manager.
	 */
	public void onPendingAction(String action, HashMap<String, Object> params)
	{
		// handle all the generic actions
		super.onPendingAction(action, params);
		
		// changed + edit?
		if (action != null && action.equals("editSmartList:") && params != null)
		{
			String lViewId = null;
			if (params.containsKey("viewid"))
			{
				lViewId = (String)params.get("viewid");
			}
			PdfDocManager.defaultManager().editSmartListInViewId(lViewId);
		}
	}

	/*
	 * Notifcation tracking
	 */
	
	// binding listener
	Notifications.NotificationEntryListener _notListenerList = new Notifications.NotificationEntryListener()
	{
		// Handles tool actions for this view and smart list events. Origins are matched by prefix,
		// so any origin starting with "smartlist:update" reloads and any starting with
		// "smartlist:delete" pops the view. An update sets _updateSort again, and reloads now or
		// defers via _readyToReload when the view is inactive.
		public void notification(Notifications.NotificationEntry notent, String origin, Object target, HashMap<String, Object> params)
		{
			String lViewId = null;	
			String lCommand = null;

			// tool action?
			if (origin.equals("tool:action"))
			{
				// read the command and the view id
				if (params.containsKey("name")) lCommand = (String)params.get("name");
				// params must be non-null for tool actions; there is no null check here.
				if (params.containsKey("viewid")) lViewId = (String)params.get("viewid");

				// edit the smart list
				if (lCommand != null && lCommand.equals("editSmartList:"))
				{
					// query the manager
					PdfDocManager.defaultManager().editSmartListInViewId(lViewId);

					// store the pending action
					MainActivity.main().storePendingActionFor(_viewId, lCommand, params);
				}
				else if (lCommand != null && lCommand.equals("removeSmartList:"))
				{
					// query the manager to remove it
					PdfDocManager.defaultManager().removeSmartListInViewId(lViewId);
				}
			}
			else if (origin.startsWith("smartlist:update"))
			{
				// force to reupdate the sort mode of the collection
				// indeed, this method can be called before the list
				// is correctly initialized
				_updateSort = true;
				
				// a new query has been set, reload
				if (_viewActive) updateView(true);
				else _readyToReload = true;
			}
			else if (origin.startsWith("smartlist:delete"))
			{
				// pop the view
				MainActivity.main().popViewController("", false);
			}
		}
	};
	
	/**
	 * Old registrations are removed before new ones are added, so repeated calls leave one
	 * registration of each kind. The smart list and tool listeners are only added when smartListId
	 * is set.
	 */
	@Override
	public void updateNotifications()
	{
		// udpate notification entries accordingly
		super.updateNotifications();
		
		if (_notList != null)
		{
			Notifications.defaultNot().removeId(_notList);
			_notList = null;
		}
		if (_notTools != null)
		{
			Notifications.defaultNot().removeId(_notTools);
			_notTools = null;
		}
		
		// listen to the smart list and to the tool actions of this view
		if (smartListId != null && _notList == null)
		{
			_notList = Notifications.defaultNot().addFor("smartlist:*", new String[]{smartListId}, _notListenerList);
			_notTools = Notifications.defaultNot().addFor("tool:action", new String[]{_viewId}, _notListenerList);
		}
		
		// listen to smart list updates
		if (_notificationSmartListUpdated != null)
		{
			Notifications.defaultNot().removeId(_notificationSmartListUpdated);
			_notificationSmartListUpdated = null;
		}
		_notificationSmartListUpdated = Notifications.defaultNot().addFor("smartlist:update", new String[]{smartListId}, _notListenerList);
	
		// set the sort mode, unless a sort was chosen in the view since the list's was taken
		CollectionSmartListObject lList = CollectionSmartListObject.listForId(smartListId, 0);
		if (lList != null && _updateSort)
		{
			int lMode = lList.sortMode();
			boolean lAsc = lList.ascOrder();
			// A negative sort mode leaves the current _sortMode and _sortAscending unchanged.
			if (lMode >= 0) 
			{
				// save the sort mode
				_sortMode = lMode;
				_sortAscending = lAsc;
			}
		}		
	}
	
	// update the label
	public void updateLabelTitle()
	{
		// asynch get label for this collection
		updateView(false);
	}
	
	// request to reload the current view
	public boolean reloadListView(MainActivity pMain)
	{
		// Refreshes the smart list info before the base reload, so the reload uses the current
		// query and sort.
		updateView_();
		
		return true;
	}
	
	/**
	 * The lookup runs on the reload queue and the UI changes on the UI thread. With pReload false,
	 * only the title, query and sort are refreshed.
	 */
	protected void updateView(final boolean pReload)
	{
		// submit an update of the label
		PdfDocManager.defaultManager().reloadQueue().submit(new Runnable()
		{
			public void run()
			{
				// get the smart list info
				final CollectionSmartListObject lList = CollectionSmartListObject.listForId(smartListId, -1);
				
				MainActivity.main().runOnUiThread(new Runnable()
				{
					public void run()
					{
						// The posted runnable may run after the activity is gone, so it stops
						// here.
						if (MainActivity.isMainDestroyed()) return;
						
						// update the smart list information query
						if (lList != null && lList.valid())
						{
							String lSearch = lList.fixedQuery();
							if (lSearch != null) CollectionSmartListView.this.setSearchText(lSearch, true);
							String lTitle = lList.getObjectValue("name");
							if (lTitle != null) CollectionSmartListView.this.setLabelTitle(lTitle);
							
							// update the sort mode
							if (_updateSort)
							{
								int lMode = lList.sortMode();
								boolean lAsc = lList.ascOrder();
								if (lMode >= 0) 
								{
									// save the sort mode
									_sortMode = lMode;
									_sortAscending = lAsc;
								}
								
								// mark as valid
								_updateSort = false;
							}							
						}
						
						// Requested after the query and sort are set, so the reload sees the new
						// values.
						if (pReload)
						{
							requestReloadView(MainActivity.main());
						}						
					}
				});				
			}
		});
	}
	
	/**
	 * Same steps as updateView, but it always ends with the base reloadListView. Calling
	 * this.reloadListView instead would submit updateView_ again and loop.
	 */
	protected void updateView_()
	{
		// submit an update of the label
		PdfDocManager.defaultManager().reloadQueue().submit(new Runnable()
		{
			public void run()
			{
				// get the smart list info
				final CollectionSmartListObject lList = CollectionSmartListObject.listForId(smartListId, -1);
				
				MainActivity.main().runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (MainActivity.isMainDestroyed()) return;
						
						// update the smart list information query
						if (lList != null && lList.valid())
						{
							// get the query
							String lSearch = lList.fixedQuery();
							if (lSearch != null) CollectionSmartListView.this.setSearchText(lSearch, true);
							String lTitle = lList.getObjectValue("name");
							if (lTitle != null) CollectionSmartListView.this.setLabelTitle(lTitle);
							
							// update the sort mode
							if (_updateSort)
							{
								int lMode = lList.sortMode();
								boolean lAsc = lList.ascOrder();
								if (lMode >= 0) 
								{
									// save the sort mode
									_sortMode = lMode;
									_sortAscending = lAsc;
								}
								
								// mark as valid
								_updateSort = false;
							}
						}
						
						// reload the current view
						CollectionSmartListView.super.reloadListView(MainActivity.main());
					}
				});				
			}
		});
	}
	
	protected String searchPhrase(String pPhrase)
	{
		// The fixed query is used as-is, with no rewriting.
		return pPhrase;
	}

	/**
	 * The search-by panel is never shown for a smart list.
	 */
	protected void showSearchBy()
	{
		// do nothing, this is forced to close
	}	
	
	public boolean isViewValid()
	{
		// Without an id there is no list to show.
		if (smartListId == null) return false;
		
		return PdfDocManager.defaultManager().isObjectValidFromItemId(smartListId);
	}
	
	protected void updateViewStatusLabel(boolean pAnim)
	{
		if (getView() == null) return;
		
		// base call here
		super.updateViewStatusLabel(pAnim);
		
		// For statuses 0 and 2, only the base label is kept.
		if (_viewStatus != 0 && _viewStatus != 2)
		{
			// using the colleciton updater
			if (updateViewStatusLabelForColl(pAnim)) return;
			
			if (this.listedCount() == 0)
			{
				// No filter and no search text means the smart list itself matched nothing, so the
				// smart-list-specific message is shown.
				if (_filterMode == 0 && _currentSearchString.length() <= 0)
				{
					setMessageVisible(true, R.string.list_messsage_noarts_smartlists, true, 0);
				}
				else
				{
					setMessageVisible(true, R.string.list_messsage_noarts, true, 0);
				}
			}
			else setMessageVisible(false, "", true, 0);
		}
	}	
	
	// show/hide the serach partial view id presented by the search bar
	protected void updateToogleSearch(View pView)
	{
		super.updateToogleSearch(pView);
		if (pView == null) pView = getView();
		if (pView == null) return;
		
		// Hidden again after the base toggle so the hider stays gone in this view.
		RCButton lButton = (RCButton)pView.findViewById(R.id.pdflist_searchhider);
		lButton.setVisibility(View.GONE);
	}	
}
