/*
 * Lets the user write or edit the text of a PSPDFKit annotation, or of a new free note when none
 * is given, and pick its colour from a palette. show records the annotation, its bounding box and
 * the read-only flag that loadComponents, setupButtonColors and saveNote later read.
 * loadComponents fills the text field, styles the copy, paste and delete buttons and builds the
 * colour row through setupButtonColors. Colour taps go through onColorChange, which updates the
 * annotation and the stored default colour, then rebuilds the row. saveNote compares the text with
 * _originalContent, so the save on a close tap followed by the save on dismissal writes a given
 * text only once.
 */
package com.renvira.mobile.pdfcontrols;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.annotations.StrikeOutAnnotation;
import com.pspdfkit.annotations.UnderlineAnnotation;
import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.pdfviewer.PDFTools;
import com.renvira.mobile.pdfviewer.PdfReaderView;
import com.renvira.mobile.popups.BasePopupView;

import java.util.Vector;

/**
 * Popup for editing a note's text and colour. Text is saved when the close text is tapped and
 * again on every dismissal other than a delete.
 */
public class PdfAddNoteMenuView extends BasePopupView implements View.OnClickListener
{
	private PdfReaderView	_pdfview;
	EditText				_editNote = null;
	private Annotation		_annotation;
	/**
	 * 3 is the type value this file uses for a new free note, matching the default colour and
	 * palette used when no annotation is given.
	 */
	int						_annotType = -1;
	private boolean			_readOnly;
	/**
	 * Only the first two values, x and y, are read, as the anchor for a new free note.
	 */
	private float[]			_bbox;
	/**
	 * Text last written to the annotation; saveNote returns without writing while the field still
	 * matches it.
	 */
	private String			_originalContent;
	/**
	 * Side length in pixels of each colour button, taken from the toolbar annotation icon
	 * dimension.
	 */
	private int 			_buttonWHPx = 0;
	/**
	 * Set by delete so onPopupDismissed does not save the text back.
	 */
	private boolean			_deleted = false;

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void show(PdfReaderView pdfView, Annotation annotation, float[] bbox, boolean readOnly )
	{
		try
		{
			_readOnly = readOnly;
			// Reset on each show so a delete during an earlier showing doesn't suppress saving in
			// this one.
			_deleted = false;
			_pdfview = pdfView;
			_bbox = bbox;
			_annotation = annotation;
			_buttonWHPx = (int) MainActivity.main().getResources().getDimension(R.dimen.toolbar_annicon_wh);
			if(_annotation != null)
				_originalContent = _annotation.getContents();

			if (_annotation == null)
				_annotType = 3;
			else
				_annotType = PDFTools.getAnnotTypeInt(_annotation);

			show(null, 0, R.layout.pdf_add_note_menu);
		}
		catch (Exception e)
		{
			MainActivity.sentryError(e);
		}
	}

	@Override
	public void onClick(View v)
	{
		try
		{
			int id = v.getId();

			// Saving here and again on dismissal writes only once, because saveNote returns early
			// once the text matches _originalContent.
			if (id == R.id.selected_add_note_parent || id == R.id.selected_add_note_close_text)
			{
				saveNote();
				_pdfview.hideMenus();
			}
			else if (id == R.id.selected_add_note_del)
			{
				onTouchedDel();
			}
			else if (id == R.id.selected_add_note_copy)
			{
				onTouchedCopy();
			}
			else if (id == R.id.selected_add_note_paste)
			{
				onTouchedPaste();
			}
		}
		catch (Exception e)
		{
			MainActivity.sentryError(e);
		}
	}

	@Override
	protected void loadComponents(View contentView)
	{
		RCStyle.stylePdfPopup(contentView);

		RCButton del = contentView.findViewById(R.id.selected_add_note_del);
		RCStyle.styleToolbarButton(del, "delete_regular");
		del.setOnClickListener(this);

		RCButton copy = contentView.findViewById(R.id.selected_add_note_copy);
		RCStyle.styleToolbarButton(copy, "copy_regular");
		copy.setOnClickListener(this);

		RCButton paste = contentView.findViewById(R.id.selected_add_note_paste);
		RCStyle.styleToolbarButton(paste, "paste_regular");
		paste.setOnClickListener(this);
		if(_readOnly == true) {
			// INVISIBLE keeps the delete button's layout space in read-only mode.
			del.setVisibility(View.INVISIBLE);
		}

		View parent = contentView.findViewById(R.id.selected_add_note_close_text);
		parent.setClickable(true);
		parent.setOnClickListener(this);

		TextView closer = contentView.findViewById(R.id.selected_add_note_close_text);
		closer.setTypeface(Helpers.getFont(7));

		EditText editText = contentView.findViewById(R.id.selected_add_note_edit);
		editText.setTypeface(Helpers.getFont(7));
		_editNote = editText;

		if(_annotation != null) {
			String content = _annotation.getContents();
			if(content != null)
				_editNote.setText(content);
		}

		editText.setTypeface(Helpers.getFont(7));

		if(_readOnly == true) {
			editText.setEnabled(false);
		}
		else {
			// Only an editable note takes focus and raises the keyboard.
			editText.requestFocus();
			showKeyboard();
		}

		if(_annotation == null) {
			// A new note starts with the stored default colour for free notes.
			setupButtonColors(contentView, Settings.Companion.getDefaultColorFor(3));
		}
		else {
			int id = PDFTools.annotationColorIdFrom(_annotation.getColor());
			setupButtonColors(contentView, id);
		}

		super.loadComponents(contentView);
	}

	private void setupButtonColors(View contentView, int color)
	{
		Vector<Integer> colors;
		// The palette follows the annotation class: highlight uses set 0, underline 1, strike-out
		// 2, and any other annotation or none uses set 3.
		if(_annotation != null) {
			if (_annotation instanceof HighlightAnnotation)
				colors = PDFTools.annotationColors(0);
			else if (_annotation instanceof StrikeOutAnnotation)
				colors = PDFTools.annotationColors(2);
			else if (_annotation instanceof UnderlineAnnotation)
				colors = PDFTools.annotationColors(1);
			else
				colors = PDFTools.annotationColors(3);
		}
		else {
			colors = PDFTools.annotationColors(3);
		}

		LinearLayout thelist = contentView.findViewById(R.id.selected_add_note_colors);

		// Cleared first because onColorChange calls this again to redraw the row.
		thelist.removeAllViews();

		LayoutInflater inflater = MainActivity.main().getLayoutInflater();
		// An existing annotation's own colour overrides the passed id, so once onColorChange has
		// set it, the new colour is the one marked.
		if(_annotation != null) {
			int acolor = _annotation.getColor();
			color = PDFTools.annotationColorIdFrom(acolor);
		}

		for (int i = 0; i < colors.size(); i++)
		{
			RCButton button =  (RCButton)inflater.inflate(R.layout.rc_button, null, false);
			button.setLayoutParams(new RelativeLayout.LayoutParams(_buttonWHPx,_buttonWHPx));

			// Copied into locals so each listener captures its own button's index.
			int colorindex = i;
			Vector annotColorsVal = colors;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onColorChange((Integer)annotColorsVal.get(colorindex));
				}
			});

			int colorVal = colors.get(i);
			int[] colorRGB = PDFTools.annotationColorForId(colorVal);
			boolean selected = colorVal == color ? true : false;

			RCStyle.styleAnnotationButton(button, "circle_solid", colorRGB, "circle_regular", RCColor.colorFor(RCColor.RENVIRA_COLOR_GRAY));
			// The selected colour is marked by a gray background behind its circle; the others
			// stay transparent.
			button.setBackgroundColor(selected ? RCColor.colorFor(RCColor.RENVIRA_COLOR_GRAY) : Color.TRANSPARENT);
			thelist.addView(button);
		}

	}

	private void onTouchedDel()
	{
		// Set before hiding so that onPopupDismissed, if it runs, skips saveNote.
		_deleted = true;
		if (_annotation == null)
		{
			_pdfview.hideMenus();
		}
		else
		{
			_pdfview.doAnnotationRemove(_annotation);
			_pdfview.hideMenus();
		}
	}

	private void onTouchedCopy()
	{
		if(_editNote == null)
			return;
		
		// Copies the whole note text, not just a selected range.
		String selected = _editNote.getEditableText().toString();
		if(selected != null) {
			Helpers.copyToClipboard(selected);
		}

	}

	private void onTouchedPaste()
	{
		if(_editNote == null || _readOnly)
			return;

		String data = Helpers.stringFromClipboard();
		Editable text = _editNote.getText();
		// Inserts at the selection start without replacing any selected text.
		int start = _editNote.getSelectionStart();
		text.insert(start, data);
	}

	public void saveNote()
	{
		try
		{
			String txt = _editNote.getEditableText().toString();
			if(txt == null)
				return;

			//didnt change
			if(_originalContent != null && _originalContent.equals(txt) == true)
				return;

			//is new
			boolean isNew = _annotation == null;

			//create new one
			if(_annotation == null && txt.length() > 0)
			{
				// A new note is created only for non-empty text, at the bounding box's x and y on
				// the current page, in the default free-note colour.
				int color = Settings.Companion.getDefaultColorFor(3);
				int pageNum = _pdfview.getPDFFragment().getPageIndex();
				PointF range = new PointF(_bbox[0], _bbox[1]);
				_annotation = _pdfview.doAnnotationAddFreeNote(range, pageNum, color, txt, true);
			}

			// editing existing one
			if(_editNote != null && _annotation != null && isNew == false) {

					// recordCommand and endRecord bracket the content change and update for this
					// annotation in the undo history.
					_pdfview.clearSelection();
					_pdfview.undoRedo().recordCommand(3, _annotation);
					_annotation.setContents(txt);
					_pdfview.doAnnotationUpdate(_annotation);
					_pdfview.undoRedo().endRecord(_annotation);

			}
			// Stored after either branch so a later call with the same text returns early.
			_originalContent = txt;
		}
		catch (Exception e)
		{
			MainActivity.sentryError(e);
		}
	}

	public void showKeyboard()
	{
		InputMethodManager inputMethodManager = (InputMethodManager) MainActivity.main().getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public void hideKeyboard()
	{
		InputMethodManager inputMethodManager = (InputMethodManager) MainActivity.main().getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null)
		{
			View focusedView = MainActivity.main().getCurrentFocus();
			if (focusedView != null)
			{
				// Focus is cleared only from a view still attached to a window; the keyboard is
				// then hidden with the activity decor view's token, whichever view held focus.
				if (focusedView.getWindowToken() != null)
				{
					focusedView.clearFocus();
				}
			}
			inputMethodManager.hideSoftInputFromWindow(MainActivity.main().getWindow().getDecorView().getWindowToken(), 0);
		}
	}

	private void onColorChange(Integer color)
	{
		// Nothing to redraw once the popup is gone.
		if(_popup == null)
			return;

		View contentView = _popup.getContentView();
		// The colour row is looked up inside the base popup container of the shown content.
		View v = contentView.findViewById(R.id.base_popup_container);

		if(_annotation != null) {
			// The chosen colour becomes the stored default for this annotation's type, is applied
			// as RGB, and is pushed to the fragment and to the reader's annotation data.
			Settings.Companion.setDefaultColorFor(PDFTools.getAnnotTypeInt(_annotation), color);
			int[] colors = PDFTools.annotationColorForId(color);
			_annotation.setColor(Color.rgb(colors[0], colors[1], colors[2]));
			_pdfview.getPDFFragment().notifyAnnotationHasChanged(_annotation);
			_pdfview.updateAnnotationData(_annotation);

			setupButtonColors(v, color);

		}
		else {
			// Without an annotation only the free-note default changes; saveNote reads it when it
			// creates the note.
			Settings.Companion.setDefaultColorFor(3, color);
			setupButtonColors(v, color);
		}
	}

	@Override
	protected RectF preferredContentSizePx()
	{
		// Spans the full screen width; the height slot carries the WRAP_CONTENT constant rather
		// than a pixel size.
		return new RectF(0,0, _screenWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onPopupDismissed()
	{
		// Saves before the base dismissal, on every way the popup closes except a delete.
		if(!_deleted)
			saveNote();
		super.onPopupDismissed();
	}

}
