/*
 * Static helpers that give buttons, menu items, image views and preference rows the app's look.
 * Each style method picks an RCColor color index and a dimension resource, then tints the icon and
 * sets the padding, text and background. Tinted drawables come from cachedImage: it resolves a
 * drawable by resource name, applies an SRC_IN filter to a mutated copy and stores it in
 * imageCache. The cache key is made of the name, the color string and the dark-mode flag.
 * imageCache is shared static state locked on RCStyle.class, and clear empties it. Most helpers
 * read resources through MainActivity's static context() or main().
 */
package com.renvira.mobile.misc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.customcontrols.CustomMenuItem;
import com.renvira.mobile.customcontrols.CustomRoundedButton;

import java.util.HashMap;
import java.util.Objects;

/*
 * Styling helper library
 * */

public class RCStyle {
    /**
     * Holds tinted drawables keyed by icon name, color string and dark-mode flag. All access is
     * synchronized on RCStyle.class.
     */
    static HashMap<String,Drawable> imageCache = new HashMap<>();

    /**
     * Both imageTintedWithPlainColor and imageTintedWithRCColor (for indices 40 to 44) end here,
     * so those paths yield the drawable they were given; col and mod are not read.
     */
    public static Drawable plainImageTintedWithColor(int col, float mod, Drawable im) {
        return im; //returned untinted
    }
    
    /**
     * Builds a new drawable from im's constant state, so the filter never lands on im itself; mod
     * is not read. A null im is passed straight back, while a drawable with no constant state
     * makes requireNonNull throw NullPointerException.
     */
    public static Drawable imageTintedWithColor(int col, float mod, Drawable im)
    {
        if (im == null)
            return im;

        Drawable wrapperDrawable = Objects.requireNonNull(im.getConstantState()).newDrawable();
        // mutate() detaches this instance from the state shared by drawables loaded from the same
        // resource, so the SRC_IN filter below colors only the returned drawable; SRC_IN keeps the
        // icon's alpha shape and fills it with col.
        Drawable unwrappedDrawable = wrapperDrawable.mutate();

        //apply theme
        unwrappedDrawable.setColorFilter(col, PorterDuff.Mode.SRC_IN);
        // The wrapper is returned rather than the mutate result; for the framework drawable
        // classes mutate returns the same object, so the filter is on this drawable.
        return wrapperDrawable;
    }

    /**
     * colIdx is resolved with RCColor.plainColorFor, but plainImageTintedWithColor returns im
     * unchanged, so the resolved value is not applied.
     */
    public static Drawable imageTintedWithPlainColor( int colIdx, Drawable im){
        int i = RCColor.plainColorFor(colIdx);
        return plainImageTintedWithColor(i, 0.00f, im);
    }

    public static Drawable imageTintedWithRCColor( int colIdx, Drawable im){
        int i = RCColor.colorFor(colIdx);
        // Indices 40 through 44 take the plain path and return im untouched; any other index gets
        // an SRC_IN copy colored with RCColor.colorFor(colIdx). For example, index 42 returns im
        // itself, while index 39 returns a new tinted drawable.
        if (colIdx == 40 || colIdx == 41 || colIdx == 43 || colIdx == 44 || colIdx == 42)
            return plainImageTintedWithColor(i, 0.00f, im);
        else
            return imageTintedWithColor(i, 0.00f, im);
    }


    /**
     * Convenience overload that reads resources through MainActivity.context().
     */
    public static float insetForToolbarButton(boolean sel) {
        return insetForToolbarButton(sel, MainActivity.context());
    }
    public static float insetForToolbarButton(boolean sel, Context ctx) {
        // Tablets get toolbar_item_inset whatever sel is; on other devices both branches read
        // toolbar_item_inset_sel. getDimension returns pixels as a float, and callers truncate it
        // to int.
        if (MainActivity.isTablet)
            return ctx.getResources().getDimension(R.dimen.toolbar_item_inset);
        else if (sel)
            return ctx.getResources().getDimension(R.dimen.toolbar_item_inset_sel);
        else
            return ctx.getResources().getDimension(R.dimen.toolbar_item_inset_sel);
    }

    /**
     * Selected items use menu_item_inset_sel and others menu_item_inset_notsel; the callers in
     * this class pass false.
     */
    public static float insetForMenuButton(boolean sel) {
        if (sel)
            return MainActivity.context().getResources().getDimension(R.dimen.menu_item_inset_sel);
        else
            return MainActivity.context().getResources().getDimension(R.dimen.menu_item_inset_notsel);
    }
    /**
     * sel is not read, so selected and unselected annotation buttons share toolbar_item_anninset.
     */
    public static float insetForAnnotButton(boolean sel) {
        return MainActivity.context().getResources().getDimension(R.dimen.toolbar_item_anninset);
    }
    
    /**
     * Returns an RCColor index, not an ARGB value; callers pass it on to tintedWithRCColor or
     * RCColor.colorFor.
     */
    public static int colorForAnnotationBarIcon() {  return RCColor.RENVIRA_COLOR_DARKGRAY; }


    //PDF VIEW
    public static void stylePdfPopup(View menuv) {
    }
    
    /**
     * rgb is read as red, green, blue and alpha in slots 0 to 3 and packed by Color.argb, so it
     * needs at least four entries or the access throws. For example, {255,0,0,128} gives
     * half-transparent red, 0x80FF0000.
     */
    public static void styleAnnotationButton(RCButton b, String icon, int rgb[], String altText, int anim) {
        if (b != null) {
            b.tintedWithColor(Color.argb(rgb[3],rgb[0], rgb[1], rgb[2]), icon, altText, anim);
            int inset = (int) insetForAnnotButton(false);
            // Padding is applied only when an icon is given, so a text-only button keeps its
            // current image padding.
            if (icon != null) b.setImagePadding(inset, inset, inset, inset);
        }
    }
    

    /**
     * Packs rgb the same way as the five-argument form, without alternate text or animation.
     */
    public static void styleAnnotationButton(RCButton b, String icon, int rgb[]) {
        if (b != null) {
            b.tintedWithColor(Color.argb(rgb[3],rgb[0], rgb[1], rgb[2]), icon);
            int inset = (int) insetForAnnotButton(false);
            if (icon != null) b.setImagePadding(inset, inset, inset, inset);
        }
    }
    
    /**
     * color is already an ARGB int and goes to tintedWithColor unchanged, unlike the index-based
     * overloads.
     */
    public static void styleAnnotationButton(RCButton b, String icon, int color) {
        if (b != null) {
            b.tintedWithColor(color, icon);
            int inset = (int) insetForAnnotButton(false);
            if (icon != null) b.setImagePadding(inset, inset, inset, inset);
        }
    }

    /**
     * Passes the alternate text and its color through to tintedWithColor along with the ARGB icon
     * color.
     */
    public static void styleAnnotationButton(RCButton b, String icon, int color, String altText, int colorText) {
        if (b != null) {
            b.tintedWithColor(color, icon, altText, colorText);
            int inset = (int) insetForAnnotButton(false);
            if (icon != null) b.setImagePadding(inset, inset, inset, inset);
        }
    }
    
    /**
     * Uses the annotation-bar icon index through tintedWithRCColor, so RCButton resolves the index
     * rather than this method.
     */
    public static void styleAnnotationButton(RCButton b, String icon) {
        if (b != null) {
            b.tintedWithRCColor(RCStyle.colorForAnnotationBarIcon(), icon);
            int inset = (int) insetForAnnotButton(false);
            if (icon != null) b.setImagePadding(inset, inset, inset, inset);
        }
    }
    
    /**
     * Selected buttons get the rcbutton_back_sel drawable and a white icon; unselected ones get a
     * transparent background and the toolbar gray icon. Both branches set a background, so
     * toggling sel replaces the previous look entirely.
     */
    public static void styleAnnotationButton(RCButton b, String icon, boolean sel) {
        if (b != null) {
            if (sel) {
                b.setBackgroundResource(R.drawable.rcbutton_back_sel);
                b.tintedWithRCColor(RCColor.RENVIRA_COLOR_PLAIN_WHITE, icon);
            }
            else {
                b.setBackgroundColor(Color.TRANSPARENT);
                b.tintedWithRCColor(RCStyle.colorForToolbarIcon(), icon);
            }
            // insetForAnnotButton ignores its argument, so the padding is the same in both states.
            int inset = (int) insetForAnnotButton(sel);
            if (icon != null) b.setImagePadding(inset, inset, inset, inset);
        }
    }

    //END PDF VIEW



    public static int colorForToolbarIcon() {  return RCColor.RENVIRA_COLOR_GRAY; } 

    /**
     * Also an RCColor index; every text color setter here wraps it in RCColor.colorFor.
     */
    public static int colorForToolbarText() {  return RCColor.RENVIRA_COLOR_DARKGRAY;  }

    /**
     * Needs both a button and an icon; if either is null the button is left as it is.
     */
    public static void styleToolbarButton(RCButton b, String ic) {
        if (b == null || ic == null)
            return;

        int[] insets = { 0, 0, 0, 0};
        // The inset is truncated to int once and copied into all four slots of the array form of
        // setImagePadding.
        int inset = (int) insetForToolbarButton(false);
        insets[0] = inset;
        insets[1] = inset;
        insets[2] = inset;
        insets[3] = inset;
        b.tintedWithRCColor(colorForToolbarIcon(), ic);
        b.setImagePadding(insets);
    }
    

    /**
     * Uses the same padding as styleToolbarButton, but the icon goes through tintedWithImage
     * instead of a color tint.
     */
    public static void styleToolbarButtonPlain(RCButton b, String ic) {
        if (b == null || ic == null)
            return;
        
        int[] insets = { 0, 0, 0, 0};
        int inset = (int) insetForToolbarButton(false);
        insets[0] = inset;
        insets[1] = inset;
        insets[2] = inset;
        insets[3] = inset;
        b.tintedWithImage(ic);
        b.setImagePadding(insets);
    }
    
    /**
     * ic may be null here: tinting is still requested, but padding is skipped. Text, when given,
     * is centered and colored with the toolbar text index.
     */
    public static void styleBackButton(RCButton b, String ic, String text) {
        if (b == null)
            return;

        b.tintedWithRCColor(colorForToolbarIcon(), ic);
        int inset = (int) insetForToolbarButton(false);
        if (ic!= null) b.setImagePadding(inset, inset, inset, inset);
        if (text != null) {
            b.setText(text);
            b.setTextColor(RCColor.colorFor(colorForToolbarText()));
            b.setTextGravity(Gravity.CENTER);
        }
    }

    /**
     * Icon-only back button: the toolbar gray tint plus the unselected toolbar inset.
     */
    public static void styleBackButton(RCButton b, String ic) {
        if (b == null)
            return;

        b.tintedWithRCColor(colorForToolbarIcon(), ic);
        int inset = (int) insetForToolbarButton(false);
        if (ic!= null) b.setImagePadding(inset, inset, inset, inset);
    }

    /**
     * The caller chooses the icon's color index instead of the toolbar gray.
     */
    public static void styleBackButton(RCButton b, String ic, int colorIdx) {
        if (b == null)
            return;

        b.tintedWithRCColor(colorIdx, ic);
        int inset = (int) insetForToolbarButton(false);
        if (ic!= null) b.setImagePadding(inset, inset, inset, inset);
    }

    /**
     * The background is always the menu highlight color. When selected, both icon and title use
     * the RCP index; otherwise they use the toolbar gray and toolbar text colors. title is a
     * string resource id, and 0 leaves the current text alone.
     */
    public static void styleOrgButton(RCButton b, String ic, int title, boolean sel) {
        if (b == null)
            return;

        b.setBackgroundColor(RCColor.colorFor(colorForMenuHighlight()));

        if (sel)
            b.tintedWithRCColor(RCColor.RENVIRA_COLOR_RCP, ic);
        else
            b.tintedWithRCColor(colorForToolbarIcon(), ic);

        if (ic!= null) {
            
            int[] insets = { 0, 0, 0, 0};
            // Passing true means tablets still read toolbar_item_inset, while other devices read
            // toolbar_item_inset_sel.
            int inset = (int) insetForToolbarButton(true);
            insets[0] = inset;
            insets[1] = inset;
            insets[2] = inset;
            insets[3] = inset;
            b.setImagePadding(insets);

        }
        if (title != 0) {
            b.setText(MainActivity.context().getResources().getString(title) );
            if (sel)
                b.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP));
            else
                b.setTextColor(RCColor.colorFor(colorForToolbarText()));
        }
    }
    
    /**
     * title is a string resource id resolved through MainActivity.context(); 0 skips the text
     * step.
     */
    public static void styleToolbarButton(RCButton b, String ic, int title) {
        if (b == null)
            return;
        
        b.tintedWithRCColor(colorForToolbarIcon(), ic);
        int inset = (int) insetForToolbarButton(false);
        if (ic!= null) b.setImagePadding(inset, inset, inset, inset);
        if (title != 0) {
            b.setText(MainActivity.context().getResources().getString(title) );
            b.setTextColor(RCColor.colorFor(colorForToolbarText()));
        }
    }

    /**
     * String form of the previous overload; a null title skips the text.
     */
    public static void styleToolbarButton(RCButton b, String ic, String title) {
        if (b == null)
            return;
        
        b.tintedWithRCColor(colorForToolbarIcon(), ic);
        int inset = (int) insetForToolbarButton(false);
        if (ic!= null) b.setImagePadding(inset, inset, inset, inset);
        if (title != null) {
            b.setText(title);
            b.setTextColor(RCColor.colorFor(colorForToolbarText()));
        }
    }
    /**
     * The same colorIdx colors both the icon and the title text.
     */
    public static void styleToolbarButton(RCButton b, String ic, int colorIdx, int title) {
        if (b == null)
            return;
        
        b.tintedWithRCColor(colorIdx, ic);
        int inset = (int) insetForToolbarButton(false);
        if (ic!= null) b.setImagePadding(inset, inset, inset, inset);
        if (title != 0) {
            b.setText(MainActivity.context().getResources().getString(title) );
            b.setTextColor(RCColor.colorFor(colorIdx));
        }
    }

    /**
     * Uses prefs_item_inset instead of the toolbar inset for the icon padding.
     */
    public static void styleTitleButton(RCButton b, String ic, int colorIdx, int title) {
        if (b == null)
            return;
        
        b.tintedWithRCColor(colorIdx, ic);
        int inset = (int) MainActivity.context().getResources().getDimension(R.dimen.prefs_item_inset);
        if (ic!= null) b.setImagePadding(inset, inset, inset, inset);
        if (title != 0) {
            b.setText(MainActivity.context().getResources().getString(title) );
            b.setTextColor(RCColor.colorFor(colorIdx));
        }
    }

    /**
     * Selected: a solid RCP background color and a white icon. Unselected: the background is
     * removed with setBackground(null) and the icon is toolbar gray. The inset is the unselected
     * toolbar inset in both cases.
     */
    public static void styleToolbarButton2(RCButton b, String ic, boolean sel) {
        if (b == null)
            return;

        if (sel) {
            b.setBackgroundColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP));
            b.tintedWithRCColor(RCColor.RENVIRA_COLOR_PLAIN_WHITE, ic);
        } else {
            b.setBackground(null);
            b.tintedWithRCColor(colorForToolbarIcon(), ic);
        }

        if (ic!= null) {

            int[] insets = { 0, 0, 0, 0};
            int inset = (int) insetForToolbarButton(false);
            insets[0] = inset;
            insets[1] = inset;
            insets[2] = inset;
            insets[3] = inset;
            b.setImagePadding(insets);

        }
    }
    
    
    /**
     * Padding is set before tinting and uses insetForToolbarButton(sel). The background switches
     * between rcbutton_back_sel and the empty drawable rather than being cleared.
     */
    public static void styleToolbarButton(RCButton b, String ic, boolean sel) {
        if (b == null)
            return;

        int inset = (int) insetForToolbarButton(sel);
        if (ic!= null) b.setImagePadding(inset, inset, inset, inset);

        if (sel) {
            b.setBackground(AppCompatResources.getDrawable(MainActivity.context(), R.drawable.rcbutton_back_sel));
            b.tintedWithRCColor(RCColor.RENVIRA_COLOR_PLAIN_WHITE, ic);
        } else  {
            b.setBackground(AppCompatResources.getDrawable(MainActivity.context(), R.drawable.empty));
            b.tintedWithRCColor(colorForToolbarIcon(), ic);
        }
    }

    

    //pdf popup
    public static int colorForPdfPopupBorder() {  return RCColor.RENVIRA_COLOR_RCPLIGHT; }
    public static int colorForPdfPopupBack()   {  return RCColor.RENVIRA_COLOR_LIGHTESTGRAY; }

    
    //Menu
    public static int colorForMenuBack()      {  return RCColor.RENVIRA_COLOR_LIGHTERGRAY; } 
    public static int colorForMenuText()      {  return RCColor.RENVIRA_COLOR_DARKGRAY; }
    public static int colorForMenuIcon()      {  return RCColor.RENVIRA_COLOR_DARKGRAY; }
    /**
     * The menu highlight index is also the fixed background of styleOrgButton.
     */
    public static int colorForMenuHighlight()      {  return RCColor.RENVIRA_COLOR_LIGHTESTGRAY; }

    
    /**
     * item must hold an RCButton with id clickid, because b is used without a null check when ic
     * is set. The existing image padding is read, then each side grows by the menu inset plus
     * offset. The compound assignment truncates the float sum back to int, so padding 2, inset 5
     * and offset 1.5 give 8.
     */
    public static void styleMenuItem(CustomMenuItem item, String ic, int clickid, float offset) {
        
        if (item == null)
            return;

        int inset = (int) insetForMenuButton(false);
        RCButton b = item.findViewById(clickid);
        if (ic != null) {
            b.tintedWithRCColor(colorForMenuIcon(), ic);
            int []insets = new int[]{0,0,0,0};
            b.getImagePadding(insets);
            for (int i=0;i<4;++i)
            insets[i] += inset + offset;
            b.setImagePadding(insets);
        }
        
    }
    
    /**
     * Unlike the offset form, this replaces the image padding with the menu inset instead of
     * adding to it.
     */
    public static void styleMenuItem(CustomMenuItem item, String ic, int clickid) {
        
        if (item == null)
            return;
        
        int inset = (int) insetForMenuButton(false);
        RCButton b = item.findViewById(clickid);
        if (ic != null) {
            b.tintedWithRCColor(colorForMenuIcon(), ic);
            b.setImagePadding(inset, inset, inset, inset);
        }
    }
    
    /**
     * action_item_size is read in pixels and passed through Helpers.convertPixelsToDp;
     * styleActionButton hands the result to setImageSize.
     */
    public static float imageSizeForActionButton() {
        float ret = MainActivity.context().getResources().getDimension(R.dimen.action_item_size);
        ret = Helpers.convertPixelsToDp(ret);
        return ret;
    }
    
    /**
     * Selection switches between a white icon and text on rcbutton_back_action and dark gray ones
     * on the gray action background. progcolor follows the selection, while animcolor is always
     * the plain gray. The font is Helpers.getFont(0) and the text size is action_item_textsize in
     * pixels.
     */
    public static void styleActionButton(CustomRoundedButton b, String ic, boolean sel) {
        if (b == null)
            return;

        b.tintedWithRCColor(sel ? RCColor.RENVIRA_COLOR_PLAIN_WHITE : RCColor.RENVIRA_COLOR_DARKGRAY, ic);
        b.progcolor = RCColor.plainColorFor(sel ? RCColor.RENVIRA_COLOR_RCPDARK : RCColor.RENVIRA_COLOR_DARKGRAY);
        b.setBackgroundResource(sel ? R.drawable.rcbutton_back_action : R.drawable.rcbutton_back_action_gray);
        b.animcolor = RCColor.plainColorFor(RCColor.RENVIRA_COLOR_GRAY);
        b.setTextFont(Helpers.getFont(0));
        int s = (int) MainActivity.context().getResources().getDimension(R.dimen.action_item_textsize);
        b.setTextSizePx(s);
        b.setTextColor(RCColor.colorFor(sel ? RCColor.RENVIRA_COLOR_PLAIN_WHITE : RCColor.RENVIRA_COLOR_DARKGRAY));


        int[] insets = { 0, 0, 0, 0};
        int inset = (int) MainActivity.context().getResources().getDimension(R.dimen.action_item_inset);
        insets[0] = inset;
        insets[1] = inset;
        insets[2] = inset;
        insets[3] = inset;

        b.setImagePadding(insets);
        b.setImageSize(imageSizeForActionButton());

    }


    /**
     * Without an icon the image is hidden rather than tinted. Null or empty text leaves the
     * current text and size alone; the selected or unselected colors are applied either way.
     */
    public static void styleSearchByButton(RCButton b, String ic, String text, boolean sel) {
        if (b == null)
            return;

        if (ic != null)
            b.tintedWithRCColor(colorForMenuIcon(), ic);
        else
            b.setImageVisibility( View.GONE );

        if (text != null && text.length() > 0) {
            b.setText(text);
            b.setTextSizePx((int) MainActivity.context().getResources().getDimension(R.dimen.pdflist_searchbutt_text));
        }


        if (sel) {
            b.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_WHITE));
            b.setBackgroundColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_LIGHTGRAY));
        } else {
            b.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_GRAY));
            b.setBackgroundColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_LIGHTERGRAY));
        }

    }
    
    /**
     * cachedImage expects an ARGB value, so colorIdx is resolved first. If the lookup returns null
     * for an unknown resource name, the view keeps both its old image and its padding.
     */
    public static void styleImageViewWithRCColor(ImageView b, String ic, int colorIdx, int padding) {
        if (b == null)
            return;
        
        Drawable im = RCStyle.cachedImage(ic, RCColor.colorFor(colorIdx));
        if (im != null) {
            b.setImageDrawable(im);
            b.setPadding(padding, padding, padding, padding);
        }
    }

    /**
     * Loads the drawable named ic with no tint and no caching, finding its id by name among this
     * package's drawable resources.
     */
    public static Drawable plainImage(String ic) {
        Context ctx = MainActivity.context();
        return AppCompatResources.getDrawable(ctx, MainActivity.context().getResources().getIdentifier(ic, "drawable", ctx.getPackageName()));
    }

    /**
     * Inflates a row with a label, a value field and a paste button, filled from map; a null map
     * returns the bare row. Missing label or value keys give empty strings, and non-String values
     * make the casts throw ClassCastException.
     */
    public static View buildLabelEdit(HashMap map, View.OnClickListener listener) {
        View v = MainActivity.main().getLayoutInflater().inflate(R.layout.matcher_item_edit, null);
        if (map == null)
            return v;

        TextView label = v.findViewById(R.id.matcher_item_label);
        EditText edit = v.findViewById(R.id.matcher_item_value);
        RCButton paste = v.findViewById(R.id.matcher_item_paste);
        String labelText = map.containsKey("label") ? (String) map.get("label") : "";
        String valueText = map.containsKey("value") ? (String) map.get("value") : "";
        String pasteId = map.containsKey("paste_id") ? (String) map.get("paste_id") : "";
        // A missing paste_id key becomes an empty string, which still counts as pasteable. The
        // paste button therefore shows whenever a listener is given, unless paste_id maps to null.
        boolean canPaste = pasteId != null && listener != null;

        label.setText(labelText);
        edit.setText(valueText);
        edit.setBackgroundResource(R.drawable.back_edit_frame_ok);
        // Only an Integer tag is copied onto the edit field; tags of other types are dropped.
        if (map.containsKey("tag")) {
            Object tag = map.get("tag");
            if (tag instanceof Integer)
                edit.setTag(tag);
        }

        if (canPaste) {
            // The paste id is carried on the button in userString, and the given listener is
            // attached to it.
            paste.userString = pasteId;
            paste.setEnabled(true);
            paste.setOnClickListener(listener);
            styleToolbarButton(paste, "paste_regular");
            paste.setVisibility(View.VISIBLE);
        } else {
            paste.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * resId is a resource name string, not an int id; HelpOverlay.getAndroidString turns it into
     * the text passed on to stylePrefsButtonStr.
     */
    public static void stylePrefsButtonAndId(RCButton b, String ic, int color, String resId, int colorId, int padding) {
        if (b == null)
            return;

        String text = HelpOverlay.getAndroidString(resId);

        stylePrefsButtonStr( b, ic, color, text, colorId, padding);
    }

    /**
     * color is the RCColor index for the icon and colorId the one for the text. A negative padding
     * leaves the image padding untouched, while 0 sets it to zero on all sides.
     */
    public static void stylePrefsButtonStr(RCButton b, String ic, int color, String menuText, int colorId, int padding) {
        if (b == null)
            return;

        b.tintedWithRCColor(color, ic);
        if (menuText!= null) {
            b.setText(menuText);
            b.setTextColor(RCColor.colorFor(colorId));
        }
        if (padding >= 0)
            b.setImagePadding(padding, padding, padding, padding);
    }

    /**
     * color is an ARGB int passed straight to tintedWithColor, and the unselected toolbar inset is
     * used as the padding.
     */
    public static void styleButtonWithColor( RCButton b, String ic, int color) {
        if (b == null || ic == null)
            return;

        int[] insets = { 0, 0, 0, 0};
        int inset = (int) insetForToolbarButton(false);
        insets[0] = inset;
        insets[1] = inset;
        insets[2] = inset;
        insets[3] = inset;
        b.tintedWithColor(color, ic);
        b.setImagePadding(insets);
    }

    /**
     * Same as above, but with a padding in pixels supplied by the caller.
     */
    public static void styleButtonWithColor( RCButton b, String ic, int color, int padding) {
        if (b == null || ic == null)
            return;

        b.tintedWithColor(color, ic);
        b.setImagePadding(padding, padding, padding, padding);
    }

    public static void styleButtonWithColor( RCButton b, String ic, int color, int padding, String altString, int altcolor) {
        if (b == null || ic == null)
            return;

        b.tintedWithColor(color, ic, altString, altcolor);
        b.setImagePadding(padding, padding, padding, padding);
    }

    /**
     * Index-based tint with alternate text, padded with the unselected toolbar inset.
     */
    public static void styleButtonWithRCColor( RCButton b, String ic, int colorIdx, String altString, int altcolor) {
        if (b == null || ic == null)
            return;

        int[] insets = { 0, 0, 0, 0};
        int inset = (int) insetForToolbarButton(false);
        insets[0] = inset;
        insets[1] = inset;
        insets[2] = inset;
        insets[3] = inset;
        b.tintedWithRCColor(colorIdx, ic, altString, altcolor);
        b.setImagePadding(insets);
    }

    public static void styleButtonWithRCColor( RCButton b, String ic, int colorIdx) {
        if (b == null || ic == null)
            return;

        int[] insets = { 0, 0, 0, 0};
        int inset = (int) insetForToolbarButton(false);
        insets[0] = inset;
        insets[1] = inset;
        insets[2] = inset;
        insets[3] = inset;
        b.tintedWithRCColor(colorIdx, ic);
        b.setImagePadding(insets);
    }

    public static void styleButtonWithRCColor( RCButton b, String ic, int colorIdx, int padding, String altString, int altcolor) {
        if (b == null || ic == null)
            return;

        b.tintedWithRCColor(colorIdx, ic, altString, altcolor);
        b.setImagePadding(padding, padding, padding, padding);
    }

    public static void styleButtonWithRCColor( RCButton b, String ic, int colorIdx, int padding) {
        if (b == null || ic == null)
            return;

        b.tintedWithRCColor(colorIdx, ic);
        b.setImagePadding(padding, padding, padding, padding);
    }

    /**
     * Uses tintedWithPlainColor instead of the RCColor-resolved tint, with the caller's padding.
     */
    public static void styleButtonWithPlainRCColor( RCButton b, String ic, int colorIdx, int padding) {
        if (b == null || ic == null)
            return;

        b.tintedWithPlainColor(colorIdx, ic);
        b.setImagePadding(padding, padding, padding, padding);
    }


    /**
     * Resolves the RCColor index to ARGB before the lookup, so the cache key holds the resolved
     * color.
     */
    public static Drawable cachedImageRCColor(String ic, int color) {
        return cachedImage(ic, RCColor.colorFor(color));
    }

    /**
     * Builds the same key format that cachedImage uses: the name, RCColor.colorStr of the color
     * and the dark-mode flag, joined by underscores. Locale.ENGLISH keeps %d in ASCII digits
     * whatever the device locale.
     */
    public static String imageName(String ic, int color) {
        return String.format(java.util.Locale.ENGLISH, "%s_%s_%d", ic, RCColor.colorStr(color), RCColor.darkMode());
    }
    
    /**
     * Untinted lookup keyed by the bare name; a hit is returned only if it is a BitmapDrawable
     * whose bitmap is not recycled. On a miss, the drawable is loaded by name and returned without
     * being put in imageCache. A null name returns the empty drawable; an unknown name is reported
     * to sentryError and returns null.
     */
    public static Drawable cachedImage(String ic) {

        if (ic == null)
            return AppCompatResources.getDrawable(MainActivity.context(), R.drawable.empty);

        synchronized (RCStyle.class) {
            Drawable ret = imageCache.get(ic);
            if (ret != null && ret instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable)ret;
                // A recycled bitmap can no longer be drawn, so its entry is dropped and the
                // drawable is loaded again below.
                if (bd.getBitmap().isRecycled()) {
                    imageCache.remove(ic); //remove the key and fall through to recreate
                } else {
                    return ret;
                }
            }
            MainActivity ctx = MainActivity.main();
            @SuppressLint("DiscouragedApi") int resId = ctx.getResources().getIdentifier(ic , "drawable", ctx.getPackageName());
            if (resId != 0) {
                Drawable d = AppCompatResources.getDrawable(MainActivity.context(),  resId);
                return d;
            }
            else {
                MainActivity.sentryError(new Exception("resourceId wrong " + ic));
                return null;
            }
        }
    }

    /**
     * Uses MainActivity.main() as the context.
     */
    public static Drawable cachedImage(String ic, int color) {
        return cachedImage(ic, color, MainActivity.main());
    }

    /**
     * Returns a tinted copy of the drawable named ic. A different color or dark-mode value
     * produces a separate cache entry. color 0 gives the empty drawable. The lock covers the
     * lookup, load and insert, so concurrent callers never store two copies under one key.
     */
    public static Drawable cachedImage(String ic, int color, Context ctx) {

        if (ic == null || color == 0)
            return AppCompatResources.getDrawable(ctx, R.drawable.empty);

        synchronized (RCStyle.class) {
            String imgStr = String.format(java.util.Locale.ENGLISH, "%s_%s_%d", ic, RCColor.colorStr(color), RCColor.darkMode());
            Drawable ret = imageCache.get(imgStr);
            // Cached entries that are not BitmapDrawables, such as vector drawables, never match
            // here. They are loaded, tinted and stored again on each call, replacing the old
            // entry.
            if (ret != null && ret instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable)ret;
                if (bd.getBitmap().isRecycled()) {
                    imageCache.remove(imgStr); //remove the key and fall through to recreate
                } else {
                    return ret;
                }
            }
            @SuppressLint("DiscouragedApi") int resId = ctx.getResources().getIdentifier(ic , "drawable", ctx.getPackageName());
            if (resId != 0) {
                Drawable d = AppCompatResources.getDrawable(ctx,  resId)  ;

                // The tint goes onto a new drawable built from the loaded one's constant state, so
                // the stored entry is not shared with other users of the same resource.
                d = imageTintedWithColor(color, 0.0f, d);
                imageCache.put(imgStr, d);


                return d;// already copied.
            }
            else {
                // Unknown names are not cached, so each later call repeats the lookup and the
                // report.
                MainActivity.sentryError(new Exception("resourceId wrong " + ic));
                return null;
            }
        }

    }


    /**
     * Builds a preference row from rc_button: full width, prefs_item_height tall, with
     * prefs_item_margin above and below. t is a string resource id. Disabled rows are gray and not
     * clickable; enabled rows are dark gray.
     */
    public static RCButton itemWith(LayoutInflater inflater, int t, boolean enabled) {
        Context ctx = MainActivity.context();
        int fontSize = (int)ctx.getResources().getDimension(R.dimen.prefs_text_size);
        int height = (int)ctx.getResources().getDimension(R.dimen.prefs_item_height);
        int margin = (int)ctx.getResources().getDimension(R.dimen.prefs_item_margin);

        // Inflated with no parent, so the layout params are set explicitly; ALIGN_PARENT_LEFT
        // takes effect only inside a RelativeLayout.
        RCButton ret = (RCButton) inflater.inflate(R.layout.rc_button, null, false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.topMargin = margin;
        params.bottomMargin = margin;
        ret.setTextColor(RCColor.colorFor(enabled ?  RCColor.RENVIRA_COLOR_DARKGRAY : RCColor.RENVIRA_COLOR_GRAY));
        ret.setLayoutParams(params);
        ret.setText(t);
        ret.setTextSizePx(fontSize);
        ret.setClickable(enabled);
        return ret;
    }

    /**
     * Builds the same row from a literal string instead of a resource id.
     */
    public static RCButton itemWith(LayoutInflater inflater, String ts, boolean enabled) {
        Context ctx = MainActivity.context();
        int fontSize = (int)ctx.getResources().getDimension(R.dimen.prefs_text_size);
        int height = (int)ctx.getResources().getDimension(R.dimen.prefs_item_height);
        int margin = (int)ctx.getResources().getDimension(R.dimen.prefs_item_margin);

        RCButton ret = (RCButton) inflater.inflate(R.layout.rc_button, null, false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.topMargin = margin;
        params.bottomMargin = margin;
        ret.setTextColor(RCColor.colorFor(enabled ?  RCColor.RENVIRA_COLOR_DARKGRAY : RCColor.RENVIRA_COLOR_GRAY));
        ret.setLayoutParams(params);
        ret.setText(ts);
        ret.setTextSizePx(fontSize);
        ret.setClickable(enabled);
        return ret;
    }
    
    /**
     * Clears the map and replaces it under the lock, so later lookups reload and retint every
     * drawable.
     */
    public static void clear() {
        synchronized (RCStyle.class) {
            imageCache.clear();
            imageCache = new HashMap<>();
        }
    }

    


    /**
     * Selected icons are dark gray and unselected ones gray; a null icon skips both the tint and
     * the padding.
     */
    public static void styleNavigationButton(RCButton b, String ic, boolean sel) {
        if (b == null)
            return;
        if (ic != null) {
            b.tintedWithRCColor(sel ? RCColor.RENVIRA_COLOR_DARKGRAY : RCColor.RENVIRA_COLOR_GRAY, ic);
        }
        int inset = (int) insetForToolbarButton(false);
        if (ic != null) b.setImagePadding(inset, inset, inset, inset);
    }
    /**
     * Tints and measures with the given activity instead of MainActivity, so the inset comes from
     * that activity's resources, while the tablet check still reads MainActivity.isTablet.
     */
    public static void styleNavigationButton(RCButton b, String ic, AppCompatActivity ava) {
        if (b == null)
            return;
        if (ic != null) {
            b.tintedWithRCColor(RCColor.RENVIRA_COLOR_DARKGRAY, ic, ava);
        }
        int inset = (int) insetForToolbarButton(false, ava);
        if (ic != null) b.setImagePadding(inset, inset, inset, inset);
    }

    /**
     * Delegates with MainActivity.main(), so the icon is always dark gray.
     */
    public static void styleNavigationButton(RCButton b, String ic) {
        styleNavigationButton(b, ic, MainActivity.main());
    }

}
