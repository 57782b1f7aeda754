package com.renvira.mobile.listviews;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.ItemTagsObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.sqldb2.SQLBuilder;

import java.util.Vector;

// <<<<<<<<<-----------------------------------------------
// CLASS DEFINITION: TagsListView
// ----------------------------------------------->>>>>>>>>
public class TagsListView extends PdfListView
{
    // >>>> PUBLIC VARIABLES
    // ----------------------------------------------------------------------------
    public String tagId;
    
    
    // >>>> INTERFAZ PRIVADA
    // ----------------------------------------------------------------------------
    private String _tagName;
    
    
    // >>>> MÉTODOS PÚBLICOS (VISTA)
    // ----------------------------------------------------------------------------
    public TagsListView() {
        localRowId = "items.rowid";
    }
    // >>>> MÉTODOS PÚBLICOS (VISTA)
    // ----------------------------------------------------------------------------
    @Override
    public void clearView(boolean filter, boolean bounds, boolean destroyedAlso) {
        super.clearView(true, false, false);
    }
    // >>>> MÉTODOS PRIVADOS
    // ----------------------------------------------------------------------------
    @Override
    protected void loadComponents(View rootView) {
        // associates views to buttons and fields
        super.loadComponents(rootView);
        // Set text watcher for edits
        CustomEditText _editField = (CustomEditText)rootView.findViewById(R.id.pdflist_edittext_edit);
        _editField.addCustomTextWatcher(_editWatcher);
        // Find the status footer
        rootView.findViewById(R.id.pdflist_status);
    }
    // >>>> MÉTODOS PRIVADOS
    // ----------------------------------------------------------------------------
    @Override
    protected void styleToolsButton(View rootView) {
        // Obtains a reference to the tools button
        CustomSyncIndicatorView buttonTools = (CustomSyncIndicatorView)rootView.findViewById(R.id.pdflist_tools);
        if (buttonTools == null)
        {
            return;
        }
        
        // sets its base icon and its core image
        buttonTools.styleWith("sync_regular", "sync_regular", true);
        buttonTools.setOnClickListener(this);
    }
    // >>>> PROTECTED METHODS (UI)
    // ----------------------------------------------------------------------------
    @Override
    protected void updateActions(View v) {
        // updates the available actions (depending on view items)
        Vector<String[]> actions = new Vector<String[]>();
        // Search segmented control
        actions.add(new String[] { "", "startSync:", "sync_regular", "sync_regular", "YES" });
        // Configures actions for the segmented control
        configureToolsWithActions(actions, v);
    }
    // <<<<<<<<<--------------------------------------------
    // NavigationBar
    // ------------------------------------------->>>>>>>>>
    public void setListViewTitle(String title) {
        // verifies it can do an active edit
        View rootView = getView();
        if (rootView != null) {
            // change rootView editable text
            EditText editField = (EditText)rootView.findViewById(R.id.pdflist_edittext_edit);
            if (editField != null) {
                // configure options for box off/on
                String inactive = MainActivity.main().getString(R.string.search_articles_list) + " ";
                
                String default_str = inactive + title;
                editField.setHint(default_str + "...");
            }
            
            // updates the reference
            _title = title;
            
            // updates the view
            TextView titleText = (TextView)rootView.findViewById(R.id.pdflist_title);
            if (titleText != null && _title != null) {
                titleText.setText(title);
            }
        }
    }
    // >>>> OVERRIDES (ENABLED)
    // ----------------------------------------------------------------------------
    protected void updateView() {
        // attempts loading the tag with such id
        ItemTagsObject item = ItemTagsObject.tagForId(tagId, -1);
        if (item == null || item.valid() == false) {
            return;
        }
        // obtains the given name
        String name = item.getObjectValue("name");
        if (name == null) {
            return;
        }
        _tagName = name;
        // sets the list title
        setListViewTitle(name);
    }
    // >>>> OVERRIDES (PUBLIC)
    // ----------------------------------------------------------------------------
    @Override
    public void updateLabelTitle() {
        updateView();
    }
    // >>>> OVERRIDES (QUERIES)
    // ----------------------------------------------------------------------------
    // Modifies the reloadListView to update the tag
    @Override
    public boolean reloadListView(MainActivity act) {
        updateView();
        return super.reloadListView(act);
    }
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    // SUBCLASS: onSaveInstanceState
    // The Fragment being deleted, only the serializable state can be saved
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("tagId", tagId);
        // parent instance
        super.onSaveInstanceState(savedInstanceState);
    }
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    // SUBCLASS: loadFromState
    // Provides a chance to obtain content immediately after new instance created
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    @Override
    protected void loadFromState(Bundle savedInstanceState) {
        super.loadFromState(savedInstanceState);
        // attempts loading arguments if any
        Bundle arguments = getArguments();
        if (arguments != null) {
            tagId = arguments.getString("_tagId");
        }
    }
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    // SUBCLASS: reloadViewSelect
    // Especifica los campos con los cuales queremos obtener información
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    @Override
    protected void reloadViewSelect(SQLBuilder builder) {
        // Sets the select for the items table
        builder.select("items.rowid");
        builder.from("");
        builder.rawSelect("items, JSON_EACH(items.json, '$.user_data.tags')");
    }
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    // SUBCLASS: reloadViewFrom
    // Las tablas ya se fijan en reloadViewSelect
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    @Override
    protected void reloadViewFrom(SQLBuilder builder) {
    }
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    // SUBCLASS: reloadViewWhere
    // Especifica las condiciones para seleccionar los elementos que queremos
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    @Override
    protected void reloadViewWhere(SQLBuilder builder) {
        // appends the where statement
        builder.andWhere(new Vector<Object>() {
            {
               add("value");
               add("=");
               add(_tagName);
            }
        });
    }
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    // Override isViewValid
    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    @Override
    public boolean isViewValid() {
        if (tagId != null) {
            return PdfDocManager.defaultManager().isObjectValidFromItemId(tagId);
        }
        return false;
    }
    // >>>> OVERRIDES (SYNC)
    // ----------------------------------------------------------------------------
    @Override
    protected void updateViewStatusLabel(boolean reload) {
        // if it's not ready, exit
        if (getView() == null) {
            return;
        }
        // base first
        super.updateViewStatusLabel(reload);
        
        // exits while there is no status or it's working
        if (_viewStatus == 0 || _viewStatus == 2) {
            return;
        }
        // checks with the collection if possible
        if (updateViewStatusLabelForColl(reload) == true) {
            return;
        }
        
        // doesn't have collections
        if (listedCount() == 0) {
            if (_filterMode == 0 && _currentSearchString.length() <= 0) {
                setMessageVisible(true, R.string.list_messsage_noarts_tags, true, 0);
            } else {
                // in case of searches
                setMessageVisible(true, R.string.list_messsage_noarts, true, 0);
            }
        } else {
            setMessageVisible(false, "", true, 0);
        }
    }

    public static boolean isViewValid(boolean valid, final String title, final String tagId) {
        if (valid) {
            return true;
        }
        if (tagId != null) {
            return PdfDocManager.defaultManager().isObjectValidFromItemId(tagId);
        }
        return false;
    }
}
