/*
 * Carries an activity and a request type to run later on the screen's thread; only type 1 does
 * anything.
 */
package tasks;

import android.app.Activity;

import fenralix.app.WebViewActivity;

/** Runs a web page's request on the screen's thread: type 1 shows the event's full-screen ad. */
public final class ActivityRunnable implements Runnable {
    public final Activity activity;
    public final int type;

    public ActivityRunnable(Activity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void run() {
        // Type 1 needs activity to be a WebViewActivity because it is cast; other types leave the
        // screen unchanged.
        if (type == 1) {
            ((WebViewActivity) activity).loadInterstitialAd(true);
        }
    }
}
