package com.renvira.mobile.listviews;

import android.view.View;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.sqldb2.SQLBuilder;
import com.renvira.mobile.sqldb2.SQLDB;

import java.util.Vector;

/**
 * List view restricted to starred items.
 */
public class FavoritesListView extends PdfListView
{
	private String _shareCollId;
	
	@Override 
	protected void loadComponents(View pView) 
	{
		// we do override the default title
		_title = MainActivity.main().getString(R.string.menu_favorit); 
		
		super.loadComponents(pView);
		
		// init the search text field
		CustomEditText edit = (CustomEditText)pView.findViewById(R.id.pdflist_edittext_edit);
		edit.addCustomTextWatcher(_editWatcher);
		
		// update the menu info
		if (edit != null)
		{
			// patch message depending on device
			edit.setHint((MainActivity.isTablet?R.string.search_articles_fav:R.string.search_articles));
		}
		
		pView.findViewById(R.id.pdflist_status);
	}

	// reload main collection list
	@Override
	public void reloadViewWhere(SQLBuilder pBuilder)
	{
		// only the starred items
		final String lFav = SQLDB.items().map("star");
		
		// Adds star = 1 to the base query with AND, so only starred items are listed.
		pBuilder.andWhere(new Vector <Object>() {{
			add(lFav);
			add("=");
			add(1);
		}});
	}
	
	protected void styleToolsButton(View pView)
	{
		// The tools button shows only the sync icon, and clicks are routed to this view.
		CustomSyncIndicatorView lToolsCustom = (CustomSyncIndicatorView)pView.findViewById(R.id.pdflist_tools);
		if (lToolsCustom != null)
		{
			lToolsCustom.styleWith("sync_regular", "sync_regular", true);
			lToolsCustom.setOnClickListener(this);
		}
	}
	
	protected void updateActions(View pView)
	{
		// update all the actions
		Vector <String[]>lActions = new Vector <String[]>();
		
		// add the alt actions
		lActions.add(new String[]{"", "startSync:", "sync_regular", "sync_regular", "YES"});
		
		// add them to the listview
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
		
		if (_viewStatus != 0 && _viewStatus != 2)
		{
			// using the colleciton updater
			if (updateViewStatusLabelForColl(pAnim)) return;
			
			if (this.listedCount() == 0)
			{
				// No filter and no search text means nothing is starred, so the favorites-specific
				// message is shown.
				if (_filterMode == 0 && _currentSearchString.length() <= 0)
				{
					setMessageVisible(true, R.string.list_messsage_noarts_favorites, true, 0);
				}
				else
				{
					setMessageVisible(true, R.string.list_messsage_noarts, true, 0);
				}
			}
			else setMessageVisible(false, "", true, 0);
		}		
	}
}
