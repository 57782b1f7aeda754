package com.renvira.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvira.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The start: not signed in, the sign-in screen; signed in, the main window with the menu and the library. The
 * replacement's licence is never active, so the sync stops at the licence check: no article of the store is pulled,
 * and the app shows its refusal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartTest {
    private StubServer _server;

    @Before
    public void setUp() throws Exception {
        _server = Start.startServer();
    }

    @After
    public void tearDown() {
        _server.stop();
        System.clearProperty(StubServer.PROPERTY);
    }

    @Test
    public void signedInShowsTheLibraryAndTheLicenceRefusal() throws Exception {
        ActivityController<MainActivity> main = Start.launch();
        assertEquals("WebLoginView", Start.top().getClass().getSimpleName());

        Start.signIn(_server, main, Start.EMAIL, Start.PASSWORD);
        List<String> texts = null;
        for (int i = 0; i < 30 && (texts == null || !texts.contains("Sync is not enabled")); i++) {
            Start.run(0.5);
            texts = Start.texts(Start.top());
        }
        assertEquals(main.get(), Start.top());
        assertTrue(texts.toString(), texts.contains("All articles"));
        assertTrue(texts.toString(), texts.contains("Sync is not enabled"));
        assertFalse(texts.toString(), texts.contains("On the analytical engine"));
        assertEquals(0, _server.requests("sync.vendor.example/collections").size());
    }
}
