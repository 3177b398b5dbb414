// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// the listener told of an earned reward (onUserEarnedReward).
package j7;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(app.printsquare.RewardItem rewardItem);
}
