/*
 * Implements a vertical PDF annotation toolbar whose tool buttons are thrown away and rebuilt
 * whenever the selected annotation mode changes. create() binds the toolbar found in a parent
 * layout to a PdfReaderView, restoring the mode saved under "annmode". Each tool tap toggles
 * _annotationMode, tells the reader view through changeAnnotationMode and then calls
 * configureLayout to rebuild the buttons. The color, line width and opacity buttons open popups
 * held in _colorsView and _sliderView, placed beside the tapped button; removeAdditionalTools
 * closes both and clears their button highlights. Slider and color choices are written to Settings
 * and passed to the reader view, and undo and redo go to the reader's undo manager.
 */
package com.renvira.mobile.pdfcontrols;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.misc.HelpOverlay;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.pdfviewer.PDFTools;
import com.renvira.mobile.pdfviewer.PdfReaderView;

import java.util.Vector;

/**
 * Tool state is kept in the private fields declared further down, which are shared by every
 * builder, tap handler and popup method below.
 */
public class PdfAnnotationToolbar extends RelativeLayout implements View.OnClickListener {

	public PdfAnnotationToolbar(Context context) {
		super(context);
	}
	
	public PdfAnnotationToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    public PdfAnnotationToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    /**
     * Returns null when the container id is not found under parent. The found view is cast to this
     * class, so the layout must declare that id with this type. The button size is kept in pixels
     * for layout params and in dp for the heights returned by the button adders.
     */
    public static PdfAnnotationToolbar create(ViewGroup parent, PdfReaderView pdfview)
    {    	
   		View v;

    	if ((v = parent.findViewById(R.id.pdfview_annotation_toolbar_cont)) == null)
    		return null;
    	
    	RCStyle.stylePdfPopup(v);
    	
    	PdfAnnotationToolbar toolbar = (PdfAnnotationToolbar)v;    	
    	// A missing setting yields -1, so the toolbar starts with no tool selected.
    	toolbar._annotationMode = Settings.Companion.getUserInt("annmode", -1, null, false);
    	toolbar._pdfview = pdfview;
    	toolbar._buttonWHPx =  (int)MainActivity.context().getResources().getDimension(R.dimen.toolbar_annicon_wh);
    	toolbar._buttonWHDp = Helpers.convertPixelsToDp(toolbar._buttonWHPx);

		// Both popups are looked up in parent rather than inside the toolbar, so either can be
		// null; each popup method checks for that before using them.
		toolbar._colorsView = (RelativeLayout) parent.findViewById(R.id.pdf_annotation_color_cont);
		toolbar._sliderView = (RelativeLayout) parent.findViewById(R.id.pdf_annotation_slider_cont);
		
    	return toolbar;
    }
	/**
	 * Showing re-applies the current mode and rebuilds the buttons. Hiding closes the popups and
	 * resets the mode to -1.
	 */
	public void setVisible(boolean visible, boolean animated)
	{
		if (visible)
		{
			setupAnnotationMode();
			setVisibility(VISIBLE);
			
			// Show help overlay if needed
			if (HelpOverlay.defaultOverlay().enabled("annot"))
			{
				// The Handler is bound to the calling thread's looper, and the overlay is shown
				// 200 ms after the toolbar has been made visible.
				Handler handler = new Handler();  
				handler.postDelayed(new Runnable() {
			        @Override
			        public void run() {
			        	HelpOverlay.defaultOverlay().showCurrent(false);
			        }
			    }, 200);
			}
		}
		else
		{
			// Deselect all annotation tools
			removeAdditionalTools();			
			// After hiding, the next setVisible(true) starts with no tool selected, because this
			// value is reset but not saved back to "annmode".
			_annotationMode = -1;
			_pdfview.changeAnnotationMode(_annotationMode, false);
			setVisibility(GONE);
		}
	}

	/**
	 * The viewer is told the mode first, and then the buttons are rebuilt so the selected styling
	 * matches _annotationMode.
	 */
	private void setupAnnotationMode()
	{
		_pdfview.changeAnnotationMode(_annotationMode, true);
		this.configureLayout();
	}
	
	
	
	/**
	 * Configure buttons depending on annotation mode.
	 * Modes: -1 none, 0 highlight, 1 underline, 2 strikethrough, 3 note, 4 freehand.
	 */
    private void configureLayout()
    {
    	MainActivity main = MainActivity.main();
    	LinearLayout buttonsLayout = (LinearLayout)findViewById(R.id.pdfview_annotation_toolbar_buttons);
    	LayoutInflater l = main.getLayoutInflater(); 
    	
    	// Every call rebuilds from nothing. Without clearing, each mode change would append a
    	// second set of buttons.
    	buttonsLayout.removeAllViews();
    	
    	// Remove popups, if any
    	removeAdditionalTools();
    	
    	// Each add* helper returns the height it contributes, and these returns are summed here
    	// during the rebuild.
    	_buttonsHeight = 0;
    	
    	// Add base tools
    	_buttonsHeight += addSpacer(l, buttonsLayout); 
    	_buttonsHeight += addButtonHighlight(l, buttonsLayout);
    	_buttonsHeight += addSpacer(l, buttonsLayout);
    	_buttonsHeight += addButtonUnderline(l, buttonsLayout);
    	_buttonsHeight += addSpacer(l, buttonsLayout);
    	_buttonsHeight += addButtonStrikeout(l, buttonsLayout);
    	_buttonsHeight += addSpacer(l, buttonsLayout);
    	_buttonsHeight += addButtonFreehand(l, buttonsLayout);
    	_buttonsHeight += addSpacer(l, buttonsLayout);
    	_buttonsHeight += addButtonNote(l, buttonsLayout);
    	_buttonsHeight += addSpacer(l, buttonsLayout);
    	_buttonsHeight += addSeparator(l, buttonsLayout);
    	_buttonsHeight += addSpacer(l, buttonsLayout);

  
    	
    	// Add additional tools depending on selected annotation mode
    	if (_annotationMode == 0 || _annotationMode == 1 || _annotationMode == 2)
    	{
    		// Modes 0, 1 and 2 get only a color button. Mode 4 gets color, line width and opacity,
    		// with spacers between them. Any other mode except -1 (per the mode list above, 3,
    		// note) gets color. For -1 no extra tool is added.
    		_buttonsHeight += addButtonColor(l, buttonsLayout);
    	}
    	else if (_annotationMode == 4)
    	{
    		_buttonsHeight += addButtonColor(l, buttonsLayout);
    		_buttonsHeight += addSpacer(l, buttonsLayout);
    		_buttonsHeight += addButtonLineW(l, buttonsLayout);
    		_buttonsHeight += addSpacer(l, buttonsLayout);
    		_buttonsHeight += addButtonOpacity(l, buttonsLayout);   		
    	}
    	else if (_annotationMode != -1)
    	{
    		_buttonsHeight += addButtonColor(l, buttonsLayout);
    	}
    	
    	// Both flags start true and are not changed in this class, so the separator, undo and redo
    	// buttons are normally present.
    	if (_hasUndo || _hasRedo)
    		_buttonsHeight += addSeparator(l, buttonsLayout);
    	
    	if (_hasUndo)
    		_buttonsHeight += addButtonUndo(l, buttonsLayout);
    	
    	if (_hasRedo)
    		_buttonsHeight += addButtonRedo(l, buttonsLayout);
    	
    	_buttonsHeight += addSpacer(l, buttonsLayout);
    	
    	// The freshly filled buttons layout is passed as the search root, so the new undo and redo
    	// buttons are found and enabled or dimmed right away.
    	updateUndoRedoState(buttonsLayout);
    }

	/**
	 * Each button adder inflates rc_button, sizes it to a square of _buttonWHPx pixels and sets a
	 * fixed id so later findViewById calls can locate it. It returns the size in dp.
	 */
	private float addButtonUndo(LayoutInflater l, LinearLayout buttonsLayout) 
	{
		RCButton btn = (RCButton)l.inflate(R.layout.rc_button, null, false); 
		btn.setLayoutParams(new LayoutParams((int)_buttonWHPx, (int)_buttonWHPx));    				
		btn.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { touchedUndo(); } });       				
		btn.setId(R.id.pdfview_annotation_toolbar_button_undo);
		RCStyle.styleAnnotationButton(btn, "undo_regular", false);
		buttonsLayout.addView(btn);
		
		return _buttonWHDp;
	}
	private float addButtonRedo(LayoutInflater l, LinearLayout buttonsLayout) 
	{
		RCButton btn = (RCButton)l.inflate(R.layout.rc_button, null, false); 
		btn.setLayoutParams(new LayoutParams((int)_buttonWHPx, (int)_buttonWHPx));    				
		btn.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { touchedRedo(); } });       				
		btn.setId(R.id.pdfview_annotation_toolbar_button_redo);
		RCStyle.styleAnnotationButton(btn, "redo_regular", false);
		buttonsLayout.addView(btn);
		
		return _buttonWHDp;
	}
	/**
	 * On phones nothing is added and 0 is returned. On tablets a full-width gap 2 dp tall is
	 * added, and its height in pixels is returned.
	 */
	private float addSpacer(LayoutInflater l, LinearLayout buttonsLayout) 
	{
		if (!MainActivity.isTablet)
			return 0;
		
    	float height = Helpers.convertDpToPixel(MainActivity.isTablet?2:3);
    	
		View v = new View(MainActivity.main());
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(height)));
		buttonsLayout.addView(v);				
		
		return height;
	}
	/**
	 * The separator view is added on every device, but the reported height is 10 dp in pixels on
	 * tablets and 0 on phones.
	 */
	private float addSeparator(LayoutInflater l, LinearLayout buttonsLayout) 
	{
	   	buttonsLayout.addView(l.inflate(R.layout.item_separator, null, false));
	   	return Helpers.convertDpToPixel(MainActivity.isTablet?10:0);
	}
	/**
	 * Closes both popups and clears the slider ownership flags. It then resets the backgrounds of
	 * the opacity, width and color buttons to colorFor(0). Lookups return null for buttons the
	 * current mode did not add, hence the checks.
	 */
	private void removeAdditionalTools()
	{
		if (_colorsView != null)
			_colorsView.setVisibility(GONE);
		// The flags are only cleared when the slider popup exists. When it is null the flags
		// cannot have been set, because the slider handlers return early.
		if (_sliderView != null) { _sliderView.setVisibility(GONE); _linewActive = false; _opacityActive = false; }
		
    	RCButton btn = (RCButton)findViewById(R.id.pdfview_annotation_toolbar_button_opacity);
    	if (btn != null)
    		btn.setBackgroundColor(RCColor.colorFor(0));
    	
    	btn = (RCButton)findViewById(R.id.pdfview_annotation_toolbar_button_width);
    	if (btn != null)
    		btn.setBackgroundColor(RCColor.colorFor(0));		
		
    	btn = (RCButton)findViewById(R.id.pdfview_annotation_toolbar_button_colors);
    	if (btn != null)
    		btn.setBackgroundColor(RCColor.colorFor(0));
	}
	
	private float addButtonHighlight(LayoutInflater l, LinearLayout buttonsLayout) 
	{
		RCButton btn = (RCButton)l.inflate(R.layout.rc_button, null, false); 
		btn.setLayoutParams(new LayoutParams((int)_buttonWHPx, (int)_buttonWHPx));    				
		btn.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { touchedHighlight(); } });       				
		btn.setId(R.id.pdfview_annotation_toolbar_button_highlight);
		// The last argument selects the active styling, so only the button for the current mode is
		// highlighted.
		RCStyle.styleAnnotationButton(btn, "highl_regular", (_annotationMode == 0));
		buttonsLayout.addView(btn);
		
		return _buttonWHDp;
	}
	private float addButtonUnderline(LayoutInflater l, LinearLayout buttonsLayout) 
	{
		RCButton btn = (RCButton)l.inflate(R.layout.rc_button, null, false); 
		btn.setLayoutParams(new LayoutParams((int)_buttonWHPx, (int)_buttonWHPx));    				
		btn.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { touchedUnderline(); } });       				
		btn.setId(R.id.pdfview_annotation_toolbar_button_underline);
		RCStyle.styleAnnotationButton(btn, "underline_regular", (_annotationMode == 1));
		buttonsLayout.addView(btn);
		
		return _buttonWHDp;
	}
	private float addButtonStrikeout(LayoutInflater l, LinearLayout buttonsLayout) 
	{
		RCButton btn = (RCButton)l.inflate(R.layout.rc_button, null, false); 
		btn.setLayoutParams(new LayoutParams((int)_buttonWHPx, (int)_buttonWHPx));    				
		btn.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { touchedStrikeThrough(); } });       				
		btn.setId(R.id.pdfview_annotation_toolbar_button_strikeout);
		RCStyle.styleAnnotationButton(btn, "striket_regular", (_annotationMode == 2));
		buttonsLayout.addView(btn);
		
		return _buttonWHDp;
	}
	private float addButtonFreehand(LayoutInflater l, LinearLayout buttonsLayout) 
	{
		RCButton btn = (RCButton)l.inflate(R.layout.rc_button, null, false); 
		btn.setLayoutParams(new LayoutParams((int)_buttonWHPx, (int)_buttonWHPx));    				
		btn.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { touchedFreeHand(); } });       				
		btn.setId(R.id.pdfview_annotation_toolbar_button_freedraw);
		RCStyle.styleAnnotationButton(btn, "freehand_regular", (_annotationMode == 4));
		buttonsLayout.addView(btn);
		
		return _buttonWHDp;
	}
	private float addButtonNote(LayoutInflater l, LinearLayout buttonsLayout) 
	{
		RCButton btn = (RCButton)l.inflate(R.layout.rc_button, null, false); 
		btn.setLayoutParams(new LayoutParams((int)_buttonWHPx, (int)_buttonWHPx));    				
		btn.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { touchedFreeNote(); } });       				
		btn.setId(R.id.pdfview_annotation_toolbar_button_freenote);
		RCStyle.styleAnnotationButton(btn, "stickynote_regular", (_annotationMode == 3));
		buttonsLayout.addView(btn);
		
		return _buttonWHDp;
	}
	private float addButtonColor(LayoutInflater l, LinearLayout buttonsLayout) 
	{
		RCButton btn = (RCButton)l.inflate(R.layout.rc_button, null, false); 
		btn.setLayoutParams(new LayoutParams((int)_buttonWHPx, (int)_buttonWHPx));    				
		btn.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { touchedShowColor(btn); } });       				
		// The button shows the stored default color for the current mode, with a gray outline.
		int colorId = Settings.Companion.getDefaultColorFor(_annotationMode);
		RCStyle.styleAnnotationButton(btn, "circle_solid", PDFTools.annotationColorForId2(colorId), "circle_regular", RCColor.colorFor(RCColor.RENVIRA_COLOR_GRAY));
		buttonsLayout.addView(btn);	
		btn.setId(R.id.pdfview_annotation_toolbar_button_colors);
		int inset = (int)RCStyle.insetForAnnotButton(false);
		// Color id 7 gets an extra color circle drawn on top, sized from the dp button size and
		// the regular annotation inset.
		if (colorId == 7)
			btn.addColorCircle((int)_buttonWHDp, inset);
		
		return _buttonWHDp;
	}
	private float addButtonLineW(LayoutInflater l, LinearLayout buttonsLayout) 
	{
		RCButton btn = (RCButton)l.inflate(R.layout.rc_button, null, false); 
		btn.setLayoutParams(new LayoutParams((int)_buttonWHPx, (int)_buttonWHPx));    				
		btn.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { touchedShowLineW(btn); } });       				
		btn.setId(R.id.pdfview_annotation_toolbar_button_width);
		RCStyle.styleAnnotationButton(btn, "linew_regular");
		buttonsLayout.addView(btn);
		
		return _buttonWHDp;
	}
	private float addButtonOpacity(LayoutInflater l, LinearLayout buttonsLayout) 
	{
		RCButton btn = (RCButton)l.inflate(R.layout.rc_button, null, false); 
		btn.setLayoutParams(new LayoutParams((int)_buttonWHPx, (int)_buttonWHPx));    				
		btn.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { touchedShowOpacity(btn); } });       				
		btn.setId(R.id.pdfview_annotation_toolbar_button_opacity);
		RCStyle.styleAnnotationButton(btn, "opacity_solid");
		buttonsLayout.addView(btn);
		
		return _buttonWHDp;
	}
	
    @Override
    public void onClick(View v) 
    {
        v.getId();
    }
    /**
     * Tapping the active tool deselects it, and tapping another one switches to it. Example: with
     * mode 2, a tap here sets 0; a second tap sets -1. The same pattern holds for the four
     * handlers below.
     */
    private void touchedHighlight()
    {
		if (_annotationMode == 0)
			_annotationMode = -1;
		else
			_annotationMode = 0;
		
		setupAnnotationMode();
    }
    
    private void touchedUnderline()
    {
		if (_annotationMode == 1)
			_annotationMode = -1;
		else
			_annotationMode = 1;
		
		setupAnnotationMode();
    }
    
    private void touchedStrikeThrough()
    {
    	if (_annotationMode == 2)
    		_annotationMode = -1;
    	else
    		_annotationMode = 2;
    	
		setupAnnotationMode();
    }
    
    private void touchedFreeNote()
    {
		if (_annotationMode == 3)
			_annotationMode = -1;
		else
			_annotationMode = 3;

		setupAnnotationMode();
    }
    
    private void touchedFreeHand()
    {
		if (_annotationMode == 4)
			_annotationMode = -1;
		else
			_annotationMode = 4;

		setupAnnotationMode();    	
    }
    
    /**
     * A second tap on the color button closes the popup. If the shared slider is open for width or
     * opacity, it is closed first so only one popup shows.
     */
    private void touchedShowColor(RCButton btn)
    {
    	// Color place
    	if (_colorsView == null)
    		return;
    	
    	if (_colorsView.getVisibility() != GONE)
    	{
    		removeAdditionalTools();
    		return;
    	}
    	
    	if (_linewActive || _opacityActive)
    	{
    		removeAdditionalTools();
    	}
    	
    	float mh = MainActivity.context().getResources().getDimension(R.dimen.pdfview_annot_menu_top);
    	// Places the popup two button widths to the right of the button and lower by the menu top
    	// offset. Example: at density 1 with a 40 dp button at x 10 px, x becomes 10 + 80 = 90 dp.
    	float x = Helpers.convertPixelsToDp(btn.getX()) + _buttonWHDp * 2;
    	float y = Helpers.convertPixelsToDp(btn.getY() + mh);
    	showToolsColor(x, y);
    	// Marks the button as open. removeAdditionalTools resets this background when the popup
    	// closes.
    	btn.setBackgroundColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP));
    }

    private RelativeLayout _colorsView = null;
    /**
     * One slider popup serves both line width and opacity. _linewActive and _opacityActive record
     * which of them currently owns it.
     */
    private RelativeLayout _sliderView = null;
    private boolean _opacityActive = false, _linewActive = false;
    /**
     * Decide whether configureLayout adds the undo and redo buttons and whether
     * updateUndoRedoState touches them.
     */
    private boolean _hasUndo = true;
    private boolean _hasRedo = true;

	/**
	 * Running total of the heights returned by the add* helpers, reset at the start of each
	 * configureLayout.
	 */
	private float _buttonsHeight = 0;
	private float _buttonWHPx = 0;
	private float _buttonWHDp = 0;
	/**
	 * -1 none, 0 highlight, 1 underline, 2 strikethrough, 3 note, 4 freehand, matching the checks
	 * in configureLayout and the tap handlers.
	 */
	private int _annotationMode;
	private boolean _freedrawMode;
	private PdfReaderView _pdfview;
    
 
	/**
	 * Positions the color popup from dp coordinates converted back to pixel margins. It then fills
	 * it with one button per color id that PDFTools lists for the current mode.
	 */
	private void showToolsColor(float x, float y)
	{
		if (_colorsView == null)
			return;

		_colorsView.setVisibility(VISIBLE);
		LayoutParams p = (LayoutParams)_colorsView.getLayoutParams();	
		p.setMargins((int)Helpers.convertDpToPixel(x), (int)Helpers.convertDpToPixel(y), 0, 0);
		_colorsView.setLayoutParams(p);
		
		// Add buttons
    	LinearLayout buttonsLayout = (LinearLayout)_colorsView.findViewById(R.id.pdf_annotation_color_buttons);
    	// The popup is refilled on each opening, so its buttons always match the current mode's
    	// color list.
    	buttonsLayout.removeAllViews();
    	
    	final Vector<Integer> annotationColorIds = PDFTools.annotationColors(_annotationMode);
    	int activeColor = Settings.Companion.getDefaultColorFor(_annotationMode);
    	MainActivity main = MainActivity.main();
    	LayoutInflater l = main.getLayoutInflater();
    	int inset = (int)main.getResources().getDimension(R.dimen.toolbar_item_inset);

		for (int k=0; k <annotationColorIds.size(); k++) 
		{
	    	RCButton btn = (RCButton)l.inflate(R.layout.rc_button, null, false);
	       	btn.setLayoutParams(new LayoutParams((int)_buttonWHPx, (int)_buttonWHPx));
	       	// The listener captures the list index, not the color id. touchedButtonColor fetches
	       	// the list again for the same mode and maps the index back to an id.
	       	final int kk = k;
	       	btn.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { touchedButtonColor(kk); } });       				
	       	
	       	int colorId = annotationColorIds.get(k);
	       	int colorInt = PDFTools.annotationColorForId2(colorId);
	    	btn.setImagePadding(inset);	       
	    	btn.tintedWithColor(colorInt, "circle_solid", "circle_regular", RCColor.colorFor(RCColor.RENVIRA_COLOR_GRAY));
	    	if (colorId== 7)
				btn.addColorCircle((int)_buttonWHPx, inset);
	       	
	       	// Only the stored default color gets the gray background, marking it as the current
	       	// choice.
	       	if (colorId == activeColor)
	       		btn.setBackgroundResource(R.drawable.rcbutton_back_gray);
	       	else
	       		btn.setBackgroundResource(0);
	       	
	    	buttonsLayout.addView(btn);
		}
	}
	
	
	/**
	 * Saves the picked color as the mode's default and re-sends the mode to the viewer with false.
	 * It then closes the popup and rebuilds so the color button shows the new color.
	 */
	private void touchedButtonColor(int itemIndex)
	{
		final Vector<Integer> annotationColorIds = PDFTools.annotationColors(_annotationMode);	
		int colorId = annotationColorIds.get(itemIndex).intValue();    	
		Settings.Companion.setDefaultColorFor(_annotationMode, colorId);
		_pdfview.changeAnnotationMode(_annotationMode, false);
		removeAdditionalTools();
		configureLayout();    	
	}

	
	/**
	 * A second tap on the width button closes the slider. Otherwise any open popup is closed
	 * first, because the slider is shared with opacity, and then width takes ownership.
	 */
	private void touchedShowLineW(RCButton btn)
	{
		if (_sliderView == null)
			return;
		if (_linewActive)
		{
			removeAdditionalTools();
			return;
		}
		
		removeAdditionalTools();
		_linewActive = true;
		
    	float mh = MainActivity.context().getResources().getDimension(R.dimen.pdfview_annot_menu_top);
    	float x = Helpers.convertPixelsToDp(btn.getX()) + _buttonWHDp * 2;
    	float y = Helpers.convertPixelsToDp(btn.getY() + mh);
		
    	showToolsLineW(x, y);
    	
    	btn.setBackgroundColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP));
	}
	/**
	 * Works like touchedShowLineW, but the shared slider is claimed for opacity.
	 */
	private void touchedShowOpacity(RCButton btn)
	{
		if (_sliderView == null)
			return;
		if (_opacityActive)
		{
			removeAdditionalTools();
			return;
		}
		
		removeAdditionalTools();
		_opacityActive = true;
		
    	float mh = MainActivity.context().getResources().getDimension(R.dimen.pdfview_annot_menu_top);
    	float x = Helpers.convertPixelsToDp(btn.getX()) + _buttonWHDp * 2;
    	float y = Helpers.convertPixelsToDp(btn.getY() + mh);		
    	showToolsOpacity(x, y);    	
    	btn.setBackgroundColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP));
	}

	private void showToolsLineW(float x, float y)
	{
		MainActivity.main();	
		if (_sliderView == null)
			return; 
		_sliderView.setVisibility(VISIBLE);
		LayoutParams p = (LayoutParams)_sliderView.getLayoutParams();	
		p.setMargins((int)Helpers.convertDpToPixel(x), (int)Helpers.convertDpToPixel(y), 0, 0);
		_sliderView.setLayoutParams(p);
		final SeekBar seekBar = (SeekBar)_sliderView.findViewById(R.id.pdf_annotation_slider_slider);
 
		// Progress 0..9 maps to widths 1..10 through progress + 1. Example: progress 3 stores
		// width 4.
		seekBar.setMax(9);		// line width 1..10
		// The listener is installed before setProgress below, so restoring the saved value can
		// itself call onProgressChanged, which saves the width and passes it to the viewer.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
				
				float wid = seekBar.getProgress()+1;
				Settings.Companion.setUserNum("linewidth", wid, null, false);
				_pdfview.setAnnotationControllerWidth(wid);
			}
		});
		
		float linewidth = (float)Settings.Companion.getUserNum("linewidth", 1.0, null, false);
		// The saved width is truncated to an int and then offset by one. The default 1.0 gives
		// progress 0.
		seekBar.setProgress((int)linewidth - 1);
	}
	private void showToolsOpacity(float x, float y)
	{
		MainActivity.main();	
		if (_sliderView == null)
			return;         
		_sliderView.setVisibility(VISIBLE);
		LayoutParams p = (LayoutParams)_sliderView.getLayoutParams();	
		p.setMargins((int)Helpers.convertDpToPixel(x), (int)Helpers.convertDpToPixel(y), 0, 0);
		_sliderView.setLayoutParams(p);
		final SeekBar seekBar = (SeekBar)_sliderView.findViewById(R.id.pdf_annotation_slider_slider);
		
		// Progress 0..9 maps to opacity 0.1..1.0 through (progress + 1) / 10. Example: progress 6
		// gives 0.7.
		seekBar.setMax(9);		// 10%->100%
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
				
				float opacity = (seekBar.getProgress()+1)/10.0f;
				Settings.Companion.setUserNum("opacity", opacity, null, false);
				_pdfview.setAnnotationControllerOpacity(opacity);
			}
		});
		
		float opacity = (float)Settings.Companion.getUserNum("opacity", 1.0, null, false);
		// The saved opacity is mapped back by rounding. Example: 0.7 gives round(7) - 1 = progress
		// 6, and the default 1.0 gives progress 9.
		seekBar.setProgress(Math.round(opacity*10) - 1);						// 10% to 100%
	}
	/**
	 * The call is forwarded to the reader view's undo manager. Button enabled state is refreshed
	 * separately through updateUndoRedoState.
	 */
	void touchedRedo()
	{
		if (_pdfview != null)
			_pdfview.undoRedo().pdfUndoManager().doRedo();
	}

	void touchedUndo()
	{
		_pdfview.undoRedo().pdfUndoManager().doUndo();
	}
	/**
	 * With a null root the toolbar itself is searched. configureLayout passes its buttons layout
	 * instead. Each present button is enabled or dimmed to half alpha according to canUndo or
	 * canRedo.
	 */
	public void updateUndoRedoState(View altRoot)
	{
		if (altRoot == null)
			altRoot = this;
		
		if (_hasRedo)
		{
			RCButton btn = (RCButton)altRoot.findViewById(R.id.pdfview_annotation_toolbar_button_redo);
			if (btn != null)
			{
				boolean hasRedo = _pdfview.undoRedo().pdfUndoManager().canRedo();
				btn.setEnabled(hasRedo);
				btn.setAlpha(hasRedo?1:0.5f);
			}
		}
		if (_hasUndo)
		{
			RCButton btn = (RCButton)altRoot.findViewById(R.id.pdfview_annotation_toolbar_button_undo);
			if (btn != null)
			{
				boolean hasUndo = _pdfview.undoRedo().pdfUndoManager().canUndo();
				btn.setEnabled(hasUndo);
				btn.setAlpha(hasUndo?1:0.5f);
			}			
		}
	}
	/**
	 * Posts to the UI thread before touching views. It re-reads the saved "annmode" and rebuilds
	 * the buttons; changeAnnotationMode is not called here.
	 */
	public void reloadLayout()
	{
		 MainActivity.main().runOnUiThread(new Runnable() {
		     public void run() {
				_annotationMode = Settings.Companion.getUserInt("annmode", -1, null, false);
		    	configureLayout();
		     }
		 });		
		
	}
}
