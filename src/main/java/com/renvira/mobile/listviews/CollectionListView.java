/*
 * Shows the items of one list (listId) together with the items of every list below it in the
 * parent_id hierarchy. The list's name, looked up on the reload queue and applied on the UI
 * thread, sets the title and the search hint. The rows come from a recursive SQL query built in
 * reloadViewSelect. updateNotifications subscribes one shared listener to "list:*" for the list
 * and to "tool:action" for this view; the listener reloads the view, pops it, or opens the edit or
 * remove list flows, and onDestroy drops both subscriptions.
 */
package com.renvira.mobile.listviews;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.CollectionListObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.sqldb2.SQLBuilder;

import java.util.HashMap;
import java.util.Vector;

public class CollectionListView extends PdfListView
{
    /**
     * A null listId makes isViewValid return false and keeps updateNotifications from subscribing.
     */
    public String listId = null;
    /**
     * Ids returned by addFor, kept so the subscriptions can be removed in updateNotifications and
     * onDestroy.
     */
    private String _notList = null;
    private String _notTools = null;
    
    /**
     * Serves both subscriptions and branches on the notification name.
     */
    Notifications.NotificationEntryListener _notListenerList = new Notifications.NotificationEntryListener() {
        @Override
        public void notification(Notifications.NotificationEntry nEntry, String name, Object info, HashMap<String, Object> extraInfo) {
            if ( name.equals ( "tool:action" ) )
            {
                // perform the requested action on tools
                String actionName = extraInfo.containsKey("name") ? (String)extraInfo.get("name") : null;
                String viewId = extraInfo.containsKey("viewid") ? (String)extraInfo.get("viewid") : null;
                
                // Besides opening the editor, the action is recorded as pending for this view;
                // onPendingAction handles the same action name by opening the editor again.
                if ( actionName != null && actionName.equals ("editList:"))
                {
                    // display edit list controller
                    PdfDocManager.defaultManager ().editListInViewId (viewId);
                    
                    // store pending action for this view
                    MainActivity.main ().storePendingActionFor ( _viewId, actionName, extraInfo );
                }
                else if ( actionName != null && actionName.equals ("removeList:"))
                {
                    // remove the list
                    PdfDocManager.defaultManager ().removeListInViewId (viewId);
                }
            }
            else if ( name.startsWith( "list:update" ) )
            {
                // update
                if ( _viewActive ) {
                    // An active view reloads its rows at once; an inactive one only sets
                    // _readyToReload, so the reload is deferred.
                    updateView ( true );
                }
                else {
                    _readyToReload = true;
                }
            }
            else if ( name.startsWith( "list:delete" ) )
            {
                // pop this controller
                MainActivity.main().popViewController("",false);
            }
        }
    };
    
    @Override
    protected void loadComponents ( View v )
    {
        super.loadComponents (v);
        
        // edit extra
        CustomEditText edittext = (CustomEditText)v.findViewById ( R.id.pdflist_edittext_edit );
        edittext.addCustomTextWatcher (_editWatcher);
        
        // tools
        CustomSyncIndicatorView tools = (CustomSyncIndicatorView)v.findViewById ( R.id.pdflist_tools );
        if ( tools != null )
        {
            tools.styleWith ("tools_regular", "sync_regular", true );
        }
        
        v.findViewById ( R.id.pdflist_status );
        
        // Goes through updateView(false), so the title is refreshed without reloading the rows.
        updateLabelTitle ();
    }
    
    /**
     * Does nothing until the view exists. The hint is the localized search text, a space, the
     * title and "...", so the title "Reading" gives "<search text> Reading...".
     */
    public void setListViewTitle ( String title )
    {
        if ( getView () != null )
        {
            EditText e = (EditText)getView().findViewById ( R.id.pdflist_edittext_edit );
            if ( e != null )
            {
                String  hint = MainActivity.main().getString( R.string.search_articles_list ) + " ";
                hint += title;
                hint += "...";
                e.setHint (hint);
            }
            
            _title = title;
            TextView t = (TextView)getView().findViewById ( R.id.pdflist_title );
            if ( t != null && _title != null )
            {
                t.setText(title);
            }
        }
    }
    @Override
    public void updateLabelTitle ()
    {
        updateView ( false );
    }
    
    // when the sql objects change underneath
    protected void updateView(boolean andReload)
    {
        // The list lookup runs on the reload queue, off the UI thread; the view changes are then
        // posted back to the UI thread.
        PdfDocManager.defaultManager().reloadQueue().submit(new Runnable() {
            @Override
            public void run()
            {
                // list is assigned once and never changed, so the inner Runnable can capture it.
                CollectionListObject list = CollectionListObject.listForId(listId, -1);
                
                MainActivity.main().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        
                        // in case the main activity was destroyed
                        if (MainActivity.isMainDestroyed())
                            return;
                        // list still exists
                        if (list != null && list.valid()) {
                            // update title
                            String name = list.getObjectValue( "name");
                            if ( name != null ) {
                                setListViewTitle (name);
                            }
                        }
                        
                        // reload
                        if ( andReload ) {
                            requestReloadView ( MainActivity.main() );
                        }
                    }
                });
            }
        });
    }
    
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saved under "listId", while loadFromState reads "_listId" from the arguments.
        bundle.putString ( "listId", listId );
        super.onSaveInstanceState (bundle);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both subscriptions are removed, so the listener cannot call into a destroyed view.
        Notifications.defaultNot().removeId(_notList);
        Notifications.defaultNot().removeId(_notTools);
        _notList = null;
        _notTools = null;
    }
    @Override
    protected void loadFromState ( Bundle bundle ) {
        super.loadFromState (bundle);
        if ( getArguments() != null ) {
            listId = getArguments().getString ( "_listId" );
        }
    }
    
    /**
     * Left empty on purpose: reloadViewSelect puts the whole source into its raw select as a
     * derived table named items.
     */
    @Override
    protected void reloadViewFrom (SQLBuilder sqlBuilder) {
    }
    
    @Override
    protected void reloadViewSelect (SQLBuilder sqlBuilder) {
        // Selects rowid from an empty FROM; the raw select below supplies the derived table.
        sqlBuilder.select("rowid");
        sqlBuilder.from("");
        // recursively collect the list and its child lists, then select their items
        StringBuilder sb = new StringBuilder();
        sb.append("( ");
        // with_children_ids starts from listId and keeps adding lists whose json parent_id matches
        // an id already found; UNION drops duplicate ids, so a cycle of parents cannot recurse
        // forever.
        sb.append("WITH RECURSIVE with_children_ids(id) AS (");
        sb.append("SELECT id FROM lists WHERE id = '%s' ");
        sb.append("UNION ");
        sb.append("SELECT lists.id FROM lists, with_children_ids WHERE JSON_EXTRACT(json, '$.parent_id') = with_children_ids.id");
        sb.append("), ");
        sb.append("list_with_children AS (");
        sb.append("SELECT lists.* FROM with_children_ids JOIN lists ON lists.id = with_children_ids.id");
        sb.append(") ");
        // JSON_EACH expands each list's item_ids array into rows, and DISTINCT keeps an item that
        // sits in several lists to one row. Example: list A with child B, A.item_ids [1,2] and
        // B.item_ids [2,3], yields items 1, 2 and 3.
        sb.append(" SELECT items.rowid, items.* FROM ( SELECT DISTINCT value FROM list_with_children, JSON_EACH(list_with_children.json, '$.item_ids') ) as item_in_list_ids JOIN items ON items.id = item_in_list_ids.value");
        sb.append(" ) as items ");
    
        // escape quotes so the id stays a single SQL literal
        String escapedListId = listId != null ? listId.replace("'", "''") : null;
        // The query has one %s placeholder; with a null listId, String.format puts the text null
        // there.
        sqlBuilder.rawSelect(String.format(sb.toString(), escapedListId));
    }
    
    @Override
    public void updateNotifications()
    {
        super.updateNotifications();
        
        // Old subscriptions are removed before new ones are added, so repeated calls never
        // register the listener twice.
        Notifications.defaultNot().removeId(_notList);
        Notifications.defaultNot().removeId(_notTools);
        _notList = null;
        _notTools = null;
        if ( listId != null )
        {
            _notList = Notifications.defaultNot().addFor( "list:*", new String[]{ listId }, _notListenerList );
            _notTools = Notifications.defaultNot().addFor( "tool:action", new String[]{ _viewId }, _notListenerList );
        }
    }
    
    @Override
    protected void updateActions ( View v ) {
        Vector<String[]> actions = new Vector<String[]>();
        // Sync is always offered; the three list actions are added only when the collection allows
        // changes.
        actions.add(new String[]{"", "startSync:", "sync_regular", "sync_regular", "YES"});
        
        // list changes only when the collection allows them
        if ( PdfDocManager.defaultManager().isChangeAllowed ( _collectionId, false ) )
        {
            actions.add(new String[]{"", "createList:", "list_plus_solid", "list_prop_create", "NO"});
            actions.add(new String[]{"", "editList:", "edit_regular", "list_prop_edit", "NO"});
            actions.add(new String[]{"", "removeList:", "minus_regular", "list_prop_remove", "YES"});
        }
        
        configureToolsWithActions ( actions, v );
    }
    
    @Override
    public void onPendingAction (  String actionName, HashMap<String,Object> extraInfo )
    {
        super.onPendingAction ( actionName, extraInfo );
        
        // Handles the editList: action stored by the listener, opening the editor for the saved
        // viewid.
        if ( actionName != null && actionName.equals("editList:") && extraInfo!=null )
        {
            String viewId = extraInfo.containsKey("viewid") ? (String)extraInfo.get("viewid") : null;
    
            // display edit list controller
            PdfDocManager.defaultManager ().editListInViewId (viewId);
        }
    }
    
    @Override
    public boolean isViewValid() {
        if ( listId == null ) {
            return false;
        }
        else {
            // check that the list still exists
            PdfDocManager pdf_doc_manager = PdfDocManager.defaultManager();
            // Returns false once the list has been deleted.
            return pdf_doc_manager.isObjectValidFromItemId(listId);
        }
    }
    
    @Override
    protected void updateViewStatusLabel ( boolean should_reset_list_view )
    {
        View v = getView();
        if (v == null)
            return;
        
        super.updateViewStatusLabel ( should_reset_list_view );
        // For statuses 0 and 2 the label set by the base class is left as it is.
        if (_viewStatus == 0 || _viewStatus == 2 )
            return;
        
        // Only when updateViewStatusLabelForColl returns false does this method choose the empty
        // or non-empty message itself.
        if ( !updateViewStatusLabelForColl ( should_reset_list_view ) )
        {
            // Show information message if empty
            int items_count = listedCount();
            if ( items_count == 0 )
            {
                // An empty view with no filter and no search text gets its own message; an empty
                // result while a filter or search is active gets the other one.
                if ( _filterMode == 0 && _currentSearchString.length() <= 0 )
                {
                    setMessageVisible(true, R.string.list_messsage_noarts_lists, true, 0);
                }
                else
                {
                    setMessageVisible(true, R.string.list_messsage_noarts, true, 0);
                }
            }
            else
            {
                setMessageVisible(false, "", true, 0);
            }
        }
    }
}
