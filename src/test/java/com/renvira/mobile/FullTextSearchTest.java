package com.renvira.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.queryparser.QueryGenerator;
import com.renvira.mobile.sqldb2.SQLCondition;
import com.renvira.mobile.sqldb2.SQLDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Items stored by the sync get their row in the ftsItems index (FTS5, porter stemmer, on the
 * SQLite stand-in): found by a word stem as the library search asks, and by DOI as the
 * search and recommendation views look for the library's copy of an item.
 */
@RunWith(RobolectricTestRunner.class)
public class FullTextSearchTest {
    @Before
    public void signIn() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Settings.Companion.storeAuthKey("token-u1");
        Settings.Companion.setupUserFromData(RCJSONObject.create("{\"id\":\"u1\",\"email\":\"ada@mail.example\",\"licence\":{\"active\":false}}"));
        Settings.Companion.markUserLogged(true);
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void syncItem(String json) {
        PdfDocObject.handleSyncData(RCJSONObject.create(json), new AtomicBoolean(false), true);
    }

    static int[] search(String words) {
        return SQLDB.itemsFts().requestRowIdsFromBuilder(new QueryGenerator().generate(words, "ftsItems", "AND", SQLDB.itemsFts()), -1, null);
    }

    @Test
    public void syncedItemsAreFoundByStemAndDoi() {
        syncItem("{\"id\":\"i1\",\"type\":\"item\",\"collection_id\":\"u1\",\"seq\":1,\"deleted\":false,\"article\":{\"title\":\"Running engines\"},\"ext_ids\":{\"doi\":\"10.1038/nature123\"}}");
        syncItem("{\"id\":\"i2\",\"type\":\"item\",\"collection_id\":\"u1\",\"seq\":2,\"deleted\":false,\"article\":{\"title\":\"On numbers\"},\"ext_ids\":{\"doi\":\"10.1038/nature456\"}}");
        int i1 = SQLDB.items().rowId("u1:i1");
        assertArrayEquals(new int[]{i1}, search("run"));
        assertEquals(new Vector<>(java.util.List.of(i1)), SQLDB.itemsFts().rowidsVal(SQLCondition.existsForFTS("10.1038/nature123", null)));

        // a changed title reaches the index when the item syncs again
        syncItem("{\"id\":\"i1\",\"type\":\"item\",\"collection_id\":\"u1\",\"seq\":3,\"deleted\":false,\"article\":{\"title\":\"Counting engines\"},\"ext_ids\":{\"doi\":\"10.1038/nature123\"}}");
        assertArrayEquals(new int[]{i1}, search("counted"));
        assertArrayEquals(new int[0], search("run"));
    }
}
