package com.pspdfkit.internal.utilities

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Allows an easy access to the current Activity.
 */
object ActivityHolder {
    // WeakReference allows the object to be reclaimed by the garbage collector.
    private var activityRef: WeakReference<Activity?>? = null

    var activity: Activity?
        get() = activityRef?.get()
        set(value) {
            // Only a weak reference is kept, so the getter returns null once the activity is
            // collected.
            activityRef = WeakReference(value)
        }
}
