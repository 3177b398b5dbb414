// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// a full-screen ad: load (no ad can be loaded here), setFullScreenContentCallback, show.
package b8;

import android.app.Activity;
import android.content.Context;

import ads.AdFailure;
import ads.FullScreenAdCallback;

public class RewardedInterstitialAd {
    public FullScreenAdCallback callback;

    public static void load(Context context, String adUnitId, j7.AdRequest request, RewardedInterstitialAdLoadCallback loadCallback) {
        // Fails at once, inside the call; the real SDK loads asynchronously and may succeed.
        loadCallback.onAdFailedToLoad(new j7.LoadAdError("no ad service"));
    }

    public void setFullScreenContentCallback(FullScreenAdCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, j7.OnUserEarnedRewardListener rewardListener) {
        if (callback != null) callback.onAdFailedToShow(new AdFailure("no ad service"));
    }
}
