// Stand-in for the Play Core in-app review library (short names as the app calls them; not served by the registries the build uses): no store review is available, so a review request completes with nothing to show.
package com.google.android.play.core.review;

import android.app.PendingIntent;

/** What a review request found: isNoOp() true when there is no review flow to show, getPendingIntent() its intent. */
public class ReviewInfo {
    private final PendingIntent intent;

    public ReviewInfo(PendingIntent intent) {
        this.intent = intent;
    }

    public PendingIntent getPendingIntent() {
        return intent;
    }

    public boolean isNoOp() {
        return intent == null;
    }
}
