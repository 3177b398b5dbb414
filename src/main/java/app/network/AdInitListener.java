/*
 * Ad SDK initialization callback for WebViewActivity. When initialization reports a status, it
 * logs the status under the activity's log tag and starts loading an interstitial ad with the flag
 * false.
 */
package app.network;

import android.util.Log;

import adsinit.AdInitCallback;
import adsinit.AdInitStatus;
import fenralix.app.WebViewActivity;

public final class AdInitListener implements AdInitCallback {
    public final WebViewActivity activity;

    public AdInitListener(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onInitialized(AdInitStatus status) {
        int i = WebViewActivity.requestCode;
        Log.i(this.activity.logTag, "initAds initializationStatus=" + status);
        this.activity.loadInterstitialAd(false);
    }
}
