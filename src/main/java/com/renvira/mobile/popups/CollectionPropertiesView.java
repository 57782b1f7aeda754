/*
 * Shows a read-only dialog describing one collection: its name at the top and a list of status and
 * permission rows. show stores the id and inflates the layout. loadComponents then finds the
 * collection in the local store, reads its JSON, and adds rows for the user's role (developers
 * only), the personal, organization and shared status, and each "can_" right. addRow builds each
 * row, rendering yes or no for numbers and booleans and plain text otherwise. The done button
 * closes the dialog.
 */
package com.renvira.mobile.popups;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.HelpOverlay;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;

import java.util.Iterator;
import java.util.Locale;

public class CollectionPropertiesView extends BaseDialogView
{

    private String _collectionId = null;

    //*********************************************************
    public void show(String aCollId)
    {
        // A null or empty id shows nothing and leaves _collectionId unchanged.
        if(aCollId == null || aCollId.length() == 0)
            return;

        _collectionId = aCollId;
        View dialogView = show(R.layout.collection_properties_view);
        ((Button)dialogView.findViewById(R.id.collection_properties_done)).setOnClickListener(this);
    }
    //*********************************************************

    //*********************************************************
    @Override
    protected void finalize()
    throws Throwable
    {
        super.finalize();
    }
    //*********************************************************

    //*********************************************************
    private void addRow(LayoutInflater ai, LinearLayout aParent, String aLabel, Object value)
    {
        Resources r = MainActivity.context().getResources();
        int px = (int)r.getDimension(R.dimen.prefs_item_inset);
        RCButton item = RCStyle.itemWith(ai, "", true);
        // Integer and Boolean values become "label? YES" or "label? NO". YES uses a solid edit
        // icon in the accent colour and NO a stop icon in gray. An Integer counts as YES only when
        // it is above zero, so 0 and negative values read NO.
        if(value instanceof Integer)
        {
            int intVal = (Integer)value;
            if(intVal > 0)
                RCStyle.stylePrefsButtonStr(item, "edit_solid", RCColor.RENVIRA_COLOR_RCP, String.format(Locale.ENGLISH, "%s? %s", aLabel, "YES"), RCColor.RENVIRA_COLOR_DARKGRAY, px);
            else
                RCStyle.stylePrefsButtonStr(item, "stop_regular", RCColor.RENVIRA_COLOR_GRAY, String.format(Locale.ENGLISH, "%s? %s", aLabel, "NO"), RCColor.RENVIRA_COLOR_DARKGRAY, px);
        }
        else
        if(value instanceof Boolean)
        {
            boolean boolVal = (Boolean)value;
            if(boolVal)
                RCStyle.stylePrefsButtonStr(item, "edit_solid", RCColor.RENVIRA_COLOR_RCP, String.format(Locale.ENGLISH, "%s? %s", aLabel, "YES"), RCColor.RENVIRA_COLOR_DARKGRAY, px);
            else
                RCStyle.stylePrefsButtonStr(item, "stop_regular", RCColor.RENVIRA_COLOR_GRAY, String.format(Locale.ENGLISH, "%s? %s", aLabel, "NO"), RCColor.RENVIRA_COLOR_DARKGRAY, px);
        }
        else
        {
            // Other values show the label alone with an info icon. A String is appended after a
            // space, so the status rows that pass "" end with a trailing space.
            String srcStr = aLabel;
            if(value instanceof String)
                srcStr = String.format(Locale.ENGLISH, "%s %s", aLabel, (String)value);

            RCStyle.stylePrefsButtonStr(item, "info_regular", RCColor.RENVIRA_COLOR_DARKGRAY, srcStr, RCColor.RENVIRA_COLOR_DARKGRAY, px);
        }

        //Disable click
        item.setOnClickListener(null);
        aParent.addView(item);
    }
    //*********************************************************

    //*********************************************************
    @Override
    protected void loadComponents(View parent)
    {
        MainActivity mainAc = MainActivity.main();
        TextView topLabel = (TextView)parent.findViewById(R.id.collection_properties_toplabel);
        ScrollView scroller = (ScrollView)parent.findViewById(R.id.collection_properties_scroll);
        // Nothing is built when the activity is already destroyed or the layout lacks the label or
        // the scroller.
        if (mainAc.isDestroyed() || topLabel == null || scroller == null)
            return;

        //Clean first
        topLabel.setText("");

        //Load collection
        CollectionObject coll = CollectionObject.collectionForId(_collectionId, 0);
        // A collection missing from the local store closes the dialog instead of showing an empty
        // one.
        if(coll == null)
        {
            close();
            return;
        }

        LayoutInflater mouil = MainActivity.main().getLayoutInflater();
        LinearLayout listing = (LinearLayout)parent.findViewById(R.id.collection_properties_list);
        // Old rows are removed first so that reloading does not duplicate them.
        listing.removeAllViews();
        topLabel.setText(coll.getName());

        //Get data and stuff
        RCJSONObject colData = coll.jsonData();
        // Without valid JSON only the name is shown, and the method returns before
        // super.loadComponents.
        if(colData == null || !colData.valid())
            return;

        RCJSONObject collRights = colData.jsonObjectFor("user");

        //Role is only shown to developers
        if(Settings.Companion.isCurrentUserDeveloper())
        {
            String role = collRights.stringForKey("role");
            addRow(mouil, listing, mainAc.getString(R.string.coll_role), role);
        }

        //Add status
        if(_collectionId.equals(Settings.Companion.getUserId()))
            addRow(mouil, listing, mainAc.getString(R.string.coll_personal), "");

        // The personal row appears when the collection id equals the user id. Organization and
        // shared rows appear only for numbers above zero, and a missing key gives null and skips
        // its row.
        Integer org = colData.numberForKey("organization_id");
        if(org != null && org > 0)
            addRow(mouil, listing, mainAc.getString(R.string.coll_organization), "");

        Integer shareMode = colData.numberForKey("shared");
        if(shareMode != null && shareMode > 0)
            addRow(mouil, listing, mainAc.getString(R.string.coll_shared), "");

        //Rights; "can_" prefixed rights are shown
        for(Iterator<String> i = collRights.keys(); i.hasNext(); )
        {
            // Example: key "can_edit" looks up the string "coll_can_edit". If that lookup gives
            // null or empty, the raw key becomes the label. Keys without the prefix are skipped,
            // and rows follow the JSON object's key order.
            String key = i.next();
            if(key.startsWith("can_"))
            {
                Object val = collRights.getObject(key);
                String prefKey = "coll_" + key;
                String labelStr = HelpOverlay.getAndroidString(prefKey);
                addRow(mouil, listing, (labelStr == null || labelStr.length() == 0) ? key : labelStr, val);
            }
        }

        super.loadComponents(parent);
    }
    //*********************************************************

    //*********************************************************
    @Override
    public void onClick(View aSrc)
    {
        // The base handler runs first. The done button then closes the dialog, and any exception
        // is reported to sentryError.
        super.onClick(aSrc);

        try
        {
            if(aSrc.getId() == R.id.collection_properties_done)
                close();
        }
        catch (Exception e)
        {
            MainActivity.sentryError(e);
        }

    }
    //*********************************************************
}
