// Stand-in for the app-events analytics SDK the screens report to (no registry serves it): events are only written to the log.
package analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/** Reports app events (add to cart with its price, registration) through logger. */
public class AnalyticsTracker {

    /** Writes each event, its value and parameters to the log. */
    public static class EventLogger {
        public void logEvent(String name, double value, Bundle params) {
            // The value is printed with Java's default double-to-string conversion, and a null
            // bundle prints as "null".
            Log.i("AnalyticsTracker", name + " " + value + " " + params);
        }

        public void logEvent(String name, Bundle params) {
            Log.i("AnalyticsTracker", name + " " + params);
        }
    }

    /**
     * All three fields refer to the same logger, so calls through any of them behave the same.
     */
    public final EventLogger logger = new EventLogger();
    public final EventLogger loggerImpl = logger;
    public final EventLogger impl = logger;

    /**
     * Builds a new tracker on every call instead of caching one; from and newLogger lead here too,
     * and the context is ignored.
     */
    public static AnalyticsTracker getInstance(Context context) {
        return new AnalyticsTracker();
    }

    public static AnalyticsTracker from(Context context) {
        return getInstance(context);
    }

    public static AnalyticsTracker newLogger(Context context) {
        return getInstance(context);
    }
}
