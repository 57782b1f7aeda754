package com.renvira.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.ItemAnnotationObject;
import com.renvira.mobile.document.ItemTagsObject;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Helpers as its callers use it: the stored user file and auth token (Settings, through
 * Helpers.stringCrypt since the encrypted preferences need the AndroidKeyStore), the dates the
 * sync compares, the differences the sync takes between the server's copy and the local one.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private MainActivity _main;

    @Before
    public void signIn() {
        _main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Settings.Companion.storeAuthKey("token-u1");
        Settings.Companion.setupUserFromData(RCJSONObject.create("{\"id\":\"u1\",\"email\":\"ada@mail.example\",\"licence\":{\"active\":false}}"));
        Settings.Companion.markUserLogged(true);
    }

    @Test
    public void userFileAndTokenAreStoredEncryptedAndReadBack() {
        String userFile = Helpers.readFromFile(_main, Settings.Companion.getUserConfigPath(true));
        assertFalse(userFile.contains("ada@mail.example"));
        assertNotEquals("token-u1", Settings.Companion.storage().get("rcmuser_authkeyc", null));

        // a new start reads both back (the token cache is dropped on sign-out)
        Settings.Companion.markUserLogged(false);
        assertTrue(Settings.Companion.readUserData(_main));
        assertEquals("u1", Settings.Companion.getUserId());
        assertEquals("ada@mail.example", Settings.Companion.getUserEmail());
        assertEquals("token-u1", Settings.Companion.readAuthKey());
    }

    @Test
    public void annotationDatesCompareAcrossFormats() {
        ItemAnnotationObject annot = new ItemAnnotationObject();
        annot.storeObjectValue("2024-03-01T10:20:30Z", "modified");
        assertTrue(annot.hasSameModifyDate("2024-03-01 10:20:30.000"));
        assertFalse(annot.hasSameModifyDate(null));
        // the local copy keeps priority over older server data, not over newer
        assertTrue(annot.hasPriority("2024-03-01T11:20:30+02:00"));
        assertFalse(annot.hasPriority("2024-03-01T11:20:31+01:00"));
    }

    private static List<String> tagNames() {
        List<String> names = new ArrayList<>();
        for (RCJSONObject tag : ItemTagsObject.tagsGet("u1", false))
            names.add(tag.stringForKey("name"));
        return names;
    }

    @Test
    public void syncTakesTheDifferencesOfTagsAndFields() {
        Robolectric.buildActivity(MainActivity.class).setup();
        String first = "{\"id\":\"i1\",\"type\":\"item\",\"collection_id\":\"u1\",\"seq\":1,\"deleted\":false,\"article\":{\"title\":\"On engines\"},\"user_data\":{\"tags\":[\"math\",\"engines\"]}}";
        PdfDocObject.handleSyncData(RCJSONObject.create(first), new AtomicBoolean(false), true);
        AtomicBoolean tagsChanged = new AtomicBoolean(false);
        PdfDocObject.handleSyncData(RCJSONObject.create(first.replace("\"seq\":1", "\"seq\":2").replace("\"math\"", "\"poetry\"")), tagsChanged, true);
        assertTrue(tagsChanged.get());
        assertEquals(List.of("engines", "poetry"), tagNames());

        // what the item sends back is what differs from the server's copy, with the local values
        PdfDocObject doc = PdfDocManager.defaultManager().itemWithId("u1:i1", 0).doc;
        RCJSONObject server = RCJSONObject.create(first.replace("On engines", "On steam").replace("\"math\"", "\"poetry\""));
        RCJSONObject diff = doc.diffWith(server);
        Iterator<String> keys = diff.keys();
        assertEquals("article", keys.next());
        assertFalse(keys.hasNext());
        assertEquals("On engines", diff.jsonObjectFor("article").stringForKey("title"));
    }
}
