/*
 * Shows a floating toolbar beside a selected PDF annotation with delete, note and color-swatch
 * buttons. Ink annotations instead get color, line-width and opacity toggles plus either swatches
 * or a slider. show() places a PopupWindow from the annotation's bounding box, then loadComponents
 * reads the annotation's mode and ink style and configureLayout builds the button row. The toggle
 * handlers flip three shared flags and rebuild the row inside the same popup. Deletes, color
 * changes and slider edits are each wrapped in undoRedo().recordCommand and endRecord around the
 * viewer's update or remove call.
 */
package com.renvira.mobile.pdfcontrols;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.annotations.InkAnnotation;
import com.pspdfkit.annotations.NoteAnnotation;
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
 * Only clicks on the view with id selected_ann_parent do anything here; each toolbar button has
 * its own listener.
 */
public class PdfAnnSelectMenuView extends BasePopupView implements View.OnClickListener{

    // popup params
    private int _totalHeightPx = 0;
    private int _totalWidthPx = 0;

    // screen params
    private int _screenHeightPx = 0;
    private int _screenWidthPx = 0;

    // style params
    private int _currentMode = 0;

    /**
     * The same icon size in pixels (used for layout params) and in dp (returned as the width of
     * each fixed button).
     */
    private float _buttonWHPx = 0;
    private float _buttonWHDp = 0;

    /**
     * Line width is kept as a multiple of PDFTools.thicknessBase() in the range 1 to 10, and
     * opacity from 0.1 to 1.0, matching the slider's 0 to 9 range.
     */
    private float _currentLineWidth = 1.0f;
    private float _currentLineOpacity = 1.0f;

    // annotation
    private Annotation _annotation;
    /**
     * Bounding box in viewer pixels; indices 0 and 2 are the horizontal edges and 1 and 3 the
     * vertical ones. It is also handed to handleAddNote.
     */
    private float _bbox[];

    /**
     * Running sum of the widths returned by the add methods. It grows on every configureLayout
     * call.
     */
    private float _buttonsWidth = 0;
    private float _toolsSpacing = 0;

    /**
     * The onTouched handlers keep exactly one of these three true; color starts active, so an ink
     * menu first shows the swatches.
     */
    private boolean _buttonLineWActive = false;
    private boolean _buttonColorActive = true;
    private boolean _buttonOpacityActive = false;

    /**
     * Swatch buttons in palette order, so configureColors can address them by the same index that
     * onColorChange receives.
     */
    private Vector<RCButton> _annotationColors;

    private PdfReaderView _pdfview;

    public PdfAnnSelectMenuView()
    {
        _annotationColors = new Vector<RCButton>();
    }

    /**
     * The popup is created and shown before its contents are built, so loadComponents can fill the
     * already visible window.
     */
    public void show(View anchor, PdfReaderView pdfview, Annotation annotation, float[] bbox) {
        _pdfview = pdfview;
        _bbox = bbox;
        _annotation = annotation;

        MainActivity main = MainActivity.main();

        LayoutInflater inflater = main.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.pdf_selected_ann_menu, null, false);

        Display display = main.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Screen size is taken from the PDF view rather than from the display size read just
        // above.
        _screenHeightPx = _pdfview.getHeight();
        _screenWidthPx = _pdfview.getWidth();

        _totalHeightPx = (int) main.getResources().getDimension(R.dimen.toolbar_icon_wh);
        // The popup width is fixed at eleven annotation-icon widths, whatever buttons the mode
        // adds later.
        _totalWidthPx = ((int) main.getResources().getDimension(R.dimen.toolbar_annicon_wh)) * 11;

        _buttonWHPx = (int) main.getResources().getDimension(R.dimen.toolbar_annicon_wh);
        _buttonWHDp = Helpers.convertPixelsToDp(_buttonWHPx);

        // Find the preferred position
        int  xOffset = (int)((bbox[0]+bbox[2])/2);
        xOffset -= _totalWidthPx / 2;
        xOffset = adjustXPositionPx(xOffset);

        int yOffset = adjustYPositionPx((int)bbox[1], (int)bbox[3]);


        // Not focusable, so the viewer underneath keeps input focus while the menu is shown.
        _popup = new PopupWindow(contentView, _totalWidthPx, _totalHeightPx, false);
        // Clicking away from the menu (outside the popup window) will not dismiss the window
        _popup.setOutsideTouchable(false);
        _popup.showAtLocation(anchor, Gravity.NO_GRAVITY, xOffset, yOffset);

        loadComponents(inflater, contentView);

        // Lets the viewer draw its selection marker for this annotation alongside the menu.
        _pdfview.addAnnotationSelectionView(_annotation);
    }

    public void close()
    {
        // _pdfview is null when close() runs before show(); the base class still closes the popup.
        if (_pdfview != null) {
            _pdfview.clearSelection();
        }
        super.close();
    }

    @Override
    public void onClick(View v) {
        try {
            // A tap on the menu's parent container hides the viewer's menus after a 10 ms delay
            // posted to the current thread's looper, so the click returns first.
            if (v.getId() == R.id.selected_ann_parent)
            {
                // hide the menus after a short delay
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _pdfview.hideMenus();
                    }
                }, 10);
            }
        } catch(Exception e){
            // Failures are reported to Sentry and swallowed, so a click never crashes the
            // activity.
            MainActivity.sentryError(e);
        }
    }

    /***
     * PRIVATE FUNCTIONS
     */

    private void loadComponents(LayoutInflater inflater, View contentView) {
        RCStyle.stylePdfPopup(contentView);
        // Captured once per show; the palette used by the swatches and by onColorChange depends on
        // it.
        _currentMode = PDFTools.modeFromAnnotation(_annotation);

        if (_annotation != null && _annotation instanceof InkAnnotation) {
            InkAnnotation ink = (InkAnnotation)_annotation;
            // Converts the stored width into slider units; e.g. a line width of 6 with a
            // thicknessBase of 2 gives 3.
            _currentLineWidth = ink.getLineWidth() / PDFTools.thicknessBase();
            _currentLineOpacity = ink.getAlpha();
        }
        configureLayout(inflater, contentView);
    }

    private void configureLayout(LayoutInflater inflater, View contentView) {

        int mode = _currentMode;
        // When the mode lookup returns -1, the annotation's class picks the layout instead: ink 4,
        // note 3, strike-out 2, highlight 0, underline 1. This fallback only changes the local
        // layout choice, not _currentMode.
        if (_currentMode == -1 && _annotation != null) {
            if (_annotation instanceof InkAnnotation) {
                mode = 4;
            } else if (_annotation instanceof NoteAnnotation) {
                mode = 3;
            } else if (_annotation instanceof StrikeOutAnnotation) {
                mode = 2;
            } else if (_annotation instanceof HighlightAnnotation) {
                mode = 0;
            } else if (_annotation instanceof UnderlineAnnotation) {
                mode = 1;
            }
        }

        LinearLayout controls = (LinearLayout) contentView.findViewById(R.id.selected_ann_controls);
        // Clearing first lets the toggle handlers call this again to replace the row instead of
        // appending to it.
        controls.removeAllViews();
        // Note annotations and all non-ink modes get the same delete, note and swatch buttons.
        if (mode == 3) {
            if (_annotation != null) {
                _buttonsWidth += addButtonDelete(inflater, controls) + _toolsSpacing;
            }
            _buttonsWidth += addButtonNote(inflater, controls) + _toolsSpacing;
            _buttonsWidth += addButtonColors(inflater, controls) + _toolsSpacing;
        } else if (mode == 4) {
            if (_annotation != null) {
                _buttonsWidth += addButtonDelete(inflater, controls) + _toolsSpacing;
            }
            _buttonsWidth += addButtonColor(_buttonColorActive, inflater, controls) + _toolsSpacing;
            _buttonsWidth += addButtonLineW(_buttonLineWActive, inflater, controls) + _toolsSpacing;
            _buttonsWidth += addButtonOpacity(_buttonOpacityActive, inflater, controls) + _toolsSpacing;

            // After the three toggle buttons comes exactly one tool area: swatches for color, or
            // the slider for line width or opacity.
            if (_buttonColorActive) {
                _buttonsWidth += addButtonColors(inflater, controls);
            } else if (_buttonLineWActive) {
                _buttonsWidth += addSliderControl(inflater, controls);
            } else if (_buttonOpacityActive) {
                _buttonsWidth += addSliderControl(inflater, controls);
            }
            _buttonsWidth += _toolsSpacing;
        } else {
            if (_annotation != null) {
                _buttonsWidth += addButtonDelete(inflater, controls) + _toolsSpacing;
            }
            _buttonsWidth += addButtonNote(inflater, controls) + _toolsSpacing;
            _buttonsWidth += addButtonColors(inflater, controls) + _toolsSpacing;
        }
    }

    private float addSliderControl(LayoutInflater inflater, LinearLayout layout) {
        SeekBar slider = (SeekBar) inflater.inflate(R.layout.pdf_color_toolbar_slider, null);
        // Progress 0 to 9 maps to values 1 to 10 through the +1 in onStopTrackingTouch.
        slider.setMax(9);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Changes are applied only when the user releases the thumb, so dragging creates
                // one undo record rather than many.
                float newValue = seekBar.getProgress() + 1;

                if (_buttonLineWActive) {

                    _currentLineWidth = newValue;
                    Settings.Companion.setUserNum("linewidth", newValue, null, false);

                } else if (_buttonOpacityActive) {

                    // e.g. progress 4 gives 5, stored as opacity 0.5 and saved as the user
                    // default.
                    _currentLineOpacity = newValue / 10.0f;
                    Settings.Companion.setUserNum("opacity", _currentLineOpacity, null, false);
                }

                if (_annotation != null) {
                    // The annotation is edited only when it lies on the page the viewer currently
                    // shows.
                    if (_annotation.getPageIndex() == _pdfview.getPDFFragment().getPageIndex()) {
                        // Uses the same command code 3 as color changes, bracketing the edit so
                        // undo can restore the prior state.
                        _pdfview.undoRedo().recordCommand(3, _annotation);
                        if (_annotation instanceof InkAnnotation) {
                            ((InkAnnotation) _annotation).setLineWidth(PDFTools.thicknessBase() * _currentLineWidth);
                        }
                        // Alpha is rewritten in line-width mode too, using the unchanged current
                        // opacity.
                        _annotation.setAlpha(_currentLineOpacity);
                        _pdfview.doAnnotationUpdate(_annotation);
                        _pdfview.undoRedo().endRecord(_annotation);
                    }
                }
            }
        });
        if (_buttonOpacityActive) {
            // The thumb's start position comes from the annotation, or from the saved defaults
            // without one; e.g. opacity 0.5 gives 5, so progress is 4.
            int opacity = (_annotation != null) ? (int)(_currentLineOpacity * 10) : (int)((float) Settings.Companion.getDefaultOpacity() * 10);
            slider.setProgress(opacity - 1);
        } else if (_buttonLineWActive) {
            int linewidth = (_annotation != null) ? (int)_currentLineWidth : (int)(float) Settings.Companion.getDefaultLineWidth();
            slider.setProgress(linewidth - 1);

        }

        int ww = (int) MainActivity.context().getResources().getDimension(R.dimen.toolbar_slider_width);
        int wh = (int) MainActivity.context().getResources().getDimension(R.dimen.toolbar_annicon_wh);
        slider.setLayoutParams(new LinearLayout.LayoutParams(ww, wh));
        layout.addView(slider);
        return Helpers.convertPixelsToDp(slider.getWidth());
    }


    /**
     * Tapping switches the row to the opacity slider; the returned width is the button size in dp.
     */
    private float addButtonOpacity(boolean active, LayoutInflater inflater, LinearLayout layout) {
        RCButton button = (RCButton) inflater.inflate(R.layout.rc_button, null, false);
        button.setLayoutParams(new RelativeLayout.LayoutParams((int)_buttonWHPx, (int)_buttonWHPx));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTouchedOpacity();
            }
        });
        RCStyle.styleAnnotationButton(button, "opacity_solid");
        layout.addView(button);
        return _buttonWHDp;
    }

    /**
     * Tapping switches the row to the line-width slider.
     */
    private float addButtonLineW(boolean active, LayoutInflater inflater, LinearLayout layout) {
        RCButton button = (RCButton) inflater.inflate(R.layout.rc_button, null, false);
        button.setLayoutParams(new RelativeLayout.LayoutParams((int)_buttonWHPx, (int)_buttonWHPx));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTouchedLineW();
            }
        });
        RCStyle.styleAnnotationButton(button, "linew_regular");
        layout.addView(button);
        return _buttonWHDp;
    }

    /**
     * Tapping switches the ink row back to the color swatches.
     */
    private float addButtonColor(boolean active, LayoutInflater inflater, LinearLayout layout) {
        RCButton button = (RCButton) inflater.inflate(R.layout.rc_button, null, false);
        button.setLayoutParams(new RelativeLayout.LayoutParams((int)_buttonWHPx, (int)_buttonWHPx));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTouchedColor();
            }
        });
        RCStyle.styleAnnotationButton(button, "color_regular");
        layout.addView(button);
        return _buttonWHDp;
    }

    /**
     * Tapping hides the menus and starts adding a note for this annotation.
     */
    private float addButtonNote(LayoutInflater inflater, LinearLayout layout) {
        RCButton button = (RCButton) inflater.inflate(R.layout.rc_button, null, false);
        button.setLayoutParams(new RelativeLayout.LayoutParams((int)_buttonWHPx, (int)_buttonWHPx));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTouchedAddNote();
            }
        });
        RCStyle.styleAnnotationButton(button, "stickynote_regular");
        layout.addView(button);
        return _buttonWHDp;
    }

    private float addButtonColors(LayoutInflater inflater, LinearLayout layout) {
        // A fresh vector replaces the old swatches, so indices always refer to the row currently
        // shown.
        _annotationColors = new Vector<>();
        Vector<Integer> colors = PDFTools.annotationColors(_currentMode);
        int color_index = PDFTools.annotationColorIdFrom(_annotation.getColor());
        int size = (int)_buttonWHPx;
        int inset = (int)RCStyle.insetForAnnotButton(false);
        // Narrows the swatches when the palette plus four buttons would overflow the viewer; e.g.
        // 8 colors at 100 px need 1200 px, more than 1070 on a 1080 px view.
        boolean shrink = ((colors.size() + 4) * size) > _screenWidthPx - 10;

        float woffset = 0;
        for (int i = 0; i < colors.size(); i++)
        {
            final int index = i;
            RCButton button = (RCButton) inflater.inflate(R.layout.rc_button, null, false);

            // When shrinking, each swatch loses one inset of width, and the horizontal padding is
            // halved to fit.
            int extra = (shrink)? inset : 0;
            button.setLayoutParams(new RelativeLayout.LayoutParams(size - extra, size));

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onColorChange(index);
                }
            });
            int color = colors.get(i);
            // The swatch matching the annotation's current color id gets the gray background; the
            // others are transparent.
            boolean selected = (color == color_index);
            int c2 = PDFTools.annotationColorForId2(color);
            int inl = (shrink)? inset/2:inset;
            int inr = (shrink)? inset/2:inset;
            button.setImagePadding(new int[]{inl,inset,inr,inset});
            button.tintedWithColor(c2, "circle_solid","circle_regular", RCColor.colorFor(RCColor.RENVIRA_COLOR_GRAY));
            if (!selected) {
                button.setBackgroundColor(Color.TRANSPARENT);
            } else {
                button.setBackgroundResource(R.drawable.rcbutton_back_gray);
            }
            woffset += size;
            _annotationColors.add(button);
            layout.addView(button);

        }
        return woffset;
    }

    private float addButtonDelete(LayoutInflater inflater, LinearLayout layout) {
        RCButton button = (RCButton) inflater.inflate(R.layout.rc_button, null, false);
        button.setLayoutParams(new RelativeLayout.LayoutParams((int)_buttonWHPx, (int)_buttonWHPx));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTouchedDel();
            }
        });
        RCStyle.styleAnnotationButton(button, "delete_regular");
        layout.addView(button);
        return _buttonWHDp;
    }


    /**
     * Keeps a 20 px margin on both sides; e.g. in a 1000 px view with an 880 px popup, x=200
     * becomes 100. A popup wider than the view ends up at 10.
     */
    int adjustXPositionPx(int xOffset) {
        int dialogWidth = _totalWidthPx;
        if (xOffset < 20) {
            xOffset = 20;
        }
        if (xOffset + dialogWidth > _screenWidthPx - 20) {
            xOffset = _screenWidthPx - dialogWidth - 20;
        }
        if (xOffset > 10) {
            return xOffset;
        }
        return 10;
    }

    /**
     * Prefers placement 30 dp below the box's bottom edge; if that would run past the viewer's
     * height, the popup goes 30 dp above the top edge instead. With a 120 px popup in a 1500 px
     * view and 30 dp = 60 px, a bottom edge at 1300 gives 1360, since 1480 < 1500.
     */
    int adjustYPositionPx(int yOffset, int yOffsetBottom) {
        int dialogHeight = _totalHeightPx;
        int windowHeight = _screenHeightPx;

        int yOffset1 = (int)(yOffset - Helpers.convertDpToPixel(30));
        int yOffset2 = (int)(yOffsetBottom + Helpers.convertDpToPixel(30));
        if (yOffset2 + dialogHeight < windowHeight) {
            return yOffset2;
        } else {
            return yOffset1 - dialogHeight;
        }
    }


    // --------------------------------------------------------------------------------
    // ACTIONS
    // --------------------------------------------------------------------------------

    private void onTouchedDel() {
        // Selection and menus are cleared before removal, and the removal is recorded under
        // command code 2 for undo.
        _pdfview.clearSelection();
        _pdfview.hideMenus();
        _pdfview.undoRedo().recordCommand(2, _annotation);
        _pdfview.doAnnotationRemove(_annotation);
        _pdfview.undoRedo().endRecord(_annotation);
    }


    /**
     * Menus close before the viewer starts adding a note, which gets both the annotation and its
     * bounding box.
     */
    private void onTouchedAddNote() {
        _pdfview.hideMenus();
        _pdfview.clearSelection();
        _pdfview.handleAddNote(_annotation, _bbox);
    }

    /**
     * Expects _annotationColors to have been built by addButtonColors for the same mode, since it
     * indexes one button per palette entry.
     */
    void configureColors(final int id_color) {
        Vector<Integer> colors = PDFTools.annotationColors(_currentMode);
        for (int i = 0; i < colors.size(); i++) {
            _annotationColors.get(i).setBackgroundColor((i == id_color)? RCColor.colorFor(RCColor.RENVIRA_COLOR_GRAY): Color.TRANSPARENT);
        }

    }

    /**
     * color_id is a swatch index. The palette value becomes the mode's saved default, and
     * annotationColorForId2 turns it into the color actually set on the annotation.
     */
    private void onColorChange(Integer color_id){
        if (_annotation != null) {
            Vector<Integer> colors = PDFTools.annotationColors(_currentMode);
            int colorValue = colors.get(color_id);
            Settings.Companion.setDefaultColorFor(_currentMode, colorValue);

            int color = PDFTools.annotationColorForId2(colorValue);

            // Moves the gray highlight to the tapped swatch before the menus are hidden and the
            // change is recorded as an undoable update.
            configureColors(color_id);
            if (_annotation != null) {
                _pdfview.clearSelection();
                _pdfview.hideMenus();
                _pdfview.undoRedo().recordCommand(3, _annotation);
                _annotation.setColor(color);
                _pdfview.doAnnotationUpdate(_annotation);
                _pdfview.undoRedo().endRecord(_annotation);
            }
        }
    }

    // --------------------------------------------------------------------------------
    // Mode parameters body
    // --------------------------------------------------------------------------------

    private void onTouchedOpacity() {
        // The content is narrowed to selected_ann_parent before rebuilding, because
        // configureLayout looks up the controls container beneath it.
        _buttonLineWActive = false;
        _buttonOpacityActive = true;
        _buttonColorActive = false;
        MainActivity main = MainActivity.main();
        LayoutInflater inflater = main.getLayoutInflater();
        View contentView = _popup.getContentView();
        contentView = contentView.findViewById(R.id.selected_ann_parent);
        configureLayout(inflater, contentView);
    }

    /**
     * Same rebuild as onTouchedOpacity, but with the line-width slider active.
     */
    private void onTouchedLineW() {
        _buttonLineWActive = true;
        _buttonOpacityActive = false;
        _buttonColorActive = false;
        MainActivity main = MainActivity.main();
        LayoutInflater inflater = main.getLayoutInflater();
        View contentView = _popup.getContentView();
        contentView = contentView.findViewById(R.id.selected_ann_parent);
        configureLayout(inflater, contentView);
    }

    /**
     * Same rebuild, restoring the swatch row for ink annotations.
     */
    private void onTouchedColor() {
        _buttonLineWActive = false;
        _buttonOpacityActive = false;
        _buttonColorActive = true;
        MainActivity main = MainActivity.main();
        LayoutInflater inflater = main.getLayoutInflater();
        View contentView = _popup.getContentView();
        contentView = contentView.findViewById(R.id.selected_ann_parent);
        configureLayout(inflater, contentView);
    }


}
