// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/** Preferences of the PDF SDK kept in the app preferences: the creator name of annotations the user makes. */
public final class PSPDFKitPreferences {
    private static final String ANNOTATION_CREATOR = "annotation_creator";
    private final SharedPreferences _preferences;

    private PSPDFKitPreferences(SharedPreferences preferences) {
        _preferences = preferences;
    }

    public static PSPDFKitPreferences get(Context context) {
        return new PSPDFKitPreferences(context.getApplicationContext().getSharedPreferences("pspdfkit_preferences", Context.MODE_PRIVATE));
    }

    public void setAnnotationCreator(String name) {
        _preferences.edit().putString(ANNOTATION_CREATOR, name).apply();
    }

    /** Null until set. */
    public String getAnnotationCreator() {
        return _preferences.getString(ANNOTATION_CREATOR, null);
    }
}
