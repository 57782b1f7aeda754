/*
 * Shows a document's annotations as a list whose first row is a header with publisher and title,
 * whose second row holds a text filter and sort buttons, and whose later rows each render one
 * annotation. prepareData fetches the document's annotations and stores in _annotIds the ids that
 * match the current filter, sort mode and direction. updateDataFn then tells the adapter to
 * rebuild its rows, so the rows always reflect whatever prepareData stored last. Both prepareData
 * and the adapter read or replace _annotations and _annotIds while holding _annotLocker. Typing in
 * the filter and tapping a sort button change state and call updateData; the delete, copy and
 * navigate buttons in each row are handled by onClick.
 */
package com.renvira.mobile.itemviews;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.ItemAnnotationObject;
import com.renvira.mobile.document.ItemAnnotations;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.pdfviewer.PDFTools;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public class ItemAnnotsView extends ItemBaseView {

	private ItemAnnotations _annotations = null; //must be locked with _annotLocker
	private final Object _annotLocker = new Object(); //locks _annotations and _annotIds
	/**
	 * false means descending; _touchedButtonBy sets it from tag 3 (descending button) or tag 4
	 * (ascending button).
	 */
	private boolean _sortAsc = false;
	/**
	 * Holds the tag of the selected order-by button (0, 1 or 2) and is passed unchanged to
	 * annotationIds. The default 1 selects the button tagged 1, item_comment_orderby_datemod.
	 */
	private int _sortMode = 1;
	/**
	 * prepareData replaces this vector wholesale instead of editing it, and never leaves it null.
	 */
	private Vector<String> _annotIds = new Vector<>(); //must be locked with _annotLocker


	/**
	 * Constructor
	 */
	public ItemAnnotsView() {
		_itemViewType = ITEM_VIEW_TYPE_ANNOTS;
	}

	/**
	 * Returns actual display view
	 */
	protected View getLayoutView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.item_annots_view, null);
	}


	/**
	 * Loads from current document informations
	 */
	@Override
	protected void loadComponents(View v) {

		// Returns before super.loadComponents when there is no document or view, so the base
		// components stay unloaded in that case.
		PdfDocObject doc = _docPtr.doc;
		if (doc == null || v == null)
			return;

		super.loadComponents(v);
		// Every load starts unfiltered, so a filter typed earlier does not carry over.
		_currentSearchAnnot = "";
		ListView lst = v.findViewById(R.id.item_info_annots_list);
		if (lst != null) {
			// The adapter holds no data of its own; it reads _annotIds from this view, and its
			// Context argument is ignored.
			GridItemAdapter alist = new GridItemAdapter(MainActivity.main());
			lst.setAdapter(alist);
			// Stays invisible until setViewBusy(false) shows it.
			lst.setVisibility(View.INVISIBLE);
		}
	}


	/**
	 * Header view
	 */
	private View addHeader() {

		LayoutInflater inflater = MainActivity.main().getLayoutInflater();
		View v = inflater.inflate(R.layout.item_annots_header, null, false);
		// Called on every getView for position 0, so the header is inflated and filled again on
		// each call.
		updatePublisher(v, _docPtr.doc);
		updateTitle(v, _docPtr.doc);
		return v;
	}


	/**
	 * Control categories
	 */
	private View addControls() {

		LayoutInflater inflater = MainActivity.main().getLayoutInflater();
		View v = inflater.inflate(R.layout.item_annots_controls, null, false);

		//Edit text for filtering
		final CustomEditText edit = v.findViewById(R.id.item_comment_filter);
		// The controls row is re-inflated on every getView, so the filter text is restored from
		// the field.
		edit.setText(_currentSearchAnnot);
		edit.addCustomTextWatcher(new CustomEditText.CustomTextWatcher() {

			@Override public void afterTextChanged(Editable s) {}

			@Override public void onFocusChange(View v, boolean hasFocus) {}

			@Override public void onTextCleared() {

				// Clearing the field reloads the unfiltered list right away, with no need to press
				// a keyboard action.
				_currentSearchAnnot = "";
				updateData();
			}
		});


		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// apply the filter on keyboard action or enter key
				if (actionId == EditorInfo.IME_ACTION_DONE ||
						actionId == EditorInfo.IME_ACTION_SEARCH ||
						actionId == EditorInfo.IME_ACTION_GO ||
						actionId == EditorInfo.IME_ACTION_NEXT ||
						(event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					String textFilter = edit.getEditableText().toString();
					// Reloads only when the text really changed; pressing Enter again on the same
					// text does nothing.
					if (!textFilter.equals(_currentSearchAnnot)) {
						_currentSearchAnnot = textFilter;
						updateData();
					}
				}

				// Returning false leaves the action unconsumed, so the keyboard's default
				// behaviour for it still runs.
				return false;
			}
		});


		// Holding the lock keeps _annotations and _annotIds from being replaced between the
		// emptiness checks.
		synchronized (_annotLocker) {

			//order by
			Button btn0 = v.findViewById(R.id.item_comment_orderby_scroll);
			Button btn1 = v.findViewById(R.id.item_comment_orderby_datemod);
			Button btn2 = v.findViewById(R.id.item_comment_orderby_datecreat);
			Button btnDesc = v.findViewById(R.id.item_comment_direction_desc);
			Button btnAsc = v.findViewById(R.id.item_comment_direction_asc);

			View vNo = v.findViewById(R.id.item_comment_annot_no);


			// There are three cases. If annotations exist and some ids match, the sort buttons are
			// active. If annotations exist but none match the filter, only the sort controls are
			// hidden and the filter stays usable. If there are no annotations, everything is
			// hidden and the "no annotations" view is shown.
			if (_annotations != null && !_annotations.empty()) {

				if (_annotIds != null && _annotIds.size() != 0) {

					// The tags 0–4 set below are what _touchedButtonBy decodes; 0–2 become
					// _sortMode.
					btn0.setOnClickListener(_touchedButtonBy);
					btn0.setTag(0);
					// The selected button is black and the others use the RCP colour; for example,
					// with _sortMode 1, btn1 is black and btn0 and btn2 are RCP.
					btn0.setTextColor(_sortMode == 0 ? RCColor.colorFor(RCColor.RENVIRA_COLOR_BLACK) : RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP));

					btn1.setOnClickListener(_touchedButtonBy);
					btn1.setTag(1);
					btn1.setTextColor(_sortMode == 1 ? RCColor.colorFor(RCColor.RENVIRA_COLOR_BLACK) : RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP));

					btn2.setOnClickListener(_touchedButtonBy);
					btn2.setTag(2);
					btn2.setTextColor(_sortMode == 2 ? RCColor.colorFor(RCColor.RENVIRA_COLOR_BLACK) : RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP));

					btnDesc.setOnClickListener(_touchedButtonBy);
					btnDesc.setTag(3);
					btnDesc.setTextColor(_sortAsc ? RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP) : RCColor.colorFor(RCColor.RENVIRA_COLOR_BLACK));

					btnAsc.setOnClickListener(_touchedButtonBy);
					btnAsc.setTag(4);
					btnAsc.setTextColor(!_sortAsc ? RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP) : RCColor.colorFor(RCColor.RENVIRA_COLOR_BLACK));
				} else {
					// The filter edit is not hidden here, so the user can change a filter that
					// matched nothing.
					View vOrdBy = v.findViewById(R.id.item_comment_orderby);
					View vDir = v.findViewById(R.id.item_comment_direction_buttons);
					View vOrd = v.findViewById(R.id.item_comment_orderby_buttons);

					//hide sorting controls
					v.findViewById(R.id.item_comment_direction).setVisibility(View.GONE);
					vOrdBy.setVisibility(View.GONE);
					vDir.setVisibility(View.GONE);
					vOrd.setVisibility(View.GONE);
				}

			} else {
				View vOrdBy = v.findViewById(R.id.item_comment_orderby);
				View vDir = v.findViewById(R.id.item_comment_direction_buttons);
				View vOrd = v.findViewById(R.id.item_comment_orderby_buttons);
				View vAn = v.findViewById(R.id.item_comment_annotations);


				//hide
				v.findViewById(R.id.item_comment_direction).setVisibility(View.GONE);
				vOrdBy.setVisibility(View.GONE);
				vDir.setVisibility(View.GONE);
				vOrd.setVisibility(View.GONE);
				vAn.setVisibility(View.GONE);
				edit.setVisibility(View.GONE);

				//no annotations
				vNo.setVisibility(View.VISIBLE);
			}

		}

		return v;
	}


	/**
	 * Each annotation
	 */
	private View addAnnotation(int p) {

		// Rows 0 and 1 are the header and controls, so list position 2 maps to _annotIds index 0.
		p -= 2;

		synchronized (_annotLocker) {

			// Guards against a position that no longer fits _annotIds, in which case an empty
			// placeholder row is returned.
			if (_annotIds == null || p < 0 || p >= _annotIds.size())
				return Helpers.emptyView(); //should never happen


			// Load object
			String annotId = _annotIds.get(p);
			ItemAnnotationObject annotObj = ItemAnnotationObject.annotationForId(annotId, 0);
			if (annotObj == null)
				return Helpers.emptyView();


			// Are we ready?
			boolean isReady = _docPtr.doc.isMainFileReady();
			// Used as a flag: it stays 1 only for a highlight while dark mode is not 0, and it
			// then gives the icon a black background.
			int opacity = 0;

			String iconName = null;
			String typeName = annotObj.getObjectValue("type");
			if (typeName.equals("highlight")) {
				opacity = 1;
				iconName = "highl2_inverted";
			} else if (typeName.equals("underline")) {
				iconName = "underline_regular";
			} else if (typeName.equals("strikethrough")) {
				iconName = "striket_regular";
			} else if (typeName.equals("note")) {
				iconName = "note_regular";
			} else if (typeName.equals("freehand")) {
				iconName = "freehand_regular";
			}

			if (RCColor.darkMode() == 0)
				opacity = 0;

			// A type not listed above still takes up a row in getCount, but that row is empty.
			if (iconName == null)
				return Helpers.emptyView(); //not supported


			// the view, all fields are always set
			LayoutInflater inflater = MainActivity.main().getLayoutInflater();
			View v = inflater.inflate(R.layout.item_annots_annotation, null, false);

			// load values from annotation object and then set the view items
			String uName = annotObj.getObjectValue("user_name");
			String dateMod = annotObj.getObjectValue("modified");
			// Falls back to the creation date when no modification date is stored.
			if (dateMod == null || dateMod.length() == 0)
				dateMod = annotObj.getObjectValue("created");

			String noteStr = annotObj.getNote(0x0100);
			String desStr = annotObj.getDescription(0x0100);
			String clipData = annotObj.getClipboardData();

			TextView vDes = v.findViewById(R.id.item_comment_annot_desc);
			TextView vNote = v.findViewById(R.id.item_comment_annot_note);
			RCButton vIcon = v.findViewById(R.id.item_comment_annot_icon);
			RCButton vPage = v.findViewById(R.id.item_comment_annot_navigate);
			RCButton vRem = v.findViewById(R.id.item_comment_annot_delete);
			RCButton vClipboard = v.findViewById(R.id.item_comment_annot_clipboard);
			TextView vDate = v.findViewById(R.id.item_comment_annot_modified);
			TextView vName = v.findViewById(R.id.item_comment_annot_name);

			//name
			if (uName != null && uName.length() > 0)
				vName.setText(uName);
			else
				vName.setText("");

			//date time
			if (dateMod != null && dateMod.length() > 0) {
				String autorDate = Helpers.styledDateString(dateMod);
				vDate.setText(autorDate);
				vDate.setVisibility(View.VISIBLE);
			} else {
				vDate.setText("");
				vDate.setVisibility(View.GONE);
			}

			// is remove allowed?
			if (PdfDocManager.defaultManager().isOperationAllowed2("delete_item", "manage_item", annotObj.collectionId, false)) {

				// For delete, userString carries the annotation id; for the clipboard button it
				// carries the text itself, which touchedCopyClipboard copies.
				vRem.userString = annotObj.objectId;
				vRem.setOnClickListener(this);
				RCStyle.styleToolbarButton(vRem, "delete_regular");

				if (clipData != null && clipData.length() > 0) {
					vClipboard.userString = clipData;
					vClipboard.setOnClickListener(this);
					RCStyle.styleToolbarButton(vClipboard, "copy_regular");
				} else {
					vClipboard.setVisibility(View.GONE);
				}
			} else {
				vRem.setVisibility(View.GONE);
				vClipboard.setVisibility(View.GONE);
			}

			//icon
			vIcon.userString = annotObj.objectId;
			vIcon.setOnClickListener(this);


			Integer colorId = annotObj.getObjectValueInt("color_id");
			// A missing color_id falls back to colour id 0.
			int color = PDFTools.annotationColorForId2(colorId != null ? colorId : 0);

			// Colour id 7 always gets the round background drawable; other colours get the black
			// background only when opacity was set.
			if (colorId != null && colorId == 7)
				vIcon.setBackgroundResource(R.drawable.back_round2);
			else if (opacity != 0)
				vIcon.setBackgroundColor(RCColor.plainColorFor(RCColor.RENVIRA_COLOR_BLACK));

			RCStyle.styleButtonWithColor(vIcon, iconName, color);


			// Set texts
			if (desStr != null && desStr.length() > 0)
				vDes.setText(desStr);
			else
				vDes.setText("");
			if (noteStr != null && noteStr.length() > 0)
				vNote.setText(noteStr);
			else
				vNote.setText("");

			//page icon
			if (isReady) {
				vPage.setOnClickListener(this);
				vPage.userString = annotObj.objectId;
				RCStyle.styleButtonWithColor(vPage, "right_regular", RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP));
			} else {
				vPage.setVisibility(View.GONE);
			}

			return v;
		}
	}




	/*
	loads the annotation ids for the current filter and sort order
	*/
	protected void prepareData() {

		super.prepareData();

		if (_docPtr == null || _docPtr.doc == null)
			return;

		synchronized (_annotLocker) {

			// Fetched again on each prepare, so annotation changes show up on the next updateData.
			_annotations = _docPtr.doc.getDocumentAnnots();

			//Set annotation filter?
			String docSha = _docPtr.doc.shaFor(0);
			// Without a document hash, no ids are loaded. If annotations still exist, the controls
			// row then hides only the sort controls.
			if (docSha != null && docSha.length() > 0) {

				// filter the annotations
				String filter = "";
				// %% is a literal percent in String.format, so a search "foo" becomes "%foo%"; an
				// empty search passes "".
				if (_currentSearchAnnot.length() > 0)
					filter = String.format(Locale.ENGLISH, "%%%s%%", _currentSearchAnnot);
				_annotIds = _annotations.annotationIds(docSha, _sortMode, _sortAsc, filter);
				// A null result is turned into an empty vector, so getCount returns 2 and only the
				// header and controls show.
				if (_annotIds == null)
					_annotIds = new Vector<>();
			} else {
				_annotIds = new Vector<>();
			}
		}
	}


	/*
	refreshes the annotation list
	*/
	protected void updateDataFn() {

		super.updateDataFn();

		if (_docPtr == null || _docPtr.doc == null)
			return;

		View v = getView();
		if (v == null)
			return;

		// get list
		ListView lst = v.findViewById(R.id.item_info_annots_list);
		if (lst == null)
			return;

		// notifyDataSetChanged makes the list call getCount and getView again, rebuilding every
		// row from the current _annotIds.
		GridItemAdapter alist = (GridItemAdapter) lst.getAdapter();
		if (alist != null)
			alist.notifyDataSetChanged();
	}


	/*
	list item adapters
	*/
	public class GridItemAdapter extends BaseAdapter {

		public GridItemAdapter(Context context) {
		}

		@Override
		protected void finalize() throws Throwable {

			super.finalize();
		}

		public int getCount() {

			synchronized (_annotLocker) {
				// Returns only the header row if the ids are null; otherwise, for example, 3 ids
				// give 5 rows.
				if (_annotIds == null)
					return 1;

				// we add in the beginning another 2 items: title + category
				return 2 + _annotIds.size();
			}
		}

		public Object getItem(int i) {

			// Rows are built from the position alone, so no item object is needed.
			return null;
		}

		public long getItemId(int i) {

			return i;
		}

		/**
		 * The recycled view argument is ignored, so every call inflates a new row.
		 */
		public View getView(int position, View view, ViewGroup viewGroup) {

			if (_docPtr == null || _docPtr.doc == null)
				return Helpers.emptyView(); //should never happen

			// header view
			if (position == 0) {
				return addHeader();
			} else if (position == 1) {
				return addControls();
			}

			// general view
			return addAnnotation(position);
		}
	}


	/*
	touch methods
	*/
	@Override
	public void onClick(View v) {

		super.onClick(v);

		// Row buttons use this view as their listener, so the button's resource id chooses the
		// action.
		int viewId = v.getId();

		if (viewId == R.id.item_comment_annot_clipboard) {

			touchedCopyClipboard(v);
		} else if (viewId == R.id.item_comment_annot_delete) {

			touchedDelete(v);
		} else if (viewId == R.id.item_comment_annot_icon || viewId == R.id.item_comment_annot_navigate) {

			touchedAnnotNavigate(v);
		}

	}


	private void touchedDelete(View v) {

		if (!(v instanceof RCButton))
			return;
		PdfDocObject doc = _docPtr.doc;
		if (doc == null)
			return;
		RCButton rcb = (RCButton) v;
		if (rcb.userString == null)
			return;

		// mark annotation for delete
		doc.markAnnotationForDelete(rcb.userString);
		doc.clearAnnotsTag();

		// mark document as having annotations changed
		doc.setHasNotes(true);

		// remove cache
		PdfDocManager.defaultManager().removeCachedFiles(doc);

		Notifications.defaultNot().notify("item:updated", doc.objectId, null);
	}

	private void touchedAnnotNavigate(View v) {

		if (!(v instanceof RCButton))
			return;
		PdfDocObject doc = _docPtr.doc;
		if (doc == null)
			return;
		RCButton rcb = (RCButton) v;
		if (rcb.userString == null)
			return;

		// The annotation id is passed to openDocument under the annotFocus key, together with
		// _viewParentId.
		HashMap<String, String> dValues = new HashMap<>();
		dValues.put("annotFocus", rcb.userString);
		doc.openDocument(_viewParentId, dValues);
	}

	private void touchedCopyClipboard(View v) {

		if (!(v instanceof RCButton) || _docPtr.doc == null)
			return;
		RCButton rcb = (RCButton) v;
		if (rcb.userString == null)
			return;

		Helpers.copyToClipboard(rcb.userString);
	}

	private View.OnClickListener _touchedButtonBy = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Object tag = v.getTag();
			if (!(tag instanceof Integer))
				return;

			int myTag = (Integer) tag;
			// Tags 0–2 set the sort mode, 3 sets descending and 4 sets ascending. Any tap reloads,
			// even one that picks the mode already selected.
			if (myTag < 3) {
				_sortMode = myTag;
			} else if (myTag == 3) {
				_sortAsc = false;
			} else if (myTag == 4) {
				_sortAsc = true;
			}

			updateData();
		}
	};


	/*
	sets the view to a busy/free
	*/
	protected void setViewBusy(boolean busy) {

		// The indicator is shown only after 300 ms. If setViewBusy(false) runs first, _doShowBusy
		// is false when the runnable fires, and nothing is shown.
		if (busy) {
			_doShowBusy = true;
			// A no-argument Handler posts to the current thread's Looper, so this must run on a
			// thread that has one, such as the UI thread.
			Handler myHandler = new Handler();
			myHandler.postDelayed(new Runnable() {

				@Override
				public void run() {

					if (isHidden())
						return;
					if (!_doShowBusy)
						return;

					View v = getView();
					if (v != null) {
						CustomSyncIndicatorView busy = v.findViewById(R.id.item_base_busy);
						busy.startAnimate();
						busy.setVisibility(View.VISIBLE);
						v.setEnabled(false);
						v.findViewById(R.id.item_info_annots_list).setVisibility(View.INVISIBLE);
					}
				}
			}, 300); //wait 300 ms before displaying the busy activity
		} else {
			// Clearing busy is also what first makes the list visible after loadComponents hid it.
			_doShowBusy = false;

			if (!isHidden()) {
				View v = getView();
				if (v != null) {
					CustomSyncIndicatorView busyView = v.findViewById(R.id.item_base_busy);
					busyView.stopAnimateNow();
					busyView.setVisibility(View.INVISIBLE);
					v.setEnabled(true);
					v.findViewById(R.id.item_info_annots_list).setVisibility(View.VISIBLE);
				}
			}
		}
	}

}
