/*
 * Runs two one-time conversions: moving V2 database documents and lists into current objects, and
 * building the items FTS tables for the v31 upgrade. Each has an entry check (migrateV30,
 * upgradeV31) that reads a per-user flag, locks rotation, sets an active flag and shows a
 * non-cancelable prompt. The prompt's button calls the matching Start method, which shows a
 * progress dialog and runs the work on a new thread. That worker checks the subscription and runs
 * the steps with sync and notifications off. On success the End method records the flag and resets
 * the app; on failure terminateMigration shows an error offering only logout.
 */
package com.renvira.mobile.migration;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.CollectionListObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.document.SyncedObject;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.Notifications;
import com.renvira.mobile.protocol.UserDetailsRequest;
import com.renvira.mobile.sqldb.DBManager;
import com.renvira.mobile.sqldb.DBManagerDoc;
import com.renvira.mobile.sqldb.DBManagerLists;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sync.RCSyncManager;

import java.util.Locale;

public class MigrationManager {
    /**
     * _migrateActive is set once the migration prompt is shown and cleared only when the user
     * confirms the end dialog. _upgradeActive works the same way for the FTS upgrade and is
     * cleared in upgradeV31End.
     */
    private static boolean _migrateActive = false;
    private static boolean _upgradeActive = false;
    /**
     * Written by migrateToV30 and upgradeToV31 on the worker thread and read by that same thread
     * right afterwards. This lets the Start methods stop once terminateMigration has already taken
     * over the UI.
     */
    private static boolean _stepFailed = false;

    /**
     * True from the moment either prompt is shown until its end step clears the flag.
     */
    public static boolean migrateActive() {
        return (_migrateActive || _upgradeActive) ? true : false;
    }

    public static boolean upgradeActive() {
        return _upgradeActive;
    }

    /**
     * Returns true when a conversion is already under way or the upgrade has just been prompted.
     * Returns false when login fails or the per-user upgradev31 flag is set. upgradeDatabase also
     * sets that flag, so a migrateV30 call that built the FTS tables keeps this prompt from
     * appearing.
     */
    public static boolean upgradeV31() {

        if (_upgradeActive || _migrateActive) {
            return true;
        }

        if (!Settings.Companion.validateLogin()) {
            return false;
        }

        // check the condition to initiate a migration
        if (Settings.Companion.getUserBool("upgradev31", false, null, false)) {
            return false;
        }

        // create a PDF manager for the upgrade
        PdfDocManager.defaultManager().init(MainActivity.main());

        // lock screen rotation
        Helpers.setScreenRotationLock(1, 1);
        // Set before the dialog is shown, so a repeated call during the prompt returns true at
        // once instead of stacking a second prompt.
        _upgradeActive = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main());
        builder.setTitle(R.string.upgrade_start_title);
        builder.setMessage(R.string.upgrade_start_message);
        // Back and outside touches cannot close the prompt, so the OK button is the only way
        // forward, and the active flag stays set until the work ends.
        builder.setCancelable(false);
        builder.setPositiveButton(MainActivity.main().getString(R.string.upgrade_start_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                upgradeV31Start();
            }
        });
        builder.show();

        return true;
    }

    /**
     * Returns true only when a migration is already active. Every other path returns false,
     * including the one that shows the prompt and sets _migrateActive; migrateActive() reports
     * that case.
     */
    public static boolean migrateV30() {
        if (_migrateActive) {
            return true;
        }

        if (!Settings.Companion.validateLogin()) {
            return false;
        }

        // check the condition to initiate a migration
        if (Settings.Companion.getUserBool("migratev30", false, null, false)) {
            // Once the migration is recorded as done, the leftover V2 database is closed and
            // deleted on each later call.
            if (DBManager.exists()) {
                DBManager.closeGlobalDb(true);
                DBManager.remove();
            }
            return false;
        }

        // we can't do a migration without a db
        if (!DBManager.exists()) {
            return false;
        }

        // upgrade the V2 database
        upgradeDatabase();

        // create a PDF manager for the migration
        PdfDocManager.defaultManager().init(MainActivity.main());

        // check if we have any data to migration
        int lTotal = DBManagerLists.listNotMigratedTotal();
        int dTotal = DBManagerDoc.pdfNotMigratedTotal();
        // With nothing left in either V2 table, the migration is recorded as done without any
        // dialog, and the next call deletes the V2 database.
        if (lTotal == 0 && dTotal == 0) {
            Settings.Companion.setUserBool("migratev30", true, null, false);
            _migrateActive = false;
            return false;

        }

        // lock screen rotation
        Helpers.setScreenRotationLock(1, 1);
        _migrateActive = true;

        // let's start the migration process - simply warn the user
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main());
        builder.setTitle(R.string.migration_start_title);
        builder.setMessage(R.string.migration_start_message);
        builder.setCancelable(false);
        builder.setPositiveButton(MainActivity.main().getString(R.string.migration_start_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                migrateV30Start();
            }
        });
        builder.show();

        return false;
    }

    /**
     * Sends a blocking user-details request. Only a start result of 1 counts as success, and the
     * returned JSON must then be accepted by setupUserFromData. Any exception yields false, which
     * both Start methods treat as a failed check and end the run through terminateMigration.
     */
    private static boolean updateSubscription() {
        try {
            UserDetailsRequest request = UserDetailsRequest.request(null);
            if (request.startBlocked() != 1) {
                return false;
            }

            RCJSONObject userData = request.responseJSONObject(false);

            // setup user and data
            return Settings.Companion.setupUserFromData(userData);

        } catch (Exception er) {
        }

        return false;
    }

    /**
     * Called from the worker thread, so all UI work is posted to the main thread. The progress
     * dialog is replaced by a non-cancelable error dialog whose only button logs out.
     */
    private static void terminateMigration(final AlertDialog dialog) {

        MainActivity.main().runOnUiThread(new Runnable() {
            public void run() {
                dialog.dismiss();

                // reset the rotation lock
                Helpers.setScreenRotationLock(0, 0);

                // pop up a warning
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main());
                builder.setTitle(R.string.migration_err_title);
                builder.setMessage(R.string.migration_err_message2);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        MainActivity.main().performLogout();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Builds the progress dialog on the calling thread and hands it to a worker thread, which runs
     * the migration. The list and document loops post progress text into that dialog. The method
     * returns true regardless of how the worker ends.
     */
    public static boolean migrateV30Start() {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main());
            builder.setTitle(R.string.migration_progress_title);
            // Starts empty; migrateDocuments and migrateLists fill in the progress text.
            builder.setMessage("");
            builder.setCancelable(false);
            final AlertDialog dialog = builder.show();

            new Thread(new Runnable() {

                public void run() {

                    try {
                        Thread.sleep(500);

                        // subscription check
                        if (!updateSubscription()) {
                            terminateMigration(dialog);
                            return;
                        }

                        migrateToV30(dialog);
                        // On failure terminateMigration has already replaced the dialog, so the
                        // worker just stops here.
                        if (_stepFailed) {
                            return;
                        }

                        Thread.sleep(500);

                        MainActivity.main().runOnUiThread(new Runnable() {
                            public void run() {
                                dialog.dismiss();

                                // reset the rotation lock
                                Helpers.setScreenRotationLock(0, 0);

                                // go to the next step
                                migrateV30End();
                            }
                        });

                    } catch (Exception er) {
                        MainActivity.sentryError(er);
                    }
                }

            }).start();


        } catch (Exception er) {
            MainActivity.sentryError(er);
        }

        return true;
    }

    /**
     * Runs on the UI thread after the worker succeeds. The V2 database is closed and migratev30 is
     * set before the dialog appears. As a result, the migration counts as done even if the user
     * never taps OK, and the next migrateV30 call deletes the V2 database.
     */
    public static void migrateV30End() {
        PdfDocManager.defaultManager().closeDBV2();
        Settings.Companion.setUserBool("migratev30", true, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main());
        builder.setTitle(R.string.migration_end_title);
        builder.setMessage(R.string.migration_end_message);
        builder.setCancelable(false);
        builder.setPositiveButton(MainActivity.main().getString(R.string.migration_end_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Thread.sleep(100);
                    dialog.dismiss();
                    Thread.sleep(100);
                } catch (Exception er) {
                }

                // The only place _migrateActive is cleared, just before appReset.
                _migrateActive = false;
                MainActivity.main().appReset();
            }
        });
        builder.show();
    }

    /**
     * Runs documents before lists, with sync and notifications off throughout. Login is checked
     * again before and between the phases, and any failed check or exception sets _stepFailed and
     * hands over to terminateMigration. Sync and notifications are switched back on only when
     * every phase passed.
     */
    public static void migrateToV30(AlertDialog dialog) {
        _stepFailed = false;
        try {
            // disable sync first
            RCSyncManager.defaultManager().setEnabled(false);
            Notifications.defaultNot().disable();

            if (!Settings.Companion.validateLogin()) {
                _stepFailed = true;
                terminateMigration(dialog);
                return;
            }

            // migrate all pdf documents
            migrateDocuments(dialog);

            if (!Settings.Companion.validateLogin()) {
                _stepFailed = true;
                terminateMigration(dialog);
                return;
            }

            // migrate all lists and smart lists
            migrateLists(dialog);

            if (!Settings.Companion.validateLogin()) {
                _stepFailed = true;
                terminateMigration(dialog);
                return;
            }

            // assuming we are here we reset the sync cycle
            RCSyncManager.defaultManager().setEnabled(true);
            Notifications.defaultNot().enable();
        } catch (Exception er) {
            MainActivity.sentryError(er);
            _stepFailed = true;
            terminateMigration(dialog);
        }
    }

    public static void migrateLists(final AlertDialog alert) {
        boolean doit = true;
        String lId;
        // total is read once at the start, and the progress text pairs the running count with
        // total + 1. With three unmigrated lists, the posts carry 1, 2 and 3 against 4, then 4
        // against 4 for the fetch that returns null just before the loop ends.
        int total = DBManagerLists.listNotMigratedTotal();
        int count = 1;

        final MainActivity main = MainActivity.main();

        while (doit) {

            // Each pass asks for the next unmigrated list instead of walking a snapshot, so the
            // loop ends only when marking has emptied that query. migrateList returns true on
            // every path, so each fetched id is marked.
            lId = DBManagerLists.listNotMigrated();

            // Copied into final locals because the posted Runnable may run after count has already
            // moved on.
            final int _countVal = count;
            final int _total = total;
            main.runOnUiThread(new Runnable() {
                public void run() {
                    String msg = String.format(Locale.ENGLISH, main.getString(R.string.migration_progress_message_lists), _countVal, _total + 1);

                    alert.setMessage(msg);
                }
            });

            count += 1;

            if (lId != null) {
                if (lId != null) {
                    if (migrateList(lId)) {
                        DBManagerLists.listMarkMigrated(lId);
                    }
                }
            } else {
                break;
            }

        }
    }

    /**
     * Same loop shape as migrateLists, applied to documents. Progress is posted before the null
     * check, so the last message shows total + 1 of total + 1. migrateDoc always returns true, so
     * every fetched id is marked migrated, and that is what advances pdfNotMigrated to the next
     * document.
     */
    public static void migrateDocuments(final AlertDialog alert) {

        boolean doit = true;
        String ptrId;
        int total = DBManagerDoc.pdfNotMigratedTotal();
        int count = 1;

        final MainActivity main = MainActivity.main();

        while (doit) {

            ptrId = DBManagerDoc.pdfNotMigrated();

            final int countVal = count;
            main.runOnUiThread(new Runnable() {
                public void run() {
                    String msg = String.format(Locale.ENGLISH, main.getString(R.string.migration_progress_message_docs), countVal, total + 1);

                    alert.setMessage(msg);
                }
            });

            count += 1;

            if (ptrId == null) {
                break;
            }

            if (migrateDoc(ptrId)) {
                DBManagerDoc.pdfMarkMigrated(ptrId);
            }
        }
    }

    /**
     * Reads a V2 document's record, sync data and metadata, converts them through PdfDocMigration
     * and applies the result with PdfDocObject.handleSyncData. It then finds the resulting local
     * object by the id built from docId and the current user. Every path returns true, including
     * empty data, a null conversion or a missing local object, so such documents are still marked
     * migrated and never retried.
     */
    public static boolean migrateDoc(String docId) {

        // get the object's data
        RCJSONObject ptrData = DBManagerDoc.getDocumentV2(docId);
        RCJSONObject ptrSyncData = DBManagerDoc.getDocumentSyncdataV2(docId);
        RCJSONObject ptrMdata = DBManagerDoc.getDocumentMetadataV2(docId);
        String userId = Settings.Companion.getUserId();

        // go through the object map(s)
        if (ptrData != null && ptrData.length() > 0) {
            RCJSONObject ptrSdata = PdfDocMigration.migrationSyncDataWith(ptrData, ptrSyncData, ptrMdata, docId);
            if (ptrSdata == null) {
                return true;
            }

            PdfDocObject.handleSyncData(ptrSdata, null, false);

            // get the pdf object
            PdfDocObject pdf;
            String itemId = SyncedObject.localId(docId, userId);
            PdfDocManager.PdfDocPtr ptr = PdfDocManager.defaultManager().itemWithId(itemId, -1);
            if (ptr == null || ptr.doc == null) {
                return true;
            }

            pdf = ptr.doc;
            if (pdf != null) {
                // migrate files first
                RCJSONArray files = ptrSdata.arrayForKey("files");
                if (files != null && files.length() > 0) {
                    PdfDocMigration.migrateFiles(files, docId);
                }

                // add metadata
                pdf.appendMetadata(ptrMdata);

                // save and update
                if (ptrSyncData != null) {
                    pdf.storeSync(ptrSyncData);
                }

                // make sure the item is reset
                pdf.resetReadyStatus(true);

                // sync if necessary
                Integer needToSync = ptrData.numberForKey("doc_tosync_i");
                // Only a stored value of exactly 1 triggers the sync step; null or any other value
                // leaves the document as converted.
                if (needToSync != null && needToSync == 1) {
                    pdf.storeObjectValue(0, "tosync");
                    pdf.save();

                    pdf.syncObject();
                }
            }
        }

        return true;
    }

    /**
     * Converts one V2 list through CollectionListMigration and applies it with the current user
     * id. The V2 sync data is stored on the list only when tosync_i is 1 and listForId finds the
     * list. Every path returns true, so migrateLists marks the list migrated in all cases.
     */
    public static boolean migrateList(String listId) {

        // get the object's data
        RCJSONObject ptrData = DBManagerLists.getListV2(listId);
        RCJSONObject ptrSyncData = DBManagerLists.getListSyncdataV2(listId);
        String userId = Settings.Companion.getUserId();

        // go through the object map(s)
        if (ptrData != null && ptrData.length() > 0) {
            RCJSONObject ptrSdata = CollectionListMigration.migrationSyncDataWith(ptrData, listId);
            if (ptrSdata == null) {
                return true;
            }

            CollectionListObject.handleSyncData(ptrSdata, userId);

            // sync if necessary
            Integer needToSync = ptrData.numberForKey("tosync_i");
            if (needToSync != null && needToSync == 1) {
                CollectionListObject ptr = CollectionListObject.listForId(listId, 0);
                if (ptr != null && ptrSyncData != null) {
                    ptr.storeSync(ptrSyncData);
                }
            }
        }

        return true;
    }

    /**
     * Same threading pattern as migrateV30Start, but without the pauses. The progress dialog keeps
     * a fixed message because upgradeToV31 posts no progress.
     */
    public static boolean upgradeV31Start() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.main());
            builder.setTitle(R.string.upgrade_progress_title);
            builder.setMessage(R.string.upgrade_progress_message);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.show();

            new Thread(new Runnable() {

                public void run() {

                    try {

                        // subscription check
                        if (!updateSubscription()) {
                            terminateMigration(dialog);
                            return;
                        }

                        upgradeToV31(dialog);
                        if (_stepFailed) {
                            return;
                        }

                        MainActivity.main().runOnUiThread(new Runnable() {
                            public void run() {
                                dialog.dismiss();

                                // reset the rotation lock
                                Helpers.setScreenRotationLock(0, 0);

                                // go to the next step
                                upgradeV31End();
                            }
                        });

                    } catch (Exception er) {
                        MainActivity.sentryError(er);
                    }
                }

            }).start();


        } catch (Exception er) {
            MainActivity.sentryError(er);
        }

        return true;
    }

    /**
     * Records the upgrade as done and resets the app at once, with no closing dialog, unlike
     * migrateV30End.
     */
    public static void upgradeV31End() {
        Settings.Companion.setUserBool("upgradev31", true, null, false);
        _upgradeActive = false;
        MainActivity.main().appReset();
    }

    /**
     * Runs the FTS build with sync and notifications off. Unlike migrateToV30, there is no login
     * check between steps. Only an exception marks the step failed, and on that path sync and
     * notifications are not switched back on.
     */
    public static void upgradeToV31(AlertDialog dialog) {
        _stepFailed = false;
        try {
            // disable sync first
            RCSyncManager.defaultManager().setEnabled(false);
            Notifications.defaultNot().disable();

            long ts1, ts2;
            ts1 = System.currentTimeMillis();

            // migrate database
            migrateDatabase(dialog);

            ts2 = System.currentTimeMillis();

            // enable sync
            RCSyncManager.defaultManager().setEnabled(true);
            Notifications.defaultNot().enable();

        } catch (Exception er) {
            MainActivity.sentryError(er);
            _stepFailed = true;
            terminateMigration(dialog);
        }
    }

    /**
     * Executes every creation statement of the items FTS definition before any of its v31
     * migration statements, each set in the order the definition returns it.
     */
    private static void migrateDatabase(AlertDialog dialog) {

        // create the FTS table
        for (String query : SQLDB.itemsFts().createQueries()) {
            SQLDB.exec(query);
        }

        // migrate existing data
        for (String query : SQLDB.itemsFts().migrateQueries("v31")) {
            SQLDB.exec(query);
        }
    }

    /**
     * Builds the FTS tables only when ftsItems is missing, then marks upgradev31 done. Any
     * exception is swallowed. Because the flag is set after the queries, a failure leaves it
     * unset, so upgradeV31 will later prompt and run the build again.
     */
    private static void upgradeDatabase() {
        try {
            // check if we have to create a fts database
            if (SQLDB.tableExists("ftsItems")) {
                return;
            }

            // migrate database
            migrateDatabase(null);

            // mark as complete
            Settings.Companion.setUserBool("upgradev31", true, null, false);

        } catch (Exception er) {
        }
    }
}
