// Stand-in for the beacon check-in SDK client (an ad/marketing beacon service, not rebuilt; no registry serves it): the service is never reached.
package app.beacon.log;

import android.util.Log;

import java.util.regex.Pattern;

public final class BeaconLog {
    public static final Pattern tagPattern = Pattern.compile("(\\$\\d+)+$");

    private BeaconLog() {
    }

    public static String tag() {
        return "Beacon";
    }

    public static void logError(String message) {
        Log.e(tag(), message);
    }
}
