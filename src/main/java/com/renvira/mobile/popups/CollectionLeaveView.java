/*
 * Runs the dialog that lets the signed-in user leave a collection. show opens the layout and
 * starts prepareData, which fetches the member list on a worker thread. canLeaveCollection then
 * counts the other members by role, and it either enables the leave button, marks the last-member
 * case, or asks an owner or admin to pick someone through populateUsers. The OK button runs
 * doLeaveColection, which sends the leave request in the background; on success
 * handleCollectionLeft wipes the local copy, restarts sync and reloads the menu. The role flags
 * and _selectedMember chosen here go with that request, and view updates are posted to the UI
 * thread.
 */
package com.renvira.mobile.popups;

import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.CollectionListObject;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.ViewTypeImpl;
import com.renvira.mobile.protocol.CollectionLeaveRequest;
import com.renvira.mobile.protocol.CollectionMembersRequest;
import com.renvira.mobile.sync.RCSyncManager;

import java.util.HashMap;
import java.util.Vector;

public class CollectionLeaveView extends BaseDialogView implements View.OnClickListener {
    /**
     * Statics
     */
    private static boolean _preparingData = false;

    /**
     * Private members
     */
    private String _collectionId;
    /**
     * Members response stored by canLeaveCollection, so populateUsers can build the successor list
     * later without a second request.
     */
    private RCJSONObject _collData;
    private String _collName;
    /**
     * Starts false, so loadComponents shows the OK button disabled at half alpha and hides the
     * user list. Only doEnableLeave sets it to true.
     */
    private boolean _canLeave = false;

    /**
     * Id of the member picked in the successor list. It stays null unless the user taps a row, and
     * it is passed as is to CollectionLeaveRequest.
     */
    private String _selectedMember = null;
	/**
	 * These flags are set by handleCantLeaveCollection from the leaver's own role and sent with
	 * the leave request together with _selectedMember.
	 */
	private boolean _selectedRoleOwner = false;
	private boolean _selectedRoleAdmin = false;

    /**
     * Parallel vectors filled by populateUsers. The display label at index i belongs to the member
     * id at the same index, which is how a tapped list position maps back to an id.
     */
    private Vector<String> _listedUsers = new Vector<String>();
    private Vector<String> _listedUsersIds = new Vector<String>();

    /**
     * show(int) runs before prepareData because setMessage and the later handlers find their views
     * through _dialog.
     */
    public void show(View anchorView, String parent, String collectionId, String collectionName)
    {
        _parentViewId = parent;
        _collectionId = collectionId;
        _collName = collectionName;
        show(R.layout.collection_leave);
        prepareData();
    }

    /**
     * Clearing focus on an EditText lets a focus listener such as _editListener see the focus loss
     * and commit the typed text through editEnded. Other focused views are left alone.
     */
    private void saveActiveEdit()
    {
        View ff = _dialog.getCurrentFocus();
        if(ff != null)
        {
            if(ff instanceof EditText)
                ff.clearFocus();
        }
    }
    //*********************************************************

    //*********************************************************
    @Override
    protected void onDismissed()
    {
        super.onDismissed();
    }
    //*********************************************************

    //*********************************************************
    //EDIT LISTENERS
    TextView.OnEditorActionListener _editAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // handled is never set to true, so the action is not reported as consumed and the
            // editor's default IME behaviour still follows the save.
            boolean handled = false;
            // Any of these IME actions, or a hardware Enter key-down, counts as finishing the
            // edit. The key-up of the same Enter press does not match, so a press saves once.
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
            {
                if(v instanceof EditText)
                {
                    editEnded((EditText)v);
                }
            }
            return handled;
        }
    };
    //*********************************************************

    //*********************************************************
    View.OnFocusChangeListener _editListener = new View.OnFocusChangeListener() {
        @Override
        public void  onFocusChange(View v, boolean hasFocus) {

            // Losing focus is the second way an edit ends, covering taps outside the field that
            // send no IME action.
            if (!hasFocus && (v instanceof EditText))
                editEnded((EditText)v);
        }
    };
    //*********************************************************

    //*********************************************************
    private void editEnded(EditText edit)
    {
        //Saves value for ListObject
        if (edit.getId() == R.id.listprops_list_edit_name)
            _currentStore.put("name", edit.getEditableText().toString());
    }
    //*********************************************************

    //*********************************************************
    @Override
    protected void loadComponents(View parent)
    {
        // Visibility and enabled state follow _canLeave. On a fresh dialog it is false, so the
        // list is hidden and OK is dimmed until doEnableLeave runs. INVISIBLE keeps the list's
        // space in the layout.
        _dialog.findViewById(R.id.collection_leave_users).setVisibility(_canLeave ? View.VISIBLE : View.INVISIBLE);
        Button finishButton = _dialog.findViewById(R.id.collection_leave_butt_ok);
        finishButton.setOnClickListener(this);
        finishButton.setText(R.string.collection_leave_menu);
        finishButton.setEnabled(_canLeave);
        finishButton.setAlpha(_canLeave ? 1.0f : .5f);

        Button closeButton = _dialog.findViewById(R.id.collection_leave_butt_no);
        closeButton.setOnClickListener(this);
        closeButton.setText(R.string.cancel);
        super.loadComponents(parent);
    }
    //*********************************************************

    //*********************************************************
    @Override
    public void close()
    {
        super.close();
    }

    //*********************************************************
    @Override
    public void onClick(View apView)
    {
        try
        {
            // Cancel closes the dialog and returns at once. Any id other than OK or cancel does
            // nothing. An exception in either branch is reported through sentryError instead of
            // reaching the click dispatcher.
            if (apView.getId() == R.id.collection_leave_butt_no)
            {
                close();
                return;
            }

            if (apView.getId() == R.id.collection_leave_butt_ok)
            {
                doLeaveColection();
            }
        }
        catch (Exception e)
        {
            MainActivity.sentryError(e);
        }
    }
    //*********************************************************

    //*********************************************************
    protected void doLeaveColection()
    {
        // Copied into a final local so the worker thread's Runnable can capture it.
        final String collId = _collectionId;
        if (collId == null || collId.length() == 0)
            return;

        // CollectionObject.canLeave is checked here, separately from the member counting in
        // canLeaveCollection. A false result makes the OK tap do nothing.
        if(!CollectionObject.canLeave(_collectionId))
            return;

        final String msg = MainActivity.main().getString(R.string.collection_leave_message2) + " " + _collName;
        setMessage(msg);
        // The progress overlay and a rotation lock stay up while the request runs. The lock is
        // released in the worker's finally block whatever the outcome.
        MainActivity.main().showProgress(true, msg);
        Helpers.setScreenRotationLock(1, 1);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // startBlocked waits on this worker thread. A result of 1 leads to
                    // handleCollectionLeft, -4 shows the connection alert, and any other value
                    // shows the leave warning.
                    CollectionLeaveRequest task = CollectionLeaveRequest.request(null, collId, _selectedMember, _selectedRoleOwner, _selectedRoleAdmin);
                    int ret = task.startBlocked();

                    //No progress anymore
                    MainActivity.main().hideProgress();
                    // handleCollectionLeft runs on this same worker thread, so its one-second
                    // sleep blocks here and the rotation lock is released only after it returns.
                    if(ret == 1)
                        handleCollectionLeft(collId);
                    else
                    if (ret == -4)
                    {
                        //Show error
                        MainActivity.main().runOnUiThread(()->{
                            // Both error paths close the dialog and then show an alert, posted to
                            // the UI thread because this code runs on the worker.
                            close();
                            Helpers.showAlert(R.string.internet_connection_error, R.string.internet_connection_title);
                        });
                    }
                    else
                    {
                        //Show error
                        MainActivity.main().runOnUiThread(()->{
                            close();
                            Helpers.showAlert(R.string.collection_leave_warning_message, R.string.collection_leave_warning_title);
                        });
                    }
                }
                catch (Exception e)
                {
                    // Exceptions end up here, including the RuntimeException raised when
                    // handleCollectionLeft's sleep is interrupted. In that case the UI steps of
                    // handleCollectionLeft never run.
                    MainActivity.sentryError(e);
                }
                finally
                {
                    Helpers.setScreenRotationLock(0, 0);
                }
            }
        }).start();
    }
    //*********************************************************

    //*********************************************************
    private void handleCollectionLeft(final String aCollId)
    {
        // A null or empty id returns before anything is wiped.
        if (aCollId == null || aCollId.length() == 0)
            return;

        //Now really delete from the DB
        CollectionObject.wipeCollection(aCollId);

        try
        {
            // The pause runs on the caller's thread, which is the leave worker, after the local
            // wipe and before sync starts. An interrupt becomes a RuntimeException that skips the
            // UI step below.
            Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }

        //Close view and check if there another sync group to perform
        MainActivity.main().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // When startSync returns false, queueStartTasks is called instead.
                    if(!RCSyncManager.defaultManager().startSync(false, true, false, true))
                    {
                        RCSyncManager.defaultManager().queueStartTasks();
                    }

                    // Progress is hidden and the dialog closed before the collection view is
                    // activated and the menu reload is broadcast.
                    MainActivity.main().hideProgress();
                    close();

                    //Make sure the main menu is reloaded!
                    MainActivity.main().activateView(ViewTypeImpl.userViewId(ViewTypeImpl.ViewType_Collection), null, null);

                    // The reload goes to every listener ("*") with clear set to true.
                    HashMap<String, Object> menuArgs = new HashMap<>();
                    menuArgs.put("clear", true);
                    Notifications.defaultNot().notify("menu:reload", "*", menuArgs);
                }
                catch (Exception e)
                {
                    //Closing is done below in any case
                }
                finally
                {
                    // Posted again from the finally block so the dialog closes even when a step
                    // above throws. The catch block swallows such exceptions.
                    MainActivity.main().runOnUiThread(() -> {
                        close();
                    });
                }
            }
         });
    }
    //*********************************************************

    //*********************************************************
    protected void handleCantLeaveCollection(int error, String myRole)
    {
        //Handle on the UI thread
        MainActivity.main().runOnUiThread(new Runnable()
        {
            // Posted to the UI thread because canLeaveCollection calls this from the member-fetch
            // worker. Error 1 means the leaver is an owner or admin with no other owner or admin
            // left, so a successor must be picked. Error 2 means nobody else is in the collection.
            // Other codes do nothing.
            @Override
            public void run()
            {
                //Can leave: has to select someone else
                if (error == 1)
                {
					// For error 1, myRole is always owner or admin. Any value other than "admin"
					// sets the owner flag, so populateUsers shows the owner title.
					if (myRole.equals("admin"))
						_selectedRoleAdmin = true;
					else
						_selectedRoleOwner = true;

                    populateUsers();
                    return;
                }

                //Can leave: it is the last one!
                if (error == 2)
                {
                    doEnableLeave(2);
                    return;
                }
            }
        });
    }
    //*********************************************************

    //*********************************************************
    protected boolean canLeaveCollection(RCJSONObject aColData)
    {
        // Runs on the prepareData worker. It reads collection.members and compares each id with
        // the signed-in user's id to find myRole. Every other member is counted as admin, owner or
        // other.
        RCJSONObject coll = aColData.jsonObjectFor("collection");
        String userId = Settings.Companion.getUserId();
        RCJSONArray members = coll.arrayForKey("members");
        int other = 0;
        int admin=0;
        int owner=0;

        // _collData is stored before any handler is posted, so populateUsers can read it.
        _collData = aColData;
        String myRole = "";
        //Count the other members by role
        for (int i = 0; i < members.length(); ++i)
        {
            RCJSONObject aInf = members.jsonObjectFor(i);
            String id = aInf.stringForKey("id");
            String memberRole = aInf.stringForKey("role");
            if(id.equals(userId))
                myRole = aInf.stringForKey("role");
            else
            if(memberRole.equals("admin"))
                admin++;
            else
            if(memberRole.equals("owner"))
                owner++;
            else
                other++;
        }

        //Is the last one?
        if (other + admin + owner == 0)
        {
            //Yep, it is the last one
            handleCantLeaveCollection(2, myRole);
            // Returns false, yet handleCantLeaveCollection(2) still enables the OK button, with
            // the last-member message.
            return false;
        }

        //An owner or admin can leave only if another owner or admin remains
        if ((myRole.equals("owner") || myRole.equals("admin")) && (admin+owner == 0))
        {
            //Has to select someone else
            handleCantLeaveCollection(1, myRole);
            // Example: the members are me as owner plus two "member" entries. That gives other 2
            // and admin plus owner 0, so this branch asks for a successor. With one more "admin",
            // the branch is skipped and leave is enabled with message 0.
            return false;
        }
        
        // Plain members can leave whenever someone else remains. Owners and admins can leave when
        // another owner or admin remains.
        doEnableLeave(0);
        return true;
    }
    //*********************************************************

    //*********************************************************
    private void doEnableLeave(final int messageOpt)
    {
        // Posted to the UI thread because callers run both on the worker (canLeaveCollection) and
        // on the UI thread (list taps and error handling).
        MainActivity.main().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                TextView message = (TextView) _dialog.findViewById(R.id.collection_leave_parent).findViewById(R.id.collection_leave_message);
                // A null name is replaced by an empty string before it is formatted into the
                // message.
                _collName = (_collName == null) ? "" : _collName;

                // Options 0 and 1 show the same formatted leave message, and option 2 shows the
                // last-member text in dark red. For every option the OK button is enabled and
                // _canLeave is set.
                if (messageOpt == 0) {
                    String msg = String.format(MainActivity.main().getString(R.string.collection_leave_message), _collName);
                    message.setText(msg);
                } else if (messageOpt == 1) {
                    String msg = String.format(MainActivity.main().getString(R.string.collection_leave_message), _collName);
                    message.setText(msg);
                } else if (messageOpt == 2) {
                    String msg = String.format(MainActivity.main().getString(R.string.collection_leave_message_last), _collName);
                    message.setText(msg);
                    message.setTextColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_DARKRED));
                }

				Button finishButton = _dialog.findViewById(R.id.collection_leave_butt_ok);
				finishButton.setEnabled(true);
				finishButton.setAlpha(1.0f);
				_canLeave = true;
			}
        });

    }
    //*********************************************************

    //*********************************************************
    private void setMessage(final int msgId)
    {
        // Resource-id overload. Like the String overload, it posts to the UI thread so callers on
        // any thread can use it.
        MainActivity.main().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                TextView message = (TextView) _dialog.findViewById(R.id.collection_leave_parent).findViewById(R.id.collection_leave_message);
                message.setText(msgId);
            }
        });

    }
    //*********************************************************

    //*********************************************************
    private void setMessage(final String msg)
    {
        MainActivity.main().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                TextView message = (TextView) _dialog.findViewById(R.id.collection_leave_parent).findViewById(R.id.collection_leave_message);
                message.setText(msg);
            }
        });

    }
    //*********************************************************

    //*********************************************************
    private class ListDataItem implements Comparable<ListDataItem>
    {
        /**
         * Items are compared by their list's "name" value with String.compareTo. That comparison
         * is case-sensitive, so uppercase names sort before lowercase ones.
         */
        public CollectionListObject list;

        /**
         * compares list names
         */
        @Override
        public int compareTo(ListDataItem other)
        {
            String sValue = list.getObjectValue("name");
            String pName = other.list.getObjectValue("name");
            return sValue.compareTo(pName);
        }
    }
    //*********************************************************

    //*********************************************************
    private void prepareData()
    {
        // A second call while a fetch is running, from this or any other instance, returns without
        // fetching and without setting a message.
        if (_preparingData)
            return;

        _preparingData = true;

        //Show animation
        setMessage(R.string.collection_leave_prepare);
        // Rotation is locked while the fetch runs and released in the finally block.
        Helpers.setScreenRotationLock(1, 1);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    CollectionMembersRequest memb = CollectionMembersRequest
                            .request(null, _collectionId);
                    // Blocks this worker until the members request finishes. A result of 1 passes
                    // the parsed response to canLeaveCollection, -4 shows the connection alert,
                    // and anything else shows the leave warning. Each error path closes the dialog
                    // first.
                    int mRet = memb.startBlocked();

                    if(mRet == 1)
                    {
                        canLeaveCollection(memb.responseJSONObject(false));
                    }
                    else
                    if (mRet == -4)
                    {
                        //Show error
                        MainActivity.main().runOnUiThread(()->{
                            close();
                            Helpers.showAlert(R.string.internet_connection_error, R.string.internet_connection_title);
                        });
                    }
                    else
                    {
                        //Show error
                        MainActivity.main().runOnUiThread(()->{
                            close();
                            Helpers.showAlert(R.string.collection_leave_warning_message, R.string.collection_leave_warning_title);
                        });
                    }

                }
                catch (Exception e)
                {
                    MainActivity.sentryError(e);
                }
                finally
                {
                    // Reset in finally, so a failed or thrown fetch does not block later calls.
                    _preparingData = false;
                    Helpers.setScreenRotationLock(0, 0);
                }
            }
        }).start();
    }
    //*********************************************************

    //*********************************************************
    @Override
    protected RectF preferredContentSizePx()
    {
        // The dialog takes 75% of each screen dimension, centred. On 1080x1920 px, w is 810 and h
        // 1440, with x 135 and y 240.
        float w = _screenWidthPx * .75F;
        float h = _screenHeightPx * .75F;
        float y = (_screenHeightPx - h) / 2;
        float x = (_screenWidthPx - w) / 2;

        return new RectF(x, y, w, h);
    }
    //*********************************************************

    //*********************************************************
    private void populateUsers()
    {
        // Runs on the UI thread, posted by handleCantLeaveCollection. It replaces the message with
        // the admin-selection text and shows the user list and its title.
        View content = _dialog.findViewById(R.id.collection_leave_parent);
        TextView message = content.findViewById(R.id.collection_leave_message);
        message.setText(R.string.collection_leave_message_admins);

        //List the users in the lists!
        View users = content.findViewById(R.id.collection_leave_users);
        users.setVisibility(View.VISIBLE);
        TextView title = (TextView)content.findViewById(R.id.collection_leave_users_title);
        title.setVisibility(View.VISIBLE);

        // The owner flag takes precedence over the admin flag. The generic title appears only when
        // neither flag is set.
        if(_selectedRoleOwner)
            title.setText(R.string.collection_leave_owner_title);
        else
        if(_selectedRoleAdmin)
            title.setText(R.string.collection_leave_admin_title);
        else
            title.setText(R.string.collection_leave_title);


        //Clear users
        RCJSONArray members = _collData.jsonObjectFor("collection").arrayForKey("members");
        // Both vectors are cleared together so their indexes stay aligned.
        _listedUsers.clear();
        _listedUsersIds.clear();

        // The current user is skipped by matching email. An entry with no email is always listed.
        String myEmail = Settings.Companion.getUserEmail();
        for (int i = 0; i < members.length(); ++i)
        {
            //|id="some id", name="some name", email="some email", image="some image"
            RCJSONObject aInf = members.jsonObjectFor(i);
            String email = aInf.stringForKey("email");
            String name = aInf.stringForKey("name");
            String id = aInf.stringForKey("id");

            //Is me?
            if(email != null && email.equals(myEmail))
                continue;

            // The label is the name followed by the email in angle brackets: name N and email E
            // give "N <E>". Either part is dropped when it is null.
            StringBuilder infoStr = new StringBuilder();
            if(name != null)
                infoStr.append(name);
            if(email != null)
            {
                infoStr.append(" <");
                infoStr.append(email);
                infoStr.append(">");
            }

            _listedUsers.add(infoStr.toString());
            _listedUsersIds.add(id);
        }

        //Fill in the lists!
        String[] dataListObjs = new String[_listedUsers.size()];
        for (int i=0; i<_listedUsers.size(); i++)
            dataListObjs[i] = _listedUsers.get(i);

        // Define an ArrayAdapter
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.main(), R.layout.list_properties_item, dataListObjs);

        //Set it to the ListView
        ListView listView = (ListView) content.findViewById(R.id.collection_leave_users_lists);
        // Each call builds a new adapter, replacing any earlier list contents.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        //Accept the press
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes the adapter's array, which is in the same order as
                // _listedUsersIds. Choosing a member enables leave with option 1, and tapping
                // another row replaces the choice.
                _selectedMember = _listedUsersIds.get(position);
                doEnableLeave(1);
            }
        });

    }
    //*********************************************************
}
