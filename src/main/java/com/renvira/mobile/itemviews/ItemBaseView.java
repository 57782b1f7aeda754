/*
 * Shows one library item in a fragment: a horizontal toolbar switches between the info, notes,
 * metrics and annotation panes, and a tools button opens a menu of item actions that depends on
 * permissions and document state. onViewCreated restores the ids, resolves _docPtr through
 * PdfDocViews, locks the cached item and builds the controls. onResume builds the tools menu and
 * runs updateData, which calls prepareData on the reload queue and then updateDataFn on the UI
 * thread; it also subscribes _notListener to item and tool notifications. A choice in the tools
 * menu comes back as a "tool:action" notification, which the listener sends to the matching item*
 * method. closeView clears the info tag, saves the document if any tag changed, unlocks the cached
 * item and pops the view.
 */
package com.renvira.mobile.itemviews;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.customcontrols.CustomRoundedButton;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.document.ItemFileObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.document.PdfDocViews;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.metrics.RCMixpanel;
import com.renvira.mobile.misc.HelpOverlay;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.ItemShare;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.popups.CollectionChooseView;
import com.renvira.mobile.popups.DownloadUriChooser;
import com.renvira.mobile.popups.InsertIntoList;
import com.renvira.mobile.popups.PrefsPopup;
import com.renvira.mobile.sync.SyncTask;
import com.renvira.mobile.views.ViewFragment;
import com.renvira.mobile.views.ViewNavigation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Base fragment for the item panes. Subclasses supply the layout and fill the empty hooks. It is
 * the click listener for every toolbar button and the editor-action listener for text fields.
 */
public class ItemBaseView extends ViewFragment implements View.OnClickListener, TextView.OnEditorActionListener {

	/**
	 * Pane ids. switchToPane and showPane return without navigating for any value outside
	 * INFO..ANNOTS, NONE included.
	 */
	public static final int ITEM_VIEW_TYPE_NONE = 0;
	public static final int ITEM_VIEW_TYPE_INFO = 1;
	public static final int ITEM_VIEW_TYPE_COMMENT = 2;
	public static final int ITEM_VIEW_TYPE_METRICS = 3;
	public static final int ITEM_VIEW_TYPE_ANNOTS = 4;

	/**
	 * Key into PdfDocViews. It comes from the fragment arguments or the saved state, and
	 * addDocument replaces it when the item is copied into a collection.
	 */
	protected String _docId = null;

	/**
	 * Subscription ids returned by Notifications.addFor. They are removed before each new
	 * subscription and again in onDestroy.
	 */
	protected Vector<String> _notifications = null;
	/**
	 * Only saved and restored in this class.
	 */
	protected String _currentSearchAnnot = "";
	/**
	 * Written by prepareData on the reload queue and read by setupTools to choose between the
	 * download entries and the web entries.
	 */
	protected boolean _hasFiles = false;
	/**
	 * These four flags are reset and recomputed on every updateDataFn pass, and setupTools reads
	 * them to decide which menu entries appear.
	 */
	protected boolean _hasItemMatch = false;
	protected boolean _canItemMatch = false;
	protected boolean _hasItemClearMeta = false;
	protected boolean _hasItemRefresh = false;

	/**
	 * Set whenever a sync tag bit is actually cleared. closeView saves the document only when this
	 * is true, so tag resets survive leaving the view.
	 */
	protected boolean _docTagChanged = false;

	/**
	 * Permission flags filled by updatePermissions, once in loadComponents and again on every data
	 * refresh.
	 */
	protected boolean _canDownload;
	protected boolean _canCopy;
	protected boolean _canChange;
	protected boolean _canEditList;
	protected boolean _canEditTag;
	protected boolean _canAnnotate;

	protected boolean _doShowBusy = false;
	/**
	 * Written only on tablets, from _viewParentId in updateButtonBack, to pick the back-button
	 * text.
	 */
	private int _viewParentType;

	/**
	 * Pane shown by this instance. switchToPane compares against it, and the toolbar styling
	 * highlights the button that matches it.
	 */
	protected int _itemViewType;


	/**
	 * Returning true consumes the editor action. With no document, or when the item's collection
	 * does not allow changes, the action is swallowed; when changes are allowed, false lets the
	 * field handle it normally.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    if (_docPtr.doc == null)
	        return true;

		boolean ret = PdfDocManager.defaultManager().isChangeAllowed(_docPtr.doc.collectionId, true);
		return ! ret;
    }

	/**
	 * Can be null, and so can its doc. It is refreshed in onViewCreated, isViewValid and
	 * addDocument, and the badge and tag code reads doc through it.
	 */
	protected PdfDocManager.PdfDocPtr _docPtr;

	/**
	 * A "_docId" in the fragment arguments overrides the current value; without that key the field
	 * keeps what it had.
	 */
	protected void loadFromState(Bundle state)
	{
		super.loadFromState(state);

		Bundle bundle = this.getArguments();
		if (bundle != null)
			_docId = bundle.containsKey("_docId") ? bundle.getString("_docId") : _docId;

	}

	/**
	 * The keys written here are the same ones onViewCreated reads back, so a recreated fragment
	 * returns to the same item and pane.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		outState.putBoolean("_docTagChanged", _docTagChanged);
		outState.putString("_docId", _docId);
		outState.putString("_viewId", _viewId);
		outState.putString("_collectionId", _collectionId);
		outState.putString("_currentSearchAnnot", _currentSearchAnnot);

		outState.putInt("_itemViewType", _itemViewType);

		super.onSaveInstanceState(outState);
	}

	/**
	 * State is loaded before the layout is inflated, so getLayoutView in a subclass can rely on
	 * _docId. The base getLayoutView returns null.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
    {
		loadFromState(state);
	    return getLayoutView(inflater);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Any failure is reported through MainActivity.sentryError and swallowed, which leaves the
		// view without controls instead of ending the fragment.
		try {
			// Saved state takes precedence over the arguments applied earlier in onCreateView.
			if (savedInstanceState != null)
			{
				_docTagChanged = savedInstanceState.getBoolean("_docTagChanged");
				_docId = savedInstanceState.getString("_docId");
				_viewId = savedInstanceState.getString("_viewId");
				_collectionId = savedInstanceState.getString("_collectionId");
				_itemViewType = savedInstanceState.getInt("_itemViewType");

				_currentSearchAnnot = savedInstanceState.getString("_currentSearchAnnot");
			}

			_docPtr = PdfDocViews.getDocumentObject(_docId);

			// The lock is paired with the unlockCachedItem call that closeView submits to the
			// reload queue.
			if (_docPtr != null) {
				if (_docPtr.doc != null) {
					PdfDocManager.defaultManager().lockCachedItem(_docPtr.doc.objectId);
				}
			}

			loadComponents(view);
		}
		catch (Exception err)
		{
			MainActivity.sentryError(err);
		}
	}

	protected void updateButtonAction(View view, PdfDocObject doc)
	{

	}

	/**
	 * False for a null or empty id, for a missing document and for a deleted document. As a side
	 * effect it refreshes _docPtr.
	 */
	@Override
	public boolean isViewValid()
	{
		if (_docId == null || _docId.length() == 0)
			return false;

		_docPtr = PdfDocViews.getDocumentObject(_docId);
		if (_docPtr != null && _docPtr.doc != null) {
			return !_docPtr.doc.docDeleted();
		}
		return false;
	}

	/**
	 * The do/while(false) lets the same-pane case break out without navigating. Leaving the info
	 * pane first clears its changed tag. The new pane then replaces this view under the same view
	 * id, so back navigation does not stack the panes.
	 */
	public void switchToPane(int type)
	{
		do {
			if (_itemViewType == type)
				break;
			else if (_itemViewType == ITEM_VIEW_TYPE_INFO)
				setFlagFor(ITEM_VIEW_TYPE_INFO, false);

			Class newViewClass;
			String helpContext;

			switch (type)
			{
				case ITEM_VIEW_TYPE_INFO: {
					newViewClass = ItemInfoView.class;
					helpContext = null;
					break;
				}
				case ITEM_VIEW_TYPE_COMMENT: {
					newViewClass = ItemCommentView.class;
					helpContext = "notes";
					break;
				}
				case ITEM_VIEW_TYPE_METRICS: {
					newViewClass = ItemMetricsView.class;
					helpContext = "metrics";
					break;
				}
				case ITEM_VIEW_TYPE_ANNOTS: {
					newViewClass = ItemAnnotsView.class;
					helpContext = "annotations";
					break;
				}
				default:
					return;
			}

			String viewId = _viewId;
			String docId = _docId;

			// Clears the changed tag of the pane being opened, so its badge is gone by the time
			// the pane shows.
			setFlagFor(type, false);

			Bundle args = new Bundle();
			args.putString("_docId", docId);
			args.putString("_viewId", viewId);
			// The current view id becomes the parent id of the new pane, so its back button
			// returns to the same parent as this one.
			args.putString("_viewParentId", viewId);

			MainActivity.views().replaceView(viewId, newViewClass, args, true);

			// INFO has no help context, so switching to it sends no toolkit analytics event.
			if (helpContext != null)
				RCMixpanel.Companion.instance().sendProp(RCMixpanel.Event.ITEM_TOOLKIT_VIEWED,"Item View","item_toolkit_type",helpContext);

		} while (false);
	}

	/**
	 * Entry point from a list. It pushes a new view when there is no navigation, when the
	 * navigation holds at most one entry, or when the parent is the search provider list;
	 * otherwise it replaces the current view. Example: a navigation with 3 entries and a
	 * collection parent leads to replaceView, while a navigation with 1 entry leads to pushView.
	 */
	public static void showPane(int type, String docId, String parentCollId, String parentViewId)
	{
		Class newViewClass;
		ViewNavigation activeNav = MainActivity.main().activeNavigation();

		// 15: search list view
		boolean replaceFlag = true;
		if (activeNav == null || activeNav.size() <= 1 || ViewTypeImpl.isView(parentViewId, ViewTypeImpl.ViewType_SearchProviderList) )
			replaceFlag = false;

		switch (type)
		{
			case ITEM_VIEW_TYPE_INFO: {
				newViewClass = ItemInfoView.class;
				break;
			}
			case ITEM_VIEW_TYPE_COMMENT: {
				newViewClass = ItemCommentView.class;
				break;
			}
			case ITEM_VIEW_TYPE_METRICS: {
				newViewClass = ItemMetricsView.class;
				break;
			}
			case ITEM_VIEW_TYPE_ANNOTS: {
				newViewClass = ItemAnnotsView.class;
				break;
			}
			default:
				return;
		}

		int type2 = ViewTypeImpl.viewType(parentViewId);
		RCMixpanel.ViewType t = RCMixpanel.ViewType.COLLECTION;
		if (!ViewTypeImpl.isItemList(type2))
			t = RCMixpanel.ViewType.COLLECTION;

		// Sends the item-viewed analytics event for the parent collection before navigating.
		RCMixpanel.Companion.instance().sendCollView(RCMixpanel.Event.ITEM_VIEWED, "Libraray", parentCollId, t );

	    Bundle args = new Bundle();
	    args.putString("_docId", docId);
	    args.putString("_viewId", parentViewId);
	    args.putString("_viewParentId", parentViewId);

		// The arguments carry the parent view id as both "_viewId" and "_viewParentId".
		// loadFromState reads only "_docId" from them.
		if (!replaceFlag) {
			MainActivity.views().pushView(parentViewId, newViewClass, args, true);
		}
		else {
			MainActivity.views().replaceView(parentViewId, newViewClass, args, true);
		}
	}

	/**
	 * Publisher and title are set only when the layout contains the info scroll container. The
	 * calls after the menu toggle install the pane toolbar and the back button, then set the
	 * permission flags that the tools menu checks.
	 */
	protected void loadComponents(View view)
	{
		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject doc = p.doc;

		if (doc == null)
			return;

		View viewMainInfo = view.findViewById(R.id.item_info_scroll);
		if (viewMainInfo != null)
		{
			addPublisher(view, doc);
			addTitle(view, doc);
		}

		CustomSyncIndicatorView busy = view.findViewById(R.id.item_base_busy);
		if (busy != null)
		{
			busy.setColorized(false);
		}

		RCButton button = view.findViewById(R.id.item_info_menutoggle);
		// When the main menu cannot be opened, the toggle button is removed from the layout
		// entirely.
		if (MainActivity.main().canOpenMenu()) {
			RCStyle.styleToolbarButton(button, "menu3_regular");
			button.setOnClickListener(MainActivity.main().toogleMenu);
		}
		else
			button.setVisibility(View.GONE);



		setupHorizontalToolbar(view);
		updateButtonBack(view, doc);
		updatePermissions(doc);
	}

	/**
	 * Detaches click listeners and clears the download and library buttons. It returns quietly
	 * when the fragment has no view.
	 */
	public void releaseView()
	{
		super.releaseView();

		View parent = this.getView();

		if (parent == null)
			return;

		CustomRoundedButton obj = parent.findViewById(R.id.item_info_download);
		if (obj != null)
		{
			obj.setOnClickListener(null);
			obj.clear();
		}
		obj = parent.findViewById(R.id.item_info_lib);
		if (obj != null)
		{
			obj.setOnClickListener(null);
			obj.clear();
		}
	}

	@Override
	public void onDestroy()
	{
		// View-owned widgets are destroyed before super.onDestroy, while getView() can still find
		// them. Notification ids are removed afterwards.
		if (this.getView() != null)
		{
			CustomSyncIndicatorView obj = this.getView().findViewById(R.id.item_info_toolbar_tools);
			if (obj != null)
				obj.destroy();

			CustomRoundedButton obj2 = this.getView().findViewById(R.id.item_info_download);
			if (obj2 != null) {
				obj2.destroy();
			}
		}

		super.onDestroy();

		if (_notifications != null) {
			Notifications.defaultNot().removeIds(_notifications);
			_notifications = null;
		}
	}

	/**
	 * setupTools first builds the menu from the current flags, and updateData then recomputes
	 * those flags in the background and rebuilds the menu through updateDataFn. When the
	 * "abstract" help is enabled, the help overlay is shown after a 500 ms delay.
	 */
	public void onResume() {
		super.onResume();

		try {
			setupTools();

			updateData();
			updateNofifications();

			if (HelpOverlay.defaultOverlay().enabled("abstract")) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						HelpOverlay.defaultOverlay().showCurrent(false);
					}
				}, 500);
			}
		}
		catch (Exception err)
		{
			MainActivity.sentryError(err);
		}
	}



	/**
	 * Styles the back button and sets this fragment as its click listener, which routes it to
	 * closeView. Tablets label it by parent type. Phones show only spaces in portrait, which
	 * leaves just the icon, and the "back" text in landscape.
	 */
	private void updateButtonBack(View view, PdfDocObject doc)
	{
		MainActivity act = MainActivity.main();
		RCButton button = view.findViewById(R.id.item_info_toolbar_back);

		RCStyle.styleToolbarButton(button, "left_regular");
		button.setOnClickListener(this);
		button.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY));
		button.setTextSizePx((int)act.getResources().getDimension(R.dimen.toolbar_text_size));

	    if (MainActivity.isTablet) {
			if (_viewParentId != null)
				_viewParentType = ViewTypeImpl.viewType(_viewParentId);
			// 15, 14: search parents; 9: recommendations
			if (_viewParentType == ViewTypeImpl.ViewType_SearchProviderList || _viewParentType == ViewTypeImpl.ViewType_SearchProviderChoose) {
				button.setText(act.getString(R.string.detail_backtosearch));
			}
			else if (_viewParentType == ViewTypeImpl.ViewType_Recomendations) {
				button.setText(act.getString(R.string.detail_backtorecom));
			}
			else {
				button.setText(act.getString(R.string.detail_backtolist));
			}
		}
		else {
			int ori = MainActivity.main().getScreenOrientation();

			if (ori == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || ori == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
	            button.setText("    ");
	        else
	        	button.setText(act.getString(R.string.detail_back));
	    }
	}

	/**
	 * Each flag is checked against the item's own collection, except _canChange, which is checked
	 * against the view's _collectionId using both the create_item and manage_item operation names.
	 */
	protected void updatePermissions(PdfDocObject item)
	{
		_canDownload = PdfDocManager.defaultManager().isOperationAllowed("download_file", item.collectionId, false);
		_canCopy = PdfDocManager.defaultManager().isOperationAllowed("copy_item", item.collectionId, false);
		_canChange = PdfDocManager.defaultManager().isOperationAllowed2("create_item", "manage_item", _collectionId, false);
		_canEditList = PdfDocManager.defaultManager().isOperationAllowed("manage_list", item.collectionId, false);
		_canEditTag = PdfDocManager.defaultManager().isOperationAllowed("tag_item", item.collectionId, false);
		_canAnnotate = PdfDocManager.defaultManager().isOperationAllowed("annotate_item", item.collectionId, false);
	}

	/**
	 * Runs on the reload queue. It does nothing when the document is missing or the fragment has
	 * no view, and otherwise records whether the item has any files.
	 */
	protected void prepareData() {
		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject doc = p.doc;

		if (doc == null)
			return;
		else if (getView() == null)
			return;

		doc.getDocumentFiles();
		_hasFiles = doc.getDocumentFiles().hasFiles();
	}

	/**
	 * Runs on the UI thread after prepareData. It recomputes the permission and menu flags,
	 * refreshes publisher and title, and rebuilds the tools menu.
	 */
	protected void updateDataFn() {
		View parent = getView();

		if (parent == null)
			return;
		View view = parent.findViewById(R.id.item_info_scroll);
		if (view == null)
			return;

		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject doc = p.doc;
		if (doc == null)
			return;
		else if (getView() == null)
			return;

		updatePermissions(doc);

		RCJSONObject extIds = doc.getObjectDict("ext_ids");
		RCJSONArray files = doc.getObjectValueArray("files");
		RCJSONObject custMeta = doc.getObjectDict("custom_metadata");
		RCJSONObject artMeta = doc.getObjectDict("article");

		_hasItemMatch = false;
		_canItemMatch = false;
		_hasItemClearMeta = false;
		_hasItemRefresh = false;

		// True when the item has at least one file and also carries metadata: an article dict with
		// more than one key, or any custom metadata, or any external ids. Example: one file,
		// article {title} and no other metadata gives false; adding ext_ids {doi} gives true, so
		// clear-meta is offered instead of match.
		boolean syncConflict = (files != null && files.length() > 0)
				&& ((artMeta != null && artMeta.length() > 1)
				|| (custMeta != null && custMeta.length() > 0)
				|| (extIds != null && extIds.length() > 0));

		if (!syncConflict) {
			// 9: recommendations, 15: search list
			if (doc.isMainFileReady() && !ViewTypeImpl.isView(_viewId, ViewTypeImpl.ViewType_Recomendations) && !ViewTypeImpl.isView(_viewId, ViewTypeImpl.ViewType_SearchProviderList)) {
				String fileType = doc.getDocumentFiles().getType(0);
				if (fileType != null && fileType.equals("pdf")) {
					_hasItemMatch = true;
					ItemFileObject file0 = doc.getDocumentFiles().fileFor(0);
					if (file0.syncSeq != null && file0.syncSeq > 0) {
						_canItemMatch = true;
					}
				}
			}
		}
		else {
			_hasItemClearMeta = true;
		}

		// Without change permission, match is neither offered nor enabled, whatever the file
		// state.
		if (!_canChange) {
			_canItemMatch = false;
			_hasItemMatch = false;
		}

		// Refresh depends only on the presence of external ids, so it can appear together with
		// clear-meta.
		if (extIds != null && extIds.length() > 0)
			_hasItemRefresh = true;

		updatePublisher(view, doc);
		updateTitle(view, doc);
		setupTools();
	}

	/**
	 * Marks the view busy and hands the work to the reload queue. The UI-thread step clears busy
	 * in its finally block, and that includes the early return when the view has gone. Errors at
	 * each level go to MainActivity.sentryError.
	 */
	protected void updateData()
	{
		try {
			PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
			PdfDocObject document = p.doc;
			View parent;

			if (document == null)
				return;
			else if ((parent = getView()) == null)
				return;

			// The toolbar badges and visibility are refreshed at once, before the background work
			// starts.
			updateHorizontalToolbar();
			setViewBusy(true);

			PdfDocManager.defaultManager().reloadQueue().submit(() -> {
				try {
					prepareData();

					MainActivity.main().runOnUiThread(() -> {
						try {
							// The fragment may have lost its view while the queued work ran.
							if (getView() == null)
								return;

							updateDataFn();
						} catch (Exception err) {
							MainActivity.sentryError(err);
						} finally {
							setViewBusy(false);
						}
					});
				} catch (Exception err) {
					MainActivity.sentryError(err);
				}
			});
		}
		catch (Exception err)
		{
			MainActivity.sentryError(err);
		}
	}

	/**
	 * Picks the journal, falling back to abbrev and then to publisher, and appends the year only
	 * when it is positive. Example: empty journal and abbrev, publisher "Press", year 2019 gives
	 * "Press. 2019. ", which is trimmed to "Press. 2019.". An empty result hides the field.
	 */
	private void addPublisher(View parent, PdfDocObject document)
	{
		String yrstr = "";
		String jstr = "";
		String ystr = "";

		int year = document.getObjectValueInt("year");
		jstr = document.getObjectValue("journal");
		if (jstr == null || jstr.length() == 0)
			jstr = document.getObjectValue("abbrev");
		if (jstr == null || jstr.length() == 0)
			jstr = document.getObjectValue("publisher");

		if (jstr != null && jstr.length() > 0)
			yrstr += jstr + ". ";
		if (year > 0)
		{
			// Locale.ENGLISH keeps the year digits in ASCII whatever the device locale.
			ystr = String.format(Locale.ENGLISH, "%d. ", year);
			yrstr += ystr;
		}

		final TextView txt = parent.findViewById(R.id.item_info_publisher);

		yrstr = yrstr.trim();
		if (yrstr.length() > 0) {
			txt.setText(yrstr);
			txt.setVisibility(View.VISIBLE);
		}
		else
			txt.setVisibility(View.GONE);
	}

	/**
	 * Builds the same string as addPublisher but shows it upper-cased with Locale.ROOT. Example:
	 * "Ecology. 2020." is shown as "ECOLOGY. 2020.".
	 */
	protected void updatePublisher(View parent, PdfDocObject document)
	{
		String yrstr = "";
		String jstr = "";
		String ystr = "";

		int year = document.getObjectValueInt("year");
		jstr = document.getObjectValue("journal");
		if (jstr == null || jstr.length() == 0)
			jstr = document.getObjectValue("abbrev");
		if (jstr == null || jstr.length() == 0)
			jstr = document.getObjectValue("publisher");

		if (jstr != null && jstr.length() > 0)
			yrstr += jstr + ". ";
		if (year > 0)
		{
			ystr = String.format(Locale.ENGLISH, "%d. ", year);
			yrstr += ystr;
		}

		TextView txt = parent.findViewById(R.id.item_info_publisher);
		String str;

		yrstr = yrstr.trim();
		str = yrstr.toUpperCase(Locale.ROOT);
		if (str.length() > 0) {
			txt.setText(str);
			txt.setVisibility(View.VISIBLE);
		}
		else
			txt.setVisibility(View.GONE);
	}

	private void addTitle(View parent, PdfDocObject document)
	{

	}

	/**
	 * HTML entities are unescaped before URL decoding. Titles longer than 240 characters are cut
	 * to 240 and get "...", so a 300-character title is shown as 243 characters. An empty title
	 * hides the field.
	 */
	protected void updateTitle(View parent, PdfDocObject document)
	{
		String title = document.getDisplayTitle();
		title = StringEscapeUtils.unescapeHtml4(title);
		title = Uri.decode(title);
		int len = title.length();
		int pos = 240;

		if (len > pos) {
			String str = title.substring(0, pos);
			title = String.format(Locale.ENGLISH, "%s...", str);
		}

		TextView txt = parent.findViewById(R.id.item_info_title);
		if (title.length() > 0) {
			txt.setText(title);
			txt.setVisibility(View.VISIBLE);
		}
		else
			txt.setVisibility(View.GONE);
	}

	public void ensureControlsVisible()
	{

	}

	/**
	 * Routes each toolbar click by view id. Only the tools indicator is cast, because onTools
	 * needs it as the popup anchor.
	 */
	public void onClick(View view)
	{
		do {
			int viewId = view.getId();

			if (viewId == R.id.item_info_toolbar_back)
				closeView();
			else if (viewId == R.id.item_toolbar_icon_edit)
				itemEditMeta();
			else if (viewId == R.id.item_toolbar_icon_main)
				switchToPane(ITEM_VIEW_TYPE_INFO);
			else if (viewId == R.id.item_toolbar_icon_share)
				touchedShare();
			else if (viewId == R.id.item_toolbar_icon_comment)
				switchToPane(ITEM_VIEW_TYPE_COMMENT);
			else if (viewId == R.id.item_toolbar_icon_metrics)
				switchToPane(ITEM_VIEW_TYPE_METRICS);
			else if (viewId == R.id.item_toolbar_icon_annots)
				switchToPane(ITEM_VIEW_TYPE_ANNOTS);
			else if (viewId == R.id.item_info_lists_add)
				touchedAddList(null);
			else if (viewId == R.id.item_info_toolbar_tools)
				onTools((CustomSyncIndicatorView) view);

		} while (false);
	}


	/**
	 * Uses the pointer cached in _docPtr rather than a fresh lookup, and opens the list picker
	 * with it. It does nothing once the main activity is destroyed.
	 */
	private void touchedAddList(View view)
	{
		if (MainActivity.isMainDestroyed())
			return;

		PdfDocManager.PdfDocPtr p = _docPtr;
		PdfDocObject document = p.doc;

		if (document == null)
			return;

		InsertIntoList listsView = new InsertIntoList();
		listsView.show(p, null);
	}

	/**
	 * Files are offered only when download is allowed and rentalTime returns a negative value;
	 * otherwise the list is emptied and the metadata is shared without a dialog. In the dialog,
	 * index 0 shares the metadata and index 1 also shares the files. Sharing must be enabled for
	 * the user.
	 */
	private void touchedShare()
	{
		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject item = p.doc;

		if (item == null)
			return;
		else if (!Settings.Companion.userSupportsSharing())
			return;

		Vector files = item.filesExistingPath();
		long sdt = item.rentalTime(0, false);

		if (!_canDownload || sdt >= 0)
			files = new Vector();

		MainActivity act = MainActivity.main();
		if (files.size() > 0) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
			alertDialogBuilder.setTitle(act.getString(R.string.rcshare_alert_message));
			alertDialogBuilder.setItems(
					new String[]{
							act.getString(R.string.rcshare_alert_meta),
							act.getString(R.string.rcshare_alert_files)}, (dialog, which) -> {
						dialog.dismiss();
						shareDocWithFiles(which == 1);
					});
			alertDialogBuilder.setNegativeButton(R.string.rcshare_alert_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int i) {
							dlg.dismiss();
						}
					});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		else
			shareDocWithFiles(false);
	}

	/**
	 * Always shares through ItemShare and sends the shared analytics event. Only items with a DOI
	 * also record a sidepanel "share" in their metrics session.
	 */
	private void shareDocWithFiles(boolean withFiles)
	{
		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject item = p.doc;

		if (item == null)
			return;

		String doi = item.getObjectValue("doi");
		Vector files = withFiles ? item.filesExistingPath() : new Vector();

		ItemShare.shareItem(item, files);
		if (doi != null && doi.length() > 0)
		{
			RCJSONObject data = new RCJSONObject();
			RCJSONObject data2 = new RCJSONObject();
			data2.putObject("share", true);
			data.putObject("sidepanel", data2);
			item.metricsSession().updateWithData(data);
		}

		RCMixpanel.Companion.instance().send(RCMixpanel.Event.ITEM_SHARED,"Item View" );
	}

	/**
	 * The global read-only mode wins, and a missing document also counts as read-only. Otherwise
	 * the document decides.
	 */
	protected boolean readOnlyMode()
	{
		if (MainActivity.readOnly())
			return true;

		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject document = p.doc;

		if (document == null)
			return true;

		return document.readOnlyMode();
	}

	/**
	 * Refreshes button visibility and badges without registering listeners, and restyles only the
	 * annotation button. The metrics button needs a DOI.
	 */
	protected void updateHorizontalToolbar()
	{
		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject document = p.doc;

		if (document == null)
			return;

		View parent = getView();
		View tb = parent.findViewById(R.id.item_info_toolbar_parent);

		if (tb == null)
			return;

		RCButton button = tb.findViewById(R.id.item_toolbar_icon_metrics);

		String doi = document.getObjectValue("doi");
		if (doi == null || doi.length() == 0)
			button.setVisibility(View.GONE);
		else
			button.setVisibility(View.VISIBLE);

		// Doc tag bits: 0x100000 info updates, 0x200000 notes updates, 0x400000 annotation updates
		button = tb.findViewById(R.id.item_toolbar_icon_main);
		// Each badge shows whether the matching sync tag bit is set in docTag.
		button.setNotification((_docPtr.doc.docTag() & PdfDocObject.PdfDocTagSyncItemChanged) > 0);

		button = tb.findViewById(R.id.item_toolbar_icon_comment);
		if (document.isCollectionItem())
			button.setVisibility(View.VISIBLE);
		else
			button.setVisibility(View.GONE);

		button.setNotification((_docPtr.doc.docTag() & PdfDocObject.PdfDocTagSyncNotesChanged) > 0);

		button = tb.findViewById(R.id.item_toolbar_icon_share);
		// In this refresh the share button needs both a collection item and sharing enabled for
		// the user.
		if (document.isCollectionItem() && Settings.Companion.userSupportsSharing())
			button.setVisibility(View.VISIBLE);
		else
			button.setVisibility(View.GONE);

		button = tb.findViewById(R.id.item_toolbar_icon_annots);
		if (document.isCollectionItem())
			button.setVisibility(View.VISIBLE);
		else
			button.setVisibility(View.GONE);

		RCStyle.styleToolbarButton(button, "annot_regular",_itemViewType == ITEM_VIEW_TYPE_ANNOTS);
		button.setNotification((_docPtr.doc.docTag() & PdfDocObject.PdfDocTagSyncAnnotChanged) > 0);
	}

	/**
	 * Wires every pane button to this fragment, styles it, and passes true for the button of the
	 * current pane so that button is highlighted. The edit, notes, share and annotation buttons
	 * appear only for collection items, and metrics only with a DOI.
	 */
	protected void setupHorizontalToolbar(View view)
	{
		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject document = p.doc;

		if (document == null)
			return;

		RCButton button = view.findViewById(R.id.item_toolbar_icon_main);
		button.setOnClickListener(this);
		RCStyle.styleToolbarButton(button, "info_regular", _itemViewType == ITEM_VIEW_TYPE_INFO);
		button.setNotification((_docPtr.doc.docTag() & PdfDocObject.PdfDocTagSyncItemChanged) > 0);

		button = view.findViewById(R.id.item_toolbar_icon_edit);
		if (document.isCollectionItem())
			button.setVisibility(View.VISIBLE);
		else
			button.setVisibility(View.GONE);
		button.setOnClickListener(this);
		RCStyle.styleToolbarButton(button, "edit_regular", false);

		button = view.findViewById(R.id.item_toolbar_icon_metrics);
		button.setOnClickListener(this);
		RCStyle.styleToolbarButton(button, "metrics_regular",_itemViewType == ITEM_VIEW_TYPE_METRICS);

		String doi = document.getObjectValue("doi");
		if (doi == null || doi.length() == 0)
			button.setVisibility(View.GONE);
		else
			button.setVisibility(View.VISIBLE);

		button = view.findViewById(R.id.item_toolbar_icon_comment);
		button.setOnClickListener(this);
		if (document.isCollectionItem())
			button.setVisibility(View.VISIBLE);
		else
			button.setVisibility(View.GONE);
		button.setNotification((_docPtr.doc.docTag() & PdfDocObject.PdfDocTagSyncNotesChanged) > 0);

		RCStyle.styleToolbarButton(button, "note_regular",_itemViewType == ITEM_VIEW_TYPE_COMMENT);

		button = view.findViewById(R.id.item_toolbar_icon_share);
		button.setOnClickListener(this);
		if (document.isCollectionItem())
			button.setVisibility(View.VISIBLE);
		else
			button.setVisibility(View.GONE);
		RCStyle.styleToolbarButton(button, "share2_solid");

		button = view.findViewById(R.id.item_toolbar_icon_annots);
		if (document.isCollectionItem())
			button.setVisibility(View.VISIBLE);
		else
			button.setVisibility(View.GONE);
		button.setOnClickListener(this);
		button.setNotification((_docPtr.doc.docTag() & PdfDocObject.PdfDocTagSyncAnnotChanged) > 0);
		RCStyle.styleToolbarButton(button, "annot_regular",_itemViewType == ITEM_VIEW_TYPE_ANNOTS);
	}


	protected void setViewBusy(boolean busy)
	{

	}

	/**
	 * The last action list given to configureToolsWithActions. onTools hands it to the popup.
	 */
	private Vector<? extends Object[]> _toolsActions;

	/**
	 * The tools button is shown only when _canChange holds and the list is not empty; otherwise it
	 * is hidden. A null view makes the call a no-op and leaves the previous actions in place.
	 */
	public void configureToolsWithActions(Vector<? extends Object[]> actions, View view)
	{
		if (view == null)
			return;

		_toolsActions = actions;
		CustomSyncIndicatorView obj = view.findViewById(R.id.item_info_toolbar_tools);
		if (_canChange && actions.size() != 0)
		{
			obj.setVisibility(View.VISIBLE);
			obj.setOnClickListener(this);
			obj.styleWith("tools_regular","sync_regular",true);
		}
		else
		{
			obj.setVisibility(View.GONE);
		}
	}

	/**
	 * Every entry is a String[5]: an empty first field, the action name sent back in
	 * "tool:action", the icon name, the string resource name, and a "YES" or "NO" flag. Example: a
	 * ready collection item that is read, not a favourite, with files, two writable collections
	 * and delete allowed, and none of the meta flags or ISBN/ISSN, gives itemRead,
	 * itemToggleFavorite, itemToggleReaded, itemViewWeb, itemImportLibrary, itemRemoveLibrary,
	 * itemEditMeta and itemResync.
	 */
	protected void setupTools()
	{
		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject document = p.doc;

		if (document == null)
			return;
		else if (getView() == null)
			return;

		Vector actions = new Vector();

		// This local canChange comes from isChangeAllowed and gates the entries. The field
		// _canChange gates whether the tools button shows at all.
		boolean canChange = PdfDocManager.defaultManager().isChangeAllowed(_collectionId, false);

		if (document.isMainFileReady())
			actions.add(new String[] { "", "itemRead", "read_regular", "detail_read_small", "YES" });

		if (canChange) {
			if (document.isFavorite()) {
				actions.add(new String[]{"", "itemToggleFavorite", "flagged_solid", "detail_removeflag", document.isCollectionItem() ? "YES" : "NO"});
			}
			else {
				actions.add(new String[]{"", "itemToggleFavorite", "flagged_regular", "detail_addflag", document.isCollectionItem() ? "YES" : "NO"});
			}

			if (document.isCollectionItem()) {
				if (document.isReaded())
					actions.add(new String[]{"", "itemToggleReaded", "read_regular", "detail_removeread", "YES"});
				else
					actions.add(new String[]{"", "itemToggleReaded", "read_regular", "detail_addread", "YES"});
			}
		}

		// Display status 1 and 2 mean a download is in progress
		int st = document.displayStatus();
		// A running download offers only stop. Otherwise an item with files offers download until
		// the main file is ready and web view afterwards, and an item without files offers the web
		// download.
		if (st == PdfDocObject.PdfDisplayStatusInProgress || st == PdfDocObject.PdfDisplayStatusActive)
			actions.add(new String[] { "", "itemDownloadStop", "globe_regular", "detail_downloadstop", "NO" });
		else {
			if (_hasFiles) {
				if (!document.isMainFileReady()) {
					actions.add(new String[]{"", "itemDownload", "download_solid", "detail_downloadcloud", "NO"});
				}
				else
					actions.add(new String[]{"", "itemViewWeb", "search_regular", "detail_viewweb", "NO"});
			}
			else
				actions.add(new String[] { "", "itemDownloadWeb", "globe_regular", "detail_downloadweb", "NO" });
		}

		// For collection items, import is offered only when more than one writable collection
		// exists. For other items the count only picks the label of the add entry.
		int amt = CollectionObject.numberOfWritableCollections(true, false);
		if (canChange) {
			if (document.isCollectionItem()) {
				if (amt > 1)
					actions.add(new String[]{"", "itemImportLibrary", "library_solid", "collchoser_text", "NO"});

				if (PdfDocManager.defaultManager().isOperationAllowed2("delete_item", "manage_item", _collectionId, false))
					actions.add(new String[]{"", "itemRemoveLibrary", "delete_regular", "mselect_remlib_title", document.isCollectionItem() ? "YES" : "NO"});
			} else {
				if (amt == 1)
					actions.add(new String[]{"", "itemAddLibrary", "library_solid", "collchoser_text2", document.isCollectionItem() ? "YES" : "NO"});
				else
					actions.add(new String[]{"", "itemAddLibrary", "library_solid", "mselect_addlib", document.isCollectionItem() ? "YES" : "NO"});
			}
			if (document.isCollectionItem()) {
				actions.add(new String[]{"", "itemEditMeta", "edit_regular", "detail_edit", "YES"});
				// Clear-meta takes precedence over match, so the two are never listed together.
				if (_hasItemClearMeta)
					actions.add(new String[]{"", "itemClearMeta", "edit_solid", "detail_clear", "NO"});
				else if (_hasItemMatch)
					actions.add(new String[]{"", "itemMatch", "glasses_solid", "detail_match", "NO"});

				if (_hasItemRefresh)
					actions.add(new String[]{"", "itemRefreshMeta", "busy_regular", "detail_update", "YES"});

				actions.add(new String[]{"", "itemResync", "sync_regular", "detail_sync", "NO"});

				String isbn = document.getObjectValue("isbn");
				String issn = document.getObjectValue("issn");

				if (Settings.Companion.userSupportsACL() && ((isbn != null && isbn.length() > 0) || (issn != null && issn.length() > 0)))
					actions.add(new String[]{"", "itemCopyright", "info_regular", "detail_copyright", "NO"});
			}
		}

		View parent = getView();
		View tb = parent.findViewById(R.id.item_info_toolbar_parent);

		configureToolsWithActions(actions,tb);
	}


	/**
	 * Old subscriptions are removed first, so repeated onResume or addDocument calls do not pile
	 * up listeners. When the document is missing, the new list stays empty. "item:*" is filtered
	 * to the item's objectId and "tool:action" to this view id.
	 */
	protected void updateNofifications()
	{
		Notifications.defaultNot().removeIds(_notifications);
		_notifications = new Vector<String>();

		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject doc = p.doc;
		String res;

		if (doc == null)
			return;

		res = Notifications.defaultNot().addFor("item:*", new String[] { doc.objectId }, _notListener);
		_notifications.add(res);

		res = Notifications.defaultNot().addFor("tool:action", new String[] { _viewId }, _notListener);
		_notifications.add(res);
	}

	/**
	 * Handles events only while the fragment has a view. "item:busy" starts the tools animation,
	 * "item:updated" and "item:recreated" reload the data and stop it, and "item:destroyed" closes
	 * the view.
	 */
	Notifications.NotificationEntryListener _notListener = new Notifications.NotificationEntryListener()
	{
		public void notification(Notifications.NotificationEntry entry, String notification, Object object, HashMap<String, Object> info)
		{
			// Ignore events while the view is not created
			if( getView() == null )
			{
				return;
			}

            if (notification.equals("item:busy")) {
	            CustomSyncIndicatorView obj = getView().findViewById(R.id.item_info_toolbar_tools);

				obj.startAnimate();
            }
			else if (notification.equals("item:updated"))
			{
				CustomSyncIndicatorView obj = getView().findViewById(R.id.item_info_toolbar_tools);

				updateData();

				obj.stopAnimate();
			}
			else if (notification.equals("item:recreated"))
			{
				CustomSyncIndicatorView obj = getView().findViewById(R.id.item_info_toolbar_tools);

				updateData();

				obj.stopAnimate();
			}
			else if (notification.equals("item:destroyed"))
			{
				documentDiscarded();
			}
			else if (notification.equals("item:downloading"))
			{
				PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
				PdfDocObject item = p.doc;

				if (item == null)
					return;

				updateButtonAction(getView(), item);
			}
			else if (notification.equals("tool:action"))
			{
				String op = (String) info.get("name");
				String toolsViewId = (String) info.get("viewid");

				if( toolsViewId != null && toolsViewId.equals(_viewId))
				{
					if (op != null && op.equals("itemDownload"))
						itemDownload();

					else if (op != null && op.equals("itemDownloadWeb"))
						itemDownloadWeb();
					else if (op != null && op.equals("itemDownloadStop"))
						itemDownloadStop();
					else if (op != null && op.equals("itemViewWeb"))
						itemViewWeb();

					else if (op != null && op.equals("itemAddLibrary"))
						itemAddLibrary();
					else if (op != null && op.equals("itemImportLibrary"))
						itemImportLibrary();
					else if (op != null && op.equals("itemRemoveLibrary"))
						itemRemoveLibrary();

					else if (op != null && op.equals("itemRefreshMeta"))
						itemRefreshMeta();
					else if (op != null && op.equals("itemClearMeta"))
						itemClearMeta();
					else if (op != null && op.equals("itemMatch"))
						itemMatch();
					else if (op != null && op.equals("itemResync"))
						itemResync();
					else if (op != null && op.equals("itemEditMeta"))
						itemEditMeta();
					else if (op != null && op.equals("itemToggleReaded"))
						itemToggleReaded();
					else if (op != null && op.equals("itemToggleFavorite"))
						itemToggleFavorite();
					else if (op != null && op.equals("itemRead"))
						itemRead();
					else if (op != null && op.equals("itemCopyright"))
						itemCopyright();
				}
			}
		}
	};

	/**
	 * Hook for when the document is destroyed; by default the view closes.
	 */
	protected void documentDiscarded()
	{
		closeView();
	}

	/**
	 * Clears the info-changed tag and then either saves and unlocks the document or only unlocks
	 * it, both on the reload queue. Save runs before unlock in the same task. Finally it pops to
	 * the parent view id, or to the active type when there is no parent.
	 */
	protected void closeView()
	{
		String type = MainActivity.main().activeType();

		if( _docPtr != null && _docPtr.doc != null )
		{
			if( _docPtr.doc.resetDocTag(PdfDocObject.PdfDocTagSyncItemChanged,false) )
			{
				_docTagChanged = true;
			}

			if (_docTagChanged) {
				PdfDocManager.defaultManager().reloadQueue().submit(new Runnable() {
					public void run() {
						try {
							_docPtr.doc.save();
							PdfDocManager.defaultManager().unlockCachedItem(_docPtr.doc.objectId);
						}
						catch (Exception err)
						{
							MainActivity.sentryError(err);
						}
					}
				});
			}
			else {
				PdfDocManager.defaultManager().reloadQueue().submit(() -> PdfDocManager.defaultManager().unlockCachedItem(_docPtr.doc.objectId));
			}
		}

		if (_viewParentId != null) {
			MainActivity.main().popViewController(_viewParentId, true);
		}
		else {
			MainActivity.main().popViewController(type,true);
		}
	}

	/**
	 * Opens the document with the parent view id.
	 */
	protected void itemRead()
	{
		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject doc = p.doc;

		if( doc == null || getView() == null )
			return;

		RCMixpanel.Companion.instance().send(RCMixpanel.Event.PDF_OPENED,"Item View");
		doc.openDocument(_viewParentId,null);
	}

	protected void itemRemoveLibrary()
	{
		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject doc = p.doc;
		
		if( doc == null || getView() == null )
			return;
		
		doc.clearDocument(false);
	}

	private void doItemImportLibrary(String libId,int flags)
	{
		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject doc = p.doc;

		if( doc == null || getView() == null || libId == null )
			return;

		boolean pdfs = (flags & 1) > 0;
		boolean annots = (flags & 2) > 0;
		boolean acl = (flags & 4) > 0;
		boolean merge = (flags & 8) > 0;

		RCJSONObject params = new RCJSONObject();
		params.setObjectForKey(true,"allowView");
		params.setObjectForKey(annots, "includeAnnots");
		params.setObjectForKey(pdfs, "includePdfs");
		params.setObjectForKey(acl, "includeCopyrighted");
		params.setObjectForKey(merge, "mergeDuplicates");
		params.setObjectForKey(true, "createNewItem");
		params.setObjectForKey(true, "allowImport");

		PdfDocManager.defaultManager().copyItem(doc, libId, params, new PdfDocManager.ActionListener() {
			@Override
			public void completed(boolean success, String docId) {
				if (!success)
					return;

				// 11: library view type
				String viewId = ViewTypeImpl.collViewId("", libId, ViewTypeImpl.ViewType_Collection);
				MainActivity.main().popToRoot(viewId,false);
				MainActivity.main().activateView(viewId,docId,null);
			}
		});
	}

	/**
	 * Starts an import only when a collection id was chosen.
	 */
	private CollectionChooseView.CollectionChooseListener _coolChoseListener =
			new CollectionChooseView.CollectionChooseListener() {
				@Override
				public void selected(String cid, int flags) {
					if (cid != null)
						doItemImportLibrary(cid, flags);
				}
			};

	/**
	 * With more than one writable collection, a chooser opens with the item's current collection
	 * id passed in. With exactly one, and only if creating items is allowed there, the user is
	 * asked about annotations and the item is imported into the user's own id with flags 2 or 0.
	 * With none, nothing happens.
	 */
	private void itemImportLibrary()
	{
		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject doc = p.doc;

		if( doc == null || getView() == null )
			return;

		MainActivity act = MainActivity.main();
		int amt = CollectionObject.numberOfWritableCollections(true,false);

		if (amt > 1) {
			String[] stitles = { act.getString(R.string.collchoser_pdfs),
						act.getString(R.string.collchoser_merge),
						act.getString(R.string.collchoser_copyright),
						act.getString(R.string.collchoser_duplicates) };

			Vector<String> v = new Vector<String>();
			v.add(doc.collectionId);

			CollectionChooseView coll = new CollectionChooseView(_coolChoseListener, v, null, stitles);
			coll.show();
		}
		else if (amt == 1)
		{
			String own = Settings.Companion.getUserId();
			if (PdfDocManager.defaultManager().isOperationAllowed2("create_item",
					"manage_item", own,true)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main());
				builder.setTitle(R.string.includeannots_title);
				builder.setMessage(R.string.includeannots_message);
				builder.setPositiveButton(R.string.renvira_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						doItemImportLibrary(own, 2);
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.renvira_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						doItemImportLibrary(own, 0);
						dialog.dismiss();
					}
				});

				builder.show();
			}
		}
	}

	/**
	 * Delegates to the touchedLibrary hook, which is empty in this class.
	 */
	protected void itemAddLibrary()
	{
		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject doc = p.doc;

		if( doc == null || getView() == null )
			return;

		touchedLibrary();
	}

	protected void touchedLibrary()
	{

	}

	/**
	 * With no current remote URL, or fewer than two known URLs, the article is searched with
	 * DOWNLOAD_URI_AUTO. Otherwise the user picks from the URL titles, and a negative index, as
	 * from cancel, is ignored.
	 */
	protected void itemDownloadWeb()
	{
		MainActivity act = MainActivity.main();
		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject doc = p.doc;

		if( doc == null || getView() == null || act.isDestroyed() )
			return;
		
		final PdfDocObject document = doc;
		int curr = document.currentRemoteUrl();

		if (curr == ItemFileObject.DOWNLOAD_URI_NONE)
		{
			document.searchForArticle(_viewId,ItemFileObject.DOWNLOAD_URI_AUTO);
		}
		else
		{
			Vector<String> urls = new Vector();
			Vector<String> titles = new Vector();
			int count = document.remoteUrls(urls,titles);

			if (count < 2)
			{
				document.searchForArticle(_viewId,ItemFileObject.DOWNLOAD_URI_AUTO);
			}
			else
			{
				String title = document.getDisplayTitle();
				DownloadUriChooser.Listener ul = new DownloadUriChooser.Listener() {
					public void selected(int index)
					{
						if (index >= 0)
							document.searchForArticle(_viewId,index);
					}
				};

				if (title == null)
					title = "";
				DownloadUriChooser.showTitlesChoice(title,
					act.getString(R.string.detail_download),
					act.getString(R.string.download_cancel),titles,ul);
			}
		}
	}

	/**
	 * Clears downloadUriForced, then picks the page in this order: DOI resolver, PubMed page by
	 * pmid, the item URL passed through the settings proxy, and a web search when only a title
	 * exists. Example: an item with no DOI and pmid "123" opens the PubMed page for "123".
	 */
	protected void itemViewWeb()
	{
		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject doc = p.doc;

		if( doc == null || getView() == null )
			return;
			
		doc.downloadUriForced = null;

		String doi = doc.getObjectValue("doi");
		String pmid = doc.getObjectValue("pmid");
		String uri = doc.getObjectValue("url");
		String title = doc.getObjectValue("title");
		String str = uri;

		if (doi != null && doi.length() > 0)
			str = String.format(Locale.ENGLISH,"https://dx.doi.org/%s",Uri.encode(doi));
		else if (pmid != null && pmid.length() > 0)
			str = String.format(Locale.ENGLISH,"https://www.ncbi.nlm.nih.gov/pubmed/%s",Uri.encode(pmid));
		else if (uri != null && uri.length() > 0)
			str = Settings.Companion.getProxyUri(uri);
 	    else if (title != null && title.length() > 0)
 	    	str = doc.webSearchUri();

 	    // The page opens through a local "appevent" broadcast with operation StartBrowse; when the
 	    // item has no title it is labelled "Article".
 	    if (str != null && str.length() > 0)
 	    {
 	    	// Ask the app to open the page in its browser
			Intent localIntent = new Intent("appevent");
			localIntent.putExtra("operation", "StartBrowse");
			localIntent.putExtra("url", str);
			localIntent.putExtra("title", (title == null) ? "Article" : title);
			LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(localIntent);
 	    }
	}

	protected void itemDownloadStop()
	{
		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject doc = p.doc;

		if( doc == null || getView() == null )
			return;
			
		doc.stopDownload();
	}

	protected void itemDownload()
	{
		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject doc = p.doc;

		if( doc == null || getView() == null )
			return;
			
		doc.startDownload(_viewId,true);
	}

	/**
	 * A search or recommendation item is first copied into the user's collection, and the toggle
	 * is skipped only if addDocument returns false. The "item:updated" notification makes the
	 * subscribed views, this one included, reload.
	 */
	protected void itemToggleFavorite()
	{
		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject doc = p.doc;

		if( doc == null || getView() == null )
			return;
		else if ((doc.isSearchItem() || doc.isRecommItem()) &&
				!addDocument(doc, Settings.Companion.getUserId(), false))
			return;

		doc.toggleFavorite();
		Notifications.defaultNot().notify("item:updated", doc.objectId, null);
	}

	/**
	 * Same copy-first rule as itemToggleFavorite. It flips the read state and then notifies
	 * "item:updated".
	 */
	protected void itemToggleReaded()
	{
		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject doc = p.doc;

		if( doc == null || getView() == null )
			return;
		else if ((doc.isSearchItem() || doc.isRecommItem()) &&
				!addDocument(doc, Settings.Companion.getUserId(), false))
			return;

		if (doc.isReaded())
		{
			doc.setIsReaded(false);
		}
		else
		{
			doc.setIsReaded(true);
		}

		Notifications.defaultNot().notify("item:updated", doc.objectId, null);
	}

	/**
	 * presentEditReference is posted with runOnUiThread, so it runs on the UI thread whichever
	 * thread calls this.
	 */
	protected void itemEditMeta()
	{
		final Runnable action = new Runnable()
	    {
	       public void run()
	       {
				MainActivity.views().presentEditReference(_docId);
	       }
		};

	     MainActivity.main().runOnUiThread(action);
	}

	/**
	 * When syncObject returns false, the external ids are resolved in bulk. An item with a DOI
	 * also has its metadata refreshed and reopened. "item:busy" starts the tools animation until
	 * an update arrives.
	 */
	protected void itemRefreshMeta()
	{
		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject doc = p.doc;

		if( doc == null || getView() == null )
			return;
			
		if (!doc.syncObject()) {
			RCJSONObject extIds = doc.getObjectDict("ext_ids");
			SyncTask.bulkResolve(doc, extIds);
		}

		String doi = doc.getObjectValue("doi");
		
		if( doi != null && doi.length() > 0 )
			doc.refreshMetadataAndReopen(null,true,null);

		Notifications.defaultNot().notify("item:busy",doc.objectId,null );
	}

	/**
	 * Only an item flagged matchable in updateDataFn is matched; otherwise an explanatory alert is
	 * shown.
	 */
	protected void itemMatch()
	{
		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject doc = p.doc;

		if( doc == null || getView() == null )
			return;
			
		if (_canItemMatch) {
			HashMap info = new HashMap();
			doc.matchDocument(_viewParentId, info);
		}
		else
			Helpers.showAlert(R.string.match_title_cant, R.string.match_title);
	}

	/**
	 * Asks for confirmation. On confirm it signals busy before clearing, so the animation runs
	 * while the metadata is cleared.
	 */
	private void itemClearMeta()
	{
		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject doc = p.doc;

		if( doc == null || getView() == null )
			return;

		final PdfDocObject document = doc;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.main());
		alertDialogBuilder.setTitle(R.string.detail_clear);
		alertDialogBuilder.setMessage(R.string.detail_clearinfo);
		alertDialogBuilder.setPositiveButton(getString(R.string.detail_confirm),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id)
			{
				dialog.dismiss();
				Notifications.defaultNot().notify("item:busy",document.objectId,null );
				document.clearMetadata();
			}
		});
		alertDialogBuilder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id)
			{
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Tries the ISBN first and falls back to the ISSN when there is no ISBN or the web app could
	 * not open the ISBN page.
	 */
	private void itemCopyright()
	{
		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject doc = p.doc;

		if( doc == null || getView() == null )
			return;

		String isbn = doc.getObjectValue("isbn");
		String issn = doc.getObjectValue("issn");
		boolean openOK = false;

		if (isbn != null && isbn.length() > 0 &&
			MainActivity.openWebApp("https://rightfind.copyright.com/rs-ui-web/search#journal/" + isbn))
			openOK = true;

		if (!openOK && issn != null && issn.length() > 0)
			MainActivity.openWebApp("https://rightfind.copyright.com/rs-ui-web/search#journal/" + issn);
	}

	/**
	 * Fetches the item, syncs it, queues full-text processing and signals busy.
	 */
	protected void itemResync()
	{
		PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
		PdfDocObject doc = p.doc;

		if( doc == null || getView() == null )
			return;

		SyncTask.itemGet(doc);

		doc.syncObject();
		doc.queueFullText(true);

		Notifications.defaultNot().notify("item:busy", doc.objectId, null);
	}

	/**
	 * Does nothing without actions or once the main activity is destroyed. The popup receives
	 * viewId(), which _notListener compares with "viewid" in "tool:action".
	 */
	protected void onTools(CustomSyncIndicatorView view)
	{
		if (_toolsActions == null || _toolsActions.size() == 0)
			return;
		else if (MainActivity.isMainDestroyed())
			return;

		PrefsPopup popup = new PrefsPopup();
		popup.show(view, 2, _toolsActions, viewId());
	}

	/**
	 * An item already in collId returns true without copying. Otherwise the copy is started with
	 * view and import disabled and includeAnnots set by annotationsOnly, and true is returned as
	 * soon as copyItem is called. When the copy reports a new id, this view switches to it: it
	 * saves the id, reloads the data, resubscribes and sends the import event.
	 */
	protected boolean addDocument(PdfDocObject doc, String collId, boolean annotationsOnly)
	{
		if (doc == null)
			return false;
		else if (doc.collectionId.equals(collId))
			return true;

		final PdfDocObject pdfDocument = doc;

		RCJSONObject params = new RCJSONObject();
		params.setObjectForKey(false,"allowView");
		params.setObjectForKey(annotationsOnly, "includeAnnots");
		params.setObjectForKey(false,"allowImport");

		PdfDocManager.defaultManager().copyItem(doc, collId, params, new PdfDocManager.ActionListener() {
			@Override
			public void completed(boolean success, String docId) {
				if (docId != null)
				{
					_docId = docId;
					saveViewState("_docId", _docId);

					PdfDocManager.PdfDocPtr p = PdfDocViews.getDocumentObject(_docId);
					_docPtr = p;
					updateData();
					updateNofifications();

					sendMixPanelImportEvent();
				}
			}
		});

		return true;
	}

	/**
	 * Only a sync tag bit that resetDocTag reports as actually reset marks _docTagChanged and sets
	 * the matching badge to on. Types without a tag, such as metrics, change nothing.
	 */
	private void setFlagFor(int type, boolean on)
	{
		View view = getView();

		if (view == null || _docPtr == null || _docPtr.doc == null)
			return;

		if (type == ITEM_VIEW_TYPE_ANNOTS)
		{
			if (_docPtr.doc.resetDocTag(PdfDocObject.PdfDocTagSyncAnnotChanged,false))
			{
				_docTagChanged = true;

				RCButton button = view.findViewById(R.id.item_toolbar_icon_annots);
				button.setNotification(on);
			}
		}
		else if (type == ITEM_VIEW_TYPE_INFO)
		{
			if (_docPtr.doc.resetDocTag(PdfDocObject.PdfDocTagSyncItemChanged,false))
			{
				_docTagChanged = true;

				RCButton button = view.findViewById(R.id.item_toolbar_icon_main);
				button.setNotification(on);
			}
		}
		else if (type == ITEM_VIEW_TYPE_COMMENT)
		{
			if (_docPtr.doc.resetDocTag(PdfDocObject.PdfDocTagSyncNotesChanged,false))
			{
				_docTagChanged = true;

				RCButton button = view.findViewById(R.id.item_toolbar_icon_comment);
				button.setNotification(on);
			}
		}
	}

	/**
	 * Sends the import event only from the search list or recommendation views; any other view
	 * type returns with no event.
	 */
	protected void sendMixPanelImportEvent()
    {
        int type = ViewTypeImpl.viewType(_viewId);
        String primKey = "";
        if (type == ViewTypeImpl.ViewType_SearchProviderList)
            primKey = "search";
        else if (type == ViewTypeImpl.ViewType_Recomendations)
            primKey = "recommendations";
        else
            return;

        RCMixpanel.Companion.instance().sendPropCollView(RCMixpanel.Event.ITEM_IMPORTED, "Item View",
				"import_type", primKey, Settings.Companion.getUserId(), _viewId);
    }

	/**
	 * The base class inflates nothing; each subclass returns its own layout.
	 */
	protected View getLayoutView(LayoutInflater inflater)
	{
		return null;
	}
}
