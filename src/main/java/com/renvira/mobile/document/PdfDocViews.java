/*
 * Routes item notifications to list-view actions in MainActivity and keeps, for each view type,
 * which row is highlighted and which rows are swiped. views() creates the single instance lazily
 * and registers the notification listeners whenever none are held. reset() removes the listeners
 * and clears all state, so the next views() call registers again. viewsData is static and shared,
 * and every access synchronizes on it. An entry for a type is created on its first highlight or
 * swipe, and clearing a highlight drops the entry when it has no swiped rows. The class also
 * resolves document pointers for rows, preferring existing library items in recommendation and
 * search lists. It inflates row views and owns a single-thread executor for queued reloads.
 */
package com.renvira.mobile.document;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.sqldb2.SQLCondition;
import com.renvira.mobile.sqldb2.SQLDB;

import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PdfDocViews
{
	static private PdfDocViews viewsInstance = null;
	/**
	 * Ids from Notifications.addFor. Null means no listeners are registered, which views() checks
	 * to register again after reset().
	 */
	private Vector<String> _viewNotifications;
	/**
	 * State keyed by view-type string, static and guarded by synchronizing on the map itself.
	 */
	final static HashMap<String,ListViewData> viewsData = new HashMap<String, PdfDocViews.ListViewData>();
	/**
	 * A single thread, so queued reparent work runs one job at a time, in submission order.
	 */
	private final ExecutorService _viewReloadService = Executors.newSingleThreadExecutor();
	
	protected static class ListViewData
	{
		/**
		 * Row id of the highlighted row in this view type, or null.
		 */
		protected Integer lastHighlight;
		/**
		 * Used as a set of swiped row ids; the stored value is always 1.
		 */
		protected HashMap<Integer,Integer> swiped = new HashMap<Integer, Integer>();
		
		protected ListViewData()
		{
			
		}
	}
	static public PdfDocViews views( )
	{
		if( viewsInstance == null )
		{
			viewsInstance = new PdfDocViews();			
		}
		
		if( viewsInstance._viewNotifications == null )
			viewsInstance.registerNotifications();
			
		return viewsInstance;
	}
	
	/**
	 * Subscribes _notListener to four item notifications with a "*" target and records each id so
	 * reset() can remove it.
	 */
	public void registerNotifications()
	{
		_viewNotifications = new Vector<String>();
		String nid = Notifications.defaultNot().addFor("item:updated", new String[]{"*"}, _notListener );
		_viewNotifications.add(nid);
		
		nid = Notifications.defaultNot().addFor("item:recreated", new String[]{"*"}, _notListener );
		_viewNotifications.add(nid);	
		
		nid = Notifications.defaultNot().addFor("item:reparent", new String[]{"*"}, _notListener );
		_viewNotifications.add(nid);	
		
		nid = Notifications.defaultNot().addFor("item:downloading", new String[]{"*"}, _notListener );
		_viewNotifications.add(nid);	
	}
	
	public void recreateViewForObjectId(String objectId)
	{
		MainActivity.views().doListAction( objectId, "recreate", null );		
	}
	
	/**
	 * Passes the new target's objectId as the action's extra argument.
	 */
	public void reparentviewForObjectId(String origid, PdfDocManager.PdfDocPtr newTarget)
	{
		MainActivity.views().doListAction( origid, "reparent", newTarget.doc.objectId );				
	}
	
	public void refreshViewForObjectId(String objectId)
	{
		MainActivity.views().doListAction( objectId, "refresh", null );				
	}
	
	public void refreshViewProgressForDocid(String objectId)
	{
		MainActivity.views().doListAction( objectId, "refreshp", null );				
	}
	
	/**
	 * Drops all highlight and swipe state for one view type.
	 */
	public void resetViewData(String type )
	{
		synchronized(viewsData){
			viewsData.remove(type);
		}
	}
	
	/**
	 * A row counts as swiped when its id is a key in that type's swiped map. Null arguments or an
	 * unknown type give false.
	 */
	public boolean itemSwiped(Integer pdfDocRowId, String type )
	{
		
		if( pdfDocRowId ==null || type == null )
			return false;
		
		synchronized(viewsData){
				if(viewsData.containsKey(type)==false )
					return false;
				
				ListViewData vd = viewsData.get(type);			
				if( vd == null )
					return false;
				
				return vd.swiped.containsKey(pdfDocRowId);
		}
	}
	
	/**
	 * An entry is created only when swiping, so unswiping on an unknown type allocates nothing.
	 * Removing the last swipe leaves the entry in place.
	 */
	public void setItemSwiped(Integer pdfDocRowId, String type, boolean swiped)
	{					
		if( pdfDocRowId ==null || type == null )
			return;
		
		synchronized(viewsData){
				if(viewsData.containsKey(type)==false )
				{
					if( swiped == true ) {
						ListViewData vd = new ListViewData();
						vd.swiped.put( pdfDocRowId, 1 );
						viewsData.put(type, vd);
					}
					return;
				}
				
				ListViewData vd = viewsData.get(type);			
				if( vd == null )
					return ;
				if( swiped )
					vd.swiped.put(pdfDocRowId, 1);
				else 
					vd.swiped.remove(pdfDocRowId);
				
		}
	}
	
	/**
	 * True only when the type's lastHighlight equals pdfDocRowId.
	 */
	public boolean viewHighlighted(Integer pdfDocRowId, String type )
	{
		if( pdfDocRowId ==null || type == null )
			return false;
		
		synchronized(viewsData){
				if(viewsData.containsKey(type)==false )
					return false;
				
				ListViewData vd = viewsData.get(type);			
				if( vd == null )
					return false;
				
				if( vd.lastHighlight != null && vd.lastHighlight.equals(pdfDocRowId) )
					return true;		
				else
					return false;
		}
	}
	
	/**
	 * Clears the highlight of one row across all view types. The first pass sends "high_off" once
	 * per matching type and collects those types. The second pass changes the map, because
	 * removing entries while iterating keySet would throw ConcurrentModificationException.
	 */
	public static void removeHighlight(Integer pdfDocRowId )
	{
		if(pdfDocRowId == null )
			return;
		synchronized(viewsData){
			
			Vector<String> viewsWithHighlight = null;
			for(String type : viewsData.keySet())
			{
				ListViewData vd = viewsData.get(type);			
				if( vd == null )
					return ;
				
				if( pdfDocRowId.equals(vd.lastHighlight) ){
					MainActivity.views().doListAction(pdfDocRowId, "high_off", null);
					if( viewsWithHighlight == null )
						viewsWithHighlight = new Vector<String>();
					viewsWithHighlight.add( type );
				}
			}
			
			if( viewsWithHighlight != null )
				for(String type : viewsWithHighlight)
				{
					ListViewData vd = viewsData.get(type);			
					if( vd == null )
						return ;
					
					if( vd.swiped.size() == 0 )
						viewsData.remove(type);
					else
						vd.lastHighlight = null;
					
				}
				
		}
	}
	
	
	/**
	 * A null row id on a known type turns off its previous highlight and clears it, dropping the
	 * entry when nothing is swiped. Otherwise an empty type becomes MainActivity's active type.
	 * Any previous highlight is switched off, and a non-null row is switched on and recorded,
	 * creating the entry when needed.
	 */
	public void highlightView(Integer pdfDocRowId, String type)
	{				
		if( type == null )
			return;
		
		synchronized(viewsData){
			
			if( pdfDocRowId == null && viewsData.containsKey(type) == true ) {
				
				ListViewData vd = viewsData.get(type);			
				if( vd == null )
					return ;
				
				Integer previousRowId = vd.lastHighlight;
				MainActivity.views().doListAction(previousRowId,"high_off", null);  
				if( vd.swiped.size() == 0 )
					viewsData.remove(type);
				else
					vd.lastHighlight = null;
				
				return;
			}		
			
			if( type.length() == 0 )
				type = MainActivity.main().activeType();
			if( type.length() > 0){
				
				if(viewsData.containsKey(type) ){
					ListViewData vd = viewsData.get(type);			
					if( vd == null )
						return ;
					
					Integer previousRowId = vd.lastHighlight;
					// Sent even when the previous row is the new one; "high_on" follows, so the
					// row ends highlighted.
					MainActivity.views().doListAction(previousRowId,"high_off", null);
				}
				
				if( pdfDocRowId != null ){
					MainActivity.views().doListAction(pdfDocRowId,"high_on", null);  
					
					if(viewsData.containsKey(type) ){
						ListViewData vd = viewsData.get(type);			
						if( vd == null )
							return ;
						vd.lastHighlight = pdfDocRowId;
					}
					else
					{
						ListViewData vd = new ListViewData();
						vd.lastHighlight = pdfDocRowId;
						viewsData.put(type, vd);
					}
				}
			}
		}
	}
	
	/**
	 * The target is either one id String or a String[] of ids, and each id is routed by
	 * notification name. Updated and recreated are matched exactly; downloading and reparent by
	 * prefix. Reparent reads "newid" from userInfo and moves the view only when that item loads.
	 */
	protected Notifications.NotificationEntryListener _notListener = new Notifications.NotificationEntryListener(){

		@Override
		public void notification(Notifications.NotificationEntry notObj, final String notId, Object target, HashMap<String,Object> userInfo) {
		
			if( target instanceof String )
			{
				
				String oldObjectId = (String)target;
				
				if( notId.equals("item:updated") )
					refreshViewForObjectId(oldObjectId);
				else if( notId.equals("item:recreated") )
					recreateViewForObjectId(oldObjectId);
				else if( notId.startsWith("item:downloading") )
					refreshViewProgressForDocid(oldObjectId);
				else if( notId.startsWith("item:reparent") ) {
					
					String id =   (String)userInfo.get("newid");
					if(id!=null){
						PdfDocManager dm = PdfDocManager.defaultManager() ;
						PdfDocManager.PdfDocPtr newTarget = dm.itemWithId(id, 0);
						if( newTarget.doc != null )
							reparentviewForObjectId( oldObjectId, newTarget);
					}
				}					
			}
			else
			{
				// Any target that is not a String is cast to String[]; other types throw
				// ClassCastException here.
				String[] objectIds = (String[])target;
				
				if( notId.equals("item:updated") )
				{
					for (String string : objectIds) {
						refreshViewForObjectId(string);
					}
				}
				else if( notId.equals("item:recreated") )
				{
					for (String string : objectIds) {
						recreateViewForObjectId(string);
					}
				}
				else if( notId.startsWith("item:downloading") )
				{
					for (String string : objectIds) {
						refreshViewProgressForDocid(string);						
					}
				}
				else if( notId.startsWith("item:reparent") )
				{
					for (String string : objectIds) {
						
						
						// The same newid applies to every listed id, so all of them move under one
						// target.
						String id =   (String)userInfo.get("newid");
						if(id!=null){
							PdfDocManager dm = PdfDocManager.defaultManager() ;
							PdfDocManager.PdfDocPtr newTarget = dm.itemWithId(id, -1);
							if( newTarget.doc != null )
								reparentviewForObjectId( string, newTarget);
						}
					}
				}
			}
			
		}

		
	};
		
	
	/**
	 * A String is looked up as an object id; anything else is cast to Integer and looked up as a
	 * row id. A null result becomes an empty PdfDocPtr, so callers can test .doc without a null
	 * check.
	 */
	static public PdfDocManager.PdfDocPtr getDocumentObject( Object docid )
	{
		PdfDocManager dm = PdfDocManager.defaultManager()  ;
		PdfDocManager.PdfDocPtr docPtr = null ;
		if( docid instanceof String )
			docPtr = dm.itemWithId((String) docid , 0);
		else
			docPtr = dm.itemWithRowId((Integer) docid , 0);
		
		if( docPtr == null )
			return new PdfDocManager.PdfDocPtr();
		
		return docPtr;
	}
	
	/**
	 * Web-only collection rows get web-only mode. For recommendation and search rows with a doi or
	 * pmid, full-text-search matches are checked in order. The first loaded item that is neither a
	 * recommendation nor a search item gets itemOrigin added and is returned instead. Otherwise
	 * the pointer from the plain lookup is returned.
	 */
	public static PdfDocManager.PdfDocPtr getDocumentObject( Object docid, int elemType, String itemOrigin )
	{
		PdfDocManager.PdfDocPtr newDocPtr = getDocumentObject( docid );
		if( newDocPtr == null || newDocPtr.doc == null )
			return newDocPtr;
		
		switch( elemType )
		{
			case ViewTypeImpl.ViewType_WebOnlyColl:
				newDocPtr.doc.enableWebOnlyMode();
				break;
				
			case ViewTypeImpl.ViewType_Recomendations:
			case ViewTypeImpl.ViewType_SearchProviderList:
			{
				String doi = newDocPtr.doc.getObjectValue("doi");
				String pmid = newDocPtr.doc.getObjectValue("pmid");
				if( (doi != null && doi.length() > 0) || (pmid != null && pmid.length() > 0) )
				{
					String condition = SQLCondition.existsForFTS(doi,pmid);
					
					// prefer an existing library item over recommendation/search results
					for (Integer itemId : SQLDB.itemsFts().rowidsVal(condition)) {
						PdfDocManager dm = PdfDocManager.defaultManager();
						PdfDocManager.PdfDocPtr ptr = dm.itemWithRowId(itemId,0);
						if( ptr.doc != null ){
							if( ptr.doc.isRecommItem() == false && ptr.doc.isSearchItem() == false ) {
								ptr.doc.addItemOrigin(itemOrigin);
								return ptr;
							}
						}
					}
				}
			}
		}
		
		return newDocPtr;
	}


	/**
	 * With a null docView, does nothing. Otherwise it sets the gray state from highlight and
	 * queues the view's reparent work on the shared executor.
	 */
	public void queueViewForItem2(PdfDocView docView, Integer pdfDocRowId, String viewType, boolean highlight, int restored  )
	{
		if(docView!=null) {
			docView.makeGray(highlight,false);
			docView.queueReparentView( restored, pdfDocRowId,_viewReloadService );
		}			
		
	}
	
	public ExecutorService reloadQueue()
	{
		return _viewReloadService;
	}
	
	/**
	 * Inflates a row layout as a PdfDocView and creates it for docId. Any exception is reported
	 * through MainActivity.sentryError, and null is returned.
	 */
	public PdfDocView viewForDocInView(String docId)
	{
		PdfDocView docView = null ;
		MainActivity main = MainActivity.main();;
		try {
		docView = (PdfDocView) main.getLayoutInflater().inflate(R.layout.items_list_item, null);
		docView._highlighted = false;
		docView.setDrawingCacheEnabled(true);
		docView.create(main, 0, docId);
		}
		catch (Exception e) {	
			MainActivity.sentryError(e);
			docView = null;
		}

		return docView;
	}
	
	/**
	 * Unregisters the listeners and clears all view state. _viewNotifications is null again, so
	 * the next views() call registers anew.
	 */
	public void reset()
	{
		if( _viewNotifications != null ){
			Notifications.defaultNot().removeIds(_viewNotifications);
			_viewNotifications = null;
		}
		synchronized(viewsData){
			viewsData.clear();
		}
	}
}
