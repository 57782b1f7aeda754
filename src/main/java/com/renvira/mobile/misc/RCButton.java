/*
 * A LinearLayout button whose text view, image view and notification badge are looked up by id.
 * Its setters do nothing when the matching child is absent. The tinting methods take drawables
 * from RCStyle's cache and remember the last image key in _imageName, so repeating the same mask
 * and color skips the reload. The two-mask variants stack a base drawable and a tinted overlay in
 * a LayerDrawable. Public user fields let callers attach their own data to the view.
 */
package com.renvira.mobile.misc;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;

public class RCButton extends LinearLayout {

    private String _sourceImage;
    /**
     * Key of the last tinted image: the mask-and-color name, plus an underscore and the second
     * name for layered variants. setImageDrawable does not reset it, so a direct drawable set
     * leaves the old key in place.
     */
    private String _imageName;

    public RCButton(Context context) {
        super(context);
    }

    public RCButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RCButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Free fields for callers to attach identifying data; nothing in this class reads them.
     */
    public String userString;
    public Object userData;
    public int userIndex;
    public String userViewId;

    /**
     * Both setText overloads also force single-line mode and make the text view visible, so a
     * hidden label reappears once text is set.
     */
    public void setText(int stringId)
    {
        View view = this.findViewById(R.id.rc_button_text1);
        if (view!=null && view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setSingleLine(true);
            tv.setText(stringId);
            view.setVisibility(VISIBLE);
        }
    }

    public void setText(CharSequence str)
    {
        View view = this.findViewById(R.id.rc_button_text1);
        if (view!=null && view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setSingleLine(true);
            tv.setText(str);
            view.setVisibility(VISIBLE);
        }
    }

    /**
     * The cached overlay built from mask and imageColor is the second layer, so it is drawn on top
     * of the given drawable.
     */
    public void setImageDrawable(Drawable drawable, String mask, int imageColor) {
        _sourceImage = null;
        View view = this.findViewById(R.id.rc_button_image);
        if (view!=null && view instanceof ImageView) {
            Drawable drawable2 = RCStyle.cachedImage(mask, imageColor);
            LayerDrawable ldrawable = new LayerDrawable(new Drawable[]{drawable, drawable2});
            ((ImageView) view).setImageDrawable(ldrawable);
        }
    }

    public void setImageDrawable(Drawable drawable)
    {
        _sourceImage = null;
        View view = this.findViewById(R.id.rc_button_image);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        }
    }

    /**
     * Unlike the other setters, this targets whatever child id the caller passes, not only the
     * button image.
     */
    public void setImageResource(int viewId, int drawableId)
    {
        View view = this.findViewById(viewId);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(drawableId);
        }
    }

    /**
     * Builds the combined key and returns early if it equals the last one applied. The key is
     * stored only when the base drawable loads, so a failed lookup is tried again next time. The
     * drawable, possibly null, is applied either way.
     */
    public void tintedWithColor(int color, String mask, String mask2, int color2)
    {
        String str = "";
        str+=RCStyle.imageName(mask, color);
        str+="_";
        str+=RCStyle.imageName(mask2, color2);
        if (str.equals(_imageName)) { return; }

        Drawable drawable = RCStyle.cachedImage(mask, color);
        if (drawable!=null) {
            _imageName = RCStyle.imageName(mask, color);
            _imageName+="_";
            _imageName+=RCStyle.imageName(mask2, color2);
        }
        setImageDrawable(drawable, mask2, color2);
    }

    /**
     * Same skip-and-store rule as the layered variant, with a single mask and color key and no
     * overlay.
     */
    public void tintedWithColor(int color, String mask)
    {
        String str = RCStyle.imageName(mask, color);
        if (str.equals(_imageName)) { return; }

        Drawable drawable = RCStyle.cachedImage(mask, color);
        if (drawable!=null) {
            _imageName = RCStyle.imageName(mask, color);
        }
        setImageDrawable(drawable);
    }

    /**
     * Resolves colorId through RCColor.plainColorFor before tinting. A null or empty mask leaves
     * the image unchanged.
     */
    public void tintedWithPlainColor(int colorId, String mask)
    {
        if (mask==null||mask.length()==0) { return; }

        int colorInt =  RCColor.plainColorFor(colorId);
        String str = RCStyle.imageName(mask, colorInt);
        if (str.equals(_imageName)) { return; }

        Drawable drawable = RCStyle.cachedImage(mask, colorInt);
        if (drawable!=null) {
            _imageName = RCStyle.imageName(mask, colorInt);
        }
        setImageDrawable(drawable);
    }

    /**
     * Uses the application context obtained from MainActivity.main().
     */
    public void tintedWithRCColor(int colorId, String mask)
    {
        this.tintedWithRCColor(colorId, mask, MainActivity.main().getApplicationContext());
    }

    public void tintedWithRCColor(int colorId, String mask, Context context)
    {
        if (mask==null||mask.length()==0) { return; }

        int colorInt =  RCColor.colorFor(colorId, context);
        String str = RCStyle.imageName(mask, colorInt);
        if (str.equals(_imageName)) { return; }

        Drawable drawable = RCStyle.cachedImage(mask, colorInt, context);
        if (drawable!=null) {
            _imageName = RCStyle.imageName(mask, colorInt);
        }
        setImageDrawable(drawable);
    }

    /**
     * The cache key uses colorInt2 as passed, while the overlay is tinted with colorInt3, the
     * value RCColor.colorFor returns for it.
     */
    public void tintedWithRCColor(int colorId, String mask, String mask2, int colorInt2)
    {
        if (mask==null||mask.length()==0) { return; }

        int colorInt =  RCColor.colorFor(colorId);
        int colorInt3 = RCColor.colorFor(colorInt2);

        String str = RCStyle.imageName(mask, colorInt);
        str+="_";
        str+=RCStyle.imageName(mask2, colorInt2);
        if (str.equals(_imageName)) { return; }

        Drawable drawable = RCStyle.cachedImage(mask, colorInt);
        if (drawable!=null) {
            _imageName = RCStyle.imageName(mask, colorInt);
            _imageName+="_";
            _imageName+=RCStyle.imageName(mask2, colorInt2);
        }
        setImageDrawable(drawable, mask2, colorInt3);
    }

    public void setTextColor(int colorId)
    {
        View view = this.findViewById(R.id.rc_button_text1);
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setSingleLine(true);
            tv.setTextColor(colorId);
        }
    }

    /**
     * Expects a four-element array in left, top, right, bottom order.
     */
    public void setImagePadding(int[] padding)
    {
        View view = this.findViewById(R.id.rc_button_image);
        if (view instanceof ImageView) {
            view.setPadding(padding[0], padding[1], padding[2], padding[3]);
        }
    }

    public void setImagePadding(int padding)
    {
        View view = this.findViewById(R.id.rc_button_image);
        if (view instanceof ImageView) {
            view.setPadding(padding, padding, padding, padding);
        }
    }

    public void setImagePadding(int left, int top, int right, int bottom)
    {
        setImagePadding(new int[]{left, top, right, bottom});
    }

    /**
     * Fills the caller's four-element array in left, top, right, bottom order. The array is left
     * untouched when there is no image view.
     */
    public void getImagePadding(int padding[])
    {
        View view = this.findViewById(R.id.rc_button_image);
        if (view instanceof ImageView) {
            padding[0] = view.getPaddingLeft();
            padding[1] = view.getPaddingTop();
            padding[2] = view.getPaddingRight();
            padding[3] = view.getPaddingBottom();
        }
    }

    public void setTextFont(Typeface font)
    {
        View view = this.findViewById(R.id.rc_button_text1);
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setTypeface(font);
        }
    }

    /**
     * Size is in scaled pixels and follows the user's font-size setting. setTextSizePx below uses
     * raw pixels.
     */
    public void setTextSize(int size)
    {
        View view = this.findViewById(R.id.rc_button_text1);
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setSingleLine(true);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    public void setTextSizePx(int px)
    {
        View view = this.findViewById(R.id.rc_button_text1);
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setSingleLine(true);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        }
    }

    public void setImageVisibility(int visibility)
    {
        View view = this.findViewById(R.id.rc_button_image);
        if (view instanceof ImageView) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Converts size from dp and sets both width and height, so the image is square. The image's
     * layout params must be LinearLayout params for the cast.
     */
    public void setImageSize(float size)
    {
        View view = this.findViewById(R.id.rc_button_image);
        if (view instanceof ImageView) {
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            params.height = (int)Helpers.convertDpToPixel(size);
            params.width = (int)Helpers.convertDpToPixel(size);
            view.setLayoutParams(params);
        }
    }

    /**
     * Does nothing when RCColor.darkMode() returns 0. Otherwise inflates another rc_button as a
     * dark-gray circle of size by size pixels that cannot be clicked or focused. It gives the
     * circle the rcbutton_circle id and appends it as the last child.
     */
    public void addColorCircle(int size, int padding)
    {
        if (RCColor.darkMode()==0) { return; }

        LayoutParams params = new LayoutParams(size, size);
        RCButton button = (RCButton)MainActivity.main().getLayoutInflater().inflate(R.layout.rc_button, null, false);
        button.setLayoutParams(params);
        button.setImagePadding(padding);
        button.setClickable(false);
        button.setFocusable(false);
        button.setId(R.id.rcbutton_circle);

        button.tintedWithColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKGRAY), "circle_regular");
        this.addView(button);
    }

    /**
     * Removes one view with that id per call, so each earlier addColorCircle call needs its own
     * removal.
     */
    public void removeColorCircle()
    {
        View children = this.findViewById(R.id.rcbutton_circle);
        if (children!=null) {
            this.removeView(children);
        }
    }

    public void setTextEllipsize(TextUtils.TruncateAt value)
    {
        View view = this.findViewById(R.id.rc_button_text1);
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setSingleLine(true);
            tv.setEllipsize(value);
        }
    }

    public void setTextGravity(int gravity)
    {
        View view = this.findViewById(R.id.rc_button_text1);
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setSingleLine(true);
            tv.setGravity(gravity);
        }
    }

    /**
     * Alpha shown while disabled; setEnabled restores 1 when enabled.
     */
    protected float _disableAlpha = 0.5f;

    /**
     * Changes only clickability and alpha, without calling super.setEnabled, so isEnabled() and
     * the children's enabled state stay as they were.
     */
    @Override
    public void setEnabled(boolean enabled) {

        this.setClickable(enabled);

        if (enabled) {
            this.setAlpha(1);
        } else {
            this.setAlpha(_disableAlpha);
        }

    }

    /**
     * Uses the bare mask name as the _imageName key, with the same skip-and-store rule as the
     * tinting methods.
     */
    public void tintedWithImage(String mask)
    {
        if (mask==null||mask.length()==0) { return; }
        if (mask.equals(_imageName)) { return; }

        Drawable drawable = RCStyle.cachedImage(mask);
        if (drawable!=null) {
            _imageName = mask;
        }
        setImageDrawable(drawable);
    }

    /**
     * Hides the badge with INVISIBLE rather than GONE, so it keeps its layout space.
     */
    public void setNotification(boolean visible)
    {
        View view = this.findViewById(R.id.rc_button_notification);
        if (view==null) { return; }
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

}
