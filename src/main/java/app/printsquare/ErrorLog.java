/*
 * Logs at error level with a single concatenated message.
 */
package app.printsquare;

import android.util.Log;

/** Logs an error message with its exception under a tag. */
public class ErrorLog {
    public static void error(String message, Exception e, String tag) {
        // The exception contributes only its toString, the class name and message, and no stack
        // trace. A null exception prints as "null".
        Log.e(tag, message + e);
    }
}
