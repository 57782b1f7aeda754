package com.pspdfkit.internal.utilities.logging;

import android.util.Log;

import com.pspdfkit.utils.LogCatLogger;

public class FilteredLogCatLogger extends LogCatLogger {

    /** LogCat logger which filters out the verbose and debug messages. */
    public FilteredLogCatLogger() {
        super();
    }

    @Override
    public final boolean isLogged(int level, String tag) {
        // Both the parent's filter and the INFO threshold must pass, so VERBOSE and DEBUG never
        // reach LogCat.
        return super.isLogged(level, tag) && level >= Log.INFO;
    }
}
