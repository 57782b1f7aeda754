package com.renvira.mobile;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import com.renvira.mobile.misc.RCColor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The compiled resource table answers the ids of the app's own R.java.
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void resourcesAnswerTheIdsOfR() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Renvira", context.getString(R.string.app_name));
        assertEquals(Color.parseColor("#1B6FB5"), RCColor.colorFor(RCColor.RENVIRA_COLOR_RCP, context));
        assertEquals("slide_in_left", context.getResources().getResourceEntryName(R.anim.slide_in_left));
    }
}
