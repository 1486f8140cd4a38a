/*
 * Formats an error text and logs it at error level under the tag given at construction, with or
 * without a throwable.
 */
package logging;

import android.util.Log;

import java.util.Locale;

/**
 * Writes formatted errors to android.util.Log under one tag.
 */
public final class Logger {
    public final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void error(String format, Object... args) {
        // Locale.US keeps numbers formatted the same on every device.
        Log.e(tag, String.format(Locale.US, format, args));
    }

    public void errorWithCause(Throwable cause, String format, Object... args) {
        Log.e(tag, String.format(Locale.US, format, args), cause);
    }
}
