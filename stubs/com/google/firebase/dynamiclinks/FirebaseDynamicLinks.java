// Stand-in for Firebase (a push, link and analytics service, not rebuilt): no token, message or link arrives here.
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import z9.PlayServicesTask;

/** Dynamic links: the link is the deep link the intent was opened with, if any. */
public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public PlayServicesTask<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        if (intent == null || intent.getData() == null) {
            return PlayServicesTask.ofResult(null);
        }
        // Any data URI counts as the link here; Firebase returns only links it resolves as Dynamic
        // Links.
        return PlayServicesTask.ofResult(new PendingDynamicLinkData(intent.getData()));
    }
}
