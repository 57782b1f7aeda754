/*
 * Shows a popup with eight color swatches for a document and applies the tapped color to it. show
 * only opens the popup for a non-null document pointer, and the layout is loaded through the base
 * class. Each swatch is tagged with its position plus one. onClick maps the tag back into _colors,
 * calls setItemColor on the document and posts an "item:updated" notification with the document's
 * objectId before closing. A tap on the parent view only closes.
 */
package com.renvira.mobile.popups;

import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;

import java.util.HashMap;

public class ItemColorView extends BasePopupView implements View.OnClickListener {


    /**
     * Constructor
     */
    public ItemColorView() {
        super();
    }

    /**
     * Show
     * @param v
     */
    public void show(View v, int index, PdfDocManager.PdfDocPtr pdfDoc) {
        _pdfDocumentPtr = pdfDoc;
        if(_pdfDocumentPtr != null) {
            _collectionId = _pdfDocumentPtr.doc.collectionId;

            // Collection ids starting with "search" or "recom" are replaced by the current user
            // id.
            if(_collectionId.startsWith("search") ||
                    _collectionId.startsWith("recom")) {
                _collectionId = Settings.Companion.getUserId();
            }
            this.show(v, index, R.layout.item_color_view);
        }
    }

    @Override
    protected RectF preferredContentSizePx() {
        float iconSize = MainActivity.context().getResources().getDimension(R.dimen.toolbar_icon_wh);
        int inset = (int)Helpers.convertDpToPixel(20);

        // Four icons wide and two high, plus a 20 dp inset. For example, 48 px icons with a 40 px
        // inset give a 232 × 136 rectangle.
        return new RectF(0, 0, (int)(iconSize * 4) + inset, (int)(iconSize * 2) + inset);
    }

    @Override
    protected void loadComponents(View layoutRoot) {
        // Inflater
        LayoutInflater inflater = MainActivity.main().getLayoutInflater();

        // View from layout
        View vw = layoutRoot.findViewById(R.id.item_color_parent);

        vw.setOnClickListener(this);
        vw.setClickable(true);

        // Context
        final MainActivity main = MainActivity.main();

        // Buttons
        RCButton[] buttons = {
            (RCButton)vw.findViewById(R.id.item_color_button_0),
            (RCButton)vw.findViewById(R.id.item_color_button_1),
            (RCButton)vw.findViewById(R.id.item_color_button_2),
            (RCButton)vw.findViewById(R.id.item_color_button_3),
            (RCButton)vw.findViewById(R.id.item_color_button_4),
            (RCButton)vw.findViewById(R.id.item_color_button_5),
            (RCButton)vw.findViewById(R.id.item_color_button_6),
            (RCButton)vw.findViewById(R.id.item_color_button_7),
        };

        for (int i = 0; i < buttons.length; i++){
            RCButton bt = buttons[i];
            bt.setOnClickListener(this);
            // Tag is the color index plus one
            bt.setTag(i + 1);
            int inset = (int)RCStyle.insetForToolbarButton(false);
            // Non-empty entries are drawn as filled circles in that color; the empty last entry is
            // drawn as an outline circle.
            if (_colors[i].length() > 0){
                RCStyle.styleButtonWithColor(bt, "circle_solid", RCColor.colorFromHex(_colors[i]), inset / 2);
            }
            else {
                RCStyle.styleButtonWithRCColor(bt, "circle_regular", RCColor.RENVIRA_COLOR_DARKGRAY, inset / 2);
            }
        }

        layoutRoot.setOnClickListener(this);
        super.loadComponents(layoutRoot);

    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.item_color_parent) {
                // Tap outside the buttons closes
                this.close();
            } else {
                // A tag that is missing or not an Integer throws here; the error is reported by
                // the catch below and the popup stays open.
                int i = (int) v.getTag();
                if (i > 0) {
                    String color = _colors[i - 1];
                    // For the eighth swatch the color passed is the empty string.
                    _pdfDocumentPtr.doc.setItemColor(color);

                    // Notify
                    Notifications.defaultNot().notify("item:updated", _pdfDocumentPtr.doc.objectId, new HashMap<String, Object>());
                }
                this.close();
            }
        } catch(Exception e) {
            MainActivity.sentryError(e);
        }
    }

    private String _collectionId;
    private PdfDocManager.PdfDocPtr _pdfDocumentPtr;
    /**
     * Order matches item_color_button_0 through _7, so index tag - 1 picks the swatch's color.
     */
    private String[] _colors = {"#fe3018", "#fe8e23", "#fed12f", "#00d127", "#1ea4fc", "#fd8afc", "#bfbfbf", ""};
}
