// Stand-in for Google Mobile Ads SDK internals that this file set names under renamed packages: no registry serves
// them under these names; only the members the project calls, so the code compiles and runs without ads.
package app.printsquare;

import android.content.Context;
import android.util.Log;

/** Logs a caught error with the place it came from. */
public class CrashReporter {
    public static CrashReporter forContext(Context context, Object versionInfo) {
        return new CrashReporter();
    }

    public void report(Throwable error, String where) {
        Log.w("CrashReporter", where, error);
    }
}
