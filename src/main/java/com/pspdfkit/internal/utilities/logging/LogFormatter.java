/*
 * Builds log message strings: format applies String.format with the device's default locale, and
 * formatWithStackTrace joins an optional formatted message with an optional throwable's stack
 * trace.
 */
package com.pspdfkit.internal.utilities.logging;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

public class LogFormatter {
    /** Formatting function to wrap a format string. */
    @NonNull
    public static String format(@NonNull String format, Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }

    @Nullable
    public static String formatWithStackTrace(
            final @Nullable Throwable throwable,
            final @Nullable String format,
            final Object[] args) {
        // With no format, the result is only the stack trace text, and args is ignored.
        if (format == null) {
            return Log.getStackTraceString(throwable);
        } else {
            String logMessage = format;
            // With no args the format is used as is, so a message such as "100%" is not passed to
            // String.format, which would reject the bare percent sign.
            if (args.length > 0) {
                logMessage = format(format, args);
            }
            // The stack trace goes on its own line after the message.
            if (throwable != null) {
                logMessage += "\n" + Log.getStackTraceString(throwable);
            }
            return logMessage;
        }
    }
}
