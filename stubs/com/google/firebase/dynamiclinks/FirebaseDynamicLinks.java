// Stand-in for Firebase (a push, link and analytics service, not rebuilt): no token, message or link arrives here.
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import z9.i_2;

/** Dynamic links: the link is the deep link the intent was opened with, if any. */
public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public i_2<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        if (intent == null || intent.getData() == null) {
            return i_2.ofResult(null);
        }
        return i_2.ofResult(new PendingDynamicLinkData(intent.getData()));
    }
}
