// Stand-in for the Kakao ad tracker SDK (an ad service, not rebuilt; no registry serves it): only the members the copied tracker code calls.
package com.kakao.ad.log;

import android.util.Log;

/** The tracker log. The *$default forms are the ones with the throwable left out. */
public final class AdLog {
    public static final AdLog INSTANCE = new AdLog();
    private static final String TAG = "KakaoAdTracker";

    private AdLog() {
    }

    public void debug(String message, Throwable t) {
        Log.d(TAG, message, t);
    }

    public void info(String message, Throwable t) {
        Log.i(TAG, message, t);
    }

    public void warning(String message, Throwable t) {
        Log.w(TAG, message, t);
    }

    public void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    public static void debug$default(AdLog log, String message, Throwable t, int mask, Object marker) {
        log.debug(message, (mask & 2) != 0 ? null : t);
    }

    public static void info$default(AdLog log, String message, Throwable t, int mask, Object marker) {
        log.info(message, (mask & 2) != 0 ? null : t);
    }

    public static void warning$default(AdLog log, String message, Throwable t, int mask, Object marker) {
        log.warning(message, (mask & 2) != 0 ? null : t);
    }

    public static void error$default(AdLog log, String message, Throwable t, int mask, Object marker) {
        log.error(message, (mask & 2) != 0 ? null : t);
    }
}
