// Stand-in for the AppLovin MAX SDK (plain): rewarded ad listener.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);

    @Deprecated
    default void onRewardedVideoStarted(MaxAd ad) {}

    @Deprecated
    default void onRewardedVideoCompleted(MaxAd ad) {}
}
