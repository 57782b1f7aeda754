package com.renvira.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.sqldb2.SQLBuilder;
import com.renvira.mobile.sqldb2.SQLDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The local database the library lists read: opened by the app's start for a signed-in user,
 * filled by the sync's own call for each fetched item, read through an SQLBuilder condition.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {
    @Before
    public void signIn() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // what the sign-in stores: the token (WebLoginView.authAppWithKey) and the user details
        Settings.Companion.storeAuthKey("token-u1");
        Settings.Companion.setupUserFromData(RCJSONObject.create("{\"id\":\"u1\",\"email\":\"ada@mail.example\",\"licence\":{\"active\":false}}"));
        Settings.Companion.markUserLogged(true);
        // the start of the signed-in app opens the user's database (onStart: SQLDB.open("v3", userId))
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    // as RCSyncManager.syncObjectsFor stores each item of a fetched page
    static void syncItem(String json) {
        PdfDocObject.handleSyncData(RCJSONObject.create(json), new AtomicBoolean(false), true);
    }

    static int[] rowsAfter(int year) {
        SQLBuilder builder = SQLBuilder.Companion.builder("items", true);
        builder.select("rowid");
        builder.from("items");
        builder.andWhere(new Vector<Object>() {{ add("collection_id"); add("="); add("u1"); }});
        builder.andWhere(new Vector<Object>() {{ add("json_extract(items.json, '$.article.year')"); add(">"); add(year); }});
        return SQLDB.itemsFts().requestRowIdsFromBuilder(builder, -1, null);
    }

    @Test
    public void syncedItemsAreReadBackThroughACondition() {
        syncItem("{\"id\":\"i1\",\"type\":\"item\",\"collection_id\":\"u1\",\"seq\":1,\"deleted\":false,\"article\":{\"title\":\"On engines\",\"authors\":[\"Ada Lovelace\"],\"year\":1843}}");
        syncItem("{\"id\":\"i2\",\"type\":\"item\",\"collection_id\":\"u1\",\"seq\":2,\"deleted\":false,\"article\":{\"title\":\"On numbers\",\"authors\":[\"Charles Babbage\"],\"year\":1864}}");
        int i2 = SQLDB.items().rowId("u1:i2");
        assertArrayEquals(new int[]{i2}, rowsAfter(1850));
        assertEquals("Charles Babbage", SQLDB.items().dictValForRowId(i2).stringForKey("authors_first"));

        // a later page changes one item (the row is updated) and deletes the other
        syncItem("{\"id\":\"i1\",\"type\":\"item\",\"collection_id\":\"u1\",\"seq\":3,\"deleted\":false,\"article\":{\"title\":\"On engines\",\"authors\":[\"Ada Lovelace\"],\"year\":1900}}");
        syncItem("{\"id\":\"i2\",\"type\":\"item\",\"collection_id\":\"u1\",\"seq\":4,\"deleted\":true}");
        assertArrayEquals(new int[]{SQLDB.items().rowId("u1:i1")}, rowsAfter(1850));
        assertEquals(1900, SQLDB.items().jsonFromTable("u1:i1").jsonObjectFor("article").numberForKey("year").intValue());
    }
}
