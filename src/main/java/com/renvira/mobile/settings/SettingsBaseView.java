/*
 * Shared base for the settings screens. It builds setting rows from one button layout, wires the
 * title bar and back button, and shows a busy indicator. loadComponents sets up the menu toggle,
 * the progress view, a notification subscription and the back button; subclasses call it first and
 * then style their own rows. The back button asks viewShouldClose before closeView pops back to
 * the main settings view. Notifications reach subclasses through _notListener and onNotification,
 * and releaseView removes the subscription. Rows are built by styleButton, either from inflated
 * layouts or through the addChecked, addLabel and addOption helpers.
 */
package com.renvira.mobile.settings;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.views.ViewFragment;

import java.util.HashMap;

public class SettingsBaseView extends ViewFragment implements View.OnClickListener {

    /**
     * Set by subclasses once a save has finished, so a later close request is not blocked again.
     */
    protected  boolean _saved = false;
    protected RCJSONObject _userData = null;
    protected String _originalName = null;
    protected String _originalEmail = null;
    protected String _originalInstitution = null;
    protected String _originalPosition = null;

    /**
     * Id returned by Notifications when loadComponents subscribes; non-null means a subscription
     * is active and must be removed in releaseView.
     */
    protected String _notMetadata = null;

    public SettingsBaseView() {
    }

    // ========================================================================================
    // region LifeCycle
    // ========================================================================================

    @Override
    protected  void releaseView() {
        if(_notMetadata != null)
        {
            Notifications.defaultNot().removeId(_notMetadata);
            // Cleared so a later loadComponents subscribes again instead of keeping a stale id.
            _notMetadata = null;
        }
    }

    // endregion

    // ========================================================================================
    // region Loading
    // ========================================================================================

    protected void setViewTitle(View view, int title, boolean allowback) {
        setViewTitle(view, MainActivity.main().getString(title), allowback);
    }

    protected void setViewTitle(View view, String title, boolean allowback) {

        // The back button doubles as the title bar: its text is the title, and its arrow image is
        // shown only when going back is allowed.
        RCButton back =  (RCButton) view.findViewById(R.id.settings_back);
        back.setText(title);
        if(allowback) {
            RCStyle.styleBackButton(back, "left_regular");
            back.setImageVisibility(View.VISIBLE);
        } else {
            back.setImageVisibility(View.GONE);
        }
        back.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKERGRAY));
        // The dimension is already in pixels, so it is passed to setTextSizePx as is.
        back.setTextSizePx((int)MainActivity.context().getResources().getDimension(R.dimen.toolbar_text_size));
    }

    /**
     * A null title or value hides that text view instead of clearing it, so callers pass "" to
     * keep an empty field visible.
     */
    protected void styleButton(RelativeLayout button, String title, String value, String icon, boolean multiline, boolean allowevents, int tag, int mask) {
        TextView label = (TextView) button.findViewById(R.id.settings_button_text);
        if (title != null) {
            label.setTypeface(Helpers.getFont(7));
            label.setText(title);
            label.setVisibility(View.VISIBLE);
        } else
            label.setVisibility(View.INVISIBLE);
        TextView valueview = (TextView) button.findViewById(R.id.settings_button_value);
        if (value != null) {
            valueview.setTypeface(Helpers.getFont(7));
            valueview.setText(value);
            valueview.setVisibility(View.VISIBLE);
        } else
            valueview.setVisibility(View.INVISIBLE);

        // A tag of 0 or below leaves the row without a click listener from this method; addLabel
        // relies on this to make static rows.
        if(tag > 0) {
            button.setTag(tag);
            button.setClickable(true);
            button.setOnClickListener(this);
        }

        ImageButton arrow = button.findViewById(R.id.settings_button_arrow);
        if(icon != null) {
            Drawable image = RCStyle.cachedImageRCColor(icon, RCColor.RENVIRA_COLOR_RCP);
            arrow.setVisibility(View.VISIBLE);
            arrow.setImageDrawable(image);
            // The arrow is made non-clickable so taps on it go to the row.
            arrow.setClickable(false);
        } else {
            arrow.setVisibility(View.INVISIBLE);
        }

        // each bit of the mask shows one separator
        if((mask & 0x0001) > 0)
            button.findViewById(R.id.settings_button_sep1).setVisibility(View.VISIBLE);
        // Bits only switch separators on, never off, so a separator left out of the mask keeps the
        // layout's default visibility. For example, mask 6 shows sep2 and sep4.
        if((mask & 0x0002) > 0)
            button.findViewById(R.id.settings_button_sep2).setVisibility(View.VISIBLE);
        if((mask & 0x0004) > 0)
            button.findViewById(R.id.settings_button_sep4).setVisibility(View.VISIBLE);
        if((mask & 0x0008) > 0)
            button.findViewById(R.id.settings_button_sep8).setVisibility(View.VISIBLE);

        button.setBackgroundResource(R.drawable.rcbutton_back);
    }
// endregion
    // ========================================================================================
    // region Handling Touches
    // ========================================================================================
    @Override
    public void onClick(View view) {
        // This fragment's onClick reaches this only for a view with the settings_back id;
        // loadComponents gives the back button its own listener instead.
        if(view.getId() == R.id.settings_back)
            onClose();
    }
    protected void onClose() {
        MainActivity.main().activateView("", null, null);
    }
// endregion

    // ========================================================================================
    // region Loading
    // ========================================================================================

    protected void loadComponents(View view) {
        if(view == null) return;
        RCButton button = (RCButton) view.findViewById(R.id.settings_menutoggle);
        // The menu toggle is hidden when the menu cannot be opened from this screen.
        if(MainActivity.main().canOpenMenu()) {
            RCStyle.styleToolbarButton(button, "menu3_regular");
            button.setOnClickListener(MainActivity.main().toogleMenu);
        } else {
            button.setVisibility(View.GONE);
        }

        CustomSyncIndicatorView progress = (CustomSyncIndicatorView) view.findViewById(R.id.settings_saveprog);
        if (progress != null) {
            progress.styleWith("null_solid", "busy_regular", true);
        }

        // The null check keeps a repeated loadComponents from adding a second subscription; the id
        // is removed again only in releaseView.
        if(_notMetadata == null) {
            _notMetadata = Notifications.defaultNot().addFor("appmeta:*", new String[]{"*"}, _notListener);
        }
        button = (RCButton) view.findViewById(R.id.settings_back);
        // Closing is gated by viewShouldClose, which a subclass can override to save first and
        // close later itself.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(viewShouldClose()) {
                    closeView();
                }
            }
        });
    }
//endregion

    // ========================================================================================
    // region Handling Touches
    // ========================================================================================

    protected void setBusy(boolean busy) {
        // Without a view there is nothing to update; once a view exists, the layout is expected to
        // contain settings_saveprog.
        if(getView() == null) return;
        CustomSyncIndicatorView progress = (CustomSyncIndicatorView) getView().findViewById(R.id.settings_saveprog);
        if(busy) {
            progress.setVisibility(View.VISIBLE);
            progress.startAnimate();
        } else {
            progress.stopAnimate();
            progress.setVisibility(View.INVISIBLE);
        }
    }

    protected  void closeView() {
        // Pops back to the main settings view and passes true to popViewController.
        MainActivity.main().popViewController(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_SettingsMain), true );
    }

    /**
     * Empty by default; subclasses override it to react to the subscribed notifications.
     */
    protected void onNotification(Notifications.NotificationEntry entry, String name, Object info, HashMap<String, Object> params) {
    }

    /**
     * Created as a field initializer, so it exists before loadComponents passes it to the
     * subscription.
     */
    protected Notifications.NotificationEntryListener _notListener = new Notifications.NotificationEntryListener() {
        @Override public void notification(Notifications.NotificationEntry entry, String name, Object info, HashMap<String, Object> params) {
            onNotification(entry, name, info, params);
        }
    };



    /**
     * With a null icon the arrow is hidden; otherwise it is tinted with the RCP colour and shown.
     */
    protected void styleButtonArrow(RelativeLayout button, String icon) {
        if(icon == null) {
            ImageButton arrow = button.findViewById(R.id.settings_button_arrow);
            arrow.setVisibility(View.INVISIBLE);
            return;
        }

        ImageButton arrow = button.findViewById(R.id.settings_button_arrow);
        Drawable image = RCStyle.cachedImageRCColor(icon, RCColor.RENVIRA_COLOR_RCP);
        arrow.setImageDrawable(image);
        arrow.setVisibility(View.VISIBLE);

    }

    public View addChecked(int id, String title, String value, int separator, LinearLayout container, View.OnClickListener listener, boolean checked) {
        // Nulls become "" so styleButton keeps both text views visible instead of hiding them.
        if(value == null) value = "";
        if(title == null) title = "";
        RelativeLayout layout = (RelativeLayout) MainActivity.main().getLayoutInflater().inflate(R.layout.settings_button, null);
        // An unchecked row still gets an icon name, so its arrow view stays visible like a checked
        // row's.
        String img = checked ? "check_regular" : "image_clear";

        // For a positive id styleButton attaches this fragment as click listener; a non-null
        // listener below replaces it.
        styleButton(layout, title, value, img, false, false, id, separator);
        if(listener == null) {
            // Without a listener the row is only dimmed; a positive id still leaves the fragment's
            // onClick attached.
            layout.setAlpha(0.5f);
        } else {
            layout.setClickable(true);
            layout.setOnClickListener(listener);
        }
        int height = (int)MainActivity.context().getResources().getDimension(R.dimen.settings_button_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,height);
        layout.setLayoutParams(params);
        // The id is stored again as the tag here even when it is 0, where styleButton set none.
        layout.setTag(id);
        container.addView(layout);
        return layout;
    }

    public View addChecked(int id, int title, int value, int separator, LinearLayout container, View.OnClickListener listener, boolean checked) {
        String sval = MainActivity.main().getString(value);
        return addChecked(id,MainActivity.main().getString(title),sval,separator,container,listener,checked);
    }

    public void addLabel(int resid, int separator, int margin, LinearLayout container) {
        String label = MainActivity.main().getString(resid);
        // A null string ends the call without adding anything.
        if(label == null) return;
        RelativeLayout layout = (RelativeLayout) MainActivity.main().getLayoutInflater().inflate(R.layout.settings_button, null);
        // Tag 0 leaves the label row without a click listener.
        styleButton(layout, label, null, "image_clear", false, false, 0, separator);
        int height = (int)MainActivity.context().getResources().getDimension(R.dimen.settings_button_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,height);
        // The margin is given in dp and converted to pixels for the layout params.
        params.leftMargin = (int)Helpers.convertDpToPixel(margin);
        layout.setLayoutParams(params);
        layout.setTag(0);
        container.addView(layout);
    }

    /**
     * Takes value before title, unlike addChecked; null arguments become "" so both text views
     * stay visible.
     */
    public void addOption(int id, String value, String title, int separator, int margin, LinearLayout container, View.OnClickListener listener) {
        String label = (title != null ? title : "");
        String sval = (value != null ? value : "");
        RelativeLayout layout = (RelativeLayout) MainActivity.main().getLayoutInflater().inflate(R.layout.settings_button, null);

        String img = "right_regular";
        styleButton(layout, label, sval, img, false, false, id, separator);
        if(listener == null) {
            layout.setAlpha(0.5f);
        } else {
            layout.setClickable(true);
            layout.setOnClickListener(listener);
        }


        int height = (int)MainActivity.context().getResources().getDimension(R.dimen.settings_button_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,height);
        params.leftMargin = (int)Helpers.convertDpToPixel(margin);
        layout.setLayoutParams(params);
        layout.setTag(id);
        container.addView(layout);
    }

    /**
     * This overload takes title before value and swaps them when delegating to the String
     * overload.
     */
    public void addOption(int id, int title, int value, int separator, int margin, LinearLayout container, View.OnClickListener listener) {
        String sresid = MainActivity.main().getString(value);
        addOption(id,sresid,MainActivity.main().getString(title),separator,margin,container, listener);
    }




    // endregion
}
