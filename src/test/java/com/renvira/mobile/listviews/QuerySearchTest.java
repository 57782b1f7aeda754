/*
 * Checks that search phrases from the library search box and from smart lists select the expected
 * rows of one collection. Before each test, a user with id u1 is signed in and three items are
 * synced into that user's collection. The returned row ids become the expected results. listRows
 * then rebuilds the list query by hand: it sanitizes the phrase, turns it into a full-text
 * subquery and limits the rows to collection u1 and undeleted items. Some tests sync further items
 * before querying.
 */
package com.renvira.mobile.listviews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.queryparser.QueryGenerator;
import com.renvira.mobile.sqldb2.SQLBuilder;
import com.renvira.mobile.sqldb2.SQLBuilderLimits;
import com.renvira.mobile.sqldb2.SQLDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A query typed into the library's search box (PdfListView.searchPhrase) or kept by a smart list
 * (CollectionSmartListView) becomes, as PdfListView.reloadListView builds it, the condition that
 * selects the collection's items from the local database.
 */
@RunWith(RobolectricTestRunner.class)
public class QuerySearchTest {
    /**
     * Row ids of the three items synced in signInAndSync; since that runs before every test, they
     * are fresh for each test.
     */
    private int _engines, _numbers, _turing;

    @Before
    public void signInAndSync() {
        // The activity is set up once before the user is stored and again at 42 after the user is
        // marked logged in, so the second setup sees a logged-in user.
        Robolectric.buildActivity(MainActivity.class).setup();
        Settings.Companion.storeAuthKey("token-u1");
        // The user id u1 is also the collection_id used by syncItem and listRows.
        Settings.Companion.setupUserFromData(RCJSONObject.create("{\"id\":\"u1\",\"email\":\"ada@mail.example\",\"licence\":{\"active\":false}}"));
        Settings.Companion.markUserLogged(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Only i1 carries doi and pmcid, only i2 an arXiv id and i3 none, which is what the
        // identifier and _exists_ queries below rely on.
        _engines = syncItem("i1", "{\"title\":\"Running engines\",\"authors\":[\"Ada Lovelace\"],\"year\":1843}", "{\"doi\":\"10.1038/nature123\",\"pmcid\":\"PMC12345\"}");
        _numbers = syncItem("i2", "{\"title\":\"On numbers\",\"authors\":[\"Charles Babbage\"],\"year\":2005}", "{\"arxiv\":\"1234.5678\"}");
        _turing = syncItem("i3", "{\"title\":\"Engines of numbers\",\"authors\":[\"Alan Turing\"],\"year\":1936}", "{}");
    }

    private static int syncItem(String id, String article, String extIds) {
        // The article and ext_ids text is spliced in unescaped, so each must be a complete JSON
        // object; the returned int is compared with the rowids the list query yields.
        return PdfDocObject.handleSyncData(RCJSONObject.create("{\"id\":\"" + id + "\",\"type\":\"item\",\"collection_id\":\"u1\",\"seq\":1,\"deleted\":false,"
                + "\"article\":" + article + ",\"ext_ids\":" + extIds + "}"), new AtomicBoolean(false), true);
    }

    // the rows of collection u1 that reloadListView asks for, for the list's search phrase
    private static int[] listRows(String finalQuery) {
        QueryGenerator generator = new QueryGenerator();
        // A null result from sanitaze leaves the phrase as it was.
        String preQuery = generator.sanitaze(finalQuery, "AND", false, false);
        if (preQuery != null) finalQuery = preQuery;
        SQLBuilder builder = SQLBuilder.Companion.builder("items", true);
        builder.select("rowid");
        builder.from("items");
        // An empty phrase adds no full-text condition, so every undeleted item of u1 is listed.
        if (finalQuery.length() > 0) builder.whereIn("rowid", generator.generate(finalQuery, "ftsItems", "AND", SQLDB.itemsFts()));
        // Each condition is a column, an operator and a value; deleted is compared with 0.
        builder.andWhere(new Vector<Object>() {{ add("collection_id"); add("="); add("u1"); }});
        builder.andWhere(new Vector<Object>() {{ add("deleted"); add("="); add(0); }});
        int[] rows = SQLDB.itemsFts().requestRowIdsFromBuilder(builder, -1, null);
        // Sorting makes the check independent of database order; the expected arrays list items in
        // sync order, so they assume row ids grow in that order.
        Arrays.sort(rows);
        return rows;
    }

    private int[] searchBox(String typed) {
        return listRows(new PdfListView().searchPhrase(typed));
    }

    private int[] smartList(String query) {
        return listRows(new CollectionSmartListView().searchPhrase(query));
    }

    @Test
    public void emojiQueriesMatchTheArticle() {
        // the full-text index is not used for emoji: the terms are matched in the article json
        int rocket = syncItem("i4", "{\"title\":\"Ada's rocket \uD83D\uDE80 engines\",\"year\":1969}", "{}");
        int party = syncItem("i5", "{\"title\":\"Party \uD83C\uDF89 numbers\",\"year\":1999}", "{}");
        // Only i4 holds the rocket; with OR both emoji items match, and "Ada's" plus the rocket
        // again gives only i4, not i1.
        assertArrayEquals(new int[]{rocket}, searchBox("\uD83D\uDE80"));
        assertArrayEquals(new int[]{rocket, party}, searchBox("\uD83D\uDE80 OR \uD83C\uDF89"));
        assertArrayEquals(new int[]{rocket}, smartList("Ada's \uD83D\uDE80"));
    }

    @Test
    public void queriesSelectTheMatchingItems() {
        // "run" matches "Running" as a prefix, found only in i1.
        assertArrayEquals(new int[]{_engines}, searchBox("run"));
        // The quoted phrase must appear in this order, which only i3's title does.
        assertArrayEquals(new int[]{_turing}, searchBox("\"engines of numbers\""));
        assertArrayEquals(new int[]{_engines}, searchBox("title:running"));
        assertArrayEquals(new int[]{_numbers}, searchBox("author:Babbage"));
        assertArrayEquals(new int[]{_engines, _numbers, _turing}, searchBox("running OR numbers"));
        assertArrayEquals(new int[]{_engines}, searchBox("engines AND NOT numbers"));
        // Both i2 and i3 contain "numbers", so NOT numbers leaves i1, which also matches
        // "running": the result is i1 alone.
        assertArrayEquals(new int[]{_engines}, searchBox("running OR NOT numbers"));
        // Only i2, from 2005, is at or after 2000.
        assertArrayEquals(new int[]{_numbers}, searchBox("year:>=2000"));
        assertArrayEquals(new int[]{_engines}, searchBox("10.1038/nature123"));
        assertArrayEquals(new int[]{_engines}, searchBox("PMC12345"));
        assertArrayEquals(new int[]{_numbers}, searchBox("arXiv:1234.5678"));

        // The range takes 1936 and 2005 and drops 1843.
        assertArrayEquals(new int[]{_numbers, _turing}, smartList("year:[1900 TO 2010]"));
        // An open lower bound with upper bound 1900 keeps only 1843.
        assertArrayEquals(new int[]{_engines}, smartList("year:[* TO 1900]"));
        assertArrayEquals(new int[]{_numbers, _turing}, smartList("NOT running"));
        assertArrayEquals(new int[]{_turing}, smartList("author:\"Alan Turing\""));

        // a malformed query: the smart list editor refuses it, and the list's builder comes back
        // empty (the QueryError path), so the list shows nothing
        QueryGenerator generator = new QueryGenerator();
        assertFalse(generator.isValid("year:[2000 TO", "ftsItems", "AND", SQLDB.itemsFts()));
        // The unfinished range yields a builder whose SQL is empty, and the whereIn on it then
        // matches no row.
        assertEquals("", generator.generate("year:[2000 TO", "ftsItems", "AND", SQLDB.itemsFts()).sql(new SQLBuilderLimits()));
        assertArrayEquals(new int[0], smartList("year:[2000 TO"));

        // a surname with an apostrophe, matched as it is stored
        int obrien = syncItem("i4", "{\"title\":\"The third policeman\",\"authors\":[\"Flann O'Brien\"],\"year\":1967}", "{}");
        assertArrayEquals(new int[]{obrien}, smartList("first_author:O'Brien"));
        assertArrayEquals(new int[]{obrien}, smartList("author:O'Brien"));

        // exists queries, the field named as a word or as quoted text with an apostrophe
        assertArrayEquals(new int[]{_engines}, smartList("_exists_:doi"));
        // No item has the quoted field, so only the running term matches, giving i1.
        assertArrayEquals(new int[]{_engines}, smartList("running OR _exists_:\"editor's note\""));

        // an item's highlight and note, found by their own text only
        int mill = PdfDocObject.handleSyncData(RCJSONObject.create("{\"id\":\"i5\",\"type\":\"item\",\"collection_id\":\"u1\",\"seq\":1,\"deleted\":false,\"article\":{\"title\":\"The mill\"},"
                + "\"user_data\":{\"annotations\":[{\"id\":\"a1\",\"type\":\"highlight\",\"text\":\"The engine has a mill\"},{\"id\":\"a2\",\"type\":\"note\",\"note\":\"Cards drive it\"}]}}"), new AtomicBoolean(false), true);
        // Each field searches only its own text: "mill" is in the highlight and "cards" in the
        // note.
        assertArrayEquals(new int[]{mill}, smartList("highlighted_text:mill"));
        assertArrayEquals(new int[]{mill}, smartList("notes:cards"));
        // "cards" is not in the highlight and "mill" is not in the note, so the swapped fields
        // match nothing.
        assertArrayEquals(new int[0], smartList("highlighted_text:cards OR notes:mill"));
    }
}
