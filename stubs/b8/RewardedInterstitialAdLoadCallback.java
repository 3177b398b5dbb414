// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// the load callback of a full-screen ad: onAdFailedToLoad, onAdLoaded.
package b8;

public abstract class RewardedInterstitialAdLoadCallback {
    public abstract void onAdFailedToLoad(j7.LoadAdError error);

    public abstract void onAdLoaded(Object ad);
}
