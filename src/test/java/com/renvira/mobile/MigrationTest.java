package com.renvira.mobile;

import static com.renvira.mobile.Start.waitFor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.listviews.MyCollectionView;
import com.renvira.mobile.queryparser.QueryGenerator;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sync.RCSyncManager;
import com.renvira.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The upgrade of an older local database: the app version before v31 left a v3
 * database with its old full-text table (fts) and no ftsItems, and no upgradev31 flag. The new
 * version's start, signed in, offers the upgrade (MainActivity.onResume: MigrationManager.upgradeV31),
 * moves the items into ftsItems, restarts itself, and the library lists the items again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MigrationTest {
    // The app restarts itself by starting MainActivity anew and calling System.exit; the host
    // refuses the exit (the app catches the refusal) and the test starts the new MainActivity.
    private static final SecurityManager NO_EXIT = new SecurityManager() {
        @Override public void checkPermission(Permission perm) { }
        @Override public void checkPermission(Permission perm, Object context) { }
        @Override public void checkExit(int status) { throw new SecurityException("exit refused by the test host"); }
    };

    private StubServer _server;

    @Before
    public void setUp() throws Exception {
        _server = Start.startEmptyServer();
        System.setSecurityManager(NO_EXIT);
    }

    @After
    public void tearDown() {
        System.setSecurityManager(null);
        _server.stop();
        System.clearProperty(StubServer.PROPERTY);
    }

    // the app's dialog showing the given message
    private static AlertDialog dialog(int text) throws Exception {
        String want = RuntimeEnvironment.getApplication().getString(text);
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView t = d != null && d.isShowing() ? d.findViewById(android.R.id.message) : null;
            return t != null && want.contentEquals(t.getText());
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // the intent of the next MainActivity the app starts
    private static Intent restarted() throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void upgradeV31_olderDatabase_libraryStillListsItems() throws Exception {
        JSONObject engines = _server.addItem(Start.USER, new JSONObject("{\"article\":{\"title\":\"On the analytical engine\",\"authors\":[\"Ada Lovelace\"],\"year\":1843}}"));
        JSONObject numbers = _server.addItem(Start.USER, new JSONObject("{\"article\":{\"title\":\"Notes on Bernoulli numbers\",\"authors\":[\"Ada Lovelace\"],\"year\":1843}}"));

        // The older version: signed in, its sync stored the library's items.
        ActivityController<MainActivity> main = Start.launch();
        Start.signIn(_server, main, Start.EMAIL, Start.PASSWORD);
        waitFor(() -> _server.requests("services.vendor.example/users/info_mobile").size() >= 2 && !RCSyncManager.defaultManager().isBusy());
        for (JSONObject item : new JSONObject[]{engines, numbers})
            PdfDocObject.handleSyncData(RCJSONObject.create(item.toString()), new AtomicBoolean(), true);
        // Its database had the old full-text table and trigger instead of ftsItems (that writer is
        // gone: plain SQL), and its preferences no upgradev31 flag. The user closed it and its
        // process ended.
        SQLDB.exec("DROP TRIGGER fts_delete2");
        SQLDB.exec("DROP TABLE ftsItems");
        SQLDB.exec("CREATE VIRTUAL TABLE fts USING fts5(id, title)");
        SQLDB.exec("CREATE TRIGGER fts_delete AFTER DELETE ON items BEGIN DELETE FROM fts WHERE fts.rowid = old.rowid; END;");
        Settings.Companion.setUserBool("upgradev31", false, null, false);
        main.get().finish();
        main.pause().stop().destroy();
        SQLDB.closeDb(true);

        // The new version starts signed in and offers the upgrade; the user starts it.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        dialog(R.string.upgrade_start_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent restart = restarted();
        assertTrue(main.get().isFinishing());
        main.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class, restart).setup();

        // After the restart the library lists the items; they are in ftsItems, the old table is gone.
        waitFor(() -> MainActivity.main().activeView() instanceof MyCollectionView
                && Start.texts(MainActivity.main()).containsAll(List.of("On the analytical engine", "Notes on Bernoulli numbers")));
        assertTrue(SQLDB.tableExists("ftsItems"));
        assertFalse(SQLDB.tableExists("fts"));
        assertArrayEquals(new int[]{SQLDB.items().rowId("u1:" + numbers.getString("id"))},
                SQLDB.itemsFts().requestRowIdsFromBuilder(new QueryGenerator().generate("bernoulli", "ftsItems", "AND", SQLDB.itemsFts()), -1, null));
    }
}
