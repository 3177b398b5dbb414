/*
 * Logs at error level through android.util.Log with the throwable attached; error only delegates
 * to logError.
 */
package logging;

import android.util.Log;

/** Logs a failure: the builder's text and the name as the message, under the given tag. */
public class Logger {
    public static void error(StringBuilder sb, String name, String tag, Exception e) {
        logError(sb, name, tag, e);
    }

    public static void logError(StringBuilder sb, String name, String tag, Exception e) {
        // append changes the caller's builder, so the name stays on it after the call.
        Log.e(tag, sb.append(name).toString(), e);
    }
}
