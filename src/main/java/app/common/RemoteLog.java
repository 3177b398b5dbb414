/*
 * Writes failed remote calls to the Android log under the tag RemoteCall, as errors or warnings
 * with the exception attached.
 */
package app.common;

import android.util.Log;

/** The log of failed remote calls. */
public final class RemoteLog {
    private RemoteLog() {
    }

    public static void logError(String message, Throwable error) {
        Log.e("RemoteCall", message, error);
    }

    public static void logWarning(String message, Throwable error) {
        Log.w("RemoteCall", message, error);
    }
}
