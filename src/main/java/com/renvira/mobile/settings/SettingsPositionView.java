/*
 * Lets the user pick or type a position. A grid lists the entries of UserPositions.UserPositions,
 * and tapping one highlights it and copies its text into the edit field. When the view is asked to
 * close and the text differs from the position loaded from the stored user data, saveData sends it
 * with an UpdateUserRequest. _listener then restores the UI, writes the value into the cached user
 * JSON through saveNewData on success, and closes the view. _selectedInstIndex and
 * _lastSelectedView are shared by the adapter, the click listener and the clear handler to track
 * the highlighted row.
 */
package com.renvira.mobile.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.UserPositions;
import com.renvira.mobile.protocol.DataRequest;
import com.renvira.mobile.protocol.UpdateUserRequest;

public class SettingsPositionView extends SettingsBaseView {

	private GridItemAdapter _gridAdapter;
	/**
	 * -1 means no row is selected, since no grid position matches it.
	 */
	private int _selectedInstIndex = -1;
    /**
     * The row view currently highlighted, so the next tap or a clear can reset its background.
     */
    private View _lastSelectedView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings_position_view, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loadComponents(view);
		
		MainActivity activity = MainActivity.main();
		GridView year = (GridView)activity.findViewById(R.id.settings_pos_list);
		
		if (year == null) { return; }

		year.setFastScrollEnabled(true);
		year.requestFocus();

		_gridAdapter = new GridItemAdapter(activity);
		year.setAdapter(_gridAdapter);
		
		_gridAdapter.notifyDataSetChanged();
	}

	@Override
	protected void loadComponents(View view) {
		super.loadComponents(view);
		if (view == null) return;
		setViewTitle(view, R.string.settings_back, true);

		RCJSONObject userData = Settings.Companion.getUserData();
		RCJSONObject userObject = userData.getJSONObject("user");
		String origPosition = userObject.getString("position");
		
		// A missing position becomes an empty string, so an untouched empty field compares equal
		// in viewShouldClose and no request is sent.
		if (origPosition == null) {
			origPosition = "";
		}
		
		_userData = userData;
		_originalPosition = origPosition;
		
		CustomEditText edit = (CustomEditText)view.findViewById(R.id.settings_pos_edit);

		if (edit != null && origPosition != null) {
			edit.setText(origPosition);
			edit.filterEmoji = true;
		}

		// Clearing the text also drops the highlighted list item
		edit.addCustomTextWatcher(new CustomEditText.CustomTextWatcher(){
			public void afterTextChanged(Editable s) {
			}
			public void onTextCleared() {
				edit.setText("");
				if(_lastSelectedView != null) {
					_lastSelectedView.setBackgroundResource(R.drawable.null_solid);
				}
				_lastSelectedView = null;
				// Resetting the index stops getView from highlighting that row again when it is
				// rebound.
				_selectedInstIndex = -1;
			}
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
	}
	
	@Override
	protected boolean viewShouldClose() {
		if (_saved) return true;
		
		CustomEditText edit = (CustomEditText)MainActivity.main().findViewById(R.id.settings_pos_edit);
		
		if (edit != null) {
			String newString = edit.getEditableText().toString();
			String tempString = _originalPosition;
			
			// Any difference, including a cleared field, starts a save. No trimming is done, so an
			// original "Designer" and the text "Designer " differ and a request is sent.
			if (newString.equals(tempString)) {
				return true;
			}
			
			this.saveData();
			return false;
		}
		
		return true;
	}
	
	private void saveData() {
		EditText edit = (EditText)MainActivity.main().findViewById(R.id.settings_pos_edit);

		if (edit == null) return;
		
		String position = edit.getEditableText().toString();
		
		this.setBusy(true);
		View view = MainActivity.main().findViewById(R.id.settings_parent_view);
		if (view != null) view.setEnabled(false);
		
		// Only the position argument is filled, and the parent view stays disabled until
		// requestEnd.
		UpdateUserRequest.request(null, null, null, null, null, position, null, null, _listener).start();
	}
	
	private void saveNewData() {
		RCJSONObject userData = _userData;
		RCJSONObject userObject = userData.getJSONObject("user");

		EditText edit = (EditText)MainActivity.main().findViewById(R.id.settings_pos_edit);
		if (edit == null) return;

		String position = edit.getEditableText().toString();
		// An empty field leaves the cached "position" entry unchanged.
		if (position != null && position.length() > 0) {
			userObject.putObject("position",  position);
		}

		// The whole user object, not only the position, is serialized and stored through
		// setupUser.
		String userJsonString = userData.toString();
		
		Settings.Companion.setupUser(userJsonString, null);
	}

    private DataRequest.DataRequestListener _listener = new DataRequest.DataRequestListener() {

		@Override
		public void requestStart(DataRequest request, int status) {}

		@Override
		public void requestEnd(DataRequest request, int status) {
			MainActivity activity = MainActivity.main();
			
			setBusy(false);
			
			View view = activity.findViewById(R.id.settings_parent_view);
			if (view != null) view.setEnabled(true);
			
			if (status == DataRequest.RequestStatusOk) {
				saveNewData();
			} else {
				// A no-connection alert comes first, then the server's resultError text, then a
				// generic update error.
				if (status == DataRequest.RequestStatusNoConn) {
					Helpers.showAlert(R.string.internet_connection_error, R.string.account_title);
				} else if (request.resultError != null && request.resultError.length() > 0) {
					Helpers.showAlert(request.resultError, MainActivity.main().getString(R.string.account_title));
				} else {
					Helpers.showAlert(R.string.account_update_error, R.string.account_title);
				}
			}
			
			// The view closes on every outcome, and _saved makes the resulting viewShouldClose
			// call return true.
			_saved = true;
			closeView();
		}

		@Override
		public void requestData(DataRequest request, Object data) {}
    };

	public class GridItemAdapter extends BaseAdapter {
    	public GridItemAdapter(Context c) { }
    	protected void finalize() throws Throwable {
    		super.finalize();
    	}
    	public int getCount() { 
    		// There is one row per entry of UserPositions.UserPositions. getItem returns null, so
    		// getView builds rows straight from the array by position.
    		return UserPositions.UserPositions.length; 
    	}
    	public Object getItem(int position) { return null; }
    	public long getItemId(int position) { return position; }

    	public View getView(int position, View recycler, ViewGroup parent) {
    		
        	View view = recycler;

        	if (view == null) {
	    		LayoutInflater inflater = MainActivity.main().getLayoutInflater();
	    		view = inflater.inflate(R.layout.settings_list_item, parent, false);

                // The click listener is attached only when a row is first inflated; recycled rows
                // keep it.
                view.setClickable(true);
                view.setOnClickListener(_itemClicked);
        	}
    		// The tag is reset on every bind because a recycled view may now show a different
    		// position, and the click handler and setNewValue read it back.
    		view.setTag(position);

            String[] items = UserPositions.UserPositions;
    		
    		String instrument = items[position];
    		
    		TextView nameView = (TextView)view.findViewById(R.id.simplelist_item_text);
    		nameView.setText(instrument);

    		// Rebinding the selected position re-highlights it and points _lastSelectedView at the
    		// view now showing it.
    		if (position == _selectedInstIndex) {
    			view.setBackgroundResource(R.drawable.settings_button_back_norm);
    			_lastSelectedView = view;
    		} else {
    			view.setBackgroundResource(R.drawable.null_solid);
    		}
    		
    		return view;
    	}
    };
    
    View.OnClickListener _itemClicked = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// For example, tapping row 3 after row 1 clears row 1's background, stores index 3 and
			// highlights row 3.
			if (_lastSelectedView != null) _lastSelectedView.setBackgroundResource(R.drawable.null_solid);
			_lastSelectedView = view;
			_selectedInstIndex = ((Integer) view.getTag()).intValue();
			
			_lastSelectedView.setBackgroundResource(R.drawable.settings_button_back_norm);
			
			setNewValue(view);
		}
	};

	private void setNewValue(View view) {
		String[] types = UserPositions.UserPositions;
		CustomEditText edit = (CustomEditText)MainActivity.main().findViewById(R.id.settings_pos_edit);
		 
		int tag = ((Integer) view.getTag()).intValue();
		
		if (edit != null) {
			edit.setText(types[tag]);
		}
	}
}
