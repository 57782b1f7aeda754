/*
 * Fetches each item's full text for a collection from the server and stores it in the local
 * full-text tables, driven by the queued "fulltext" tasks in SQLDB. download is the entry point:
 * it checks storage and asks the user once, through a dialog, whether full text should be fetched.
 * It then calls startDownload, which requests sha256-to-URL maps for the items, downloads each
 * missing text with blocking requests, stores the results and refreshes the items_fts rows.
 * Whether work runs depends on the global and per-collection "fulltext_active" user flags and on
 * the paused state of the task rows; stopFullTextFor, pauseFullTextFor and updateFullTextStatusFor
 * change these and clear the progress notification. The singleton's _blocked flag and _downloadReq
 * field are shared between download, the dialog callbacks and requestFinish, while the
 * collection-wide clear, reset, pause and resume actions run on worker threads and post their
 * final UI updates back to the main thread.
 */
package com.renvira.mobile.downloader;

import android.content.DialogInterface;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.CollectionObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.document.SyncedObject;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.protocol.CollectionRequest;
import com.renvira.mobile.protocol.CollectionTextItemsRequest;
import com.renvira.mobile.protocol.DataRequest;
import com.renvira.mobile.protocol.StringDataRequest;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sync.RCSyncManager;
import com.renvira.mobile.views.MenuView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public class FullTextDownloader
{
  /**
   * Created on the first defaultDownloader call and reused afterwards, so _blocked and
   * _downloadReq are shared by every caller.
   */
  static FullTextDownloader _instance = null;
  
  private FullTextDownloader()
  {
  }
  
  public static FullTextDownloader defaultDownloader()
  {
    if (_instance == null) _instance = new FullTextDownloader();
    return _instance;
  }
  
  
  /**
   * True while download is working or while the full-text question dialog waits for an answer;
   * download returns 0 at once while it is set. Every early exit of download and both dialog
   * buttons clear it.
   */
  private boolean _blocked = false;
  /**
   * The text request currently running inside startDownload, kept so requestFinish can interrupt
   * it; it is set back to null after each text is added to the list waiting to be stored.
   */
  private StringDataRequest _downloadReq;
  
  
  /**
   * Does nothing when no text request is running; otherwise the interrupted blocking call in
   * startDownload returns, and the finishRequested checks that follow decide whether the loop
   * ends.
   */
  public void requestFinish()
  {
    if (_downloadReq != null) _downloadReq.interuppt();
  }
  
  
  /**
   * Turns a request outcome into an exception, or returns quietly when the status is ok and a
   * response object exists. The checks run in order: a 503 status gives "maintance" whatever the
   * result code; a no-connection result gives "internet"; any other failure gives a SyncException
   * carrying the server's response text, or "sync" when there is none, with the request attached
   * only when it is a CollectionRequest.
   */
  public void handleReqError(int req_result, DataRequest request) throws Exception
  {
    // no error request has "statusCode" but still has valid responseObject
    int statusCode = request.statusCode();
    if ((req_result == DataRequest.RequestStatusOk) && (request.responseObject() != null)) return;
    
    if (statusCode == 503) {
      throw new Exception("maintance");
    }
    
    if (req_result != DataRequest.RequestStatusNoConn) {
      String error_message = request.responseString(true);
      if (error_message == null) error_message = "sync";
      RCSyncManager.SyncException e = new RCSyncManager.SyncException(error_message);
      
      // exception refers to CollectionRequest (get items)
      if (request instanceof CollectionRequest) e.req = (CollectionRequest) request; else e.req = null;
      
      throw e;
    } else {
      // canceled request
      throw new Exception("internet");
    }
  }
  
  
  
  /**
   * Writes the per-collection flag for each collection that CollectionObject.getAllCached returns;
   * both dialog buttons call it so that every collection follows the user's answer, not only the
   * global flag.
   */
  public void setActiveForColls(boolean active)
  {
    // sets flag for all collections
    
    Vector<RCJSONObject> colls = CollectionObject.getAllCached(true, false, false, -2);
    for(int t=0; t<colls.size(); t++)
       {
         String collId = colls.get(t).stringForKey("id");
         // set fulltext status for the collection
         Settings.Companion.setUserBool("fulltext_active", active, collId, false);
       }
  }
  
  
  /**
   * Resumes the queued "fulltext" tasks, passing "get" to resumeTasks, and sets the global flag
   * (null collection id); per-collection flags are left to setActiveForColls.
   */
  public void enableFullText()
  {
    // set database to get fulltext
    SQLDB.tasks().resumeTasks("fulltext", "get");
    Settings.Companion.setUserBool("fulltext_active", true, null, false);
  }
  
  
  /**
   * Counterpart of enableFullText: pauses all "fulltext" tasks and clears the global flag.
   * download calls it when storage is too low, and the dialog calls it when the user declines.
   */
  public void disableFullText()
  {
    SQLDB.tasks().pauseTasks("fulltext");
    Settings.Companion.setUserBool("fulltext_active", false, null, false);
  }
  
  
  /**
   * A second call made while _blocked is set gets 0. When tasks are queued and the user was never
   * asked, it shows a dialog that cannot be cancelled and returns 0 without downloading; _blocked
   * stays set until a button is pressed. Otherwise _blocked is cleared before delegating, so
   * startDownload itself runs without the guard.
   */
  public int download(RCJSONObject arg, String collId) throws Exception
  {
    // return values: -1(error+finished), 0(in progress), 1(ok+finished)
    
    if (_blocked) return 0;
    _blocked = true;
    
    final MainActivity main = MainActivity.main();
    // validate available storage
    if (!main.validateDownloadStorage(true))
       {
         _blocked = false;
         disableFullText();
         return -1;
       }
    
    // check if should ask for full text reading
    if ((SQLDB.tasks().countTasks("fulltext") >= 1) && !Settings.Companion.getUserBool("fulltext_asked", false, null, false))
       {
         // display warning on main thread
         if (MainActivity.isMainDestroyed()) { _blocked = false; return -1; }
         main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              
              String main_message  = main.getString(R.string.fulltext_info_message);
              String main_title   = main.getString(R.string.fulltext_info_title);
              
              // Rotation stays locked while the dialog is showing; the dismiss listener attached
              // after show() unlocks it.
              Helpers.setScreenRotationLock(1, 1);
              AlertDialog.Builder alertDialog = new AlertDialog.Builder(main);
              alertDialog.setTitle(main_title);
              alertDialog.setMessage(Helpers.fromHtml(main_message));
              alertDialog.setPositiveButton(R.string.fulltext_yes, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    _blocked = false;
                    Settings.Companion.setUserBool("fulltext_asked", true, null, false);
                    
                    // start full text by default
                    enableFullText();
                    setActiveForColls(true);
                    
                    // Starts the sync worker with the argument 0.05f so that the newly resumed
                    // tasks are processed again, this time with fulltext_asked already set.
                    RCSyncManager.defaultManager().startSyncWorker(0.05f);
                  }});
              
              alertDialog.setNegativeButton(R.string.fulltext_no, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    _blocked = false;
                    Settings.Companion.setUserBool("fulltext_asked", true, null, false);
                    // do not sync full text
                    disableFullText();
                    setActiveForColls(false);
                  }});
              alertDialog.setCancelable(false); // must choose
              // The dismiss listener is attached to the AlertDialog that show() returns; both
              // buttons call dismiss, so the rotation lock is released whichever answer is chosen.
              AlertDialog result_alert = alertDialog.show();
              result_alert.setOnDismissListener(new DialogInterface.OnDismissListener(){
                  @Override
                  public void onDismiss(DialogInterface dialog) {
                    Helpers.setScreenRotationLock(0, 0);
                  }});
              
            }});
         
         // In progress while the answer is pending; because _blocked remains true, calls made in
         // the meantime also return 0.
         return 0;
       }
    
    else
       {
         _blocked = false;
         return startDownload(arg, collId);
       }
  }
  
  
  /**
   * Runs on the calling thread for one collection. It returns early when the id is empty, when the
   * collection is web-only, inactive or missing, or when it has no ids or queued tasks; otherwise
   * it removes duplicate ids, posts progress, fetches the sha256-to-URL maps and downloads each
   * text not yet stored (or every text when "force" is set). It then stores the texts, refreshes
   * items_fts and updates the status. Results: 1 when finished, -1 on lost connection, 0 when
   * stopped or when finishRequested interrupts; server errors reach the caller as exceptions from
   * handleReqError.
   */
  private int startDownload(RCJSONObject arg, String collId) throws Exception
{
    if ((collId == null) || (collId.length() == 0)) return -1;
    
    // check if collection full text is active
    if (CollectionObject.webOnly(collId))
       {
         stopFullTextFor(collId);
         return 0;
       }
    
    // The default is true, so a collection with no stored flag counts as active.
    if (!Settings.Companion.getUserBool("fulltext_active", true, collId, false))
       {
         stopFullTextFor(collId);
         return 0;
       }
    
    // forcefully get all full texts from server
    boolean force_all = false;
    // "force" is read only when arg contains it; without it, texts already stored are skipped.
    if (arg.has("force")) force_all = arg.booleanForKey("force");
    
    RCJSONArray item_ids = arg.getObjectJSONArray("item_ids");
    // Nothing to fetch: with size 0, updateFullTextStatusFor calls pauseFullTextFor only once the
    // collection has no tasks left.
    if ((item_ids == null) || (item_ids.length() == 0))
       {
         updateFullTextStatusFor(collId, 0);
         return 1;
       }
    
    CollectionObject coll = CollectionObject.collectionForId(collId, 0);
    if (coll == null)
       {
         stopFullTextFor(collId);
         return 1;
       }
    
    // Read once, and re-posted as the notification size before every key in the loop; it does not
    // drop as texts arrive.
    final int tasks_size = SQLDB.tasks().countTasks2("fulltext", collId);
    
    if (tasks_size == 0)
       {
         updateFullTextStatusFor(collId, 0);
         return 1;
       }
    
    // Duplicates are removed only after the task check; if nothing is left, the method finishes
    // the same way as for an empty list.
    item_ids = Helpers.filterDuplicates(item_ids);
    if (item_ids.length() == 0)
       {
         updateFullTextStatusFor(collId, 0);
         return 1;
       }
    
    // ----------------------------------------------------------------------------------------------------
    // notification for full text
    Notifications.defaultNot().notify("fulltextProgress", collId, new HashMap<String, Object>() {{
    put("size", tasks_size);
  }});
    // The menu entry is titled "<fulltext_title> <collection name>"; stopFullTextFor and
    // pauseFullTextFor later remove it by the same MENU_NOTIF_FULLTEXT type.
    String main_title = String.format(Locale.ENGLISH, "%s %s", MainActivity.main().getString(R.string.fulltext_title), coll.getName());
    RCJSONObject noArg = new RCJSONObject();
    noArg.put("title", main_title);
    noArg.put("action", "fulltext");
    noArg.put("type", MenuView.MENU_NOTIF_FULLTEXT);
    noArg.put("overwrite", 1);
    noArg.put("persistent", 1);
    
    // The menu can be null, in which case only the progress notification is posted.
    MenuView menu = MainActivity.main().menu();
    if (menu != null) menu.appendNotification(noArg);
    // ----------------------------------------------------------------------------------------------------
    
    
    CollectionTextItemsRequest item_text_req = CollectionTextItemsRequest.request(null, collId, item_ids);
    // Blocks until the server answers with the text items for the filtered ids.
    int req_result = item_text_req.startBlocked();
    // No connection: reset the progress to size 0 and return -1, meaning finished with an error.
    if (req_result == DataRequest.RequestStatusNoConn)
       {
         Notifications.defaultNot().notify("fulltextProgress", collId, new HashMap<String, Object>() {{
             put("size", 0);
           }});
         return -1; // canceled and finished
       }
    
    // For a failed status, or an ok status with no response object, handleReqError throws, so the
    // exception reaches the caller of download.
    if ((req_result != DataRequest.RequestStatusOk) || (item_text_req.responseObject() == null))
    {
      // response failed
      handleReqError(req_result, item_text_req);
      // error and finished
      Notifications.defaultNot().notify("fulltextProgress", collId, new HashMap<String, Object>() {{
      put("size", 0);
    }});
      return 1;
    }
    // A response without resultItems is also treated as an error; passing RequestStatusError makes
    // handleReqError throw a SyncException, or the 503 exception when that is the status code.
    if (item_text_req.resultItems == null)
    {
      // response failed
      handleReqError(DataRequest.RequestStatusError, item_text_req);
      // error and finished
      Notifications.defaultNot().notify("fulltextProgress", collId, new HashMap<String, Object>() {{
      put("size", 0);
    }});
      return 1; 
    }
    
    
    // ----------------------------------------------------------------------------------------------------
    RCJSONArray response = item_text_req.resultItems;
    
    // download each file separately
    final Vector<RCJSONObject> done_items = new Vector<RCJSONObject>();
    
    // Each element of resultItems is an object whose keys are sha256 values and whose values are
    // download URLs, for example {hashA: urlA, hashB: urlB}, so one element can produce several
    // downloads.
    for(int zi=0; zi<response.length(); zi++)
       {
         RCJSONObject item_sha = response.jsonObjectFor(zi);
         Iterator<String> keys = item_sha.keys();
         while(keys.hasNext())
   {
         Notifications.defaultNot().notify("fulltextProgress", collId, new HashMap<String, Object>() {{
         put("size", tasks_size);
       }});
         
         final String sha256 = keys.next();
         String download_url = item_sha.getString(sha256);
         
         // skip if we already have such
         boolean exists = SQLDB.fulltext().exists(new HashMap<String, Object>(){{
         put("sha256", sha256);
       }});
         
         if (force_all) exists = false; // forcefully get all full texts from server
         
         // A request is made only for a text that is not stored (or is forced) and has a non-empty
         // URL; other keys are skipped without a request or a pause.
         if ((!exists) && (download_url != null) && (download_url.length() != 0))
            {
              // download
              if (RCSyncManager.defaultManager().finishRequested())
                 {
                   Notifications.defaultNot().notify("fulltextProgress", collId, new HashMap<String, Object>() {{
                       put("size", 0);
                     }});
                   return 0;
                 }
              // finishRequested is checked before and after each blocking request. Returning 0
              // there also drops the texts collected so far, because they are stored only after
              // the loop.
              _downloadReq = StringDataRequest.stringForUrl(download_url, null);
              _downloadReq.enableGzipForPost = true;
              _downloadReq.enableLimit = true;
              req_result = _downloadReq.startBlocked();
              
              // Lost connection during a text download ends the whole run with -1, and nothing
              // from this run is stored.
              if (req_result == DataRequest.RequestStatusNoConn)
                 {
                   Notifications.defaultNot().notify("fulltextProgress", collId, new HashMap<String, Object>() {{
                       put("size", 0);
                     }});
                   return -1; // canceled and finished
                 }
              
              if (RCSyncManager.defaultManager().finishRequested())
                 {
                   Notifications.defaultNot().notify("fulltextProgress", collId, new HashMap<String, Object>() {{
                       put("size", 0);
                     }});
                   return 0;
                 }
              
              String full_text;
              // On a failed status, 403 stores the placeholder "_" so the sha256 gets a row and
              // later exists checks skip it; any other status leaves no row for that key and moves
              // on to the next one.
              if (req_result != DataRequest.RequestStatusOk)
          {
              // error or no text response
              if (_downloadReq.statusCode != 403) {
              continue; // continue without error
              }
              full_text = "_";
          }
              else
          {
          // has text response
          full_text = null;
          }
              // The response body is read only on success; a 403 keeps the "_" placeholder.
              if (full_text == null) full_text = _downloadReq.responseString(false);
              
              // ------------------------------------------------------------------------------------------
              final String fixed_text = Helpers.stringForFullText(full_text);
              // The row is keyed by sha256 in both "id" and "sha256", and its text has gone
              // through Helpers.stringForFullText.
              RCJSONObject done = new RCJSONObject()
  {{
  put("id", sha256);
put("sha256", sha256);
  put("txt", fixed_text);
}};
              done_items.add(done);
              
              _downloadReq = null;
              // The 100 ms pause comes only after a download that produced a row.
              Thread.sleep(100); // short pause between downloads
            } // end of download
   } // end of files sub loop
         
       } // end of files main loop
    
    // store new full texts
    for (int t=0; t<done_items.size(); t++)
       SQLDB.fulltext().insertOrUpdate(done_items.get(t));
    
    // update 'items_fts' table with new full texts
    updateItemsFts(item_ids, collId);
    
    // Size 1 means pauseFullTextFor runs once at most one task is left: for example, a count of 1
    // clears the notifications, while a count of 3 returns with nothing changed.
    updateFullTextStatusFor(collId, 1);
    
    return 1;
  }
  
  
  
  /**
   * Removes the stored full text from each item of the collection on a worker thread, behind a
   * cancellable progress view whose end callback clears running[0] so the loop stops between
   * items. The percentage is computed over all ids but counts only items found by PdfDocManager,
   * and the title changes only when the whole percent changes: for example, 3 found out of 8 ids
   * gives (int)37.5 = 37%.
   */
  public void clearCollection(final String collId)
  {
    // A one-element array lets the anonymous callback change a flag that the worker thread reads.
    final boolean[] running = new boolean[] {true};
    final MainActivity main = MainActivity.main();
    main.showProgressWithCancel(true, main.getString(R.string.fulltext_removing), new MainActivity.ProgressEnd() {
        @Override
        public void onEnd(boolean a)
        {
          running[0] = false;
        }});
    
    
    Thread thread = new Thread(new Runnable(){
        public void run()
        {
          HashMap<String, Object> filter = new HashMap<String, Object>();
          filter.put("collection_id", collId);
          
          Vector<String> ids = SQLDB.items().idsVal(filter);
          
          // The prefix "<removing text> ( " is completed in the loop as, for example, "... ( 37%
          // )".
          String full_title = String.format(Locale.ENGLISH, MainActivity.main().getString(R.string.fulltext_removing)) + " ( ";
          float size_total = ids.size();
          float del_total = 0;
          int last_percent = 0;
          for(String item_id : ids)
     {
       // If the activity has been destroyed, the thread leaves without any UI update.
       if (main.isDestroyed()) return;
  if (!running[0]) break;
  
  PdfDocManager.PdfDocPtr item_ptr = PdfDocManager.defaultManager().itemWithId(item_id, -1);
  if (item_ptr == null) continue;
  
  del_total++;
  int percent = (int)(100 * del_total/size_total);
  if (percent != last_percent)
  {
    last_percent = percent;
    String perc_title = String.format(Locale.ENGLISH, "%s%d%% )", full_title, percent);
    MainActivity.main().updateProgressView(perc_title);
  }
  
  
  if (item_ptr.doc != null) item_ptr.doc.clearFullText();
     }
          
          if (main.isDestroyed()) return;
          
          // Final steps on the UI thread: notify "collection:items" listeners with clear=true,
          // hide the progress view, then show the info alert.
          main.runOnUiThread(new Runnable() {
     @Override
     public void run()
     {
       HashMap<String, Object> arg = new HashMap<String, Object>();
  arg.put("clear", true);
  Notifications.defaultNot().notify("collection:items", "*", arg);
  
  MainActivity.main().showProgress(false, "");
  
  // The Handler is created on the UI thread, so the alert posted 100 ms later also runs there.
  final Handler handler = new Handler();
  handler.postDelayed(new Runnable()
     {
       @Override
       public void run()
       {
         Helpers.showAlert(R.string.settings_fulltext_clear_info, R.string.settings_fulltext);
       }}, 100);
    }});
          
        }});
    thread.start();
  }
  
  /**
   * Each remote id is mapped to its local id and then to its items row id; ids with no row are
   * skipped. startDownload calls it after insertOrUpdate has stored the new texts.
   */
  private void updateItemsFts(RCJSONArray ids, String collId)
  {
    // refresh the full text index row of each item
    for(int t=0; t<ids.length(); t++)
       {
         String remoteId = ids.stringAt(t);
         String localId = SyncedObject.localId(remoteId, collId);
         Integer row_id = SyncedObject.loadRowId(localId, SQLDB.items());
         if (row_id != null) SQLDB.itemsFts().updateFullText(row_id);
       }
    return;
  }
  
  /**
   * Turns full text off for one collection: clears its flag, pauses its tasks, resets the progress
   * notification to size 0 and removes the menu entry by type. Unlike pauseFullTextFor, it pauses
   * the tasks whatever the flag's current value.
   */
  public void stopFullTextFor(String collId)
  {
    Settings.Companion.setUserBool("fulltext_active", false, collId, false);
    
    SQLDB.tasks().pauseTasks2("fulltext", collId);
    Notifications.defaultNot().notify("fulltextProgress", collId, new HashMap<String, Object>() {{
  put("size", 0);
}});
    
    RCJSONObject arg = new RCJSONObject();
    arg.putObject("type", MenuView.MENU_NOTIF_FULLTEXT);
    MainActivity.main().menu().removeNotification(arg);
  }
  
  /**
   * Acts on the current flag. For an active collection, only the menu entry and progress
   * notification are cleared and the tasks keep running; for an inactive one, its tasks are paused
   * as well. The flag itself is never changed here.
   */
  public void pauseFullTextFor(String collId)
  {
    if (Settings.Companion.getUserBool("fulltext_active", true, collId, false)) // pause toggle
    {
      RCJSONObject arg = new RCJSONObject();
      arg.putObject("type", MenuView.MENU_NOTIF_FULLTEXT);
      MainActivity.main().menu().removeNotification(arg);
      
      // clear notification only
      Notifications.defaultNot().notify("fulltextProgress", collId, new HashMap<String, Object>() {{
  put("size", 0);
}});
      return;
    }
    
    // complete pause
    SQLDB.tasks().pauseTasks2("fulltext", collId);
    Notifications.defaultNot().notify("fulltextProgress", collId, new HashMap<String, Object>() {{
  put("size", 0);
}});
    
    RCJSONObject arg = new RCJSONObject();
    arg.putObject("type", MenuView.MENU_NOTIF_FULLTEXT);
    MainActivity.main().menu().removeNotification(arg);
  }
  
  /**
   * An inactive collection is stopped outright. Otherwise, for example, size 0 with 2 tasks left
   * returns with nothing changed, and size 0 with 0 tasks calls pauseFullTextFor.
   */
  private void updateFullTextStatusFor(String collId, int size)
  {
    // pauses full text once no more than "size" tasks are left
    
    if (!Settings.Companion.getUserBool("fulltext_active", true, collId, false)) // pause toggle
       {
         stopFullTextFor(collId);
         return;
       }
    int count = SQLDB.tasks().countTasks2("fulltext", collId);
    if (count > size) return;
    pauseFullTextFor(collId);
  }
  
  /**
   * Queues full text again for the collection's items that are not deleted and have bit 128 set in
   * tag, using queueFullText(false). It runs on a worker thread with the same cancel flag and
   * percentage progress as clearCollection, and ends by notifying "collection:items" with
   * clear=true and hiding the progress view, without an alert.
   */
  public void resetCollection(String collId)
  {
    final boolean[] running = new boolean[] {true};
    final MainActivity main = MainActivity.main();
    main.showProgressWithCancel(true, main.getString(R.string.fulltext_reseting), new MainActivity.ProgressEnd() {
        @Override
        public void onEnd(boolean a) {
          running[0] = false;
        }});
    
    
    Thread thread = new Thread(new Runnable(){
        public void run()
        {
          // The filter is a Vector of conditions and "AND" tokens: [collection_id, =, collId],
          // AND, [deleted, =, 0], AND, followed by the raw expression string.
          Vector filter = new Vector();
           String or_filter = String.format(Locale.ENGLISH, "(tag & %d) > 0", 128);
     {
       Vector temp = new Vector();
  temp.add("collection_id");
  temp.add("=");
  temp.add(collId); filter.add(temp);
     }
          filter.add("AND");
           {
       Vector temp = new Vector();
  temp.add("deleted");
  temp.add("=");
  temp.add(0); filter.add(temp);
     } filter.add("AND");
           filter.add(or_filter);
          
          Vector<String> ids = SQLDB.items().idsVal(filter);
          
          String full_title = String.format(Locale.ENGLISH, MainActivity.main().getString(R.string.fulltext_reseting)) + " ( ";
          float size_total = ids.size();
          float del_total = 0;
          int last_percent = 0;
          for(String item_id : ids)
      {
        if (main.isDestroyed()) return;
  if (!running[0]) break;
  
  // Same loop as in clearCollection, but items are looked up with 0 instead of -1 as the second
  // argument.
  PdfDocManager.PdfDocPtr item_ptr = PdfDocManager.defaultManager().itemWithId(item_id, 0);
  if (item_ptr == null) continue;
  
  del_total++;
  int percent = (int)(100 * del_total/size_total);
  if (percent != last_percent)
  {
    last_percent = percent;
    String perc_title = String.format(Locale.ENGLISH, "%s%d%% )", full_title, percent);
    MainActivity.main().updateProgressView(perc_title);
  }
  
  
  if (item_ptr.doc != null) item_ptr.doc.queueFullText(false);
      }
           
          if (main.isDestroyed()) return;
           
          main.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        HashMap<String, Object> arg = new HashMap<String, Object>();
  arg.put("clear", true);
  Notifications.defaultNot().notify("collection:items", "*", arg);
  
  MainActivity.main().showProgress(false, "");
     }});
           
        }});
    thread.start();
  }
  
  /**
   * Each remote id is resolved to a local document; ids whose item or document is missing are
   * skipped and are not returned. A successful addFullText(false) is followed by save().
   */
  private RCJSONArray insertExisting(RCJSONArray ids, String collId)
  {
    // returns ids of items whose stored full text could not be added
    
    RCJSONArray incomplete_ids = new RCJSONArray();
    for(int t=0; t<ids.length(); t++)
       {
         String remoteId = ids.stringAt(t);
         String localId = SyncedObject.localId(remoteId, collId);
         PdfDocManager.PdfDocPtr item_ptr = PdfDocManager.defaultManager().itemWithId(localId, -1);
         if (item_ptr == null) continue;
         if (item_ptr.doc == null) continue;
         if (item_ptr.doc.addFullText(false)) item_ptr.doc.save();
         else incomplete_ids.put(remoteId);
       }
    return incomplete_ids;
  }
  
  /**
   * Runs on a worker thread: pauses the collection's "fulltext" tasks and clears its flag, then on
   * the UI thread notifies "collection:update" with clear=true and hides the progress view. Unlike
   * stopFullTextFor, it leaves the progress notification and menu entry in place.
   */
  public void pauseCollection(final String collId)
  {
    final MainActivity main = MainActivity.main();
    MainActivity.main().showProgress(true, main.getString(R.string.fulltext_pausing));
    
    Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          SQLDB.tasks().pauseTasks2("fulltext", collId);
          Settings.Companion.setUserBool("fulltext_active", false, collId, false);
          
          main.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                HashMap<String, Object> arg = new HashMap<String, Object>();
                arg.put("clear", true);
                Notifications.defaultNot().notify("collection:update", "*", arg);
                
                MainActivity.main().showProgress(false, "");
              }});
        }});
    thread.start();
  }
  
  /**
   * Counterpart of pauseCollection: resumes the collection's tasks with "get" and sets its flag
   * back to true, followed by the same UI steps.
   */
  public void resumeCollection(final String collId)
  {
    final MainActivity main = MainActivity.main();
    MainActivity.main().showProgress(true, main.getString(R.string.fulltext_resuming));
    
    Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          SQLDB.tasks().resumeTasks2("fulltext", collId, "get");
          Settings.Companion.setUserBool("fulltext_active", true, collId, false);
          
          main.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                HashMap<String, Object> arg = new HashMap<String, Object>();
                arg.put("clear", true);
                Notifications.defaultNot().notify("collection:update", "*", arg);
                
                MainActivity.main().showProgress(false, "");
              }});
        }});
    thread.start();
  }
}
