package com.renvira.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.listviews.MyCollectionView;
import com.renvira.mobile.listviews.PdfListView;
import com.renvira.mobile.listviews.TagsListView;
import com.renvira.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Issue #17, tags: a renvira://hashtag/ link delivered to MainActivity opens the tag's view with
 * its items (a class of its own: it runs in a fresh process, as a link does).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTagTest {
    private StubServer _server;
    private MainActivity _main;

    @Before
    public void setUp() throws Exception {
        _server = StubServer.start().useForApp();
        _server.addUser("u1", "Ada Lovelace", "ada@mail.example", "secret");
        _server.addCollection("u1", "My library", "u1");
    }

    @After
    public void tearDown() {
        _server.stop();
        System.clearProperty(StubServer.PROPERTY);
    }

    // runs the main looper (Start.run) until the condition holds, or fails after 20 s
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) Start.run(0.05);
        assertTrue(done.call());
    }

    // launch, sign-in through WebLoginView (Start's helpers), then the library is in front
    private void signIn() throws Exception {
        ActivityController<MainActivity> controller = Start.launch();
        Start.signIn(_server, controller, "ada@mail.example", "secret");
        _main = controller.get();
        waitFor(() -> _main.currentView() instanceof MyCollectionView);
    }

    // an item of the user's library as sync stores it
    private static void storeItem(String id, String title, String author, int year, String userData) {
        PdfDocObject.handleSyncData(RCJSONObject.create(
                "{\"type\":\"item\",\"id\":\"" + id + "\",\"collection_id\":\"u1\",\"seq\":1,\"deleted\":false,"
                + "\"article\":{\"title\":\"" + title + "\",\"authors\":[\"" + author + "\"],\"year\":" + year + "},"
                + "\"user_data\":" + userData + "}"), new AtomicBoolean(), true);
    }

    private static List<String> titles(PdfListView view) {
        List<String> res = new ArrayList<>();
        for (int row : view.listedItems()) res.add(PdfDocManager.defaultManager().itemWithRowId(row, 0).doc.getDisplayTitle());
        return res;
    }

    @Test
    public void hashtagLinkOpensTheTagView() throws Exception {
        signIn();
        storeItem("i1", "Difference engines", "Ada Lovelace", 1843, "{\"tags\":[\"engines\"]}");
        storeItem("i2", "Analytical notes", "Charles Babbage", 1837, "{\"tags\":[\"notes\"]}");
        storeItem("i3", "Bernoulli numbers", "Ada Lovelace", 1844, "{\"tags\":[\"engines\",\"numbers\"]}");

        // the system delivers the link to the running activity
        _main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("renvira://hashtag/engines")));
        waitFor(() -> _main.currentView() instanceof TagsListView && ((PdfListView) _main.currentView()).listedItems().length == 2);
        List<String> tagged = titles((PdfListView) _main.currentView());
        Collections.sort(tagged);
        assertEquals(Arrays.asList("Bernoulli numbers", "Difference engines"), tagged);
    }
}
