// Stand-in for Firebase (a push, link and analytics service, not rebuilt): no token, message or link arrives here.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/** Analytics: events are only written to the log. */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /**
     * The context is unused here; Firebase's getInstance starts analytics from it on the first
     * call.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", name + " " + params);
    }

    public static class Param {
        public static final String SIGN_UP_METHOD = "sign_up_method";
        public static final String METHOD = "method";
    }

    public static class Event {
        public static final String LOGIN = "login";
        public static final String SIGN_UP = "sign_up";
    }
}
