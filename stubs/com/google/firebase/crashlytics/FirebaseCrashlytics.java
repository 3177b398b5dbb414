// Stand-in for the Firebase Crashlytics SDK (not served by the registries the build uses): recorded exceptions go to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable e) {
        Log.e("Crashlytics", "recorded exception", e);
    }

    /**
     * Only logcat here; Crashlytics attaches the message to its next report.
     */
    public void log(String message) {
        Log.i("Crashlytics", message);
    }
}
