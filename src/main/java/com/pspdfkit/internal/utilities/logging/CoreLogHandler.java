/*
 * Receives log messages from the native layer through the NativePlatformLogger callback and
 * forwards each one to PdfLog, choosing the Android log method from the native level.
 */
package com.pspdfkit.internal.utilities.logging;

import com.pspdfkit.internal.jni.NativeLoggingLevel;
import com.pspdfkit.internal.jni.NativePlatformLogger;
import com.pspdfkit.utils.PdfLog;

public class CoreLogHandler extends NativePlatformLogger {
    private final String tag = "PSPDF.CoreLogHandler";

    public CoreLogHandler() {
        super();
    }

    @Override
    public void log(NativeLoggingLevel level, String logTag, String text) {
        // A null tag from the native side falls back to this class's own tag, so every message
        // still gets one.
        if (logTag == null) logTag = tag;

        switch (level) {
            // ERROR and CRITICAL share the error channel, and TRACE maps to verbose.
            case ERROR:
            case CRITICAL:
                PdfLog.e(logTag, text);
                break;
            case WARN:
                PdfLog.w(logTag, text);
                break;
            case INFO:
                PdfLog.i(logTag, text);
                break;
            case DEBUG:
                PdfLog.d(logTag, text);
                break;
            case TRACE:
                PdfLog.v(logTag, text);
                break;
        }
    }
}
