/*
 * Popup listing a document's supplementary files, with one tappable row per file after the first,
 * built into the supplements_list layout through BasePopupView. show() stores the document before
 * calling the base show, since loadComponents reads it to build the rows. Each row carries its
 * file index as a tag. Tapping a row closes the popup and opens that file of the same document
 * through MainActivity.views(), while tapping the parent area just closes it.
 */
package com.renvira.mobile.pdfcontrols;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.document.ItemFileObject;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.popups.BasePopupView;

import java.util.Locale;

public class SupplementsListView extends BasePopupView implements View.OnClickListener {

    private PdfDocObject _doc;

    public SupplementsListView() {
        super();
    }

    public void show(@NonNull View v, int loc_x, @NonNull PdfDocObject doc) {
        _doc = doc;
        super.show(v, loc_x, R.layout.supplements_list);
    }

    @Override
    protected void loadComponents(View v) {
        RCStyle.stylePdfPopup(v);
        View parentView = v.findViewById(R.id.supplements_list_parent);
        LinearLayout list = (LinearLayout)  v.findViewById(R.id.supplements_list_list);

        // add all supplement rows to the list (file 0 is the main document)
        int numSuppl = _doc.getDocumentFiles().filesCount();
        MainActivity a = MainActivity.main();
        LayoutInflater inflater = a.getLayoutInflater();
        // Each row is tagged with its file index i so that onItemClick knows which file to open.
        for (int i = 1; i < numSuppl; i++) {
            View supplItem = inflater.inflate(R.layout.supplement_list_item, null, false);
            supplItem.setClickable(true);
            supplItem.setOnClickListener(this);
            supplItem.setTag(i);
            TextView text= (TextView)supplItem.findViewById(R.id.supplements_list_item_text);
            ItemFileObject file = _doc.getDocumentFiles().getFile(i);
            // A file with no name falls back to the localized supplement label followed by its
            // index, for example the label plus " 2" for index 2; a null file leaves the row text
            // empty.
            String name = "";
            if (file != null) {
                name = file.getObjectValue("name");
                if (name ==null || name.length()==0) {
                    String format = a.getString(R.string.supplement);
                    name = String.format(Locale.ENGLISH,"%s %d",format,i);
                }
            }
            text.setText(name);
            list.addView(supplItem);
        }

        // Tapping the popup's parent area, outside any row, closes the popup.
        parentView.setClickable(true);
        parentView.setOnClickListener(this);
        super.loadComponents(v);
    }
    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();
            if (id == R.id.supplements_list_parent) {
                close();
            } else if (id == R.id.supplements_list_item) {
                onItemClick(view);
            }
        } catch (Exception e) {
            MainActivity.sentryError(e);
        }
    }
    /**
     * Views without an Integer tag are ignored. The popup is closed before pushArticle opens the
     * file by document id and index.
     */
    private void onItemClick(View view) {
        if (!(view.getTag() instanceof Integer)) {
            return;
        }
        int fileIndex = (int) view.getTag();
        close();
        MainActivity.views().pushArticle(_doc.objectId,fileIndex);
    }

}
