package com.renvira.mobile.itemviews;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.views.ViewFragment;

public class RCRInfoView extends ViewFragment implements View.OnClickListener {
	
	public int viewParentType;
	
	// constructor
	
	public RCRInfoView(){ }
	
	
	// view creation & loading hooks and default behavior
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Inflated without a parent, so the root's layout_ attributes are ignored.
		View v = inflater.inflate(R.layout.metrics_rcr_info, null);
		return v;
	}

 
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// restore instance data if any
		
		if (savedInstanceState!=null){
			// Restores the id written in onSaveInstanceState, so a recreated fragment keeps its
			// _viewId.
			_viewId = savedInstanceState.getString("_viewId");
		}
		
		// load components
		
		loadComponents(view);
	}
	
	
	private void loadComponents(View v){
		
		// TOOLBAR
		
		RCButton backb = (RCButton) v.findViewById(R.id.item_info_toolbar_back);
		RCStyle.styleToolbarButton(backb, "left_regular");
		backb.setOnClickListener(this);
		
		// Set after styleToolbarButton, so these values are the last ones applied.
		backb.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY)); 
		backb.setTextSizePx((int) MainActivity.main().getResources().getDimension(R.dimen.toolbar_text_size));
		backb.setText(R.string.detail_backtometrics);
		
		// text
		
		TextView tv = (TextView) v.findViewById(R.id.rcrinfo_text);
		// The layout may lack the text view; then only the toolbar is set up.
		if (tv != null){
			if (Helpers.isTablet() == true){
				tv.setTextSize(15.0f);
			}else{
				tv.setTextSize(13.0f);
			}
			
			tv.setText(Helpers.fromHtml(MainActivity.main().getString(R.string.rcr_info_text)));
			// Without LinkMovementMethod, links in the HTML text would show but not respond to
			// taps.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			tv.setTypeface(Helpers.getFont(7));
		}
	}
	
	
	private void closeView(){
		try{
			// Exceptions are swallowed, so a failed pop leaves this view on screen silently.
			MainActivity.main().activeNavigation().pop(true, true);
		}catch (Exception e){ }
	}
	
	
	@Override
	public void onResume() {
		super.onResume();

		getView().setFocusableInTouchMode(true);
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("_viewId", this._viewId);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	
	public void onPause(){
		super.onPause();
	}


	// view specific

	@Override
	public boolean onKeyBack() {
		closeView();
		// Returns true even if the pop failed, so the back press is always consumed here.
		return true;
	}

	
	@Override
	public void onClick(View v) {
		try{
			if(v.getId()==R.id.item_info_toolbar_back){
				closeView();
			}
		}catch(Exception e){
			MainActivity.sentryError(e);
		}
	}

}
