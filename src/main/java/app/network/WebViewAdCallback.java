/*
 * Full-screen ad callback for WebViewActivity. It reacts to the two ways an interstitial can end:
 * after dismissal it loads the page, and after a failed show it requests a new ad with the flag
 * true.
 */
package app.network;

import android.util.Log;

import ads.AdFailure;
import ads.FullScreenAdCallback;
import fenralix.app.WebViewActivity;

public class WebViewAdCallback extends FullScreenAdCallback {
    public final WebViewActivity activity;

    public WebViewAdCallback(WebViewActivity webViewActivity) {
        this.activity = webViewActivity;
    }

    @Override
    public void onAdDismissed() {
        Log.d(this.activity.logTag, "Ad dismissed fullscreen content.");
        WebViewActivity webViewActivity = this.activity;
        // The reference is cleared before the page load, so the activity no longer holds an ad
        // that has already been shown.
        webViewActivity.interstitialAd = null;
        // The second argument is true only while the activity's pendingAd field is non-null.
        WebViewActivity.buildAndLoadUrl(webViewActivity, webViewActivity.pendingAd != null);
    }

    @Override
    public void onAdFailedToShow(AdFailure error) {
        Log.e(this.activity.logTag, "Ad failed to show fullscreen content.");
        WebViewActivity webViewActivity = this.activity;
        // The failed ad is cleared before a new one is requested. This path passes true, while
        // AdInitListener's first load passes false.
        webViewActivity.interstitialAd = null;
        webViewActivity.loadInterstitialAd(true);
    }
}
