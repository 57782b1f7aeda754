/*
 * Wraps a native search session held as a numeric handle: the constructor opens it, and step,
 * pass, get and scrollid forward to the native library only while the handle is non-negative.
 * Closing or finalization releases the session and sets the handle to -1. After that, each
 * accessor returns a fixed value without calling native code: -1 from step, -1000 from pass, and
 * null from get and scrollid.
 */
package com.renvira.mobile.searchprovider;

import com.renvira.mobile.MainActivity;

public class SearchProvider {

    /**
     * Handle returned by provider_start; -1 marks a released session, and every guard treats any
     * non-negative value as live.
     */
    private long _inst = 0;

    public SearchProvider(long context, String query, long options, long cursor, String sort, long provider, long flags) {
        _inst = provider_start(context, query, options, cursor, sort, provider, flags);
    }

    @Override
    public void finalize() throws Throwable {
        // Skipping release when the handle is already -1 keeps a session closed through close()
        // from being released a second time at collection.
        if (_inst >= 0) {
            provider_close(_inst);
            _inst = -1;
        }
        super.finalize();
    }

    public void close() {
        provider_close(_inst);
        _inst = -1;
    }

    public int step() {
        if (_inst >= 0) {
            return provider_step(_inst);
        }
        return -1;
    }

    public int pass(String provider_result) {
        if (_inst >= 0) {
            return provider_pass(_inst, provider_result);
        }
        return -1000;
    }

    public String get() {
        if (_inst >= 0) {
            return provider_get(_inst);
        }
        return null;
    }

    public String scrollid() {
        if (_inst >= 0) {
            return provider_scrollid(_inst);
        }
        return null;
    }

    static {
        // Runs once when the class is initialized, before any native method below can be reached;
        // a caught exception is reported rather than rethrown.
        try {
            // Load the native search provider library
            System.loadLibrary("readcubesearchprovider");
        } catch (Exception e) {
            MainActivity.sentryError(e);
        }
    }

    private native long provider_start(long context, String query, long options, long cursor, String sort, long provider, long flags);
    private native void provider_close(long inst);
    private native int provider_step(long inst);
    private native int provider_pass(long inst, String provider_result);
    private native String provider_get(long inst);
    private native String provider_scrollid(long inst);

    public static final int PROVIDER_TYPE_PUBMED = 1;
    public static final int PROVIDER_TYPE_RENVIRA = 2;
    public static final int PROVIDER_TYPE_GSCHOLAR = 3;
    public static final int PROVIDER_TYPE_ORGANIZATION = 4;
    public static final int PROVIDER_TYPE_ALL = 255;

    // Provider status codes
    public static final int PROVIDER_STATUS_IDLE = 0;
    public static final int PROVIDER_STATUS_REQUIRE_URI = 1;
    public static final int PROVIDER_STATUS_RESULT_READY = 2;
    public static final int PROVIDER_STATUS_DONE = 3;
    public static final int PROVIDER_STATUS_IN_ERROR = 4;

}
