/*
 * Builds and runs the dialog that creates a collection list or edits an existing one, with a name
 * field and a picker for an optional parent list. show() stores its arguments, inflates the layout
 * and calls loadData(). loadData() reads the collection's lists on the reload queue, restores any
 * saved session, drops lists that would make a cycle, sorts the rest by name and works out the
 * preselected parent, then builds the widgets on the UI thread. The OK button's touchedOk() checks
 * the name, then imports a new list or renames the edited one on the same queue. The name and the
 * chosen picker row are saved to a view session when the dialog is dismissed, and close() clears
 * them.
 */
package com.renvira.mobile.popups;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.CollectionListObject;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.SyncedObject;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.metrics.RCMixpanel;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.StoredViewSession;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.views.ViewStorage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONObject;

public class ListPropertiesView extends BaseDialogView implements View.OnClickListener {
	
	/**
	 * Orders picker rows by the list's "name" value, compared case-sensitively with
	 * String.compareTo. A missing name compares as an empty string.
	 */
	private class ListDataItem implements Comparable<ListDataItem> {
		/**
		 * The list this row stands for; compareTo reads only its "name" value.
		 */
		public CollectionListObject list;

		@Override
		public int compareTo(ListDataItem other) {
			String val1 = list.getObjectValue("name");
			String val2 = other.list.getObjectValue("name");
			if(val1==null) val1 = "";
			if(val2==null) val2 = "";
			return val1.compareTo(val2);
		}
	}
	
	/**
	 * Id of the list being edited; it is left out of the picker and can't become its own parent.
	 */
	private String _listId; 
	/**
	 * Key for the stored session. It is set to "listedit" on show when null, and close() sets it
	 * back to null.
	 */
	private String _listSessionId;	
	private String _collId;
	private boolean _toCreate;
	private String _nestedListId; // If creating as a sublist of another list, use this list id preferentially when "restoring" from a session
	/**
	 * Candidate parent lists, sorted by name. Picker row i shows element i-1, because row 0 is
	 * "None".
	 */
	private Vector<ListDataItem> _listItems = new Vector<ListDataItem>();
	/**
	 * Local document ids to add to a newly created list. touchedOk() sends them as remote ids.
	 */
	private Vector<String> _listMembers; 
	
	private boolean _canEdit = false;
	/**
	 * Set to false by close(), so this instance no longer reads or writes the session after that.
	 */
	private boolean _restoreFromSession = true;
	/**
	 * Checked picker row. -1 means not chosen yet, so loadComponents uses _pickerindex. 0 means no
	 * parent.
	 */
	private int _selectedListItem = -1;
	private String _listName = null;  // Name is in a variable, in case we need to restore on session
	private int _pickerindex = -1;  // -1 because the first list entry is offset
	/**
	 * The edited list's object, taken from the loaded lists in loadData().
	 */
	CollectionListObject _listData;

	public ListPropertiesView() {
		
	}
	
	public void show(View attachView, String parentViewId, String listId, String collId, boolean toCreate, String nestedListId, Vector<String> listMembers) {
		_parentViewId = parentViewId;
		_listId = listId;
		
		// The key is set only when null, so an existing key is kept between shows.
		if(_listSessionId == null) { 
			_listSessionId = "listedit";
		}
		
		_collId = collId;
		_nestedListId = nestedListId;
		_toCreate = toCreate;
		_listMembers = listMembers;
		// Widgets are built twice: loadComponents runs with empty data once the layout is
		// inflated, and loadData() runs it again when the lists arrive.
		show(R.layout.list_properties);
		loadData();
	}
	
	/**
	 * Taking focus off the edited field fires _editListener, which writes the name into
	 * _currentStore before the session is saved. That listener is attached only when editing is
	 * allowed.
	 */
	private void saveActiveEdit(){
		View current = _dialog.getCurrentFocus();
		if (current instanceof EditText) {
			EditText edit = (EditText)current;
			edit.clearFocus();
		}
	}
	
	@Override
	protected void onDismissed() {
		// A null session key means close() has already reset the session, so nothing is stored.
		if (_listSessionId != null) {
			saveActiveEdit();
			storeViewSession();			
		}
		super.onDismissed();
	}

	private void editEnded(EditText edit) {
		if(edit.getId()==R.id.listprops_list_edit_name) {
			// _currentStore keeps the typed name so that rebuilding the widgets (loadComponents)
			// shows it again and doesn't reset it to the loaded name.
			_currentStore.put("name",edit.getEditableText().toString());
		}
	}

	private void loadData() {
		MainActivity.main().showProgress(true, R.string.rc_loading);
		
		// Reads the lists off the UI thread. Every widget change is posted back with
		// runOnUiThread.
		PdfDocManager.defaultManager().reloadQueue().submit(new Runnable() {
			@Override
			public void run() {
				try {
					Vector<SyncedObject> listdatas = CollectionListObject.listsInCollection(_collId, false, true);
					// When the lists can't be read, the progress indicator is hidden and the
					// widgets aren't rebuilt.
					if(listdatas==null) {
						MainActivity.main().showProgress(false,"");
						return;
					}
					Vector<ListDataItem> items = new Vector<ListDataItem>();
					// Only lists with a non-empty parent_id get an entry, so a missing key marks a
					// top-level list in filterRecursiveParentIds.
					HashMap<String,String> idMap = new HashMap<String, String>(); // Map list ids to their parent's ids. Used to detect circular parents
					for(int i=0;i<listdatas.size();i++) {
						CollectionListObject list = (CollectionListObject) listdatas.get(i);
						if(list==null) {
							continue;
						}
						String id = list.objectId;
						if(id==null) {
							continue;
						}
						String parentid = list.getObjectValue("parent_id");
						if(parentid!=null && parentid.length()>0) {
							idMap.put(id, parentid);
						}
					}
					// The session is restored here, before _listName falls back to the edited
					// list's own name below, so a saved name wins.
					loadViewSession();
					
					listdatas = filterRecursiveParentIds(listdatas,idMap);
					
					String nestedListName = null;
					String nestedListPId = null;
					
					for(int i=0;i<listdatas.size();i++) {
						CollectionListObject list = (CollectionListObject) listdatas.get(i);
						String id = list.objectId;
						String listtitle = list.getObjectValue("name");
						String listpid = list.getObjectValue("parent_id");
						
						// The edited list is kept out of items, so it never appears as a parent
						// choice.
						if(_listId!=null && id.equals(_listId)) {
							_listData = list;
							nestedListName = listtitle;
							nestedListPId = listpid;
						}
						else {							
							ListDataItem item = new ListDataItem();
							item.list = list;
							items.add(item);
						}						
					}

					// Sorted before the picker index is computed, matching the order shown.
					Collections.sort(items);

					// Handle nested preferences
					if(_listName==null) { 
						// When editing, nestedListName is the list's current name. When creating,
						// it stays null and the field starts empty.
						_listName = nestedListName;
					}
					_pickerindex = -1;
					if(_nestedListId!=null && _nestedListId.length()>0) {
						for(int i=0;i<items.size();i++) {
							CollectionListObject list = items.get(i).list;
							String id = list.objectId;
							if(!_nestedListId.equals(id)) {							
								continue;
							}	
							// Plus one because picker row 0 is "None". For example, if the sorted
							// items are A, B, C and _nestedListId is B's id, the index is 2.
							_pickerindex = i+1;
							break;
						}
					}
					
					// When editing, the list's current parent takes over from _nestedListId. The
					// index is again the item position plus one.
					if(nestedListPId!=null) {
						for(int i=0;i<items.size();i++) {
							CollectionListObject list = items.get(i).list;
							String id = list.objectId;
							if(nestedListPId!=null && id.equals(nestedListPId)) {
								_pickerindex = i+1;
								break;
							}
						}						
					}
					
					// Published only after sorting, so the picker index refers to this order.
					_listItems = items;
					
					MainActivity.main().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MainActivity.main().showProgress(false,"");
							loadComponents(null);
						}
					});
				}
				catch(Exception e) {
					MainActivity.sentryError(e);
					MainActivity.main().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MainActivity.main().showProgress(false,"");
							loadComponents(null);
						}
					});
				}
			}
		});
	}
	
	@Override
	protected void loadComponents(View contents) {
		// Skips the rebuild when no dialog is showing.
		if(_dialog==null) return;
		
		if(contents==null) {
			contents = _dialog.findViewById(R.id.listprops_list_parent);
		}
		
		// The "manage_list" permission decides whether the name field, the picker and the OK
		// button can be used.
		_canEdit = PdfDocManager.defaultManager().isOperationAllowed("manage_list",_collId,false);
				
		// Init UI
		
		View containerView = contents.findViewById(R.id.listprops_list_parent);
		containerView.setOnClickListener(this);
		containerView.setClickable(true);		
		TextView vtext = (TextView)contents.findViewById(R.id.listprops_list_text_name);
		vtext.setText(R.string.list_prop_name);

		vtext = (TextView)contents.findViewById(R.id.listprops_list_text_nest);
		vtext.setText(R.string.list_prop_nest);

		EditText vedit = (EditText) contents.findViewById(R.id.listprops_list_edit_name);
		if(vedit!=null) {
			if(_listName==null) {
				vedit.setText("");
			}
			else {
				vedit.setText(_listName);
			}
			
			if(_canEdit) {
				vedit.setOnFocusChangeListener(_editListener);
				vedit.setOnEditorActionListener(_editAction);
			}
			else {
				vedit.setEnabled(false);
			}
			
			// A name typed earlier overrides both the loaded name and the name restored from the
			// session.
			if(_currentStore.containsKey("name")) {
				vedit.setText((String) _currentStore.get("name"));
			}
		}

		ListView vlist = (ListView) contents.findViewById(R.id.listprops_list_lists);
		// One more row than there are items, for the "None" entry at index 0.
		String vals[] = new String[_listItems.size()+1];
		vals[0] = MainActivity.main().getString(R.string.list_prop_none);
		
		// Sorting again keeps the rows in the order that _listItems-1 indexing in touchedOk()
		// expects.
		Collections.sort(_listItems);
		for(int i=1;i<vals.length;i++) {
			CollectionListObject list = _listItems.get(i-1).list;
			String name = list.getObjectValue("name");
			if(name!=null) {
				vals[i] = name;
			} 
			else {
				vals[i] = "";
			}
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.main(), R.layout.list_properties_item, vals);
		vlist.setAdapter(adapter);
		
		// Default selection
		if(_selectedListItem == -1) {
			// The default from loadData() is used only once. A row restored from the session or
			// tapped later is kept across rebuilds.
			vlist.setItemChecked(_pickerindex, true);
			_selectedListItem = _pickerindex;
		}
		else {
			vlist.setItemChecked(_selectedListItem, true);
		}
		
		if(_canEdit) {
			vlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int pos, long rowId) {
					// The row number is stored as-is. touchedOk() maps row n to _listItems element
					// n-1.
					_selectedListItem = pos;
				}				
			});
		}
		else { 
			vlist.setEnabled(false);
		}
		
		TextView title = (TextView)_dialog.findViewById(R.id.listprops_list_title);
		if(_toCreate) {
			title.setText(R.string.list_prop_create);
		}
		else {
			title.setText(R.string.list_prop_edit);
		}
		
		Button button = (Button) _dialog.findViewById(R.id.listprops_list_butt_ok);
		if(_canEdit) {
			button.setOnClickListener(this);
			if(_toCreate) {
				button.setText(R.string.list_prop_ok);
			}
			else {
				button.setText(R.string.list_prop_update);
			}
		}
		else {
			// Hidden rather than removed, so the layout keeps its spacing. Cancel stays available.
			button.setVisibility(View.INVISIBLE);
		}
		
		button = (Button) _dialog.findViewById(R.id.listprops_list_butt_no);
		button.setOnClickListener(this);
		button.setText(R.string.list_prop_no);
		
		super.loadComponents(contents);
	}

	private void loadViewSession() {
		// Reads the "list" entry under the session key. It does nothing after close() or when no
		// valid data was stored.
		if(!_restoreFromSession || _listSessionId==null) return; 
		
		RCJSONObject data = (RCJSONObject) StoredViewSession.Companion.sessions().read(_listSessionId,"list",new RCJSONObject());
		if(!data.valid()) return;
		
		_listName = data.has("name") ? data.stringForKey("name") : _listName;
		_selectedListItem = data.has("selecteditem") ? data.getObjectInt("selecteditem") : _selectedListItem;
		
	}
	
	private void storeViewSession() {
		if(!_restoreFromSession) return; 
		
		// The name is read from the widget, not from _currentStore, so text that was never
		// committed is saved too.
		EditText vedit = (EditText) _dialog.findViewById(R.id.listprops_list_edit_name);
		if(vedit!=null) {
			_listName = vedit.getText().toString();
		}
		else {
			_listName = "";
		}
		
		RCJSONObject json = new RCJSONObject();
		json.putObject("name", _listName);
		json.putObject("selecteditem",_selectedListItem);
		StoredViewSession.Companion.sessions().store(_listSessionId,"list", json);
	}
	
	@Override public void close() {
		// Resets the stored entry and the key before the base close. onDismissed then sees a null
		// key and doesn't store the session again.
		_restoreFromSession = false; // If we reopen without params, don't restore the session data
		StoredViewSession.Companion.sessions().reset(_listSessionId,"list");
		_listSessionId = null;	
		super.close();
	}
	
	@Override 
	public void onClick(View v) {
		try {
			// The two ids are checked independently, so only one branch acts per click.
			if(v.getId() == R.id.listprops_list_butt_no) {
				close();				
			}
			if(v.getId() == R.id.listprops_list_butt_ok) {
				touchedOk();
			}		
		}
		catch(Exception e) {
			MainActivity.sentryError(e);
		}
	}
	
	TextView.OnEditorActionListener _editAction = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Done, search, go and next actions, and an Enter key press, all commit the name.
			if(actionId==EditorInfo.IME_ACTION_DONE || actionId==EditorInfo.IME_ACTION_SEARCH || actionId==EditorInfo.IME_ACTION_GO || actionId==EditorInfo.IME_ACTION_NEXT || (event!=null && (event.getAction()==KeyEvent.ACTION_DOWN) && (event.getKeyCode()==KeyEvent.KEYCODE_ENTER))) {
				if(v instanceof EditText) {
					editEnded((EditText)v);
				}
			}
			
			// Returning false lets the default editor action (for example moving focus) still
			// happen.
			return false;
		}
	};

	View.OnFocusChangeListener _editListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(!hasFocus) { // Moved away from the edit
				if(v instanceof EditText) {
					editEnded((EditText)v);
				}
			}
		}
	};

	/**
	 * Validates the name on the UI thread, then runs the database work on the reload queue. The
	 * dialog is closed only after success.
	 */
	private void touchedOk() {
		EditText name = (EditText) _dialog.findViewById(R.id.listprops_list_edit_name);
		if(name==null) {
			close();
			return;
		}
		
		final String _name = name.getText().toString().trim();
		if(_name.length()==0) {			
			// The alert is posted 200 ms later and the dialog stays open for correction.
			new Handler().postDelayed(() -> Helpers.showAlert(R.string.list_prop_name_warning),200);
			return;
		}
		MainActivity.main().showProgress(true, "");
		
		PdfDocManager.defaultManager().reloadQueue().submit(new Runnable() {
			@Override
			public void run() {
				try {						
					final String _sqlname = Helpers.sqlEscapeString(_name);
					// The check matches the escaped name, the same collection and "deleted" = 0,
					// to find an existing list with this name.
					if(SQLDB.lists().exists(new HashMap<String,Object>() {{
						put("name",_sqlname);
						put("collection_id",_collId);
						put("deleted",0);
					}})) {
						// A duplicate name blocks only creation. Renaming to an existing name goes
						// ahead.
						if(_toCreate) {
							MainActivity.main().showProgress(false, "");
							MainActivity.main().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Helpers.showAlert(R.string.list_prop_name_exists_message,R.string.list_prop_name_exists_title);
								}
							});
							return;
						}
					}
					
					ListView vlist = (ListView) _dialog.findViewById(R.id.listprops_list_lists);
					String parentid = null;
					if(vlist!=null) {
						// Row 3, for example, makes _listItems element 2 the parent. Row 0 or -1
						// leaves the list top-level.
						if(_selectedListItem > 0) { // 0 - "None"
							parentid = _listItems.get(_selectedListItem-1).list.objectId;
						}
					}
					String listid = null;
					if(_toCreate) {
						RCJSONObject data = new RCJSONObject();
						listid = Settings.Companion.generateNewGUID();
						data.put("id",listid);
						data.put("name", _name);
						data.put("seq", 0);
						data.put("collection_id",_collId);
						if(parentid!=null) {
							data.put("parent_id",parentid);
						}
						else data.put("parent_id", JSONObject.NULL);
						if(_listMembers!=null && _listMembers.size()>0) {
							RCJSONArray ids = new RCJSONArray();
							
							for(int i=0;i<_listMembers.size();i++) {
								// Need to send remote document ids
								ids.put(SyncedObject.remoteId(_listMembers.get(i)));
							}
							
							data.put("item_ids",ids);
						}
						// The list is imported locally first. The local id from buildId is then
						// used to open its view.
						CollectionListObject.importList(data, _collId);
						
						String localListId = SyncedObject.buildId(data);
						
						// Mixpanel... 
						RCMixpanel.Companion.instance().sendCollView(RCMixpanel.Event.LIST_CREATED, "List Properties", _collId, RCMixpanel.ViewType.LIST);
						
						// View type 42 for web-only collections, 23 otherwise
						final String viewId = CollectionObject.webOnly(_collId) ? ViewTypeImpl.collSubViewId ("", _collId, ViewTypeImpl.ViewType_WebOnlyCollList, localListId) : ViewTypeImpl.collSubViewId ("", _collId, ViewTypeImpl.ViewType_CollList, localListId);
						// On the UI thread, after 200 ms, the new view's menu items are shown, any
						// open collection-list view is popped to root, and the new list's view is
						// opened.
						MainActivity.main().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										MainActivity.main().menu().findAndMakeItemsVisible(viewId, viewId, true);
										
										String activeType = MainActivity.main().activeType();
										if(ViewStorage.isView(activeType,ViewTypeImpl.ViewType_CollList) || ViewStorage.isView(activeType,ViewTypeImpl.ViewType_WebOnlyCollList)) {
											MainActivity.main().popToRoot(activeType, false);
										}
										MainActivity.main().acivateViewForType(viewId,null,null);
										
									}
								},200);
							}
						});
						
						// Announced under the local id built from the new GUID and the collection.
						Notifications.defaultNot().notify("list:created", SyncedObject.localId(listid, _collId), null);
						
					}
					else {
						// The rename also applies the chosen parent, or none when parentid is
						// null.
						CollectionListObject.listRename(_listId, _name, parentid);			    
						Notifications.defaultNot().notify("list:update", _listId, null);
					}
					// Reached only on success. On an exception the dialog stays open and the error
					// is reported.
					MainActivity.main().showProgress(false, "");
					MainActivity.main().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							close();
						}
					});
					
				}
				catch(Exception e) {
					MainActivity.sentryError(e);
				}
			}
		});
	}
	
	/**
	 * Some lists may not be valid as potential children. This function removes any circularly
	 * dependent lists from the master list of lists
	 */
	private Vector<SyncedObject> filterRecursiveParentIds(Vector<SyncedObject> list, HashMap<String,String> idMap) {
		// When creating a list there is no edited list that could become its own ancestor, so
		// every list is kept.
		if(_listId==null) {
			return list;
		}
		
		Vector<SyncedObject> _tmp = new Vector<SyncedObject>();
		
		// Each list's parents are followed upward through idMap. It is kept when a top-level list
		// is reached, and dropped when the edited list turns up as an ancestor. For example, with
		// C's parent B and B's parent the edited list E, C is dropped. E itself and a top-level
		// list D are kept.
		for(int i=0;i<list.size();i++) {
			CollectionListObject current = (CollectionListObject) list.get(i);
			String currID = current.objectId;
			
			// Check every ancestor object
			do {
				if(!idMap.containsKey(currID)) {
					_tmp.add(current);					
					break;
				}
				currID = idMap.get(currID);	
				if(currID.equals(_listId)) {
					break;
				}
			}while (true); // Leave when there is no parent id or the edited list is an ancestor
		}
		
		return _tmp;
	}
	
	
}
