// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.component;

import android.util.Log;

/** SDK log: the flag says whether the line is for debugging only. */
public final class AbxLog {
    private static final String TAG = "AbxLog";

    public static void d(String message, boolean debugOnly) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void w(String message, boolean debugOnly) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void w(Throwable t, boolean debugOnly) {
        Log.w(TAG, t);
    }

    public static void e(String message, boolean debugOnly) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void e(Throwable t, boolean debugOnly) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void e(String message, Throwable t, boolean debugOnly) {
        Log.e(TAG, String.valueOf(message), t);
    }
}
