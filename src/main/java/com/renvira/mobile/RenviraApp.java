/*
 * Application subclass that enlarges the CursorWindow size at startup and keeps
 * Fragment.SavedState objects by tag in memory for the life of the process.
 */
package com.renvira.mobile;

import android.database.CursorWindow;

import androidx.fragment.app.Fragment;
import androidx.multidex.MultiDexApplication;

import com.renvira.mobile.misc.Helpers;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class RenviraApp extends MultiDexApplication {

    Map<String, Fragment.SavedState> savedStateMap;

    @Override
    public void onCreate() {

        Field field;
        savedStateMap = new HashMap<>();

        try {

            // Reflection sets the private static sCursorWindowSize before super.onCreate runs; if
            // the field is missing or can't be set, the exception is logged and the default stays.
            field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
            field.setAccessible(true);

            //          4 mb
            field.set(null, 1024 * 1024 * 4);

        }
        catch (Exception e) {

            Helpers.log(e);

        }

        super.onCreate();

    }

    public void setFragmentSavedState(String fragmentTag, Fragment.SavedState savedState) {

        savedStateMap.put(fragmentTag, savedState);

    }

    public Fragment.SavedState getFragmentSavedState(String fragmentTag) {

        return savedStateMap.get(fragmentTag);

    }

}
