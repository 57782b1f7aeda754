/*
 * Keeps a per-view multi-selection of documents and turns it into bulk actions. init registers
 * four local-broadcast receivers ("SelectStart", "SelectionAdd", "SelectionRem", "SelectEnd") that
 * create, grow, shrink and drop a Selection keyed by view id, and release unregisters them. Every
 * add or remove rebuilds the view's selection toolbar from a per-slot operation code, worked out
 * from the view type and the selected documents. A button press goes through onSelectionAction,
 * which asks for confirmation before the three removal operations. applyOperation then ends the
 * selection by broadcast, applies the operation to each selected document on the UI thread, and
 * posts collection and tag update notifications.
 */
package com.renvira.mobile.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.CollectionListObject;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.document.PdfDocViews;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.listviews.PdfListView;
import com.renvira.mobile.popups.InsertIntoList;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class MultipleSelect {

	/**
	 * State of one view's selection; docs is used as a set, with each document id stored as both
	 * key and value. status must equal 1 for selStarted to treat the selection as active.
	 */
	public static class Selection {
		public String viewid = "";
		public HashMap<String, String> docs = new HashMap<String, String>();
		public int status = 1;
		public int currentOperation = 0;
	}

	/**
	 * Each operation code is a distinct single bit, so a slot's code can be tested with & against
	 * an operationType filter; MS_SELECT_ALL (0xff) covers all eight codes.
	 */
	public static final int MS_SELECT_NONE = 0;
	public static final int MS_SELECT_DOWNLOAD = 1;
	public static final int MS_SELECT_REMLIB = 2;
	public static final int MS_SELECT_FAVORITE = 4;
	public static final int MS_SELECT_ADDLISTS = 8;
	public static final int MS_SELECT_REMDOWN = 16;
	public static final int MS_SELECT_UNFAVORITE = 32;
	public static final int MS_SELECT_ADDLIB = 64;
	public static final int MS_SELECT_REMLIST = 128;
	public static final int MS_SELECT_ALL = 0xff;
	
	/**
	 * Number of toolbar slots. setupMaskForView fills at most seven of them, so the remaining
	 * slots stay MS_SELECT_NONE.
	 */
	public static final int MS_MAX_SELECT = 10;
	
	/**
	 * Keyed by view id; an entry exists only between an accepted start event and the matching end
	 * event.
	 */
	private HashMap<String, Selection> _selections;
	private InsertIntoList _insertList;

	private BroadcastReceiver _messageReceiverSelStart;
	private BroadcastReceiver _messageReceiverSelAdd;
	private BroadcastReceiver _messageReceiverSelRem;
	private BroadcastReceiver _messageReceiverSelEnd;
	
	
	public MultipleSelect() {
		_selections = new HashMap<String, Selection>();
	}
	
	/**
	 * Each receiver only forwards its intent to the matching handler. LocalBroadcastManager
	 * delivers on the main thread, so every change to _selections happens there.
	 */
	public void init() {

		_messageReceiverSelStart = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onSelectionStart(intent);
			}
		};

		_messageReceiverSelAdd = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onSelectionAdd(intent);
			}
		};
		
		_messageReceiverSelRem = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onSelectionRemove(intent);
			}
		};
		
		_messageReceiverSelEnd = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onSelectionEnd(intent);
			}
		};

		
		MainActivity main = MainActivity.main();
		LocalBroadcastManager.getInstance(main).registerReceiver(_messageReceiverSelStart, new IntentFilter("SelectStart"));
		LocalBroadcastManager.getInstance(main).registerReceiver(_messageReceiverSelAdd, new IntentFilter("SelectionAdd"));
		LocalBroadcastManager.getInstance(main).registerReceiver(_messageReceiverSelRem, new IntentFilter("SelectionRem"));
		LocalBroadcastManager.getInstance(main).registerReceiver(_messageReceiverSelEnd, new IntentFilter("SelectEnd"));
		
	}
	
	/**
	 * Unregisters only receivers that are still set and nulls each one, so a second call to
	 * release does nothing.
	 */
	public void release() {
		
		MainActivity main = MainActivity.main();
		
		if (_messageReceiverSelStart != null) {
			LocalBroadcastManager.getInstance(main).unregisterReceiver(_messageReceiverSelStart);
			_messageReceiverSelStart = null;
		}
		if (_messageReceiverSelAdd != null) {
			LocalBroadcastManager.getInstance(main).unregisterReceiver(_messageReceiverSelAdd);
			_messageReceiverSelAdd = null;
		}
		if (_messageReceiverSelRem != null) {
			LocalBroadcastManager.getInstance(main).unregisterReceiver(_messageReceiverSelRem);
			_messageReceiverSelRem = null;
		}
		if (_messageReceiverSelEnd != null) {
			LocalBroadcastManager.getInstance(main).unregisterReceiver(_messageReceiverSelEnd);
			_messageReceiverSelEnd = null;
		}

	}

	
	/**
	 * Accepts a start only for a non-empty view id whose collection CollectionObject.canChange
	 * allows. A repeated start for the same view keeps the existing selection and its documents
	 * unchanged.
	 */
	private void onSelectionStart(Intent intent) {
		String viewid = intent.getStringExtra("viewid");
		if (viewid != null && viewid.length() != 0)
			if (CollectionObject.canChange(ViewTypeImpl.getCollId(viewid)))
				if (!_selections.containsKey(viewid)) {
					Selection sel = new Selection();
					sel.viewid = viewid;
					sel.status = 1;
					_selections.put(viewid, sel);

					PdfListView view = MainActivity.main().viewFromType(viewid);
					if (view != null)
						view.showSelViews(true);
				}
	}

	/**
	 * The toolbar is hidden before the entry is removed, because hideSelView finds the view
	 * through _selections and returns early once the key is gone.
	 */
	private void onSelectionEnd(Intent intent) {
		
		String viewid = intent.getStringExtra("viewid");
		if (viewid != null)
			if (selStarted(viewid))
				if (_selections.containsKey(viewid)) {
					Selection sel = _selections.get(viewid);
					hideSelView(viewid);

					PdfListView view = MainActivity.main().viewFromType(viewid);
					if (view != null)
						view.showSelViews(false);

					_selections.remove(viewid);
				}
	}

	/**
	 * Ids sent for a view with no open selection are dropped. Adding an id a second time keeps a
	 * single entry, but the toolbar is still rebuilt.
	 */
	private void onSelectionAdd(Intent intent) {
		
		String viewid = intent.getStringExtra("viewid");
		if (viewid != null) {
			String docid = intent.getStringExtra("docid");
			if (docid != null && docid.length() != 0)
				if (_selections.containsKey(viewid)) {
					Selection sel = _selections.get(viewid);
					if (sel != null) {
						sel.docs.put(docid,  docid);
						showSelectionView(viewid);
					}
				}
		}
		
	}
	
	/**
	 * Removing the last document hides the toolbar but keeps the selection open, so later adds
	 * show it again. Removing an id that was never selected still triggers a rebuild.
	 */
	private void onSelectionRemove(Intent intent) {
		
		String viewid = intent.getStringExtra("viewid");
		if (viewid != null) {
			String docid = intent.getStringExtra("docid");
			if (docid != null && docid.length() != 0)
				if (_selections.containsKey(viewid)) {
					if (_selections.containsKey(viewid)) {
						HashMap<String, String> docs = _selections.get(viewid).docs;

						if (docs.containsKey(docid))
							docs.remove(docid);

						if (docs.size() == 0) {
							hideSelView(viewid);
						}
						else
							showSelectionView(viewid);
					}
				}
		}
		
	}
	
	public boolean selStarted(String viewid) {
		
		return _selections.containsKey(viewid) && _selections.get(viewid).status == 1;
	}
	
	/**
	 * Returns false when the view has no selection, whatever the document id.
	 */
	public boolean isSelected(String viewid, String docid) {
		
		if (_selections.containsKey(viewid)) {
			HashMap<String, String> docs = _selections.get(viewid).docs;
			return docs.containsKey(docid);
		}
		
		return false;
	}
	
	/**
	 * Passes MS_SELECT_ALL as the filter, so every non-empty slot counts as a button.
	 */
	private void showSelectionView(String viewid) {
		
		if (!_selections.containsKey(viewid))
			return;
			
		Selection sel = _selections.get(viewid);
		PdfListView view = MainActivity.main().viewFromType(viewid);
		if (view != null)
			createSelViews(view, MS_SELECT_ALL, sel);
	}
	
	/**
	 * Slots start from the view-level candidates. Each resolvable selected document may clear
	 * slots through adjustMasks, so a button survives only if it applies to every such document.
	 * ADDLIB and DOWNLOAD then also need at least one document that the action applies to.
	 */
	private void createSelViews(PdfListView view, int operationType, Selection sel) {
		
		view.showSelToolbar(true);
		
		int[] masks = new int[MS_MAX_SELECT];
		for (int i = 0; i < MS_MAX_SELECT; ++i)
			masks[i] = MS_SELECT_NONE;
		
		String[] labels = new String[MS_MAX_SELECT];
		
		int idx = 0;
		String viewid = sel.viewid;
		
		setupMaskForView(masks, labels, viewid);

		Set<String> docIds = sel.docs.keySet();
		for (String docId : docIds) {
			PdfDocManager.PdfDocPtr ptr = PdfDocViews.getDocumentObject(docId);
			if (ptr != null && ptr.doc != null)
				adjustMasks(masks, ptr.doc, viewid);
		}
		
		// This slot is found only if ADDLIB survived adjustMasks, meaning no resolvable selected
		// document is a collection item. It is then kept only if at least one selected id still
		// resolves to a document, so a selection of stale ids shows no add button.
		int addToLibIdx = -1;
		for (idx = 0; idx < MS_MAX_SELECT; ++idx)
			if (masks[idx] == MS_SELECT_ADDLIB) {
				addToLibIdx = idx;
				break;
			}
		
		if (addToLibIdx >= 0) {
			masks[addToLibIdx] = MS_SELECT_NONE;
			for (String docId : docIds) {				
				PdfDocManager.PdfDocPtr ptr = PdfDocViews.getDocumentObject(docId);
				if (ptr != null && ptr.doc != null)
					if (!ptr.doc.isCollectionItem()) {
						masks[addToLibIdx] = MS_SELECT_ADDLIB;
						break;
					}
			}
		}
		
		// DOWNLOAD survived adjustMasks only if no resolved document is a search or recommended
		// item or ready. It stays only if some document is a collection item with files that is
		// not ready. For example, two collection documents where one is ready already lose the
		// button in adjustMasks.
		boolean hasDocs = false;
		for (String docId : docIds) {			
			PdfDocManager.PdfDocPtr ptr = PdfDocViews.getDocumentObject(docId);
			if (ptr != null && ptr.doc != null) {
				PdfDocObject doc = ptr.doc;
				if (doc.isCollectionItem() && (doc.docTag() & PdfDocObject.PdfDocTagHasFiles) > 0 && doc.docStatus() != PdfDocObject.PdfStatusReady) {
					hasDocs = true;
					break;
				}
			}
		}
		for (idx = 0; idx < MS_MAX_SELECT; ++idx)
			if (masks[idx] == MS_SELECT_DOWNLOAD)
				masks[idx] = (hasDocs ? MS_SELECT_DOWNLOAD : MS_SELECT_NONE);
		
		// Phones get the landscape layout flag and tablets do not.
		boolean landscape = !MainActivity.isTablet;
		
		// Counts slots whose code shares a bit with operationType; under MS_SELECT_ALL this is
		// every non-empty slot.
		int btnCount = 0;
		for (idx = 0; idx < MS_MAX_SELECT; ++idx)
			if ((masks[idx] & operationType) > 0)
				++btnCount;
		
		if (btnCount == 0)
			view.createSelViews(btnCount, masks, labels, sel, landscape); 
		else {
			view.createSelViews(btnCount, masks, labels, sel, landscape); 
	}
	
	}

	/**
	 * Hides only the toolbar; the selection entry and its documents stay in _selections.
	 */
	private void hideSelView(String viewid) {

		if (!_selections.containsKey(viewid)) 
			return;
		
		Selection sel = _selections.get(viewid);
		PdfListView view = MainActivity.main().viewFromType(viewid);
		if (view != null)
			view.showSelToolbar(false);
		
	}
	
	/**
	 * The operation code is read from the button's plain tag and the Selection from its
	 * R.id.buttonInfo tag; the plain tag must hold an Integer for the unboxing to succeed.
	 */
	public void onSelectionAction(final Button button) {
		final Selection sel = (Selection)button.getTag(R.id.buttonInfo);
		final int operation = (Integer)button.getTag();
		if (operation == MS_SELECT_NONE)
			return;
		
		final MainActivity activity = MainActivity.main();

		// Removal from the library, from a list and of downloads first need a Yes in a dialog. No
		// only dismisses it and leaves the selection open.
		if (operation == MS_SELECT_REMLIB) {
		
			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			adb.setMessage(activity.getString(R.string.mselect_remlib_message));
			adb.setTitle(activity.getString(R.string.mselect_remlib_title));
			
			adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, int which) {
					dialog.dismiss();
					
					applyOperation(operation, sel);
				}
			});

			adb.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			adb.show();
		
		}
		else if (operation == MS_SELECT_REMLIST) {
		
			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			adb.setMessage(activity.getString(R.string.mselect_remlist_message));
			adb.setTitle(activity.getString(R.string.mselect_remlist_title));
			
			adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					applyOperation(operation, sel);
				}
			});

			adb.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			adb.show();
		
		}
		else if (operation == MS_SELECT_REMDOWN) {
		
			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			adb.setMessage(activity.getString(R.string.mselect_remdown_message));
			adb.setTitle(activity.getString(R.string.mselect_remdown_title));
			
			adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, int which) {
					dialog.dismiss();
					
					applyOperation(operation, sel);
				}
			});

			adb.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			adb.show();
		
		}
		else
			applyOperation(operation, sel);
	}
	
	/**
	 * The document map and view id are captured before the end broadcast, because ending the
	 * selection removes its entry from _selections.
	 */
	private void applyOperation(final int operation, final Selection sel) {
		
		final HashMap<String, String> docs = sel.docs;
		final String viewid = sel.viewid;
		final String collId = ViewTypeImpl.getCollId(viewid);
		
		Intent ii = new Intent("SelectEnd");
		ii.putExtra("viewid",  viewid);
		LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(ii);

		MainActivity.main().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				// sendu records whether any document reported a change, and each changed document
				// gets its own "item:updated" notification. In doOperation only REMDOWN and
				// REMLIST can return true.
				boolean sendu = false;
				final AtomicBoolean tagsChange = new AtomicBoolean(false);
				
				Set<String> docIds = docs.keySet();
				for (String docId : docIds) {
					PdfDocManager.PdfDocPtr ptr = PdfDocViews.getDocumentObject(docId);
					if (ptr != null && ptr.doc != null) {
						
						boolean op = doOperation(operation, ptr.doc, viewid, tagsChange);
						if (op)
							Notifications.defaultNot().notify("item:updated", ptr.doc.objectId, null);
						sendu |= op;
					}
				}
				
				// For these two operations the per-document result is replaced. showListInsert
				// returns false, so no refresh follows, while clearDocumentsContent returns true.
				if (operation == MS_SELECT_ADDLISTS) {
					Set<String> myDocs = docs.keySet();
					sendu = showListInsert(myDocs);
				}
				else if (operation == MS_SELECT_REMLIB) {
					Set<String> myDocs = docs.keySet();
					sendu = clearDocumentsContent(myDocs);
				}
				
				// favorite changes do not trigger a collection refresh
				if (operation == MS_SELECT_FAVORITE || operation == MS_SELECT_UNFAVORITE)
					sendu = false;
					
				// The refresh runs 10 ms later through a Handler created on the UI thread.
				// "tags:update" is sent only with a non-null collection id and only when a
				// clearDownloadedData call in the REMDOWN path set tagsChange.
				if (sendu)
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							HashMap<String, Object> ext = new HashMap<String, Object>();
							ext.put("clear", true);

							Notifications.defaultNot().notify("collection:update", collId, ext);
							
							if (collId != null && tagsChange.get() == true)
								Notifications.defaultNot().notify("tags:update", collId, null);
						}
					}, 10);
				
				}
			});
			
	}
	
	/**
	 * Fills slots in order from index 0. Download, remove-download and, where lists exist,
	 * add-to-lists appear only in changeable collections. View type 8 gets only unfavorite, and
	 * type 23 adds remove-from-list. Types 9 and 15 get add-to-library, and all others get
	 * remove-from-library. Example: a changeable collection with lists in view type 23 fills seven
	 * slots.
	 */
	private void setupMaskForView(int[] masks, String[] labels, String viewid) {
		
		MainActivity activity = MainActivity.main();
		int nview = MainActivity.viewType(viewid);
		
		int idx = 0;
		for (idx = 0; idx < MS_MAX_SELECT; ++idx) {
			masks[idx] = MS_SELECT_NONE;
			labels[idx] = "";
		}
		
		idx = 0;
		String collId = ViewTypeImpl.getCollId(viewid);
		if (CollectionObject.canChange(collId)) {
			masks[idx] = MS_SELECT_DOWNLOAD;
			labels[idx++] = activity.getResources().getString(R.string.mselect_download);

			masks[idx] = MS_SELECT_REMDOWN;
			labels[idx++] = activity.getResources().getString(R.string.mselect_remdown);

			if (CollectionListObject.existsInCollection(collId)) {
				masks[idx] = MS_SELECT_ADDLISTS;
				labels[idx++] = activity.getResources().getString(R.string.mselect_addlists);
			}
		}
		
		if (nview == 8) {
			masks[idx] = MS_SELECT_UNFAVORITE;
			labels[idx++] = activity.getResources().getString(R.string.mselect_unfavorite);
		}
		else {
			masks[idx] = MS_SELECT_FAVORITE;
			labels[idx++] = activity.getResources().getString(R.string.mselect_favorite);
			
			masks[idx] = MS_SELECT_UNFAVORITE;
			labels[idx++] = activity.getResources().getString(R.string.mselect_unfavorite);
		}
		
		if (nview == 23) {
			masks[idx] = MS_SELECT_REMLIST;
			labels[idx++] = activity.getResources().getString(R.string.mselect_remlist);
		}
		
		if (nview == 9 || nview == 15) {
			masks[idx] = MS_SELECT_ADDLIB;
			labels[idx++] = activity.getResources().getString(R.string.mselect_addlib);
		}
		else {
			masks[idx] = MS_SELECT_REMLIB;
			labels[idx++] = activity.getResources().getString(R.string.mselect_remlib);
		}
	}
	
	/**
	 * Called once per selected document, so each call can only clear slots, which keeps the codes
	 * valid for all documents seen so far. ADDLISTS and REMLIST are never cleared here.
	 */
	private void adjustMasks(int[] masks, PdfDocObject doc, String viewid) {
		
		if (doc == null)
			return;
		
		for (int i = 0; i < MS_MAX_SELECT; ++i) {
			
			if (masks[i] <= 0) 
				continue;
			
			boolean hide = false;
			switch (masks[i]) {
			case MS_SELECT_DOWNLOAD:
				// Hidden for search and recommended items, and once docStatus is 1.
				hide = (doc.isSearchItem() || doc.isRecommItem() || doc.docStatus() == PdfDocObject.PdfStatusReady);
				break;
			case MS_SELECT_REMDOWN:
				hide = (doc.docStatus() != PdfDocObject.PdfStatusReady);
				break;
			case MS_SELECT_ADDLIB:
				hide = doc.isCollectionItem();
				break;
			case MS_SELECT_REMLIB:
				hide = !doc.isCollectionItem();
				break;
			case MS_SELECT_ADDLISTS:
				break;
			case MS_SELECT_FAVORITE:
				hide = doc.isFavorite();
				break;
			case MS_SELECT_UNFAVORITE:
				hide = !doc.isFavorite();
				break;
			case MS_SELECT_REMLIST:
				break;
			default:
				break;
			}
			
			if (hide) 
				masks[i] = MS_SELECT_NONE;
			
		}
		
	}
	
	/**
	 * Each branch re-checks the document's state, so documents that are already in the target
	 * state are skipped. The result is true only when REMDOWN cleared a ready document or REMLIST
	 * removed it from a list.
	 */
	private boolean doOperation(int operation, final PdfDocObject doc, String viewid, AtomicBoolean tagsChanged) {
		
		if (operation == MS_SELECT_NONE)
			return false;
		
		if (operation == MS_SELECT_DOWNLOAD) {
			if (doc.isCollectionItem() && (doc.docTag() & PdfDocObject.PdfDocTagHasFiles) > 0 && doc.docStatus() != PdfDocObject.PdfStatusReady)
				doc.startDownload(viewid,  false);
		}
		else if (operation == MS_SELECT_REMLIB) {
			// handled by clearDocumentsContent
		}
		else if (operation == MS_SELECT_ADDLIB) {
			if (!doc.isCollectionItem()) {
				doc.changeCollection(Settings.Companion.getUserId(),  true);
			}
		}
		else if (operation == MS_SELECT_FAVORITE) {
			if (!doc.isFavorite()) {
				if (doc.isCollectionItem())
					doc.toggleFavorite();
				else {
					RCJSONObject opts = new RCJSONObject();
					opts.setObjectForKey(false, "allowView");
					opts.setObjectForKey(false, "includeAnnots");
					opts.setObjectForKey(false, "allowImport");
					// A document outside the collection is first copied into the user's collection
					// with all three options false. It is favorited only in the async callback
					// after a successful copy; a failed copy leaves it unchanged without any
					// message.
					PdfDocManager.defaultManager().copyItem(doc, Settings.Companion.getUserId(), opts,  new PdfDocManager.ActionListener()
					{
						@Override
						public void completed(
								boolean successful,
								String error
								) {
							if (successful) {
								doc.toggleFavorite();
							}
						}
					});
				}
			}
		}
		else if (operation == MS_SELECT_UNFAVORITE) {
			if (doc.isFavorite())
				doc.toggleFavorite();
		}
		else if (operation == MS_SELECT_ADDLISTS) {
			// show popup
		}
		else if (operation == MS_SELECT_REMDOWN) {
			if (doc.docStatus() == PdfDocObject.PdfStatusReady) {
				// tagsChanged is shared across all documents so applyOperation can send a single
				// "tags:update".
				doc.clearDownloadedData(false, false, tagsChanged);
				return true;
			}
		}
		else if (operation == MS_SELECT_REMLIST) {
			// Without a menu id for the view, nothing is removed and the document counts as
			// unchanged.
			String menuId = ViewTypeImpl.getMenuId(viewid);
			if (menuId != null) {
				CollectionListObject.listRemoveItem(doc.objectId, menuId, true);
				return true;
			}
		}
			
		return false;
	}
	
	/**
	 * Only ids that resolve to documents are passed on, and the list popup opens 10 ms later. The
	 * false result keeps applyOperation from sending a collection refresh.
	 */
	boolean showListInsert(final Set<String> myDocs) {
		
		final Vector<PdfDocManager.PdfDocPtr> docs = new Vector<PdfDocManager.PdfDocPtr>();
		
		for (String docId : myDocs) {
			PdfDocManager.PdfDocPtr ptr = PdfDocViews.getDocumentObject(docId);
			if (ptr != null && ptr.doc != null)
				docs.add(ptr);
		}
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				_insertList = new InsertIntoList();
				_insertList.show(null, docs);
			}
		}, 10);
		
		return false;
	}
	
	/**
	 * Each resolved document's data is cleared with the first flag true, unlike the REMDOWN path,
	 * and its row is removed from the views. collId comes from the last resolved document. The
	 * method returns true even if no id resolved, so a refresh still follows.
	 */
	private boolean clearDocumentsContent(final Set<String> myDocs) {
		
		AtomicBoolean tagsChanged = new AtomicBoolean(false);
		String collId = null;
		
		for (String docId : myDocs) {
			PdfDocManager.PdfDocPtr ptr = PdfDocViews.getDocumentObject(docId);
			if (ptr != null && ptr.doc != null) {
				collId = ptr.doc.collectionId;
				ptr.doc.clearDownloadedData(true, false, tagsChanged);
				MainActivity.views().removeItemForRowid(ptr.doc.collectionId, ptr.doc.loadRowId());
			}
		}
		
		if (collId != null && tagsChanged.get() == true)
			Notifications.defaultNot().notify("tags:update", collId, null);

		return true;
	}
	
	
	/**
	 * Rebuilds the toolbar only when the view has a selection with at least one document; a
	 * missing or empty selection is left as it is.
	 */
	public void resetSelViews(String viewid) {
		
		if (_selections.containsKey(viewid))
		{
			if ( _selections.get(viewid).docs.size() > 0 )
				showSelectionView(viewid);
		}
	}

}
